/*
 * Serves remote calls from the document list screen, made through DWR. It browses and searches the
 * binder and cabinet hierarchy, and lists a binder's views, filters and form items. It also builds
 * the summary tree and the organization tree for a view's tree columns, keeps temporary
 * transaction ids in the session, and renders a record's lock column. The constructor captures the
 * session and account of the current request, and every visibility check below runs against that
 * account. Results are wrapped in small JS* beans whose getters the client reads; the non-static
 * beans read the outer account.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.dwr;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.category.TreeData;
import jp.co.fenritia.hibiki.smartdb.documentlist.ColumnPropertiesTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentListForm;
import jp.co.fenritia.hibiki.smartdb.documentlist.view.tree.DataRecordAggregator;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewColumnImpl;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderComparator;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFactory;
import jp.co.fenritia.insuite.brd.binder.BinderFinder;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.WebContextFactory;

/**
 * ドキュメント一覧画面のバインダー/キャビネットツリー表示のデータ取得リモート
 *
 */
public class DocumentListRemote {

  private final static Log log = LogFactory.getLog(DocumentListRemote.class);

  /**
   * Field initializers run before this body, so request is already taken from WebContextFactory
   * when it is used here; the object expects to be built during a DWR request. Session and account
   * are fixed for the life of the object.
   */
  public DocumentListRemote() throws Exception {
    this.session = SessionValidator.verifySession(request);
    account = SessionValidator.getAccount(request);
  }

  /**
   * @param parent
   * @return List<JSBinder>
   */
  public List getChildren(long parent) throws Exception {
    // Lists only cabinets directly under parent, as JSBinder beans in name order;
    // getChildrenWithBinders is the variant that also includes binders.
    return _getChildren(parent, true);
  }

  /**
   * Shared by both child listings: resolves the parent, loads its direct children, sorts them, and
   * keeps each child that the account may see and whose type is not TYPE_INVISBLE, narrowed to
   * cabinets when onlyCabinets is true.
   */
  private List _getChildren(long parent, boolean onlyCabinets) throws Exception {
    Binder parentBinder = null;
    // Ids of zero or below, or an id with no binder, fall back to RootBinder.singleton, so the top
    // level is listed instead of nothing.
    if (parent > 0) {
      BinderDAO dao = BRD.getBinderDAO();
      parentBinder = dao.findById(parent);
    }
    if (parentBinder == null)
      parentBinder = RootBinder.singleton;
    ArrayList al = new ArrayList();
    BinderDAO dao = BRD.getBinderDAO();
    BinderList list = dao.findByParent(parentBinder.getId());
    // Sorting happens before filtering, so the returned list keeps the BinderComparator order on
    // "name".
    Collections.sort(
        list,
        new BinderComparator("name", 1)
    );
    for (Object o : list.getObjectList()) {
      Binder b = (Binder) o;
      // A failure while checking one binder is logged and only that binder is dropped; the
      // remaining children are still returned.
      try {
        if (b.getAuthorityChecker(account)
            .isVisible() && b.getType() != Binder.TYPE_INVISBLE)
          if (!onlyCabinets || b.getType() == Binder.TYPE_CABINET)
            al.add(new JSBinder(b));
      } catch (Exception e) {
        log.error("failed to check binder visibility", e);
      }
    }
    return al;
  }

  /**
   * @param parent
   * @return List<JSBinder>
   */
  public List getChildrenWithBinders(long parent) throws Exception {
    return _getChildren(parent, false);
  }

  /**
   * Returns the children and the ancestor chain of bId together, so the client gets both in one
   * round trip; children here are cabinets only.
   */
  public JSBrowseBundle getBrowseBundle(long bId) throws Exception {
    return new JSBrowseBundle(getChildren(bId), getParentTree(bId));
  }

  public JSBrowseBundle getBrowseBundleWithBinders(long bId) throws Exception {
    return new JSBrowseBundle(getChildrenWithBinders(bId), getParentTree(bId));
  }

  /**
   * Bean pairing a child list with the parent tree of the same binder. It is an inner class, so it
   * can only be created through an outer instance.
   */
  public class JSBrowseBundle {
    private JSParentTree parentTree;
    private List children;

    public List getChildren() {
      return children;
    }

    public void setChildren(List children) {
      this.children = children;
    }

    public JSParentTree getParentTree() {
      return parentTree;
    }

    public void setParentTree(JSParentTree parentTree) {
      this.parentTree = parentTree;
    }

    public JSBrowseBundle(List children, JSParentTree tree) {
      this.children = children;
      this.parentTree = tree;
    }
  }

  /**
   * @param child
   * @return JSParentTree
   */
  public JSParentTree getParentTree(long child) throws Exception {
    // Same fallback as _getChildren: a non-positive or unknown id yields a tree for the root
    // binder.
    Binder b = null;
    if (child > 0) {
      BinderDAO dao = BRD.getBinderDAO();
      b = dao.findById(child);
    }
    if (b == null)
      b = RootBinder.singleton;
    JSParentTree tree = new JSParentTree(b);
    return tree;
  }

  /**
   * キャビネットを検索
   * @param searchKey
   * @return
   */
  public Collection findCabinetsLike(String searchKey) throws Exception {
    return _findBindersOrCabinets(searchKey, false, true);
  }

  /**
   * バインダー/キャビネットを検索
   * @param searchKey
   * @return
   */
  public Collection findBindersOrCabinetsLike(String searchKey)
      throws Exception {
    return _findBindersOrCabinets(searchKey, false, false);
  }

  /**
   * バインダーを検索
   * @param searchKey
   * @return
   */
  public Collection findBindersLike(String searchKey) throws Exception {
    return _findBindersOrCabinets(searchKey, true, false);
  }

