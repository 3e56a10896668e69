package jp.co.fenritia.insuite.common.menu.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.common.menu.SideMenu;
import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A side menu read from a side menu file:
 * <pre>
 * &lt;side-menu key="..." hook="SideMenuHook class"&gt;
 *   &lt;cluster id="..." resourceName="..." resourceBundle="..."&gt;
 *     &lt;item resourceName="..." resourceBundle="..." iconFilename="..." linkUrl="..." linkJS="..."
 *           permission="checker class"/&gt;
 *   &lt;/cluster&gt;
 * &lt;/side-menu&gt;
 * </pre>
 */
public class SideMenuImpl implements SideMenu {

	private final String key;
	private final String hook;
	private final List<SideMenuItemCluster> clusterList = new ArrayList<SideMenuItemCluster>();
	private final Map<String, List<String>> extraVelocityTemplates = new HashMap<String, List<String>>();

	public SideMenuImpl(InputStream in) throws Exception {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			key = root.getAttribute("key");
			hook = attr(root, "hook");
			NodeList clusters = root.getElementsByTagName("cluster");
			for (int i = 0; i < clusters.getLength(); i++) {
				Element c = (Element) clusters.item(i);
				SideMenuItemCluster cluster = new SideMenuItemCluster();
				cluster.setId(attr(c, "id"));
				cluster.setResourceName(attr(c, "resourceName"));
				cluster.setResourceBundle(attr(c, "resourceBundle"));
				NodeList items = c.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					Element e = (Element) items.item(j);
					SideMenuItem item = cluster.createNewItem();
					item.setResourceName(attr(e, "resourceName"));
					item.setResourceBundle(attr(e, "resourceBundle"));
					item.setIconFilename(attr(e, "iconFilename"));
					item.setLinkUrl(attr(e, "linkUrl"));
					item.setLinkJS(attr(e, "linkJS"));
					item.setPermission(attr(e, "permission"));
					cluster.getItemList().add(item);
				}
				clusterList.add(cluster);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * A copy for one request: its clusters and item lists are new, so items added or removed there
	 * leave this menu as it is.
	 */
	public SideMenuImpl copy() {
		SideMenuImpl copy = new SideMenuImpl(key, hook);
		for (SideMenuItemCluster c : clusterList) {
			SideMenuItemCluster cluster = new SideMenuItemCluster();
			cluster.setId(c.getId());
			cluster.setResourceName(c.getResourceName());
			cluster.setResourceBundle(c.getResourceBundle());
			cluster.getItemList().addAll(c.getItemList());
			copy.clusterList.add(cluster);
		}
		for (Map.Entry<String, List<String>> e : extraVelocityTemplates.entrySet()) {
			copy.extraVelocityTemplates.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
		return copy;
	}

	private SideMenuImpl(String key, String hook) {
		this.key = key;
		this.hook = hook;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The SideMenuHook class that adjusts the menu for each request, or null.
	 */
	public String getHook() {
		return hook;
	}

	public List<SideMenuItemCluster> getClusterList() {
		return clusterList;
	}

	public void addCluster(SideMenuItemCluster cluster) {
		clusterList.add(cluster);
	}

	/**
	 * Adds a Velocity template that the view of the side menu key renders below the menu.
	 */
	public void addExtraVelocityTemplate(String menuKey, String template) {
		List<String> templates = extraVelocityTemplates.get(menuKey);
		if (templates == null) {
			templates = new ArrayList<String>();
			extraVelocityTemplates.put(menuKey, templates);
		}
		templates.add(template);
	}

	public List<String> getExtraVelocityTemplates(String menuKey) {
		List<String> templates = extraVelocityTemplates.get(menuKey);
		return templates != null ? templates : new ArrayList<String>();
	}
}
