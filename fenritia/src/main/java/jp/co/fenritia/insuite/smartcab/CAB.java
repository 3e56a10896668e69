/*
 * Holds the SmartCabinet module as a process-wide singleton: the constructor stores itself in a
 * static field that getInstance returns, and terminate is passed on to the SmartCabinetManager it
 * was given. init must run after setSettingPanelsContainer, because it first loads a settings
 * panel. It then optionally ensures the module's tables, indexes and sequences exist, reads how
 * invalid accounts are shown, and registers an entity-factory extension listener. Static helpers
 * read calendar settings (first weekday, first financial month, working days, working hours) from
 * the system defaults, replacing out-of-range values with built-in defaults.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.Calendar;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import jp.co.fenritia.hibiki.platform.entity.SimpleEntityFactory;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SmartCabinetモジュールです。
 */
public class CAB {

    public static final String CAB = "CAB";

    /** CABのインスタンス */
    private static CAB cab;

    /** ロガー */
    private static final Log log = LogFactory.getLog(CAB.class);

    /**
     * Supplied once by the constructor; terminate delegates to it.
     */
    private final SmartCabinetManager smartCabinetManager;

    /** システムパラメータ: １週間の最初の日を設定します */
    private static final String CONF_FIRST_DAY_OF_WEEK = "utm.first-day-of-week";

    /** システムパラメータ: 会計年度の最初の月を設定します */
    private static final String CONF_FIRST_MONTH_OF_FINANCIAL_YEAR = "utm.first-month-"
                                                                     + "of-financial-year";

    /** システムパラメータ: 稼働日を設定します */
    private static final String CONF_WEEKDAYS = "utm.weekdays";

    /** システムパラメータ: 標準日設定値 */
    private static final String DEFAULT_WEEK_DAYS = "2,3,4,5,6";

    /** システムパラメータ: 営業時間を設定します */
    private static final String CONF_WORKTIME = "utm.worktime";

    /** システムパラメータ: 標準時間設定値 */
    private static final String DEFAULT_WORK_TIME_RANGE = "9,17";

    /** システムパラメータ: 無効になっているアカウントをどのように表示するか */
    private String showInvalidAccount = "definition";

    /** 環境設定パネル */
    private SettingPanelsContainer settingPanels;

    /**
     * CABのインスタンスを取得します。
     * 
     * @return CABのインスタンス
     */
    public static CAB getInstance() {
        // Returns the most recently constructed CAB. Before any construction it logs at fatal
        // level and returns null, so callers must handle null.
        if (cab != null) {
            return cab;
        }
        log.fatal("CAB module not available! ");
        return null;
    }

    /**
     * コンストラクタ
     */
    public CAB(SmartCabinetManager smartCabinetManager) {
        // Each new CAB replaces the previous one as the object getInstance returns.
        cab = this;
        this.smartCabinetManager = smartCabinetManager;
    }

    public SmartCabinetManager getSmartCabinetManager() {
        return smartCabinetManager;
    }

    public void setSettingPanelsContainer(SettingPanelsContainer container) {
        // Must be called before init, which uses this container first.
        this.settingPanels = container;
    }

    /**
     * TBL_CAB_CABINET定義を取得します。
     */
    private static TableDefinition getCABCabinetTable() {
        // Each table getter builds a fresh TableDefinition on every call. checkDatabase passes
        // these to TableUtils.requireTable and rebuilds the same definition for each requireIndex
        // call.
        TableDefinition tbl = new TableDefinition("TBL_CAB_CABINET");
        tbl.addColumn("CAB_ID", "NUMBER(18)", false);
        tbl.addColumn("TITLE", "VARCHAR2(480)", true);
        tbl.addColumn("DESCRIPTION", "VARCHAR2(480)", true);
        tbl.addColumn("OWNER", "NUMBER(10)", false, 0);
        tbl.addColumn("RESTRICT_VIEW_FLAG", "NUMBER(1)", false, 0);
        tbl.addColumn("BASE_DIR", "VARCHAR2(200)", true);
        tbl.addColumn("TABLE_NAME", "VARCHAR2(200)", true);
        tbl.addColumn("FORM_XML", "VARCHAR2(200)", true);
        tbl.addColumn("OPEN_DATE", "VARCHAR2(19)", false);
        tbl.addColumn("CLOSE_DATE", "VARCHAR2(19)", false);
        tbl.addCommonColumns();
        tbl.setPrimaryKey("CAB_ID");
        return tbl;
    }

