/*
 * Builds the child nodes of an aggregation tree view. getData takes a parent node path and a
 * slash-separated tree index value, picks the tree column for that depth, asks TreeDAO for that
 * column's distinct values under the searcher's criteria, and turns each value into a DataValue
 * that holds a label and a child path string. getFormItemFinderCriteria overrides the parent to
 * add the tree's dynamic filter conditions and the view's filter criteria. It reads the treeValue
 * and tableView fields, which getData assigns before it calls getCriteria. Static helpers map
 * record ids to display labels, turn finder criteria into a raw SQL filter, and build
 * per-item-type WHERE fragments with their bind values.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.view.tree;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.LoadDocumentOptions;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.docsearch.CriteriaConverter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryConstantFilter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFilter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.docsearch.RawSqlFilter;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.form.DocumentListForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 树状集计条件追加
 *
 */
public class DataRecordAggregator extends DataRecordSearcher {
	/**
	 * Taken from the current request when the aggregator is built; getFormItemFinderCriteria uses
	 * its own session parameter, which shadows this field.
	 */
	final Session session = SessionValidator.getRequestSession();
	
	private static final Log log = LogFactory
	.getLog(DataRecordAggregator.class);

	//绑定索引值
	private String treeValue;
	
	//视图
	private TableViewImpl tableView;
	
	/**
	 * 检查String对象是否为不空。
	 */
	private static final Predicate<String> isNotEmptyString = new Predicate<String>() {
		// Used by getRecordIdLabelMap to drop records whose display label is null or empty.
		public boolean apply(String input) {
            return StringUtils.isNotEmpty(input);
        }
	};
	
	/**
	 * Only binder, viewer and locale are passed on to the parent searcher.
	 */
	public DataRecordAggregator(Binder binder, Account viewer, Locale locale,HttpServletRequest request)
	throws BinderException {
		super(binder, viewer, locale);
	}
	
	/**
	 * get条件
	 */
	public FormItemFinderCriteria getFormItemFinderCriteria(Session session){
		// Starts from the parent's criteria and appends the tree conditions to that same object,
		// so the conditions from both are combined.
		FormItemFinderCriteria c = super.getFormItemFinderCriteria(session);
		
		TreeSearchController treeSearch = new TreeSearchController();
		try{
			// Relies on treeValue and tableView already being set by getData; before that they are
			// null and the call fails into the catch branch.
			treeSearch.addDynamicFilterConditions(treeValue, tableView, binder, c, viewer, session);
			c.addCondition(tableView.getFilterCriteria(cabinet, session));
			final BinderHookPoints hooks = BRD.getInstance().getHookPoints(binder);
			if (hooks != null) {
				final AbstractDocumentListForm actionForm = new DocumentListForm();
				actionForm.setBinderId(binder.getId());
				actionForm.setFunc("tree");
				actionForm.setViewId(tableView.getId());
			}
			return c;
		} catch(Exception e){
			log.error("failed to add filter conditions for data aggregate tree", e);

			// if exception occurred, prepare criteria for impossible data
			c.addCondition(FormItemFinderCriteria.IMPOSSIBLE);
			// The exception is logged and not rethrown, so callers always get criteria back; with
			// IMPOSSIBLE added, the tree shows no data rather than unfiltered data.
			return c;
		}
	}
	
