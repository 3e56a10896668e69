/*
 * Runs the instance side of the workflow engine: starting processes, reading and listing started
 * processes and activities, tracking who must act on a waiting activity, and aborting, checking
 * and purging instances. A start checks the definition and the starter's authority, saves a
 * WfStartedProcess and its start WfStartedActivity in one Hibernate transaction, lets
 * StartProcessExtension plugins and the WfStartEvent adjust them, commits, and only then hands the
 * activity to ActivityRunner. List and search screens build native SQL over the aliases iprc,
 * proc, iactv, actv and iexec. They fetch one page plus a separate COUNT, or, for the keys in
 * restrictJavaSort, load everything and sort in Java. The worklist and commenter tables hold the
 * rows that put an activity on a user's list, and the notify and clear methods keep them in step
 * with event subscriptions. Abort and principal change both take the per-process lock from
 * getProcessLock, so for one process they do not overlap.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.hibernate.HibernateUtil;
import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.platform.entity.Events;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.lucene.IndexableWfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.ServerProcessManager;
import jp.co.fenritia.hibiki.workflow.smartdb.StartProcessOptionsImpl;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_CreateDocumentRobot;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.struts.extension.StartProcessExtension;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.util.SortUtil;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.QueryBuilder;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Holds no instance fields; its only shared state is static, so a new manager can be made wherever
 * one is needed, as waitForActivities does. The list methods that open sessions through getSession
 * close them before returning, except historyExecList.
 */
public class WfStartedProcessManager {

	/**
	 * Default number of days that must pass after a process's END_DATE before
	 * processDeletableCheck reports it as deletable. The system default setting overrides it, and
	 * a value of zero or less turns the elapsed-time check off.
	 */
	private static final int DELETABLE_AFTER_END_DAYS = 30;

	private static final Log log = LogFactory.getLog(WfStartedProcessManager.class);

	// これらのソートキーはSQLではなくJava側でソートする
	private static final List<String> restrictJavaSort;
	static
	{
		// A key listed here makes getWorkList, everyoneWorkList, myDoneWorkList and
		// searchApplication load every matching row without paging, sort it with
		// SortUtil.sortDBResutl and cut the page out with subList, so the cost grows with the
		// whole result rather than the page. In the iprc/proc/iactv/actv rows the owner key sorts
		// on element 2 (the activity), and every other key sorts on element 0 (the process).
		restrictJavaSort = new ArrayList<String>();
		restrictJavaSort.add("tbl_wf_worklist_accounts.owner_mid");
		restrictJavaSort.add("tbl_wf_iprc.iprc_starter");
		restrictJavaSort.add("tbl_wf_iexec.iexec_executor");
		// Constructing and discarding an ActivityRunner makes the JVM initialize that class
		// whenever this class is initialized.
		new ActivityRunner(0);
	}

	/**
	 * Default start event for the startProcess overloads that take none; the same instance is
	 * passed to every such start, and its prepareStart runs inside each start transaction.
	 */
	static final WfStartEvent START_EVENT = new WfStartEvent();

	/**
	 * Starts the latest revision asynchronously, with default options, the shared START_EVENT and
	 * no delay, and returns the new process instance id.
	 */
	public long startProcess(int processNo, Account starter, String title, String comment)
	{
		return startProcess(processNo, starter, title, comment, (StartProcessOptions)null);
	}

	/**
	 * Same as the four-argument form but with caller-supplied options; null options are replaced
	 * with defaults further down.
	 */
	public long startProcess(int processNo, Account starter, String title, String comment, StartProcessOptions options)
	{
		return startProcess(processNo, starter, title, comment, options, START_EVENT, false, 0);
	}

	/**
	 * Lets the caller pick the start event and whether ActivityRunner runs the start activity
	 * synchronously; options stay null and become defaults.
	 */
	public long startProcess(int processNo, Account starter, String title, String comment, WfStartEvent startEvent, boolean sync)
	{
		return startProcess(processNo, starter, title, comment, null, startEvent, sync, 0);
	}

	/**
	 * Starts a given definition object instead of the latest revision of a number, and reports
	 * failures as plain Exception or IllegalArgumentException rather than ActionErrorException.
	 * The open-status check runs before the starter null check, so a closed definition is reported
	 * first. Extensions here take part only when they claim a sanction route for the definition
	 * number, and they get the account from options.getStartGroup instead of the HTTP request.
	 */
	private long startProcess(WfProcessDefinition def, Account starter, String title, String comment, StartProcessOptions options, WfStartEvent startEvent, boolean sync, int delayMillis) throws Exception
	{
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();

		// Only OPENED definitions can start; any other open status throws before a session is
		// opened, so nothing is written.
		if (def.getOpenStatus() != WfProcessDefinition.OpenStatus.OPENED)
		{
			throw new Exception("Process definition has not been opened");
		}

		// とにかくスタートユーザがいないとダメ
		if (starter == null)
		{
			throw new IllegalArgumentException(ServerProcessManager.NO_STARTER_ERROR_MESSAGE);
		}

		WfProcessDefinitionFacade facade = man.loadFacade(def);


		// Authority is checked before any session is opened, so a refusal leaves no rows behind.
		if (! ProcessAuthorityManager.canStartProcess(facade, starter))
		{
			throw new Exception("Can't start this process cause of no authority");
		}

		// On MySQL the title and comment are rewritten with SqlUtil.replaceSupplementary before
		// storage; other databases store them unchanged.
		if (SqlUtil.isMySQL())
		{
			title = SqlUtil.replaceSupplementary(title);
			comment = SqlUtil.replaceSupplementary(comment);
		}

		if (options == null)
		{
			// Defaulting here means the later calls to getDateLimit, getPriority and getStartGroup
			// never run on a null options object.
			options = new StartProcessOptionsImpl();
		}

		//トランザクション開始
		Session session = getSession();
		Transaction transaction;
		try
		{
			// Everything up to the commit runs in this one transaction. If any step throws, the
			// commit is never reached and the finally block closes the session.
			transaction = session.beginTransaction();

			//プロセスインスタンスを作成
			String now = DateUtil.serializeDate();
			// The same now value serves as the process start date and as the start activity's
			// date, so both rows record the same moment.
			WfStartedProcess processIns = new WfStartedProcess();
			processIns.setProcessDefinition(facade.getProcessDefinition());

			//プロセスインスタンスを設定
			processIns.setStarter(starter);
			processIns.setStartDate(now);
			processIns.setTitle(title);
			processIns.setComment(comment);
			// dateLimit and priority
			if (options.getDateLimit() != null)
			{
				processIns.setDateLimit(options.getDateLimit());
			}
			ProcessPriority priority = options.getPriority();
			// Priority is stored only when it is given and differs from NORMAL, so an absent or
			// NORMAL priority leaves whatever default WfStartedProcess has.
			if (priority != null && ! ProcessPriority.NORMAL.equals(priority))
			{
				processIns.setPriority(priority);
			}

			//Startのアクティビティを取得
			WfActivityDefinition<?> startActivityDef = facade.getStartActivity();

			//プロセスインスタンスとアクティビティ定義をもとにアクティビティインスタンスを作成
			WfStartedActivity activityIns = new WfStartedActivity(processIns, now, startActivityDef, null);

			// The first save makes both entities persistent in this session and gives them
			// identifiers before the extensions and the start event see them.
			session.save(processIns);
			session.save(activityIns);

			ExtensionPoints points = ExtensionPoints.getExtensionPoints();
			List<StartProcessExtension> startProcessExtensions = points.getInstances(StartProcessExtension.class, null);
			for (StartProcessExtension extension : startProcessExtensions)
			{
				// Only extensions that report a sanction route for this definition's number take
				// part; the group account comes from options.getStartGroup through ServerService.
				if (extension.hasSanctionRouteByNum(processIns.getProcessDefinition().getNumber()))
				{
					extension.prepareStart(processIns, ServerService.getInsuiteAccount(options.getStartGroup()));
				}
			}

			// The context wraps the same session and the start activity, so anything prepareStart
			// changes belongs to this transaction.
			startEvent.prepareStart(new WorkflowContext(session, activityIns));

			// prepareToHibernate runs after the extensions and the event have changed the
			// activity, and the second pair of saves writes those changes before the commit.
			activityIns.prepareToHibernate();

			session.save(processIns);
			session.save(activityIns);

			transaction.commit();

			// ActivityRunner starts only after the commit and with the committed ids, so it never
			// runs for a start whose rows were not stored; sync and delayMillis pass straight
			// through.
			ActivityRunner.startActivityWithLock(activityIns.getId(), processIns.getId(), startEvent, sync, delayMillis);

			return processIns.getId();
		} finally
		{
			//セッションを閉じる
			session.close();
		}
	}

	/**
	 * Public entry point by process number. It loads the latest revision and reports a missing
	 * definition, a closed definition or a refused starter as ActionErrorException. Unlike the
	 * definition-object overload, it does not itself reject a null starter, and every
	 * StartProcessExtension receives the current HTTP request.
	 */
	public long startProcess(int processNo, Account starter, String title, String comment, StartProcessOptions options, WfStartEvent startEvent, boolean sync, int delayMillis)
	{
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition def = man.loadLatestRevision(processNo);
		if (def == null)
		{
			throw new ActionErrorException("error.noProcess", "Wf");
		}

		if (def.getOpenStatus() != WfProcessDefinition.OpenStatus.OPENED)
		{
			throw new ActionErrorException("process.error.notOpened", "Wf");
		}

		WfProcessDefinitionFacade facade = man.loadFacade(def);


		if (! ProcessAuthorityManager.canStartProcess(facade, starter))
		{
			throw new ActionErrorException("process.error.noAuthorityToStartProcess", "Wf");
		}

		if (SqlUtil.isMySQL())
		{
			title = SqlUtil.replaceSupplementary(title);
			comment = SqlUtil.replaceSupplementary(comment);
		}

		if (options == null)
		{
			options = new StartProcessOptionsImpl();
		}

		//トランザクション開始
		Session session = getSession();
		Transaction transaction;
		try
		{
			transaction = session.beginTransaction();

			//プロセスインスタンスを作成
			String now = DateUtil.serializeDate();
			WfStartedProcess processIns = new WfStartedProcess();
			processIns.setProcessDefinition(facade.getProcessDefinition());

			//プロセスインスタンスを設定
			processIns.setStarter(starter);
			processIns.setStartDate(now);
			processIns.setTitle(title);
			processIns.setComment(comment);
			// dateLimit and priority
			if (options.getDateLimit() != null)
			{
				processIns.setDateLimit(options.getDateLimit());
			}
			ProcessPriority priority = options.getPriority();
			if (priority != null && ! ProcessPriority.NORMAL.equals(priority))
			{
				processIns.setPriority(priority);
			}

			//Startのアクティビティを取得
			WfActivityDefinition<?> startActivityDef = facade.getStartActivity();

			//プロセスインスタンスとアクティビティ定義をもとにアクティビティインスタンスを作成
			WfStartedActivity activityIns = new WfStartedActivity(processIns, now, startActivityDef, null);

			session.save(processIns);
			session.save(activityIns);

			// Every registered extension is called with the current request from SessionValidator;
			// there is no hasSanctionRouteByNum filter in this overload.
			HttpServletRequest request = SessionValidator.getRequestContext();
			ExtensionPoints points = ExtensionPoints.getExtensionPoints();
			List<StartProcessExtension> startProcessExtensions = points.getInstances(StartProcessExtension.class, null);
			for (StartProcessExtension extension : startProcessExtensions)
			{
				extension.prepareStart(processIns, request);
			}

			startEvent.prepareStart(new WorkflowContext(session, activityIns));

			activityIns.prepareToHibernate();

			session.save(processIns);
			session.save(activityIns);

			transaction.commit();

			ActivityRunner.startActivityWithLock(activityIns.getId(), processIns.getId(), startEvent, sync, delayMillis);

			return processIns.getId();
		} finally
		{
			//セッションを閉じる
			session.close();
		}
	}

	/**
	 * Asynchronous start with a chosen event and default options.
	 */
	public long startProcess(int processNo, Account starter, String title, String comment, WfStartEvent startEvent)
	{
		return startProcess(processNo, starter, title, comment, startEvent, false);
	}

	/**
	 * Public wrapper for the definition-object start: asynchronous, with no delay.
	 */
	public long startProcess(WfProcessDefinition processDef, Account starter, String title, String comment, StartProcessOptions options, WfStartEvent startEvent) throws Exception
	{
		return startProcess(processDef, starter, title, comment, options, startEvent, false, 0);
	}

	/**
	 * Session.get returns null when no instance has this id, so callers must check.
	 */
	public WfStartedProcess getStartedProcessInfo(Session session, long id)
	{
		return (WfStartedProcess)session.get(WfStartedProcess.class, id);
	}

	public WfStartedActivity getStartedActivityInfo(Session session, long id)
	{
		return (WfStartedActivity)session.get(WfStartedActivity.class, id);
	}

	/**
	 * Activities of one process in one status, lowest id first; abortProcessWithoutLock and
	 * waitForActivities rely on this form.
	 */
	public List<WfStartedActivity> getStartedActivityInfo(Session session, long processInsId, WfStartedActivity.StartedActivityStatus status)
	{
		return session.createCriteria(WfStartedActivity.class)
			.add(Restrictions.eq("status", status))
			.add(Restrictions.eq("startedProcess.id", processInsId))
			.addOrder(Order.asc("id"))
			.list();
	}

	/**
	 * Every activity of the process, lowest id first; the overload that takes an activity type
	 * filters this list in Java.
	 */
	public List<WfStartedActivity> getStartedActivityList(Session session, long processInsId)
	{

		return session.createCriteria(WfStartedActivity.class)
			.add(Restrictions.eq("startedProcess.id", processInsId))
			.addOrder(Order.asc("id"))
			.list();
	}


	/**
	 * Activities of one process that were created from one activity definition; more than one row
	 * comes back when several activities share that definition, lowest id first.
	 */
	public List<WfStartedActivity> getStartedActivityInfo(Session session, long processInsId, long activityDefinitionId)
	{
		return session.createCriteria(WfStartedActivity.class)
			.add(Restrictions.eq("activityDefinition.id", activityDefinitionId))
			.add(Restrictions.eq("startedProcess.id", processInsId))
			.addOrder(Order.asc("id"))
			.list();
	}

	/**
	 * Loads every activity of the process and keeps those whose individual activity class is
	 * exactly activityType. Because Class.equals is used, subclasses of activityType do not match.
	 * abortProcessWithoutLock uses this to find subprocess robot activities.
	 */
	public List<WfStartedActivity>
	getStartedActivityInfo(Session session, long processInsId, Class<? extends WfIndividualActivity> activityType)
	{
		List<WfStartedActivity> r = new ArrayList<>();
		for (WfStartedActivity a : getStartedActivityList(session, processInsId))
		{
			if (a.getActivityDefinition().getIndividualActivity().getClass().equals(activityType))
			{
				r.add(a);
			}
		}
		return r;
	}

	/**
	 * Returns null unless the process is BROKEN. For a BROKEN process it joins, with no separator,
	 * the error messages of all its BROKEN activities. A missing process, or a BROKEN process with
	 * no BROKEN activity, throws IllegalArgumentException.
	 */
	public String getErrorMessageIfBroken(Session session, long processInsId)
	{
		WfStartedProcess processIns = (WfStartedProcess)session.get(WfStartedProcess.class, processInsId);
		if (processIns == null)
		{
			throw new IllegalArgumentException("This process does not exist! processInsId:" + processInsId);
		} else if (processIns.getStatus() != WfStartedProcess.StartedProcessStatus.BROKEN)
		{
			return null;
		}
		List<WfStartedActivity> list = session.createCriteria(WfStartedActivity.class)
			.add(Restrictions.eq("startedProcess.id", processInsId))
			.add(Restrictions.eq("status", WfStartedActivity.StartedActivityStatus.BROKEN))
			.list();
		if (list.size() == 0)
		{
			throw new IllegalArgumentException("This process is BROKEN, but any activities which have errors do not exist! processInsId:" + processInsId);
		} else
		{
			StringBuilder buf = new StringBuilder();
			for (WfStartedActivity a : list)
			{
				buf.append(a.getErrorMessageIfBroken());
			}
			return buf.toString();
		}
	}

