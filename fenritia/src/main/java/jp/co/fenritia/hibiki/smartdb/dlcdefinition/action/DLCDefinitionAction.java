/*
 * Serves administrator screens for a binder's DLC definition as a Struts dispatch action. Each
 * binder-based handler loads the binder named by the form's binderId, raises a noBinder error if
 * it is missing, and delegates the work to the manager from DLC.getInstance(). definition and
 * columnList put their results in request attributes and forward to a view. The SQL and
 * object-size handlers write plain UTF-8 text straight to the response and return null.
 * checkAuthority admits only a system administrator, and only while the DLC definition module is
 * available. The validators run before SQL generation, and any message they produce is sent back
 * in place of SQL.
 */
package jp.co.fenritia.hibiki.smartdb.dlcdefinition.action;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.DLCDefinitionSQLGenerator.IndexExecuteMode;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.DLCDefinitionSQLGenerator.TableExecuteMode;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.form.DLCDefinitionForm;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl.DLC;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl.DLCDefinition;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl.DLCDefinition.ColumnProperties;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * DLC定義の参照で使われるactionクラス
 * 
 */
public class DLCDefinitionAction extends _BRDDispatchAction {

    /** メッセージ表示用 */
    protected static final HibikiMessageTool text = new HibikiMessageTool();

    /** 
     * DLC定義情報を読み込んで表示する
     * 
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     * 
     */
    public ActionForward definition(ActionMapping mapping, ActionForm _actionForm,
                                    HttpServletRequest request, HttpServletResponse response)
                                                                    throws Exception {
        DLCDefinitionForm actionForm = (DLCDefinitionForm) _actionForm;
        // A null binder, meaning an unknown id, becomes an ActionErrorException before any manager
        // call; the same guard appears in every binder-based handler below.
        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // The result is stored as a request attribute rather than written to the response, so the
        // view behind the forward renders it.
        DLCDefinition definition = DLC.getInstance().getManager().load(binder);
        request.setAttribute("definition", definition);
        return mapping.findForward("definition");
    }

    /**
     * カラム一覧を表示する。
     * 
     * @param mapping ActionMapping
     * @param _actionForm ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward columnList(ActionMapping mapping, ActionForm _actionForm,
                                    HttpServletRequest request, HttpServletResponse response)
                                                                    throws Exception {
        DLCDefinitionForm actionForm = (DLCDefinitionForm) _actionForm;
        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // Same flow as definition, except that the manager returns the binder's column list,
        // exposed as the columnList attribute.
        List<ColumnProperties> columnList = DLC.getInstance().getManager().loadColumnList(binder);
        request.setAttribute("columnList", columnList);
        return mapping.findForward("columnList");
    }

    /** 
     * DLCを利用するかのフラグをDBに挿入する
     * 
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     * 
     */
    public ActionForward saveDLCUseForSearch(ActionMapping mapping, ActionForm _actionForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
                                                             throws Exception {
        // フォームを取得する
        DLCDefinitionForm actionForm = (DLCDefinitionForm) _actionForm;
        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }
        // 受け取ったフラグをDBに保存
        DLC.getInstance().getManager().saveDLCUseForSearch(binder, actionForm.getIsUseForSearch());

        // フラグが「利用する」の時は、メインキャッシュを更新
        if (Boolean.valueOf(actionForm.getIsUseForSearch())) {
            // キャッシュを破棄
            DocumentListCache.expireDocTableCacheInMemory(binder.getSmartCabinet());
        }
        // Returns null without writing a body. The flag is saved first, and only when it means
        // "use" is the in-memory document table cache for the binder's cabinet expired so no stale
        // copy remains; switching the flag off leaves the cache untouched.
        return null;
    }

