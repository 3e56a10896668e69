/*
 * Describes a branch point inside an approval route: its route, a branch type from 0 to 2, a title
 * and the route taken by default. getComment builds a display label for the branch from the
 * "BRD_Sanction" message resources in the request locale, choosing the pattern text by type.
 * isValid checks the ID ranges, the allowed types and a title rule that depends on the type.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.struts.util.MessageResources;

/**
 * 承認経路（枝分かれ）クラス
 *
 *
 */
public class SanctionRouteBranch extends SanctionData implements Serializable {

    /**
     * デフォルトシリアルID
     */
    private static final long serialVersionUID = -5354243962164360997L;

    /**
     * 枝分かれID
     */
    private long branchId = 0L;

    /**
     * 経路ID
     */
    private long routeId = 0L;


    /**
     * 枝分かれタイプ
     */
    private int type = 0;

    /**
     * 枝分かれタイトル
     */
    private String title = null;

    /**
     * デフォルト枝分かれ先
     */
    private long defaultRouteId = 0L;

    /**
     * コンストラクタ
     */
    public SanctionRouteBranch() {
    }

    /**
     * 枝分かれID取得
     * @return 枝分かれID
     */
    public long getBranchId() {
        return branchId;
    }

    /**
     * 枝分かれID設定
     * @param branchId
     */
    public void setBranchId(long branchId) {
        this.branchId = branchId;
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
     * @param routeId
     */
    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }


    /**
     * 枝分かれタイプ取得
     * @return 枝分かれタイプ
     */
    public int getType() {
        return type;
    }


    /**
     * 枝分かれタイプ設定
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }


    /**
     * 枝分かれタイトル取得
     * @return 枝分かれタイトル
     */
    public String getTitle() {
        return title;
    }


    /**
     * 枝分かれタイトル設定
     * @param title
     */
    public void setTitle(String title) {
        // The title goes through StringUtil.wtrim before it is stored, so isValid checks the
        // stored result.
        this.title = StringUtil.wtrim(title);
    }


    /**
     * デフォルト枝分かれ先経路ID取得
     * @return デフォルト枝分かれ先経路ID
     */
    public long getDefaultRouteId() {
        return defaultRouteId;
    }


    /**
     * デフォルト枝分かれ先経路ID設定
     * @param defaultRouteId デフォルト枝分かれ先経路ID
     */
    public void setDefaultRouteId(long defaultRouteId) {
        this.defaultRouteId = defaultRouteId;
    }


    /**
     * 経路のコメントを作成して取得する
     * @return String 経路のコメント
     */
    public String getComment() {
        // The message resources are looked up again on every call, and the locale comes from
        // SessionValidator for the current request.
        MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Sanction");
        Locale locale = SessionValidator.getRequestLocale();
        // The result starts with the branch-route label inside 【】 brackets and then adds one
        // pattern text: type 0 gives branchPattern1, type 1 branchPattern2 and type 2
        // branchPattern3, while any other type leaves only the bracketed label.
        String comment = "【" + resources.getMessage(locale, "SanctionRoute.title.branchroute") + "】";
        switch (getType()) {
            case 0 :
                comment += resources.getMessage(locale, "SanctionRoute.title.branchPattern1");
                break;
            case 1 :
                comment += resources.getMessage(locale, "SanctionRoute.title.branchPattern2");
                break;
            case 2 :
                comment += resources.getMessage(locale, "SanctionRoute.title.branchPattern3");
                break;
            default:
                break;
        }
        return comment;
    }

    @Override
    public boolean isValid() {
        /* null チェック */
        if (!super.isValid()) {
            return false;
        }

        /* 1 <= routeId <= 9999999999 */
        if ((routeId < 1) || (routeId > 9999999999L)) {
            return false;
        }

        /* 0 <= type <= 2 */
        if (type != 0 && type != 1 && type != 2) {
            return false;
        }

        /* タイトルチェック */
        if (title == null) {
            if (type != 2) {
                return false;
            }
        } else {
            /* 文字長チェック：UTF-8（１文字 ＝ ３バイト）
             * 1文字以上300バイト以内でないならfalse */
            int len = StringUtil.getUtf8Length(title);
            // type 2 のときは空文字のみ可
            if (type == 2) {
                if (len > 0) {
                    return false;
                }

            } else if(len == 0 || len > 300){
                return false;
            }
        }

        /* 1 <= defaultRouteId <= 9999999999 */
        if ((defaultRouteId < 1) || (defaultRouteId > 9999999999L)) {
            return false;
        }

        return true;
    }

}
