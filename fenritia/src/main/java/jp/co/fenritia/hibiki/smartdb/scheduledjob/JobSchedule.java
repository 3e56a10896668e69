/*
 * Holds one scheduled job's settings: its own identity and enabled flag, the job it runs (loaded
 * lazily by id), cron timing properties, a validity period and completion-mail options. A schedule
 * edited in a form is filled by parseHttpParameters and then checked by validate, which returns
 * messages keyed by the form property they concern. The cron, period and mail settings are
 * converted to JSON by getProps and rebuilt from it by setProps. getCronExpression turns the cron
 * properties into an expression string, isValid combines the schedule's and job's enabled flags
 * with the period, and getMailRecipients resolves the chosen recipient types into accounts and raw
 * addresses.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.helper.CronExpressionUtil;
import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.admin.JobSchedulePermission;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

/**
 * スケジュールに関するエンティティ
 *
 */
public class JobSchedule {
	/** メッセージリソースバンドルのプロパティファイル名 */
	public static final String ScheduledJob = "ScheduledJob";
	/** スケジュールID*/
	private long id;
	/** スケジュールキー*/
	private String key;
	/** スケジュール名*/
	private String name;
	/** 有効状態*/
	private boolean enabled;

	protected int category;
	/**
	 * Trimmed from the request by parseHttpParameters; validate rejects a UTF-8 length above 2000.
	 */
	protected String description;

	/** ジョブID*/
	private long jobId;
	/** ジョブ名*/
	private String jobName;
	/** ジョブのキー*/
	private String jobKey;
	/** ジョブタイプ*/
	private String jobType;
	/** ジョブの有効状態*/
	private boolean jobEnabled;
	/** ジョブのバインダID*/
	private long jobBinderId;
	/** ジョブ削除状態*/
	private int jobDelFlag;

	/** スケジュールの有効期間 開始*/
	private Date validStartDate;
	/** スケジュールの有効期間 終了*/
	private Date validEndDate;
	/** スケジュールの有効期間 開始日*/
	private DateSelector validStartDateSelector;
	/** スケジュールの有効期間 終了日*/
	private DateSelector validEndDateSelector;
	/** Cron 式のプロパティ*/
	private CronProperties cronProperties = new CronProperties("dayOfMonth");
	/** スケジュールのプライオリティ*/
	private int priority;
	/** Misfire と判定される遅延*/
	private int misfireThreshold;
	/** 更新日時 */
	private Date updDate;
	/** 更新アカウント */
	private Account updAccount;
	/** 登録日時 */
	private Date regDate;
	/** 登録アカウント */
	private Account regAccount;

	/** 成功時に通知するかどうか */
	private boolean sendSuccessMail = false;
	/** 失敗時に通知するかどうか */
	private boolean sendFailMail = true;

	/**
	 * Values that may appear in recipientsTypes; each selects one recipient source in
	 * getMailRecipients and decides which extra array is parsed, validated and put into or read
	 * from JSON.
	 */
	private static final String recipients_updAccount = "updAccount";
	private static final String recipientsType_scheduleAdmin = "scheduleAdmin";
	private static final String recipientsType_specifiedRecipients = "specifiedRecipients";
	private static final String recipientsType_specifiedMailAddresses = "specifiedMailAddresses";

	/** 成功・失敗通知を受け取る人の種別 */
	private String[] recipientsTypes = {recipients_updAccount};
	/** 成功・失敗通知を受け取る人 個別に選択する人のアカウントID */
	private int[] specifiedRecipientsMids = new int[]{};
	/** 成功・失敗通知を受け取る人 メールアドレス */
	private String[] specifiedMailAddressesStrings = new String[]{};

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean editable;
	/** ジョブ*/
	private AbstractJob job;
	/** ジョブがロード済みかのフラグ*/
	private boolean jobLoaded = false;
	/** 実行ステータス*/
	private String executeStatus;
	/**
	 * ジョブを取得する
	 * @return ジョブ
	 */
	public AbstractJob getJob() {
		// jobLoaded is set even when loadJob returns null, so a missing job is looked up once; a
		// jobId of zero or less returns the current field without loading. The cached job is kept
		// after the first load, so a later setJobId does not change what this returns.
		if(jobId > 0 && !jobLoaded) {
			job = JobDAO.loadJob(jobId);
			jobLoaded = true;
		}
		return job;
	}


