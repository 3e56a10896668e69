/*
 * Builds the HTML for a document list table: header cells and per-record cell values, shaped by
 * per-column settings stored as properties on a table view. Each setting is read from the view
 * under a key made from the column's form item id or column key plus the property name; if the
 * view has none, the tool falls back to system defaults and then to a caller default, and legacy
 * mode skips straight to the caller default. Header builders combine wrapping, display name, an
 * optional sort link and a width spacer. Value builders are reached through column_value_, which
 * dispatches on the column key; link targets depend on the link style and on the form's portlet,
 * popup, frame, print and deleteChecked state. The constructor records the request's User-Agent,
 * which feeds every image URL, and the binder constructor also decides whether lock buttons may
 * appear.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.api.workflow.ProcessDefinition;
import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonUtil;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.documentlist.action.DocumentListTool;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.BulkDeleteForm;
import jp.co.fenritia.hibiki.smartdb.documentlist.form.DocumentSelectorForm;
import jp.co.fenritia.hibiki.toolbox.html.HibikiVm;
import jp.co.fenritia.hibiki.toolbox.html.TableBuilder;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.URL;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.cab.DocLinkData;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.helper.HtmlImageElement;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordIdentifier;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.HierarchyDataRecord;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;

/**
 * CAB改善: DocumentList 可変カラム.
 */
public class ColumnPropertiesTool {

    private static final Log log = LogFactory.getLog(ColumnPropertiesTool.class);

    /**
     * Table view whose properties hold the per-column settings, read under keys such as
     * "i15_columnWidth" or "title_displayName"; it also supplies the view id passed to the lock
     * and unlock script calls.
     */
    private final TableView view;

    /**
     * Binder id used in every document, edit and lock URL this tool builds, including the unframed
     * URLs from getUrlWithoutFrame; it is fixed at construction.
     */
    private final long binderId;

    /**
     * Binder authority checker bound to the constructing user; it is asked for a per-record
     * checker before an edit link or a lock cell is rendered.
     */
    private final BinderAuthorityChecker bac;
    /**
     * Second source for a column setting, consulted only after the view has no value; lookup
     * failures are logged and replaced by the caller's default rather than thrown.
     */
    private final Configuration systemDefaults;

    /** メッセージリソース取得クラス. */
    private final HibikiMessageTool text = new HibikiMessageTool();
    /**
     * Singleton helper used for account name links, account icons and file icons; it is taken once
     * per tool instance.
     */
    private final HibikiVm hibikiVM;

    /**
     * ロック操作の許可.
     */
    private boolean allowLock;

    /**
     * User passed at construction; OperationButtonUtil receives it to find the per-record
     * operation button and to check that button's visibility. The read-count cell uses the request
     * account instead.
     */
    private Account account = null;

    /**
     * When true, column properties are ignored: lookups return their caller defaults, canWrap
     * returns false, the sort-prop header methods do not read "sortable", and the lock cell shows
     * status, account and date without checking per-column flags.
     */
    private final boolean legacyMode;

    /**
     * Common constructor for both public ones; allowLock is not a parameter, so the binder-based
     * constructor sets it after this runs.
     */
    private ColumnPropertiesTool(
            TableView view,
            long binderId,
            Account account,
            BinderAuthorityChecker bac,
            Configuration systemDefaults,
            boolean legacyMode) {
        this.hibikiVM = HibikiVm.getInstance();
        this.view = view;
        this.binderId = binderId;
        this.account = account;
        this.bac = bac;
        this.systemDefaults = systemDefaults;
        this.legacyMode = legacyMode;

        // Outside a request context there is no request; userAgent then stays null and every image
        // URL is built with a null user agent.
        HttpServletRequest request = SessionValidator.getRequestContext();
        this.userAgent = request != null ? request.getHeader("User-Agent") : null;
        // Icon for parent, child and main-record links; it depends only on the user agent, so it
        // is computed once per tool rather than per cell.
        this.iconImg = ImageUtil.imageURL("smartdb/documentlist/ico_hibiki_sdb_linkto_simpleview", userAgent);
    }

    /**
     * @param view 対象となる一覧リスト.
     * @param binder ドキュメント台帳.
     * @param user ユーザログイン情報.
     * @param systemDefaults システムデフォルト設定.
     * @throws BinderException 一覧リスト取得時に処理失敗した場合.
     */
    public ColumnPropertiesTool(TableView view, Binder binder, Account user, Configuration systemDefaults)
            throws BinderException {
        // Delegates with legacyMode false, so column properties take effect.
        this(view, binder, user, systemDefaults, false);
    }

    /**
     * @param view 対象となる一覧リスト.
     * @param binder ドキュメント台帳.
     * @param user ユーザログイン情報.
     * @param systemDefaults システムデフォルト設定.
     * @param legacyMode 旧モード（プロパティ無効化）.
     * @throws BinderException 一覧リスト取得時に処理失敗した場合.
     */
    public ColumnPropertiesTool(
            TableView view,
            Binder binder,
            Account user,
            Configuration systemDefaults,
            boolean legacyMode) throws BinderException {
        // The authority checker is bound to this user here and reused for every record this tool
        // renders.
        this(view, binder.getId(), user,
                binder.getAuthorityChecker(user), systemDefaults, legacyMode);
        // Lock buttons appear only when the binder's form enables document locking; record-level
        // lockability is checked separately in columnLockDetails.
        allowLock = BinderService.singleton.enableDocLock(binder.getSmartCabinet().getForm());
    }

    /**
     * カラムのプロパティの値を取得する.
     * 
     * @param column カラムの情報.
     * @param name プロパティ.
     * @param defaultValue プロパティが存在しない時に設定する値.
     * @return プロパティの値.
     */
    public String getPropertyValueForColumn(TableViewColumn column, String name, String defaultValue) {
        // Delegates with no default property name, so only the view property and the supplied
        // default matter unless the system defaults resolve a null name.
        return getPropertyValueForColumn(column, name, null, defaultValue);
    }

    /**
     * カラムのプロパティの値を取得する.
     * 
     * @param column カラムの情報.
     * @param name プロパティ.
     * @param defaultName デフォルトプロパティ名.
     * @param defaultValue プロパティが存在しない時に設定する値.
     * @return プロパティの値.
     */
    public String getPropertyValueForColumn(TableViewColumn column, String name, String defaultName,
            String defaultValue) {

        // Legacy mode skips both the view property and the system-default lookup and returns the
        // caller default as-is.
        if (legacyMode) {
            return defaultValue;
        }

        /* カラムのプロパティの値を取得する. */
        String x = null;
        if (column != null) {
            FormItem f = column.getFormItem();
            // Form-item columns are keyed by item id, other columns by their key: property
            // "columnWidth" on item 15 reads "i15_columnWidth", and on a "title" column reads
            // "title_columnWidth".
            String key = (f == null) ? column.getKey() : "i" + f.getId();
            x = view.getProperty(key + "_" + name);
        }
        // Only a missing property falls through; an empty string stored on the view counts as set
        // and is returned unchanged. A null column also falls through to the defaults.
        if (x != null) {
            return x;
        }

        // The system default named defaultName is tried next, with the caller default as its own
        // fallback.
        try {
            return systemDefaults.getString(defaultName, defaultValue);
        } catch (Exception e) {
            // A failing default lookup is logged at warn level and never propagates, so rendering
            // continues with the caller default.
            log.warn(String.format("failed to lookup default for '%s' ('%s')", name, defaultName), e);
            return defaultValue;
        }
    }

    /**
     * カラムのプロパティをtrue/falseの値で取得する.
     * プロパティが存在しない場合はfalseを設定.
     * 
     * @param column カラムの情報.
     * @param name プロパティ.
     * @return trueまたはfalse (プロパティがBlankの場合はfalseを返す).
     */
    public Boolean getBooleanProperty(TableViewColumn column, String name) {
        // Missing or blank values count as false.
        return this.getBooleanProperty(column, name, false);
    }

    /**
     * カラムのプロパティをtrue/falseの値で取得する.
     * 
     * @param column カラムの情報.
     * @param name プロパティ.
     * @param defaultValue デフォルトプロパティ値.
     * @return trueまたはfalse (プロパティがBlankの場合はdefaultValueを返す).
     */
    public Boolean getBooleanProperty(TableViewColumn column, String name, boolean defaultValue) {
        // A blank or missing value yields the default; otherwise commons-lang toBoolean decides,
        // so "true", "on" and "yes" in any case give true and other text, such as "1", gives
        // false.
        String s = getPropertyValueForColumn(column, name, null);
        if (StringUtils.isBlank(s)) {
            return defaultValue;
        }
        return BooleanUtils.toBoolean(s);
    }

    /**
     * カラムのプロパティをtrue/falseの値で取得する.
     * 
     * @param column カラムの情報.
     * @param name プロパティ.
     * @param defaultName デフォルトプロパティ名.
     * @param defaultValue デフォルトプロパティ値.
     * @return trueまたはfalse (プロパティがBlankの場合はdefaultValueを返す).
     */
    public Boolean getBooleanProperty(TableViewColumn column, String name, String defaultName, boolean defaultValue) {
        // Unlike the two-argument form, the system default named defaultName may supply the value
        // before the boolean default applies.
        String s = getPropertyValueForColumn(column, name, defaultName, null);
        if (StringUtils.isBlank(s)) {
            return defaultValue;
        }
        return BooleanUtils.toBoolean(s);
    }

    /**
     * カラムのプロパティをInteger値で取得する.
     * 
     * @param column カラムの情報.
     * @param name プロパティ.
     * @param defaultValue プロパティが存在しない時に設定する値.
     * @return int型の値.
     */
    public Integer getIntegerProperty(TableViewColumn column, String name, Integer defaultValue) {
        // The raw value is trimmed to null and then passed through KanaConverter.hankakuConvert,
        // so a blank property counts as absent before any parsing is tried.
        String s = getPropertyValueForColumn(column, name, null);
        s = KanaConverter.hankakuConvert(StringUtils.stripToNull(s));
        if (s == null) {
            return defaultValue;
        }
        try {
            // Anything Integer.valueOf rejects, such as "12px" or a number beyond int range, is
            // logged at trace level and replaced by the default.
            return Integer.valueOf(s);
        } catch (Exception e) {
            log.trace("failed to get integer from '" + s + "' for property " + name, e);
            return defaultValue;
        }
    }

    /**
     * カラムの表示名を取得する.
     * 
     * @param column カラムの情報.
     * @param defaultName 既定の表示名.
     * @return 新しい表示名. (変更されてない場合、既定の表示名)
     */
    public String getDisplayName(TableViewColumn column, String defaultName) {
        // Reads the "displayName" property; in legacy mode the supplied default name is always
        // returned.
        return getPropertyValueForColumn(column, "displayName", defaultName);
    }

    /**
     * カラムの幅を表示する.
     * 
     * @param column カラムの情報
     * @return カラムの幅. (width='xxx')
     */
    public String getWidthAttribute(TableViewColumn column) {
        // Example: columnWidth "120" gives width='120'; an absent or unparsable value gives an
        // empty string so no attribute is emitted.
        Integer s = getIntegerProperty(column, "columnWidth", null);
        if (s == null) {
            return "";
        }
        return "width='" + s + "'";
    }

    /**
     * カラムの幅を指定したスペーサー画像を返す.
     * 
     * @param column カラムの情報
     * @return スペーサー画像のimgタグ. (幅の指定がない場合は"")
     */
    public String getWidthSpacerImage(TableViewColumn column) {
        // Uses the same columnWidth value as the width attribute, drawn as a zero-height block
        // image of that width inside the header cell.
        Integer s = getIntegerProperty(column, "columnWidth", null);
        if (s == null) {
            return "";
        }
        return "<img src='images/null.gif' height='0' style='display:block' width='" + s + "' />";
    }

    /**
     * カラムの自動折り返し設定状態を取得する.
     * 
     * @param column カラムの情報
     * @return nowrap属性. (nowrap='nowrap'または"")
     */
    public String getNoWrapAttribute(TableViewColumn column) {
        // A column that can wrap gets no attribute; every other column, including all columns in
        // legacy mode, gets nowrap.
        if (canWrap(column)) {
            return "";
        }
        return "nowrap='nowrap'";
    }

    /**
     * カラムの自動折り返し設定状態を取得する.
     * 
     * @param column カラムの情報
     * @return カラムが自動的に折り返すと、TRUE.
     */
    public boolean canWrap(TableViewColumn column) {
        // Legacy mode never wraps; otherwise a column wraps unless lineWrap holds a value
        // toBoolean reads as false, because the default passed here is true.
        if (legacyMode) {
            return false;
        }
        return getBooleanProperty(column, "lineWrap", true);
    }

