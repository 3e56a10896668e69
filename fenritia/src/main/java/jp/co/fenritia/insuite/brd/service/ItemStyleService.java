package jp.co.fenritia.insuite.brd.service;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * Item styles can be set on the request for a list of records or a single record, copied between
 * binders, and read back as DataFilter lists.
 */
public interface ItemStyleService {
	/**
	 * リクエストにアイテムスタイルをセットする
	 *
	 * @param req リクエスト
	 * @param session セッション
	 * @param smartCab SmartCabinet
	 * @param mfSession MFのセッション
	 * @param records DataRecordのリスト
	 * @param account アカウント
	 * @param binderToken バインダートークン
	 * @throws Exception 処理に失敗した場合
	 */
	void setItemStyleToRequest(HttpServletRequest req, DatabaseSession session,
		SmartCabinet smartCab,
		Session mfSession, List<DataRecord> records,
		Account account, List<String> binderToken) throws Exception;

	/**
	 * Single-record form. It takes a list of item ids in place of binder tokens.
	 */
	void setItemStyleToRequest(HttpServletRequest req, DatabaseSession session,
		SmartCabinet smartCab,
		Session mfSession, DataRecord record,
		Account account, List<Integer> itemIds) throws Exception;

	/**
	 * バインダーのアイテムのスタイルのコピーを行う。
	 *
	 * @param copiedBinder コピー先のバインダー情報
	 * @param binder コピー元のバインダー
	 * @param fromAccount コピー元アカウント
	 * @throws Exception コピーに失敗した場合
	 */
	void copyBinderItemStyle(Binder.CopiedBinder copiedBinder, Binder binder,
			Account fromAccount) throws Exception;

	/**
	 * Accepts any Collection of binder tokens, so the List given to setItemStyleToRequest can be
	 * passed unchanged.
	 */
	List<DataFilter> getItemStyleFilters(
		SmartCabinet smartCab, Collection<String> binderToken) throws Exception;
}
