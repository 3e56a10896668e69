/*
 * Stand-in for the Seasar2 DI container, which no registry here serves: a small working replacement
 * holding only what the program calls. Components are registered by the platform at start and looked up
 * by their class or by any type they implement.
 */
package org.seasar.framework.container;

import java.util.ArrayList;
import java.util.List;

public class S2Container {

	private final List<Object> components = new ArrayList<Object>();

	public synchronized void register(Object component) {
		components.add(component);
	}

	public synchronized Object getComponent(Object componentKey) {
		if (componentKey instanceof Class) {
			Class<?> type = (Class<?>) componentKey;
			for (Object component : components) {
				if (type.isInstance(component)) {
					return component;
				}
			}
		}
		throw new IllegalArgumentException("No component registered for " + componentKey);
	}

	public synchronized boolean hasComponentDef(Object componentKey) {
		if (componentKey instanceof Class) {
			for (Object component : components) {
				if (((Class<?>) componentKey).isInstance(component)) {
					return true;
				}
			}
		}
		return false;
	}
}
