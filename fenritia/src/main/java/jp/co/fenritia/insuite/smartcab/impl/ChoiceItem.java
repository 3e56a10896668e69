/*
 * Holds the option set of a multiple-choice, checkbox or dropdown form item as a LinkedHashMap
 * from option id to Choice, and builds every other view from it: filtered and order-sorted lists,
 * search-box HTML and clear scripts, SQL sorters, XML output and the editable StrChoice rows of
 * the settings screen. The edit form is parsed back by setProperties_Options, which rebuilds the
 * map, advances nextId and records errors in validationMap that isValid later reports.
 * Comma-separated id strings are turned into ChoiceData by genericValueOf and parseFromValue, and
 * getData exposes the selected names or ids as text for automatic calculation through two pseudo
 * items from getDataRecordVisibleItemList.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.brd.service.ItemControlService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.form.HtmlCheckBoxGroup;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 複数選択・チェックボックス・およびドロップダウンリストの選択肢を表現する (Abstract)FormItemです。
 */
public abstract class ChoiceItem extends AbstractFormItem implements AutoCalculateItem, DynaChangeableTriggerItem, DataRecordSource {
	
	private static Log log = LogFactory.getLog(ChoiceItem.class);
	/**
	 * フォームに記録されるオプションのマップです。
	 */
	protected Map<Integer, Choice> optionMap = new LinkedHashMap<Integer, Choice>();
	/** 選択肢の制限文字量の定義です。 */
	public static final Integer MAX_OPTION_LENGTH = 480;
	/** 選択肢IDの最小値制限です。 */
	public static final int MIN_OPTIONID = 0;
	/** 選択肢IDの最大値制限です。 */
	public static final int MAX_OPTIONID = 9999;

	protected static final String ERROR_NON_UNIQUE_ID = "smartcab.error.item.Choice.duplicateId";
	protected static final String ERROR_NO_ID = "smartcab.error.item.Choice.emptyId";
	protected static final String ERROR_INVALID_DEFAULT_VALUE = "smartcab.error.item.Choice.invalidDefaultValue";
	protected static final String ERROR_INVALID_MAX_VALUE = "smartcab.error.item.Choice.invalidMaxId";
	protected static final String ERROR_INVALID_ID = "smartcab.error.item.Choice.invalidId";
	
	public static final String HANDLE_AS_NAME = "name";
	public static final String HANDLE_AS_ID = "id";
	
	/**
	 * Defaults to "name"; written to and read from the handleAs XML element and overwritten from
	 * the "handleAs" request parameter when the edit form is saved.
	 */
	private String handleAs = HANDLE_AS_NAME;
	/**
	 * オプションのリスト(マップ）をListとして返します。 Listは Choice をひとつづつ持っています。
	 *
	 * @return
	 */
	public List<Choice> getOptionMapList() {
		// Returns a new list, so sorting it (as sortToIdList and getSortedOptionList do) leaves
		// the map's own order untouched.
		List<Choice> optionList = new ArrayList<Choice>();
		optionList.addAll(optionMap.values());
		return optionList;
	}

	/**
	 * disabledがtrue、かつ、ChoiceDataに含まれていないOptionを除外したOptionMapを返す
	 * @return
	 */
	public List<Choice> getSelectableOptionMapList(ChoiceData data) {
		List<Choice> optionList = new ArrayList<Choice>();
		for (Choice c : optionMap.values()) {
			// A disabled option survives only when the given data already has it selected, so a
			// record that still holds a retired option can show it; with null data every disabled
			// option is dropped.
			if (c.isDisabled() && (data == null || !data.contains(c.getId()))) {
				continue;
			}
			optionList.add(c);
		}
		return optionList;
	}

	/**
	 * disabledがtrue、かつ、名前が引数nameと異なるChoiceを除外したOptionMapを返す
	 * @return
	 */
	public List<Choice> getSelectableOptionMapListWithName(String name) {
		List<Choice> optionList = new ArrayList<Choice>();
		for (Choice c : optionMap.values()) {
			// Compares with StringUtils.equals, so a null name keeps only disabled options whose
			// own name is null.
			if (c.isDisabled() && !StringUtils.equals(name, c.getName())) {
				continue;
			}
			optionList.add(c);
		}
		return optionList;
	}

	/**
	 * disabledを除外したOptionMapを返す
	 * @return
	 */
	public List<Choice> getSelectableOptionMapList() {
		List<Choice> optionList = new ArrayList<Choice>();
		for (Choice c : optionMap.values()) {
			if (c.isDisabled()) {
				continue;
			}
			optionList.add(c);
		}
		return optionList;
	}

	/**
	 * disabledを除外し、Order順にソートしたOptionMapを返す
	 * @return
	 */
	public List<Choice> getSelectableSortedOptionMapList() {
		List<Choice> optionList = new ArrayList<Choice>();

		//disabledを除外し、getSortedOptionIdListの順番通り(order順)にChoiceオブジェクトを入れる
		List<Integer> selectableSortedOptionIds = new ArrayList<Integer>();
		// getSelectableSortedOptionIdList always builds a new list, so the null check never skips
		// the loop; each id is mapped back to its Choice in order.
		selectableSortedOptionIds = getSelectableSortedOptionIdList();
		if (selectableSortedOptionIds != null){
			for (Integer optionId : selectableSortedOptionIds) {
				optionList.add(optionMap.get(optionId));
			}
		}

		return (optionList);
	}

	/**
	 * Built on the first findChoiceByName call from the options present at that moment and reused
	 * for all later calls.
	 */
	private Hashtable<String, Choice> _findChoiceByNameCache = null;
	/**
	 * 選択肢の名前を指定することで、optionmapのValueを返す
	 * @param name
	 * @return
	 */
	public Choice findChoiceByName(String name) {
		if (_findChoiceByNameCache == null) {
			_findChoiceByNameCache = new Hashtable<String, Choice>();
			for (Choice c : getOptionMapList()) {
				// When two options share a name, the one later in map order overwrites the earlier
				// entry.
				_findChoiceByNameCache.put(c.getName(), c);
			}
		}
		return _findChoiceByNameCache.get(name);
	}
	
