/*
 * Two-valued deletion state: ACTIVE has ordinal 0, DELETED ordinal 1.
 */
package jp.co.fenritia.hibiki.smartdb.api;

public enum DelFlag {
	/** 削除されていない */
	ACTIVE,
	
	/** 削除済 */
	DELETED;
}
