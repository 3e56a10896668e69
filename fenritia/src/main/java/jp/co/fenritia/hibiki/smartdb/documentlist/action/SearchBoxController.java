/*
 * Extends the binder search box with a lock ("editing") search column, and with helpers that
 * produce JavaScript and filter conditions. renderOptions and renderClearJS build the HTML and the
 * reset script for the lock column, and pass every other column to the superclass.
 * renderCheckNullJS builds script that returns false as soon as any input of a column holds a
 * value. addDynamicFilterConditions turns the lock status, account and date parameters into form
 * item finder conditions before the superclass adds its own. getExtraSearchConditionList finds
 * searchable binder columns that are not shown in the box, and keeps as DataFilterRecords only
 * those that have request parameters.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.action;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.editview.TableViewColumnImpl;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.form.HtmlAccountListPicker;
import jp.co.fenritia.insuite.common.form.HtmlRadioButtonGroup;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.HtmlDateSpanPicker;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartCabinetImpl;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordAccount;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordDate;
import jp.co.fenritia.insuite.smartcab.lock.DocLockFilterRecordStatus;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.apache.velocity.tools.struts.MessageTool;

/**
 * The superclass has the same simple name, so it has to be written fully qualified.
 */
public class SearchBoxController extends jp.co.fenritia.insuite.brd.action.SearchBoxController {
    private static Log log = LogFactory.getLog(SearchBoxController.class);
    /**
     * Kept so that showLockColumnForSearch and getExtraSearchConditionList can read the current
     * parameters; addDynamicFilterConditions uses its own request parameter, which hides this
     * field.
     */
    private final HttpServletRequest request;
    
    public SearchBoxController(Binder binder, TableView tv, HttpServletRequest request,
            Predicate<TableViewColumn> visibility) throws Exception {
        super(binder, tv, request, visibility);
        this.request = request;
    }
    
    /**
     * 添加搜索列的搜索框内容
     */
    @Override
    public String renderOptions(TableViewColumn col, MessageTool messages) {
        // Any exception, including a null key, is logged and turned into empty markup for this
        // column only, so the rest of the box still renders.
        try {
            String key = col.getKey();
            if (key.equals("lock")) {
                return showLockColumnForSearch(key, messages);
            } else {
                return super.renderOptions(col, messages);
            }
        } catch (Exception e) {
            log.error("failed to render options for search column " + col, e);
            return "";
        }
    }
    
    /**
     * 　业务アイテムNULLチェックのＪＳによる設定
     * 
     * @param filterColumn
     * @param messages
     * @return
     */
    public String renderCheckNullJS(TableViewColumn filterColumn, MessageTool messages) {
        
        // Each appended fragment is a JS statement that runs `return false` once its input holds a
        // value. The newline-joined script therefore reaches its end only when every input of the
        // column is empty.
        JSStringBuilder result = new JSStringBuilder();
        // Custom data columns are checked by the type of their form item; built-in columns are
        // checked by key below.
        if(filterColumn.getType()==TableViewColumn.CUSTOM_DATA) {
            FormItem item = filterColumn.getFormItem();
            if(item instanceof AbstractFormItem) {
                this.itemCheckNullJS((AbstractFormItem) item ,result);
            }
        }else{
            // JS用キー
            String key = filterColumn.getKey();
            // 作成日、更新日、削除日のとき
            if (key.equals("regDate")||key.equals("updDate")||key.equals("delDate") ) {
                // For key "regDate" this checks "filter_regDate_from" and "filter_regDate_to", the
                // two halves of a date span.
                String parameterValuesKey_from = "filter_" + key + "_from";
                String parameterValuesKey_to = "filter_" + key + "_to";
                result.appendln(this.checkDate(parameterValuesKey_from));
                result.appendln(this.checkDate(parameterValuesKey_to));
            }
            
            // レコードIDのとき
            if (key.equals("recordId")) {
                String parameterValuesKey_minValue = "filter_" +"recordId" + "_minValue";
                String parameterValuesKey_maxValue = "filter_" +"recordId" + "_maxValue";
                result.appendln(checkValue(parameterValuesKey_minValue));
                result.appendln(checkValue(parameterValuesKey_maxValue));
            }
            
            // 登録者、更新者、削除者のとき
            if (key.equals("regAccount") || key.equals("updAccount")|| key.equals("delAccount")) {
                // Account pickers count as filled when their container holds any input element,
                // that is, at least one picked account.
                String parameterValuesKey = "filter_" + key ;
                result.appendln(checkTagName(parameterValuesKey));
            }
            
            // 全文検索
            if (key.equals("fullTextSearch")) {
                String parameterValuesKey_value = "filter_" + "fullTextSearch";
                result.appendln(checkValue(parameterValuesKey_value));
            }
            
            // 編集中のとき
            if (key.equals("lock")) {
                // The lock column always emits a return, so it is never reported as empty,
                // whatever its inputs hold.
                result.appendln("if(true){return false;}");
            }
            if ("title".equals(key)) {
                // The title column is resolved to the binder's title item and checked like a
                // custom item. A null item, or one that is not an AbstractFormItem, adds no check.
                FormItem titleItem = BinderService.singleton.getTitleItem(binder);
                if (titleItem!=null && titleItem instanceof AbstractFormItem) {
                    this.itemCheckNullJS((AbstractFormItem) titleItem ,result);
                }
            }
        }
        return result.toString();
    }
    
