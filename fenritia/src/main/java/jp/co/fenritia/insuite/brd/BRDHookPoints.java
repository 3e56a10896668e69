/*
 * Forwards BRD document, form-design, list and dispatch events to plugin handlers through a
 * HibikiPluginManager. Every method except brdDocumentListAction_addSearchBox packs its parameters
 * into an Object array in a fixed order and calls callHookPoint with the matching name constant,
 * so that array order is what the handlers are given. Methods returning Boolean convert the
 * handler's result: a Boolean comes back as its value and is logged at trace level, and anything
 * else comes back as null. The void hooks discard the result, and brdBinderAuthorityChecker casts
 * it. brdDocumentListAction_addSearchBox works locally and makes no plugin call.
 */
package jp.co.fenritia.insuite.brd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.action.SearchBoxController;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.form.DocumentListFormOld;
import jp.co.fenritia.insuite.brd.form.EditFormForm;
import jp.co.fenritia.insuite.brd.form.FormDesignForm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessages;

/**
 * BRDプラグインのフックポイント定義
 */
public class BRDHookPoints extends BinderHookPoints {

	/**
	 * Shared by all instances and written only when trace logging is enabled, to record the
	 * Boolean a handler returned.
	 */
	private static Log log = LogFactory.getLog(BRDHookPoints.class);

	/**
	 * The plugin manager that every forwarding method calls. It is assigned once by the
	 * constructor and read without a null check, so it must be non-null before any hook fires.
	 */
	HibikiPluginManager plugs;

	//ドキュメント用
	/**
	 * ビンダー新規作成時に呼び出され、ビンダープロパティを上書きします。
	 */
	public static final String OVERWRITE_NEW_BINDER_PROPERTIES = "brdOverwriteNewBinderProperties";
	/**
	 * Each constant below holds exactly the name of the method that fires it, e.g.
	 * FORM_DESIGN_ACTION_BEFORE_EDIT is passed by brdFormDesignAction_beforeEdit. Changing a value
	 * changes which handlers are reached.
	 */
	public static final String FORM_DESIGN_ACTION_BEFORE_EDIT = "brdFormDesignAction_beforeEdit";
	public static final String EDIT_FORM_ACTION_BEFORE_PROP_EDIT = "brdEditFormAction_beforePropEdit";
	public static final String DOCUMENT_ACTION_BEFORE_VIEW = "brdDocumentAction_beforeView";
	public static final String DOCUMENT_ACTION_BEFORE_INSERT = "brdDocumentAction_beforeInsert";
	public static final String DOCUMENT_ACTION_BEFORE_DO_INSERT = "brdDocumentAction_beforeDoInsert";
	public static final String DOCUMENT_ACTION_TRANSACTION_FOR_INSERT = "brdDocumentAction_transactionForInsert";
	public static final String DOCUMENT_ACTION_AFTER_DO_INSERT = "brdDocumentAction_afterDoInsert";
	public static final String DOCUMENT_ACTION_BEFORE_UPDATE = "brdDocumentAction_beforeUpdate";
	public static final String DOCUMENT_ACTION_BEFORE_DO_UPDATE = "brdDocumentAction_beforeDoUpdate";
	public static final String DOCUMENT_ACTION_TRANSACTION_FOR_UPDATE = "brdDocumentAction_transactionForUpdate";
	public static final String DOCUMENT_ACTION_AFTER_DO_UPDATE = "brdDocumentAction_afterDoUpdate";
	public static final String DOCUMENT_ACTION_BEFORE_DELETE = "brdDocumentAction_beforeDelete";
	public static final String DOCUMENT_ACTION_BEFORE_DO_DELETE = "brdDocumentAction_beforeDoDelete";
	public static final String DOCUMENT_ACTION_TRANSACTION_FOR_DELETE = "brdDocumentAction_transactionForDelete";
	public static final String DOCUMENT_ACTION_AFTER_DO_DELETE = "brdDocumentAction_afterDoDelete";
	/**
	 * 文書一覧の検索条件を追加します。
	 * 
	 * <pre>
	 * 引数：(HttpServletRequest request, HttpServletResponse response, DocumentListFormOld form, ActionMessages messages, Binder binder, FormItemFinderCriteria finderCriteria)
	 * 戻り値：なし
	 * </pre>
	 */
	public static final String DOCUMENT_LIST_ACTION_ADD_FILTERS = "brdDocumentListAction_addFilters";
	/**
	 * Fired by brdDocumentListAction_beforeList with (request, response, form, binder).
	 */
	public static final String DOCUMENT_LIST_ACTION_BEFORE_LIST = "brdDocumentListAction_beforeList";
	/**
	 * Fired by brdBinderAuthorityChecker with (binder, viewer); the handler's result is cast to
	 * BinderAuthorityChecker.
	 */
	public static final String BINDER_AUTHORITY_CHECKER = "brdBinderAuthorityChecker";
	/**
	 * Fired by brdBeforeDispatch with (request, response, form); any result is ignored.
	 */
	public static final String BEFORE_DISPATCH = "brdBeforeDispatch";
	
