/*
 * Declares only a private static logger for this class and no methods.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 汎用ロジック集.
 */
public class SanctionUitls {

	private static Log log = LogFactory.getLog(SanctionUitls.class);
	
	
}
