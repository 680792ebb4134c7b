package com.velradex.pivot;

import edu.emory.mathcs.backport.java.util.Collections;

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

import com.velradex.report.pivot.filter.FilterItem;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.report.pivot.filter.PositionInfo;
import com.velradex.engine.report.query.ColumnRef;
import com.velradex.report.pivot.tree.FilterLevel;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.shared.Resource;

public class PivotTable {

	/**
	 * A sort setting for one cluster field: the result columns it reads, its direction and whether
	 * it sorts ascending.
	 */
	class SortKey {
		public List<Integer> columnIndexes = new ArrayList<Integer>();
		public String direction;
		public boolean ascending;
		public boolean aggregate;
		public List<Integer> fallbackIndices;

		public SortKey() {
		}
	}

	private final static Logger log = LoggerFactory.getLogger(PivotTable.class);
	private CacheInfo cacheInfo;
	private Dimension dimension;
	public List<FilterItem> dataSources;
	public List<Band> bands;
	private ColumnRef evaluator;
	private FilterSet context;
	public int dataType;
	private boolean caseSensitive = false;
	private int groupDepth = 0;
	public String caption = null;
	public String label = null;
	private boolean autoFill = true;
	private int depth = 0;
	public List<PivotTable> subTables = null;
	public List<Integer> rowOrder = null;
	public double maxValue = Double.NaN;
	public double minValue = Double.NaN;
	private int maxColCount;
	public static final int AXIS_ROWS = 0;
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
	private List<ReportItem> fieldItems2;
	public List<ReportItem> columnDefinitions;
	private List<ReportItem> detailFields;
	private Set<String> activeItems = null;
	private Set<String> activeItem2 = null;
	private FilterItem2 filter2;
	public List<List<Cell2>> cells;
	public int selectedIndex = -1;
	public List<ReportItem> columnItems;
	public List<ReportItem> rowItems;
	public List<ReportItem> measureFields;
	public List<ReportItem> measureHeaders;
	public List<ReportItem> clusterFields;
	private int cellCount;
	private int bandCount;
	public int columnCount = 0;
	public int gridDepth = 0;
	private List<FilterItem2> groupItems;
	private List<List<FilterItem2>> groupLists;
	private int rowPos;
	// dirty means need re-calculation
	private boolean dirty;
	public List<FilterItem2> columnStyles;
	private List<SortKey> sortKeys;
	private Map<String, String> fieldMap;
	private Date timestamp = null;
	private boolean finished = false;
	private List<Marker> markers;
	private HashMap<String, CellFormat> formats;
	private HashMap<String, CellStyle> styleMap;
	private HashMap<String, CellStyle> styleMap2;
	private HashMap<String, CellStyle> styleMap3;
	public HashMap<String, CellFormat> publicFormats;
	public String resourcePath = null;
	private boolean rendered = false;
	private Resource resource = null;
	private double ratio = 0.6000000238418579;
	private List<Summary> summaries = null;

	public PivotTable(int dataType, int maxColCount, boolean caseSensitive, int groupDepth, String caption, String label,
			int depth) {
		this.dataType = dataType;
		this.maxColCount = maxColCount;
		this.caseSensitive = caseSensitive;
		this.groupDepth = groupDepth;
		this.depth = depth;
		// Empty captions and labels are stored as null, so later checks only need a null test.
		this.caption = (caption == null || caption.equals("")) ? null : caption;
		this.label = (label == null || label.equals("")) ? null : label;
	}

