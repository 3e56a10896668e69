/*
 * Reads and writes table-view definitions kept as XML ".tvd" files in a cabinet's binder
 * directory, turning each file into a TableViewImpl and back. Loading goes from loadTableView,
 * which resolves the path and parses the file, to parseTableViewXml, which maps root attributes
 * and child elements onto the view and resolves columns through parseXmlColumn and
 * parseXmlAggregatedColumn. Saving goes the other way: saveTableView takes a per-cabinet lock,
 * checks that the view key is unique, assigns an id to a new view, builds the DOM through
 * buildDomTree and its append helpers, and swaps the file in through a temporary copy and a
 * backup. The history view uses the same path under a fixed file name with id 0. Directory paths,
 * key maps and default-view ids are handled by the same-named class in the impl.tview package,
 * which this class calls for those.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewAggregatedColumnImpl;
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
 * TableView DAO Class
 * 
 */
public class TableViewDAO {
    /**
     * Shared by all static methods, for parse and I/O errors and for load timings at trace level.
     */
    private static Log log = LogFactory.getLog(TableViewDAO.class);

    /**
     * Names of child elements under the table-view root; parseTableViewXml matches child node
     * names against these and buildDomTree writes them back under the same names.
     */
    public static final String ELM_COUNT_EACH_PAGE = "countEachPage";
    public static final String ELM_PAGE_NUMBER_LOCATION = "page-number-location";
    public static final String DEFAULT_VIEW_XML = "default-view.xml";
    public static final String ELM_DISPLAY_NUM_RESULTS = "display-num-results";
    public static final String ELM_DEFAULT_SORT_LIST = "default-sort-list";
    /**
     * Read both as a child of default-sort-list and as a top-level element directly under the
     * root.
     */
    public static final String ELM_DEFAULT_SORT_ITEM = "default-sort";
    public static final String ELM_TREE_SORT_LIST = "tree-sort-list";
    public static final String ELM_TREE_SORT_ITEM = "tree-sort";
    public static final String ELM_BULK_OPERATION_BUTTON = "bulk-operation-button";
    public static final String ELM_BULK_OPERATION_RECORDS = "bulk-operation-records";
    public static final String ELM_BULK_OPERATION_BULKFIRE = "bulk-operation-bulkFire";
    public static final String ELM_BULK_OPERATION_GROUPS = "bulk-operation-groups";
    public static final String ELM_BULK_OPERATION_BUTTONS = "bulk-operation-buttons";
    public static final String ELM_INFO_ICON_ENABLE = "info-icon-enable";
    public static final String ELM_GRAPH_ICON_ENABLE = "graph-icon-enable";
    public static final String ELM_PRINTER_ICON_ENABLE = "printer-icon-enable";
    public static final String ELM_CSVEXPORT_BUTTON_ENABLE = "csv-export-button-enable";
    public static final String ELM_USE_CACHE_TABLE_ENABLE = "use-cache-table";
    public static final String ELM_LAZY_SEARCH_ENABLE = "lazy-search";
    /**
     * Despite the ATTR_ prefix, this one and ATTR_DESCRIPTION are used as element names for the
     * name and description text, not as attributes.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_TREE_TYPE = "tree-type";
    public static final String ATTR_TREE_WIDTH = "tree-width";
    public static final String ATTR_TREE_HEIGHT = "tree-height";
    public static final String ATTR_TREE_INHERIT_PATH = "tree-inherit-path";
    public static final String ATTR_WORK_SETTING = "work-setting";
    /**
     * Read from the root element, while ATTR_TREE_CATEGORY_ID holds the same string but is read
     * from each tree-sort element.
     */
    public static final String ATTR_CATEGORY_ID = "category-ID";
    public static final String ATTR_CATEGORY_KIND = "category-KIND";
    public static final String ATTR_TREE_REC_KEY = "tree-rec-key";
    /**
     * Also used on default-sort elements; the parser maps "asc" (any case) to false and every
     * other value to true, and the writer maps true back to "desc".
     */
    public static final String ATTR_TREE_SORT_ORDER = "sort-order";
    public static final String ATTR_TREE_CATEGORY_ID = "category-ID";
    /**
     * When present on the root, the parser sets the button place flag to 1, and the writer emits
     * this attribute only while that flag is non-zero.
     */
    public static final String ATTR_BTN_DSP_PLC = "button-disp-place";
    /** デフォルト組織を表す属性 */
    public static final String ATTR_DEFAULT_ORGANIZATION = "default-organization";

    /**
     * Read as an attribute of the bulk-operation-button element, not of the root.
     */
    public static final String ATTR_BTN_ENABLE = "button-enable";
    public static final String ATTR_ALLOW_EDIT = "allow-edit";

    // ツリー設定初期値の列挙
    public static final String TREE_WIDTH_DEFAULT = "250";
    /**
     * Width and height limits for the tree pane; the parser stores the raw attribute string and
     * does not compare it with these bounds.
     */
    public static final int TREE_WIDTH_MIN = 100;
    public static final int TREE_WIDTH_MAX = 9999;
    public static final String TREE_HEIGHT_DEFAULT = "720";
    public static final int TREE_HEIGHT_MIN = 100;
    public static final int TREE_HEIGHT_MAX = 9999;
    public static final boolean TREE_INHERIT_PATH_DEFAULT = true;

    /** 履歴ビューの固定ID */
    public static final String HISTORY_VIEW_ID = "history";

    /** 行番号表示モード */
    public static final String ELM_SHOW_ROW_NUMBER_MODE = "show-row-number-mode";

    /** 操作ボタン位置(リスト用) */
    public static final String ELM_SHOW_OPERATION_POSITION_LIST = "showOperationPositionList";

    /** 操作ボタン位置(選択用) */
    public static final String ELM_SHOW_OPERATION_POSITION_SELECT = "showOperationPositionSelect";

    /** ヘッダ行固定 */
    public static final String ELM_FREEZE_HEADER = "freezeHeader";

    /**
     * Loads a numbered view from "<id>.tvd"; for id 12 it reads "12.tvd". The id parsed from the
     * name is set again here, and null comes back when the file cannot be read.
     */
    static TableViewImpl loadTableView(SmartCabinet cabinet, int id)
            throws SmartCabinetException {
        String defFilename = String.valueOf(id) + ".tvd";

        TableViewImpl tv = loadTableView(cabinet, defFilename);
        if (tv == null) {
            return null;
        }
        tv.setId(id);
        return tv;
    }

    /**
     * Non-history variant, so the file name must be a number followed by ".tvd" or the result is
     * null.
     */
    static TableViewImpl loadTableView(SmartCabinet cabinet,
            String defFilename) throws SmartCabinetException {
        return loadTableView(cabinet, defFilename, false);
    }

