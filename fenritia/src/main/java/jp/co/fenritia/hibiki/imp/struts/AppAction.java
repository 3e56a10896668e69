/*
 * Struts dispatch action for an application catalogue. It shows an application, creates and edits
 * its definition, saves, deletes and restores it, and adds or removes comments on it. Every
 * handler resolves the current account from the session and builds an AppAuthorityChecker from
 * AppManager, which gates each operation. It then puts beans and helpers into request scope and
 * forwards to a named mapping. Saves, deletes, restores and comment changes are pushed to the
 * full-text search index when that service is active. Most write paths end by re-entering the
 * private view chain, so the saved, deleted or restored application is shown with a top message.
 */
package jp.co.fenritia.hibiki.imp.struts;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityChecker;
import jp.co.fenritia.hibiki.imp.app.AppDefinition;
import jp.co.fenritia.hibiki.imp.app.AppManager;
import jp.co.fenritia.hibiki.imp.category.AppCategory;
import jp.co.fenritia.hibiki.imp.dao.AppDAO;
import jp.co.fenritia.hibiki.imp.parts.AppImageData;
import jp.co.fenritia.hibiki.imp.parts.Comment;
import jp.co.fenritia.hibiki.imp.parts.HyperLink;
import jp.co.fenritia.hibiki.smartcab.helper.ImageSelectorUtil;
import jp.co.fenritia.hibiki.smartdb.richtext.RichTextItem;
import jp.co.fenritia.hibiki.smartdb.richtext.helper.RichTextUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.action.ImageUploadAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.Option;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Every request goes through one of the public handlers. Those handlers share private helpers:
 * view for display, edit for form preparation, and parseHttpRequest for turning submitted fields
 * into an AppDefinition.
 */
public class AppAction extends HibikiDispatchAction {

    /**
     * These request-scope attribute names are shared by the edit form preparation and by the save
     * paths that send the user back to the edit form.
     */
    private static final String REQ_IMAGE_SELECTOR_UTIL = "imageSelectorUtil";
    private static final String REQ_RICHTEXT_UTIL = "richTextUtil";

    /**
     * Returns "view" as the name of this action's default function, so the display handler is the
     * fallback target.
     */
    public String defaultFunctionName(){
      return "view";
    }

    /**
     * アプリケーションの情報を表示します。
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward view(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // IDで指定されたアプリケーションの情報を取得する。
        return view(mapping, actionForm.getId(), request);
    }

    /**
     * 削除済みのアプリケーションの情報を表示します。
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward view_deleted(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // IDで指定されたアプリケーションの情報を取得する。
        return view(mapping, actionForm.getId(), request, true, false);
    }

    /**
     * Used right after a successful save. It passes forceViewable=true, so the saving user sees
     * the result even without view rights under the current permission setting.
     */
    private ActionForward view_saved(ActionMapping mapping,
                                     int appId,
                                     HttpServletRequest request)
    throws Exception {

        // IDで指定されたアプリケーションの情報を取得する。
        return view(mapping, appId, request, false, true);
    }

    /**
     * Plain display of a live application: not deleted, and with normal permission checks.
     */
    private ActionForward view(ActionMapping mapping,
                               int appId,
                               HttpServletRequest request)
    throws Exception {

        // IDで指定されたアプリケーションの情報を取得する。
        return view(mapping, appId, request, false, false);
    }

