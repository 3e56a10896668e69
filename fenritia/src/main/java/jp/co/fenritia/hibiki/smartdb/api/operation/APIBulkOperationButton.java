/*
 * Base for a bulk-operation button: an id and a type are kept here, and abstract hooks are left
 * for a subclass to supply labels, the menu entry, action patterns, a permission checker and
 * callbacks before and after the bulk commit. The id is embedded in the URL built by getUrl.
 * APIBulkMenuGroup.addButton calls createBulkMenuButton to build the entry that appears in the
 * menu.
 */
package jp.co.fenritia.hibiki.smartdb.api.operation;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;

/**
 * 一括処理に対する各ボタンに対応するボタンクラスです。
 * 
 */
public abstract class APIBulkOperationButton {

    /**
     * 処理ボタンクラスを識別するためのID値です。
     * 他のボタンに対して重複しないIDを設定する必要があります。
     */
    private String id;

    // ボタンタイプ
    private String type;

    /**
     * 処理ボタンクラスを識別するためのID値を表します。
     * 
     * @return ID値
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * ボタン押下時のURLを返します。
     * ID値はbuttonIdパラメータとして埋め込まれます。
     */
    public String getUrl() {
        // Example: id "approve" gives BRDBulkOperation.do?func=listDiv&buttonId=approve; the id is
        // concatenated as is, so a null id yields "buttonId=null".
        return "BRDBulkOperation.do?func=listDiv&buttonId=" + getId();
    }

    public String getType() {
        return type;
    }

    public void setType(String tab) {
        this.type = tab;
    }

    /**
     * このボタンとなる処理に対してのラベルを表します。
     * ここで返したラベルが処理ボタンのラベルになります。
     * @return ボタンとなる処理のラベル
     */
    public abstract String getLabel();

    /**
     * 利用する国際化リソースバンドル
     * @return 利用したいバンドル
     */
    public abstract String getBundle();

    public abstract String getConfirmVelocityTemplateName();

    /**
     * BulkMenuGroupのメニューの項目に対しての作成を行います。
     * @param request HTTPリクエスト
     * @return メニューの項目
     */
    public abstract APIBulkMenuButton createBulkMenuButton(final HttpServletRequest request);

    /**
     * Receives a list of string ids alongside the request, as APIBulkMenuGroup.addBulkButtonList
     * does.
     */
    public abstract List<? extends APIBulkMenuButton> createBulkButtonList(HttpServletRequest request, List<String> ids);

    public abstract List<? extends APIBulkActionButton> getBulkActionButtonList(HttpServletRequest request);

    public abstract void checkBulkOperationResult(long binderId, long sysAccountUserId, List<APIDocument> targetDocuments,
            List<APIDocument> processedDocuments, List<APIDocument> skippedDocuments, Map<Long, String> messages,
            List<String> errorMessages, Map<String, String> params, HttpServletRequest request);

    /**
     * Unlike the two hooks around it, this one receives ids as Long lists rather than APIDocument
     * lists and gets no request.
     */
    public abstract void beforeBulkOperationCommit(long binderId, long sysAccountUserId, List<Long> targetIds, List<Long> skipIds,
            Map<Long, String> messages, Map<String, String> params);

    public abstract void afterBulkOperationCommit(long binderId, long sysAccountUserId, List<APIDocument> targetDocuments,
            List<APIDocument> processedDocuments, List<APIDocument> skippedDocuments, Map<Long, String> messages,
            List<String> errorMessages, Map<String, String> params, HttpServletRequest request);

    /**
     * Returns an APIBulkOperationPermissions built for the given binder and login account.
     */
    public abstract APIBulkOperationPermissions getPermissionChecker(APIBinder binder, Account loginAccount);

}
