/*
 * Holds who may act on one activity or step: principals and proxies, each given as accounts, roles
 * and form item ids, plus the group that owns them. Each item id points to a form item inside a
 * binder. idList2NameList loads that binder and builds a display name from the binder name and the
 * item, joined by '>>'. Account and role lists start null and are created on first add, while the
 * two item name lists are final and only ever appended to.
 */
package jp.co.fenritia.hibiki.workflow.execinfer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.activity.data.PrincipalAndProxyDefinition;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 各アクティビティの責任者および、代理責任者のリスト
 */
public class Participants {
	private static Log log = LogFactory.getLog(Participants.class);

	private AccountList principalAccountList;
	private List<Role> principalRoleList;
	private AccountList proxyAccountList;
	private List<Role> proxyRoleList;

	private Account ownerGroup;

	private List<String> principalItemList;
	private final List<String> principalItemNameList = new ArrayList<>();

	private List<String> proxyItemList;
	private final List<String> proxyItemNameList = new ArrayList<>();

	/**
	 * The setters store the definition's account, role and item lists by reference. The item id
	 * lists are also resolved to display names at once, which loads each referenced binder.
	 */
	public static Participants from(PrincipalAndProxyDefinition pp) {
		Participants participants = new Participants();
		participants.setPrincipalAccountList(pp.getPrincipalAccountList());
		participants.setPrincipalRoleList(pp.getPrincipalRoleList());
		participants.setPrincipalItemList(pp.getPrincipalItemList());
		participants.setPrincipalItemNameList(pp.getPrincipalItemList());
		participants.setProxyAccountList(pp.getProxyAccountList());
		participants.setProxyRoleList(pp.getProxyRoleList());
		participants.setProxyItemList(pp.getProxyItemList());
		participants.setProxyItemNameList(pp.getProxyItemList());
		return participants;
	}

	public void addPrincipalAccount(int mid) {
		// Created on first use, because a new instance, or one built by from() with a null list,
		// holds no list yet.
		if(principalAccountList == null) {
			principalAccountList = new AccountList();
		}
		principalAccountList.add(mid);
	}

	public void addPrincipalAccounts(AccountList accountList) {
		if(principalAccountList == null) {
			principalAccountList = new AccountList();
		}
		principalAccountList.addAll(accountList);
	}

	public void addPrincipalRole(Role role) {
		if(principalRoleList == null) {
			principalRoleList = Lists.newArrayList();
		}
		principalRoleList.add(role);
	}

	public void addProxyAccount(int mid) {
		if(proxyAccountList == null) {
			proxyAccountList = new AccountList();
		}
		proxyAccountList.add(mid);
	}

	public void addProxyAccounts(AccountList accountList) {
		if(proxyAccountList == null) {
			proxyAccountList = new AccountList();
		}
		proxyAccountList.addAll(accountList);
	}

	public void addProxyRole(Role role) {
		if(proxyRoleList == null) {
			proxyRoleList = Lists.newArrayList();
		}
		proxyRoleList.add(role);
	}

	public AccountList getPrincipalAccountList() {
		return principalAccountList;
	}

	public void setPrincipalAccountList(AccountList principalAccountList) {
		this.principalAccountList = principalAccountList;
	}

	public void setPrincipalItemList(final List<String> list) {
		principalItemList = list;
	}
	public List<String> getPrincipalItemList() {
		return principalItemList;
	}
	public List<String> getPrincipalItemNameList() {
		return principalItemNameList;
	}

	public List<Role> getPrincipalRoleList() {
		return principalRoleList;
	}

	public void setPrincipalRoleList(List<Role> principalRoleList) {
		this.principalRoleList = principalRoleList;
	}

	public AccountList getProxyAccountList() {
		return proxyAccountList;
	}

	public void setProxyAccountList(AccountList proxyAccountList) {
		this.proxyAccountList = proxyAccountList;
	}

	public void setProxyItemList(final List<String> list) {
		proxyItemList = list;
	}

	public List<String> getProxyItemList() {
		return proxyItemList;
	}

	public List<String> getProxyItemNameList() {
		return proxyItemNameList;
	}

	public List<Role> getProxyRoleList() {
		return proxyRoleList;
	}

	public void setProxyRoleList(List<Role> proxyRoleList) {
		this.proxyRoleList = proxyRoleList;
	}

	public Account getOwnerGroup() {
		return ownerGroup;
	}

	public void setOwnerGroup(Account ownerGroup) {
		this.ownerGroup = ownerGroup;
	}

	/**
	 * Appends rather than replaces, because the list is final; calling it twice with the same ids
	 * yields each name twice.
	 */
	public void setPrincipalItemNameList(final List<String> itemIdList) {
		principalItemNameList.addAll(idList2NameList(itemIdList));
	}

	public void setProxyItemNameList(final List<String> itemIdList) {
		proxyItemNameList.addAll(idList2NameList(itemIdList));
	}

	/**
	 * 選択ＩＤからアイテム名を作成する
	 * @param idList ［例 "18-12:-1"]
	 */
	private List<String> idList2NameList(final List<String> idList) {
		List<String> nameList = new ArrayList<>();
		long binderId = 0;
		int itemId = 0;

		if (idList != null) {
			for(String id : idList) {
				// Only the part before the first ':' is used, split on '-' into binder id and item
				// id. For example, "18-12:-1" gives "18-12", then binder 18 and item 12. Each id
				// must carry both numbers, since only BinderException is caught and a parse
				// failure ends the whole call.
				String[] str = id.split(":")[0].split("-");
				binderId  = Long.parseLong( str[0] );
				itemId = Integer.parseInt(str[1]);

				Binder binder = null;
				try {
					binder = BRD.getBinderFactory().loadBinder(binderId);

					// Every link from the binder down to the item map entry is checked. An id
					// whose binder, cabinet, form or item is missing is skipped, so the result can
					// be shorter than the input.
					if (binder != null
						&& binder.getSmartCabinet() != null
						&& binder.getSmartCabinet().getForm() != null
						&& binder.getSmartCabinet().getForm().getItemMap() != null
						&& binder.getSmartCabinet().getForm().getItemMap().get(itemId) != null) {

						nameList.add(binder.getName() + ">>" + binder.getSmartCabinet().getForm().getItemMap().get(itemId).toString());

					}

				} catch (BinderException e) {
					// A binder that fails to load is logged and skipped, and the remaining ids are
					// still processed.
					log.info("Failed load binder id:" + binderId);
				}
			}
		}
		return nameList;
	}
}
