package jp.co.fenritia.insuite.system.js.impl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A script written by users: it sees only the Java classes that the setting allows and may run a
 * limited number of instructions. Its errors come out as {@link JsError}.
 */
public class HibikiScriptJSImpl extends HibikiScriptImpl {

	private final Map<String, Object> globals = new LinkedHashMap<>();
	private String[] enabledJavaClasses = null;
	private boolean enableAllJavaPackages = false;
	private int instructionLimit = 0;
	private final ThreadLocal<int[]> instructionsLeft = new ThreadLocal<>();

	/**
	 * @param enabledJavaClasses comma-separated class names, "package.*" for a package's classes,
	 *            "*" for all; null or empty for none
	 * @param instructionLimit instructions a call may run; 0 or less for no limit
	 */
	public void setSecurityController(String enabledJavaClasses, int instructionLimit) {
		String[] names = StringUtils.stripAll(StringUtils.split(enabledJavaClasses, ','));
		this.enabledJavaClasses = names;
		this.enableAllJavaPackages = names != null && Arrays.asList(names).contains("*");
		this.instructionLimit = instructionLimit;
	}

	public boolean isEnableAllJavaPackages() {
		return enableAllJavaPackages;
	}

	/** Makes the object a global variable of the script. */
	public void putGlobalObject(String name, Object value) {
		globals.put(name, value);
	}

	@Override
	public Object callFunction(String name, Object[] args, long timeout) {
		instructionsLeft.set(new int[] {instructionLimit});
		try {
			return super.callFunction(name, args, timeout);
		} catch (RhinoException e) {
			throw new JsError(e.details() + " (" + e.sourceName() + "#" + e.lineNumber() + ")", e);
		} finally {
			instructionsLeft.remove();
		}
	}

	@Override
	protected void configure(Context cx, boolean observe) {
		super.configure(cx, observe || instructionLimit > 0);
		if (!enableAllJavaPackages) {
			// Java strings, numbers and booleans reach the script as its own values, not as hidden classes
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			cx.setClassShutter(new ClassShutter() {
				@Override
				public boolean visibleToScripts(String name) {
					return isVisible(name);
				}
			});
		}
	}

	/**
	 * An entry makes its class and the packages on the way to it visible; "p.*" makes the classes
	 * directly in package p visible.
	 */
	private boolean isVisible(String className) {
		if (enabledJavaClasses == null) {
			return false;
		}
		for (String name : enabledJavaClasses) {
			if (name.equals(className) || name.startsWith(className + ".")) {
				return true;
			}
			if (name.endsWith(".*") && StringUtils.substringBeforeLast(className, ".").equals(name.substring(0, name.length() - 2))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void checkInstructions(int instructionCount) {
		int[] left = instructionsLeft.get();
		if (instructionLimit > 0 && left != null && (left[0] -= instructionCount) < 0) {
			throw new Error("script execution aborted: instruction count reached");
		}
	}

	@Override
	protected RuntimeException failure(String message) {
		return new JsError(message, null);
	}

	@Override
	protected void initScope(Context cx, Scriptable scope) {
		for (Map.Entry<String, Object> g : globals.entrySet()) {
			ScriptableObject.putProperty(scope, g.getKey(), Context.javaToJS(g.getValue(), scope));
		}
	}

	/**
	 * An error of a user's script: a script error, a call to a hidden class or a reached limit.
	 */
	public static class JsError extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public JsError(String message, Throwable cause) {
			super(message, cause);
		}

		public String getErrorMessage() {
			return getMessage();
		}
	}
}
