/*
 * Builds the search box of a filter window for one binder's table view, and turns its submitted
 * values into finder conditions. The constructor filters the searchable columns once. getName,
 * renderOptions and renderClearJS then walk that list to produce a label, prefilled HTML widgets
 * and a JavaScript clear snippet for each column, reading values from the request given at
 * construction. On submit, addDynamicFilterConditions reads the same parameter families
 * (filter_<key>, _from/_to, _minValue/_maxValue, <id>_matchMode, filter_fullTextSearch,
 * filter_xml_<id>) from the request it is passed. It adds conditions to the given criteria and
 * collects validation errors in ActionMessages. Several helpers also take the time zone, account
 * and session from SessionValidator rather than from arguments.
 */
package jp.co.fenritia.insuite.brd.action;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.InBinderFullTextFinder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.form.HtmlAccountListPicker;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.form.HtmlSpanSetter;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.DateFilterSelector;
import jp.co.fenritia.insuite.smartcab.helper.HtmlDateSpanPicker;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordText;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.velocity.tools.struts.MessageTool;

/**
 * フィルタの検索ウィンドウのコントローラ
 */
public class SearchBoxController {
	private static Log log = LogFactory.getLog(SearchBoxController.class);
	/**
	 * Computed once in the constructor and never rebuilt, so the filtered order is the order in
	 * which conditions are shown.
	 */
	protected List<TableViewColumn> cols;
	protected Binder binder;
	/**
	 * Used only by the rendering methods to prefill widgets; addDynamicFilterConditions reads its
	 * own request argument instead.
	 */
	private final HttpServletRequest request;
	/**
	 * Kept so that setCommonInfoFilter can check a common column's visibility again when its
	 * values are submitted.
	 */
	private final Predicate<TableViewColumn> visibility;
	protected TableView tableView;

	/**
	 * Constructor
	 *
	 * @param binder バインダ管理情報
	 * @param tv テーブルビュー設定情報
	 * @param request {@link HttpServletRequest}
	 * @param visibility 項目の表示判別のために使用される {@link Predicate}
	 */
	public SearchBoxController(Binder binder, TableView tv, HttpServletRequest request, Predicate<TableViewColumn> visibility){
		this.binder = binder;
		this.tableView = tv;
		this.request = request;
		this.visibility = visibility;
		// Predicates.and stops at the first false, so the stateful title predicate only sees
		// columns that already passed the caller's visibility predicate; a hidden title column
		// therefore never uses up the single title slot.
		ImmutableList<Predicate<TableViewColumn>> predicates = ImmutableList.of(visibility, getTitlePredicate(), getLayoutBlockPredicate());
		// Filtering happens here once, so the title predicate's one-time flag governs a single
		// pass over the searchable columns.
		this.cols = FluentIterable.from(tv.getSearchableColumnList()).filter(Predicates.and(predicates)).toList();
	}

	/**
	 * Can reject only CUSTOM_DATA columns backed by an AbstractFormItem, and only when that item's
	 * block is not displayable in the LIST_SEARCH view; every other column passes.
	 */
	protected Predicate<TableViewColumn> getLayoutBlockPredicate(){
		return new Predicate<TableViewColumn>() {
			@Override
			public boolean apply(TableViewColumn input) {
				if( input.getType() == TableViewColumn.CUSTOM_DATA ) {
					if( input.getFormItem() instanceof AbstractFormItem ){
						AbstractFormItem item = ((AbstractFormItem)(input.getFormItem()));
						return item.getBlock().isDisplayableFor(FormBlock.DisplayView.LIST_SEARCH);
					}
				}
				return true;
			}
		};
	}

	/**
	 * With no title item on the binder, every column keyed "title" is dropped. Otherwise a
	 * stateful predicate lets through only the first column that is either keyed "title" or bound
	 * to the title item's id. Example with title item id 7 and columns [title, item 7, item 8]:
	 * title passes, item 7 is rejected, and item 8 passes.
	 */
	private Predicate<TableViewColumn> getTitlePredicate(){
		FormItem titleItem = BinderService.singleton.getTitleItem(this.binder);
		return titleItem == null ?
			new Predicate<TableViewColumn>() { // skip title fields
				@Override public boolean apply(TableViewColumn input) {
					return !"title".equals(input.getKey());
				}
			}
		:
			new Predicate<TableViewColumn>() { // 同じタイトルフィールドが二つ以上あるときに1個だけ表示したい
				boolean alreadyAdded;
				@Override public boolean apply(TableViewColumn input) {

					if( "title".equals(input.getKey()) ) {
						if( !alreadyAdded ) {
							alreadyAdded = true;
							return true;
						} else {
							return false;
						}
					}
					FormItem columnItem = input.getFormItem();
					// Catches a custom-data column bound to the same form item as the title, which
					// would otherwise show the title condition a second time.
					if( columnItem != null && columnItem.getId() == titleItem.getId() ) {
						if( !alreadyAdded ) {
							alreadyAdded = true;
							return true;
						} else {
							return false;
						}
					}
					return true;
				}
			};
	}

	/**
	 * フィルタの条件として使用可能な {@link TableViewColumn} のリストを返す。
	 * このリストの順序で条件が並ぶ。
	 *
	 * @return 条件のカラムリスト
	 */
	public List<TableViewColumn> getColumnList(){
		return this.cols;
	}

