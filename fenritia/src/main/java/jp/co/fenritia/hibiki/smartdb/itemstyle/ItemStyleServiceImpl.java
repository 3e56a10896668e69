/*
 * Supplies item style results to the rest of the system. It takes a cabinet's available styles
 * from ItemStyleUtil, resolves per-record decorations and stores them as request attributes. It
 * also copies all style definitions when a binder is copied, and lists the data filters used by
 * styles that cover displayed columns. No state is held between calls: each method works on its
 * arguments and on the static helpers of ItemStyleUtil and ItemStyleDAO, or on the cabinet's
 * filter factory.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.ItemStyleService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;

/**
 * アイテムスタイル設定のサービスです<br>
 * 
 */
public class ItemStyleServiceImpl implements ItemStyleService {

	/** アイテムスタイルのリクエスト属性キー(リスト) */
	public static final String REQ_ITEM_STYLE_MAPS = "itemStyleMaps";

	/** アイテムスタイルのリクエスト属性キー(単一) */
	public static final String REQ_ITEM_STYLE_MAP = "itemStyleMap";

	/**
	 * リクエストにアイテムスタイルをセットします
	 * 
	 * @param request
	 * @param db
	 * @param cabinet
	 * @param account
	 * @param session
	 * @param dataRecordList
	 *            データレコードリスト
	 * @param displayItemIds
	 *            表示項目
	 * @throws Exception
	 * @see jp.co.fenritia.insuite.brd.service.ItemStyleService#setItemStyleToRequest(javax.servlet.http.HttpServletRequest,
	 *      jp.co.fenritia.insuite.system.rdb.DatabaseSession,
	 *      jp.co.fenritia.insuite.smartcab.SmartCabinet,
	 *      jp.co.fenritia.insuite.common.session.Session, java.util.List,
	 *      jp.co.fenritia.insuite.common.account.Account, java.util.List)
	 */
	@Override
	public void setItemStyleToRequest(HttpServletRequest request,
			DatabaseSession db, SmartCabinet cabinet, Session session,
			List<DataRecord> dataRecordList, Account account,
			List<String> displayItemIds) throws Exception {
		// Styles are fetched again on each call. The nested result map, keyed first by a Long and
		// then by a String, is placed under itemStyleMaps and replaces any earlier value of that
		// attribute.
		List<ItemStyleData> styleList = ItemStyleUtil
				.getAvailablItemStyleList(cabinet);
		// アイテムスタイル設定を取得
		Map<Long, Map<String, ItemStyleDecoration>> result = ItemStyleUtil
				.getItemStyle(db, cabinet, session, styleList, dataRecordList,
						account, displayItemIds);
		request.setAttribute(REQ_ITEM_STYLE_MAPS, result);
	}

	/**
	 * リクエストにアイテムスタイルをセットします(単一)
	 * 
	 * @param request
	 * @param db
	 * @param cabinet
	 * @param account
	 * @param session
	 * @param dataRecord
	 *            対象データ
	 * @param displayItemIds
	 *            表示項目
	 * @throws Exception
	 * @see jp.co.fenritia
	 *      .insuite.brd.service.ItemStyleService#setItemStyleToRequest(javax
	 *      .servlet.http.HttpServletRequest,
	 *      jp.co.fenritia.insuite.system.rdb.DatabaseSession,
	 *      jp.co.fenritia.insuite.smartcab.SmartCabinet,
	 *      jp.co.fenritia.insuite.common.session.Session,
	 *      jp.co.fenritia.insuite.smartcab.DataRecord,
	 *      jp.co.fenritia.insuite.common.account.Account, java.util.List)
	 */
	@Override
	public void setItemStyleToRequest(HttpServletRequest request,
			DatabaseSession db, SmartCabinet cabinet, Session session,
			DataRecord dataRecord, Account account, List<Integer> displayItemIds)
			throws Exception {
		// Follows the same flow for one record, here with integer display item ids. The result
		// goes under itemStyleMap, a key separate from the list variant, so both can coexist in
		// one request.
		List<ItemStyleData> styleList = ItemStyleUtil
				.getAvailablItemStyleList(cabinet);
		// アイテムスタイル設定を取得
		Map<String, ItemStyleDecoration> result = ItemStyleUtil.getItemStyle(
				db, cabinet, session, styleList, dataRecord, account,
				displayItemIds);
		request.setAttribute(REQ_ITEM_STYLE_MAP, result);
	}

