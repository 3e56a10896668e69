package jp.co.fenritia.insuite.brd.action;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action that answers item-control requests with a JSON body of the form {"Dyna":
 * [...], "ItemControl": {...}} and returns no forward.
 */
public class DocumentAction extends _BRDDispatchAction 
{
    /** Log instance */
    private static Log log = LogFactory.getLog(DocumentAction.class);

    /**
     * Looked up once when the class loads and shared by every request.
     */
    private static SmartCabinetManager smartCabinetManager = CAB.getInstance().getSmartCabinetManager();

    public ActionForward itemControl(ActionMapping mapping, ActionForm _actionForm
            ,HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages) throws Exception 
    {
        DocumentForm actionForm = (DocumentForm) _actionForm;
        request.setAttribute("func", actionForm.getFunc());

        Account account = SessionValidator.getAccount(request);
        Binder binder = getBinder(actionForm, request, account);
        SmartCabinet cabinet = binder.getSmartCabinet();
        Session session = SessionValidator.getRequestSession();
        
        // An empty itemName means a full calculation over all items instead of a reaction to one
        // changed item.
        String triggerItemName = request.getParameter("itemName");
        
        //全項目計算をするときに、すべてのsmartFormのUpdateAllFlagをtrueにする
        if(StringUtils.isEmpty(triggerItemName)){
            // Runs before parseHttpParameters, so the update-all flags of the main cabinet and the
            // listed sub forms are already set when the record is parsed.
            setUpdateAllFlagForCalculate(request);
        }

        
        JSONArray dynaCalculateItemList = new JSONArray();
        Map<DynaChangeableItem, Throwable> errors = new HashMap<DynaChangeableItem, Throwable>();
        // The same map object is exposed as a request attribute and read again in
        // convertDynaJSONArray, so errors stored through the attribute reach the JSON output.
        request.setAttribute("errorsMap", errors);
        
        //項目制御のクライアントへリターンデータ
        JSONObject itemControlJsonData = new JSONObject();
        
        // One stored result per transaction id, so separate editing transactions in one session do
        // not compare against each other's values.
        String dynaItemValueKey = getDyanItemValueKey(actionForm.getTransactionId());
        
        //項目制御かどうか、有効なトリガー項目かどうかのチェックを行う。
        if(vaildateItemControl(request, binder, triggerItemName))
        {
            //ajax動的呼び出しの処理
            
            //ajax情報をスレッドローカルにする
            DataRecordImpl dataRecord;
            // The thread-local Ajax flags must be cleared in finally, or a failed parse would
            // leave them set on a reused request thread.
            try {
                ReferenceUtil.setAjaxDynaRefresh();
                ReferenceUtil.setNeedForceRecalItems();
                dataRecord = parseHttpParameters(account, binder, request, actionForm.getRecordId(), false, false);
            } finally {
                //ajax情報をスレッドローカルから除去する
                ReferenceUtil.clearAjaxDynaRefresh();
                ReferenceUtil.clearNeedForceRecalItems();
            }

            // Holds HTML form names, which is why it is compared with getHtmlFormName below.
            List<String> triggerItemIdList = getTriggerItemList(binder.getSmartCabinet());
            
            //動的算出された結果
            Map<FormItem, Long> resultMapForCabinetId = new HashMap<FormItem, Long>();

            //動的算出された結果
            Map<FormItem, FormItemData> resultMapForItemData = new HashMap<FormItem, FormItemData>();

            List<String> triggerItemNames = new ArrayList<String>();
            
            for (FormItem item:binder.getSmartCabinet().getForm().getItemList())
            {
                // Items of list-type layout blocks are left out of both result maps; ContainerItem
                // blocks get the result list later in appendDynaCalculateItemInListTypeBlock.
                if("ListTypeLayoutBlock".equals(((AbstractFormItem)item).getBlock().getTypeDescriptor()))
                {
                    continue;
                }
                
                if(ReferenceUtil.isAutoCalculateItem(item)||item.getMode()==2)
                {
                    resultMapForCabinetId.put(item , cabinet.getId());
                    resultMapForItemData.put(item , dataRecord.getData(item));
                    // The contains check keeps triggerItemNames free of duplicates, and an item
                    // becomes a trigger only if triggerItemIdList names it.
                    if(!triggerItemNames.contains((item.getHtmlFormName(binder.getSmartCabinet().getId())))&&triggerItemIdList.contains(item.getHtmlFormName(binder.getSmartCabinet().getId())))
                    {
                        triggerItemNames.add(item.getHtmlFormName(binder.getSmartCabinet().getId()));
                    }
                }
                else if ("SubForm".equals(item.getTypeDescriptor())) 
                {
                    // The SubForm value is a Callable that yields the sub record; null means there
                    // is no sub record and nothing is added. Sub form items are never added as
                    // triggers.
                    DataRecord subDataRecord = (DataRecord) ((Callable<?>) dataRecord.getData(item)).call();
                    if (subDataRecord != null) 
                    {
                        long cabinetId = subDataRecord.getDbId();
                        SmartCabinet subCabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                        for(FormItem subItem: subCabinet.getForm().getItemList())
                        {
                            if(ReferenceUtil.isAutoCalculateItem(subItem)||subItem.getMode()==2)
                            {
                                resultMapForCabinetId.put(subItem , cabinetId);
                                resultMapForItemData.put(subItem , subDataRecord.getData(subItem));
                            }
                        }
                    }
                }
                else
                {
                    // A plain item counts only when it is the item that fired this request; on a
                    // full calculation the trigger name is empty, so nothing matches here.
                    if(item.getHtmlFormName(binder.getSmartCabinet().getId()).equals(triggerItemName))
                    {
                        String itemHttpFormName = item.getHtmlFormName(binder.getSmartCabinet().getId());
                        if(!triggerItemNames.contains(itemHttpFormName)&&triggerItemIdList.contains(itemHttpFormName))
                        {
                            triggerItemNames.add(itemHttpFormName);
                        }
                    }
                }
                
            }

            // The maps are HashMaps, so the order of the resulting array is not defined.
            dynaCalculateItemList = convertDynaJSONArray(resultMapForCabinetId, resultMapForItemData, errors, dataRecord);
            
            String dynaItemValueString = (String) session.getAttribute(dynaItemValueKey);
            
            // The previous result must be read before it is overwritten below. On the first
            // request of a transaction there is no previous result and every trigger is kept.
            triggerItemNames = removeUnchangeTrigger(dynaCalculateItemList,dynaItemValueString,triggerItemNames);
            
            // Stored before list-type block entries are appended and before removeFlag entries are
            // dropped, so the snapshot has flagged items and lacks list-type block additions.
            session.setAttribute(dynaItemValueKey, dynaCalculateItemList.toString());
            
            // Item control data is computed only if a trigger survived the unchanged-value filter;
            // otherwise ItemControl stays an empty object.
            if(triggerItemNames.size()>0)
            {
                request.setAttribute("triggerItemList", triggerItemNames);  
                
                Map<String, List<?>> itemControlData = getItemControlData(request, dataRecord, binder);

                itemControlJsonData = convertItemControlJSONObject(itemControlData, cabinet);
            }
            
            appendDynaCalculateItemInListTypeBlock(dynaCalculateItemList , binder , dataRecord);
            
        }
        
        JSONObject controlData = new JSONObject();
        
        // Also runs when validation was skipped, in which case the array is still empty.
        removeUnneededItems(dynaCalculateItemList);
        
        controlData.put("Dyna", dynaCalculateItemList);
        controlData.put("ItemControl", itemControlJsonData);
        
        response.setContentType("application/json; charset=utf-8");
        PrintWriter out = response.getWriter();
        out.write(controlData.toString());
        out.flush();
        // The response has already been written, so no forward is returned.
        return null;

    }
    
