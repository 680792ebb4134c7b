package com.velradex.pivot;

import com.velradex.util.NumberParser;
import com.velradex.util.NumericValue;
import com.velradex.util.XmlDocument;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.w3c.dom.Node;

public class PivotTable {
	private FilterSet context;

	private boolean caseSensitive	= false;

	public String caption	= null;
	public String label	= null;

	private int depth	= 0;

	public java.util.List<PivotTable> children	= null;

	public java.util.List<Integer> indexes	= null;
	private int columnCount2;

	private String cacheKey     = null;

	private java.util.List<ReportItem>		rowFields;
	private java.util.List<ReportItem>		colColumns;
	private java.util.List<ReportItem>		columnSpecs;
	private java.util.List<ReportItem>		extraFields;
	private java.util.List<ReportItem>		colHeaders;

	private Set<String> boldColumns	= null;

	public java.util.List<java.util.List<Cell2>> cells;

	public java.util.List<ReportItem> rowFields2;
	public java.util.List<ReportItem> colFields;
	public java.util.List<ReportItem> measures;
	public java.util.List<ReportItem> clusterFields;

	private int cellCount;

	private java.util.List<FilterItem2> filters;

	private int colIndex;
	private boolean dirty;

	private java.util.List<SortKey> sortKeys;

	private Date lastUpdated = null;

	class SortKey {
		public java.util.List<Integer> columnIndexes	= new ArrayList<Integer>();
		public String direction;
		public boolean ascending;
		public boolean aggregate;

		public java.util.List<Integer> fallbackIndices;

		public SortKey() {}
	}

	/**
	 * Orders rows key by key using the enclosing table's sortKeys, not this comparator's own
	 * field. Keys with a null direction are skipped. The first key giving a non-zero result
	 * decides, and "desc" flips its sign.
	 */
	public class RowComparator implements Comparator<List<Cell2>> {
		public java.util.List<SortKey> sortKeys;
		DecimalFormat decimalFormat = new DecimalFormat("###.#######");

