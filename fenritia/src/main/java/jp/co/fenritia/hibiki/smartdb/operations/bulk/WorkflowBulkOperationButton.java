/*
 * Models one bulk-operation menu entry for a single workflow activity, built either from a
 * worklist row or from an activity definition plus process number and owner flag. Both data
 * constructors encode the owner kind, process number and activity definition id into a button id
 * of the form "Workflow_<principal|proxy>_<prcId>_<defActvId>", and the static parsers read those
 * same underscore-separated fields back. That id also feeds the list URL, the tab, group and CSS
 * keys in createBulkMenuButton, and the confirm URL of the single exec button. Records are
 * narrowed through an activity filter built from request parameters, and per-item permissions come
 * from the activity definition loaded by defActvId. Label lookups read the message tool, which the
 * two data constructors create.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.operations.struts.DisplayButton;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.DataFilterRecordActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPrincipalPermissions;
import jp.co.fenritia.hibiki.workflow.smartdb.WorklistDocumentBean;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.helper.DateDisplayFormat;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 * ワークフロー一括処理ボタン。
 */
public class WorkflowBulkOperationButton extends BulkOperationButton {
	/**
	 * Prefix for resource keys; createBulkMenuButton appends a tab id or the literal
	 * "Workflow.updateDate" to it.
	 */
	private static final String resourcePrefix = "bulkOperationButton.";
	/**
	 * Bundle name used for every message lookup here and returned by getBundle.
	 */
	private static final String bundle = "BRD_Operations";
	
	/**
	 * Second field of the button id; isMeOwner(String) maps "principal" back to true and "proxy"
	 * to false.
	 */
	public static final String BUTTON_ID_PRINCIPAL = "principal";
	public static final String BUTTON_ID_PROXY = "proxy";
	
	/**
	 * Created only in the two data constructors; read by getBulkOperationExecButtonList and
	 * createBulkMenuButton.
	 */
	HibikiMessageTool tool;
	
	private static final Log log = LogFactory.getLog(WorkflowBulkOperationButton.class);

	private int prcId; //ワークフロー=プロセス番号
	private String prcTitle;
	private long defActvId; // アクティビティID
	private String actvTitle;
	/**
	 * True when the user acts as principal. It picks the id field, the tab type and priority, and
	 * is sent as "true" or "false" in the confirm URL.
	 */
	private boolean isMeOwner;

	/**
	 * Activity class name text; activityIcon matches known class names as substrings of it.
	 */
	private String actvType;
	private Date updDate;
	
	/**
	 * The type must be set first, because both data constructors read it through getType() as the
	 * first id field.
	 */
	public WorkflowBulkOperationButton() {
		super();
		setType("Workflow");
	}
	
	/**
	 * Owner type 1 means principal and any other value means proxy. Example: owner type 2, process
	 * 12, activity 345 gives id "Workflow_proxy_12_345" and URL
	 * "BRDBulkOperation.do?func=listDiv&buttonId=Workflow_proxy_12_345".
	 */
	public WorkflowBulkOperationButton(WorklistDocumentBean bean) {
		this();
		tool = new HibikiMessageTool();
		setMeOwner(bean.getOwerType() == 1);
		
		String owner = (isMeOwner()) ? BUTTON_ID_PRINCIPAL : BUTTON_ID_PROXY;
		setId(getType() +"_"+ owner +"_"+ bean.getPrcNo() +"_"+ bean.getDefActvId());
		setUrl("BRDBulkOperation.do?func=listDiv&buttonId="+ getId());
		
		// The value is turned into text and parsed as an int, so a value outside int range throws
		// NumberFormatException here.
		setDefActvId(Integer.parseInt((String.valueOf(bean.getDefActvId()))));
		setActvTitle(bean.getActvTitle());
		setPrcId(Integer.parseInt((String.valueOf(bean.getPrcNo()))));
		setPrcTitle(bean.getPrcTitle());
		
		setActvType(bean.getActvType());
		setUpdDate(bean.getUpdDate());		
	}
	
