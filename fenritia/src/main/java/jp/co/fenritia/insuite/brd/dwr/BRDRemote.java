/*
 * Serves the browser-side screens of the binder module through DWR: each instance is built per
 * call from the current HTTP request, and every method checks authority against that request's
 * account. Binders are loaded through the BRD DAO, factory or BinderService and filtered by their
 * authority checker. Results are wrapped in light JS* holder classes, often through the static
 * converters, so only getters reach the client. The other methods resolve document titles from
 * binder/record id pairs and decide or apply document lock and unlock with audit logging. The rest
 * build HTML fragments for the edit, checkout, notify and delete buttons.
 */
package jp.co.fenritia.insuite.brd.dwr;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinition;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.master.MasterReferItemWrapper;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderComparator;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFactory;
import jp.co.fenritia.insuite.brd.binder.BinderFinder;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewImpl;
import jp.co.fenritia.insuite.smartcab.lock.DocLockException;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.ExecutionContext;

/**
 * BRDのリモート機能用クラス
 */
public class BRDRemote {

    // 一覧リンク時利用リンク項目
    private static final List<String> itemKeysForLinkageList = Arrays.asList(new String[] { "Text", "Number", "CheckBox",
            "Radio", "Select", "SelectInput", "Date", "AccountList", "AccountChoice", "Category", "Link", "DynaChangeableLabel", "Counter" });
    // 登録面データリンク時利用リンク項目
    private static final List<String> itemKeysForLinkageInsert = Arrays.asList(new String[] { "Text", "LongText", "RichText", "Number", "CheckBox",
            "Radio", "Select", "SelectInput", "Date", "AccountList", "AccountChoice", "Category", "DynaChangeableLabel", "DataRecordSelector", "DocLink" });
    /**
     * Shared logger for visibility and lookup failures that are caught and turned into empty or
     * partial results instead of exceptions.
     */
    static private final Log log = LogFactory.getLog(BRDRemote.class);
    /**
     * Account of the requesting user, fixed at construction. Every authority check, search and
     * record fetch in this object and its non-static inner classes uses it.
     */
    private final Account account;
    /**
     * Verified session from the request; it is read only when editButtonList asks
     * BinderNotifyService for available notifications.
     */
    private final Session session;


    /**
     * Verifies the session before resolving the account, so if SessionValidator throws,
     * construction fails and none of the remote methods can run for that request.
     */
    public BRDRemote() throws Exception {
        // preliminary permission check.
    	session = SessionValidator.verifySession(ExecutionContext.get().getHttpServletRequest());
 		this.account = SessionValidator.getAccount(ExecutionContext.get().getHttpServletRequest());
    }

    /**
     * 指定のバインダに含まれるキャビネットを取得します。
     * @param parent 親バインダのID。０を指定するとルートバインダの下を検索する
     * @return JSBinderのリスト
     * @throws Exception 取得できなかった場合
     */
    public List<JSBinder> getChildren(long parent) throws Exception {

        // Cabinets only: delegates with onlyCabinets set to true.
        return _getChildren(parent, true);
    }

    /**
     * 指定のバインダに含まれる子バインダを取得します。
     * @param parent 取得対象の親バインダID。指定ない（０）場合ルート。
     * @param onlyCabinets 真の場合にキャビネットのみを取得します。
     *                     偽の場合だとフォルダを含むバインダを取得します。
     * @return 子バインダのリスト
     * @throws Exception 取得に失敗した場合
     */
    private List<JSBinder> _getChildren(long parent, boolean onlyCabinets) throws Exception {

        // An id of zero or less skips the lookup entirely; an id the DAO cannot find also ends up
        // null, and both cases fall back to the root binder below.
        Binder parentBinder = null;
        if (parent > 0) {
            BinderDAO dao = BRD.getBinderDAO();
            parentBinder = dao.findById(parent);
        }

        if (parentBinder == null) {
            parentBinder = RootBinder.singleton;
        }

        ArrayList<JSBinder> al = new ArrayList<JSBinder>();
        BinderDAO dao = BRD.getBinderDAO();
        // Children are always looked up by the resolved binder's id, so an unknown parent id
        // silently lists the root's children instead of failing.
        BinderList list = dao.findByParent(parentBinder.getId());

        // 名前順に並び替える
        Collections.sort(list, new BinderComparator("name", 1));

        // The list was sorted by name beforehand, so the returned JSBinders keep that ascending
        // name order after filtering.
        for (Binder b : list.getObjectList()) {

            // A failure on one binder is logged and only that binder is skipped; the others are
            // still checked and returned.
            try {

                // ドキュメントバインダは除外
                if (b.getAuthorityChecker(account).isVisible() && b.getType() != Binder.TYPE_INVISBLE) {

                    // With onlyCabinets only TYPE_CABINET binders pass; otherwise every visible,
                    // non-TYPE_INVISBLE binder is kept, folders included.
                    if (onlyCabinets) {
                        if (b.getType() == Binder.TYPE_CABINET)
                            al.add(new JSBinder(b));
                    } else
                        al.add(new JSBinder(b));
                }
            } catch (Exception e) {
                log.error("failed to check binder visibility", e);
            }
        }
        return al;
    }

    /**
     * 指定のバインダのドキュメントを除いた直下のすべての子バインダを取得します。
     * @param parent 取得対象の親バインダ。０の場合ルート直下を検索する
     * @return 子バインダのリスト
     * @throws Exception 取得に失敗した場合
     */
    public List<JSBinder> getChildrenWithBinders(long parent) throws Exception {
        // Same listing as getChildren, but folders are kept as well as cabinets.
        return _getChildren(parent, false);
    }


    /**
     * ブラウズ画面情報
     *
     */
    public class JSBrowseBundle {

        /**
         * Chain from the shown binder up to the root, built by getParentTree.
         */
        private JSParentTree parentTree;
        private List<JSBinder> children;

        public List<JSBinder> getChildren() {
            return children;
        }

        public void setChildren(List<JSBinder> children) {
            this.children = children;
        }

        public JSParentTree getParentTree() {
            return parentTree;
        }

        public void setParentTree(JSParentTree parentTree) {
            this.parentTree = parentTree;
        }

        /**
         * Pairs the already-filtered child list with the ancestor chain for one browse screen
         * response.
         */
        public JSBrowseBundle(List<JSBinder> children, JSParentTree tree) {

            this.children = children;
            this.parentTree = tree;
        }
    }

    /** キャビネットのみを取得します。
     * 
     * @param bId バインダID。ゼロを指定するとルート
     * @return　ブラウズ情報
     */
    public JSBrowseBundle getBrowseBundle(long bId) throws Exception {

        // Children and parent tree each look up bId separately; both treat 0 or an unknown id as
        // the root.
        return new JSBrowseBundle(getChildren(bId), getParentTree(bId));
    }

    /** ドキュメントバインダを除いた子バインダをすべて取得します。
     *
     * @param bId
     * @return ブラウズ情報
     * @throws Exception
     */
    public JSBrowseBundle getBrowseBundleWithBinders(long bId) throws Exception {

        // Same as getBrowseBundle except that folders are included among the children.
        return new JSBrowseBundle(getChildrenWithBinders(bId), getParentTree(bId));
    }

    /**
     * 親ツリー用クラス
     *
     */
    public class JSParentTree {

        /**
         * Wrapper for this level's binder, or a JSInvisibleBinder when the user cannot see it.
         */
        private JSBinder binder;

        /**
         * Next level up; null only on the root node or when the constructor received a null
         * binder.
         */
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

        /**
         * Builds the chain recursively from the given binder towards the root through getParent,
         * one node per level. If a binder is not visible (or the check throws), it is replaced by
         * a JSInvisibleBinder and its parent is set straight to a root node, so nothing above a
         * hidden binder is exposed. Example: for leaf A-1-1 visible, A-1 hidden, A visible, the
         * chain is A-1-1, invisible, ROOT, and A is skipped.
         */
        public JSParentTree(Binder b) throws Exception {

            // 再帰の終了
            if (b == null || b instanceof RootBinder) {
                // A null binder ends the recursion with both fields left null; only a RootBinder
                // produces a real root node.
                if (b instanceof RootBinder)
                    createRoot();
                return;
            }
            try {

                BinderAuthorityChecker checker = b.getAuthorityChecker(BRDRemote.this.account);
                if (checker.isVisible()) {
                    binder = new JSBinder(b);
                    parent = new JSParentTree(b.getParent());

                } else {
                    // The hidden level still has a node, but its ancestors are cut off by jumping
                    // straight to a root node.
                    binder = new JSInvisibleBinder();
                    parent = new JSParentTree();
                }

            } catch (Exception e) {

                // Checker failures are treated like invisibility, so one bad ancestor hides the
                // rest of the chain instead of failing the whole tree.
                log.error("failed to check binder visibility", e);
                binder = new JSInvisibleBinder();
                parent = new JSParentTree();

            }

        }

