/*
 * Interface for form items that act as containers. It exposes the underlying FormItem and
 * recalculates dynamically changeable items from the state of one record edit. That state is the
 * new-record flag, account, form parameters, cabinet, record ID, current and previous record, maps
 * of changed and original values, and two mode flags. It also takes a JSON array, a binder and a
 * record for item control results.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Collection;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

import net.sf.json.JSONArray;

public interface ContainerItem {
  FormItem getContainerItem();
  
  /**
   * The final modifiers on these parameters do not bind implementations, which may declare the
   * same parameters without final.
   */
  void calculateDynaChangeableItems(
      final boolean isNew
      , final Account account
      , final HttpFormParameters params
      , final SmartCabinet baseCabinet
      , final long recordId
      , final DataRecordImpl record
      , final DataRecordImpl oldRecord
      , final Map<FormItem, Object> changedValues
      , final Map<FormItem, Object> originalValues
      , final boolean bDirect
      , final boolean bRuleEngine
      , final Collection<FormItem> formItems
  ) throws Exception;
  
  /**
   * Receives the JSON array together with the binder and the data record that the item control
   * results relate to.
   */
  void setItemControlResultInfo(JSONArray json,
      Binder binder,
      DataRecord dataRecord) throws Exception;
}
