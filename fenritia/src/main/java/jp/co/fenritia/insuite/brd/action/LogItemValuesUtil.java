/*
 * Writes debug-level trace lines showing the form item values of a binder document, taken either
 * from HTTP request parameters or from a DataRecord, plus the block IDs hidden on a record. Each
 * public entry point returns at once if debug logging is off. Otherwise it re-reads the system
 * setting into a multimap from binder ID to item IDs, asks _canDoLog whether the binder is
 * covered, and uses getTargetItemIds to pick the items to print as a JSON object keyed by item ID.
 * Every failure is caught and written at error level, so callers never receive an exception from
 * these methods.
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * view用リクエストトレースユーティリティクラス
 *
 */
public class LogItemValuesUtil {

    /**
     * Both the debug traces and the error reports go through this logger, so its debug level
     * switches the whole feature on or off.
     */
    private static Log log = LogFactory.getLog(LogItemValuesUtil.class);
    
    /**
     * sysconfからロード
     * 
     * <code>
     * binderid1:itemid1,itemid2;binderid2:itemid3,itemid5,...
     * </code>
     * 
     * 例：
     * 
     * <code>
     * <hibiki.brd.document.save.log-item-values> 1:1,2,3,4,5,6,7,8,9,10,203
     * </hibiki.brd.document.save.log-item-values>
     * </code>
     * 「文書一覧」(id=1)のitem1,2,3,4,5,6,7,8,9,10,items203を記録 <br> </br>
     * 
     * <code>
     * <hibiki.brd.document.save.log-item-values> 1:;2:1,2,3,4,5,6...
     * </hibiki.brd.document.save.log-item-values>
     * </code>
     * 「文書一覧」(id=1)を記録<br> </br>
     * 
     * binderidに対応するitemidsの省略指定で、該当binderのすべてのitemsを記録<br> </br>
     * 
     * *の場合はすべてのbinderのすべてのitemsを記録<br> <br>
     */
    private static Multimap<Long, Integer> loadLogItemValueSetting() {
        
        // A malformed setting, such as a non-numeric binder ID, is logged and replaced by an empty
        // map, which makes _canDoLog return false for every binder. Entries parsed before the bad
        // one are dropped as well.
        try {
            Multimap<Long, Integer> map = parseLogItemValueSetting();
            return map;
        } catch (Throwable t) {
            // ignore!!!
            log.error("failed to parseLogItemValueSetting!", t);
            return ArrayListMultimap.create();
        }
    }
    
    /**
     * Example: "1:1,2;2:" yields 1→[1,2] and 2→[0], and "*" yields 0→[0]. A missing or blank
     * setting yields an empty map.
     */
    private static Multimap<Long, Integer> parseLogItemValueSetting() throws Exception {
        Multimap<Long, Integer> logItemValueMap = ArrayListMultimap.create();
        
        Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
        String setting = sysDefault.defaultString("hibiki.brd.document.save.log-item-values", null);
        setting = StringUtils.trimToNull(setting);
        
        if (setting != null) {
            if ("*".equals(setting)) {
                logItemValueMap.put(ALL_BINDERS, ALL_ITEMS);
            } else {
                for(String temp: setting.split(";")) {
                    String[] arr = temp.trim().split(":");
                    // arr[0] must be a number. A blank or text segment throws
                    // NumberFormatException, which loadLogItemValueSetting catches.
                    long binderId = Long.parseLong(arr[0]);
                    // "2:" splits into just ["2"] because String.split drops trailing empty
                    // strings, so a binder with no item list takes the else branch and gets
                    // ALL_ITEMS. A list such as "1:,," splits into no entries at all, so it adds
                    // nothing and that binder is not logged.
                    if(arr.length > 1) {
                        for (String itemStr: arr[1].split(",")) {
                            itemStr = StringUtils.trimToNull(itemStr);
                            // Blank entries, as in "1:2,,3", are skipped.
                            if (itemStr != null) {
                                int itemId = Integer.parseInt(itemStr);
                                // ArrayListMultimap keeps duplicates, so "1:2,2" stores item 2
                                // twice.
                                logItemValueMap.put(binderId, itemId);
                            }
                        }
                    } else {
                        logItemValueMap.put(binderId, ALL_ITEMS);
                    }
                }
            }
        }
        return logItemValueMap;
    }
    
    
    // article 値取得に、条件を下記の条件にかぎる
    private static final Long ALL_BINDERS = 0L;
    /**
     * Zero is reserved in both roles: key 0 means every binder and value 0 means every item of a
     * binder. A configured binder or item with ID 0 is therefore read with that meaning.
     */
    private static final Integer ALL_ITEMS = 0;
    
    
    /**
     * リクエストから記録
     */
    private static void _logItemValues(final HttpServletRequest request, final Binder binder, long recordId, Account account, String func) throws Exception {
        
        // No parsed copy of the setting is kept between calls; it is read again on every
        // invocation.
        Multimap<Long, Integer> logItemValueMap = loadLogItemValueSetting();
        if(!_canDoLog(binder.getId(), logItemValueMap)) {
            return;
        }
            
        JSONObject json = new JSONObject();
        long cabinetId = binder.getSmartCabinet().getId();
        Collection<Integer> itemIds = getTargetItemIds(logItemValueMap, binder);
        SmartForm form = binder.getSmartCabinet().getForm();
        
        for (int itemId: itemIds) {
            
            FormItem item = form.findItem(itemId);
            if(item == null) {
                continue;
            }
            
            String itemIdStr = "" + itemId;
            
            // 日付の場合
            if(item instanceof DateItem) {
                // Date items arrive as several part fields, so their value is rebuilt instead of
                // being read from the single i<cabinet>_<item> parameter.
                String dateValue = parseDateItemValue(request, cabinetId, itemId);
                json.put(itemIdStr, dateValue); // ok, parent value
                continue;
            }
            
            // 日付以外の場合
            String itemName = String.format("i%d_%d", cabinetId, itemId); // ⇒ "i{}_{}"  = i<cabinetId>_<ItemId>
            
            // For cabinet 3 and item 5 the parameter name is "i3_5". No parameter logs the text
            // "null", one value logs a plain string, and several values log a JSON array.
            String[] values =  request.getParameterValues(itemName);
            if(values == null) {
                json.put(itemIdStr, "null");
            } else if(values.length == 1) {
                json.put(itemIdStr, values[0]);
            } else {
                JSONArray array = JSONArray.fromArray(values);
                json.put(itemIdStr, array); // key: item's ID, Value: item's value on the form
            }
        }
        
        // recordId is the caller's value and is not read from the request.
        String logStr = String.format("ItemValues from request. user:%d, binderId:%d, recordId:%d, func:%s, itemValues:%s", account.getId(), binder.getId(), recordId, func, json.toString());
        log.debug(logStr);
    }
    