	/**
	 * ジョブ実行完了の通知先取得
	 *
	 */
	public Recipients getMailRecipients(){
		// Each recipient type adds its source independently, so several types can be combined in
		// one result.
		Recipients recipients = new Recipients();
		if(JobUtil.contains(recipientsTypes, recipients_updAccount)) {
			recipients.add(updAccount);
		}
		if(JobUtil.contains(recipientsTypes, recipientsType_scheduleAdmin)) {
			// A failure looking up admin-role accounts is swallowed; the result then simply holds
			// no admins.
			try{
				recipients.addAll(JobSchedulePermission.getAdminRoleAccounts());
			} catch(Exception ignore) {
			}
		}
		if(JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
			recipients.addAll(specifiedRecipientsMids);
		}
		if(JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
			recipients.addAll(specifiedMailAddressesStrings);
		}
		return recipients;
	}

	/**
	 * 入力パラメータを解析して、その結果をこのスケジュールにセットする。
	 * @param req 追加中のスケジュール情報の入力パラメータ
	 */
	public void parseHttpParameters(HttpServletRequest req) {
		// Long.parseLong throws NumberFormatException on a missing or non-numeric value, so
		// schedule.id must always be sent; validate treats 0 as a schedule not yet saved.
		id = Long.parseLong(req.getParameter("schedule.id"));
		name = StringUtils.trim(req.getParameter("schedule.name"));
		key = StringUtils.trim(req.getParameter("schedule.key"));
		description = StringUtils.trim(req.getParameter("schedule.description"));
		// Boolean.parseBoolean yields false for null or any text other than "true" (case ignored),
		// so an absent checkbox means disabled.
		enabled = Boolean.parseBoolean(req.getParameter("schedule.enabled"));

		validStartDateSelector = DateSelector.parseHttpParameters(req, "validStartDateSelector", 0, false);
		validEndDateSelector = DateSelector.parseHttpParameters(req, "validEndDateSelector", 1, false);
		// 時刻指定のない終了日は翌日にずらす
		if(validEndDateSelector != null && validEndDateSelector.getSelectedYear() > 1900 && validEndDateSelector.isValid()
				&& validEndDateSelector.getSelectedHour() < 0 && validEndDateSelector.getSelectedDate() != null) {
			validEndDateSelector.setSelectedDate(new Date(validEndDateSelector.getSelectedDate().getTime() + 86400000L));
		}
		if(validStartDateSelector != null) {
			// A null selector leaves the previously held date unchanged rather than clearing it.
			validStartDate = validStartDateSelector.getSelectedDate();
		}
		if(validEndDateSelector != null) {
			validEndDate = validEndDateSelector.getSelectedDate();
		}

		sendSuccessMail = Boolean.parseBoolean(req.getParameter("schedule.sendSuccessMail"));
		sendFailMail = Boolean.parseBoolean(req.getParameter("schedule.sendFailMail"));
		// Recipient settings are read only when some mail is enabled; otherwise recipientsTypes
		// and the arrays keep their current values. getParameterValues returns null when nothing
		// is checked, which validate then reports as an empty recipient list.
		if(sendSuccessMail || sendFailMail){
			recipientsTypes = req.getParameterValues("schedule.recipientsTypes");
			if(JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
				String[] strMids = req.getParameterValues("schedule.specifiedRecipientsMids");
				if(strMids != null) {
					specifiedRecipientsMids = new int[strMids.length];
					for(int i=0; i<strMids.length; i++) {
						// Integer.parseInt throws NumberFormatException on any non-numeric account
						// id.
						specifiedRecipientsMids[i] = Integer.parseInt(strMids[i]);
					}
				}
			}
			if(JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
				specifiedMailAddressesStrings = req.getParameterValues("schedule.specifiedMailAddressesStrings");
				// Replaced with an empty array so the length checks in validate and the JSON
				// conversion in getProps see no null.
				if(specifiedMailAddressesStrings == null){
					specifiedMailAddressesStrings = new String[0];
				}
			}
		}
		String jobIdStr = req.getParameter("schedule.jobId");
		// A missing or empty job id leaves jobId as it was, 0 on a fresh object, which validate
		// reports as no job.
		if(!StringUtils.isEmpty(jobIdStr)) {
			jobId = Long.parseLong(jobIdStr);
		}
	}

