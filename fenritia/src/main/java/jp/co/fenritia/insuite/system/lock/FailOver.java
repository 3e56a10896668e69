package jp.co.fenritia.insuite.system.lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lets one node of several do a background work at a time, through one database lock per work.
 * The active node renews the lock while it works; when it dies the lock expires and another node
 * takes over. A PRIMARY node keeps the lock between rounds, a SECONDARY node gives it back after
 * each round so that the primary can take it again. OFF works without any lock.
 */
public class FailOver {

	private static final Log log = LogFactory.getLog(FailOver.class);

	public enum FailOverMode {
		OFF, PRIMARY, SECONDARY
	}

	private final FailOverMode mode;
	private final String name;
	private final ReadWriteLock lock;
	private boolean active;

	public FailOver(FailOverMode mode, String name, LockManager lockManager, long lockTimeoutSeconds) {
		this.mode = mode;
		this.name = name;
		this.lock = (mode == FailOverMode.OFF) ? null : lockManager.getLock("FailOver-" + name, false, lockTimeoutSeconds);
	}

	public FailOverMode getMode() {
		return mode;
	}

	/**
	 * Called when the work cannot start because another node holds it.
	 */
	protected void onActive() {
	}

	/**
	 * @return whether this node may do the work now
	 */
	public boolean startWork() throws Exception {
		if (mode == FailOverMode.OFF) {
			return true;
		}
		if (active) {
			lock.update();
			return true;
		}
		active = lock.tryLock();
		if (active) {
			log.info(name + " is active on this node (" + mode + ")");
		} else {
			onActive();
		}
		return active;
	}

	/** Renews the lock during a long round. */
	public void updateWork() throws Exception {
		if (active) {
			lock.update();
		}
	}

	/** Ends a round. */
	public void endWork() throws Exception {
		if (!active) {
			return;
		}
		if (mode == FailOverMode.SECONDARY) {
			release();
		} else {
			lock.update();
		}
	}

	/** Gives the work up to the other nodes. */
	public void release() {
		if (active) {
			active = false;
			LockManager.unlock(lock);
		}
	}
}