    // リクエストパラメータの日付値を結合して日付文字列を作成
    private static String parseDateItemValue(final HttpServletRequest request, long cabinetId, int itemId) {
        
        StringBuilder builder = new StringBuilder();
        
        // For cabinet 3 and item 5 this reads i3_5_Y, i3_5_M, i3_5_D, i3_5_h and i3_5_m in that
        // order and joins them with no separator. Missing or blank parts add nothing, so an empty
        // result means no part was sent.
        String itemNamePrefix = String.format("i%d_%d_", cabinetId, itemId); // ⇒ "i{}_{}_"  = i<cabinetId>_<ItemId>_子ID
        char[] dateChars = {'Y', 'M', 'D', 'h', 'm'};
        for(char c: dateChars) {
            builder.append(StringUtils.trimToEmpty(request.getParameter(itemNamePrefix + c)));
        }
        
        return builder.toString();
    }
    
    /**
     * DataRecordから記録
     */
    private static void _logItemValues(final DataRecord record, final Binder binder, Account account, String func) throws Exception {
        
        Multimap<Long, Integer> logItemValueMap = loadLogItemValueSetting();
        if(!_canDoLog(binder.getId(), logItemValueMap)) {
            return;
        }
            
        JSONObject json = new JSONObject();
        Collection<Integer> itemIds = getTargetItemIds(logItemValueMap, binder);
        for(int itemId: itemIds) {
            // The cast runs inside the public wrapper's try, so a ClassCastException ends up as an
            // error log line. If getData returns null, String.valueOf writes "null".
            AbstractFormItemData data = (AbstractFormItemData) record.getData(itemId);
            // ItemId = Value
            json.put(""+itemId, String.valueOf(data));
        }
        
        String logStr = String.format("ItemValues from dataRecord. user:%d, binderId:%d, recordId:%d, func:%s, itemValues:%s", account.getId(), binder.getId(), record.getRecordId(), func, json.toString());
        log.debug(logStr);
    }
    
    
    
    // ----------------------- public methods -----------------------
    
    public static void logHiddenBlocks(final DataRecord record, final Binder binder, Account account, String func,
            Map<String, List<?>> itemControlDataMap) {
        try {
            // Returning before the setting is loaded keeps all configuration reading off the
            // request path when debug is disabled.
            if (!log.isDebugEnabled()) {
                return; // do nothing
            }

            Multimap<Long, Integer> logItemValueMap = loadLogItemValueSetting();
            if (!_canDoLog(binder.getId(), logItemValueMap)) {
                return;
            }

            if (itemControlDataMap == null) {
                return;
            }

            // Only the "hide" entry is used. A missing entry logs an empty blockIds value.
            List<Integer> hideBlockIdList = (List<Integer>) itemControlDataMap.get("hide");
            if (hideBlockIdList == null) {
                hideBlockIdList = Lists.newArrayList();
            }

            String logStr = String.format("HiddenBlocks. user:%d, binderId:%d, recordId:%d, func:%s, blockIds:%s",
                    account.getId(), binder.getId(), record.getRecordId(), func, Joiner.on(",").join(hideBlockIdList));

            // 記録
            log.debug(logStr);
        } catch (Throwable t) {
            // Only the exception's toString is logged, without a stack trace, and nothing is
            // rethrown.
            log.error(t.toString());
        }
    }

