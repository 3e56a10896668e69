/*
 * Registers a background bulk-edit job and reads job details back. insert serializes the submitted
 * form to a per-job file, then records the job and its record ids in one database transaction. It
 * always writes one audit entry, marked OK or NG depending on how far it got. If anything fails
 * after the sequence number is obtained, the transaction is rolled back, the stream closed and the
 * serialized file deleted before the exception is rethrown. getDetail and loadBulkOperationBean
 * swallow errors and return empty values, while getBulkJobButtonId lets exceptions reach the
 * caller after closing its session.
 */
package jp.co.fenritia.hibiki.smartdb.operations.background;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkDetailBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.dao.BulkOperationDAO;
import jp.co.fenritia.hibiki.smartdb.background.service.BulkOperationService;
import jp.co.fenritia.hibiki.smartdb.operations.struts.BulkEditForm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * サービスクラス。一括データ編集
 * 
 */
public class BulkEditService {

	/**
	 * Shared by insert and getBulkJobButtonId; each call hands it the DatabaseSession to work in.
	 */
	private final BulkOperationDAO bulkOperationDAO = new BulkOperationDAO();

	private final BulkOperationService bulkOperationService = new BulkOperationService();

	private static final Log log = LogFactory.getLog(BulkEditService.class);

	/**
	 * バックグラウンドで行う一括データ編集のジョブを登録する。
	 * 
	 * @param actionForm
	 * @param button
	 * @throws Exception
	 */
	public void insert(BulkEditForm actionForm, APIBulkOperationButton button, Account account, String remoteAddress)
			throws Exception {
		AuditBean auditBean = new AuditBean();
		try {
			// A SQLException while fetching the sequence aborts before any directory, file or row
			// is created.
			long operationId = 0;
			try {
				operationId = Application.getHibikiApplication()
						.getNextSequentialNumber("BACKGROUND_JOB_ID");
			} catch (SQLException e) {
				log.error("Fail to get sequentail number. Abort bulk edit operation.", e);
				// The result is set here because the outer finally logs the bean on every exit,
				// and rethrowing skips the file and database work entirely.
				auditBean.setException(e);
				auditBean.setResult(AuditBean.OperationResult.NG);
				throw e;
			}

			DatabaseSession db = null;

			// Each job gets a directory named by its id, e.g. id 42 gives OPERATION_DIRECTORY
			// followed by "42", holding a file named actionForm whose path is stored in the job
			// row below.
			String outputFileDirectory = BulkOperationService.OPERATION_DIRECTORY + operationId;
			String outputFile = outputFileDirectory + "/" + "actionForm";

			ObjectOutput out = null;
			try {
				new File(outputFileDirectory).mkdirs();
				out = new ObjectOutputStream(new FileOutputStream(outputFile));
				// The form is serialized before the transaction starts, but the stream is closed
				// only in the finally block, after commit or rollback.
				out.writeObject(actionForm);

				BulkOperationBean bean = new BulkOperationBean();
				bean.setJobId(operationId);
				bean.setBinderId(actionForm.getBinderId());
				bean.setViewId(actionForm.getViewId());
				bean.setAccountId(account.getId());
				bean.setOperationFilePath(outputFile);
				bean.setTitle(actionForm.getTitle());
				bean.setDescription(actionForm.getDescription());
				// java.util.Date(long) reads the form's confirm time as milliseconds since the
				// epoch.
				bean.setConfirmTime(new java.util.Date(actionForm.getConfirmTime()));
				bean.setAppKey(BulkOperationService.BulkOperationType.BULK_EDIT.intValue());
				// The total is the size of the record id list, duplicates included, and the same
				// list is handed to the DAO insert below.
				bean.setTotalCount(actionForm.getRecordIdList().size());
				bean.setButtonId(button.getId());
				bean.setStatus(BulkOperationService.BulkDetailStatus.PREPARING.intValue());

				db = Application.getHibikiApplication().getDatabaseSession();
				db.beginTransaction();

				// The job row and its record ids are written in one transaction, so a failure here
				// leaves neither committed.
				bulkOperationDAO.insert(db, bean, actionForm.getRecordIdList());

				db.commit();
				auditBean.setResult(AuditBean.OperationResult.OK);
			} catch (Exception e) {
				// db is still null when the failure came from mkdirs, the stream or the bean
				// setup, so rollback is skipped in those cases.
				if (db != null) {
					db.rollback();
				}
				log.error("Error occured.", e);
				try {
					if (out != null) {
						out.close();
						// Setting out to null keeps the finally block from closing the stream a
						// second time.
						out = null;
					}
				} catch (IOException closeEx) {
					log.error("error occurred while close ObjectOutputStream.", closeEx);
				}
				// Only the serialized file is removed, and it may be partly written when the
				// exception came from writeObject.
				File file = new File(outputFile);
				if (file.exists()) {
					file.delete();
				}
				auditBean.setResult(AuditBean.OperationResult.NG);
				auditBean.setException(e);
				throw e;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					log.error("error occurred while close ObjectOutputStream.", e);
				}
				// safe_close is called even when db is still null.
				bulkOperationDAO.safe_close(db);
			}
		} finally {
			// Runs on every exit path, including the early sequence failure, so each call writes
			// exactly one audit entry with module BRD and operation bulkDocUpdate.
			auditBean.setWhen(new java.util.Date());
			auditBean.setWhere(remoteAddress);
			auditBean.setWho(account);
			auditBean.setModule("BRD");
			auditBean.setOperation("bulkDocUpdate");
			auditBean.setObjective(String.valueOf(actionForm.getBinderId()));
			auditBean.setView(String.valueOf(actionForm.getViewId()));
			AuditUtil.logWithoutReq(auditBean);
		}
	}

	/**
	 * 指定したジョブの実行詳細をマップ形式で取得する。取得に失敗した場合は空のマップを返す。
	 * 
	 * @param operationId
	 * @return
	 */
	public Map<Integer, List<BulkDetailBean>> getDetail(long operationId) {
		try {
			// Any exception is logged at info level and replaced by an empty map, so callers
			// cannot tell a failure from a job with no details.
			return bulkOperationService.getDetail(operationId);
		} catch (Exception e) {
			log.info("failed to get operation detail", e);
			return new HashMap<Integer, List<BulkDetailBean>>();
		}
	}

	/**
	 * 指定したIDのbulkoperationのBeanを取得する。取得に失敗した場合は空のBeanを返す。
	 * 
	 * @param operationId
	 * @return
	 */
	public BulkOperationBean loadBulkOperationBean(long operationId) {
		try {
			// On failure a newly constructed bean with BulkOperationBean's defaults is returned
			// instead.
			return bulkOperationService.loadBulkOperationBean(operationId);
		} catch (Exception e) {
			log.info("failed to get operation detail", e);
			return new BulkOperationBean();
		}
	}

	/**
	 * 指定した番号のbulkoperationBeanから、buttonIdカラムの値を取得
	 * 
	 * @param operationId
	 * @return
	 */
	public String getBulkJobButtonId(long operationId) {

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		String buttonId = null;
		try {
			buttonId = bulkOperationDAO.getBulkJobButtonId(db, operationId);
		} finally {
			// Closed in finally so the session is released even when the DAO throws, while the
			// exception still reaches the caller.
			db.close();
		}
		return buttonId;

	}
}
