/*
 * Tracks one owner's menu files. fileMap records each file name, whether it is loaded and under
 * which descriptor, while menuMap caches loaded Menu objects by descriptor. A file registered
 * without a menu maps to null, which isLoaded and isAllLoaded treat as not yet loaded.
 */
package jp.co.fenritia.hibiki.module;

import java.util.HashMap;
import java.util.Set;

import jp.co.fenritia.insuite.common.menu.Menu;

public class MenuMapEntry {
	private static final long serialVersionUID = 3933136643841245743L;

	private static class LazyEntry {
		String descriptor;
		boolean loaded;
	}

	private HashMap<String, Menu> menuMap = new HashMap<String, Menu>();

	private HashMap<String, LazyEntry> fileMap = new HashMap<String, LazyEntry>();

	public boolean containsKey(String descriptor) {
		return menuMap.containsKey(descriptor);
	}

	public boolean isEmpty() {
		return menuMap.isEmpty();
	}

	public Menu get(String descriptor) {
		return menuMap.get(descriptor);
	}

	public boolean containsFile(String fname) {
		return fileMap.containsKey(fname);
	}

	public Set<String> fileSet() {
		return fileMap.keySet();
	}

	public boolean isAllLoaded() {
		for (LazyEntry ent : fileMap.values()) {
			// A null value stands for a file that is registered but not loaded, so one such file
			// makes the result false; an empty fileMap gives true.
			if (ent == null || !ent.loaded) {
				return false;
			}
		}

		return true;
	}

	public boolean isLoaded(String fname) {
		LazyEntry ent = fileMap.get(fname);
		if (ent != null && ent.loaded) {
			return true;
		}

		return false;
	}

	public String getDescriptor(String fname) {
		if (fileMap.containsKey(fname)) {
			return fileMap.get(fname).descriptor;
		}

		return null;
	}


	/** メニュー読み込みに失敗したファイル名を登録する
	 *
	 * @param fname
	 */
	public void registerFailure(String fname) {
		// The failure entry is marked loaded but has no descriptor, and nothing goes into menuMap,
		// so getDescriptor returns null for this file.
		LazyEntry ent = new LazyEntry();

		ent.loaded = true;

		fileMap.put(fname, ent);
	}

	/** メニューファイル名を登録する (読み込みは遅延)
	 *
	 * @param fname
	 */
	public void register(String fname) {
		fileMap.put(fname, null);
	}

	/** メニューファイル名を登録する (メニューはcacheする)
	 *
	 * @param fname
	 * @param menu
	 */
	public void register(String fname, Menu menu) {
		LazyEntry ent = new LazyEntry();

		ent.loaded = true;
		ent.descriptor = menu.getDescriptor();

		// Two files whose menus share a descriptor overwrite each other here, and menuMap keeps
		// only the later Menu.
		menuMap.put(ent.descriptor, menu);
		fileMap.put(fname, ent);
	}

}
