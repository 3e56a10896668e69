/*
 * Activates the common item package from its constructor in three steps: merge extra side menu
 * clusters, check the database schema, then register the item factory with the extension registry.
 * Only the schema step can abort activation; menu and registry failures are logged and skipped.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * パッケージを有効化するクラス
 * 
 */
public class Activator {

	private static final Log log = LogFactory.getLog(Activator.class);

	public Activator(SideMenuManager man, ServletContext servletContext) throws Exception {
		if (servletContext != null) {
			try {
				// Menu merging runs only with a servlet context. The bundled XML's clusters are
				// appended to the existing menu with the same key, which is cast to SideMenuImpl,
				// and that menu is then reloaded.
				SideMenuImpl extra = new SideMenuImpl(Activator.class.getResourceAsStream("BRD-CABINET-CommonItem.xml"));
				// 次に今の、システムのBRD-Cabinetを取得してやってextraのをマージするっていう。
				SideMenuImpl brd = (SideMenuImpl) man.getSideMenu(extra.getKey());
				// そしたらextraのクラスタを追加してやって、、、
				for (SideMenuItemCluster c : extra.getClusterList()) {
					brd.addCluster(c);
				}
				// で、ロードさせる
				man.loadMenu(brd);
			} catch (Exception e) {
				log.error("Failed to load BRD-CommonItem.xml, ignored.", e);
			}
		}
		// テーブルがない場合は追加する。
		if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
			try {
				CommonItemDAO.checkDatabaseSchema();
			} catch (Exception e) {
				log.fatal("Failed to create table TBL_BRD_ITEM_COMMON, abort.", e);
				// The exception is rethrown so the constructor fails when the schema check fails.
				throw e;
			}
		}
		// その後ExtensionRegistryにアイテムファクトリを登録しにいく。
		ExtensionPropertyRegistry registry = null;
		try {
			registry = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer()
					.getComponent(ExtensionPropertyRegistry.class);
		} catch (Exception e) {
			log.fatal("failed to get Extension Registry!", e);
		}
		
		if (registry != null) {
			String extensionPoint = "jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemFactory";
			String contributor = this.getClass().getName();
			String value = "jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemFactoryImpl";
			// The factory is registered by class name, with this class as contributor. If the
			// registry lookup failed, nothing is registered.
			ExtensionProperty p = new ExtensionProperty(extensionPoint, contributor, value, null);
			registry.addExtensionProperty(p);
		}
	}
}