	/**
	 * カラムで使用する表示項目名を返す
	 *
	 * @param col フィルタ条件カラム
	 * @param messages {@link MessageTool}
	 * @return 表示項目名
	 */
	public String getName(TableViewColumn col, MessageTool messages){
		// Custom-data label precedence: the i<id>_searchBoxDisplayName property; then
		// i<id>_displayName, but only when the same key is also a list column; then the item
		// title; then its localized title. For item 12 the first lookup is
		// "i12_searchBoxDisplayName".
		if( col.getType() == TableViewColumn.CUSTOM_DATA ) {
			FormItem item = col.getFormItem();

			String searchBoxDisplayName = getPropertyValue(String.format("i%d_searchBoxDisplayName", item.getId()));
			String viewDisplayName = getPropertyValue(String.format("i%d_displayName", item.getId()));
			if( StringUtils.isNotEmpty(searchBoxDisplayName) ) {
				return searchBoxDisplayName;
			}
			// リストの表示項目名を適用する
			if( isIncludeListColumn(col.getKey()) && StringUtils.isNotEmpty(viewDisplayName) ){
				return viewDisplayName;
			}

			String t;
			if ((t = item.getTitle()) != null) {
				return t;
			}
			return item.getLocalizedTitle();
		}
		// Common columns follow the same order with the key as prefix, then the BRD message
		// "Filter.Common.<key>.label", and finally the raw key.
		String k = col.getKey();

		String searchBoxDisplayName = getPropertyValue(k + "_searchBoxDisplayName");
		if( StringUtils.isNotEmpty(searchBoxDisplayName) ) {
			return searchBoxDisplayName;
		}
		// リストの表示項目名を適用する
		if( isIncludeListColumn(k) ){
			String displayName = getPropertyValue(k + "_displayName");
			if( StringUtils.isNotEmpty(displayName) ){
				return displayName;
			}
		}

		String t;
		if ((t = messages.get("Filter.Common." + k + ".label", "BRD")) != null) {
			return t;
		}
		return k;
	}

