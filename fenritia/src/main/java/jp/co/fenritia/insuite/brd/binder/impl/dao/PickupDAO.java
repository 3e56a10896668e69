/*
 * Reads and writes TBL_BRD_BINDER_PICKUP rows, each linking a pickup type, an owning account and a
 * binder, with a sort position. The read queries join TBL_BRD_BINDER and skip rows whose binder
 * has DEL_FLAG set or whose binder id is not positive. Each row becomes a PickupBinder. Most
 * operations come in pairs. One overload opens a DatabaseSession from the application and closes
 * it in finally. The other takes the caller's session or QueryRunner and leaves closing to the
 * caller. Readers and the core insert log SQLExceptions and rethrow them as DAOException, while
 * delete, deleteAll, update and isExist pass SQLException through.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PickupDAO extends _BRDDAO {

    private static Log log = LogFactory.getLog(PickupDAO.class);

    public static final PickupDAO singleton = new PickupDAO();

    /**
     * Boxed zero that insert writes as DEL_FLAG, and also as the updating account id when no
     * account is given.
     */
    private static final Integer z = 0;

    /**
     * Maps a full pickup row and needs all five selected columns. UPD_DATE is stored as a string
     * and parsed back with DateUtil.
     */
    private PickupBinder instantiate(ResultSet rset) throws SQLException {
        PickupBinder pickup = new PickupBinder();
        pickup.setAccountId(rset.getInt("ACCOUNT_ID"));
        pickup.setBinderId(rset.getLong("BINDER_ID"));
        pickup.setType(rset.getInt("PICKUP_TYPE"));
        pickup.setSort(rset.getInt("SORT"));
        pickup.setDate(DateUtil.parseDateString(rset.getString("UPD_DATE")));

        return pickup;
    }

    /**
     * Maps the grouped rows of findGroupByBinder. These rows carry no ACCOUNT_ID or SORT column,
     * so the mapper reads COUNT instead and never sets account or sort.
     */
    private PickupBinder instantiate2(ResultSet rset) throws SQLException {
        PickupBinder pickup = new PickupBinder();
        pickup.setBinderId(rset.getLong("BINDER_ID"));
        pickup.setType(rset.getInt("PICKUP_TYPE"));
        pickup.setDate(DateUtil.parseDateString(rset.getString("UPD_DATE")));
        pickup.setCount(rset.getInt("COUNT"));

        return pickup;
    }

    /**
     * Wrapper that opens its own session. The finally block closes it even when the query throws,
     * and the list is already complete before the close runs.
     */
    public List<PickupBinder> findByAccount(int type, Account account) {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            return this.findByAccount(db, type, account);
        } finally {
            safe_close(db);
        }
    }

    /**
     * Returns one account's pickups of one type in ascending SORT order. A null account returns an
     * empty list without touching the database.
     */
    public List<PickupBinder> findByAccount(DatabaseSession db, /** Database Session */
        int type, Account account) {
        List<PickupBinder> list = new ArrayList<PickupBinder>();

        if (account == null) {
            return list;
        }

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rset = null;
        try {

            conn = db.getConnection();
            final String sql = "SELECT P.PICKUP_TYPE, P.BINDER_ID, P.ACCOUNT_ID, P.SORT, P.UPD_DATE "
                    + "FROM TBL_BRD_BINDER_PICKUP P, TBL_BRD_BINDER B "
                    + "WHERE P.BINDER_ID=B.BINDER_ID "
                    + "AND P.BINDER_ID > 0 "
                    + "AND B.DEL_FLAG=0 "
                    + "AND P.PICKUP_TYPE=? "
                    + "AND P.ACCOUNT_ID=? " + "ORDER BY P.SORT";
            st = conn.prepareStatement(sql);
            st.setInt(1, type);
            st.setInt(2, account.getId());

            rset = st.executeQuery();
            while (rset.next()) {
                PickupBinder pickup = instantiate(rset);
                list.add(pickup);
            }
        } catch (SQLException e) {
            log.error(null, e);
            throw new DAOException(e);
        } finally {
            rset = safe_close(rset);
            st = safe_close(st);
            // The connection belongs to the session, so it is only dropped here, not closed.
            // Closing the session is left to the caller or the wrapper overload.
            conn = null;
        }
        return list;
    }

    /**
     * Covers every account for one type. It takes a connection straight from the application
     * rather than a session. Rows are ordered by binder, then sort, so the rows of one binder come
     * out together.
     */
    public List<PickupBinder> findByType(int type) {
        List<PickupBinder> list = new ArrayList<PickupBinder>();

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            conn = Application.getHibikiApplication().getDBConnection();
            final String sql = "SELECT P.PICKUP_TYPE, P.BINDER_ID, P.ACCOUNT_ID, P.SORT, P.UPD_DATE "
                    + "FROM TBL_BRD_BINDER_PICKUP P, TBL_BRD_BINDER B "
                    + "WHERE P.BINDER_ID=B.BINDER_ID "
                    + "AND P.BINDER_ID > 0 "
                    + "AND B.DEL_FLAG=0 "
                    + "AND P.PICKUP_TYPE=?  "
                    + "ORDER BY P.BINDER_ID, P.SORT";
            st = conn.prepareStatement(sql);
            st.setInt(1, type);

            rset = st.executeQuery();
            while (rset.next()) {
                PickupBinder pickup = instantiate(rset);
                list.add(pickup);
            }
        } catch (SQLException e) {
            log.error(null, e);
            throw new DAOException(e);
        } finally {
            rset = safe_close(rset);
            st = safe_close(st);
            conn = null;
        }
        return list;
    }

    public List<PickupBinder> findByBinder(int type, long binderId) {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            return this.findByBinder(db, type, binderId);
        } finally {
            safe_close(db);
        }
    }

    /**
     * Returns the pickups of every account for one binder and type, ordered by SORT.
     */
    public List<PickupBinder> findByBinder(DatabaseSession db, int type, long binderId) {
        List<PickupBinder> list = new ArrayList<PickupBinder>();

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            conn = db.getConnection();
            String sql = "SELECT P.PICKUP_TYPE, P.BINDER_ID, P.ACCOUNT_ID, P.SORT, P.UPD_DATE " +
                         "FROM TBL_BRD_BINDER_PICKUP P, TBL_BRD_BINDER B " +
                         "WHERE P.BINDER_ID=B.BINDER_ID " +
                         "AND P.BINDER_ID > 0 " +
                         "AND B.DEL_FLAG=0 " +
                         "AND P.PICKUP_TYPE=? " +
                         "AND P.BINDER_ID=? " +
                         "ORDER BY P.SORT";
            st = conn.prepareStatement(sql);
            st.setInt(1, type);
            st.setLong(2, binderId);

            rset = st.executeQuery();
            while (rset.next()) {
                PickupBinder pickup = instantiate(rset);
                list.add(pickup);
            }
        } catch (SQLException e) {
            log.error(null, e);
            throw new DAOException(e);
        } finally {
            rset = safe_close(rset);
            st = safe_close(st);
            conn = null;
        }
        return list;
    }

    public List<PickupBinder> findGroupByBinder(int type) {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            return this.findGroupByBinder(db, type);
        } finally {
            safe_close(db);
        }
    }

    /**
     * Returns one entry per binder with its pickup count and latest UPD_DATE, ordered from fewest
     * to most pickups. For example, binder 9 with 1 row comes before binder 7 with 3 rows. Equal
     * counts have no defined order.
     */
    public List<PickupBinder> findGroupByBinder(DatabaseSession db, int type) {
        List<PickupBinder> list = new ArrayList<PickupBinder>();

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            conn = db.getConnection();
            final String sql = "SELECT P.PICKUP_TYPE, P.BINDER_ID, MAX(P.UPD_DATE) AS UPD_DATE, COUNT(*) AS COUNT "
                    + "FROM TBL_BRD_BINDER_PICKUP P, TBL_BRD_BINDER B "
                    + "WHERE P.BINDER_ID=B.BINDER_ID "
                    + "AND P.BINDER_ID > 0 "
                    + "AND B.DEL_FLAG=0 "
                    + "AND P.PICKUP_TYPE=? "
                    + "GROUP BY P.BINDER_ID, P.PICKUP_TYPE "
                    + "ORDER BY COUNT(*)";
            st = conn.prepareStatement(sql);
            st.setInt(1, type);

            rset = st.executeQuery();
            while (rset.next()) {
                PickupBinder pickup = instantiate2(rset);
                list.add(pickup);
            }
        } catch (SQLException e) {
            log.error(null, e);
            throw new DAOException(e);
        } finally {
            rset = safe_close(rset);
            st = safe_close(st);
            conn = null;
        }
        return list;
    }

    /**
     * Unpacks the pickup into the type, account and binder id form. It uses pickup.getAccount(),
     * so that account must be non-null, because its getId() is called below.
     */
    public boolean isExist(DatabaseSession db, PickupBinder pickup) throws SQLException {
        return isExist(new DatabaseSessionQueryRunner(db), pickup.getType(), pickup.getAccount(), pickup
            .getBinderId());
    }

    public boolean isExist(QueryRunner q, int type, Account account, long binderId) throws SQLException {
        // insert never writes a negative binder id, so the answer is false without running a
        // query.
        if (binderId < 0) {
            return false;
        }

        Integer n = (Integer) q.query(
            "select count(*) from tbl_brd_binder_pickup "
            + "where pickup_type=? and account_id=? and binder_id = ? ",
            ImprovedScalarHandler.integerHandler,
            new Object[] {new Integer(type), new Integer(account.getId()), new Long(binderId) });
        // A null count from the scalar handler is treated as no matching row.
        if (n == null) {
            return false;
        } else {
            return n.intValue() > 0;
        }
    }

    public PickupBinder load(PickupBinder pickup) {
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            return this.load(db, pickup);
        } finally {
            safe_close(db);
        }
    }

    /**
     * Looks up the single row keyed by type, account id and binder id and returns it, or null if
     * there is none. Unlike the finders it does not join TBL_BRD_BINDER, so rows of deleted
     * binders are still returned. A binder id of 0 or below always yields null.
     */
    public PickupBinder load(DatabaseSession db, PickupBinder pickup) {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rset = null;
        try {
            conn = db.getConnection();
            String sql = "SELECT * FROM TBL_BRD_BINDER_PICKUP " + "WHERE "
                    + "PICKUP_TYPE=? " + "AND ACCOUNT_ID=? "
                    + "AND BINDER_ID=? " + "AND BINDER_ID > 0 ";
            st = conn.prepareStatement(sql);

            st.setInt(1, pickup.getType());
            st.setInt(2, pickup.getAccountId());
            st.setLong(3, pickup.getBinderId());

            rset = st.executeQuery();
            if (rset.next()) {
                PickupBinder binder = instantiate(rset);
                return binder;
            }
            return null;
        } catch (SQLException e) {
            // Unlike the other methods, the exception is passed as the log message itself.
            log.error(e);
            throw new DAOException(e);
        } finally {
            rset = safe_close(rset);
            st = safe_close(st);
            conn = null;
        }
    }

    /**
     * checkSort runs first and gives every zero-sort entry a new position, changing the caller's
     * objects. Then each pickup whose key already exists is skipped rather than inserted again. An
     * existing row therefore keeps its stored sort, even if the list carries a different one.
     */
    public void insert(DatabaseSession db, Account update, List<PickupBinder> list) throws SQLException {
        checkSort(list);
        QueryRunner q = new DatabaseSessionQueryRunner(db);
        for (PickupBinder pickup : list) {
            if (!isExist(db, pickup)) {
                this.insert(q, update, pickup);
            }
        }
    }

    public void insert(DatabaseSession db, Account update, PickupBinder pickup) {
        this.insert(new DatabaseSessionQueryRunner(db), update, pickup);
    }

    public void insert(QueryRunner q, Account update, PickupBinder pickup) {
        this.insert(q, update, pickup.getType(), pickup.getAccountId(), pickup.getBinderId(), pickup.getSort());
    }

    /**
     * Core insert, which all other insert overloads funnel into. The registering and updating
     * account and timestamp are set to the same values, and DEL_FLAG is written as zero.
     */
    public void insert(
        QueryRunner q, /** QueryRunner */
        Account update, /** 업데이트 한 계정 */
        int type,
        int ownerId,
        long binderId, /** Binder ID */
        int sort) {

        // A negative binder id is dropped silently with no row written, which matches isExist and
        // update.
        if (binderId < 0) {
            return;
        }

        String updateDate = DateUtil.serializeDate(new Date());
        // A null updating account is recorded as account id 0 instead of failing.
        Integer updateAccountId = update != null ? new Integer(update.getId()) : z;

        final String sql = "INSERT INTO TBL_BRD_BINDER_PICKUP " + "( "
                + "UPD_ACCOUNT," + "UPD_DATE," + "REG_ACCOUNT,"
                + "REG_DATE," + "DEL_FLAG," + "PICKUP_TYPE," + "ACCOUNT_ID,"
                + "BINDER_ID," + "SORT) " + "VALUES (?,?,?,?,?,?,?,?,?)";

        // Errors are logged and rethrown as DAOException.
        try {
            q.update(
            sql,
            new Object[] {
                updateAccountId,
                updateDate,
                updateAccountId,
                updateDate,
                z,
                new Integer(type),
                new Integer(ownerId),
                new Long(binderId),
                new Integer(sort) });
        } catch (SQLException e) {
            log.error(null, e);
            throw new DAOException(e);
        }
    }

    /**
     * Removes the row for the pickup's type, account id and binder id. The update account argument
     * is not used by the statement.
     */
    public void delete(QueryRunner q, Account update, PickupBinder pickup) throws SQLException {
        q.update(
        "DELETE FROM TBL_BRD_BINDER_PICKUP " + "WHERE PICKUP_TYPE=? AND ACCOUNT_ID=? AND BINDER_ID=?",
            new Object[] {
                new Integer(pickup.getType()),
                new Integer(pickup.getAccountId()),
                new Long(pickup.getBinderId()) });
    }

    /**
     * Assigns positions after the current highest sort to entries whose sort is 0, in list order.
     * For example, sorts [3, 0, 5, 0] give max 5, so the zeros become 6 and 7, leaving [3, 6, 5,
     * 7]. Duplicate non-zero sorts are left as they are. An all-zero list gets 1, 2, 3 and so on.
     */
    private void checkSort(List<PickupBinder> list) {
        int max = 0;
        for (PickupBinder pickup : list) {
            if (max < pickup.getSort()) {
                max = pickup.getSort();
            }
        }
        for (PickupBinder pickup : list) {
            if (pickup.getSort() == 0) {
                max++;
                pickup.setSort(max);
            }
        }
    }

    /**
     * Removes every pickup of this type for the account and returns how many rows were deleted.
     * The account must be non-null.
     */
    public int deleteAll(QueryRunner q, int type, Account account) throws SQLException {
        return q.update(
        "DELETE FROM TBL_BRD_BINDER_PICKUP " + "WHERE PICKUP_TYPE=? AND ACCOUNT_ID=?",
            new Object[] { new Integer(type), new Integer(account.getId()) });
    }

    /**
     * Changes only the sort, update account and update date of one row. It returns the number of
     * rows changed, which is 0 when no row matches or the binder id is negative. Unlike insert,
     * update_account must be non-null here.
     */
    public int update(
        QueryRunner q,
        int type,
        long binderId,
        int sort,
        Account owner,
        Account update_account) throws SQLException {

        if (binderId < 0) {
            return 0;
        }

        return q.update(
            "UPDATE TBL_BRD_BINDER_PICKUP SET UPD_ACCOUNT = ?, " + "UPD_DATE = ?, SORT = ? "
            + "WHERE PICKUP_TYPE=? AND ACCOUNT_ID=? and BINDER_ID = ? ",
            new Object[] {
                new Integer(update_account.getId()),
                DateUtil.serializeDate(new Date()),
                new Integer(sort),
                new Integer(type),
                new Long(owner.getId()),
                new Long(binderId)});
    }
}