    /**
     * Main loader. For history views the id stays 0; otherwise the id comes from the file name. It
     * returns null when the name is not numeric or the XML cannot be read. A wrong root element
     * surfaces as SmartCabinetException, and numeric attributes that fail Integer.parseInt surface
     * as NumberFormatException.
     */
    static TableViewImpl loadTableView(SmartCabinet cabinet,
            String defFilename, boolean forHistory) throws SmartCabinetException {
        // The start time is taken only at trace level, matching the same check in the finally
        // block that logs the elapsed time.
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        int id = 0;
        if (!forHistory) {
            try {
                // Drops the last four characters whatever they are, so "12.tvd" gives 12 and
                // "abc.tvd" throws NumberFormatException, which turns into a null result.
                id = Integer.parseInt(defFilename.substring(0, defFilename
                        .length()
                        - ".tvd".length()));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        try {

            // The absolute path is the impl DAO's binder base directory joined with the given file
            // name by "/".
            String filename = jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.getAbsoluteBinderBaseDirectory(cabinet)
                    + "/" + defFilename;
            Document dom = null;
            try {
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

            // SAX, I/O and parser-configuration failures all end here as null, so getAllViews
            // simply skips such files instead of failing the whole listing.
            if (dom == null) {
                log.error("Failed to load TableView definition file: "
                        + filename);
                return null;
            }

            // The XML does not carry the id, file name or key, so they are filled in after
            // parsing; the key comes from the impl DAO for the cabinet and id (id 0 for history
            // views).
            TableViewImpl tv = parseTableViewXml(cabinet, dom);
            tv.setId(id);
            tv.setDefinitionFilename(defFilename);
            tv.setKey(jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.getKey(cabinet, id));
            return tv;
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#loadTableView() takes "
                        + (System.currentTimeMillis() - beginTime) + "[ms]");
            }
        }
    }

    /**
     * Builds a view from the DOM in two steps. Root attributes come first, with defaults for tree
     * size, button place, restriction and display. Then a single pass over the direct child
     * elements fills names, paging, columns, sort lists and flags. A fallback step finally makes
     * sure at least one default sort exists.
     */
    @SuppressWarnings("unchecked")
    private static TableViewImpl parseTableViewXml(SmartCabinet cabinet,
            Document dom) throws SmartCabinetException {
        boolean isRowNumSetted = false;
        TableViewImpl tableView = new TableViewImpl(cabinet);

        Element top = dom.getDocumentElement();
        // Any other root element aborts the load with an exception rather than a null result.
        if (!"table-view".equals(top.getNodeName())) {
            throw new SmartCabinetException(
                    "root element must be 'table-view'");
        }

        tableView.setProperties(XmlTools.getPropertiesContent(top));

        // Holds the comma-joined filter ids that buildDomTree writes; the setter receives the raw
        // string.
        if (top.hasAttribute("filters")) {
            tableView.setFilterIdList(top
                    .getAttribute("filters"));
        }

        // Only "AND" in any case gives operator 1; "OR" and any other text give 0, which
        // buildDomTree writes back as "OR".
        if (top.hasAttribute("filter-operator")) {
            String strOp = top
                    .getAttribute("filter-operator");
            if ("AND".equalsIgnoreCase(strOp)) {
                tableView.setFilterOperator(1);
            } else {
                tableView.setFilterOperator(0);
            }
        }

        if (top.hasAttribute(ATTR_TREE_TYPE)) {
            tableView.setTreeType(Integer.parseInt(top
                    .getAttribute(ATTR_TREE_TYPE)));
        }

        // Tree width and height stay strings; absent attributes fall back to "250" and "720".
        if (top.hasAttribute(ATTR_TREE_WIDTH)) {
            tableView.setTreeWidth(top.getAttribute(ATTR_TREE_WIDTH));
        } else {
            tableView.setTreeWidth(TREE_WIDTH_DEFAULT);
        }

        if (top.hasAttribute(ATTR_TREE_HEIGHT)) {
            tableView.setTreeHeight(top.getAttribute(ATTR_TREE_HEIGHT));
        } else {
            tableView.setTreeHeight(TREE_HEIGHT_DEFAULT);
        }
        // Boolean.valueOf yields true only for "true" in any case; without the attribute the view
        // keeps its own default.
        if (top.hasAttribute(ATTR_TREE_INHERIT_PATH)) {
            tableView.setTreeInheritPath(Boolean.valueOf(top
                    .getAttribute(ATTR_TREE_INHERIT_PATH)));
        }

        if (top.hasAttribute(ATTR_WORK_SETTING)) {
            tableView.setWorkSetting(Integer.parseInt(top
                    .getAttribute(ATTR_WORK_SETTING)));
        }

        if (top.hasAttribute(ATTR_CATEGORY_ID)) {
            tableView.setCategoryID(Integer.parseInt(top
                    .getAttribute(ATTR_CATEGORY_ID)));
        }

        if (top.hasAttribute(ATTR_CATEGORY_KIND)) {
            tableView.setCategoryKbn(Integer.parseInt(top
                    .getAttribute(ATTR_CATEGORY_KIND)));
        }

        if (top.hasAttribute(ATTR_DEFAULT_ORGANIZATION)) {
            tableView.setDefaultOrganization(top.getAttribute(ATTR_DEFAULT_ORGANIZATION));
        }

        // Normalises the tree record key to "i<cabinetId>_<rest>". With cabinet 5, "37" becomes
        // "i5_37", and "i3_37" is cut after its first underscore to become "i5_37". "null" has no
        // underscore, so indexOf gives -1, substring(0) keeps it whole, and the result is
        // "i5_null". buildDomTree strips everything up to the first underscore again on save.
        if (top.hasAttribute(ATTR_TREE_REC_KEY)) {
            String treeReckey = top.getAttribute(ATTR_TREE_REC_KEY);
            if (treeReckey.equals("null") || treeReckey.indexOf("_") >= 0) {
                String itemId = treeReckey.substring(treeReckey.indexOf("_")
                        + 1);
                treeReckey = "i" + cabinet.getId() + "_" + itemId;
            } else
                treeReckey = "i" + cabinet.getId() + "_" + treeReckey;
            tableView.setTreeRecKey(treeReckey);
        }

        if (top.hasAttribute("level")) {
            tableView.setSortLevel(Integer.parseInt(top.getAttribute("level")));
        }

        // Without the attribute the place falls back to "bottom" and the flag keeps its default,
        // so the attribute is not written on save unless the flag was set elsewhere.
        if (top.hasAttribute(ATTR_BTN_DSP_PLC)) {
            tableView.setBtnDispPlaceFlag(1);
            tableView.setBtnDispPlaceStr(top.getAttribute(ATTR_BTN_DSP_PLC));
        } else {
            tableView.setBtnDispPlaceStr("bottom");
        }

        // Both viewer-accounts and viewer-groups feed setViewerGroups. When both are present,
        // viewer-groups wins because it is applied second, and the flag is reset to 0 only when
        // neither attribute exists. On save only viewer-groups is written.
        if (top.hasAttribute("viewer-accounts")) {
            tableView.setRestrictedFlag(1);
            tableView.setViewerGroups(top.getAttribute("viewer-accounts"));
        } else {
            tableView.setRestrictedFlag(0);
        }

        if (top.hasAttribute("viewer-groups")) {
            tableView.setRestrictedFlag(1);
            tableView.setViewerGroups(top.getAttribute("viewer-groups"));
        } else if (!top.hasAttribute("viewer-accounts")) {
            tableView.setRestrictedFlag(0);
        }

        // Missing display means visible; parseBoolean treats any text other than "true" in any
        // case as false.
        if (top.hasAttribute("display")) {
            tableView.setDisplay(Boolean.parseBoolean(top
                    .getAttribute("display")));
        } else {
            tableView.setDisplay(true);
        }

        if (top.hasAttribute("upd-date")) {
            tableView.setUpdDate(DateUtil.parseDateString(top
                    .getAttribute("upd-date")));
        }
        if (top.hasAttribute("upd-account")) {
            tableView.setUpdAccountId(Integer.parseInt(top
                    .getAttribute("upd-account")));
        }
        if (top.hasAttribute("reg-date")) {
            tableView.setRegDate(DateUtil.parseDateString(top
                    .getAttribute("reg-date")));
        }
        if (top.hasAttribute("reg-account")) {
            tableView.setRegAccountId(Integer.parseInt(top
                    .getAttribute("reg-account")));
        }
        // Only the exact string of DELETED_DOC_VIEW selects the deleted group, and any other value
        // selects the normal group. This must run before the common-column map is built, because
        // isDeletedGroup decides whether that map includes the deletion-info column.
        if (top.hasAttribute("view-group")) {
            if (StringUtils.equals(TableView.ViewGroup.DELETED_DOC_VIEW.toString(), top.getAttribute("view-group"))) {
                tableView.setGroup(TableView.ViewGroup.DELETED_DOC_VIEW);
            } else {
                tableView.setGroup(TableView.ViewGroup.NORMAL_DOC_VIEW);
            }
        }

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        // Common columns keyed by column key, used by parseXmlColumn to resolve type-0 columns.
        Map<String, TableViewColumn> map = tvf
                .getCommonColumnsMap(new CommonColumnOption()
                        .setNeedDelInfoColumn(tableView.isDeletedGroup()));

        // clear columns
        tableView.getColumnList().clear();

        // Becomes true as soon as a default-sort-list, default-sort or tree-sort-list element is
        // seen, and decides whether the fallback scan after the loop runs.
        boolean hasList = false;
        NodeList elements = top.getChildNodes();
        // getChildNodes returns direct children only; text, whitespace and comment nodes are
        // skipped by the type check.
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String nodeName = node.getNodeName();
            if (ATTR_NAME.equals(nodeName)) {
                try {
                    tableView.setName(XmlTools.getTextContent(node));
                } catch (SmartCabinetException e) {
                    // 名前は空のままとする
                }
            } else if (ATTR_DESCRIPTION.equals(nodeName)) {
                tableView.setDescription(XmlTools.getTextContent(node));
            } else if (ELM_COUNT_EACH_PAGE.equals(nodeName)) {
                // A page size of 0 or less is ignored and the view keeps its default; non-numeric
                // text throws NumberFormatException.
                int pageSize = Integer.parseInt(XmlTools.getTextContent(node));
                if(pageSize > 0){
                    tableView.setPageSize(pageSize);
                }
            } else if (ELM_PAGE_NUMBER_LOCATION.equals(nodeName)) {
                tableView.setPageNumberLocation(Integer
                        .parseInt(XmlTools.getTextContent(node)));
            } else if ("column".equals(nodeName)) {
                // A column is dropped when parseXmlColumn returns null. A column whose form item
                // has mode 2 is also dropped when MasterReferItemWrapper reports it as not valid.
                TableViewColumn column = parseXmlColumn(
                        tableView,
                        node,
                        map);
                if (column != null) {
                    FormItem item = column
                            .getFormItem();
                    if (item != null
                            && item.getMode() == 2
                            && !MasterReferItemWrapper
                            .instance(item)
                            .isValid()) {
                        // 無効な参照項目は無視する
                    } else {
                        tableView.getColumnList().add(
                                column);
                    }
                }
            } else if (ELM_DISPLAY_NUM_RESULTS.equals(nodeName)) {
                // When the element's value cannot be read as a boolean, XmlTools falls back to the
                // given default of true.
                boolean booleanValue = XmlTools.getBooleanValue(node, true);
                tableView.setDisplayNumberOfRecords(booleanValue);
            } else if ("searchable-columns".equals(nodeName)) {
                // Each searchable-columns element describes one column, which is kept only when
                // SmartdbUtil accepts its form item as searchable.
                TableViewColumn column = parseXmlColumn(
                        tableView, node, map);
                if (column != null && SmartdbUtil.isSearchableItem(column.getFormItem())) {
                    tableView.getSearchableColumnList().add(column);
                }
            } else if ("aggregated-columns".equals(nodeName)) {
                // Each aggregated-columns element gives one aggregate. It is kept only when it
                // could be built and SmartdbUtil accepts its item as aggregatable.
                TableViewAggregatedColumnImpl column = parseXmlAggregatedColumn(
                        cabinet, node);
                if (column != null && SmartdbUtil.isAggregatableItem(column.getItem())) {
                    tableView.getAggregatedColumnList().add(column);
                }
            } else if (ELM_SHOW_ROW_NUMBER_MODE.equals(nodeName)) {
                String showRowNumberMode = XmlTools.getTextContent(node);
                tableView.setShowRowNumberMode(showRowNumberMode);
            } else if (ELM_SHOW_OPERATION_POSITION_LIST.equals(nodeName)) {
                String showOperationPositionList = XmlTools.getTextContent(node);
                tableView.setShowOperationPositionList(showOperationPositionList);
            } else if (ELM_FREEZE_HEADER.equals(nodeName)) {
                boolean fh = XmlTools.getBooleanValue(node, false);
                tableView.setFreezeHeader(fh);
            } else if (ELM_SHOW_OPERATION_POSITION_SELECT.equals(nodeName)) {
                String showOperationPositionSelect = XmlTools.getTextContent(node);
                tableView.setShowOperationPositionSelect(showOperationPositionSelect);
            } else if (ELM_DEFAULT_SORT_LIST.equals(nodeName)) {
                // Reads the ordered default sorts. tempcolumn holds the previously accepted
                // column, so only back-to-back repeats of the same key are skipped: keys A, A, B,
                // A add A, B, A. The first accepted entry also becomes the view's single default
                // sort column and order.
                hasList = true;
                Element defaultElement;
                NodeList defaultSortElements = node.getChildNodes();
                TableViewColumn tempcolumn = null;
                for (int j = 0; j < defaultSortElements.getLength(); j++) {
                    Node defaultSortElement = defaultSortElements
                            .item(j);
                    if (defaultSortElement.getNodeType() == Node.ELEMENT_NODE) {
                        defaultElement = (Element) defaultSortElement;
                        if (ELM_DEFAULT_SORT_ITEM
                                .equals(defaultSortElement
                                        .getNodeName())) {
                            TableViewColumn column = parseXmlColumn(
                                    tableView,
                                    defaultSortElement,
                                    map);
                            if (column != null
                                    && SmartdbUtil
                                            .isSortableItem(column
                                                    .getFormItem())
                                    && (tempcolumn == null || !tempcolumn
                                            .getKey().equals(
                                                    column.getKey()))) {

                                // Order true stands for descending, per the comments below, and is
                                // used when the sort-order attribute is missing.
                                boolean order = true;
                                if (defaultElement
                                        .hasAttribute(ATTR_TREE_SORT_ORDER)) {
                                    String strSort = defaultElement
                                            .getAttribute(ATTR_TREE_SORT_ORDER);
                                    if ("asc".equalsIgnoreCase(strSort)) {
                                        order = false; // 昇順
                                    } else {
                                        order = true; // 降順
                                    }
                                }

                                tableView.addDefaultSort(column, order);
                                // isFirst is taken before tempcolumn is overwritten; once
                                // tempcolumn is non-null no later entry can replace the default
                                // sort column.
                                boolean isFirst = tempcolumn == null;
                                tempcolumn = column;
                                // リストの先頭をデフォルトのソート列として保持する
                                if (isFirst) {
                                    tableView
                                            .setDefaultSortColumnOrder(order);
                                    tableView
                                            .setDefaultSortColumn(column);
                                }
                            }
                        }
                    }
                }
            } else if (ELM_DEFAULT_SORT_ITEM.equals(nodeName)) {
                // Handles default-sort placed directly under the root. Each accepted one is added
                // and overwrites the default sort column and order, so the last accepted element
                // ends up as the default column.
                hasList = true;
                TableViewColumn column = parseXmlColumn(
                        tableView, node, map);
                Element defaultElement = (Element) node;
                if (column != null && SmartdbUtil.isSortableItem(column.getFormItem())) {

                    boolean order = true;
                    if (defaultElement
                            .hasAttribute(ATTR_TREE_SORT_ORDER)) {
                        String strSort = defaultElement
                                .getAttribute(ATTR_TREE_SORT_ORDER);
                        if ("asc".equalsIgnoreCase(strSort)) {
                            order = false; // 昇順
                        } else {
                            order = true; // 降順
                        }
                    }
                    tableView.addDefaultSort(column, order);
                    tableView.setDefaultSortColumnOrder(order);
                    tableView.setDefaultSortColumn(column);
                }
            } else if (ELM_TREE_SORT_LIST.equals(nodeName)) {
                // Reads tree-level sorts, keeping only columns SmartdbUtil reports as usable in a
                // tree.
                hasList = true;
                NodeList treeSortElements = node.getChildNodes();
                for (int j = 0; j < treeSortElements.getLength(); j++) {
                    Node treeSortElement = treeSortElements
                            .item(j);
                    if (treeSortElement.getNodeType() == Node.ELEMENT_NODE) {
                        Element treeElement = (Element) treeSortElement;
                        if (ELM_TREE_SORT_ITEM.equals(treeElement
                                .getNodeName())) {
                            TableViewColumn column = parseXmlColumn(
                                    tableView,
                                    treeSortElement,
                                    map);
                            if (column != null
                                    && SmartdbUtil
                                            .isTreeUsableItem(column
                                                    .getFormItem())) {

                                boolean order = true;
                                if (treeElement
                                        .hasAttribute(ATTR_TREE_SORT_ORDER)) {
                                    String strSort = treeElement
                                            .getAttribute(ATTR_TREE_SORT_ORDER);
                                    if ("asc".equalsIgnoreCase(strSort)) {
                                        order = false; // 昇順
                                    } else {
                                        order = true; // 降順
                                    }
                                }

                                // With category-ID present the three-argument addTreeSort is used;
                                // Integer.valueOf throws NumberFormatException on non-numeric
                                // text.
                                if (treeElement
                                        .hasAttribute(ATTR_TREE_CATEGORY_ID)) {
                                    String strCategoryID = treeElement
                                            .getAttribute(ATTR_TREE_CATEGORY_ID);
                                    tableView.addTreeSort(column, order,
                                            Integer.valueOf(strCategoryID)
                                                    .intValue());
                                } else {
                                    tableView.addTreeSort(column, order);
                                }
                            }
                        }
                    }
                }
            } else if (ELM_BULK_OPERATION_BUTTON.equals(nodeName)) {
                // Reads the button-enable attribute through the attribute map; Boolean.valueOf
                // gives true only for "true" in any case.
                Boolean isBulkOperationButtonVisible = Boolean
                        .valueOf(node.getAttributes()
                                .getNamedItem(ATTR_BTN_ENABLE)
                                .getNodeValue());
                tableView.setBulkOperationButtonVisible(isBulkOperationButtonVisible);
            } else if (ELM_BULK_OPERATION_RECORDS.equals(nodeName)) {
                // Counts of 0 or less are ignored and the view keeps its default; buildDomTree
                // always writes the current count back.
                int bulkOperationRecords = Integer.parseInt(XmlTools.getTextContent(node));
                if(bulkOperationRecords > 0){
                    tableView.setBulkOperationRecords(bulkOperationRecords);
                }
            } else if (ELM_BULK_OPERATION_BULKFIRE.equals(nodeName)) {
                // Reads allow-edit from the attributes of bulk-operation-bulkFire, as written by
                // appendBulkOperationBulkFire.
                tableView.setCanDoEditWhenBulkFire(Boolean.valueOf((node.getAttributes()
                        .getNamedItem(ATTR_ALLOW_EDIT)
                        .getNodeValue())));
            } else if (ELM_BULK_OPERATION_BUTTONS.equals(nodeName)) {
                tableView.setBulkOperationButtons(XmlTools.getTextContent(node));
            } else if (ELM_BULK_OPERATION_GROUPS.equals(nodeName)) {
                tableView.setBulkOperationGroups(XmlTools.getTextContent(node));
            } else if (ELM_INFO_ICON_ENABLE.equals(nodeName)) {
                // These four icon flags use parseBoolean on the text, so empty or unexpected text
                // gives false.
                tableView.setDisplayInfoIcon(Boolean.parseBoolean(XmlTools.getTextContent(node)));
            } else if (ELM_GRAPH_ICON_ENABLE.equals(nodeName)) {
                tableView.setDisplayGraphIcon(Boolean.parseBoolean(XmlTools.getTextContent(node)));
            } else if (ELM_PRINTER_ICON_ENABLE.equals(nodeName)) {
                tableView.setDisplayPrinterIcon(Boolean.parseBoolean(XmlTools.getTextContent(node)));
            } else if (ELM_CSVEXPORT_BUTTON_ENABLE.equals(nodeName)) {
                tableView.setDisplayCSVExportButton(Boolean.parseBoolean(XmlTools.getTextContent(node)));
            } else if (ELM_USE_CACHE_TABLE_ENABLE.equals(nodeName)) {
                // Both flags fall back to false when the element's value cannot be read as a
                // boolean.
                tableView.setUseCacheTable(XmlTools.getBooleanValue(node, false));
            } else if (ELM_LAZY_SEARCH_ENABLE.equals(nodeName)) {
                tableView.setLazySearch(XmlTools.getBooleanValue(node, false));
            }
        }
        // Runs only when the loop met none of the three sort elements. It rescans the root for
        // top-level default-sort elements and adds each accepted one without touching the default
        // sort column.
        if(!hasList){
            Element element;
            elements = top.getChildNodes();
            for (int i = 0; i < elements.getLength(); i++) {
                Node node = elements.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                element = (Element) node;
                String nodeName = node.getNodeName();
                if (ELM_DEFAULT_SORT_ITEM.equals(nodeName)) {
                    TableViewColumn column = parseXmlColumn(
                            tableView, node, map);
                    if (column != null && SmartdbUtil.isSortableItem(column.getFormItem())) {

                        boolean order = true;
                        if (element
                                .hasAttribute(ATTR_TREE_SORT_ORDER)) {
                            String strSort = element
                                    .getAttribute(ATTR_TREE_SORT_ORDER);
                            if ("asc".equalsIgnoreCase(strSort)) {
                                order = false; // 昇順
                            } else {
                                order = true; // 降順
                            }
                        }
                        tableView.addDefaultSort(column, order);
                    }
                }
            }
        }
        // When no sort survived, for example because every default-sort item is no longer
        // sortable, the update-date column sorted descending (true) is added so the view always
        // has one sort.
        if (tableView.getDefaultSortListSize() == 0) {
            tableView.addDefaultSort(TableViewFactoryImpl.createUpdDateColumn(), true);
        }

        return tableView;
    }

