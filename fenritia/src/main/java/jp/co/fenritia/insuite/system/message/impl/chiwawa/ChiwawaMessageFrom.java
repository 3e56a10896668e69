/*
 * The sender's icon URL and name, written to JSON by field.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

/**
 * メッセージの差出人表示。
 */
public class ChiwawaMessageFrom {

	private final String iconUrl;
	private final String name;

	public ChiwawaMessageFrom(String iconUrl, String name) {
		this.iconUrl = iconUrl;
		this.name = name;
	}
}
