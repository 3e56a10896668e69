/*
 * Fires the scheduled binder event notification for the binder and notification definition named
 * by the request parameters binderId and defNotifyId. It loads the binder and its notification,
 * requires the type "cron", and does nothing when the notification is disabled or outside its
 * period. Otherwise it searches the binder's cabinet with the notification's filter, as the
 * notification's update account, and sends one event per document found. The outer finally always
 * writes an "ok" or "ng" status as XML to the response, and every path returns null, so Struts
 * forwards nowhere.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.quartz.fetch.Response;
import jp.co.fenritia.hibiki.quartz.fetch.ResponseXML;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 定期通知実行時に対象データに対してバインダイベント通知（定期通知）を発火させるAction。
 */
public class BRDTimerNotifyEventAction extends Action {
	private static Log log = LogFactory.getLog(BRDTimerNotifyEventAction.class);

	/**
	 * バインダ定期通知実行時にバインダイベント通知（定期通知）を発火させるAction
	 *
	 * <p>実行時のロジックは
	 *
	 * <ol>
	 * <li>指定された定義設定で通知機能が有効であること、定期通知が設定されていること、通知設定期間中であることを確認
	 * <li>通知フィルタが設定されている場合は該当するドキュメントを取得
	 * <li>該当するドキュメント毎にイベントの発火を行う
	 * </ol>
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		final String STATUS_OK = "ok";
		final String STATUS_NG = "ng";

		Response r = new Response();
		try {
			// A missing or non-numeric binderId throws here and is reported as "ng" by the outer
			// catch.
			long binderId = Long.valueOf(request.getParameter("binderId"));
			String defNotifyId = request.getParameter("defNotifyId");

			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			if (binder == null) {
				log.error("No such binder. binderId:" + binderId);
				r.setStatus(STATUS_NG);
				// Returning inside the try still runs the outer finally, so this "ng" status is
				// written to the response.
				return null; // undefined binder id. No exec.
			}

			// 指定された定義ID・種類の通知が存在するか
			BinderNotify notify = BinderNotifyService.getInstance().find(binder, defNotifyId);
			if (notify == null) {
				log.warn("Can not find the binderNotify. binderId: " + binder.getId() + ",defNotifyId: "+ defNotifyId);
				r.setStatus(STATUS_NG);
				return null;
			}
			// 種類が定期通知か
			if (!notify.getType().equals("cron")) {
				log.warn("Required a crontab binderNotify. for "+ binderId + "_" + defNotifyId);
				r.setStatus(STATUS_NG);
				return null; // timer setting error
			}
			// 指定された定義設定で通知機能が有効か、かつ通知期間内か
			if (!notify.isEnableNotify() || notify.isIncapablePeriod()) {
				log.warn("Incapable period of crontab binderNotify. for " + binder.getId() + "_" + notify.getId());
				// A disabled or out-of-period notification is reported as "ok": the call worked
				// but had nothing to send.
				r.setStatus(STATUS_OK);
				return null; // do not execute.
			}

			// The search and the events run as the notification's update account, through a
			// default session built for it; the filter criteria are resolved under that session.
			Account account = notify.getUpdAccount();
			Session session = SessionValidator.createDefaultSession(account);

			SmartCabinet cabinet = binder.getSmartCabinet();

			DataRecordFinderCriteria dataRecordCriteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(binder.getSmartCabinet());
			FormItemFinderCriteria formItemCriteria = dataRecordCriteria.getFormItemFinderCriteria();
			// Adding the notification's filter limits the events to documents that match it.
			formItemCriteria.addCondition(notify.getFilterCondition().getFilterCriteria(cabinet, session));

			DatabaseSession db=null;
			try {
				// The session is closed in the inner finally even when the search or an event
				// fails.
				db = Application.getHibikiApplication().getDatabaseSession();
				DataRecordSet recordSet = cabinet.getDatabase()
						.findRecord(db, dataRecordCriteria, account, account.getLocale());
				for (DataRecord record : recordSet.getCollection()) {
					BinderEventNotify.sendEvent(notify.getId(),binder, record, account, false);
				}
			} finally {
				if(db!=null){
					db.close();
				}
				// Status becomes "ok" here even on failure, but an exception then reaches the
				// outer catch, which overwrites it with "ng".
				r.setStatus(STATUS_OK);
			}

		} catch (Exception e) {
			log.error("Failed to execute timer notify.",e);
			r.setStatus(STATUS_NG);
			return null;
		}finally{
		    // Runs after every path, including the early returns, so the caller always receives an
		    // XML status body.
		    Writer w = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		    response.setContentType("application/xml");
		    ResponseXML.writeXML(r, w);

		}
		return null;
	}
}
