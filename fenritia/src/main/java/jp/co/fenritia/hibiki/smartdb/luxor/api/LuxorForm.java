package jp.co.fenritia.hibiki.smartdb.luxor.api;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * 基底フォームクラス.
 */
public class LuxorForm extends HibikiActionForm {

	/** serialVersionUID. */
	private static final long serialVersionUID = 8488734665787027525L;
}
