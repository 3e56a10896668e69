/*
 * Runs the 3.5.0 upgrade from the console tool, with two targets, del-table and quartz2, each of
 * which can be checked (report only) or executed. For del-table, binders (deleted ones included)
 * are filtered to those whose record table exists and whose _DEL table is missing or holds a
 * different count than the record table's DEL_FLAG=1 rows; each is then given the table, its
 * indices and the missing rows. For quartz2, foreign keys are dropped, ten tables are renamed to
 * bkup_ copies, recreated and refilled, and then the backups and two listener tables are dropped.
 * isUpToDate gates the whole step by testing for the Quartz 2 table and a sample of binders.
 */
package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.quartz.CreateQuartzTables;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderCriteriaImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.lang.ArrayUtils;

public class Upgrade350 implements UpgradeManager {

    /**
     * Used only to print the usage text when a subcommand gets the wrong number of arguments.
     */
    private final Upgrade parent;

    /**
     * Full command strings this manager answers. isMyCommand rebuilds "upgrade <verb> <target>"
     * and looks it up here, and getCandidateList exposes the same array as a fixed-size list view.
     */
    private static String[] candidateArray = {
        "upgrade check del-table",
        "upgrade check quartz2",
        "upgrade exec del-table",
        "upgrade exec quartz2"
    };

    public Upgrade350(Upgrade parent) {
        this.parent = parent;
    }

    /**
     * Each line pads the subcommand to a fixed column and appends a description fetched through
     * MessageTool, so the two usages line up when printed.
     */
    @Override
    public List<String> getCheckUsages() throws Exception {
        MessageTool m = new MessageTool();
        return ImmutableList.of(
            "check del-table               " + m.get("upgrade.message.check.deltable", "BRD_Tool"),
            "check quartz2                 " + m.get("upgrade.message.check.quartz2", "BRD_Tool")
        );
    }

    @Override
    public List<String> getExecUsages() throws Exception {
        MessageTool m = new MessageTool();
        return ImmutableList.of(
            "exec del-table                " + m.get("upgrade.message.exec.deltable", "BRD_Tool"),
            "exec quartz2                  " + m.get("upgrade.message.exec.quartz2", "BRD_Tool")
        );
    }

    /**
     * Needs exactly one argument, or it prints usage. "del-table" and "quartz2" dispatch to their
     * upgrade, and any other single argument does nothing.
     */
    @Override
    public void exec(final Console console, String[] args) {
        if(args.length != 1) {
            parent.usage(console);
            return;
        }
        if(args[0].equals("del-table")) {
            execDelTables(console);
            return;
        }

        if(args[0].equals("quartz2")) {
            execQuartzTables(console);
            return;
        }
    }

    /**
     * Upgrades every target binder and prints one line per success. It ends with a summary whose
     * wording depends on the total and on how many succeeded.
     */
    private void execDelTables(final Console console) {
        int successCount = 0;

        // snapshot the targets so the total is not re-evaluated after upgrading
        Iterable<Binder> upgradeTargets = ImmutableList.copyOf(getUpgradeTargetBinders(console));
        for(Binder binder : upgradeTargets) {
            try {
                execDelTable(binder.getId());
                ++successCount;
                console.formatln("[%d] OK UPGRADED To 3.5.0: Binder[%s] %s",
                        successCount, binder.getId(), binder.getName());
            } catch (SQLException e) {
                String dataTableName = "TBL_BRD_DATA_" + binder.getId();
                String delTableName = dataTableName + "_DEL";
                String recordTableName = dataTableName + "_R";
                String sql = String.format("INSERT INTO %s SELECT RECORD_ID,UPD_ACCOUNT,UPD_DATE FROM %s WHERE DEL_FLAG=1",
                    delTableName, recordTableName);
                console.error(e, "tool.error.command.dberror", sql);
            } catch (InterruptedException e) {
                console.formatln("Command \"%s\" has been interrupted, abort.", "upgrade exec del-table");
                Thread.currentThread().interrupt();
                break;
            }
        }

        // The size is taken from the snapshot. On the lazy filter it would be re-evaluated: with 3
        // targets all upgraded, the live view would yield 0 and the summary would wrongly print
        // "already up-to-date".
        int totalCount = Iterables.size(upgradeTargets);
        if(totalCount == 0) {
            console.println("======== All Del-Tables are already up-to-date. ========");
        } else if(successCount == totalCount) {
            console.formatln("======== All %d Del-Table(s) are upgraded successfully. ========",
                totalCount);
        } else {
            console.formatln("======== %d Del-Table(s) upgraded successfully, %d failed. ========",
                successCount, totalCount - successCount);
        }
    }

