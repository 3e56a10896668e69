package jp.co.fenritia.insuite.common.form;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.math.NumberUtils;

/**
 * An account picker: the accounts chosen (posted as the values of the parameter NAME) and a
 * button that opens the account selector, drawn by the script widget Widget.AccountSelector.
 */
public class HtmlAccountListPicker {

	private final String name;
	private final AccountList accounts = new AccountList();
	private int selectorType;
	private int maxSelected;
	private Integer displayType;

	public HtmlAccountListPicker(String name) {
		this.name = name;
	}

	/**
	 * Takes the accounts of the request parameter of the picker's name.
	 */
	public void setValues(HttpServletRequest request) {
		accounts.clear();
		String[] ids = request.getParameterValues(name);
		if (ids != null) {
			for (String id : ids) {
				accounts.add(NumberUtils.toInt(id));
			}
		}
	}

	public AccountList getValues() {
		return accounts;
	}

	public HtmlAccountListPicker addAccount(int accountId) {
		accounts.add(accountId);
		return this;
	}

	/**
	 * What the selector offers (0 users and groups, 1 users only, 2 groups only).
	 */
	public void setSelectorType(int selectorType) {
		this.selectorType = selectorType;
	}

	/**
	 * How many accounts may be chosen; 0 for any number.
	 */
	public void setMaxSelected(int maxSelected) {
		this.maxSelected = maxSelected;
	}

	public void setDisplayType(Integer displayType) {
		this.displayType = displayType;
	}

	private String getJsName() {
		return "accountSelectorInstance_" + Math.abs(name.hashCode());
	}

	public String getClearJS() {
		return "new Widget.AccountSelector('" + StringFormatter.escapeJSString(name) + "').clear();\n";
	}

	@Override
	public String toString() {
		String jsName = getJsName();
		StringBuilder sb = new StringBuilder("<div class='AccountListPicker'><span");
		HtmlAnchorElement.appendAttribute(sb, "id", name);
		sb.append("></span><table align='right' cellpadding='0' cellspacing='0'><tr><td nowrap='nowrap'>");
		sb.append(HtmlAnchorElement.getHibikiButton("#",
				jsName + ".openSelectorPopup(" + selectorType + "," + maxSelected + ",0);return false;", "button.select.account"));
		sb.append("</td></tr></table></div><script>var s = new Widget.AccountSelector('")
				.append(StringFormatter.escapeJSString(name)).append("'); var ").append(jsName).append(" = s;");
		if (displayType != null) {
			sb.append("s.displayType = ").append(displayType).append(';');
		}
		Locale locale = SessionValidator.getRequestLocale();
		for (Account a : accounts.getObjectList()) {
			sb.append("s.add(").append(a.getId()).append(",'").append(StringFormatter.escapeJSString(a.getName(locale)))
					.append("',").append(a.getType()).append(',').append(a.getStatus()).append(");");
		}
		return sb.append("</script>").toString();
	}
}
