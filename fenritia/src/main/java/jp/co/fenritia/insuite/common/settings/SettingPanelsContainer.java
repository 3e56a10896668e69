package jp.co.fenritia.insuite.common.settings;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.lang.StringUtils;

/**
 * All settings pages, read from the class path /WEB-INF/setting-panels/. An action showing a panel
 * puts its page into the request: "settingPanels" (the page), "selectedPanel" (the panel of the
 * requested action), "panelTitle", "panelParameters" (added to the panel links) and
 * "panelPermissionChecker" (decides which panels are shown).
 */
public class SettingPanelsContainer {

	/** Where the setting panels files are on the class path. */
	public static final String PANELS_PATH = "/WEB-INF/setting-panels/";

	/**
	 * The permission context of the panels of one request; its parameters are the page parameters.
	 */
	public static class SettingPanelsPermissionContext extends PermissionChecker.PermissionContext {

		public SettingPanelsPermissionContext(Account account) {
			super(account);
		}

		public boolean isVisible(SettingPanels.Panel panel) {
			PermissionChecker checker = panel.getRequiredPermission();
			return checker == null || checker.check(this);
		}
	}

	private static final SettingPanelsContainer instance = new SettingPanelsContainer();

	/** The page that each panel link (action URL) belongs to. */
	public final Map<String, SettingPanels> linkUrlMap = new ConcurrentHashMap<String, SettingPanels>();

	private final Map<String, SettingPanels> panelsById = new ConcurrentHashMap<String, SettingPanels>();

	public static SettingPanelsContainer getInstance() {
		return instance;
	}

	public SettingPanels loadPanel(String fname) throws Exception {
		InputStream in = SettingPanelsContainer.class.getResourceAsStream(PANELS_PATH + fname);
		if (in == null) {
			throw new IllegalArgumentException("setting panels file not found: " + PANELS_PATH + fname);
		}
		SettingPanels panels = new SettingPanels(in);
		panelsById.put(panels.getId(), panels);
		for (SettingPanels.Panel p : panels.getList()) {
			linkUrlMap.put(p.getLinkUrl(), panels);
		}
		return panels;
	}

	public static SettingPanels findById(String id) {
		return instance.panelsById.get(id);
	}

	public static void setToRequest(HttpServletRequest request) {
		setToRequest(request, null);
	}

	public static void setToRequest(HttpServletRequest request, String title) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String name : request.getParameterMap().keySet()) {
			parameters.put(name, request.getParameter(name));
		}
		setToRequest(request, title, parameters);
	}

	public static void setToRequest(HttpServletRequest request, String title, Map<String, String> parameterMap) {
		String action = StringUtils.removeStart(request.getServletPath(), "/");
		String func = request.getParameter("func");
		SettingPanels.Panel selected = null;
		SettingPanels page = null;
		for (Map.Entry<String, SettingPanels> e : instance.linkUrlMap.entrySet()) {
			String link = e.getKey();
			if (action.equals(StringUtils.substringBefore(link, "?"))) {
				for (SettingPanels.Panel p : e.getValue().getList()) {
					// a panel naming the requested function is preferred to another of the same action
					if (p.getLinkUrl().equals(link) && (selected == null
							|| func != null && func.equals(StringUtils.substringBefore(StringUtils.substringAfter(link, "func="), "&")))) {
						selected = p;
						page = e.getValue();
					}
				}
			}
		}
		SettingPanelsPermissionContext context = new SettingPanelsPermissionContext(SessionValidator.getRequestAccount());
		for (Map.Entry<String, String> p : parameterMap.entrySet()) {
			context.setParameter(p.getKey(), p.getValue());
		}
		request.setAttribute("settingPanels", page);
		request.setAttribute("selectedPanel", selected);
		request.setAttribute("panelTitle", title);
		request.setAttribute("panelParameters", parameterMap);
		request.setAttribute("panelPermissionChecker", context);
	}
}
