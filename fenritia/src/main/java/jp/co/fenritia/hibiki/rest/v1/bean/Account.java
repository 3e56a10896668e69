/*
 * Builds a JAXB-marshallable bean holding an account's id, login key, name, email, type and
 * status, filled from either of two account classes or, by id, from SmartdbAPI. Only user-type
 * accounts also get a primary group id and its name. convert maps a list of the first account
 * class one to one, keeping order.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.insuite.system.Application;

@XmlRootElement
@SuppressWarnings("serial")
public class Account extends BaseBean {
	protected Integer primary;
	protected String primaryGroupName;
	protected String email;
	private Boolean _default;
	private int status;
	
	public Account() {
	}

	public Account(jp.co.fenritia.hibiki.api.common.account.Account account) {
		setId(account.getId());
		this.name = account.getName();
		this.email = account.getEmail();
		this.type = account.getType().toInt();
		this.status = account.getStatus().toInt();
		// Only user accounts set key, primary and primaryGroupName here.
		if(account.getType() == jp.co.fenritia.hibiki.api.common.account.Account.Type.USER) {
			this.key = account.getLoginId();
			this.primary = account.getPrimaryGroupId();
			this.primaryGroupName = account.getPrimaryGroup().getName();
		}
	}
	
	public Account(jp.co.fenritia.insuite.common.account.Account account) {
		setId(account.getId());
		this.key = account.getLoginId();
		this.name = account.getName();
		this.email = account.getEmail();
		this.type = account.getType();
		this.status = account.getStatus();
		// Any exception from the group lookup is ignored, so primaryGroupName can stay unset while
		// primary already holds the id.
		try {
			// type 1: user account
			if(account.getType() == Acct.TYPE_USER) {
				this.primary = account.getPrimaryAssignedAccount();
				this.primaryGroupName =Application.getHibikiApplication().getAccountManager().getAccountInstance(this.primary).getName();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Lookup exceptions from SmartdbAPI.getAccount propagate, and the result goes to whichever
	 * constructor matches its type.
	 */
	public Account(int id) throws Exception {
		this(SmartdbAPI.getAccount(id));
	}

	public Integer getPrimary() {
		return primary;
	}

	public void setPrimary(Integer primary) {
		this.primary = primary;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * No constructor sets _default, so it stays null until setDefault runs.
	 */
	public Boolean isDefault() {
		return _default;
	}

	public void setDefault(Boolean _default) {
		this._default = _default;
	}

	public String getPrimaryGroupName() {
		return primaryGroupName;
	}

	public void setPrimaryGroupName(String primaryGroupName) {
		this.primaryGroupName = primaryGroupName;
	}
	
	/**
	 * The result has the input's size and order, and a null list throws NullPointerException in
	 * the for-each.
	 */
	public static List<Account> convert(List<jp.co.fenritia.hibiki.api.common.account.Account> accounts) {
		List<Account> result = new ArrayList<Account>();
		for (jp.co.fenritia.hibiki.api.common.account.Account account : accounts) {	
			result.add(new Account(account));
		}
		return result;
	}

}
