package com.velradex.util;

/**
 * Splits a text on a delimiter string (the whole string, not a set of characters). Empty pieces
 * between two delimiters are returned; an empty or null text gives no pieces.
 */
public class DelimitedTextReader
{
	private final String text;

	private final String delimiter;

	private int position;

	public DelimitedTextReader(String text, String delimiter)
	{
		this.text = text;
		this.delimiter = delimiter;
		this.position = (text == null || text.length() == 0) ? -1 : 0;
	}

	public boolean hasMoreTokens()
	{
		return position >= 0;
	}

	public String nextToken()
	{
		if (position < 0)
			throw new java.util.NoSuchElementException();
		int end = text.indexOf(delimiter, position);
		String token;
		if (end < 0 || delimiter.length() == 0)
		{
			token = text.substring(position);
			position = -1;
		}
		else
		{
			token = text.substring(position, end);
			position = end + delimiter.length();
		}
		return token;
	}
}
