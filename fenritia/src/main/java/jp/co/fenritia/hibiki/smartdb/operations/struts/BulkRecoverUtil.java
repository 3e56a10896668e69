package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkRecoverAllCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkRecoverSelectedCommit;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.DataRecordBulkRecoverCheck;
import jp.co.fenritia.hibiki.smartdb.operations.bulk.TargetDataRecordSet;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.TaskProgressController;

/**
 * Bulk recover common utility.
 */
public class BulkRecoverUtil {
	/**
	 * To pre-check bulk recover.
	 * @param binder Binder
	 * @param gu Login user.
	 * @param trs Target record.
	 * @param tpc Task progress controller.
	 * @return This list[0] has OK IDs, and list[1] has NG(error) IDs.
	 */
	public static List<Long>[] bulkRecoverCheck(Binder binder, Account gu, TargetDataRecordSet trs, TaskProgressController tpc) throws Exception {
		DataRecordBulkRecoverCheck p = new DataRecordBulkRecoverCheck(binder, trs, gu);
		// Progress reporting is optional here; a null controller is simply not set, while the
		// commit methods below pass it on unchecked.
		if (tpc != null) {
			p.setController(tpc);
		}
		p.run();
		return new List[]{p.getOk(), p.getNgIdList()};
	}

	/**
	 * To commit checked bulk recover.
	 * @param binder Binder
	 * @param gu Login user.
	 * @param trs Target record.
	 * @param tpc Task progress controller.
	 * @return This list[0] has OK IDs, and list[1] has NG(error) IDs.
	 */
	public static List<Long>[] bulkRecoverCheckedCommit(Binder binder, Account gu, TargetDataRecordSet trs, TaskProgressController tpc) {
		BulkRecoverSelectedCommit p = new BulkRecoverSelectedCommit(binder, trs, gu);
		p.setController(tpc);
		p.run();
		return new List[]{p.getOk(), p.getNg()};
	}

	/**
	 * To commit all bulk recover.
	 * @param binder Binder
	 * @param gu Login user.
	 * @param trs Target record.
	 * @param tpc Task progress controller.
	 * @return This list[0] has OK IDs, and list[1] has NG(error) IDs.
	 */
	public static List<Long>[] bulkRecoverAllCommit(Binder binder, Account gu, DataRecordSet trs, TaskProgressController tpc) {
		BulkRecoverAllCommit p = new BulkRecoverAllCommit(binder, trs, gu);
		p.setController(tpc);
		p.run();
		return new List[]{p.getOk(), p.getNg()};
	}

	/**
	 * To check document recoverable.
	 * @param bac Binder authority checker.
	 * @param db Smart database.
	 * @param gu Login user.
	 * @param recordId Recover target document id.
	 * @return true if the user can recover the document.
	 */
	@SuppressWarnings("unused")
	public static boolean canRecover(BinderAuthorityChecker bac, SmartDatabaseImpl db, Account gu, long recordId) throws Exception {
		// Managers pass without the record being loaded at all.
		if (bac.canManageDocument()) {
			return true;
		}

		// A missing record gives false rather than an exception.
		DataRecord dr = db.getLazyLoadingRecord(recordId, gu, true);
		// Non-managers may recover only a deleted record that they deleted themselves.
		if (dr != null && dr.isDeleted() && dr.getDelAccountId() == gu.getId()) {
			return true;
		}

		return false;
	}

	/**
	 * To check document recoverable.
	 * @param bac Binder authority checker.
	 * @param sessionUser Login user.
	 * @param dr Recover target document.
	 * @return true if the user can recover the document.
	 */
	public static boolean canRecover(BinderAuthorityChecker bac, Account sessionUser, DataRecord dr) throws Exception {
		// Managers may recover any document, even a null one.
		if (bac.canManageDocument()) {
			return true;
		}

		// A null record is refused here, not reported as an error.
		if (dr != null && dr.isDeleted() && dr.getDelAccountId() == sessionUser.getId()) {
			return true;
		}

		return false;
	}

	/**
	 * Check the record is recoverable and operation user has recover authority.
	 * @param recoverBinder Target binder.
	 * @param recoverDocument Recover target document.
	 * @param gu Login user.
	 */
	public static void checkDocumentRecoverable(Binder recoverBinder, DataRecord recoverDocument, Account gu) throws Exception {
		// A missing document and a not-yet-deleted one are reported with separate message keys.
		if (recoverDocument == null) {
			throw new ActionErrorException("Document.message.noDocument", "BRD");
		}

		// This runs before the authority check, so even a document manager gets the "already
		// recovered" error for a record that is not deleted.
		if (!recoverDocument.isDeleted()) {
			throw new ActionErrorException("Document.message.noDocument.recovered", "BRD");
		}

		BinderAuthorityCheckerImpl bac = (BinderAuthorityCheckerImpl) recoverBinder.getAuthorityChecker(gu);

		// Managers may recover any deleted document; others only ones they deleted, otherwise
		// access is denied below.
		if (bac.canManageDocument()) {
			return;
		}

		if (recoverDocument.getDelAccountId() == gu.getId()) {
			return;
		}

		throw new ActionErrorException("Error.message.accessDenied", "BRD");
	}
}
