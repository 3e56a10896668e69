/*
 * Mutable options for starting a workflow process: the document as binder and record IDs, the
 * starter and start-group accounts, a due date and a priority. Each setter and withDocument
 * returns this, so calls can be chained.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.time.LocalDate;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;

public class StartProcessOptionsImpl implements StartProcessOptions
{
	private long binderId;
	private long recordId;
	private Account startGroup;
	private Account starter;
	
	private LocalDate dateLimit;
	/**
	 * Defaults to NORMAL; the other fields start as 0 or null until set.
	 */
	private ProcessPriority priority = ProcessPriority.NORMAL;
	
	public long getRecordId() {
		return recordId;
	}
	public long getBinderId() {
		return binderId;
	}
	public Account getStartGroup() {
		return startGroup;
	}

	public StartProcessOptions setStartGroup(Account startGroup) {
		this.startGroup = startGroup;
		return this;
	}
	
	public Account getStarter() {
		return starter;
	}

	public StartProcessOptions setStarter(Account starter) {
		this.starter = starter;
		return this;
	}

	/**
	 * Binder and record IDs are set together; both stay 0 if this is never called.
	 */
	public StartProcessOptions withDocument(long binderId, long recordId) {
		this.binderId = binderId;
		this.recordId = recordId;
		return this;
	}
	public LocalDate getDateLimit() {
		return dateLimit;
	}
	public StartProcessOptions setDateLimit(LocalDate dateLimit) {
		this.dateLimit = dateLimit;
		return this;
	}
	public ProcessPriority getPriority() {
		return priority;
	}
	public StartProcessOptions setPriority(ProcessPriority priority) {
		this.priority = priority;
		return this;
	}
	
}