    /**
     * Dispatches on the type descriptor, ignoring case. Input names differ by type: AccountList,
     * AccountChoice, Category and Date use a "filter_" prefix, while option, keyword and min/max
     * inputs use the bare item id. For example, a Text item with id 12 checks "12_keyword". Types
     * that match no branch add nothing.
     */
    private void itemCheckNullJS(AbstractFormItem item , JSStringBuilder result) {
        String type = item.getTypeDescriptor();
        // アカウントリスト
        if("AccountList".equalsIgnoreCase(type)) {
            String parameterValuesKey = "filter_" + item.getId();
            result.appendln(this.checkTagName(parameterValuesKey));
        }else if("AccountChoice".equalsIgnoreCase(type)) {
            String parameterValuesKey = "filter_" + item.getId();
            result.appendln(this.checkChecked(parameterValuesKey));
        }else if("Category".equalsIgnoreCase(type)) {
            String parameterValuesKey = "filter_" + item.getId();
            result.appendln(this.checkValue(parameterValuesKey));
        }else if("CheckBox".equalsIgnoreCase(type)||"Radio".equalsIgnoreCase(type)||"Select".equalsIgnoreCase(type)) {
            String parameterValuesKey_value = item.getId() + "_option";
            
            // The property name is built from the item id, so item 7 reads
            // "i7_searchBoxSelectMethod", and the default is "multi". Only the exact value
            // "single" uses the dropdown selectedIndex check; any other value checks checked boxes
            // or radios.
            String selectMethod = tableView.getProperty(
                    "i" + item.getId() + "_searchBoxSelectMethod",
                    "multi");
            if (StringUtils.isNotEmpty(selectMethod)
                    && "single".equals(selectMethod)) {
                result.appendln(this.checkSelected(parameterValuesKey_value));
            } else {
                result.appendln(this.checkChecked(parameterValuesKey_value));
            }
        }else if("Counter".equalsIgnoreCase(type)||"Link".equalsIgnoreCase(type)||
                "Text".equalsIgnoreCase(type)||"SelectInput".equalsIgnoreCase(type)) {
            String parameterValuesKey = item.getId() + "_keyword" ;
            result.appendln(checkValue(parameterValuesKey));
        }else {
            // DynaChangeableLabelItem is tested before the Number and Date types. Data type 1 is
            // checked as a min/max range and 2 as a keyword; any other data type adds nothing.
            if(item instanceof DynaChangeableLabelItem) {
                // 動的ラベル用アイテム(Number)
                if(((DynaChangeableLabelItem) item).getDataType()==1) {
                    String parameterValuesKey_minValue =  item.getId() + "_minValue";
                    String parameterValuesKey_maxValue =  item.getId() +  "_maxValue";
                    result.appendln(checkValue(parameterValuesKey_minValue));
                    result.appendln(checkValue(parameterValuesKey_maxValue));
                }
                // 動的ラベル用アイテム(Text)
                if(((DynaChangeableLabelItem) item).getDataType()==2){
                    String parameterValuesKey =  item.getId() + "_keyword";
                    result.appendln(checkValue(parameterValuesKey));
                }
            } else if("Number".equalsIgnoreCase(type)) {
                String parameterValuesKey_minValue = item.getId() + "_minValue";
                String parameterValuesKey_maxValue = item.getId() + "_maxValue";
                result.appendln(checkValue(parameterValuesKey_minValue));
                result.appendln(checkValue(parameterValuesKey_maxValue));
            } else if("Date".equalsIgnoreCase(type)) {
                // 日付のとき
                String parameterValuesKey_from = "filter_" + item.getId() + "_from";
                String parameterValuesKey_to = "filter_" + item.getId() + "_to";
                result.appendln(this.checkDate(parameterValuesKey_from));
                result.appendln(this.checkDate(parameterValuesKey_to));
            }
        }
    }
    
