/*
 * Writes one comma-separated trace line for each dispatched binder request after the action has
 * run, while pre_filter does nothing. post_filter reads the session account. It then picks a label
 * and the binder and record ids from the action's form according to the action class, and hands
 * them to log. log builds the line as time, label, method, forward name, account id, binder id,
 * record id and exception text. The checks are separate if blocks rather than else-if, so an
 * action that matches more than one check is logged once for each match.
 */
package jp.co.fenritia.insuite.brd.action.filter;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.action.AbstractDocumentList;
import jp.co.fenritia.insuite.brd.action.BinderAction;
import jp.co.fenritia.insuite.brd.action.BinderListAction;
import jp.co.fenritia.insuite.brd.action.DocManageAction;
import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.action._BRDActionFilter;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.form.AbstractDocumentListForm;
import jp.co.fenritia.insuite.brd.form.BinderForm;
import jp.co.fenritia.insuite.brd.form.BinderListForm;
import jp.co.fenritia.insuite.brd.form.CSVForm;
import jp.co.fenritia.insuite.brd.form.DocManageForm;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class _BRDActionFilterAccessLog implements _BRDActionFilter {
	
	private static Log _log = LogFactory.getLog(_BRDActionFilterAccessLog.class);

	@Override
	public void pre_filter(_BRDDispatchAction action, ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String method, ActionForward result,
			Exception e) throws Exception {
		
	}

	@Override
	public void post_filter(_BRDDispatchAction action, ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String method, ActionForward result,
			Exception e) throws Exception {
		
		
		// The account may be null, in which case log writes account id 0.
		Account account = SessionValidator.getAccount(request);

		// BinderAction
		if(action instanceof BinderAction) {
			// Each branch casts form to the form class paired with its action. The cast sits
			// outside log's try block, so a mismatched form throws ClassCastException out of
			// post_filter.
			BinderForm _form = (BinderForm) form;
			log(_log, "Binder", method, result, account, _form.getBinderId(), 0, e);
		}
		
		// BinderListAction
		if(action instanceof BinderListAction) {
			BinderListForm _form = (BinderListForm) form;
			log(_log, "BinderList", method, result, account, _form.getBinderId(), 0, e);
		}
		
		// DocumentAction
		if(action instanceof DocumentAction) {
			DocumentForm _form = (DocumentForm) form;
			// Only the DocumentAction branch logs a record id; every other branch passes 0.
			long recordId = _form.getRecordId();
			log(_log, "Document", method, result, account, _form.getBinderId(), recordId, e);
		}

		// AbstractDocumentList
		if(action instanceof AbstractDocumentList) {
			AbstractDocumentListForm _form = (AbstractDocumentListForm) form;
			log(_log, "DocumentList", method, result, account, _form.getBinderId(), 0, e);
		}

		// CSVAction
		if (action.getClass().getSimpleName().equals("CSVAction")) {
			// CSVAction is matched by exact simple class name rather than instanceof, so a
			// subclass with another name is not logged by this branch.
			CSVForm _form = (CSVForm) form;
			log(_log, "CSV IO", method, result, account, _form.getBinderId(), 0, e);
		}

		// DocManageAction
		if(action instanceof DocManageAction) {
			// Calls whose method is checkLumpUpdateStatus are left out of the log.
			if(!"checkLumpUpdateStatus".equals(method)) {
				DocManageForm _form = (DocManageForm) form;
				log(_log, "DocManage", method, result, account, _form.getBinderId(), 0, e);
			}
		}
	}
	
	/**
	 * Builds the line in a StringBuffer and writes it at trace level on the given log. Any
	 * exception while building or writing is caught and logged at error level on this class's
	 * logger, so a logging failure does not reach the caller.
	 */
	private void log(Log log, String action, String method, ActionForward result,
					Account account, long binderId, long recordId, Exception e) throws Exception {
		try {
			int accountId = 0;
			if (account != null) {
				accountId = account.getId();
			}
			// The timestamp is formatted with the system time zone taken from the application.
			String now = DateUtil.serializeDate(new Date(), Application.getHibikiApplication().getSystemTimeZone());
			StringBuffer buff = new StringBuffer();
			buff.append(now);
			buff.append("," + action);
			buff.append("," + method);
			// An empty field is written when there is no forward or no exception, keeping eight
			// fields per line. For example, a null forward with no exception, account 5 and binder
			// 12 gives <time>,Binder,view,,5,12,0, with an empty last field.
			if (result != null) {
				buff.append("," + result.getName());
			} else {
				buff.append(",");
			}
			buff.append("," + accountId);
			buff.append("," + binderId);
			buff.append("," + recordId);
			if (e != null) {
				buff.append("," + e.toString());
			} else {
				buff.append(",");
			}
			log.trace(buff);
		} catch(Exception ignore) {
			_log.error(null, ignore);
		}
	}
}
