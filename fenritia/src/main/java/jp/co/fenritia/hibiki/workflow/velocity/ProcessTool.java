/*
 * Turns workflow objects into display text and HTML for page templates, and answers permission and
 * visibility questions for the signed-in account. Most instance methods use the session, user,
 * text and formatter inherited from BasicTool. The static helpers work only from their arguments,
 * the request session, the workflow settings and system settings. Instance state is small: a
 * version list cached by getRecordVersionFromDate, and a data map that canStartProcessFromDocView
 * and chkBinderUsedInProcess fill for the template to read back through getData. The instance
 * permission checks delegate to ProcessAuthorityManager and return false when the tool has no
 * session. The retention-time highlight thresholds are read from system settings once, when the
 * class is initialized.
 */
package jp.co.fenritia.hibiki.workflow.velocity;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.smartdb.history.DataRecordVersion;
import jp.co.fenritia.hibiki.toolbox.html.BasicTool;
import jp.co.fenritia.hibiki.toolbox.html.HibikiVm;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.execinfer.BasicStepInfo;
import jp.co.fenritia.hibiki.workflow.execinfer.ExecInferUtil;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeDiffInfo;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalChangeInfo;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_SubprocessRobot;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSetting;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.struts.ProcessPrintForm;
import jp.co.fenritia.hibiki.workflow.util.HtmlRoleAccountPicker;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessages;

/**
 * ワークフロー用Velocity Tool専用のツールクラスです.
 * 
 */
public class ProcessTool extends BasicTool {
	/**
	 * Request attribute name under which getActionMessages stores the one ActionMessages shared by
	 * a request, and looks it up again.
	 */
	public final static String REQ_ACTION_MESSAGES = "actionMessages";
	/**
	 * Default-destination values that make a handle button a skip button; isSkipButton,
	 * isHandleButtonVisible and getSkipButtonDestinationName all compare against these two
	 * strings.
	 */
	public static final String BUTTON_DESTINATION_RETURN_TO_TURNDOWN_ACTIVITY = "RETURN_TO_TURNDOWN_ACTIVITY";
	public static final String BUTTON_DESTINATION_RETURN_TO_REGAIN_ACTIVITY = "RETURN_TO_REGAIN_ACTIVITY";
	private static final Log log = LogFactory.getLog(ProcessTool.class.getName());

	/**
	 * Binds the tool to a session the caller already holds, which is needed when there is no
	 * request to take one from.
	 */
	public ProcessTool(Session session) {
		super(session);
	}

	/**
	 * Takes the session from the current request through SessionValidator, so this form is meant
	 * for code running inside a request.
	 */
	public ProcessTool() {
		super(SessionValidator.getRequestSession());
	}

	/**
	 * Version list of one record, loaded on the first getRecordVersionFromDate call. Every later
	 * call on this instance reuses it, whatever binder and record ids it passes. The lookup
	 * returns the entry just before the first one updated after the date, which is the version in
	 * force only when the list runs oldest first.
	 */
	private List<DataRecordVersion> revisonMap = null;

	/**
	 * Returns the version in force at the given date string, meaning the last one updated at or
	 * before that date; a null date gives null. Example with updates at 10:00, 11:00 and 12:00 and
	 * a date of 11:30: the loop reaches the 12:00 entry with nowVer 3 and returns index 1, the
	 * 11:00 version. A date before 10:00 returns the first version, and a date after 12:00 returns
	 * the last.
	 */
	public DataRecordVersion getRecordVersionFromDate(long binderId, long recordId, String date) {
		if (date == null)
			return null;
		if (revisonMap == null) {
			Binder binder = new BinderDAO().findById(binderId);
			// A missing binder, or one whose type is TYPE_CABINET, is reported as "no binder" rather than
			// looked up further.
			if (binder == null || binder.getType() == Binder.TYPE_CABINET)
				throw new ActionErrorException("Document.message.noBinder", "BRD");
			// Any exception while loading the versions is swallowed here; revisonMap then stays
			// null, and the check below reports the record as having no document.
			try {
				revisonMap = DataRecordVersion.getVersionMap(binder, recordId);
			} catch (Exception e) {
			}
		}
		if (revisonMap == null)
			throw new ActionErrorException("Document.message.noDocument", "BRD");
		int nowVer = 0;
		for (DataRecordVersion rev : revisonMap) {
			nowVer++;
			// The date string is parsed again on every pass. The test is strictly greater, so a
			// version updated exactly at the given time still counts as in force.
			if (rev.getUpdDate().getTime() > DateUtil.parseDateString(date).getTime()) {
				// When even the first entry is newer than the date, that first entry is returned,
				// so a date before the record existed yields the oldest version rather than null.
				if (nowVer <= 1)
					return revisonMap.get(0);
				// nowVer counts from one, so nowVer - 1 is the current entry's index and nowVer -
				// 2 is the entry before it, the one still in force at the date.
				return revisonMap.get(nowVer - 1 - 1);
			}
		}
		// No version is newer than the date, so the latest one is in force.
		return revisonMap.get(revisonMap.size() - 1);
	}

	/**
	 * アクティビティのタイトルを取得します.
	 * 
	 * @param activity
	 * @return タイトル
	 */
	public String activityTitle(WfStartedActivity activity) {
		// Goes through the definition overload, so start and end activities get the fixed labels
		// and every other title is XML-escaped.
		return activityTitle(activity.getActivityDefinition());
	}

	/**
	 * アクティビティのタイトルを取得します.
	 * 
	 * @param activity
	 * @return タイトル
	 */
	public String activityTitle(WfStartedActivity activity, boolean isHistory) {
		// Only type codes containing the sanction-route name let the individual activity build the
		// title, which can then depend on the started activity and on isHistory; every other type
		// ignores isHistory.
		if (activity.getActivityDefinition().getTypeCode().indexOf("WfActivity_SanctionRoute") >= 0) {
			return activity.getActivityDefinition().getIndividualActivity().getTitle(activity, isHistory);
		} else {
			return activityTitle(activity);
		}
	}

	/**
	 * アクティビティ定義のタイトルを取得します.
	 * 
	 * @param activity
	 *            アクティビティ定義
	 * @return タイトル
	 */
	public String activityTitle(WfActivityDefinition<?> activity) {
		StringBuilder sb = new StringBuilder();
		if (activity != null) {
			// A null definition gives an empty string. The start and end tests come before the
			// title check, so a start or end activity always shows the fixed label even when it
			// has a stored title.
			if (activity.isStartActivity()) {
				sb.append(text.get("process.startProcess", "Wf"));
			} else if (activity.isEndActivity()) {
				sb.append(text.get("process.endProcess", "Wf"));
			} else if (StringUtils.isEmpty(activity.getTitle())) {
				// タイトルがない場合は、「タイトル未設定」
				sb.append(text.get("activity.defaultNewTitle", "Wf"));
			} else {
				// タイトルがある場合は、エスケープして表示
				sb.append(StringFormatter.escapeXml(activity.getTitle()));
			}
		}
		return sb.toString();
	}

	/**
	 * アクティビティ定義のアイコンをアイコンURLで取得します.
	 * 
	 * @param activity
	 *            アクティビティ定義
	 * @return アイコンURL
	 */
	public String activityIcon(WfActivityDefinition<?> activity) {
		// The two-argument form strips .gif again, so this default produces a path with no
		// extension at all, e.g. workflow/ico_act_start.
		return activityIcon(activity, ".gif");
	}

	/**
	 * アクティビティ定義のアイコンを拡張子選択による異なるアイコンをアイコンURLで取得します.
	 * 
	 * @param activity
	 *            アクティビティ定義, extは".gif"、".png"など
	 * @return アイコンURL
	 */
	public String activityIcon(WfActivityDefinition<?> activity, String ext) {
		// Picks an icon base name from the activity kind and prefixes workflow/, then appends ext
		// unless it names a gif.
		String icon;
		if (activity != null) {
			if (activity.isStartActivity()) {
				icon = "ico_act_start";
			} else if (activity.isEndActivity()) {
				icon = "ico_act_end";
			} else {
				WfIndividualActivity individual = activity.getIndividualActivity();
				if (individual != null) {
					// The simple class name is matched by substring, so any class whose name
					// contains one of these names gets that icon. The first matching test wins, so
					// the order of the branches decides the icon when a name would match more than
					// one.
					String name = individual.getClass().getSimpleName();
					if (name.indexOf(WfActivity_SimpleTask.class.getSimpleName()) >= 0) {
						icon = "ico_act_simtask";
					} else if (name.indexOf("WfActivity_SimpleRobot") >= 0) {
						icon = "ico_act_simrobot";
					} else if (name.indexOf("WfActivity_DocumentTask") >= 0) {
						icon = "ico_act_doctask";
					} else if (name.indexOf("WfActivity_CreateDocumentRobot") >= 0) {
						icon = "ico_act_docrobot";
					} else if (name.indexOf("WfActivity_DocumentApprovalTask") >= 0) {
						icon = "ico_act_apptask";
					} else if (name.indexOf(WfActivity_SubprocessRobot.class.getSimpleName()) >= 0) {
						icon = "ico_act_subprocess_robot";
					} else if (isRobot(individual.getActivityDefinition())) {
						icon = "ico_act_simrobot";
					} else if (name.indexOf("WfActivity_SanctionRoute") >= 0) {
						icon = "ico_act_apptask";
					} else {
						icon = "ico_act_othtask";
					}
				} else {
					// A definition without an individual activity gets the same null icon as a
					// null definition.
					icon = "ico_act_null";
				}
			}
		} else {
			icon = "ico_act_null";
		}
		// Every .gif in ext is removed, not only a suffix. Example: ext .png gives
		// workflow/ico_act_doctask.png, while .gif gives workflow/ico_act_doctask.
		if (StringUtils.contains(ext, ".gif")) {
			ext = ext.replace(".gif", "");
		}
		return "workflow/" + icon + ext;
	}

