/*
 * Turns the binder limit property into a creation limit and checks it against the live binder
 * count from the database. A numeric value sets the limit; a missing key or an unlimited word
 * means no limit, stored as -1.
 */
package jp.co.fenritia.hibiki.smartdb.license;

import java.sql.SQLException;
import java.util.Properties;

import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import org.apache.commons.dbutils.ResultSetHandler;

public class BinderLicenseChecker implements LicenseChecker{
	
	private static final String BINDER_LIMIT_KEY = "hibiki_smartdb_binder";
	
	private final int binderLicenseNum;
	private final boolean binderNumLimit;
	
	protected BinderLicenseChecker(Properties props){
		if(props.containsKey(BINDER_LIMIT_KEY)){
			String value = (String) props.get(BINDER_LIMIT_KEY);
			if(!LicenseChecker.NoLimitValue.contains(value)){
				// A value that is neither numeric nor an unlimited word makes Integer.valueOf
				// throw NumberFormatException here.
				this.binderLicenseNum = Integer.valueOf(value);
				this.binderNumLimit = true;
				return;
			}
		}
		
		this.binderLicenseNum = -1;
		this.binderNumLimit = false;
	}
	
	@Override
	public boolean canCreate() {
		if(binderNumLimit){
			// With a limit of 5 and 5 counted binders, 5 > 5 is false, so creation is refused.
			return binderLicenseNum > getEnableNum();			
		}else{
			return true;
		}
	}
	
	@Override
	public boolean hasLicense() {
		// Only an explicit 0 means unlicensed; no limit stores -1, which still counts as licensed.
		return (binderLicenseNum != 0);
	}
	
	@Override
	public boolean hasLimit() {
		return binderNumLimit;
	}

	@Override
	public int getLicenseNum() {
		return binderLicenseNum;
	}
	
	@Override
	public int getEnableNum(){
		
		int ret = 0;
		
		String sql = "SELECT count(BINDER_ID) from TBL_BRD_BINDER where BINDER_TYPE = '1' and DEL_FLAG <> '1' and BINDER_ID > 0";
		
		try {
			ret = (Integer) new DatabaseSessionQueryRunner().query(sql, (ResultSetHandler) ImprovedScalarHandler.integerHandler);
		} catch (SQLException se) {
			throw new DAOException(se);
		}
		
		return ret;
	}
}