    /**
     * TBL_CAB_ADMINISTRATORS定義を取得します。
     */
    private static TableDefinition getCABAdministratorsTable() {
        TableDefinition tbl = new TableDefinition("TBL_CAB_ADMINISTRATORS");
        tbl.addColumn("OWNER_ID", "NUMBER(18)", false);
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("PRIMARY_FLAG", "NUMBER(1)", false, 0);
        tbl.addCommonColumns();
        // Composite key: an account appears at most once per owner.
        tbl.setPrimaryKey(new String[] { "OWNER_ID", "ACCOUNT_ID" });
        return tbl;
    }

    /**
     * TBL_CAB_RESTRICTVIEW定義を取得します。
     */
    private static TableDefinition getCABRestrictviewTable() {
        TableDefinition tbl = new TableDefinition("TBL_CAB_RESTRICTVIEW");
        tbl.addColumn("OWNER_ID", "NUMBER(18)", false);
        tbl.addColumn("ACCOUNT_ID", "NUMBER(10)", false);
        tbl.addColumn("PRIMARY_FLAG", "NUMBER(1)", false, 0);
        tbl.addCommonColumns();
        tbl.setPrimaryKey(new String[] { "OWNER_ID", "ACCOUNT_ID" });
        return tbl;
    }

    /**
     * TBL_CAB_DEFINED_ITEM定義を取得します。
     */
    private static TableDefinition getCABDefinedItemTable() {
        TableDefinition tbl = new TableDefinition("TBL_CAB_DEFINED_ITEM");
        tbl.addColumn("CLASS_TYPE", "VARCHAR2(10)", false);
        tbl.addColumn("DEF_ID", "NUMBER(10)", false);
        tbl.addColumn("NAME", "VARCHAR2(480)", false);
        tbl.addColumn("DESCRIPTION", "VARCHAR2(2000)", true);
        tbl.addColumn("DEF_FILENAME", "VARCHAR2(200)", true);
        tbl.addColumn("OWNER_AID", "NUMBER(10)", false, 0);
        tbl.addCommonColumns();
        tbl.setPrimaryKey("DEF_ID");
        return tbl;
    }

    /**
     * TBL_CAB_VIEW_STATS定義を取得します。
     */
    private static TableDefinition getCABViewStatsTable() {
        TableDefinition tbl = new TableDefinition("TBL_CAB_VIEW_STATS");
        tbl.addColumn("DB_ID", "NUMBER(18)", false);
        tbl.addColumn("VIEW_DATE", "NUMBER(8)", false);
        tbl.addColumn("RECORD_ID", "NUMBER(18)", false);
        tbl.addColumn("VIEW_COUNT", "NUMBER(10)", false);
        // One row per database, view date and record, so all views of a record on one date share a
        // single row.
        tbl.setPrimaryKey(new String[] { "DB_ID", "VIEW_DATE", "RECORD_ID" });
        tbl.setOrganizationIndex(true);
        return tbl;
    }

    /**
     * TBL_CAB_SEQ_NUMBER定義を取得します。
     * 
     * 単位ごとのシーケンシャル番号管理
     */
    private static TableDefinition getCABSeqNumberTable() {
        TableDefinition tbl = new TableDefinition("TBL_CAB_SEQ_NUMBER");
        tbl.addColumn("DB_ID", "NUMBER(18)", false);
        tbl.addColumn("SEQ_NAME", "VARCHAR2(120)", false);
        tbl.addColumn("CUR_UNIT", "VARCHAR2(120)", false);
        tbl.addColumn("CUR_NUM", "NUMBER(18)", false, 0);
        tbl.addCommonColumns();
        // The key gives each database one row per sequence name.
        tbl.setPrimaryKey(new String[] { "DB_ID", "SEQ_NAME" });
        return tbl;
    }