    /**
     * Skips all work when checkQuartzTables finds the Quartz 2 table already present. The session
     * is opened in try-with-resources, so it is closed on success and on both failure paths.
     */
    private void execQuartzTables(Console console) {
        if (checkQuartzTables(console)) {
            return;
        }

        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            execQuartzTables(db);
            console.println("Upgrade to quartz2 successful.");

        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "upgrade quartz 2.x tables");
        } catch (InterruptedException e) {
            console.println("Received interrupt signal, stop.");
        }
    }

    /**
     * Example: binder 42 copies deleted rows from TBL_BRD_DATA_42_R into TBL_BRD_DATA_42_DEL,
     * storing UPD_ACCOUNT and UPD_DATE as DEL_ACCOUNT and DEL_DATE. The NOT IN clause skips
     * RECORD_IDs already present, so running it again after a partial copy adds only the missing
     * rows.
     */
    private static void execDelTable(long binderId) throws SQLException, InterruptedException {
        String dataTableName = "TBL_BRD_DATA_" + binderId;
        String delTableName = dataTableName + "_DEL";
        String recordTableName = dataTableName + "_R";
        TableDefinition table = AbstractFormItemDataDAO.getDelTableDefinition(delTableName);
        String sql = String.format(
            "INSERT INTO %s (RECORD_ID,DEL_ACCOUNT,DEL_DATE) SELECT RECORD_ID,UPD_ACCOUNT,UPD_DATE FROM %s WHERE DEL_FLAG=1"
                + " AND RECORD_ID NOT IN (SELECT RECORD_ID FROM %s)",
            delTableName, recordTableName, delTableName
        );
        // The table and then its indices must exist before the INSERT can run, which is why both
        // require calls come first.
        TableUtils.requireTable(table);
        TableDefinition.IndexDefinition[] indices = AbstractFormItemDataDAO.getDelTableIndices(dataTableName, 0L);
        TableUtils.requireIndices(table, indices);
        new DatabaseSessionQueryRunner().update(sql);
    }

    /**
     * Foreign keys on every listed table, the two listener tables included, are dropped before any
     * rename or drop. Tables are then handled parents first: job details, then triggers, then the
     * tables whose rows name a trigger.
     */
    private void execQuartzTables(DatabaseSession db) throws SQLException, InterruptedException {
        CreateQuartzTables dao = new CreateQuartzTables();
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

        TableUtils.dropAllForeignKeys(db, ImmutableList.of(
            "qrtz_job_details", "qrtz_triggers", "qrtz_simple_triggers", "qrtz_cron_triggers",
            "qrtz_blob_triggers", "qrtz_calendars", "qrtz_paused_trigger_grps",
            "qrtz_fired_triggers", "qrtz_scheduler_state", "qrtz_locks",
            "qrtz_job_listeners", "qrtz_trigger_listeners"
        ));

        // upgrade 10 tables
        String sql = "INSERT INTO qrtz_job_details("
            + "        JOB_NAME, JOB_GROUP, DESCRIPTION, JOB_CLASS_NAME, IS_DURABLE, "
            + "IS_NONCONCURRENT, IS_UPDATE_DATA, REQUESTS_RECOVERY, JOB_DATA) "
            + "SELECT JOB_NAME, JOB_GROUP, DESCRIPTION, JOB_CLASS_NAME, IS_DURABLE, "
            + "is_stateful,      is_stateful,    REQUESTS_RECOVERY, JOB_DATA "
            + "FROM bkup_qrtz_job_details";

        // The single old is_stateful column feeds both IS_NONCONCURRENT and IS_UPDATE_DATA in the
        // new job details table.
        upgradeQuartzTable(q, dao, "qrtz_job_details", sql);
        sql = "INSERT INTO qrtz_triggers("
            + "        TRIGGER_NAME, TRIGGER_GROUP, JOB_NAME, JOB_GROUP, DESCRIPTION, "
            + "NEXT_FIRE_TIME, PREV_FIRE_TIME, PRIORITY, TRIGGER_STATE, "
            + "TRIGGER_TYPE, START_TIME, END_TIME, CALENDAR_NAME, MISFIRE_INSTR, "
            + "JOB_DATA) "
            + "SELECT TRIGGER_NAME, TRIGGER_GROUP, JOB_NAME, JOB_GROUP, DESCRIPTION, "
            + "NEXT_FIRE_TIME, PREV_FIRE_TIME, PRIORITY, TRIGGER_STATE, "
            + "TRIGGER_TYPE, START_TIME, END_TIME, CALENDAR_NAME, MISFIRE_INSTR, "
            + "JOB_DATA "
            + "FROM bkup_qrtz_triggers";

        upgradeQuartzTable(q, dao, "qrtz_triggers", sql);
        sql = "INSERT INTO qrtz_simple_triggers("
            + "        TRIGGER_NAME, TRIGGER_GROUP, REPEAT_COUNT, REPEAT_INTERVAL, "
            + "TIMES_TRIGGERED) "
            + "SELECT TRIGGER_NAME, TRIGGER_GROUP, REPEAT_COUNT, REPEAT_INTERVAL, "
            + "TIMES_TRIGGERED "
            + "FROM bkup_qrtz_simple_triggers";

        upgradeQuartzTable(q, dao, "qrtz_simple_triggers", sql);
        sql = "INSERT INTO qrtz_cron_triggers("
            + "        TRIGGER_NAME, TRIGGER_GROUP, CRON_EXPRESSION, TIME_ZONE_ID) "
            + "SELECT TRIGGER_NAME, TRIGGER_GROUP, CRON_EXPRESSION, TIME_ZONE_ID "
            + "FROM bkup_qrtz_cron_triggers";

        upgradeQuartzTable(q, dao, "qrtz_cron_triggers", sql);
        sql = "INSERT INTO qrtz_blob_triggers("
            + "        TRIGGER_NAME, TRIGGER_GROUP, BLOB_DATA) "
            + "SELECT TRIGGER_NAME, TRIGGER_GROUP, BLOB_DATA "
            + "FROM  bkup_qrtz_blob_triggers";

        upgradeQuartzTable(q, dao, "qrtz_blob_triggers", sql);
        sql = "INSERT INTO qrtz_calendars("
            + "        CALENDAR_NAME, CALENDAR) "
            + "SELECT CALENDAR_NAME, CALENDAR "
            + "FROM bkup_qrtz_calendars";

        upgradeQuartzTable(q, dao, "qrtz_calendars", sql);
        sql = "INSERT INTO qrtz_paused_trigger_grps("
            + "       TRIGGER_GROUP) "
            + "SELECT TRIGGER_GROUP "
            + "FROM bkup_qrtz_paused_trigger_grps";

        upgradeQuartzTable(q, dao, "qrtz_paused_trigger_grps", sql);
        sql = "INSERT INTO qrtz_fired_triggers("
            + "        ENTRY_ID, TRIGGER_NAME, TRIGGER_GROUP, INSTANCE_NAME, "
            + "FIRED_TIME, SCHED_TIME, PRIORITY, STATE, JOB_NAME, JOB_GROUP, "
            + "IS_NONCONCURRENT, IS_UPDATE_DATA, REQUESTS_RECOVERY) "
            + "SELECT ENTRY_ID, TRIGGER_NAME, TRIGGER_GROUP, INSTANCE_NAME, "
            + "FIRED_TIME, FIRED_TIME, PRIORITY, STATE, JOB_NAME, JOB_GROUP, "
            + "is_stateful,      is_stateful,    REQUESTS_RECOVERY "
            + "FROM bkup_qrtz_fired_triggers";

        // The new SCHED_TIME column takes the FIRED_TIME value, because the select reads
        // FIRED_TIME for both columns.
        upgradeQuartzTable(q, dao, "qrtz_fired_triggers", sql);
        sql = "INSERT INTO qrtz_scheduler_state("
            + "        INSTANCE_NAME, LAST_CHECKIN_TIME, CHECKIN_INTERVAL) "
            + "SELECT INSTANCE_NAME, LAST_CHECKIN_TIME, CHECKIN_INTERVAL "
            + "FROM bkup_qrtz_scheduler_state";

        upgradeQuartzTable(q, dao, "qrtz_scheduler_state", sql);
        sql = "INSERT INTO qrtz_locks("
            + "       LOCK_NAME) "
            + "SELECT LOCK_NAME "
            + "FROM bkup_qrtz_locks";

        upgradeQuartzTable(q, dao, "qrtz_locks", sql);

        // This table has no old counterpart, so it is only created. Its existence is what
        // checkQuartzTables tests, and because it is created after all copies, a run that fails
        // earlier is still reported as not upgraded and can be run again.
        dao.requireTable("qrtz_simprop_triggers");

        TableUtils.dropTables(ImmutableList.of(
            "bkup_qrtz_job_details", "bkup_qrtz_triggers", "bkup_qrtz_simple_triggers",
            "bkup_qrtz_cron_triggers", "bkup_qrtz_blob_triggers", "bkup_qrtz_calendars",
            "bkup_qrtz_paused_trigger_grps", "bkup_qrtz_fired_triggers",
            "bkup_qrtz_scheduler_state", "bkup_qrtz_locks", "qrtz_job_listeners", "qrtz_trigger_listeners"
        ), false);
    }

    /**
     * Built to resume after a failed run. The rename happens only when no backup exists yet, so a
     * second run keeps the first backup and does not overwrite it. Rows are copied only when the
     * backup has rows and the new table is empty. Example: backup 5, new 0 copies; backup 5, new 5
     * skips; backup 0 never copies.
     */
    private void upgradeQuartzTable(DatabaseSessionQueryRunner q, CreateQuartzTables dao, String tableName, String insertSql)
        throws SQLException, InterruptedException
    {
        String backupTableName = "bkup_" + tableName;
        if (!TableUtils.tableExists(backupTableName)) {
            // Key and indices are removed before the rename, so the backup table keeps none of
            // them.
            TableUtils.dropPrimaryKeyAndIndices(tableName);
            TableUtils.renameTable(tableName, backupTableName);
        }
        dao.requireTable(tableName);
        int oldNumRecords = TableUtils.getNumberOfRecords(backupTableName);
        int newNumRecords = TableUtils.getNumberOfRecords(tableName);
        if (oldNumRecords > 0 && newNumRecords == 0) {
            q.update(insertSql);
        }
    }

    /**
     * Same argument rules and dispatch as exec, but it only reports. A wrong argument count prints
     * usage, and an unknown target prints nothing.
     */
    @Override
    public void check(Console console, String[] args) {
        if(args.length != 1) {
            parent.usage(console);
            return;
        }

        if(args[0].equals("del-table")) {
            checkDelTables(console);
            return;
        }

        if(args[0].equals("quartz2")) {
            checkQuartzTables(console);
            return;
        }
    }

    /**
     * Runs the del-table check first and the quartz2 check second, the same order execAll uses.
     */
    @Override
    public void checkAll(final Console console) {
        checkDelTables(console);
        checkQuartzTables(console);
    }

    @Override
    public void execAll(final Console console) {
        execDelTables(console);
        execQuartzTables(console);
    }

    /**
     * Walks the lazy filtered view once and prints each binder with a running index. The total
     * line then reports how many need altering, or that all are current when none matched.
     */
    private void checkDelTables(final Console console) {
        int total = 0;
        for(Binder binder: getUpgradeTargetBinders(console)) {
            ++total;
            console.formatln("[%s] NEED_UPGRADE: Binder[%s] %s", total, binder.getId(), binder.getName());
        }

        if(total == 0) {
            console.println("======== All Del-Tables are up-to-date. ========");
        } else {
            console.formatln("======== %d Del-Table(s) should be altered. ========", total);
        }
    }

    /**
     * check if quartz is in quartz 2.x
     * @param console
     *
     * @return true if is in quartz 2.x format, and no need to do anything
     */
    private boolean checkQuartzTables(Console console) {
        try {
            boolean existed = isQuartz2TableExists();
            if (existed) {
                console.println("======== Quartz is already upgraded. ========");
            } else {
                console.println("======== Quartz is not in quartz2, should be upgraded. ========");
            }
            return existed;
        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "table exists for QRTZ_SIMPROP_TRIGGERS");
            return false;
        }
    }

    /**
     * The returned view is lazy, so needDelTable queries the database again on every traversal. If
     * the binder list cannot be read, the result is empty and callers report everything as up to
     * date. A binder whose tables cannot be read is left out after its error is printed.
     */
    private Iterable<Binder> getUpgradeTargetBinders(final Console console) {
        List<Binder> binderList;

        try {
            binderList = BinderService.singleton.getBinderListIncludeDeleted();
        } catch (SQLException e) {
            console.error(e, "tool.error.getBinderList");
            return ImmutableList.of();
        }

        // return binders whose del table is missing or out of sync
        return Iterables.filter(binderList, new Predicate<Binder>() {
            @Override
            public boolean apply(Binder input) {
                try {
                    return Upgrade350.needDelTable(input.getId());
                } catch (SQLException e) {
                    console.error(e, "tool.error.command.dberror", "read del table for binder " + input.getId());
                    return false;
                }
            }
        });
    }

    /**
     * With no _R table there is nothing to copy, so the result is false. With _R present but no
     * _DEL table, the result is true. Otherwise the counts are compared: 3 DEL_FLAG=1 rows in _R
     * against 2 rows in _DEL gives true.
     */
    private static boolean needDelTable(long binderId) throws SQLException {
        String recordTableName = "TBL_BRD_DATA_" + binderId + "_R";
        String delTableName = "TBL_BRD_DATA_" + binderId + "_DEL";

        if (!TableUtils.tableExists(recordTableName)) {
            return false;
        }

        if (!TableUtils.tableExists(delTableName)) {
            return true;
        }

        return TableUtils.getNumberOfRecords(delTableName) != TableUtils.getNumberOfRecords(recordTableName, "DEL_FLAG=1");
    }

    /**
     * Single-binder form of the del-table upgrade. It does nothing when needDelTable finds the
     * binder already in sync.
     */
    public static void requireDelTableAndData(long binderId) throws SQLException, InterruptedException {
        if (needDelTable(binderId)) {
            execDelTable(binderId);
        }
    }

    @Override
    public List<String> getCandidateList() {
        return Arrays.asList(candidateArray);
    }

    /**
     * Reads both args[0] and args[1]: ["check","quartz2"] becomes "upgrade check quartz2", which
     * is found in candidateArray.
     */
    @Override
    public boolean isMyCommand(String[] args) {
        String fullCommand = String.format("upgrade %s %s", args[0], args[1]);
        return ArrayUtils.contains(candidateArray, fullCommand);
    }

    private boolean isQuartz2TableExists() throws SQLException {
        return TableUtils.tableExists("QRTZ_SIMPROP_TRIGGERS");
    }

    /**
     * Quartz is tested first. Then only the first and last binders matching delFlag 0 and type 1
     * are checked, not every binder. An empty list counts as up to date.
     */
    @Override
    public boolean isUpToDate() throws SQLException {
        if (!isQuartz2TableExists()) {
            return false;
        }

        BinderFinderCriteriaImpl criteria = new BinderFinderCriteriaImpl();
        criteria.setDelFlag(0);
        criteria.addType(1);
        BinderList binders = BRD.getBinderDAO().find(criteria);
        if (!binders.isEmpty()) {
            Binder first = (Binder) binders.get(0);
            Binder last = (Binder) binders.get(binders.size() - 1);
            if (first != null && needDelTable(first.getId())) {
                return false;
            }

            if (last != null && needDelTable(last.getId())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void printEverythingUpToDateMessage(Console console) {
        console.println("======== Already up-to-date for ver 3.5.0 ========");
    }

}
