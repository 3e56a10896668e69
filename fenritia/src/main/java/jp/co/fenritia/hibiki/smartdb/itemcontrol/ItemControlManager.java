/*
 * Edits and stores four kinds of per-binder item-control rules: display control, must-input
 * control, value-check control and select-option control. Each dispatcher (view, update, doUpdate,
 * save) picks the handler for one kind from the "actionType" request parameter. The handler works
 * on a Map of rules kept in the Session under a key suffixed with the binder id. That map is
 * loaded through ItemControlDAO when the form's isFirst flag is true or the session has none,
 * changed in place by the doUpdate handlers and by deletes, and written back through the DAO only
 * when save runs with ctx "save". A new rule's id is the larger of the DAO's next id and the
 * session's stored max id plus one; the max ids start from floors of 10000, 20000, 30000 and 40000
 * per kind. The Ajax helpers at the end answer with JSON: trigger candidates, the value-check
 * filters to show or hide, and the options of a target item.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no instance fields; the only static state is the logger, and all working data passes
 * through the Session, the request and the ItemControlForm.
 */
public class ItemControlManager {
	
    /**
     * Prefix only; the binder id is appended when the key is used, so each binder open in one
     * session keeps its own display-control map.
     */
    private static final String SESSION_DISPLAYCONTROLDATA_MAP = "displayControlDataMap_";  // 表示制御のセッションキー
    /**
     * Also suffixed with the binder id; the stored value is the highest display-control id, which
     * displayControlDoUpdate adds one to for a new rule.
     */
    private static final String SESSION_DISPLAYCONTROLDATA_MAX_ID = "displayControlDataMaxId";  // 表示制御データの最大id記録のセッションキー
    /**
     * Request attribute that holds the sorted list of display-control rules not flagged as
     * deleted, for the list page.
     */
    private static final String REQ_DISPLAYCONTROLDATA_LIST = "displayControlDataList";     // 表示制御リスト
	
    /**
     * Per-binder session map prefixes for the other three kinds, used the same way as the
     * display-control prefix.
     */
    private static final String SESSION_MUSTINPUTCONTROLDATA_MAP = "mustInputControlDataMap_";
    private static final String SESSION_VALUECHECKCONTROLDATA_MAP = "valueCheckControlDataMap_";
    private static final String SESSION_SELECTCONTROLDATA_MAP = "selectControlDataMap_";
	
    /**
     * Per-binder session keys for each kind's highest id, read by the matching doUpdate method
     * when it numbers a new rule.
     */
    private static final String SESSION_MUSTINPUTCONTROLDATA_MAX_ID = "mustInputControlDataMaxId";
    private static final String SESSION_VALUECHECKCONTROLDATA_MAX_ID = "valueCheckControlDataMaxId";
    private static final String SESSION_SELECTCONTROLDATA_MAX_ID = "selectControlDataMaxId";
	
    /**
     * Request attribute names for the sorted, non-deleted rule lists of the other three kinds.
     */
    private static final String REQ_MUSTINPUTCONTROLDATA_LIST = "mustInputControlDataList";
    private static final String REQ_VALUECHECKCONTROLDATA_LIST = "valueCheckControlDataList";
    private static final String REQ_SELECTCONTROLDATA_LIST = "selectControlDataList";
    /**
     * Request attribute holding the form's item map keyed by item id, so pages can resolve the ids
     * stored in each rule.
     */
    private static final String REQ_ITEM_MAP = "itemMap";
    /**
     * Request attribute for the block map built by ItemControlUtil.convertTypeBlockMap from the
     * form's block list.
     */
    private static final String REQ_BLOCK_MAP = "blockMap";
    /**
     * Request attribute for the filters available to the account, keyed by filter id in the order
     * the filter factory returns them.
     */
    private static final String REQ_FILTER_MAP = "filterMap";
    /**
     * Request attribute for the trigger-candidate ids joined with commas, set next to
     * REQ_ITEM_ID_LIST.
     */
    private static final String REQ_ITEM_ID_LIST_STRING = "itemIdListString";
    private static final String REQ_ITEM_ID_LIST = "itemIdList";
    /**
     * Request attribute for the items that may be chosen as targets of a must-input, value-check
     * or select-option rule.
     */
    private static final String REQ_TARGETITEM_ID_LIST = "targetItemIdList";
	
    /**
     * Values of the "actionType" request parameter that the dispatchers compare; each is also
     * passed to ItemControlDAO.getItemControlDataNextIdFromVar to say which kind of id is wanted.
     */
    private static final String ACTIONTYPE_DISPLAYCONTROL = "displayControl";
    private static final String ACTIONTYPE_MUSTINPUTCONTROL = "mustInputControl";
    private static final String ACTIONTYPE_VALUECHECKCONTROL = "valueCheckControl";
    private static final String ACTIONTYPE_SELECTCONTROL = "selectControl";
	
    /**
     * Type descriptors a filter's form item must have to become a trigger candidate;
     * getFilterIncludeItemIdList and getItemControlTriggerItemList copy this array into a list and
     * test it with contains.
     */
    private static final String[] ALL_TRIGGERITEM_TYPE = {"AccountChoice","AccountList","Category","CheckBox",
            "Date","DynaChangeableLabel","Number","Radio","Select","Text"}; // テキストボックス、数値、日付、ラジオボタン、チェックボックス、セレクト、アカウントリスト、社員選択、カテゴリ、変動ラベル
    /**
     * Excluded types: a must-input target may be of any type except these, unlike the value-check
     * and select-option lists below, which name the allowed types.
     */
    private static final String[] MUSTINPUT_NOSUPPORT_TARGETITEM_TYPE = {"Label","DesignImage","DesignLink","Counter","DynaChangeableLabel",
            "Template","WorkflowHistory","SubForm"}; // ラベル（文字のみ）、画像、リンク、連番、変動ラベル、文章テンプレート、申請履歴一覧、サブフォーム
    /**
     * Allowed types: an item is offered as a value-check target only if its type descriptor
     * appears here.
     */
    private static final String[] VALUECHECK_SUPPORT_TARGETITEM_TYPE = {"Text","Number","CheckBox","Radio","Select","SelectInput",
            "Date","AccountList","AccountChoice","Link","Category"}; // 文字、数値、チェックボックス、ラジオボタン、セレクト、セレクト入力、日付、アカウントリスト、社員選択、リンク、カテゴリ
    /**
     * Allowed types for select-option targets; selectControlUpdate casts every non-AccountChoice
     * target to ChoiceItem.
     */
    private static final String[] SELECTCONTROL_SUPPORT_TARGETITEM_TYPE = {"CheckBox","Radio","Select","AccountChoice"}; // チェックボックス、ラジオボタン、セレクト、ユーザ選択
   
    /**
     * Request attribute for the wider select-option target list that also keeps items using
     * automatic calculation.
     */
    private static final String SEL_INCLUDE_USE_AUTO_CAL_TARGETITEMID_LIST = "targetItemIdListIncludeUseAutoCal";	// 自動算出を利用するものも含む対象アイテムIDリスト
    
	/**
	 * Used only in getValueCheckFilterList, where a failure to load the filters is logged and
	 * processing carries on with an empty list.
	 */
	private static Log log = LogFactory.getLog(ItemControlManager.class);
	
	/**
	 * Tests "actionType" against the four kinds in a fixed order; a missing or unknown value runs
	 * no handler and returns an empty forward key.
	 */
	public String view(ItemControlForm actionForm, HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session, Binder binder) throws Exception{
		String result = "";

		// 表示制御
		if(ACTIONTYPE_DISPLAYCONTROL.equals(request.getParameter("actionType"))){

			result = displayControlView(actionForm,request,response,account,session,binder);

		}
		// 必須入力制御
		else if(ACTIONTYPE_MUSTINPUTCONTROL.equals(request.getParameter("actionType"))){

			result = mustInputControlView(actionForm,request,response,account,session,binder);

		}
		// 値チェック制御
		else if(ACTIONTYPE_VALUECHECKCONTROL.equals(request.getParameter("actionType"))){

			result = valueCheckControlView(actionForm,request,response,account,session,binder);

		}
		// 選択肢制御
		else if(ACTIONTYPE_SELECTCONTROL.equals(request.getParameter("actionType"))){

			result = selectControlView(actionForm,request,response,account,session,binder);

		}
		
		return result;
	}
	
	/**
	 * 表示制御アイテムリスト
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @param binder
	 * @throws Exception
	 */
	public String displayControlView(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session, Binder binder) throws Exception{
		
		 // The form's isFirst flag decides whether the session copy is dropped and reloaded
		 // through the DAO; false keeps the unsaved edits already made in this session.
		 String forwardKey = "";
		 	 
		 // 表示制御リストを取得
		 Map<Integer,DisplayControlData> displayControlDataMap = getDisplayControlDataMap(session,actionForm.isFirst(),binder);
		 
		 // リストをセットする
		 setDisplayControlDataListToRequest(displayControlDataMap,request);
		 
		 // 項目マップを取得
		 Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
		 // The same item map is exposed on every list page so each rule's stored item ids can be
		 // shown as items.
		 request.setAttribute(REQ_ITEM_MAP, itemMap);
		 
	     // ブロックマップを取得
		 Map<Integer, FormBlock> blockMap = ItemControlUtil.convertTypeBlockMap(binder.getSmartCabinet().getForm().getBlockList());
		 // The block map is put on this page because display-control rules store block ids
		 // (getBlockIds) as well as item ids.
		 request.setAttribute(REQ_BLOCK_MAP, blockMap);
		 
		 // フィルタマップを取得
     	 request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(binder.getSmartCabinet(), account));
		 
