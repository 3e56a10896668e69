/*
 * Carries the stored attributes of one background job, which the bulk-operation and CSV-export
 * beans extend with their own fields. Most members are plain getters and setters. Only
 * getBinderName and getViewName do work: on every call they look up display names from the binder
 * repository by binderId and viewId. Both lookups catch the checked lookup exceptions, log them at
 * info level and return an empty string, so a missing or unreadable binder or view does not raise
 * those exceptions to the caller.
 */
package jp.co.fenritia.hibiki.smartdb.background.bean;

import java.util.Date;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ジョブ情報を格納するクラス
 */
public class JobBean {

	private static Log log = LogFactory.getLog(BulkOperationBean.class);

	private long jobId;
	private int jobType;
	private int appKey;
	private long binderId;
	private int viewId;
	private int accountId;
	private int status;
	/**
	 * Both delete flags start at 0 for a newly created bean, and the copying constructor of
	 * BulkOperationBean leaves them at that default.
	 */
	private int historyDelFlag = 0;
	private Date initTime;
	private Date beginTime;
	private Date endTime;
	private String operationFilePath;
	private String serverHostName;
	private long totalCount;
	private int executeTimes;
	private String title;
	private String description;
	private String errorMsg;
	private int delFlag = 0;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
	public long getBinderId() {
		return binderId;
	}
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}
	public int getAccountId() {
		return accountId;
	}
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public Date getInitTime() {
		return initTime;
	}
	public void setInitTime(Date initTime) {
		this.initTime = initTime;
	}
	public Date getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public String getOperationFilePath() {
		return operationFilePath;
	}

	public void setOperationFilePath(String operationFilePath) {
		this.operationFilePath = operationFilePath;
	}

	public String getServerHostName() {
		return serverHostName;
	}

	public void setServerHostName(String serverHostName) {
		this.serverHostName = serverHostName;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	public int getViewId() {
		return viewId;
	}

	public void setAppKey(int appKey) {
		this.appKey = appKey;
	}

	public int getAppKey() {
		return appKey;
	}

	/**
	 * Loads the binder afresh on every call, with no caching, and returns its name. A null binder
	 * and a BinderException are both logged and turned into an empty string, so an empty result
	 * cannot tell a missing binder from a failed load.
	 */
	public String getBinderName() {
		try {
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			if(binder == null){
				log.info("Not found binder id:" + binderId);
				return "";
			}
			return binder.getName();
		} catch (BinderException e) {
			log.info("Failed load binder id:" + binderId);
			return "";
		}
	}

	/**
	 * Resolves the view name in two steps. First it loads the binder by binderId, then it loads
	 * table view viewId through the TableViewFactory of the binder's smart cabinet manager. Every
	 * way out yields an empty string: binder not found, view not found, BinderException or
	 * SmartCabinetException. The found cases return directly, while the two exceptions are logged
	 * and fall through to the shared return at the end.
	 */
	public String getViewName() {
		try {
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			if(binder == null){
				log.info("Not found binder id:" + binderId);
				return "";
			}
			SmartCabinet cabinet = binder.getSmartCabinet();
			TableViewFactory tvf = cabinet.getManager().getTableViewFactory();
			TableView tv = tvf.load(cabinet, viewId);
			if(tv == null){
				log.info("Not found view id:" + viewId);
				return "";
			}
			return tv.getName();
		} catch (BinderException e) {
			log.info("Failed load binder id:" + binderId);
		} catch (SmartCabinetException e) {
			log.info("Failed load view id:" + viewId);
		}
		return "";
	}

	public int getExecuteTimes() {
		return executeTimes;
	}

	public void setExecuteTimes(int executeTimes) {
		this.executeTimes = executeTimes;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public long getJobId() {
		return jobId;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getDelFlag() {
		return delFlag;
	}

	public void setDelFlag(int delFlag) {
		this.delFlag = delFlag;
	}

	public int getHistoryDelFlag() {
		return historyDelFlag;
	}

	public void setHistoryDelFlag(int historyDelFlag) {
		this.historyDelFlag = historyDelFlag;
	}
}
