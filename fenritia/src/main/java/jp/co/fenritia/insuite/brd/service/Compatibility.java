/*
 * Checks whether a viewer may see one item of one record: binder visibility is checked first, and
 * only then is the form item asked about the fetched record.
 */
package jp.co.fenritia.insuite.brd.service;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

public class Compatibility {

  public static boolean canDisplayItem(Binder binder, int itemId, long recordId, Account viewer) throws Exception {
    BinderAuthorityChecker checker = binder.getAuthorityChecker(viewer);
    // A missing checker or an invisible binder returns false before any form or record lookup.
    if (checker == null || checker.isVisible() == false) {
      return false;
    }
    SmartCabinet cabinet = binder.getSmartCabinet();
    FormItem item = cabinet.getForm().findItem(itemId);
    DataRecord record = cabinet.getDatabase().get(recordId, viewer, null);
    return item.canDisplayIt(viewer, cabinet, record);
  }
}
