/*
 * Runs a form-item search for a smart cabinet narrowed by workflow context. It holds the binder,
 * activity definition, process, principal and proxy account lists and a combining method ("AND" by
 * default), and both find and setQueryCondition pass these, with the cabinet id from
 * getSmartCabinet(), to LinkTables.createFormItemFinder. find runs that finder directly, while
 * setQueryCondition copies its SQL and binds into the given DocumentQueryCondition for the caller
 * to run.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.Arrays;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class ActivityDataFinder extends FormItemFinderWorkerImpl {

	private long defActvId = 0;
	private int isOwner = 0;
	private long binderId = 0;
	private AccountList principal;

	public long getDefActvId() {
		return defActvId;
	}

	public void setDefActvId(long defActvId) {
		this.defActvId = defActvId;
	}

	public int getIsOwner() {
		return isOwner;
	}

	public void setIsOwner(int isOwner) {
		this.isOwner = isOwner;
	}

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public AccountList getPrincipal() {
		return principal;
	}

	public void setPrincipal(AccountList principal) {
		this.principal = principal;
	}

	public AccountList getProxy() {
		return proxy;
	}

	public void setProxy(AccountList proxy) {
		this.proxy = proxy;
	}

	public long getPrcId() {
		return prcId;
	}

	public void setPrcId(long prcId) {
		this.prcId = prcId;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	private AccountList proxy;
	private long prcId = 0;
	/**
	 * Passed to the finder as its method argument unless changed by setMethod.
	 */
	private String method = "AND";
	private Boolean order = null;

	public static final int OWNER_TYPE_IS_PRINCIPAL = 1;
	public static final int OWNER_TYPE_IS_PROXY = 2;
	public static final int OWNER_TYPE_BOTH = 3;

	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecordId, Long toRecordId, DelFlag delFlag)
			throws SmartCabinetException {
		// A new finder is built on each call from the current field values, so setters must run
		// first; the record range and delete flag pass straight through.
		return LinkTables.createFormItemFinder(getSmartCabinet().getId(),
				this.binderId, this.defActvId, this.principal, this.proxy,
				this.prcId, this.method).find(account, db, fromRecordId, toRecordId,
				delFlag);
	}

	@Override
	public void setSortOrder(boolean order) {
		this.order = new Boolean(order);
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		SqlFormItemFinder finder = LinkTables.createFormItemFinder(
				this.getSmartCabinet().getId(), this.binderId, this.defActvId,
				this.principal, this.proxy, this.prcId, this.method);
		// Arrays.asList wraps the finder's bind array as a fixed-size list in the same order.
		cond.withSql(finder.getSql(), Arrays.asList(finder.getBinds()));
	}

}
