package jp.co.fenritia.insuite.system.lock;

/**
 * A named lock shared by every thread and every node working on the same database.
 */
public interface Lock {

	/** Waits until the lock is held. */
	void lock() throws InterruptedException;

	/** Takes the lock if it is free; never waits. */
	boolean tryLock() throws InterruptedException;

	/** Gives back the lock if this object holds it. */
	void unlock() throws InterruptedException;

	/** Renews the lock so that it does not expire while its work goes on. */
	void update() throws InterruptedException;
}