	/**
	 * Returns null unless the process is ABORTED; otherwise it returns the reason on the first
	 * ABORTED activity the query yields. The query has no ORDER BY, so which activity comes first
	 * is left to the database.
	 */
	public String getAbortReason(Session session, long processInsId)
	{
		WfStartedProcess processIns = (WfStartedProcess)session.get(WfStartedProcess.class, processInsId);
		if (processIns == null)
		{
			throw new IllegalArgumentException("This process does not exist! processInsId:" + processInsId);
		} else if (processIns.getStatus() != WfStartedProcess.StartedProcessStatus.ABORTED)
		{
			return null;
		}
		List<WfStartedActivity> list = session.createCriteria(WfStartedActivity.class)
			.add(Restrictions.eq("startedProcess.id", processInsId))
			.add(Restrictions.eq("status", WfStartedActivity.StartedActivityStatus.ABORTED))
			.list();
		if (list.size() == 0)
		{
			throw new IllegalArgumentException("This process is BROKEN, but any activities which have errors do not exist! processInsId:" + processInsId);
		} else
		{
			return list.get(0).getAbortReason();
		}
	}

	/**
	 * Turns a screen sort key written with table names into the aliases used in the native
	 * queries: tbl_wf_iprc.iprc_title becomes iprc.iprc_title, and tbl_wf_def_actv.actv_title
	 * becomes actv.actv_title. Only the first match of each table name is replaced, and a key with
	 * no known table name comes back unchanged.
	 */
	private String getSortKey(SortBean sort) {
		String key = sort.getKey();

		return key
			.replaceFirst("tbl_wf_def_prc", "proc")
			.replaceFirst("tbl_wf_iprc", "iprc")
			.replaceFirst("tbl_wf_iactv", "iactv")
			.replaceFirst("tbl_wf_def_actv", "actv")
			.replaceFirst("tbl_wf_iexec", "iexec");
	}

	/**
	 * Returns one page of the user's waiting activities as Object[] rows of process, definition,
	 * activity and activity definition, and records the total in page. Keys in restrictJavaSort
	 * take the load-all-and-sort path. Any other key becomes an ORDER BY, with Hibernate doing the
	 * paging and a separate COUNT. When the count is zero the page query is skipped and a new
	 * empty list is returned.
	 */
	public List<Object[]> getWorkList
		(Session session, Account user, SearchCondition cond, final SortBean sort, PageBean page)
	{
		// カレントページにあるActIPrcを取得
		List<Object> binds = new ArrayList<Object>();
		String whereSql = workListSQL(user, cond, binds, false);

		// uniqueを保証するためのキー
		String uniqueSortKey = "iactv.iactv_id";

		String sql = "";
		sql = "SELECT /*+ ordered */ {iprc.*},{proc.*},{iactv.*},{actv.*}" + whereSql;
		if (restrictJavaSort.contains(sort.getKey()))
		{

			SQLQuery query = session.createSQLQuery(sql)
				.addEntity("iprc", WfStartedProcess.class)
				.addEntity("proc", WfProcessDefinition.class)
				.addEntity("iactv", WfStartedActivity.class)
				.addEntity("actv",  WfActivityDefinition.class);
			bindWorkListParameters(query, binds);
			List result = query.list();

			if ("tbl_wf_worklist_accounts.owner_mid".equals(sort.getKey()))
			{
				result = SortUtil.sortDBResutl(result, sort, 2);
			} else
			{
				result = SortUtil.sortDBResutl(result, sort, 0);
			}
			page.setRecordCount(result.size());
			// getFirstIndex is treated as 1-based, since 1 is subtracted, and getEndIndex as the
			// exclusive end. subList throws if either falls outside the list, so the page must lie
			// within result.size().
			return result.subList(page.getFirstIndex() - 1, page.getEndIndex());
		}

		sql += " ORDER BY ";

		// Title sorting passes process title, activity title and the activity id through
		// SqlUtil.concat; the direction is appended once, after the whole expression.
		if (sort.getKey().equals("tbl_wf_iprc.iprc_title"))
		{
			sql += SqlUtil.concat(" ", "iprc.iprc_title", "iactv.iactv_title", uniqueSortKey);
		} else if ("tbl_wf_iactv.iactv_start_date".equals(sort.getKey()))
		{
			// For the arrival date the direction is written after the date and again after the id.
			// For example, order 1 yields iactv.iactv_start_date ASC , iactv.iactv_id ASC, so both
			// columns run the same way.
			sql += getSortKey(sort);
			sql += (sort.getOrder() == 1) ? " ASC " : " DESC ";

			sql += ", ";
			sql += uniqueSortKey;
		} else
		{
			sql += SqlUtil.concat(" ", getSortKey(sort), uniqueSortKey);
		}
		// sort.getOrder() equal to 1 means ascending; any other value, including 0 or -1, gives
		// descending.
		sql += (sort.getOrder() == 1) ? " ASC " : " DESC ";

		SQLQuery query = session.createSQLQuery(sql)
			.addEntity("iprc", WfStartedProcess.class)
			.addEntity("proc", WfProcessDefinition.class)
			.addEntity("iactv", WfStartedActivity.class)
			.addEntity("actv",  WfActivityDefinition.class);

		bindWorkListParameters(query, binds);

		// Hibernate's first result is zero-based, hence the subtraction from the 1-based first
		// index. For example, first index 21 with 20 per page reads zero-based rows 20 to 39.
		query.setFirstResult(page.getFirstIndex() - 1);
		query.setMaxResults(page.getNumberPerPage());

		List<Object> bindsCount = new ArrayList<Object>();
		// The count gets its own bind list and its own SQL, because workListSQL appends to
		// whatever list it is given and its count form joins fewer tables. Reusing binds would
		// double every parameter.
		String countSql = workListSQL(user, cond, bindsCount, true);
		int recordCount = countRecord(countSql, bindsCount);
		page.setRecordCount(recordCount);
		if (recordCount > 0)
		{
			List<Object[]> lst = query.list();
			return lst;
		} else
		{
			return new ArrayList<Object[]>();
		}
	}

	/**
	 * Unpaged worklist of WAITING activities whose worklist owner is the user or any of the user's
	 * superordinate accounts, newest arrival first. The ids are written into the SQL as integers
	 * rather than bound, so user 10 with superiors 3 and 7 gives OWNER_MID IN (10,3,7). If the
	 * superior lookup throws, the error is logged and only the user's own id is used. NATURAL JOIN
	 * pairs the two tables on every column name they share.
	 */
	public List<WfStartedActivity> getWorkList(Session session, Account user)
	{
		StringBuilder qs = new StringBuilder("(");
		qs.append(user.getId());
		try
		{
			AccountList supers = user.getSuperordinateAccountList(0);
			for (Integer x : supers.getIdList())
			{
				qs.append(",");
				qs.append(x);
			}
		} catch (Exception e)
		{
			log.error("failed to get superordinate accounts for user " + user, e);
		}
		qs.append(")");

		return session.createSQLQuery(
			"select * from TBL_WF_IACTV natural join TBL_WF_WORKLIST_ACCOUNTS"
				+ " where IACTV_STATUS = ?"
				+ " and OWNER_MID IN " + qs
				+ " order by iactv_start_date desc")
			.addEntity(WfStartedActivity.class)
			.setString(0, WfStartedActivity.StartedActivityStatus.WAITING.toString())
			.list();
	}

	/**
	 * Opens a session through getSession, runs the paged getWorkList and closes the session even
	 * on failure.
	 */
	public List<Object[]> getWorkList(Account user, SearchCondition cond, final SortBean sort, PageBean page) {
		Session session = getSession();
		try
		{
			return getWorkList(session, user, cond, sort, page);
		} finally
		{
			session.close();
		}
	}

	/**
	 * Retrieve this activity's spawned subprocesses.
	 *
	 * @param parentActivity Activity who may have subprocss(es)
	 */
	public List<WfStartedProcess> getSubprocesses(Session session, WfStartedActivity parentActivity)
	{
		return SubprocessSettings.getSpawnedSubprocesses(this, session, parentActivity);
	}

	/**
	 * Same subprocess lookup for a whole process instead of a single activity; SubprocessSettings
	 * does the work.
	 */
	public List<WfStartedProcess> getSubprocesses(Session session, WfStartedProcess parentProcess)
	{
		return SubprocessSettings.getSpawnedSubprocesses(this, session, parentProcess);
	}

	/**
	 * 一人のユーザが関連しているWorkListのWhere句を設定する
	 */
	private String workListSQL(Account user, SearchCondition cond, List<Object> binds, boolean isForCount) {
		// Returns the FROM and WHERE text of the worklist query and appends its parameters to
		// binds in SQL order. User-clause parameters go into binds first. Search parameters
		// collect in searchBinds and are added afterwards, because the search text is placed after
		// the user clause. The count form joins the process definition only when a title search or
		// a process number needs it.
		String subListType = cond.getString("subListType");

		String sql = "";
		String sqlUser = "";
		StringBuilder sqlSearch= new StringBuilder();
		List<Object> searchBinds = new ArrayList<Object>();
		// タイトル検索
		String searchTitle =StringUtil.wtrim(cond.getSearchTitle());
		// Title search trims the input with wtrim and matches it as a substring of the process,
		// activity or definition title. The value is escaped and written into the SQL by
		// makeLikeSQL, not bound.
		if (!StringUtils.isEmpty(searchTitle))
		{
			sqlSearch.append(" AND (");
			sqlSearch.append(makeLikeSQL("iprc.IPRC_TITLE",searchTitle));
			sqlSearch.append(" OR " ).append(makeLikeSQL("iactv.IACTV_TITLE",searchTitle));
			sqlSearch.append(" OR " ).append(makeLikeSQL("proc.PRC_TITLE",searchTitle));
			sqlSearch.append(") ");
		}
		AccountList searchStartUserList = cond.getAccountList("searchStartUserList");
		if (searchStartUserList != null && searchStartUserList.size()>0)
		{
			List<Integer> idList = searchStartUserList.getIdList();
			sqlSearch.append(" AND ");
			WhereinClipper.singleton.makeSQL(idList, "iprc.IPRC_STARTER", sqlSearch,searchBinds);
		}
		//申請開始日
		String searchProcStartDateFrom =cond.getString("searchProcStartDateFrom");
		String searchProcStartDateEnd =cond.getString("searchProcStartDateEnd");
		if (!StringUtils.isEmpty(searchProcStartDateFrom))
		{
			// Date bounds are inclusive at From and exclusive at End or To, and are compared as
			// the stored date strings; an empty string leaves that bound off.
			sqlSearch.append(" AND iprc.START_DATE >= ?");
			searchBinds.add(searchProcStartDateFrom);
		}
		if (!StringUtils.isEmpty(searchProcStartDateEnd))
		{
			sqlSearch.append(" AND iprc.START_DATE < ?");
			searchBinds.add(searchProcStartDateEnd);
		}

		//到着日
		String searchActivityStartDateFrom =cond.getString("searchActivityStartDateFrom");
		String searchActivityStartDateTo = cond.getString("searchActivityStartDateTo");
		if (!StringUtils.isEmpty(searchActivityStartDateFrom) )
		{
			sqlSearch.append(" AND iactv.IACTV_START_DATE >= ?");
			searchBinds.add(searchActivityStartDateFrom);
		}
		if (!StringUtils.isEmpty(searchActivityStartDateTo))
		{
			sqlSearch.append(" AND iactv.IACTV_START_DATE < ?");
			searchBinds.add(searchActivityStartDateTo);
		}
		// The meGlobalProxy list has no user clause. It covers every waiting activity whose
		// worklist owner is one of searchOwnerList's accounts or their superiors, and an empty
		// owner list adds no owner filter at all.
		if ("meGlobalProxy".equals(subListType))
		{
			AccountList searchOwnerList = cond.getAccountList("searchOwnerList");
			String temp = makeUserListSQL(searchOwnerList, "account.OWNER_MID", searchBinds);
			if (!StringUtils.isEmpty(temp))
			{
				sqlSearch.append(" AND ( iactv.IACTV_ID IN (SELECT account.IACTV_ID FROM TBL_WF_WORKLIST_ACCOUNTS account ");
				sqlSearch.append("               WHERE ").append(temp);
				sqlSearch.append("         ))");
			}
		} else
		{
			// 与えられたユーザーと関係しているAcitivityを取得する
			sqlUser += " ";
			// The two forms differ only in bracketing. Without comments the text is
			// (iactv.IACTV_ID IN (SELECT ... WHERE owner-or-proxy)). With comments it is
			// iactv.IACTV_ID IN (SELECT ... WHERE owner-or-proxy UNION ALL (SELECT commenter
			// ...)). The single closing )) balances both.
			if (cond.getBoolean("meAskedForComment") != null && (cond.getBoolean("meAskedForComment")))
			{
				sqlUser += "  iactv.IACTV_ID IN (SELECT account.IACTV_ID FROM TBL_WF_WORKLIST_ACCOUNTS account ";
			} else
			{
				sqlUser += "  (iactv.IACTV_ID IN (SELECT account.IACTV_ID FROM TBL_WF_WORKLIST_ACCOUNTS account ";
			}

			sqlUser += "         WHERE ";
			// meOwner matches the user and superiors as worklist owners; otherwise they are
			// matched as proxies.
			if (cond.getBoolean("meOwner"))
			{
				sqlUser += makeUserListSQL(user, "account.OWNER_MID", binds);
			} else
			{
				sqlUser += makeUserListSQL(user, "account.PROXY_MID", binds);
			}
			if (cond.getBoolean("meAskedForComment") != null && (cond.getBoolean("meAskedForComment")))
			{
				sqlUser += "         UNION ALL (SELECT commenter.IACTV_ID FROM TBL_WF_WORKLIST_COMMENTERS commenter \n";
				sqlUser += "              WHERE commenter.COMMENTER_MID = ?";
				// This bind is added right after the owner or proxy binds, which is where its ?
				// sits in the text.
				binds.add(user.getId());
				sqlUser += "              AND commenter.COMMENT_STATUS='WAITING'";
			}
			sqlUser += "         ))";
		}

		// The count form leaves out the activity definition join, which only the page query needs
		// for its actv entity.
		if (isForCount)
		{
			if (!StringUtils.isEmpty(searchTitle) || cond.getProcessDefinitionNumber() != null)
			{
				sql = " FROM TBL_WF_IACTV iactv, TBL_WF_IPRC iprc, TBL_WF_DEF_PRC proc  ";
				sql += " WHERE iprc.IPRC_ID= iactv.IPRC_ID ";
				sql += " AND iprc.DEF_PRC_ID= proc.DEF_PRC_ID ";
				sql += " AND iprc.IPRC_STATUS = 'WORKING' ";
				sql += " AND iactv.IACTV_STATUS = 'WAITING'";
			} else
			{
				sql = " FROM TBL_WF_IACTV iactv, TBL_WF_IPRC iprc  ";
				sql += " WHERE iprc.IPRC_ID= iactv.IPRC_ID ";
				sql += " AND iprc.IPRC_STATUS = 'WORKING' ";
				sql += " AND iactv.IACTV_STATUS = 'WAITING'";
			}
		} else
		{
			sql = " FROM TBL_WF_IACTV iactv, TBL_WF_IPRC iprc, TBL_WF_DEF_PRC proc, TBL_WF_DEF_ACTV actv  ";
			sql += " WHERE iprc.IPRC_ID= iactv.IPRC_ID ";
			sql += " AND iprc.DEF_PRC_ID= proc.DEF_PRC_ID ";
			sql += " AND iprc.IPRC_STATUS = 'WORKING' ";
			sql += " AND actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID ";
			sql += " AND iactv.IACTV_STATUS = 'WAITING'";
		}


		// sqlUser stays empty only for meGlobalProxy, where the owner condition went into
		// sqlSearch instead.
		if (!sqlUser.equals(""))
		{
			sql += " AND (" + sqlUser + ")";
		}

		if (sqlSearch.length() > 0)
		{
			sql += sqlSearch.toString();
		}
		// Adding searchBinds here, after every user-clause bind, matches the order of the
		// placeholders in the final text.
		binds.addAll(searchBinds);
		if (cond.getProcessDefinitionNumber() != null)
		{
			// The process definition number is written into the text as a number, so it adds no
			// bind.
			sql += " AND proc.PRC_NO = " + cond.getProcessDefinitionNumber();
		}

		return sql;
	}

	/**
	 * Binds by zero-based position in list order: strings with setString and everything else cast
	 * to Integer, so the list may hold only String and Integer values.
	 */
	private static void bindWorkListParameters(SQLQuery query, List<Object> binds)
	{
		for (int i = 0; i < binds.size(); i++)
		{
			Object value = binds.get(i);
			if (value instanceof String)
			{
				query.setString(i, (String)value);
			} else
			{
				query.setInteger(i, (Integer)value);
			}
		}
	}

	/**
	 * Builds a substring LIKE with the value escaped by SqlUtil.escapeSqlConditionalString and $
	 * declared as the escape character. For a value the escaping leaves unchanged, column X and
	 * value ab give X LIKE '%ab%' ESCAPE '$' .
	 */
	private String makeLikeSQL(String columnName, String str)
	{
		String like = SqlUtil.escapeSqlConditionalString(str);
		return new StringBuilder().append(columnName).append( " LIKE '%").
		append(like).append("%' ESCAPE '").append('$').append("' ").toString();

	}

