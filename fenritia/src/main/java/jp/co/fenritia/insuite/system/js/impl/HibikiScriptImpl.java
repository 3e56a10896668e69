package jp.co.fenritia.insuite.system.js.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.system.js.HibikiScript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A Rhino script: its source is run in a fresh scope on every call, with the defined host classes,
 * and then the named function is called.
 */
public class HibikiScriptImpl implements HibikiScript {

	private final List<Class<?>> definedClasses = new ArrayList<>();
	private final List<PrepareFunctionHook> hooks = new ArrayList<>();
	private String sourceName;
	private String source;
	private int optimizationLevel = -1;
	private volatile Script compiled;

	/**
	 * Adds a host class (a ScriptableObject subclass) that the script can construct and call.
	 */
	public void addDefinedClass(Class<?> cls) {
		definedClasses.add(cls);
	}

	/**
	 * @param optimizationLevel Rhino's optimization level: -1 interprets (needed for limits), 0 to 9
	 *            compile to bytecode
	 */
	public void setScriptSource(String name, String source, int optimizationLevel) {
		this.sourceName = name;
		this.source = source;
		this.optimizationLevel = optimizationLevel;
		this.compiled = null;
	}

	public void addPrepareFunctionHook(PrepareFunctionHook hook) {
		hooks.add(hook);
	}

	@Override
	public Object callFunction(String name, Object[] args) {
		return callFunction(name, args, 0);
	}

	@Override
	public Object callFunction(final String name, final Object[] args, long timeout) {
		final long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
		ContextFactory factory = new ContextFactory() {
			@Override
			protected void observeInstructionCount(Context cx, int instructionCount) {
				if (deadline > 0 && System.currentTimeMillis() > deadline) {
					// An Error cannot be caught by the script's own try/catch.
					throw new Error("script " + sourceName + " timed out");
				}
				checkInstructions(instructionCount);
			}

			@Override
			protected Context makeContext() {
				Context cx = super.makeContext();
				configure(cx, deadline > 0);
				return cx;
			}
		};
		try {
			return factory.call(cx -> run(cx, name, args));
		} catch (Error e) {
			throw failure(e.getMessage());
		}
	}

	/**
	 * Sets up each new context; subclasses add their limits.
	 *
	 * @param observe whether instructions must be observed
	 */
	protected void configure(Context cx, boolean observe) {
		if (observe) {
			cx.setInstructionObserverThreshold(10000);
			cx.setOptimizationLevel(-1);
		} else {
			cx.setOptimizationLevel(optimizationLevel);
		}
	}

	/** Called while the script runs with the instructions since the last call. */
	protected void checkInstructions(int instructionCount) {
	}

	/** The exception for a call that was aborted. */
	protected RuntimeException failure(String message) {
		return new EvaluatorException(message, sourceName, 0);
	}

	/** Puts more objects into a new scope. */
	protected void initScope(Context cx, Scriptable scope) {
	}

	@SuppressWarnings("unchecked")
	private Object run(Context cx, String name, Object[] args) {
		Scriptable scope = cx.initStandardObjects();
		try {
			for (Class<?> c : definedClasses) {
				ScriptableObject.defineClass(scope, (Class<? extends Scriptable>) c);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot define script classes", e);
		}
		initScope(cx, scope);
		Script script = compiled;
		if (script == null || cx.getOptimizationLevel() != optimizationLevel) {
			script = cx.compileString(source, sourceName, 1, null);
			if (cx.getOptimizationLevel() == optimizationLevel) {
				compiled = script;
			}
		}
		script.exec(cx, scope);
		Object f = ScriptableObject.getProperty(scope, name);
		if (!(f instanceof Function)) {
			throw new EvaluatorException("function " + name + " is not defined", sourceName, 0);
		}
		Object[] a = args;
		for (PrepareFunctionHook hook : hooks) {
			a = hook.prepareArguments(cx, scope, scope, a);
		}
		Object r = ((Function) f).call(cx, scope, scope, a);
		if (r instanceof Wrapper) {
			return ((Wrapper) r).unwrap();
		}
		return r instanceof Undefined ? null : r;
	}
}
