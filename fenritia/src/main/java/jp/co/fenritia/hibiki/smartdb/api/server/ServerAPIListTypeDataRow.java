/*
 * Represents one row of a list-type block's data for the API, reading values from a
 * ListTypeItemDataRow entity. The constructor loads the block's inner item definitions and
 * registers immutable id-to-item and handle-to-id maps with the parent map class, which resolves
 * keys to ids; reads then go through getData into the entity's data map. The entity must be
 * attached with setEntity before any data or member id access, since those calls dereference it.
 * Values come back either as the DAO's string form or as display strings formatted per item type;
 * sub-form and dynamic-item operations all throw UnsupportedOperationException.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * listTypeアイテムの行データクラス
 */
public class ServerAPIListTypeDataRow extends AbstractServerAPIItemDataMap {
	private static final Log log = LogFactory
			.getLog(ServerAPIListTypeDataRow.class);

	/**
	 * 永続化のためのEntity
	 */
	private ListTypeItemDataRow entity;

	/**
	 * コンストラクタ
	 */
	public ServerAPIListTypeDataRow(DocumentManager man, long binderId,
			int blockId) throws BinderException {
		super(man, binderId);
		// Only the items inside blockId of this binder are mapped, so keys of other form items are
		// unknown to this row.
		List<FormItem> itemList = ServerService.getInnerItemList(binderId,
				blockId);

		Map<Integer, FormItem> itemMap = new HashMap<Integer, FormItem>();
		Map<String, Integer> keyItemMap = new HashMap<String, Integer>();
		for (FormItem item : itemList) {
			itemMap.put(item.getId(), item);
			String key = item.getHandle();
			// Items with an empty or null handle are reachable by id only; if two items share a
			// handle, the later one in the list wins.
			if (StringUtils.isNotEmpty(key)) {
				keyItemMap.put(key, item.getId());
			}
		}

		// Guava's copyOf yields read-only snapshots, so the row's set of items is fixed once
		// construction finishes.
		this.initItemMap(ImmutableMap.copyOf(itemMap),
				ImmutableMap.copyOf(keyItemMap));
	}

	public void setEntity(ListTypeItemDataRow rowData) {
		this.entity = rowData;
	}

	public ListTypeItemDataRow getEntity() {
		return this.entity;
	}

	public long getMemberId() {
		return this.entity.getMemberId();
	}

	public void setMemberId(long memberId) {
		this.entity.setMemberId(memberId);
	}

	@Override
	protected FormItemData getData(int itemId) {
		return (FormItemData) this.entity.getDataMap().get(itemId);
	}

	public FormItemData getItemData(int itemId) {
		return this.getData(itemId);
	}

	@Override
	public List<Integer> getItemIdList() {
		// Copies the ids so filtering leaves the item map alone, keeps only positive ids and sorts
		// them ascending; for ids {3, -1, 0, 2} the result is [2, 3].
		List<Integer> list = new ArrayList<Integer>(this.getItemMap().keySet());
		CollectionUtils.filter(list, new Predicate() {
			public boolean evaluate(Object obj) {
				return (Integer) obj > 0;
			}
		});

		Collections.sort(list, new Comparator<Integer>() {
			public int compare(Integer o1, Integer o2) {
				return o1.compareTo(o2);
			}
		});
		return list;
	}

	/*****************************************************************
	 * 以下は未対応
	 *****************************************************************/

	public APIBinder getSubFormBinder(String key) throws Exception {
		throw new UnsupportedOperationException();
	}

	public APIBinder getSubFormBinder(Integer itemId) throws Exception {
		throw new UnsupportedOperationException();
	}

	public APIDocument getSubFormData(String key) throws Exception {
		throw new UnsupportedOperationException();
	}