    /**
     * Resolves one column element by its "type" attribute and returns null when that attribute is
     * missing. Type 0 is looked up by key, first in the common-column map, then among
     * document-like columns when the key contains "documentLike_", and otherwise a bare column
     * carrying the key is created. Type 1 needs a form and an item-id naming an existing,
     * non-NullItem item. Every other type returns null.
     */
    private static TableViewColumn parseXmlColumn(
            TableView tableView,
            Node node,
            Map<String, TableViewColumn> map) throws SmartCabinetException {
        Element elmColumn = (Element) node;
        if (!elmColumn.hasAttribute("type")) {
            return null;
        }

        SmartForm form = tableView.getCabinet().getForm();
        TableViewColumn column = null;
        // A non-numeric type throws NumberFormatException; only 0 and 1 produce a column.
        int type = Integer.parseInt(elmColumn
                .getAttribute("type"));
        switch (type) {
        case 0:
            String key = elmColumn
                    .getAttribute("key");
            column = map.get(key);
            if (column == null) {
                if (key.contains("documentLike_")) {
                    // Builds a key-to-column map from the factory's document-like columns on every
                    // such call; an unmatched key leaves column null.
                    Map<String, TableViewColumn> documentLikeMap = tableView.getCabinet().getManager().getTableViewFactory()
                            .getDocumentLikeColumns(form).stream()
                            .collect(Collectors.toMap(TableViewColumn::getKey, Function.identity()));
                    column = documentLikeMap.get(key);
                } else {
                // Unknown non-document-like keys still yield a column, so the key is kept and
                // written back on save.
                column = new TableViewColumnImpl(tableView.getCabinet());
                column.setType(0);
                column.setKey(key);
                }
            }
            break;

        case 1:
            if (form != null) {
                column = new TableViewColumnImpl(tableView.getCabinet());

                // The item-id is parsed outside the try, so a bad number propagates as
                // NumberFormatException instead of giving null.
                int itemId = Integer.parseInt(elmColumn
                        .getAttribute("item-id"));

                try {
                    // A missing item, a NullItem or any exception from findItem leaves null, and
                    // callers then skip the column.
                    FormItem formItem = form.findItem(itemId);
                    if (formItem == null || formItem instanceof NullItem) {
                        column = null;
                    } else {
                        column.setFormItem(formItem);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    column = null;
                }
            }
            break;

        default:
            break;

        }

        // The parsed type is set on whichever column is returned, including one taken from the
        // common-column map.
        if (column != null) {
            column.setType(type);
        }

        return column;
    }

    /**
     * Builds an aggregate from an element's item-id, title, type and digits; without item-id the
     * result is null. The type defaults to "sum" and digits stays -1 when absent. For example,
     * item-id="8" with no other attributes and item 8 a NumberItem gives a "sum" aggregate with
     * digits -1 and title null.
     */
    private static TableViewAggregatedColumnImpl parseXmlAggregatedColumn(
            SmartCabinet cabinet, Node node) {
        Element elmColumn = (Element) node;
        if (!elmColumn.hasAttribute("item-id")) {
            return null;
        }

        SmartForm form = cabinet.getForm();
        Map<Integer, FormItem> itemMap = form.getItemMap();
        // A non-numeric item-id throws NumberFormatException; an id missing from the form's item
        // map gives null.
        int itemId = Integer.parseInt(elmColumn
                .getAttribute("item-id"));
        FormItem item = itemMap.get(itemId);
        String title = null;
        String type = null;
        int digits = -1;
        if (elmColumn.hasAttribute("title")) {
            title = elmColumn.getAttribute("title");
        }
        if (elmColumn.hasAttribute("type")) {
            type = elmColumn.getAttribute("type");
        } else {
            type = "sum"; // デフォルトは"合計"
        }
        if (elmColumn.hasAttribute("digits")) {
            digits = Integer.parseInt(elmColumn
                    .getAttribute("digits"));
        }

        // Only a NumberItem, or a DynaChangeableLabelItem whose data type is 1, produces an
        // aggregate; every other item type yields null.
        if (item != null) {
            // 集計判断：① 数値型フィールド、② 計算フィールド（計算結果が数値）
            if (item instanceof NumberItem) {
                return createAggregatedColumnObject(form, itemId, type, title, digits);
            } else if (item instanceof DynaChangeableLabelItem
                    && ((DynaChangeableLabelItem) item).getDataType() == 1) {
                return createAggregatedColumnObject(form, itemId, type, title, digits);
            }
        }
        return null;
    }

    /**
     * 集計オブジェクトを生成する
     * @param form
     * @param itemId
     * @param type
     * @param title
     * @param digits
     * @return
     */
    private static TableViewAggregatedColumnImpl createAggregatedColumnObject(SmartForm form, int itemId,
            String type, String title, int digits) {
        // Constructor failures are logged and turned into null, which the caller's null check then
        // drops from the aggregate list.
        try {
            TableViewAggregatedColumnImpl aggregatedColumn = new TableViewAggregatedColumnImpl(form);
            aggregatedColumn.setItemId(itemId);
            aggregatedColumn.setTitle(title);
            aggregatedColumn.setType(type);
            aggregatedColumn.setDigits(digits);
            return aggregatedColumn;
        } catch (SmartCabinetException e) {
            log.error(e.getMessage(), e);
            return null; // ここでは null を返す（エラーにはしない）
        }
    }

    /**
     * Non-history save: a view with id 0 gets a new id and file name.
     */
    static void saveTableView(TableViewImpl tableView, Account updAccount,
            boolean withUpd) throws SmartCabinetException {
        saveTableView(tableView, updAccount, withUpd, false);
    }

    /**
     * Persists one view under a per-cabinet lock. With withUpd, the update date and account are
     * stamped first. Inside the lock it checks that the view key is unique, fills registration
     * data when needed, writes the file through a temporary copy and records the key. A
     * SmartCabinetException is rethrown as is, and any other exception is wrapped with code 97.
     */
    static void saveTableView(TableViewImpl tableView, Account updAccount,
            boolean withUpd, boolean forHistory) throws SmartCabinetException {
        SmartCabinet cabinet = tableView.getCabinet();
        // One timestamp is reused for the registration date, while update dates use fresh Date
        // objects, so the two can differ by a few milliseconds.
        Date updDate = new Date();
        // A null account is recorded as account id 0.
        int updAccountId = updAccount != null ? updAccount.getId() : 0;
        if (withUpd) {
            tableView.setUpdDate(new Date());
            tableView.setUpdAccountId(updAccount != null ? updAccount.getId() : 0);
        }

        // The lock name includes the cabinet's base directory, so saves within one cabinet run one
        // at a time and the key check, id generation and file swap cannot interleave.
        ReadWriteLock lock = Application.getHibikiApplication()
                .getLockManager().getLock("saveTableView-" + cabinet.getBaseDirectory());
        try {
            lock.lock();

            // Fails when the key already maps to a different view id. If "sales" maps to 4, saving
            // view 7 with key "sales" throws, while saving view 4 passes. A new view (id 0)
            // conflicts with any existing mapping of its key.
            Integer idFoundByKey = TableViewDAO.findViewIdByKey(cabinet, tableView.getKey());
            if (idFoundByKey != null && idFoundByKey != tableView.getId()) {
                throw new ActionErrorException("EditView.message.keyDuplicate", "BRD")
                .setAsCauseFor(new IllegalArgumentException("The view key must be unique, but there is already a key called '" + tableView.getKey() + "' used in another view."));
            }

            if (!forHistory) {
                // Id 0 marks a view that has never been saved; it receives a generated id and the
                // matching file name before anything is written.
                if (tableView.getId() == 0) {
                    // 新規のビューにIDと定義ファイル名を割り当てる
                    tableView.setId(jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.generateTableViewId(cabinet));
                    tableView.setDefinitionFilename(jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.generateDefinitionFilename(tableView.getId()));

                    tableView.setRegDate(updDate);
                    tableView.setRegAccountId(updAccountId);

                    tableView.setUpdDate(new Date());
                    tableView.setUpdAccountId(updAccount != null ? updAccount.getId() : 0);
                }
            } else {
                // History views keep id 0, so registration data is filled only when it is still
                // missing, on the first save.
                if (tableView.getRegDate() == null) {
                    tableView.setRegDate(updDate);
                    tableView.setRegAccountId(updAccountId);

                    tableView.setUpdDate(new Date());
                    tableView.setUpdAccountId(updAccount != null ? updAccount.getId() : 0);
                }
            }

            String cabinetBaseDirectory = jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.getAbsoluteBinderBaseDirectory(cabinet);
            String absoluteFilename = cabinetBaseDirectory
                    + "/"
                    + tableView.getDefinitionFilename();

            Document dom = buildDomTree(tableView);
            FileUtil.mkdirs(absoluteFilename);

            // 先に一時ファイルに書き込みを行う
            FileOutputStream ostream = new FileOutputStream(absoluteFilename + ".tmp");
            try {
                XmlTools.marshalize(ostream, dom);
            } finally {
                ostream.close();
            }

            // Swap sequence: the old ".bak" is removed, the current file is copied to ".bak" and
            // deleted, ".tmp" is copied into place, and ".tmp" is deleted. After a save, ".bak"
            // holds the previous version.
            File bak = new File(absoluteFilename + ".bak");
            if (bak.exists()) {
                bak.delete();
            }
            File f = new File(absoluteFilename);
            if (f.exists()) {
                FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
                f.delete();
            }
            FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
            new File(absoluteFilename + ".tmp").delete();

            // The key map is updated only after the file has been written, so a failed write does
            // not record the key.
            jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.saveKey(tableView);

        } catch (Exception e) {
            if (e instanceof SmartCabinetException) {
                throw (SmartCabinetException)e;
            }
            throw new SmartCabinetException(e,
                    97);
        } finally {
            try {
                // Unlocking in finally releases the lock on every path; an interrupted unlock is
                // reported as a SmartCabinetException with code 97.
                lock.unlock();
            } catch (InterruptedException e) {
                throw new SmartCabinetException(e,
                        97);
            }
        }
    }

    /**
     * Serialises a view into a new DOM. Simple settings become child elements, while filters,
     * tree, category, restriction, display, audit and group data become root attributes. The root
     * is attached before the column, sort, tree and bulk-operation helpers add their child
     * elements, in the order parseTableViewXml expects for reading them back.
     */
    private static Document buildDomTree(TableViewImpl tableView)
            throws ParserConfigurationException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document dom = domBuilder.newDocument();

        Element root = dom
                .createElement("table-view");

        Element elmName = dom
                .createElement(TableViewDAO.ATTR_NAME);
        XmlTools.setTextContent(elmName, tableView.getName());
        root.appendChild(elmName);

        Element elmDescription = dom
                .createElement(TableViewDAO.ATTR_DESCRIPTION);
        XmlTools.setTextContent(elmDescription, tableView.getDescription());
        root.appendChild(elmDescription);

        Element elmCountEachPage = dom
                .createElement(TableViewDAO.ELM_COUNT_EACH_PAGE);
        XmlTools.setTextContent(elmCountEachPage,
                Integer.toString(tableView.getPageSize()));
        root.appendChild(elmCountEachPage);

        Element elmPageNumberLocation = dom
                .createElement(TableViewDAO.ELM_PAGE_NUMBER_LOCATION);
        XmlTools.setTextContent(elmPageNumberLocation,
                Integer.toString(tableView.getPageNumberLocation()));
        root.appendChild(elmPageNumberLocation);

        Element elmDisplayNumResults = dom
                .createElement(TableViewDAO.ELM_DISPLAY_NUM_RESULTS);
        XmlTools.setTextContent(elmDisplayNumResults, String.valueOf(tableView.isDisplayNumberOfRecords()));
        root.appendChild(elmDisplayNumResults);

        Element useCacheTable = dom.createElement(TableViewDAO.ELM_USE_CACHE_TABLE_ENABLE);
        XmlTools.setTextContent(useCacheTable, String.valueOf(tableView.isUseCacheTable()));
        root.appendChild(useCacheTable);

        Element lazySearch = dom.createElement(TableViewDAO.ELM_LAZY_SEARCH_ENABLE);
        XmlTools.setTextContent(lazySearch, String.valueOf(tableView.isLazySearch()));
        root.appendChild(lazySearch);

        Element elmShowRowNumberMode = dom
                .createElement(TableViewDAO.ELM_SHOW_ROW_NUMBER_MODE);
        XmlTools.setTextContent(elmShowRowNumberMode, tableView.getShowRowNumberMode());
        root.appendChild(elmShowRowNumberMode);

        Element elmShowOperationPositionList = dom
                .createElement(TableViewDAO.ELM_SHOW_OPERATION_POSITION_LIST);
        XmlTools.setTextContent(elmShowOperationPositionList, tableView.getShowOperationPositionList());
        root.appendChild(elmShowOperationPositionList);

        Element elmShowOperationPositionSelect = dom
                .createElement(TableViewDAO.ELM_SHOW_OPERATION_POSITION_SELECT);
        XmlTools.setTextContent(elmShowOperationPositionSelect, tableView.getShowOperationPositionSelect());
        root.appendChild(elmShowOperationPositionSelect);

        Element elmFH = dom.createElement(TableViewDAO.ELM_FREEZE_HEADER);
        XmlTools.setTextContent(elmFH, String.valueOf(tableView.isFreezeHeader()));
        root.appendChild(elmFH);

        XmlTools.appendPropertiesContent(root, tableView.getProperties());

        {
            // Ids are joined with commas, so [3, 5] gives "3,5"; an empty list still writes an
            // empty filters attribute.
            StringBuffer filters = new StringBuffer();
            for (Integer filterId : tableView.getFilterIdList()) {
                if (filters.length() > 0) {
                    filters.append(",");
                }
                filters.append(filterId);
            }

            root.setAttribute("filters", filters.toString());
        }

        {
            // Operator 0 is written as "OR" and every other value as "AND", matching the parser's
            // "AND"-or-else mapping.
            String strOperator = null;
            if (tableView.getFilterOperator() == 0) {
                strOperator = "OR";
            } else {
                strOperator = "AND";
            }
            
            root.setAttribute("filter-operator",
                    strOperator);
        }

        root.setAttribute(ATTR_TREE_TYPE,
                String.valueOf(tableView.getTreeType()));
        root.setAttribute(ATTR_TREE_WIDTH, tableView.getTreeWidth());
        root.setAttribute(ATTR_TREE_HEIGHT, tableView.getTreeHeight());
        root.setAttribute(ATTR_TREE_INHERIT_PATH,
                String.valueOf(tableView.isTreeInheritPath()));
        root.setAttribute(ATTR_WORK_SETTING,
                String.valueOf(tableView.getWorkSetting()));
        root.setAttribute(ATTR_CATEGORY_ID,
                String.valueOf(tableView.getCategoryID()));
        root.setAttribute(ATTR_CATEGORY_KIND,
                String.valueOf(tableView.getCategoryKbn()));
        if (StringUtils.isNotBlank(tableView.getDefaultOrganization())) {
            root.setAttribute(ATTR_DEFAULT_ORGANIZATION, tableView.getDefaultOrganization());
        }
        // Strips the cabinet prefix, so "i5_37" is saved as "37", and the loader re-adds the
        // prefix of whichever cabinet reads the file.
        String recKey = tableView.getTreeRecKey();
        if (recKey != null && recKey.indexOf("_") >= 0) {
            recKey = recKey.substring(recKey.indexOf("_") + 1);
        }

        root.setAttribute(ATTR_TREE_REC_KEY, recKey);
        root.setAttribute("level", String.valueOf(tableView.getSortLevel()));

        // The button place is written only when the flag is set, so views that loaded with the
        // "bottom" fallback save without the attribute.
        if (tableView.getBtnDispPlaceFlag() != 0) {
            root.setAttribute(ATTR_BTN_DSP_PLC,
                    tableView.getBtnDispPlaceStr());
        }

        // Restricted views always save their viewer list as viewer-groups, even when it was loaded
        // from viewer-accounts.
        if (tableView.getRestrictedFlag() != 0) {
            root.setAttribute("viewer-groups", tableView.getViewerGroups());
        }

        root.setAttribute("display", String.valueOf(tableView.isDisplay()));

        root.setAttribute("reg-account",
                String.valueOf(tableView.getRegAccountId()));
        // Registration and update dates go through DateUtil so that DateUtil.parseDateString can
        // read them on load.
        root.setAttribute("reg-date",
                DateUtil.serializeDate(tableView.getRegDate()));

        root.setAttribute("upd-account",
                String.valueOf(tableView.getUpdAccountId()));
        root.setAttribute("upd-date",
                DateUtil.serializeDate(tableView.getUpdDate()));

        // ビューの所属グループ
        root.setAttribute("view-group", String.valueOf(tableView.getGroup()));

        // The root is attached before the helper calls, which append their elements to it.
        dom.appendChild(root);

        jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.appendColumnList(tableView, root, dom);

        // 検索対象リストを追加
        appendSearchableColumnList(tableView, root, dom);

        // 集計対象リストを追加
        jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.appendAggregatedColumnList(tableView, root, dom);

        // デフォルトソートの列追加
        appendDefaultSortColumn(tableView, root, dom);

        // ツリータイプ用の情報を追加
        appendTreeTypeColumnList(tableView, root, dom);

        // 一括操作ボタンの表示設定を追加
        appendBulkOperationButtonList(tableView, root, dom);

        // 一括操作件数
        Element elmBulkOperationRecords = dom.createElement(ELM_BULK_OPERATION_RECORDS);
        // Always written, including values of 0 or less, which the parser then ignores on load.
        XmlTools.setTextContent(elmBulkOperationRecords, Integer.toString(tableView.getBulkOperationRecords()));
        root.appendChild(elmBulkOperationRecords);

        // 一括操作でデータ変更が可能かを追加
        appendBulkOperationBulkFire(tableView, root, dom);

        // 一括操作（データ変更）で変更を許可するボタン
        Element btnsElm = dom.createElement(ELM_BULK_OPERATION_BUTTONS);
        XmlTools.setTextContent(btnsElm, tableView.getBulkOperationButtons());
        root.appendChild(btnsElm);

        // 一括操作（グループ変更）で対象を限定するグループ一覧
        Element grpsElm = dom.createElement(ELM_BULK_OPERATION_GROUPS);
        XmlTools.setTextContent(grpsElm, tableView.getBulkOperationGroups());
        root.appendChild(grpsElm);

        // アイコン系ボタンの表示非表示を追加
        appendIconDisplay(tableView, root, dom);

        return dom;
    }

