/*
 * Wraps a JSONObject so get returns null when no object is wrapped or the key is absent; wrap
 * makes a new wrapper.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import net.sf.json.JSONObject;

/**
 * 煩雑なnullチェックを代行するラッパークラス
 */
public class EasyJSONWrapper {

	private JSONObject json;

	public EasyJSONWrapper() {
	}

	public EasyJSONWrapper(JSONObject json) {
		this.json = json;
	}

	public Object get(String key) {
		return json != null && json.has(key) ? json.get(key) : null;
	}

	public EasyJSONWrapper wrap(JSONObject json) {
		return new EasyJSONWrapper(json);
	}
}
