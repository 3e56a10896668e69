/*
 * Lists the notification methods, each with a lowercase code that toString returns and fromCode
 * maps back.
 */
package jp.co.fenritia.insuite.system.message.impl;

/**
 * 通知方法の種別。toString() の値がコードとして設定ファイルや画面に保存される。
 */
public enum MessageType {
	MAIL("mail"),
	CHIWAWA("chiwawa"),
	HTTP("http");

	private final String code;

	private MessageType(String code) {
		this.code = code;
	}

	/**
	 * コードから種別を返す。未知のコードは null。
	 */
	public static MessageType fromCode(String code) {
		for (MessageType type : values()) {
			// Trims and compares case-insensitively, so " Mail " gives MAIL; null or an unknown
			// code matches nothing.
			if (type.code.equalsIgnoreCase(code == null ? null : code.trim())) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
