package jp.co.fenritia.insuite.plugin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * リクエストを処理するプラグイン。
 */
public interface HibikiPluginAction {

	/**
	 * @return 表示するページのパス。呼び出し元の画面を表示するなら null
	 */
	String service(HttpServletRequest request, HttpServletResponse response) throws HibikiPluginException;
}