        /**
         * Root node: wraps the root singleton and has no parent, which is what ends traversal on
         * the client.
         */
        private void createRoot() throws BinderException {

            binder = new JSBinder(RootBinder.singleton);
            parent = null;
        }

        /**
         * Used only where the chain is cut short after a hidden binder, to attach the root
         * directly.
         */
        private JSParentTree() throws BinderException {

            createRoot();
        }
    }

    /**
     * 親ツリーを生成します。
     *
     * <pre>
     * JSBrowseBundle                          親ツリー
     * [ chidlren ] List of JSBinders      [ ("ROOT", JSParentTree)
     *   BinderA                               +--("BinderA", JSParentTree)
     *     |-- chlidren                                       +---("BinderA-1", JSParentTree)
     *       BinderA-1                                              +---("BinderA-1-1", JSParentTree)
     *     |-- parentTree
     *       ROOT -- BinderA -- BinderA-1 -- BinderA-1-1
     *  BinderB                                   +--("BinderB", JSParentTree)
     *       ...                                        +--("BinderB-1", JSParentTree)
     *       ...                                             +--("BinderB-1-1", JSParentTree)
     * </pre>
     *
     * @param child 親ツリーの最下位のバインダID
     * @return 親ツリー
     * @throws Exception 生成に失敗した場合
     */
    public JSParentTree getParentTree(long child) throws Exception {

        // Non-positive or unknown ids resolve to the root, so the result is then a single root
        // node.
        Binder b = null;
        if (child > 0) {
            BinderDAO dao = BRD.getBinderDAO();
            b = dao.findById(child);
        }
        if (b == null) {
            b = RootBinder.singleton;
        }

        JSParentTree tree = new JSParentTree(b);
        return tree;
    }

    /**
     * 指定した検索キーに部分一致するキャビネットを検索します。
     * @param searchKey  検索キー
     * @return 検索されたキャビネットのリスト
     * @throws Exception 取得に失敗した場合
     */
    public Collection<JSParentTree> findCabinetsLike(String searchKey) throws Exception {
        // Cabinets only, matched by name keywords.
        return _findBindersOrCabinets(searchKey, false, true);
    }

    /**
     * 指定したキーに部分一致するフォルダまたはキャビネットを検索します。
     * @param searchKey 検索キー
     * @return 検索結果（引数searchKeyにnullが指定されていた場合、ルート直下の子バインダを返します。）
     * @throws Exception 取得に失敗した場合
     */
    public Collection<JSParentTree> findBindersOrCabinetsLike(String searchKey) throws Exception {
        // Folders and cabinets alike; a null or blank key lists the root's children instead of
        // searching.
        return _findBindersOrCabinets(searchKey, false, false);
    }


    /**
     * Restricts the search to the type selected when onlyBinders is set.
     */
    public Collection<JSParentTree> findBindersLike(String searchKey) throws Exception {
        return _findBindersOrCabinets(searchKey, true, false);
    }

    /**
     * Runs a BinderFinder search with the given flags and returns each hit as a full parent tree.
     * onlyBinders is checked first, so if both flags are true only the binder type is added; with
     * both false no type restriction is set.
     */
    private Collection<JSParentTree> _findBindersOrCabinets(String searchKey, boolean onlyBinders, boolean onlyCabinets) throws Exception {

        ArrayList<JSParentTree> al = new ArrayList<JSParentTree>();

        BinderFinder finder = BRD.getBinderFinder();
        BinderFinderCriteria criteria = finder.newCriteria();
        if (onlyBinders) {
            criteria.addType(1);
        } else if (onlyCabinets) {
            criteria.addType(2);
        }
        // A null key or one that is empty after trimming switches to listing the root's direct
        // children (parent id 0) instead of a name search.
        if (searchKey == null || StringUtil.wtrim(searchKey).length() == 0) {
            // 検索キーが無い場合、parent=0としてルート直下を検索する
            criteria.addParentBinderId(0L);

        } else {

            // StringUtils.split breaks on whitespace, so "sales 2023" adds two name conditions;
            // the finder decides how they combine.
            String[] keywords = StringUtils.split(StringUtil.wtrim(searchKey));

            if (keywords != null) {

                for (String keyword : keywords) {
                    criteria.addName(keyword);
                }
            }
        }

        // 権限がないものは含めない
        BinderList result = finder.find(criteria, account);
        // Re-sorts the authorized hits by name in ascending order before they are wrapped.
        result = BinderService.singleton.sortBinder(result, new SortBean("name", 1));

        for (Binder binder : result.getObjectList()) {

            // Each hit becomes a complete ancestor chain, so the client can show where every match
            // sits; hidden ancestors are cut off as in JSParentTree.
            al.add(new JSParentTree(binder));

        }

        return al;

    }


    /**
     * JavaScriptへbean#Binderをわたす場合、このクラスを利用する。
     *
     */
    public class JSBinder {

        /**
         * The wrapped binder; only its getters are exposed, and authority is re-evaluated on each
         * call rather than cached.
         */
        private final Binder binder;

        /**
         * ルートか否かを返します
         * @return 真の場合ルート
         */
        public boolean isRoot() {
            // Identity comparison with the root singleton; JSInvisibleBinder wraps that same
            // singleton but overrides this to false.
            return binder == RootBinder.singleton;
        }

        /** 表示可能なバインダの場合は真
         *
         * @return 真の場合true
         */
        public boolean isVisible() {
            // Always true here, because only binders that passed a visibility check are wrapped;
            // JSInvisibleBinder returns false.
            return true;
        }

        /** 子バインダが作成可能な場合は真
         *
         * @return 真の場合true
         */
        public boolean isChildCreatable() {
            // Evaluated against the outer instance's account on each call, so the answer is per
            // requesting user.
            return binder.getAuthorityChecker(account).isChildCreatable();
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

        /** バインダがマスターバインダか否か */
        public boolean isMasterBinder() throws SQLException {
            // True whenever the binder reports a master object; may throw SQLException from that
            // lookup.
            if (binder.getMaster() != null)
                return true;
            else
                return false;
        }

        /** ビュー種別の有無*/
        public boolean isHasView() throws BinderException , SmartCabinetException{

        	// Throws if the binder has no cabinet or the lookups fail; callers get the exception
        	// rather than false.
        	SmartCabinet cabinet = binder.getSmartCabinet();
            cabinet.getForm();
            TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

            // False when there is no table view factory or when it returns null or an empty list
            // of normal group views; any non-empty list gives true.
            if(tvf == null || tvf.getAllNormalGroupViews(cabinet)==null || tvf.getAllNormalGroupViews(cabinet).isEmpty())
            	return false;
            else
            	return true;
        }

        /**
         * No visibility check happens here; callers are expected to wrap only binders the account
         * may see.
         */
        public JSBinder(Binder b) {

            this.binder = b;
        }

        /**
         * 表示フォームが定義されているかを判定します
         * @return 表示フォームが定義されていればtrue
         */
        public boolean isSelectable() {
            // A binder counts as selectable only when it has a cabinet with a form; a
            // BinderException is swallowed and reported as not selectable.
            try {
                SmartCabinet cabinet = binder.getSmartCabinet();
                if (cabinet == null)
                    return false;
                SmartForm form = cabinet.getForm();
                if (form != null)
                    return true;
                else
                    return false;

            } catch (BinderException e) {

                return false;
            }
        }
    }

    /**
     * JavaScriptで使用するInvisibleなバインダを表現するクラス
     *
     */
    public class JSInvisibleBinder extends JSBinder {

        /**
         * Wraps the root singleton so getId and getName return the root's values, while the
         * overrides below report not visible, not creatable and not root.
         */
        private JSInvisibleBinder() {

            super(RootBinder.singleton);
        }

        /**
         * Lets the client draw a placeholder for a level the user is not allowed to see.
         */
        @Override
        public boolean isVisible() {

            return false;
        }

