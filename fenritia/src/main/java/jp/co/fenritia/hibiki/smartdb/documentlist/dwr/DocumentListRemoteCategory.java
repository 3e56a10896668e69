/*
 * Serves browser-side calls that walk a category tree, and every instance first checks the session
 * of the current DWR request. getChildren, getBrowseBundle and getBrowseBundleLimited return a
 * category's children together with a JSParentTree chain that climbs from a category toward a stop
 * id or a top category. findCategoriesLike runs a name search and keeps the hits whose chain
 * reaches a given top category, sharing one CachingCategoryLoader across the search and all
 * chains. getCategoryTree parses an "&"-separated key=value string, loads a binder and its table
 * view, and builds TreeData nodes for the view's first tree column.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.dwr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.category.CachingCategoryLoader;
import jp.co.fenritia.hibiki.smartdb.category.Category;
import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.hibiki.smartdb.category.TreeData;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import uk.ltd.getahead.dwr.ExecutionContext;

/** ドキュメント一覧のカテゴリツリーのリモート処理クラス。
 */
public class DocumentListRemoteCategory {
    /**
     * Each remote object is built per call, so every method runs only after the session check
     * passes; any failure propagates as an exception, and the account returned by getAccount is
     * not kept.
     */
    public DocumentListRemoteCategory() throws Exception {
        // セッションの検証と、アカウント情報の取り出し
        SessionValidator.verifySession(ExecutionContext.get()
                .getHttpServletRequest());
        SessionValidator.getAccount(ExecutionContext.get()
                .getHttpServletRequest());
    }

    /** 子リストを指定の条件で取得します。 */
    public List<JSCategory> getChildren(long parent)
            throws Exception {
        Category cat = new Category(parent); // this is PARENT.
        // A null name means the id is not in the table, so the children of id 0 are returned
        // rather than an error.
        if (cat.getName() == null) { // 現在のテーブルにparentが存在しないようだったら、強制Rootにする。
            cat = new Category(0L);
        }
        // wrap returns null if getChildren returns null, so the client may receive null rather
        // than an empty list.
        return JSCategory.wrap(cat.getChildren());
    }

    /**
     * Both parts use the same id, but getParentTree clamps negatives to 0 while getChildren falls
     * back to 0 only for an unknown id.
     */
    public JSBrowseBundle getBrowseBundle(long bId) throws Exception {
        // getParentTree(bId)と、getChildren(bId)の結果をまとめて返す
        return new JSBrowseBundle(getChildren(bId), getParentTree(bId));
    }
    
    /** ディレクトリ構造からカテゴリの取得
     * 
     * @param cId 移行先ID
     * @param rootId 先頭ID
     */
    public JSBrowseBundle getBrowseBundleLimited(long cId, long rootId) throws Exception {
        // A non-positive or unknown cId is replaced by rootId; for example cId = -1 and rootId = 5
        // returns the children of 5 and a chain that starts and stops at 5.
        if (cId > 0) {
            final Category category = new Category(cId);
            if (category.getName() == null) {
                cId = rootId;
            }
        }
        else {
            cId = rootId;
        }
        return new JSBrowseBundle(getChildren(cId), getLimitedParentTree(cId, rootId));
    }
    
    /** ディレクトリ構造条件のカテゴリが指定されたIDで表されるカテゴリと含まれるか
     * 
     * @param cId ID
     * @param rootId カテゴリID
     */
    public boolean isBuildablePath(long cId, long rootId) throws Exception {
        // A rootId of 0 places no limit, so any cId is accepted.
        if (rootId == 0) {
            return true;
        }
        
        Category category = new Category(cId);
        Category root = new Category(rootId);
        List<Category> list = category.getPath(null);
        // Adding the category itself to its path lets cId equal to rootId count as buildable.
        list.add(category);
        return list.contains(root);
    }

