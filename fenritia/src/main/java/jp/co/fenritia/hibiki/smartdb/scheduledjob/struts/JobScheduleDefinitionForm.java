/*
 * Holds the request state for the schedule screens: the target and copy-source IDs, an edited
 * flag, cron settings, a weekday selection, and the sort and paging state of the list. Cron
 * properties start with schedule type "dayOfMonth". The weekday array is bound separately and
 * reaches the cron properties only through parseCronProperties, so callers run it before reading
 * them.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobSchedule;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.PageBean;

public class JobScheduleDefinitionForm extends _BRDActionForm {
	
	private static final long serialVersionUID = 1L;
	
	private long scheduleId;
	private String func;
	
	// コピーを作成する場合の元のID
	private long copyFromScheduleId;
	
	/**
	 * Starts as an empty string rather than null.
	 */
	private String transactionId = "";
	
	// 複製以降変更があったかどうかチェックする。
	private boolean edited;
	
	// スケジュールのExpressionを保持する。
	private CronProperties cronProperties = new CronProperties("dayOfMonth");

	// Cron定義から設定する
	private int[] dayOfWeeks;
	
	// ジョブ一覧
	private final SortBean sort = new SortBean();
	/**
	 * The sort and page beans are created once per form instance and never replaced; setSort
	 * updates the existing SortBean.
	 */
	private final PageBean<JobSchedule> page = new PageBean<JobSchedule>();
	
	public long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(final long scheduleId) {
		this.scheduleId = scheduleId;
	}
	
	@Override
	public String getFunc() {
		return func;
	}

	@Override
	public void setFunc(final String func) {
		this.func = func;
	}
	
	public long getCopyFromScheduleId() {
		return copyFromScheduleId;
	}

	public void setCopyFromScheduleId(final long copyFromScheduleId) {
		this.copyFromScheduleId = copyFromScheduleId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(final String transactionId) {
		this.transactionId = transactionId;
	}

	public boolean isEdited() {
		return edited;
	}
	
	public void setEdited(final boolean edited) {
		this.edited = edited;
	}
	
	public CronProperties getCronProperties() {
		return cronProperties;
	}

	public void setCronProperties(final CronProperties cronProperties) {
		this.cronProperties = cronProperties;
	}

	/**
	 * The request argument is not read. The weekday array is copied only when the type is
	 * "weekly"; for any other type the cron properties keep whatever weekdays they already had.
	 */
	public void parseCronProperties(final HttpServletRequest request) {
		if ("weekly".equals(cronProperties.getScheduleType())) {
			cronProperties.setDayOfWeeks(dayOfWeeks);
		}
	}

	/**
	 * @return dayOfWeeks
	 */
	public int[] getDayOfWeeks() {
		return dayOfWeeks;
	}

	/**
	 * @param dayOfWeeks セットする dayOfWeeks
	 */
	public void setDayOfWeeks(final int[] dayOfWeeks) {
		this.dayOfWeeks = dayOfWeeks;
	}
	
	public PageBean<JobSchedule> getPage() {
		return page;
	}
	
	public SortBean getSort() {
		return sort;
	}
	
	public void setSort(final String key, final int order) {
		sort.setKey(key);
		sort.setOrder(order);
	}
	
}
