package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A lock shared by the servers of a cluster: a file in a shared directory that exists while a
 * server holds the lock.
 */
public class FileLock {

	private static final long RETRY_INTERVAL = 1000L;

	private final File file;
	private final String owner;

	/**
	 * @param dir the shared directory, created if missing (null for the working directory)
	 * @param owner written into the lock file to tell who holds it; null for this host and thread
	 */
	public FileLock(File dir, String name, String owner) throws IOException {
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create lock directory " + dir);
		}
		this.file = new File(dir, name);
		this.owner = owner;
	}

	/**
	 * The path of the lock file.
	 */
	public String getName() {
		return file.getPath();
	}

	public boolean isLocked() {
		return file.exists();
	}

	/**
	 * Takes the lock if it is free.
	 *
	 * @return whether the lock was taken
	 */
	public boolean lock() throws IOException {
		if (!file.createNewFile()) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			String who = owner != null ? owner
					: java.net.InetAddress.getLocalHost().getHostName() + " " + Thread.currentThread().getName();
			out.write(who.getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			file.delete();
			throw e;
		}
		return true;
	}

	/**
	 * Takes the lock, waiting at most the given milliseconds for it.
	 *
	 * @return whether the lock was taken
	 */
	public boolean lock(long maxWaitMillis) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + maxWaitMillis;
		while (!lock()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(RETRY_INTERVAL);
		}
		return true;
	}

	public void unlock() throws IOException {
		if (file.exists() && !file.delete()) {
			throw new IOException("cannot release lock " + file);
		}
	}
}
