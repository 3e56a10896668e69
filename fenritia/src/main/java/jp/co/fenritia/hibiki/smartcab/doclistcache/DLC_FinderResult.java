/*
 * Holds the outcome of a search on the document list cache table together with the WHERE text that
 * produced it, so that later searches can be combined in SQL. The public constructor runs the
 * sub-select at once through SqlFormItemFinder and keeps the inline condition, the cabinet ID and
 * the table name. intersect and union merge two such results into one new query joined by AND or
 * OR, with their binds concatenated. With other SQL results, they build on the inherited
 * combination and keep a combined inline condition. Any other result type, or a merge that fails,
 * goes to the inherited method.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinderResult;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 書類一覧キャッシュ表に対するInlineSQLで段階的抽出が終わった状態
 * を保持する
 *
 */
public class DLC_FinderResult extends SqlFormItemFinderResult {


	/**
	 * This is the condition text after WHERE, e.g. " 1=1  AND col < ? ", and its placeholders line
	 * up with getSqlWhereBinds().
	 */
	private String inlineSQL;
	private long dbId;
	private String dlc_tableName;

	private static final Log log = LogFactory.getLog(DLC_FinderResult.class);

	/**
	 *
	 * @param inlineSql   inlineSQL条件
	 * @param subSelectSql   インナーSELECTを構成するSQL文
	 * @param binds   inlineおよびsubSelectのprepared statementのパラメータ
	 * @param db   データベースセッション
	 * @param fromRecId   ページング機能での開始書類ID
	 * @param toRecId     ページング機能での終了書類ID
	 * @param dbId　       SmartCabinetのID
	 * @param dlc_tableName  キャッシュ表名(intersectやunion処理でも使う)
	 * @param delFlag  削除フラグ
	 */
	public DLC_FinderResult(String inlineSql, String subSelectSql,
			Object[] binds, DatabaseSession db, Long fromRecId, Long toRecId, long dbId,
			String dlc_tableName, DelFlag delFlag) throws SmartCabinetException {

		// The query runs during construction with a null account, so a SmartCabinetException from
		// the database surfaces from the constructor.
		super(new SqlFormItemFinder(subSelectSql, binds).find(null, db, fromRecId, toRecId, delFlag));
		this.inlineSQL = inlineSql;
		this.dbId = dbId;
		this.dlc_tableName = dlc_tableName;
	}

	/**
	 * intersectやunionの結果から作る際に用いるコンストラクタ
	 *
	 * @param inlineSql
	 * @param unionOrIntersect
	 * @param dbId
	 * @param dlc_tableName
	 */
	private DLC_FinderResult(String inlineSql, SqlFormItemFinderResult unionOrIntersect, long dbId, String dlc_tableName) {
		// No new query runs here: the merged result is reused, and this object adds the inline
		// text, cabinet ID and table name.
		super(unionOrIntersect);
		this.inlineSQL = inlineSql;
		this.dbId = dbId;
		this.dlc_tableName = dlc_tableName;
	}

	/**
	 * 書類一覧キャッシュ表での抽出条件を返す
	 * 
	 * @return
	 */
	public String getCacheTableInlineSqlWhere() {
		return inlineSQL;
	}