    /**
     * All view variants end here. The method loads the application, enforces view rights, records
     * the access, merges the user's own score and favorite, and publishes everything the view page
     * needs. The isDeleted flag selects which store is searched and which error key is raised. The
     * forceViewable flag skips only the permission check and nothing else.
     */
    private ActionForward view(ActionMapping mapping,
                               int appId,
                               HttpServletRequest request,
                               boolean isDeleted,
                               boolean forceViewable)
    throws Exception {


        // アプリケーションを取得する。
        AppManager man = IMP.getInstance().getAppManager();
        // isDeleted=true makes the manager look among deleted applications, so a live id with
        // isDeleted=true may come back null.
        App app = man.load(appId, isDeleted);
        // For a missing application, the error key tells deleted from live lookups apart, and the
        // id is passed as the message argument.
        if (app == null) {
            if (isDeleted) {
                throw new ActionErrorException("app.noSuchDeletedApp",
                                               "IMP", new Integer(appId));
            } else {
                throw new ActionErrorException("app.noSuchApp",
                                               "IMP", new Integer(appId));
            }
        }

        // アプリケーションの閲覧権限を取得する。
        Account user = SessionValidator.getAccount(request);
        // The checker is built from the loaded definition and the session account, and it is also
        // handed to the page as "checker" so the page can show or hide controls.
        AppAuthorityChecker checker = man.createAppAuthorityChecker(
                                  app.getAppDefinition(), user);

        // アプリケーションユーザに詳細情報を表示させないようにする指定の場合の処理
        Configuration config = Application.getHibikiApplication()
                  .getSystemDefault();
        // The setting defaults to true. When true, view rights are enough to see details. When
        // false, the stricter edit right is required, so plain application users are turned away.
        // In both branches forceViewable bypasses the check.
        if (config.getBoolean("hibiki.imp.permission.show-detail-appuser", true)) {

            // アプリケーションの閲覧権限がない場合は
            // アプリケーションの閲覧のみを許可する場合を除いて例外を投げる。
            if (!forceViewable && !checker.isViewable()) {
                // The error is raised before the access is recorded, so refused requests leave no
                // access history entry.
                throw new ActionErrorException(
                    "Error.message.accessDenied",
                    "BRD");
            }
        } else {
            // アプリケーションの編集権限がない場合は
            // アプリケーションの閲覧のみを許可する場合を除いて例外を投げる。
            if (!forceViewable && !checker.isEditable()) {
                throw new ActionErrorException(
                    "Error.message.accessDenied",
                    "BRD");
            }

        }

        // 履歴に保存する
        AppDAO dao = IMP.getInstance().getAppDao();
        // The access is recorded only after the permission checks have passed.
        dao.recordAccess(appId, user);

        // ユーザー情報を取得する
        App myApp = dao.getMyAppInfoForApp(user.getId(), appId);
        // When the user has personal data for this application, that score and favorite are copied
        // onto the loaded app. Otherwise the app keeps whatever values load produced.
        if(myApp != null){
          // 評価点数を保存する
          app.setMyScore(myApp.getMyScore());
          // お気に入りを保存する
          app.setFavorite(myApp.getFavorite());
        }

        // 削除済みの場合はメッセージ
        if (isDeleted) {
            // The messages come from the request, so a message already added by save, delete or
            // undelete before this call appears together with this one.
            ActionMessages messages = getActionMessages(request);
            messages.add("topMessage", new ActionMessage("app.deletedApp"));
        }

        // アプリケーションを表示する。
        request.setAttribute("app", app);
        request.setAttribute("checker", checker);
        // The comment key is the id followed by "OfC", for example 42 gives "42OfC". addComment
        // reads the "42OfC_title" and "42OfC_content" parameters built from the same key.
        request.setAttribute("commentKey", String.valueOf(appId) + "OfC");

        // 評価とコメントの有効設定を登録する。
        request.setAttribute("rate_enable", config.defaultBoolean("hibiki.imp.rate.enable", true));
        // Both rate and comment switches default to true when the setting is absent.
        request.setAttribute("comment_enable", config.defaultBoolean("hibiki.imp.comment.enable", true));

        // リッチテキストクラスを生成する(サニタイズ用)。
        RichTextItem rti = new RichTextItem();
        // Anchor tags are kept when the page sanitizes the rich text it renders.
        rti.setStripAnchorTag(false);
        request.setAttribute("richTextItem", rti);

        // Every variant, including the deleted and after-save displays, forwards to the same
        // "view" mapping.
        return mapping.findForward("view");
    }

