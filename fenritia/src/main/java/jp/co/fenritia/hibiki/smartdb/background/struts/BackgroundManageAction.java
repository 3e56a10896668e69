/*
 * Prepares the background-processing management page and its notice popup. Both handlers first
 * check whether bulk operations and CSV export may run in the background, and stop with an error
 * if neither may. manage then loads the current account's operation count for each enabled kind
 * into the form. It then decides which of the two sections are shown, either from the
 * comma-separated djt value or, when that is empty, from the form's jobType.
 */
package jp.co.fenritia.hibiki.smartdb.background.struts;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BackgroundManageAction extends _BRDDispatchAction {
	@Override
	protected String defaultFunctionName() {
		return "manage";
	}
	
	public ActionForward manage(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		BackgroundManageForm actionForm = (BackgroundManageForm) form;
		Account account = SessionValidator.getAccount(request);
		
		BulkOperationService bulkService = new BulkOperationService();
		CSVExportService csvService = new CSVExportService();
				
		// Flags are set from the service settings first, so counts are loaded for every enabled
		// kind even if the section is hidden later.
		boolean isBulkBackground = BulkOperationService.isBackground();
		actionForm.setBulkBackground(isBulkBackground);
		
		boolean isCsvBackground = CSVExportService.isBackground();
		actionForm.setCsvBackground(isCsvBackground);
		
		// This error key and the "BRD_Background" bundle are also used by noticePopup, so both
		// handlers fail the same way when background use is off.
		if(isBulkBackground == false && isCsvBackground == false) {
			throw new ActionErrorException(("background.message.error.use.disable"), "BRD_Background");
		}
				
		if(isBulkBackground) {
			actionForm.setBulkOperationCount(bulkService.getOperationCount(account.getId()));
		}
		
		if(isCsvBackground) {
			actionForm.setCsvOperationCount(csvService.getOperationCount(account.getId()));
		}
		
		// Both flags are cleared here and turned back on only for tokens that name an enabled
		// kind, so a disabled kind stays hidden even if djt lists it.
		if (StringUtils.isNotEmpty(actionForm.getDjt())) {
			actionForm.setBulkBackground(false);
			actionForm.setCsvBackground(false);

			String[] djt = StringUtils.split(actionForm.getDjt(), ",");

			boolean match = false;
			List<Integer> jts = new ArrayList<Integer>();

			// Example: djt "2, 1" with both kinds enabled and jobType 3 shows both sections,
			// builds jts [2, 1] and finds no match, so jobType becomes 2.
			for (String t : djt) {
				t = t.trim();
				if (StringUtils.equals(t, "1") && isBulkBackground) {
					actionForm.setBulkBackground(true);
					jts.add(Integer.parseInt(t));
				}
				
				if (StringUtils.equals(t, "2") && isCsvBackground) {
					actionForm.setCsvBackground(true);
					jts.add(Integer.parseInt(t));
				}

				if (StringUtils.equals(t, String.valueOf(actionForm.getJobType()))) {
					match = true;
				}
			}
			// jobType is kept when djt names it; otherwise the first accepted token is used, and
			// it is left as it was if no token was accepted.
			if (!match && !jts.isEmpty()) {
				actionForm.setJobType(jts.get(0));
			}
		} else {
			int jobType = actionForm.getJobType();
			switch (jobType) {
			case BackgroundManageForm.bulkJobType:
				actionForm.setBulkBackground(isBulkBackground);
				actionForm.setCsvBackground(false);
				break;
			case BackgroundManageForm.csvJobType:
				actionForm.setBulkBackground(false);
				actionForm.setCsvBackground(isCsvBackground);
				break;
			// Any jobType other than 1 or 2 hides both sections.
			default:
				actionForm.setBulkBackground(false);
				actionForm.setCsvBackground(false);
				break;
			}
		}
		
		return mapping.findForward("manage");		
	}
	
	public ActionForward noticePopup(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		boolean isBulkBackground = BulkOperationService.isBackground();
		boolean isCsvBackground = CSVExportService.isBackground();
		
		if(isBulkBackground == false && isCsvBackground == false) {
			throw new ActionErrorException(("background.message.error.use.disable"), "BRD_Background");
		}		
		
		return mapping.findForward("notice_popup");		
	}
}
