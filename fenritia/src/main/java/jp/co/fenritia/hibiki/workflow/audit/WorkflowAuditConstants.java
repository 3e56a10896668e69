package jp.co.fenritia.hibiki.workflow.audit;

/**
 * 監査ログ 定数クラス
 */
public class WorkflowAuditConstants {
    /** 変更前後情報 */
    public static final String AUDIT_MAP = "WorkflowAuditMap";
    
    /** ワークフロー定義登録 */
    public static final String OPERATION_PROC_DEF_INSERT = "procDefInsert";
    /** ワークフロー定義閲覧 */
    public static final String OPERATION_PROC_DEF_VIEW = "procDefView";

    /** 下書き保存 */
    public static final String OPERATION_PROC_DEF_DRAFT_SAVE = "procDefDraftSave";
    /** 下書き編集 */
    public static final String OPERATION_PROC_DEF_DRAFT_EDIT = "procDefDraftEdit";
    /** 下書き削除 */
    public static final String OPERATION_PROC_DEF_DRAFT_DROP = "procDefDraftDrop";
    /** 公開 */
    public static final String OPERATION_PROC_DEF_PUBLISH = "procDefPublish";
    /** ワークフロー定義オープン */
    public static final String OPERATION_PROC_DEF_OPEN = "procDefOpen";
    /** ワークフロー定義クローズ */
    public static final String OPERATION_PROC_DEF_CLOSE = "procDefClose";
    /** 利用開始 */
    public static final String OPERATION_PROC_DEF_ENGAGE = "procDefEngage";

    /** ワークフロー定義削除 */
    public static final String OPERATION_PROC_DEF_DELETE = "procDefDelete";
    /** ワークフロー定義インポート */
    public static final String OPERATION_PROC_DEF_IMPORT = "procDefImport";
    /** ワークフロー定義エクスポート */
    public static final String OPERATION_PROC_DEF_EXPORT = "procDefExport";

    /** ワークフロー開始 */
    public static final String OPERATION_PROC_START = "procStart";
    /** ワークフローボタン押下 */
    public static final String OPERATION_DO_BUTTON = "procDoButton";
    /** ワークフロー履歴閲覧 */
    public static final String OPERATION_PROC_HISTORY = "procHistory";
    /** ワークフロー一覧 */
    public static final String OPERATION_PROC_LIST = "procList";

    /** ワークフロー一括削除 */
    public static final String OPERATION_BULKDELETE = "procBulkDelete";
    /** ワークフロー一括削除 (確認画面)*/
    public static final String OPERATION_BULKDELETE_CONFIRM = "procBulkDeleteConfirm";
    /** ワークフロー一括削除 実行 */
    public static final String OPERATION_DO_BULKDELETE = "doProcBulkDelete";
    
    /** 強制終了 */
    public static final String OPERATION_PROC_ABORT = "procAbort";
    /** 取戻し */
    public static final String OPERATION_PROC_REGAIN = "procRegain";
    /** ワークフロー管理者変更 */
    public static final String OPERATION_AUTH_PROC_ADMIN = "authProcAdmin";
    /** ワークフロー定義担当者変更 */
    public static final String OPERATION_AUTH_PROC_DEFINER = "authProcDefiner";
    /** ワークフロー代行担当者変更 */
    public static final String OPERATION_AUTH_PROC_PROXY = "authProcProxy";
    /** 一括ワークフローボタン押下 */
    public static final String OPERATION_BULK_DO_BUTTON = "procBulkDoButton";
    /** ワークフロー代行一覧 */
    public static final String OPERATION_PROXY_LIST = "procProxyList";
}
