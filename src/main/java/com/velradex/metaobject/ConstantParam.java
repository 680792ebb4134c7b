package com.velradex.metaobject;

import com.velradex.util.NumberParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A named constant of a report query (a prompt, a user parameter, a table alias): one or more
 * values that are written into SQL text by name.
 */
public class ConstantParam
{
	private int type;
	private String name;
	private String dataType;
	private String format;
	private boolean fixed = false;
	private List<String> values = new ArrayList<String>();
	public String initialValue;

	public ConstantParam(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	/** The data type of the values, e.g. "numeric"; numeric values are written unquoted. */
	public void setType(String dataType)
	{
		this.dataType = dataType;
	}

	public String getDataType()
	{
		return dataType;
	}

	/** The format the values are written in; "sql" writes them as they are, unquoted. */
	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getFormat()
	{
		return format;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The key the constant is kept under: its name. */
	public String getKey()
	{
		return name;
	}

	/** Replaces the values with this one value, unless the value was fixed. */
	public void setValue(String value)
	{
		if (fixed) {
			return;
		}
		values.clear();
		values.add(value);
	}

	/** Sets a value that later setValue calls do not change. */
	public void setFixedValue(String value)
	{
		values.clear();
		values.add(value);
		fixed = true;
	}

	public void addValue(String value)
	{
		values.add(value);
	}

	/** The values joined with ","; "" when there is none. */
	public String getValue()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(values.get(i) == null ? "" : values.get(i));
		}
		return sb.toString();
	}

	/**
	 * The values as SQL text for the database type: each value escaped and, when quote is set
	 * and the constant is neither numeric nor of format "sql", in single quotes; several values
	 * are joined with ",". An index of 0 or more writes that value only.
	 */
	public String getSqlValue(boolean quote, int index, int dbType)
	{
		boolean raw = "sql".equals(format);
		boolean bare = raw || !quote || "numeric".equals(dataType);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (index >= 0 && i != index) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			String v = values.get(i) == null ? "" : values.get(i);
			if (!raw) {
				v = NumberParser.escape(dbType, v);
			}
			sb.append(bare ? v : "'" + v + "'");
		}
		return sb.toString();
	}
}
