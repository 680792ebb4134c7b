package com.velradex.pivot;

import java.util.Collections;

import java.sql.Connection;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.velradex.report.pivot.filter.ResultFilter;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.report.pivot.filter.PositionInfo;
import com.velradex.engine.report.query.TreeFilter;
import com.velradex.engine.report.query.HierarchyLevel;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import java.util.Objects;
import com.velradex.util.NumberParser;
import com.velradex.util.NumericValue;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.HashSet;
import com.velradex.formula.FormulaEvaluator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import java.util.Comparator;
import com.velradex.util.GradientColumn;
import com.velradex.util.XmlDocument;
import com.velradex.report.pivot.PivotRequest;
import org.w3c.dom.Node;
import java.util.Properties;

/**
 * Builds the header cells and rows, the data array and the sort keys of a pivot table.
 */
/**
 * Builds a pivot grid into cells. Header bands come first, followed by data rows filled from the
 * context's index lists.
 */
/**
 * Builds the pivot grid: cells is indexed by row, then column, and formats holds the shared styles
 * by name.
 */
/**
 * Holds the output cells of a pivot and the per-column figures built from them. Rows before
 * firstRow are headers, and columns before firstDataColumn are leading label columns.
 */
/*************************************************************************
*	class PivotTable
*
*	Represents a pivot table object that has to be a map of cells
*
*************************************************************************/
public class PivotTable {

	/**
	 * A sort setting for one cluster field: the result columns it reads, its direction and whether
	 * it sorts ascending.
	 */
	/**
	 * One sort level. ascending is filled from a numeric flag, not from direction; aggregate marks
	 * measure keys.
	 */
	class SortKey {
		public List<Integer> columnIndexes = new ArrayList<Integer>();
		public String direction;
		public boolean ascending;
		public boolean aggregate;
		/**
		 * Data columns holding the measure; set only for measure keys.
		 */
		public List<Integer> fallbackIndices;

		public SortKey() {
		}
	}

	private final static Logger log = LoggerFactory.getLogger(PivotTable.class);
	// cache info
	private CacheInfo cacheInfo;
	private RowOrdering rowOrdering;
	// The conditions that each data row must meet
	public List<ResultFilter> rowFilters;
	private TreeFilter treeFilter;
	private FilterSet sheetFilters;
	public int dataType;
	/**
	 * Passed to NumericValue.parse when cell texts are summed.
	 */
	private boolean exactArithmetic = false;
	private int groupDepth = 0;
	// report information
	public String caption = null;
	public String label = null;
	private boolean autoFill = true;
	private int depth = 0;
	public List<PivotTable> subTables = null;
	public List<Integer> rowOrder = null;
	/**
	 * Both stay NaN until an extra field yields a number.
	 */
	public double maxValue = Double.NaN;
	public double minValue = Double.NaN;
	private int maxColCount;
	public static final int AXIS_ROWS = 0;
	/**
	 * Same value as kind 1 in resolveRef, which reads colFields.
	 */
	public static final int AXIS_COLUMNS = 1;
	public int rowIndex;
	public int columnIndex;
	private int levelCount;
	private int arrangementMode = 0;
	private int columnLimit = 0;
	private boolean fillColumns = false;
	private String cacheKey = null;
	private List<ReportItem> fields;
	private List<ReportItem> columnFields;
	private List<ReportItem> fieldItems;
	private List<ReportItem> extraValueFields;
	public List<ReportItem> columnDefinitions;
	private List<ReportItem> detailFields;
	private Set<String> activeItems = null;
	private Set<String> activeItem2 = null;
	private ValueCombination rowSelection;
	// cell coordinates
	/**
	 * Output data
	 */
	// table cells to render, one list per row
	// The output cells
	public List<List<GridCell>> cells;
	public int selectedIndex = -1;
	public List<ReportItem> columnItems;
	public List<ReportItem> rowItems;
	public List<ReportItem> measureFields;
	public List<ReportItem> measureHeaders;
	public List<ReportItem> clusterFields;
	/**
	 * Grid size
	 */
	private int labelColumnCount;
	private int headerRowCount;
	/**
	 * Number of columns in the table.
	 */
	public int columnCount = 0;
	public int gridDepth = 0;
	private List<ValueCombination> groupItems;
	private List<List<ValueCombination>> groupLists;
	private int rowPos;
	// dirty means need re-calculation
	private boolean dirty;
	public List<ValueCombination> clusterCombinations;
	// sorting
	private List<SortKey> sortKeys;
	private Map<String, String> fieldMap;
	private Date timestamp = null;
	private boolean finished = false;
	private HashMap<String, CellFormat> formats;
	public HashMap<String, CellFormat> publicFormats;
	public String resourcePath = null;
	private boolean rendered = false;
	private double ratio = 0.6000000238418579;

    public int rowCount;

    // orientation of table: 0 is horizontal (default), 1 is vertical
    /**
     * Pivot layout mode
     */
    /**
     * Row layout mode: 0 applies top/bottom N and custom sorting, 1 groups adjacent rows.
     */
    private int layoutMode = 0;

    /**
     * Number of header rows beneath the row header band used for sorting.
     */
    private int trailingRowCount = 0;

    private List<ReportItem> pageFields;
    private List<ReportItem> colColumns;
    private List<ReportItem> columnSpecs;
    private List<ReportItem> extraFields;
    private Set<String> keys = null;

    // report fields
    /**
     * Column/Row groups
     */
    public List<ReportItem> rowFields2;
    // column fields
    public List<ReportItem> colFields;
    /**
     * Selects fields
     */
    // measures
    public List<ReportItem> measures;
    public List<ReportItem> filterFields;
    private List<ValueCombination> filters;
    /**
     * Entry i belongs to cell column labelColumnCount + i; every move or removal of a column is applied
     * here too to keep them aligned.
     */
    private List<List<ValueCombination>> rowGroups;
    private int colIndex;
    public String subtitle = null;

    // layout configuration
    // ---------------------------------------------------------------------

    private int colCount;

    private Date lastUpdated = null;

    public String cellStyleName = null;

  private int cellMode = 0;
  /**
   * The cache rows of the grid row fillCells builds, the group of the subtotal() formula function.
   */
  private List<Integer> rowGroup;
  private int baseOffset;
  // Index of the first data column in each row.
  // The column position where the data starts
  /**
   * Column index of the first data column. Columns before it hold row labels.
   */
  public int firstDataColumn;

  private boolean hasStyle = false;

  /**
   * Alias' associated style
   */
  private HashMap<String, StyleDefinition> aliasMap;

  private boolean updated = false;

	/**
	 * Indexes of the columns that are hidden from the user.
	 */
	public List<Integer> indexes = null;

	// The row position where the first record starts
	/**
	 * Index of the first data row in cells. Rows before it are header rows.
	 */
	public int firstRow;

	private int measureCount;

	private boolean sorted = false;

	/**
	 * Column configuration
	 */
	private List<ReportItem> rowFields;

	private List<ReportItem> colHeaders;

	// Uids of the columns whose cells are highlighted.
	private Set<String> highlightColumns = null;

	// Uids of the columns whose cells are rendered bold.
	private Set<String> boldColumns = null;

	/**
	 * Values substituted for ${name} placeholders in the header cells.
	 */
	private Map<String, String> labelMap;

	/** Sets the prompt values substituteVariables puts into the header cells. */
	public void setPrompts(Map<String, String> prompts) {
		this.labelMap = prompts;
	}

	/**
	 * When set, the data cells of rows with a formula in a leading cell are computed from it.
	 */
	private boolean fillDown = false;

	/**
	 * One entry per column from firstDataColumn on, so levels.get(c - firstDataColumn) describes column
	 * c. Every column insert also inserts a level at the same offset.
	 */
	private List<ColumnStats> levels;

	private HashMap<String, StyleDefinition> defaultStyles;
	private HashMap<String, StyleDefinition> columnLookup;


	public List<ReportItem> columns;

	private boolean expanded = false;
	private int status = 0;
    private Set<String> includedKeys = null;
    private Set<String> excludedKeys = null;
    private ValueCombination cellStyles;

    private HashMap<String, CellFormat> globalStyles;
    private boolean gradientEnabled = false;
    private GradientColumn gradientColumn = null;
    /**
     * This is 0.6 as a float, widened to double. It is replaced when the theme enables a gradient.
     */
    private double gradientOpacity = 0.6000000238418579;
    private List<HighlightOption> rules = null;

	public java.util.List<PivotTable> children	= null;
   public String A = null;

	public PivotTable(int dataType, int maxColCount, boolean exactArithmetic, int groupDepth, String caption, String label,
			int depth) {
		this.dataType = dataType;
		this.maxColCount = maxColCount;
		this.exactArithmetic = exactArithmetic;
		this.groupDepth = groupDepth;
		this.depth = depth;
		// Empty captions and labels are stored as null, so later checks only need a null test.
		this.caption = (caption == null || caption.equals("")) ? null : caption;
		this.label = (label == null || label.equals("")) ? null : label;
	}

