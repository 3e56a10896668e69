/*
 * Static helpers for the table-view settings editor: filter objects that mark columns to drop,
 * routines that compute the invisible, sortable, tree-selectable and aggregatable column sets, and
 * an XML writer for aggregate columns. Most methods take column lists obtained from a
 * TableViewFactory and change them in place, so callers must pass lists they may modify.
 * getSortableItems also writes back into the TableViewImpl, setting each column's displayed row
 * number and the view's sortable items. saveAggregatedColumnList and getStoreFilename share one
 * file name per request session and transaction id, and writes to that file are guarded by a lock
 * keyed by the name.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewAggregatedColumn;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignLinkItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.LabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RichTextItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition.AbstractFilterCondition;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 帳票設定の編集機能ヘルパクラス
 *
 */
public class TableViewHelper {

    /**
     * ラベル項目とリスト型項目を除外するフィルタ。
     */
    static ObjectFilterCondition<TableViewColumn, TableViewColumn> displayColumnsFilter =
    new AbstractFilterCondition<TableViewColumn, TableViewColumn>() {
        // Returns null for a column to be dropped and the column itself to keep it. Common columns
        // have no form item and always pass; label items and list-type items are dropped.
        public TableViewColumn filter(TableViewColumn element) {
            FormItem f = element.getFormItem();
            if (f != null) {
                if (f instanceof LabelItem || f.getTypeDescriptor() == "ListType"){
                    return null;
                }
            }
            return element;
        }
    };

    /**
     * Keeps columns that can be used as search conditions.
     */
    static ObjectFilterCondition<TableViewColumn, TableViewColumn> searchableColumnsFilter =
    new AbstractFilterCondition<TableViewColumn, TableViewColumn>() {
        public TableViewColumn filter(TableViewColumn element) {
            FormItem item = element.getFormItem();
            // Common columns (no form item) are dropped only when their key is one of
            // COMMON_INFO_BUTTONS or "mainRecord". Custom columns must pass both the item's own
            // searchable flag and SmartdbUtil.isSearchableItem.
            if (item == null) {
                String key = element.getKey();
                if (TableViewColumn.COMMON_INFO_BUTTONS.contains(key) || key.equals("mainRecord"))
                    element = null;
            } else if (!item.isSearchable() || !SmartdbUtil.isSearchableItem(item))
                element = null;
            return element;
        }
    };

    /**
     * Candidates are number items and dynamic label items whose data type is 1. Any candidate must
     * then also pass SmartdbUtil.isAggregatableItem; a null item or any other item class yields
     * null.
     */
    static ObjectFilterCondition<FormItem, FormItem> aggregatableColumnsFilter =
    new AbstractFilterCondition<FormItem, FormItem>() {
        public FormItem filter(FormItem f) {
            FormItem result = null;
            if (f != null) {
                if (f instanceof NumberItem) {
                    result = f;
                }
                if (f instanceof DynaChangeableLabelItem) {
                    DynaChangeableLabelItem dyna = (DynaChangeableLabelItem)f;
                    if (dyna.getDataType() == 1) {
                        result = f;
                    }
                }
            }
            if (result != null) {
                if (!SmartdbUtil.isAggregatableItem(result)) {
                    result = null;
                }
            }
            return result;
        }
    };


    // 本文カラムをリストから削除する。
    static void removeTitleColumn(SmartForm form, List<TableViewColumn> customColumns, Binder binder){
        // The title item is read from the binder's cabinet form fetched with getForm(true), not
        // from the form argument. If the binder throws, titleItem stays null and the common
        // "title" column is removed below.
        FormItem titleItem = null;
        try {
            SmartForm smartForm = binder.getSmartCabinet().getForm(true);
            titleItem = BinderService.singleton.getTitleItem(smartForm);
        } catch (BinderException e) {}
        Iterator<TableViewColumn> itVisible = customColumns.iterator();
        while (itVisible.hasNext()) {
            TableViewColumn column = itVisible.next();
            if (column == null) continue;
            switch (column.getType()) {
            // Type 0 columns are common columns identified by key. Their "title" column is removed
            // only when the form has no title item.
            case 0:
                //本文カラムチェック
                if (titleItem == null) {
                    if ("title".equals(column.getKey())) {
                        itVisible.remove();
                    }
                }
                break;
            // Type 1 columns carry a form item, which is dereferenced without a null check. The
            // method returns right after the first removal, so at most one document-title column
            // is removed.
            case 1:
                //本文項目のカラムを削除
                if (Binder.DOCUMENT_TITLE_ITEM_ID == column.getFormItem().getId()) {
                    itVisible.remove();
                    return;
                }
            default:
            }
        }
    }