	@Override
	public FormItemFinderResult intersect(FormItemFinderResult anotherResult) {
		// Two cache results are merged into one query on this result's table. Inline "A" with
		// binds [x] and "B" with binds [y] give "where A and B" with binds [x, y], so this side's
		// binds must come first to match the placeholder order.
		if (anotherResult instanceof DLC_FinderResult) {
			DLC_FinderResult u = (DLC_FinderResult)anotherResult;
			StringBuilder sql = new StringBuilder(200);
			sql.append("select ").append(dbId).append(" as db_id,");
			sql.append("record_id from ").append(dlc_tableName).append(" where ");
			int prefixLength = sql.length();
			sql.append(this.inlineSQL).append(" and ");
			sql.append(u.inlineSQL);

			Object[] binds = ArrayUtils.addAll(
					this.getSqlWhereBinds().toArray(),
					u.getSqlWhereBinds().toArray());

			try {
				// The paging range comes from the other result, the session is defaultDb, and
				// delFlag is passed as null.
				return new DLC_FinderResult(sql.substring(prefixLength), sql.toString(), binds, defaultDb,
						u.getFirstRecordIdInRange(), u.getLastRecordIdInRange(), this.dbId, this.dlc_tableName, null);
			} catch (SmartCabinetException e) {
				// After logging, control falls through to super.intersect at the end of the
				// method.
				log.error("failed to create INTERSECT for two DLC results, using fallback method", e);
			}
		} else if (anotherResult instanceof SqlFormItemFinderResult) {
			SqlFormItemFinderResult u = (SqlFormItemFinderResult)anotherResult;

			FormItemFinderResult intersect = super.intersect(anotherResult);

			//両方にListテーブルのIDを含む比較がある場合は、独自構文を保たずに返す
			String uWhere = u.getSqlWhere(String.valueOf(dbId), "record_id");
			// When both conditions mention list_id, the plain inherited intersection is returned
			// and the cache-table inline form is dropped.
			if (uWhere.contains("list_id") && inlineSQL.contains("list_id")) {
				return intersect;
			}

			if (intersect instanceof SqlFormItemFinderResult) {
				//独自構文の一部を保ったまま返せる
				return new DLC_FinderResult(this.inlineSQL + " AND " + u.getSqlWhere(String.valueOf(dbId), "record_id"), (SqlFormItemFinderResult)intersect, this.dbId, this.dlc_tableName);
			} else {
				return intersect;
			}
		}


		return super.intersect(anotherResult);
	}

	@Override
	public FormItemFinderResult union(FormItemFinderResult anotherResult) {
		if (anotherResult instanceof DLC_FinderResult) {
			DLC_FinderResult u = (DLC_FinderResult)anotherResult;
			StringBuilder sql = new StringBuilder(200);
			sql.append("select ").append(dbId).append(" as db_id,");
			sql.append("record_id from ").append(dlc_tableName).append(" where ");
			int prefixLength = sql.length();
			// The parentheses keep the OR together, so a later intersect that appends " and ..."
			// applies to the whole union.
			sql.append("(").append(this.inlineSQL).append(" or ");
			sql.append(u.inlineSQL).append(")");

			Object[] binds = ArrayUtils.addAll(
					this.getSqlWhereBinds().toArray(),
					u.getSqlWhereBinds().toArray());

			try {
				return new DLC_FinderResult(sql.substring(prefixLength), sql.toString(), binds, defaultDb,
						u.getFirstRecordIdInRange(), u.getLastRecordIdInRange(), this.dbId, this.dlc_tableName, null);
			} catch (SmartCabinetException e) {
				// As with intersect, a failure falls through to super.union.
				log.error("failed to create UNION for two DLC results, using fallback method", e);
			}

		} else if (anotherResult instanceof SqlFormItemFinderResult) {
			SqlFormItemFinderResult u = (SqlFormItemFinderResult)anotherResult;

			String uWhere = u.getSqlWhere(String.valueOf(dbId), "record_id");

			FormItemFinderResult union = super.union(anotherResult);

			//両方にListテーブルのIDを含む比較がある場合は、独自構文を保たずに返す
			if (uWhere.contains("list_id") && inlineSQL.contains("list_id")) {
				return union;
			}


			if (union instanceof SqlFormItemFinderResult) {
				//独自構文の一部を保ったまま返せる
				return new DLC_FinderResult("(" + this.inlineSQL + " OR " + uWhere + ")", (SqlFormItemFinderResult)union, this.dbId, this.dlc_tableName);
			} else {
				return union;
			}
		}


		return super.union(anotherResult);
	}


}
