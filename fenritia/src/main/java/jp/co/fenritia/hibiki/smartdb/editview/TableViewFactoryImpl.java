/*
 * Builds, loads, saves and deletes a cabinet's table views, mostly by handing each call to
 * TableViewDAO, and assembles the column lists views are edited from. Common columns are fresh
 * TableViewColumnImpl objects keyed by fixed strings, and the ordered list of them is built once
 * per factory instance and kept in a shared field guarded by a lock on the factory. The
 * visible-view methods load views from the DAO, keep one view group where asked, then drop each
 * view whose isVisible check fails for the viewer against the cabinet's group expression parser.
 * Custom columns are created through the view's own createNewColumn, one per form item in
 * ascending item id order.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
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
import jp.co.fenritia.insuite.smartcab.TableView.ViewGroup;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * ビューファクトリー実装クラス
 */
class TableViewFactoryImpl implements TableViewFactory {

  /**
   * Cache of every common column, including the deleted-document ones, in COMMON_INFO_KEYS order;
   * null until getAllCommonColumns first fills it, and never reset in this class afterwards.
   */
  private List<TableViewColumn> commonColumns = null;

  @Override
  public TableViewImpl load(SmartCabinet cabinet, int id)
      throws SmartCabinetException {
    return TableViewDAO.loadTableView(cabinet, id);
  }

  @Override
  public void save(TableView _tableView, Account updAccount)
      throws SmartCabinetException {
    // Same as the three-argument save with withUpd set to true.
    save(_tableView, updAccount, true);
  }

  @Override
  public void save(TableView _tableView, Account updAccount, boolean withUpd)
      throws SmartCabinetException {
    // The cast expects the TableViewImpl made by this factory; any other TableView implementation
    // throws ClassCastException, while a null view is ignored without error.
    TableViewImpl tableView = (TableViewImpl) _tableView;
    if (tableView != null) {
      tableView.save(updAccount, withUpd);
    }
  }

  @Override
  public TableView create(SmartCabinet cabinet) throws SmartCabinetException {
    return new TableViewImpl(cabinet);
  }

  @Override
  public void delete(TableView tableView, Account updAccount)
      throws SmartCabinetException {
    // Deletion goes through the TableViewDAO of the smartcab.impl.tview package, named in full,
    // rather than the same-package DAO used by the other methods.
    jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO.deleteTableView(tableView, updAccount);
  }

  /**
   * Visibleではないものを除去したビュー一覧を返す。
   */
  @Override
  public List<TableView> getNormalGroupVisibleViews(SmartCabinet cabinet, Account viewer)
      throws SmartCabinetException {
    // A null cabinet gives an empty, modifiable list instead of an exception.
    if (cabinet == null) {
      return new ArrayList<>();
    }
    GroupExpressionParser parser = cabinet.getGroupExpressionParser();
    List<TableView> views = getAllNormalGroupViews(cabinet);

    // Removal must go through the iterator, since removing from the list inside a for-each loop
    // throws ConcurrentModificationException; the list is a new ArrayList from
    // getAllNormalGroupViews, so the DAO's list is untouched.
    Iterator<TableView> it = views.iterator();
    while (it.hasNext()) {
      TableView view = it.next();
      if (!view.isVisible(viewer, parser)) {
        it.remove();
      }
    }
    return views;
  }

  @Override
  public Map<String, TableViewColumn> getCommonColumnsMap()
      throws SmartCabinetException {
    // Uses a default-constructed option, so whether the delete-info columns appear depends on that
    // option's default.
    return getCommonColumnsMap(new CommonColumnOption());
  }

