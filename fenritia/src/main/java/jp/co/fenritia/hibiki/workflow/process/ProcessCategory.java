/*
 * Holds one node of the process category tree: id, title, parent id, sort order, lazily loaded
 * process permissions, child nodes and tree-view display state. The viewable map flattens a node
 * and its whole subtree in depth-first order. While building it, each child is linked back to its
 * parent, and isShow later walks those links upward against the opened flags. Permissions are
 * fetched from ProcessCategoryManager on first access and can be rendered as JSON of account
 * details grouped by role.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * カテゴリのピジュアルデータとロジックを実現するクラス
 */
public class ProcessCategory implements Serializable {
    private static final long serialVersionUID = -2197453848558369947L;
    /** カテゴリ最外層親id */
    public static final long rootId = 0;
    /** カテゴリID */
    private long id = 0;
    /** カテゴリTitle */
    private String title = null;
    /** カテゴリ親ID */
    private long parentId = 0;
    /** 同じ階層カテゴリの順番 */
    private int sort = 0;

    /** この階層カテゴリのProcess権限 */
    private ProcessAuth processAuth = null;
    /** カテゴリ子(子カテゴリ）集合 */
    private List<ProcessCategory> children = null;
    /** カテゴリ表示用パス */
    private String parentPath = null;
    /** カテゴリ親。サブメニューの開閉用。 */
    private ProcessCategory parent = null;
    /** ユーザが見れる部分のみの木を整頓後の結果 */
    private LinkedHashMap<Long, ProcessCategory> viewableMap = null;
    /** categoryツリーの表示階層*/
    private int depth = 0;

    // 以下、categoryツリー表示用
    /** categoryを開くかどうかのフラグ */
    private boolean opened = false;
    /** categoryツリー表示用の｜セット（その階層の｜を表示するかどうかの情報*/
    private Set<Integer> vlineColumns = null;

    /** Process権限　*/
    public static class ProcessAuth implements Serializable {
        /**
         * Each list holds account ids for one role. The JSON export uses the key "modifier" for
         * admin, "executer" for instanceAdmin and "extra" for extraViewer. A null list is left out
         * of the JSON, while an empty one gives an empty array.
         */
        private static final long serialVersionUID = 1L;
        /** プロセス開始者 */
        List<Integer> starter;
        /** プロセス閲覧者 */
        List<Integer> viewer;
        /** プロセス管理者 */
        List<Integer> admin;
        /** インスタンス管理者 */
        List<Integer> instanceAdmin;
        /** 追加共有対象者 */
        List<Integer> extraViewer;

        public List<Integer> getStarter() {
            return starter;
        }

        public void setStarter(List<Integer> starter) {
            this.starter = starter;
        }

        public List<Integer> getViewer() {
            return viewer;
        }

        public void setViewer(List<Integer> viewer) {
            this.viewer = viewer;
        }

        public List<Integer> getAdmin() {
            return admin;
        }

        public void setAdmin(List<Integer> admin) {
            this.admin = admin;
        }

        public List<Integer> getInstanceAdmin() {
            return instanceAdmin;
        }

        public void setInstanceAdmin(List<Integer> instanceAdmin) {
            this.instanceAdmin = instanceAdmin;
        }

        public List<Integer> getExtraViewer() {
            return extraViewer;
        }

        public void setExtraViewer(List<Integer> extraViewer) {
            this.extraViewer = extraViewer;
        }
    }

    /**
     * Leaves every field at its default, so id is 0, the same value as rootId.
     */
    public ProcessCategory() {
    }

    /**
     * ProcessCategoryのインスタンスを作成します
     * @param id
     * @param title
     * @param parentId
     * @param sort
     * @param processAuth
     */
    public ProcessCategory(long id, String title, long parentId, int sort,
            ProcessAuth processAuth) {
        this.id = id;
        this.title = title;
        this.parentId = parentId;
        this.sort = sort;
        // A null processAuth here is loaded on the first getProcessAuth call instead.
        this.processAuth = processAuth;
    }

