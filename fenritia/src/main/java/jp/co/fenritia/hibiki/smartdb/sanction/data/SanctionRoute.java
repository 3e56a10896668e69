/*
 * Describes one approval route: its IDs, title, status, category, parent, option type, sort order
 * and child routes, plus approval and option settings that are created on first use. Routes form a
 * tree through parentId and children. compareTo orders siblings by sort, and isValid checks this
 * route and, for option type 0, every child recursively. Two methods reach the database:
 * getCategoryList loads this generation's category tree and hands it with this route to
 * SanctionTool, and isUsedByProcess asks whether a top-level route is referenced by a process.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionCategoryDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionRouteProcessDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.smartdb.sanction.tool.SanctionTool;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * 承認経路クラス
 *
 *
 */
public class SanctionRoute extends SanctionData implements Serializable, Comparable {

    /**
     * デフォルトシリアルID
     */
    private static final long serialVersionUID = -4288015315802308013L;

    /**
     * キーID
     */
    private long keyId = 0L;

    /**
     * 経路ID
     */
    private long routeId = 0L;

    /**
     * 経路タイトル
     */
    private String routeTitle = null;

    /**
     * 状態
     */
    private int status = 1;

    /**
     * カテゴリーID
     */
    private long categoryId = 0L;

    /**
     * 親ID
     */
    private long parentId = 0L;

    /**
     * オプションタイプ
     */
    private int optionType = 0;

    /**
     * ソート順
     */
    private int sort = 1;

    /** コメント */
    private String comment = null;

    /** 深さ */
    private int depth = 0;
    
    
    /**
     * 子リスト
     */
    private List<SanctionRoute> children = null;

    /**
     * Built on the first getRouteApproval call if not set. The field is package-private, so
     * classes in this package that read it directly may see null.
     */
    SanctionRouteApproval routeApproval = null;

    /**
     * Built lazily the same way as routeApproval, through getRouteOptions.
     */
    SanctionRouteOptions routeOptions = null;

    /**
     * コンストラクタ
     */
    public SanctionRoute() {
    }

    /**
     * キーID取得
     * @return キーID
     */
    public long getKeyId() {
        return keyId;
    }

    /**
     * キーID設定
     * @param keyId キーID
     */
    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    /**
     * 経路ID取得
     * @return 経路ID
     */
    public long getRouteId() {
        return routeId;
    }

    /**
     * 経路ID設定
     * @param routeId 経路ID
     */
    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    /**
     * 経路タイトル取得
     * @return 経路タイトル
     */
    public String getRouteTitle() {
        return routeTitle;
    }

    /**
     * 経路タイトル設定
     * @param routeTitle 経路タイトル
     */
    public void setRouteTitle(String routeTitle) {
        // The title goes through StringUtil.wtrim before it is stored, so isValid checks the
        // stored result.
        this.routeTitle = StringUtil.wtrim(routeTitle);
    }

    /**
     * 状態取得
     * @return 状態
     */
    public int getStatus() {
        return status;
    }

    /**
     * 状態設定
     * @param status 状態
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * カテゴリーID取得
     * @return カテゴリーID
     */
    public long getCategoryId() {
        return categoryId;
    }

    /**
     * カテゴリーID設定
     * @param categoryId カテゴリーID
     */
    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * オプションタイプ取得
     * @return オプションタイプ
     */
    public int getOptionType() {
        return optionType;
    }

    /**
     * オプションタイプ設定
     * @param optionType オプションタイプ
     */
    public void setOptionType(int optionType) {
        this.optionType = optionType;
    }

    /**
     * 親ID取得
     * @return 親ID
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * 親ID設定
     * @param parentId 親ID
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * 子リスト取得
     * @return 子リスト
     */
    public List<SanctionRoute> getChildren() {
        return children;
    }

    /**
     * 子リスト設定
     * @param children 子リスト
     */
    public void setChildren(List<SanctionRoute> children) {
        this.children = children;
    }

    /**
     * ソート順取得
     * @return ソート順
     */
    public int getSort() {
        return sort;
    }

    /**
     * ソート順設定
     * @param sort ソート順
     */
    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * コメント取得
     * @return コメント
     */
    public String getComment() {
        return comment;
    }