    /**
     * selectedIndex above 0 means an option after the first one is chosen. IE looks the element up
     * through form.elements, other browsers through input().
     */
    private String checkSelected(String parameterValuesKey_value) {
        return String.format("if(Prototype.Browser.IE){if (form.elements('%s').selectedIndex > 0) return false;" +
        		"}else{if(input('%s').selectedIndex > 0)return false;}",
                parameterValuesKey_value ,
                parameterValuesKey_value ) ;
                
    }
    
    /**
     * The value is trimmed first, so an input that holds only whitespace still counts as empty.
     */
    private String checkValue(String name) {
        return "if(Prototype.Browser.IE){" +
    		"if(form.elements('" + name + "').value.trim()!='')return false;" +
    		"}else{if(input('" + name + "').value.trim()!='')return false;}";
    }
    
    /**
     * `$` is Prototype's element lookup; the test looks for any input element inside the named
     * container.
     */
    private String checkTagName(String name) {
        return "if($('" + name +"').getElementsByTagName('input').length>0){return false;}" ;
    }
    /**
     * Every element with the name is wrapped with $A and scanned, and dashes are removed before
     * the compare. A field holding "--" becomes "" and counts as empty, so only real digits make
     * the span count as filled.
     */
    private String checkDate(String name) {
        return "if(Prototype.Browser.IE){" +
            "var result = false;" +
            "$A(form.elements('" + name + "'))" +
                ".each(function(nu){if(nu.value.replace(/-/g, '')!='')result=true;});" +
            "if(result)return false;" +
            "}else{" +
            "var result = false;" +
            "$A(form['" + name + "'])" +
                ".each(function(nu){if(nu.value.replace(/-/g, '')!='')result=true;});" +
            "if(result)return false;}";
    }
    
    /**
     * The name can resolve to one element, which has no length and is read through .checked, or to
     * a collection, where any checked member counts. Both cases set result, and result triggers
     * the return.
     */
    private String checkChecked(String name) {
        return "if(Prototype.Browser.IE){" +
            "var result = false;" +
            "var selOpts = form.elements('" + name + "');"+
            "if(selOpts.length){" +
            "$A(form.elements('" +name + "')).each(function(se){if(se.checked)result=true;})}"+
            "else{if(selOpts.checked)result=true;}"+
            ";if(result)return false;" +
            "}else{var result = false;"+
            "var selOpts = inputs('" +name + "');;"+
            "if(selOpts.length){$A(inputs('" +name + "')).each(function(se){if(se.checked)result=true;})}"+
            "else{if(selOpts.checked)result=true;}"+
            ";if(result)return false;}";
    }
    
    /**
     * 每行末尾追加换行的JS字符串生成器
     */
    public static class JSStringBuilder {
        /**
         * Package-visible; toString falls back to an empty string if this is null.
         */
        StringBuilder result = null;
        
        public JSStringBuilder(){
            result = new StringBuilder();
        }
        
        /**
         * The newline is added after every fragment, including the last, so "a" then "b" gives
         * "a\nb\n".
         */
        public void appendln(String s) {
            result.append(s);
            result.append("\n");
        }
        
        @Override
        public String toString() {
            if (result != null) {
                return result.toString();
            }
            else {
                return "";
            }
        }
    }
    
