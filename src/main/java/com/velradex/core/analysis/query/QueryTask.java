package com.velradex.core.analysis.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

import com.velradex.content.ContentService;
import com.velradex.rpc.igcServer;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

/**
 * Request 58: runs the SQL of an &lt;executeinfo poolname='' delimiter=''&gt; request (the
 * second document) on the named database of the server and answers the result as
 * &lt;smsg&gt;&lt;result columncount='' rowcount='' delimiter=''&gt;&lt;Header&gt; with one
 * &lt;column index='' name='' type='numeric|string'/&gt; per column, then &lt;Data&gt; with one
 * &lt;row&gt; per result row, its values joined by the delimiter (NULL as "").
 * A statement without a result set answers &lt;result updatecount=''/&gt;. A failing statement
 * throws. With maxRows above 0 no more rows than that are read.
 */
public class QueryTask extends ContentService
{
	private int maxRows;

	public QueryTask(igcServer server, String userName, int requestCode, String doc1, String doc2,
			Object request, Object sheet, Object filter, boolean readOnly, int maxRows, HttpSession session,
			boolean forceRefresh)
	{
		super(server, userName, Integer.valueOf(requestCode), doc1, doc2, readOnly, false, session, forceRefresh);
		this.maxRows = maxRows;
	}

	public String execute() throws Exception
	{
		XmlDocument request = new XmlDocument(this.doc2);
		Node info = request.selectNode("/smsg/executeinfo");
		if (info == null)
			throw new IllegalArgumentException("no executeinfo in the query request");
		String pool = XmlDocument.getAttribute(info, "poolname");
		String delimiter = XmlDocument.getAttribute(info, "delimiter");
		String sql = XmlDocument.getNodeText(info);

		StringBuilder sb = new StringBuilder();
		Connection conn = this.server.dbManager.getConnection(pool);
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			if (maxRows > 0)
				stmt.setMaxRows(maxRows);
			if (!stmt.execute(sql))
				return "<smsg><result updatecount='" + stmt.getUpdateCount() + "'/></smsg>";
			rs = stmt.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			int columns = md.getColumnCount();
			StringBuilder data = new StringBuilder();
			int rows = 0;
			while (rs.next())
			{
				data.append("<row>");
				for (int c = 1; c <= columns; c++)
				{
					if (c > 1)
						data.append(NumberParser.escapeXml(delimiter));
					data.append(NumberParser.escapeXml(rs.getString(c)));
				}
				data.append("</row>");
				rows++;
			}
			sb.append("<smsg><result columncount='").append(columns).append("' rowcount='").append(rows)
					.append("' delimiter='").append(NumberParser.escapeXml(delimiter)).append("'><Header>");
			for (int c = 1; c <= columns; c++)
			{
				sb.append("<column index='").append(c - 1).append("' name='")
						.append(NumberParser.escapeXml(md.getColumnLabel(c))).append("' type='")
						.append(isNumeric(md.getColumnType(c)) ? "numeric" : "string").append("'/>");
			}
			sb.append("</Header><Data>").append(data).append("</Data></result></smsg>");
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			this.server.dbManager.releaseConnection(pool, conn);
		}
		return sb.toString();
	}

	private static boolean isNumeric(int sqlType)
	{
		switch (sqlType)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return true;
			default:
				return false;
		}
	}
}