    /**
     * ドキュメント台帳登録情報詳細へのリンクを行う.
     * 
     * @param column カラムの情報
     * @param record レコード.
     * @param linkText リンクに表示するテキスト.
     * @param actionForm ActionForm.
     * @param forceToSimpleLink trueの場合簡易表示のリンクにする.
     * @return 生成したHTML.
     */
    public String linkToDocument(TableViewColumn column, DataRecord record, String linkText,
            AbstractDocumentListForm actionForm, boolean forceToSimpleLink) {
        // The "linkToDocument" property holds a style name whose suffix selects the output:
        // ".noLink", ".simpleView", ".view", ".view.popup" or ".update"; any other non-blank value
        // ends in the simple popup fallback at the bottom.
        final String style = getPropertyValueForColumn(column, "linkToDocument", null);
        if (linkText == null) {
            linkText = "";
        }
        // Blank or .noLink styles render escaped plain text; a null linkText has already become ""
        // so escaping never sees null.
        if (StringUtils.isBlank(style) || style.endsWith(".noLink")) {
            return StringFormatter.escapeXml(linkText);
        }
        // A record id that LongSet cannot convert to a Long also gets plain text, since no URL can
        // be built.
        Long l = LongSet.convertToLong(record.getRecordId());
        if (l == null) {
            return StringFormatter.escapeXml(linkText);
        }
        URL url = new URL(binderId, l.longValue());
        // Deleted records get a URL built with their deleted flag; live records keep the
        // two-argument URL.
        if (record.isDeleted()) {
            url = new URL(binderId, l.longValue(), record.isDeleted());
        }
        // forceToSimpleLink overrides the style, but only after the blank, .noLink and record-id
        // checks, which still produce plain text.
        if (forceToSimpleLink) {
            return (url.getDocumentSimplePopup(linkText)).toString();
        }

        if (style.endsWith(".simpleView")) {
            // 簡易ポップアップリンク
            return (url.getDocumentSimplePopup(linkText)).toString();

        } else if (style.endsWith(".view") || style.endsWith(".view.popup")) {
            // While the list is in "deleteChecked" mode, the view and edit styles render escaped
            // text instead of a link.
            if ("deleteChecked".equals(actionForm.getFunc())) {
                return StringFormatter.escapeXml(linkText);
            }
            // The two view styles differ in tooltip key and in how the link opens: ".view" uses
            // "link.detail.title", ".view.popup" uses "link.detail.title.popup".
            String msgId = style.endsWith(".view") ? "link.detail.title" : "link.detail.title.popup";
            String title = text.get(msgId, "BRD");
            String srcDetailImg = ImageUtil.imageURL("ico_hibiki_doc", userAgent);
            String viewImgTag = new HtmlImageElement().setSrc(srcDetailImg).setCSSClass("ImgIco")
                    .setAlignment("absmiddle").toString();
            // The in-page href is the document view URL with showListButton=true appended.
            String href = url.getDocumentView() + "&showListButton=true";
            // Outside portlets and popups, ".view" opens the href through fOn and ".view.popup"
            // calls open_window on the anchor itself; both return false to cancel the default
            // click.
            if (!actionForm.isPortlet() && !actionForm.isPopup()) {
                String clickStr = "fOn('" + href + "');return false;";
                if (style.endsWith(".view.popup")) {
                    clickStr = "open_window(this);return false;";
                }
                return new HtmlAnchorElement().setHref(href).setOnclick(clickStr).setImgHtml(viewImgTag)
                        .setLabel(linkText).setTitle(title).toString();
            } else {
                // Portlet or popup forms start from the frame page, e.g. binder 5 and record 42
                // give
                // BRDFrame.do?func=document_detail&binderId=5&recordId=42&showListButton=true.
                href = String.format("&binderId=%d&recordId=%d&showListButton=true", binderId, l);
                href = "BRDFrame.do?func=document_detail" + href;
                if (actionForm.isPopup()) {
                    // In a popup, the column's "_linkDisplayFrame" property set to "off" switches
                    // to the unframed view URL; any other value, or none, keeps the frame page.
                    String displayFrameOption = getDisplayFrameOptionFromViewColumn(column, "_linkDisplayFrame");
                    if (displayFrameOption != null && StringUtils.equals(displayFrameOption, "off")) {
                        href = getUrlWithoutFrame(l, "detail");
                    }
                }
                // A portlet without a frame always uses the unframed URL, whatever the popup
                // setting chose.
                if (actionForm.isPortlet() && !actionForm.isFrame()) {
                    href = getUrlWithoutFrame(l, "detail");
                }
                // The window name is built from binder and record, e.g. "5_42_document_detail";
                // ".view.popup" passes an empty name instead.
                String target = binderId + "_" + l + "_document_detail";
                if (style.endsWith(".view.popup")) {
                    target = "";
                }
                return new HtmlAnchorElement().setHref(href)
                        .setOnclick("window_open('" + href + "', '" + target + "');return false;")
                        .setImgHtml(viewImgTag).setLabel(linkText).setTitle(title).toString();
            }
        } else if (style.endsWith(".update")) {
            /* 編集画面に遷移 */
            if ("deleteChecked".equals(actionForm.getFunc())) {
                return StringFormatter.escapeXml(linkText);
            }
            try {
                // An edit link needs a per-record checker that reports editable; a null checker,
                // no edit right, or any exception while checking renders escaped text instead.
                DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(record);
                if (dac == null || !dac.isEditable()) {
                    return StringFormatter.escapeXml(linkText);
                }
            } catch (Exception e) {
                log.warn("failed to check edit permissions for " + record, e);
                return StringFormatter.escapeXml(linkText);
            }
            // A new message tool is created here instead of reusing the text field; both read the
            // "BRD" bundle.
            String title = new HibikiMessageTool().get("link.edit.title", "BRD");
            String srcEditImg = ImageUtil.imageURL("smartdb/documentlist/ico_hibiki_sdb_linkto_edit", userAgent);
            String editImgTag = new HtmlImageElement().setSrc(srcEditImg).setCSSClass("ImgIco")
                    .setAlignment("absmiddle").toString();

            // In-page edit keeps href "#" and navigates through fOn to the update action with the
            // binder and record ids.
            if (!actionForm.isPortlet() && !actionForm.isPopup()) {
                return new HtmlAnchorElement().setHref("#").setOnclick(
                        "fOn('BRDDocument.do?func=update&binderId=" + binderId + "&recordId=" + l + "&showListButton=true');return false;")
                        .setImgHtml(editImgTag).setLabel(linkText).setTitle(title).toString();
            } else {
                // Portlet or popup edits start from the framed update page, e.g.
                // BRDFrame.do?func=document_update&binderId=5&recordId=42&showListButton=true, and
                // switch to the unframed update URL under the same popup and portlet rules as the
                // view link.
                String href = String.format("&binderId=%d&recordId=%d&showListButton=true", binderId, l);
                href = "BRDFrame.do?func=document_update" + href;
                if (actionForm.isPopup()) {
                    String displayFrameOption = getDisplayFrameOptionFromViewColumn(column, "_linkDisplayFrame");
                    if (displayFrameOption != null && StringUtils.equals(displayFrameOption, "off")) {
                        href = getUrlWithoutFrame(l, "update");
                    }
                }
                if (actionForm.isPortlet() && !actionForm.isFrame()) {
                    href = getUrlWithoutFrame(l, "update");
                }
                // The edit window name always carries binder and record, e.g.
                // "5_42_document_update"; there is no popup variant that clears it.
                String target = binderId + "_" + l + "_document_update";
                return new HtmlAnchorElement().setHref("#")
                        .setOnclick("window_open('" + href + "', '" + target + "');return false;")
                        .setImgHtml(editImgTag).setLabel(linkText).setTitle(title).toString();
            }
        } else {
            // An unrecognised style suffix falls back to the simple popup link.
            return (url.getDocumentSimplePopup(linkText)).toString();
        }

    }

    /**
     * ドキュメント台帳登録情報詳細へのリンクを行う.
     * 
     * @param column カラムの情報
     * @param record レコード.
     * @param linkText リンクに表示するテキスト.
     * @param actionForm ActionForm.
     * @return 生成したHTML.
     */
    public String linkToDocument(TableViewColumn column, DataRecord record, String linkText, AbstractDocumentListForm actionForm) {
        // Delegates without forcing the simple popup link, so the column style decides.
        return linkToDocument(column, record, linkText, actionForm, false);
    }

    /**
     * ドキュメント台帳登録情報詳細へのリンク用のアイコンを返す.
     * 戻り値はリンクではない
     * 
     * @param column カラムの情報
     * @param record レコード.
     * @param linkText リンクに表示するテキスト.
     * @param actionForm ActionForm.
     * @return 生成したHTML.
     */
    public String linkToDocumentWithoutLink(TableViewColumn column, DataRecord record, String linkText,
            AbstractDocumentListForm actionForm) {

        StringBuilder sbuf = new StringBuilder();

        // Print counterpart of linkToDocument: the same blank, .noLink and record-id checks apply,
        // but the result is only an icon followed by escaped text, with no anchor or script.
        String style = getPropertyValueForColumn(column, "linkToDocument", null);
        if (linkText == null) {
            linkText = "";
        }
        if (StringUtils.isBlank(style) || style.endsWith(".noLink")) {
            return StringFormatter.escapeXml(linkText);
        }

        // A record id that cannot be converted still returns text only, without an icon.
        Long l = LongSet.convertToLong(record.getRecordId());
        if (l == null) {
            return StringFormatter.escapeXml(linkText);
        }

        String srcImg;
        // The icon mirrors the link style: simple-view icon, edit icon for ".update", and the
        // document icon for ".view", ".view.popup" and any other value.
        if (style.endsWith(".simpleView")) {
            srcImg = ImageUtil.imageURL("smartdb/documentlist/ico_hibiki_sdb_linkto_simpleview", userAgent);
        } else if (style.endsWith(".update")) {
            srcImg = ImageUtil.imageURL("smartdb/documentlist/ico_hibiki_sdb_linkto_edit", userAgent);
        } else {
            srcImg = ImageUtil.imageURL("ico_hibiki_doc", userAgent);
        }

        String viewImgTag = new HtmlImageElement().setSrc(srcImg).setCSSClass("ImgIco").setAlignment("absmiddle")
                .toString();

        sbuf.append(viewImgTag);
        sbuf.append(StringFormatter.escapeXml(linkText));
        return sbuf.toString();
    }

