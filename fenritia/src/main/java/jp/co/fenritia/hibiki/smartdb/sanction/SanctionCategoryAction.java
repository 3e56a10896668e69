/*
 * Serves the category editing screen. frame, the default function, forwards straight to the frame
 * template. list works out which account generation to show and passes it to the list view,
 * together with that generation's latest category update time. Both values come from managers held
 * by the Sanction singleton.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * カテゴリ項目Action
 */
public class SanctionCategoryAction extends SanctionAction {

    /**
     * The returned name matches the frame method of this class.
     */
    @Override
    public String defaultFunctionName() {
        return "frame";
    }

    /**
     * カテゴリー階層マネージャー
     * @return カテゴリー階層マネージャー
     */
    private SanctionCategoryManager getCM() {
        // Fetched on each call from the Sanction singleton, which must already have been
        // initialised.
        return Sanction.getInstance().getSanctionCategoryManager();
    }

    /**
     * カテゴリ画面の表示
     *
     * @param mapping アクション・マッピング
     * @param form アクション・フォーム
     * @param request HTTPサーブレット・リクエスト
     * @param response HTTPサーブレット・レスポンス
     * @return アクション・フォワード
     * @throws Exception 例外が発生した場合
     */
    public ActionForward list(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
        // 動作情報取得
        String paragGenerationId = request.getParameter(SanctionConfig.PARA_CATEGORY_GENERATION_ID);
        // 世代ID
        int generationid = 0;

        // 世代IDの指定がない場合はアクティブ世代を使う
        if(paragGenerationId == null || !StringUtil.isIntegerString(paragGenerationId)) {
            // A missing parameter, or one that StringUtil.isIntegerString rejects such as abc,
            // falls back to the active generation; a value of 3 is used as generation 3.
            generationid = Sanction.getInstance().getAccountGenerationManager().getActiveAccountGenerationId();
        } else {
            generationid = Integer.parseInt(paragGenerationId);
        }
        request.setAttribute(SanctionConfig.REQ_CATEGORY_GENERATION_ID, generationid);
        //現在設定の最大更新時間
        String date = null;
        try {
            // On a lookup failure the exception is tagged as a category operation of type 3 and
            // its view message is built, but the request continues with a null date.
            date = getCM().getMaxUpdDate(generationid);
        } catch (SanctionException e) {
            e.setObjectType("category");
            e.setOperationType(3);
            e.getMsgToView();
        }
        // Without a date, the attribute is simply absent from the request and the list view is
        // still shown.
        if (date != null) {
            request.setAttribute(SanctionConfig.REQ_CATEGORY_MAX_UPDATEDATE, date);
        }
        return mapping.findForward("list");
    }

    /**
     * 画面フレーム.
     * @param mapping アクション・マッピング
     * @param form アクション・フォーム
     * @param request HTTPサーブレット・リクエスト
     * @param response HTTPサーブレット・レスポンス
     * @return アクション・フォワード
     * @throws Exception 例外が発生した場合
     */
    public ActionForward frame(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
        // Returning null tells Struts that the response was already handled by this forward.
        request.getRequestDispatcher("/template/smartdb/sanction/category/category_frame.vm").forward(request, response);
        return null;
    }
}