	/**
	 * 帳票のコピーに合わせて、アイテムスタイルをコピーします
	 * 
	 * @param copiedBinder
	 * @param templateBinder
	 * @param updAccount
	 * @see jp.co.fenritia.insuite.brd.service.ItemStyleService#copyBinderItemStyle(jp.co.fenritia.insuite.brd.binder.Binder.CopiedBinder,
	 *      jp.co.fenritia.insuite.brd.binder.Binder,
	 *      jp.co.fenritia.insuite.common.account.Account)
	 */
	@Override
	public void copyBinderItemStyle(Binder.CopiedBinder copiedBinder,
			Binder templateBinder, Account updAccount) throws Exception {
		// Reads every style definition of the template cabinet and saves the whole map into the
		// copied binder's cabinet, with updAccount as the updater. A failure in either step
		// propagates to the caller.
		ItemStyleDAO.saveItemStyleDataMap(
				ItemStyleDAO.getAllItemStyleDataMap(templateBinder.getSmartCabinet()), 
				copiedBinder.getSmartCabinet(), updAccount);
	}

	/**
	 * アイテムスタイル設定で利用しているフィルタを取得します。
	 * 
	 * @param cabinet
	 * @param displayColumns
	 * @return アイテムスタイルで利用されているフィルタ
	 * @throws Exception
	 * @see jp.co.fenritia.insuite.brd.service.ItemStyleService#getItemStyleFilters(jp.co.fenritia.insuite.smartcab.SmartCabinet,
	 *      java.util.Collection)
	 */
	@Override
	public List<DataFilter> getItemStyleFilters(SmartCabinet cabinet,
			Collection<String> displayColumns) throws Exception {
		List<DataFilter> filters = Lists.newArrayList();
		List<ItemStyleData> styleList = ItemStyleUtil
				.getAvailablItemStyleList(cabinet);
		// Using a set means a filter shared by several styles is loaded only once. The set's hash
		// order also decides the order of the returned list.
		Set<Integer> filterIds = getItemStyleFilterIds(styleList,
				displayColumns);

		DataFilterFactory factory = cabinet.getManager()
				.getDataFilterFactory();
		for (Integer filterId : filterIds) {
			DataFilter filter = factory.load(cabinet, filterId.intValue());
			// Ids that the factory cannot load are skipped rather than reported.
			if (filter != null) {
				filters.add(filter);
			}
		}
		return filters;
	}

	/**
	 * 表示対象のカラムを一部含むスタイルのフィルタIDを取得する
	 * 
	 * @param styleList
	 * @param displayColumns
	 * @return フィルタIDの集合
	 */
	private Set<Integer> getItemStyleFilterIds(List<ItemStyleData> styleList,
			Collection<String> displayColumns) {
		Set<Integer> filterIds = Sets.newHashSet();
		// With no styles or no displayed columns (null or empty), no filter is needed and an empty
		// mutable set is returned.
		if (CollectionUtils.isEmpty(styleList)
				|| CollectionUtils.isEmpty(displayColumns)) {
			return filterIds;
		}
		for (ItemStyleData style : styleList) {
			// Example: columns {a, b} and a style with item ids [b, c] and filter ids [3, 5] share
			// b, so 3 and 5 are added. A style with item ids [c] adds nothing.
			if (hasElementsInCommon(displayColumns, style.getItemIds())) {
				filterIds.addAll(Ints.asList(style.getFilterIds()));
			}
		}
		return filterIds;
	}

	/**
	 * コレクションと配列に共通の要素があるかどうかを判定します
	 * 
	 * @param collection
	 * @param strArray
	 * @return 共通の要素がある場合 true
	 */
	private boolean hasElementsInCommon(Collection<String> collection,
			String[] strArray) {
		if (collection == null || strArray == null) {
			return false;
		}
		// Commons Collections retainAll builds a new collection of the elements of collection that
		// also occur in the array, leaving both inputs unchanged. Any shared element makes that
		// collection non-empty.
		return !CollectionUtils.retainAll(collection, Arrays.asList(strArray))
				.isEmpty();
	}
}
