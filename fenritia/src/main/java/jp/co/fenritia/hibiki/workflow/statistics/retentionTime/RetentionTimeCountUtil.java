/*
 * Computes retention-time statistics for the started instances of one numbered workflow process,
 * and turns the JSON form of such results back into CSV rows. doCount finds the process's LATEST
 * and OLD revisions and loads instance times through RetentionTimeCountDAO. It then hands them to
 * one of three aggregations chosen by CountUnit: the whole process split by month, each revision,
 * or each revision's activities and approval steps. Each group of SimpleTimeBean records goes
 * through createRetentionTimeBean for its figures. exportCsv reads the resulting JSON with column
 * layouts chosen by the same CountUnit.
 */
package jp.co.fenritia.hibiki.workflow.statistics.retentionTime;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess.StartedProcessStatus;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.RetentionTimeCountDAO.SimpleTimeBean;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans.ActivityBasicStepBean;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans.ActivityBean;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans.ProcessBean;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans.ProcessMonthBean;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans.ProcessRevisionBean;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.beans.RetentionTimeBean;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetentionTimeCountUtil {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private RetentionTimeCountUtil() {
	}

	/**
	 * Fallback logger used by info and warn when no job context is passed.
	 */
	private static final Log log = LogFactory.getLog(RetentionTimeCountUtil.class);

	/**
	 * Selects the aggregation in doCount and the CSV layout in exportCsv: PROCESS gives one
	 * all-revision total plus months, PROCESS_REVISION one entry per revision, and
	 * ACTIVITY_REVISION adds activities and steps under each revision.
	 */
	public static enum CountUnit{
		PROCESS,
		PROCESS_REVISION,
		ACTIVITY_REVISION
	}

	/**
	 * 執行集計
	 *
	 * @param processNumber
	 * @param statusList
	 * @param unit
	 * @param includeSubProcessCreateRobot
	 * @param processStartDateFrom
	 * @param processStartDateTo
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static ProcessBean doCount(
			int processNumber,
			List<StartedProcessStatus> statusList,
			CountUnit unit,
			boolean includeSubProcessCreateRobot,
			Date processStartDateFrom,
			Date processStartDateTo,
			JobExecutionContext context) throws Exception{

		// Inputs are logged before any loading, so the job log shows them even when loading fails;
		// Guava's Joiner without useForNull rejects a null list or null entries, so statusList and
		// its elements must be non-null.
		info(context, "begin to count process retention time.");
		info(context, "processNumber: " + processNumber);
		info(context, "statusList: " + Joiner.on(",").join(statusList));
		info(context, "unit: " + unit);
		info(context, "includeSubProcessCreateRobot: " + includeSubProcessCreateRobot);
		info(context, "processStartDateFrom: " + DateUtil.serializeDate(processStartDateFrom));
		info(context, "processStartDateTo: " + DateUtil.serializeDate(processStartDateTo));

		//取得対象のプロセス定義の最新バージョンを取得
		WfProcessDefinitionManager processDefManager = new WfProcessDefinitionManager();
		// A missing latest revision sends control into the draft check below; only LATEST and OLD
		// revisions are ever counted.
		WfProcessDefinition latestProcessDef = processDefManager.loadLatestRevision(processNumber);

		//最新Revisionが存在しない場合
		if (latestProcessDef == null) {

			// Reached only when no LATEST revision exists; a draft can still supply the title.
			WfProcessDefinition draftedProcessDef = processDefManager.loadDraftedRevision(processNumber);

			//下書き版も存在しない場合、エラー
			if (draftedProcessDef == null) {
				// Neither a released nor a drafted definition exists for this number, so the job
				// fails without a result bean.
				throw new Exception("Process definition not found.");
			}

			//下書き版が存在する場合、プロセス名のみ返すようにする
			context.getResultData().put("processTitle", draftedProcessDef.getTitle());
			warn(context, "Process definition is draft version. Return.");

			// Draft-only processes get a bean with just number and name; no revision list is set
			// and the row-span and latest-id steps at the end are skipped.
			ProcessBean bean = new ProcessBean(processNumber);
			bean.setName(draftedProcessDef.getTitle());

			return bean;
		}

		context.getResultData().put("processTitle", latestProcessDef.getTitle());

		info(context, "processTitle: " + latestProcessDef.getTitle());

		//プロセス定義の有効な全Revision（最新・旧版）を取得
		List<WfProcessDefinition> processValidRevisions = Lists.newArrayList();
		// Revisions in any other status are left out, so their instances are never loaded; this
		// filtered list is also what the revision and activity aggregations match definition ids
		// against.
		for (WfProcessDefinition tempDef : processDefManager.loadAllRevisions(processNumber)) {
			WfProcessDefinition.RevisionStatus revisionStatus = tempDef.getRevisionStatus();
			if (WfProcessDefinition.RevisionStatus.LATEST.equals(revisionStatus) ||
					WfProcessDefinition.RevisionStatus.OLD.equals(revisionStatus)) {
				processValidRevisions.add(tempDef);
			}
		}

		//プロセス定義の全Revision ID
		List<Long> processDefIds = Lists.newArrayList();
		for (WfProcessDefinition tempDef : processValidRevisions) {
			processDefIds.add(tempDef.getId());
		}

		//各プロセスインスタンスの経過時間を取得
		List<SimpleTimeBean> processTimeList = RetentionTimeCountDAO.loadAllProcessInstanceTimeInfo(processDefIds, statusList, processStartDateFrom, processStartDateTo);

		//条件に合致するプロセスインスタンスが0件の場合
		if (processTimeList.isEmpty()) {

			//進捗を100%にして処理を終了
			context.setProgress(100, 100);

			// With no matching instances the bean has a name but no revisions. The context is
			// dereferenced directly here and at the result-data puts above, so doCount needs a
			// non-null context even though info and warn accept null.
			ProcessBean bean = new ProcessBean(processNumber);
			bean.setName(latestProcessDef.getTitle());

			return bean;
		}

		info(context, "processInstanceCount: " + processTimeList.size());


		//単位で分岐
		ProcessBean processBean = null;
		// Switching on a null unit throws NullPointerException. Each case builds a fresh
		// ProcessBean from the same instance list.
		switch(unit) {
		case PROCESS:
			processBean = doProcessCount(latestProcessDef, processTimeList, context);
			break;
		case PROCESS_REVISION:
			processBean = doProcessRevisionCount(latestProcessDef, processValidRevisions, processTimeList, context);
			break;
		case ACTIVITY_REVISION:
			processBean = doActivityRevisionCount(latestProcessDef, processValidRevisions, processTimeList, statusList, processStartDateFrom, processStartDateTo, includeSubProcessCreateRobot, context);
			break;
		}




		//同じProcessに含まれるRetentionTimeBeanのRowSpanを算出
		processBean.getRowSpan();
		// The getRowSpan call above discards its return value, so it runs only for its effect on
		// the bean.
		processBean.setLatestDefinitionId(latestProcessDef.getId());

		//進捗を100%にして処理を終了
		setProgress(context, 100, 100);
		info(context, "-------------------------------");
		info(context, "retention time count finished.");


		return processBean;
	}

	/**
	 * Writes to the job's own log when a context exists, otherwise to the class logger, so these
	 * methods also run outside a job.
	 */
	private static void info(JobExecutionContext context, String message){
		if (context != null) {
			context.getLog().info(message);
		}else {
			log.info(message);
		}
	}

	private static void warn(JobExecutionContext context, String message){
		if (context != null) {
			context.getLog().warn(message);
		}else {
			log.warn(message);
		}
	}

	/**
	 * Progress updates are silently dropped when there is no context.
	 */
	private static void setProgress(JobExecutionContext context, int value, int max){
		if (context != null) {
			context.setProgress(value, max);
		}
	}

	/**
	 * Aggregates the whole process as one pseudo-revision and by start month. The month pass reads
	 * and then clears each record's startDate, so processTimeList cannot be reused for anything
	 * needing dates afterwards.
	 */
	private static ProcessBean doProcessCount(
			WfProcessDefinition processLatestDef,
			List<SimpleTimeBean> processTimeList,
			JobExecutionContext context) throws Exception{

		//月毎集計の準備
		setProgress(context, 80, 100);

		//プロセスBean作成
		ProcessBean processBean = new ProcessBean(processLatestDef.getNumber());
		processBean.setName(processLatestDef.getTitle());


		//リビジョンBean作成（全リビジョン合計のため、リビジョン番号は-1）
		ProcessRevisionBean revisionBean = new ProcessRevisionBean();
		// -1 marks the total across all revisions; the definition id is borrowed from the latest
		// revision.
		revisionBean.setRevision(-1);
		revisionBean.setDefinitionId(processLatestDef.getId());
		revisionBean.setInstanceCount(processTimeList.size());
		revisionBean.setTimeInfo(createRetentionTimeBean(processTimeList));

		processBean.setRevisionList(Lists.newArrayList(revisionBean));


		//時間情報を登録月毎に分割
		Multimap<String, SimpleTimeBean> monthTimeMap = ArrayListMultimap.create();


		// Months are cut in the job executor's account time zone, so the same start instant can
		// land in different months for executors in different zones; this also needs a non-null
		// context.
		Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(context.getExecutor().getId());
		// Zero-padded yyyy/MM keys sort lexically in calendar order, which the descending month
		// sort below relies on.
		DateFormat formater = new SimpleDateFormat("yyyy/MM");
		formater.setTimeZone(account.getTimeZone());

		for (SimpleTimeBean bean : processTimeList) {
			String dateStr = formater.format(DateUtil.parseDateString(bean.startDate));
			monthTimeMap.put(dateStr, bean);
			// The month statistics need no date, and the field is cleared on the same record
			// objects the caller holds.
			bean.startDate = null;
		}


		List<ProcessMonthBean> monthList = Lists.newArrayList();

		//月毎に集計
		for (String month : monthTimeMap.keySet()) {
			// Every key maps to a non-empty group, which createRetentionTimeBean needs because it
			// reads the first element.
			Collection<SimpleTimeBean> monthTimeList = monthTimeMap.get(month);

			ProcessMonthBean monthBean = new ProcessMonthBean(month);
			monthBean.setInstanceCount(monthTimeList.size());
			monthBean.setTimeInfo(createRetentionTimeBean(monthTimeList));

			monthList.add(monthBean);
		}


		//プロセスを月毎の集計結果を月の降順に並び替え
		Collections.sort(monthList, new Comparator<ProcessMonthBean>(){
			@Override
			public int compare(ProcessMonthBean o1, ProcessMonthBean o2) {
				// Arguments are swapped so later months come first.
				return o2.getMonth().compareTo(o1.getMonth());
			}
		});

		processBean.setMonthList(monthList);

		return processBean;
	}

	/**
	 * Sorts a copy of the group and derives every figure from that ascending order. The group must
	 * be non-empty: the first and last elements are read unconditionally, and an empty list throws
	 * IndexOutOfBoundsException.
	 */
	private static RetentionTimeBean createRetentionTimeBean(Collection<SimpleTimeBean> _timeList) {

		// Copying keeps the sort from reordering the caller's collection, which is often a live
		// Multimap view.
		List<SimpleTimeBean> timeList = Lists.newArrayList(_timeList);
		Collections.sort(timeList);


		int instanceCount = timeList.size();

		//統計情報を設定
		RetentionTimeBean timeBean = new RetentionTimeBean();
		// Index 0 is taken as the minimum and the last index as the maximum, so this relies on
		// SimpleTimeBean's natural order ranking retention times ascending.
		timeBean.setTimeMin(timeList.get(0).retentionTime);
		timeBean.setTimeMax(timeList.get((instanceCount - 1)).retentionTime);


		long totalTime = 0L;
		List<Long> min100 = Lists.newArrayList();
		List<Long> max100 = Lists.newArrayList();

		//グラフ用変数(プロセスインスタンス数を10分割した位置の経過時間)
		List<Long> graphData_dividedByProcessInstance = Lists.newArrayList();

		//グラフ用変数(プロセスインスタンス時間軸を10分割して集計)
		//最短時間と最長時間の時間幅（グラフの横軸）を10分割した時間帯の時間幅
		long timeGroupDivideTime = Math.round((timeBean.getTimeMax() - timeBean.getTimeMin()) * 0.1);
		// When all times are equal, or the spread is below 5 so that a tenth of it rounds to 0,
		// the bucket width becomes 1 to avoid dividing by zero.
		if (timeGroupDivideTime == 0) {
			timeGroupDivideTime = 1L;
		}

		//グラフ用変数(プロセスインスタンス時間軸を10分割して集計)の集計変数
		TreeMap<Integer, Integer> graphData_timeGroupMap = Maps.newTreeMap();
		// All ten buckets start at zero so empty time ranges still appear in the graph series.
		for (int i = 0; i < 10; i++) {
			graphData_timeGroupMap.put(i, 0);
		}


		//リスト昇順で集計を実施
		for (int i = 0; i < instanceCount; i++) {
			// Because timeList is ascending, the first 100 indices are the shortest instances and
			// the last 100 the longest; with 150 instances max100 collects indices 50 to 149 and
			// is reversed after the loop to run from longest down.
			long instanceId = timeList.get(i).id;
			long time = timeList.get(i).retentionTime;

			//経過時間の合計
			totalTime += time;

			//経過時間が短いTop100に含まれる
			if (i < 100) {
				//最短から100番目までのプロセスインスタンスIDを取得
				min100.add(instanceId);
			}

			//経過時間が長いTop100に含まれる
			if ((instanceCount - i) <= 100) {
				//最長から100番目までのプロセスインスタンスIDを取得
				max100.add(instanceId);
			}


			//グラフ用変数(プロセスインスタンス時間軸を10分割して集計)時間軸を10分割し、各分割別に集計を実施
			//時間帯の時間幅は丸められているため、範囲外のインデックスは最後の時間帯に含める
			int timeGroupIndex = (int)((time - timeBean.getTimeMin()) / timeGroupDivideTime);
			// A rounded-down width pushes top times past bucket 9: min 0 and max 104 give width
			// round(10.4) = 10, and 104 / 10 = 10, which is clamped into the last bucket here.
			if (timeGroupIndex >= 10) {
				timeGroupIndex = 9;
			}
			// The minimum comes from the same sorted list, so time minus min is never negative and
			// the index never drops below 0.
			graphData_timeGroupMap.put(timeGroupIndex, graphData_timeGroupMap.get(timeGroupIndex)+1);

		}

		//経過時間が長いTop100は大きい順に取得
		Collections.reverse(max100);

		//グラフ用変数(プロセスインスタンス数を10分割した位置の経過時間)
		//全データの1/10,2/10..の位置のプロセスインスタンスの経過時間を取得
		for (int i = 1; i<= 10; i++) {

			//10分割の最後は最長経過時間をセットする
			if (i == 10) {
				// The tenth point is the maximum itself, since floor(n * 1.0) would be one past
				// the last index.
				graphData_dividedByProcessInstance.add(timeBean.getTimeMax());
				break;
			}

			//例）100個データがある場合、1/10=10番目を取得（5個の場合、0.5→0に変換し直す）
			int arrIndex = (int) Math.floor(instanceCount * (0.1 * i));

			// The index floor(n * i / 10) stays below n for i up to 9; with 5 instances the nine
			// points use indices 0, 1, 1, 2, 2, 3, 3, 4, 4.
			graphData_dividedByProcessInstance.add(timeList.get(arrIndex).retentionTime);
		}

		//統計情報を設定
		timeBean.setTimeAvg(totalTime / instanceCount);
		// The average uses integer division and truncates: a total of 10 over 3 instances gives 3.
		// The total is what the activity CSV divides by to get each step's share.
		timeBean.setTotalTime(totalTime);
		timeBean.setTimeMin100(min100);
		timeBean.setTimeMax100(max100);
		// Element 8 is the point at index floor(n * 0.9), used as the 90% line; with 5 instances
		// that is index 4, the longest time.
		timeBean.setTime90PercentLine(graphData_dividedByProcessInstance.get(8));
		timeBean.setGraphData_dividedByProcessInstance(graphData_dividedByProcessInstance);
		timeBean.setGraphData_dividedByTime(Lists.newArrayList(graphData_timeGroupMap.values()));

		return timeBean;
	}

	/**
	 * Groups instances by revision and computes one statistics block per revision. Grouping keys
	 * come only from the instances, so a revision with no matching instances gets no entry.
	 */
	private static ProcessBean doProcessRevisionCount(
			WfProcessDefinition processLatestDef,
			List<WfProcessDefinition> processValidRevisions,
			List<SimpleTimeBean> processTimeList,
			JobExecutionContext context){

		//リビジョン毎集計の準備
		setProgress(context, 80, 100);
		Multimap<WfProcessDefinition, SimpleTimeBean> revisionTimeMap = createProcessRevisionTimeMap(processValidRevisions, processTimeList);


		List<ProcessRevisionBean> revisionList = Lists.newArrayList();

		//リビジョン毎に集計
		for (WfProcessDefinition pdef : revisionTimeMap.keySet()) {
			ArrayList<SimpleTimeBean> revisionTimeList = Lists.newArrayList(revisionTimeMap.get(pdef));

			ProcessRevisionBean revisionBean = new ProcessRevisionBean();
			revisionBean.setRevision(pdef.getRevision());
			revisionBean.setDefinitionId(pdef.getId());
			revisionBean.setInstanceCount(revisionTimeList.size());
			revisionBean.setTimeInfo(createRetentionTimeBean(revisionTimeList));

			revisionList.add(revisionBean);
		}


		//プロセスリビジョンをリビジョン番号の降順に並び替え
		Collections.sort(revisionList, new Comparator<ProcessRevisionBean>(){
			// Comparing o2 with o1 puts higher revision numbers first.
			@Override
			public int compare(ProcessRevisionBean o1, ProcessRevisionBean o2) {
				//New→Old
				return Integer.compare(o2.getRevision(), o1.getRevision());
			}
		});


		//ProcessBean作成
		ProcessBean processBean = new ProcessBean(processLatestDef.getNumber());
		processBean.setName(processLatestDef.getTitle());
		processBean.setRevisionList(Lists.newArrayList(revisionList));

		return processBean;
	}


	/**
	 * プロセスインスタンス経過時間情報から、リビジョン毎に分割したマップを作成
	 *
	 * @param processValidRevisions
	 * @param processTimeList
	 * @return
	 */
	private static Multimap<WfProcessDefinition, SimpleTimeBean> createProcessRevisionTimeMap(
			List<WfProcessDefinition> processValidRevisions,
			List<SimpleTimeBean> processTimeList) {

		// Definition ids index the valid revisions so each instance can be grouped under its
		// WfProcessDefinition; ArrayListMultimap keeps each revision's records in input order.
		Map<Long, WfProcessDefinition> processRevisionMap = Maps.newHashMap();
		for (WfProcessDefinition def : processValidRevisions) {
			processRevisionMap.put(def.getId(), def);
		}

		//時間情報をプロセスリビジョン毎に分割
		Multimap<WfProcessDefinition, SimpleTimeBean> map = ArrayListMultimap.create();
		for (SimpleTimeBean bean : processTimeList) {
			map.put(processRevisionMap.get(bean.definitionId), bean);
		}
		return map;
	}


	/**
	 * Runs the revision aggregation first, then for each counted revision loads per-activity times
	 * and builds activity and approval-step statistics under it. Progress moves from 10 to 100 in
	 * equal shares per revision, with a half-way mark after each revision's activity times are
	 * loaded.
	 */
	private static ProcessBean doActivityRevisionCount(
			WfProcessDefinition processLatestDef,
			List<WfProcessDefinition> processValidRevisions,
			List<SimpleTimeBean> processTimeList,
			List<StartedProcessStatus> statusList,
			Date processStartDateFrom,
			Date processStartDateTo,
			boolean includeSubProcessCreateRobot,
			JobExecutionContext context) throws Exception{

		//まずはプロセスリビジョン毎の集計
		setProgress(context, 10, 100);
		// This bean's revision list drives the loop below, so only revisions with instances get
		// activity statistics; the same bean is filled in place and returned.
		ProcessBean processBean = doProcessRevisionCount(processLatestDef, processValidRevisions, processTimeList, context);



		//Process DefinitionIDとProcess Definitionの対応付け
		Map<Long, WfProcessDefinition> processRevisionMap = Maps.newHashMap();
		for (WfProcessDefinition def : processValidRevisions) {
			processRevisionMap.put(def.getId(), def);
		}

		//承認項目のリスト
		LinkedHashMap<Long, String> sanctionLevelTitles = RetentionTimeCountDAO.getSanctionLevelTitles();


		// The key order of this LinkedHashMap is kept as a list so step beans can be sorted by
		// each id's position in it.
		List<Long> sanctionLevelIds = Lists.newArrayList(sanctionLevelTitles.keySet());


		// Starts at -1 because it is incremented at the top of each pass, giving the first
		// revision index 0.
		int loopIndex = -1;
		int revisionCount = processBean.getRevisionList().size();
		info(context, String.format("The process have %d revisions.", revisionCount));

		//プロセスリビジョン毎に各アクティビティを集計
		for (ProcessRevisionBean revisionBean : processBean.getRevisionList()) {
			// Progress for revision k of n starts at 10 + k*90/n in integer math. With 3 revisions
			// that is 10, 40 and 70, and the half-way marks after loading are 25, 55 and 85.
			loopIndex++;

			//進捗表示
			setProgress(context, 10 + loopIndex*90/revisionCount, 100);

			info(context, String.format("Begin to count revision %d. Revision number : %d", loopIndex + 1, revisionBean.getRevision()));


			//プロセス定義を取得
			long processDefId = revisionBean.getDefinitionId();
			WfProcessDefinition processDef = processRevisionMap.get(processDefId);
			//プロセス定義Facadeを取得
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			// A manager is created per revision to load the facade whose activity list provides
			// both the candidates and, through indexOf, each activity's display position.
			WfProcessDefinitionFacade facade = man.loadFacade(processDef);
			List<WfActivityDefinition> activityList = facade.getActivityUnmodifiableList();

			//集計対象となるアクティビティ一覧
			Map<Long, WfActivityDefinition> activityMap = Maps.newHashMap();
			for (WfActivityDefinition<?> actvDef : activityList) {

				//Start,Endはスキップ
				if (actvDef.isStartActivity() ||
						actvDef.isEndActivity()) {
					continue;
				}

				//Robot以外は全て集計
				//サブプロセスRobotは、includeSubProcessが選択されている場合のみ集計
				if (!ProcessTool.isRobot(actvDef) ||
						(includeSubProcessCreateRobot && ProcessTool.isSubprocessRobot(actvDef))) {
					// Non-robot activities always count, and a robot counts only when
					// includeSubProcessCreateRobot is set and it is a subprocess robot. The map is
					// keyed by activity definition id, which is how the DAO's time records are
					// matched back below.
					activityMap.put(actvDef.getId(), actvDef);
				}

			}

			//集計対象のアクティビティが1件もない場合、空のリストをセットして後続の処理をスキップ
			if (activityMap.isEmpty()) {
				// An empty list is set so the bean still has an activityList when no activity
				// qualifies.
				revisionBean.setActivityList(new ArrayList<ActivityBean>());
				continue;
			}


			//アクティビティごとの経過時間を取得
			List<SimpleTimeBean> timeInfoList = RetentionTimeCountDAO.loadAllActivityInstanceTimeInfo(
					processDefId,
					activityMap.values(),
					statusList,
					processStartDateFrom,
					processStartDateTo);



			//進捗表示
			setProgress(context, (int)Math.round(10 + (loopIndex + 0.5)*90/revisionCount), 100);

			//集計対象
			//キー　アクティビティDefinition ←　IDで紐づけ
			//値　アクティビティの経過情報
			Multimap<WfActivityDefinition, SimpleTimeBean> activityTimeMap = ArrayListMultimap.create();
			// Records are grouped under the activity definition found by their definitionId.
			for (SimpleTimeBean bean : timeInfoList) {
				activityTimeMap.put(activityMap.get(bean.definitionId), bean);
			}

			//メモリ解放
			timeInfoList = null;


			//アクティビティ集計
			List<ActivityBean> activityBeanList = Lists.newArrayList();

			// The key set is copied because removeAll inside the loop changes the multimap, which
			// would break iteration over a live view; each removal also frees that activity's
			// records. Only activities with at least one time record get a bean.
			for (WfActivityDefinition activityDef : Lists.newArrayList(activityTimeMap.keySet())) {
				//アクティビティBean作成
				ActivityBean activityBean = new ActivityBean(activityDef.getId());
				activityBean.setName(activityDef.getTitle());
				String typeCode = activityDef.getTypeCode();
				// Keeps the part after the first underscore; a code without one is kept whole,
				// since indexOf gives -1 and substring(0) returns the full string.
				activityBean.setTypeCode(typeCode.substring(typeCode.indexOf("_") + 1));
				// The index in the facade's list orders the activities and becomes the two-digit
				// prefix in the activity CSV.
				activityBean.setPosition(activityList.indexOf(activityDef));

				Collection<SimpleTimeBean> tempTimeInfoList = activityTimeMap.removeAll(activityDef);
				activityBean.setInstanceCount(tempTimeInfoList.size());


				//アクティビティが中間承認を持つ場合
				if (ProcessTool.isMultiStepTask(activityDef)) {


					//承認ステップのプロセスをIDで集計
					Multimap<Long, SimpleTimeBean> stepTimeMap = ArrayListMultimap.create();
					for (RetentionTimeCountDAO.SimpleTimeBean simpleBean : tempTimeInfoList) {

						//中間承認情報がnullの場合は集計対象外
						if (simpleBean.stepList == null) {
							// Records without step data add nothing to any step, so a step's
							// instance count can be lower than its activity's.
							continue;
						}

						//中間承認項目をもつアクティビティのプロセスを、中間承認IDで集計
						for (Long[] stepData : simpleBean.stepList) {
							// Each step pair becomes its own record: element 0 is the step id used
							// as the key and element 1 the retention time. Instance and definition
							// ids are copied from the activity record.
							SimpleTimeBean stepTimeBean = new RetentionTimeCountDAO.SimpleTimeBean();
							stepTimeBean.id = simpleBean.id;
							stepTimeBean.definitionId = simpleBean.definitionId;
							stepTimeBean.retentionTime = stepData[1];

							stepTimeMap.put(stepData[0], stepTimeBean);
						}
					}

					//ステップ情報
					List<ActivityBasicStepBean> stepBeanList = Lists.newArrayList();
					// Copied for the same reason as the activity key set: removeAll changes the
					// multimap during the loop.
					for (long stepId : Lists.newArrayList(stepTimeMap.keySet())) {
						Collection<SimpleTimeBean> stepTimeList = stepTimeMap.removeAll(stepId);

						//各ステップ毎の統計情報
						ActivityBasicStepBean stepBean = new ActivityBasicStepBean(stepId);
						// A step id missing from the sanction-level titles gets a null name.
						stepBean.setStepName(sanctionLevelTitles.get(stepId));
						stepBean.setInstanceCount(stepTimeList.size());
						stepBean.setTimeInfo(createRetentionTimeBean(stepTimeList));

						//beanリストに追加
						stepBeanList.add(stepBean);
					}

					//承認ステップをソート
					Collections.sort(stepBeanList, new Comparator<ActivityBasicStepBean>(){
						@Override
						public int compare(ActivityBasicStepBean o1, ActivityBasicStepBean o2) {
							// Steps follow the order of the sanction-level list; an id not in it
							// has indexOf -1 and sorts before all listed steps.
							return Integer.compare(sanctionLevelIds.indexOf(o1.getStepId()), sanctionLevelIds.indexOf(o2.getStepId()));
						}
					});

					activityBean.setStepList(stepBeanList);
				}
				//中間承認項目なしの場合
				else {
					//ステップIDは-1に設定
					ActivityBasicStepBean stepBean = new ActivityBasicStepBean(-1L);
					// An activity without intermediate approval gets one unnamed step with id -1
					// holding statistics over all its records, so the CSV export can read both
					// kinds through stepList.
					stepBean.setInstanceCount(tempTimeInfoList.size());
					stepBean.setTimeInfo(createRetentionTimeBean(tempTimeInfoList));

					activityBean.setStepList(Lists.newArrayList(stepBean));
				}



				activityBeanList.add(activityBean);
			}

			//アクティビティをposition順に並べ替え
			Collections.sort(activityBeanList, new Comparator<ActivityBean>() {
				@Override
				public int compare(ActivityBean o1, ActivityBean o2) {
					// Restores definition order, since the multimap key-set order is not tied to
					// position.
					return Integer.compare(o1.getPosition(), o2.getPosition());
				}
			});

			//結果をセット
			revisionBean.setActivityList(activityBeanList);

		}

		return processBean;
	}





	/**
	 * Rebuilds CSV rows from the JSON form of a ProcessBean, each row a list of cell strings. The
	 * unit should match the one used for counting, because it decides which JSON arrays are read.
	 */
	public static List<List<String>> exportCsv(int processNumber, CountUnit unit, JSONObject processJson) {

		WfProcessDefinitionManager processDefManager = new WfProcessDefinitionManager();
		// Null when only a draft exists; the writers below then leave out the latest-revision
		// label.
		WfProcessDefinition latestProcessDef = processDefManager.loadLatestRevision(processNumber);


		switch(unit) {
		case PROCESS:
			return exportProcessCsv(latestProcessDef, unit, processJson);
		case PROCESS_REVISION:
			return exportProcessCsv(latestProcessDef, unit, processJson);
		case ACTIVITY_REVISION:
			return exportActivityCsv(latestProcessDef, processJson);
		// A null unit throws NullPointerException at the switch instead of reaching this branch.
		default:
			return Lists.newArrayList();
		}

	}



	private static List<List<String>> exportProcessCsv(WfProcessDefinition latestProcessDef, CountUnit unit, JSONObject processJson) {

		List<List<String>> csvLines = Lists.newArrayList();

		//Revision集計
		exportProcessRevisionCsv(latestProcessDef, unit, processJson, csvLines);

		// Both separator rows are the same one-cell list holding a space, placed between the
		// revision and month tables.
		List<String> emptyLine = Lists.newArrayList(" ");
		csvLines.add(emptyLine);
		csvLines.add(emptyLine);


		//月毎集計
		exportProcessMonthCsv(latestProcessDef, unit, processJson, csvLines);


		return csvLines;
	}


	/**
	 * Writes a header and then one row per revisionList entry; the process name appears only in
	 * the first row, and later rows leave it blank so it reads as spanning them.
	 */
	private static void exportProcessRevisionCsv(WfProcessDefinition latestProcessDef, CountUnit unit, JSONObject processJson, List<List<String>> csvLines) {

		HibikiMessageTool msgTool = new HibikiMessageTool();

		//集計結果ファイル ヘッダ
		String bundle = "Wf";
		String keyPrefix = "process.statistics.retentionTime.result.tableCol.";
		List<String> header = Lists.newArrayList();
		header.add(msgTool.get(keyPrefix + "process.name", bundle));

		// The revision column exists only for PROCESS_REVISION; for PROCESS the single entry is
		// the -1 total, whose number is not shown.
		if (CountUnit.PROCESS_REVISION.equals(unit)) {
			header.add(msgTool.get(keyPrefix + "process.revision", bundle));
		}

		header.add(msgTool.get(keyPrefix + "process.instanceCount", bundle));
		header.add(msgTool.get(keyPrefix + "time.90PLine", bundle));
		header.add(msgTool.get(keyPrefix + "time.max", bundle));
		header.add(msgTool.get(keyPrefix + "time.min", bundle));
		header.add(msgTool.get(keyPrefix + "time.average", bundle));

		csvLines.add(header);


		JSONArray revisionList = processJson.getJSONArray("revisionList");
		for (int i = 0; i < revisionList.length(); i++) {
			List<String> line = Lists.newArrayList();

			JSONObject revision = revisionList.getJSONObject(i);


			if (i == 0) {
				line.add(processJson.getString("name"));
			}else {
				line.add("");
			}

			if (CountUnit.PROCESS_REVISION.equals(unit)) {
				String revisionStr = "" + revision.getInt("revision");
				if (latestProcessDef != null && revision.getInt("definitionId") == latestProcessDef.getId()) {
					//最新Revisionの場合、(最新)と表示する
					revisionStr += String.format("(%s)", msgTool.get("process.revisionStatus.LATEST", "Wf"));
				}
				line.add(revisionStr);
			}

			line.add("" + revision.getInt("instanceCount"));

			JSONObject timeInfo = revision.getJSONObject("timeInfo");

			// Times are formatted through ProcessTool.getRetentionTime in the order 90% line, max,
			// min, average, matching the header order.
			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("time90PercentLine")));
			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeMax")));
			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeMin")));
			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeAvg")));

			csvLines.add(line);
		}
	}

	private static void exportProcessMonthCsv(WfProcessDefinition latestProcessDef, CountUnit unit, JSONObject processJson, List<List<String>> csvLines) {

		// Without a monthList array no month header or rows are written, so the output ends with
		// the two separator rows.
		if (processJson.optJSONArray("monthList") == null) {
			return;
		}

		HibikiMessageTool msgTool = new HibikiMessageTool();

		//集計結果ファイル ヘッダ
		String bundle = "Wf";
		String keyPrefix = "process.statistics.retentionTime.result.tableCol.";
		List<String> header = Lists.newArrayList();
		header.add(msgTool.get(keyPrefix + "process.name", bundle));
		header.add(msgTool.get(keyPrefix + "process.month", bundle));
		header.add(msgTool.get(keyPrefix + "process.instanceCount", bundle));
		header.add(msgTool.get(keyPrefix + "time.90PLine", bundle));
		header.add(msgTool.get(keyPrefix + "time.max", bundle));
		header.add(msgTool.get(keyPrefix + "time.min", bundle));
		header.add(msgTool.get(keyPrefix + "time.average", bundle));

		csvLines.add(header);


		JSONArray monthList = processJson.getJSONArray("monthList");
		for (int i = 0; i < monthList.length(); i++) {
			List<String> line = Lists.newArrayList();

			JSONObject month = monthList.getJSONObject(i);


			if (i == 0) {
				line.add(processJson.getString("name"));
			}else {
				line.add("");
			}
			line.add(month.getString("month"));
			line.add("" + month.getInt("instanceCount"));

			JSONObject timeInfo = month.getJSONObject("timeInfo");

			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("time90PercentLine")));
			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeMax")));
			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeMin")));
			line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeAvg")));

			csvLines.add(line);
		}
	}

	/**
	 * Flattens revision, activity and step into one row per step. Process, revision and activity
	 * labels are written only on the first row of their group, like a row span.
	 */
	private static List<List<String>> exportActivityCsv(WfProcessDefinition latestProcessDef, JSONObject processJson) {

		HibikiMessageTool msgTool = new HibikiMessageTool();

		List<List<String>> csvLines = Lists.newArrayList();


		//集計結果ファイル ヘッダ
		String bundle = "Wf";
		String keyPrefix = "process.statistics.retentionTime.result.tableCol.";
		List<String> header = Lists.newArrayList();

		header.add(msgTool.get(keyPrefix + "process.name", bundle));
		header.add(msgTool.get(keyPrefix + "process.revision", bundle));
		header.add(msgTool.get(keyPrefix + "activity.name", bundle));
		header.add(msgTool.get(keyPrefix + "activity.sanctionLevel", bundle));
		header.add(msgTool.get(keyPrefix + "process.instanceCount", bundle));
		header.add(msgTool.get(keyPrefix + "time.percent", bundle));
		header.add(msgTool.get(keyPrefix + "time.90PLine", bundle));
		header.add(msgTool.get(keyPrefix + "time.max", bundle));
		header.add(msgTool.get(keyPrefix + "time.min", bundle));
		header.add(msgTool.get(keyPrefix + "time.average", bundle));

		csvLines.add(header);

		//割合文字列の算出用フォーマッタ
		DecimalFormat df = new DecimalFormat("######0.0");



		/*** 出力本体 ***/
		JSONArray revisionList = processJson.getJSONArray("revisionList");

		// processOut spans the whole table, while revisionOut is reset per revision and
		// activityOut per activity, so each label is printed once per group.
		boolean processOut = false;

		for (int i = 0; i < revisionList.length(); i++) {
			JSONObject revision = revisionList.getJSONObject(i); //Revision

			// A revision without an activityList is skipped entirely and never sets revisionOut.
			if (!revision.has("activityList")) {
				continue;
			}

			boolean revisionOut = false;
			JSONArray activityList = revision.getJSONArray("activityList");
			for (int j = 0; j < activityList.length(); j++) {
				JSONObject activity = activityList.getJSONObject(j);//Activity

				JSONArray stepList = activity.getJSONArray("stepList"); //承認リスト

				boolean activityOut = false;
				for (int k = 0; k < stepList.length(); k++) {
					JSONObject step = stepList.getJSONObject(k);

					List<String> line = Lists.newArrayList();



					//プロセス名列
					if (!processOut) {
						processOut = true;
						line.add(processJson.getString("name"));
					}else {
						line.add("");
					}

					//revision列
					if (!revisionOut) {
						revisionOut = true;
						String revisionStr = revision.getString("revision");
						if (latestProcessDef != null && revision.getInt("definitionId") == latestProcessDef.getId()) {
							//最新Revisionの場合、(最新)と表示する
							revisionStr += String.format("(%s)", msgTool.get("process.revisionStatus.LATEST", "Wf"));
						}
						line.add(revisionStr);
					}else {
						line.add("");
					}


					//アクティビティ列
					if (!activityOut) {
						activityOut = true;

						// Position is zero-padded to two digits: position 3 gives (03)Name, while
						// 12 stays (12)Name.
						String activityStr = String.format("(%s)%s",
								StringUtils.leftPad(activity.getString("position"), 2, "0"),
								activity.getString("name"));
						line.add(activityStr);
					}else {
						line.add("");
					}

					//承認項目列
					if (step.has("stepName")) {
						line.add(step.getString("stepName"));
					}else {
						line.add("");
					}

					//プロセスインスタンス数列
					line.add(step.getString("instanceCount"));

					//TimeInfo
					JSONObject timeInfo = step.getJSONObject("timeInfo");

					//割合
					long stepTotalTime = timeInfo.getLong("totalTime");
					long revisionTotalTime = revision.getJSONObject("timeInfo").getLong("totalTime");
					// The share is the step's total time over the whole revision's total, computed
					// in double with one decimal: 250 out of 1000 gives 25.0%. Dividing in double
					// means a zero revision total does not throw.
					String percent = df.format(stepTotalTime * 100.0 / revisionTotalTime) + "%";
					line.add(percent);

					//90%Line
					line.add(ProcessTool.getRetentionTime(timeInfo.getLong("time90PercentLine")));
					line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeMax")));
					line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeMin")));
					line.add(ProcessTool.getRetentionTime(timeInfo.getLong("timeAvg")));



					csvLines.add(line);
				}

			}
		}

		return csvLines;

	}
}