  /**
   * Splits searchKey into keywords, searches by name as the current account, sorts the hits by
   * name and wraps each one in a JSParentTree so the client also gets its ancestors. Null, empty
   * or blank input gives an empty list without querying.
   */
  private Collection _findBindersOrCabinets(
      String searchKey,
      boolean onlyBinders,
      boolean onlyCabinets) throws Exception {
    ArrayList al = new ArrayList();
    if (searchKey == null)
      return al;
    String trimmed = StringUtil.wtrim(searchKey);
    if (trimmed.length() == 0)
      return al;
    BinderFinder finder = BRD.getBinderFinder();
    BinderFinderCriteria criteria = finder.newCriteria();
    // StringUtils.split breaks on whitespace, so "sales 2020" adds two name conditions to the
    // criteria.
    String[] keywords = StringUtils.split(trimmed);
    if (keywords != null) {
      for (String keyword : keywords) {
        criteria.addName(keyword);
      }
    }
    // Type code 1 is added for binders only and 2 for cabinets only; onlyBinders wins when both
    // flags are set, and neither flag leaves the type unrestricted.
    if (onlyBinders)
      criteria.addType(1);
    else if (onlyCabinets)
      criteria.addType(2);
    BinderList result = finder.find(criteria, account);
    result = BinderService.singleton.sortBinder(result,
                                                new SortBean("name", 1));
    for (Object element : result) {
      al.add(new JSParentTree((Binder) element));
    }
    return al;
  }

  /**
   * Linked chain from a binder up to the root, built eagerly by recursion in the constructor. Each
   * link holds a JSBinder and the link for its parent; the root link has a null parent.
   */
  public class JSParentTree {
    private JSBinder binder;
    private JSParentTree parent;

    public JSBinder getBinder() {
      return binder;
    }

    public void setBinder(JSBinder binder) {
      this.binder = binder;
    }

    public JSParentTree getParent() {
      return parent;
    }

    public void setParent(JSParentTree parent) {
      this.parent = parent;
    }

    public JSParentTree(Binder b) throws Exception {
      // A visible binder adds its own link and recurses on b.getParent(). For example, cabinet C
      // under binder B under the root gives C -> B -> root, with the root ending the chain through
      // createRoot.
      if (!(b == null || b instanceof RootBinder)) {
        try {
          BinderAuthorityChecker checker = b.getAuthorityChecker(account);
          if (checker.isVisible()) {
            this.binder = new JSBinder(b);
            this.parent = new JSParentTree(b.getParent());
          } else {
            // An ancestor the account may not see is replaced by a JSInvisibleBinder placeholder,
            // and the chain jumps straight to the root, so names above it are never exposed.
            this.binder = new JSInvisibleBinder();
            this.parent = new JSParentTree();
          }
        } catch (Exception e) {
          log.error("failed to check binder visibility", e);
          this.binder = new JSInvisibleBinder();
          this.parent = new JSParentTree();
        }
      } else {
        // When b is null, neither branch sets anything, so binder and parent both stay null.
        if (b instanceof RootBinder)
          createRoot();
      }
    }

    private void createRoot() throws BinderException {
      this.binder = new JSBinder(RootBinder.singleton);
      this.parent = null;
    }

    /**
     * Builds a root-only link; used as the parent of an invisible placeholder.
     */
    private JSParentTree() throws BinderException {
      createRoot();
    }
  }

  /**
   * Read-only view of a Binder for the client. isChildCreatable asks the authority checker of the
   * outer account on each call.
   */
  public class JSBinder {
    private final Binder binder;

    public boolean isRoot() {
      return binder == RootBinder.singleton;
    }

    /**
     * Always true for a real binder; JSInvisibleBinder overrides this to false.
     */
    public boolean isVisible() {
      return true;
    }

    public boolean isChildCreatable() {
      return binder.getAuthorityChecker(account)
          .isChildCreatable();
    }

    public long getId() {
      return binder.getId();
    }

    public boolean isCabinet() {
      return binder.getType() == Binder.TYPE_CABINET;
    }

    public String getName() {
      return binder.getName();
    }

    public JSBinder(Binder b) {
      binder = b;
    }
  }

  /**
   * Placeholder for a binder the account may not see. It reports not visible, not child-creatable
   * and not root.
   */
  public class JSInvisibleBinder extends JSBinder {

    private JSInvisibleBinder() {
      // Wraps the root binder, so getId, getName and isCabinet report the root's values rather
      // than those of the hidden binder.
      super(RootBinder.singleton);
    }

    @Override
    public boolean isVisible() {
      return false;
    }

    @Override
    public boolean isChildCreatable() {
      return false;
    }

    @Override
    public boolean isRoot() {
      return false;
    }
  }

  // ===== Editview部分 =====
  /**
   * @param binderId
   * @return Collection<JSTableView>
   */
  public Collection getAvailableViews(long binderId) throws Exception {
    // Returns an empty list when the binder is missing or not visible; otherwise the
    // tableViewConverter wraps each view from getNormalGroupVisibleTableViews for this account in
    // a JSTableView.
    Binder binder = loadVisibleBinder(binderId);
    if (binder == null)
      return new ArrayList();
    return tableViewConverter.map(BinderService.singleton
        .getNormalGroupVisibleTableViews(binder, account));
  }

  /**
   * Returns null both for an unknown id and for a binder the account may not see, so callers
   * cannot tell the two apart; every Editview method relies on this single check.
   */
  private Binder loadVisibleBinder(long binderId) throws Exception {
    Binder binder = BRD.getBinderFactory()
        .loadBinder(binderId);
    if (binder == null || !binder.getAuthorityChecker(account)
        .isVisible())
      return null;
    return binder;
  }

  /**
   * Stateless converter shared by all instances; its filter wraps each TableView in a JSTableView.
   */
  private final static ObjectFilterCondition tableViewConverter = new ObjectFilterCondition.AbstractFilterCondition() {
    @Override
    public Object filter(Object in) {
      return new JSTableView((TableView) in);
    }
  };

  /**
   * Static bean, so it holds no account; it only exposes id, name and description of the view.
   */
  public static class JSTableView {
    private final TableView tv;

    public int getId() {
      return tv.getId();
    }

    public String getName() {
      return tv.getName();
    }

    public String getDescription() {
      return tv.getDescription();
    }

    private JSTableView(TableView source) {
      tv = source;
    }
  }

  /**
   * @param binderId
   * @return Collection<JSFilter>
   */
  public Collection getAvailableFilters(long binderId) throws Exception {
    Binder binder = loadVisibleBinder(binderId);
    if (binder == null)
      return new ArrayList();
    List filterList = new ArrayList();
    // If the filter definitions cannot be loaded, the error is logged and the empty starting list
    // is converted, so the client gets an empty result rather than an error.
    try {
      filterList = binder.getSmartCabinet()
          .getManager()
          .getDataFilterFactory()
          .getAvailableFilters(binder.getSmartCabinet(), account);
    } catch (Exception e) {
      log.error("Failed to load Filter definition file", e);
    }
    return filterConverter.map(filterList);
  }

