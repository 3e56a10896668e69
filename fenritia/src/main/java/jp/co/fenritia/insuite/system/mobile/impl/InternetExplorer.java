package jp.co.fenritia.insuite.system.mobile.impl;

import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;

/**
 * Internet Explorer, whose User-Agent has "MSIE" (up to version 10) or "Trident/" (version 11).
 */
public class InternetExplorer implements MobileUserAgent {

	@Override
	public String toString() {
		return "MSIE";
	}
}
