/*
 * Builds, loads and lists table views for a cabinet and produces the column sets a view can offer.
 * Persistence and key lookups go to TableViewDAO, with save and delete casting their argument to
 * TableViewImpl. View lists start from the DAO's full list, are filtered by view group (normal or
 * deleted documents), and are then filtered per viewer through the cabinet's group expression
 * parser. Columns come in three kinds: common columns under fixed keys with numeric sort criteria,
 * custom columns built from form items in ascending item-id order, and document-like columns with
 * one per enabled bean.
 */
package jp.co.fenritia.insuite.smartcab.impl.tview;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.utils.StringUtil;

public class TableViewFactoryImpl  implements TableViewFactory {

    @Override
    public TableView load(SmartCabinet cabinet, int id) throws SmartCabinetException {
        return TableViewDAO.loadTableView(cabinet, id);
    }

    @Override
    public void save(TableView _tableView, Account updAccount) throws SmartCabinetException {
        // The two-argument save always passes true for withUpd.
        this.save(_tableView, updAccount, true);
    }

    @Override
    public void save(TableView _tableView, Account updAccount,
            boolean withUpd) throws SmartCabinetException {
        // A null view is silently skipped, while a TableView that is not a TableViewImpl fails on
        // this cast.
        TableViewImpl tableView = (TableViewImpl)_tableView;
        if (tableView != null) {
            tableView.save(updAccount, withUpd);
        }
    }

    @Override
    public TableView create(SmartCabinet cabinet) throws SmartCabinetException {
        // The new view exists only in memory until save is called.
        TableViewImpl tableView = new TableViewImpl(cabinet);
        return tableView;
    }

    @Override
    public void delete(TableView _tableView, Account updAccount) throws SmartCabinetException {
        TableViewImpl tableView = (TableViewImpl)_tableView;
        TableViewDAO.deleteTableView(tableView, updAccount);
    }

    @Override
    public List<TableView> getNormalGroupVisibleViews(SmartCabinet cabinet, Account viewer) throws SmartCabinetException {
        // A null cabinet gives an empty, modifiable list instead of an exception.
        if (cabinet == null) {
            return new ArrayList<TableView>();
        }
        
        GroupExpressionParser parser = cabinet.getGroupExpressionParser();
        List<TableView> views = getAllNormalGroupViews(cabinet);
        Iterator<TableView> it = views.iterator();
        // Invisible views are removed in place; this works because getAllNormalGroupViews returns
        // a freshly built list.
        for (;it.hasNext();) {
            TableView view = it.next();
            if (!view.isVisible(viewer, parser)) {
                it.remove();
            }
        }
        return views;
    }

    @Override
    public int getNormalDocGroupDefaultViewId(SmartCabinet cabinet) {
        // Any failure reading the default is reported as view id 0.
        try{
            return TableViewDAO.getNormalDocGroupDefaultViewId(cabinet);
        }catch(Exception e){
            return 0;
        }
    }

    @Override
    public void setNormalDocGroupDefaultViewId(SmartCabinet cabinet, int viewId) {
        try {
            // Failures are swallowed, so the caller cannot tell whether the default was stored.
            TableViewDAO.saveDefaultViewId(cabinet, viewId, TableView.ViewGroup.NORMAL_DOC_VIEW);
        }catch(Exception e){
            //ignore
        }
    }

    /**
     * Builds the "title" column with sort criterion 4. It returns null if setKey throws, which is
     * why getCommonColumnsMap checks for null before putting it.
     */
    private TableViewColumnImpl createTitleColumn() {
        TableViewColumnImpl column;
        try {
            column = new TableViewColumnImpl(null);
            column.setKey("title");
            column.setSortCriteria(4);
        } catch (SmartCabinetException e) {
            column = null;
        }
        return column;
    }

    @Override
    public Map<String, TableViewColumn> getCommonColumnsMap() throws SmartCabinetException {
        return getCommonColumnsMap(new CommonColumnOption());
    }

    @Override
    public Map<String, TableViewColumn> getCommonColumnsMap(CommonColumnOption option) throws SmartCabinetException {
        // Each column is stored under its getKey. With no form item set, that is exactly the
        // string passed to setKey.
        Map<String, TableViewColumn> map = new HashMap<String, TableViewColumn>();
        TableViewColumnImpl column = null;
        column = new TableViewColumnImpl(null);
        column.setKey("recordId");
        column.setSortCriteria(10);
        map.put(column.getKey(), column);
        column = createTitleColumn();
        if (column != null) map.put(column.getKey(), column);

        // updDate comes from the public static builder so other code can create the same column
        // with sort criterion 3.
        column = createUpdDateColumn();
        map.put(column.getKey(), column);
        // Columns built without setSortCriteria keep criterion 0, so isSortable reports them as
        // not sortable.
        column = new TableViewColumnImpl(null);
        column.setKey("updAccount");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("regDate");
        column.setSortCriteria(2);
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("regAccount");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("operation");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("edit");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("lock");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("parent");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("child");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("docReadCount");
        map.put(column.getKey(), column);

        // The three deletion columns are added only when the option asks for them; otherwise they
        // are absent from the map.
        if (option.isNeedDelInfoColumn()) {
            column = new TableViewColumnImpl(null);
            column.setKey("delAccount");
            map.put(column.getKey(), column);

            column = new TableViewColumnImpl(null);
            column.setKey("delDate");
            column.setSortCriteria(9);
            map.put(column.getKey(), column);

            column = new TableViewColumnImpl(null);
            column.setKey("recovery");
            map.put(column.getKey(), column);
        }

        column = new TableViewColumnImpl(null);
        column.setKey("mainRecord");
        map.put(column.getKey(), column);

        column = new TableViewColumnImpl(null);
        column.setKey("startProcess");
        map.put(column.getKey(), column);

        return map;
    }