    /**
     * コメント設定
     * @param comment コメント
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * 申請カテゴリーをリストで取得する
     * @return List 申請カテゴリーリスト
     */
    public List<SanctionCategory> getCategoryList() throws SanctionException {
        SanctionCategoryDAO scDao = SanctionCategoryDAO.getInstance();
        // The tree is loaded for this route's generation on every call, using a new query runner
        // each time.
        SanctionCategory category = scDao.getSanctionCategoryTree(new DatabaseSessionQueryRunner(), super.getGenerationId());
        SanctionTool tool = new SanctionTool();
        return tool.getCategoryList(this, category);
    }

    /**
     * 申請経路が、親経路のみ 申請プロセスAPIに使用されているか判別する。
     * @return 使用有無
     * @throws SanctionException
     */
    public boolean isUsedByProcess() throws SanctionException {
        // 親経路以外は falseにする
        if (parentId > 0) {
            // Only top-level routes, with parentId 0 or below, reach the database; child routes
            // always report false.
            return false;
        }

        SanctionRouteProcessDAO dao = SanctionRouteProcessDAO.getInstance();
        List<String> processNames = new ArrayList<String>();
        // The lookup is by routeId alone; only the boolean result is returned to the caller.
        return dao.isRouteUsedByProcess(new DatabaseSessionQueryRunner(), routeId, processNames);
    }

    @Override
    public int compareTo(Object other) {
        // Ascending by sort: if this route has sort 3 and other has 5 the result is -1, so this
        // one comes first; equal sorts give 0, and other must be a SanctionRoute or the cast
        // fails.
        int sort = ((SanctionRoute)other).getSort();
        if (sort > getSort()) {
            return -1;
        }
        if (sort < getSort()) {
            return 1;
        }
        return 0;
    }

    /**
     * 木構造の深さを取得する
     * @return 深さ
     */
    public int getDepth() {
        return depth;
    }

    /**
     * 木構造の深さを設定する
     * @param depth 木構造の深さ
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public boolean isValid() {
        /* null チェック */
        if (!super.isValid()) {
            return false;
        }

        /* 1 <= routeId <= 9999999999 */
        if (getUpdateFlg() != 1 && ((routeId < 1) || (routeId > 9999999999L))) {
            return false;
        }

        /* 文字長チェック：UTF-8（１文字 ＝ ３バイト）
         * routeTitle == null または 1文字以上300バイト以内でないならfalse */
        if (routeTitle == null) {
            return false;
        } else {
            int len = StringUtil.getUtf8Length(routeTitle);
            if(len == 0 || len > 300){
                return false;
            }
        }

        /* status は 0か 1である */
        if (status != 1 && status != 0) {
            return false;
        }

        /* -1 <= categoryId <= 9999999999 */
        if ((categoryId < -1) || (categoryId > 9999999999L)) {
            return false;
        }

        /* parentId <= 9999999999 */
        if (parentId > 9999999999L) {
            return false;
        }

        /* optionType は 0か 1である */
        if (optionType != 0 && optionType != 1) {
            return false;
        }

        /* optionType = 1のとき */
        if (optionType != 0) {
            /* 子リストがnullでないならfalse */
            if (children != null) {
                return false;
            }
        /* optionType = 0のとき */
        } else {
            /* 子リストが存在するなら */
            if (children != null) {
                /* 各要素が正規でないならfalse */
                for (SanctionRoute r : children) {
                    // Because of the recursion, one invalid descendant at any depth makes the
                    // whole tree invalid; depth and sort are not checked.
                    if (!r.isValid()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * @return routeApproval を返します。
     */
    public SanctionRouteApproval getRouteApproval() {
        // The first call builds a default approval that carries the routeId and generation at that
        // moment; later changes to either are not copied into it.
        if (routeApproval == null) {
            routeApproval = new SanctionRouteApproval();
            routeApproval.setRouteId(routeId);
            routeApproval.setGenerationId(this.getGenerationId());
        }
        return routeApproval;
    }

    /**
     * @param routeApproval routeApproval を設定します。
     */
    public void setRouteApproval(SanctionRouteApproval routeApproval) {
        this.routeApproval = routeApproval;
    }

    /**
     * @return routeOptions
     */
    public SanctionRouteOptions getRouteOptions() {
        // The same lazy build as getRouteApproval, using the routeId at the time of the first
        // call.
        if (routeOptions == null) {
            routeOptions = new SanctionRouteOptions();
            routeOptions.setRouteId(this.routeId);
            routeOptions.setGenerationId(this.getGenerationId());
        }
        return routeOptions;
    }

    /**
     * @param routeOptions 設定する routeOptions
     */
    public void setRouteOptions(SanctionRouteOptions routeOptions) {
        this.routeOptions = routeOptions;
    }


}
