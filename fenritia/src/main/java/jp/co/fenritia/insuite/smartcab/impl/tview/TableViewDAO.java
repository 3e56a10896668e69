/*
 * Reads and writes table-view definitions for a smart cabinet as XML files, one per view, named by
 * the numeric view id plus the .tvd suffix and kept in the cabinet's directory under the
 * application data directory. Loading parses a file into a TableViewImpl and resolves its columns
 * against the cabinet's form and the factory's common columns. Saving turns the view back into XML
 * through buildDomTree and replaces the file by way of a temporary copy and a backup. A second
 * file, default-view.xml, holds the default view id for the normal and the deleted document groups
 * plus a key-to-id map, and each write of it rewrites all three parts together. saveTableView,
 * deleteTableView, saveDefaultViewId and saveDefaultViewIdAndKeys ask the lock manager for the
 * same per-cabinet lock name, while the readers parse the files without any lock.
 */
package jp.co.fenritia.insuite.smartcab.impl.tview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableView.ViewGroup;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no instance state. The only state shared between calls is the files on disk and the lock
 * named "saveTableView-" plus the cabinet base directory.
 */
public class TableViewDAO {
	/**
	 * Used for error logs of unreadable files and columns, trace timing of loads, and info logs of
	 * deletions.
	 */
	private static Log log = LogFactory.getLog(TableViewDAO.class);

	/** 一覧定義ファイルのファイル名用接尾辞 */
	public static final String FILE_SUFFIX = ".tvd";

	/** 一覧定義ファイルの table-view 要素名 */
	public static final String ELM_TABLE_VIEW = "table-view";
	/** 一覧定義ファイルの column 要素名 */
	public static final String ELM_COLUMN = "column";
	/** 一覧定義ファイルのname要素*/
	public static final String ELM_NAME = "name";
	/** 一覧定義ファイルのdescription要素 */
	public static final String ELM_DESCRIPTION = "description";
	/** 一覧定義ファイルの page-size 要素 */
	public static final String ELM_PAGE_SIZE = "page-size";
	/** 一覧定義ファイルの display-num-results 要素 */
	public static final String ELM_DISPLAY_NUM_RESULTS = "display-num-results";
	/** 一覧定義ファイルの search 要素 */
	public static final String ELM_SEARCH = "searchable-columns";
	/** 一覧定義ファイルの aggregate 要素 */
	public static final String ELM_AGGREGATE = "aggregated-columns";
	/** 一覧定義ファイルの default-sort 要素 */
	public static final String ELM_DEFAULT_SORT = "default-sort";

	/** 一覧定義ファイルの name 属性 */
	public static final String ATTR_NAME = "name";
	/** 一覧定義ファイルの description 属性 */
	public static final String ATTR_DESCRIPTION = "description";
	/** 一覧定義ファイルの viewer-accounts 属性 */
	/** @deprecate viewerGroups に移動 */
	@Deprecated
	public static final String ATTR_VIEWER_ACCOUNTS = "viewer-accounts";
	/** 一覧定義ファイルの viewer-groups 属性*/
	public static final String ATTR_VIEWER_GROUPS = "viewer-groups";
	/** 一覧定義ファイルの regDate属性*/
	public static final String ATTR_REG_DATE = "reg-date";
	/** 一覧定義ファイルの regAccount属性 */
	public static final String ATTR_REG_ACCOUNT = "reg-account";
	/** 一覧定義ファイルの updDate属性 */
	public static final String ATTR_UPD_DATE = "upd-date";
	/** 一覧定義ファイルの updAccount属性*/
	public static final String ATTR_UPD_ACCOUNT = "upd-account";
	/** 一覧定義ファイルの type属性 */
	public static final String ATTR_TYPE = "type";
	/** 一覧定義ファイルの digits属性 */
	public static final String ATTR_DIGITS = "digits";
	/** 一覧定義ファイルの item-id属性 */
	public static final String ATTR_ITEM_ID = "item-id";
	/** 一覧定義ファイルの key属性 */
	public static final String ATTR_KEY = "key";
	/** 一覧定義ファイルの filters属性*/
	public static final String ATTR_FILTERS = "filters";
	/** 一覧定義ファイルの filter-operator属性 */
	public static final String ATTR_FILTER_OPERATOR = "filter-operator";
	/** 一覧定義ファイルの title属性 */
	public static final String ATTR_TITLE = "title";
	/** 一覧定義ファイルの level属性 */
	public static final String ATTR_LEVEL = "level";
	/** 一覧定義ファイルの sort-order 属性*/
	public static final String ATTR_DEFAULT_SORT_ORDER = "sort-order";
	/** 一覧定義ファイルの display 属性 */
	public static final String ATTR_DISPLAY = "display";
	/** 一覧定義ファイルの ViewGroup 属性 */
	public static final String ATTR_VIEW_GROUP = "view-group";
	/** デフォルトの一覧定義を示すXMLファイル名 */
	public static final String DEFAULT_VIEW_XML = "default-view.xml";

	/** 一覧定義ファイルの default-view-id 要素名 */
	private static final String ELM_DEPRECATED_DEFAULT_VIEW_ID = "default-view-id";
	/** 一覧定義ファイルの normal_doc_group_default-view-id 要素名 */
	private static final String ELM_NORMAL_DOC_GROUP_DEFAULT_VIEW_ID = "normal_doc_group_default-view-id";
	/** 一覧定義ファイルの deleted_doc_group_default-view-id 要素名 */
	private static final String ELM_DELETED_DOC_GROUP_DEFAULT_VIEW_ID = "deleted_doc_group_default-view-id";
	/** 一覧定義ファイルの table-views 要素名 */
	private static final String ELM_TABLE_VIEWS = "table-views";
	/** 一覧定義ファイルの views 要素名 */
	private static final String ELM_VIEWS = "views";
	/** 一覧定義ファイルの view 要素名 */
	private static final String ELM_VIEW = "view";
	/** 一覧定義ファイルの key 属性名 */
	private static final String ATTR_VIEW_KEY = "key";
	/** 一覧定義ファイルの id 属性名 */
	private static final String ATTR_VIEW_ID = "id";

	/**
	 * 一覧を読み込む.
	 *
	 * @param cabinet
	 * @param id 読み込むTableViewのID
	 * @return 読み込んだTableViewインスタンス
	 * @throws SmartCabinetException
	 */
	public static TableView loadTableView(SmartCabinet cabinet, int id) throws SmartCabinetException {
		// For id 10005 the file read is "10005.tvd". The String overload derives the same id from
		// that name.
		String defFilename = String.valueOf(id) + FILE_SUFFIX;
		// Null comes back when the file cannot be parsed, so callers must check before calling
		// setId or using the view.
		TableView tv = loadTableView(cabinet, defFilename);
		if (tv != null) {
			tv.setId(id);
		}

		return tv;
	}

