package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;

/**
 * フォーム項目/ブロックの項目の表示制御を行う。
 * 
 */
public interface FormItemAccessControl {

	/**
	 * 項目の編集可否を判定する。
	 *
	 * @param formItem フォーム項目
	 * @param dataRecord データ
	 * @return 編集できるときは真
	 */
	boolean canEditItem(FormItem formItem, DataRecord dataRecord);

	/**
	 * ブロックの編集可否を判定する。
	 *
	 * @param formBlock ブロック項目
	 * @param dataRecord データ
	 * @return 編集できるときは真
	 */
	boolean canEditBlock(FormBlock formBlock, DataRecord dataRecord);

	/**
	 * 項目の表示可否を判定する。
	 *
	 * @param formItem フォーム項目
	 * @param dataRecord データ
	 * @return 表示できるときは真
	 */
	boolean canDisplayItem(FormItem formItem, DataRecord dataRecord);

	/**
	 * ブロックの表示可否を判定する。
	 *
	 * @param formBlock ブロック項目
	 * @param dataRecord データ
	 * @return 表示できるときは真
	 */
	boolean canDisplayBlock(FormBlock formBlock, DataRecord dataRecord);

	/**
	 * 権限を評価するフレームワークをクローズする。
	 */
	void close();
}
