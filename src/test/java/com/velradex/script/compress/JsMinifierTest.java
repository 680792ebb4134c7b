/*
 * Checks JsMinifier.compress: a small function has to come back shorter, without its comment, with
 * its parameter names renamed, and with its name and the non-ASCII character kept. A script with a
 * syntax error has to come back unchanged.
 */
package com.velradex.script.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsMinifierTest {

	@Test
	public void minifiesScriptAndMungesLocalNames() {
		// The é checks that non-ASCII text in a string literal survives compression.
		String js = "function add(firstNumber, secondNumber) {\n"
				+ "    // sum of two\n"
				+ "    var total = firstNumber + secondNumber;\n"
				+ "    return total + \"\u00e9\";\n"
				+ "}\n";
		String min = JsMinifier.compress(js, "add.js");
		assertTrue(min, min.length() < js.length());
		assertFalse(min, min.contains("firstNumber"));
		assertFalse(min, min.contains("sum of two"));
		assertTrue(min, min.startsWith("function add("));
		assertTrue(min, min.contains("\u00e9"));
	}

	@Test
	public void syntaxErrorReturnsScriptUnchanged() {
		String js = "function broken( {\n  return 1;\n";
		// The unchanged script comes back instead of an exception.
		assertEquals(js, JsMinifier.compress(js, "broken.js"));
	}
}
