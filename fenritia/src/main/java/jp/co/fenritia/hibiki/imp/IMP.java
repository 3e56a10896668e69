/*
 * Builds the module's application DAO, category manager and app manager in init, and when the
 * enable setting is on it merges extra side-menu entries into two existing menus. The constructor
 * registers the newest instance as the shared one, so getInstance returns null until an instance
 * exists, and the getters return null until init has run.
 */
package jp.co.fenritia.hibiki.imp;

import java.util.List;

import jp.co.fenritia.hibiki.imp.app.AppManager;
import jp.co.fenritia.hibiki.imp.app.AppManagerImpl;
import jp.co.fenritia.hibiki.imp.category.AppCategoryManager;
import jp.co.fenritia.hibiki.imp.category.AppCategoryManagerImpl;
import jp.co.fenritia.hibiki.imp.dao.AppDAO;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IMP {

	private static Log log = LogFactory.getLog(IMP.class);
	public static final String IMP = "IMP";
	private static IMP singleton;
	private boolean enabled = false;

	AppManager appManager;
	AppCategoryManagerImpl appCategoryManager;

	AppDAO appDao;

	public IMP() {
		singleton = this;
	}

	public static IMP getInstance() {
		if (singleton == null) {
			log.fatal("IMP module not available!");
		}
		return singleton;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void init() throws Exception {

		appDao = new AppDAO();
		// Boolean.valueOf keeps the schema check only for the text "true" in any case; the DAO is
		// created either way, so getAppDao is non-null after init.
		if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"
				))) {
			appDao.init();
		} else {
			if (log.isInfoEnabled()) {
				log.info("skip IMP database schema check on startup");
			}
		}

		appCategoryManager = new AppCategoryManagerImpl();
		appCategoryManager.init(Application.getHibikiApplication().getSystemDefault().getString(
				"hibiki.imp.categories", "1001,1002,1003,1004,1005,1006,1007"));

		appManager = new AppManagerImpl();

		// IMPを利用するか
		if (Application.getHibikiApplication().getSystemDefault().getBoolean(
				"hibiki.imp.enable", false)) {
			enabled = true;
		}
		// Without a servlet context the module can be enabled while every menu stays untouched.
		if (enabled && Application.getHibikiApplication().getServletContext() != null) {
			SideMenuManager smm =
					Application.getHibikiApplication().getSideMenuManager();
			SideMenuImpl extraForBrd = new SideMenuImpl(IMP.class.getResourceAsStream("brd-imp.xml"));
			SideMenuImpl brd = (SideMenuImpl) smm.getSideMenu(extraForBrd.getKey());
			List<SideMenuItemCluster> brdClusterList = brd.getClusterList();
		    // The first item of each extra cluster is inserted at the front of the existing menu's
		    // last cluster, so extra clusters A then B end up in the order B, A; each extra
		    // cluster needs at least one item.
		    for (SideMenuItemCluster c : extraForBrd.getClusterList()) {
				brdClusterList.get(brdClusterList.size() - 1).getItemList().add(
						0, c.getItemList().get(0));
			}

		    SideMenuImpl extraForWf = new SideMenuImpl(IMP.class.getResourceAsStream("workflow-imp.xml"));
			SideMenuImpl wf = (SideMenuImpl) smm.getSideMenu(extraForWf.getKey());
			List<SideMenuItemCluster> wfClusterList = wf.getClusterList();
			for (SideMenuItemCluster c : extraForWf.getClusterList()) {
				wfClusterList.get(wfClusterList.size() - 1).getItemList().add(
						0, c.getItemList().get(0));
			}

			smm.loadMenu(brd);
			smm.loadMenu(wf);
		}
	}

	public AppManager getAppManager() {
		return appManager;
	}

	public void terminate() {
	}

	public AppCategoryManager getAppCategoryManager() {
		return appCategoryManager;
	}

	public AppDAO getAppDao() {
		return appDao;
	}

}
