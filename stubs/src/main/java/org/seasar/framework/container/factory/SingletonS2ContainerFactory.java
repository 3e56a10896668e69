/*
 * Stand-in for the Seasar2 singleton container factory, which no registry here serves: it holds the one
 * container that the platform sets up at start and hands it to the program's callers.
 */
package org.seasar.framework.container.factory;

import org.seasar.framework.container.S2Container;

public final class SingletonS2ContainerFactory {

	private static S2Container container;

	private SingletonS2ContainerFactory() {
	}

	public static synchronized void init() {
		if (container == null) {
			container = new S2Container();
		}
	}

	public static synchronized void setContainer(S2Container c) {
		container = c;
	}

	public static synchronized S2Container getContainer() {
		if (container == null) {
			throw new IllegalStateException("S2Container is not initialized");
		}
		return container;
	}

	public static synchronized boolean hasContainer() {
		return container != null;
	}

	public static synchronized void destroy() {
		container = null;
	}
}