	/**
	 *  一覧定義ファイルを読み込む
	 *
	 * @param cabinet
	 * @param defFilename
	 * @return
	 * @throws SmartCabinetException
	 */
	public static TableViewImpl loadTableView(SmartCabinet cabinet,
			String defFilename) throws SmartCabinetException {
		// Timing is taken only when trace logging is on. The finally block reports the elapsed
		// milliseconds even when the method returns null or throws.
		long beginTime = 0;
		if ( log.isTraceEnabled() ) {
			beginTime = System.currentTimeMillis();
		}

		int id = 0;
		try {
			// The id is the file name with the suffix stripped, so "10005.tvd" gives 10005. A
			// non-numeric stem such as "abc.tvd" is logged and leaves the id at 0, which
			// saveTableView treats as a view that has never been given an id.
			id = Integer.parseInt(defFilename.substring(0, defFilename.length() - FILE_SUFFIX.length()));
		} catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
		}
		try {
			String filename = getAbsoluteBinderBaseDirectory(cabinet) + "/" + defFilename;
			Document dom = null;
			try {
				// Parse errors, I/O errors and parser-setup errors are all logged and folded into
				// a null document. The caller therefore sees a single null result instead of an
				// exception.
				dom = XmlTools.parse(filename, true);
			} catch (SAXException e) {
				log.error("Invalid XML format: " + filename);
				dom = null;
			} catch (IOException e) {
				log.error("Failed to open TableView definition file: " + filename);
				dom = null;
			} catch (ParserConfigurationException e) {
				log.error(e.getMessage(), e);
				dom = null;
			}
			if (dom == null) {
				log.error("Failed to load TableView definition file: " + filename);
				return null;
			}
			// Structural problems, such as a wrong root element, still propagate from here as
			// SmartCabinetException. Runtime errors such as a non-numeric level attribute also
			// propagate.
			TableViewImpl tv = parseTableViewXml(cabinet, dom);
			tv.setId( id );
			tv.setDefinitionFilename( defFilename );
			// The key is not stored in the .tvd file. It is looked up by id in default-view.xml,
			// so a view with no entry there gets a null key.
			tv.setKey( TableViewDAO.getKey(cabinet, id) );
			return tv;
		} finally {
			if ( log.isTraceEnabled() ) {
				log.trace( "#loadTableView() takes "+new Long(System.currentTimeMillis()-beginTime).toString()+"[ms]" );
			}
		}
	}

	/**
	 * XML定義から TableViewImpl を構築する
	 *
	 * @param cabinet
	 * @param dom
	 * @return
	 * @throws SmartCabinetException
	 */
	private static TableViewImpl parseTableViewXml(SmartCabinet cabinet, Document dom)
			throws SmartCabinetException {

		TableViewImpl tableView = new TableViewImpl(cabinet);

		// Root attributes are read first, then the child elements in document order.
		Element top = dom.getDocumentElement();
		// A file whose root is anything other than table-view is rejected outright rather than
		// read as an empty view.
		if ( !ELM_TABLE_VIEW.equals(top.getNodeName()) ) {
			throw new SmartCabinetException("root element must be 'table-view'");
		}

		/* プロパティを取得する */
		tableView.setProperties( XmlTools.getPropertiesContent(top) );

		/* "filters"属性を取得する */
		if ( top.hasAttribute(ATTR_FILTERS) ) {
			// buildDomTree writes this attribute as the filter ids joined with commas.
			tableView.setFilterIdList( top.getAttribute(ATTR_FILTERS) );
		}
		/* "filter-operator"属性を取得する */
		if ( top.hasAttribute(ATTR_FILTER_OPERATOR) ) {
			String strOp = top.getAttribute(ATTR_FILTER_OPERATOR);
			// Only "AND", in any case, maps to 1. Any other value, including "OR" or a
			// misspelling, maps to 0, which buildDomTree writes back as "OR". Without the
			// attribute the operator keeps the TableViewImpl default.
			if ( "AND".equalsIgnoreCase(strOp) ) {
				tableView.setFilterOperator( 1 );
			} else {
				tableView.setFilterOperator( 0 );
			}
		}
		/* "level"属性を取得する */
		if ( top.hasAttribute(ATTR_LEVEL) ) {
			// A non-numeric level throws NumberFormatException, which is not caught anywhere in
			// loadTableView.
			tableView.setSortLevel( Integer.parseInt(top.getAttribute(ATTR_LEVEL)) );
		}

		/* "viewer-accounts"属性を取得する */
		if (top.hasAttribute(ATTR_VIEWER_ACCOUNTS)) {
			// The deprecated viewer-accounts attribute is loaded into the viewer groups and marks
			// the view as restricted.
			tableView.setRestrictedFlag( 1 );
			tableView.setViewerGroups( top.getAttribute(ATTR_VIEWER_ACCOUNTS) );
		} else {
			tableView.setRestrictedFlag( 0 );
		}
		/* "viewer-groups"属性を取得する */
		if ( top.hasAttribute(ATTR_VIEWER_GROUPS) ) {
			// When both attributes exist, viewer-groups is applied second and wins. The else-if
			// keeps the restriction that viewer-accounts set when only that attribute is present.
			// buildDomTree writes only viewer-groups, so a saved file no longer carries
			// viewer-accounts.
			tableView.setRestrictedFlag( 1 );
			tableView.setViewerGroups( top.getAttribute(ATTR_VIEWER_GROUPS) );
		} else if ( !top.hasAttribute(ATTR_VIEWER_ACCOUNTS) ) {
			tableView.setRestrictedFlag( 0 );
		}

		// 表示している一覧のdisplay属性をセットする
		if (top.hasAttribute(ATTR_DISPLAY)) {
			// Boolean.parseBoolean returns false for anything other than "true" in any case. A
			// present but odd value therefore hides the view, while a missing attribute shows it.
			tableView.setDisplay(Boolean.parseBoolean(top.getAttribute(ATTR_DISPLAY)));
		} else {
			tableView.setDisplay(true);
		}

		/* upd-dateを取得する */
		if (top.hasAttribute(ATTR_UPD_DATE)) {
			// Read with DateUtil.parseDateString, the counterpart of the serializeDate call used
			// when writing.
			tableView.setUpdDate(DateUtil.parseDateString(top
					.getAttribute(ATTR_UPD_DATE)));
		}

		/* upd-accountを取得する */
		if (top.hasAttribute(ATTR_UPD_ACCOUNT)) {
			// Account ids must be integers. A bad value throws NumberFormatException to the
			// caller.
			tableView.setUpdAccountId(Integer.parseInt(top
					.getAttribute(ATTR_UPD_ACCOUNT)));
		}

		/* reg-dateを取得する */
		if (top.hasAttribute(ATTR_REG_DATE)) {
			tableView.setRegDate(DateUtil.parseDateString(top
					.getAttribute(ATTR_REG_DATE)));
		}

		/* reg-accountを取得する */
		if (top.hasAttribute(ATTR_REG_ACCOUNT)) {
			tableView.setRegAccountId(Integer.parseInt(top
					.getAttribute(ATTR_REG_ACCOUNT)));
		}

		if (top.hasAttribute(ATTR_VIEW_GROUP)) {
			// Only the exact toString of DELETED_DOC_VIEW selects the deleted group, and any other
			// value selects the normal group. With no attribute the group keeps its default.
			if (StringUtils.equals(ViewGroup.DELETED_DOC_VIEW.toString(), top
					.getAttribute(ATTR_VIEW_GROUP))) {
				tableView.setGroup(ViewGroup.DELETED_DOC_VIEW);
			} else {
				tableView.setGroup(ViewGroup.NORMAL_DOC_VIEW);
			}
		}

		/* カラムを追加する */
		TableViewFactory tvf = new TableViewFactoryImpl();

		// This step must come after the view-group step. For the deleted group the factory is
		// asked for a common-column map that also holds the delete-information columns, and type-0
		// columns are resolved against this map.
		Map<String, TableViewColumn> map = tvf.getCommonColumnsMap(new CommonColumnOption().setNeedDelInfoColumn(tableView.isDeletedGroup()));
		// Cleared so that the list holds only the columns from this file, in file order.
		tableView.getColumnList().clear();

		NodeList elements = top.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			// Only element children are handled. Whitespace text, comments and unknown element
			// names are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String nodeName = node.getNodeName();

				if (ELM_NAME.equals(nodeName)) {
					try {
						// A failure to read the name text is swallowed, leaving the name unset
						// rather than failing the whole load.
						tableView.setName(XmlTools.getTextContent(node));
					} catch (SmartCabinetException e) {
					}

				} else if (ELM_DESCRIPTION.equals(nodeName)) {
					tableView.setDescription(XmlTools.getTextContent(node));

				} else if (ELM_PAGE_SIZE.equals(nodeName)) {
					tableView.setPageSize(XmlTools.getIntValue(node));

				} else if (ELM_DISPLAY_NUM_RESULTS.equals(nodeName)) {
					tableView.setDisplayNumberOfRecords(XmlTools.getBooleanValue(node, true));

				}else if (ELM_COLUMN.equals(nodeName)) { //カラム

					// parseXmlColumn returns null for columns it cannot resolve, and those are
					// dropped. A column whose form item was removed therefore disappears from the
					// view instead of breaking it.
					TableViewColumn column = parseXmlColumn(cabinet, node, map);
					if (column != null) {
						tableView.getColumnList().add(column);
					}
				} else if (ELM_SEARCH.equals(nodeName)) {

					// Searchable columns use the same resolution and dropping rules as display
					// columns.
					TableViewColumn column = parseXmlColumn(cabinet, node, map);
					if (column != null) {
						tableView.getSearchableColumnList().add(column);
					}
				} else if (ELM_AGGREGATE.equals(nodeName)) {
					// Unsupported or missing items come back null and are skipped, as with the
					// other column lists.
					TableViewAggregatedColumnImpl column = parseXmlAggregatedColumn(cabinet, node);
					if (column != null) {
						tableView.getAggregatedColumnList().add(column);
					}
				} else if (ELM_DEFAULT_SORT.equals(nodeName)) {

					TableViewColumn column = parseXmlColumn(cabinet, node, map);
					if (column != null) {
						if (element.hasAttribute(ATTR_DEFAULT_SORT_ORDER)) {
							String strSort = element.getAttribute(ATTR_DEFAULT_SORT_ORDER);
							// Only "asc", in any case, gives false. Any other value gives true,
							// which appendDefaultSortColumn writes back as "desc". Without the
							// attribute the order is left as it was.
							if("asc".equalsIgnoreCase(strSort)){
								tableView.setDefaultSortColumnOrder( false );
							} else {
								tableView.setDefaultSortColumnOrder( true );
							}
						}
						// If the file has several default-sort elements, the last one that
						// resolves wins.
						tableView.setDefaultSortColumn( column );
					}
				}
			}
		}

		if ( tableView.getDefaultSortColumn() == null ) {
			// A view without a resolvable default sort column falls back to sorting on the
			// update-date column, so getDefaultSortColumn is non-null after loading.
			tableView.setDefaultSortColumn( TableViewFactoryImpl.createUpdDateColumn() );
		}

		return tableView;
	}

	/**
	 * XML定義からカラム定義を読み出す
	 *
	 * @param cabinet
	 * @param node
	 * @param map 共通カラムのマップ
	 * @return
	 */
	private static TableViewColumn parseXmlColumn(SmartCabinet cabinet, Node node, Map<String, TableViewColumn> map)  throws SmartCabinetException {

		Element elmColumn = (Element) node;
		// An element with no type attribute yields null and is dropped by the caller.
		if ( !elmColumn.hasAttribute(ATTR_TYPE) )
			return null;

		SmartForm form = cabinet.getForm();
		TableViewColumn column = null;
		int type = Integer.parseInt(elmColumn.getAttribute(ATTR_TYPE));
		// Type 1 is a form-item column looked up by item-id, and type 0 is a common column looked
		// up by key. Any other number yields null.
		switch ( type ) {
		case 1:
			// With no form on the cabinet a type-1 column cannot be resolved, and null is
			// returned.
			if ( form != null ) {
				column = new TableViewColumnImpl(cabinet);
				// item-id is parsed before the try block, so a missing or non-numeric item-id
				// propagates as NumberFormatException. Only failures inside findItem are logged
				// and turned into null.
				int itemId = Integer.parseInt(elmColumn.getAttribute(ATTR_ITEM_ID));
				try {
					FormItem formItem = form.findItem(itemId);

					// A missing item or a NullItem makes the column unresolvable.
					if ( formItem != null && !(formItem instanceof NullItem) ) {
						column.setFormItem( formItem );
					} else {
						column = null;
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					column = null;
				}
			}
			break;
		case 0:
			String key = elmColumn.getAttribute(ATTR_KEY);
			// The column object from the map is used as it is, so one instance can sit in several
			// lists of one view, for example as a display column and as the default sort column.
			// An unknown key still yields a column, typed COMMON_INFO and carrying that key.
			column = map.get(key);
			if(column == null){
				column = new TableViewColumnImpl(cabinet);
				column.setType(TableViewColumn.COMMON_INFO);
				column.setKey(key);
			}
			break;
		default:
			break;
		}
		if ( column != null ) {
			// The type from the file overwrites the column's type, including the COMMON_INFO set
			// just above for an unknown key.
			column.setType( type );
		}
		return column;
	}

	/**
	 * XML定義から集計カラム定義を読み出す
	 */
	private static TableViewAggregatedColumnImpl parseXmlAggregatedColumn(
			SmartCabinet cabinet, Node node) {
		Element elmColumn = (Element) node;

		// Without an item-id there is nothing to aggregate, so the element is ignored.
		if (!elmColumn.hasAttribute(ATTR_ITEM_ID))
			return null;

		SmartForm form = cabinet.getForm();
		Map<Integer, FormItem> itemMap = form.getItemMap();

		int itemId = Integer.parseInt(elmColumn.getAttribute(ATTR_ITEM_ID));
		// The form's item map is keyed by Integer, so the parsed id is boxed before the lookup.
		FormItem item = itemMap.get(new Integer(itemId));

		String title = null;
		if (elmColumn.hasAttribute(ATTR_TITLE))
			title = elmColumn.getAttribute(ATTR_TITLE);

		if (item != null) {

			// Only NumberItem items, or DynaChangeableLabelItem items whose data type is 1, can be
			// aggregated. Any other item, or an id the form lacks, yields null. Only item-id and
			// title are read here, not the type and digits attributes that
			// appendAggregatedColumnList writes.
			if (item instanceof NumberItem) {
				return createAggregatedColumnObject(form, itemId, title);

			} else if (item instanceof DynaChangeableLabelItem
					&& ((DynaChangeableLabelItem) item).getDataType() == 1) {
				return createAggregatedColumnObject(form, itemId, title);

			}
		}
		return null;
	}

	/**
	 * TableViewAggregatedColumnImplオブジェクトを作成.
	 *
	 * @param form
	 * @param itemId
	 * @param title
	 * @return
	 */
	private static TableViewAggregatedColumnImpl createAggregatedColumnObject(
			SmartForm form, int itemId, String title) {
		// A construction failure is logged and turned into null, which parseTableViewXml treats
		// like an unsupported item.
		try {
			TableViewAggregatedColumnImpl aggregatedColumn;
			aggregatedColumn = new TableViewAggregatedColumnImpl(form);
			aggregatedColumn.setItemId(itemId);
			aggregatedColumn.setTitle(title);
			return aggregatedColumn;
		} catch (SmartCabinetException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 一覧定義ファイルを保存する
	 *
	 * @param tableView
	 * @param updAccount
	 * @param withUpd true: upd-account, upd-dateを書き込む
	 * @throws SmartCabinetException
	 */
	public static void saveTableView(TableViewImpl tableView, Account updAccount, boolean withUpd)
		throws SmartCabinetException {

		SmartCabinet cabinet = tableView.getCabinet();

		// This single timestamp becomes the registration date of a new view. The update stamps use
		// their own new Date() calls.
		Date updDate = new Date();
		// A null account is recorded as account id 0.
		int updAccountId = (updAccount != null) ? updAccount.getId() : 0;
		// With withUpd false an existing view keeps its stored upd-date and upd-account. A new
		// view is still stamped further down.
		if ( withUpd ) {
			tableView.setUpdDate( new Date() );
			tableView.setUpdAccountId( (updAccount != null) ? updAccount.getId() : 0 );
		}
		// All four writer methods ask the lock manager for a lock under this same name, built from
		// the cabinet base directory. writeLock() is called before lock() in each of them.
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(
				"saveTableView-" + cabinet.getBaseDirectory() );
		try {
			lock.writeLock();
			lock.lock();

			Integer idFoundByKey = findViewIdByKey(cabinet, tableView.getKey());
			// The key check runs inside the locked section that also writes the file. For example,
			// if default-view.xml maps "monthly" to 10004, saving view 10006 with "monthly" stops
			// here, while re-saving view 10004 passes. A null key or a missing default-view.xml
			// skips the check.
			if (idFoundByKey != null && idFoundByKey != tableView.getId()) {
				throw new IllegalArgumentException(
						"The view key must be unique, but there is already a key called '"
						+ tableView.getKey()
						+ "' used in another view.",
						new ActionErrorException(
								"EditView.message.keyDuplicate", "BRD"));
			}

			// Id 0 marks a view that has never been saved. It gets the next free id, a matching
			// file name, and registration and update stamps even when withUpd is false.
			if (tableView.getId() == 0) {
				tableView.setId(generateTableViewId(cabinet));
				tableView.setDefinitionFilename(generateDefinitionFilename(tableView.getId()));
				tableView.setRegDate(updDate);
				tableView.setRegAccountId(updAccountId);
				tableView.setUpdDate( new Date() );
				tableView.setUpdAccountId( (updAccount != null) ? updAccount.getId() : 0 );
			}

			String cabinetBaseDirectory = getAbsoluteBinderBaseDirectory(cabinet);
			String absoluteFilename = cabinetBaseDirectory + "/"
					+ tableView.getDefinitionFilename();

			Document dom = buildDomTree(tableView);
			FileUtil.mkdirs(absoluteFilename);

			// The XML goes to a .tmp file first, and the stream is closed even if marshalling
			// fails. A failed write therefore leaves the existing definition file untouched.
			FileOutputStream ostream = new FileOutputStream(absoluteFilename+".tmp");
			try {
				XmlTools.marshalize(ostream, dom);
			} finally {
				ostream.close();
			}

			// Replacement order: remove the old .bak, copy the current file to .bak and delete the
			// current file, copy .tmp into place, then delete .tmp. If a step after the delete
			// fails, the previous version remains only in .bak.
			File bak = new File(absoluteFilename+".bak");
			if (bak.exists()) {
				bak.delete();
			}
			File f = new File(absoluteFilename);
			if (f.exists()) {
				FileUtil.copyFile(absoluteFilename, absoluteFilename+".bak");
				f.delete();
			}
			FileUtil.copyFile(absoluteFilename+".tmp", absoluteFilename);
			new File(absoluteFilename+".tmp").delete();
			// The definition file's modification time is set to one minute before now.
			new File(absoluteFilename).setLastModified( (System.currentTimeMillis()-(60*1000L)) );

			// The key map in default-view.xml is updated while this lock is still held. saveKey
			// itself takes no lock.
			saveKey(tableView);

		} catch (Exception e) {
			// Any exception other than SmartCabinetException is rethrown wrapped with code 97.
			// This includes the duplicate-key IllegalArgumentException and I/O errors.
			if ( e instanceof SmartCabinetException ) throw (SmartCabinetException) e;
			throw new SmartCabinetException(e, 97);
		} finally {
			try {
				// The lock is released in finally. An interruption while unlocking becomes a
				// SmartCabinetException, which takes the place of any exception already being
				// thrown.
				lock.unlock();
			} catch (InterruptedException e) {
				throw new SmartCabinetException(e, 97);
			}
		}
	}

	/**
	 * TableViewをXMLドキュメントに変換する.
	 *
	 * @param tableView
	 * @return
	 * @throws ParserConfigurationException
	 */
	public static Document buildDomTree(TableViewImpl tableView) throws ParserConfigurationException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		// The document is built fresh each time, so only what the view currently holds is written.
		Document dom = domBuilder.newDocument();

		// Children are appended in this order: name, description, page-size, display-num-results,
		// whatever appendPropertiesContent adds, columns, searchable columns, aggregated columns,
		// default sort. parseTableViewXml accepts these child elements in any order.
		Element root = dom.createElement(ELM_TABLE_VIEW);

		Element elmName = dom.createElement(ELM_NAME);
		XmlTools.setTextContent(elmName, tableView.getName());
		root.appendChild(elmName);

		Element elmDescription = dom.createElement(ELM_DESCRIPTION);
		XmlTools.setTextContent(elmDescription, tableView.getDescription());
		root.appendChild(elmDescription);

		Element elmPageSize = dom.createElement(ELM_PAGE_SIZE);
		XmlTools.setTextContent(elmPageSize, String.valueOf(tableView.getPageSize()));
		root.appendChild(elmPageSize);

		Element elmDisplayNumResults = dom.createElement(ELM_DISPLAY_NUM_RESULTS);
		XmlTools.setTextContent(elmDisplayNumResults, String.valueOf(tableView.isDisplayNumberOfRecords()));
		root.appendChild(elmDisplayNumResults);

		XmlTools.appendPropertiesContent(root, tableView.getProperties());

		// attribute: filters
		StringBuilder filters = new StringBuilder();
		// Filter ids are joined with commas, so [3, 7] becomes "3,7". An empty list writes an
		// empty attribute.
		for ( Integer filterId : tableView.getFilterIdList() ) {
			if ( filters.length() > 0 ) {
				filters.append( "," );
			}
			filters.append( filterId );
		}
		root.setAttribute( ATTR_FILTERS, filters.toString() );
		// attribute: filter-operator
		String strOperator = null;
		// 0 is written as "OR" and any other value as "AND". On load only "AND" gives 1, so a
		// value such as 2 reads back as 1.
		if(tableView.getFilterOperator() == 0) {
			strOperator = "OR";
		} else {
			strOperator = "AND";
		}
		root.setAttribute( ATTR_FILTER_OPERATOR, strOperator );

		// attribute: level
		root.setAttribute( ATTR_LEVEL, String.valueOf(tableView.getSortLevel()) );

		// attribute: viewer-groups
		if (tableView.getRestrictedFlag() != 0) {
			root.setAttribute(ATTR_VIEWER_GROUPS, tableView.getViewerGroups());
		}

		// attribute: display
		root.setAttribute(ATTR_DISPLAY, String.valueOf(tableView.isDisplay()));

		// attribute: reg-account
		root.setAttribute(ATTR_REG_ACCOUNT, String.valueOf(tableView.getRegAccountId()));

		// attribute: reg-date
		root.setAttribute(ATTR_REG_DATE, DateUtil.serializeDate(tableView.getRegDate()));

		// attribute: upd-account
		root.setAttribute(ATTR_UPD_ACCOUNT, String.valueOf(tableView.getUpdAccountId()));

		// attribute: upd-date
		root.setAttribute(ATTR_UPD_DATE, DateUtil.serializeDate(tableView.getUpdDate()));

		// attribute: viewGroup
		root.setAttribute(ATTR_VIEW_GROUP, String.valueOf(tableView.getGroup()));

		dom.appendChild(root);

		appendColumnList(tableView, root, dom);

		appendSearchableColumnList(tableView, root, dom);

		appendAggregatedColumnList(tableView, root, dom);

		appendDefaultSortColumn(tableView, root, dom);

		return dom;
	}

	/**
	 * カラムタグをXMLドキュメントに追加する.
	 *
	 * @param tableView
	 * @param root
	 * @param dom
	 */
	public static void appendColumnList(TableView tableView, Element root, Document dom) {
		// A null column list writes no column elements.
		if ( tableView.getColumnList() == null ) {
			return;
		}

		for ( TableViewColumn column : tableView.getColumnList() ) {
			Element elm = dom.createElement(ELM_COLUMN);
			elm.setAttribute(ATTR_TYPE, String.valueOf(column.getType()));
			FormItem formItem = column.getFormItem();
			// A column with a form item is written by item-id, and any other column by key.
			// parseXmlColumn reads an element back by its type attribute, so the type must agree
			// with the attribute present: 1 with item-id, 0 with key.
			if (formItem != null) {
				elm.setAttribute(ATTR_ITEM_ID, String.valueOf(formItem.getId()));
			} else {
				elm.setAttribute(ATTR_KEY, column.getKey());
			}
			root.appendChild(elm);
		}

	}

	/**
	 * 検索カラムタグをXMLドキュメントに追加する.
	 *
	 * @param tableView
	 * @param root
	 * @param dom
	 */
	private static void appendSearchableColumnList(TableView tableView, Element root, Document dom) {
		// Written with the same type, item-id and key rules as display columns, so parseXmlColumn
		// can read them back.
		List<TableViewColumn>  columns = tableView.getSearchableColumnList();
		if ( columns != null ) {
			for ( TableViewColumn column : columns ) {
				Element elm = dom.createElement(ELM_SEARCH);
				elm.setAttribute(ATTR_TYPE, String.valueOf(column.getType()));
				FormItem formItem = column.getFormItem();
				if (formItem != null) {
					elm.setAttribute(ATTR_ITEM_ID, String.valueOf(formItem.getId()));
				} else {
					elm.setAttribute(ATTR_KEY, column.getKey());
				}
				root.appendChild(elm);
			}
		}
	}

	/**
	 * 集計カラムをXMLドキュメントに追加する.
	 *
	 * @param tableView
	 * @param root
	 * @param dom
	 */
	public static void appendAggregatedColumnList(TableView tableView, Element root, Document dom) {
		// item-id and digits are always written, while title and type are written only when
		// non-null.
		for ( TableViewAggregatedColumn column : tableView.getAggregatedColumnList() ) {
			Element elm = dom.createElement(ELM_AGGREGATE);
			elm.setAttribute( ATTR_ITEM_ID, String.valueOf(column.getItemId()) );
			if ( column.getTitle() != null ) {
				elm.setAttribute( ATTR_TITLE,  column.getTitle());
			}
			if ( column.getType() != null) {
				elm.setAttribute( ATTR_TYPE,  column.getType());
			}
			elm.setAttribute( ATTR_DIGITS, String.valueOf(column.getDigits()) );
			root.appendChild(elm);
		}
	}

	/**
	 * デフォルトソートカラムをXMLドキュメントに追加する.
	 *
	 * @param tableView
	 * @param root
	 * @param dom
	 */
	private static void appendDefaultSortColumn(TableView tableView, Element root, Document dom) {
		// The default sort column must be a TableViewColumnImpl for this cast. Order true is
		// written as "desc" and false as "asc", mirroring the parse side.
		TableViewColumnImpl column = (TableViewColumnImpl)tableView.getDefaultSortColumn();
		if ( column != null ) {
			Element elm = dom.createElement(ELM_DEFAULT_SORT);
			elm.setAttribute(ATTR_TYPE, String.valueOf(column.getType()));
			FormItem formItem = column.getFormItem();
			if (formItem != null) {
				elm.setAttribute(ATTR_ITEM_ID, String.valueOf(formItem.getId()));
			} else {
				elm.setAttribute(ATTR_KEY, column.getKey());
			}
			elm.setAttribute( ATTR_DEFAULT_SORT_ORDER, tableView.getDefaultSortColumnOrder() ? "desc" : "asc" );
			root.appendChild(elm);
		}
	}

	/**
	 * 一覧定義ファイル名を生成する.
	 *
	 * @param id
	 * @return
	 */
	public static String generateDefinitionFilename(int id) {
		// For id 10008 this gives "10008.tvd", the same form that loadTableView(cabinet, int)
		// reads.
		return String.valueOf(id) + FILE_SUFFIX;
	}

	/**
	 * 書庫データディレクトリの絶対パスを返す.
	 *
	 * @param cabinet
	 * @return
	 */
	public static String getAbsoluteBinderBaseDirectory(SmartCabinet cabinet) {
		// Definition files and default-view.xml both live in this directory: the data directory,
		// "/", then the cabinet base directory.
		return Application.getHibikiApplication().getDataDirectory() + "/"
				+ cabinet.getBaseDirectory();
	}

	/**
	 * 次に使用できるTableViewIDを生成する.
	 *
	 * @param cabinet
	 * @return 次に使用できるTableViewID
	 */
	public static int generateTableViewId(SmartCabinet cabinet)
			throws Exception {
		String absoluteBinderBase = getAbsoluteBinderBaseDirectory(cabinet);

		// Scans the cabinet directory for .tvd files with numeric stems and returns one more than
		// the largest, with 10000 as the floor. No files gives 10001, 10003.tvd plus 10007.tvd
		// gives 10008, and "abc.tvd" is ignored. Files ending in .tmp or .bak are not counted.
		// saveTableView calls this while holding the cabinet lock.
		int maxId = 10000;

		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(FILE_SUFFIX)) {
					String name = file.getName();
					name = name.substring(0, name.length() - FILE_SUFFIX.length());
					try {
						int currentId = Integer.parseInt(name);
						if (currentId > maxId)
							maxId = currentId;
					} catch (NumberFormatException e) {
						// OK.
					}
				}
			}
		}
		return maxId + 1;
	}

	private static void sortViews(List<TableViewImpl> views) {
		// Uses the natural ordering of TableViewImpl.
		Collections.sort(views);
	}

	/**
	 * 一覧表定義の一覧を返す.
	 *
	 *  @param cabinet
	 */
	public static List<TableViewImpl> getAllViews(SmartCabinet cabinet) throws SmartCabinetException {
		List<TableViewImpl> allViews = new ArrayList<TableViewImpl>();

		// A null cabinet gives an empty list, not null.
		if (cabinet == null) {
			return allViews;
		}

		String absoluteBinderBase = getAbsoluteBinderBaseDirectory(cabinet);
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(FILE_SUFFIX)) {
					String filename = file.getName();
					// Every .tvd file is loaded in full, and files that fail to parse are skipped.
					// Runtime errors thrown while parsing a file are not caught here and end the
					// whole listing.
					TableViewImpl tableView = loadTableView(cabinet, filename);
					if (tableView != null){
						allViews.add(tableView);
					}
				}
			}
		}
		sortViews(allViews);
		return allViews;
	}

	/**
	 * 一覧表を削除する.
	 * @param tableView
	 * @param updAccount
	 * @throws SmartCabinetException
	 */
	public static void deleteTableView( TableView tableView, Account updAccount )
		throws SmartCabinetException {

		String binderBaseDirectory = getAbsoluteBinderBaseDirectory(tableView.getCabinet());
		String absoluteFilename = binderBaseDirectory + "/"
				+ tableView.getDefinitionFilename();
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(
				"saveTableView-" + tableView.getCabinet().getBaseDirectory() );
		try {
			lock.writeLock();
			lock.lock();

			// Only a regular file is deleted. A missing file is not an error, and the key entry is
			// still removed afterwards.
			File f = FileUtil.getSafeFile( absoluteFilename );
			if ( f.exists() && f.isFile() ) {
				f.delete();
			}
			if ( log.isInfoEnabled() ) {
				log.info( "accountId="+(updAccount != null ? updAccount.getId():0)+" deletes a tableView: "+absoluteFilename );
			}

			// The key entry is dropped while the cabinet lock is still held.
			deleteKey(tableView);

		} catch (Exception e) {
			if ( e instanceof SmartCabinetException ) throw (SmartCabinetException) e;
			throw new SmartCabinetException(e, 97);
		} finally {
			try {
				lock.unlock();
			} catch (InterruptedException e) {
				throw new SmartCabinetException(e, 97);
			}
		}
	}

	private static void deleteKey(TableView tableView) throws SmartCabinetException {
		// With the key cleared, saveKey removes this view's entry from the key map and adds none.
		// The view object itself is left with a null key.
		tableView.setKey(null);
		saveKey(tableView);
	}

	/**
	 * 通常文章の既定の一覧のViewIDを返す.
	 *
	 * 既定の一覧はcabinet直下のdefault-view.xmlファイルに保存されている.
	 *
	 * @param cabinet
	 * @return 通常文章の既定の一覧定義ファイルのID
	 */
	public static int getNormalDocGroupDefaultViewId(SmartCabinet cabinet) {
		Document dom;

		String fileName = getDefaultViewXmlAbsoluteFileName(cabinet);
		try {
			// Any failure to read default-view.xml, including its absence, gives 0.
			dom = XmlTools.parse(fileName);
		} catch (Exception e) {
			return 0;
		}

		return getDefaultViewId(dom, ViewGroup.NORMAL_DOC_VIEW);
	}

	/**
	 * 削除済み文章の既定の一覧のViewIDを返す.
	 *
	 * 既定の一覧はcabinet直下のdefault-view.xmlファイルに保存されている.
	 *
	 * @param cabinet
	 * @return 削除済み文章の既定の一覧定義ファイルのID
	 */
	public static int getDeletedDocGroupDefaultViewId(SmartCabinet cabinet) {
		Document dom;

		String fileName = getDefaultViewXmlAbsoluteFileName(cabinet);
		try {
			// Any failure to read default-view.xml, including its absence, gives 0 for the deleted
			// group as well.
			dom = XmlTools.parse(fileName);
		} catch (Exception e) {
			return 0;
		}

		return getDefaultViewId(dom, ViewGroup.DELETED_DOC_VIEW);
	}

	/**
	 * default-view.xmlのドキュメントから既定の一覧のViewIDを読み出す.
	 *
	 * 既定のViewIDは「通常文章」と「削除済み文章」ごとに管理されている.
	 * 「通常文章」は「normal_doc_group_default-view-id」というタグで、
	 * 「削除済み文章」は「deleted_doc_group_default-view-id」というタグで、
	 * それぞれ格納されている.
	 * 「通常文章」の既定一覧のViewIDを読み出す際には、
	 * 古い「default-view-id」タグからも読み出す.
	 *
	 * 引数のViewGroupによりどちらのタグからViewIDを取得するかが決定される.
	 *
	 * @param dom
	 * @param group
	 * @return viewId
	 */
	static int getDefaultViewId(Document dom, ViewGroup group) {
		// Both default-id getters and saveKey pass their parsed document here. A null document
		// gives 0.
		if (dom == null) {
			return 0;
		}
		Element root = dom.getDocumentElement();

		if (ViewGroup.NORMAL_DOC_VIEW.equals(group)) {
			if (ELM_TABLE_VIEWS.equals(root.getNodeName())) {
				NodeList elements = root.getChildNodes();
				for (int i = 0; i < elements.getLength(); i++) {
					Node node = elements.item(i);
					// Inside a table-views root, the first child in document order that is either
					// the normal tag or the deprecated default-view-id tag wins. A root that is
					// itself default-view-id is the oldest layout and supplies the value directly.
					if (ELM_NORMAL_DOC_GROUP_DEFAULT_VIEW_ID.equals(node.getNodeName())) {
						return XmlTools.getIntValue(node);
					}
					// 通常文章と削除文章のViewIDを同じタグに格納していた古い形式も読み出す.
					if (ELM_DEPRECATED_DEFAULT_VIEW_ID.equals(node.getNodeName())) {
						return XmlTools.getIntValue(node);
					}
				}
			} else if (ELM_DEPRECATED_DEFAULT_VIEW_ID.equals(root.getNodeName())) {
				// 下位互換用
				return XmlTools.getIntValue(root);
			}
		} else {
			if (ELM_TABLE_VIEWS.equals(root.getNodeName())) {
				NodeList elements = root.getChildNodes();
				for (int i = 0; i < elements.getLength(); i++) {
					Node node = elements.item(i);
					// The deleted group reads only its own tag. The deprecated tag never supplies
					// a deleted default.
					if (ELM_DELETED_DOC_GROUP_DEFAULT_VIEW_ID.equals(node.getNodeName())) {
						return XmlTools.getIntValue(node);
					}
				}
			}
		}

		// 0 when no matching tag is found or the root is neither table-views nor default-view-id.
		return 0;
	}


	/**
	 * default-view.xmlにnormal_doc_group_default-view-id、deleted_doc_group_default-view-idの両方を出力する
	 * 
	 * 引数のViewGroupに対応する既定のViewIdを保存する。
	 * もう一方の既定のViewIdとview keyは既存の値を引き継ぐ。
	 * 
	 * @param cabinet
	 * @param viewId
	 * @param group
	 */
	public static void saveDefaultViewId(SmartCabinet cabinet, int viewId, ViewGroup group) throws SmartCabinetException {
		// Keeps the other group's default id and the key map, and replaces only the default id for
		// the given group. For example, with stored normal 10002 and deleted 10005, saving 10009
		// for DELETED_DOC_VIEW writes 10002 and 10009 with the keys unchanged.
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(
				"saveTableView-" + cabinet.getBaseDirectory() );
		try {
			lock.writeLock();
			lock.lock();

			Map<String,Integer> viewKeyIdMap = null;
			String absoluteFilename = getDefaultViewXmlAbsoluteFileName(cabinet);

			File file = new File(absoluteFilename);
			if (file.exists()) {
				// A parse failure here is rethrown wrapped with code 97, unlike the default-id
				// getters below, which return 0.
				Document originalDom = XmlTools.parse(absoluteFilename);
				viewKeyIdMap = getKeys(originalDom);
			}
			// getKeys returns null when the root is not table-views, so an old-layout file starts
			// with an empty key map.
			if (viewKeyIdMap == null) {
				viewKeyIdMap = new HashMap<String, Integer>();
			}

			// Each getter parses the file again on its own, still inside this lock.
			int norDefaultViewId = getNormalDocGroupDefaultViewId(cabinet);
			int delDefaultViewId = getDeletedDocGroupDefaultViewId(cabinet);
			if (ViewGroup.DELETED_DOC_VIEW.equals(group)) {
				delDefaultViewId = viewId;
			} else {
				norDefaultViewId = viewId;
			}

			doSaveDefaultViewIdAndKeys(cabinet, norDefaultViewId, delDefaultViewId, viewKeyIdMap);

		} catch (Exception e) {
			if ( e instanceof SmartCabinetException ) throw (SmartCabinetException) e;
			throw new SmartCabinetException(e, 97);
		} finally {
			try {
				lock.unlock();
			} catch (InterruptedException e) {
				throw new SmartCabinetException(e, 97);
			}
		}
	}

	/**
	 * 一覧のview keyでファイル内のkeyを更新する。
	 *
	 * @param tableView
	 */
	public static void saveKey(TableView tableView) throws SmartCabinetException {
		// No lock is taken here. saveTableView and deleteTableView call this while they hold the
		// cabinet lock.
		SmartCabinet cabinet = tableView.getCabinet();
		try {
			Map<String,Integer> viewKeyIdMap = null;
			String absoluteFilename = getDefaultViewXmlAbsoluteFileName(cabinet);
			File file = new File(absoluteFilename);
			int norDefaultViewId = 0;
			int delDefaultViewId = 0;
			if (file.exists()) {
				Document originalDom = XmlTools.parse(absoluteFilename);
				// Both default ids are carried over unchanged, so only the key map changes on this
				// write.
				norDefaultViewId = getDefaultViewId(originalDom, ViewGroup.NORMAL_DOC_VIEW);
				delDefaultViewId = getDefaultViewId(originalDom, ViewGroup.DELETED_DOC_VIEW);
				viewKeyIdMap = getKeys(originalDom);
				if (viewKeyIdMap == null) {
					viewKeyIdMap = new HashMap<String, Integer>();
				}
			} else {
				viewKeyIdMap = new HashMap<String, Integer>();
			}
			// update the key for the tableview
			for(String key : viewKeyIdMap.keySet()) {
				if(viewKeyIdMap.get(key).intValue() == tableView.getId()) {
					viewKeyIdMap.remove(key);
					break;
				}
			}

			// A null or empty key adds nothing, so the view is left without an entry. For example,
			// {"a"=10004, "b"=10006} with view 10006 keyed "c" becomes {"a"=10004, "c"=10006}.
			if(StringUtils.isNotEmpty(tableView.getKey())) {
				viewKeyIdMap.put(tableView.getKey(), Integer.valueOf(tableView.getId()));
			}
			doSaveDefaultViewIdAndKeys(cabinet, norDefaultViewId, delDefaultViewId, viewKeyIdMap);
		} catch (Exception e) {
			if ( e instanceof SmartCabinetException ) throw (SmartCabinetException) e;
			throw new SmartCabinetException(e, 97);
		} 
	}

	/**
	 * get the file path of default view xml
	 *
	 * @param cabinet cabinet
	 * @return default view file name
	 */
	private static String getDefaultViewXmlAbsoluteFileName(SmartCabinet cabinet) {
		// default-view.xml sits beside the .tvd files, in the directory
		// getAbsoluteBinderBaseDirectory returns.
		return new StringBuilder().append(Application.getHibikiApplication().getDataDirectory())
			  .append("/")
			  .append(cabinet.getBaseDirectory())
			  .append("/")
			  .append(DEFAULT_VIEW_XML)
			  .toString();
	}

	/**
	 * save the default view id and view key
	 *
	 * @param cabinet
	 * @param norGroupDefViewId
	 * @param delGroupDefViewId
	 * @param viewKeyIdMap
	 * @throws SmartCabinetException
	 */
	public static void saveDefaultViewIdAndKeys(SmartCabinet cabinet, int norGroupDefViewId, int delGroupDefViewId, Map<String, Integer> viewKeyIdMap)
	throws SmartCabinetException {
		// Locked public entry point. The private worker is also called directly by
		// saveDefaultViewId and saveKey, which either hold the lock already or take none.
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(
				"saveTableView-" + cabinet.getBaseDirectory() );
		try {
			lock.writeLock();
			lock.lock();
			doSaveDefaultViewIdAndKeys(cabinet, norGroupDefViewId, delGroupDefViewId, viewKeyIdMap);
		} catch (Exception e) {
			if ( e instanceof SmartCabinetException ) throw (SmartCabinetException) e;
			throw new SmartCabinetException(e, 97);
		} finally {
			try {
				lock.unlock();
			} catch (InterruptedException e) {
				throw new SmartCabinetException(e, 97);
			}
		}

	}

	/**
	 * save default id and view key
	 *
	 * @param cabinet cabinet
	 * @param norGroupDefViewId
	 * @param delGroupDefViewId
	 * @param viewKeyIdMap
	 * @throws SmartCabinetException
	 */
	private static void doSaveDefaultViewIdAndKeys(SmartCabinet cabinet
			, int norGroupDefViewId, int delGroupDefViewId, Map<String, Integer> viewKeyIdMap)
	throws SmartCabinetException {
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			// The whole file is rebuilt from the arguments, with nothing merged from what is on
			// disk. Both default ids are always written, and the views element is written even
			// when the map is null or empty.
			Document dom = domBuilder.newDocument();

			Element root = dom.createElement(ELM_TABLE_VIEWS);
			dom.appendChild(root);

			Element defaultViewId = dom.createElement(ELM_NORMAL_DOC_GROUP_DEFAULT_VIEW_ID);
			XmlTools.setTextContent(defaultViewId, String.valueOf(norGroupDefViewId));
			root.appendChild(defaultViewId);

			Element delDefaultViewId = dom.createElement(ELM_DELETED_DOC_GROUP_DEFAULT_VIEW_ID);
			XmlTools.setTextContent(delDefaultViewId, String.valueOf(delGroupDefViewId));
			root.appendChild(delDefaultViewId);

			Element views = dom.createElement(ELM_VIEWS);
			root.appendChild(views);
			if(viewKeyIdMap != null) {
				// Entries come out in HashMap iteration order, so the order of view elements is
				// not stable between writes.
				for(String key : viewKeyIdMap.keySet()) {
					Element view = dom.createElement(ELM_VIEW);
					view.setAttribute(ATTR_VIEW_KEY, key);
					view.setAttribute(ATTR_VIEW_ID, String.valueOf(viewKeyIdMap.get(key)));
					views.appendChild(view);
				}
			}

			// default-view.xml
			String absoluteFilename = getDefaultViewXmlAbsoluteFileName(cabinet);

			// Uses the same .tmp, .bak and replace sequence as saveTableView, without the
			// modification-time adjustment.
			FileOutputStream ostream = new FileOutputStream(absoluteFilename+".tmp");
			try {
				XmlTools.marshalize(ostream, dom);
			} finally {
				ostream.close();
			}

			File bak = new File(absoluteFilename+".bak");
			if (bak.exists()) {
				bak.delete();
			}
			File f = new File(absoluteFilename);
			if (f.exists()) {
				FileUtil.copyFile(absoluteFilename, absoluteFilename+".bak");
				f.delete();
			}
			FileUtil.copyFile(absoluteFilename+".tmp", absoluteFilename);
			new File(absoluteFilename+".tmp").delete();
		} catch (Exception e) {
			if ( e instanceof SmartCabinetException ) throw (SmartCabinetException) e;
			throw new SmartCabinetException(e, 97);
		}

	}

	/**
	 * Get keys into a Map
	 *
	 * @param cabinet
	 */
	public static Map<String,Integer> getKeys(SmartCabinet cabinet) {
		Document dom;

		String fileName = getDefaultViewXmlAbsoluteFileName(cabinet);
		try {
			// Null when the file is missing or unreadable, and also, through the overload, when
			// the root is not table-views.
			dom = XmlTools.parse(fileName);
		} catch (Exception e) {
			return null;
		}
		return getKeys(dom);
	}

	/**
	 * Only element children of the views element that carry both id and key are taken. A later
	 * duplicate key overwrites an earlier one. A non-numeric id throws NumberFormatException to
	 * the caller, which the cabinet overload does not catch.
	 */
	private static Map<String,Integer> getKeys(Document dom) {
		if (dom == null) {
			return null;
		}
		Element root = dom.getDocumentElement();
		if (!ELM_TABLE_VIEWS.equals(root.getNodeName())) {
			return null;
		}
		NodeList elements = root.getChildNodes();
		Map<String,Integer> viewKeyIdMap = new HashMap<String,Integer>();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (ELM_VIEWS.equals(node.getNodeName())) {
				NodeList views = node.getChildNodes();
				for(int j = 0; j < views.getLength(); j++) {
					Node viewNode = views.item(j);
					if (viewNode.getNodeType() == Node.ELEMENT_NODE) {
						Element viewElement = (Element)viewNode;
						if(viewElement.hasAttribute(ATTR_VIEW_ID) && viewElement.hasAttribute(ATTR_VIEW_KEY) ) {
							viewKeyIdMap.put(viewElement.getAttribute(ATTR_VIEW_KEY), Integer.parseInt(viewElement.getAttribute(ATTR_VIEW_ID)));
						}
					}
				}
			}
		}
		return viewKeyIdMap;
	}

	/**
	 * Get a view with specified key
	 * @param cabinet
	 * @param key
	 * @return
	 */
	public static TableView getViewByKey(SmartCabinet cabinet, String key)
			throws SmartCabinetException {
		// Null when the key is unknown. Otherwise the view is loaded, and that load can still
		// return null if its file is unreadable.
		Integer id = findViewIdByKey(cabinet, key);
		if(id == null) {
			return null;
		}
		return loadTableView(cabinet, id);
	}

	/**
	 * retrieve the table view id by key
	 * 
	 * @param cabinet the cabinet containing the view
	 * @param key the view key
	 * @return the id of view
	 */
	public static Integer findViewIdByKey(SmartCabinet cabinet, String key) {
		// A null cabinet or key, or an unreadable default-view.xml, gives null rather than an
		// exception.
		if(cabinet == null || key == null) {
			return null;
		}
		Map<String, Integer> keyIdMap = getKeys(cabinet);
		if(keyIdMap == null) {
			return null;
		}
		Integer id = keyIdMap.get(key);
		return id;
	}

	/**
	 * Get the key of a view with specified ID.
	 *
	 * @param cabinet
	 * @param id
	 * @return
	 */
	public static String getKey(SmartCabinet cabinet, int id) {
		// Walks the same views structure as getKeys but returns the key of the first entry in
		// document order whose id matches, or null. A non-numeric id on an entry met before a
		// match throws NumberFormatException.
		Document dom;
		String fileName = getDefaultViewXmlAbsoluteFileName(cabinet);
		try {
			dom = XmlTools.parse(fileName);
		} catch (Exception e1) {
			return null;
		}
		if (dom == null) {
			return null;
		}
		Element root = dom.getDocumentElement();
		if (!ELM_TABLE_VIEWS.equals(root.getNodeName())) {
			return null;
		}
		NodeList elements = root.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (ELM_VIEWS.equals(node.getNodeName())) {
				NodeList views = node.getChildNodes();
				for(int j = 0; j < views.getLength(); j++) {
					Node viewNode = views.item(j);
					if (viewNode.getNodeType() == Node.ELEMENT_NODE) {
						Element viewElement = (Element)viewNode;
						if(viewElement.hasAttribute(ATTR_VIEW_ID) && viewElement.hasAttribute(ATTR_VIEW_KEY) ) {
							if(Integer.parseInt(viewElement.getAttribute(ATTR_VIEW_ID)) == id) {
								return viewElement.getAttribute(ATTR_VIEW_KEY);  
							}
						}
					}
				}
			}
		}
		return null;
	}
}