  @Override
  public Map<String, TableViewColumn> getCommonColumnsMap(CommonColumnOption option)
      throws SmartCabinetException {
    // Every call creates new column objects; only some columns get a sort criteria, the others
    // keep the TableViewColumnImpl default.
    HashMap<String, TableViewColumn> map = new HashMap<>();
    TableViewColumnImpl column = new TableViewColumnImpl(null);
    column.setKey("recordId");
    column.setSortCriteria(10);
    map.put(column.getKey(), column);

    column = createUpdDateColumn();
    map.put(column.getKey(), column);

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
    column.setKey("title");
    column.setSortCriteria(4);
    map.put(column.getKey(), column);

    column = new TableViewColumnImpl(null);
    column.setKey("lock");
    column.setSortCriteria(7);
    map.put(column.getKey(), column);

    column = new TableViewColumnImpl(null);
    column.setKey("edit");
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

    // Unlike getCommonColumns, a null option here throws NullPointerException; when set, it adds
    // the delAccount, delDate and recovery columns.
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

  /**
   * Kept separate and static so the updDate column, with sort criteria 3, can be built without a
   * factory instance.
   */
  static TableViewColumnImpl createUpdDateColumn()
      throws SmartCabinetException {
    TableViewColumnImpl column = new TableViewColumnImpl(null);
    column.setKey("updDate");
    column.setSortCriteria(3);
    return column;
  }

  @Override
  public List<TableViewColumn> getCommonColumns()
      throws SmartCabinetException {
    return getCommonColumns(new CommonColumnOption());
  }

  @Override
  public List<TableViewColumn> getCommonColumns(CommonColumnOption option)
      throws SmartCabinetException {
    List<TableViewColumn> allCommonColumns = getAllCommonColumns();
    // A null option counts as not needing the delete-info columns, so only a non-null option with
    // the flag set returns the full list unfiltered.
    if (option != null && option.isNeedDelInfoColumn()) {
      return allCommonColumns;
    }
    return Lists.newArrayList(Iterables.filter(allCommonColumns, new Predicate<TableViewColumn>() {
      @Override
      public boolean apply(TableViewColumn input) {
        // Compares keys ignoring case, so "DelDate" is also dropped.
        return !"delAccount".equalsIgnoreCase(input.getKey())
            && !"delDate".equalsIgnoreCase(input.getKey())
            && !"recovery".equalsIgnoreCase(input.getKey());
      }
    }));
  }

  private List<TableViewColumn> getAllCommonColumns()
      throws SmartCabinetException {
    // The lock lets only one thread build the cache; the map is requested with delete-info columns
    // so the cache holds the full set that getCommonColumns can then filter down.
    synchronized (this) {
      if (commonColumns == null) {
        commonColumns = new ArrayList<>();
        Map<String, TableViewColumn> map = getCommonColumnsMap(new CommonColumnOption()
            .setNeedDelInfoColumn(true));
        // Order comes from COMMON_INFO_KEYS: a listed key missing from the map is skipped, and a
        // map key not listed never reaches the cache.
        for (String element : TableViewColumn.COMMON_INFO_KEYS) {
          if (map.get(element) != null) {
            commonColumns.add(map.get(element));
          }
        }
      }
    }
    // The ArrayList copy is shallow, so callers may add or remove entries freely but share the
    // cached column objects, and changing a column changes it for every later caller.
    return new ArrayList<>(commonColumns);
  }

  @Override
  public List<TableViewColumn> getCustomColumns(
      SmartForm form, TableView tv)
      throws SmartCabinetException {
    List<TableViewColumn> customColumns = new ArrayList<>();
    if (form != null && tv != null) {
      Map<Integer, FormItem> itemMap = form.getItemMap();

      // Sorting the ids fixes column order; item ids 5, 2 and 9 give columns for 2, 5 and 9 in
      // that order.
      List<Integer> sortedItemIdList = new ArrayList<>(itemMap.keySet());
      Collections.sort(sortedItemIdList);
      for (Integer id : sortedItemIdList) {
        FormItem formItem = itemMap.get(id);
        // Columns come from the view itself so each belongs to the view they will be shown in.
        TableViewColumn column = tv.createNewColumn();
        column.setFormItem(formItem);
        customColumns.add(column);
      }
    }
    return customColumns;
  }

  @Override
  public List<TableViewColumn> getCustomOuterColumns(
      SmartForm form, TableView tv)
      throws SmartCabinetException {
    List<TableViewColumn> customColumns = new ArrayList<>();
    if (form != null && tv != null) {
      // Same as getCustomColumns, but the items come from CABHelper.getOuterItemMap rather than
      // the form's own item map.
      Map<Integer, FormItem> itemMap = CABHelper.getOuterItemMap(form);

      List<Integer> sortedItemIdList = new ArrayList<>(itemMap.keySet());
      Collections.sort(sortedItemIdList);
      for (Integer id : sortedItemIdList) {
        FormItem formItem = itemMap.get(id);
        // Views of the deleted-document group get no column for items whose type descriptor is
        // "Template".
        if (ViewGroup.DELETED_DOC_VIEW.equals(tv.getGroup())
            && "Template".equals(formItem.getTypeDescriptor())) {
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
  public int getNormalDocGroupDefaultViewId(SmartCabinet cabinet) {
    // Any exception, DAO failures included, yields 0, so callers see the same value for an error
    // and for a stored 0.
    try {
      return TableViewDAO.getNormalDocGroupDefaultViewId(cabinet);
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  public void setNormalDocGroupDefaultViewId(SmartCabinet cabinet, int viewId) {
    try {
      // Any exception is dropped, so a failed save leaves the caller unaware.
      TableViewDAO.saveDefaultViewId(cabinet, viewId, ViewGroup.NORMAL_DOC_VIEW);
    } catch (Exception e) {
    }
  }

  public TableViewImpl loadHistoryView(SmartCabinet cabinet)
      throws SmartCabinetException {
    return TableViewDAO.loadHistoryView(cabinet);
  }

  public void saveHistoryView(TableView _tableView, Account updAccount)
      throws SmartCabinetException {
    // Same cast and null handling as save; a null view is skipped.
    TableViewImpl tableView = (TableViewImpl) _tableView;
    if (tableView != null) {
      TableViewDAO.saveHistoryView(tableView, updAccount);
    }
  }

  public boolean checkHistoryViewExists(SmartCabinet cabinet) {
    return TableViewDAO.checkHistoryViewExists(cabinet);
  }

  public Integer findViewIdByKey(SmartCabinet cabinet, String key)
      throws SmartCabinetException {
    return TableViewDAO.findViewIdByKey(cabinet, key);
  }

  @Override
  public TableView getView(SmartCabinet cabinet, String key)
      throws SmartCabinetException {
    // A key made of an integer string is read as a view id, so "12" loads view 12; any other key
    // is looked up as a view key.
    if (StringUtil.isIntegerString(key)) {
      return TableViewDAO.loadTableView(cabinet, Integer.parseInt(key));
    }
    return TableViewDAO.getViewByKey(cabinet, key);
  }

  @Override
  public String checkKey(int id, String key, SmartCabinet cabinet)
      throws SmartCabinetException, IllegalArgumentException {
    // CABHelper.checkKey may rewrite the key or throw IllegalArgumentException; a null result
    // means no key and skips the uniqueness check.
    key = CABHelper.checkKey(key);

    if (key == null)
      return key;
    Integer existsId = this.findViewIdByKey(cabinet, key);
    // existsId is unboxed for the comparison, so ids are compared by value; the view's own id
    // holding the key is allowed.
    if (existsId != null && existsId != id) {
      // The cause carries the EditView.message.keyDuplicate message key for the error shown to the
      // user.
      throw new IllegalArgumentException(
          "The view key must be unique, but there is already a key called '" + key
              + "' used in another view.",
          new ActionErrorException("EditView.message.keyDuplicate", "BRD"));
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
    TableViewDAO.saveDefaultViewIdAndKeys(cabinet, norGroupDefViewId, delGroupDefViewId,
        viewKeyIdMap);
  }
  
    @Override
  public List<TableView> getAllDeletedGroupViews(SmartCabinet cabinet)
      throws SmartCabinetException {
    // Takes the full list from getAllViews, and the filtered result is a new list.
    List<TableView> allViews = getAllViews(cabinet);
    if (allViews != null && !allViews.isEmpty()) {
      return Lists.newArrayList(
          Iterables.filter(allViews, new Predicate<TableView>() {
            @Override
            public boolean apply(TableView input) {
              return ViewGroup.DELETED_DOC_VIEW.equals(input.getGroup());
            }
          }));
    }
    // Null or empty DAO results both give a new empty list.
    return Lists.newArrayList();
  }

  @Override
  public List<TableView> getAllNormalGroupViews(SmartCabinet cabinet)
      throws SmartCabinetException {
    // The DAO may return null, which the check below turns into an empty list.
    List<? extends TableView> allViews = TableViewDAO.getAllViews(cabinet);
    if (allViews != null && !allViews.isEmpty()) {
      FluentIterable<? extends TableView> iter = FluentIterable
          .from(allViews)
          .filter(new Predicate<TableView>() {
            @Override
            public boolean apply(TableView input) {
              return ViewGroup.NORMAL_DOC_VIEW.equals(input.getGroup());
            }
          });
      // Copies the filtered view into a new ArrayList so callers can remove entries without
      // touching the DAO's list.
      return Lists.newArrayList(iter);
    }
    return Lists.newArrayList();
  }

  @Override
  public List<TableView> getDeletedGroupVisibleViews(SmartCabinet cabinet, Account viewer)
      throws SmartCabinetException {
    if (cabinet == null) {
      return new ArrayList<>();
    }
    GroupExpressionParser parser = cabinet.getGroupExpressionParser();
    List<TableView> views = getAllDeletedGroupViews(cabinet);

    Iterator<TableView> it = views.iterator();
    while (it.hasNext()) {
      TableView view = it.next();
      if (!view.isVisible(viewer, parser)) {
        it.remove();
      }
    }
    return views;
  }

  @Override
  public List<TableView> getAllViews(SmartCabinet cabinet)
      throws SmartCabinetException {
    // The unchecked cast returns the DAO's list as it is; getVisibleViews removes entries from it
    // directly, so that list has to be modifiable.
    return (List<TableView>) TableViewDAO.getAllViews(cabinet);
  }
  
   @Override
  public List<TableView> getVisibleViews(SmartCabinet cabinet, Account viewer)
      throws SmartCabinetException {
    // Same filtering as getNormalGroupVisibleViews, but over every view in any group.
    if (cabinet == null) {
      return new ArrayList<>();
    }
    GroupExpressionParser parser = cabinet.getGroupExpressionParser();
    List<TableView> views = getAllViews(cabinet);

    Iterator<TableView> it = views.iterator();
    while (it.hasNext()) {
      TableView view = it.next();
      if (!view.isVisible(viewer, parser)) {
        it.remove();
      }
    }
    return views;
  }

  @Override
  public int getDeletedDocGroupDefaultViewId(SmartCabinet cabinet) {
    try {
      // As with the normal group, any exception gives 0.
      return TableViewDAO.getDeletedDocGroupDefaultViewId(cabinet);
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  public void setDeletedDocGroupDefaultViewId(SmartCabinet cabinet, int viewId) {
    try {
      // Failures are dropped, as in setNormalDocGroupDefaultViewId.
      TableViewDAO.saveDefaultViewId(cabinet, viewId, ViewGroup.DELETED_DOC_VIEW);
    } catch (Exception e) {
    }
  }

  @Override
  public List<TableViewColumn> getDocumentLikeColumns(SmartForm form) throws SmartCabinetException {
    List<TableViewColumn> result = new ArrayList<>();
    List<DocumentLikeBean> list = DocumentLikeUtils.getEnabledDocumentLike(form);
    // A null list of enabled likes gives an empty column list.
    if (list == null) {
      return result;
    }
    for (DocumentLikeBean like : list) {
      TableViewColumn column = new TableViewColumnImpl(null);
      // Each enabled like gets its own key from its id, for example id 3 gives "documentLike_3",
      // and every such column gets sort criteria 11.
      column.setKey("documentLike_" + like.getId());
      column.setDocumentLike(like);
      column.setSortCriteria(11);
      result.add(column);
    }
    return result;
  }

}