    /**
     * 検索可能な項目を出力
     * @param tableView
     * @param root
     * @param dom
     */
    private static void appendSearchableColumnList(TableView tableView, Element root, Document dom) {
        // Nothing is written for a null list. Each column becomes one element: an item-id when it
        // has a form item (read back as type 1), otherwise its key (read back as type 0).
        if (tableView.getSearchableColumnList() == null) {
            return;
        }
        for (TableViewColumn column : tableView.getSearchableColumnList()) {
            Element elm = dom
                    .createElement("searchable-columns");
            elm.setAttribute("type", String
                    .valueOf(column.getType()));

            FormItem formItem = column.getFormItem();
            if (formItem != null) {
                elm.setAttribute("item-id",
                        String.valueOf(formItem.getId()));
            } else {
                elm.setAttribute("key", column.getKey());
            }
            root.appendChild(elm);
        }
    }

    /**
     * Always writes the default-sort-list element, even when empty, which makes the loader skip
     * its fallback scan; entries without a column are skipped. Order true is written as "desc",
     * and the parser turns "asc" back into false.
     */
    private static void appendDefaultSortColumn(TableViewImpl tableView,
            Element root, Document dom) {

        Element elmlist = dom.createElement(ELM_DEFAULT_SORT_LIST);
        for (int i = 0; i < tableView.getDefaultSortListSize(); i++) {
            TableViewImpl.DefaultSort ds = tableView.getDefaultSort(i);
            if (ds.getColumn() != null) {
                Element elm = dom.createElement(ELM_DEFAULT_SORT_ITEM);
                elm.setAttribute("type", String
                        .valueOf(ds.getColumn().getType()));

                FormItem formItem = ds.getColumn().getFormItem();
                if (formItem != null) {
                    elm.setAttribute("item-id",
                            String.valueOf(formItem.getId()));
                } else {
                    elm.setAttribute("key", ds
                            .getColumn().getKey());
                }
                elm
                        .setAttribute(ATTR_TREE_SORT_ORDER,
                                (ds.getOrder() ? "desc" : "asc"));

                elmlist.appendChild(elm);
            }
        }
        root.appendChild(elmlist);
    }

