/*
 * Stores lists of numbers as rows in a shared work table, so a query can test a column against
 * them through a subquery. init sets the available flag once the table exists, and creates it as
 * an Oracle global temporary table when it is absent. newList writes the values under a fresh list
 * id on the caller's session. makeSQL then appends the matching IN (SELECT ...) condition and
 * binds that id.
 */
package jp.co.fenritia.hibiki.smartcab.doclistcache;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListWorkTable {
    final static Log log = LogFactory.getLog(ListWorkTable.class);
    private static int listId;

    /**
     * Hands out list ids under the class lock. After 100000 the counter wraps: the call that would
     * return 100001 returns 0 instead, so ids repeat every 100001 calls.
     */
    private static synchronized int getNextListId() {
        listId++;
        if (listId > 100000)
            listId = 0;
        return listId;
    }

    /**
     * Stays false until init finds or creates the table, and remains false on databases other than
     * Oracle.
     */
    private static boolean available = false;

    public static boolean isAvailable() {
        return available;
    }

    public static void init() throws SQLException {
        // An existing table is enough here: no session is opened and the database product is not
        // checked.
        if (TableUtils.tableExists("TBL_BRD_LIST_WORKTABLE")) {
            available = true;
            return;
        }

        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            QueryRunner q = new DatabaseSessionQueryRunner(db);

            // Only Oracle gets the table created. Any other product is logged, and the feature
            // stays unavailable.
            String product = db.getConnection().getMetaData().getDatabaseProductName();
            if (!"Oracle".equalsIgnoreCase(product)) {
                log.info("list work table feature only supported for Oracle");
                return;
            }
            q.update("CREATE GLOBAL TEMPORARY TABLE TBL_BRD_LIST_WORKTABLE ("
                    + "LIST_ID NUMBER NOT NULL, " + "VALUE NUMBER NOT NULL"
                    + ")");
            available = true;
        } finally {
            // The session is closed whether creation succeeds or throws. If creation throws,
            // available stays false.
            db.close();
        }
    }

    public static int newList(DatabaseSession db, Collection<? extends Number> values)
            throws SQLException {
        int id = getNextListId();
        // A null or empty collection still uses up an id but writes no rows.
        if (values == null || values.isEmpty()) {
            log.trace("created empty list " + id);
            return id;
        }
        long started = System.currentTimeMillis();
        {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            // The insert names no columns, so its two placeholders follow the table's column
            // order, LIST_ID then VALUE, as created in init.
            q.batch("INSERT INTO TBL_BRD_LIST_WORKTABLE VALUES (?,?)",
                    new Object[] { id }, new Object[] { values });
        }

        if (log.isTraceEnabled())
            log.trace("created list " + id + ": " + values.size() + " elements, "
                    + (System.currentTimeMillis() - started) + " ms, values: " + values);

        return id;
    }

    /**
     * Appends the condition with no leading separator. For example, makeSQL(7, "RECORD_ID", sql,
     * binds) appends RECORD_ID IN  (SELECT VALUE FROM TBL_BRD_LIST_WORKTABLE WHERE LIST_ID = ? )
     * and adds 7 to binds. The caller must call it at the point that matches this placeholder's
     * position in the bind order.
     */
    public static void makeSQL(int listId, String fieldname, StringBuilder targetSQL,
            List<Object> targetBinds) {
        targetSQL.append(fieldname);
        targetSQL.append(" IN  (SELECT VALUE FROM TBL_BRD_LIST_WORKTABLE WHERE LIST_ID = ? )");
        targetBinds.add(listId);
    }

}