    /**
     * Pairs the child list with the parent chain so the client gets both in one reply; the getters
     * and setters expose them as properties.
     */
    public static class JSBrowseBundle {
        private JSParentTree parentTree;
        private List<JSCategory> children;

        public List<JSCategory> getChildren() {
            return children;
        }

        public void setChildren(List<JSCategory> children) {
            this.children = children;
        }

        public JSParentTree getParentTree() {
            return parentTree;
        }

        public void setParentTree(JSParentTree parentTree) {
            this.parentTree = parentTree;
        }
        
        public JSBrowseBundle(List<JSCategory> children, JSParentTree tree) {
            this.children = children;
            this.parentTree = tree;
        }
    }

    public JSParentTree getParentTree(long child) throws Exception {
        // Negative ids are clamped to 0; with stop id 0 the chain climbs until a top category or
        // the id-0 category is reached.
        Category category = new Category(Math.max(0, child));
        JSParentTree tree = new JSParentTree(category, 0);
        return tree;
    }
    
    public JSParentTree getLimitedParentTree(long child, long rootCategoryId) throws Exception {
        Category category = null;
        // A non-positive child leaves category null, which makes JSParentTree build just the id-0
        // root node.
        if (child > 0) {
            category = new Category(child);
            category.getName();
        }
        
        JSParentTree tree = new JSParentTree(category, rootCategoryId);
        return tree;
    }
    
    /**
     * 検索の結果が1000件を超える場合は、1000件を探したらそこでストップし、1000件を木から発見するまではストップしない。
     * 
     * @throws Exception 
     */

    @SuppressWarnings("unchecked")
    public Collection<JSParentTree> findCategoriesLike(String searchKey, long topCategoryId) throws Exception {
        ArrayList<JSParentTree> al = new ArrayList<JSParentTree>();
        // A null key, or one that is empty after StringUtil.wtrim, returns an empty list without
        // searching.
        if (searchKey == null)
            return al;
        searchKey = StringUtil.wtrim(searchKey);
        if (searchKey.length() == 0)
            return al;

        // This one loader is used for the search and passed to every JSParentTree, so all of them
        // share its state.
        CachingCategoryLoader loader = new CachingCategoryLoader();
        List<Category> result = Category.getCategoryList(searchKey, loader.getInstance(topCategoryId));
        for (int i = 0; i < result.size(); i ++) {
            JSParentTree tree = new JSParentTree(result.get(i), topCategoryId, loader);
            // Hits whose chain does not pass through topCategoryId are dropped.
            if (tree.isContainTopId(topCategoryId)) {
                al.add(tree);
            }
            // The loop stops only once at least 1001 hits have been examined and 1000 kept; if the
            // first 1001 hits all match, 1001 trees are returned, otherwise scanning continues
            // until 1000 are kept or the results run out.
            if (i >= 1000) {
                if (al.size() >= 1000) {
                    break;
                }
            }
        }
        return al;
    }

    /**
     * A linked chain from one category upward: each node holds a wrapped category and the node of
     * its parent, ending with a null parent.
     */
    public static class JSParentTree {
        private JSCategory category;
        private JSParentTree parent;

        public JSCategory getCategory() {
            return category;
        }

        public void setCategory(JSCategory category) {
            this.category = category;
        }

        public JSParentTree getParent() {
            return parent;
        }

        public void setParent(JSParentTree parent) {
            this.parent = parent;
        }

        /**
         * Recursion ends at a null category (becomes the id-0 root), at the category whose id
         * equals the stop id (loaded afresh, no parent) or at a top category; for a category 9
         * whose parent is 4 and stop id 4, the chain is 9 then 4.
         */
        public JSParentTree(Category b, long id) throws Exception {
            if (b == null || b.getId().equals(id)) {
                if (b == null) {
                    createRoot();
                }
                else {
                    if (b.getId().equals(id)) {
                        category = new JSCategory(new Category(id));
                        parent = null;
                    }
                }
            }
            else {
                category = new JSCategory(b);
                if (b.isTopCategory()) {
                    parent = null;
                }
                else {
                    parent = new JSParentTree(b.getParent(), id);
                }
            }
        }