	public Choice getOption(Integer id) {
		return optionMap.get(id);
	}

	/**
	 * オプションの数を返します。
	 *
	 * @return
	 */
	public int getOptionSize() {
		return optionMap.size();
	}

	/**
	 * optionMapをクリアします。
	 *
	 */
	public void optionClear() {
		optionMap.clear();
	}

	/**
	 * 指定IDの選択肢を置き換えます。
	 *
	 * @param id
	 * @param name
	 * @param defaultFlag
	 */
	public synchronized void replaceOption(int id, String name, boolean defaultFlag, int order, boolean disabled) {
		// With id 0 the call becomes an addOption with automatic numbering; any other id
		// overwrites or inserts the entry directly, with no range check.
		if (id == 0) {
			// IDが0の場合は新規追加として扱う
			addOption(id, name, defaultFlag, order, disabled);
		} else {
			Choice cItem = new Choice(id, name, defaultFlag, null, order, disabled);
			optionMap.put(Integer.valueOf(id), cItem);
		}
	}

	/**
	 * 選択肢を追加します。既に同じIDがある場合は何もしません。
	 *
	 * @param id
	 * @param name
	 * @param defaultFlag
	 * @param disabled
	 */
	public synchronized void addOption(int id, String name, boolean defaultFlag, int order, boolean disabled) {
		// Example: with nextId 10, addOption(0, ...) takes id 10 and leaves nextId at 11; once
		// nextId passes 9999 every new id is clamped to 9999.
		if (id == 0) {
			// IDが未採番なら自動採番する
			id = nextId++;
			// 採番上限を超えた場合は上限値に丸める
			if (id > MAX_OPTIONID) {
				id = MAX_OPTIONID;
			}
		}
		if (order == -1) {
			// An order of -1 places the option after the current ones, e.g. third when two options
			// already exist.
			order = optionMap.size();
		}
		Integer iidx = Integer.valueOf(id);
		Choice c = new Choice(iidx.intValue(), name, defaultFlag, null, order, disabled);
		// An existing id keeps its current Choice; the freshly built one is discarded.
		if (!optionMap.containsKey(iidx)) {
			optionMap.put(iidx, c);
			setNextId(nextId);
		}
	}
	
	public synchronized void removeOption(int id) {
		// Id 0 is never removed, matching addOption's use of 0 as the "unnumbered" marker.
		if (id != 0) {
			Integer wkId = Integer.valueOf(id);
			optionMap.remove(wkId);
		}
	}

	/**
	 * IDのリスト(キー）を返します。
	 *
	 * @return
	 */
	public Set<Integer> getOptionIdList() {
		// This is the map's live key view, so removing ids from it removes the options too.
		return optionMap.keySet();
	}

	/**
	 * orderに従ってソートされたOptionIdリストを返します。
	 * 
	 * @return
	 */
	public List<Integer> getSortedOptionIdList() {
		List<Choice> sortList = getOptionMapList();
		return sortToIdList(sortList);
	}
	
	/**
	 * disabledかつChoiceDataに含まれない選択肢を除外し、orderに従ってソートされたOptionIdリストを返します。
	 * 
	 * @return
	 */
	public List<Integer> getSelectableSortedOptionIdList(ChoiceData data) {
		List<Choice> sortList = getSelectableOptionMapList(data);
		return sortToIdList(sortList);
	}
		
	
	/**
	 * 引数指定の選択肢のみ、orderに従ってソートされたOptionIdリストを返します。
	 * そうじゃない選択肢はdisabledを除外し、orderに従ってソートされたOptionIdリストを返します。
	 * 
	 * @return
	 */
	public List<Integer> getSelectableSortedOptionIdListWithName(String name) {
		List<Choice> list = getSelectableOptionMapListWithName(name);
		return sortToIdList(list);
	}
	
	/**
	 * disabledを除外し、orderに従ってソートされたOptionIdリストを返します。
	 * 
	 * @return
	 */
	public List<Integer> getSelectableSortedOptionIdList() {
		List<Choice> list = getSelectableOptionMapList();
		return sortToIdList(list);
	}

	private List<Integer> sortToIdList(List<Choice> list){
		// Relies on Choice's natural ordering, which the javadocs of the sorted methods describe
		// as order-based; the passed list itself is sorted in place.
		Collections.sort(list);
		List<Integer> idList = new ArrayList<Integer>();
		for (Choice c: list) {
			idList.add(c.getId());
		}
		return idList;
	}
	
	/**
	 * orderに従ってソートされたOptionリストを返します。
	 * 
	 * @return
	 */
	public List<Choice> getSortedOptionList() {
		List<Choice> sortList = getOptionMapList();
		Collections.sort(sortList);
		return sortList;
	}

    public List<Choice> getSelectableSortedOptionList(HttpServletRequest request) {
        List<Choice> sortList = new ArrayList<Choice>();

        // Null when the request has no "<id>_option" values, in which case no disabled option
        // counts as checked.
        Set<Integer> checkedList = getCheckedValue(request);

        for (Choice c : optionMap.values()) {
            // Passing false means disabled options appear only when they are ticked in the current
            // request.
            if (isChoiceDisplay(false, checkedList, c) ) {
                sortList.add(c);
            }
        }

        Collections.sort(sortList);
        return sortList;
    }
	//getter/setter
	/**
	 * 新規選択肢の名前
	 */
	private String defaultNewChoiceName;
	/**
	 * 新規選択肢の名前を取得します
	 * @return 新規選択肢の名前
	 */
	public final String getDefaultNewChoiceName() {
		return defaultNewChoiceName;
	}
	/**
	 * 新規選択肢の名前を設定します
	 * @param defaultNewChoiceName 新規選択肢の名前
	 */
	public final void setDefaultNewChoiceName(String defaultNewChoiceName) {
		this.defaultNewChoiceName = defaultNewChoiceName;
	}
	/**
	 * 内部で管理している、オプションのidです。自動採番する際に利用されます。
	 *
	 */
	protected int nextId = 10;