    /**
     * リクエストトレースとしてログ<br> </br>
     * リクエストに各フィールド値をログ出力する
     */
    public static void logItemValues(final HttpServletRequest request, final Binder binder, long recordId, Account account, String func) {
        // Any Throwable from the private overload, including configuration or binder lookups,
        // stops only the trace, never the caller.
        try {
            if(!log.isDebugEnabled()) {
                return; // do nothing
            }
            _logItemValues(request, binder, recordId, account, func);
        } catch (Throwable t) {
            log.error(t.toString());
        }
    }
    
    /**
     * リクエストトレースとしてログ<br> </br>
     * DataRecordに各フィールド値をログ出力する
     */
    public static void logItemValues(final DataRecord record, final Binder binder, Account account, String func) {
        try {
            if(!log.isDebugEnabled()) {
                return; // do nothing
            }
            _logItemValues(record, binder, account, func);
        } catch (Throwable t) {
            log.error(t.toString());
        }
    }
    
    /**
     * このバインダーをログ出力する対象とする設定があるかチェック
     * @param binderId チェック対象のバインダーID
     */
    public static boolean canDoLog(Long binderId) {
        // Debug off gives false even when the binder is configured, so callers can use this as a
        // cheap guard before building trace data.
        if(!log.isDebugEnabled()) {
            return false; // ログ制御はdebugの場合のみ
        }
        Multimap<Long, Integer> logItemValueMap = loadLogItemValueSetting();
        return _canDoLog(binderId, logItemValueMap);
    }
    
    
    // ----------------------- internal methods -----------------------
    
    public static boolean _canDoLog(Long binderId, Multimap<Long, Integer> logItemValueMap) {
        
        // The checks run in order: an empty setting disables everything, and the all-binders key
        // enables every binder. Otherwise the binder needs at least one stored item ID, with
        // ALL_ITEMS counting as one.
        if(logItemValueMap.isEmpty()) {
            return false;
        }
        
        if(logItemValueMap.containsKey(ALL_BINDERS)) {
            return true;
        }
        
        Collection<Integer> itemIds = logItemValueMap.get(binderId);
        if(itemIds == null || itemIds.isEmpty()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * With the all-binders key or an ALL_ITEMS entry, this returns every outer form item of a
     * supported type, in getOuterItemList order. Otherwise it returns the configured IDs, in
     * setting order, that exist on the form, have a supported type and pass
     * SmartdbUtil.isOuterSimpleItem.
     */
    private static Collection<Integer> getTargetItemIds(Multimap<Long, Integer> logItemValueMap, Binder binder) throws BinderException {
        
        List<Integer> resultList = Lists.newArrayList();
        
        Collection<Integer> itemIds = logItemValueMap.get(binder.getId());
        SmartForm form = binder.getSmartCabinet().getForm();
        
        if(logItemValueMap.containsKey(ALL_BINDERS) 
                || itemIds.contains(ALL_ITEMS)) { //全アイテム記録
            
            List<FormItem> itemList = CABHelper.getOuterItemList(form);
            
            for(FormItem item: itemList) {
                String itemType = item.getTypeDescriptor();
                // String.matches needs the whole descriptor to equal one alternative, so "Text"
                // matches but a descriptor such as "TextArea" does not.
                if (itemType.matches(SUPPORTED_ITEM_TYPES)) {
                    resultList.add(item.getId());
                }
            }
        
        } else {
            
            // IDs not found on the form are dropped without notice, and duplicates from the
            // setting are kept. In the JSON output they then write the same key twice.
            for (Integer itemId : itemIds) {
                FormItem item = form.findItem(itemId);
                if (item != null && item.getTypeDescriptor().matches(SUPPORTED_ITEM_TYPES)
                        && SmartdbUtil.isOuterSimpleItem(item)) {
                    resultList.add(itemId);
                }
            }
        }
        
        return resultList;
    }
    
    // 対応する項目
    private static final String SUPPORTED_ITEM_TYPES =
            "Text|Number|LongText|RichText|CheckBox|Radio|Select|SelectInput|Date|AccountList"
                    + "|AccountChoice|DocLink|BinderLink|Counter|DataRecordSelector|DynaChangeableLabel|Category";
}