    // ドキュメントロックが設定されていなければ、ロック表示を削除
    static void checkToRemoveDocLockColumn(SmartForm form, List<TableViewColumn> customColumns) {
        // Only the first column keyed "lock" is removed. The break immediately after remove keeps
        // the for-each from advancing over the modified list, which would throw
        // ConcurrentModificationException. Each element must be non-null with a non-null key.
        if (!BinderService.singleton.enableDocLock(form)) {
            for (TableViewColumn t : customColumns) {
                if (t.getKey().equals("lock")) {
                    customColumns.remove(t);
                    break;
                }
            }
        }
    }

    /**
     * 非表示項目リストを抽出する。
     * <pre>
     *  表示項目を除いた残りの項目を非表示項目として返す。
     * </pre>
     * @return List
     */
    static List<TableViewColumn> invisibleItems(SmartForm form,
            Iterator<TableViewColumn> itVisible,
            List<? extends TableViewColumn> commonColumns,
            List<? extends TableViewColumn> customColumns) {
        // visibleがtrueな項目をよけておく
        while (itVisible.hasNext()) {
            // Every column in the visible iterator is removed from the caller's own lists, matched
            // by equals: type 0 from commonColumns, type 1 from customColumns. Whatever is left in
            // those lists is treated as invisible.
            TableViewColumn column = itVisible.next();
            if (column == null) continue;
            switch (column.getType()) {
            case 0:
                if (commonColumns.contains(column))
                    commonColumns.remove(column);
                break;
            case 1:
                if (customColumns.contains(column))
                    customColumns.remove(column);
                break;
            default:
            }
        }
        // Invisible columns keep their order, with the remaining common columns first and the
        // custom columns after them.
        List<TableViewColumn> invisibleColumns = new ArrayList<>();
        invisibleColumns.addAll(commonColumns);
        invisibleColumns.addAll(customColumns);
        // nullの要素を削除しておく
        for (int i = 0; i < invisibleColumns.size(); i++) {
            // The i-- rechecks the element that shifts into slot i after a removal. For example,
            // with [a, null, null, b], i=1 removes the first null, steps back to 1 and removes the
            // second, leaving [a, b].
            if (invisibleColumns.get(i) == null) {
                invisibleColumns.remove(i);
                i--;
            }
        }
        // Nulls are stripped before these calls because checkToRemoveDocLockColumn calls getKey on
        // each element and removeInvalidMasterReferColumn calls getFormItem on each.
        checkToRemoveDocLockColumn(form, invisibleColumns);
        removeInvalidMasterReferColumn(invisibleColumns);

        return invisibleColumns;
    }

    /**
     * Columns whose form item is in mode 2 are wrapped as master-reference items and removed
     * through the iterator when the wrapper reports them invalid. Columns without a form item are
     * kept.
     */
    public static void removeInvalidMasterReferColumn(List<TableViewColumn> columns) {
        for (Iterator<TableViewColumn> iterator = columns.iterator(); iterator.hasNext();) {
            TableViewColumn viewCol = iterator.next();
            FormItem item = viewCol.getFormItem();
            if (item == null) {
                continue;
            }
            else if (item.getMode() == 2) {
                MasterReferItemWrapper wrapper = MasterReferItemWrapper.instance(item);
                if (!wrapper.isValid()) iterator.remove();
            }
        }

    }

    /**
     * Removes entries whose key equals columnKey, skipping null entries; the list is modified in
     * place.
     */
    public static void removeColumn(List<TableViewColumn> commonColumns, String columnKey) {
        for(int i = 0; i < commonColumns.size(); i++) {
            TableViewColumn column = commonColumns.get(i);
            if (column != null) {
                if (column.getKey().equals(columnKey)) {
                    commonColumns.remove(i);
                }
            }
        }
    }