    /**
     * バインダーより新しくアプリケーションを作成します。
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward createFromBinder(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // アプリケーションを生成する(this point from binder).
        AppDefinition def = new AppDefinition();
        // A binder id of 0 means no source binder. The empty definition then goes straight to the
        // create form, with no owner, admins or users preset.
        if (actionForm.getFromBinderId() != 0) {
            // ID で指定されたバインダーの情報を取得する。
            Binder binder = BRD.getBinderFactory()
                                     .loadBinder(actionForm.getFromBinderId());

            def.setName(binder.getName());
            def.setPhoneticName(binder.getPhoneticName());
            //アプリケーションのオーナーをバインダーのオーナーに変更
            def.setOwnerId(binder.getOwnerId());
            //アプリケーションの管理者をバインダーの管理者に変更
            def.setAdminList(binder.getAdminList());
            //アプリケーションの利用者をバインダー閲覧者がある場合は、バインダー閲覧者に、ない場合は、全ての承認ユーザーに
            if(binder.isRestrictView()){
                // A binder that restricts viewing passes its viewer list on as the application's
                // user list.
                def.setUserList(binder.getViewerList());
            } else {
                // An unrestricted binder gives the application the root accounts as users instead.
                def.setUserList(Application.getHibikiApplication().getAccountManager().getRootAccounts());
            }
            // The name, phonetic name and description are copied from the binder, and the binder's
            // own id is linked to the new definition.
            def.setDescription(binder.getDescription());
            // 新しく生成するアプリケーションのバインダーＩＤのリストには元のバインダーのＩＤを登録する
            def.addBinderId(binder.getId());

            // フラグ用にフォーム Bean にバインダーから呼び出された事をセットする。
            actionForm.setFromBinder(true);
        }

        // A new application has no selected category, so 0 is passed and only enabled categories
        // are offered, unless a category's id is 0.
        request.setAttribute("appCategoryOptions", getAppCategoryOptions(0));

        // 作成フォームを表示する。
        return edit(mapping, def, "create", request, response);
    }

    /**
     * アプリケーションを新しく作成します。
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward create(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception {

        // アプリケーションを生成する。
        AppDefinition def = new AppDefinition();

        // The user's primary assigned account becomes the owner and the only admin and user. The
        // same AccountList instance is set as both the admin and the user list.
        Account user = SessionValidator.getAccount(request);
        AccountList primaryAccList = new AccountList();
        int primaryAdmin = user.getPrimaryAssignedAccount();
        primaryAccList.add(primaryAdmin);

        def.setOwnerId(primaryAdmin);
        def.setAdminList(primaryAccList);
        def.setUserList(primaryAccList);

        request.setAttribute("appCategoryOptions", getAppCategoryOptions(0));

        // 作成フォームを表示する。
        return edit(mapping, def, "create", request, response);
    }

    /**
     * IDで指定されたアプリケーションの情報を編集用に表示します。
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward edit(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // IDで指定されたアプリケーションの情報を取得する。
        AppManager man = IMP.getInstance().getAppManager();
        // A null result means the id has no live definition, and the error reports the requested
        // id.
        AppDefinition def = man.loadDefinition(actionForm.getId());
        if (def == null) {
            throw new ActionErrorException("app.noSuchApp",
                                           "IMP", new Integer(actionForm.getId()));
        }

        // The form's category id is passed so that the current category stays selectable even if
        // it has since been disabled.
        request.setAttribute("appCategoryOptions", getAppCategoryOptions(actionForm.getCategoryId()));

        // 編集フォームを表示する。
        return edit(mapping, def, "edit", request, response);
    }

    /**
     * アプリケーション編集フォームを表示します。
     * @param mapping The ActionMapping used to select this instance
     * @param def アプリケーションの定義
     * @param key 編集(edit)、もしくは生成(create)を指定する。
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    private ActionForward edit(ActionMapping mapping,
                               AppDefinition def,
                               String key,
                               HttpServletRequest request,
                               HttpServletResponse response)
    {
        // Shared by create, createFromBinder and edit. The key is both the mode checked here and
        // the forward name returned at the end.
        AppManager man = IMP.getInstance().getAppManager();

        // セッションより現在のユーザーを取得する。
        Account user = SessionValidator.getAccount(request);

        // The checker is evaluated against the definition that will be shown. For create, that is
        // the freshly built definition with its preset owner and lists.
        AppAuthorityChecker checker = man.createAppAuthorityChecker(def, user);

        // アプリケーションの作成権限が無い場合は例外を投げる。
        if (key.equals("create") && !checker.isCreatable()) {
            throw new ActionErrorException(
                "Error.message.accessDenied",
                "BRD");
        }

        // Only an edit loads the extra definition data and re-sanitizes the stored manual. A
        // create form starts from the unsaved definition as built.
        if (key.equals("edit")) {
            // アプリケーションの編集権限が無い場合は例外を投げる。
            if (!checker.isEditable()) {
                throw new ActionErrorException(
                        "Error.message.accessDenied",
                        "BRD");
            }

            // アプリケーションに関する情報を用意する。
            man.postLoadDefinition(def, "edit");

            // サニタイズ(編集)
            String manual = def.getManual();
            // A null manual is left untouched. A non-null manual is sanitized for the editor and
            // then has its empty paragraphs converted before being put back on the definition.
            if(manual != null){
                RichTextItem rti = new RichTextItem();
                rti.setStripAnchorTag(false);
                String sanitized = rti.sanitizeHtmlForEdit(manual);
                //null段落にある子要素の&nbsp;を取り除き、[delete]を付与する
                sanitized = rti.convertNullParagraph(sanitized);
                def.setManual(sanitized);
            }

        }

        //CKEditorの独自コンフィグファイルがあった場合
        File ck = Application.getHibikiApplication().getConfFile("ckeditor-config.js");
        // The custom editor configuration is advertised only when the configuration file exists.
        if(ck != null && ck.exists()){
            request.setAttribute("ckeditorConf", "ckeditor-config.js");
        }

        // アプリケーションの情報をリクエストスコープに登録する。
        request.setAttribute("app", def);
        // New helper instances are made for each request, for the image selector and rich text
        // widgets on the form page.
        request.setAttribute(REQ_IMAGE_SELECTOR_UTIL, new ImageSelectorUtil());
        request.setAttribute(REQ_RICHTEXT_UTIL, new RichTextUtil());
        // The key is "create" or "edit", so the forward goes to the mapping named after the mode.
        return mapping.findForward(key);
    }

    /**
     * 新規に生成もしくは編集したアプリケーションの情報を登録します。
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward save(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // 登録するアプリケーションのオリジナルの情報を読み込む。
        AppManager man = IMP.getInstance().getAppManager();
        // For a new application the form id is 0. origDef may then be null, which parseHttpRequest
        // handles by not inheriting an image.
        AppDefinition origDef = man.loadDefinition(actionForm.getId());

        // セッションより現在のユーザーを取得する。
        Account user = SessionValidator.getAccount(request);

        // アプリケーションの保存権限が無い場合は例外を投げる。
        AppAuthorityChecker checker = man.createAppAuthorityChecker(origDef, user);
        // Saving is gated on the original definition, not on the submitted one, so changing the
        // submitted admin list cannot grant the right to save.
        if (!checker.isSavable()) {
            throw new ActionErrorException(
                "Error.message.accessDenied",
                "BRD");
        }

        // 登録するアプリケーションの情報を HTTP リクエストより取得する。
        AppDefinition def = parseHttpRequest(request, origDef, actionForm);

        // アプリケーションの情報をリクエストスコープに登録する。
        request.setAttribute("app", def);
        // The submitted definition and the category options are set before validation, so both the
        // edit and the view return paths can re-render them.
        request.setAttribute("appCategoryOptions", getAppCategoryOptions(actionForm.getCategoryId()));

        // 実際に登録する前に検証する。
        ActionMessages messages = getActionMessages(request);
        // An existing application with no changes skips validation and saving entirely. It returns
        // to the view with a "no changes" message and normal permission checks.
        if (def.getId() != 0 && man.isEqualDefinition(def, origDef)) {
            messages.add("topMessage", new ActionMessage("app.noChangesToSaveApp"));
            return view(mapping, def.getId(), request);
        } else if (!man.validateDefinition(def, messages)) {
            // リクエストスコープにImageSelector Utilクラスを登録する。
            request.setAttribute(REQ_IMAGE_SELECTOR_UTIL, new ImageSelectorUtil());
            // On a validation failure the edit form is shown again with the submitted values, and
            // validateDefinition has put its errors into the same messages.
            return mapping.findForward("edit");
        }

        // アプリケーションの情報を登録する。
        try {

            // The index operation is chosen before saveDefinition runs: id 0 means INSERT and any
            // other id means UPDATE. The later def.getId() reads come after the save.
            Option opt = Option.toOption(def.getId() == 0 ? Option.INSERT.value() : Option.UPDATE.value());

            // Any exception from saving or from indexing lands in the catch block. If indexing
            // fails, that means the failure message can appear after the definition itself was
            // saved.
            man.saveDefinition(def, user, messages);

            // WEB連携
            if(FullTextSearchExecutor.getInstance().isLuxorService()){
                //IndexParameter設定
                String indexType = "imp";
                // The index entry is keyed by type "imp" and the application id.
                IndexParameter param = new IndexParameter(indexType, opt, Integer.valueOf(def.getId()));
                //Luxor連携
                FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
            }

            // The success message is added before view_saved, which reads the same request
            // messages.
            messages.add("topMessage", new ActionMessage("app.savedApp"));

            // Uses the id held by def after saving, so a newly created application is shown by its
            // id.
            return view_saved(mapping, def.getId(), request);
        } catch (Exception e) {
             // The failure is logged with the id and the user, and the edit form is shown again
             // with the submitted values still in request scope.
             log.error("Failed on save AppDefinition, id=" + def.getId() + ", user=" + user, e);
             messages.add("topMessage", new ActionMessage("app.failedToSaveApp"));
             // リクエストスコープにImageSelector Utilクラスを登録する。
             request.setAttribute(REQ_IMAGE_SELECTOR_UTIL, new ImageSelectorUtil());
             return mapping.findForward("edit");
        }
    }

    /**
     * アプリケーションを削除します。
     * @param mapping The ActionMapping used to select this instance
     * @param form 削除するアプリケーションＩＤ
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward delete(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // IDで指定されたアプリケーションの情報を取得する。
        AppManager man = IMP.getInstance().getAppManager();
        // Only live definitions can be deleted. An id that is already deleted fails here with
        // noSuchApp.
        AppDefinition def = man.loadDefinition(actionForm.getId());
        if (def == null) {
            throw new ActionErrorException("app.noSuchApp",
                                           "IMP", new Integer(actionForm.getId()));
        }

        // アプリケーションの削除権限がない場合は例外を投げる。
        Account user = SessionValidator.getAccount(request);
        AppAuthorityChecker checker = man.createAppAuthorityChecker(def, user);
        // Deleting has its own permission, separate from editing.
        if (!checker.isDeletable()) {
            throw new ActionErrorException(
                "Error.message.accessDenied",
                "BRD");
        }

        // Messages are shared with the view path, so the deletion message from view_deleted or the
        // failure message here reaches the page.
        ActionMessages messages = getActionMessages(request);

        try {
            // アプリケーションを削除する。
            man.deleteDefinition(def, user, messages);

            // WEB連携
            if(FullTextSearchExecutor.getInstance().isLuxorService()){
                //IndexParameter設定
                String indexType = "imp";
                // A DELETE operation for the same id removes the application from the search
                // index.
                IndexParameter param = new IndexParameter(indexType, Option.DELETE, Integer.valueOf(def.getId()));
                //Luxor連携
                FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
            }

            // 削除メッセージを画面に表示するため view_deleted を呼び出す。
            return view_deleted(mapping, actionForm, request, response);
        } catch (Exception e) {
            messages.add("topMessage", new ActionMessage("app.failedToDeleteApp"));
            // If deletion fails, the still-live application is shown through the normal view with
            // the failure message.
            return view(mapping, def.getId(), request);
        }
    }

    /**
     * 削除されたアプリケーションを復元します。
     * @param mapping The ActionMapping used to select this instance
     * @param form 復元するアプリケーションＩＤ
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward undelete(ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // IDで指定されたアプリケーションの情報を取得する。
        AppManager man = IMP.getInstance().getAppManager();
        // Boolean.TRUE selects the deleted store, so only deleted applications can be restored.
        AppDefinition def = man.loadDefinition(actionForm.getId(), Boolean.valueOf(true));
        if (def == null) {
            throw new ActionErrorException("app.noSuchDeletedApp",
                                           "IMP", new Integer(actionForm.getId()));
        }

        // アプリケーションの編集権限がない場合は例外を投げる。
        Account user = SessionValidator.getAccount(request);
        AppAuthorityChecker checker = man.createAppAuthorityChecker(def, user);
        // Restoring requires the edit right on the deleted definition.
        if (!checker.isEditable()) {
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }

        ActionMessages messages = getActionMessages(request);

        try {
            // アプリケーションを復元する。
            man.undeleteDefinition(def, user, messages);

            // WEB連携
            if(FullTextSearchExecutor.getInstance().isLuxorService()){
                //IndexParameter設定
                String indexType = "imp";
                // A restored application goes back into the index as an INSERT.
                IndexParameter param = new IndexParameter(indexType, Option.INSERT, Integer.valueOf(def.getId()));
                //Luxor連携
                FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
            }

            // 復元メッセージを画面に表示するため view を呼び出す。
            messages.add("topMessage", new ActionMessage("app.undeleteApp"));
            // The restored application is now live, so the standard view handler reloads it by the
            // form id.
            return view(mapping, actionForm, request, response);
        } catch (Exception e) {
            // The failure message goes onto the shared request messages before the fallback view
            // is chosen.
            messages.add("topMessage", new ActionMessage("app.failedToUndeleteApp"));
            // A failed restore shows the app through the lookup that still finds it.
            return view(mapping, def.getId(), request, man.load(def.getId()) == null, false);
        }
    }


    /**
     * アプリケーションのカテゴリーのオプションを取得します。
     * @param selectedId 指定されたカテゴリーID
     * @return アプリケーションのカテゴリーのオプションリスト
     */
    private List<Object[]> getAppCategoryOptions(int selectedId) {
        // 全アプリケーションカテゴリーを取得する。
        List<AppCategory> appCategoryList
                                 = IMP.getInstance().getAppCategoryManager().getAppCategoryList();

        // アプリケーションカテゴリーオプションリストに追加する。
        List<Object[]> options = new ArrayList<Object[]>();
        // Categories keep the manager's order. Each option is a two-element array of Integer id
        // and name.
        for (AppCategory cat : appCategoryList) {
            // Disabled categories are dropped unless one is the selected id. For example, if
            // category 5 is disabled and selected, it is still listed, so editing does not lose
            // the current category.
            if (cat.getId() == selectedId ||
                    !cat.isDisabled()) {
                // Option: <ID, カテゴリー名>
                options.add(new Object[] {new Integer(cat.getId()), cat.getName()});
            }
        }

        return options;
    }

