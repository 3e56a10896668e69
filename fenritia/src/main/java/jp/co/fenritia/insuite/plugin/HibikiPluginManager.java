/*
 * Dispatches a named hook to plugin objects by reflection, in constructor order. For each plugin,
 * it invokes the first public method that has the hook's name and the same argument count. args
 * must not be null.
 */
package jp.co.fenritia.insuite.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * フックポイントの呼び出し。プラグインはフックポイント名と同じ名前の public メソッドを持つオブジェクトで、
 * 登録順に呼ばれ、最初に null 以外を返したプラグインの戻り値がフックの結果になる。
 */
public class HibikiPluginManager {

	private final List<Object> plugins;

	public HibikiPluginManager(Object... plugins) {
		this.plugins = Arrays.asList(plugins);
	}

	/**
	 * @return 最初に null 以外を返したハンドラの戻り値。ハンドラが無いか全て null なら null
	 */
	public Object callHookPoint(String name, Object[] args) throws Exception {
		for (Object plugin : plugins) {
			for (Method method : plugin.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					try {
						Object result = method.invoke(plugin, args);
						if (result != null) {
							return result;
						}
					} catch (InvocationTargetException e) {
						// Exceptions from the plugin surface unwrapped. An Error cause is rethrown
						// still wrapped.
						throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
					}
					// After a null result, the plugin's other same-named methods are skipped and
					// the next plugin is tried.
					break;
				}
			}
		}
		return null;
	}
}
