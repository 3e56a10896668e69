/*
 * Builds relative request URLs and link anchors for one binder record. Each getter passes a
 * function name to one of two private builders. These join an optional prefix path, either
 * BRDFrame.do or BRDDocument.do, and the func, binderId and recordId query parameters. The deleted
 * flag is set only through the constructor that takes a boolean, and it adds deletedDocument=true
 * to the simple view and simple popup links. The popup getters wrap the simple document URL in an
 * HtmlAnchorElement with a localized title and an icon image.
 */
package jp.co.fenritia.insuite.brd.action;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.helper.HtmlImageElement;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ImageUtil;

public class URL {

    private static final String contextWithFrame = "BRDFrame.do";
    private static final String CONTEXT_WITHOUTFRAME_DOCUMENTACTION = "BRDDocument.do";

    public static final String CONF_BINDER_LINK_POPUP = "hibiki.brd.binder.link.popup";

    private long binderId;
    private long recordId;
    /**
     * Prefix joined directly before the action name, with no separator added; null means the URL
     * starts at the action name.
     */
    private String urlPath;
    private boolean deletedDocument = false;

    public URL(long binderId, long recordId) {
        this.binderId = binderId;
        this.recordId = recordId;
    }

    //URLの先頭に付けるパス
    //urlPathは末尾が"/"で終わること
    public URL(long binderId, long recordId, String urlPath) {
        // Delegating sets binderId and recordId the same way as the two-argument form, and urlPath
        // is then filled in.
        this(binderId,recordId);
        this.urlPath = urlPath;
    }

    /**
     * 検索結果が削除済みの場合用
     * @param binderId
     * @param recordId
     * @param deleted
     */
    public URL(long binderId, long recordId, boolean deleted) {
        this.binderId = binderId;
        this.recordId = recordId;
        // urlPath stays null here, so the URLs built for a deleted result start at the action
        // name.
        this.deletedDocument = deleted;
    }

    public String getDocumentDetail() {
        return getURLWithFrame("document_detail", recordId);
    }

    public String getDocumentSimple() {
        return getURLWithFrame("document_simple", recordId);
    }

    public String getDocumentView() {
        return getURLWithoutFrame("view", recordId);
    }

    public String getDocumentSimpleView() {
        String simpleViewURL = getURLWithoutFrame("simpleView", recordId);
        // A record that is not deleted returns the plain URL; binder 5, record 9 gives
        // BRDDocument.do?func=simpleView&binderId=5&recordId=9, and a deleted one adds
        // &deletedDocument=true.
        if (!isDeletedDocument()) return simpleViewURL;
        simpleViewURL = simpleViewURL + "&deletedDocument=true";
        return simpleViewURL;
    }

    public HtmlAnchorElement getDocumentSimplePopup(String linkText) {
        String title, simpleviewImg, simpleviewImgTag, url;

        // The request may be null here, and then the User-Agent passed to the image lookup is
        // null.
        HttpServletRequest request = SessionValidator.getRequestContext();
        title = new HibikiMessageTool().get("link.simpleview.title", "BRD");
        simpleviewImg = ImageUtil.imageURL("smartdb/documentlist/ico_hibiki_sdb_linkto_simpleview",
                (request != null ? request.getHeader("User-Agent") : null));
        simpleviewImgTag = new HtmlImageElement().setSrc(simpleviewImg).setCSSClass("ImgIco")
            .setAlignment("absmiddle").toString();

        // popup=true is appended after the recordId parameter of the frame URL for
        // document_simple.
        url = getDocumentSimple()+"&popup=true";
        if(isDeletedDocument()){
            url = url + "&deletedDocument=true";
        }
        HtmlAnchorElement e = new HtmlAnchorElement()
                .setHref(url)
                .setImgHtml(simpleviewImgTag)
                .setLabel(linkText)
                .setTitle(title);

        Configuration conf = Application.getHibikiApplication().getSystemDefault();
        // The system setting defaults to true when absent. Then a click runs the page's
        // open_window script and returns false so the browser does not follow the href itself;
        // when false, the link opens through target _blank instead.
        Boolean binderLinkPopup = conf.defaultBoolean(CONF_BINDER_LINK_POPUP, true);
        if(binderLinkPopup) {
            e.setOnclick("open_window(this); return false;");
        } else {
            e.setTarget("_blank");
        }

        return e;
    }

    public HtmlAnchorElement getDocumentPopupWithIcon(String linkText, String iconImg) {
        String title, simpleviewImgTag, url;

        title = new HibikiMessageTool().get("link.simpleview.title", "BRD");

        // The caller supplies the icon URL, and the click always uses the open_window handler
        // whatever the popup setting says.
        simpleviewImgTag = new HtmlImageElement().setSrc(iconImg).setCSSClass("ImgIco")
            .setAlignment("absmiddle").toString();

        url = getDocumentSimple()+"&popup=true";
        HtmlAnchorElement e = new HtmlAnchorElement()
                .setHref(url)
                .setImgHtml(simpleviewImgTag)
                .setLabel(linkText)
                .setTitle(title);
        e.setOnclick("open_window(this); return false;");
        return e;
    }

    public String getDocumentList() {
        return getURLWithFrame("document_list");
    }

    public String getBinderDetail() {
        return getURLWithFrame("binder_detail");
    }

    /**
     * Appends recordId to the frame URL; binder 5, record 9 and prefix /app/ give
     * /app/BRDFrame.do?func=document_detail&binderId=5&recordId=9.
     */
    private String getURLWithFrame(String func, long recordId) {
        return getURLWithFrame(func)
        + "&recordId=" + recordId;
    }

    /**
     * The document-list, binder-detail and document-update links go through this overload, so they
     * carry binderId only.
     */
    private String getURLWithFrame(String func) {
        if (urlPath == null) {
            return contextWithFrame
            + "?func="
            + func
            + "&binderId="
            + binderId;
        }
        return urlPath
        + contextWithFrame
        + "?func="
        + func
        + "&binderId="
        + binderId;
    }

    //クエリにbinderIdとrecordIdを付ける
    private String getURLWithoutFrame(String func, long recordId) {
        if (urlPath == null) {
            return CONTEXT_WITHOUTFRAME_DOCUMENTACTION
            + "?func="
            + func
            + "&binderId="
            + binderId
            + "&recordId="
            + recordId;
        }
        return urlPath
        + CONTEXT_WITHOUTFRAME_DOCUMENTACTION
        + "?func="
        + func
        + "&binderId="
        + binderId
        + "&recordId="
        + recordId;
    }

    /**
     * Converting an instance to a string yields the simple-document frame URL.
     */
    public String toString() {
        return getDocumentSimple();
    }

    public String getDocumentUpdate() {
        return getURLWithFrame("document_update");
    }

    public boolean isDeletedDocument() {
        return deletedDocument;
    }
}
