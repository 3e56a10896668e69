/*
 * Lazily evaluated result of a SqlFormItemFinder, holding the finder, an optional record-id range
 * and, once materialize has run, the fetched DataRecordSetImpl. Intersect and union with another
 * SQL-backed result are kept as SQL where system settings allow, by returning
 * IntersectedSqlFormItemFinderResult, SqlFormItemFinderResultUnion or a combined finder; otherwise
 * the records are fetched and the in-memory set does the work. When the other side is a
 * DLC_FinderResult, it takes over the operation with the operands swapped. getSqlWhere renders the
 * finder and range as a WHERE fragment for other queries, and getSqlWhereBinds supplies the
 * matching bind values.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_FinderResult;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * データベースから取得したデータのラッパクラス。
 */
public class SqlFormItemFinderResult implements FormItemFinderResult {
	/**
	 * Logs failed fetches and failed configuration lookups, none of which are rethrown.
	 */
	private static final Log log = LogFactory.getLog(SqlFormItemFinderResult.class);

	/** 検索条件 */
	SqlFormItemFinder sql;

	/** 取得したデータ */
	DataRecordSetImpl materialized;

	/** 取得開始位置 */
	private Long fromRecordId;

	/** 最終取得位置 */
	private Long toRecordId;

	/** デフォルトのDBセッション */
	protected DatabaseSession defaultDb;

	/**
	 * コンストラクタ
	 * @param sql 検索条件
	 */
	public SqlFormItemFinderResult(SqlFormItemFinder sql) {
		// No range is set; both bounds stay null until materialize fills them from the fetched
		// records.
		this.sql = sql;
	}

	/**
	 * コンストラクタ
	 * @param result 複製元
	 */
	protected SqlFormItemFinderResult(SqlFormItemFinderResult result) {
		// Only the finder and defaultDb are copied; the range and fetched records are not, so the
		// copy queries again.
		this.sql = result.sql;
		this.defaultDb = result.defaultDb;
	}

	/**
	 * コンストラクタ
	 * @param mode モード
	 * @param parts 各SqlFormItemFinderResult
	 */
	@SuppressWarnings("unchecked")
	public SqlFormItemFinderResult(String mode, SqlFormItemFinderResult... parts) {
		// Each part is mapped to its finder, and the finders are then joined in SQL according to
		// mode.
		List<SqlFormItemFinder> finders = new ObjectFilterCondition.AbstractFilterCondition<SqlFormItemFinderResult, SqlFormItemFinder>() {
			@Override
			public SqlFormItemFinder filter(SqlFormItemFinderResult r) {
				return r.sql;
			}
		}.map(parts);
		// A mode other than "union" or "intersect", or a combination that yields null, leaves sql
		// null, which materialize treats as an empty result.
		if ("union".equals(mode)) {
			this.sql = SqlFormItemFinder.union(finders.toArray(new SqlFormItemFinder[finders.size()]));
		} else if ("intersect".equals(mode)) {
			this.sql = SqlFormItemFinder.intersect(finders.toArray(new SqlFormItemFinder[finders.size()]));
		}
	}

	/**
	 * コンストラクタ
	 * @param sql 検索条件
	 * @param fromRecordId 開始ID
	 * @param toRecordId 終了ID
	 */
	SqlFormItemFinderResult(SqlFormItemFinder sql, Long fromRecordId, Long toRecordId) {
		this.sql = sql;
		this.fromRecordId = fromRecordId;
		this.toRecordId = toRecordId;
	}

	/**
	 * 開始IDを取得する
	 * @return 開始ID
	 */
	@Override
	public Long getFirstRecordIdInRange() {
		// An explicit bound wins; otherwise the fetched set's bound is used; before fetching with
		// no bound this is null, meaning open.
		if (fromRecordId != null) {
			return fromRecordId;
		}
		if (materialized != null) {
			return materialized.getFirstRecordIdInRange();
		}
		return null;
	}

	/**
	 * 終了IDを取得する
	 * @return 終了ID
	 */
	@Override
	public Long getLastRecordIdInRange() {
		if (toRecordId != null) {
			return toRecordId;
		}
		if (materialized != null) {
			return materialized.getLastRecordIdInRange();
		}
		return null;
	}

