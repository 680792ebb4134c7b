package com.velradex.core.analysis.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.pivot.RowOrdering;
import com.velradex.pivot.ReportItem;
import com.velradex.report.pivot.PivotRequest;
import com.velradex.report.pivot.filter.PositionInfo;

/**
 * The options of a grid built from a query result (PluginRunner's gridresult): the fields and
 * the settings handed to the PivotTable that lays the grid out. It is the PivotRequest of that
 * grid (PivotTable.applyStyle reads its items); each member below names the PivotTable
 * constructor or initialize parameter it is passed as.
 */
public class QueryOption extends PivotRequest
{
	public UserContext user;

	public ContentService handler;

	/** The query mode; 1 is a plain result grid. */
	public int queryMode;

	public String locale;

	/** groupDepth of the PivotTable: 1 lays the fields out as flat rows, never as a tree. */
	public int groupDepth = 0;

	/** 4 resolves each field from its repository item before the grid is built. */
	public int calcMode = 0;

	/** The row fields (fields), in column order. */
	public List<ReportItem> fields = new ArrayList<ReportItem>();

	/** The column fields (columnFields). */
	public List<ReportItem> columnFields = new ArrayList<ReportItem>();

	/** The value fields (fieldItems). */
	public List<ReportItem> valueFields = new ArrayList<ReportItem>();

	/** Further value fields that are resolved but not laid out (extraValueFields). */
	public List<ReportItem> extraValueFields = new ArrayList<ReportItem>();

	/** The group fields of the result reader. */
	public List<ReportItem> groupItems = new ArrayList<ReportItem>();

	/** exactArithmetic of the PivotTable. */
	public boolean exactArithmetic = false;

	/** caption of the PivotTable. */
	public String caption = null;

	/** label of the PivotTable. */
	public String label = null;

	/** activeItems of the PivotTable. */
	public Set<String> activeItems = new HashSet<String>();

	/** activeItem2 of the PivotTable. */
	public Set<String> activeItems2 = new HashSet<String>();

	/** arrangementMode: PivotTable.AXIS_ROWS or AXIS_COLUMNS. */
	public int arrangementMode = 0;

	/** columnLimit of the PivotTable. */
	public int columnLimit = 0;

	/** fillColumns of the PivotTable. */
	public boolean fillColumns = false;

	/** cacheKey of the PivotTable. */
	public String cacheKey = null;

	/** autoFill of the PivotTable. */
	public boolean autoFill = false;

	/** The row ordering (rowOrdering) of the PivotTable. */
	public RowOrdering rowOrdering = null;

	private Map<Integer, PositionInfo> layoutOptions = new HashMap<Integer, PositionInfo>();

	public QueryOption(UserContext user, ContentService handler, Object request, Object sheet, int queryMode,
			Object filter, Object prompts, String locale, Object cache)
	{
		this.user = user;
		this.handler = handler;
		this.queryMode = queryMode;
		this.locale = locale;
	}

	/** Where each field stands in the result (posInfo of PivotTable.initialize). */
	public Map<Integer, PositionInfo> getLayoutOptions()
	{
		return layoutOptions;
	}
}
