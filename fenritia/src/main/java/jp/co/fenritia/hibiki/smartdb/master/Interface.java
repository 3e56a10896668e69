/*
 * Holds one interface definition of a binder, converts it to and from JSON, and resolves its
 * stored ids into accounts, form items and filters. Identity is the pair of binderId and id, used
 * by both equals and hashCode. Access is decided from openFlag and the restricted account ids. The
 * form item and filter lookups load the binder by binderId and read their id arrays from details,
 * so details must be set before calling them.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterDAO;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterImpl;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * name: インターフェース名.
 * id: IFk-Id,メニュー表示する場合の並び順番用.
 * open Flag: メニュー画面表示設定.
 * restricted: 特定のユーザ表示設定.
 * details: 構成情報詳細.
 */
public class Interface {

	private long binderId;

	/**
	 * Key of the interface within its binder; InterfaceDAO uses it in the table's primary key and,
	 * lowercased, in the details file name.
	 */
	private String key;

	private String name;

	private int id;

	private int openFlag;

	/**
	 * Account ids allowed to see the interface when openFlag is not 1; null means no list was
	 * loaded or set.
	 */
	private int[] restricted;

	private int updAccount;

	private Date updDate;

	private int regAccount;

	private Date regDate;

	private InterfaceDetails details;

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOpenFlag() {
		return openFlag;
	}

	public void setOpenFlag(int openFlag) {
		this.openFlag = openFlag;
	}

	public int[] getRestricted() {
		return restricted;
	}

	public void setRestricted(int[] restricted) {
		this.restricted = restricted;
	}

	public int getUpdAccount() {
		return updAccount;
	}

	public void setUpdAccount(int updAccount) {
		this.updAccount = updAccount;
	}

	public Date getUpdDate() {
		return updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	public int getRegAccount() {
		return regAccount;
	}

	public void setRegAccount(int regAccount) {
		this.regAccount = regAccount;
	}

	public Date getRegDate() {
		return regDate;
	}

	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public InterfaceDetails getDetails() {
		return details;
	}

	public void setDetails(InterfaceDetails details) {
		this.details = details;
	}

	/**
	 * The account and date fields are not written, so a fromJSON round trip leaves them at their
	 * defaults.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("binderId", getBinderId());
		json.put("key", getKey());
		json.put("name", getName());
		json.put("id", getId());
		json.put("openFlag", getOpenFlag());
		if (restricted != null) {
			json.put("restricted", JSONArray.fromCollection(Ints.asList(restricted)));
		}
		if (details != null) {
			json.put("details", details.toJSON());
		}
		return json;
	}

	/**
	 * Each absent key leaves its field at the default value, 0 or null.
	 */
	public static Interface fromJSON(final JSONObject json) {
		Interface intf = new Interface();
		if (json.has("binderId")) {
			intf.setBinderId(json.getLong("binderId"));
		}
		if (json.has("key")) {
			intf.setKey(json.getString("key"));
		}
		if (json.has("name")) {
			intf.setName(json.getString("name"));
		}
		if (json.has("id")) {
			intf.setId(json.getInt("id"));
		}
		if (json.has("openFlag")) {
			intf.setOpenFlag(json.getInt("openFlag"));
		}
		if (json.has("restricted")) {
			// Entries are read as strings and each is parsed with Integer.parseInt, so a
			// non-numeric entry throws NumberFormatException.
			List<String> list = JSONArray.toList(json.getJSONArray("restricted"), String.class);
			intf.setRestricted(Ints.toArray(FluentIterable.from(list).transform(
					new Function<String, Integer>() {
						@Override
						public Integer apply(String acctId) {
							return Integer.parseInt(acctId);
						}
					}).toList()));
		}
		if (json.has("details")) {
			intf.setDetails(InterfaceDetails.fromJSON(json.getJSONObject("details")));
		}
		return intf;
	}

	/**
	 * An openFlag of exactly 1 opens the interface to everyone; any other value falls back to the
	 * restricted list, and with no list access is denied.
	 */
	public boolean isOpenTo(Account adminUser) {
		if (this.openFlag == 1) {
			return true;
		} else {
			if (restricted != null) {
				AccountList al = new AccountList();
				// The ids are boxed through Ints.asList and passed as a raw Collection; the
				// membership check is done by AccountList.indirectlyContainsAccount.
				al.addAll((Collection) Ints.asList(restricted));
				return al.indirectlyContainsAccount(adminUser);
			} else {
				return false;
			}
		}

	}

	/**
	 * Each restricted id is resolved through the account manager; an id whose lookup throws is
	 * left out, so the list can be shorter than restricted.
	 */
	public List<Account> getRestrictedAccounts() {
		List<Account> list = Lists.newArrayList();
		if (restricted != null) {
			for (int mid : restricted) {
				try {
					Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
					list.add(account);
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	/**
	 * 参照用フォーム項目取得 注意：無効項目を除外.
	 */
	public List<FormItem> getReferItemObjects() throws Exception {
		List<FormItem> list = Lists.newArrayList();
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		SmartForm form = binder.getSmartCabinet().getForm();
		Integer[] referItems = details.getReferItems();
		// Results keep the order of the refer item ids in details; ids for which findItem returns
		// null are skipped, as are items with mode 0.
		for (int itemId : referItems) {
			FormItem item = form.findItem(itemId);
			if (item != null && item.getMode() != 0) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 特定型参照用フォーム項目取得 注意：無効項目を除外.
	 */
	public List<FormItem> getReferItemObjects(String targetType) throws Exception {
		List<FormItem> list = Lists.newArrayList();
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		SmartForm form = binder.getSmartCabinet().getForm();
		Integer[] referItems = details.getReferItems();
		for (int itemId : referItems) {
			FormItem item = form.findItem(itemId);
			// Same as the other overload, but the item's type descriptor must also equal
			// targetType exactly.
			if (item != null && (item.getMode() != 0) && (item.getTypeDescriptor().equals(targetType))) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 参照用フィルター取得 注意：無効フィルターを除外
	 */
	public List<DataFilterImpl> getFilterObjects() throws Exception {
		List<DataFilterImpl> list = Lists.newArrayList();
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		Integer[] filters = details.getFilters();
		// Each filter is looked up by id in the binder's smart cabinet; ids that yield null are
		// skipped, and the rest keep the order in details.
		for (int filterId : filters) {
			DataFilterImpl filter = (DataFilterImpl) DataFilterDAO.getFilter(binder.getSmartCabinet(), filterId);
			if (filter != null) {
				list.add(filter);
			}
		}
		return list;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Interface)) {
			return false;
		}
		Interface intf = (Interface) obj;
		// Only binderId and id decide equality; key, name and every other field are ignored.
		return intf.binderId == binderId && intf.id == id;
	}

	@Override
	public int hashCode() {
		// The long binderId is folded to 32 bits the same way Long.hashCode does, then id is mixed
		// in: binderId 5 with id 2 gives 31*5+2 = 157.
		return 31 * (int) (binderId ^ (binderId >>> 32)) + id;
	}

}