    /**
     * 添加清空搜索框内容的JS
     */
    @Override
    public String renderClearJS(TableViewColumn col, MessageTool messages) {
        // For key "lock" the names are "filter_lockStatus", "filter_lockAccount" and
        // "filter_lockDate". They are the same names showLockColumnForSearch renders and
        // addDynamicFilterConditions reads.
        String key = col.getKey();
        if (key.equals("lock")) {
            StringBuilder sb = new StringBuilder();
            // 状态
            sb.append("var lockInputs = form.getInputs('radio', '");
            sb.append("filter_" + key + "Status");
            sb.append("');");
            // Every radio is unchecked first and then the first one is checked. That first radio
            // is Filter.Status.all, given the option order in showLockColumnForSearch. Both blocks
            // are hidden to match that status.
            sb.append("lockInputs.each(function(input){\n");
            sb.append("input.checked = \"\";\n");
            sb.append("});");
            sb.append("lockInputs[0].checked='checked';\n");
            sb.append("$('lockAccountForSearch').hide();$('lockDateForSearch').hide();\n");
            // 人员
            HtmlAccountListPicker e = new HtmlAccountListPicker("filter_" + key + "Account");
            sb.append(e.getClearJS());
            // 日期
            HtmlDateSpanPicker d = new HtmlDateSpanPicker("filter_" + key + "Date", 3);
            sb.append(d.getClearJS());
            return sb.toString();
        } else {
            return super.renderClearJS(col, messages);
        }
    }
    
    /**
     * Builds nested divs: a status radio group, an account block and a date block. Block
     * visibility is set on the server from the submitted status and switched in the browser by the
     * radio onclick.
     */
    private String showLockColumnForSearch(String key, MessageTool messages) {
        StringBuffer sb = new StringBuffer("<div>");
        // 状態
        sb.append("<div>");
        // 选择“编辑中”的情况下显示人员
        List<String> options = new ArrayList<String>();
        // The order matters: renderClearJS re-checks the first radio, which restores "all".
        options.add("Filter.Status.all");
        options.add("Filter.Status.unlock");
        options.add("Filter.Status.lock");
        options.add("Filter.Status.lockedBySelf");
        HtmlRadioButtonGroup element = new HtmlTool().localizedRadioGroup("BRD",
                "filter_" + key + "Status", options);
        element.setValue(request);
        // Lock shows both blocks. LockedBySelf shows only the date block, because
        // setDocumentLockFilter uses the session account for it. Any other status hides both.
        element.setOnclick("if(this.value == 'Filter.Status.lock') {$('lockAccountForSearch').show();$('lockDateForSearch').show();}" +
                "else if(this.value == 'Filter.Status.lockedBySelf') {$('lockDateForSearch').show();$('lockAccountForSearch').hide();}" +
                "else{$('lockAccountForSearch').hide();$('lockDateForSearch').hide();}");
        sb.append(element.toString());
        sb.append("</div>");
        // 选择“编辑中”的情况下编辑中人员显示
        String status = request.getParameter("filter_lockStatus");
        
        sb.append("<div id = \"lockAccountForSearch\"");
        // A null status, as on a first load with no filter, keeps the block hidden.
        if (status == null || !status.equals("Filter.Status.lock")) {
            sb.append(" style = \"display: none\"");
        }
        sb.append(">");
        
        sb.append("<div><font color = \"red\">*</font><font color=\"#444444\">");
        sb.append(new HibikiMessageTool().get("DocumentList.searchBox.docLock.userInfo", "BRD_DocumentList"));
        sb.append("</font></div>");
        
        HtmlAccountListPicker e = new HtmlAccountListPicker("filter_" + key + "Account");
        e.setValues(request);
        // When the cabinet's showInvalidAccount setting is "none" or "definition", invalid
        // accounts are strictly purged from the picker's values before rendering.
        if (CAB.getInstance().getShowInvalidAccount().equals("none") ||
            CAB.getInstance().getShowInvalidAccount().equals("definition")) {
            e.getValues().purgeInvalidAccountStrict();
        }
        sb.append(e.toString());
        
        sb.append("</div>");
        sb.append("<div style=\"clear: both\"></div>");
        
        // 选择锁定解除有效期限
        sb.append("<div id = \"lockDateForSearch\"");
        if (status == null || (!status.equals("Filter.Status.lock") && !status.equals("Filter.Status.lockedBySelf"))) {
            sb.append(" style = \"display: none\"");
        }
        sb.append(">");
        // The year range runs from getRegDateYear up to the current year in the request's time
        // zone.
        HtmlDateSpanPicker d = new HtmlDateSpanPicker("filter_" + key + "Date", 3);
        d.setMessageTool(messages);
        d.setMinYear(this.getRegDateYear());
        d.setMaxYear(DateUtil.getThisYear(SessionValidator.getRequestTimeZone()));
        d.setValues(request, true);
        sb.append(d.toString());
        sb.append("</div>");
        
        sb.append("</div>");
        return sb.toString();
    }
    
