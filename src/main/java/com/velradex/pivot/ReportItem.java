/*
 * Models one field or measure of a pivot report and turns its raw cell codes into the codes and
 * labels the report shows. The constructor first reads the sheet element's attributes.
 * fetchItemNode then loads the stored item definition by uid through ContentService. Next,
 * initProperties applies sheet-level settings and runs the loader for the item's type: expression
 * fields, chart options, custom metrics or cross-tab filters. Per-value work runs through
 * resolveCellWith, applyGrouping and applyMask, while sortChildren and appendXml order and
 * serialize the values collected in groupState. Several results are cached on the instance (active
 * formula, child index, compiled mask pattern, child items), and only the formula cache is cleared
 * by the code when its inputs change.
 */
package com.velradex.pivot;

import com.velradex.util.ErrorResponse;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.engine.report.query.QueryBuilder;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;

import java.util.Collections;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Most state is public and is set directly by callers and by the nested loaders. Instances built
 * with a null node start with defaults only; they are filled in by assigning uid and name and then
 * calling fetchItemNode.
 */
public class ReportItem
{
    private static final Logger LOG = LoggerFactory.getLogger(ReportItem.class);
    /**
     * Raw item name. fetchItemNode replaces it with the stored content name, and getDisplayName
     * prefers the display title over it.
     */
    private String name;
    public String cubeName;
    /**
     * Holds one of the codes parseItemType produces, or the stored type code that fetchItemNode
     * reads while this is still 0. Many branches test literal codes such as 17, 22, 23, 31, 71 and
     * 90.
     */
    public int itemType;
    /**
     * Normalized through MetaObject.normalizeHexId when read from a node; it is the lookup key for
     * the stored definition and the first part of getItemKey.
     */
    public String uid;
    // name of the report parameter (prompt) the item's filter values are passed as
    public String paramName;
    public String parentId;
    public String memo;
    public String description;
    public String nodePath;
    public String extraText;
    public String fieldName;
    public String fieldId;
    /**
     * sqlFunction and aggrFunction hold FUNC_ codes from parseAggrFunction. fetchItemNode fills
     * sqlFunction from the Expression element only while it is still FUNC_NONE.
     */
    public int sqlFunction;
    public int aggrFunction;
    /**
     * True only for the exact value "T", taken from the calcmode attribute or, when the Expression
     * element is used, from that element's calcmode.
     */
    public boolean calcMode;
    public String mcUid;
    public static final int FUNC_NONE = 0;
    public static final int FUNC_SUM = 1;
    public static final int FUNC_MIN = 2;
    public static final int FUNC_MAX = 3;
    public static final int FUNC_COUNT = 4;
    public static final int FUNC_AVG = 5;
    public static final int FUNC_COUNT_DISTINCT = 6;
    public List<Integer> selectedIndexes;
    public int extraCount;
    public static final String DEFAULT_SORT_ORDER = "asc";
    private StyleDefinition style;
    private ContentService contentService;
    public String sortOrder;
    public static final int TYPE_NONE = 0;
    /**
     * The TYPE_ codes 0x6d through 0x75 are 109 to 117 in decimal. The literals 110, 111, 112,
     * 113, 114 and 116 compared elsewhere in this class have the same values as TYPE_NUMBER,
     * TYPE_NUMERIC, TYPE_GROUP_FIELD, TYPE_CUSTOM_FIELD, TYPE_PREDEFINED_FIELD and
     * TYPE_RANGE_FIELD.
     */
    public static final int TYPE_TAB_DIMENSION = 0x6d;
    public static final int TYPE_NUMBER = 0x6e;
    public static final int TYPE_NUMERIC = 0x6f;
    public static final int TYPE_GROUP_FIELD = 0x70;
    public static final int TYPE_CUSTOM_FIELD = 0x71;
    public static final int TYPE_PREDEFINED_FIELD = 0x72;
    public static final int TYPE_GEO_FIELD = 0x73;
    public static final int TYPE_RANGE_FIELD = 0x74;
    public static final int TYPE_LINK_FIELD = 0x75;
    public int sequence;
    // the file cube dimension the item reads (CubeStore)
    public com.velradex.cube.Dimension cubeDimension;
    public com.velradex.cube.DimensionField fieldRef;
    public boolean formulaApplied;
    /**
     * Can come from the sheet's cmap_uid, which always wins because initProperties runs last, or
     * from the stored objinfo, which fills it only while it is still null.
     */
    public String cmapUid;
    /**
     * When set, resolveCellWith resolves codes only through it and skips every custom-type and
     * date branch.
     */
    public CodeMapper mapper;
    public List<ReportItem> parents;
    public int instanceId;
    public static final int KIND_A = 0;
    public static final int KIND_B = 1;
    public static final int KIND_C = 2;
    public static final int KIND_D = 3;
    public static final int KIND_E = 4;
    /**
     * 0 disables masking. fetchItemNode sets 1 to 4 for the pattern, base64, sha1 and aes mask
     * kinds that applyMask switches on.
     */
    public int maskType;
    private String maskPattern;
    /**
     * Compiled lazily from maskPattern on the first pattern mask and reused by every later call.
     */
    private Pattern compiledPattern;
    private String maskReplace;
    private String maskAesKey;
    /**
     * In getDisplayName this is an index into fieldItems for type-90 items in select mode 2.
     */
    private int sortIndex;
    /**
     * 1 for single and 2 for multi selection, read from the option element of type-90 items; it
     * defaults to 1.
     */
    private int selectMode;
    public CellFormat titleFormat;
    public CellFormat dataFormat;
    public String dataType;
    public int viewMode;
    public String displayLabel;
    public int flags;
    public static final int STATE_A = 0;
    public static final int STATE_B = 1;
    public static final int STATE_C = 2;
    public static final int STATE_D = 3;
    /**
     * Collects the distinct values and their row groups. fetchItemNode copies the blank, date-type
     * and date-format settings into it, and sortChildren and applyFormulas read its values.
     */
    public GroupState groupState;
    public boolean hasMeasureItems;
    public boolean hasMeasures;
    /**
     * Id of the chosen entry in formulas. activeFormulaCache memoizes the matching FieldOption for
     * findActiveFormula.
     */
    public String activeFormula;
    private FieldOption activeFormulaCache;
    public int rankCount;
    /**
     * Numeric range bucketing, built by fetchItemNode for stored items of meta type 17 and used by
     * applyGrouping.
     */
    public ItemGrouping grouping;
    public List<FieldOption> formulas;
    /**
     * Makes ItemComparator compare by extracted numbers. Several steps switch it on, and the SQL
     * type rules in initProperties and fetchItemNode can also switch it off.
     */
    public boolean numeric;
    public String itemStyle;
    public String groupMeasure;
    public boolean removeBlank;
    public String dimensionUid;
    public String measureUid;
    public boolean isDateType;
    public String dateFormat;
    /**
     * Date division and custom pattern that resolveCellWith uses for non-custom date items. A
     * non-empty timeformat attribute sets them to "CUSTOM" and that pattern before the stored
     * values are considered.
     */
    private String dateItems;
    private String dateCustom;
    public ChartOption cellOption;
    public List<MeasureItem> measureItems;
    /**
     * Name lookup for measure items of meta type 61; when names repeat, the last one read is kept.
     */
    public HashMap<String, MeasureItem> measureItemsByName;
    public List<ReportItem> childItems;
    /**
     * Lazy index of childItems keyed by fieldRef.itemId. It is built on the first getChildName
     * call and never rebuilt afterwards.
     */
    private Map<Integer, ReportItem> childrenById;
    /**
     * Copied into every nested item built from this one, except child items from getChildItems,
     * which always get level 4.
     */
    public int level;
    public String language;
    /**
     * Cube uid from the stored objinfo, taken from cube or else from cubeuid. changeUid compares
     * against it to decide whether a cross-cube lookup is needed.
     */
    private String cube;
    private String sortItemUid;
    private String dispItemUid;
    public boolean useSum;
    public boolean expandAll;
    private String dispTitle;
    private boolean hideColumn;
    public List<ReportItem> expressionFields;
    public String expressionText;
    public XmlSource measureSource;
    public List<ReportItem> fieldItems;
    public String expression;
    /**
     * Selects the resolveCellWith branch: 112 for filter groups, 114 for predefined date parts and
     * 116 for range codes. loadCrossTab and loadCustomMetric set it.
     */
    public int customType;
    public String predefinedType;
    public String predefinedDateFormat;
    /**
     * Names the date part a predefined item shows: MM, DD, WM, WEEK, HH, MI, AMPM, QUARTER or
     * CUSTOM. Any other value, including the default YYYY, yields the year.
     */
    public String dateDivision;
    public String customDateType;
    public List<FilterItem> filterItems;
    public String otherGroupValue;
    /**
     * Running index for filter items during one loadFilterTree pass; loadCrossTab resets it to 0
     * first.
     */
    private int valueCounter;
    /**
     * Snapshot of the groupState values in the order sortChildren produced; appendXml writes it
     * out.
     */
    public List<GroupValue> sortedRows;
    public List<ConditionalFormat> trafficLights;
    // Position of the item within its field list.
    public int position;
    // Whether all values of the item are selected, or must all match.
    public boolean selectAll;
    public boolean matchAll;
    // Whether number values are resolved through the item before they are compared.
    public boolean convertValues;

