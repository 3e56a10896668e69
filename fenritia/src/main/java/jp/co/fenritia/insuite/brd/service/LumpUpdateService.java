/*
 * Starts bulk updates of a binder's records and tracks them through per-session files. A
 * BinderLumpUpdateListener maps the binder and the session's temporary directory to two files. The
 * status file holds "elapsed,count,total" and the error file holds "recordId,itemId,message"
 * lines; both are guarded by one lock from the application's lock manager, keyed on the status
 * file name. The update and updateCounter methods refuse to start while a status file younger than
 * three minutes shows count differing from total. Otherwise they hand the listener to LumpUpdate
 * or LumpUpdateCounter, whose worker reports progress into it. The query methods each build a
 * fresh listener and read the same files.
 */
package jp.co.fenritia.insuite.brd.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.dyna.LumpUpdateListener;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一括更新を制御するためのサービスクラス
 *
 */
public class LumpUpdateService {

	/**
	 * The value "lumpUpdateCounter" selects the counter file names; any other value, null
	 * included, selects the general ones. So counter and general runs on one binder share files
	 * only if both services use the same func.
	 */
	private final String func;

	public LumpUpdateService(String func) {
		this.func = func;
	}

	/**
	 * Inner, non-static class with a private constructor, so only this service creates it, through
	 * an enclosing instance.
	 */
	public class LumpUpdateError {
		private long recordId =0;
		private int itemId = 0;
		private String error = null;
		private LumpUpdateError(long recordId, int itemId, String error) {
			setRecordId(recordId);
			setItemId(itemId);
			setError(error);
		}
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
		}
		public int getItemId() {
			return itemId;
		}
		public void setItemId(int itemId) {
			this.itemId = itemId;
		}
		public long getRecordId() {
			return recordId;
		}
		public void setRecordId(long recordId) {
			this.recordId = recordId;
		}
	}

	/**
	 * 一括更新を行う.
	 * @param binder 更新対象Binder
	 * @param changedItems 変更対象の項目
	 * @param session セッション
	 * @param updAccount 更新担当者
	 * @return true:実行可能 false:実行不可能
	 * @throws SmartCabinetException
	 * @throws BinderException
	 */
	public boolean update(Binder binder, Set<FormItem> changedItems, Session session, Account updAccount) throws SmartCabinetException, BinderException {
		// Without bulk-operation permission this throws ActionErrorException before any status is
		// read.
		BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(updAccount);
		if(!authorityChecker.isBulkOperationEnabled()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		BinderLumpUpdateListener listener = new BinderLumpUpdateListener(binder, session);
		int[] status = listener.loadStatus();
		// status is {elapsed ms, count, total}. For example "4000,40,100" means a run is still
		// active, so this returns false. A finished "9000,100,100", or a missing or stale file
		// (null), lets a new run start.
		if(status != null && status[1] != status[2]) {
			return false;
		}
		// IPアドレス取得
		HttpServletRequest request = SessionValidator.getRequestContext();
		LumpUpdate lumpUpdate = new LumpUpdate();
		// The remote address is null when there is no request context.
		lumpUpdate.update(binder, changedItems, session, request==null?null:request.getRemoteAddr(), updAccount, listener);
		return true;
	}

	/**
	 * レコードの一括更新を行う.
	 * @param binder 更新対象Binder
	 * @param changedItems 変更対象の項目
	 * @param session セッション
	 * @param updAccount 更新担当者
	 * @param recordIds 対象のレコードIDリスト
	 * @return true:実行可能 false:実行不可能
	 * @throws SmartCabinetException
	 * @throws BinderException
	 */
	public boolean update(Binder binder, Set<FormItem> changedItems, Session session, Account updAccount, List<Long> recordIds) throws SmartCabinetException, BinderException {
		BinderLumpUpdateListener listener = new BinderLumpUpdateListener(binder, session);
		int[] status = listener.loadStatus();
		if(status != null && status[1] != status[2]) {
			return false;
		}
		// IPアドレス取得
		HttpServletRequest request = SessionValidator.getRequestContext();
		LumpUpdate lumpUpdate = new LumpUpdate();
		lumpUpdate.update(binder, changedItems, session, request==null?null:request.getRemoteAddr(), updAccount, listener, recordIds);
		return true;
	}

	/**
	 * Running means a status file under three minutes old whose count differs from its total.
	 */
	public boolean isRunning(Binder binder, Session session) {
		int[] st = status(binder, session);
		if(st != null && st[1] != st[2])
			return true;
		return false;
	}
	/**
	 * Returns {elapsed ms, count, total}, or null when the file is missing, stale, unreadable or
	 * malformed.
	 */
	public int[] status(Binder binder, Session session) {
		return new BinderLumpUpdateListener(binder, session).loadStatus();
	}

	public Date getLastModified(Binder binder, Session session) {
		return new BinderLumpUpdateListener(binder, session).getLastUpdateDate();
	}

	public List<LumpUpdateError> getErrors(Binder binder, Session session) {
		return new BinderLumpUpdateListener(binder, session).loadErrors();
	}

	public boolean hasResult(Binder binder, Session session) {
		return new BinderLumpUpdateListener(binder, session).hasResult();
	}

	public class BinderLumpUpdateListener implements LumpUpdateListener {
		private final Log log = LogFactory.getLog(BinderLumpUpdateListener.class);

		private final ReadWriteLock lock;
		private final String statusFilename;
		private final File statusFile;
		private final String errFilename;
		private final File errFile;
		private final Binder binder;

		/**
		 * session must not be null. Both file paths sit in the session's temporary directory and
		 * end with the binder id.
		 */
		protected BinderLumpUpdateListener(Binder _binder, Session session) {
			this.statusFilename = getStatusFilename(session.getTemporaryDirname(), _binder.getId());
			this.statusFile = new File(statusFilename);
			this.errFilename = getErrorFilename(session.getTemporaryDirname(), _binder.getId());
			this.errFile = FileUtil.getSafeFile(errFilename);
			this.lock = Application.getHibikiApplication().getLockManager().getLock(statusFilename);
			this.binder = _binder;
		}
		private String getStatusFilename(String directoryName, long binderId) {
			StringBuilder sb = new StringBuilder(directoryName);
			if("lumpUpdateCounter".equals(func))
				sb.append("/brd-lump-update-counter.");
			else
				sb.append("/brd-lump-update.");
			sb.append(binderId);
			return sb.toString();
		}
		private String getErrorFilename(String directoryName, long binderId) {
			StringBuilder sb = new StringBuilder(directoryName);
			if("lumpUpdateCounter".equals(func))
				sb.append("/brd-lump-update-counter-error.");
			else
				sb.append("/brd-lump-update-error.");
			sb.append(binderId);
			return sb.toString();
		}
		public Binder getBinder() {
			return binder;
		}
		@Override
		public void onStart(int numRecords) {
			// Writes "0,0,n" and deletes the previous error file, so errors from an earlier run
			// are not shown.
			saveStatus(0, 0, numRecords);
			clearError();
		}
		@Override
		public void onBeforeProcess(long time, int count, int numRecords, long recordId) {
		}
		@Override
		public void onAfterProcess(long time, int count, int numRecords, long recordId) {
			saveStatus(time, count, numRecords);
		}
		/**
		 * Only ActionErrorException messages are recorded; all other throwables are ignored.
		 */
		@Override
		public void onError(long time, long recordId, int itemId, Throwable e) {
			if(e != null && e instanceof ActionErrorException) {
				addError(new LumpUpdateError(recordId, itemId, ((ActionErrorException)e).getMessage()));
			}
		}
		@Override
		public void onFinish(long time, int numRecords) {
			saveStatus(time, numRecords, numRecords);
		}
		/**
		 * With the status file deleted, hasResult becomes false. loadStatus also returns null,
		 * because a missing file reports lastModified 0, older than three minutes.
		 */
		@Override
		public void onAbort(int reasonCode) {
			try {
				try {
					lock.lock();
					statusFile.delete();
				} finally {
					lock.unlock();
				}
			} catch (InterruptedException e) {
			}
		}
		/**
		 * For example saveStatus(1200, 3, 10) writes "1200,3,10".
		 */
		private void saveStatus(long time, long count, long numRecords) {
			saveStatus(String.valueOf(time) + "," + String.valueOf(count) + "," + String.valueOf(numRecords));
		}
		/**
		 * Anything older than 180000 ms is treated as absent. Because the file is rewritten after
		 * each record, one record taking longer than three minutes makes an active run look idle.
		 * A non-numeric token throws NumberFormatException to the caller.
		 */
		private int[] loadStatus() {
			if(statusFile.lastModified() < System.currentTimeMillis() - (1000*60*3)) {
				if(log.isWarnEnabled())
					log.warn(statusFile.getAbsolutePath() + " is maybe expired.");
				return null;
			}
			String line = readStatusFirstLine();
			if(line == null)
				return null;
			String[] token = line.split(",");
			if(token != null && token.length == 3) {
				int[] result = new int[3];
				result[0] = Integer.parseInt(token[0]);
				result[1] = Integer.parseInt(token[1]);
				result[2] = Integer.parseInt(token[2]);
				return result;
			}
			return null;
		}
		/**
		 * Returns null for a missing file, an empty file, an IO error or an interrupt while
		 * waiting for the lock.
		 */
		private String readStatusFirstLine() {
			String result = null;
			try {
				FileReader freader = null;
				BufferedReader bufreader = null;
				try {
					lock.lock();
					freader = new FileReader(statusFile);
					bufreader = new BufferedReader(freader);
					result = bufreader.readLine();
				} finally {
					if(bufreader != null)
						bufreader.close();
					if(freader != null)
						freader.close();
				    lock.unlock();
				}
			} catch (InterruptedException e) {
				result = null;
			} catch (IOException e) {
				result = null;
			}
			return result;
		}
		/**
		 * Opened without append, so the file holds only the latest status line.
		 */
		private void saveStatus(String msg) {
			try {
				FileOutputStream fout = null;
				try {
					lock.lock();
					fout = new FileOutputStream(statusFile);
					fout.write(msg.getBytes("UTF-8"));
					fout.flush();
				} finally {
					try {
						if(fout != null)
							fout.close();
					} finally {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		/**
		 * Checks existence only, with no age check unlike loadStatus, so a finished or stale
		 * status still counts as a result.
		 */
		public boolean hasResult() {
			return statusFile.exists();
		}
		/**
		 * Deleted without taking the lock.
		 */
		private void clearError() {
			errFile.delete();
		}
		/**
		 * Appends one line. The message may contain commas, because loadErrors splits each line
		 * into at most three parts.
		 */
		private void addError(LumpUpdateError err) {
			try {
				FileOutputStream fout = null;
				try {
					lock.lock();
					fout = new FileOutputStream(errFile, true);
					StringBuffer buf = new StringBuffer();
					buf.append(err.getRecordId());
					buf.append(",");
					buf.append(err.getItemId());
					buf.append(",");
					buf.append(err.getError());
					buf.append("\n");
					fout.write(buf.toString().getBytes("UTF-8"));
					fout.flush();
				} finally {
					try {
						if(fout != null)
							fout.close();
					} finally {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		private Date getLastUpdateDate() {
			try {
				try {
					lock.lock();
					if(statusFile.exists())
						return new Date(statusFile.lastModified());
				} finally {
				    if (lock != null)
				    	lock.unlock();
				}
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
			return null;
		}
		/**
		 * Returns an empty list when there is no error file or reading fails.
		 */
		private List<LumpUpdateError> loadErrors() {
			List<LumpUpdateError> errors = new ArrayList<LumpUpdateError>();
			try {
				FileInputStream fileInputStream = null;
				InputStreamReader inputStreamReader = null;
				BufferedReader bufreader = null;
				try {
					lock.lock();
					if (errFile.exists()) {
						fileInputStream = new FileInputStream(errFile);
						inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
						bufreader = new BufferedReader(inputStreamReader);
						String line = null;
						int i = 0;
						while((line = bufreader.readLine()) != null) {
							i++;
							if(i >= 100) {
								errors.add(new LumpUpdateError(0,0, null));
								break;
							}
							String[] tokens = line.split(",", 3);
							try {
								long recordId = Long.parseLong(tokens[0]);
								int itemId = Integer.parseInt(tokens[1]);
								String errorMessage = tokens[2];
								errors.add(new LumpUpdateError(recordId, itemId, errorMessage));
							} catch (Exception e) {
								log.fatal(e.getMessage(), e);
							}
						}
					}
				} finally {
					if(bufreader != null)
						bufreader.close();
					if(inputStreamReader != null)
						inputStreamReader.close();
					if(fileInputStream != null)
						fileInputStream.close();
				    lock.unlock();
				}
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			return errors;
		}
	}

	/**
	 * Uses the current request session instead of taking one as a parameter, with the same
	 * permission and in-progress checks. Returns true even when LumpUpdateCounter.update starts
	 * nothing because the cabinet or counter item is null; exceptions from preparing the run
	 * propagate.
	 */
	public boolean updateCounter(Binder binder, CounterItem counterItem, Account updAccount, LumpUpdateCounter.UpdateCounterPolicy policy) throws Exception {
		BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(updAccount);
		if(!authorityChecker.isBulkOperationEnabled()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		Session session = SessionValidator.getRequestSession();
		BinderLumpUpdateListener listener = new BinderLumpUpdateListener(binder, session);
		int[] status = listener.loadStatus();
		if(status != null && status[1] != status[2]) {
			return false;
		}
		// IPアドレス取得
		HttpServletRequest request = SessionValidator.getRequestContext();
		LumpUpdateCounter lumpUpdateCounter = new LumpUpdateCounter();
		lumpUpdateCounter.update(binder, counterItem, session, request==null?null:request.getRemoteAddr(), updAccount, listener, policy);
		return true;
	}
}
