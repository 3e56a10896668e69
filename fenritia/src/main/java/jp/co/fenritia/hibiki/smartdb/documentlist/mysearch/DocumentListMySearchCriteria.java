/*
 * Turns a search-form HTTP request into the saved criteria of a "my search" entry and builds that
 * entry's menu data. parseHttpParams resolves the binder and the requested view and checks that
 * the account can see both. It then keeps only the visible columns and, for each search column,
 * copies that column's filter parameters into one JSON object keyed by parameter name. The key
 * names depend on the column's fixed key or on its form item's type descriptor. getMenuDataJSON
 * and its helpers fit the entry's name and description into a shared character budget and build an
 * HTML tooltip.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.mysearch;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.documentlist.action.SearchBoxController;
import jp.co.fenritia.hibiki.smartdb.mysearch.impl.AbstractMySearchCriteria;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一覧画面 - マイ検索 - 検索条件
 * 
 *
 */
public class DocumentListMySearchCriteria extends AbstractMySearchCriteria {
	
	/**
	 * Character budget shared by the menu label and the description; see getMenuName and
	 * getMenuDesc.
	 */
	protected static int menuDisplayCharacterLimit = 35; //メニューに表示する文字数の制限
	private static final Log log = LogFactory.getLog(DocumentListMySearchCriteria.class);

	@Override
	public void parseHttpParams(HttpServletRequest request) throws Exception {
		  Account account = SessionValidator.getAccount(request);
		  // The binder is resolved first because the view lookup and the column visibility both
		  // depend on it. loadBinder throws ActionErrorException when the binder is missing or
		  // hidden.
		  Binder binder = loadBinder(request, account);
		  // viewId must name a positive view id that is visible to the account. Otherwise
		  // getActiveView returns null and the request is rejected as access denied.
		  TableView view = getActiveView(binder, request, account);
		  if (view == null) {
		    throw new ActionErrorException("Error.message.accessDenied", "BRD");
		  }
		  // The same predicate strips hidden columns from the view's column list and is also
		  // handed to SearchBoxController.
		  Predicate<TableViewColumn> visibility = BinderService.singleton.getVisibleTableViewColumnsPredicate(binder, account, false, true, null);
		  List<TableViewColumn> columnList = view.getColumnList();
		  // Removes the columns in place from the list that getColumnList returns, before
		  // SearchBoxController is built from the view.
		  Iterables.removeIf(columnList,Predicates.not(visibility));
		  SearchBoxController search = new SearchBoxController(binder, view, request, visibility);
		  
		  JSONObject searchParams = new JSONObject();
		  
		  //search column
		  for (TableViewColumn filterColumn : search.getColumnList()) {
			  parseSearchParam(searchParams,filterColumn,request,binder);
		  }

		  // Sets the criteria in one call, after every column has been processed.
		  setSearchParams(searchParams);
	}