    /**
     * 規定順ソート項目のリストを取得する。
     * @param tvf TableViewFactory
     * @param form SmartForm
     * @param tv TableView
     * @return List
     * @throws SmartCabinetException
     */
    static List<TableViewColumn> getSortableItems(TableViewFactory tvf, SmartForm form, TableViewImpl tv) throws SmartCabinetException {
        // Common columns are fetched with the deleted-info column requested only when the view is
        // in the deleted group, and the form's document-like columns are appended to them.
        List<TableViewColumn> sortableColumns = new ArrayList<>();
        // 基本項目から、ソート可能なものだけを残す
        List<TableViewColumn> commonColumns = tvf.getCommonColumns(new CommonColumnOption().setNeedDelInfoColumn(tv.isDeletedGroup()));
        commonColumns.addAll(tvf.getDocumentLikeColumns(form));
        for (TableViewColumn column : commonColumns) {
            if (column != null) {
                // "title" is considered even when it is not flagged sortable, and its eligibility
                // is decided by the form's title item instead. In the deleted-document view group
                // the "lock" column is excluded.
                if (column.getKey().equals("title") || column.isSortable()) {
                    if ( !(TableView.ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup()) && "lock".equals(column.getKey()))){
                        if (column.getKey().equals("title")) {
                            // 本文の項目はフォームから取得する
                            FormItem i = BinderService.singleton.getTitleItem(form);
                            // The title column is accepted when the form has no title item, when
                            // the title item is the default document title item, or when
                            // SmartdbUtil reports that item sortable.
                            if (i == null || i.getId() == Binder.DOCUMENT_TITLE_ITEM_ID || SmartdbUtil.isSortableItem(i)) {
                                sortableColumns.add(column);
                            }
                        } else {
                            sortableColumns.add(column);
                        }
                    }
                }
            }
        }
        // カスタム項目から、ソート可能なものだけを残す
        List<TableViewColumn> customColumns = TableViewHelper.displayColumnsFilter.grep(tvf.getCustomOuterColumns(form, tv));
        // Custom columns first pass displayColumnsFilter, then need both the column's own sortable
        // flag and SmartdbUtil.isSortableItem on the form item.
        for (TableViewColumn column : customColumns) {
            if (column.isSortable() && SmartdbUtil.isSortableItem(column.getFormItem()))
                sortableColumns.add(column);
        }

        // Every sortable column first gets Integer.MAX_VALUE, then columns named in the default
        // sort list get their index there. For example, with a default sort list of [updDate,
        // title], updDate gets 0, title gets 1 and every other column keeps MAX_VALUE. The casts
        // require the factory to return TableViewColumnImpl instances.
        for (TableViewColumn column : sortableColumns) {
            ((TableViewColumnImpl)column).setDisplayedRowNum(Integer.MAX_VALUE);
        }

        // ユーザーが設定した順ソートごとのインデックスを複写する
        List<TableViewImpl.DefaultSort> dsl = tv.getDefaultSortList();
        for (int i = 0; i < dsl.size(); i++) {
            TableViewImpl.DefaultSort ds = dsl.get(i);
            for (TableViewColumn column : sortableColumns) {
                // Keys are matched with Objects.equals, so a null key on either side does not
                // throw. Each default sort entry updates at most one column.
                if (Objects.equals(ds.getColumn().getKey(), column.getKey())) {
                    ((TableViewColumnImpl)column).setDisplayedRowNum(i);
                    break;
                }
            }
        }

        // The same list is stored on the view and returned, so later changes to it are visible
        // through both.
        tv.setSortableItems(sortableColumns);

