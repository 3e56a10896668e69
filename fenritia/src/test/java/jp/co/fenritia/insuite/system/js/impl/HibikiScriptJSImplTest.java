/*
 * Builds every test's user script the same way: a security controller with the enabled Java
 * packages and an instruction limit, an apiDoc global holding a one-entry Java map, and the source
 * under a fixed name. Each test then calls the script's calculate function.
 */
package jp.co.fenritia.insuite.system.js.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

/**
 * A user's script prepared the way DynaChangeJSHandler prepares it, and called.
 */
public class HibikiScriptJSImplTest {

	private static HibikiScriptJSImpl script(String packages, int instructionLimit, String source) {
		HibikiScriptJSImpl s = new HibikiScriptJSImpl();
		s.setSecurityController(packages, instructionLimit);
		s.putGlobalObject("apiDoc", Collections.singletonMap("title", "Order"));
		s.setScriptSource("_dynaChangeableLabelItem_15", source, -1);
		return s;
	}

	@Test
	public void callsTheFunctionWithGlobalsAndArguments() {
		// apiDoc.get('title') calls the map's get and gives "Order", and 6 * 7 gives 42, hence
		// "Order: 42".
		HibikiScriptJSImpl s = script("java.util.*", 1000000, "function calculate(a, b) { return apiDoc.get('title') + ': ' + a * b; }");
		assertEquals("Order: 42", s.callFunction("calculate", new Object[] { 6, 7 }));
	}

	@Test(timeout = 20000)
	public void runawayScriptsAreAbortedByTheInstructionLimitAndTheTimeout() {
		String loop = "function calculate() { while (true) {} }";
		// One script has an instruction limit of 100000 with a timeout of 0, and the other a limit
		// of 0 with a timeout of 200, so each call exercises one of the two ways of aborting. The
		// 20000 ms test timeout fails the run if a loop is never ended.
		assertFails(script(null, 100000, loop), 0);
		assertFails(script(null, 0, loop), 200);
	}

	@Test
	public void onlyTheEnabledJavaClassesAreVisible() {
		// With java.util.* enabled an ArrayList can be built, but neither java.io nor the
		// subpackage java.util.concurrent is reachable, and with null packages not even java.util
		// is.
		assertEquals(0, ((Number) script("java.util.*", 0, "function calculate() { return new java.util.ArrayList().size(); }")
				.callFunction("calculate", new Object[0])).intValue());
		assertFails(script("java.util.*", 0, "function calculate() { return new java.io.File('x'); }"), 0);
		assertFails(script("java.util.*", 0, "function calculate() { return new java.util.concurrent.ConcurrentHashMap(); }"), 0);
		assertFails(script(null, 0, "function calculate() { return new java.util.ArrayList(); }"), 0);
	}

	/**
	 * Passes only on JsError: a normal return reaches fail(), and any other exception propagates
	 * and fails the test.
	 */
	private static void assertFails(HibikiScriptJSImpl s, long timeout) {
		try {
			s.callFunction("calculate", new Object[0], timeout);
			fail();
		} catch (HibikiScriptJSImpl.JsError expected) {
		}
	}
}