	/**
	 * Chooses the parameter names for one search column. Form-item columns are handled by item
	 * type, and the rest by fixed key. The key checks are separate blocks, but the keys are
	 * distinct, so at most one applies, and an unlisted key adds nothing.
	 */
	private void parseSearchParam(JSONObject searchParams,
			TableViewColumn filterColumn,HttpServletRequest request,Binder binder) {
		  // type 1: form item column
		  if (filterColumn.getType() == TableViewColumn.CUSTOM_DATA) {
			  //item
			  FormItem item = filterColumn.getFormItem();		  
			  // Items that are not an AbstractFormItem contribute no parameters.
			  if (item instanceof AbstractFormItem) {
				  parseItemseSearchParam(searchParams,request,(AbstractFormItem)item);
			  }
		  } else {
			 //column
			 String key = filterColumn.getKey();
			 
			 // Example: the key "updDate" stores "filter_updDate_from" and "filter_updDate_to".
			 if (key.equals("regDate")||key.equals("updDate")||"delDate".equals(key)) {
				 String parameterValuesKey_from = "filter_" + key + "_from";
				 String parameterValuesKey_to = "filter_" + key + "_to";
				 addToJSON(searchParams,request,parameterValuesKey_from);				 
				 addToJSON(searchParams,request,parameterValuesKey_to);
			 }
			 if (key.equals("recordId")) {
				 String parameterValuesKey_minValue = "filter_" + "recordId" + "_minValue";
				 String parameterValuesKey_maxValue = "filter_" + "recordId" + "_maxValue";
				 addToJSON(searchParams,request,parameterValuesKey_minValue);				 
				 addToJSON(searchParams,request,parameterValuesKey_maxValue);				 
			 }
			 if (key.equals("regAccount")||key.equals("updAccount")||"delAccount".equals(key)) {
				 String parameterValuesKey = "filter_" + key;
				 addToJSON(searchParams,request,parameterValuesKey);				 
			 }
			 if (key.equals("fullTextSearch")) {
				 String parameterValuesKey_value = "filter_fullTextSearch";
				 String parameterValuesKey_method = "filter_fullTextSearch_method";
				 addToJSON(searchParams,request,parameterValuesKey_value);				 
				 addToJSON(searchParams,request,parameterValuesKey_method);				 			 
			 } 
			 // The lock column spans four parameters: filter_lockStatus, filter_lockAccount,
			 // filter_lockDate_from and filter_lockDate_to.
			 if (key.equals("lock")) {
				 String parameterValuesKey_status = "filter_" + key + "Status";				 
				 addToJSON(searchParams,request,parameterValuesKey_status);				 
				 String parameterValuesKey_account = "filter_" + key + "Account";				 
				 addToJSON(searchParams,request,parameterValuesKey_account);				 
				 String parameterValuesKey_from = "filter_" + key + "Date" + "_from";
				 String parameterValuesKey_to = "filter_" + key + "Date" + "_to";
				 addToJSON(searchParams,request,parameterValuesKey_from);				 
				 addToJSON(searchParams,request,parameterValuesKey_to);				 
			 }
			 // The title column is a fixed column, but its filter follows the binder's title form
			 // item, so it reuses the item rules. With no title item, nothing is stored.
			 if ("title".equals(key)) {
				 FormItem titleItem = BinderService.singleton.getTitleItem(binder);
				 if (titleItem != null) {					 
					 if (titleItem instanceof AbstractFormItem) {
						 parseItemseSearchParam(searchParams,request,(AbstractFormItem)titleItem);
					 }
				 }
			 }		 
		 }
	}