  private final static ObjectFilterCondition filterConverter = new ObjectFilterCondition.AbstractFilterCondition() {
    @Override
    public Object filter(Object in) {
      return new JSFilter((DataFilter) in);
    }
  };

  public static class JSFilter {
    private final DataFilter df;

    public int getId() {
      return df.getId();
    }

    public String getName() {
      return df.getName();
    }

    public String getDescription() {
      return df.getDescription();
    }

    private JSFilter(DataFilter source) {
      df = source;
    }
  }

  /**
   * @param binderId
   * @return Collection<JSFormItem>
   */
  public Collection getAvailableFormItems(long binderId) throws Exception {
    // Same visibility gate as the views; visible form items are wrapped as JSFormItem.
    Binder binder = loadVisibleBinder(binderId);
    if (binder == null)
      return new ArrayList();
    return formItemConverter.map(BinderService.singleton
        .getVisibleFormItems(binder));
  }

  private final static ObjectFilterCondition formItemConverter = new ObjectFilterCondition.AbstractFilterCondition() {
    @Override
    public Object filter(Object in) {
      return new JSFormItem((FormItem) in);
    }
  };

  public static class JSFormItem {
    private final int id;
    private final String title;

    public int getId() {
      return id;
    }

    public String getTitle() {
      return title;
    }

    /**
     * The title prefixes the id in brackets: an item with id 7 and localized title "Date" shows as
     * "[7]Date".
     */
    private JSFormItem(FormItem source) {
      id = source.getId();
      title = "[" + source.getId() + "]" + source.getLocalizedTitle();
    };
  }

  /**
   * Returns a list whose first element is target, followed by one {binderId, recordId, title}
   * array per resolvable record. idList holds strings in pairs, binder id then record id, so its
   * size must be even. Pairs whose binder or record cannot be loaded are skipped.
   */
  public List getDocumentTitle(String target, List idList) throws Exception {
    if (idList == null || idList.size() == 0)
      return new ArrayList();
    List<Object> l = new ArrayList<Object>();
    l.add(target);
    BinderService service = BinderService.singleton;
    for (int i = 0; i < idList.size();) {
      // The loop index advances twice per pass: ["3","10","4","11"] is read as binder 3 with
      // record 10, then binder 4 with record 11.
      long binderId = Long.parseLong((String) idList.get(i++));
      long recordId = Long.parseLong((String) idList.get(i++));
      Binder binder = getBinderObject(binderId);
      if (binder == null)
        continue;
      DataRecord record = getRecord(binder, recordId);
      if (record == null)
        continue;

      String title = null;
      if (record != null)
        title = service.getDefaultDocumentTitle(binder, record);

      // Ids are boxed as Long so the client receives numbers next to the default document title.
      l.add(new Object[] { new Long(binderId), new Long(recordId), title });
    }
    return l;
  }

  private Binder getBinderObject(long binderId) throws BinderException {
    BinderFactory factory = BRD.getBinderFactory();
    return factory.loadBinder(binderId);
  }

  /**
   * Returns null unless the binder exists, is visible to the account and is not of TYPE_INVISBLE;
   * the record is then read from the cabinet database as this account.
   */
  protected DataRecord getRecord(Binder binder, long recordId)
      throws Exception {
    if (binder == null || !binder.getAuthorityChecker(account)
        .isVisible() || binder.getType() == Binder.TYPE_INVISBLE)
      return null;
    SmartCabinet cabinet = binder.getSmartCabinet();
    // A binder without a cabinet, or a cabinet without a database, also yields null rather than an
    // error.
    if (cabinet == null || cabinet.getDatabase() == null)
      return null;
    return cabinet.getDatabase()
        .get(recordId, this.account, null);
  }

