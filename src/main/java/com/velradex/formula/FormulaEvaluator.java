/*
 * Evaluates a formula with a recursive-descent parser that computes values while it parses,
 * without building a tree. tokenize produces the tokens, and evaluate walks them through
 * comparison, additive, multiplicative, power and unary, from lowest to highest precedence,
 * sharing the tokens and pos fields. Before parsing, a constructor fills valueMap from a cache row
 * through columnValue, from a map, or from "name=value" text. unary hands function calls to
 * function. With a cache, function reads a field's column again over the selected rows, all rows
 * or the group rows.
 */
package com.velradex.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velradex.engine.report.query.TreeFilter;
import com.velradex.pivot.CacheInfo;
import com.velradex.pivot.RowValue;
import com.velradex.pivot.FilterSet;
import com.velradex.pivot.ReportItem;
import com.velradex.util.NumericValue;

/**
 * Evaluates the expression of a formula measure. Names are the expression fields of the item
 * (written plainly or in [brackets]); their values come from one cache row or from a given map.
 * Supports + - * / ^ %, parentheses, comparisons (= <> < > <= >=, giving 1 or 0, a leading !
 * negates) and the aggregates sum, avg, min, max, count, record, strlength, subtotal and total,
 * which run over the selected rows when a cache is given.
 */
public class FormulaEvaluator {
	/**
	 * Passed to every NumericValue created. In multiply, exact values are multiplied as BigDecimal
	 * and the others as double.
	 */
	private final boolean exact;
	private final String expression;
	private final ReportItem field;
	private CacheInfo cache;
	private int rowIndex = -1;
	private List<Integer> selectedData;
	/**
	 * Keys are column indexes. When the map is non-empty, columnValue gives empty for any column
	 * not in it.
	 */
	private HashMap<Integer, Integer> selectedSet;
	/**
	 * record() returns this value plus one, so records count from 1.
	 */
	private int selectedItem;
	/**
	 * The rows of the grid row the evaluated cell stands in, over which subtotal aggregates; the
	 * cell's own rows when not set.
	 */
	public List<Integer> groupRows;
	/**
	 * The value of every expression field used, by name.
	 */
	public Map<String, NumericValue> valueMap = new HashMap<String, NumericValue>();
	/**
	 * Set when the expression is a negated (!) condition that holds, i.e. the row is excluded.
	 */
	public boolean negated = false;

	/**
	 * Parser state. evaluate sets both fields before each parse, and the parse methods move pos
	 * forward.
	 */
	private List<FormulaToken> tokens;
	private int pos;

	/**
	 * Evaluates on cache row rowIndex; aggregates run over the rows in selectedData.
	 */
	public FormulaEvaluator(boolean exact, String expression, ReportItem field, CacheInfo cache, int rowIndex,
			List<Integer> selectedData, HashMap<Integer, Integer> selectedSet, int selectedItem, TreeFilter filter,
			FilterSet context) {
		this.exact = exact;
		this.expression = expression;
		this.field = field;
		this.cache = cache;
		this.rowIndex = rowIndex;
		this.selectedData = selectedData;
		this.selectedSet = selectedSet;
		this.selectedItem = selectedItem;
		// Every expression field is read at once from rowIndex, keyed by its getName().
		if (field != null && field.expressionFields != null) {
			for (int i = 0; i < field.expressionFields.size(); i++) {
				ReportItem ef = field.expressionFields.get(i);
				valueMap.put(ef.getName(), columnValue(ef, rowIndex));
			}
		}
	}

	/**
	 * Evaluates on the given values.
	 */
	public FormulaEvaluator(boolean exact, String expression, ReportItem field, Map<String, NumericValue> values) {
		this.exact = exact;
		this.expression = expression;
		this.field = field;
		if (values != null) {
			this.valueMap.putAll(values);
		}
	}

	/**
	 * Evaluates on the values given as text, "name=value" pairs separated by ";".
	 */
	public FormulaEvaluator(boolean exact, String expression, ReportItem field, String valueText) {
		this.exact = exact;
		this.expression = expression;
		this.field = field;
		if (valueText != null) {
			// For "a=1;b=2" the map gets a→1 and b→2. Parts with no '=', or with '=' first, are
			// skipped.
			String[] parts = valueText.split(";");
			for (int i = 0; i < parts.length; i++) {
				int p = parts[i].indexOf('=');
				if (p > 0) {
					valueMap.put(parts[i].substring(0, p).trim(), NumericValue.parse(exact, parts[i].substring(p + 1)));
				}
			}
		}
	}

