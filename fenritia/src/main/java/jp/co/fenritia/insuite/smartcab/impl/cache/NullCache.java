/*
 * A FormItemDataCache that keeps nothing. Puts and updates are dropped, findData returns null and
 * isCached returns false, so a lookup never reports a hit.
 */
package jp.co.fenritia.insuite.smartcab.impl.cache;

import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemDataCache;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;

public class NullCache implements FormItemDataCache {

	@Override
	public void putData(SmartDatabase database, FormItemData itemData)
			throws SmartCabinetException {
		// do nothing
	}

	@Override
	public FormItemData findData(SmartDatabase database, long recordId,
			int formItemId, int docVersionCriterion) {
		// Null means a miss for any record, item and version criterion.
		return null;
	}

	@Override
	public void update(SmartDatabase database, long recordId, int formItemId,
			int docVersion) {
		// do nothing
	}

	@Override
	public boolean isCached(SmartDatabase database, long recordId, int formItemId,
			int docVersion) {
		return false;
	}

}