	/**
	 * ユーザーと配下のユーザーId List を作る(申請者を）
	 */
	public static QueryBuilder makeStarterQueryBuilder(AccountList acList)
	{
		// Returns comma-separated placeholders, each binding one account id, for every user
		// account in acList and for every subordinate user of each listed account of any type. A
		// null or empty list, or any exception while expanding, gives an empty builder; an
		// exception is logged and partial results are dropped. Duplicate ids are not removed.
		QueryBuilder sb = new QueryBuilder();
		if (acList == null || acList.isEmpty())
		{
			return sb;
		}

		// ユーザーと配下のユーザーId Listを作る
		AccountList userList = new AccountList();
		try
		{
			for (int i = 0; i < acList.size(); i++)
			{
				Account ac = acList.getAccount(i);
				// Only USER-type accounts are added themselves; accounts of other types contribute
				// just their subordinate users.
				if (ac.getType() == Acct.TYPE_USER)
				{
					userList.add(ac);
				}
				userList.addAll(ac.getSubordinateUserAccountList(0));
			}
		} catch (Exception e)
		{
			log.error("there is exception ", e);
			return sb;
		}

		for (int i = 0; i < userList.size(); i++)
		{
			Account ac = (Account)userList.get(i);
			if (i != 0)
			{
				sb.append(",");
			}
			sb.append("?", ac.getId());
		}
		return sb;

	}