	/**
	 * コメント登録後に呼び出されます。
	 * 
	 * [引数] 第一引数binder：ビンダー／第二引数recordId：記録ID／第三引数comment：CommentAreaData.Comment
	 */
	public static final String DOCUMENT_ACTION_AFTER_DO_COMMENT = "brdDocumentAction_afterDoComment";
	
	/**
	 * Protected, so instances come from this package or a subclass. The manager passed in becomes
	 * the sole target of every forwarding method.
	 */
	protected  BRDHookPoints(HibikiPluginManager plugs) {
		super(null);
		this.plugs = plugs;
	}
	
	/**
	 * Passes the binder alone so handlers can overwrite its properties in place; whatever
	 * callHookPoint returns is discarded.
	 */
	public void brdOverwriteNewBinderProperties(Binder binder) throws Exception {
		Object[] args = new Object[] {binder};
		plugs.callHookPoint(OVERWRITE_NEW_BINDER_PROPERTIES, args);
	}
	
	//################# FormDesignAction #####################################
	@Override
	public void brdFormDesignAction_beforeEdit(HttpServletRequest request,
			HttpServletResponse response, FormDesignForm form, Binder binder) throws Exception {

		// Order in the array is the order handlers receive: request, response, form, binder.
		Object[] args = new Object[] { request, response, form, binder };
		plugs.callHookPoint(FORM_DESIGN_ACTION_BEFORE_EDIT, args);
	}
	
	//################# EditFormAction #####################################
	@Override
	public void brdEditFormAction_beforePropEdit(HttpServletRequest request,
			HttpServletResponse response, EditFormForm form, Binder binder) throws Exception {

		Object[] args = new Object[] { request, response, form, binder };
		plugs.callHookPoint(EDIT_FORM_ACTION_BEFORE_PROP_EDIT, args);
	}

