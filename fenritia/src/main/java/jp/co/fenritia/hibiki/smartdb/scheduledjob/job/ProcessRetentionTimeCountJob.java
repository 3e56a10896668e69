/*
 * Runs a scheduled job that computes process retention-time statistics through
 * RetentionTimeCountUtil.doCount, using the process number, status list, count unit, sub-process
 * flag and start-date range held in fields. setProps and getProps carry these fields through JSON,
 * with the statuses as comma-joined names and an empty end date turned back into null. execute
 * stores the conditions and the resulting ProcessBean in resultData, and it closes the
 * thread-local Hibernate session on both success and error.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.RetentionTimeCountUtil;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans.ProcessBean;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * プロセス滞留時間集計のジョブ
 *
 */
public class ProcessRetentionTimeCountJob extends AbstractJob {
	/** プロセス番号 */
	private int processNumber;
	/** プロセスステータス */
	private List<WfStartedProcess.StartedProcessStatus> processStatusList;
	/** 集計単位 */
	private RetentionTimeCountUtil.CountUnit countUnit;
	/** サブプロセス、ロボット処理集計含むか */
	private boolean inculdeSubProcessCreateRobot;
	/** 集計対象プロセス開始期間(from) */
	private String processStartDateFrom;
	/** 集計対象プロセス開始期間(to) */
	private String processStartDateTo;

	@Override
	public boolean execute(JobExecutionContext context) {
        Log log = context.getLog();

        // 実行者アカウントオブジェクトを取得する
        Account executor = null;
        try {
            // As in the other jobs, a lookup exception is logged and kept on the context, and the
            // null check below then ends the run with false.
            executor = Application.getHibikiApplication().getAccountManager().getAccountInstance(context.getExecutor().getId());
        } catch (Exception e) {
            // アカウントを取得できない場合は直下のnullチェックで処理する
            log.error("Failed to look up executor [" + context.getExecutor().getId() + "]", e);
            context.setResultException(e);
        }
        if (executor == null) {
            log.error("Failed to get executor [" + context.getExecutor().getId() + "]");
            return false;
        }

        // resultDataオブジェクトの編集
        JSONObject resultData = new JSONObject();
        // The condition is taken from getProps, which writes an empty string for a null end date.
        resultData.put("condition", getProps());
        // Only the recorded condition receives the current time, serialized in the executor's time
        // zone; startDateTo below is still parsed from the null field.
        if(processStartDateTo == null){
        	resultData.getJSONObject("condition").put("processStartDateTo",DateUtil.serializeDate(new Date(), executor.getTimeZone()));
        }

        context.setResultData(resultData);

        // Both bounds are parsed in the executor's time zone, which is the same zone used for the
        // recorded end date.
        TimeZone tz = executor.getTimeZone();
        java.util.Date startDateFrom = DateUtil.parseDateString(processStartDateFrom, tz);
        java.util.Date startDateTo = DateUtil.parseDateString(processStartDateTo, tz);

        try {
			ProcessBean processBean = RetentionTimeCountUtil.doCount(processNumber, processStatusList, countUnit, inculdeSubProcessCreateRobot, startDateFrom, startDateTo, context);
			// The bean is converted with JSONObject.fromBean so the result template can read it
			// from resultData.
			resultData.put("processBean", JSONObject.fromBean(processBean));
		} catch (Exception e) {
			log.error("Error occurred.Return.",e);
			return false;
		} finally{
			// The session is closed on both the success path and the error path of the count.
			Workflow.closeThreadLocalHibernateSession();
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractJob.Category getCategory() {
		return Category.PROCESS;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject getProps() {
		JSONObject props = super.getProps();
		props.put("processNumber",processNumber);
		// Joiner uses each status's toString, and setProps reads the names back with valueOf, so
		// the round trip depends on toString returning the enum name; for example, two statuses
		// give "A,B" for constants named A and B.
		props.put("processStatusList",Joiner.on(",").join(processStatusList));
		props.put("countUnit",countUnit.toString());
		props.put("inculdeSubProcessCreateRobot",inculdeSubProcessCreateRobot);
		props.put("processStartDateFrom",processStartDateFrom);
		// A null end date is stored as an empty string, and setProps turns it back into null.
		props.put("processStartDateTo",StringUtils.trimToEmpty(processStartDateTo));
		return props;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProps(JSONObject props){
		super.setProps(props);
		this.processNumber = props.getInt("processNumber");
		String statusStr = props.getString("processStatusList");
		this.processStatusList = Lists.newArrayList();
		// A blank status string splits into one empty token, and valueOf then throws
		// IllegalArgumentException.
		for(String status : statusStr.split(",")){
			this.processStatusList.add(WfStartedProcess.StartedProcessStatus.valueOf(status));
		}
		this.countUnit = RetentionTimeCountUtil.CountUnit.valueOf(props.getString("countUnit"));
		this.inculdeSubProcessCreateRobot = props.getBoolean("inculdeSubProcessCreateRobot");
		this.processStartDateFrom = props.getString("processStartDateFrom");
		// trimToNull maps an empty or whitespace-only value to null, which execute treats as an
		// open end date.
		this.processStartDateTo = StringUtils.trimToNull(props.getString("processStartDateTo"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareEdit() throws Exception {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEditVm() {
		// No edit template path is returned for this job.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getResultVm() {
		return "/template/workflow/statistics/retentionTime/listResult.vm";
	}

	public int getProcessNumber() {
		return processNumber;
	}

	public void setProcessNumber(int processNumber) {
		this.processNumber = processNumber;
	}

	public List<WfStartedProcess.StartedProcessStatus> getProcessStatusList() {
		return processStatusList;
	}

	public void setProcessStatusList(
			List<WfStartedProcess.StartedProcessStatus> processStatusList) {
		this.processStatusList = processStatusList;
	}

	public RetentionTimeCountUtil.CountUnit getCountUnit() {
		return countUnit;
	}

	public void setCountUnit(RetentionTimeCountUtil.CountUnit countUnit) {
		this.countUnit = countUnit;
	}

	public boolean isInculdeSubProcessCreateRobot() {
		return inculdeSubProcessCreateRobot;
	}

	public void setInculdeSubProcessCreateRobot(boolean inculdeSubProcessCreateRobot) {
		this.inculdeSubProcessCreateRobot = inculdeSubProcessCreateRobot;
	}

	public String getProcessStartDateFrom() {
		return processStartDateFrom;
	}

	public void setProcessStartDateFrom(String processStartDateFrom) {
		this.processStartDateFrom = processStartDateFrom;
	}

	public String getProcessStartDateTo() {
		return processStartDateTo;
	}

	public void setProcessStartDateTo(String processStartDateTo) {
		this.processStartDateTo = processStartDateTo;
	}
}
