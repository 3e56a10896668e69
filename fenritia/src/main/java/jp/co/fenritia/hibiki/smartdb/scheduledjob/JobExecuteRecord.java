/*
 * Holds one execution of a scheduled job: its ids, queue and run status, scheduled, start,
 * progress, heartbeat and end times, result, working data and registering account. Many fields
 * have a plain setter plus an overload that converts text: dates through DateUtil, enums by
 * constant name, and JSON through JSONObject.fromString. The registering account also has an int
 * overload that is looked up through the account manager. The remaining methods turn the record
 * into display text: elapsed time, a progress percentage, a colored result label and a link to the
 * record's history page.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * スケジュールジョブ実行記録
 */
public class JobExecuteRecord {
	/**
	 * ID
	 */
	private long id;
	/**
	 * スケジュールID
	 */
	private long jobScheduleId;
	/**
	 * ジョブID
	 */
	private long jobId;
	/**
	 * ジョブ名
	 */
	private String jobName;
	/**
	 * 実行状態（0:キュー待ち, 1:キューイング済み, 2:実行中, 3:実行終了）
	 */
	public enum ExecuteStatus {
		/**
		 * The numbers in the comment above match declaration order. setStatus(String) resolves by
		 * constant name instead, so renaming a constant breaks any text passed to it.
		 */
		QUEUING, DEQUEUED, PROCESSING, FINISHED;
	}
	/**
	 * 実行状態
	 */
	private ExecuteStatus status = ExecuteStatus.QUEUING;
	/**
	 * 実行予定日
	 */
	private Date scheduledFireDate;
	/**
	 * 開始日
	 */
	private Date startDate;
	/**
	 * 進捗更新日
	 */
	private Date progressUpdateDate;
	/**
	 * 進捗値
	 */
	private int progressValue;
	/**
	 * 進捗最大値
	 */
	private int progressMax;
	/**
	 * ハートビート更新日
	 */
	private Date heartbeatUpdateDate;
	/**
	 * 実行サーバIP
	 */
	private String hostIP;
	/**
	 * 終了日
	 */
	private Date endDate;
	/**
	 * 実行結果（0：成功, 1:失敗, 2:スキップ, 3:無反応, 4：サーバー停止, 5:タイムアウト）
	 */
	public enum ExecuteResult {
		/**
		 * getResultLabel appends the constant name to a message key, so renaming a constant also
		 * needs a matching message entry.
		 */
		SUCCESS, FAIL, SKIP, NO_REACTION, SERVER_SHUTDOWN, TIMEOUT
	}
	/**
	 * 実行結果
	 */
	private ExecuteResult resultCode;
	/**
	 * ジョブ実行中の業務データ
	 */
	private JSONObject data;
	/**
	 * 登録ユーザー
	 */
	private Account regAccount;
	/**
	 * 登録日
	 */
	private Date regDate;
	/**
	 * ジョブタイプ
	 */
	private String jobType;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getJobScheduleId() {
		return jobScheduleId;
	}
	public void setJobScheduleId(long jobScheduleId) {
		this.jobScheduleId = jobScheduleId;
	}
	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public ExecuteStatus getStatus() {
		return status;
	}
	public void setStatus(ExecuteStatus status) {
		this.status = status;
	}
	public void setStatus(String status) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		this.status = ExecuteStatus.valueOf(status);
	}
	public Date getScheduledFireDate() {
		return scheduledFireDate;
	}
	public void setScheduledFireDate(Date scheduledFireDate) {
		this.scheduledFireDate = scheduledFireDate;
	}
	public void setScheduledFireDate(String scheduledFireDate) {
		this.scheduledFireDate = DateUtil.parseDateString(scheduledFireDate);
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = DateUtil.parseDateString(startDate);
	}
	public int getProgressValue() {
		return progressValue;
	}
	public void setProgressValue(int progressValue) {
		this.progressValue = progressValue;
	}
	public int getProgressMax() {
		return progressMax;
	}
	public void setProgressMax(int progressMax) {
		this.progressMax = progressMax;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = DateUtil.parseDateString(endDate);
	}
	public ExecuteResult getResultCode() {
		return resultCode;
	}
	public void setResultCode(ExecuteResult resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultCode(String resultCode) {
		// A null or empty string leaves the current result unchanged rather than clearing it. A
		// non-empty unknown name throws IllegalArgumentException.
		if(!StringUtils.isEmpty(resultCode))
			this.resultCode = ExecuteResult.valueOf(resultCode);
	}
	public JSONObject getData() {
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
	public void setData(String data) {
		// Parses the text into a new JSONObject that replaces any previous data.
		this.data = JSONObject.fromString(data);
	}
	public Account getRegAccount() {
		return regAccount;
	}
	public void setRegAccount(Account regAccount) {
		this.regAccount = regAccount;
	}
	public void setRegAccount(int regAccount) {
		try{
			// Any failure in the lookup is swallowed, so regAccount keeps its previous value,
			// which may be null.
			this.regAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(regAccount);
		}catch(Exception e){/*何もしない*/}
	}
	public Date getRegDate() {
		return regDate;
	}
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}
	public void setRegDate(String regDate) {
		this.regDate = DateUtil.parseDateString(regDate);
	}
	public Date getHeartbeatUpdateDate() {
		return heartbeatUpdateDate;
	}
	public void setHeartbeatUpdateDate(Date heartbeatUpdateDate) {
		this.heartbeatUpdateDate = heartbeatUpdateDate;
	}
	public void setHeartbeatUpdateDate(String heartbeatUpdateDate) {
		this.heartbeatUpdateDate = DateUtil.parseDateString(heartbeatUpdateDate);
	}

	public Date getProgressUpdateDate() {
		return progressUpdateDate;
	}
	public void setProgressUpdateDate(Date progressUpdateDate) {
		this.progressUpdateDate = progressUpdateDate;
	}

	public void setProgressUpdateDate(String progressUpdateDate) {
		this.progressUpdateDate = DateUtil.parseDateString(progressUpdateDate);
	}
	public String getHostIP() {
		return hostIP;
	}
	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}
	
	/**
	 * 実行履歴のURLを取得
	 * @return
	 */
	public String getExecuteHistoryUrl(){
		String contextUrl = Application.getHibikiApplication().getConfigurations()
				.getSystemConfig().getContextUrl();
		
		// The context URL is joined with no separator, so it must already end with a slash. For id
		// 42 this gives "<contextUrl>JobExecuteHistory.do?func=history&recordId=42".
		String historyUrl = "%sJobExecuteHistory.do?func=history&recordId=%d";
		return String.format(historyUrl,contextUrl,id);
	}
	public String getJobType() {
		return jobType;
	}
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	
	/**
	 * 所用時間の文字列を取得
	 * @return
	 */
	public String getCostTimeString(){
		if(endDate == null || startDate == null)
			return "";
		// Elapsed milliseconds are split by integer division. For example, 125500 ms gives minutes
		// 2 and seconds 5, shown as "2<minute unit>5<second unit>".
		long time = endDate.getTime() - startDate.getTime();
		long minutes = time/1000/60;
		long seconds = time/1000%60;
		// The unit labels come from the ScheduledJob message resources, so the text follows the
		// configured locale.
		HibikiMessageTool msgTool = new HibikiMessageTool();
		String unitMinute = msgTool.get("ScheduledJob.job.history.costTime.minute", "ScheduledJob");
		String unitSecond = msgTool.get("ScheduledJob.job.history.costTime.second", "ScheduledJob");
		
		// Under one minute only seconds are shown, and a zero count is shown as 1. For example,
		// 400 ms gives "1<second unit>".
		if(minutes > 0)
			return String.format("%d%s%d%s",minutes,unitMinute,seconds,unitSecond);
		else
			return String.format("%d%s",seconds>0?seconds:1,unitSecond);
	}
	
	/**
	 * 進捗状態の文字列を取得
	 * @return
	 */
	public String getProgressString(){
		// With no start date the job has not begun, so no progress is shown even if progress
		// values were set.
		if(startDate == null){
			return "";
		}
		// A zero maximum would make the division below yield NaN or Infinity, so it is reported as
		// 0%.
		if(progressMax == 0){
			return "0%";
		}
		// The percentage is floored, then rounded to a long; for example, 2 of 3 gives 66.66 and
		// then "66%". The value is not clamped, so progress above the maximum shows more than
		// 100%.
		return Math.round(Math.floor(progressValue * 1.0 / progressMax*100 )) + "%";
	}
	/**
	 * 実行結果の文字列を取得
	 * @return
	 */
	public String getResultLabel(){
		if(resultCode == null){
			return "";
		}
		
		String color = "black";
		
		// Every result other than SUCCESS, including SKIP, is shown in red.
		if(!ExecuteResult.SUCCESS.equals(resultCode)){
			color = "red";
		}
		HibikiMessageTool msgTool = new HibikiMessageTool();
		// The key ends in the enum name, for example
		// "ScheduledJob.job.history.columnTitle.finishType.TIMEOUT". The result is an HTML
		// fragment.
		return String.format("<span style='color:%s;'>%s</span>", color,msgTool.get("ScheduledJob.job.history.columnTitle.finishType." + resultCode, "ScheduledJob"));
	}
}
