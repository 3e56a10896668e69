/*
 * Defines fixed string values that name REST API operations, grouped under Japanese headings by
 * area: progress and documents, binders, views, comments, attachments, accounts, tasks and
 * processes, sessions, proxy settings, forms, categories, items and task notification settings.
 * The class holds only public static final String fields, with no methods or state, so callers
 * read the values directly from the class. Every value begins with restApi and no two values are
 * equal, so plain string comparison tells any one of them apart from all the others. Constant
 * names and values do not always share wording, so other code sees the value, not the field name.
 */
package jp.co.fenritia.hibiki.rest.v1.audit;

/**
 * Each field is a compile-time constant set from a literal, so Java copies the value into every
 * class that reads it. After changing a value here, recompile all referencing classes, or they
 * keep the old text. A new constant needs a value distinct from all the others to keep the
 * one-to-one mapping.
 */
public class RestApiAuditConstants {
	
	// 進捗関連	// ビューの進捗一覧
	public static final String OPERATION_RESTAPI_GET_DOCUMENTS = "restApiGetDocuments";
	// 進捗既読処理
	public static final String OPERATION_RESTAPI_GET_DOCUMENTREAD = "restApiGetDocumentRead";
	// 進捗既読　未読件数取得
	public static final String OPERATION_RESTAPI_GET_DOCUMENTREADCOUNT = "restApiGetDocumentReadCount";
	// 進捗 個別の既読状態変更処理
	public static final String OPERATION_RESTAPI_GET_MODIFYDOCREADSTATUS = "restApiModifyDocumentReadStatus";
	// 進捗 複数の既読状態変更処理
	public static final String OPERATION_RESTAPI_GET_MODIFYDOCSREADSTATUS = "restApiModifyDocumentsReadStatus";
	// バインダー一覧
	public static final String OPERATION_RESTAPI_GET_BINDERS = "restApiGetBinders";
	// バインダー
	public static final String OPERATION_RESTAPI_GET_BINDER = "restApiGetBinder";
	// バインダー配下のリソース一覧、バインダー単位のフォルダ取得	
	public static final String OPERATION_RESTAPI_GET_BINDERRESOURCE = "restApiGetBinderResource";
	// ビュー一覧
	public static final String OPERATION_RESTAPI_GET_VIEWS = "restApiGetViews";
	// ビュー配下のリソース一覧、ビュー単位のフォルダ取得
	public static final String OPERATION_RESTAPI_GET_VIEWRESOURCE = "restApiGetViewResource";
	// ドキュメント配下のリソース一覧
	public static final String OPERATION_RESTAPI_GET_DOCUMENTRESOURCE = "restApiGetDocumentResource";
	// PDFリソース（ドキュメント）
	public static final String OPERATION_RESTAPI_GET_PDFDOCUMENTRESOURCE = "restApiGetPdfDocumentResource";
	// ドキュメントの登録
	public static final String OPERATION_RESTAPI_POST_DOCUMENT = "restApiPostDocument";
	// ドキュメントの削除
	public static final String OPERATION_RESTAPI_DEL_DOCUMENT = "restApiDelDocument";
	// ドキュメント詳細
	public static final String OPERATION_RESTAPI_GET_DOCUMENT = "restApiGetDocument";
	// ドキュメントの編集
	public static final String OPERATION_RESTAPI_UPD_DOCUMENT = "restApiUpdDocument";
	
	// コメント関連	// コメント一覧
	public static final String OPERATION_RESTAPI_GET_COMMENTS = "restApiGetComments";
	// コメント詳細
	public static final String OPERATION_RESTAPI_GET_COMMENT = "restApiGetComment";
	// コメント削除
	public static final String OPERATION_RESTAPI_DEL_COMMENT = "restApiDelComment";
	// コメント更新
	public static final String OPERATION_RESTAPI_PUT_COMMENT = "restApiPutComment";
	// コメントリソース
	public static final String OPERATION_RESTAPI_GET_COMMENTRESOURCE = "restApiGetCommentResource";
	// アイテムリソース
	public static final String OPERATION_RESTAPI_GET_ITEMRESOURCE = "restApiGetItemResource";
	// コメント新規登録
	public static final String OPERATION_RESTAPI_POST_COMMENT = "restApiPostComment";
	