	public int getNextId() {
		return nextId;
	}

	public void setNextId(int nextId) {
		this.nextId = nextId;
	}

	public Map<Integer, Choice> getOptionMap() {
		return optionMap;
	}

	public void setOptionMap(Map<Integer, Choice> optionMap) {
		// The map is stored as given, not copied.
		this.optionMap = optionMap;
		// ついでにnextIdも修正しておきませうか・・
		int maxId = Ints.max(Ints.toArray(optionMap.keySet()));
		if (maxId + 1 > getNextId()) {
			setNextId(maxId + 1);
		}
		// Nulling strOptions makes the next getStrOptions call rebuild the editing rows from the
		// new map.
		strOptions = null;	// リストを強制的にクリアし再構築をさせる・・
	}

	/**
	 * Errors collected while parsing the edit form; isValid adds each of them to its messages and
	 * fails whenever any is present.
	 */
	protected Map<String,ActionMessage> validationMap = new HashMap<String,ActionMessage>();

	@Override
	public boolean isValid(ActionMessages messages) {
		boolean retValid=true;
		if (isUseAutoCalculate()) {
			// 自動計算を使う場合はフィルタが存在しなくてはならない
			List<Map<String,String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();
			if(availableFilterExpressionMapList == null || availableFilterExpressionMapList.isEmpty()) {
				messages.add("noFilterExpressionError",
						new HibikiActionMessage("smartcab.item.DynaChangeableLabel.message.noExpression","CAB") );
				retValid=false;
			}
			//自動計算を利用すると設定しているのに、解析に失敗した数式がある場合はエラーを出す
			if (!parseExceptionMap.isEmpty()) {
				retValid = false;
			}
		}
		if(getOptionSize() < 1){
			retValid=false;
			//選択肢が１つも登録されていない場合はエラーメッセージを出す。
			messages.add("ChoiceItem", new ActionMessage("smartcab.error.item.all.noOptions"));
		} else {
	        // 選択可能項目が1つもない場合はエラーメッセージを出す。
	        int selectableCount = 0;
	        // The list already excludes disabled options, so the count equals its size and is zero
	        // only when every option is disabled.
	        for (Choice c : getSelectableOptionMapList()) {
	            if (!c.isDisabled()) {
	                selectableCount++;
	            }
	        }
	        if (selectableCount == 0) {
	            retValid=false;
	            messages.add("ChoiceItem", new ActionMessage("smartcab.error.item.all.noSelectableOptions"));
	        }
		}
		//precheck length

		 Set<Integer> ids = getOptionIdList();
		 for(Integer id : ids){
			 Choice choice = getOption(id);
			 String option = choice.getName();
			 // Each option name is measured with StringUtil.getUtf8Length against the 480 limit;
			 // an over-long name adds one message carrying the option id and the limit.
			 if( MAX_OPTION_LENGTH < StringUtil.getUtf8Length(option) ){
					retValid = false;
					messages.add("ChoiceItem", new ActionMessage("smartcab.item.Choice.message.overLength" , new Integer(choice.getId()) , MAX_OPTION_LENGTH));
			 }
		 }
		 if (this.validationMap.size() != 0) {
			 Set<String> keys = validationMap.keySet();
			 for(String key : keys) {
				 messages.add(key, validationMap.get(key));
			 }
			 retValid = false;
		 }

		return retValid;
	}

	@Override
	public Object genericValueOf(Object objValue) {

		// ItemDataを渡された場合
		if (objValue instanceof ChoiceData) {
			return objValue;
		}

		// Stringを渡された場合はChoiceDataに変換する
		if (objValue instanceof String) {
			String commaSeparated = (String) objValue;
			// A fresh data object is cleared and stamped with the current database id, record id,
			// this item's id and definition id before options are ticked.
			ChoiceData choiceData = (ChoiceData) createNewDataObject(null);
			choiceData.clear();
			choiceData.setSignature(
					choiceData.getDatabaseId(),
					choiceData.getRecordId(),
					getId(),
					getDefId());
			// Example: "10, 20,x" is split into three tokens; after trimming, 10 and 20 are ticked
			// when they exist in optionMap and "x" stays at -1 and is skipped.
			String[] vals = commaSeparated.split(",");
			for (String val : vals) {
				String strId = StringUtil.wtrim(val);
				int id = -1;
				try {
					id = Integer.parseInt(strId);
				} catch (NumberFormatException e) {
					if (log.isTraceEnabled()) {
						log.trace("objValue contains invalid character: \"" + commaSeparated + "\"");
					}
				}
				if (id >= 0) {
					Choice c = this.optionMap.get(new Integer(id));
					if (c != null) {
						choiceData.setChecked(id, c.getName());
					} else {
						if (log.isTraceEnabled()) {
							log.trace("Specified ID(" + String.valueOf(id) + ") is not exist on optionMap.");
						}
					}
				}
			}
			return choiceData;
		}
		// Any type other than ChoiceData or String yields null.
		return null;
	}

	/**
	 * 選択肢・nextId・handleAsを引き継いだ複製を作成します。
	 */
	public FormItem cloneFormItem(SmartForm form, FormBlock block) {
		ChoiceItem item = (ChoiceItem) super.createFormItem(form, block);
		// Copied first because setOptionMap only raises nextId when the largest option id reaches
		// it.
		item.setNextId(getNextId());
		// The clone receives its own copy of this item's map, so option changes made through one
		// item are not seen by the other.
		item.setOptionMap(new LinkedHashMap<Integer, Choice>(getOptionMap()));
		item.setHandleAs(getHandleAs());
		return item;
	}
	
