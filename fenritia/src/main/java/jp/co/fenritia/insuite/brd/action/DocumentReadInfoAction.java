/*
 * Serves read statistics for one document in a binder, as a paged screen (showDocReadInfo) or as a
 * downloadable CSV (csvDocReadInfo). Both entry points first resolve the binder through getBinder,
 * which caches it in the request attribute "binder". They then require a positive record id, a
 * visible binder, view rights on the record and the cabinet's reader-info option, in that order.
 * Only then do they query DocumentReadUtils according to the form's action type: read counts per
 * group, accounts that read, or accounts that did not. The selected search groups scope every
 * query, and the two methods treat an empty selection differently.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDefinition;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReaderCount;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReaderInfo;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentReadForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 書類閲覧情報Action<br>
 *
 */
public class DocumentReadInfoAction extends _BRDDispatchAction {

    /**
     * binderAccessor
     */
    private final BinderService binderService = BinderService.singleton;

    /**
     * Cabinet
     */
    public static final String REQ_CABINET = "cabinet";
    /**
     * SmartForm
     */
    public static final String REQ_SMART_FORM = "smartForm";
    /**
     * SmartDatabase
     */
    public static final String REQ_SMART_DATABASE = "smartDatabase";
    /**
     * FormData
     */
    public static final String REQ_FORM_DATA = "formData";


    /**
     * 書類閲覧情報を表示する。<br>
     *
     * @param mapping アクションマッピング
     * @param form アクションフォーム
     * @param request リクエストオブジェクト
     * @param response レスポンスオブジェクト
     * @return 実行後の遷移先
     * @throws Exception 例外
     */
    public ActionForward showDocReadInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // ユーザーアカウントの取得
        Account account = SessionValidator.getRequestAccount();

        // The form is mutated below (page settings), so changes here are visible to the JSP
        // rendering the same form.
        DocumentReadForm actionForm = (DocumentReadForm) form;
        /*
         * チェックボックスで複数を選択できる機能を持つ場合、全部選択を外した時に検索条件が設定されない。
         * その場合、一度totalRowsを0にする事で、読取者の表示を行わないようにする
         */
        if ((actionForm.getSearchStartGroupList() == null) || (actionForm.getSearchStartGroupList().size() == 0)) {
            // With no group selected, the pager is reset to zero rows so the screen shows no
            // readers; the lists set below are then empty to match.
            actionForm.getPage().setTotalRows(0);
        }

