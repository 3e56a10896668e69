/*
 * Keeps, for each owning class, a set of menu file names and loads a file through the
 * application's menu manager only when one of its descriptors is first asked for. Registration
 * adds file names, or a file with an already loaded Menu, to a MenuMapEntry keyed by class.
 * getMenu checks the cached descriptors first, then loads unloaded files one at a time until one
 * yields the requested descriptor. Every public instance method synchronizes on the single
 * instance from getInstance, so one thread at a time touches the map and its entries.
 */
package jp.co.fenritia.hibiki.module;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.menu.Menu;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メニューの遅延読み込みを担当する
 *
 */
public class LazyMenuManager {
	private static Log log = LogFactory.getLog(LazyMenuManager.class);
	/**
	 * シングルトンインスタンス.
	 */
	private static LazyMenuManager instance;

	private final Map<Class<?>, MenuMapEntry> menuMap = new HashMap<Class<?>, MenuMapEntry>();

	public synchronized void registerMenu(Class<?> clazz, String fname) {
		MenuMapEntry menuEntry = menuMap.get(clazz);
		if (menuEntry == null) {
			menuEntry = new MenuMapEntry();
			menuMap.put(clazz, menuEntry);
		}

		// A second registration of the same file name for the same class is dropped with a
		// warning, so an already loaded Menu is never replaced.
		if (menuEntry.containsFile(fname)) {
			log.warn("Tried to overload menu: " + clazz.getName() + ':' + fname
					+ ", ignored.");
			return;
		}

		menuEntry.register(fname);
	}

	public synchronized void registerMenu(Class<?> clazz, String fname, Menu menu) {
		MenuMapEntry menuEntry = menuMap.get(clazz);
		if (menuEntry == null) {
			menuEntry = new MenuMapEntry();
			menuMap.put(clazz, menuEntry);
		}

		if (menuEntry.containsFile(fname)) {
			log.warn("Tried to overload menu: " + clazz.getName() + ':' + fname
					+ ", ignored.");
			return;
		}

		menuEntry.register(fname, menu);
	}


	public synchronized Menu getMenu(Class<?> clazz, String descriptor) throws Exception {
		MenuMapEntry menuEntry = menuMap.get(clazz);
		if (menuEntry == null) {
			log.warn("Tried to use unloaded menu: " + clazz.getName() + ':' + descriptor
					+ ", ignored.");
			return null;
		}

		if (menuEntry.containsKey(descriptor))
			return menuEntry.get(descriptor);
		else if (menuEntry.isAllLoaded())
			return null;
		// Loading stops at the first file whose menu carries the requested descriptor; files
		// loaded earlier in the loop stay cached for later calls.
		for (String fname : menuEntry.fileSet()) {
			if (!menuEntry.isLoaded(fname)) {
				try {
					Menu menu =  Application.getHibikiApplication().getMenuManager().loadMenu(fname);
					menuEntry.register(fname, menu);

					if (StringUtils.equals(menuEntry.getDescriptor(fname), descriptor)) {
						return menu;
					}
				} catch (Exception e) {
					// A failed file is marked loaded with no descriptor, so later calls skip it
					// instead of retrying; the exception still reaches the caller.
					menuEntry.registerFailure(fname);

					log.warn("Failed to loaded menu: " + clazz.getName() + ':' + descriptor
							+ ", ignored.");

					throw e;
				}
			}
		}

		// Reached only when every unloaded file loaded without a match, so the recursive call sees
		// all files loaded and returns null.
		return getMenu(clazz, descriptor);
	}

	/**
	 * コンストラクタ.
	 */
	private LazyMenuManager()
	{
	}

	/**
	 * インスタンスを取得します.
	 * @return LazyMenuManagerのインスタンス
	 */
	public synchronized static LazyMenuManager getInstance()
	{
		if(null == instance)
		{
			instance = new LazyMenuManager();
		}

		return instance;
	}

}