    /**
     * Drops entries that convertDynaJSONArray marked with removeFlag; optBoolean yields false when
     * the key is absent, so unmarked entries stay.
     */
    private void removeUnneededItems(JSONArray dynaCalculateItemList) 
    {
        Iterator<?> iterator = dynaCalculateItemList.iterator();
        
        while(iterator.hasNext())
        {
            JSONObject jsonDynaItem = (JSONObject) iterator.next();
            if(jsonDynaItem.optBoolean("removeFlag"))
            {
                // Removing through the iterator avoids skipping elements while the array is
                // traversed.
                iterator.remove();
            }
        }
        
    }

    private void appendDynaCalculateItemInListTypeBlock(JSONArray dynaCalculateItemList , Binder binder , DataRecord dataRecord) throws Exception
    {
        for (FormBlock block: binder.getSmartCabinet().getForm().getBlockList().getList()){
            if(block instanceof ContainerItem){
                ((ContainerItem)block).setItemControlResultInfo(dynaCalculateItemList , binder , dataRecord);
            }
        }
    }
    
    /**
     * subFormList is a comma-separated list of cabinetId_recordId pairs, e.g. "12_345,13_678"
     * updates cabinet 12 record 345 and cabinet 13 record 678.
     */
    private void setUpdateAllFlagForCalculate(HttpServletRequest request) throws Exception {
        
        String mainCabinetIdStr = request.getParameter("mainCabinetId");
        String mainRecordIdStr = request.getParameter("mainRecordId");
        String subFormListStr = request.getParameter("subFormList");

        setUpdateAllFlagForCabinet(mainCabinetIdStr,mainRecordIdStr);
        
        if(StringUtils.isNotEmpty(subFormListStr))
        {
            String[] subFormList = subFormListStr.split(",");
            
            for(String subFormDbId_RecId:subFormList)
            {
                String[] ids = subFormDbId_RecId.split("_");
                // Each entry must contain an underscore, or ids[1] throws
                // ArrayIndexOutOfBoundsException.
                setUpdateAllFlagForCabinet(ids[0],ids[1]);
            }
        }
    }