	public void initialize(CacheInfo cacheInfo, List<ReportItem> fields, List<ReportItem> columnFields,
			List<ReportItem> fieldItems, List<ReportItem> extraValueFields, List<ReportItem> detailFields,
			Set<String> activeItems, Set<String> activeItem2, List<ResultFilter> rowFilters, int arrangementMode,
			int columnLimit, boolean fillColumns, String cacheKey, boolean autoFill, ValueCombination rowSelection,
			RowOrdering rowOrdering, TreeFilter treeFilter, FilterSet sheetFilters, Map<Integer, PositionInfo> posInfo) {
		this.cacheInfo = cacheInfo;
		// Clears any filter still set on the cache, so setup starts from an unfiltered cache.
		if (this.cacheInfo != null)
			this.cacheInfo.setFilter(null);
		this.activeItems = activeItems;
		this.activeItem2 = activeItem2;
		int treeOption = 0;

		// Tree layout is only considered when no field items are given and groupDepth is not 1.
		// One tree-type field is enough to switch it on.
		if (fieldItems.size() == 0 && groupDepth != 1) {
			// any field of these types among the fields turns the grid into a tree
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).itemType == 17 || fields.get(i).itemType == 61 || fields.get(i).itemType == 62
						|| fields.get(i).itemType == 23) {
					treeOption = 1;
				}
			}
		}
		if (treeOption == 1) {
			// the tree fields become field items, the others stay as fields
			this.fields = new ArrayList<ReportItem>();
			this.columnFields = columnFields;
			this.fieldItems = new ArrayList<ReportItem>();
			this.arrangementMode = AXIS_COLUMNS;
			this.columnLimit = 0;
			// Counts the non-tree fields that come after the first tree field. For example, types
			// [A, 17, B, C] give fields [A, B, C], fieldItems [17] and columnLimit 2.
			int startCounting = 0;
			int dynCount = 0;
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).itemType != 17 && fields.get(i).itemType != 61 && fields.get(i).itemType != 62
						&& fields.get(i).itemType != 23) {
					this.fields.add(fields.get(i));
					if (startCounting == 1) {
						dynCount++;
					}
				} else {
					this.fieldItems.add(fields.get(i));
					startCounting = 1;
				}
			}
			this.columnLimit = dynCount;

		} else {
			this.fields = fields;
			this.columnFields = columnFields;
			this.fieldItems = fieldItems;
			this.arrangementMode = arrangementMode;
			this.columnLimit = columnLimit;
		}
		this.extraValueFields = extraValueFields;
		this.detailFields = detailFields;
		this.rowSelection = rowSelection;
		this.rowOrdering = rowOrdering;
		this.rowFilters = rowFilters;
		// This reads the fieldItems parameter, not this.fieldItems. In the tree case it is always
		// empty, so only columnFields or the autoFill flag turn autoFill on.
		this.autoFill = fieldItems.size() + columnFields.size() != 0 || autoFill;
		this.fillColumns = fillColumns;
		this.cacheKey = cacheKey;
		this.treeFilter = treeFilter;
		this.sheetFilters = sheetFilters;
		// Clamps columnLimit to the range 0 to the size of the list for the current axis.
		if (this.columnLimit < 0)
			this.columnLimit = 0;
		switch (this.arrangementMode) {
		case AXIS_ROWS:
			if (this.columnLimit > this.columnFields.size()) {
				this.columnLimit = this.columnFields.size();
			}
			break;
		case AXIS_COLUMNS:
			if (this.columnLimit > this.fields.size()) {
				this.columnLimit = this.fields.size();
			}
			break;
		default:
			break;
		}

	}

	private void resolveField(Connection conn, ReportItem ri, ContentService svc, UserContext uctx) throws Exception {
		// some objects/texts did not need processing
		if (ri.uid == null || (ri.uid != null && ri.uid.equals("")))
			return;

		if (ri.itemType == 32 || ri.itemType == 11 || ri.itemType == 62
				|| ((ri.itemType == 22 || ri.itemType == 71)
						&& (ri.groupState == null || (ri.groupState != null && ri.groupState.size() == 0)))) {

			// take the state of the same item from the other containers
			boolean foundState = false;
			// Copies the groupState reference, not a copy, from the first other item with the same
			// uid. The search runs in a fixed order: fields, columnFields, fieldItems,
			// extraValueFields, columnDefinitions, detailFields. The two items then share one state, so
			// later filtering changes both.
			for (int tt = 0; tt < fields.size(); tt++) {
				if (fields.get(tt).uid.equals(ri.uid) && fields.get(tt) != ri) {
					ri.groupState = fields.get(tt).groupState;
					foundState = true;
					break;
				}
			}
			if (!foundState) {
				for (int tt = 0; tt < columnFields.size(); tt++) {
					if (columnFields.get(tt).uid.equals(ri.uid) && columnFields.get(tt) != ri) {
						ri.groupState = columnFields.get(tt).groupState;
						foundState = true;
						break;
					}
				}
			}
			if (!foundState) {
				for (int tt = 0; tt < fieldItems.size(); tt++) {
					if (fieldItems.get(tt).uid.equals(ri.uid) && fieldItems.get(tt) != ri) {
						ri.groupState = fieldItems.get(tt).groupState;
						foundState = true;
						break;
					}
				}
			}
			if (!foundState && extraValueFields != null) {
				for (int tt = 0; tt < extraValueFields.size(); tt++) {
					if (extraValueFields.get(tt).uid.equals(ri.uid) && extraValueFields.get(tt) != ri) {
						ri.groupState = extraValueFields.get(tt).groupState;
						foundState = true;
						break;
					}
				}
			}
			if (!foundState && columnDefinitions != null) {
				for (int tt = 0; tt < columnDefinitions.size(); tt++) {
					if (columnDefinitions.get(tt).uid.equals(ri.uid) && columnDefinitions.get(tt) != ri) {
						ri.groupState = columnDefinitions.get(tt).groupState;
						foundState = true;
						break;
					}
				}
			}
			if (!foundState && detailFields != null) {
				for (int tt = 0; tt < detailFields.size(); tt++) {
					if (detailFields.get(tt).uid.equals(ri.uid) && detailFields.get(tt) != ri) {
						ri.groupState = detailFields.get(tt).groupState;
						foundState = true;
						break;
					}
				}
			}
			ri.applyFormulas();

			if (ri.groupState != null && ri.groupState.size() > 0 && (this.treeFilter != null || this.sheetFilters != null)) {
				// Children are sorted ascending only when no sort has been done yet, so an
				// existing order is kept.
				if (ri.sortedRows == null) {
					// sort by default
					ri.sortChildren("asc");
				}
				// Tree and sheet filtering remove values only for types 32 and 62. The other
				// types only get the default sort.
				if (ri.itemType == 32 || ri.itemType == 62) {

					if (this.treeFilter != null) {
						applyTreeFilter(this.treeFilter, ri, 0);
					}
					if (this.sheetFilters != null) {
						removeFilteredValues(this.sheetFilters, ri);
					}

				}

			}
		} else if (ri.itemType == 61 && ri.measureItems.size() > 0) {

			if (this.treeFilter != null) {
			}
			// Checks this.sheetFilters, not the parameter, and only hides measure items. It never
			// removes them, and it does nothing when sheetFilters has no entry for this uid.
			removeDisallowedValues(this.sheetFilters, ri);
		} else if (ri.itemType == 23 && ri.expressionFields.size() > 0) {
			// For expression items, hides the measure items of nested type 61 fields whose names
			// are not listed in the sheetFilters entry for that field's dimensionUid.
			for (int ef = 0; ef < ri.expressionFields.size(); ef++) {
				if (ri.expressionFields.get(ef).itemType == 61) {
					ReportItem fld = ri.expressionFields.get(ef);
					if (this.sheetFilters != null && fld.dimensionUid != null && !fld.dimensionUid.equals("")
							&& this.sheetFilters.entries.containsKey(fld.dimensionUid)) {
						FilterSet.FilterEntry fe = this.sheetFilters.entries.get(fld.dimensionUid);
						for (int mi = 0; mi < fld.measureItems.size(); mi++) {
							ReportItem.MeasureItem m = fld.measureItems.get(mi);
							if (m != null && m.visible == true && !fe.contains(m.name)) {
								m.visible = false;
							}
						}
					}
				}
			}
		}

		// A cmapUid mapper takes precedence over the generated weekday mapper.
		if (ri.cmapUid != null) {
			ri.mapper = PivotReportBuilder.buildCodeMapper(conn, svc, uctx, ri.cmapUid, null);
		} else if (this.dataType == 1 && ri.expression != null && ri.itemType == 22 && ri.customType == 113
				&& "DATE".equals(ri.predefinedType) && ri.expression.startsWith("$DATE_WEEK")) {
			// build weeks
			String neutralLocale = uctx.locale;
			if (neutralLocale != null && neutralLocale.indexOf("_") > 0) {
				neutralLocale = neutralLocale.substring(0, neutralLocale.indexOf("_"));
			}
			if (neutralLocale != null) {
				// getShortWeekdays returns eight entries with an empty slot 0 and Sunday at 1.
				// When maxColCount is 5, slot 0 is skipped and keys shift down by one, so Sunday
				// gets key "0" and Saturday "6". Otherwise keys run "0" to "7", and "0" maps to
				// the empty name.
				String[] weekDays = (new DateFormatSymbols(new Locale(neutralLocale))).getShortWeekdays();
				CodeMapper objs = new CodeMapper();
				objs.reserve(0);
				for (int i = 0; i < weekDays.length; i++) {
					int index = i;
					if (this.maxColCount == 5) {
						index = i - 1;
						if (i == 0)
							continue; // skip first day in this option
					}
					objs.put(Integer.toString(index), weekDays[i], Integer.toString(index));
				}
				ri.mapper = objs;
			}
		}
	}

	// color index from 0-255
	public String colorIndex(double value) {
		String s = "";
		double r = this.maxValue - this.minValue;
		if (r > 0) {
			// For example, min 10, max 20 and value 15 give ceil(127.5) = 128. The result is an
			// empty string while min or max is NaN or the range is zero. Values outside min to max
			// fall outside 0 to 255.
			int i = (int) Math.ceil((value - minValue) / r * 255);
			s = Integer.toString(i);
		}
		return s;
	}

	/**
	 * Keeps only the values listed in a level filter whose members include this item's uid, then
	 * repeats the check for every child filter.
	 */
	private void applyTreeFilter(TreeFilter ce, ReportItem ri, int level) {
		for (int i = 0; i < ce.levels.size(); i++) {
			HierarchyLevel levelFilter = ce.levels.get(i);
			GroupState lstate = ri.groupState;
			for (int j = 0; j < levelFilter.items.size(); j++) {
				if (levelFilter.items.get(j).uid.equals(ri.uid)) {
					for (int k = lstate.size() - 1; k >= 0; k--) {
						if (lstate.itemAt(k) != null) {
							int nextIndex = 0;
							String value = lstate.values.get(k).text;
							if (!levelFilter.contains(value)) {
								ri.groupState.removeItem(value);
							}
						}
					}
				}
			}
		}

		for (int j = 0; j < ce.children.size(); j++) {
			applyTreeFilter(ce.children.get(j), ri, level + j);
		}
	}

	/**
	 * Removes state values not listed in the filter set entry for this item's uid. Items without an
	 * entry are left untouched.
	 */
	private void removeFilteredValues(FilterSet filterSet, ReportItem fe) {
		if (filterSet.entries.containsKey(fe.uid)) {
			FilterSet.FilterEntry values = filterSet.entries.get(fe.uid);

			GroupState lstate = fe.groupState;
			for (int i = lstate.size() - 1; i >= 0; i--) {
				if (lstate.itemAt(i) != null) {
					String value = lstate.values.get(i).text;
					if (!values.contains(value)) {
						lstate.removeItem(value);
					}
				}
			}
		}
	}

	private void removeDisallowedValues(FilterSet filterSet, ReportItem fe) {
		if (this.sheetFilters != null && this.sheetFilters.entries.containsKey(fe.uid)) {
			FilterSet.FilterEntry values = this.sheetFilters.entries.get(fe.uid);

			for (int i = 0; i < fe.measureItems.size(); i++) {
				if (fe.measureItems.get(i) != null && fe.measureItems.get(i).visible == true) {
					if (!values.contains(fe.measureItems.get(i).name)) {
						fe.measureItems.get(i).visible = false;
					}
				}
			}
		}
	}

	// generate column cell results
	public void processClusterResults(ContentService svc, UserContext uctx) throws Exception {
		// clusterFields and clusterCombinations are rebuilt on every call.
		log.debug(">> processing cluster results");
		clusterFields = new ArrayList<ReportItem>();
		clusterCombinations = new ArrayList<ValueCombination>();

		Connection conn = null;
		try {
			if (columnDefinitions != null && columnDefinitions.size() > 0) {
				conn = svc.server.dbManager.getConnection("IGCBASE");
				for (int i = 0; i < columnDefinitions.size(); i++) {
					this.clusterFields.add(columnDefinitions.get(i));
					this.resolveField(conn, columnDefinitions.get(i), svc, uctx);
				}
				svc.server.dbManager.releaseConnection("IGCBASE", conn);
				conn = null;
				if (this.cacheInfo != null) {

					// set selected indexes for column fields
					for (int i = 0; i < clusterFields.size(); i++) {
						ReportItem el = clusterFields.get(i);

						el.selectedIndexes = this.findLookupValues(this.cacheInfo, el);
					}

					// The collected keys remove duplicate combinations across all cache items, so
					// each combination is filtered once. A style is added only when some rows
					// match it.
					int row = 0;
					Object previous = null;
					HashMap<String, Boolean> collected = new HashMap<String, Boolean>();
					List<SortKey> sortKeys = null;
					if (clusterFields.size() > 0) {
						sortKeys = new ArrayList<SortKey>();
						for (int j = 0; j < clusterFields.size(); j++) {
							sortKeys.add(new SortKey());
							sortKeys.get(j).columnIndexes = clusterFields.get(j).selectedIndexes;
							sortKeys.get(j).direction = clusterFields.get(j).sortOrder;
							// Ascending is true only for non-numeric fields. The direction string
							// is kept separately.
							sortKeys.get(j).ascending = !clusterFields.get(j).numeric;
							sortKeys.get(j).aggregate = false;
						}
					}

					for (int i = 0; i < this.cacheInfo.getItems().size(); i++) {

						if (clusterFields.size() > 0) {
							List<List<RowValue>> combinedList = buildCombinations(i, clusterFields);

							for (int row2 = 0; row2 < combinedList.size(); row2++) {
								String key = buildRowKey(clusterFields, combinedList.get(row2));

								if (!collected.containsKey(key)) {
									// scan the rows for all data and get aggregate results
									List items = this.filterRowIndices(this.cells, combinedList.get(row2),
											this.clusterFields, null, null, null, false);

									HashMap<Integer, Integer> keyMap = collectKeyMap(combinedList.get(row2),
											this.clusterFields);
									collected.put(key, true);
									// apply style based on items
									if (items.size() != 0)
										this.clusterCombinations.add(new ValueCombination(combinedList.get(row2), items, keyMap));
								}
							}
						} else {
							// With no cluster fields, every cache item gets one empty style, so
							// the style count equals the item count.
							this.clusterCombinations.add(new ValueCombination(new ArrayList<RowValue>(), new ArrayList<Integer>(), null));
						}
					}

					// apply sorting to group styles
					if (this.clusterCombinations.size() > 0) {
						// Styles are sorted only when there are cluster fields. The sort keys are
						// kept on the table.
						if (sortKeys != null && sortKeys.size() > 0) {
							this.sortKeys = sortKeys;
							CombinationComparator comp = new CombinationComparator();
							comp.sortKeys = this.sortKeys;
							Collections.sort(this.clusterCombinations, comp);
						}
					}

				}

			}
		}
		finally {
			svc.server.dbManager.releaseConnection("IGCBASE", conn);

		}
	}

	/**
	 * All values of the matching field are made visible first, then the listed values are hidden,
	 * so a sheet filter excludes what it lists. Only the first filter field is matched, and row
	 * fields win over column fields.
	 */
	private void applyResultFilter(ResultFilter fre, List<ReportItem> fields, List<ReportItem> columnFields) {
		log.debug(">> apply in result filter");
		boolean wasFound = false;
		for (int f = 0; f < fields.size(); f++) {
			if (fields.get(f).uid.equals(fre.fields.get(0).uid)) {
				// The separator is matched literally.
				String[] selected = fre.values.split(Pattern.quote(fre.separator));
				for (int i = 0; i < fields.get(f).groupState.cellValues().size(); i++) {
					fields.get(f).groupState.cellValues().get(i).visible = true;
				}
				for (int i = 0; i < selected.length; i++) {
					if (fields.get(f).groupState.groups.containsKey(selected[i])) {
						fields.get(f).groupState.groups.get(selected[i]).cell.visible = false;
					}
				}
				wasFound = true;
				break;
			}
		}
		if (wasFound == false) {
			for (int f = 0; f < columnFields.size(); f++) {
				if (columnFields.get(f).uid.equals(fre.fields.get(0).uid)) {
					String[] selected = fre.values.split(Pattern.quote(fre.separator));
					for (int i = 0; i < columnFields.get(f).groupState.cellValues().size(); i++) {
						columnFields.get(f).groupState.cellValues().get(i).visible = true;
					}
					for (int i = 0; i < selected.length; i++) {
						if (columnFields.get(f).groupState.groups.containsKey(selected[i])) {
							columnFields.get(f).groupState.groups.get(selected[i]).cell.visible = false;
						}
					}
					wasFound = true;
					break;
				}
			}
		}
	}

	private void arrangeFields(Connection conn, ContentService svc, UserContext uctx) throws Exception {
		log.debug(">> arrange fields");
		columnItems = new ArrayList<ReportItem>();
		rowItems = new ArrayList<ReportItem>();
		measureFields = new ArrayList<ReportItem>();
		measureHeaders = new ArrayList<ReportItem>();
		for (int i = 0; i < fields.size(); i++) {
			rowItems.add(fields.get(i));
			resolveField(conn, fields.get(i), svc, uctx);
		}
		for (int i = 0; i < columnFields.size(); i++) {
			columnItems.add(columnFields.get(i));
			resolveField(conn, columnFields.get(i), svc, uctx);
		}
		for (int i = 0; i < fieldItems.size(); i++) {
			// Positions are list indexes, so they restart at 0 for extraValueFields.
			fieldItems.get(i).position = i;
			measureFields.add(fieldItems.get(i));
			measureHeaders.add(fieldItems.get(i));
			resolveField(conn, fieldItems.get(i), svc, uctx);
			// For type 31 items, the cell option members and header are resolved too, because they
			// get their own result indexes later.
			if (fieldItems.get(i).itemType == 31) {
				ReportItem ri = fieldItems.get(i);
				if (ri.cellOption != null) {
					for (int m = 0; m < ri.cellOption.members.size(); m++) {
						resolveField(conn, ri.cellOption.members.get(m), svc, uctx);
					}
					if (ri.cellOption.header != null) {
						resolveField(conn, ri.cellOption.header, svc, uctx);
					}
				}
			}
		}
		// extraValueFields are resolved but are not added to the measure lists.
		for (int i = 0; i < extraValueFields.size(); i++) {
			extraValueFields.get(i).position = i;
			resolveField(conn, extraValueFields.get(i), svc, uctx);
		}
	}

	private void measureDataRange(ReportItem ri) {
		// Only type 17 items with an empty state and at least one result index are filled. The
		// fill adds one value per cache row from the first index, keyed by its row number.
		if (ri.itemType == 17 && ri.groupState.values.size() == 0 && ri.selectedIndexes.size() > 0) {
			log.debug(">> measure data range calculation");
			int intValue = ri.selectedIndexes.get(0).intValue();
			for (int i = 0; i < cacheInfo.rows.size(); i++) {
				RowValue cell = cacheInfo.rows.get(i).get(intValue);
				ri.groupState.addValue(cell.value, cell.value, cell.value, i, null);
			}
		}
	}

	private void assignResultIndexes(List<ReportItem> items, CacheInfo cache) {
		log.debug("set index number for result array");
		for (int i = 0; i < items.size(); i++) {
			ReportItem ri = items.get(i);
			ri.selectedIndexes = findLookupValues(cache, ri);
			// Expression items are handled recursively, so nested expression fields also get
			// indexes.
			if (ri.itemType == 23 && ri.expressionFields != null) {
				assignResultIndexes(ri.expressionFields, cache);
			}
		}
	}

	public void processPivotResults(ContentService svc, UserContext uctx, boolean dirty,
			Map<String, String> fieldMap) throws Exception {

		log.debug(">> processing pivot results");
		this.timestamp = new Date();

		this.dirty = dirty;
		this.cells = new ArrayList<List<GridCell>>();

		Connection conn = svc.server.dbManager.getConnection("IGCBASE");
		try {
			this.arrangeFields(conn, svc, uctx);
		} finally {
			svc.server.dbManager.releaseConnection("IGCBASE", conn);
		}

		this.fieldMap = fieldMap;
		this.labelColumnCount = 0;

		// initialize fields
		for (int c = 0; c < this.fields.size(); c++) {
			ReportItem cfield = fields.get(c);
			if (cfield.itemType == 90) {
				// count the selected items of this field
				if (cfield.getSelectMode() == 2) {
					// Adds one count per field item from the sort index on. For example, 5 items
					// with sort index 2 add 3.
					this.labelColumnCount += cfield.fieldItems.size() - cfield.getSortIndex();
				} else {
					this.labelColumnCount++;
				}
			} else {
				this.labelColumnCount++;
			}
		}

		this.headerRowCount = this.columnFields.size();
		this.columnCount = 0;
		this.gridDepth = 0;
		// groupDepth 1 overrides the mode and limit set in initialize.
		if (this.groupDepth == 1) {
			this.arrangementMode = AXIS_ROWS;
			this.columnLimit = 0;
		}
		switch (this.arrangementMode) {
		case AXIS_ROWS:
			// add another for grand total row
			headerRowCount++;
			break;
		case AXIS_COLUMNS:
			// The column mode reserves one more cell and always keeps at least one band.
			this.labelColumnCount++;
			if (headerRowCount == 0) {
				this.headerRowCount = 1;
			}
			break;
		}

		if (this.cacheInfo != null) {
			// use cache data as row data values
			for (int r = 0; r < this.rowItems.size(); r++) {
				ReportItem rfield = this.rowItems.get(r);
				rfield.selectedIndexes = this.findLookupValues(this.cacheInfo, rfield);
				// measure data range in the datasource
				this.measureDataRange(rfield);

			}
			// With groupDepth 1, column items get no result indexes or data range.
			if (this.groupDepth != 1) {
				for (int c = 0; c < this.columnItems.size(); c++) {
					ReportItem xfield = this.columnItems.get(c);
					xfield.selectedIndexes = this.findLookupValues(this.cacheInfo, xfield);
					// measure data range in the datasource
					this.measureDataRange(xfield);

				}
			}
			for (int c = 0; c < this.measureFields.size(); c++) {
				ReportItem cfield = this.measureFields.get(c);
				if (cfield.itemType == 23) {
					this.assignResultIndexes(cfield.expressionFields, cacheInfo);
				}
				else if (cfield.itemType == 31) {
					cfield.selectedIndexes = this.findLookupValues(this.cacheInfo, cfield);
					//assign indexes to columns
					if (cfield.cellOption != null) {
						for (int m = 0; m < cfield.cellOption.members.size(); m++) {
							cfield.cellOption.members.get(m).selectedIndexes = this.findLookupValues(this.cacheInfo, cfield.cellOption.members.get(m));
						}
						if (cfield.cellOption.header != null) {
							cfield.cellOption.header.selectedIndexes = this.findLookupValues(this.cacheInfo, cfield.cellOption.header);
						}
					}
				}
				else {
					cfield.selectedIndexes = this.findLookupValues(this.cacheInfo, cfield);
				}

			}
			if (this.extraValueFields != null) {
				for (int r = 0; r < this.extraValueFields.size(); r++) {
					ReportItem rfield = this.extraValueFields.get(r);
					if (rfield.itemType == 23) {
						this.assignResultIndexes(rfield.expressionFields, this.cacheInfo);
					} else if (rfield.itemType == 31) {
						rfield.selectedIndexes = this.findLookupValues(this.cacheInfo, rfield);
						//assign indexes to columns
						if (rfield.cellOption != null) {
							for (int m = 0; m < rfield.cellOption.members.size(); m++) {
								rfield.cellOption.members.get(m).selectedIndexes = this.findLookupValues(this.cacheInfo, rfield.cellOption.members.get(m));
							}
							if (rfield.cellOption.header != null) {
								rfield.cellOption.header.selectedIndexes = this.findLookupValues(this.cacheInfo, rfield.cellOption.header);
							}
						}
					} else {
						rfield.selectedIndexes = this.findLookupValues(this.cacheInfo, rfield);
					}
				}
			}
			// assign select indexes to cache data
			if (this.rowFilters != null) {
				mainLoop: for (int r = 0; r < this.rowFilters.size(); r++) {
					ResultFilter fre = rowFilters.get(r);
					// selected is rebuilt on every call. A filter is deactivated, and its
					// remaining fields are skipped, as soon as one field has no column in the
					// cache data. selected keeps the first index of each field, and firstValues
					// keeps all indexes of the first field.
					fre.selected = new ArrayList<Integer>();
					if (fre.fields != null && fre.fields.size() > 0) {

						if ("SHEETFILTER".equals(fre.type)) {
							this.applyResultFilter(fre, this.rowItems, this.columnItems);
							// A sheet filter is applied once to the row and column values and then
							// marked inactive.
							fre.active = false;
						} else {

							for (int x = 0; x < fre.fields.size(); x++) {
								ReportItem xfield = fre.fields.get(x);

								xfield.selectedIndexes = this.findLookupValues(this.cacheInfo, xfield);
								// check if the value does not exist in the cache data
								if (xfield.selectedIndexes.size() == 0) {
									fre.active = false;
									continue mainLoop;
								} else {
									if (x == 0)
										fre.firstValues = xfield.selectedIndexes;
									fre.selected.add(xfield.selectedIndexes.get(0));
								}
							}
						}
					}
				}
			}

		}

		if (this.cacheInfo == null) {
			int colCounter = 0;
			if (this.columnItems.size() > 0) {
				// Without cache data, columnCount is the product of the column group sizes. For
				// example, sizes 3 and 4 give 12, and 2 measures in row mode give 24. Any empty
				// group makes the count 0.
				for (int r = 0; r < this.columnItems.size(); r++) {
					if (r == 0) {
						colCounter = this.columnItems.get(r).groupState.size();
					} else {
						colCounter *= this.columnItems.get(r).groupState.size();
					}

				}

			} else if (this.arrangementMode == AXIS_ROWS) {
				// In row mode without column items there is one column, or none when there are no
				// measures.
				colCounter = 1;
				if (this.measureFields.size() == 0)
					colCounter = 0;
			}
			if (this.measureFields.size() > 0 && this.arrangementMode == AXIS_ROWS) {
				colCounter *= this.measureFields.size();
			}
			this.columnCount = colCounter;

			// In column mode there is at least one column whenever measures exist.
			if (this.arrangementMode == AXIS_COLUMNS && this.columnCount == 0 && this.measureFields.size() > 0) {
				this.columnCount++;
			}

			// Calculate Total Rows Count
			int parentsCount = 0;
			// gridDepth is the product of the row group sizes, times the measure count in column
			// mode. With no row items it stays 0.
			for (int r = 0; r < this.rowItems.size(); r++) {
				if (r == 0) {
					parentsCount = this.rowItems.get(r).groupState.size();
				} else {
					parentsCount *= this.rowItems.get(r).groupState.size();
				}
			}
			if (this.measureFields.size() > 0 && this.arrangementMode == AXIS_COLUMNS) {
				parentsCount *= this.measureFields.size();
			}
			this.gridDepth = parentsCount;

		} else {
			if (this.rowSelection != null) {
				// The filter is set on the cache before getItems is read for gridDepth.
				this.cacheInfo.setFilter(this.rowSelection.items);
			} else {
				this.cacheInfo.setFilter(null);
			}
			this.gridDepth = this.cacheInfo.getItems().size();

		}

		// The layout steps below read the axes under these names.
		this.colFields = this.rowFields = this.rowItems;
		this.rowFields2 = this.colColumns = this.columnItems;
		this.measures = this.measureFields;
		this.columnSpecs = this.measureHeaders;
		this.layoutMode = this.arrangementMode;
		this.filters = new ArrayList<ValueCombination>();
		this.rowGroups = new ArrayList<List<ValueCombination>>();

		// With nothing on any axis, only layoutRows runs and no band lists are created.
		if (this.columnItems.size() + this.rowItems.size() + this.measureFields.size() == 0) {
			this.layoutRows();
		} else {
			// One empty cell list is added per band before the headers are built, because header
			// building fills these lists.
			for (int r = 0; r < headerRowCount; r++) {
				ArrayList<GridCell> cell = new ArrayList<GridCell>();
				this.cells.add(cell);
			}
			if (this.cacheInfo == null) {
				this.buildHeaderCells();

				this.rebuild();
			} else {
				this.groupItems = new ArrayList<ValueCombination>();
				this.groupLists = new ArrayList<List<ValueCombination>>();
				this.processHeaders();
			}
		}

	}

	protected void logElapsed(Date d0, String s) {
		// Logs the milliseconds elapsed since d0 at info level; nothing before the first build.
		if (d0 == null)
			return;
		long d1 = new Date().getTime() - d0.getTime();

		String x = s + " : " + Long.toString(d1);
		log.info(x);

	}

    /**
     * title is the ";"-joined key that merges combinations in nest mode; cells holds the
     * combination's cells in column order.
     */
    public class HeaderKey {
        public String title = "";
        public List<RowValue> cells = new ArrayList<RowValue>();
    }

    /**
     * Fills the header bands for columns 0 to labelColumnCount + columnCount; cm is the number of
     * adjacent columns sharing one group value.
     */
    private void buildHeaderCells() {
        // number of times each column band item is repeated
        int cm = 0;
        colIndex = labelColumnCount + columnCount;

        // Bands are filled from the last, which holds measure titles, up to band 0; each band gets
        // colIndex new cells.
        int band = headerRowCount - 1;
        while (band >= 0) {
            if (layoutMode == 0) {
                if (band == headerRowCount - 1) {
                    cm = columnSpecs.size();
                } else {
                    // cm is the product of the group sizes of all bands below, as in the vertical
                    // layout.
                    if (rowFields2.size() > band + 1) {
                        for (int x = band + 1; x < rowFields2.size(); x++) {
                            if (x == band + 1) {
                                // distinct value count in this column band
                                cm = rowFields2.get(x).groupState.size();
                            } else {
                                cm *= rowFields2.get(x).groupState.size();
                            }
                        }
                    } else {
                        cm = 1;
                    }

                    // Each group value spans all measure columns: 2 values below and 3 specs give
                    // cm 6.
                    if (columnSpecs.size() > 1) {
                        cm *= columnSpecs.size();
                    }
                }
            } else {
                // cm is the product of the group sizes of all bands below: sizes 2 and 3 give 6.
                if (colFields.size() > band) {
                    for (int x = band + 1; x < rowFields2.size(); x++) {
                        if (x == band + 1) {
                            // distinct value count in this column band
                            cm = rowFields2.get(x).groupState.size();
                        } else {
                            cm *= rowFields2.get(x).groupState.size();
                        }
                    }
                    // An empty group makes the product 0; forcing 1 keeps the group branch
                    // reachable, since it needs cm above 0.
                    if (cm == 0) {
                        cm = 1;
                    }
                } else {
                    cm = 1;
                }
            }
            for (int c = 0; c < colIndex; c++) {
                GridCell cell = new GridCell(0, c, c, "", null, null, null, 0, -1, null, null, false, 0, depth);
                cells.get(band).add(cell);

                if (layoutMode == 0) {
                    // column fields and row groups titles
                    if (band == headerRowCount - 1 && labelColumnCount > 0 && c < labelColumnCount) {
                        cell.assign(1, c, c,
                                        colFields.get(c).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                    // titles measures
                    else if (band == headerRowCount - 1 && c >= labelColumnCount && columnSpecs.size() > 0) {
                        // Measure titles cycle through the column specs: 3 specs, labelColumnCount 2 and
                        // column 6 give measure 1. The index is used on measures, so measures
                        // needs at least as many entries as columnSpecs.
                        int ci = (c - labelColumnCount) % columnSpecs.size();
                        cell.assign(3, ci, ci,
                                        measures.get(ci).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                    else if (c >= labelColumnCount && cm > 0) {
                        // Each group value repeats over cm adjacent columns, then the sequence
                        // wraps at the group count. Example: labelColumnCount 2, cm 3 and two values give
                        // columns 2-4 value 0, 5-7 value 1 and 8 value 0 again. The division is
                        // integer division, so Math.floor changes nothing.
                        int ci = (int) Math.floor((c - labelColumnCount) / cm) % rowFields2.get(band).groupState.size();
                        GroupValue gv = rowFields2.get(band).groupState.get(ci);
                        cell.assign(2, band, band,
                                        gv.text, gv.displayText, gv.style, gv.value,
                                        0, -1, null, null, false, 0, depth);
                    }
                    else if (c == labelColumnCount - 1 && band < colColumns.size()) {
                        cell.assign(2, band, band,
                                        rowFields2.get(band).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                } else {
                    // c stops one short of labelColumnCount, leaving the last label column for the row
                    // field title.
                    if (band == headerRowCount - 1 && labelColumnCount > 0 && c < labelColumnCount - 1) {
                        cell.assign(1, c, c,
                                        colFields.get(c).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                    else if (c >= labelColumnCount && cm > 0) {
                        int ci = (int) Math.floor((c - labelColumnCount) / cm) % colColumns.get(band).groupState.size();
                        GroupValue gv = colColumns.get(band).groupState.get(ci);
                        cell.assign(2, band, band, gv.text, gv.displayText, gv.style, gv.value, 0, -1, null, null, false, 0, depth);
                    }
                    else if (c == labelColumnCount - 1) {
                        cell.assign(2, band, band,
                                        rowFields2.get(band).getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                    }
                }
            }
            band--;
        }
    }

    /**
     * Initializes the table headers and the sort keys of the row fields, then builds the header array.
     */
    private void processHeaders() {
        log.debug(">> processing header information");
        // Default width; replaced by the context item count when there are row fields with
        // trailing rows or measures, or by the measure count, 1 when vertical, without row fields.
        colIndex = labelColumnCount + columnCount;
        if (rowFields2.size() > 0) {
            if (trailingRowCount != 0 || measures.size() != 0) {
                colIndex = cacheInfo.getItems().size();
            }
        } else {
            colIndex = measures.size();
            if (layoutMode == 1) {
                colIndex = 1;
            }
        }
        List<RowValue> tmpCellValues = null;
        List<Integer> tmpSlicerKeys = null;
        // One sort key per row field, in band order. ascending comes from the numeric flag, true
        // for non-numeric fields, not from direction. With no row fields or no context, sortKeys
        // is an empty list.
        List<SortKey> sk = new ArrayList<SortKey>();
        if (rowFields2.size() > 0 && cacheInfo != null) {
            for (int b = 0; b < rowFields2.size(); b++) {
                sk.add(new SortKey());
                sk.get(b).columnIndexes = rowFields2.get(b).selectedIndexes;
                sk.get(b).direction = rowFields2.get(b).sortOrder;
                sk.get(b).ascending = !rowFields2.get(b).numeric;
                sk.get(b).aggregate = false;
            }
        }
        sortKeys = sk;

        int c = 0;
        // c advances with cm, so both always hold the same label column.
        for (int cm = 0; cm < labelColumnCount; cm++) {
            for (int r = 0; r < headerRowCount; r++) {
                // Only bands shorter than this column get a new cell, so existing cells are kept.
                if (cells.get(r).size() <= cm) {
                    GridCell cell = new GridCell(0, 0, 0,
                            "", null, null, null,
                            0, -1, null, null, false, 0, depth);
                    cells.get(r).add(cell);
                    if (layoutMode == 0) {
                        // column fields and row groups titles
                        if (r == headerRowCount - 1 && labelColumnCount > 0) {
                            ReportItem item = colFields.get(c);

                            // The appended title cells lengthen the last band, so the next label
                            // columns find it already filled and get no title from this loop. With
                            // k extra items, columns cm+1 to cm+k are skipped there.
                            if (item.itemType == 90 && item.getSelectMode() == 2) {
                                cells.get(r).get(cm).assign(1, c, c,
                                        item.getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                                // one more title cell for each field item after the sort index
                                for (int b1 = item.getSortIndex() + 1; b1 < item.fieldItems.size(); b1++) {
                                    GridCell labelCell = new GridCell(0, 0, 0,
                                            "", null, null, null,
                                            0, -1, null, null, false, 0, depth);
                                    cells.get(r).add(labelCell);
                                    labelCell.assign(1, c, c,
                                            item.fieldItems.get(b1).getDisplayName(), null, null, null,
                                            1, -1, null, null, false, 0, depth);
                                }
                            } else {
                                cells.get(r).get(cm).assign(1, c, c,
                                        item.getDisplayName(), null, null, null,
                                        1, -1, null, null, false, 0, depth);
                            }

                        } else if (c == labelColumnCount - 1 && r < this.colColumns.size()) {
                            cells.get(r).get(cm).assign(2, r, r,
                                    rowFields2.get(r).getDisplayName(),
                                    null, null, null,
                                    1, -1, null, null, false, 0, depth);
                        }
                    } else {
                        // column fields and row groups title
                        if (r == headerRowCount - 1 && labelColumnCount > 0 && cm < labelColumnCount - 1) {
                            cells.get(r).get(cm).assign(1, c, c,
                                    colFields.get(c).getDisplayName(), null, null, null,
                                    1, -1, null, null, false, 0, depth);
                        } else if (cm == labelColumnCount - 1 && rowFields2.size() > r) {
                            cells.get(r).get(cm).assign(2, r, r,
                                    rowFields2.get(r).getDisplayName(), null, null, null,
                                    1, -1, null, null, false, 0, depth);
                        }
                    }
                }
            }
            c++;
        }
        HashMap<String, Boolean> verifiedRowLabels = new HashMap<String, Boolean>();
        buildHeaderArray(labelColumnCount, verifiedRowLabels, tmpCellValues, tmpSlicerKeys);
    }

    /**
     * Collects one filter item for each distinct combination of row field values that matches rows.
     * Combinations whose key was seen before are skipped.
     * @param headerLevel Column band index.
     * @param verifiedRowLabels Keys of the combinations already handled.
     * @param tmpCellValues List of cell values.
     * @param tmpSlicerKeys List of slicer keys.
     */
    private void buildHeaderArray(int headerLevel, HashMap<String, Boolean> verifiedRowLabels, List<RowValue> tmpCellValues, List<Integer> tmpSlicerKeys) {
        log.debug(">> preparing header array");
        HashMap<String, ValueCombination> hc = new HashMap<String, ValueCombination>();
        boolean nest = false;

        // Nest mode merges combinations that share a header key instead of giving each its own
        // filter. It is on as soon as one column has type 22 or 71 with field items and custom
        // type 112 or 114, or a non-empty cmapUid.
        for (int c = 0; c < this.colColumns.size(); c++) {
            if ((colColumns.get(c).itemType == 22 || colColumns.get(c).itemType == 71)
                    && colColumns.get(c).fieldItems.size() > 0
                    && (colColumns.get(c).customType == 114 || colColumns.get(c).customType == 112)) {
                nest = true;
                break;
            }
            if (colColumns.get(c).cmapUid != null && !"".equals(colColumns.get(c).cmapUid)) {
                nest = true;
                break;
            }
        }

        for (int c = 0; c < colIndex; c++) {
            if (rowFields2.size() > 0) {
                List<List<RowValue>> allCellValues = buildCombinations(c, this.colColumns);

                for (int v = 0; v < allCellValues.size(); v++) {
                    boolean cv = false;
                    // key of the row with data
                    String runningTitle = buildRowKey(rowFields2, allCellValues.get(v));
                    if (verifiedRowLabels.containsKey(runningTitle)) {
                        cv = true;
                    }

                    if (!cv) {
                        List<Integer> matchingRows =
                                filterRowIndices(cells, allCellValues.get(v), this.colColumns, null, null, null, false);
                        HashMap<Integer, Integer> keyMap = collectKeyMap(allCellValues.get(v), this.colColumns);
                        // The key is recorded before the match check, so a combination without
                        // matching rows is not tried again for later columns.
                        verifiedRowLabels.put(runningTitle, true);

                        if (matchingRows.size() != 0) {
                            // replace the cell values of this combination by the ones the row fields resolve
                            for (int b = v; b < v + 1; b++) {
                                if (allCellValues.get(b) != null) {
                                    for (int bb = 0; bb < allCellValues.get(b).size(); bb++) {
                                        if (bb < rowFields2.size()) {
                                            RowValue cv2 = rowFields2.get(bb).resolveCell(allCellValues.get(b).get(bb), true);
                                            if (cv2 != null) {
                                                allCellValues.get(b).set(bb, cv2);
                                            }
                                        }
                                    }
                                }
                            }

                            if (nest) {
                                HeaderKey hk = buildHeaderKey(allCellValues.get(v), this.colColumns);
                                // The merge reaches rowGroups too, because the same filter object
                                // sits in filters and rowGroups.
                                if (hc.containsKey(hk.title)) {
                                    hc.get(hk.title).merge(allCellValues.get(v), matchingRows, keyMap);
                                } else {
                                    ValueCombination fc = new ValueCombination(allCellValues.get(v), matchingRows, keyMap);
                                    hc.put(hk.title, fc);

                                    this.filters.add(fc);
                                    List<ValueCombination> valueIndices = new ArrayList<>();
                                    valueIndices.add(fc);
                                    this.rowGroups.add(valueIndices);
                                }
                            }
                            else {
                                // Here filters and rowGroups get two separate objects built from
                                // the same arguments.
                                this.filters.add(new ValueCombination(allCellValues.get(v), matchingRows, keyMap));
                                List<ValueCombination> valueIndices = new ArrayList<>();
                                valueIndices.add(new ValueCombination(allCellValues.get(v), matchingRows, keyMap));
                                this.rowGroups.add(valueIndices);
                            }
                        }
                    }
                }
            } else {
                // Without row fields each column gets one empty filter item with no rows and a
                // null key map.
                filters.add(new ValueCombination(new ArrayList<>(), new ArrayList<>(), null));
                List<ValueCombination> valueIndices = new ArrayList<>();
                valueIndices.add(new ValueCombination(new ArrayList<>(), new ArrayList<>(), null));
                this.rowGroups.add(valueIndices);
            }
        }

        finalizeHeaders();
    }

    private void finalizeHeaders() {
        log.debug(">> finalize headers");

        // sorting table
        if (filters.size() > 0 && sortKeys != null && sortKeys.size() > 0) {
            CombinationComparator rc = new CombinationComparator();
            rc.sortKeys = sortKeys;
            Collections.sort(filters, rc);
        }

        int firstColumn = labelColumnCount;
        String sb = null;
        int cd = 0;
        colIndex = filters.size();

        if (rowFields2.size() > 0 && measures.size() > 0) {
            // In the horizontal layout each filter gets one column per measure: 4 filters and 3
            // measures give 12 columns.
            if (this.layoutMode == 0) colIndex *= this.measures.size();
            // When the width changed, rowGroups is rebuilt with one placeholder per column, so
            // buildHeaderRows can set entries by column index.
            if (colIndex != filters.size()) {
                this.rowGroups = new ArrayList<>();
                for (int c = 0; c < colIndex; c++) {
                    List<ValueCombination> valueIndices = new ArrayList<>();
                    valueIndices.add(new ValueCombination(new ArrayList<>(), new ArrayList<>(), null));
                    this.rowGroups.add(valueIndices);
                }
            }
        }

        // Every band gets colIndex empty cells after the label columns; buildHeaderRows replaces
        // them by position.
        for (int c = 0; c < colIndex; c++) {
            for (int cm = 0; cm < headerRowCount; cm++) {
                GridCell dc = new GridCell(0, 0, 0,
                        "", null, null, null,
                        0, -1, null, null, false, 0, depth);
                cells.get(cm).add(dc);
            }
        }

        buildHeaderRows(firstColumn, sb, cd);
    }

    private void buildHeaderRows(int c, String cmax, int cnt) {
        log.debug(">> header build");
        int l = this.filters.size();
        List<RowValue> tmpCellValues = null;
        String runningTitle2 = null;
        int bw = -1;
        // bw is the band holding measure titles: headerRowCount 4 and trailingRowCount 1 give 2. It
        // stays -1 unless the layout is horizontal with row fields.
        if (this.layoutMode == 0 && rowFields2.size() > 0) bw = headerRowCount - trailingRowCount - 1;

        ValueCombination fi = null;
        int mm = 0;

        Map<Integer, Integer> am = new HashMap<Integer, Integer>();
        // am maps each position to the same measure index, and mm ends equal to the measure count.
        for (int b = 0; b < measures.size(); b++) {
            am.put(mm, b);
            mm++;
        }

        for (int cm = 0; cm < l; cm++) {
            if (rowFields2.size() > 0) {
                fi = filters.get(cm);
                tmpCellValues = filters.get(cm).cellValues;
                if (bw > 0)
                    runningTitle2 = filters.get(cm).cellValues.get(bw - 1).text;
            }

            for (int b = 0; b < headerRowCount; b++) {
                if (rowFields2.size() > 0) {
                    if (this.layoutMode == 0) {
                        // row attributes/metrics
                        for (int cn = 0; cn < measures.size(); cn++) {
                            if (b == bw) {
                                // Type 31 measures get cell kind 5, all others kind 3.
                                if (measures.get(cn).itemType == 31) {
                                    cells.get(b).set(c + cn,
                                            new GridCell(5, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                                    null, null, null, 1, -1, null, null, false, 0, depth));
                                } else {
                                    cells.get(b).set(c + cn,
                                            new GridCell(3, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                                    null, null, null, 1, -1, null, null, false, 0, depth));
                                }
                            } else if (b < bw) {
                                cells.get(b).set(c + cn,
                                        new GridCell(2, b, b, tmpCellValues.get(b).text, tmpCellValues.get(b).displayText,
                                                tmpCellValues.get(b).style, tmpCellValues.get(b).value, 0, -1, tmpCellValues.get(b).link, tmpCellValues.get(b).tooltip,
                                                tmpCellValues.get(b).hidden, tmpCellValues.get(b).flag, depth));
                            } else {
                                // Bands below bw show the value of the band above, because band bw
                                // holds the measure title. Example with bw 2: bands 0 and 1 show
                                // values 0 and 1, band 3 shows value 2.
                                cells.get(b).set(c + cn,
                                        new GridCell(2, b - 1, b - 1, tmpCellValues.get(b - 1).text,
                                                tmpCellValues.get(b - 1).displayText, tmpCellValues.get(b - 1).style, tmpCellValues.get(b - 1).value,
                                                0, -1, tmpCellValues.get(b - 1).link, tmpCellValues.get(b - 1).tooltip,
                                                tmpCellValues.get(b - 1).hidden, tmpCellValues.get(b - 1).flag, depth));
                            }
                            List<ValueCombination> valueIndices = new ArrayList<>();
                            valueIndices.add(fi);
                            // Every measure column of this filter points to the same filter, at
                            // index column - labelColumnCount.
                            this.rowGroups.set(c + cn - labelColumnCount, valueIndices);
                        }
                    } else {
                        // row attributes/metrics
                        cells.get(b).set(c, new GridCell(2, b, b, tmpCellValues.get(b).text,
                                    tmpCellValues.get(b).displayText, tmpCellValues.get(b).style, tmpCellValues.get(b).value,
                                    0, -1, tmpCellValues.get(b).link, tmpCellValues.get(b).tooltip,
                                    tmpCellValues.get(b).hidden, tmpCellValues.get(b).flag, depth));

                        if (b == 0) {
                            List<ValueCombination> valueIndices = new ArrayList<>();
                            valueIndices.add(fi);
                            this.rowGroups.set(c - labelColumnCount, valueIndices);
                        }
                    }
                } else if (this.layoutMode == 0) {
                    // Without row fields the columns cycle through the measures: column cm uses
                    // measure cm % mm. This needs at least one measure, as mm of 0 throws
                    // ArithmeticException.
                    int cn = am.get(cm % mm);

                    if (measures.get(cn).itemType == 31) {
                        cells.get(b).set(c,
                                new GridCell(5, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                        null, null, null, 1, -1, null, null, false, 0, depth));
                    } else {
                        cells.get(b).set(c,
                                new GridCell(3, measures.get(cn).extraCount, cn, measures.get(cn).getDisplayName(),
                                        null, null, null, 1, -1, null, null, false, 0, depth));
                    }

                    if (b == 0) {
                        List<ValueCombination> valueIndices = new ArrayList<>();
                        valueIndices.add(fi);
                        this.rowGroups.set(c - labelColumnCount, valueIndices);
                    }
                }
            }
            // c is the next free column; with row fields in the horizontal layout each filter
            // takes one column per measure.
            if (this.rowFields2.size() > 0 && this.layoutMode == 0) c += measures.size();
            else c++;
        }
        buildDataArray();
    }

    // merges columns whose values are equal after the calculated attributes applied their grouping
    private void mergeDuplicateRows() {
        log.debug(">> measure metric column updating");
        List<ReportItem> cfa = new ArrayList<ReportItem>();
        List<ReportItem> cfb = new ArrayList<ReportItem>();
        // cfb stays parallel to rowFields2, with null for fields not of type 17, so a cell's index
        // looks up its field directly.
        for (int c = 0; c < rowFields2.size(); c++) {
            if (rowFields2.get(c).itemType == 17) {
                cfa.add(rowFields2.get(c));
                cfb.add(rowFields2.get(c));
            } else {
                cfb.add(null);
            }
        }

        // Nothing changes when no row field has type 17.
        if (cfa.size() > 0) {
            HashMap<String, List<ValueCombination>> ors = new HashMap<String, List<ValueCombination>>();
            int n = cells.get(0).size();
            int f = cells.size();
            // Walks from the last column to the first, so removing column c never shifts a column
            // still to be visited.
            for (int c = n - 1; c >= labelColumnCount; c--) {
                String value = "";
                for (int b = 0; b < f; b++) {
                    GridCell ra = cells.get(b).get(c);
                    if (ra.kind == 2) {
                        ReportItem rf = cfb.get(ra.index);
                        if (rf != null) {
                            // The grouped text is written back into the cell, so kept columns also
                            // show the grouped value.
                            String cv = rf.applyGrouping(ra.text);
                            ra.text = cv;
                            // The key joins the texts of all kind 2 cells with ";". Example:
                            // grouped values "2020" and "East" give "2020;East;".
                            value += cv + ";";
                        } else {
                            value += ra.text + ";";
                        }
                    }
                }
                // The first column seen, the rightmost, keeps its group and takes in the filters
                // of later duplicates to its left. ors holds the rowGroups list itself, so the
                // additions land in rowGroups. Each duplicate loses its cell in every band and its
                // rowGroups entry.
                if (!ors.containsKey(value)) {
                    ors.put(value, this.rowGroups.get(c - labelColumnCount));
                } else {
                    List<ValueCombination> fir = this.rowGroups.get(c - labelColumnCount);
                    for (int z = 0; z < fir.size(); z++) {
                        ors.get(value).add(fir.get(z));
                    }
                    this.rowGroups.remove(c - labelColumnCount);
                    for (int z = 0; z < f; z++) {
                        cells.get(z).remove(c);
                    }
                }
            }
        }
    }

    private void buildDataArray() {
        log.debug(">> start building data array");

        if (this.cells != null && this.cells.size() > 0) {

            colIndex = this.cells.get(0).size();

            // Arrange title columns in a nest.
            if (this.rowFields2.size() > 0 && this.layoutMode == 0 && this.trailingRowCount > 0) {
                int bw = headerRowCount - trailingRowCount - 1;

                // For each column, later columns with the same text in the band above bw and the
                // same measure index in band bw are pulled next to it in their current order. dm
                // counts those already pulled, so each lands right after the previous one.
                for (int c = labelColumnCount; c < colIndex; c++) {
                    int dm = 0;
                    for (int b = c + 1; b < colIndex; b++) {
                        String lf = null, fj1 = null;
                        int fkm = -1, fjm = -1;
                        if (bw > 0) {
                            lf = this.cells.get(bw - 1).get(c).text;
                            fkm = this.cells.get(bw).get(c).index;
                            if (b < colIndex) {
                                fj1 = this.cells.get(bw - 1).get(b).text;
                                fjm = this.cells.get(bw).get(b).index;
                            }
                        } else {
                            fkm = this.cells.get(bw).get(c).index;
                            if (b < colIndex) {
                                fjm = this.cells.get(bw).get(b).index;
                            }
                        }
                        // Move the column next to the current one if group title and index match.
                        if (Objects.equals(fj1, lf) && b < colIndex && fjm == fkm) {
                            int di = b;
                            dm++;
                            int dc = c + dm;
                            for (int d = 0; d < this.cells.size(); d++) {
                                GridCell fi = this.cells.get(d).get(di);
                                this.cells.get(d).remove(di);
                                this.cells.get(d).add(dc, fi);
                            }
                            // The group moves the same way so it stays aligned with the cells.
                            List<ValueCombination> valueIndices = this.rowGroups.get(di - labelColumnCount);
                            this.rowGroups.remove(di - labelColumnCount);
                            this.rowGroups.add(dc - labelColumnCount, valueIndices);
                        }
                    }
                }
            }

            // Merging runs after nesting, and the width is read again because merging can remove
            // columns.
            mergeDuplicateRows();
            colIndex = this.cells.get(0).size();
            columnCount = colIndex - labelColumnCount;
        }

        List<SortKey> sks = null;
        if (this.colFields.size() > 0 && cacheInfo != null) {
            sks = new ArrayList<SortKey>();

            // Measure keys come first and only without row fields. Their column follows the column
            // fields: the second measure with 3 column fields sorts on column 4. They are always
            // aggregate and not ascending.
            if (rowFields2.size() == 0) {
                for (int b = 0; b < measures.size(); b++) {
                    if (measures.get(b).sortOrder != null && measures.get(b).sortOrder.length() > 0) {
                        SortKey sk = new SortKey();
                        sk.columnIndexes.add(Integer.valueOf(this.colFields.size() + b));
                        sk.direction = measures.get(b).sortOrder;
                        sk.ascending = false;
                        sk.aggregate = true;
                        sks.add(sk);
                    }
                }
            }

            for (int c = 0; c < this.colFields.size(); c++) {
                SortKey sk = new SortKey();
                sk.columnIndexes.add(Integer.valueOf(c));
                sk.direction = this.colFields.get(c).sortOrder;
                // A column field without a sort order sorts "asc".
                if (sk.direction == null || sk.direction.equals("")) {
                    sk.direction = "asc";
                }
                sk.ascending = !this.colFields.get(c).numeric;
                sk.aggregate = false;
                sks.add(sk);
            }
        }
        // sortKeys is null when there are no column fields or no context.
        sortKeys = sks;

        // write data into table
        buildData(new HashMap<String, Boolean>());
    }

    /*
    Creates a key to identify table rows
     */
    private String buildRowKey(List<ReportItem> columns, List<RowValue> cellValues) {
        // Each value adds its displayText when its column has viewMode 2, else its text; null
        // becomes "". With an info uid, "_" and the info key follow. Every part ends with ";": "A"
        // and "B" give "A;B;". columns must be at least as long as cellValues.
        String rowKey = "";
        for (int i = 0; i < cellValues.size(); i++) {
            ReportItem ri = columns.get(i);
            RowValue cv = cellValues.get(i);
            String fw;
            if (ri != null && ri.viewMode == 2) {
                fw = cv.displayText;
            } else {
                fw = cv.text;
            }
            if (fw == null) fw = "";
            if (cv.info != null && cv.info.uid != null) {
                fw += "_" + cv.info.key;
            }
            rowKey += fw + ";";
        }
        return rowKey;
    }

    /**
     * Builds the nest grouping key. Resolved cells overwrite text and displayText in filterSource,
     * and value too for type 11 with a cmapUid; unresolved cells add their own text.
     */
    private HeaderKey buildHeaderKey(List<RowValue> filterSource, List<ReportItem> columns) {
        HeaderKey hk = new HeaderKey();
        for (int c = 0; c < filterSource.size(); c++) {
            ReportItem ri = columns.get(c);
            if ((ri.itemType == 22 || ri.itemType == 71) &&
                    (ri.customType == 112 || ri.customType == 114)) {
                RowValue cv = ri.resolveCell(filterSource.get(c), true);
                if (cv != null) {
                    hk.title += cv.text + ";";
                    filterSource.get(c).text = cv.text;
                    filterSource.get(c).displayText = cv.displayText;
                } else {
                    hk.title += filterSource.get(c).text + ";";
                }
            } else if (ri.itemType == 11 &&
                    (ri.cmapUid != null && !"".equals(ri.cmapUid))) {
                RowValue cv = ri.resolveCell(filterSource.get(c), true);
                if (cv != null) {
                    hk.title += cv.text + ";";
                    filterSource.get(c).text = cv.text;
                    filterSource.get(c).displayText = cv.displayText;
                    filterSource.get(c).value = cv.value;
                } else {
                    hk.title += filterSource.get(c).text + ";";
                }
            } else {
                hk.title += filterSource.get(c).text + ";";
            }
            hk.cells.add(filterSource.get(c));
        }
        return hk;
    }

    // data setup and calculations
    // ------------------------------------------------------------

    private void buildData(HashMap<String, Boolean> groupFilter) {

        // Fills cells from the index lists and then sorts the data rows below the header bands.
        // groupFilter is changed in place: every row key or measure uid filled here is added, so a
        // key already present is not filled again, here or in any later call that passes the same
        // map.
        log.debug(">> building data 1");

        int width = labelColumnCount + columnCount;
        List filtersIndex = null;
        List filters = null;
        List filtersRef = null;
        int maxCell = 0;
        int cellBandIndex = 0;
        HashMap mergeMap = null;
        List allIndexes;

        DecimalFormat format = new DecimalFormat("###.#######");

        // custom groups configuration
        //
        if (layoutMode == 0 && rowFields2.size() > 0) {
            // maxCell becomes the header row that fillCells reads the existing cell from in layout
            // 0. For example, headerRowCount 3 with one trailing row gives row 1.
            maxCell = headerRowCount - trailingRowCount - 1;
        }
        else if (layoutMode == 1 && colFields.size() > 0) {
            // In layout 1 this is the column that holds the measure name. For example, labelColumnCount 4
            // with one trailing row puts it at column 2. Columns before it are key fields, and
            // columns after it are offset by one.
            cellBandIndex = labelColumnCount - trailingRowCount - 1;
        }

        // measures-only case
        //
        if (layoutMode == 1 && colFields.size() == 0
                && rowFields2.size() == 0) {
            // With no groups in layout 1, there is one pass per measure.
            gridDepth = measures.size();
        }
        else if (layoutMode == 0
                && colFields.size() == 0) {
            // Layout 0 without column fields needs only one pass.
            gridDepth = 1;
        }

        if (groupDepth != 1 && autoFill) {
            // series/row iterator
            //
            for (int x = 0; x < gridDepth; x++) {

                // consider filtering conditions
                if (matchesConditions(x) == false) {
                    continue;
                }

                int tmpRow = 0;

                if (colFields.size() > 0) {
                    filters = buildCombinations(x, rowFields);
                    for (int fix = 0; fix < filters.size(); fix++) {
                        boolean skipLoop = false;
                        String key = buildRowKey(colFields,
                                (List<RowValue>) filters.get(fix));
                        // Keys already filled are skipped, so the same combination never adds a
                        // second row.
                        if (groupFilter.containsKey(key)) {
                            skipLoop = true;
                        }
                        if (key.equals("")) {
                            // make sure filters are not added to the result
                            skipLoop = true;
                        }
                        if (skipLoop == true) {
                            continue;
                        }

                        // Row indices are filtered with the raw filter cells. Only afterwards are
                        // those cells replaced by their resolved form for display.
                        filtersIndex = this.filterRowIndices(cells,
                                (List<RowValue>) filters.get(fix), rowFields, null,
                                null, null, false);

                        mergeMap = collectKeyMap((List<RowValue>) filters.get(fix),
                                rowFields);

                        for (int fx = 0; fx < colFields.size(); fx++) {
                            RowValue res = colFields.get(fx).resolveCell(
                                    ((List<RowValue>) filters.get(fix)).get(fx),
                                    true);
                            // The resolved cell replaces the entry inside filters itself, so
                            // fillCells sees the resolved values.
                            if (res != null) {
                                ((List<RowValue>) filters.get(fix)).set(fx, res);
                            }
                        }

                        // add cell row based on filter
                        fillCells(filtersIndex, tmpRow, width,
                                (List<RowValue>) filters.get(fix), cellBandIndex, maxCell,
                                format, mergeMap);

                        // The key is recorded only after the row has been filled.
                        groupFilter.put(key, true);
                    }
                }
                else {
                    // A measure uid already in groupFilter is not filled again.
                    if (measures.size() > x
                            && !groupFilter.containsKey(measures.get(x).uid)) {

                        // Every index list position from 0 to size - 1 takes part.
                        allIndexes = new ArrayList<Integer>();
                        for (int g = 0; g < cacheInfo.getItems().size(); g++) {
                            allIndexes.add(g);
                        }

                        fillCells(allIndexes, tmpRow, width,
                                (filters != null) ? (List<RowValue>) filters.get(0) : null,
                                cellBandIndex, maxCell, format, null);
                        groupFilter.put(measures.get(x).uid, true);

                        // no need to generate extra rows
                        if (layoutMode == 1 && colFields.size() == 0) {
                            break;
                        }

                        if (x > 0) {
                            tmpRow++;
                            if (layoutMode == 0) {
                            }
                        }
                    }
                }
            }
        }
        else {

            // iterate all indexes
            //

            allIndexes = cacheInfo.getItems();

            for (int x = 0; x < gridDepth; x++) {

                // consider filtering conditions
                if (matchesConditions(x) == false) {
                    continue;
                }

                List indexes = null;
                // A pass beyond the number of index lists gets no indexes and adds nothing.
                if (allIndexes.size() > x) {
                    indexes = (List) allIndexes.get(x);
                }
                if (indexes != null) {

                    filters = buildCombinations(x, rowFields);
                    if (filters != null && filters.size() > 0) {

                        // NOTE: filters have to set to the whole NODE row
                        for (int fx = 0; fx < colFields.size(); fx++) {
                            // A field is resolved only when this index list has an entry at that
                            // position.
                            if (indexes.size() > fx) {
                                RowValue res = colFields.get(fx).resolveCell(
                                        ((List<RowValue>) filters.get(0)).get(fx),
                                        true);
                                if (res != null) {
                                    ((List<RowValue>) filters.get(0)).set(fx, res);
                                }
                            }
                        }

                        // Only index x is passed, so each row draws from its own index list.
                        List rowIndexes = new ArrayList<Integer>();
                        rowIndexes.add(x);

                        fillCells(rowIndexes, 0, width, (List<RowValue>) filters.get(0),
                                cellBandIndex, maxCell, format, mergeMap);
                    }
                }
            }
        }

        List removedRows = null;
        // Only when there are more rows than header bands are the first headerRowCount rows lifted out,
        // so they stay on top while the rest is sorted. Removing from the highest index down and
        // inserting at 0 keeps their order. With headerRowCount 2 and 10 rows, rows 0 and 1 are set
        // aside and the other 8 are sorted.
        if (cells != null && cells.size() > headerRowCount) {
            removedRows = new ArrayList();
            for (int fx = headerRowCount - 1; fx >= 0; fx--) {
                // remove any row that needs to be at the top
                removedRows.add(0, cells.get(fx));
                cells.remove(fx);
            }
        }

        if (removedRows != null && sortKeys != null && sortKeys.size() > 0) {
            RowComparator comparator = new RowComparator();
            comparator.sortKeys = this.sortKeys;
            Collections.sort(cells, comparator);
        }

        // The header rows go back at positions 0 to headerRowCount - 1, ahead of the sorted data.
        if (removedRows != null) {
            for (int fx = 0; fx < removedRows.size(); fx++) {
                ((List) cells).add(fx, removedRows.get(fx));
            }
        }

        // The elapsed time is measured from the previous build, and the timestamp is reset before
        // rebuild().
        logElapsed(lastUpdated, "  - ellapsed time (" + gridDepth + ")");
        lastUpdated = new Date();

        rebuild();

    }

    /**
     * Performs data grid cell filling based on the layout cell range
     * indexes on the grid
     */
    private void fillCells(List<Integer> indexes, int globalDepth, int width,
                           List<RowValue> splitColumns, int cellBandIndex, int bandRow,
                           DecimalFormat format, HashMap<Integer, Integer> mergeMap) {

        // Adds one row per pass into cells, or one per measure in layout 1 with measures. The
        // first labelColumnCount columns hold keys, and the rest hold values computed from the indexes.
        List newRow = null;
        GridCell existingCell = null;
        String colValue = null;
        int measureTypeRepeat = 0;

        // An empty index list adds no row at all.
        if (indexes.size() > 0) {
            measureTypeRepeat = 1;
        }
        else {
            return;
        }
        if (layoutMode == 1 && measures.size() > 0) {
            measureTypeRepeat = measures.size();
        }

        rowGroup = indexes;
        List listIndexes = cacheInfo.getItems();

        // check is not reset per column or per row. The value set by the last grouped column is
        // used by every value cell that follows it in this call.
        boolean check = false;

        for (int x = globalDepth; x < globalDepth + measureTypeRepeat; x++) {

            newRow = new ArrayList<GridCell>();
            boolean addRow = true;

            int count = 0;

            for (int c = 0; c < width; c++) {
                // The merge map is copied per column. Narrowing it for one value column therefore
                // never reaches the next column or the caller's map.
                HashMap<Integer, Integer> mergeMapTmp = new HashMap<Integer, Integer>();
                boolean mergeMapTmpDone = false;
                if (mergeMap != null) {
                    mergeMapTmpDone = true;
                    Iterator mergeKeys = mergeMap.keySet().iterator();
                    while (mergeKeys.hasNext()) {
                        int k = (Integer) mergeKeys.next();
                        mergeMapTmp.put(k, mergeMap.get(k));
                    }
                }

                // find hierarchy based item
                int index = -1;
                RowValue tmpColumnItem = null;
                if (splitColumns != null && splitColumns.size() > (c)) {
                    tmpColumnItem = splitColumns.get(c);
                }

                if (c < labelColumnCount && layoutMode == 0) {
                    // grouped column
                    if (colFields.size() > count
                            && colFields.get(count).itemType == 71
                            && tmpColumnItem != null
                            && tmpColumnItem.info != null) {
                        // A field of type 71 with group info gives its index to the cell. check
                        // becomes true only when the field does not use sum and the group has
                        // items but no children.
                        index = tmpColumnItem.info.index;
                        if (!colFields.get(count).useSum
                                && (tmpColumnItem.info.items != null && tmpColumnItem.info.items
                                .size() > 0)) {
                            if (tmpColumnItem.info.children.size() > 0) {
                                check = false;
                            }
                            else {
                                check = true;
                            }
                        }

                    }

                    GridCell cell = null;

                    List resultRow = null;

                    if (tmpColumnItem == null) {
                        cell = new GridCell(1, count, count, null, null,
                                null, null, 0, index, null, null, false, 0,
                                depth);
                    }
                    else {
                        cell = new GridCell(1, count, count,
                                tmpColumnItem.text, tmpColumnItem.label,
                                tmpColumnItem.style, tmpColumnItem.value, 0,
                                index, tmpColumnItem.link, tmpColumnItem.tooltip,
                                tmpColumnItem.hidden, tmpColumnItem.flag,
                                depth);

                        resultRow = applyStyle(tmpColumnItem.info, cell,
                                newRow, count);
                    }

                    // A row returned by applyStyle replaces the one being built. It is then not
                    // appended to cells, for the rest of this pass.
                    if (resultRow != null) {
                        addRow = false;
                        newRow = resultRow;
                    }
                    else {
                        // A slot already taken, such as padding, is overwritten with an empty
                        // text.
                        if (newRow.size() > c) {
                            cell.text = "";
                            newRow.set(c, cell);
                        }
                        else {

                            newRow.add(cell);

                            if (colFields.size() > count) {
                                String display = colFields.get(count)
                                        .applyMask(cell.text);
                                if (display != null) {
                                    cell.displayText = display;
                                }
                            }

                            if (colFields.size() > count
                                    && colFields.get(count).itemType == 90) {
                                cell.selectable = true;
                                cell.selected = true;
                                cell.selectMode = colFields.get(count)
                                        .getSelectMode();

                                // hasMore is set when items follow the sort index or more fields
                                // follow this one.
                                if (colFields.get(count).getSortIndex() + 1 < colFields
                                        .get(count).fieldItems.size()
                                        || colFields.size() > count + 1) {
                                    cell.hasMore = true;
                                }

                                if (colFields.get(count).getSelectMode() == 2) {

                                    // add the remaining items while setting row
                                    // span
                                    for (int mix = colFields.get(count)
                                            .getSortIndex() + 1; mix < colFields
                                            .get(count).fieldItems.size(); mix++) {
                                        newRow.add(new GridCell(1, count,
                                                count, "", "", "", "", 0,
                                                index, null, null, false, 0,
                                                depth));
                                    }

                                }
                            }
                            else if (colFields.size() > count
                                    && colFields.get(count).itemType == 22
                                    && colFields.get(count).customType == 117) {
                                cell.styleId = 9;
                            }

                        }
                    }

                    count++;

                }
                else if (c < labelColumnCount && layoutMode == 1) {
                    // non-grouped column

                    if (c < cellBandIndex) {

                        if (colFields.get(c).itemType == 71
                                && tmpColumnItem != null
                                && tmpColumnItem.info != null) {
                            index = tmpColumnItem.info.index;
                        }

                        GridCell cell = null;

                        if (tmpColumnItem == null) {
                            cell = new GridCell(1, c, c, null, null,
                                    null, null, 0, index, null, null, false, 0,
                                    depth);
                        }
                        else {
                            cell = new GridCell(1, c, c,
                                    tmpColumnItem.text, tmpColumnItem.label,
                                    tmpColumnItem.style, tmpColumnItem.value,
                                    0, index, tmpColumnItem.link,
                                    tmpColumnItem.tooltip, tmpColumnItem.hidden,
                                    tmpColumnItem.flag, depth);
                        }

                        List resultRow = applyStyle((tmpColumnItem != null) ? tmpColumnItem.info
                                        : null, cell, newRow, c);

                        if (resultRow != null) {
                            addRow = false;
                            newRow = resultRow;
                        }
                        else {

                            if (newRow.size() > c) {
                                cell.text = "";
                                newRow.set(c, cell);
                            }
                            else {

                                newRow.add(cell);

                                if (colFields.size() > count) {
                                    String display = colFields.get(count)
                                            .applyMask(cell.text);
                                    if (display != null) {
                                        cell.displayText = display;
                                    }
                                }
                            }

                        }

                        count++;

                    }
                    else if (c == cellBandIndex) {

                        GridCell rowNumberCell = null;

                        // The row counter doubles as the measure index. So globalDepth +
                        // measureTypeRepeat must not exceed measures.size(), or measures.get
                        // throws.
                        int measureCount = x;

                        if (measures.size() > 0) {

                            if (measures.get(measureCount).itemType == 31) {
                                rowNumberCell = new GridCell(5,
                                        measures.get(measureCount).extraCount,
                                        measureCount, measures
                                        .get(measureCount)
                                        .getDisplayName(), null, null, null,
                                        1, index, null, null,
                                        false, 0, depth);
                            }
                            else if (measures.get(measureCount).itemType == 61) {
                                rowNumberCell = new GridCell(3,
                                        measures.get(measureCount).extraCount,
                                        measureCount, measures
                                        .get(measureCount)
                                        .getDisplayName(), null, null, null,
                                        1, index, null, null,
                                        false, 0, depth);
                            }
                            else {
                                rowNumberCell = new GridCell(3,
                                        measures.get(measureCount).extraCount,
                                        measureCount, measures
                                        .get(measureCount)
                                        .getDisplayName(), null, null, null,
                                        1, index, null, null,
                                        false, 0, depth);
                            }

                        }
                        else {
                            // With no measures, a placeholder cell stands in the measure column.
                            rowNumberCell = new GridCell(0, 0,
                                    measureCount, "-", null, null, null,
                                    0, 0, null, null, false, 0, depth);
                        }

                        // position calc
                        if (newRow.size() > c) {
                            // An existing slot keeps its position, but the measure name is
                            // blanked.
                            rowNumberCell.text = "";
                            newRow.set(c, rowNumberCell);
                        }
                        else {
                            newRow.add(rowNumberCell);
                        }
                    }
                    else {
                        // non-grouped columns/rows

                        if (colFields.get(c - 1).itemType == 71
                                && splitColumns.get(c - 1).info != null) {
                            index = splitColumns.get(c - 1).info.index;
                        }

                        GridCell cell = new GridCell(1, c - 1, c - 1, splitColumns
                                .get(c - 1).text, splitColumns.get(c - 1).label, splitColumns
                                .get(c - 1).style, splitColumns
                                .get(c - 1).value, 0, index, splitColumns
                                .get(c - 1).link, splitColumns
                                .get(c - 1).tooltip, splitColumns
                                .get(c - 1).hidden, splitColumns
                                .get(c - 1).flag, depth);

                        List resultRow = applyStyle(
                                splitColumns.get(c - 1).info, cell,
                                newRow, c);

                        if (resultRow != null) {
                            addRow = false;
                            newRow = resultRow;
                        }
                        else {

                            if (newRow.size() > c) {
                                cell.text = "";
                                newRow.set(c, cell);
                            }
                            else {

                                newRow.add(cell);

                                if (colFields.size() > count) {
                                    String display = colFields.get(count)
                                            .applyMask(cell.text);
                                    if (display != null) {
                                        cell.displayText = display;
                                    }
                                }

                            }

                        }

                        count++;

                    }

                }
                else {

                    // fill values

                    GridCell existing = null;

                    // In layout 0 the existing cell comes from header row bandRow. In layout 1 it
                    // comes from this row's measure cell. Its measureIndex picks the measure node.
                    if (layoutMode == 0) {
                        if (cells.size() > bandRow
                                && cells.get(bandRow).size() > c) {
                            existing = cells.get(bandRow).get(c);
                        }
                    }
                    else {
                        if (newRow.size() > cellBandIndex) {
                            existing = (GridCell) newRow.get(cellBandIndex);
                        }
                    }

                    // With no row groups, this copy is what formatCell receives.
                    List zindexes = new ArrayList();
                    for (int g = 0; g < indexes.size(); g++) {
                        zindexes.add(indexes.get(g));
                    }

                    // grouped rows/columns
                    if (rowFields2.size() > 0) {
                        List zfilter = new ArrayList();
                        for (int fx = 0; fx < rowFields2.size(); fx++) {

                            zfilter.add(null);

                            // In layout 0 the header row at bandRow is skipped when building the
                            // group filter: filters below it read row fx, the rest read row fx +
                            // 1. With bandRow 1 and three row groups, rows 0, 2 and 3 are read.
                            if (layoutMode == 0) {
                                if (fx < bandRow) {
                                    zfilter.set(fx, new RowValue(null,
                                            (GridCell) ((List) cells.get(fx)).get(c)));
                                }
                                else {
                                    zfilter.set(fx, new RowValue(null,
                                            (GridCell) ((List) cells.get(fx + 1))
                                                    .get(c)));
                                }
                            }
                            else {
                                zfilter.set(fx, new RowValue(null,
                                        (GridCell) ((List) cells.get(fx)).get(c)));
                            }
                        }

                        // Value columns start at labelColumnCount, so the row group index is c -
                        // labelColumnCount. Key columns give a negative index and are excluded.
                        if (rowGroups.size() > c - labelColumnCount
                                && (c - labelColumnCount) > -1) {
                            List rows = (List) rowGroups.get(c - labelColumnCount);

                            List Is = new ArrayList();
                            Map indexMap = null;
                            // With several ValueCombination entries, their members are joined into one list
                            // and cached on the first entry. Positions here count from 1: members
                            // [a, b] and [c] map to a→1, b→2, c→3. The cache is built only while
                            // allMembers is null, so later calls reuse it.
                            if (rows.size() > 1) {
                                indexMap = ((ValueCombination) rows.get(0)).indexMap;
                                Is = ((ValueCombination) rows.get(0)).allMembers;
                                if (Is == null) {
                                    // prepare constructing ...
                                    Is = new ArrayList();
                                    indexMap = new HashMap<String, Integer>();

                                    int nix = 0;
                                    for (int fx = 0; fx < rows.size(); fx++) {
                                        for (int gx = 0; gx < ((ValueCombination) rows
                                                .get(fx)).items.size(); gx++) {
                                            Is.add(((ValueCombination) rows.get(fx)).items
                                                    .get(gx));
                                            nix++;
                                            indexMap.put(
                                                    ((ValueCombination) rows.get(fx)).items
                                                    .get(gx), nix);
                                        }
                                    }

                                    ((ValueCombination) rows.get(0)).allMembers = Is;
                                    ((ValueCombination) rows.get(0)).indexMap = indexMap;
                                }

                            }
                            else {
                                // With a single ValueCombination, positions count from 0 instead: [a, b] maps
                                // to a→0, b→1. The map is cached on the entry the first time.
                                Is = ((ValueCombination) rows.get(0)).items;
                                indexMap = ((ValueCombination) rows.get(0)).indexMap;

                                if (indexMap == null) {
                                    indexMap = new HashMap<String, Integer>();
                                    for (int r = 0; r < Is.size(); r++) {
                                        indexMap.put(Is.get(r), r);
                                    }
                                    ((ValueCombination) rows.get(0)).indexMap = indexMap;
                                }
                            }

                            zindexes = filterRowIndices(cells, zfilter,
                                    this.colColumns, Is, indexMap, indexes,
                                    true);

                            if (((ValueCombination) rows.get(0)).valueMap != null) {

                                Iterator valueIt = ((ValueCombination) rows.get(0)).valueMap
                                        .keySet().iterator();
                                // When the caller passed a mergeMap, only keys found in both maps
                                // survive, and they keep the mergeMap value. For example, mergeMap
                                // {1:5, 2:6} with valueMap keys {2, 3} gives {2:6}. Without a
                                // mergeMap, the valueMap is taken whole.
                                if (mergeMapTmpDone) {
                                    HashMap<Integer, Integer> valueMapTmp = new HashMap<Integer, Integer>();
                                    while (valueIt.hasNext()) {
                                        int vit = (Integer) valueIt.next();
                                        // check if part of main

                                        if (mergeMapTmp.containsKey(vit)) {
                                            valueMapTmp.put(vit,
                                                    mergeMapTmp.get(vit));
                                        }

                                    }

                                    mergeMapTmp = valueMapTmp;
                                }
                                else {
                                    while (valueIt.hasNext()) {
                                        int vit = (Integer) valueIt.next();
                                        mergeMapTmp.put(vit, ((ValueCombination) rows
                                                .get(0)).valueMap.get(vit));
                                    }
                                }

                                mergeMapTmpDone = true;
                            }
                        }
                        else {
                            zindexes = filterRowIndices(cells, zfilter,
                                    this.colColumns, null, null, indexes, false);
                        }

                    }

                    ReportItem node = null;

                    // Without an existing cell, or with a measureIndex out of range, node stays
                    // null.
                    if (existing != null && measures.size() > existing.index) {
                        node = measures.get(existing.index);
                    }

                    GridCell cell = formatCell(node, check, existing, zindexes,
                            listIndexes, format, mergeMapTmpDone, mergeMapTmp);

                    // Only the first extra field is used. Its numeric value widens maxValue and
                    // minValue across calls, and the first number seen sets both.
                    if (extraFields != null && extraFields.size() > 0) {

                        GridCell cellX = formatCell(extraFields.get(0), check,
                                existing, zindexes, listIndexes, format,
                                mergeMapTmpDone, mergeMapTmp);
                        if (cellX != null) {
                            // keep the numeric value of the extra field
                            cell.numericValue = NumericValue.parse(exactArithmetic, cellX.text);
                            if (!Double.isNaN(cell.numericValue.toDouble())) {
                                if (Double.isNaN(maxValue)) {
                                    maxValue = cell.numericValue.toDouble();
                                    minValue = cell.numericValue.toDouble();
                                }
                                else {
                                    maxValue = Math.max(maxValue,
                                            cell.numericValue.toDouble());
                                    minValue = Math.min(minValue,
                                            cell.numericValue.toDouble());
                                }
                            }
                        }
                    }

                    // cell body
                    if (newRow.size() > c) {
                        ((GridCell) newRow.get(c)).count += cell.count;

                        NumericValue existingValue = NumericValue.parse(exactArithmetic,
                                ((GridCell) newRow.get(c)).text);
                        NumericValue addValue = NumericValue.parse(
                                exactArithmetic, cell.text);

                        if (!NumericValue.isEmpty(existingValue)
                                && !NumericValue.isEmpty(addValue)) {
                            NumericValue valueResult = NumericValue.add(
                                    existingValue, addValue);

                            ((GridCell) newRow.get(c)).text = format
                                    .format(valueResult.toDouble());
                        }
                        else if (!NumericValue.isEmpty(addValue)) {
                            ((GridCell) newRow.get(c)).text = format
                                    .format(addValue.toDouble());
                        }

                    }
                    else {
                        newRow.add(cell);

                    }
                }

            }

            // Rows replaced through applyStyle are not appended here.
            if (addRow) {
                cells.add(newRow);
            }

        }
    }

  /**
   * Result of one formula evaluation. text is empty when the value is empty.
   */
  public class CellResult {
    public String text;
    public boolean negated;
    public Map<String, NumericValue> valueMap = new HashMap<String, NumericValue>();
  }

  /**
   * Builds one data cell from the selected rows according to the field type: chart, formula, plain
   * value or aggregate.
   */
  private GridCell formatCell(ReportItem currentField, boolean isExcluded, GridCell emptyCell,
      List<Integer> selectedData, List<List<RowValue>> tableCells, DecimalFormat displayFormat, boolean useIncludeMode,
      HashMap<Integer, Integer> selectedSet) {
    GridCell result = null;
    String resultText = "";
    // Starts at zero, so sums and counts build on it.
    NumericValue doubleValue = NumericValue.zero(exactArithmetic);
    Map<String, NumericValue> resultValues = null;
    int totalCount = 0;
    int avgCount = 0;
    int groupStartIndex = 0;

    if (!isExcluded && currentField != null) {
      // Chart cell: one series per sorted group row (mode 1) or per entry (mode 2), each summing
      // values over the selected rows.
      if (currentField.itemType == 31 && emptyCell.kind == 5) {
        result = new GridCell(emptyCell.kind, emptyCell.fieldIndex, emptyCell.index,
            "",
            null, null, null, 0, -1, null, null, false, 0, cellMode);
        HashMap<String, List<ChartSeries>> chartSeries = new HashMap<String, List<ChartSeries>>();
        // setup a chart series
        ChartOption cellOption = currentField.cellOption;
        if (cellOption != null && selectedData.size() > 0) {
          if (cellOption.mode == 1) {
            if (cellOption.header != null && cellOption.members.size() > 0) {
              List<Integer> cacheSelected = cellOption.header.selectedIndexes;
              if (selectedData.size() > 0) {
                ReportItem groupItem = cellOption.members.get(0);
                // Rows are sorted ascending only when sortedRows is unset; later cells reuse that
                // order.
                if (groupItem.sortedRows == null) {
                  groupItem.sortChildren("asc");
                }
                List<ChartSeries> series = new ArrayList<ChartSeries>();
                for (int k = 0; k < groupItem.sortedRows.size(); k++) {
                  ChartSeries dis = new ChartSeries();
                  dis.name = cellOption.header.getDisplayName();
                  dis.fieldKey = groupItem.sortedRows.get(k).fieldKey;
                  dis.format = groupItem.sortedRows.get(k).format;
                  dis.collator = NumericValue.zero(exactArithmetic);
                  RowIndexSet selector = groupItem.groupState.select(dis.fieldKey);
                  for (int r = 0; r < selectedData.size(); r++) {
                    int rowIndex = selectedData.get(r);
                    if (selector.contains(rowIndex)) {
                      NumericValue pointValue;
                      // Formula caches are evaluated per row. Other caches read the first selected
                      // cache column from the table.
                      if (cellOption.header.itemType == 23) {
                        CellResult resultL = evaluateCell(cellOption.header, cacheInfo, rowIndex, selectedData,
                            selectedSet, r, treeFilter, sheetFilters);
                        pointValue = NumericValue.parse(exactArithmetic, resultL.text);
                        resultValues = resultL.valueMap;
                      } else {
                        pointValue = NumericValue.parse(exactArithmetic,
                            tableCells.get(rowIndex).get(cacheSelected.get(0)).text);
                      }
                      dis.collator = NumericValue.add(dis.collator, pointValue);
                      // valueMap takes the map from the most recent formula evaluation, which can
                      // come from an earlier point or series.
                      dis.valueMap = resultValues;
                    }
                  }
                  series.add(dis);
                }
                chartSeries.put(cellOption.header.getName(), series);
              }
            }
          } else if (cellOption.mode == 2) {
            if (cellOption.members != null) {
              if (cellOption.members.size() > 0 && selectedData.size() > 0) {
                List<ChartSeries> series = new ArrayList<ChartSeries>();
                for (int k = 0; k < cellOption.members.size(); k++) {
                  ReportItem displayItem = cellOption.members.get(k);
                  List<Integer> fieldCacheSelected = displayItem.selectedIndexes;
                  ChartSeries dis = new ChartSeries();
                  dis.name = displayItem.getName();
                  dis.fieldKey = displayItem.getDisplayName();
                  dis.format = displayItem.getDisplayName();
                  dis.collator = NumericValue.zero(exactArithmetic);
                  // Entries without selected indexes keep a total of zero.
                  if (fieldCacheSelected.size() > 0) {
                    for (int r = 0; r < selectedData.size(); r++) {
                      int rowIndex = selectedData.get(r);
                      NumericValue pointValue = NumericValue.parse(exactArithmetic,
                          tableCells.get(rowIndex).get(fieldCacheSelected.get(0)).text);
                      dis.collator = NumericValue.add(dis.collator, pointValue);
                    }
                  }
                  series.add(dis);
                }
                chartSeries.put("charts", series);
              }
            }
          }
        }
        // chartData is set even when the map is empty, and link may be null.
        result.chartData = chartSeries;
        result.link = cellOption;
      } else if (currentField.itemType == 23) {
        // In include mode an empty selectedSet gives an empty cell with count 0.
        if (selectedData.size() > 0 && (!useIncludeMode || (useIncludeMode && selectedSet.size() > 0))) { // must have selection
          totalCount = 0;
          boolean first = true;
          Map<String, NumericValue> variables = new HashMap<String, NumericValue>();
          boolean dirty = false;
          for (int r = 0; r < selectedData.size(); r++) {
            if (selectedData.get(r) > -1) {
              CellResult resultL = evaluateCell(currentField, cacheInfo, selectedData.get(r), selectedData, selectedSet,
                  r, treeFilter, sheetFilters);
              resultValues = resultL.valueMap;
              for (String _key : resultValues.keySet()) {
                variables.put(_key, variables.containsKey(_key)
                    ? NumericValue.add(variables.get(_key), resultValues.get(_key))
                    : resultValues.get(_key));
              }
              // A negated result is counted and ends the loop, so later rows are not evaluated.
              if (!resultL.text.equals("") || resultL.negated) {
                doubleValue = !first
                    ? (NumericValue.add(doubleValue, NumericValue.parse(exactArithmetic, resultL.text)))
                    : (NumericValue.parse(exactArithmetic, resultL.text));
                if (first == false) {
                  dirty = true;
                }
                first = false;
                if (resultL.negated) {
                  totalCount++;
                  break;
                }
              } else {
                totalCount++;
              }
            }
          }
          // Once two or more rows gave a value, the summed row results are replaced: the
          // expression is evaluated again on the variables summed across rows, so the cell shows
          // the formula of the totals rather than the total of the formulas.
          if (dirty == true) { // more than one result: evaluate again on the summed variables
            FormulaEvaluator formulaEvaluator = new FormulaEvaluator(exactArithmetic, currentField.expressionText,
                currentField, cacheInfo, -1, selectedData, selectedSet, 0, treeFilter, sheetFilters);
            formulaEvaluator.valueMap.putAll(variables);
            formulaEvaluator.groupRows = rowGroup;
            resultValues = variables;
            doubleValue = formulaEvaluator.evaluate();
          }
          resultText = !NumericValue.isEmpty(doubleValue) ? displayFormat.format(doubleValue.toDouble()) : "";
        }
        result = new GridCell(emptyCell.kind, emptyCell.fieldIndex, emptyCell.index, resultText, null, null, null, 0,
            -1, null, null, false, 0, cellMode);
        result.count = totalCount;
        result.values = resultValues;
      } else if (currentField.itemType == 11 && currentField.aggrFunction == 0) {
        if (currentField.numeric) {
          if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
            totalCount = selectedData.size();
            for (int k = 0; k < selectedData.size(); k++) {
              int rowIndex = selectedData.get(k);
              if (rowIndex > -1) {
                if (tableCells.size() > rowIndex) {
                  for (int q = 0; q < currentField.selectedIndexes.size(); q++) {
                    // In include mode only indexes present as keys in selectedSet are read.
                    if (!useIncludeMode || (useIncludeMode && selectedSet.containsKey(currentField.selectedIndexes.get(q)))) {
                      String value = tableCells.get(rowIndex).get(currentField.selectedIndexes.get(q)).text;
                      NumericValue c = NumericValue.parse(exactArithmetic, value);
                      if (!NumericValue.isEmpty(c)) {
                        // Each non-empty value overwrites the previous one, so the last wins.
                        // totalCount also counts entries of -1.
                        resultText = displayFormat.format(c.toDouble());
                      }
                    }
                  }
                }
              }
            }
          }
        } else {
          if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
            totalCount = selectedData.size();

            // A single selected row shows its own text; several rows show how many there are.
            if (totalCount == 1) { // only one selection
              if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
                resultText = tableCells.get(selectedData.get(0)).get(currentField.selectedIndexes.get(0)).text;
              }
            } else {
              resultText = Integer.toString(totalCount);
            }
          }
        }
        result = new GridCell(emptyCell.kind, emptyCell.fieldIndex, emptyCell.index, resultText, null, null, null, 0,
            -1, null, null, false, 0, cellMode);
        result.count = totalCount;
      } else {
        if (selectedData.size() > 0 && currentField.selectedIndexes.size() > 0) {
          groupStartIndex = currentField.sqlFunction;
          if (!currentField.calcMode) {
            groupStartIndex = 0; // do not use agg mode
          }
          boolean first = true;
          Set<String> duplicates = null;
          if (groupStartIndex == 6) {
            duplicates = new HashSet<String>();
          }
          for (int k = 0; k < selectedData.size(); k++) {
            int rowIndex = selectedData.get(k);
            if (rowIndex > -1) {
              if (tableCells.size() > rowIndex) {
                // Each row in range is counted once, however many selected indexes it has.
                totalCount++;
                for (int q = 0; q < currentField.selectedIndexes.size(); q++) {
                  if (!useIncludeMode || (useIncludeMode && selectedSet.containsKey(currentField.selectedIndexes.get(q)))) {
                    String value = tableCells.get(rowIndex).get(currentField.selectedIndexes.get(q)).text;
                    NumericValue c = NumericValue.parse(exactArithmetic, value);
                    // first is cleared only by the first non-empty value, or by the count cases.
                    // Min and max start from that value rather than zero; otherwise the min of 5
                    // and 7 would be 0.
                    if (!NumericValue.isEmpty(c) && first == true) {
                      if (groupStartIndex == 3 || groupStartIndex == 2) { // min and max start from the first number
                        doubleValue = c;
                      }
                      first = false;
                    }
                    switch (groupStartIndex) {
                    case 0:
                      // Without aggregation each cell overwrites the previous one, so the last
                      // selected cell wins even when it is empty.
                      doubleValue = c;
                      break;
                    case 1:
                      if (!NumericValue.isEmpty(c)) {
                        doubleValue = NumericValue.add(doubleValue, c);
                      }
                      break;
                    case 2:
                      if (!NumericValue.isEmpty(c)) {
                        doubleValue = NumericValue.min(doubleValue, c);
                      }
                      break;
                    case 3:
                      if (!NumericValue.isEmpty(c)) {
                        doubleValue = NumericValue.max(doubleValue, c);
                      }
                      break;
                    case 4: // count
                      doubleValue = NumericValue.add(doubleValue, NumericValue.one(exactArithmetic));
                      first = false;
                      break;
                    case 5:
                      if (!NumericValue.isEmpty(c)) {
                        avgCount++;
                        doubleValue = NumericValue.add(doubleValue, c);
                      }
                      break;
                    case 6: // count distinct
                      // Distinct values are compared as raw text, so equal numbers written
                      // differently count twice, and an empty text counts once.
                      if (!duplicates.contains(value)) {
                        duplicates.add(value);
                        doubleValue = NumericValue.add(doubleValue, NumericValue.one(exactArithmetic));
                      }
                      first = false;
                      break;
                    default:
                      break;
                    }
                  }
                }
              }
            }
          }
          // If no value was seen, first stays true and the text stays empty.
          resultText = !NumericValue.isEmpty(doubleValue) && !first
              ? displayFormat.format(doubleValue.toDouble())
              : resultText;
        }
        // The average divides the sum by the number of non-empty values: 10 and 20 over three rows
        // gives 15. With a single value the plain sum set above is kept.
        if (groupStartIndex == 5 && !NumericValue.isEmpty(doubleValue)) { // calculate avg result
          if (avgCount > 1) {
            resultText = displayFormat
                .format(NumericValue.divide(doubleValue, new NumericValue(exactArithmetic, avgCount)).toDouble());
          }
        }
        result = new GridCell(emptyCell.kind, emptyCell.fieldIndex, emptyCell.index, resultText, null, null, null, 0,
            -1, null, null, false, 0, cellMode);
        result.count = totalCount;
      }
    } else // excluded or without a field: copy the empty cell
    {
      // On this path the result is null when emptyCell is null.
      if (emptyCell != null) {
        result = new GridCell(emptyCell.kind, emptyCell.fieldIndex, emptyCell.index, resultText,
            null, null, null, 0, -1, null, null, false, 0, cellMode);
      }
    }
    return result;
  }

  /**
   * Applies the field's style to the cell and returns a pinned row to reuse, or null.
   */
  private List<GridCell> applyStyle(FieldStyle field, GridCell cellValue, List<GridCell> rowProcessor, int k) {
    List<GridCell> row;
    row = null;
    if (field != null && field.kind == 1 && field.styleName != null
        && !field.styleName.equals("")) {
      cellValue.cellStyleName = field.styleName;
      hasStyle = true;
    }
    if (field != null && field.range != null) {
      cellValue.fontStyle = field.range.rangeName;
      cellValue.dataKey = field.dataKey;
      cellValue.styled = true;
      cellValue.wrap = field.wrap;
    }
    if (field != null && field.rows != null && field.rows.size() > 0) {
      cellValue.listed = true;
      cellValue.dataKey = field.dataKey;
      cellValue.styled = true;
      cellValue.wrap = field.wrap;

      if (k > 0 && field.pinned != null) {
        // The pinned row is kept only while its text at position k-1 matches the current row's. A
        // change drops it, and the current row becomes pinned.
        if (!field.pinned.get(k - 1).text.equals((rowProcessor.get(k - 1).text))) { // value changed
          field.pinned = null;
        }
      }
      // Returns the pinned list while it still holds. Otherwise it pins rowProcessor itself, not a
      // copy, and returns null.
      if (field.pinned != null) {
        row = field.pinned;
      } else {
        field.pinned = rowProcessor;
      }
    }

    return row;
  }

  private CellResult evaluateCell(ReportItem field, CacheInfo cacheInfo_, int rowIndex, List<Integer> selectedData,
      HashMap<Integer, Integer> selectedSet, int selectedItem, TreeFilter evaluator_, FilterSet context_) {
    CellResult result = new CellResult();
    String resultText = "";
    boolean negated = false;
    String expressionText = field.expressionText;
    // Without an expression the result is an empty text, not negated, with an empty valueMap.
    if (expressionText != null) {
      FormulaEvaluator formulaEvaluator = new FormulaEvaluator(
          exactArithmetic,
          expressionText, field, cacheInfo_, rowIndex,
          selectedData, selectedSet, selectedItem, evaluator_, context_);
      formulaEvaluator.groupRows = rowGroup;
      NumericValue doubleValue = formulaEvaluator.evaluate();
      resultText = NumericValue.isEmpty(doubleValue) ? "" : doubleValue.toString();
      negated = formulaEvaluator.negated;

      result.valueMap = formulaEvaluator.valueMap;
    }

    result.text = resultText;
    result.negated = negated;
    return result;
  }

  // inserts blank cells at the collected points
  private void insertPlaceholders(List<List<GridCell>> rowCells, List<List<GridCell>> colCells) {
    GridCell element = null;
    GridCell cEle = null;

    List<InsertPoint> points = new ArrayList<InsertPoint>();
    int totalNoOfRowFields = layoutMode == 0 ? (headerRowCount - this.trailingRowCount - 1) : -1;
    if (rowCells != null) {
      if (rowFields2.size() > 0) {
        // scan each row field for formulas
        for (int k = 0; k < rowFields2.size(); k++) {
          ReportItem rField = rowFields2.get(k);
          if (rField.formulas != null && rField.formulas.size() > 0) {
            collectInsertPoints(rowCells, colCells, rField, rField.formulas.get(0), k, points);
          }
        }
        if (points.size() > 0) {
          for (int p = 0; p < points.size(); p++) {
            element = new GridCell();
            element.kind = 4;

            for (int row = 0; row < rowCells.size(); row++) {
              // The same GridCell instance goes into every row. Each insert shifts later cells right,
              // so points take effect in the order they were collected.
              rowCells.get(row).add(points.get(p).row, element);
            }
            for (int row = 0; row < colCells.size(); row++) {
              cEle = new GridCell();
              cEle.kind = 4;
              colCells.get(row).add(points.get(p).row, cEle);
            }
          }
        }
      }
    }
  }

  // collects the positions where blank cells go for a row field
  private void collectInsertPoints(List<List<GridCell>> rowCells, List<List<GridCell>> colCells,
      ReportItem rField, FieldOption formula, int k, List<InsertPoint> points) {
    int sumRow = layoutMode == 0 ? (headerRowCount - this.trailingRowCount - 1) : -1;
    // Row indexes skip the band at sumRow. With headerRowCount 5 and trailingRowCount 1, sumRow is 3,
    // so field 2 maps to row 2 and field 3 to row 4. When layoutMode is not 0, sumRow is -1 and
    // every field moves down one row.
    int row = k < sumRow ? k : k + 1;
    // The previous row also steps over sumRow. For row 4 above, row 3 would be that band, so row 2
    // is used. A result of -1 means there is no previous row.
    int prevRow = sumRow > -1 && (row - 1) < sumRow ? (row - 1) : (row - 2);
    int columnCount = rowCells.get(row).size();
    if (layoutMode == 0) { // one point per measure wherever the previous row changes
      int index = -1, lvk = -1;
      for (int c = this.firstDataColumn; c < columnCount; c++) {
        int prevKey = prevRow > -1 ? rowCells.get(prevRow).get(c).kind : -1;
        // A point is added where the previous row's cell type differs from the column before, and
        // always at the last column. With no previous row, prevKey stays -1, so only the last
        // column qualifies.
        if ((c > this.firstDataColumn && index != prevKey) || c == (columnCount - 1)) {
          int realCol;
          for (int col = 0; col < (this.measures.size()); col++) {
            realCol = col;
            // The column position c goes into the row slot of InsertPoint, and insertPlaceholders
            // uses that slot as the insert index within each row list.
            points.add(new InsertPoint(rField, formula, c, realCol));
          }
        }
        index = prevKey;
      }
    } else {
      for (int c = this.firstDataColumn; c < columnCount; c++) {
        points.add(new InsertPoint(rField, formula, c, -1));
      }
    }
  }

  private void mergeDuplicateRows(int mode) {
    // for each rows; check rows type;
    List<ReportItem> groupingKeys = new ArrayList<ReportItem>();
    List<ReportItem> assgins = new ArrayList<ReportItem>();
    // build grouping set
    for (int k = 0; k < colFields.size(); k++) {
      // assgins stays aligned with colFields, so a cell's fieldIndex finds its grouping item
      // directly. A null entry marks a column that is not regrouped.
      if (colFields.get(k).itemType == 17) {
        groupingKeys.add(colFields.get(k));
        assgins.add(colFields.get(k));
      } else if (colFields.get(k).itemType == 22
          && colFields.get(k).customType == 114) {
        groupingKeys.add(colFields.get(k));
        assgins.add(colFields.get(k));
      } else {
        assgins.add(null); // keeps positions aligned
      }
    }
    // Without grouping columns, cells is left untouched.
    if (groupingKeys.size() > 0) // rows must be grouped.
    {
      List<List<GridCell>> mergedCells = new ArrayList<List<GridCell>>();
      HashMap<String, List<GridCell>> groupedRows = new HashMap<String, List<GridCell>>();
      ReportItem element;
      List<GridCell> buffer;
      String key = null;
      // Header rows are kept as they are and take no part in merging.
      for (int i = 0; i < firstRow && i < cells.size(); i++) {
        mergedCells.add(cells.get(i));
      }
      for (int i = firstRow; i < cells.size(); i++) {
        key = "";
        // scan cells for including to a key
        List<GridCell> row = cells.get(i);
        for (int j = 0; j < this.firstDataColumn; j++) {
          if (row.get(j).kind == mode) {
            // fetch group elements
            element = assgins.get(row.get(j).fieldIndex);
            if (element != null) {
              // applyGrouping rewrites the cell text in place, also in rows that are kept.
              String text = element.applyGrouping(row.get(j).text);
              row.get(j).text = text;
              // The key joins header texts with ";". Only cells before firstDataColumn whose type
              // equals mode or 3 contribute.
              key += text + ";";
            } else
            {
              key += row.get(j).text + ";";
            }
          } else if (row.get(j).kind == 3) {
            key += row.get(j).text + ";";
          }
        }
        // The first row with a key is kept in its original order. Later rows with that key are
        // folded into it and dropped.
        if (!groupedRows.containsKey(key)) {
          mergedCells.add(row);
          groupedRows.put(key, row);
        } else { // add the values into the first row with this key
          buffer = groupedRows.get(key);
          String cellText, valueText;
          for (int k = this.firstDataColumn; k < row.size(); k++) {
            cellText = row.get(k).text;
            valueText = buffer.get(k).text;
            NumericValue v1 = NumericValue.parse(exactArithmetic, cellText), v2 = NumericValue.parse(exactArithmetic,
                valueText);
            // Data cells are summed, so 2 and 3 give 5. A single number is kept as is, and two
            // non-numbers give an empty text.
            if (!NumericValue.isEmpty(v1) && !NumericValue.isEmpty(v2)) // add
            {
              NumericValue sum = NumericValue.add(v1, v2);
              buffer.get(k).text = sum.toString(); // merged value
            } else if (!NumericValue.isEmpty(v1)) {
              buffer.get(k).text = v1.toString();
            } else if (!NumericValue.isEmpty(v2)) {
              buffer.get(k).text = v2.toString();
            } else // both missing
            {
              buffer.get(k).text = "";
            }
          }
        }
      }
      this.cells = mergedCells;
    }
  }

  /**
   * Position for a blank cell. row holds the column position used as the insert index.
   */
  public class InsertPoint {
    public ReportItem field = null;
    public int row = -1;
    public FieldOption axis = null;
    public int column = -1;

    public InsertPoint(ReportItem field, FieldOption axis, int row, int column) {
      this.field = field;
      this.axis = (axis);
      this.row = row;
      this.column = column;
    }
  }

  /**
   * collator holds the series total.
   */
  public class ChartSeries {
    public int width = 50;
    public int height = 30;
    public NumericValue collator;
    public String name;
    public String format;
    public String fieldKey;
    public Map<String, NumericValue> valueMap;
  }

	///////////////////////////////////////////////////////////
	//
	// class CellReference
	//
	///////////////////////////////////////////////////////////

	/**
	 * Reference data for a cell as returned by resolveRef.
	 */
	/**
	 * kind holds the reference kind. item is null for kind 4 or an index out of range.
	 */
	class CellReference {
		public ReportItem item;
		public ColumnInsertion insertion;
		public boolean expanded;
		public int kind;
	}

	/**
	 * Per-group ranking state: the key of the group's first row, the group's current rank, and the
	 * number of rows after its first.
	 */
	private class RankState {
		public NumericValue key = null;
		public int count;
		public int rank;

		/**
		 * The arguments are ordered key, rank, count, which differs from the field declaration
		 * order.
		 */
		public RankState(NumericValue key, int rank, int count) {
			this.key = key;
			this.count = count;
			this.rank = rank;
		}
	}

	/**
	 * Sorts the data rows below the first headerRowCount header rows by the sort keys, trims to
	 * top/bottom N, regroups rows in layout mode 1, then recalculates if dirty and lays out the
	 * rows.
	 */
	private void rebuild() {

		this.firstRow = this.headerRowCount;

		this.firstDataColumn = this.labelColumnCount;

		// Clear the sort key list...
		if (sortKeys != null) {
			sortKeys.clear();
		}

		// Flag to aid in tracking top/bottom N for dimensions.
		boolean topN = false;

		// Take the header rows out and save them, then re-add them after sorting,
		// so that the header rows are not sorted.
		List<List<GridCell>> headers = null;

		if (this.cells != null && this.cells.size() > this.headerRowCount) {

			headers = new ArrayList<List<GridCell>>();

			// Rows are removed from the last to the first and inserted at the front of headers, so
			// headers keeps their order and the remaining indices stay valid. This runs only when
			// at least one data row exists.
			for (int i = this.headerRowCount - 1; i >= 0; i--) {

				headers.add(0, this.cells.get(i));

				this.cells.remove(i);
			}
		}

		SortKey topNSortKey = null;

		int newSortKey = 0;

		int colIndex = -1;

		// Are there any rules for top/bottom N or custom sorting?
		boolean needHeaders = (headers != null && this.rowOrdering != null && !this.rowOrdering.mode.equals("normal") && layoutMode == 0);

		if (needHeaders) {

			int rowHdrIndex = 0;

			if (this.rowFields2.size() > 0) {
				// The row header band sits above the trailing rows; e.g. 3 header rows with 1
				// trailing row gives index 1. Without row fields the first header row is used.
				rowHdrIndex = this.headerRowCount - this.trailingRowCount - 1;
			}

			if (this.rowOrdering.mode.equals("top") || this.rowOrdering.mode.equals("bottom")) {

				if (this.rowOrdering.sortItem != null) {
					// The rows are sorted by a measure; find the index of the measure.

					int measIndex = -1;

					// Scan thru measures to find the index.
					for (int i = 0; i < this.measures.size(); i++) {
						if (this.measures.get(i).uid.equals(this.rowOrdering.sortItem.uid)) {
							measIndex = i;
							break;
						}
					}

					if (measIndex > -1) {
						// Build a sort key over every column of the header row
						// that holds this measure.
						SortKey sortKey = new SortKey();

						sortKey.columnIndexes = new ArrayList<Integer>();

						if (this.rowOrdering.mode.equals("top")) {
							sortKey.direction = "desc";
						}
						else {
							sortKey.direction = "asc";
						}

						sortKey.ascending = false;
						sortKey.aggregate = false;

						sortKey.fallbackIndices = new ArrayList<Integer>();

						// Only data columns (from labelColumnCount on) are scanned. Each one labelled
						// with this measure (source 3) is added, so a measure repeated under
						// several column values yields several indices.
						for (int z = this.labelColumnCount; z < headers.get(rowHdrIndex).size(); z++) {
							GridCell c = headers.get(rowHdrIndex).get(z);

							// If this cell is the measure, then sort by it.
							if (c != null && c.kind == 3 && c.index == measIndex) {
								sortKey.fallbackIndices.add(z);
							}
						}

						// Add it as the first sort key.
						topNSortKey = sortKey;
						if (this.sortKeys == null) {
							this.sortKeys = new ArrayList<SortKey>();
						}
						this.sortKeys.add(0, sortKey);

						// Sort based upon what column?
						if (this.rowOrdering.sortUid != null) {
							// Col index.
							colIndex = -1;

							// Resolve from layout.
							for (int i = 0; i < this.colFields.size(); i++) {
								if (this.colFields.get(i).uid.equals(this.rowOrdering.sortUid)) {
									colIndex = i;
									break;
								}
							}

							// If col index found, then
							// use it for sort.
							if (colIndex > -1) {
								// Add sort key for the column sort.
								SortKey sortKey2 = new SortKey();

								sortKey2.columnIndexes.add(colIndex);
								sortKey2.direction = this.colFields.get(colIndex).sortOrder;
								sortKey2.direction = ((sortKey2.direction == null || sortKey2.direction.equals("")) ? "asc" : sortKey2.direction);

								sortKey2.ascending = !this.colFields.get(colIndex).numeric;
								sortKey2.aggregate = false;

								// Inserted ahead of the measure key, so rows are ordered by this
								// column first and by the measure only within it. newSortKey = 1
								// selects the per-group trimming below.
								this.sortKeys.add(0, sortKey2);

								newSortKey = 1;
							}
						}
						else {
							// Without a sort column, the measure index itself is the column sorted
							// on.
							sortKey.columnIndexes.add(measIndex);
						}

						topN = true;
					}
				}
			}
			else if (this.rowOrdering.mode.equals("custom")) {
				if (this.rowOrdering.customSpecs != null && this.rowOrdering.customSpecs.size() > 0) {

					// Compose the list of column fields named by the custom specs.
					this.rowOrdering.customItems = new ArrayList<ReportItem>();

					for (int i = 0; i < this.rowOrdering.customSpecs.size(); i++) {
						// Find the UID...
						for (int j = 0; j < this.colFields.size(); j++) {
							// Specs naming no column field are skipped. The overrides change the
							// items in colFields themselves, and only "NUMBER" and "VARCHAR"
							// change the numeric flag.
							if (this.rowOrdering.customSpecs.get(i).uid.equals(this.colFields.get(j).uid)) {
								ReportItem ri = this.colFields.get(j);

								// Override the data type in the report item.
								if (this.rowOrdering.customSpecs.get(i).dataType != null && this.rowOrdering.customSpecs.get(i).dataType.length() > 0) {
									if (this.rowOrdering.customSpecs.get(i).dataType.equals("NUMBER")) {
										ri.numeric = true;
									}
									else if (this.rowOrdering.customSpecs.get(i).dataType.equals("VARCHAR")) {
										ri.numeric = false;
									}
								}

								// Override the sort order.
								if (this.rowOrdering.customSpecs.get(i).sortOrder != null && this.rowOrdering.customSpecs.get(i).sortOrder.length() > 0) {
									ri.sortOrder = this.rowOrdering.customSpecs.get(i).sortOrder;
								}

								this.rowOrdering.customItems.add(ri);
								break;
							}
						}
					}
				}

				if (this.rowOrdering.customItems != null && this.rowOrdering.customItems.size() > 0) {

					List<SortKey> sortItems = new ArrayList<SortKey>();

					for (int i = 0; i < this.rowOrdering.customItems.size(); i++) {

						ReportItem field = this.rowOrdering.customItems.get(i);

						// Items that are not measures sort on their column.
						if (field.flags != 3) {
							for (int j = 0; j < this.colFields.size(); j++) {
								if (this.colFields.get(j).uid.equals(field.uid)) {
									// Add this field to the new list of sort keys!
									SortKey sortItem = new SortKey();

									sortItem.columnIndexes.add(j);

									sortItem.direction = this.colFields.get(j).sortOrder;

									sortItem.ascending = !this.colFields.get(j).numeric;
									sortItem.aggregate = false;

									sortItems.add(sortItem);

									break;
								}
							}
						}
						else {
							// A measure sorts on all of its values across the row.
							int measIndex = -1;

							for (int j = 0; j < this.measures.size(); j++) {
								if (this.measures.get(j).uid.equals(field.uid)) {
									measIndex = j;
									break;
								}
							}

							if (measIndex > -1) {

								SortKey measSortKey = new SortKey();

								measSortKey.direction = this.measures.get(measIndex).sortOrder;
								measSortKey.ascending = false;
								measSortKey.aggregate = true;

								measSortKey.fallbackIndices = new ArrayList<Integer>();

								// Add the index of each column holding the measure.
								for (int z = this.labelColumnCount; z < headers.get(rowHdrIndex).size(); z++) {
									GridCell c = headers.get(rowHdrIndex).get(z);

									if (c != null && c.kind == 3 && c.index == measIndex) {
										// Add its index.
										measSortKey.fallbackIndices.add(z);
									}
								}

								sortItems.add(measSortKey);
							}
						}
					}

					// Replace the sort keys with the custom ones.
					if (sortItems.size() > 0) {
						this.sortKeys = sortItems;
					}
				}
			}
		}

		// Sort the rows, if needed...
		if (headers != null && this.sortKeys != null && this.sortKeys.size() > 0) {

			// Create row comparator to sort rows...
			RowComparator compare = new RowComparator();
			compare.sortKeys = this.sortKeys;

			Collections.sort(this.cells, compare);

			// l2 is the same list as this.cells, so removing rows here removes them from the
			// table.
			List<List<GridCell>> l2 = this.cells;

			if (this.rowOrdering != null && (this.rowOrdering.mode.equals("top") || this.rowOrdering.mode.equals("bottom")) && topN) {

				// The rows are sorted by the sort key; keep only the top or
				// bottom N of them. While the keys stay the same the rank is
				// kept, when they differ it is incremented, and the rows past
				// the limit are deleted.
				NumericValue lastKey = NumericValue.nullValue(exactArithmetic);

				int count = 0;
				int index = 0;

				if (newSortKey == 0) {

					for (int i = 0; i < l2.size(); i++) {

						if (i > 0) {
							// Keys are compared by value, so rows with equal keys share a rank.
							if (!String.valueOf(lastKey).equals(String.valueOf(l2.get(i).get(0).key))) {
								count++;
							}
						}

						l2.get(i).get(0).rank = count;

						// With fromStart, every row after the first one whose rank reaches limit -
						// 1 is removed. Without it, at most limit rows stay, ties or not. A limit
						// of 0 or less never matches, so no row is removed.
						if (this.rowOrdering.fromStart && (count == (this.rowOrdering.limit - 1))) {

							for (int j = l2.size() - 1; j > i; j--) {
								l2.remove(j);
							}

							break;
						}
						else if (!this.rowOrdering.fromStart) {

							if (index == (this.rowOrdering.limit - 1)) {
								for (int j = l2.size() - 1; j > i; j--) {
									l2.remove(j);
								}

								break;
							}
						}

						index++;

						lastKey = l2.get(i).get(0).key;
					}
				}
				else {
					RankState sub = null;
					// Collation map.
					Map<String, RankState> map = new HashMap<String, RankState>();

					for (int i = 0; i < l2.size(); i++) {
						String longKey = null;

						// Build a key from the fields up to and including the sort column.
						for (int j = 0; j <= colIndex; j++) {
							if (j == 0) {
								longKey = l2.get(i).get(j).text;
							}
							else {
								longKey += "|" + l2.get(i).get(j).text;
							}
						}

						sub = null;

						if (!map.containsKey(longKey)) {
							sub = new RankState(l2.get(i).get(0).key, 0, 0);
							l2.get(i).get(0).rank = sub.rank;
							l2.get(i).get(0).count = sub.count;

							map.put(longKey, sub);
						}
						else {
							sub = map.get(longKey);

							if (!String.valueOf(lastKey).equals(String.valueOf(l2.get(i).get(0).key))) {
								sub.rank++;
							}

							// count is the row's 0-based position within its group: the first row
							// gets 0, the next 1, and so on.
							sub.count++;

							l2.get(i).get(0).rank = sub.rank;
							l2.get(i).get(0).count = sub.count;
						}

						// lastKey becomes the stored key of this row's group, which is the key of
						// the group's first row, and the next row is compared against it.
						lastKey = sub.key;
					}

					// Walk backwards so removals do not shift rows not yet checked. With fromStart
					// a row goes when its rank within the group reaches the limit; otherwise each
					// group keeps its first limit rows.
					for (int i = l2.size() - 1; i >= 0; i--) {
						if (this.rowOrdering.fromStart) {
							if (l2.get(i).get(0).rank >= this.rowOrdering.limit) {
								l2.remove(i);
							}
						}
						else {
							if (l2.get(i).get(0).count >= this.rowOrdering.limit) {
								l2.remove(i);
							}
						}
					}
				}

				// Sort the remaining rows by the column fields, then by the ranking key.
				this.sortKeys.clear();

				if (!this.rowOrdering.sortAll) {

					for (int i = 0; i < this.colFields.size(); i++) {
						if (topNSortKey != null && this.rowOrdering.sortUid != null && this.rowOrdering.sortUid.equals(this.colFields.get(i).uid)) {
						}

						SortKey sortKey2 = new SortKey();

						sortKey2.columnIndexes.add(i);
						sortKey2.direction = this.colFields.get(i).sortOrder;
						sortKey2.direction = ((sortKey2.direction == null || sortKey2.direction.equals("")) ? "asc" : sortKey2.direction);

						sortKey2.ascending = !this.colFields.get(i).numeric;
						sortKey2.aggregate = false;

						this.sortKeys.add(sortKey2);
					}
				}

				if (topNSortKey != null) {
					// Add the measure key for values, and ranking.
					this.sortKeys.add(topNSortKey);
				}

				// Sort again.
				RowComparator compare2 = new RowComparator();
				compare2.sortKeys = this.sortKeys;

				Collections.sort(this.cells, compare2);

			}
		}

		// Paste the row headers back in...
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				this.cells.add(i, headers.get(i));
			}
		}

		// In the tabular layout, move rows with matching header cells next to each other.
		if (this.cacheInfo != null && this.cells != null && this.layoutMode == 1) {

			if (this.trailingRowCount > 0) {

				int rowHdrIndex = this.labelColumnCount - this.trailingRowCount - 1;

				for (int i = this.headerRowCount, l = this.cells.size(); i < l; i++) {

					int len = 0;

					for (int j = i + 1, k = this.cells.size(); j < k; j++) {
						String hotText = null;
						String hdrText = null;
						int indexHdr;
						int indexHot = -1;

						// When rowHdrIndex is 0 both texts stay null, so rows group by the index
						// alone and the scan never stops early.
						if (rowHdrIndex > 0) {
							hdrText = this.cells.get(i).get(rowHdrIndex - 1).text;
							indexHdr = this.cells.get(i).get(rowHdrIndex).index;

							if (j < this.cells.size()) {
								hotText = this.cells.get(j).get(rowHdrIndex).text;

								indexHot = this.cells.get(j).get(rowHdrIndex).index;
							}
						}
						else {
							indexHdr = this.cells.get(i).get(rowHdrIndex).index;

							if (j < this.cells.size()) {
								indexHot = this.cells.get(j).get(rowHdrIndex).index;
							}
						}

						if (Objects.equals(hotText, hdrText) && j < this.cells.size() && indexHdr == indexHot) {
							// Move this row directly below the rows already grouped.
							int fromIndex = j;
							int toIndex = i + len + 1;

							List<GridCell> row = this.cells.get(fromIndex);

							this.cells.remove(fromIndex);
							this.cells.add(toIndex, row);

							len++;
						}
						else if (!Objects.equals(hotText, hdrText)) {
							break;
						}
					}
				}
			}
		}

		// Recalculation runs after sorting and the header restore, and before layout.
		if (this.dirty) {
			mergeDuplicateRows(1);
		}

		layoutRows();

	}

	/**
	 * Lays out the row headers for this pivot table.
	 */
	private void layoutRows() {

		int rowHdrIndex = this.firstRow - this.trailingRowCount - 1;

		List<GridCell> row = null;

		// Taken again after header rows are added below; the column count comes from the first
		// row's width.
		this.gridDepth = this.cells.size();

		if (this.gridDepth > 0) {
			this.columnCount = this.cells.get(0).size();
		}

		if (this.levels != null) {
			for (int i = 0; i < this.levels.size(); i++) {
				if (this.levels.get(i) != null) {
					this.levels.get(i).flush();
				}
			}
		}

		if (this.layoutMode == 0 && rowHdrIndex > -1) {

			for (int i = this.firstDataColumn; i < this.columnCount; i++) {

				CellReference info = resolveRef(this.cells.get(rowHdrIndex).get(i));

				if (info != null && info.item != null && info.item.flags == 3) {

					for (int k = 0; k < this.columnSpecs.size(); k++) {
						ReportItem spec = this.columnSpecs.get(k);

						if (spec.uid != null && spec.uid.equals(info.item.uid)) {
						}
					}

				}
			}

		}

		this.measureCount = this.measures.size();

		// the column levels serve the template and the formula columns of computeLayout
		rebuildRows();
		if (this.columnSpecs.size() > 0 && this.caption != null && this.layoutMode == 0) {
			fillTemplate(rowHdrIndex, this.caption, this.label);
		}

		// With a single measure and no formulas, merge the measure header row into the row above it.
		if (this.firstRow > 0 && this.layoutMode == 0 && rowHdrIndex == this.firstRow - 1 && this.measureCount == 1 && this.rowFields2.size() > 0
				&& !this.sorted) {

			ReportItem measureField = this.measures.get(0);

			if ((measureField.activeFormula == null || measureField.activeFormula.length() <= 0) && measureField.formulas.isEmpty()) {

				List<GridCell> row1 = ((this.firstRow - 2) > -1) ? this.cells.get(this.firstRow - 2) : null;
				List<GridCell> row2 = ((this.firstRow - 1) > -1) ? this.cells.get(this.firstRow - 1) : null;

				if (this.firstDataColumn > 0 && row1 != null) {

					for (int i = 0; i < this.firstDataColumn; i++) {
						String str = row1.get(i).getText();

						// Only empty leading cells of the row above take the measure header's cell.
						if (str == null || (str != null && str.equals(""))) {
							row1.set(i, row2.get(i));
						}

					}
				}

				if (row2 != null) {
					this.firstRow--;

					this.cells.remove(this.firstRow);
				}
			}
		}

		// Insert a copy of the top row, whose data cells hold the cache key and are editable.
		if (this.cacheKey != null && this.cacheKey.equals("") == false && this.cells.size() > 0) {

			this.firstRow++;

			List<GridCell> row1 = this.cells.get(0);
			List<GridCell> row2 = new ArrayList<GridCell>();

			for (int k = 0; k < row1.size(); k++) {
				GridCell cell = row1.get(k);
				GridCell cell2 = GridCell.copy(cell);

				String str = cell.getText();

				if (k >= this.firstDataColumn) {
					str = this.cacheKey;

					cell2.state = 2;
				}

				cell2.setText(str);
				row2.add(cell2);
			}

			this.cells.add(0, row2);
		}

		String str = null;

		// Collect the hidden columns.
		this.indexes = new ArrayList<Integer>();

		Set<Integer> flags = new HashSet<Integer>();

		if (this.firstRow > 0) {

			int adjust = 0;

			// Header cells holding "|" separated values are split into as many
			// header rows as the row's largest number of values.
			for (int a = (this.firstRow - 1); a > -1; a--) {

				int maxHookCount = 0;
				row = this.cells.get(a);

				for (int k = 0; k < this.columnCount; k++) {
					GridCell c = row.get(k);

					str = c.getText();

					if (str.indexOf("|") > -1) {

						// Java drops trailing empty pieces. "A|" yields one piece, so no row is
						// added but the cell is cut to "A"; a lone "|" yields none and keeps its
						// text.
						String[] header = str.split("\\|");
						maxHookCount = Math.max(maxHookCount, header.length);
					}

					// flags makes each column index enter indexes once across all header rows.
					// Only state 1 cells of a row field (source 1) or column spec (source 3)
					// count; an index past the list end yields no field.
					if (c.state == 1 && c.index > -1 && (c.kind == 1 || c.kind == 3) && flags.contains(k) == false) {
						ReportItem field = null;

						if (c.kind == 1) {
							field = ((c.index < this.rowFields.size()) ? this.rowFields.get(c.index) : null);
						}
						else if (c.kind == 3) {
							field = ((c.index < this.columnSpecs.size()) ? this.columnSpecs.get(c.index) : null);
						}

						if (field != null && field.isHideColumn()) {
							this.indexes.add(k);
							flags.add(k);
						}

					}

				}

				if (maxHookCount > 0) {

					adjust = adjust + maxHookCount - 1;

					// Example: cells "Sales|Q1" and "Total" give row a "Sales","Total" and a new
					// row a+1 "Q1","Total". A cell with fewer pieces repeats its first one.
					for (int c = 1; c < maxHookCount; c++) {
						// Copy the row, taking the c'th value of each cell.
						row = new ArrayList<GridCell>();

						for (int k = 0; k < this.columnCount; k++) {
							GridCell c1 = this.cells.get(a).get(k);
							GridCell c2 = GridCell.copy(c1);

							str = c1.getText();

							String[] hooks = str.split("\\|");

							if (hooks.length > c) {
								c2.setText(hooks[c]);
							}
							else if (hooks.length > 0) {
								c2.setText(hooks[0]);
							}
							else {
								c2.setText(str);
							}

							row.add(c2);
						}

						this.cells.add(a + c, row);
					}

					// The original row keeps the first value of each cell.
					for (int k = 0; k < this.columnCount; k++) {
						GridCell c1 = this.cells.get(a).get(k);

						str = c1.getText();

						String[] header = str.split("\\|");

						if (header.length > 0) {
							c1.setText(header[0]);
						}
						else {
							c1.setText(str);
						}
					}

				}

			}

			this.firstRow = this.firstRow + adjust;

		}

		// Remove the header rows of hidden column fields.
		for (int i = this.colColumns.size() - 1; i >= 0; i--) {

			if (this.colColumns.get(i).isHideColumn()) {

				for (int a1 = this.firstRow - 1; a1 >= 0; a1--) {

					row = this.cells.get(a1);

					if (this.firstDataColumn > -1 && row.size() > this.firstDataColumn) {
						GridCell cell = row.get(this.firstDataColumn);

						if (cell.kind == 2 && cell.fieldIndex == i) {
							this.cells.remove(a1);

							this.firstRow--;
							break;
						}
					}
				}
			}
		}

		// Compute the data cells of rows that carry a formula in a leading cell.
		this.gridDepth = this.cells.size();
		if (this.fillDown) {

			// Rows are filled from the bottom up, so when a row's formula runs, the rows below it
			// already hold their computed values instead of the originals.
			for (int r = this.gridDepth - 1; r >= this.firstRow; r--) {

				row = this.cells.get(r);

				String measure = null;
				int index = -1;

				// The first leading cell with a non-empty styleName supplies the formula, and its
				// column names the values.
				for (int c = 0; c < this.firstDataColumn; c++) {
					GridCell cell2 = row.get(c);

					if (cell2.styleName != null && cell2.styleName.equals("") == false) {
						measure = cell2.styleName;
						index = c;
						break;
					}

				}

				if (index > -1) {
					for (int c = this.firstDataColumn; c < this.columnCount; c++) {
						GridCell cell2 = row.get(c);

						str = computeFillValue(index, measure, c);
						cell2.setText(str);
					}
				}

			}

		}

		// User wishes to highlight certain columns.
		if (this.highlightColumns != null || this.boldColumns != null) {
			Set<String> high2 = new HashSet<String>();
			Set<String> bold2 = new HashSet<String>();

			GridCell cell = null;

			int index = -1;
			int hits = 0;
			int bhits = 0;

			// Keys are "source:index" of the highlighted and bold fields.
			for (int i = 0; i < this.rowFields.size(); i++) {
				index = 1;
				str = index + ":" + i;

				if (this.highlightColumns != null && this.highlightColumns.contains(this.rowFields.get(i).uid)) {
					high2.add(str);
					hits++;
				}

				if (this.boldColumns != null && this.boldColumns.contains(this.rowFields.get(i).uid)) {
					bold2.add(str);
					bhits++;
				}
			}

			for (int i = 0; i < this.colColumns.size(); i++) {
				index = 2;
				str = index + ":" + i;

				if (this.highlightColumns != null && this.highlightColumns.contains(this.colColumns.get(i).uid)) {
					high2.add(str);
					hits++;
				}

				if (this.boldColumns != null && this.boldColumns.contains(this.colColumns.get(i).uid)) {
					bold2.add(str);
					bhits++;
				}
			}

			for (int i = 0; i < this.columnSpecs.size(); i++) {
				index = 3;
				str = index + ":" + i;

				if (this.highlightColumns != null && this.highlightColumns.contains(this.columnSpecs.get(i).uid)) {
					high2.add(str);
					hits++;
				}

				if (this.boldColumns != null && this.boldColumns.contains(this.columnSpecs.get(i).uid)) {
					bold2.add(str);
					bhits++;
				}
			}

			if (hits > 0 || bhits > 0) {
				// Mark the cells in state 0 that belong to such fields.
				for (int i = 0, l = this.cells.size(); i < l; i++) {
					row = this.cells.get(i);

					for (int j = 0, l2 = row.size(); j < l2; j++) {
						cell = row.get(j);

						// Only cells in state 0 change: 5 for both highlight and bold, 3 for
						// highlight, 4 for bold. Cells of other fields are set to 0 again.
						if (cell.state == 0) {
							str = cell.kind + ":" + cell.index;
							int val = 0;

							if (high2.contains(str) && bold2.contains(str)) {
								val = 5;
							}
							else if (high2.contains(str)) {
								val = 3;
							}
							else if (bold2.contains(str)) {
								val = 4;
							}

							cell.state = val;
						}
					}
				}

			}
		}

		// On the first call lastUpdated is still null, and nothing is logged.
		logElapsed(this.lastUpdated, "  - total ellapsed");
		this.lastUpdated = new Date();

	}

	/**
	 * Replaces ${name} placeholders in the header cells with the values of the label map.
	 */
	public void substituteVariables() {

		if (this.labelMap != null) {

			String str = null;
			List<GridCell> row = null;

			GridCell c = null;

			// Only header rows are scanned, and only cells in state 1 or 2.
			for (int i = 0; i < this.firstRow; i++) {

				row = this.cells.get(i);

				for (int j = 0; j < row.size(); j++) {
					c = row.get(j);

					if (c.state == 1 || c.state == 2) {
						str = c.getText();

						if (str.indexOf("${") > -1) {
							str = expandTemplate(str, this.labelMap);
							c.setText(str);
						}
					}
				}

			}
		}

	}

	/**
	 * Evaluates a formula over the values of one column in the data rows,
	 * each value named by the label in the given label column.
	 * 
	 * @param labelColumn column holding the value names.
	 * @param formula formula to evaluate.
	 * @param column column holding the values.
	 * @return the result, or "0" if there is none.
	 */
	private String computeFillValue(int labelColumn, String formula, int column) {

		Map<String, NumericValue> dates = new HashMap<String, NumericValue>();

		// Each data row adds its value under its label. A later row with the same label overrides
		// an earlier one, and texts that parse to a null value are left out.
		for (int r = this.firstRow; r < this.gridDepth; r++) {

			List<GridCell> row1 = this.cells.get(r);

			GridCell fcell = row1.get(labelColumn);

			String label = fcell.text;

			// Falls back to getText() when the raw text field is null or empty.
			if (label == null || "".equals(label)) {
				label = fcell.getText();
			}

			String key = row1.get(column).text;

			if (key != null) {
				NumericValue value = NumericValue.parse(this.exactArithmetic, key);

				if (NumericValue.isNull(value) == false) {
					dates.put(label, value);
				}
			}

		}

		NumericValue value = new FormulaEvaluator(this.exactArithmetic, formula, null, dates).evaluate();

		// A null result is reported as "0".
		return NumericValue.isNull(value) ? "0" : value.toString();

	}

	/**
	 * Replaces each ${name} in the string with its value from the map.
	 * Names not in the map are dropped, and one pair of enclosing single
	 * quotes is stripped from each value.
	 * 
	 * @param str String containing the placeholders.
	 * @param map values for the placeholders.
	 * @return the expanded string.
	 */
	private String expandTemplate(String str, Map<String, String> map) {

		String output = "";
		String r = "";

		String t = str;

		int start = t.indexOf("${");
		int end;

		if (start < 0) {
			output = str;
		}

		while (start > -1) {

			// A "${" with no closing "}" is copied through unchanged, along with the rest of the
			// string.
			end = t.indexOf("}", start);

			if (end <= -1) {
				output += t;
				break;
			}
			else {
				output += t.substring(0, start);

				r = t.substring(start + 2, end);

				// Names missing from the map vanish from the output. Example: "${a} of ${b}" with
				// a = "'X'" and no b gives "X of ".
				if (map.containsKey(r)) {
					r = map.get(r);

					// Strip out starting and ending single quotes.
					if (r.length() > 1 && r.charAt(0) == '\'' && r.charAt(r.length() - 1) == '\'') {
						r = r.substring(1, r.length() - 1);
					}

					output += r;

				}

				t = t.substring(end + 1);
				start = t.indexOf("${");

				if (start < 0) {
					output += t;
					break;
				}
			}

		}

		return output;
	}

	/**
	 * Merges the column-spec columns named by {name} placeholders into one column. Header row i
	 * gets caption value, and each data row gets text with its placeholders replaced. The other
	 * merged cells are removed. Nothing changes unless every placeholder names a spec and there
	 * are at least two.
	 */
	private void fillTemplate(int i, String text, String value) {
		int s = 0;
		int firstCol;
		List<String> cols = new ArrayList<String>();
		Set<String> colNames = new HashSet<String>();
		int f = -1;
		int len = text.length();
		int b2 = text.indexOf("{");
		String substr;
		// collect the distinct {name} placeholders of the template
		while (s < len && b2 > -1) {
			// A { with no } after it is skipped. For example, "{a}/{b}/{a}" gives a, b.
			int b3 = text.indexOf("}", b2);
			if (b3 > -1) {
				substr = text.substring(b2 + 1, b3);
				s = b3 + 1;
				if (!colNames.contains(substr)) {
					cols.add(substr);
					colNames.add(substr);
				}
			} else {
				s = b2 + 1;
			}
			b2 = text.indexOf("{", s);
		}
		if (cols.size() > 0) {
			String pattern;
			int k;
			List<Integer> colIndexes;
			Map<String, Integer> activeColumns;
			boolean allFound = true;
			activeColumns = new HashMap<String, Integer>();
			colIndexes = new ArrayList<Integer>();
			firstCol = -1;
			for (s = 0; s < columnSpecs.size(); s++) {
				activeColumns.put(columnSpecs.get(s).getName(), s);
			}
			for (s = 0; s < cols.size(); s++) {
				if (!activeColumns.containsKey(cols.get(s))) {
					allFound = false;
					break;
				} else {
					f = activeColumns.get(cols.get(s));
					colIndexes.add(f);
					if (firstCol < 0) {
						firstCol = f;
					}
				}
			}
			// Sorted so that k==0 is the leftmost merged column; that cell keeps the result and
			// the others are removed.
			Collections.sort(colIndexes);
			if (allFound == true) {
				if (cols.size() > 1) {
					int b3;
					List<Integer> g;
					GridCell part;
					String formula;
					List<GridCell> row = cells.get(i);
					
					// reformat text
					List<List<Integer>> c = new ArrayList<List<Integer>>();
					List<Integer> curRow;
					// Groups the type-3 cells of row i. A cell with columnIndex 0 opens a group of
					// measureCount slots set to -1, and other cells fill their slot in the first
					// group where it is still -1. Each group maps spec index to grid column.
					for (k=firstDataColumn; k < columnCount; k++) {
						part = row.get(k);
						if (part.kind == 3) {
							if (part.index != 0) {
								for (b3 = 0; b3 < c.size(); b3++) {
									if (c.get(b3).get(part.index) == -1) {
										c.get(b3).set(part.index,k);
										break;
									}
								}
							} else {
								curRow = new ArrayList<Integer>();
								for (b3=0; b3 < measureCount; b3++) {
									curRow.add(-1);
								}
								curRow.set(part.index, k);
								c.add(curRow);
							}
						}
					}
	
					for (f=0; f < gridDepth; f++) {
						// Groups are handled right to left so that removing cells does not shift
						// the columns of groups still pending; data rows also walk k downward.
						for (b3 = c.size() - 1; b3 >= 0; b3--) {
							g = c.get(b3);
							if (f < firstRow) {
								for (k=colIndexes.size()-1; k >= 0; k--) {
									int index = g.get(colIndexes.get(k));
									part=cells.get(f).get(index);
									if (i == f) {
										cells.get(f).get(index).setCaption(value);
									}
									if (k > 0) {
										cells.get(f).remove(index);
									}
								}
							} else {
								formula=text;
								for (k=colIndexes.size()-1; k >= 0; k--) {
									int index = g.get(colIndexes.get(k));
									part = cells.get(f).get(index);
									String cellValue = part.text;
									CellFormat format = part.getFormat();
									// A non-empty value with a format pattern is re-rendered
									// through that pattern; otherwise the display text is used.
									if (format != null && format.pattern != null && !"".equals(format.pattern)) {
										pattern = format.pattern;
										NumericValue val = NumericValue.parse(exactArithmetic, cellValue);
										if (!"".equals(cellValue) && !NumericValue.isEmpty(val)) {
											cellValue = NumberParser.format(val, pattern, exactArithmetic);
										}
									} else {
										cellValue = part.getDisplayText();
									}
									// Pattern.quote and Matcher.quoteReplacement keep regex
									// characters in names, and $ or \ in values, literal.
									formula = formula.replaceAll("\\{" + Pattern.quote(columnSpecs.get(colIndexes.get(k)).getName()) + "\\}",
											cellValue == null ? "" : Matcher.quoteReplacement(cellValue));
									if (k==0) {
										cells.get(f).get(index).text = formula;
									} else {
										cells.get(f).remove(index);
									}
								}							
							}
						}
					}
					columnCount = cells.get(0).size();
					// cols.size()-1 spec columns were folded into one. For example, three
					// placeholders leave two fewer.
					measureCount-=cols.size()-1;
				}
				return;
			}
		}
	}

	/**
	 * Element-wise, null-safe comparison; a null list never equals anything, not even another
	 * null.
	 */
	private boolean indexListsEqual(List<Integer> a, List<Integer> b) {
		if (a==null || b==null || a.size()!=b.size()) {
			return false;
		}
		for (int i=0; i < a.size(); i++) {
			Integer left = a.get(i);
			if (left == null ? b.get(i) != null : !left.equals(b.get(i))) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Builds one ExpansionRule for each child option that has a targetField, across all row fields
	 * with children, then inserts the subtotal rows.
	 */
	public void buildExpansions() {
		List<ExpansionRule> e = new ArrayList<ExpansionRule>();
		FieldOption opt = null;
		ReportItem field;
		for (int i=0; i < rowFields.size(); i++) {
			field = rowFields.get(i);
			if (field.formulas != null && field.formulas.size() > 0) {
				List<Integer> c;
				List<Integer> d;
				c = new ArrayList<Integer>();
				for (int k = firstDataColumn; k < columnCount; k++) {
					c.add(k);
				}
				d = new ArrayList<Integer>();
				for (int k = 0; k < firstDataColumn; k++) {
					d.add(k);
				}
				
				// Parent key column: -1 for the first row field, which makes its rules grand
				// totals.
				int b = -1;
				StyleDefinition formula;
				if (i==0) {
					b = -1;
				} else {
					b = i - 1;
				}
				for (int d2=0; d2 < field.formulas.size(); d2++) {
					opt = field.formulas.get(d2);
					
					// Special options keep their formats as they are but still produce a rule.
					if (!opt.special) {
						formula = null;
						// Lookup order is defaultStyles by style name, then columnLookup, then
						// aliasMap by "group_type_name", and finally defaultStyles "Formula".
						if (opt.styleName!=null && opt.styleName.length()>0) {
							if (defaultStyles.containsKey(opt.styleName)) {
								formula = defaultStyles.get(opt.styleName);
							}
							if (formula == null && columnLookup.containsKey(opt.styleName)) {
								formula = columnLookup.get(opt.styleName);
							}
						}
						if (formula == null && aliasMap.containsKey(opt.aliasGroup + "_" + opt.aliasType + "_" + opt.aliasName)) {
							formula = aliasMap.get(opt.aliasGroup + "_" + opt.aliasType + "_" + opt.aliasName);
						}
						if (formula == null) {
							formula = defaultStyles.get("Formula");
						}
						opt.applyStyle(formula);
						formats.put(opt.valueFormat.name,opt.valueFormat);
						formats.put(opt.labelFormat.name, opt.labelFormat);
					}
					List<Integer> b2;
					b2 = new ArrayList<Integer>();
					b2.add(i);
					String valueFormatName = opt.valueFormat.name;
					String labelFormatName = opt.labelFormat.name;
					if (opt.targetField != null) {
						int measure2 = 0;
						if (opt.summaryFlag) {
							measure2 = 1;
						}
						int w = 1;
						// In layoutMode 1 with several specs, there is one subtotal row per spec.
						if (layoutMode == 1 && columnSpecs.size() > 1) {
							w = columnSpecs.size();
						}
						e.add(new ExpansionRule(exactArithmetic,opt.caption,b2, opt.targetField, b, c, measure2, valueFormatName, labelFormatName, opt.positionOption, opt.scopeOption,opt.displayOption, w, opt.extraOption,opt));
					}
				}
			}
		}

		this.expandRows(e);
	}
	/**
	 * Width comes from columnCount, so it must be current before rows are added.
	 */
	private List<GridCell> newEmptyRow() {
		List<GridCell> row = new ArrayList<GridCell>();
		for (int q=0; q < this.columnCount; q++) {
			GridCell c = new GridCell();
			c.text = null;
			c.kind = 4;
			row.add(c);
		}
		return row;
	}
	private void expandRows(List<ExpansionRule> e) {
		if (e != null && e.size() > 0) {
			NumericValue val1 = NumericValue.EMPTY;
			ExpansionRule rule;
			ExpansionGroup expando;

			// In layoutMode 0 this is the band row whose cells name the column spec of each value
			// column. For example, headerRowCount 4 and trailingRowCount 1 give row 2. A value of -1
			// disables the lookup.
			int bandRow = -1;
			if (layoutMode == 0) {
				bandRow = this.rowFields2.size() > 0 ? this.headerRowCount - this.trailingRowCount - 1 : 0;
			}

			// track new rows
			List<ExpansionGroup> expandos = new ArrayList<ExpansionGroup>();

			List<List<GridCell>> data = this.cells;

			this.gridDepth = data.size(); 
			if (this.gridDepth > 0) { 
				this.columnCount = data.get(0).size();
			} 

			for (int k=0; k < this.gridDepth; k++) {
				expandos.add(new ExpansionGroup());
			}

			int newRowTarget = 0;

			// Rows are visited bottom-up from the last original row, so rows inserted at or below
			// f never shift rows still to be visited. A position-1 insertion at f pushes the
			// current row to f+1, which is why later reads use f+1 or newRow+1. gridDepth stays
			// fixed during the scan.
			for (int f=this.gridDepth-1; f >= firstRow; f--) {
				for (int i=0; i < e.size(); i++) {
					rule  = e.get(i);
					int keyColumn = rule.keyColumn;
					int len = 1;
					if (keyColumn<0) {	// total row
						boolean added = false;

						if (rule.position == 0 && f==this.gridDepth-1) {
							if (rule.anchored) {
								newRowTarget = this.gridDepth;
							} else {
								newRowTarget = f + 1;
							}
							int count = 1;
							// In layoutMode 1 with several column specs, one total row is inserted
							// per spec, one for each instance v. For example, 3 specs give 3 rows.
							if (layoutMode == 1 && columnSpecs.size() > 1) {
								count = columnSpecs.size();
							}
							rule.groups.clear();
							for (int k=0; k < count; k++) {
								data.add(newRowTarget+k,this.newEmptyRow());
								expando = new ExpansionGroup();
								expandos.add(newRowTarget+k,expando);
								rule.groups.add(expando);
								expando.inserted = true;
								expando.rule = rule;
								this.applySubtotals(newRowTarget+k,0,rule,null,null,null,-1);
							}
							added = true;
						} else if (rule.position == 1 && f==this.firstRow) {
							added=true;
							if (rule.anchored) {
								newRowTarget = firstRow;
							} else {
								newRowTarget = f;
							}
							int count = 1;
							if (layoutMode == 1 && columnSpecs.size() > 1) {
								count = columnSpecs.size();
							}
							rule.groups.clear();
							for (int k=0; k < count; k++) {			
								data.add(newRowTarget+k,this.newEmptyRow());
								expando = new ExpansionGroup();
								expandos.add(newRowTarget+k,expando);
								rule.groups.add(expando);
								expando.inserted = true;
								expando.rule = rule;
								this.applySubtotals(newRowTarget+k,0,rule,null,null,null,-1);
							}
						}
						for (int v=0; v < rule.instanceCount; v++) {
							rule.rowCounters.set(v,rule.rowCounters.get(v) + 1);

							for (int w=0; w < rule.valueColumns.size(); w++) {
								rule.cellCounters.get(v).set(w,rule.cellCounters.get(v).get(w) + 1);
								boolean skip = false;

								GridCell cell;
								// With position 1 the inserted row took index f, so the data row
								// now sits at f+1.
								if (added == true && rule.position == 1) {
									cell = data.get(f+1).get(rule.valueColumns.get(w));
								} else {
									cell = data.get(f).get(rule.valueColumns.get(w));
								}

								// With several instances, a cell tagged with measureIndex p feeds
								// only instance p, while -1 feeds every instance.
								int p = cell.index;
								boolean sameInstance = true;
								if (rule.instanceCount > 1 && p > -1 && p != v) {
									sameInstance = false;
								}
								if (sameInstance) {
									if (added == true && rule.position == 1) {
										val1 = NumericValue.parse(this.exactArithmetic,cell.text);
									} else {
										val1 = NumericValue.parse(this.exactArithmetic,cell.text);
										// The first row a position-0 grand total sees is the
										// grid's last row, so its value starts the total instead
										// of adding to it.
										if (added == true && rule.position == 0) {
											rule.setBase(v,w,val1);
											skip = true;
										}
										// Likewise for position 1: the scan starts at the last
										// row, so that value opens the total.
										if (rule.position == 1 && f==gridDepth-1) {
											rule.setBase(v,w,val1);
											skip = true;
										}
									}

									NumericValue value = NumericValue.isEmpty(val1) ? NumericValue.zero(exactArithmetic) : val1;
									if (skip == false) {
										NumericValue total = rule.totals.get(v).get(w).value;
										rule.setTotal(v,w,NumericValue.add(NumericValue.isEmpty(total) ? NumericValue.zero(exactArithmetic) : total, value));
									} else {
										rule.setTotal(v,w,value);
									}
									if (!NumericValue.isEmpty(val1)) {
										rule.setFlag(v,w,-1);
									}
									if (!skip) {
										NumericValue aggregate = rule.aggregates.get(v).get(w).value;

										int target = 0;
										// The aggregation type comes from the column spec of the
										// band-row cell for value column w, taken as column w +
										// firstDataColumn. With no band row, target stays 0.
										if (bandRow > -1) {
											GridCell bandCell = data.get(bandRow).get(w + this.firstDataColumn);

											ReportItem dim = this.columnSpecs.size() > bandCell.index && bandCell.index > -1
													? this.columnSpecs.get(bandCell.index) : null;
											target = dim != null ? dim.aggrFunction : target;
										}
										applyAggregate(rule,v,w,target,aggregate,val1);
									}
								}
								if (added == true && rule.groups != null && rule.groups.size() > 0) {
									NumericValue nv = computeCell(rule,null,v,w);
									data.get(newRowTarget+v).get(rule.valueColumns.get(w)).text = NumericValue.isEmpty(nv) ? "0" : nv.toString();
								}
							}
							if (added == true && rule.groups != null && rule.groups.size() > 0) {
								for (int x=0; x < rule.labelColumns.size(); x++) {
									data.get(newRowTarget+v).get(rule.labelColumns.get(x)).text = rule.label;
								}
								if (rule.instanceCount > 1) {
									// With several instances, the last non-trailing column names
									// the spec of instance v. For example, labelColumnCount 10 and
									// trailingRowCount 2 give column 7.
									int lastCol = this.labelColumnCount - this.trailingRowCount-1;
									data.get(newRowTarget+v).get(lastCol).text = columnSpecs.get(v).getDisplayName();
								}
							}
						}
					} else {
						int newRow;
						String keyValuePrev, keyValueNew, keyValueNext;
						List<GridCell> prevRow, nextRow;
						nextRow = prevRow = null;
						keyValuePrev = keyValueNew = keyValueNext = null;
						// newRow follows the current data row, which sits one lower when a
						// subtotal was inserted above it.
						newRow = f;
						// a subtotal row was inserted at this position
						if (expandos.get(newRow).inserted) {
							newRow++;
						}
						List<GridCell> t = data.get(newRow);

						String masterKey = null;
						if (f > firstRow && !expandos.get(newRow-1).inserted) {
							prevRow = data.get(newRow-1);
							for (int j=0; j <= keyColumn; j++) {
								if (j==0) {
									keyValuePrev=prevRow.get(j).text;
								} else {
									keyValuePrev = keyValuePrev + ";" + prevRow.get(j).text;
								}
							}
						}

						masterKey = t.get(keyColumn).text;

						// This break leaves the loop over rules, so later rules are not applied to
						// this row.
						if (rule.anchored && rule.position == 1 && t.get(keyColumn).total) {
							break;
						}

						// Keys join columns 0..keyColumn with ";". For example, values East and Q1
						// with keyColumn 1 give "East;Q1".
						for (int j=0; j <= keyColumn; j++) { 
							if (j == 0) {
								keyValueNew = t.get(j).text;
							} else {
								keyValueNew = keyValueNew + ";" + t.get(j).text;
							}
						}

						if (newRow < gridDepth-1 && !expandos.get(newRow+1).inserted) {
							nextRow = data.get(newRow+1);
							for (int j=0; j <= keyColumn; j++) {
								if (j==0) {
									keyValueNext=nextRow.get(j).text;
								} else {
									keyValueNext = keyValueNext + ";" + nextRow.get(j).text;
								}
							}
						}

						boolean newValueRow=false;
						boolean appendMode = false;

						// Because the scan runs upward, the first row seen of a group is its last
						// row: the next key differs or there is no next row. The subtotal row goes
						// right below it, or at gridDepth when anchored.
						if (rule.position==0) {
							if (keyValueNext==null || (keyValueNext!=null && !keyValueNext.equals(keyValueNew))) {
								newValueRow = true;
								if (rule.anchored) {
									newRowTarget = gridDepth;
								} else {
									newRowTarget = newRow+1;
								}
								len=1;
								
								if (layoutMode == 1 && columnSpecs.size() > 1) {
									len = columnSpecs.size();
								}
								rule.groups.clear();
								// If there is no previous row, or it differs from t in any key
								// column by value or text, t itself is passed to applySubtotals as
								// the previous row.
								for (int z2 = 0; z2 <=keyColumn; z2++) {
									if (prevRow==null || (prevRow!=null && prevRow.get(z2).text!=null && !prevRow.get(z2).text.equals(t.get(z2).text))) {
										prevRow = t;
										break;
									} 
									if (prevRow!=null && prevRow.get(z2).text!=null && !prevRow.get(z2).text.equals(t.get(z2).text)) {
										prevRow = t;
										break;
									}
								}
								for (int k=0; k < len; k++) {
									data.add(newRowTarget+k,this.newEmptyRow());
									expando = new ExpansionGroup();
									expandos.add(newRowTarget+k,expando);
									rule.groups.add(expando);
									expando.inserted = true;
									expando.rule = rule;
									this.applySubtotals(newRowTarget+k,keyColumn + 1,rule,prevRow,t,nextRow,keyColumn);
								}
							}
							// When the previous key differs, the group's top row has been reached
							// and its total is written. The subtotal row is found by indexOf
							// because insertions above it may have moved it.
							if ((keyValuePrev==null || (keyValuePrev!=null && !keyValuePrev.equals(keyValueNew))) && rule.groups!=null && rule.groups.size() > 0) {
								newRowTarget = expandos.indexOf(rule.groups.get(0));
								appendMode = true;
							}
						} else if (rule.position==1 && (keyValuePrev==null || (keyValuePrev!=null && !keyValuePrev.equals(keyValueNew)) || newRow != f)) {
							newValueRow = true;
							if (rule.anchored) {
								newRowTarget = firstRow;
							} else {
								newRowTarget = newRow;
							}
							len=1;
							if (layoutMode == 1 && columnSpecs.size() > 1) {
								len = columnSpecs.size();
							}
							rule.groups.clear();

							for (int k=0; k < len; k++) {			
								data.add(newRowTarget+k,this.newEmptyRow());
								expando = new ExpansionGroup();
								expandos.add(newRowTarget+k,expando);
								rule.groups.add(expando);
								expando.inserted = true;
								expando.rule = rule;

								this.applySubtotals(newRowTarget+k,keyColumn + 1,rule,prevRow,t,nextRow,keyColumn);
							}
						}

						boolean rollback=false;
						ReportItem dim = null;
						boolean subTotalInserted = false;
						for (int v=0; v < rule.instanceCount; v++) {
							rule.rowCounters.set(v, rule.rowCounters.get(v) + 1);
							for (int w=0; w < rule.valueColumns.size(); w++) {
								GridCell cell;
								if (newValueRow==true && rule.position == 1) {
									cell = data.get(newRow+1).get(rule.valueColumns.get(w));
								} else {
									cell = data.get(newRow).get(rule.valueColumns.get(w));
								}
								
								int p = cell.index; 
								boolean sameInstance = true;
								if (rule.instanceCount > 1 && p > -1 && p != v) {
									sameInstance = false;
								}
								// Columns of kind 23 aggregate per period key in periodValues
								// instead of one value, and dim is handed to computeCell.
								if (sameInstance && cell.index > -1 && columnSpecs.size()>cell.index
										&& columnSpecs.get(cell.index).itemType==23) {
									dim = columnSpecs.get(cell.index);
									val1 = NumericValue.EMPTY;
									if (cell.periodValues != null) {
										Iterator<String> iterator = cell.periodValues.keySet().iterator();
										ExpansionRule.CellConfig cellConfig = rule.aggregates.get(v).get(w);
										while(iterator.hasNext()) {
											String key = iterator.next();
											NumericValue temp = cell.periodValues.get(key);
											val1 = this.applyAggregate(rule,v,w,-1,cellConfig.periodValues.get(key),temp);
											cellConfig.periodValues.put(key,val1);
										}
									}
									subTotalInserted = true;
								} else if (sameInstance) {
									dim = null;
									val1 = NumericValue.parse(this.exactArithmetic,cell.text);
									if (newValueRow == true && rule.position == 0) {
										rule.setBase(v,w,val1);
										rule.setFlag(v,w,0);
										subTotalInserted=true;
									}

									// Empty cells add as zero; only non-empty ones set the flag to
									// -1.
									if (NumericValue.isEmpty(val1)) {
										val1 = NumericValue.zero(exactArithmetic);
									} else {
										rule.setFlag(v,w,-1);
									}							

									if (subTotalInserted) {
										rule.setTotal(v,w,val1);
									} else {
										rule.setTotal(v,w,NumericValue.add(rule.totals.get(v).get(w).value, val1));
									}
								}

								if (sameInstance) {
									rule.cellCounters.get(v).set(w,rule.cellCounters.get(v).get(w) + 1);
									if (!subTotalInserted) {
										applyAggregate(rule,v,w,-1,rule.aggregates.get(v).get(w).value,val1);
									}
								}

								if ((appendMode == true && rule.position == 0) || (newValueRow==true && rule.position == 1 && rule.groups != null && rule.groups.size() > 0)) {
									NumericValue total = this.computeCell(rule,dim,v,w);
									
									String value2 = NumericValue.isEmpty(total) ? "0" : total.toString();
									data.get(newRowTarget+v).get(rule.valueColumns.get(w)).text = value2;

									// reset accumulator
									if ((appendMode == true && rule.position == 0 && newRowTarget > firstRow) || (newValueRow==true && rule.position == 1)) {
										rule.reset(v,w);
										rule.setBase(v,w,NumericValue.zero(exactArithmetic));
										rule.setTotal(v,w,NumericValue.zero(exactArithmetic));
										rule.cellCounters.get(v).set(w,0);
										if (w == rule.valueColumns.size()-1) {
											rule.rowCounters.set(v,0);
											rule.setFlag(v,-1,0);
										}
										rollback = true;
									}
								}
								if (newValueRow==true && rule.groups != null && rule.groups.size() > 0 && rule.position == 1) {
								}
							}
							if (newValueRow==true && rule.groups != null && rule.groups.size() > 0) {
								int labelColumn = rule.labelColumns.size() > 0 ? rule.labelColumns.get(0) : -1;
								// Anchored rows with a label column get the key in that column and
								// the label one column to its left, on all len rows.
								if (rule.anchored && labelColumn > 0) {
									for (int x=0; x < len; x++) {
										data.get(newRowTarget+x).get(labelColumn).text = masterKey;
									}
									for (int x=0; x < rule.labelColumns.size(); x++) {
										for (int x2=0; x2 < len; x2++) {
											data.get(newRowTarget+x2).get(rule.labelColumns.get(x)-1).text = rule.label;
										}
										if (rule.position == 1) {
											rule.setTotal(v,x,NumericValue.zero(exactArithmetic));
											rule.cellCounters.get(v).set(x,0);
											rule.setFlag(v,x,0);
											rule.rowCounters.set(v,0);
										}
									}
								} else {
									data.get(newRowTarget+v).get(keyColumn).text = masterKey;
									for (int x=0; x < rule.labelColumns.size(); x++) {
										data.get(newRowTarget+v).get(rule.labelColumns.get(x)).text = rule.label;
										if (rule.position == 1) {
											rule.setTotal(v,x,NumericValue.zero(exactArithmetic));
											rule.cellCounters.get(v).set(x,0);
											rule.setFlag(v,x,0);
											rule.rowCounters.set(v,0);
										}
									}
								}
								if (rule.instanceCount > 1) {
									int lastCol = this.labelColumnCount - this.trailingRowCount-1;
									data.get(newRowTarget+v).get(lastCol).text = columnSpecs.get(v).getDisplayName();
								}
							}
						}
						
						// Clearing groups makes the next group insert its own subtotal rows.
						if (rollback == true) {
							rule.groups.clear();
						}
					}
				}
			}

			// Position-0 rules whose groups survived the scan get their final totals here;
			// groups.get(v) is the row of instance v.
			for (int z=0; z < e.size(); z++) {
				rule  = e.get(z);
				if (rule.position == 0 && rule.groups != null && rule.groups.size() > 0) {
					for (int v=0; v < rule.instanceCount; v++) {
						for (int w=0; w < rule.valueColumns.size(); w++) {
							NumericValue total = this.computeCell(rule, null, v, w); 
							String value3 = NumericValue.isEmpty(total) ? "0" : total.toString();
							data.get(expandos.indexOf(rule.groups.get(v))).get(rule.valueColumns.get(w)).text = value3;
						}
					}
				}
			}

			this.gridDepth = data.size(); 
			if (layoutMode == 0) {
			}
		}
		// Refreshed even when there are no rules.
		this.gridDepth = this.cells.size(); 
		if (this.gridDepth > 0) { 
			this.columnCount = this.cells.get(0).size();
		} 
	}

    /**
     * Resolves a node to indexes in o.lookupValues. Names are tried verbatim before the copy with
     * spaces removed.
     */
    public static List<Integer> findLookupValues(CacheInfo o, ReportItem node)
    {
        List<Integer> result = new ArrayList<Integer>();

        String text = null;
        String id = "";
        String fieldName = null;
        String fieldId = null;
        if (node.itemType == 31)
        {
            if (node.cellOption != null)
            {
                // Only mode 1 takes the names from the first field; mode 2 returns an empty list
                // without trying the fallbacks below.
                if (node.cellOption.mode == 1)
                {
                    if (node.cellOption.members.size() > 0)
                    {
                        text = node.cellOption.members.get(0).getName();
                        id = node.cellOption.members.get(0).uid;
                        fieldName = node.cellOption.members.get(0).fieldName;
                        fieldId = node.cellOption.members.get(0).fieldId;
                    }
                }
                else if (node.cellOption.mode == 2)
                    return result;
            }
        }
        else if (node.itemType == 109)
        {
            // Only this key is read here; when it is absent, the chain below can still match the
            // node's name as given.
            if (o.lookupValues.containsKey("__tabdimension"))
            {
                result.add(o.lookupValues.get("__tabdimension"));
                return result;
            }
        }
        else if (node.itemType == 61 && node.measureItems != null)
        {
            for (int i = 0; i < node.measureItems.size(); i++)  
            {
                if (node.measureItems.get(i).visible)
                {
                    String field = node.measureItems.get(i).name;
                    String alias = node.measureItems.get(i).uid;

                    if (field != null)
                        field = field.replaceAll(" ", "");
                    // alias must not be null. Per enabled item the alias wins over the node name,
                    // which wins over the space-stripped field, so each item adds at most one
                    // index.
                    if (!alias.equals("") && o.lookupValues.containsKey(alias))
                        result.add(o.lookupValues.get(alias));
                    else if (o.lookupValues.containsKey(node.getName()))
                        result.add(o.lookupValues.get(node.getName()));
                    else if (o.lookupValues.containsKey(field))
                        result.add(o.lookupValues.get(field));
                }
            }
            return result;
        }
        else if (node.itemType == 62 && node.measureItems != null)
        {
            String field = node.getName();
            String alias = node.uid;

            if (field != null)
                field = field.replaceAll(" ", "");
            // uid must not be null here. A match on the node itself is appended to
            // selectedIndexes, which is not cleared between calls, and clears hasMeasureItems.
            if (!alias.equals("") && o.lookupValues.containsKey(alias))
            {
                node.selectedIndexes.add(o.lookupValues.get(alias));
                node.hasMeasureItems = false;
            }
            else if (o.lookupValues.containsKey(field))
            {
                node.selectedIndexes.add(o.lookupValues.get(field));
                node.hasMeasureItems = false;
            }

            for (int i = 0; i < node.measureItems.size(); i++)  
            {
                if (node.measureItems.get(i).visible)
                {
                    field = node.measureItems.get(i).name;
                    alias = node.measureItems.get(i).uid;

                    // Each enabled item's values are rebuilt on every call, unlike selectedIndexes
                    // above.
                    node.measureItems.get(i).indexes = new ArrayList<Integer>();
                    if (field != null)
                        field = field.replaceAll(" ", "");
                    if (!alias.equals("") && o.lookupValues.containsKey(alias))
                        node.measureItems.get(i).indexes.add(o.lookupValues.get(alias));
                    else if (o.lookupValues.containsKey(node.getName()))
                        node.measureItems.get(i).indexes.add(o.lookupValues.get(node.getName()));
                    else if (o.lookupValues.containsKey(field))
                        node.measureItems.get(i).indexes.add(o.lookupValues.get(field));
                }
            }
            // This branch fills selectedIndexes and each enabled item's values in place; the list
            // it returns is always empty.
            return result;
        }
        else if ((node.itemType == 22 
                || node.itemType ==  71)
                && node.fieldItems != null)
        {
            List<Integer> list = new ArrayList<Integer>();

            text = node.getName();
            id = node.uid;

            if (text != null)
                text = text.replaceAll(" ", "");
            if (id != null && !id.equals("") && o.lookupValues.containsKey(id))
                list.add(o.lookupValues.get(id));
            else if (o.lookupValues.containsKey(node.getName()))
                list.add(o.lookupValues.get(node.getName()));
            else if (o.lookupValues.containsKey(text))
                list.add(o.lookupValues.get(text));

            for (int i = 0; i < node.fieldItems.size(); i++)
                node.fieldItems.get(i).selectedIndexes = findLookupValues(o, node.fieldItems.get(i));
            if (list.size() > 0)
                result = list;
            else if (node.customType == 115)
            {
                // Two entries in fixed order, _lat then _lng; either is skipped when absent, so
                // the list holds 0, 1 or 2 indexes.
                String field = node.uid + "_lat";
                if (o.lookupValues.containsKey(field))
                    result.add(o.lookupValues.get(field));
                field = node.uid + "_lng";
                if (o.lookupValues.containsKey(field))
                    result.add(o.lookupValues.get(field));
            }
            else if (node.fieldItems.size() > 0)
            {
                if (node.customType == 113
                        || node.customType == 114
                        || node.customType == 112)
                {
                    // result is the same list object as the first item's selectedIndexes, so
                    // anything the lookup chain below appends also lands in that item's list.
                    result = node.fieldItems.get(0).selectedIndexes;
                    if (result.size() > 0)
                        return result;

                    text = node.getName();
                    id = node.uid;
                    fieldName = node.fieldName;
                    fieldId = node.fieldId;
                }
            }
        }
        else
        {
            text = node.getName();
            id = node.uid;
            fieldName = node.fieldName;
            fieldId = node.fieldId;
        }

        // Fallback chain: uid, then fieldName, then the name as given, then the name with spaces
        // removed, then fieldId. The first key present adds one index. For type 17 with no earlier
        // branch taken, only the first index found for the first expression field is used.
        if (text != null)
            text = text.replaceAll(" ", "");
        if (id != null && !id.equals("") && o.lookupValues.containsKey(id))
            result.add(o.lookupValues.get(id));
        else if (fieldName != null && o.lookupValues.containsKey(fieldName))
            result.add(o.lookupValues.get(fieldName));
        else if (o.lookupValues.containsKey(node.getName()))
            result.add(o.lookupValues.get(node.getName()));
        else if (o.lookupValues.containsKey(text))
            result.add(o.lookupValues.get(text));
        else if (fieldId != null && !fieldId.equals(""))
        {
            if (o.lookupValues.containsKey(fieldId))
                result.add(o.lookupValues.get(fieldId));
        }
        else if (node.itemType ==  17 && node.expressionFields.size() > 0)
        {
            List<Integer> list = findLookupValues(o, node.expressionFields.get(0));
            if (list.size() > 0)
                result.add(list.get(0));
        }

        return result;
    }

    private NumericValue applyAggregate(ExpansionRule spec, int matchRow, int matchIdx, int autoAlt, NumericValue rawValue0, NumericValue rawValue)
    {
        // Merges rawValue into the stored rawValue0 at (matchRow, matchIdx). If only one side is
        // empty, the other is kept; when both are empty the combining branch runs.
        NumericValue value = rawValue;

        if (spec.aggregate.equals("MAX"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                value = NumericValue.max(rawValue0, value);
                spec.setValue(matchRow, matchIdx, value);
            }
        }
        else if (spec.aggregate.equals("MIN"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                value = NumericValue.min(rawValue0, value);
                spec.setValue(matchRow, matchIdx, value);
            }
        }
        else if (spec.aggregate.equals("AVG") || spec.aggregate.equals("AVERAGE"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                // AVG stores the running sum; computeCell divides it by spec.counts.
                value = NumericValue.add(rawValue0, value);
                spec.setValue(matchRow, matchIdx, value);
            }
        }
        else if (spec.aggregate.equals("STDEV") || spec.aggregate.equals("STDEVP"))
        {
            // STDEV and PERCENTILE keep the running sum and also every value in valueLists. A
            // first non-empty value starts a fresh list, replacing any earlier one; an empty value
            // on top of a stored one changes nothing.
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
            {
                spec.setValue(matchRow, matchIdx, value);
                spec.valueLists.get(matchRow).set(matchIdx, new ArrayList<NumericValue>());
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
            {
            }
            else
            {
                spec.setValue(matchRow, matchIdx, NumericValue.add(rawValue0, value));
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
        }
        else if (spec.aggregate.equals("PERCENTILE") || spec.aggregate.equals("PERCENTILE_EXE"))
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
            {
                spec.setValue(matchRow, matchIdx, value);
                spec.valueLists.get(matchRow).set(matchIdx, new ArrayList<NumericValue>());
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
            {
            }
            else
            {
                spec.setValue(matchRow, matchIdx, NumericValue.add(rawValue0, value));
                spec.valueLists.get(matchRow).get(matchIdx).add(value);
            }
        }
        else if (spec.aggregate.equals("CUSTOM"))
        {
        }
        else
        {
            if (!NumericValue.isEmpty(value) && NumericValue.isEmpty(rawValue0))
                spec.setValue(matchRow, matchIdx, value);
            else if (NumericValue.isEmpty(value) && !NumericValue.isEmpty(rawValue0))
                    spec.setValue(matchRow, matchIdx, rawValue0);
            else
            {
                NumericValue combined = NumericValue.add(rawValue0, value);
                // autoAlt 2 keeps the smaller value and 3 the larger; any other value keeps the
                // sum.
                switch (autoAlt)
                {
                   case 2:
                       combined = NumericValue.min(rawValue0, value);
                       break;
                   case 3:
                       combined = NumericValue.max(rawValue0, value);
                       break;
                }
                spec.setValue(matchRow, matchIdx, combined);
                value = combined;
            }
        }
        // The result can differ from what is stored: in the MAX, MIN, AVG and default branches an
        // empty rawValue over a non-empty rawValue0 stores rawValue0 but returns the empty value.
        // CUSTOM stores nothing and returns rawValue.
        return value;
    }

    private NumericValue computeCell(ExpansionRule spec, ReportItem f, int rowIndex, int colIndex)
    {
        NumericValue value2 = NumericValue.ZERO;
        int count  = spec.cellCounters.get(rowIndex).get(colIndex);
        // A formula takes precedence over the aggregate; the stored value is not read.
        if (f != null)
        {
            ExpansionRule.CellConfig option = spec.aggregates.get(rowIndex).get(colIndex);
            FormulaEvaluator formulaEvaluator = new FormulaEvaluator(exactArithmetic, f.expressionText,
                    f, option.formulaText);
            value2 = formulaEvaluator.evaluate();
        }
        else if (spec.aggregate.equals("AVG") || spec.aggregate.equals("AVERAGE"))
        {
            // Example: stored sum 12 with count 3 gives 4. A count of 0 or less gives zero instead
            // of dividing.
            if (count <= 0)
                value2 = NumericValue.ZERO;
            else
                value2 = NumericValue.divide(spec.aggregates.get(rowIndex).get(colIndex).value, new NumericValue(exactArithmetic, count));

        }
        else if (spec.aggregate.equals("STDEV") || spec.aggregate.equals("STDEVP"))
        {
            // Divisors come from spec.counts, not from the list length. Example: values 2, 4, 6
            // give mean 4 and squared deviations 4 + 0 + 4 = 8, so STDEVP is sqrt(8 / 3) ≈ 1.63
            // and STDEV is sqrt(8 / 2) = 2. STDEV needs a count above 1, otherwise it gives zero.
            NumericValue avg = NumericValue.divide(spec.aggregates.get(rowIndex).get(colIndex).value, new NumericValue(exactArithmetic, count));
            NumericValue sum2 = NumericValue.zero(exactArithmetic);

            for (int i = 0; i < spec.valueLists.get(rowIndex).get(colIndex).size(); i++)
                sum2 = NumericValue.add(sum2, NumericValue
                        .pow(NumericValue.subtract(spec.valueLists.get(rowIndex).get(colIndex).get(i), avg),
                                new NumericValue(exactArithmetic, 2)));
            if (spec.aggregate.equals("STDEVP"))
            {
                if (count > 0)
                    value2 = NumericValue.sqrt(NumericValue.divide(sum2, new NumericValue(exactArithmetic, count)));
                else
                    value2 = NumericValue.ZERO;
            }
            else if (count > 1)
                value2 = NumericValue.sqrt(NumericValue.divide(sum2, new NumericValue(exactArithmetic, count - 1)));
            else
                value2 = NumericValue.ZERO;
        }
        else if (spec.aggregate.equals("PERCENTILE") || spec.aggregate.equals("PERCENTILE_EXE"))
        {
            // PERCENTILE and PERCENTILE_EXE are computed the same way. k is on the 0 to 100 scale
            // of DescriptiveStatistics, so 50 gives the median; with no values getPercentile
            // returns NaN.
            DescriptiveStatistics data = new DescriptiveStatistics();
            Double k = 50d; // the median when no k is given
            if (spec.params != null && spec.params.getParam("k") != null)
                k = NumberParser.parseDouble(spec.params.getParam("k"));

            for (int i = 0; i < spec.valueLists.get(rowIndex).get(colIndex).size(); i++)
                data.addValue(spec.valueLists.get(rowIndex).get(colIndex).get(i).toDouble());
            value2 = new NumericValue(false, data.getPercentile(k));
        }
        else
            value2 = spec.aggregates.get(rowIndex).get(colIndex).value;
        return value2;
    }

    private void applySubtotals(int row, int colCount, ExpansionRule spec, List<GridCell> subtotalCells0, List<GridCell> subtotalCells1, List<GridCell> subtotalTotalCells,
            int groupDepth)
    {
        List<List<GridCell>> cells2 = cells;
        int k;
        CellFormat style = null;
        CellFormat tstyle = null;
        // Skip-first layout needs at least one column, since it reads source index colCount - 1.
        boolean bSkipFirst = spec.skipFirstRow && colCount > 0;
        int dimensionCount = -1;
        String subtotalStyle = "";
        if (spec.subtotalStyle != null && !spec.subtotalStyle.equals(""))
        {
            subtotalStyle = spec.subtotalStyle;
            style = findFormat(spec.subtotalStyle, true);
        }

        // findFormat falls back to "normal", so formats must hold the named style, "subtotal" or
        // "normal"; a null style fails at style.baseName below.
        if (style == null)
            style = findFormat("subtotal", true);

        if (spec.grandTotalStyle != null && !spec.grandTotalStyle.equals(""))
            tstyle = findFormat(spec.grandTotalStyle, true);
        if (tstyle == null)
            tstyle = findFormat("subtotal", true);

        // Values only; styles are set by the loops that follow.
        if (subtotalCells0 != null)
            for (k = 0; k < colCount; k++)
            {
                GridCell srcCell = subtotalCells0.get(k);
                GridCell cell = cells2.get(row).get(k);
                cell.value = srcCell.value;
                cell.text = srcCell.text;
                cell.kind = srcCell.kind;
            }

        for (int j = 0; j < spec.valueColumns.size(); j++)
        {
            int col = spec.valueColumns.get(j);
            GridCell cell = cells2.get(row).get(col);
            // Each cell gets its own copy rather than the shared style object.
            CellFormat f = new CellFormat(style.baseName, subtotalStyle);
            f.copyFrom(style);
            cell.setFormat(f);
            cell.isSubtotal = true;
            cell.kind = 4;
            cell.level = spec.keyColumn;
            cell.state = 1;
        }

        if (bSkipFirst == false)
        {
            // Mode 1 prefers subtotalCells1, other modes subtotalCells0. Both fall back to
            // subtotalTotalCells, and every source list needs at least colCount cells.
            if (spec.subtotalMode == 1)
            {
                if (subtotalCells1 != null)
                    for (k = 0; k < colCount; k++)
                    {
                        GridCell srcCell = subtotalCells1.get(k);
                        GridCell cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
                else if (subtotalTotalCells != null)
                    for (k = 0; k < colCount; k++)
                    {
                        GridCell srcCell = subtotalTotalCells.get(k);
                        GridCell cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
            }
            else
            {
                if (subtotalCells0 != null)
                    for (k = 0; k < colCount; k++)
                    {
                        GridCell srcCell = subtotalCells0.get(k);
                        GridCell cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
                else if (subtotalTotalCells != null)
                    for (k = 0; k < colCount; k++)
                    {
                        GridCell srcCell = subtotalTotalCells.get(k);
                        GridCell cell = cells2.get(row).get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
            }
            // The copies above also replace styles, so the subtotal columns are marked again here;
            // without this loop they would keep the source cells' style.
            for (int j = 0; j < spec.valueColumns.size(); j++)
            {
                int col = spec.valueColumns.get(j);
                GridCell cell = cells2.get(row).get(col);
                CellFormat f = new CellFormat(style.baseName, subtotalStyle);
                f.copyFrom(style);
                cell.setFormat(f);
                cell.isSubtotal = true;
                cell.kind = 4;
                cell.level = spec.keyColumn;
                cell.state = 1;
            }
        }
        else
        {
            // The row must hold colCount + 1 cells here. Columns before colCount - 1 copy the
            // source at the same index, column colCount - 1 becomes the subtotal label, and column
            // colCount takes source colCount - 1. With colCount 3, columns 0 and 1 copy sources 0
            // and 1, column 2 is labelled and column 3 gets source 2.
            for (k = 0; k <= colCount; k++)
            {
                GridCell cell = cells2.get(row).get(k);
                if (k == colCount)
                {
                    if (subtotalCells0 != null)
                    {
                        GridCell srcCell = subtotalCells0.get(k - 1);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
                    else if (subtotalTotalCells != null)
                    {
                        GridCell srcCell = subtotalTotalCells.get(k - 1);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
                }
                else if (k == colCount - 1)
                {
                    CellFormat f = new CellFormat(style.baseName, subtotalStyle);
                    f.copyFrom(style);
                    cell.setFormat(f);
                    cell.isSubtotal = true;
                    cell.kind = 4;
                    cell.level = spec.keyColumn;
                    cell.state = 1;
                }
                else
                {
                    if (subtotalCells0 != null)
                    {
                        GridCell srcCell = subtotalCells0.get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
                    else if (subtotalTotalCells != null)
                    {
                        GridCell srcCell = subtotalTotalCells.get(k);
                        cell.value = srcCell.value;
                        cell.text = srcCell.text;
                        cell.kind = srcCell.kind;
                        cell.setFormat(srcCell.getFormat());
                    }
                }
            }
        }

        CellFormat valueStyle = null;
        // Covers the first firstDataColumn cells of the row, giving kind 4 cells still in state 0 the
        // subtotal style.
        for (int i = 0; i < firstDataColumn; i++)
        {
            GridCell cell = cells2.get(row).get(i);
            if (cell.kind == 4 && cell.state == 0)
            {
                CellFormat f = new CellFormat(style.baseName, subtotalStyle);
                f.copyFrom(style);
                cell.setFormat(f);
                cell.state = 0;
            }
        }

        // Trailing cells get the grand-total style and state 0. They come after the restyle loop
        // above, which only touches kind 4 cells in state 0, so they keep the grand-total style.
        for (int j = 0; j < spec.labelColumns.size(); j++)
        {
            int col = spec.labelColumns.get(j);
            GridCell cell = cells2.get(row).get(col);

            if (spec.perColumn)
            {
                String valueName = null;
                // Takes the value name of the first cell in this column, from firstRow up to
                // gridDepth, that has state 0 and is not a subtotal. If none is found, a plain
                // copy of the grand-total style is used.
                for (int k2 = firstRow; k2 < gridDepth; k2++)
                    if (cells2.get(k2).get(col).state == 0 && !cells2.get(k2).get(col).isSubtotal)
                    {
                        CellFormat st = cells2.get(k2).get(col).getFormat();
                        valueName = st != null ? st.valueName : null;
                        break;
                    }
                // A derived grand-total style is cached under baseName + "_" + col. When that
                // entry already carries another value name, the key gains "_" + row, e.g. base_5
                // becomes base_5_12, and put replaces any earlier style under that key.
                if (valueName != null && !valueName.equals(tstyle.valueName))
                {
                    String fname = tstyle.baseName + "_" + col;
                    CellFormat f = null;
                    if (formats.containsKey(fname))
                    {
                        f = formats.get(fname);
                        if (!f.valueName.equals(valueName))
                        {
                            f = null;
                            fname += "_" + row;
                        }
                    }
                    if (f == null)
                    {
                        f = new CellFormat(fname, subtotalStyle);
                        f.copyFrom(tstyle);
                        f.valueName = valueName;
                        formats.put(fname, f);
                    }
                    cell.setFormat(f);
                }
                else
                {
                    CellFormat f = new CellFormat(tstyle.baseName, subtotalStyle);
                    f.copyFrom(tstyle);
                    cell.setFormat(f);
                }
            }
            else
            {
                String valueName = spec.defaultName;
                if (valueName != null && !valueName.equals(tstyle.valueName))
                {
                    String fname = tstyle.baseName + "_" + col;
                    CellFormat f = null;
                    if (formats.containsKey(fname))
                    {
                        f = formats.get(fname);
                        if (!f.valueName.equals(valueName))
                        {
                            f = null;
                            fname += "_" + row;
                        }
                    }
                    if (f == null)
                    {
                        f = new CellFormat(fname, subtotalStyle);
                        f.copyFrom(tstyle);
                        f.valueName = valueName;
                        formats.put(fname, f);
                    }
                    cell.setFormat(f);
                }
                else
                {
                    CellFormat f = new CellFormat(tstyle.baseName, subtotalStyle);
                    f.copyFrom(tstyle);
                    cell.setFormat(f);
                }
            }
            cell.isSubtotal = true;
            cell.kind = 4;
            cell.level = spec.keyColumn;
            cell.state = 0;
        }
    }

    /**
     * Returns the named style, or "normal" when it is missing and addIfMissing is set, otherwise
     * null. Nothing is added to formats.
     */
    private CellFormat findFormat(String name, boolean addIfMissing)
    {
        CellFormat style = null;

        if (formats.containsKey(name))
            style = formats.get(name);
        else
        {
            if (addIfMissing)
                style = formats.get("normal");
        }
        return style;
    }

	/**
	 * Builds every combination of the values of the given items. Each result is in the same
	 * order as the input list of report items.
	 * @param position The data row that fixed values are taken from
	 * @param items A set of fields
	 * @return A list of all the possible combinations
	 */
	private List<List<RowValue>> buildCombinations(int position, List<ReportItem> items) {
		// Each combination holds one value per item, in item order.
		List<List<RowValue>> cardinality = new ArrayList<List<RowValue>>();
		int multiplier = 1;
		// Get the cardinality of each item
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).itemType == 62 && items.get(i).groupState.values.size() > 0) {
				multiplier *= items.get(i).groupState.activeCount;
			} else if (items.get(i).itemType == 71 || (items.get(i).itemType == 22 && items.get(i).customType == 112)) {
				multiplier *= Math.max(1, items.get(i).filterItems.size() + ((items.get(i).otherGroupValue != null && !items.get(i).otherGroupValue.equals("")) ? 1: 0));
			}
		}
		// An item with no active entries makes the product zero, so no combination can exist.
		if (multiplier == 0) {
			return cardinality;
		}
		// Create the empty combinations
		for (int i=0; i<multiplier; i++) {
			List<RowValue> rowList = new ArrayList<RowValue>();
			for (int j=0; j<items.size(); j++) {
				rowList.add(null);
			}
			cardinality.add(rowList);
		}
		if (cacheInfo == null) {
			for (int i=0; i<items.size(); i++) {
				int combinations = 0;
				if (items.size() > i + 1) {
					for (int j=i+1; j<items.size(); j++) {
						if (j == i + 1) {
							combinations = items.get(j).groupState.size();
						} else {
							combinations *= items.get(j).groupState.size();
						}
					}
				} else {
					combinations = 1;
				}
				if (layoutMode == 1 && columnSpecs.size() > 0) {
					int total = combinations * columnSpecs.size();
				}
			}
		} else {
			// With no data rows the combinations are returned with every slot still null.
			if (cacheInfo.getItems() == null || cacheInfo.getItems().size() == 0) {
				return cardinality;
			}
			// Generate each combination
			boolean addRecord = false;
			List<Integer> filterPositions = new ArrayList<Integer>();
			int multiple = 1;
			for (int i=0; i<items.size(); i++) {
				ReportItem ritem = items.get(i);
				if (ritem.itemType == 62 && ritem.groupState.values.size() > 0) {
					// Column Input
					List<String> tempList = new ArrayList<String>();
					for (int j=0; j<ritem.groupState.size(); j++) {
						GroupValue colItem = ritem.groupState.get(j);
						if (colItem != null && colItem.selected ) {
							tempList.add(colItem.value);
						}
					}
					if (tempList.size() == 0) {
						return cardinality;
					}
					// Add each item with the correct multiple
					int mod = (cardinality.size() / multiple);
					for (int j=0; j<cardinality.size(); j++) {
						// The combinations form a mixed-radix count in which earlier items change
						// slowest. With 6 combinations and a first item of 2 values, mod is 6 and
						// j*2/6 gives 0,0,0,1,1,1. A second item of 3 values then has multiple 2
						// and mod 3, and cycles 0,1,2,0,1,2.
						String ins1 = tempList.get((int)Math.floor((j * tempList.size()) / mod) % tempList.size());
						RowValue lval = new RowValue(ritem);
						lval.text = ins1;
						cardinality.get(j).set(i, lval);
					}
					// The step uses activeCount, the figure the combination count was multiplied
					// by, so later items only cycle evenly when it equals the number of selected
					// table entries.
					multiple = multiple * ritem.groupState.activeCount;
				} else if (cacheInfo.precomputed == false && (ritem.itemType == 71 || (ritem.itemType == 22 && ritem.customType == 112 ))) {
					// Field field
					List<String> tempList = new ArrayList<String>();
					int listSize = ritem.filterItems.size();
					addRecord = true;
					filterPositions.add(i);
					if (ritem.otherGroupValue != null && !ritem.otherGroupValue.equals("")) {
						listSize = listSize + 1;
					}
					for (int j=0; j<ritem.filterItems.size(); j++) {
						tempList.add(ritem.filterItems.get(j).value);
					}

					// Add the blank value at the end
					if (ritem.otherGroupValue != null && !ritem.otherGroupValue.equals("")) {
						tempList.add(ritem.otherGroupValue);
					}

					// Add each item with the correct multiple
					int mod = (cardinality.size() / multiple);
					for (int j=0; j<cardinality.size(); j++) {
						RowValue lval = new RowValue(ritem);
						// Positions past the filter items land on the blank label appended last.
						// Those combinations keep a null filterItem, so hasConflict compares their
						// text instead.
						int pos = (int)Math.floor((j * tempList.size()) / mod) % tempList.size();
						if (ritem.filterItems.size() > pos) {
							lval.filterItem = ritem.filterItems.get(pos);
						}
						lval.text = tempList.get(pos);
						cardinality.get(j).set(i, lval);
					}
					multiple = multiple * tempList.size();
				} else if (cacheInfo.precomputed == false && (ritem.itemType == 22 && ritem.customType == 113)) {
					// Text field
					if (ritem.selectedIndexes.size() > 0)  {
						RowValue lval = cacheInfo.getItems().get(position).get(ritem.selectedIndexes.get(0));
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, lval);
						}
						multiple = multiple * 1;
					} else if (ritem.fieldItems.size() > 0) {
						for (int j=0; j<cardinality.size(); j++) {
							if (ritem.fieldItems.get(0).selectedIndexes.size() > 0) {
								cardinality.get(j).set(i, cacheInfo.getItems().get(position).get(ritem.fieldItems.get(0).selectedIndexes.get(0)));
							}
						}
					}
					multiple = multiple * 1;
				} else if (cacheInfo.precomputed == false && (ritem.itemType == 22 && ritem.customType == 114 )) {
					// Number field
					if (ritem.selectedIndexes.size() > 0)  {
						for (int j=0; j<cardinality.size(); j++) {
							RowValue val = cacheInfo.getItems().get(position).get(ritem.selectedIndexes.get(0));
							if (ritem.convertValues) {
								val = ritem.resolveCellWith(val, true, true);
							}
							// Each combination gets its own copy here, while the text and other
							// branches share one value object across all combinations.
							cardinality.get(j).set(i, RowValue.copy(val));
						}
					} else if (ritem.fieldItems.size() > 0) {
						for (int j=0; j<cardinality.size(); j++) {
							if (ritem.fieldItems.get(0).selectedIndexes.size() > 0) {
								RowValue val = cacheInfo.getItems().get(position).get(ritem.fieldItems.get(0).selectedIndexes.get(0));
								cardinality.get(j).set(i, RowValue.copy(val));
							}
						}
					}
					multiple = multiple * 1;
				} else if (ritem.itemType == 22 && ritem.customType == 115) {
					if (ritem.selectedIndexes.size() > 1)  {
						// Datetime field
						RowValue dateItem = RowValue.copy(cacheInfo.getItems().get(position).get(ritem.selectedIndexes.get(0)));
						RowValue timeItem = cacheInfo.getItems().get(position).get(ritem.selectedIndexes.get(1));
						// Date and time are joined with ';' here, and filterRowIndices cuts the
						// search key back at the first ';'.
						dateItem.text = dateItem.text + ";" + timeItem.text;
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, dateItem);
						}
					}
					multiple = multiple * 1;
				} else {
					if (ritem.selectedIndexes.size() > 0)  {
						RowValue lval = cacheInfo.getItems().get(position).get(ritem.selectedIndexes.get(0));
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, lval);
						}
						multiple = multiple * 1;
					} else {
						for (int j=0; j<cardinality.size(); j++) {
							cardinality.get(j).set(i, new RowValue(null));
						}
						multiple = multiple * 1;
					}
				}
			}

			// filter records that don't match
			if (addRecord == true) {
				// Walks backwards so removals do not shift the entries still to be checked.
				for (int i=cardinality.size()-1; i>=0; i--) {
					// check if the item has a match, if not, remove it
					if (hasConflict(cardinality.get(i), filterPositions)) {
						cardinality.remove(i);
					}
				}
			}
		}
		return cardinality;
	}

	/**
	 * Checks the values at the given positions against the values of their linked items
	 * @param item The combination of values
	 * @param filterPositions The positions of the field values in the combination
	 */
	private boolean hasConflict(List<RowValue> item, List<Integer> filterPositions) {
		boolean conflict = false;
		for (int i=0; i<filterPositions.size(); i++) {
			int position = filterPositions.get(i);
			// find the FilterItem of the value at this position
			ReportItem ritem = item.get(position).item;
			com.velradex.pivot.FilterItem filterItem = null;
			for (int j=0; j<ritem.filterItems.size(); j++) {
				String key1 = ritem.filterItems.get(j).value + "_" + ritem.filterItems.get(j).key;
				String key2 = item.get(position).text;
				if (item.get(position).filterItem != null) {
					key2 = item.get(position).filterItem.value + "_" + item.get(position).filterItem.key;
				}
				// The combination value is keyed by value and key when it carries a filter item,
				// otherwise by its text, so the blank label matches no filter item.
				if (key1.equals(key2)) {
					filterItem = ritem.filterItems.get(j);
					break;
				}
			}
			boolean hasLabel = (ritem.otherGroupValue != null && !ritem.otherGroupValue.equals("") ? true : false);
			boolean hasBlankMatch = (hasLabel == true && ritem.otherGroupValue.equals(item.get(position).text));
			boolean hasMatch = false;
			if (!hasBlankMatch) {
				// Look for values of the linked item in the combination
				for (int j=0; j<item.size(); j++) {
					if (j != position && item.get(j).item != null) {
						if (item.get(j).item.getName().equals(ritem.fieldItems.get(0).getName())) {
							hasMatch = true;
							RowValue val = item.get(j);
							// A value of the linked item that the filter item excludes counts as a
							// conflict, and buildCombinations then drops the combination.
							boolean matchFound = filterItem.excludes(val.text, val.rawValue);
							if (matchFound) {
								conflict = true;
								break;
							}
						}
					}
				}
				// When the combination holds no value of the linked item, nothing can conflict.
				if (hasMatch == false) {
					conflict = false;
				}
				if (conflict) {
					break;
				}
			}
		}
		return conflict;
	}

	/**
	 * Collects the row keys of the selected options of the given items
	 * @param rowcombo The combination of values
	 * @param table1 The report items of the combination
	 * @return The row keys, or null if no item selects all
	 */
	private HashMap<Integer, Integer> collectKeyMap(List<RowValue> rowcombo, List<ReportItem> table1) {
		// Stays null unless some item selects all or is linked to one that does.
		HashMap<Integer, Integer> keyMap = null;
		for (int i=0; i<table1.size(); i++) {
			if (table1.get(i).selectAll) {
				if (keyMap == null) {
					keyMap = new HashMap<Integer, Integer>();
				}
				for (int j=0; j<rowcombo.size(); j++) {
					for (int k=0; k<table1.get(i).groupState.values.size(); k++) {
						if (table1.get(i).groupState.values.get(k).selected) {
							if (rowcombo.get(j).text.equals(table1.get(i).groupState.values.get(k).value)) {
								for (int m=0; m<table1.get(i).groupState.values.get(k).rowKeys.size(); m++) {
									// The map is used as a set of row keys, and the stored value
									// is always 1.
									keyMap.put(table1.get(i).groupState.values.get(k).rowKeys.get(m), 1);
								}
							}
						}
					}
				}
			} else if ((table1.get(i).itemType == 71 || table1.get(i).itemType == 22 || table1.get(i).itemType == 112) && table1.get(i).customType == 112 && table1.get(i).fieldItems.get(0).selectAll) {
				ReportItem lookupItem = table1.get(i).fieldItems.get(0);
				boolean matchFound = false;
				for (int r1=0; r1<table1.size(); r1++) {
					if (r1 != i && table1.get(r1).selectAll) {
						if (table1.get(r1).getName().equals(lookupItem.getName())) {
							matchFound = true;
							break;
						}
					}
				}
				// Skipped when the linked item is itself in the list with select-all, since the
				// first branch already adds its row keys.
				if (matchFound != true) {
					List<com.velradex.pivot.FilterItem> filterList = table1.get(i).filterItems;
					if (keyMap == null) {
						keyMap = new HashMap<Integer, Integer>();
					}
					for (int j=0; j<rowcombo.size(); j++) {
						for (int k=0; k<filterList.size(); k++) {
							if (filterList.get(k).value.equals(rowcombo.get(j).text)) {
								for (int m=0; m<lookupItem.groupState.values.size(); m++) {
									if (lookupItem.groupState.values.get(m).selected) {
										// Only options the filter item does not exclude add their
										// rows.
										if (!filterList.get(k).excludes(lookupItem.groupState.values.get(m).value, lookupItem.groupState.values.get(m).value)) {
											// Row keys are looked up once and kept on the option,
											// so later calls reuse them. The lookup tries the
											// option code, then the item key, then the option
											// value with spaces removed, and stores only the first
											// hit.
											if (lookupItem.groupState.values.get(m).rowKeys == null) {
												lookupItem.groupState.values.get(m).rowKeys = new ArrayList<Integer>();
												String andKey = lookupItem.groupState.values.get(m).value;
												String orKey = lookupItem.groupState.values.get(m).code;
												if (andKey != null) {
													andKey = andKey.replaceAll(" ", "");
												}
												if (!orKey.equals("") && cacheInfo.keyIndex.containsKey(orKey)) {
													lookupItem.groupState.values.get(m).rowKeys.add(cacheInfo.keyIndex.get(orKey));
												} else if (cacheInfo.keyIndex.containsKey(lookupItem.getItemKey())) {
													lookupItem.groupState.values.get(m).rowKeys.add(cacheInfo.keyIndex.get(lookupItem.getItemKey()));
												} else if (cacheInfo.keyIndex.containsKey(andKey)) {
													lookupItem.groupState.values.get(m).rowKeys.add(cacheInfo.keyIndex.get(andKey));
												}
											}
											for (int p=0; p<lookupItem.groupState.values.get(m).rowKeys.size(); p++) {
												keyMap.put(lookupItem.groupState.values.get(m).rowKeys.get(p), 1);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return keyMap;
	}

	/**
	 * Finds the data rows that match the specified values in items
	 * @param rows1 The output cells
	 * @param item The combination of values
	 * @param table1 The report items of the combination
	 * @param commonRows The rows to start from when searching from a filter
	 * @param keyMap The row keys that the result must have when commonRows is given
	 * @param partialRows The rows that the result must be among
	 * @param isFromFilter Whether the search comes from a filter
	 * @return The matching row positions
	 */
	private List<Integer> filterRowIndices(List<List<GridCell>> rows1, List<RowValue> item, List<ReportItem> table1, List<Integer> commonRows, Map<Integer, Integer> keyMap, List<Integer> partialRows, boolean isFromFilter) {
		if (item.size() == 0) {
			return new ArrayList<Integer>();
		}
		ReportItem lastItem = null;
		SearchResult matchedSearch = null;
		// Use the smallest search result
		for (int i=0; i<item.size(); i++) {
			lastItem = table1.get(i);
			String key = "";
			if(item.get(i) != null && item.get(i).filterItem != null)
				key = item.get(i).filterItem.value + "_" + item.get(i).filterItem.key;
			else if(item.get(i) != null)
				key = lastItem.viewMode == 2 ? item.get(i).rawValue : item.get(i).text;

			// A joined date and time is searched by its date part only.
			if (lastItem.itemType == 22 && lastItem.customType == 115 && key.indexOf(";") > -1) {
				key = key.substring(0, key.indexOf(";"));
			}

			SearchResult found = getSourceTable(lastItem).find(key);
			if (found != null && (matchedSearch == null || (matchedSearch != null && matchedSearch.count() > found.count()))) {
				matchedSearch = found;
			}
		}

		// includeAll starts from the last item of the combination only, and the loop below can
		// still turn it on.
		boolean includeAll = lastItem.selectAll;
		if (!includeAll && (lastItem.itemType == 22 || lastItem.itemType == 71) && lastItem.fieldItems.size() > 0) {
			includeAll = lastItem.fieldItems.get(0).selectAll;
		}
		// Without a filter, a select-all or a non-empty search there is nothing to match.
		if (isFromFilter || includeAll || (matchedSearch != null && matchedSearch.count() > 0)) {
			// continue
		} else {
			return new ArrayList<Integer>();
		}
		if (matchedSearch == null && lastItem.itemType == 62) {
			// not valid
			return new ArrayList<Integer>();
		}
		int dataLength = cacheInfo.getItems().size();

		List<Integer> values = null;
		boolean fromCommon = false;
		boolean fromPartial = false;
		if (!includeAll) {
			if (!isFromFilter) {
				values = new ArrayList<Integer>(matchedSearch.count());
				values = matchedSearch.getRows();
			} else {
				values = new ArrayList<Integer>();
				// From a filter, the start is the smaller of partialRows and commonRows.
				// commonRows must be non-null here, and the other list is applied below.
				if (partialRows != null && partialRows.size() < commonRows.size()) {
					fromPartial = true;
					for (int j=0; j<partialRows.size(); j++) {
						values.add(partialRows.get(j));
					}
				} else {
					fromCommon = true;
					for (int j=0; j<commonRows.size(); j++) {
						values.add(commonRows.get(j));
					}
				}
			}
		} else {
			values = new ArrayList<Integer>();
			for (int j=0; j<dataLength; j++) {
				values.add(j);
			}
		}

		// keyMap must be non-null whenever commonRows is given and the start was not commonRows.
		if (commonRows != null && !fromCommon) {
			for (int j=values.size()-1; j>=0; j--) {
				if (!keyMap.containsKey(values.get(j))) {
					values.remove(j);
					if (values.size() == 0) {
						return values;
					}
				}
			}
		}

		if (partialRows != null && !fromPartial) {
			// Maps the partial rows for constant-time membership checks.
			HashMap<Integer, Integer> positionMap = new HashMap<Integer, Integer>();
			for (int j=0; j<partialRows.size(); j++) {
				positionMap.put(partialRows.get(j), j);
			}
			for (int j=values.size()-1; j>=0; j--) {
				if (!positionMap.containsKey(values.get(j))) {
					values.remove(j);
				}
			}
			if (values.size() == 0) {
				return values;
			}
		}

		// search for matches to the other items
		for (int i=0; i<table1.size(); i++) {
			ReportItem ritem = table1.get(i);
			GroupState srcTable = getSourceTable(ritem);
			// Once any item selects or matches all, includeAll stays on for every later item.
			if (includeAll == false && ritem.selectAll){
				includeAll = true;
			}
			if (includeAll == false && ritem.matchAll) {
				includeAll = true;
			}
			String key = "";
			if(item.get(i).filterItem != null) {
				key = item.get(i).filterItem.value + "_" + item.get(i).filterItem.key;
			} else {
				key = ritem.viewMode == 2 ? item.get(i).rawValue : item.get(i).text;
				if (ritem.itemType == 22 && ritem.customType == 115 && key.indexOf(";") > -1) {
					key = key.substring(0, key.indexOf(";"));
				}
			}

			SearchResult matchedItem = srcTable.find(key);
			// Outside a filter, an item whose value is absent from its table empties the result
			// unless all rows are included.
			if (!isFromFilter && includeAll == false && (matchedItem == null || matchedItem.count() == 0)) {
				return new ArrayList<Integer>();
			}
			for (int j=values.size()-1; j >= 0; j--) {
				if (item.get(i) == null) {
					values.remove(j);
				} else if (!this.matchesConditions(values.get(j))) {
					// the conditions no longer match
					values.remove(j);
				} else if ((includeAll == false || (!ritem.selectAll && matchedItem != null)) && !isFromFilter && !srcTable.contains(key, values.get(j))) {
					// the column does not contain the search value
					values.remove(j);
				}
				if (values.size() == 0) {
					break;
				}
			}
			if (values.size() == 0) {
				break;
			}
		}

		// Rows without an alias are dropped and the rest are replaced by their alias, so returned
		// positions may differ from data positions.
		if (cacheInfo.rowAliases != null && values.size() > 0) {
			Map<Integer, Integer> aliasTable1 = cacheInfo.rowAliases;
			// Perform an alias substitution if appropriate
			for (int j=values.size() -1; j>=0;  j--) {
				if (aliasTable1.containsKey(values.get(j))) {
					values.set(j, aliasTable1.get(values.get(j)));
				} else {
					values.remove(j);
				}
			}
		}

		return values;
	}

	private GroupState getSourceTable(ReportItem item) {
		GroupState table = item.groupState;
		// Unconverted number values are searched in the table of their source item
		if (!cacheInfo.precomputed && !item.convertValues && item.itemType == 22 && item.customType == 114 && item.fieldItems != null && item.fieldItems.size() > 0)  {
			table = item.fieldItems.get(0).groupState;
		}
		return table;
	}

	public List<ColumnStats> getRows() {
		return levels;
	}

	public String toText() {
		StringBuilder buffer = new StringBuilder();
		if (levels != null) {
			for (int i=0; i<levels.size(); i++) {
				if (levels.get(i) != null) {
					buffer.append(levels.get(i).toText());
				}
			}
		}
		return buffer.toString();
	}

	private void rebuildRows() {
		if (cells.size() > 0 && cells.get(0).size() > 0) {
			levels = new ArrayList<ColumnStats>();

			// One level per data column, counted from the width of the first row. Every later row
			// must be at least as wide.
			for (int j=0; j<(cells.get(0).size()-firstDataColumn); j++) {
				ColumnStats groupLevel = new ColumnStats(exactArithmetic);
				groupLevel.setIndex(j);
				levels.add(groupLevel);
			}
			int count = 0;
			NumericValue nval;
			for (int i=firstRow; i<cells.size(); i++) {
				count = 0;
				for (int j=firstDataColumn; j<cells.get(0).size(); j++) {
					if (cells.get(i).get(j) != null) {
						if (!cells.get(i).get(j).getDisplayText().equals("")) {
							nval = NumericValue.parse(exactArithmetic, cells.get(i).get(j).getDisplayText());
						} else {
							nval = NumericValue.NONE;
						}
						if (!NumericValue.isError(nval)) {
							if (levels.get(count).started == false) {
								levels.get(count).started = true;
								levels.get(count).setTotal(nval);
								levels.get(count).setLow(nval);
								levels.get(count).setHigh(nval);
								// count starts at 0 for the first value and grows by one per later
								// value, so it ends one below values.size(). Three values give a
								// count of 2.
								levels.get(count).setCount(0);
								levels.get(count).values.add(nval);
							} else {
								levels.get(count).setTotal(NumericValue.add(levels.get(count).getTotal(), nval));
								levels.get(count).setLow(NumericValue.min(nval, levels.get(count).getLow()));
								levels.get(count).setHigh(NumericValue.max(nval, levels.get(count).getHigh()));
								levels.get(count).setCount(levels.get(count).getCount() + 1);
								levels.get(count).values.add(nval);
							}
						}
					}
					count ++;
				}
			}
		}
	}

	private boolean matchesConditions(int position) {
		String leftVal = null;
		String rightVal;
		String[] leftItem;
		NumericValue leftVal2 = NumericValue.NONE;
		NumericValue rightVal2 = NumericValue.NONE;
		boolean matchResult = true;
		if (rowFilters != null && rowFilters.size() > 0) {
			// first check the conditions still match
			if (cacheInfo.getItems().size() <= position) {
				return false;
			}
			List<RowValue> row = cacheInfo.getItems().get(position);
			for (int j=0; j<rowFilters.size(); j++) {
				ResultFilter item = rowFilters.get(j);
				if (item.active == false) {
					continue;
				} else if (item.operator.equals("TREE")) {
					// match if the value is not found in the right side
					if (item.firstValues == null || item.firstValues.get(0).intValue() < 0) {
						continue;
					}
					for (int m=0; m<item.firstValues.size(); m++) {
						if (m == 0) {
							leftVal = row.get(item.firstValues.get(m)).text;
						} else {
							leftVal = leftVal + item.separator + row.get(item.firstValues.get(m)).text;
						}
					}
					rightVal = "";
					for (int m=0; m<item.treeValues.size(); m++) {
						// Every tree value, the last included, is followed by ';'. Values "a" and
						// "b" give "a;b;".
						rightVal = rightVal + item.treeValues.get(m) + ";";
					}
				} else  {
					leftVal = row.get(item.selected.get(0).intValue()).text;
					if(item.fields.size() > 0 && item.fields.get(0).itemType == 22)
					{
						leftItem = item.fields.get(0).resolveLabels(leftVal, false);
						leftVal = leftItem[0];
					}
					rightVal = item.values;
					leftVal2 = NumericValue.parse(exactArithmetic, leftVal);
					rightVal2 = NumericValue.parse(exactArithmetic, rightVal);
				}
				if (item.operator.equals("GTE") || item.operator.equals("GT") || item.operator.equals("LTE") || item.operator.equals("LT")) {
					// Numeric field
					if (leftVal2 == NumericValue.NONE || rightVal2 == NumericValue.NONE) {
						// Not comparable; the previous result stays
					} else if (item.operator.equals("GTE")) {
						matchResult = NumericValue.greaterOrEqual(leftVal2, rightVal2);
					} else if (item.operator.equals("GT")) {
						matchResult = NumericValue.greaterThan(leftVal2, rightVal2);
					} else if (item.operator.equals("LTE")) {
						matchResult = NumericValue.lessOrEqual(leftVal2, rightVal2);
					} else if (item.operator.equals("LT")) {
						matchResult = NumericValue.lessThan(leftVal2, rightVal2);
					}
				} else if (item.operator.equals("LIKE")) {
					matchResult = leftVal.indexOf(rightVal)>-1;
				} else if (item.operator.equals("IN")) {
					// Appending ';' lets the last entry match too. Right "a;b" becomes "a;b;",
					// which contains "b;".
					matchResult = (rightVal + ";").indexOf(leftVal + ";") > -1;
				} else if (item.operator.equals("EQUAL")) {
					matchResult = leftVal.equals(rightVal);
				} else if (item.operator.equals("BETWEEN")) {
					// The bounds are the two values, both included.
					String[] bounds = rightVal.split(Pattern.quote(item.separator));
					matchResult = bounds.length > 1 && NumericValue.greaterOrEqual(leftVal2, NumericValue.parse(exactArithmetic, bounds[0]))
							&& NumericValue.lessOrEqual(leftVal2, NumericValue.parse(exactArithmetic, bounds[1]));
				} else if (item.operator.equals("TREE")) {
					// TREE passes only when the joined left value followed by ';' does not occur
					// in the tree values.
					matchResult = rightVal.indexOf(leftVal + ";") > -1 ? false : true;
				}

				// The first failing enabled condition decides, and disabled ones are skipped.
				if (!matchResult) {
					return matchResult;
				}
			}
		} else {
			matchResult = true;
		}
		return matchResult;
	}

	private void fillColumnMap(FieldOption column, int index) {
		HashMap<String, NumericValue> columnMap = new HashMap<String, NumericValue>();
		column.totals.put(index , columnMap);
		// Get the key
		String key = null;
		NumericValue units;
		for (int i=firstRow; i<cells.size(); i++) {
			List<GridCell> row = cells.get(i);
			// The key joins the text of the columns before firstDataColumn-1 without a separator.
			// With firstDataColumn of 1 or less it stays null, and all rows sum under the null key,
			// which HashMap accepts.
			for (int j=0; j<firstDataColumn-1; j++) {
				if (j == 0) {
					key =  row.get(j).text;
				} else {
					key = key +  row.get(j).text;
				}
			}
			if (row.get(index).text.equals("")) {
				units = NumericValue.empty(exactArithmetic);
			} else {
				units = NumericValue.parse(exactArithmetic, row.get(index).text);
			}
			// Blank and unparsable cells both count as an empty value.
			if (NumericValue.isError(units)) {
				units = NumericValue.empty(exactArithmetic);
			}
			// Rows sharing a key are summed into one entry.
			if (columnMap.containsKey(key)) {
				columnMap.put(key, NumericValue.add(columnMap.get(key), units));
			} else {
				columnMap.put(key, units);
			}
		}
	}

	/**
	 * Aligns the columns with the given column set. A blank cell is inserted for each column of the set
	 * that the table does not have.
	 * @param params
	 */
	public void alignColumns(ExecuteParams params) {
		// Runs only in mode 5, and only when the data column count differs from the set.
		if (params != null && params.mode == 5 && params.columnCount() != this.columnCount-this.firstDataColumn) {
			List<String> columnSet = params.getColumns();

			// Map out the column set
			Map<String, Integer> columns = new HashMap<>();
			// The key of a column is its header cells from row 0 to firstRow-1, each as
			// text_level_kind, joined by ':'. A header "Q1" at level 1 of kind 2 gives "Q1_1_2".
			// Walking from the right means the leftmost column wins when keys repeat.
			for (int p=this.columnCount-1; p>=this.firstDataColumn; p--) {
				String key = null;
				for (int m=0; m<this.firstRow; m++) {
					GridCell cell = this.cells.get(m).get(p);
					String keyPart = cell.text + "_" + cell.level + "_" + cell.kind;
					key = m == 0 ? keyPart : key + ":" + keyPart;
				}
				columns.put(key,  p);
			}
			// Re-align the cells
			for (int i=0; i<this.cells.size(); i++) {
				for (int j=0; j<columnSet.size(); j++) {
					if (!columns.containsKey(columnSet.get(j))) {
						// Add a missing cell
						GridCell cell = new GridCell();
						cell.level = 0;
						cell.kind = 3;
						cell.flags = 0;
						cell.text = "";
						// Missing columns are inserted in set order at their set position after
						// the leading columns, capped at the row end, in header and data rows
						// alike.
						this.cells.get(i).add(Math.min(j+this.firstDataColumn, this.cells.get(i).size()), cell);
					}
				}
			}
			// This equals the row width only when every existing column key is in the set.
			this.columnCount = this.firstDataColumn + columnSet.size();
		}
	}

	//orders cells by their numeric value
	public class CellComparator implements Comparator<GridCell> {
		/**
		 * Compares by parsed numeric value. It returns 0 whenever neither greaterThan nor lessThan
		 * holds.
		 */
		@Override
		public int compare(GridCell first, GridCell second) {
			int result = 0;
			NumericValue left = NumericValue.parse(PivotTable.this.exactArithmetic, first.text);
			NumericValue right = NumericValue.parse(PivotTable.this.exactArithmetic, second.text);
			if(NumericValue.greaterThan(left, right))
				result = 1;
			else if(NumericValue.lessThan(left, right))
				result = -1;
			return result;
		}
	}

	//This section contains class field and definitions only
	class ColumnInsertion {
		/**
		 * Plan for one inserted column: kind 3 for subtotals, kind 2 for index columns. position
		 * and end are indexes in the widened row.
		 */
		public int index;
		public ReportItem item;
		public FieldOption column;
		public int depth;
		public int kind;
		//position information
		public int position; //insert position for indexes and subtotals
		public int end; //formula application end position
		public boolean hidden;
		//measure
		public ReportItem measure;
	}
	

	/*************************************************************************
	 *	computeLayout
	 *
	 *	Create the final structure and data of the pivot table
	 *
	 *************************************************************************/
	public void computeLayout() {

		// Width is taken from row 0, and every row is expected to be as wide.
		int cols = 0;

		if(cells != null && cells.size() > 0)
			cols = cells.get(0).size();

		int count = 0;
		int headerRow = -1;
		//For every row the program has to add total 
		if(cols > 0 && layoutMode == 0) {
			List<ColumnInsertion> totals = new ArrayList<ColumnInsertion>();
			//compute totals
			headerRow = firstRow - trailingRowCount - 1;
			int i = firstDataColumn;
			for(; i < cols; ++i) {
				GridCell cell = cells.get(headerRow).get(i);
				CellReference info = this.resolveRef(cell);
				if(info != null && info.item != null) {
					ReportItem item = info.item;
					// Only these item kinds, or items with an aggregate function, get subtotal
					// columns, one per formula.
					if(item != null && (item.itemType == 17 || item.itemType == 61 || item.itemType == 23 || item.aggrFunction != 0)) {
						int len = item.formulas != null ? item.formulas.size() : 0;
						if(len > 0) {
							for(int j = 0; j < len; ++j) {
								ColumnInsertion info2 = new ColumnInsertion();
								info2.index = j;
								info2.item = item;
								info2.column = item.formulas.get(j);
								//account for hidden columns
								info2.hidden = item.formulas.get(j).pinned;
								//save real position
								info2.position = (i + 1 + count);
								++count;
								
								info2.depth = cell.fieldIndex;
								info2.kind = 3;
								totals.add(info2);
								//cache correction points
								if(item.formulas.get(j).withSubtotals && firstDataColumn > 1 && (item.formulas.get(j).operation.equals("PERCENT_OF_TOTAL") ||
									item.formulas.get(j).operation.equals("CUMUL_PERCENT")))
									fillColumnMap(item.formulas.get(j), i);
							}
						}
					}
				}
			}
			//if we have subtotals we have to update header row also
			if(totals.size() > 0) {
				ColumnInsertion info = null;
				GridCell cell = null;
				int column = 0;
				for(int row = 0; row < cells.size(); ++row) {
					for(int j = 0; j < totals.size(); ++j) {
						info = totals.get(j);
						cell = new GridCell(4, info.position, info.position, null, null, null, null, 0, -1, null, null, false, 0, depth);
						// Header rows show the formula title. Data rows get an empty, hidden cell
						// that the formula pass fills.
						if(row < firstRow) {
							cell.text = info.column.caption;
							cell.marker = 1;
							cell.shown = true;
						}
						else {
							cell.shown = false;
							cell.text = "";
						}
						
						cell.info = info;
						cell.kind = 4;
						cell.fieldIndex = info.column.index;
						cell.groupId = info.depth;		
						//Create a new group/level object if on first row
						if(row == 0) {
							ColumnStats level = new ColumnStats(exactArithmetic);
							level.setPosition(info.position);
							level.subtotalRow = true;
							// The level is created only once, on row 0, at the same offset as the
							// new column.
							levels.add(info.position - firstDataColumn, level);
						}
						
						// Inserts run in the order the totals were planned, which is ascending.
						// Each planned position therefore already accounts for the columns
						// inserted before it.
						cells.get(row).add(info.position, cell);	
					}
				}
				//After we have added subtotals, we have to deal with the case when subtotals appear in
				//between indexes or data cells
				cols = cells.get(0).size();
				i = firstDataColumn;
				for(; i < cols; ++i) {
					//if this is a total cell we have to update upper cells if possible
					if(cells.get(0).get(i).kind == 4) {
						//find the anchor column as the first cell to the left of the subtotal cell
						//that is an index cell with the same field index as this subtotal
						int j = i;
						for(; j >= firstDataColumn; --j) {
							if(cells.get(headerRow).get(j).kind == 3 && cells.get(headerRow).get(j).fieldIndex == cells.get(0).get(i).info.depth) {
								column = j;
								break;
							}
						}
						//for all header rows except the one the totals were taken from
						for(int row = 0; row < firstRow; ++row) {
							if(row != headerRow) {
								//update cell value and span
								cell = cells.get(row).get(column);
								cells.get(row).get(i).text = cell.text;
								cells.get(row).get(i).span = cell.span;
							}
						}
					}
				}
			}
		}

		if(cols > 0 && rowFields2.size() > 0) {
			List<ColumnInsertion> indexes = new ArrayList<ColumnInsertion>();
			//Create data description 
			for(int i = rowFields2.size() - 1; i >= 0; --i) {
				ReportItem item = rowFields2.get(i);
				int factualRow = -1;
				//apply special case for trailing row
				if(trailingRowCount == 0)
					factualRow = ((i - 1) < headerRow) ? (i - 1) : (i - 2);

				int len = item.formulas.size();
				if(len > 0) {
					int offset = 0;
					
					for(int j = firstDataColumn; j < cols; ++j) {
						boolean stop = false;
						//detect the end of a group
						if(factualRow > -1) {
							// A group ends at the last column, or where the boundary row's text
							// differs from the next column. A null text never ends a group.
							if(j == cols - 1) //the last column ends the group
								stop = true;
							else
								stop = (cells.get(factualRow).get(j).text != null && !cells.get(factualRow).get(j).text.equals(cells.get(factualRow).get(j + 1).text));
						}
						else if(j == cols - 1) {
							stop = true;
						}

						if(stop == true) {
							if(layoutMode == 0) {
								int end = j;
								//if the first header field is a leading one we need
								//to adjust end marker inorder to skip leading cells
								FieldOption link = item.formulas.get(0);
								// A leading index goes before its group. Scanning back from j, end
								// becomes the first column whose left neighbour's text differs
								// from column j's. If there is none, firstDataColumn - 1 places it at
								// the first data column.
								if(link.leading) {
									end = firstDataColumn - 1;
									for(int k = j; k >= firstDataColumn; --k) {
										if(factualRow > -1 && k > 0 && cells.get(factualRow).get(k).text != null && !cells.get(factualRow).get(j).text.equals(cells.get(factualRow).get(k - 1).text)) {
											end = k;
											break;
										}
									}
								}
								// One index column is planned per measure, all after the same
								// group. offset counts the columns already planned for this field,
								// so a group ending at 5 with two measures gets positions 6 and 7.
								for(int k = 0; k < measures.size(); ++k) {
									ColumnInsertion info = new ColumnInsertion();
									info.index = j;
									info.item = item;
									info.column = item.formulas.get(0);
									info.position = j + offset + 1; //this is initial insert position for hierarchies
									info.end = end + offset + 1; //last position for data related items
									info.kind = 2;
									info.measure = measures.get(k);
									// The measure number also serves as the group id. It is
									// matched against cell fieldIndex when data cells are
									// aggregated.
									info.depth = k; 
									indexes.add(info);
									++offset;
								}
							}
							else {
								ColumnInsertion info = new ColumnInsertion();
								info.index = j;
								info.item = item;
								info.column = item.formulas.get(0);
								info.position = j + offset + 1; //this is initial insert position for hierarchies
								info.end = j + offset + 1; //last position for data related items
								info.kind = 2;
								info.measure = null;
								info.depth = -1; //not needed in this case
								indexes.add(info);
								++offset;
							}
						}
					}
				}
			}
			//Now add indexes to the main map of cells
			if(indexes.size() > 0) {
				ColumnInsertion info = null;
				GridCell cell = null;
				int lastDataColumn = labelColumnCount - trailingRowCount - 1;
				for(int row = 0; row < cells.size(); ++row) {
					for(int j = 0; j < indexes.size(); ++j) {
						info = indexes.get(j);
						cell = new GridCell(4, info.position, info.position, null, null, null, null, 0, -1, null, null, false, 0, depth);

						if(row < firstRow) {
							if(row == headerRow && (layoutMode == 0)) {
								// Only layoutMode 0 sets a measure, so only there does the header
								// row show the measure title.
								cell.text = info.measure.getDisplayName();
							}
							else
								cell.text = info.column.caption;
							cell.marker = 1;
							cell.shown = true;
						}
						else
							cell.shown = false;

						cell.info = info;
						cell.fieldIndex = info.column.index;
						//this line assigns subtotal group as a group
						cell.groupId = info.depth;
						// In layoutMode 1, index cells take the group id of the last data column.
						// A negative lastDataColumn keeps 0.
						if(layoutMode == 1) {
							cell.groupId = 0;
							//assign it as a group id of the last data column
							if(columnFields.size() > 0 && lastDataColumn > -1) {
								cell.groupId = cells.get(row).get(lastDataColumn).fieldIndex;
							}
						}

						// Index columns are inserted at end, not at position. Their level still
						// goes at position.
						cells.get(row).add(info.end, cell);
						//create group objects while we add indexes
						if(row == 0) {
							ColumnStats level = new ColumnStats(exactArithmetic);
							level.setPosition(info.position);
							level.subtotalRow = true;
							levels.add(info.position - firstDataColumn, level);
						}
					}
				}
				cols = cells.get(0).size();
			}
		}

		String formula = null;
		//Then compute the formula values using the final structure
		int anchor = headerRow > -1 ? headerRow : 0;
		// Prints up to seven fraction digits with no grouping and no trailing zeros: 0.25 prints
		// as "0.25", 3.0 as "3".
		DecimalFormat decf = new DecimalFormat("###.#######");

		//cache of row totals for horizontal cumulative percent calculations
		List<NumericValue> totals = new ArrayList<NumericValue>();
		for(int i = firstDataColumn; i < cols; ++i) {
			CellReference info = resolveRef(cells.get(anchor).get(i));

			// Only inserted columns (kind 4), or columns whose item has an active formula, are
			// computed. All others are skipped.
			if(!((cells.get(0).get(i).kind != 4) && ((info.item == null || (info.item != null && null == info.item.findActiveFormula()))))) {
				// Index columns (kind 2) aggregate the data cells of their group in each data row.
				if(info.insertion != null && (null != info.insertion.column) && (info.insertion.kind == 2)) {
					for(int j = firstRow; j < cells.size(); ++j) {
						List<GridCell> row = cells.get(j);
						NumericValue total = NumericValue.zero(exactArithmetic);
						int nCount = 0;
						NumericValue maxValue = NumericValue.EMPTY;
						NumericValue minValue = NumericValue.EMPTY;

						NumericValue val = null;
						// A leading index scans right and a trailing one scans left. Both stop at
						// the next index column for the same field and measure.
						if(info.insertion.column.leading) {
							for(int k = i + 1; k < cols; ++k) {
								if((cells.get(0).get(k).kind == 4) && info.insertion.column.fieldName.equals(cells.get(0).get(k).info.column.fieldName)) {
									if((null != cells.get(0).get(k).info.measure) && cells.get(0).get(k).info.measure.uid.equals(info.insertion.measure.uid))
										break;
								}
								else {
									// When a measure is set, only kind 3 cells whose fieldIndex
									// equals the measure number are counted.
									if(info.insertion.measure != null && (!(info.insertion.measure != null && info.insertion.depth == row.get(k).fieldIndex && row.get(k).kind == 3)))
										continue;
									if(null == row.get(k) || null == row.get(k).getText() || row.get(k).getText().equals(""))
										continue;
									val = NumericValue.parse(exactArithmetic, row.get(k).getText());
									if(NumericValue.isNull(val))
										continue;
									total = NumericValue.add(total, val);
									// The first parsable value seeds both min and max.
									if(NumericValue.isNull(minValue)) {
										minValue = maxValue = val;
									}
									minValue = NumericValue.min(minValue, val);
									maxValue = NumericValue.max(maxValue, val);
									++nCount;
								}
							}
						}
						else {
							for(int k = i - 1; k >= firstDataColumn; --k) {
								if((cells.get(0).get(k).kind == 4) && info.insertion.column.fieldName.equals(cells.get(0).get(k).info.column.fieldName)) {
									if((null != cells.get(0).get(k).info.measure) && cells.get(0).get(k).info.measure.uid.equals(info.insertion.measure.uid))
										break;
								}
								else {
									if(info.insertion.measure != null && (!(info.insertion.measure != null && info.insertion.depth == row.get(k).fieldIndex && row.get(k).kind == 3)))
										continue;
									if(null == row.get(k) || null == row.get(k).getText() || row.get(k).getText().equals(""))
										continue;
									val = NumericValue.parse(exactArithmetic, row.get(k).getText());
									if(NumericValue.isNull(val))
										continue;
									total = NumericValue.add(total, val);
									if(NumericValue.isNull(minValue)) {
										minValue = maxValue = val;
									}
									minValue = NumericValue.min(minValue, val);
									maxValue = NumericValue.max(maxValue, val);
									++nCount;
								}
							}
						}
						// For values 2, 4 and 9, the result is 5 for AVG, 9 for MAX, 2 for MIN and
						// 15 for any other operation.
						if(info.insertion.column.operation.equals("AVG") || info.insertion.column.operation.equals("AVERAGE")) {
							total = NumericValue.divide(total, new NumericValue(exactArithmetic, nCount));
							formula = decf.format(total.toNumber());
						}
						else if(info.insertion.column.operation.equals("MAX"))
							formula = decf.format(maxValue.toNumber());
						else if(info.insertion.column.operation.equals("MIN"))
							formula = decf.format(minValue.toNumber());
						else {
							formula = decf.format(total.toNumber());
						}

						if(null == formula)
							formula = "";
						cells.get(j).get(i).text = formula;
					}
				}
				else if (info.insertion != null && info.insertion.column != null || info.item != null && info.item.findActiveFormula() != null) {
					FieldOption link = null;
					boolean bIndex = false;
					if(info.insertion != null && info.insertion.column != null)
						link = info.insertion.column;
					else {
						bIndex = true;
						link = info.item.findActiveFormula();
					}
					int parentRow = -1;
					List<GridCell> parentCells = null;
					String sindex = null;
					NumericValue total = null;
					int index = -1;
					//find the index column for this data column
					if(cells.size() > firstRow) {
						List<GridCell> headers = cells.get(firstRow);
						if(!bIndex) {
							int k = i;
							for(; k > -1; --k) {
								if(headers.get(k).kind == 3 && headers.get(k).fieldIndex == info.insertion.depth) {
									index = k;
									break;
								}
							}
						}
						else
							index = i;
					}
					//RANK needs the rows sorted first
					if(link.operation.equals("RANK")) {
						List<GridCell> pre = new ArrayList<GridCell>();
						for(int j = firstRow; j < cells.size(); ++j) {
							GridCell cell = cells.get(j).get(index);
							// Ranks are cleared first so every data cell of the source column is
							// re-ranked.
							cell.rank = -1;
							pre.add(cell);
						}
						//perform the sort first
						Collections.sort(pre, new CellComparator());
						int ranker = 1;
						GridCell next = null;
						//create the ranks
						for(int j = 0; j < pre.size(); ++j) {
							next = pre.get(j);
							next.rank = ranker;
							String source = pre.size() > j + 1 ? pre.get(j + 1).text : null;
							if(source != null && !source.equals(next.text)) {
								++ranker;
							}
						}
					}
					//Now apply the corresponding function for every data row
					for(int j = firstRow; j < cells.size(); ++j) {
						List<GridCell> row = cells.get(j);
						GridCell cell = row.get(index);
						String sval = cell.getText();
						NumericValue val = null;
						// Horizontal operations chain along the row through value. last is the
						// nearest column to the left with the same fieldIndex. At or before
						// firstDataColumn it is index itself, which starts the chain.
						if(link.direction.equals("horizontal")) {
							//find previous anchor column
							int last = 0;
							if(index > firstDataColumn) {
								last = index - 1;
								for(; last >= firstDataColumn && row.get(last).fieldIndex != row.get(index).fieldIndex; --last)
									continue;
							}
							else
								last = index;
							if(link.operation.equals("RANK")) {

							}
							else if(link.operation.equals("INCR")) {
								// Running sum along the row: 3 then 4 give 3 and 7. A chain start
								// keeps its own text.
								val = NumericValue.parse(exactArithmetic, sval);
								val = NumericValue.isNull(val) ? NumericValue.zero(exactArithmetic) : val;
								if(last == index) {
									row.get(index).numericValue = val;
								}
								else {
									if(row.get(last).numericValue == null) 
										row.get(last).numericValue = NumericValue.zero(exactArithmetic);
									row.get(index).numericValue = NumericValue.add(row.get(last).numericValue, val);
									String dif = decf.format(row.get(index).numericValue.toNumber());
									sval = dif != null ? dif : "";
								}
							}
							else if(link.operation.equals("DIFF")) {
								// The first column of a chain shows 0. Later ones show the change
								// from the previous raw value, so 3 then 5 give 0 and 2.
								val = NumericValue.parse(exactArithmetic, sval);
								val = NumericValue.isNull(val) ? NumericValue.zero(exactArithmetic) : val;
								if(last == index) {
									row.get(last).numericValue = val;
									sval = "0";
								}
								else {
									NumericValue diff = NumericValue.subtract(val, row.get(last).numericValue);
									row.get(index).numericValue = val;
									String dif = decf.format(diff.toNumber());
									sval = dif != null ? dif : "";
								}
							}
							else if(link.operation.equals("PERCENT_OF_TOTAL")) {
								//we need out of row totals
								val = NumericValue.zero(exactArithmetic);
								// The result is a fraction of the row sum over same-fieldIndex
								// columns, not a percentage: 2 of 8 gives 0.25. A sum that is not
								// positive leaves the cell empty.
								for(int k = firstDataColumn; k < row.size(); ++k) {
									if(row.get(k).fieldIndex == row.get(index).fieldIndex) {
										NumericValue l = NumericValue.parse(exactArithmetic,row.get(k).getText());
										val = NumericValue.add(val, NumericValue.isNull(l) ? NumericValue.zero(exactArithmetic) : l);
									}
								}
								//find current value
								NumericValue current = NumericValue.parse(exactArithmetic, sval);
								current = NumericValue.isNull(current) ? NumericValue.zero(exactArithmetic) : current;
								if(last == index) {
									//we have to apply total
									if(NumericValue.greaterThan(val, NumericValue.zero(exactArithmetic))) {
										total = NumericValue.divide(current, val);
										String dif = decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else 
										sval = "";
								}
								else {
									//now check for zero
									if(NumericValue.greaterThan(val, NumericValue.zero(exactArithmetic))) {
										total = NumericValue.divide(current, val);
										String dif = decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else
										sval = "";
								}
							}
							else if(link.operation.equals("CUMUL_PERCENT")) {
								//we need out of row totals
								val = NumericValue.zero(exactArithmetic);
								// A running fraction of the row sum is kept in value: 2 then 6 out
								// of 8 give 0.25 and 1. An empty source text stays empty.
								if(totals.size() > j - firstRow)
									val = totals.get(j - firstRow);
								else {
									for(int k = firstDataColumn; k < row.size(); ++k) {
										if(row.get(k).fieldIndex == row.get(index).fieldIndex) {
											NumericValue l = NumericValue.parse(exactArithmetic,row.get(k).getText());
											val = NumericValue.add(val, NumericValue.isNull(l) ? NumericValue.zero(exactArithmetic) : l);
										}
									}
									totals.add(val);
								}
								//find current value
								NumericValue current = NumericValue.parse(exactArithmetic,sval);
								current = NumericValue.isNull(current) ? NumericValue.zero(exactArithmetic) : current;
								if(last == index) {
									//we have to apply total
									if(NumericValue.greaterThan(val, NumericValue.zero(exactArithmetic))) {
										total = NumericValue.divide(current, val);
										row.get(index).numericValue = total;
										String dif = sval.equals("") ? sval : decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else {
										row.get(index).numericValue = NumericValue.zero(exactArithmetic);
										sval = "";
									}
								}
								else {
									//now check for zero
									if(NumericValue.greaterThan(val, NumericValue.zero(exactArithmetic))) {
										if(row.get(last).numericValue == null)
											row.get(last).numericValue = NumericValue.zero(exactArithmetic);
										total = NumericValue.divide(current, val);
										total = NumericValue.add(row.get(last).numericValue, total);
										row.get(index).numericValue = total;
										String dif = sval.equals("") ? sval : decf.format(total.toNumber());
										sval = dif != null ? dif : "";
									}
									else
										sval = "";
								}
							}
							else if(!link.operation.equals("AVG") && link.operation.equals("AVERAGE")) {
								
							}
							// The result goes to column i even though it was read from index.
							// continue skips the vertical branch.
							row.get(i).text = sval;
							continue;
						}
						else {
							if(j > firstRow) {
								parentRow = j - 1;
								// The parent is the nearest non-null row above, stopping at
								// firstRow.
								for(; parentRow > firstRow - 1 && cells.get(parentRow) == null; --parentRow)
									continue;
								parentCells = cells.get(parentRow);
							}
							//make use of ranking
							if(link.operation.equals("RANK")) {
								sval = decf.format(cell.rank);
								sval = sval != null ? sval : "";
							}
							else if(link.operation.equals("DIFF")) {
								//try to find if the parent targets the same index
								if(!"".equals(sval)) {
									val = NumericValue.parse(exactArithmetic, sval);
									NumericValue previous = null;
									NumericValue valDiff = null;
									if(j > firstRow) {
										sindex = null;
										String pIndex = null;
										previous = NumericValue.zero(exactArithmetic);
										// With subtotals and more than one label column, the texts
										// of columns 0 to firstDataColumn - 2 form a group key. The
										// difference restarts from zero when the parent row's key
										// differs. Rows 10 and 14 in one group give 10 and 4.
										if(link.withSubtotals && firstDataColumn > 1) {
											for(int k = 0; k < firstDataColumn - 1; ++k) {
												if(k == 0) {
													sindex = row.get(k).text;
													pIndex = parentCells.get(k).text;
												}
												else {
													sindex += row.get(k).text;
													pIndex += parentCells.get(k).text;
												}
											}
										}
										//we have to check pre formula in parent
										if(sindex == null || sindex.equals(pIndex)) {
											sval = cells.get(parentRow).get(index).getText();
										}
										else
											sval = "";
										//apply PRE formula
										if(!"".equals(sval)) {
											previous = NumericValue.parse(exactArithmetic,sval);
											previous = NumericValue.isNull(previous) ? NumericValue.zero(exactArithmetic) : previous;
										}
									}
									else
										previous = NumericValue.zero(exactArithmetic);
									valDiff = NumericValue.subtract(val, previous);
									sval = decf.format(valDiff.toNumber());
									sval = sval != null ? sval : "";
									cell.numericValue = valDiff;
								}
								else
									cell.numericValue = NumericValue.zero(exactArithmetic);
							}
							else if(link.operation.equals("INCR")) {
								//try to find if the parent targets the same index
								if(!"".equals(sval)) {
									val = NumericValue.parse(exactArithmetic, sval);
									NumericValue previous = null;
									NumericValue valDiff = null;
									if(j > firstRow) {
										sindex = null;
										String pIndex = null;
										// Uses the same group key as DIFF, but adds the parent's
										// running value. So 10 then 14 give 10 and 24, restarting
										// at each new group.
										if(link.withSubtotals && firstDataColumn > 1) {
											for(int k = 0; k < firstDataColumn - 1; ++k) {
												if(k == 0) {
													sindex = row.get(k).text;
													pIndex = parentCells.get(k).text;
												}
												else {
													sindex += row.get(k).text;
													pIndex += parentCells.get(k).text;
												}
											}
										}
										//we have to check pre formula in parent
										if(sindex != null && !sindex.equals(pIndex)) {
											previous = NumericValue.zero(exactArithmetic);
										}
										else
											previous = cells.get(parentRow).get(index).numericValue;
									}
									else
										previous = NumericValue.zero(exactArithmetic);
									valDiff = NumericValue.add(val, previous);
									sval = decf.format(valDiff.toNumber());
									cell.numericValue = valDiff;
								}
								else
									cell.numericValue = NumericValue.zero(exactArithmetic);
							}
							else if(link.operation.equals("PERCENT_OF_TOTAL")) {
								//find total for this data column
								if(link.withSubtotals && firstDataColumn > 1) {
									for(int k = 0; k < firstDataColumn - 1; ++k) {
										if(k == 0)
											sindex = row.get(k).text;
										else
											sindex += row.get(k).text;
									}
									// Group totals come from the cache that fillColumnMap filled
									// for this column. Without subtotals, they come from the
									// column's level.
									total = link.totals.get(index).get(sindex);
								}
								else {
									if(levels.size() > index - firstDataColumn)
										total = levels.get(index - firstDataColumn).getTotal();
								}
								//apply formula
								val = NumericValue.divide(NumericValue.parse(exactArithmetic, sval), total);
								sval = sval.equals("") ? sval : decf.format(val.toNumber());
							}
							else if(link.operation.equals("CUMUL_PERCENT")) {
								NumericValue previous = null;
								if(j > firstRow) {
									sindex = null;
									String pIndex = null;
									// Uses the same group key. The running value restarts at each
									// group and, when sindex is set, divides by that group's
									// cached total.
									if(link.withSubtotals && firstDataColumn > 1) {
										for(int k = 0; k < firstDataColumn - 1; ++k) {
											if(k == 0) {
												sindex = row.get(k).text;
												pIndex = parentCells.get(k).text;
											}
											else {
												sindex += row.get(k).text;
												pIndex += parentCells.get(k).text;
											}
										}
									}
									//we have to check pre formula in parent
									if(sindex != null && !sindex.equals(pIndex)) {
										previous = NumericValue.zero(exactArithmetic);
									}
									else
										previous = cells.get(parentRow).get(index).numericValue;
								}
								else 
									previous = NumericValue.zero(exactArithmetic);
								//find total for this data column
								if(!"".equals(sval)) {
									if(sindex != null)
										total = link.totals.get(index).get(sindex);
									else {
										if(levels.size() > index - firstDataColumn)
											total = levels.get(index - firstDataColumn).getTotal();
									}
									//apply formula
									NumericValue nCurrent = NumericValue.parse(exactArithmetic, sval);
									val = NumericValue.add(previous, NumericValue.divide(nCurrent, total));
									sval = decf.format(val.toNumber());
									sval = sval != null ? sval : "";
									cell.numericValue = val;
								}
								else
									cell.numericValue = previous;
							}
							else if(link.operation.equals("AVG") || link.operation.equals("AVERAGE")) {
								// precision acts as the divisor. A zero divisor leaves the cell
								// empty.
								total = new NumericValue(exactArithmetic, cell.precision);
								val = !total.isZero() ? NumericValue.divide(NumericValue.parse(exactArithmetic,sval), total) : NumericValue.EMPTY;
								sval = NumericValue.isNull(val) ? "" : decf.format(val.toNumber());
							}
							cells.get(j).get(i).text = sval;
						}
					}
				}
			}
		}
		
		//extract the subtotal column indexes now and update the current 
		//group data and the total cache for use in percent of total operations
		List<Integer> subtotalColumns = new ArrayList<Integer>();
		// Collects the columns whose level is flagged subtotalRow, mapped back from level offset
		// to column index.
		if(levels != null) {
			for(int i = 0; i < levels.size(); ++i) {
				if(null != levels.get(i) && levels.get(i).subtotalRow)
					subtotalColumns.add(i + firstDataColumn);
			}
		}
		List<String> lastGroup = new ArrayList<String>();
		for(int i = 0; i < cols; ++i)
			lastGroup.add(null);
		// Builds, per column, the item uids from the bottom header row upward, each followed by
		// ";".
		for(int i = firstRow - 1; i >= 0; --i) {
			for(int j = 0; j < cols; ++j) {
				CellReference objInfo = this.resolveRef(cells.get(i).get(j));
				if(objInfo == null || objInfo.item == null)
					continue;
				if(null == lastGroup.get(j)) {
					lastGroup.set(j, objInfo.item.uid + ";");
				}
				else {
					String current = lastGroup.get(j) + objInfo.item.uid + ";";
					lastGroup.set(j, current);
				}
			}
		}

		if(subtotalColumns.size() > 0 && levels != null) {
			for(int i = firstRow; i < cells.size(); ++i) {
				for(int j = 0; j < subtotalColumns.size(); ++j) {
					GridCell s = cells.get(i).get(subtotalColumns.get(j));
					int offset = subtotalColumns.get(j) - firstDataColumn;
					if(i == firstRow) {
						levels.get(offset).setTotal(NumericValue.EMPTY);
						levels.get(offset).setMinValue(NumericValue.EMPTY);
						levels.get(offset).setMaxValue(NumericValue.EMPTY);
					}
					NumericValue val = NumericValue.parse(exactArithmetic, s.getText());
					if(NumericValue.isNull(val))
						continue;
					// Total, min and max of each subtotal column accumulate over data rows. The
					// first parsable value seeds all three.
					if(NumericValue.isNull(levels.get(offset).getTotal())) {
						levels.get(offset).setTotal(val); //save subtotal in current group
						levels.get(offset).setMinValue(val);
						levels.get(offset).setMaxValue(val);
						continue;
					}
					levels.get(offset).setTotal(NumericValue.add(levels.get(offset).getTotal(), val));
					levels.get(offset).setMinValue(NumericValue.min(levels.get(offset).getMinValue(), val));
					levels.get(offset).setMaxValue(NumericValue.max(levels.get(offset).getMaxValue(), val));

				}
			}
		}

		//Now we need to check for columns that can be deleted
		for(int i = cols - 1; i >= firstDataColumn; --i) {
			// Columns are removed right to left so that removals don't shift columns still to be
			// checked.
			CellReference objInfo = this.resolveRef(cells.get(anchor).get(i));
			if((cells.get(0).get(i).kind != 4) || (objInfo.item != null && (null != objInfo.item.findActiveFormula()))) {
				// Only columns whose first formula is not pinned are removed, from every row.
				if((objInfo.item != null) && (objInfo.item.formulas.size() > 0) && (objInfo.item.formulas.get(0).pinned == false)) {
					for(int j = 0; j < cells.size(); ++j) {
						List<GridCell> row = cells.get(j);
						row.remove(i);
					}
				}
			}
		}

		//compute the final column count
		columnCount = cells.get(0).size();

	}

    /**
     * Maps a cell reference to its field: kind 1 reads colFields, 2 reads rowFields2, 3 and 5 read
     * measures, and 4 carries the cell's own info with no item. An index past the end of the list
     * leaves item null. flags is written onto the shared ReportItem, so the last reference
     * resolved to an item decides its value.
     */
    private CellReference resolveRef(GridCell cell)
    {
        CellReference rs = new CellReference();
        switch (cell.kind)
        {
            case 1:
                if (colFields.size() > cell.index)
                {
                    rs.item = colFields.get(cell.index);
                    rs.item.flags = 1;
                }
                break;
            case 2:
                if (rowFields2.size() > cell.index)
                {
                    rs.item = rowFields2.get(cell.index);
                    rs.item.flags = 2;
                }
                break;
            case 3:
            case 5:
                if (measures.size() > cell.index)
                {
                    rs.item = measures.get(cell.index);
                    rs.item.flags = 3;
                }
                break;
            case 4:
                rs.item = null;
                rs.insertion = cell.info;
                break;
        }
        rs.expanded = cell.flag == 1;
        rs.kind = cell.kind;
        return rs;
    }

    /**
     * Appends part's data columns to the right of this grid. Rows are matched by the texts of
     * their first firstDataColumn cells joined with ':'. Unmatched part rows are added at the bottom.
     */
    public void mergeGrid(PivotTable part)
    {
        Map<String, List<GridCell>> lst = new HashMap<String, List<GridCell>>();
        List<GridCell> r1 = null;
        GridCell c = null;
        String key = null;
        for (int i = this.firstRow; i < this.cells.size(); i++)
        {
            for (int k = 0; k < this.firstDataColumn; k++)
                key = (k == 0) ? this.cells.get(i).get(k).text : key + ":" + this.cells.get(i).get(k).text;
            // If two rows share a key, the later row is the one matched.
            lst.put(key, this.cells.get(i));
        }

        for (int i = part.firstRow; i < part.cells.size(); i++)
        {
            List<GridCell> r2 = part.cells.get(i);
            for (int k = 0; k < part.firstDataColumn; k++)
                key = (k == 0) ? r2.get(k).text : key + ":" + r2.get(k).text;
            if (lst.containsKey(key))
            {
                r1 = lst.get(key);
                for (int n = part.firstDataColumn; n < part.columnCount; n++)
                    r1.add(r2.get(n));
            }
            else
            {
                // A new row gets the part's labels, blank filler, then the part's data cells.
                r1 = new ArrayList<GridCell>();
                for (int m = 0; m < this.columnCount; m++)
                {
                    if (m < part.firstDataColumn)
                        r1.add(r2.get(m));
                    else
                        r1.add(new GridCell());
                }

                for (int n = part.firstDataColumn; n < part.columnCount; n++)
                    r1.add(r2.get(n));
                lst.put(key, r1);
                this.cells.add(r1);
            }
        }

        // The merged grid takes the deeper of the two header sections.
        int st = Math.max(this.firstRow, part.firstRow);

        // Example: columnCount 5, part.columnCount 4 and part.firstDataColumn 2 give cc 7.
        int cc = this.columnCount + (part.columnCount - part.firstDataColumn);
        // If this grid has fewer header rows, the added rows reuse the GridCell objects of the last
        // header row rather than copies.
        if (st > this.firstRow)
        {
            r1 = this.cells.get(this.firstRow - 1);
            for (int t = this.firstRow; t < st; t++)
            {
                List<GridCell> rp = new ArrayList<GridCell>();
                this.cells.add(t - 1, rp);
                for (int k = 0; k < this.columnCount; k++)
                    rp.add(r1.get(k));
            }
        }

        // Fills the header cells of each new column from the part's header row of the same index,
        // or from its last header row once the part runs out.
        for (int k = this.columnCount; k < cc; k++)
            for (int mm = 0; mm < st; mm++)
            {
                r1 = (mm < part.firstRow) ? part.cells.get(mm) : part.cells.get(part.firstRow - 1);
                this.cells.get(mm).add(r1.get(k - this.columnCount + part.firstDataColumn));
            }

        // pad short rows up to the merged column count
        for (int i = 0; i < this.cells.size(); i++)
        {
            List<GridCell> rw = this.cells.get(i);
            if (rw.size() < cc)
            {
                int missing = cc - rw.size();
                for (int ct1 = 0; ct1 < missing; ct1++)
                    rw.add(new GridCell());
            }
        }

        // These fields are updated last because the loops above still rely on the old firstRow and
        // columnCount.
        this.firstRow = st;
        this.columnCount = cc;
        this.gridDepth = this.cells.size();
    }

    /**
     * Combines several pivot parts into this grid. The first part fixes the starting layout, and
     * each later part is mapped onto it or merged axis by axis.
     */
    public void buildFrom(List<PivotPart> table_list)
    {
        this.cells = new ArrayList<List<GridCell>>();
        this.rowFields2 = new ArrayList<ReportItem>();
        this.colFields = new ArrayList<ReportItem>();
        this.measures = new ArrayList<ReportItem>();
        this.firstDataColumn = 0;
        this.firstRow = 0;
        List<GridCell> rp;
        if (this.formats == null)
            this.formats = new HashMap<String, CellFormat>();
        for (int i = 0; i < table_list.size(); i++)
        {
            PivotPart tb = table_list.get(i);
            // For a format key present in several parts, the first part's format is kept.
            for (String k : tb.table.formats.keySet()) {
                if (!this.formats.containsKey(k))
                    this.formats.put(k, tb.table.formats.get(k));
            }
            // The first part seeds the grid. The row lists are new, but the GridCell objects are
            // shared with the part.
            if (i == 0)
            {
                for (int ii = 0; ii < tb.table.colFields.size(); ii++)
                    this.colFields.add(tb.table.colFields.get(ii));
                for (int ii = 0; ii < tb.table.rowFields2.size(); ii++)
                    this.rowFields2.add(tb.table.rowFields2.get(ii));
                for (int ii = 0; ii < tb.table.measures.size(); ii++)
                    this.measures.add(tb.table.measures.get(ii));

                this.firstDataColumn = tb.table.firstDataColumn;
                this.firstRow = tb.table.firstRow;
                this.trailingRowCount = tb.table.trailingRowCount;
                this.layoutMode = tb.table.layoutMode;
                for (int ii = 0; ii < tb.table.cells.size(); ii++)
                {
                    rp = new ArrayList<GridCell>();
                    for (int jj = 0; jj < tb.table.cells.get(ii).size(); jj++)
                        rp.add(tb.table.cells.get(ii).get(jj));
                    this.cells.add(rp);
                }
            }
            else
            {
                String drm = "none";
                String dcm = "none";
                int drc = 0;
                int dcc = 0;
                // drm compares the label-column axis. A part with more label columns gives "lower"
                // and widens this grid by drc. Fewer also gives "lower". Equal depth maps only
                // when the column field names match position by position.
                if (tb.table.firstDataColumn > this.firstDataColumn)
                {
                    drm = "lower";
                    drc = tb.table.firstDataColumn - this.firstDataColumn;
                }
                else if (tb.table.firstDataColumn < this.firstDataColumn)
                {
                    drm = "lower";
                }
                else if (tb.table.firstDataColumn == this.firstDataColumn)
                {
                    boolean sm = true;
                    for (int si = 0; si < tb.table.colFields.size(); si++)
                    {
                        if (!tb.table.colFields.get(si).getName().equals(this.colFields.get(si).getName()))
                        {
                            sm = false;
                            break;
                        }
                    }
                    if (sm == true)
                        drm = "map";
                    else
                        drm = "lower";
                }
                // Unites the field lists by name: existing order is kept and unseen names are
                // appended.
                if (drm.equals("lower"))
                {
                    boolean ex = false;
                    for (int ti = 0; ti < tb.table.colFields.size(); ti++)
                    {
                        String name = tb.table.colFields.get(ti).getName();
                        ex = false;
                        for (int si = 0; si < this.colFields.size(); si++)
                        {
                            if (this.colFields.get(si).getName().equals(name))
                            {
                                ex = true;
                                break;
                            }
                        }
                        if (ex == false)
                            this.colFields.add(tb.table.colFields.get(ti));
                    }
                }
                // dcm compares the header-row axis the same way. At equal depth it also requires
                // matching row fields and measures by position, and the same layoutMode and
                // trailingRowCount.
                if (tb.table.firstRow > this.firstRow)
                {
                    dcm = "lower";
                    dcc = tb.table.firstRow - this.firstRow;
                }
                else if (tb.table.firstRow < this.firstRow)
                {
                    dcm = "lower";
                }
                else if (tb.table.firstRow >= this.firstRow)
                {
                    boolean sm = true;
                    for (int si = 0; si < tb.table.rowFields2.size(); si++)
                    {
                        if (!tb.table.rowFields2.get(si).getName().equals(this.rowFields2.get(si).getName()))
                        {
                            sm = false;
                            break;
                        }
                    }
                    if (sm == true)
                    {
                        for (int si = 0; si < tb.table.measures.size(); si++)
                        {
                            if (!tb.table.measures.get(si).getName().equals(this.measures.get(si).getName()))
                            {
                                sm = false;
                                break;
                            }
                        }
                    }
                    if (tb.table.layoutMode != this.layoutMode
                        || tb.table.trailingRowCount != this.trailingRowCount)
                    {
                        sm = false;
                    }
                    if (sm == true)
                        dcm = "map";
                    else
                        dcm = "lower";
                }
                if (dcm.equals("lower"))
                {
                    boolean ex = false;
                    for (int ti = 0; ti < tb.table.rowFields2.size(); ti++)
                    {
                        String name = tb.table.rowFields2.get(ti).getName();
                        ex = false;
                        for (int si = 0; si < this.rowFields2.size(); si++)
                        {
                            if (this.rowFields2.get(si).getName().equals(name))
                            {
                                ex = true;
                                break;
                            }
                        }
                        if (ex == false)
                            this.rowFields2.add(tb.table.rowFields2.get(ti));
                    }
                    for (int ti = 0; ti < tb.table.measures.size(); ti++)
                    {
                        String name = tb.table.measures.get(ti).getName();
                        ex = false;
                        for (int si = 0; si < this.measures.size(); si++)
                        {
                            if (this.measures.get(si).getName().equals(name))
                            {
                                ex = true;
                                break;
                            }
                        }
                        if (ex == false)
                            this.measures.add(tb.table.measures.get(ti));
                    }
                }
                // Inserts drc blank cells at the old label boundary in every row, header rows
                // included, so existing data shifts right. Example: going from 2 label columns to
                // the part's 3 inserts one blank at index 2.
                if (drc > 0)
                {
                    for (int jj = 0; jj < this.cells.size(); jj++)
                        for (int ct1 = 0; ct1 < drc; ct1++)
                            this.cells.get(jj).add(this.firstDataColumn, new GridCell());
                    this.firstDataColumn = tb.table.firstDataColumn;
                }
                // Adds dcc header rows, each a new copy of the text and style of the last header
                // row. They are inserted at firstRow, so data rows move down.
                if (dcc > 0)
                {
                    List<GridCell> lc = this.cells.get(this.firstRow - 1);
                    for (int ct2 = 0; ct2 < dcc; ct2++)
                    {
                        rp = new ArrayList<GridCell>();
                        for (int ct1 = 0; ct1 < this.cells.get(0).size(); ct1++)
                        {
                            GridCell cz = new GridCell();
                            cz.text = lc.get(ct1).text;
                            cz.styleRef = lc.get(ct1).styleRef;
                            rp.add(cz);
                        }
                        this.cells.add(this.firstRow, rp);
                    }
                    this.firstRow = tb.table.firstRow;
                }

                boolean waringMsg = false;

                // Neither axis maps. The field lists were merged above, but no cells of this part
                // enter the grid.
                if (drm.equals("lower") && dcm.equals("lower"))
                {

                }

                else if (drm.equals("lower") && dcm.equals("map"))
                {
                    // Only the label axis differs. Each data column is keyed by its header texts
                    // top to bottom, joined with ';', e.g. 2023 over Q1 gives "2023;Q1;". The
                    // part's rows are added as new rows, and each data cell goes to the column
                    // with the same key. An unknown key opens a new column at wp.
                    Map<String, Integer> itfx = new HashMap<String, Integer>();
                    for (int i1 = this.firstDataColumn; i1 < this.cells.get(0).size(); i1++)
                    {
                        String key = "";
                        for (int row = 0; row < this.firstRow; row++)
                            key += this.cells.get(row).get(i1).getText() + ";";
                        itfx.put(key, i1);
                    }
                    int wp = this.cells.get(0).size();

                    // Separator between the existing rows and this part's rows. Its label cells
                    // come from the part's last header row and the rest are blank.
                    rp = new ArrayList<GridCell>();
                    for (int m = 0; m < wp; m++)
                    {
                        if (m < tb.table.firstDataColumn && tb.table.firstRow > 0 && tb.table.cells.get(tb.table.firstRow - 1).size() > m)
                            rp.add(tb.table.cells.get(tb.table.firstRow - 1).get(m));
                        else
                            rp.add(new GridCell());
                    }
                    this.cells.add(rp);

                    for (int i2 = tb.table.firstRow; i2 < tb.table.cells.size(); i2++)
                    {

                        rp = new ArrayList<GridCell>();
                        this.cells.add(rp);
                        Map<Integer, GridCell> pr = new HashMap<Integer, GridCell>();
                        for (int j2 = 0; j2 < tb.table.cells.get(i2).size(); j2++)
                        {
                            // Positions below this grid's firstDataColumn are copied as labels. After
                            // the widening above, this grid's firstDataColumn is at least the part's.
                            if (j2 < this.firstDataColumn)
                                pr.put(j2, tb.table.cells.get(i2).get(j2));
                            else
                            {
                                String key = "";
                                int f = 0;
                                for (f = 0; f < tb.table.firstRow; f++)
                                    key += tb.table.cells.get(f).get(j2).getText() + ";";
                                int i3;
                                if (itfx.containsKey(key))
                                    i3 = itfx.get(key);
                                else
                                {
                                    i3 = wp;
                                    wp++;
                                }
                                pr.put(i3, tb.table.cells.get(i2).get(j2));
                            }
                        }
                        // Cells are laid out by target index and gaps become blanks. Rows built
                        // earlier can be narrower than the final wp and are padded below.
                        for (int m = 0; m < wp; m++)
                        {
                            if (pr.containsKey(m))
                                rp.add(pr.get(m));
                            else
                                rp.add(new GridCell());
                        }
                    }
                    for (int j2 = 0; j2 < this.cells.size(); j2++)
                    {
                        if (this.cells.get(j2).size() < wp)
                        {
                            int ct1 = wp - this.cells.get(j2).size();
                            for (int ct2 = 0; ct2 < ct1; ct2++)
                                (this.cells.get(j2)).add(new GridCell());
                        }
                    }

                }
                else if ((drm.equals("map") && dcm.equals("map")) || (drm.equals("map") && dcm.equals("lower")))
                {
                    // Here the columns map onto this grid's label columns. Each existing data row
                    // is keyed by its label texts joined with ';', e.g. labels North and Bikes
                    // give "North;Bikes;". If two rows share a key, the later row wins.
                    Map<String, Integer> itfx = new HashMap<String, Integer>();
                    for (int i1 = this.firstRow; i1 < this.cells.size(); i1++)
                    {
                        String key = "";
                        for (int j1 = 0; j1 < this.firstDataColumn; j1++)
                            key += this.cells.get(i1).get(j1).getText() + ";";
                        itfx.put(key, i1);
                    }
                    // wp is the running width. hp keeps the width before this part, so unmatched
                    // rows know where the part's columns begin.
                    int wp = this.cells.get(0).size();
                    int hp = wp;

                    int nx = tb.table.firstRow;

                    // Header rows get the part's data-column headers appended. Rows at or past the
                    // part's own header depth (nx) get blanks instead. wp counts the added columns
                    // once, on row 0.
                    for (int row = 0; row < this.firstRow; row++)
                        for (int col = this.firstDataColumn; col < tb.table.cells.get(row).size(); col++)
                        {
                            if (nx > row)
                                this.cells.get(row).add(tb.table.cells.get(row).get(col));
                            else
                                this.cells.get(row).add(new GridCell());
                            if (row == 0)
                                wp++;
                        }
                    for (int i2 = tb.table.firstRow; i2 < tb.table.cells.size(); i2++)
                    {
                        String key = "";
                        for (int j2 = 0; j2 < this.firstDataColumn; j2++)
                            key += tb.table.cells.get(i2).get(j2).getText() + ";";
                        //find row
                        if (itfx.containsKey(key))
                        {
                            int oldr = itfx.get(key);
                            rp = this.cells.get(oldr);
                            for (int col = this.firstDataColumn; col < tb.table.cells.get(i2).size(); col++)
                                rp.add(tb.table.cells.get(i2).get(col));
                        }
                        else
                        {
                            //add row key and data
                            if (!waringMsg)
                            {
                                // The first unmatched row of each part is preceded by one blank
                                // row, so unmatched rows form their own block below the matched
                                // ones.
                                rp = new ArrayList<GridCell>();
                                for (int vds = 0; vds < wp; vds++)
                                    rp.add(new GridCell());
                                this.cells.add(rp);
                                waringMsg = true;
                            }
                            // An unmatched row holds the part's labels, then blanks under the
                            // columns that existed before this part, then the part's data.
                            // Example: with hp 5 and firstDataColumn 2, column 5 takes part column 2.
                            rp = new ArrayList<GridCell>();
                            for (int col = 0; col < wp; col++)
                            {
                                if (col < this.firstDataColumn)
                                    rp.add(tb.table.cells.get(i2).get(col));
                                else
                                {
                                    if (col < hp)
                                        rp.add(new GridCell());
                                    else
                                        rp.add(tb.table.cells.get(i2).get(col - hp + this.firstDataColumn));
                                }
                            }
                            this.cells.add(rp);
                        }
                    }
                    for (int j2 = 0; j2 < this.cells.size(); j2++)
                    {
                        if (this.cells.get(j2).size() < wp)
                        {
                            int ct1 = wp - this.cells.get(j2).size();
                            for (int ct2 = 0; ct2 < ct1; ct2++)
                                (this.cells.get(j2)).add(new GridCell());
                        }
                    }

                }

            }
        }
        this.gridDepth = this.cells.size();
        // Width is read from row 0, so table_list must hold at least one part.
        this.columnCount = this.cells.get(0).size();
    }

    public void release()
    {
        if (cacheInfo != null)
        {
            cacheInfo.dispose();
        }
        cacheInfo = null;
        rowFilters = null;
        rowFields = null;
        colColumns = null;
        columnSpecs = null;
        colHeaders = null;
        cellStyles = null;
        cells = null;
        colFields = null;
        rowFields2 = null;
        measures = null;
        clusterFields = null;
        filters = null;
        clusterCombinations = null;
        levels = null;
    }

    /**
     * Every style map is rebuilt here, so a later call discards earlier formats, including those
     * gathered by buildFrom.
     */
    public void applyStyle(String contentStyle, Node ifx, Node itemStyles,
        List<HighlightOption> rules2, PivotRequest req, String themeId)
    {
        this.globalStyles = new HashMap<String, CellFormat>();
        this.defaultStyles = new HashMap<String, StyleDefinition>();
        this.columnLookup = new HashMap<String, StyleDefinition>();
        this.aliasMap = new HashMap<String, StyleDefinition>();
        this.formats = new HashMap<String, CellFormat>();
        Node theme = null;
        if (contentStyle != null && !contentStyle.equals(""))
        {
            XmlDocument domx = new XmlDocument(contentStyle);
            theme = ContentService.selectTheme(domx, themeId);
            if (theme != null)
            {
                cellStyleName = XmlDocument.getChildText(theme, "c_cset");
                if(cellStyleName == null || cellStyleName.equals(""))
                {
                    cellStyleName = null;
                }
                gradientEnabled = "T".equals(XmlDocument.getChildText(theme, "gs_enable"));
                if (gradientEnabled)
                {
                    int cid = NumberParser.parseInt(XmlDocument.getChildText(theme, "gs_col"));
                    this.gradientOpacity = NumberParser.parseDouble(XmlDocument.getChildText(theme, "gs_opa"));
                    // A gradient needs a column id of 0 or more and a positive opacity. Otherwise
                    // it is turned off, though gradientOpacity keeps the parsed value.
                    if (cid > -1 && this.gradientOpacity > 0.0d)
                    {
                        gradientColumn = new GradientColumn(cid);
                    }
                    else
                    {
                        //cant apply gradient
                        gradientEnabled = false;
                    }
                }
            }
            loadStyleSection(theme, true);
        }
        // ifx is read after the theme, so a non-empty c_cset here replaces the theme's.
        if (ifx != null)
        {
            String css = XmlDocument.getChildText(ifx, "c_cset");
            if (css != null && !css.equals(""))
            {
                cellStyleName = css;
            }
            loadStyleSection(ifx, false);
        }

        // asx maps item key to style name, and items without a style are skipped. For a repeated
        // key the later entry wins: rows, then columns, then values.
        Map<String, String> asx = new HashMap<String, String>();
        if (req != null)
        {
            String sz = null;
            ReportItem r = null;
            for (int i = 0; i < req.rowItems.size(); i++)
            {
                r = req.rowItems.get(i);
                if (r.itemStyle == null || r.itemStyle.equals(""))
                    sz = null;
                else
                    sz = r.itemStyle;
                if (sz != null)
                    asx.put(r.getItemKey(), sz);
            }
            for (int i = 0; i < req.columnItems.size(); i++)
            {
                r = req.columnItems.get(i);
                if (r.itemStyle == null || r.itemStyle.equals(""))
                    sz = null;
                else
                    sz = r.itemStyle;
                if (sz != null)
                    asx.put(r.getItemKey(), sz);
            }
            for (int i = 0; i < req.valueItems.size(); i++)
            {
                r = req.valueItems.get(i);
                if (r.itemStyle == null || r.itemStyle.equals(""))
                    sz = null;
                else
                    sz = r.itemStyle;
                if (sz != null)
                    asx.put(r.getItemKey(), sz);
            }
            if (req.clusterData != null && req.clusterData.size() > 0)
                asx.put("cluster_data", "cluster_data");
            if (req.extraItems != null)
            {
                for (int xi = 0; xi < req.extraItems.size(); xi++)
                {
                    if (req.extraItems.get(xi).displayLabel != null
                        && req.extraItems.get(xi).displayLabel.length() > 0)
                        asx.put(req.extraItems.get(xi).getItemKey(), req.extraItems.get(xi).displayLabel);
                }
            }
            if (req.lineNumbers)
            {
                asx.put("LineNumber_title", "LineNumber_title");
                asx.put("LineNumber_data", "LineNumber_data");
            }
        }
        // Without item styles, a single empty item definition is used.
        if (itemStyles == null)
        {
            //default
            XmlDocument pdf = new XmlDocument("<Style><item/></Style>");
            itemStyles = pdf.rootNode;
        }
        if (itemStyles != null)
        {
            applyItemStyles(itemStyles, asx);
        }
        assignStyles();
        rules = rules2;
        HighlightOption hr = null;
        if (rules != null && rules.size() > 0)
        {
            for (int i = 0; i < rules.size(); i++)
            {
                hr = rules.get(i);
                String k = hr.key;
                if (k != null)
                {
                    // The formula comes from the first map holding the key: defaultStyles, then
                    // columnLookup, then aliasMap.
                    if (defaultStyles.containsKey(k))
                        hr.bindStyle(defaultStyles.get(k));
                    else if (columnLookup.containsKey(k))
                        hr.bindStyle(columnLookup.get(k));
                    else if (aliasMap.containsKey(k))
                        hr.bindStyle(aliasMap.get(k));

                    if (hr.getStyle() != null)
                    {
                        // Target is 1 for rowFields, 2 for colColumns and 3 for columnSpecs,
                        // taking the first uid match. It stays 0 when nothing matches.
                        for (int pi = 0; pi < rowFields.size(); pi++)
                        {
                            if (rowFields.get(pi).uid.equals(hr.targetUid))
                            {
                                hr.target = 1;
                                hr.index = pi;
                                break;
                            }
                        }
                        if (hr.target == 0)
                        {
                            for (int pi = 0; pi < colColumns.size(); pi++)
                            {
                                if (colColumns.get(pi).uid.equals(hr.targetUid))
                                {
                                    hr.target = 2;
                                    hr.index = pi;
                                    break;
                                }
                            }
                        }
                        if (hr.target == 0)
                        {
                            for (int pi = 0; pi < columnSpecs.size(); pi++)
                            {
                                if (columnSpecs.get(pi).uid.equals(hr.targetUid))
                                {
                                    hr.target = 3;
                                    hr.index = pi;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void applyRules()
    {
        HighlightOption rt = null;
        CellFormat fx = null;
        boolean cd = false;
        // cd is set when at least one rule is active. matches is then asked of every rule in
        // order, and the first match is used.
        if (rules != null && rules.size() > 0)
        {
            for (int c = 0; c < rules.size(); c++)
            {
                HighlightOption z = rules.get(c);
                //check that rule is active
                if (z.isActive())
                {
                    cd = true;
                }
            }
        }

        if (clusterFields != null && clusterFields.size() > 0)
        {
            ReportItem indic = clusterFields.get(0);
            formats.put(indic.titleFormat.name, indic.titleFormat);
            formats.put(indic.dataFormat.name, indic.dataFormat);
        }
        // The _title and _data keys match the LineNumber entries put into asx by applyStyle.
        if (defaultStyles.containsKey("LineNumber"))
        {
            StyleDefinition f = defaultStyles.get("LineNumber");
            fx = new CellFormat(f.baseName + "_title", f.baseName);
            CellFormat sx = new CellFormat(f.baseName + "_data", f.baseName);
            ReportItem.applyStyle(fx, sx, f);
            formats.put("LineNumber_title", fx);
            formats.put("LineNumber_data", sx);
        }

        GridCell cx = null;

        for (int i = 0; i < this.cells.size(); i++)
        {
            for (int j = 0; j < this.cells.get(i).size(); j++)
            {
                cx = this.cells.get(i).get(j);
                if (!cx.isEmpty())
                {
                    if (!cx.fixed)
                    {
                        fx = resolveCellFormat(i, j, cx);
                        cx.setFormat(fx);

                        // A format's default value replaces the text "null" or an empty text.
                        if (fx != null && fx.value != null)
                        {
                            if (cx.getText().equals("null") || cx.getText().equals(""))
                                cx.setText(fx.value);
                        }
                    }
                }
                int dx = 0;
                if (cd == true)
                {
                    rt = null;
                    for (int q = 0; q < rules.size(); q++)
                    {
                        if (rules.get(q).matches(cx))
                        {
                            rt = rules.get(q);
                            break;
                        }
                    }
                    if (rt != null)
                    {
                        switch (rt.mode)
                        {
                            case 2:
                                rt.apply(cx, formats);
                                break;
                            // Row rule: every cell in the row is formatted first and the rule is
                            // applied on top. dx then ends the row loop, so the remaining cells
                            // are not visited again.
                            case 1:
                                for (int xu = 0; xu < this.cells.get(i).size(); xu++)
                                {
                                    GridCell czx = this.cells.get(i).get(xu);
                                    if (!czx.isEmpty())
                                    {
                                        if (!czx.fixed)
                                        {
                                            fx = resolveCellFormat(i, xu, czx);
                                            czx.setFormat(fx);
                                            if (fx != null && fx.value != null)
                                            {
                                                if (czx.getText().equals("null") || czx.getText().equals(""))
                                                    czx.setText(fx.value);
                                            }
                                        }
                                    }
                                    rt.apply(czx, formats);
                                }
                                dx = 1;
                                break;
                            // Column rule: the loop does not stop here, so later rows are still
                            // visited and matched.
                            case 3:
                                for (int xu = 0; xu < this.cells.size(); xu++)
                                {
                                    GridCell czx = this.cells.get(xu).get(j);
                                    if (!czx.isEmpty())
                                    {
                                        if (!czx.fixed)
                                        {
                                            fx = resolveCellFormat(xu, j, czx);
                                            czx.setFormat(fx);
                                            if (fx != null && fx.value != null)
                                            {
                                                if (czx.getText().equals("null") || czx.getText().equals(""))
                                                    czx.setText(fx.value);
                                            }
                                        }
                                    }
                                    rt.apply(czx, formats);
                                }
                                break;
                        }
                    }
                }
                // the whole row was already handled by the rule
                if (dx == 1)
                    break;
            }
        }
    }

    /**
     * Puts the gradient on every format present, so it must run after the formats are filled.
     */
    public void applyGradient()
    {
        if (this.gradientEnabled)
        {
            for (String nk : this.formats.keySet())
            {
                formats.get(nk).setGradient(this.gradientColumn, this.gradientOpacity);
            }
        }
    }

	/**
	 * Orders rows key by key using the enclosing table's sortKeys, not this comparator's own
	 * field. Keys with a null direction are skipped. The first key giving a non-zero result
	 * decides, and "desc" flips its sign.
	 */
	public class RowComparator implements Comparator<List<GridCell>> {
		public java.util.List<SortKey> sortKeys;
		DecimalFormat decimalFormat = new DecimalFormat("###.#######");

		@Override
		public int compare(List<GridCell> a, List<GridCell> b) {
			int retVal = 0;
			int iKey = 0;
			while(iKey < PivotTable.this.sortKeys.size()) {
				int matchFound = 0;
				
				if(PivotTable.this.sortKeys.get(iKey).direction != null) {

					String strA = null;
					String strB = null;
					int numericA	= 0;
					int numericB	= 0;
					int aIdx = 0;
					int bIdx = 0;
					if(PivotTable.this.sortKeys.get(iKey).fallbackIndices != null && PivotTable.this.sortKeys.get(iKey).fallbackIndices.size() > 0) {	
						NumericValue aSum = NumericValue.empty(exactArithmetic);						
						NumericValue bSum = NumericValue.empty(exactArithmetic);					
						// the summed fallback columns are cached on the first cell of each row
						if(!NumericValue.isEmpty(a.get(0).numericValue) && !NumericValue.isEmpty(b.get(0).numericValue)) {
							aSum = a.get(0).numericValue;
							bSum = b.get(0).numericValue;
						} else {					
							for(int idxCol3=0; idxCol3 < PivotTable.this.sortKeys.get(iKey).fallbackIndices.size(); idxCol3++) {
								GridCell c1 = a.get(PivotTable.this.sortKeys.get(iKey).fallbackIndices.get(idxCol3));
								GridCell c2 = b.get(PivotTable.this.sortKeys.get(iKey).fallbackIndices.get(idxCol3));
								NumericValue v1 = NumericValue.parse(exactArithmetic, c1.displayText != null ? c1.displayText : c1.text);
								NumericValue v2 = NumericValue.parse(exactArithmetic, c2.displayText != null ? c2.displayText : c2.text);
								if(!NumericValue.isEmpty(v1)) {									
									aSum = NumericValue.add(aSum, v1);
								}								
								if(!NumericValue.isEmpty(v2)) {									
									bSum = NumericValue.add(bSum, v2);
								}
							}
							a.get(0).numericValue = aSum;
							b.get(0).numericValue = bSum;
						}
						// The larger sum sorts after the smaller one before any "desc" flip. Equal
						// sums leave the key tied so the next key is tried.
						if(NumericValue.greaterThan(aSum, bSum)) {
							aIdx = 1;
							bIdx = 0;
						} else if(NumericValue.lessThan(aSum, bSum)) {
							aIdx = 0;
							bIdx = 1;
						}
						matchFound = 1;
					} else {
						// Only the first entry of columnIndexes is compared, and an empty list
						// throws.
						int iCol = PivotTable.this.sortKeys.get(iKey).columnIndexes.get(0);						
						GridCell cellA = a.get(iCol);
						GridCell cellB = b.get(iCol);
						strA = (cellA.displayText != null? cellA.displayText : cellA.text);
						strB = (cellB.displayText != null? cellB.displayText : cellB.text);
						if(PivotTable.this.sortKeys.get(iKey).aggregate) {
							NumericValue na = NumericValue.parse(exactArithmetic, strA);
							NumericValue nb = NumericValue.parse(exactArithmetic, strB);
							// If either value is not numeric the key counts as a tie. The rows
							// then fall through to the next key rather than to a text comparison.
							if(!NumericValue.isEmpty(na) && !NumericValue.isEmpty(nb)) {
								if(NumericValue.greaterThan(na, nb)) {
									aIdx = 1;
								} else if(NumericValue.lessThan(na, nb)) {
									bIdx = 1;
								}
							}
							matchFound = 1;
						} else if(!PivotTable.this.sortKeys.get(iKey).ascending && strA != null && strB != null) {
							String nErrA = NumberParser.extractNumber(strA);
							String nErrB = NumberParser.extractNumber(strB);
							if(nErrA.equals("") && nErrB.equals("")) { //both strings
								if(!strA.equals(strB)) {
									int compare = strA.compareTo(strB);
									if(compare > 0) {
										aIdx = 1;
									} else if(compare < 0) {
										bIdx = 1;
									}
								}
							} else if(!nErrA.equals("") && !nErrB.equals("")) {
								NumericValue na = NumericValue.parse(exactArithmetic, nErrA);
								NumericValue nb = NumericValue.parse(exactArithmetic, nErrB);
								if(NumericValue.greaterThan(na, nb)) {
									aIdx = 1;
								} else if(NumericValue.lessThan(na, nb)) {
									bIdx = 1;
								}
							} else if(!nErrA.equals(nErrB)) {
								if(nErrA.equals("")) {
									aIdx = 1;
								} else {
									bIdx = 1;
								}
							}
							matchFound = 1;							
						}
					}
					if(matchFound == 1) {
						if(aIdx > bIdx) {
							retVal = 1;
						} else if(aIdx < bIdx) {
							retVal = -1;
						} else {
							retVal = 0;
						}
					} else {
						// Null text sorts after any non-null text. String.compareTo is
						// case-sensitive.
						if(strA == null && strB == null) {
							retVal = 0;
						} else if(strA == null) {
							retVal = 1;
						} else if(strB == null) {
							retVal = -1;
						} else if(strA.equals(strB)) {
							retVal = 0;
						} else {
							int compare = strA.compareTo(strB);
							if(compare > 0) {
								retVal = 1;
							} else if(compare < 0) {
								retVal = -1;
							} else {
								retVal = 0;
							}
						}
					}					
					if(retVal != 0) {
						if(PivotTable.this.sortKeys.get(iKey).direction != null && PivotTable.this.sortKeys.get(iKey).direction.equals("desc")) {
							if(retVal == 1) {
								retVal = -1;
							} else {
								retVal = 1;
							}
						}
						break;
					}
				}
				iKey++;
			}				
			return retVal;			
		}
	}

	/**
	 * Gives each column, row and measure item a StyleDefinition named after the item and registers it in
	 * aliasMap. A config is replaced when the item has none, or when its style name is non-empty
	 * and matches neither the config's name nor its base's name. A config with no base is kept.
	 */
	private void assignStyles() {
		StyleDefinition parentStyle = null;
		
		if(aliasMap == null) {
			aliasMap = new HashMap<String, StyleDefinition>();
		}
		
		for(int idxCol = 0; idxCol < colColumns.size(); idxCol++) {
			ReportItem item = colColumns.get(idxCol);
			String styleName = resolveStyleName(null, item);

			StyleDefinition styleItem;
			styleItem = item.getStyle();

			if(styleItem == null || (styleName != null && !"".equals(styleName) && styleItem != null && !styleItem.name.equals(styleName) && styleItem.base != null && !styleItem.base.name.equals(styleName))) {
				// A config already named after the item becomes the parent, so the new StyleDefinition
				// layers on top of it instead of dropping its settings.
				if(styleItem != null && styleItem.name.equals(item.getName())) {
					parentStyle = styleItem;
				} else {
					if(columnLookup != null && columnLookup.containsKey(styleName)) {
						parentStyle = columnLookup.get(styleName);
					} else {
						if(defaultStyles != null && defaultStyles.containsKey("Dimension")) {
							parentStyle = defaultStyles.get("Dimension");
						}
					}
				}
				styleItem = new StyleDefinition(item.getName());
				styleItem.setBase(parentStyle);
				item.setStyle(styleItem);
				aliasMap.put(styleItem.name, styleItem);
			}
		}
		for(int idxCol2 = 0; idxCol2 < rowFields.size(); idxCol2++) {
			ReportItem item2 = rowFields.get(idxCol2);
			String styleName2 = resolveStyleName(null, item2);

			StyleDefinition styleItem2;
			styleItem2 = item2.getStyle();

			if(styleItem2 == null || (styleName2 != null && !"".equals(styleName2) && styleItem2 != null && !styleItem2.name.equals(styleName2) && styleItem2.base != null && !styleItem2.base.name.equals(styleName2))) {
				String styleBase2 = "Dimension";

				// Row items of kind 17 or 23 fall back to the Measure default; all others fall
				// back to Dimension.
				if (item2.itemType == 17 || item2.itemType == 23) {
					styleBase2 = "Measure";
				}
				
				if(styleItem2 != null && styleItem2.name.equals(item2.getName())) {
					parentStyle = styleItem2;
				} else {
					if(columnLookup != null && columnLookup.containsKey(styleName2)) {
						parentStyle = columnLookup.get(styleName2);
					} else {
						if(defaultStyles != null && defaultStyles.containsKey(styleBase2)) {
							parentStyle = defaultStyles.get(styleBase2);
						}
					}
				}
				styleItem2 = new StyleDefinition(item2.getName());
				styleItem2.setBase(parentStyle);
				item2.setStyle(styleItem2);
				aliasMap.put(styleItem2.name, styleItem2);
			}
		}
		for(int idxCol3 = 0; idxCol3 < columnSpecs.size(); idxCol3++) {
			ReportItem item3 = columnSpecs.get(idxCol3);
			String styleName3 = resolveStyleName(null, item3);

			StyleDefinition styleItem3;
			styleItem3 = item3.getStyle();

			if(styleItem3 == null || (styleName3 != null && !"".equals(styleName3) && styleItem3 != null && !styleItem3.name.equals(styleName3) && styleItem3.base != null && !styleItem3.base.name.equals(styleName3))) {
				if(styleItem3 != null && styleItem3.name.equals(item3.getName())) {
					parentStyle = styleItem3;
				} else {
					if(columnLookup != null && columnLookup.containsKey(styleName3)) {
						parentStyle = columnLookup.get(styleName3);
					} else {
						// Column specs fall back to the Measure default.
						if(defaultStyles != null && defaultStyles.containsKey("Measure")) {
							parentStyle = defaultStyles.get("Measure");
						}
					}
				}
				styleItem3 = new StyleDefinition(item3.getName());
				styleItem3.setBase(parentStyle);
				item3.setStyle(styleItem3);
				aliasMap.put(styleItem3.name, styleItem3);
			}
		}

		// Only the first cluster field receives the shared "cluster" style. It is looked up in
		// columnLookup, then defaultStyles, then falls back to Dimension.
		if(this.clusterFields != null && this.clusterFields.size() > 0) {
			String styleName4 = "cluster";
			if(columnLookup != null && columnLookup.containsKey(styleName4)) {
				parentStyle = columnLookup.get(styleName4);
			} else {
				if(defaultStyles != null && defaultStyles.containsKey(styleName4)) {
					parentStyle = defaultStyles.get(styleName4);
				}
			}
			if(parentStyle == null) {
				if(defaultStyles.containsKey("Dimension")) {
					parentStyle = defaultStyles.get("Dimension");
				}
			}
			StyleDefinition styleItem4 = new StyleDefinition(styleName4);
			styleItem4.setBase(parentStyle);
			aliasMap.put(styleName4, styleItem4);

			ReportItem item4 = this.clusterFields.get(0);
			item4.setStyle(styleItem4);
		}
	}

	/**
	 * With a null colNode, as every call here passes, the result is item.itemStyle. A matching uid
	 * with an empty stylename also falls back to itemStyle.
	 */
	private String resolveStyleName(Node colNode, ReportItem item) {
		String styleName = null;
		if(colNode != null) {
			if(colNode.hasChildNodes()) {
				java.util.List<Node> colItems = XmlDocument.getChildElements(colNode);
				for(int idxCol = 0; idxCol < colItems.size(); idxCol++) {
					if(XmlDocument.getAttribute(colItems.get(idxCol), "uid").equals(item.uid)) {
						styleName = XmlDocument.getAttribute(colItems.get(idxCol), "stylename");
						break;
					}
				}
			}
		}
		if(styleName == null || "".equals(styleName)) {
			styleName = item.itemStyle;
		}
		return styleName;
	}

	/**
	 * Loads per-item style overrides from the "item" child and rebinds items to them. An existing
	 * alias is reloaded in place. Only a new one gets a base, taken from styleIndex by key, else
	 * from basestylename.
	 */
	private void applyItemStyles(Node root, java.util.Map<String, String> styleIndex) {
		Node node = XmlDocument.getChild(root, "item");
		if(node != null) {
			java.util.List<Node> items = XmlDocument.getChildElements(node);

			for(int idxNode = 0; idxNode < items.size(); idxNode++) {
				Node item = items.get(idxNode);
				String name = XmlDocument.getAttribute(item, "name");
				String uid = XmlDocument.getAttribute(item, "uid");
				String rptSeq = XmlDocument.getAttribute(item, "rptseq");
				String fieldId = XmlDocument.getAttribute(item, "fid");
				// The key is the name, or uid_rptseq when uid is non-empty and rptseq is present,
				// plus _fid when fid is non-empty. For example, uid "7", rptseq "2" and fid "5"
				// give "7_2_5". addCustomStyle builds the same key, so both maps agree.
				String key = name;

				if(uid != null && !uid.equals("") && rptSeq != null){
					key = uid + "_" + rptSeq;
				}

				if(fieldId != null && fieldId.length() > 0) {
					key += "_" + fieldId;
				}

				StyleDefinition f;
				StyleDefinition base;
				if(aliasMap.containsKey(key)) {
					f = aliasMap.get(key);
					f.loadFrom(items.get(idxNode));
				} else {
					f = new StyleDefinition(key);

					String styleName = XmlDocument.getAttribute(item, "basestylename");
					if(styleIndex.containsKey(f.name)) {
						styleName = styleIndex.get(f.name);
					}

					base = null;

					// Default styles win over custom styles of the same name, and Dimension is the
					// last resort.
					if(styleName != null && !"".equals(styleName) && defaultStyles.containsKey(styleName)) {
						base = defaultStyles.get(styleName);
					} else if(styleName != null && !"".equals(styleName) && columnLookup.containsKey(styleName)) {
						base = columnLookup.get(styleName);
					}
					if(base == null) {
						base = defaultStyles.get("Dimension");
					}
					f.loadFrom(item, base);
					aliasMap.put(f.name, f);
				}
			}
			StyleDefinition tempItem = null;
			// Items bind by getItemKey first, and by name only when no keyed alias exists.
			for(int idxCol = 0; idxCol < colColumns.size(); idxCol++) {
				ReportItem cItem = colColumns.get(idxCol);

				if(aliasMap.containsKey(cItem.getItemKey())) {
					tempItem = aliasMap.get(cItem.getItemKey());
					cItem.setStyle(tempItem);

				} else if(aliasMap.containsKey(cItem.getName())) {
					tempItem = aliasMap.get(cItem.getName());
					cItem.setStyle(tempItem);
				}
			}
			for(int idxCol1 = 0; idxCol1 < rowFields.size(); idxCol1++) {
				ReportItem ritem = rowFields.get(idxCol1);
				if(aliasMap.containsKey(ritem.getItemKey())) {
					tempItem = aliasMap.get(ritem.getItemKey());
					ritem.setStyle(tempItem);
				} else if(aliasMap.containsKey(ritem.getName())) {
					tempItem = aliasMap.get(ritem.getName());
					ritem.setStyle(tempItem);
				}
			}
			for(int idxCol2 = 0; idxCol2 < columnSpecs.size(); idxCol2++) {
				ReportItem item1 = columnSpecs.get(idxCol2);
				if(aliasMap.containsKey(item1.getItemKey())) {
					tempItem = aliasMap.get(item1.getItemKey());
					item1.setStyle(tempItem);
				} else if(aliasMap.containsKey(item1.getName())) {
					tempItem = aliasMap.get(item1.getName());
					item1.setStyle(tempItem);
				}
			}

		}
	}


	/**
	 * Sections load in the order Global, Default, Custom, so custom styles can base themselves on
	 * defaults from this same pass.
	 */
	private void loadStyleSection(Node node, boolean userCustom) {

		Node styleGroupNode;
		java.util.List<Node> styleNodes;
		CellFormat formatItem;

		CellFormat tempCol = null;

		styleGroupNode = null;
		styleGroupNode = XmlDocument.getChild(node, "Global");
		if(styleGroupNode != null) {
			styleNodes = XmlDocument.getChildElements(styleGroupNode);

			int idxNode = 0;

			while(idxNode < styleNodes.size()) {
				formatItem = parseFormat(styleNodes.get(idxNode));
				// A style with a repeated name overwrites the earlier one.
				globalStyles.put(formatItem.name, formatItem);
				idxNode += 1;
			}

		}

		styleGroupNode = null;
		styleGroupNode = XmlDocument.getChild(node, "Default");
		if(styleGroupNode != null) {
			styleNodes = XmlDocument.getChildElements(styleGroupNode);
			int idxNode2 = 0;
			while(idxNode2 < styleNodes.size()) {
				Node snode = styleNodes.get(idxNode2);
				StyleDefinition f = new StyleDefinition(XmlDocument.getAttribute(snode, "name"));
				// A default already present becomes the base of its replacement, so repeated loads
				// layer settings instead of discarding them.
				if(defaultStyles.containsKey(f.name)) {
					f.loadFrom(styleNodes.get(idxNode2), defaultStyles.get(f.name));
					defaultStyles.put(f.name, f);
				} else {
					f.loadFrom(styleNodes.get(idxNode2), null);
					defaultStyles.put(f.name, f);
				}
				idxNode2 += 1;
			}
		}

		styleGroupNode = null;
		styleGroupNode = XmlDocument.getChild(node, "Custom");
		if(styleGroupNode != null) {
			styleNodes = XmlDocument.getChildElements(styleGroupNode);
			int idxNode3 = 0;
			while(idxNode3 < styleNodes.size()) {
				addCustomStyle(styleNodes.get(idxNode3), columnLookup);
				idxNode3 += 1;
			}
		}
		if(XmlDocument.getChild(node, "ItemStyle") != null) {
			styleNodes = XmlDocument.getChildElements(node, "ItemStyle");
			int idxNode4 = 0;
			while(idxNode4 < styleNodes.size()) {
				addCustomStyle(styleNodes.get(idxNode4), columnLookup);
				idxNode4 += 1;
			}
		}
	}

	/**
	 * The base is looked up in defaultStyles and then columnLookup, whatever targetStyles is. No
	 * match leaves the base null. A repeated key replaces the earlier entry.
	 */
	private void addCustomStyle(Node item, HashMap<String, StyleDefinition> targetStyles) {

		String name = XmlDocument.getAttribute(item, "name");
		String uid = XmlDocument.getAttribute(item, "uid");
		String rptSeq = XmlDocument.getAttribute(item, "rptseq");
		String fieldId = XmlDocument.getAttribute(item, "fid");
		String key = name;

		if(uid != null && !"".equals(uid) && rptSeq != null){
			key = uid + "_" + rptSeq;
		}
		if(fieldId != null && fieldId.length() > 0) {
			key += "_" + fieldId;
		}

		StyleDefinition f = new StyleDefinition(key);
		String styleName = XmlDocument.getAttribute(item, "basestylename");

		StyleDefinition base = null;
		if(styleName != null && !"".equals(styleName) && defaultStyles.containsKey(styleName)) {
			base = defaultStyles.get(styleName);
		} else if(styleName != null && !"".equals(styleName) && columnLookup.containsKey(styleName)) {
			base = columnLookup.get(styleName);
		}
		f.loadFrom(item, base);
		targetStyles.put(f.name, f);
	}

	/**
	 * Numeric attributes that parse below zero keep the CellFormat default. backcolor is set
	 * without that check.
	 */
	public CellFormat parseFormat(Node s) {
		Properties attributes = XmlDocument.toProperties(s);
		int itempTemp;
		String tempString = XmlDocument.attributeIfPresent(s, "formatstring");
		if(tempString != null) {
			attributes.setProperty("formatstring", tempString);
		}
		CellFormat styleItem = new CellFormat(attributes.getProperty("name"), attributes.getProperty("name"));
		styleItem.setBackColor(NumberParser.parseInt(attributes.getProperty("backcolor")));
		int tempColor = NumberParser.parseInt(attributes.getProperty("forecolor"));
		styleItem.foreColor = (tempColor > -1 ? tempColor : styleItem.foreColor);

		itempTemp = NumberParser.parseInt(attributes.getProperty("fontstyle"));
		styleItem.fontStyle = (itempTemp > -1 ? itempTemp : styleItem.fontStyle);
		styleItem.formatString = attributes.getProperty("formatstring");
		// A missing formatstring or nullvalue becomes "", so readers need no null check.
		styleItem.formatString = (styleItem.formatString == null ? "" : styleItem.formatString);

		styleItem.template = XmlDocument.attributeIfPresent(s, "template");

		styleItem.nullValue = attributes.getProperty("nullvalue");
		styleItem.nullValue = (styleItem.nullValue == null ? "" : styleItem.nullValue);
		itempTemp = NumberParser.parseInt(attributes.getProperty("bordercolor"));
		if(itempTemp > -1) {
			styleItem.setBorderColor(itempTemp);
		}

		itempTemp = NumberParser.parseInt(attributes.getProperty("textalign"));
		styleItem.alignment = (itempTemp > -1 ? itempTemp : styleItem.alignment);
		// Auto width stays on unless the attribute is exactly "F".
		styleItem.setAutoWidth(!("F".equals(attributes.getProperty("autowidth"))));

		tempString = attributes.getProperty("columnwidth");
		if(tempString != null && !"".equals(tempString)) {
			styleItem.setColumnWidth(NumberParser.parseInt(tempString));
		}

		styleItem.cssName = attributes.getProperty("cssname");

		return styleItem;
	}

	/**
	 * Finds the format for one cell and records every format it hands out in formats, with the
	 * first name winning. rowIndex and columnIndex must address an existing cell, whose text
	 * drives traffic-light colours. Returns null when the cell is null or no field matches.
	 */
	public CellFormat resolveCellFormat(int rowIndex, int columnIndex, GridCell cell) {
		CellFormat format = null;
		java.util.List<GridCell> row = cells.get(rowIndex);
		String currentValue = row.get(columnIndex).getText();
		if(cell != null && cell.info != null) {
			if (cell.info.kind == 3) {
				ReportItem item = cell.info.item;
				FieldOption option = cell.info.column;
				if(cell.kind == 4 && option != null) {

					// A field option's base style is chosen only while it is unresolved. The
					// order is the named style in defaults, then custom styles, then the
					// rowUid_colUid_suffix alias, then the Formula default.
					if(!option.resolved) {
						StyleDefinition baseStyle = null;
						if(option.styleName != null && !"".equals(option.styleName)) {
							if(defaultStyles.containsKey(option.styleName)) {
								baseStyle = defaultStyles.get(option.styleName);
							}
							if(baseStyle == null) {
								if(columnLookup.containsKey(option.styleName)) {
									baseStyle = columnLookup.get(option.styleName);
								}
							}
						}
						if(baseStyle == null) {
							if(aliasMap.containsKey(option.rowUid + "_" + option.colUid + "_" + option.suffix)) {
								baseStyle = aliasMap.get(option.rowUid + "_" + option.colUid + "_" + option.suffix);
							}
						}
						if(baseStyle == null) {
							baseStyle = defaultStyles.get("Formula");
						}
						option.setBaseStyle(baseStyle);

						formats.put(option.format.name, option.format);
						formats.put(option.baseFormat.name, option.baseFormat);
					}
					// Role 1 shares the option's own format. Other roles get a fresh format on
					// each call, so the formatString override is set on that copy rather than on
					// the shared base.
					if(cell.state == 1) {
						format = option.format;
					} else {
						format = new CellFormat(option.baseFormat.name, "");
						format.setBase(option.baseFormat);
						FieldOption option2 = cell.info.column;
						if(option2 != null && !"".equals(option2.formatString) && option2.formatString != null) {
							format.formatString = option2.formatString;
						}
					}
				} else if(cell.state == 1 || cell.state == 2) {
					format = item.titleFormat;
				} else {
					format = new CellFormat(item.dataFormat.name, "");
					format.setBase(item.dataFormat);
					if(cell != null && cell.info != null && cell.info.item.getStyle() != null) {
						item = cell.info.item;
						if(item.trafficLights != null && item.trafficLights .size() > 0) {
							ConditionalFormat light = item.findTrafficLight(currentValue);
							if(light != null) {
								// Only traffic lights of type 1 change colours.
								switch (light.type) {
										case 1 :
										format.setBackColor(light.backColor);
										format.foreColor = light.foreColor;
										break;
								}
							}
						}
						option = cell.info.column;
						if(option != null && !"".equals(option.formatString) && option.formatString != null) {
							format.formatString = option.formatString;
						} else {
							format.formatString = item.dataFormat.formatString;
						}
					}
				}
			} else {
				FieldOption option = cell.info.column;
				if(!option.resolved) {
					StyleDefinition baseStyle = null;
					if(option.styleName != null && !"".equals(option.styleName)) {
						if(defaultStyles.containsKey(option.styleName)) {
							baseStyle = defaultStyles.get(option.styleName);
						}
						if(baseStyle == null) {
							if(columnLookup.containsKey(option.styleName)) {
								baseStyle = columnLookup.get(option.styleName);
							}
						}
					}
					if(baseStyle == null) {
						if(aliasMap.containsKey(option.rowUid + "_" + option.colUid + "_" + option.suffix)) {
							baseStyle = aliasMap.get(option.rowUid + "_" + option.colUid + "_" + option.suffix);
						}
					}
					if(baseStyle == null) {
						baseStyle = defaultStyles.get("Formula");
					}
					option.setBaseStyle(baseStyle);

					formats.put(option.format.name, option.format);
					formats.put(option.baseFormat.name, option.baseFormat);
				}
				if(cell.state == 1) {
					format = option.format;
				} else {
					format = new CellFormat(option.baseFormat.name, "");
					format.setBase(option.baseFormat);
					FieldOption option2 = cell.info.column;
					if(option2 != null && !"".equals(option2.formatString) && option2.formatString != null) {
						format.formatString = option2.formatString;
					}
				}
			}

			if(!formats.containsKey(format.name)) {
				formats.put(format.name, format);
			}
		} else if(cell != null) {
			// Without a binding, the field comes from the cell's kind and index.
			ReportItem item = findFieldFor(cell);
			if(item != null && (cell.state == 1 || cell.state == 2)) {
				format = item.titleFormat;
			} else if(item != null && cell.kind == 4 && cell.info != null) {
				// tableIndex stands in the colUid position, so each child table gets its own
				// format name.
				String colAlias = cell.info.column.rowUid + "_" + cell.tableIndex + "_" + cell.info.column.suffix;
				format = new CellFormat(colAlias, "");
				if(!"".equals(cell.info.column.formatString) && cell.info.column.formatString != null) {
					format.formatString = cell.info.column.formatString;
				}
			} else if(item != null && item.dataFormat != null) {
				format = new CellFormat(item.dataFormat.name, "");
				format.setBase(item.dataFormat);
				if(cell != null && item != null && item.getStyle() != null) {
					if(item.trafficLights != null && item.trafficLights.size() > 0) {
						ConditionalFormat light = item.findTrafficLight(currentValue);
						if(light != null) {
							switch (light.type) {
									case 1 :
									format.setBackColor(light.backColor);
									format.foreColor = light.foreColor;
									break;
							}
						}
					}
					FieldOption option = item.findActiveFormula();
					if(option != null && !"".equals(option.formatString) && option.formatString != null) {
						format.formatString = option.formatString;
					} else {
						format.formatString = item.dataFormat.formatString;
					}
				}
			}
			if(format != null && !formats.containsKey(format.name)) {
				formats.put(format.name, format);
			}

		}
		return format;

	}

	/**
	 * A positive tableIndex within children reads the child table's lists, while zero or an
	 * out-of-range index falls back to this table. Kinds 3 and 5 both map to measures, and an
	 * index past the list end returns null. flags is written on the shared item as a side effect.
	 */
	private ReportItem findFieldFor(GridCell cell) {
		ReportItem field = null;
		if(cell.tableIndex > 0 && children != null && children.size() > cell.tableIndex) {
			PivotTable table = children.get(cell.tableIndex);
			switch (cell.kind) {
					case 1 :
					if(table.colFields.size() > cell.index) {
						field = table.colFields.get(cell.index);
						field.flags = 1;
					}

					break;
					case 2 :
					if(table.rowFields2.size() > cell.index) {
						field = table.rowFields2.get(cell.index);
						field.flags = 2;
					}
					break;
					case 3 :
					case 5 :
					if(table.measures.size() > cell.index) {
						field = table.measures.get(cell.index);
						field.flags = 3;
					}
					break;
			}
		} else {
			switch (cell.kind) {
					case 1 :
					if(colFields.size() > cell.index) {
						field = colFields.get(cell.index);
						field.flags = 1;
					}

					break;
					case 2 :
					if(rowFields2.size() > cell.index) {
						field = rowFields2.get(cell.index);
						field.flags = 2;
					}
					break;
					case 3 :
					case 5 :
					if(measures.size() > cell.index) {
						field = measures.get(cell.index);
						field.flags = 3;
					}
					break;
			}
		}
		return field;
	}	



   /** Orders rows column by column using the configured sort keys; the first differing column decides. */
   public class CombinationComparator implements Comparator<ValueCombination> {
      public List<SortKey> sortKeys;

      @Override
      public int compare(ValueCombination a, ValueCombination b) {
         // Stays 0 when every sort column ties or when there are no sort keys; otherwise it
         // ends as -1 or 1.
         int output = 0;

         // Key i belongs to value i of the combination, so both rows need at least as many
         // cells as there are sort keys.
         for (int index = 0; index < sortKeys.size(); ++index) {
            RowValue cell1 = a.cellValues.get(index);
            RowValue cell2 = b.cellValues.get(index);
            // Display text takes precedence over raw text when it is present.
            String val1 = (cell1.displayText != null) ? cell1.displayText : cell1.rawValue;
            String val2 = (cell2.displayText != null) ? cell2.displayText : cell2.rawValue;
            int newNumber1 = -1;
            int newNumber2 = -1;
            // An order of -1 means no ordinal. Ordinals decide only when both cells yield one,
            // whether from their numbers or parsed from text.
            if (cell1.number != null && cell2.number != null) {
               newNumber1 = NumberParser.parseOrder(cell1.number.toString());
               newNumber2 = NumberParser.parseOrder(cell2.number.toString());
            } else {
               newNumber1 = NumberParser.parseOrder(val1);
               newNumber2 = NumberParser.parseOrder(val2);
            }
            if (newNumber1 > -1 && newNumber2 > -1) {
               if (newNumber1 == newNumber2) {
                  output = 0;
               } else if (newNumber1 > newNumber2) {
                  output = 1;
               } else if (newNumber2 > newNumber1) {
                  output = -1;
               }
            } else if (!sortKeys.get(index).ascending) {
               NumericValue value1 = NumericValue.parse(PivotTable.this.exactArithmetic, val1);
               NumericValue value2 = NumericValue.parse(PivotTable.this.exactArithmetic, val2);
               if (NumericValue.greaterThan(value1, value2)) {
                  output = 1;
               } else if (NumericValue.lessThan(value1, value2)) {
                  output = -1;
               }
            } else if (val1 == null && val2 == null) {
               output = 0;
            } else if (val1 == null) {
               output = 1;
            } else if (val2 == null) {
               output = -1;
            } else if (val1.equals(val2)) {
               output = 0;
            } else {
               int test = val1.compareTo(val2);
               if (test > 0) {
                  output = 1;
               } else if (test < 0) {
                  output = -1;
               }
            }
            if (output != 0) {
               // Only the exact lowercase "desc" reverses the result. The break sits outside this
               // if, so the first non-tied column ends the loop whether or not it was flipped.
               if (sortKeys.get(index).direction != null 
               	&& sortKeys.get(index).direction.equals("desc"))
                  if (output == 1)
                     output = -1;
                  else
                     output = 1;
               break;
            }
         }
         return output;
      }
   }

}
