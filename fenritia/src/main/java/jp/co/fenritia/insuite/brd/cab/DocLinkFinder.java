package jp.co.fenritia.insuite.brd.cab;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;

/**
 * <b>ファイル名:</b>
 * DocLinkFinder.java
 * <br />
 * <b>説明:</b>
 * 書庫アイテム「文書リンク」をキーとしてデータレコードを取得するファインダー
 *
 */
public class DocLinkFinder extends FormItemFinderWorkerImpl {

	/**
	 * リンク先のバインダーID
	 */
	Long linkedDocumentBinderId;

	/**
	 * バインダー内の文書あるいは中綴じデータのID。
	 * binderIdがバインダーを指している場合、このパラメータは０となる。
	 */
	Long linkedDocumentRecordId;

	/** ソート順（昇順：false, 降順：true） */
	private Boolean sortOrder = null;

	/**
	 * 指定されたDocLinkを持っているものを取得するよう検索条件に追加する。
	 * @param binderId
	 * @param recordId
	 */
	public void addCondition(Long binderId, Long recordId) {
		// The record ID may be null, but every search needs a binder ID.
		if (binderId == null) {
			throw new IllegalArgumentException("binderId must not be null.");
		}
		this.linkedDocumentBinderId = binderId;
		this.linkedDocumentRecordId = recordId;
	}

	/**
	 * 過去に指定された文書へのリンクを条件から削除する。
	 */
	public void clearCondition() {
		// The sort order is left unchanged.
		this.linkedDocumentBinderId = null;
		this.linkedDocumentRecordId = null;
	}

	/**
	 * 指定したDocLinkを持っているものを取得する
	 */
	public DataRecordSetImpl find(Account account, DatabaseSession db, Long fromRecordId, Long toRecordId, DelFlag delFlag) throws SmartCabinetException {
		try {
			QueryRunner q = new DatabaseSessionQueryRunner(db);
			ArrayList<Object> binds = new ArrayList<Object>();
			// The fragment begins with AND and is passed to simpleFind as an added condition.
			StringBuilder sqlbuf = new StringBuilder(" AND ");

			// Without a record ID, every record that links anywhere into the binder matches.
			if (linkedDocumentRecordId != null) {
				sqlbuf.append("PARAM3=? AND PARAM1=?");
				binds.add(linkedDocumentBinderId);
				// PARAM1 stores the record ID as text (see DocLinkData.getArrayData), so it is
				// bound as a String. PARAM3 holds the numeric binder ID.
				binds.add(String.valueOf(linkedDocumentRecordId));
			}
			else {
				sqlbuf.append("PARAM3=?");
				binds.add(linkedDocumentBinderId);
			}

			// A null sortOrder adds no ORDER BY, and true sorts the record ID in PARAM1 descending.
			// The ID is text, so it is ordered by length first to compare as a number (9 before
			// 10). Within equal PARAM1, the newest update always comes first.
			if (sortOrder != null) {
				if (sortOrder == false) {
					sqlbuf.append(" ORDER BY LENGTH(PARAM1), PARAM1, UPD_DATE DESC");
				}
				else {
					sqlbuf.append(" ORDER BY LENGTH(PARAM1) DESC, PARAM1 DESC, UPD_DATE DESC");
				}
			}

			return simpleFind(q, 98, sqlbuf.toString(), binds, fromRecordId, toRecordId, delFlag);
		}
		catch (SQLException e) {
			throw new SmartCabinetException(e);
		}
	}

	public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
		return super.matches(db, record, account);
	}

	/**
	 * ソート条件をセットする
	 *
	 * @param order ソートの順序
	 */
	public void setSortOrder(boolean order) {
		sortOrder = order;
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		cond.withLinkedDocument(String.valueOf(this.getItemId()), String.valueOf(linkedDocumentBinderId), linkedDocumentRecordId);
	}

}
