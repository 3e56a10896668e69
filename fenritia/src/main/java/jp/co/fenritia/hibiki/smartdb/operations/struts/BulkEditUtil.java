/*
 * Supports bulk editing of records in a binder: it decides which form items may be bulk edited,
 * turns each item's input constraints into JSON for the editing screen, converts submitted
 * per-item values into typed item data while collecting validation messages, and runs the update
 * as a check phase followed by a commit phase. getItemConstraintProperties and getItemDataFromItem
 * are separate instanceof dispatchers over the same item classes, so supporting another item type
 * means adding a branch to each. Validation problems never throw; they are added to the caller's
 * ActionMessages under the key "itemId_" plus the item id. Record outcomes are reported as three
 * id sets: OK, NG and no-update.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.smartdb.category.Category;
import jp.co.fenritia.hibiki.smartdb.category.CategoryData;
import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperation;
import jp.co.fenritia.hibiki.smartdb.operations.DataRecordUpdateOperationFactory;
import jp.co.fenritia.hibiki.smartdb.operations.UpdateDynaItems;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkUpdateCheck;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkUpdateCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPermissions;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.RichTextData;
import jp.co.fenritia.insuite.smartcab.impl.RichTextItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

public class BulkEditUtil {

    /**
     * 判断是否能进行批量编辑
     * @param item   FormItem
     * @return
     */
    public boolean isBulkEditable(FormItem item){
        // A null item is simply not editable, so callers need no null check of their own.
        if (item == null) return false;
        // The cast assumes every FormItem passed here is an AbstractFormItem; any other
        // implementation fails with ClassCastException.
        AbstractFormItem absItem = (AbstractFormItem)item;
        // Items that belong to a container item rather than a plain block are excluded from bulk
        // editing.
        if(absItem.getBlock() instanceof ContainerItem) return false;
        String typeDescriptor = item.getTypeDescriptor();

        // 自动计算项目并且不允许编辑
        if(ReferenceUtil.isAutoCalculateItem(item) && !absItem.isAllowEdit()) return false;

        // String.matches must match the whole descriptor, so the result is true only when the
        // descriptor is exactly one of the listed names. Descriptors such as LongText or RichText
        // are not listed and return false, even though other methods here handle those types.
        return typeDescriptor.matches("^Text|Number|AccountChoice|AccountList|Radio|CheckBox|Select|SelectInput|Date|Category$");
    }

    /**
     * 将项目信息转换成Json字符串
     * @param item
     * @param view
     * @return
     */
    public String getItemInJSON(FormItem item, TableView view){
        Map<String, Object> map = getItemConstraintProperties(item, view);
        return convertMapToJSON(map);
    }
    
    /**
     * 从项目中获取与约束相关的项目属性Map
     * @param item
     * @return
     */
    private Map<String, Object> getItemConstraintProperties(FormItem item, TableView view) {
        // A LinkedHashMap keeps insertion order, so the JSON keys come out with the type-specific
        // properties first and the common ones last.
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        
        /*
         * 文本
         */
        if (item instanceof TextItem) {
            // Only the first matching branch runs, so an item that is an instance of more than one
            // of these classes gets just that branch's properties. Types with no branch produce
            // only the common keys added below.
            getTextItemProperties((TextItem)item, map);
        }
        /*
         * 长文本
         */
        else if (item instanceof LongTextItem){
            getLongTextItemProperties((LongTextItem)item, map);
        }
        /*
         * 数字
         */
        else if (item instanceof NumberItem) {
            getNumberItemProperties((NumberItem)item, map);
        }
        /*
         * 单人选择（账户选择）
         */
        else if (item instanceof AccountChoiceItem) {
            getAccountChoiceItemProperties((AccountChoiceItem)item, map);
        }
        /*
         * 多人选择（账户列表）
         */
        else if (item instanceof AccountListItem) {
            getAccountListItemProperties((AccountListItem)item, map);
        }
        /*
         * 单选框
         */
        else if (item instanceof RadioItem) {
            getRadioItemProperties((RadioItem)item, map);
        }
        /*
         * 多选框
         */
        else if (item instanceof CheckBoxItem) {
            getCheckBoxItemProperties((CheckBoxItem)item, map);
        }
        /*
         * 下拉框
         */
        else if (item instanceof SelectItem) {
            getSelectItemProperties((SelectItem)item, map);
        }
        /*
         * SelectInput Item
         */
        else if (item instanceof SelectInputItem) {
            getSelectInputItemProperties((SelectInputItem)item, map);
        }
        /*
         * 日期项目
         */
        else if (item instanceof DateItem) {
            getDateItemProperties((DateItem)item, map);
        }
        /*
         * 分类项目
         */
        else if (item instanceof CategoryItem) {
            getCategoryItemProperties((CategoryItem)item, map);
        }
        // The common keys are written after the type-specific ones, so they would overwrite any
        // type-specific entry that used the same key.
        map.put("id", item.getId());
        map.put("mustInputFlag", item.getMustInputFlag());
        map.put("typeDescriptor", item.getTypeDescriptor());
        map.put("title", getItemTitle(item, view));
        return map;
    }
    
    /**
     * 获取标题（如果视图使用了“自定义表题”，则优先采用相应名称进行表示。反之，则使用表单项目原有的标题名称。）
     * @param item
     * @param view
     * @return
     */
    public String getItemTitle(FormItem item,TableView view) {
        // The view stores custom titles under "i" plus the item id plus "_displayName". For item
        // id 12 the property looked up is "i12_displayName"; with no view, or no such property,
        // the item's localized title is used.
        String key = "i" + item.getId();
        String titleName = view != null ? view.getProperty(key + "_displayName") : null;
        titleName = titleName == null ? item.getLocalizedTitle() : titleName;
        return titleName;
    }

    /**
     * 获取与handle或ID匹配的区块标题
     * @param form
     * @param blockKey
     * @return
     */
    public String getBlockTitle(SmartForm form,String blockKey){
        // A block matches when blockKey equals either its handle or its numeric id written as a
        // string. blockKey must not be null, because equals is called on it.
        List<FormBlock> blocks = form.getBlockList().getList ();
        if(blocks != null && !blocks.isEmpty ()){
            for(FormBlock block:blocks){
                AbstractBlock abBlock = (AbstractBlock)block;
                if(blockKey.equals (abBlock.getHandle ()) || String.valueOf (abBlock.getId ()).equals (blockKey)){
                    if(StringUtils.isEmpty (abBlock.getTitle ())){
                        // A matching block with an empty title returns a single space, while a key
                        // that matches no block returns the empty string below. Callers can use
                        // this to tell "found but untitled" from "not found".
                        return " ";
                    }else
                        return abBlock.getTitle ().trim ();
                }
            }
        }
        return "";
    }

    private void getTextItemProperties(TextItem item, LinkedHashMap<String, Object> map){
        map.put("size", item.getSize());
        map.put("enableLength", item.getEnableLength());
        map.put("defaultValue", item.getDefaultValue());
    }

    private void getCategoryItemProperties(CategoryItem item, LinkedHashMap<String, Object> map){
        map.put("classificationId",item.getClassificationId());
    }

    private void getLongTextItemProperties(LongTextItem item, LinkedHashMap<String, Object> map){
        map.put("cols", item.getCols());
        map.put("rows", item.getRows());
        map.put("defaultValue", item.getDefaultValue());
    }
    
    private void getNumberItemProperties(NumberItem item, LinkedHashMap<String, Object> map){
        map.put("size", item.getSize());
        // The number format is passed through unchanged for the client to interpret.
        map.put("numberFormat", item.getNumberFormat());
        map.put("restriction", item.getRestriction());
        // toPlainString avoids exponent notation, so a limit such as 1E+3 reaches the client as
        // "1000". A missing bound becomes a JSON null.
        map.put("maxValue", item.getMaxValue() != null? item.getMaxValue().toPlainString() : null);
        map.put("minValue", item.getMinValue() != null? item.getMinValue().toPlainString() : null);
        map.put("defaultValue", item.getDefaultValue() != null? item.getDefaultValue().toPlainString() : null);
    }
    
    private void getAccountChoiceItemProperties(AccountChoiceItem item, LinkedHashMap<String, Object> map){
        map.put("accountTypeFilter", item.getAccountTypeFilter());
        AccountList accounts = item.getExtractedSelectableAccounts();
        // The capacity leaves room for the optional blank entry added before the accounts.
        List<Map<String,Object>> list =  new ArrayList<Map<String,Object>>( accounts.size()+1);
        if (item.getMustInputFlag() != 1) {
            HashMap<String, Object> blank = new HashMap<String, Object>();
            // When input is optional, a blank choice with id -1 is offered first.
            // getAccountChoiceDataFromItem maps a submitted "-1" back to an empty value.
            blank.put("id", -1);
            blank.put("name", "");
            list.add(blank);
        }
        for(Account account : accounts.getObjectList()) {
            HashMap<String, Object> acct = new HashMap<String, Object>();
            acct.put("id", account.getId());
            acct.put("name", account.getName());
            list.add(acct);
        }
        map.put("selectableAccounts", list);
        map.put("defaultAccount", item.getDefaultAccount());
    }

    private void getAccountListItemProperties(AccountListItem item, LinkedHashMap<String, Object> map){
        map.put("selectType", item.getSelectType());
        map.put("maxSelected", item.getMaxSelected());
        map.put("defaultAccount", item.getDefaultAccount());
    }

    private void getRadioItemProperties(RadioItem item, LinkedHashMap<String, Object> map){
        getChoiceItemProperties(item, map);
    }

    private void getCheckBoxItemProperties(CheckBoxItem item, LinkedHashMap<String, Object> map){
        getChoiceItemProperties(item, map);
    }

    private void getSelectItemProperties(SelectItem item, LinkedHashMap<String, Object> map){
        getChoiceItemProperties(item, map);
    }

    private void getSelectInputItemProperties(SelectInputItem item, LinkedHashMap<String, Object> map){
        getChoiceItemProperties(item, map);
        map.put("enableLength", item.getEnableLength());
        map.put("size", item.getSize());
    }

    private void getChoiceItemProperties(ChoiceItem item, LinkedHashMap<String, Object> map){
        map.put("columns", item.getColumns());
        map.put("nextId", item.getNextId());
        List<Map<String,Object>> list =  new ArrayList<Map<String,Object>>();
        // Only SelectItem instances with the blank option enabled get a leading entry whose id is
        // the empty string, which getChoiceDataFormItem treats as blank input.
        if(item instanceof SelectItem && ((SelectItem)item).isHaveBlankOption()){
            HashMap<String, Object> option = new HashMap<String, Object>();
            option.put("id", "");
            option.put("name", "");
            list.add(option);
        }
        for(Choice choice : item.getSortedOptionList()) {
            HashMap<String, Object> option = new HashMap<String, Object>();
            // A choice with a null name is still added, as an empty map, so the list keeps one
            // entry per sorted option.
            if (choice.getName() != null) {
                option.put("id", choice.getId());
                option.put("name", choice.getName());
                // defaultFlag is sent as the string "true" or "false", while disabled stays a
                // boolean in the JSON.
                option.put("defaultFlag", choice.isDefaultFlag() ? "true":"false");
                option.put("order", choice.getOrder());
                option.put("disabled", choice.isDisabled());
            }
            list.add(option);
        }
        map.put("sortedOptionList", list);
    }
    
    private void getDateItemProperties(DateItem item, LinkedHashMap<String, Object> map){
        map.put("yearRange", item.getYearRange());
        map.put("displayMode", item.getDisplayMode());
        // The language comes from the current request's locale, so the same item can produce
        // different JSON for users with different locales.
        map.put("lang", SessionValidator.getRequestLocale().getLanguage());
    }
    
    private String convertMapToJSON(Map<String, Object> map) {
        JSONObject obj = new JSONObject(map);
        return obj.toString();
    }
    
    /**
     * 项目表单参数逐条转换
     * @param item
     * @param pro
     * @param messages
     * @return
     */
    public AbstractFormItemData getItemDataFromItem(FormItem item, Map<String, Object> pro, ActionMessages  messages){
        /*
         * 文本项目
         */
        if(item instanceof TextItem){
            // Every converter reads its input from pro: "value" for text, number, rich text,
            // select-input, date and category; "midList" for account items; "optionList" for
            // radio, checkbox and select. When input fails to parse, several converters return a
            // TextData holding the raw string instead of the typed data class.
            return getTextItemDataFromItem((TextItem)item,pro,messages);
        }
        /*
         * 数字项目
         */
        else if(item instanceof NumberItem){
            return getNumberDataFromItem((NumberItem)item,pro,messages);
        }
        /*
         * 单人选择项目（账户选择）
         */
        else if(item instanceof AccountChoiceItem){
            return getAccountChoiceDataFromItem((AccountChoiceItem)item,pro,messages);
        }
        /*
         * 多人选择项目（账户列表）
         */
        else if(item instanceof AccountListItem){
            return getAccountListDataFromItem((AccountListItem)item,pro,messages);
        }
        /*
         * 单选框项目
         */
        else if(item instanceof RadioItem){
            return getRadioDataFromItem((RadioItem)item,pro,messages);
        }
        /*
         * 复选框项目
         */
        else if(item instanceof CheckBoxItem){
            return getCheckDataFromItem((CheckBoxItem)item,pro,messages);
        }
        /*
         * 下拉项目
         */
        else if(item instanceof SelectItem){
            return getSelectDataFromItem((SelectItem)item,pro,messages);
        }
        /*
         * 自动补全项目
         */
        else if(item instanceof SelectInputItem){
            return getSelectInputDataFromItem((SelectInputItem)item,pro,messages);
        }
        /*
         * 日期项目
         */
        else if(item instanceof DateItem){
            return getDateDataFromItem((DateItem)item,pro,messages);
        }
        /*
         * 文档项目
         */
        else if(item instanceof RichTextItem){
            return getRichTextDataFromItem((RichTextItem)item,pro,messages);
        }
        /*
         * 分类
         */
        else if(item instanceof CategoryItem) {
            return getCategoryDataFromItem((CategoryItem)item,pro,messages);
        }

        // Item types without a branch, such as LongTextItem, yield null, and no message is added.
        return null;
    }

    private AbstractFormItemData getRichTextDataFromItem(RichTextItem item,  Map<String, Object> pro, ActionMessages  messages) {
        String value = (String)pro.get("value");
        /**
         * 检查必须入力
         */
        if (StringUtils.isBlank(value) && item.getMustInputFlag() == 1) {
            messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label","BRD"));
        }
        RichTextData data = new RichTextData();
        data.setValue(value);
        return data;
    }
    
    private AbstractFormItemData getTextItemDataFromItem(TextItem item, Map<String, Object> pro, ActionMessages  messages){
        String value = (String)pro.get("value");
        String strValue = null;
        if(StringUtils.isNotBlank(value)){
            // Input longer than 150 characters is rejected before parsing. For example, a
            // 160-character string adds the overLength message and comes back raw as TextData.
            if(value.length()>150){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("bulkEdit.input.check.overLength.default","BRD_Operations"));
                return new TextData(value);
            }
            // A null result from genericValueOf is treated as unparseable input.
            strValue = (String)item.genericValueOf(value);
            if(strValue == null){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Binder.item.Date.message.inputError", "BRD"));
                return new TextData(value);
            }
            // 检查文本数据是否超文本字数上限
            Integer length = item.getEnableLength();
            // The item's own length limit is checked after parsing. The parsed value is still
            // returned with the message attached, so callers must inspect messages and cannot rely
            // on the return value alone.
            if(length != null && strValue.length() > length){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Filter.Number.message.overLength", "BRD", new Object[] {length}));
            }
        }else{
            // 检查输入必须项
            if (item.getMustInputFlag() == 1) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label","BRD"));
            }
        }
        // Blank input leaves strValue null, so a cleared text item yields TextData(null).
        return new TextData(strValue);
    }

    private AbstractFormItemData getCategoryDataFromItem(CategoryItem item, Map<String, Object> pro, ActionMessages  messages) {
        String value = (String)pro.get("value");
        CategoryData data = (CategoryData)item.createNewDataObject(null, null);
        Category choice = null;
        // The item's classification id doubles as the top category, which stands for "no category
        // chosen".
        long topCategoryId = item.getClassificationId();
        long categoryId = topCategoryId;
        if (StringUtils.isBlank(value)) {
            // 检查必填项是否入力
            if (item.getMustInputFlag() == 1) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label", "BRD"));
                // For blank input on a mandatory item, the top category is selected and the
                // message is added, then the method returns early.
                choice = new Category(categoryId);
                choice.getName();
                data.setSelectedCategory(choice);
                return data;
            }    
        } else {
            // A non-blank value is taken as the chosen category id. Blank input on an optional
            // item keeps the top category id and passes the mandatory check below without an
            // error.
            categoryId = LongSet.convertToLong(value);
        }
        choice = new Category(categoryId);
        choice.getName();
        data.setSelectedCategory(choice);
        if (item.getMustInputFlag() == 1) {
            // Choosing the top category itself counts as no selection on a mandatory item, so the
            // data object records its own must-input error instead of a message being added.
            if (categoryId == topCategoryId) {
                data.checkMustInputError();
            }
        }
        return data;
    }

    private AbstractFormItemData getNumberDataFromItem(NumberItem item, Map<String, Object> pro, ActionMessages  messages){
        String value = (String)pro.get("value");
        BigDecimal intValue = null;
        if(StringUtils.isNotBlank(value)){
            // genericValueOf is expected to yield a BigDecimal; null means the text is not a
            // number, and the raw text is returned as TextData.
            intValue = (BigDecimal)item.genericValueOf(value);
            if(intValue == null){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Filter.Number.message.invalidNumber", "BRD"));
                return new TextData(value);
            }
            // Digits are counted after removing the sign and decimal point; more than 38 are
            // rejected. For example, "-12345.678" becomes "12345678", which is 8 digits and
            // passes. Only the first failing check in this chain adds a message.
            if(intValue.toPlainString().replaceAll("[-\\.]", "").length() > 38) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("bulkEdit.input.check.overRange.default","BRD_Operations"));
            } else if (item.getRestriction() == 1 && intValue.scale() > 0) {
                // 检查限定数据类型
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Filter.Number.message.notInteger", "BRD"));
            } else if ((item.getMaxValue() != null && intValue.compareTo(item.getMaxValue()) > 0)
                    || (item.getMinValue() != null && intValue.compareTo(item.getMinValue()) < 0)) {
                // Each bound is checked only when it is set. compareTo ignores scale, so 10.0
                // against a maximum of 10 is within range.
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Filter.Number.message.invalidRange", "BRD"));
            }
        }else{
            if (item.getMustInputFlag() == 1) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label","BRD"));
            }
        }
        // Blank input yields NumberData(null), which clears the value. Values that failed the
        // range checks above are still returned as data.
        return new NumberData(intValue);
    }

    private AbstractFormItemData getAccountChoiceDataFromItem(AccountChoiceItem item, Map<String, Object> pro, ActionMessages  messages){
        String value = (String)pro.get("midList");
        // "-1" is the id of the blank entry offered in the JSON built by
        // getAccountChoiceItemProperties, so it is treated as no selection.
        if ("-1".equals(value)) {
            value = "";
        }
        //批量编辑时，如果为单人选择框，则用id的列表
        if(StringUtils.isBlank(value)){
            if (item.getMustInputFlag() == 1) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label","BRD"));
                return new TextData(value);
            }
        }
        // Blank input on an optional item still reaches genericValueOf, which receives the empty
        // string.
        AccountList acclist = (AccountList)item.genericValueOf(value);
        AccountListData data = new AccountListData();
        // Even a single-account choice is returned as AccountListData, with the account held in a
        // list.
        data.setDataList(acclist);
        return data;
    }

    private AbstractFormItemData getAccountListDataFromItem(AccountListItem item, Map<String, Object> pro, ActionMessages  messages){
        String value = (String)pro.get("midList");
        if(StringUtils.isBlank(value)){
            if (item.getMustInputFlag() == 1) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label","BRD"));
                return new TextData(value);
            }
        }
        AccountList acclist = (AccountList)item.genericValueOf(value);
        AccountListData data = new AccountListData();
        data.setDataList(acclist);
        return data;
    }

    private AbstractFormItemData getChoiceDataFormItem(ChoiceItem item, Map<String, Object> pro, ActionMessages  messages){
        // Choice items share one converter that reads "optionList". A mandatory item with blank
        // input gets a message and a TextData, and every other case is handed to genericValueOf.
        String value = (String)pro.get("optionList");
        if(StringUtils.isBlank(value)){
            if (item.getMustInputFlag() == 1) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label","BRD"));
                return new TextData(value);
            }
        }
        return (ChoiceData)item.genericValueOf(value);
    }

    private AbstractFormItemData getRadioDataFromItem(RadioItem item, Map<String, Object> pro, ActionMessages  messages){
        return getChoiceDataFormItem(item,pro,messages);
    }
    
    private AbstractFormItemData getCheckDataFromItem(CheckBoxItem item, Map<String, Object> pro, ActionMessages  messages){
        return getChoiceDataFormItem(item,pro,messages);
    }
    
    private AbstractFormItemData getSelectDataFromItem(SelectItem item, Map<String, Object> pro, ActionMessages  messages){
        return getChoiceDataFormItem(item,pro,messages);
    }
    
    private AbstractFormItemData getSelectInputDataFromItem(SelectInputItem item, Map<String, Object> pro, ActionMessages  messages){
        String value = (String)pro.get("value");
        String strValue = null;
        if(StringUtils.isNotBlank(value)){
            // The same 150-character cap, parse check and length limit as text items apply here,
            // and the returned value follows the same rules.
            if(value.length()>150){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("bulkEdit.input.check.overLength.default","BRD_Operations"));
                return new TextData(value);
            }
            strValue = (String)item.genericValueOf(value);
            if(strValue == null){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Binder.item.Date.message.inputError", "BRD"));
                return new TextData(value);
            }
            
            // 检查文本数据是否超过文本字数上限
            Integer length = item.getEnableLength();
            if(length != null && strValue.length() > length){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Filter.Number.message.overLength", "BRD", new Object[] {length}));
            }
        }else{
            // 检查输入必须项
            if (item.getMustInputFlag() == 1) {
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label","BRD"));
            }
        }
        return new TextData(strValue);
    }

    private AbstractFormItemData getDateDataFromItem(DateItem item, Map<String, Object> pro, ActionMessages  messages){
        String value = (String)pro.get("value");
        DateData data = null;
        if(StringUtils.isNotBlank(value)){
            // createDateDataFromInput parses the text, and isValid decides whether it is accepted.
            // Invalid input returns the raw text as TextData.
            data = item.createDateDataFromInput(value);
            if(!data.isValid()){
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("Binder.item.Date.message.inputError", "BRD"));
                return new TextData(value);
            }
        }else{
            if(item.getMustInputFlag() == 1){
                // Blank input always yields empty date data, which clears the date. The only
                // difference for a mandatory item is the added message.
                data = item.createEmptyDateData();
                messages.add("itemId_" + item.getId(), new HibikiActionMessage("EditForm.MustInput.label", "BRD"));
            }else{
                data = item.createEmptyDateData();
            }
        }
        return data;
    }

    /**
     * 批量编辑操作。对运行受限的记录进行检查，并且在无运行阻碍的情况下将编辑对应记录。
     * @param binder
     * @param account
     * @param RecordIdList
     * @param json
     * @param okIdList
     * @param ngIdList
     * @param noUpdateIdList
     * @param messages
     * @throws Exception
     */
    public void doBulkEdit(Binder binder,
            Account account,
            List<Long> RecordIdList,
            String json,
            Set<Long> okIdList,
            Set<Long> ngIdList,
            Set<Long> noUpdateIdList,
            ActionMessages  messages) throws Exception{
        // The update steps are built from the JSON edit list. WorkflowPermissions decides which
        // items this account may change on each record.
        DataRecordUpdateOperationFactory fa = new DataRecordUpdateOperationFactory();
        FormItemAccessControl itemAccessControl = new WorkflowPermissions(binder,account);
        DataRecordUpdateOperation ops = fa.createUpdateSequence(binder,account,listFromJSON(json),itemAccessControl,null,messages);
        // The target set is stamped with the current time and then filled with every requested
        // record id.
        TargetDataRecordSet target = new TargetDataRecordSet(binder.getId(),new Date());
        for (long l : RecordIdList) {
            target.addRecordId(l);
        }
        // One UpdateDynaItems instance is shared by the check and the commit, so both phases
        // recalculate dependent items through the same object.
        UpdateDynaItems recalcDyna = new UpdateDynaItems(binder);
        DataRecordBulkUpdateCheck check = new DataRecordBulkUpdateCheck(binder,target,ops,account);
        check.setUpdateDynaItems(recalcDyna);
        check.run();

        // The caller's sets are only added to, never cleared, and they are filled from the check
        // phase; the commit below does not add its own outcome to them.
        ngIdList.addAll(check.getNgListId());
        okIdList.addAll(check.getOk());
        noUpdateIdList.addAll(check.getNoUpdate());

        // The target is narrowed to the ids the check passed, so NG and no-update records are
        // never committed. The check must run first for this list to exist.
        target.setRecordIds(check.getOk());
        DataRecordBulkUpdateCommit commit = new DataRecordBulkUpdateCommit(binder,target,ops,account);
        commit.setUpdateDynaItems(recalcDyna);
        commit.run();
    }

    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> listFromJSON(String json){
        // Blank or null JSON yields an empty list rather than a parse error.
        JSONArray a = new JSONArray();
        if(StringUtils.isNotBlank(json)){
            a = JSONArray.fromString(json);
        }
        List<Map<String,Object>> l = new ArrayList<Map<String,Object>>(a.length());
        for(int i = 0 ; i < a.length(); i++){
            // Each array element becomes its own HashMap, so key order from the JSON is not kept.
            // Nested arrays and objects stay as the JSON library's own types.
            Map<String,Object> properties = new HashMap<String,Object>();
            JSONObject o = a.getJSONObject(i);
            Iterator<String> keys = o.keys();
            while(keys.hasNext()){
                String k = keys.next();
                properties.put(k, o.get(k));
            }
            l.add(properties);
        }
        return l;
    }
    
    /**
     * The returned list always holds exactly three sets, in the order OK, NG, no-update. TreeSets
     * keep each set's ids in ascending order.
     */
    static List<Set<Long>> bulkEditCheck(Binder binder, Account account, 
            TargetDataRecordSet target, DataRecordUpdateOperation ops, UpdateDynaItems recalcDyna, TaskProgressController controller) throws Exception{
        Set<Long> okIdList = new TreeSet<Long>();
        Set<Long> ngIdList = new TreeSet<Long>();
        Set<Long> noUpdateIdList = new TreeSet<Long>();
        DataRecordBulkUpdateCheck check = new DataRecordBulkUpdateCheck(binder,target,ops,account);
        check.setUpdateDynaItems(recalcDyna);
        // The progress controller is optional; a null one leaves the check without progress
        // reporting.
        if(controller != null){
            check.setController(controller);
        }
        check.run();

        // NG ids from the check come from getNgListId, while the commit below reads getNg.
        ngIdList.addAll(check.getNgListId());
        okIdList.addAll(check.getOk());
        noUpdateIdList.addAll(check.getNoUpdate());
        List<Set<Long>> setList = new ArrayList<Set<Long>>();
        setList.add(okIdList);
        setList.add(ngIdList);
        setList.add(noUpdateIdList);
        return setList;
    }
    
    /**
     * Runs only the commit for a target the caller has already narrowed, for example to the OK set
     * from bulkEditCheck. It returns the same three-set layout: OK, NG, no-update.
     */
    public static List<Set<Long>> bulkEditCommit(Binder binder, Account account, 
            TargetDataRecordSet target, DataRecordUpdateOperation ops, UpdateDynaItems recalcDyna, TaskProgressController controller, Date confirmTime) throws Exception{
        Set<Long> okIdList = new TreeSet<Long>();
        Set<Long> ngIdList = new TreeSet<Long>();
        Set<Long> noUpdateIdList = new TreeSet<Long>();
        
        DataRecordBulkUpdateCommit commit = new DataRecordBulkUpdateCommit(binder,target,ops,account);
        if(controller != null){
            commit.setController(controller);
        }
        commit.setUpdateDynaItems(recalcDyna);
        // The confirm time is handed to the commit operation unchanged.
        commit.setConfirmTime(confirmTime);
        commit.run();
        ngIdList.addAll(commit.getNg());
        okIdList.addAll(commit.getOk());
        noUpdateIdList.addAll(commit.getNoUpdate());
        List<Set<Long>> setList = new ArrayList<Set<Long>>();
        setList.add(okIdList);
        setList.add(ngIdList);
        setList.add(noUpdateIdList);
        return setList;
    }

    public List<FormItem> getEditableItemList(List<FormItem> itemList,List<DataRecord>recordList,Account account,SmartCabinet cabinet){
        List<FormItem> editableList = new ArrayList<FormItem>();
        // The result of canEditIt is cached per block id, so each block is asked once no matter
        // how many of its items are in the list.
        Map<Integer,Boolean> checkedBlocks = new HashMap<Integer,Boolean>();
        for(FormItem item :itemList){
            FormBlock block = ((AbstractFormItem)item).getBlock();
            Boolean canEdit;
            if(!checkedBlocks.containsKey(block.getId())){
                canEdit = block.canEditIt(account, cabinet);
                checkedBlocks.put(block.getId(), canEdit);
            }else{
                canEdit = checkedBlocks.get(block.getId ());
            }
            // Items are kept in their original order, and a block's permission applies to all of
            // its items.
            if(canEdit){
                editableList.add(item);
            }
        }
        return editableList;
    }

    public FormItemAccessControl getAcessControl(BulkOperationButton button, Binder binder, Account account) throws Exception {
        // The access control comes from the button that started the operation. With no button, an
        // ActionErrorException with an empty message key and the "BRD" bundle is thrown instead of
        // a value being returned.
        if (button != null) {
            return button.getFormItemAccessControl(binder, account);
        }
        throw new ActionErrorException("", "BRD");
    }
}