	public APIDocument getSubFormData(Integer itemId) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void setSubFormBinder(String key, APIBinder binder) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void setSubFormBinder(String key, long binderId) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void setSubFormBinder(Integer itemId, APIBinder binder) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void setSubFormBinder(Integer itemId, long binderId) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void setSubFormBinder(String key, String binderKey) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void setSubFormBinder(Integer itemId, String binderKey) throws Exception {
		throw new UnsupportedOperationException();
	}

	public boolean updateDynaItems() throws Exception {
		throw new UnsupportedOperationException();
	}

	public void setSubFormData(String key, APIDocument subDoc) {
		throw new UnsupportedOperationException();
	}

	public void setSubFormData(Integer blockId, APIDocument subDoc) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getItemData(String key) {
		// TODO:DAOのtoStringメソッド結果が返すようにしているが、アップデートされている値を渡しているかどうかはわからない
		try {
			// InsuiteのFormItemDataDAOを使って文字列表記を作る
			// 例えばDynaLabelの場合、itemDataからは日本語化のラベルキーが取れるがそれをユーザー言語でのラベルに置き換える
			Integer itemId = this.getItemId(key);
			// An unknown key is logged and gives null. Any exception thrown during formatting is
			// logged and also gives null.
			if (itemId == null) {
				log.error("no such FormItem " + key);
				return null;
			}
			FormItem item = this.getItem(itemId);
			// The entity supplies the DAO matching this item; without one there is no string form
			// and null is returned.
			FormItemDataDAO dao = this.entity.getDataDAO(item);

			if (dao == null) {
				return null;
			}
			// APIからのアクセスは、必ずルートアカウント
			Account user = SmartdbAPI.getRootAccount();
			// Passes the item definition, its raw data and the converted account; any failure in
			// conversion or formatting falls to the catch below.
			return dao.toString(item, this.getData(itemId),
					ServerService.getInsuiteAccount(user));

		} catch (Exception e) {
			log.error("failed to get item data " + key, e);
			return null;
		}
	}

	/**
	 * Produces a user-facing string: dates, numbers and numeric dynamic labels are formatted here,
	 * and everything else falls back to getItemData. Unlike getItemData, exceptions here give null
	 * without being logged.
	 */
	@Override
	public String getItemDataDisplayString(String key) {
		try {
			Integer itemId = this.getItemId(key);
			if (itemId == null) {
				log.error("no such FormItem " + key);
				return null;
			}
			FormItem item = this.getItem(itemId);
			// A date with no stored data gives an empty string rather than null; otherwise it is
			// formatted with the item's display format pattern.
			if (item instanceof DateItem) {
				DateData dateData = (DateData) this.getData(itemId);
				return dateData != null ? dateData
						.format(((DateItem) item).getDisplayFormat().getFormat())
						: "";
			} else if (item instanceof NumberItem) {
				NumberData numberData = (NumberData) this.getData(itemId);
				if (numberData != null && !numberData.isEmpty()) {
					NumberItem numberItem = (NumberItem) item;
					// Missing unit strings become empty, so for left "about ", right " kg" and a
					// formatted value "1,200" the result is "about 1,200 kg"; with no data or
					// empty data the result is "".
					String left = StringUtils.defaultString(numberItem.getUnitStringLeft());
					String right = StringUtils.defaultString(numberItem.getUnitStringRight());
					return String.format("%s%s%s", left,
							numberItem.formatNumber(numberData.getValue()),
							right);
				}
				return "";
			} else if (item instanceof DynaChangeableLabelItem) {
				DynaChangeableLabelItem dynaItem = (DynaChangeableLabelItem) item;
				// data type 1: numeric value
				if (dynaItem.getDataType() == 1) {
					NumberData numberData = (NumberData) this.getData(itemId);
					if (numberData == null || numberData.isEmpty()) {
						return "";
					}
					// No unit strings here; the label item formats the number itself.
					return dynaItem.formatNumber(numberData.getValue());
				}
			}
			// Dynamic labels of other data types and all other item kinds fall through to the DAO
			// string form.
			return this.getItemData(key);
		} catch (Exception e) {
			return null;
		}
	}

}