        @Override
        public boolean isChildCreatable() {

            // Prevents creating children under a hidden level even though the wrapped object is
            // the root.
            return false;
        }

        @Override
        public boolean isRoot() {

            // Keeps the client from treating the placeholder as the tree's end, even though it
            // wraps the root singleton.
            return false;
        }
    }

    /**
     * 指定のIDのバインダが持つビュー一覧を取得します。
     * @param binderId 対象のバインダのID
     * @return ビュー一覧
     * @throws Exception 取得に失敗した場合
     */
    public Collection<JSTableView> getAvailableViews(long binderId) throws Exception {

        // Returns the views of the normal group that the account may see, each wrapped as a
        // JSTableView.
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        return tableViewConverter.map(BinderService.singleton.getNormalGroupVisibleTableViews(binder, account));

    }

    /**
     * Produces the same result as getAvailableViews for the same id and account.
     */
    public Collection<JSTableView> getAvailableViewsTest(long binderId) throws Exception {

        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        return tableViewConverter.map(BinderService.singleton.getNormalGroupVisibleTableViews(binder, account));

    }

    /**
     * インクリメンタルサーチの対象項目一覧を取得します。
     *
     * @param binderId
     * @param viewId
     * @return 対象項目一覧
     * @throws BinderException
     * @throws SmartCabinetException
     */
    public Collection<JSIncrementalSearchTargetItem> getIncrementalSearchTargetItemList(long binderId, long viewId) throws BinderException , SmartCabinetException {

    	// Builds the items offered for incremental search in one view: items of the allowed types
    	// that appear as a column in the view or can be searched.
    	List<JSIncrementalSearchTargetItem> targetItemList=new ArrayList<JSIncrementalSearchTargetItem>();

    	// Item types eligible at all; JSIncrementalSearchTargetItem narrows searchability further
    	// to its own shorter list.
    	List<String> incrementalSearchViewableItemTypeList=com.google.common.collect.Lists.newArrayList("Text",
                                                                                                        "Number",
                                                                                                        "CheckBox",
                                                                                                        "Radio",
                                                                                                        "Select",
                                                                                                        "SelectInput",
                                                                                                        "AccountList",
                                                                                                        "AccountChoice",
                                                                                                        "Date",
                                                                                                        "Counter",
                                                                                                        "DynaChangeableLabel");

    	Binder binder = BRD.getBinderFactory().loadBinder(binderId);

    	SmartCabinet cabinet= binder.getSmartCabinet();

        SmartForm form = cabinet.getForm();

        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

        // The view id is narrowed from long to int, and the result is cast to TableViewImpl, so
        // another TableView implementation would raise ClassCastException here.
        TableViewImpl view = (TableViewImpl) tvf.load(cabinet, (int)viewId);
        List<FormItem> allItem=form.getItemList();

        Iterator<FormItem> itemIt= allItem.iterator();
        while(itemIt.hasNext()){

        	FormItem entity=itemIt.next();
        	// Skips null entries, the item with id 9002 and any type outside the list above.
        	if(entity !=null
        			&& entity.getId() != 9002
        			&& incrementalSearchViewableItemTypeList.contains(entity.getTypeDescriptor())){

        		// The constructor computes both flags from the view's columns and the item's type
        		// and mode.
        		JSIncrementalSearchTargetItem jsItem=new JSIncrementalSearchTargetItem(entity, view,binder);
        		// The flags are strings, so they are compared with "true"; an item is kept if it
        		// is shown in the view or searchable, or both.
        		if("true".equals(jsItem.getCanSearchable())|| "true".equals(jsItem.getCanViewable())){
        			targetItemList.add(jsItem);
        		}

        	}
        }


    	return targetItemList;

    }
    /**
     * 指定バインダの指定ビューからフォーム項目を取得します
     * @param binderId 対象バインダのID
     * @param viewId 対象ビューのID
     * @return フォーム項目の一覧
     * @throws Exception 取得に失敗した場合
     */
    public Collection<JSFormItem> getAvailableViewItems(long binderId, int viewId) throws Exception {

        // Lists the listable form items behind the searchable columns of one visible view.
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);

        List<FormItem> formItems = new ArrayList<FormItem>();

        // A missing binder yields an empty collection instead of an exception.
        if (binder == null) {
            // バインダがなければ空のリストを返す
            return formItemConverter.map(formItems);
        }

        try {

            // Only views visible to the account are scanned; an id that does not match any of them
            // leaves the list empty.
            for (TableView tv : BinderService.singleton.getNormalGroupVisibleTableViews(binder, account)) {

                if (tv.getId() == viewId) {
                    // Columns without a form item are skipped, as are comment areas, record
                    // selectors and items that are not listable.
                    for (TableViewColumn column : tv.getSearchableColumnList()) {

                        //コメント欄・レコードセレクタ・一覧表示不可であれば一覧には表示しない
                        if (column.getFormItem() != null && !(column.getFormItem() instanceof CommentAreaItem) && !(column.getFormItem() instanceof DataRecordSelectorItem)
                                && column.getFormItem().isListable()) {
                            formItems.add(column.getFormItem());
                        }
                    }
                }
            }
            return formItemConverter.map(formItems);
        } catch (BinderException e) {

            // On a BinderException the items collected so far are still returned, so the result
            // can be partial rather than empty.
            log.fatal("failed to get visible FormItems", e);
            return formItemConverter.map(formItems);
        }
    }

    /**
     * 指定のバインダに関して権限があるフィルターを返す
     * @param binderId
     * @return フィルターのリスト
     * @throws Exception
     */
    public Collection<JSTableFilter> getAvailableFilters(long binderId) throws Exception {

        // Returns the data filters the account may use on the binder's cabinet, wrapped as
        // JSTableFilter.
        Binder binder = null;
        List<? extends DataFilter> filterList = null;
        try {
            binder = BRD.getBinderFactory().loadBinder(binderId);
            // An id that loads no binder gives an empty list.
            if (binder == null) {
                filterList = new ArrayList<DataFilter>();
            } else {
                SmartCabinet cabinet = binder.getSmartCabinet();
                DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
                filterList = dataFilterFactory.getAvailableFilters(cabinet, account);
            }

        } catch (BinderException e) {
            // Binder and cabinet failures are logged and turned into an empty list, so the caller
            // never sees these two exception types.
            log.fatal("failed to get filter list", e);
            filterList = new ArrayList<DataFilter>();
        } catch (SmartCabinetException e) {
            log.fatal("failed to get document list", e);
            filterList = new ArrayList<DataFilter>();
        }
        return tableFilterConverter.map(filterList);
    }


    /**
     * Shared stateless converter; map applies filter to each DataFilter and collects a
     * JSTableFilter for it.
     */
    static private final ObjectFilterCondition<DataFilter, JSTableFilter> tableFilterConverter = new ObjectFilterCondition.AbstractFilterCondition<DataFilter, JSTableFilter>() {

        @Override
        public JSTableFilter filter(DataFilter in) {

            return new JSTableFilter(in);
        }
    };

    /**
     * フィルタークラス
     *
     */
    static public class JSTableFilter {

        /**
         * The wrapped filter; only id, name and description reach the client.
         */
        final private DataFilter tf;

        public int getId() {

            return tf.getId();
        }

        public String getName() {

            return tf.getName();
        }

        public String getDescription() {

            return tf.getDescription();
        }

        /**
         * Private, so instances come only from tableFilterConverter.
         */
        private JSTableFilter(DataFilter source) {

            this.tf = source;
        }
    }


    /**
     * Shared stateless converter from TableView to JSTableView, used by both view-listing methods.
     */
    static private final ObjectFilterCondition<TableView, JSTableView> tableViewConverter = new ObjectFilterCondition.AbstractFilterCondition<TableView, JSTableView>() {

        @Override
        public JSTableView filter(TableView in) {

            return new JSTableView(in);
        }
    };

    /**
     * TableViewをそのまま表現するクラス
     *
     */
    static public class JSTableView {

        /**
         * The wrapped view; only id, name and description are exposed.
         */
        final private TableView tv;

        public int getId() {

            return tv.getId();
        }

        public String getName() {

            return tv.getName();
        }

        public String getDescription() {

            return tv.getDescription();
        }

        /**
         * Private, so only tableViewConverter creates these.
         */
        private JSTableView(TableView source) {

            this.tv = source;
        }
    }

    /**
     * データ連携をそのまま表現するクラス
     *
     */
    static public class JSDataLinkage {

