/*
 * Defines four workflow statements that add to or replace either the principals or the proxies of
 * one numbered participant row of a simple-task activity. Each nested subclass fixes the element
 * name and answers isPrincipal and isUpdate, while the shared base does the work. load reads the
 * 1-based number attribute and the account value from XML, check validates the row against the
 * task's participant list at definition time, and handle edits the started activity's row at run
 * time. When principals change, a system default decides whether absence proxies of the new
 * principals are added, and whether those of the old ones are removed. appendChildNode writes back
 * the same element and attribute that load reads.
 */
package jp.co.fenritia.hibiki.workflow.action.statement;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDefinitionManager;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.PrincipalAndProxyDefinition;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * 担当者を設定します。
 * 
 */
public abstract class WfStatement_changeParticipants extends WfAbstractStatement {
	
	/** 番号の属性名 */
	private static final String ATTR_NUMBER = "number";
	
	/**
	 * 更新設定 
	 */
	enum SettingValue{
		/**
		 * 追加
		 */
		add,
		/**
		 * 置換
		 */
		replace,
		/**
		 * 何もしない
		 */
		none
	}
	
	/**
	 * Replaces the principals of the row: isPrincipal and isUpdate are both true.
	 */
	public static class UPDATE_PRINCIPAL extends WfStatement_changeParticipants{
		@Override
		public String getNodeName() {
			return "担当者変更";
		}
		
		@Override
		protected boolean isPrincipal() {
			return true;
		}
		
		@Override
		protected boolean isUpdate() {
			return true;
		}
	}
	
	/**
	 * Appends to the principals of the row without clearing the existing ones.
	 */
	public static class INSERT_PRINCIPAL extends WfStatement_changeParticipants{
		@Override
		public String getNodeName() {
			return "担当者追加";
		}
		
		@Override
		protected boolean isPrincipal() {
			return true;
		}
		
		@Override
		protected boolean isUpdate() {
			return false;
		}
	}
	
	/**
	 * Clears the proxies of the row and then sets the new accounts.
	 */
	public static class UPDATE_PROXY extends WfStatement_changeParticipants{
		@Override
		public String getNodeName() {
			return "代行者変更";
		}
		
		@Override
		protected boolean isPrincipal() {
			return false;
		}
		
		@Override
		protected boolean isUpdate() {
			return true;
		}
	}
	
	/**
	 * Appends accounts to the row's proxies, keeping the existing ones.
	 */
	public static class INSERT_PROXY extends WfStatement_changeParticipants{
		@Override
		public String getNodeName() {
			return "代行者追加";
		}
		
		@Override
		protected boolean isPrincipal() {
			return false;
		}
		
		@Override
		protected boolean isUpdate() {
			return false;
		}
	}

	/**
	 * These two flags pick the branch in handle and the message keys in toLocalizedDefinitionHtml;
	 * each subclass returns constants, so they never vary per instance.
	 */
	protected abstract boolean isPrincipal();
	protected abstract boolean isUpdate();
	
	/**
	 * Zero-based row index; it stays -1 until load or init sets it, and check rejects any negative
	 * value.
	 */
	private int rowNum = -1;
	public int getRowNum() {
		return rowNum;
	}
	
	/**
	 * The 1-based number as written in the XML attribute and shown in messages, e.g. rowNum 2
	 * gives 3.
	 */
	public int getNumber() {
		return rowNum + 1;
	}
	
	private WfAccountValue accounts = null;
	WfAccountValue getAccounts() {
		return accounts;
	}
	
	@Override
	abstract public String getNodeName();

	/**
	 * Sets the row and accounts directly instead of through load; rowNum here is zero-based, not
	 * the XML number.
	 */
	void init(int rowNum, WfAccountValue accounts){
		this.rowNum = rowNum;
		this.accounts = accounts;
	}

	@Override
	public void load(Node node) throws WfActionXmlParsingException {
		// The attribute holds the 1-based number, so subtracting 1 gives the index into the
		// participant list; number 1 maps to row 0.
		rowNum = (int)WfActionUtil.getLongAttributeValueStrictly(node, ATTR_NUMBER) - 1;
		Node child = WfActionUtil.getChildNodeStrictly(node);
		// The single child element is turned into the matching WfAccountValue subclass.
		accounts = WfActionUtil.createConcreteInstanace(child, WfAccountValue.class);
	}

	@Override
	public void check(WorkflowDefinitionContext context)
	throws ActionErrorException {
		// Rejects robot activities and the onClick and onEnd handlers before the participant list
		// is inspected.
		WfActionUtil.checkNotToUseInRobotActivity(context, this);
		WfActionUtil.checkNotToUseInSpecifiedEventHandler(context, this, "onClick");
		WfActionUtil.checkNotToUseInSpecifiedEventHandler(context, this, "onEnd");
		WfActivityDefinition<?> activityDef = context.getActivityDefinition();
		WfIndividualActivity ind = activityDef.getIndividualActivity();
		// Only simple tasks have a participant list, so any other activity type fails with an
		// IllegalStateException rather than an ActionErrorException.
		if(!(ind instanceof WfActivity_SimpleTask)){
			throw new IllegalStateException("Don't use " + this.getNodeName() + " in Task type activity !");
		}
		WfActivity_SimpleTask task = (WfActivity_SimpleTask) ind;
		List<PrincipalAndProxyDefinition> ppDefList = task.getParticipantList();
		// The account value is checked before the row, so its errors surface first.
		accounts.check(context);
		// The row is valid only when 0 <= rowNum < list size; for a task with 2 rows, number 3
		// (rowNum 2) falls through to the InvalidNumber error.
		if(rowNum >= 0 && ppDefList.size() > rowNum){
			return;
		}
		String key = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_changeParticipants-ERROR.InvalidNumber";
		throw new ActionErrorException(key, "Wf", getNumber());
	}
	
