package com.velradex.core.analysis.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.core.analysis.query.ResultUtil;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.CacheInfo;
import com.velradex.pivot.RowValue;
import com.velradex.pivot.ReportItem;
import com.velradex.rpc.igcServer;
import com.velradex.util.NumericValue;
import com.velradex.util.XmlDocument;

/**
 * Reads a query result (the &lt;result&gt; element QueryTask answers) into the cache a
 * PivotTable builds its grid from: one report item per result column, named after the column,
 * and one value per column and row. Rows from start on are read, count of them when count is
 * above 0.
 */
public class ResultReader extends CacheInfo
{
	private ContentService handler;

	private Node result;

	private String locale;

	private int start;

	private int count;

	/** &lt;pageinfo start='' count='' total=''/&gt;: the rows read out of the rows of the result. */
	public String pageInfo = null;

	public ResultReader(ContentService handler, Node result, int queryMode, String locale, boolean accumulate,
			int sortMode, int start, int count, Object filter)
	{
		this.handler = handler;
		this.result = result;
		this.locale = locale;
		this.start = start;
		this.count = count;
	}

	public void load(UserContext user, List<ReportItem> fields, List<ReportItem> sortItems,
			List<ReportItem> filterItems, List<ReportItem> groupItems, List<ReportItem> measureItems, Object prompts,
			Object filter, igcServer server, Object cache)
	{
		if (result == null)
			throw new IllegalArgumentException("no query result to read");
		String delimiter = XmlDocument.getAttribute(result, "delimiter");
		List<Node> columns = XmlDocument.getChildElements(XmlDocument.getChild(result, "Header"));
		for (int i = 0; i < columns.size(); i++)
		{
			ReportItem item = new ReportItem(null, user, handler, null, 0, locale, 0);
			item.itemType = MetaObject.TYPE_METRIC;
			item.setName(XmlDocument.getAttribute(columns.get(i), "name"));
			item.fieldName = item.getName();
			item.numeric = "numeric".equals(XmlDocument.getAttribute(columns.get(i), "type"));
			this.add(item);
		}
		List<Node> rowNodes = XmlDocument.getChildElements(XmlDocument.getChild(result, "Data"));
		int total = rowNodes.size();
		int end = (count > 0 && start + count < total) ? start + count : total;
		for (int r = start; r < end; r++)
		{
			String[] values = ResultUtil.splitRow(XmlDocument.getNodeText(rowNodes.get(r)), delimiter, items.size());
			List<RowValue> row = new ArrayList<RowValue>();
			for (int c = 0; c < items.size(); c++)
			{
				RowValue cell = new RowValue(items.get(c));
				cell.code = cell.value = cell.text = cell.displayText = cell.rawValue = values[c];
				cell.index = r;
				if (items.get(c).numeric)
					cell.number = NumericValue.parse(false, values[c]);
				row.add(cell);
			}
			rows.add(row);
		}
		pageInfo = "<pageinfo start='" + start + "' count='" + rows.size() + "' total='" + total + "'/>";
	}
}
