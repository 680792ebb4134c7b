package com.velradex.util;

public class CommonUtil
{
	/** The trimmed text as an int, or -1 when it is not a number. */
	public static int parseInt(String value)
	{
		return NumberParser.parseInt(value);
	}

	/** The trimmed text as a double, or NaN when it is not a number. */
	public static double parseDouble(String value)
	{
		return NumberParser.parseDouble(value);
	}

	public static long now()
	{
		return NumberParser.currentTimeMillis();
	}

	/** Today as yyyyMMdd. */
	public static String today()
	{
		return NumberParser.formatNow("yyyyMMdd");
	}

	public static String formatNow(String pattern)
	{
		return NumberParser.formatNow(pattern);
	}

	/** Part of the licence decoder, which is not available: always throws. */
	public static String unscramble(String text)
	{
		throw new UnsupportedOperationException("licence decoding is not available");
	}

	/** Part of the licence decoder, which is not available: always throws. */
	public static String decode(String text)
	{
		throw new UnsupportedOperationException("licence decoding is not available");
	}
}