	@Override
	public void handle(WorkflowContext context) {
		WfStartedActivity activityIns = context.getStartedActivity();
		Map<Integer, PrincipalAndProxy> ppMap = activityIns.getPrincipalAndProxy();
		// The map is keyed by the zero-based row index.
		PrincipalAndProxy pp = ppMap.get(getRowNum());
		if(pp == null){
			// すでに担当者・代行者が空の行は存在できない。
			throw new IllegalStateException("The row number '" + getNumber() + "' does not exist!");
		}
		//担当者に設定された場合の、代行者の設定方法の取得。
		String key = "hibiki.workflow.event-handler.update-principal.update-proxy-action";
		// Starts as none, so a missing or unparseable setting leaves proxies untouched; valueOf
		// throws for any text other than add, replace and none, and that exception is logged and
		// ignored.
		SettingValue applyPrincipalProxy = SettingValue.none;
		try{
			applyPrincipalProxy = SettingValue.valueOf(Application.getHibikiApplication().getSystemDefault().getString(key, SettingValue.none.toString()));
		}catch (Exception e) {
			LogFactory.getLog(getClass()).error(String.format("Load default value %s has failed.", key), e);
		}
		
		if(isPrincipal()){//更新対象が担当者の場合。
			// oldPrincipals is the row's live list, and the replace case reads it for its old
			// proxies before it is cleared below, so the proxy step must run first.
			AccountList oldPrincipals = pp.getPrincipals();
			AccountList newPrincipals = getAccounts().getValue(context);
			switch (applyPrincipalProxy) {
			// add: the absence proxies of the new principals are appended to the row's proxies.
			case add:
				pp.getProxies().addAll(getProxies(newPrincipals));
				break;
			// replace: in update mode the absence proxies of the outgoing principals are removed
			// first, then those of the new principals are added; in insert mode the old principals
			// stay, so their proxies are kept. none matches no case and changes nothing.
			case replace:
				if(isUpdate()){
					pp.getProxies().removeAll(getProxies(oldPrincipals));
				}
				pp.getProxies().addAll(getProxies(newPrincipals));
				break;
			}
			
			// Update clears and then fills, so the row ends with exactly the new accounts; insert
			// appends and keeps the existing ones.
			if(isUpdate()){
				oldPrincipals.clear();
			}
			oldPrincipals.addAll(newPrincipals);
			
		} else {//更新対象が代行者の場合。
			// Proxies are edited directly on the row's list; this branch does no absence-proxy
			// lookup.
			AccountList list = pp.getProxies();
			if(isUpdate()){
				list.clear();
			}
			list.addAll(getAccounts().getValue(context));
		}
		// Rebuilds an array indexed by row key, so key n lands at index n; each key must lie in
		// 0..size-1 or the assignment throws ArrayIndexOutOfBoundsException.
		PrincipalAndProxy[] ppArray = new PrincipalAndProxy[ppMap.size()];
		for(Map.Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()){
			ppArray[entry.getKey()] = entry.getValue();
		}
		activityIns.setPrincipalAndProxy(ppArray); // ユーザが入力したPrincipalAndProxyのインスタンスを使う
	}
	
	/**
	 * 担当者のアカウントリストに対する代行先のアカウントリストを返します。
	 * @param principals 担当者のアカウントリスト
	 * @return 代行先のアカウントリスト
	 */
	private AccountList getProxies(AccountList principals){
		// Any failure of the absence-proxy lookup is logged and an empty list is returned, so
		// handle then adds or removes nothing instead of aborting.
		try {
			return WfAbsenceProxyDefinitionManager.getInstance().getAbsenceProxies(principals);
		} catch (Exception e) {
			LogFactory.getLog(getClass()).error("Get proxies has failed.", e);
		}
		return new AccountList();
	}

	@Override
	public String toLocalizedDefinitionHtml() {
		String pkey;
		// Picks the principal or proxy label and the update or insert body, then fills the body
		// with the label, the number literal and the accounts.
		if(isPrincipal()){
			pkey = "jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask.principalUser";
		} else {
			pkey = "jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask.proxyUser";
		}
		String principalOrProxy = Workflow.MESSAGE_TOOL.get(pkey, "Wf");
		String num = WfActionUtil.getWFActionLiteral(Integer.toString(this.getNumber()));
		String key;
		if(isUpdate()){
			key = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_changeParticipants-BODY.UPDATE";
		} else {
			key = "jp.co.fenritia.hibiki.workflow.action.statement.WfStatement_changeParticipants-BODY.INSERT";
		}
		return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key, principalOrProxy, num, accounts);
	}

	@Override
	public void appendChildNode(Node parent) {
		// Writes the element under its subclass's name with the 1-based number, matching what load
		// reads.
		Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
		WfActionUtil.appendAttributeToNode(myNode, ATTR_NUMBER, Integer.toString(getNumber()));
		WfActionUtil.appendChildNode(myNode, null, accounts);
	}
}