	/**
	 * The result; empty for an empty expression, NONE for one that cannot be read.
	 */
	public NumericValue evaluate() {
		if (expression == null || expression.trim().equals("")) {
			return NumericValue.empty(exact);
		}
		tokens = tokenize(expression);
		pos = 0;
		boolean not = false;
		// A ! is recognised only at the very start. "!=" is a single token, so it never counts as
		// a negation here.
		if (peekText("!")) {
			pos++;
			not = true;
		}
		NumericValue v;
		try {
			v = comparison();
			// Tokens left over mean the text was not fully read; for example, "1 2" gives NONE.
			if (pos < tokens.size()) {
				return NumericValue.NONE;
			}
		} catch (IllegalStateException e) {
			return NumericValue.NONE;
		}
		if (not) {
			// A value holds when it is not null and not zero. With x=7, "!x>5" gives 1 from
			// comparison, so negated becomes true and the result is 0.
			boolean holds = !NumericValue.isNull(v) && !v.isZero();
			negated = holds;
			v = holds ? NumericValue.zero(exact) : NumericValue.one(exact);
		}
		return v;
	}

	// ----------------- parsing -----------------------------

	private static List<FormulaToken> tokenize(String s) {
		List<FormulaToken> list = new ArrayList<FormulaToken>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			// A number may start with a dot (".5") and may carry an exponent, so "1e-3" is a
			// single token.
			if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
					i++;
				if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					i++;
					if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
						i++;
					while (i < n && Character.isDigit(s.charAt(i)))
						i++;
				}
				list.add(new FormulaToken(s.substring(start, i), start));
			} else if (c == '[') {
				int e = s.indexOf(']', i);
				e = e < 0 ? n : e;
				FormulaToken t = new FormulaToken(s.substring(i + 1, e), start);
				t.type = FormulaToken.NAME;
				list.add(t);
				i = e + 1;
			} else if (c == '"' || c == '\'') {
				int e = s.indexOf(c, i + 1);
				e = e < 0 ? n : e;
				FormulaToken t = new FormulaToken(s.substring(i + 1, e), start);
				t.type = FormulaToken.STRING;
				list.add(t);
				i = e + 1;
			} else if (Character.isLetter(c) || c == '_') {
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.'))
					i++;
				list.add(new FormulaToken(s.substring(start, i), start));
			} else {
				i++;
				// Reads two-character operators: <=, >=, !=, == and <>.
				if (i < n && (c == '<' || c == '>' || c == '!' || c == '=') && (s.charAt(i) == '=' || (c == '<' && s.charAt(i) == '>')))
					i++;
				list.add(new FormulaToken(s.substring(start, i), start));
			}
		}
		return list;
	}

	private boolean peekText(String text) {
		return pos < tokens.size() && tokens.get(pos).text.equals(text);
	}

	private FormulaToken next() {
		if (pos >= tokens.size()) {
			throw new IllegalStateException("unexpected end of formula");
		}
		return tokens.get(pos++);
	}

	/**
	 * Comparisons are left-associative and each gives 1 or 0, so "1<2<3" is read as (1)<3 and
	 * gives 1.
	 */
	private NumericValue comparison() {
		NumericValue a = additive();
		while (pos < tokens.size()) {
			String op = tokens.get(pos).text;
			if (!(op.equals("=") || op.equals("==") || op.equals("<>") || op.equals("!=") || op.equals("<")
					|| op.equals(">") || op.equals("<=") || op.equals(">="))) {
				break;
			}
			pos++;
			NumericValue b = additive();
			boolean r;
			if (op.equals("<")) {
				r = NumericValue.lessThan(a, b);
			} else if (op.equals(">")) {
				r = NumericValue.greaterThan(a, b);
			} else if (op.equals("<=")) {
				r = NumericValue.lessOrEqual(a, b);
			} else if (op.equals(">=")) {
				r = NumericValue.greaterOrEqual(a, b);
			} else {
				// Equality means that both <= and >= hold.
				boolean eq = NumericValue.lessOrEqual(a, b) && NumericValue.greaterOrEqual(a, b);
				r = (op.equals("<>") || op.equals("!=")) ? !eq : eq;
			}
			a = r ? NumericValue.one(exact) : NumericValue.zero(exact);
		}
		return a;
	}

	private NumericValue additive() {
		NumericValue a = multiplicative();
		while (pos < tokens.size()) {
			int t = tokens.get(pos).type;
			if (t == FormulaToken.PLUS) {
				pos++;
				a = NumericValue.add(a, multiplicative());
			} else if (t == FormulaToken.MINUS) {
				pos++;
				a = NumericValue.subtract(a, multiplicative());
			} else {
				break;
			}
		}
		return a;
	}

	private NumericValue multiplicative() {
		NumericValue a = power();
		while (pos < tokens.size()) {
			int t = tokens.get(pos).type;
			if (t == FormulaToken.TIMES) {
				pos++;
				a = multiply(a, power());
			} else if (t == FormulaToken.DIVIDE) {
				pos++;
				a = NumericValue.divide(a, power());
			} else {
				break;
			}
		}
		return a;
	}

	/**
	 * The recursion makes ^ right-associative: 2^3^2 is 2^9, which is 512. A trailing % divides by
	 * 100 and binds tighter than *, so "200*50%" is 200*0.5, which is 100.
	 */
	private NumericValue power() {
		NumericValue a = unary();
		if (pos < tokens.size() && tokens.get(pos).type == FormulaToken.POWER) {
			pos++;
			a = NumericValue.pow(a, power());
		}
		if (peekText("%")) {
			pos++;
			a = NumericValue.divide(a, new NumericValue(exact, 100));
		}
		return a;
	}

	private NumericValue unary() {
		FormulaToken t = next();
		// Minus is computed as 0 minus the operand, and its recursion makes "--3" equal 3. power
		// reads the unary first, so "-2^2" is (-2)^2, which is 4.
		if (t.type == FormulaToken.MINUS) {
			return NumericValue.subtract(NumericValue.zero(exact), unary());
		}
		if (t.type == FormulaToken.PLUS) {
			return unary();
		}
		if (t.type == FormulaToken.LPAREN) {
			NumericValue v = comparison();
			expect(FormulaToken.RPAREN);
			return v;
		}
		if (t.type == FormulaToken.NUMBER) {
			return NumericValue.parse(exact, t.text);
		}
		// A quoted string is read as a number.
		if (t.type == FormulaToken.STRING) {
			return NumericValue.parse(exact, t.text);
		}
		// A FUNCTION token counts as a call only when "(" follows it. The commas between arguments
		// are optional. For each argument, names keeps the text of its first token when that token
		// is a NAME, and null otherwise.
		if (t.type == FormulaToken.FUNCTION && pos < tokens.size() && tokens.get(pos).type == FormulaToken.LPAREN) {
			pos++;
			List<String> names = new ArrayList<String>();
			List<NumericValue> args = new ArrayList<NumericValue>();
			while (pos < tokens.size() && tokens.get(pos).type != FormulaToken.RPAREN) {
				FormulaToken a = tokens.get(pos);
				names.add(a.type == FormulaToken.NAME ? a.text : null);
				args.add(comparison());
				if (pos < tokens.size() && tokens.get(pos).type == FormulaToken.COMMA) {
					pos++;
				}
			}
			expect(FormulaToken.RPAREN);
			return function(t.text.toLowerCase(), names, args);
		}
		// A FUNCTION token without "(" is looked up as a variable.
		if (t.type == FormulaToken.NAME || t.type == FormulaToken.FUNCTION) {
			return variable(t.text);
		}
		throw new IllegalStateException("unexpected token " + t.text);
	}

	private void expect(int type) {
		if (next().type != type) {
			throw new IllegalStateException("formula: ')' expected");
		}
	}

	// ----------------- values -----------------------------

	private NumericValue multiply(NumericValue a, NumericValue b) {
		// An error on either side gives NONE. Otherwise a null on either side gives empty.
		if (NumericValue.isError(a) || NumericValue.isError(b)) {
			return NumericValue.NONE;
		}
		if (NumericValue.isNull(a) || NumericValue.isNull(b)) {
			return NumericValue.empty(exact);
		}
		if (exact) {
			return NumericValue.parse(true, ((BigDecimal) a.toNumber()).multiply((BigDecimal) b.toNumber()).toPlainString());
		}
		return new NumericValue(exact, a.toDouble() * b.toDouble());
	}

	private NumericValue variable(String name) {
		if (valueMap.containsKey(name)) {
			return valueMap.get(name);
		}
		// If no exact key matches, the lookup ignores case and spaces, so "[net sales]" finds "Net
		// Sales". A name with no match gives empty.
		String compact = name.replaceAll(" ", "");
		for (Map.Entry<String, NumericValue> e : valueMap.entrySet()) {
			if (e.getKey() != null && e.getKey().replaceAll(" ", "").equalsIgnoreCase(compact)) {
				return e.getValue();
			}
		}
		return NumericValue.empty(exact);
	}

	private ReportItem findField(String name) {
		if (field != null && field.expressionFields != null && name != null) {
			for (int i = 0; i < field.expressionFields.size(); i++) {
				ReportItem ef = field.expressionFields.get(i);
				// A field matches on its exact getName(), or on its fieldName ignoring case.
				if (name.equals(ef.getName()) || name.equalsIgnoreCase(ef.fieldName)) {
					return ef;
				}
			}
		}
		return null;
	}

	private NumericValue columnValue(ReportItem ef, int row) {
		// Gives empty when there is no cache, when the row is out of range, or when the item has
		// no selected columns. Otherwise only the first selected index is read.
		if (cache == null || row < 0 || row >= cache.getItems().size() || ef.selectedIndexes == null
				|| ef.selectedIndexes.size() == 0) {
			return NumericValue.empty(exact);
		}
		int column = ef.selectedIndexes.get(0);
		if (selectedSet != null && selectedSet.size() > 0 && !selectedSet.containsKey(column)) {
			return NumericValue.empty(exact);
		}
		RowValue cell = cache.getItems().get(row).get(column);
		return cell == null ? NumericValue.empty(exact) : NumericValue.parse(exact, cell.text);
	}

	/**
	 * With a cache, a single name argument is aggregated over the selected rows (total over all
	 * rows of the result, subtotal over the group rows); otherwise the argument values are
	 * aggregated.
	 */
	private NumericValue function(String name, List<String> names, List<NumericValue> args) {
		// Arguments are ignored; the result is the 1-based position of selectedItem.
		if (name.equals("record")) {
			return new NumericValue(exact, selectedItem + 1);
		}
		List<NumericValue> values = args;
		// The cache is aggregated only when there is exactly one argument and it is a name that
		// matches an expression field. In every other case the argument values themselves are
		// aggregated.
		ReportItem ef = (cache != null && selectedData != null && names.size() == 1) ? findField(names.get(0)) : null;
		if (ef != null) {
			List<Integer> rows = selectedData;
			// total covers every cache row. subtotal covers groupRows when they are set, and
			// selectedData otherwise, like the other aggregates.
			if (name.equals("total")) {
				rows = new ArrayList<Integer>();
				for (int i = 0; i < cache.getItems().size(); i++) {
					rows.add(i);
				}
			} else if (name.equals("subtotal") && groupRows != null) {
				rows = groupRows;
			}
			values = new ArrayList<NumericValue>();
			for (int i = 0; i < rows.size(); i++) {
				// Negative row entries are skipped.
				if (rows.get(i) > -1) {
					values.add(columnValue(ef, rows.get(i)));
				}
			}
		}
		// Uses the first argument, never the cache column. A null or missing argument gives 0.
		if (name.equals("strlength")) {
			NumericValue v = args.size() > 0 ? args.get(0) : null;
			return new NumericValue(exact, NumericValue.isNull(v) ? 0 : v.toString().length());
		}
		NumericValue result = NumericValue.empty(exact);
		int count = 0;
		// Null values are skipped and are not counted. Any name other than min, max, count or avg
		// returns the sum; for example, sum, total and subtotal all do.
		for (int i = 0; i < values.size(); i++) {
			NumericValue v = values.get(i);
			if (NumericValue.isNull(v)) {
				continue;
			}
			count++;
			if (name.equals("min")) {
				result = NumericValue.min(result, v);
			} else if (name.equals("max")) {
				result = NumericValue.max(result, v);
			} else {
				result = NumericValue.add(result, v);
			}
		}
		if (name.equals("count")) {
			return new NumericValue(exact, count);
		}
		if (name.equals("avg")) {
			// With the values 2, empty and 4, count is 2 and the sum is 6, so the average is 3.
			// When there are no values, the result is empty.
			return count == 0 ? NumericValue.empty(exact) : NumericValue.divide(result, new NumericValue(exact, count));
		}
		return result;
	}
}