    /**
     * TBL_CAB_USAGE_STATS定義を取得します。
     * 
     * 利用状況記録テーブル
     */
    private static TableDefinition getCABUsageStatsTable() {
        TableDefinition tbl = new TableDefinition("TBL_CAB_USAGE_STATS");
        tbl.addColumn("STAT_DATE", "NUMBER(8)", false);
        tbl.addColumn("STAT_TYPE", "NUMBER(5)", false);
        tbl.addColumn("DB_ID", "NUMBER(18)", false);
        tbl.addColumn("VALUE", "NUMBER(18)", false);
        // At most one VALUE per date, stat type and database.
        tbl.setPrimaryKey(new String[] { "STAT_DATE", "STAT_TYPE", "DB_ID" });
        tbl.setOrganizationIndex(true);
        return tbl;
    }

    /**
     * TBL_CAB_COMMENTS定義を取得します。
     * 
     * コメントテーブル
     */
    private static TableDefinition getCABCommentsTable() {
        TableDefinition tbl = new TableDefinition("TBL_CAB_COMMENTS");
        tbl.addColumn("COMMENT_ID", "NUMBER(18)",
                false);
        tbl.addColumn("DB_ID", "NUMBER(18)", false);
        tbl.addColumn("RECORD_ID", "NUMBER(18)", false);
        tbl.addColumn("ITEM_ID", "NUMBER(18)", false);
        tbl.addColumn("TITLE", "VARCHAR2(480)", false);
        tbl.addColumn("CONTENT", "VARCHAR2(2000)", true);
        tbl.addColumn("SCORE", "NUMBER(10)", false, 0);
        tbl.addColumn("TB_URL", "VARCHAR2(480)", true);
        tbl.addColumn("UPD_ACCOUNT", "NUMBER(10)", false);
        tbl.addColumn("UPD_ACCOUNT_NAME", "VARCHAR2(120)", true);
        tbl.addColumn("UPD_DATE", "VARCHAR2(19)", false);
        tbl.addColumn("REG_ACCOUNT", "NUMBER(10)", false);
        tbl.addColumn("REG_ACCOUNT_NAME", "VARCHAR2(120)", true);
        tbl.addColumn("REG_DATE", "VARCHAR2(19)", false);
        tbl.addColumn("DEL_FLAG", "NUMBER(1)", false, 0);
        tbl.setPrimaryKey("COMMENT_ID");
        return tbl;
    }

    /**
     * TBL_ERM_DATA_FILE定義を取得します。
     * 
     * 添付ファイルテーブル
     */
    private static TableDefinition getERMDataFileTable() {
        TableDefinition tbl = new TableDefinition("TBL_ERM_DATA_FILE");
        tbl.addColumn("FILE_ID", "NUMBER(18)", false);
        tbl.addColumn("FILENAME", "VARCHAR2(200)", false);
        tbl.addColumn("FILESIZE", "NUMBER(10)", false);
        tbl.addColumn("ORG_FILENAME", "VARCHAR2(480)", true);
        tbl.addColumn("VER", "NUMBER(10)", false, 0);
        tbl.addCommonColumns();
        // VER is part of the key, so one FILE_ID can be stored once per version.
        tbl.setPrimaryKey(new String[] { "FILE_ID", "VER" });
        return tbl;
    }

    /**
     * TBL_ERM_DATA_LINK定義を取得します。
     * 
     * リンクテーブル
     */
    private static TableDefinition getERMDataLinkTable() {
        TableDefinition tbl = new TableDefinition("TBL_ERM_DATA_LINK");
        tbl.addColumn("LINK_ID", "NUMBER(18)", false);
        tbl.addColumn("VER", "NUMBER(10)", false, 0);
        tbl.addColumn("LINK_TITLE", "VARCHAR2(4000)", true);
        tbl.addColumn("LINK_URL", "VARCHAR2(4000)", true);
        tbl.addColumn("DESCRIPTION", "VARCHAR2(4000)", true);
        tbl.addCommonColumns();
        tbl.setPrimaryKey(new String[] { "LINK_ID", "VER" });
        return tbl;
    }