    /** 
     * テーブル操作のSQL文を生成して返す
     * 
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     * 
     */
    public ActionForward generateTableSQL(ActionMapping mapping, ActionForm _actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
                                                          throws Exception {
        // フォームを取得する
        DLCDefinitionForm actionForm = (DLCDefinitionForm) _actionForm;

        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        // Holds either the generated SQL or the validation message. Both go back through the same
        // plain-text response, so the content type does not distinguish them.
        String sql = "";
        String errorMsg = validateTableParameters(actionForm);
        // validateTableParameters returns null on success, and isBlank treats null as blank, so
        // only a real message skips generation.
        if (StringUtils.isBlank(errorMsg)) {
            // 渡されたピラメータを基に、SQL文を作成して返す
            TableExecuteMode mode = TableExecuteMode.fromInt(actionForm.getTableExecuteMode());
            // The mode is non-zero here, and a code outside 1 to 8 would already have thrown
            // inside the validator. For column modes the selected columns are non-empty; for
            // CREATE_TABLE, CREATE_DATA_ALL, DELETE_TABLE and DELETE_DATA_ALL the column array may
            // be null.
            sql = DLC.getInstance().getManager()
                            .generateTableSQL(binder, mode, actionForm.getSelected_table_column());
        } else {
            sql = errorMsg;
        }

        // ここでwriterを利用して直接リクエストに返す
        response.setContentType("text/plain");
        // 返り値をUTF8にする
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        // The writer encodes the text as UTF-8. flush pushes the buffered characters to the
        // servlet stream before the handler returns.
        o.write(sql);
        o.flush();

        // Null tells the dispatcher that no forward follows, because the body is already written.
        return null;
    }

    /**
     * インデックス操作のSQLを生成して返す
     * 
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     * 
     */
    public ActionForward generateIndexSQL(ActionMapping mapping, ActionForm _actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
                                                          throws Exception {
        // フォームを取得する
        DLCDefinitionForm actionForm = (DLCDefinitionForm) _actionForm;

        Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        }

        String sql = "";
        String errorMsg = validatetIndexParameters(actionForm);
        // The index validator returns an empty string on success, which isBlank also accepts.
        if (StringUtils.isBlank(errorMsg)) {
            // 渡されたピラメータを基に、SQL文を作成して返す
            IndexExecuteMode mode = IndexExecuteMode.fromInt(actionForm.getIndexExecuteMode());
            // CREATE needs a new index name plus columns. Every other mode (DROP, REBUILD,
            // INVALIDATE) acts on the existing index names chosen in the form.
            if (mode == IndexExecuteMode.CREATE) {
                sql = DLC
                                .getInstance()
                                .getManager()
                                .generateIndexCreateSQL(binder, actionForm.getNewIndexName(),
                                                        actionForm.getSelected_index_column());
            } else {
                sql = DLC.getInstance().getManager()
                                .generateIndexManipulateSQL(binder, mode, actionForm.getIndexNames());
            }

        } else {
            sql = errorMsg;
        }

        // ここでwriterを利用して直接リクエストに返す
        response.setContentType("text/plain");
        // 返り値をUTF8にする
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        o.write(sql);
        o.flush();

        return null;
    }

    /**
     * 渡されたピラメータのバリデーションをして、エラーメッセージを返す
     * 
     * @param actionForm actionForm
     * @return エラーメッセージ
     */
    protected String validatetIndexParameters(DLCDefinitionForm actionForm) {
        // Unlike the table validator, messages accumulate one per line, so a CREATE request
        // missing both the name and the columns reports both problems.
        StringBuilder errorMsg = new StringBuilder();

        // Mode 0 means no mode was chosen; returning early keeps fromInt from throwing on it.
        if (actionForm.getIndexExecuteMode() == 0) {
            errorMsg.append(text.get("index.msg.noMode", "BRD_DLCDefinition") + "\n");
            return errorMsg.toString();
        }

        // A non-zero code outside 1 to 4 makes fromInt throw IllegalArgumentException instead of
        // producing a message.
        IndexExecuteMode mode = IndexExecuteMode.fromInt(actionForm.getIndexExecuteMode());
        if (mode == IndexExecuteMode.CREATE) {
            // trimToEmpty turns null into an empty string and strips surrounding whitespace. As a
            // result, a name made only of spaces is reported as missing, and the length check runs
            // on the trimmed name.
            String indexName = StringUtils.trimToEmpty(actionForm.getNewIndexName());

            // The name may not exceed 30 as measured by StringUtil.getUtf8Length. The column check
            // below runs whatever the name check found.
            if (StringUtils.isBlank(indexName)) {
                errorMsg.append(text.get("index.msg.noNewIndexName", "BRD_DLCDefinition") + "\n");
            } else if (StringUtil.getUtf8Length(indexName) > 30) {
                errorMsg.append(text.get("index.msg.indexNameTooLong", "BRD_DLCDefinition") + "\n");
            }

            if (actionForm.getSelected_index_column() == null
                            || actionForm.getSelected_index_column().length == 0) {
                errorMsg.append(text.get("index.msg.noColumns", "BRD_DLCDefinition") + "\n");
            }
        } else {
            // Non-CREATE modes only require at least one existing index name; the new-name and
            // column fields are not checked.
            if (actionForm.getIndexNames() == null || actionForm.getIndexNames().length == 0) {
                errorMsg.append(text.get("index.msg.noIndices", "BRD_DLCDefinition") + "\n");
            }
        }

        // An empty string when every check passed.
        return errorMsg.toString();
    }

    /**
     * 渡されたピラメータのバリデーションをして、エラーメッセージを返す
     * 
     * @param actionForm actionForm
     * @return エラーメッセージ
     */
    protected String validateTableParameters(DLCDefinitionForm actionForm) {
        // Returns only the first problem, without the trailing newline the index validator adds.
        if (actionForm.getTableExecuteMode() == 0) {
            return text.get("index.msg.noMode", "BRD_DLCDefinition");
        }

        // As with index modes, a non-zero code outside 1 to 8 throws here rather than yielding a
        // message.
        TableExecuteMode mode = TableExecuteMode.fromInt(actionForm.getTableExecuteMode());

        // Only the four column-level modes need a column selection. Whole-table and all-data modes
        // pass with no columns.
        if ((mode == TableExecuteMode.CREATE_DATA_COLUMN)
                        || (mode == TableExecuteMode.DELETE_DATA_COLUMN)
                        || (mode == TableExecuteMode.CREATE_COLUMN)
                        || (mode == TableExecuteMode.DELETE_COLUMN)) {

            if ((actionForm.getSelected_table_column() == null) || actionForm.getSelected_table_column().length == 0) {
                return text.get("index.msg.noColumns", "BRD_DLCDefinition");
            }
        }

        // Success is signalled by null, not an empty string; the caller tests it with isBlank.
        return null;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fenritia.insuite.brd.action._BRDDispatchAction#checkAuthority(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
     */
    @Override
    protected ActionForward checkAuthority(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response, String method)
                                                                                       throws Exception {
        // システム管理者権限をチェックする
        if (BRD.getSystemAdministrators().isAdministrator(SessionValidator.getRequestAccount())
                        && DLC.getInstance().isDLCDefinitionModuleAvaliable()) {
            // システム管理者の場合のみ処理続行
            return null;
        }
        
        // システム管理者でなければエラー処理
        throw new ActionErrorException("Error.message.accessDenied", "BRD");
    }
    
    /**
     * DBオブジェクトのサイズを取得し、結果をレスポンスを通して返す
     * 
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward getObjectSize(ActionMapping mapping, ActionForm _actionForm,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
                                                       throws Exception {
        DLCDefinitionForm actionForm = (DLCDefinitionForm) _actionForm;
        
        // This empty array is replaced by the manager's result below and is never written as is.
        JSONArray result = new JSONArray();
        
        // Stays null when the request has no objectNames parameter and is then passed to the
        // manager as null. Otherwise each value of the repeated parameter becomes one list entry.
        List<String> objectNames = null;
        String[] objectNameParams = request.getParameterValues("objectNames");
        if (objectNameParams != null) {
            objectNames = Arrays.asList(objectNameParams); 
        }
        // The manager returns one JSON array describing the sizes of the named database objects.
        result = DLC.getInstance().getManager().getObjectSizes(objectNames);

        // ここでwriterを利用して直接リクエストに返す
        response.setContentType("text/plain");
        // 返り値をUTF8にする
        Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        // The array is serialized with toString and sent as text/plain rather than with a JSON
        // content type.
        o.write(result.toString());
        o.flush();

        // As in the SQL handlers, null means the response is complete and no forward is used.
        return null;
    }
}
