package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.workflow.ProxySetting;

/**
 * An absence proxy setting of the workflow API: who acts for the account, and when. The id, the
 * updater and the update date are those of the saved setting (-1 and null while unsaved, as
 * ServerProcessManager.saveProxySetting takes a negative id for a new setting).
 */
public class ProxySettingImpl implements ProxySetting {

	private int id = -1;
	private final Account account;
	private boolean enabled;
	private List<Account> proxies = new ArrayList<Account>();
	private Date beginDate;
	private Date endDate;
	private Date updDate;
	private Account updAccount;

	public ProxySettingImpl(Account account) {
		this.account = account;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Account getAccount() {
		return account;
	}

	@Override
	public List<Account> getProxies() {
		return proxies;
	}

	@Override
	public void setProxies(List<Account> proxies) {
		this.proxies = proxies;
	}

	@Override
	public Date getBeginDate() {
		return beginDate;
	}

	@Override
	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	@Override
	public Date getEndDate() {
		return endDate;
	}

	@Override
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Override
	public Date getUpdDate() {
		return updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	@Override
	public Account getUpdAccount() {
		return updAccount;
	}

	public void setUpdAccount(Account updAccount) {
		this.updAccount = updAccount;
	}
}
