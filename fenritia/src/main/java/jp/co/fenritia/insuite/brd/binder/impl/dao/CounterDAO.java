/*
 * Manages sequential counters for a form's counter items. They are stored in a table named after
 * the list table plus "_COUNTER", with one row per item ID and group key. getNextCounterNumber
 * locks and increments that row inside a transaction, or inserts the item's beginning number when
 * no row exists. checkCounterTable decides whether the table must be created or seeded from legacy
 * files. execCounterTable creates it and seeds rows from counter-N.dat offsets plus the record
 * sequence. Blank group keys map to one fixed key, so ungrouped counters share a single row.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;

public class CounterDAO {
    private static final String COUNTER_TABLE_SUFFIX = "_COUNTER";
    /**
     * Stands in for a blank group key, because GROUP_KEY is a non-null part of the primary key.
     */
    private static final String FIXED_CONSTANT_GROUP_KEY = "EMPTY_GROUP_KEY";

    public enum Comparison {
        IN_LACK_OF, // 不足
        DIFFER, // 不一致
        UP_TO_DATE, // 最新状態
        NO_ITEM; // 連番設定なし
    }

    public enum Execution {
        CREATED, // 生成
        UPDATED, // 更新
        NOTHING; // 変更なし
    }

    /**
     * Matches the VARCHAR2(255) size of the GROUP_KEY column.
     */
    public static final int GROUP_KEY_LENGTH = 255;

    private final SmartForm form;
    private final String tableName;
    private final long dbId;

    /**
     * tableName is the base list table that the counter table name is derived from. dbId selects
     * the TBL_CAB_SEQ_NUMBER row used when seeding.
     */
    public CounterDAO(SmartForm form, String tableName, long dbId) {
        this.form = form;
        this.tableName = tableName;
        this.dbId = dbId;
    }

    private String getCounterTableName() {
        return tableName + CounterDAO.COUNTER_TABLE_SUFFIX;
    }

    /**
     * Returns the number to issue and commits it in the same transaction, so each call receives a
     * distinct value for a given item and key.
     */
    public long getNextCounterNumber(CounterItem item, String groupKey, int accountId) throws SQLException {
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            db.beginTransaction();
            // The transaction begin time is used, so every timestamp written in this call is
            // identical.
            String gmt = DateUtil.serializeDate(db.getBeginTransactionDate());
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

            if (StringUtils.isBlank(groupKey)) {
                groupKey = CounterDAO.FIXED_CONSTANT_GROUP_KEY;
            }

            // Null means no row exists yet for this item and key.
            Long newCount = increaseCounter(q, item, groupKey, accountId, gmt);
            if (newCount == null) {
                // The first number issued is the beginning number itself. With a beginning number
                // of 1, the first call returns 1 and the next selects 1, writes 2 and returns 2.
                newCount = (long) item.getBeginningNumber();
                try {
                    insertCounter(q, item.getId(), groupKey, newCount, accountId, gmt);
                } catch (SQLException e) {
                    // Another transaction inserted the same key first, so the increment is
                    // retried. This time it finds that row and locks it.
                    if (DatabaseSessionJDBC.isUniqueConstraintViolatedError(e)) {
                        // なぜか存在していたのだから、更新だけしてしまえ
                        newCount = increaseCounter(q, item, groupKey, accountId, gmt);
                    } else {
                        throw e;
                    }
                }
            }
            // Committing releases the row lock taken by the FOR UPDATE select. An exception skips
            // the commit and leaves the session to try-with-resources.
            db.commit();

            return newCount;
        }
    }

    /**
     * The primary key (ITEM_ID, GROUP_KEY) is what makes a concurrent duplicate insert fail with
     * the unique-constraint error handled above.
     */
    private TableDefinition getCounterTableDefinition() throws Exception {
        TableDefinition table = new TableDefinition(getCounterTableName());

        table.addColumn("ITEM_ID", "NUMBER(18)", false);
        table.addColumn("GROUP_KEY", "VARCHAR2(255)", false);
        table.addColumn("COUNTER", "NUMBER(19)", false);
        table.addCommonColumns();

        table.setPrimaryKey(new String[] {"ITEM_ID", "GROUP_KEY"});

        return table;
    }

    private Long selectCounter(DatabaseSessionQueryRunner q, int itemId, String groupKey, boolean forUpdate)
            throws SQLException {
        String sql = String.format("select COUNTER from %s where ITEM_ID=? and GROUP_KEY=?",
                getCounterTableName());
        // The lock is held until commit, which serializes concurrent increments of the same
        // counter.
        if (forUpdate) {
            sql = sql.concat(" for update");
        }
        return q.query(sql, ImprovedScalarHandler.longHandler, itemId, groupKey);
    }

    private void insertCounter(DatabaseSessionQueryRunner q, int itemId, String groupKey, long count, int accountId,
            String gmt) throws SQLException {
        String sql = String.format(
                "insert into %s (ITEM_ID,GROUP_KEY,COUNTER,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) values (?,?,?,?,?,?,?,?)",
                getCounterTableName());
        // The registering and updating account and time are the same on a new row, and DEL_FLAG is
        // 0.
        q.update(sql,
                itemId,
                groupKey,
                count,
                accountId,
                gmt,
                accountId,
                gmt,
                0);
    }

    private void updateCounter(DatabaseSessionQueryRunner q, int itemId, String groupKey, long count, int accountId,
            String gmt) throws SQLException {
        String sql = String.format("update %s set COUNTER=?,UPD_ACCOUNT=?,UPD_DATE=? where ITEM_ID=? and GROUP_KEY=?",
                getCounterTableName());
        q.update(sql,
                count,
                accountId,
                gmt,
                itemId,
                groupKey);
    }

    /**
     * Returns null when there is no row. Otherwise it writes back the stored value plus one and
     * returns it.
     */
    private Long increaseCounter(DatabaseSessionQueryRunner q, CounterItem item, String groupKey, int accountId,
            String gmt) throws SQLException {
        Long count = selectCounter(q, item.getId(), groupKey, true);
        if (count == null) {
            return null;
        }
        long newCount = count + 1;
        updateCounter(q, item.getId(), groupKey, newCount, accountId, gmt);
        return newCount;
    }

    /**
     * Keeps only the CounterItem instances from the form's items, in their original order.
     */
    public List<CounterItem> getCounterItems() {
        return FluentIterable.from(form.getItemList()).filter(CounterItem.class).toList();
    }

    /**
     * Returns true when the table is missing and counter items exist, which is the normal case. It
     * also returns true in the migration case where all three listed conditions hold.
     */
    public boolean checkCounterTable() throws Exception {

        // デザインなし
        if (form == null) {
            return false;
        }

        // インライン連番なし
        List<CounterItem> counterItems = getCounterItems();
        if (counterItems.isEmpty()) {
            return false;
        }

        // カウンターテーブルはない場合、生成の必要(通常ケース)
        if (!TableUtils.tableExists(getCounterTableName())) {
            return true;
        }

        // すべての条件を満たす需要（移行ケース）
        // 1.連番ファイルがある、かつ自動計算なしの連番項目がある
        // 2.カウンターテーブルレコード数＝0
        // 3.リストレコード数＞0
        int numOfValuedItems = 0;
        int numOfNonAutoCalculateItems = 0;
        for (CounterItem item : counterItems) {
            Path path = getCounterItemDatFilePath(item);
            if (Files.exists(path)) {
                numOfValuedItems++;
            }
            if (!item.isUseAutoCalculate()) {
                numOfNonAutoCalculateItems++;
            }
        }
        if (numOfValuedItems == 0) {
            return false;
        }
        if (numOfNonAutoCalculateItems == 0) {
            return false;
        }
        // Seeding is needed only when the list already has records but the counter table has none.
        if (TableUtils.getNumberOfRecords(tableName) > 0
                && TableUtils.getNumberOfRecords(getCounterTableName()) == 0) {
            return true;
        }

        return false;
    }

    public Execution execCounterTable() throws Exception {
        boolean modified = false;
        // When checkCounterTable is false, nothing is created and NOTHING is returned.
        if (checkCounterTable()) {
            TableUtils.requireTable(getCounterTableDefinition());

            try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
                // Uses the current time, not a transaction begin date.
                String gmt = DateUtil.serializeDate();
                // This fixed ID is recorded as both registering and updating account on every
                // seeded row.
                int accountId = 1000000;
                DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

                for (CounterItem item : getCounterItems()) {
                    if (item.isUseAutoCalculate()) {
                        // 自動計算はスキップ
                        continue;
                    }
                    Long latestCount = getPre4CounterNumberByOldFile(q, item);
                    if (latestCount == null) {
                        continue;
                    }

                    // The seeded row is keyed by the item's leading string, or by the fixed key
                    // when that string is blank.
                    String groupKey = StringUtils.defaultIfBlank(item.getLeadingString(),
                            CounterDAO.FIXED_CONSTANT_GROUP_KEY);

                    insertCounter(q, item.getId(), groupKey, latestCount, accountId, gmt);
                    modified = true;
                }
            }
        }
        // Returns CREATED when at least one row was inserted, and otherwise NOTHING.
        return (modified ? Execution.CREATED : Execution.NOTHING);
    }

    /**
     * The seed is the list's current record sequence number plus the offset on the second line of
     * the item's .dat file. CUR_NUM 120 with a second line of "5" gives 125.
     */
    private Long getPre4CounterNumberByOldFile(DatabaseSessionQueryRunner q, CounterItem item)
            throws SQLException, BinderException, IOException {
        Long recordId = q.query("select CUR_NUM from TBL_CAB_SEQ_NUMBER where DB_ID=? and SEQ_NAME=?",
                ImprovedScalarHandler.longHandler, dbId, "record");
        if (recordId == null) {
            return null;
        }

        Path path = getCounterItemDatFilePath(item);
        if (!Files.exists(path)) {
            return null;
        }
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        if (lines.size() < 2) {
            return null;
        }
        // A second line that is not numeric makes Long.parseLong throw NumberFormatException.
        long offset = Long.parseLong(lines.get(1));

        return recordId + offset;
    }

    private Path getCounterItemDatFilePath(CounterItem item) {
        Path path;
        // An absolute base directory is used directly. A relative one is resolved under the
        // application data directory. Item 7 maps to counter-7.dat.
        if (form.getBaseDirectory().startsWith("/")) {
            path = Paths.get(
                    form.getBaseDirectory(),
                    String.format("counter-%d.dat", item.getId()));
        } else {
            path = Paths.get(
                    Application.getHibikiApplication().getDataDirectory(),
                    form.getBaseDirectory(),
                    String.format("counter-%d.dat", item.getId()));
        }
        return path;
    }

    /**
     * Deletes the rows for the item under every group key. It uses the caller's session, so the
     * caller controls the transaction.
     */
    public void deleteGroupKeys(DatabaseSession db, int itemId) throws SQLException {
        String sql = String.format("delete from %s where ITEM_ID=?", getCounterTableName());
        new DatabaseSessionQueryRunner(db).update(sql, itemId);
    }
}
