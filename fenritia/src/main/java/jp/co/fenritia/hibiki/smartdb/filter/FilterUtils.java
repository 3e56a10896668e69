/*
 * Copies item values that the session holds for one transaction onto a data record.
 * adjustFilterRecordData reads a map stored under a fixed prefix plus the transaction id and
 * writes each value into the record through putData. It returns nothing, and any failure is only
 * logged.
 */
package jp.co.fenritia.hibiki.smartdb.filter;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterUtils {
  static Log log = LogFactory.getLog(FilterUtils.class);
  
    /**
     * フックポイント内値をフィルター結果に更新します
     *
     * @param session
     * @param transactionId
     * @param record
     */
    public static void adjustFilterRecordData(Session session, String transactionId, DataRecord record) {
        try {
            if (session != null) {
                Map<Integer, FormItemData> hpUpdatedItemDataMap = new HashMap();
                if(StringUtils.isNotEmpty(transactionId)) {
                    // An empty id skips the lookup, and the empty map leaves the record unchanged.
                    // A missing attribute gives null, which the check below also treats as nothing
                    // to apply.
                    hpUpdatedItemDataMap = (Map<Integer, FormItemData>)session.getAttribute("hookpoint.updated.itemDataMap" + transactionId);
                }
                // The record must be a DataRecordImpl; any other type makes the cast throw, and
                // the catch below only logs it.
                DataRecordImpl filterRecord = (DataRecordImpl) record;
                // フックポイント後内値をフィルターデータに反映
                if (hpUpdatedItemDataMap != null && !hpUpdatedItemDataMap.isEmpty()) {
                    for (Map.Entry<Integer, FormItemData> e : hpUpdatedItemDataMap.entrySet()) {
                        // Only the map values are written; the integer keys play no part here.
                        filterRecord.putData(e.getValue());
                    }
                }
            }
        } catch (Exception e) {
            log.error("Has error at adjustFilterRecordData.", e);
        }
        
    }   

}
