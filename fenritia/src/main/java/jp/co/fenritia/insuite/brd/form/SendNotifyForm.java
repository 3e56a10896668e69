/*
 * Carries a notification request for one record in one binder: the two IDs, a notify type string,
 * a list of BinderNotify entries and a force-send flag, with getNotify and setNotify reading and
 * replacing list entries by position.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.BinderNotify;

public class SendNotifyForm extends _BRDActionForm {


	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -8692242979722898558L;


	private long binderId;
	private long recordId;
	private String notifyType;
	/**
	 * Starts empty, so setNotify needs entries added or a list set before any index is valid.
	 */
	private List<BinderNotify> notifyList = new ArrayList<BinderNotify>();
	private boolean forceSend = false;


	public long getBinderId() {
		return binderId;
	}


	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}


	public long getRecordId() {
		return recordId;
	}


	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}


	public String getNotifyType() {
		return notifyType;
	}


	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}


	public List<BinderNotify> getNotifyList() {
		return notifyList;
	}


	public void setNotifyList(List<BinderNotify> notifyList) {
		this.notifyList = notifyList;
	}


	/**
	 * The index must lie from 0 to size minus one, or List.get throws.
	 */
	public BinderNotify getNotify(int index) {
		return this.notifyList.get(index);
	}


	public void setNotify(int index, BinderNotify notify) {
		this.notifyList.set(index, notify);
	}


	public boolean isForceSend() {
		return forceSend;
	}


	public void setForceSend(boolean forceSend) {
		this.forceSend = forceSend;
	}

}
