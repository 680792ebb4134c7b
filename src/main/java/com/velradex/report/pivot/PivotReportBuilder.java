package com.velradex.report.pivot;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.cube.CubeSchema;
import com.velradex.cube.CubeStore;
import com.velradex.db.QueryLogger;
import com.velradex.engine.meta.JobStatus;
import com.velradex.engine.report.query.QueryBuilder;
import com.velradex.metaobject.GlobalParameter;
import com.velradex.metaobject.ConstantParam;
import com.velradex.metaobject.MetaObject;
import com.velradex.pivot.CacheInfo;
import com.velradex.pivot.GridCell;
import com.velradex.pivot.CellFormat;
import com.velradex.pivot.RowValue;
import com.velradex.pivot.HighlightOption;
import com.velradex.pivot.PivotTable;
import com.velradex.pivot.ReportItem;
import com.velradex.rpc.igcServer;
import com.velradex.sheet.xml.SheetData;
import com.velradex.util.NumberParser;
import com.velradex.util.NumericValue;
import com.velradex.util.XmlDocument;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class PivotReportBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(PivotReportBuilder.class);

    // a variable of an SQL text: ${name}
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    public igcServer server;
    public ContentService contentService;
    /** When the run that logJobStart recorded began, in milliseconds. */
    private long jobStart;

    public PivotReportBuilder(ContentService contentService) {
        this.contentService = contentService;
        this.server = contentService.server;
    }

    /**
     * The code mapper stored in the object with the uid: each element under /smsg/item/mappings
     * maps its code attribute to a label and a sub label (also its group); a labelformat
     * attribute on mappings formats the labels. Null when the object or the mappings are missing.
     */
    public static com.velradex.pivot.CodeMapper buildCodeMapper(Connection conn, ContentService cs, UserContext uc, String uid, String language) {
        MetaObject obj = cs.findObjectByKey(conn, uc, uid, false);
        if (obj == null) {
            return null;
        }
        com.velradex.util.XmlDocument doc = new com.velradex.util.XmlDocument(cs.getContentItem(conn, uc, obj, true, 0));
        org.w3c.dom.Node mappings = doc.selectNode("/smsg/item/mappings");
        if (mappings == null) {
            return null;
        }
        List<org.w3c.dom.Node> entries = com.velradex.util.XmlDocument.getChildElements(mappings);
        com.velradex.pivot.CodeMapper info = new com.velradex.pivot.CodeMapper();
        info.reserve(entries.size());
        info.labelFormat = com.velradex.util.XmlDocument.attributeIfPresent(mappings, "labelformat");
        for (int i = 0; i < entries.size(); i++) {
            org.w3c.dom.Node e = entries.get(i);
            info.put(com.velradex.util.XmlDocument.getAttribute(e, "code"), com.velradex.util.XmlDocument.getAttribute(e, "label"),
                    com.velradex.util.XmlDocument.getAttribute(e, "sublabel"));
        }
        return info;
    }

    /** The object with the uid (or key), or null. */
    public MetaObject getMetaObject(Connection conn, UserContext uc, String uid, boolean loadAuth) {
        return contentService.findObjectByKey(conn, uc, uid, loadAuth);
    }

    /** The object at the path ("/Connections/x"), of the type when type is not -1. */
    public MetaObject findMetaObject(Connection conn, UserContext uc, String path, int type) throws Exception {
        return contentService.resolveObjectPath(conn, uc, path, type);
    }

    /** The item element of the object with its content, wrapped in smsg when asked. */
    public String getContentXml(Connection conn, UserContext uc, MetaObject item, boolean smsgWrapper, int mode) {
        return contentService.getContentItem(conn, uc, item, smsgWrapper, mode);
    }

    /**
     * The ancestors of the object, from the top down to its parent; a parent that cannot be
     * read ends the path.
     */
    public List<MetaObject> getParentPath(Connection conn, UserContext uc, MetaObject item, String dateFormat) {
        List<MetaObject> path = new ArrayList<MetaObject>();
        Set<String> seen = new LinkedHashSet<String>();
        MetaObject current = item;
        while (current != null && current.parentId != null && !current.parentId.equals("") && seen.add(current.parentId)) {
            current = getMetaObject(conn, uc, current.parentId, false);
            if (current != null) {
                path.add(0, current);
            }
        }
        return path;
    }

    /** The names of the ${name} variables in the SQL text, in order of first use. */
    public static Set<String> extractVariableNames(Connection conn, PivotReportBuilder owner, String sql) {
        Set<String> names = new LinkedHashSet<String>();
        if (sql != null) {
            Matcher m = VARIABLE.matcher(sql);
            while (m.find()) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    /**
     * Adds the global parameters of the system configuration as constants (type 1), keeping
     * constants already present.
     */
    public static void addGlobalParameters(Connection conn, PivotReportBuilder owner, String userId, Map<String, ConstantParam> constants) throws Exception {
        Map<String, GlobalParameter> mappings = igcServer.loadGlobalParameters(conn, owner.contentService, userId);
        for (String key : mappings.keySet()) {
            if (!constants.containsKey(key)) {
                ConstantParam cp = new ConstantParam(1, key);
                cp.setValue(mappings.get(key).value);
                constants.put(key, cp);
            }
        }
    }

    /**
     * Binds the ${name} variables of the SQL text: a constant of format "sql" (e.g. a table
     * alias) is written into the text, any other known constant becomes a "?" whose value is
     * appended to params (its data type to paramTypes); unknown variables stay. The result
     * holds "sql", the text to prepare, and "params", the values in order.
     */
    public static Map<String, Object> bindSqlVariables(Connection conn, ContentService cs, String sql, List<String> params, List<String> paramTypes,
            String uid, int dbType, UserContext uc, Map<String, ConstantParam> constants) {
        Map<String, Object> result = new HashMap<String, Object>();
        StringBuffer sb = new StringBuffer();
        Matcher m = VARIABLE.matcher(sql);
        while (m.find()) {
            ConstantParam cp = constants.get(m.group(1));
            if (cp == null) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            } else if ("sql".equals(cp.getFormat())) {
                m.appendReplacement(sb, Matcher.quoteReplacement(cp.getValue()));
            } else {
                m.appendReplacement(sb, "?");
                params.add(cp.getValue());
                paramTypes.add(cp.getDataType());
            }
        }
        m.appendTail(sb);
        result.put("sql", sb.toString());
        result.put("params", params);
        return result;
    }

    /**
     * Deletes the user's temporary files of a report: the files in &lt;appRoot&gt;/temp and the
     * cube query folders in &lt;appRoot&gt;/mcube/temp (runReport names them so) named
     * "&lt;userId&gt;_&lt;uid&gt;", with or without a suffix.
     *
     * @return the number of files and folders deleted
     */
    public static int clearTempFiles(igcServer server, UserContext user, String appRoot, String uid) {
        int deleted = 0;
        if (user == null || appRoot == null || uid == null || uid.equals("")) {
            return deleted;
        }
        String prefix = user.userId + "_" + uid;
        String[] folders = { "temp", "mcube/temp" };
        for (int f = 0; f < folders.length; f++) {
            File[] files = new File(appRoot, folders[f]).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().startsWith(prefix)) {
                        if (delete(files[i])) {
                            deleted++;
                        } else {
                            LOG.warn("temporary file not deleted: " + files[i].getPath());
                        }
                    }
                }
            }
        }
        return deleted;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        return file.delete();
    }

    /**
     * Runs a report request (RequestHandler.REQUEST_REPORT): doc1 names the report in
     * /smsg/item (uid, sheet = index of the sheet, 0 by default). The report item is read from
     * the registry; its sheet's queries are built with QueryBuilder and run on the analysis data
     * source the cube names, or, for a file cube (MCube), the cube query of its CubeStore is run;
     * the rows are laid out with PivotTable (styles and highlight rules, subtotal rows, formula
     * columns, formats) and answered as &lt;smsg&gt;&lt;Sheet .../&gt;&lt;Formats/&gt;&lt;/smsg&gt;
     * (SheetData, toFormatXml). A report or data source that cannot be read answers an error; each
     * run of a report is recorded in the report job log.
     * An inst attribute instead names a stored result (a schedule's, ContentService.readInstanceInfo),
     * which is answered without running the report.
     */
    public String runReport() throws Exception {
        Properties request = XmlDocument.toProperties(new XmlDocument(contentService.doc1).selectNode("/smsg/item"));
        String inst = request.getProperty("inst", "");
        if (!inst.equals(""))
            return contentService.readInstanceInfo(inst);
        Connection conn = null;
        String jobLog = null;
        try {
            conn = server.dbManager.getConnection("IGCBASE");
            UserContext uc = ContentService.lookupUser(server, contentService.userName, contentService.session);
            String uid = request.getProperty("uid");
            int sheet = NumberParser.toIntOrZero(request.getProperty("sheet"));
            MetaObject report = uid != null ? getMetaObject(conn, uc, uid, false) : null;
            if (report == null) {
                return contentService.formatError(201, "report not found: " + uid, null);
            }
            jobLog = logJobStart(conn, uc, report);
            String reportXml = getContentXml(conn, uc, report, true, 0);
            QueryBuilder builder = new QueryBuilder(conn, this, uc, reportXml, sheet, uc.dateFormat);

            // the report items of the sheet, per axis, in the order the queries select them
            Node sheetNode = builder.sheetNode;
            List<ReportItem> rows = readItems(conn, uc, sheetNode, "Pivot/RowDimensions");
            List<ReportItem> columns = readItems(conn, uc, sheetNode, "Pivot/ColumnDimensions");
            List<ReportItem> measures = readItems(conn, uc, sheetNode, "Pivot/Measures");

            CacheInfo cacheInfo = new CacheInfo();
            if (builder.mode == QueryBuilder.MODE_MCUBE) {
                runCubeQuery(conn, uc, builder, uid, rows, columns, measures, cacheInfo);
            } else {
                runQueries(conn, uc, builder, uid, rows, columns, measures, cacheInfo);
            }

            bindValues(cacheInfo, rows);
            bindValues(cacheInfo, columns);

            PivotTable table = new PivotTable(0, 0, false, 0, null, null, 0);
            table.initialize(cacheInfo, rows, columns, measures, new ArrayList<ReportItem>(), new ArrayList<ReportItem>(),
                    null, null, null, PivotTable.AXIS_ROWS, 0, false, null, false, null, null, null, null, null);
            // the sheet's prompts and parameters fill the ${name} variables of the headers
            Map<String, String> prompts = new HashMap<String, String>();
            for (String name : builder.constants.keySet()) {
                prompts.put(name, builder.constants.get(name).getValue());
            }
            table.setPrompts(prompts);
            table.processPivotResults(contentService, uc, false, new HashMap<String, String>());
            // the sheet's styles and highlight rules, on the theme it names in the report styles
            // of the system configuration; then subtotal rows, formula columns and the formats
            PivotRequest styled = new PivotRequest();
            styled.rowItems = rows;
            styled.columnItems = columns;
            styled.valueItems = measures;
            Node style = XmlDocument.getChild(sheetNode, "Style");
            table.applyStyle(ContentService.loadSysConfig(conn, server, "ReportStyle", uc.getMts()), style, style,
                    readHighlights(sheetNode), styled, XmlDocument.getAttribute(sheetNode, "stylename"));
            table.buildExpansions();
            table.computeLayout();
            table.substituteVariables();
            table.applyRules();
            table.applyGradient();
            String answer = "<smsg>" + toSheetData(table).toXml() + toFormatXml(table) + "</smsg>";
            logJobEnd(conn, jobLog, "completed", "");
            return answer;
        } catch (Exception e) {
            LOG.error("report request failed", e);
            if (jobLog != null) {
                logJobEnd(conn, jobLog, "failed", e.getMessage());
            }
            return contentService.formatError(900, e.getMessage(), e);
        } finally {
            if (conn != null) {
                server.dbManager.releaseConnection("IGCBASE", conn);
            }
        }
    }

    /**
     * Records a run of the report in the report job log (igcrptlogs), as running and as the
     * report's newest run (plast 1, the earlier runs 0); the job is the report. Returns the log
     * id.
     */
    private String logJobStart(Connection conn, UserContext uc, MetaObject report) throws Exception {
        String luid = NumberParser.newId();
        jobStart = System.currentTimeMillis();
        long now = NumberParser.currentTimeAsLong("yyyyMMddHHmmss");
        InetAddress host = InetAddress.getLocalHost();
        try (PreparedStatement last = conn.prepareStatement("UPDATE igcrptlogs SET plast=0 WHERE iuid=? AND mts=?");
                PreparedStatement log = conn.prepareStatement("INSERT INTO igcrptlogs (luid, jobid, userid, hostaddr, hostname, objpath, "
                        + "objname, iuid, pstatus, crttime, updtime, pellapsed, lmsg, plast, mts) VALUES (?,?,?,?,?,?,?,?,?,?,?,0,'',1,?)")) {
            last.setString(1, report.uid);
            last.setString(2, uc.getMts());
            last.executeUpdate();
            log.setString(1, luid);
            log.setString(2, report.uid);
            log.setString(3, uc.loginId);
            log.setString(4, host.getHostAddress());
            log.setString(5, host.getHostName());
            log.setString(6, contentService.resolveContentPath(report.node, false));
            log.setString(7, report.contentName);
            log.setString(8, report.uid);
            log.setInt(9, JobStatus.lookupStatus("running"));
            log.setLong(10, now);
            log.setLong(11, now);
            log.setString(12, uc.getMts());
            log.executeUpdate();
        }
        return luid;
    }

    /** Records the end of a run: its status (a JobStatus name), end time, elapsed milliseconds and message. */
    private void logJobEnd(Connection conn, String luid, String status, String message) throws Exception {
        try (PreparedStatement log = conn.prepareStatement("UPDATE igcrptlogs SET pstatus=?, updtime=?, pellapsed=?, lmsg=? WHERE luid=?")) {
            log.setInt(1, JobStatus.lookupStatus(status));
            log.setLong(2, NumberParser.currentTimeAsLong("yyyyMMddHHmmss"));
            log.setLong(3, System.currentTimeMillis() - jobStart);
            log.setString(4, message);
            log.setString(5, luid);
            log.executeUpdate();
        }
    }

    private List<ReportItem> readItems(Connection conn, UserContext uc, Node sheet, String path) {
        List<ReportItem> items = new ArrayList<ReportItem>();
        Node axis = sheet != null ? XmlDocument.selectNode(sheet, "Sheet/" + path) : null;
        if (axis != null) {
            List<Node> nodes = XmlDocument.getChildElements(axis);
            for (int i = 0; i < nodes.size(); i++) {
                ReportItem item = new ReportItem(conn, uc, contentService, nodes.get(i), 0, uc.language, 0);
                item.loadTrafficLights(nodes.get(i));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Generates the sheet's queries and runs them on the data source named by the cube (the
     * builder's label), one cache column per report item: rows, columns, then measures.
     */
    private void runQueries(Connection conn, UserContext uc, QueryBuilder builder, String uid, List<ReportItem> rows,
            List<ReportItem> columns, List<ReportItem> measures, CacheInfo cacheInfo) throws Exception {
        if (builder.poolName == null) {
            throw new IllegalStateException("the cube names no data source");
        }
        builder.generateQueries(conn, contentService, uc, null);
        List<ReportItem> items = new ArrayList<ReportItem>(rows);
        items.addAll(columns);
        items.addAll(measures);
        for (int i = 0; i < items.size(); i++) {
            cacheInfo.add(items.get(i));
        }
        Connection data = server.dbManager.getConnection(builder.poolName);
        try {
            for (int q = 0; q < builder.queries.size(); q++) {
                PivotQuery query = builder.queries.get(q);
                String sql = builder.resolveSql(conn, contentService, uid, query, uc);
                PreparedStatement stmt = data.prepareStatement(sql);
                long logId = QueryLogger.begin(builder.poolName, sql);
                try {
                    for (int p = 0; p < query.sqlParams.size(); p++) {
                        stmt.setString(p + 1, query.sqlParams.get(p));
                    }
                    ResultSet rs = stmt.executeQuery();
                    int count = Math.min(items.size(), rs.getMetaData().getColumnCount());
                    while (rs.next()) {
                        List<RowValue> row = new ArrayList<RowValue>();
                        for (int c = 0; c < count; c++) {
                            RowValue cell = new RowValue(items.get(c));
                            cell.code = cell.value = cell.text = cell.displayText = cell.rawValue = rs.getString(c + 1);
                            cell.number = NumericValue.parse(false, cell.text);
                            row.add(cell);
                        }
                        cacheInfo.rows.add(row);
                    }
                    rs.close();
                } finally {
                    QueryLogger.end(logId);
                    stmt.close();
                }
            }
        } finally {
            server.dbManager.releaseConnection(builder.poolName, data);
        }
    }

    /**
     * Runs the cube query of the file cube (MCube) the report names into the cache. The cube's
     * files lie under CubeStore.dataRoot (&lt;appRoot&gt;/mcube when not set) in the folder named
     * by the cube's uid; the query's temporary files are named by user and report
     * ("&lt;userId&gt;_&lt;uid&gt;", see clearTempFiles). The files are loaded from the cube's
     * source table first (loadCube) when there are none or the cube was saved since.
     */
    private void runCubeQuery(Connection conn, UserContext uc, QueryBuilder builder, String uid, List<ReportItem> rows,
            List<ReportItem> columns, List<ReportItem> measures, CacheInfo cacheInfo) throws Exception {
        MetaObject cube = getMetaObject(conn, uc, builder.cubeUid, false);
        if (CubeStore.dataRoot == null) {
            CubeStore.dataRoot = new File(server.appRoot, "mcube").getPath();
        }
        synchronized (PivotReportBuilder.class) {
            File folder = new File(CubeStore.dataRoot, "cube/" + cube.uid);
            if (!folder.isDirectory() || folder.lastModified() < cube.updateDate) {
                loadCube(conn, uc, cube, folder);
            }
        }
        builder.loadSheet(conn, uc);
        PivotRequest request = new PivotRequest();
        request.rowItems = rows;
        request.columnItems = columns;
        request.measureItems = measures;
        request.filters = builder.filters;
        request.columnRoot = builder.filter;

        CubeSchema schema = new CubeSchema();
        CubeStore store = new CubeStore(cube.uid, cube.uid, schema, null, true);
        try {
            store.reloadDataPaths();
            store.openDimension("Measure", true);
            store.loadDefinition();
            for (int i = 0; i < store.dimensions.size(); i++) {
                schema.add(store.dimensions.get(i));
            }
            schema.add(store.measureDimension);
            store.runQuery(conn, uc, contentService, schema, cube.uid, request, cacheInfo, uc.userId + "_" + uid, 0, 0);
        } finally {
            store.closeAll();
        }
    }

    /**
     * Loads the file cube from its source table: the ExecuteSQL block of the cube's content names
     * the data source (dbpool, the text before the first ";") and the query (SQL), as for an
     * execute-SQL cube. Each column of the result becomes a dimension named by its label. Files
     * of an earlier load are deleted first. A cube without a source and without data answers an
     * error.
     */
    private void loadCube(Connection conn, UserContext uc, MetaObject cube, File folder) throws Exception {
        Node source = new XmlDocument(getContentXml(conn, uc, cube, true, 3)).selectNode("/smsg/item/ExecuteSQL");
        if (source == null) {
            if (folder.isDirectory()) {
                return;
            }
            throw new IllegalStateException("file cube has no data: " + cube.uid);
        }
        String pool = XmlDocument.getAttribute(source, "dbpool");
        if (pool != null && pool.indexOf(";") > -1) {
            pool = pool.substring(0, pool.indexOf(";"));
        }
        delete(folder);
        CubeStore store = new CubeStore(cube.uid, cube.uid, new CubeSchema(), null, false);
        boolean loaded = false;
        try {
            store.createCube();
            store.loadTable(server, pool, XmlDocument.getNodeText(XmlDocument.getChild(source, "SQL")));
            loaded = true;
        } finally {
            store.closeAll();
            if (!loaded) {
                delete(folder);
            }
        }
    }

    /**
     * Fills the group state of the axis items from the cache: each distinct value of the item's
     * column with the rows that hold it, as the layout searches them.
     */
    private static void bindValues(CacheInfo cacheInfo, List<ReportItem> items) {
        for (int i = 0; i < items.size(); i++) {
            ReportItem item = items.get(i);
            Integer column = cacheInfo.lookupValues.get(item.uid);
            if (column == null) {
                continue;
            }
            for (int r = 0; r < cacheInfo.rows.size(); r++) {
                RowValue cell = cacheInfo.rows.get(r).get(column.intValue());
                item.groupState.addValue(cell.text, cell.text, cell.text, r, null);
            }
        }
    }

    /** The highlight rules of the sheet: each child of its Highlights names a style (key), the item it targets and a mode. */
    private static List<HighlightOption> readHighlights(Node sheet) {
        List<HighlightOption> rules = new ArrayList<HighlightOption>();
        List<Node> nodes = XmlDocument.getChildElements(XmlDocument.getChild(sheet, "Highlights"));
        for (int i = 0; i < nodes.size(); i++) {
            rules.add(new HighlightOption(nodes.get(i)));
        }
        return rules;
    }

    /**
     * The formats of the grid cells that carry colours or a gradient, as Format elements with the
     * cell's row and column; empty when no cell does.
     */
    private static String toFormatXml(PivotTable table) {
        StringBuilder xml = new StringBuilder();
        for (int r = 0; r < table.cells.size(); r++) {
            List<GridCell> row = table.cells.get(r);
            for (int c = 0; c < row.size(); c++) {
                CellFormat f = row.get(c) == null ? null : row.get(c).getFormat();
                if (f != null && (f.backgroundColor > -1 || f.foreColor > -1 || f.gradient != null)) {
                    xml.append("<Format row='" + r + "' col='" + c + "' name='" + f.name + "' backcolor='" + f.backgroundColor
                            + "' forecolor='" + f.foreColor + "' fontstyle='" + f.fontStyle + "'");
                    if (f.gradient != null) {
                        NumericValue value = NumericValue.parse(false, row.get(c).getText());
                        xml.append(" gradient='" + f.gradient.column + "' opacity='" + f.gradientOpacity + "' colorindex='"
                                + (NumericValue.isNull(value) ? "" : table.colorIndex(value.toDouble())) + "'");
                    }
                    xml.append("/>");
                }
            }
        }
        return xml.length() == 0 ? "" : "<Formats>" + xml + "</Formats>";
    }

    /** The grid of the laid out table, one sheet row per grid row. */
    private static SheetData toSheetData(PivotTable table) {
        SheetData data = new SheetData();
        for (int r = 0; r < table.cells.size(); r++) {
            List<GridCell> row = table.cells.get(r);
            for (int c = 0; c < row.size(); c++) {
                GridCell cell = row.get(c);
                data.setCell(r, c, cell == null ? null : cell.displayText != null ? cell.displayText : cell.text);
            }
        }
        return data;
    }
}