    /**
     * ツリー設定のXML追加
     *
     * @param tableView
     * @param root
     * @param dom
     */
    private static void appendTreeTypeColumnList(TableViewImpl tableView,
            Element root, Document dom) {
        // Writes every tree sort with type, item-id or key, sort order and category-ID. Because
        // category-ID is always present, reloading always goes through the three-argument
        // addTreeSort.
        Element elmlist = dom.createElement(ELM_TREE_SORT_LIST);
        for (int i = 0; i < tableView.getTreeColumnList().size(); i++) {
            TableViewImpl.TreeSort ts = tableView.getTreeColumnList().get(i);
            if (ts.getColumn() != null) {
                Element elm = dom.createElement(ELM_TREE_SORT_ITEM);
                // typeの設定
                elm.setAttribute("type", String
                        .valueOf(ts.getColumn().getType()));

                FormItem formItem = ts.getColumn().getFormItem();
                // item-idかkeyの設定
                if (formItem != null) {
                    elm.setAttribute("item-id",
                            String.valueOf(formItem.getId()));
                } else {
                    elm.setAttribute("key", ts
                            .getColumn().getKey());
                }
                // sort-orderの設定
                elm.setAttribute(ATTR_TREE_SORT_ORDER, (ts.getOrder() ? "desc"
                        : "asc"));
                // category-idの設定
                elm.setAttribute(ATTR_TREE_CATEGORY_ID, String.valueOf(ts
                        .getCategoryID()));

                elmlist.appendChild(elm);
            }
        }
        root.appendChild(elmlist);
    }