	/**
	 * Maps a form item's type descriptor, compared ignoring case, to its parameter names; any
	 * unlisted descriptor stores nothing. Prefixes differ by type. Account, choice, category and
	 * date parameters put "filter_" before the item ID, while option, keyword and number
	 * parameters use the bare ID.
	 */
	private void parseItemseSearchParam(JSONObject searchParams,
			HttpServletRequest request, AbstractFormItem item) {
		String type = item.getTypeDescriptor();
		 if ("AccountList".equalsIgnoreCase(type) || "AccountChoice".equalsIgnoreCase(type) || "Category".equalsIgnoreCase(type)) {
			 String parameterValuesKey = "filter_" + item.getId();
			 addToJSON(searchParams,request,parameterValuesKey);
			 
		 } else if ("CheckBox".equalsIgnoreCase(type) || "Radio".equalsIgnoreCase(type) || "Select".equalsIgnoreCase(type)) {
			 // Example: a Select item with ID "item3" stores "item3_option"; a CheckBox item also
			 // stores "item3_method".
			 String parameterValuesKey_value = item.getId() + "_option";				 
			 addToJSON(searchParams,request,parameterValuesKey_value);
			 
			 if ("CheckBox".equalsIgnoreCase(type) ) {
				 String parameterValuesKey_method = item.getId() + "_method";
				 addToJSON(searchParams,request,parameterValuesKey_method);				 
			 }
			 
		 } else if ("Counter".equalsIgnoreCase(type) || "Link".equalsIgnoreCase(type) || "Text".equalsIgnoreCase(type)
				 || "SelectInput".equalsIgnoreCase(type)) {
			 String parameterValuesKey = item.getId() + "_keyword";				 
			 addToJSON(searchParams,request,parameterValuesKey);
			 
			 //mode
			 if ("Text".equalsIgnoreCase(type) || "SelectInput".equalsIgnoreCase(type) ) {
				 String parameterValueKey_matchMode = item.getId() + "_matchMode";
				 String[] parameterValues = request.getParameterValues(parameterValueKey_matchMode);
				 
				 if (parameterValues != null) {
					 JSONArray value = JSONArray.fromArray(parameterValues);
					 searchParams.put(parameterValueKey_matchMode, value);
				 }
			 }	 
		 } else if (item instanceof DynaChangeableLabelItem) {
			 //Number
			 
			 if (((DynaChangeableLabelItem) item).getDataType() == 1) {
				 // The DynaChangeableLabelItem test comes before the Number and Date descriptor
				 // checks, so such items are handled only by data type. Type 1 gives a min/max
				 // range, type 2 a keyword, and any other type stores nothing.
				 String parameterValuesKey_minValue = item.getId() + "_minValue";
				 String parameterValuesKey_maxValue = item.getId() + "_maxValue";
				 addToJSON(searchParams,request,parameterValuesKey_minValue);				 
				 addToJSON(searchParams,request,parameterValuesKey_maxValue);				 
			 }
			 
			//Text
			if (((DynaChangeableLabelItem) item).getDataType() == 2) {
				 String parameterValuesKey = item.getId() + "_keyword";
				 addToJSON(searchParams,request,parameterValuesKey);
			 }
			 
		 } else if ("Number".equalsIgnoreCase(type)) {			 

			 // Number ranges use the bare ID, for example "item7_minValue" and "item7_maxValue".
			 String parameterValuesKey_minValue = item.getId() + "_minValue";
			 String parameterValuesKey_maxValue = item.getId() + "_maxValue";
			 addToJSON(searchParams,request,parameterValuesKey_minValue);				 
			 addToJSON(searchParams,request,parameterValuesKey_maxValue);				 			 
		 } else if ("Date".equalsIgnoreCase(type)) {			 

			 // Dates, unlike numbers, take the "filter_" prefix, for example "filter_item7_from"
			 // and "filter_item7_to".
			 String parameterValuesKey_from = "filter_" + item.getId() + "_from";
			 String parameterValuesKey_to = "filter_" + item.getId() + "_to";
			 addToJSON(searchParams,request,parameterValuesKey_from);				 
			 addToJSON(searchParams,request,parameterValuesKey_to);				 			 
		 }
		 
	}

	/**
	 * Always stores the key and uses an empty array when the request lacks the parameter, so every
	 * expected key is present in the saved criteria; all values of a repeated parameter are kept.
	 */
	private void addToJSON(JSONObject searchParams, HttpServletRequest request,String parameterValuesKey) {
		JSONArray value = null;
		
		 if (request.getParameterValues(parameterValuesKey) == null) {
			 value = new JSONArray();
			}else {
				value = JSONArray.fromArray(request.getParameterValues(parameterValuesKey));
			}
		 searchParams.put(parameterValuesKey, value);
	}

	/**
	 * Looks up the requested view among the views visible to the account and returns the first one
	 * whose ID matches.
	 */
	private TableView getActiveView(Binder binder, HttpServletRequest request, Account account) throws Exception {
		    List<TableView> availableViews = BinderService.singleton.getVisibleTableViews(binder, account);
		    // Integer.valueOf throws NumberFormatException when viewId is missing or not an
		    // integer, so that case fails before the access-denied check.
		    int viewId = Integer.valueOf(request.getParameter("viewId"));
		    if (viewId > 0) {
		      for (TableView tv : availableViews) {
		        if (tv.getId() == viewId) {
		          return tv;
		        }
		      }
		    }
			return null;
	}

