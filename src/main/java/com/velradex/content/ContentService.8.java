package com.velradex.content;

import com.velradex.core.datasource.DataSourceDef;
import com.velradex.metaobject.CubeParser;
import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;
import com.velradex.util.ErrorResponse;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.servlet.http.HttpSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Handles content commands, reading or writing contents on file system
 * or contents database.
 */

public class ContentService  {
    private static final Logger logger = LoggerFactory.getLogger(ContentService.class);

    // Service state
    public igcServer server;
    public String userName;
    public String locale;
    public String cachedPath = null;
    public UserContext context = null;
    public HttpSession session = null;         // for web connections

    public String readInstanceInfo(String instId) {
        String retxml = null;
        UserContext user = null;
        Connection conn = null;
        PreparedStatement tmpstmt = null;
        StringBuilder sb;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bis = null;

        try{
            user = lookupUser(server, userName, session);
            long iid[] = MetaObject.parseHexId(instId);
            sb = new StringBuilder();
            File datafile = null;
            String strLine;
            String sql ="UPDATE igcinstl SET laccdate=?, lacctime=?, ilstatus=1, laccs=laccs+1 WHERE iuid=? AND iid=? AND mts=? ";

            //get time for previous day as last access time
            Calendar dayCal = Calendar.getInstance();
            dayCal.add(Calendar.DAY_OF_MONTH, -1);
            Date lastDate = dayCal.getTime();
            int laccdate = Integer.parseInt(NumberParser.formatDate("yyyyMMdd", lastDate));
            int lacctime = Integer.parseInt(NumberParser.formatDate("HHmmsss", lastDate));

            //update the last access time for the request record
            conn = server.dbManager.getConnection("IGCBASE");
            tmpstmt = conn.prepareStatement(sql);
            tmpstmt.setInt(1, laccdate);
            tmpstmt.setInt(2, lacctime);
            tmpstmt.setString(3, user.userId);
            tmpstmt.setString(4, instId);
            tmpstmt.setString(5, context.getTenantId());
            tmpstmt.executeUpdate();
            tmpstmt.close();
            tmpstmt = null;
            server.dbManager.releaseConnection("IGCBASE",conn);

            //first try to read instance data from ondemand instance folder
            String path = server.appRoot + "/temp/" + user.userId + "_" + instId;
            datafile= new File(path);
            if (!isWithinFolder(new File(server.appRoot + "/temp"), datafile)) {
                datafile = null;
            }
            if (datafile == null || !datafile.exists()){
                //try to read instance data from schedule result folder
                path = server.appRoot + "/temp/schedule/" + user.userId + "_" + instId ;
                datafile= new File(path);
                if (!isWithinFolder(new File(server.appRoot + "/temp/schedule"), datafile)) {
                    datafile = null;
                }
            }
            if(datafile != null && datafile.exists() && datafile.canRead()){
                //instance data
                fis = new FileInputStream(datafile);
                isr = new InputStreamReader(fis,"UTF-8");
                bis = new BufferedReader(isr);
                while((strLine=bis.readLine()) != null){
                    sb.append(strLine);
                }
            }

            if(sb.length() ==0 ) {
                logger.error( "-- no instance info on " + user.userId + ":" +iid[0]+"-"+iid[1]);
            }
            retxml = sb.toString();

            // Decode
            retxml = decodeContent(retxml);
        }
        catch (Exception exc) {
            logger.error( "Error while retrieve instance information." ,exc);
        }finally {
            try{
                if(bis!=null){
                    bis.close();
                    bis= null;
                }
                if(isr!=null){
                    isr.close();
                    isr = null;
                }
                if(fis!=null){
                    fis.close();
                    fis = null;
                }
            }catch(Exception ex){
                logger.error( "Error while release instance data file " + ex.getMessage() ,ex);
            }

            try {
                if (tmpstmt!=null) tmpstmt.close();
                tmpstmt = null;
            }catch (SQLException sex){
                logger.error("error on get instance report info",  sex);
            }

            server.dbManager.releaseConnection("IGCBASE",conn);
        }
        return retxml;
    }

    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    protected String insertTicket(Connection conn, UserContext user, String memo, int validinterval, String session) {
        String pkuid = null;
        PreparedStatement stmt = null;
        try {
            pkuid = NumberParser.newUid();
            String crtdate = NumberParser.formatNow("yyyyMMddHHmmss");
            String expdate = null;
            if (validinterval > 0)
                expdate = NumberParser.expiryDate(validinterval);

            String sql = "INSERT INTO igctk (iuid, suid, memo, createdate, expiredate, updatedate, auid, pstatus, mts) "+
                         "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pkuid);
            stmt.setString(2, user != null ? user.userId : null);
            stmt.setString(3, memo);
            stmt.setString(4, crtdate);
            stmt.setString(5, expdate);
            stmt.setString(6, crtdate);
            stmt.setString(7, session);
            stmt.setString(8, "I");
            stmt.setString(9, context.getTenantId());

            stmt.executeUpdate();
            stmt.close();
            stmt = null;
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        finally {
            try {
                if (stmt!=null) stmt.close();
                stmt = null;
            }
            catch (Exception exc) {
            }
        }
        return pkuid;
    }

    /**
     * Select a theme with a given name, or the first theme if the name is not found.
     * @param themes document holding the themes
     * @param themename name of the theme, may be null or empty
     * @return the selected theme node
     */
    public static Node selectTheme(XmlDocument themes, String themename) {
        Node xNode = null;
        List chNodes = XmlDocument.getChildNodes(themes.selectNode("/item/themes"));

        // deal with empty string themename
        themename = themename!=null && themename.equals("") ? null : themename;

        if (themename!=null) {
            // First search for a specific StyleName (if provided)
            for (int i=0; i<chNodes.size(); i++) {
                if (themename.equals(XmlDocument.getAttribute((Node)chNodes.get(i), "name"))) {
                    xNode = (Node)chNodes.get(i);
                    break;
                }
            }

            if (xNode==null) {
                // choose first
                if (chNodes.size()>0)  xNode = (Node)chNodes.get(0);
            }
        }
        else {
            // choose first
            xNode = (Node)chNodes.get(0);
        }
        return xNode;
    }

    /**
     * Fill objinfo and cubeinfo (style, stylename), cubetype, cubeuid
     * Called when accessing a worksheet or dashboard
     */
    protected void applyCubeInfo(Connection conn, UserContext uc, MetaObject xNode, XmlDocument xmsg, String stylename) {
        Node objinfoNode = xmsg.selectNode("/smsg/item/objinfo");
        String cubeuid = null;
        String cubetype = null;
        String cmapuid = null;

        // try objinfo
        if (objinfoNode!=null) {
            Properties objinfoAttrs = XmlDocument.getAttributes(objinfoNode);
            cubeuid = objinfoAttrs.getProperty("cubeuid");
            cmapuid = objinfoAttrs.getProperty("cmap_uid");
        }

        // try find cache
        String cpaths[] = xNode.path.split("@");
        for (int ctx=cpaths.length-1; ctx>=0; ctx--) {
            if (!cpaths[ctx].equals("node") && !cpaths[ctx].equals("")) {
                MetaObject cubeobj = findObjectByKey(conn, uc, cpaths[ctx], false);
                if (cubeobj!=null && (cubeobj.metaType== 36
                        || cubeobj.metaType== 7
                        || cubeobj.metaType== 3
                        || cubeobj.metaType== 30
                        || cubeobj.metaType== 39
                )) {
                    cubeuid = cpaths[ctx];
                    cubetype = MetaObject.getTypeName(cubeobj.metaType);
                    break;
                }
            }
        }

        if (cmapuid!=null) {
            MetaObject mapobj = findObjectByKey(conn, uc, cmapuid, false);
            if (mapobj!=null)
                XmlDocument.setAttribute(objinfoNode, "cmap_disp", mapobj.contentName);
        }

        if (cubeuid!=null) {
            Node itemNode = xmsg.selectNode("/smsg/item");
            if (objinfoNode==null)
                objinfoNode = XmlDocument.addChild(itemNode, "objinfo");
            XmlDocument.setAttribute(objinfoNode, "cubeuid", cubeuid);
            XmlDocument.setAttribute(objinfoNode, "cubetype", cubetype);
        }

        // use cubeinfo
        if (cubeuid!=null && !"".equals(cubeuid)) {
            MetaObject cubeobj = findObjectByKey(conn, uc, cubeuid, false);
            // read chart styles, that is last and main result

            Node itemNode = xmsg.selectNode("/smsg/item");
            Node cubeinfoNode = XmlDocument.addChild(itemNode, "cubeinfo");
            String reportoptions = loadSysConfig(conn, server, "ReportStyle", context.getTenantId());

            XmlDocument reportdoc = new XmlDocument(reportoptions);
            Node stylesNode = selectTheme(reportdoc, stylename);
            Node appstyleNode = XmlDocument.addChild(cubeinfoNode, "AppStyle");
            if (stylesNode!=null) {
                List chInfo = XmlDocument.getChildNodes(stylesNode);
                for (int ix=0; ix<chInfo.size(); ix++)
                    XmlDocument.appendNode(appstyleNode,(Node)chInfo.get(ix));
            }

            String cubeStyle = getContentItem(conn, uc, cubeobj, true, 0);
            XmlDocument cubexmsg = new XmlDocument(cubeStyle);
            Node cubeattrs = cubexmsg.selectNode("/smsg/item/Styles");
            Node cubestyleNode = XmlDocument.addChild(cubeinfoNode, "CubeStyle");
            if (cubeattrs!=null) {
                List chInfo = XmlDocument.getChildNodes(cubeattrs);
                // move attribute nodes from cxNode to infoNode
                for (int ix=0; ix<chInfo.size(); ix++) {
                    XmlDocument.appendNode(cubestyleNode,(Node)chInfo.get(ix));
                }
            }
        }

    }

    /**
     * Lookup for objects used in a grid.
     */
    protected void fillDimensionNames(Connection conn, UserContext uc, MetaObject xnode, XmlDocument xmsg) {
        //get cube and set dimension_name and measure_name
        Node objtNode = xmsg.selectNode("/smsg/item/objinfo");
        String cubeuid = null;
        Node cubeinfoNode = null;
        if (objtNode != null) {
            cubeinfoNode = objtNode;
            Properties cubeInfoAttrs = XmlDocument.getAttributes(cubeinfoNode);
            cubeuid = cubeInfoAttrs.getProperty("cubeuid");
        }

        if (cubeuid==null) {
            // try find cache
            String cpaths[] = xnode.path.split("@");
            for (int ctx=cpaths.length-1; ctx>=0; ctx--) {
                if (!cpaths[ctx].equals("node") && !cpaths[ctx].equals("")) {
                    MetaObject cubeobj = findObjectByKey(conn, uc, cpaths[ctx], false);
                    if (cubeobj!=null && (cubeobj.metaType== 7
                            || cubeobj.metaType== 3
                            || cubeobj.metaType== 30
                            || cubeobj.metaType== 39
                    )) {
                        cubeuid = cpaths[ctx];
                        break;
                    }
                }
            }

            if (cubeuid!=null) {
                Node itemNode = xmsg.selectNode("/smsg/item");
                cubeinfoNode = XmlDocument.addChild(itemNode, "objinfo");
                XmlDocument.setAttribute(cubeinfoNode, "cubeuid", cubeuid);
            }
        }

        String dimension_uid = XmlDocument.getAttribute(cubeinfoNode, "dimension_uid");
        String measure_uid = XmlDocument.getAttribute(cubeinfoNode, "measure_uid");

        MetaObject dimension = findObjectByKey(conn, uc, dimension_uid, false);
        XmlDocument.putAttribute(cubeinfoNode, "dimension_name", dimension.contentName);

        MetaObject measure = findObjectByKey(conn, uc, measure_uid, false);
        XmlDocument.putAttribute(cubeinfoNode, "measure_name", measure.contentName);
    }

    /**
     * Load connection information from a connection
     * @return the data source definition, or null if none is found
     * @throws Exception
     */
    protected DataSourceDef loadConnection(Connection conn, UserContext uc, MetaObject mobj) throws Exception {
        DataSourceDef dialect = null;
        if (mobj.metaType== 5) {
            List subitems = getSubContentList(conn, uc, mobj, uc.showHidden);
            MetaObject dbasMeta = null;

            for (int itemIx=0; itemIx<subitems.size(); itemIx++) {
                MetaObject cobj = (MetaObject)subitems.get(itemIx);
                if (cobj.metaType== 9) {
                    dbasMeta = cobj;
                    break;
                }
            }

            if (dbasMeta!=null) {
                dialect = server.dbManager.getDataSource(dbasMeta.contentName);

                if (dialect == null) {
                    MetaObject ntdbnodes = resolveObjectPath(conn, uc, "/Connections/" + dbasMeta.contentName, -1);
                    XmlDocument xdoc = null;

                    if (ntdbnodes!=null) {
                        // Read, cache and parse connection
                        String decoded = getContentItem(conn, uc, ntdbnodes, true, 3);
                        xdoc = new XmlDocument(decoded);

                        dialect = new CubeParser(server, xdoc).parse();
                    }
                }
            }
        }
        return dialect;
    }

    /* definition cache */

    private static Map<String, MetaObject> cubeObjects = new HashMap<>();
    public static MetaObject getCachedDef(String objecuid) {
        if (cubeObjects.containsKey(objecuid))
            return cubeObjects.get(objecuid);
        return null;
    }

    public static void evictCache(String objecuid) {
        if (objecuid == null)
            cubeObjects.clear();
        else
            cubeObjects.remove(objecuid);
    }

    public static void cacheDef(String objecuid, MetaObject def) {
        cubeObjects.put(objecuid, def);
    }

    /**
     * Register a schedule.
     * @throws Exception
     */
    protected String registerSchedule(Properties props, Node contNode, XmlDocument xmsg) throws Exception {
        String sid = props.getProperty("sid");
        String rid = props.getProperty("rid");
        String iid = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;

        String crtdate = NumberParser.formatNow("yyyyMMddHHmmss");
        String uptdate = crtdate;

        Connection conn = null;
        String result;
        try {
            conn = server.dbManager.getConnection("IGCBASE");
            UserContext uc = lookupUser(server, userName, session);

            String pstatus = props.getProperty("pstatus");

            iid = NumberParser.newUid();
            if (pstatus == null) pstatus = "A";

            if (sid == null || sid.equals("")){
                sid = NumberParser.newUid();
            }
            else{
                //get create date
                sql = "SELECT crtdate FROM igcsc WHERE sid=?";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, sid);
                rs = stmt.executeQuery();
                if(rs.next()){
                    crtdate = rs.getString(1);
                }
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;

                //delete schedule if update
                sql = "DELETE FROM igcsc WHERE sid=? ";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, sid);
                stmt.executeUpdate();
                stmt.close();
                stmt = null;
            }

            String sctype = props.getProperty("sctype");
            String scoption = null;
            if ("C1".equals(sctype)) {
                //run once
                scoption = props.getProperty("hour") + ":" +
                            props.getProperty("minute") + ":"+
                            props.getProperty("seconds");
            }
            else if ("C2".equals(sctype)) {
                //custom
                scoption = props.getProperty("c2_from") + "|" + props.getProperty("c2_to") + "|" +
                           props.getProperty("c2_hh") + ":" + props.getProperty("c2_mm") + ":" +
                           props.getProperty("c2_ss") + "|" +
                           (props.getProperty("wd") == null ? "" : props.getProperty("wd")) + "|" +
                           (props.getProperty("dm") == null ? "" : props.getProperty("dm")) + "|" +
                           (props.getProperty("mon") == null ? "" : props.getProperty("mon")) + "|" +
                           (props.getProperty("c2_r1") == null ? "" : props.getProperty("c2_r1")) + "|" +
                           (props.getProperty("c2_ri") == null ? "" : props.getProperty("c2_ri")) + "|" +
                           (props.getProperty("c2_rp") == null ? "" : props.getProperty("c2_rp")) + "|" +
                           (props.getProperty("c2_pt1") == null ? "" : props.getProperty("c2_pt1")) + "|" +
                           (props.getProperty("c2_pt2") == null ? "" : props.getProperty("c2_pt2"));
            }
            else if ("C3".equals(sctype)) {
                //repeat each day
                scoption = props.getProperty("hour") + ":" +
                        props.getProperty("minute") + ":0";
            }

            //insert into igcsc
            sql = "INSERT INTO igcsc (sid, rid, iuid, mts_id, scname, crtdate, uptdate, pstatus, sctype, scoption," +
                    "mid,a1, a1a, a1b, a1c) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            String mailcc = XmlDocument.getChildText(contNode, "mailcc");
            String msgbody = XmlDocument.getChildText(contNode, "message");
            if (msgbody!=null && msgbody.length()>200)
                msgbody = msgbody.substring(0, 200);

            stmt = conn.prepareStatement(sql);

            stmt.setString(1, sid);
            stmt.setString(2, rid);
            stmt.setString(3, uc.userId);//iuid
            stmt.setString(4, uc.getTenantId());//mts_id
            stmt.setString(5, props.getProperty("name"));//scname
            stmt.setString(6, crtdate);
            stmt.setString(7, uptdate);
            stmt.setString(8, pstatus);
            stmt.setString(9, sctype );//sctype
            stmt.setString(10, scoption);//scoption
            stmt.setString(11, iid); // mid
            stmt.setString(12, props.getProperty("a_1"));
            stmt.setString(13, props.getProperty("a_1a"));
            stmt.setString(14, mailcc);
            stmt.setString(15, msgbody);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            //save schedule data to table igcscp
            sql="INSERT INTO igcscp( mid, sid,  seq, uptdate, content, pstatus) VALUES (?,?, ?, ?, ?, ?)";
            stmt = conn.prepareStatement( sql);
            String strb64 = encodeBase64Text(XmlDocument.toXmlString(xmsg.document));
            int sublen = 1000;

            int i = 0;
            int seq =0;
            int strlen = strb64.length();
            // store the encoded content in chunks of sublen characters
            while (strlen  > 0) {
                String substr =null;
                if (strlen>sublen){
                    substr = strb64.substring(i*sublen+0,sublen+i*sublen);
                }else{
                    substr = strb64.substring(i*sublen+0,strb64.length());
                }

                seq = i;
                stmt.setString(1, iid);
                stmt.setString(2, sid);
                stmt.setInt(3, seq);
                stmt.setString(4, uptdate);
                stmt.setString(5, substr);
                stmt.setInt(6,1);
                stmt.executeUpdate();
                i ++;
                strlen = strlen - sublen;
            }
            stmt.close();
            stmt = null;


            StringBuilder sb = new StringBuilder();
            sb.append("<smsg>");
            sb.append("<schedule sid='" + sid +"'");
            sb.append(" userid='"+uc.userId + "'");
            sb.append(" objuid='" + rid +"'");
            sb.append(" name='" + props.getProperty("name") + "'");
            sb.append(" crtdate='" + crtdate + "'");
            sb.append(" uptdate='" + uptdate + "'");
            sb.append(" pstatus='" + pstatus + "'");
            sb.append("/>");
            sb.append("</smsg>");

            result = sb.toString();
        }
        catch (Exception exc) {
            logger.error( "error on scheduler, register schedule",  exc);
            result = ErrorResponse.create(900, server,exc.getMessage(), locale, exc);
        }
        finally {
            try{
                if(rs!=null){
                    rs.close();
                    rs= null;
                }
                if(stmt!=null){
                    stmt.close();
                    stmt = null;
                }
            }catch(Exception ex){}
            server.dbManager.releaseConnection("IGCBASE",conn);
        }
        startScheduleProcess(sid);
        return result;
    }

    private void startScheduleProcess(String sid){
        try{
            if (server.dbConfig.getDbType()== 1){
                //make schedule
                com.velradex.rpc.ScheduleRunner sche = new com.velradex.rpc.ScheduleRunner(server, server.appRoot);
                sche.start(sid);
            }
        }catch(Exception ex){
            logger.error( "error on start process of schedule (" + sid + ")", ex);
        }
    }
}
