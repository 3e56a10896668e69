/*
 * Defines the columns, primary keys and indexes of eleven scheduler tables as TableDefinition
 * objects and passes each to TableUtils.requireTable. Each private create method builds and
 * submits one table. createAllTables calls all eleven in a fixed sequence, and
 * requireTable(String) calls only the one whose constant equals the given name. Every table starts
 * with a SCHED_NAME column given DEFAULT_SCHED_NAME, and that column leads its primary key and
 * every index, so all keys are scoped by scheduler name. Nothing is kept between calls, so each
 * call rebuilds its definitions from scratch.
 */
package jp.co.fenritia.hibiki.quartz;

import java.sql.SQLException;

import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

/**
 * Quartzの内部テーブルをRDBに作るためのクラス。
 */
public class CreateQuartzTables {
    /**
     * The constants are lowercase and requireTable compares with equals, so callers must pass
     * exactly these strings.
     */
    public static final String QRTZ_LOCKS = "qrtz_locks";
    public static final String QRTZ_SCHEDULER_STATE = "qrtz_scheduler_state";
    public static final String QRTZ_FIRED_TRIGGERS = "qrtz_fired_triggers";
    public static final String QRTZ_PAUSED_TRIGGER_GRPS = "qrtz_paused_trigger_grps";
    public static final String QRTZ_CALENDARS = "qrtz_calendars";
    public static final String QRTZ_BLOB_TRIGGERS = "qrtz_blob_triggers";
    public static final String QRTZ_SIMPROP_TRIGGERS = "qrtz_simprop_triggers";
    public static final String QRTZ_CRON_TRIGGERS = "qrtz_cron_triggers";
    public static final String QRTZ_SIMPLE_TRIGGERS = "qrtz_simple_triggers";
    public static final String QRTZ_TRIGGERS = "qrtz_triggers";
    public static final String QRTZ_JOB_DETAILS = "qrtz_job_details";
    /**
     * This is passed as the fourth addColumn argument of every SCHED_NAME column; the single
     * quotes make it an SQL string literal rather than a bare word.
     */
    private static final String DEFAULT_SCHED_NAME = "'HibikiQuartz'";

    /**
     * Tables are submitted one at a time in this order. An exception from any step propagates at
     * once: tables before it have already been submitted, and those after it are not reached.
     */
    public void createAllTables() throws SQLException, InterruptedException {
        createJobDetails();
        createTriggers();
        createSimpleTriggers();
        createCronTriggers();
        createSimpropTriggers();
        createBlobTriggers();
        createCalendars();
        createPausedTriggerGrps();
        createFiredTriggers();
        createSchedulerState();
        createLocks();
    }

