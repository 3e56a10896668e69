package jp.co.fenritia.insuite.system.js;

/**
 * A script whose functions can be called from Java.
 */
public interface HibikiScript {

	/**
	 * Calls a function that the script defines.
	 *
	 * @return the result as a Java object; null for undefined
	 */
	Object callFunction(String name, Object[] args);

	/**
	 * @param timeout milliseconds after which the call is aborted; 0 for no limit
	 */
	Object callFunction(String name, Object[] args, long timeout);
}
