/*
 * Loads elapsed times of workflow process and activity instances for statistics, and the level
 * titles of the active account generation. Both loaders build one SQL string while collecting bind
 * values in placeholder order: a definition-id membership test from WhereinClipper, a process
 * status condition from makeProcessStatusCondSql, and an optional process start-date range. Each
 * row becomes a SimpleTimeBean whose retentionTime is end minus start in milliseconds, or now
 * minus start when unfinished. For multi-step activities, parseSteps derives per-step durations
 * from the stored activity data. getSanctionLevelTitles filters levels by a generation id found
 * through a lazily cached check that the IS_MASTER table exists.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess.StartedProcessStatus;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class RetentionTimeCountDAO {

    private static final Log log = LogFactory.getLog(RetentionTimeCountDAO.class);
    
    private RetentionTimeCountDAO() {
      //do nothing
    }
    
    /**
     * 汎用 Process表示情報
     */
    public static class SimpleTimeBean implements Comparable<SimpleTimeBean> {
    	/**
    	 * Instance id: IPRC_ID for process rows, IACTV_ID for activity rows.
    	 */
    	long id;

        /**
         * Definition id of the row: DEF_PRC_ID for processes, DEF_ACTV_ID for activities.
         */
        long definitionId;

        /**
         * Duration in milliseconds, from start to end, or from start to the time the result set
         * began being read when there is no end date.
         */
        long retentionTime;

        /**
         * Raw START_DATE string; only the process loader sets it, so activity beans leave it null.
         */
        String startDate;
        
        /**
         * For step activities, one {stepId, durationMs} pair per kept step; null for normal
         * activities or when parseSteps finds no step data.
         */
        List<Long[]> stepList;
        
        /**
         * 保持時間を比較
         *
         * @param that
         *            比較対象
         *
         * @return 比較結果
         */
        @Override
        public int compareTo(SimpleTimeBean that) {
            // Orders beans by duration ascending, for example 3000 before 5000; equal durations
            // compare as 0 whatever their ids.
            return Long.compare(this.retentionTime, that.retentionTime);
        }
    }
    
    /**
     * プロセス状態条件を取得。
     * @param statusList ステータスリスト
     * @return SQL条件
     */
    protected static String makeProcessStatusCondSql(List<StartedProcessStatus> statusList) {
        // One status gives an equality test, otherwise an IN list; status names are inlined as
        // quoted literals from toString rather than bound, so they add no entry to the bind list.
        if (statusList.size() == 1) {
            return String.format("p.IPRC_STATUS='%s'", statusList.get(0));
        } else {
            ImmutableList<String> strList = FluentIterable.from(statusList)
                    .transform(new Function<StartedProcessStatus, String>() {
                        @Override public String apply(StartedProcessStatus input) {
                            return "'" + input.toString() + "'";
                        }
                    })
                    .toList();
            // For two statuses A and B this yields p.IPRC_STATUS in ('A','B') followed by a
            // trailing space.
            return String.format("p.IPRC_STATUS in (%s) ", Joiner.on(",").join(strList));
        }
    }

    /**
     * 全Processのインスタンス情報を取得
     * 
     * @param processDefIds
     *            プロセス定義ID一覧
     * @param statusList
     *            プロセスステータス条件
     * @param processStartDateFrom
     *            プロセス開始日 の 検索条件として使う、「プロセス開始日」開始日
     * @param processStartDateTo
     *            プロセス開始日 の 検索条件として使う、「プロセス開始日」終了日(つまり、この日を含まない)
     * @return 情報一覧
     * @throws Exception
     *             例外
     */
    public static List<SimpleTimeBean> loadAllProcessInstanceTimeInfo(List<Long> processDefIds,
            List<StartedProcessStatus> statusList, Date processStartDateFrom,
            Date processStartDateTo) throws Exception {

        // Bind values must be added in the same order as their ? placeholders appear in the SQL
        // text, so each append of a placeholder is paired with an add here.
        List<Object> binds = Lists.newArrayList();

        StringBuilder sql = new StringBuilder();
        sql.append("select IPRC_ID, DEF_PRC_ID, START_DATE, END_DATE ");
        sql.append("from TBL_WF_IPRC p ");
        sql.append("where ");
        // WhereinClipper appends the DEF_PRC_ID condition to the SQL and its ids to binds, so it
        // must run before the date conditions add their values.
        WhereinClipper.singleton.makeSQL(processDefIds, "DEF_PRC_ID", sql, binds);
        sql.append(" and ").append(makeProcessStatusCondSql(statusList));

        // The range is half-open: START_DATE from the first date inclusive up to the second
        // exclusive; either bound may be null to leave that side open.
        if (processStartDateFrom != null) {
            sql.append(" and START_DATE >= ? ");
            binds.add(DateUtil.serializeDate(processStartDateFrom));
        }
        if (processStartDateTo != null) {
            sql.append(" and START_DATE < ? ");
            binds.add(DateUtil.serializeDate(processStartDateTo));
        }

        // Taken before the query so the logged cost covers both query execution and row mapping.
        final long t1 = System.currentTimeMillis();
        return new DatabaseSessionQueryRunner().query(sql.toString(),
                new ResultSetHandler<List<SimpleTimeBean>>() {
                    @Override
                    public List<SimpleTimeBean> handle(ResultSet rs) throws SQLException {
                        List<SimpleTimeBean> list = Lists.newArrayList();
                        // Captured once so every unfinished row in this load is measured against
                        // the same instant.
                        long curTime = System.currentTimeMillis();
                        int n = 0;
                        while (rs.next()) {
                            n++;
                            // Logs progress at debug level every 100 rows.
                            if (n % 100 == 0) {
                                log.debug("process " + n);
                            }
                            SimpleTimeBean bean = new SimpleTimeBean();

                            bean.id = rs.getLong("IPRC_ID");
                            bean.definitionId = rs.getLong("DEF_PRC_ID");

                            String startDate = rs.getString("START_DATE");
                            String endDate = rs.getString("END_DATE");

                            bean.startDate = startDate;

                            // 未完了の場合、現在時刻まで
                            if (StringUtils.isEmpty(endDate)) {
                                // Unfinished process: a start at 10:00:00 read at 10:05:00 gives
                                // 300000 ms.
                                bean.retentionTime = curTime - DateUtil.parseDateString(startDate).getTime();
                            } else {
                                bean.retentionTime = DateUtil.parseDateString(endDate).getTime() 
                                        - DateUtil.parseDateString(startDate).getTime();
                            }
                            
                            list.add(bean);
                        }
                        long t2 = System.currentTimeMillis();
                        // Integer division truncates to whole seconds, so a 1999 ms load logs 1
                        // second.
                        log.info(String.format("%d process loaded. Costtime : %d seconds.", n, (t2 - t1)/1000));
                        return list;
                    }
                }, binds.toArray());
    }

    /**
     * 全Activityのインスタンス情報を取得
     * 
     * @param processDefinitionId
     *            プロセス定義ID
     * @param activities
     *            アクティビティ一覧
     * @param statusList
     *            プロセスステータス条件
     * @param processStartDateFrom
     *            プロセス開始日 の 検索条件として使う、「プロセス開始日」開始日
     * @param processStartDateTo
     *            プロセス開始日 の 検索条件として使う、「プロセス開始日」終了日(つまり、この日を含まない)
     * @return 情報一覧
     * @throws Exception
     *             例外
     */
    public static List<SimpleTimeBean> loadAllActivityInstanceTimeInfo(long processDefinitionId,
            Collection<WfActivityDefinition> activities, List<StartedProcessStatus> statusList, Date processStartDateFrom,
            Date processStartDateTo) throws Exception {

        // 通常タスクのアクティビティとステップアクティビティに分類（ステップアクティビティの場合、保存データからステップ情報を抽出する必要がある）
        final List<Long> normalActivityDefIdList = Lists.newArrayList();
        // Step activities need their stored data column read to rebuild per-step times, so they
        // are queried separately from normal activities.
        final List<Long> sanctionActivityDefIdList = Lists.newArrayList();
        for (WfActivityDefinition actvDef : activities) {
           if (ProcessTool.isMultiStepTask(actvDef)) { // ステップアクティビティの場合
              sanctionActivityDefIdList.add(actvDef.getId());
           } else {
              normalActivityDefIdList.add(actvDef.getId());
           }
        }
        
        List<Object> binds = Lists.newArrayList();
        
        StringBuilder sql = new StringBuilder();
        // Each non-empty group adds its own select; both select the same columns, with the normal
        // branch returning null for DATA, so the two can be combined by union all and read by one
        // handler.
        if (!normalActivityDefIdList.isEmpty()) {
            sql.append("select a.IACTV_ID, a.IPRC_ID, a.DEF_ACTV_ID, a.IACTV_START_DATE, a.IACTV_END_DATE, null as DATA ");
            sql.append("from TBL_WF_IACTV a, TBL_WF_IPRC p ");
            sql.append("where a.IPRC_ID = p.IPRC_ID ");
            sql.append("and p.DEF_PRC_ID=? ");
            // processDefinitionId is bound once per branch because each select has its own
            // placeholder for it.
            binds.add(processDefinitionId);
            sql.append("and ").append(makeProcessStatusCondSql(statusList));

            if (processStartDateFrom != null) {
                sql.append(" and p.START_DATE >= ? ");
                binds.add(DateUtil.serializeDate(processStartDateFrom));
            }
            if (processStartDateTo != null) {
                sql.append(" and p.START_DATE < ? ");
                binds.add(DateUtil.serializeDate(processStartDateTo));
            }
            // Only activity instances with status FINISHED or WAITING are counted.
            sql.append(" and a.IACTV_STATUS in ('FINISHED', 'WAITING') and ");
            WhereinClipper.singleton.makeSQL(normalActivityDefIdList, "a.DEF_ACTV_ID", sql, binds);
        }
        
        if (!sanctionActivityDefIdList.isEmpty()) {
            if (sql.length() != 0) {
               // Only added when the normal-activity select already exists in the buffer.
               sql.append(" union all ");
            }
            sql.append("select a.IACTV_ID, a.IPRC_ID, a.DEF_ACTV_ID, a.IACTV_START_DATE, a.IACTV_END_DATE, a.IACTV_DATA as DATA ");
            sql.append("from TBL_WF_IACTV a, TBL_WF_IPRC p ");
            sql.append("where a.IPRC_ID = p.IPRC_ID ");
            sql.append("and p.DEF_PRC_ID=? ");
            binds.add(processDefinitionId);
            sql.append("and ").append(makeProcessStatusCondSql(statusList));

            if (processStartDateFrom != null) {
                sql.append(" and p.START_DATE >= ? ");
                binds.add(DateUtil.serializeDate(processStartDateFrom));
            }
            if (processStartDateTo != null) {
                sql.append(" and p.START_DATE < ? ");
                binds.add(DateUtil.serializeDate(processStartDateTo));
            }
            sql.append(" and a.IACTV_STATUS in ('FINISHED', 'WAITING') and ");
            WhereinClipper.singleton.makeSQL(sanctionActivityDefIdList, "a.DEF_ACTV_ID", sql, binds);
        }

        final long t1 = System.currentTimeMillis();
        return new DatabaseSessionQueryRunner().query(sql.toString(),
                new ResultSetHandler<List<SimpleTimeBean>>() {
                    @Override
                    public List<SimpleTimeBean> handle(ResultSet rs) throws SQLException {
                        List<SimpleTimeBean> list = Lists.newArrayList();
                        // One reference time for all unfinished activities in this load.
                        long curTime = System.currentTimeMillis();
                        int n = 0;
                        while (rs.next()) {
                            // n counts every row read, including rows later skipped, so the logged
                            // count can exceed the returned list size.
                            n++;
                            if (n % 100 == 0) {
                                log.debug("activity " + n);
                            }
                            SimpleTimeBean bean = new SimpleTimeBean();
                            bean.id = rs.getLong("IACTV_ID");
                            bean.definitionId = rs.getLong("DEF_ACTV_ID");

                            String startDate = rs.getString("IACTV_START_DATE");
                            String endDate = rs.getString("IACTV_END_DATE");

                            // 未完了の場合現在時刻まで
                            if (StringUtils.isEmpty(endDate)) {
                                bean.retentionTime = curTime - DateUtil.parseDateString(startDate).getTime();
                            } else {
                                bean.retentionTime = DateUtil.parseDateString(endDate).getTime()
                                        - DateUtil.parseDateString(startDate).getTime();
                                // Only finished activities are filtered: a finished activity
                                // lasting 1500 ms is skipped, while an unfinished one is always
                                // kept.
                                if(bean.retentionTime <= 2000) {
                                   continue; // 時間間隔が2秒以下のデータは無視する。
                                }
                            }
                            // The primitive id is boxed and compared with Long.equals against the
                            // step-activity id list; only those rows get step data parsed.
                            if (sanctionActivityDefIdList.contains(bean.definitionId)) {
                               // The activity end date is passed so the last step ends at the
                               // activity end, or at the current time when the activity is still
                               // open.
                               bean.stepList = parseSteps(rs.getString("DATA"), endDate);
                            }
                            list.add(bean);
                        }
                        long t2 = System.currentTimeMillis();
                        log.info(String.format("%d activity loaded. Costtime : %d seconds.", n, (t2 - t1)/1000));
                        return list;
                    }
                }, binds.toArray());
    }

    /**
     * ステップアクティビティの場合、保存データからステップの保持時間を計算
     * @param activityEndDate アクティビティ完了日
     * @param dataString 保存データ
     * @return ステップの保持時間
     */
    private static List<Long[]> parseSteps(String dataString, String activityEndDate) {
        // Null is returned both for empty data and for data without a step section; callers store
        // that null in stepList.
        if (StringUtils.isEmpty(dataString)) {
            return null;
        }
        
        // Step entries are the <string> elements found after the stringLiteSteps marker and before
        // the next </object>.
        String tempStr = StringUtils.substringBetween(dataString, "stringLiteSteps</string>",
                "</object>");

        if (StringUtils.isEmpty(tempStr)) {
            return null;
        }

        String[] stepStrList = StringUtils.substringsBetween(tempStr, "<string>", "</string>");

        // 現在のステップ
        int index_stepIndex    = dataString.indexOf("stepIndex");
        // The current step index is the first <int> value following the first occurrence of
        // stepIndex in the data.
        String stepIndexStr    = StringUtils.substringBetween(dataString.substring(index_stepIndex), "<int>", "</int>");
        int stepIndex          = Integer.parseInt(stepIndexStr);

        List<String[]> simpleDataList = Lists.newArrayList();
        
        // Steps after the current one are ignored: with stepIndex 1 and four stored steps, only
        // steps 0 and 1 are used.
        for (int i = 0; i < stepStrList.length && i <= stepIndex; i++) { // 現在のステップまでを対象とする
            // XML entities are unescaped before the entry is split.
            String stepString = StringEscapeUtils.unescapeXml(stepStrList[i]);

            String EOSN = "_EOSN_";
            int lastEosnIndex = stepString.lastIndexOf(EOSN);
            // The part after the last _EOSN_ marker is split on commas; the first field is taken
            // as the step id and the second as the step start date.
            String[] bean = stepString.substring(lastEosnIndex + EOSN.length(), stepString.length()).split(",");
            
            // ステップのIDと開始日を取得
            simpleDataList.add(new String[] { bean[0], bean[1] });
        }
        
        // ステップの保持時間を計算
        List<Long[]> resultList = Lists.newArrayList();
        for (int i = 0; i < simpleDataList.size(); i++) {
            String[] data = simpleDataList.get(i);
            // A step ends where the next kept step starts, so durations are differences between
            // consecutive start dates.
            long stepStartTime = DateUtil.parseDateString(data[1]).getTime();
            long stepEndTime = 0L;
            if (simpleDataList.size() > i + 1) { // 後ろにステップがある場合
                String nextStepStartDateStr = simpleDataList.get(i + 1)[1];
                stepEndTime = DateUtil.parseDateString(nextStepStartDateStr).getTime();
            } else { // 最後のステップ
               // Example: steps starting 09:00 and 09:10 in an activity finished at 09:30 give
               // 600000 ms and 1200000 ms.
               if (StringUtils.isNotEmpty(activityEndDate)) { // アクティビティ全体が完了済の場合、全体の完了日時を使う
                  stepEndTime = DateUtil.parseDateString(activityEndDate).getTime();
               } else { // まだ完了していない場合、現在時刻を使う
                  stepEndTime = System.currentTimeMillis();
               }
            }
            long costTime = stepEndTime - stepStartTime;
            // The same 2000 ms threshold as for activities applies to each step, here whether or
            // not the activity is finished.
            if (costTime > 2000) { // 時間間隔が2秒以下のデータは無視する。
               // The step id is parsed as a long; a non-numeric first field throws
               // NumberFormatException.
               resultList.add(new Long[] { Long.parseLong(data[0]), costTime });               
            }
        }
        return resultList;
    }

    
    /**
     * 全稟議レベルを取得 大きい順　
     * 
     * @throws Exception
     *             例外
     */
    public static LinkedHashMap<Long, String> getSanctionLevelTitles()
            throws Exception {

        // Rows from every generation up to the active one are read, highest level_sort first and,
        // within it, newest generation first.
        StringBuilder sql = new StringBuilder();
        sql.append("select level_id, LEVEL_TITLE ");
        sql.append("from TBL_SAC_LEVEL ");
        sql.append("where GENERATION_ID <= ? ");
        sql.append("order by level_sort desc,GENERATION_ID desc ");

        // The active generation id is the single bind value for the GENERATION_ID placeholder.
        List<Object[]> list = new DatabaseSessionQueryRunner().query(sql.toString(), new ArrayListHandler(),
                new Object[] { getActiveAccountGenerationId() });

        LinkedHashMap<Long, String> map = Maps.newLinkedHashMap();
        for (Object[] temp : list) {
            // Parsed through toString so any numeric type the driver returns for level_id becomes
            // a long.
            long levelId = Long.parseLong(temp[0].toString());
            // The first row per level_id wins, so when a level appears in several generations with
            // the same level_sort the newest generation's title is kept; LinkedHashMap preserves
            // the descending query order.
            if (!map.containsKey(levelId)) {
                map.put(levelId, (String) temp[1]);
            }
        }
        return map;
    }

    /**
     * Get the active generation ID from the database
     *
     * @return the id of the active generation
     */
  private static int getActiveAccountGenerationId() throws Exception {
    
    // With InSuite disabled the generation id is 0, so only levels with GENERATION_ID at most 0
    // are returned.
    if (!DefaultConfig.isInsuiteEnabled()) {
      return 0;
    }

    // IS_MASTER is queried only when the table exists in the InSuite data source; otherwise 0 is
    // returned.
    if (tableExists()) {
        // Selects the MSID of the row whose status is 1; with no such row the scalar handler
        // yields null and the method falls through to 0.
        String sql   = "select MSID from IS_MASTER where status = 1";
        // The isdb session is closed by try-with-resources even if the query throws.
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession("isdb")){
            Integer msid = new DatabaseSessionQueryRunner(db).query(sql, ImprovedScalarHandler.integerHandler);
            if (msid != null) return msid;
        }
    }
    return 0;
  }

    /**
     * Null means not yet checked; once set, the result is reused for the rest of the class's
     * lifetime and never rechecked.
     */
    private static Boolean tableExists = null;
    
    private static boolean tableExists() throws SQLException {
        if (tableExists == null) {
            // The lookup runs only on the first call, and the result is boxed into the cached
            // field.
            tableExists = TableUtils.tableExistsInDataSource("IS_MASTER", InsuiteAccountManager.getDataSource());
        }
        return tableExists;
    }
    
}
