/*
 * Exposes a Binder as an API object by forwarding each property read and write to the binder that
 * subclasses supply through getAdaptee. Accounts cross the boundary by id: owner and audit
 * accounts are looked up through SmartdbAPI.getAccount, and setOwner resolves the owner through
 * the application's account manager. Viewer and admin lists go through ServerService and
 * DataConverter. The public flag is stored inverted as the binder's view restriction.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIMatryoshka;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbastractServerAPIMatryoshka implements APIMatryoshka {
	private static Log log = LogFactory.getLog(AbastractServerAPIMatryoshka.class);

	/**
	 * Supplies the wrapped binder; every member calls it afresh, so each read and write goes to
	 * whatever binder it returns at that moment.
	 */
	public abstract Binder getAdaptee();

	@Override
	public long getId(){
		return getAdaptee().getId();
	}

	public long getParentId() {
		return getAdaptee().getParentId();
	}

	public void setParentId(long parentId) {
		getAdaptee().setParentId(parentId);
	}

	public String getName() {
		return getAdaptee().getName();
	}

	public void setName(String name) {
		getAdaptee().setName(name);
	}

	public Account getOwner() {
		// Maps the binder's owner to an API account by id only.
		return SmartdbAPI.getAccount(getAdaptee().getOwner().getId());
	}

	public void setOwner(Account owner) throws Exception{
		getAdaptee().setOwner(
				Application.getHibikiApplication()
					.getAccountManager()
					.getAccountInstance(owner.getId())
				);
	}

	public Account getRegAccount() {
		return SmartdbAPI.getAccount(getAdaptee().getRegAccount().getId());
	}

	public Date getRegDate() {
		return getAdaptee().getRegDate();
	}

	public Account getLastUpdAccount() {
		return SmartdbAPI.getAccount(getAdaptee().getUpdAccount().getId());
	}

	public Date getLastUpdDate() {
		return getAdaptee().getUpdDate();
	}

	public long getDbid() throws Exception {
		// Only this member checks for a missing binder, reporting Binder not found before reading
		// the cabinet id.
		if (getAdaptee()==null){
			throw new Exception("Binder not found");
		}
		return getAdaptee().getSmartCabinet().getId();
	}

	public String getPhoneticName() {
		return getAdaptee().getPhoneticName();
	}

	public void setPhoneticName(String phoneticName) {
		getAdaptee().setPhoneticName(phoneticName);
	}


	public boolean isPublic() {
		// Public means the binder does not restrict viewing, so true here equals restrictView
		// false.
		return !getAdaptee().isRestrictView();
	}

	public void setPublic(boolean openToPublic) {
		getAdaptee().setRestrictView(!openToPublic);
	}

	public List<Account> getViewerList() {
		List<Account> result = new ArrayList<>();
		try {
			// Failures are logged with the binder and rethrown unchecked, so the empty list set
			// above is never returned.
			result = ServerService.getAPIAccountList(getAdaptee().getViewerList());
		} catch (Exception e) {
			log.error(
				"failed to get viewer list for binder/cabinet:"+getAdaptee(), e
			);
			throw new RuntimeException("failed to get viewer list", e);
		}
		return result;
	}

	public void setViewerList(List<Account> viewerList) {
		// Converts the API accounts back to the binder's account type before storing them.
		getAdaptee().setViewerList(
				DataConverter.convertToAccountList(viewerList)
		);
	}

	public List<Account> getAdminList() {
		List<Account> result = new ArrayList<>();
		try {
			result = ServerService.getAPIAccountList(getAdaptee().getAdminList());
		} catch (Exception e) {
			log.error(
				"failed to get admin list for binder/cabinet:"+getAdaptee(), e
			);
			throw new RuntimeException("failed to get admin list", e);
		}
		return result;
	}

	public void setAdminList(List<Account> adminList) {
		getAdaptee().setAdminList(
			DataConverter.convertToAccountList(adminList)
		);
	}

	public String getDescription() {
		return getAdaptee().getDescription();
	}

	public void setDescription(String description) {
		getAdaptee().setDescription(description);
	}
}
