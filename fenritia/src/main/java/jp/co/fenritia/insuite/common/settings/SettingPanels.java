package jp.co.fenritia.insuite.common.settings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.system.PermissionChecker;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A settings page made of panels (tabs), read from a setting panels file:
 * <pre>
 * &lt;setting-panels id="..." resourceName="..." resourceBundle="..." iconFilename="..."&gt;
 *   &lt;panel resourceName="..." resourceBundle="..." linkUrl="..." permission="checker class"/&gt;
 * &lt;/setting-panels&gt;
 * </pre>
 */
public class SettingPanels {

	/**
	 * One panel: a titled link to the action that shows it.
	 */
	public static class Panel {
		private final String resourceName;
		private final String resourceBundle;
		private final String linkUrl;
		private final String permission;
		private PermissionChecker permissionChecker;

		Panel(String resourceName, String resourceBundle, String linkUrl, String permission) {
			this.resourceName = resourceName;
			this.resourceBundle = resourceBundle;
			this.linkUrl = linkUrl;
			this.permission = permission;
		}

		public String getResourceName() {
			return resourceName;
		}

		public String getResourceBundle() {
			return resourceBundle;
		}

		public String getLinkUrl() {
			return linkUrl;
		}

		/**
		 * The checker that decides who sees the panel; null for everyone.
		 */
		public synchronized PermissionChecker getRequiredPermission() {
			if (permissionChecker == null && permission != null) {
				try {
					permissionChecker = (PermissionChecker) Class.forName(permission).newInstance();
				} catch (Exception e) {
					throw new IllegalStateException("invalid permission checker " + permission, e);
				}
			}
			return permissionChecker;
		}
	}

	private final String id;
	private final String resourceName;
	private final String resourceBundle;
	private String iconFilename;
	private final List<Panel> list = new ArrayList<Panel>();

	public SettingPanels(InputStream in) throws Exception {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			id = attr(root, "id");
			resourceName = attr(root, "resourceName");
			resourceBundle = attr(root, "resourceBundle");
			iconFilename = attr(root, "iconFilename");
			NodeList panels = root.getElementsByTagName("panel");
			for (int i = 0; i < panels.getLength(); i++) {
				Element p = (Element) panels.item(i);
				list.add(new Panel(attr(p, "resourceName"), attr(p, "resourceBundle"), attr(p, "linkUrl"),
						attr(p, "permission")));
			}
		} finally {
			in.close();
		}
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public String getId() {
		return id;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getResourceBundle() {
		return resourceBundle;
	}

	public String getIconFilename() {
		return iconFilename;
	}

	public void setIconFilename(String iconFilename) {
		this.iconFilename = iconFilename;
	}

	/**
	 * The panels in display order; modules append their own panels to it.
	 */
	public List<Panel> getList() {
		return list;
	}
}
