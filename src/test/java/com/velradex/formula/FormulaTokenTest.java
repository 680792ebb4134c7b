/*
 * Checks the token type FormulaToken picks from a token's text alone: operators, brackets, commas,
 * numbers, quoted strings and names. Function names match in any letter case, "NaN" and "1d" come
 * out as names rather than numbers, and "-3" is typed as a minus.
 */
package com.velradex.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormulaTokenTest {

	/**
	 * Every case passes 4 as the second argument, so only the text changes between checks.
	 */
	private static int type(String text) {
		return new FormulaToken(text, 4).type;
	}

	@Test
	public void typesTokensByText() {
		assertEquals(FormulaToken.PLUS, type("+"));
		assertEquals(FormulaToken.MINUS, type("-3"));
		assertEquals(FormulaToken.LPAREN, type("("));
		assertEquals(FormulaToken.COMMA, type(","));
		assertEquals(FormulaToken.NUMBER, type("12.5"));
		assertEquals(FormulaToken.FUNCTION, type("Sum"));
		assertEquals(FormulaToken.FUNCTION, type("subtotal"));
		assertEquals(FormulaToken.NAME, type("revenue"));
		assertEquals(FormulaToken.NAME, type("NaN"));
		assertEquals(FormulaToken.NAME, type("1d"));
		assertEquals(FormulaToken.LESS, type("<"));
		assertEquals(FormulaToken.LBRACKET, type("["));
		assertEquals(FormulaToken.STRING, type("'East'"));
	}
}
