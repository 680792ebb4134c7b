package com.velradex.core.analysis.query;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import com.velradex.content.UserContext;
import com.velradex.core.analysis.report.ResultRow;
import com.velradex.pivot.GridCell;
import com.velradex.pivot.PivotTable;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

/**
 * Reading query results (the &lt;result&gt; QueryTask answers) and writing the grid built from
 * one.
 */
public class ResultUtil
{
	/**
	 * The rows of the result as code/value pairs: the code from the column codeColumn, the value
	 * from valueColumn (both counted from 1; a result with fewer columns gives the code as the
	 * value too). An answer without a result gives no rows.
	 */
	public static List<ResultRow> parseRows(String resultXml, int codeColumn, int valueColumn)
	{
		List<ResultRow> rows = new ArrayList<ResultRow>();
		XmlDocument doc = new XmlDocument(resultXml);
		Node result = doc.selectNode("/smsg/result");
		if (result == null)
			return rows;
		String delimiter = XmlDocument.getAttribute(result, "delimiter");
		int columns = XmlDocument.getChildElements(XmlDocument.getChild(result, "Header")).size();
		List<Node> data = XmlDocument.getChildElements(XmlDocument.getChild(result, "Data"));
		for (int i = 0; i < data.size(); i++)
		{
			String[] values = splitRow(XmlDocument.getNodeText(data.get(i)), delimiter, columns);
			String code = codeColumn <= values.length ? values[codeColumn - 1] : null;
			String value = valueColumn <= values.length ? values[valueColumn - 1] : code;
			rows.add(new ResultRow(code, value));
		}
		return rows;
	}

	/** The values of a result row: columns of them, missing ones as "". */
	public static String[] splitRow(String text, String delimiter, int columns)
	{
		String[] values = new String[columns];
		int pos = 0;
		for (int c = 0; c < columns; c++)
		{
			if (text == null || pos > text.length())
			{
				values[c] = "";
				continue;
			}
			int end = (delimiter == null || delimiter.equals("")) ? -1 : text.indexOf(delimiter, pos);
			if (end < 0 || c == columns - 1)
			{
				values[c] = text.substring(pos);
				pos = text.length() + 1;
			}
			else
			{
				values[c] = text.substring(pos, end);
				pos = end + delimiter.length();
			}
		}
		return values;
	}

	/**
	 * The grid of the view as &lt;result resultid='' rowcount='' columncount='' headerrows=''&gt;
	 * with the page information, then one &lt;row&gt; per grid row (header='T' for the header
	 * rows) and one &lt;cell&gt; per cell: its display text, with value (when it differs), style
	 * and span (when above 1) as attributes; hidden cells are left out.
	 */
	public static String buildResult(UserContext user, QueryOption option, PivotTable view, String resultId,
			Object chart, Object style, int mode, boolean exporting, Object filter, String pageInfo, int start,
			int count, Object prompts, boolean drill, Object cache, Object extra)
	{
		List<List<GridCell>> cells = view.cells != null ? view.cells : new ArrayList<List<GridCell>>();
		StringBuilder sb = new StringBuilder();
		sb.append("<result resultid='").append(NumberParser.escapeXml(resultId)).append("' rowcount='")
				.append(cells.size()).append("' columncount='").append(cells.size() > 0 ? cells.get(0).size() : 0)
				.append("' headerrows='").append(view.firstRow).append("'>");
		if (pageInfo != null)
			sb.append(pageInfo);
		for (int i = 0; i < cells.size(); i++)
		{
			sb.append("<row index='").append(i).append("'").append(i < view.firstRow ? " header='T'>" : ">");
			List<GridCell> row = cells.get(i);
			for (int j = 0; j < row.size(); j++)
			{
				GridCell cell = row.get(j);
				if (cell == null || cell.hidden)
					continue;
				String text = cell.displayText != null ? cell.displayText : cell.text;
				sb.append("<cell column='").append(j).append("'");
				if (cell.value != null && !cell.value.equals(text))
					sb.append(" value='").append(NumberParser.escapeXml(cell.value)).append("'");
				if (cell.style != null)
					sb.append(" style='").append(NumberParser.escapeXml(cell.style)).append("'");
				if (cell.span > 1)
					sb.append(" span='").append(cell.span).append("'");
				sb.append(">").append(NumberParser.escapeXml(text)).append("</cell>");
			}
			sb.append("</row>");
		}
		sb.append("</result>");
		return sb.toString();
	}
}
