/*
 * Runs before a delete is confirmed: if the document being deleted is a subform record linked to a
 * main document, it puts an error naming the main binder on the request and hides the
 * delete-confirmation part of the form. The binder is taken from the request when its id matches,
 * otherwise from the server service, and one database session is opened per check and closed in
 * finally.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

public class SubFormDeleteWarning extends DocumentActionHookPoints {

	/**
	 * Failures are rethrown as a RuntimeException because the override declares no checked
	 * exceptions.
	 */
	@Override
	public SmartdbAPI getAPI() {
		try {
			return SmartdbAPI.getServerSmartdbAPI();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private Binder getBinder(HttpServletRequest request,long binderId) throws BinderException{
		if(request!=null){
			try {
				Binder b = (Binder)request.getAttribute("binder");
				if(b!=null && b.getId()==binderId){
					return b;
				}
			} catch (Exception e) {}
		}
		return ServerService.getBinder(binderId);
	}

	@Override
	public ReturnType beforeConfirmDelete(HttpServletRequest request,
			HttpServletResponse response, APIDocument doc) {
		DatabaseSession db = Application.getHibikiApplication()
				.getDatabaseSession();
		try {
			Binder b = getBinder(request,doc.getBinderId());
			// The link table is keyed by the sub cabinet id, so the record is built from the
			// binder's cabinet rather than from the binder id.
			DataRecord subRecord = new DataRecordImpl(b.getSmartCabinet().getId(),
						doc.getRecordId());
			APIDocument main = new SubFormGenLinkDAO().getMainDocument(db,
						getBinder(request,doc.getBinderId()), subRecord);
			if (main != null) {
				String binderName;
				try {
					// The name is XML-escaped for display; if the main binder cannot be read, its
					// numeric id is shown instead.
					binderName = StringFormatter.escapeXml(ServerService
							.getBinder(main.getBinderId()).getName());
				} catch (Exception e) {
					binderName = "" + main.getBinderId();
				}
				request.setAttribute(
						"deleteFailedException",
						new ActionErrorException("Document.message.confirmDelete",
								"BRD_SubForm", binderName));
				DocumentForm f = (DocumentForm)request.getAttribute("actionForm");
				f.getParts().setVisible("confirmDelete",false);
			}
			// OK is returned whether or not a link was found; only the request attributes carry
			// the warning.
			return ReturnType.OK;
		} catch (Exception e) {
			throw new RuntimeException(
					"failed to check if the document is a subform document", e);
		} finally {
			db.close();
		}
	}
}
