/*
 * Renders a horizontal tab menu as one HTML table row built from the menu's items, showing only
 * the items whose required permission passes for the current request account. One item can be
 * marked as selected, either by passing the item itself or by looking it up by menu id, and
 * toString compares each item to it with equals. addQueryDataToMenuItem rewrites an item's stored
 * link before rendering. includingChangeFocusJavaScript emits a browser function that finds tab
 * cells and links by the menuback_ and menulink_ id prefixes that appendMenu writes.
 */
package jp.co.fenritia.hibiki.toolbox.widgets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.toolbox.html.BasicTool;
import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.common.menu.MenuItem;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TopMenu extends BasicTool {

	private MenuItem selectedItem;

	private Menu menu;

	public MenuItem getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(MenuItem selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * Scans the items in list order and keeps the first one whose menu id equals itemId. If
	 * nothing matches, the previous selection is left in place rather than cleared.
	 */
	public void setSelectedItem(String itemId) {
		for (MenuItem item : menu.getList()) {

			if (StringUtils.equals(item.getMenuId(), itemId)) {
				selectedItem = item;
				break;
			}
		}
	}

	/**
	 * Returns the first item whose menu id equals menuId, or null when there is none.
	 * StringUtils.equals treats two nulls as equal, so a null id matches an item that has no id.
	 */
	public MenuItem getMenuItem(String menuId) {
		for (MenuItem item : menu.getList()) {

			if (StringUtils.equals(item.getMenuId(), menuId)) {
				return item;
			}
		}
		return null;
	}

	public TopMenu(Session session, Menu menu) throws Exception {
		super(session);
		this.menu = menu;
	}

	/**
	 * The generated function only takes the current tab from a class lookup when exactly one
	 * element has that class. The new tab is then found by prefixing menuId with menuback_ or
	 * menulink_.
	 */
	public String includingChangeFocusJavaScript() {

		StringBuilder sb = new StringBuilder();
		sb.append("<script language=\"JavaScript\"><!--\n");
		sb.append("// assure include prototype.js (>= 1.4)\n");
		sb.append("function changeFocus(menuId) {\n");
		sb.append("var focusElement;\n");
		sb.append("var focused;\n");
		sb.append("// unfocus background element\n");
		sb.append("focused = document.getElementsByClassName('TabOn');\n");
		sb.append("if (focused.length == 1) {\n");
		sb.append("focusElement = focused[0];\n");
		sb.append("}\n");
		sb.append("focusElement.setAttribute('class', 'TabOff');\n");
		sb.append("// focus new background element\n");
		sb.append("focusElement = document.getElementById('menuback_'+menuId);\n");
		sb.append("focusElement.setAttribute('class', 'TabOn');\n");
		sb.append("// unfocus link element\n");
		sb.append("focused = document.getElementsByClassName('TabOnLink');\n");
		sb.append("if (focused.length == 1) {\n");
		sb.append("focusElement = focused[0];\n");
		sb.append("}\n");
		sb.append("focusElement.setAttribute('class', 'TabOffLink');\n");
		sb.append("// focus new link element\n");
		sb.append("focusElement = document.getElementById('menulink_'+menuId);\n");
		sb.append("focusElement.setAttribute('class', 'TabOnLink');\n");
		sb.append("}\n");
		sb.append("//--></script>\n");

		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// An empty menu produces an empty string, with no wrapper markup and no script tag.
		if (!menu.getList().isEmpty()) {

			sb.append("<div class=\"DivUsual\">");
			sb.append("<div class='tabmenu_area'>");
			// The unified-ui system default is on unless set otherwise, and it adds the
			// unifiedTabMenu class to the table.
			if (Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.unified-ui", true)) {
				sb.append("<table id='TopMenu' class='tabmenu unifiedTabMenu'>");
			} else {
				sb.append("<table id='TopMenu' class='tabmenu'>");
			}
			sb.append("<tr>");

			List<MenuItem> items = menu.getList();
			// tab_first goes to the first item that is actually rendered.
			boolean first = true;
			for (int index = 0; index < items.size(); index++) {
				MenuItem item = items.get(index);

				PermissionChecker checker = item.getRequiredPermission();
				PermissionChecker.PermissionContext context = new PermissionChecker.PermissionContext(
						SessionValidator.getRequestAccount());
				// An item with no required permission is always shown; otherwise its checker
				// decides, using a context built for the request account.
				if (checker == null || checker.check(context)) {
					String link = item.getLinkUrl();
					boolean selected = ObjectUtils.equals(item, getSelectedItem());

					appendMenu(sb, item, link, selected, first);
					// The flag is cleared only after an item is actually rendered, so items hidden
					// by permission never take the tab_first class.
					first = false;
				}
			}

			// A trailing empty cell closes the row after the last visible tab.
			sb.append("<td class='tab_none'></td>");

			sb.append("</tr></table>" + "</div></div>");
			sb.append("<script type=\"text/javascript\" src=\"js/tabmenu_color.js\" /></script>");
		}

		return sb.toString();
	}

	@SuppressWarnings("unused")
	private void appendMenu(StringBuilder sb, MenuItem item, String link, boolean selected, boolean isFirst) {
		String tabCss;
		// There are four class combinations; for example, a selected first tab gets "tab_on
		// tab_first" and an unselected later tab gets "tab_off".
		if (selected) {
			if (isFirst) {
				tabCss = "tab_on tab_first";
			} else {
				tabCss = "tab_on";
			}
		} else {
			if (isFirst) {
				tabCss = "tab_off tab_first";
			} else {
				tabCss = "tab_off";
			}
		}

		String js = item.getLinkJS();
		String title;

		// If the item has a resource name, the title is looked up in that bundle and falls back to
		// the item's locale-specific title. Otherwise the plain title is used, and "undefined"
		// stands in when that is null.
		if (item.getResourceName() != null) {

			title = text.get(item.getResourceName(), item.getResourceBundle());

			if (title == null) {
				title = item.getTitle(locale);
			}

		} else {

			title = item.getTitle();
			if (title == null) {
				title = "undefined";
			}
		}

		sb.append("<td id=\"menuback_").append(item.getMenuId());
		sb.append("\" class=\"").append(tabCss).append("\" nowrap=\"nowrap\">");
		sb.append("<a id=\"menulink_").append(item.getMenuId());
		sb.append("\" href=\"").append(link).append("\"");

		if (js != null) {

			// The script is XML-escaped for the attribute, and the title is XML-escaped below.
			sb.append(" onclick=\"").append(StringFormatter.escapeXml(js)).append("\"");
		}

		// The title is XML-escaped before it goes into the span, so markup in a title shows up as
		// text.
		String linkName = StringFormatter.escapeXml(title);

		sb.append(">").append("<span>").append(linkName).append("</span></a></td>");
	}

	@SuppressWarnings("unused")
	private void appendSeparator(StringBuilder sb) {
		sb.append("<td style=\"background-color:#999999; width:1px\"><img src=\"images/null.gif\" width=\"1\" /></td>");
	}

	/**
	 * 指定したメニューアイテムのクエリストリングに指定したパラメータを追加します
	 * 
	 * @param menuId
	 *            メニューアイテムID
	 * @param key
	 *            パラメータのキー
	 * @param value
	 *            設定する値
	 */
	public void addQueryDataToMenuItem(String menuId, String key, Object value) {
		MenuItem item = getMenuItem(menuId);

		if (item != null) {

			// The map holds a single parameter. A null value is stored as null rather than as the
			// string "null".
			Map<String, String> params = new HashMap<String, String>();
			params.put(key, value != null ? value.toString() : null);

			String newLinkUrl = item.getLinkUrl(params); // 上記のパラメータが付与されたURLを取得

			// This replaces the link on the item held by the menu, so every later toString of this
			// menu uses the new URL.
			item.setLinkUrl(newLinkUrl);
		}
	}

	/**
	 * menu を取得します
	 * 
	 * @return menu
	 */
	public Menu getMenu() {
		return menu;
	}
}