    /**
     * A missing or non-numeric record id becomes 0; a missing or non-numeric cabinet id skips the
     * cabinet entirely. isNumeric rejects signs, so negative ids are ignored, while digit strings
     * above Long.MAX_VALUE still make parseLong throw.
     */
    private void setUpdateAllFlagForCabinet(String cabinetIdStr,String recordIdStr)
            throws Exception {
        long cabinetId = 0;
        long recordId = 0;
        
        // isNumeric accepts the empty string, which Long.parseLong rejects
        if(StringUtils.isNotEmpty(recordIdStr) && StringUtils.isNumeric(recordIdStr))
        {
            recordId = Long.parseLong(recordIdStr)  ;
        }
        
        if(StringUtils.isNotEmpty(cabinetIdStr) && StringUtils.isNumeric(cabinetIdStr))
        {
            cabinetId = Long.parseLong(cabinetIdStr)  ;
            
            SmartCabinet cabinet = smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
            
            if(cabinet != null)
            {
                SmartForm form = cabinet.getForm();
                
                form.setUpdateAllFlag(cabinet, recordId);
            }
        }
    }

    /**
     * Returns true on every path that does not throw. For an empty trigger name it returns before
     * any request attribute is set.
     */
    public boolean vaildateItemControl(HttpServletRequest request , Binder binder , String triggerItemName) throws BinderException
    {
        boolean needItemControl = true;
        
        if(StringUtils.isEmpty(triggerItemName))
        {
            //全項目計算のとき
            return true;
        }
        
        // The name after its first character is split on "_": for a name whose tail is "12_34",
        // the cabinet id is 12 and the item id is 34. A name without "_" or with non-digits there
        // throws.
        long triggerItemCabinetId = Long.valueOf(triggerItemName.split("_")[0].substring(1));
        int triggerItemId = Integer.valueOf(triggerItemName.split("_")[1]);
        
        SmartCabinet triggerCabinet = binder.getSmartCabinet();
        
        FormItem triggerItem;
        if(triggerCabinet.getId()==triggerItemCabinetId)
        {
            triggerItem = triggerCabinet.getForm().findItem(triggerItemId);
        }
        else
        {
            //子フォーム項目 で項目制御が行う
            triggerCabinet = getSmartCabinet(triggerItemCabinetId);
            
            // If the trigger's cabinet cannot be loaded, the item id is looked up in the binder's
            // own cabinet instead.
            if(triggerCabinet == null)
            {
                triggerCabinet = binder.getSmartCabinet();
                
                triggerItem = triggerCabinet.getForm().findItem(triggerItemId);
            }
            else
            {
                triggerItem = triggerCabinet.getForm().findItem(triggerItemId);

            }
        }
        
        //今の触発項目
        request.setAttribute("triggerItem",triggerItem);
        
        // Built from the resolved cabinet, so after the fallback above it can differ from the name
        // sent in the request.
        request.setAttribute("realTriggerItemName",triggerItem.getHtmlFormName(triggerCabinet.getId()));   
        
        if(triggerItem instanceof DataRecordSource)
        {
            ((DataRecordSource)triggerItem).setDirtyFlag(triggerCabinet.getDatabase());
        }
        
        return needItemControl;
    }
    
