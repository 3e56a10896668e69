package jp.co.fenritia.insuite.system.plugin;

/**
 * Told of every contribution to the extension point it listens to, those made before it was
 * added included.
 */
public interface ExtensionPointListener {

	void extensionWasAdded(ExtensionProperty ext);
}