        /**
         * The wrapped linkage definition; only id, name and description are exposed.
         */
        final private LinkageDefinition dataLinkage;

        public int getId() {
            return dataLinkage.getId();
        }

        public String getName() {
            return dataLinkage.getName();
        }

        public String getDescription() {
            return dataLinkage.getDescription();
        }

        /**
         * Package-private so getMatchedJSDataLinkages can build it directly.
         */
        JSDataLinkage(LinkageDefinition linkage) {
            this.dataLinkage = linkage;
        }
    }

    /**
     *
     * バインダIDから、FormItemの配列を取得する。なお、以下の条件に合うものが返却される。
     * <ul>
     * <li>非表示のものは除く</li>
     * </ul>
     *
     * @param binderId 取得対象のバインダID
     * @return FormItemの配列
     * @throws Exception
     */
    public Collection<JSFormItem> getAvailableFormItems(long binderId) throws Exception {

        // Returns the form items BinderService reports as visible for the binder, each wrapped as
        // a JSFormItem.
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);
        return formItemConverter.map(BinderService.singleton.getVisibleFormItems(binder));
    }

    /**
     * 対象バインダ・ビューに一致する一覧リンクのデータ連携情報一覧を取得する
     * @param targetBinderId
     * @param selfBinderId
     * @param viewId
     * @return ＤＴＯのリスト
     * @throws BinderException
     * @throws SmartCabinetException
     */
    public List<JSDataLinkage> getMatchedJSDataLinkages(long targetBinderId, long selfBinderId,int viewId) throws BinderException, SmartCabinetException {

        // Scans all linkages defined on the self binder's cabinet and keeps those of link type
        // "list" that point at the given target binder and view.
        Binder selfBinder = BRD.getBinderFactory().loadBinder(selfBinderId);
        List<JSDataLinkage> dataLinkageList = Lists.newArrayList();

        SmartCabinet cabinet = selfBinder.getSmartCabinet();

        Iterator<? extends LinkageDefinition> it = LinkageDefinitionDAO.getAllLinkages(cabinet).iterator();

        while (it.hasNext()) {

        	LinkageDefinition entry = it.next();
            // Non-"list" linkages are skipped; the rest must match both target binder id and
            // target view id to be added.
            if (!"list".equals(entry.getLinkType())) {

                continue;
            }

            // 対象バインダIDと同じ
            if (entry.getTargetBinderId() == targetBinderId && entry.getTargetViewId()==viewId) {
            	dataLinkageList.add(new JSDataLinkage(entry));
            }
        }
        return dataLinkageList;
    }

    /**
     * Describes one form item for the incremental search picker: title, type, handle and two
     * string flags telling whether it is shown in the view and whether it can be searched.
     */
    static public class JSIncrementalSearchTargetItem {

        final private int id;
        private String title;
        final private String type;
        final private String handle;
        final private String localizedTitle;
        /**
         * Starts at "false" and becomes "true" only if a view column holds this item.
         */
        private String canViewable="false";
        /**
         * Starts at "false" and is set by setCanSearchable, either to "true" or to the master
         * wrapper's answer.
         */
        private String canSearchable="false";
        final private TableView tv;
        final private FormItem formItem;
        final private Binder binder;

        /**
         * Narrower than the eligible-type list in getIncrementalSearchTargetItemList: only these
         * types can become searchable.
         */
        final private List<String> searchableItemTypeList=com.google.common.collect.Lists.newArrayList("Text",
                                                                                                            "SelectInput",
                                                                                                            "Counter",
                                                                                                            "DynaChangeableLabel");
        public int getId() {
            return id;
        }

        /**
         * The stored title is escaped for XML on every read, so callers receive escaped text while
         * the field holds the raw title.
         */
        public String getTitle() {
        	//XSS対策
            return StringFormatter.escapeXml(title);
        }

        public String getType() {

            return type;
        }

        /**
         * Falls back to the numeric id when there is no handle. Example: handle null, id 12,
         * localized title "Name" gives "[12] Name"; handle "cust" gives "[cust] Name".
         */
        public String getPrettyHandle() {

            String h = handle;
            if (h == null) {
                h = String.valueOf(getId());
            }
            String t = localizedTitle;

            return "[" + h + "] " + t;
        }

        public String getCanViewable() {

        	return canViewable;
        }

        /**
         * Sets the flag to "true" when any column's form item has this id; it never sets it back
         * to "false", and a null column list leaves it unchanged.
         */
        public void setCanViewable(){

        	List<TableViewColumn> columns= tv.getColumnList();
        	if(columns!=null)
        	for (Iterator<TableViewColumn> it = columns.iterator(); it.hasNext();) {
        		TableViewColumn entity = it.next();
        		if(entity.getFormItem()!=null && entity.getFormItem().getId()==id){
        			canViewable="true";
        		}

        	}
        	return ;

        }

        public String getCanSearchable() {

        	return canSearchable;
        }

        /**
         * Only the types in searchableItemTypeList can become searchable. A DynaChangeableLabel
         * whose data type is not 2 returns early and stays "false". Items in mode 2 take the
         * answer from MasterReferItemWrapper.isSearchable; all other modes become "true".
         */
        public void setCanSearchable(){

        	if(searchableItemTypeList.contains(type)){
        		//動的変更ラベルの場合、データ型が2のもののみ検索対象にする
        		if(formItem instanceof DynaChangeableLabelItem){
        			if(((DynaChangeableLabelItem)formItem).getDataType()!=2)return ;
        		}
				if(formItem.getMode()==2){
					MasterReferItemWrapper wrapper = MasterReferItemWrapper.instance(binder, formItem);
					canSearchable=String.valueOf(wrapper.isSearchable());
					}else canSearchable="true";
        	}
        	return ;
        }

        /**
         * tv, binder and formItem must be assigned before the two set calls at the end, because
         * both read them.
         */
        private JSIncrementalSearchTargetItem(FormItem source, TableView tv, Binder binder) {

            this.id = source.getId();
            // Item 9002 keeps its bare localized title; others get an id prefix with no space,
            // e.g. id 12 and "Name" give "[12]Name".
            if(id==9002) title=source.getLocalizedTitle();
            else title = "[" + source.getId() + "]"  + source.getLocalizedTitle();
            this.type = source.getTypeDescriptor();
            this.handle = source.getHandle();
            this.localizedTitle = source.getLocalizedTitle();
            this.formItem=source;

            this.tv=tv;
            this.binder=binder;

            setCanViewable();
            setCanSearchable();
        }
    }

    /**
     * 選択肢の文書タイトルを取得する。
     * @param target 対象のターゲット名(removeDocLink_#suffixに使用)
     * @param idList バインダIDと文書IDのリスト
     * @return ターゲットの名前、{バインダID、文書ID、文章タイトル}から構成される要素をペアとして持つリスト
     * @throws Exception
     */
    public List<Object> getDocumentTitle(String target, List<String> idList) throws Exception{
    	// A null or empty list returns an empty list without the target name; otherwise the target
    	// name comes first, followed by one entry per binder/record pair.
    	if(idList==null || idList.size()==0){
    		return new ArrayList<Object>();
    	}
    	// {バインダID, 文書ID, 文章タイトル}の集合
    	List<Object> l = new ArrayList<Object> ();
    	l.add(target);

    	// idListの例
    	// [1, 1, 1, 2, 2, 10]
    	// バインダID=1, 文書ID=1
    	// バインダID=1, 文書ID=2
    	// バインダID=2, 文書ID=10
    	BinderService service = BinderService.singleton;
    	// The index advances twice per iteration, so entries are read in pairs. With [1, 1, 1, 2,
    	// 2, 10] the pairs are (1,1), (1,2) and (2,10). An odd-length list fails on the last get,
    	// and a non-numeric entry throws NumberFormatException.
    	for(int i=0; i < idList.size(); ++i){
    		long binderId = Long.parseLong(idList.get(i++));
    		long recordId = Long.parseLong(idList.get(i));
    		// A binder that cannot be loaded drops its pair from the result completely.
    		Binder binder = getBinderObject(binderId);
    		if(binder != null){
        		DataRecord record = getRecord(binder, recordId);
        		String title = null;
        		// A record that is missing or not visible still produces an entry, with a null
        		// title; getDocLinkTitle skips such pairs instead.
        		if(record != null)
        			title = service.getDefaultDocumentTitle(binder, record);
        		l.add(new Object[]{new Long(binderId), new Long(recordId), title});
    		}
    	}
    	return l;
    }

    /**
     * ドキュメントリンク先の文書タイトルを取得する
     * @param target 対象のターゲット名
     * @param idList バインダIDと文書IDのリスト
     * @return ターゲットの名前、{バインダID、文書ID、文章タイトル}から構成される要素をペアとして持つリスト
     * @throws Exception
     */
    public List<Object> getDocLinkTitle(String target, List<String> idList) throws Exception{
    	// Same pair protocol as getDocumentTitle: an empty list gives an empty result, and
    	// otherwise the target name comes first.
    	if(idList==null || idList.size()==0){
    		return new ArrayList<Object>();
    	}
    	// {バインダID, 文書ID, 文章タイトル}の集合
    	List<Object> l = new ArrayList<Object> ();
    	l.add(target);

    	// idListの例
    	// [1, 1, 1, 2, 2, 10]
    	// バインダID=1, 文書ID=1
    	// バインダID=1, 文書ID=2
    	// バインダID=2, 文書ID=10
    	BinderService service = BinderService.singleton;
    	// Reads the list two ids at a time, binder id then record id; an odd length fails on the
    	// final read.
    	for(int i=0; i < idList.size(); ++i){
    		long binderId = Long.parseLong(idList.get(i++));
    		long recordId = Long.parseLong(idList.get(i));
    		Binder binder = getBinderObject(binderId);
    		if(binder != null){
        		DataRecord record = getRecord(binder, recordId);
        		// A record that is missing or not visible is left out, so every entry returned has
        		// a real title.
        		if(record == null) continue;
        		String title = service.getDefaultDocumentTitle(binder, record);
        		l.add(new Object[]{new Long(binderId), new Long(recordId), title});
    		}
    	}
    	return l;
    }

    /**
     * 指定したbinderIdからバインダを取得する
     * @param binderId
     * @return
     * @throws BinderException
     */
    private Binder getBinderObject(long binderId) throws BinderException {
    	// Thin lookup through the binder factory; what happens for an unknown id is up to
    	// loadBinder.
    	BinderFactory factory = BRD.getBinderFactory();
		return factory.loadBinder(binderId);
    }

    /**
     * 指定したバインダ内にあるrecordIdにマッチする文書を取得します。
     * @param binder
     * @param recordId
     * @return 指定したbinderIdを持つバインダに、recordIdが示す文書があれば、該当する文書。そうでなければnull
     * @throws Exception
     */
    private DataRecord getRecord(Binder binder, long recordId) throws Exception{
    	// Returns null when the binder is null, not visible to the account, of TYPE_INVISBLE, has
    	// no cabinet or database, or when the database returns nothing for the id.
    	DataRecord record = null;
        if(binder != null){
        	BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
            if(checker.isVisible() && binder.getType() != Binder.TYPE_INVISBLE){
		    	SmartCabinet cabinet = binder.getSmartCabinet();
		    	if(cabinet != null && cabinet.getDatabase() != null)
		    		record = cabinet.getDatabase().get(recordId, account, null);
            }
        }
        return record;
    }

    /**
     * 文書のロック処理でのロック処理結果を取得するクラス
     */
    public static class LockResults {

		/**
		 * Tells the client whether to redraw the lock area; only doDocLock sets it to true.
		 */
		private boolean isChangeDisplay=false;
		// 情報
		private String message="";
		// 情報リンクHtml
		private String linkHtml="";
		/**
		 * Result codes returned to the client; each branch of the lock methods sets one of them.
		 */
		public static final int EXCEPTION_CD = 9;   // 例外エラー時
		public static final int SUCCESS_CD = 0;     // 間題なく処理された場合
		public static final int FAILD_CD = 1;       // 処理を行えず、メッセージエラーのみのエラーとなった場合
		public static final int FAILD_BUT_CAN_UNLOCK_CD = 2;   // 処理を行えず、かつアンロックボタンを表示されたエラーとなった場合
		public static final int FAILD_BINDER_LOCK_CD = 3;   // 処理を行えず、かつバインダがロックされていたエラーとなった場合
		public static final int FAILD_BUT_CAN_LOCK_CD = 4;  // 処理を行えず、かつロックボタンが表示されたエラーとなった場合
		public static final int FAILD_ACTIVITY_PROCESSING_CD = 5; // 処理を行えず、かつアクティビティにより文書ロック出来ないエラーとなった場合
		/**
		 * Starts at 0, the same value as SUCCESS_CD, so any path that never sets a code reports
		 * SUCCESS_CD.
		 */
		private int lockResultCode = 0;   // 結果コード;
		public int getLockResultCode() {
			return lockResultCode;
		}
		public void setLockResultCode(int lockResultCode) {
			this.lockResultCode = lockResultCode;
		}
		/**
		 * メッセージ格納の設定を行う
		 * @param m
		 */
		public void setMessage(String m){
			this.message = m;
		}
		/**
		 * 表示変更フラグの設定を行う
		 * @param isChangeDisplay
		 */
		public void setIsChangeDisplay(boolean isChangeDisplay) {
			this.isChangeDisplay = isChangeDisplay;
		}
		/**
		 * メッセージ格納の取得を行う
		 * @return
		 */
		public String getMessage() {
			return this.message;
		}
		/**
		 * 表示変更フラグの取得を行う
		 * @return
		 */
		public boolean getIsChangeDisplay() {
			return this.isChangeDisplay;
		}
		/**
		 * HTML格納の設定を行う
		 * @param linkHtml
		 */
		public void setLinkHtml(String linkHtml) {
			this.linkHtml = linkHtml;
		}
		/**
		 * HTML格納の取得を行う
		 * @return
		 */
		public String getLinkHtml() {
			return linkHtml;
		}
    }

    /**
     * ドキュメントロックの可否チェックを行う
     * @param binderId
     * @param recordId
     * @param doCheckLock true(ロック可否のチェック） false(アンロック可否のチェック）
     * @return LockResults
     * @throws Exception
     */
    public LockResults doCheckDocLock(Long binderId, Long recordId, boolean doCheckLock) throws Exception{

    	// Works out what a lock or unlock would do without changing any lock state. The result
    	// code and message mirror doDocLock's decision tree, and only failures are audited.
    	LockResults lrs=new LockResults();

        Binder binder = BinderService.singleton.findById(binderId);
        /*キャビネット、データベースの取得*/
        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabase database = cabinet.getDatabase();

        //AuditLog
        Map<String,Object> logMap = new HashMap<String,Object>();
        // The audit entry records the operation, binder id as objective, record id as target and
        // the client's remote address.
        if(doCheckLock)
        	logMap.put(AuditConfig.AuditField.operation.name(), "docCheckLock");
        else
        	logMap.put(AuditConfig.AuditField.operation.name(), "docCheckUnLock");
        logMap.put(AuditConfig.AuditField.objective.name(), String.valueOf(binderId));
		logMap.put(AuditConfig.AuditField.target.name(), String.valueOf(recordId));
		logMap.put(AuditConfig.AuditField.where.name(), ExecutionContext.get().getHttpServletRequest().getRemoteAddr());
		HibikiMessageTool text = new HibikiMessageTool();
		DataRecord record=null;
		try {
			// A missing record is thrown inside the try so that the catch below handles it like
			// any other lookup failure: EXCEPTION_CD, the exception message and an audit entry,
			// returned instead of propagated.
			record = database.get(recordId.longValue(), account, null);

			if (record == null) {
				DocLockException e =new DocLockException(text.get("Document.message.noDocument", "BRD"));
				logMap.put(AuditConfig.AuditField.exception.name(), e);
				lrs.setLockResultCode(LockResults.EXCEPTION_CD);
				throw e;
			}
		} catch (Exception e) {
			lrs.setLockResultCode(LockResults.EXCEPTION_CD);
			lrs.setMessage(e.getMessage());
			AuditUtil.logWithoutReq(account,logMap, "BRD");
			return lrs;
		}

		// Per-document checker for this account; all lock decisions below come from it.
		DocumentAuthorityChecker docLockChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(record);
		boolean isSuccess = false;
		//バインダロックのチェック
		PickupBinder binderLock = ((BinderAuthorityCheckerImpl)binder.getAuthorityChecker(account)).getBinderLock();

		if(docLockChecker != null){
			if(doCheckLock){
				// バインダがロック中の場合（メッセージエラー表示）
				if(binderLock != null){
					lrs.setMessage(text.get("Binder.message.locked", "BRD",new Object[]{binderLock.getAccount().getName(), binderLock.getDate()}));
					lrs.setLockResultCode(LockResults.FAILD_BINDER_LOCK_CD);
				}
				else if(docLockChecker.isUnLocked()){
					if(docLockChecker.isLockable()){
						isSuccess = true;
						lrs.setMessage(text.get("Document.lock.complete","BRD"));
						lrs.setLockResultCode(LockResults.SUCCESS_CD);
					}
					// ロック権限が無い場合
					else if(!docLockChecker.isEditable()){
						lrs.setMessage(text.get("Error.message.accessDenied","BRD"));
						lrs.setLockResultCode(LockResults.FAILD_CD);
					}
					else{
						lrs.setMessage(text.get("Document.lock.err.locked.cannotLock","BRD",recordId));
						lrs.setLockResultCode(LockResults.FAILD_ACTIVITY_PROCESSING_CD);
					}
				}
				else{
					// Document already locked: the link offers an unlock when the user may unlock,
					// otherwise a locked label. The time shown is the current time in the
					// request's time zone, not the lock time.
					if(docLockChecker.isUnLockable()){
						lrs.setLinkHtml(text.get("Document.lock.canunlock.lable","BRD",
								new Object[]{docLockChecker.getLockAccount().getName(),
									new StringFormatter().formatDate(new Date(),
																	 text.get("format.datetime.time"),
																	 text.get("format.datetime.short"),
																	 SessionValidator.getRequestTimeZone())}));
						lrs.setLockResultCode(LockResults.FAILD_BUT_CAN_UNLOCK_CD);
					}else{
						lrs.setLinkHtml(text.get("Document.lock.locked.lable","BRD",
								new Object[]{docLockChecker.getLockAccount().getName(),
									new StringFormatter().formatDate(new Date(),
																	 text.get("format.datetime.time"),
																	 text.get("format.datetime.short"),
																	 SessionValidator.getRequestTimeZone())}));
						// isSuccess is still false on this path, so the code is FAILD_CD.
						lrs.setLockResultCode(isSuccess ? LockResults.SUCCESS_CD : LockResults.FAILD_CD);
					}
					// The relock message names the record and the current lock holder and is set
					// for both sub-branches.
					lrs.setMessage(text.get("Document.lock.err.locked.relock","BRD",
							new Object[]{Long.valueOf(record.getRecordId()),docLockChecker.getLockAccount().getName()}));
				}
			// アンロックボタン処理
			}else{
				// バインダがロック中の場合（メッセージエラー表示）
				if(binderLock != null){
					lrs.setMessage(text.get("Binder.message.locked", "BRD",new Object[]{binderLock.getAccount().getName(), binderLock.getDate()}));
					lrs.setLockResultCode(LockResults.FAILD_BINDER_LOCK_CD);
				}
				else if(docLockChecker.isLocked()){
					if(docLockChecker.isUnLockable()){
						if(docLockChecker.isEditable()){
							isSuccess = true;
							lrs.setLockResultCode(LockResults.SUCCESS_CD);
						}else{
							lrs.setMessage(text.get("Document.lock.err.locked.edit","BRD",new Object[]{recordId,docLockChecker.getLockAccount().getName()}));
							lrs.setLinkHtml(text.get("Document.lock.canunlock.lable","BRD"
									,new Object[]{docLockChecker.getLockAccount().getName(),
									new StringFormatter().formatDate(new Date(),
																 	 text.get("format.datetime.time"),
																 	 text.get("format.datetime.short"),
																 	 SessionValidator.getRequestTimeZone())}));
							lrs.setLockResultCode(LockResults.FAILD_BUT_CAN_UNLOCK_CD);
						}
					}else{
						lrs.setMessage(text.get("Error.message.accessDenied","BRD"));
						lrs.setLockResultCode(LockResults.FAILD_CD);
						lrs.setLinkHtml(text.get("Document.lock.locked.lable","BRD",
								new Object[]{docLockChecker.getLockAccount().getName(),
								new StringFormatter().formatDate(new Date(),
															 	text.get("format.datetime.time"),
															 	text.get("format.datetime.short"),
															 	SessionValidator.getRequestTimeZone())}));
					}
				}
				else{
					// A document that is not locked cannot be unlocked, so the client is offered
					// the lock link with FAILD_BUT_CAN_LOCK_CD.
					lrs.setMessage(text.get("Document.lock.err.nolock","BRD",recordId));
					lrs.setLinkHtml(text.get("Document.lock.canlock.lable","BRD"));
					lrs.setLockResultCode(LockResults.FAILD_BUT_CAN_LOCK_CD);
				}
			}
		} else {
			// Without a checker only the message is set; the code keeps its initial value.
			lrs.setMessage("Can't get the document authority checker!");
		}
		// AuditLog setting
		if(!isSuccess){
			logMap.put(AuditConfig.AuditField.exception.name(), new DocLockException(lrs.getMessage()));
			AuditUtil.logWithoutReq(account, logMap, "BRD");
		}
		return lrs;
	}
    /**
     * ドキュメントロック実処理を行う
     * @param binderId
     * @param recordId
     * @param doLock true(ロックする処理） false(アンロックする処理）
     * @return LockResults
     * @throws Exception
     */
	public LockResults doDocLock(Long binderId, Long recordId, boolean doLock) throws Exception {
		// Applies the lock or unlock. It follows the same decision tree as doCheckDocLock, but
		// calls BinderDAO to change the lock, sets isChangeDisplay on most branches and writes an
		// audit entry on every path that reaches the end.
		LockResults lr = new LockResults();
		Binder binder = BinderService.singleton.findById(binderId);
		/*キャビネット、データベースの取得*/
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartDatabase database = cabinet.getDatabase();
		//AuditLog
		Map<String, Object> logMap = new HashMap<String, Object>();
		if(doLock){
			logMap.put(AuditConfig.AuditField.operation.name(), "docLock");
		}else{
			logMap.put(AuditConfig.AuditField.operation.name(), "docUnLock");
		}
		logMap.put(AuditConfig.AuditField.objective.name(), String.valueOf(binderId));
		logMap.put(AuditConfig.AuditField.target.name(), String.valueOf(recordId));
		logMap.put(AuditConfig.AuditField.where.name(), ExecutionContext.get().getHttpServletRequest().getRemoteAddr());
		DataRecord record = null;
		HibikiMessageTool text =  new HibikiMessageTool();
		try {
			record = database.get(recordId.longValue(), account, null);
			// As in the check method, a missing record or lookup failure returns EXCEPTION_CD with
			// an audit entry instead of throwing.
			if (record == null) {
				DocLockException e =new DocLockException(text.get("Document.message.noDocument", "BRD"));
				logMap.put(AuditConfig.AuditField.exception.name(), e);
				lr.setLockResultCode(LockResults.EXCEPTION_CD);
				throw e;

			}
		} catch (Exception e) {
			lr.setLockResultCode(LockResults.EXCEPTION_CD);
			lr.setMessage(e.getMessage());
			AuditUtil.logWithoutReq(account,logMap, "BRD");
			return lr;
		}


		DocumentAuthorityChecker docLockChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(record);
		boolean isSuccess = false;
		//バインダロックのチェック
		PickupBinder binderLock = ((BinderAuthorityCheckerImpl)binder.getAuthorityChecker(account)).getBinderLock();

		if(docLockChecker != null){
			if(doLock){
				// バインダがロック中の場合（メッセージエラー表示）
				if(binderLock != null){
					lr.setMessage(text.get("Binder.message.locked", "BRD",new Object[]{binderLock.getAccount().getName(), binderLock.getDate()}));
					lr.setLockResultCode(LockResults.FAILD_BINDER_LOCK_CD);
				}else if(docLockChecker.isUnLocked()){
					if(docLockChecker.isLockable()){
						// The lock is written before the success flag is set; if docLock throws,
						// the exception leaves the method before the audit call at the end.
						BinderDAO.docLock(binder, record, account);
						isSuccess = true;

						// Tells the client to redraw, with an unlock link naming the current
						// account as the lock holder.
						lr.setIsChangeDisplay(true);
						lr.setLinkHtml(text.get("Document.lock.canunlock.lable","BRD",
								new Object[]{account.getName(),
									new StringFormatter().formatDate(new Date(),
																	 text.get("format.datetime.time"),
																	 text.get("format.datetime.short"),
																	 SessionValidator.getRequestTimeZone())}));
						lr.setMessage(text.get("Document.lock.complete","BRD"));
						lr.setLockResultCode(isSuccess ? LockResults.SUCCESS_CD : LockResults.FAILD_CD);
					}
					// ロック権限が無い場合
					else if(!docLockChecker.isEditable()){
						lr.setMessage(text.get("Error.message.accessDenied","BRD"));
						// isSuccess is false here, so this sets FAILD_CD.
						lr.setLockResultCode(isSuccess ? LockResults.SUCCESS_CD : LockResults.FAILD_CD);
					}
					else{
						lr.setMessage(text.get("Document.lock.err.locked.cannotLock","BRD",recordId));
						lr.setLockResultCode(LockResults.FAILD_ACTIVITY_PROCESSING_CD);
					}
				}else{
					// Already locked: the display is refreshed so the client shows the actual
					// holder, and the code is FAILD_BUT_CAN_UNLOCK_CD or FAILD_CD depending on
					// unlock rights.
					lr.setIsChangeDisplay(true);
					if(docLockChecker.isUnLockable()){
						lr.setLinkHtml(text.get("Document.lock.canunlock.lable","BRD",
								new Object[]{docLockChecker.getLockAccount().getName(),
									new StringFormatter().formatDate(new Date(),
																	 text.get("format.datetime.time"),
																	 text.get("format.datetime.short"),
																	 SessionValidator.getRequestTimeZone())}));
						lr.setLockResultCode(LockResults.FAILD_BUT_CAN_UNLOCK_CD);
					}else{
						lr.setLinkHtml(text.get("Document.lock.locked.lable","BRD",
								new Object[]{docLockChecker.getLockAccount().getName(),
									new StringFormatter().formatDate(new Date(),
																	 text.get("format.datetime.time"),
																	 text.get("format.datetime.short"),
																	 SessionValidator.getRequestTimeZone())}));
						lr.setLockResultCode(isSuccess ? LockResults.SUCCESS_CD : LockResults.FAILD_CD);
					}
					lr.setMessage(text.get("Document.lock.err.locked.relock","BRD",
							new Object[]{Long.valueOf(record.getRecordId()),docLockChecker.getLockAccount().getName()}));
				}
			// アンロックボタン処理
			}else{
				// バインダがロック中の場合（メッセージエラー表示）
				if(binderLock != null){
					lr.setMessage(text.get("Binder.message.locked", "BRD",new Object[]{binderLock.getAccount().getName(), binderLock.getDate()}));
					lr.setLockResultCode(LockResults.FAILD_BINDER_LOCK_CD);
				}else if(docLockChecker.isLocked()){

					if(docLockChecker.isUnLockable()){
						// docUnLock takes a list of records, so the single record is wrapped in a
						// one-element list.
						BinderDAO.docUnLock(binder, Arrays.asList(new DataRecord[] {record }),account);
						isSuccess = true;

						lr.setIsChangeDisplay(true);
						lr.setLinkHtml(text.get("Document.lock.canlock.lable","BRD"));
						lr.setMessage(text.get("Document.unlock.complete","BRD"));
						lr.setLockResultCode(LockResults.SUCCESS_CD);
					}else{
						lr.setMessage(text.get("Error.message.accessDenied","BRD"));
						lr.setIsChangeDisplay(true);
						lr.setLinkHtml(text.get("Document.lock.locked.lable","BRD",
								new Object[]{docLockChecker.getLockAccount().getName(),
								new StringFormatter().formatDate(new Date(),
															 	 text.get("format.datetime.time"),
															 	 text.get("format.datetime.short"),
															 	 SessionValidator.getRequestTimeZone())}));
						lr.setLockResultCode( LockResults.FAILD_CD);
					}
				}else{
					// Not locked: the client is switched to the lock link and told there was no
					// lock to remove.
					lr.setIsChangeDisplay(true);
					lr.setLinkHtml(text.get("Document.lock.canlock.lable","BRD"));
					lr.setMessage(text.get("Document.lock.err.nolock","BRD",recordId));
					lr.setLockResultCode( LockResults.FAILD_BUT_CAN_LOCK_CD);
				}
			}
		} else {
			lr.setMessage("Can't get the document authority checker!");
		}

		// AuditLog setting
		if(isSuccess){
			// Successful changes are audited with result OK; failures carry a DocLockException
			// holding the result message.
			logMap.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.OK);
		}else{
			logMap.put(AuditConfig.AuditField.exception.name(), new DocLockException(lr.getMessage()));
		}
		AuditUtil.logWithoutReq(account, logMap, "BRD");
		return lr;
	}

	/**
	 * 編集系ボタンのHTMLを生成する
	 */
	public String editButtonList(Long binderId, Long recordId, boolean showEditButton, boolean showCheckoutButton, boolean showDeleteButton, String options, String notifyType, String notifyIds) throws Exception {

		// Builds HTML for the edit, checkout and notify buttons, each gated by the document
		// checker for this account. The delete flag passed in does not affect this method;
		// showDeleteButton handles deletion.
		StringBuilder sb = new StringBuilder(200);
		Binder binder = BinderService.singleton.findById(binderId);
		HibikiMessageTool text = new HibikiMessageTool();

		// 文章権限チェッカ取得
		SmartCabinet cabinet = binder.getSmartCabinet();
		// Fetches the record with the account so the checker reflects this user's rights; the
		// checker is used without a null check.
		DataRecord data = cabinet.getDatabase().get(recordId.longValue(), this.account, null);
		DocumentAuthorityChecker docLockChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(data);

		// Caller options are reused for the edit link with fromDetail=true appended.
		String editOptions = options + "&fromDetail=true";
		// 編集ボタン開始
		if (showEditButton && docLockChecker.isEditable()) {
			sb.append(actionButton("BRDDocument", "update", editOptions, text.get("button.edit"), "btn_base_link"));
		}
		// チェックアウトボタン開始
		if (showCheckoutButton && docLockChecker.isLockable()) {
			sb.append(actionButtonJS("doCheckOut", binderId + "," + recordId, text.get("button.checkout", "BRD"), "btn_base_link"));
		}
		if (docLockChecker.isEditable()) {
			List<BinderNotify> notifyList = new ArrayList<BinderNotify>();

			String func = "javascript:popup_window_open";
	        // options is reassigned from this point, so the notify links carry only binderId,
	        // recordId and then either notifyIds or notifyType, not the caller's options.
	        options = "&binderId=" + binderId + "&recordId=" + recordId;

			// Caller-supplied notify ids take precedence; notifyType is consulted only when
			// notifyIds is empty.
			if (StringUtils.isNotEmpty(notifyIds)) {
    			options += notifyIds;

            	// The query string is escaped for JavaScript before it is placed inside the
            	// single-quoted URL argument; the URL, target and the two numbers are passed as
            	// four quoted arguments.
            	String param = "'BRDFrame.do?func=notify_send" + StringEscapeUtils.escapeJavaScript(options) + "&popup=true', '_blank', '665', '300'";

            	sb.append(actionButtonJS(func, param, text.get("BinderNotify.action.editRecipients", "BRD"), "btn_base_link"));

			} else if (StringUtils.isNotEmpty(notifyType)) {
				// The notify button is shown only if the service reports at least one available
				// notification for this binder, account, session, type and record.
				notifyList = BinderNotifyService.getInstance().getAllAvailableNotify(binder, this.account, session, notifyType, Boolean.valueOf(false),data);

				if (!notifyList.isEmpty()) {
					options += "&notifyType=" + notifyType;

	            	String param = "'BRDFrame.do?func=notify_send" + StringEscapeUtils.escapeJavaScript(options) + "&popup=true', '_blank', '665', '300'";

					sb.append(actionButtonJS(func, param, text.get("BinderNotify.action.editRecipients", "BRD"), "btn_base_link"));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 削除ボタンのHTMLを生成する
	 */
	public String showDeleteButton(Long binderId, Long recordId, boolean showDeleteButton, String options) throws Exception {

		// Returns an empty string unless the caller asks for the button and the checker reports
		// the document deletable.
		StringBuilder sb = new StringBuilder(200);
		Binder binder = BinderService.singleton.findById(binderId);
		HibikiMessageTool text = new HibikiMessageTool();

		// 文章権限チェッカ取得
		SmartCabinet cabinet = binder.getSmartCabinet();
		DataRecord data = cabinet.getDatabase().get(recordId.longValue(), this.account, null);
		DocumentAuthorityChecker docLockChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(data);

		// 削除ボタン開始
		if (showDeleteButton && docLockChecker.isDeletable()) {
			// The caller's options are appended unchanged to the delete URL.
			sb.append(actionButton("BRDDocument", "delete", options, text.get("button.delete"), "delete_btn btn_base_link"));
		}

		return sb.toString();
	}

	public String actionButton(String context, String func, String options, String label, String clsname) {

		// Example: context "BRDDocument", func "delete" and options "binderId=1&recordId=2" give
		// "BRDDocument.do?func=delete&binderId=1&recordId=2".
		String url = context + ".do?func=" + func + "&" + options;

		StringBuilder sb = new StringBuilder(256);
		// Each button is wrapped in its own span.
		sb.append("<span>");
		renderButton(sb, url, label, clsname);
		sb.append("</span>");

		return sb.toString();
	}

	public String actionButtonJS(String function, String param, String label, String clsname) {

		// Example: function "doCheckOut" and param "5,7" give the handler doCheckOut(5,7).
		String onClick = function + "(" + param + ")";

		StringBuilder sb = new StringBuilder(256);
		sb.append("<span>");
		renderButtonJS(sb, onClick, label, clsname);
		sb.append("</span>");

		return sb.toString();
	}

	/**
	 * Appends the anchor to the caller's builder and returns the whole builder's contents; callers
	 * use the builder and ignore the return value.
	 */
	private String renderButton(StringBuilder sb, String url, String label, String clsname) {

		sb.append("<a ");
		HtmlAnchorElement.appendAttribute(sb, "href", url);
		// A null or empty class name yields class=''.
		sb.append(" class='" + (StringUtils.isNotEmpty(clsname)==true ? clsname : "") + "'");
		sb.append(">");
		// The label is inserted between span tags as given.
		sb.append("<span>" + label + "</span>");
		sb.append("</a>");

		return sb.toString();
	}

	/**
	 * Same structure as renderButton, but href is '#' and the action is placed in the onclick
	 * attribute.
	 */
	private String renderButtonJS(StringBuilder sb, String function, String label, String clsname) {

		sb.append("<a href='#' ");
		HtmlAnchorElement.appendAttribute(sb, "onclick", function);
		sb.append(" class='" + (StringUtils.isNotEmpty(clsname)==true ? clsname : "") + "'");
		sb.append(">");
		sb.append("<span>" + label + "</span>");
		sb.append("</a>");

		return sb.toString();
	}

	public Collection<JSFormItem> getAvailableFormItemsForLinkage(String targetBinderId, long selfBinderId, String linkageId, List<String> targetItemIds, String linkType)
	throws Exception {
		// String ids are parsed before delegating; non-numeric input throws NumberFormatException.
		return getAvailableFormItemsForLinkage(Long.valueOf(targetBinderId).longValue(), selfBinderId, Integer.valueOf(linkageId).intValue(), targetItemIds, linkType);
	}

	/**
	 *
	 * targetItemsの項目を除く
	 *
	 * @param targetBinderId 取得対象のバインダID
	 * @param selfBinderId 自身のバインダID
	 * @param linkageId リンクID
	 * @param targetItemIds リンク先に指定された項目のIDのリスト
	 * @param linkType
	 * @return FormItemの配列
	 * @throws Exception
	 */
	public Collection<JSFormItem> getAvailableFormItemsForLinkage(long targetBinderId, long selfBinderId, int linkageId, List<String> targetItemIds, String linkType)
	throws Exception {

		// Starts from the items LinkageUtils offers for the target binder, then filters by link
		// type and removes items already used.
		List<FormItem> allAvailableItems = LinkageUtils.getItemsForLinkage(targetBinderId);
		List<FormItem> availableItemsForLinkage = new ArrayList<FormItem>();

		for (FormItem item : allAvailableItems) {
			// 項目が一覧リンク
			if ("list".endsWith(linkType)) {
				// 一覧リンク対応データリンク種類
				if (itemKeysForLinkageList.contains(item.getTypeDescriptor()) && item.getId() != 9002) {
					// List links accept the types in itemKeysForLinkageList, excluding item 9002.
					availableItemsForLinkage.add(item);
				}
			// 項目が登録時リンク
			} else if ("insert".endsWith(linkType)) {
				// 登録面対応データリンク種類
				if (itemKeysForLinkageInsert.contains(item.getTypeDescriptor())
						&& item.getId() != 9002
						&& item.getMode() == 0 ) {
					// Insert links also require mode 0, so items in other modes are never offered.
					availableItemsForLinkage.add(item);
				}
			}
		}


		// Each given id removes at most the first matching item. Example: available ids [3, 5, 8]
		// and targetItemIds ["5"] leave [3, 8].
		if (targetItemIds != null && targetItemIds.size() > 0) {
			// remove target formItem from availableItems.
			for (String itemId : targetItemIds) {
				Iterator<FormItem> it = availableItemsForLinkage.iterator();
				while (it.hasNext()) {
					FormItem availableItem = it.next();
					// The id string is parsed on each comparison; a non-numeric id throws
					// NumberFormatException.
					if (availableItem.getId() == Integer.valueOf(itemId).intValue()) {
						it.remove();
						break;
					}
				}
			}
		}
		return formItemConverter.map(availableItemsForLinkage);

	}

	/**
	 * Shared stateless converter from FormItem to JSFormItem, used by every method here that
	 * returns form items.
	 */
	static private final ObjectFilterCondition<FormItem, JSFormItem> formItemConverter = new ObjectFilterCondition.AbstractFilterCondition<FormItem, JSFormItem>() {

        @Override
        public JSFormItem filter(FormItem in) {

            return new JSFormItem(in);
        }
    };

    /**
     * FormItemをそのまま表現するクラス
     */
    static public class JSFormItem {

        final private int id;
        private String title;
        private String type;
        final private String handle;
        final private String localizedTitle;
        /**
         * Copied from the source item; 1 and 2 add the "[M]" and "[MR]" markers to the title and
         * pretty handle.
         */
        final private int mode;

        public int getId() {
            return id;
        }

        public String getTitle() {

            return title;
        }

        public String getType() {

            return type;
        }

        public int getMode(){

        	return mode;
        }

        /**
         * Example: handle null, id 5, mode 1 and localized title "Amount" give "[5] [M]Amount";
         * with mode 0 the result is "[5] Amount".
         */
        public String getPrettyHandle() {

            String h = handle;
            if (h == null) {
                h = String.valueOf(getId());
            }
            String t = localizedTitle;
            // This local type shadows the field, so getType still returns the type descriptor.
            String type="";

            if(getMode() == 1)
    			  type="[M]";
            else if(getMode() == 2)
            	type="[MR]";
            return "[" + h + "] "+ type+t;
        }

        /**
         * Example title: id 5, mode 2 and "Code" give "[5][MR]Code"; item 9002 keeps only its
         * localized title, with no id or marker.
         */
        private JSFormItem(FormItem source) {
            this.id = source.getId();
            String type="";

            if(source.getMode() == 1)
  			  type="[M]";
            else if(source.getMode() == 2)
            	type="[MR]";

            if(id==9002) this.title = source.getLocalizedTitle();
            else this.title = "[" + source.getId() + "]" +type+ source.getLocalizedTitle();
            this.type = source.getTypeDescriptor();
            this.handle = source.getHandle();
            this.mode = source.getMode();
            this.localizedTitle = source.getLocalizedTitle();
        }
    }

    /**
     *
     * バインダIDから、ソートを行えるFormItemの配列を取得する。
     *
     * @param binderId 取得対象のバインダID
     * @return FormItemの配列
     * @throws Exception
     */
    public Collection<JSFormItem> getSortableFormItems(long binderId) throws Exception {

        // Keeps the visible items that are sortable and either not static, or static but a
        // CounterItem.
        Binder binder = BRD.getBinderFactory().loadBinder(binderId);
        List<FormItem> visibleItems = BinderService.singleton.getVisibleFormItems(binder);
        List<FormItem> sortableItems = new ArrayList<FormItem>(visibleItems.size());

        for (FormItem item : visibleItems) {

            if (item.isSortable()) {

            	// Static items are excluded except counters, which pass the instanceof check
            	// below.
            	if (!item.isStaticItem()) {
            		sortableItems.add(item);
            	} else if (item instanceof CounterItem) {
            		sortableItems.add(item);
            	}
            }
        }

        return formItemConverter.map(sortableItems);
    }
}
