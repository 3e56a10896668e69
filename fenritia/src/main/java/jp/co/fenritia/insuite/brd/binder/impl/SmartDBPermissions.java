/*
 * Answers block- and item-level read and edit permission questions for one user in one binder's
 * cabinet. Each answer is cached per block and record, so repeated checks skip the permission
 * evaluation. Item checks resolve to the item's block and share the block cache. Read and edit
 * answers are kept in separate maps that live as long as this object and are never cleared.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

/**
 * ブロック単位の編集・閲覧権限をレコードごとにキャッシュし、
 * ２回め以後の判定を速くする。
 *
 */
public class SmartDBPermissions implements FormItemAccessControl {
  private final SmartCabinet smartCabinet;
  private final Account user;
  @SuppressWarnings("unused")
  long binderId;
  private Map<String, Boolean> writeCache;
  private Map<String, Boolean> readCache;

  public SmartDBPermissions(Binder binder, Account user) throws BinderException {
    this.binderId = binder.getId();
    this.smartCabinet = binder.getSmartCabinet();
    this.user = user;
    this.writeCache = new HashMap<String, Boolean>();
    this.readCache = new HashMap<String, Boolean>();
  }

  @Override
  public boolean canEditItem(FormItem item, DataRecord dataRecord) {
    // The item must be an AbstractFormItem; otherwise the cast throws ClassCastException.
    FormBlock block = ((AbstractFormItem) item).getBlock();
    return canEditBlock(block, dataRecord);
  }

  @Override
  public boolean canEditBlock(FormBlock block, DataRecord dataRecord) {
    // The key joins the block id and record id; for example, block 3 and record 42 give "3_42".
    String key = String.valueOf(block.getId()) + "_" + String.valueOf(dataRecord.getRecordId());
    if (!writeCache.containsKey(key)) {
      // Evaluated once per key; later calls with the same block and record return the stored
      // answer, even if permissions have changed since.
      Boolean canEdit = block.canEditIt(user, smartCabinet, dataRecord);
      writeCache.put(key, canEdit);
      return canEdit;
    }
    return writeCache.get(key);
  }

  @Override
  public void close() {
    // 解放するリソースはない
  }

  @Override
  public boolean canDisplayBlock(FormBlock block, DataRecord dataRecord) {
    // Same keying as the edit cache but stored separately, so a read answer never stands in for an
    // edit answer.
    String key = String.valueOf(block.getId()) + "_" + String.valueOf(dataRecord.getRecordId());
    if (!readCache.containsKey(key)) {
      Boolean canDisplay = block.canDisplayIt(user, smartCabinet, dataRecord);
      readCache.put(key, canDisplay);
      return canDisplay;
    }
    return readCache.get(key);
  }

  @Override
  public boolean canDisplayItem(FormItem item, DataRecord dataRecord) {
    // Same AbstractFormItem requirement as canEditItem; items of one block share a single cached
    // answer per record.
    FormBlock block = ((AbstractFormItem) item).getBlock();
    return canDisplayBlock(block, dataRecord);
  }
}
