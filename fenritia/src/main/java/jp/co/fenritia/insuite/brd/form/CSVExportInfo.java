/*
 * Carries the settings and working state of one background document export job: its lock, job id,
 * output directory and path, character set, batch sizes, temporary files, account id, a
 * view-or-edit flag and free-form attributes. Callers read and update it through plain accessors,
 * and getAccount resolves the stored id to an Account on demand.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * ドキュメントのバックグラウンドダウンロードの管理クラス
 */
public class CSVExportInfo {

	/**
	 * ジョブ実行中ロック
	 */
	private ReadWriteLock backgroundJoblock;
	
	/**
	 * ジョブID
	 */
	private long jobId;
	
	/**
	 * ディレクトリ
	 */
	private String fileDirectory;
	
	/**
	 * 出力ファイルのパス
	 */
	private String filePath;
	
	/**
	 * 文字セット
	 */
	private String charSet;
	
	/**
	 * 属性マップ
	 */
	private Map<String, Object> attributeMap = new HashMap<String, Object>();
	
	/**
	 * 一時ファイルリスト
	 */
	private List<String> tempFiles = new ArrayList<String>();
	
	/**
	 * アカウントID
	 */
	private int accountId;
	
	/**
	 * ロック更新のレコード数
	 */
	private int lockUpdRecrodNum;
	
	/**
	 * 一時ファイルに分割するドキュメント数
	 */
	private int partitionDocNum = 1000;
	
	/**
	 * ビュー表示用OR編集用の判定
	 */
	private boolean isView;
	
	private static final Log log = LogFactory.getLog(CSVExportInfo.class);
	
	/**
	 * fileDirectory, accountId and isView are not set here; they stay null, 0 and false until
	 * their setters run.
	 */
	public CSVExportInfo(ReadWriteLock backgroundJoblock, long jobId, String filePath, int lockUpdRecrodNum, String charSet) {
		this.backgroundJoblock = backgroundJoblock;
		this.jobId = jobId;
		this.filePath = filePath;
		this.lockUpdRecrodNum = lockUpdRecrodNum;
		this.charSet = charSet;
	}

	public void setBackgroundJoblock(ReadWriteLock backgroundJoblock) {
		this.backgroundJoblock = backgroundJoblock;
	}

	public ReadWriteLock getBackgroundJoblock() {
		return backgroundJoblock;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public long getJobId() {
		return jobId;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setLockUpdRecrodNum(int lockUpdRecrodNum) {
		this.lockUpdRecrodNum = lockUpdRecrodNum;
	}

	public int getLockUpdRecrodNum() {
		return lockUpdRecrodNum;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setAttribute(String key, Object value) {
		// Backed by a HashMap, so a later value for the same key replaces the earlier one and
		// getAttribute returns null for an unknown key.
		this.attributeMap.put(key, value);
	}
	
	public Object getAttribute(String key) {
		return this.attributeMap.get(key);
	}

	public void setFileDirectory(String fileDirectory) {
		this.fileDirectory = fileDirectory;
	}

	public String getFileDirectory() {
		return fileDirectory;
	}

	public void setTempFiles(List<String> tempFiles) {
		// Stores the caller's list itself, so later addTempFile calls append to that list.
		this.tempFiles = tempFiles;
	}
	
	public void addTempFile(String tempFile) {
		this.tempFiles.add(tempFile);
	}

	public List<String> getTempFiles() {
		// Returns the stored list itself, so changes made by the caller are seen by this object.
		return tempFiles;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public Account getAccount() {
		// Fetched from the application's account manager on every call, not cached; any exception
		// is logged with the id and turned into a null return, so callers must handle null.
		AccountManager accountMgr = Application.getHibikiApplication().getAccountManager();
		Account account;
		try {
			account = accountMgr.getAccountInstance(this.accountId);
		} catch (Exception e) {
			log.error("Fail to get account:" + this.accountId, e);
			account = null;
		}
		return account;
	}

	public void setPartitionDocNum(int partitionDocNum) {
		this.partitionDocNum = partitionDocNum;
	}

	public int getPartitionDocNum() {
		// 1000 documents per temporary file unless setPartitionDocNum changes it.
		return partitionDocNum;
	}

	public void setIsView(boolean isView) {
		this.isView = isView;
	}

	public boolean getIsView() {
		return isView;
	}

}