    /**
     * Styled variant of linkToDocument; itemStyle must be non-null because getReslutItemStyle
     * reads it without a check. Compared with linkToDocument, deleted records are not flagged on
     * the URL, there is no forceToSimpleLink, and the in-page view link keeps href "#" and builds
     * its BRDDocument.do?func=view URL inside the onclick.
     */
    public String linkToDocumentItemStyle(TableViewColumn column, DataRecord record, String linkText,
            AbstractDocumentListForm actionForm, Map<String, String> itemStyle) {
        final String style = getPropertyValueForColumn(column, "linkToDocument", null);
        if (linkText == null) {
            linkText = "";
        }
        if (StringUtils.isBlank(style) || style.endsWith(".noLink")) {
            // Plain text is escaped first and then wrapped in a styled div by getReslutItemStyle.
            return getReslutItemStyle(StringFormatter.escapeXml(linkText), itemStyle);
        }
        Long l = LongSet.convertToLong(record.getRecordId());
        if (l == null) {
            return getReslutItemStyle(StringFormatter.escapeXml(linkText), itemStyle);
        }
        URL url = new URL(binderId, l.longValue());
        // The simple popup object is passed as-is; getReslutItemStyle styles it if it is an anchor
        // or a string, and otherwise uses its toString.
        if (style.endsWith(".simpleView")) {
            // 簡易ポップアップリンク
            return getReslutItemStyle((url.getDocumentSimplePopup(linkText)), itemStyle);
        } else if (style.endsWith(".view") || style.endsWith(".view.popup")) {
            if ("deleteChecked".equals(actionForm.getFunc())) {
                return getReslutItemStyle(StringFormatter.escapeXml(linkText), itemStyle);
            }
            String msgId = style.endsWith(".view") ? "link.detail.title" : "link.detail.title.popup";
            String title = text.get(msgId, "BRD");
            String srcDetailImg = ImageUtil.imageURL("ico_hibiki_doc", userAgent);
            String viewImgTag = new HtmlImageElement().setSrc(srcDetailImg).setCSSClass("ImgIco")
                    .setAlignment("absmiddle").toString();

            // In-page ".view" runs fOn; ".view.popup" runs window_open with an empty window name;
            // both use the same view URL with showListButton=true.
            if (!actionForm.isPortlet() && !actionForm.isPopup()) {
                String clickStr = "fOn('BRDDocument.do?func=view&binderId=" + binderId
                        + "&recordId=" + l + "&showListButton=true');return false;";
                if (style.endsWith(".view.popup")) {
                    clickStr = "window_open('BRDDocument.do?func=view&binderId=" + binderId
                            + "&recordId=" + l + "&showListButton=true','');return false;";
                }
                return getReslutItemStyle(new HtmlAnchorElement().setHref("#").setOnclick(clickStr)
                        .setImgHtml(viewImgTag).setLabel(linkText).setTitle(title), itemStyle);
            } else {
                // Portlet or popup forms start from the framed detail page and may switch to the
                // unframed view URL under the same popup and portlet rules as linkToDocument.
                String href = String.format("&binderId=%d&recordId=%d&showListButton=true", binderId, l);
                href = "BRDFrame.do?func=document_detail" + href;
                if (actionForm.isPopup()) {
                    String displayFrameOption = getDisplayFrameOptionFromViewColumn(column, "_linkDisplayFrame");
                    if (displayFrameOption != null && StringUtils.equals(displayFrameOption, "off")) {
                        href = getUrlWithoutFrame(l, "detail");
                    }
                }
                if (actionForm.isPortlet() && !actionForm.isFrame()) {
                    href = getUrlWithoutFrame(l, "detail");
                }

                String target = binderId + "_" + l + "_document_detail";

                if (style.endsWith(".view.popup")) {
                    target = "";
                }
                // Unlike linkToDocument, the anchor's href stays "#" and the chosen URL is used
                // only inside window_open.
                return getReslutItemStyle(new HtmlAnchorElement().setHref("#").setOnclick(
                        "window_open('" + href + "', '" + target + "');return false;").setImgHtml(viewImgTag)
                        .setLabel(linkText).setTitle(title), itemStyle);
            }
        } else if (style.endsWith(".update")) {
            /* 編集画面に遷移 */
            if ("deleteChecked".equals(actionForm.getFunc())) {
                return getReslutItemStyle(StringFormatter.escapeXml(linkText), itemStyle);
            }
            // The edit link needs an editable per-record checker; every failure path returns
            // styled escaped text.
            try {
                DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(record);
                if (dac == null || !dac.isEditable()) {
                    return getReslutItemStyle(StringFormatter.escapeXml(linkText), itemStyle);
                }
            } catch (Exception e) {
                log.warn("failed to check edit permissions for " + record, e);
                return getReslutItemStyle(StringFormatter.escapeXml(linkText), itemStyle);
            }
            String title = new HibikiMessageTool().get("link.edit.title", "BRD");
            String srcEditImg = ImageUtil.imageURL("smartdb/documentlist/ico_hibiki_sdb_linkto_edit", userAgent);
            String editImgTag = new HtmlImageElement().setSrc(srcEditImg).setCSSClass("ImgIco")
                    .setAlignment("absmiddle").toString();

            if (!actionForm.isPortlet() && !actionForm.isPopup()) {
                return getReslutItemStyle(new HtmlAnchorElement().setHref("#").setOnclick(
                        "fOn('BRDDocument.do?func=update&binderId=" + binderId + "&recordId=" + l + "&showListButton=true');return false;")
                        .setImgHtml(editImgTag).setLabel(linkText).setTitle(title), itemStyle);
            } else {
                // Framed update URL by default, swapped for the unframed one by the popup
                // "_linkDisplayFrame" setting or by a frameless portlet.
                String href = String.format("&binderId=%d&recordId=%d&showListButton=true", binderId, l);
                href = "BRDFrame.do?func=document_update" + href;
                if (actionForm.isPopup()) {
                    String displayFrameOption = getDisplayFrameOptionFromViewColumn(column, "_linkDisplayFrame");
                    if (displayFrameOption != null && StringUtils.equals(displayFrameOption, "off")) {
                        href = getUrlWithoutFrame(l, "update");
                    }
                }
                if (actionForm.isPortlet() && !actionForm.isFrame()) {
                    href = getUrlWithoutFrame(l, "update");
                }
                String target = binderId + "_" + l + "_document_update";
                return getReslutItemStyle(new HtmlAnchorElement().setHref("#").setOnclick(
                        "window_open('" + href + "', '" + target + "');return false;").setImgHtml(editImgTag)
                        .setLabel(linkText).setTitle(title), itemStyle);
            }
        } else {
            // An unrecognised style falls back to the simple popup, styled through
            // getReslutItemStyle.
            return getReslutItemStyle(url.getDocumentSimplePopup(linkText), itemStyle);
        }
    }

    /**
     * Anchors get the className entry as their CSS class and are then rendered; strings are
     * wrapped in a div, e.g. className "red" and fontColor "#f00" give <div class="red"
     * style="color:#f00">text</div>. A missing map entry is appended as the text "null". Strings
     * must already be escaped by the caller, since they are inserted as-is.
     */
    private String getReslutItemStyle(Object target, Map<String, String> itemStyle) {
        // リンクの場合
        if (target instanceof HtmlAnchorElement) {
            ((HtmlAnchorElement) target).setCSSClass(itemStyle.get("className"));
            return target.toString();
        }
        // テキストの場合
        if (target instanceof String) {
            StringBuilder result = new StringBuilder();
            result.append("<div class=\"");
            result.append(itemStyle.get("className"));
            result.append("\" style=\"");
            result.append("color:");
            result.append(itemStyle.get("fontColor"));
            result.append("\">");
            result.append(target);
            result.append("</div>");
            return result.toString();
        }
        // Any other object is rendered through its toString with no styling.
        return target.toString();
    }

    /**
     * カラムをテーブルレイアウトで表示するかどうか.
     * 
     * @param column カラムの情報
     * @return テーブルレイアウトの列数が設定されていればtrue.
     */
    public boolean useTableLayout(TableViewColumn column) {
        // Any parseable tableLayoutColumnCount, including 0 or a negative number, counts as table
        // layout; only a missing or unparsable value returns false.
        Integer s = getIntegerProperty(column, "tableLayoutColumnCount", null);
        return s != null;
    }

    /**
     * テーブル表示のデータのプロパティを取得する.
     * 
     * @param column カラムの情報
     * @param defaultColumns プロパティが存在しない時の列数.
     * @return プロパティ値.
     */
    public int getTableLayoutColumns(TableViewColumn column, int defaultColumns) {
        // The boxed default is returned when the property is missing, so unboxing here never meets
        // null.
        return getIntegerProperty(column, "tableLayoutColumnCount", defaultColumns);
    }

    /**
     * カラムが折り返し可能な場合、&nbsp;の代わりにスペースを設定.
     * 
     * @param column カラムの情報
     * @return スペース " "または"&nbsp;".
     */
    public String nbsp(TableViewColumn column) {
        // A null column, or one that cannot wrap, gets a non-breaking space so the cell keeps its
        // content on one line.
        if (column != null) {
            if (canWrap(column)) {
                return " ";
            }
        }
        return "&nbsp;";
    }

    /**
     * ChoiceデータをHTMLテーブル層で表示する.
     * <table cellpadding='0' cellspacing='0' border='0' width='100%' class='DataLayout'>
     * <tr><td width='50%'>項目1</td><td width='50%'>項目3</td></tr>
     * <tr><td width='50%'>項目2</td><td width='50%'></td></tr>
     * </table>
     * 
     * @param data 文字列の一覧データ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @return HTMLの文字列.
     */
    public String layoutChoiceData(ChoiceData data, ChoiceItem item, TableViewColumn column) {
        // The item's own column count is the default, overridden by the column's
        // tableLayoutColumnCount.
        int columns = getTableLayoutColumns(column, item.getColumns());
        boolean noWrap = !canWrap(column);

        TableBuilder sb = new TableBuilder(noWrap, columns);
        sb.startTable("cellpadding='0' cellspacing='0' border='0' width='100%' class='DataLayout'");
        // Options are walked in the item's sorted order and only those whose id is in data are
        // emitted, so cell order follows option order, not the order of selection.
        for (Choice c : item.getSortedOptionList()) {
            if (data.contains(c.getId())) {
                sb.appendCell(StringFormatter.escapeXml(c.getName()));
            }
        }
        sb.endTable();

        return sb.toString();
    }

    /**
     * Same layout as layoutChoiceData, but each selected option is wrapped in a div carrying
     * itemStyle's className and fontColor; itemStyle must be non-null.
     */
    public String layoutChoiceDataItemStyle(ChoiceData data, ChoiceItem item, TableViewColumn column,
            Map<String, String> itemStyle) {
        int columns = getTableLayoutColumns(column, item.getColumns());
        boolean noWrap = !canWrap(column);

        TableBuilder sb = new TableBuilder(noWrap, columns);
        sb.startTable("cellpadding='0' cellspacing='0' border='0' width='100%' class='DataLayout'");
        for (Choice c : item.getSortedOptionList()) {
            if (data.contains(c.getId())) {
                StringBuilder cell = new StringBuilder();
                cell.append("<div ");
                cell.append("class=\"");
                cell.append(itemStyle.get("className"));
                cell.append("\" style=\"");
                cell.append("color:");
                cell.append(itemStyle.get("fontColor"));
                cell.append("\">");
                cell.append(StringFormatter.escapeXml(c.getName()));
                cell.append("</div>");
                sb.appendCell(cell.toString());
            }
        }
        sb.endTable();
        return sb.toString();
    }

    /**
     * アカウントデータのリストをHTMLテーブル層で表示する.
     * <table cellpadding='0' cellspacing='0' border='0' width='100%' class='DataLayout'>
     * <tr><td width='50%'>項目1</td><td width='50%'>項目3</td></tr>
     * <tr><td width='50%'>項目2</td><td width='50%'></td></tr>
     * </table>
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @return HTMLの文字列.
     */
    public String layoutAccountList(AccountListData data, AccountListItem item, TableViewColumn column) {
        // Layout is handed to the helper with the item's column count as default and nowrap when
        // the column cannot wrap.
        return HibikiVm.getInstance().layoutAccountList(data.getAccountDataList(),
                getTableLayoutColumns(column, item.getColumns()), !canWrap(column));
    }

    /**
     * Account-choice items have no column setting here, so the default column count is 1.
     */
    public String layoutAccountList(AccountListData data, AccountChoiceItem item, TableViewColumn column) {
        return HibikiVm.getInstance().layoutAccountList(data.getAccountDataList(),
                getTableLayoutColumns(column, 1), !canWrap(column));
    }

    public String layoutAccountListItemStyle(AccountListData data, AccountListItem item, TableViewColumn column,
            Map<String, String> itemStyle) {
        int columns = getTableLayoutColumns(column, item.getColumns());
        AccountList accountList = data.getAccountDataList();
        boolean nowrap = !canWrap(column);
        // Styled account layout with links enabled.
        return getAccountListHtmlItemStyle(columns, accountList, nowrap, itemStyle);
    }

    public String layoutAccountListItemStyle(AccountListData data, AccountChoiceItem item, TableViewColumn column,
            Map<String, String> itemStyle) {
        int columns = getTableLayoutColumns(column, 1);
        AccountList accountList = data.getAccountDataList();
        boolean nowrap = !canWrap(column);
        return getAccountListHtmlItemStyle(columns, accountList, nowrap, itemStyle);
    }

    private String getAccountListHtmlItemStyle(int columns, AccountList accountList, boolean nowrap,
            Map<String, String> itemStyle) {

        // Passes isLink true; whether each entry actually links still depends on its account type.
        return getAccountListHtmlItemStyle(columns, accountList, nowrap, itemStyle, true);

    }