    /**
     * HTTP リクエストよりアプリケーションの定義を取得します。
     * @param request HTTP リクエスト
     * @param origApp オリジナルのアプリケーション定義
     * @param actionForm AppForm
     * @return HTTPリクエストよりパースされたアプリケーション定義
     */
    private AppDefinition parseHttpRequest(HttpServletRequest request,
                                          AppDefinition origApp,
                                          AppForm actionForm)
    throws Exception {

        // A fresh definition is built from the form, not merged into the original. Only the image
        // can come from the original.
        AppDefinition def = new AppDefinition();
        def.setId(actionForm.getId());
        def.setName(StringUtil.wtrim(actionForm.getName()));
        def.setPhoneticName(StringUtil.wtrim(actionForm.getPhoneticName()));
        def.setOwnerId(actionForm.getOwnerId());
        def.setCategoryId(actionForm.getCategoryId());
        def.setDescription(StringUtil.wtrim(actionForm.getDescription()));
        // The manual is taken as submitted, with no trimming or sanitizing here.
        def.setManual(actionForm.getManual());

        // Empty links are skipped, so blank link rows on the form are not stored.
        for (HyperLink link : actionForm.getLinkList()) {
            if (!link.isEmpty()) {
                def.addLink(link);
            }
        }
        // Null or 0 binder ids from blank rows are ignored.
        for (Long binderId : actionForm.getBinderIdList()) {
            if (binderId != null && binderId.longValue() != 0) {
                def.addBinderId(binderId);
            }
        }
        // Null or 0 process numbers are likewise dropped.
        for (Integer number : actionForm.getProcessNumList()) {
            if (number != null && number.intValue() != 0) {
                def.addProcessNum(number);
            }
        }

        // アプリケーションイメージデータの設定
        AppImageData data = parseHttpRequestForAppImageData(request);
        // A dirty image from the request replaces the original, even when it carries no file. A
        // null result, or one that is not dirty, keeps the original image when one exists.
        if (data != null && data.isDirty()) {
            def.setImageData(data);
        } else if (origApp != null) {
            // 新しいイメージが指定されていない場合は元のイメージを引き継ぐ
            def.setImageData(origApp.getImageData());
        }

        // Every selected admin id is joined with commas, for example ["3","8"] becomes "3,8", and
        // parsed into an AccountList.
        String[] idList = request.getParameterValues("adminList");
        String strIdList = StringUtils.join(idList, ',');
        // StringUtils.join returns null when the parameter is absent. The admin list is then left
        // unset on the definition rather than emptied.
        if (strIdList != null) {
            AccountList theList = new AccountList(strIdList);
            def.setAdminList(theList);
        }
        // The user list follows the same rule: an absent parameter leaves it unset.
        idList = request.getParameterValues("userList");
        strIdList = StringUtils.join(idList, ',');
        if (strIdList != null) {
            AccountList theList = new AccountList(strIdList);
            def.setUserList(theList);
        }

        return def;
    }