    /**
     * データベースの構造を初期化します。
     * 
     * @throws Exception
     */
    private void checkDatabase() throws Exception {

        // テーブルの存在確認
        TableUtils.requireTable(getCABCabinetTable());

        TableUtils.requireTable(getCABAdministratorsTable());
        TableUtils.requireTable(getCABRestrictviewTable());
        TableUtils.requireTable(getCABDefinedItemTable());
        TableUtils.requireTable(getCABViewStatsTable());
        TableUtils.requireTable(getCABDefinedItemTable());
        TableUtils.requireTable(getCABViewStatsTable());
        TableUtils.requireTable(getCABSeqNumberTable());
        // The index is requested after its table, using a freshly rebuilt definition of the same
        // table.
        TableUtils.requireIndex(getCABSeqNumberTable(), "CUR_UNIT", "IDX_CAB_SEQ_NUMBER_1");

        TableUtils.requireTable(getCABUsageStatsTable());

        TableUtils.requireTable(getCABCommentsTable());
        // Comments get three indexes: one over DB_ID, RECORD_ID and ITEM_ID together, and one each
        // on the updating and registering account columns.
        TableUtils.requireIndex(getCABCommentsTable(), new String[] { "DB_ID", "RECORD_ID",
                "ITEM_ID" }, "IDX_CAB_COMMENTS_1");
        TableUtils.requireIndex(getCABCommentsTable(), "UPD_ACCOUNT", "IDX_CAB_COMMENTS_2");
        TableUtils.requireIndex(getCABCommentsTable(), "REG_ACCOUNT", "IDX_CAB_COMMENTS_3");

        TableUtils.requireTable(getERMDataFileTable());
        TableUtils.requireTable(getERMDataLinkTable());

        // SequentialNumberの存在確認
        SequentialNumber.requireSequence("cab_cabinet_id", 10001L, 999999999999999999L, 1L, false);
        SequentialNumber.requireSequence("cab_record_id", 10001L, 999999999999999999L, 20L, false);
        // 999999999 has nine digits and fits the NUMBER(10) DEF_ID column. The 18-digit
        // 999999999999999999 used for the cabinet, record, comment, file and link ids fits their
        // NUMBER(18) columns.
        SequentialNumber.requireSequence("cab_defitem_id", 10001L, 999999999L, 1L, false);
        SequentialNumber.requireSequence("cab_comment_id", 1L, 999999999999999999L, 5L, false);
        SequentialNumber.requireSequence("erm_file_id", 1L, 999999999999999999L, 1L, false);
        SequentialNumber.requireSequence("erm_account_list_id", 1L, 999999999999999999L, 5L, false);
        SequentialNumber.requireSequence("erm_link_id", 1L, 999999999999999999L, 1L, false);
    }