	/**
	 * 获取数据
	 * @param nodePath 父节点ID
	 * @param treeValue tree索引值
	 * @param tv_ 视图
	 * @return
	 * @throws Exception
	 */
	public List<DataValue> getData(String nodePath, String treeValue, TableView tv_) throws Exception{
		// Stored so that getFormItemFinderCriteria can build the tree filter when getCriteria runs
		// further down.
		this.treeValue = treeValue;
		// The view must be a TableViewImpl, or the cast throws ClassCastException.
		tableView = (TableViewImpl)tv_;
		tableView.getFilterCriteria(cabinet, SessionValidator.getRequestSession());

		// The number of path segments chooses the tree level. For example, "a/b" splits into 2
		// segments, so tree column index 1, the second level, supplies the child values.
		String[] searchArray = treeValue.split("/");
		List<TableViewImpl.TreeSort> treeColumnList = tableView.getTreeColumnList();

		// If there are more segments than tree columns, get throws IndexOutOfBoundsException.
		TableViewImpl.TreeSort ts = treeColumnList.get(searchArray.length - 1);
		TableViewColumn tvc = ts.getColumn();

		final Predicate<TableViewColumn> visibility  =
				BinderService.singleton.getVisibleTableViewColumnsPredicate(binder, viewer, false, true, FormBlock.DisplayView.LIST);

		// A column that the viewer may not see in the list display is refused with an exception,
		// so hidden values are never listed as nodes.
		if(!visibility.apply(tvc)) {
			log.warn("[TreeView]Failed to get TreeNode due to display/authority control:" + ts.getColumn().getFormItem()
					+"(binderId: " + binder.getId() + ", viewId: " + tableView.getId() + ")");
			throw new IllegalArgumentException("Failed to get TableViewColumn" + ts.getColumn());
		}
		// Built only after treeValue and tableView are set, so the criteria include the filters of
		// the parent nodes.
		DataRecordFinderCriteria criteria = getCriteria();

		List<DataValue> result;
		
		//如果是基本项目
		FormItem fi = tvc.getFormItem();
		// A column without a form item is a basic column; its key selects which record column
		// (reg_account, upd_account, reg_date or upd_date) supplies the distinct values.
		if (fi == null) {
			if("regAccount".equals(tvc.getKey())){
				AccountList alist = TreeDAO.getDistinctAccounts(binder, "reg_account", criteria);
				result = convertAccountToDataValue(alist, nodePath, treeValue);
			}else if("updAccount".equals(tvc.getKey())){
				AccountList alist = TreeDAO.getDistinctAccounts(binder, "upd_account", criteria);
				result = convertAccountToDataValue(alist, nodePath, treeValue);
			}else if("regDate".equals(tvc.getKey())){
				// Distinct dates are grouped in the request's time zone, so the same record can
				// fall on different nodes for users in different zones.
				List<String> alist = TreeDAO.getDistinctDates(binder, "reg_date", criteria, SessionValidator.getRequestTimeZone());
				result = convertDateToDataValue(alist, nodePath,
						treeValue);
			}else if("updDate".equals(tvc.getKey())){
				List<String> alist = TreeDAO.getDistinctDates(binder, "upd_date", criteria, SessionValidator.getRequestTimeZone());
				result = convertDateToDataValue(alist, nodePath,
						treeValue);
			}else{
			log.error("unknown common filter type "+ tvc.getKey());
			throw new IllegalArgumentException("unknown common filter type " + tvc.getKey());
			}
		//如果是日期类型
		}else if (fi instanceof DateItem) {
			// Date items take their distinct values from the item itself, in the request time
			// zone.
			List<String> alist = TreeDAO.getDistinctDates(binder, (DateItem)fi, criteria, SessionValidator.getRequestTimeZone());
			result = convertDateToDataValue(alist, nodePath,
					treeValue);
		//账号查询
		}else if (fi instanceof AccountListItem) {
			AccountList alist = TreeDAO.getDistinctAccounts(binder, fi, criteria);
			result = convertAccountToDataValue(alist, nodePath,
					treeValue);
		//账号查询
		}else if (fi instanceof AccountChoiceItem) {
			AccountList alist = TreeDAO.getDistinctAccounts(binder, fi, criteria);
			result = convertAccountToDataValue(alist, nodePath,
					treeValue);
		}else if (fi instanceof DataRecordSelectorItem) {
			DataRecordSelectorItem item = (DataRecordSelectorItem)fi;
			List<Long> alist = TreeDAO.getDistinctLongs(binder, item, criteria);
			// Only active referenced records are looked up for labels; a record id with no loaded
			// label gets no node.
			result = convertRecordIdToDataValue(item, alist, nodePath,
					treeValue,DelFlag.ACTIVE);
		//选择型
		}else if (fi instanceof ChoiceItem) {
			List<Choice> alist = TreeDAO.getDistinctChoices(binder, (ChoiceItem)fi, criteria);
			result = convertChoiceToDataValue(alist, nodePath,
					treeValue);
		}else{
			// Any other item type cannot form a tree level and ends the request with an exception.
			log.error("unsupported item type "+ fi.getTypeDescriptor());
			throw new IllegalArgumentException("unsupported item type " + fi.getTypeDescriptor());
		}
		// When the order flag is true the DAO's order is reversed; Lists.reverse returns a
		// reversed view, not a copy.
		if(ts.getOrder()){
			result = Lists.reverse(result);
		}
		return result;
	}
	
