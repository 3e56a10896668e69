package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A zip archive with UTF-8 entry names, as the definition export writes it.
 */
public class ZipCompress extends ZipCreator {

	public ZipCompress(OutputStream out) {
		super(out, "UTF-8", null);
	}

	/**
	 * Adds the file under the given path in the archive.
	 */
	public void add(File file, String path) throws IOException {
		addFile(file, path);
	}
}
