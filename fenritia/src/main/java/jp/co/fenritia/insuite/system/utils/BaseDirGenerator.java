package jp.co.fenritia.insuite.system.utils;

/**
 * The part of a binder's or cabinet's base directory that comes from its id, e.g. "brd" + "/12".
 */
public class BaseDirGenerator {

	private BaseDirGenerator() {
	}

	public static String generate(long id) {
		return "/" + id;
	}
}
