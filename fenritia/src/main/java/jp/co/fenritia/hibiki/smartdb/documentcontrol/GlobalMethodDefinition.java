/*
 * Holds a global method key and looks up its description and signature text in the DocumentControl
 * message resources, using the locale SessionValidator gives for the current request.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

public class GlobalMethodDefinition {

	protected String key;	

	/**
	 * コンストラクタ
	 */
	public GlobalMethodDefinition(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
	
	/**
	 * メソッドの説明を返します。
	 */
	public String getDesc() {
		// The key is appended to a fixed prefix, so key "foo" reads
		// DocumentControl.globalMethod.server.desc.foo; a new message tool is built on each call.
		return new HibikiMessageTool(SessionValidator.getRequestLocale()).get("DocumentControl.globalMethod.server.desc." + key, "DocumentControl");
	}

	/**
	 * メソッドの仕様を返します。
	 */
	public String getSignature() {
		return new HibikiMessageTool(SessionValidator.getRequestLocale()).get("DocumentControl.globalMethod.server.signature." + key, "DocumentControl");
	}
}