    /**
     * All defaults are set first, so an item built with a null node is a usable empty shell.
     * Callers then assign uid and name and call fetchItemNode. With a node, the attributes are
     * read, the stored definition is fetched when needed, and initProperties applies the rest.
     */
    public ReportItem(Connection conn, UserContext userSession, ContentService contentService, Node node, int level, String language, int instanceId) {
        isDateType = false;
        dateItems = null;
        dateCustom = null;
        hasMeasureItems = false;
        hasMeasures = false;
        activeFormula = null;
        activeFormulaCache = null;
        aggrFunction = 0;
        removeBlank = false;
        numeric = false;
        sortIndex = 0;
        selectMode = 1;
        hideColumn = false;
        viewMode = 0;
        maskType = 0;
        maskPattern = null;
        compiledPattern = null;
        maskReplace = null;
        maskAesKey = null;
        formulaApplied = false;
        cmapUid = null;
        mapper = null;
        parents = null;
        fieldName = null;
        calcMode = false;
        selectedIndexes = null;
        titleFormat = null;
        dataFormat = null;
        useSum = true;
        expandAll = false;
        dispTitle = null;
        rankCount = 0;
        extraText = null;
        extraCount = 0;
        formulas = null;
        dispItemUid = null;
        measureSource = null;
        expression = null;
        customType = 0;
        trafficLights = null;
        flags = 0;
        sequence = -1;
        this.contentService = contentService;
        this.level = level;
        this.language = language;
        this.instanceId = instanceId;
        this.removeBlank = false;
        this.selectedIndexes = new ArrayList<Integer>();
        // A fresh GroupState is tied to this item before any loader runs, because fetchItemNode
        // writes settings and values into it.
        this.groupState = new GroupState(this);
        this.formulas = new ArrayList<FieldOption>();
        this.numeric = false;
        this.activeFormula = null;
        this.sortOrder = null;
        this.itemStyle = null;
        if (node != null) {
            final Properties nodeProps = XmlDocument.attributesToProperties(node);
            String type = nodeProps.getProperty("type");
            // A missing or empty type is taken from the element name only for "Metric" elements.
            // For any other element parseItemType receives null and gives TYPE_NONE.
            if ((type == null || (type != null && type.equals(""))) && node.getNodeName().equals("Metric")) {
                type = node.getNodeName();
            }
            this.itemType = parseItemType(type);
            // Number and numeric item types sort numerically from the start, though later SQL type
            // rules may still clear the flag.
            if (this.itemType == TYPE_NUMERIC || this.itemType == TYPE_NUMBER) {
                this.numeric = true;
            }
            this.name = nodeProps.getProperty("name");
            this.paramName = nodeProps.getProperty("paramname");
            this.uid = MetaObject.normalizeHexId(nodeProps.getProperty("uid"));
            this.parentId = nodeProps.getProperty("pid");
            // memo and description default to empty text. initProperties later tests memo as a SQL
            // type name.
            this.memo = ((nodeProps.getProperty("memo") != null) ? nodeProps.getProperty("memo") : "");
            this.description = ((nodeProps.getProperty("description") != null) ? nodeProps.getProperty("description") : "");
            this.nodePath = nodeProps.getProperty("nodepath");
            // An empty or missing rankcount gives 0; non-numeric text makes Integer.parseInt throw
            // NumberFormatException out of the constructor.
            this.rankCount = ((nodeProps.getProperty("rankcount") != null && !nodeProps.getProperty("rankcount").equals("")) ? Integer.parseInt(nodeProps.getProperty("rankcount")) : 0);
            this.dispTitle = ((nodeProps.getProperty("disp_title") != null && !nodeProps.getProperty("disp_title").equals("")) ? nodeProps.getProperty("disp_title") : null);
            // Only the exact value "T" hides the column; calcmode follows the same rule below.
            this.hideColumn = (nodeProps.getProperty("hidecolumn") != null && nodeProps.getProperty("hidecolumn").equals("T"));
            // The display title is used as a parameter key. lookupParameter is asked for the
            // user's locale, a non-empty answer replaces the title, and otherwise the raw title
            // stays.
            if (this.dispTitle != null) {
                final String langTitle = igcServer.lookupParameter(conn, this.contentService, userSession, userSession.locale, this.dispTitle);
                if (langTitle != null && langTitle.length() > 0) {
                    this.dispTitle = langTitle;
                }
            }
            this.calcMode = "T".equals(nodeProps.getProperty("calcmode"));
            // Function names are upper-cased before matching, so "sum" and "Sum" both give
            // FUNC_SUM. A missing name becomes empty text and gives FUNC_NONE.
            String func = nodeProps.getProperty("sqlfunction");
            if (func == null) {
                func = "";
            }
            func = func.toUpperCase();
            this.sqlFunction = parseAggrFunction(func);
            String aggrFunc = nodeProps.getProperty("aggrfunc");
            if (aggrFunc == null) {
                aggrFunc = "";
            }
            aggrFunc = aggrFunc.toUpperCase();
            this.aggrFunction = parseAggrFunction(aggrFunc);
            // A non-empty timeformat marks the item as a custom date part. fetchItemNode keeps
            // these values only for date fields and clears them for any other field type.
            if (nodeProps.containsKey("timeformat") && !nodeProps.getProperty("timeformat").equals("")) {
                this.dateItems = "CUSTOM";
                this.dateCustom = nodeProps.getProperty("timeformat");
            }
            Node detailNode = null;
            // The stored definition is fetched only when the element has no child nodes of its
            // own; an element with children is used as the full definition. A missing content
            // service or an empty uid also skips the fetch.
            if (contentService != null && this.uid != null && this.uid.length() > 0 && !node.hasChildNodes()) {
                detailNode = this.fetchItemNode(conn, userSession, contentService);
            }
            // fetchItemNode has already run at this point, so sheet values that initProperties
            // applies, such as sortorder or cmap_uid, override the stored ones.
            this.initProperties(conn, userSession, contentService, nodeProps, node, detailNode);
        }
    }

    /**
     * Matches exact upper-case names, so callers upper-case first. Three spellings of distinct
     * count are accepted, so "COUNT DISTINCT" gives 6. Null or unknown text gives FUNC_NONE.
     */
    public static int parseAggrFunction(final String str) {
        int ret = FUNC_NONE;
        if (str != null) {
            if (str.equals("SUM")) {
                ret = FUNC_SUM;
            }
            else if (str.equals("MIN")) {
                ret = FUNC_MIN;
            }
            else if (str.equals("MAX")) {
                ret = FUNC_MAX;
            }
            else if (str.equals("COUNT")) {
                ret = FUNC_COUNT;
            }
            else if (str.equals("AVG")) {
                ret = FUNC_AVG;
            }
            else if (str.equals("COUNT_DISTINCT") || str.equals("DISTINCT_COUNT") || str.equals("COUNT DISTINCT")) {
                ret = FUNC_COUNT_DISTINCT;
            }
        }
        return ret;
    }

    public int getSortIndex() {
        return this.sortIndex;
    }