    /**
     * HTTP リクエストよりアプリケーションイメージデータを取得します。
     * @param request HTTP リクエスト
     * @return AppImageData
     **/
    private AppImageData parseHttpRequestForAppImageData(HttpServletRequest request) {
        // appidを取得
        String appId = request.getParameter("id");
        // DIRTYフラグのパラメータ名
        String dirtyKey = "image" + appId + "_dirtyFlag";
        // DIRTYフラグ
        boolean dirty_flag = Boolean.valueOf(request.getParameter(dirtyKey));

        // The dirty flag is read from a parameter named after the request id. For id 7 that is
        // "image7_dirtyFlag". An absent or non-"true" value means no change, and null is returned.
        if(dirty_flag){
            AppImageData data = new AppImageData();
            data.setDirtyFlag(true);

            // An empty first value means the image was cleared. The result is then dirty data with
            // no file, which parseHttpRequest still applies over the original image.
            String[] imageids = request.getParameterValues("image" + appId);
            if(imageids == null || StringUtils.isEmpty(imageids[0])){
                return data;
            }
            try {
                // セッション取得
                Session session = SessionValidator.getSession(request);
                // The uploaded file is looked up in the session under the formal-image prefix plus
                // "image" and the id, the same suffix used for the request parameters.
                String fieldName = ImageUploadAction.FORMAL_IMAGE + "image" + appId;
                UploadUtils uploadUtils = new UploadUtils(session, fieldName);
                List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles();
                // Only the first temporary file is used. With no temporary file, the dirty data is
                // returned without a filename, path or size.
                if (tmpFiles.size() > 0) {
                    TemporaryFile tmpFile = tmpFiles.get(0);
                    data.setClientFilename(tmpFile.getClientFilename());
                    data.setRepositoryFileId(tmpFile.getAbsoluteFilename());

                    // The width and height are read from the temporary file on disk and stored
                    // with the image data.
                    Dimension d = ImageUtil.getImageSize(tmpFile.getAbsoluteFilename());
                    data.setWidth(d.width);
                    data.setHeight(d.height);
                }
            } catch (IOException e) {
                log.info("Failed to get temporary image for app definition[" + appId + "]", e);
                // A read failure gives null, so parseHttpRequest falls back to the original image
                // instead of clearing it.
                return null;
            }

            return data;
        }

        // Reached only when the dirty flag is false.
        return null;
    }


