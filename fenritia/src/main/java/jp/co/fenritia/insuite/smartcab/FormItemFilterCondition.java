/*
 * Defines a predicate that decides whether one data record passes a filter for a given user and
 * database session, and offers ready-made always-false and always-true constants.
 */
package jp.co.fenritia.insuite.smartcab;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * 項目フィルタ条件インターフェイス
 *
 */
public interface FormItemFilterCondition
{
	/**
	 * Resolves through FormItemFinderCondition to the criteria IMPOSSIBLE object, whose matches
	 * returns false.
	 */
	public static final FormItemFilterCondition FALSE = FormItemFinderCondition.IMPOSSIBLE;
	/**
	 * Accepts every record and ignores all three arguments.
	 */
	public static final FormItemFilterCondition TRUE  = new FormItemFilterCondition() {
            public boolean matches(DatabaseSession db,DataRecord rec,Account user) throws SmartCabinetException {
                return true;
            }
	};
	
	/**
	 * filterが合致するかどうかを判定する
	 * 
	 * @param db
	 * @param rec
	 * @param user
	 * @return
	 * @throws SmartCabinetException
	 */
	public boolean matches(DatabaseSession db,DataRecord rec,Account user) throws SmartCabinetException ;
}