  /**
   * 集計欄および項目階層ツリー
   *
   * searchの中身が
   * binderId = バインダID
   * viewId     = 表示中のビューID
   * tree            = 選択ノードのパス
   *
   * @param search
   * @return
   * @throws Exception
   */
  public TreeData getSummaryTree(String search) throws Exception {
    // Parses search, loads the view, and returns either a single root node for a first request or
    // the child nodes of the selected path. Each node is marked expandable only when a further
    // visible tree column exists. Errors are logged and rethrown, and the elapsed time is logged
    // at info level in every case.
    long start = System.currentTimeMillis();
    try {
      TreeData d = new TreeData();
      // Guava's MapSplitter throws IllegalArgumentException for a duplicate key or an entry
      // without '=', which the outer catch logs and rethrows.
      Map<String, String> hm = Splitter.on('&').withKeyValueSeparator('=').split(search);
      String strNode = null;
      String strValue = null;
      String strNodeValue = null;

      String binderID = StringUtils.defaultString(hm.get("binderId"));
      String viewID = StringUtils.defaultString(hm.get("viewId"));
      String treePath = hm.get("tree");
      if (treePath == null) {
        treePath = "";
        strNode = "";
        strValue = "";
      } else {
        // The tree value is "node:value", split at the last ':'; a value with no ':' returns an
        // empty tree.
        int indx = treePath.lastIndexOf(':');
        if (indx < 0)
          return d;
        strNode = treePath.substring(0, indx);
        strValue = treePath.substring(indx + 1);
      }

      List<String> label = new ArrayList<String>(); // ノードラベル
      List<String> value = new ArrayList<String>(); // 確認用のパス表示
      List<String> partsType = new ArrayList<String>(); // 部品のType名
      List<String> partsName = new ArrayList<String>(); // 部品の表示名

      // A missing binderId becomes "", and parseInt then throws NumberFormatException; a missing
      // viewId fails the same way further on.
      Binder binder = loadVisibleBinder(Integer.parseInt(binderID));
      if (binder == null)
        return d;
      SmartCabinet cabinet = binder.getSmartCabinet();
      TableViewFactory tvf = cabinet.getManager()
          .getTableViewFactory();
      // A view that cannot be loaded raises ActionErrorException; a view without tree columns
      // returns an empty tree.
      TableViewImpl tv = (TableViewImpl) tvf.load(cabinet, Integer.parseInt(viewID));
      if (tv == null) {
        throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
      }
      if (tv.getTreeColumnList()
          .size() == 0)
        return d;

      // 最初は””なので親Nodeに””表記しない為の処理
      if ("".equals(strValue.trim())) {
        // First request: one root node labeled with the view name, with value "<viewName>:/", part
        // type "root" and no parts name.
        strNode = tv.getName();
        strValue = "/";
        strNodeValue = strNode + ":" + strValue;
        label.add(strNode);
        value.add(strNodeValue);
        partsType.add("root");
        partsName.add("");
      } else {
        // The number of '/' characters selects the tree column for the children. "/Tokyo" has one
        // slash, so its children come from column 1.
        int itemIndex = 0;
        for (int idx = 0; idx < strValue.length(); idx++) {
          String temp = strValue.substring(idx, idx + 1);
          if ("/".equals(temp))
            itemIndex++;
        }
        String path = null;
        // The root value "/" also counts one slash, so it is reset to column 0 with an empty path;
        // its children come from the first tree column.
        if ("/".equals(strValue.trim())) {
          path = strValue.substring(1);
          itemIndex = 0;
        } else
          path = strValue;
        TableViewImpl.TreeSort ts = tv.getTreeColumnList()
            .get(itemIndex);
        // The session locale is used when there is a session, otherwise the system locale.
        Locale locale = session != null ?
            session.getLocale() : Application.getHibikiApplication()
                .getSystemLocale();
        DataRecordAggregator dsa = new DataRecordAggregator(binder, account, locale, request);
        try {
          // The aggregator groups the binder's records by the chosen column below path; an
          // IllegalArgumentException from it leaves only the nodes gathered so far, which is none
          // in this branch.
          List<DataRecordAggregator.DataValue> li = dsa.getData(strNode, path, tv);
          // Type名の取得
          String pt, pn;
          // A column of type 0 uses its key as the part type and has no display name; other
          // columns use the form item's class simple name and localized title.
          if (ts.getColumn()
              .getType() == 0) {
            pt = ts.getColumn()
                .getKey();
            pn = "";
          } else {
            pt = ts.getColumn()
                .getFormItem()
                .getClass()
                .getSimpleName();
            pn = ts.getColumn()
                .getFormItem()
                .getLocalizedTitle();
          }
          // DataValue's getValue goes to the value list and getValueID to the label list; all
          // children share the part type and name of that column.
          for (DataRecordAggregator.DataValue dv : li) {
            value.add(dv.getValue());
            label.add(dv.getValueID());
            partsType.add(pt);
            partsName.add(pn);
          }
        } catch (IllegalArgumentException e) {

        }
      }
      // A non-null children array tells the client that a node can be expanded; its contents are
      // not read here.
      String[][] dummy = { { "" }, { "" } };
      for (int idx = 0; idx < label.size(); idx++) {
        String sLabel = label.get(idx);
        String sValue = value.get(idx);
        String sPartsType = partsType.get(idx);
        String sPartsName = partsName.get(idx);
        Object[][] children = null;

        // Only the path after the last ':' counts. "/".split("/") is empty, which the "/" branch
        // handles; "/Tokyo" splits into ["", "Tokyo"], so index is 2 and column 1 decides
        // expandability.
        String treeValue = sValue.substring(sValue.lastIndexOf(':') + 1);
        int index = treeValue.split("/").length;
        boolean expanded = false;
        // 最初のLevelは開いた状態の場合追加情報がひつようなので
        if (treeValue.equals("/")) {
          // The root node is sent already expanded with a children marker.
          children = dummy;
          expanded = true;
        } else if (tv.getTreeColumnList()
            .size() > index - 1) {

          // The node is expandable only if the column one level deeper exists and passes the
          // visibility predicate for LIST display; otherwise children stays null and the node is a
          // leaf.
          TableViewImpl.TreeSort ts = tv.getTreeColumnList()
              .get(index - 1);
          Predicate<TableViewColumn> visibility = BinderService.singleton
              .getVisibleTableViewColumnsPredicate(
                                                   binder,
                                                   account,
                                                   false,
                                                   true,
                                                   FormBlock.DisplayView.LIST);
          if (visibility.apply(ts.getColumn())) {
            children = dummy;
          }
        }
        // Every node goes in at the top level; the client places it under the node it expanded.
        // The nodeValue, nodePartsType and nodePartsName pairs travel with the node.
        d.addTopLevelNode(d.makeNodeData(sLabel,
                                         expanded,
                                         children,
                                         "nodeValue",
                                         sValue, //---------------------------------ノードの中の個人特定用IDの格納
                                         "nodePartsType",
                                         sPartsType, // --------------- Type名
                                         "nodePartsName",
                                         sPartsName // --------------- NameProperty
            ));
      }

      // Tells the client which widget type renders these nodes.
      d.setDefaultNodeType("Widget.CAB_AccountNode"); // クライアント側で利用 ; ico表示
      return d;
    } catch (Exception e) {
      // Rethrown after logging, so the DWR caller sees the failure; getOrganizeTree instead
      // swallows errors.
      log.error("failed to calculate summary tree", e);
      throw e;
    } finally {
      // Runs on success and failure alike, timing the whole call.
      if (log.isInfoEnabled())
        log.info("getSummaryTree('" + search + "') took " +
            (System.currentTimeMillis() - start) +
            " ms");
    }
  }

  /**
   * Working record for one organization node: display label, full path value, the account id as a
   * string, and that account's filtered children, used to decide whether the node can expand.
   */
  private class OrgTreeNode {
    String label;
    String value;
    String strVal;
    AccountList childList;
  }