	/**
	 * Resolves the binder, preferring one already stored as the "binder" request attribute. That
	 * path returns at once and skips the ID parsing and the visibility check below.
	 */
	private Binder loadBinder(HttpServletRequest request, Account account) {
		// check if binder is already set as a request attribute
		    Binder binder = (Binder) request.getAttribute("binder");
		    if (binder != null) {
		      return binder;
			}
			    
			    // wrap exceptions
			    long binderId = Long.valueOf(request.getParameter("binderId"));
			    // binderId must parse as a long. The root binder's ID is checked first and is
			    // served by RootBinder.getInstance instead of the factory.
			    try {
			      if (binderId == RootBinder.singleton.getId()) {
			        binder = RootBinder.getInstance();
			      } else {
			        binder = BRD.getBinderFactory().loadBinder(binderId);
			      }
			    } catch (BinderException e) {
					// A BinderException is logged and turned into the same noBinder error as a
					// missing binder, so callers see one message for both.
					log.error("failed to load binder " + binderId, e);
			      throw new ActionErrorException("Document.message.noBinder", "BRD");
			    }
			    if (binder == null) {
					if (log.isDebugEnabled()) {
						log.debug("Binder is not found (binderId=" + binderId);
					}
			      throw new ActionErrorException("Document.message.noBinder", "BRD");
			    }

			    // check access rights
			    BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
			    // Visibility is checked last, once the binder is known to exist.
			    if (!checker.isVisible()) {
			      throw new ActionErrorException("Error.message.accessDenied", "BRD");
			    }
			    return binder;
	}
	
	@Override
	public JSONObject getMenuDataJSON() {
		// The menu entry's id joins "MySearchButton_" with this search's ID, and its label and
		// description are cut to share the character budget.
		JSONObject data = new JSONObject();
		data.put("id", "MySearchButton_" + this.getId());
		data.put("parentId", "MySearchGroup");
		data.put("label", this.getMenuName(menuDisplayCharacterLimit));
		data.put("description", this.getMenuDesc(menuDisplayCharacterLimit));
		data.put("hintMessage", this.getHintMessage());
		data.put("css", "linkmenu hover02");
		data.put("url", "#");
		return data;
	}
	/**
	 * Builds tooltip HTML from the update date, name and description. The name and description are
	 * XML-escaped, a null description becomes empty, and the locale and time zone come from the
	 * current request through SessionValidator.
	 */
	private String getHintMessage() {
		StringBuilder result = new StringBuilder();
		HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
		result.append("<div class=tip_time>");
		result.append(text.get("Document.Receipt.UpdDate.label", "BRD"));
		result.append(" ");
		result.append(new StringFormatter().formatDate(
				this.getUpdDate(),
				text.get("format.time.short"),
				text.get("format.datetime.long"),
				SessionValidator.getRequestTimeZone()));
		result.append("</div><div class=tip_title>");
		result.append(StringFormatter.escapeXml(this.getName()));
		result.append("</div><div class=tip_explain>");
		result.append(this.getDesc()==null ? "" : StringFormatter.escapeXml(this.getDesc()));
		result.append("</div>");
		return result.toString();
	}
	
	/**
	 * A name longer than limit is cut to limit characters plus "..". For example, a 40-character
	 * name with limit 35 gives its first 35 characters and "..".
	 */
	protected String getMenuName(int limit) {
		if( this.getName().length()>limit ) return this.getName().substring(0, limit) + "..";
		return this.getName();
	}
	/**
	 * The description gets what is left after the name and one more character, which is limit - 1
	 * - name length. With limit 35 and a 10-character name, 24 remain, so a 30-character
	 * description becomes its first 24 characters plus "..". A name of 35 or more characters
	 * yields "", and a null description is returned as null.
	 */
	protected String getMenuDesc(int limit) {
		if( this.getName().length()>limit-1 ) return "";
		int descLimit = limit-1-this.getName().length();
		if( this.getDesc()!=null && this.getDesc().length()>descLimit ) return this.getDesc().substring(0, descLimit) + "..";
		return this.getDesc();
	}
}