	/**
	 * Linear scan of the table view's displayed list columns; true as soon as one has the given
	 * key.
	 */
	private boolean isIncludeListColumn(String key){
		for( TableViewColumn col : tableView.getColumnList() ){
			if( col.getKey().equals(key) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returning null when there is no table view makes the callers' isNotEmpty checks fall through
	 * to the next name source.
	 */
	private String getPropertyValue(String key){
		if( this.tableView != null ){
			return this.tableView.getProperty(key);
		}
		return null;
	}

	/**
	 * カラムで使用するエラーメッセージキーを返す
	 *
	 * @param col フィルタ条件カラム
	 * @return エラーメッセージキー
	 */
	public String getErrorMessageKey(TableViewColumn col){
		// Custom items get "filter_<id>" (item 5 gives "filter_5"); common columns use the bare
		// key, which is also the key under which setCommonInfoFilter and checkConditionRecordId
		// add their messages.
		if( col.getType() == TableViewColumn.CUSTOM_DATA ) {
			FormItem item = col.getFormItem();
			return "filter_" + String.valueOf(item.getId());
		}
		return col.getKey();
	}

	/**
	 * 保存された項目の値を、 {@link DataFilter} 形式に直して返す。
	 *
	 * @param item 項目
	 * @param params リクエストパラメータ配列
	 * @param cabinet キャビネット
	 * @return フィルタ条件
	 */
	protected DataFilterRecord getDefaultSearch(AbstractFormItem item, HttpFormParameters params, SmartCabinet cabinet) {
		// The item creates its own filter record; item types without one are logged at warn and
		// yield null.
		DataFilterRecord rec = item.createDataFilterRecordInstance(cabinet);
		if (rec == null) {
			if( log.isWarnEnabled() ) {
				log.warn(item.getTypeDescriptor() + " has no DataFilterRecord. cabinetId=" + (cabinet != null ? Long.valueOf(cabinet.getId()) : "null") + ", itemId=" + item.getId());
			}
			return null;
		}
		rec.setId(item.getId());
		rec.setFormItem(item);
		// Parses into a throwaway ActionMessages and swallows failures, so rendering prefills
		// whatever could be read without reporting errors; errors are reported on submit through
		// createCondition.
		try {
			// init filter values from session or request parameters.
			rec.parseHttpParameters(params, new ActionMessages(), false);
		} catch(Exception ex) {
			// ignore error
		}
		return rec;
	}

	/**
	 * Gives the lowest selectable year of the date pickers: the registration year, in the system
	 * time zone, of the binder stored in the request attribute "binder". It falls back to a fixed
	 * year when there is no request, binder or registration date.
	 */
	protected int getRegDateYear(){
		HttpServletRequest request = SessionValidator.getRequestContext();
		Binder binder = (Binder)(request != null ? request.getAttribute("binder") : null);
		Date regDate = binder != null ? binder.getRegDate() : null;
		if( regDate == null ) {
			return 2005;
		}
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
		cal.setTime(regDate);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * Returns the HTML widget for one column. Any exception is logged and turned into an empty
	 * string, so one failing column does not break the whole window.
	 */
	public String renderOptions(TableViewColumn col, MessageTool messages) {
		try {
			if( col.getType() == TableViewColumn.CUSTOM_DATA ) {
				FormItem item = col.getFormItem();
				DataFilterRecord defaultRec = getDefaultSearch((AbstractFormItem)item, HttpFormParameters.create(request), null);
				AbstractFormItem abstractitem = ((AbstractFormItem)(item));
				String selectBox = "";
				// The i<id>_isVisible property defaults to "invisible". For text and select items
				// the match mode box appears when this property is "visible", or when the request
				// already carries <id>_matchMode.
				String isVisible = tableView.getProperty("i" + item.getId() + "_isVisible", "invisible");
				String matchMode = request.getParameter(item.getId() + "_matchMode");
				String doMySearch = request.getParameter("doMySearch");
				if(item instanceof TextItem || item instanceof SelectInputItem){
					// 検索モードを表示する条件
				if(isVisible.equals("visible") || StringUtils.isNotEmpty(matchMode)){
					// When the request has doMySearch=true but no match mode, the box is forced to
					// SUBSTRING instead of the view default.
					boolean isForceSubstringMatchMode = StringUtils.isEmpty(matchMode) && "true".equals(doMySearch);
					selectBox = createSearchConditionSelectBox(abstractitem, defaultRec, isForceSubstringMatchMode);
				}
				}
				if( (item instanceof TextItem) && isVisible.equals("visible") && StringUtils.isEmpty(matchMode) ) {
					if(StringUtils.isEmpty(matchMode) && "true".equals(doMySearch)){
					}
				}
				if(item instanceof AbstractFormItem){
					// The match mode select box is appended right after the item's own search box
					// markup.
					return ObjectUtils.toString(abstractitem.renderSearchBox(this.tableView, this.request, defaultRec) + selectBox);
				} else {
					log.error("No search box available for item " + item.getClass());
					return "";
				}
			} else {
				String key = col.getKey();
				// Date common columns share one picker named filter_<key>, with years running from
				// the binder's registration year to the current year in the request time zone.
				if( key.equals("regDate") || key.equals("updDate") || key.equals("delDate") ) {
					HtmlDateSpanPicker d = new HtmlDateSpanPicker("filter_" + key, 3);
					d.setMessageTool(messages);
					d.setMinYear(getRegDateYear());
					d.setMaxYear(DateUtil.getThisYear(SessionValidator.getRequestTimeZone()));
					d.setValues(request, true);
					return d.toString();
				} else if( key.equals("recordId") ) {
					// Half-width conversion here matches checkConditionRecordId, which converts
					// the submitted record id bounds the same way before checking them.
					HtmlSpanSetter s = new HtmlSpanSetter("filter_recordId");
					s.setMessageTool(messages);
					s.setConvertToHankaku(true);
					s.setValues(this.request);
					return s.toString();
				} else if( key.equals("regAccount") || key.equals("updAccount") || key.equals("delAccount") ) {
					HtmlAccountListPicker e = new HtmlAccountListPicker("filter_" + key);
					e.setValues(request);
					// When the show-invalid-account setting is "none" or "definition", invalid
					// accounts are removed from the prefilled selection.
					if(CAB.getInstance().getShowInvalidAccount().equals("none") || CAB.getInstance().getShowInvalidAccount().equals("definition")){
						e.getValues().purgeInvalidAccountStrict();
					}
					return e.toString();
				}
				else if (key.equals("fullTextSearch")) {
					HtmlInputElement e = new HtmlInputElement();
					e.setName("filter_fullTextSearch");
					e.setValue(request);
					e.setSize(30);
					HtmlSelectElement modes = new HtmlSelectElement();
					modes.setName("filter_fullTextSearch_method");
					String methodDefault = "";
					// The system default search method is read from configuration, and any failure
					// falls back to "AND".
					try{
						methodDefault = Application.getHibikiApplication().getSystemDefault().getString("brd.documentlist.search-box.fullTextSearch-method", "AND");
					}catch(Exception exp){
						log.warn("failed to get brd.documentlist.search-box.fullTextSearch-method value");
						methodDefault = "AND";
					}
					// Any value other than "OR" is normalized to "AND"; the default method is
					// always added as the first option.
					if(!methodDefault.equals("OR")){
						methodDefault = "AND";
						modes.addOption(new String[]{"AND", messages.get("FullTextSearch.MethodSelect.AND.label", "BRD")});
						modes.addOption(new String[]{"OR", messages.get("FullTextSearch.MethodSelect.OR.label", "BRD")});
					}else{
						methodDefault = "OR";
						modes.addOption(new String[]{"OR", messages.get("FullTextSearch.MethodSelect.OR.label", "BRD")});
						modes.addOption(new String[]{"AND", messages.get("FullTextSearch.MethodSelect.AND.label", "BRD")});
					}
					String method = request.getParameter("filter_fullTextSearch_method");
					// A non-empty method in the request takes precedence over the configured
					// default.
					if(method != null && !method.isEmpty()){
						modes.setValue(request);
					}else{
						modes.setSelected(methodDefault);
					}
					StringBuffer sb = new StringBuffer("<div class=\"FullTextSearch\">");
					sb.append("<table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
					sb.append("<tr valign=\"middle\"><td>");
					sb.append(e.toString());
					sb.append("</td><td>");
					sb.append(modes.toString());
					sb.append("</td></tr></table></div>");
					return sb.toString();
				} else if ("title".equals(key)){
					// The "title" column renders the title item's own search box; it is empty when
					// there is no title item or it is not an AbstractFormItem.
					FormItem titleItem = BinderService.singleton.getTitleItem(this.binder);
					return titleItem == null || !(titleItem instanceof AbstractFormItem) ? "" :
						ObjectUtils.toString(((AbstractFormItem)titleItem).renderSearchBox(this.tableView, this.request,
								this.getDefaultSearch((AbstractFormItem)titleItem, HttpFormParameters.create(request), null)));
				} else {
					return "";
				}
			}
		} catch(Exception e){
			log.error("failed to render options for search column " + col, e);
			return "";
		}
	}

	/**
	 * Builds a select named "<id>_matchMode" with EXACT, SUBSTRING and STARTS options. The chosen
	 * mode is forced SUBSTRING if requested, else the mode parsed from the request, else the
	 * view's i<id>_matchMode property (default SUBSTRING). A hidden i<id>_defaultMatchMode input
	 * keeps the view default for clearMatchMode's script.
	 */
	public String createSearchConditionSelectBox(AbstractFormItem item, DataFilterRecord defaultRec, boolean isForceSubstringMatchMode) {
		HibikiMessageTool text;
		text = new HibikiMessageTool(SessionValidator.getRequestLocale());

		// The default record must be a DataFilterRecordText; any other type throws
		// ClassCastException here, which renderOptions catches and logs, so the item renders as an
		// empty string.
		DataFilterRecordText rec = (DataFilterRecordText) defaultRec;
        Integer id = rec.getId();
        String OptionStart = String.format("<select style=\"margin-left: 10px\" name=\"%s\">" , id.toString() + "_matchMode");
        StringBuilder sb = new StringBuilder();
		sb.append("&nbsp; &nbsp;");
        sb.append("<span style=\"vertical-align: middle;\">" + text.get(TextItem.getmatchMode(), "BRD") + "</span>");
        sb.append(OptionStart);
        Map <String, String> ValueAndLabel = new HashMap<>();
        ValueAndLabel.put("EXACT", text.get(TextItem.getExact(),"BRD"));
        ValueAndLabel.put("SUBSTRING", text.get(TextItem.getSubstring(),"BRD"));
        ValueAndLabel.put("STARTS", text.get(TextItem.getStarts(),"BRD"));
        String displayMatchMode = rec.getMatchMode();
        String viewMatchMode = tableView.getProperty("i" + item.getId() + "_matchMode", "SUBSTRING");
        String selected = "selected=\"selected\"";
        String selectedMatchMode;
        if(isForceSubstringMatchMode){
        	// 辞書による検索は必ず後方一致
        	selectedMatchMode = "SUBSTRING";
        } else if(displayMatchMode == null) {
    	// フィルタ画面が開いた時のマッチモードが表示ボックスの設定値
        	selectedMatchMode = viewMatchMode;
        } else {
        // フィルタ画面内に引き継がれる値
        	selectedMatchMode = displayMatchMode;
        }
        // 選択されたオプションを生成
        sb.append(createOption(selectedMatchMode, selected, ValueAndLabel.get(selectedMatchMode)));
        // 選択されたオプションをMapから削除
        ValueAndLabel.remove(selectedMatchMode);
        // 選択されているオプション以外のオプションを生成
        for(Map.Entry<String, String> e: ValueAndLabel.entrySet()){
        	sb.append(createOption(e.getKey(), e.getValue()));
        }
        // Select boxの終了タグを生成
        sb.append("</select>");
		// The hidden input's id is the one clearMatchMode's script looks up to restore the view
		// default.
		sb.append(String.format("<input id=i%s_defaultMatchMode type=\"hidden\" value=%s>",item.getId(),viewMatchMode));

        return sb.toString();
	}

	/**
	 * Returns script that resets every select named "<id>_matchMode" to the hidden default's
	 * value. For item 7 it reads $("i7_defaultMatchMode").value. The script expects a variable
	 * named form in the surrounding JavaScript.
	 */
	public String clearMatchMode(AbstractFormItem item){
        StringBuilder sb = new StringBuilder();
        Integer itemId = item.getId();
        String strItemId = itemId.toString();
        String itemIdMatchMode = strItemId + "_matchMode\"";
        String defaultValue = "$(\"i" + strItemId + "_defaultMatchMode\").value";
		sb.append("form.select('select[name=\"");
		sb.append(itemIdMatchMode);
		sb.append("]')");
		sb.append(".each(function(input){\n");
		sb.append(String.format("input.value=%s;\n",defaultValue));
		sb.append("});\n");
		return sb.toString();
	}
	/**
	 * Variant used only for the chosen option; the second argument carries the selected attribute
	 * text.
	 */
	private String createOption(String key, String selected, String value){
		return String.format("<option value=\"%s\" %s >%s</option> \n", key, selected, value);
	}
	private String createOption(String key, String value){
		return String.format("<option value=\"%s\" >%s</option> \n", key, value);
	}

	/**
	 * Mirrors renderOptions column by column but returns clear scripts. Here the match mode reset
	 * is appended only when the visibility property is "visible", not when the request merely
	 * carries a match mode.
	 */
	public String renderClearJS(TableViewColumn col, MessageTool messages) {
		try {
			if( col.getType() == TableViewColumn.CUSTOM_DATA ) {
				FormItem item = col.getFormItem();
				DataFilterRecord defaultRec = getDefaultSearch((AbstractFormItem)item, HttpFormParameters.create(request), null);
				AbstractFormItem abstractitem = ((AbstractFormItem)(item));
				String selectBox = "";
				String isVisible = tableView.getProperty("i" + item.getId() + "_isVisible", "invisible");
				if((item instanceof TextItem || item instanceof SelectInputItem) && isVisible.equals("visible")){
					selectBox = clearMatchMode(abstractitem);
				}
				if(item instanceof AbstractFormItem){
					// The item's own clear script comes first, then blank lines, then the match
					// mode reset, if any.
					return ObjectUtils.toString(abstractitem.renderClearJS(tableView, request, defaultRec)) +"\n \n"+ selectBox;
				} else {
					log.error("No search box available for item " + item.getClass());
					return "";
				}
			} else {
				String key = col.getKey();
				if( key.equals("regDate") || key.equals("updDate") || "delDate".equals(key) ) {
					HtmlDateSpanPicker d = new HtmlDateSpanPicker("filter_" + key, 3);
					d.setMessageTool(messages);
					d.setMinYear(getRegDateYear());
					d.setMaxYear(DateUtil.getThisYear(SessionValidator.getRequestTimeZone()));
					d.setValues(request, true);
					return d.getClearJS();
				} else if( key.equals("recordId") ) {
					HtmlSpanSetter s = new HtmlSpanSetter("filter_recordId");
					s.setMessageTool(messages);
					s.setConvertToHankaku(true);
					s.setValues(this.request);
					return s.getClearJS();
				} else if( key.equals("regAccount") || key.equals("updAccount") || "delAccount".equals(key) ) {
					HtmlAccountListPicker e = new HtmlAccountListPicker("filter_" + key);
					e.setValues(request);
					if(CAB.getInstance().getShowInvalidAccount().equals("none") || CAB.getInstance().getShowInvalidAccount().equals("definition")){
						e.getValues().purgeInvalidAccountStrict();
					}
					return e.getClearJS();
				}
				else if( key.equals("fullTextSearch") ) {
					// Clears the full-text text inputs through form.getInputs, then appends the
					// method select's own clear script.
					StringBuilder sb = new StringBuilder();
					sb.append("form.getInputs('text', '");
					sb.append("filter_fullTextSearch");
					sb.append("')");
					sb.append(".each(function(input){\n");
					sb.append("input.clear();\n");
					sb.append("});\n");

					HtmlSelectElement modes = new HtmlSelectElement();
					modes.setName("filter_fullTextSearch_method");
					sb.append(modes.getClearJS());
					return sb.toString();
				} else if( "title".equals(key) ) {
					FormItem titleItem = BinderService.singleton.getTitleItem(this.binder);
					return titleItem == null || !(titleItem instanceof AbstractFormItem) ? "" :
						ObjectUtils.toString(((AbstractFormItem)titleItem).renderClearJS(this.tableView, this.request,
								this.getDefaultSearch((AbstractFormItem)titleItem, HttpFormParameters.create(request), null)));
				} else {
					return "";
				}
			}
		} catch(Exception e){
			log.error("failed to render options for search column " + col, e);
			return "";
		}
	}

	/**
	 * 条件の数を返す
	 *
	 * @return 条件の数
	 */
	public int size() {
		// Counts only the columns that passed the constructor's filters.
		return cols.size();
	}

	/**
	 * Builds a record from the cabinet's filter factory and parses it from the request. The result
	 * is null when no record type exists or parsing returns false. A parse exception becomes a
	 * message under the record's message key and also returns null.
	 */
	private FormItemFinderCondition createCondition(SmartCabinet cab, FormItemFinder formItemFinder, FormItem item, HttpFormParameters httpParams, Session session, ActionMessages messages) throws Exception {
		DataFilterRecord rec = cab.getManager().getDataFilterFactory().createRecordInstance(item, cab);
		if( rec == null ) {
			return null;
		}
		rec.setId(item.getId());
		rec.setFormItem(item);
		try {
			if( !rec.parseHttpParameters(httpParams, messages, false) ) {
				return null;
			}
		} catch(Exception e){
			messages.add(rec.getMessageKey(), new HibikiActionMessage(e));
			return null;
		}
		return rec.getFormItemFinderWorkers(formItemFinder, session, cab);
	}

	/**
	 * A year starting with "-" means unspecified and is accepted. Otherwise the lenient calendar
	 * rolls invalid dates over, and the textual prefix check catches that: 2023-02-30 becomes
	 * 2023-03-02, which fails to match "2023-02-30 ". The parts must be padded the way
	 * serializeDate writes them.
	 */
	private boolean isValidYMD( String[] ymd ){
		if( ymd[0].startsWith("-") ) {
			// -- specified
			return true;
		}
		/*
		 * 本当にそんな日付があるの？
		 */
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(SessionValidator.getRequestTimeZone());
		cal.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
		cal.set(Calendar.MONTH, Integer.parseInt(ymd[1])-1);
		cal.set(Calendar.DATE, Integer.parseInt(ymd[2]));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return (DateUtil.serializeDate(cal.getTime(), SessionValidator.getRequestTimeZone()).startsWith(ymd[0] + "-" + ymd[1] + "-" + ymd[2] + " "));
	}

	/**
	 * リクエストパラメータから、 {@link ActionMessages} へパースしたエラーメッセージを投入する。
	 *
	 * @param from 開始日
	 * @param to 終了日
	 * @param messages {@link ActionMessages}
	 * @param id 期間指定に対応したキー
	 * @return エラーがないか否か
	 * @throws Exception
	 */
	@Deprecated
	protected boolean checkConditionCommonDate(String[] from, String[] to, ActionMessages messages, String id) throws Exception {
		// Works on clones so the caller's arrays are untouched; a null side stands for a fully
		// unspecified date.
		from = from == null ? new String[]{"----", "--", "--"} : (String[])ArrayUtils.clone(from);
		String[] orgFrom = (String[])ArrayUtils.clone(from);
		to = to == null ? new String[]{"----", "--", "--"} : (String[])ArrayUtils.clone(to);
		String[] orgTo = (String[])ArrayUtils.clone(to);
		// A normalized start date has its dashes stripped and is split back into year, month and
		// day parts.
		String strStartDate = DateUtil.normalizeStartDateString(from[0]+from[1]+from[2]);
		if (strStartDate != null) {
			strStartDate = strStartDate.replaceAll("-", "");
			from[0] = strStartDate.substring(0,4);
			from[1] = strStartDate.substring(4,6);
			from[2] = strStartDate.substring(6,8);
		}
		String strEndDate = DateUtil.normalizeEndDateString(to[0]+to[1]+to[2]);
		// Month and day are zero-padded after the shift back, so month 3 becomes "03", which the
		// later string comparisons and the date format need.
		if (strEndDate != null) {
			// 日付境界のみをチェックするため終了日を1日戻す
			Calendar endCal = DateUtil.parseDateStringAsCalendar(strEndDate, SessionValidator.getRequestTimeZone());
			endCal.add(Calendar.DAY_OF_YEAR, -1);
			to[0] = String.valueOf(endCal.get(Calendar.YEAR));
			to[1] = String.valueOf(endCal.get(Calendar.MONTH) + 1);
			if( to[1].length() < 2 ) {
				to[1] = "0" + to[1];
			}
			to[2] = String.valueOf(endCal.get(Calendar.DATE));
			if( to[2].length() < 2 ) {
				to[2] = "0" + to[2];
			}
		}
		// Validity is checked on the completed original parts, not the normalized ones, and any
		// impossible date is reported as nullDateRange.
		DateUtil.complementStartDate(orgFrom);
		DateUtil.complementEndDate(orgTo);
		if( !isValidYMD(orgFrom) || !isValidYMD(orgTo) ) {
			if( messages != null ) {
				messages.add(id, new ActionMessage("EditFilter.message.nullDateRange"));
			}
			return false;
		}
		// A missing year together with a month or day is an error, but this rule is applied only
		// when a message sink is given.
		if( messages != null && 	(from[0].equals("----") && (!from[1].equals("--") || !from[2].equals("--"))
				|| 	to[0].equals("----") && (!to[1].equals("--") || !to[2].equals("--")))
		){
			messages.add(id, new ActionMessage("EditFilter.message.nullDateRange"));
			return false;
		} else if( (strStartDate == null || strEndDate == null)) {
			return true;
		} else {
			String dateString = String.format("%s-%s-%s 00:00:00", from[0], from[1], from[2]);
			Date fromDate = DateUtil.parseDateString(dateString, SessionValidator.getRequestTimeZone());
			dateString = String.format("%s-%s-%s 00:00:00", to[0], to[1], to[2]);
			Date toDate = DateUtil.parseDateString(dateString, SessionValidator.getRequestTimeZone());
			if( fromDate != null && toDate != null && fromDate.compareTo(toDate) > 0 ) {
				if( messages != null ) {
					messages.add(id, new ActionMessage("Filter.Date.4.message.invalidRange"));
				}
				return false;
			} else
			if( fromDate != null ){
				String c1 = DateUtil.serializeDate(fromDate, SessionValidator.getRequestTimeZone());
				String c2 = DateUtil.normalizeStartDateString(from[0]+from[1]+from[2]);
				if( c1 != null && c2 != null && !c1.equals(c2) ) {
					if( messages != null ) {
						messages.add(id, new ActionMessage("Filter.Date.4.message.invalidDate"));
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Before using the submitted values, the common column is looked up again, including deletion
	 * columns, and checked against the visibility predicate. Invisible columns are logged and
	 * ignored, and lookup failures drop this common condition.
	 */
	private void setCommonInfoFilter(
			DataRecordFinderCriteria dataRecordFinderCriteria,
			String key,
			String[] from,
			String[] to,
			String[] choices,
			ActionMessages actionMessages ){

		try {
			TableViewFactory tableViewFactory = binder.getSmartCabinet().getManager().getTableViewFactory();
			TableViewColumn commonColumn = tableViewFactory.getCommonColumnsMap(new CommonColumnOption().setNeedDelInfoColumn(true))
					.get(key);
			if( !this.visibility.apply(commonColumn) ) {
				log.error("permission denied to search common info item " + key);
				return;
			}
		} catch (BinderException | SmartCabinetException e) {
			log.warn("Error on access common column info on binder: " + binder + ", common info conditions are ignored.", e);
			return;
		}

		// Joined bounds, trimmed and turned to null when empty, are used only by the recordId
		// branch.
		String joinedFrom = (from==null ? null : StringUtils.join(from).trim());
		if (joinedFrom != null && joinedFrom.length()==0) joinedFrom = null;

		String joinedTo = (to==null ? null : StringUtils.join(to).trim());
		if (joinedTo != null && joinedTo.length()==0) joinedTo = null;

		Account sessionUser = SessionValidator.getRequestAccount();
		// For each date key, errors from getPeriod are swallowed; a non-null period is always two
		// elements, either of which may be null for an open end.
		if (key.equals("regDate")){
			try{
				Date[] period = getPeriod(key,from,to,actionMessages);
				if (period!=null && period.length>1){
					dataRecordFinderCriteria.setRegPeriod(period[0], period[1]);
				}
			} catch(Exception e) {}
			return;
		} else if (key.equals("updDate")){
			try{
				Date[] period = getPeriod(key,from,to,actionMessages);
				if (period!=null && period.length>1){
					dataRecordFinderCriteria.setUpdPeriod(period[0], period[1]);
				}
			} catch(Exception e) {}
			return;
		} else if (key.equals("delDate")){
			try{
				Date[] period = getPeriod(key,from,to,actionMessages);
				if (period!=null && period.length>1){
					dataRecordFinderCriteria.setDelPeriod(period[0], period[1]);
				}
			} catch(Exception e) {}
			return;
		} else if (key.equals("recordId")){
			checkConditionRecordId(dataRecordFinderCriteria, joinedFrom, joinedTo, actionMessages);
		}

		// Each chosen account id is expanded through getDirectorySubAccount for the session user.
		// A non-numeric choice is logged and skipped, and the remaining choices still apply.
		if (key.equals("updAccount")){
			if (choices!=null){
				for (String choice : choices){
					try{
						AccountList al = new AccountList();
						al.add(Integer.parseInt(choice));
						al = al.getDirectorySubAccount(sessionUser);
						dataRecordFinderCriteria.addUpdAccountList(al);
					} catch (Exception e) {
						log.error("failed to set UpdAccountId filter", e);
					}
				}
			}
			return;
		} else if (key.equals("regAccount")){
			if (choices!=null){
				for (String choice : choices){
					try {
						AccountList al = new AccountList();
						al.add(Integer.parseInt(choice));
						al = al.getDirectorySubAccount(sessionUser);
						dataRecordFinderCriteria.addRegAccountList(al);
					} catch (Exception e) {
						log.error("failed to set RegAccountId filter", e);
					}
				}
			}
			return;
		} else if (key.equals("delAccount")){
			if (choices!=null){
				for (String choice : choices){
					try {
						AccountList al = new AccountList();
						al.add(Integer.parseInt(choice));
						al = al.getDirectorySubAccount(sessionUser);
						dataRecordFinderCriteria.addDelAccountList(al);
					} catch (Exception e) {
						log.error("failed to set RegAccountId filter", e);
					}
				}
			}
			return;
		}
	}

	/**
	 * 開始日、終了日にかかる絶対日と基準日からの相対日を見て、 {@link ActionMessages} を出力するか決定する。
	 *
	 * @param key
	 * @param from 開始日
	 * @param to 終了日
	 * @param actionMessages {@link ActionMessages}
	 * @return
	 */
	protected Date[] getPeriod(String key, String[] from, String[] to, ActionMessages actionMessages) {
		// Both selectors must be valid, otherwise nullDateRange is reported. A start after the end
		// reports invalidRange. Both ends empty means no condition, and null is returned.
		TimeZone tz = SessionValidator.getRequestTimeZone();
		DateFilterSelector startSelector = DateFilterSelector.getInstance(from, tz);
		DateFilterSelector endSelector = DateFilterSelector.getInstance(to, tz);
		if( startSelector.isValid() && endSelector.isValid() ) {
			Calendar startCal = startSelector.getStartCalendarObject();
			Calendar endCal = endSelector.getEndCalendarObject();
			if( startCal != null && endCal != null && startCal.compareTo(endCal) > 0) {
				if( actionMessages != null ) {
					actionMessages.add(key, new ActionMessage("Filter.Date.4.message.invalidRange"));
				}
				return null;
			}
			if( startCal == null && endCal == null ) {
				return null;
			}
			return new Date[] { startCal == null ? null : startCal.getTime(), endCal == null ? null : endCal.getTime() };
		} else {
			if( actionMessages != null ){
				actionMessages.add(key, new ActionMessage("EditFilter.message.nullDateRange"));
			}
			return null;
		}
	}

	/**
	 * Both bounds are converted to half-width first. The minimum must be all digits, so "-1" or
	 * "1.5" gives notInteger. Long overflow or min > max gives invalidRange. Example: "5" and "3"
	 * reports invalidRange; "12" and blank sets the range (12, null).
	 */
	private boolean checkConditionRecordId(DataRecordFinderCriteria criteria, String strMinValue, String strMaxValue, ActionMessages messages) {
        boolean err_number_flg = false;
        Long minValue = null;
        Long maxValue = null;

        if (strMinValue != null) strMinValue = KanaConverter.hankakuConvert(strMinValue);
        if (strMaxValue != null) strMaxValue =  KanaConverter.hankakuConvert(strMaxValue);

        if(strMinValue != null && strMinValue.length()>0){
            if (!StringUtils.isNumeric(strMinValue)) {
                messages.add("recordId", new ActionMessage("Filter.Number.message.notInteger"));
                err_number_flg = true;
                return false;
            }
        }

        if (!StringUtils.isBlank(strMaxValue)) {
            try {
                maxValue = new Long(strMaxValue);
            } catch (NumberFormatException e) {
                messages.add("recordId", new ActionMessage("Filter.Number.message.invalidRange"));
                return false;
            }
        }

        if (!StringUtils.isBlank(strMinValue)) {
            try {
                minValue = new Long(strMinValue);
            } catch (NumberFormatException e) {
                messages.add("recordId", new ActionMessage("Filter.Number.message.invalidRange"));
                return false;
            }
        }

        if (minValue != null && maxValue != null && !err_number_flg) {
            if (minValue.compareTo(maxValue) > 0) {
                messages.add("recordId", new ActionMessage("Filter.Number.message.invalidRange"));
                return false;
            }
        }

        if(strMaxValue != null && strMaxValue.length()>0){
            if (!StringUtils.isNumeric(strMaxValue)) {
                messages.add("recordId", new ActionMessage("Filter.Number.message.notInteger"));
                err_number_flg = true;
                return false;
            }
        }

        criteria.setRecordIdRange(minValue, maxValue);
        return err_number_flg;
    }



	/**
	 * 動的なフィルタ条件を取得します。
	 *
	 * @param request {@link HttpServletRequest}
	 * @param binder 選択中のバインダ情報
	 * @param dataRecordFinderCriteria データ管理用のフィルタ
	 * @param formItemFinderCriteria 項目情報管理用のフィルタ
	 * @param actionMessages {@link ActionMessages}
	 * @return エラーがないか否か
	 * @throws Exception
	 */
	public boolean addDynamicFilterConditions(HttpServletRequest request,
			Binder binder,
			DataRecordFinderCriteria dataRecordFinderCriteria,
			FormItemFinderCriteria formItemFinderCriteria,
			ActionMessages actionMessages) throws Exception {

		// The size is recorded first so that only errors added during this call decide the result.
		int orgActionMessagesSize = actionMessages.size();
		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getRequestAccount();

		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet.getForm();

		HttpFormParameters httpParams = HttpFormParameters.create(request);
		FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
		Predicate<FormItem> visible = BinderService.singleton.getVisibleFormItemPredicate(binder, account, true, null);

		// Only visible form items are considered, and items whose condition comes back null add
		// nothing.
		for (FormItem item : smartForm.getItemMap().values()) {
			if( ! visible.apply(item) ) {
				continue;
			}
			FormItemFinderCondition c = this.createCondition(cabinet, formItemFinder, item, httpParams, session, actionMessages);
			if(c != null){
				formItemFinderCriteria.addCondition(c);
			}
		}
		// The title item is tried separately and is not checked against the visible-item
		// predicate.
		FormItem titleItem = BinderService.singleton.getTitleItem(binder);
		if( titleItem != null ) { // タイトル項目の条件
			FormItemFinderCondition c = this.createCondition(cabinet, formItemFinder, titleItem, httpParams, session, actionMessages);
			if(c != null){
				formItemFinderCriteria.addCondition(c);
			}
		}

		// Each common key except docReadCount reads filter_<id>_from, falling back to _minValue,
		// and likewise _to/_maxValue. Values are trimmed on cloned arrays, and a key with no
		// parameters at all is skipped.
		for (String id : TableViewColumn.COMMON_INFO_KEYS) {
			if( "docReadCount".equals(id) ) {
				continue;
			}
			String[] from = request.getParameterValues("filter_" + id + "_from");
			if ( from == null ) {
				from = request.getParameterValues("filter_" + id + "_minValue");
			}
			if ( from != null ) {
				from = (String[]) ArrayUtils.clone(from);
				for( int idx = 0; idx < from.length; idx ++ ) {
					from[idx] = StringUtil.wtrim(from[idx]);
				}
			}
			String[] to = request.getParameterValues("filter_" + id + "_to");
			if ( to == null ) {
				to = request.getParameterValues("filter_" + id + "_maxValue");
			}
			if ( to != null ) {
				to = (String[])ArrayUtils.clone(to);
				for( int idx = 0; idx < to.length; idx ++ ) {
					to[idx] = StringUtil.wtrim(to[idx]);
				}
			}
			String[] matches = request.getParameterValues("filter_" + id);
			if ( matches != null ) {
				matches = (String[])ArrayUtils.clone(matches);
				for( int idx = 0; idx < matches.length; idx ++ ) {
					matches[idx] = StringUtil.wtrim(matches[idx]);
				}
			}
			if( matches == null && from == null && to == null ) {
				continue;
			}
			setCommonInfoFilter(dataRecordFinderCriteria, id, from, to, matches, actionMessages);
		}

		// フォルダ内検索
		String keyword = request.getParameter("filter_fullTextSearch");
		// The worker gets true only when the method equals "AND" ignoring case; a missing method
		// or any other value passes false.
		if(keyword != null && StringUtils.isNotBlank(keyword)){
			String method = request.getParameter("filter_fullTextSearch_method");
			formItemFinderCriteria.addCondition(new InBinderFullTextFinder(binder, account).getWorker(keyword, "AND".equalsIgnoreCase(method)));
		}
		// Each non-blank filter_xml_<id> parameter loads the saved filter with that id. Missing,
		// deleted or unparsable filters are only logged, never added to actionMessages.
		Enumeration<String> params = request.getParameterNames();
		while( params.hasMoreElements() ) {
			String name = params.nextElement();
			if( name.startsWith("filter_xml_") && StringUtils.isNotBlank(request.getParameter(name)) ){
				try {
					DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
					int id = Integer.parseInt(name.substring("filter_xml_".length()));
					DataFilter f = dataFilterFactory.load(cabinet, id);
					if( f == null || f.isDeleted() ) {
						log.error("no such XML filter " + id);
					} else {
						formItemFinderCriteria.addCondition(
								f.getFormItemFilterCondition(formItemFinder, session, cabinet));
					}
				} catch (Exception e) {
					log.error("failed to add XML filter " + name, e);
				}
			}
		}

		// Returns false only when this call added at least one message.
		if (actionMessages.size() - orgActionMessagesSize > 0){
			return false; // エラーがあるため次の行程へ進まない
		}else{
			return true;
		}
	}

	/**
	 * 引数パラメータのフィルタを返します。
	 *
	 * @param binder バインダ管理情報
	 * @param account ログイン中の {@link Account}
	 * @param keyword キーワード
	 * @param method 全文検索
	 * @return フルテキストフィルタ
	 * @throws Exception
	 */
	public static FormItemFinderCondition getInBinderFullTextFinder(Binder binder, Account account, String keyword, String method) throws Exception{
		// Uses the same AND rule as the full-text step of addDynamicFilterConditions.
		FormItemFinderCondition worker = new InBinderFullTextFinder(binder, account).getWorker(keyword, "AND".equalsIgnoreCase(method));
		return worker;
	}
}