	/**
	 * 検索を実行して結果を保持する。失敗時は空の結果になる。
	 * @param needOnly 必要なデータ対象
	 */
	void materialize(FormItemFinderResult needOnly) {
		// The query runs at most once; later calls keep the first records. needOnly is not read
		// here.
		if (materialized != null) {
			return;
		}
		// A null finder gives an empty set without touching the database.
		if (sql == null) {
			materialized = new DataRecordSetImpl();
			return;
		}
		try {
			// After the fetch, the range is replaced by the first and last ids actually fetched,
			// so the getters then report the tighter range.
			materialized = sql.runFindQuery(new DatabaseSessionQueryRunner(), fromRecordId, toRecordId);
			fromRecordId = materialized.getFirstRecordIdInRange();
			toRecordId = materialized.getLastRecordIdInRange();
		} catch (Exception e) {
			log.error("failed to materialize SQLFormItemFinderResult", e);
			materialized = new DataRecordSetImpl();
		}
	}

	/**
	 * 論理積
	 * @param anotherResult 追加するデータ
	 * @return この論理積
	 */
	@Override
	public FormItemFinderResult intersect(final FormItemFinderResult anotherResult)
	{
		// An empty other side makes the intersection empty, so it is returned as is.
		if (anotherResult != null && anotherResult.isEmpty()) {
			return anotherResult;
		}
		// A DLC_FinderResult does the intersection itself, with this result as its argument.
		if (anotherResult instanceof DLC_FinderResult && !(this instanceof DLC_FinderResult)) {
			return anotherResult.intersect(this);
		}
		if (anotherResult instanceof SqlFormItemFinderResult) {
			boolean useAnd = false;
			try {
				// The setting defaults to true; if the lookup throws, useAnd stays false and the
				// next option is tried.
				useAnd = Application.getHibikiApplication().getSystemDefault().getBoolean("cab.finder.use-and", true);
			} catch (Exception e) {
				log.error("failed to lookup configuration cab.finder.use-and", e);
			}
			if (useAnd) {
				return new IntersectedSqlFormItemFinderResult(this, (SqlFormItemFinderResult) anotherResult);
			}
			// The SQL INTERSECT path is off unless the setting is true.
			boolean useIntersect = false;
			try {
				useIntersect = Application.getHibikiApplication().getSystemDefault().getBoolean(
						"cab.finder.use-intersect", false);
			} catch (Exception e) {
				log.error("failed to lookup configuration cab.finder.use-intersect", e);
			}
			if (useIntersect) {
				final SqlFormItemFinderResult another = (SqlFormItemFinderResult) anotherResult;
				// u is null if either finder is null, in which case the records are fetched below.
				final SqlFormItemFinder u = SqlFormItemFinder.intersect(this.sql, another.sql);
				if (u != null) {
					// Only the new result's range is narrowed; this object's range is kept.
					final SqlFormItemFinderResult r = new SqlFormItemFinderResult(u, fromRecordId, toRecordId);
					// The new result keeps this range narrowed by the other's, e.g. this [5, open]
					// and other [3, 20] give [5, 20].
					r.intersectRecordIdRange(another.fromRecordId, another.toRecordId);
					return r;
				}
			}
		}
		// Fallback: fetch this query's records, then let the in-memory set intersect.
		materialize(anotherResult);
		return materialized.intersect(anotherResult);
	}

	/**
	 * Keeps the larger lower bound and the smaller upper bound, with null as an open side;
	 * disjoint ranges such as [10, open] and [open, 5] give [10, 5], which the range query then
	 * fetches nothing for.
	 */
	public void intersectRecordIdRange(Long anotherFrom, Long anotherTo) {
		if (anotherFrom != null && (this.fromRecordId == null || this.fromRecordId < anotherFrom)) {
			this.fromRecordId = anotherFrom;
		}
		if (anotherTo != null && (this.toRecordId == null || this.toRecordId > anotherTo)) {
			this.toRecordId = anotherTo;
		}
	}

	@Override
	public boolean isEmpty() {
		// Before fetching this reports false without running the query, even if the query would
		// return nothing.
		if (materialized != null) {
			return materialized.isEmpty();
		}
		return false;
	}

	@Override
	public FormItemFinderResult negate() {
		// Negation needs the actual records, so the query runs first with the current range.
		materialize(null);
		return materialized.negate();
	}

