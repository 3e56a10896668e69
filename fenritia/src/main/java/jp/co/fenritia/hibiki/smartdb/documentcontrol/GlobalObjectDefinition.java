/*
 * Pairs a global object key with a Class and looks up the object's description and signature text
 * in the DocumentControl message resources. It uses the current request's locale and globalObject
 * keys rather than globalMethod keys.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

public class GlobalObjectDefinition {

	protected String key;
	/**
	 * Returned as given by getType; neither text lookup uses it.
	 */
	protected Class<?> type;

	/**
	 * コンストラクタ
	 */
	public GlobalObjectDefinition(String key, Class<?> type) {
		this.key = key;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public Class<?> getType() {
		return type;
	}

	/**
	 * オブジェクトの説明を返します。
	 */
	public String getDesc() {
		// Key "foo" reads DocumentControl.globalObject.server.desc.foo, and getSignature uses its
		// signature prefix in the same way.
		return new HibikiMessageTool(SessionValidator.getRequestLocale()).get("DocumentControl.globalObject.server.desc." + key, "DocumentControl");
	}

	/**
	 * オブジェクトの仕様を返します。
	 */
	public String getSignature() {
		return new HibikiMessageTool(SessionValidator.getRequestLocale()).get("DocumentControl.globalObject.server.signature." + key, "DocumentControl");
	}
}