    /**
     * On first call, builds a LinkedHashMap from id to node covering this node and every
     * descendant, each parent before its children. For root 0 with children 1 (which has child 3)
     * and 2, the order is 0, 1, 3, 2. As a side effect, each child visited gets this node as its
     * parent.
     */
    public LinkedHashMap<Long, ProcessCategory> getViewableMap() {
        if (viewableMap == null) {
            LinkedHashMap<Long, ProcessCategory> m = Maps.newLinkedHashMap();
            m.put(id, this);
            if(getChildren() != null)
                for (ProcessCategory c : getChildren())
                {
                    c.setParent(this);
                    // putAll keeps the child's depth-first order; an id met twice keeps its first
                    // position but takes the later node.
                    m.putAll(c.getViewableMap());
                }
            // Later calls return this stored map without rebuilding it.
            viewableMap = m;
        }
        return viewableMap;
    }
    public List<ProcessCategory> getViewableList() {
        // A fresh list of the map's values, in the same depth-first order.
        return Lists.newArrayList(getViewableMap().values());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * Loads the permissions for this id on first access and keeps them; if the load yields null,
     * the next call tries again.
     */
    public ProcessAuth getProcessAuth() throws Exception {
        if (processAuth == null)
            processAuth = ProcessCategoryManager.loadCategoryProcessAuth(id);
        return processAuth;
    }
    /**
     * カテゴリの持つ権限をJSONにして返します。
     * @return カテゴリの権限のJSON
     * @throws Exception
     * <pre>
     * viewer, modifier, executer, starter, extra の各配列の要素{
     *     <br>mid:ID,
     *     <br> name:Name,
     *     <br> type:ActorType,
     *     <br> status:アカウントステータス
     * }
     * </pre>
     */
    public String getProcessAuthAccount() throws Exception {
        // With no permissions at all, the result is an empty JSON object.
        if(getProcessAuth()==null)
            return "{}";
        ProcessAuth auth = getProcessAuth();
        // Each account id becomes an Account through this manager. The five blocks below differ
        // only in the source list and the JSON key.
        AccountManager m = Application.getHibikiApplication().getAccountManager();
        JSONObject json = new JSONObject();
        if(auth.getViewer() != null){
            JSONArray viewerObject = new JSONArray();
            // For a viewer list of ids 5 and 9, this produces a "viewer" array of two objects with
            // mid 5 and mid 9, in list order.
            for (int id : auth.getViewer()) {
                Account a = m.getAccountInstance(id);
                JSONObject one = new JSONObject();
                one.put("mid", a.getId());
                one.put("name", a.getName());
                one.put("type", a.getType());
                one.put("status", a.getStatus());
                viewerObject.put(one);
            }
            json.put("viewer", viewerObject);
        }
        if(auth.getAdmin() != null){
            JSONArray viewerObject = new JSONArray();
            for (int id : auth.getAdmin()) {
                Account a = m.getAccountInstance(id);
                JSONObject one = new JSONObject();
                one.put("mid", a.getId());
                one.put("name", a.getName());
                one.put("type", a.getType());
                one.put("status", a.getStatus());
                viewerObject.put(one);
            }
            // The admin role is exported under the key "modifier".
            json.put("modifier", viewerObject);
        }
        if(auth.getInstanceAdmin() != null){
            JSONArray viewerObject = new JSONArray();
            for (int id : auth.getInstanceAdmin()) {
                Account a = m.getAccountInstance(id);
                JSONObject one = new JSONObject();
                one.put("mid", a.getId());
                one.put("name", a.getName());
                one.put("type", a.getType());
                one.put("status", a.getStatus());
                viewerObject.put(one);
            }
            // The instance admin role is exported under the key "executer".
            json.put("executer", viewerObject);
        }
        if(auth.getStarter() != null){
            JSONArray viewerObject = new JSONArray();
            for (int id : auth.getStarter()) {
                Account a = m.getAccountInstance(id);
                JSONObject one = new JSONObject();
                one.put("mid", a.getId());
                one.put("name", a.getName());
                one.put("type", a.getType());
                one.put("status", a.getStatus());
                viewerObject.put(one);
            }
            json.put("starter", viewerObject);
        }
        if(auth.getExtraViewer() != null){
            JSONArray viewerObject = new JSONArray();
            for (int id : auth.getExtraViewer()) {
                Account a = m.getAccountInstance(id);
                JSONObject one = new JSONObject();
                one.put("mid", a.getId());
                one.put("name", a.getName());
                one.put("type", a.getType());
                one.put("status", a.getStatus());
                viewerObject.put(one);
            }
            // extraViewer is exported under the key "extra".
            json.put("extra", viewerObject);
        }
        return json.toString();
    }

    /**
     * Replaces the cached permissions, so getProcessAuth no longer loads them.
     */
    public void setProcessAuth(ProcessAuth processAuth) {
        this.processAuth = processAuth;
    }

    public List<ProcessCategory> getChildren() {
        return children;
    }

    /**
     * Joins the direct children's ids with commas, so children 3 and 7 give "3,7". A null or empty
     * children list gives an empty string.
     */
    public String getChildrenString() {
        if(children == null)
            return "";
        List<Long> list =  new ArrayList<Long>();
        for(ProcessCategory c : children){
            list.add(c.getId());
        }
        return StringUtils.join(list, ",");
    }

    public void setChildren(List<ProcessCategory> children) {
        this.children = children;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public Set<Integer> getVlineColumns() {
        return vlineColumns;
    }

    public void setVlineColumns(Set<Integer> vlineColumns) {
        this.vlineColumns = vlineColumns;
    }
    /**
     * カテゴリの親とし、親のインスタンスを取得します。
     * @return カテゴリのデータ親
     */
    public ProcessCategory getParent() {
        return parent;
    }
    /**
     * カテゴリはユーザーに対して見えるかどうかを検査する
     * @return : 画面でこのカテゴリを表示するならtrue；見えないならfalse
     * */
    public boolean isShow(){
        // A node is shown when every ancestor up to one without a parent is opened; a closed
        // parent hides its whole subtree. With 0 opened and its child 1 closed, node 3 under 1 is
        // hidden while 1 itself is shown.
        if(parent == null)
            return true;
        if(parent.isOpened())
            return parent.isShow();
        return false;
    }

    /**
     * カテゴリの親として、親のインスタンスを設定します。
     * @param parent カテゴリのデータ親
     */
    public void setParent(ProcessCategory parent) {
        // getViewableMap calls this for every descendant; isShow can only see closed ancestors
        // once these links are set.
        this.parent = parent;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

}
