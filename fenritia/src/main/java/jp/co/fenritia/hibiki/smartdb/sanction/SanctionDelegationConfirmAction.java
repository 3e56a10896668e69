/*
 * Builds the confirmation screen listing the delegations the request account receives in the
 * active generation. confirm sets the audit operation and stores the list from buildEntrust. That
 * method reads the delegation hierarchy and per-group headers from the delegation manager. Each
 * delegation becomes an Entrust with its update date, level name, group HTML, principal links, and
 * one Pattern per detail holding the full route name and period. beforeDispatch does nothing, so
 * this action performs no permission check of its own. The lazily created htmlHelper field is
 * shared by every call on the same action instance.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegInfoHead;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegation;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionDelegationHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.toolbox.html.HibikiVm;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 委任情報確認画面のコントローラーです。
 * 
 *
 */
public class SanctionDelegationConfirmAction extends SanctionAction {
	
	/**
	 * アクション名
	 */
	private static final String
		ACTION_NAME_CONFIRM = "confirm",
		ACTION_NAME_RESULT = "result";

	/**
	 * 世代表示・非表示のデフォルト設定
	 */
	private static final String
		DEFAULT_ISGENERATIONVISIBLE = "hibiki.sanction.delegation.isGenerationVisible";
	
	/* (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction
	 * #defaultFunctionName()
	 */
	
	private HibikiVm htmlHelper;
	
	public String defaultFunctionName() {
		// Names confirm as the default function name, even though confirm forwards to the result
		// view.
		return ACTION_NAME_CONFIRM;
	}

	/* (non-Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction
	 * #beforeDispatch(
	 *     org.apache.struts.action.ActionMapping, 
	 *     org.apache.struts.action.ActionForm, 
	 *     javax.servlet.http.HttpServletRequest, 
	 *     javax.servlet.http.HttpServletResponse,  
	 *     java.lang.String
	 * )
	 */
	@Override
	protected void beforeDispatch(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, String methodName) {}

	/**
	 * connect 委任情報確認画面表示
	 * @param mapping ActionMapping
	 * @param actionForm ActionForm
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return ActionForward
	 */	
	public ActionForward confirm(
			ActionMapping mapping, 
			ActionForm actionForm, 
			HttpServletRequest request, 
			HttpServletResponse response) {
		
		Account requestAccount = SessionValidator.getRequestAccount();
		AccountGenerationManager manager = 
			Sanction.getInstance().getAccountGenerationManager();
		
		//有効な世代IDを使用
		int generationId = manager.getActiveAccountGenerationId();
		
		try {
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanDelegConfirm", "SAN");
				
				request.setAttribute("isGenerationVisible", false);
				
				// Runs before selectedGeneration is set, so if buildEntrust throws a
				// SanctionException, neither attribute reaches the view.
				request.setAttribute("entrustList", buildEntrust(requestAccount, generationId));
				
				request.setAttribute(
						"selectedGeneration", 
						manager.getAccountGeneration(generationId));
				
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
				
		} catch (SanctionException e) {
			//委任情報取得のエラー
			e.setObjectType("delegationconfirm");
			e.setOperationType(3);
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
		}
		// Forwards to the result view even when a SanctionException was audited above.
		return mapping.findForward(ACTION_NAME_RESULT);
	}
	

	/**
	 * Formats a delegation period from two date strings. Any non-null date must be at least ten
	 * characters long, because its first ten are taken.
	 */
	private String genPeriod(String startDate, String endDate) {
		String period = null;
		HibikiMessageTool tool = new HibikiMessageTool();
		if (startDate == null && endDate == null) {
			period = tool.get("Sanction.Delegation.message.period.null", "BRD_Sanction");
		}
		// Reached when at least one date is set, or when the both-null message came back null. A
		// missing date becomes an empty string. For example, "2014-01-01 09:00:00" is cut to
		// "2014-01-01", then shown as "2014/01/01". replaceAll changes every dash in the whole
		// message, not only those in the dates.
		if (period == null) {
			period = tool.get("Sanction.Delegation.message.period", "BRD_Sanction",
				startDate == null ? "" : startDate.substring(0,10),
				endDate == null ? "" : endDate.substring(0,10));
			period = period.replaceAll("-", "/");
				}
		return period;
	}
	
	
	/**
	 * Throws SanctionException from the manager. getDelegIn fills both the hierarchy and the
	 * headers map, which is keyed by group id, and both must be filled before the loop reads them.
	 */
	private List<Entrust> buildEntrust(Account account, 
			int generationId) throws SanctionException {
		
		//委任情報マネージャー
		SanctionDelegationManager sdManager = 
			Sanction.getInstance().getSanctionDelegManager();

		
		/*
		 * DBから取得した「委任関係」と「委任パターン」を、システムからの呼び出しで利用しやすいようHashMapオブジェクトに変換して返すクラス
		 */
		SanctionDelegationHierarchy hierarchy = 
			new SanctionDelegationHierarchy();
		
		//[委任していた(受け取っている)]関係の高速アクセステーブル
		Map<Integer, SanctionDelegInfoHead> headers = 
			new HashMap<Integer, SanctionDelegInfoHead>();
		
		//委任パターン情報取得
		sdManager.getDelegIn(account.getId(), generationId, hierarchy, headers);
		// A null delegation list means the account receives nothing, and an empty list is
		// returned.
		if (hierarchy.getDelegs() == null) {
			//委任関係が無いとき
			return new ArrayList<Entrust>();
		}
		
		// Keyed by delegation id and used only to find each detail's start and end dates.
		Map<Long, SanctionDelegation> delegMap = sdManager.getDelegationMap(account.getId(), 0);
		
		List<Entrust> entrustList = new ArrayList<Entrust>();
		
		for (SanctionDelegation delegation : hierarchy.getDelegs()) {
			Entrust entrust = new Entrust();
			int gid = delegation.getGroup().getId();
			// Takes the first ten characters of the update date and turns dashes into slashes, so
			// "2014-01-01 12:00" becomes "2014/01/01".
			entrust.lastUpdate = delegation.getUpdDate().substring(0,10);
			entrust.lastUpdate = entrust.lastUpdate.replace('-', '/');
			// Uses the header for the delegation's group. If no level in that header matches, the
			// level name is empty.
			entrust.level = getLevelName(headers.get(gid), delegation.getLevelId());
			entrust.group = getGroupName(delegation.getGroup());

			/*
			 * パターン別代表者権限行使委任 本人名表示対応
			 */
			SanctionDelegInfoHead header = headers.get(gid);
			// Every principal link, including the last one, is followed by "&nbsp;".
			StringBuilder principalsHtml = new StringBuilder();
			
			// Requires a header for every delegated group. Each principal gets an account link
			// followed by a non-breaking space.
			for (Account principal : header.getPp().getPrincipals().getObjectList()) {
				principalsHtml.append(getAccountNameLink(principal));
				principalsHtml.append("&nbsp;");
			}
			entrust.principal = principalsHtml.toString();
			
			for (SanctionDelegDetail detail : delegation.getDetails()) {

				// The name is built from the whole parent chain first and then escaped once as a
				// whole.
				String patternName = StringFormatter.escapeXml(getPatternName(hierarchy.getRoutes(),	detail.getRouteId(), null));
				SanctionDelegation deleg = delegMap.get(detail.getDelegId());
				// If no delegation matches the detail's delegId, the period is an empty string.
				String period = deleg != null ? genPeriod(deleg.getDelegStart(),deleg.getDelegEnd()):"";
				entrust.patternList.add(new Pattern(detail.getRouteId(), patternName,period));
			}
			entrustList.add(entrust);
		}
		return entrustList;
	}
	
