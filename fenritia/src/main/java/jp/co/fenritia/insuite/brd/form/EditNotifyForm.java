/*
 * Holds the settings for editing a binder's notification: the BinderNotify being edited, the
 * record and binder ids, the notify and condition types, the days of the week and a validity
 * period. parseHttpParameters must be called with the request to fill the validity dates and the
 * notify's message types, which the plain setters do not cover. Each time it runs, it replaces
 * both validity fields and the notify's message-type set.
 */
package jp.co.fenritia.insuite.brd.form;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.utils.DateSelector;

public class EditNotifyForm extends _BRDActionForm {
	private static final long serialVersionUID = -7590664351282202949L;

	/** 通知設定 */
	private BinderNotify notify = new BinderNotify();
	private long binderId;
	/** 文章ID */
	private long recordId = 0L;

	/**
	 * Starts as an empty string, so getNotifyType returns "" rather than null before it is set.
	 */
	private String notifyType = new String();
	private int conditionType = 0;

	private String ctx;
	private int[] dayOfWeeks;

	// 期限(開始)
	private DateSelector validityTermBegin = null;
	// 期限(終了)
	private DateSelector validityTermEnd = null;

	private String copyFromNotifyId = null;

	private boolean edited = false;

	private String transactionId = "";

	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public int[] getDayOfWeeks() {
		return this.dayOfWeeks;
	}

	public void setDayOfWeeks(int[] dayOfWeeks) {
		this.dayOfWeeks = dayOfWeeks;
	}

	public String getNotifyType() {
		return this.notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public String getCtx() {
		return this.ctx;
	}

	public void setCtx(String ctx) {
		this.ctx = ctx;
	}

	public long getRecordId() {
		return this.recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public long getBinderId() {
		return this.binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public BinderNotify getNotify() {
		return this.notify;
	}

	public void setNotify(BinderNotify notify) {
		this.notify = notify;
	}

	public String getCopyFromNotifyId() {
		return this.copyFromNotifyId;
	}

	public void setCopyFromNotifyId(String copyFromNotifyId) {
		this.copyFromNotifyId = copyFromNotifyId;
	}

	public boolean isEdited() {
		return this.edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	public int getConditionType() {
		return this.conditionType;
	}

	public void setConditionType(int conditionType) {
		this.conditionType = conditionType;
	}

	public DateSelector getValidityTermBegin() {
		return validityTermBegin;
	}
	public void setValidityTermBegin(DateSelector validityTermg) {
		validityTermBegin = validityTermg;
	}

	public DateSelector getValidityTermEnd() {
		return validityTermEnd;
	}
	public void setValidityTermEnd(DateSelector validityTermString) {
		validityTermEnd = validityTermString;
	}

	public void parseHttpParameters(HttpServletRequest req) {
		// Each call overwrites both validity fields with the parse results, which can be null, as
		// the check below allows.
		validityTermBegin = DateSelector.parseHttpParameters(req,
		    "validityTermBegin", 0, false);

		validityTermEnd = DateSelector.parseHttpParameters(req,
		    "validityTermEnd", 1, false);
		// YYYY-MM-DD のときは 1日空ける
		if(validityTermEnd != null && validityTermEnd.getSelectedYear() > 1900 && validityTermEnd.isValid() &&
		    validityTermEnd.getSelectedHour() < 0 && validityTermEnd.getSelectedDate() != null)
		{
			// A date-only end, marked by a negative hour, is moved forward by 86,400,000 ms (24 ×
			// 60 × 60 × 1000, one day). The year-above-1900, validity and non-null date checks
			// keep the shift away from unset or invalid input. Example: an end at time t is stored
			// as t + 86,400,000.
			validityTermEnd.setSelectedDate(new Date(validityTermEnd.getSelectedDate().getTime() + 86400000L));
		}

		String[] names = req.getParameterValues("notify.messageType");
		// A missing parameter gives null, which is treated as no types, so the notify ends up with
		// an empty set rather than keeping its old types.
		names = names != null ? names : new String[0];
		// A linked set keeps the request's order and drops codes that fromCode maps to equal
		// values, so a code sent twice yields one entry.
		Set<MessageType> types = Sets.newLinkedHashSet();
		for (String name : names) {
			types.add(MessageType.fromCode(name));
		}
		notify.setMessageTypes(types);
	}
}
