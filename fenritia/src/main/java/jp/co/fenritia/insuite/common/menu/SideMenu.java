package jp.co.fenritia.insuite.common.menu;

import java.util.List;

/**
 * A side menu: the key it is registered under and its clusters of items.
 */
public interface SideMenu {

	String getKey();

	List<SideMenuItemCluster> getClusterList();
}