    /**
     * あるアプリケーションのコメントを追加します。
     * @param mapping ActionMapping
     * @param form アプリケーションID
     * @param request HTTP リクエスト
     * @param response HTTP レスポンス
     * @return ActionForward
     */
    public ActionForward addComment(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        int appId = actionForm.getId();
        // Id 0 is rejected before any loading, with the same error as an unknown application.
        if (appId == 0) {
            throw new ActionErrorException("app.noSuchApp",
                                           "IMP", new Integer(appId));
        }

        final AppManager man = IMP.getInstance().getAppManager();
        // The key must match the one view publishes, because the comment form's field names are
        // built from it.
        final String commentKey = String.valueOf(appId) + "OfC";

        Account viewer = SessionValidator.getAccount(request);

        // IDで指定されたアプリケーションの情報を取得する。
        App app = IMP.getInstance().getAppManager().load(appId);
        if (app == null) {
            throw new ActionErrorException("app.noSuchApp",
                                           "IMP", new Integer(appId));
        }

        // アプリケーションの閲覧権限を取得する。
        AppAuthorityChecker checker = man.createAppAuthorityChecker(
                                  app.getAppDefinition(), viewer);

        // アプリケーションの閲覧権限がない場合は例外を投げる。
        if (!checker.isViewable()) {
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }

        int accountId = viewer.getId();

        // A fresh ActionMessages is used and published as "actionMessages", separate from the
        // request's top messages, for the comment page.
        ActionMessages actionMessages = new ActionMessages();

        // コメントのタイトルを取得する
        String title = request.getParameter(commentKey + "_title");
        // The title and content are trimmed only when present. Null values go to validation
        // unchanged.
        title = (title != null) ? StringUtil.wtrim(title) : null;

        // コメントの詳細を取得する
        String content = request.getParameter(commentKey + "_content");
        content = (content != null) ? StringUtil.wtrim(content) : null;

        // Validation puts its errors into actionMessages under the comment key and decides whether
        // anything is saved.
        boolean valid = man.checkCommentValidation(
                commentKey, title, content, actionMessages);

        Comment bean = new Comment();
        bean.setTitle(title);
        bean.setContent(content);

        // When invalid, the trimmed input is exposed as "com" so the comment form can be refilled.
        // Nothing is saved or indexed.
        if (!valid) {
            request.setAttribute("com", bean);
        } else {
            Date now = new Date();
            bean.setAppId(appId);
            bean.setAccountId(accountId);
            bean.setRegAccountId(accountId);
            bean.setRegDate(now);
            bean.setUpdAccountId(accountId);
            bean.setUpdDate(now);

            // The same timestamp and account are used for registration, update, and the manager
            // call.
            man.saveComment(bean, accountId, appId, now);

            // WEB連携(コメント)
            if(FullTextSearchExecutor.getInstance().isLuxorService()){
                //IndexParameter設定
                String indexType = "imp";
                IndexParameter param = new IndexParameter(indexType, Option.UPDATE, Integer.valueOf(appId));
                //Luxor連携
                FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
            }

             // The new comment is added to the already loaded app, and the count is set from the
             // list size, without reloading the comments from the manager.
             app.addComment(bean);
             app.setCommentCount(app.getComments().size());
        }

        request.setAttribute("app", app);
        request.setAttribute("checker", checker);
        request.setAttribute("commentKey", commentKey);
        request.setAttribute("actionMessages", actionMessages);

        return mapping.findForward("comment");
    }