    /**
     * Load failures are logged and turned into null so the caller can fall back to the binder's
     * cabinet.
     */
    private SmartCabinet getSmartCabinet(long triggerItemCabinetId) {

        SmartCabinet cabinetFromRequest = null;
        try {
            cabinetFromRequest = smartCabinetManager.getCabinetFactory().loadCabinet(triggerItemCabinetId);
        } catch (Exception e) {
            log.error("failed to get cabinet of triggerItem");
        }
        return cabinetFromRequest;

    }
    
    /**
     * A null map gives an empty object. A non-null map must hold all eight list keys with non-null
     * lists, or the size checks throw NullPointerException. Each flag is true when either list of
     * its show/hide-style pair is non-empty.
     */
    public JSONObject convertItemControlJSONObject(Map<String,List<?>> itemControlData ,SmartCabinet cabinet)
    {
        JSONObject jsonItemControl = new JSONObject();
        
        if(itemControlData!=null)
        {
            if(itemControlData.get("show").size()>0||itemControlData.get("hide").size()>0)
            {
                jsonItemControl.put("layoutBlockControl", true);
            }
            else
            {
                jsonItemControl.put("layoutBlockControl", false);
            }
            
            if(itemControlData.get("mustInputItemIds").size()>0||itemControlData.get("notMustInputItemIds").size()>0)
            {
                jsonItemControl.put("mustInputControl", true);
            }
            else
            {
                jsonItemControl.put("mustInputControl", false);
            }
            
            if(itemControlData.get("valueCheckItems").size()>0||itemControlData.get("notValueCheckItems").size()>0)
            {
                jsonItemControl.put("valueCheckControl", true);
            }
            else
            {
                jsonItemControl.put("valueCheckControl", false);
            }
            
            if(itemControlData.get("selectControlTargetItems").size()>0||itemControlData.get("notSelectControlTargetItems").size()>0)
            {
                jsonItemControl.put("selectControl", true);
            }
            else
            {
                jsonItemControl.put("selectControl", false);
            }
            
            // hide and show must hold Integer block ids; the unchecked cast fails only when they
            // are unboxed in convertLayoutBlockControl.
            jsonItemControl.put("hide",convertLayoutBlockControl(cabinet, (List<Integer>)itemControlData.get("hide")));
            
            jsonItemControl.put("show",convertLayoutBlockControl(cabinet, (List<Integer>)itemControlData.get("show")));

            jsonItemControl.put("mustInputItemIds",itemControlData.get("mustInputItemIds"));
            
            jsonItemControl.put("notMustInputItemIds",itemControlData.get("notMustInputItemIds"));

            jsonItemControl.put("valueCheckItems",itemControlData.get("valueCheckItems"));

            jsonItemControl.put("notValueCheckItems",itemControlData.get("notValueCheckItems"));

            jsonItemControl.put("selectControlTargetItems",itemControlData.get("selectControlTargetItems"));

            jsonItemControl.put("notSelectControlTargetItems",itemControlData.get("notSelectControlTargetItems"));
        }
        
        return jsonItemControl;
    }