	/**
	* 選択肢のソート順マップを返します。
	* <p>
	* 選択肢の表示順がID順と一致しない場合のみマップを構築し、その他の場合はnullを返します。
	*/
	protected Map<Long, Comparable> getOrderMap() {
		if (getOptionMap().isEmpty()) {
			return null;
		}
		// Walks the ids in ascending order to see whether the explicit order values also strictly
		// ascend; options with order -1 are skipped in the check.
		List<Integer> check = new ArrayList<Integer>(getOptionIdList());
		Collections.sort(check);
		Integer last = null;
		boolean ok = true;
		for (Integer integer : check) {
			int order = getOption(integer).getOrder();
			if (order == -1) {
				continue;
			}
			// Example: ids 10, 20, 30 with orders 0, 1, 2 give null (id order suffices); orders 0,
			// 2, 1 fail at 1 <= 2 and force an explicit map.
			if (last != null && order <= last) {
				ok = false;
				break;
			}
			last = order;
		}

		if (ok) {
			return null;
		}

		Map<Long, Comparable> orderMap = new HashMap<Long, Comparable>();

		// Every option is entered, including those whose order is -1, mapping the id as a long to
		// its order.
		for (Choice c : getOptionMap().values()) {
			long id = c.getId();
			long order = c.getOrder();
			orderMap.put(id, order);
		}

		return orderMap;
    }
	
	/**
	 * ChoiceDataを取り出すことができるFinderを返します。
	 */
	@Override
	public FormItemFinderCondition createFormItemFinder() {
		FormItemFinderCondition worker = super.createFormItemFinder();
		// Only ChoiceDataFinder workers receive the order map; other finder types are returned
		// untouched.
		if (worker instanceof ChoiceDataFinder) {
			ChoiceDataFinder finder = (ChoiceDataFinder) worker;
			finder.setOrderMap(getOrderMap());
		}
		return worker;
	}
	
	/**
	 * このＩｔｅｍに対する並び替え処理を実行します。
	 *
	 * @param cabinet
	 * @param order
	 * @param delFlag
	 *
	 * @return DataRecordSorter
	 */
	@Override
	public DataRecordSorter createSorter(
			SmartCabinet cabinet,
			boolean order,
			DelFlag delFlag) {
		
		StringBuilder sqlbuf = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		
		// Sorts on the INDX column aliased MYVAL, restricted to the current version and to rows
		// with INDX of zero or more.
		sqlbuf.append("SELECT DB_ID,RECORD_ID,INDX AS MYVAL FROM ");
		sqlbuf.append(AbstractFormItemDataDAO.getTableName(
				cabinet, getDefId()));
		sqlbuf.append(" WHERE VER=0 AND INDX >= 0 AND DEL_FLAG=")
			.append(delFlag == DelFlag.DELETED ? 1 : 0);
		// A definition id of 0 means rows of many items share the table, so the item id is added
		// as a bound parameter.
		if (getDefId() == 0) {
			sqlbuf.append(" AND ITEM_ID=?");
			binds.add(getId());
		}
		
		SubsetDataSorter sorter = new SubsetDataSorter(
				sqlbuf.toString(), binds.toArray(),
				order,
				getOrderMap());
		sorter.setItemId(getId());
		return sorter;
	}
	
	public DataRecordSorter createSelectInputItemSorter(
			SmartCabinet cabinet,
			boolean order, DelFlag delFlag) {
		StringBuilder sqlbuf = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		// Same filtering as createSorter but sorts on PARAM1 through SqlDataRecordSorter, without
		// the INDX condition or an order map.
		sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM1 AS SORT_VAL FROM ");
		sqlbuf.append(AbstractFormItemDataDAO.getTableName(cabinet, getDefId()));
		sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=").append(delFlag == DelFlag.DELETED ? 1 : 0);
		if (getDefId() == 0) {
			sqlbuf.append(" AND ITEM_ID=?");
			binds.add(getId());
		}
		SqlDataRecordSorter sorter = new SqlDataRecordSorter(
				order,
				sqlbuf.toString(), binds.toArray());
		sorter.setItemId(getId());
		return sorter;
	}
	
	/**
	 * 検索ＵＩ(ブラウザイメージです)
	 *
	 * @param tableView  表示設定
	 * @param request 現在の検索条件
	 * @param defaultRec デフォルト値
	 */
	@Override
	public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
		
		// Table-view properties are keyed "i<itemId>_..."; an unset select method means "multi"
		// and invalid options are shown unless the property says otherwise.
		String selectMethod = tableView.getProperty("i"+getId()+"_searchBoxSelectMethod", "multi");
		String isShowInvalidOptionStr = tableView.getProperty("i"+getId()+"_isShowInvalidOption", "true");
		boolean isShowInvalidOption = Boolean.valueOf(isShowInvalidOptionStr);
		if (StringUtils.isNotEmpty(selectMethod) && "single".equals(selectMethod)){
			return renderPulldownElement(request, isShowInvalidOption);
		}
		