  /**
   * 部署ツリー
   *
   * searchの中身が
   * binderID = バインダID
   * viewID     = 表示中のビューID
   * tree            = 選択ノードのパス
   * selectedId = 選択中のノード
   *
   * @param search
   * @return
   * @throws Exception
   */
  public TreeData getOrganizeTree(String search) throws Exception {

    // Builds one level of an organization tree rooted at the account chosen for the view's first
    // tree column. A first request returns the root node; later requests return the visible
    // children of the last account in the selected path. Each node's own children are fetched only
    // to decide whether it shows as expandable. Any exception is logged and whatever was built so
    // far is returned.
    TreeData d = new TreeData();
    try {
      Map<String, String> hm = new HashMap<String, String>();
      // Hand-parsed instead of Guava: keys are trimmed and upper-cased, so "binderid" and
      // "binderID" match. Values are trimmed, an entry without '=' maps to "", and a repeated key
      // keeps its last value.
      String[] data = search.split("&");
      for (int idx = 0; idx < data.length; idx++) {
        String element = data[idx];
        int index = element.indexOf("=");
        String key, value;
        if (index == -1) {
          key = element.trim()
              .toUpperCase();
          value = "";
        } else {
          key = element.substring(0, index)
              .trim()
              .toUpperCase();
          value = element.substring(index + 1)
              .trim();
        }
        hm.put(key, value);
      }

      String strNodeTemp = null;
      String strValueTemp = null;
      String strNode = null;
      String strValue = null;
      String strNodeValue = null;

      String binderID = hm.get("binderID".toUpperCase());
      if (binderID == null)
        binderID = "";

      String viewID = hm.get("viewID".toUpperCase());
      if (viewID == null)
        viewID = "";

      String treePath = hm.get("tree".toUpperCase());
      if (treePath == null) {
        treePath = "";
        strNode = "";
        strValue = "";
      } else {
        int indx = treePath.lastIndexOf(':');
        if (indx < 0)
          return d;
        strNode = treePath.substring(0, indx);
        strValue = treePath.substring(indx + 1);
      }

      // "@@@" marks an absent selectedId and is replaced by the root account id once that is
      // known.
      String selectedId = hm.get("selectedId".toUpperCase());
      if (selectedId == null)
        selectedId = "@@@";

      List<OrgTreeNode> nodeList = Lists.newArrayList(); // ノードラベル&データ
      List<Boolean> requirePlus = new ArrayList<Boolean>();

      Binder binder = loadVisibleBinder(Integer.parseInt(binderID));
      if (binder == null)
        return d;
      SmartCabinet cabinet = binder.getSmartCabinet();
      TableViewFactory tvf = cabinet.getManager()
          .getTableViewFactory();
      TableViewImpl tv = (TableViewImpl) tvf.load(cabinet, Integer.parseInt(viewID));
      TableViewImpl.TreeSort ts = null;
      if (tv == null) {
        throw new ActionErrorException("EditView.message.noView", "BRD_EditView");
      }
      if (tv.getTreeColumnList()
          .size() == 0)
        return d;

      // Only the first tree column drives this tree; its form item decides the root and the
      // filtering rules.
      ts = tv.getTreeColumnList()
          .get(0);
      TableViewColumn tvc = ts.getColumn();

      FormItem fi = tvc.getFormItem();
      int rootLayer = 0; // the layer of longest
      int level = 0; // 0 : not use 1>= : level
      boolean user = false; // true: users false: org only
      Account rootAccount = null;
      AccountManager accountManager = Application.getHibikiApplication()
          .getAccountManager();
      // rootLayer is still 0 here, so an account list item always starts at the current account's
      // root account, with user left false.
      if (fi instanceof AccountListItem) {
        if (rootLayer == 0) {
          rootAccount = accountManager.getAccountInstance(account.getRootAccount());
          rootLayer = rootAccount.getId();
        } else
          rootAccount = accountManager.getAccountInstance(rootLayer);
      } else if (fi instanceof AccountChoiceItem) {
        // For an account choice item, the root is the deepest common superior of its selectable
        // accounts, falling back to the current account's root when that gives 0.
        AccountChoiceItem accountChoiceItem = (AccountChoiceItem) fi;
        AccountList aList = accountChoiceItem.getSelectableAccounts();
        rootLayer = getAccountChoiceItemRootLayer(aList);

        if (rootLayer == 0) {
          rootAccount = accountManager.getAccountInstance(account.getRootAccount());
          rootLayer = rootAccount.getId();
        } else
          rootAccount = accountManager.getAccountInstance(rootLayer);
        // Any account type filter other than 1 sets user to true, which tightens the child rules
        // in getTreeChildrenForAccount. level stays 0, which never limits depth.
        int accountTypeFilter = accountChoiceItem.getAccountTypeFilter();
        level = 0;
        if (accountTypeFilter != 1)
          user = true;
        else
          user = false;
      }

      String partsType = tvc.getFormItem()
          .getClass()
          .getSimpleName();
      String partsName = tvc.getFormItem()
          .getLocalizedTitle();

      // Other form item types leave rootAccount null, and the tree comes back empty.
      if (rootAccount == null) {
        return d;
      }

      int depth = 0;
      Locale locale = session.getLocale();

      // Node : スタートポイントのRootレベル表示創成
      // 最初は””なので親Nodeに””表記しない為の処理
      if ("".equals(strValue.trim())) {
        // First request: the root node's label is the root account name and its value is
        // "<name>:<id>". depth stays 0, which later marks every node expanded.
        strNode = rootAccount.getName();
        strValue = "" + rootLayer;

        strNodeValue = strNode + ":" + strValue;
        OrgTreeNode node = new OrgTreeNode();
        node.label = strNode;
        node.value = strNodeValue;
        node.strVal = strValue;
        nodeList.add(node);
        requirePlus.add(true);
        depth = 0;
      } else {
        // 選択ノードのパス末尾のアカウントの子を表示する処理
        String[] strDepth = strValue.split("/");
        // depth is the number of ids in the path, and the last id is the account being expanded;
        // "10/12" gives depth 2 and account 12.
        depth = strDepth.length;
        int curAccount = Integer.valueOf(strDepth[depth - 1]);
        Account now = Application.getHibikiApplication()
            .getAccountManager()
            .getAccountInstance(curAccount);
        // 動作権限をチェック
        if (now.canSeeSubordinate(account)) {
          // Children are listed only when the expanded account's subordinates may be seen by the
          // current account; otherwise no nodes are produced. Slow lookups over 3000 ms are logged
          // as warnings.
          long startTime = System.currentTimeMillis();
          AccountList l = getTreeChildrenForAccount(now, fi, user, level, depth);
          profileLog("GET CHILDREN:", startTime, 3000);
          // Hidden accounts are removed using the ACCOUNT_SELECTOR_TREE pane before nodes are
          // built.
          if (l != null && l.size() > 0)
            InvisibleAccountFilterUtil.filterAccounts(
                                                      l,
                                                      InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE,
                                                      account);
          for (Object o : l) {
            Account element = (Account) o;
            String userName = element.getName(locale);
            String loginId = element.getLoginId();
            if (userName == null || "".equals(userName))
              userName = loginId;
            int id = element.getId();
            // Labels join with ';' and ids with '/', so expanding "Head:10" into Sales with id 12
            // gives the value "Head;Sales:10/12".
            strNodeTemp = strNode + ";" + userName;
            strValueTemp = strValue + "/" + String.valueOf(id);
            strNodeValue = strNodeTemp + ":" + strValueTemp;
            OrgTreeNode node = new OrgTreeNode();
            node.label = userName;
            node.value = strNodeValue;
            node.strVal = String.valueOf(id);
            nodeList.add(node);
          }
        }
      }// Nodeを取得する処理終わり

      // With no selection, the root id counts as selected.
      if ("@@@".equals(selectedId))
        selectedId = String.valueOf(rootLayer);

      //ファイナル
      String[][] dummy = { { null }, { null } };
      long startTime = System.currentTimeMillis();
      // One more level is fetched for every node, and depth is passed on unchanged, so each node
      // knows whether it has children before it is sent.
      for (OrgTreeNode node : nodeList) {
        node.childList = getTreeChildrenForAccount(accountManager.getAccountInstance(
            Integer.valueOf(node.strVal)), fi, user, level, depth);
        if (node.childList != null && node.childList.size() > 0)
          InvisibleAccountFilterUtil.filterAccounts(
                                                    node.childList,
                                                    InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE,
                                                    account);
      }
      // A second pass with the DOCUMENT_LIST_TREE pane can remove whole nodes as well as children.
      filterNodeList(accountManager, nodeList);

      for (OrgTreeNode node : nodeList) {
        boolean expanded = false;
        Object[][] children = null;
        // Nodes start expanded on a first request. Nodes that still have children get the marker,
        // and ancestors of the selected node are expanded too.
        if (depth == 0)
          expanded = true;
        if (node.childList.size() > 0)
          children = dummy;
        // Ancestor check on the selected path; see isUpperAccount for a worked case.
        if (isUpperAccount(selectedId, node.strVal, depth)) {
          expanded = true;
        }
        d.addTopLevelNode(d.makeNodeData(node.label,
                                         expanded,
                                         children,
                                         "nodeValue",
                                         node.value, //---------------------------------ノードの中の個人特定用IDの格納
                                         "nodePartsType",
                                         partsType, // --------------- Type名
                                         "nodePartsName",
                                         partsName // --------------- NameProperty
            ));
      }
      profileLog("GrandChildren CHECK: ", startTime, 6000);

      d.setDefaultNodeType("Widget.CAB_AccountNode"); //クライアント側で利用 ; ico表示
    } catch (Exception e) {
      // Failures do not propagate: the possibly empty tree is still returned to the client.
      log.error("failed to calculate organaize tree", e);
    }
    return d;
  }

