package com.velradex.pivot;

import com.velradex.content.ContentService;
import com.velradex.util.ConnectionInfo;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.report.pivot.request.FilterItem;
import com.velradex.report.pivot.PivotRequest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Node;

public class PivotTable
{

    /**
     * depth holds the reference kind. item is null for kind 4 or an index out of range.
     */
    class CellInfo {
        public ReportItem item;
        public CellInfo2 cell;
        public boolean expanded;
        public int depth;
    }

    /**
     * Maps a cell reference to its field: kind 1 reads colFields, 2 reads rowFields2, 3 and 5 read
     * measures, and 4 carries the cell's own info with no item. An index past the end of the list
     * leaves item null. flags is written onto the shared ReportItem, so the last reference
     * resolved to an item decides its value.
     */
    private CellInfo resolveRef(Cell2 cell)
    {
        CellInfo rs = new CellInfo();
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
                rs.cell = cell.info;
                break;
        }
        rs.expanded = cell.flag == 1;
        rs.depth = cell.kind;
        return rs;
    }

    /**
     * Appends part's data columns to the right of this grid. Rows are matched by the texts of
     * their first firstDataRow cells joined with ':'. Unmatched part rows are added at the bottom.
     */
    public void mergeGrid(PivotTable part)
    {
        Map<String, List<Cell2>> lst = new HashMap<String, List<Cell2>>();
        List<Cell2> r1 = null;
        Cell2 c = null;
        String key = null;
        for (int i = this.firstRow; i < this.cells.size(); i++)
        {
            for (int k = 0; k < this.firstDataRow; k++)
                key = (k == 0) ? this.cells.get(i).get(k).text : key + ":" + this.cells.get(i).get(k).text;
            // If two rows share a key, the later row is the one matched.
            lst.put(key, this.cells.get(i));
        }

        for (int i = part.firstRow; i < part.cells.size(); i++)
        {
            List<Cell2> r2 = part.cells.get(i);
            for (int k = 0; k < part.firstDataRow; k++)
                key = (k == 0) ? r2.get(k).text : key + ":" + r2.get(k).text;
            if (lst.containsKey(key))
            {
                r1 = lst.get(key);
                for (int n = part.firstDataRow; n < part.columnCount; n++)
                    r1.add(r2.get(n));
            }
            else
            {
                // A new row gets the part's labels, blank filler, then the part's data cells.
                r1 = new ArrayList<Cell2>();
                for (int m = 0; m < this.gridDepth; m++)
                {
                    if (m < part.firstDataRow)
                        r1.add(r2.get(m));
                    else
                        r1.add(new Cell2());
                }

                for (int n = part.firstDataRow; n < part.columnCount; n++)
                    r1.add(r2.get(n));
                lst.put(key, r1);
                this.cells.add(r1);
            }
        }

        // The merged grid takes the deeper of the two header sections.
        int st = Math.max(this.firstRow, part.firstRow);

        // Example: columnCount 5, part.columnCount 4 and part.firstDataRow 2 give cc 7.
        int cc = this.columnCount + (part.columnCount - part.firstDataRow);
        // If this grid has fewer header rows, the added rows reuse the Cell2 objects of the last
        // header row rather than copies.
        if (st > this.firstRow)
        {
            r1 = this.cells.get(this.firstRow - 1);
            for (int t = this.firstRow; t < st; t++)
            {
                List<Cell2> rp = new ArrayList<Cell2>();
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
                this.cells.get(mm).add(r1.get(k - this.columnCount + part.firstDataRow));
            }

        // pad short rows up to the merged column count
        for (int i = 0; i < this.cells.size(); i++)
        {
            List<Cell2> rw = this.cells.get(i);
            if (rw.size() < cc)
            {
                int missing = cc - rw.size();
                for (int ct1 = 0; ct1 < missing; ct1++)
                    rw.add(new Cell2());
            }
        }

        // These fields are updated last because the loops above still rely on the old firstRow and
        // columnCount.
        this.firstRow = st;
        this.columnCount = cc;
        this.gridDepth = this.cells.size();
    }

    private PivotContext pivotContext;
    /**
     * Same value as kind 1 in resolveRef, which reads colFields.
     */
    public static final int AXIS_COLUMNS = 1;
    public List<FilterItem> dataSources;
    private FilterSet context;
    public String label = null;
    public int firstRow;
    public int firstDataRow;
    private int layoutMode = 0;
    private int trailingRowCount = 0;

    private List<ReportItem> rowFields;
    private List<ReportItem> colColumns;
    private List<ReportItem> columnSpecs;
    private List<ReportItem> extraFields;
    private List<ReportItem> colHeaders;
    private Set<String> includedKeys = null;
    private Set<String> excludedKeys = null;
    private FilterItem2 cellStyles;

    public List<List<Cell2>> cells;
    public List<ReportItem> rowFields2;
    public List<ReportItem> colFields;
    public List<ReportItem> measures;
    public List<ReportItem> clusterFields;
    private int cellCount;
    public int columnCount = 0;
    public int gridDepth = 0;
    private List<FilterItem2> filters;
    private int colIndex;
    private boolean dirty;
    public List<FilterItem2> columnStyles;
    private Date lastUpdated = null;
    private List<GroupLevel> levels;

    /**
     * Combines several pivot parts into this grid. The first part fixes the starting layout, and
     * each later part is mapped onto it or merged axis by axis.
     */
    public void buildFrom(List<PivotPart> table_list)
    {
        this.cells = new ArrayList<List<Cell2>>();
        this.rowFields2 = new ArrayList<ReportItem>();
        this.colFields = new ArrayList<ReportItem>();
        this.measures = new ArrayList<ReportItem>();
        this.firstDataRow = 0;
        this.firstRow = 0;
        List<Cell2> rp;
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
            // The first part seeds the grid. The row lists are new, but the Cell2 objects are
            // shared with the part.
            if (i == 0)
            {
                for (int ii = 0; ii < tb.table.colFields.size(); ii++)
                    this.colFields.add(tb.table.colFields.get(ii));
                for (int ii = 0; ii < tb.table.rowFields2.size(); ii++)
                    this.rowFields2.add(tb.table.rowFields2.get(ii));
                for (int ii = 0; ii < tb.table.measures.size(); ii++)
                    this.measures.add(tb.table.measures.get(ii));

                this.firstDataRow = tb.table.firstDataRow;
                this.firstRow = tb.table.firstRow;
                this.trailingRowCount = tb.table.trailingRowCount;
                this.layoutMode = tb.table.layoutMode;
                for (int ii = 0; ii < tb.table.cells.size(); ii++)
                {
                    rp = new ArrayList<Cell2>();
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
                if (tb.table.firstDataRow > this.firstDataRow)
                {
                    drm = "lower";
                    drc = tb.table.firstDataRow - this.firstDataRow;
                }
                else if (tb.table.firstDataRow < this.firstDataRow)
                {
                    drm = "lower";
                }
                else if (tb.table.firstDataRow == this.firstDataRow)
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
                            this.cells.get(jj).add(this.firstDataRow, new Cell2());
                    this.firstDataRow = tb.table.firstDataRow;
                }
                // Adds dcc header rows, each a new copy of the text and style of the last header
                // row. They are inserted at firstRow, so data rows move down.
                if (dcc > 0)
                {
                    List<Cell2> lc = this.cells.get(this.firstRow - 1);
                    for (int ct2 = 0; ct2 < dcc; ct2++)
                    {
                        rp = new ArrayList<Cell2>();
                        for (int ct1 = 0; ct1 < this.cells.get(0).size(); ct1++)
                        {
                            Cell2 cz = new Cell2();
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
                    for (int i1 = this.firstDataRow; i1 < this.cells.get(0).size(); i1++)
                    {
                        String key = "";
                        for (int row = 0; row < this.firstRow; row++)
                            key += this.cells.get(row).get(i1).getText() + ";";
                        itfx.put(key, i1);
                    }
                    int wp = this.cells.get(0).size();

                    // Separator between the existing rows and this part's rows. Its label cells
                    // come from the part's last header row and the rest are blank.
                    rp = new ArrayList<Cell2>();
                    for (int m = 0; m < wp; m++)
                    {
                        if (m < tb.table.firstDataRow && tb.table.firstRow > 0 && tb.table.cells.get(tb.table.firstRow - 1).size() > m)
                            rp.add(tb.table.cells.get(tb.table.firstRow - 1).get(m));
                        else
                            rp.add(new Cell2());
                    }
                    this.cells.add(rp);

                    for (int i2 = tb.table.firstRow; i2 < tb.table.cells.size(); i2++)
                    {

                        rp = new ArrayList<Cell2>();
                        this.cells.add(rp);
                        Map<Integer, Cell2> pr = new HashMap<Integer, Cell2>();
                        for (int j2 = 0; j2 < tb.table.cells.get(i2).size(); j2++)
                        {
                            // Positions below this grid's firstDataRow are copied as labels. After
                            // the widening above, this grid's firstDataRow is at least the part's.
                            if (j2 < this.firstDataRow)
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
                                rp.add(new Cell2());
                        }
                    }
                    for (int j2 = 0; j2 < this.cells.size(); j2++)
                    {
                        if (this.cells.get(j2).size() < wp)
                        {
                            int ct1 = wp - this.cells.get(j2).size();
                            for (int ct2 = 0; ct2 < ct1; ct2++)
                                (this.cells.get(j2)).add(new Cell2());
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
                        for (int j1 = 0; j1 < this.firstDataRow; j1++)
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
                        for (int col = this.firstDataRow; col < tb.table.cells.get(row).size(); col++)
                        {
                            if (nx > row)
                                this.cells.get(row).add(tb.table.cells.get(row).get(col));
                            else
                                this.cells.get(row).add(new Cell2());
                            if (row == 0)
                                wp++;
                        }
                    for (int i2 = tb.table.firstRow; i2 < tb.table.cells.size(); i2++)
                    {
                        String key = "";
                        for (int j2 = 0; j2 < this.firstDataRow; j2++)
                            key += tb.table.cells.get(i2).get(j2).getText() + ";";
                        //find row
                        if (itfx.containsKey(key))
                        {
                            int oldr = itfx.get(key);
                            rp = this.cells.get(oldr);
                            for (int col = this.firstDataRow; col < tb.table.cells.get(i2).size(); col++)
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
                                rp = new ArrayList<Cell2>();
                                for (int vds = 0; vds < wp; vds++)
                                    rp.add(new Cell2());
                                this.cells.add(rp);
                                waringMsg = true;
                            }
                            // An unmatched row holds the part's labels, then blanks under the
                            // columns that existed before this part, then the part's data.
                            // Example: with hp 5 and firstDataRow 2, column 5 takes part column 2.
                            rp = new ArrayList<Cell2>();
                            for (int col = 0; col < wp; col++)
                            {
                                if (col < this.firstDataRow)
                                    rp.add(tb.table.cells.get(i2).get(col));
                                else
                                {
                                    if (col < hp)
                                        rp.add(new Cell2());
                                    else
                                        rp.add(tb.table.cells.get(i2).get(col - hp + this.firstDataRow));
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
                                (this.cells.get(j2)).add(new Cell2());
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
        if (pivotContext != null)
        {
            pivotContext.dispose();
        }
        pivotContext = null;
        dataSources = null;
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
        columnStyles = null;
        levels = null;
    }

    private HashMap<String, CellFormat> globalStyles;
    private HashMap<String, Formula> defaultStyles;
    private HashMap<String, Formula> columnLookup;
    private HashMap<String, Formula> aliasMap;
    public HashMap<String, CellFormat> formats;

    public String cellStyleName = null;
    private boolean gradientEnabled = false;
    private ConnectionInfo connectionInfo = null;
    /**
     * This is 0.6 as a float, widened to double. It is replaced when the theme enables a gradient.
     */
    private double gradientOpacity = 0.6000000238418579;
    private List<HighlightOption> rules = null;

    /**
     * Every style map is rebuilt here, so a later call discards earlier formats, including those
     * gathered by buildFrom.
     */
    public void applyStyle(String contentStyle, Node ifx, Node itemStyles,
        List<HighlightOption> rules2, PivotRequest req, String themeId)
    {
        this.globalStyles = new HashMap<String, CellFormat>();
        this.defaultStyles = new HashMap<String, Formula>();
        this.columnLookup = new HashMap<String, Formula>();
        this.aliasMap = new HashMap<String, Formula>();
        this.formats = new HashMap<String, CellFormat>();
        Node theme = null;
        if (contentStyle != null && !contentStyle.equals(""))
        {
            XmlDocument domx = new XmlDocument(contentStyle);
            theme = ContentService.selectTheme(domx, themeId);
            if (theme != null)
            {
                cellStyleName = XmlDocument.readValue(theme, "c_cset");
                if(cellStyleName == null || cellStyleName.equals(""))
                {
                    cellStyleName = null;
                }
                gradientEnabled = "T".equals(XmlDocument.readValue(theme, "gs_enable"));
                if (gradientEnabled)
                {
                    int cid = NumberParser.parseInt(XmlDocument.readValue(theme, "gs_col"));
                    this.gradientOpacity = NumberParser.parseDouble(XmlDocument.readValue(theme, "gs_opa"));
                    // A gradient needs a column id of 0 or more and a positive opacity. Otherwise
                    // it is turned off, though gradientOpacity keeps the parsed value.
                    if (cid > -1 && this.gradientOpacity > 0.0d)
                    {
                        connectionInfo = new ConnectionInfo(cid);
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
            String css = XmlDocument.readValue(ifx, "c_cset");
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
                    if (req.extraItems.get(xi).label != null
                        && req.extraItems.get(xi).label.length() > 0)
                        asx.put(req.extraItems.get(xi).getKey(), req.extraItems.get(xi).label);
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
            itemStyles = pdf.root;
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
                        hr.bindFormula(defaultStyles.get(k));
                    else if (columnLookup.containsKey(k))
                        hr.bindFormula(columnLookup.get(k));
                    else if (aliasMap.containsKey(k))
                        hr.bindFormula(aliasMap.get(k));

                    if (hr.getFormula() != null)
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
            formats.put(indic.titleSeries.key, indic.titleSeries);
            formats.put(indic.seriesItem.key, indic.seriesItem);
        }
        // The _title and _data keys match the LineNumber entries put into asx by applyStyle.
        if (defaultStyles.containsKey("LineNumber"))
        {
            Formula f = defaultStyles.get("LineNumber");
            fx = new CellFormat(f.baseName + "_title", f.baseName);
            CellFormat sx = new CellFormat(f.baseName + "_data", f.baseName);
            ReportItem.attachFormats(fx, sx, f);
            formats.put("LineNumber_title", fx);
            formats.put("LineNumber_data", sx);
        }

        Cell2 cx = null;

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
                                cx.setValue(fx.value);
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
                                    Cell2 czx = this.cells.get(i).get(xu);
                                    if (!czx.isEmpty())
                                    {
                                        if (!czx.fixed)
                                        {
                                            fx = resolveCellFormat(i, xu, czx);
                                            czx.setFormat(fx);
                                            if (fx != null && fx.value != null)
                                            {
                                                if (czx.getText().equals("null") || czx.getText().equals(""))
                                                    czx.setValue(fx.value);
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
                                    Cell2 czx = this.cells.get(xu).get(j);
                                    if (!czx.isEmpty())
                                    {
                                        if (!czx.fixed)
                                        {
                                            fx = resolveCellFormat(i, xu, czx);
                                            czx.setFormat(fx);
                                            if (fx != null && fx.value != null)
                                            {
                                                if (czx.getText().equals("null") || czx.getText().equals(""))
                                                    czx.setValue(fx.value);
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
                formats.get(nk).setGradient(this.connectionInfo, this.gradientOpacity);
            }
        }
    }

}
