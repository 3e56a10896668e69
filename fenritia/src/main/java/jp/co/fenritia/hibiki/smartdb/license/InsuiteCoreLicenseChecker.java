/*
 * Reports the core license count from the "core" property, or 0 when absent; it never permits
 * creation and has no limit.
 */
package jp.co.fenritia.hibiki.smartdb.license;

import java.util.Properties;

public class InsuiteCoreLicenseChecker implements LicenseChecker{
	
	private static final String KEY = "core";	
	private final int value;

	protected InsuiteCoreLicenseChecker(Properties props) {
		if(props.containsKey(KEY)){
			// A non-numeric value throws NumberFormatException, and a value of 0 or below means no
			// license.
			this.value = Integer.valueOf((String) props.get(KEY));
		}else{
			this.value = 0;
		}
	}
	
	@Override
	public boolean canCreate() {
		return false;
	}

	@Override
	public int getEnableNum() {
		return 0;
	}

	@Override
	public int getLicenseNum() {
		return value;
	}

	@Override
	public boolean hasLicense() {
		return value > 0;
	}

	@Override
	public boolean hasLimit() {
		return false;
	}
}
