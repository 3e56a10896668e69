/*
 * Resolves one item of an interface from binder, interface and item IDs, or from a key of the form
 * binderId_intfId_itemId. It follows chains of items that point at another imported interface.
 * init loads the binder and interface and keeps the form item only if it is listed in the
 * interface's referItems. A mode 0 item is dropped, and a mode 2 item builds a child wrapper
 * through fillChild. isValid and isSearchable walk that chain, while getDataLoadLeftJoinPhrase and
 * getDescendants let callers join the data table of each link. Any exception in init is only
 * logged, leaving the remaining fields null.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * インタフェースアイテムのラッパークラス。
 */
public class InterfaceItemWrapper {
	/**
	 * バインダー。
	 */
	private Binder binder;

	/**
	 * インタフェース。
	 */
	private Interface intf;

	/**
	 * インタフェースアイテムの定義情報。
	 */
	private FormItem item;

	/**
	 * 子要素のインタフェースアイテム。
	 */
	private InterfaceItemWrapper child;

	/**
	 * 出発元インタフェースアイテムのボタンアイテム。
	 */
	private DataRecordSelectorItem refButtonItem;

	private static final Log log = LogFactory.getLog(InterfaceItemWrapper.class);

	/**
	 * コンストラクタ
	 *
	 * @param key
	 *            binderId + "_" + intfId + "_" + itemIdを文字列化したもの
	 */
	public InterfaceItemWrapper(String key) {
		// The key needs at least three underscore-separated numbers; for example "12_3_45" gives
		// binder 12, interface 3 and item 45. Fewer parts throw ArrayIndexOutOfBoundsException and
		// non-numeric parts throw NumberFormatException, both before init's catch applies.
		String[] arr = key.split("_");
		init(Long.parseLong(arr[0]), Integer.parseInt(arr[1]),
				Integer.parseInt(arr[2]));
	}

	/**
	 * コンストラクタ
	 *
	 * @param binderId
	 *            バインダーID
	 * @param intfId
	 *            インタフェースID
	 * @param itemId
	 *            インタフェースアイテムID
	 */
	public InterfaceItemWrapper(long binderId, int intfId, int itemId) {
		init(binderId, intfId, itemId);
	}