    /**
     * 添加表单查询“编辑中”
     */
    @Override
    public boolean addDynamicFilterConditions(HttpServletRequest request, Binder binder,
            DataRecordFinderCriteria dataRecordFinderCriteria,
            FormItemFinderCriteria formItemFinderCriteria,
            ActionMessages actionMessages) throws Exception {
        
        // The count is taken before any work so that messages added during this call can be
        // detected.
        int orgActionMessagesSize = actionMessages.size();
        
        SmartCabinetImpl cabinet = (SmartCabinetImpl) binder.getSmartCabinet();
        HttpFormParameters httpParams = HttpFormParameters.create(request);
        String[] status = httpParams.getParameterValues("filter_lockStatus");
        String[] acc = httpParams.getParameterValues("filter_lockAccount");
        // The _from and _to names take priority; the _minValue and _maxValue names are used only
        // when the first ones are absent.
        String[] from = httpParams.getParameterValues("filter_lockDate_from");
        if (from == null) {
            from = httpParams.getParameterValues("filter_lockDate_minValue");
        }
        String[] to = httpParams.getParameterValues("filter_lockDate_to");
        if (to == null) {
            to = httpParams.getParameterValues("filter_lockDate_maxValue");
        }
        // The lock filter is skipped unless at least one of the four lock parameters was sent.
        if (status != null || acc != null || from != null || to != null) {
            setDocumentLockFilter(cabinet, formItemFinderCriteria, status, acc, from, to, actionMessages);
        }
        
        // The superclass runs after the lock conditions are added. The result is true only if it
        // succeeds and neither it nor the lock date parsing added any message.
        return super.addDynamicFilterConditions(request, binder, dataRecordFinderCriteria, formItemFinderCriteria, actionMessages) && actionMessages.size() - orgActionMessagesSize == 0;
    }
    