    private JSONArray convertLayoutBlockControl(SmartCabinet cabinet, List<Integer> blockIds) {
        
        JSONArray hideBlockArrayList = new JSONArray();
        
        FormBlockList blockList = cabinet.getForm().getBlockList();
        for (int blockId:blockIds) 
        {
            FormBlock block = blockList.getBlock(blockId);
            JSONObject blockObj = new JSONObject();
            // List-type and SubForm blocks carry only their type and id; other blocks also list
            // their items' HTML form names under containerIds.
            if (("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) || ("SubForm".equals(block.getTypeDescriptor()))) {
                
                blockObj.put("blockType", block.getTypeDescriptor());
                blockObj.put("blockId", block.getId());
                
            } else {
                blockObj.put("blockType", block.getTypeDescriptor());
                blockObj.put("blockId", block.getId());  
                
                List<String> itemIdList = new ArrayList<String>();
                for (FormItem item : block.getFormItems()) {
                    itemIdList.add(item.getHtmlFormName(cabinet.getId()));
                }
                
                blockObj.put("containerIds", itemIdList);
                
            }

            hideBlockArrayList.put(blockObj);

        }

        return hideBlockArrayList;

    }
    
    /**
     * Unlike itemControl, this takes only auto-calculated items (no mode 2 items) and does not
     * skip list-type blocks. Each call runs the SubForm Callable again.
     */
    public Map<FormItem, FormItemData> getResultMapForItemData(DataRecord dataRecord
            , Binder binder) throws BinderException, Exception 
    {
        Map<FormItem, FormItemData> resultMapForItemData = new HashMap<FormItem, FormItemData>();

        for (FormItem item : binder.getSmartCabinet().getForm().getItemList()) 
        {
            if (ReferenceUtil.isAutoCalculateItem(item)) 
            {
                resultMapForItemData.put(item , dataRecord.getData(item));
                continue;
            }
            if ("SubForm".equals(item.getTypeDescriptor())) 
            {
                DataRecord subDataRecord = (DataRecord) ((Callable<?>) dataRecord.getData(item)).call();
                if (subDataRecord != null) 
                {
                    long cabinetId = subDataRecord.getDbId();
                    SmartCabinet subCabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                    for(FormItem subItem: subCabinet.getForm().getItemList())
                    {
                        if(ReferenceUtil.isAutoCalculateItem(subItem))
                        {
                            resultMapForItemData.put(subItem , subDataRecord.getData(subItem));
                        }
                    }
                }
                continue;
            }
            
        }
        
        return resultMapForItemData;
    }

    /**
     * Builds the cabinet-id map with the same keys as getResultMapForItemData, so the two can be
     * passed together to convertDynaJSONArray.
     */
    public Map<FormItem, Long> getResultMapForCabinetId(DataRecord dataRecord, Binder binder) throws BinderException, Exception 
    {
        Map<FormItem, Long> resultMapForCabinetId = new HashMap<FormItem, Long>();

        for (FormItem item : binder.getSmartCabinet().getForm().getItemList()) 
        {
            if (ReferenceUtil.isAutoCalculateItem(item)) 
            {
                resultMapForCabinetId.put(item , binder.getSmartCabinet().getId());
                continue;
            }
            if ("SubForm".equals(item.getTypeDescriptor())) 
            {
                DataRecord subDataRecord = (DataRecord) ((Callable<?>) dataRecord.getData(item)).call();
                if (subDataRecord != null) 
                {
                    long cabinetId = subDataRecord.getDbId();
                    SmartCabinet subCabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                    for(FormItem subItem: subCabinet.getForm().getItemList())
                    {
                        if(ReferenceUtil.isAutoCalculateItem(subItem))
                        {
                            resultMapForCabinetId.put(subItem , cabinetId);
                        }
                    }
                }
                continue;
            }
            
        }
        
        return resultMapForCabinetId;
    }
    
    /**
     * Items whose data is null are left out. Every other key must also be in resultMapForCabinet,
     * or unboxing its cabinet id throws NullPointerException.
     */
    public JSONArray convertDynaJSONArray(Map<FormItem, Long> resultMapForCabinet,
            Map<FormItem, FormItemData> resultMapForItemData
            ,Map<DynaChangeableItem, Throwable> errors 
            ,DataRecordImpl dataRecord 
            ) throws Exception 
    {
        //[{"binderId":"_3_464_3","itemName":"prefec","value":"東京都"}]
        HttpServletRequest request = SessionValidator.getRequestContext();
        JSONArray dynaCalculateItemList =  new JSONArray();
        for (FormItem dynaItem : resultMapForItemData.keySet()) 
        {
            if (resultMapForItemData.get(dynaItem)!=null) 
            {
                long cabinetId = resultMapForCabinet.get(dynaItem);
                SmartCabinet cabinet =  smartCabinetManager.getCabinetFactory().loadCabinet(cabinetId);
                
                JSONObject jsonDynaItem = new JSONObject();
                
                // 画面非表示項目は対象外
                if(request != null){
                        // When this attribute is absent every item is kept; a flagged item is
                        // still built here and only dropped later by removeUnneededItems.
                        Set<Integer> targetItemIds = (Set<Integer>)request.getAttribute("responseTargetItemIds_" + cabinetId);
                        if (targetItemIds != null && !targetItemIds.contains(dynaItem.getId())) 
                        {
                            jsonDynaItem.put("removeFlag",true);
                        }
                }
                // Label items report a display string under "value"; other calculated items report
                // their data under "jsonDataStr". An item matching neither branch yields an object
                // with at most removeFlag.
                if(dynaItem instanceof DynaChangeableLabelItem)
                {
                    
                    jsonDynaItem.put("binderId", getBinderId(cabinet));

                    jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
                    
                    String strValue = "" ;
                    // NullData yields an empty string.
                    if(!(resultMapForItemData.get(dynaItem) instanceof NullData)){
                        FormItemData data = resultMapForItemData.get(dynaItem);
                        DynaChangeableLabelItem labelItem = (DynaChangeableLabelItem)dynaItem;
                        switch(labelItem.getDataType()){
                            // 数値タイプ
                            case 1:
                            	// An editable numeric label sends the raw string value; a
                            	// read-only one sends the formatted number.
                            	if(labelItem.isAllowEdit())
                            	{
	                            	NumberData numData = (NumberData)data;
	                            	strValue = numData.getStrValue();
                            	}
                            	else
                            	{
                            		NumberData numData = (NumberData)data;
	                            	strValue = labelItem.formatNumber(numData.getValue());
                            	}
                                break;
                            default:
                                strValue = data != null ? data.toString() : "";
                        }
                    }
                    jsonDynaItem.put("value", strValue);

                    Throwable error = errors.get(dynaItem);
                    
                    if (error != null) 
                    {
                        jsonDynaItem.put("error", error.getLocalizedMessage());
                    }
                    
                }
                else if(ReferenceUtil.isAutoCalculateItem(dynaItem)||dynaItem.getMode()==2)
                {
                    jsonDynaItem.put("binderId", getBinderId(cabinet));

                    jsonDynaItem.put("itemName", dynaItem.getHtmlFormName(cabinetId));
                    
                    // When the data has no JSON form, the entry carries only binderId, itemName
                    // and any error.
                    JSONObject json = resultMapForItemData.get(dynaItem).toJSONObject();
                    if (json != null) 
                    {
                        jsonDynaItem.put("jsonDataStr", json);
                        jsonDynaItem.put("itemtype", dynaItem.getTypeDescriptor());
                        jsonDynaItem.put("allowEdit", ((AbstractFormItem)dynaItem).isAllowEdit());
                        
                        if(request != null){
                            // True whenever the parameter is present, even if its value is empty.
                            jsonDynaItem.put("forceRefresh", request.getParameter("forceRefresh") != null );
                            jsonDynaItem.put("triggerItemName", request.getParameter("itemName"));
                        }
                    }
                    
                    Throwable error = errors.get(dynaItem);
                    
                    if (error != null)
                    {
                        jsonDynaItem.put("error", error.getLocalizedMessage());
                    }
                    
                }
                dynaCalculateItemList.put(jsonDynaItem);
            }
            
        }
        return dynaCalculateItemList;
    }
    
    /**
     * Mutates and returns the given list. A trigger is removed when an entry with the same
     * itemName has the same value in both arrays; the value is "value", else "jsonDataStr", else
     * "". For example, a previous [{"itemName":"a","value":"1"}] and a current
     * [{"itemName":"a","value":"1"}] remove "a" from the triggers.
     */
    public List<String> removeUnchangeTrigger(JSONArray jsonArrayForDyna , String jsonArray,List<String> triggerItemList)
    {

        if(jsonArray==null)
        {
            return  triggerItemList;
        }
        else
        {
            JSONArray dyanItemList = JSONArray.fromObject(jsonArray);
            
            for(int  index = 0;index<jsonArrayForDyna.length();index++)
            {
                for (int i = 0;i<dyanItemList.length();i++) 
                {
                    // Empty objects have no itemName to compare, so they are skipped.
                    if(((JSONObject)(jsonArrayForDyna.get(index))).isEmpty()||((JSONObject)(dyanItemList.get(i))).isEmpty())
                    {
                        continue;
                    }
                    
                    String dynaItemNameFormServer = (String) ((JSONObject)(jsonArrayForDyna.get(index))).get("itemName");
                    String dynaItemNameFormClient = (String) ((JSONObject)(dyanItemList.get(i))).get("itemName");
                    
                    String dynaItemValueFormServer = "";
                    String dynaItemValueFormClient = "";
                    
                    if(((JSONObject)(jsonArrayForDyna.get(index))).has("value"))
                    {
                        dynaItemValueFormServer = ((JSONObject)(jsonArrayForDyna.get(index))).get("value").toString();
                    }
                    else if(((JSONObject)(jsonArrayForDyna.get(index))).has("jsonDataStr"))
                    {
                        dynaItemValueFormServer = ((JSONObject)(jsonArrayForDyna.get(index))).get("jsonDataStr").toString();
                    }

                    if(((JSONObject)(dyanItemList.get(i))).has("value"))
                    {
                        dynaItemValueFormClient = ((JSONObject)(dyanItemList.get(i))).get("value").toString();
                    }
                    else if(((JSONObject)(dyanItemList.get(i))).has("jsonDataStr"))
                    {
                        dynaItemValueFormClient = ((JSONObject)(dyanItemList.get(i))).get("jsonDataStr").toString();
                    }
                    
                    if(dynaItemNameFormServer.equals(dynaItemNameFormClient)&&dynaItemValueFormServer.equals(dynaItemValueFormClient))
                    {
                        triggerItemList.remove(dynaItemNameFormServer);
                        // The first match settles this server entry; later client entries are not
                        // checked.
                        break;
                    }
                }
            }
            
            return  triggerItemList;
        }
        
    }
}
