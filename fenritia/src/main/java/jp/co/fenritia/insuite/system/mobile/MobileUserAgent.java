package jp.co.fenritia.insuite.system.mobile;

/**
 * A browser family that pages treat specially; toString gives its short name.
 */
public interface MobileUserAgent {
}
