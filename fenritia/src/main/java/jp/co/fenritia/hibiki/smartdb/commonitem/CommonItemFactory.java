/*
 * Contract for creating, loading and tracking the use of common items.
 * CommonItemManager.getFactory returns the first registered implementation. The create methods map
 * a type string to a new item. The two getCommonFormItems overloads load by descriptor or by a set
 * of ids. The reference methods record or remove which binder uses which items and may throw
 * SQLException.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartForm;

public interface CommonItemFactory {
	public CommonFormItem createCommonFormItem(String descriptor);
	public CommonDataItem createCommonDataItem(String descriptor);
	public List<CommonFormItem> getCommonFormItems(String descriptor);
	public CommonFormItem getCommonFormItem(int id);
	public void updateCommonItemReference(Binder binder, SmartForm form, Account account)
			throws SQLException;
	public void deleteCommonItemReference(long binderId) throws SQLException;
	public List<CommonFormItem> getCommonFormItems(Set<Integer> itemId);
}
