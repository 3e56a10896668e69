/*
 * Defines only string constants: the audit map key, operation names grouped by functional area,
 * and one common request field name. Nothing here computes or validates, and each value is an
 * exact, case-sensitive string, so any code matching against these must keep their spelling.
 */
package jp.co.fenritia.hibiki.smartdb.audit;

/**
 * Every member is a public static final String initialised with a literal, so Java inlines the
 * value into the classes that refer to it, and after a value changes those classes must be
 * recompiled or they keep the old string.
 */
public class SmartDBAuditConstants {
	/**
	 * Names the audit map itself rather than an operation, and has no OPERATION_ prefix.
	 */
	public static final String AUDIT_MAP = "SmartDBAuditMap";

	/**
	 * 共通操作
	 */
	public static final String OPERATION_FILE_UPLOAD = "fileUpload";
	/**
	 * Upload and download are grouped as common operations, and their values carry no area prefix.
	 */
	public static final String OPERATION_FILE_DOWNLOAD = "fileDownload";

	/**
	 * ドキュメント関連操作
	 */
	public static final String OPERATION_DOCUMENT_VIEW = "docView";
	/**
	 * Document values share the "doc" prefix, including operations such as search and list that
	 * are not on a single document.
	 */
	public static final String OPERATION_DOCUMENT_INSERT = "docInsert";
	public static final String OPERATION_DOCUMENT_EDIT = "docEdit";
	public static final String OPERATION_DOCUMENT_UPDATE = "docUpdate";
	public static final String OPERATION_DOCUMENT_DELETE = "docDelete";
	/**
	 * Hierarchy node deletion is keyed with the doc prefix as docNodeDelete, not under an area of
	 * its own.
	 */
	public static final String OPERATION_HIERARCHY_NODE_DELETE = "docNodeDelete";
	public static final String OPERATION_DOCUMENT_RECALC = "docRecalc";
	public static final String OPERATION_DOCUMENT_LIST = "docList";
	public static final String OPERATION_DOCUMENT_LOCK = "docLock";
	public static final String OPERATION_DOCUMENT_CHECK_LOCK = "docCheckLock";
	/**
	 * The document lock family spells unlock as "UnLock" with an upper-case L (docCheckUnLock,
	 * docUnLock), while binderUnlock uses lower case, so these values cannot be built from one
	 * shared suffix.
	 */
	public static final String OPERATION_DOCUMENT_CHECK_UNLOCK = "docCheckUnLock";
	public static final String OPERATION_DOCUMENT_CHECKIN = "docCheckIn";
	public static final String OPERATION_DOCUMENT_UNLOCK = "docUnLock";
	public static final String OPERATION_DOCUMENT_CHECKOUT = "docCheckOut";
	public static final String OPERATION_DOCUMENT_SEARCH = "docSearch";

	//一括操作

	public static final String OPERATION_BULK_INSERT_SETTINGS = "bulkInsertSettings";

	public static final String OPERATION_BULK_UPDATE_SETTINGS = "bulkUpdateSettings";

	public static final String OPERATION_BULK_INSERT_CONFIRM = "bulkInsertConfirm";

	public static final String OPERATION_BULK_UPDATE_CONFIRM = "bulkUpdateSettings";

	public static final String OPERATION_BULK_INSERT = "bulkInsert";

	public static final String OPERATION_BULK_UPDATE = "bulkUpdate";

	public static final String OPERATION_BULK_DELETE = "bulkDelete";

	public static final String OPERATION_BULK_EXPORT = "bulkExport";

	public static final String OPERATION_BULK_DOCUMENT_EDIT = "bulkDocEdit";

	public static final String OPERATION_BULK_DOCUMENT_UPDATE = "bulkDocUpdate";

	/**
	 * bulkDocDeleteCheck, bulkDocReindexCheck and bulkDocRecoverCheck are separate strings from
	 * bulkDocDelete, bulkDocReindex and bulkDocRecover, so each check step and the operation it
	 * precedes get their own keys.
	 */
	public static final String OPERATION_BULK_DOCUMENT_DELETE_CHECK = "bulkDocDeleteCheck";

	public static final String OPERATION_BULK_DOCUMENT_DELETE = "bulkDocDelete";

	public static final String OPERATION_BULK_DOCUMENT_REINDEX_CHECK = "bulkDocReindexCheck";

	public static final String OPERATION_BULK_DOCUMENT_REINDEX = "bulkDocReindex";

	public static final String OPERATION_BULK_DOCUMENT_RECOVER_CHECK = "bulkDocRecoverCheck";

	/**
	 * Distinct from the single-document value "DocumentRecover" further down, which starts with an
	 * upper-case letter.
	 */
	public static final String OPERATION_BULK_DOCUMENT_RECOVER = "bulkDocRecover";

	public static final String OPERATION_BULK_DOCUMENT_RECALCULATE = "bulkDocRecalculate";

	/**
	 * Graph view sits among the bulk constants, but its value has no bulk prefix.
	 */
	public static final String OPERATION_GRAPH_VIEW = "graphView";