  /**
   * Pools every node id and every child into one list, filters it once for the current account,
   * then applies the result back to the nodes. Does nothing for an empty node list.
   */
  private void filterNodeList(AccountManager accountManager, List<OrgTreeNode> nodeList)
      throws Exception {
    if (!nodeList.isEmpty()) {
      AccountList accountList = accountManager.createAccountList();
      collectAccounts(accountList, nodeList);
      InvisibleAccountFilterUtil.filterAccounts(accountList,
                                                InvisibleAccountFilter.AccountPane.DOCUMENT_LIST_TREE,
                                                account);
      filterAccounts(accountList, nodeList);
    }
  }

  /**
   * A node whose own id was filtered out is removed; a surviving node keeps only the children that
   * also survived.
   */
  private void filterAccounts(AccountList accountList, List<OrgTreeNode> nodeList) {
    for (Iterator<OrgTreeNode> it = nodeList.iterator(); it.hasNext();) {
      OrgTreeNode node = it.next();
      if (accountList.contains(Integer.valueOf(node.strVal))) {
        if (node.childList != null)
          node.childList.retainAll(accountList);
      } else {
        it.remove();
      }
    }
  }

  /**
   * Node ids are added as integers, and children are added as whole lists, so both are checked in
   * one filtering call.
   */
  private void collectAccounts(AccountList accountList, List<OrgTreeNode> nodeList) {
    for (OrgTreeNode node : nodeList) {
      accountList.add(Integer.valueOf(node.strVal));
      accountList.addAll(node.childList);
    }
  }

  /**
   * アカウントを指定して、ツリー表示用の子を取得する。
   *
   *
   * @param now
   * @param fi
   * @param user
   * @param level
   * @param depth
   * @throws Exception
   */
  private AccountList getTreeChildrenForAccount(
      Account now,
      FormItem fi, boolean user, int level, int depth
      ) throws Exception {
    // Takes the subordinates of now returned for argument 1 and keeps only active accounts, then
    // applies rules that depend on the form item kind. Other form item kinds keep every active
    // subordinate.
    AccountList ret = new AccountList();
    AccountList l = now.getSubordinateAccountList(1);
    for (Object o : l) {
      Account element = (Account) o;
      // 有効状態でないアカウントは表示しない
      if (element.getStatus() != Acct.STATUS_ACTIVE)
        continue;
      // For an account list item, users are skipped unless user is set and projects are always
      // skipped. The depth cap applies only when level is above 0, which the caller never passes.
      if (fi instanceof AccountListItem) {
        if (!user && element.getType() == Acct.TYPE_USER)
          continue;
        if (level > 0 && depth > level)
          continue;
        if (element.getType() == Acct.TYPE_PROJECT)
          continue;

      } else if (fi instanceof AccountChoiceItem) {
        // For an account choice item, users and projects are always skipped. With user set, only
        // codes 1 and 2 from isAccountElement are kept; otherwise codes 1, 2 and 3 are kept.
        AccountChoiceItem accountChoiceItem = (AccountChoiceItem) fi;
        AccountList aList = accountChoiceItem.getSelectableAccounts();

        int isnot = isAccountElement(aList, element);
        if (element.getType() == Acct.TYPE_USER
            || element.getType() == Acct.TYPE_PROJECT)
        {
          continue;
        } else if (user) {
          if (isnot == 0 || isnot == 3)
            continue;
        } else {
          if (isnot == 0)
            continue;
        }
      }
      ret.add(element);
    }
    return ret;
  }

