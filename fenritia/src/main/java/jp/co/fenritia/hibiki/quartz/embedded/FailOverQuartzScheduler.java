package jp.co.fenritia.hibiki.quartz.embedded;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;

/**
 * Runs the Quartz scheduler on one server at a time. Every server can schedule jobs into the
 * shared job store, but only the one holding the database lock "HibikiQuartz" fires them. The
 * holder renews the lock; when it stops, another server takes the lock over after the timeout.
 */
public class FailOverQuartzScheduler implements Runnable {
	private static final Log log = LogFactory.getLog(FailOverQuartzScheduler.class);

	/** Seconds without renewal after which the lock is taken over. */
	private static final int LOCK_TIMEOUT = 180;

	/** Interval of lock renewal and take-over attempts. */
	private static final long INTERVAL = 60 * 1000L;

	private ConnectionProvider connectionProvider;

	private Scheduler scheduler;

	/** The RMI registry this server made for the scheduler, ended with it (else the JVM would not exit). */
	private Registry registry;

	private boolean terminated = false;

	public void setConnectionProvider(ConnectionProvider connectionProvider) {
		this.connectionProvider = connectionProvider;
	}

	/**
	 * Creates the scheduler (in stand-by) and makes it {@link HibikiQuartz#getInstance()}.
	 */
	public void install() throws SchedulerException {
		DBConnectionManager.getInstance().addConnectionProvider(HibikiQuartz.DATA_SOURCE, connectionProvider);
		// exported over RMI on a registry on this machine, so that DeleteJob reaches it
		Properties rmi = new Properties();
		rmi.setProperty("org.quartz.scheduler.rmi.export", "true");
		rmi.setProperty("org.quartz.scheduler.rmi.registryHost", "localhost");
		String port = System.getProperty("org.quartz.scheduler.rmi.registryPort", "1099");
		rmi.setProperty("org.quartz.scheduler.rmi.registryPort", port);
		try {
			registry = LocateRegistry.createRegistry(Integer.parseInt(port));
		} catch (RemoteException e) {
			log.warn("RMI registry port " + port + " in use: the scheduler is bound to the registry there");
		}
		rmi.setProperty("org.quartz.scheduler.rmi.createRegistry", "never");
		scheduler = HibikiQuartz.connectToHibikiJobStore(rmi);
		HibikiQuartz.setInstance(scheduler);
	}

	@Override
	public void run() {
		ReadWriteLockImpl lock = new ReadWriteLockImpl(connectionProvider, "HibikiQuartz", false, LOCK_TIMEOUT);
		boolean locked = false;
		long renewed = 0L;
		try {
			while (!isTerminated()) {
				try {
					if (locked) {
						lock.update();
						renewed = System.currentTimeMillis();
					} else if (lock.tryLock()) {
						locked = true;
						renewed = System.currentTimeMillis();
						scheduler.start();
						log.info("Quartz scheduler started on this server");
					}
				} catch (Exception e) {
					log.error("Quartz fail-over check failed", e);
					if (locked && System.currentTimeMillis() - renewed + INTERVAL >= LOCK_TIMEOUT * 1000L) {
						locked = false;
						try {
							scheduler.standby();
						} catch (SchedulerException se) {
							log.error("failed to put Quartz in stand-by", se);
						}
						log.warn("Quartz scheduler put in stand-by: the lock could not be renewed in time");
					}
				}
				synchronized (this) {
					if (!terminated) {
						wait(INTERVAL);
					}
				}
			}
		} catch (InterruptedException e) {
			log.warn("Quartz fail-over interrupted");
		} finally {
			try {
				scheduler.shutdown(true);
			} catch (SchedulerException e) {
				log.error("failed to shut down Quartz", e);
			}
			if (registry != null) {
				try {
					UnicastRemoteObject.unexportObject(registry, true);
				} catch (RemoteException e) {
					log.error("failed to end the RMI registry", e);
				}
			}
			if (locked) {
				try {
					lock.unlock();
				} catch (Exception e) {
					log.error("failed to release the Quartz lock", e);
				}
			}
		}
	}

	private synchronized boolean isTerminated() {
		return terminated;
	}

	/**
	 * Makes {@link #run()} shut the scheduler down and return.
	 */
	public synchronized void terminate() {
		terminated = true;
		notifyAll();
	}
}
