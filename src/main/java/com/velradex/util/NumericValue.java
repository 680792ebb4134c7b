package com.velradex.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A cell number for report arithmetic. A value is a number, empty (no text), null (no value
 * yet) or an error (text that is not a number, or a failed operation such as division by zero).
 * With exact set, arithmetic is done in decimal; otherwise in double.
 */
public class NumericValue
{
	private static final int NUMBER = 0, EMPTY_KIND = 1, NULL_KIND = 2, ERROR_KIND = 3;

	public static final NumericValue ZERO = new NumericValue(false, 0);

	public static final NumericValue EMPTY = new NumericValue(false, EMPTY_KIND, null);

	/** The error value; parse returns this instance for text that is not a number. */
	public static final NumericValue NONE = new NumericValue(false, ERROR_KIND, null);

	private final boolean exact;

	private final int kind;

	private final BigDecimal value;

	public NumericValue(boolean exact, double value)
	{
		this(exact, Double.isNaN(value) || Double.isInfinite(value) ? ERROR_KIND : NUMBER,
				Double.isNaN(value) || Double.isInfinite(value) ? null : new BigDecimal(Double.toString(value)));
	}

	private NumericValue(boolean exact, int kind, BigDecimal value)
	{
		this.exact = exact;
		this.kind = kind;
		this.value = value;
	}

	private static NumericValue of(boolean exact, BigDecimal v)
	{
		return new NumericValue(exact, NUMBER, v);
	}

	// ----------------- making values -----------------------------

	/**
	 * The text as a number. Grouping commas and surrounding blanks are ignored. Null or blank
	 * text gives an empty value; other text that is not a number gives NONE.
	 */
	public static NumericValue parse(boolean exact, String text)
	{
		if (text == null || text.trim().equals(""))
			return empty(exact);
		try
		{
			return of(exact, new BigDecimal(text.trim().replace(",", "")));
		}
		catch (NumberFormatException e)
		{
			return NONE;
		}
	}

	public static NumericValue zero(boolean exact)
	{
		return of(exact, BigDecimal.ZERO);
	}

	public static NumericValue one(boolean exact)
	{
		return of(exact, BigDecimal.ONE);
	}

	public static NumericValue empty(boolean exact)
	{
		return new NumericValue(exact, EMPTY_KIND, null);
	}

	public static NumericValue nullValue(boolean exact)
	{
		return new NumericValue(exact, NULL_KIND, null);
	}

	// ----------------- states -----------------------------

	/** True for a missing, empty or null value. */
	public static boolean isEmpty(NumericValue v)
	{
		return v == null || v.kind == EMPTY_KIND || v.kind == NULL_KIND;
	}

	/** True when there is no number: missing, empty, null or error. */
	public static boolean isNull(NumericValue v)
	{
		return v == null || v.kind != NUMBER;
	}

	public static boolean isError(NumericValue v)
	{
		return v != null && v.kind == ERROR_KIND;
	}

	public boolean isZero()
	{
		return kind == NUMBER && value.signum() == 0;
	}

	// ----------------- arithmetic -----------------------------

	/**
	 * Errors win; an empty side counts as absent, so adding to an empty value gives the other
	 * value.
	 */
	public static NumericValue add(NumericValue a, NumericValue b)
	{
		if (isError(a) || isError(b))
			return NONE;
		if (isNull(a))
			return b == null ? EMPTY : b;
		if (isNull(b))
			return a;
		boolean exact = a.exact || b.exact;
		return exact ? of(true, a.value.add(b.value)) : new NumericValue(false, a.toDouble() + b.toDouble());
	}

	/** a - b; an empty side counts as 0. */
	public static NumericValue subtract(NumericValue a, NumericValue b)
	{
		if (isError(a) || isError(b))
			return NONE;
		if (isNull(b))
			return a == null ? EMPTY : a;
		if (isNull(a))
			a = zero(b.exact);
		boolean exact = a.exact || b.exact;
		return exact ? of(true, a.value.subtract(b.value)) : new NumericValue(false, a.toDouble() - b.toDouble());
	}

	/** a / b; no number on either side, or b zero, gives NONE. */
	public static NumericValue divide(NumericValue a, NumericValue b)
	{
		if (isNull(a) || isNull(b) || b.isZero())
			return NONE;
		boolean exact = a.exact || b.exact;
		return exact ? of(true, a.value.divide(b.value, MathContext.DECIMAL128))
				: new NumericValue(false, a.toDouble() / b.toDouble());
	}

	public static NumericValue pow(NumericValue a, NumericValue b)
	{
		if (isNull(a) || isNull(b))
			return NONE;
		return new NumericValue(a.exact || b.exact, Math.pow(a.toDouble(), b.toDouble()));
	}

	/** The square root; a negative number gives NONE. */
	public static NumericValue sqrt(NumericValue a)
	{
		if (isNull(a) || a.value.signum() < 0)
			return NONE;
		return new NumericValue(a.exact, Math.sqrt(a.toDouble()));
	}

	/** The smaller number; a side without a number is ignored. */
	public static NumericValue min(NumericValue a, NumericValue b)
	{
		if (isNull(a))
			return b == null ? EMPTY : b;
		if (isNull(b))
			return a;
		return a.value.compareTo(b.value) <= 0 ? a : b;
	}

	/** The larger number; a side without a number is ignored. */
	public static NumericValue max(NumericValue a, NumericValue b)
	{
		if (isNull(a))
			return b == null ? EMPTY : b;
		if (isNull(b))
			return a;
		return a.value.compareTo(b.value) >= 0 ? a : b;
	}

	// ----------------- comparison (false when either side has no number) -----------------------------

	public static boolean greaterThan(NumericValue a, NumericValue b)
	{
		return !isNull(a) && !isNull(b) && a.value.compareTo(b.value) > 0;
	}

	public static boolean lessThan(NumericValue a, NumericValue b)
	{
		return !isNull(a) && !isNull(b) && a.value.compareTo(b.value) < 0;
	}

	public static boolean greaterOrEqual(NumericValue a, NumericValue b)
	{
		return !isNull(a) && !isNull(b) && a.value.compareTo(b.value) >= 0;
	}

	public static boolean lessOrEqual(NumericValue a, NumericValue b)
	{
		return !isNull(a) && !isNull(b) && a.value.compareTo(b.value) <= 0;
	}

	// ----------------- output -----------------------------

	/** The number as a double; NaN when there is none. */
	public double toDouble()
	{
		return kind == NUMBER ? value.doubleValue() : Double.NaN;
	}

	/** The number (a BigDecimal), or NaN as a Double when there is none. */
	public Number toNumber()
	{
		return kind == NUMBER ? (Number) value : (Number) Double.valueOf(Double.NaN);
	}

	/** The number as plain text without trailing zeros; "" when there is none. */
	public String toString()
	{
		if (kind != NUMBER)
			return "";
		BigDecimal v = value.stripTrailingZeros();
		return v.scale() < 0 ? v.setScale(0).toPlainString() : v.toPlainString();
	}
}