    public static TableViewColumnImpl createUpdDateColumn() throws SmartCabinetException {
        TableViewColumnImpl column;
        column = new TableViewColumnImpl(null);
        column.setKey("updDate");
        column.setSortCriteria(3);
        return column;
    }

    @Override
    public List<TableViewColumn> getCommonColumns() throws SmartCabinetException {
        return getCommonColumns(new CommonColumnOption());
    }

    @Override
    public List<TableViewColumn> getCommonColumns(CommonColumnOption option) throws SmartCabinetException {
        List<TableViewColumn> commonColumns = new ArrayList<TableViewColumn>();
        Map<String, TableViewColumn> map = this.getCommonColumnsMap(option);
        // Output order follows COMMON_INFO_KEYS, and keys with no column in the map are skipped.
        // Deletion keys are also dropped case-insensitively when the option does not request them.
        for (String element : TableViewColumn.COMMON_INFO_KEYS) {
            if (!option.isNeedDelInfoColumn() && ("delAccount".equalsIgnoreCase(element)
                    || "delDate".equalsIgnoreCase(element)
                    || "recovery".equalsIgnoreCase(element))) {
                continue;
            }
            if (map.get(element) != null) {
                commonColumns.add(map.get(element));
            }
        }
        return commonColumns;
    }

    @Override
    public List<TableViewColumn> getCustomColumns(SmartForm form, TableView tv) throws SmartCabinetException {
        List<TableViewColumn> customColumns = new ArrayList<TableViewColumn>();
        if (form != null && tv != null) {
            Map<Integer, FormItem> itemMap = form.getItemMap();
            // Sorting the ids gives a stable column order, for example items 9, 2, 5 become
            // columns for 2, 5, 9 whatever the map's own iteration order.
            List<Integer> sortedItemIdList = new ArrayList<Integer>(itemMap.keySet());
            Collections.sort(sortedItemIdList);
            Integer id;
            FormItem formItem;
            TableViewColumn column;
            for (Iterator<Integer> itItem = sortedItemIdList.iterator(); itItem.hasNext();) {
                id = itItem.next();
                formItem = itemMap.get(id);
                // Columns are created through the view itself, and setFormItem then switches each
                // one to type 1.
                column = tv.createNewColumn();
                column.setFormItem(formItem);
                customColumns.add(column);
            }
        }
        return customColumns;
    }