	/**
	 * 再計算関連操作
	 */
	public static final String OPERATION_LUMP_UPDATE_START = "lumpUpdateStart";
	/**
	 * Start and end are separate values, as with binderStatRefreshStart and binderStatRefreshEnd,
	 * so each edge of the step has its own key.
	 */
	public static final String OPERATION_LUMP_UPDATE_END = "lumpUpdateEnd";

	/**
	 * バインダ定義関連操作
	 */
	public static final String OPERATION_BINDER_LOCK = "binderLock";
	public static final String OPERATION_BINDER_UNLOCK = "binderUnlock";
	/**
	 * The definition-level lock values contain "Definitions" and so differ from binderLock and
	 * binderUnlock.
	 */
	public static final String OPERATION_BINDER_DEFINITIONS_LOCK = "binderDefinitionsLock";
	public static final String OPERATION_BINDER_DEFINITIONS__UNLOCK = "binderDefinitionsUnlock";
	public static final String OPERATION_BINDER_INSERT = "binderInsert";
	public static final String OPERATION_CABINET_INSERT = "cabinetInsert";
	public static final String OPERATION_BINDER_EDIT = "binderEdit";
	public static final String OPERATION_CABINET_EDIT = "cabinetEdit";
	public static final String OPERATION_BINDER_DELETE = "binderDelete";
	public static final String OPERATION_CABINET_DELETE = "cabinetDelete";
	public static final String OPERATION_BINDER_UPDATE = "binderUpdate";
	public static final String OPERATION_CABINET_UPDATE = "cabinetUpdate";
	public static final String OPERATION_BINDER_LIST = "binderList";
	public static final String OPERATION_BINDER_SEARCH = "binderSearch";
	public static final String OPERATION_BINDER_PICKUP_LIST = "binderPickupList";
	public static final String OPERATION_BINDER_IMPORT = "binderImport";
	public static final String OPERATION_BINDER_EXPORT = "binderExport";
	public static final String OPERATION_BINDER_STAT_REFRESH_START = "binderStatRefreshStart";
	public static final String OPERATION_BINDER_STAT_REFRESH_END = "binderStatRefreshEnd";
	public static final String OPERATION_BINDER_STAT_CSV = "binderStatCSV";

	/**
	 * フォーム定義関連操作
	 */
	public static final String OPERATION_FORM_INSERT = "formInsert";
	public static final String OPERATION_FORM_UPDATE = "formUpdate";
	public static final String OPERATION_FORM_EDIT = "formEdit";

	/**
	 * Backup values start with an upper-case letter and spell out BinderDefinition, unlike the
	 * lower-camel binder values above.
	 */
	public static final String OPERATION_BINDER_BACKUP_LIST = "BinderDefinitionBackupList";
	public static final String OPERATION_BINDER_BACKUP_DELETE = "BinderDefinitionBackupDelete";
	public static final String OPERATION_BINDER_BACKUP_DIFF = "BinderDefinitionBackupDiff";
	public static final String OPERATION_BINDER_BACKUP_REVERT = "BinderDefinitionBackupRevert";

	/**
	 * 画面定義関連操作
	 */
	public static final String OPERATION_VIEW_INSERT = "viewInsert";
	public static final String OPERATION_VIEW_UPDATE = "viewUpdate";
	public static final String OPERATION_VIEW_DELETE = "viewDelete";
	public static final String OPERATION_VIEW_EDIT = "viewEdit";

	/**
	 * フィルタ定義関連操作
	 */
	public static final String OPERATION_FILTER_INSERT = "filterInsert";
	public static final String OPERATION_FILTER_UPDATE = "filterUpdate";
	public static final String OPERATION_FILTER_DELETE = "filterDelete";
	public static final String OPERATION_FILTER_EDIT = "filterEdit";

	/**
	 * 検索カテゴリ定義関連操作
	 */
	public static final String OPERATION_CATEGORY_INSERT = "categoryInsert";
	public static final String OPERATION_CATEGORY_UPDATE = "categoryUpdate";
	public static final String OPERATION_CATEGORY_DELETE = "categoryDelete";
	public static final String OPERATION_CATEGORY_EDIT = "categoryEdit";

	/**
	 * ACK定義関連操作
	 */
	public static final String OPERATION_ACK_INSERT = "ackInsert";
	public static final String OPERATION_ACK_UPDATE = "ackUpdate";
	public static final String OPERATION_ACK_DELETE = "ackDelete";
	public static final String OPERATION_ACK_EDIT = "ackEdit";

	/**
	 * Admin authorisation operation, placed outside any headed group.
	 */
	public static final String OPERATION_AUTH_ADMIN = "authAdmin";
	
	/**
	 * 復元
	 */
	public static final String OPERATION_DOCUMENT_RECOVER = "DocumentRecover";
	
	
	/**
	 * 共通フィールド
	 */	
	public static final String REQUEST_REMOTE_ADDRESS = "RemoteAddress";

}
