/*
 * Static helpers for workflow process instances. They look up started processes and activities,
 * convert flow facades to and from XML, and decide whether a regain button is shown. They also
 * query the SmartDB link tables with plain SQL, assemble notification recipients and mail-template
 * parameter maps, and decide whether a process may start from a SmartDB record. Most lookups build
 * a fresh WfStartedProcessManager and pass it the session from
 * Workflow.getThreadLocalHibernateSession(), so they share only that per-thread session and no
 * state of their own. The start check runs canStartProcessFromDocView, then
 * getStartableProcessStream, then getNewestLinkedProcessStatus; the filter-condition check is a
 * separate step. The SQL loaders log an SQLException and return null instead of throwing.
 */
package jp.co.fenritia.hibiki.workflow.util;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;

import jp.co.fenritia.hibiki.smartdb.helper.Recipients;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.AskedForComment;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.notify.WorkflowEventNotify;
import jp.co.fenritia.hibiki.workflow.process.RegainChecker;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacadeExporter;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.struts.AskedForCommentForm;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * プロセス関連のユーティリティ関数群.
 */
public class ProcessUtil {
	
	/**ロガー。*/
	private static final Log log = LogFactory.getLog(ProcessUtil.class);
	
	/**
	 * 指定したインスタンスの履歴情報を取得する。
	 * 
	 * @param processId
	 *            プロセスインスタンスID
	 * @return 履歴情報のリスト
	 */
	public static List<WfStartedActivity> getOperationList(long processId) throws HibernateException {

		// A new manager is built on every call; the class holds no manager or session fields, so
		// each helper stands alone.
		WfStartedProcessManager man = new WfStartedProcessManager();
		Session session = Workflow.getThreadLocalHibernateSession();

		return man.getOperationHistory(session, processId);
	}

	/**
	 * 指定したインスタンスIDの情報を取得する。
	 * 
	 * @param processId
	 *            プロセスインスタンスID
	 * @return プロセスインスタンス情報
	 */
	public static WfStartedProcess getStartedProcessInfo(long processId) {

		WfStartedProcessManager man = new WfStartedProcessManager();
		Session session = Workflow.getThreadLocalHibernateSession();

		return man.getStartedProcessInfo(session, processId);
	}

	/**
	 * 指定したプロセスIDの情報を取得する.
	 */
	public static final Function<Long, WfStartedProcess> getStartedProcessInfo = new Function<Long, WfStartedProcess>() {
		@Override
		public WfStartedProcess apply(Long processId) {
			// A null id yields null instead of being unboxed into the long overload, where it
			// would throw a NullPointerException.
			return processId==null ? null : getStartedProcessInfo(processId);
		}
	};
	
	/**
	 * 指定したプロセスIDのファサードを取得する.
	 */
	public static WfProcessDefinitionFacade loadProcessFacade(long processId) {
		// Resolves the started instance first, takes its process definition, and loads the facade
		// for that definition through a new WfProcessDefinitionManager.
		WfStartedProcess process = getStartedProcessInfo(processId);
		WfProcessDefinition def = process.getProcessDefinition();
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		return man.loadFacade(def);
	}
	
	/**
	 * 指定したアクティビティIDの情報を取得する。
	 * 
	 * @param activityId
	 *            アクティビティインスタンスID
	 * @return アクティビティインスタンス情報
	 */
	public static WfStartedActivity getStartedActivity(long activityId) {

		WfStartedProcessManager man = new WfStartedProcessManager();
		Session session = Workflow.getThreadLocalHibernateSession();

		return man.getStartedActivityInfo(session, activityId);
	}

	/**
	 * 指定したアクティビティ定義から生成されたアクティビティインスタンスの一覧を取得する。
	 * 
	 * @param processId
	 *            プロセスインスタンスID
	 * @param definitionId
	 *            アクティビティ定義ID
	 * @return アクティビティインスタンスのリスト
	 */
	public static List<WfStartedActivity> getStartedActivityList(long processId, long definitionId) {

		WfStartedProcessManager man = new WfStartedProcessManager();
		Session session = Workflow.getThreadLocalHibernateSession();

		return man.getStartedActivityInfo(session, processId, definitionId);
	}
	
	/**
	 * 指定したアクティビティ定義から生成されたアクティビティインスタンスの一覧(activityId以前)を取得する。
	 * 
	 * @param processId
	 *            プロセスインスタンスID
	 * @param activityId
	 *            アクティビティインスタンスID
	 * @return アクティビティインスタンスのリスト
	 */
	public static List<WfStartedActivity> getStartedActivityListUntil(long processId, long activityId) {

		WfStartedProcessManager man = new WfStartedProcessManager();
		Session session = Workflow.getThreadLocalHibernateSession();
		
		// The activity is loaded first because both its definition id and its start date are
		// needed: the id selects sibling instances and the date is the cut-off.
		WfStartedActivity activity = man.getStartedActivityInfo(session, activityId);
		List<WfStartedActivity> list = man.getStartedActivityInfo(session, processId, activity.getActivityDefinition().getId());
		List<WfStartedActivity> untilList = new ArrayList<WfStartedActivity>();
		for (WfStartedActivity a : list) {
			// Uses <= 0, so instances started at the same moment, including the given activity
			// itself, are kept. For example, start times 10:00, 10:05 and 10:10 with the given
			// activity at 10:05 keep the first two. Order follows the list returned by the
			// manager.
			if (a.getStartDate().compareTo(activity.getStartDate()) <= 0) {
				untilList.add(a);
			}
		}
		return untilList;
	}
	
