/*
 * Checks a user's rights over one binder record so views can decide which actions to offer.
 * canUpdate asks the binder's per-record document checker, and canRecover uses the binder-level
 * checker or the record's deleting account.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.action;

import jp.co.fenritia.hibiki.toolbox.html.BasicTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public class DocumentListTool extends BasicTool {

	public DocumentListTool(Session session) {
		super(session);
	}
	
    /**
     * Takes the session bound to the current request, for callers that have no session to pass in.
     */
    public DocumentListTool() {
        super(SessionValidator.getRequestSession());
    }
    
    /**
     * Returns true only when the checker yields a document checker for this record and that
     * checker reports it editable; a null checker gives false rather than an exception.
     */
    public boolean canUpdate(Binder binder, DataRecord dataRecord) throws Exception {
    	DocumentAuthorityChecker dac = binder.getAuthorityChecker(user).getDocumentAuthorityChecker(dataRecord);
    	return dac != null && dac.isEditable();
    }
    
    /**
     * Returns true for users who may manage documents in the binder, and otherwise only when the
     * record's deleting account id equals the user's id, so whoever deleted a record can recover
     * it.
     */
    public boolean canRecover(Binder binder, DataRecord dataRecord) throws Exception {
    	BinderAuthorityChecker bac = binder.getAuthorityChecker(user);
    	return bac.canManageDocument() || dataRecord.getDelAccountId() == user.getId();
    }
	
}
