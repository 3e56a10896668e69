/*
 * Builds the HTML and inline script for a picker in which a user chooses roles, accounts and,
 * optionally, documents, with preset values. Callers configure it through chained setters that
 * return this, then call toString. toString renders placeholder spans, a right-aligned table of
 * select buttons, and one script per enabled selector that creates a Widget object and adds the
 * preset entries. A selector appears only when its name is non-empty, and the item selector also
 * needs binderIds. Selector mode 1 adds callbacks so that choosing a role clears the account
 * selector and choosing an account clears the role selector.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;

public class HtmlRoleAccountPicker implements Serializable{
	private static final long serialVersionUID = 1L;

	private String roleName;
	private String accountName;
	/**
	 * Holds the preset accounts; toString casts each entry to Account when it writes the account
	 * script.
	 */
	private final AccountList list = new AccountList();
	private List<Role> roleList = new ArrayList<Role>();
	private String itemName;
	private final List<String> itemNameList = new ArrayList<String>();
	private String binderIds;
	private String itemTypes;
	private String docPverPairs;

	private String roleGroup;

	private int selectorMode = 0;

	/**
	 * セレクタモードを取得する.
	 *
	 * @return セレクタモード
	 */
	public int getSelectorMode() {
		return selectorMode;
	}

	public String getRoleGroup() {
		return roleGroup;
	}

	public HtmlRoleAccountPicker setRoleGroup(String roleGroup) {
		this.roleGroup = roleGroup;
		return this;
	}

	/**
	 * セレクタモードを設定する。
	 * 0:複数選択(デフォルト)
	 * 1:単一選択。最大値は1、最小値は0
	 * @param selectorMode セレクタモード
	 * @return HtmlRoleAccountPicker
	 */
	public HtmlRoleAccountPicker setSelectorMode(int selectorMode)
	{
		this.selectorMode = selectorMode;
		// Only mode 1 changes the limits; any other value leaves maxSelected and minSelected as
		// they were. A later setMaxSelected or setMinSelected call overrides these values, so call
		// order decides the final limits.
		if(selectorMode == 1){
			this.maxSelected = 1;
			this.minSelected = 0;
		}
		return this;
	}

	/**
	 * 【デフォルトコンストラクタ】
	 */
	public HtmlRoleAccountPicker(){}

	/**
	 * Ignores this instance's settings and returns a new picker built only from the three names.
	 */
	public HtmlRoleAccountPicker createRoleAccountPicker(String roleName, String accountName, String itemName) {
		HtmlRoleAccountPicker p = new HtmlRoleAccountPicker(roleName, accountName, itemName);
		return p;
	}

	/**
	 * 【コンストラクタ】
	 * @param roleName
	 * @param accountName
	 * @param itemName
	 */
	public HtmlRoleAccountPicker(String roleName, String accountName, String itemName) {
		this.roleName = roleName;
		this.accountName = accountName;
		this.itemName = itemName;

	}

	public String getRolePickerName(){
		return this.roleName;
	}

	public String getAccountPickerName(){
		return this.accountName;
	}

	public HtmlRoleAccountPicker addAccount(int accountId) {
		list.add(accountId);
		return this;
	}

	public HtmlRoleAccountPicker addRole(Role role) {
		roleList.add(role);
		return this;
	}

	public HtmlRoleAccountPicker setAccount(Account account) {
		list.clear();
		list.add(account);
		return this;
	}

	public HtmlRoleAccountPicker setAccount(int accountId) {
		list.clear();
		list.add(accountId);
		return this;
	}

	/**
	 * 複数のaccountを設定する.
	 * @param accounts
	 * @return HtmlRoleAccountPicker
	 */
	public HtmlRoleAccountPicker setAccounts(AccountList accounts) {
		// A null argument keeps the current accounts instead of clearing them.
		if ( accounts != null ){
			list.clear();
			list.addAll(accounts);
		}
		return this;
	}

	public HtmlRoleAccountPicker setRoles(List<Role> roles) {
		// A null argument keeps the current roles. Otherwise the field is replaced by the caller's
		// list, so later addRole calls add to that same list.
		if ( roles != null ){
			roleList.clear();
			roleList = roles;
		}
		return this;
	}

	/**
	 * The array must not be null, because the for-each loop dereferences it.
	 */
	public HtmlRoleAccountPicker setAccounts(int[] accountIds) {
		list.clear();
		for (int accountId : accountIds) {
			list.add(accountId);
		}
		return this;
	}

	public HtmlRoleAccountPicker setAccount(String account) {
		if ( !StringUtils.isBlank(account) ){
			// Only an all-digit string replaces the accounts: "12" leaves just account 12, while
			// "abc" or "-3" leave the list unchanged because isNumeric rejects the minus sign. A
			// digit string beyond int range makes Integer.valueOf throw NumberFormatException
			// after the list has already been cleared.
			if ( StringUtils.isNumeric(account) ){
				list.clear();
				int accountId = Integer.valueOf(account);
				list.add(accountId);
			}
		}
		return this;
	}

	public HtmlRoleAccountPicker setRole(String role) {
		if ( !StringUtils.isBlank(role) ){
			// This is the reverse test: only a non-numeric string is parsed by
			// RoleManager.fromString, and its result replaces the roles. Blank or all-digit
			// strings change nothing.
			if ( !StringUtils.isNumeric(role) ){
				roleList = RoleManager.fromString(role);
			}
		}
		return this;
	}

	public HtmlRoleAccountPicker setItemNames(List<String> names) {
		if ( names != null) {
			this.itemNameList.clear();
			this.itemNameList.addAll(names);
		}
		return this;
	}

	public AccountList getValues() {
		return list;
	}

	/**
	 * A null href becomes "#". The label is looked up in the "Wf" bundle and padded with one space
	 * on each side.
	 */
	private static HtmlAnchorElement getHtmlButton(String href, String onclick, String label) {
		HibikiMessageTool messages = new HibikiMessageTool();
		HtmlAnchorElement e = new HtmlAnchorElement();
		if ( href == null ) {
			href = "#";
		}
		e.setHref(href);
		e.setOnclick(onclick);
		e.setCSSClass("BtnLinkDetailsSelect  BtnDetailsSelect");
		e.setLabel(" " + messages.get(label, "Wf") + " ");
		return e;
	}


	@Override
	public String toString() {
		new StringFormatter();
		StringBuilder sb = new StringBuilder();
		sb.append("<div class='AccountListPicker'>");

		// 空のspanを3つ(role,account,item)作成しておく.
		if (roleName != null && roleName.length() > 0) {
			sb.append("<span id='");
			sb.append(roleName);
			sb.append("'></span>");
		}
		if (accountName != null && accountName.length() > 0) {
			sb.append("<span id='");
			sb.append(accountName);
			sb.append("'></span>");
		}
		boolean showItemSelector = !StringUtils.isEmpty(itemName) && !StringUtils.isEmpty(binderIds);
		if (showItemSelector) {
			sb.append("<span id='");
			sb.append(itemName);
			sb.append("'>");
			sb.append("</span>");
		}

		String roleJsName = "";
		String accountJsName = "";
		String itemJsName = "";

		sb.append("<table align='right' width='100px' cellpadding='0' cellspacing='0' >");
		if (showItemSelector) {
			// 文書ピッカーボタンを出力
			sb.append("<tr><td nowrap='nowrap'>");
			// Instance names come from the picker name's hash code, so a name "a" (hash 97) gives
			// itemSelectorInstance_97. The onclick text refers to this global, which the script
			// further down defines.
			itemJsName = "itemSelectorInstance_"+Math.abs(itemName.hashCode());
			sb.append(
					getHtmlButton("#",
							itemJsName + ".openSelectorPopup('" + binderIds + "','" + itemTypes + "','" + docPverPairs + "')",
							"button.select.item"));
			sb.append("</td></tr>");

		}

		if (roleName != null && roleName.length() > 0) {
			// ロールピッカーボタンを出力
			sb.append("<tr><td nowrap='nowrap'>");
			roleJsName = "roleSelectorInstance_"+Math.abs(roleName.hashCode());
			// The role popup receives selectorMode and roleGroup; the account popup below receives
			// selectorType and then the maximum and minimum selection counts.
			sb.append(
					getHtmlButton("#", roleJsName + ".openSelectorPopup("+selectorMode+",\""+roleGroup+"\")", "button.select.role"));
			sb.append("</td></tr>");
		}

		if (accountName != null && accountName.length() > 0) {
			// アカウントピッカーを出力
			sb.append("<tr><td nowrap='nowrap'>");
			accountJsName = "accountSelectorInstance_"+Math.abs(accountName.hashCode());
			sb.append(
					getHtmlButton("#",
							accountJsName + ".openSelectorPopup("+selectorType+","+maxSelected+","+minSelected+")",
							"button.select.account"));
			sb.append("</td></tr>");
		}


		sb.append("</table>");
		sb.append("</div>");


		// Each script reuses the global variable s and copies it into the instance name that the
		// button calls. This way each button keeps its own selector after later scripts reassign
		// s.
		if (roleName != null && roleName.length() > 0) {
			sb.append("<script>var s = new Widget.RoleSelector('");
			sb.append(roleName);
			sb.append("'); var ");
			sb.append(roleJsName);
			sb.append(" = s;");
			for (Role element : roleList) {
				// The role's full class name is both the value that is kept and the message key
				// for its "Wf" label.
				String role = element.getClass().getName();
				String roleName = Workflow.MESSAGE_TOOL.get(role, "Wf");
				// 表示するときはロールの表示名を表示させる.
				// 値として保持させるときはロールのキーを保持させる.
				sb.append("s.add(");
				sb.append("'" + role + "'");
				sb.append(",");
				sb.append("'" + StringFormatter.escapeJSString(roleName) + "'");
				sb.append(");");
			}
			sb.append("</script>");
		}

		if (accountName != null && accountName.length() > 0) {
			sb.append("<script>var s = new Widget.AccountSelector('");
			sb.append(accountName);
			sb.append("'); var ");
			sb.append(accountJsName);
			sb.append(" = s;");
			for (Object entry : list) {
				// Each preset account is written as id, JS-escaped name, type and status, in this
				// argument order.
				Account element = (Account) entry;
				sb.append("s.add(");
				sb.append(element.getId());
				sb.append(",'");
				sb.append(StringFormatter.escapeJSString(element.getName()));
				sb.append("',");
				sb.append(element.getType());
				sb.append(",");
				sb.append(element.getStatus());
				sb.append(");");
			}
			sb.append("</script>");
		}

		if (showItemSelector) {
			sb.append("<script>var s = new Widget.ItemSelector('");
			sb.append(itemName);
			sb.append("','").append(binderIds).append("');");
			sb.append(" var ");
			sb.append(itemJsName);
			sb.append(" = s;");

			// The item entries are the names from setItemNames, each JS-escaped.
			for (String item : this.itemNameList) {
				sb.append("s.add('");
				sb.append(StringFormatter.escapeJSString(item));
				sb.append("');");
			}
			sb.append("</script>");
		}

		if(selectorMode == 1){
			sb.append(singleModeCallback());
		}

		return sb.toString();
	}

	/**
	 * Passed unchanged as the first argument of the account popup; the default is 0.
	 */
	private int selectorType = 0;

	/**
	 * 組織・個人ピッカーの表示種別を設定する.
	 *
	 * @param type
	 * @return 組織・個人ピッカー
	 */
	public HtmlRoleAccountPicker setSelectorType(int type) {
		this.selectorType = type;
		return this;
	}


	/**
	 * Both limits default to 0 and follow selectorType in the account popup call.
	 */
	private int minSelected = 0;
	public HtmlRoleAccountPicker setMinSelected(int min) {
		this.minSelected = min;
		return this;
	}

	private int maxSelected = 0;
	public HtmlRoleAccountPicker setMaxSelected(int max) {
		this.maxSelected = max;
		return this;
	}

	/**
	 * Defines global handler functions that first call the widget's default handler and then clear
	 * the other selector. Choosing a role empties the account selector, and choosing an account
	 * empties the role selector. The item handler only forwards to its default. toString appends
	 * this only in mode 1.
	 */
	public String singleModeCallback(){

		StringBuilder sb = new StringBuilder();

		sb.append("<script language='JavaScript'>");
		sb.append("function catchRoleSelectorEvent(selector, event, element){");
		sb.append("Widget.RoleSelector.catchSelectorEvent(selector,event,element);");
		sb.append(" var target = new Widget.AccountSelector('"+accountName+"');");
		sb.append("target.clear(); ");
		sb.append("}");

		sb.append("\nfunction catchAccountSelectorEvent(selector, event, element){");
		sb.append("Widget.AccountSelector.catchSelectorEvent(selector,event,element);");
		sb.append(" var target = new Widget.RoleSelector('"+roleName+"');");
		sb.append("target.clear(); ");
		sb.append("}");


		sb.append("\nfunction catchItemSelectorEvent(selector, event, items){");
		sb.append(" Widget.ItemSelector.catchSelectorEvent(selector, event, items);");
		sb.append("}");
		sb.append("</script>");

		return sb.toString();
	}


	/**
	 * ピッカーに関する定数を定義するjsを取得する.
	 *
	 * @return 定数を定義するjs
	 */
	public String jsIncludeConstants() {
		// Returns JavaScript without a script tag that sets the caption of the role selector's
		// delete button. msgTool is built when the picker is constructed, using the request locale
		// known at that time.
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Widget.RoleSelector.prototype.captionButtonDelete = '%s';\n", msgTool.get("button.delete")));
		return sb.toString();
	}

	/** メッセージ取得用 */
	private final HibikiMessageTool msgTool = new HibikiMessageTool(SessionValidator.getRequestLocale());

	public String getItemTypes() {
		return itemTypes;
	}

	public HtmlRoleAccountPicker setItemTypes(String itemTypes) {
		this.itemTypes = itemTypes;
		return this;
	}

	public String getBinderIds() {
		return binderIds;
	}

	/**
	 * Also decides whether the item selector is shown: toString renders it only when both
	 * binderIds and itemName are non-empty. The value is inserted as is into the onclick text and
	 * the ItemSelector constructor.
	 */
	public HtmlRoleAccountPicker setBinderIds(String binderIds) {
		this.binderIds = binderIds;
		return this;
	}

	public String getDocPverPairs() {
		return docPverPairs;
	}

	/**
	 * Passed as the third argument of the item popup, after binderIds and itemTypes.
	 */
	public HtmlRoleAccountPicker setDocPverPairs(String docPair) {
		this.docPverPairs = docPair;
		return this;
	}

}