	@Override
	public FormItemFinderResult union(FormItemFinderResult anotherResult) {
		// As in intersect, a DLC_FinderResult performs the union itself.
		if (anotherResult instanceof DLC_FinderResult && !(this instanceof DLC_FinderResult)) {
			return anotherResult.union(this);
		}
		if (anotherResult instanceof SqlFormItemFinderResult) {
			boolean useOr = false;
			try {
				// Defaults to true; a failed lookup leaves useOr false and the SQL UNION option is
				// tried next.
				useOr = Application.getHibikiApplication().getSystemDefault().getBoolean("cab.finder.use-or", true);
			} catch (Exception e) {
				log.error("failed to lookup configuration cab.finder.use-or", e);
			}
			if (useOr) {
				return new SqlFormItemFinderResultUnion(this, (SqlFormItemFinderResult) anotherResult);
			}
			boolean useUnion = false;
			try {
				useUnion = Application.getHibikiApplication().getSystemDefault().getBoolean("cab.finder.use-union", false);
			} catch (Exception e) {
				log.error("failed to lookup configuration cab.finder.use-union", e);
			}
			if (useUnion) {
				final SqlFormItemFinder u = SqlFormItemFinder.union(this.sql,
						((SqlFormItemFinderResult) anotherResult).sql);
				if (u != null) {
					// The union finder gets no range; the ranges of both inputs are not carried
					// over.
					return new SqlFormItemFinderResult(u);
				}
			}
		}
		// Fallback: fetch all records, then union in memory.
		materialize(null);
		return materialized.union(anotherResult);
	}

	/**
	 * @see SqlFormItemFinderResultUnion#getSqlWhere(String, String)
	 * @see IntersectedSqlFormItemFinderResult#getSqlWhere(String, String)
	 * @return 範囲指定されたwhere句
	 */
	public String getSqlWhere() {
		// Uses the default column names db_id and record_id.
		return getSqlWhere("db_id","record_id");
	}

	/**
	 * 範囲指定されたwhere句を組み立て出力する
	 * @param dbIdColName DBID列名
	 * @param recIdColName レコードID列名
	 * @return 組み立てたwhere句
	 */
	public String getSqlWhere(String dbIdColName, String recIdColName) {
		StringBuilder s = new StringBuilder();
		boolean isH2 = false;
		try {
			// If the product name can't be read, the non-H2 form below is used.
			isH2 = DatabaseSessionJDBC.isH2(Application.getHibikiApplication().getDatabaseProductName());
		} catch (SQLException e) {
			log.error("Fail to check whether the db is h2, use default 'false'.", e);
		}
		if (isH2) {
			// H2ではレコードIDのみで絞り込む
			s.append(" (");
			s.append(recIdColName);
			s.append(") in (\n");
			s.append("select ");
			s.append(recIdColName);
			s.append(" from (");
			s.append(sql.getSql());
			s.append(")\n");
			if (fromRecordId != null) {
				s.append(" where record_id >= ");
				s.append(fromRecordId);
			}
			if (toRecordId != null) {
				// The first range condition needs "where" and the second "and", depending on
				// whether a lower bound was written.
				s.append(fromRecordId != null ? " and record_id <= " : " where record_id <= ");
				s.append(toRecordId);
			}
			s.append(" )");
		} else {
			// DBIDとレコードIDの組で絞り込む
			s.append(" (");
			s.append(dbIdColName);
			s.append(",");
			s.append(recIdColName);
			s.append(") in (\n");
			s.append(sql.getSql());
			s.append(")\n");

			if (fromRecordId != null) {
				s.append(" and ");
				s.append(recIdColName);
				s.append(" >= ");
				// Range bounds are written into the text as literals, not ? marks, so the binds
				// list holds only the finder's own binds.
				s.append(fromRecordId);
			}
			if (toRecordId != null) {
				s.append(" and ");
				s.append(recIdColName);
				s.append(" <= ");
				s.append(toRecordId);
			}
		}
		return s.toString();
	}

	/**
	 * @see SqlFormItemFinder#getBinds()
	 * @return where句のバインド値
	 */
	public List<Object> getSqlWhereBinds() {
		// The list is a fixed-size view over the finder's binds array, in the order of the ? marks
		// in getSqlWhere.
		return Arrays.asList(sql.getBinds());
	}

	/**
	 * データレコードセットに含まれるかを返す
	 * @param record データレコード
	 * @return 含まれる場合はtrue
	 */
	@Override
	public boolean contains(DataRecord record) {
		// The whole query within the current range is fetched once and then used for every later
		// membership check.
		materialize(null);
		return materialized.contains(record);
	}

}
