/*
 * Classifies one piece of formula text into a token kind on construction, storing the text, its
 * position and an int type from the constants below. Operators, brackets, commas and quotes are
 * recognised by the first character alone, so text starting with one of them takes that kind
 * whatever follows. Other text becomes a number if it parses as one, a function if it is one of
 * the aggregate names, and a name otherwise.
 */
package com.velradex.formula;

public class FormulaToken {

	public String text;
	/**
	 * Defaults to NONE; the constructor never yields CONCAT, DOT or BOOLEAN.
	 */
	public int type = NONE;
	public int position = 0;
	public String alias;
	public String label;

	public static final int NONE = 0;
	public static final int CONCAT = 1;
	public static final int POWER = 2;
	public static final int PLUS = 3;
	public static final int MINUS = 4;
	public static final int TIMES = 5;
	public static final int DIVIDE = 6;
	public static final int PERCENT = 7;
	public static final int LPAREN = 8;
	public static final int COMMA = 9;
	public static final int EQUALS = 10;
	public static final int RPAREN = 11;
	public static final int LESS = 12;
	public static final int GREATER = 13;
	public static final int AND = 14;
	public static final int OR = 15;
	public static final int NOT = 16;
	public static final int COLON = 17;
	public static final int SEMICOLON = 18;
	public static final int DOT = 19;
	public static final int QUESTION = 20;
	public static final int LBRACKET = 21;
	public static final int NAME = 22;
	public static final int RBRACKET = 23;
	public static final int STRING = 24;
	public static final int NUMBER = 25;
	public static final int BOOLEAN = 26;
	public static final int FUNCTION = 27;
	
	public FormulaToken(String text, int position) {
		this.text = text;
		if (text.length() > 0) {
			char c = text.charAt(0);
			this.position = position;
			type = NONE;
			switch (c) {
				case '+' :
					type = PLUS;
					break;
				// Text such as "-5" is typed MINUS here too, since only the first character is
				// checked.
				case '-' :
					type = MINUS;
					break;
				case '*' :
					type = TIMES;
					break;
				case '/' :
					type = DIVIDE;
					break;
				case '^' :
					type = POWER;
					break;
				case '(' :
					type = LPAREN;
					break;
				case ')' :
					type = RPAREN;
					break;
				case ',' :
					type = COMMA;
					break;
				default :
					// The index into this operator string picks the type at the same index in the
					// array below, so both must keep the same order; for example '&' is at index 4
					// and maps to AND.
					int op = "%=<>&|!:;?[]".indexOf(c);
					if (op > -1) {
						type = new int[] { PERCENT, EQUALS, LESS, GREATER, AND, OR, NOT, COLON, SEMICOLON, QUESTION, LBRACKET, RBRACKET }[op];
						break;
					}
					if (c == '"' || c == '\'') {
						type = STRING;
						break;
					}
					// Text that fails to parse stays NaN, and so does the literal "NaN", so both
					// become names or functions; so do "Infinity" and texts such as "1d" that do
					// not end in a digit or a point.
					double val = Double.NaN;
					try {
						val = Double.parseDouble(text);
					} catch (Exception e) {}
					char last = text.charAt(text.length() - 1);
					if (!Character.isDigit(last) && last != '.') val = Double.NaN;
					if(Double.isNaN(val)) {
						if(isAggregateName(text)) {
							type = FUNCTION;
						} else {
							type = NAME;
						}
					} else {
						type = NUMBER;
					}
			}

		} else {
			// Empty text gets NONE and keeps position 0, because the position argument is only
			// stored in the non-empty branch.
			type = NONE;
		}
	
	}

	/**
	 * Matches the lowercased text against nine aggregate names, so "SUM" and "sum" both count.
	 */
	private boolean isAggregateName(String name) {
		boolean isAggregate = false;
		String lowerCaseName = name.toLowerCase();
		if(lowerCaseName.equals("count") || lowerCaseName.equals("record")
		  || lowerCaseName.equals("avg") || lowerCaseName.equals("sum")
		  || lowerCaseName.equals("max") || lowerCaseName.equals("min")
		  || lowerCaseName.equals("strlength")) {
			isAggregate = true;
		}

		if(lowerCaseName.equals("subtotal")) {
			isAggregate = true;
		}

		if(lowerCaseName.equals("total")) {
			isAggregate = true;
		}

		return isAggregate;
	}

}