	public void initialize(CacheInfo cacheInfo, List<ReportItem> fields, List<ReportItem> columnFields,
			List<ReportItem> fieldItems, List<ReportItem> fieldItems2, List<ReportItem> detailFields,
			Set<String> activeItems, Set<String> activeItem2, List<FilterItem> dataSources, int arrangementMode,
			int columnLimit, boolean fillColumns, String cacheKey, boolean autoFill, FilterItem2 filter2,
			Dimension dimension, ColumnRef evaluator, FilterSet context, Map<Integer, PositionInfo> posInfo) {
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
		this.fieldItems2 = fieldItems2;
		this.detailFields = detailFields;
		this.filter2 = filter2;
		this.dimension = dimension;
		this.dataSources = dataSources;
		// This reads the fieldItems parameter, not this.fieldItems. In the tree case it is always
		// empty, so only columnFields or the autoFill flag turn autoFill on.
		this.autoFill = fieldItems.size() + columnFields.size() != 0 || autoFill;
		this.fillColumns = fillColumns;
		this.cacheKey = cacheKey;
		this.evaluator = evaluator;
		this.context = context;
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
			// fieldItems2, columnDefinitions, detailFields. The two items then share one state, so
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
			if (!foundState && fieldItems2 != null) {
				for (int tt = 0; tt < fieldItems2.size(); tt++) {
					if (fieldItems2.get(tt).uid.equals(ri.uid) && fieldItems2.get(tt) != ri) {
						ri.groupState = fieldItems2.get(tt).groupState;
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

			if (ri.groupState != null && ri.groupState.size() > 0 && (this.evaluator != null || this.context != null)) {
				// Children are sorted ascending only when no sort has been done yet, so an
				// existing order is kept.
				if (ri.sortedRows == null) {
					// sort by default
					ri.sortChildren("asc");
				}
				// Tree and context filtering remove values only for types 32 and 62. The other
				// types only get the default sort.
				if (ri.itemType == 32 || ri.itemType == 62) {

					if (this.evaluator != null) {
						applyTreeFilter(this.evaluator, ri, 0);
					}
					if (this.context != null) {
						removeFilteredValues(this.context, ri);
					}

				}

			}
		} else if (ri.itemType == 61 && ri.measureItems.size() > 0) {

			if (this.evaluator != null) {
			}
			// Checks this.context, not the parameter, and only hides measure items. It never
			// removes them, and it does nothing when the context has no entry for this uid.
			removeDisallowedValues(this.context, ri);
		} else if (ri.itemType == 23 && ri.expressionFields.size() > 0) {
			// For expression items, hides the measure items of nested type 61 fields whose names
			// are not listed in the context entry for that field's dimensionUid.
			for (int ef = 0; ef < ri.expressionFields.size(); ef++) {
				if (ri.expressionFields.get(ef).itemType == 61) {
					ReportItem fld = ri.expressionFields.get(ef);
					if (this.context != null && fld.dimensionUid != null && !fld.dimensionUid.equals("")
							&& this.context.entries.containsKey(fld.dimensionUid)) {
						FilterSet.FilterEntry fe = this.context.entries.get(fld.dimensionUid);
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
			ri.mapper = PivotReportBuilder.buildObjectInfo(conn, svc, uctx, ri.cmapUid, null);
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
				ObjectInfo objs = new ObjectInfo();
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
	private void applyTreeFilter(ColumnRef ce, ReportItem ri, int level) {
		for (int i = 0; i < ce.levels.size(); i++) {
			FilterLevel levelFilter = ce.levels.get(i);
			Binding lstate = ri.groupState;
			for (int j = 0; j < levelFilter.members.size(); j++) {
				if (levelFilter.members.get(j).uid.equals(ri.uid)) {
					for (int k = 0; k < lstate.size(); k++) {
						if (lstate.itemAt(k) != null) {
							int nextIndex = 0;
							String value = lstate.items.get(k).text;
							if (!levelFilter.containsValue(value)) {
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
	 * Removes state values not listed in the context entry for this item's uid. Items without an
	 * entry are left untouched.
	 */
	private void removeFilteredValues(FilterSet context2, ReportItem fe) {
		if (context2.entries.containsKey(fe.uid)) {
			FilterSet.FilterEntry values = context2.entries.get(fe.uid);

			Binding lstate = fe.groupState;
			for (int i = 0; i < lstate.size(); i++) {
				if (lstate.itemAt(i) != null) {
					String value = lstate.items.get(i).text;
					if (!values.contains(value)) {
						lstate.removeItem(value);
					}
				}
			}
		}
	}

	private void removeDisallowedValues(FilterSet context2, ReportItem fe) {
		if (this.context != null && this.context.entries.containsKey(fe.uid)) {
			FilterSet.FilterEntry values = this.context.entries.get(fe.uid);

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
		// clusterFields and columnStyles are rebuilt on every call.
		log.debug(">> processing cluster results");
		clusterFields = new ArrayList<ReportItem>();
		columnStyles = new ArrayList<FilterItem2>();

		Connection conn = null;
		try {
			if (columnDefinitions != null && columnDefinitions.size() > 0) {
				conn = svc.server.connectionPool.getConnection("IGCBASE");
				for (int i = 0; i < columnDefinitions.size(); i++) {
					this.clusterFields.add(columnDefinitions.get(i));
					this.resolveField(conn, columnDefinitions.get(i), svc, uctx);
				}
				svc.server.connectionPool.releaseConnection("IGCBASE", conn);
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
							List<List<CellValue2>> combinedList = buildCombinations(i, clusterFields);

							for (int row2 = 0; row2 < combinedList.size(); row2++) {
								String key = buildRowKey(clusterFields, combinedList.get(row2));

								boolean exists = false;
								if (collected.containsKey(key)) {
									exists = true;
								}

								if (exists != true) {
									// scan the rows for all data and get aggregate results
									List items = this.filterRowIndices(this.cells, combinedList.get(row2),
											this.clusterFields, null, null, null, false);

									HashMap<Integer, Integer> keyMap = collectKeyMap(combinedList.get(row2),
											this.clusterFields);
									collected.put(key, true);
									// apply style based on items
									if (items.size() != 0)
										this.columnStyles.add(new FilterItem2(combinedList.get(row2), items, keyMap));
								}
							}
						} else {
							// With no cluster fields, every cache item gets one empty style, so
							// the style count equals the item count.
							this.columnStyles.add(new FilterItem2(new ArrayList<CellValue2>(), new ArrayList<Object>(), null));
						}
					}

					// apply sorting to group styles
					if (this.columnStyles.size() > 0) {
						// Styles are sorted only when there are cluster fields. The sort keys are
						// kept on the table.
						if (sortKeys != null && sortKeys.size() > 0) {
							this.sortKeys = sortKeys;
							RowComparator2 comp = new RowComparator2();
							comp.sortKeys = this.sortKeys;
							Collections.sort(this.columnStyles, comp);
						}
					}

				}

			}
		} catch (Exception e) {
			svc.server.connectionPool.releaseConnection("IGCBASE", conn);
			throw e;
		}
		finally {
			svc.server.connectionPool.releaseConnection("IGCBASE", conn);

		}
	}

	/**
	 * All values of the matching field are made visible first, then the listed values are hidden,
	 * so a sheet filter excludes what it lists. Only the first filter field is matched, and row
	 * fields win over column fields.
	 */
	private void applyResultFilter(FilterItem fre, List<ReportItem> fields, List<ReportItem> columnFields) {
		log.debug(">> apply in result filter");
		boolean wasFound = false;
		for (int f = 0; f < fields.size(); f++) {
			if (fields.get(f).uid.equals(fre.fields.get(0).uid)) {
				// String.split treats the separator as a regular expression.
				String[] selected = fre.values.split(fre.separator);
				for (int i = 0; i < fields.get(f).groupState.cellValues().size(); i++) {
					((CellValue) fields.get(f).groupState.cellValues().get(i)).visible = true;
				}
				for (int i = 0; i < selected.length; i++) {
					if (fields.get(f).groupState.cellMap.containsKey(selected[i])) {
						fields.get(f).groupState.cellMap.get(selected[i]).cell.visible = false;
					}
				}
				wasFound = true;
				break;
			}
		}
		if (wasFound == false) {
			for (int f = 0; f < columnFields.size(); f++) {
				if (columnFields.get(f).uid.equals(fre.fields.get(0).uid)) {
					String[] selected = fre.values.split(fre.separator);
					for (int i = 0; i < columnFields.get(f).groupState.cellValues().size(); i++) {
						((CellValue) columnFields.get(f).groupState.cellValues().get(i)).visible = true;
					}
					for (int i = 0; i < selected.length; i++) {
						if (columnFields.get(f).groupState.cellMap.containsKey(selected[i])) {
							columnFields.get(f).groupState.cellMap.get(selected[i]).cell.visible = false;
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
			// Positions are list indexes, so they restart at 0 for fieldItems2.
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
		// fieldItems2 are resolved but are not added to the measure lists.
		for (int i = 0; i < fieldItems2.size(); i++) {
			fieldItems2.get(i).position = i;
			resolveField(conn, fieldItems2.get(i), svc, uctx);
		}
	}

	private void measureDataRange(ReportItem ri) {
		// Only type 17 items with an empty state and at least one result index are filled. The
		// fill adds one value per cache row from the first index, keyed by its row number.
		if (ri.itemType == 17 && ri.groupState.items.size() == 0 && ri.selectedIndexes.size() > 0) {
			log.debug(">> measure data range calculation");
			int intValue = ri.selectedIndexes.get(0).intValue();
			for (int i = 0; i < cacheInfo.rows.size(); i++) {
				CellValue2 cell = cacheInfo.rows.get(i).get(intValue);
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
		this.cells = new ArrayList<List<Cell2>>();

		Connection conn = svc.server.connectionPool.getConnection("IGCBASE");

		this.arrangeFields(conn, svc, uctx);
		svc.server.connectionPool.releaseConnection("IGCBASE", conn);

		this.fieldMap = fieldMap;
		this.cellCount = 0;

		// initialize fields
		for (int c = 0; c < this.fields.size(); c++) {
			ReportItem cfield = fields.get(c);
			if (cfield.itemType == 90) {
				// count the selected items of this field
				if (cfield.getSelectMode() == 2) {
					// Adds one count per field item from the sort index on. For example, 5 items
					// with sort index 2 add 3.
					this.cellCount += cfield.fieldItems.size() - cfield.getSortIndex();
				} else {
					this.cellCount++;
				}
			} else {
				this.cellCount++;
			}
		}

		this.bandCount = this.columnFields.size();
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
			bandCount++;
			break;
		case AXIS_COLUMNS:
			// The column mode reserves one more cell and always keeps at least one band.
			this.cellCount++;
			if (bandCount == 0) {
				this.bandCount = 1;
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
			if (this.fieldItems2 != null) {
				for (int r = 0; r < this.fieldItems2.size(); r++) {
					ReportItem rfield = this.fieldItems2.get(r);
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
			if (this.dataSources != null) {
				mainLoop: for (int r = 0; r < this.dataSources.size(); r++) {
					FilterItem fre = dataSources.get(r);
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
			if (this.filter2 != null) {
				// The filter is set on the cache before getItems is read for gridDepth.
				this.cacheInfo.setFilter(this.filter2.items);
			} else {
				this.cacheInfo.setFilter(null);
			}
			this.gridDepth = this.cacheInfo.getItems().size();

		}

		// With nothing on any axis, only layoutRows runs and no band lists are created.
		if (this.columnItems.size() + this.rowItems.size() + this.measureFields.size() == 0) {
			this.layoutRows();
		} else {
			// One empty cell list is added per band before the headers are built, because header
			// building fills these lists.
			for (int r = 0; r < bandCount; r++) {
				ArrayList<Cell2> cell = new ArrayList<Cell2>();
				this.cells.add(cell);
			}
			if (this.cacheInfo == null) {
				this.buildHeaderCells();

				this.rebuild();
			} else {
				this.groupItems = new ArrayList<FilterItem2>();
				this.groupLists = new ArrayList<List<FilterItem2>>();
				this.processHeaders();
			}
		}

	}

	protected void logElapsed(Date d0, String s) {
		// Logs the milliseconds elapsed since d0 at info level.
		long d1 = new Date().getTime() - d0.getTime();

		String x = s + " : " + Long.toString(d1);
		log.info(x);

	}

}
