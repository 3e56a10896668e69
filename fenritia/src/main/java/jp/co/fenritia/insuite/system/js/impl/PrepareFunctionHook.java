package jp.co.fenritia.insuite.system.js.impl;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Turns the arguments given to {@link HibikiScriptImpl#callFunction} into those the script
 * function gets, e.g. to pack them into one script object.
 */
public interface PrepareFunctionHook {

	Object[] prepareArguments(Context cx, Scriptable scope, Scriptable thisObj, Object[] originalArgs);
}
