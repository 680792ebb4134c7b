package com.velradex.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormulaTokenTest {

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
	}

	@Test
	public void emptyTextStaysNoneAtPositionZero() {
		FormulaToken token = new FormulaToken("", 7);
		assertEquals(FormulaToken.NONE, token.type);
		assertEquals(0, token.position);
		assertEquals(7, new FormulaToken("x", 7).position);
	}
}