    /**
     * 初期化を実行します。
     * 
     * @throws Exception
     */
    public void init() throws Exception {
        // システム状態パネルをロード
        settingPanels.loadPanel("cab-system-status.xml");

        // The property defaults to "true", and Boolean.valueOf ignores case, so only a value other
        // than true, such as "false", skips the schema check.
        if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup",
                "true"))) {
            checkDatabase();
        } else if (log.isInfoEnabled()) {
            log.info("skip SmartCabinet database schema check on startup");
        }

        try {
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            // The value is lower-cased before checking, so "ALL" becomes "all"; anything other
            // than none, definition or all, e.g. "hidden", falls back to definition.
            showInvalidAccount = config.getString("cab.show-invalid-account", "definition")
                .toLowerCase();
            if (!showInvalidAccount.equals("none") && !showInvalidAccount.equals("definition")
                && !showInvalidAccount.equals("all")) {
                showInvalidAccount = "definition";
            }
        } catch (Exception e) {
            // The failure is logged and not rethrown. showInvalidAccount keeps its previous value
            // ("definition" on a first run), and init goes on to register the listener.
            log.error(e.getMessage(), e);
        }

        // Registered last, so an exception from the schema check leaves init before this listener
        // is added.
        ExtensionPoints.getExtensionPoints().addListener(
            SimpleEntityFactory.createExtensionPointListener(), "platform.entity.SimpleEntityFactory");
    }

    /**
     * 終了処理を実行します。
     */
    public void terminate() {
        // The static instance is not cleared, so getInstance still returns this object afterwards.
        this.smartCabinetManager.terminate();
    }

    /**
     * １週間の最初の日の設定を取得します。
     * 
     * @return 最初の日(1:日曜,7:土曜)
     */
    public static int getFirstDayOfWeek() {
        try {
            // Uses Calendar day numbers, 1 = Sunday to 7 = Saturday. An out-of-range value such as
            // 0 or 8, or any exception while reading, yields Calendar.MONDAY (2).
            int iFirstDayOfWeek = Application.getHibikiApplication().getSystemDefault().getInt(
                CONF_FIRST_DAY_OF_WEEK, Calendar.MONDAY);
            if (iFirstDayOfWeek < 1 || iFirstDayOfWeek > 7) {
                iFirstDayOfWeek = Calendar.MONDAY;
            }
            return iFirstDayOfWeek;
        } catch (Exception e) {
            log.error(null, e);
            return Calendar.MONDAY;
        }
    }

    /**
     * 会計年度の最初の月の設定を取得します。
     * 
     * @return 最初の月(0:1月,11:12月)
     */
    public static int getFirstMonthOfFinancialYear() {
        try {
            // The setting is 1-based and is shifted to Calendar's 0-based months. The default
            // Calendar.APRIL + 1 = 4 becomes 3 (April), a setting of 10 becomes 9 (October), and 0
            // or 13 fall outside 0..11 and give Calendar.APRIL.
            int iFirstMonth = Application.getHibikiApplication().getSystemDefault().getInt(
                CONF_FIRST_MONTH_OF_FINANCIAL_YEAR, Calendar.APRIL + 1) - 1;
            if (iFirstMonth < 0 || iFirstMonth > 11) {
                iFirstMonth = Calendar.APRIL;
            }
            return iFirstMonth;
        } catch (Exception e) {
            log.error(null, e);
            return Calendar.APRIL;
        }
    }

    /**
     * 無効になっているアカウントをどのように表示するかの設定を取得します。
     * 
     * @return 表示設定
     */
    public String getShowInvalidAccount() {
        return showInvalidAccount;
    }

    /**
     * 稼働日の設定を取得します。
     * 
     * @return 稼働日(配列は1=日曜日)
     */
    public static int[] getWeekdays() {
        String weekdaysStr = Application.getHibikiApplication().getSystemDefault()
            .defaultString(CONF_WEEKDAYS, DEFAULT_WEEK_DAYS);
        // Example: "2, 3,,9" is split and trimmed to "2", "3", "9", the empty piece is dropped and
        // 9 is filtered out, giving {2, 3}. A non-numeric piece makes the converter throw, and
        // nothing here catches it. A setting with no valid day returns an empty array rather than
        // the default.
        ImmutableList<Integer> weekdays = FluentIterable
            .from(Splitter.on(',').trimResults().omitEmptyStrings().split(weekdaysStr))
            .transform(Ints.stringConverter())
            .filter(new Predicate<Integer>() {
                @Override
                public boolean apply(Integer input) {
                    return input >= 1 && input <= 7;
                }
            }).toList();
        return Ints.toArray(weekdays);
    }

    /**
     * 営業時間の設定を取得します。
     * 
     * @return 営業時間(配列には開始と終了)
     */
    public static int[] getWorktime() {

        int[] retval = new int[2];
        String worktime = Application.getHibikiApplication().getSystemDefault()
            .defaultString(CONF_WORKTIME, DEFAULT_WORK_TIME_RANGE);

        boolean isValid = false;
        // Both ',' and '-' are separators and adjacent ones merge, so "9-18" and "9,18" both give
        // {"9", "18"}.
        String[] time = StringUtils.split(worktime, ",-");
        // Valid only as exactly two numeric hours in 0..23 with start before end; "18,9", "9,24"
        // and "9" all fail.
        if (time.length == 2 && StringUtils.isNumeric(time[0]) && StringUtils.isNumeric(time[1])) {
            int workHourStart = Integer.parseInt(time[0]);
            int workHourEnd = Integer.parseInt(time[1]);
            if (workHourStart >= 0 && workHourStart <= 23 && workHourEnd >= 0 && workHourEnd <= 23
                && workHourStart < workHourEnd) {
                isValid = true;
            }
        }

        // An invalid value is replaced by "9,17" and parsed by the same lines below, giving {9,
        // 17}.
        if (!isValid) {
            worktime = DEFAULT_WORK_TIME_RANGE;
        }

        time = StringUtils.split(worktime, ",-");
        retval[0] = Integer.parseInt(time[0]);
        retval[1] = Integer.parseInt(time[1]);

        return retval;
    }
}