	/**
	 * 【種別】【アクティビティ名】の文字列を取得します.
	 * 
	 * @param activity
	 *            アクティビティ定義, ex.【種別】アクティビティ名
	 * @return 【種別】【アクティビティ名】
	 */
	public String activityName(WfActivityDefinition<?> activity) {
		// Builds a bracketed, localized type label followed by the title from activityTitle. Start
		// and end activities, and those without an individual activity, get only the title; a null
		// definition gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (activity != null) {
			WfIndividualActivity individual = activity.getIndividualActivity();
			if (!activity.isStartActivity() && !activity.isEndActivity() && individual != null) {
				boolean isExtra = false;
				ExtensionPoints ext = ExtensionPoints.getExtensionPoints();
				// Extensions registered under the individual class name plus .bundle name the
				// message bundle for the type label. Only the first extension is used, and without
				// any the label comes from the Wf bundle.
				List<ExtensionProperty> e = ext.getExtensions(individual.getClass().getName() + ".bundle");
				if (!e.isEmpty()) {
					for (ExtensionProperty p : e) {
						sb.append(text.get("format.brackets", "Wf", text.get(individual.getClass().getName(), p.getValue())));
						isExtra = true;
						break;
					}
				}
				if (!isExtra)
					sb.append(text.get("format.brackets", "Wf", text.get(individual.getClass().getName(), "Wf")));
			}
			sb.append(activityTitle(activity));
		}
		return sb.toString();
	}

	/**
	 * プロセス定義の状態を取得します.
	 * 
	 * @param facade
	 * @return 状態文字列
	 */
	public String processStatusInfo(WfProcessDefinitionFacade facade) {
		if (facade != null) {
			return processStatusInfo(facade.getProcessDefinition());
		}
		return "";
	}

	/**
	 * プロセス定義の状態を取得します.
	 * 
	 * @param definition
	 * @return 状態文字列
	 */
	public String processStatusInfo(WfProcessDefinition definition) {
		// Wraps the status text in localized parentheses. Draft, deleted and old revisions show
		// only their revision status. Any other revision status is treated as latest, and the open
		// or closed state is appended after a comma. A null definition gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (definition != null) {
			String msg;
			if (definition.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
				msg = text.get("process.revisionStatus.DRAFT", "Wf");
			} else if (definition.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DELETED) {
				msg = text.get("process.revisionStatus.DELETED", "Wf");
			} else if (definition.getRevisionStatus() == WfProcessDefinition.RevisionStatus.OLD) {
				msg = text.get("process.revisionStatus.OLD", "Wf");
			} else {
				String key;
				// Any open status other than OPENED, null included, is shown as closed.
				if (definition.getOpenStatus() == WfProcessDefinition.OpenStatus.OPENED) {
					key = "process.openStatus.OPENED";
				} else {
					key = "process.openStatus.CLOSED";
				}
				msg = text.get("process.revisionStatus.LATEST", "Wf") + text.get("format.char.comma", "Wf") + text.get(key, "Wf");
			}
			sb.append(text.get("format.parentheses", "Wf", msg));
		}
		return sb.toString();
	}

	/**
	 * 矢印のラベルを取得します.
	 * 
	 * @param arrow
	 *            矢印
	 * @return ラベル
	 */
	public String arrowLabel(WfTransitionArrow arrow) {
		StringBuilder sb = new StringBuilder();
		// A null arrow gives an empty string, unlike an arrow whose label is empty, which gets the
		// localized default label.
		if (arrow != null) {
			if (StringUtils.isEmpty(arrow.getLabel())) {
				// ラベルがない場合は、「条件なし」と表示
				sb.append(text.get("arrow.defaultLabel", "Wf"));
			} else {
				// ラベルがある場合は、エスケープして表示
				sb.append(StringFormatter.escapeXml(arrow.getLabel()));
			}
		}
		return sb.toString();
	}

	/**
	 * 矢印のキーを取得します.
	 * 
	 * @param arrow
	 *            矢印
	 * @return キー
	 */
	public String arrowKey(WfTransitionArrow arrow) {
		// Example: key A1 gives [A1]; a null arrow or an empty key gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (arrow != null && StringUtils.isNotEmpty(arrow.getKey())) {
			sb.append('[').append(arrow.getKey()).append(']');
		}
		return sb.toString();
	}

	/**
	 * 処理担当者のアカウントを表示する. ただし、proxyも同時に表示する
	 * 
	 * @param ppMap
	 * @return HTML文字列
	 */
	public String renderPrincipalAndProxyArray(Map<Integer, PrincipalAndProxy> ppMap) {
		// Writes one line per map entry in the map's key iteration order: principals as
		// comma-separated account links, then proxies in parentheses, with br tags between lines.
		// Example: entry 1 with principals A and B and proxy C, and entry 2 with principal D,
		// gives A,B(C)<br/>D. Null entries are skipped, and if nothing is written the result is
		// &nbsp;.
		if ((ppMap == null) || (ppMap.size() == 0)) {
			// 処理担当者がない場合は空白を返す
			return "&nbsp;";
		}
		HibikiVm hibikivm = HibikiVm.getInstance();
		StringBuilder sb = new StringBuilder();
		for (Integer i : ppMap.keySet()) {
			if (ppMap.get(i) == null)
				continue;
			AccountList owner = ppMap.get(i).getPrincipals();
			AccountList proxy = ppMap.get(i).getProxies();
			// Invalid accounts are dropped only when the workflow setting is none, and both lists
			// are sorted before rendering; these calls act on the lists returned by getPrincipals
			// and getProxies.
			adjustInvalidateAccount(owner);
			AccountList.sort(owner, true);
			adjustInvalidateAccount(proxy);
			AccountList.sort(proxy, true);
			// A separator is added only before an entry that still has at least one account, so
			// entries emptied by the filter do not leave blank lines.
			if (sb.length() != 0 && (owner.size() > 0 || proxy.size() > 0)) {
				// br タグを加える
				sb.append("<br/>");
			}
			for (int j = 0; j < owner.size(); j++) {
				if (j != 0) {
					sb.append(',');
				}
				sb.append(hibikivm.accountNameLink(owner.getAccount(j)));
			}
			// An entry with no proxies ends after its principals, with no empty parentheses.
			if (proxy == null || proxy.size() <= 0)
				continue;
			sb.append("(");
			for (int k = 0; k < proxy.size(); k++) {
				if (k != 0) {
					sb.append(',');
				}
				sb.append(hibikivm.accountNameLink(proxy.getAccount(k)));
			}
			sb.append(')');
		}
		return sb.length() == 0 ? "&nbsp;" : sb.toString();
	}

	/**
	 * 処理担当者を表示する.
	 * 
	 * @param ppMap
	 * @return HTML
	 */
	public String renderPrincipalArray(Map<Integer, PrincipalAndProxy> ppMap) {
		return renderPrincipalArray(ppMap, true);
	}

	/**
	 * 処理担当者を表示する.
	 * 
	 * @param ppMap
	 * @return HTML
	 */
	public String renderPrincipalArray(Map<Integer, PrincipalAndProxy> ppMap, boolean isLink) {
		// Each account is written at most once across all entries, so an account listed under
		// several keys appears only at its first position. isLink chooses between linked names and
		// plain names.
		if (ppMap == null || ppMap.size() == 0) {
			// 処理担当者がない場合は空白を返す
			return "&nbsp;";
		}
		HibikiVm hibikivm = HibikiVm.getInstance();
		StringBuilder sb = new StringBuilder();
		Set<Account> outted = new HashSet<Account>();
		for (Integer key : ppMap.keySet()) {
			if (ppMap.get(key) == null)
				continue;
			// The br depends only on whether any account has been written so far. It is therefore
			// added before every non-null entry after the first written account, even when that
			// entry adds nothing new.
			if (outted.size() > 0) {
				// br タグを加える
				sb.append("<br/>");
			}
			AccountList owner = ppMap.get(key).getPrincipals();
			adjustInvalidateAccount(owner);
			for (int j = 0; j < owner.size(); j++) {
				if (!outted.contains(owner.getAccount(j))) {
					if (j != 0) {
						sb.append(',');
					}
					if (isLink) {
						sb.append(hibikivm.accountNameLink(owner.getAccount(j)));
					} else {
						sb.append(hibikivm.accountNameWithoutLink(owner.getAccount(j)));
					}
					outted.add(owner.getAccount(j));
				}
			}
		}
		return sb.length() == 0 ? "&nbsp;" : sb.toString();
	}

	/**
	 * 処理担当者のリンクを表示しないバージョン
	 * 
	 * @param ppMap
	 * @return HTML
	 */
	public String renderPrincipalArrayWithoutLink(Map<Integer, PrincipalAndProxy> ppMap) {
		return renderPrincipalArray(ppMap, false);
	}

	/**
	 * 終了していないアクティビティに実行可能な立場があればtrue
	 * 
	 * @param isact
	 * @return
	 */
	public boolean hasExecutingPoint(WfStartedActivity isact) {
		// Broken, aborted and finished activities are rejected before the standpoint lookup. Any
		// other status counts only when ExecutingStandpoint finds at least one standpoint for the
		// current user.
		if (isact.getStatus() != WfStartedActivity.StartedActivityStatus.BROKEN && isact.getStatus() != WfStartedActivity.StartedActivityStatus.ABORTED && isact.getStatus() != WfStartedActivity.StartedActivityStatus.FINISHED) {
			if (!ExecutingStandpoint.getExecutingStandpointList(isact, user).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 終了したプロセスである場合はtrue
	 * 
	 * @param process
	 * @return boolean
	 */
	public static boolean isFinishedProcess(WfStartedProcess process) {
		// Finished, aborted and broken all count as finished here; any other status, such as
		// WORKING, gives false.
		return (process.getStatus() == WfStartedProcess.StartedProcessStatus.FINISHED || process.getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED || process.getStatus() == WfStartedProcess.StartedProcessStatus.BROKEN);
	}

	/**
	 * 処理担当者と代理を指定日時点の履歴でテキストリンク表示する
	 * 
	 * @param ppMap
	 * @return HTML形式の文字列
	 */
	public String renderPrincipalAndProxyArrayHistory(Map<Integer, PrincipalAndProxy> ppMap, String date) throws Exception {
		// Same layout as renderPrincipalAndProxyArray, but names are resolved from account history
		// as of date. Invalid accounts are dropped only when they have no history, and the lists
		// are not sorted.
		if ((ppMap == null) || (ppMap.size() == 0)) {
			// 処理担当者がない場合は空白を返す
			return "&nbsp;";
		}
		AccountHistoryTool historyTool = new AccountHistoryTool(session);
		StringBuilder sb = new StringBuilder();
		for (Integer i : ppMap.keySet()) {
			if (ppMap.get(i) == null)
				continue;
			// Unlike the non-history form, a br is added before every non-null entry after the
			// first output, even when that entry's lists turn out to be empty.
			if (sb.length() != 0) {
				// br タグを加える
				sb.append("<br/>");
			}
			AccountList owner = ppMap.get(i).getPrincipals();
			AccountList proxy = ppMap.get(i).getProxies();
			adjustInvalidateAccountWhenNoHistory(owner);
			adjustInvalidateAccountWhenNoHistory(proxy);
			for (int j = 0; j < owner.size(); j++) {
				if (j != 0) {
					sb.append(',');
				}
				sb.append(historyTool.accountNameLink(owner.getAccount(j), date));
			}
			if (proxy == null || proxy.size() <= 0)
				continue;
			sb.append("(");
			for (int k = 0; k < proxy.size(); k++) {
				if (k != 0) {
					sb.append(',');
				}
				sb.append(historyTool.accountNameLink(proxy.getAccount(k), date));
			}
			sb.append(')');
		}
		return sb.length() == 0 ? "&nbsp;" : sb.toString();
	}

	/**
	 * 開始者自分の場合はtrue
	 * 
	 * @param starter
	 * @return boolean
	 */
	public boolean checkMeStarter(Account starter) {
		// Only account ids are compared; a null starter is never the current user.
		if (starter == null) {
			return false;
		}
		return starter.getId() == user.getId();
	}

	/**
	 * ログインアカウントが処理担当者、または代理であるかどうかを判定します。 ログインアカウントの上位アカウントが含まれている場合も該当します。
	 * 
	 * @param ppMap
	 *            処理担当者集合体
	 * @return 結果、要素 0: 処理担当者に該当するか 要素 1: 代理に該当するか
	 */
	public boolean[] checkMeOwnerOrProxy(Map<Integer, PrincipalAndProxy> ppMap) {
		// Element 0 becomes true when any principal, and element 1 when any proxy (global proxies
		// included), is the user or one of the user's superordinate accounts. Once an element is
		// true, its loop is skipped for the remaining entries. An empty or null map gives both
		// false.
		boolean[] result = new boolean[2];
		result[0] = false;
		result[1] = false;
		if ((ppMap == null) || (ppMap.size() == 0)) {
			// 処理担当者がない場合は何もしない
			return result;
		}
		AccountList supers;
		try {
			// If the superordinate list cannot be read, the method returns both false even when
			// the user is a principal, because the direct id match below is never reached.
			supers = user.getSuperordinateAccountList(0);
		} catch (Exception e) {
			return result;
		}
		for (Map.Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()) {
			// Unlike the render methods, null map values are not skipped here, so every value in
			// the map must be non-null.
			AccountList owner = entry.getValue().getPrincipals();
			for (int j = 0; j < owner.size() && !result[0]; j++) {
				// 処理担当者の判定
				Account ac = owner.getAccount(j);
				if (ac == null)
					continue;
				if (ac.getId() == user.getId() || supers.contains(ac.getId())) {
					// ログインアカウントか、上位アカウントであれば該当
					result[0] = true;
					break;
				}
			}
			AccountList proxy = entry.getValue().getProxiesIncludeGlobalCopy(); // 大域的な代理の処理も取る
			for (int j = 0; j < proxy.size() && !result[1]; j++) {
				// 処理担当者の代理かどうかの判定
				Account ac = proxy.getAccount(j);
				if (ac == null)
					continue;
				if (ac.getId() == user.getId() || supers.contains(ac.getId())) {
					// ログインアカウントか、上位アカウントであれば該当
					result[1] = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * facadeの最新版が存在しているかどうかを取得します.
	 * 
	 * @param facade
	 * @return boolean
	 */
	public boolean existsLatest(WfProcessDefinitionFacade facade) {
		// A facade that already is the latest revision answers true without a database lookup;
		// otherwise the latest revision is looked up by the definition number.
		boolean exists = false;
		if (facade != null) {
			if (facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST) {
				// 最新ならOK
				exists = true;
			} else {
				// 検索して、カツ最新版があるかチェックする
				WfProcessDefinitionManager man = new WfProcessDefinitionManager();
				if (man.loadLatestRevision(facade.getNumber()) != null) {
					exists = true;
				}
			}
		}
		return exists;
	}

	/**
	 * facadeの下書きが存在しているかどうかを取得します.
	 * 
	 * @param facade
	 * @return boolean
	 */
	public boolean existsDraft(WfProcessDefinitionFacade facade) {
		// A draft facade answers true at once; otherwise the drafted revision is looked up by the
		// definition number.
		boolean exists = false;
		if (facade != null) {
			if (facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
				// 下書きがOK
				exists = true;
			} else {
				// 検索して、カツ下書きがあるかチェックする
				WfProcessDefinitionManager man = new WfProcessDefinitionManager();
				if (man.loadDraftedRevision(facade.getNumber()) != null) {
					exists = true;
				}
			}
		}
		return exists;
	}

	/**
	 * 対応する最後のプロセス定義が存在しかつ閲覧権限があるかどうかを取得します.
	 * 閲覧権限がないプロセスも存在しないプロセス扱いとなります.
	 * 
	 * @param facade
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canViewLatest(WfProcessDefinitionFacade facade) throws RoleException {
		// Unless the facade already is the latest revision, the latest revision with the same
		// number is loaded, and view permission is checked on that revision, not on the one passed
		// in. If there is no latest revision, the result is false.
		boolean can = false;
		if (facade != null) {
			if (facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST) {
				// 最新ならOK
				can = canViewDefinition(facade);
			} else {
				// 検索して、カツ最新版があるかチェックする
				WfProcessDefinitionManager man = new WfProcessDefinitionManager();
				WfProcessDefinition latest = man.loadLatestRevision(facade.getNumber());
				if (latest == null) {
					can = false;
				} else {
					can = canViewDefinition(latest);
				}
			}
		}
		return can;
	}

	/**
	 * 対応する下書きのプロセス定義が存在しかつ閲覧権限があるかどうかを取得します.
	 * 閲覧権限がないプロセスも存在しないプロセス扱いとなります.
	 * 
	 * @param facade
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canViewDraft(WfProcessDefinitionFacade facade) throws RoleException {
		// Same pattern as canViewLatest, applied to the drafted revision with the same number.
		boolean can = false;
		if (facade != null) {
			if (facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
				// 下書きならOK
				can = canViewDefinition(facade);
			} else {
				// 検索して、カツ下書きがあるかチェックする
				WfProcessDefinitionManager man = new WfProcessDefinitionManager();
				WfProcessDefinition draft = man.loadDraftedRevision(facade.getNumber());
				if (draft == null) {
					can = false;
				} else {
					can = canViewDefinition(draft);
				}
			}
		}
		return can;
	}

	/**
	 * 対応する下書きのプロセス定義が存在しかつ編集権限があるかどうかを取得します.
	 * 編集権限がないプロセスも存在しないプロセス扱いとなります.
	 * 
	 * @param facade
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canEditDraft(WfProcessDefinitionFacade facade) throws RoleException {
		// Same pattern as canViewDraft, but checks edit permission on the draft.
		boolean can = false;
		if (facade != null) {
			if (facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
				// 下書きならOK
				can = canEditDefinition(facade);
			} else {
				// 現時点でのDBの下書きがあるかチェックする
				WfProcessDefinitionManager man = new WfProcessDefinitionManager();
				WfProcessDefinition draft = man.loadDraftedRevision(facade.getNumber());
				if (draft == null) {
					can = false;
				} else {
					can = canEditDefinition(draft);
				}
			}
		}
		return can;
	}

	/**
	 * 下書きを公開できるかどうかを取得します.
	 * 同一番号の最新版が存在する場合はその編集権限、存在しない場合は下書きの編集権限があればOKです.
	 * なお、渡されるWfProcessDefinitionFacadeが下書きでない場合はfalseです.
	 * 
	 * @param facade
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canPublish(WfProcessDefinitionFacade facade) throws RoleException {
		// Only a draft facade can pass. Permission is checked on the latest revision when one
		// exists, so once a version has been published, edit rights on the draft alone are not
		// enough.
		boolean can = false;
		if (facade != null && facade.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			WfProcessDefinition latest = man.loadLatestRevision(facade.getNumber());
			if (latest != null) {
				can = canEditDefinition(latest);
			} else {
				can = canEditDefinition(facade);
			}
		}
		return can;
	}

	/**
	 * 処理がロボットであるかどうかを判定します.
	 * 
	 * @param def
	 * @return boolean
	 */
	public static boolean isRobot(WfActivityDefinition<?> def) {
		return WfIndividualActivityUtil.isRobotType(def);
	}

	/**
	 * プロセス定義のバインダ情報で対象とするプロセス変数名が指定の名前と一致するかどうかを判定します。
	 * 
	 * @param pdef
	 * @param pVarName
	 * @return boolean
	 */
	public boolean isStartDocument(WfProcessDefinitionFacade pdef, String pVarName) {
		// False when the definition has no binder info or no individual binder settings. pVarName
		// must be non-null, since equals is called on it.
		WfProcessDefinitionSmartDB binderInfo = pdef.getBinderInfo();
		if (binderInfo == null)
			return false;
		WfIndividualSmartDB sdb = binderInfo.getIndividualSmartDB();
		if (sdb == null)
			return false;
		return pVarName.equals(sdb.getTargetPVarName());
	}

	/**
	 * 実行中アクティビティオブジェクトかどうかの判定を行う。
	 * 
	 * @param o
	 *            判定対象オブジェクト。
	 * @return true:実行中アクティビティオブジェクトである。 / false: 実行中アクティビティオブジェクトではない。
	 */
	public static boolean isStartedActivity(Object o) {
		return o != null && o instanceof WfStartedActivity;
	}

	/**
	 * プロセス時の時刻を秒単位でさえ表示するかどうかを返します. デフォルトはfalseとなっていますが、 変更する場合はHibiki全体の設定ファイル内の
	 * {@code hibiki.brd.workflow.date.displaySeconds} に{@code true} を指定してください。
	 * 
	 * @return フォーマット。デフォルトは{@code false}
	 */
	public boolean isDisplaySeconds() {
		// Read from the system settings on every call; any error while reading is logged and
		// treated as false.
		try {
			return Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.brd.workflow.date.displaySeconds", false);
		} catch (Exception e) {
			log.warn("Exception occurs when geting the XML settings. ", e);
			return false;
		}
	}

	/**
	 * ワークフロー内の日付の書式を返します.
	 * 
	 * @param dateStr
	 */
	public String formatDate(String dateStr) {
		// Passes a time format and a date format to the formatter, both with seconds or both
		// without, and renders in the request's time zone.
		Date date = DateUtil.parseDateString(dateStr);
		if (isDisplaySeconds()) {
			return formatter.formatDate(date, text.get("format.datetime.fulltime"), text.get("format.datetime.full"), SessionValidator.getRequestTimeZone());
		} else {
			return formatter.formatDate(date, text.get("format.datetime.time"), text.get("format.datetime.short"), SessionValidator.getRequestTimeZone());
		}
	}

	/**
	 * ワークフロー内の日付の書式を返します.
	 * 
	 * @param dateStr
	 */
	public String formatLongDate(String dateStr) {
		// Uses a single full or long date-time format, again rendered in the request's time zone.
		Date date = DateUtil.parseDateString(dateStr);
		if (isDisplaySeconds()) {
			return formatter.formatDate(date, text.get("format.datetime.full"), SessionValidator.getRequestTimeZone());
		} else {
			return formatter.formatDate(date, text.get("format.datetime.long"), SessionValidator.getRequestTimeZone());
		}
	}

	/**
	 * ログインアカウントがプロセスを定義可能かを取得します.
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	public boolean canDefineProcess() throws Exception {
		// This check and each of the can* and isProcessAdministrator checks below return false
		// when the tool has no session; otherwise they ask ProcessAuthorityManager about the
		// current user.
		return session != null ? ProcessAuthorityManager.canDefineProcess(user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義を編集可能かを取得します.
	 * 
	 * @param facade
	 * @return boolean
	 */
	public boolean canEditDefinition(WfProcessDefinitionFacade facade) {
		return session != null ? ProcessAuthorityManager.canEditDefinition(facade, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義を編集可能かを取得します.
	 * 
	 * @param definition
	 * @return boolean
	 */
	public boolean canEditDefinition(WfProcessDefinition definition) {
		return session != null ? ProcessAuthorityManager.canEditDefinition(definition, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義を閲覧可能かを取得します.
	 * 
	 * @param definition
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canViewDefinition(WfProcessDefinition definition) throws RoleException {
		return session != null ? ProcessAuthorityManager.canViewDefinition(definition, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義を閲覧可能かを取得します.
	 * 
	 * @param definition
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canViewDefinitionWithoutProcessAdmin(WfProcessDefinition definition) throws RoleException {
		return session != null ? ProcessAuthorityManager.canViewDefinitionWithoutProcessAdmin(definition, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義を閲覧可能かを取得します.
	 * 
	 * @param facade
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canViewDefinition(WfProcessDefinitionFacade facade) throws RoleException {
		return session != null ? ProcessAuthorityManager.canViewDefinition(facade, user) : false;
	}

	/**
	 * ログインアカウントがプロセスを中断可能かを取得します.
	 * 
	 * @param process
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canStopProcess(WfStartedProcess process) throws RoleException {
		return session != null ? ProcessAuthorityManager.canStopProcess(process, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義を再利用可能かを取得します.
	 * 
	 * @param facade
	 * @return boolean
	 * @throws Exception
	 */
	public boolean canReuseDefinition(WfProcessDefinitionFacade facade) throws Exception {
		return session != null ? ProcessAuthorityManager.canReuseDefinition(facade, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義をエクスポート可能かを取得します.
	 * 
	 * @param facade
	 * @return boolean
	 * @throws Exception
	 */
	public boolean canExportDefinition(WfProcessDefinitionFacade facade) throws Exception {
		return session != null ? ProcessAuthorityManager.canExportDefinition(facade, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義をエクスポート可能かを取得します.
	 * 
	 * @param definition
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canExportDefinition(WfProcessDefinition definition) throws RoleException {
		return session != null ? ProcessAuthorityManager.canExportDefinition(definition, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義をインポートから新規作成可能かを取得します.
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	public boolean canImportDefinition() throws Exception {
		return session != null ? ProcessAuthorityManager.canImportDefinition(user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義をインポートから新規作成、またはインポートから新バージョン作成可能かを取得します.
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	public boolean canImportDefinition(WfProcessDefinitionFacade facade) throws Exception {
		return session != null ? ProcessAuthorityManager.canImportDefinition(facade, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義をインポートから新バージョン作成可能かを取得します.
	 * 
	 * @return boolean
	 * @throws RoleException
	 */
	public boolean canImportDefinition(WfProcessDefinition definition) throws RoleException {
		return session != null ? ProcessAuthorityManager.canImportDefinition(definition, user) : false;
	}

	/**
	 * ログインアカウントがプロセス定義管理者かを取得します.
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isProcessAdministrator() throws Exception {
		return session != null ? ProcessAuthorityManager.isProcessAdministrator(user) : false;
	}

	/**
	 * プロセス定義名 - プロセスのタイトルを取得します.
	 * 
	 * @param process
	 * @return String
	 */
	public String startedProcessNameAndTitle(WfStartedProcess process) {
		// Joins the definition title and the process title with a spaced hyphen. Example:
		// definition Expense and process title Trip give Expense - Trip.
		return process.getProcessDefinition().getTitle() + " - " + process.getTitle();
	}

	/**
	 * プロセス定義を取得します.
	 * 
	 * @param number
	 * @return WfProcessDefinitionFacade
	 */
	public WfProcessDefinitionFacade getProcessDefinition(int number) {
		// Loads only the latest revision and builds its facade; a definition with no latest
		// revision passes null to loadFacade.
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition latest = man.loadLatestRevision(number);
		return man.loadFacade(latest);
	}

	/**
	 * プロセス定義を取得します.
	 * 
	 * @param number
	 * @return WfProcessDefinition
	 **/
	public WfProcessDefinition getOneProcessDefinition(int number) {
		// Falls back to the drafted revision when there is no latest one, so a definition that has
		// never been published is still found; the result is null when neither exists.
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition def = man.loadLatestRevision(number);
		if (def == null) {
			def = man.loadDraftedRevision(number);
		}
		return def;
	}

	/**
	 * プロセス定義facadeを取得します.
	 * 
	 * @param p
	 * @return WfProcessDefinitionFacade
	 */
	public WfProcessDefinitionFacade getFacade(WfProcessDefinition p) {
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		return man.loadFacade(p);
	}

	/**
	 * ドキュメント閲覧時にプロセスを開始することができるかどうか返します. (プロセス定義,binder,recordIdの関係をチェックし、プロセス開始に遷移することが可能な場合trueを返す。)
	 * 
	 * @param binder
	 * @param recordId
	 * @param getProcessName
	 * @return プロセス開始が可能な場合true,不可能な場合false
	 */
	public boolean canStartProcessFromDocView(Binder binder, long recordId, boolean getProcessName) {
		// Finds the binder-linked definitions visible to the request account. When there are any,
		// they are put into data under startProcessInfo before the check runs, so the template can
		// read them even if the check then fails.
		WfProcessDefinitionManager defMan = new WfProcessDefinitionManager();
		List<WfProcessDefinitionSmartDB> binderInfo = defMan.findProcessDefinitionSmartDBList(binder.getId(), SessionValidator.getRequestAccount());
		if (binderInfo.isEmpty()) {
			return false;
		} else {
			data.put("startProcessInfo", binderInfo);
		}
		try {
			return ProcessUtil.canStartProcessFromDocView(binder, recordId, binderInfo);
		} catch (Exception e) {
			// Any failure in the check is logged and reported as not startable.
			log.warn("failed to check newest process id for " + binder + " recordId=" + recordId, e);
			return false;
		}
	}

	/**
	 * ドキュメント閲覧時にプロセスを開始することができるかどうか返します. (プロセス定義,binder,recordIdの関係をチェックし、プロセス開始に遷移することが可能な場合trueを返す。)
	 * 
	 * @param binder
	 * @param recordId
	 * @return boolean プロセス開始が可能な場合true,不可能な場合false
	 * @throws SQLException
	 * @throws BinderException
	 */
	public boolean canStartProcessFromDocView(Binder binder, long recordId, WfProcessDefinitionSmartDB binderInfo) throws SQLException, BinderException {
		// Checks a single binder info; every exception, including the declared checked ones, is
		// caught here and turned into false.
		try {
			return ProcessUtil.canStartProcessFromDocView(binder, recordId, binderInfo);
		} catch (Exception e) {
			log.warn("failed to check newest process id for " + binder + " recordId=" + recordId, e);
			return false;
		}
	}

	/**
	 * バインダ情報がプロセス定義に紐づいているかどうかを返します.
	 * 
	 * @param binderInfo
	 * @param getProcessName
	 *            プロセス名をvelocityToolのデータに格納する場合true。
	 * @return プロセス定義に紐づいている場合true
	 */
	public boolean chkBinderUsedInProcess(WfProcessDefinitionSmartDB binderInfo, boolean getProcessName) {
		// When getProcessName is true, the definition title is also put into data under
		// processName for the template to read back.
		if (binderInfo == null || binderInfo.getDef() == null) {
			return false;
		}
		if (getProcessName) {
			data.put("processName", binderInfo.getDef().getTitle());
		}
		return true;
	}

	/**
	 * プロセスに紐づけ済みのドキュメントは他のプロセスに紐づけてはいけないため、プロセスに紐づいているかチェックします.
	 * 
	 * @param binder
	 * @param recordId
	 * @return boolean
	 */
	public boolean chkDocUsedInOtherProcess(Binder binder, long recordId) {
		// True means the record is not yet linked to any process. A lookup failure gives false,
		// which is the same answer as an already linked record.
		try {
			return !LinkTables.isLinkedToProcess(binder.getId(), recordId);
		} catch (Exception e) {
			return false;
		}
	}

	/** Velocityテンプレートに渡す一時的なデータ領域 */
	private Map<String, Object> data = new HashMap<>();

	/**
	 * velocityのデータを取得します.
	 * 
	 * @return data
	 */
	public Map<String, Object> getData() {
		// Returns the field itself, so a caller's changes to the map are seen by this tool.
		return data;
	}

	/**
	 * 指定keyのvelocityのデータを取得します.
	 * 
	 * @return Object
	 */
	public Object getData(String key) {
		return data.get(key);
	}

	/**
	 * velocityのデータを設定します.
	 * 
	 * @param data
	 */
	public void setData(Map<String, Object> data) {
		// Replaces the map; entries that the check methods write later go into the map passed
		// here.
		this.data = data;
	}

	/**
	 * <p>
	 * プロセスの印刷/PDF出力で起こるエラーを処理させてActionMessagesに蓄積します。
	 * </p>
	 * 
	 * <p>
	 * エラーを消したい場合は {@link #clearMessages(ActionMessages)} を呼び出してください。
	 * </p>
	 * 
	 * @param facade
	 * @param activityDef
	 * @param form
	 */
	public void validatePrint(WfProcessDefinitionFacade facade, WfActivityDefinition<?> activityDef, ActionForm form) {
		// Validates the activity's type and title, copies the normalized title to the form when it
		// is valid, lets the individual activity add its own checks, then appends every message to
		// the form's messages. Messages build up across calls until clearMessages is used. The
		// form must be a ProcessPrintForm, or the cast throws ClassCastException.
		Validator validator = new Validator();
		// 例外的に form は ProcessPrintFormのみとする
		ProcessPrintForm ppform = (ProcessPrintForm) form;

		String type = null;
		// activityDef must have an individual activity; its class name is the value checked for
		// being empty.
		type = activityDef.getIndividualActivity().getClass().getName();
		Validator.StringProperty propertyType = validator.createStringProperty("type", type);
		propertyType.useMessage("activity.definition.validate.message.noType", "Wf").checkNotEmpty().resetMessage();

		Validator.StringProperty propertyTitle = validator.createStringProperty("title", activityDef.getTitle());
		propertyTitle.useMessage("activity.definition.validate.message.noTitle", "Wf").checkNotEmpty().resetMessage();
		if (!propertyTitle.isError()) {
			ppform.setTitle(propertyTitle.getNormarizedValue());
		}

		// Activity-specific validation runs after the title is copied, so its errors do not stop
		// the title from being set on the form.
		activityDef.getIndividualActivity().validate(facade, activityDef, validator);

		ActionMessages messages = ppform.getMessages();
		validator.appendMessagesTo(messages);
	}

	/**
	 * エラー・メッセージを取得します.
	 * 
	 * @param request
	 * @return ActionMessages
	 */
	public static ActionMessages getActionMessages(HttpServletRequest request) {
		// Creates the ActionMessages lazily and stores it as a request attribute, so every later
		// call in the same request gets the same object.
		ActionMessages actionMessages = (ActionMessages) request.getAttribute(REQ_ACTION_MESSAGES);
		if (actionMessages == null) {
			actionMessages = new ActionMessages();
			request.setAttribute(REQ_ACTION_MESSAGES, actionMessages);
		}
		return actionMessages;
	}

	/**
	 * 指定の{@link ActionMessages}のメッセージをクリアします.
	 * 
	 * @param messages
	 *            メッセージ群
	 */
	public void clearMessages(ActionMessages messages) {
		if (messages != null) {
			messages.clear();
		}
	}

	/**
	 * 指定アクティビティ定義がEndアクティビティかどうかを判断します.
	 * 
	 * @param def
	 * @return boolean
	 */
	public boolean isEndActivity(WfActivityDefinition<?> def) {
		// Decides by the individual activity's type rather than by isEndActivity on the
		// definition.
		return WfIndividualActivityUtil.isType(def, WfActivity_End.class);
	}

	/**
	 * プロセス定義時の起動者アカウントリストを取得します
	 * 
	 * @param iprc
	 * @return
	 */
	public AccountList getStarterList(WfStartedProcess iprc) {
		// A null process gives an empty list; otherwise the starters come from the definition
		// facade that ProcessUtil loads for the process id.
		if (iprc == null) {
			return new AccountList();
		}
		WfProcessDefinitionFacade fac = ProcessUtil.loadProcessFacade(iprc.getId());
		return fac.getAccountList(ProcessDefinitionRole.STARTER);
	}

	/**
	 * 非有効アカウントを表示しないという設定がある場合、リストから非有効アカウントを除外します。
	 * 
	 * @param acList
	 */
	public static void adjustInvalidateAccount(AccountList acList) {
		if (acList == null) {
			return;
		}
		// Only the setting value none filters; any other value keeps invalid accounts in the list.
		if (Workflow.getInstance().getWfShowInvalidAccount().equals("none")) {
			acList.purgeInvalidAccountStrict();
		}
	}

	/**
	 * 非有効アカウントを表示しないという設定がある場合、履歴のない非有効アカウントをリストから除外します。
	 * 
	 * @param acList
	 */
	public static void adjustInvalidateAccountWhenNoHistory(AccountList acList) {
		if (acList == null) {
			return;
		}
		// Under the same setting, invalid accounts are dropped only when they have no history, so
		// pages that read history can still show them.
		if (Workflow.getInstance().getWfShowInvalidAccount().equals("none")) {
			AccountHistoryTool.purgeInvalidateAccountWhenNoHistory(acList);
		}
	}

	/**
	 * 非有効アカウントを表示しない設定で種別が7のアカウントの場合は、primaryAssignedAccountがあるときのみtrue、 それ以外のアカウントはtrue. nullの場合はfalse
	 * 
	 * @param a
	 *            対象のアカウント
	 * @return
	 */
	public static boolean shouldShowHistory(Account a) {
		// Under the none setting, an account of the invalidated type is shown only when it has a
		// non-zero primary assigned account; if reading that fails, it is hidden. Every other
		// account is shown.
		if (a == null) {
			return false;
		}
		if (Workflow.getInstance().getWfShowInvalidAccount().equals("none") && a.getType() == Acct.TYPE_INVALIDATE) {
			try {
				if (a.getPrimaryAssignedAccount() != 0) {
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * 指定IDのアカウントについて{@link #shouldShowHistory(Account)}の結果を返します. 取得に失敗した場合はfalse
	 * 
	 * @param accountId
	 * @return
	 */
	public static boolean shouldShowHistory(int accountId) {
		// Any failure to load the account hides it.
		try {
			Account a = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
			return shouldShowHistory(a);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 非有効アカウントを表示しない設定で種別が7のアカウントの場合はfalse、それ以外のアカウントはtrue. nullの場合はfalse
	 * 
	 * @param a
	 * @return
	 */
	public static boolean shouldShow(Account a) {
		// Stricter than shouldShowHistory: under the none setting, an invalidated account is
		// hidden whatever its assigned accounts are.
		if (a == null) {
			return false;
		}
		if (Workflow.getInstance().getWfShowInvalidAccount().equals("none") && a.getType() == Acct.TYPE_INVALIDATE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 指定IDのアカウントについて{@link #shouldShow(Account)}の結果を返します. 取得に失敗した場合はfalse
	 * 
	 * @param accountId
	 * @return
	 */
	public static boolean shouldShow(int accountId) {
		// Any failure to load the account hides it, as in the history variant.
		try {
			Account a = Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
			return shouldShow(a);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * RolePickerに関する定数を含むJavaScriptを出力します．
	 * 
	 * @return 出力するJavaScript
	 */
	public String includeRolePickerConstants() {
		return new HtmlRoleAccountPicker().jsIncludeConstants();
	}

	/**
	 * 親アクティビティが持つサブプロセスを取得します。
	 * 
	 * @param parentActivity
	 * @return サブプロセスのリスト
	 */
	public List<WfStartedProcess> getSubprocesses(WfStartedActivity parentActivity) {
		// Looks up the child processes through the session that Workflow holds for the current
		// thread.
		return new WfStartedProcessManager().getSubprocesses(Workflow.getThreadLocalHibernateSession(), parentActivity);
	}

	/**
	 * 完了済みで実行者の記録がないプロセスをリストから除外します.
	 * 
	 * @param processes
	 */
	public void removeFinishedNoExecutorProcesses(List<WfStartedProcess> processes) {
		// Removes, in place, finished processes that have no execution record; processes in every
		// other state are kept. Only finished ids go into the query, which returns the process ids
		// that have at least one execution row joined through one of their activities. On SQL
		// failure the error is logged and the list is left as it was.
		List<Long> pids = Lists.newArrayList();
		for (WfStartedProcess process : processes) {
			if (WfStartedProcess.StartedProcessStatus.FINISHED.equals(process.getStatus())) {
				pids.add(process.getId());
			}
		}

		List<Object> binds = Lists.newArrayList();
		StringBuilder sql = new StringBuilder();
		sql.append(" select DISTINCT a.IPRC_ID ");
		sql.append(" from TBL_WF_IEXEC e ");
		sql.append("   left join TBL_WF_IACTV a ");
		sql.append("   on e.IACTV_ID = a.IACTV_ID ");
		sql.append(" where ");
		// WhereinClipper builds the id condition from pids into sql and collects bind values in
		// binds, which are handed to the query below.
		WhereinClipper.singleton.makeSQL(pids, "a.IPRC_ID", sql, binds);

		try {
			List<Long> haveExecutorProcesses = new DatabaseSessionQueryRunner().query(sql.toString(), new ResultSetHandler<List<Long>>() {
				@Override
				public List<Long> handle(ResultSet rs) throws SQLException {
					List<Long> list = Lists.newArrayList();
					while (rs.next()) {
						list.add(rs.getLong(1));
					}
					return list;
				}
			}, binds.toArray());

			// Removal goes through the iterator so the list can change while it is walked.
			// Example: finished ids 5 and 7, with only 5 returned by the query, removes process 7.
			for (Iterator<WfStartedProcess> iterator = processes.iterator(); iterator.hasNext();) {
				WfStartedProcess process = iterator.next();
				if (pids.contains(process.getId()) && !haveExecutorProcesses.contains(process.getId())) {
					iterator.remove();
				}
			}
		} catch (SQLException e) {
			log.error("Failed to removeFinishedNoExecutorProcesses.", e);
		}

	}

	/**
	 * 指定したアクティビティが子プロセスを持つことが可能かどうかをチェックします。
	 * 
	 * @param parentActivity
	 *            実行中アクティビティ
	 * @return boolean 子プロセスを持つことが可能であればtrue、そうでなければfalse。
	 */
	public static boolean canHaveSubprocesses(WfStartedActivity parentActivity) {
		// Only subprocess-robot activities can have child processes; parentActivity and its
		// definition must be non-null.
		WfIndividualActivity act = parentActivity.getActivityDefinition().getIndividualActivity();
		return act instanceof WfActivity_SubprocessRobot;
	}

	/**
	 * Builds a history item with its header shown and with the columns that start unselected set
	 * as the selected ones.
	 */
	public WorkflowHistoryItem createDummyHistoryItem() {
		WorkflowHistoryItem item = WorkflowHistoryItem.createInstance();
		item.setDisplayHeader(true);
		item.setSelectedColumns(item.getUnSelectedColumns());
		return item;
	}

	/**
	 * Narrows the list to the first entry whose definition number equals assignedProcessNumber. If
	 * nothing matches, or either argument is null, the list passed in is returned unchanged.
	 */
	public List<WfProcessDefinitionSmartDB> getProcessDefinitionSmartDBList(List<WfProcessDefinitionSmartDB> list, Integer assignedProcessNumber) {
		if (list == null || assignedProcessNumber == null) {
			return list;
		}
		for (WfProcessDefinitionSmartDB info : list) {
			if (info.getDef().getNumber() == assignedProcessNumber) {
				List<WfProcessDefinitionSmartDB> plist = new ArrayList<>();
				plist.add(info);
				return plist;
			}
		}
		return list;
	}

	/**
	 * 日付の時指定用（予期日など）のデフォルトの日時リストを返します.
	 * 
	 * @return List
	 */
	public List<String> getAssistInputDateList() {
		// The current date in the MMdd, yyMMdd and yyyyMMdd patterns, that is four, six and eight
		// digits for the same day; a local formatter is used here rather than the inherited one.
		StringFormatter formatter = new StringFormatter();
		List<String> dateList = new ArrayList<String>();
		long lnow = System.currentTimeMillis();
		dateList.add(formatter.formatDate(lnow, "MMdd"));
		dateList.add(formatter.formatDate(lnow, "yyMMdd"));
		dateList.add(formatter.formatDate(lnow, "yyyyMMdd"));
		return dateList;
	}

	/**
	 * 日付の時指定用（期限日時等）のデフォルトの時間リストを返します.
	 * 
	 * @return List
	 */
	public List<String> getAssistInputTimeList() {
		// The current time as four digits and as hours and minutes separated by a colon.
		StringFormatter formatter = new StringFormatter();
		long lnow = System.currentTimeMillis();
		List<String> timeList = new ArrayList<String>();
		timeList.add(formatter.formatDate(lnow, "HHmm"));
		timeList.add(formatter.formatDate(lnow, "HH:mm"));
		return timeList;
	}

	/**
	 * Returns the first value trimmed; a missing key, an empty array and a blank value all give
	 * null, so callers can treat them alike.
	 */
	private String getSingleStringParam(Map<String, String[]> parameterMap, String key) {
		String[] values = parameterMap.get(key);
		if ((values != null) && (values.length > 0)) {
			return StringUtils.trimToNull(values[0]);
		} else {
			return null;
		}
	}

	/**
	 * Builds a search condition from request parameters and returns the matching definitions, at
	 * most 1000, sorted by phonetic title. By default admin mode is on and every other flag is
	 * off; useAdminMode, showLatestOnly and userModeRoles override those defaults. A binder filter
	 * first collects the definitions linked to the listed binders, and the general search result
	 * is then intersected with that set.
	 */
	public List<WfProcessDefinition> processDefinitionSearch(Map<String, String[]> parameterMap) {
		List<WfProcessDefinition> r = new ArrayList<>();

		WfProcessDefinitionManager pMan = new WfProcessDefinitionManager();

		SearchCondition cond = new SearchCondition();
		cond.putValue("showLatestOnly", false);
		cond.putValue("openStatus", false);
		cond.putValue("editable", false);
		cond.putValue("myself", false);
		cond.putValue("startableOnly", false);
		cond.putValue("adminMode", true);

		String useAdminMode = getSingleStringParam(parameterMap, "useAdminMode");
		if (useAdminMode != null) {
			cond.putValue("adminMode", Boolean.parseBoolean(useAdminMode));
		}

		String showLatestOnly = getSingleStringParam(parameterMap, "showLatestOnly");
		if (showLatestOnly != null) {
			cond.putValue("showLatestOnly", Boolean.parseBoolean(showLatestOnly));
		}

		String userModeRoles = getSingleStringParam(parameterMap, "userModeRoles");
		if (userModeRoles != null) {
			cond.putValue("userModeRoles", userModeRoles);
		}

		// Filter values are matched by suffix, so any value ending in binder, my, closed or
		// editable turns that filter on.
		String[] filters = parameterMap.get("processDefinitionSearch.filter");
		if (filters != null) {
			for (String filter : filters) {
				if (filter.endsWith("binder")) {
					String[] binderIds = parameterMap.get("processDefinitionSearch.binder");
					if (binderIds != null) {
						Set<Long> binders = new HashSet<>();
						for (String b : binderIds) {
							// The set removes duplicate binder ids, so each binder is queried only
							// once.
							binders.add(LongSet.convertToLong(b));
						}

						for (Long l : binders) {
							// The binder lookup uses the condition as built so far, so only flags
							// set by parameters and by filters earlier in the array apply to it.
							for (WfProcessDefinitionSmartDB s : pMan.findProcessDefinitionSmartDBList(l, null, cond)) {
								r.add(s.getDef());
							}
						}
					}
					// Returns the binder results at once when nothing matched (including when no
					// binder ids were sent) or when binder is the only filter; in that case the
					// keyword and the general search are skipped.
					if (r.isEmpty() || (filters.length == 1)) {
						return r;
					}
				}
				if (filter.endsWith("my")) {
					cond.putValue("myself", true);
				}
				if (filter.endsWith("closed")) {
					cond.putValue("closedStatus", true);
				}
				if (filter.endsWith("editable")) {
					cond.putValue("editable", true);
				}
			}
		}

		// All keyword values are joined with spaces. A missing parameter gives null, which
		// isNotBlank rejects, so no title condition is added.
		String keyword = StringUtils.join(parameterMap.get("processDefinitionSearch.keyword"), " ");
		if (StringUtils.isNotBlank(keyword)) {
			cond.putValue("searchTitle", keyword);
		}

		SortBean sort = new SortBean();
		sort.setKey("tbl_wf_def_prc.PRC_PHONETIC_TITLE"); // SQLに使われるためテーブル名を含めて指定する

		PageBean page = new PageBean();
		// Only one page of up to 1000 rows is read; definitions beyond that are not returned.
		page.setNumberPerPage(1000);
		try {
			if (r.isEmpty()) {
				for (WfProcessDefinition def : pMan.list(SessionValidator.getRequestAccount(), cond, sort, page)) {
					r.add(def);
				}
			} else {
				List<WfProcessDefinition> r2 = new ArrayList<>();
				for (WfProcessDefinition def : pMan.list(SessionValidator.getRequestAccount(), cond, sort, page)) {
					r2.add(def);
				}
				// Keeps only the binder-linked definitions that also pass the general search;
				// retainAll relies on WfProcessDefinition equality.
				r.retainAll(r2);
			}
		} catch (Exception e) {
			// On failure the error is logged and r is returned as it stands, which without a
			// binder filter holds whatever the general search had added so far.
			log.error("failed to get available subprocess definitions", e);
		}
		return r;
	}

	/**
	 * イベントハンドラのローカライズされたHTML定義を取得します。
	 * 
	 * @param h
	 *            イベントハンドラ
	 * @param facade
	 * @param activityDef
	 * @return String
	 */
	public String toLocalizedDefinitionHtml(WfEventHandler h, WfProcessDefinitionFacade facade, WfActivityDefinition<?> activityDef) {
		// A null handler gives an empty string. The check runs first with a context built from the
		// facade and the activity; any exception from it is ignored, so the HTML is returned even
		// for a handler that fails its check.
		if (h == null) {
			return "";
		}

		// チェック時の例外は無視してHTMLを出力する
		try {
			WorkflowDefinitionContext context = new WorkflowDefinitionContext(facade, activityDef);
			h.check(context);
		} catch (Exception e) {
		}
		return h.toLocalizedDefinitionHtml();
	}

	/*
	 * 処理担当者ステップ情報を取得する。この処理は個人化アクティビティの実装クラスに依存する。
	 */
	public Map<String, Object> getWaitingActivityStepInfo(WfStartedActivity activity) throws Exception {

		// Only multi-step approval activities fill the map, with stepTitle and stepIcon for the
		// step at the activity's current index; every other type returns an empty map.
		Map<String, Object> info = new HashMap<>();
		WfIndividualActivity iActivity = activity.getActivityDefinition().getIndividualActivity();

		if (iActivity instanceof WfActivity_DocumentApprovalMultiStep) {
			WfActivity_DocumentApprovalMultiStep msActivity = (WfActivity_DocumentApprovalMultiStep) iActivity;
			int stepIndex = msActivity.getStepIndex(activity);
			ActivityStep step = msActivity.getStep(activity, stepIndex);
			info.put("stepTitle", msActivity.getStepOperationTitle(step));
			info.put("stepIcon", msActivity.getStepOperationIcon(step));
		}

		return info;
	}

	/*
	 * ワークフローデータから見て表示可能なボタンかどうかboolean値を取得します。
	 */
	public boolean isHandleButtonVisible(HandleButton button, WfStartedProcess process, WfStartedActivity activity) throws Exception {
		// REGAIN buttons show only to the process starter, and only when ProcessUtil allows
		// regaining the activity. Skip buttons show only when the process has a skip setting whose
		// executing type matches the destination: TURNDOWN for return-to-turndown, REGAIN for
		// return-to-regain. Every other button is visible.
		if ("REGAIN".equals(button.getExecutingTypeCode())) {
			return (process.getStarter().getId() == session.getOwner()) && ProcessUtil.canRegain(activity);
		}
		if (isSkipButton(button)) {
			SkipSetting skip = getSkipSetting(process.getId());
			if (skip == null) {
				return false;
			} else {
				String dest = button.getDefaultDestination();
				String execType = skip.getButtonExecutingType();
				if (BUTTON_DESTINATION_RETURN_TO_TURNDOWN_ACTIVITY.equals(dest)) {
					return "TURNDOWN".equals(execType);
				} else if (BUTTON_DESTINATION_RETURN_TO_REGAIN_ACTIVITY.equals(dest)) {
					return "REGAIN".equals(execType);
				}
			}
		}
		// Skip buttons never get here, because isSkipButton matches only the two destinations
		// handled above.
		return true;
	}

	public static boolean isRegainButton(HandleButton button) {
		return (button == null) ? false : "REGAIN".equals(button.getExecutingTypeCode());
	}

	/**
	 * Buttons come from the current step for multi-step approvals and from the task for simple
	 * tasks; other activity types return false. The multi-step test comes first because
	 * checkCompatibleForOldSkipSetting treats a multi-step approval as a kind of simple task, and
	 * this way its current step's buttons are the ones inspected.
	 */
	public static boolean containsTurndownButton(WfStartedActivity activity) {
		WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
		List<HandleButton> buttons = null;
		if (individualActivity instanceof WfActivity_DocumentApprovalMultiStep) {
			buttons = ((WfActivity_DocumentApprovalMultiStep) individualActivity).getCurrentStep(activity).getHandleButtons();
		} else if (individualActivity instanceof WfActivity_SimpleTask) {
			buttons = ((WfActivity_SimpleTask) individualActivity).getHandleButtons();
		}
		if (buttons != null) {
			for (HandleButton button : buttons) {
				if ("TURNDOWN".equals(button.getExecutingTypeCode())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Same button lookup as containsTurndownButton, matching the REGAIN executing type instead.
	 */
	public static boolean containsRegainButton(WfStartedActivity activity) {
		WfIndividualActivity individualActivity = activity.getActivityDefinition().getIndividualActivity();
		List<HandleButton> buttons = null;
		if (individualActivity instanceof WfActivity_DocumentApprovalMultiStep) {
			buttons = ((WfActivity_DocumentApprovalMultiStep) individualActivity).getCurrentStep(activity).getHandleButtons();
		} else if (individualActivity instanceof WfActivity_SimpleTask) {
			buttons = ((WfActivity_SimpleTask) individualActivity).getHandleButtons();
		}
		if (buttons != null) {
			for (HandleButton button : buttons) {
				if ("REGAIN".equals(button.getExecutingTypeCode())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The overloads test the same type from a started activity, an individual activity or a
	 * definition; the started-activity and definition forms need non-null arguments.
	 */
	public static boolean isMultiStepTask(WfStartedActivity activity) {
		return activity.getActivityDefinition().getIndividualActivity() instanceof WfActivity_DocumentApprovalMultiStep;
	}

	public static boolean isMultiStepTask(WfIndividualActivity individual) {
		return individual instanceof WfActivity_DocumentApprovalMultiStep;
	}

	public static boolean isMultiStepTask(WfActivityDefinition<?> def) {
		return isMultiStepTask(def.getIndividualActivity());
	}

	public static boolean isSimpleTask(WfIndividualActivity individual) {
		return individual instanceof WfActivity_SimpleTask;
	}

	/**
	 * Reads the process's skip setting through SkipSettingDAO; isHandleButtonVisible treats null
	 * as no setting and hides skip buttons.
	 */
	public static SkipSetting getSkipSetting(long processId) throws Exception {
		return SkipSettingDAO.get(processId, 0);
	}

	/**
	 * A button counts as a skip button purely because its default destination equals one of the
	 * two return constants; button must be non-null.
	 */
	public static boolean isSkipButton(HandleButton button) {
		String dest = button.getDefaultDestination();
		return BUTTON_DESTINATION_RETURN_TO_TURNDOWN_ACTIVITY.equals(dest) || BUTTON_DESTINATION_RETURN_TO_REGAIN_ACTIVITY.equals(dest);
	}

	/**
	 * Resolves the buttons the same way as containsTurndownButton and tests the one at btnIndex,
	 * which must lie inside that list.
	 */
	public static boolean isSkipButton(WfStartedActivity activityIns, int btnIndex) {
		WfIndividualActivity individual = activityIns.getActivityDefinition().getIndividualActivity();
		List<HandleButton> buttons = null;
		if (individual instanceof WfActivity_DocumentApprovalMultiStep) {
			buttons = ((WfActivity_DocumentApprovalMultiStep) individual).getCurrentStep(activityIns).getHandleButtons();
		} else if (individual instanceof WfActivity_SimpleTask) {
			buttons = ((WfActivity_SimpleTask) individual).getHandleButtons();
		}
		return isSkipButton(buttons.get(btnIndex));
	}

	/**
	 * Example: five buttons, two of them skip buttons, give 3.
	 */
	public static int getButtonCountWithoutSkipButtons(WfActivity_SimpleTask activity) {
		List<HandleButton> buttons = activity.getHandleButtons();
		int size = buttons.size();
		for (HandleButton button : buttons) {
			if (isSkipButton(button)) {
				size -= 1;
			}
		}
		return size;
	}

	/**
	 * Every destination other than return-to-turndown, including destinations of non-skip buttons,
	 * gets the regain label.
	 */
	public static String getSkipButtonDestinationName(HandleButton button) {
		String dest = button.getDefaultDestination();
		String nameKey = null;
		if (BUTTON_DESTINATION_RETURN_TO_TURNDOWN_ACTIVITY.equals(dest)) {
			nameKey = "activity.definition.handleButton.skipButton.destName.turndown";
		} else {
			nameKey = "activity.definition.handleButton.skipButton.destName.regain";
		}
		return Workflow.MESSAGE_TOOL.get(nameKey, "Wf");
	}

	public static String getDestinationForReturnToTurndownActivity() {
		return BUTTON_DESTINATION_RETURN_TO_TURNDOWN_ACTIVITY;
	}

	public static String getDestinationForReturnToRegainActivity() {
		return BUTTON_DESTINATION_RETURN_TO_REGAIN_ACTIVITY;
	}

	/**
	 * Upgrades a simple task that has no compatibility mark when its process has a skip setting:
	 * it sets the mark, adds both skip buttons, re-sorts the buttons and, for multi-step
	 * approvals, reloads the step info. The mark is set first, so a later call on the same object
	 * does nothing. All exceptions are ignored.
	 */
	public static void checkCompatibleForOldSkipSetting(WfStartedActivity activityIns) {
		WfStartedProcess process = activityIns.getStartedProcess();
		try {
			WfIndividualActivity individual = activityIns.getActivityDefinition().getIndividualActivity();
			if (individual instanceof WfActivity_SimpleTask) {
				WfActivity_SimpleTask simple = (WfActivity_SimpleTask) individual;
				if (simple.getCompatibleMarkForSkip() == null && getSkipSetting(process.getId()) != null) {
					simple.setCompatibleMarkForSkip("newData");
					simple.addSkipButton(BUTTON_DESTINATION_RETURN_TO_TURNDOWN_ACTIVITY);
					simple.addSkipButton(BUTTON_DESTINATION_RETURN_TO_REGAIN_ACTIVITY);
					simple.sortHandleButtons();

					if (simple instanceof WfActivity_DocumentApprovalMultiStep) {
						((WfActivity_DocumentApprovalMultiStep) simple).reloadStepInfo();
					}
				}
			}
		} catch (Exception e) {
			// no need do anything
		}
	}

	public static String getStepIcon(BasicStepInfo step) {
		return ExecInferUtil.getStepIcon(step);
	}

	/**
	 * True only when the source activity has a default arrow key and it equals this arrow's key; a
	 * source with no default key never has a default arrow.
	 */
	public static boolean isDefaultArrow(WfActivityDefinition<?> source, WfTransitionArrow arrow) {
		WfIndividualActivity individual = source.getIndividualActivity();
		String defaultArrowKey = individual.getDefaultArrowKey();
		if (defaultArrowKey != null && defaultArrowKey.equals(arrow.getKey())) {
			return true;
		}
		return false;
	}

	public static boolean isSubprocessRobot(WfIndividualActivity individual) {
		return individual instanceof WfActivity_SubprocessRobot;
	}

	public static boolean isSubprocessRobot(WfActivityDefinition<?> def) {
		return def.getIndividualActivity() instanceof WfActivity_SubprocessRobot;
	}

	/**
	 * IDから実行中アクティビティを取得します。
	 * 
	 * @param activityId
	 * @return WfStartedActivity
	 */
	public static WfStartedActivity getStartedActivity(long activityId) {
		// Loads the activity through the session that Workflow provides.
		WfStartedProcessManager manager = new WfStartedProcessManager();
		return manager.getStartedActivityInfo(Workflow.getSession(), activityId);
	}

	/**
	 * 実行中プロセスからWAITING状態の実行中アクティビティをすべて取得します
	 * 
	 * @param iprcId
	 * @return WAITINGのアクティビティリスト
	 */
	public static List<WfStartedActivity> getWaitingActivities(long iprcId) {
		// Asks for activities of the process in the WAITING state only.
		WfStartedProcessManager iman = new WfStartedProcessManager();
		List<WfStartedActivity> waitingList = iman.getStartedActivityInfo(Workflow.getSession(), iprcId, WfStartedActivity.StartedActivityStatus.WAITING);
		return waitingList;
	}

	/**
	 * フォームの親項目としての項目一覧を取得します.
	 * 
	 * @param binder
	 * @return 項目一覧.
	 */
	public static List<FormItem> getOuterItemList(Binder binder) {
		// Collects items only from blocks whose type descriptor is SimpleLayoutBlock, in block
		// order; items in other block types are left out. A BinderException is logged and the
		// items gathered up to that point are returned.
		List<FormItem> list = Lists.newArrayList();

		try {
			SmartForm form = binder.getSmartCabinet().getForm();
			if (form != null) {
				for (FormBlock block : form.getBlockList().getList()) {
					if ("SimpleLayoutBlock".equals(block.getTypeDescriptor())) {
						AbstractBlock absBlock = (AbstractBlock) block;
						list.addAll(absBlock.getFormItems());
					}
				}
			}
		} catch (BinderException e) {
			log.error(e);
		}

		return list;
	}

	/**
	 * 新UIを使用するかを取得します.
	 * 
	 * @return 新UIを使用する場合はtrue, そうでない場合はfalse
	 */
	public static boolean isUseNewUI() {
		// デフォルトは新UI
		boolean defaultRet = true;
		// A missing or unreadable setting falls back to true.
		try {
			return Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.process.new-ui", defaultRet);
		} catch (Exception e) {
			log.error("Failed to get default settings for hibiki.process.new-ui, use default value:" + defaultRet, e);
			return defaultRet;
		}
	}

	/**
	 * 処理一覧のナビゲーションバーが使用可能かを返します.
	 * 
	 * @return 使用可能かどうか
	 */
	public static boolean enableNavigationBar() {
		// デフォルトはtrue
		boolean defaultRet = true;
		// true is passed as the default used when the setting is absent.
		return Application.getHibikiApplication().getSystemDefault()
				.defaultBoolean("hibiki.process.new-ui-setting.worklist.navigationBar.enable", defaultRet);
	}

	/**
	 * 確認依頼時のメッセージ送信をデフォルトで行うかを返します.
	 * 
	 * @return
	 */
	public static boolean isSendAskForCommentMessageByDefault() {
		// デフォルトはtrue
		boolean defaultRet = true;
		// As with the navigation bar, true is the default passed for an absent setting.
		return Application.getHibikiApplication().getSystemDefault()
				.defaultBoolean("hibiki.workflow.ask-for-comment.send-message-by-default", defaultRet);
	}

	/**
	 * 滞留時間文字列を生成します. 滞留時間表示は "3日11時間33分"、"11時間33分"、"33分"の形式
	 * 
	 * @param startDateStr
	 *            開始日付 DateUtil.serializeDate()の書式
	 * @param endDateStr
	 *            終了日付 DateUtil.serializeDate()の書式
	 * @return 滞留時間文字列
	 */
	public static String getRetentionTime(String startDateStr, String endDateStr) {
		// A blank start gives an empty string. A blank end means now, so an item that is still
		// running is measured up to the current moment.
		if (StringUtils.isBlank(startDateStr)) {
			return "";
		} else if (StringUtils.isBlank(endDateStr)) {
			endDateStr = DateUtil.serializeDate();
		}

		Date startDate = DateUtil.parseDateString(startDateStr);
		Date endDate = DateUtil.parseDateString(endDateStr);

		long duration = endDate.getTime() - startDate.getTime();

		return getRetentionTime(duration);
	}

	/**
	 * 滞留時間文字列を生成します. 滞留時間表示は "3日11時間33分"、"11時間33分"、"33分"の形式
	 * 
	 * @param duration
	 *            滞留時間
	 * @return 滞留時間文字列
	 */
	public static String getRetentionTime(long duration) {
		// Durations of a minute or more show days, hours and minutes, leaving out leading zero
		// units and zero-padding the units that follow the first one shown. Example: 3 days 5
		// hours 7 minutes gives 3, 05 and 07 with their unit labels, and 45 minutes gives just 45
		// with the minute label. Shorter durations show seconds only.
		HibikiMessageTool msgTool = new HibikiMessageTool();
		String unitKey = "history.list.retentionTime.unit.";

		if (duration >= 60 * 1000) {
			long days = TimeUnit.MILLISECONDS.toDays(duration);
			// Hours and minutes are the remainders within a day and within an hour; leftover
			// seconds are dropped.
			long hours = TimeUnit.MILLISECONDS.toHours(duration) % 24;
			long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;

			String daysStr = "";
			if (days > 0) {
				daysStr = String.format("%d%s", days, msgTool.get(unitKey + "day", "Wf"));
			}
			String hoursStr = "";
			if ((days > 0) || (hours > 0)) {
				// Hours are shown whenever days are, so 1 day 0 hours 4 minutes gives 1, 00 and 04
				// with their labels.
				String format = ((days > 0) ? "%02d%s" : "%d%s");
				hoursStr = String.format(format, hours, msgTool.get(unitKey + "hour", "Wf"));
			}
			String format = (((days > 0) || (hours > 0)) ? "%02d%s" : "%d%s");
			String minutesStr = String.format(format, minutes, msgTool.get(unitKey + "minute", "Wf"));

			return daysStr + hoursStr + minutesStr;

		} else {
			// Under a minute only seconds are shown, so 59999 ms gives 59 seconds and 0 to 999 ms
			// becomes 1 second.
			long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
			// 0秒は表示しないので1秒にする
			if (seconds == 0)
				seconds = 1;
			return seconds + msgTool.get(unitKey + "second", "Wf");
		}
	}

	/**
	 * Day thresholds used when the system setting is missing or invalid.
	 */
	private static final int[] DEFAULT_HIGHLIGHT_PROCESS_TIME_POINTS = { 3, 5 };
	private static final int[] DEFAULT_HIGHLIGHT_ACTIVITY_TIME_POINTS = { 1, 2 };
	/**
	 * Read once when the class is initialized, so a setting change takes effect only after the
	 * class is loaded again, and getSystemDefault is called during class loading.
	 */
	private static final int[] HIGHLIGHT_PROCESS_TIME_POINTS = parseHighlightTimeSetting("process", DEFAULT_HIGHLIGHT_PROCESS_TIME_POINTS);
	private static final int[] HIGHLIGHT_PROCESS_ACTIVITY_POINTS = parseHighlightTimeSetting("activity", DEFAULT_HIGHLIGHT_ACTIVITY_TIME_POINTS);

	/**
	 * ハイライトする滞留時間について時間を指定するシステム設定からその値を取得します。
	 * 
	 * @param type
	 *            "process" もしくは "activity"
	 * @param defaults
	 *            設定の値が不正な場合に返す時間(日)の値
	 * @return 設定の存在・値が不正な場合はdefaultsを返す
	 */
	private static int[] parseHighlightTimeSetting(String type, int[] defaults) {
		// Accepts exactly two comma-separated positive integers in strictly increasing order; for
		// example, 2, 3 gives {2, 3}. A missing setting gives the defaults silently. Anything
		// else, such as 3,2 or 0,4 or 1,2,3 or non-numbers, logs a warning and also gives the
		// defaults.
		int[] points = null;

		Configuration sysDefault = Application.getHibikiApplication().getSystemDefault();
		String key = String.format("hibiki.process.statistics.retention-time.highlight.%s.time-points", type);
		// ハイライトの境界値を日で指定する
		// 未設定の場合はdefaults
		// ex: 2, 3
		String strValue = StringUtils.trimToNull(sysDefault.defaultString(key, null));
		if (strValue != null) {
			// "," で区切る
			String[] parts = strValue.split(",");
			if (parts.length == 2) {
				try {
					// trimToNull turns an empty part into null, which parseInt rejects with
					// NumberFormatException, so a value like , 3 is treated like any other bad
					// value.
					int point1 = Integer.parseInt(StringUtils.trimToNull(parts[0]));
					int point2 = Integer.parseInt(StringUtils.trimToNull(parts[1]));
					if ((point1 > 0) && (point2 > 0)) {
						if (point1 < point2) {
							points = new int[] { point1, point2 };
						}
					}
				} catch (NumberFormatException e) {
					log.warn("", e);
				}
			}
		} else {
			points = defaults;
		}

		if (points == null) {
			log.warn(String.format("Setting '%s' is invalid. Use [%s, %s] as default.", key, defaults[0], defaults[1]));
			points = defaults;
		}

		return points;
	}

	/**
	 * ハイライトするプロセスの滞留時間の境界値を返す
	 * 
	 * @return 境界値(日)の配列。デフォルトは {@code {3, 5}}
	 */
	public static int[] getRetentionTimeHighlightProcessTimePoints() {
		// Returns the array held by the class, so any change a caller makes to it affects every
		// later highlight check.
		return HIGHLIGHT_PROCESS_TIME_POINTS;
	}

	/**
	 * ハイライトするアクティビティの滞留時間の境界値を返す
	 * 
	 * @return 境界値(日)の配列。デフォルトは {@code {1, 2}}
	 */
	public static int[] getRetentionTimeHighlightActivityTimePoints() {
		// Same sharing as the process thresholds: the returned array is the one
		// getRetentionTimeCssClass reads.
		return HIGHLIGHT_PROCESS_ACTIVITY_POINTS;
	}

	/**
	 * 滞留時間のCSSクラスを取得します.
	 * 
	 * @param isProcess
	 *            プロセスの滞留時間を判定する場合はtrue、そうでない場合はfalse
	 * @param startDateStr
	 *            開始日付 DateUtil.serializeDate()の書式
	 * @param endDateStr
	 *            終了日付 DateUtil.serializeDate()の書式
	 * @return CSSクラス
	 */
	public static String getRetentionTimeCssClass(boolean isProcess, String startDateStr, String endDateStr) {
		// Sorts the elapsed time into three classes against the day thresholds: below the first,
		// from the first up to the second, and at or above the second. Example with process
		// thresholds {3, 5}: 4 days gives the middle class and exactly 5 days the third. A blank
		// start gives an empty string, and a blank end means now.
		if (StringUtils.isBlank(startDateStr)) {
			return "";
		} else if (StringUtils.isBlank(endDateStr)) {
			endDateStr = DateUtil.serializeDate();
		}

		Date startDate = DateUtil.parseDateString(startDateStr);
		Date endDate = DateUtil.parseDateString(endDateStr);

		long duration = endDate.getTime() - startDate.getTime();

		int[] points = (isProcess ? HIGHLIGHT_PROCESS_TIME_POINTS : HIGHLIGHT_PROCESS_ACTIVITY_POINTS);

		long point1 = TimeUnit.DAYS.toMillis(points[0]);
		long point2 = TimeUnit.DAYS.toMillis(points[1]);

		String cssClass = null;
		if (duration < point1) {
			cssClass = "retentionTimeHighight1";
		} else if ((duration >= point1) && (duration < point2)) {
			cssClass = "retentionTimeHighight2";
		} else if (duration >= point2) {
			cssClass = "retentionTimeHighight3";
		}

		return cssClass;
	}

	/**
	 * プロセス開始条件を満たすかチェックします.
	 * 
	 * @param binder
	 *            ドキュメントのバインダ
	 * @param recordId
	 *            ドキュメントレコードID
	 * @param binderInfo
	 *            ワークフローバインダ情報
	 * @return チェック結果を含むJSONObject
	 */
	public static JSONObject checkProcessStartCondition(Binder binder, long recordId, WfProcessDefinitionSmartDB binderInfo) {
		// Returns match true when the document meets the binder's start filter conditions;
		// otherwise match is false, with the configured start message or the default not-match
		// text. Any exception is logged and reported as a match, so an error in the check does not
		// stop the process from being offered.
		try {
			boolean match = ProcessUtil.isStartableOnFilterConditions(binder, recordId, binderInfo);
			JSONObject json = new JSONObject();
			json.put("match", match);
			if (!match) {
				String message = binderInfo.getIndividualSmartDB().getStartMessage();
				if (StringUtils.isEmpty(message)) {
					// デフォルトメッセージ
					HibikiMessageTool tool = new HibikiMessageTool();
					message = tool.get("process.prop.binder.startCondition.message.notMatch", "Wf");
				}
				json.put("message", message);
			}
			return json;
		} catch (Exception e) {
			log.error("", e);
			JSONObject json = new JSONObject();
			json.put("match", true);
			return json;
		}
	}

	/**
	 * 現在の年を返します
	 * 
	 * @return 現在の年
	 */
	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * 期限日のHTMLを取得します.
	 * 本日より前の期限の場合は警告アイコン付きの日付、本日期限の場合は「本日（赤）」、明日期限の場合は「明日（黄色）」.
	 */
	public static String getDateLimitHtml(LocalDate date) {
		// Compares dates as yyyy/MM/dd strings in the request time zone, which orders correctly
		// because the format is fixed-width and zero-padded. Past deadlines get a warning icon
		// before the date; today and tomorrow are replaced by labels with red and yellow markers;
		// later dates are returned as plain text. Null gives an empty string.
		if (date == null)
			return "";
		String dateLimit = date.toString().replaceAll("-", "/");
		TimeZone timeZone = SessionValidator.getRequestTimeZone();
		String todayStr = DateUtil.serializeDate(new Date(), timeZone, "yyyy/MM/dd");
		// Tomorrow is found by adding one calendar day in the same time zone, so the ends of
		// months and years roll over correctly.
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrowStr = DateUtil.serializeDate(calendar.getTime(), timeZone, "yyyy/MM/dd");
		HibikiMessageTool text = new HibikiMessageTool();
		if (dateLimit.compareTo(todayStr) < 0) {
			return String.format("<img style='width:14px;height:14px;vertical-align: middle;' src='%s'>%s", ImageUtil.imageURL("workflow/icon_exclamation_solid"), dateLimit);
		}
		String color = null;
		if (todayStr.equals(dateLimit)) {
			dateLimit = text.get("working.list.iprocDateLimit.today.label", "BRD_ProcessList");
			color = "#FF0000";
		} else if (tomorrowStr.equals(dateLimit)) {
			dateLimit = text.get("working.list.iprocDateLimit.tomorrow.label", "BRD_ProcessList");
			color = "#FFCC00";
		}
		return color == null ? dateLimit : String.format("<span style='color:%s;'>●</span>%s", color, dateLimit);
	}

	/**
	 * プロセス優先度からHTMLを取得します.
	 */
	public static String getPriorityHtml(ProcessPriority priority) {
		// NORMAL returns the plain label. HIGHEST gets a filled red badge and HIGH a red outlined
		// one, both using the common width and rounding.
		if (ProcessPriority.NORMAL.equals(priority)) {
			return priority.getLabel();
		}
		String commonStyle = "display:inline-block;width:55px;border-radius:3px;text-align:center;";
		String style = null;
		if (ProcessPriority.HIGHEST.equals(priority)) {
			style = "color:white;background-color:red;";
		} else if (ProcessPriority.HIGH.equals(priority)) {
			style = "color:red;border:1px solid red;";
		}
		return String.format("<span style='%s%s'>%s</span>", commonStyle, style, priority.getLabel());
	}

	/**
	 * プロセス優先度のリストを返します.
	 * 
	 * @return プロセス優先度のリスト
	 */
	public static List<ProcessPriority> getProcessPriorities() {
		// A new mutable list in enum declaration order on every call.
		return Lists.newArrayList(ProcessPriority.values());
	}


	/**
	 * プロセス優先度に指定可能な選択項目を取得します。
	 * 
	 * @return 選択項目のリスト
	 * @throws Exception
	 */
	public static Collection<Choice> getOptionsForProcessPriority(long binderId, int itemId) throws Exception {
		// プロセス優先度に選択項目を設定できる選択項目型の項目の選択項目定義を取得
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		// Returns the item's selectable options in their sorted order when itemId names a choice
		// item in the binder's form; a missing binder or a non-choice item gives an empty list.
		if (binder != null) {
			// プロセス優先度に選択項目を設定している選択項目型の項目を取得
			FormItem item = binder.getSmartCabinet().getForm().findItem(itemId);
			if (item instanceof ChoiceItem) {
				return ((ChoiceItem) item).getSelectableSortedOptionMapList();
			}
		}
		return Lists.newArrayList();
	}

	/**
	 * Keeps option order through a linked map and skips disabled options. idMap maps an option id
	 * to a priority id; options with no entry get NORMAL, and the others get
	 * ProcessPriority.valueOf of their priority id.
	 */
	public static Map<Choice, ProcessPriority> getChoicePriorityMap(long binderId, int itemId, Map<Integer, Integer> idMap) throws Exception {
		Collection<Choice> options = getOptionsForProcessPriority(binderId, itemId);
		Map<Choice, ProcessPriority> map = Maps.newLinkedHashMap();
		for (Choice choice : options) {
			if (choice.isDisabled()) {
				// 利用禁止の選択肢は表示しない
				continue;
			}
			// 選択肢に割り当てられた、プロセス優先度に対応する選択肢IDの取得
			Integer priorityId = idMap.get(choice.getId());
			if (priorityId == null) {
				// 未設定の場合は「指定しない」
				map.put(choice, ProcessPriority.NORMAL);
			} else {
				map.put(choice, ProcessPriority.valueOf(priorityId));
			}
		}
		return map;
	}

	/**
	 * ログインアカウントで処理担当者の変更ができるかどうかを返す。
	 * 実行中プロセスが処理中で、変更の権限があり、待機中アクティビティが単純タスクの場合のみ変更できる。
	 * 
	 * @param process
	 * @return
	 * @throws RoleException
	 */
	public static boolean canChangePrincipal(WfStartedProcess process) throws RoleException {
		// Checks against the account of the current request.
		return canChangePrincipal(process, SessionValidator.getRequestAccount());
	}

	/**
	 * 指定したアカウントで処理担当者の変更ができるかどうかを返す。
	 * 
	 * @see #canChangePrincipal(WfStartedProcess)
	 * @param process
	 * @param account
	 * @return
	 * @throws RoleException
	 */
	public static boolean canChangePrincipal(WfStartedProcess process, Account account) throws RoleException {

		// Requires a non-null process in the WORKING state, change permission for the account, and
		// at least one waiting activity. Only the first waiting activity's type is then checked,
		// and it must be a simple task.
		if (process == null) {
			return false;
		} else if (process.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING) {
			return false;
		} else if (!ProcessAuthorityManager.canChangePrincipal(process, account)) {
			return false;
		}

		WfStartedProcessManager man = new WfStartedProcessManager();
		List<WfStartedActivity> activities = man.getStartedActivityInfo(Workflow.getSession(), process.getId().longValue(), WfStartedActivity.StartedActivityStatus.WAITING);

		if (activities.isEmpty()) {
			return false;
		}

		WfIndividualActivity individual = activities.get(0).getActivityDefinition().getIndividualActivity();
		return individual instanceof WfActivity_SimpleTask;
	}

	/**
	 * Collects each activity's diffs under its activity id; activities with no change history add
	 * no entries.
	 */
	public static Multimap<Long, PrincipalChangeDiffInfo> getPrincipalChangeDiff(WfStartedProcess process) {
		Multimap<Long, PrincipalChangeDiffInfo> map = ArrayListMultimap.create();
		new WfStartedProcessManager().getStartedActivityList(Workflow.getSession(), process.getId()).forEach(activity -> {
			map.putAll(activity.getId(), getPrincipalChangeDiff(activity));
		});
		return map;
	}

	/**
	 * Pairs each recorded change with the state it led to: the before-state of the next change, or
	 * the activity's current principals for the last change. Example: history [c1, c2] gives
	 * c1.before to c2.before, then c2.before to the current state.
	 */
	public static List<PrincipalChangeDiffInfo> getPrincipalChangeDiff(WfStartedActivity activity) {
		List<PrincipalChangeDiffInfo> result = Lists.newArrayList();
		List<PrincipalChangeInfo> changeInfoList = activity.getPrincipalChangeHistory();
		for (int i = 0; i < changeInfoList.size(); i++) {
			PrincipalChangeInfo changeInfo = changeInfoList.get(i);
			SortedMap<Integer, PrincipalAndProxy> before = changeInfo.getBefore();
			SortedMap<Integer, PrincipalAndProxy> after = null;
			if (changeInfoList.size() > i + 1) {
				after = changeInfoList.get(i + 1).getBefore();
			} else {
				after = activity.getPrincipalAndProxy();
			}
			result.add(new PrincipalChangeDiffInfo(activity, changeInfo, before, after));
		}
		return result;
	}

	/**
	 * 処理担当者ステップ名を取得します.
	 * 複数の処理担当者がいる場合は合議の種別を括弧書きで付けます.
	 * 
	 * @return ステップ名
	 */
	public static String getActivityStepName(ActivityStep step) {
		HibikiMessageTool tool = new HibikiMessageTool();
		StringBuilder title = new StringBuilder();
		// An operation type other than approve, sanction or confirm adds no label.
		switch (step.getOperationType()) {
		case APPROVE:
			title.append(tool.get("SanctionRoute.message.approval", "BRD_Sanction"));
			break;
		case SANCTION:
			title.append(tool.get("SanctionRoute.message.sanction", "BRD_Sanction"));
			break;
		case CONFIRM:
			title.append(tool.get("SanctionRoute.message.check", "BRD_Sanction"));
			break;
		default:
			break;
		}
		// The consent type is added in full-width parentheses only when the step has more than one
		// principal entry. Example: an approve step with two entries and AND consent gives the
		// approval label followed by the AND label in parentheses.
		if (step.getPpMap().size() > 1) {
			title.append("（");
			switch (step.getGroupConsentType()) {
			case AND:
				title.append(tool.get("activity.step.groupConsentType.AND", "Wf"));
				break;
			case OR:
				title.append(tool.get("activity.step.groupConsentType.OR", "Wf"));
				break;
			default:
				break;
			}
			title.append("）");
		}
		return title.toString();
	}
}
