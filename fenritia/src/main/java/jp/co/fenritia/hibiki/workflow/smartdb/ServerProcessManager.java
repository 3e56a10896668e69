/*
 * Implements the public workflow ProcessManager on the server by handing each call to the internal
 * workflow managers and wrapping their results through WorkflowContext for the public API. Many
 * methods act as the SmartdbAPI session user, converted to an internal Account first. Started
 * processes come back as LazyProcessInstance, which holds the id, starter, title and comment and
 * reads the full process only when another getter needs it. The list methods map an offset and
 * limit onto a page-based search, trimming in memory where the pages do not line up. Starting a
 * process can attach a SmartDB document, which is checked against the binder, the record's lock
 * and the registered StartProcessExtension instances before the process starts.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.api.smartdb.SmartBinder;
import jp.co.fenritia.hibiki.api.smartdb.SmartLock;
import jp.co.fenritia.hibiki.api.workflow.ActivityDefinition;
import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.ArrowDefinition;
import jp.co.fenritia.hibiki.api.workflow.ChangeProcessDefinitionOptions;
import jp.co.fenritia.hibiki.api.workflow.ProcessDefinition;
import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.api.workflow.ProxySetting;
import jp.co.fenritia.hibiki.api.workflow.StartProcessOptions;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.TypeException;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.soap.workflow.ActivityStatus;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.absenceproxy.ListItemData;
import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDefinitionManager;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.WfStartEvent;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.struts.extension.StartProcessExtension;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ServerProcessManager implements ProcessManager {

	private static final Log log = LogFactory.getLog(ProcessManager.class);
	
	/** 文書申請で使う業務アプリが無い */
	public static String INVALID_PROCESSNUMBER = "Invalid processNumber";
	
	/** タイトル無し */
	public static String NO_TITLE_ERROR_MESSAGE = "Title is necessary";
	/** タイトルが80字超 */
	public static String TITLE_TOOLONG_ERROR_MESSAGE = "Title is too long";
	/** コメントが600字超 */
	public static String COMMENT_TOOLONG_ERROR_MESSAGE = "Comment is too long";
	/** 完了期限が当日より前 */
	public static String DALE_LIMIT_OLD_ERROR_MESSAGE = "Date limit is old";
	/** 申請者無し */
	public static String NO_STARTER_ERROR_MESSAGE = "Starter is necessary";
	
	/**
	 * SmartDB API this manager acts through: its session user is the acting account for starting,
	 * aborting, listing worklists and saving definitions, and its document and process managers
	 * are reused in the document-start checks.
	 */
	private final SmartdbAPI api;

	/**
	 * Keeps only the API; the internal workflow managers are created or looked up inside each
	 * method instead of being held as fields.
	 */
	public ServerProcessManager(SmartdbAPI api) {
		super();
		this.api = api;
	}

	/** 遅延ロードのProcessInstance */
	class LazyProcessInstance implements ProcessInstance {

		/** コメント */
		private final String comment;

		/** ID */
		private final long id;

		/** 申請者 */
		private final jp.co.fenritia.hibiki.api.common.account.Account starter;

		/** タイトル */
		private final String title;

		/** プロセス */
		private ProcessInstance instance;

		/**
		 * Takes only values known when the process was started, so getId, getStarter, getTitle,
		 * getComment and toString answer without a database read.
		 */
		LazyProcessInstance(long id, jp.co.fenritia.hibiki.api.common.account.Account starter, String title, String comment) {
			this.comment = comment;
			this.id = id;
			this.starter = starter;
			this.title = title;
		}

		/**
		 * Loads the process through getProcessInstance on first use and keeps it in the field, so
		 * later delegating getters reuse the same object; a null result is not kept, so the next
		 * call repeats the lookup.
		 */
		private ProcessInstance getInstance() {
			if (instance == null) {
				instance = getProcessInstance(id);
			}
			return instance;
		}

		public String getComment() {
			return comment;
		}

		@Override
		public long getId() {
			return id;
		}

		@Override
		public jp.co.fenritia.hibiki.api.common.account.Account getStarter() {
			return starter;
		}

		@Override
		public String getTitle() {
			return title;
		}

		/**
		 * This getter and the other delegating getters below call getInstance, so whichever of
		 * them runs first triggers the database read.
		 */
		@Override
		public LocalDate getDateLimit() {
			return getInstance().getDateLimit();
		}

		@Override
		public String toString() {
			// Uses only the cached id and title, e.g. id 42 and title "Expense" give "[42]
			// Expense", so printing never loads the process.
			return String.format("[%d] %s", getId(), getTitle());
		}

		@Override
		public List<ActivityInstance> getActivities() {
			return getInstance().getActivities();
		}

		@Override
		public ProcessDefinition getDefinition() {
			return getInstance().getDefinition();
		}

		@Override
		public Date getEndDate() {
			return getInstance().getEndDate();
		}

		@Override
		public ActivityInstance getLatestActivity() {
			return getInstance().getLatestActivity();
		}

		@Override
		public Date getStartDate() {
			return getInstance().getStartDate();
		}

		@Override
		public List<ProcessInstance>getSubprocesses() {
			return getInstance().getSubprocesses();
		}

		@Override
		public ProcessStatus getStatus(){
			return getInstance().getStatus();
		}

		/**
		 * Not cached: each call asks LinkTables for the parent id, and any value of zero or less
		 * means there is no parent, so null is returned; otherwise the parent is read through
		 * getProcessInstance, not as a lazy instance.
		 */
		public ProcessInstance getParent() throws SQLException {
			long parentId = LinkTables.getParentProcessId(id);
			if (parentId > 0) {
				return getProcessInstance(parentId);
			} else {
				return null;
			}
		}
		
		@Override
		public ProcessPriority getPriority() {
			return getInstance().getPriority();
		}

	}

	/**
	 * Searches for definitions the session user may start, limited to the latest revision of each
	 * and to open ones, sorted on proc.def_prc_id with sort flag 0. The page size is
	 * Integer.MAX_VALUE so the first page holds every match, and each result is wrapped in search
	 * order.
	 */
	public List<ProcessDefinition> getStartableProcessDefinitions()
			throws Exception {
		Account user = DataConverter.convertToAccountInstance(api
				.getSessionUser());
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();

		SearchCondition cond = new SearchCondition();
		cond.putValue("startableOnly", true);
		cond.putValue("showLatestOnly", true);
		cond.putValue("openStatus", true);

		PageBean page = new PageBean();
		page.setNumberPerPage(Integer.MAX_VALUE); // 全部欲しいので無理矢理全指定

		List<WfProcessDefinition> def = man.list(user, cond, new SortBean(
				"proc.def_prc_id", 0), page);
		List<ProcessDefinition> result = new ArrayList<ProcessDefinition>(def
				.size());
		for (WfProcessDefinition d : def) {
			result.add(WorkflowContext.wrapForPublicAPI(d));
		}
		return result;
	}

	/**
	 * Finds the definition links recorded for this binder id and the session user, then returns
	 * the definition of each link, wrapped, in the order the manager returns them.
	 */
	@Override
	public List<ProcessDefinition> getStartableProcessDefinitionsForBinder(SmartBinder binder)
			throws Exception {
		jp.co.fenritia.hibiki.api.common.account.Account starter = api.getSessionUser();
		Account user = DataConverter.convertToAccountInstance(starter);
		WfProcessDefinitionManager defMan = new WfProcessDefinitionManager();
		List<WfProcessDefinitionSmartDB> binderInfoList = defMan
				.findProcessDefinitionSmartDBList(binder.getId(), user);
		List<ProcessDefinition> result = new ArrayList<ProcessDefinition>(binderInfoList.size());
		for(WfProcessDefinitionSmartDB bi : binderInfoList){
			result.add(WorkflowContext.wrapForPublicAPI(bi.getDef()));
		}
		return result; 
	}

	/**
	 * Starts a process for the session user with no title, comment or date checks (the overload
	 * taking StartProcessOptions does those) and returns a lazy instance built from the new
	 * process id.
	 */
	public ProcessInstance startProcess(int processDefinitionNumber,
			String title, String comment) throws Exception {
		jp.co.fenritia.hibiki.api.common.account.Account starter = api.getSessionUser();
		Account user = DataConverter.convertToAccountInstance(starter);
		WfStartedProcessManager man = new WfStartedProcessManager();
		long pid = man.startProcess(processDefinitionNumber, user, title,
				comment);
		return new LazyProcessInstance(pid, starter, title, comment);
	}

	/**
	 * Starts a process tied to one record: the binder id is resolved to its database id so the
	 * record can be addressed as a DataRecordImpl, and the latest revision's binder settings
	 * supply the process variable name that StartWorkflowWithDocument fills with that record. The
	 * definition must exist and carry binder settings with an individual SmartDB part, or the
	 * chained calls throw NullPointerException.
	 */
	public ProcessInstance startProcessForDocument(SmartBinder binder,
			long recordId, int processDefinitionNumber, String title,
			String comment) throws Exception {
		jp.co.fenritia.hibiki.api.common.account.Account starter = api.getSessionUser();
		Account user = DataConverter.convertToAccountInstance(starter);
		long dbId = ServerService.getDatabase(binder.getId()).getId();
		WfProcessDefinition pdef = new WfProcessDefinitionManager().loadLatestRevision(processDefinitionNumber);
		WfStartedProcessManager iman = new WfStartedProcessManager();
		WfStartEvent _startWorkflowEvent =  new StartWorkflowWithDocument(binder.getId(), new DataRecordImpl(dbId, recordId), pdef.getBinderInfo().getIndividualSmartDB().getTargetPVarName());
		long processId =  iman.startProcess(pdef.getNumber(),user, title, comment, _startWorkflowEvent, false);
		return  new LazyProcessInstance(processId, starter, title, comment);
	}

	/**
	 * Only the process id is read from the given instance, so a lazy instance can be aborted
	 * without loading it; the session user and reason go to the manager.
	 */
	@Override
	public void abortProcess(ProcessInstance process, String reason)
			throws Exception {
		WfStartedProcessManager iman = new WfStartedProcessManager();
		Account user = DataConverter.convertToAccountInstance(api
				.getSessionUser());
		iman.abortProcess(process.getId(), user, reason);
	}
	
	/**
	 * Shared worklist query: meOwner true is used by getWorklist and false by getProxyWorklist,
	 * and a non-null processNumber limits the search to one definition number. Activities are
	 * sorted on iactv_start_date with sort flag 0, and the page search emulates offset and limit
	 * as explained below.
	 */
	private List<ActivityInstance> getWorklist(Account account, boolean meOwner, Integer processNumber, int offset, Integer limit) {
		// A fresh session is taken here instead of the thread-local one, so it is closed in the
		// finally block.
		Session session = Workflow.getSession();
		try {
			WfStartedProcessManager iprocMan = new WfStartedProcessManager();
			SortBean sort = new SortBean("tbl_wf_iactv.iactv_start_date", 0);
			SearchCondition cond = new SearchCondition();
			cond.putValue("meOwner", meOwner);
			if(processNumber != null){
				cond.putProcessDefinitionNumber(processNumber);
			}
			PageBean page = new PageBean();
			int skip = 0;
			if (limit != null) {
				if (limit < 1) { // limitにゼロや負数を指定された場合も無条件で空
					return Collections.emptyList();
				}
				// With limit 10 and offset 20 the offset is a multiple of the page size, so page 3
				// of 10 rows is requested directly, i.e. rows 21 to 30; with offset 5 it is not,
				// so the first 15 rows are fetched as one page and the first 5 are dropped below.
				if (offset % limit == 0) {
					// IPagedList の api では skip 用のパラメーターが無いので実装を見てゴリ押し
					page.setNumberPerPage(limit);
					page.setNumber(1 + offset/limit);
				} else {
					skip = offset;
					page.setNumberPerPage(limit + offset);
				}
			} else {
				// With no limit the whole list is fetched on one page and offset rows are dropped
				// in memory.
				skip = offset;
				page.setNumberPerPage(Integer.MAX_VALUE); // 全部欲しいので無理矢理全指定
			}
			List<Object[]> worklist = iprocMan.getWorkList(session, account, cond, sort, page);
			// Returns empty when the rows to skip reach the list size, e.g. offset 30 with only 25
			// rows; with skip 0 this also covers an empty result.
			if (skip >= worklist.size()) {
				return Collections.emptyList();
			}
			if (skip > 0) {
				worklist = worklist.subList(skip, worklist.size());
			}
			List<ActivityInstance> result = new ArrayList<ActivityInstance> (worklist.size());
			for(Object[] w : worklist){
				// Each row is an Object array whose third element is the started activity; the
				// other columns are ignored.
				result.add(WorkflowContext.<WfStartedActivity>wrapForPublicAPI((WfStartedActivity) w[2]));
			}
			return result;
		} finally {
			session.close();
		}
		
	}
	
	/**
	 * Proxy worklist for the session user: meOwner false and no definition filter.
	 */
	public List<ActivityInstance> getProxyWorklist(int offset, Integer limit) throws Exception {
		Account user = DataConverter.convertToAccountInstance(api
				.getSessionUser());
		return getWorklist(user, false, null , offset, limit);
	}
	
	/**
	 * Own worklist for the session user: meOwner true and no definition filter.
	 */
	@Override
	public List<ActivityInstance> getWorklist(int offset, Integer limit)
			throws Exception {
		Account user = DataConverter.convertToAccountInstance(api
				.getSessionUser());
		return getWorklist(user, true, null , offset, limit);
	}

	/**
	 * Reads through the thread-local Hibernate session, which this class never closes, unlike the
	 * session used by the worklist query.
	 */
	private WfStartedActivity getStartedActivity(long id) {
		Session session = Workflow.getThreadLocalHibernateSession();
		WfStartedProcessManager m = new WfStartedProcessManager();
		return m.getStartedActivityInfo(session, id);

	}

	@Override
	public ActivityInstance getActivityInstance(long id) {
		WfStartedActivity act = getStartedActivity(id);
		if(act == null){
			return null;
		}
		WorkflowContext c = new WorkflowContext(Workflow
	    	    .getThreadLocalHibernateSession(), act);
		
		return c.wrapForPublicAPI(HbkAccountCache.getCache()).getActivityInstance();
	}

		
	private List<ActivityInstance> getCompletedWorklist(Account account, Integer processNumber, boolean includeRunningProcesses, boolean includeFinishedProcesses,boolean includeBrokenProcesses,
			boolean includeAbortedProcesses, int offset, Integer limit) {
		boolean includeNotRunningProcesses = includeBrokenProcesses || includeAbortedProcesses  || includeFinishedProcesses;

		if (!(includeRunningProcesses || includeNotRunningProcesses)
				|| offset < 0) {
			// 対象となるプロセス状態の指定がない or offsetに負数を指定された、ので無条件で空
			return Collections.emptyList();
		}
		if (limit != null) {
			if (limit < 1) { // limitにゼロや負数を指定された場合も無条件で空
				return Collections.emptyList();
			}
		}
		Session session = Workflow.getSession();

		try {
			WfStartedProcessManager iprocMan = new WfStartedProcessManager();
			SortBean sort = new SortBean("tbl_wf_iactv.iactv_end_date", 0);
			SearchCondition cond = new SearchCondition();
			if(processNumber != null){
				cond.putProcessDefinitionNumber(processNumber);
			}
			List<String> status = new ArrayList<String>(4);
			if (includeBrokenProcesses) {
				status.add("'BROKEN'");
			}
			if (includeAbortedProcesses) {
				status.add("'ABORTED'");
			}
			if (includeFinishedProcesses) {
				status.add("'FINISHED'");
			}
			if (includeRunningProcesses) {
				status.add("'WORKING'");
			}
			cond.putValue("status", StringUtils.join(status.iterator(), ","));

			PageBean page = new PageBean();
			int skip = 0;
			if (limit != null) {
				if (offset % limit == 0) {
					// IPagedList の api では skip 用のパラメーターが無いので実装を見てゴリ押し
					page.setNumberPerPage(limit);
					page.setNumber(1 + offset/limit);
				} else {
					skip = offset;
					page.setNumberPerPage(limit + offset);
				}
			} else {
				skip = offset;
				page.setNumberPerPage(Integer.MAX_VALUE); // 全部欲しいので無理矢理全指定
			}

			List<Object[]> worklist = iprocMan.myDoneWorkList(account, cond,
					sort, page);
			if (skip >= worklist.size()) {
				return Collections.emptyList();
			}
			if (skip > 0) {
				worklist = worklist.subList(skip, worklist.size());
			}
			List<ActivityInstance> result = new ArrayList<ActivityInstance>(
					worklist.size());
			for (Object[] w : worklist) {
				result.add(WorkflowContext
						.<WfStartedActivity> wrapForPublicAPI((WfStartedActivity) w[2]));
			}
			return result;
		} catch (SQLException e) {
			throw new RuntimeException("failed to getCompletedWorklist for "
					+ account, e);
		} finally {
			session.close();
		}
	}

	/**
	 * Always reads the latest revision of the numbered definition; no check is made that the
	 * number exists before wrapping.
	 */
	public ProcessDefinition getProcessDefinition(int processDefinitionNumber) {
	    WfProcessDefinitionManager m = new WfProcessDefinitionManager();
	    WfProcessDefinition p = m.loadLatestRevision(processDefinitionNumber);
	    return WorkflowContext.wrapForPublicAPI(p);
	}

	@Override
	public ProcessInstance getProcessInstance(long id) {
		Session session = Workflow.getThreadLocalHibernateSession();
		WfStartedProcessManager m = new WfStartedProcessManager();
		return WorkflowContext.wrapForPublicAPI( m.getStartedProcessInfo(session, id));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ProcessInstance> getProcessInstanceList(boolean includeRunningProcesses,
			boolean includeFinishedProcesses, boolean includeBrokenProcesses, boolean includeAbortedProcesses, int offset, Integer limit) throws Exception {
		// Queries every started process whatever its starter, via Hibernate Criteria. Each true
		// flag adds its status to the list, and with no flags a new empty mutable list is returned
		// without a query.
		List<WfStartedProcess.StartedProcessStatus> includes = Lists.newArrayList();
		if ( includeRunningProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.WORKING);
		}
		if ( includeFinishedProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.FINISHED);
		}
		if ( includeBrokenProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.BROKEN);
		}
		if ( includeAbortedProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.ABORTED);
		}
		if ( includes.isEmpty()) {
			return Lists.newArrayList();
		}
		Session session = Workflow.getThreadLocalHibernateSession();
		Criteria c = session.createCriteria(WfStartedProcess.class);
		// One status uses an equality restriction and several use IN; the result is ordered by id
		// descending, so the newest process comes first, and offset and limit go to setFirstResult
		// and setMaxResults.
		if ( includes.size() == 1 ) {
			c.add(Restrictions.eq("status", includes.get(0)));
		} else {
			c.add(Restrictions.in("status", includes));
		}
		c.addOrder(Order.desc("id")).setFirstResult(offset);
		if (limit != null) {
			c.setMaxResults(limit);
		}
		return WorkflowContext.wrapProcessListForPublicAPI(c.list());
	}

	/**
	 * 業務アプリ番号指定ありの申請済みプロセスインスタンス一覧取得( 内部用 )
	 * 
	 * @param processNumber 業務アプリ番号, nullの場合は全プロセス定義が対象
	 * @param includeRunningProcesses WORKING状態のプロセスインスタンスを取得するか否か
	 * @param includeFinishedProcesses FINISHED状態のプロセスインスタンスを取得するか否か
	 * @param includeBrokenProcesses BROKEN状態のプロセスインスタンスを取得するか否か
	 * @param includeAbortedProcesses ABORTED状態のプロセスインスタンスを取得するか否か 
	 * @param offset 取得するプロセスの先頭位置(1始まりではなく0始まり)
	 * @param limit 取得するプロセス数の最大値
	 * @return 条件にあったプロセスインスタンス一覧
	 */
	private List<ProcessInstance> getStartedProcessList(Integer processNumber,boolean includeRunningProcesses,
			boolean includeFinishedProcesses,boolean includeBrokenProcesses, 
			boolean includeAbortedProcesses, int offset, Integer limit) throws Exception{
		
		// The finished-type flags are grouped, so "not running" means any of BROKEN, ABORTED or
		// FINISHED was asked for.
		boolean includeNotRunningProcesses = includeBrokenProcesses || includeAbortedProcesses  || includeFinishedProcesses;

		// Unlike the Criteria-based lists, these early exits return the immutable
		// Collections.emptyList.
		if (!(includeRunningProcesses || includeNotRunningProcesses)
				|| offset < 0) {
			// 対象となるプロセス状態の指定がない or offsetに負数を指定された、ので無条件で空
			return Collections.emptyList();
		}
		if (limit != null) {
			if (limit < 1) { // limitにゼロや負数を指定された場合も無条件で空
				return Collections.emptyList();
			}
		}

		// When exactly one of the running and not-running groups is asked for, one search is
		// enough; when both are asked for, the else branch runs one search per group and merges
		// them.
		if (includeRunningProcesses != includeNotRunningProcesses) {
			// ランニングのもののみ or 完了のもののみ
			WfStartedProcessManager iprocMan = new WfStartedProcessManager();
			Account user = DataConverter.convertToAccountInstance(api
					.getSessionUser());

			SearchCondition cond = new SearchCondition();
			// 申請者検索 -> 自分のみ
			cond.putValue("searchMeProcStarter", true);
			cond.putValue("searchAnyoneProcStarter", false);
			// 担当者検索 -> 条件なし
			cond.putValue("searchMeActvOwnerProxy", false);
			cond.putValue("searchAnyoneActvOwner", false);
			cond.putValue("searchAnyoneActvProxy", false);
			// 管理者排他
			cond.putValue("canAdminOnly", false);
			cond.putValue("adminMode", false);
			if(processNumber != null){
				cond.putProcessDefinitionNumber(processNumber);
			}
			// Running only sets running true; finished types only set running false plus a
			// comma-joined list of quoted status names, e.g. broken and finished give
			// "'BROKEN','FINISHED'".
			if (includeRunningProcesses) {
				if (!includeNotRunningProcesses) {
					cond.putValue("running", true);
				}
			} else {
				cond.putValue("running", false);
				List<String> status = new ArrayList<String>(3);
				if (includeBrokenProcesses) {
					status.add("'BROKEN'");
				}
				if (includeAbortedProcesses) {
					status.add("'ABORTED'");
				}
				if (includeFinishedProcesses) {
					status.add("'FINISHED'");
				}
				cond.putValue("status", StringUtils.join(status.iterator(), ","));
			}
			// Sorted on IPRC.IPRC_ID with sort flag -1; the merge branch does its own id sort
			// after combining both lists.
			SortBean sort = new SortBean("IPRC.IPRC_ID", -1);
			PageBean page = new PageBean();
			int skip = 0;
			// Same page mapping as the worklist query: a multiple of limit picks a page directly,
			// otherwise limit plus offset rows are fetched and the offset is dropped.
			if (limit != null) {
				if (offset % limit == 0) {
					// IPagedList の api では skip 用のパラメーターが無いので実装を見てゴリ押し
					page.setNumberPerPage(limit);
					page.setNumber(1 + offset/limit);
				} else {
					skip = offset;
					page.setNumberPerPage(limit + offset);
				}
			} else {
				skip = offset;
				page.setNumberPerPage(Integer.MAX_VALUE); // 全部欲しいので無理矢理全指定
			}

			List<Object[]> list = iprocMan.searchApplication(user, cond, sort,
					page);
			// Math.min clamps the skip, so an offset past the end gives an empty list instead of a
			// subList range error.
			if (skip > 0) {
				list = list.subList(Math.min(skip, list.size()), list.size());
			}

			List<ProcessInstance> result = new ArrayList<ProcessInstance>(list
					.size());
			for (Object[] w : list) {
				// In this search the first column of each row is the started process.
				result.add(WorkflowContext
						.<WfStartedProcess> wrapForPublicAPI((WfStartedProcess) w[0]));
			}

			return result;
		} else {
		    
		    // Each group is read from offset 0 with limit plus offset rows, because the requested
		    // slice of the merged list can come entirely from either group. With offset 10 and
		    // limit 5, up to 15 running and 15 finished processes are read, merged, sorted, the
		    // first 10 dropped and 5 kept. Both recursive calls fall into the single-group branch,
		    // since their flags split the groups.
		    List<ProcessInstance> running = getStartedProcessList(processNumber, true, false, false, false, 0, limit == null ? null : limit + offset);
		    List<ProcessInstance> finished = getStartedProcessList(processNumber, false, includeFinishedProcesses, includeBrokenProcesses, includeAbortedProcesses, 0, limit == null ? null : limit + offset);

		    running.addAll(finished);
		    // When the offset covers the whole merged list the result is empty, which also keeps
		    // the subList below in range.
		    if (offset > 0 && running.size() <= offset) {
			return Collections.emptyList();
		    }
		    // Puts the merged list in descending id order, newest first, by comparing o2 with o1;
		    // both groups' rows interleave by id.
		    Collections.sort(running, new Comparator<ProcessInstance>() {
			@Override
			public int compare(ProcessInstance o1, ProcessInstance o2) {
				return NumberUtils.compare(o2.getId() , o1.getId() );
			}

		    });

		    if (offset > 0) {
		    	running = running.subList(offset , running.size() );
		    }
		    // Cuts to limit only when more rows remain, so a short final page is returned as is.
		    if (limit != null) {
		    	if(limit < running.size()){
		    		running = running.subList(0, limit);
		    	}
		    }

		    return running;

		}
		
	} 
	
	/**
	 * Public form covering every definition: passes a null process number to the private search.
	 */
	public List<ProcessInstance> getStartedProcessList(
			boolean includeRunningProcesses, boolean includeFinishedProcesses, boolean includeBrokenProcesses, boolean includeAbortedProcesses, int offset, Integer limit) throws Exception {
		return getStartedProcessList((Integer)null, includeRunningProcesses, includeFinishedProcesses, includeBrokenProcesses, includeAbortedProcesses, offset, limit);
	}
	
	
	/**
	 * Same status and paging rules as the definition-free overload above, with an alias on
	 * processDefinition so only processes whose definition number equals the given definition's
	 * process number are returned.
	 */
	@SuppressWarnings("unchecked")
	public List<ProcessInstance> getProcessInstanceList(ProcessDefinition process,
			boolean includeRunningProcesses, boolean includeFinishedProcesses, boolean includeBrokenProcesses, boolean includeAbortedProcesses, int offset, Integer limit)
			throws Exception {
		
		List<WfStartedProcess.StartedProcessStatus> includes = Lists.newArrayList();
		if ( includeRunningProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.WORKING);
		}
		if ( includeFinishedProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.FINISHED);
		}
		if ( includeBrokenProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.BROKEN);
		}
		if ( includeAbortedProcesses ) {
			includes.add(WfStartedProcess.StartedProcessStatus.ABORTED);
		}
		if ( includes.isEmpty()) {
			return Lists.newArrayList();
		}
		Session session = Workflow.getThreadLocalHibernateSession();
		Criteria c = session.createCriteria(WfStartedProcess.class);
		if ( includes.size() == 1 ) {
			c.add(Restrictions.eq("status", includes.get(0)));
		} else {
			c.add(Restrictions.in("status", includes));
		}
		c.createAlias("processDefinition", "pd")
			.add(Restrictions.eq("pd.number", process.getProcessNumber()))
			.addOrder(Order.desc("id")).setFirstResult(offset);
		if (limit != null) {
			c.setMaxResults(limit);
		}
		return WorkflowContext.wrapProcessListForPublicAPI(c.list());
	}
	
	/**
	 * Proxy worklist for the session user, limited to the given definition's process number.
	 */
	public List<ActivityInstance> getProxyWorklist(
			ProcessDefinition process, int offset, Integer limit)
			throws Exception {
		Account user = DataConverter.convertToAccountInstance(api
				.getSessionUser());
		return getWorklist(user, false, Integer.valueOf(process.getProcessNumber()) , offset, limit);
	}
	
	/**
	 * Forwards to the private search with the definition's process number, so all of its offset,
	 * limit and status rules apply.
	 */
	public List<ProcessInstance> getStartedProcessList(ProcessDefinition process,
			boolean includeRunningProcesses, boolean includeFinishedProcesses, boolean includeBrokenProcesses, 
			boolean includeAbortedProcesses, int offset, Integer limit) throws Exception{
		return getStartedProcessList(Integer.valueOf(process.getProcessNumber()), includeRunningProcesses, includeFinishedProcesses, includeBrokenProcesses, includeAbortedProcesses, offset, limit);
	}

	/**
	 * Own worklist for the session user, limited to the given definition's process number.
	 */
	public List<ActivityInstance> getWorklist(
			ProcessDefinition process, int offset, Integer limit)
			throws Exception {
		Account user = DataConverter.convertToAccountInstance(api
				.getSessionUser());
		return getWorklist(user, true, Integer.valueOf(process.getProcessNumber()), offset, limit);
	}

	@Override
	public void fireButtonClickEventAsPrincipal(ActivityInstance activity, String buttonName,
			String comment, int principalGroup) throws Exception {
		
		// The check reads the status of the instance passed in, before the started activity is
		// reloaded below.
		if (!ActivityStatus.WAITING.equals(activity.getStatus())) {
			throw new RuntimeException(String.format(
					"Activity has been finished. (activityId=%d)", activity
							.getId()));
		}
				
		Account user = DataConverter.convertToAccountInstance(api.getSessionUser());
		WfStartedActivity iactv = getStartedActivity(activity.getId());
		// Only simple tasks take button events here; any other activity type gets
		// UnsupportedOperationException naming its class.
		WfIndividualActivity task = iactv.getActivityDefinition().getIndividualActivity();
		if (!(task instanceof WfActivity_SimpleTask)) {
			throw new UnsupportedOperationException("the activity is not a task, it is a " + task.getClass().getSimpleName());
		}
		
		// The button index is the position of the first button whose name matches exactly, counted
		// in the list getHandleButtons returns; no match throws IllegalArgumentException.
		int buttonIndex = -1;
		int i = 0;
		for (HandleButton button : getHandleButtons(iactv)) {
			if (buttonName.equals(button.getButtonName())) {
				buttonIndex = i;
				break;
			}
			i++;
		}
		if (buttonIndex == -1) {
			throw new IllegalArgumentException("There is no button called " + buttonName);
		}
		// principalGroup is one-based for callers and zero-based in the standpoint, so group 1
		// becomes index 0; the session user is both actor and standpoint account, with the proxy
		// flag false.
		ExecutingStandpoint standpoint = new ExecutingStandpoint(principalGroup-1, user, false);
		ButtonClickEvent bce = new ButtonClickEvent(iactv, buttonIndex, user,
				comment, standpoint);	
		Workflow.fire(bce);
		
	}
	
	/**
	 * For a multi-step document approval task the buttons come from the step current for this
	 * activity instance, so they can change as the task moves on; any other task is cast to
	 * WfActivity_SimpleTask and gives its own buttons.
	 */
	private List<HandleButton> getHandleButtons(WfStartedActivity iactv) {
		WfIndividualActivity task = iactv.getActivityDefinition().getIndividualActivity();
		List<HandleButton> buttons;

		if(task instanceof WfActivity_DocumentApprovalMultiStep){
			ActivityStep curStep = ((WfActivity_DocumentApprovalMultiStep) task)
					.getCurrentStep(iactv);
			buttons = curStep.getHandleButtons();
		}else{
			buttons = ((WfActivity_SimpleTask)task).getHandleButtons();
		}
		return buttons;
	}

	/**
	 * Same checks and button lookup as the principal variant, but the standpoint holds the
	 * principal's account with the proxy flag true, while the event still records the session user
	 * as the one who clicked.
	 */
	public void fireButtonClickEventAsProxy(ActivityInstance activity,
			String buttonName,
			String comment,
			int principalGroup, jp.co.fenritia.hibiki.api.common.account.Account principal) throws Exception{
		
		if (!ActivityStatus.WAITING.equals(activity.getStatus())) {
			throw new RuntimeException(String.format(
					"Activity has been finished. (activityId=%d)", activity
							.getId()));
		}

		Account user = DataConverter.convertToAccountInstance(api.getSessionUser());
		Account principalAccount = DataConverter.convertToAccountInstance(principal);
		WfStartedActivity iactv = getStartedActivity(activity.getId());
		WfIndividualActivity task = iactv.getActivityDefinition().getIndividualActivity();
		if (!(task instanceof WfActivity_SimpleTask)) {
			throw new UnsupportedOperationException("the activity is not a task, it is a " + task.getClass().getSimpleName());
		}
		int buttonIndex = -1;
		int i = 0;
		
		for (HandleButton button : getHandleButtons(iactv)) {
			if (buttonName.equals(button.getButtonName())) {
				buttonIndex = i;
				break;
			}
			i++;
		}
		if (buttonIndex == -1) {
			throw new IllegalArgumentException("There is no button called " + buttonName);
		}
		// Group numbering is one-based here too: principalGroup 2 becomes index 1 within the
		// principal's groups.
		ExecutingStandpoint standpoint = new ExecutingStandpoint(principalGroup-1, principalAccount, true);
		ButtonClickEvent bce = new ButtonClickEvent(iactv, buttonIndex, user,
				comment, standpoint);	

		Workflow.fire(bce);
		
	}

	/**
	 * Two-flag form: broken and aborted processes are left out.
	 */
	public List<ProcessInstance> getStartedProcessList(
			boolean includeRunningProcesses, boolean includeFinishedProcesses, int offset, Integer limit) throws Exception {
		return getStartedProcessList(includeRunningProcesses, includeFinishedProcesses, false, false, offset, limit);
	}

	/**
	 * Two-flag form for one definition: broken and aborted processes are left out.
	 */
	public List<ProcessInstance> getStartedProcessList(ProcessDefinition process,
			boolean includeRunningProcesses, boolean includeFinishedProcesses, int offset, Integer limit) throws Exception{
		return getStartedProcessList(process, includeRunningProcesses, includeFinishedProcesses, false, false, offset, limit);
	}

	/**
	 * Loads the process and the account by id and leaves the decision to ProcessAuthorityManager.
	 */
	public boolean canViewInstance(long processId, int accountId) throws Exception{
		WfStartedProcess process = ProcessUtil.getStartedProcessInfo(processId);
		Account account = DataConverter.convertToAccountInstance(accountId);
		return ProcessAuthorityManager.canViewInstance(process, account);
	}
	
	/**
	 * As the two-argument form, but passes includeFinishedStep on to the authority check.
	 */
	@Override
	public boolean canViewInstance(long processId, int accountId, boolean includeFinishedStep) throws Exception {
	    WfStartedProcess process = ProcessUtil.getStartedProcessInfo(processId);
	    Account account = DataConverter.convertToAccountInstance(accountId);
	    return ProcessAuthorityManager.canViewInstance(process, account, includeFinishedStep);
	}

	/**
	 * Loads the process and account by id and leaves the stop decision to ProcessAuthorityManager.
	 */
	@Override
	public boolean canStopProcess(long processId, int accountId) throws Exception {
		WfStartedProcess process = ProcessUtil.getStartedProcessInfo(processId);
		Account account = DataConverter.convertToAccountInstance(accountId);
		return ProcessAuthorityManager.canStopProcess(process, account);
	}

	@Override
	public boolean isExecuteRepresentative(long activityId, int accountId) throws Exception {
		// A process administrator gets true at once, without loading the activity.
		Account account = DataConverter.convertToAccountInstance(accountId);
		if(ProcessAuthorityManager.isProcessAdministrator(account)) {
			return true;
		}
		WfStartedActivity activityIns = ProcessUtil.getStartedActivity(activityId);
		// Otherwise true only when the activity's executor list holds the account, checked through
		// indirectlyContainsAccount.
		AccountList list = activityIns.getExecutorList();
		return list.indirectlyContainsAccount(account);
	}

	/**
	 * Checks a setting before save: the proxied account must be a user, there must be at least one
	 * proxy and each must be a user. When both dates are set, begin may equal end but not follow
	 * it; a missing date skips the period check. Dates in the message are formatted in the request
	 * time zone.
	 */
	private void checkProxySettingsParam(ProxySetting setting){
		checkProxied(setting.getAccount());
		if(setting.getProxies() == null || setting.getProxies().size() == 0){
			throw new IllegalArgumentException("proxy is empty.");
		}
		for(jp.co.fenritia.hibiki.api.common.account.Account a : setting.getProxies()){
			if(a.getType() != jp.co.fenritia.hibiki.api.common.account.Account.Type.USER){
				throw new IllegalArgumentException(String.format("invalid proxy, id:%d.", a.getId()));
			}
		}
		if(setting.getBeginDate()!=null && setting.getEndDate()!=null && setting.getBeginDate().compareTo(setting.getEndDate())>0){
			throw new IllegalArgumentException(String.format("invalid period, begin date:%s ,end date:%s", DateUtil.serializeDate(setting.getBeginDate(), SessionValidator.getRequestTimeZone()), DateUtil.serializeDate(setting.getEndDate(), SessionValidator.getRequestTimeZone())));
		}
	}
	
	private void checkProxied(jp.co.fenritia.hibiki.api.common.account.Account proxied){
		// A null account and a non-user account both fail; with null, the message shows a null id.
		if(proxied == null || proxied.getType() != jp.co.fenritia.hibiki.api.common.account.Account.Type.USER){
			throw new IllegalArgumentException(String.format("invalid proxied, id:%d.", proxied == null ? null : Integer.valueOf(proxied.getId())));
		}
	}
	
	/**
	 * Checks the account, then converts each stored entry for it; an account with no entries gets
	 * an empty list.
	 */
	@Override
	public List<ProxySetting> getProxySettings(jp.co.fenritia.hibiki.api.common.account.Account account) throws Exception{
		checkProxied(account);
		List<ProxySetting> settings = new ArrayList<ProxySetting>();
		WfAbsenceProxyDefinitionManager manager = WfAbsenceProxyDefinitionManager.getInstance();
		Account user = DataConverter.convertToAccountInstance(account.getId());
		List<ListItemData> list = manager.list(user);
		for(ListItemData data : list){
			ProxySetting setting = makeListItemData2ProxySetting(data);
			settings.add(setting);
		}
		return settings;
	}
	
	@Override
	public ProxySetting getProxySetting(int proxyId) throws Exception{
		// Ids below 1 are refused; an unknown id returns null, not an exception.
		if(proxyId < 1){
			throw new IllegalArgumentException(String.format("invalid proxyId, id:%d.", proxyId));
		}
		WfAbsenceProxyDefinitionManager manager = WfAbsenceProxyDefinitionManager.getInstance();
		ListItemData data =  manager.getProxy(proxyId);
		ProxySetting setting = null;
		if(data != null) {
			setting = makeListItemData2ProxySetting(data);
		}
		return setting;
	}
	
	/**
	 * Creates an unsaved setting for the checked account; nothing is stored until
	 * saveProxySetting.
	 */
	@Override
	public ProxySetting newProxySetting(jp.co.fenritia.hibiki.api.common.account.Account account) {
		checkProxied(account);
		return new ProxySettingImpl(account);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ProxySetting makeListItemData2ProxySetting(ListItemData data){
		// Proxied account, each proxy and the last updater are all resolved to public accounts by
		// id through SmartdbAPI.getAccount.
		ProxySettingImpl setting = new ProxySettingImpl(SmartdbAPI.getAccount(data.getProxied().getId()));
		setting.setId(data.getId());
		setting.setEnabled(data.isValid());
		List<jp.co.fenritia.hibiki.api.common.account.Account> proxies = new ArrayList<jp.co.fenritia.hibiki.api.common.account.Account>();
		// The raw cast reads the id list as Integers before each is unboxed for the lookup.
		for (Integer proxyId : (List<Integer>) (List) data.getProxyList().getIdList()) {
			int proxyAccountId = proxyId;
			jp.co.fenritia.hibiki.api.common.account.Account a = SmartdbAPI.getAccount(proxyAccountId);
			proxies.add(a);
		}
		setting.setProxies(proxies);
		setting.setBeginDate(data.getBeginDate());
		setting.setEndDate(data.getEndDate());
		setting.setUpdAccount(SmartdbAPI.getAccount(data.getUpdAccount().getId()));
		setting.setUpdDate(data.getUpdDate());
		return setting;
	}
	
	/**
	 * Reverse mapping for save: updFlg is 1 for a new entry and 3 for an update, as
	 * saveProxySetting passes them, and the proxies are reduced to an AccountList of ids.
	 */
	private ListItemData makeProxySetting2ListItemData(ProxySetting setting, int updFlg) throws Exception{
		ListItemData data = new ListItemData();
		data.setId(setting.getId());
		data.setUpdFlg(updFlg);
		Account user = DataConverter.convertToAccountInstance(setting.getAccount().getId());
		data.setProxied(user);
		data.setBeginDate(setting.getBeginDate());
		data.setEndDate(setting.getEndDate());
		List<jp.co.fenritia.hibiki.api.common.account.Account> list = setting.getProxies();
		AccountList aList = new AccountList();
		for(jp.co.fenritia.hibiki.api.common.account.Account a : list){
			aList.add(a.getId());
		}
		data.setProxyList(aList);
		data.setValid(setting.isEnabled());
		return data;
	}
	
	@Override
	public void saveProxySetting(ProxySetting setting) throws Exception {
		// The proxied account of the setting, not the session user, is passed to the manager as
		// the saving account.
		checkProxySettingsParam(setting);
		WfAbsenceProxyDefinitionManager manager = WfAbsenceProxyDefinitionManager.getInstance();
		Account user = DataConverter.convertToAccountInstance(setting.getAccount());
		ListItemData data = null;
		// A negative id means an unsaved setting and is inserted. Any other id must still exist,
		// checked through getProxySetting; id 0 therefore fails there with
		// IllegalArgumentException, since that method refuses ids below 1.
		if(setting.getId() < 0){
			// 新規登録
			data = makeProxySetting2ListItemData(setting, 1);
		}else{
			ProxySetting s = getProxySetting(setting.getId());
			if(s == null){
				throw new NotFoundException("proxy setting cann't found! no proxy setting saved! ");
			}else{
				// 更新
				data = makeProxySetting2ListItemData(setting, 3);
			}
		}
		// After the save the id, updater and update date are read back from data into the caller's
		// setting, which must be a ProxySettingImpl for the casts.
		manager.save(data, user);
		((ProxySettingImpl)setting).setId(data.getId());// proxy setting's id set after updated.
		((ProxySettingImpl)setting).setUpdAccount(SmartdbAPI.getAccount(data.getUpdAccount().getId()));
		((ProxySettingImpl)setting).setUpdDate(data.getUpdDate());
	}

	@Override
	public void deleteProxySetting(int proxyId) throws SQLException{
		// Ids below 1 are refused before the manager deletes the entry and its details.
		if(proxyId < 1){
			throw new IllegalArgumentException(String.format("invalid proxyId, id:%d.", proxyId));
		}
		WfAbsenceProxyDefinitionManager manager = WfAbsenceProxyDefinitionManager.getInstance();
		manager.deleteProxyWithDetail(proxyId);
	}
	
	/**
	 * Deletes the account's settings one at a time through deleteProxySetting; each delete is a
	 * separate manager call.
	 */
	public void deleteAllProxySettings(jp.co.fenritia.hibiki.api.common.account.Account account) throws Exception{
		checkProxied(account);
		List<ProxySetting> settings = getProxySettings(account);
		if(settings != null){
			for(ProxySetting s : settings){
				deleteProxySetting(s.getId());
			}
		}
	}

	/**
	 * Gets the ids of processes linked to the binder record, loads each and skips ids that load as
	 * null; a null id list gives an empty result.
	 */
	public List<ProcessInstance> getLinkedProcessInstances(long binderId, long recordId) throws Exception  {
		List<Long> prcIds = LinkTables.getLinkedProcessIds(binderId, recordId);
		List<ProcessInstance> instances = new ArrayList<ProcessInstance>();
		if(prcIds != null){
			for(long id : prcIds){
				ProcessInstance instance = getProcessInstance(id);
				if (instance != null) {
					instances.add(instance);
				}
			}
		}
		return instances;
	}
	
	/**
	 * @param sql IN句を含む条件文のうちIN句を除いた文
	 * @param ids IN句に埋め込むID
	 * @param fieldname IN句の頭に指定するフィールド名
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Long> selectWhereIn(DatabaseSessionQueryRunner q , String sql, String fieldname, List<Long> ids) throws SQLException {
		// WhereinClipper appends the IN condition for the ids on the given field to the statement
		// and collects their bind values; the query returns the first column of each row as a Long
		// list.
		StringBuilder sb = new StringBuilder(sql);
		List<Object> binds = new ArrayList<Object>();
		WhereinClipper.singleton.makeSQL(ids, fieldname, sb, binds);
		return (List) q.query(sb.toString()  , (ResultSetHandler) ImprovedScalarListHandler.longListHandler , binds.toArray() );
	}
	
	/**
	 * Starts from a copy of every requested id and removes roots that are WORKING themselves or
	 * have any WORKING subprocess through TBL_WF_SUBPROCESS. With ids 1, 2 and 3, where 2 is
	 * working and 3 has a working subprocess, only 1 stays; BROKEN and ABORTED roots stay too,
	 * since only WORKING is tested.
	 */
	private List<Long> processDeletableCheck( DatabaseSession db , List<Long> rootProcessIds ) throws Exception {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		List<Long>  ok = new ArrayList<Long>(rootProcessIds);

		List<Long>  ng_working = new ArrayList<Long>();
		ng_working.addAll(selectWhereIn(q , "SELECT IPRC_ID " 
				 + "FROM TBL_WF_IPRC  WHERE IPRC_STATUS = 'WORKING' AND " , 
				 "IPRC_ID" , rootProcessIds)
				 );
		ng_working.addAll(selectWhereIn(q , "SELECT DISTINCT SUB.IROOT_PRC_ID " 
				 + "FROM TBL_WF_SUBPROCESS SUB JOIN TBL_WF_IPRC I " 
				 + "ON SUB.ISUB_PRC_ID = I.IPRC_ID " 
				 + "WHERE I.IPRC_STATUS = 'WORKING' AND " , 
				 "SUB.IROOT_PRC_ID" , rootProcessIds));
		// removeAll drops every occurrence, so an id reported by both queries does no harm.
		ok.removeAll(ng_working); // working中のプロセスは削除できない
		return ok;
	}

	/**
	 * Runs in one transaction: deletable roots go in batches of 1000, each with its subprocess ids
	 * added, so 2500 roots make batches of 1000, 1000 and 500. Any failure rolls back every batch
	 * and rethrows, the session is always closed, and the returned list holds the roots that were
	 * purged.
	 */
	public List<Long> purgeFinishedProcesses(List<Long> mainPids) throws Exception{
		List<Long> deletedMainPids = null;
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();
			deletedMainPids = processDeletableCheck(db, mainPids );

			int batchSize = 1000;
			List<List<Long>>  subs = Lists.partition(deletedMainPids, batchSize);
			WfStartedProcessManager manager = new WfStartedProcessManager();
			for ( List<Long> oneTime : subs ) {
				List<Long> subOneTime = manager.getSubProcessIds(db, oneTime);
				subOneTime.addAll(oneTime);
				manager.purge(db, subOneTime);
			}
			db.commit();
		} catch ( Exception e ) {
			if (db != null) {
				db.rollback();
			}
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return deletedMainPids;
	}

	/**
	 * Builds an unsaved definition from createLatestRevisionCopy with -1 and sets both titles; it
	 * is stored only by saveProcessDefinition.
	 */
	public ProcessDefinition newProcessDefinition(String title,
			String phoneticTitle) {
		WfProcessDefinitionManager wman = new WfProcessDefinitionManager();
		WfProcessDefinition process = wman.createLatestRevisionCopy(-1);
		process.setTitle(title);
		process.setPhoneticTitle(phoneticTitle);
		return WorkflowContext.wrapForPublicAPI(process);
	}

	public ProcessDefinition copyProcessDefinition(ProcessDefinition proc) {
		return null;
	}

	/**
	 * The definition must be a WorkflowContext.WrappedProcessDefinition for the cast. A LATEST
	 * revision is saved as latest and a DRAFT as a draft; any other status raises TypeException.
	 */
	public void saveProcessDefinition(ProcessDefinition proc)
			throws TypeException, SQLException {
		Account account = DataConverter.convertToAccountInstance(api.getSessionUser());
		WfProcessDefinitionManager wman = new WfProcessDefinitionManager();
		WfProcessDefinition process = ( (WorkflowContext.WrappedProcessDefinition) proc).getAdaptee();
		if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST) {
			wman.saveAsLatestRevision(process, account);
		} else if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
			wman.saveAsDraftedRevision(process, account);
		} else {
			throw new TypeException("Process revision status error: " + process.getRevisionStatus());
		}
	}

	/**
	 * DELETED and OLD revisions are refused. Non-null options decide the target, so a draft can be
	 * saved as latest or the reverse; without options the current status decides, as in the
	 * one-argument form.
	 */
	public void saveProcessDefinition(ProcessDefinition proc,
			ChangeProcessDefinitionOptions options) throws TypeException, SQLException {
		WfProcessDefinitionManager wman = new WfProcessDefinitionManager();
		WfProcessDefinition process = ( (WorkflowContext.WrappedProcessDefinition) proc).getAdaptee();
		WfProcessDefinition.RevisionStatus revision = process.getRevisionStatus();
		if(revision == WfProcessDefinition.RevisionStatus.DELETED || revision == WfProcessDefinition.RevisionStatus.OLD){
			throw new TypeException("Process revision status error: " + revision);
		}
		boolean latest;
		if (options != null) {
			latest = options.isLatest();
		} else {
			latest = revision == WfProcessDefinition.RevisionStatus.LATEST;
		}
		Account account = DataConverter.convertToAccountInstance(api.getSessionUser());
		if (latest) {
			wman.saveAsLatestRevision(process, account);
		} else {
			wman.saveAsDraftedRevision(process, account);
		}
	}
	
	public void deleteProcessDefinition(ProcessDefinition proc) {
	}

	public void changePrecessDefinition(ProcessDefinition proc,
			ChangeProcessDefinitionOptions options) throws TypeException {
	}

	public ProcessDefinition newDraftProcessDefinition(int processNumber) throws Exception {
		return null;
	}

	public boolean hasDraftProcessDefinition(int processNumber) throws Exception {
		return false;
	}

	public ProcessDefinition getDraftProcessDefinition(int processNumber) throws Exception {
		return null;
	}

	public ActivityDefinition newActivityDefinition(ProcessDefinition proc,
			String name, ActivityDefinition.ActivityType type) {
		return null;
	}

	public ActivityDefinition copyActivityDefinition(ActivityDefinition actv) {
		return null;
	}

	public ArrowDefinition newArrowDefinition(ActivityDefinition from,
			ActivityDefinition to) {
		return null;
	}

	public ArrowDefinition newArrowDefinition(ActivityDefinition from,
			ActivityDefinition to, String name, String key) {
		return null;
	}
	
	/**
	 * Loads the definition's facade and wraps its start activity; the definition must be a wrapped
	 * one for the cast.
	 */
	public ActivityDefinition getStartActivityDefinition(ProcessDefinition proc) {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition def = ((WorkflowContext.WrappedProcessDefinition)proc).getAdaptee();
		WfProcessDefinitionFacade fac = man.loadFacade(def);
		return WorkflowContext.wrapForPublicAPI(fac.getStartActivity());
	}	

	/**
	 * Loads the definition's facade and wraps its end activity; the definition must be a wrapped
	 * one for the cast.
	 */
	public ActivityDefinition getEndActivityDefinition(ProcessDefinition proc) {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition def = ((WorkflowContext.WrappedProcessDefinition)proc).getAdaptee();
		WfProcessDefinitionFacade fac = man.loadFacade(def);
		return WorkflowContext.wrapForPublicAPI(fac.getEndActivity());
	}

	/**
	 * Checks in this order: the latest revision exists, the title is non-empty and at most 80
	 * characters, any comment is at most 600, and any date limit is not before today; the starter
	 * comes from the options or else the session user. For example an 81-character title gives
	 * TITLE_TOOLONG_ERROR_MESSAGE, and a limit of today passes because isAfter is false for equal
	 * dates.
	 */
	@Override
	public ProcessInstance startProcess(int processNumber, String title, String comment,
			StartProcessOptions options) throws Exception {
		WfProcessDefinition processDef = new WfProcessDefinitionManager().loadLatestRevision(processNumber);
		if(processDef == null){//文書申請で使う業務アプリが無いか
			throw new IllegalArgumentException(INVALID_PROCESSNUMBER);
		}
		if (StringUtils.isEmpty(title)) {//タイトルはnullまたは""か
			throw new IllegalArgumentException(NO_TITLE_ERROR_MESSAGE);
		}
		if (title.length() > 80) {//タイトルは80字以内か
			throw new IllegalArgumentException(TITLE_TOOLONG_ERROR_MESSAGE);
		}
		if (StringUtils.isNotEmpty(comment)
				&& comment.length() > 600) {//コメントは600字以内か
			throw new IllegalArgumentException(COMMENT_TOOLONG_ERROR_MESSAGE);
		}
		if (options != null && options.getDateLimit() != null
				&& LocalDate.now().isAfter(options.getDateLimit())){//完了期限は当日以降か
			throw new IllegalArgumentException(DALE_LIMIT_OLD_ERROR_MESSAGE);
		}
		jp.co.fenritia.hibiki.api.common.account.Account starter;
		//StartProcessOptionsにstarterの指定がある場合はそのユーザーで、無い場合はsessionのユーザーで申請
		if ( options != null && options.getStarter() != null ){
			starter = options.getStarter();
		} else {
			starter = api.getSessionUser();
		}
		if(starter == null){//申請者が必ず必要
			throw new IllegalArgumentException(NO_STARTER_ERROR_MESSAGE);
		}
		// The starter is converted to the internal account before the document and extension
		// checks, which take that account.
		Account account = ServerService.getInsuiteAccount(starter);
		//業務アプリ、申請者.グループ、文書のバリデーション
		validateStartProcessOptions(processDef,account,options);
		WfStartedProcessManager man = new WfStartedProcessManager();
		long pid ;
		// 文書添付ルート
		if(processDef.getBinderInfo() != null && processDef.getBinderInfo().getBinderId() != null){
			long dbId = ServerService.getDatabase(options.getBinderId()).getId();
			WfStartEvent _startWorkflowEvent =  new StartWorkflowWithDocument(options.getBinderId(), new DataRecordImpl(dbId, options.getRecordId()), processDef.getBinderInfo().getIndividualSmartDB().getTargetPVarName());
			pid = man.startProcess(processDef, account, title,
					comment, options, _startWorkflowEvent);
		}else{ //通常ルート
			pid = man.startProcess(processDef, account, title,
					comment, options, new WfStartEvent());
		}
		// The returned lazy instance carries the starter that was actually used, which may be the
		// one from the options.
		return new LazyProcessInstance(pid, starter, title, comment);
	}

	private void validateStartProcessOptions(WfProcessDefinition processDef,
			Account starter, StartProcessOptions options) throws Exception {
		// The same binder-id test as in startProcess decides whether the document checks run.
		boolean withDocument = processDef.getBinderInfo() != null && processDef.getBinderInfo().getBinderId() != null;
		if(withDocument){
			// 文書申請ルート・・・申請の経路：文書ビューから申請ボタン, 業務アプリ起動ルート
			// バリデーション：文書ロック排他, 文書申請条件
			if ( options == null ) { // 内部整合チェック用
				throw new NullPointerException("options is null");
			}
			validateStartDocument(processDef.getBinderInfo(), starter, options);
		}

		// Every registered StartProcessExtension must accept the start; the first refusal throws
		// "Invalid startGroup", and with none registered the start passes.
		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		List<StartProcessExtension> startProcessExtensions = points.getInstances(StartProcessExtension.class,  null);
		for (StartProcessExtension extension : startProcessExtensions) {
			if (extension.canStartProcess(processDef, starter, options) == false ) {
				throw new IllegalArgumentException("Invalid startGroup");
			}
		}
	}

	/**
	 * 業務アプリを起動する権限があるかチェックする
	 */
	public boolean canStartSanctionRoute(WfProcessDefinition processDef
			, Account starter, StartProcessOptions options) {
		// A null definition gives false. Otherwise only the first extension decides, its exception
		// counts as false, and with no extensions the answer is false.
		if(processDef == null) {
			return false;
		}
		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		List<StartProcessExtension> startProcessExtensions = points.getInstances(StartProcessExtension.class,  null);
		// 最初の拡張の判定結果を返す
		for (StartProcessExtension extension : startProcessExtensions) {
			try {
				return extension.canStartProcess(processDef, starter, options);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * 文書申請時のStartOptionsバリデーション
	 */
	private void validateStartDocument(WfProcessDefinitionSmartDB binderInfo, Account starter, StartProcessOptions options) throws Exception {
		// The binder id in the options must be non-zero and equal to the definition's binder id,
		// compared after unboxing; the caller has already checked that the definition's id is not
		// null.
		Long startBinderId = binderInfo.getBinderId();
		long optionBinderId = options.getBinderId();
		if(optionBinderId == 0 ||  (startBinderId != optionBinderId)){
			throw new IllegalArgumentException(String.format("Invalid binderId %s", optionBinderId));
		}
		// A record id of 0 counts as missing.
		if(options.getRecordId() == 0){
			throw new IllegalArgumentException("DocumentId is necessary");
		}
		Binder binder = binderInfo.getBinder();
		// The record is addressed in the binder's cabinet, and the lock is checked through the
		// starter's authority checker before the doc-view start check.
		DataRecord record = new DataRecordImpl(binder.getSmartCabinet().getId(), options.getRecordId());
		if(binder.getAuthorityChecker(starter).getDocumentAuthorityChecker(record).isLocked()){
			throw new IllegalArgumentException("Document has been locked");
		}
		if(!canStartProcessFromDocView(binderInfo, options.getRecordId())){
			throw new IllegalArgumentException("Document has been used");
		}
	}
	
	@Override
	public StartProcessOptions newStartProcessOptions() {
		// Each call returns a new, empty options object.
		return new StartProcessOptionsImpl();
	}

	@Override
	public boolean hasSanctionRouteByNum(int processDefNumber) {
		// Only the first registered extension is asked; with none, or if it throws, the answer is
		// false.
		ExtensionPoints points = ExtensionPoints.getExtensionPoints();
		List<StartProcessExtension> startProcessExtensions = points.getInstances(StartProcessExtension.class,  null);
		try {
			// 最初の拡張の判定結果を返す
			for (StartProcessExtension extension : startProcessExtensions) {
				return extension.hasSanctionRouteByNum(processDefNumber);
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 文書ビューの申請ボタンから業務アプリの起動ができるか判定する
	 */
	private boolean canStartProcessFromDocView(WfProcessDefinitionSmartDB binderInfo, long recordId) throws Exception {
		// Any exception counts as "cannot start", which validateStartDocument reports as "Document
		// has been used".
		try {
			return ProcessUtil.canStartProcessFromDocView(binderInfo.getBinder(), recordId, binderInfo);
		} catch (Exception e) {
			// 判定で例外が発生した場合は起動不可とする
			return false;
		}
	}

	@Override
	public List<ProcessDefinition> getDocumentReadyStartableProcessDefinition( APIDocument doc)  throws SQLException{
		// A locked document gets an empty list at once; a missing binder or form is logged as a
		// warning and also gives an empty list.
		try{
			SmartLock lock = api.getDocumentManager().getDocumentLock(doc.getBinderId(), doc.getRecordId());
			if ( lock != null ) {
				return new ArrayList<ProcessDefinition>();
			}
		}catch(NotFoundException e){
			log.warn("Lost binder or form, skip", e);
			return new ArrayList<ProcessDefinition>();
		}

		Binder binder = BRD.getBinderDAO().findById(doc.getBinderId());
		// The document must be a ServerAPIDocument to get its DataRecord for the filters below.
		DataRecord dataRecord = ((ServerAPIDocument)doc).getDataRecord();
		// Candidate definition links for the binder and record pass four filters in turn: not
		// null, the definition's document conditions, title and comment limits, then the extension
		// check in isStartable; a failure in the condition check is logged and drops only that
		// candidate.
		return ProcessUtil.getStartableProcessStream(binder, doc.getRecordId())
				.filter(Objects::nonNull)
				.filter(t -> {
					try {
						return ProcessUtil.isStartableOnFilterConditions(binder, dataRecord, t.getIndividualSmartDB());
					} catch (SmartCabinetException | BinderException e) {
						String msg = String.format("Failed check start process condition on document %d-%d, abort.", binder.getId(), doc.getRecordId());
						log.warn(msg, e);
						return false;
					}
				})
				.filter(t -> {
					WfIndividualSmartDB individual = t.getIndividualSmartDB();
					// The first two item values are the title and comment the document would give;
					// the limits match startProcess, though isNotBlank here also refuses a title
					// of only spaces.
					String[] itemValues = individual.getItemDataString(binder, dataRecord);
					String title   = itemValues[0];
					String comment = itemValues[1];
					return StringUtils.isNotBlank(title) && title.length() <= 80
							&& (StringUtils.isBlank(comment) || comment.length() <= 600);
				})
				.filter(t -> isStartable(t.getDef(), binder, dataRecord))
				.map(WfProcessDefinitionSmartDB::getDef)
				.map(WorkflowContext::wrapForPublicAPI)
				.collect(Collectors.toList());
	}

	/**
	 * For each extension, asks for its default start groups for the definition, record and session
	 * user, and builds options for the document; the start group is set only when there is exactly
	 * one default group. Any refusal gives false, an exception is logged as an error and also
	 * gives false, and with no extensions the answer is true.
	 */
	private boolean isStartable(WfProcessDefinition processDef, Binder binder, DataRecord dataRecord) {
		// 申請時のバリデーション
		try {
			Account account = ServerService.getInsuiteAccount(api.getSessionUser());
			List<StartProcessExtension> startProcessExtensions = ExtensionPoints.getExtensionPoints().
					getInstances(StartProcessExtension.class,  null);
			for (StartProcessExtension extension : startProcessExtensions) {
				AccountList startGroups = extension.getDefaultStartGroups(processDef.getNumber(), dataRecord.getRecordId(), account);
				// The options come from the API's process manager, and a new options object is
				// built for each extension.
				StartProcessOptions options =
						api.getProcessManager().newStartProcessOptions().withDocument(binder.getId(), dataRecord.getRecordId());
				if ( 1 == startGroups.size() ) {
					options.setStartGroup(SmartdbAPI.getAccount(startGroups.getId(0)));
				}
				if (!extension.canStartProcess(processDef, account, options)) {
					return false;
				}
			}
		} catch (Exception e) {
			log.error(String.format("Failed to check startable of process %s for user %s, rejected.", processDef, api.getSessionUser()), e);
			return false;
		}
		return true;
	}

}