  /**
   * Checks whether value is one of the ids before the last '/' of selectedId. For
   * "Head;Sales;East:10/12/15" the test string is "/10/12/", so 10 and 12 match but 15 does not. A
   * selectedId without '/', such as the default root id, matches nothing.
   */
  private boolean isUpperAccount(String selectedId, String value, int depth) throws Exception {
    String parentPath = selectedId.substring(0, selectedId.lastIndexOf('/') + 1);
    if (("/" + parentPath.substring(parentPath.lastIndexOf(':') + 1)).indexOf("/" + value + "/") >= 0)
      return true;
    else
      return false;
  }

  /**
   * Classifies element against the selectable list: 1 if it is in the list, 2 if it is a superior
   * of a listed account, 3 if a listed account is among its superiors, 0 otherwise. Projects and
   * users can only get 1 or 0.
   */
  private int isAccountElement(AccountList aList, Account element) throws Exception {
    if (element.getType() == Acct.TYPE_PROJECT || element.getType() == Acct.TYPE_USER)
      return aList.contains(element) ? 1 : 0;

    int elementId = element.getId();
    if (aList.contains(elementId))
      return 1;

    for (Object o : aList) {
      Account e = (Account) o;
      if (e.getSuperordinateAccountList(0).contains(element))
        return 2;
    }

    AccountList sub2AList = element.getSuperordinateAccountList(0);
    if (sub2AList.size() != 0) {
      for (Object o : aList) {
        Account e = (Account) o;
        if (sub2AList.contains(e))
          return 3;
      }
      return 0;
    } else
      return 0;

  }

  /**
   * For each selectable account, builds its id chain from the top down, ending with the account
   * itself. It then keeps the longest prefix common to all chains and returns that prefix's last
   * id. Chains [1,5,9] and [1,5,7] share [1,5], giving 5.
   */
  private int getAccountChoiceItemRootLayer(AccountList aList) throws Exception {
    List<Integer> supList = new ArrayList<Integer>();

    for (int idx = 0; idx < aList.size(); idx++) {
      Account standAccount = (Account) aList.get(idx);
      AccountList sList = getSuperordinate(standAccount);
      int iLength = sList.size();

      List<Integer> siList = new ArrayList<Integer>();
      for (int jdx = 0; jdx < iLength; jdx++) {
        Account a = (Account) sList.get(jdx);
        int aId = a.getId();
        siList.add(new Integer(aId));
      }
      siList.add(new Integer(standAccount.getId()));

      if (supList.size() != 0) {
        // The comparison stops at the shorter chain and at the first mismatch; if the first ids
        // already differ, the prefix becomes empty.
        int length1 = siList.size() <= supList.size() ? siList.size() : supList.size();
        List<Integer> tempList = new ArrayList<Integer>();
        for (int jdx = 0; jdx < length1; jdx++) {
          int supID = supList.get(jdx)
              .intValue();
          int tmpID = siList.get(jdx)
              .intValue();
          if (supID == tmpID)
            tempList.add(supID);
          else
            break;
        }
        supList = tempList;
      } else
        supList = siList;
    }
    // An empty selectable list, or chains with no common start, fall back to the current account's
    // root account.
    if (supList.isEmpty())
      return account.getRootAccount();
    else
      return supList.get(supList.size() - 1)
          .intValue();
  }

  /**
   * Returns the chain of primary assigned superiors, ordered from the top down and without the
   * account itself. An account with no primary assignment returns a list holding only itself, and
   * an account of TYPE_INVALIDATE returns only its root account.
   */
  private AccountList getSuperordinate(Account account
      ) throws Exception {
    AccountList rList = new AccountList();
    if (account.getType() == Acct.TYPE_INVALIDATE) {
      rList.add(account.getRootAccount());
      return rList;
    }
    int iUpAccount = account.getPrimaryAssignedAccount();
    Account upperAccount = null;
    if (iUpAccount != 0) {
      rList.add(iUpAccount);
      while (true) {
        upperAccount = (Account) rList.get(0);
        iUpAccount = upperAccount.getPrimaryAssignedAccount();
        if (iUpAccount == 0)
          break;
        // Each superior is inserted at the front, so the list grows upward until an account
        // reports 0 as its primary assignment.
        rList.add(0, iUpAccount);
      }
    } else {
      rList.add(account);
    }
    return rList;
  }

  // セッションに保持しているTransactionを削除
  public void removeTemporaryTransaction(String transactionId) {
    // Without a session or an id there is nothing to remove; unlike putTemporaryTransaction, old
    // entries are not pruned here.
    if (session == null)
      return;
    if (StringUtils.isEmpty(transactionId))
      return;
    try {
      // The lock is static, so it serializes map updates across all instances and sessions.
      synchronized (TRANSACTION_LOCK) {
        @SuppressWarnings("unchecked")
        HashMap<String, Long> map =
                    (HashMap<String, Long>) session.getAttribute(DOCUMENTUNLOAD_TRANSACTIONIDS);
        if (map == null)
          return;
        map.remove(transactionId);
        // The map is stored again after the in-place removal so the session records the change.
        session.setAttribute(DOCUMENTUNLOAD_TRANSACTIONIDS, map);
      }
    } catch (Exception e) {
      log.error("faild loadDocument transactionId:" + transactionId, e);
    }
  }

  // セッションにTransactionを登録
  public void putTemporaryTransaction(String transactionId) {
    // Stores the id with the current time in milliseconds. Entries older than UNLOAD_PASTTIME are
    // dropped first, so the map holds only recent ids. A failure is logged and not thrown.
    if (StringUtils.isEmpty(transactionId))
      return;
    if (this.session != null) {
      try {
        synchronized (TRANSACTION_LOCK) {
          // Pruning runs inside the same lock and stores a fresh map, which is read back on the
          // next line.
          deleteOldTransaction(session);
          @SuppressWarnings("unchecked")
          HashMap<String, Long> map =
                      (HashMap<String, Long>) session.getAttribute(DOCUMENTUNLOAD_TRANSACTIONIDS);
          if (map == null)
            map = new HashMap<String, Long>();
          map.put(transactionId, System.currentTimeMillis());
          this.session.setAttribute(DOCUMENTUNLOAD_TRANSACTIONIDS, map);
        }
      } catch (Exception e) {
        log.error("faild unloadDocument transactionId:" + transactionId, e);
      }
    }
  }