        /**
         * Same walk as the other constructor, but parents and the stop category come from the
         * shared loader instead of new Category objects.
         */
        public JSParentTree(Category b, long id, CachingCategoryLoader loader) throws Exception {
            if (b == null || b.getId().equals(id)) {
                if (b == null) {
                    createRoot();
                }
                else {
                    if (b.getId().equals(id)) {
                        category = new JSCategory(loader.getInstance(id));
                        parent = null;
                    }
                }
            }
            else {
                category = new JSCategory(b);
                if (b.isTopCategory()) {
                    parent = null;
                }
                else {
                    parent = new JSParentTree(loader.getParent(b), id, loader);
                }
            }
        }
        
        public boolean isContainTopId(long id) {
            // A stop id of 0, or a node with no parent (which includes a chain that started at the
            // stop id), passes at once.
            if (id == 0 || parent == null) {
                return true;
            }
            
            // The walk checks ancestors only and stops at a null parent or an id-0 node; for chain
            // 12, 5, 2 a stop id of 5 returns true and 8 returns false.
            for (JSParentTree cat = parent; cat != null && cat.category.getId() != 0; cat = cat.parent) {
                if (cat.category.getId() == id) {
                    return true;
                }
            }
            return false;
        }

        private void createRoot() {
            // Root is represented by a Category with id 0.
            category = new JSCategory(new Category(0L));
            parent = null;
        }
    }

    /**
     * Wraps a Category so the client sees only id, display name and the visibility and creation
     * flags.
     */
    public static class JSCategory {
        private Category category;

        /**
         * Only id 0 counts as root here; JSInvisibleCategory overrides this.
         */
        public boolean isRoot() {
            if (category.getId() == 0) {
                return true;
            }
            return false;
        }

        /**
         * Null input gives null; otherwise the order of the children is kept one-to-one.
         */
        public static List<JSCategory> wrap(List<Category> children) {
            if (children == null) {
                return null;
            }
            List<JSCategory> wrapped = new ArrayList<JSCategory>(children.size());

            for (Category category : children) {
                wrapped.add(new JSCategory(category));
            }
            return wrapped;
        }

        public boolean isVisible() {
            boolean isVisible = false;
            // Only a delete flag of exactly 0 makes a category visible.
            if (category.getDeleteFlag() == 0) {
                isVisible = true;
            }

            return isVisible;
        }

        public boolean isChildCreatable() {
            // Returns true for every category here; only JSInvisibleCategory reports false.
            return true;
        }

        public long getId() {
            return category.getId();
        }

        public String getName() {
            // The client-facing name is the nice name, not getName, which elsewhere is only used
            // to test existence.
            return category.getNiceName();
        }

        public JSCategory(Category c) {
            category = c;
        }
    }

