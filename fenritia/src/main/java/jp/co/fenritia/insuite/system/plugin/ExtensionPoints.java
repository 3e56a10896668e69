package jp.co.fenritia.insuite.system.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * Looks up the contributions of the {@link ExtensionPropertyRegistry} that the container holds.
 * An extension point named after an interface or class has class names as values; getInstances
 * gives one shared instance of each.
 */
public class ExtensionPoints {

	private static final Log log = LogFactory.getLog(ExtensionPoints.class);

	private static final ExtensionPoints singleton = new ExtensionPoints();

	private final Map<String, Object> instances = new HashMap<String, Object>();
	private final Map<Class<?>, List<Object>> singletons = new LinkedHashMap<Class<?>, List<Object>>();

	public static ExtensionPoints getExtensionPoints() {
		return singleton;
	}

	/**
	 * The registry of the container; one is put there if the container has none yet.
	 */
	public static ExtensionPropertyRegistry getRegistry() {
		synchronized (SingletonS2ContainerFactory.class) {
			SingletonS2ContainerFactory.init();
			S2Container container = SingletonS2ContainerFactory.getContainer();
			if (!container.hasComponentDef(ExtensionPropertyRegistry.class)) {
				container.register(new ExtensionPropertyRegistry());
			}
			return (ExtensionPropertyRegistry) container.getComponent(ExtensionPropertyRegistry.class);
		}
	}

	/**
	 * @return a filter for {@link #getInstances(Class, Map)}: contributions whose attribute key
	 *         has the value
	 */
	public static Map<String, String> filter(String key, String value) {
		return Collections.singletonMap(key, value);
	}

	public List<ExtensionProperty> getExtensions(String extensionPoint) {
		return getRegistry().getProperties(extensionPoint);
	}

	public void addListener(ExtensionPointListener listener, String extensionPoint) {
		getRegistry().addListener(listener, extensionPoint);
	}

	public <T> List<T> getInstances(Class<T> extensionPoint) {
		return getInstances(extensionPoint, null);
	}

	/**
	 * @return the singletons registered for the type, then an instance of each class contributed
	 *         to the extension point named after the type whose attributes contain all of
	 *         otherAttributes (null: no condition)
	 */
	public <T> List<T> getInstances(Class<T> extensionPoint, Map<String, String> otherAttributes) {
		List<T> result = new ArrayList<T>();
		synchronized (this) {
			List<Object> registered = singletons.get(extensionPoint);
			if (registered != null) {
				for (Object o : registered) {
					result.add(extensionPoint.cast(o));
				}
			}
		}
		for (ExtensionProperty p : getExtensions(extensionPoint.getName())) {
			if (otherAttributes != null && !p.getAttributes().entrySet().containsAll(otherAttributes.entrySet())) {
				continue;
			}
			Object o = instance(p.getValue());
			if (extensionPoint.isInstance(o)) {
				result.add(extensionPoint.cast(o));
			} else if (o != null) {
				log.error(p.getValue() + " is not a " + extensionPoint.getName());
			}
		}
		return result;
	}

	private synchronized Object instance(String className) {
		Object o = instances.get(className);
		if (o == null) {
			try {
				o = Class.forName(className).getDeclaredConstructor().newInstance();
				instances.put(className, o);
			} catch (Exception e) {
				log.error("cannot create extension " + className, e);
			}
		}
		return o;
	}

	public synchronized <T> void registSingleton(Class<T> type, T instance) {
		List<Object> list = singletons.get(type);
		if (list == null) {
			list = new ArrayList<Object>();
			singletons.put(type, list);
		}
		list.add(instance);
	}

	public synchronized void unregistSingleton(Class<?> type) {
		singletons.remove(type);
	}
}