	//################# DocumentAction #####################################	
	@Override
	public Boolean brdDocumentAction_beforeView(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form,
			ActionMessages errors, Binder binder) throws Exception {
		
		// The argument order request, response, form, errors, binder defines the handler contract;
		// reordering here would hand handlers mismatched objects.
		Object[] args = new Object[] { request, response, form, errors, binder };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_BEFORE_VIEW, args);
		// Tri-state result: a handler returning Boolean.FALSE yields false and Boolean.TRUE yields
		// true. Null or any non-Boolean, say a String "false", yields null, so callers must
		// null-check the return value before unboxing it.
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			// The isTraceEnabled guard skips building the message string when tracing is off.
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_BEFORE_VIEW + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Same conversion as brdDocumentAction_beforeView, with the same five arguments in the same
	 * order.
	 */
	@Override
	public Boolean brdDocumentAction_beforeInsert(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_BEFORE_INSERT, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_BEFORE_INSERT + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Adds the DataRecord as the sixth argument, after binder, so handlers also receive the
	 * record.
	 */
	@Override
	public Boolean brdDocumentAction_beforeDoInsert(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_BEFORE_DO_INSERT, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_BEFORE_DO_INSERT + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Transaction hooks place userTransaction fifth, between errors and binder, unlike the
	 * non-transaction hooks; handlers must index the arguments accordingly.
	 */
	@Override
	public Boolean brdDocumentAction_transactionForInsert(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			DatabaseSession userTransaction, Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, userTransaction, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_TRANSACTION_FOR_INSERT, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_TRANSACTION_FOR_INSERT + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Passes the same six arguments as beforeDoInsert, and its Boolean follows the same
	 * true/false/null rule.
	 */
	@Override
	public Boolean brdDocumentAction_afterDoInsert(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_AFTER_DO_INSERT, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_AFTER_DO_INSERT + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Five arguments and no DataRecord, matching the shape of beforeInsert.
	 */
	@Override
	public Boolean brdDocumentAction_beforeUpdate(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_BEFORE_UPDATE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_BEFORE_UPDATE + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Six arguments ending in the DataRecord, like beforeDoInsert.
	 */
	@Override
	public Boolean brdDocumentAction_beforeDoUpdate(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_BEFORE_DO_UPDATE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_BEFORE_DO_UPDATE + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Seven arguments with userTransaction fifth, the same layout as transactionForInsert.
	 */
	@Override
	public Boolean brdDocumentAction_transactionForUpdate(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			DatabaseSession userTransaction, Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, userTransaction, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_TRANSACTION_FOR_UPDATE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_TRANSACTION_FOR_UPDATE + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Same six arguments as beforeDoUpdate.
	 */
	@Override
	public Boolean brdDocumentAction_afterDoUpdate(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_AFTER_DO_UPDATE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for 'brdDocumentAction_afterDoUpate' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Unlike the other before-hooks without "Do", this one also passes the DataRecord as the sixth
	 * argument.
	 */
	@Override
	public Boolean brdDocumentAction_beforeDelete(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_BEFORE_DELETE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_BEFORE_DELETE + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Six arguments ending in the DataRecord, like beforeDelete.
	 */
	@Override
	public Boolean brdDocumentAction_beforeDoDelete(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder, DataRecord data) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder, data };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_BEFORE_DO_DELETE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_BEFORE_DO_DELETE + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * The delete transaction passes the record's Long id as the seventh argument instead of a
	 * DataRecord, with userTransaction still fifth.
	 */
	@Override
	public Boolean brdDocumentAction_transactionForDelete(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			DatabaseSession userTransaction, Binder binder, Long recordId) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, userTransaction, binder, recordId };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_TRANSACTION_FOR_DELETE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_TRANSACTION_FOR_DELETE + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}

	/**
	 * Passes the Long recordId sixth rather than a DataRecord; the result is handled by the same
	 * true/false/null rule.
	 */
	@Override
	public Boolean brdDocumentAction_afterDoDelete(HttpServletRequest request,
			HttpServletResponse response, DocumentForm form, ActionMessages errors,
			Binder binder, Long recordId) throws Exception {
		
		Object[] args = new Object[] { request, response, form, errors, binder, recordId };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_AFTER_DO_DELETE, args);
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_AFTER_DO_DELETE + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
	
	//################# DocumentListAction #####################################	
	public void brdDocumentListAction_addFilters(HttpServletRequest request,
			HttpServletResponse response, DocumentListFormOld form,
			ActionMessages errors, Binder binder, FormItemFinderCriteria formItemCriteria) throws Exception {

		// Handlers add search conditions by modifying formItemCriteria, the sixth argument, in
		// place. The hook's return value is discarded, so only changes made to the passed objects
		// have any effect.
		Object[] args = new Object[] { request, response, form, errors, binder, formItemCriteria };
		plugs.callHookPoint(DOCUMENT_LIST_ACTION_ADD_FILTERS, args);
	}
	
	public void brdDocumentListAction_beforeList(HttpServletRequest request,
			HttpServletResponse response, DocumentListFormOld form, Binder binder) throws Exception {
		
		// Only four arguments: this hook has no errors object.
		Object[] args = new Object[] { request, response, form, binder };
		plugs.callHookPoint(DOCUMENT_LIST_ACTION_BEFORE_LIST, args);
	}
	
	@Override
	public BinderAuthorityChecker brdBinderAuthorityChecker(Binder binder, Account viewer)
			throws Exception {
		
		// The cast lets a null result through as null, while a non-null result of any other type
		// throws ClassCastException to the caller.
		Object[] args = new Object[] { binder, viewer };
		return (BinderAuthorityChecker) plugs.callHookPoint(BINDER_AUTHORITY_CHECKER, args);
	}
	
	public void brdBeforeDispatch(HttpServletRequest request,
			HttpServletResponse response, ActionForm form) throws Exception {

		// Handlers receive a plain Struts ActionForm here rather than a BRD form type.
		Object[] args = new Object[] { request, response, form };
		plugs.callHookPoint(BEFORE_DISPATCH, args);
	}
	
	@Override
	public void brdDocumentListAction_addSearchBox(HttpServletRequest request, SearchBoxController search) {
		// Runs locally, without any plugin call. It reads the account from the current request and
		// requires it to be non-null, since getClass is called on it.
		Account viewer = SessionValidator.getRequestAccount();
		// Matches by exact class-name string, so no compile-time reference to that account class
		// is needed. Subclasses of it have a different name and do not match.
		if (viewer.getClass().getName().equals("jp.co.fenritia.insuite.scp.account.StoreAccount")) {
			// The size is re-read on every pass because removal shrinks the list.
			for (int i=0; i<search.getColumnList().size(); i++) {
				TableViewColumn tc = (TableViewColumn)search.getColumnList().get(i);
				// Example: columns [name, regAccount, updAccount, title]. At i=1 regAccount is
				// removed, updAccount shifts to index 1, i drops to 0 and the loop brings it back
				// to 1, so updAccount is removed too, leaving [name, title]. Without the decrement
				// updAccount would be skipped.
				if (tc.getKey().equals("regAccount")||tc.getKey().equals("updAccount")) {
					search.getColumnList().remove(i);
					// re-check the column that moved into this index
					i--;
				}
			}
		}
	}
	
	@Override
	public Boolean brdDocumentAction_afterDoComment(Binder binder, long recordId,
			CommentAreaData.Comment bean) throws Exception {
		
		// recordId is a primitive long and is autoboxed to Long in the array; handlers receive
		// (binder, recordId, comment) in that order.
		Object[] args = new Object[] { binder, recordId, bean };
		Object ret = plugs.callHookPoint(DOCUMENT_ACTION_AFTER_DO_COMMENT, args);
		// Same Boolean-or-null conversion as the document hooks.
		if (ret instanceof Boolean) {
			boolean result = ((Boolean) ret).booleanValue();
			if (log.isTraceEnabled()) {
				log.trace("HookPointHandler for '" + DOCUMENT_ACTION_AFTER_DO_COMMENT + "' returns '" + String.valueOf(result) + "'");
			}
			return result;

		} else {
			return null;
		}
	}
}