	/**
	 * Walks up the parent chain, wrapping the name built so far in parentheses after each
	 * ancestor's title. For example, route 3 "C" with parent 2 "B", whose parent is 1 "A" with
	 * parent 0, gives "A(B(C))". A parent id of zero or less stops the walk, and every id in the
	 * chain must be present in routes.
	 */
	private String getPatternName(Map<Long, SanctionRoute> routes, long routeId, String title) {
		SanctionRoute route = routes.get(routeId);
		String thisTitle = route.getRouteTitle();
		
		if (title != null) {
			thisTitle = thisTitle.concat("(").concat(title).concat(")");
		}
		
		if (route.getParentId() > 0) {
			return getPatternName(routes, route.getParentId(), thisTitle);
		}
		
		return thisTitle;
		
	}
	
	/**
	 * 本人画面へのリンクを出力します。
	 * 
	 * @param account
	 * @return
	 */
	private String getAccountNameLink(Account account) {
		// The helper is created on first use and then reused.
		htmlHelper = (htmlHelper == null)?new HibikiVm():htmlHelper;
		
		// Active accounts get the strict link form, and every other status gets the plain link.
		if (account.getStatus() == Acct.STATUS_ACTIVE) {
			return htmlHelper.accountNameLinkStrict(account);
		}
		return htmlHelper.accountNameLink(account);
	}
	
	/**
	 * 所属アイコンを出力します。
	 * 
	 * @param account
	 * @return
	 */
	private String getGroupName(Account account) {
		htmlHelper = (htmlHelper == null)?new HibikiVm():htmlHelper;
		// The icon HTML is joined unescaped, and only the account name is XML-escaped.
		return  htmlHelper.accountIcon(account).concat(StringFormatter.escapeXml(account.getName()));
	}
	
	private String getLevelName(SanctionDelegInfoHead header, long levelId) {
		// Linear search that returns the first level whose id matches.
		for (SanctionLevel level : header.getLevels()) {
			if (level.getLevelId() == levelId) {
				return level.getLevelTitle();
			}
		}
		return "";
	}
	
	/**
	 * public class Entrust
	 * 一人の委譲者に対して、各パターンの委譲先を保持するクラスです。
	 *
	 *
	 */
	public static class Entrust {
		/**
		 * buildEntrust writes these fields directly. Outside code sees them only through the
		 * getters.
		 */
		private String lastUpdate; // 最終更新日 2014/01/01
		private String level; // 承認段階名
		private String group; // 委譲先アイコン＋委譲先名
		private String principal; // 本人
		/**
		 * Holds one Pattern per delegation detail, in detail order.
		 */
		private List<Pattern> patternList = new ArrayList<Pattern>();
		
		public String getLastUpdate() {
			return lastUpdate;
		}
		
		public String getLevel() {
			return level;
		}
		
		public String getPrincipal() {
			return principal;
		}
		
		public List<Pattern> getPatternList() {
			return patternList;
		}
		
		public String getGroup() {
			return group;
		}
		
	}
	
	/**
	 * public class Pattern
	 * 委譲パターンです。
	 *
	 *
	 */
	public static class Pattern {
		private long patternId; 
		private String patternName; // パターン名
		private String period; // 委譲期間
		
		/**
		 * patternId holds the route id of the detail. All three values are set once here and have
		 * no setters.
		 */
		public Pattern(long patternId, String name,String period) {
			super();
			this.patternId = patternId;
			this.patternName = name;
			this.period = period;
		}
		public long getPatternId() {
			return this.patternId;
		}
		public String getPatternName() {
			return this.patternName;
		}
		public String getPeriod() {
			return this.period;
		}
		
	}
}