	/**
	 * Process title, activity type and update date stay unset on this path.
	 */
	public WorkflowBulkOperationButton(WfActivityDefinition actDef, int prcId, boolean isMeOwner) {
		this();
		tool = new HibikiMessageTool();
		setDefActvId(actDef.getId());
		setActvTitle(actDef.getTitle());
		setPrcId(prcId);
		setMeOwner(isMeOwner);
		
		String owner = (isMeOwner()) ? BUTTON_ID_PRINCIPAL : BUTTON_ID_PROXY;
		// Reads the defActvId field, so setDefActvId above must run before the id is built.
		setId(getType() +"_"+ owner +"_"+ prcId +"_"+ defActvId);
		setUrl("BRDBulkOperation.do?func=listDiv&buttonId="+ getId());
	}


	public String getActvTitle() {
		return actvTitle;
	}

	public void setActvTitle(String actvTitle) {
		this.actvTitle = actvTitle;
	}

	public int getPrcId() {
		return prcId;
	}

	public void setPrcId(int prcId) {
		this.prcId = prcId;
	}

	public String getPrcTitle() {
		return prcTitle;
	}

	public void setPrcTitle(String prcTitle) {
		this.prcTitle = prcTitle;
	}

	public long getDefActvId() {
		return defActvId;
	}

	public void setDefActvId(long defActvId) {
		this.defActvId = defActvId;
	}

	public boolean isMeOwner() {
		return isMeOwner;
	}

	public void setMeOwner(boolean isMeOwner) {
		this.isMeOwner = isMeOwner;
	}