    /**
     * 一括操作ボタンリストを追加
     * 
     * @param tableView
     * @param root
     * @param dom
     */
    private static void appendBulkOperationButtonList(TableViewImpl tableView, Element root, Document dom) {
        // Stored as an attribute rather than text, matching how the parser reads button-enable
        // through the element's attribute map.
        Element elm = dom.createElement(ELM_BULK_OPERATION_BUTTON);
        // button-enableの設定
        elm.setAttribute(ATTR_BTN_ENABLE, String.valueOf(tableView.isBulkOperationButtonVisible()));
        root.appendChild(elm);
    }
    
    /**
     * 一括アップ画面でデータ変更が可能か
     * 
     * @param tableView
     * @param root
     * @param dom
     */
    private static void appendBulkOperationBulkFire(TableViewImpl tableView, Element root, Document dom) {
        // Written as an attribute on its own element, which the parser reads through the attribute
        // map.
        Element elm = dom.createElement(ELM_BULK_OPERATION_BULKFIRE);
        
        // allow-editの設定
        elm.setAttribute(ATTR_ALLOW_EDIT, String.valueOf(tableView.isCanDoEditWhenBulkFire()));
        root.appendChild(elm);
    }

    /**
     * 画像系アイコン表示を追加
     *
     * @param tableView
     * @param root
     * @param dom
     */
    private static void appendIconDisplay(TableViewImpl tableView,
            Element root, Document dom) {

        // グラフ表示
        Element elm;
        // Each icon flag is written as "true" or "false" text, which the parser reads with
        // parseBoolean.
        elm = dom.createElement(ELM_GRAPH_ICON_ENABLE);
        XmlTools.setTextContent(elm, String.valueOf(tableView.isDisplayGraphIcon()));
        root.appendChild(elm);

        // 詳細画面表示
        elm = dom.createElement(ELM_INFO_ICON_ENABLE);
        XmlTools.setTextContent(elm, String.valueOf(tableView.isDisplayInfoIcon()));
        root.appendChild(elm);

        // プリンタ表示
        elm = dom.createElement(ELM_PRINTER_ICON_ENABLE);
        XmlTools.setTextContent(elm, String.valueOf(tableView.isDisplayPrinterIcon()));
        root.appendChild(elm);

        // CSVExportボタン表示
        elm = dom.createElement(ELM_CSVEXPORT_BUTTON_ENABLE);
        XmlTools.setTextContent(elm, String.valueOf(tableView.isDisplayCSVExportButton()));
        root.appendChild(elm);
    }

