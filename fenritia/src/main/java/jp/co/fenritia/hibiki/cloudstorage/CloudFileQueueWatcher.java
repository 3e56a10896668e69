/*
 * Runs a background thread that repeatedly drains the cloud file queue under fail-over
 * coordination. Each pass waits until the FailOver object grants work. If an external lock file is
 * already held, it only logs that uploads are suspended. Otherwise it peeks a batch, takes the
 * external lock when one is configured, uploads and dequeues each resource key, and releases the
 * lock. It sleeps briefly after a productive pass and longer otherwise. FailOverConfig reads this
 * host's fail-over entry once and caches it, and both the constructor and run take the mode and
 * optional lock from it.
 */
package jp.co.fenritia.hibiki.cloudstorage;

import com.google.common.collect.ListMultimap;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.search.FileLock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.lock.FailOver;
import jp.co.fenritia.insuite.system.lock.FailOver.FailOverMode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudFileQueueWatcher extends DaemonThread {
	private static final Log log = LogFactory.getLog(CloudFileQueueWatcher.class);
	
	/**
	 * Sleep in milliseconds after a pass that uploaded something, so a backlog drains quickly.
	 */
	private static final long QUEUE_BREATH_INTERVAL = 1000;
	private static final long QUEUE_POLLING_INTERVAL = 30000;  // 30s

	/**
	 * Read as an int from the system defaults and passed to FailOver as its timeout. It falls back
	 * to 600 when unset.
	 */
	private static final String CONFIG_WATCHER_LOCK_TIMEOUT = "hibiki.cloudStorage.file-watcher.lock-timeout";
	private static final int DEFAULT_WATCHER_LOCK_TIMEOUT = 600;
	/**
	 * Maximum number of queue rows fetched per pass.
	 */
	private static final String CONFIG_WATCHER_BATCH_SIZE = "hibiki.cloudStorage.file-watcher.batch-size";
    private static final int DEFAULT_WATCHER_BATCH_SIZE = 100;
    
	// fail-over coordination, null when the mode is OFF
	private FailOver failOver;

	// minutes an occupied external lock is tolerated before it is logged as an error
	private final int optimizeLockErrorAfterMinutes = 30;  // = 0.5 hour

	private final CloudStorageDAO dao;
	private final CloudFileQueueDAO queue;
	
	/**
	 * When the mode is OFF, failOver stays null and isValid returns false. run reads
	 * failOver.getMode, so it needs a non-OFF mode.
	 */
	protected CloudFileQueueWatcher(final CloudFileQueueDAO queue, final CloudStorageDAO dao) {
		this.queue = queue;
		this.dao = dao;
		FailOverMode mode = FailOverConfig.getFailOverMode();
		if (mode == FailOverMode.OFF) {
			log.info(String.format("failOverMode is OFF, %s will not be started.", CloudFileQueueWatcher.class.getSimpleName()));
			return;
		}

		// set-up fail-over
		int timeout = Application.getHibikiApplication().getSystemDefault()
				.defaultInt(CONFIG_WATCHER_LOCK_TIMEOUT, DEFAULT_WATCHER_LOCK_TIMEOUT);
		this.failOver = new FailOver(mode, CloudFileQueueWatcher.class.getSimpleName(),
				Application.getHibikiApplication().getLockManager(), timeout) {
			// Sleeps 10 s whenever FailOver calls onActive. An interruption is logged and the
			// method returns.
			@Override
			protected void onActive() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					log.warn("sleep interrupted", e);
				}
			}
		};
	}

	@Override
	public void run() {
		int batchSize = Application.getHibikiApplication()
				.getSystemDefault().defaultInt(CONFIG_WATCHER_BATCH_SIZE, DEFAULT_WATCHER_BATCH_SIZE);
		// A zero or negative configured size falls back to 100.
		if (batchSize <= 0) {
			batchSize = DEFAULT_WATCHER_BATCH_SIZE;
		}
		
		// For example, in PRIMARY mode the thread is named "CloudFileQueueWatcher (PRIMARY)".
		this.setName(String.format("%s (%s)", CloudFileQueueWatcher.class.getSimpleName(), failOver.getMode()));
		this.setPriority(Thread.MIN_PRIORITY);
		
		log.info(String.format("%s thread started.", this.getName()));
		do {
			try {
				// Waits in 30 s steps until fail-over grants work. Termination is checked only
				// after work is granted.
				while (!failOver.startWork()) {
					sleep(QUEUE_POLLING_INTERVAL);
				}
				if (isTerminated()) {
					break;
				}

				boolean didSomething = false;

				// check, obtain and release external lock (if configured)
				FileLock lock = FailOverConfig.getExternalLock();
				// A lock held elsewhere skips this pass. The message becomes an error once the
				// lock file is old enough.
				if (lock != null && lock.isLocked()) {
					boolean logged = false;
					File lockFile = new File(lock.getName());
					if (lockFile.exists()) {
						// Integer division truncates, so a file modified 29.9 minutes ago counts
						// as 29 and still gets the info message. At 45 minutes, 45 >= 30 gives the
						// error.
						long durationInMinutes = (System.currentTimeMillis() - lockFile.lastModified()) / (60 * 1000);
						if (durationInMinutes >= optimizeLockErrorAfterMinutes) {
							log.error(String.format("External lock \"%s\" occupied, cloud upload suspended for [%d] minutes.",
									lock.getName(), durationInMinutes));
							logged = true;
						}
					}
					if (!logged) {
						log.info(String.format("External lock \"%s\" occupied, cloud upload suspended.", lock.getName()));
					}
					
				} else {
					// fetch queue
					ListMultimap<String, String> fileEntries = queue.peek(batchSize);
					if (!fileEntries.isEmpty()) {
						boolean isMyLock = false;
						try {
							// With no lock configured, uploads run directly. With a lock, they run
							// only when lock() returns true, and false skips the batch silently.
							// isMyLock makes sure only a lock this thread took gets unlocked.
							if (lock == null || lock.lock()) {
								if (lock != null) {
									isMyLock = true;
									log.trace(String.format("Obtained external lock \"%s\"", lock.getName()));
								}
								for (String resourceKey : fileEntries.keySet()) {
									try {
										List<String> fileIds = fileEntries.get(resourceKey);
										// The results are ORed, so one key that uploaded anything
										// makes the next sleep the short one.
										didSomething |= queue.uploadAndDequeue(dao, resourceKey, fileIds);
										log.info(String.format("dequeue %s successful", resourceKey));
									} catch (IOException e) {
										log.error(String.format("upload %s failed.", resourceKey), e);
									} catch (SQLException e) {
										log.error(String.format("dequeue %s failed.", resourceKey), e);
									}
								}
								// Called once after the whole batch, not per key.
								failOver.updateWork();
							}
						} catch (IOException ioe) {
							log.info(String.format("Cannot obtain external lock \"%s\", cloud upload suspended.", lock.getName()));
						} finally {
							if (lock != null && isMyLock) {
								try {
									lock.unlock();
									log.trace(String.format("Released external lock \"%s\"", lock.getName()));
								} catch (IOException e) {
									log.info("Error on unlock OptimizeLock", e);
								}
							}
						}
					}
				}
				// Reached on both branches. An exception thrown earlier in the pass skips it and
				// goes to the catch blocks below.
				failOver.endWork();

				if (didSomething) {
					// quickly check if there are other files needs upload
					sleep(QUEUE_BREATH_INTERVAL);
				} else {
					// nothing to do, wait for next check
					sleep(QUEUE_POLLING_INTERVAL);
				}
			} catch (InterruptedException e) {
				// ignore
			} catch (Throwable ex) {
				// Any other error is logged, and the loop waits the full polling interval before
				// trying again.
				log.error(String.format("%s failed, retry after %d ms.", CloudFileQueueWatcher.class.getSimpleName(), QUEUE_POLLING_INTERVAL), ex);
				try {
					sleep(QUEUE_POLLING_INTERVAL);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		} while (!isTerminated());

		// Runs only once the loop ends after termination.
		failOver.release();
		log.info(String.format("%s thread is now being terminated...", CloudFileQueueWatcher.class.getSimpleName()));
	}
	
	public static class FailOverConfig {
		// Format: [host-name|ip] [mode] *[optimize-flag] *[lock-file], entries separated by commas,
		//         fields by whitespace, [optimize-flag] one of {optimize,no-optimize}
		private static final String CONFIG_CLOUD_FILE_WATCHER_FAIL_OVER = "hibiki.cloudStorage.file-watcher.fail-over";
		/**
		 * Used when the host has no entry, the mode is unknown, or the settings cannot be read.
		 */
		private static final FailOverMode DEFAULT_FAILOVER_MODE = FailOverMode.OFF;
		private static final boolean DEFAULT_OPTIMIZE_ENABLED = true;
		
		// cache instance
		private static FailOverConfig conf;
		
		// host name
		private String server;
		// default is OFF
		private FailOverMode mode;
		// default is true
		private boolean optimizeEnabled;
		// optional external lock file, default null (do not use lock file)
		private FileLock lock;

		/**
		 * Builds the settings once and caches them. synchronized makes concurrent first calls
		 * share one build. Every outcome, failures included, is cached, so later changes to the
		 * setting are not seen.
		 */
		private static synchronized FailOverConfig getFailOverConfig() {
			if (conf == null) {
				InetAddress ia = null;
				try {
					ia = InetAddress.getLocalHost();
				} catch (UnknownHostException ex) {
					log.info("No IP address for this server could be found, use OFF mode.", ex);
					return conf = getDefaultFailOverConfig();
				}
				
				// find matching server in conf file
				Configuration config = Application.getHibikiApplication().getSystemDefault();
				try {
					String servers = config.getString(CONFIG_CLOUD_FILE_WATCHER_FAIL_OVER);
					// A missing key means PRIMARY with optimize on and no lock, not OFF.
					if (servers == null) {
						// no setting: use PRIMARY mode
						log.info("No FailOver settings, use PRIMARY mode.");
						return conf = getGlobalFailOverConfig();
					}

					// The first entry whose host matches this machine's host name or address wins.
					// Entries with fewer than two fields are skipped.
					for (String server : servers.split(",")) {
						server = StringUtils.stripToNull(server);
						if (server == null) {
							continue;
						}
						// A limit of 4 keeps everything after the third field, spaces included, as
						// the lock path. For example, "web01 SECONDARY no-optimize
						// /var/lock/cloud.lock" gives host web01, mode SECONDARY, optimize off and
						// that lock file.
						String[] setting = server.split("\\s+", 4);
						if (setting.length < 2) {
							continue;
						}
						String host  = setting[0];
						String value = setting[1];
						if (ia.getHostName().equals(host) || ia.getHostAddress().equals(host)) {
							conf = new FailOverConfig();
							conf.server = host;
		
							// failover-mode
							conf.mode = DEFAULT_FAILOVER_MODE;
							try {
								// valueOf is case-sensitive. An unknown value leaves the mode OFF,
								// but the entry's other fields are still applied and returned.
								conf.mode = FailOverMode.valueOf(value);
							} catch (IllegalArgumentException e) {
								log.warn(String.format("Invalid fail-over mode \"%s\" for server %s, " +
										"use one of %s/%s/%s. FailOver setting on server %s was ignored.",
										value, host, FailOverMode.PRIMARY, FailOverMode.SECONDARY, FailOverMode.OFF, host));
							}
		
							// optimize flag and lock
							conf.optimizeEnabled = DEFAULT_OPTIMIZE_ENABLED;
							String lockFile = null;
							if (setting.length > 2) {
								// When the third field is an optimize flag, the lock path is the
								// fourth field. Otherwise the third field is taken as the lock
								// path.
								if (setting[2].matches("^optimize|no-optimize$")) {
									if (setting[2].equals("no-optimize")) {
										conf.optimizeEnabled = false;
									}
									if (setting.length > 3) {
										lockFile = setting[3];
									}
								} else {
									lockFile = setting[2];
								}
							}
							if (lockFile != null) {
								try {
									// The path is split into parent directory and name for
									// FileLock. A bare name has a null parent. If creating the
									// lock fails, lock stays null and no external lock is used.
									File f = new File(lockFile);
									File dir = f.getParentFile();
									String name = f.getName();
									conf.lock = new FileLock(dir, name, null);
								} catch (IOException e) {
									log.info(String.format("I/O error when create external lock \"%s\", ignore lock.", lockFile), e);
								}
							}
		
							return conf;
						}
					}
					
					// No entry matches this host, so the watcher is OFF.
					log.info(String.format("FailOver settings not found for " +
							"this server %s/%s, use OFF mode.", ia.getHostName(), ia.getHostAddress()));
					conf = getDefaultFailOverConfig();
					
				} catch (Exception e) {
					log.info("Cannot read default.xml for " +
							CONFIG_CLOUD_FILE_WATCHER_FAIL_OVER + ", use OFF mode.", e);
					conf = getDefaultFailOverConfig();
				}
			}
			return conf;
		}
		
		/**
		 * OFF with optimize off and no lock.
		 */
		private static FailOverConfig getDefaultFailOverConfig() {
			FailOverConfig config = new FailOverConfig();
			config.server = "localhost";
			config.mode   = DEFAULT_FAILOVER_MODE;
			config.optimizeEnabled = false;
			return config;
		}
		
		/**
		 * PRIMARY with optimize on and no lock, used when no fail-over key is configured.
		 */
		private static FailOverConfig getGlobalFailOverConfig() {
			FailOverConfig config = new FailOverConfig();
			config.server = "localhost";
			config.mode   = FailOverMode.PRIMARY;
			config.optimizeEnabled = DEFAULT_OPTIMIZE_ENABLED;
			return config;
		}
		
		public static String getServer() {
			return getFailOverConfig().server;
		}
		/**
		 * Optimize is reported only for a PRIMARY host whose flag is on.
		 */
		public static boolean isOptimizeEnabled() {
			return getFailOverConfig().mode == FailOverMode.PRIMARY && getFailOverConfig().optimizeEnabled;
		}
		public static FailOverMode getFailOverMode() {
			return getFailOverConfig().mode;
		}
		public static FileLock getExternalLock() {
			return getFailOverConfig().lock;
		}
	}
	
	public boolean isValid() {
		return failOver != null && failOver.getMode() != FailOverMode.OFF;
	}
}
