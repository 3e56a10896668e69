package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers, for {@link FileUtil#iterateChildFolder}, every folder with the given name, e.g. each
 * cabinet's "index" folder below the unified search directory.
 */
public class FolderVisitorGatherSearchIndexFolder {

	private final String name;

	private final List<File> found = new ArrayList<>();

	public FolderVisitorGatherSearchIndexFolder(String name) {
		this.name = name;
	}

	/**
	 * Keeps a folder of that name and does not descend into it; descends into any other folder.
	 */
	boolean visit(File folder) {
		if (folder.getName().equals(name)) {
			found.add(folder);
			return false;
		}
		return true;
	}

	public File[] getIndex() {
		return found.toArray(new File[found.size()]);
	}
}