		@Override
		public int compare(List<Cell2> a, List<Cell2> b) {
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
						NumericValue aSum = NumericValue.empty(caseSensitive);						
						NumericValue bSum = NumericValue.empty(caseSensitive);					
						// the summed fallback columns are cached on the first cell of each row
						if(!NumericValue.isEmpty(a.get(0).numericValue) && !NumericValue.isEmpty(b.get(0).numericValue)) {
							aSum = a.get(0).numericValue;
							bSum = b.get(0).numericValue;
						} else {					
							for(int idxCol3=0; idxCol3 < PivotTable.this.sortKeys.get(iKey).fallbackIndices.size(); idxCol3++) {
								Cell2 c1 = a.get(PivotTable.this.sortKeys.get(iKey).fallbackIndices.get(idxCol3));
								Cell2 c2 = b.get(PivotTable.this.sortKeys.get(iKey).fallbackIndices.get(idxCol3));
								NumericValue v1 = NumericValue.fromDisplay(caseSensitive, c1.displayValue != null ? c1.displayValue : c1.value);
								NumericValue v2 = NumericValue.fromDisplay(caseSensitive, c2.displayValue != null ? c2.displayValue : c2.value);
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
						Cell2 cellA = a.get(iCol);
						Cell2 cellB = b.get(iCol);
						strA = (cellA.displayValue != null? cellA.displayValue : cellA.value);
						strB = (cellB.displayValue != null? cellB.displayValue : cellB.value);
						if(PivotTable.this.sortKeys.get(iKey).aggregate) {
							NumericValue na = NumericValue.fromDisplay(caseSensitive, strA);
							NumericValue nb = NumericValue.fromDisplay(caseSensitive, strB);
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
							String nErrA = NumberParser.numericPart(strA);
							String nErrB = NumberParser.numericPart(strB);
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
								NumericValue na = NumericValue.fromNumber(caseSensitive, nErrA);
								NumericValue nb = NumericValue.fromNumber(caseSensitive, nErrB);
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
	 * Gives each column, row and measure item a Formula named after the item and registers it in
	 * aliasMap. A config is replaced when the item has none, or when its style name is non-empty
	 * and matches neither the config's name nor its base's name. A config with no base is kept.
	 */
	private void assignStyles() {
		Formula parentStyle = null;
		
		if(aliasMap == null) {
			aliasMap = new HashMap<String, Formula>();
		}
		
		for(int idxCol = 0; idxCol < colColumns.size(); idxCol++) {
			ReportItem item = (ReportItem) colColumns.get(idxCol);
			String styleName = resolveStyleName(null, item);

			Formula styleItem;
			styleItem = item.getConfig();

			if(styleItem == null || (styleName != null && !"".equals(styleName) && styleItem != null && !styleItem.name.equals(styleName) && styleItem.base != null && !styleItem.base.name.equals(styleName))) {
				// A config already named after the item becomes the parent, so the new Formula
				// layers on top of it instead of dropping its settings.
				if(styleItem != null && styleItem.name.equals(item.getName())) {
					parentStyle = styleItem;
				} else {
					if(columnLookup != null && columnLookup.containsKey(styleName)) {
						parentStyle = (Formula) columnLookup.get(styleName);
					} else {
						if(defaultStyles != null && defaultStyles.containsKey("Dimension")) {
							parentStyle = (Formula) defaultStyles.get("Dimension");
						}
					}
				}
				styleItem = new Formula(item.getName());
				styleItem.setBase(parentStyle);
				item.setConfig(styleItem);
				aliasMap.put(styleItem.name, styleItem);
			}
		}
		for(int idxCol2 = 0; idxCol2 < rowFields.size(); idxCol2++) {
			ReportItem item2 = (ReportItem) rowFields.get(idxCol2);
			String styleName2 = resolveStyleName(null, item2);

			Formula styleItem2;
			styleItem2 = item2.getConfig();

			if(styleItem2 == null || (styleName2 != null && !"".equals(styleName2) && styleItem2 != null && !styleItem2.name.equals(styleName2) && styleItem2.base != null && !styleItem2.base.name.equals(styleName2))) {
				String styleBase2 = "Dimension";

				// Row items of kind 17 or 23 fall back to the Measure default; all others fall
				// back to Dimension.
				if (item2.kind == 17 || item2.kind == 23) {
					styleBase2 = "Measure";
				}
				
				if(styleItem2 != null && styleItem2.name.equals(item2.getName())) {
					parentStyle = styleItem2;
				} else {
					if(columnLookup != null && columnLookup.containsKey(styleName2)) {
						parentStyle = (Formula) columnLookup.get(styleName2);
					} else {
						if(defaultStyles != null && defaultStyles.containsKey(styleBase2)) {
							parentStyle = (Formula) defaultStyles.get(styleBase2);
						}
					}
				}
				styleItem2 = new Formula(item2.getName());
				styleItem2.setBase(parentStyle);
				item2.setConfig(styleItem2);
				aliasMap.put(styleItem2.name, styleItem2);
			}
		}
		for(int idxCol3 = 0; idxCol3 < columnSpecs.size(); idxCol3++) {
			ReportItem item3 = (ReportItem) columnSpecs.get(idxCol3);
			String styleName3 = resolveStyleName(null, item3);

			Formula styleItem3;
			styleItem3 = item3.getConfig();

			if(styleItem3 == null || (styleName3 != null && !"".equals(styleName3) && styleItem3 != null && !styleItem3.name.equals(styleName3) && styleItem3.base != null && !styleItem3.base.name.equals(styleName3))) {
				if(styleItem3 != null && styleItem3.name.equals(item3.getName())) {
					parentStyle = styleItem3;
				} else {
					if(columnLookup != null && columnLookup.containsKey(styleName3)) {
						parentStyle = (Formula) columnLookup.get(styleName3);
					} else {
						// Column specs fall back to the Measure default.
						if(defaultStyles != null && defaultStyles.containsKey("Measure")) {
							parentStyle = (Formula) defaultStyles.get("Measure");
						}
					}
				}
				styleItem3 = new Formula(item3.getName());
				styleItem3.setBase(parentStyle);
				item3.setConfig(styleItem3);
				aliasMap.put(styleItem3.name, styleItem3);
			}
		}

		// Only the first cluster field receives the shared "cluster" style. It is looked up in
		// columnLookup, then defaultStyles, then falls back to Dimension.
		if(this.clusterFields != null && this.clusterFields.size() > 0) {
			String styleName4 = "cluster";
			if(columnLookup != null && columnLookup.containsKey(styleName4)) {
				parentStyle = (Formula) columnLookup.get(styleName4);
			} else {
				if(defaultStyles != null && defaultStyles.containsKey(styleName4)) {
					parentStyle = (Formula) defaultStyles.get(styleName4);
				}
			}
			if(parentStyle == null) {
				if(defaultStyles.containsKey("Dimension")) {
					parentStyle = (Formula) defaultStyles.get("Dimension");
				}
			}
			Formula styleItem4 = new Formula(styleName4);
			styleItem4.setBase(parentStyle);
			aliasMap.put(styleName4, styleItem4);

			ReportItem item4 = (ReportItem) this.clusterFields.get(0);
			item4.setConfig(styleItem4);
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
				java.util.List<Node> colItems = XmlDocument.childElements(colNode);
				for(int idxCol = 0; idxCol < colItems.size(); idxCol++) {
					if(XmlDocument.attribute(colItems.get(idxCol), "uid").equals(item.uid)) {
						styleName = XmlDocument.attribute(colItems.get(idxCol), "stylename");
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
		Node node = XmlDocument.childElement(root, "item");
		if(node != null) {
			java.util.List<Node> items = XmlDocument.childElements(node);

			for(int idxNode = 0; idxNode < items.size(); idxNode++) {
				Node item = items.get(idxNode);
				String name = XmlDocument.attribute(item, "name");
				String uid = XmlDocument.attribute(item, "uid");
				String rptSeq = XmlDocument.attribute(item, "rptseq");
				String fieldId = XmlDocument.attribute(item, "fid");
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

				Formula f;
				Formula base;
				if(aliasMap.containsKey(key)) {
					f = (Formula) aliasMap.get(key);
					f.loadFrom(items.get(idxNode));
				} else {
					f = new Formula(key);

					String styleName = XmlDocument.attribute(item, "basestylename");
					if(styleIndex.containsKey(f.name)) {
						styleName = styleIndex.get(f.name);
					}

					base = null;

					// Default styles win over custom styles of the same name, and Dimension is the
					// last resort.
					if(styleName != null && !"".equals(styleName) && defaultStyles.containsKey(styleName)) {
						base = (Formula) defaultStyles.get(styleName);
					} else if(styleName != null && !"".equals(styleName) && columnLookup.containsKey(styleName)) {
						base = (Formula) columnLookup.get(styleName);
					}
					if(base == null) {
						base = (Formula) defaultStyles.get("Dimension");
					}
					f.loadFrom(item, base);
					aliasMap.put(f.name, f);
				}
			}
			Formula tempItem = null;
			// Items bind by getItemKey first, and by name only when no keyed alias exists.
			for(int idxCol = 0; idxCol < colColumns.size(); idxCol++) {
				ReportItem cItem = (ReportItem) colColumns.get(idxCol);

				if(aliasMap.containsKey(cItem.getItemKey())) {
					tempItem = aliasMap.get(cItem.getItemKey());
					cItem.setConfig(tempItem);

				} else if(aliasMap.containsKey(cItem.getName())) {
					tempItem = aliasMap.get(cItem.getName());
					cItem.setConfig(tempItem);
				}
			}
			for(int idxCol1 = 0; idxCol1 < rowFields.size(); idxCol1++) {
				ReportItem ritem = (ReportItem) rowFields.get(idxCol1);
				if(aliasMap.containsKey(ritem.getItemKey())) {
					tempItem = aliasMap.get(ritem.getItemKey());
					ritem.setConfig(tempItem);
				} else if(aliasMap.containsKey(ritem.getName())) {
					tempItem = aliasMap.get(ritem.getName());
					ritem.setConfig(tempItem);
				}
			}
			for(int idxCol2 = 0; idxCol2 < columnSpecs.size(); idxCol2++) {
				ReportItem item1 = (ReportItem) columnSpecs.get(idxCol2);
				if(aliasMap.containsKey(item1.getItemKey())) {
					tempItem = aliasMap.get(item1.getItemKey());
					item1.setConfig(tempItem);
				} else if(aliasMap.containsKey(item1.getName())) {
					tempItem = aliasMap.get(item1.getName());
					item1.setConfig(tempItem);
				}
			}

		}
	}

	public HashMap<String, CellFormat> formats ;
	private HashMap<String, CellFormat> globalStyles;
	private HashMap<String, Formula> defaultStyles;
	private HashMap<String, Formula> columnLookup;

	private HashMap<String, Formula> aliasMap;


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
		styleGroupNode = XmlDocument.childElement(node, "Global");
		if(styleGroupNode != null) {
			styleNodes = XmlDocument.childElements(styleGroupNode);

			int idxNode = 0;

			while(idxNode < styleNodes.size()) {
				formatItem = parseFormat(styleNodes.get(idxNode));
				// A style with a repeated name overwrites the earlier one.
				globalStyles.put(formatItem.name, formatItem);
				idxNode += 1;
			}

		}

		styleGroupNode = null;
		styleGroupNode = XmlDocument.childElement(node, "Default");
		if(styleGroupNode != null) {
			styleNodes = XmlDocument.childElements(styleGroupNode);
			int idxNode2 = 0;
			while(idxNode2 < styleNodes.size()) {
				Node snode = styleNodes.get(idxNode2);
				Formula f = new Formula(XmlDocument.attribute(snode, "name"));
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
		styleGroupNode = XmlDocument.childElement(node, "Custom");
		if(styleGroupNode != null) {
			styleNodes = XmlDocument.childElements(styleGroupNode);
			int idxNode3 = 0;
			while(idxNode3 < styleNodes.size()) {
				addCustomStyle(styleNodes.get(idxNode3), columnLookup);
				idxNode3 += 1;
			}
		}
		if(XmlDocument.childElement(node, "ItemStyle") != null) {
			styleNodes = XmlDocument.childElements(node);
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
	private void addCustomStyle(Node item, HashMap<String, Formula> targetStyles) {

		String name = XmlDocument.attribute(item, "name");
		String uid = XmlDocument.attribute(item, "uid");
		String rptSeq = XmlDocument.attribute(item, "rptseq");
		String fieldId = XmlDocument.attribute(item, "fid");
		String key = name;

		if(uid != null && !"".equals(uid) && rptSeq != null){
			key = uid + "_" + rptSeq;
		}
		if(fieldId != null && fieldId.length() > 0) {
			key += "_" + fieldId;
		}

		Formula f = new Formula(key);
		String styleName = XmlDocument.attribute(item, "basestylename");

		Formula base = null;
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
		styleItem.textAlign = (itempTemp > -1 ? itempTemp : styleItem.textAlign);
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
	public CellFormat resolveCellFormat(int rowIndex, int columnIndex, Cell2 cell) {
		CellFormat format = null;
		java.util.List<Cell2> row = cells.get(rowIndex);
		String currentValue = row.get(columnIndex).getText();
		if(cell != null && cell.binding != null) {
			if (cell.binding.kind == 3) {
				ReportItem item = cell.binding.item;
				FieldOption option = cell.binding.option;
				if(cell.kind == 4 && option != null) {

					// A field option's base formula is chosen only while it is unresolved. The
					// order is the named style in defaults, then custom styles, then the
					// rowUid_colUid_suffix alias, then the Formula default.
					if(!option.resolved) {
						Formula baseStyle = null;
						if(option.styleName != null && option.styleName != "") {
							if(defaultStyles.containsKey(option.styleName)) {
								baseStyle = (Formula) defaultStyles.get(option.styleName);
							}
							if(baseStyle == null) {
								if(columnLookup.containsKey(option.styleName)) {
									baseStyle = (Formula) columnLookup.get(option.styleName);
								}
							}
						}
						if(baseStyle == null) {
							if(aliasMap.containsKey(option.rowUid + "_" + option.colUid + "_" + option.suffix)) {
								baseStyle = (Formula) aliasMap.get(option.rowUid + "_" + option.colUid + "_" + option.suffix);
							}
						}
						if(baseStyle == null) {
							baseStyle = (Formula) defaultStyles.get("Formula");
						}
						option.setBaseFormula(baseStyle);

						formats.put(option.format.name, option.format);
						formats.put(option.baseFormat.name, option.baseFormat);
					}
					// Role 1 shares the option's own format. Other roles get a fresh format on
					// each call, so the formatString override is set on that copy rather than on
					// the shared base.
					if(cell.role == 1) {
						format = option.format;
					} else {
						format = new CellFormat(option.baseFormat.name, "");
						format.setBase(option.baseFormat);
						FieldOption option2 = cell.binding.option;
						if(option2 != null && option2.formatString != "" && option2.formatString != null) {
							format.formatString = option2.formatString;
						}
					}
				} else if(cell.role == 1 || cell.role == 2) {
					format = (CellFormat) item.titleSeries;
				} else {
					format = new CellFormat(item.defaultFormat.name, "");
					format.setBase(item.defaultFormat);
					if(cell != null && cell.binding != null && cell.binding.item.getConfig() != null) {
						item = (ReportItem) cell.binding.item;
						if(item.trafficLights != null && item.trafficLights .size() > 0) {
							ConditionalFormat light = (ConditionalFormat) item.findTrafficLight(currentValue);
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
						option = (FieldOption) cell.binding.option;
						if(option != null && option.formatString != "" && option.formatString != null) {
							format.formatString = option.formatString;
						} else {
							format.formatString = item.defaultFormat.formatString;
						}
					}
				}
			} else {
				FieldOption option = cell.binding.option;
				if(!option.resolved) {
					Formula baseStyle = null;
					if(option.styleName != null && option.styleName != "") {
						if(defaultStyles.containsKey(option.styleName)) {
							baseStyle = (Formula) defaultStyles.get(option.styleName);
						}
						if(baseStyle == null) {
							if(columnLookup.containsKey(option.styleName)) {
								baseStyle = (Formula) columnLookup.get(option.styleName);
							}
						}
					}
					if(baseStyle == null) {
						if(aliasMap.containsKey(option.rowUid + "_" + option.colUid + "_" + option.suffix)) {
							baseStyle = (Formula) aliasMap.get(option.rowUid + "_" + option.colUid + "_" + option.suffix);
						}
					}
					if(baseStyle == null) {
						baseStyle = (Formula) defaultStyles.get("Formula");
					}
					option.setBaseFormula(baseStyle);

					formats.put(option.format.name, option.format);
					formats.put(option.baseFormat.name, option.baseFormat);
				}
				if(cell.role == 1) {
					format = option.format;
				} else {
					format = new CellFormat(option.baseFormat.name, "");
					format.setBase(option.baseFormat);
					FieldOption option2 = cell.binding.option;
					if(option2 != null && option2.formatString != "" && option2.formatString != null) {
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
			if(item != null && (cell.role == 1 || cell.role == 2)) {
				format = (CellFormat) item.titleSeries;
			} else if(item != null && cell.kind == 4 && cell.binding != null) {
				// tableIndex stands in the colUid position, so each child table gets its own
				// format name.
				String colAlias = cell.binding.option.rowUid + "_" + cell.tableIndex + "_" + cell.binding.option.suffix;
				format = new CellFormat(colAlias, "");
				if(cell.binding.option.formatString != "" && cell.binding.option.formatString != null) {
					format.formatString = cell.binding.option.formatString;
				}
			} else if(item != null && item.defaultFormat != null) {
				format = new CellFormat(item.defaultFormat.name, "");
				format.setBase(item.defaultFormat);
				if(cell != null && item != null && item.getConfig() != null) {
					if(item.trafficLights != null && item.trafficLights.size() > 0) {
						ConditionalFormat light = (ConditionalFormat) item.findTrafficLight(currentValue);
						if(light != null) {
							switch (light.type) {
									case 1 :
									format.setBackColor(light.backColor);
									format.foreColor = light.foreColor;
									break;
							}
						}
					}
					FieldOption option = (FieldOption) item.findActiveFormula();
					if(option != null && option.formatString != "" && option.formatString != null) {
						format.formatString = option.formatString;
					} else {
						format.formatString = item.defaultFormat.formatString;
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
	private ReportItem findFieldFor(Cell2 cell) {
		ReportItem field = null;
		if(cell.tableIndex > 0 && children != null && children.size() > cell.tableIndex) {
			PivotTable table = (PivotTable) children.get(cell.tableIndex);
			switch (cell.kind) {
					case 1 :
					if(table.colFields.size() > cell.index) {
						field = (ReportItem) table.colFields.get(cell.index);
						field.flags = 1;
					}

					break;
					case 2 :
					if(table.rowFields2.size() > cell.index) {
						field = (ReportItem) table.rowFields2.get(cell.index);
						field.flags = 2;
					}
					break;
					case 3 :
					case 5 :
					if(table.measures.size() > cell.index) {
						field = (ReportItem) table.measures.get(cell.index);
						field.flags = 3;
					}
					break;
			}
		} else {
			switch (cell.kind) {
					case 1 :
					if(colFields.size() > cell.index) {
						field = (ReportItem) colFields.get(cell.index);
						field.flags = 1;
					}

					break;
					case 2 :
					if(rowFields2.size() > cell.index) {
						field = (ReportItem) rowFields2.get(cell.index);
						field.flags = 2;
					}
					break;
					case 3 :
					case 5 :
					if(measures.size() > cell.index) {
						field = (ReportItem) measures.get(cell.index);
						field.flags = 3;
					}
					break;
			}
		}
		return field;
	}	

}