	/*
	 * 申請者による検索
	 */
	private QueryBuilder searchApplicationSQL(Account user, SearchCondition cond)
	{
		// Builds FROM and WHERE together with their binds in one QueryBuilder, in a shape chosen
		// by the running flag. TRUE joins the waiting activities of WORKING processes, FALSE joins
		// processes to definitions with the status list from cond, and a null flag throws
		// UnsupportedOperationException. Either shape is followed by the admin-only filter, the
		// visibility filter unless adminMode is set, the process number and the root-only filter.
		// userListMain holds the user and superior ids as (?,?,...) and is reused by several of
		// these conditions.
		QueryBuilder sql = new QueryBuilder();

		// ユーザー本人と上位アカウントのId List を作る
		QueryBuilder userListMain = makeUserListQueryBuilder(user);

		if (Boolean.TRUE.equals(cond.getBoolean("running")))
		{
			// タイトル
			QueryBuilder sqlTitle = new QueryBuilder();
			String searchTitle = cond.getSearchTitle();
			if (searchTitle != null && searchTitle.length() > 0)
			{
				sqlTitle.appendLike_substring("iprc.IPRC_TITLE", searchTitle);
				sqlTitle.append(" OR ");
				sqlTitle.appendLike_substring("iactv.IACTV_TITLE", searchTitle);
				sqlTitle.append(" OR ");
				sqlTitle.appendLike_substring("proc.PRC_TITLE", searchTitle);
			}

			// 申請者（自分、任意の人）
			QueryBuilder sqlProc = new QueryBuilder();
			// When both starter options are on they are joined with AND, so a process must pass
			// the own-user test and the chosen-starters test together.
			if (cond.getBoolean("searchMeProcStarter"))
			{
				sqlProc.append("iprc.IPRC_STARTER = ?", user.getId());
			}

			if (cond.getBoolean("searchAnyoneProcStarter"))
			{
				if (!sqlProc.isEmpty())
				{
					sqlProc.append(" AND ");
				}
				AccountList acList = cond.getAccountList("anyoneProcStarterList");
				sqlProc.append("iprc.IPRC_STARTER IN ( ").
					append(makeStarterQueryBuilder(acList)).append(")");
			}

			// 処理者（自分、配下）
			QueryBuilder sqlActv1 = new QueryBuilder();
			// Matches activities where the user or a superior is listed as worklist owner, or as
			// proxy.
			if (cond.getBoolean("searchMeActvOwnerProxy"))
			{
				// 本人、配下
				sqlActv1.append("( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
					new Object[0]);
				sqlActv1.append("      WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
				sqlActv1.append("      AND account.OWNER_MID IN ",
					new Object[0]);
				sqlActv1.append(userListMain);
				sqlActv1.append("         ))",new Object[0]);
				// 代行者
				sqlActv1.append(" OR ( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
					new Object[0]);
				sqlActv1.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
				sqlActv1.append("         AND account.PROXY_MID IN ",
					new Object[0]);
				sqlActv1.append(userListMain);
				sqlActv1.append("         ))",new Object[0]);
			}

			QueryBuilder sqlActv2 = new QueryBuilder();
			// Each chosen owner is expanded with its own superiors, and the per-owner EXISTS tests
			// are joined with OR, so matching any one owner is enough.
			if (cond.getBoolean("searchAnyoneActvOwner"))
			{
				AccountList acList = cond.getAccountList("anyoneActvOwnerList");

				for (int i = 0; i < acList.size(); i++)
				{
					Account ac = (Account)acList.get(i);
					QueryBuilder userList = makeUserListQueryBuilder(ac);

					if (i != 0)
					{
						sqlActv2.append(" OR ");
					}
					sqlActv2.append("( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
						new Object[0]);
					sqlActv2.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
					sqlActv2.append("         AND account.OWNER_MID IN ",
						new Object[0]).append(userList).append("         ))",new Object[0]);
				}
			}

			QueryBuilder sqlActv3 = new QueryBuilder();
			if (cond.getBoolean("searchAnyoneActvProxy"))
			{
				AccountList acList = cond.getAccountList("anyoneActvProxyList");

				for (int i = 0; i < acList.size(); i++)
				{
					Account ac = (Account)acList.get(i);
					QueryBuilder userList = makeUserListQueryBuilder(ac);

					if (i != 0)
					{
						sqlActv3.append(" OR ");
					}
					sqlActv3.append("( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
						new Object[0]);
					sqlActv3.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
					sqlActv3.append("         AND account.PROXY_MID IN ",
						new Object[0]).append(userList).append("         ))",new Object[0]);
				}
			}

			// 承認期間
			QueryBuilder sqlDate = new QueryBuilder();
			// These tests check only for null, unlike workListSQL, so an empty string still
			// becomes a bound comparison.
			if (cond.getString("searchProcStartDateFrom")!=null)
			{
				sqlDate.append("iprc.START_DATE >= ?", cond.getString("searchProcStartDateFrom"));
			}
			if (cond.getString("searchProcStartDateTo")!=null)
			{
				if (!sqlDate.isEmpty())
				{
					sqlDate.append(" AND ");
				}
				sqlDate.append("iprc.START_DATE < ?", cond.getString("searchProcStartDateTo"));
			}


			// A process appears once per waiting activity, because rows come from joining each
			// WAITING activity to its WORKING process.
			sql.append(" FROM TBL_WF_IACTV iactv, TBL_WF_IPRC iprc, TBL_WF_DEF_PRC proc, TBL_WF_DEF_ACTV actv " +
				" WHERE iprc.IPRC_ID= iactv.IPRC_ID " +
				" AND iprc.DEF_PRC_ID= proc.DEF_PRC_ID " +
				" AND iprc.IPRC_STATUS = 'WORKING' " +
				" AND actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID " +
				" AND iactv.IACTV_STATUS = 'WAITING'",new Object[0]);

			if (!sqlTitle.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlTitle).append(")", new Object[0]);
			}
			if (!sqlProc.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlProc).append(")", new Object[0]);
			}
			if (!sqlActv1.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlActv1).append(")", new Object[0]);
			}
			if (!sqlActv2.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlActv2).append(")", new Object[0]);
			}
			if (!sqlActv3.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlActv3).append(")", new Object[0]);
			}
			if (!sqlDate.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlDate).append(")", new Object[0]);
			}


		} else if (Boolean.FALSE.equals(cond.getBoolean("running")))
		{
			// タイトル
			QueryBuilder sqlTitle = new QueryBuilder();
			// The finished shape reads the title from the searchTitle key and matches only process
			// and definition titles, since it joins no activity table.
			String searchTitle = cond.getString("searchTitle");
			if (searchTitle != null && searchTitle.length() > 0)
			{
				sqlTitle.appendLike_substring("iprc.IPRC_TITLE", searchTitle);
				sqlTitle.append(" OR ");
				sqlTitle.appendLike_substring("proc.PRC_TITLE", searchTitle);
			}

			// 申請者（自分、任意の人）
			QueryBuilder sqlUser = new QueryBuilder();
			if (cond.getBoolean("searchMeProcStarter"))
			{
				sqlUser.append("iprc.IPRC_STARTER = ?", user.getId());
			}

			if (cond.getBoolean("searchAnyoneProcStarter"))
			{
				if (!sqlUser.isEmpty())
				{
					sqlUser.append(" AND ");
				}
				AccountList acList = cond.getAccountList("anyoneProcStarterList");
				sqlUser.append("iprc.IPRC_STARTER IN ( ").
					append(makeStarterQueryBuilder(acList)).append(")");
			}

			sql.append(" FROM TBL_WF_IPRC iprc,TBL_WF_DEF_PRC proc ");
			sql.append(" WHERE proc.DEF_PRC_ID = iprc.DEF_PRC_ID ",new Object[0]);
			// status is written into the text as given; 'FINISHED','ABORTED' gives IPRC_STATUS IN
			// ('FINISHED','ABORTED').
			sql.append(" AND iprc.IPRC_STATUS IN ("+cond.getString("status")+ ")",new Object[0]);

			// 承認期間
			QueryBuilder sqlDate = new QueryBuilder();
			if (cond.getString("searchProcStartDateFrom")!=null)
			{
				sqlDate.append("iprc.START_DATE >= ?", cond.getString("searchProcStartDateFrom"));
			}
			if (cond.getString("searchProcStartDateTo")!=null)
			{
				if (!sqlDate.isEmpty())
				{
					sqlDate.append(" AND ");
				}
				sqlDate.append("iprc.START_DATE < ?", cond.getString("searchProcStartDateTo"));
			}

			if (cond.getString("searchProcEndDateFrom")!=null)
			{
				if (!sqlDate.isEmpty())
				{
					sqlDate.append(" AND ");
				}
				sqlDate.append("iprc.END_DATE >= ?", cond.getString("searchProcEndDateFrom"));
			}
			if (cond.getString("searchProcEndDateTo")!=null)
			{
				if (!sqlDate.isEmpty())
				{
					sqlDate.append(" AND ");
				}
				sqlDate.append("iprc.END_DATE < ?", cond.getString("searchProcEndDateTo"));
			}
			if (!sqlTitle.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlTitle).append(")", new Object[0]);
			}
			if (!sqlUser.isEmpty())
			{
				sql.append(" AND ",new Object[0]).append(sqlUser);
			}
			if (!sqlDate.isEmpty())
			{
				sql.append(" AND ",new Object[0]).append(sqlDate);
			}
		} else
		{
			throw new UnsupportedOperationException("search for running AND finished processes is not implemented");
		}

		// Keeps only processes whose definition's account set grants role type 4 to the user or a
		// superior.
		if (cond.getBoolean("canAdminOnly"))
		{
			sql.append(" AND exists (  SELECT * FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account",new Object[0]);
			sql.append("            WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID AND account.ROLE_TYPE  = '4'",new Object[0]);
			sql.append("            AND account.MID IN ",new Object[0]).
				append(userListMain).append(")",new Object[0]);
		}

		// Unless adminMode is set, a process is shown when the user or a superior holds role 4 or
		// 5 for its process number, or when sqlRoot ties the user to it. sqlRoot accepts the
		// starter, the executor or source account of an execution row, and, for running processes,
		// the worklist owner or proxy of the waiting activity.
		if (!cond.getBoolean("adminMode"))
		{

			// iprc がユーザに関わる方法で場合分け
			QueryBuilder sqlRoot = new QueryBuilder();

			if (cond.getBoolean("running"))
			{
				// プロセスを申請する
				sqlRoot.append("iprc.IPRC_STARTER = ? ", user.getId());
				// 又は承認者
				sqlRoot.append(" OR exists( SELECT * FROM TBL_WF_IEXEC iexec WHERE iactv.IACTV_ID = iexec.IACTV_ID", new Object[0]);
				sqlRoot.append("            AND (iexec.IEXEC_EXECUTOR = ?",
					user.getId());
				sqlRoot.append(" OR iexec.IEXEC_SRC_ACCOUNT IN ").append(userListMain).append("))");
				// 又は処理者
				sqlRoot.append("OR  exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ", new Object[0]);
				sqlRoot.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
				sqlRoot.append("         AND account.OWNER_MID IN ",
					new Object[0]).append(userListMain).append("         )",new Object[0]);
				// 又は代行者
				sqlRoot.append("OR  exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ", new Object[0]);
				sqlRoot.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
				sqlRoot.append("         AND account.PROXY_MID IN ",
					new Object[0]).append(userListMain).append("         )",new Object[0]);

			} else
			{
				// プロセスを申請する
				sqlRoot.append("iprc.IPRC_STARTER = ?", user.getId());
				// 又は申請されたActivityに承認するユーザが入っている
				sqlRoot.append(" OR exists( SELECT * FROM TBL_WF_IACTV iactv,TBL_WF_IEXEC iexec",
					new Object[0]);
				// The finished shape has no outer activity alias, so this EXISTS declares its own
				// iactv and looks at every activity of the process.
				sqlRoot.append("   WHERE iprc.IPRC_ID= iactv.IPRC_ID ",new Object[0]);
				sqlRoot.append("      AND iactv.IACTV_ID = iexec.IACTV_ID ",new Object[0]);
				sqlRoot.append("     AND (iexec.IEXEC_EXECUTOR = ? ", user.getId());
				sqlRoot.append(" OR iexec.IEXEC_SRC_ACCOUNT IN ",
					new Object[0]).append(userListMain).append("))");
			}

			sql.append(" AND (exists (  SELECT * FROM TBL_WF_PRC_NO_TO_ACCOUNTS account",new Object[0]);
			sql.append("            WHERE proc.PRC_NO = account.PRC_NO AND account.ROLE_TYPE IN ('4','5')",
				new Object[0]);
			sql.append("            AND account.MID IN ",
				new Object[0]).append(userListMain).append("      )");
			sql.append(" OR (",new Object[0]).append(sqlRoot).append(") )",new Object[0]);
		}
		if (cond.getProcessDefinitionNumber() != null)
		{
			sql.append(" AND proc.prc_no = ? ", cond.getProcessDefinitionNumber());
		}
		// Defaults to false; when true, processes recorded as a subprocess in TBL_WF_SUBPROCESS
		// are left out, leaving only root processes.
		if (cond.getBoolean("onlyRootProcess", false))
		{
			sql.append(" AND NOT EXISTS (SELECT 1 FROM TBL_WF_SUBPROCESS sub WHERE sub.ISUB_PRC_ID = iprc.IPRC_ID)",
				new Object[0]);
		}
		return sql;
	}

	private QueryBuilder searchStartedApplicationSQL(Account user, SearchCondition cond,boolean forId,String sortKey)
	{
		// Single-shape search across all statuses. Processes are LEFT JOINed to their WAITING
		// activities, so a finished process with none still appears once, and a working one
		// appears once per waiting activity. Boolean flags are tested for null before use, so an
		// absent flag counts as false.
		QueryBuilder sql = new QueryBuilder();

		// ユーザー本人と上位アカウントのId List を作る
		QueryBuilder userListMain = makeUserListQueryBuilder(user);

			// タイトル
			QueryBuilder sqlTitle = new QueryBuilder();
			String searchTitle = cond.getSearchTitle();
			if (searchTitle != null && searchTitle.length() > 0)
			{
				sqlTitle.appendLike_substring("iprc.IPRC_TITLE", searchTitle);
				sqlTitle.append(" OR ");
				sqlTitle.appendLike_substring("proc.PRC_TITLE", searchTitle);
			}

			// 申請者（自分、任意の人）
			QueryBuilder sqlProc = new QueryBuilder();
			if (cond.getBoolean("searchMeProcStarter") != null && (cond.getBoolean("searchMeProcStarter")))
			{
				sqlProc.append("iprc.IPRC_STARTER = ?", user.getId());
			}

			if (cond.getBoolean("searchAnyoneProcStarter") != null && (cond.getBoolean("searchAnyoneProcStarter")))
			{
				if (!sqlProc.isEmpty())
				{
					sqlProc.append(" AND ");
				}
				AccountList acList = cond.getAccountList("anyoneProcStarterList");
				sqlProc.append("iprc.IPRC_STARTER IN ( ").
					append(makeStarterQueryBuilder(acList)).append(")");
			}
			// ステータス確認
			if (StringUtils.isNotBlank(cond.getString("status")))
			{
				// A status of WAITING is rewritten in cond itself to 'WORKING'. The caller's
				// condition keeps that value afterwards, and the IN list gets the quoted process
				// status.
				if (cond.getString("status").equals("WAITING"))
				{
					cond.putValue("status", "'WORKING'");
				}
				if (!sqlProc.isEmpty())
				{
					sqlProc.append(" AND ");
				}
				sqlProc.append(" iprc.IPRC_STATUS IN ("+cond.getString("status")+ ")");
			}
			// 処理者（自分、配下）
			QueryBuilder sqlActv1 = new QueryBuilder();
			if (cond.getBoolean("searchMeActvOwnerProxy") != null && (cond.getBoolean("searchMeActvOwnerProxy")))
			{
				// 本人
				sqlActv1.append("( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
					new Object[0]);
				sqlActv1.append("      WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
				sqlActv1.append("      AND account.OWNER_MID IN ",new Object[0]);
				sqlActv1.append(userListMain);
				sqlActv1.append("         ))",new Object[0]);
				// 代行者
				sqlActv1.append(" OR ( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
					new Object[0]);
				sqlActv1.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
				sqlActv1.append("         AND account.PROXY_MID IN ",new Object[0]);
				sqlActv1.append(userListMain);
				sqlActv1.append("         ))",new Object[0]);
			}

			QueryBuilder sqlActv2 = new QueryBuilder();
			if (cond.getBoolean("searchAnyoneActvOwner") != null && (cond.getBoolean("searchAnyoneActvOwner")))
			{
				AccountList acList = cond.getAccountList("anyoneActvOwnerList");

				for (int i = 0; i < acList.size(); i++)
				{
					Account ac = (Account)acList.get(i);
					QueryBuilder userList = makeUserListQueryBuilder(ac);

					if (i != 0)
					{
						sqlActv2.append(" OR ");
					}
					sqlActv2.append("( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
						new Object[0]);
					sqlActv2.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
					sqlActv2.append("         AND account.OWNER_MID IN ",new Object[0]).append(userList).append("         ))",new Object[0]);
				}
			}

			QueryBuilder sqlActv3 = new QueryBuilder();
			if (cond.getBoolean("searchAnyoneActvProxy") != null && (cond.getBoolean("searchAnyoneActvProxy")))
			{
				AccountList acList = cond.getAccountList("anyoneActvProxyList");

				for (int i = 0; i < acList.size(); i++)
				{
					Account ac = (Account)acList.get(i);
					QueryBuilder userList = makeUserListQueryBuilder(ac);

					if (i != 0)
					{
						sqlActv3.append(" OR ");
					}
					sqlActv3.append("( exists (SELECT * FROM TBL_WF_WORKLIST_ACCOUNTS account ",
						new Object[0]);
					sqlActv3.append("         WHERE account.IACTV_ID = iactv.IACTV_ID",new Object[0]);
					sqlActv3.append("         AND account.PROXY_MID IN ",new Object[0]).append(userList).append("         ))",new Object[0]);
				}
			}

			// 承認期間
			QueryBuilder sqlDate = new QueryBuilder();
			if (cond.getString("searchProcStartDateFrom")!=null)
			{
				sqlDate.append("iprc.START_DATE >= ?", cond.getString("searchProcStartDateFrom"));
			}
			if (cond.getString("searchProcStartDateTo")!=null)
			{
				if (!sqlDate.isEmpty())
				{
					sqlDate.append(" AND ");
				}
				sqlDate.append("iprc.START_DATE < ?" , cond.getString("searchProcStartDateTo"));
			}
			if (cond.getString("searchProcEndDateFrom")!=null)
			{
				if (!sqlDate.isEmpty())
				{
					sqlDate.append(" AND ");
				}
				sqlDate.append("iprc.END_DATE >= ?", cond.getString("searchProcEndDateFrom"));
			}
			if (cond.getString("searchProcEndDateTo")!=null)
			{
				if (!sqlDate.isEmpty())
				{
					sqlDate.append(" AND ");
				}
				sqlDate.append("iprc.END_DATE < ?", cond.getString("searchProcEndDateTo"));
			}
			// For id-only queries the definition table is joined only when sorting by phonetic
			// title.
			if (forId)
			{
				if (sortKey.equals("proc.prc_phonetic_title"))
				{
					// WHERE 1=1 lets every later condition begin with AND, whichever ones are
					// present.
					sql.append("from tbl_wf_iprc iprc " +
						"join tbl_wf_def_prc proc on iprc.def_prc_id = proc.def_prc_id " +
						"left join tbl_wf_iactv iactv on " +
						"(iprc.iprc_id =iactv.iprc_id and iactv.iactv_status = 'WAITING') " +
						"left join TBL_WF_DEF_ACTV actv on actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID WHERE 1=1 ",new Object[0]);
				}else{
					sql.append(" from tbl_wf_iprc iprc  " +
						"left join tbl_wf_iactv iactv on " +
						"(iprc.iprc_id =iactv.iprc_id and iactv.iactv_status = 'WAITING') " +
						 "left join TBL_WF_DEF_ACTV actv on actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID WHERE 1=1",new Object[0]);
				}
			}else{
				sql.append(" FROM TBL_WF_IPRC iprc JOIN TBL_WF_DEF_PRC proc ON iprc.DEF_PRC_ID = proc.DEF_PRC_ID" +
					" LEFT JOIN TBL_WF_IACTV iactv ON (iprc.IPRC_ID =iactv.IPRC_ID" +
					" AND iactv.IACTV_STATUS = 'WAITING') left join TBL_WF_DEF_ACTV actv on actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID" +
					" WHERE 1=1 ");

			}
			if (!sqlTitle.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlTitle).append(")", new Object[0]);
			}
			if (!sqlProc.isEmpty())
			{
				sql.append(" AND (", new Object[0]).append(sqlProc).append(")", new Object[0]);
			}
			if (!sqlActv1.isEmpty())
			{
				sql.append(" AND (").append(sqlActv1).append(")");
			}
			if (!sqlActv2.isEmpty())
			{
				sql.append(" AND (").append(sqlActv2).append(")");
			}
			if (!sqlActv3.isEmpty())
			{
				sql.append(" AND (").append(sqlActv3).append(")");
			}
			if (!sqlDate.isEmpty())
			{
				sql.append(" AND (").append(sqlDate).append(")");
			}

		if (cond.getBoolean("canAdminOnly") != null && (cond.getBoolean("canAdminOnly")))
		{
			sql.append(" AND exists (  SELECT 'x' FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account");
			sql.append("            WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID AND account.ROLE_TYPE  = '4'");
			sql.append("            AND account.MID IN ").append(userListMain).append(")");
		}

		if (cond.getProcessDefinitionNumber() != null)
		{
			sql.append(" AND proc.prc_no = ? ", cond.getProcessDefinitionNumber());
		}
		if (cond.getBoolean("onlyRootProcess", false))
		{
			sql.append(" AND NOT EXISTS (SELECT 1 FROM TBL_WF_SUBPROCESS sub WHERE sub.ISUB_PRC_ID = iprc.IPRC_ID)");
		}
		return sql;
	}

	/**
	 * 全体の処理画面のWHERE句を設定する
	 */
	private String everyoneWorkSQL(Account user, SearchCondition cond) {
		// Returns FROM and WHERE for the all-users list. Running means WAITING activities of
		// WORKING processes; otherwise FINISHED, BROKEN and ABORTED processes with their
		// definitions. With instanceAdmin only definitions granting role type 4 to the user or a
		// superior are kept. Those ids are written literally through makeUserListSQL, so the text
		// needs no binds.
		String sql = "";

		if (cond.getBoolean("running") == true)
		{
			sql = " FROM TBL_WF_IACTV iactv,TBL_WF_IPRC iprc, TBL_WF_DEF_PRC proc, TBL_WF_DEF_ACTV actv ";
			sql += " WHERE iprc.IPRC_ID= iactv.IPRC_ID ";
			sql += " AND iprc.DEF_PRC_ID= proc.DEF_PRC_ID ";
			sql += " AND iprc.IPRC_STATUS = 'WORKING' ";
			sql += " AND actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID ";
			sql += " AND iactv.IACTV_STATUS = 'WAITING'";
		} else
		{
			sql = " FROM TBL_WF_IPRC iprc,TBL_WF_DEF_PRC proc ";
			sql += " WHERE proc.DEF_PRC_ID = iprc.DEF_PRC_ID ";
			sql += " AND iprc.IPRC_STATUS IN ('FINISHED','BROKEN','ABORTED') ";
		}

		// instanceadmin
		if (cond.getBoolean("instanceAdmin"))
		{
			String listString = makeUserListSQL(user);

			sql += " AND exists (  SELECT * FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account ";
			sql += " WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID AND account.ROLE_TYPE = '4' ";
			sql += " AND account.MID IN " + listString + "  )";
		}
		return sql;
	}
	/**
	 * 自分の処理済みのWHERE句を設定する
	 */
	private String myDoneWorkListSQL(Account user, SearchCondition cond) {
		// Executed-work text for one executor; its only placeholder is IEXEC_EXECUTOR = ?, which
		// callers bind to the user's id. The type code is a comma list of quoted codes, each
		// compared exactly, so it must not contain spaces. 'COMMENT' alone gives only comment
		// rows. A list holding 'COMMENT' and others gives execution rows plus comment rows. A list
		// without it gives TBL_WF_IEXEC alone. A blank code gives both kinds of rows with no type
		// filter.
		boolean includeComment = false;
		boolean onlyComment = false;
		String typeCodeString = cond.getExecutingTypeCode();
		if (!StringUtils.isBlank( typeCodeString))
		{
			String[] typeCodes = typeCodeString.split(",");
			for (String typeCode : typeCodes)
			{
				if ("'COMMENT'".equals(typeCode))
				{
					includeComment =true;
					if (typeCodes.length==1)
					{
						onlyComment=true;
					}
					break;
				}

			}
		}else
		{
			includeComment =true;
			onlyComment=false;
		}

		String execSql ="";
		if (includeComment)
		{
			// Comment rows are reshaped into the execution-row columns so they load as
			// WfStartedExecutingRow. ASK rows name the commenter as source account. ANSWER rows
			// take the source from the FINISHED commenter request with the same activity, row and
			// commenter. IEXEC_DATA holds ASK or ANSWER, and IEXEC_TYPE is COMMENT.
			String commmentSql="SELECT icomment.COMMENT_ID IEXEC_ID, icomment.IACTV_ID IACTV_ID, icomment.IEXEC_ROWNUM IEXEC_ROWNUM, " +
							"icomment.ICOMMENTER IEXEC_EXECUTOR, icomment.ICOMMENT IEXEC_COMMENT, " +
							"icomment.ICOMMENT_DATE IEXEC_EXEC_DATE, icomment.ICOMMENTER IEXEC_SRC_ACCOUNT, ";
			commmentSql += "'ASK' IEXEC_DATA, 'COMMENT' IEXEC_TYPE \n "+
							"FROM TBL_WF_ICOMMENT icomment \n "+
							"WHERE icomment.ICOMMENT_TYPE='ASK' \n";
			commmentSql+=" UNION ALL \n";
			commmentSql+="SELECT icomment.COMMENT_ID IEXEC_ID, icomment.IACTV_ID IACTV_ID, icomment.IEXEC_ROWNUM IEXEC_ROWNUM, " +
							"icomment.ICOMMENTER IEXEC_EXECUTOR, icomment.ICOMMENT IEXEC_COMMENT, " +
							"icomment.ICOMMENT_DATE IEXEC_EXEC_DATE, commenters.EXECUTOR_MID IEXEC_SRC_ACCOUNT, ";
			commmentSql += "'ANSWER' IEXEC_DATA, 'COMMENT' IEXEC_TYPE \n "+
							"FROM TBL_WF_ICOMMENT icomment , TBL_WF_WORKLIST_COMMENTERS commenters \n "+
							"WHERE icomment.IACTV_ID=commenters.IACTV_ID and icomment.IEXEC_ROWNUM=commenters.EXEC_ROWNUM  and icomment.ICOMMENTER = commenters.COMMENTER_MID  and commenters.COMMENT_STATUS='FINISHED' and icomment.ICOMMENT_TYPE='ANSWER'";
			if (!onlyComment)
			{
				// UNION ALL pairs columns by position, so TBL_WF_IEXEC's column order must match
				// the aliases listed in the comment SELECTs.
				execSql ="(SELECT * FROM TBL_WF_IEXEC UNION ALL "+
				commmentSql+")";

			}else
			{
				execSql ="("+commmentSql+")";
			}
		}else
		{
			execSql = "TBL_WF_IEXEC";
		}


		String sql = "";
		sql = " FROM "+execSql+" iexec, " +
			"TBL_WF_IACTV iactv, TBL_WF_DEF_ACTV actv, " +
			"TBL_WF_IPRC iprc, TBL_WF_DEF_PRC proc ";
		sql += " WHERE actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID ";
		sql += " AND iexec.IACTV_ID = iactv.IACTV_ID ";
		sql += " AND iactv.IACTV_STATUS IN ('FINISHED','WAITING') ";
		sql += " AND iexec.IEXEC_EXECUTOR = ? ";
		// The type filter also applies to comment rows, whose type is COMMENT, so they remain only
		// when 'COMMENT' is in the list.
		if (!StringUtils.isBlank(cond.getExecutingTypeCode()))
		{
			sql += " AND iexec.IEXEC_TYPE IN (" + cond.getExecutingTypeCode() + ")";
		}
		sql += " AND iprc.IPRC_ID= iactv.IPRC_ID ";
		sql += " AND iprc.DEF_PRC_ID= proc.DEF_PRC_ID ";
		if (cond.getProcessDefinitionNumber() != null)
		{
			sql += " AND proc.PRC_NO = " + cond.getProcessDefinitionNumber();
		}
		// ステータス確認
		if (StringUtils.isNotBlank(cond.getString("status")))
		{
			sql += " AND iprc.IPRC_STATUS IN ("+cond.getString("status")+")";
		}

		return sql;
	}


	/**
	 * 処理履歴リストのWHERE句を設定する
	 */
	private String historyListSQL(Account user, SearchCondition cond) {
		// FROM and WHERE for the history of one process: its FINISHED activities, and its WAITING
		// activities that have an execution row with an executor. These are left-joined to the
		// process's execution rows that have a non-null executor. The process id is written into
		// the text, so there are no binds; a finished activity with no such row gets a null iexec.
		String sql = "";

		sql =  " FROM TBL_WF_IACTV iactv LEFT OUTER JOIN ";
		sql += "(SELECT * FROM TBL_WF_IEXEC WHERE IEXEC_EXECUTOR IS NOT NULL ";
		sql += "AND exists (SELECT * FROM TBL_WF_IACTV ";
		sql += "            WHERE TBL_WF_IACTV.IACTV_ID=TBL_WF_IEXEC.IACTV_ID";
		sql += "              AND TBL_WF_IACTV.IPRC_ID = " + cond.getProcessInstanceId() + " )) iexec";
		sql += " ON (iactv.IACTV_ID = iexec.IACTV_ID),";
		sql += " TBL_WF_DEF_ACTV actv ";
		sql += " WHERE actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID ";
		sql += " AND (iactv.IACTV_STATUS = 'FINISHED' ";
		sql += "      OR (iactv.IACTV_STATUS = 'WAITING' ";
		sql += "          AND exists ";
		sql += "          (SELECT * FROM TBL_WF_IEXEC WHERE IEXEC_EXECUTOR IS NOT NULL AND iactv.IACTV_ID=TBL_WF_IEXEC.IACTV_ID)";
		sql += "         ) )";
		sql += " AND iactv.IPRC_ID = " + cond.getProcessInstanceId();
		return sql;
	}

	/**
	 * 実行履歴リストのWHERE句を設定する
	 */
	private String historyExecListSQL(Account user, SearchCondition cond) {
		// FROM and WHERE for the execution history of one process. The inner activity set keeps
		// finished activities with no execution rows, waiting activities when waitingActv is set,
		// and any activity with an executed row of the listed types. The left join brings executed
		// rows of those types and, when waitingActv is set, rows that have no executor yet.
		String sql = "";
		String sqlIactv="";
		sqlIactv ="SELECT * FROM TBL_WF_IACTV WHERE ";
		sqlIactv +=" IPRC_ID = "+ cond.getProcessInstanceId() +" ";
		// Robots are recognized by ACTV_TYPE equal to the class name of WfActivity_SimpleRobot or
		// WfActivity_CreateDocumentRobot; a missing showRobot counts as false, so robots are
		// dropped.
		if (cond.getBoolean("showRobot")==null || !cond.getBoolean("showRobot") )
		{
			sqlIactv+="AND not exists (SELECT * FROM TBL_WF_DEF_ACTV WHERE ";
			sqlIactv+="          TBL_WF_DEF_ACTV.DEF_ACTV_ID = TBL_WF_IACTV.DEF_ACTV_ID ";
			sqlIactv+="          AND (TBL_WF_DEF_ACTV.ACTV_TYPE ='"+WfActivity_SimpleRobot.class.getName()+"'";
			sqlIactv+="               OR TBL_WF_DEF_ACTV.ACTV_TYPE ='"+WfActivity_CreateDocumentRobot.class.getName()+"') )";
		}
		sqlIactv+="      AND ((IACTV_STATUS = 'FINISHED' AND not exists (SELECT * FROM TBL_WF_IEXEC WHERE TBL_WF_IACTV.IACTV_ID=TBL_WF_IEXEC.IACTV_ID)) ";
		if (cond.getBoolean("waitingActv") )
		{
			sqlIactv+="      OR (IACTV_STATUS = 'WAITING' ) ";
		}
		sqlIactv += "          OR exists (SELECT * FROM TBL_WF_IEXEC WHERE IEXEC_EXECUTOR IS NOT NULL AND TBL_WF_IACTV.IACTV_ID=TBL_WF_IEXEC.IACTV_ID ";
		if (!StringUtils.isBlank(cond.getExecutingTypeCode()))
		{
			sqlIactv +="           AND TBL_WF_IEXEC.IEXEC_TYPE IN (" + cond.getExecutingTypeCode() + ")";
		}
		sqlIactv +="                     ) )";
		sql =  " FROM (" +  sqlIactv + ") iactv LEFT OUTER JOIN ";
		sql += "(SELECT * FROM TBL_WF_IEXEC ";
		sql += " WHERE IACTV_ID IN (SELECT IACTV_ID FROM TBL_WF_IACTV WHERE IPRC_ID = " + cond.getProcessInstanceId() + ") ";
		sql += " AND ( (IEXEC_EXECUTOR IS NOT NULL ";
		if (!StringUtils.isBlank(cond.getExecutingTypeCode()))
		{
			sql += " AND IEXEC_TYPE IN (" + cond.getExecutingTypeCode() + ") ";
		}
		sql +=" ) ";
		if (cond.getBoolean("waitingActv") )
		{
			sql+="      OR (IEXEC_EXECUTOR IS NULL ) ";
		}
		sql +=" ) ) iexec ON (iactv.IACTV_ID = iexec.IACTV_ID),";
		sql += " TBL_WF_DEF_ACTV actv ";
		sql += " WHERE actv.DEF_ACTV_ID = iactv.DEF_ACTV_ID ";
		return sql;
	}

	/**
	 * Paged all-users list. Running lists give four-entity rows of process, definition, activity
	 * and activity definition; other lists give two-entity rows of process and definition. Sorting
	 * and paging follow getWorkList, except that no tie-break column is added and the count runs
	 * on the same WHERE text with no binds.
	 */
	public List<Object[]> everyoneWorkList(Account user, SearchCondition cond, SortBean sort, PageBean page) throws SQLException {

		Session session = getSession();
		try
		{
		String whereSql = everyoneWorkSQL(user, cond);

		String sql = "";
		if (cond.getBoolean("running"))
		{
			sql = "SELECT /*+ ordered */ {iprc.*},{proc.*},{iactv.*},{actv.*} " + whereSql;
			if (restrictJavaSort.contains(sort.getKey()))
			{
				List result = session.createSQLQuery(sql)
					.addEntity("iprc", WfStartedProcess.class)
					.addEntity("proc", WfProcessDefinition.class)
					.addEntity("iactv", WfStartedActivity.class)
					.addEntity("actv",  WfActivityDefinition.class)
					.list();
				if ("tbl_wf_worklist_accounts.owner_mid".equals(sort.getKey()))
				{
					result = SortUtil.sortDBResutl(result, sort, 2);
				} else
				{
					result = SortUtil.sortDBResutl(result, sort, 0);
				}
				page.setRecordCount(result.size());
				return result.subList(page.getFirstIndex() - 1, page.getEndIndex());
			}

			sql += " ORDER BY ";
			if (sort.getKey().equals("tbl_wf_iprc.iprc_status"))
			{
				// The CASE ranks statuses so that ascending order shows WORKING (0), then FINISHED
				// (1), BROKEN (2) and every other status (3).
				sql += " case iprc.iprc_status when 'WORKING' then 0 when 'FINISHED' then 1 when 'BROKEN' then 2 else 3 end ";
			} else if (sort.getKey().equals("tbl_wf_iprc.iprc_title"))
			{
				sql += SqlUtil.concat(" ", "iprc.iprc_title", "iactv.iactv_title");
			} else
			{
				sql += getSortKey(sort);
			}



			sql += (sort.getOrder() == 1) ? " ASC " : " DESC ";

			SQLQuery query = session.createSQLQuery(sql)
				.addEntity("iprc", WfStartedProcess.class)
				.addEntity("proc", WfProcessDefinition.class)
				.addEntity("iactv", WfStartedActivity.class)
				.addEntity("actv",  WfActivityDefinition.class);

			query.setFirstResult(page.getFirstIndex() - 1);
			query.setMaxResults(page.getNumberPerPage());

			int recordCount = countRecord(whereSql);
			page.setRecordCount(recordCount);
			if (recordCount > 0)
			{
				return query.list();
			} else
			{
				return new ArrayList<Object[]>();
			}
		} else
		{
			sql = "SELECT /*+ ordered */ {iprc.*},{proc.*} " + whereSql;
			if (restrictJavaSort.contains(sort.getKey()))
			{
				List result = session.createSQLQuery(sql).addEntity("iprc", WfStartedProcess.class).addEntity("proc", WfProcessDefinition.class).list();
				result = SortUtil.sortDBResutl(result, sort, 0);
				page.setRecordCount(result.size());
				return result.subList(page.getFirstIndex() - 1, page.getEndIndex());
			}

			sql += " ORDER BY ";
			if (sort.getKey().equals("tbl_wf_iprc.iprc_status"))
			{
				sql += " case iprc.iprc_status when 'WORKING' then 0 when 'FINISHED' then 1 when 'BROKEN' then 2 else 3 end ";
			} else
			{
				sql += getSortKey(sort);
			}
			sql += (sort.getOrder() == 1) ? " ASC " : " DESC ";

			SQLQuery query = session.createSQLQuery(sql).addEntity("iprc", WfStartedProcess.class).addEntity("proc", WfProcessDefinition.class);

			query.setFirstResult(page.getFirstIndex() - 1);
			query.setMaxResults(page.getNumberPerPage());

			int recordCount = countRecord(whereSql);
			page.setRecordCount(recordCount);
			if (recordCount > 0)
			{
				return query.list();
			} else
			{
				return new ArrayList<Object[]>();
			}
		}
		} finally
		{
			session.close();
		}
	}

	/**
	 * Paged list of the user's own executed work, as rows of activity definition, execution row,
	 * activity, process definition and process. The single placeholder from myDoneWorkListSQL is
	 * bound at position 0 on the page query and, through a QueryBuilder, on the count. The
	 * Java-sort path sorts on element 0, the activity definition.
	 */
	public List<Object[]> myDoneWorkList(Account user, SearchCondition cond, SortBean sort, PageBean page) throws SQLException {
		Session session = getSession();
		try
		{
		String whereSql = myDoneWorkListSQL(user, cond);
		String sql = "SELECT /*+ ordered */ {actv.*},{iexec.*},{iactv.*},{proc.*},{iprc.*} " + whereSql;
		if (restrictJavaSort.contains(sort.getKey()))
		{
			List result = session.createSQLQuery(sql)
				.addEntity("actv", WfActivityDefinition.class)
				.addEntity("iexec", WfStartedExecutingRow.class)
				.addEntity("iactv",  WfStartedActivity.class)
				.addEntity("proc",  WfProcessDefinition.class)
				.addEntity("iprc",  WfStartedProcess.class)
				.setInteger(0, user.getId())
				.list();
			result = SortUtil.sortDBResutl(result, sort, 0);
			page.setRecordCount(result.size());
			return result.subList(page.getFirstIndex() - 1, page.getEndIndex());
		}

		sql += " ORDER BY ";
		sql += getSortKey(sort);
		sql += (sort.getOrder() == 1) ? " ASC " : " DESC ";

		SQLQuery query = session.createSQLQuery(sql)
			.addEntity("actv", WfActivityDefinition.class)
			.addEntity("iexec", WfStartedExecutingRow.class)
			.addEntity("iactv",  WfStartedActivity.class)
			.addEntity("proc",  WfProcessDefinition.class)
			.addEntity("iprc",  WfStartedProcess.class);
		query.setInteger(0, user.getId());
		query.setFirstResult(page.getFirstIndex() - 1);
		query.setMaxResults(page.getNumberPerPage());

		int recordCount = countRecord(new QueryBuilder(whereSql, user.getId()));
		page.setRecordCount(recordCount);
		if (recordCount > 0)
		{
			return query.list();
		} else
		{
			return new ArrayList<Object[]>();
		}
		} finally
		{
			session.close();
		}
	}

	/**
	 * ソートの必要な処理履歴リストを取得する
	 */
	public List<Object[]> historyList(Account user, SearchCondition cond, SortBean sort) throws SQLException {

		// Loads the whole history of one process, fills in execution rows that the query cannot
		// supply, and sorts in Java; the ORDER BY only sets the starting order by activity id. The
		// session is closed before returning.
		Session session = getSession();
		try
		{
		String whereSql = historyListSQL(user, cond);

		String sql = "";
		sql = "SELECT /*+ ordered */ {actv.*},{iexec.*},{iactv.*} " + whereSql;

		sql += " ORDER BY ";
		if (sort.getOrder() == 1)
		{
			sql += "iactv.IACTV_ID ASC";
		} else
		{
			sql += "iactv.IACTV_ID DESC";
		}

		List<Object[]> result = session.createSQLQuery(sql)
			.addEntity("actv", WfActivityDefinition.class)
			.addEntity("iexec", WfStartedExecutingRow.class)
			.addEntity("iactv",  WfStartedActivity.class)
			.list();

		WfStartedProcess iprc = getStartedProcessInfo(session, cond.getProcessInstanceId());

		List<Object[]> result2 = new ArrayList<Object[]>();
		for (Object[] o : result)
		{
			// Start and End activities get their titles set to Start and End and an execution row
			// built from the process. The start row carries start date, starter and comment, and
			// the end row only the end date. Robot activities get a row dated with the activity's
			// end date.
			WfActivityDefinition elementDef = (WfActivityDefinition)o[0];
			if (WfIndividualActivityUtil.isType(elementDef, WfActivity_Start.class))
			{
				elementDef.setTitle("Start");

				WfStartedExecutingRow iexec = new WfStartedExecutingRow();
				iexec.setExecDate(iprc.getStartDate());
				iexec.setExecutor(iprc.getStarter().getId());
				iexec.setComment(iprc.getComment());
				o[1] = iexec;

			} else if (WfIndividualActivityUtil.isType(elementDef, WfActivity_End.class))
			{
				elementDef.setTitle("End");

				WfStartedExecutingRow iexec = new WfStartedExecutingRow();
				iexec.setExecDate(iprc.getEndDate());
				o[1] = iexec;

			} else if (WfIndividualActivityUtil.isRobotType(elementDef))
			{
				WfStartedExecutingRow row = new WfStartedExecutingRow();
				o[1] = row;
				WfStartedActivity iactv = (WfStartedActivity)o[2];
				row.setExecDate(iactv.getEndDate());
			}

			// Rows still without an execution row, that is finished non-robot activities nobody
			// executed, are dropped.
			if (o[1] != null)
			{
				result2.add(o);
			}
		}

		// Title sorting uses element 0, the activity definition; every other key uses element 1,
		// the execution row.
		if (sort.getKey().equals("tbl_wf_def_actv.actv_title"))
		{
			result = SortUtil.sortDBResutl(result2, sort, 0);

		} else
		{
			result = SortUtil.sortDBResutl(result2, sort, 1);
		}
		return result;
		} finally
		{
			session.close();
		}

	}

	/**
	 * Builds the execution history of one process the way historyList does, with two differences.
	 * A robot activity that is not finished is dated by its start date. Any other unfinished
	 * activity with no execution row gets a row carrying a far-future date.
	 */
	public List<Object[]> historyExecList(Account user, final SearchCondition cond, final SortBean sort) throws SQLException {

		// Not closed here: the callers (WorkflowHistoryItem, the history Excel export) read the rows' lazy
		// associations after this returns.
		Session session = getSession();
		String whereSql = historyExecListSQL(user, cond);
		String sql = "";
		sql = "SELECT /*+ ordered */ {actv.*},{iexec.*},{iactv.*} " + whereSql;

		sql += " ORDER BY ";
		if (sort.getOrder() == 1)
		{
			sql += "iactv.IACTV_ID ASC";
		} else
		{
			sql += "iactv.IACTV_ID DESC";
		}



		List<Object[]> result2 = session.createSQLQuery(sql)
			.addEntity("actv", WfActivityDefinition.class)
			.addEntity("iexec", WfStartedExecutingRow.class)
			.addEntity("iactv",  WfStartedActivity.class)
			.list();

		List<Object[]> result = new ArrayList<Object[]>();


		WfStartedProcess iprc = getStartedProcessInfo(session, cond.getProcessInstanceId());

		for (Object[] o : result2)
		{
			WfActivityDefinition elementDef = (WfActivityDefinition)o[0];
			if (WfIndividualActivityUtil.isType(elementDef, WfActivity_Start.class))
			{
				elementDef.setTitle("Start");

				WfStartedExecutingRow iexec = new WfStartedExecutingRow();
				iexec.setExecDate(iprc.getStartDate());
				iexec.setExecutor(iprc.getStarter().getId());
				iexec.setComment(iprc.getComment());
				o[1] = iexec;

			} else if (WfIndividualActivityUtil.isType(elementDef, WfActivity_End.class))
			{
				elementDef.setTitle("End");

				WfStartedExecutingRow iexec = new WfStartedExecutingRow();
				iexec.setExecDate(iprc.getEndDate());
				o[1] = iexec;

			} else if (WfIndividualActivityUtil.isRobotType(elementDef))
			{
				WfStartedExecutingRow row = new WfStartedExecutingRow();
				o[1] = row;
				WfStartedActivity iactv = (WfStartedActivity)o[2];
				if (iactv.isFinished())
				{
					row.setExecDate(iactv.getEndDate());
				} else
				{
					row.setExecDate(iactv.getStartDate());
				}
			} else if (o[1]==null && ! ((WfStartedActivity)o[2]).getStatus().equals(WfStartedActivity.StartedActivityStatus.FINISHED))
			{
				// 未処理のものは最後に並ぶようにする
				WfStartedExecutingRow row = new WfStartedExecutingRow();
				// Compared as text, 9999-12-31 00:00:00 comes after any real date written in the
				// same form, so in ascending order unprocessed activities come last.
				row.setExecDate("9999-12-31 00:00:00");
				o[1] = row;

			}

			if (o[1] != null)
			{
				result.add(o);
			}
		}

		if (sort.getKey().equals("tbl_wf_def_actv.actv_title"))
		{
			// When the key is the activity title, this comparator orders by execution date and
			// multiplies the result by sort.getOrder(). A value of 1 keeps ascending, -1 reverses
			// it, and 0 makes every pair equal, which leaves the list order unchanged.
			Collections.sort(result,new Comparator<Object[]>()
			{
			    public int compare(Object[] arg0, Object[] arg1) {
			    	CompareToBuilder builder = new CompareToBuilder();
			        WfStartedExecutingRow row0 = (WfStartedExecutingRow)arg0[1];
			        WfStartedExecutingRow row1 = (WfStartedExecutingRow)arg1[1];
			        int result = builder.append(row0.getExecDate(),row1.getExecDate()).toComparison();
			        return result * sort.getOrder();
				}
			});
		} else
		{
			result = SortUtil.sortDBResutl(result, sort, 1);
		}
		return result;

	}

	/**
	 * Each countRecord overload wraps the given FROM and WHERE text in SELECT COUNT(*), runs it in
	 * a session of its own closed in finally, and converts the Number result to int. This one
	 * binds nothing, the next uses bindWorkListParameters, and the QueryBuilder one binds its
	 * stored values through HibernateUtil.
	 */
	private int countRecord(String whereSql)
	{
		String sql = "SELECT COUNT(*) " + whereSql;
		Session session = getSession();
		try
		{
			SQLQuery query = session.createSQLQuery(sql);
			Object obj = query.uniqueResult();
			return ((Number)obj).intValue();
		} finally
		{
			session.close();
		}
	}

	private int countRecord(String whereSql, List<Object> binds)
	{
		String sql = "SELECT COUNT(*) " + whereSql;
		Session session = getSession();
		try
		{
			SQLQuery query = session.createSQLQuery(sql);
			bindWorkListParameters(query, binds);
			Object obj = query.uniqueResult();
			return ((Number)obj).intValue();
		} finally
		{
			session.close();
		}
	}

	private int countRecord(QueryBuilder whereSql)
	{
		String sql = "SELECT COUNT(*) " + whereSql.getSQL();
		Session session = getSession();
		try
		{
			SQLQuery query = session.createSQLQuery(sql);
			HibernateUtil.bindParameters(query, Arrays.asList(whereSql.getBinds()));
			Object obj = query.uniqueResult();
			return ((Number)obj).intValue();
		} finally
		{
			session.close();
		}
	}