		String defaultRowNum = tableView.getProperty("i"+getId()+"_searchBoxInitRowNum", "0");
		int rowNum = 0;
		try{
			// A non-numeric row count leaves 0, which disables the collapsed layout.
			rowNum = Integer.parseInt(defaultRowNum);
		} catch (NumberFormatException e){
		}
		List<Choice> sortedOptList = new ArrayList<Choice>();
		if (isShowInvalidOption){
			sortedOptList = getSortedOptionList();
		} else {
			sortedOptList = getSelectableSortedOptionList(request);
		}
		// Two checkboxes count as one row, so collapsing happens only when options outnumber
		// rowNum*2; example: rowNum 2 with 5 options shows 4 and hides 1.
		if ( rowNum != 0 && rowNum * 2 < sortedOptList.size() ) {
			return renderCheckBoxGroupElementWithInitRowNum(rowNum, sortedOptList, request, isShowInvalidOption);
		}
		return renderCheckBoxGroupElement(request, isShowInvalidOption);
	}

	private String renderCheckBoxGroupElement(HttpServletRequest request, boolean isShowInvalidOption) {
        StringBuilder sb;

		// Renders the full checkbox group with values from the request; only CheckBoxItem also
		// gets the OR/AND selector.
		HtmlCheckBoxGroup g = new HtmlCheckBoxGroup(this, "_option", isShowInvalidOption);
		g.setValues(request);

        sb = new StringBuilder("<div class='ChoiceSelector'>");
        sb.append(g.toString());

		if ((this instanceof CheckBoxItem)) {
			HtmlSelectElement modes = renderSearchMethodElement(request);
			sb.append(modes.toString());
		}

		sb.append("</div>");
		return sb.toString();
	}

	private String renderCheckBoxGroupElementWithInitRowNum(int rowNum, List<Choice> sortedOptList, HttpServletRequest request, boolean isShowInvalidOption) {
		String vmn = getId() + "_viewMode";
		String vmParam = request.getParameter(vmn);

		boolean fullMode= true;
		// A missing or "less" view-mode parameter starts in collapsed mode; any other value shows
		// every option.
		if( StringUtils.isEmpty(vmParam) || "less".equals(vmParam)) {
			fullMode = false;
		}

		String displayAllLabel  = messages.get("SearchBox.ChoiceItem.display.all", "BRD");
		String displayLessLabel = messages.get("SearchBox.ChoiceItem.display.less", "BRD");
		String lessModeAttent   = messages.get("SearchBox.ChoiceItem.display.less.attent", "BRD");
		Set<Integer> checkedList = getCheckedValue(request);

        StringBuilder sb = new StringBuilder("<div class='ChoiceSelector'>");
        sb.append("<table cellspacing='0' cellpading='0' width='100%'><tr><td>");

		sb.append("<div class='CheckBoxGroup'>");

		String hiddenGrId = "hcbgr_" + getId();
		int count = 0;
		for (Choice c : sortedOptList) {
			if ( !isChoiceDisplay(isShowInvalidOption, checkedList, c) ) {
				continue;
			}
			// The counter only advances for options actually displayed, so the hidden div opens
			// after the first rowNum*2 visible checkboxes.
			if ( count == rowNum * 2 ) {
				sb.append("</div>");
				// The hidden group's id lets the toggle link's script show or hide it; in full
				// mode it is rendered visible.
				sb.append("<div class='CheckBoxGroup' " + (fullMode?"":"style='display:none;'") + " id='" + hiddenGrId + "'>");
			}
	        HtmlInputElement cb = new HtmlInputElement();
	        cb.setType("checkbox");
	        cb.setName(getId() + "_option");
	        cb.setId(cb.getName() + "_" + c.getId());
	        cb.setValue(String.valueOf(c.getId()));
	        cb.setChecked(((checkedList != null) && (checkedList.contains(c.getId()))));
	        cb.setLabel(c.getName());
	        sb.append(cb);
			count++;
		}
        sb.append("</div>");

		if ((this instanceof CheckBoxItem)) {
			HtmlSelectElement modes = renderSearchMethodElement(request);
	        sb.append(modes.toString());
	    }

        sb.append("</td></tr>");
        sb.append("<tr><td>");

		sb.append(
			String.format(
	         		"<a href='#' onclick='toggleDisplayAllOptions(this, \"%s\", %d, %d, event)'>%s</a>",
	         		hiddenGrId, getId(), rowNum, fullMode ? displayLessLabel : displayAllLabel)
		);

		// The notice appears only when collapsed and a ticked option sits at or after position
		// rowNum*2 of the list.
		boolean displayAttentMsg = !fullMode && invisibleItemsIncludeSelectedItem(rowNum, sortedOptList, checkedList);
		sb.append("<span id='"+getId()+"_attent' class='attent' style='font-size:10px;padding-left:10px'>" +
				(displayAttentMsg? lessModeAttent :"") + "</span>");

        sb.append("</td></tr></table>");

		HtmlInputElement vm = new HtmlInputElement();
        vm.setType("hidden");
        vm.setName(vmn);
        vm.setId(vmn);
        // Echoes the current mode so the next request restores the same expanded or collapsed
        // state.
        vm.setValue(fullMode? "full" : "less");
        sb.append(vm.toString());

		sb.append("</div>");
		return sb.toString();
	}

    private String renderPulldownElement(HttpServletRequest request, boolean isShowInvalidOption) {
        HtmlSelectElement se = new HtmlSelectElement();
        se.setName(getId() + "_option");
        // The leading empty option lets the user choose no condition.
        se.addOption("");

		List<Integer> idList = getSortedOptionIdList();
		Set<Integer> checkedList = getCheckedValue(request);
		for (Integer id : idList) {
			Choice choice = getOption(id);
			if ( !isChoiceDisplay(isShowInvalidOption, checkedList, choice) ) {
				continue;
			}
			// Values are option ids; labels are cut to 40 characters by adjustName.
			se.addOption(new Object[]{choice.getId(), adjustName(choice.getName())});
		}

        se.setValue(request);

		StringBuilder sb = new StringBuilder(se.toString());
		return sb.toString();
	}

    private String adjustName(String name) {
        int maxNumOfChar = 40;
        // Example: a 45-character name becomes its first 40 characters followed by "...".
        if (name.length() <= maxNumOfChar) {
            return name;
        } else {
            return name.substring(0,maxNumOfChar) + "...";
        }
    }
	/**
	 * 選択肢がリストから表示されるかどうかを返します。
	 */
	private boolean isChoiceDisplay(boolean isShowInvalidOption, Set<Integer> checkedList, Choice c) {
		if (isShowInvalidOption) {
			return true;
		}
		// With invalid options hidden, a disabled choice still appears when it is currently
		// checked, so an existing condition is not lost from view.
		return !c.isDisabled() || (checkedList != null && checkedList.contains(c.getId()));
	}
	
	/**
	 * 初期表示行数より後ろの非表示領域内に、
	 * 選択済みの選択肢が含まれているかどうかを調査するユーティリティ
	 */
	private boolean invisibleItemsIncludeSelectedItem(int rowNum, List<Choice> sortedOptList, Set<Integer> checked) {
		// The first rowNum*2 positions are the always-visible ones; only later positions are
		// scanned.
		int index = rowNum * 2;
 
		for (int i=index; i<sortedOptList.size(); i++) {
			if( checked != null && checked.contains(sortedOptList.get(i).getId()) ) {
				return true;
			}
		}
		return false;
	}

	private HtmlSelectElement renderSearchMethodElement(HttpServletRequest request) {
		HtmlSelectElement modes = new HtmlSelectElement();
        modes.setName(getId() + "_method");
        modes.addOption(new String[]{
        		"OR",
        		messages.get("condition.matchOne")});
        modes.addOption(new String[]{
        		"AND",
        		messages.get("condition.matchAll")});
        modes.setValue(request);
		return modes;
	}

	private Set<Integer> getCheckedValue(HttpServletRequest request) {
		Set<Integer> checked = new HashSet<Integer>();
        String[] values = request.getParameterValues(getId() + "_option");
        if (values == null) {
        	return null;
        }
        for (String value : values) {
        		// NumberUtils.toInt turns a non-numeric value into 0.
        		checked.add(NumberUtils.toInt(value));
        }
        return checked;
	}

	/**
	 * 検索フォームのクリアボタンに対する動作です。
	 *
	 * @param tableView 表示設定
	 * @param request 現在の検索条件
	 */
	@Override
	public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) {
		//Pull Down Menuのチェックが入っている場合に単一選択になるように
		String selectMethod = tableView.getProperty("i"+getId()+"_searchBoxSelectMethod", "multi");
		String isShowInvalidOptionStr = tableView.getProperty("i"+getId()+"_isShowInvalidOption", "true");
		boolean isShowInvalidOption = Boolean.valueOf(isShowInvalidOptionStr);
		// Must match the single/multi decision in renderSearchBox so the clear script targets the
		// element actually rendered.
		if (StringUtils.isNotEmpty(selectMethod) && "single".equals(selectMethod)){
			HtmlSelectElement se = new HtmlSelectElement();
			se.setName(getId() + "_option");
			return se.getClearJS();
		}
		HtmlCheckBoxGroup g = new HtmlCheckBoxGroup(this, "_option", isShowInvalidOption);
		StringBuilder sb = new StringBuilder(g.getClearJS());
		// Also empties the attention span written by the collapsed checkbox layout, if present on
		// the page.
		sb.append("if($('"+getId()+"_attent')) $('"+getId()+"_attent').update();");
		return sb.toString();
	}

	private String strAddOption = "";

	public String getStrAddOption() {
		return this.strAddOption;
	}

	public void setStrAddOption(String strAddOption) {
		this.strAddOption = strAddOption;
	}



	private int columns = 3;

	public int getColumns() {
		return this.columns;
	}

	public void setColumns(int columns) {
		// Zero is accepted; any negative value falls back to 3 columns.
		if (columns > -1) {
			this.columns = columns;
		} else {
			this.columns = 3;
		}
	}

	protected void setColumns(String columns) {
		// Null leaves the current value; a non-numeric string goes through -1 and therefore
		// becomes 3.
		if (columns != null) {
			try {
				setColumns(Integer.parseInt(columns));
			} catch (NumberFormatException e) {
				setColumns(-1);
			}
		}
	}

	@Override
	protected Element marshalizeItem(Document dom) {
		Element itemElement = super.createItemElement(dom);
		/*
		 * columns
		 */
		Element columnsElement = dom.createElement("columns");
		XmlTools.setTextContent(columnsElement, String.valueOf(getColumns()));
		itemElement.appendChild(columnsElement);
		/*
		 * nextId
		 */
		Element nextIdElement = dom.createElement("next-id");
		XmlTools.setTextContent(nextIdElement, String.valueOf(getNextId()));
		itemElement.appendChild(nextIdElement);
		/*
		 * option[*]
		 */
		for (Integer id : getOptionIdList()) {
			Choice cItem = getOption(id);
			// Options with a null name are left out of the XML.
			if (cItem.getName() == null) {
				// 名前がnullの選択肢は保存しない
				continue;
			}
			Element optionElement = dom.createElement("option");
			optionElement.setAttribute("id", String.valueOf(id));
			optionElement.setAttribute("name", cItem.getName());
			optionElement.setAttribute("default", cItem.isDefaultFlag() ? "true" : "false");
			optionElement.setAttribute("order", String.valueOf(cItem.getOrder()));
			optionElement.setAttribute("disabled", Boolean.toString(cItem.isDisabled()));
			// Sets an empty text content, so all option data travels in attributes.
			XmlTools.setTextContent(optionElement, "");
			itemElement.appendChild(optionElement);
		}
		/*
		 * handleAs
		 */
		Element handleAsElement = dom.createElement("handleAs");
		XmlTools.setTextContent(handleAsElement, getHandleAs());
		itemElement.appendChild(handleAsElement);
		
		return itemElement;
	}

	public void setChoiceProperties(SmartForm form, FormBlock block, Element itemElement) {
		// Only the handleAs child is read here; other children such as columns, next-id and option
		// are ignored by this method.
		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (node.getNodeName().equals("handleAs")) {
				setHandleAs(XmlTools.getTextContent(node));
			}
		}
	}
	
	@Override
	public boolean isSortable() {
		return true;
	}

	// 編集中の選択肢情報をデータ保持するためのクラス
	public static class StrChoice implements Comparable<StrChoice> {

		public StrChoice() {
		}

		private String order;
		private String id;
		private String name;
		private boolean isSet;
		private boolean defaultFlag;
		private boolean disabled;	

		public String getId() {
			// Null fields read as empty strings so templates can print them directly.
			return this.id != null ? this.id : "";
		}

		public String getName() {
			return this.name != null ? this.name : "";
		}

		public String getOrder() {
			return this.order != null ? this.order : "";
		}

		public boolean getDefaultFlag() {
			return this.defaultFlag;
		}
		
		public boolean isDisabled() {
			return this.disabled;
		}

		public boolean isSet() {
			return this.isSet;
		}

		@Override
		public int compareTo(StrChoice o) {
			// Non-numeric or missing order text counts as 0, and a null argument also compares as
			// order 0.
			int me = NumberUtils.toInt(this.order);
			int him = o != null ? NumberUtils.toInt(o.order) : 0;
			return me - him;
		}
	}


	public List<StrChoice> getStrOptions() {
		if (strOptions == null) {
			// Lazily builds the rows from the current options the first time they are asked for.
			setProperties_Options(true, null);
			return strOptions;
		} else {
			return strOptions;
		}
	}

	protected boolean setProperties_Options(boolean isFirstTime, HttpFormParameters p) {
		if (isFirstTime) {
			strOptions = new ArrayList<StrChoice>();
			for (Choice c : getOptionMapList()) {
				StrChoice sc = new StrChoice();
				// Every existing option is marked as set.
				sc.isSet = true;
				sc.id = String.valueOf(c.getId());
				sc.name = c.getName();
				sc.order = String.valueOf(c.getOrder());
				sc.defaultFlag = c.isDefaultFlag();
				sc.disabled = c.isDisabled();
				strOptions.add(sc);				
			}
			Collections.sort(strOptions);
			
			// Blankを足下に作成
			int nid = getNextId();
			// The do-while always appends at least one blank row and keeps going until there are
			// three rows; example: one option with nextId 11 gets blanks 11 and 12.
			do {
				StrChoice blank = new StrChoice();
				blank.defaultFlag = false;
				// Ids beyond 9999 are left empty, so the user must supply one.
				blank.id = nid <= MAX_OPTIONID ? String.valueOf(nid) : "";
				nid++;
				strOptions.add(blank);
			} while (strOptions.size() < 3);
			return false;
		} else {
			// The option map is rebuilt entirely from the submitted rows, so rows missing from the
			// request drop their options.
			optionClear();
			// Parameter names are prefixed with the lowercased type descriptor, e.g.
			// "<prefix>Id_0", "<prefix>Name_0", and so on.
			String prefix = this.getTypeDescriptor().toLowerCase();
			String[] strDefaults = p.getParameterValues(prefix + "Default");
			boolean blnNameExist = false;
			strOptions = new ArrayList<StrChoice>();
			HashSet<Integer> idSet = new HashSet<Integer>();
			// Rows are read by index until the first missing Id parameter; a gap therefore ends
			// parsing.
			for (int i = 0; ; i++) {
				String _strId = p.getParameter(prefix + "Id_" + String.valueOf(i));
				if (_strId == null) {
					break;
				} else {
					String strId = StringUtils.stripToEmpty(_strId);
					String strName = StringUtils.stripToEmpty(p.getParameter(prefix + "Name_" + String.valueOf(i)));
					String strOrder = p.getParameter(prefix + "Order_" + String.valueOf(i));
					
					boolean disabled = Boolean.parseBoolean(StringUtils.stripToNull(
							p.getParameter(prefix + "Disabled_" + String.valueOf(i))));
					// Rows without a name are dropped entirely and never reach the option map or
					// the editor list.
					if (StringUtils.isBlank(strName)) {
						continue;
					}
					
					StrChoice c = new StrChoice();
					c.id = strId;
					c.name = strName;
					c.order = strOrder;
					c.disabled = disabled;
					strOptions.add(c);
					int id = -1;
					boolean defaultFlag = false;
					try {
						id = Integer.parseInt(strId);
						if (strDefaults != null) {
							for (String strDefault : strDefaults) {
								int wkId = Integer.parseInt(strDefault);
								// Default checkboxes carry row indexes, not option ids, so row i
								// becomes default when its index is among the submitted values.
								if (i == wkId) {
									defaultFlag = true;
									c.defaultFlag = true;
									break;
								}
							}
						}
					} catch (NumberFormatException e) {
						// IDフィールドに値を入れずに選択肢を更新しようとした場合
						if (StringUtils.isNotBlank(strName) && StringUtils.isBlank(strId)) {
							setDefaultNewChoiceName(strName);
							validationMap.put("ChoiceItem", new ActionMessage(ERROR_NO_ID));
						}
						continue;
					}

					// When the order field is missing or non-numeric, the row index stands in as
					// order.
					int order = i;
					try {
						order = Integer.parseInt(strOrder);
					} catch(NumberFormatException e){}
					// Accepted ids run from 1 to 9999; 0 and negatives fall into the out-of-range
					// branch.
					if (id > 0 && id <= MAX_OPTIONID && StringUtils.isNotBlank(strName)) {	// 名前もIDの双方で対になる
						// The first row with an id wins; a later duplicate adds an error and
						// clears isSet on every row carrying that id string, including the first.
						if (! idSet.add(id)) {
							validationMap.put("ChoiceItem", new ActionMessage(ERROR_NON_UNIQUE_ID));
							// 重複したIDを持つ選択肢を未設定に戻す
							for (StrChoice sc : strOptions) {
								if (StringUtils.equals(strId, sc.id)) {
									sc.isSet = false;
								}
							}
						} else {
							blnNameExist = true;
							replaceOption(id, strName, defaultFlag,order,disabled);
							// Keeps nextId above every stored id; example: storing id 25 while
							// nextId is 12 moves it to 26.
							if (getNextId() <= id) {
								id++;
								setNextId(id);
							}
							c.isSet = true;
						}
					} else {  // IDが範囲外の場合
						if (StringUtils.isNotBlank(strName)) {
							// 名前が指定されていて、かつそのIDが無効の場合だけエラーにします。
							validationMap.put("ChoiceItem", new ActionMessage(
									ERROR_INVALID_ID, 
									Integer.valueOf(1), 
									Integer.valueOf(MAX_OPTIONID)));
						}
					}
				}
			}
			// Blank項目のチェック
			while (strOptions != null && strOptions.isEmpty() == false && StringUtils.isBlank(strOptions.get(strOptions.size() - 1).name) && strOptions.get(strOptions.size() - 1).isSet == false) {
				strOptions.remove(strOptions.size() - 1);
			}
			
			// ソートは手続きに基づく
			Collections.sort(strOptions);
			// Blankを足下に作成
			int nid = getNextId();
			do {
				StrChoice blank = new StrChoice();
				blank.defaultFlag = false;
				blank.id = nid <= MAX_OPTIONID ? String.valueOf(nid) : "";
				nid++;
				strOptions.add(blank);
			} while (strOptions.size() < 3);
			// 表示形式プロパティの保存
			if (!isFirstTime) {
				setHandleAs(p.getParameter("handleAs"));
			}
			// True when at least one valid row was stored as an option.
			return blnNameExist;
		}
	}
	private List<StrChoice> strOptions = null;

	/**
	 * Pseudo item ids used by getData to pick between joining option names and joining option ids.
	 */
	public static final int PROPERTY_NAME = 10001;
	public static final int PROPERTY_ID   = 10002;

	@Override
	public boolean isCSVExportable() {
		return _isCSVExportable();
	}

	public AbstractFormItemData parseFromValue(String optionIds,SmartDatabase database) {
		String[] strValues = optionIds.split(",");

		// Unlike genericValueOf, a non-numeric token here makes Integer.parseInt throw; ids
		// missing from optionMap are silently skipped.
		ChoiceData data = (ChoiceData)createNewDataObject(database);

		if (strValues == null) {
			return null;
		}

		for (String strValue : strValues) {
			if (strValue == null) {
				continue;
			}
			int id = Integer.parseInt(strValue);
			Choice c = this.optionMap.get(new Integer(id));
			if (c != null)
				data.setChecked(id, c.getName());
		}
		return data;
	}

	@Override
	public void checkData(AbstractFormItemData _data) {
		ChoiceData data = (ChoiceData) _data;

		boolean selectedSomething = false;
		// The value is treated as selected when its selected map has any entry.
		if (!data.getSelectedMap().isEmpty()) {
			selectedSomething = true;
		}
        // A must-input flag of 1 with nothing selected flags the data object rather than returning
        // a result.
        if ((getMustInputFlag() == 1) && (!selectedSomething)) {
        	data.checkMustInputError();
        }
	}

	public String getHandleAs() {
		return handleAs;
	}

	public void setHandleAs(String handleAs) {
		this.handleAs = handleAs;
	}

	/**
	 * 再帰的な自動計算で、ChoiceItemから値を取得するためのメソッド。
	 * PROPERTY_NAME： 選択肢名	例）①②
	 * PROPERTY_ID	：	選択肢ID	例）10,20
	 */
	@Override
	public FormItemData getData(SmartCabinet cabinet, FormItem triggerItem, Object data, 
			FormItem dataSourceItem, Account viewer, boolean forceLookup) {
		TextData result = new TextData();
		String value = null;
		if (data != null && data instanceof ChoiceData) {
			ChoiceData choiceData = (ChoiceData) data;
			Map<Long, String> selected = choiceData.getSelectedMap();
			// Example: selected {10:"A", 20:"B"} yields "A,B" for PROPERTY_NAME and "10,20" for
			// PROPERTY_ID, in the selected map's iteration order; any other source id or data type
			// gives a null value.
			if (dataSourceItem.getId() == PROPERTY_NAME) {
				value = Joiner.on(",").join(selected.values());
			} else if (dataSourceItem.getId() == PROPERTY_ID) {
				value = Joiner.on(",").join(selected.keySet());
			}
		}
		result.setValue(value);
		return result;
	}

	@Override
	public List<FormItem> getDataRecordVisibleItemList(Account viewer) {
		List<FormItem> list = Lists.newArrayList();
		// Supplies the two pseudo items whose ids getData checks; SelectInputItem gets none.
		if(!(this instanceof SelectInputItem)){
			// セレクト入力以外の場合のみ
			list.add(makeTextItem(PROPERTY_NAME, HANDLE_AS_NAME));
			list.add(makeTextItem(PROPERTY_ID, HANDLE_AS_ID));
		}
		return list;
	}

	@Override
	public void setDirtyFlag(SmartDatabase database) {
		// 何もしない
	}

	/**
	 * 非形式値のときは現状全て、再計算の必要性ありとする
	 */
	@Override
	public boolean isDirty(SmartDatabase database){
		// Always reports that recalculation is needed, while setDirtyFlag records nothing.
		return true;
	}

	private TextItem makeTextItem(Integer id, String handle) {
		// The anonymous subclass keeps the handle in its own field and shows it as "[id] localized
		// title".
		TextItem textItem = new TextItem(){

			private String handle;

			@Override
			public String getHandle() {
				return handle;
			}

			@Override
			public String getPrettyHandle() {
				return "["+getId()+"] "+this.getLocalizedTitle();
			}

			@Override
			public void setHandle(String handle) {
				this.handle = handle;
			}
		};
		// The title key ends in the handle, "name" or "id", so each pseudo item gets its own
		// label.
		textItem.setLocalizedTitleKey("smartcab.item.AutoCalculate.allowEditPropers.handleAs.choiceItem." + handle);
		textItem.setId(id);
		textItem.setHandle(handle);
		return textItem;
	}

	public boolean isDefinedInSelectControl(SmartCabinet cabinet) {
		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);
		try {
			// Only the first ItemControlService found is asked; none registered means false.
			Iterator iterator = tool.getInstances(ItemControlService.class).iterator();
			if (!iterator.hasNext()) {
				return false;
			}
			ItemControlService service = (ItemControlService) iterator.next();
			return service.isDefinedInSelectControl(cabinet, this.getId());
		} catch (Exception e) {
			log.error("failed to get SelectControlDataList", e);
			return false;
		}
	}
}
