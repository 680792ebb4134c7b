package com.velradex.util;

import java.util.HashMap;

import com.velradex.rpc.igcServer;

/**
 * Builds the error answer sent to clients: &lt;smsg errorcode='…' errormsg='…'&gt;&lt;/smsg&gt;.
 */
public class ErrorResponse
{
	public static String create(int code, igcServer server, String message, String locale, Exception cause)
	{
		return create(code, server, message, locale, cause, 0, 0);
	}

	/**
	 * The message is the given text; without one, the text kept for the code in
	 * server.localeMessages for the locale (then its language, then the server default), and
	 * failing that the message of the cause. A line number above 0 adds line and column
	 * attributes.
	 */
	public static String create(int code, igcServer server, String message, String locale, Exception cause,
			int lineNo, int colNo)
	{
		String text = message;
		if (text == null || text.equals(""))
			text = lookupMessage(server, code, locale);
		if ((text == null || text.equals("")) && cause != null)
			text = cause.getMessage();

		StringBuilder sb = new StringBuilder();
		sb.append("<smsg errorcode='").append(code).append("' errormsg='")
				.append(NumberParser.escapeXml(text)).append("'");
		if (lineNo > 0)
			sb.append(" line='").append(lineNo).append("' column='").append(colNo).append("'");
		sb.append("></smsg>");
		return sb.toString();
	}

	private static String lookupMessage(igcServer server, int code, String locale)
	{
		if (server == null || server.localeMessages == null)
			return null;
		String[] keys = {
			locale,
			(locale != null && locale.indexOf('_') > 0) ? locale.substring(0, locale.indexOf('_')) : null,
			server.defaultLocale
		};
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i] == null)
				continue;
			HashMap<Integer, igcServer.LocaleEntry> messages = server.localeMessages.get(keys[i]);
			if (messages != null && messages.get(code) != null)
				return messages.get(code).text;
		}
		return null;
	}
}
