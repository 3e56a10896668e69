/*
 * Runs JavaScript source in Rhino with caller-supplied objects in scope, an instruction budget and
 * a ClassShutter that limits which Java classes scripts may see. Configure it with
 * addObjectToScope, setInstructionCountLimit and setEnabledJavaClasses before calling
 * evaluateString. Each evaluateString call builds a new ContextFactory, so the budget starts fresh
 * for each evaluation. Each call also gets a new standard scope, and the stored objects are copied
 * into it.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Rhinoをサンドボックス化して実行するためのクラス。
 * 
 */
public class SandboxedRhino {

	private Map<String, Object> objects = new HashMap<String, Object>();
	/**
	 * The default is 1,000,000 instructions; zero or a negative value turns off both the counting
	 * and interpreter mode.
	 */
	private int instructionCountLimit = 1000000;
	private boolean enableAllJavaPackages = false;
	private String[] enabledJavaClasses = null;

	public SandboxedRhino() {
	}

	public void addObjectToScope(String name, Object object) {
		objects.put(name, object);
	}

	public Object getObject(String name) {
		return objects.get(name);
	}

	public void setInstructionCountLimit(int limit) {
		instructionCountLimit = limit;
	}

	/**
	 * 利用可能にするJavaのクラス名を指定する。<br />
	 * <code>setEnabledJavaClasses("*")</code> ですべて許可
	 * <code>setEnabledJavaClasses("jp.co.fenritia.*")</code> で指定パッケージ直下のクラスを許可
	 * <code>setEnabledJavaClasses("jp.co.fenritia.insuite.smartcab.util.Logger")</code> で指定クラスのみ許可
	 * 指定なしもしくはnullですべて禁止
	 * 
	 * @param classes 利用可能にするクラスの一覧
	 */
	public void setEnabledJavaClasses(String... classes) {
		if (classes == null || classes.length == 0) {
			enabledJavaClasses = null;
			enableAllJavaPackages = false;
		} else {
			// The array is cloned, so later changes by the caller have no effect. Blank entries
			// become null and the shutter skips them. The loop stops at "*", because with that
			// entry the shutter is never installed.
			enabledJavaClasses = classes.clone();
			enableAllJavaPackages = false;
			for (int i = 0; i < enabledJavaClasses.length; ++i) {
				String c = enabledJavaClasses[i] = StringUtils.stripToNull(enabledJavaClasses[i]);
				if ("*".equals(c)) {
					enableAllJavaPackages = true;
					break;
				}
			}
		}
	}

	public Object evaluateString(String source, String sourceFileName) {
		// This is a plain text check, so "getClass" anywhere, even inside a string or a comment,
		// is rejected unless "*" was enabled.
		if (source.contains("getClass") && !enableAllJavaPackages) {
			throw new SecurityException("cannot call getClass in '" + sourceFileName + "' : " + source);
		}

		// Exit any context left on the current thread.
		while (Context.getCurrentContext() != null) {
			Context.exit();
		}

		ContextFactory contextFactory = new ContextFactory() {
			// The budget belongs to this factory instance, so it is shared by all contexts it
			// makes during one evaluateString call.
			private int instructionsLeft = instructionCountLimit;

			// 実行時間の制限を命令数で行い、上限を超えたら Error を投げる。
			protected void observeInstructionCount(Context cx, int instructionCount) {
				if (instructionCountLimit <= 0) {
					return;
				}

				// With the default limit and the threshold of 10,000, the count reaches 0 after
				// 100 callbacks, and the 101st makes it negative and aborts.
				instructionsLeft -= instructionCount;
				if (instructionsLeft < 0) {
					// An Error is thrown so that script catch blocks do not swallow it; run below
					// wraps it in a RuntimeException.
					throw new Error("script execution aborted: instruction count reached");
				}
			}

			@Override
			protected Context makeContext() {
				Context c = super.makeContext();

				if (instructionCountLimit > 0) {
					c.setInstructionObserverThreshold(10000);

					// 命令数の監視にはインタプリタモード(-1)が必要。
					c.setOptimizationLevel(-1);
				}

				if (!enableAllJavaPackages) {
					c.setClassShutter(new ClassShutter() {

						public boolean visibleToScripts(String classOrPackageName) {
							// With no list configured, every class and package is hidden.
							if (enabledJavaClasses == null) {
								return false;
							}

							for (String name : enabledJavaClasses) {
								if (name == null) {
									continue;
								}

								// Rhino also asks about packages. For the entry
								// "java.util.Vector", the query "java.util" is allowed because the
								// next character is '.'. The charAt index is in range because the
								// names are not equal, so the entry is the longer one.
								if (name.startsWith(classOrPackageName)) {
									// 完全一致
									if (classOrPackageName.equals(name)) {
										return true;
									}
									// 前方一致だけでは java.util.Vector が java.util.Vector2 に一致してしまうため、'.' 区切りの場合のみ許可
									if (name.charAt(classOrPackageName.length()) == '.') {
										return true;
									}
								}
								// With "jp.co.fenritia.*", "jp.co.fenritia.Foo" is allowed, but
								// "jp.co.fenritia.sub.Bar" is not, because its package part
								// differs.
								if (name.endsWith(".*") && classOrPackageName.contains(".")) {
									String packageName = StringUtils.substringBeforeLast(classOrPackageName, ".");
									if (packageName.equals(StringUtils.substringBeforeLast(name, "."))) {
										return true;
									}
								}
							}
							return false;
						}
					});
				}

				return c;
			}
		};

		return contextFactory.call(new ContextAction() {
			public Object run(Context cx) {
				// A fresh standard scope is made for each evaluation, so globals defined by one
				// script do not carry over to the next.
				Scriptable scope = cx.initStandardObjects();
				for (Map.Entry<String, Object> o : objects.entrySet()) {
					ScriptableObject.putProperty(scope, o.getKey(), o.getValue());
				}
				try {
					return cx.evaluateString(scope, source, sourceFileName, 0, null);
				} catch (Error e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