    /**
     * あるアプリケーションのコメントを削除します。
     * @param mapping ActionMapping
     * @param form アプリケーションID
     * @param request HTTP リクエスト
     * @param response HTTP レスポンス
     * @return ActionForward
     */
    public ActionForward deleteComment(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
    throws Exception {

        // フォーム Bean の宣言
        AppForm actionForm = (AppForm) form;

        // The id-0 check and the missing-application check both raise noSuchApp. The "index"
        // parameter is then parsed as an int, so a missing or non-numeric value ends in a parse
        // exception.
        int appId = actionForm.getId();
        if (appId == 0) {
            throw new ActionErrorException("app.noSuchApp",
                                           "IMP", new Integer(appId));
        }

        final String commentKey = String.valueOf(appId) + "OfC";

        // アプリケーションユーザーを取得する
        Account viewer = SessionValidator.getAccount(request);
        // アプリケーションを取得する。
        final AppManager man = IMP.getInstance().getAppManager();
        // The comment at the given index can be removed by an editor. A viewer can remove it only
        // if they registered it. Index 0 is always refused, and getComment runs only for viewers
        // without the edit right.
        final App app = man.load(appId);
        if (app == null) {
            throw new ActionErrorException("app.noSuchApp",
                                           "IMP", new Integer(appId));
        }

        // アプリケーションの権限を取得する
        AppAuthorityChecker checker = man.createAppAuthorityChecker(
                                  app.getAppDefinition(), viewer);

        // 削除した行の番号
        int index = Integer.parseInt(request.getParameter("index"));

        // アプリケーションの編集・閲覧権限(コメント登録者)がない場合は例外を投げる。
        if (index == 0 ||
            !(checker.isEditable() ||
               (checker.isViewable() &&
                app.getComment(index).isRegAccount(viewer)))) {
            // Refusal happens before removal, so a denied request changes nothing and does not
            // touch the index.
            throw new ActionErrorException("Error.message.accessDenied",
                "BRD");
        }

        // コメントを削除します。
        man.removeComment(index, viewer.getId(), appId);

        // WEB連携(コメント)
        if(FullTextSearchExecutor.getInstance().isLuxorService()){
            //IndexParameter設定
            String indexType = "imp";
            IndexParameter param = new IndexParameter(indexType, Option.UPDATE, Integer.valueOf(appId));
            //Luxor連携
            FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
        }

        // アプリケーションのコメント一覧を取得
        app.setComments(man.getComments(appId));
        // The comments are reloaded from the manager after removal, and the count is set from the
        // reloaded list.
        app.setCommentCount(app.getComments().size());

        request.setAttribute("app", app);
        request.setAttribute("checker", checker);
        request.setAttribute("commentKey", commentKey);

        return mapping.findForward("comment");
    }

}
