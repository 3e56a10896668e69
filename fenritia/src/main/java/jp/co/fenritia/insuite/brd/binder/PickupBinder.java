/*
 * Represents one binder entry in a user's pick-up lists, such as favorites, recently viewed,
 * subscribed or locked binders. The entry keeps the binder and account IDs. It loads the Binder
 * and Account objects on first access and caches them until the matching ID setter clears them.
 * Static helpers sort a list by pick-up date and keep only the entries whose binders the account
 * may see.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.CollectionMemberFilterCondition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PickupBinder {


	private static Log log = LogFactory.getLog(PickupBinder.class);

	/** 種別：お気に入り */
	public final static int TYPE_FAVORITE   = 0;
	/** 種別：最近閲覧 */
	public final static int TYPE_RECENT     = 1;
	/** 種別：購読 */
	public final static int TYPE_SUBSCRIBE  = 2;
	/** 種別：ロック */
	public final static int TYPE_LOCK       = 3;

	/** 種別：最近ロック(新しい順) */
	public final static int TYPE_DEF_LOCK       = 4;

	/** 新しく 並べ替え */
	public final static int FRESH_LOCK = 1;




	/**
	 * Holds one of the TYPE_ constants above.
	 */
	private int type;

	private Account account;
	private int accountId;
	private Binder binder;
	private Long binderId;

	private int sort;
	private Date date;

	/**
	 * Read by the comparator's pickupCount ordering, which puts higher counts first.
	 */
	private int count;

	public PickupBinder() {}

	public PickupBinder(int type, long binderId, int accountId) {
		this.type = type;
		this.binderId = new Long(binderId);
		this.accountId = accountId;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public Account getAccount() {
		// Loaded once and cached. A failed load is logged and returns null, and it is retried on
		// the next call because the field stays null.
		if (account == null) {
			AccountManager accountManager
					= Application.getHibikiApplication().getAccountManager();
			try {
				account = accountManager.getAccountInstance(accountId);
			} catch (Exception e) {
				log.error(null, e);
			}
		}
		return account;
	}

	public int getAccountId() {
		return accountId;
	}
	public void setAccountId(int accountId) {
		// Drops the cached account so the next getAccount call loads the one for the new ID.
		if (account != null) account = null;
		this.accountId = accountId;
	}

	public Binder getBinder() {
		if (binder == null) {
			binder = BinderService.singleton.findById(binderId);
		}
		return binder;
	}
	public long getBinderId() {
		return binderId;
	}
	public void setBinderId(long binderId) {
		// Drops the cached binder so the next getBinder call loads the one for the new ID.
		binder = null;
		this.binderId = new Long(binderId);
	}

	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}

	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * 日付でソート。ascending は昇順にソートする場合は true
	 * @param pickupBinderList
	 * @param ascending
	 */
	public static void sortByDate(
			List<PickupBinder> pickupBinderList, boolean ascending) {
		// Ascending maps to order 1 and descending to -1 in the comparator's date ordering.
		Collections.sort(pickupBinderList,
				new PickupBinderComparator(
						"pickupDate", ascending ? 1 : -1));
	}


	/**
	 * アクセス可能なピックアップ一覧を返す。
	 * @param pickupBinderList
	 * @return
	 */
	public static List<PickupBinder> filterVisible(
			List<PickupBinder> pickupBinderList) {
		// A set, so duplicate binder IDs are checked only once.
		Set<Long> idSet = new HashSet<Long>();
		Account account = null;

		for (PickupBinder element: pickupBinderList) {
			// Overwritten for each element, so the last element's account is used to check every
			// ID.
			account = element.getAccount();
			idSet.add(element.binderId);
		}

		// An empty list, or an account that failed to load, gives an empty result.
		if (account == null) {
			return new ArrayList<PickupBinder>();
		}
		try {
			// Keeps the elements whose binder ID is in the visible-ID set returned by the service;
			// any failure is logged and yields an empty list.
			return new CollectionMemberFilterCondition(
					BinderService.singleton.filterVisible(idSet, account))
					.grep(pickupBinderList,
							BeanFilter.getter(PickupBinder.class,
									"getBinderId", long.class));
		} catch (Exception e) {
			log.error("failed to filter pickup binders", e);
			return new ArrayList<PickupBinder>();
		}
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