	// 添付ファイル関連	// 添付ファイル一覧取得
	public static final String OPERATION_RESTAPI_GET_ATTACHES = "restApiGetAttaches";
	// 特定の添付ファイル取得
	public static final String OPERATION_RESTAPI_GET_ATTACH = "restApiGetAttach";
	// 特定の添付ファイルの更新処理
	public static final String OPERATION_RESTAPI_PUT_ATTACH = "restApiPutAttach";
	// 添付ファイル削除
	public static final String OPERATION_RESTAPI_DEL_ATTACH = "restApiDelAttach";
	// 添付ファイル新規登録
	public static final String OPERATION_RESTAPI_POST_ATTACH = "restApiPostAttach";
	// 特定の添付ファイルリソース取得
	public static final String OPERATION_RESTAPI_GET_ATTACHRESROUCE = "restApiGetAttachResource";
	// ファイルアップロード
	public static final String OPERATION_RESTAPI_POST_FILEUPLOAD = "restApiPostFileUpload";
	
	// ログインユーザ
	public static final String OPERATION_RESTAPI_GET_ACCOUNT = "restApiGetAccount";
	// すべてのユーザ
	public static final String OPERATION_RESTAPI_GET_ACCOUNTS = "restApiGetAccounts";
	// ユーザ検索
	public static final String OPERATION_RESTAPI_GET_SEARCHACCOUNT = "restApiSearchAccounts";
	// ユーザ(リソース) ユーザのフォルダ取得
	public static final String OPERATION_RESTAPI_GET_ACCOUNTRESOURCE = "restApiGetAccountResource";
	// 画像 ユーザに登録されているアバター画像の取得
	public static final String OPERATION_RESTAPI_GET_PHOTO = "restApiGetPhoto";
	
	// タスク関連	// 全タスク取得
	public static final String OPERATION_RESTAPI_GET_ACTIVITIES = "restApiGetActivities";
	// タスク(リソース)
	public static final String OPERATION_RESTAPI_GET_ACTIVITYRESOURCE = "restApiGetActivityResource";
	// GET用:タスク一覧取得
	public static final String OPERATION_RESTAPI_GET_WORKLIST = "restApiGetWorklist";
	// POST用:タスク一覧取得
	public static final String OPERATION_RESTAPI_POST_WORKLIST = "restApiPostWorklist";
	// GET用:タスク取得
	public static final String OPERATION_RESTAPI_GET_ACTIVITY = "restApiGetActivity";
	// DELETE：タスク削除
	public static final String OPERATION_RESTAPI_DEL_ACTIVITY = "restApiDelActivity";
	// PUT:タスク更新
	public static final String OPERATION_RESTAPI_PUT_ACTIVITY = "restApiPutActivity";
	// POST:タスク新規登録
	public static final String OPERATION_RESTAPI_POST_ACTIVITY = "restApiPostActivity";
	// DELETE：お気に入り削除
	public static final String OPERATION_RESTAPI_DEL_FAVORITEPROCESS = "restApiDelFavoriteProcess";
	// POST：お気に入り新規登録
	public static final String OPERATION_RESTAPI_POST_FAVORITEPROCESS = "restApiPostFavoriteProcess";
	// GET：お気に入りリスト
	public static final String OPERATION_RESTAPI_GET_FAVORITEPROCESS = "restApiGetFavoriteProcess";
	// お気に入り(リソース)
	public static final String OPERATION_RESTAPI_GET_FAVORITEPROCESSRESOURCE = "restApiGetFavoriteProcessResource";
	// 進行中のタスク取得
	public static final String OPERATION_RESTAPI_GET_PROCESSES = "restApiGetProcesses";
	// 開始可能なタスク
	public static final String OPERATION_RESTAPI_GET_STARTABLEPROCESSES = "restApiGetStartableProcesses";
	// タスク開始処理
	public static final String OPERATION_RESTAPI_POST_STARTABLEPROCESSES = "restApiPostStartableProcesses";
	// 開始済みタスク取得
	public static final String OPERATION_RESTAPI_POST_STARTEDPROCESSES = "restApiPostStartedProcesses";
	// 未完了タスク
	public static final String OPERATION_RESTAPI_GET_STARTEDPROCESSES = "restApiGetStartedProcesses";
	// 完了インスタンス取得
	public static final String OPERATION_RESTAPI_POST_FINISHEDPROCESSES = "restApiPostFinishedProcesses";
	// 完了済みインスタンス取得
	public static final String OPERATION_RESTAPI_GET_FINISHEDPROCESSES = "restApiGetFinishedProcesses";
	// 完了済みプロセスインスタンス
	public static final String OPERATION_RESTAPI_POST_HISTORYPROCESSES = "restApiPostHistoryProcesses";
	// 完了済みインスタンス（複数）
	public static final String OPERATION_RESTAPI_GET_HISTORYPROCESSES = "restApiGetHistoryProcesses";
	