// ----------------
//  管理画面と一括削除
// ----------------
	public List<Long> getSubProcessIds(DatabaseSession db, List<Long> processInsIds)
		throws SQLException
	{
		// Returns the ids of subprocesses recorded under any of the given root ids. WhereinClipper
		// writes the IN condition for IROOT_PRC_ID into sql and its values into binds.
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		StringBuilder sql = new StringBuilder("SELECT ISUB_PRC_ID FROM TBL_WF_SUBPROCESS WHERE ");
		List<Object> binds = new ArrayList<Object>();
		WhereinClipper.singleton.makeSQL(processInsIds, "IROOT_PRC_ID", sql, binds);
		return q.<List<Long>>query(sql.toString(), ImprovedScalarListHandler.longListHandler, binds
			.toArray());
	}

	/**
	 * True when at least one given id is recorded as a subprocess. The row limit is LIMIT 1 on
	 * MySQL and ROWNUM < 2 otherwise, chosen from the connection.
	 */
	public boolean hasSubProcess(DatabaseSession db, List<Long> processInsIds) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM TBL_WF_SUBPROCESS WHERE ");
		List<Object> binds = new ArrayList<Object>();
    	WhereinClipper.singleton.makeSQL(processInsIds, "ISUB_PRC_ID", sql, binds);
    	sql.append(DatabaseSessionJDBC.isMysql(db.getConnection()) ? " LIMIT 1" : " AND ROWNUM < 2");
    	return q. <Integer>query(sql.toString(), ImprovedScalarHandler.integerHandler, binds.toArray())
    		.intValue() > 0;
	}

	/**
	 * Builds one map per requested process for the bulk delete confirmation, newest id first. The
	 * keys are id, defTitle, subCount (the subprocesses recorded under it as root), title,
	 * starter, startDate, endDate and status.
	 */
	public List<Map<String, Object>> getProcessListForBulkDeleteConfirm(
		DatabaseSession db, List<Long> processInsIds) throws SQLException
	{
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT iprc.IPRC_ID, PROC.PRC_TITLE");
		//サブプロセス数
		sql.append(",(SELECT COUNT(1) FROM TBL_WF_SUBPROCESS WHERE IROOT_PRC_ID = iprc.IPRC_ID) SUBCOUNT");
		sql.append(",iprc.IPRC_TITLE, iprc.IPRC_STARTER, iprc.START_DATE, iprc.END_DATE, iprc.IPRC_STATUS");
		sql.append(" FROM TBL_WF_IPRC iprc JOIN TBL_WF_DEF_PRC PROC ON PROC.DEF_PRC_ID = iprc.DEF_PRC_ID");
		sql.append(" WHERE ");
		List<Object> binds = new ArrayList<Object>();
    	WhereinClipper.singleton.makeSQL(processInsIds, "iprc.IPRC_ID", sql, binds);
		sql.append(" ORDER BY  iprc.iprc_id DESC");

		return q.query(sql.toString(), new ResultSetHandler<List<Map<String, Object>>>() {
			public List<Map<String, Object>> handle(ResultSet rset) throws SQLException {
				List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
				while (rset.next()) {
					Map<String, Object> line = new HashMap<String, Object>();
					line.put("id", rset.getLong("IPRC_ID"));
					line.put("defTitle", rset.getString("PRC_TITLE"));
					line.put("subCount", rset.getInt("SUBCOUNT"));
					line.put("title", rset.getString("IPRC_TITLE"));
					try
					{
						// A starter that cannot be loaded leaves the starter key out of the map
						// instead of failing the whole list.
						line.put("starter", Application.getHibikiApplication().getAccountManager()
							.getAccountInstance(rset.getInt("IPRC_STARTER")));
					} catch (Exception e)
					{
						// 申請者が取得できない場合は設定しない
					}
					line.put("startDate", rset.getString("START_DATE"));
					line.put("endDate", rset.getString("END_DATE"));
					line.put("status", rset.getString("IPRC_STATUS"));
					result.add(line);
				}
				return result;
			}
		}, binds.toArray());
	}


	/**
	 * Uses the same FROM and WHERE as searchApplication but selects only process ids over JDBC. In
	 * the running shape a process with several waiting activities yields its id several times.
	 */
	public List<Long> searchApplicationIds(
		DatabaseSession db, Account user, SearchCondition cond)
		throws SQLException
	{
		QueryBuilder whereSql = searchApplicationSQL(user, cond);
		String sql = "SELECT iprc.IPRC_ID " + whereSql.getSQL();
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		return q.query(sql, ImprovedScalarListHandler.longListHandler, whereSql.getBinds());
	}

	/**
	 * Paged application search over the shapes of searchApplicationSQL; the session is closed
	 * before returning. The binds travel inside the QueryBuilder, and the count reuses the same
	 * whereSql builder, so the page and the count see identical conditions.
	 */
	public List<Object[]> searchApplication(Account user, SearchCondition cond, SortBean sort, PageBean page) {
		Session session = getSession();
		try
		{
		QueryBuilder whereSql = searchApplicationSQL(user, cond);

		// uniqueを保証するためのキー
		String uniqueSortKey = "iprc.iprc_id";

		if (cond.getBoolean("running"))
		{
			if (restrictJavaSort.contains(sort.getKey()))
			{
				QueryBuilder sql = new QueryBuilder("SELECT /*+ ordered */ {iprc.*},{proc.*},{iactv.*},{actv.*} ", new Object[0]).append(whereSql);
				List result = HibernateUtil.createSQLQuery(session, sql)
					.addEntity("iprc", WfStartedProcess.class)
					.addEntity("proc", WfProcessDefinition.class)
					.addEntity("iactv", WfStartedActivity.class)
					.addEntity("actv",  WfActivityDefinition.class)
					.list();

				if ("tbl_wf_worklist_accounts.owner_mid".equals(sort.getKey()))
				{
					result = SortUtil.sortDBResutl(result, sort, 2);
				} else
				{
					result = SortUtil.sortDBResutl(result, sort, 0);
				}
				page.setRecordCount(result.size());
				return result.subList(page.getFirstIndex() - 1, page.getEndIndex());
			}

			// Unlike getSortKey this mapping has no iexec case, since the running shape joins no
			// execution table.
			String strSortKey = sort.getKey()
				.replaceFirst("tbl_wf_def_prc", "proc")
				.replaceFirst("tbl_wf_iprc", "iprc")
				.replaceFirst("tbl_wf_iactv", "iactv")
				.replaceFirst("tbl_wf_def_actv", "actv");

			QueryBuilder sql = new QueryBuilder("SELECT {iprc.*},{proc.*},{iactv.*},{actv.*} ", new Object[0])
				.append(whereSql);
			sql.append(" ORDER BY ");
			if (strSortKey.equals("iprc.iprc_status"))
			{
				sql.append(" case iprc.iprc_status when 'WORKING' then 0 when 'FINISHED' then 1 when 'BROKEN' then 2 else 3 end ", new Object[0]);
			} else if (sort.getKey().equals("tbl_wf_iactv.iactv_start_date") || uniqueSortKey.equalsIgnoreCase(sort.getKey()))
			{
				// Arrival-date sorting and sorting on the process id itself add no tie-break
				// column; every other key is followed by iprc.iprc_id through SqlUtil.concat.
				sql.append(strSortKey , new Object[0]);
			} else
			{
				sql.append(SqlUtil.concat(" ", strSortKey, uniqueSortKey) , new Object[0]);
			}

			sql.append(sort.getOrder() == 1 ? " ASC " : " DESC ", new Object[0]);

			SQLQuery query = HibernateUtil.createSQLQuery(session, sql)
				.addEntity("iprc", WfStartedProcess.class)
				.addEntity("proc", WfProcessDefinition.class)
				.addEntity("iactv", WfStartedActivity.class)
				.addEntity("actv",  WfActivityDefinition.class);

			query.setFirstResult(page.getFirstIndex() - 1);
			query.setMaxResults(page.getNumberPerPage());

			int recordCount = countRecord(whereSql);
			page.setRecordCount(recordCount);
			if (recordCount > 0)
			{
				return query.list();
			} else
			{
				return new ArrayList<Object[]>();
			}
		} else
		{
			if (restrictJavaSort.contains(sort.getKey()))
			{
				QueryBuilder sql = new QueryBuilder("SELECT /*+ ordered */ {iprc.*},{proc.*} ", new Object[0])
					.append(whereSql);
				List result = HibernateUtil.createSQLQuery(session, sql)
					.addEntity("iprc", WfStartedProcess.class)
					.addEntity("proc", WfProcessDefinition.class)
					.list();
				result = SortUtil.sortDBResutl(result, sort, 0);
				page.setRecordCount(result.size());
				return result.subList(page.getFirstIndex() - 1, page.getEndIndex());
			}

			String strSortKey = getSortKey(sort);

			QueryBuilder sql = new QueryBuilder();
			if (strSortKey.equals("iprc.end_date"))
			{
				// Sorting by end date adds null_sort_val, which is 1 when END_DATE is set and 0
				// when it is null, and orders on it descending first. Processes with an end date
				// therefore come before those without, whatever direction was chosen.
				sql.append("SELECT /*+ ordered */ {iprc.*},{proc.*} " +
					",case when " + strSortKey + " is null then 0 else 1 end as null_sort_val ", new Object[0])
				.append(whereSql);
				sql.append(" ORDER BY null_sort_val desc, ", new Object[0]);
			} else
			{
				sql.append("SELECT /*+ ordered */ {iprc.*},{proc.*} ", new Object[0])
					.append(whereSql);
				sql.append( " ORDER BY  ", new Object[0]);
			}
			if (strSortKey.equals("iprc.iprc_status"))
			{
				sql.append(" case iprc.iprc_status when 'WORKING' then 0 when 'FINISHED' then 1 when 'BROKEN' then 2 else 3 end ", new Object[0]);
			} else if (sort.getKey().equals("tbl_wf_iprc.start_date") || uniqueSortKey.equalsIgnoreCase(sort.getKey()))
			{
				sql.append(strSortKey, new Object[0]);
			} else
			{
				sql.append(SqlUtil.concat(" ", strSortKey, uniqueSortKey), new Object[0]);
			}
			sql.append(sort.getOrder() == 1 ? " ASC " : " DESC ", new Object[0]);

			SQLQuery query = HibernateUtil.createSQLQuery(session, sql)
				.addEntity("iprc", WfStartedProcess.class)
				.addEntity("proc", WfProcessDefinition.class);

			query.setFirstResult(page.getFirstIndex() - 1);
			query.setMaxResults(page.getNumberPerPage());

			int recordCount = countRecord(whereSql);
			page.setRecordCount(recordCount);
			if (recordCount > 0)
			{
				return query.list();
			} else
			{
				return new ArrayList<Object[]>();
			}
		}
		} finally
		{
			session.close();
		}

	}

	/**
	 * ユーザーと上位アカウントのId List を作る
	 */
	public static String makeUserListSQL(Account user)
	{
		// Gives a literal list for inlining: user 10 with superiors 3 and 7 yields (10,3,7). If
		// the superior lookup throws, the error is logged and the result is just (10).
		StringBuilder qs = new StringBuilder("(");
		qs.append(user.getId());

		try
		{
			AccountList supers = user.getSuperordinateAccountList(0);
			for (Integer x : supers.getIdList())
			{
				qs.append(",");
				qs.append(x);
			}
		} catch (Exception e)
		{
			log.error("failed to get superordinate accounts for user " + user, e);
		}
		qs.append(")");
		return qs.toString();
	}

	/**
	 * ユーザーと上位アカウントのId List を作る
	 */
	public static String makeUserListSQL(Account user, String fieldname, List<Object> binds)
	{
		// Writes an IN condition on fieldname for the user's superordinate accounts plus the user,
		// and appends the values to binds. If the lookup throws, the error is logged and the text
		// built so far, possibly empty, is returned.
		StringBuilder targetSQL = new StringBuilder();

		try
		{
			AccountList supers = user.getSuperordinateAccountList(0);

			supers.add(user);

			// makeSql
			WhereinClipper.singleton.makeSQL(supers.getIdList(), fieldname, targetSQL, binds);

		} catch (Exception e)
		{
			log.error("failed to get superordinate accounts for user " + user, e);
		}
		return targetSQL.toString();
	}

	/**
	 * ユーザーと上位アカウントのId List を作る
	 */
	public static String makeUserListSQL(AccountList userList, String fieldname, List<Object> binds)
	{
		// Returns null for a null or empty list. Otherwise each account and its superiors go into
		// one IN condition on fieldname, with the values appended to binds. On failure the error
		// is logged and the text built so far is returned.
		if (userList == null || userList.size() == 0)
		{
			return null;
		}

		StringBuilder targetSQL = new StringBuilder();

		try
		{
			AccountList all = new AccountList();
			for (int i = 0; i < userList.size(); i++)
			{
				Account a = userList.getAccount(i);
				all.add(a);
				all.addAll(a.getSuperordinateAccountList(0));
			}
			// makeSql
			WhereinClipper.singleton.makeSQL(all.getIdList(), fieldname, targetSQL, binds);

		} catch (Exception e)
		{
			log.error("failed to get superordinate accounts for user " + userList.getIdList().toString(), e);
		}
		return targetSQL.toString();
	}

	/**
	 * ユーザーと上位アカウントのId List を作る
	 */
	public static QueryBuilder makeUserListQueryBuilder(Account user)
	{
		// Same ids as makeUserListSQL(Account), but as placeholders with binds and the user id
		// first; the earlier example gives (?,?,?) binding 10, 3 and 7.
		QueryBuilder qs = new QueryBuilder("(?",user.getId());

		try
		{
			AccountList supers = user.getSuperordinateAccountList(0);
			for (Integer x : supers.getIdList())
			{
				qs.append(",?",x);
			}
		} catch (Exception e)
		{
			log.error("failed to get superordinate accounts for user " + user, e);
		}
		qs.append(")");
		return qs;
	}

	public List<WfStartedActivity> getProxyWorkList(Session session, Account user)
	{
		return null;
	}

	/**
	 * プロセスインスタンスの操作履歴を取得
	 */
	public List<WfStartedActivity> getOperationHistory(Session session, long processId)
	{
		// Same query as getStartedActivityList: every activity of the process, lowest id first.
		return session.createCriteria(WfStartedActivity.class)
			.add(Restrictions.eq("startedProcess.id", processId))
			.addOrder(Order.asc("id"))
			.list();
	}

	/**
	 * The start, list, search and count methods obtain their sessions here, while the abort and
	 * notification methods call Workflow.getSession directly.
	 */
	Session getSession()
	{
		return Workflow.getSession();
	}

	/**
	 * アクティビティに関連のユーザーに通知を送る（イベントの登録 + WfWorklist_accounts への挙げる）
	 */
	void notifyUsers(Session session, Object waitFor, Class<? extends EntityEvent> event, ActivityRunner listener, Map<Integer, PrincipalAndProxy> waitingUsers)
	{
		//通知を送る
		Events.subscribe(waitFor, event, listener);
		// The subscription is made first, even when no rows follow. One TBL_WF_WORKLIST_ACCOUNTS
		// row is then written, through the caller's session, for each Number[] from each
		// PrincipalAndProxy.getBinds. As the casts require, each array holds a Long activity id,
		// an Integer, and an Integer or null. VALUES (?,?,?) is positional, so it must follow the
		// table's column order.
		if (waitingUsers != null && !waitingUsers.isEmpty())
		{
			List<Number[]> binds  = new ArrayList<Number[]>();
			for (PrincipalAndProxy u : waitingUsers.values())
				binds.addAll(u.getBinds(listener.getStartedActivityId()));
			if (binds.isEmpty())
				return;
			Query q = session.createSQLQuery("insert into TBL_WF_WORKLIST_ACCOUNTS values (?,?,?)");
			for (Number[] o : binds)
			{
				q.setLong(0, (Long)o[0]);
				q.setInteger(1, (Integer)o[1]);
				// A null third value is bound as SQL NULL through setBigInteger, because
				// setInteger takes a primitive int.
				if (o[2] == null)
					q.setBigInteger(2, null);
				else
					q.setInteger(2, (Integer)o[2]);
				q.executeUpdate();
			}
		}
	}

	/**
	 * アクティビティに関連のユーザーに通知を送るのを解除する（イベントの解除 + WfWorklist_accounts の方の削除）
	 */
	void clearNotifications(EntityEvent event, ActivityRunner listener)
	{
		// Removes the subscription for this event's source and class. Then, in a session of its
		// own, it deletes the activity's worklist rows, its WAITING commenter rows and the
		// link-table notifications. Finished commenter rows are kept, and errors from the deletes
		// are logged, not rethrown.
		long activityInsId = listener.getStartedActivityId();
		Events.unsubscribe(event.getSource(), event.getClass(), listener);

		Session session = Workflow.getSession();
		try
		{
			session.createSQLQuery("delete from TBL_WF_WORKLIST_ACCOUNTS where iactv_id = ?").setLong(0, activityInsId).executeUpdate();
			session.createSQLQuery("delete from TBL_WF_WORKLIST_COMMENTERS where iactv_id = ? and COMMENT_STATUS='WAITING'").setLong(0, activityInsId).executeUpdate();
			LinkTables.clearNotifications(session, activityInsId);
		} catch (Exception e)
		{
			log.error("failed to clear notifications for activity: " + activityInsId, e);
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * コメント依頼者以外の関連ユーザーに通知を送るのを解除する（イベントの解除 + WfWorklist_accounts の方の削除）
	 */
	public void clearNotificationsWithoutAskedForCommenter(EntityEvent event, ActivityRunner listener)
	{
		// Same clearing as clearNotifications except that commenter rows are left alone, so
		// pending comment requests survive a principal change.
		long activityInsId = listener.getStartedActivityId();
		//通知を消す
		Events.unsubscribe(event.getSource(), event.getClass(), listener);

		Session session = Workflow.getSession();
		try
		{
			session.createSQLQuery("delete from TBL_WF_WORKLIST_ACCOUNTS where iactv_id = ?").setLong(0, activityInsId).executeUpdate();
			LinkTables.clearNotifications(session, activityInsId);
		} catch (Exception e)
		{
			log.error("failed to clear notifications for activity: " + activityInsId, e);
		}
		finally
		{
			session.close();
		}

	}

	/**
	 * Deletes only the activity's WAITING commenter rows, in a session of its own; errors are
	 * logged.
	 */
	public void clearAskedForCommenter(EntityEvent event, long activityInsId){
		Session session = Workflow.getSession();
		try
		{
			session.createSQLQuery("delete from TBL_WF_WORKLIST_COMMENTERS where iactv_id = ? and COMMENT_STATUS='WAITING'").setLong(0, activityInsId).executeUpdate();
		} catch (Exception e)
		{
			log.error("failed to clear comment asking for activity: " + activityInsId, e);
		}
		finally
		{
			session.close();
		}
	}
	/**
	 * Same deletion, limited to one execution row number of the activity.
	 */
	public void clearAskedForCommenter(EntityEvent event, long activityInsId, int rowNum) {
		Session session = Workflow.getSession();
		try
		{
			session.createSQLQuery("delete from TBL_WF_WORKLIST_COMMENTERS where iactv_id = ? and exec_rownum=? and COMMENT_STATUS='WAITING'").setLong(0, activityInsId).setInteger(1, rowNum).executeUpdate();
		} catch (Exception e)
		{
			log.error("failed to clear comment asking for activity: " + activityInsId, e);
		}
		finally
		{
			session.close();
		}
	}

	/**
	 * プロセスインスタンスのアクティビティが指定ステータスになるまで1秒ごとに確認する
	 *
	 * @param processId
	 * @param status
	 * @param count  確認回数（0以下の場合は5回）
	 * @return 最後に取得したアクティビティ
	 */
	public List<WfStartedActivity> waitForActivities(long processId, WfStartedActivity.StartedActivityStatus status, int count) throws InterruptedException
	{
		// Polls once per second, sleeping before each check, until the first activity of the
		// process in the given status is found or count checks have passed; a count of 0 or less
		// means 5 checks, about five seconds. It reads through the thread's Hibernate session and
		// returns the last list read, which is empty if nothing matched.
		WfStartedProcessManager iman = new WfStartedProcessManager();
		List<WfStartedActivity> activities = null;
		if (count <= 0)
		{
			count = 5;
		}
		for (int i = 0; i < count; i++)
		{
			Thread.sleep(1000);

			Session session = Workflow.getThreadLocalHibernateSession();
			activities = iman.getStartedActivityInfo(session, processId, status);
			if (!activities.isEmpty() && activities.get(0).getStatus() == status)
			{
				break;
			}
		}
		return activities;
	}

	/**
	 * Takes the per-process lock before aborting and always releases it. If the wait is
	 * interrupted, the abort is skipped and only logged, so the caller is not told.
	 */
	public void abortProcess(long processInsId, Account finisher, String reason) {
		Lock lock = getProcessLock(processInsId);
		try {
			lock.lock();
 		} catch (InterruptedException e)
 		{
 			log.error("failed to get lock, skipping event", e);
 			return;
 		}
 		try
 		{
 			abortProcessWithoutLock(processInsId, finisher, reason);
 		} finally
 		{
 			LockManager.unlock(lock);
 		}
	}

	/**
	 * プロセスを強制的に終了する.
	 */
	void abortProcessWithoutLock(long processInsId, Account finisher, String reason) {
		// The caller must hold getProcessLock for this process. In one transaction every WAITING
		// activity is aborted with the same end date and reason, and the process is marked
		// aborted. An aborted event is published with the last activity aborted, or null when none
		// was waiting. After the commit a ProcessEndEvent fires, the search index is updated and
		// child processes are terminated.
		Session session = Workflow.getSession();
		try {
			WfStartedProcess processIns = (WfStartedProcess) session.get(WfStartedProcess.class, processInsId);

			//processが処理中でなければ何もしない
			if (processIns.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING)
				return;

			Transaction transaction = session.beginTransaction();
			String endDate = DateUtil.serializeDate();

			List<WfStartedActivity> list = getStartedActivityInfo(session, processIns.getId(), WfStartedActivity.StartedActivityStatus.WAITING);

			WfStartedActivity activity = null;
			for (WfStartedActivity activityIns : list)
			{
				activityIns.abort(finisher, endDate, reason);
				activityIns.prepareToHibernate();
				session.update(activityIns);
				activity = activityIns;
			}
			processIns.makeAborted(endDate);
			WorkflowEventPublisher.publishProcessAbortedEvent(processIns, activity, finisher);
			session.update(processIns);

			transaction.commit();

			Workflow.fire(new ProcessEndEvent(processIns));

			// IndexJob
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				// Index update failures are only logged; the abort is already committed at this
				// point.
				String indexType = "Process";
				FullTextSearchExecutor.IndexParameter param = null;
				param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.UPDATE, processIns.getId());
				try {
					FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
				} catch (SQLException e) {
					log.error("failed to update index for process: " + processIns.getId(), e);
				}
			}

			// Children are terminated after the commit, through the same session, once for each
			// activity that was waiting.
			for (WfStartedActivity activityIns : list)
			{
				SubprocessSettings.terminateChildProcesses(this, session,
					new WorkflowContext(session, activityIns), true, finisher, reason);
			}

			// 待機中のアクティビティがない場合はSubprocessRobotの子プロセスを終了する
			if (list.isEmpty())
			{
				// The type match is by exact class, so activities of a WfActivity_SubprocessRobot
				// subclass are not found here.
				list = getStartedActivityInfo(session, processIns.getId(), WfActivity_SubprocessRobot.class);
				for (WfStartedActivity activityIns : list)
				{
					SubprocessSettings.terminateChildProcesses(this, session,
							new WorkflowContext(session, activityIns), true, finisher, reason);
				}
			}
		} finally
		{
			//セッションを閉じる
			session.close();
		}
	}

	public Lock getProcessLock(long processInsId) {
		return Application.getHibikiApplication().getLockManager()
		.getLock("workflow://processId="+processInsId);
	}

	/**
	 * 追加コメント依頼者を追加する.
	 */
	public int addAskedForCommenter(WorkflowContext context, final long activityId, final int rowNumber,final List<Integer> accountIdList,Account executor, String message) {
		// Splits the requested accounts for one execution row. Accounts for which
		// includesInFinishedAskedForComment is true are reset to WAITING with the new message.
		// Accounts with no waiting request get a new AskedForComment entry, and accounts already
		// waiting are skipped. Nothing is saved when both lists end up empty, and the method
		// always returns 0.
		WfStartedActivity activityIns = context.getStartedActivity();

		//追加すべきユーザーを切り出す。既に存在しているステータス完成のユーザーはステータスを変更すればいい
		AccountList addUser = new AccountList();
		AccountList modifyUser = new AccountList();
		for(Integer account : accountIdList) {
			if(activityIns.includesInFinishedAskedForComment(rowNumber, account))
				modifyUser.add(account);
			else if(!activityIns.includesInWaitingAskedForComment(rowNumber, account))
					addUser.add(account);
		}

		if(addUser.size()>0 || modifyUser.size()>0) {
			List<AskedForComment> commentLst = activityIns.getAskedForCommentHistory();

			if(modifyUser.size()>0) {
				Map<Integer,Integer> modifyUserMap = new HashMap<Integer,Integer>();
				for(int i=0; i<modifyUser.size(); i++)
					modifyUserMap.put(modifyUser.getId(i),modifyUser.getId(i));
				for(AskedForComment comment : commentLst) {
					for(AskedForCommenter commenter : comment.getCommenters()) {
						// In memory, only commenters matching the account, the row and this
						// executor are reset to WAITING with the new message.
						if(modifyUserMap.get(commenter.getCommenterId())!=null && commenter.getRowNumber()==rowNumber && commenter.getExecutorId()==executor.getId()) {
							commenter.setCommentStatus(AskedForCommenter.COMMENT_STATUS_WAITING);
							commenter.setAskedForMessage(message);
						}
					}
				}
			}
			if(addUser.size()>0) {
				AskedForComment askedForComment = new AskedForComment(activityId,rowNumber,executor,addUser,message);
				commentLst.add(askedForComment);
			}

			activityIns.setAskedForComment(commentLst);

			// The transaction begins only after the in-memory history is ready; the activity and
			// the table rows are written inside it.
			Session session = context.getHibernateSession();
			Transaction transaction = session.beginTransaction();

			activityIns.prepareToHibernate();
			session.save(activityIns);

			for(int i=0; i<addUser.size(); i++) {
				// Positional VALUES: activity id, executor id, row number, commenter id, status
				// and message, in the order of the table's columns.
				Query q = session.createSQLQuery("insert into TBL_WF_WORKLIST_COMMENTERS values (?,?,?,?,?,?)");
				q.setLong(0, activityId);
				q.setInteger(1, executor.getId());
				q.setInteger(2, rowNumber);
				q.setInteger(3, addUser.getAccount(i).getId());
				q.setString(4, AskedForCommenter.COMMENT_STATUS_WAITING);
				q.setString(5, message);
				q.executeUpdate();
			}
			if(modifyUser.size()>0) {
				List<Object> binds = new ArrayList<Object>();
				StringBuilder targetSQL = new StringBuilder();
				// The database update matches the activity, the row and the listed commenter ids.
				targetSQL.append("update TBL_WF_WORKLIST_COMMENTERS set COMMENT_STATUS=?,ASKED_MESSAGE=? where IACTV_ID=? "+
						" and EXEC_ROWNUM=? and ");
				WhereinClipper.singleton.makeSQL(modifyUser.getIdList(), "COMMENTER_MID", targetSQL, binds);
				Query q = session.createSQLQuery(targetSQL.toString());
				q.setString(0, AskedForCommenter.COMMENT_STATUS_WAITING);
				q.setString(1, message);
				q.setLong(2, activityId);
				q.setInteger(3, rowNumber);
				for(int i=0;i<binds.size();i++)
				{
					Object o=binds.get(i);
					// WhereinClipper's values start at position 4, after the four fixed
					// parameters, and are parsed to int.
					q.setInteger(4+i,Integer.parseInt(o.toString()));
				}

                q.executeUpdate();
			}
			transaction.commit();
		}
		return 0;
	}

	/**
	 * コメント依頼者を削除する.
	 */
	public int removeAskedForCommenter(WorkflowContext context, final long activityId, final int rowNumber,final List<Integer> accountIdList,Account executor) {
		// Removes the accounts from the activity's in-memory comment requests for the row, saves
		// the activity, then deletes only their WAITING commenter rows, so answered requests stay.
		// One placeholder is built per id, so three ids give COMMENTER_MID in (?,?,?) bound at
		// positions 2, 3 and 4. An empty id list skips the delete, and the method returns 0.
		WfStartedActivity activityIns = context.getStartedActivity();
		activityIns.removeCommenters(accountIdList,rowNumber);

		Session session = context.getHibernateSession();
		Transaction transaction = session.beginTransaction();

		activityIns.prepareToHibernate();
		session.save(activityIns);
		if(accountIdList.size()>0) {
			String sql = "delete from TBL_WF_WORKLIST_COMMENTERS where IACTV_ID=? and "+
				"EXEC_ROWNUM=? and COMMENT_STATUS='WAITING'"+
				"  and COMMENTER_MID in (";
			for (int i = 0; i < accountIdList.size(); i++)
			{
				if (i != 0)
				{
					sql += ",";
				}
				sql += "?";
			}
			sql += ")";
			Query q = session.createSQLQuery(sql);
			q.setLong(0, activityId);
			q.setLong(1, rowNumber);
			for (int i = 0; i < accountIdList.size(); i++)
			{
				q.setInteger(i+2, accountIdList.get(i));
			}
			q.executeUpdate();
		}
		transaction.commit();
		return 0;
	}
	/**
	 * Records an ASK comment by the request's account for the given row and refreshes the search
	 * index of the process before committing. An exception from the direct index call propagates
	 * before the commit, so the commit is not reached.
	 */
	public int saveAskedForComment(WorkflowContext context, final int rowNumber, String comment) throws Exception {
		Session session = context.getHibernateSession();
		// 追加コメント依頼者、付与者、備考
		Account executor = SessionValidator.getRequestAccount();
		WfStartedActivity activityIns = context.getStartedActivity();

		String execDate = DateUtil.serializeDate();

		Transaction transaction = context.getHibernateSession().beginTransaction();

		AskedForCommentInfo askedForCommentInfo = new AskedForCommentInfo(activityIns.getId(),rowNumber,executor.getId(),comment,"ASK",execDate);
		session.save(askedForCommentInfo);

		if (FullTextSearchExecutor.getInstance().isLuxorService())
		{
			String indexType = "Process";
			FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.UPDATE, activityIns.getStartedProcess().getId());
			FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
		} else
		{
			Application.getHibikiApplication().getIndexer()
				.addIndexSyncronize(new IndexableWfStartedProcess(activityIns.getStartedProcess()));
		}

		transaction.commit();
		return 0;
	}


	/**
	 * Answers a comment request. The executor's requests on this row are marked FINISHED in the
	 * activity's history and in TBL_WF_WORKLIST_COMMENTERS, and an ANSWER record is saved. The
	 * activity is saved too, all in one transaction on the context's session, and the method
	 * returns 0.
	 */
	public int saveProvideComment(WorkflowContext context, final int rowNumber, String comment) {
		Session session = context.getHibernateSession();
		// 追加コメント依頼者、付与者、備考
		Account executor = SessionValidator.getRequestAccount();
		WfStartedActivity activityIns = context.getStartedActivity();
		// As at process start, the comment passes through replaceSupplementary only on MySQL.
		if (SqlUtil.isMySQL()) {
			comment = SqlUtil.replaceSupplementary(comment);
		}

		List<AskedForComment> comLst = activityIns.getAskedForCommentHistory();
		for(AskedForComment obj : comLst) {
			for(AskedForCommenter commenter : obj.getCommenters()) {
				if(commenter.getRowNumber()==rowNumber && commenter.getCommenterId()==executor.getId()) {
					commenter.setCommentStatus(AskedForCommenter.COMMENT_STATUS_FINISHED);
				}
			}
		}


		activityIns.setAskedForComment(comLst);

		String execDate = DateUtil.serializeDate();

		Transaction transaction = context.getHibernateSession().beginTransaction();

		String sql = "UPDATE TBL_WF_WORKLIST_COMMENTERS SET COMMENT_STATUS = 'FINISHED' WHERE "
			+ "IACTV_ID=? AND "
			+ "COMMENTER_MID=? AND "
			+ "EXEC_ROWNUM=?";
		Query q = session.createSQLQuery(sql);
		q.setLong(0, activityIns.getId());
		q.setInteger(1, executor.getId());
		q.setInteger(2, rowNumber);
		q.executeUpdate();

		AskedForCommentInfo askedForCommentInfo = new AskedForCommentInfo(activityIns.getId(),rowNumber,executor.getId(),comment,"ANSWER",execDate);
		session.save(askedForCommentInfo);

		activityIns.prepareToHibernate();
		session.save(activityIns);
		transaction.commit();
		return 0;
	}

	/**
	 * @return	ok		- 削除可能なプロセス
	 *  		ng_working - 実行中(WORKING)のプロセス
	 *  		ng_beforeEndDate - 終了後、設定日数(既定値 {@value DELETABLE_AFTER_END_DAYS} 日)経過していないプロセス
	 */
	public Map<String, List<Long>> processDeletableCheck
	(DatabaseSession db, List<Long> rootProcessIds) throws Exception
	{
		// Sorts the given root ids into three lists. ng_working gets roots that are WORKING or
		// have a WORKING subprocess, and an id can appear there twice when both hold; the rest
		// stay in ok. Roots in ok that ended, or have a subprocess that ended, on or after the
		// cutoff move to ng_beforeEndDate. With 30 days the cutoff is 30 days before now, so a
		// root that ended 10 days ago is not deletable yet.
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		Map<String, List<Long>> result = new HashMap<String, List<Long>>();

		//origin list
		List<Long> ok = new ArrayList<Long>(rootProcessIds);

		List<Long> ng_working = new ArrayList<Long>();
		List<Long> ng_beforeEndDate = new ArrayList<Long>();

		result.put("ok", ok);
		result.put("ng_working", ng_working);
		result.put("ng_beforeEndDate", ng_beforeEndDate);

		//
		//check working
		ng_working.addAll(selectWhereIn(q, "SELECT IPRC_ID FROM TBL_WF_IPRC  WHERE IPRC_STATUS = 'WORKING' AND ",
			"IPRC_ID", rootProcessIds));

		ng_working.addAll(selectWhereIn(q, "SELECT DISTINCT SUB.IROOT_PRC_ID"
			+ " FROM TBL_WF_SUBPROCESS SUB"
			+ " JOIN TBL_WF_IPRC I ON SUB.ISUB_PRC_ID = I.IPRC_ID"
			+ " WHERE I.IPRC_STATUS = 'WORKING' AND ",
			"SUB.IROOT_PRC_ID", rootProcessIds));

		ok.removeAll(ng_working);

		//
		//loads option
		int deleteableDays = DELETABLE_AFTER_END_DAYS;

		try
		{
			// The configured number of days replaces the default; a read failure only logs a
			// warning and keeps DELETABLE_AFTER_END_DAYS.
			deleteableDays = Application.getHibikiApplication().getSystemDefault()
				.getInt("hibiki.workflow.process.deletableAfterEndDays", DELETABLE_AFTER_END_DAYS);
		} catch (Exception e)
		{
			log.warn("error occurred when read hibiki.workflow.process.deletableAfterEndDays from default.xml", e);
		}

		String endDate = null;
		if (0 < deleteableDays)
		{
			Date date = DateUtil.addDate(new Date(), -deleteableDays);
			endDate = DateUtil.serializeDate(date);
		}

		//check elapsed
		if (null != endDate)
		{
			// The cutoff date bind comes first because its ? precedes the IN list that
			// selectWhereIn appends; the elapsed checks cover only ids still in ok.
			ng_beforeEndDate.addAll(selectWhereIn(q, "SELECT IPRC_ID FROM TBL_WF_IPRC  WHERE END_DATE >= ? AND ",
				ArrayUtil.asList((Object)endDate),
				"IPRC_ID", ok));

			ng_beforeEndDate.addAll(selectWhereIn(q, "SELECT DISTINCT SUB.IROOT_PRC_ID"
				+ " FROM TBL_WF_SUBPROCESS SUB"
				+ " JOIN TBL_WF_IPRC I ON SUB.ISUB_PRC_ID = I.IPRC_ID"
				+ " WHERE I.END_DATE >= ? AND ",
				ArrayUtil.asList((Object)endDate),
				"SUB.IROOT_PRC_ID", ok));

			ok.removeAll(ng_beforeEndDate);
		}

		//result
		return result;
	}

	/**
	 * Deletes the stored rows of the given process instances table by table through the caller's
	 * database session, then removes them from the search index when that service is in use. The
	 * method opens no transaction of its own.
	 */
	public void purge(DatabaseSession db, List<Long> processInsIds) throws Exception
	{
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		deleteWhereIn(q, "DELETE FROM TBL_WF_SUBPROCESS WHERE",
			"IROOT_PRC_ID", processInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_IPRC WHERE",
			"IPRC_ID", processInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_IPRC_PROPERTY WHERE",
			"IPRC_ID", processInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_SMARTDB_TO_IPRC WHERE",
			"IPRC_ID", processInsIds);

		// Activity ids must be read before the activity rows are deleted, because the arrow,
		// worklist, execution, ACL, comment and commenter deletes are keyed on them.
		List<Long> activitInsIds = new ArrayList<Long>(selectWhereIn(q ,
			"SELECT IACTV_ID FROM TBL_WF_IACTV WHERE",
			"IPRC_ID", processInsIds));

		deleteWhereIn(q, "DELETE FROM TBL_WF_IACTV WHERE",
			"IPRC_ID", processInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_IARW WHERE",
			"IACTV_ID_SRC", activitInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_WORKLIST_DOCUMENTS WHERE",
			"IACTV_ID", activitInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_WORKLIST_ACCOUNTS WHERE",
			"IACTV_ID", activitInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_IEXEC WHERE",
			"IACTV_ID", activitInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_SMARTDB_ACL WHERE",
			"IACTV_ID", activitInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_ICOMMENT WHERE",
			"IACTV_ID", activitInsIds);

		deleteWhereIn(q, "DELETE FROM TBL_WF_WORKLIST_COMMENTERS WHERE",
			"IACTV_ID", activitInsIds);

		List<String> processIdString = new ArrayList<String>();
		for (Long id : processInsIds)
		{
			// Entity relation rows are keyed by class name, a space and the id, so process 42 is
			// WfStartedProcess's full class name followed by a space and 42.
			processIdString.add(WfStartedProcess.class.getName() + " " + id);
		}

		deleteWhereIn(q, "DELETE FROM TBL_HBK_ENTITY_REL WHERE", "A", processIdString);

		List<String> activityIdString = new ArrayList<String>();
		for (Long id : activitInsIds)
		{
			activityIdString.add(WfStartedActivity.class.getName() + " " + id);
		}

		deleteWhereIn(q, "DELETE FROM TBL_HBK_ENTITY_REL WHERE", "A", activityIdString);

		if (FullTextSearchExecutor.getInstance().isLuxorService())
		{
			for (Long id : processInsIds)
			{
				String indexType = "Process";
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.DELETE, id);
				FullTextSearchExecutor.getInstance().index(q, param);
			}
		}
	}

	/**
	 * The SQL passed in ends with WHERE, and WhereinClipper appends the condition on fieldname and
	 * collects its values; DELETE FROM TBL_WF_IEXEC WHERE, for example, is followed by an IN test
	 * on IACTV_ID.
	 */
	private void deleteWhereIn(DatabaseSessionQueryRunner q, String sql, String fieldname, List<?> ids) throws SQLException {
		StringBuilder sb = new StringBuilder(sql);
		List<Object> binds = new ArrayList<Object>();
    	WhereinClipper.singleton.makeSQL(ids, fieldname, sb, binds);
    	q.update(sb.toString(), binds.toArray());
	}

	/**
	 * The given binds list, already holding the leading values, is extended in place with the IN
	 * values, so the caller's list changes.
	 */
	private List<Long> selectWhereIn(DatabaseSessionQueryRunner q, String sql, List<Object> binds, String fieldname, List<Long> ids) throws SQLException {
		StringBuilder sb = new StringBuilder(sql);

		WhereinClipper.singleton.makeSQL(ids, fieldname, sb, binds);

		return q.<List<Long>>query(sb.toString(), ImprovedScalarListHandler.longListHandler, binds.toArray());
	}

	private List<Long> selectWhereIn(DatabaseSessionQueryRunner q, String sql, String fieldname, List<Long> ids) throws SQLException {
		StringBuilder sb = new StringBuilder(sql);
		List<Object> binds = new ArrayList<Object>();

		WhereinClipper.singleton.makeSQL(ids, fieldname, sb, binds);

		return q.<List<Long>>query(sb.toString(), ImprovedScalarListHandler.longListHandler, binds.toArray());
	}

	/**
	 *
	 * インスタンス管理のアクティビティで担当者変更を行う
	 * @param activity 担当者変更するアクティビティ
	 * @param account  担当者変更を行うアカウント
	 * @param newPpMap 変更後の担当者実行者
	 * @throws InterruptedException
	 * @throws SQLException
	 */
	public void changeActivityPrincipal(Session session, WfStartedActivity activity, Account account, SortedMap<Integer, PrincipalAndProxy>newPpMap) throws InterruptedException, SQLException
	{
		// tryLock does not wait: if another operation holds the process lock, the change is
		// refused at once with ActionErrorException. Under the lock the history is recorded from
		// the state before the change, and the new principals are merged and saved. Worklist rows
		// and the subscription are cleared, and comment requests from askers who lost their role
		// are deleted. Waiting is registered again through WfActivity_SimpleTask, which the
		// activity's individual activity must be, and a principal-changed event is published.
		Lock lock = this.getProcessLock(activity.getStartedProcess().getId());
		if (!lock.tryLock())
		{
			throw new ActionErrorException("process.instance.changePrincipal.message.activityExecuted","Wf");
		}
		try
		{
			PrincipalChangeInfo his = createChangePrincipalHistory(activity, account);
			activity.addPrincipalChangeHistory(his);
			mergeNewPrincipalAndProxy(activity, newPpMap);

			//担当者変更後DBを更新
			activity.prepareToHibernate();
			session.update(activity);

			// worklistAccountsレコードとイベントを削除
			ButtonClickEvent dummyEvent = new ButtonClickEvent(activity, 0, null, null, null);
			// The unsubscribe matches on the event's source and class, so this ButtonClickEvent,
			// whose source is the activity, clears a ButtonClickEvent subscription on this
			// activity; the new ActivityRunner supplies the activity id for the row deletes.
			this.clearNotificationsWithoutAskedForCommenter(dummyEvent, new ActivityRunner(activity.getId()));
			this.deleteInvalidAskForCommentRecords(activity);


			// 再度、イベントを登録
			WfIndividualActivity individual = activity.getActivityDefinition().getIndividualActivity();
			((WfActivity_SimpleTask)individual).startWaiting(session, activity);

			//アクティビティ担当者変更イベントをFIREする
			WorkflowEventPublisher.publishPrincipalChangedEvent(activity.getStartedProcess(), activity);
		} finally
		{
			LockManager.unlock(lock);
		}
	}

	/**
	 * Records who made the change, when, and in which role: INSTANCE_ADMIN when
	 * ProcessAuthorityManager.isInstanceAdministrator is true, GLOBAL_PROXY otherwise. The before
	 * state is the activity's current principal and proxy map, read before the merge changes it.
	 * Multi-step approvals also store the current step index.
	 */
	private PrincipalChangeInfo createChangePrincipalHistory(WfStartedActivity activity, Account account)
	{
		PrincipalChangeInfo history = new PrincipalChangeInfo();
		history.setChanger(account);
		history.setDate(new Date());
		boolean isInstanceAdmin = ProcessAuthorityManager.isInstanceAdministrator(activity.getStartedProcess(), account);
		history.setStandPoint(isInstanceAdmin ? PrincipalChangeInfo.StandPoint.INSTANCE_ADMIN :
			PrincipalChangeInfo.StandPoint.GLOBAL_PROXY);
		history.setBefore(activity.getPrincipalAndProxy());

		WfIndividualActivity individual = activity.getActivityDefinition().getIndividualActivity();
		if (individual instanceof WfActivity_DocumentApprovalMultiStep)
		{
			WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep) individual;
			int stepIndex = multiStep.getStepIndex(activity);
			history.setStepIndex(stepIndex);
		}

		return history;
	}


	/**
	 * 新しく設定されたPrincipalとProxyを元々あるPrincipalとProxyとmergeします。
	 * @param activity　担当者変更するアクティビティ
	 * @param newPpMap　変更後の担当者実行者
	 */
	private void mergeNewPrincipalAndProxy(WfStartedActivity activity, SortedMap<Integer, PrincipalAndProxy> newPpMap)
	{
		// For multi-step approvals only the current step changes. Its entries are walked in map
		// order with a row counter that starts at the step's start row, or at the step index when
		// none is set. Each entry whose row has a new setting gets its principals and proxies
		// replaced. With start row 3 and two entries, rows 3 and 4 are checked, so a map holding
		// only row 4 changes just the second entry.
		WfIndividualActivity individual = activity.getActivityDefinition().getIndividualActivity();
		if (individual instanceof WfActivity_DocumentApprovalMultiStep)
		{
			WfActivity_DocumentApprovalMultiStep multiStep = (WfActivity_DocumentApprovalMultiStep) individual;
			// 現在実行中のステップを取得
			ActivityStep curStep = multiStep.getCurrentStep(activity);
			int stepIndex = multiStep.getStepIndex(activity);
			int rowNumber = curStep.getStartRowNumber() == null ? stepIndex : curStep.getStartRowNumber();
			Collection<List<PrincipalAndProxy>> curStepPpMaps = curStep.getPpMap().values();
			for (List<PrincipalAndProxy> ppList : curStepPpMaps)
			{
				for (PrincipalAndProxy oldPp : ppList)
				{
					PrincipalAndProxy newPP = newPpMap.get(rowNumber);
					if (newPP != null)
					{
						oldPp.getPrincipals().clear();
						oldPp.getPrincipals().addAll(newPP.getPrincipals());
						oldPp.getProxies().clear();
						oldPp.getProxies().addAll(newPP.getProxies());
					}
					rowNumber++;
				}
			}
			// ステップ情報を保存
			List<ActivityStep> steps = multiStep.getSteps(activity);
			steps.set(stepIndex, curStep);
			multiStep.setSteps(activity, steps);
		} else
		{
			// 新しい設定にない行は元の設定を引き継ぐ
			Map<Integer, PrincipalAndProxy> oldPpMap = activity.getPrincipalAndProxy();
			// Rows absent from newPpMap keep their old setting and are added into the caller's map
			// itself; the activity then receives the values in ascending row order, since newPpMap
			// is sorted.
			oldPpMap.forEach((k,v)->{
				if (! newPpMap.containsKey(k)) newPpMap.put(k, v);
			});
			Collection<PrincipalAndProxy> newPpList = newPpMap.values();
			activity.setPrincipalAndProxy(newPpList.toArray(new PrincipalAndProxy[newPpList.size()]));
		}
	}

	/**
	 * Drops comment requests whose asker no longer acts on a waiting row. A pair from the
	 * commenter table keeps its records when its row is not waiting, or when
	 * indirectlyContainsAccount finds the asker among the principals or among
	 * getProxiesIncludeGlobalCopy; otherwise all records for that asker and row are deleted. It
	 * runs on its own DatabaseSessionQueryRunner, not the Hibernate session, and wraps
	 * SQLException in RuntimeException because the lambda cannot throw checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private void deleteInvalidAskForCommentRecords(WfStartedActivity activity) throws SQLException
	{
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		List<TwoScalars<Integer, Integer>> resultList = q.query("select EXECUTOR_MID, EXEC_ROWNUM from TBL_WF_WORKLIST_COMMENTERS where iactv_id=?",
			ImprovedScalarListHandler.integerIntegerListHandler, activity.getId());
		SortedMap<Integer, PrincipalAndProxy> ppMap = activity.getWaitingPrincipalAndProxy();
		resultList.forEach(ts->{
			int askerId = ts.getScalar1();
			int rowId   = ts.getScalar2();
			PrincipalAndProxy pp = ppMap.get(rowId);
			// 待機中でない行の依頼は残す
			if (pp == null) return;
			Account asker = WfAccountUtil.getAccountInstance(askerId);
			// 依頼者がまだ担当者か代行者であれば残す
			if (pp.getPrincipals().indirectlyContainsAccount(asker)) return;
			if (pp.getProxiesIncludeGlobalCopy().indirectlyContainsAccount(asker)) return;
			try
			{
				String sql = "delete from TBL_WF_WORKLIST_COMMENTERS where IACTV_ID=? "
					+ "and EXECUTOR_MID=? and EXEC_ROWNUM=?";
				q.update(sql, activity.getId(), askerId, rowId);
			} catch (SQLException e)
			{
				throw new RuntimeException(e);
			}
		});
	}

}