	public Date getUpdDate() {
		return updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	/**
	 * @see jp.co.fenritia.hibiki.smartdb.operations.bulk.BulkOperationButton#getBulkOperationFilterCondition(jp.co.fenritia.insuite.smartcab.HttpFormParameters, jp.co.fenritia.insuite.smartcab.SmartCabinet)
	 */
	public FormItemFilterCondition getBulkOperationFilterCondition(
			HttpFormParameters params, SmartCabinet cabinet) {
		
		
		FormItemFinder itemFinder = cabinet.getManager().getFormItemFinder();

		// The activity filter reads its settings from the request parameters; errors go into a
		// throwaway ActionMessages and are not reported.
		DataFilterRecordActivity actvFilter = new DataFilterRecordActivity(cabinet);
		FormItemFinderCriteria criteria = null;
    	// If the parameters do not parse, or the filter yields no condition, criteria stays null
    	// and null is returned, so no extra restriction is built here.
    	if ( actvFilter.parseHttpParameters(params, new ActionMessages(), false)) {
        	FormItemFilterCondition condition = 
        		actvFilter.getFormItemFinderWorkers( itemFinder, SessionValidator.getRequestSession(), cabinet);
        	if(condition != null) {
	            // Wraps the single filter condition in an AND criteria so it can be combined like
	            // other finder criteria.
	            criteria = itemFinder.createCriteria("AND");
	            criteria.addCondition(condition);
        	}
    	}
		
		return criteria;
	}

	
	/**
	 * Ignores params and always returns exactly one button; createBulkMenuButton passes null.
	 */
	public List<BulkOperationExecButton> getBulkOperationExecButtonList(HttpFormParameters params) {
		List<BulkOperationExecButton> btnList = new ArrayList<BulkOperationExecButton>();
		

		String format = "BRDBulkFireWorkflowEvent.do?func=bulkFireConfirm&prcId=%d&defActvId=%d&isMeOwner=%s";
		// Example: prcId 12, defActvId 345, principal gives
		// "BRDBulkFireWorkflowEvent.do?func=bulkFireConfirm&prcId=12&defActvId=345&isMeOwner=true".
		String url = String.format(format, prcId, defActvId, String.valueOf(isMeOwner()));

		BulkOperationExecButton o = new BulkOperationExecButton(this);
		o.setLabel(tool.get("operation.workflow.confirm.button.label", bundle));
		o.setUrl(url);
		
		btnList.add(o);

		return btnList;
	}	
	
	 public String getConfirmVelocityTemplateName() {
		 return "/template/smartdb/operations/bulk/workflow/bulkFireWorkflowEventConfirm.vm";
	 }
	 
	 
	 /**
	  * Checks only the first underscore-separated field, so "Workflow_principal_12_345" is true
	  * while any other type prefix is false.
	  */
	 public static boolean isWorkflowBulkOperation(String buttonId) {
		boolean result = false;
		String[] elms = StringUtils.split(buttonId,'_');
		result = StringUtils.equals(elms[0], "Workflow");
		
		return result;
	 }
	 
	 
	 /**
	  * Tri-state result: TRUE for "principal", FALSE for "proxy", null for any other second field.
	  */
	 public static Boolean isMeOwner(String buttonId) {
		Boolean result = null;

		String[] elms = StringUtils.split(buttonId,'_');
		if (elms[1].equals("principal")) {
			result = Boolean.TRUE;
		} else if(elms[1].equals("proxy")) {
			result = Boolean.FALSE;
		}
		
		return result;
	 }
	 

	 /**
	  * Reads the third field, e.g. 12 from "Workflow_principal_12_345"; a non-numeric field gives
	  * 0.
	  */
	 public static int getProcessNumber(String buttonId) {
		int result = 0;
		String[] elms = StringUtils.split(buttonId,'_');
		if(StringUtils.isNumeric(elms[2])) {
			result = Integer.valueOf(elms[2]);
		}
		return result;
	 }
	 
	 
	 /**
	  * Reads the fourth field, e.g. 345 from "Workflow_principal_12_345"; a non-numeric field
	  * gives 0.
	  */
	 public static long getDefActivityId(String buttonId) {
		long result = 0;
		String[] elms = StringUtils.split(buttonId,'_');
		if(StringUtils.isNumeric(elms[3])) {
			result = Long.valueOf(elms[3]);
		}
		return result;
	 }
	
	@Override
	public FormItemAccessControl getFormItemAccessControl(Binder binder, Account account)
			throws BinderException {
        // Loads the definition by defActvId from the thread-local Hibernate session.
        @SuppressWarnings("unchecked")
		WfActivityDefinition<?> act = 
        	(WfActivityDefinition<?>)Workflow.getThreadLocalHibernateSession().get(
        	WfActivityDefinition.class, defActvId);
        WfIndividualActivity ind = act.getIndividualActivity();
        // Only document-task activities carry per-item permissions; any other activity kind throws
        // ActionErrorException.
        if ( !(ind instanceof WfActivity_DocumentTask ) ) {
            throw new ActionErrorException("", "BRD");
        }
        WfActivity_DocumentTask task = (WfActivity_DocumentTask)ind;
		// The process number is parsed back from the id. It equals prcId because both constructors
		// build the id from the same value.
		return new WorkflowPrincipalPermissions(binder, getProcessNumber(getId()), task, account);
	}

	public String getBundle() {
		return bundle;
	}

	/**
	 * Example for id "Workflow_principal_12_345": tab id "Workflow_principal", tab label key
	 * "bulkOperationButton.Workflow_principal.label", parentId "Workflow_principal_12", CSS key
	 * "bulkOperationButton.Workflow_principal_12_345_activity.css".
	 */
	public DisplayButton createBulkMenuButton(HttpServletRequest request) {
		DisplayButton displayButton = new DisplayButton();
		String resourceKey = "bulkOperationButton."+getId();
		displayButton.type = getType();
		displayButton.tabType =  (isMeOwner() ) ? "principal" : "proxy";
		// Principal entries get tab priority 1 and proxy entries get 2.
		displayButton.tabPriority = (isMeOwner() ) ? 1f : 2f;
		String tabId = getType()+"_"+displayButton.tabType;
		displayButton.tabLabel = tool.get(resourcePrefix+tabId+".label",bundle);
		// Groups the buttons by process number, with the process title as the group label.
		displayButton.subGroupType = String.valueOf(getPrcId());
		displayButton.subGroupLabel = getPrcTitle();
		displayButton.parentId = tabId+"_"+getPrcId();
		displayButton.id = getId();
		displayButton.url = getUrl();
		displayButton.description = tool.get(resourcePrefix+"Workflow.updateDate",bundle)
				+" "+DateDisplayFormat.getDefault().format(3, getUpdDate());
		// The activity title is XML-escaped before use as the visible label.
		displayButton.label = new StringFormatter().escapeXml(getActvTitle(),36);
		displayButton.css = tool.get(resourceKey+"_activity.css",bundle);
		displayButton.execButtons = getBulkOperationExecButtonList(null);
		displayButton.img = activityIcon(getActvType());
		return displayButton;
	}

	/**
	 * Items may be edited during this bulk operation, but editing is not required.
	 */
	public boolean isCanEditItems() {
		return true;
	}

	public boolean isMustEditItems() {
		return false;
	}

	/**
	 * @return メニューに表示されるワークフローのアクティビティタイプIDを取得します。
	 */
	public String getActvType() {
		return actvType;
	}

	/**
	 * メニューに表示されるワークフローのアクティビティタイプIDを設定します。
	 * @param actvType: アクティビティタイプ
	 */
	public void setActvType(String actvType) {
		this.actvType = actvType;
	}

	/**
	 * アクティビティタイプIDでアイコンを取得します。
	 * null の時は ico_act_null のアイコンを返します。
	 * @param actvType アクティビティタイプID
	 */
	public String activityIcon(String actvType) {
		// Delegates with an empty suffix, so the result is just "workflow/" plus the icon name.
		return activityIcon(actvType, "");
	}
	
	/**
	 * アクティビティタイプIDでアイコンを取得します。
	 * null の時は ico_act_null のアイコンを返します。
	 * @param actvType アクティビティタイプID
	 * @param suffix アイコン名に付加する文字列（".gif" は除かれます）
	 */
	public String activityIcon(String actvType, String suffix) {
		String icon;
		// Substring checks run in order and the first match wins. DocumentApprovalTask and
		// SanctionRoute share the approval icon, and any other non-null type gets the generic
		// icon.
		if (actvType != null) {
			if (actvType.indexOf("WfActivity_Start") >= 0) {
				icon = "ico_act_start";
			} else if (actvType.indexOf("WfActivity_End") >= 0) {
				icon = "ico_act_end";
			} else if (actvType.indexOf("WfActivity_SimpleTask") >= 0) {
				icon = "ico_act_simtask";
			} else if (actvType.indexOf("WfActivity_SimpleRobot") >= 0) {
				icon = "ico_act_simrobot";
			} else if (actvType.indexOf("WfActivity_DocumentTask") >= 0) {
				icon = "ico_act_doctask";
			} else if (actvType.indexOf("WfActivity_CreateDocumentRobot") >= 0) {
				icon = "ico_act_docrobot";
			} else if (actvType.indexOf("WfActivity_DocumentApprovalTask") >= 0) {
				icon = "ico_act_apptask";
			} else if (actvType.indexOf("WfActivity_SubprocessRobot") >= 0) {
				icon = "ico_act_subprocess_robot";
			} else if (actvType.indexOf("WfActivity_SanctionRoute") >= 0) {
				icon = "ico_act_apptask";
			} else {
				icon = "ico_act_othtask";
			}
		} else {
			icon = "ico_act_null";
		}
		// Strips every ".gif" so the caller adds the extension. Example: type
		// "x.WfActivity_SimpleTask" with suffix "_on.gif" returns "workflow/ico_act_simtask_on".
		if (StringUtils.contains(suffix, ".gif")) {
			suffix = suffix.replace(".gif", "");
		}
		return "workflow/" + icon + suffix;
	}

	/**
	 * The menu label is the activity title.
	 */
	public String getLabel() {
		return getActvTitle();
	}

}

/* vim:set ts=4: */