	// 環境設定	// セッションユーザ取得
	public static final String OPERATION_RESTAPI_GET_SESSION = "restApiGetSession";
	// セッション作成
	public static final String OPERATION_RESTAPI_POST_SESSION = "restApiPostSession";
	// セッション破棄
	public static final String OPERATION_RESTAPI_DEL_SESSION = "restApiDelSession";
	
	// 代理人設定	// 代理人設定取得
	public static final String OPERATION_RESTAPI_GET_PROXYSETTING = "restApiGetProxySetting";
	// 代理人設定一括取得
	public static final String OPERATION_RESTAPI_GET_PROXYSETTINGS = "restApiGetProxySettings";
	// 代理人設定更新
	public static final String OPERATION_RESTAPI_PUT_PROXYSETTING = "restApiPutProxySetting";
	// 代理人設定削除
	public static final String OPERATION_RESTAPI_DEL_PROXYSETTING = "restApiDelProxySetting";
	// 代理人設定登録
	public static final String OPERATION_RESTAPI_INSERT_PROXYSETTING = "restApiInsertProxySetting";
	// 代理人設定登録(複数)
	public static final String OPERATION_RESTAPI_POST_PROXYSETTING = "restApiPostProxySetting";
	
	// フォーム	// フォーム処理
	public static final String OPERATION_RESTAPI_GET_FORMRESOURCE = "restApiGetFormResource";
	
	/**
	 * This constant has no heading comment. Its value restApiStartProcess is separate from
	 * restApiPostStartableProcesses and restApiGetStartableProcesses, so anything matching on one
	 * of them will not match the others.
	 */
	public static final String OPERATION_RESTAPI_START_PROCESS = "restApiStartProcess";
	
	/**
	 * This one also has no explanatory comment. Apart from the prefix, the field name and the
	 * value restApiCanStartSanctionRoute match word for word, which is not true of every constant
	 * here.
	 */
	public static final String OPERATION_RESTAPI_CAN_START_SANCTION_ROUTE = "restApiCanStartSanctionRoute";
	
	// カテゴリ
	public static final String OPERATION_RESTAPI_GET_CATAGORY = "restApiGetCategory"; 
	/**
	 * In both name and value, the singular and plural category operations differ only by the y
	 * versus ies ending: restApiGetCategory and restApiGetCategories. Code refers to the fields by
	 * the names as spelled here, which differ from the value wording. Renaming a field therefore
	 * breaks callers while leaving the value unchanged.
	 */
	public static final String OPERATION_RESTAPI_GET_CATAGORIES = "restApiGetCategories";
	
	// アイテム
	public static final String OPERATION_RESTAPI_GET_ITEM_DEFINITION = "restApiGetItemDefinition";
	/**
	 * Item definition and item values are two operations separate from restApiGetItemResource
	 * under the comment heading. Each needs its own constant even though all three concern items.
	 */
	public static final String OPERATION_RESTAPI_GET_ITEM_VALUES = "restApiGetItemValues";
	
	// タスク受信設定
	public static final String OPERATION_RESTAPI_GET_SUMMARY_NOTIFY_SETTINGS = "restApiGetSummaryNofitySettings";
	/**
	 * The summary notification settings trio shares one stem, SummaryNofitySettings, and differs
	 * only in the Get, Post or Put verb, so a match on the stem alone would not tell them apart.
	 */
	public static final String OPERATION_RESTAPI_POST_SUMMARY_NOTIFY_SETTINGS = "restApiPostSummaryNofitySettings";
	/**
	 * This completes the set. The value wording, Summary Nofity, differs from the field wording,
	 * SUMMARY_NOTIFY, so search code for the value text rather than the name.
	 */
	public static final String OPERATION_RESTAPI_PUT_SUMMARY_NOTIFY_SETTINGS = "restApiPutSummaryNofitySettings";
	
	
	
}