  /**
   * Session attribute that holds the map from transaction id to registration time in milliseconds.
   */
  public final static String DOCUMENTUNLOAD_TRANSACTIONIDS = "documentUnloadTransactionIds";
  /**
   * Age limit of 60000 ms, one minute, for stored transaction ids.
   */
  public final static long UNLOAD_PASTTIME = 60000l;
  private final static Object TRANSACTION_LOCK = new Object();

  //1分以上経過したTransactionを削除
  private void deleteOldTransaction(Session session) {
    if (session == null)
      return;
    // Entries are kept only if at most UNLOAD_PASTTIME old: an entry stored at 1000 is dropped at
    // 62000 (61000 > 60000) but kept at 61000.
    long pastTime = System.currentTimeMillis();
    try {
      @SuppressWarnings("unchecked")
      HashMap<String, Long> map =
                  (HashMap<String, Long>) session.getAttribute(DOCUMENTUNLOAD_TRANSACTIONIDS);
      if (map == null)
        return;
      String transactioId;
      long time;
      // Surviving entries are copied into a new map, which replaces the old one in the session.
      HashMap<String, Long> newMap = new HashMap<String, Long>();
      for (Map.Entry<String, Long> entry : map.entrySet()) {
        time = entry.getValue();
        transactioId = entry.getKey();
        if ((pastTime - time) > UNLOAD_PASTTIME) {
          continue;
        }
        newMap.put(transactioId, time);
      }
      session.setAttribute(DOCUMENTUNLOAD_TRANSACTIONIDS, newMap);
    } catch (Exception e) {
      log.error("faild deleteOldTransaction", e);
    }
  }

  /**
   * Logs a warning when the step took longer than warningLimit and warn logging is on; otherwise
   * it logs at trace level if trace logging is on.
   */
  private void profileLog(String name, long startTimeMillis, long warningLimit) {
    long taken = System.currentTimeMillis() - startTimeMillis;
    if (log.isWarnEnabled() && taken > warningLimit)
      log.warn("BRDRemote: " + name + " took a long time: " + taken + " ms. [" + getClass().getName() + "]");
    else if (log.isTraceEnabled())
      log.trace("BRDRemote: " + name + " took " + taken + " ms. [" + getClass().getName() + "]");
  }

  // 当該レコードのロックカラム部分(と編集カラム部分)のHTMLを返す
  public LockColumn showLockColumn(
                                   int viewId,
                                   long binderId,
                                   long dbrecId,
                                   boolean hasEdit,
                                   boolean isPortlet
      ) {

    // Returns the lock column HTML and unlock permission for one record, plus edit HTML when
    // hasEdit is set. It returns null when the binder is missing or hidden, or when an error
    // occurs before the bean is created. An error after that returns the bean with only part of
    // its content.
    Binder binder = BinderService.singleton
        .findById(binderId);
    LockColumn sb = null;
    try {
      if (binder == null || !binder.getAuthorityChecker(account).isVisible())
        return null;
      SmartCabinet cabinet = binder.getSmartCabinet();
      TableViewFactory tvf = cabinet.getManager()
          .getTableViewFactory();
      TableViewImpl view = (TableViewImpl) tvf.load(cabinet, viewId);
      SmartDatabase database = cabinet.getDatabase();
      DataRecord dbrec = database.get(dbrecId, account, null);
      Configuration defaultXML = Application.getHibikiApplication()
          .getSystemDefault();
      // legacyMode is the inverse of the per-column-settings flag, which defaults to true, so it
      // is false unless configured otherwise.
      boolean legacyMode = !defaultXML.getBoolean("brd.editview.per-column-settings",
                                                  true);
      ColumnPropertiesTool columnTool = new ColumnPropertiesTool(
          view, binder,
          account,
          defaultXML, legacyMode);
      // A throwaway column keyed "lock" lets columnLockDetails render the lock cell as if it
      // belonged to the view.
      TableViewColumn info = new TableViewColumnImpl(cabinet);
      info.setKey("lock");
      DocumentAuthorityChecker dac = binder.getAuthorityChecker(
                                                                account)
          .getDocumentAuthorityChecker(dbrec);
      // Unlock permission comes from the document authority checker for this record and the
      // current account.
      sb = new LockColumn(dac.isUnLockable(),
          columnTool.columnLockDetails(info, dac, null, dbrec));
      if (hasEdit) {
        AbstractDocumentListForm form = new DocumentListForm();
        // The portlet flag only changes the form handed to columnEditDetails.
        if (isPortlet)
          form.setPortlet(true);
        sb.setEditHtml(columnTool.columnEditDetails(form, binder, dbrec));
      }
      
    } catch (Exception e) {
      // Errors are logged at info level and not thrown; the caller gets whatever sb holds.
      log.info("failed to display lock infomation ", e);
    }

    return sb;
  }

  /**
   * Result bean read by the client: whether the record can be unlocked, the lock HTML, and
   * optional edit HTML.
   */
  public class LockColumn {
    private boolean unLockable;
    private String html;
    public void setUnLockable(boolean unLockable) {
      this.unLockable = unLockable;
    }

    public void setHtml(String html) {
      this.html = html;
    }
    
    public void setEditHtml(String editHtml) {
      this.editHtml = editHtml;
    }

    public boolean getUnLockable() {
      return unLockable;
    }

    public String getHtml() {
      return html;
    }

    private String editHtml;
    
    public String getEditHtml() {
      return editHtml;
    }
    
    public LockColumn(boolean unLockable, String html) {
      this.unLockable = unLockable;
      this.html = html;
    }
  }
  /**
   * Account of the request that built this object; every visibility and authority check uses it.
   */
  private final Account account;
  private final Session session;
  /**
   * Taken from the DWR web context while the object is built; the summary tree passes it to the
   * aggregator.
   */
  private final HttpServletRequest request = WebContextFactory.get()
      .getHttpServletRequest();

}