	/**
	 * 初期化を行う。
	 *
	 * @param binderId
	 *            バインダーID
	 * @param intfId
	 *            インタフェースID
	 * @param itemId
	 *            インタフェースアイテムID
	 */
	private void init(long binderId, int intfId, int itemId) {
		try {
			binder = BRD.getBinderDAO().findById(binderId);
			if (binder != null) {
				intf = binder.getInterface(intfId);
				if (intf != null) {
					InterfaceDetails details = intf.getDetails();
					Integer[] referItems = details.getReferItems();
					// An item not listed in referItems leaves item null, so isValid returns false.
					// A null referItems array counts as containing nothing.
					if (ArrayUtils.contains(referItems, itemId)) {
						item = binder.getSmartCabinet().getForm().findItem(itemId);
						if (item != null) {
							// A mode 0 item is cleared so that it counts as unusable. Modes other
							// than 0 and 2 keep the item without building a child.
							switch (item.getMode()) {
								case 0:
									item = null;
									break;
								case 2:
									fillChild();
									break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * 子タグを読み込む。
	 */
	private void fillChild() {
		AbstractFormItem absItem = (AbstractFormItem)item;
		String intfItemKey = absItem.getMasterRefInterfaceItemKey();
		refButtonItem = absItem.getMasterRefButtonItem();
		if (refButtonItem != null) {
			Binder refBinder = refButtonItem.getBinder();
			// intfItemKey has the same binderId_intfId_itemId form as the key constructor. A child
			// is built only when the button's binder matches the key's binder and that interface
			// is imported into this wrapper's binder.
			String[] arr = intfItemKey.split("_");
			if (refBinder != null && refBinder.getId() == Integer.parseInt(arr[0])) {
				if (isImported(arr[0], arr[1])) {
					// The child runs its own init, so the chain is built recursively one link at a
					// time.
					child = new InterfaceItemWrapper(intfItemKey);
				}
			}
		}
	}

	/**
	 * 同じルートにインポートされているかをチェックする
	 *
	 * @param binderId
	 *            バインダーID
	 * @param intfId
	 *            インタフェースID
	 * @return
	 *      true: 同じインポートされている。false: されていない。
	 */
	private boolean isImported(String binderId, String intfId) {
		try {
			// Any failure while loading the imported list is logged, and the interface is treated
			// as not imported.
			List<Interface> list = binder.getImportedInterfaces();
			for (Interface intf : list) {
				if (intf.getBinderId() == Long.parseLong(binderId)
						&& intf.getId() == Integer.parseInt(intfId)) {
					return true;
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return false;
	}

	/**
	 * 検索結果アイテムとして有効かを取得する。
	 *
	 * @return 検索結果アイテムとして有効かどうか
	 */
	public boolean isValid() {
		if (item == null) {
			return false;
		}
		switch (item.getMode()) {
			case 1:
				return true;
			case 2:
				// A mode 2 item is valid only when its chain ends in a valid mode 1 item; a
				// missing child makes it invalid.
				return child==null?false:child.isValid();
		}
		return false;
	}

	/**
	 * 検索条件アイテムとして有効かを取得する。
	 *
	 * @return 検索条件アイテムとして有効かどうか
	 */
	public boolean isSearchable() {
		if (!isValid()) {
			return false;
		}
		// Each link must also be listed in its own interface's searchItems. The child is non-null
		// here, because isValid already required it for mode 2.
		if (ArrayUtils.contains(intf.getDetails().getSearchItems(), item.getId())) {
			switch (item.getMode()) {
				case 1:
					return true;
				case 2:
					return child.isSearchable();
			}
		}
		return false;
	}

	/**
	 * バインダーを取得する。
	 *
	 * @return バインダー
	 */
	public Binder getBinder() {
		return binder;
	}

	/**
	 * インタフェースを取得する。
	 *
	 * @return インタフェース
	 */
	public Interface getInterface() {
		return intf;
	}

	/**
	 * インタフェースアイテムを取得する。
	 *
	 * @return インタフェースアイテム
	 */
	public FormItem getItem() {
		return item;
	}

	/**
	 * 子要素のインタフェースアイテムを取得する。
	 *
	 * @return 子要素のインタフェースアイテム
	 */
	public InterfaceItemWrapper getChild() {
		return child;
	}

	/**
	 * 出発元インタフェースアイテムのボタンアイテムを取得する。
	 *
	 * @return 出発元インタフェースアイテムのボタンアイテム
	 */
	public DataRecordSelectorItem getReferButtonItem() {
		return refButtonItem;
	}

	/**
	 * データテーブル名を取得する。
	 *
	 * @return データテーブル名
	 */
	public String getDataTableName() {
		return "tbl_brd_data_" + binder.getId();
	}

	/**
	 * 左外部結合用結合句を取得する。
	 *
	 * @param leftTable
	 *            左外部結合するテーブル
	 * @param binds
	 *            バインド変数格納用リスト
	 * @return 左外部結合用結合句
	 */
	public String getDataLoadLeftJoinPhrase(String leftTable, List<Object> binds) {
		String selfTable = getDataTableName();
		// The item_id value is appended to binds at the point where its ? appears, so callers must
		// add any earlier bind values first. This needs refButtonItem, which only fillChild sets.
		binds.add(Integer.valueOf(refButtonItem.getId()));
		// Joins this binder's data table where its record_id equals leftTable.param3, limited to
		// the button item's row with VER 0, del_flag 0 and indx 0. For example, binder 7 yields
		// "tbl_brd_data_7 on tbl_brd_data_7.record_id = L.param3 and ...".
		return String.format("%s on %s.record_id = %s.param3 and %s.item_id=? and %s.VER=0 and %s.del_flag=0 and %s.indx=0", selfTable, selfTable, leftTable, selfTable, selfTable, selfTable, selfTable);
	}

	/**
	 * 子孫のインタフェースアイテムを先頭から順に取得する。
	 *
	 * @return 子孫のインタフェースアイテム
	 */
	public List<InterfaceItemWrapper> getDescendants() {
		List<InterfaceItemWrapper> descendants = Lists.newArrayList();
		// Starts at the child, so this wrapper itself is not included; the list runs from the
		// nearest link to the deepest.
		InterfaceItemWrapper tmpChild = this.child;
		while (tmpChild != null) {
			descendants.add(tmpChild);
			tmpChild = tmpChild.child;
		}
		return descendants;
	}
}
