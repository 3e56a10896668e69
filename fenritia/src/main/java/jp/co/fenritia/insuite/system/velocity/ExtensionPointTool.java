package jp.co.fenritia.insuite.system.velocity;

import org.apache.velocity.tools.view.tools.ViewTool;
import java.util.List;

import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;

/**
 * Gives templates and actions the registered implementations of an extension point.
 */
public class ExtensionPointTool implements ViewTool {

	private ExtensionPoints extensionPoints = ExtensionPoints.getExtensionPoints();

	/** Velocity tool initialisation; the context is not used. */
	public void init(Object context) {
		extensionPoints = ExtensionPoints.getExtensionPoints();
	}

	public <T> List<T> getInstances(Class<T> extensionPoint) {
		return extensionPoints.getInstances(extensionPoint, null);
	}

	/** The templates that modules contribute to an extension point, e.g. to #parse them in a view. */
	public List<ExtensionProperty> getTemplates(String extensionPoint) {
		return extensionPoints.getExtensions(extensionPoint);
	}
}
