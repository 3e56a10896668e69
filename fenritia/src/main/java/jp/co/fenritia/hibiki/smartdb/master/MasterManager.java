/*
 * Publishes the newly constructed object as the static singleton. When a servlet context is given
 * and Master is enabled, it reads side-menu clusters from the bundled BRD-BINDER-Master.xml,
 * appends them to the registered side menu that has the same key, and reloads that menu.
 * getInstance returns null until a constructor has run.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MasterManager {

	private static final Log log = LogFactory.getLog(MasterManager.class);

    private static MasterManager singleton = null;

    public MasterManager(SideMenuManager man, ServletContext servletContext) throws Exception {
        // The singleton is set before any menu work, so it is set even when loading is skipped or
        // fails.
        singleton = this;

        if (servletContext != null && Master.isEnabled()) {
    		try {
                SideMenuImpl sideMenu = new SideMenuImpl(
                        MasterManager.class.getResourceAsStream("BRD-BINDER-Master.xml"));
                
                SideMenuImpl parent = (SideMenuImpl)man.getSideMenu(sideMenu.getKey());

                for (SideMenuItemCluster c : sideMenu.getClusterList()) {
                    parent.addCluster(c);
                }

                man.loadMenu(parent);
    		} catch (Exception e) {
    			log.error("Failed to load Master Side Menu, ignored.", e);
    		}
        }
    }

    public static MasterManager getInstance() {
        return singleton;
    }

}
