package com.velradex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of compiling a plug-in source: success and the compiler's messages.
 */
public class CompileResult
{
	public boolean success = false;

	public List<String> messages = new ArrayList<String>();

	public List<Long> lines = new ArrayList<Long>();

	public List<Long> columns = new ArrayList<Long>();

	public void addMessage(String message, long line, long column)
	{
		messages.add(message);
		lines.add(line);
		columns.add(column);
	}

	/**
	 * &lt;result success='T|F'&gt; with one &lt;message line='' column=''&gt; per compiler message;
	 * a failed compile also has &lt;errormessage&gt;, its messages one a line (PluginRunner
	 * answers an item with one as failed).
	 */
	public String toXml()
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder errors = new StringBuilder();
		sb.append("<result success='").append(success ? "T" : "F").append("'>");
		for (int i = 0; i < messages.size(); i++)
		{
			sb.append("<message line='").append(lines.get(i)).append("' column='").append(columns.get(i))
					.append("'>").append(NumberParser.escapeXml(messages.get(i))).append("</message>");
			errors.append(i > 0 ? "\n" : "").append("line ").append(lines.get(i)).append(": ").append(messages.get(i));
		}
		if (!success)
			sb.append("<errormessage>").append(NumberParser.escapeXml(errors.length() > 0 ? errors.toString() : "compile failed"))
					.append("</errormessage>");
		sb.append("</result>");
		return sb.toString();
	}
}
