package jp.co.fenritia.insuite.system;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

/**
 * The modules of the application, one per descriptor "hibiki-module.properties" on the class path
 * (see ModuleProperties). start() creates each module's components in the descriptor's order:
 * <ul>
 * <li>"Class#method" where the method is static: the method is called, nothing is created;</li>
 * <li>otherwise the class is created through the public constructor with the most parameters
 * that can all be given, its public one-parameter setters whose type is a known component are
 * called, then the method (if named) is called;</li>
 * <li>parameters are given by type from the components known so far: the platform's (the
 * application, the servlet context, the menu managers, the settings panels, this registration)
 * and those already created.</li>
 * </ul>
 * Each created component is also registered in the S2 container. Then the modules'
 * WebApplicationListeners are created, and the observers are notified with a
 * null argument. terminate() calls terminate() on the created components, last first.
 */
public class ModuleRegistration extends Observable {

	private static final Log log = LogFactory.getLog(ModuleRegistration.class);

	/** Name of the module descriptors on the class path. */
	private static final String DESCRIPTOR = "hibiki-module.properties";

	private final ServletContext servletContext;

	private final List<ModuleProperties> modules = new ArrayList<ModuleProperties>();

	private final List<Object> components = new ArrayList<Object>();

	private final List<Object> started = new ArrayList<Object>();

	private final List<WebApplicationListener> listeners = new ArrayList<WebApplicationListener>();

	ModuleRegistration(ServletContext servletContext, Object... platformComponents) throws IOException {
		this.servletContext = servletContext;
		components.add(this);
		components.addAll(Arrays.asList(platformComponents));
		Enumeration<URL> urls = ModuleRegistration.class.getClassLoader().getResources(DESCRIPTOR);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			modules.add(new ModuleProperties(url, url.toString()));
		}
	}

	public List<ModuleProperties> getModuleProperties() {
		return Collections.unmodifiableList(modules);
	}

	/**
	 * @return the modules' listeners, in the order of the descriptors
	 */
	public List<WebApplicationListener> getWebApplicationListeners() {
		return Collections.unmodifiableList(listeners);
	}

	void start() throws Exception {
		for (ModuleProperties module : modules) {
			log.info("starting module " + module);
			for (String entry : module.getComponents()) {
				startComponent(StringUtils.substringBefore(entry, "#"), StringUtils.trimToNull(StringUtils.substringAfter(entry, "#")));
			}
		}
		for (ModuleProperties module : modules) {
			for (String name : module.getListeners()) {
				listeners.add((WebApplicationListener) create(Class.forName(name)));
			}
		}
		setChanged();
		notifyObservers(null);
	}

	private void startComponent(String className, String methodName) throws Exception {
		Class<?> type = Class.forName(className);
		Method method = methodName == null ? null : findMethod(type, methodName);
		if (methodName != null && method == null) {
			throw new IllegalStateException(className + "#" + methodName + " cannot be called with the known components");
		}
		Object target = null;
		if (method == null || !Modifier.isStatic(method.getModifiers())) {
			target = create(type);
			components.add(target);
			SingletonS2ContainerFactory.getContainer().register(target);
			started.add(target);
		}
		if (method != null) {
			invoke(target, method);
		}
		// what the component contributes once started (extension-points-<Class>.properties), e.g. an
		// extension of the workflow's saves that needs the approval-route module running
		URL extensions = type.getClassLoader().getResource("extension-points-" + type.getSimpleName() + ".properties");
		if (extensions != null) {
			ExtensionPoints.getRegistry().load(extensions);
		}
		log.debug("started " + className);
	}

	private Object create(Class<?> type) throws Exception {
		Constructor<?> best = null;
		for (Constructor<?> c : type.getConstructors()) {
			if (resolvable(c.getParameterTypes()) && (best == null || c.getParameterCount() > best.getParameterCount())) {
				best = c;
			}
		}
		if (best == null) {
			throw new IllegalStateException("no constructor of " + type.getName() + " can be called with the known components");
		}
		Object o;
		try {
			o = best.newInstance(arguments(best.getParameterTypes()));
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		}
		for (Method m : type.getMethods()) {
			if (m.getName().startsWith("set") && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
					&& m.getParameterTypes()[0] != Object.class && find(m.getParameterTypes()[0]) != null) {
				invoke(o, m);
			}
		}
		return o;
	}

	/**
	 * @return the public method of that name with the most parameters that can all be given
	 */
	private Method findMethod(Class<?> type, String name) {
		Method best = null;
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && resolvable(m.getParameterTypes())
					&& (best == null || m.getParameterCount() > best.getParameterCount())) {
				best = m;
			}
		}
		return best;
	}

	private void invoke(Object target, Method m) throws Exception {
		try {
			m.invoke(target, arguments(m.getParameterTypes()));
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		}
	}

	private static Exception unwrap(InvocationTargetException e) {
		Throwable t = e.getTargetException();
		if (t instanceof Error) {
			throw (Error) t;
		}
		return (Exception) t;
	}

	private boolean resolvable(Class<?>[] types) {
		for (Class<?> t : types) {
			if (t != ServletContext.class && t != boolean.class && find(t) == null) {
				return false;
			}
		}
		return true;
	}

	private Object[] arguments(Class<?>[] types) {
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			// a boolean parameter asks whether the program runs without a servlet container (stand-alone)
			args[i] = types[i] == ServletContext.class ? servletContext
					: types[i] == boolean.class ? Boolean.valueOf(servletContext == null) : find(types[i]);
		}
		return args;
	}

	private Object find(Class<?> type) {
		for (Object c : components) {
			if (c != null && type.isInstance(c)) {
				return c;
			}
		}
		return null;
	}

	void terminate() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Object o = started.get(i);
			try {
				Method m = o.getClass().getMethod("terminate");
				m.invoke(o);
			} catch (NoSuchMethodException e) {
				// nothing to stop
			} catch (Exception e) {
				log.error("failed to terminate " + o.getClass().getName(), e);
			}
		}
		started.clear();
		listeners.clear();
		deleteObservers();
	}
}
