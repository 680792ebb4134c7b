package com.velradex.engine.report.query;

import com.velradex.util.NumberParser;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Builds SQL query fragments.
 */
public class QueryBuilder
{
	private static final Logger log = LoggerFactory.getLogger(QueryBuilder.class);

	private int defaultPageSize = 20;

	public String label;
	public Node rootNode;

	public ColumnRef context = null;
	private CubeModel cubeModel = null;


	private List<com.velradex.olap.model.Filter> andFilters = null;
	private int dbType2;

	public class Condition
	{
		public int position = -1;
		private String expression = null;
		private String alias = null;
		private String description = null;
		public List<ColumnDef> columns;
		public boolean aggregated = false;
		public boolean alreadyPresent = false;

		public Condition()
		{
			columns = new ArrayList<ColumnDef>();
		}

		public void setExpression(String exp)
		{
			expression = exp;
		}

		public String getExpression()
		{
			return expression;
		}

		public void setAlias(String _alias)
		{
			alias = _alias;
		}

		public String getAlias()
		{
			return alias;
		}

		public void setDescription(String desc)
		{
			description = desc;
		}

		public String getDescription()
		{
			return description;
		}

		public void addColumn(ColumnDef i)
		{
			columns.add(i);
		}
	}

	/**
	 * Quotes or escapes a literal for SQL. Value, type and operator must be non-null. An
	 * already-quoted value or one containing a ${...} placeholder overrides the code derived from
	 * the column type.
	 */
	private String quoteValue(String value, String type, String operator, boolean isNumeric)
	{
		// checks whether the value is already quoted
		String quoted = "";
		
		int _type = typeCode(type.toUpperCase());

		if (value.startsWith("'") && value.endsWith("'"))
			_type = 1;
		else
			if (value.indexOf("${") > -1 && value.indexOf("}") > -1)
				_type = 2;
			
		// Code 2 covers numeric column types and placeholders, so an unquoted number or
		// placeholder is returned unchanged. All other codes fall to the default branch.
		switch (_type)
		{
			case 2: // looks like parameters
				quoted = value;
				if (value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
				{
					// quote the values
					if (operator.equals("LIKE") || operator.equals("NOT LIKE"))
					{
						if (isNumeric)
							quoted = "'" + value.substring(1, value.length()-1) + "'";
						else
							quoted = "'" + NumberParser.escapeSql(dbType2, value.substring(1, value.length()-1)) + "'";
					}
					else
					{
						if (isNumeric)
							quoted = value.substring(1, value.length()-1);
						else
							quoted = NumberParser.escapeSql(dbType2, value.substring(1, value.length()-1));
					}
				}
				break;
			default:
				// make sure the value if quoted
				if (value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
				{
					if (isNumeric)
						quoted = value;
					else
					{
						// The outer quotes are stripped so that only the content is escaped before
						// being quoted again.
						quoted = value.substring(1, value.length()-1);
						quoted = "'" + NumberParser.escapeSql(dbType2, quoted) + "'";
					}
				}
				else
				{
					// Non-numeric text is escaped and wrapped. Numeric text is left bare.
					quoted = value;
					if (!isNumeric)
						quoted = "'" + NumberParser.escapeSql(dbType2, quoted) + "'";
				}
				break;
		}

		return quoted;
	}

	/**
	 * gets the next index number
	 **/
	private int nextIndex()
	{
		// The counter always advances past the cube model's highest index. For example, a counter
		// of 20 and a max index of 25 gives 26, and the next call gives 27. The cube model must be
		// set first.
		defaultPageSize = Math.max(defaultPageSize, cubeModel.getMaxIndex(false))+1;
		return defaultPageSize;
	}


	public static boolean isNumericType(String type)
	{
		switch ( typeCode(type.toUpperCase()) )
		{
			case 2: return true;
			default:
				return false;
		}
	}

	/**
	 * returns the code of a col. type: unknown (0), string (1),
	 * number (2), date (3), datetime (4), timestamp (5).
	 */
	public static int typeCode(String type)
	{
		int _type = 0;
		
		// Precision is dropped and the name is matched exactly. For example, "varchar2(30) "
		// becomes VARCHAR2 (1), and "NUMBER(10,2)" gives 2.
		String destType = type.toUpperCase();
		// take only the first part: ie: VARCHAR(10) --> VARCHAR
		if (destType.indexOf("(") > -1)
			destType = destType.substring(0, destType.indexOf("("));
		destType = destType.trim();
		
		// VARCHAR
		if (destType.equals("CHAR") || 
			destType.equals("VARCHAR") || destType.equals("VARCHAR2")
		   )
			{ _type = 1; }
		else
		if (destType.equals("NUMBER") || 
			destType.equals("INTEGER") || destType.equals("INT") || destType.equals("BIGINT") ||
			destType.equals("FLOAT") || destType.equals("SMALLINT") || destType.equals("DECIMAL") ||
			destType.equals("NUMERIC") || destType.equals("TINYINT") || destType.equals("DOUBLE") ||
			destType.equals("MEDIUMINT") || destType.equals("MEDIUMINT UNSIGNED") || destType.equals("SMALLINT UNSIGNED")
		   )
			{ _type = 2; }
		else
		if (destType.equals("DATE"))
			{ _type = 3; }
		else
		if (destType.equals("DATETIME"))
			{ _type = 4; }
		else
		if (destType.equals("TIMESTAMP"))
			{ _type = 5; }
		else
            _type = 0; // not sure, so return unknown
		
        return _type;
    }

	public static String typeName(int t)
	{
		String typeName = "unknown";
		// Codes outside 1 to 5 give "unknown".
		switch(t)
		{
			case 1:
				typeName = "string";
				break;
			case 2:
				typeName = "number";
				break;
			case 3:
				typeName = "data";
				break;
			case 4:
				typeName = "datetime";
				break;
			case 5:
				typeName = "timestamp";
				break;
		}
		
		return typeName;
	}


	/**
	 * wraps a date/time column so that it is rendered as yyyyMMddHHmmss text
	 */
	public static String formatDateColumn(String col, int valueType, int destType)
	{
		String _value = col;

		// Any other valueType returns the column untouched. Both wrappers render 14 digits, from
		// year down to second.
		if (valueType == 3)
		{
			switch(destType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
					_value = "TO_CHAR(" + col + ", 'YYYYMMDDHH24MISS')";
					break;
				case 5:
					_value = "DATE_FORMAT(" + col + ", '%Y%m%d%H%i%S')";
					break;
			}
		}
		else
		if (valueType == 4)
		{
			// For value types 4 and 5, destType 4 is not listed, so the column is returned
			// unwrapped.
			switch(destType)
			{
				case 3:
				case 2:
				case 1:
					_value = "TO_CHAR(" + col + ", 'YYYYMMDDHH24MISS')";
					break;
				case 5:
					_value = "DATE_FORMAT(" + col + ", '%Y%m%d%H%i%S')";
					break;
			}
		}
		else
		if (valueType == 5)
		{
			switch(destType)
			{
				case 3:
				case 2:
				case 1:
					_value = "TO_CHAR(" + col + ", 'YYYYMMDDHH24MISS')";
					break;
				case 5:
					_value = "DATE_FORMAT(" + col + ", '%Y%m%d%H%i%S')";
					break;
			}
		}

		return _value;
	}
	public int getDbType()
	{
		return dbType2;
	}
}