    @Override
    public List<TableViewColumn> getCustomOuterColumns(SmartForm form, TableView tv)
            throws SmartCabinetException {
        List<TableViewColumn> customColumns = new ArrayList<TableViewColumn>();
        if (form != null && tv != null) {
            // Uses the outer item map from CABHelper instead of the form's own item map, and sorts
            // it the same way.
            Map<Integer, FormItem> itemMap = CABHelper.getOuterItemMap(form);
            List<Integer> sortedItemIdList = new ArrayList<>(itemMap.keySet());
            Collections.sort(sortedItemIdList);
            for (Integer id : sortedItemIdList) {
                FormItem formItem = itemMap.get(id);
                // Action-button items get no column when the view belongs to the deleted-document
                // group.
                if (TableView.ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup())
                        && "ActionButton".equals(formItem.getTypeDescriptor())) {
                    continue;
                }
                TableViewColumn column = tv.createNewColumn();
                column.setFormItem(formItem);
                customColumns.add(column);
            }
        }
        return customColumns;
    }

    @Override
    public TableView getView(SmartCabinet cabinet, String key) throws SmartCabinetException {
        // A key that parses as an integer is treated as a view id, and any other key is looked up
        // as a view key.
        if (StringUtil.isIntegerString(key)) {
            return TableViewDAO.loadTableView(cabinet, Integer.parseInt(key));
        } else {
            return TableViewDAO.getViewByKey(cabinet, key);
        }
    }

    @Override
    public String checkKey(int id, String key, SmartCabinet cabinet) throws IllegalArgumentException {
        // The key is normalized first. A null result skips the uniqueness check and is returned as
        // null.
        key = CABHelper.checkKey(key);
        if (key != null) {
            Integer existsId = TableViewDAO.findViewIdByKey(cabinet, key);
            // Reusing a key is allowed only for the same view: if view 5 already owns the key,
            // saving view 5 passes, but saving view 8 throws.
            if (existsId != null && existsId != id) {
                throw new IllegalArgumentException("The view key must be unique, but there is already a key called '"
                        + key + "' used in another view.", new ActionErrorException("EditView.message.keyDuplicate", "BRD"));
            }
        }
        return key;
    }

    @Override
    public Map<String, Integer> getKeys(SmartCabinet cabinet) {
        return TableViewDAO.getKeys(cabinet);
    }

    @Override
    public void saveDefaultViewIdAndKeys(SmartCabinet cabinet, int norGroupDefViewId, int delGroupDefViewId,
            Map<String, Integer> viewKeyIdMap) throws SmartCabinetException {
        TableViewDAO.saveDefaultViewIdAndKeys(cabinet, norGroupDefViewId, delGroupDefViewId, viewKeyIdMap);
    }

    @Override
    public List<TableView> getAllDeletedGroupViews(SmartCabinet cabinet) throws SmartCabinetException {
        List<TableView> allViews = getAllViews(cabinet);
        if (allViews == null || allViews.isEmpty()) {
            return Lists.newArrayList();
        }
        // Keeps only deleted-document views, copied into a new list that the caller may modify.
        return Lists.newArrayList(Iterables.filter(allViews, new Predicate<TableView>(){
            @Override
            public boolean apply(TableView input) {
                return TableView.ViewGroup.DELETED_DOC_VIEW.equals(input.getGroup());
            }
        }));
    }

    @Override
    public List<TableView> getAllNormalGroupViews(SmartCabinet cabinet) throws SmartCabinetException {
        // This reads the DAO directly instead of calling getAllViews, then keeps only
        // normal-document views in a new list.
        List<TableViewImpl> allViews = TableViewDAO.getAllViews(cabinet);
        if (allViews == null || allViews.isEmpty()) {
            return Lists.newArrayList();
        }
        List<TableView> result = Lists.newArrayList();

        result.addAll(Lists.newArrayList(Iterables.filter(allViews, new Predicate<TableViewImpl>(){
            @Override
            public boolean apply(TableViewImpl input) {
                return TableView.ViewGroup.NORMAL_DOC_VIEW.equals(input.getGroup());
            }
        })));
        return result;
    }

    @Override
    public List<TableView> getDeletedGroupVisibleViews(SmartCabinet cabinet, Account viewer) throws SmartCabinetException {

        if (cabinet == null) {
            return new ArrayList<TableView>();
        }

        GroupExpressionParser parser = cabinet.getGroupExpressionParser();
        List<TableView> views = getAllDeletedGroupViews(cabinet);
        Iterator<TableView> it = views.iterator();
        for (; it.hasNext();) {
            TableView view = it.next();
            if (!view.isVisible(viewer, parser)) {
                it.remove();
            }
        }
        return views;
    }

    @Override
    public List<TableView> getAllViews(SmartCabinet cabinet) throws SmartCabinetException {
        List<TableViewImpl> _allViews = TableViewDAO.getAllViews(cabinet);
        // The DAO's list is copied into a new List<TableView>, so callers such as getVisibleViews
        // can remove entries without touching the DAO's list.
        List<TableView> allViews = new ArrayList<TableView>(_allViews.size());

        for (TableViewImpl _v : _allViews) {
            allViews.add(_v);
        }

        return allViews;
    }

    @Override
    public List<TableView> getVisibleViews(SmartCabinet cabinet, Account viewer) throws SmartCabinetException {

        if (cabinet == null) {
            return new ArrayList<TableView>();
        }

        GroupExpressionParser parser = cabinet.getGroupExpressionParser();
        List<TableView> views = getAllViews(cabinet);
        Iterator<TableView> it = views.iterator();
        for (; it.hasNext();) {
            TableView view = it.next();
            if (!view.isVisible(viewer, parser)) {
                it.remove();
            }
        }
        return views;
    }

    @Override
    public int getDeletedDocGroupDefaultViewId(SmartCabinet cabinet) {
        try{
            return TableViewDAO.getDeletedDocGroupDefaultViewId(cabinet);
        }catch(Exception e){
            return 0;
        }
    }

    @Override
    public void setDeletedDocGroupDefaultViewId(SmartCabinet cabinet, int viewId) {
        try {
            TableViewDAO.saveDefaultViewId(cabinet, viewId, TableView.ViewGroup.DELETED_DOC_VIEW);
        }catch(Exception e){
            //ignore
        }
    }

    @Override
    public List<TableViewColumn> getDocumentLikeColumns(SmartForm form) throws SmartCabinetException {
        List<TableViewColumn> result = new ArrayList<>();
        // A null list from DocumentLikeUtils yields an empty result.
        List<DocumentLikeBean> list = DocumentLikeUtils.getEnabledDocumentLike(form);
        if (list != null) {
            for (DocumentLikeBean like : list) {
                TableViewColumn column = new TableViewColumnImpl(null);
                // The key joins a fixed prefix with the bean id, so id 3 gives "documentLike_3".
                // Every such column gets sort criterion 11, which makes it sortable.
                column.setKey("documentLike_" + like.getId());
                column.setDocumentLike(like);
                column.setSortCriteria(11);
                result.add(column);
            }
        }
        return result;
    }


}
