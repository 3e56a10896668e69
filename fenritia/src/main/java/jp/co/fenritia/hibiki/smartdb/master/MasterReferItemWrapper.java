/*
 * Wraps a form item in mode 2 (master reference) and builds SQL that loads the referenced master's
 * key value. init accepts the reference only if the button's binder id matches the interface key
 * and that interface is imported into this binder. Only then is referTargetItem set. getReferList
 * starts from that target, followed by its descendants. The SQL builders add one join per mode-2
 * entry in that list, and they dereference referTargetItem and referButtonItem, so isValid should
 * hold before they are called.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

import org.jfree.util.Log;

public class MasterReferItemWrapper {

	public static MasterReferItemWrapper instance(FormItem item) {
		return new MasterReferItemWrapper(item);
	}

	public static MasterReferItemWrapper instance(Binder binder, FormItem item) {
		return new MasterReferItemWrapper(binder, item);
	}

    /**
     * Binder that owns the item, either passed in or looked up from the item; it drives the import
     * check and the tbl_brd_data_<id> table names.
     */
    private Binder binder;

	/** 対象項目 */
	private AbstractFormItem item;

	/** マスタ参照ボタン (SelectorItem) */
	private DataRecordSelectorItem referButtonItem;

	/** マスタ参照の起点となるWrapper */
	private InterfaceItemWrapper referTargetItem;

	/** 参照リスト (参照順) */
	private List<InterfaceItemWrapper> referList;

	private MasterReferItemWrapper(FormItem item) {
		this.item = (AbstractFormItem)item;

		binder = SmartdbUtil.getBinderByFormItem(this.item);

		init();
	}

	private MasterReferItemWrapper(Binder binder, FormItem item) {
		this.item = (AbstractFormItem)item;
		this.binder = binder;

		init();
	}

	/**
	 * referTargetItem stays null if the item is null, is not in mode 2, has no button or button
	 * binder, or fails the key check.
	 */
	private void init() {
		if (item == null) {
			return;
		}

		// モード 2: マスタ参照項目
		if (item.getMode() == 2) {
			referButtonItem = item.getMasterRefButtonItem();
			if (referButtonItem == null || referButtonItem.getBinder() == null) {
				return;
			}

			Binder referBinder = referButtonItem.getBinder();

			// The key is split on underscores: the first part must equal the button binder's id
			// and the first two parts must name an imported interface, e.g. "12_3" means binder
			// 12, interface 3.
			String[] arr = item.getMasterRefInterfaceItemKey().split("_");
            if (referBinder.getId() == Long.parseLong(arr[0]) && isImported(arr[0], arr[1])) {
                referTargetItem = new InterfaceItemWrapper(item.getMasterRefInterfaceItemKey());
            }
		}
	}

    /**
     * Matches both binder id and interface id against this binder's imported interfaces; any
     * exception, including a non-numeric id, is logged as a warning and counts as not imported.
     */
    private boolean isImported(String binderId, String intfId) {
        try {
            for (Interface intf : new InterfaceImportDAO(binder).getImportedInterfaces()) {
                if (intf.getBinderId() == Long.parseLong(binderId) && intf.getId() == Integer.parseInt(intfId)) {
                    return true;                            
                }
            }
            return false;
        } catch (Exception e) {
            Log.warn("failed to check interface import info.", e);
            return false;
        }
    }

    /**
     * 参照情報が有効かどうか
     * @return
     */
    public boolean isValid() {
    	return referTargetItem != null && referTargetItem.isValid();
    }

    /**
     * 現在の値でデータロードすることが可能かどうか。
     * @return
     */
    public boolean isSearchable() {
    	return referTargetItem != null && referTargetItem.isSearchable();
    }

	/**
	 * 対象項目の取得
	 * @return
	 */
	public AbstractFormItem getItem() {
		return item;
	}

	/**
	 * マスタ参照ボタンの取得
	 * @return
	 */
	public DataRecordSelectorItem getReferButtonItem() {
		return referButtonItem;
	}

	/**
	 * マスタ参照の起点となるマスタ。
	 * @return
	 */
	public InterfaceItemWrapper getReferTargetItem() {
		return referTargetItem;
	}

    /**
     * 参照パスのアドレス (マスター参照ボタンのID連結文字列のハッシュ) を返す。
     * @return
     */
    public int getReferPathHash() {
    	// The path starts with this item's button id, then adds each mode-2 entry's button id in
    	// reference order; ids 5 and 8 become "5 8", whose String hash is passed through abs.
    	List<Integer> paths = Lists.newArrayList();
    	paths.add(referButtonItem.getId());
    	for (InterfaceItemWrapper intfItem : getReferList()) {
    		if (intfItem.getItem().getMode() == 2) {
    			paths.add(intfItem.getReferButtonItem().getId());
    		}
    	}
    	return Math.abs(Joiner.on(" ").join(paths).hashCode());
    }

    /**
     * 参照先のマスター項目を返す
     * @return
     */
	public InterfaceItemWrapper getReferedMasterItem() {
    	// The last entry is the end of the reference chain; the list always holds at least the
    	// target itself.
    	List<InterfaceItemWrapper> referList = getReferList();
    	return referList.get(referList.size()-1);
    }

	/**
	 * マスタ参照の起点から順に並んだリストを返す
	 * @return
	 */
	public List<InterfaceItemWrapper> getReferList() {
		// Built on the first call and cached, so later changes to the target's descendants are not
		// picked up.
		if (referList == null) {
			referList = Lists.newArrayList();
			referList.add(referTargetItem);
			referList.addAll(referTargetItem.getDescendants());
		}
		return referList;
	}

	/**
	 * 項目参照指定 (LEFT JOIN句) の取得
	 * @param binds
	 * @return
	 */
	public String getDataLoadLeftJoinPhrase(List<Object> binds) {
		// Each mode-2 entry joins onto the previous table, and leftTable advances to that entry's
		// table, so param1 is read from the last table in the chain. Entries append their binds
		// first and the button id comes last, matching the order of the placeholders in FROM and
		// WHERE.
		String selfTable = "tbl_brd_data_" + binder.getId();
		String leftTable = selfTable;
		List<String> leftJoinPhrase = Lists.newArrayList(selfTable);
		for (InterfaceItemWrapper intfItem : getReferList()) {
			if (intfItem.getItem().getMode() == 2) {
				leftJoinPhrase.add(intfItem.getDataLoadLeftJoinPhrase(leftTable, binds));
				leftTable = intfItem.getDataTableName();
			}
		}

		String selectSql = String.format("%s.record_id, %s.param1 pkValue", selfTable, leftTable);
		String fromSql = Joiner.on(" join ").join(leftJoinPhrase);
		String whereSql = String.format("%s.item_id=? and %s.ver=0 and %s.indx=0 and %s.del_flag=0", selfTable, selfTable, selfTable, selfTable);
		binds.add(referButtonItem.getId());

		StringBuilder sql = new StringBuilder();
		String tmpTable = "t" + item.getId();
		String recordTable = "tbl_brd_data_" + binder.getId() + "_r";
		// Wrapped as the derived table t<itemId>, joined on record_id to the binder's _r table;
		// the fragment starts at "(select", so the caller must supply the join keyword before it.
		sql.append(String.format("(select %s from %s where %s) %s on %s.record_id=%s.record_id", selectSql, fromSql, whereSql, tmpTable, tmpTable, recordTable));

		return sql.toString();
	}

	/**
	 * Builds the same query as getDataLoadLeftJoinPhrase, but as a standalone select whose key
	 * column is aliased pk<pathHash> instead of pkValue.
	 */
	public String getSimpleDataLoadSql(List<Object> binds) {
		String selfTable = "tbl_brd_data_" + binder.getId();
		String leftTable = selfTable;
		List<String> leftJoinPhrase = Lists.newArrayList(selfTable);
		for (InterfaceItemWrapper intfItem : getReferList()) {
			if (intfItem.getItem().getMode() == 2) {
				leftJoinPhrase.add(intfItem.getDataLoadLeftJoinPhrase(leftTable, binds));
				leftTable = intfItem.getDataTableName();
			}
		}

		String selectSql = String.format("%s.record_id, %s.param1 pk%d", selfTable, leftTable, getReferPathHash());
		String fromSql = Joiner.on(" join ").join(leftJoinPhrase);
		String whereSql = String.format("%s.item_id=? and %s.ver=0 and %s.indx=0 and %s.del_flag=0", selfTable, selfTable, selfTable, selfTable);
		binds.add(referButtonItem.getId());

		return String.format("select %s from %s where %s ", selectSql, fromSql, whereSql);

	}

	public String getDataLoadColumnNameWithAlias() {
		// Reads pkValue from the derived table made by getDataLoadLeftJoinPhrase and renames it to
		// the same pk<hash> alias as the simple query, e.g. item 7 and hash 1234 give "t7.pkValue
		// pk1234".
		return String.format("t%d.pkValue pk%d", item.getId(), getReferPathHash());
	}

}