    private void createJobDetails() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_JOB_DETAILS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("JOB_NAME", "VARCHAR2(200)", false);
        t.addColumn("JOB_GROUP", "VARCHAR2(200)", false);
        // DESCRIPTION and JOB_DATA are the only columns here passed true as the third argument;
        // the other eight are passed false.
        t.addColumn("DESCRIPTION", "VARCHAR2(250)", true);
        t.addColumn("JOB_CLASS_NAME", "VARCHAR2(250)", false);
        t.addColumn("IS_DURABLE", "VARCHAR2(1)", false);
        t.addColumn("IS_NONCONCURRENT", "VARCHAR2(1)", false);
        t.addColumn("IS_UPDATE_DATA", "VARCHAR2(1)", false);
        t.addColumn("REQUESTS_RECOVERY", "VARCHAR2(1)", false);
        t.addColumn("JOB_DATA", "BLOB", true);
        // The key (scheduler name, job name, job group) is the same triple the trigger table
        // carries in SCHED_NAME, JOB_NAME and JOB_GROUP and indexes as idx_qrtz_t_j.
        t.setPrimaryKey(new String[]{ "SCHED_NAME", "JOB_NAME", "JOB_GROUP" });
        t.addIndex(new String[]{ "SCHED_NAME", "REQUESTS_RECOVERY" }, "idx_qrtz_j_req_recovery");
        t.addIndex(new String[]{ "SCHED_NAME", "JOB_GROUP" }, "idx_qrtz_j_grp");
        TableUtils.requireTable(t);
    }

    private void createTriggers() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_TRIGGERS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("TRIGGER_NAME", "VARCHAR2(200)", false);
        t.addColumn("TRIGGER_GROUP", "VARCHAR2(200)", false);
        t.addColumn("JOB_NAME", "VARCHAR2(200)", false);
        t.addColumn("JOB_GROUP", "VARCHAR2(200)", false);
        t.addColumn("DESCRIPTION", "VARCHAR2(250)", true);
        t.addColumn("NEXT_FIRE_TIME", "NUMBER(13)", true);
        t.addColumn("PREV_FIRE_TIME", "NUMBER(13)", true);
        t.addColumn("PRIORITY", "NUMBER(13)", true);
        t.addColumn("TRIGGER_STATE", "VARCHAR2(16)", false);
        t.addColumn("TRIGGER_TYPE", "VARCHAR2(8)", false);
        // START_TIME is the only NUMBER(13) column in this table passed false.
        t.addColumn("START_TIME", "NUMBER(13)", false);
        t.addColumn("END_TIME", "NUMBER(13)", true);
        t.addColumn("CALENDAR_NAME", "VARCHAR2(200)", true);
        t.addColumn("MISFIRE_INSTR", "NUMBER(2)", true);
        t.addColumn("JOB_DATA", "BLOB", true);

        // The simple, cron, simprop and blob trigger tables use this same three-part key, so each
        // holds at most one row per trigger.
        t.setPrimaryKey(new String[]{ "SCHED_NAME", "TRIGGER_NAME", "TRIGGER_GROUP" });
        t.addIndex(new String[]{ "SCHED_NAME", "JOB_NAME", "JOB_GROUP" }, "idx_qrtz_t_j");
        t.addIndex(new String[]{ "SCHED_NAME", "JOB_GROUP" }, "idx_qrtz_t_jg");
        t.addIndex(new String[]{ "SCHED_NAME", "CALENDAR_NAME" }, "idx_qrtz_t_c");
        t.addIndex(new String[]{ "SCHED_NAME", "TRIGGER_GROUP" }, "idx_qrtz_t_g");
        t.addIndex(new String[]{ "SCHED_NAME", "TRIGGER_STATE" }, "idx_qrtz_t_state");
        t.addIndex(new String[]{ "SCHED_NAME", "TRIGGER_NAME", "TRIGGER_GROUP", "TRIGGER_STATE" }, "idx_qrtz_t_n_state");
        t.addIndex(new String[]{ "SCHED_NAME", "TRIGGER_GROUP", "TRIGGER_STATE" }, "idx_qrtz_t_n_g_state");
        // Column order matters in a composite index: idx_qrtz_t_nft_st puts TRIGGER_STATE before
        // NEXT_FIRE_TIME, while the three misfire indexes put MISFIRE_INSTR before it.
        t.addIndex(new String[]{ "SCHED_NAME", "NEXT_FIRE_TIME" }, "idx_qrtz_t_next_fire_time");
        t.addIndex(new String[]{ "SCHED_NAME", "TRIGGER_STATE", "NEXT_FIRE_TIME" }, "idx_qrtz_t_nft_st");
        t.addIndex(new String[]{ "SCHED_NAME", "MISFIRE_INSTR", "NEXT_FIRE_TIME" }, "idx_qrtz_t_nft_misfire");
        t.addIndex(new String[]{ "SCHED_NAME", "MISFIRE_INSTR", "NEXT_FIRE_TIME", "TRIGGER_STATE" }, "idx_qrtz_t_nft_st_misfire");
        t.addIndex(new String[]{ "SCHED_NAME", "MISFIRE_INSTR", "NEXT_FIRE_TIME", "TRIGGER_GROUP", "TRIGGER_STATE" }, "idx_qrtz_t_nft_st_misfire_grp");
        TableUtils.requireTable(t);
    }

    private void createSimpleTriggers() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_SIMPLE_TRIGGERS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("TRIGGER_NAME", "VARCHAR2(200)", false);
        t.addColumn("TRIGGER_GROUP", "VARCHAR2(200)", false);
        // All three counters are passed false, like the key columns.
        t.addColumn("REPEAT_COUNT", "NUMBER(7)", false);
        t.addColumn("REPEAT_INTERVAL", "NUMBER(12)", false);
        t.addColumn("TIMES_TRIGGERED", "NUMBER(10)", false);

        t.setPrimaryKey(new String[]{ "SCHED_NAME", "TRIGGER_NAME", "TRIGGER_GROUP" });
        TableUtils.requireTable(t);
    }

    private void createCronTriggers() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_CRON_TRIGGERS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("TRIGGER_NAME", "VARCHAR2(200)", false);
        t.addColumn("TRIGGER_GROUP", "VARCHAR2(200)", false);
        // CRON_EXPRESSION is required and capped at 120 characters, while TIME_ZONE_ID is the only
        // column here passed true.
        t.addColumn("CRON_EXPRESSION", "VARCHAR2(120)", false);
        t.addColumn("TIME_ZONE_ID", "VARCHAR2(80)", true);

        t.setPrimaryKey(new String[]{ "SCHED_NAME", "TRIGGER_NAME", "TRIGGER_GROUP" });
        TableUtils.requireTable(t);
    }

    private void createSimpropTriggers() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_SIMPROP_TRIGGERS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("TRIGGER_NAME", "VARCHAR2(200)", false);
        t.addColumn("TRIGGER_GROUP", "VARCHAR2(200)", false);
        t.addColumn("STR_PROP_1", "VARCHAR2(512)", true);
        t.addColumn("STR_PROP_2", "VARCHAR2(512)", true);
        t.addColumn("STR_PROP_3", "VARCHAR2(512)", true);
        t.addColumn("INT_PROP_1", "NUMBER(10)", true);
        t.addColumn("INT_PROP_2", "NUMBER(10)", true);
        t.addColumn("LONG_PROP_1", "NUMBER(13)", true);
        t.addColumn("LONG_PROP_2", "NUMBER(13)", true);
        // NUMERIC(13,4) allows 13 digits in total with 4 after the decimal point, so values reach
        // 999999999.9999.
        t.addColumn("DEC_PROP_1", "NUMERIC(13,4)", true);
        t.addColumn("DEC_PROP_2", "NUMERIC(13,4)", true);
        // Every property column is passed true, so a row may fill only some of them.
        t.addColumn("BOOL_PROP_1", "VARCHAR2(1)", true);
        t.addColumn("BOOL_PROP_2", "VARCHAR2(1)", true);

        t.setPrimaryKey(new String[]{ "SCHED_NAME", "TRIGGER_NAME", "TRIGGER_GROUP" } );
        TableUtils.requireTable(t);
    }

    private void createBlobTriggers() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_BLOB_TRIGGERS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("TRIGGER_NAME", "VARCHAR2(200)", false);
        t.addColumn("TRIGGER_GROUP", "VARCHAR2(200)", false);
        t.addColumn("BLOB_DATA", "BLOB", true);
        t.setPrimaryKey(new String[]{ "SCHED_NAME", "TRIGGER_NAME", "TRIGGER_GROUP" });
        TableUtils.requireTable(t);
    }

    private void createCalendars() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_CALENDARS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("CALENDAR_NAME", "VARCHAR2(200)", false);
        // Unlike the BLOB columns of the job, trigger and blob trigger tables, CALENDAR is passed
        // false.
        t.addColumn("CALENDAR", "BLOB", false);
        t.setPrimaryKey(new String[]{ "SCHED_NAME", "CALENDAR_NAME" });
        TableUtils.requireTable(t);
    }

    private void createPausedTriggerGrps() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_PAUSED_TRIGGER_GRPS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("TRIGGER_GROUP", "VARCHAR2(200)", false);
        // The table is only its key: one row per pair of scheduler name and trigger group, with no
        // other data.
        t.setPrimaryKey(new String[]{ "SCHED_NAME", "TRIGGER_GROUP" });
        TableUtils.requireTable(t);
    }

    private void createFiredTriggers() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_FIRED_TRIGGERS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        // ENTRY_ID with SCHED_NAME forms the key, and the trigger name is not part of it, so one
        // trigger can appear in many rows.
        t.addColumn("ENTRY_ID", "VARCHAR2(95)", false);
        t.addColumn("TRIGGER_NAME", "VARCHAR2(200)", false);
        t.addColumn("TRIGGER_GROUP", "VARCHAR2(200)", false);
        t.addColumn("INSTANCE_NAME", "VARCHAR2(200)", false);
        t.addColumn("FIRED_TIME", "NUMBER(13)", false);
        t.addColumn("SCHED_TIME", "NUMBER(13)", false);
        t.addColumn("PRIORITY", "NUMBER(13)", false);
        t.addColumn("STATE", "VARCHAR2(16)", false);
        // The job columns and the three flags are passed true, while the trigger, instance, time,
        // priority and state columns are passed false.
        t.addColumn("JOB_NAME", "VARCHAR2(200)", true);
        t.addColumn("JOB_GROUP", "VARCHAR2(200)", true);
        t.addColumn("IS_NONCONCURRENT", "VARCHAR2(1)", true);
        t.addColumn("IS_UPDATE_DATA", "VARCHAR2(1)", true);
        t.addColumn("REQUESTS_RECOVERY", "VARCHAR2(1)", true);

        t.setPrimaryKey(new String[]{ "SCHED_NAME", "ENTRY_ID" });
        t.addIndex(new String[]{ "SCHED_NAME", "INSTANCE_NAME" }, "idx_qrtz_ft_trig_inst_name");
        t.addIndex(new String[]{ "SCHED_NAME", "INSTANCE_NAME", "REQUESTS_RECOVERY" }, "idx_qrtz_ft_inst_job_req_rcvry");
        t.addIndex(new String[]{ "SCHED_NAME", "JOB_NAME", "JOB_GROUP" }, "idx_qrtz_ft_j_g");
        t.addIndex(new String[]{ "SCHED_NAME", "JOB_GROUP" }, "idx_qrtz_ft_jg");
        t.addIndex(new String[]{ "SCHED_NAME", "TRIGGER_NAME", "TRIGGER_GROUP" }, "idx_qrtz_ft_t_g");
        t.addIndex(new String[]{ "SCHED_NAME", "TRIGGER_GROUP" }, "idx_qrtz_ft_tg");
        TableUtils.requireTable(t);
    }

    private void createSchedulerState() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_SCHEDULER_STATE);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        t.addColumn("INSTANCE_NAME", "VARCHAR2(200)", false);
        // Keyed by instance name within a scheduler name, so each instance keeps a single row.
        t.addColumn("LAST_CHECKIN_TIME", "VARCHAR2(13)", false);
        t.addColumn("CHECKIN_INTERVAL", "VARCHAR2(13)", false);
        t.setPrimaryKey(new String[]{ "SCHED_NAME", "INSTANCE_NAME" });
        TableUtils.requireTable(t);
    }

    private void createLocks() throws SQLException, InterruptedException {
        TableDefinition t = new TableDefinition(QRTZ_LOCKS);
        t.addColumn("SCHED_NAME", "VARCHAR2(200)", false, DEFAULT_SCHED_NAME);
        // LOCK_NAME is capped at 40 characters and, together with SCHED_NAME, forms the whole key.
        t.addColumn("LOCK_NAME", "VARCHAR2(40)", false);
        t.setPrimaryKey(new String[]{ "SCHED_NAME", "LOCK_NAME" });
        TableUtils.requireTable(t);
    }


    /**
     * Dispatches on the exact table name to the matching create method. A name that matches no
     * constant, including one that differs only in case, does nothing and raises no error. A null
     * name matches nothing, because each constant is the receiver of equals.
     */
    public void requireTable(String tableName) throws SQLException, InterruptedException {
        if( QRTZ_BLOB_TRIGGERS.equals(tableName) ){ createBlobTriggers(); }
        else if( QRTZ_CALENDARS.equals(tableName) ){ createCalendars(); }
        else if( QRTZ_CRON_TRIGGERS.equals(tableName) ){ createCronTriggers(); }
        else if( QRTZ_FIRED_TRIGGERS.equals(tableName) ){ createFiredTriggers(); }
        else if( QRTZ_JOB_DETAILS.equals(tableName) ){ createJobDetails(); }
        else if( QRTZ_LOCKS.equals(tableName) ){ createLocks(); }
        else if( QRTZ_PAUSED_TRIGGER_GRPS.equals(tableName) ){ createPausedTriggerGrps(); }
        else if( QRTZ_SCHEDULER_STATE.equals(tableName) ){ createSchedulerState(); }
        else if( QRTZ_SIMPLE_TRIGGERS.equals(tableName) ){ createSimpleTriggers(); }
        else if( QRTZ_SIMPROP_TRIGGERS.equals(tableName) ){ createSimpropTriggers(); }
        else if( QRTZ_TRIGGERS.equals(tableName) ){ createTriggers(); }
    }
}
