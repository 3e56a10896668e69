/*
 * Extends the record filter with search methods that return the records matching for an account,
 * either over everything or within a record id range under a deletion flag.
 */
package jp.co.fenritia.insuite.smartcab;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * 項目検索条件インターフェイス
 * 
 *
 */
public interface FormItemFinderCondition extends FormItemFilterCondition
{
	public static final FormItemFinderCondition IMPOSSIBLE = FormItemFinderCriteria.IMPOSSIBLE;

	// 項目による検索
	public FormItemFinderResult find(Account account,DatabaseSession db) throws SmartCabinetException;
	/**
	 * The range bounds are boxed Longs, so null can be passed; each implementation decides what
	 * null means.
	 */
	public FormItemFinderResult find(Account account,DatabaseSession db,Long startRecId,Long endRecId,DelFlag delFlag) throws SmartCabinetException;
}