    private String getAccountListHtmlItemStyle(int columns, AccountList accountList, boolean nowrap,
            Map<String, String> itemStyle, boolean isLink) {
        // Integer division sets each cell's width: 3 columns give 33%, and a column count of 0
        // throws ArithmeticException.
        int width = 100 / columns;
        StringBuilder buf = new StringBuilder(1000);
        buf.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" class=\"DataLayout\">");
        // endcol and velocityCount increase together; a row opens when the count before a cell is
        // a multiple of columns and closes when the count after it is. With 2 columns and 3
        // accounts: <tr>A B</tr><tr>C, and the check after the loop closes the last row.
        int endcol = 0;
        int velocityCount = 0;
        for (Account account : accountList.getObjectList()) {
            velocityCount = velocityCount + 1;
            if (endcol % columns == 0) {
                buf.append("<tr>");
            }
            buf.append("<td width='");
            buf.append(width);
            buf.append("%'");
            if (nowrap) {
                buf.append(" nowrap='nowrap'");
            }
            buf.append(">");
            String icon = HibikiVm.getInstance().accountIcon(account);
            // Accounts whose type equals Acct.TYPE_INVALIDATE, and every account when isLink is
            // false, are shown as a span whose id is the account id, with no click handler.
            if (account.getType() != Acct.TYPE_INVALIDATE && isLink) {
                buf.append(icon);
                // アカウント情報をクリックすると、アカウント詳細情報提示ポップアップを表示する。
                buf.append("<a href=\"#\" ");
                buf.append("class=\"");
                // itemStyle may be null on this path; the class attribute is then left empty.
                if (null != itemStyle) {
                    buf.append(itemStyle.get("className"));
                }
                buf.append("\" ");
                buf.append("onclick=\"");
                buf.append("openAccountInfo(");
                buf.append(account.getId());
                buf.append(", ");
                buf.append(account.getType());
                buf.append("); return false;\">");
                // The link calls openAccountInfo with the account id and type, and the visible
                // name is escaped.
                buf.append(StringFormatter.escapeXml(account.getName()));
                buf.append("</a>");

            } else {
                buf.append("<span class=\"accountInfo\" id=\"");
                buf.append(account.getId());
                buf.append("\">");
                buf.append(icon);
                buf.append("<span class=\"");
                if (null != itemStyle) {
                    buf.append(itemStyle.get("className"));
                }
                buf.append("\" style=\"");
                buf.append("color:");
                // Without itemStyle the style attribute is just "color:" with no value.
                if (null != itemStyle) {
                    buf.append(itemStyle.get("fontColor"));
                }
                buf.append("\">");
                buf.append(StringFormatter.escapeXml(account.getName()));
                buf.append("</span>");
                buf.append("</span>");

            }
            buf.append("</td>");
            endcol = endcol + 1;
            if (velocityCount % columns == 0) {
                buf.append("</tr>");
            }
        }
        // Closes a partly filled last row; an empty account list emits an empty table with no
        // rows.
        if (endcol % columns != 0) {
            buf.append("</tr>");
        }
        buf.append("</table>");
        return buf.toString();
    }

    /* アカウントデータのリストをHTMLテーブル層で表示する(リンクなし). */
    public String layoutAccountListWithoutLink(AccountListData data, AccountListItem item, TableViewColumn column) {
        // Passes no style map, which the account layout accepts because it checks itemStyle for
        // null.
        return layoutAccountListItemStyleWithoutLink(data, item, column, null);
    }

    /* アカウントデータのリストをHTMLテーブル層で表示する(リンクなし). */
    public String layoutAccountListWithoutLink(AccountListData data, AccountChoiceItem item, TableViewColumn column) {
        return layoutAccountListItemStyleWithoutLink(data, item, column, null);
    }

    /* アカウントデータのリストをHTMLテーブル層で表示する(リンクなし) . */
    public String layoutAccountListItemStyleWithoutLink(AccountListData data, AccountListItem item,
            TableViewColumn column, Map<String, String> itemStyle) {
        // Same column count rules as the linked variant, but every entry is rendered as a span.
        int columns = getTableLayoutColumns(column, item.getColumns());
        AccountList accountList = data.getAccountDataList();
        boolean nowrap = !canWrap(column);
        return getAccountListHtmlItemStyleWithoutLink(columns, accountList, nowrap, itemStyle);
    }

    /* アカウントデータのリストをHTMLテーブル層で表示する(リンクなし) . */
    public String layoutAccountListItemStyleWithoutLink(AccountListData data, AccountChoiceItem item,
            TableViewColumn column, Map<String, String> itemStyle) {
        int columns = getTableLayoutColumns(column, 1);
        AccountList accountList = data.getAccountDataList();
        boolean nowrap = !canWrap(column);
        return getAccountListHtmlItemStyleWithoutLink(columns, accountList, nowrap, itemStyle);
    }

    /* リンクなし. */
    private String getAccountListHtmlItemStyleWithoutLink(int columns, AccountList accountList, boolean nowrap,
            Map<String, String> itemStyle) {

        // isLink false means even valid accounts get the span form.
        return getAccountListHtmlItemStyle(columns, accountList, nowrap, itemStyle, false);

    }

    /**
     * ドキュメント連携データのリストをHTMLテーブル層で表示する.
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @param isLink リンクに表示
     * @return HTMLの文字列.
     */
    public String layoutDocLinkList(DocLinkData data, DocLinkItem item, TableViewColumn column,
            Map<String, String> itemStyle, boolean isLink) {
        // Default column count is 1 unless tableLayoutColumnCount is set; unlike the choice
        // layout, the table has no width attribute.
        int columns = getTableLayoutColumns(column, 1);
        TableBuilder sb = new TableBuilder(!canWrap(column), columns);
        sb.startTable("cellpadding='0' cellspacing='0' border='0' class='DataLayout'");
        // Every entry gets a cell, even when its title is blank; that cell is then left empty.
        for (DocLinkData.DocLink doc : data.getDocLinkList()) {
            String title = doc.getTitle();
            sb.startCell();
            if (StringUtils.isNotBlank(title)) {
                if (isLink) {
                    // The link opens a window through window_open; the URL depends on the item's
                    // display mode.
                    URL url = new URL(doc.getBinderId(), doc.getRecordId());
                    sb.append("<a href='#' ");
                    sb.append("class=\"");
                    if (null != itemStyle) {
                        sb.append(itemStyle.get("className"));
                    }
                    sb.append("\" ");
                    sb.append("style=\"");
                    sb.append("color:");
                    sb.append("\" ");
                    sb.append("onclick='window_open(\"");
                    String target = doc.getBinderId() + "_" + doc.getRecordId();
                    // Display mode is compared with equals on the returned value, so it must be
                    // non-null. "simple" opens the simple document view in a window named e.g.
                    // "5_42_document_simple"; any other mode opens the detail view with
                    // extendedType=selector appended, named e.g. "5_42_document_detail".
                    if (item.getDisplayMode().equals("simple")) {
                        sb.append(url.getDocumentSimple());
                        target = target + "_document_simple";
                        sb.append("\", \"" + target + "\")'>");
                    } else {
                        sb.append(url.getDocumentDetail());
                        target = target + "_document_detail";
                        sb.append("&extendedType=selector\", \"" + target + "\");return false;'>");
                    }
                    sb.append("<img src='");
                    sb.append(ImageUtil.imageURL("ico_hibiki_docsearch", userAgent));
                    sb.append("' align='absmiddle'/>");
                    sb.append(StringFormatter.escapeXml(title));
                    sb.append("</a>");
                } else {
                    sb.append("<span ");
                    sb.append("class=\"");
                    if (null != itemStyle) {
                        sb.append(itemStyle.get("className"));
                    }
                    sb.append("\" ");
                    sb.append("style=\"");
                    sb.append("color:");
                    if (null != itemStyle) {
                        sb.append(itemStyle.get("fontColor"));
                    }
                    sb.append(";");
                    // text-Decoration:none is added only when itemStyle exists and has no
                    // textDecoration entry; a null itemStyle adds nothing after "color:;".
                    if (null != itemStyle && itemStyle.get("textDecoration") == null) {
                        sb.append("text-Decoration:none");
                    }
                    sb.append("\"> ");
                    sb.append("<img src='");
                    sb.append(ImageUtil.imageURL("ico_hibiki_docsearch", userAgent));
                    sb.append("' align='absmiddle'/>");
                    sb.append(StringFormatter.escapeXml(title));
                    sb.append("</span>");
                }
            }
            sb.endCell();
        }
        sb.endTable();
        return sb.toString();
    }

    /**
     * ドキュメント連携データのリストをHTMLテーブル層で表示する .
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @return HTMLの文字列.
     */
    public String layoutDocLinkListItemStyle(DocLinkData data, DocLinkItem item, TableViewColumn column,
            Map<String, String> itemStyle) {
        // Linked variant with the caller's style map.
        return layoutDocLinkList(data, item, column, itemStyle, true);
    }

    /**
     * ドキュメント連携データのリストをHTMLテーブル層で表示する(リンクなし).
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @return HTMLの文字列.
     */
    public String layoutDocLinkListItemStyleWithoutLink(DocLinkData data, DocLinkItem item, TableViewColumn column,
            Map<String, String> itemStyle) {
        // Unlinked variant with the caller's style map.
        return layoutDocLinkList(data, item, column, itemStyle, false);
    }

    /**
     * ドキュメント連携データのリストをHTMLテーブル層で表示する(リンクなし).
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @return HTMLの文字列.
     */
    public String layoutDocLinkListWithoutLink(DocLinkData data, DocLinkItem item, TableViewColumn column) {
        // Unlinked variant without styling; the null map is handled by the null checks in
        // layoutDocLinkList.
        return layoutDocLinkList(data, item, column, null, false);
    }

    /**
     * ドキュメント連携データのリストをHTMLテーブル層で表示する.
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @return HTMLの文字列.
     */
    public String layoutDocLinkList(DocLinkData data, DocLinkItem item, TableViewColumn column) {
        // Linked variant without styling.
        return layoutDocLinkList(data, item, column, null, true);
    }

    /**
     * フォルダファイルデータのリストをHTMLテーブル層で表示する.
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @param fileFolderInlineOption InLine表示オプション
     * @return HTMLの文字列.
     */
    public String layoutFileFolderDataItemStyle(FileFolderData data, FileFolderItem item, TableViewColumn column,
            Map<String, String> itemStyle, String fileFolderInlineOption) {
        // With no record, the download timestamp passed to the script becomes 0.
        return layoutFileFolderData(null, data, item, column, itemStyle, fileFolderInlineOption);
    }

    public String layoutFileFolderDataItemStyle(DataRecord record, FileFolderData data, FileFolderItem item,
            TableViewColumn column, Map<String, String> itemStyle, String fileFolderInlineOption) {
        return layoutFileFolderData(record, data, item, column, itemStyle, fileFolderInlineOption);
    }

    /**
     * フォルダファイルデータのリストをHTMLテーブル層で表示する .
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param fileFolderInlineOption InLine表示オプション
     * @return HTMLの文字列.
     */
    public String layoutFileFolderData(FileFolderData data, FileFolderItem item, TableViewColumn column,
            String fileFolderInlineOption) {
        // No record and no style map; links are enabled through the six-argument private overload.
        return layoutFileFolderData(null, data, item, column, null, fileFolderInlineOption);
    }

    public String layoutFileFolderData(DataRecord record, FileFolderData data, FileFolderItem item,
            TableViewColumn column, String fileFolderInlineOption) {
        return layoutFileFolderData(record, data, item, column, null, fileFolderInlineOption);
    }

    /**
     * フォルダファイルデータのリストをHTMLテーブル層で表示する(リンクなし) .
     * 
     * @param record レコード.
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @param fileFolderInlineOption InLine表示オプション
     * @return HTMLの文字列.
     */
    public String layoutFileFolderDataItemStyleWithoutLink(DataRecord record, FileFolderData data, FileFolderItem item,
            TableViewColumn column, Map<String, String> itemStyle, String fileFolderInlineOption) {
        // Unlinked variant: file names are shown as spans.
        return layoutFileFolderDataWithoutLink(record, data, item, column, itemStyle, fileFolderInlineOption);
    }

    /**
     * フォルダファイルデータのリストをHTMLテーブル層で表示する(リンクなし).
     * 
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param fileFolderInlineOption InLine表示オプション
     * @return HTMLの文字列.
     */
    public String layoutFileFolderDataWithoutLink(FileFolderData data, FileFolderItem item, TableViewColumn column,
            String fileFolderInlineOption) {
        return layoutFileFolderDataWithoutLink(null, data, item, column, null, fileFolderInlineOption);
    }

    public String layoutFileFolderDataWithoutLink(DataRecord record, FileFolderData data, FileFolderItem item,
            TableViewColumn column, String fileFolderInlineOption) {
        return layoutFileFolderDataWithoutLink(record, data, item, column, null, fileFolderInlineOption);
    }

    /**
     * ファイルフォルダデータのリストをHTMLテーブル層で表示する.
     * 
     * @param record レコード.
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @param isLink リンクに表示
     * @param fileFolderInlineOption InLine表示オプション
     * @return HTMLの文字列.
     */
    private String layoutFileFolderData(DataRecord record, FileFolderData data, FileFolderItem item,
            TableViewColumn column, Map<String, String> itemStyle, boolean isLink, String fileFolderInlineOption) {
        // Default column count is 1; the builder is told to suppress wrapping when the column
        // cannot wrap.
        int columns = getTableLayoutColumns(column, 1);
        TableBuilder sb = new TableBuilder(!canWrap(column), columns);
        sb.startTable("cellpadding='0' cellspacing='0' border='0' class='DataLayout'");
        List<FileFolderData.FileEntry> files = data.getFileList();
        // An empty list yields a single non-breaking-space cell and returns before the loop.
        if (files.isEmpty()) {
            sb.append("<tr><td>&nbsp;</td></tr></table>");
            return sb.toString();
        }
        // at is the record's last update time in epoch milliseconds, or 0 without a record; it
        // goes into the options object for dlFolderFile.
        long at = record == null ? 0 : record.getLastUpdDate().getTime();

        for (FileFolderData.FileEntry f : files) {
            sb.startCell();
            // The unified-ui system default, true when unset, picks between the two icon sets; it
            // is looked up again for each file.
            if (Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.unified-ui", true)) {
                sb.append(hibikiVM.unifiedFileIcon(f.getFileExtension()));
            } else {
                sb.append(hibikiVM.fileIcon(f.getFileExtension()));
            }
            sb.append(" ");
            if (isLink) {

                // 拡張子がInLine表示オプションに含まれる場合はinlineでダウンロードする
                int inlineOpt = -1;
                // The inline test is a substring search in the lower-cased option string: option
                // "PDF,TXT" and extension "pdf" give index 0 and inline download. The extension
                // itself is not lower-cased, and a null extension or option leaves the download
                // type empty.
                if (f.getFileExtension() != null && fileFolderInlineOption != null) {
                    inlineOpt = fileFolderInlineOption.toLowerCase().indexOf(f.getFileExtension());
                }

                String downloadType = inlineOpt != -1 ? "downloadType: 'inline'" : "downloadType: ''";
                // Example: at 0 without an inline match gives {at: 0,downloadType: ''}.
                String option = "{at: " + at + "," + downloadType + "}";

                HtmlAnchorElement a = new HtmlAnchorElement();
                a.setHref("#");
                // dlFolderFile receives database id, record id, item id, item definition id, file
                // index, the JS-escaped web filename and the options object, in that order.
                a.setOnclick(String.format(
                        "dlFolderFile(%d, %d, %d, %d, %d, '%s', %s); return false;",
                        data.getDatabaseId(), data.getRecordId(), item.getId(), item.getDefId(),
                        f.getIndex(), StringFormatter.escapeJSString(f.getWebFilename()), option));
                a.setLabel(f.getOriginalFilename());
                if (itemStyle != null) {
                    a.setCSSClass(itemStyle.get("className"));
                }
                sb.append(a.toString());
            } else {
                sb.append("<span ");
                sb.append("class=\"");
                if (itemStyle != null) {
                    sb.append(itemStyle.get("className"));
                }
                sb.append("\" ");
                sb.append("style=\"");
                sb.append("color:");
                if (itemStyle != null) {
                    // fontColor and its semicolon appear only with itemStyle; without one the
                    // style holds just "color:".
                    sb.append(itemStyle.get("fontColor") + ";");
                }
                if (itemStyle != null && itemStyle.get("textDecoration") == null) {
                    sb.append("text-Decoration:none");
                }
                sb.append("\"> ");
                // The unlinked form escapes the original file name before inserting it.
                sb.append(StringFormatter.escapeXml(f.getOriginalFilename()));
                sb.append("</span>");
            }
            sb.endCell();
        }
        sb.endTable();
        return sb.toString();
    }

    /**
     * フォルダファイルデータのリストをHTMLテーブル層で表示する .
     * 
     * @param record レコード.
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @param fileFolderInlineOption InLine表示オプション
     * @return HTMLの文字列.
     */
    private String layoutFileFolderData(DataRecord record, FileFolderData data, FileFolderItem item,
            TableViewColumn column, Map<String, String> itemStyle, String fileFolderInlineOption) {
        // Linked path for the public layoutFileFolderData overloads.
        return layoutFileFolderData(record, data, item, column, itemStyle, true, fileFolderInlineOption);
    }

    /**
     * フォルダファイルデータのリストをHTMLテーブル層で表示する(リンクなし) .
     * 
     * @param record レコード.
     * @param data リストデータ.
     * @param item カラムの情報
     * @param column カラムの情報
     * @param itemStyle カラムのスタイル情報
     * @param fileFolderInlineOption InLine表示オプション
     * @return HTMLの文字列.
     */
    private String layoutFileFolderDataWithoutLink(DataRecord record, FileFolderData data, FileFolderItem item,
            TableViewColumn column, Map<String, String> itemStyle, String fileFolderInlineOption) {
        // Unlinked path for the public WithoutLink overloads.
        return layoutFileFolderData(record, data, item, column, itemStyle, false, fileFolderInlineOption);
    }

    /**
     * カラムのタイトル.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @return カラムのヘッダの文字列.
     */
    public String column_title_resource_sort_prop(TableViewColumn info, AbstractDocumentListForm form) {
        // In legacy mode the header is always sortable; otherwise the column's "sortable" property
        // decides, defaulting to false.
        if (legacyMode) {
            return column_title_resource(info, form);
        }
        return column_title_resource(info, form, getBooleanProperty(info, "sortable", false));
    }

    /**
     * カラムのタイトル.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @return カラムのヘッダの文字列.
     */
    public String column_title_resource(TableViewColumn info, AbstractDocumentListForm form) {
        // Sorting is offered; the column and form still decide in the three-argument method.
        return column_title_resource(info, form, true);
    }

    /**
     * カラムのタイトル.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param sortable ソート可否
     * @return カラムのヘッダの文字列.
     */
    public String column_title_resource(TableViewColumn info, AbstractDocumentListForm form, boolean sortable) {
        // In the bulk-operation selector, headers for "docReadCount" and for every key in
        // COMMON_INFO_BUTTONS except "lock" are dropped as an empty string rather than an empty
        // th, because "lock" is the excluded key.
        if (isBulkOperationContext(form)) {
            // 一括操作コンテキストの場合
            if ("docReadCount".equals(info.getKey()) || isCommonInfoButton(info.getKey(), "lock")) {
                return "";
            }
        }
        StringBuilder sb = new StringBuilder(200);
        sb.append("<th ");
        sb.append(getNoWrapAttribute(info));
        sb.append(">");
        // The default display name comes from the bundle key DocumentList.Common.<key>.label, e.g.
        // DocumentList.Common.regDate.label, and displayName may override it.
        String title = getDisplayName(info,
                text.get("DocumentList.Common." + info.getKey() + ".label", "BRD"));
        // If no title results and the column has a like definition, the like label is used,
        // formatted with that definition's add-label.
        if (title == null && info.getDocumentLike() != null) {
            title = text.get("DocumentLike.doclist.label", "BRD", info.getDocumentLike().getAddLabel());
        }
        if (sortable) {
            boolean flag = true;
            // The title column is sortable only if the binder loaded from the form's binder id
            // allows title sorting; this local binderId shadows the field.
            if ("title".equals(info.getKey())) {
                long binderId = form.getBinderId();
                flag = SmartdbUtil.isDocTitleSortable(BRD.getBinderDAO().findById(binderId));
            }
            // A sort link needs a sortable column, a null from actionForm_noSort and the title
            // check to pass; otherwise the escaped title is shown.
            if (info.isSortable() && actionForm_noSort(form) == null && flag) {
                sortHeader2(sb, form, title, info.getKey(), "documentList");
            } else {
                sb.append(StringFormatter.escapeXml(title));
            }
        } else {
            sb.append(StringFormatter.escapeXml(title));
        }
        // The width spacer image goes after the title, inside the same th.
        sb.append(getWidthSpacerImage(info));
        sb.append("</th>");
        return sb.toString();
    }

    /**
     * True only for a DocumentSelectorForm whose context is exactly "BulkOperation"; other form
     * types are never bulk.
     */
    public boolean isBulkOperationContext(AbstractDocumentListForm form) {
        if (form instanceof DocumentSelectorForm) {
            DocumentSelectorForm selectorForm = (DocumentSelectorForm) form;
            if ("BulkOperation".equals(selectorForm.getContext())) {
                // 一括操作コンテキストの場合
                return true;
            }
        }
        return false;
    }

    /**
     * カラムのタイトル.
     * （ソートリンクなし）
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @return カラムのヘッダの文字列.
     */
    public String column_title_resource_withoutlink(TableViewColumn info, AbstractDocumentListForm form) {
        // Same header as column_title_resource, with the sort link turned off.
        return column_title_resource(info, form, false);
    }

    /**
     * Casts to AbstractDocumentListForm unconditionally, so the form must be of that type. It
     * returns true for "bulkOperationChecked", the noSort value of a BulkDeleteForm, or null;
     * callers only test for null, so any non-null result suppresses the sort link.
     */
    private Boolean actionForm_noSort(ActionForm form) {
        if ("bulkOperationChecked".equals(((AbstractDocumentListForm) form).getFunc())) {
            return true;
        }
        if (form instanceof BulkDeleteForm) {
            return ((BulkDeleteForm) form).getNoSort();
        }
        return null;
    }

    private void sortHeader2(
            StringBuilder sb,
            AbstractDocumentListForm form,
            String caption,
            String key,
            String target) {
        // The header text links to sortHandler2 with the column key and the "documentList" target.
        sb.append(new HtmlAnchorElement()
                .setHref("#")
                .setOnclick(String.format("sortHandler2('%s', '%s');return false;", key, target))
                .setLabel(caption));
        // Only the column currently sorted gets an icon: order 1 shows the ascending icon and
        // every other order value shows descending.
        if (StringUtils.equals(form.getSort().getKey(), key)) {
            if (form.getSort().getOrder() == 1) {
                sb.append(new HtmlImageElement()
                        .setSrc(ImageUtil.imageURL("sort_asec", userAgent))
                        .setCSSClass("ImgIcoSort")
                        .setAlignment("absmiddle")
                        .setTitle(text.get("caption.sortasc")));
            } else {
                sb.append(new HtmlImageElement()
                        .setSrc(ImageUtil.imageURL("sort_desc", userAgent))
                        .setCSSClass("ImgIcoSort")
                        .setAlignment("absmiddle")
                        .setTitle(text.get("caption.sortdsc")));
            }
        }
    }

    /**
     * カラムのタイトル.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @return カラムのヘッダの文字列.
     */
    public String column_title_custom(TableViewColumn info, AbstractDocumentListForm form) {
        // Sorting is offered; the column and form decide in the three-argument method.
        return column_title_custom(info, form, true);
    }

    /**
     * カラムのタイトル.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @return カラムのヘッダの文字列.
     */
    public String column_title_custom_sort_prop(TableViewColumn info, AbstractDocumentListForm form) {
        if (legacyMode) {
            return column_title_custom(info, form);
        }
        // In legacy mode the header is always sortable; otherwise the column's "sortable" property
        // decides, defaulting to false.
        return column_title_custom(info, form, getBooleanProperty(info, "sortable", false));
    }

    /**
     * カラムのタイトル.
     * （Linkなし）
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @return カラムのヘッダの文字列.
     */
    public String column_title_custom_withoutlink(TableViewColumn info, AbstractDocumentListForm form) {
        // Same header with the sort link turned off.
        return column_title_custom(info, form, false);
    }

    /**
     * カラムのタイトル.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param sortable ソート可否
     * @return カラムのヘッダの文字列.
     */
    public String column_title_custom(TableViewColumn info, AbstractDocumentListForm form, boolean sortable) {
        FormItem item = info.getFormItem();
        // The column must have a form item. Ids above Binder.RESERVED_ITEM_ID_MAX use the item's
        // localized title; reserved ids take their label from the bundle key
        // DocumentList.MetaBlockItems.<id>.
        String title = (item.getId() > Binder.RESERVED_ITEM_ID_MAX ? item.getLocalizedTitle()
                : text.get("DocumentList.MetaBlockItems." + item.getId(), "BRD"));
        // A "displayName" property replaces either title.
        title = getDisplayName(info, title);

        StringBuilder sb = new StringBuilder(200);
        sb.append("<th ");
        sb.append(getNoWrapAttribute(info));
        sb.append(">");
        if (sortable) {
            // Unlike column_title_resource, there is no title-sortability check and no
            // bulk-operation header suppression.
            if (info.isSortable() && actionForm_noSort(form) == null) {
                sortHeader2(sb, form, title, info.getKey(), "documentList");
            } else {
                sb.append(StringFormatter.escapeXml(title));
            }
        } else {
            sb.append(StringFormatter.escapeXml(title));
        }
        sb.append(getWidthSpacerImage(info));
        sb.append("</th>");
        return sb.toString();
    }

    /**
     * カラムのデータ : レコードID.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_recordId(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        // Print views (doPrint or printPage) get the icon-and-text form; otherwise the record id
        // links according to the column's link style. The result has no td around it.
        if (!form.isDoPrint() && !form.getPrintPage()) {
            sb.append(linkToDocument(info, dbrec, String.valueOf(dbrec.getRecordId()), form));
        } else {
            // 印刷画面に遷移した場合、リンク無し
            sb.append(linkToDocumentWithoutLink(info, dbrec, String.valueOf(dbrec.getRecordId()), form));
        }
        return sb.toString();
    }

    /**
     * カラムのデータ : タイトル.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_title(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
        DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        // The document title is computed from the binder's form and the record, then linked or
        // printed in the same way as the record id.
        try {
            if (!form.isDoPrint() && !form.getPrintPage()) {
                sb.append(
                        linkToDocument(
                                info,
                                dbrec,
                                BinderService.singleton.getDocumentTitle(binder.getSmartCabinet().getForm(), dbrec),
                                form));
            } else {
                sb.append(
                        linkToDocumentWithoutLink(
                                info,
                                dbrec,
                                BinderService.singleton.getDocumentTitle(binder.getSmartCabinet().getForm(), dbrec),
                                form));
            }
        } catch (BinderException e) {
            // If the title cannot be read, the record id becomes the link text, and linkToDocument
            // is used in both print and normal mode.
            log.info("failed to get document title for " + dbrec, e);
            sb.append(linkToDocument(info, dbrec, String.valueOf(dbrec.getRecordId()), form));
        }
        return sb.toString();
    }

    /**
     * カラムのデータ : 登録日時.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_regDate(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        // The registration date is formatted with the time and short date patterns from the
        // message bundle in the request's time zone; the result has no td.
        sb.append((new StringFormatter()).formatDate(dbrec.getRegDate(),
                text.get("format.datetime.time"),
                text.get("format.datetime.short"), SessionValidator.getRequestTimeZone()));
        return sb.toString();
    }

    /**
     * カラムのデータ : 登録者.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_regAccount(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        Account ac = dbrec.getRegAccount();
        // Unless the invalid-account display setting is "none" or "definition", the regular name
        // helpers are used; those two settings use the Strict variants. In either case print mode
        // drops the link.
        if (!CAB.getInstance().getShowInvalidAccount().equals("none")
                && !CAB.getInstance().getShowInvalidAccount().equals("definition")) {
            if (!form.isDoPrint() && !form.getPrintPage()) {
                sb.append(hibikiVM.accountNameLink(ac));
            } else {
                sb.append(hibikiVM.accountNameWithoutLink(ac));
            }
        } else {
            // 無効アカウントの表示設定がnone/definitionの場合は厳密な判定で表示する
            if (!form.isDoPrint() && !form.getPrintPage()) {
                sb.append(hibikiVM.accountNameLinkStrict(ac));
            } else {
                sb.append(hibikiVM.accountNameWithoutLinkStrict(ac));
            }
        }
        return sb.toString();
    }

    /**
     * カラムのデータ : 更新日時.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_updDate(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        // Last update date, formatted like the registration date.
        sb.append((new StringFormatter()).formatDate(dbrec.getLastUpdDate(),
                text.get("format.datetime.time"),
                text.get("format.datetime.short"), SessionValidator.getRequestTimeZone()));
        return sb.toString();
    }

    /**
     * カラムのデータ : 削除者.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_delAccount(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        // Deleting account, chosen by the same invalid-account and print rules as the registering
        // account.
        Account ac = dbrec.getDelAccount();
        if (!CAB.getInstance().getShowInvalidAccount().equals("none")
                && !CAB.getInstance().getShowInvalidAccount().equals("definition")) {
            if (!form.isDoPrint() && !form.getPrintPage()) {
                sb.append(hibikiVM.accountNameLink(ac));
            } else {
                sb.append(hibikiVM.accountNameWithoutLink(ac));
            }
        } else {
            // 無効アカウントの表示設定がnone/definitionの場合は厳密な判定で表示する
            if (!form.isDoPrint() && !form.getPrintPage()) {
                sb.append(hibikiVM.accountNameLinkStrict(ac));
            } else {
                sb.append(hibikiVM.accountNameWithoutLinkStrict(ac));
            }
        }
        return sb.toString();
    }

    /**
     * カラムのデータ : 削除日時.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_delDate(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        // A record that was never deleted yields an empty string instead of a formatted date.
        if (dbrec.getDelDate() == null) {
            return sb.toString();
        }
        sb.append((new StringFormatter()).formatDate(dbrec.getDelDate(),
                text.get("format.datetime.time"),
                text.get("format.datetime.short"), SessionValidator.getRequestTimeZone()));
        return sb.toString();
    }

    /**
     * カラムのデータ : 更新者.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_updAccount(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(100);
        // Last updating account, chosen by the same invalid-account and print rules as the
        // registering account.
        Account ac = dbrec.getLastUpdAccount();
        if (!CAB.getInstance().getShowInvalidAccount().equals("none")
                && !CAB.getInstance().getShowInvalidAccount().equals("definition")) {
            if (!form.isDoPrint() && !form.getPrintPage()) {
                sb.append(hibikiVM.accountNameLink(ac));
            } else {
                sb.append(hibikiVM.accountNameWithoutLink(ac));
            }
        } else {
            // 無効アカウントの表示設定がnone/definitionの場合は厳密な判定で表示する
            if (!form.isDoPrint() && !form.getPrintPage()) {
                sb.append(hibikiVM.accountNameLinkStrict(ac));
            } else {
                sb.append(hibikiVM.accountNameWithoutLinkStrict(ac));
            }
        }
        return sb.toString();
    }

    /**
     * カラムのデータ : 操作ボタン.
     * 個別でボタンを表示する.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_operation(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {

        // In the bulk-operation selector the whole cell is omitted, td included.
        if (isBulkOperationContext(form)) {
            return "";
        }

        // コンテキストメニュー表示
        String showContextMenu = this.getPropertyValueForColumn(info,
                "showContextMenu",
                "");
        // Context-menu mode is on only when the property equals that exact message key; the empty
        // default leaves it off.
        boolean isShowContextMenu = "EditView.EditColumns.contextMenuShow.display".equals(showContextMenu);

        StringBuilder sb = new StringBuilder(200);

        sb.append("<td class=\"data_cell\" nowrap='nowrap' align='center'>");
        sb.append("<span>");
        if (isShowContextMenu) {
            // コンテキストメニュー表示: 有効ボタンのcss
            sb.append("<div id='contxtmenu_" + dbrec.getRecordId() + "' class='btns2 btn_contxt'>");
        } else {
            // コンテキストメニュー表示: 無効ボタンのcss
            sb.append("<div class='btns2 btn_mini'>");
        }

        OperationButton defaultDisplayBnt = null;
        if (isShowContextMenu) {
            // コンテキストメニュー表示の場合
            String defaultBtn = this.getPropertyValueForColumn(info,
                    "showContextMenu_default",
                    "Document_detail");
            // The configured default button, "Document_detail" if unset, is used only if it is
            // found and visible to the constructing account; otherwise "Document_detail" itself is
            // looked up.
            OperationButton defaultSettingBnt = OperationButtonUtil.findOperationButton(defaultBtn, binder, dbrec,
                    account);
            try {

                if (defaultSettingBnt == null || !defaultSettingBnt.isVisible(binder, dbrec, account)) {
                    // 2,設定したボタンの表示権限がない場合、詳細ボタンを表示する。
                    defaultDisplayBnt = OperationButtonUtil.findOperationButton("Document_detail", binder, dbrec,
                            account);

                } else {
                    // 1,設定値あり、ボタン表示権限もある場合は、このボタンを表示する。
                    defaultDisplayBnt = defaultSettingBnt;
                }
            } catch (BinderException e) {
                // A BinderException leaves defaultDisplayBnt null, which routes rendering to
                // column_value_operation_default below.
                e.printStackTrace();
            }

        } else {
            // コンテキストメニュー表示ではない場合
            defaultDisplayBnt = OperationButtonUtil.getDefaultOperationButton(binder, dbrec, account);
        }

        // Portlet state and frame flag are set on the button before its URL is read below.
        if (defaultDisplayBnt != null && form.isPortlet()) {
            // ドキュメント台帳Portlet/Wiget上の操作
            defaultDisplayBnt.setPortlet(true);
            // 「フレームあり」と「フレームなし」の出力対応する必要がある
            defaultDisplayBnt.setFrame(form.isFrame());
        }

        // With no button, the plain detail button is rendered in its own td; the markup already
        // built here is discarded.
        if (defaultDisplayBnt == null) {
            return column_value_operation_default(info, form, binder, dbrec);
        }

        String btnLabel = defaultDisplayBnt.getLabel();

        String onclick;
        // Print mode gives an inert click. In-page forms with a non-popup button use fOn.
        // Everything else opens a window: with positive width and height, e.g. 600 and 400, it
        // calls popup_window_open('url', '_blank',600,400), otherwise window_open in '_blank'.
        if (null != form && (form.isDoPrint() || form.getPrintPage())) {
            onclick = "return false;";
        } else if (!form.isPortlet() && !form.isPopup() && !defaultDisplayBnt.isPopup()) {
            onclick = "fOn('" + defaultDisplayBnt.getUrl() + "');return false;";
        } else {
            if (defaultDisplayBnt.getHeight() > 0 && defaultDisplayBnt.getWidth() > 0) {
                onclick = "popup_window_open('" + defaultDisplayBnt.getUrl() + "', '_blank"
                        + "'," + defaultDisplayBnt.getWidth()
                        + "," + defaultDisplayBnt.getHeight()
                        + ");return false;";
            } else {
                onclick = "window_open('" + defaultDisplayBnt.getUrl() + "', '_blank');return false;";
            }
        }

        // Context-menu mode emits two anchors: the main action, then a second one that calls
        // toggleContextMenu with the record id and carries the id btncontextMenu_<id>. In print
        // mode the second anchor does nothing.
        if (isShowContextMenu) {
            sb.append(
                    "<a href='#' onclick=\"" + onclick + "\" class='contxt_link1'><span>" + btnLabel + "</span></a>");
            if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                sb.append(
                        "<a href='#' onclick='return false;' class='contxt_link2'><span>&nbsp;</span></a>");
                sb.append("</div>");
            } else {
                onclick = "toggleContextMenu(" + dbrec.getRecordId() + "); return false;";
                sb.append("<a href='#' onclick='" + onclick + "' class='contxt_link2'" + " id='btncontextMenu_"
                        + dbrec.getRecordId() + "'><span>" + btnLabel + "</span></a>");

                // The hidden menu div contextMenu_<id> is opened and closed empty here.
                sb.append("<div class='contxtmenu' id='contextMenu_" + dbrec.getRecordId() + "' style='display:none'>");

                /* 中身は後から出力するため、ここでは出力しない */
                sb.append("</div>");
                // Closes the contxtmenu_ wrapper div opened at the top.
                sb.append("</div>");
            }
        } else {
            sb.append("<a href='#' onclick=\"" + onclick + "\">");
            sb.append("<span>");
            sb.append(defaultDisplayBnt.getLabel());
            sb.append("</span></a>");
            // Closes the btn_mini wrapper in the plain-button layout.
            sb.append("</div>");
        }

        sb.append("</span>");
        sb.append("</td>");

        return sb.toString();
    }

    /**
     * カラムのデータ : 操作ボタン.
     * 個別でボタンを表示する.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_operation_default(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {

        // Fallback detail button. Outside portlets and popups it navigates in-page to the view
        // action; otherwise it opens the framed detail page in a window named e.g.
        // "5_42_document_detail".
        String option = String.format("&binderId=%d&recordId=%d&showListButton=true", binder.getId(),
                dbrec.getRecordId());
        String onclick;

        StringBuilder sb = new StringBuilder(200);
        sb.append("<td class=\"data_cell\" nowrap='nowrap' align='center'>");
        if (!form.isPortlet() && !form.isPopup()) {
            onclick = "BRDDocument.do?func=view" + option;
            onclick = "fOn('" + onclick + "');return false;";
        } else {
            String target = binder.getId() + "_" + dbrec.getRecordId() + "_document_detail";
            onclick = "BRDFrame.do?func=document_detail" + option;
            // Portlets without a frame take the unframed URL from getUrlWithoutFrame instead of
            // the frame page.
            if (form.isPortlet() && !form.isFrame()) {
                onclick = getUrlWithoutFrame(dbrec.getRecordId(), "detail") + option;
            }
            onclick = "window_open('" + onclick + "', '" + target + "');return false;";
        }
        sb.append("<div class='btns2 btn_mini'>");
        sb.append("<a href='#' onclick=\"" + onclick + "\">");
        sb.append("<span>");
        sb.append(text.get("button.detail"));
        sb.append("</span></a>");
        sb.append("</div>");
        sb.append("</td>");

        return sb.toString();
    }

    /**
     * カラムのデータ : 閲覧数.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    private String column_value_docReadCount(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {

        // In the bulk-operation selector the read-count cell is omitted, td included.
        if (isBulkOperationContext(form)) {
            return "";
        }

        StringBuilder sb = new StringBuilder(200);

        // The td id carries the record id, e.g. docReadCount42.
        sb.append("<td class=\"data_cell\" id='docReadCount" + dbrec.getRecordId() + "' nowrap='nowrap' align='center'>");
        sb.append(columnDocReadCountDetails(form, binder, dbrec));
        sb.append("</td>");

        return sb.toString();
    }

    public String column_value_edit(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {

        // In the bulk-operation selector the edit cell is omitted; otherwise the td id carries the
        // record id, e.g. edit42.
        if (isBulkOperationContext(form)) {
            return "";
        }

        StringBuilder sb = new StringBuilder(200);

        sb.append("<td class=\"data_cell\" id='edit" + dbrec.getRecordId() + "' nowrap='nowrap' align='center'>");
        sb.append(columnEditDetails(form,binder,dbrec));
        sb.append("</td>");

        return sb.toString();
    }

    /**
     * カラムのデータ : 復帰.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_recovery(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {

        // In the bulk-operation selector the recovery cell is omitted; otherwise the td id carries
        // the record id, e.g. recovery42.
        if (isBulkOperationContext(form)) {
            return "";
        }

        StringBuilder sb = new StringBuilder(200);

        sb.append("<td class=\"data_cell\" id='recovery" + dbrec.getRecordId() + "' nowrap='nowrap' align='center'>");
        sb.append(columnRecoveryDetails(form, binder, dbrec));
        sb.append("</td>");

        return sb.toString();
    }
    
    /**
     * The record must be a DataRecordImpl and the column must have a like definition; the cell
     * shows the record's count for that definition, right-aligned, with the td id
     * docLike_<recordId>.
     */
    private String column_value_documentLike(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(200);
        sb.append("<td class=\"data_cell\" id='docLike_" + dbrec.getRecordId() + "' nowrap='nowrap' align='right'>");
        sb.append(((DataRecordImpl) dbrec).getDocumentLike(info.getDocumentLike()
                .getId())
                .getCount());
        sb.append("</td>");
        return sb.toString();
    }
    
    /**
     * The button appears only when the binder has a smart cabinet and its read definition lets the
     * request account see reader information; a BinderException logs an error and leaves the cell
     * empty.
     */
    private String columnDocReadCountDetails(AbstractDocumentListForm form, Binder binder, DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(200);
        boolean enable = false;
        try {
            if (binder.getSmartCabinet() != null) {
                DocumentReadDefinition readDefns = DocumentReadUtils
                        .getReadDefns(binder.getSmartCabinet());
                if (readDefns.isReaderInfoShow(binder, SessionValidator.getRequestAccount())) {
                    enable = true;
                }
            }
        } catch (BinderException e) {
            log.error("fail to get doc read count column.", e);
        }

        if (enable) {
            Account account = SessionValidator.getRequestAccount();

            /* デフォルトは全社として一覧表示をする */
            int primaryGroup = 2000000;
            /* 抽出対象はログインユーザの所属グループ */
            try {
                // The account's primary assigned group replaces the initial group value; if
                // reading it fails, the error is logged and that initial value is kept.
                primaryGroup = account.getPrimaryAssignedAccount();
            } catch (Exception e) {
                log.error("fail to get primary assigned group.", e);
            }

            // Example: binder 5, record 42 and group 7 give
            // &actionType=docReadGroupCount&binderId=5&recordId=42&searchStartGroup=7&popup=true,
            // opened at 850 by 850 in a window named readDocumentInfo_5_42.
            String option = String.format(
                    "&actionType=docReadGroupCount&binderId=%d&recordId=%d&searchStartGroup=%d&popup=true",
                    binder.getId(), dbrec.getRecordId(), primaryGroup);

            String onclick;
            if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                // 印刷画面に遷移した場合、リンク無し
                onclick = "return false;";
            } else if (!form.isPortlet() && !form.isPopup()) {
                onclick = "popup_window_open('BRDDocumentReadInfo.do?func=showDocReadInfo" + option
                        + "', 'readDocumentInfo_" + binder.getId() + "_" + dbrec.getRecordId()
                        + "',850,850);return false;";
            } else {
                onclick = "popup_window_open('BRDDocumentReadInfo.do?func=showDocReadInfo" + option
                        + "', 'readDocumentInfo_" + binder.getId() + "_" + dbrec.getRecordId()
                        + "',850,850);return false;";
            }
            sb.append("<div class='btns2 btn_mini'>");
            sb.append("<a href='#' onclick=\"" + onclick + "\">");
            sb.append("<span>");
            sb.append(text.get("DocumentList.Common.docReadCount.label", "BRD"));
            sb.append("</span></a>");
            sb.append("</div>");
        }
        return sb.toString();

    }
    
    private String columnRecoveryDetails(AbstractDocumentListForm form, Binder binder, DataRecord dbrec) {
        // The recovery URL also carries the form's view id and its deleted-document group flag,
        // which %s writes as true or false.
        String option = String.format("&binderId=%d&recordId=%d&viewId=%d&deletedDocumentGroupView=%s", binder.getId(), dbrec.getRecordId(), form.getViewId(), form.isDeletedDocumentGroupView());

        StringBuilder sb = new StringBuilder(200);

        try {
            // The button appears only if DocumentListTool allows recovery; any exception is logged
            // at info and leaves the cell empty.
            if (new DocumentListTool().canRecover(binder, dbrec)) {
                String onclick;
                if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                    // 印刷画面に遷移した場合、リンク無し
                    onclick = "return false;";
                } else {
                    onclick = "BRDDocument.do?func=doRecover" + option;
                    // The recover script receives the full doRecover URL.
                    onclick = "recover('" + onclick + "');return false;";
                }
                sb.append("<div class='btns2 btn_mini'>");
                sb.append("<a href='#' onclick=\"" + onclick + "\">");
                sb.append("<span>");
                sb.append(text.get("DocumentList.Common.recovery.label", "BRD"));
                sb.append("</span></a>");
                sb.append("</div>");
            }
        } catch (Exception e) {
            log.info("failed to check recover permissions on " + dbrec,
                    e);
        }

        return sb.toString();
    }
    
    /**
     * Edit permission comes from DocumentListTool.canUpdate, not from the per-record checker used
     * by the edit link; any exception hides the button.
     */
    public String columnEditDetails(AbstractDocumentListForm form, Binder binder, DataRecord dbrec) {
        String option = String.format("&binderId=%d&recordId=%d&showListButton=true", binder.getId(), dbrec.getRecordId());
        StringBuilder sb = new StringBuilder(200);
        try {
            if (new DocumentListTool().canUpdate(binder, dbrec)) {
                String onclick;
                if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                    // 印刷画面に遷移した場合、リンク無し
                    onclick = "return false;";
                } else if (!form.isPortlet() && !form.isPopup()) {
                    onclick = "BRDDocument.do?func=update" + option;
                    onclick = "fOn('" + onclick + "');return false;";
                } else {
                    String target = binder.getId() + "_" + dbrec.getRecordId() + "_document_update";
                    onclick = "BRDFrame.do?func=document_update" + option;
                    // ポップアップ表示でフレーム表示がoffの場合はフレームなしのURLを使う
                    String displayFrameOption = view.getProperty("edit_displayFrame");
                    if (form.isPopup() && displayFrameOption != null
                            && StringUtils.equals(displayFrameOption, "off")) {
                        onclick = getUrlWithoutFrame(dbrec.getRecordId(), "update") + option;
                    }
                    // A portlet without a frame uses the unframed update URL, checked after the
                    // popup rule.
                    if (form.isPortlet() && !form.isFrame()) {
                        onclick = getUrlWithoutFrame(dbrec.getRecordId(), "update") + option;
                    }
                    onclick = "window_open('" + onclick + "', '" + target + "');return false;";
                }
                sb.append("<div class='btns2 btn_mini'>");
                sb.append("<a href='#' onclick=\"" + onclick + "\">");
                sb.append("<span>");
                sb.append(text.get("button.edit"));
                sb.append("</span></a>");
                sb.append("</div>");
            }
        } catch (Exception e) {
            log.info("failed to check update permissions on " + dbrec, e);
        }
        return sb.toString();
    }

    /**
     * カラムのデータ : ロック.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_lock(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        // The closing td is appended outside the try, so the cell is closed even when the
        // permission lookup fails.
        StringBuilder sb = new StringBuilder(200);
        try {
            sb.append("<td ");
            sb.append(getNoWrapAttribute(info));

            DocumentAuthorityChecker dac = bac.getDocumentAuthorityChecker(dbrec);
            // The "unlockable" class is added only when the list is not in deleteChecked mode, a
            // checker exists and the record can be unlocked.
            if ((form != null && "deleteChecked".equals(form.getFunc()) || dac == null || !dac.isUnLockable())) {
                sb.append("class='data_cell' ");
            } else {
                sb.append("class='data_cell unlockable' ");
            }
            sb.append("align='center'>");
            sb.append(columnLockDetails(info, dac, form, dbrec));
        } catch (Exception e) {
            log.info("failed to check lock permissions on " + dbrec, e);
        }
        sb.append("</td>");
        return sb.toString();
    }

    /**
     * A null checker yields an empty string. Status, account and date appear only for locked
     * records: all three in legacy mode, otherwise each controlled by its boolean property
     * lockStatus, lockAccount or lockDate, which default to false.
     */
    public String columnLockDetails(TableViewColumn info, DocumentAuthorityChecker dac, AbstractDocumentListForm form, DataRecord dbrec) {
        StringBuilder sb = new StringBuilder(300);
        if (dac != null) {
            sb.append("<table class='DataLayout' cellspacing='0px'>");
            sb.append("<tr>");
            sb.append("<td>");
            if (dac.isLocked()) {
                if (legacyMode) {
                    // ロックされたアイコンと状態
                    appendLockStatus(sb);
                    sb.append("&nbsp;");
                    // ロック取得アカウント名
                    if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                        appendLockAccountWithoutLink(dac, sb);
                    } else {
                        appendLockAccount(dac, sb);
                    }
                    // ロック取得日時
                    sb.append("&nbsp;");
                    appendLockDate(dac, sb);
                } else {
                    // ロックされたアイコンと状態
                    if (getBooleanProperty(info, "lockStatus")) appendLockStatus(sb);
                    // ロック取得アカウント名: カラムの設定で表示、非表示を切り替える
                    if (getBooleanProperty(info, "lockAccount")) {
                        sb.append("&nbsp;");
                        if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                            appendLockAccountWithoutLink(dac, sb);
                        } else {
                            appendLockAccount(dac, sb);
                        }
                    }
                    // ロック取得日時: カラムの設定で表示、非表示を切り替える
                    if (getBooleanProperty(info, "lockDate")) {
                        sb.append("&nbsp;");
                        appendLockDate(dac, sb);
                    }
                }
            }
            sb.append("</td>");
            // Lock and unlock buttons are left out in deleteChecked mode; a null form still gets
            // them.
            if (form == null || !"deleteChecked".equals(form.getFunc())) {
                sb.append("<td>");
                // 一覧リスト参照画面でのボタン：ロック、ロック解除
                sb.append("<div class='btns2 btn_mini'>");
                // The lock button needs both the binder-level allowLock and record-level
                // lockability; the unlock button depends only on the record.
                if (allowLock && dac.isLockable()) {
                    if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                        sb.append("<a><span>" + text.get("button.lock", "BRD")
                                + "</span></a>");
                    } else {
                        // doDocLock receives view id, binder id, record id, the anchor and true to
                        // lock or false to unlock.
                        String onclick = "doDocLock(" + view.getId() + "," + binderId + ","
                                + dbrec.getRecordId() + ", this, true); return false;";
                        sb.append("<a href='#' onclick=\"" + onclick + "\">");
                        sb.append(
                                "<span>" + text.get("button.lock", "BRD") + "</span>");
                        sb.append("</a>");
                    }
                }
                if (dac.isUnLockable()) {
                    if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                        sb.append("<a><span>" + text.get("button.unlock", "BRD")
                                + "</span></a>");
                    } else {
                        String onclick = "doDocLock(" + view.getId() + "," + binderId + ","
                                + dbrec.getRecordId() + ", this, false); ; return false;";
                        sb.append("<a href='#' onclick=\"" + onclick + "\">");
                        sb.append(
                                "<span>" + text.get("button.unlock", "BRD") + "</span>");
                        sb.append("</a>");
                    }
                }
                sb.append("</div>");
                sb.append("</td>");
            }
            sb.append("</tr>");
            sb.append("</table>");
        }
        return sb.toString();
    }

    /**
     * User-Agent header recorded at construction, null without a request; every ImageUtil.imageURL
     * call in this class receives it.
     */
    String userAgent = null;
    /**
     * Simple-view icon URL shared by the parent, child and main-record links.
     */
    String iconImg = null;

    private void appendLockDate(DocumentAuthorityChecker dac, StringBuilder sb) {
        // The lock date uses the same bundle patterns and request time zone as the record date
        // columns.
        sb.append((new StringFormatter()).formatDate(dac.getLockDate(),
                text.get("format.datetime.time"),
                text.get("format.datetime.short"), SessionValidator.getRequestTimeZone()));
    }

    private void appendLockAccount(DocumentAuthorityChecker dac, StringBuilder sb) {
        appendLockAccount(dac, sb, true);
    }

    private void appendLockAccount(DocumentAuthorityChecker dac, StringBuilder sb,
            boolean isLink) {
        // The lock holder is shown by the same invalid-account rule as the record account columns:
        // Strict helpers for "none" or "definition", regular helpers otherwise, and isLink chooses
        // between link and plain name.
        Account lc = dac.getLockAccount();
        if (!CAB.getInstance().getShowInvalidAccount().equals("none")
                && !CAB.getInstance().getShowInvalidAccount().equals("definition")) {
            if (isLink) {
                sb.append(hibikiVM.accountNameLink(lc));
            } else {
                sb.append(hibikiVM.accountNameWithoutLink(lc));
            }
        } else {
            // 無効アカウントの表示設定がnone/definitionの場合は厳密な判定で表示する
            if (isLink) {
                sb.append(hibikiVM.accountNameLinkStrict(lc));
            } else {
                sb.append(hibikiVM.accountNameWithoutLinkStrict(lc));
            }
        }
    }

    private void appendLockAccountWithoutLink(DocumentAuthorityChecker dac, StringBuilder sb) {
        appendLockAccount(dac, sb, false);
    }

    private void appendLockStatus(StringBuilder sb) {
        sb.append("<img src='");
        // The lock icon's tooltip reuses the "button.lock" label.
        sb.append(ImageUtil.imageURL("smartdb/documentlist/lock", userAgent));
        sb.append("' title=\"");
        sb.append(text.get("button.lock", "BRD"));
        sb.append("\" class=\"ImgIco\" align=\"absmiddle\" />");
    }

    /**
     * カラムのデータ.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    public String column_value_(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        // Keys are tested in order, and any key containing "documentLike_" matches before
        // "startProcess". Unknown keys log a warning and return an empty string with no td. The
        // date, account, recordId and title handlers return cell content without a td, while the
        // others return a complete td or an empty string.
        String key = info.getKey();
        if ("edit".equals(key)) {
            return column_value_edit(info, form, binder, dbrec);
        } else if ("operation".equals(key)) {
            return column_value_operation(info, form, binder, dbrec);
        } else if ("recordId".equals(key)) {
            return column_value_recordId(info, form, binder, dbrec);
        } else if ("regDate".equals(key)) {
            return column_value_regDate(info, form, binder, dbrec);
        } else if ("regAccount".equals(key)) {
            return column_value_regAccount(info, form, binder, dbrec);
        } else if ("updDate".equals(key)) {
            return column_value_updDate(info, form, binder, dbrec);
        } else if ("updAccount".equals(key)) {
            return column_value_updAccount(info, form, binder, dbrec);
        } else if ("title".equals(key)) {
            return column_value_title(info, form, binder, dbrec);
        } else if ("lock".equals(key)) {
            return column_value_lock(info, form, binder, dbrec);
        } else if ("parent".equals(key)) {
            return column_value_parent(info, form, binder, dbrec);
        } else if ("child".equals(key)) {
            return column_value_child(info, form, binder, dbrec);
        } else if ("docReadCount".equals(key)) {
            return column_value_docReadCount(info, form, binder, dbrec);
        } else if ("delAccount".equals(key)) {
            return column_value_delAccount(info, form, binder, dbrec);
        } else if ("delDate".equals(key)) {
            return column_value_delDate(info, form, binder, dbrec);
        } else if ("recovery".equals(key)) {
            return column_value_recovery(info, form, binder, dbrec);
        } else if ("mainRecord".equals(key)) {
            return column_value_main_record(info, form, binder, dbrec);
        } else if (key != null && key.contains("documentLike_")) {
            return column_value_documentLike(info, form, binder, dbrec);
        }else if ("startProcess".equals(key)) {
            return column_value_startProcess(info, form, binder, dbrec);
        } else {
            log.warn("unsupported column key " + key);
            return "";
        }
    }

    /**
     * カラムのデータ : 子.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    private String column_value_child(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        // The record must be a DataRecordImpl. Children are separated by <br />; print mode shows
        // the icon and escaped title, otherwise a popup link with the shared icon. An exception is
        // logged and the cell keeps whatever was built before it.
        DataRecordImpl _rec = (DataRecordImpl) dbrec;
        StringBuilder sb = new StringBuilder(100);
        sb.append("<td class=\"data_cell\" ");
        sb.append(getNoWrapAttribute(info));
        sb.append(">");
        try {
            if (!_rec.getChildrenRecords().isEmpty()) {
                int count = 0;
                for (HierarchyDataRecord c : _rec.getChildrenRecords()) {
                    if (count > 0) {
                        sb.append("<br />");
                    }
                    if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                        sb.append("<span><img class='ImgIco' align='absmiddle' src='");
                        sb.append(iconImg.toString())
                                .append("'>")
                                .append(StringFormatter.escapeXml(c.getTitle()))
                                .append("</span>");
                    } else {
                        URL url = new URL(c.getBinderId(), c.getRecordId());
                        sb.append(
                                (url.getDocumentPopupWithIcon(c.getTitle(), this.iconImg)).toString());
                    }
                    count++;
                }
            }
        } catch (Exception ex) {
            log.info("failed to get child document for " + dbrec, ex);
        }
        sb.append("</td>");
        return sb.toString();
    }

    /**
     * カラムのデータ : 親.
     * 
     * @param info カラムの情報
     * @param form ActionForm.
     * @param binder ドキュメント台帳.
     * @param dbrec レコード.
     * @return カラムのタイトル.
     */
    private String column_value_parent(TableViewColumn info, AbstractDocumentListForm form, Binder binder,
            DataRecord dbrec) {
        // The record must be a DataRecordImpl; the cell is empty when there is no parent. Print
        // mode shows the icon and escaped parent title, otherwise a popup link to the parent.
        DataRecordImpl _rec = (DataRecordImpl) dbrec;
        StringBuilder sb = new StringBuilder(100);
        sb.append("<td class=\"data_cell\" ");
        sb.append(getNoWrapAttribute(info));
        sb.append(">");
        try {
            if (_rec.getParentRecord() != null) {
                if (null != form && (form.isDoPrint() || form.getPrintPage())) {
                    // 印刷画面に遷移した場合、リンク無し
                    sb.append("<span><img class='ImgIco' align='absmiddle' src='");
                    sb.append(iconImg.toString())
                            .append("'>")
                            .append(StringFormatter.escapeXml(_rec.getParentRecord().getTitle()))
                            .append("</span>");
                } else {
                    URL url = new URL(_rec.getParentRecord().getBinderId(),
                            _rec.getParentRecord().getRecordId());
                    sb.append((url.getDocumentPopupWithIcon(_rec.getParentRecord().getTitle(),
                            iconImg)).toString());
                }
            }
        } catch (Exception ex) {
            log.info("failed to get parent document for " + dbrec,
                    ex);
        }
        sb.append("</td>");
        return sb.toString();
    }

    private String column_value_main_record(TableViewColumn info, AbstractDocumentListForm form, Binder binder, DataRecord dbrec) {
        // The record must be a DataRecordImpl. The main record's default title is escaped before
        // use, both in the print span and in the popup link.
        DataRecordIdentifier mainRecord = ((DataRecordImpl) dbrec).getMainRecord();

        String mainRecordLink;
        if (mainRecord != null) {
            String title = StringFormatter.escapeXml(BinderService.singleton.getDefaultDocumentTitle(mainRecord));
            if (form != null && (form.isDoPrint() || form.getPrintPage())) {
                mainRecordLink = String.format(
                        "<span><img class='ImgIco' align='absmiddle' src='%s'>%s</span>",
                        iconImg,
                        title);
            } else {
                URL url = new URL(mainRecord.getBinderId(), mainRecord.getRecordId());
                mainRecordLink = (url.getDocumentPopupWithIcon(title, iconImg)).toString();
            }
        } else {
            mainRecordLink = "";
        }

        // Example: a wrapping column with no main record gives <td class="data_cell" ></td>.
        return String.format(
                "<td class=\"data_cell\" %s>%s</td>",
                getNoWrapAttribute(info),
                mainRecordLink);
    }

    private String column_value_startProcess(
            TableViewColumn info,
            AbstractDocumentListForm form,
            Binder binder,
            DataRecord dbrec) {

        // In the bulk-operation selector the start cell is omitted, td included.
        if (isBulkOperationContext(form)) {
            return "";
        }

        try {
            List<ProcessDefinition> definitions = BinderService.singleton
                    .getDocumentReadyStartableProcessDefinitions(binder, dbrec);
            // A button is rendered only when there is exactly one startable process definition;
            // zero or several, like any exception, give an empty data cell.
            if (definitions.size() != 1) {
                // 定義が1件でない場合はボタンを表示しない。
                return "<td class='data_cell'></td>";
            }

            boolean forPrint = (form.isDoPrint() || form.getPrintPage());
            return String.format(
                    "<td class='data_cell' nowrap='nowrap' align='center'>%s</td>",
                    columnStartProcessDetails(binder, dbrec, definitions.get(0), forPrint));

        } catch (Exception e) {
            log.warn(String.format(
                    "Failed on column_value_startProcess(), binder:%s, record:%s",
                    binder,
                    dbrec.getRecordId()),
                    e);
            return "<td class='data_cell'></td>";
        }
    }

    /**
     * フローを開始するボタン.
     */
    private String columnStartProcessDetails(
            Binder binder,
            DataRecord dbrec,
            ProcessDefinition definition,
            boolean forPrint) {

        // Element id example: process 3, binder 5 and record 42 give startProcess_3_5_42.
        String elementId = String.format(
                "startProcess_%d_%d_%d",
                definition.getProcessNumber(),
                binder.getId(),
                dbrec.getRecordId());

        // Print mode keeps the same id and label but uses an anchor with no href or handler.
        if (forPrint) {
            return String.format(
                    "<div id='%s' class='btns2 btn_mini'><a><span>%s</span></a></div>",
                    elementId,
                    text.get("button.startProcess", "Wf"));
        }

        // startProcess receives process number, binder id and record id.
        String javascript = String.format(
                "startProcess(%d, %d, %d); return false;",
                definition.getProcessNumber(),
                binder.getId(),
                dbrec.getRecordId());

        return String.format(
                "<div id='%s' class='btns2 btn_mini'>"
                        + "<a href='#' class='startProcessBtn' onclick='%s'>"
                        + "<span>%s</span>"
                        + "</a></div>",
                elementId,
                javascript,
                text.get("button.startProcess", "Wf"));
    }

    
    /* フレームなしで表示するリンク先URLを作成する */
    private String getUrlWithoutFrame(long recordId, String functionName) {
        // Chooses the view action for "detail" and the update action for "update", then appends
        // binder, record and showListButton; the callers in this class pass only those two
        // literals.
        StringBuilder sb = new StringBuilder();

        if (functionName == "detail") {
            sb.append("BRDDocument.do?func=view");
        }
        if (functionName == "update") {
            sb.append("BRDDocument.do?func=update");
        }
        sb.append(String.format("&binderId=%d&recordId=%d&showListButton=true", binderId, recordId));
        return sb.toString();
    }

    /**
     * ドキュメント台帳一覧リストから画面遷移した先(ドキュメント台帳単一画面参照、更新)のフレーム 項目の値を取得
     * 
     * @param column
     *            カラム情報
     * @param appendKeyName
     *            追加するキーネーム
     * @return 値
     */
    private String getDisplayFrameOptionFromViewColumn(TableViewColumn column, String appendKeyName) {
        // Uses the same key scheme as getPropertyValueForColumn but appends the suffix directly,
        // so callers include the leading underscore: item 15 with "_linkDisplayFrame" reads
        // "i15_linkDisplayFrame". A null column reads the suffix alone, and legacy mode is not
        // checked.
        String displayFrame = null;

        String key = "";
        if (column != null) {
            FormItem f = column.getFormItem();
            key = (f == null) ? column.getKey() : "i" + f.getId();
        }
        displayFrame = view.getProperty(key + appendKeyName);
        return displayFrame;
    }
    
    /**
     * [HIBIKI特有]カラムの種類が[共通情報定義項目]の項目かどうかを判定する。
     * @param key カラムのキー
     * @return 共通情報定義項目の場合true
     */
    public boolean isCommonInfoInnerKey(String key) {
        // Membership test against the shared COMMON_INFO_INNER_KEYS collection.
        return TableViewColumn.COMMON_INFO_INNER_KEYS.contains(key);
    }
    
    /**
     * [HIBIKI特有]カラムの種類が[共通情報定義のボタン]かどうかを判定する。（ただし「除外」した項目は対象にしない）
     * @param key カラムのキー
     * @param exclude 除外するキー
     * @return 共通情報定義のボタンの場合true
     */
    public boolean isCommonInfoButton(String key,String exclude) {
        // Removes exclude from the button collection, then tests membership: with exclude "lock",
        // key "lock" returns false and any other listed button key returns true.
        return TableViewColumn.COMMON_INFO_BUTTONS.stream()
                .filter(((Predicate<String>) exclude::equals).negate())
                .anyMatch(key::equals);
    }
}
