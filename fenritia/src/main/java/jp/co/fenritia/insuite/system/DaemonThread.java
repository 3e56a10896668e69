package jp.co.fenritia.insuite.system;

/**
 * A background thread of the application. Its run loop ends when isTerminated() is true;
 * terminate() sets the flag and interrupts a sleep. Threads handed to
 * HibikiApplication.registerDaemonThread are terminated when the application stops.
 */
public abstract class DaemonThread extends Thread {

	private volatile boolean terminated = false;

	protected DaemonThread() {
		setDaemon(true);
	}

	public void terminate() {
		terminated = true;
		interrupt();
	}

	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * @return whether the thread can do its work in this configuration
	 */
	public boolean isReady() {
		return true;
	}
}