    public void setSortIndex(final int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSelectMode() {
        return this.selectMode;
    }

    /**
     * Maps an element or type name to an item type code. Names with underscores map to the TYPE_
     * constants, and the others map to literal codes such as 17 for measure or 11 for metric. For
     * example "Group_Field" gives TYPE_GROUP_FIELD (112), while "groupfield" gives 71.
     */
    public static int parseItemType(final String type) {
        int itemType = TYPE_NONE;
        // The match ignores case; null and unknown names give 0 (TYPE_NONE).
        final String lowType = (type == null) ? "" : type.toLowerCase();
        if (lowType.equals("metric")) {
            itemType = 11;
        }
        else if (lowType.equals("measuregroup")) {
            itemType = 61;
        }
        else if (lowType.equals("measure")) {
            itemType = 17;
        }
        else if (lowType.equals("groupfield")) {
            itemType = 71;
        }
        else if (lowType.equals("chartmeasure")) {
            itemType = 31;
        }
        else if (lowType.equals("formulameasure")) {
            itemType = 23;
        }
        else if (lowType.equals("custommetric")) {
            itemType = 22;
        }
        else if (lowType.equals("tabdimension")) {
            itemType = TYPE_TAB_DIMENSION;
        }
        else if (lowType.equals("number")) {
            itemType = TYPE_NUMBER;
        }
        else if (lowType.equals("numeric")) {
            itemType = TYPE_NUMERIC;
        }
        else if (lowType.equals("group_field")) {
            itemType = TYPE_GROUP_FIELD;
        }
        else if (lowType.equals("custom_field")) {
            itemType = TYPE_CUSTOM_FIELD;
        }
        else if (lowType.equals("predefined_field")) {
            itemType = TYPE_PREDEFINED_FIELD;
        }
        else if (lowType.equals("geo_field")) {
            itemType = TYPE_GEO_FIELD;
        }
        else if (lowType.equals("range_field")) {
            itemType = TYPE_RANGE_FIELD;
        }
        else if (lowType.equals("measuregroupdimension")) {
            itemType = 62;
        }
        else if (lowType.equals("link_field")) {
            itemType = TYPE_LINK_FIELD;
        }
        return itemType;
    }

    public StyleDefinition getStyle() {
        return this.style;
    }

    /**
     * style must not be null. The series are created once with ids built from style.id; later
     * calls restyle the same objects.
     */
    public void setStyle(final StyleDefinition style) {
        this.style = style;
        if (this.titleFormat == null) {
            this.titleFormat = new CellFormat(this.style.id + "_title", this.style.id);
        }
        if (this.dataFormat == null) {
            this.dataFormat = new CellFormat(this.style.id + "_data", this.style.id);
        }
        applyStyle(this.titleFormat, this.dataFormat, this.style);
    }

    /**
     * Overwrites both formats in place from the data and title parts of the style. Every visible
     * setting is copied, so no setting from an earlier style survives, except alignment in the
     * case noted below.
     */
    public static void applyStyle(final CellFormat titleFormat, final CellFormat dataFormat, final StyleDefinition style) {
        dataFormat.setFontName(style.dataStyle.fontName);
        dataFormat.fontSize = style.dataStyle.fontSize;
        // Starting from 0 drops the flags of an earlier style. The bits are then set again: bold
        // 1, italic 2, underline 4, so bold with underline gives 5.
        dataFormat.fontStyle = 0;
        dataFormat.fontStyle = (style.dataStyle.bold ? (dataFormat.fontStyle | 0x1) : dataFormat.fontStyle);
        dataFormat.fontStyle = (style.dataStyle.italic ? (dataFormat.fontStyle | 0x2) : dataFormat.fontStyle);
        dataFormat.fontStyle = (style.dataStyle.underline ? (dataFormat.fontStyle | 0x4) : dataFormat.fontStyle);
        dataFormat.foreColor = style.dataStyle.fontColor;
        dataFormat.backgroundColor = style.dataStyle.backgroundColor;
        dataFormat.borderColor = style.dataStyle.borderColor;
        dataFormat.borderStyle = style.dataStyle.borderStyle;
        // Only alignments 1 through 9 are copied; any other value leaves the format's current
        // alignment unchanged.
        switch (style.dataStyle.alignment) {
            case 1: {
                dataFormat.alignment = 1;
                break;
            }
            case 2: {
                dataFormat.alignment = 2;
                break;
            }
            case 3: {
                dataFormat.alignment = 3;
                break;
            }
            case 4: {
                dataFormat.alignment = 4;
                break;
            }
            case 5: {
                dataFormat.alignment = 5;
                break;
            }
            case 6: {
                dataFormat.alignment = 6;
                break;
            }
            case 7: {
                dataFormat.alignment = 7;
                break;
            }
            case 8: {
                dataFormat.alignment = 8;
                break;
            }
            case 9: {
                dataFormat.alignment = 9;
                break;
            }
        }
        dataFormat.setPrefix(style.dataStyle.prefix);
        dataFormat.setSuffix(style.dataStyle.suffix);
        dataFormat.setDecimalPlaces(style.dataStyle.decimalPlaces);
        // applyFormat runs twice, first with format and then with formatOptions, so settings in
        // formatOptions are applied last.
        dataFormat.applyFormat(style.dataStyle.format);
        dataFormat.setWordWrap(style.dataStyle.wordWrap);
        dataFormat.applyFormat(style.dataStyle.formatOptions);
        dataFormat.setPadding(style.dataStyle.padding);
        // Only the data format receives the style's dataFormat value; the title part sets nothing
        // equivalent.
        dataFormat.dataFormat = style.dataStyle.dataFormat;
        titleFormat.setFontName(style.titleStyle.fontName);
        titleFormat.fontSize = style.titleStyle.fontSize;
        titleFormat.fontStyle = 0;
        titleFormat.fontStyle = (style.titleStyle.bold ? (titleFormat.fontStyle | 0x1) : titleFormat.fontStyle);
        titleFormat.fontStyle = (style.titleStyle.italic ? (titleFormat.fontStyle | 0x2) : titleFormat.fontStyle);
        titleFormat.fontStyle = (style.titleStyle.underline ? (titleFormat.fontStyle | 0x4) : titleFormat.fontStyle);
        titleFormat.foreColor = style.titleStyle.fontColor;
        titleFormat.backgroundColor = style.titleStyle.backgroundColor;
        titleFormat.borderColor = style.titleStyle.borderColor;
        titleFormat.borderStyle = style.titleStyle.borderStyle;
        switch (style.titleStyle.alignment) {
            case 1: {
                titleFormat.alignment = 1;
                break;
            }
            case 2: {
                titleFormat.alignment = 2;
                break;
            }
            case 3: {
                titleFormat.alignment = 3;
                break;
            }
            case 4: {
                titleFormat.alignment = 4;
                break;
            }
            case 5: {
                titleFormat.alignment = 5;
                break;
            }
            case 6: {
                titleFormat.alignment = 6;
                break;
            }
            case 7: {
                titleFormat.alignment = 7;
                break;
            }
            case 8: {
                titleFormat.alignment = 8;
                break;
            }
            case 9: {
                titleFormat.alignment = 9;
                break;
            }
        }
        titleFormat.setPrefix(style.titleStyle.prefix);
        titleFormat.setSuffix(style.titleStyle.suffix);
        titleFormat.setDecimalPlaces(style.titleStyle.decimalPlaces);
        titleFormat.applyFormat(style.titleStyle.format);
        titleFormat.setWordWrap(style.titleStyle.wordWrap);
        titleFormat.applyFormat(style.titleStyle.formatOptions);
        titleFormat.setPadding(style.titleStyle.padding);
    }

    /**
     * Without a format the plain Double text is returned, so 30 becomes "30.0"; with a format,
     * NumberParser.format renders the value.
     */
    private String formatNumber(final double v, final String formatStr) {
        String ret = Double.toString(v);
        if (formatStr != null && !formatStr.equals("")) {
            ret = NumberParser.format(v, formatStr);
        }
        return ret;
    }

    /**
     * Turns a measure value into a range label when the item is type 17, grouping is on and the
     * step is positive. Otherwise, and for every other item, the input comes back unchanged. A
     * value that does not parse gives "NaN".
     */
    public String applyGrouping(String v) {
        String ret = v;
        if (this.itemType == 17 && this.groupState != null && this.grouping != null && this.grouping.stepInterval > 0.0 && this.grouping.useGrouping) {
            final String underMinLabel = this.grouping.underMinLabel;
            final String overMaxLabel = this.grouping.overMaxLabel;
            final String groupLabel = this.grouping.groupLabel;
            final String groupFormat = this.grouping.groupFormat;
            final double interval = this.grouping.stepInterval;
            final double groupMax = this.grouping.groupMax;
            final double groupMin = this.grouping.groupMin;
            final double numValue = NumberParser.parseDouble(v);
            if (Double.isNaN(numValue)) {
                ret = "NaN";
            }
            else if (groupMin > -1.0 && numValue < groupMin) {
                ret = underMinLabel.replaceAll("%MIN", this.formatNumber(groupMin, groupFormat));
            }
            else if (groupMax > -1.0 && numValue > groupMax) {
                ret = overMaxLabel.replaceAll("%MAX", this.formatNumber(groupMax, groupFormat));
            }
            else {
                // buckets of one step interval, counted from the group minimum (or zero)
                double minIndex = 0.0;
                if (groupMin > -1.0) {
                    minIndex = groupMin;
                }
                // Example: groupMin 5, interval 10 and value 37 give 5 + floor(32 / 10) * 10 = 35,
                // so the label spans 35 to 45. With no minimum, the same 37 lands in 30 to 40.
                final double calcIndex = minIndex + Math.floor((numValue - minIndex) / interval) * interval;
                ret = groupLabel.replaceAll("%MIN", this.formatNumber(calcIndex, groupFormat)).replaceAll("%MAX", this.formatNumber(calcIndex + interval, groupFormat));
            }
        }
        return ret;
    }

    /**
     * Looks up a child by the item id of its fieldRef and returns that child's name, or null when
     * none matches. The index is built once from childItems and skips children without a fieldRef;
     * a later equal id overwrites an earlier one. childItems must be set before the first call,
     * since the index is built only from it.
     */
    public String getChildName(final Connection conn, final ContentService contentService, final int itemId) {
        String ciName = null;
        if (this.childrenById == null && this.childItems != null) {
            this.childrenById = new HashMap<Integer, ReportItem>();
            for (int i = 0; i < this.childItems.size(); ++i) {
                if (this.childItems.get(i).fieldRef != null) {
                    final int childItemId = this.childItems.get(i).fieldRef.itemId;
                    this.childrenById.put(childItemId, this.childItems.get(i));
                }
            }
        }
        if (this.childrenById.containsKey(itemId)) {
            final ReportItem ci = this.childrenById.get(itemId);
            ciName = ci.getName();
        }
        return ciName;
    }

    public FieldOption findActiveFormula() {
        // Deleted formulas are never returned. The match is cached, and setActiveFormula and
        // initProperties clear that cache.
        if (this.formulas.size() > 0) {
            if (this.activeFormula != null) {
                if (this.activeFormulaCache != null) {
                    return this.activeFormulaCache;
                }
                // Entries that carry the active id but are marked deleted are passed over, so a
                // later entry with the same id can still match.
                for (int i = 0; i < this.formulas.size(); ++i) {
                    if (this.formulas.get(i).id.equals(this.activeFormula)) {
                        if (!this.formulas.get(i).deleted) {
                            this.activeFormulaCache = this.formulas.get(i);
                            return this.formulas.get(i);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * item must not be null. Clearing the cache makes the next findActiveFormula search the list
     * again.
     */
    public void setActiveFormula(final FieldOption item) {
        this.activeFormula = item.id;
        this.activeFormulaCache = null;
    }

    public String getCube() {
        return this.cube;
    }

    /**
     * Unlike the constructor, this fetches the stored definition whenever a uid and content
     * service exist, even if template has children. It then applies props and template through
     * initProperties.
     */
    public void loadFromNode(final Connection conn, final UserContext userSession, final ContentService contentService, final Node template, final Properties props) {
        Node detailNode = null;
        if (contentService != null && this.uid != null && this.uid.length() > 0) {
            detailNode = this.fetchItemNode(conn, userSession, contentService);
        }
        this.initProperties(conn, userSession, contentService, props, template, detailNode);
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Combines uid and instance id, so uid "X" in instance 2 gives "X_2", and the same uid used in
     * two instances yields distinct keys.
     */
    public String getItemKey() {
        return this.uid + "_" + this.instanceId;
    }

    /** The key of the constant that holds the item's filter values: its parameter name. */
    public String getParamKey() {
        return this.paramName;
    }

    /**
     * For type 90 in select mode 2, the title or name of the field item at sortIndex is shown.
     * Type 90 in any other mode shows the plain name, and other types prefer the display title.
     * The chosen text passes through NumberParser.toDisplayText.
     */
    public String getDisplayName() {
        String ret = this.name;
        if (this.itemType == 90) {
            if (this.selectMode == 2) {
                // sortIndex must be a valid index into fieldItems, which fetchItemNode fills for
                // meta type 90.
                final ReportItem selected = this.fieldItems.get(this.sortIndex);
                if (selected.dispTitle != null) {
                    ret = selected.dispTitle;
                }
                else {
                    ret = selected.name;
                }
            }
        }
        else if (this.dispTitle != null) {
            ret = this.dispTitle;
        }
        return NumberParser.toDisplayText(ret);
    }

    public boolean isHideColumn() {
        return this.hideColumn;
    }

    public String getSortItemUid() {
        return this.sortItemUid;
    }

    public String getDispItemUid() {
        return this.dispItemUid;
    }

    /**
     * Reads the stored definition of uid and copies its settings onto this item. It returns the
     * /smsg/item node, or null when no object is found. It overwrites the name, may change
     * itemType, numeric, date and mask settings and groupState, and builds nested field items for
     * meta types 70 and 90; each nested item fetches its own definition.
     */
    public Node fetchItemNode(final Connection conn, final UserContext userSession, final ContentService contentService) {
        Node ret = null;
        MetaObject item = null;
        if (NumberParser.hasText(this.uid)) {
            item = contentService.findObjectByKey(conn, userSession, this.uid, true);
        }
        if (item != null) {
            final String contentText = contentService.getContentItem(conn, userSession, item, true, 0);
            final XmlDocument doc = new XmlDocument(contentText);
            ret = doc.selectNode("/smsg/item");
            // A type already set from the sheet is kept; only an unset type takes the stored code.
            if (this.itemType == 0) {
                this.itemType = MetaObject.getTypeCode(XmlDocument.attributesToProperties(ret).getProperty("type"));
            }
            final Node objInfo = doc.selectNode("/smsg/item/objinfo");
            if (objInfo != null) {
                this.cube = XmlDocument.getAttribute(objInfo, "cube");
                // The cube uid falls back to the cubeuid attribute when cube is missing or empty.
                if (this.cube == null || "".equals(this.cube)) {
                    this.cube = XmlDocument.getAttribute(objInfo, "cubeuid");
                }
                this.sortItemUid = XmlDocument.getAttribute(objInfo, "optsortitemuid");
                this.dispItemUid = XmlDocument.getAttribute(objInfo, "optdispitemuid");
                this.fieldId = XmlDocument.getAttribute(objInfo, "fieldid");
                // A cmap_uid already set is kept; the stored value fills it only while it is
                // empty.
                if (this.cmapUid == null) {
                    final String color = XmlDocument.getAttribute(objInfo, "cmap_uid");
                    if (color != null && !color.equals("")) {
                        this.cmapUid = color;
                    }
                }
            }
            final Node options = doc.selectNode("/smsg/item/options");
            if (options != null) {
                // useSum stays true unless the value is exactly "F", while expandAll needs exactly
                // "T".
                this.useSum = !"F".equals(XmlDocument.getAttribute(options, "usesum"));
                this.expandAll = "T".equals(XmlDocument.getAttribute(options, "expandall"));
            }
            final Node fieldNameNode = doc.selectNode("/smsg/item/Metric/FieldInfo/Field");
            if (fieldNameNode != null) {
                this.fieldName = XmlDocument.getAttribute(fieldNameNode, "name");
                this.dataType = XmlDocument.getAttribute(fieldNameNode, "datatype");
                this.mcUid = XmlDocument.getAttribute(fieldNameNode, "mcuid");
                // dataType must be present whenever the Field element exists. Codes 3, 4 and 5
                // from QueryBuilder.typeCode mark a date field. Any other type drops the custom
                // date settings from timeformat and can only switch numeric on, never off.
                final int fieldType = QueryBuilder.typeCode(this.dataType.toUpperCase());
                if (fieldType == 3 || fieldType == 4 || fieldType == 5) {
                    this.isDateType = true;
                }
                else {
                    this.dateItems = null;
                    this.dateCustom = null;
                    final boolean isNum = QueryBuilder.isNumericType(this.dataType);
                    if (!this.numeric) {
                        this.numeric = isNum;
                    }
                }
            }
            final Node codeOption = doc.selectNode("/smsg/item/Metric/CodeTable");
            if (codeOption != null) {
                String viewModeStr = XmlDocument.getAttribute(codeOption, "viewmode");
                if (viewModeStr == null) {
                    viewModeStr = "";
                }
                // viewmode "code" gives 1 and "value" gives 2; any other value leaves viewMode as
                // it was.
                if (viewModeStr.equals("code")) {
                    this.viewMode = 1;
                }
                else if (viewModeStr.equals("value")) {
                    this.viewMode = 2;
                }
                this.displayLabel = XmlDocument.getAttribute(codeOption, "displabel");
                if (this.displayLabel != null && this.displayLabel.equals("")) {
                    this.displayLabel = null;
                }
            }
            // The stored content name replaces any name from the sheet. The display title is
            // looked up from it only when disp_title gave none.
            this.name = item.contentName;
            if (this.dispTitle == null && this.contentService != null) {
                final String langTitle = igcServer.lookupParameter(conn, this.contentService, userSession, userSession.locale, this.name);
                if (langTitle != null && langTitle.length() > 0) {
                    this.dispTitle = langTitle;
                }
            }
            // Types 110 and 111 are TYPE_NUMBER and TYPE_NUMERIC, so these and type 17 always sort
            // numerically from here on.
            if (this.itemType == 17 || this.itemType == 111 || this.itemType == 110) {
                this.numeric = true;
            }
            // The grouping is created even without a Grouping element, in which case ItemGrouping
            // keeps its defaults.
            if (item.metaType == 17) {
                final Node gnode = doc.selectNode("/smsg/item/Grouping");
                this.grouping = new ItemGrouping(gnode);
            }
            final Node fieldExprNode = doc.selectNode("/smsg/item/Expression");
            // Fills the SQL function only when the sqlfunction attribute gave none. AVERAGE maps
            // to FUNC_AVG, COUNT and COUNT_ALL to FUNC_COUNT, and the other names to their FUNC_
            // values. calcMode is then taken from this element, even when its type is unknown.
            if (fieldExprNode != null && this.sqlFunction == 0) {
                final String sqlFunc = XmlDocument.getAttribute(fieldExprNode, "type");
                if ("AVERAGE".equals(sqlFunc)) {
                    this.sqlFunction = 5;
                }
                else if ("COUNT".equals(sqlFunc) || "COUNT_ALL".equals(sqlFunc)) {
                    this.sqlFunction = 4;
                }
                else if ("COUNT DISTINCT".equals(sqlFunc)) {
                    this.sqlFunction = 6;
                }
                else if ("SUM".equals(sqlFunc)) {
                    this.sqlFunction = 1;
                }
                else if ("MIN".equals(sqlFunc)) {
                    this.sqlFunction = 2;
                }
                else if ("MAX".equals(sqlFunc)) {
                    this.sqlFunction = 3;
                }
                this.calcMode = "T".equals(XmlDocument.getAttribute(fieldExprNode, "calcmode"));
            }
            final Node fieldMaskNode = doc.selectNode("/smsg/item/mask");
            if (fieldMaskNode != null) {
                final String maskType = XmlDocument.getAttribute(fieldMaskNode, "type");
                // The local maskType shadows the field. The field keeps 0 for an unknown kind, and
                // the mask texts are read only when a kind matched.
                if ("pattern".equals(maskType)) {
                    this.maskType = 1;
                }
                else if ("base64".equals(maskType)) {
                    this.maskType = 2;
                }
                else if ("sha1".equals(maskType)) {
                    this.maskType = 3;
                }
                else if ("aes".equals(maskType)) {
                    this.maskType = 4;
                }
                if (this.maskType > 0) {
                    this.maskPattern = XmlDocument.getChildText(fieldMaskNode, "pattern");
                    this.maskReplace = XmlDocument.getChildText(fieldMaskNode, "pattern_replace");
                    this.maskAesKey = XmlDocument.getChildText(fieldMaskNode, "aes_pp");
                }
            }
            final Node metaInfo = doc.selectNode("/smsg/item/objinfo");
            if (metaInfo != null) {
                final Properties props = XmlDocument.attributesToProperties(metaInfo);
                // objinfo is read again here as a property set; only a non-empty sortorder
                // replaces the current one.
                if (props.containsKey("sortorder") && props.getProperty("sortorder") != null && !props.getProperty("sortorder").equals("")) {
                    this.sortOrder = props.getProperty("sortorder");
                }
                if (props.containsKey("sorttype") && props.getProperty("sorttype") != null && !props.getProperty("sorttype").equals("")) {
                    // Type 17 is always numeric. For other items, a NUMBER, FLOAT, INT or BIGINT
                    // sort type sets numeric, a VARCHAR, CHAR or VARCHAR2 sort type clears it, and
                    // any other type leaves it unchanged.
                    this.numeric = (this.itemType == 17 || (isNumericSqlType(props.getProperty("sorttype")) ? !isTextSqlType(props.getProperty("sorttype")) : this.numeric));
                }
                if (props.containsKey("itemstyle") && props.getProperty("itemstyle") != null) {
                    this.itemStyle = props.getProperty("itemstyle");
                }
                if (props.containsKey("groupmeasure") && props.getProperty("groupmeasure") != null) {
                    this.groupMeasure = props.getProperty("groupmeasure");
                }
                // removeblank and isdatetype can only switch these flags on here, and each is
                // mirrored into groupState.
                if (props.containsKey("removeblank") && props.getProperty("removeblank").equals("T")) {
                    this.removeBlank = true;
                    this.groupState.removeBlank = this.removeBlank;
                }
                if (props.containsKey("isdatetype") && props.getProperty("isdatetype").equals("T")) {
                    this.isDateType = true;
                    this.groupState.dateType = this.isDateType;
                }
                // A present dateformat attribute is copied even when empty, and groupState
                // receives the same value.
                if (props.containsKey("dateformat")) {
                    this.dateFormat = props.getProperty("dateformat");
                    this.groupState.dateFormat = this.dateFormat;
                }
                // timeformat from the sheet wins over the stored dateitems and datecustom, because
                // those are taken only while the fields are still null.
                if (this.dateItems == null && props.containsKey("dateitems")) {
                    this.dateItems = props.getProperty("dateitems");
                }
                if (this.dateCustom == null && props.containsKey("datecustom")) {
                    this.dateCustom = props.getProperty("datecustom");
                }
                // A date item with a custom pattern but no parse format falls back to
                // yyyyMMddHHmmss, whatever the type code is.
                if (this.isDateType && this.dateCustom != null && this.dateFormat == null && this.dataType != null) {
                    final int fieldType2 = QueryBuilder.typeCode(this.dataType.toUpperCase());
                    if (fieldType2 == 3) {
                        this.dateFormat = "yyyyMMddHHmmss";
                    }
                    else {
                        this.dateFormat = "yyyyMMddHHmmss";
                    }
                }
                // Meta type 61 keeps its measure items in a list and a name map. Meta type 62 also
                // adds each name as a groupState value with index -1.
                if (item.metaType == 61) {
                    this.dimensionUid = props.getProperty("dimension_uid");
                    this.measureUid = props.getProperty("measure_uid");
                    this.measureItems = new ArrayList<MeasureItem>();
                    this.measureItemsByName = new HashMap<String, MeasureItem>();
                    final Node measureItems = doc.selectNode("/smsg/item/MeasureItems");
                    if (measureItems != null) {
                        for (int i = 0; i < measureItems.getChildNodes().getLength(); ++i) {
                            final Node mi = measureItems.getChildNodes().item(i);
                            // Node type 1 is Node.ELEMENT_NODE, so text and comment nodes between
                            // elements are skipped.
                            if (mi.getNodeType() == 1) {
                                final MeasureItem mitem = new MeasureItem();
                                mitem.uid = MetaObject.normalizeHexId(XmlDocument.getAttribute(mi, "uid"));
                                mitem.name = XmlDocument.getAttribute(mi, "name");
                                this.measureItems.add(mitem);
                                this.measureItemsByName.put(mitem.name, mitem);
                            }
                        }
                    }
                }
                else if (item.metaType == 62) {
                    this.measureItems = new ArrayList<MeasureItem>();
                    final Node measureItems = doc.selectNode("/smsg/item/MeasureItems");
                    if (measureItems != null) {
                        for (int i = 0; i < measureItems.getChildNodes().getLength(); ++i) {
                            // hasMeasureItems turns true as soon as MeasureItems has any child
                            // node, before the element check below.
                            this.hasMeasureItems = true;
                            final Node mi = measureItems.getChildNodes().item(i);
                            if (mi.getNodeType() == 1) {
                                final MeasureItem mitem = new MeasureItem();
                                mitem.uid = MetaObject.normalizeHexId(XmlDocument.getAttribute(mi, "uid"));
                                mitem.name = XmlDocument.getAttribute(mi, "name");
                                this.measureItems.add(mitem);
                                this.groupState.addValue(mitem.name, mitem.name, mitem.name, -1, null);
                            }
                        }
                    }
                }
                else if (item.metaType == 70) {
                    // Meta type 70 refers to one field item, built as an empty shell and filled by
                    // its own fetch. A missing or empty fieldid leaves fieldItems null.
                    final String fieldItemUid = props.getProperty("fieldid");
                    final String fieldItemName = props.getProperty("fieldname");
                    if (fieldItemUid != null && !fieldItemUid.equals("")) {
                        this.fieldItems = new ArrayList<ReportItem>();
                        final ReportItem fieldItem = new ReportItem(conn, userSession, this.contentService, null, this.level, this.language, this.instanceId);
                        fieldItem.uid = MetaObject.normalizeHexId(fieldItemUid);
                        fieldItem.name = fieldItemName;
                        fieldItem.fetchItemNode(conn, userSession, this.contentService);
                        this.fieldItems.add(fieldItem);
                    }
                }
                else if (item.metaType == 90) {
                    final Node optionNode = doc.selectNode("/smsg/item/option");
                    if (optionNode != null) {
                        final String selectType = XmlDocument.getAttribute(optionNode, "type");
                        // Only "single" and "multi" change selectMode; other values keep the
                        // default 1.
                        if ("single".equals(selectType)) {
                            this.selectMode = 1;
                        }
                        else if ("multi".equals(selectType)) {
                            this.selectMode = 2;
                        }
                    }
                    // Each item element under Fields becomes a nested item fetched by uid, in
                    // document order, which is the order sortIndex refers to.
                    this.fieldItems = new ArrayList<ReportItem>();
                    final Node fieldsNode = doc.selectNode("/smsg/item/Fields");
                    if (fieldsNode != null) {
                        final List<Node> fieldItemNodes = XmlDocument.getChildElements(fieldsNode, "item");
                        for (int j = 0; j < fieldItemNodes.size(); ++j) {
                            final Node fieldNode = fieldItemNodes.get(j);
                            final Properties fieldProps = XmlDocument.attributesToProperties(fieldNode);
                            final ReportItem fieldItem2 = new ReportItem(conn, userSession, this.contentService, null, this.level, this.language, this.instanceId);
                            fieldItem2.uid = MetaObject.normalizeHexId(fieldProps.getProperty("uid"));
                            fieldItem2.name = fieldProps.getProperty("name");
                            fieldItem2.fetchItemNode(conn, userSession, this.contentService);
                            this.fieldItems.add(fieldItem2);
                        }
                    }
                }
            }
        }
        else if (this.uid == null || this.uid.indexOf("-") >= 0) {
            ReportItem.LOG.info(">> Item not found");
        }
        return ret;
    }

    /**
     * Returns the masked text, or null when no mask kind is set, the input is null, or the needed
     * pattern or key is missing; a null result therefore means no masking took place. Kind 1
     * replaces every regex match with maskReplace. Kind 2 base64-encodes the platform-default
     * bytes. Kind 3 gives the hex text of NumberParser.sha1Digest. Kind 4 encrypts with maskAesKey
     * through NumberParser.
     */
    public String applyMask(final String v) {
        String ret = null;
        if (this.maskType <= 0 || v == null) {
            return ret;
        }
        switch (this.maskType) {
            case 1: {
                if (this.maskPattern != null && this.maskPattern.length() > 0) {
                    // The pattern is compiled once and reused, so changing maskPattern afterwards
                    // has no effect on later calls.
                    if (this.compiledPattern == null) {
                        this.compiledPattern = Pattern.compile(this.maskPattern);
                    }
                    if (this.compiledPattern != null) {
                        ret = this.compiledPattern.matcher(v).replaceAll(this.maskReplace);
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                ret = NumberParser.encodeBase64(v.getBytes());
                break;
            }
            case 3: {
                ret = NumberParser.toHex(NumberParser.sha1Digest(v));
                break;
            }
            case 4: {
                if (this.maskAesKey != null && this.maskAesKey.length() > 0) {
                    ret = NumberParser.encryptAes(v, this.maskAesKey);
                    break;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * On the first call, builds one type-17 child at level 4 per measure item. Each child copies
     * its name and uid and fetches its definition when possible. measureItems must be set on that
     * first call; the list is then cached, and later changes to measureItems are not reflected.
     */
    public List<ReportItem> getChildItems(final Connection conn, final UserContext userSession, final ContentService contentService) {
        if (this.childItems == null) {
            this.childItems = new ArrayList<ReportItem>();
            for (int i = 0; i < this.measureItems.size(); ++i) {
                final ReportItem childItem = new ReportItem(conn, userSession, contentService, null, 4, this.language, this.instanceId);
                childItem.itemType = 17;
                childItem.name = this.measureItems.get(i).name;
                childItem.uid = this.measureItems.get(i).uid;
                if (contentService != null && childItem.uid != null && childItem.uid.length() > 0) {
                    childItem.fetchItemNode(conn, userSession, contentService);
                }
                this.childItems.add(childItem);
            }
        }
        return this.childItems;
    }

    /**
     * Rebinds the item to its counterpart in another cube, found by name, cubeName and itemType.
     * When cubeUid equals the current cube nothing changes and true is returned. On success uid,
     * name and cube are replaced and the definition is fetched again. false means no counterpart
     * exists and the item is left as it was. cubeUid must not be null.
     */
    public boolean changeUid(final Connection conn, final UserContext userSession, final ContentService contentService, final String cubeUid) {
        boolean ret = true;
        if (!cubeUid.equals(this.cube)) {
            final MetaObject cubeInfo = contentService.findObjectByKey(conn, userSession, cubeUid, false);
            final MetaObject item = contentService.findCrossCubeObject(cubeInfo, this.name, this.cubeName, this.itemType);
            if (item != null) {
                this.uid = item.uid;
                this.name = item.contentName;
                this.cube = cubeUid;
                // fetchItemNode may replace cube again with the value stored in the new item's
                // objinfo.
                this.fetchItemNode(conn, userSession, contentService);
            }
            else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Applies sheet-level settings on top of the stored definition: sort order, the memo SQL type,
     * the active formula, the formula options and cmap_uid. It then runs the loader for the item
     * type. The type-specific loaders read itemData when a stored definition was fetched and fall
     * back to refNode otherwise.
     */
    public void initProperties(final Connection conn, final UserContext userSession, final ContentService contentService, final Properties refNodeProps, final Node refNode, final Node itemData) {
        this.sortOrder = ((refNodeProps != null && refNodeProps.getProperty("sortorder") != null && !refNodeProps.getProperty("sortorder").equals("")) ? refNodeProps.getProperty("sortorder") : this.sortOrder);
        // the memo may carry a SQL type name that decides numeric sorting
        this.numeric = ((this.memo != null && !"".equals(this.memo) && isNumericSqlType(this.memo)) ? !isTextSqlType(this.memo) : this.numeric);
        // A missing activeformula stays null and an empty one becomes null; any other value is
        // kept. The cache is reset because the id may have changed.
        this.activeFormula = ((refNodeProps != null && (refNodeProps.getProperty("activeformula") == null || !"".equals(refNodeProps.getProperty("activeformula")))) ? refNodeProps.getProperty("activeformula") : null);
        this.activeFormulaCache = null;
        // the formula options (subtotals, percent of total, rank …) the sheet gives the item
        final Node formulaList = XmlDocument.getChild(refNode, "Formulas");
        // Without a Formulas element the existing list is kept; on first use that is the empty
        // list from the constructor.
        if (formulaList != null) {
            this.formulas = new ArrayList<FieldOption>();
            for (final Node formulaNode : XmlDocument.getChildElements(formulaList)) {
                this.formulas.add(new FieldOption(formulaNode));
            }
        }
        if (refNodeProps != null && refNodeProps.containsKey("cmap_uid") && refNodeProps.getProperty("cmap_uid") != null) {
            this.cmapUid = refNodeProps.getProperty("cmap_uid");
        }
        if (this.itemType == 17) {
            // Type 17 takes activeformula as it stands, so for measures an empty value stays empty
            // text rather than becoming null.
            this.activeFormula = ((refNodeProps != null) ? refNodeProps.getProperty("activeformula") : null);
            this.loadExpressionFields(conn, userSession, (itemData == null) ? refNode : itemData);
        }
        else if (this.itemType == 31) {
            final MetaObject metaInfo = contentService.findObjectByKey(conn, userSession, this.uid, false);
            final String contentText = contentService.getContentItem(conn, userSession, metaInfo, true, 0);
            final XmlDocument doc = new XmlDocument(contentText);
            final Node cellOptionNode = doc.selectNode("/smsg/item/CellOption");
            if (cellOptionNode != null) {
                this.cellOption = new ChartOption(conn, userSession, contentService, cellOptionNode, this.level, this.language);
            }
            else {
                this.cellOption = new ChartOption(conn, userSession, contentService, null, this.level, this.language);
                this.cellOption.displayMode = 1;
                this.cellOption.chartType = 21;
            }
        }
        else if (this.itemType == 23) {
            this.loadExpressionFields(conn, userSession, (itemData == null) ? refNode : itemData);
        }
        else if (this.itemType == 22) {
            this.loadCustomMetric(conn, userSession, (itemData == null) ? refNode : itemData);
        }
        else if (this.itemType == 71) {
            this.loadCrossTab(conn, userSession, (itemData == null) ? refNode : itemData);
        }
    }

    /**
     * Loads the content that resolveObjectPath finds for uid. For type 17 only, it wraps that
     * content in a MeasureSpec stored as measureSource; for other types measureSource is left
     * unchanged. Failures from the content service propagate to the caller.
     */
    public void loadMeasureSpec(final Connection conn, final UserContext userSession, final ContentService contentService) throws Exception {
        final String contentText = contentService.getContentItem(conn, userSession, contentService.resolveObjectPath(conn, userSession, this.uid, -1), true, 0);
        if (this.itemType == 17) {
            final XmlDocument doc = new XmlDocument(contentText);
            this.measureSource = new MeasureSpec(doc);
        }
    }

    /**
     * Resets expressionFields, then fills it only when itemData has both a Fields and an
     * Expression child. Each field element becomes a nested item, except those without a uid or
     * with this item's own uid. The Expression text is kept as expressionText.
     */
    public void loadExpressionFields(final Connection conn, final UserContext userSession, final Node itemData) {
        this.expressionFields = new ArrayList<ReportItem>();
        if (itemData.hasChildNodes() && XmlDocument.hasChild(itemData, "Fields") && XmlDocument.hasChild(itemData, "Expression")) {
            final Node fields = XmlDocument.getChild(itemData, "Fields");
            if (fields.hasChildNodes()) {
                final List<Node> fieldNodes = XmlDocument.getChildElements(fields);
                for (int i = 0; i < fieldNodes.size(); ++i) {
                    final String exUid = MetaObject.normalizeHexId(XmlDocument.getAttribute(fieldNodes.get(i), "uid"));
                    // Skipping the item's own uid keeps a formula from listing itself among its
                    // inputs.
                    if (exUid != null && !exUid.equals(this.uid)) {
                        final ReportItem exItem = new ReportItem(conn, userSession, this.contentService, fieldNodes.get(i), this.level, this.language, this.instanceId);
                        this.expressionFields.add(exItem);
                    }
                }
            }
            this.expressionText = XmlDocument.getNodeText(XmlDocument.getChild(itemData, "Expression"));
        }
    }

    /**
     * Returns {code, label} for a raw key, using the key for both when no resolution applies. With
     * a code mapper that holds "07" as "July", the key "07" gives {"07", "July"}.
     */
    public String[] resolveLabels(final String key, final boolean applyGroup) {
        final String[] ret = new String[2];
        // The fresh cell carries the key as both code and label, so resolveCellWith always has a
        // label to format.
        final RowValue cell = new RowValue(this);
        cell.code = key;
        cell.label = key;
        final RowValue cv = this.resolveCell(cell, applyGroup);
        ret[0] = ((cv != null) ? cv.code : key);
        ret[1] = ((cv != null) ? cv.label : key);
        return ret;
    }

    /**
     * Same as resolveCellWith without forcing, so it returns null once applyFormulas has run.
     */
    public RowValue resolveCell(final RowValue key, final boolean applyGroup) {
        return this.resolveCellWith(key, applyGroup, false);
    }

    /**
     * Returns a new RowValue with the resolved code and label, or null when nothing applies, in
     * which case callers keep the original. A code mapper takes precedence over every custom type.
     * Without one, the branch is chosen by customType and then by the item's own date settings.
     * After applyFormulas the values are already resolved, so unless force is true the method
     * returns null.
     */
    public RowValue resolveCellWith(final RowValue key, final boolean applyGroup, final boolean force) {
        RowValue cell = null;
        if (this.formulaApplied && !force) {
            return cell;
        }
        if (this.mapper != null) {
            // A mapping supplies the label and sub-label from the two entries of getMapping, and
            // the group from getGroup.
            if (this.mapper.hasMapping(key.code)) {
                cell = new RowValue(this);
                cell.code = key.code;
                final String[] map = this.mapper.getMapping(key.code);
                cell.label = map[0];
                cell.subLabel = map[1];
                cell.group = this.mapper.getGroup(key.code);
            }
            // A label format applies even to codes without a mapping, starting from the key's own
            // label and group.
            if (this.mapper.labelFormat != null && !this.mapper.labelFormat.equals("")) {
                if (cell == null) {
                    cell = new RowValue(this);
                    cell.code = key.code;
                    cell.label = key.label;
                    cell.group = key.group;
                }
                cell.label = CodeMapper.formatLabel(cell, this.mapper.labelFormat);
            }
        }
        else {
            // Runs only when applyGroup is false. The first filter item that does not exclude the
            // value names its group, so the order of filterItems decides between overlapping
            // filters. With no match, the other-group value is used when set; otherwise null is
            // returned.
            if (this.customType == 112 && !applyGroup) {
                boolean proc = false;
                for (int i = 0; i < this.filterItems.size(); ++i) {
                    final FilterItem fi = this.filterItems.get(i);
                    if (!fi.excludes(key.code, key.label)) {
                        cell = new RowValue(this);
                        cell.code = fi.groupName;
                        cell.label = fi.groupName;
                        proc = true;
                        break;
                    }
                }
                if (!proc && this.otherGroupValue != null && !this.otherGroupValue.equals("")) {
                    cell = new RowValue(this);
                    cell.code = this.otherGroupValue;
                    cell.label = this.otherGroupValue;
                }
            }
            else if (this.customType == 113 && this.level == 3) {
                if (this.fieldItems != null && this.fieldItems.size() > 0) {}
            }
            else if (this.customType == 116) {
                // range values are encoded as "group:code:label"
                if (key.code != null && key.code.indexOf(":") > -1) {
                    // For "g:07:Jul" the group is g, the code 07 and the label Jul; any colons
                    // after the second one stay in the label.
                    cell = new RowValue(this);
                    String value = key.code;
                    int pos = value.indexOf(":");
                    cell.group = value.substring(0, pos);
                    value = value.substring(pos + 1);
                    pos = value.indexOf(":");
                    cell.code = value.substring(0, pos);
                    cell.label = value.substring(pos + 1);
                }
            }
            else if (this.customType == 114 || (this.isDateType && this.dateFormat != null)) {
                String ret = (key != null) ? key.code : "";
                String label = (key != null) ? key.label : "";
                Calendar cal = null;
                String dateFormat = null;
                String dateDivision = null;
                String customType = null;
                boolean originalValue = false;
                if (this.customType == 114) {
                    dateFormat = this.predefinedDateFormat;
                    dateDivision = this.dateDivision;
                    customType = this.customDateType;
                }
                else {
                    dateFormat = this.dateFormat;
                    dateDivision = this.dateItems;
                    customType = this.dateCustom;
                    originalValue = true;
                }
                if (dateFormat != null) {
                    // The parsed Calendar is stored on the key, so later calls with the same
                    // RowValue skip parsing. A failed parse stores null, and parsing is tried
                    // again next time.
                    if (key.calendar == null) {
                        if (!dateFormat.toLowerCase().equals("epoch")) {
                            final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                            cal = NumberParser.parseCalendar(ret, sdf);
                            key.calendar = cal;
                        }
                        else {
                            // Epoch values are seconds since the Unix epoch, so "86400" becomes
                            // one day after it. Non-numeric text is logged and yields no cell.
                            try {
                                cal = Calendar.getInstance();
                                final long emts = Long.parseLong(ret);
                                cal.setTimeInMillis(emts * 1000L);
                            }
                            catch (Exception exc) {
                                ReportItem.LOG.info(">> " + ret + " is not proper date type", exc);
                                cal = null;
                            }
                            key.calendar = cal;
                        }
                    }
                    else {
                        cal = key.calendar;
                    }
                    if (cal != null) {
                        cell = new RowValue(this);
                        int idx = 0;
                        // MM uses the Calendar month field, which counts from 0, as both the code
                        // and the index into the month labels.
                        if ("MM".equals(dateDivision)) {
                            idx = cal.get(2);
                            ret = Integer.toString(idx);
                            label = NumberParser.getLabels(this.language, "month")[idx];
                        }
                        else if ("DD".equals(dateDivision)) {
                            // DD, WM, HH and MI use day of month, week of month, hour of day and
                            // minute, with the number as both code and label.
                            idx = cal.get(5);
                            ret = (label = Integer.toString(idx));
                        }
                        else if ("WM".equals(dateDivision)) {
                            idx = cal.get(4);
                            ret = (label = Integer.toString(idx));
                        }
                        else if ("WEEK".equals(dateDivision)) {
                            // WEEK uses the Calendar day of week, 1 for Sunday up to 7, as the
                            // code and as the index into the week labels.
                            idx = cal.get(7);
                            ret = Integer.toString(idx);
                            label = NumberParser.getLabels(this.language, "week")[idx];
                        }
                        else if ("HH".equals(dateDivision)) {
                            idx = cal.get(11);
                            ret = (label = Integer.toString(idx));
                        }
                        else if ("MI".equals(dateDivision)) {
                            idx = cal.get(12);
                            ret = (label = Integer.toString(idx));
                        }
                        else if ("AMPM".equals(dateDivision)) {
                            // AMPM gives 0 or 1, used as the code and as the index into the ampm
                            // labels.
                            idx = cal.get(9);
                            ret = Integer.toString(idx);
                            label = NumberParser.getLabels(this.language, "ampm")[idx];
                        }
                        else if ("QUARTER".equals(dateDivision)) {
                            // QUARTER turns the 0-based month into 1 to 12 and buckets it by
                            // three: a May date gives month 4, idx 5 and quarter 2.
                            idx = cal.get(2) + 1;
                            if (idx < 4) {
                                idx = 1;
                            }
                            else if (idx < 7) {
                                idx = 2;
                            }
                            else if (idx < 10) {
                                idx = 3;
                            }
                            else {
                                idx = 4;
                            }
                            ret = Integer.toString(idx);
                            label = ret;
                        }
                        else if ("CUSTOM".equals(dateDivision) && customType != null && !customType.equals("")) {
                            // A custom type of "epoch" gives milliseconds since the Unix epoch.
                            // Any other text is used as a SimpleDateFormat pattern, so "yyyy-MM"
                            // gives the year and month joined by a hyphen.
                            if (customType.equals("epoch")) {
                                label = (ret = Long.toString(cal.getTimeInMillis()));
                            }
                            else {
                                final SimpleDateFormat sdf = new SimpleDateFormat(customType, Locale.ENGLISH);
                                label = (ret = sdf.format(cal.getTime()));
                            }
                        }
                        else {
                            // Any other division, including the default YYYY of custom metrics,
                            // yields the year.
                            idx = cal.get(1);
                            ret = (label = Integer.toString(idx));
                        }
                        if (!originalValue) {
                            cell.code = ret;
                        }
                        else {
                            cell.code = ((key != null) ? key.code : "");
                        }
                        cell.label = label;
                    }
                }
            }
        }
        return cell;
    }

    /**
     * Sets the item up as a filter-group item (custom type 112). Each element under Fields becomes
     * a nested item, and the tree under the Data element becomes filterItems, read with expandAll
     * as the initial expanded state. hasMeasures follows the first field item's hasMeasureItems.
     */
    private void loadCrossTab(final Connection conn, final UserContext userSession, final Node nodeData) {
        this.fieldItems = new ArrayList<ReportItem>();
        this.filterItems = new ArrayList<FilterItem>();
        this.otherGroupValue = null;
        this.customType = 112;
        if (XmlDocument.hasChild(nodeData, "Fields")) {
            final Node fields = XmlDocument.getChild(nodeData, "Fields");
            if (fields.hasChildNodes()) {
                final List<Node> fieldNodes = XmlDocument.getChildElements(fields);
                for (int i = 0; i < fieldNodes.size(); ++i) {
                    final ReportItem exItem = new ReportItem(conn, userSession, this.contentService, fieldNodes.get(i), this.level, this.language, this.instanceId);
                    this.fieldItems.add(exItem);
                }
            }
        }
        if (XmlDocument.hasChild(nodeData, "Data")) {
            final Node data = XmlDocument.getChild(nodeData, "Data");
            final List<Node> filterNodes = XmlDocument.getChildElements(data);
            // Indexes restart at 0 for each load, so they number this tree only.
            this.valueCounter = 0;
            this.loadFilterTree(filterNodes, null, 0, this.expandAll);
            if (this.fieldItems.size() > 0 && this.fieldItems.get(0).hasMeasureItems) {
                this.hasMeasures = true;
            }
        }
    }

    /**
     * Reads one level of filter nodes and recurses into their children, returning the number of
     * nodes at this level only. Every filter item is appended to the flat filterItems list and,
     * when it has a parent, to that parent's children. Indexes come from valueCounter in document
     * pre-order, so a parent is numbered before its children.
     */
    private int loadFilterTree(final List<Node> nodes, final FilterItem parent, final int level, final boolean expanded) {
        final int ret = nodes.size();
        for (int i = 0; i < nodes.size(); ++i) {
            final FilterItem fi = new FilterItem(this, null);
            fi.groupName = XmlDocument.getAttribute(nodes.get(i), "gname");
            // A ctype of "formula" makes a condition that holds syntax text; any other value makes
            // a value list.
            fi.conditionType = ("formula".equals(XmlDocument.getAttribute(nodes.get(i), "ctype")) ? 1 : 0);
            fi.expanded = expanded;
            if (fi.conditionType == 1) {
                fi.syntax = XmlDocument.getChildText(nodes.get(i), "syntax");
            }
            else if (XmlDocument.hasChild(nodes.get(i), "values")) {
                final Node node = XmlDocument.getChild(nodes.get(i), "values");
                if (node != null) {
                    final String mode = XmlDocument.getAttribute(node, "mode");
                    // Mode "1" lists one value per child element. Otherwise the element text is
                    // split on semicolons, so "A;B;C" gives three values and empty text gives
                    // none.
                    if (mode != null && mode.equals("1")) {
                        final List<Node> valueNodes = XmlDocument.getChildElements(node);
                        for (int j = 0; j < valueNodes.size(); ++j) {
                            final FilterItem.FilterValue fv = fi.new FilterValue();
                            fv.value = XmlDocument.getNodeText(valueNodes.get(j));
                            if (fv.value != null) {
                                fi.values.add(fv);
                            }
                        }
                    }
                    else {
                        final String v = XmlDocument.getNodeText(node);
                        if (v != null && !"".equals(v)) {
                            final String[] vs = v.split(";");
                            for (int j = 0; j < vs.length; ++j) {
                                final FilterItem.FilterValue fv2 = fi.new FilterValue();
                                fv2.value = vs[j];
                                if (fv2.value != null) {
                                    fi.values.add(fv2);
                                }
                            }
                        }
                    }
                }
            }
            // The item joins the flat list before its children do, which keeps filterItems in the
            // same pre-order as the indexes.
            this.filterItems.add(fi);
            fi.parent = parent;
            fi.depth = level;
            fi.index = this.valueCounter++;
            if (parent != null) {
                parent.children.add(fi);
            }
            if (XmlDocument.hasChild(nodes.get(i), "children")) {
                final Node children = XmlDocument.getChild(nodes.get(i), "children");
                final List<Node> childNodes = XmlDocument.getChildElements(children);
                // The children list is created only when child elements exist. The recursion still
                // runs for an empty children element and then adds nothing.
                if (childNodes != null && childNodes.size() > 0) {
                    fi.children = new ArrayList<FilterItem>();
                }
                this.loadFilterTree(childNodes, fi, level + 1, expanded);
            }
        }
        return ret;
    }

    /**
     * The defaults describe a yearly date grouping until CustomMetricInfo says otherwise; a missing
     * type attribute there gives custom type 0.
     */
    private void loadCustomMetric(final Connection conn, final UserContext userSession, final Node nodeData) {
        this.fieldItems = new ArrayList<ReportItem>();
        this.expression = "";
        this.customType = 113;
        this.predefinedDateFormat = "YYYYMMDD";
        this.dateDivision = "YYYY";
        this.predefinedType = "DATE";
        this.filterItems = new ArrayList<FilterItem>();
        this.otherGroupValue = null;
        if (XmlDocument.hasChild(nodeData, "Fields")) {
            final Node fields = XmlDocument.getChild(nodeData, "Fields");
            if (fields.hasChildNodes()) {
                final List<Node> fieldNodes = XmlDocument.getChildElements(fields);
                for (int i = 0; i < fieldNodes.size(); ++i) {
                    final ReportItem exItem = new ReportItem(conn, userSession, this.contentService, fieldNodes.get(i), this.level, this.language, this.instanceId);
                    this.fieldItems.add(exItem);
                }
            }
        }
        if (XmlDocument.hasChild(nodeData, "CustomMetricInfo")) {
            final Node cmNode = XmlDocument.getChild(nodeData, "CustomMetricInfo");
            final Properties props = XmlDocument.attributesToProperties(cmNode);
            // The type name goes through parseItemType, so "predefined_field" gives 114 and
            // "group_field" gives 112.
            this.customType = parseItemType(props.getProperty("type"));
            // Predefined items take their date settings from these attributes and always sort
            // numerically.
            if (this.customType == 114) {
                this.predefinedType = props.getProperty("predefinetype");
                this.predefinedDateFormat = props.getProperty("dateformat");
                this.dateDivision = props.getProperty("datedivision");
                this.customDateType = props.getProperty("customdatetype");
                this.numeric = true;
            }
            else if (this.customType == 112 && XmlDocument.hasChild(cmNode, "Filters")) {
                final Node filters = XmlDocument.getChild(cmNode, "Filters");
                final List<Node> filterNodes = XmlDocument.getChildElements(filters);
                for (int j = 0; j < filterNodes.size(); ++j) {
                    final FilterItem fi = new FilterItem(this, filterNodes.get(j));
                    this.filterItems.add(fi);
                }
                if (this.fieldItems.size() > 0 && this.fieldItems.get(0).hasMeasureItems) {
                    this.hasMeasures = true;
                }
            }
            // OtherGroupValue names the group for values that no filter accepts, as
            // resolveCellWith uses it.
            if (XmlDocument.hasChild(cmNode, "OtherGroupValue")) {
                final Node otherNode = XmlDocument.getChild(cmNode, "OtherGroupValue");
                this.otherGroupValue = XmlDocument.getNodeText(otherNode);
            }
        }
        if (XmlDocument.hasChild(nodeData, "Expression")) {
            final Node expNode = XmlDocument.getChild(nodeData, "Expression");
            this.expression = XmlDocument.getNodeText(expNode);
        }
    }

    /**
     * For custom metrics (type 22) with no values yet, copies the values of the first field item
     * into this item's groupState. Each code is resolved through this item's rules and added once
     * per row index of its CellGroup. formulaApplied then makes resolveCell return null, since the
     * stored values are already resolved. If no values were gathered, later calls run the copy
     * again.
     */
    public void applyFormulas() {
        if (this.itemType == 22 && this.groupState.values.size() == 0) {
            if (this.fieldItems != null && this.fieldItems.size() > 0) {
                final ReportItem cm = this.fieldItems.get(0);
                for (int j = 0; j < cm.groupState.values.size(); ++j) {
                    final String key = cm.groupState.values.get(j).code;
                    final CellGroup cg = cm.groupState.groups.get(key);
                    if (cg != null) {
                        // applyGroup false lets filter-group resolution run, so each code is
                        // replaced by its group name.
                        final String[] labels = this.resolveLabels(key, false);
                        for (int z = 0; z < cg.indexes.count(); ++z) {
                            final int id = cg.indexes.valueAt(z);
                            this.groupState.addValue(labels[0], labels[1], null, id, null);
                        }
                    }
                }
                this.formulaApplied = true;
            }
        }
    }

    /**
     * Rebuilds sortedRows from groupState after applyFormulas and sorts it stably with
     * ItemComparator. A non-empty sortOrder on the item overrides the sequence argument; "desc"
     * reverses the order, and anything else sorts ascending.
     */
    public void sortChildren(final String sequence) {
        this.sortedRows = new ArrayList<GroupValue>();
        this.applyFormulas();
        for (int i = 0; i < this.groupState.values.size(); ++i) {
            this.sortedRows.add(this.groupState.values.get(i));
        }
        String sortseq = sequence;
        if (this.sortOrder != null && !this.sortOrder.equals("")) {
            sortseq = this.sortOrder;
        }
        final ItemComparator icomp = new ItemComparator();
        icomp.item = this;
        icomp.order = sortseq;
        Collections.sort(this.sortedRows, icomp);
    }

    /**
     * Writes one item element holding the sorted texts and codes, each joined by delimiter inside
     * CDATA, with null entries written as empty text. For rows A and B with delimiter "|", the
     * text node holds A|B. The sort is ascending unless the item's own sortOrder says otherwise.
     */
    public void appendXml(final StringBuilder xml, final String delimiter) {
        this.sortChildren("asc");
        xml.append("<item uid='" + escapeAttribute(this.uid) + "' name='" + escapeAttribute(this.name) + "'>");
        final StringBuilder textNode = new StringBuilder();
        final StringBuilder codeNode = new StringBuilder();
        textNode.append("<text><![CDATA[");
        codeNode.append("<code><![CDATA[");
        for (int i = 0; i < this.sortedRows.size(); ++i) {
            textNode.append(((i > 0) ? delimiter : "") + ((this.sortedRows.get(i).text != null) ? this.sortedRows.get(i).text : ""));
            codeNode.append(((i > 0) ? delimiter : "") + ((this.sortedRows.get(i).code != null) ? this.sortedRows.get(i).code : ""));
        }
        textNode.append("]]></text>");
        codeNode.append("]]></code>");
        xml.append(textNode.toString());
        xml.append(codeNode.toString());
        xml.append("</item>");
    }

    // escapes a value for a single-quoted XML attribute; null is written as "null"
    private static String escapeAttribute(final String value) {
        // & is replaced first so that the entities added for < and ' are not escaped a second
        // time.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    /**
     * Always replaces the list, leaving it empty when cfNode has no TrafficLight element with
     * children. Each child element becomes one ConditionalFormat, in document order.
     */
    public void loadTrafficLights(final Node cfNode) {
        this.trafficLights = new ArrayList<ConditionalFormat>();
        if (XmlDocument.hasChild(cfNode, "TrafficLight") && XmlDocument.getChild(cfNode, "TrafficLight").hasChildNodes()) {
            final Node trafficNode = XmlDocument.getChild(cfNode, "TrafficLight");
            final List<Node> colorNodes = XmlDocument.getChildElements(trafficNode);
            for (int i = 0; i < colorNodes.size(); ++i) {
                final ConditionalFormat cold = new ConditionalFormat(colorNodes.get(i));
                this.trafficLights.add(cold);
            }
        }
    }

    /**
     * Returns the first rule, in list order, whose matches accepts value, or null when none does
     * or no rules were loaded.
     */
    public ConditionalFormat findTrafficLight(final Object value) {
        ConditionalFormat result = null;
        if (this.trafficLights != null) {
            for (int j = 0; j < this.trafficLights.size(); ++j) {
                final ConditionalFormat cd = this.trafficLights.get(j);
                if (cd.matches(value)) {
                    result = cd;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Upper-cases type before matching, so type must not be null. It accepts both number and
     * character type names; callers pair it with isTextSqlType so that NUMBER gives numeric true,
     * VARCHAR gives false, and an unlisted name such as DATE leaves numeric unchanged.
     */
    public static boolean isNumericSqlType(final String type) {
        boolean ret = false;
        final String u = type.toUpperCase();
        if (u.equals("NUMBER") || u.equals("FLOAT") || u.equals("INT") || u.equals("BIGINT") || u.equals("VARCHAR") || u.equals("CHAR") || u.equals("VARCHAR2")) {
            ret = true;
        }
        return ret;
    }

    /**
     * True for every name except NUMBER, FLOAT, INT and BIGINT, so an unknown name counts as text.
     */
    public static boolean isTextSqlType(final String type) {
        boolean ret = true;
        final String u = type.toUpperCase();
        if (u.equals("NUMBER") || u.equals("FLOAT") || u.equals("INT") || u.equals("BIGINT")) {
            ret = false;
        }
        return ret;
    }

    /**
     * Creates the list on first use; the same parent can be added more than once.
     */
    public void addParent(final ReportItem parent) {
        if (this.parents == null) {
            this.parents = new ArrayList<ReportItem>();
        }
        this.parents.add(parent);
    }

    /**
     * Orders group values by sortKey, falling back to code, either as numbers or as text depending
     * on the item's numeric flag.
     */
    public class ItemComparator implements Comparator<GroupValue>
    {
        public ReportItem item;
        public String order;

        @Override
        public int compare(final GroupValue a, final GroupValue b) {
            int result = 0;
            String v1 = null;
            String v2 = null;
            v1 = ((a.sortKey != null) ? a.sortKey : a.code);
            v2 = ((b.sortKey != null) ? b.sortKey : b.code);
            if (v1 == null && v2 == null) {
                result = 0;
            }
            else if (v1 == null) {
                // A null key counts as larger, so it comes last when ascending and first when the
                // order is "desc".
                result = 1;
            }
            else if (v2 == null) {
                result = -1;
            }
            else if (v1.equals(v2)) {
                result = 0;
            }
            else if (this.item.numeric) {
                // When both keys yield a number they compare as doubles.
                final String n1 = NumberParser.extractNumber(v1);
                final String n2 = NumberParser.extractNumber(v2);
                // Numeric comparison puts "9" before "10", where text comparison would put "10"
                // first.
                if (!n1.equals("") && !n2.equals("")) {
                    final double f1 = Double.parseDouble(n1);
                    final double f2 = Double.parseDouble(n2);
                    if (f1 > f2) {
                        result = 1;
                    }
                    else if (f1 < f2) {
                        result = -1;
                    }
                    else {
                        result = 0;
                    }
                }
                else if (n1.equals("") && n2.equals("")) {
                    // When neither key holds a number, they compare as plain text.
                    final int c = v1.compareTo(v2);
                    if (c > 0) {
                        result = 1;
                    }
                    else if (c < 0) {
                        result = -1;
                    }
                }
                else {
                    // values without a number sort after numeric ones
                    result = (n1.equals("") ? 1 : -1);
                }
            }
            else {
                final int c2 = v1.compareTo(v2);
                if (c2 > 0) {
                    result = 1;
                }
                else if (c2 < 0) {
                    result = -1;
                }
            }
            // Reversal flips only non-zero results, so equal keys stay equal and keep their
            // relative order under a stable sort.
            if (result != 0 && this.order != null && this.order.equals("desc")) {
                result = ((result == 1) ? -1 : 1);
            }
            return result;
        }
    }

    /**
     * Holds the parsed measure definition of a type-17 item; loadMeasure reads its measure type,
     * base item and distinct flag from the document.
     */
    public class MeasureSpec extends XmlSource
    {
        public ReportItem baseItem;
        public static final int TYPE_COUNT = 0;
        public static final int TYPE_SUM = 1;
        public static final int TYPE_MAX = 2;
        public static final int TYPE_DATE = 3;
        public int measureType;
        public boolean distinct;

        public MeasureSpec(final XmlDocument doc) {
            super(doc);
        }

        /**
         * measuretype defaults to COUNT only when objinfo is missing. COUNT builds the base item
         * without a content service, so that item is not fetched, and starts distinct as true. An
         * unrecognized type leaves measureType at 0, the same value as TYPE_COUNT.
         */
        protected void loadMeasure(final Connection conn, final UserContext userSession) {
            final Node objInfo = this.xml.selectNode("/smsg/item/objinfo");
            String type = "COUNT";
            if (objInfo != null) {
                type = XmlDocument.getAttribute(objInfo, "measuretype");
            }
            if (type.equals("COUNT")) {
                this.measureType = TYPE_COUNT;
                final Node baseNode = this.xml.selectNode("/smsg/item/BaseItem");
                if (baseNode != null) {
                    this.baseItem = new ReportItem(conn, userSession, null, baseNode, ReportItem.this.level, ReportItem.this.language, 0);
                }
                this.distinct = true;
            }
            else if (type.equals("SUM")) {
                this.measureType = TYPE_SUM;
            }
            else if (type.equals("MAX")) {
                this.measureType = TYPE_MAX;
            }
            else if (type.equals("DATE")) {
                this.measureType = TYPE_DATE;
            }
            final Node options = this.xml.selectNode("/smsg/item/options");
            if (options != null) {
                final List<Node> optionNodes = XmlDocument.getChildElements(options);
                for (int i = 0; i < optionNodes.size(); ++i) {
                    final Node optionNode = optionNodes.get(i);
                    final String optionName = XmlDocument.getAttribute(optionNode, "name");
                    final String optionValue = XmlDocument.getNodeText(optionNode);
                    // Only an option named isDisinct counts. Its distinct flag is false only for
                    // the text "F"; a missing value means true.
                    if (optionName.equals("isDisinct")) {
                        this.distinct = (optionValue == null || !optionValue.equals("F"));
                    }
                }
            }
        }
    }

    /**
     * Wraps an XmlDocument and calls initialize from its constructor, so a subclass override of
     * initialize runs before the subclass's own constructor body and field initializers.
     */
    public class XmlSource
    {
        public XmlDocument xml;

        public XmlSource(final XmlDocument doc) {
            this.xml = doc;
            this.initialize();
        }

        protected void initialize() {
        }
    }

    /**
     * A named measure with its uid; visible starts true, and indexes stays null until a caller
     * sets it.
     */
    public class MeasureItem
    {
        public String name;
        public String uid;
        public boolean visible;
        public List<Integer> indexes;

        public MeasureItem() {
            this.visible = true;
        }
    }

    /**
     * Reads range bucketing from a Grouping element for applyGrouping. A minimum or maximum of -1
     * means unset, the step defaults to 10, labels use the %MIN and %MAX placeholders, and numbers
     * default to the "#,###" pattern.
     */
    public class ItemGrouping
    {
        public double groupMin;
        public double groupMax;
        public double stepInterval;
        public String underMinLabel;
        public String overMaxLabel;
        public String groupLabel;
        public String groupFormat;
        public boolean useGrouping;

        public ItemGrouping(final Node groupNode) {
            this.groupMin = -1.0;
            this.groupMax = -1.0;
            this.stepInterval = 10.0;
            this.underMinLabel = "Under %MIN";
            this.overMaxLabel = "Over %MAX";
            this.groupLabel = "%MIN - %MAX";
            this.groupFormat = "#,###";
            this.useGrouping = true;
            if (groupNode != null) {
                final Properties props = XmlDocument.attributesToProperties(groupNode);
                // Only "F" turns grouping off here; a step of 0 or less also disables it in
                // applyGrouping.
                if (props.containsKey("usegrouping") && props.getProperty("usegrouping").equals("F")) {
                    this.useGrouping = false;
                }
                if (props.containsKey("groupmin")) {
                    // Attributes that do not parse to a number keep their defaults instead of
                    // becoming NaN.
                    final double n = NumberParser.parseDouble(props.getProperty("groupmin"));
                    if (!Double.isNaN(n)) {
                        this.groupMin = n;
                    }
                }
                if (props.containsKey("groupmax")) {
                    final double n = NumberParser.parseDouble(props.getProperty("groupmax"));
                    if (!Double.isNaN(n)) {
                        this.groupMax = n;
                    }
                }
                if (props.containsKey("stepinterval")) {
                    final double n = NumberParser.parseDouble(props.getProperty("stepinterval"));
                    if (!Double.isNaN(n)) {
                        this.stepInterval = n;
                    }
                }
                if (props.containsKey("groupformat")) {
                    this.groupFormat = props.getProperty("groupformat");
                }
                if (props.containsKey("groupminlabel")) {
                    this.underMinLabel = props.getProperty("groupminlabel");
                }
                if (props.containsKey("groupmaxlabel")) {
                    this.overMaxLabel = props.getProperty("groupmaxlabel");
                }
                if (props.containsKey("grouplabel")) {
                    this.groupLabel = props.getProperty("grouplabel");
                }
            }
        }
    }
}
