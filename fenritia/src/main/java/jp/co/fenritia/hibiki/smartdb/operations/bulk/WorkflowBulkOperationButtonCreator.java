/*
 * Supplies workflow bulk-operation buttons for a binder. Listing builds one button per worklist
 * row: first the rows fetched with owner type 1 (principal), then those with type 2 (proxy). Each
 * row is tagged with its type before the button is built, so the button id carries the right owner
 * field. The find methods split an id of the form
 * "Workflow_<principal|proxy>_<prcId>_<defActvId>", refetch the list for that owner type and
 * return a button for the matching row. Exceptions from fetching are printed and swallowed, so
 * callers get a shorter list or null.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButtonFactory;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.WorklistDocumentBean;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;

public class WorkflowBulkOperationButtonCreator implements
		APIBulkOperationButtonFactory {

	public List<APIBulkOperationButton> getBulkOperationButton(long binderId, Account user) {
		List<APIBulkOperationButton> btnList = new ArrayList<APIBulkOperationButton>();
		try {
			// LinkTables works with the internal account, so the API account is converted first.
			jp.co.fenritia.insuite.common.account.Account account = ServerService.getInsuiteAccount(user);
			
			List<WorklistDocumentBean> workList = LinkTables.showActivityButtonListByDocument(binderId, account, 1);
			
			for (WorklistDocumentBean bean : workList) {
				// Must be set before construction, because the button constructor reads the owner
				// type to choose "principal" or "proxy".
				bean.setOwerType(1);
				WorkflowBulkOperationButton button = new WorkflowBulkOperationButton(bean);
				btnList.add(button);
			}

			workList = LinkTables.showActivityButtonListByDocument(binderId, account, 2);

			for (WorklistDocumentBean bean : workList) {
				bean.setOwerType(2);
				WorkflowBulkOperationButton button = new WorkflowBulkOperationButton(bean);
				btnList.add(button);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return btnList;
	}

	/**
	 * Parses the button id the same way as the API variant below; a non-numeric number field stays
	 * 0 and then matches only rows with 0.
	 */
	public BulkOperationButton findBulkOperationButton(String buttonId,
			jp.co.fenritia.insuite.common.account.Account account) {
		
		WorkflowBulkOperationButton button = null;
		
		String[] elms = StringUtils.split(buttonId,'_');
		// Requiring exactly four fields keeps the index reads below within the array.
		if (elms == null || elms.length != 4 || !StringUtils.equals(elms[0], "Workflow")) return null;
		
		int meOwner = 0;
		int prcId = 0;
		long defActvId = 0;

		// Maps the owner word to the owner type that LinkTables and setOwerType expect: 1 for
		// principal, 2 for proxy.
		if (elms[1].equals("principal")) {
			meOwner = 1;
		} else if(elms[1].equals("proxy")) {
			meOwner = 2;
		} else {
			return null;
		}

		if(StringUtils.isNumeric(elms[2])) {
			prcId = Integer.valueOf(elms[2]);
		}

		if(StringUtils.isNumeric(elms[3])) {
			defActvId = Long.valueOf(elms[3]);
		}
		
		long binderId = 0;

		
		try {
			
			List<WorklistDocumentBean> workList = LinkTables.showActivityButtonListByDocument(binderId, account, meOwner);
			
			// The first row whose definition activity id and process number match wins. No match, or an
			// exception, leaves null.
			for (WorklistDocumentBean bean : workList) {
				if (bean.getDefActvId() == defActvId && bean.getPrcNo() == prcId) {
					bean.setOwerType(meOwner);
					button = new WorkflowBulkOperationButton(bean);
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return button;
	}

	/**
	 * API variant: the internal account is looked up by user id through the application account
	 * manager, and the given binder id is passed through.
	 */
	public APIBulkOperationButton findBulkOperationButton(long binderId,
			String buttonId, Account user) {
		
		WorkflowBulkOperationButton button = null;
		
		String[] elms = StringUtils.split(buttonId,'_');
		if (elms == null || elms.length != 4 || !StringUtils.equals(elms[0], "Workflow")) return null;
		
		int meOwner = 0;
		int prcId = 0;
		long defActvId = 0;

		if (elms[1].equals("principal")) {
			meOwner = 1;
		} else if(elms[1].equals("proxy")) {
			meOwner = 2;
		} else {
			return null;
		}

		if(StringUtils.isNumeric(elms[2])) {
			prcId = Integer.valueOf(elms[2]);
		}

		if(StringUtils.isNumeric(elms[3])) {
			defActvId = Long.valueOf(elms[3]);
		}
		
		try {
			
			List<WorklistDocumentBean> workList = LinkTables.showActivityButtonListByDocument(binderId, 
					Application.getHibikiApplication().getAccountManager().getAccountInstance(user.getId()), 
					meOwner);
			
			// Same first-match rule as the other lookup; a miss or exception returns null.
			for (WorklistDocumentBean bean : workList) {
				if (bean.getDefActvId() == defActvId && bean.getPrcNo() == prcId) {
					bean.setOwerType(meOwner);
					button = new WorkflowBulkOperationButton(bean);
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return button;
	}

}

/* vim:set ts=4: */