	/**
	 * ユーザー追加中のスケジュールに対して、入力チェックを実行し、エラーがあった場合に、ActionMessages として返す。
	 * @return 処理後のActionMessages
	 * @throws Exception 例外
	 */
	public ActionMessages validate() throws Exception {
		// Every check adds to this collection instead of stopping, so all input errors are
		// returned together, each under the form property it belongs to.
		ActionMessages messages = new ActionMessages();

		if(StringUtils.isEmpty(name)) {
			messages.add("schedule.name", new HibikiActionMessage("ScheduledJob.schedule.message.name.empty", ScheduledJob));
		}else if(StringUtil.getUtf8Length(name) > 480) {
			messages.add("schedule.name", new HibikiActionMessage("ScheduledJob.schedule.message.name.tooLong", ScheduledJob));
		}
		if(!StringUtils.isEmpty(key)){
			try{
				// checkKey's return value replaces the key. Its errors come as an
				// IllegalArgumentException whose cause is an ActionErrorException, which carries
				// the message key, bundle and values; a cause of any other type adds no message.
				key = CABHelper.checkKey(key);
			}catch(IllegalArgumentException e){
				Throwable cause = e.getCause();
				if(cause instanceof ActionErrorException){
					ActionErrorException aee = (ActionErrorException)cause;
					messages.add("schedule.key", new HibikiActionMessage(aee.getKey(), aee.getBundle(), aee.getValues()));
				}
			}
			// The duplicate check runs even if checkKey failed. A schedule found by the key counts
			// as a duplicate when this one is new (id 0) or has another id: editing id 5 and
			// finding id 5 passes, while finding id 7 is an error.
			JobSchedule jobSchedule = JobScheduleDAO.loadSchedule(key);
			if(jobSchedule!=null&&(id==0||id!=jobSchedule.getId())){
				messages.add("schedule.key", new HibikiActionMessage("ScheduledJob.schedule.message.key.duplicated", ScheduledJob));
			}
		}

		if(description != null && StringUtil.getUtf8Length(description) > 2000) {
			messages.add("schedule.description", new HibikiActionMessage("ScheduledJob.schedule.message.description.tooLong", ScheduledJob));
		}

		String scheduleType = cronProperties.getScheduleType();
		// Weekly timing needs its days of the week and monthly timing needs its months; other
		// schedule types need neither here.
		if("weekly".equals(scheduleType) && cronProperties.getDayOfWeeks() == null){
			messages.add("schedule.cronProperties.dayOfWeeks", new HibikiActionMessage("BinderNotify.message.mustInput.cronProperties.dayOfWeek" ,"BRD"));
		}else if("monthly".equals(scheduleType) && cronProperties.getMonths() == null) {
			messages.add("schedule.cronProperties.months", new HibikiActionMessage("BinderNotify.message.mustInput.cronProperties.month" ,"BRD"));
		}

		// The non-short-circuit | evaluates both selectors; either failing gives one invalid
		// message, and the start-after-end check runs only when both pass.
		if(!JobUtil.validateDateSelector(validStartDateSelector) | !JobUtil.validateDateSelector(validEndDateSelector)) {
			messages.add("schedule.validDate", new HibikiActionMessage("ScheduledJob.schedule.message.validDate.invalid", ScheduledJob));
		}else if(validStartDate != null && validEndDate != null && validStartDate.after(validEndDate)){
			messages.add("schedule.validDate", new HibikiActionMessage("ScheduledJob.schedule.message.validDate.minMax", ScheduledJob));
		}

		if(sendSuccessMail || sendFailMail){
			if(recipientsTypes == null || recipientsTypes.length == 0){
				messages.add("schedule.recipients", new HibikiActionMessage("ScheduledJob.schedule.message.sendMail.recipients.empty", ScheduledJob));
			}else{
				// specifiedRecipientsMids starts as an empty array, so with that type selected and
				// no ids sent the empty-list message is added.
				if(JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients) && specifiedRecipientsMids.length == 0){
					messages.add("schedule.specifiedRecipientsMids", new HibikiActionMessage("ScheduledJob.schedule.message.sendMail.specifiedRecipientsMids.empty", ScheduledJob));
				}
				if(JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)){
					String property = "schedule.specifiedMailAddressesStrings";
					if(specifiedMailAddressesStrings.length == 0){
						messages.add(property, new HibikiActionMessage("ScheduledJob.schedule.prop.sendMail.recipients.type.specifiedMailAddresses.empty", ScheduledJob));
					}else{
						// Addresses are grouped under the keys "invalid" and "noTrust"; a Guava
						// Multimap returns an empty collection for an absent key, so each isEmpty
						// test is enough. Each group is joined with <BR> into a single message
						// argument.
						Multimap<String, String> map = JobUtil.validateEmails(specifiedMailAddressesStrings);
						Collection<String> invalidMails = map.get("invalid");
						if(!invalidMails.isEmpty()){
							String msgKey = "ScheduledJob.schedule.prop.sendMail.recipients.type.specifiedMailAddresses.invalidEmail";
							messages.add(property, new HibikiActionMessage(msgKey, ScheduledJob, new String[]{Joiner.on("<BR>").join(invalidMails)}));
						}
						Collection<String> noTrustMails = map.get("noTrust");
						if(!noTrustMails.isEmpty()){
							String msgKey = "ScheduledJob.schedule.prop.sendMail.recipients.type.specifiedMailAddresses.noTrustEmail";
							messages.add(property, new HibikiActionMessage(msgKey, ScheduledJob, new String[]{Joiner.on("<BR>").join(noTrustMails)}));
						}
					}
				}
			}
		}

		if(jobId == 0) {
			messages.add("schedule.job", new HibikiActionMessage("ScheduledJob.schedule.prop.job.empty", ScheduledJob));
		} else {
			// Loads the job directly rather than through getJob, so the job cached by getJob is
			// left untouched.
			AbstractJob absJob = JobDAO.loadJob(jobId);
			if(absJob == null) {
				messages.add("schedule.job", new HibikiActionMessage("ScheduledJob.schedule.prop.job.empty", ScheduledJob));
			}
		}

		return messages;
	}

	/**
	 * Both bounds are inclusive and a null bound is open: a start equal to now or an end equal to
	 * now still counts as inside the period.
	 */
	public boolean isInValidPeriod() {
		Date now = new Date();
		return (validStartDate == null || !validStartDate.after(now)) && (validEndDate == null || !validEndDate.before(now));
	}
	/**
	 * CronExpressionを作成する。
	 * @return CronExpressionの文字列
	 */
	public String getCronExpression() {
		// A new CronExpressionUtil is created on every call; the expression is built only from
		// cronProperties.
		final CronExpressionUtil cronExpUtil = new CronExpressionUtil();
		return cronExpUtil.makeCronExpression(cronProperties);
	}

	/**
	 * スケジュールの Cron 式の要素や有効期間、通知設定を Json のデータ構造に変換して返す
	 * @return スケジュールのプロパティを表す Json Object
	 */
	public JSONObject getProps() {
		// Only hour and minute are always written; weekly adds comma-joined days (days 1, 3 and 5
		// become "1,3,5"), and monthly adds its sub-type, the fields that sub-type uses, and the
		// months. setProps reads the same keys.
		JSONObject props = new JSONObject();
		JSONObject cron = new JSONObject();
		cron.put("scheduleType", cronProperties.getScheduleType());
		cron.put("hour", cronProperties.getHour());
		cron.put("minute", cronProperties.getMinute());

		if ("weekly".equals(cronProperties.getScheduleType())) {
			cron.put("day-of-week", Ints.join(",", cronProperties.getDayOfWeeks()));
		} else if ("monthly".equals(cronProperties.getScheduleType())) {
			cron.put("sub-type", cronProperties.getSubType());
			if("dayOfMonth".equals(cronProperties.getSubType())) {
				cron.put("day-of-month", cronProperties.getDayOfMonth());
			}
			if("dayOfNthWeek".equals(cronProperties.getSubType())) {
				cron.put("nth-week", cronProperties.getNthWeek());
				cron.put("day-of-week", Ints.join(",", cronProperties.getDayOfWeeks()));
			}
			cron.put("months", Ints.join(",", cronProperties.getMonths()));
		}
		props.put("cronProperties", cron);
		// Absent dates are left out of the JSON instead of being written as null.
		if (validStartDate != null) {
			props.put("validStartDate", DateUtil.serializeDate(validStartDate));
		}
		if (validEndDate != null) {
			props.put("validEndDate", DateUtil.serializeDate(validEndDate));
		}
		props.put("sendSuccessMail", sendSuccessMail);
		props.put("sendFailMail", sendFailMail);
		// Recipient data is written only when some mail is enabled, matching the condition
		// setProps uses to read it back.
		if(sendSuccessMail || sendFailMail){
			props.put("recipientsTypes", JSONArray.fromArray(recipientsTypes));
			if(JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
				props.put("specifiedRecipientsMids", JSONArray.fromArray(JobUtil.toIntegerArray(specifiedRecipientsMids)));
			}
			if(JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
				props.put("specifiedMailAddressesStrings", JSONArray.fromArray(specifiedMailAddressesStrings));
			}
		}

		return props;
	}

	/**
	 * スケジュールのプロパティを表す Json Object を受け取って解析し、このオブジェクトに入れる。
	 * @param props スケジュールのプロパティを表す Json Object
	 */
	public void setProps(final JSONObject props) {
		// getJSONObject, getString, getInt and getBoolean throw a JSONException when their key is
		// missing, so any key that getProps always writes must be present.
		final JSONObject cron = props.getJSONObject("cronProperties");
		// A fresh CronProperties is built so fields of a previous schedule type do not carry over
		// into the parsed one.
		cronProperties = new CronProperties("dayOfMonth");
		cronProperties.setScheduleType(cron.getString("scheduleType"));
		cronProperties.setHour(cron.getInt("hour"));
		cronProperties.setMinute(cron.getInt("minute"));

		if ("weekly".equals(cronProperties.getScheduleType())) {
			// toIntArray reads back the comma-joined form written by getProps.
			cronProperties.setDayOfWeeks(JobUtil.toIntArray(cron.getString("day-of-week")));
		} else if ("monthly".equals(cronProperties.getScheduleType())) {
			cronProperties.setSubType(cron.getString("sub-type"));
			if("dayOfMonth".equals(cronProperties.getSubType())) {
				cronProperties.setDayOfMonth(cron.getInt("day-of-month"));
			}
			if("dayOfNthWeek".equals(cronProperties.getSubType())) {
				cronProperties.setNthWeek(cron.getInt("nth-week"));
				cronProperties.setDayOfWeeks(JobUtil.toIntArray(cron.getString("day-of-week")));
			}
			cronProperties.setMonths(JobUtil.toIntArray(cron.getString("months")));
		}
		// optString returns an empty string when the key is absent; the resulting date depends on
		// DateUtil.parseDateString.
		validStartDate = DateUtil.parseDateString(props.optString("validStartDate"));
		validEndDate = DateUtil.parseDateString(props.optString("validEndDate"));

		sendSuccessMail = props.getBoolean("sendSuccessMail");
		sendFailMail = props.getBoolean("sendFailMail");
		// When neither mail is enabled, the recipient fields keep their current values.
		if(sendSuccessMail || sendFailMail) {
			recipientsTypes = JobUtil.toStringArray(props.getJSONArray("recipientsTypes"));
			if(JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
				specifiedRecipientsMids = JobUtil.toIntArray(props.getJSONArray("specifiedRecipientsMids"));
			}
			if(JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
				specifiedMailAddressesStrings = JobUtil.toStringArray(props.getJSONArray("specifiedMailAddressesStrings"));
			}
		}
	}


	@Override
	public String toString() {
		// For id 5 and name "Daily" this yields "[JobSchedule#5]Daily".
		return "[JobSchedule#" + id + "]"+name;
	}


	public long getId() {
		return id;
	}
	public void setId(final long id) {
		this.id = id;
	}
	public String getKey() {
		return key;
	}
	public void setKey(final String key) {
		this.key = key;
	}

	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
	public Date getValidStartDate() {
		return validStartDate;
	}
	public void setValidStartDate(final Date validStartDate) {
		this.validStartDate = validStartDate;
	}
	/**
	 * Parses the text with DateUtil.parseDateString, as setProps does for the stored period.
	 */
	public void setValidStartDate(final String validStartDate) {
		this.validStartDate = DateUtil.parseDateString(validStartDate);
	}
	public Date getValidEndDate() {
		return validEndDate;
	}
	public void setValidEndDate(final String validEndDate) {
		this.validEndDate = DateUtil.parseDateString(validEndDate);
	}
	public void setValidEndDate(final Date validEndDate) {
		this.validEndDate = validEndDate;
	}
	public CronProperties getCronProperties() {
		return cronProperties;
	}
	public void setCronProperties(final CronProperties cronProperties) {
		this.cronProperties = cronProperties;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(final int priority) {
		this.priority = priority;
	}
	public int getMisfireThreshold() {
		return misfireThreshold;
	}
	public void setMisfireThreshold(final int misfireThreshold) {
		this.misfireThreshold = misfireThreshold;
	}
	public Date getUpdDate() {
		return updDate;
	}
	public void setUpdDate(final Date updDate) {
		this.updDate = updDate;
	}
	public Account getUpdAccount() {
		return updAccount;
	}
	public void setUpdAccount(final Account updAccount) {
		this.updAccount = updAccount;
	}
	public Date getRegDate() {
		return regDate;
	}
	public void setRegDate(final Date regDate) {
		this.regDate = regDate;
	}
	public Account getRegAccount() {
		return regAccount;
	}
	public void setRegAccount(final Account regAccount) {
		this.regAccount = regAccount;
	}
	public boolean isSendSuccessMail() {
		return sendSuccessMail;
	}
	public boolean isSendFailMail() {
		return sendFailMail;
	}
	public String getName() {
		return name;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public void setSendSuccessMail(final boolean sendSuccessMail) {
		this.sendSuccessMail = sendSuccessMail;
	}
	public void setSendFailMail(final boolean sendFailMail) {
		this.sendFailMail = sendFailMail;
	}
	public int getCategory() {
		return category;
	}

	public void setCategory(final int category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setRegDate(String regDate) {
		this.regDate = DateUtil.parseDateString(regDate);
	}

	/**
	 * A failed account lookup is swallowed and the previous regAccount stays in place.
	 */
	public void setRegAccount(int regAccount) {
		try{
			this.regAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(regAccount);
		}catch(Exception ignore){
		}
	}

	public void setUpdDate(String updDate) {
		this.updDate = DateUtil.parseDateString(updDate);
	}

	/**
	 * A failed account lookup is swallowed and the previous updAccount stays in place.
	 */
	public void setUpdAccount(int updAccount) {
		try{
			this.updAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(updAccount);
		}catch(Exception ignore){
		}
	}

	public String[] getRecipientsTypes() {
		return recipientsTypes;
	}


	public void setRecipientsTypes(final String[] recipientsTypes) {
		this.recipientsTypes = recipientsTypes;
	}

	public int[] getSpecifiedRecipientsMids() {
		return specifiedRecipientsMids;
	}


	public void setSpecifiedRecipientsMids(final int[] specifiedRecipientsMids) {
		this.specifiedRecipientsMids = specifiedRecipientsMids;
	}


	public String[] getSpecifiedMailAddressesStrings() {
		return specifiedMailAddressesStrings;
	}


	public void setSpecifiedMailAddressesStrings(final String[] specifiedMailAddressesStrings) {
		this.specifiedMailAddressesStrings = specifiedMailAddressesStrings;
	}


	public DateSelector getValidStartDateSelector() {
		// Builds the selector from validStartDate on first use only; a later setValidStartDate
		// does not rebuild it.
		if(validStartDateSelector == null) {
			validStartDateSelector = new DateSelector();
			if(validStartDate != null) {
				validStartDateSelector.setSelectedDate(validStartDate);
			}
		}
		return validStartDateSelector;
	}


	public DateSelector getValidEndDateSelector() {
		// Builds the selector from validEndDate on first use only; a later setValidEndDate does
		// not rebuild it.
		if(validEndDateSelector == null) {
			validEndDateSelector = new DateSelector();
			if(validEndDate != null) {
				validEndDateSelector.setSelectedDate(validEndDate);
			}
		}
		return validEndDateSelector;
	}


	public String getJobName() {
		return jobName;
	}


	public void setJobName(String jobName) {
		this.jobName = jobName;
	}


	public String getJobType() {
		return jobType;
	}


	public void setJobType(String jobType) {
		this.jobType = jobType;
	}


	public boolean isJobEnabled() {
		return jobEnabled;
	}


	public void setJobEnabled(boolean jobEnabled) {
		this.jobEnabled = jobEnabled;
	}


	public String getJobKey() {
		return jobKey;
	}


	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}


	public boolean isValid() {
		// True only when the schedule and its job are both enabled and the current time lies
		// within the validity period.
		return enabled && jobEnabled && isInValidPeriod();
	}


	public String getExecuteStatus() {
		return executeStatus;
	}


	public void setExecuteStatus(String executeStatus) {
		this.executeStatus = executeStatus;
	}


	public long getJobBinderId() {
		return jobBinderId;
	}


	public void setJobBinderId(long jobBinderId) {
		this.jobBinderId = jobBinderId;
	}


	public boolean isEditable() {
		return editable;
	}


	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getJobDelFlag() {
		return jobDelFlag;
	}

	public void setJobDelFlag(int jobDelFlag) {
		this.jobDelFlag = jobDelFlag;
	}

}
