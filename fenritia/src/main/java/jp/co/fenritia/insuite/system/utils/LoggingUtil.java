package jp.co.fenritia.insuite.system.utils;

public class LoggingUtil {

	private LoggingUtil() {
	}

	/**
	 * "name: 123 ms", the time since beginTime (System.currentTimeMillis()).
	 */
	public static String generateTimeKeeperMessage(String name, long beginTime) {
		return name + ": " + (System.currentTimeMillis() - beginTime) + " ms";
	}
}