        return sortableColumns;
    }

    /**
     * Removes columns whose form item SmartdbUtil reports unusable in a tree view. Columns without
     * a form item are always kept.
     */
    public static void removeTreeUnusableColumn(List<TableViewColumn> columns) {
        for (Iterator<TableViewColumn> iterator = columns.iterator(); iterator.hasNext();) {
            TableViewColumn viewCol = iterator.next();
            FormItem item = viewCol.getFormItem();
            if (item == null) {
                continue;
            }
            if (!SmartdbUtil.isTreeUsableItem(item)) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds an <aggregates> root with one <column> per aggregate in list order. The id, item-id
     * and digits attributes are always written, while title and type are written only when
     * non-null.
     */
    static void saveAggregatedColumnList(String transactionId, List<TableViewAggregatedColumn> list) throws Exception {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document dom = domBuilder.newDocument();
        Element root = dom.createElement("aggregates");

        dom.appendChild(root);
        for (TableViewAggregatedColumn column : list) {
            Element elm = dom.createElement("column");
            elm.setAttribute("id", String.valueOf(column.getId()));
            elm.setAttribute("item-id", String.valueOf(column.getItemId()));
            if (column.getTitle() != null)
                elm.setAttribute("title", column.getTitle());
            if (column.getType() != null)
                elm.setAttribute("type", column.getType());
            elm.setAttribute("digits", String.valueOf(column.getDigits()));
            root.appendChild(elm);
        }
        // DOMをトランザクションIDごとにXMLでファイル保存
        String filename = getStoreFilename(transactionId);
        // The lock is keyed by the file name, so writers of the same transaction's file are
        // serialized.
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(filename);
        FileOutputStream ostream = null;
        try {
            // The stream is closed before unlocking, so the file is fully written before another
            // holder can take the lock. The lock is released in finally even when marshalling
            // throws.
            lock.lock();
            ostream = new FileOutputStream(filename);
            XmlTools.marshalize(ostream, dom);
        } finally {
            if (ostream != null) {
                ostream.close();
            }
            lock.unlock();
        }
    }

    /**
     * The tree type comes from the saved view on GET and from the submitted form on POST. Any
     * other method leaves it 0, which matches no case, so only an empty list is returned.
     */
    static List<TableViewColumn> setViewSelectList(EditViewForm actionForm, TableViewImpl tv,
        HttpServletRequest request) throws Exception {
        Binder binder = actionForm.getBinder();
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartForm smartForm = cabinet.getForm();
        List<TableViewColumn> viewSelectListColumns = new ArrayList<TableViewColumn>();

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        List<TableViewColumn> commonColumns = tvf.getCommonColumns();
        List<TableViewColumn> customColumns = TableViewHelper.displayColumnsFilter.grep(tvf.getCustomOuterColumns(smartForm, tv));
        // GETリクエストの場合と、POSTの場合とで動作を別にする
        int treeType = 0;
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            treeType = tv.getTreeType();
        }
        else if ("POST".equalsIgnoreCase(request.getMethod())) {
            treeType = actionForm.getTreeType();
        }
        List<TableViewColumn> invisibleItemsList = null;
        switch (treeType) {
            // Tree type 1 offers only custom columns whose type descriptor is "Category".
            case 1:
                for (TableViewColumn column : customColumns) {
                    switch (column.getType()) {
                    case 1:
                        String key = column.getFormItem().getTypeDescriptor();
                        if ("Category".equals(key)) {
                            viewSelectListColumns.add(column);
                        }
                    default:
                    }
                }
                break;
            case 2:
                // Tree type 2 first drops columns already used in the tree sort. invisibleItems
                // also removes those columns from commonColumns and customColumns themselves. Of
                // the rest, common columns are offered when their key is in VIEW_COMMON_INFO_KEYS
                // and custom ones when their type descriptor is in VIEW_CUSTOM_DATA_KEYS.
                Iterator<TableViewColumn> itVisible = getTreeViewColumnList(tv.getTreeColumnList()).iterator();
                invisibleItemsList = invisibleItems(smartForm, itVisible, commonColumns, customColumns);
                for (TableViewColumn column : invisibleItemsList) {
                    boolean found = false;
                    String key = null;
                    switch (column.getType()) {
                    case 0:
                        key = column.getKey();
                        for (String element : EditViewAction.VIEW_COMMON_INFO_KEYS) {
                            if (key.equals(element)) {
                                found = true;
                                break;
                            }
                        }
                        break;
                    case 1:
                        key = column.getFormItem().getTypeDescriptor();
                        for (String element : EditViewAction.VIEW_CUSTOM_DATA_KEYS) {
                            if (key.equals(element)) {
                                found = true;
                                break;
                            }
                        }
                        break;
                    default:
                    }
                    if (found) {
                        viewSelectListColumns.add(column);
                    }
                }
                break;
            case 3:
                // Tree type 3 offers only custom columns whose type descriptor is "AccountList" or
                // "AccountChoice".
                for (TableViewColumn column : customColumns) {
                    switch (column.getType()) {
                    case 1:
                        String key = column.getFormItem().getTypeDescriptor();
                        if ("AccountList".equals(key) ||"AccountChoice".equals(key)) {
                            viewSelectListColumns.add(column);
                        }
                    default:
                    }
                }
                break;
        }
        // Every tree type's result is passed through the tree-usability check before it is
        // returned.
        removeTreeUnusableColumn(viewSelectListColumns);
        return viewSelectListColumns;
    }


    // ツリーソートのカラム一覧を取得する。
    static List<TableViewColumn> getTreeViewColumnList(List<TableViewImpl.TreeSort> treeColumnList) {
        // Extracts each tree sort entry's column, keeping the tree sort order.
        List<TableViewColumn> tvcl = new ArrayList<>();
        for (int idx = 0; idx < treeColumnList.size(); idx++) {
            TableViewImpl.TreeSort ts = treeColumnList.get(idx);
            tvcl.add(ts.getColumn());
        }
        return tvcl;
    }

    static Map<String, List<String>> removeFromtableItems(List<TableViewAggregatedColumn> aggregatedColumns, List<FormItem> aggregatableItems) {
        // Each aggregatable item starts with its own fresh ["sum", "average"] list, keyed by the
        // item id as a string. The loop below then strikes out the types already used by existing
        // aggregate columns.
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> types = null;
        for(int i = 0; i < aggregatableItems.size(); i++) {
            types = new ArrayList<String>();
            types.add("sum");
            types.add("average");
            map.put(String.valueOf(aggregatableItems.get(i).getId()), types);
        }
        for(TableViewAggregatedColumn col : aggregatedColumns) {
            String name = String.valueOf(col.getItemId());
            String type = col.getType();
            types = map.get(name);
            // When an item's list empties, the item is removed from aggregatableItems and its map
            // entry is dropped. For example, item 5 with existing sum and average aggregates goes
            // from [sum, average] to [average] to [], so the key "5" disappears. The caller's
            // aggregatableItems list is modified in place.
            for(int j = 0; j < aggregatableItems.size(); j++){
                map.put(name, types);
                if (name.equals(String.valueOf(aggregatableItems.get(j).getId()))) {
                    types.remove(type);
                    if (types.size() == 0 || (types.size() == 1 && type == null)) {
                        aggregatableItems.remove(j);
                        if (types.size() == 0) {
                            map.remove(name);
                            break;
                        }
                        // The j-- rechecks the item that shifts into slot j after a removal; the
                        // break above ends the scan once the map entry has been removed.
                        j--;
                    }
                }
            }
        }
        return map;
    }


    /**
     * Returns the first non-null column whose key equals key, cast to TableViewColumnImpl, or null
     * if there is none.
     */
    static TableViewColumnImpl findColumn(List<TableViewColumn> columns, String key) {
        for (TableViewColumn col : columns) {
            if (col != null && col.getKey().equals(key)) {
                return (TableViewColumnImpl)col;
            }
        }
        return null;
    }

    static TableViewColumnImpl findColumn(List<TableViewColumn> firstColumns, List<TableViewColumn> secondColumns, String key) {
        // The first list takes precedence, and the second list is searched only when the first has
        // no match.
        TableViewColumnImpl col = findColumn(firstColumns, key);
        if (col != null) {
            return col;
        }
        col = findColumn(secondColumns, key);
        return col;
    }


    /**
     * .EditViewAction-aggregates-{transactionId}のfilenameを返す
     * @param transactionId
     * @return filename
     */
    static String getStoreFilename(String transactionId) {
        // Uses the session of the current request, so the file is a hidden per-transaction file
        // inside that session's temporary directory.
        Session session = SessionValidator.getRequestSession();
        return session.getTemporaryDirname() + "/." + "EditViewAction-aggregates" + "-" + transactionId;
    }

    //更新日・更新者カラムを取得
    static List<TableViewColumn> getHistoryCommonColumnList() throws SmartCabinetException {
        // Builds two fresh columns with no form item, keyed "updDate" and "updAccount", in that
        // order; a new list is created on each call.
        List<TableViewColumn> commonList = new ArrayList<TableViewColumn>();
        TableViewColumnImpl column = new TableViewColumnImpl(null);
        column.setKey("updDate");
        commonList.add(column);
        column = new TableViewColumnImpl(null);
        column.setKey("updAccount");
        commonList.add(column);
        return commonList;
    }

    static ObjectFilterCondition<TableViewColumn,TableViewColumn> selectableHistoryColumnFilter =
    new AbstractFilterCondition<TableViewColumn, TableViewColumn>() {
        // Common columns without a form item always pass. Custom columns are dropped for the
        // listed item classes, for the "WorkflowHistory" and "Template" type descriptors, or when
        // SmartdbUtil reports the item unusable in history. getTypeDescriptor must be non-null for
        // form items here.
        public TableViewColumn filter(TableViewColumn f) {
            FormItem item = f.getFormItem();
            if (item != null) {
                if (item instanceof NullItem
                    || item instanceof RichTextItem
                    || item instanceof DesignLinkItem
                    || item instanceof DesignImageItem
                    || item instanceof CommentAreaItem
                    || item instanceof LabelItem
                    || item.getTypeDescriptor().equals("WorkflowHistory")
                    || item.getTypeDescriptor().equals("Template")
                    || !SmartdbUtil.isHistoryUsableItem(item)
                ) {
                    return null;
                }
            }
            return f;
        }
    };


}