		// displayControlSave returns the same key, so the list page is rendered both on first view
		// and after a save or delete.
		forwardKey = "displayList";
		return forwardKey;
	}
	
	/**
	 * 必須入力制御アイテムリスト
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @param binder
	 * @throws Exception
	 */
	public String mustInputControlView(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session, Binder binder) throws Exception{
		
		 // Works like displayControlView, but sets no block map, because must-input rules store no
		 // block ids.
		 String forwardKey = "mustInputList";
		 // 必須入力制御リストを取得
		 Map<Integer,MustInputControlData> mustInputControlDataMap = getMustInputControlDataMap(session,actionForm.isFirst(),binder);
		 
		 // リストをセットする
		 setMustInputControlDataListToRequest(mustInputControlDataMap,request);
		 
		 // 項目マップを取得
		 Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
		 request.setAttribute(REQ_ITEM_MAP, itemMap);
		 
		 // フィルタマップを取得
     	 request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(binder.getSmartCabinet(), account));
		 
		return forwardKey;
	}
	
	/**
	 * 値チェック制御アイテムリスト
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @param binder
	 * @throws Exception
	 */
	public String valueCheckControlView(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session, Binder binder) throws Exception{
		
		 // Same flow for value-check rules: read or reload the session map, publish the sorted
		 // list, then the item map and the filter map.
		 String forwardKey = "valueCheckList";
		 // 値チェック制御リストを取得
		 Map<Integer,ValueCheckControlData> valueCheckControlDataMap = getValueCheckControlDataMap(session,actionForm.isFirst(),binder);
		 
		 // リストをセットする
		 setValueCheckControlDataListToRequest(valueCheckControlDataMap,request);
		 
		 // 項目マップを取得
		 Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
		 request.setAttribute(REQ_ITEM_MAP, itemMap);
		 
		 // フィルタマップを取得
     	 request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(binder.getSmartCabinet(), account));
		 
		return forwardKey;
	}
	

	/**
	 * 選択肢制御アイテムリスト
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @param binder
	 * @throws Exception
	 */
	public String selectControlView(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session, Binder binder) throws Exception{
		
		 // Same flow for select-option rules, using the session map under the select-control key
		 // for this binder.
		 String forwardKey = "selectControlList";
		 // 選択肢制御リストを取得
		 Map<Integer,SelectControlData> selectControlDataMap = getSelectControlDataMap(session,actionForm.isFirst(),binder);
		 
		 // リストをセットする
		 setSelectControlDataListToRequest(selectControlDataMap,request);
		 
		 // 項目マップを取得
		 Map<Integer, FormItem> itemMap = binder.getSmartCabinet().getForm().getItemMap();
		 request.setAttribute(REQ_ITEM_MAP, itemMap);
		 
		 // フィルタマップを取得
     	 request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(binder.getSmartCabinet(), account));
		 
		return forwardKey;
	}
	
	
	
	
	
	/**
	 * ItemControlの編集画面設定
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param account
	 * @param session
	 * @throws Exception
	 */
	public String update(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session,List<? extends DataFilter> filterList) throws Exception{
		
		// The filterList comes from the caller; each editor uses it to work out which items may
		// serve as triggers.
		String result = "";

		// 表示制御
		if(ACTIONTYPE_DISPLAYCONTROL.equals(request.getParameter("actionType"))){

			result = displayControlUpdate(actionForm,request,response,account,session,filterList);

		}
		// 必須入力制御
		else if(ACTIONTYPE_MUSTINPUTCONTROL.equals(request.getParameter("actionType"))){

			result = mustInputControlUpdate(actionForm,request,response,account,session,filterList);

		}
		// 値チェック制御
		else if(ACTIONTYPE_VALUECHECKCONTROL.equals(request.getParameter("actionType"))){

			result = valueCheckControlUpdate(actionForm,request,response,account,session,filterList);

		}
		// 選択肢制御
		else if(ACTIONTYPE_SELECTCONTROL.equals(request.getParameter("actionType"))){

			result = selectControlUpdate(actionForm,request,response,account,session,filterList);

		}
		return result;
	}
	
	
	/**
	 * ItemControlの編集画面設定（表示制御ActionData編集画面）
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param account
	 * @param session
	 * @throws Exception
	 */
	public String displayControlUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session,List<? extends DataFilter> filterList) throws Exception{
		// Prepares the display-control edit screen. A record id above zero loads that rule from
		// the session map and copies its values into the form's selectors; zero or less leaves the
		// form as submitted, for a new rule.
		String forward = "displayInsert";
		
		// Reads the form through the binder carried by actionForm; the view methods use the binder
		// passed in as a parameter instead.
		SmartForm form = actionForm.getBinder().getSmartCabinet().getForm();
		
		// ブロックマップを取得
		Map<Integer, FormBlock> blockMap = ItemControlUtil.convertTypeBlockMap(form.getBlockList());
		request.setAttribute(REQ_BLOCK_MAP, blockMap);

		// 項目マップを取得 
		Map<Integer, FormItem> itemMap = form.getItemMap();
		request.setAttribute(REQ_ITEM_MAP, itemMap);

		// フィルタ設定された項目のリストを取得
		List<Integer> itemIdList = getFilterIncludeItemIdList(filterList);
		// Sorted ascending so the list and its comma string agree; for example ids [12, 3, 7]
		// become [3, 7, 12] and the string "3,7,12".
		if(itemIdList != null){
			// ソート
			Collections.sort(itemIdList);
		}
		
		request.setAttribute(REQ_ITEM_ID_LIST,itemIdList);
		// StringUtils.join renders an empty list as an empty string, so the page still gets a
		// string when no filter item qualifies.
		request.setAttribute(REQ_ITEM_ID_LIST_STRING,StringUtils.join(itemIdList, ","));
			
		// フォームに各パラメータを渡す	
		if(actionForm.getItemControlRecordId()>0){
			
			// 現在編集中の表示制御データをセッションのマップから取得する
			Map<Integer,DisplayControlData> itemControlDataMap = getDisplayControlDataMap(session,false,actionForm.getBinder());
			// isFirst is passed as false so the rule is read from the session copy, including
			// edits not yet saved; the id must be present in that map.
			DisplayControlData data = itemControlDataMap.get(actionForm.getItemControlRecordId());
			
			// 画面上にあるフォームのデータとして受け渡す
			actionForm.setBurokkuSelector(changeToStringArray(data.getBlockIds()));	// ブロックセレクタ
			actionForm.setFilterCondition(data.getFilterCondition()); //フィルタの条件
			actionForm.setItemControlRecordId(data.getId()); // 編集中アクションコントロールID
			// Stored int ids are turned into strings because the form's selectors hold string
			// arrays.
			actionForm.setTriggerItemSelector(changeToStringArray(data.getItemIds())); // トリガーアイテムID
			actionForm.setFilterSelector(changeToStringArray(data.getFilterIds())); // フィルタ
			actionForm.setClearFlag(data.isClearFlag()); // 初期化するかフラグ
			
			// Compares counts only: if the rule holds as many trigger ids as there are candidates,
			// for example 4 and 4, the page's "select all" box is shown as checked.
			if(actionForm.getTriggerItemSelector().length==itemIdList.size()){
				request.setAttribute("checkAllItem", true);
			}
		}
		
		return forward;
	}
	
	
	
	/**
	 * ItemControlの編集画面設定（必須入力制御ActionData編集画面）
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param account
	 * @param session
	 * @throws Exception
	 */
	public String mustInputControlUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session,List<? extends DataFilter> filterList) throws Exception{
		// Prepares the must-input edit screen: it computes the allowed targets and the trigger
		// candidates, then, for an existing rule, copies the stored selections into the form.
		String forward = "mustInputInsert";
		
		SmartForm form = actionForm.getBinder().getSmartCabinet().getForm();

		// 項目マップを取得 
		Map<Integer, FormItem> itemMap = form.getItemMap();
		request.setAttribute(REQ_ITEM_MAP, itemMap);

		// 必須入力制御には適さないアイテムタイプを除外
		List<Integer> targetItemIdList = new ArrayList<Integer>();
		// The excluded-type array is copied into a List so that contains can be used in the loop
		// below.
		List<String> noSupportItemType = new ArrayList<String>();
		
		for(String itemType : MUSTINPUT_NOSUPPORT_TARGETITEM_TYPE){
			noSupportItemType.add(itemType);
		}
		
		// An item becomes a target only if it passes every test: its id is neither
		// Binder.COMMENT_AREA_ITEM_ID nor Binder.DOCUMENT_TITLE_ITEM_ID, its type is not excluded,
		// its block is neither a ListTypeLayoutBlock nor a SubFormBlock, and its mode is not 1.
		for (Entry<Integer, FormItem> itemSet : itemMap.entrySet()) {
			// The cast needs every value in the item map to be an AbstractFormItem, because
			// getBlock and getMode come from that class; any other FormItem would throw
			// ClassCastException.
			AbstractFormItem item = (AbstractFormItem) itemSet.getValue();
			// アイテムID 9001、9002、リスト型・サブフォームのブロック内の項目、モード1の項目は対象外
			if(!Integer.valueOf(Binder.COMMENT_AREA_ITEM_ID).equals(itemSet.getKey()) && !Integer.valueOf(Binder.DOCUMENT_TITLE_ITEM_ID).equals(itemSet.getKey()) && 
					!noSupportItemType.contains(itemSet.getValue().getTypeDescriptor()) && 
					!("ListTypeLayoutBlock".equals(item.getBlock().getTypeDescriptor())) && 
					!("SubFormBlock".equals(item.getBlock().getTypeDescriptor())) && 
					item.getMode() != 1){
				targetItemIdList.add(itemSet.getKey());
			}
		}
		// Item map order is not relied on; sorting makes the target list ascending by id.
		if(targetItemIdList != null){
			// ソート
			Collections.sort(targetItemIdList);
		}
		// 対象 必須入力制御には適さないアイテムタイプを除外したリストをリクエストへセット 
		request.setAttribute(REQ_TARGETITEM_ID_LIST,targetItemIdList);

		// フィルタ設定された項目のリストを取得
		List<Integer> itemIdList = getFilterIncludeItemIdList(filterList);
		if(itemIdList != null){
			// ソート
			Collections.sort(itemIdList);
		}
		request.setAttribute(REQ_ITEM_ID_LIST,itemIdList);
		request.setAttribute(REQ_ITEM_ID_LIST_STRING,StringUtils.join(itemIdList, ","));
		
		// フォームに各パラメータを渡す
		if(actionForm.getItemControlRecordId()>0){
			
			// 現在編集中の必須入力制御データをセッションのマップから取得する
			Map<Integer,MustInputControlData> mustInputControlDataMap = getMustInputControlDataMap(session,false,actionForm.getBinder());
			// Looked up in the session map without reloading, so a rule added earlier in this
			// session and not yet saved can be edited too.
			MustInputControlData data = mustInputControlDataMap.get(actionForm.getItemControlRecordId());
			
			// 対象アイテムId
			actionForm.setTargetItemSelector(changeToStringArray(data.getTargetItemIds()));
			// フィルタの条件
			actionForm.setFilterCondition(data.getFilterCondition());
			// 編集中アクションコントロールID
			actionForm.setItemControlRecordId(data.getId());
			// トリガーアイテムID
			actionForm.setTriggerItemSelector(changeToStringArray(data.getTriggerItemIds()));
			// フィルタ
			actionForm.setFilterSelector(changeToStringArray(data.getFilterIds()));
			// 後処理
			actionForm.setItemControlActionType(data.getItemControlActionType());
			
			// 対象アイテム全選択チェック
			if(actionForm.getTargetItemSelector().length==targetItemIdList.size()){
				// Set when the stored target count equals the number of allowed targets, so the
				// target "select all" box starts checked.
				request.setAttribute("targetItemCheckAllItem", true);
			}
			// トリガーアイテム全選択チェック
			if(actionForm.getTriggerItemSelector().length==itemIdList.size()){
				// The same count test for triggers, against the filter-derived candidate list.
				request.setAttribute("triggerItemCheckAllItem", true);
			}
		}
		
		return forward;
	}
	
	/**
	 * ItemControlの編集画面設定（値チェック制御ActionData編集画面）
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param account
	 * @param session
	 * @param filterList
	 * @return
	 * @throws Exception
	 */
	public String valueCheckControlUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session,List<? extends DataFilter> filterList) throws Exception{
		// Prepares the value-check edit screen. It differs from the must-input editor in using a
		// list of allowed types, in copying messages and the value-check filter settings, and in
		// setting no target "select all" flag.
		String forward = "valueCheckInsert";
		
		SmartForm form = actionForm.getBinder().getSmartCabinet().getForm();
		
		// 項目マップを取得 
		Map<Integer, FormItem> itemMap = form.getItemMap();
		request.setAttribute(REQ_ITEM_MAP, itemMap);

		// 値チェック制御には適さないアイテムタイプを除外
		List<Integer> targetItemIdList = new ArrayList<Integer>();
		// Allowed types copied into a List for the contains test in the loop below.
		List<String> supportItemType = new ArrayList<String>();
		for(String itemType : VALUECHECK_SUPPORT_TARGETITEM_TYPE){
			supportItemType.add(itemType);
		}
		
		// Same tests as for must-input targets, except that the item's type must appear in the
		// allowed list instead of being absent from an excluded one.
		for (Entry<Integer, FormItem> itemSet : itemMap.entrySet()) {
			AbstractFormItem item = (AbstractFormItem) itemSet.getValue();
			// アイテムID 9001、9002、リスト型・サブフォームのブロック内の項目、モード1の項目は対象外
			if(!Integer.valueOf(Binder.COMMENT_AREA_ITEM_ID).equals(itemSet.getKey()) && !Integer.valueOf(Binder.DOCUMENT_TITLE_ITEM_ID).equals(itemSet.getKey()) && 
					supportItemType.contains(itemSet.getValue().getTypeDescriptor()) && 
					!("ListTypeLayoutBlock".equals(item.getBlock().getTypeDescriptor())) && 
					!("SubFormBlock".equals(item.getBlock().getTypeDescriptor())) && 
					item.getMode() != 1){
				targetItemIdList.add(itemSet.getKey());
			}
		}
		if(targetItemIdList != null){
			// ソート
			Collections.sort(targetItemIdList);
		}
		// 対象値チェック制御に適したアイテムタイプのみのリストをリクエストへセット 
		request.setAttribute(REQ_TARGETITEM_ID_LIST,targetItemIdList);

		// フィルタ設定された項目のリストを取得
		List<Integer> itemIdList = getFilterIncludeItemIdList(filterList);
		// Trigger candidates come from the filters, as in the other editors, so only items used in
		// some available filter can be triggers.
		if(itemIdList != null){
			// ソート
			Collections.sort(itemIdList);
		}
		request.setAttribute(REQ_ITEM_ID_LIST,itemIdList);
		request.setAttribute(REQ_ITEM_ID_LIST_STRING,StringUtils.join(itemIdList, ","));

		// フォームに各パラメータを渡す
		if(actionForm.getItemControlRecordId()>0){
			
			// 現在編集中の値チェック制御データをセッションのマップから取得する
			Map<Integer,ValueCheckControlData> valueCheckControlDataMap = getValueCheckControlDataMap(session,false,actionForm.getBinder());
			// An existing rule is read from the session; besides the shared fields, its prompt and
			// error messages and its own value-check filter ids and condition are copied into the
			// form.
			ValueCheckControlData data = valueCheckControlDataMap.get(actionForm.getItemControlRecordId());
			
			// 対象アイテムId
			actionForm.setTargetItemSelector(changeToStringArray(data.getTargetItemIds()));
			// フィルタの条件
			actionForm.setFilterCondition(data.getFilterCondition());
			// 編集中アクションコントロールID
			actionForm.setItemControlRecordId(data.getId());
			// トリガーアイテムID
			actionForm.setTriggerItemSelector(changeToStringArray(data.getTriggerItemIds()));
			// フィルタ
			actionForm.setFilterSelector(changeToStringArray(data.getFilterIds()));
			// 後処理
			actionForm.setItemControlActionType(data.getItemControlActionType());
			// 値をチェックメッセージ
			actionForm.setValueCheckPromptMessage(data.getPromptMessage());
			// エラーメッセージ
			actionForm.setValueCheckErrorMessage(data.getErrorMessage());
			// 値チェックフィルタ
			actionForm.setValueCheckFilterSelector(changeToStringArray(data.getValueCheckFilterIds()));
			// 値をチェックフィルタ
			actionForm.setValueCheckFilterCondition(data.getValueCheckFilterCondition());

			// トリガーアイテム全選択チェック
			if(actionForm.getTriggerItemSelector().length==itemIdList.size()){
				// Only the trigger list gets a "select all" flag on this screen.
				request.setAttribute("triggerItemCheckAllItem", true);
			}
		}
		
		return forward;
	}
	
	/**
	 * ItemControlの編集画面設定（選択肢制御ActionData編集）
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param account
	 * @param session
	 * @param filterList
	 * @return
	 * @throws Exception
	 */
	public String selectControlUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account, 
			Session session,List<? extends DataFilter> filterList) throws Exception{
		// Prepares the select-option edit screen. Targets must be of an allowed choice type and in
		// mode 0. For an existing rule it also builds the list of options the target offers, so
		// the page can show which ones the rule keeps.
		String forwardKey = "selectControlInsert";
		
		SmartForm form = actionForm.getBinder().getSmartCabinet().getForm();
		
		// 項目マップを取得 
		Map<Integer, FormItem> itemMap = form.getItemMap();
		request.setAttribute(REQ_ITEM_MAP, itemMap);

		// 選択肢制御の対象となるアイテムタイプ
		List<String> supportItemType = new ArrayList<String>();
		// Allowed types copied into a List; CheckBox, Radio and Select targets are later cast to
		// ChoiceItem, and AccountChoice to AccountChoiceItem.
		for(String type : SELECTCONTROL_SUPPORT_TARGETITEM_TYPE){
			supportItemType.add(type);
		}
		// Two target lists are built: one leaves out items with automatic calculation, the other
		// keeps them; the page receives both.
		List<Integer> targetItemIdListUnuseAutoCal = new ArrayList<Integer>();		// 自動算出を利用しない対象アイテム
		List<Integer> targetItemIdListIncludeUseAutoCal = new ArrayList<Integer>();	// 自動算出を利用するものも含む全対象アイテム

		// Same exclusions as the other editors, except that the mode must equal 0 rather than
		// merely differ from 1.
		for (Entry<Integer, FormItem> itemSet : itemMap.entrySet()) {
			AbstractFormItem item = (AbstractFormItem) itemSet.getValue();
			// アイテムID 9001、9002、リスト型・サブフォームのブロック内の項目、モード0以外の項目は対象外
			if(!Integer.valueOf(Binder.COMMENT_AREA_ITEM_ID).equals(itemSet.getKey()) && !Integer.valueOf(Binder.DOCUMENT_TITLE_ITEM_ID).equals(itemSet.getKey()) 
					&& supportItemType.contains(itemSet.getValue().getTypeDescriptor())
					&& !("ListTypeLayoutBlock".equals(item.getBlock().getTypeDescriptor())) 
					&& !("SubFormBlock".equals(item.getBlock().getTypeDescriptor())) 
					&& item.getMode() == 0){

				// Every eligible item goes into the wider list; for example, if items 5
				// (auto-calculated) and 8 qualify, this list becomes [5, 8] while the other
				// becomes [8].
				targetItemIdListIncludeUseAutoCal.add(itemSet.getKey());	// 自動算出を利用するものも含む対象アイテムリスト

				if(!item.isUseAutoCalculate()) {							// 自動算出をかけていない
					targetItemIdListUnuseAutoCal.add(itemSet.getKey());		// 自動算出を利用しない対象アイテムリスト
				}
			}
		}

		// 各アイテムIDをソートする
		if (targetItemIdListUnuseAutoCal != null) {
			// Both lists are sorted ascending so the page shows the ids in a stable order.
			Collections.sort(targetItemIdListUnuseAutoCal);
		}
		if (targetItemIdListIncludeUseAutoCal != null) {
			Collections.sort(targetItemIdListIncludeUseAutoCal);
		}
		
		// 対象選択制御に適したアイテムタイプのみのリストをリクエストへセット
		request.setAttribute(REQ_TARGETITEM_ID_LIST, targetItemIdListUnuseAutoCal);
		// 自動算出を利用するものも含むアイテムIDリスト
		request.setAttribute(SEL_INCLUDE_USE_AUTO_CAL_TARGETITEMID_LIST, targetItemIdListIncludeUseAutoCal);

		// フィルタ設定された項目のリストを取得
		List<Integer> itemIdList = getFilterIncludeItemIdList(filterList);
		// The trigger candidates are computed exactly as in the other editors.
		if(itemIdList != null){
			// ソート
			Collections.sort(itemIdList);
		}
		request.setAttribute(REQ_ITEM_ID_LIST,itemIdList);
		request.setAttribute(REQ_ITEM_ID_LIST_STRING,StringUtils.join(itemIdList, ","));

		// フォームに各パラメータを渡す
		if(actionForm.getItemControlRecordId()>0){
			
			// 現在編集中の選択肢制御データをセッションのマップから取得する
			Map<Integer,SelectControlData> selectControlDataMap = getSelectControlDataMap(session,false,actionForm.getBinder());
			// The rule must be in the session map under the form's record id.
			SelectControlData data = selectControlDataMap.get(actionForm.getItemControlRecordId());
			
			// 対象アイテムId
			actionForm.setTargetItemSelector(changeToStringArray(data.getTargetItemIds()));
			// The first target id is also exposed as an int; the guard skips this when the rule
			// has no target ids.
			if (data.getTargetItemIds()!=null && data.getTargetItemIds().length > 0) {
				 request.setAttribute("intFormartTargetItemSelector",data.getTargetItemIds()[0]);	// 対象アイテム
			}
			// フィルタの条件
			actionForm.setFilterCondition(data.getFilterCondition());
			// 編集中アクションコントロールID
			actionForm.setItemControlRecordId(data.getId());
			// トリガーアイテムID
			actionForm.setTriggerItemSelector(changeToStringArray(data.getTriggerItemIds()));
			// フィルタ
			actionForm.setFilterSelector(changeToStringArray(data.getFilterIds()));
			// 後処理
			actionForm.setItemControlActionType(data.getItemControlActionType());
			// 選択肢オプション
			actionForm.setSelectOptionSelector(changeToStringArray(data.getSelectOptionIds()));
			// 対象アイテムデフォルト値の選択肢ID
			actionForm.setDefaultOptionIdSelector(changeToStringArray(data.getDefaultOptionIds()));
			
			// トリガーアイテム全選択チェック
			if(actionForm.getTriggerItemSelector().length==itemIdList.size()){
				request.setAttribute("triggerItemCheckAllItem", true);
			}

			// Options of every target id are appended to one list, and "targetItemType" is
			// overwritten for each target found, so with several targets the page sees the last
			// one's type.
			List<Map<String,String>> optionList = new ArrayList<Map<String,String>>();
			for (int id : data.getTargetItemIds()) {
				 // get Item
				 if(form.findItem(id) != null){
			 		 // A target id that the form no longer has is skipped, and no options are
			 		 // added for it.
			 		 request.setAttribute("targetItemType", form.findItem(id).getTypeDescriptor());
					 // 対象アイテムがアカウント選択の場合
					 if("AccountChoice".equals(form.findItem(id).getTypeDescriptor())) {
						 // For AccountChoice targets the options are the accounts already
						 // extracted as selectable; each option's id is the account id as a
						 // string.
						 AccountChoiceItem accountChoiceItem = (AccountChoiceItem)form.findItem(id);
						 // 取得済みの選択可能な利用者
						 if(accountChoiceItem.getExtractedSelectableAccounts()!=null 
								 && accountChoiceItem.getExtractedSelectableAccounts().getObjectList()!=null 
								 && accountChoiceItem.getExtractedSelectableAccounts().getObjectList().size()>0){
							 
		    				// 全選択状態チェック
				 			if(data.getSelectOptionIds().length >= accountChoiceItem.getExtractedSelectableAccounts().getObjectList().size()){
				 				// Set when the rule keeps at least as many options as there are
				 				// selectable accounts, for example 3 stored ids against 3
				 				// accounts.
				 				request.setAttribute("selectOptionCheckAllItem", true);
				 			}
				 			
							 // Each account becomes a map with "optionId" and "optionName", the
							 // same shape used for choice options below.
							 for(Account accountChoiceOption : accountChoiceItem.getExtractedSelectableAccounts().getObjectList()){
								 Map<String,String> accountMap = new HashMap<String,String>();
								 accountMap.put("optionId", String.valueOf(accountChoiceOption.getId()));
								 accountMap.put("optionName", accountChoiceOption.getName());
								 optionList.add(accountMap);
							 }
						 }
						 // 対象アイテムがそれ以外の場合
					 }else {
						// 選択肢
						List<Choice> sortedChoiceList = ((ChoiceItem)form.findItem(id)).getSelectableSortedOptionMapList();
						
				 		// 全選択状態チェック
				 		if(data.getSelectOptionIds().length >= sortedChoiceList.size()){
				 			// Same test for choice items: it is met when the stored option count
				 			// is not smaller than the number of selectable choices.
				 			request.setAttribute("selectOptionCheckAllItem", true);
				 		}
				 		
						// Choices are taken from getSelectableSortedOptionMapList, so options that
						// cannot be selected are not offered on the page.
						if(sortedChoiceList != null && sortedChoiceList.size()>0){
							for(Choice choice : sortedChoiceList){
								Map<String,String> optionMap = new HashMap<String,String>();
								optionMap.put("optionId", String.valueOf(choice.getId()));
								optionMap.put("optionName", choice.getName());
								optionList.add(optionMap);
							}
						}
						
				 		// Sets the same attribute again for this target; the value does not
				 		// change.
				 		request.setAttribute("targetItemType", form.findItem(id).getTypeDescriptor());
				 		// isHaveBlankOption
				 		if("Select".equals(form.findItem(id).getTypeDescriptor())){
				 			SelectItem selectItem = (SelectItem)form.findItem(id);
				 			// Only a Select item can report a blank option; for other choice types
				 			// the page gets no "isBlankOptionExist" attribute from this method.
				 			request.setAttribute("isBlankOptionExist", selectItem.isHaveBlankOption());
				 		}
					}
				}
			}
			// Set whenever a record is being edited, even if empty, for example when no target id
			// is found in the form.
			request.setAttribute("optionList", optionList);
		}
		
		return forwardKey;
	}
	
	/**
	 *　対象アイテムのリストからフィルタ設定された項目のリストのみを抜き出し取得 
	 * 
	 * @param filterList
	 * @return
	 */
	public List<Integer> getFilterIncludeItemIdList(List<? extends DataFilter> filterList){
		
		// Collects the ids of form items referenced by the filters' records, keeping those whose
		// type is in ALL_TRIGGERITEM_TYPE, dropping repeats and keeping first-seen order. For
		// example, filter A with items 3 (Text) and 5 (Label) and filter B with item 3 give [3].
		List<String> itemTypeList = new ArrayList<String>();
		for(String itemType : ALL_TRIGGERITEM_TYPE){
			itemTypeList.add(itemType);
		}
		// A new list is always returned; an empty filterList gives an empty list, while a null
		// filterList makes the for-each loop throw NullPointerException.
		List<Integer> itemIdList = new ArrayList<Integer>();
		for (DataFilter filter : filterList){
			for(int i=0;i<filter.getFilterRecordList().size();i++) {
				filter.getFilterRecordList().get(i).getFormItem();
				// 利用可能なフィルタを対象とする
				// 対象となるアイテムのタイプかをチェック
				if((filter.getFilterRecordList().get(i).getFormItem() != null) &&
						itemTypeList.contains(filter.getFilterRecordList().get(i).getFormItem().getTypeDescriptor()) &&
						(!itemIdList.contains(filter.getFilterRecordList().get(i).getFormItem().getId()))) {
					// The contains test on the result keeps an item used by several filters from
					// appearing twice.
					itemIdList.add(filter.getFilterRecordList().get(i).getFormItem().getId());
				}
			}
		}
		
		return itemIdList;
	}
	
	/**
	 * Copies the submitted editor values into the matching rule in the session map; nothing
	 * reaches the DAO until save runs with ctx "save".
	 */
	public void doUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response,Session session) throws Exception{
		
		// 表示制御
		if(ACTIONTYPE_DISPLAYCONTROL.equals(request.getParameter("actionType"))){

			displayControlDoUpdate(actionForm,request,response,session);

		}
		// 必須入力制御
		else if(ACTIONTYPE_MUSTINPUTCONTROL.equals(request.getParameter("actionType"))){

			mustInputControlDoUpdate(actionForm,request,response,session);

		}
		// 値チェック制御
		else if(ACTIONTYPE_VALUECHECKCONTROL.equals(request.getParameter("actionType"))){

			valueCheckControlDoUpdate(actionForm,request,response,session);

		}
		// 選択制御
		else if(ACTIONTYPE_SELECTCONTROL.equals(request.getParameter("actionType"))){

			selectControlDoUpdate(actionForm,request,response,session);

		}
	}
	
	
	/**
	 * 表示制御アイテム編集後の追加・更新ロジック
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public void displayControlDoUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response,Session session) throws Exception{
		
		// Applies the display-control editor. A record id above zero must name an existing session
		// rule; otherwise a new rule is created and numbered. Either way the rule is marked edited
		// and the form is switched to edit mode.
		SmartCabinet cabinet = actionForm.getBinder().getSmartCabinet();		
		// 編集中のレコードID（１～）
		int displayControlRecordId = actionForm.getItemControlRecordId();
		// 編集中の表示コントロールデータ
		DisplayControlData displayControlData = null;
		
		// 全データ取得
		// 表示制御リストを取得
		Map<Integer,DisplayControlData> displayControlDataMap = getDisplayControlDataMap(session,false,actionForm.getBinder());
		
		// 編集したい表示制御データを取得
		if(displayControlRecordId>0){
			// An update needs the rule to be in the session map; a missing id throws
			// ActionErrorException with the display-control message key.
			displayControlData = displayControlDataMap.get(displayControlRecordId);
			if(displayControlData == null){
				throw new ActionErrorException("ItemControl.DisplayControl.noDisplayControlData.message",
						"BRD_ItemControl");
			}
		}
		// 編集IDが無い場合、新規追加処理とする
		else {
			// A new rule keeps the default id of its class until it is numbered below.
			displayControlData = new DisplayControlData();
		}
		
		// 初期化フラグ
		displayControlData.setClearFlag(actionForm.isClearFlag());
		// トリガーアイテム
		displayControlData.setItemIds(changeToInt(actionForm.getTriggerItemSelector()));
		// ブロックID
		displayControlData.setBlockIds(changeToInt(actionForm.getBurokkuSelector()));
		// フィルタリスト
		displayControlData.setFilterIds(changeToInt(actionForm.getFilterSelector()));
		// フィルタ組み合わせ条件文
		displayControlData.setFilterCondition(actionForm.getFilterCondition());
		// editFrag
		displayControlData.setEdited(true);
		// 新規追加番号　初期化
		int nextId = 0; 
		
		// 更新の場合
		if(displayControlRecordId > 0){
			// The rule was changed in place inside the map; putting the map back under the binder
			// key records that change in the session.
			session.setAttribute(SESSION_DISPLAYCONTROLDATA_MAP+actionForm.getBinder().getId(), displayControlDataMap);
		}
		// 新規追加の場合
		else{
			// 表示制御データの次のidを取得する
			nextId = ItemControlDAO.getItemControlDataNextIdFromVar(cabinet,ACTIONTYPE_DISPLAYCONTROL);
			// セッションに保存してあるItemControl最大IDを取得して比較 maxIdの大きい方を使う
			int nextIdFromSession = (Integer)session.getAttribute(SESSION_DISPLAYCONTROLDATA_MAX_ID+actionForm.getBinder().getId())+1;
			// The larger candidate wins. For example, if the DAO returns 10003 and the session max
			// is 10005, the session gives 10006 and 10006 is used. A freshly loaded map with no
			// rules has a max of 10000, so the first new id is at least 10001.
			if(nextIdFromSession > nextId){
				nextId = nextIdFromSession;
			}
			
			// 新規IDをセットしセッション上に保存
			displayControlData.setId(nextId);
			// The new rule is keyed by its id, and the session's max id is then set to that same
			// id for the next addition.
			displayControlDataMap.put(displayControlData.getId(), displayControlData);
			// セッションの更新
			saveDisplayControlDataMapIntoSession(session,actionForm.getBinder().getId(),displayControlDataMap,nextId);
			
			// 既存のItemControlリストに追加(表示更新)しておく
			actionForm.setAvailableControls((String[])ArrayUtils.add(actionForm.getAvailableControls(),String.valueOf(nextId)));	
		}
		
		// The id is also appended to availableControls, because the save step marks as unavailable
		// any rule whose id is not in that array; without it a new rule would be switched off.
		actionForm.setFirst(false);
		actionForm.setEditFlag(true);
		// isFirst false makes the next list or save call reuse the session map instead of
		// reloading it, which would drop the edit just made.
		actionForm.setEditMode(true);
	}
	
	/**
	 * 必須入力制御アイテム編集後の追加・更新ロジック
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public void mustInputControlDoUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response,Session session) throws Exception{
		
		// Same add-or-update flow for must-input rules; its fields are triggers, targets, the
		// action type, the filters and the filter condition.
		SmartCabinet cabinet = actionForm.getBinder().getSmartCabinet();		
		// 編集中のレコードID（１～）
		int mustInputControlRecordId = actionForm.getItemControlRecordId();
		// 編集中の必須入力制御データ
		MustInputControlData mustInputControlData = null;
		
		// 全データ取得
		// 必須入力制御リストを取得
		Map<Integer,MustInputControlData> mustInputControlDataMap = getMustInputControlDataMap(session,false,actionForm.getBinder());
		
		// 編集したい必須入力制御データを取得
		if(mustInputControlRecordId>0){
			// A positive record id that is absent from the session map throws ActionErrorException
			// with the must-input message key.
			mustInputControlData = mustInputControlDataMap.get(mustInputControlRecordId);
			if(mustInputControlData == null){
				throw new ActionErrorException("ItemControl.MustInputControl.noMustInputControlData.message",
						"BRD_ItemControl");
			}
		}
		// 編集IDが無い場合、新規追加処理とする
		else {
			mustInputControlData = new MustInputControlData();
		}
		
		// トリガーアイテム
		mustInputControlData.setTriggerItemIds(changeToInt(actionForm.getTriggerItemSelector()));
		// 対象アイテム
		mustInputControlData.setTargetItemIds(changeToInt(actionForm.getTargetItemSelector()));
		// 後処理
		mustInputControlData.setItemControlActionType(actionForm.getItemControlActionType());
		// フィルタリスト
		mustInputControlData.setFilterIds(changeToInt(actionForm.getFilterSelector()));
		// フィルタ組み合わせ条件文
		mustInputControlData.setFilterCondition(actionForm.getFilterCondition());
		// editFrag
		mustInputControlData.setEdited(true);
		// 新規追加番号　初期化
		int nextId = 0; 
		
		// 更新の場合
		if(mustInputControlRecordId > 0){
			// Re-stores the map under the must-input key so the in-place change is recorded in the
			// session.
			session.setAttribute(SESSION_MUSTINPUTCONTROLDATA_MAP+actionForm.getBinder().getId(), mustInputControlDataMap);
		}
		// 新規追加の場合
		else{
			// 必須入力制御データの次のidを取得する
			nextId = ItemControlDAO.getItemControlDataNextIdFromVar(cabinet,ACTIONTYPE_MUSTINPUTCONTROL);
			// セッションに保存してあるItemControl最大IDを取得して比較 maxIdの大きい方を使う
			int nextIdFromSession = (Integer)session.getAttribute(SESSION_MUSTINPUTCONTROLDATA_MAX_ID+actionForm.getBinder().getId())+1;
			// Floors differ by kind: with no stored must-input rules the session max is 20000, so
			// a new rule gets at least 20001 unless the DAO's next id is higher.
			if(nextIdFromSession > nextId){
				nextId = nextIdFromSession;
			}
			
			// 新規IDをセットしセッション上に保存
			mustInputControlData.setId(nextId);
			// The chosen id becomes both the map key and the new session max id.
			mustInputControlDataMap.put(mustInputControlData.getId(), mustInputControlData);
			// セッションの更新
			saveMustInputControlDataMapIntoSession(session,actionForm.getBinder().getId(),mustInputControlDataMap,nextId);
			
			// 既存のItemControlリストに追加(表示更新)しておく
			actionForm.setAvailableControls((String[])ArrayUtils.add(actionForm.getAvailableControls(),String.valueOf(nextId)));	
		}
		
		// As for display control, the form leaves first-load mode so later calls keep working on
		// the session map.
		actionForm.setFirst(false);
		actionForm.setEditFlag(true);
		actionForm.setEditMode(true);
	}
	
	/**
	 * 値チェック制御アイテム編集後の追加・更新ロジック
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public void valueCheckControlDoUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response,Session session) throws Exception{
		
		// Same add-or-update flow for value-check rules, with two extra flags and the value-check
		// messages and filters.
		SmartCabinet cabinet = actionForm.getBinder().getSmartCabinet();		
		// 編集中のレコードID（１～）
		int valueCheckControlRecordId = actionForm.getItemControlRecordId();
		// 編集中の値チェック制御データ
		ValueCheckControlData valueCheckControlData = null;
		
		// 全データ取得
		// 値チェック制御リストを取得
		Map<Integer,ValueCheckControlData> valueCheckControlDataMap = getValueCheckControlDataMap(session,false,actionForm.getBinder());
		
		// 編集したい値チェック制御データを取得
		if(valueCheckControlRecordId>0){
			// A positive record id that is absent from the map throws ActionErrorException with
			// the value-check message key.
			valueCheckControlData = valueCheckControlDataMap.get(valueCheckControlRecordId);
			if(valueCheckControlData == null){
				throw new ActionErrorException("ItemControl.ValueCheckControl.noValueCheckControlData.message",
						"BRD_ItemControl");
			}
		}
		// 編集IDが無い場合、新規追加処理とする
		else {
			// Both new and existing rules are then overwritten from the form. noTriggerItem and
			// noExecCondition are true when the trigger or filter selector is null or empty, which
			// changeToInt would otherwise turn into an empty array.
			valueCheckControlData = new ValueCheckControlData();
		}

		// トリガーアイテム
		valueCheckControlData.setTriggerItemIds(changeToInt(actionForm.getTriggerItemSelector()));
		// トリガーアイテム未入力判別
		valueCheckControlData.setNoTriggerItem(actionForm.getTriggerItemSelector() == null || actionForm.getTriggerItemSelector().length==0);
		// 対象アイテム
		valueCheckControlData.setTargetItemIds(changeToInt(actionForm.getTargetItemSelector()));
		// 後処理
		valueCheckControlData.setItemControlActionType(actionForm.getItemControlActionType());
		// 実行条件未入力判別
		valueCheckControlData.setNoExecCondition(actionForm.getFilterSelector() == null || actionForm.getFilterSelector().length==0);
		// 実行条件リスト
		valueCheckControlData.setFilterIds(changeToInt(actionForm.getFilterSelector()));
		// フィルタ組み合わせ条件文
		valueCheckControlData.setFilterCondition(actionForm.getFilterCondition());
		// 値をチェックメッセージ
		valueCheckControlData.setPromptMessage(actionForm.getValueCheckPromptMessage());
		// エラーメッセージ
		valueCheckControlData.setErrorMessage(actionForm.getValueCheckErrorMessage());
		// 値チェックフィルタ組み合わせ条件文
		valueCheckControlData.setValueCheckFilterCondition(actionForm.getValueCheckFilterCondition());
		// 値チェック対象フィルタリスト
		valueCheckControlData.setValueCheckFilterIds(changeToInt(actionForm.getValueCheckFilterSelector()));
		// editFrag
		valueCheckControlData.setEdited(true);
		// 新規追加番号
		int nextId = 0; 
		
		// 更新の場合
		if(valueCheckControlRecordId > 0){
			// The in-place change is recorded by re-storing the map under the value-check key.
			session.setAttribute(SESSION_VALUECHECKCONTROLDATA_MAP+actionForm.getBinder().getId(), valueCheckControlDataMap);
		}
		// 新規追加の場合
		else{
			// 値チェック制御データの次のidを取得する
			nextId = ItemControlDAO.getItemControlDataNextIdFromVar(cabinet,ACTIONTYPE_VALUECHECKCONTROL);
			// セッションに保存してあるItemControl最大IDを取得して比較 maxIdの大きい方を使う
			int nextIdFromSession = (Integer)session.getAttribute(SESSION_VALUECHECKCONTROLDATA_MAX_ID+actionForm.getBinder().getId())+1;
			// With no stored value-check rules the session max is 30000, so new ids start at 30001
			// or the DAO's next id, whichever is larger.
			if(nextIdFromSession > nextId){
				nextId = nextIdFromSession;
			}
			
			// 新規IDをセットしセッション上に保存
			valueCheckControlData.setId(nextId);
			// The rule is added under its new id, and the session max id is moved to it.
			valueCheckControlDataMap.put(valueCheckControlData.getId(), valueCheckControlData);
			// セッションの更新
			saveValueCheckControlDataMapIntoSession(session,actionForm.getBinder().getId(),valueCheckControlDataMap,nextId);
			
			// 既存のItemControlリストに追加(表示更新)しておく
			actionForm.setAvailableControls((String[])ArrayUtils.add(actionForm.getAvailableControls(),String.valueOf(nextId)));	
		}
		
		// Leaves first-load mode and marks the form as edited, as the other kinds do.
		actionForm.setFirst(false);
		actionForm.setEditFlag(true);
		actionForm.setEditMode(true);
	}
	
	/**
	 * 選択肢制御アイテム編集後の追加・更新ロジック
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public void selectControlDoUpdate(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response,Session session) throws Exception{
		
		// Same add-or-update flow for select-option rules; it also records the type of the first
		// target item.
		SmartCabinet cabinet = actionForm.getBinder().getSmartCabinet();		
		// 編集中のレコードID（１～）
		int selectControlRecordId = actionForm.getItemControlRecordId();
		
		// 編集中の選択肢制御データ
		SelectControlData selectControlData = null;
		// 全データ取得
		// 選択肢制御リストを取得
		Map<Integer,SelectControlData> selectControlDataMap = getSelectControlDataMap(session,false,actionForm.getBinder());
		
		// 編集したい選択肢制御データを取得
		if(selectControlRecordId>0){
			// A positive record id that is absent from the map throws ActionErrorException with
			// the message key used here.
			selectControlData = selectControlDataMap.get(selectControlRecordId);
			if(selectControlData == null){
				throw new ActionErrorException("ItemControl.ValueCheckControl.noValueCheckControlData.message",
						"BRD_ItemControl");
			}
		}
		// 編集IDが無い場合、新規追加処理とする
		else {
			// A new rule is numbered after its fields are filled.
			selectControlData = new SelectControlData();
		}

		// 対象アイテム
		selectControlData.setTargetItemIds(changeToInt(actionForm.getTargetItemSelector()));
		// トリガーアイテム
		selectControlData.setTriggerItemIds(changeToInt(actionForm.getTriggerItemSelector()));
		// 実行条件リスト
		selectControlData.setFilterIds(changeToInt(actionForm.getFilterSelector()));
		// フィルタ組み合わせ条件文
		selectControlData.setFilterCondition(actionForm.getFilterCondition());

		// 表示選択肢
		selectControlData.setSelectOptionIds(changeToInt(actionForm.getSelectOptionSelector()));
		// 後処理
		selectControlData.setItemControlActionType(actionForm.getItemControlActionType());
		// editFrag
		selectControlData.setEdited(true);
		// 対象アイテムデフォルト値の選択肢ID
		selectControlData.setDefaultOptionIds(changeToInt(actionForm.getDefaultOptionIdSelector()));

		// 先頭の対象アイテムのタイプを設定する
		if (selectControlData.getTargetItemIds().length > 0) {
			// changeToInt returns an empty array for a null selector, so the length test covers a
			// form with no target selected; only the first target's type is stored.
			selectControlData.setTargetItemType(cabinet.getForm().findItem(selectControlData.getTargetItemIds()[0]).getTypeDescriptor());
		}

		// 新規追加番号
		int nextId = 0; 
		
		// 更新の場合
		if(selectControlRecordId > 0){
			// The in-place change is recorded by re-storing the map under the select-control key.
			session.setAttribute(SESSION_SELECTCONTROLDATA_MAP+actionForm.getBinder().getId(), selectControlDataMap);
		}
		// 新規追加の場合
		else{
			// 選択肢制御データの次のidを取得する
			nextId = ItemControlDAO.getItemControlDataNextIdFromVar(cabinet,ACTIONTYPE_SELECTCONTROL);
			// セッションに保存してあるItemControl最大IDを取得して比較 maxIdの大きい方を使う
			int nextIdFromSession = (Integer)session.getAttribute(SESSION_SELECTCONTROLDATA_MAX_ID+actionForm.getBinder().getId())+1;
			// With no stored select-option rules the session max is 40000, so new ids start at
			// 40001 unless the DAO offers more.
			if(nextIdFromSession > nextId){
				nextId = nextIdFromSession;
			}
			
			// 新規IDをセットしセッション上に保存
			selectControlData.setId(nextId);
			// The rule is added under its new id, and the session max id is moved to it.
			selectControlDataMap.put(selectControlData.getId(), selectControlData);
			// セッションの更新
			saveSelectControlDataMapIntoSession(session,actionForm.getBinder().getId(),selectControlDataMap,nextId);
			
			// 既存のItemControlリストに追加(表示更新)しておく
			actionForm.setAvailableControls((String[])ArrayUtils.add(actionForm.getAvailableControls(),String.valueOf(nextId)));	
		}
		
		// The form switches to edit mode so the list page keeps working on the session copy.
		actionForm.setFirst(false);
		actionForm.setEditFlag(true);
		actionForm.setEditMode(true);
	}
	
	/**
	 * アイテムコントロールの保存もしくは更新(保存または削除処理を行う)
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public String save(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account,Session session) throws Exception{
		
		// Dispatches to the save handler for the kind named by "actionType"; an unknown value
		// returns an empty forward key and changes nothing.
		String result = "";

		// 表示制御
		if(ACTIONTYPE_DISPLAYCONTROL.equals(request.getParameter("actionType"))){

			result = displayControlSave(actionForm,request,response,account,session);

		}
		// 必須入力制御
		else if(ACTIONTYPE_MUSTINPUTCONTROL.equals(request.getParameter("actionType"))){

			result = mustInputControlSave(actionForm,request,response,account,session);

		}
		// 値チェック制御
		else if(ACTIONTYPE_VALUECHECKCONTROL.equals(request.getParameter("actionType"))){

			result = valueCheckControlSave(actionForm,request,response,account,session);

		}
		// 選択肢制御
		else if(ACTIONTYPE_SELECTCONTROL.equals(request.getParameter("actionType"))){

			result = selectControlSave(actionForm,request,response,account,session);

		}
		
		return result;
	}
	
	/**
	 * 表示制御アイテム編集後の保存もしくは更新(保存または削除処理を行う)
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public String displayControlSave(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account,Session session) throws Exception{
		// Changes data only if the binder definition lock check passes and the request is a POST;
		// otherwise, as after a change, it still publishes the list, item map, filter map and
		// block map for the display list page.
		String forward = "displayList";
		
        // 排他制御チェック
		boolean err = !BinderService.singleton.checkBinderDefLock(request,actionForm.getBinder(),SessionValidator.getRequestAccount());
		
		// 表示制御リストを取得
		Map<Integer,DisplayControlData> displayControlDataMap = getDisplayControlDataMap(session,actionForm.isFirst(),actionForm.getBinder());
		
		// 排他制御エラーがない、かつ、リクエストmethodがPOSTの場合　保存 または 削除処理を行う。
		if(!err && "POST".equals(request.getMethod())){
			
			// ItemControlの有効状態を画面で選択されたIDに合わせて設定する
			if(!actionForm.isFirst()){
				// Runs only outside first-load mode. Each rule becomes available exactly when its
				// id as a string is in availableControls, and it is marked edited only when its
				// availability changes. For example, with availableControls {"10001"}, an
				// available rule 10002 becomes unavailable and edited.
				for(Entry<Integer, DisplayControlData> control : displayControlDataMap.entrySet()){
					// ArrayUtils.contains returns false for a null array, so a missing
					// availableControls marks every rule unavailable.
					if(ArrayUtils.contains(actionForm.getAvailableControls(),String.valueOf(control.getKey()))){
						if(!control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(true);
					}else{
						if(control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(false);
					}
				}
			}
			
			// コンテキストの取得
			String ctx = actionForm.getCtx();
			// The record id names the rule to delete when ctx is "del"; ctx "save" ignores it.
			int dataId = actionForm.getItemControlRecordId();
			
			// 削除の場合
			if("del".equals(ctx)){
				// A delete needs the rule to exist in the session map, or ActionErrorException is
				// thrown.
				DisplayControlData target = displayControlDataMap.get(dataId);
				if(target==null){
					throw new ActionErrorException("ItemControl.DisplayControl.noDisplayControlData.message",
							"BRD_ItemControl");
				}
				// Marked edited before deletion so a rule that stays in the map as deleted is
				// still counted as changed.
				target.setEdited(true); //editedをTrueに
				
				// Deleting changes only the session; the DAO sees the change at a later save.
				deleteDisplayControl(target,actionForm.getBinder().getId(),displayControlDataMap,session);
			}

			// 保存の場合
			if("save".equals(ctx)){
				// 表示コントロールデータの保存
				ItemControlDAO.saveDisplayControlDataMap(displayControlDataMap,actionForm.getBinder().getSmartCabinet(),account);
				// After the DAO has written the whole map, editFlag is cleared and "dataSaved"
				// tells the page that the save happened.
				actionForm.setEditFlag(false);
				// 保存済みフラグ設定
				request.setAttribute("dataSaved",true);
				// セッションを更新
				session.setAttribute(SESSION_DISPLAYCONTROLDATA_MAP+actionForm.getBinder().getId(), displayControlDataMap);
			}
		}

		// リストをセットする
		setDisplayControlDataListToRequest(displayControlDataMap,request);
		
		// 表示項目
		Map<Integer, FormItem> itemMap = actionForm.getBinder().getSmartCabinet().getForm().getItemMap();
		// Set after any change so the list page resolves item ids against the current form.
		request.setAttribute(REQ_ITEM_MAP, itemMap);
		
		// フィルタマップを取得
     	request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(actionForm.getBinder().getSmartCabinet(), account));
		
     	// ブロックマップの取得
     	Map<Integer, FormBlock> blockMap = ItemControlUtil.convertTypeBlockMap(actionForm.getBinder().getSmartCabinet().getForm().getBlockList());
     	// The list page also needs the block map here, because display-control rules refer to
     	// blocks.
     	request.setAttribute(REQ_BLOCK_MAP, blockMap);
		
		return forward;
	}
	
	/**
	 * 必須入力制御アイテム編集後の保存もしくは更新(保存または削除処理を行う)
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public String mustInputControlSave(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account,Session session) throws Exception{
		// Same save flow for must-input rules: lock check, POST check, availability sync, then
		// delete or save by ctx.
		String forward = "mustInputList";
		
        // 排他制御チェック
		boolean err = !BinderService.singleton.checkBinderDefLock(request,actionForm.getBinder(),SessionValidator.getRequestAccount());
		
		// 必須入力制御リストを取得
		Map<Integer,MustInputControlData> mustInputControlDataMap = getMustInputControlDataMap(session,actionForm.isFirst(),actionForm.getBinder());
		
		// 排他制御エラーがない、かつ、リクエストmethodがPOSTの場合　保存 または 削除処理を行う。
		if(!err && "POST".equals(request.getMethod())){
			
			// ItemControlの有効状態を画面で選択されたIDに合わせて設定する
			if(!actionForm.isFirst()){
				// Availability follows availableControls exactly, as for display control; only
				// rules whose state changes are marked edited.
				for(Entry<Integer, MustInputControlData> control : mustInputControlDataMap.entrySet()){
					if(ArrayUtils.contains(actionForm.getAvailableControls(),String.valueOf(control.getKey()))){
						if(!control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(true);
					}else{
						if(control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(false);
					}
				}
			}
			
			// コンテキストの取得
			String ctx = actionForm.getCtx();
			int dataId = actionForm.getItemControlRecordId();
			
			// 削除の場合
			if("del".equals(ctx)){
				// The rule to delete must be in the session map, or the must-input error is
				// thrown.
				MustInputControlData target = mustInputControlDataMap.get(dataId);
				if(target==null){
					throw new ActionErrorException("ItemControl.MustInputControl.noMustInputControlData.message",
							"BRD_ItemControl");
				}
				target.setEdited(true); //editedをTrueに
				
				// Removes or flags the rule and re-stores the must-input map and max id in the
				// session.
				deleteMustInputControl(target,actionForm.getBinder().getId(),mustInputControlDataMap,session);
			}
			// 保存の場合
			if("save".equals(ctx)){
				// 必須入力制御データの保存
				ItemControlDAO.saveMustInputControlDataMap(mustInputControlDataMap,actionForm.getBinder().getSmartCabinet(),account);
				// The DAO receives the whole session map, rules flagged as deleted included.
				actionForm.setEditFlag(false);
				// 保存済みフラグ設定
				request.setAttribute("dataSaved",true);
				// セッションを更新
				session.setAttribute(SESSION_MUSTINPUTCONTROLDATA_MAP+actionForm.getBinder().getId(), mustInputControlDataMap);
			}
		}

		// リストをセットする
		setMustInputControlDataListToRequest(mustInputControlDataMap,request);
		
		// 表示項目
		Map<Integer, FormItem> itemMap = actionForm.getBinder().getSmartCabinet().getForm().getItemMap();
		request.setAttribute(REQ_ITEM_MAP, itemMap);
		
		// フィルタマップを取得
     	request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(actionForm.getBinder().getSmartCabinet(), account));
		
     	// ブロックマップの取得
     	Map<Integer, FormBlock> blockMap = ItemControlUtil.convertTypeBlockMap(actionForm.getBinder().getSmartCabinet().getForm().getBlockList());
     	// A block map is also put on the must-input list page, as on the display-control list
     	// page.
     	request.setAttribute(REQ_BLOCK_MAP, blockMap);
		
		return forward;
	}
	
	/**
	 * 値チェック制御アイテム編集後の保存もしくは更新(保存または削除処理を行う)
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public String valueCheckControlSave(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account,Session session) throws Exception{
		// Same save flow for value-check rules; this list page receives no block map.
		String forward = "valueCheckList";
		
        // 排他制御チェック
		boolean err = !BinderService.singleton.checkBinderDefLock(request,actionForm.getBinder(),SessionValidator.getRequestAccount());
		
		// 値チェック制御リストを取得
		Map<Integer,ValueCheckControlData> valueCheckControlDataMap = getValueCheckControlDataMap(session,actionForm.isFirst(),actionForm.getBinder());
		
		// 排他制御エラーがない、かつ、リクエストmethodがPOSTの場合　保存 または 削除処理を行う。
		if(!err && "POST".equals(request.getMethod())){
			
			// ItemControlの有効状態を画面で選択されたIDに合わせて設定する
			if(!actionForm.isFirst()){
				// Availability sync as in the other kinds, keyed by the string form of each rule
				// id.
				for(Entry<Integer, ValueCheckControlData> control : valueCheckControlDataMap.entrySet()){
					if(ArrayUtils.contains(actionForm.getAvailableControls(),String.valueOf(control.getKey()))){
						if(!control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(true);
					}else{
						if(control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(false);
					}
				}
			}
			
			// コンテキストの取得
			String ctx = actionForm.getCtx();
			int dataId = actionForm.getItemControlRecordId();
			
			// 削除の場合
			if("del".equals(ctx)){
				// A missing rule throws ActionErrorException with the value-check message key.
				ValueCheckControlData target = valueCheckControlDataMap.get(dataId);
				if(target==null){
					throw new ActionErrorException("ItemControl.ValueCheckControl.noValueCheckControlData.message",
							"BRD_ItemControl");
				}
				target.setEdited(true); //editedをTrueに
				
				// The session map and max id are rebuilt inside deleteValueCheckControl.
				deleteValueCheckControl(target,actionForm.getBinder().getId(),valueCheckControlDataMap,session);
			}
			// 保存の場合
			if("save".equals(ctx)){
				// 値チェックコントロールデータの保存
				ItemControlDAO.saveValueCheckControlDataMap(valueCheckControlDataMap,actionForm.getBinder().getSmartCabinet(),account);
				// editFlag is cleared only after the DAO save call returns; an exception from the
				// DAO leaves it set.
				actionForm.setEditFlag(false);
				// 保存済みフラグ設定
				request.setAttribute("dataSaved",true);
				// セッションを更新
				session.setAttribute(SESSION_VALUECHECKCONTROLDATA_MAP+actionForm.getBinder().getId(), valueCheckControlDataMap);
			}
		}

		// リストをセットする
		setValueCheckControlDataListToRequest(valueCheckControlDataMap,request);
		
		// 表示項目
		Map<Integer, FormItem> itemMap = actionForm.getBinder().getSmartCabinet().getForm().getItemMap();
		request.setAttribute(REQ_ITEM_MAP, itemMap);
		
		// フィルタマップを取得
     	request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(actionForm.getBinder().getSmartCabinet(), account));
		
		return forward;
	}
	
	/**
	 * 選択肢制御アイテム編集後の保存もしくは更新(保存または削除処理を行う)
	 * 
	 * @param actionForm
	 * @param request
	 * @param response
	 * @param session
	 * @throws Exception
	 */
	public String selectControlSave(ItemControlForm actionForm,HttpServletRequest request,HttpServletResponse response, Account account,Session session) throws Exception{
		// Same save flow for select-option rules; note that this DAO method takes the cabinet
		// first and the map second.
		String forward = "selectControlList";
		
        // 排他制御チェック
		boolean err = !BinderService.singleton.checkBinderDefLock(request,actionForm.getBinder(),SessionValidator.getRequestAccount());
		
		// 選択肢制御リストを取得
		Map<Integer,SelectControlData> selectControlDataMap = getSelectControlDataMap(session,actionForm.isFirst(),actionForm.getBinder());
		
		// 排他制御エラーがない、かつ、リクエストmethodがPOSTの場合　保存 または 削除処理を行う。
		if(!err && "POST".equals(request.getMethod())){
			
			// ItemControlの有効状態を画面で選択されたIDに合わせて設定する
			if(!actionForm.isFirst()){
				// Availability sync as in the other kinds.
				for(Entry<Integer, SelectControlData> control : selectControlDataMap.entrySet()){
					if(ArrayUtils.contains(actionForm.getAvailableControls(),String.valueOf(control.getKey()))){
						if(!control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(true);
					}else{
						if(control.getValue().isAvailable()){
							// editFlagを更新
							control.getValue().setEdited(true);
						}
						control.getValue().setAvailable(false);
					}
				}
			}
			
			// コンテキストの取得
			String ctx = actionForm.getCtx();
			int dataId = actionForm.getItemControlRecordId();
			
			// 削除の場合
			if("del".equals(ctx)){
				// A missing rule throws ActionErrorException with the select-control message key.
				SelectControlData target = selectControlDataMap.get(dataId);
				if(target==null){
					throw new ActionErrorException("ItemControl.SelectControl.noValueCheckControlData.message",
							"BRD_ItemControl");
				}
				target.setEdited(true); //editedをTrueに
				
				// Removes or flags the rule, then re-stores the select-control map and max id.
				deleteSelectControl(target,actionForm.getBinder().getId(),selectControlDataMap,session);
			}
			// 保存の場合
			if("save".equals(ctx)){
				// 選択肢制御データの保存
				ItemControlDAO.saveSelectControlDataMap(actionForm.getBinder().getSmartCabinet(),selectControlDataMap,account);
				// Cleared after the DAO has stored the whole map, followed by the "dataSaved" flag
				// and a refresh of the session copy.
				actionForm.setEditFlag(false);
				// 保存済みフラグ設定
				request.setAttribute("dataSaved",true);
				// セッションを更新
				session.setAttribute(SESSION_SELECTCONTROLDATA_MAP+actionForm.getBinder().getId(), selectControlDataMap);
			}
		}

		// リストをセットする
		setSelectControlDataListToRequest(selectControlDataMap,request);
		
		// 表示項目
		Map<Integer, FormItem> itemMap = actionForm.getBinder().getSmartCabinet().getForm().getItemMap();
		request.setAttribute(REQ_ITEM_MAP, itemMap);
		
		// フィルタマップを取得
     	request.setAttribute(REQ_FILTER_MAP, getAvailableFiltersMap(actionForm.getBinder().getSmartCabinet(), account));
		
		return forward;
	}
	
	/**
	 * トリガーアイテム一覧取得
	 * 
	 * @param mapping
	 * @param _actionForm
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws BinderException
	 * @throws SmartCabinetException
	 */
	public void getTriggerItemList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException, BinderException, SmartCabinetException {
		// Only delegates; both entry points answer with the same JSON.
		getItemControlTriggerItemList(mapping,_actionForm,request,response);
	}
	/**
	 * 選択したブロックまたはフィルタに含まれるトリガーアイテム一覧を取得し、JSONで返す。 
	 * 選択フィルタに含まれるアイテム、かつ選択ブロックに含まれない項目
	 *
	 * @param mapping
	 * @param _actionForm
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws BinderException
	 * @throws SmartCabinetException
	 */
	public void getItemControlTriggerItemList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException, BinderException, SmartCabinetException {
		
		// form取得
		ItemControlForm actionForm = (ItemControlForm) _actionForm;
		// バインダー取得
		Binder binder = actionForm.getBinder();
		// Writes JSON naming the items that may trigger a rule: items referenced by the selected
		// filters, minus, for display control only, items in the selected blocks, minus items
		// SmartdbUtil does not accept as triggers.
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet.getForm();
		
		// フィルタ選択用フォーム
		String[] selectedFilterIds = actionForm.getFilterSelector();
		
		// ブロック選択用フォーム
		String[] selectedBlockIds = actionForm.getBurokkuSelector();
		
		// フィルタ選択の項目idたちをもつ
		List<Integer> filterItemIdList = new ArrayList<Integer>();
		// The trigger type array is copied into a List for contains checks.
		List<String> itemTypeList = new ArrayList<String>();
		for(String itemType : ALL_TRIGGERITEM_TYPE){
			itemTypeList.add(itemType);
		}

		// フィルタ取得用
		DataFilterFactory factory = cabinet.getManager().getDataFilterFactory();
		
		// Filterに含まれる項目がトリガーになるタイプか
		if(selectedFilterIds != null && selectedFilterIds.length > 0){
			// Each selected filter id is resolved through the cabinet's DataFilterFactory, and its
			// records add their items if the type qualifies and the id is not yet listed.
			for(String filterId : selectedFilterIds){
				// フィルタ取得
				DataFilter filter = factory.getFilter(cabinet,filterId);
				for(int i=0;i<filter.getFilterRecordList().size();i++) {
					// 対象となるアイテムのタイプかをチェック
					if((filter.getFilterRecordList().get(i).getFormItem() != null) &&
							itemTypeList.contains(filter.getFilterRecordList().get(i).getFormItem().getTypeDescriptor()) &&
							(!filterItemIdList.contains(filter.getFilterRecordList().get(i).getFormItem().getId()))) {
						// First-seen order is kept, so the JSON follows the filters' order as
						// selected.
						filterItemIdList.add(filter.getFilterRecordList().get(i).getFormItem().getId());
					}
				}
			}
		}
		
		// ブロック毎の項目IDたちを取得する
		List<Integer> blockItemIdList = new ArrayList<Integer>();
		// Block ids are parsed with Integer.valueOf, so a non-numeric id throws
		// NumberFormatException; a block with no item list adds nothing.
		if(selectedBlockIds != null && selectedBlockIds.length > 0){
			for(String blockId : selectedBlockIds){
				List<FormItem> blockItemList = smartForm.getBlockList().getBlock(Integer.valueOf(blockId)).getFormItems();
				if(blockItemList != null){
					for(FormItem item : blockItemList){
						blockItemIdList.add(item.getId());
					}
				
				}
			}
		}
		
		// 表示制御のみ選択したブロックと重複しないようにする
		List<Integer> triggerItemIds = new ArrayList<Integer>();
		// For display control a rule shows or hides blocks, so items inside the chosen blocks are
		// dropped as triggers. For example, filter items [3, 7] and block items [7, 9] give [3].
		if(ACTIONTYPE_DISPLAYCONTROL.equals(request.getParameter("actionType"))){
			
			for(Integer id : filterItemIdList){
				if(!blockItemIdList.contains(id)){
					triggerItemIds.add(id);
				}
			}
		}
		// 必須入力制御/値チェック制御/選択肢制御ではすべて表示
		else{
			// The other kinds keep every filter item, whatever blocks are chosen.
			for(Integer id : filterItemIdList){
				triggerItemIds.add(id);
			}
		}

		// トリガーとして利用できない項目を除外する
		Iterator<Integer> iterator = triggerItemIds.iterator();
		// An Iterator is used so items can be removed while walking the list without
		// ConcurrentModificationException.
		while (iterator.hasNext()) {
		    FormItem item = smartForm.findItem(iterator.next());
		    if (!SmartdbUtil.isTriggerUsableItem(item)) {
		        iterator.remove();
		    }
		}

		// JSONオブジェクトに入れる
		JSONObject jsonItemControl = new JSONObject();
		// The result looks like {"triggerItemIds":[3]}; an empty list is still sent as an empty
		// array.
		jsonItemControl.put("triggerItemIds", triggerItemIds);

		// JSONデータを書き込む
		PrintWriter out = response.getWriter();
		// Written through the response's writer, so the response's character encoding applies.
		out.write(jsonItemControl.toString());
        out.flush();
	}
	
	
	
	/**
	 * 表示アクションデータのセットを取得
	 * session中にあれば取得、なければDBから取得後session保存
	 * 
	 * @param isFirst DBから取得するかのフラグ
	 * @return 表示制御データのmapを返す(Key=id,value=DisplayControlData)
	 * @throws Exception
	 */
	private Map<Integer , DisplayControlData> getDisplayControlDataMap(Session session,boolean isFirst, Binder binder) throws Exception {

		// 初回、またはセッション内に表示制御Mapが無ければDBから取得する
		if(isFirst || session.getAttribute(SESSION_DISPLAYCONTROLDATA_MAP+binder.getId())==null){
			// すべての表示制御データをmap（Map<id,DisplayControlData>）で取得
			Map<Integer,DisplayControlData> displayControlDataMap = ItemControlDAO.getAllDisplayControlDataMap(binder.getSmartCabinet());
			// セッションに保存
			saveDisplayControlDataMapIntoSession(session,binder.getId(),displayControlDataMap,getMaxIdFromDisplaySet(displayControlDataMap.keySet()));
		}
		// isFirst true always reloads through the DAO, discarding session edits; otherwise the DAO
		// is used only when the binder's key is absent. On reload the stored max id is at least
		// 10000. The map is then read back from the session.
		return (Map<Integer , DisplayControlData>)session.getAttribute(SESSION_DISPLAYCONTROLDATA_MAP+binder.getId()) ;
	}
	
	/**
	 * 必須入力制御アクションデータのセットを取得
	 * session中にあれば取得、なければDBから取得後session保存
	 * 
	 * @param isFirst DBから取得するかのフラグ
	 * @return 必須入力制御データのmapを返す(Key=id,value=MustInputControlData)
	 * @throws Exception
	 */
	private Map<Integer , MustInputControlData> getMustInputControlDataMap(Session session,boolean isFirst, Binder binder) throws Exception {

		// 初回、またはセッション内に必須入力制御Mapが無ければDBから取得する
		if(isFirst || session.getAttribute(SESSION_MUSTINPUTCONTROLDATA_MAP+binder.getId())==null){
			// すべての必須入力制御データをmap（Map<id,MustInputControlData>）で取得
			Map<Integer,MustInputControlData> mustInputControlDataMap = ItemControlDAO.getAllMustInputControlDataMap(binder.getSmartCabinet());
			// セッションに保存
			saveMustInputControlDataMapIntoSession(session,binder.getId(),mustInputControlDataMap,getMaxIdFromMustInputSet(mustInputControlDataMap.keySet()));
		}
		// Same load-or-reuse rule for must-input rules, with a max id floor of 20000 on reload.
		return (Map<Integer , MustInputControlData>)session.getAttribute(SESSION_MUSTINPUTCONTROLDATA_MAP+binder.getId()) ;
	}
	
	/**
	 * 値チェックアクションデータのセットを取得
	 * session中にあれば取得、なければDBから取得後session保存
	 * 
	 * @param isFirst DBから取得するかのフラグ
	 * @return 値チェック制御データのmapを返す(Key=id,value=ValueCheckControlData)
	 * @throws Exception
	 */
	private Map<Integer , ValueCheckControlData> getValueCheckControlDataMap(Session session,boolean isFirst, Binder binder) throws Exception {

		// 初回、またはセッション内に値チェック制御Mapが無ければDBから取得する
		if(isFirst || session.getAttribute(SESSION_VALUECHECKCONTROLDATA_MAP+binder.getId())==null){
			// すべての値チェック制御データをmap（Map<id,ValueCheckControlData>）で取得
			Map<Integer,ValueCheckControlData> valueCheckControlDataMap = ItemControlDAO.getAllValueCheckControlDataMap(binder.getSmartCabinet());
			// セッションに保存
			saveValueCheckControlDataMapIntoSession(session,binder.getId(),valueCheckControlDataMap,getMaxIdFromValueCheckSet(valueCheckControlDataMap.keySet()));
		}
		// Same load-or-reuse rule for value-check rules, with a max id floor of 30000 on reload.
		return (Map<Integer , ValueCheckControlData>)session.getAttribute(SESSION_VALUECHECKCONTROLDATA_MAP+binder.getId()) ;
	}
	
	/**
	 * 選択肢制御の取得
	 * session中にあれば取得、なければDBから取得後session保存
	 * 
	 * @param isFirst DBから取得するかのフラグ
	 * @return 選択肢制御データのmapを返す(Key=id,value=SelectControlData)
	 * @throws Exception
	 */
	private Map<Integer , SelectControlData> getSelectControlDataMap(Session session,boolean isFirst, Binder binder) throws Exception {

		// 初回、またはセッション内に選択肢制御Mapが無ければDBから取得する
		if(isFirst || session.getAttribute(SESSION_SELECTCONTROLDATA_MAP+binder.getId())==null){
			// すべての選択肢制御データをmap（Map<id,SelectControlData>）で取得
			Map<Integer,SelectControlData> selectControlDataMap = ItemControlDAO.getAllSelectControlDataMap(binder.getSmartCabinet());
			// セッションに保存
			saveSelectControlDataMapIntoSession(session,binder.getId(),selectControlDataMap,getMaxIdFromSelectControlSet(selectControlDataMap.keySet()));
		}
		// Same load-or-reuse rule for select-option rules, with a max id floor of 40000 on reload.
		return (Map<Integer , SelectControlData>)session.getAttribute(SESSION_SELECTCONTROLDATA_MAP+binder.getId()) ;
	}

	/**
	 * 表示制御アクションデータのセット中の最大idを取得 ※最小値は10000
	 * 
	 * @param displayControlIds (表示データ)
	 * @return
	 */
	private int getMaxIdFromDisplaySet(Set<Integer> displayControlIds){
		
		// Starts at the floor and takes any larger id. For example, {10002, 10005} gives 10005,
		// while an empty or null set gives 10000.
		int result = 10000;
		
		if(displayControlIds != null){
			for(Integer id : displayControlIds){
				if(id>result){
					result = id;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 必須入力制御アクションデータのセット中の最大idを取得 ※最小値は20000
	 * 
	 * @param mustInputControlIds
	 * @return
	 */
	private int getMaxIdFromMustInputSet(Set<Integer> mustInputControlIds){
		
		// Same maximum with a floor of 20000; {} gives 20000 and {20004} gives 20004.
		int result = 20000;
		
		if(mustInputControlIds != null){
			for(Integer id : mustInputControlIds){
				if(id>result){
					result = id;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 値チェック制御アクションデータのセット中の最大idを取得 ※最小値は30000
	 * 
	 * @param valueCheckControlIds
	 * @return
	 */
	private int getMaxIdFromValueCheckSet(Set<Integer> valueCheckControlIds){
		
		// Same maximum with a floor of 30000.
		int result = 30000;
		
		if(valueCheckControlIds != null){
			for(Integer id : valueCheckControlIds){
				if(id>result){
					result = id;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 選択肢制御アクションデータのセット中の最大idを取得 ※最小値は40000
	 * 
	 * @param selectControlIds
	 * @return
	 */
	private int getMaxIdFromSelectControlSet(Set<Integer> selectControlIds){
		
		// Same maximum with a floor of 40000.
		int result = 40000;
		
		if(selectControlIds != null){
			for(Integer id : selectControlIds){
				if(id>result){
					result = id;
				}
			}
		}
		
		return result;
	}

	/**
	 * 表示制御リストセットとMaxIdをsessionに保存
	 * 
	 * @param session
	 * @param binderId
	 * @param map
	 */
	private void saveDisplayControlDataMapIntoSession(Session session,long binderId , Map<Integer,DisplayControlData> map,int maxId){
		// Both keys get the binder id appended; the map and the max id are stored together so
		// later additions number from this max.
		session.setAttribute(SESSION_DISPLAYCONTROLDATA_MAP+binderId,map);
		session.setAttribute(SESSION_DISPLAYCONTROLDATA_MAX_ID+binderId, maxId);
	}
	
	/**
	 * 必須入力制御リストセットとMaxIdをsessionに保存
	 * 
	 * @param session
	 * @param binderId
	 * @param actionControlDataMap
	 */
	private void saveMustInputControlDataMapIntoSession(Session session,long binderId , Map<Integer,MustInputControlData> actionControlDataMap,int maxId){
		// Same pair of session writes for must-input rules.
		session.setAttribute(SESSION_MUSTINPUTCONTROLDATA_MAP+binderId,actionControlDataMap);
		session.setAttribute(SESSION_MUSTINPUTCONTROLDATA_MAX_ID+binderId, maxId);
	}
	
	/**
	 * 値チェックリストセットとMaxIdをsessionに保存
	 * 
	 * @param session
	 * @param binderId
	 * @param valueCheckControlDataMap
	 */
	private void saveValueCheckControlDataMapIntoSession(Session session,long binderId , Map<Integer,ValueCheckControlData> valueCheckControlDataMap,int maxId){
		// Same pair of session writes for value-check rules.
		session.setAttribute(SESSION_VALUECHECKCONTROLDATA_MAP+binderId,valueCheckControlDataMap);
		session.setAttribute(SESSION_VALUECHECKCONTROLDATA_MAX_ID+binderId, maxId);
	}
	
	/**
	 * 選択肢リストセットとMaxIdをsessionに保存
	 * 
	 * @param session
	 * @param binderId
	 */
	private void saveSelectControlDataMapIntoSession(Session session,long binderId , Map<Integer,SelectControlData> selectControlDataMap,int maxId){
		// Same pair of session writes for select-option rules.
		session.setAttribute(SESSION_SELECTCONTROLDATA_MAP+binderId,selectControlDataMap);
		session.setAttribute(SESSION_SELECTCONTROLDATA_MAX_ID+binderId, maxId);
	}
	
	/**
	 * 削除されていない表示制御データをソートしてリクエスト上にセットする
	 * @param displayControlDataMap
	 * @param request
	 */
	private void setDisplayControlDataListToRequest(Map<Integer, DisplayControlData> displayControlDataMap, HttpServletRequest request){
		 
		//　表示リスト設定
		List<DisplayControlData> displayControlDataList = new ArrayList<DisplayControlData>();
		// Rules flagged as deleted stay in the session map, which save hands to the DAO, but are
		// left out of the list shown to the user.
		for(Integer displayControlDataId : displayControlDataMap.keySet()){
			DisplayControlData data = displayControlDataMap.get(displayControlDataId);
			if(!data.isDeleted()){
				displayControlDataList.add(data);
			}
		}
		// ソート
		Collections.sort(displayControlDataList);
		// Collections.sort needs DisplayControlData to be Comparable; the page gets the list in
		// that natural order.
		request.setAttribute(REQ_DISPLAYCONTROLDATA_LIST,displayControlDataList);
	}
	
	/**
	 * 削除されていない必須入力制御データをソートしてリクエスト上にセットする
	 * @param actionControlDataMap
	 * @param request
	 */
	private void setMustInputControlDataListToRequest(Map<Integer, MustInputControlData> actionControlDataMap, HttpServletRequest request){
		 
		//　表示リスト設定
		List<MustInputControlData> mustInputControlDataList = new ArrayList<MustInputControlData>();
		// Same filtering and sorting for must-input rules.
		for(Integer actionControlDataId : actionControlDataMap.keySet()){
			MustInputControlData data = actionControlDataMap.get(actionControlDataId);
			if(!data.isDeleted()){
				mustInputControlDataList.add(data);
			}
		}
		// ソート
		Collections.sort(mustInputControlDataList);
		request.setAttribute(REQ_MUSTINPUTCONTROLDATA_LIST,mustInputControlDataList);
	}
	
	/**
	 * 削除されていない値チェック制御データをソートしてリクエスト上にセットする
	 * @param actionControlDataMap
	 * @param request
	 */
	private void setValueCheckControlDataListToRequest(Map<Integer, ValueCheckControlData> actionControlDataMap, HttpServletRequest request){
		 
		//　表示リスト設定
		List<ValueCheckControlData> valueCheckControlDataList = new ArrayList<ValueCheckControlData>();
		// Same filtering and sorting for value-check rules.
		for(Integer actionControlDataId : actionControlDataMap.keySet()){
			ValueCheckControlData data = actionControlDataMap.get(actionControlDataId);
			if(!data.isDeleted()){
				valueCheckControlDataList.add(data);
			}
		}
		// ソート
		Collections.sort(valueCheckControlDataList);
		request.setAttribute(REQ_VALUECHECKCONTROLDATA_LIST,valueCheckControlDataList);
	}
	
	/**
	 * 削除されていない選択肢制御データをソートしてリクエスト上にセットする
	 * @param actionControlDataMap
	 * @param request
	 */
	private void setSelectControlDataListToRequest(Map<Integer, SelectControlData> actionControlDataMap, HttpServletRequest request){
		 
		//　表示リスト設定
		List<SelectControlData> selectControlDataList = new ArrayList<SelectControlData>();
		// Same filtering and sorting for select-option rules.
		for(Integer actionControlDataId : actionControlDataMap.keySet()){
			SelectControlData data = actionControlDataMap.get(actionControlDataId);
			if(!data.isDeleted()){
				selectControlDataList.add(data);
			}
		}
		// ソート
		Collections.sort(selectControlDataList);
		request.setAttribute(REQ_SELECTCONTROLDATA_LIST,selectControlDataList);
	}
	
	/**
	 * 選択したバインダーで使うフィルタの取得
	 * 
	 * @param cabinet
	 * @param account
	 * @return
	 * @throws SmartCabinetException
	 */
	private Map<Integer,DataFilter> getAvailableFiltersMap(SmartCabinet cabinet,Account account) throws SmartCabinetException{
		// LinkedHashMap keeps the order in which the factory returns filters; a repeated id keeps
		// its first position but takes the later filter.
		Map<Integer,DataFilter> result = new LinkedHashMap<Integer, DataFilter>();
 		List<? extends DataFilter> filterList = cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);
 		for(DataFilter filter:filterList){
 			result.put(filter.getId(), filter);
 		}
 		
 		return result;
	}	
	
	/**
	 * int配列のStringへの変換
	 * 
	 * @param array
	 * @return
	 */
	public String[]changeToStringArray(int[] array){
		
		// Converts each int with String.valueOf; for example [3, 12] becomes ["3", "12"]. A null
		// array throws NullPointerException.
		String[]result = new String[array.length];
		
		for(int i=0;i<array.length;i++){
			result[i] = String.valueOf(array[i]);
		}
		
		return result;
	}
	
	/**
	 * String配列のintへの変換
	 * 
	 * @param Ids
	 * @return
	 */
	public int[] changeToInt (String[]Ids){
		//NPE対策
		int size = Ids != null ? Ids.length : 0;
		
	    // A null input gives an empty array instead of failing; for example ["3", "12"] becomes
	    // [3, 12], and a non-numeric entry throws NumberFormatException.
	    int[]sIds = new int[size];
	    
	    for (int i = 0; i < size; i++) {
	    	sIds[i] = Integer.valueOf(Ids[i]);
	    }
	    
	    return sIds;
	}
	
	/**
	 * 表示制御アイテム削除ロジック
	 * 
	 * @param target
	 * @param binderId
	 * @param displayControlDataMap
	 * @param session
	 */
	private void deleteDisplayControl(DisplayControlData target,long binderId,Map<Integer, DisplayControlData> displayControlDataMap,Session session) {
		 
		// セッション上の一時データはマップから除き、それ以外は削除フラグを立てる
        if (target.isTempSaveInSession()) {
            // A rule kept only in the session is removed outright; a rule that is not is flagged
            // deleted and stays in the map.
            displayControlDataMap.remove(target.getId());
        } else {
    		target.setDeleted(true);
        }
        
		// The map is rebuilt from each rule's current id. Only when a session-only rule was
		// removed are the higher non-deleted ids moved down by one; for example, removing 10003
		// turns 10004 and 10005 into 10003 and 10004.
		Map<Integer, DisplayControlData> displayControlDataMapNew = new HashMap<Integer, DisplayControlData>();
		for(Integer displayControlDataId : displayControlDataMap.keySet()){
			DisplayControlData data = displayControlDataMap.get(displayControlDataId);
			if(!data.isDeleted() && target.isTempSaveInSession() && data.getId() > target.getId()){
				data.setId(data.getId() - 1);
			}
			displayControlDataMapNew.put(data.getId(), data);
		}
		// The session then holds this rebuilt map and its new max id, not the map object that was
		// passed in.
		displayControlDataMap = displayControlDataMapNew;
		
		// 再セット
		// セッションの更新
		saveDisplayControlDataMapIntoSession(session,binderId,displayControlDataMap,getMaxIdFromDisplaySet(displayControlDataMap.keySet()));
		 
	}
	
	/**
	 * 必須入力制御アイテム削除ロジック
	 * 
	 * @param target
	 * @param binderId
	 * @param mustInputDataMap
	 * @param session
	 */
	private void deleteMustInputControl(MustInputControlData target,long binderId,Map<Integer, MustInputControlData> mustInputDataMap,Session session) {
		 
		// セッション上の一時データはマップから除き、それ以外は削除フラグを立てる
        if (target.isTempSaveInSession()) {
            // Same delete rule for must-input rules: session-only rules are removed, others are
            // flagged deleted.
            mustInputDataMap.remove(target.getId());
        } else {
    		target.setDeleted(true);
        }
        
		// Rebuilt with the same downward renumbering after a session-only rule is removed.
		Map<Integer, MustInputControlData> mustInputControlDataMapNew = new HashMap<Integer, MustInputControlData>();
		for(Integer mustInputControlDataId : mustInputDataMap.keySet()){
			MustInputControlData data = mustInputDataMap.get(mustInputControlDataId);
			if(!data.isDeleted() && target.isTempSaveInSession() && data.getId() > target.getId()){
				data.setId(data.getId() - 1);
			}
			mustInputControlDataMapNew.put(data.getId(), data);
		}
		// The rebuilt map and its recomputed max id, at least 20000, are what the session keeps.
		mustInputDataMap = mustInputControlDataMapNew;
		
		// 再セット
		// セッションの更新
		saveMustInputControlDataMapIntoSession(session,binderId,mustInputDataMap,getMaxIdFromMustInputSet(mustInputDataMap.keySet()));
		 
	}
	
	/**
	 * 値チェック制御アイテム削除ロジック
	 * 
	 * @param target
	 * @param binderId
	 * @param valueCheckControlDataMap
	 * @param session
	 */
	private void deleteValueCheckControl(ValueCheckControlData target,long binderId,Map<Integer, ValueCheckControlData> valueCheckControlDataMap,Session session) {
		 
		// セッション上の一時データはマップから除き、それ以外は削除フラグを立てる
        if (target.isTempSaveInSession()) {
            // Same delete rule for value-check rules.
            valueCheckControlDataMap.remove(target.getId());
        } else {
    		target.setDeleted(true);
        }
        
		// Rebuilt with the same renumbering, keyed by each rule's current id.
		Map<Integer, ValueCheckControlData> valueCheckControlDataMapNew = new HashMap<Integer, ValueCheckControlData>();
		for(Integer valueCheckControlDataId : valueCheckControlDataMap.keySet()){
			ValueCheckControlData data = valueCheckControlDataMap.get(valueCheckControlDataId);
			if(!data.isDeleted() && target.isTempSaveInSession() && data.getId() > target.getId()){
				data.setId(data.getId() - 1);
			}
			valueCheckControlDataMapNew.put(data.getId(), data);
		}
		// The session receives this rebuilt map and a max id of at least 30000.
		valueCheckControlDataMap = valueCheckControlDataMapNew;
		
		// 再セット
		// セッションの更新
		saveValueCheckControlDataMapIntoSession(session,binderId,valueCheckControlDataMap,getMaxIdFromValueCheckSet(valueCheckControlDataMap.keySet()));
		 
	}
	
	/**
	 * 選択肢制御アイテム削除ロジック
	 * 
	 * @param target
	 * @param binderId
	 * @param selectControlDataMap
	 * @param session
	 */
	private void deleteSelectControl(SelectControlData target,long binderId,Map<Integer, SelectControlData> selectControlDataMap,Session session) {
		 
		// セッション上の一時データはマップから除き、それ以外は削除フラグを立てる
        if (target.isTempSaveInSession()) {
            // Same delete rule for select-option rules.
            selectControlDataMap.remove(target.getId());
        } else {
        	target.setDeleted(true);
        }
        
		// Rebuilt with the same renumbering after a session-only rule is removed.
		Map<Integer, SelectControlData> selectControlDataMapNew = new HashMap<Integer, SelectControlData>();
		for(Integer selectControlDataId : selectControlDataMap.keySet()){
			SelectControlData data = selectControlDataMap.get(selectControlDataId);
			if(!data.isDeleted() && target.isTempSaveInSession() && data.getId() > target.getId()){
				data.setId(data.getId() - 1);
			}
			selectControlDataMapNew.put(data.getId(), data);
		}
		// The session receives this rebuilt map and a max id of at least 40000.
		selectControlDataMap = selectControlDataMapNew;
		
		// 再セット
		// セッションの更新
		saveSelectControlDataMapIntoSession(session,binderId,selectControlDataMap,getMaxIdFromSelectControlSet(selectControlDataMap.keySet()));
		 
	}

    /**
     * Writes JSON that splits the available filters into those to show and those to hide: a filter
     * is shown when any of its records uses the first selected target item. For example, filter 1
     * on item 5 and filter 2 on item 8, with target "5", give show [1] and hide [2].
     */
    public void getValueCheckFilterList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws BinderException, IOException{
    	// account取得
		Account account = SessionValidator.getRequestAccount();
		// session取得
		SessionValidator.getRequestSession();
		// form取得
		ItemControlForm actionForm = (ItemControlForm) _actionForm;

		// binder取得
		Binder binder = actionForm.getBinder();

		SmartCabinet cabinet = binder.getSmartCabinet();
		// Starts empty so that a failure to load filters still yields two empty lists instead of
		// an exception.
		List<? extends DataFilter> filterList = new ArrayList<DataFilter>();
		
		try {
			// 選択したバインダーで使うフィルタの取得
			filterList = cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);
			
		}catch(Exception e) {
			// The error is logged and the response still carries both lists, empty.
			log.error("Failed to load Filter definition file", e);
		}
		
		// 表示する値チェックフィルタIdリスト
		List<Integer> showValueCheckFilterIdList = new ArrayList<Integer>();
		// 隠す値チェックフィルタIdリスト
		List<Integer> hideValueCheckFilterIdList = new ArrayList<Integer>();

		// Every filter starts out hidden and moves to the show list only when it matches.
		for (DataFilter filter : filterList){
			hideValueCheckFilterIdList.add(filter.getId());
		}
		
		// With no target selected, the show list stays empty and every filter stays hidden.
		if(actionForm.getTargetItemSelector() != null && actionForm.getTargetItemSelector().length > 0){
			// 対象アイテムが選択されている場合
			for (DataFilter filter : filterList){
				if(!filter.getFilterRecordList().isEmpty()){ // フィルタにレコードが追加されているか確認
					for (DataFilterRecord record : filter.getFilterRecordList()){
						if(record.getFormItem() != null 
								 && Integer.valueOf(actionForm.getTargetItemSelector()[0]).equals(record.getFormItem().getId())){
							// Only the first selected target id is compared with each record's
							// item id.
							showValueCheckFilterIdList.add(filter.getId());
							// Integer.valueOf makes remove work by value; a plain int would call
							// remove(int) and remove by position.
							hideValueCheckFilterIdList.remove(Integer.valueOf(filter.getId()));
							// One matching record is enough, and stopping here keeps a filter from
							// being added to the show list twice.
							break;
						}
					}
				}
			}
		}

		// Both lists are always present in the JSON, even when empty.
		JSONObject jsonItemControl = new JSONObject();
		jsonItemControl.put("showValueCheckFilterIdList", showValueCheckFilterIdList);
		jsonItemControl.put("hideValueCheckFilterIdList", hideValueCheckFilterIdList);

		PrintWriter out = response.getWriter();
		// Written through the response's writer, so its character encoding applies.
		out.write(jsonItemControl.toString());
        out.flush();
    	
    }

    /**
     * Writes JSON describing the first selected target item: its "itemType", a "selectOptionList"
     * of {optionId, optionName} maps and, for CheckBox, Radio and Select, "isBlankOptionExist".
     */
    public void getSelectOptionList(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws BinderException, IOException{
		// form取得
		ItemControlForm actionForm = (ItemControlForm) _actionForm;

		// binder取得
		Binder binder = actionForm.getBinder();

		SmartCabinet cabinet = binder.getSmartCabinet();
		
		// 選択肢Nameリスト
		List<Map<String,String>> selectOptionList = new ArrayList<Map<String,String>>();
		
		// JSONオブジェクトに入れる
		JSONObject jsonItemControl = new JSONObject();
		
		// With no target selected, the JSON holds only an empty "selectOptionList".
		if(actionForm.getTargetItemSelector() != null && actionForm.getTargetItemSelector().length > 0){
	    	 // get targetItem
	        String itemType = cabinet.getForm().findItem(Integer.valueOf(actionForm.getTargetItemSelector()[0])).getTypeDescriptor();
	        
	        jsonItemControl.put("itemType", itemType);
	        // These three types are treated as ChoiceItem; only selectable options are listed, in
	        // sorted order.
	        if("CheckBox".equals(itemType)||"Radio".equals(itemType)||"Select".equals(itemType)){
	        	ChoiceItem selectTypeItem =  (ChoiceItem)cabinet.getForm().findItem(Integer.valueOf(actionForm.getTargetItemSelector()[0]));
	        	// 選択肢Option から選択肢Optionリスト、選択可能オプションに限り取得
        	
	        	if(actionForm.getTargetItemSelector() != null 
	        			&& actionForm.getTargetItemSelector().length>0
	        			&& selectTypeItem.getSortedOptionList() != null){
		        	
		        	// Options are listed only when getSortedOptionList is non-null.
		        	for(Choice option : selectTypeItem.getSelectableSortedOptionMapList()){
		        		Map<String,String> selectOptionMap = new HashMap<String,String>();
		        		selectOptionMap.put("optionId", String.valueOf(option.getId()));
		        		selectOptionMap.put("optionName", option.getName());
		        		selectOptionList.add(selectOptionMap);
		        	}
	        	}
	        	// selectアイテムで未選択存在するかどうかの判断
	        	if("Select".equals(selectTypeItem.getTypeDescriptor())){
	        		SelectItem selectItem = (SelectItem)cabinet.getForm().findItem(Integer.valueOf(actionForm.getTargetItemSelector()[0]));
	        		// Only a Select item can report a blank option; the other choice types always
	        		// send false.
	        		jsonItemControl.put("isBlankOptionExist",selectItem.isHaveBlankOption());
	        	}else{
	        		jsonItemControl.put("isBlankOptionExist", false);
	        	}
	        // 対象アイテムが利用者選択の場合
	        }else if("AccountChoice".equals(itemType)){
				// アカウントチョイスフォーム取得
				AccountChoiceItem accountChoice = 
						(AccountChoiceItem) cabinet.getForm().findItem(Integer.valueOf(actionForm.getTargetItemSelector()[0]));

				// For an AccountChoice target the options are its selectable accounts, with the
				// account id as optionId.
				AccountList accountList = accountChoice.getExtractedSelectableAccounts();

				for(Account account : accountList.getObjectList()){
				
					Map<String,String> accountMap = new HashMap<String,String>();
					accountMap.put("optionName", account.getName());
					accountMap.put("optionId", String.valueOf(account.getId()));
					selectOptionList.add(accountMap);
				}
	        }
	        
		}

		// Types outside these branches send their itemType with an empty option list.
		jsonItemControl.put("selectOptionList", selectOptionList);
		
		// JSONデータを書き込む
		Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
		// The JSON is encoded as UTF-8 by this writer, whatever character encoding the response is
		// set to.
		o.write(jsonItemControl.toString());
        // The OutputStreamWriter buffers its output, so the flush is needed to push the encoded
        // JSON to the response stream.
        o.flush();
    }

}