    /**
     * Lists every numbered view of a cabinet. A null cabinet or a missing directory gives an empty
     * list. Each ".tvd" file is loaded through the non-history overload, so names that are not
     * numeric, such as the history file, and unreadable files are left out. The list is sorted by
     * TableViewImpl's natural ordering.
     */
    static List<? extends TableView> getAllViews(SmartCabinet cabinet) throws SmartCabinetException {
        List<TableViewImpl> allViews = new ArrayList<TableViewImpl>();

        if(cabinet == null){
            return allViews;
        }
        
        String absoluteBinderBase = jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO
                .getAbsoluteBinderBaseDirectory(cabinet);

        File dir = new File(absoluteBinderBase);
        if (!dir.exists() || !dir.isDirectory()) {
            return allViews;
        }

        File files[] = dir.listFiles();
        for (File file : files) {
            if (file.isFile()
                    && file
                            .getName()
                            .endsWith(".tvd")) {

                String filename = file.getName();
                
                TableViewImpl _tableView = loadTableView(cabinet, filename);
                if (_tableView != null) {
                    allViews.add(_tableView);
                }
            }
        }

        Collections.sort(allViews);

        return allViews;
    }

    /**
     * システム内部で使う履歴ビューを取得する。
     * @param cabinet
     * @return 履歴ビュー。定義ファイルが存在しない場合はnull
     * @throws SmartCabinetException 
     */
    static TableViewImpl loadHistoryView(SmartCabinet cabinet) throws SmartCabinetException {
        // 履歴ビューは固定のID
        TableViewImpl tv = loadTableView(cabinet, TableViewDAO.HISTORY_VIEW_ID + ".tvd", true);

        // After loading the fixed history file as id 0, it removes every column whose form item
        // has a mode other than 0; columns without a form item stay.
        if (tv != null) {
            List<TableViewColumn> cols = tv.getColumnList();
            for (Iterator<TableViewColumn> iterator = cols.iterator(); iterator.hasNext();) {
                TableViewColumn col = iterator.next();
                FormItem item = col.getFormItem();
                if (item != null) {
                    if (item.getMode() != 0) {
                        iterator.remove();
                    }
                }
            }
        }

        return tv;
    }

