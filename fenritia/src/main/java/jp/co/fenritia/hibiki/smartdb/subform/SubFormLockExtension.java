/*
 * Ties the lock state of a main data record to the documents set in its sub-form items. canLock
 * refuses when any sub document is locked by another account. beforeLock locks every sub document
 * and releases the ones it took if any step fails. afterUnlock releases them again. canUnlock
 * works from the sub side: the record may be unlocked only when its main document holds no lock,
 * or when it has no main document at all.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.DataRecordLockExtension;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.DocumentService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.lock.DocLock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.LogFactory;

/**
 * ドキュメント管理用サブ画面の有効化
 *
 */
public class SubFormLockExtension implements DataRecordLockExtension {

	@Override
	public boolean canUnlock(Account user, Binder binder,
			DataRecord dataRecord) {
		SubFormGenLinkDAO dao = new SubFormGenLinkDAO();
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			// A null main document means this record is not linked into any main record's
			// sub-form.
			APIDocument main = dao.getMainDocument(db, binder, dataRecord);
			if (main == null)
				// 孤児データは勝手にロックを外して良い事にする
				return true;
			// The lock table is keyed by database id, so the main document's binder id is
			// converted before the lookup.
			Long dbId = new BinderDAO().getDbIdFromBinderId(main.getBinderId());
			// 親ドキュメントにロックがない ⇒ 外して良い
			return jp.co.fenritia.insuite.smartcab
				.lock.DocLock.getLock(dbId, main.getRecordId()) == null;
		} catch (Exception e) {
			LogFactory.getLog(getClass()).warn(
					"failed to check main record status for locked possible subform doc " + dataRecord + " in " + binder, e);
			// Any error while checking is treated as "cannot unlock".
			return false;
		} finally {
			// The session is closed on every path, including the early return for unlinked
			// records.
			db.close();
		}
	}

	@Override
	public void afterUnlock(Account user, Binder binder,
			DataRecord dataRecord) {
		try {
			// Only form items that are SubFormItem instances take part; a form without any has
			// nothing to release.
			List<FormItem> subForms = binder.getSmartCabinet().getForm().getItemList(
					(ObjectFilterCondition) BeanFilter.isInstanceOf(SubFormItem.class));
			if (subForms.isEmpty())
				return;
			for (FormItem subForm: subForms) {
				// Each sub-form is unlocked in its own try, so one failure is logged and the rest
				// are still attempted.
				try {
					SubFormData subFormData = (SubFormData) dataRecord.getData(subForm);
					DataRecord sub = subFormData.getSubFormDataRecord(null, null);
					if (sub != null)
						DocumentService.unlockDocument(subFormData.getSubFormBinder(null, null), sub, user);
				} catch (Exception e) {
					LogFactory.getLog(getClass()).warn(
							"failed to unlock subform doc " + subForm.getPrettyHandle()
							+ " for " + binder + " " + dataRecord.getRecordId(), e);
				}
			}
		} catch (Exception e) {
			LogFactory.getLog(getClass()).warn(
					"failed to unlock subform docs for " + binder + " " + dataRecord.getRecordId(), e);
		}
	}

	@Override
	public void beforeLock(Account user, Binder binder, DataRecord dataRecord)
			throws ActionErrorException {
		// Collects the sub-forms locked so far in this call, so the catch block can release
		// exactly those.
		List<SubFormData> lockedSubForms = new ArrayList<SubFormData>();
		try {
			List<FormItem> subForms = binder.getSmartCabinet().getForm().getItemList(
					(ObjectFilterCondition) BeanFilter.isInstanceOf(SubFormItem.class));
			if (subForms.isEmpty())
				return;
			for (FormItem subForm: subForms) {
				SubFormData subFormData = (SubFormData) dataRecord.getData(subForm);
				DataRecord sub = subFormData.getSubFormDataRecord(null, null);
				if (sub != null) {
					SmartLock lock = DocumentService.lockDocument(subFormData.getSubFormBinder(null, null), sub, user);
					// A null lock means the sub document could not be locked. The exception thrown
					// here is caught below, which releases the earlier locks and wraps it in a new
					// ActionErrorException.
					if (lock == null)
						throw new ActionErrorException("error.failedToLockSubForm", "BRD_SubForm");
					lockedSubForms.add(subFormData);
				}
			}
		} catch (Exception e) {
			// Unlock failures during this rollback are only logged, so every collected lock gets
			// an attempt before the error is raised.
			for (SubFormData locked: lockedSubForms) {
				try {
					DocumentService.unlockDocument(locked.getSubFormBinder(null, null),
							locked.getSubFormDataRecord(null, null), user);
				} catch (Exception ue) {
					LogFactory.getLog(getClass()).warn(
							"failed to unlock subform doc for " + binder + " " + dataRecord.getRecordId(), ue);
				}
			}
			throw new ActionErrorException(e,
					"error.failedToLockSubForm", "BRD_SubForm");
		}
	}

	@Override
	public boolean canLock(Account user, Binder binder, DataRecord dataRecord) {
		try {
			List<FormItem> subForms = binder.getSmartCabinet().getForm().getItemList(
					(ObjectFilterCondition) BeanFilter.isInstanceOf(SubFormItem.class));
			if (subForms.isEmpty())
				return true;
			for (FormItem subForm: subForms) {
				SubFormData subFormData = (SubFormData) dataRecord.getData(subForm);
				DataRecord sub = subFormData.getSubFormDataRecord(null, null);
				if (sub != null) {
					jp.co.fenritia.insuite.smartcab
						.lock.DocLock docLock = jp.co.fenritia.insuite.smartcab
							.lock.DocLock.getLock(sub.getDbId(), sub.getRecordId());
					// A lock held by the requesting account itself does not block, so a user can
					// relock a record whose sub documents they already hold.
					if (docLock != null && docLock.getAccountId() != user.getId())
						// サブ画面がロック済みかつ利用者以外によってロックされている ⇒ 編集不可
						return false;
				}
			}
			return true;
		} catch (Exception e) {
			LogFactory.getLog(getClass()).warn(
					"failed to check subform status for " + binder + " " + dataRecord.getRecordId(), e);
			// An error while checking is treated as "cannot lock".
			return false;
		}
	}

}
