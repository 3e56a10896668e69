/*
 * Wraps a SQL query and its bind values as a record filter, and builds combined filters by joining
 * queries with UNION or INTERSECT. The find methods run no query; they return a
 * SqlFormItemFinderResult holding this finder and an optional record-id range, and that result
 * later calls runFindQuery. runFindQuery strips one outer pair of parentheses, optionally wraps
 * the query in a range-limited outer SELECT with extra binds, and collects the rows into a
 * DataRecordSetImpl. matches runs the same query narrowed to one record id and checks membership.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.rdb.BeanCollectorHandler;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ユーザー定義検索条件を表すクラス。
 * SQLとバインド値から構築される。
 */
public class SqlFormItemFinder implements FormItemFinderCondition {
	/**
	 * Shared logger; matches uses it to log a failed query before rethrowing.
	 */
	protected static final Log log = LogFactory.getLog(SqlFormItemFinder.class);
    /** バインドするSQL */
    private final String sql;

    /** バインド対象の条件 */
    private Object[] binds;

    /**
     * The account is not read; this asks for an open range on both sides and turns SQLException
     * into SmartCabinetException.
     */
    @Override
    public final FormItemFinderResult find(final Account account, final DatabaseSession db)
            throws SmartCabinetException {
        try {
            return find(new DatabaseSessionQueryRunner(db), null, null);
        } catch (SQLException e) {
            throw new SmartCabinetException(e);
        }
    }

    /**
     * The range is passed through to the lazy result; account and delFlag are not read.
     */
    @Override
    public final SqlFormItemFinderResult find(final Account account, final DatabaseSession db,
            final Long fromRecId, final Long toRecId, final DelFlag delFlag)
                    throws SmartCabinetException {
        try {
            return find(new DatabaseSessionQueryRunner(db), fromRecId, toRecId);
        } catch (SQLException e) {
            throw new SmartCabinetException(e);
        }
    }

    /**
     * SQL取得
     * @return SQL
     */
    public String getSql() {
        return sql;
    }

    /**
     * バインド情報取得
     * @return バインド情報
     */
    public Object[] getBinds() {
        // Returns the array held by this finder itself, so a caller that edits it changes the
        // binds of later queries and of any union or intersect built from this finder.
        return binds;
    }

    /**
     * コンストラクタ
     * @param sql SQL
     * @param binds バインド情報
     */
    public SqlFormItemFinder(String sql, Object... binds) {
        // Called with no bind values, varargs gives an empty array, so a finder whose SQL has no
        // placeholders is built as new SqlFormItemFinder(sql).
        this.binds = binds;
        this.sql = sql;
    }

    /**
     * user定義フィルタをUNIONしたFinderを返す
     * @param finders finder
     * @return {@link SqlFormItemFinder}
     */
    public static SqlFormItemFinder union(SqlFormItemFinder... finders) {
        // A null or empty argument yields null, and callers such as SqlFormItemFinderResult then
        // leave the combination to in-memory sets.
        if (finders == null || finders.length == 0) { return null; }
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<>();

        // nullが含まれていても、他の条件があれば実行する
        ArrayList<SqlFormItemFinder> realFinders = new ArrayList<SqlFormItemFinder>();
        for (SqlFormItemFinder finder : finders) {
            if (finder != null) {
                realFinders.add(finder);
            }
        }

        if (realFinders.isEmpty()) {
            return null;
        }
        // A single remaining finder is returned as the same instance, not wrapped in parentheses.
        if (realFinders.size() == 1) {
            return realFinders.get(0);
        }
        sql.append("(");
        // Binds are appended in finder order, which matches the order of the ? marks in the joined
        // SQL.
        for (SqlFormItemFinder finder : realFinders) {
            sql.append(finder.getSql());
            sql.append(" UNION \n");
            Collections.addAll(binds, finder.binds);
        }
        // Each part ends with " UNION \n" (8 chars); deleting from length-8 to length-1 removes "
        // UNION " after the last part but keeps its newline, e.g. "(A UNION \nB UNION \n" becomes
        // "(A UNION \nB\n", then ")" is added.
        sql.delete(sql.length() - 8, sql.length() - 1);
        sql.append(")");
        return new SqlFormItemFinder(sql.toString(), binds.toArray());
    }