    /**
     * システム内部で使う履歴ビューを保存する。
     * @param tableView
     * @param updAccount
     * @throws SmartCabinetException 
     */
    static void saveHistoryView(TableViewImpl tableView, Account updAccount) throws SmartCabinetException {
        // The file name is set here because saveTableView assigns one only to new non-history
        // views; saving with withUpd true always stamps the update date and account.
        tableView.setDefinitionFilename(TableViewDAO.HISTORY_VIEW_ID + ".tvd");
        saveTableView(tableView, updAccount, true, true);
    }

    /**
     * 履歴ビューの定義ファイルが存在するか判定する
     * @param cabinet
     * @return
     */
    static boolean checkHistoryViewExists(SmartCabinet cabinet) {
        // Checks only that the file exists, without parsing it.
        String filename = jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.getAbsoluteBinderBaseDirectory(cabinet)
                + "/"
                + TableViewDAO.HISTORY_VIEW_ID + ".tvd";

        File historyViewFile = new File(filename);
        return historyViewFile.exists();
    }

    static TableView getViewByKey(SmartCabinet cabinet, String key) throws SmartCabinetException {
        // Returns null when the key is unknown; otherwise the result of loading that id, which is
        // also null when the file cannot be loaded.
        Integer viewId = TableViewDAO.findViewIdByKey(cabinet, key);
        if (viewId == null) {
            return null;
        }
        return loadTableView(cabinet, viewId);
    }

    static Integer findViewIdByKey(SmartCabinet cabinet, String key) {
        // Delegates to the impl DAO, which saveTableView also uses for the uniqueness check.
        return jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.findViewIdByKey(cabinet, key);
    }

    /**
     * ビューキーとビューIDの対応を取得する
     * @param cabinet
     * @return
     */
    public static Map<String, Integer> getKeys(SmartCabinet cabinet) {
        // Delegates to the same-named method of the impl.tview TableViewDAO.
        return jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.getKeys(cabinet);
    }

    /**
     * デフォルトの通常と削除のビューID、およびビューキーを保存
     * @param cabinet
     * @param norGroupDefViewId
     * @param delGroupDefViewId
     * @param viewKeyIdMap
     * @throws SmartCabinetException
     */
    public static void saveDefaultViewIdAndKeys(SmartCabinet cabinet, int norGroupDefViewId,  int delGroupDefViewId, Map<String, Integer> viewKeyIdMap) throws SmartCabinetException {
        // Delegates to the impl.tview TableViewDAO, passing both default view ids and the key map
        // unchanged.
        jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.saveDefaultViewIdAndKeys(cabinet, norGroupDefViewId, delGroupDefViewId, viewKeyIdMap);
    }

    /**
     * デフォルトのビューIDを保存
     * @param cabinet
     * @param viewId
     * @param group
     * @throws SmartCabinetException
     */
    public static void saveDefaultViewId(SmartCabinet cabinet, int viewId, TableView.ViewGroup group) throws SmartCabinetException {
        // Delegates to the impl.tview TableViewDAO with the given group.
        jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.saveDefaultViewId(cabinet, viewId, group);
    }

    /**
     * 通常グループのデフォルトビューID
     * @return
     */
    public static int getNormalDocGroupDefaultViewId(SmartCabinet cabinet) {
        // Delegates to the impl.tview TableViewDAO.
        return jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.getNormalDocGroupDefaultViewId(cabinet);
    }
    /**
     * 削除グループのデフォルトビューID
     * @return
     */
    public static int getDeletedDocGroupDefaultViewId(SmartCabinet cabinet) {
        // Delegates to the impl.tview TableViewDAO.
        return jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.getDeletedDocGroupDefaultViewId(cabinet);
    }
}