	/**
	 * A single tree node: valueID carries the display label, and value carries the full path that
	 * the child node uses as its own nodePath. As a non-static inner class, each instance keeps a
	 * reference to its aggregator.
	 */
	public class DataValue{
		//子节点ID
		private String valueID;
		//子节点value
		private String value;
		public DataValue(String valueID,String value){
			this.valueID = valueID;
			this.value = value;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public String getValueID() {
			return valueID;
		}
		public void setValueID(String valueID) {
			this.valueID = valueID;
		}
	}
	
	/**
	 * 选择型转节点
	 * @param alist 
	 * @param nodePath 父节点ID
	 * @param treeValue tree索引值
	 * @return 子节点
	 */
	private List<DataValue> convertChoiceToDataValue(List<Choice> alist,
			String nodePath, String treeValue) {
		List<DataValue> result = Lists.newArrayList();
		for(Choice c : alist){
			String name = c.getName();
			// Child path is parent path, ";", label, ":", tree index value, "/", id. For example,
			// nodePath "root", name "Red", treeValue "3/5" and id 2 give "root;Red:3/5/2".
			String value = String.format("%s;%s:%s/%d", nodePath, name, treeValue, c.getId());
			result.add(new DataValue(name, value));
		}
		return result;
	}
	
	/**
	 * 日期转节点
	 * @param alist
	 * @param nodePath 父节点ID
	 * @param treeValue tree索引值
	 * @return 子节点
	 */
	private List<DataValue> convertDateToDataValue(List<String> alist,
			String nodePath, String treeValue) {

		List<DataValue> result = Lists.newArrayList();
		// A null list from the DAO yields an empty node list instead of an error.
		if(alist != null){
			for(String time : alist){
				// In the label segment of the path, dashes become slashes and colons are removed.
				String nodeTime = time.replace("-","/").replace(":","");
		
				// The value appended at the end of the path has both dashes and colons removed,
				// leaving only digits and any spaces.
				String valueTime = time.replace("-","").replace(":","");
		
				String value = String.format("%s;%s:%s/%s", nodePath,
						nodeTime, treeValue,
						valueTime);
		
				// The displayed name keeps its colons and only swaps dashes for slashes, so it can
				// differ from the label segment inside the path.
				String name = time.replace("-","/");

				result.add(new DataValue(name, value));
			}
		}
		return result;
	}

	/**
	 * 账号查询转换成节点报点
	 * @param alist
	 * @param nodePath
	 * @param treeValue tree索引值
	 * @return
	 */
	private List<DataValue> convertAccountToDataValue(AccountList alist, String nodePath,
			String treeValue) {
		List<DataValue> result = Lists.newArrayList();
		for(Account account : alist.getObjectList()){
			// Null accounts in the list are skipped, so they never produce a node.
			if(account != null){
				//姓名和用户名取一个
				String name = StringUtils.defaultIfEmpty(account.getName(),account.getLoginId());
				
				// Follows the same path layout as the choice nodes, ending with the account's
				// numeric id.
				String value = String.format("%s;%s:%s/%d", nodePath, name, treeValue, account.getId());
				
				result.add(new DataValue(name, value));
			}
		}
		return result;
	}
	
	/**
	 * 关联索引值转节点
	 * @param item
	 * @param recordIds
	 * @param nodePath
	 * @param treeValue
	 * @param delFlag
	 * @return
	 */
	private List<DataValue> convertRecordIdToDataValue(
			final DataRecordSelectorItem item, List<Long> recordIds, final String nodePath,
			final String treeValue, DelFlag delFlag) {
		try{
			//检索记录ID
			Map<Long, String> map = getRecordIdLabelMap(item, recordIds, delFlag);
			
			// toList returns an immutable list; getData can still reverse it because Lists.reverse
			// only wraps it.
			return FluentIterable.from(map.entrySet()).transform(new Function<Map.Entry<Long, String>, DataValue>() {
				public DataValue apply(Map.Entry<Long, String> input) {
					Long recordId = input.getKey();
					String label = input.getValue();

					String value = String.format("%s;%s:%s/%d", nodePath, label, treeValue, recordId);

					return new DataValue(label, value);
                }
            }).toList();
			
		} catch(Exception e){
			log.error(String.format("Failed to get api documents for binder:%s, abort.", binder), e);
			// Any failure while loading the referenced documents yields an empty node list instead
			// of an exception.
			return Lists.newArrayList();
		}
	}
	
