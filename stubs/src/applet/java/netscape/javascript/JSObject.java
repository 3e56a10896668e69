/*
 * Stand-in for the browser's Java-to-JavaScript bridge (LiveConnect), which only a browser that hosts applets
 * provides and which the JDK no longer has. Where no page hosts the applet, a call of a page script is written to
 * standard output as "JavaScript: name(arg, ...)" instead of being run.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

	private JSObject() {
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) {
		String list = Arrays.toString(args);
		System.out.println("JavaScript: " + methodName + "(" + list.substring(1, list.length() - 1) + ")");
		return null;
	}
}