    /**
     * user定義フィルタをINTERSECTしたFinderを返す
     * @param finders finder
     * @return {@link SqlFormItemFinder}
     */
    public static SqlFormItemFinder intersect(SqlFormItemFinder... finders) {
        // Unlike union, nulls are not dropped: a single element is returned as is, and any null
        // operand below makes the whole result null.
        if (finders.length == 0) { return null; }
        if (finders.length == 1) { return finders[0]; }
        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<>();

        sql.append("(");
        for (SqlFormItemFinder finder : finders) {
            // A null return tells SqlFormItemFinderResult.intersect that the pair can't be joined
            // in SQL, so it falls back to fetching records.
            if (finder == null) { return null; }
            sql.append(finder.getSql());
            sql.append(" INTERSECT \n");
            Collections.addAll(binds, finder.binds);
        }
        // " INTERSECT \n" is 12 chars; as in union, only the last separator word is removed and
        // its newline stays before the closing ")".
        sql.delete(sql.length() - 12, sql.length() - 1);
        sql.append(")");
        return new SqlFormItemFinder(sql.toString(), binds.toArray());
    }

    /**
     * 範囲指定の情報を閉じ込めてデータベースからデータを取得します。
     * @param q クエリ実行に使う{@link QueryRunner}
     * @param fromRecId 開始RecordId
     * @param toRecId 終了RecordId
     * @return 取得データ
     * @throws SQLException 例外
     */
    final DataRecordSetImpl runFindQuery(QueryRunner q, Long fromRecId, Long toRecId)
            throws SQLException {

        // Local copies are used because the range adds binds; ArrayUtils.add returns a new array,
        // so the finder's own binds are never grown.
        String sql = this.sql;
        Object[] queryBinds = binds;
        // One leading "(" and one trailing ")" are removed only when both are present, undoing the
        // wrapping added by union and intersect.
        if (sql.startsWith("(") && sql.endsWith(")")) {
            sql = StringUtils.removeEnd(StringUtils.removeStart(sql, "("), ")");
        }
        // With no bound, the query runs unchanged; otherwise it becomes the inner query of a
        // SELECT that must yield DB_ID and RECORD_ID columns.
        if (fromRecId != null || toRecId != null) {
            StringBuilder sqlbuf = new StringBuilder("SELECT DB_ID, RECORD_ID FROM (\n");
            sqlbuf.append(sql);
            // RECORD_ID > 0 is always added so the range conditions can each start with AND.
            sqlbuf.append("\n) BACK_TO_BOO WHERE RECORD_ID > 0 ");

            if (fromRecId != null) {
                sqlbuf.append(" AND RECORD_ID >= ? ");
                // The range binds go after the original ones because their ? marks come after the
                // inner query, e.g. binds [x], from 10, to 20 give [x, 10, 20].
                queryBinds = ArrayUtils.add(queryBinds, fromRecId);
            }
            if (toRecId != null) {
                sqlbuf.append(" AND RECORD_ID <= ? ");
                queryBinds = ArrayUtils.add(queryBinds, toRecId);
            }
            sql = sqlbuf.toString();
        }
        DataRecordSetImpl result = new DataRecordSetImpl();
        // Each row is turned into a DataRecord by DataRecordRowProcessor and added to result.
        q.query(sql, new BeanCollectorHandler(result, new AbstractFormItemDataDAO.DataRecordRowProcessor(),
                DataRecord.class), queryBinds);
        return result;
    }

    /**
     * データベースからデータを取得します。
     * @param q クエリ実行に使う{@link QueryRunner}
     * @param fromRecId 開始RecordId
     * @param toRecId 終了RecordId
     * @return 取得データ
     * @throws SQLException 例外
     */
    protected final SqlFormItemFinderResult find(QueryRunner q, Long fromRecId, Long toRecId)
            throws SQLException {
        // No query runs here. The returned result calls runFindQuery with the range when it is
        // first materialized.
        return new SqlFormItemFinderResult(this, fromRecId, toRecId);
    }

    /**
     * データベースからデータを取得します。
     * @param q クエリ実行に使う{@link QueryRunner}
     * @param needOnly データ対象
     * @return 取得データ
     * @throws SQLException 例外
     */
    protected final FormItemFinderResult find(QueryRunner q, FormItemFinderResult needOnly)
            throws SQLException {
        // The other result's range bounds this one, so only ids it could hold are fetched; a null
        // bound leaves that side open.
        if (needOnly != null) {
            return find(q, needOnly.getFirstRecordIdInRange(), needOnly.getLastRecordIdInRange());
        }
        return find(q, null, null);
    }

    @Override
    public boolean matches(DatabaseSession db, DataRecord record, Account account)
            throws SmartCabinetException {
        // A null record never matches and no query is run.
        if (record == null) {
            return false;
        }
        try {
            // Using the record's id as both bounds limits the query to rows with that id; contains
            // then decides whether this exact record is among them.
            return runFindQuery(new DatabaseSessionQueryRunner(db), record.getRecordId(),
                    record.getRecordId()).contains(record);
        } catch (Exception e) {
            // Any exception, runtime ones included, is logged with the record and rethrown as
            // SmartCabinetException.
            log.error("failed to decide match for data record " + record, e);
            throw new SmartCabinetException(e);
        }
    }
}