	/**
	 * get the mapping of (record id value in data table) and (display values of input item)
	 * @param item
	 * @param recordIds record ids to retrieve, keys of return value
	 * @param delFlag
     * @return
     */
	public static Map<Long, String> getRecordIdLabelMap(DataRecordSelectorItem item, List<Long> recordIds, DelFlag delFlag) {
		// Without a referenced binder nothing can be labelled, so an empty map is returned and no
		// nodes result.
		final Binder refBinder = item.getBinder();
		if (refBinder == null) {
			return ImmutableMap.<Long, String>of();
		}

		final FormItem displayItem;
		// For the "pulldown" reference type the label comes from the item's reference item; for
		// all other types it comes from the referenced binder's title item.
		if ("pulldown".equals(item.getRefType())) {
			displayItem = item.getReferenceItem();
		} else {
			displayItem = BinderService.singleton.getTitleItem(refBinder);
		}

		if (displayItem != null) {
			try{
				final SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
				final DocumentManager dman = api.getDocumentManager();

				// Only the display item is loaded, without basic info, and the records are limited
				// by the requested deletion flag.
				final LoadDocumentOptions options =
						dman.newLoadDocumentOptions()
							.setItemKeys(ImmutableList.of(String.valueOf(displayItem.getId())))
							.setWithBasicInfo(false)
							.setDelFlag(delFlag);
				final List<APIDocument> docs = dman.loadDocuments(refBinder.getId(), recordIds, options);
				// uniqueIndex throws on duplicate record ids; that exception is caught below and
				// turned into an empty map.
				final ImmutableMap<Long, APIDocument> uniqueIndex = Maps.uniqueIndex(docs, new Function<APIDocument, Long>() {
                    public Long apply(APIDocument input) {
                        return input.getRecordId();
                    }
                });
				// transformValues returns a lazy view, so the label is read on each access. A
				// failed read gives the non-empty "Failed to get name", which therefore survives
				// the empty-label filter.
				final Map<Long, String> map = Maps.transformValues(uniqueIndex, new Function<APIDocument, String>() {
                    public String apply(APIDocument input) {
                        final String label;
                        try {
                            label = input.getItemDataDisplayString(String.valueOf(displayItem.getId()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "Failed to get name";
                        }
                        return label;
                    }

                });
				// filterValues is also a live view; record ids whose label is null or empty
				// disappear from the result.
				return Maps.filterValues(map, isNotEmptyString);

			} catch (Exception e) {
				log.error(String.format("Failed to get api documents for binder:%s, abort.", refBinder), e);
				return ImmutableMap.of();
			}
		} else {
			// With no display item, each record id is labelled with its own decimal string, for
			// example 42 becomes "42".
			return Maps.toMap(recordIds, new Function<Long, String>() {
                public String apply(Long input) {
                    return String.valueOf(input);
                }
            });
		}
	}
	
	/**
	 * 获取 <code>DataRecordFinder</code> 的条件，用在树集计检索
	 * @return
	 * @throws SmartCabinetException
	 * @throws Exception
	 */
	private DataRecordFinderCriteria getCriteria() throws SmartCabinetException, Exception {
		// Uses the session of the current request rather than the session field.
		return getCriteria(SessionValidator.getRequestSession());
	}
	
	/**
	 * 用RawSqlFilter替代条件
	 * @param binder
	 * @param criteria
	 * @return
	 * @throws Exception
	 */
	public static RawSqlFilter convertCriteriaToRawSqlFilter(Binder binder, DataRecordFinderCriteria criteria) throws Exception {
		// A null return means no record restriction; callers then leave out the record_id
		// subquery.
		if (criteria == null) {
			return null;
		}

		DocumentQueryFinder finder = CriteriaConverter.convert(binder.getSmartCabinet(), criteria);
		//为空
		if (finder.isEmpty()) {
			// An empty finder means the criteria filter nothing, so no restriction is returned.
			return null;
		} else {
			//无排序检索记录ID 
			DocumentQueryFilter query = finder.getAllRecordIdWithoutSortSql();
			if (query instanceof DocumentQueryConstantFilter) {
				// impossible condition
				if (!((DocumentQueryConstantFilter)query).isTrue()) {
					// A constant false query becomes "0=1", which matches no rows; a constant true
					// query returns null, which means no restriction.
					return new RawSqlFilter("0=1", ImmutableList.<Object>of());
				} else {	// if there is no condition, just return null
					return null;
				}
			} else {
				// Any other non-constant query is assumed to be a RawSqlFilter and is cast to it.
				return (RawSqlFilter)query;
			}
		}
	}
	
	
	/**
	 * convert common columns with DataRecordFinderCriteria to string list
	 *
	 * @param item
	 * @param deleted
	 * @param rawSql RawSqlFilter for data record id list (if null, then no conditions for this item found)
	 * @param binds
	 * @return
	 */
	public static List<String> getSelectItemSqlConditions(FormItem item, boolean deleted, RawSqlFilter rawSql, List<Object> binds) {
		// Returns WHERE fragments for the caller to join; the bind values are appended to the
		// caller's binds list in the same order as the "?" placeholders in the fragments.
		List<String> wheres = Lists.newArrayList();

		// valueOf throws IllegalArgumentException if the descriptor names no ItemTypes constant.
		final ItemTypes type = ItemTypes.valueOf(item.getTypeDescriptor());

		switch(type){
			case Counter:
			case LongText:
			case Text:
			case SelectInput:
			case RichText:
				// The deleted flag picks del_flag=1 or del_flag=0; every branch adds ver=0 and
				// binds the item id to item_id=?.
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("ver=0");
				wheres.add("param3>0");

				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case Link:
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("ver=0");
				wheres.add("((param1!='NULL' and param1!='null') or param3>0)");
				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case Number:
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("ver=0");
				wheres.add("param1!='NULL'");
				wheres.add("param1!='null'");

				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case DocLink:
			case Image:
			case FileFolder:
			case ListType:
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("ver=0");
				wheres.add("param1!='NULL'");
				wheres.add("param1!='null'");

				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case DynaChangeableLabel:
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("ver=0");
				wheres.add("(param3>0 or (param1!='NULL' and param1!='null'))");

				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case Date:
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("ver=0");
				wheres.add("param3!=0");
				wheres.add("param1!='NULL'");
				wheres.add("param1!='null'");

				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case Category:
			case  AccountList:
			case  AccountChoice:
			case BinderLink:
			case FileUpload:
				// Category, account, binder-link and upload items also exclude rows with indx
				// equal to -1.
				wheres.add("param3>0");
				wheres.add("ver=0");

				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("indx!=-1");
				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case Radio:
			case Select:
			case CheckBox:
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("ver=0");
				wheres.add("indx!=-1");
				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			case DataRecordSelector:
				String param3Condition;
				try {
					final DataRecordSelectorItem dataRecordSelectorItem = (DataRecordSelectorItem) item;
					final Binder refBinder = dataRecordSelectorItem.getBinder();
					final SmartDatabaseImpl refDb = (SmartDatabaseImpl)refBinder.getSmartCabinet().getDatabase();
					final String refRecordTableName = refDb.getRecordTableName();

					//注意：这里不检索删除的数据
					param3Condition = String.format("param3 in (select record_id from %s where del_flag=0)", refRecordTableName);
				} catch (BinderException e) {
					log.warn("Failed to get data-table at binder " + ((DataRecordSelectorItem) item).getBinder() + ", ignored", e);
					// If the referenced table cannot be found, the condition falls back to
					// param3>0 and a warning is logged.
					param3Condition = "param3>0";
				}
				wheres.add(param3Condition);
				wheres.add("ver=0");
				wheres.add(String.format(
						"del_flag=%d", (deleted ? 1 : 0)));
				wheres.add("indx!=-1");
				wheres.add("item_id=?");
				binds.add(item.getId());
				break;
			default:
				// Any type not listed above cannot be counted and ends the call with an exception.
				throw new RuntimeException(item + " cannot be used for chart count");
		}

		if (rawSql != null) {
			// The record_id subquery comes last, so its binds follow the item id bind, which keeps
			// the placeholder order intact.
			wheres.add(String.format("record_id in (%s)", rawSql.getSql()));
			binds.addAll(rawSql.getBinds());
		}

		return wheres;
	}

}
