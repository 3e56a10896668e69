package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File helpers for the data directory.
 */
public class FileUtil {

	private static final Log log = LogFactory.getLog(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * The file for the path. When it seems missing, its directory is listed first, which makes an
	 * NFS client drop a stale cached "no such file".
	 */
	public static File getSafeFile(String path) {
		return getSafeFile(new File(path));
	}

	public static File getSafeFile(File file) {
		if (!file.exists() && file.getParentFile() != null) {
			file.getParentFile().list();
		}
		return file;
	}

	/**
	 * Creates and removes the file, which changes its directory and so refreshes an NFS client's
	 * view of that directory.
	 */
	public static File getNfsSafeFileByForce(File file) {
		try {
			if (file.createNewFile()) {
				file.delete();
			}
		} catch (IOException e) {
			log.warn("failed to refresh " + file, e);
		}
		file.getParentFile().list();
		return file;
	}

	public static InputStream getSafeInputStream(String path) throws IOException {
		return new FileInputStream(getSafeFile(path));
	}

	/**
	 * Creates the directories the path needs: the path itself when it ends with "/", otherwise its
	 * parent.
	 */
	public static void mkdirs(String path) throws IOException {
		File dir = path.endsWith("/") || path.endsWith(File.separator) ? new File(path) : new File(path).getParentFile();
		if (dir != null) {
			FileUtils.forceMkdir(dir);
		}
	}

	/**
	 * Creates the parent directories of the file.
	 */
	public static void mkdirs(File file) throws IOException {
		if (file.getParentFile() != null) {
			FileUtils.forceMkdir(file.getParentFile());
		}
	}

	/**
	 * Copies the file, replacing the destination and creating its directories.
	 */
	public static void copyFile(String src, String dest) throws IOException {
		File d = new File(dest);
		mkdirs(d);
		FileUtils.copyFile(getSafeFile(src), d);
	}

	public static void copyFileIfExists(String src, String dest) throws IOException {
		if (getSafeFile(src).exists()) {
			copyFile(src, dest);
		}
	}

	/**
	 * Copies the file under the same name into the directory, which is created when missing.
	 */
	public static void copyFileToDir(File file, String dir) throws IOException {
		FileUtils.copyFileToDirectory(file, new File(dir));
	}

	/**
	 * Writes the stream to the file and closes the stream.
	 */
	public static void copyFileFromInputStream(InputStream in, File file) throws IOException {
		try (InputStream i = in) {
			FileUtils.copyInputStreamToFile(i, file);
		}
	}

	/**
	 * The text after the last "." of the name, or null when there is none.
	 */
	public static String getExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int i = filename.lastIndexOf('.');
		return i < 0 || i < Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) ? null : filename.substring(i + 1);
	}

	public static String getExtension(File file) {
		return getExtension(file.getName());
	}

	/** Bytes taken by the files under the directory; 0 when it does not exist. */
	public static long getDiskUsage(File dir) {
		return dir.exists() ? FileUtils.sizeOf(dir) : 0L;
	}

	/**
	 * Extracts the zip file into the directory.
	 *
	 * @param overwrite whether existing files are replaced; otherwise they are kept
	 */
	public static void unzip(File zip, File destDir, boolean overwrite) throws IOException {
		String base = destDir.getCanonicalPath() + File.separator;
		try (ZipFile zf = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(destDir, entry.getName());
				if (!f.getCanonicalPath().startsWith(base)) {
					throw new IOException("entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(f);
				} else if (overwrite || !f.exists()) {
					try (InputStream in = zf.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(in, f);
					}
				}
			}
		}
	}

	/**
	 * Walks every folder below dir, descending into those the visitor accepts.
	 */
	public static void iterateChildFolder(File dir, FolderVisitorGatherSearchIndexFolder visitor) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory() && visitor.visit(child)) {
				iterateChildFolder(child, visitor);
			}
		}
	}
}