	/**
	 * ファサードをXMLに変換する。
	 * 
	 * @param facade
	 *            フローファサード
	 * @return XML文字列
	 */
	public static String exportXml(WfProcessDefinitionFacade facade) {
		
		Session session = Workflow.getThreadLocalHibernateSession();		
		return WfProcessDefinitionFacadeExporter.getXmlFromFacade(session, facade);
	}
	
	/**
	 * xmlを変換してフローファサードを生成する。
	 * 
	 * @param xml
	 *            フローXML
	 * @return フローファサード
	 */
	public static WfProcessDefinitionFacade importXml(String xml) {
		
		Session session = Workflow.getThreadLocalHibernateSession();
		return WfProcessDefinitionFacadeExporter.getFacadeFromXml(session, xml);
	}
	
	/**
	 * xmlをロードしてフローファサードに設定する。
	 * 
	 * @param xml フローXML
	 * @return フローファサード
	 */
	public static WfProcessDefinitionFacade loadXml(WfProcessDefinitionFacade facade, String xml) {

		Session session = Workflow.getThreadLocalHibernateSession();
		return WfProcessDefinitionFacadeExporter.getFacadeFromXml(session, xml, facade);
	}
	
	/**
	 * 中断状態のアクティビティインスタンスを取得する。
	 * 
	 * @param processId プロセスインスタンスID
	 * @return 中断状態のアクティビティインスタンス
	 */
	public static WfStartedActivity getAbortedActivity(long processId) {
		// Walks the operation history in the order the manager returns it and returns the first
		// ABORTED entry. It returns null when the history holds none.
		List<WfStartedActivity> activityList = ProcessUtil.getOperationList(processId);
		WfStartedActivity activity;
		for (WfStartedActivity a : activityList) {
			activity = a;
			if (activity.getStatus() == WfStartedActivity.StartedActivityStatus.ABORTED) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * 待機中状態のアクティビティインスタンスを取得する。
	 * 複数存在する場合はnullを返す。
	 * 
	 * @param processId プロセスインスタンスID
	 * @return 待機中状態のアクティビティインスタンス
	 */
	public static WfStartedActivity getWaitingActivity(long processId) {

		WfStartedProcessManager man = new WfStartedProcessManager();
		Session session = Workflow.getThreadLocalHibernateSession();

		List<WfStartedActivity> tasks = man.getStartedActivityInfo(session, processId, WfStartedActivity.StartedActivityStatus.WAITING);
		// Exactly one WAITING instance is returned. Zero waiting instances, or several (for
		// example two parallel branches both waiting), both give null.
		return tasks.size() == 1 ? tasks.get(0) : null;
	}
	
	/**
	 * 最新のアクティビティを取得する。
	 * 
	 * @param processId プロセスインスタンスID
	 */
	public static WfStartedActivity getLatestActivity(long processId) {

		WfStartedProcessManager man = new WfStartedProcessManager();
		Session session = Workflow.getThreadLocalHibernateSession();

		List<WfStartedActivity> all = man.getStartedActivityList(session, processId);
		// The last element is treated as the newest, so this relies on the order of
		// getStartedActivityList. An empty list gives null.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}
	
	/**
	 * 指定したボタンオブジェクトがやり直しボタンか判定する。
	 * 
	 * @param button ボタンオブジェクト
	 */
	public boolean isRegainButton(HandleButton button) {
		
		// Unlike the other helpers this is an instance method. Calling equals on the literal means
		// a null type code gives false rather than an exception.
		return "REGAIN".equals(button.getExecutingTypeCode());
	}
	
	/**
	 * やり直しボタンを表示できるか確認する。
	 *
	 * @param activityIns アクティビティインスタンス
	 */
	public static boolean canRegain(WfStartedActivity activityIns) {
		// A null activity falls through to false.
		if (activityIns != null) {
			WfIndividualActivity individualActivity = activityIns.getActivityDefinition().getIndividualActivity();
			ExtensionPoints points = ExtensionPoints.getExtensionPoints();
			// When any RegainChecker extension is registered, only the first one decides and the
			// activity's button definitions are ignored. A false answer from it falls through to
			// the final return false.
			List<RegainChecker> regainCheckers = points.getInstances(RegainChecker.class, null);
			if(regainCheckers.size() > 0) {
				if (regainCheckers.get(0).canShowRegainButton(activityIns)) {
					return true;
				}
			} else if (individualActivity instanceof WfActivity_SimpleTask) {
				// Without a checker, only a WfActivity_SimpleTask can qualify, and only if one of
				// its handle buttons has the REGAIN executing type.
				List<HandleButton> buttons = ((WfActivity_SimpleTask) individualActivity).getHandleButtons();
				for (HandleButton button : buttons) {
					if ("REGAIN".equals(button.getExecutingTypeCode())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * やり直しボタンの表示文字を取得する。
	 * 
	 * @param activityIns アクティビティインスタンス
	 */
	public static String getRegainButtonName(WfStartedActivity activityIns) {
		// The unchecked cast and the final dereference assume a WfActivity_SimpleTask that has a
		// REGAIN button. The name of the first such button is returned.
		WfIndividualActivity individualActivity = activityIns.getActivityDefinition().getIndividualActivity();
		List<HandleButton> buttons = ((WfActivity_SimpleTask) individualActivity).getHandleButtons();
		HandleButton regainButton = null;
		for (HandleButton button : buttons) {
			if ("REGAIN".equals(button.getExecutingTypeCode())) {
				regainButton = button;
				break;
			}
		}
		return regainButton.getButtonName();
	}
	
	/**
	 * 指定したアカウントが処理担当、代理権者に含まれるかを判定する。
	 */
	public static boolean[] checkMeOwnerOrProxy(Account user,Map<Integer, PrincipalAndProxy> ppMap){
		// Index 0 reports a principal match and index 1 a proxy match. Both start false and stay
		// false for a null or empty map.
		boolean[] result = new boolean[2];
		result[0] = false;
		result[1] = false;
		if(ppMap == null || ppMap.size() == 0){
			return result;
		}
		
		AccountList supers = null;
		try{
			// If the superordinate list cannot be loaded, the method gives up and returns both
			// flags false without checking direct matches.
			supers = user.getSuperordinateAccountList(0);
		}catch(Exception e){
			return result;
		}
			
		for(Map.Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()){
			AccountList owner = entry.getValue().getPrincipals();
			// An account matches when its id equals the user's id or appears in the user's
			// superordinate list. The loop condition stops scanning further entries once the flag
			// is set, and null accounts are skipped.
			for(int j =0 ; j< owner.size() && !result[0] ; j++){
				Account ac = owner.getAccount(j);
				if(ac==null){
					continue;
				}
					
				if(ac.getId()==user.getId() 
						|| supers.contains(ac.getId())){
					result[0] = true;
					break;
				}
			}
				
			// Proxies are read with getProxiesIncludeGlobalCopy, so globally configured proxies
			// count too. They are matched by the same id-or-superordinate rule as principals.
			AccountList proxy = entry.getValue().getProxiesIncludeGlobalCopy();
			for(int j =0 ; j< proxy.size() && !result[1] ; j++){
				Account ac = proxy.getAccount(j);
				if(ac==null){
					continue;
				}
					
				if(ac.getId()==user.getId() 
						|| supers.contains(ac.getId())){
					result[1] = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 起案時添付レコード情報の一覧を取得する。
	 *
	 * @param dbSession DB接続情報
	 * @param iprcIds プロセス実行IDリスト
	 * @return 起案時添付レコード情報の一覧
	 */
	public static List<Object[]> loadBinderRecInfo(DatabaseSessionQueryRunner dbSession, List<Long> iprcIds) {

		List<Object[]> result = null;
		// WhereinClipper builds the condition over the given ids. ArrayListHandler returns one
		// Object[] per row in select order: iprc_id, binder_id, record_id.
		String sql = "select iprc_id,binder_id,record_id from TBL_WF_SMARTDB_TO_IPRC where "
				+ WhereinClipper.singleton.makeSQL(iprcIds, "iprc_id");

		try {
			// On SQLException the error is logged and null is returned, so callers have to handle
			// null as well as an empty list.
			result = dbSession.<List<Object[]>>query(sql, new ArrayListHandler());
		} catch (SQLException e) {
			log.error("Failed to load binder record info.", e);
		}
		return result;
	}
	
	/**
	 * 実行中の承認ステップに紐づくレコード情報の一覧を取得する。
	 *
	 * @param dbSession DB接続情報
	 * @param iactvIds アクティビティIDリスト
	 * @return 紐づくレコード情報の一覧
	 */
	public static List<Object[]> loadActvExecBinderRecInfo(DatabaseSessionQueryRunner dbSession, List<Long> iactvIds) {

		List<Object[]> result = null;
		// Same shape as loadBinderRecInfo, but keyed by activity instance id against the worklist
		// documents table. Each row is iactv_id, binder_id, record_id.
		String sql = "select iactv_id,binder_id,record_id from TBL_WF_WORKLIST_DOCUMENTS where "
						+ WhereinClipper.singleton.makeSQL(iactvIds, "iactv_id");

		try {
			result = dbSession.<List<Object[]>>query(sql, new ArrayListHandler());
		} catch (SQLException e) {
			log.error("Failed to load worklist document record info.", e);
		}
		return result;
	}
	
	/**
	 * 起案時添付レコード情報を一括検索する。
	 *
	 * @param dbSession DB接続情報
	 * @param iprcIds プロセス実行IDリスト
	 * @param binderIds バインダIDリスト
	 * @return 起案時添付レコード情報の一覧
	 */
	public static List<Object[]> loadPrcStartBinderRecInfo(
		DatabaseSessionQueryRunner dbSession,
		List<Long> iprcIds,
		List<Long> binderIds) {

		List<Object[]> result = null;
		String subTableSql = "select iprc_id,binder_id,record_id from TBL_WF_SMARTDB_TO_IPRC where "
				+ WhereinClipper.singleton.makeSQL(iprcIds, "iprc_id");
		// The inner query restricts rows to the given process ids and the outer query to the given
		// binder ids. A row is returned only when it matches both lists.
		String sql = "select iprc_id,binder_id,record_id from ("+subTableSql+") A where "
				+ WhereinClipper.singleton.makeSQL(binderIds, "binder_id");

		try {
			result = dbSession.<List<Object[]>>query(sql, new ArrayListHandler());
		} catch (SQLException e) {
			log.error("Failed to load process start binder record info.", e);
		}
		return result;
	}
	
	/**
	 * プロセス実行IDからバインダ定義IDを一括取得する。
	 *
	 * @param dbSession DB接続情報
	 * @param iprcIds プロセス実行IDリスト
	 * @return バインダ定義IDリスト
	 */
	public static List<Long> loadBinderIdWhenPrcStartByIprcId(
		DatabaseSessionQueryRunner dbSession,
		List<Long> iprcIds) {

		List<Long> result = null;
		// First collects the distinct definition ids of the given process instances. The outer
		// query then joins them to the definition-to-SmartDB table and keeps each positive
		// binder_id once.
		String subTableSql = "select distinct def_prc_id from tbl_wf_iprc where "
				+ WhereinClipper.singleton.makeSQL(iprcIds, "iprc_id");
		String sql = "select distinct binder_id from tbl_wf_def_prc_smartdb , ("+subTableSql+") A"
						+ " where tbl_wf_def_prc_smartdb.def_prc_id=a.def_prc_id and binder_id>0";

		try {
			// longListHandler reads the single selected column as a list of Long values. A failure
			// leaves result null after logging.
			result = dbSession.<List<Long>>query(sql, ImprovedScalarListHandler.longListHandler);
		} catch (SQLException e) {
			log.error("Failed to load binder ids.", e);
		}
		return result;
	}
	
	/**
	 * ルートの開始承認グループを取得する。
	 * 
	 * @param iprcId
	 */
	public static Integer getStartGroupId(long iprcId) {
		// The process id is bound as the single parameter passed after the handler, not
		// concatenated into the SQL.
		String sql = "SELECT START_GID FROM TBL_SAC_ROUTE_IPRC WHERE IPRC_ID=?";

		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		DatabaseSessionQueryRunner queryRunner = new DatabaseSessionQueryRunner(db);
		// Stays null when the query fails or no row exists.
		Integer gid = null;
		try {
			gid = queryRunner.query(sql, new ResultSetHandler<Integer>() {
				@Override
				public Integer handle(ResultSet rs) throws SQLException {
					// Only the first row is read. Under JDBC, getInt returns 0 when START_GID is
					// SQL NULL, so a present row with a NULL group id gives 0, not null.
					if (rs.next()) {
						return rs.getInt("START_GID");
					}
					return null;
				}
			}, iprcId);
		} catch (SQLException e) {
			log.error("Failed to get start group id of process " + iprcId, e);
		} finally {
			// The session is opened in this method, so it is closed here on every path, including
			// a failed query.
			if (db != null) {
				db.close();
			}
		}
		return gid;
	}

	/**
	 * 代理権者タグに全体代理権者を含むかを返す.
	 */
	public static boolean includeGlobalsForProxyTag() {
		Configuration conf =Application.getHibikiApplication().getSystemDefault();
		// Defaults to true when the key is absent from the system configuration.
		return conf.defaultBoolean("hibiki.workflow.event-handler.proxy.includeGlobalProxies", true);
	}
	
	/**
	 * 実行者不在通知でデフォルトの送信宛先を取得する.
	 */
	public static Recipients getRecipientsForActivityNoExecutorEvent(WfStartedProcess process) {
		// The configured value is a comma-separated list. Each token is trimmed and upper-cased,
		// then compared with the four role keywords; any other token is treated as a mail address
		// in its original trimmed case. An example value is "WORKFLOW_INSTANCE_ADMIN,
		// DEFINITION_ADMIN".
		String mailTo = Application.getHibikiApplication().getSystemDefault().defaultString("hibiki.workflow.activity.noPrincipal.sendTo", "");
		WfProcessDefinitionFacade facade =  new WfProcessDefinitionManager().loadFacade(process.getProcessDefinition());
		Recipients recipients = new Recipients();
		
		String[] tos = mailTo.split(",");
		for (String to : tos) {
			String role = to.trim().toUpperCase();
			try {
				// A RoleException from a role lookup is logged and only that token is skipped; the
				// remaining tokens are still processed.
				if (role.equals("WORKFLOW_DEFINITION_ADMIN")) { //ワークフロー定義管理者
					recipients.addAll(ProcessAuthorityManager.getProcessAdministrators());
				} else if (role.equals("WORKFLOW_INSTANCE_ADMIN")) { //ワークフロー運用管理者
					recipients.addAll(ProcessAuthorityManager.getProcessProxy());
				} else if (role.equals("DEFINITION_ADMIN")) { //個別フロー定義管理者
					// The two facade keywords take accounts from the individual flow definition's
					// ADMIN and INSTANCE_ADMIN lists, as opposed to the system-wide workflow roles
					// above.
					recipients.addAll(facade.getAccountList("ADMIN"));						
				} else if (role.equals("INSTANCE_ADMIN")) { //個別フロー運用管理者
					recipients.addAll(facade.getAccountList("INSTANCE_ADMIN"));						
				} else {
					try {
						// An address that fails validation is logged as a warning and left out.
						// Any exception type is caught here.
						MailUtil.validateMailAddress(to.trim());
						recipients.add(to.trim());
					} catch (Exception e) {
						log.warn(String.format("invalid mail address %s in the default.xml#<hibiki.workflow.activity.noPrincipal.mailTo>", to));
					}
				}
			} catch (RoleException e) {
				log.error("Failed to parse role " + to, e);
			}
		}
		
		// This runs on the collected account list before the emptiness test, so the fallback below
		// is decided after this adjustment.
		ProcessTool.adjustInvalidateAccount(recipients.getAccountList());
		
		// When nothing was collected, the workflow instance administrators are used as a fallback.
		// These fallback accounts are added after the adjustment call, so they do not pass through
		// it.
		if(recipients.isEmpty()) {
			try {
				recipients.addAll(ProcessAuthorityManager.getProcessProxy());
			} catch (RoleException e) {
				log.error("Failed to get process administrators.", e);
			}
		}
		
		// Duplicates are removed last, so an account reached through two roles is notified once.
		recipients.removeDuplicates();
		return recipients;
	}
	
	/**
	 * プロセス異常化通知でデフォルトの送信宛先を取得する.
	 */
	public static Recipients getRecipientsForProcessBrokenEvent(WfStartedProcess process) {
		// Defaults to notifying only the process starter. Unlike the no-executor variant, there is
		// no fallback, so the result can be empty.
		String mailTo = Application.getHibikiApplication().getSystemDefault().defaultString("hibiki.workflow.activity.brokenEvent.sendTo", "WORKFLOW_STARTER");
		WfProcessDefinitionFacade facade =  new WfProcessDefinitionManager().loadFacade(process.getProcessDefinition());
		Recipients recipients = new Recipients();
		
		String[] tos = mailTo.split(",");
		for (String to : tos) {
			try {
				String t = to.trim().toUpperCase();
				if ("WORKFLOW_STARTER".equals(t)) {
					// The starter of this process instance is added directly as an account.
					recipients.add(process.getStarter());
				} else if ("WORKFLOW_DEFINITION_ADMIN".equals(t)) {
					recipients.addAll(ProcessAuthorityManager.getProcessAdministrators());
				} else if ("WORKFLOW_INSTANCE_ADMIN".equals(t)) {
					recipients.addAll(ProcessAuthorityManager.getProcessProxy());
				} else if ("DEFINITION_ADMIN".equals(t)) {
					recipients.addAll(facade.getAccountList("ADMIN"));						
				} else if ("INSTANCE_ADMIN".equals(t)) {
					recipients.addAll(facade.getAccountList("INSTANCE_ADMIN"));
				} else {
					try {
						MailUtil.validateMailAddress(to.trim());
						recipients.add(to.trim());
					} catch (AddressException e) {
						log.warn(String.format("invalid mail address %s in the default.xml#<hibiki.workflow.activity.brokenEvent.sendTo>", to));
					}
				}
			} catch (RoleException e) {
				log.error("Failed to parse role " + to, e);
			}
		}
		
		ProcessTool.adjustInvalidateAccount(recipients.getAccountList());
		recipients.removeDuplicates();
		return recipients;
	}
	
	/**
	 * コメント依頼のメールタグようのパラメータを作成する.
	 * 
	 * @param activityIns　依頼を行う実行アクティビティ
	 * @param asker　依頼者
	 */
	public static Map<String, Object> createAskedForCommentParameters(String mailMessage, WfStartedActivity activityIns, Account asker) {
		// The template map holds message, asker, process (name = definition title, title =
		// instance title, starter), activity (name) and url (execute, worklist, history). Accounts
		// are wrapped in WorkflowEventNotify.AccountBean.
		Map<String, Object> params = new HashMap<String, Object>();
		
		//メッセージ
		params.put("message", mailMessage);
		//依頼者
		params.put("asker", new WorkflowEventNotify.AccountBean(asker));

		//プロセス情報
		WfStartedProcess process = activityIns.getStartedProcess();
		
		Map<String, Object> pMap = new HashMap<String, Object>();
		
		pMap.put("name", process.getProcessDefinition().getTitle());
		pMap.put("title", process.getTitle());
		pMap.put("starter", new WorkflowEventNotify.AccountBean(process.getStarter()));
		
		params.put("process", pMap);
		
		//アクティビティ情報
		if(activityIns != null) {
			Map<String, Object> aMap = new HashMap<String, Object>();
			aMap.put("name", activityIns.getActivityDefinition().getTitle());
			
			params.put("activity", aMap);
		}
		
		Map<String, Object> uMap = new HashMap<String, Object>();
		//依頼実行ページ
		String contextUrl = Application.getHibikiApplication().getConfigurations().getSystemConfig().getContextUrl();
		// The default execute link opens the comment-ready operation in the classic workflow list.
		String executeURL =  "WfWorkflowList.do?func=operation&operation=readyComment&activityId=" + activityIns.getId();
		
		boolean isUseNewUI = ProcessTool.isUseNewUI();
		boolean sequentApproveEnabled = ProcessTool.enableNavigationBar();
		// Only when the new UI and the navigation bar are both enabled does the link switch to the
		// sequential work list, opened as a one-item page. For activity id 42 the result is
		// "WorkList.do?func=sequent&operation=readyComment&activityId=42&startPageNum=1&pageSize=1&totalCount=1&activityIds=42,&commentIds=42".
		if(isUseNewUI && sequentApproveEnabled) {
			executeURL = "WorkList.do?func=sequent&operation=readyComment&activityId="+ activityIns.getId()+"&startPageNum=1&pageSize=1&totalCount=1&activityIds="+activityIns.getId()+",&commentIds="+activityIns.getId();
		}
		uMap.put("execute", contextUrl + executeURL);
		//ワークリスト
		String worklistURL = "WfWorkflowList.do?func=my_working_list";
		// The worklist link depends only on the new-UI setting, not on the navigation bar.
		if (ProcessTool.isUseNewUI()) {
			worklistURL = "WorkList.do";
		}
		uMap.put("worklist", contextUrl + worklistURL);
		//フロー実行履歴URL
		uMap.put("history", contextUrl + "WfStartedProcess.do?func=view&processId=" + activityIns.getStartedProcess().getId());
		
		params.put("url", uMap);
		
		return params;
	}
	
	/**
	 * コメント依頼で指定した送信種別から送信先を作成する.
	 */
	public static AccountList getAskedForCommentRecipients(WfStartedActivity activity, int sendType, List<Integer> addedCommenters) {
		
		// An unrecognised sendType leaves this empty list in place, so an empty AccountList is
		// returned.
		List<Integer> revievers = Lists.newArrayList();
		if (sendType == AskedForCommentForm.SENDMAILTYPE_ONLYADD) {
			//今回追加した回答者のみに送信
			revievers = addedCommenters;
			
		} else {
			//実行アクティビティを最新の情報にする
			WfStartedProcessManager man = new WfStartedProcessManager();
			// Only the non-ONLYADD branches reload the activity, and they use
			// Workflow.getSession() rather than the thread-local Hibernate session used elsewhere.
			// The statuses read below therefore come from this fresh load, not from the caller's
			// object.
			activity = man.getStartedActivityInfo(Workflow.getSession(), activity.getId());
			if (sendType == AskedForCommentForm.SENDMAILTYPE_NOCOMMENT) {
				//未回答のみに送信
				revievers = new ArrayList<Integer>();
				for (AskedForComment comment : activity.getAskedForComment()) {
					for (AskedForCommenter commenter : comment.getCommenters()) {
						// Commenters still in the WAITING status are selected. A commenter waiting
						// in two requests is added twice.
						if (commenter.getCommentStatus().equals(AskedForCommenter.COMMENT_STATUS_WAITING)){
							revievers.add(commenter.getCommenterId());
						}
					}
				}
				
			} else if (sendType == AskedForCommentForm.SENDMAILTYPE_ALL) {
				//すべての回答者に送信
				revievers = new ArrayList<Integer>();
				for (AskedForComment comment : activity.getAskedForComment()) {
					for (AskedForCommenter commenter : comment.getCommenters()) {
						// Every commenter of every request is added, with no de-duplication.
						revievers.add(commenter.getCommenterId());
					}
				}
			}
		}
		return new AccountList(revievers);
	}
	
	/**
	 * コメント回答のメールテンプレート用のパラメータを作成する。
	 * 
	 * @param process アクティビティが含まれるプロセスの実行インスタンス
	 * @param activity アクティビティの実行インスタンス
	 * @param answerer 回答者
	 * @param recipient 依頼元
	 * @param rowNumber 合議ステップの行番号
	 * @param message　メッセージ
	 * @param recipients　通知先一覧
	 * @throws Exception
	 */
	public static Map<String, Object> createAnsweredCommentParameters(
		WfStartedProcess process,
		WfStartedActivity activity,
		Account answerer,
		int recipient,
		int rowNumber,
		String message,
		AccountList recipients) throws Exception {
		//実際に依頼をしたコメントを見つける
		int finishedCount = 0;
		int askedCount = 0;
		// Requests for the given row are scanned from the end of the list backwards. Requests made
		// by a principal other than the recipient id are skipped.
		List<AskedForComment> askList = activity.getAskedForComment(rowNumber);
		for (AskedForComment ask : Lists.reverse(askList)) {
			if (ask.getPrincipal().getId() != recipient)
				continue;
			
			AccountList commenterList = ask.getCommenterList();
			// The first matching request supplies the counts, for example 2 finished out of 3
			// asked. Its principal is appended to the caller's recipients list. If none matches,
			// both counts stay 0 and recipients is unchanged.
			if (commenterList.contains(answerer)){
				finishedCount = ask.getFinishedCommenterList().size();
				askedCount = commenterList.size();
				recipients.add(ask.getPrincipal());
				
				break;
			}
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Common parameters are filled first. The puts that follow replace any keys of the same
		// name that this call set.
		WorkflowEventNotify.setParameter(
				parameters, process, activity, new WorkflowEventNotify.AccountBean(answerer), recipients);
		parameters.put("message", message);
		parameters.put("finishedCount", finishedCount);
		parameters.put("askedCount", askedCount);
		parameters.put("answerer", new WorkflowEventNotify.AccountBean(answerer));
		return parameters;
	}
	
	/**
	 * [ヘルパ]WebAP SmartDB画面にてプロセス開始ができるかを判定する.
	 */
	public static boolean canStartProcessFromDocView(Binder binder, long recordId, WfProcessDefinitionSmartDB binderInfo) throws SQLException, BinderException {
		// A null definition returns false without touching the database.
		if( binderInfo == null ) {
			return false;
		}
		return canStartProcessFromDocView(binder, recordId, ImmutableList.of(binderInfo));
	}
	
	/**
	 * [ヘルパ]WebAP SmartDB画面にてプロセス開始ができるかを判定する.
	 */
	public static boolean canStartProcessFromDocView(Binder binder, long recordId, List<WfProcessDefinitionSmartDB> binderInfo) throws SQLException, BinderException {
		// True when at least one definition survives the startable filter.
		return getStartableProcessStream(binder, recordId, binderInfo).count() > 0L;
	}
	
	/**
	 * Returns null both when the record has no linked process and when the linked process id
	 * cannot be loaded. Otherwise returns that process's status.
	 */
	private static WfStartedProcess.StartedProcessStatus getNewestLinkedProcessStatus(Binder binder, long recordId) throws SQLException {
		// SmartDB紐付けから最新のプロセスの状態を取得する。
		Long latestProcessId = LinkTables.getNewestLinkedProcessId(binder.getId(), recordId);
		if(latestProcessId == null) {
			return null;
		}
		WfStartedProcess p = new WfStartedProcessManager().getStartedProcessInfo(Workflow.getThreadLocalHibernateSession(), latestProcessId);
		if (p == null) {
			return null;
		}
		return p.getStatus();
	}

	/**
	 * プロセスの有効な通知種別を取得する.
	 */
	public static Set<MessageType> getProcessValidMessageTypes() {
		// Guava copies the valid types into a new insertion-ordered set, so removing HTTP does not
		// alter MessageUtil's set.
		LinkedHashSet<MessageType> types = Sets.newLinkedHashSet(MessageUtil.getValidMessageTypes());
		//HTTPは使わない
		types.remove(MessageType.HTTP);
		return types;
	}
	
	/**
	 * プロセスの有効な通知種別を取得する.
	 */
	public static Set<String> getProcessValidMessageTypeStrings() {
		// The same types as strings via toString, in the same order.
		return Sets.newLinkedHashSet(
				FluentIterable.from(getProcessValidMessageTypes()).transform(new Function<MessageType, String>() {
					@Override
					public String apply(MessageType input) {
						return input.toString();
					}
				}));
	}
	
	/**
	 * SmartDB画面の添付ファイルフィールド一覧を取得する
	 * 
	 * @throws BinderException
	 */
	public static List<FormItem> getFileItems(WfProcessDefinitionFacade facade) throws BinderException {
		// Returns null, not an empty list, at each missing link in the chain: start binder unused,
		// no binder, no cabinet, or no form.
		if (!facade.getBinderInfo().usesStartBinder())
			return null;
		
		Binder binder = facade.getBinderInfo().getBinder();
		if (binder == null)
			return null;
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null)
			return null;
		
		SmartForm smartForm = cabinet.getForm();
		if (smartForm == null)
			return null;
		
		return CABHelper.getOuterFileItems(smartForm);
	}
	
	/**
	 * [ヘルパ]WebAP SmartDB画面にてプロセス開始ができるWfProcessDefinitionSmartDBのStreamを取得する.
	 *
	 * <ul>
	 * <li>起案済みの情報に紐付けて、実行中のプロセスがある状態なら、空のStreamを返す。</li>
	 * <li>実行中でないプロセスが紐付いている場合は、リスタート不可なプロセスを除いたStreamを返す。</li>
	 * </ul>
	 *
	 * @throws SQLException
	 */
	@Nonnull
	public static Stream<WfProcessDefinitionSmartDB> getStartableProcessStream(Binder binder, long recordId)
			throws SQLException {
		// Passing null makes the private overload look up the definitions for the binder and the
		// current request account.
		return getStartableProcessStream(binder, recordId, null);
	}
	
	/**
	 * [ヘルパ]WebAP SmartDB画面にてプロセス開始ができるWfProcessDefinitionSmartDBのStreamを取得する.
	 *
	 * <ul>
	 * <li>起案済みの情報に紐付けて、実行中のプロセスがある状態なら、空のStreamを返す。</li>
	 * <li>実行中でないプロセスが紐付いている場合は、リスタート不可なプロセスを除いたStreamを返す。</li>
	 * </ul>
	 *
	 * @throws SQLException
	 */
	@Nonnull
	private static Stream<WfProcessDefinitionSmartDB> getStartableProcessStream(Binder binder, long recordId, List<WfProcessDefinitionSmartDB> binderInfo)
			throws SQLException {
		// A WORKING latest process blocks every start. With no linked process every definition is
		// offered. For any other status only definitions whose individual SmartDB setting is
		// restartable remain.
		WfStartedProcess.StartedProcessStatus latest = getNewestLinkedProcessStatus(binder, recordId);
		if (latest == WfStartedProcess.StartedProcessStatus.WORKING) {
			return Stream.empty();
		}
		
		if(binderInfo == null) {
			// Definitions are looked up per binder for the account of the current request.
			binderInfo = new WfProcessDefinitionManager().findProcessDefinitionSmartDBList(binder.getId(), SessionValidator.getRequestAccount());
		}
		if (latest == null) {
			return binderInfo.stream();
		}
		return binderInfo.stream().filter(t -> t.getIndividualSmartDB().isRestartable());
	}
	
	/**
	 * [ヘルパ]フィルタ開始条件に当てはまるかを判定する.
	 * @throws Exception 
	 */
	public static boolean isStartableOnFilterConditions(Binder binder, long recordId, WfProcessDefinitionSmartDB binderInfo) throws Exception {
		// The cast to SmartDatabaseImpl is needed for getLazyLoadingRecord. The record is loaded
		// for the request account and then checked against the definition's filter condition.
		SmartDatabaseImpl sdb = (SmartDatabaseImpl) binder.getSmartCabinet().getDatabase();
		Account account = SessionValidator.getRequestAccount();
		DataRecord dataRecord = sdb.getLazyLoadingRecord(recordId, account);
		return isStartableOnFilterConditions(binder, dataRecord, binderInfo.getIndividualSmartDB());
	}
	
	/**
	 * [ヘルパ]フィルタ開始条件に当てはまるかを判定する.<br>
	 * <br>
	 * フィルタ開始を利用していない場合は、当てはまるものとしてtrueを返す。<br>
	 *
	 * @param binder バインダ
	 * @param dataRecord start(0)、フィルタ発動パーミッションなしの場合はnull、それ以外は表示画面用のレコード表現
	 * @param individual フィルタ条件を持つ業務設定
	 * @return    条件に当てはまる場合はtrue
	 * @throws SmartCabinetException
	 * @throws BinderException
	 */
	public static boolean isStartableOnFilterConditions( Binder binder, DataRecord dataRecord, WfIndividualSmartDB individual)
			throws SmartCabinetException, BinderException {

		Account account = SessionValidator.getRequestAccount();

		// Returns true when the start condition is disabled or has no filter ids. Otherwise the
		// criteria built for the binder's cabinet and the request session decide, evaluated with a
		// null first argument, the record and the request account.
		if (individual.isUseStartCondition()) {
			FilterCondition condition = individual.getStartCondition();
			if (!condition.getFilterIdList().isEmpty()) {
				FormItemFinderCriteria criteria = condition.getFilterCriteria(binder.getSmartCabinet(), SessionValidator.getRequestSession());
	
				return criteria.matches(null, dataRecord, account);
			}
		}
		return true;
	}
}
