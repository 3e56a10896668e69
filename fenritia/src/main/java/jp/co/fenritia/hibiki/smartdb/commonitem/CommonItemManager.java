/*
 * Static entry points: getFactory returns the first CommonItemFactory registered as an extension,
 * or null when none is registered, so callers must handle null. isCommonItemEnabled reads a
 * system-default boolean, which is false unless it is configured.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import java.util.List;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

import org.apache.commons.collections.CollectionUtils;

public class CommonItemManager {
	public static CommonItemFactory getFactory() {
		ExtensionPoints.getExtensionPoints().getInstances(CommonItemFactory.class, null);
		List<CommonItemFactory> factories = ExtensionPoints.getExtensionPoints().getInstances(CommonItemFactory.class, null);
		return CollectionUtils.isNotEmpty(factories) ? factories.get(0) : null;
	}
	
	public static boolean isCommonItemEnabled() {
		Configuration config = Application.getHibikiApplication().getSystemDefault();
		return config.defaultBoolean("hibiki.brd.common-item-enabled", false);
	}
}