    /**
     * Wraps the id-0 category but reports itself as neither root, visible nor able to take
     * children.
     */
    public static class JSInvisibleCategory extends JSCategory {
        private JSInvisibleCategory() {
            super(new Category(0L));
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
    
    /**
     * Exposes a TableView's id, name and description as properties.
     */
    public static class JSTableView {
        private TableView tv;

        public int getId() {
            return tv.getId();
        }

        public String getName() {
            return tv.getName();
        }
        
        public String getDescription() {
            return tv.getDescription();
        }
    }
    
    /** フォーム項目に対応するJSオブジェクト */
    public static class JSFormItem {
        /** フォーム項目のID */
        private int id;
        /** フォーム項目のタイトル */
        private String title;
        
        public int getId() {
            return id;
        }
        
        public String getTitle() {
            return title;
        }
    }

    /** カテゴリーツリーのノードの構成をするメソッド
     * 
     * @param search
     * @return 作成されたカテゴリーデータ
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public TreeData getCategoryTree(String search) throws Exception {
        // The same empty TreeData is returned on each early exit, so the client gets no nodes
        // rather than an error.
        TreeData d = new TreeData();
        HashMap<String, String> hm = new HashMap<String, String>();
        // 押下されたノードのSearchを構成するパラメータを取り出す
        String[] data = search.split("&");
        // Keys are trimmed and upper-cased, values trimmed, a part without "=" maps to null and a
        // repeated key keeps its last value; "tree=Top:10/20&viewID=3" gives TREE "Top:10/20" and
        // VIEWID "3".
        for (String element : data) {
            String[] keydata = element.split("=");
            String key = keydata[0].trim().toUpperCase();
            String value = null;
            if (keydata.length > 1) {
                value = keydata[1].trim();
            }
            hm.put(key, value);
        }
        
        // 名前と値の一時保存用
        String strNodeTemp = null;
        String strValueTemp = null;
        // 名前と値(送受信用のバッファ)
        String strNode = null;
        String strValue = null;
        // ノード事の名前と値
        String strNodeValue = null;
        // 項目名
        String strNodePartsName = "";
        // バインダーID
        String binderID = hm.get("binderID".toUpperCase());
        // A missing binderID becomes "", which makes the later Integer.parseInt throw
        // NumberFormatException; viewID behaves the same.
        if (binderID == null) {
            binderID = "";
        }
        // 文書一覧表のID
        String viewID = hm.get("viewID".toUpperCase());
        if (viewID == null) {
            viewID = "";
        }
        // カテゴリー(分類)の値の取得
        String treePath = hm.get("tree".toUpperCase());
        // With no tree value both parts are empty, which leads to the branch that shows only the
        // top node.
        if (treePath == null) {
            treePath = "";
            strNode = "";
            strValue = "";
        } else {
            // 末尾から:が何文字目にあるかを取得する
            int indx = treePath.lastIndexOf(':');
            // A tree value with no colon is treated as the last node, so nothing is expanded.
            if (indx < 0) {
                // :がない場合は最終ノードであると判断する
                return d;
            }
            // The split is at the last colon: "Top;East:10/20" gives node "Top;East" and value
            // "10/20".
            strNode = treePath.substring(0, indx);
            strValue = treePath.substring(indx + 1);
        }
        String selectedId = hm.get("selectedId".toUpperCase());
        if (selectedId == null) {
            // Without selectedId, id 0 is looked up, which falls back to the top category if it
            // has no name.
            selectedId = "0";
        }
        // トップとなるID
        long topId = 0;
        // バインダーの取得
        Binder binder = BRD.getBinderFactory().loadBinder(
                Integer.parseInt(binderID));
        // キャビネットの取得
        SmartCabinet cabinet = binder.getSmartCabinet();
        // CABManagerのテーブル静的ファクトリーを取り出す
        TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
        // 文書一覧表テーブルから該当するテーブルを読み出す
        TableViewImpl tv = (TableViewImpl) tvf.load(cabinet, Integer
                .parseInt(viewID));
        // A view that cannot be loaded is reported with the EditView.message.noView key.
        if (tv == null) {
            // テーブルが読み出せなかったためエラー
            throw new ActionErrorException("EditView.message.noView",
                    "BRD_EditView");
        }
        // ツリー列が定義されていなければ空のデータを返す
        if (tv.getTreeColumnList().size() == 0) {
            return d;
        }
        // 先頭のツリー列を取得して、そのフォーム項目の分類IDを取り出す
        TableViewColumn tvc = tv.getTreeColumnList()
                .get(0).getColumn();
        // The first tree column's form item must be a CategoryItem, otherwise the cast throws
        // ClassCastException.
        CategoryItem ci = (CategoryItem) tvc.getFormItem();
        topId = ci.getClassificationId();
        
        // カテゴリ
        Category top = new Category(topId);
        // Top id 0 is allowed even without a name; any other missing top category yields an empty
        // tree.
        if (topId != 0 && top.getName() == null) {
            // カテゴリがみつからない
            return d;
        }

        // 表示名を取得
        strNodePartsName = StringFormatter.escapeXml(tvc.getFormItem()
                .getLocalizedTitle());
        // 表示名のリスト
        List<String> label = new ArrayList<String>();
        // ノード値(表示名 + ":" +ノードへの値)
        List<String> value = new ArrayList<String>();
        // ソートノードのカテゴリーID
        List<Long> valueList = new ArrayList<Long>();
        // ノードの値か登録されていなければ、親ノードを登録
        if ("".equals(strValue.trim())) {
            // First request: one node for the top category, labelled with its nice name or the
            // localized root name, with value "name:id".
            strValue = String.valueOf(top.getId());
            strNode = top.getNiceName();
            if (strNode == null || "".equals(strNode.trim())) {
                HibikiMessageTool messages = new HibikiMessageTool(
                        SessionValidator.getRequestLocale());
                strNode = messages.get("category.root.name", "BRD_Category");
            }
            strNodeValue = strNode + ":" + strValue;
            label.add(strNode);
            value.add(strNodeValue);
            valueList.add(topId);
        } else {
            // 押下されたノードの子ノードを展開
            String[] strDepth = strValue.split("/");
            // The last "/" segment is the clicked category; for node "Top", value "10/20" and
            // child 35 named "East", the child's value is "Top;East:10/20/35".
            long currentCat = Long.valueOf(strDepth[strDepth.length - 1]);
            List<Category> childCat = new Category(currentCat).getChildren();
            for (Category element : childCat) {
                String Id = String.valueOf(element.getId());
                String userName = element.getNiceName();
                strNodeValue = strNode + ":" + strValue;
                strNodeTemp = strNode + ";" + userName;
                strValueTemp = strValue + "/" + Id;
                strNodeValue = strNodeTemp + ":" + strValueTemp;
                label.add(userName);
                value.add(strNodeValue);
                valueList.add(element.getId());
            }
        }
        // 以下、子ノードの展開処理
        Category selected = new Category(Long.valueOf(selectedId));
        if (selected.getName() == null) {
            selected = top;
        }
        // パスの展開部分のリスト
        List<Long> idList = new ArrayList<Long>();
        // トップIDを追加
        idList.add(topId);
        // idList holds topId plus the ids that selected.getPath(top) returns; a listed node is
        // marked expanded so the path stays open.
        for (Category category : selected.getPath(top)) {
            idList.add(category.getId());
        }
        
        // One two-row placeholder is shared by every node that has children, so the client shows
        // them as expandable before their real children are fetched.
        Object[][] dummy = new Object[][] {new Object[]{null}, new Object[]{null}};
        for (int idx = 0; idx < label.size(); idx ++) {
            String _label = label.get(idx);
            String _value = value.get(idx);
            Long _id = valueList.get(idx);
            
            // 子ノードを展開しているかどうか
            boolean expanded = false;
            // 階層の下まで展開されているかを判断
            if(idList.contains(_id)){
                expanded = true;
            }
            // ノードに有効な子ノードがぶら下がっているかを判断してダミーデータを設定
            Category current = new Category(_id);
            // Leaves get null children and show no expander.
            Object[][] children = null;
            if (current.hasChildren()) {
                children = dummy;
            }
            
            // Each node carries its label, expanded flag, placeholder children and the nodeValue
            // and nodePartsName pairs the client sends back on the next expansion.
            d.addTopLevelNode(d.makeNodeData(_label, expanded, children, "nodeValue"
                    ,_value , "nodePartsName", strNodePartsName));
        }
        // Every node built here gets the Widget.CAB_AccountNode type by default.
        d.setDefaultNodeType("Widget.CAB_AccountNode");
        return d;
    }
}
