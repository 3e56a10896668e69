/*
 * Holds an account-list field value as a list of numeric account ids and turns those ids back into
 * Account objects whenever a caller reads them. Reads build a fresh, sorted AccountList from the
 * stored ids, and some reads drop invalid accounts when the CAB show-invalid-account setting is
 * "none" or "definition". The nested DAO parses bulk-load text into ids, checks each id against
 * the field's settings, and gives the sorter Account objects to compare. Search indexing and JSON
 * output both use the same filtered account list.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.smartcab.impl.finder.SortHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Accountオブジェクトを複数持つリストを格納するクラスです。</p>
 * 
 */
public class AccountListData extends ListData implements
		DynaChangeableLabelData, Indexable {
	/** SVUID */
	private static final long serialVersionUID = -2718667018577660809L;
	private static Log log = LogFactory.getLog(AccountListData.class);

	@Override
	public FormItemData cloneData() {
		// The clone starts empty, and the inherited copy fills it from this instance's state.
		final AccountListData obj = new AccountListData();
		copy(obj);
		return obj;
	}

	// ///////////////////
	// setter/getter
	// ///////////////////

	/**
	 * <p>保持しているユーザーのリストを返します。</p>
	 * <p>
	 * このメソッドで返されるListに対する変更は、オブジェクトの状態に反映されません。
	 * </p>
	 * 
	 * @return Userのリスト
	 */
	public AccountList getAccountDataList() {
		// Ids that cannot be added are logged and skipped, so a bad id leaves a shorter list and
		// is not reported to the caller.
		final AccountList acList = new AccountList();
		for (Long id : getDataList()) {
			try {
				acList.add(id.intValue());
			} catch(Exception e) {
				log.error(null, e);
			}
			// 有効なアカウントのみ取得
			if (CAB.getInstance().getShowInvalidAccount().equals("none")
				|| CAB.getInstance().getShowInvalidAccount().equals("definition") ) {
				acList.purgeInvalidAccountStrict();
			}
		}
		// The list is marked unsorted before the ascending sort so the sort is not skipped.
		acList.setSorted(false);
		AccountList.sort(acList, true);

		return acList;
	}
	
	/**
	 * <p>保持しているユーザーのリストを返します。</p>
	 * <p>
	 * このメソッドで返されるListに対する変更は、オブジェクトの状態に反映されません。
	 * </p>
	 * 
	 * @return Userのリスト
	 */
	public AccountList getAccountDataListHistory() {
		// Unlike getAccountDataList, no invalid-account purge is applied here, so every resolvable
		// stored id comes back whatever the show-invalid setting is.
		final AccountList acList = new AccountList();
		for (Long id : getDataList()) {
			try {
				acList.add(id.intValue());
			} catch(Exception e) {
				log.error(null, e);
			}
		}
		acList.setSorted(false);
		AccountList.sort(acList, true);

		return acList;
		}

	/**
	 * <p>ユーザーのリストを格納します。</p>
	 * <p>
	 * このメソッドでは、渡されたAccountList内のAccountをそのまま格納するのではなく、IDの数字だけを取り出して内部に保持します。
	 * 従って、格納後、AccountList内のAccountオブジェクトの変更は反映されません。
	 * </p>
	 * 
	 * 
	 * @param aList
	 *            ユーザーのリスト
	 */
	public void setDataList(AccountList aList) {
		// The stored ids are cleared first, so a null argument leaves the field empty rather than
		// unchanged.
		getDataList().clear();
		if (aList == null) {
			return;
		}

		List<Account> objectList = null;

		// 有効なアカウントのみ取得
		if (CAB.getInstance().getShowInvalidAccount().equals("none")
				|| CAB.getInstance().getShowInvalidAccount().equals("definition")) {
			objectList = aList.getObjectListStrict();
		} else {
			objectList = aList.getObjectList();
		}

		for (Account ac : objectList) {
			final int id = ac.getId();
			// The duplicate check rebuilds the list from the stored ids on each pass, so an id
			// already added earlier in this loop is skipped: for ids 5, 5, 9 only 5 and 9 are
			// stored.
			if (!getAccountDataList().contains(id)) {
				add(new Long(id));
			}
		}
	}

	// ///////////////////
	// DAO
	// ///////////////////

	protected static final class AccountListSortHelper implements SortHelper {
		/**
		 * Sorting compares the Account objects fetched by id, so the order follows Account's own
		 * comparison and not the numeric ids.
		 */
		private final AccountManager accountManager = Application.getHibikiApplication().getAccountManager();

		@Override
		public Comparable getComparable(long id, DatabaseSession db) throws Exception {
			return accountManager.getAccountInstance((int)id);
		}

		@Override
		public Map<Long, Comparable> getComparables(Collection<Long> ids, QueryRunner q) throws Exception {
			// Each id is looked up one at a time; a null lookup result is stored in the map as
			// null.
			Map<Long, Comparable> comparables = new HashMap<Long, Comparable>(ids.size());
			for (Long id: ids) {
				Account account = accountManager.getAccountInstance(id.intValue());
				comparables.put(id, account);
			}
			return comparables;
		}
	}

	@Override
	public DAO getDAO() {
		return new DAO();
	}

	static class DAO extends ListDataDAO {
		/** テーブル名 (レガシーテーブル用) */
		private static final String LEGACY_TABLE_NAME = "TBL_ERM_DATA_ACCOUNT";
		/**
		 * The field is static, so the legacy-table check is shared by every DAO instance after the
		 * first call.
		 */
		private static Boolean hasLegacyTable;

		DAO() {
			super(
				FormItemData.ACCOUNT_LIST,
				LEGACY_TABLE_NAME,
				"erm_account_list_id", true, new AccountListSortHelper());
		}

		@Override
		protected String getLegacyTableName() {
			// On the first call the superclass result is returned and its presence cached; later
			// calls return the constant name or null from the cache without asking the superclass
			// again.
			if (hasLegacyTable == null) {
				String t;
				hasLegacyTable = (t = super.getLegacyTableName()) != null;
				return t;
			} else if (hasLegacyTable) {
				return LEGACY_TABLE_NAME;
			}
			return null;
		}

		/*
		 * jp.co.fenritia.insuite.smartcab.impl.dao.ListDataDAOのメソッドです。
		 */
		@Override
		protected long[] parseString(FormItem formItem, String s) {
			// A null input yields an empty id array rather than an error.
			if (s == null) return new long[0];

			final AccountChoiceItem aci; // for AccountChoiceItem
			if (formItem instanceof AccountChoiceItem) {
				aci = (AccountChoiceItem)formItem;
			} else {
				aci = null;
			}

			final AccountListItem ali; // for AccountListItem
			if (formItem instanceof AccountListItem) {
				ali = (AccountListItem)formItem;
			} else {
				ali = null;
			}

			AccountManager am = Application.getHibikiApplication().getAccountManager();
			// The input has the form name[id]name[id]: for "Alice[12]Bob[34]", splitting on ']'
			// gives "Alice[12" and "Bob[34", and the text after each '[' yields 12 and 34; the
			// split drops empty tokens, so a trailing ']' adds no entry.
			String[] sp = StringUtils.split(s, ']');
			long[] ids = new long[sp.length];
			for (int i = 0; i < sp.length; i++) {
				int idx = sp[i].indexOf('[');
				// A token without '[' or ending in '[' has no id and fails the whole parse; this
				// throw sits outside the try below, so it is not rewrapped.
				if (idx == -1 || idx == sp[i].length() - 1) {
					throw (IllegalArgumentException)new ActionErrorException(
							"smartcab.error.item.all.validation", "CAB")
						.setAsCauseFor(new IllegalArgumentException(
							"could not parse " + s));
				}
				String spi = sp[i].substring(idx + 1);
				try {
					Account account = am.getAccountInstance(Integer.parseInt(spi));
					// Unknown and invisible accounts are rejected alike with the
					// invalid-account-id error.
					if (account == null || account.isInvisible()) {
						throw new ActionErrorException("BulkLoadError.invalidAccountId", "CAB");
					}
					// for AccountChoiceItem
					if (aci != null) {
						// The selectable set is built once per DAO instance, on the first choice
						// item parsed, and reused for every later token and call.
						if (selectableAccountsCache == null) {
							selectableAccountsCache = new HashSet<Account>();
							selectableAccountsCache.addAll(aci.getExtractedSelectableAccounts().getObjectList());
						}
						if (!selectableAccountsCache.contains(account)) {
							throw new ActionErrorException("BulkLoadError.invalidChoice", "CAB");
						}
						// A choice item takes a single account, so any second entry fails even
						// when it is selectable.
						if (i > 0) {
							throw new ActionErrorException("BulkLoadError.accountTooManyEntries", "CAB");
						}
					}
					// for AccountListItem
					if (ali != null) {
						// Select type 1 accepts only user accounts and type 2 only non-user
						// accounts; any other value allows both.
						switch (ali.getSelectType()) {
							case 1:
								if (account.getType() != Acct.TYPE_USER) {
									throw new ActionErrorException("BulkLoadError.accountTypeUser", "CAB");
								}
								break;
							case 2:
								if (account.getType() == Acct.TYPE_USER) {
									throw new ActionErrorException("BulkLoadError.accountTypeNotUser", "CAB");
								}
								break;
						}
						if (ali.getMultiSelect() == 0
								&& i > 0) {
							throw new ActionErrorException("BulkLoadError.accountTooManyEntries", "CAB");
						}
					}
					ids[i] = account.getId();
				} catch(ActionErrorException e) {
					// Validation errors are rethrown as IllegalArgumentException with the action
					// error attached, keeping the specific message key.
					throw (IllegalArgumentException)e.setAsCauseFor(
							new IllegalArgumentException(
								"the value '" + spi + "' is not a valid accountId"));
				} catch(Exception e) {
					// Any other failure, such as a non-numeric id hitting parseInt, is reported as
					// an invalid account id.
					throw (IllegalArgumentException)new ActionErrorException("BulkLoadError.invalidAccountId", "CAB").
						setAsCauseFor(
							new IllegalArgumentException(
									"the value '" + spi + "' is not a valid accountId"));
				}
			}
			return ids;
		}

		private Set<Account> selectableAccountsCache;

		@Override
		protected SubsetDataSorter getSubsetDataSorter(String sql, Object[] params, boolean ascendingOrder) {
			// The anonymous subclass resolves each id to its Account, so subset sorting uses the
			// same ordering as AccountListSortHelper.
			return new SubsetDataSorter(sql, params, ascendingOrder, new AccountListSortHelper()) {
				@Override
				protected Comparable getComparable(Long id, DatabaseSession db) throws Exception {
					return Application.getHibikiApplication().getAccountManager().getAccountInstance(id.intValue());
				}
			};
		}
	}

	/**
	 * <p>
	 * 指定されたAccountオブジェクトを格納します。
	 * </p>
	 * 
	 * @param account
	 *            格納するアカウント
	 */
	public void add(Account account) {
		add(new Long(account.getId()));
	}

	@Override
	public String toString() {
		return getAccountDataList().toString();
	}

	@Override
	public void setGenericValue(Object value) {
		setDataList(DynaChangeHandler.parseAsAccountList(null, value));
	}
	
	@Override
	public boolean isEmpty(){
		// Emptiness follows the filtered list, so a field holding only invalid accounts reads as
		// empty when the setting hides them.
		if(getAccountDataList().size() == 0){
			return true;
		}
		return false;
	}

	@Override
	public IndexInfo getIndexInfo() {
		// An empty list gives no index entry at all.
		List<Account> al = getAccountDataList().getObjectList();
		if (al.isEmpty()) {
			return null;
		}
		IndexInfo info = createIndexInfo();
		// Each account adds its name and phonetic name in Japanese, US English and Chinese, six
		// strings per account, so a search in any of these locales can match it.
		Locale[] availableLocales = new Locale[] { Locale.JAPAN, Locale.US,
				Locale.CHINA };
		for (Account a : al) {
			for (Locale l : availableLocales) {
				info.addString(a.getName(l));
				info.addString(a.getPhoneticName(l));
			}
		}
		return info;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsObj = super.toJSONObject();
		// Each account is wrapped in a JSONAccount, so the JSON array carries only status, id,
		// name and type.
		List<JSONAccount> jsonAccList = toJSONAcct.map(getAccountDataList().getObjectList());
		jsObj.put("accountDataList", JSONArray.fromCollection(jsonAccList));
		jsObj.put("valueObjName", "accountDataList");
		return jsObj;
	}

	/**
	 * Exposes only status, id, name and type through bean getters, and these become the keys in
	 * the JSON output.
	 */
	public static class JSONAccount {
		private final Account account;
		public int getStatus() { return account.getStatus(); }

		public int getId() { return account.getId(); }
		public String getName() { return account.getName(); }
		public int getType() { return account.getType(); }

		public JSONAccount(Account account) {
			this.account = account;
		}
	}

	/**
	 * The shared mapper used by toJSONObject to turn each Account into its JSON wrapper.
	 */
	static ObjectFilterCondition<Account, JSONAccount> toJSONAcct = new ObjectFilterCondition.AbstractFilterCondition<Account, JSONAccount>() {
		@Override
		public JSONAccount filter(Account in) {
			return new JSONAccount(in);
		}
	};

}