    /**
     * 对人员、状态、日期进行解析并且添加查询条件
     * @param cab
     * @param formItemCriteria
     * @param status
     * @param account
     * @param from
     * @param to
     * @param messages
     */
    private void setDocumentLockFilter(SmartCabinet cab, FormItemFinderCriteria formItemCriteria, String[] status,
            String[] account, String[] from, String[] to, ActionMessages messages) {
        // Only a single status value is interpreted; a null status or several values fall through
        // to the account and date checks. "lock" adds a status condition, and account and date can
        // narrow it further. "unlock" adds only the status condition. "lockedBySelf" filters by
        // the session account id and ignores the account parameter, but dates still apply. Any
        // other value, such as Filter.Status.all, adds nothing at all.
        boolean searchByAccount = true;
        if (status != null && status.length == 1) {
            if (status[0].equals("Filter.Status.lock")) {
                formItemCriteria.addCondition(new DocLockFilterRecordStatus(cab).getFormItemFinderWorkers(cab, status));
            } else if (status[0].equals("Filter.Status.unlock")) {
                formItemCriteria.addCondition(new DocLockFilterRecordStatus(cab).getFormItemFinderWorkers(cab, status));
                return;
            } else if (status[0].equals("Filter.Status.lockedBySelf")) {
                String[] acc = {String.valueOf(SessionValidator.getRequestAccount().getId())};
                formItemCriteria.addCondition(new DocLockFilterRecordAccount(cab).getFormItemFinderWorkers(cab, acc));
                searchByAccount = false;
            } else {
                return;
            }
        }
        if (searchByAccount && account != null) {
            formItemCriteria.addCondition(new DocLockFilterRecordAccount(cab).getFormItemFinderWorkers(cab, account));
        }
        if (from != null || to != null) {
            // 日付のとき
            try {
                // The "lock" prefix matches the parameter names read above. A null result or one
                // with fewer than two dates adds no date condition. Messages added by getPeriod
                // make addDynamicFilterConditions return false.
                Date[] period = getPeriod("lock", from, to, messages);
                if (period != null && period.length > 1) { // 有効な日付範囲のとき
                    formItemCriteria.addCondition(new DocLockFilterRecordDate(cab).getFormItemFinderWorkers(cab, period[0], period[1]));
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 获取未显示在搜索框中的搜索项目的搜索条件
     */
    public List<DataFilterRecord> getExtraSearchConditionList() {
        // Starting from an empty list lets the steps below run even when the column lookup fails.
        List<TableViewColumn> allSearchableColumns = new ArrayList<TableViewColumn>();
        try {
            allSearchableColumns = getBinderSearchableColumns();
        } catch (Exception e) {
            log.error("Failed to get searchable columns for binder: " + binder.getId());
        }
        // 获取cabinet
        SmartCabinet cabinet = null;
        try {
            // On failure the cabinet stays null and is passed as is to the probe columns built
            // below.
            cabinet = binder.getSmartCabinet();
        } catch (BinderException e) {
            log.error(e);
        }
        // 去掉已经显示的项目
        allSearchableColumns.removeAll(cols);
        
        // 如果之前的搜索项目中选择了标题或者标题变更,则将全部标题的搜索项目都不添加到布局项目中,否则按照原样添加(异常时全都添加)
        TableViewColumn title = new TableViewColumnImpl(cabinet);
        TableViewColumn titleItem = new TableViewColumnImpl(cabinet);
        try {
            title.setKey("title");
            titleItem.setType(1);
            titleItem.setFormItem(binder.getSmartCabinet().getForm().findItem(Binder.DOCUMENT_TITLE_ITEM_ID));
        } catch (Exception e) {
            log.error(e);
        }
        // 存在“标题”
        if (cols.contains(title)) {
            allSearchableColumns.remove(titleItem);
        }
        // 剩余的搜索项目
        List<TableViewColumn> hiddenColumns = allSearchableColumns;
        
        //　元素布局ブロック排除属性を持つ項目を削除
        hiddenColumns =  Lists.newArrayList(FluentIterable.from(hiddenColumns).filter(getLayoutBlockPredicate()).toList());
        
        // 最后需要检查“编辑中”项目
        TableViewColumn lock = new TableViewColumnImpl(cabinet);
        TableViewColumn lockStatus = new TableViewColumnImpl(cabinet);
        TableViewColumn lockAccount = new TableViewColumnImpl(cabinet);
        TableViewColumn lockDate = new TableViewColumnImpl(cabinet);
        try {
            lock.setKey("lock");
            lockStatus.setKey("lockStatus");
            lockAccount.setKey("lockAccount");
            lockDate.setKey("lockDate");
        } catch (SmartCabinetException e) {
            log.error(e);
        }
        // A hidden lock column is replaced by three key-only columns. Each of them then gets its
        // own common filter record for status, account and date.
        if (hiddenColumns.contains(lock)) {
            hiddenColumns.remove(lock);
            hiddenColumns.add(lockStatus);
            hiddenColumns.add(lockAccount);
            hiddenColumns.add(lockDate);
        }
        
        // 收集数据
        List<DataFilterRecord> extraConditions = new ArrayList<DataFilterRecord>();
        // getDataFilterRecord returns null for columns with no submitted parameters, so only
        // filled conditions are collected.
        for (TableViewColumn col : hiddenColumns) {
            DataFilterRecord rec = getDataFilterRecord(request, binder, col);
            if (rec != null) {
                extraConditions.add(rec);
            }
        }
        
        return extraConditions;
    }
    
    /**
     * 根据请求参数生成搜索条件,没有参数时返回null
     * @param request
     * @param binder
     * @param col
     * @return
     */
    protected DataFilterRecord getDataFilterRecord(HttpServletRequest request, Binder binder, TableViewColumn col) {
        // Returns null when the item type has no filter record, when the factory has no record for
        // the key, when no parameters are present, or on any exception. Parsing uses a throwaway
        // ActionMessages, so its validation messages are discarded. A parse exception leaves
        // paramExist false.
        try {
            SmartCabinet cabinet = binder.getSmartCabinet();
            HttpFormParameters params = HttpFormParameters.create(request);
            boolean paramExist = false;
            DataFilterRecord rec = null;
            if (col.getType() == TableViewColumn.CUSTOM_DATA) {
                FormItem item = col.getFormItem();
                if (item instanceof AbstractFormItem) {
                    rec = ((AbstractFormItem)item).createDataFilterRecordInstance(cabinet);
                    if (rec == null) {
                        if (log.isWarnEnabled()) {
                            log.warn(item.getTypeDescriptor() + " has no DataFilterRecord. cabinetId="
                                    + (cabinet != null ? Long.valueOf(cabinet.getId()) : "null")
                                    + ", itemId=" + item.getId());
                        }
                        return null;
                    }
                    rec.setId(item.getId());
                    rec.setFormItem(item);
                    try {
                        paramExist = rec.parseHttpParameters(params, new ActionMessages(), true);
                    } catch (Exception e) {
                        // ignore
                    }
                }else {
                    // rec stays null and paramExist stays false, so null is returned below.
                    log.error("No search box available for item " + item.getClass());
                }
            } else {
                // Built-in columns are made by key, for example the "lockStatus" probe from
                // getExtraSearchConditionList.
                rec = binder.getSmartCabinet().getManager().getDataFilterFactory().createCommonRecord(col.getKey(), cabinet);
                if (rec == null) {
                    return null;
                }
                try {
                    paramExist = rec.parseHttpParameters(params, new ActionMessages(), true);
                } catch (Exception e) {
                    // ignore
                }
            }
            if (!paramExist) {
                return null;
            } else {
                return rec;
            }
        } catch (Exception e) {
            log.error("failed to getDataFilterRecord for search column " + col + ", binder: " + binder.getId(), e);
            return null;
        }
    }
    
    /**
     * 为搜索项目添加过滤列表
     */
    public static ObjectFilterCondition<TableViewColumn, TableViewColumn>
        searchableColumnsFilter = new ObjectFilterCondition.AbstractFilterCondition<TableViewColumn, TableViewColumn>() {
        // Returns the column unchanged, or null for columns excluded from search.
        @Override
        public TableViewColumn filter(TableViewColumn element) {
            FormItem item = element.getFormItem();
            if (item == null) {
                // 排除不参与搜索的项目
                String key = element.getKey();
                // Columns with no form item are excluded when their key is one of the common info
                // buttons or "mainRecord".
                if (TableViewColumn.COMMON_INFO_BUTTONS.contains(key) || key.equals("mainRecord")) {
                    element = null;
                }
            } else {
                // Columns with a form item are kept only if that item is searchable.
                if (!item.isSearchable()) {
                    element = null;
                }
            }
            return element;
        }
    };
    
    /**
     * 获取所有binder项目
     * @return
     * @throws Exception
     */
    protected List<TableViewColumn> getBinderSearchableColumns() throws Exception {
        // A fresh template view is built instead of the current tableView. Its list covers every
        // common column, with deletion info enabled, plus every custom form column, before the
        // filter runs.
        SmartCabinet cabinet = binder.getSmartCabinet();
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        TableView tvTemplate = tvf.create(binder.getSmartCabinet());
        SmartForm form = cabinet.getForm();
        
        // 添加公共项目
        tvTemplate.getColumnList().addAll(tvf.getCommonColumns(new CommonColumnOption().setNeedDelInfoColumn(true)));
        // 添加业务项目
        tvTemplate.getColumnList().addAll(tvf.getCustomColumns(form, tvTemplate));
        // 过滤用filter
        List<TableViewColumn> allSearchableColumns = searchableColumnsFilter.grep(tvTemplate.getColumnList());
        // 添加全文搜索
        TableViewColumn fullTextSearch = tvTemplate.createNewColumn();
        // The full text column is added after filtering, so the searchable filter never removes
        // it.
        fullTextSearch.setType(0);
        fullTextSearch.setKey("fullTextSearch");
        allSearchableColumns.add(fullTextSearch);
        return allSearchableColumns;
    }
}