        // バインダーの取得
        Binder binder = getBinder(actionForm, request, account);
        // バインダーに対するアクセス権の取得
        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);
        // 表示する書類ID取得
        long recordId = actionForm.getRecordId();
        // Zero or negative ids are rejected here, but only after getBinder, so a missing binder
        // reports noBinder before a missing document reports noDocument.
        if (recordId <= 0) {
            // 動作として、伝達内容を表すキーを返す
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }

        // 対象バインダーの書類表示権限を持っていなければエラー
        if (binderAuthorityChecker.isVisible() && (binder.getType() != Binder.TYPE_INVISBLE)) {
            // 対象書類の閲覧権限を持っていなければエラー
            DataRecord data = binder.getSmartCabinet().getDatabase().get(recordId, account, null);
            // A null checker passes this test, so only an explicit non-viewable result denies
            // access.
            DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account)
                    .getDocumentAuthorityChecker(data);
            if ((authorityChecker != null) && (!authorityChecker.isViewable())) {
                // 対象レコードに閲覧権限を保有していなければエラー
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }

            // Reader info can be switched off per cabinet; this definition decides whether this
            // account may see it in this binder.
            DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(binder.getSmartCabinet());

            // Fails with its own message key rather than accessDenied, so the screen can tell
            // 'option disabled' apart from 'no permission'.
            if (!readDefns.isReaderInfoShow(binder, account)) {
                // 動作として、伝達内容を表すキーを返す
                throw new ActionErrorException("Document.message.noDocReadInfoOpt",
                        "BRD");
            }

            // 一覧の1ページあたりの表示件数
            int defaultRow = Application.getHibikiApplication().getSystemDefault().defaultInt(
                    "hibiki.brd.document-reading.info.page-size",
                    20);
            // The page size comes from the system default key shown above and is 20 when that key
            // is unset; it overrides any size the form carried.
            actionForm.getPage().setNumberPerPage(defaultRow);

            // 訪問回数
            if (actionForm.getActionType().equals(DocumentReadForm.ACTION_TYPE_READ_COUNT)) {
                // 回数の場合は書類ID、所属組織IDで検索
                List<DocumentReaderCount> list = null;
                // The same non-empty test as above guards the query, so an empty selection yields
                // an empty list instead of an unscoped search.
                if ((actionForm.getSearchStartGroupList() != null) && (actionForm.getSearchStartGroupList().size() != 0)) {
                    list = DocumentReadUtils.getDocumentReaderCount(actionForm.getBinderId(), recordId,
                            actionForm.getSearchStartGroupList(), actionForm.getPage(), actionForm.getSort().getKey(),
                            actionForm.getSort().getOrder());
                } else {
                    // 全部外している場合には表示しない。
                    list = new ArrayList<DocumentReaderCount>();
                }
                // Each action type stores its list under its own attribute name (docReadCountInfo,
                // docReadAccountInfo, docUnreadAccountInfo), which the view reads to choose what
                // to render.
                request.setAttribute("docReadCountInfo", list);
                // 訪問アカウント
            } else if (actionForm.getActionType().equals(DocumentReadForm.ACTION_TYPE_READ_DETAIL)) {
                // 訪問アカウントの場合は書類ID、所属組織IDで検索
                List<DocumentReaderInfo> list = null;
                if ((actionForm.getSearchStartGroupList() != null) && (actionForm.getSearchStartGroupList().size() != 0)) {
                    list = DocumentReadUtils.getDocumentReaderInfo(actionForm.getBinderId(), recordId,
                            actionForm.getSearchStartGroupList(), actionForm.getPage(), actionForm.getSort().getKey(),
                            actionForm.getSort().getOrder());
                } else {
                    // 全部外している場合には表示しない。
                    list = new ArrayList<DocumentReaderInfo>();
                }
                // The reader list is paged and sorted by the form's page and sort key/order.
                request.setAttribute("docReadAccountInfo", list);
                // 未読アカウント
            } else if (actionForm.getActionType().equals(DocumentReadForm.ACTION_TYPE_UNREAD_DETAIL)) {
                // 未読アカウントの場合は書類ID、所属組織IDで検索
                List<DocumentReaderInfo> list = null;
                if ((actionForm.getSearchStartGroupList() != null) && (actionForm.getSearchStartGroupList().size() != 0)) {
                    list = DocumentReadUtils.getDocumentUnreaderInfo(actionForm.getBinderId(), recordId,
                            actionForm.getSearchStartGroupList(), actionForm.getPage(), actionForm.getSort().getKey(),
                            actionForm.getSort().getOrder());
                } else {
                    // 全部外している場合には表示しない。
                    list = new ArrayList<DocumentReaderInfo>();
                }
                // The non-reader query takes the same arguments as the reader query; only the
                // utility method differs.
                request.setAttribute("docUnreadAccountInfo", list);
            }

            // 対象書類の権限チェッカーをリクエストに格納
            request.setAttribute("document_checker", authorityChecker);

            // These attributes feed the shared document view; "cabinet" is the same literal as
            // REQ_CABINET.
            request.setAttribute("binder", binder);
            request.setAttribute("cabinet", binder.getSmartCabinet());
            request.setAttribute(REQ_SMART_FORM, binder.getSmartCabinet().getForm());
            request.setAttribute(REQ_SMART_DATABASE, binder.getSmartCabinet().getDatabase());

            // The record loaded for the permission check is reused for display, so the database is
            // not read a second time.
            request.setAttribute(REQ_FORM_DATA, data);

            // Forwards to the docReadInfo mapping for rendering.
            return mapping.findForward("docReadInfo");
        } else {
            // Reached when the binder is not visible to the account or has the TYPE_INVISBLE type;
            // both cases give the same error as a document without view rights.
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
    }

    /**
     * Http レスポンスに必要なヘッダーを付与する
     *
     * @param request
     *            HTTP リクエスト
     * @param response
     *            HTTP レスポンス
     * @param filename
     *            ダウンロード時のファイル名
     */
    private void setupFileDownloadResponseHeader(HttpServletRequest request, HttpServletResponse response,
            String filename) {

        // キャッシュさせない
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        // ファイル名の指定
        if (filename != null) {
            // With a name, the browser is asked to save the body as that file; without one, the
            // body is marked for inline display.
            response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", filename));
        } else {
            response.addHeader("Content-Disposition", "inline");
        }

        // CSV ファイル用の Content-Type を設定する
        response.setContentType("text/csv");
    }

    /**
     * 書類閲覧情報をCSVファイルとして出力する。<br>
     *
     * @param mapping アクションマッピング
     * @param form アクションフォーム
     * @param request リクエストオブジェクト
     * @param response レスポンスオブジェクト
     * @return 実行後の遷移先
     * @throws Exception 例外
     */
    public ActionForward csvDocReadInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // ユーザーアカウント及びタイムゾーンの取得
        Account account = SessionValidator.getRequestAccount();
        // The time zone is used only to format the readTime column in the reader-detail export.
        TimeZone tz = SessionValidator.getRequestTimeZone();

        DocumentReadForm actionForm = (DocumentReadForm) form;

        /*
         * 検索条件の組織が未指定の場合は、当該ユーザーの所属組織を指定しておく
         */
        if ((actionForm.getSearchStartGroupList() == null) || (actionForm.getSearchStartGroupList().size() == 0)) {
            // Unlike the screen view, the export never sends an empty result for an empty
            // selection; it falls back to the user's primary assigned account as the single search
            // group.
            int[] startGroupId = { account.getPrimaryAssignedAccount() };
            actionForm.setSearchStartGroup(startGroupId);
        }

        // バインダーの取得
        Binder binder = getBinder(actionForm, request, account);
        // バインダーに対するアクセス権の取得
        BinderAuthorityChecker binderAuthorityChecker = binder.getAuthorityChecker(account);
        // 表示する書類ID取得
        long recordId = actionForm.getRecordId();
        // Same order of checks as the screen view: binder first, then record id, visibility, view
        // rights and option.
        if (recordId <= 0) {
            // 動作として、伝達内容を表すキーを返す
            throw new ActionErrorException("Document.message.noDocument", "BRD");
        }

        // 対象バインダーの書類表示権限を持っていなければエラー
        if (binderAuthorityChecker.isVisible() && (binder.getType() != Binder.TYPE_INVISBLE)) {
            // 対象書類の閲覧権限を持っていなければエラー
            DataRecord data = binder.getSmartCabinet().getDatabase().get(recordId, account, null);
            DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account)
                    .getDocumentAuthorityChecker(data);
            if ((authorityChecker != null) && (!authorityChecker.isViewable())) {
                // 対象レコードに閲覧権限を保有していなければエラー
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }

            DocumentReadDefinition readDefns = DocumentReadUtils.getReadDefns(binder.getSmartCabinet());

            if (!readDefns.isReaderInfoShow(binder, account)) {
                // 動作として、伝達内容を表すキーを返す
                throw new ActionErrorException("Document.message.noDocReadInfoOpt",
                        "BRD");
            }

            // CSVに書き込み
            // ファイル名は[書類閲覧情報の種類, binderId, recordId].csv
            String fileName = String.format("%s_%d_%d.csv", actionForm.getActionType(), actionForm.getBinderId(),
                    actionForm.getRecordId());
            // Headers are set before the body is written, since they cannot change once the
            // response is committed; with binder 12 and record 345 the file is named the action
            // type followed by _12_345.csv.
            this.setupFileDownloadResponseHeader(request, response, fileName);
            // The character set comes from the form, so the client chooses the CSV encoding; the
            // writer wraps the raw servlet output stream.
            Writer writer = new OutputStreamWriter(response.getOutputStream(), actionForm.getCsvCharSet());
            CSVWriter csv = new CSVWriter(writer);

            // One row list is reused for every record and cleared at the start of each loop, so
            // each writeLine gets only the current row's fields.
            List<String> line = new ArrayList<String>();
            List<String> title = new ArrayList<String>();

            // The same flag adds the loginId column to both the header and each row of the two
            // detail exports, which keeps columns aligned; it defaults to false.
            boolean showLoginId = Application.getHibikiApplication().getSystemDefault().getBoolean(
                    "hibiki.brd.document-reading.info.show-login-id",
                    false);

            // 訪問回数
            if (actionForm.getActionType().equals(DocumentReadForm.ACTION_TYPE_READ_COUNT)) {
                // Passes null for the page where the screen view passes the form's page object;
                // sorting still follows the form.
                List<DocumentReaderCount> list = DocumentReadUtils.getDocumentReaderCount(actionForm.getBinderId(), recordId,
                        actionForm.getSearchStartGroupList(), null, actionForm.getSort().getKey(), actionForm.getSort()
                                .getOrder());

                title.add("groupId");
                title.add("groupName");
                title.add("readCount");
                title.add("unreadCount");
                // The header row is written before any data rows, even when the list is empty.
                csv.writeLine(title.toArray());

                for (DocumentReaderCount c : list) {
                    line.clear();

                    // A group with id 7 named Sales, 5 readers and 2 non-readers produces the
                    // fields 7, Sales, 5, 2 in that order.
                    line.add(String.valueOf(c.getGroup().getId()));
                    line.add(c.getGroup().getName());
                    line.add(String.valueOf(c.getReadCount()));
                    line.add(String.valueOf(c.getUnreadCount()));

                    csv.writeLine(line.toArray());
                }

                // 訪問アカウント
            } else if (actionForm.getActionType().equals(DocumentReadForm.ACTION_TYPE_READ_DETAIL)) {
                // Uses the same search groups, sort key and order as the screen, with null for the
                // page.
                List<DocumentReaderInfo> list = DocumentReadUtils.getDocumentReaderInfo(actionForm.getBinderId(), recordId,
                        actionForm.getSearchStartGroupList(), null, actionForm.getSort().getKey(), actionForm.getSort()
                                .getOrder());

                title.add("mid");
                if (showLoginId) {
                    title.add("loginId");
                }
                title.add("userName");
                title.add("primaryGroupId");
                title.add("primaryGroupName");
                // readTime is present only in this export; the unread export below has no time
                // column.
                title.add("readTime");
                csv.writeLine(title.toArray());

                for (DocumentReaderInfo d : list) {
                    line.clear();

                    line.add(String.valueOf(d.getReaderId()));
                    if (showLoginId) {
                        line.add(d.getReader().getLoginId());
                    }
                    line.add(d.getReader().getName());
                    line.add(String.valueOf(d.getPrimaryAssignedAccount().getId()));
                    line.add(d.getPrimaryAssignedAccount().getName());
                    // The read date is serialized in the session's time zone, so the same read
                    // shows different clock times for users in different zones.
                    line.add(DateUtil.serializeDate(d.getReadDate(), tz));

                    csv.writeLine(line.toArray());
                }

                // 未読アカウント
            } else if (actionForm.getActionType().equals(DocumentReadForm.ACTION_TYPE_UNREAD_DETAIL)) {
                List<DocumentReaderInfo> list = DocumentReadUtils.getDocumentUnreaderInfo(actionForm.getBinderId(), recordId,
                        actionForm.getSearchStartGroupList(), null, actionForm.getSort().getKey(), actionForm.getSort()
                                .getOrder());

                // Same columns as the reader export except readTime, since these accounts have no
                // read date.
                title.add("mid");
                if (showLoginId) {
                    title.add("loginId");
                }
                title.add("userName");
                title.add("primaryGroupId");
                title.add("primaryGroupName");
                csv.writeLine(title.toArray());

                for (DocumentReaderInfo d : list) {
                    line.clear();

                    line.add(String.valueOf(d.getReaderId()));
                    if (showLoginId) {
                        line.add(d.getReader().getLoginId());
                    }
                    line.add(d.getReader().getName());
                    line.add(String.valueOf(d.getPrimaryAssignedAccount().getId()));
                    line.add(d.getPrimaryAssignedAccount().getName());

                    csv.writeLine(line.toArray());
                }
            }

            // Flushing pushes buffered CSV text through the writer to the response stream.
            csv.flush();

            this.log.info(String.format("Successful downloaded file %s", fileName));
            // Returns null because the response body is already written; a forward at this point
            // would try to render a second response.
            return null;

        } else {
            // Same denial as the screen view when the binder is not visible or has the
            // TYPE_INVISBLE type.
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
    }

    /**
     * 当該書類が保有されている、ドキュメントバインダーを取得する。
     *
     * @param actionForm DocumentReadForm
     * @param request リクエストオブジェクト
     * @param account アカウント
     * @return Binder
     * @throws BinderException バインダ例外
     */
    protected Binder getBinder(DocumentReadForm actionForm, HttpServletRequest request, Account account)
            throws BinderException {
        // A binder already stored by an earlier call in this request is reused as is; its id is
        // not compared with the form's binder id.
        Binder binder = (Binder) request.getAttribute("binder");
        if (binder != null) {
            // return immediately, if binder has already been set in the request.
            return binder;
        }
        // An id of 0 means no binder was given; the lookup is skipped and noBinder is raised.
        if (actionForm.getBinderId() == 0) {
            // 動作として、伝達内容を表すキーを返す
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        binder = this.binderService.findById(actionForm.getBinderId());
        // An unknown id and a binder of TYPE_CABINET both give the same noBinder error, so
        // cabinet-type binders never reach the read-info checks.
        if ((binder == null) || (binder.getType() == Binder.TYPE_CABINET)) {
            // 動作として、伝達内容を表すキーを返す
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // Caching the binder here lets later getBinder calls and the JSP in the same request use
        // it without another lookup.
        request.setAttribute("binder", binder);
        return binder;
    }

}
