/*
 * Serves the content client's XML requests. processRequest parses an info document (doc1,
 * /smsg/info) and an item document (doc2, /smsg/item) and maps the info option name to an action
 * code through the parallel actionNames and actionCodeValues tables. It then dispatches to a
 * handler method or an inline block, and each returns an <smsg> XML string. One IGCBASE connection
 * is borrowed per request and passed to the handlers, so they close only their own statements and
 * result sets; moveContentsToFolder takes a connection of its own. Most queries are limited to the
 * mts value from context.getMts() or user.getMts(), and several listings build one of three SQL
 * variants for admins, LocalAdmin users or others. downloadFile is a separate entry point that
 * streams a repository file to a servlet response after checking an export record.
 */
package com.velradex.content;

import com.velradex.db.QueryLogger;
import com.velradex.engine.datasource.DataSourceHandle;
import com.velradex.metaobject.FormField;
import com.velradex.metaobject.FormLabel;
import com.velradex.engine.meta.JobStatus;
import com.velradex.engine.meta.MarkdownRenderer;
import com.velradex.metaobject.MetaObject;
import com.velradex.sheet.xml.TextCleaner;
import com.velradex.server.SqlQueries;
import com.velradex.rpc.igcServer;
import com.velradex.util.DelimitedTextReader;
import com.velradex.util.ErrorResponse;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends ContentService and relies on the fields it uses unqualified (server, userName, session,
 * context, dbType, locale) and on helpers such as findObjectByKey, resolveObjectPath,
 * getContentItem, saveItem and formatError.
 */
public class ContentRequestHandler extends ContentService {

    private static final Logger LOG = LoggerFactory.getLogger(ContentRequestHandler.class);
    /**
     * Action codes chosen by the client's option name. Each constant must sit in actionCodeValues
     * at the same index as its name in actionNames, because that pairing, not the numeric value,
     * decides which name reaches which switch case in processRequest.
     */
    private static final int ACTION_RECENT_CONTENT = 1;
    private static final int ACTION_WAKE = 2;
    private static final int ACTION_SEARCH = 3;
    private static final int ACTION_TRANSLATE = 4;
    private static final int ACTION_NODE_CONTENT = 5;
    private static final int ACTION_FAVORITES = 6;
    private static final int ACTION_RECENT = 7;
    private static final int ACTION_BOOKMARKS = 8;
    private static final int ACTION_ADD_FAVORITES = 9;
    private static final int ACTION_TRASHBIN = 10;
    private static final int ACTION_REMOVE_TRASH = 11;
    private static final int ACTION_MULTI_CONTENT = 12;
    private static final int ACTION_PARENT_CONTENT = 13;
    private static final int ACTION_LS = 14;
    private static final int ACTION_SERVER_TIME = 15;
    private static final int ACTION_LOCK = 16;
    private static final int ACTION_MOVE = 17;
    private static final int ACTION_COPY = 18;
    private static final int ACTION_WORKSPACE_ITEM = 19;
    private static final int ACTION_RECIPIENT_LIST = 20;
    private static final int ACTION_EMAIL_HISTORY = 21;
    private static final int ACTION_EMAIL_CONTENT = 22;
    private static final int ACTION_REMOVE_TEMPORARY = 23;
    private static final int ACTION_CHECK_TEMPORARY = 24;
    private static final int ACTION_HELP_LIST = 25;
    private static final int ACTION_SAVE_HELP_CONTENT = 26;
    private static final int ACTION_SOCIAL_CONTENT = 27;
    private static final int ACTION_SOCIAL_HISTORY = 28;
    private static final int ACTION_GEO_MAP = 29;
    private static final int ACTION_RSN = 30;
    private static final int ACTION_MOBILE_CONFIG = 31;
    private static final int ACTION_DASHBOARD_CONFIG = 32;
    private static final int ACTION_REPORT_DETAIL = 33;
    private static final int ACTION_DB_LIST = 34;
    private static final int ACTION_GET_CONTACT_US = 35;
    private static final int ACTION_WEB_POST = 36;
    private static final int ACTION_RECENT_NEWS = 37;
    private static final int ACTION_ALIAS_LIST = 38;
    private static final int ACTION_ALIAS_NAMES = 39;
    private static final int ACTION_SYSMON = 40;
    private static final int ACTION_JOB_DETAIL = 41;
    private static final int ACTION_RESOURCES = 42;
    private static final int ACTION_NEW_ID = 43;
    private static final int ACTION_PING = 44;
    private static final int ACTION_JASPER = 45;
    private static final int ACTION_RECOVER_TRASH = 46;
    private static final int ACTION_TIMEZONE = 47;
    private static final int ACTION_PLUGINS = 48;
    private static final int ACTION_RELATIONS = 49;
    private static final int ACTION_TRID = 50;
    private static final int ACTION_REG_RCS = 51;
    private static final int ACTION_MAIL_STAT = 52;
    private static final int ACTION_MAIL_CONTENT = 53;
    private static final int ACTION_SCH_RES = 54;
    private static final int ACTION_FTABLES = 55;
    private static final int ACTION_FTABLE_HIST = 56;
    private static final int ACTION_FTABLE_RM = 57;
    private static final int ACTION_REGEX = 58;
    private static final int ACTION_DATE_FORMAT = 59;
    private static final int ACTION_OFFICE_FILES = 60;
    private static final int ACTION_CLEAR_CACHE = 61;
    private static final int ACTION_MARKDOWN = 62;
    /**
     * Name-to-code cache shared by every handler instance because it is static; a
     * ConcurrentHashMap lets lookupActionCode add entries while other requests read it.
     */
    private static Map<String, Integer> actionCodes = new ConcurrentHashMap<String, Integer>();
    /**
     * Option names as the client sends them, compared after lower-casing. The order is not the
     * numeric order of the constants (recover_trash sits at index 11 beside remove_trash), and the
     * name downmark selects ACTION_MARKDOWN, so a new action needs its name and its code inserted
     * at matching positions.
     */
    private static final String[] actionNames = {
        "recentcontent",
        "wake",
        "search",
        "translate",
        "nodecontent",
        "favorites",
        "recent",
        "bookmarks",
        "addfavorites",
        "trashbin",
        "remove_trash",
        "recover_trash",
        "multicontent",
        "parentcontent",
        "ls",
        "servertime",
        "lock",
        "move",
        "copy",
        "workspaceitem",
        "recepient_list",
        "emailhistory",
        "emailcontent",
        "removetemporary",
        "checktemporary",
        "helplist",
        "savehelpcontent",
        "socialcontent",
        "socialhistory",
        "geomap",
        "rsn",
        "mobileconfig",
        "dashboardconfig",
        "reportdetail",
        "dblist",
        "getcontactus",
        "webpost",
        "recentnews",
        "aliaslist",
        "aliasnames",
        "sysmon",
        "jobdetail",
        "resources",
        "newid",
        "ping",
        "jasper",
        "timezone",
        "plugins",
        "relations",
        "trid",
        "reg_rcs"
        , "mail_stat"
        , "mail_content"
        , "sch_res"
        , "ftables"
        , "ftable_hist"
        , "ftable_rm"
        , "regex"
        , "date_format"
        , "office_files"
        , "clear_cache"
        , "downmark"
    };
    /**
     * Codes paired by index with actionNames; both arrays must keep the same length, since
     * initActionCodes and lookupActionCode read actionCodeValues at positions found in
     * actionNames.
     */
    private static final int[] actionCodeValues = {
        ACTION_RECENT_CONTENT,
        ACTION_WAKE,
        ACTION_SEARCH,
        ACTION_TRANSLATE,
        ACTION_NODE_CONTENT,
        ACTION_FAVORITES,
        ACTION_RECENT,
        ACTION_BOOKMARKS,
        ACTION_ADD_FAVORITES,
        ACTION_TRASHBIN,
        ACTION_REMOVE_TRASH,
        ACTION_RECOVER_TRASH,
        ACTION_MULTI_CONTENT,
        ACTION_PARENT_CONTENT,
        ACTION_LS,
        ACTION_SERVER_TIME,
        ACTION_LOCK,
        ACTION_MOVE,
        ACTION_COPY,
        ACTION_WORKSPACE_ITEM,
        ACTION_RECIPIENT_LIST,
        ACTION_EMAIL_HISTORY,
        ACTION_EMAIL_CONTENT,
        ACTION_REMOVE_TEMPORARY,
        ACTION_CHECK_TEMPORARY,
        ACTION_HELP_LIST,
        ACTION_SAVE_HELP_CONTENT,
        ACTION_SOCIAL_CONTENT,
        ACTION_SOCIAL_HISTORY,
        ACTION_GEO_MAP,
        ACTION_RSN,
        ACTION_MOBILE_CONFIG,
        ACTION_DASHBOARD_CONFIG,
        ACTION_REPORT_DETAIL,
        ACTION_DB_LIST,
        ACTION_GET_CONTACT_US,
        ACTION_WEB_POST,
        ACTION_RECENT_NEWS,
        ACTION_ALIAS_LIST,
        ACTION_ALIAS_NAMES,
        ACTION_SYSMON,
        ACTION_JOB_DETAIL,
        ACTION_RESOURCES,
        ACTION_NEW_ID,
        ACTION_PING,
        ACTION_JASPER,
        ACTION_TIMEZONE,
        ACTION_PLUGINS,
        ACTION_RELATIONS,
        ACTION_TRID,
        ACTION_REG_RCS,
        ACTION_MAIL_STAT,
        ACTION_MAIL_CONTENT,
        ACTION_SCH_RES,
        ACTION_FTABLES,
        ACTION_FTABLE_HIST,
        ACTION_FTABLE_RM,
        ACTION_REGEX,
        ACTION_DATE_FORMAT,
        ACTION_OFFICE_FILES,
        ACTION_CLEAR_CACHE,
        ACTION_MARKDOWN};
    /**
     * Last checkbox FormField met by parseFormFields, so that a later span element can supply its
     * value. It is reset whenever another field element is met, and as an instance field it keeps
     * its value across the recursive calls of one parse and between parses on the same handler.
     */
    private FormField currentField = null;

    /**
     * Builds the handler for one request. processRequest reads doc1 as the info XML and doc2 as
     * the item XML, while downloadFile reads doc1 as the requested file name and doc2 as the
     * export identifier and repository file name.
     */
    public ContentRequestHandler(igcServer server,
            String userName,
            Integer requestCode,
            String doc1,
            String doc2,
            boolean readOnly,
            HttpSession session,
            boolean forceRefresh) {
        super(server, userName, requestCode, doc1, doc2, readOnly, false, session, forceRefresh);
        // Fills the static code map on first construction so that later lookups find names
        // directly in the map.
        initActionCodes();
    }

    /**
     * Streams an exported repository file to the servlet response as an attachment and returns
     * true only after the whole file was written and the stream closed. Every failure, including a
     * missing export record, a rejected name or an unreadable file, is logged and yields false.
     */
    public boolean downloadFile(HttpServletResponse response) {
        boolean successfullyAdded = false;
        FileInputStream fileInputStream = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        UserContext user = ContentService.lookupUser(server, userName, session);
        try {
            connection = server.dbManager.getConnection("IGCBASE");
            // The export must be registered for this user: the row is keyed by the user's id and
            // by doc2, so a file that exists on disk but has no igclexp row for this user is
            // refused.
            pstmt = connection.prepareStatement("SELECT lname, fext FROM igclexp WHERE iuid=? AND luid=?");
            pstmt.setString(1, user.userId);
            pstmt.setString(2, doc2);
            rs = pstmt.executeQuery();
            String lexp = null;
            String fext = null;
            if (rs.next()) {
                lexp = rs.getString("lname");
                fext = rs.getString("fext");
                LOG.info(lexp + ": " + fext);
            } else {
                // No matching row throws here, which the catch block turns into a false return.
                throw new Exception("SecurityException");
            }

            String exportType = null;
            String actualExt = null;
            // doc1 is split at its last dot: the part before becomes the download name and the
            // part after picks the content type. For example doc1 'Sales.xls' with a stored fext
            // of 'XLSX' gives exportType 'xlsx' and the download name 'Sales.xlsx'.
            if (doc1.indexOf(".") > -1) {
                exportType = doc1.substring(doc1.lastIndexOf(".") + 1);
                actualExt = doc1.substring(0, doc1.lastIndexOf("."));
                exportType = exportType.toLowerCase();
                // For either spreadsheet extension the stored fext replaces the requested one, so
                // the header follows the extension recorded with the export rather than the one in
                // doc1.
                if (exportType.equals("xls")
                        || exportType.equals("xlsx")) {
                    exportType = fext.toLowerCase();
                }
            }
            // Extensions outside this list leave the content type unset; the file is still sent.
            if (exportType.equals("pdf")) {
                response.setContentType("application/pdf");
            } else if (exportType.equals("xls")) {
                response.setContentType("application/xls");
            } else if (exportType.equals("xlsx")) {
                response.setContentType("application/xlsx");
            } else if (exportType.equals("odt")) {
                response.setContentType("application/vnd.oasis.opendocument.text");
            } else if (exportType.equals("ods")) {
                response.setContentType("application/vnd.oasis.opendocument.spreadsheet");
            } else if (exportType.equals("odp")) {
                response.setContentType("application/vnd.oasis.opendocument.presentation");
            } else if (exportType.equals("csv")) {
                response.setContentType("text/csv");
            }

            // doc2 must be a bare file name inside the repository directory, so any '..', forward
            // slash or backslash throws before a path is built.
            String filePath = doc2.trim();
            if (filePath.startsWith("..")
                    || filePath.contains("..")
                    || filePath.contains("/")
                    || filePath.contains("\\")) {
                throw new Exception("SecurityException");
            }
            // A configured shared repository root takes precedence over the application root; both
            // place the file in a repository subdirectory.
            if (RepositorySettings.shared != null
                    && RepositorySettings.shared.rootPath != null) {
                filePath = RepositorySettings.shared.rootPath + "/repository/" + filePath;
            } else {
                filePath = server.appRoot + "/repository/" + filePath;
            }
            File file = new File(filePath);

            // The whole file is read into memory first so that Content-Length can be set before
            // any body byte is written.
            fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte buf[] = new byte[1024];
            int len;
            while ((len = fileInputStream.read(buf)) > 0) {
                dos.write(buf, 0, len);
            }
            // URLEncoder turns spaces into plus signs and escapes other reserved characters, so
            // 'Q1 Sales.pdf' becomes 'Q1+Sales.pdf' in the Content-Disposition header.
            String fileName = URLEncoder.encode(actualExt + "." + exportType, "UTF-8");
            byte[] content = baos.toByteArray();
            response.setContentLength(content.length);
            response.setHeader(
                    "Content-Disposition",
                    "attachment; " + "filename=\""
                    + fileName + "\"");
            ServletOutputStream sos = response.getOutputStream();
            sos.write(content);
            sos.flush();
            sos.close();
            baos = null;
            fileInputStream.close();
            fileInputStream = null;
            // Set only after the body was written, flushed and the stream closed.
            successfullyAdded = true;
        } catch (Exception err) {
            LOG.error("Error while download processing of the file", err);

        } finally {
            // Cleanup ignores its own failures. releaseConnection is called in every case, even
            // when getConnection failed and connection is still null.
            try {
                if (rs != null) {
                    rs.close();

                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
            }
            server.dbManager.releaseConnection("IGCBASE", connection);
        }
        return successfullyAdded;
    }

    /**
     * Compares canonical paths, so '..' segments are resolved before the prefix test. A separator
     * is appended to the base unless already present, so with base /app/plugins the file
     * /app/plugins2/x.jar is rejected while /app/plugins/x.jar passes; the base directory itself
     * does not count as inside.
     */
    private static boolean isInsideFolder(final String baseDir, final File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Fills the map only while it is empty; two first requests at once may both fill it, writing
     * the same pairs.
     */
    private static void initActionCodes() {
        if (actionCodes.isEmpty()) {
            for (int index = 0; index < actionNames.length; index++) {
                actionCodes.put(actionNames[index], actionCodeValues[index]);
            }
        }
    }

    /**
     * Returns the code for an option name, or -1 for an unknown one, which processRequest's switch
     * sends to its default error. A name missing from the map is searched in actionNames and
     * cached when found, covering a map that was not yet filled. Example: 'ftable_rm' returns 57.
     */
    private static int lookupActionCode(final String action) {
        int code = -1;
        if (actionCodes.containsKey(action) == false) {
            for (int i = 0; i < actionNames.length; i++) {
                if (actionNames[i].equals(action)) {
                    actionCodes.put(actionNames[i], actionCodeValues[i]);
                    return actionCodeValues[i];
                }
            }
        } else {
            code = actionCodes.get(action).intValue();
        }
        return code;
    }

    /**
     * Processes a client request according to its option.
     *
     * @return Response XML
     * @throws Exception
     */
    public String processRequest() throws Exception {
        // One IGCBASE connection serves the whole request and is handed to every handler, which
        // must not close it; the finally block at the end returns it to the pool.
        Connection connection = null;
        // Stays the reply when either document lacks its expected node, for wake and ping, and for
        // cases that leave it unchanged, such as an unknown trid act.
        String response = "<smsg></smsg>";
        try {
            connection = server.dbManager.getConnection("IGCBASE");

            // doc2 carries the items and doc1 the request info. Several cases select other paths
            // from the same documents, so the parsed documents are kept next to their Properties
            // views.
            XmlDocument itemDoc = new XmlDocument(doc2);
            Node itemNode = itemDoc.selectNode("/smsg/item");
            XmlDocument infoDoc = new XmlDocument(doc1);
            Node infoNode = infoDoc.selectNode("/smsg/info");

            // get user information (load on session if it doesn't exists)
            UserContext user = ContentService.lookupUser(server, userName, session);

            // Both nodes are required; a request missing either gets the empty reply, not an
            // error.
            if (itemNode != null
                    && infoNode != null) {

                Properties item = XmlDocument.toProperties(itemNode);
                Properties info = XmlDocument.toProperties(infoNode);

                // An absent or empty option leaves code 0 and an unknown name gives -1; neither
                // matches a case, so both reach default and error 300. Matching is on the
                // lower-cased name, so 'RecentContent' acts like 'recentcontent'.
                int option = 0;
                String optionName = info.getProperty("option");
                if (optionName != null
                        && optionName.equals("") == false) {
                    option = lookupActionCode(optionName.toLowerCase());
                }

                switch (option) {
                    case ACTION_RECENT_CONTENT: {
                        // The info node, not the item node, is passed here; its children carry the
                        // uids whose recent items are listed.
                        response = getRecentContent(connection, infoNode);
                    }
                    break;

                    case ACTION_WAKE: {
                        response = "<smsg></smsg>";
                    }
                    break;

                    case ACTION_SEARCH: {
                        // Search criteria such as name, typelist, metatypes, dates and pid are
                        // read from the info properties.
                        response = searchContent(connection, user, info);
                    }
                    break;

                    case ACTION_TRANSLATE: {
                        response = getMetaInformation(connection, user, itemDoc);
                    }
                    break;

                    case ACTION_NODE_CONTENT: {
                        // The item's address, or its uid when address is absent, names the object
                        // to describe.
                        response = getNodeContentInfo(connection, user, item);
                    }
                    break;

                    case ACTION_FAVORITES: {
                        response = getFavoritesContent(
                                connection,
                                "F",
                                false,
                                item);
                    }
                    break;

                    // btype, when non-empty, replaces the default type H, and mode=register adds
                    // the item named by item uid instead of listing; see getFavoritesContent.
                    case ACTION_RECENT: {
                        String faType = "H";
                        boolean register = false;
                        if (info.containsKey("btype")
                                && info.getProperty("btype").equals("") == false) {
                            faType = info.getProperty("btype");
                        }
                        if (info.containsKey("mode")
                                && info.getProperty("mode").equals("register")) {
                            register = true;
                        }
                        response = getFavoritesContent(connection, faType, register, item);
                    }
                    break;

                    // Type B makes getFavoritesContent list both H and F entries.
                    case ACTION_BOOKMARKS: {
                        response = getFavoritesContent(
                                connection,
                                "B",
                                false,
                                item);
                    }
                    break;

                    case ACTION_ADD_FAVORITES: {
                        // The reply is the refreshed F list, not only the added item.
                        response = addToFavorites(connection, user, item.getProperty("uid"));
                    }
                    break;

                    case ACTION_TRASHBIN: {
                        // Lists igctrashbin entries owned by the session user.
                        response = getTrashbinContent(connection);
                    }
                    break;

                    case ACTION_REMOVE_TRASH: {
                        // The whole /smsg element is passed because each of its children names one
                        // uid to delete for good.
                        response = removeTrashBin(connection, itemDoc.selectNode("/smsg"));
                    }
                    break;

                    case ACTION_MULTI_CONTENT: {
                        // As above, every item child of /smsg is read; unknown uids get an error
                        // element in place.
                        response = getContentList(connection, user, itemDoc.selectNode("/smsg"));
                    }
                    break;

                    case ACTION_PARENT_CONTENT: {
                        // The item node supplies uid, parenttype and read for the ancestor search.
                        response = getParentContent(connection, user, itemDoc.selectNode("/smsg/item"));
                    }
                    break;

                    // Sets the language on the UserContext from lookupUser when info lang is
                    // non-empty, then reports the user's identity and access data.
                    case ACTION_LS: {
                        response = getUserInfoXml(info);
                    }
                    break;

                    case ACTION_SERVER_TIME: {
                        response = getServerTime();
                    }
                    break;

                    case ACTION_LOCK: {
                        // The info detail and rcs values and the item uid are passed unchanged to
                        // handleLock.
                        response = handleLock(connection,
                                info.getProperty("detail"),
                                item.getProperty("uid"),
                                info.getProperty("rcs"));
                    }
                    break;

                    // Unlike the other cases, moving obtains its own connection inside
                    // moveContentsToFolder instead of using the shared one.
                    case ACTION_MOVE: {
                        response = moveContentsToFolder(user, info.getProperty("target"), itemDoc);
                    }
                    break;

                    case ACTION_COPY: {
                        // copyItemsToFolder may throw; such an exception leaves processRequest
                        // through its rethrow.
                        response = copyItemsToFolder(connection, user, info.getProperty("target"), itemDoc);
                    }
                    break;

                    case ACTION_WORKSPACE_ITEM: {
                        // item supplies refid and type for the search inside the reference item's
                        // workspace.
                        response = searchWorkspaceItems(connection, user, item);
                    }
                    break;

                    case ACTION_RECIPIENT_LIST: {
                        response = getEmailAddressList(connection);
                    }
                    break;

                    case ACTION_EMAIL_HISTORY: {
                        response = getEmailHistory(connection);
                    }
                    break;

                    case ACTION_EMAIL_CONTENT: {
                        response = getEmailContent(connection, itemDoc.selectNode("/smsg/item"));
                    }
                    break;

                    case ACTION_REMOVE_TEMPORARY: {
                        // Deletes the uid's pstatus 3 row; checkTemporaryContent reports whether
                        // such a row exists.
                        response = removeTemporaryContent(connection, item.getProperty("uid"));
                    }
                    break;

                    case ACTION_CHECK_TEMPORARY: {
                        response = checkTemporaryContent(connection, item.getProperty("uid"));
                    }
                    break;

                    case ACTION_HELP_LIST: {
                        response = listHelpContent(connection);
                    }
                    break;

                    case ACTION_SAVE_HELP_CONTENT: {
                        // The item node's inner XML becomes the stored help content for its uid
                        // and lang.
                        response = saveHelpContent(connection, itemDoc.selectNode("/smsg/item"));
                    }
                    break;

                    case ACTION_SOCIAL_CONTENT: {
                        // The item uid names the target and the info node carries the exported
                        // content, title and text.
                        response = importExportContent(connection,
                                XmlDocument.toProperties(itemDoc.selectNode("/smsg/item")).getProperty("uid"),
                                infoNode);
                    }
                    break;

                    case ACTION_SOCIAL_HISTORY: {
                        // The item uid is used as the mid of the igcslog rows.
                        response = getSocialHistory(connection, XmlDocument.toProperties(itemDoc.selectNode("/smsg/item")).getProperty("uid"));
                    }
                    break;

                    case ACTION_GEO_MAP: {
                        // The item properties supply code, the location type, and the optional
                        // parent code pcode.
                        response = getGeoMapData(connection, XmlDocument.toProperties(itemDoc.selectNode("/smsg/item")));
                    }
                    break;

                    // mode and readmode are read without defaults, so a request lacking either
                    // throws and the exception is rethrown to the caller. mode 'write' saves the
                    // info node's text; any other mode reads the log.
                    case ACTION_RSN: {
                        String mode = XmlDocument.toProperties(itemDoc.selectNode("/smsg/item")).getProperty("mode");
                        int readmode = Integer.parseInt(info.getProperty("readmode"));
                        if (mode.equals("write")) {
                            response = saveRsn(connection, user, readmode, XmlDocument.getNodeText(infoNode));
                        } else {
                            response = readRsnLog(connection, user, readmode);
                        }

                    }
                    break;

                    case ACTION_MOBILE_CONFIG: {
                        // The same reader serves two files, config/mobileconfig.xml here and
                        // config/dashboard.xml in the next case.
                        response = readMobileConfig(connection, "mobileconfig");
                    }
                    break;

                    case ACTION_DASHBOARD_CONFIG: {
                        response = readMobileConfig(connection, "dashboard");
                    }
                    break;

                    case ACTION_REPORT_DETAIL: {
                        // Reads each child uid of the item and its sel_cube settings.
                        response = getReportsForItems(connection, user, itemDoc.selectNode("/smsg/item"));
                    }
                    break;

                    case ACTION_DB_LIST: {
                        response = listDbTypes(connection);
                    }
                    break;

                    case ACTION_GET_CONTACT_US: {
                        // Takes no request values; the page address comes from the server
                        // configuration.
                        response = getContactUsForm();
                    }
                    break;

                    case ACTION_WEB_POST: {
                        // actionurl and cookie match the attributes that getContactUsForm writes
                        // on its reply, and the form values come from /smsg/info/params.
                        String url = info.getProperty("actionurl");
                        String cookie = info.getProperty("cookie");
                        response = forwardHelperRequest(url, cookie, infoDoc, connection);
                    }
                    break;

                    case ACTION_RECENT_NEWS: {
                        response = readRecentNews();
                    }
                    break;

                    case ACTION_ALIAS_LIST: {
                        // Lists the .txt files of the aliasmap directory as Alias elements,
                        // inserting each name as FileUtil returns it.
                        List files = FileUtil.listFiles(server.appRoot + "/aliasmap", "txt");
                        response = "<smsg>";

                        for (int i = 0; i < files.size(); i++) {
                            response += "<Alias name='" + (String) files.get(i) + "'/>";
                        }
                        response += "</smsg>";
                    }
                    break;

                    // filenames is a semicolon list of files in the aliasmap directory. Each must
                    // pass isInsideFolder, so 'a.txt;../x.txt' reads only a.txt, and an unreadable
                    // or missing file is skipped without an error.
                    case ACTION_ALIAS_NAMES: {
                        String path = server.appRoot + "/aliasmap";
                        String filenames = item.getProperty("filenames");
                        String[] files = filenames.split(";");
                        File file = null;
                        response = "<smsg>";
                        for (int i = 0; i < files.length; i++) {
                            file = new File(path + "/" + files[i]);
                            if (isInsideFolder(path, file) && file.canRead() && file.exists()) {
                                FileInputStream fileInputStream = null;
                                InputStreamReader inputStreamReader = null;
                                BufferedReader bufferedReader = null;
                                try {
                                    fileInputStream = new FileInputStream(file);
                                    inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                                    bufferedReader = new BufferedReader(inputStreamReader);
                                    String line = null;
                                    String aliasname = null;
                                    String aliasvalue = null;
                                    boolean firstLine = true;
                                    // Each line is 'name,value', split at the first comma and
                                    // trimmed, so 'Region, North, East' yields name Region and
                                    // value 'North, East'. Lines starting with '#', lines without
                                    // a comma and pairs with an empty side are skipped.
                                    while ((line = bufferedReader.readLine()) != null) {
                                        // Only the first line of each file goes through
                                        // TextCleaner.cleanLine before the checks below.
                                        if (firstLine == true) {
                                            line = TextCleaner.cleanLine(line);
                                            firstLine = false;
                                        }
                                        if (line.startsWith("#") == false
                                                && line.indexOf(",") > -1
                                                && line.length() > 0) {
                                            aliasname = line.substring(0, line.indexOf(","));
                                            aliasvalue = line.substring(line.indexOf(",") + 1);
                                            aliasname = aliasname.trim();
                                            aliasvalue = aliasvalue.trim();
                                            if (aliasname.length() > 0
                                                    && aliasvalue.length() > 0) {
                                                response += "<alias name='" + aliasname + "'><![CDATA[" + aliasvalue + "]]></alias>";
                                            }
                                        }
                                    }
                                } catch (Exception err) {
                                    // A read error ends that file only; aliases already appended
                                    // stay in the reply and the remaining files are still read.
                                    LOG.error("error on helper service request", err);
                                } finally {
                                    try {
                                        if (bufferedReader != null) {
                                            bufferedReader.close();
                                        }
                                        bufferedReader = null;
                                        if (inputStreamReader != null) {
                                            inputStreamReader.close();
                                        }
                                        inputStreamReader = null;
                                        if (fileInputStream != null) {
                                            fileInputStream.close();
                                        }
                                        fileInputStream = null;
                                    } catch (Exception e) {
                                    }
                                }
                            }

                        }
                        response += "</smsg>";
                    }
                    break;

                    case ACTION_SYSMON: {
                        // vopt 2 reports the QueryLogger query lists; any other value, including
                        // none, lists job log rows filtered by the info properties.
                        String vopt = item.getProperty("vopt");
                        if ("2".equals(vopt)) {
                            response = getHelperSqlLog(connection);
                        } else {
                            response = getJobLogs(connection, info);
                        }
                    }
                    break;

                    case ACTION_JOB_DETAIL: {
                        // The item's jobid property selects the job.
                        response = getJobDetail(connection, item);
                    }
                    break;

                    case ACTION_RESOURCES: {
                        // Lists the igclc rows grouped by lc_type.
                        response = listLocales(connection);
                    }
                    break;

                    case ACTION_NEW_ID: {
                        // NumberParser.newId() is split by MetaObject.parseHexId into two longs
                        // and joined again with toHexId, and that result is returned as the new
                        // uid.
                        long timestamp[] = MetaObject.parseHexId(NumberParser.newId());
                        String newid = MetaObject.toHexId(timestamp[0], timestamp[1]);
                        response = "<smsg><item uid='" + newid + "'/></smsg>";
                    }
                    break;

                    case ACTION_PING: {
                        response = "<smsg></smsg>";
                    }
                    break;

                    case ACTION_JASPER: {
                        // Lists the .jrxml files of template/jasper.
                        response = listJasperTemplates();
                    }
                    break;

                    case ACTION_RECOVER_TRASH: {
                        // Each child of /smsg is recovered separately and reported with its own
                        // success flag.
                        response = recoverTrashBin(connection, itemDoc.selectNode("/smsg"));
                    }
                    break;

                    case ACTION_TIMEZONE: {
                        // The timezone option returns the whole client configuration: time zone,
                        // app templates and theme names.
                        response = getClientConfig(connection, user);
                    }
                    break;

                    case ACTION_PLUGINS: {
                        // The info detail value chooses which plugin listing is produced.
                        response = listPlugins(info);
                    }
                    break;

                    case ACTION_RELATIONS: {
                        // request a meta information
                        String readUid = item.getProperty("uid");
                        // isdown=T selects links downward; any other value, or none, selects
                        // upward.
                        boolean isdownward = "T".equals(info.getProperty("isdown"));

                        MetaObject mo = findObjectByKey(connection, user, readUid, false);
                        List links = listLinkedObjects(connection, user, mo, isdownward);
                        // The linked objects are written after mo's element and before the closing
                        // </item> appended below, so they appear nested inside it.
                        String rxml = "<smsg>" + mo.toXmlElement(connection, user, this, true);
                        for (int i = 0; i < links.size(); i++) {
                            rxml += ((MetaObject) links.get(i)).toXml(connection, user, this);
                        }
                        rxml += "</item>";
                        response = rxml + "</smsg>";
                    }
                    break;

                    case ACTION_TRID: {
                        // act b issues a fresh trid; act c clears the given trid from content rows
                        // of the user's mts; other values keep the empty reply.
                        String act = info.getProperty("act");

                        if (act.equals("b")) {
                            String trid = NumberParser.newId();
                            response = "<smsg>" + "<item trid='" + trid + "'>" + "</item>";
                            response += "</smsg>";
                        } else if (act.equals("c")) {
                            String trid = info.getProperty("trid");
                            response = clearTrid(connection, trid, user);
                        }

                    }
                    break;

                    case ACTION_REG_RCS: {
                        // Uploaded files become stored items whose parent is the info buid.
                        response = importUploadedFiles(connection, user, info, itemDoc);
                    }
                    break;

                    case ACTION_MAIL_STAT: {
                        // The item stat property filters the message list.
                        response = getEmailStatus(connection, item, info, user);
                    }
                    break;

                    case ACTION_MAIL_CONTENT: {
                        // The item sid property selects the message rows.
                        response = getMailThread(connection, item, info, user);
                    }
                    break;

                    case ACTION_SCH_RES: {
                        // Reads the slink child of the item node.
                        response = getSlinkOptions(connection, itemNode, user);
                    }
                    break;
                    case ACTION_FTABLES: {
                        // The item node's uid attribute selects the tables.
                        response = getFileTables(connection, itemNode, user);
                    }
                    break;
                    case ACTION_FTABLE_HIST: {
                        // An empty or missing uid attribute lists uploads for every table.
                        response = listUploadedFiles(connection, itemNode, user);
                    }
                    break;
                    case ACTION_FTABLE_RM: {
                        // Deletes the file's rows in its target table and then its igcfh record.
                        response = deleteUploadedFile(connection, itemNode, user);
                    }
                    break;
                    case ACTION_REGEX: {
                        // Both documents are passed, but the parameters are read from the info
                        // document.
                        response = buildRegexFields(itemDoc, infoDoc);
                    }
                    break;
                    case ACTION_DATE_FORMAT: {
                        // Sends the text of /smsg/info/date to NumberParser.parseDateFormats and
                        // lists each format it returns; an absent or empty sample gives an <smsg>
                        // with no results element.
                        response = "<smsg>";
                        Node childNode = infoDoc.selectNode("/smsg/info/date");
                        if (childNode != null) {
                            String dateSample = XmlDocument.getNodeText(childNode);
                            if (dateSample != null && dateSample.equals("") == false) {
                                List formats = NumberParser.parseDateFormats(dateSample);
                                response += "<results>";
                                for (int i = 0; i < formats.size(); i++) {
                                    response += "<dateformat><![CDATA[" + (String) formats.get(i) + "]]></dateformat>";
                                }
                                response += "</results>";
                            }
                        }
                        response += "</smsg>";
                    }
                    break;
                    case ACTION_OFFICE_FILES: {
                        // Lists the Office files of template/office.
                        response = listOfficeTemplates();
                    }
                    break;
                    case ACTION_CLEAR_CACHE: {
                        // The item uid is passed as the serverId whose igccache rows are expired.
                        response = clearQueryCache(connection, user, item.getProperty("uid"));
                    }
                    break;
                    case ACTION_MARKDOWN: {
                        // Reached through the option name downmark; the info node's text is
                        // returned as the renderer's HTML, not wrapped in <smsg>.
                        response = MarkdownRenderer.toHtml(XmlDocument.getNodeText(infoNode));
                    }
                    break;

                    default: {
                        // Unknown, empty and missing option names end here with error code 300.
                        if (item.getProperty("address") != null) {
                        }
                        response = formatError(300, null, null);
                    }
                    break;
                }
            }

        } catch (Exception e) {
            // The exception reaches the caller unchanged.
            throw e;
        } finally {
            // release connection
            server.dbManager.releaseConnection("IGCBASE", connection);
        }
        return response;
    }

    /**
     * Tests a row regex against a sample row and returns each non-null capture group as a numbered
     * field. Parameters come from /smsg/info/params children keyed by their name attribute; only
     * mrtype 'regex' with both rowregex and rowsample present is tested. The whole sample must
     * match, ignoring case: rowregex (\d+)-(\w+) with rowsample 12-ab gives field seq 0 '12' and
     * seq 1 'ab'. An invalid regex throws PatternSyntaxException, which is not caught here.
     */
    private String buildRegexFields(XmlDocument queryDoc, XmlDocument infoDoc) {
        StringBuilder builder = new StringBuilder();
        Node infoNode = infoDoc.selectNode("/smsg/info");
        Node childNode = null;
        List fields = new ArrayList();
        builder.append("<smsg><results>");
        if (infoNode != null) {
            Map parameters = new HashMap();
            String type = XmlDocument.getAttribute(infoNode, "mrtype");
            childNode = infoDoc.selectNode("/smsg/info/params");
            if (childNode != null) {
                List children = XmlDocument.getChildElements(childNode);
                for (int i = 0; i < children.size(); i++) {
                    String key = XmlDocument.getAttribute((Node) children.get(i), "name");
                    // Children without a name attribute, or with an empty one, are ignored; a
                    // repeated name keeps the later text.
                    if (key != null
                            && key.equals("") == false) {
                        parameters.put(key, XmlDocument.getNodeText((Node) children.get(i)));
                    }
                }
            }
            if ("regex".equals(type)
                    && parameters.containsKey("rowregex")
                    && parameters.containsKey("rowsample")) {
                String regex = (String) parameters.get("rowregex");
                String sample = (String) parameters.get("rowsample");

                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(sample);
                // matches() requires the whole sample to match, not a part of it; no match, or a
                // regex without groups, leaves the fields list empty.
                if (matcher.matches()) {
                    int groupCount = matcher.groupCount();
                    if (groupCount > 0) {
                        // Groups are numbered from 1. A group that took no part in the match is
                        // left out, and seq is the position in the kept list, so later fields move
                        // down by one.
                        for (int i = 0; i < groupCount; i++) {
                            if (matcher.group(i + 1) != null) {
                                fields.add(matcher.group(i + 1).toString());
                            }
                        }
                    }
                }
            }
        }
        // The fields element is written only when at least one group was kept; otherwise the reply
        // is an empty results element.
        if (fields.size() > 0) {
            builder.append("<fields>");
            for (int i = 0; i < fields.size(); i++) {
                builder.append("<field seq='" + i + "'><![CDATA[" + (String) fields.get(i) + "]]></field>");
            }
            builder.append("</fields>");
        }
        builder.append("</results></smsg>");
        return builder.toString();
    }

    /**
     * Sets trid to NULL on every igcms row of the user's mts that carries the given trid and
     * returns the empty reply, or error 900 when the update fails. Zero matching rows is not an
     * error; the count is only logged.
     */
    private String clearTrid(final Connection connection,
            final String tridValue,
            final UserContext user) {
        String response = "<smsg></smsg>";
        PreparedStatement updateStatement = null;
        try {
            updateStatement = connection.prepareStatement("UPDATE igcms SET trid=NULL WHERE trid=? AND igcms.mts=?");
            updateStatement.setString(1, tridValue);
            updateStatement.setString(2, user.getMts());
            int updateCount = updateStatement.executeUpdate();
            LOG.info(">> update " + updateCount + " contents...");

        } catch (Exception err) {
            LOG.error("error on commit transactions", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try {
                if (updateStatement != null) {
                    updateStatement.close();
                }
                updateStatement = null;
            } catch (Exception exe) {
            }
        }
        return response;
    }

    /**
     * Reports QueryLogger.recentQueries() rows under <sql>, walking the array from its last entry
     * to its first, and pendingQueries() rows under <sqlexec> in array order. Each row's values
     * become elements c0, c1 and so on in column order, so a two-value row gives <c0> and <c1>.
     * The connection parameter is not used.
     */
    private String getHelperSqlLog(Connection connection) {
        StringBuilder sb = new StringBuilder();
        Object[][] values = null;
        sb.append("<smsg>");
        sb.append("<sql>");
        values = QueryLogger.recentQueries();
        if (values != null) {
            for (int i = values.length - 1; i >= 0; i--) {
                String context = "<row>";
                for (int k = 0; k < values[i].length; k++) {
                    context += "<c" + k + "><![CDATA[" + values[i][k].toString() + "]]></c" + k + ">";
                }
                context += "</row>";
                sb.append(context);
            }
        }
        sb.append("</sql>");
        sb.append("<sqlexec>");
        values = QueryLogger.pendingQueries();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                String context = "<row>";
                for (int k = 0; k < values[i].length; k++) {
                    context += "<c" + k + "><![CDATA[" + values[i][k].toString() + "]]></c" + k + ">";
                }
                context += "</row>";
                sb.append(context);
            }
        }
        sb.append("</sqlexec>");
        sb.append("</smsg>");
        return sb.toString();
    }

    /**
     * Get job ellapsed logs
     *
     * @param connection
     * @param props
     * @return
     */
    private String getJobLogs(final Connection connection,
                              final Properties props) {
        // Lists at most 100 igcrptlogs rows with plast=1 for the current mts, newest crttime
        // first, joined to igcms for the object name. A non-empty status known to JobStatus
        // filters by status code, and ellapsetime, multiplied by 1000, keeps rows whose pellapsed
        // is at least that value, so 5 becomes pellapsed >= 5000. Errors are printed and the reply
        // built so far is still closed with </smsg>.
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        final String status = props.getProperty("status");
        int ellapsedtime = NumberParser.toIntOrZero(props.getProperty("ellapsetime"));
        // A value of 0 or less adds no elapsed filter below.
        if (ellapsedtime > 0) {
            ellapsedtime = ellapsedtime * 1000;
        }
        String statusValue = status;
        // An empty status is handled like no status.
        if(status!= null &&
           status.equals("")) {
            statusValue = null;
        }

        String response = "<smsg>";
        try {
            String sql = "SELECT " +
                    " igcrptlogs.luid, igcrptlogs.jobid, igcrptlogs.userid, igcrptlogs.hostaddr, igcrptlogs.hostname, " +
                    " igcrptlogs.objpath, " +
                    " igcms.cname AS objname, igcms.iuid, igcrptlogs.pstatus, igcrptlogs.crttime, " +
                    " igcrptlogs.updtime, igcrptlogs.lmsg " +
                    " FROM igcrptlogs " +
                    " INNER JOIN igcms ON igcms.iuid=igcrptlogs.iuid " +
                    " WHERE igcrptlogs.plast=1 AND igcrptlogs.mts=? ";
            int maxFetch = 100;
            if(statusValue != null) {
                int pstatus=  JobStatus.lookupStatus(statusValue);
                // A status code below 0 adds no filter; the code is an int, so it is written into
                // the SQL directly.
                if(pstatus > -1) {
                    sql += " AND igcrptlogs.pstatus=" + pstatus + " ";
                }
            }
            if(ellapsedtime > 0) {
                sql += " AND igcrptlogs.pellapsed >= " + (1 * ellapsedtime) + " ";
            }
            sql += " ORDER BY " +
                    "igcrptlogs.crttime DESC, igcrptlogs.luid";
            selectStatement = connection.prepareStatement(sql);
            // Twice the row cap is fetched per round trip; the loop still stops after maxFetch
            // rows.
            selectStatement.setFetchSize(maxFetch * 2);
            selectStatement.setString(1, context.getMts());

            resultSet = selectStatement.executeQuery();
            int readCount = 0;
            while (resultSet.next()) {
                String statusName = null;
                int hasError = 0;
                long totalellapsed = 0;

                String stt = resultSet.getString("crttime");
                String edt = resultSet.getString("updtime");
                long starttime = NumberParser.toMillis(stt);
                long endtime = NumberParser.toMillis(edt);
                // Elapsed time is updtime minus crttime after NumberParser.toMillis converts each
                // stored string.
                totalellapsed = (endtime - starttime);


                // Checked at the top of each row, so at most maxFetch Job elements are written.
                if(readCount >= maxFetch) {
                    break;
                }
                statusName = JobStatus.statusName(resultSet.getInt("pstatus"));
                response += "<Job luid='" + resultSet.getString("luid") + "'" +
                        " uid='" + resultSet.getString("jobid") + "'" +
                        " userid='" + resultSet.getString("userid") + "'";
                response += " status='" + statusName + "' statuscode='" + resultSet.getString("pstatus") + "' totalellapsed='" + totalellapsed
                        + "' haserror='" + (hasError == 1? "T": "F") + "'";
                response += " objectuid='" + resultSet.getString("iuid") + "'";
                response += " objectname='" +resultSet.getString("objname") + "' ";
                response += " objectpath='" +resultSet.getString("objpath") + "'";
                response += " starttime='" +resultSet.getString("crttime") + "' endtime='" + resultSet.getString("updtime") + "'";
                response += ">";
                response += "<![CDATA[" + resultSet.getString("lmsg") + "]]>";
                response += "</Job>";
                readCount++;
            }
            if(resultSet !=null) {
                resultSet.close();

            }
            resultSet = null;
            if(selectStatement != null) {
                selectStatement.close();
            }
            selectStatement = null;
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch (Exception e) {
            }
        }
         response += "</smsg>";
        return response;
    }

    /**
     * Returns one Job element for a jobid in the current mts, with one run child per igcrptlogs
     * row in ascending updtime order. The first row supplies the Job attributes and the errormsg
     * text; every row, the first included, adds a run entry with its status and its updtime minus
     * crttime. An unknown job gives an empty <smsg>, and errors are printed with the reply closed
     * as far as built.
     */
    private String getJobDetail(final Connection connection,
                              final Properties props) {
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        final String jobid = props.getProperty("jobid");


        String response = "<smsg>";
        try {
            String sql = "SELECT " +
                    " igcrptlogs.luid, igcrptlogs.jobid, igcrptlogs.userid, igcrptlogs.hostaddr, igcrptlogs.hostname, " +
                    " igcrptlogs.objpath, " +
                    " igcrptlogs.objname, igcrptlogs.iuid, igcrptlogs.pstatus, igcrptlogs.crttime, " +
                    " igcrptlogs.updtime, igcrptlogs.lmsg " +
                    " FROM igcrptlogs " +
                    " WHERE 1=1 " +
                    " AND igcrptlogs.jobid=? AND igcrptlogs.mts=? ORDER BY igcrptlogs.updtime ASC";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, jobid);
            selectStatement.setString(2, context.getMts());

            resultSet = selectStatement.executeQuery();
            int readCount = 0;
            while (resultSet.next()) {
                String statusName = null;
                int hasError = 0;
                long totalellapsed = 0;
                statusName = JobStatus.statusName(resultSet.getInt("pstatus"));

                String stt = resultSet.getString("crttime");
                String edt = resultSet.getString("updtime");
                long starttime = NumberParser.toMillis(stt);
                long endtime = NumberParser.toMillis(edt);
                totalellapsed = (endtime - starttime);

                // The Job element opens on the first row only, and process and Job are closed
                // after the loop only when a row was read, which keeps the XML balanced for an
                // unknown job.
                if(readCount == 0) {
                    response += "<Job luid='" + resultSet.getString("luid") + "'" +
                        " uid='" + resultSet.getString("jobid") + "'" +
                        " userid='" + resultSet.getString("userid") + "'";
                    response += " status='" + statusName + "' statuscode='" + resultSet.getInt("pstatus")
                            + "' totalellapsed='" + totalellapsed
                            + "' haserror='" + (hasError==1? "T": "F") + "'";
                    response += " objectuid='" + resultSet.getString("iuid") + "'";
                    response += " objectname='" +resultSet.getString("objname") + "'";
                    response += " objectpath='" +resultSet.getString("objpath") + "'";
                    response += ">";
                    response += "<errormsg><![CDATA[" + resultSet.getString("lmsg") + "]]></errormsg>";
                    response += "<process>";
                }
                response += "<run status='" + statusName + "' statuscode='" + resultSet.getInt("pstatus") + "'";
                response += " ellapsed='" + totalellapsed + "'";
                response += "/>";
                readCount++;
            }
            if(readCount > 0) {
                response += "</process>";
                response += "</Job>";
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch (Exception e) {
            }
        }
         response += "</smsg>";
        return response;
    }

    /**
     * List plugin names, plugin classes or plugin methods
     * @return
     */
    private String listPlugins(final Properties props) {
        // detail 'pl' lists the jar files, 'p2' the classes in the jar named by pname, and 'p3'
        // the names returned by class jcname in that jar. Any other detail returns null, and a
        // missing detail or any failure returns error 501.
        String type = props.getProperty("detail");
        String response = null;
        try {
            Class classObj = null;
            if(type.equals("pl")) {
                // plug-in file names on directory
                String pluginDir = server.appRoot + "/plugins";
                List fileNames = FileUtil.listFiles(pluginDir, "jar");
                response = "<smsg>";
                for(int i = 0; i < fileNames.size(); i++) {
                    response += "<plugins name='" + (String) fileNames.get(i) + "'/>";
                }
                response += "</smsg>";
            } else if(type.equals("p2")) {
                String pluginName = props.getProperty("pname");
                String pluginPath = server.appRoot + "/plugins/" + pluginName;
                // pname is joined to the plugins path, so the result is checked with
                // isInsideFolder; a name such as '../lib/x.jar' is refused and becomes error 501.
                if (!isInsideFolder(server.appRoot + "/plugins", new File(pluginPath))) {
                    throw new Exception("Invalid plugin name");
                }
                // java classes on jar file
                List classNames = FileUtil.listClassNames(pluginPath);
                response = "<smsg>";
                for(int i = 0; i < classNames.size(); i++) {
                    response += "<jclass name='" + (String) classNames.get(i) + "'/>";
                }
                response += "</smsg>";
            } else if(type.equals("p3")) {
                String fileName = server.appRoot + "/plugins/" + props.getProperty("pname");
                if (!isInsideFolder(server.appRoot + "/plugins", new File(fileName))) {
                    throw new Exception("Invalid plugin name");
                }
                String className = props.getProperty("jcname");
                // The class is loaded from the jar, created with its no-argument constructor, and
                // its public getMethodLists method is called; the result must be a List of
                // Strings, each becoming a jmethod element.
                classObj = FileUtil.loadClass(server.appRoot, fileName, className);
                List args = (List) classObj.getMethod("getMethodLists").invoke(classObj.newInstance());
                response = "<smsg>";
                for(int i = 0; i < args.size(); i++) {
                    response += "<jmethod name='" + (String) args.get(i) + "'/>";
                }
                response += "</smsg>";
            }

        } catch(Exception err) {
            LOG.error("error on process plugin", err);
            response = ErrorResponse.create(
                        501,
                        server,
                        err.getMessage(),
                        locale,
                        err);
        }
        return response;
    }

    /**
     * Load client side configuration
     * @param connection
     * @param user
     * @return
     */
    private String getClientConfig(final Connection connection,
                                   final UserContext user) {

        // Builds the client settings reply: the server time zone, the .xml files of
        // config/templates listed by name without extension, and the theme names read from the
        // ReportStyle configuration of the user's mts at /item/themes/Styles. A missing template
        // directory or a style document that fails to parse leaves the matching list empty.
        StringBuilder sb = new StringBuilder();
        sb.append("<smsg>");
        sb.append("<timezone>");
        sb.append(NumberParser.getTimezone());
        sb.append("</timezone>");
        sb.append("<app_tmpl>");
        String fullpath = server.appRoot + "/config/templates";

        File directory = new File(fullpath);
		if(directory.canRead() &&
		   directory.exists() &&
		   directory.isDirectory()) {
			File[] files = directory.listFiles(
				new FileFilter() {
					@Override
					public boolean accept(File file) {
						// Only readable regular files whose name ends in lower-case .xml are kept.
						if(file.canRead() &&
						   file.isFile() &&
						   (file.getName().endsWith(".xml"))) {
							return true;
						}
						return false;
					}
				});
			for(int i = 0; i < files.length; i++) {
				String name = files[i].getName();
                // Cuts at the last dot, so 'sales.xml' is listed as 'sales' and 'q1.v2.xml' as
                // 'q1.v2'.
                if(name.indexOf(".") > -1) {
                    name = name.substring(0, name.lastIndexOf("."));
                }
				sb.append("<template name='" + name + "' type='app_tmpl'/>");
			}
		}
		sb.append("</app_tmpl>");


        String stylexml = loadSysConfig(connection, server, "ReportStyle", user.getMts());
        XmlDocument doc = new XmlDocument(stylexml);
        sb.append("<themes>");
        String attrValue = null;
        // hasError is checked before selecting, so a configuration that fails to parse yields an
        // empty themes element.
        if(doc.hasError == false) {
            Node stylesList = doc.selectNode("/item/themes");
            if(stylesList != null) {
                List slist = XmlDocument.getChildElements(stylesList, "Styles");
                for(int i = 0; i < slist.size(); i++) {
                    attrValue = XmlDocument.getAttribute((Node) slist.get(i), "name");
                    sb.append("<theme name='"+ attrValue +"'></theme>");
                }
            }
        }
        sb.append("</themes>");
        sb.append("</smsg>");
        return sb.toString();
    }

    /**
     * Get list of office template files
     * @return
     */
    private String listOfficeTemplates() {
        // Returns an empty string, not an <smsg>, when template/office is missing, unreadable or
        // not a directory.
        String response = "";
        String fullpath = server.appRoot + "/template/office";
        File directory = new File(fullpath);
        if(directory.canRead() &&
           directory.exists() &&
           directory.isDirectory()) {
            File[] files = directory.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Accepts readable files whose extension, compared in lower case, is xls,
                        // xlsx, doc, docx, ppt or pptx; dotIndex > 0 excludes names that only
                        // begin with a dot, such as '.xls'.
                        if(file.canRead() &&
                           file.isFile()) {
                                String fileName = file.getName();
                                int dotIndex = fileName.lastIndexOf(".");
                                if(dotIndex > 0) {
                                    String ext = fileName.substring(dotIndex + 1).toLowerCase();
                                    if(ext.equals("xls")
                                        || ext.equals("xlsx")
                                        || ext.equals("doc")
                                        || ext.equals("docx")
                                        || ext.equals("ppt")
                                        || ext.equals("pptx")) {
                                        return true;
                                    }
                                }
                        }
                        return false;
                    }
                });
            response = "<smsg>";
            for(int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                int dotIndex = name.lastIndexOf(".");
                if(dotIndex > 0) {
                    String ext = name.substring(dotIndex + 1);
                    // Unlike the other template lists, the name keeps its extension and ext keeps
                    // its original case, so 'Budget.XLSX' gives name 'Budget.XLSX' and ext 'XLSX'.
                    response += "<template name='" + name + "' ext='" + ext + "'/>";
                }
            }
            response += "</smsg>";
        }
        return response;
    }

    /**
     * List templates on directory
     * @return
     */
    private String listJasperTemplates() {
        // As with the office list, an empty string is returned when template/jasper is missing.
        // Files must end in lower-case .jrxml and are listed without the extension, so
        // 'invoice.jrxml' appears as 'invoice'.
        String response = "";
        String fullpath = server.appRoot + "/template/jasper";

        File directory = new File(fullpath);
		if(directory.canRead() &&
		   directory.exists() &&
		   directory.isDirectory()) {
			File[] files = directory.listFiles(
				new FileFilter() {
					@Override
					public boolean accept(File file) {
						if(file.canRead() &&
						   file.isFile() &&
						   (file.getName().endsWith(".jrxml"))) {
							return true;
						}
						return false;
					}
				});
            response = "<smsg>";
			for(int i = 0; i < files.length; i++) {
				String name = files[i].getName();
                if(name.indexOf(".") > -1) {
                    name = name.substring(0, name.lastIndexOf("."));
                }
				response += "<template name='" + name + "' type='jasper'/>";
			}
            response += "</smsg>";
        }
        return response;
    }

    /**
     * Groups igclc rows by lc_type: the query sorts by that column and a new Locale element opens
     * each time the type changes. For types en, en, ko the reply is one Locale en with two loc
     * children followed by one Locale ko with one. A failure discards what was built and returns
     * error 900 alone.
     */
    private String listLocales(final Connection connection) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
		try {
            String sql = "SELECT lc_type, lc_name, lc_desc FROM igclc ORDER BY lc_type";
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            String previousType = null;
            String currentType = null;
            sb.append("<smsg>");
            while(rs.next() ) {
                currentType = rs.getString("lc_type");
                // previousType is null on the first row, so the first group opens without a
                // closing tag before it.
                if(currentType.equals(previousType) == false) {
                    if(previousType != null) {
                        sb.append("</Locale>");
                    }
                    sb.append("<Locale locale='" + currentType + "'>");

                }
                sb.append("<loc name='" + rs.getString("lc_name") + "'>");
                sb.append("<![CDATA[" + rs.getString("lc_desc") + "]]>");
                sb.append("</loc>");
                previousType = currentType;
            }
            // Closes the last open group; with no rows no Locale element is written.
            if(previousType != null) {
                sb.append("</Locale>");
            }
            sb.append("</smsg>");
		} catch(Exception err) {
		    LOG.error("error on load resource file", err);
            sb = new StringBuilder();
			sb.append(formatError(900, err.getMessage(), err));
		} finally {
			try
			{
				if(rs!=null)rs.close();
				rs=null;
				if(pstmt!=null)pstmt.close();
				pstmt=null;

			}catch(Exception wxe)
            {
            }

		}
        return sb.toString();
    }

    /**
     * Lists the igcdbh rows with mstat=1 as dbtype elements with driver name, driver class and URL
     * text. Errors are only logged, so the client still receives a closed <smsg> holding the rows
     * read before the failure.
     */
    private String listDbTypes(Connection connection)
    {
        StringBuilder xml = new StringBuilder();
		xml.append("<smsg>");
        PreparedStatement pstmt=null;
        ResultSet rs=null;
        String sql="SELECT tid, drvcls, drvname, surl, mstat FROM igcdbh WHERE mstat=1";

        try {
            pstmt=connection.prepareStatement(sql);
            rs=pstmt.executeQuery();

            while(rs.next()) {

				xml.append("<dbtype name='" + rs.getString("tid") + "'>");
				xml.append("<desc><![CDATA[" + rs.getString("drvname") + "]]></desc>");
				xml.append("<driver><![CDATA[" + rs.getString("drvcls") + "]]></driver>");
				xml.append("<url><![CDATA[" +  rs.getString("surl") + "]]></url>");
                xml.append("</dbtype>");
            }

		} catch(Exception err)
		{
			LOG.error("error on get db list info", err);
		}finally
		{
			try
			{
				if(rs!=null)rs.close();
				rs=null;
				if(pstmt!=null)pstmt.close();
				pstmt=null;

			}catch(Exception wxe)
            {
            }

		}
        xml.append("</smsg>");
        return xml.toString();
    }

    /**
     * Fetches the contact page with a GET and turns its second HTML form into field descriptions.
     * The reply carries the page address and the Set-Cookie value as actionurl and cookie
     * attributes, matching the properties the webpost case reads back before forwardHelperRequest
     * posts. HTTP or parse failures are logged and appended as error 900.
     */
    public String getContactUsForm()
    {
        // the page's address is the main page named "contactus" in the configuration
        String refurl = null;
        // If several main pages are named contactus, the last one in the list wins.
        for (Properties page : server.dbConfig.mainPages) {
            if ("contactus".equals(page.getProperty("name")))
                refurl = page.getProperty("url");
        }
        StringBuilder xml = new StringBuilder();
        GetMethod getMethod = null;
        try
        {
            getMethod = new GetMethod(refurl);
            getMethod.addRequestHeader("Referer", refurl);
            new HttpClient().executeMethod(getMethod);
            Header cookieHeader=getMethod.getResponseHeader("Set-Cookie");
            String cookieValue=null;
            if(cookieHeader!=null) {
                cookieValue=cookieHeader.getValue();
            }
            // A missing Set-Cookie header gives an empty cookie attribute rather than the text
            // null.
            String cookie = (cookieValue == null)? "": cookieValue;

            String responseHtml = getMethod.getResponseBodyAsString();
            // The form taken is the second '<form ' occurrence up to the first '</form>' after it,
            // and that slice must parse as XML for the fields to be read.
            int firstFormTagIndex = responseHtml.indexOf("<form ");
            int secondFormTagIndex = responseHtml.indexOf("<form ", firstFormTagIndex + 1);
            String formXml = responseHtml.substring(secondFormTagIndex, (responseHtml.indexOf("</form>", secondFormTagIndex) + "</form>".length()));
            XmlDocument formDocument = new XmlDocument(formXml);
            if(formDocument != null) {
                xml.append("<smsg actionurl='" + refurl + "' cookie='" + cookie + "'>");

                Node rootNode = formDocument.rootNode;
                ArrayList<FormField> formFields = new ArrayList<FormField>();
                HashMap<String, FormLabel> formLabels = new HashMap<String, FormLabel>();

                parseFormFields(rootNode, formFields, formLabels);
                FormField field = null;
                for (int i = 0; i < formFields.size(); i++) {
                    field = formFields.get(i);
                    // A label whose for attribute equals a field's name replaces that field's
                    // value with the label text before the field is written.
                    if (formLabels.containsKey(field.name)) {
                        field.value = formLabels.get(field.name).text;
                    }
                    xml.append(field.toXml());
                }

                xml.append("</smsg>");

            }

        } catch (Exception err)
        {
                LOG.error("error on get contact us form", err);
                 xml.append(formatError(900, "http connection error.", err));

        }
        return (xml != null)? xml.toString(): null;
    }

    /** Whether the address is on the server (scheme, host and port) of the main page "contactus". */
    private boolean isOnContactUsServer(final String url) {
        for (Properties page : server.dbConfig.mainPages) {
            try {
                URL target = new URL(url);
                URL contact = new URL(page.getProperty("url"));
                if ("contactus".equals(page.getProperty("name"))
                        && target.getProtocol().equals(contact.getProtocol())
                        && target.getHost().equalsIgnoreCase(contact.getHost())
                        && (target.getPort() == -1 ? target.getDefaultPort() : target.getPort())
                            == (contact.getPort() == -1 ? contact.getDefaultPort() : contact.getPort())) {
                    return true;
                }
            } catch (MalformedURLException err) {
            }
        }
        return false;
    }

    /**
     * Posts the client's form parameters to actionurl and records the request in igcplog. The post
     * is made only when actionurl is on the contactus page's server; a blank address gives an
     * empty reply and any other address an error, but the log rows are written in all three cases,
     * with status -1 when nothing was posted. A non-200 status becomes error 900; the response
     * body and headers are only logged.
     */
    public String forwardHelperRequest(String actionurl,
                                    String cookie,
                                    XmlDocument requestDoc,
                                    final Connection connection)
    {
        StringBuilder xml = new StringBuilder();
        HttpClient httpclient = null;
        int responseCode = -1;
        if(actionurl == null ||
           actionurl.equals("") ) {
            xml.append("<smsg></smsg>");
        } else if(!isOnContactUsServer(actionurl)) {
            xml.append(formatError(900, "Web post address is not on the contact us server", null));
        } else {

            httpclient = new HttpClient();
            PostMethod postMethod = null;
            postMethod = new PostMethod(actionurl);
            postMethod.addRequestHeader("Referer", actionurl);
            // The cookie from getContactUsForm is sent back, so the post carries the cookie the
            // form page set.
            postMethod.addRequestHeader("Cookie", cookie);

            // Each child of /smsg/info/params becomes one POST parameter named by its name
            // attribute; a null text is sent as an empty string.
            Node paramNode = requestDoc.selectNode("/smsg/info/params");
            if(paramNode != null) {
                List params = XmlDocument.getChildElements(paramNode);
                for(int i=0; i < params.size(); i++) {
                    String attrValue  = XmlDocument.getAttribute((Node)params.get(i), "name");
                    String paramValue = XmlDocument.getNodeText((Node)params.get(i));
                    postMethod.addParameter(attrValue, (paramValue == null)? "": paramValue);

                }
            }
            try
            {
                responseCode= httpclient.executeMethod(postMethod);
                // Any status other than 200 is reported as error 900 with the code in the message.
                if(responseCode != 200) {
                    xml.append(formatError(900, "http connection error with " + responseCode + "", null));
                } else {
                    xml.append("<smsg></smsg>");
                }
                byte[] responseBody = postMethod.getResponseBody();
                Header[] headers = postMethod.getResponseHeaders();
                if (headers != null) {
                    for(int i = 0; i < headers.length; i++) {
                        String name = headers[i].getName();
                        String value = headers[i].getValue();
                        LOG.info(name + ": " + value);
                    }
                }
                System.out.println(responseBody);

            } catch (Exception err)
            {
                LOG.error("error on post http connection", err);

            }
        }
        PreparedStatement pstmt=null;
        try {
            // The log rows carry the session user's id when a session user exists, otherwise null.
            UserContext user = ContentService.lookupUser(server, userName, session);
            String userId = null;
            if(user !=null) {
                userId = user.userId;
            }
            String sql = "INSERT INTO igcplog (iuid, mid, content, seq, statuscode, upddate, crddate, mts) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            int seq = 0;
            long log_time = 0;
            String mid = NumberParser.newId();
            int chunklimit = 255;
            int startIndex =0;
            // The value encodeBase64Text gives for doc1 is stored in rows of at most 255
            // characters numbered by seq. For 600 characters the loop writes 0-254 as seq 0,
            // 255-509 as seq 1 and 510-599 as seq 2, after which length is -165 and the loop ends.
            String serviceUrl= encodeBase64Text(doc1);
            int length=serviceUrl.length();
            String chunk = null;
            // All chunks share one mid, one status code and one timestamp, taken once as a
            // yyyyMMddHHmmss number.
            log_time= NumberParser.currentTimeAsLong("yyyyMMddHHmmss");
            pstmt = connection.prepareStatement(sql);
            while(length > 0){
             chunk= null;
            if(length > chunklimit){
              chunk=serviceUrl.substring(startIndex+(seq*chunklimit), chunklimit+(seq*chunklimit));
            } else {
              chunk=serviceUrl.substring(startIndex+(seq*chunklimit),serviceUrl.length());
            }
            pstmt.setString(1, userId);
            pstmt.setString(2, mid);
            pstmt.setString(3, chunk);
            pstmt.setInt(4, seq);
            pstmt.setInt(5, responseCode);
            pstmt.setLong(6, log_time);
            pstmt.setLong(7, log_time);
            pstmt.setString(8, context.getMts());
            pstmt.executeUpdate();
            seq++;
            length=length-chunklimit;
            }

        }catch(Exception err) {
            // A logging failure is only logged; the reply built above is returned unchanged.
            LOG.error("error on post http connection", err);
        }finally {
            try
            {
            if(pstmt!=null)
            pstmt.close();
            pstmt=null;

            }catch(Exception wxe){
            }
        }
        return xml.toString();
    }

    /**
     * Expires the igccache rows of one serverId: every row with pstatus 1 for that sid and the
     * user's mts is set to pstatus 2, and its file under appRoot/cache is deleted when it exists
     * and is writable. The fids are collected and the select closed before any update runs. The
     * reply is the empty <smsg> even when an error stops the work part way.
     */
    private String clearQueryCache(final Connection connection,
                                   final UserContext user,
                                   final String serverId) {
        String response = "<smsg></smsg>";
        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet resultSet = null;
        try {
            String sql = "SELECT fid, checksum FROM igccache WHERE pstatus=? AND sid=? AND mts=?";
            int index = 0;
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setInt(++index, 1);
            selectStatement.setString(++index, serverId);
            selectStatement.setString(++index, user.getMts());

            String fid = null;
            List result = new ArrayList();
            resultSet = selectStatement.executeQuery();
            while(resultSet.next()) {
                fid = resultSet.getString("fid");
                result.add(fid);
            }
            if(resultSet != null) {
                resultSet.close();
            }
            resultSet = null;
            if(selectStatement != null) {
               selectStatement.close();
            }
            selectStatement = null;

            String cacheFile = server.appRoot;
            // Adds a slash only when needed, so '/opt/app' and '/opt/app/' both give
            // '/opt/app/cache/'.
            cacheFile += (cacheFile.endsWith("/")? "": "/") + "cache/";

            sql = "UPDATE igccache SET pstatus=? WHERE fid=?";
            updateStatement = connection.prepareStatement(sql);
            for(int i = 0; i < result.size(); i++) {
                fid = (String) result.get(i);
                // Status 2 replaces status 1, so a later call does not select this entry again.
                updateStatement.setInt(1, 2);
                updateStatement.setString(2, fid);
                updateStatement.executeUpdate();
                File file = new File(cacheFile + fid);
                if(file.exists()
                   && file.canWrite()) {
                    file.delete();
                }
            }
            if(updateStatement != null) {
               updateStatement.close();
            }
            updateStatement = null;
        } catch(Exception err) {
            LOG.error("error on clear query cache", err);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;

                if (updateStatement != null) {
                    updateStatement.close();
                }
                updateStatement = null;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Walks the element tree depth first, adding input, select, textarea, iframe and script
     * elements to allfields and recording each label with a non-empty for attribute under that id.
     * Field elements are not searched further, noscript subtrees are skipped, and every other
     * element, labels included, is searched recursively. A span met while currentField holds a
     * checkbox sets that checkbox's value to the span's text. Labels sharing a for id overwrite
     * each other, the later one winning.
     */
    public void parseFormFields(Node inputdocument, ArrayList<FormField> allfields,
                    HashMap<String, FormLabel> allformlabels )
   {
       if (inputdocument != null) {
           FormLabel formlabel;
           List children = XmlDocument.getChildElements(inputdocument);
           String tagname = null;
           String forid = null;
           for (int i = 0; i < children.size(); i++) {
               tagname = XmlDocument.getNodeName((Node) children.get(i));

               //getting all the tags within the form
               if (tagname.equals("label")) {
                   forid = null;
                   forid = XmlDocument.getAttribute((Node) children.get(i), "for");
                   if ((forid != null) && (!forid.equals(""))) {
                       formlabel = new FormLabel();
                       formlabel.forId = forid;
                       formlabel.text =
                           XmlDocument.getNodeText((Node) children.get(i));
                       allformlabels.put(formlabel.forId, formlabel);
                   }
               }
               if(tagname.equals("span") &&
                  currentField != null ) {
                  currentField.value = XmlDocument.getNodeText((Node)children.get(i));
               }
               // script and iframe count as fields too, so their content is never searched for
               // nested elements.
               if (tagname.equals("input") || tagname.equals("select") ||
                   tagname.equals("textarea") || tagname.equals("iframe")
                   || tagname.equals("script")) {
                   FormField field = new FormField((Node) children.get(i));
                   allfields.add(field);
                   // Only a checkbox stays current; any other field element clears currentField,
                   // so a span after it changes nothing.
                   if(field.type != null &&
                      field.type.equals("checkbox")){
                    currentField = field;
                   }else {
                    currentField = null;
                   }
               } else if(!tagname.equals("noscript")) {
                   parseFormFields((Node) children.get(i), allfields, allformlabels);
               }

           }
       }
   }

    /**
     * Returns config/recentnews.xml as one string with its lines joined without separators, or an
     * empty <smsg> when the file does not exist. A read error is logged and the text read so far
     * is returned.
     */
    private String readRecentNews() {
        String recentNews = "";
        String fileName = server.appRoot + "/config/recentnews.xml";
        File file = new File(fileName);
        if(file.exists()) {
            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                String line = null;
                while( (line = bufferedReader.readLine()) != null) {
                    recentNews += line;
                }

            } catch(Exception err) {
                LOG.error("error on read recent news", err);
            } finally {
                try {
                    if(bufferedReader != null) {
                        bufferedReader.close();
                    }
                    bufferedReader = null;
                    if(inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    inputStreamReader = null;
                    if(fileInputStream != null) {
                        fileInputStream.close();
                    }
                    fileInputStream = null;
                } catch (Exception e) { }
            }
        } else {
            recentNews = "<smsg></smsg>";
        }
        return recentNews;
    }

    /**
     * Resolves each child of /smsg to a MetaObject and appends its XML after refreshing it. The
     * address comes from address, then uid; with neither, eid is looked up. A type restricts the
     * path resolution, otherwise -1 is passed. An unresolved item is created when post=create and
     * otherwise adds error 900; an exception adds error 900 for that item and the loop goes on.
     */
    private String getMetaInformation(final Connection connection,
                                      final UserContext user,
                                      final XmlDocument document) {
        List items = XmlDocument.getChildElements(document.selectNode("/smsg"));
        String response = "";
        int count = items.size();
        int failed = 0;
        for (int i = 0; i < count; i++) {
            Properties props = XmlDocument.toProperties((Node) items.get(i));
            String address = props.getProperty("address");
            if (address == null) {
                address = props.getProperty("uid");
            }
            String type = props.getProperty("type");
            try {
                MetaObject mo;
                if (address == null && props.getProperty("eid") != null) {
                    mo = findByEid(connection, user, props.getProperty("eid"));
                } else if (type == null) {
                    mo = resolveObjectPath(connection, user, address, -1);
                } else {
                    mo = resolveObjectPath(connection, user, address, MetaObject.getTypeCode(type));
                }
                if (mo != null) {
                    mo.refresh(connection, server, user);
                    response += mo.toXml(connection, user, this);
                } else {
                    // Creates the missing item with an empty item document, status 2 when mode is
                    // s and 0 otherwise, created and owned by the current user. duty=everyone
                    // grants the EveryOne duty, when found, the two flags passed to
                    // replaceAccessRecord.
                    if ("create".equals(props.getProperty("post"))) {
                        String duty = props.getProperty("duty");
                        String newUid = NumberParser.newId();
                        String pid = props.getProperty("pid");
                        int itemStatus = 0;
                        if ("s".equals(props.getProperty("mode"))) {
                            itemStatus = 2;
                        }
                        int typeCode = MetaObject.getTypeCode(type);
                        if (typeCode == 0) {
                            // a workspace is its own parent
                            pid = newUid;
                        }
                        saveItem(connection, user, newUid, pid, typeCode, props.getProperty("name"), null,
                                "<smsg><item></item></smsg>", null, itemStatus, false, user.userId, user.userId);
                        // The new object is read back by its uid, so its XML comes from the stored
                        // row.
                        mo = findObjectByKey(connection, user, newUid, true);
                        if ("everyone".equals(duty)) {
                            String dutyId = findSessionId(connection, user, "EveryOne", "A");
                            if (dutyId != null) {
                                replaceAccessRecord(connection, user, mo.uid, dutyId, true, true);
                            }
                        }
                        if (mo != null) {
                            mo.refresh(connection, server, user);
                            response += mo.toXml(connection, user, this);
                        }
                    }
                    if (mo == null) {
                        failed = 1;
                        response += formatError(900, "MetaItem is not exist on server", null);
                    }
                }
            } catch (Exception err) {
                failed = 1;
                LOG.error("error on get meta information", err);
                response += formatError(900, err.getMessage(), err);
            }
        }
        // A single requested item that failed returns the error element alone; every other outcome
        // is wrapped in <smsg>. With two items of which one fails, the reply is an <smsg> holding
        // one item and one error; with no items it is an empty <smsg>.
        if (count != 1 || failed != 1) {
            response = "<smsg>" + response + "</smsg>";
        }
        return response;
    }

    /**
     * Reads config/<fileName>.xml, dropping empty lines and joining the rest without separators. A
     * missing file is logged and yields an empty string; a read error is logged and yields the
     * lines read so far.
     */
    private String readMobileConfig(final Connection connection,
        final String fileName) {
            String recentUpdateList = "";
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try
        {
        String configFile = server.appRoot + "/config/" + fileName + ".xml";
        File file = new File(configFile);
        if(file.exists())
        {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while( (line = bufferedReader.readLine()) != null) {
                if(line.equals("")== false)
                {
                    recentUpdateList += line;
                }

            }
        } else {
           LOG.error("Error (no mobile menu config)");
        }
    } catch(Exception err) {
        LOG.error("Error reading mobile config", err);
    } finally {
        try {
            if(bufferedReader != null) {
                bufferedReader.close();
            }
            bufferedReader = null;
            if(inputStreamReader != null) {
                inputStreamReader.close();
            }
            inputStreamReader = null;
            if(fileInputStream != null) {
                fileInputStream.close();
            }
            fileInputStream = null;
        } catch (Exception e) {
            LOG.error("Error resource release for file object (user desktop)", e);
        }
    }
    return recentUpdateList;

    }

    /**
     * For each child of the item node that has a uid, reads the object's content XML with
     * getContentItem and writes a Report element with uid, type name, name and the nodepath
     * attribute of that content. When the content has a sel_cube element, its default attribute
     * and serialized children are copied unchanged. Unknown uids are skipped; any error replaces
     * the whole reply with error 900.
     */
    private String getReportsForItems(final Connection connection,
                                      final UserContext user,
                                      final Node itemNode) {
        Properties itemProps = XmlDocument.toProperties(itemNode);
        MetaObject analyzedObj = null;
        Properties props = null;
        String response = null;
        try
        {
            response = "<smsg><item uid='" +  itemProps.getProperty("uid") + "'>";
                List children = XmlDocument.getChildElements(itemNode);
                for(int i=0; i< children.size(); i++)
                {
                    props= XmlDocument.toProperties((Node)children.get(i));
                    if(props.containsKey("uid"))
                    {
                        analyzedObj = findObjectByKey(connection, user,  props.getProperty("uid"), false);
                        if(analyzedObj != null)
                        {
                            String contentReponse = getContentItem(connection,
                                                user,
                                                analyzedObj,
                                                false,
                                                0);
                            XmlDocument document1 = new XmlDocument(contentReponse);
                            Node node= document1.selectNode("/item");
                            Node readingCubeSet = document1.selectNode("/item/sel_cube");
                            Properties objProps= XmlDocument.toProperties(node);
                            response += "<Report uid='" + analyzedObj.uid +
                                "' type='" + MetaObject.getTypeName(analyzedObj.metaType) + "'";
                                response += " name='" + analyzedObj.contentName + "'";
                                response += " nodepath='" + objProps.getProperty("nodepath") + "'>";
                                if(readingCubeSet !=null)
                                {
                                    response += "<sel_cube default='" + XmlDocument.getAttribute(readingCubeSet, "default") +"'>";
                                    List cubeNodes = XmlDocument.getChildElements(readingCubeSet);
                                    for(int k=0; k< cubeNodes.size(); k++)
                                    {
                                        response+= XmlDocument.serialize((Node)cubeNodes.get(k));
                                    }
                                    response+="</sel_cube>";
                                }
                            response +="</Report>";
                        }
                    }

			 }
              response +="</item></smsg>";
        } catch(Exception err)
        {
            LOG.error("Error while remove content "+ err.getMessage(), err);
            response = ErrorResponse.create(
                        900,
                        server,
                        err.getMessage(),
                        locale,
                        err);
        }
        return response;

    }

    /**
     * Stores exported content under the target uid. The inner XML of the smsg under
     * Info/ExportContent in the info node is kept as the item document, its item's name and type
     * describe it, and Info/Title and Info/Content give title and text. writeContent also receives
     * a fresh item uid; an error gives error 900, otherwise the empty <smsg>.
     */
    private String importExportContent(final Connection connection,
                                final String uid,
                                final Node infoNode) {
            String response = "<smsg></smsg>";
            try {
                String itemUid = NumberParser.newId();
                UserContext user = ContentService.lookupUser(server, userName, session);

                String itemxml = XmlDocument.innerXml(XmlDocument.selectNode(infoNode, "/smsg/info/Info/ExportContent/smsg"));

                XmlDocument document = new XmlDocument(itemxml);
                Node exportcontentnode = document.selectNode("/smsg/item");

                    Properties exportcontentprops = XmlDocument.toProperties(exportcontentnode);

                        String name=exportcontentprops.getProperty("name");
                        String type=exportcontentprops.getProperty("type");

                            String title = XmlDocument.getNodeText(XmlDocument.selectNode(infoNode, "/smsg/info/Info/Title"));
                            String memo = XmlDocument.getNodeText(XmlDocument.selectNode(infoNode, "/smsg/info/Info/Content"));

                            writeContent(connection, user, uid, name, MetaObject.getTypeCode(type), itemUid, itemxml, title, memo);

            } catch(Exception err)
            {
                LOG.error("Error while remove content "+ err.getMessage(), err);
                response = ErrorResponse.create(900, server, err.getMessage(), locale, err);
            }
            return response;
    }

    /**
     * Replaces the help text of one uid and lang: rows with pstatus 1 for that pid and lang are
     * deleted, then encodeCompressed's form of the item node's inner XML is inserted in chunks of
     * 1000 characters numbered by seq. A 2500-character value becomes rows for 0-999, 1000-1999
     * and 2000-2499. Every row gets hctype 0, the same title and the current time.
     */
    private String saveHelpContent(final Connection connection,
                                    final Node helpNode) {
        PreparedStatement pstmt=null;
        ResultSet  rs=null;
        String response = "<smsg></smsg>";
        try {
            Properties props = XmlDocument.toProperties(helpNode);
            String uid = props.getProperty("uid");
            String lang = props.getProperty("lang");
            String sql = "DELETE FROM igchelp WHERE pid=? AND lang=? AND pstatus=1";
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1, uid);
            pstmt.setString(2, lang);
            pstmt.executeUpdate();
            pstmt.close();

            String title = "";
            String content = "";
            Node titleNode = XmlDocument.selectNode(helpNode, "/smsg/item/item/Title");
            // The title is the value of the Title element's first child node; without a Title
            // element the title stays empty.
            if(titleNode != null) {
                title=titleNode.getFirstChild().getNodeValue();

            }

            content = encodeCompressed(XmlDocument.innerXml(helpNode));

            String compressed = "1";

            sql = "INSERT INTO igchelp (pid, lang, title, hctype, content, pstatus, seq, mdate) "
                + " VALUES (?,?,?,?,?," + compressed +  ",?,?) ";

            int seq = 0;
            int chunklimit = 1000;
            int startIndex =0;
            String chunk = null;
            int length=content.length();
            pstmt = connection.prepareStatement(sql);
            while(length > 0){
              chunk= null;
            if(length > chunklimit){

              chunk=content.substring(startIndex+(seq*chunklimit), chunklimit+(seq*chunklimit));

            } else {

              chunk=content.substring(startIndex+(seq*chunklimit),content.length());
            }
            pstmt.setString(1, uid);
            pstmt.setString(2, lang);
            pstmt.setString(3, title);
            pstmt.setInt(4, 0);
            pstmt.setString(5, chunk);
            pstmt.setInt(6, seq);
            pstmt.setLong(7, NumberParser.currentTimeMillis());
            pstmt.executeUpdate();
            seq++;
            length=length-chunklimit;
            }
            pstmt.close();

            pstmt = null;
        } catch(Exception err)
        {
            LOG.error("Error while remove content "+ err.getMessage(), err);
            response = ErrorResponse.create(
                        900,
                        server,
                        err.getMessage(),
                        locale,
                        err);
        }
        finally
        {
            try
            {
                if(rs!=null)rs.close();
                rs=null;
                if(pstmt!=null)pstmt.close();
                pstmt=null;

            }catch(Exception wxe)
            {
            }

        }
        return response;
    }

    /**
     * Lists one Help entry per pid from rows with pstatus 1 and seq 0. When a pid has such rows in
     * several languages, only the first one returned is listed. Titles longer than 50 characters
     * are cut to 50 and a null title becomes empty. A query error returns error 900 alone.
     */
    private String listHelpContent(final Connection connection) {
        PreparedStatement pstmt=null;
        ResultSet  rs=null;
        StringBuilder xml = new StringBuilder();
        xml.append("<smsg><HelpContent>");
        try {
            String sql = "SELECT pid, lang, title FROM igchelp WHERE pstatus=1 AND seq=0";
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            String title = null;
            String uid = null;
            HashMap values = new HashMap();
            while (rs.next()) {
                // JDBC matches column labels without regard to case, so TITLE, PID and LANG read
                // the lower-case columns of the query.
                title = rs.getString("TITLE");
                uid = rs.getString("PID");
                if(title == null) {
                    title = "";
                } else if(title.length() > 50) {
                    title = title.substring(0, 50);
                }
                if(values.containsKey(uid) == false ) {
                    xml.append("<Help uid='" + uid + "'");
                    xml.append(" lang='" + rs.getString("LANG") + "'");
                    xml.append(" title='" + title + "'");
                    xml.append("/>");
                    values.put(uid, uid);
                }
            }


        } catch(Exception err) {
            LOG.error("error on list help content", err);
            return formatError(900, err.getMessage(), err);
        } finally {

            try
            {
            if(rs!=null)rs.close();
            rs=null;
            if(pstmt!=null)pstmt.close();
            pstmt=null;

            }catch(Exception wxe){
                LOG.error("Error while close connection", wxe);
            }
        }
        xml.append("</HelpContent></smsg>");
        return xml.toString();
    }

    /**
     * Reports havetemporary='T' when the current mts has an igcms row for the uid with pstatus 3,
     * and the empty reply otherwise. pstatus 3 is also the status the trash-bin methods below
     * select.
     */
    private String checkTemporaryContent(final Connection connection,
                                        final String uid) {
        String response = "<smsg></smsg>";
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        try {
            String sql = "SELECT COUNT(*) FROM igcms WHERE iuid=? AND pstatus=3 AND mts=?";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, uid);
            selectStatement.setString(2, context.getMts());
            resultSet = selectStatement.executeQuery();
            if(resultSet.next() &&
               resultSet.getInt(1) > 0) {
                response = "<smsg><item havetemporary='T' uid='" + uid + "'/></smsg>";
            }
        } catch(Exception err) {
            LOG.error("error on check temporary content", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try
            {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch(Exception err) {
                LOG.error("Error while close connection", err);
            }
        }
        return response;
    }

    /**
     * Deletes the uid's igcms rows with pstatus 3 in the current mts and returns the empty reply,
     * or error 900 when the delete fails; no matching row is not an error.
     */
    private String removeTemporaryContent(final Connection connection,
                                           final String uid) {
        String response = "<smsg></smsg>";
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        try {
            String sql = "DELETE FROM igcms WHERE iuid=? AND pstatus=? AND mts=?";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, uid);
            selectStatement.setInt(2, 3);
            selectStatement.setString(3, context.getMts());
            selectStatement.executeUpdate();
            selectStatement.close();
            selectStatement = null;
        } catch(Exception err) {
            LOG.error("error on remove temporary content", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try
            {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch(Exception err) {
                LOG.error("Error while close connection", err);
            }
        }
        return response;
    }

    /**
     * Rebuilds a message from igcdlog rows with userseq 0 for the eid, in seq order. The first row
     * supplies recipients, title and message, and the content column of all rows is joined before
     * decodeContent receives it once. The decoded content is inserted into ItemInfo as it is, so
     * it must itself be XML, while the header fields go into CDATA sections.
     */
    private String getEmailContent(final Connection connection,
                                   final Node itemNode) {
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        String response = null;
        try {
            Properties props = XmlDocument.toProperties(itemNode);
            String uid = props.getProperty("uid");
            StringBuilder sb = new StringBuilder();
            String sql = "SELECT allrcpt, title, message, mdate, content FROM igcdlog "
                    + "WHERE eid=? AND pstatus=1 AND userseq=0 AND mts=? ORDER BY seq ASC";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, uid);
            selectStatement.setString(2, context.getMts());
            resultSet = selectStatement.executeQuery();
            StringBuilder decodedlmsg = new StringBuilder();
            String content = null;
            int i = 0;
            String allrecipients = null;
            String title = null;
            String messageBody = null;
            while(resultSet.next()) {
                if(i == 0) {
                    allrecipients = resultSet.getString("allrcpt");
                    title = resultSet.getString("title");
                    messageBody = resultSet.getString("message");
                }
                decodedlmsg.append(resultSet.getString("content"));
                i++;
            }

            content = decodedlmsg.toString();
            content = decodeContent( content );
            sb.append("<smsg>");
            sb.append("<EmailInfo>");
            sb.append("<Title><![CDATA[" + title + "]]></Title>");
            sb.append("<Message><![CDATA[" + messageBody + "]]></Message>");
            sb.append("<Recipient><![CDATA[" + allrecipients + "]]></Recipient>");
            sb.append("</EmailInfo>");

            sb.append("<ItemInfo>");
            sb.append(content);
            sb.append("</ItemInfo>");
            if(resultSet != null) {
                resultSet.close();
            }
            sb.append("</smsg>");
            response = sb.toString();
        } catch(Exception err) {
            LOG.error("error on get email content", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try
            {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch(Exception err) {
                LOG.error("Error while close connection", err);
            }
        }
        return response;
    }

    /**
     * Returns the igcgeo rows of one loctype, optionally only those whose PLOC equals pcode, as
     * five parallel lists. Each value is followed by a semicolon, so two rows with codes A and B
     * give LOCCODE 'A;B;', and the nth entry of every list comes from the same row.
     */
    private String getGeoMapData(final Connection connection,
                                   final Properties props) {
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            String parentCode = (props.getProperty("pcode") != null)? props.getProperty("pcode"): "";
            sb.append("<smsg>");
            sb.append("<MapData code='" + props.getProperty("code") + "' pcode='" + parentCode + "'>");
            String sql = "SELECT LOCTYPE, LOCCODE, PLOC, SLOC, LAT, LNG FROM igcgeo WHERE loctype=?";
            // The PLOC condition and its second parameter are added under the same test, so the
            // placeholders match the bound values.
            if(parentCode.equals("") == false) {
                sql += " AND PLOC=?";
            }
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, props.getProperty("code"));
            if(parentCode.equals("") == false) {
                selectStatement.setString(2, parentCode);
            }
            resultSet = selectStatement.executeQuery();
            String loccode = "";
            String sloc = "";
            String ploc = "";
            String lat = "";
            String lng = "";
            String sign = ";";
            while(resultSet.next()) {
                loccode += resultSet.getString("LOCCODE") + sign;
                sloc += resultSet.getString("SLOC") + sign;
                ploc += resultSet.getString("PLOC") + sign;
                lat += resultSet.getString("LAT") + sign;
                lng += resultSet.getString("LNG") + sign;
            }
            if(resultSet != null) {
                resultSet.close();
            }
            sb.append("<LOCCODE><![CDATA[" + loccode + "]]></LOCCODE>");
            sb.append("<SLOC><![CDATA[" + sloc + "]]></SLOC>");
            sb.append("<PLOC><![CDATA[" + ploc + "]]></PLOC>");
            sb.append("<LAT><![CDATA[" + lat + "]]></LAT>");
            sb.append("<LNG><![CDATA[" + lng + "]]></LNG>");
            sb.append("</MapData></smsg>");
            response = sb.toString();
        } catch(Exception err) {
            LOG.error("error on get geo map data", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try
            {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch(Exception err) {
                LOG.error("Error while close connection", err);
            }
        }
        return response;
    }

    /**
     * Lists the igcslog rows with pstatus 1 and seq 0 for one mid in the current mts, newest mdate
     * first, with the sender's uname from igcusers. Title and content are written as element text,
     * not in CDATA sections.
     */
    private String getSocialHistory(final Connection connection,
                                   final String mid) {
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        String response = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<smsg><item>");
            String sql = "SELECT igcusers.uname AS username, igcslog.eid eid, igcslog.title title, igcslog.message message, igcslog.mdate mdate FROM igcslog "
                    + "INNER JOIN igcusers ON igcusers.iuid=igcslog.iuid WHERE igcslog.pstatus=1 AND igcslog.seq=0 AND igcslog.mid=? AND igcslog.mts=? ORDER BY igcslog.mdate DESC";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, mid);
            selectStatement.setString(2, context.getMts());
            resultSet = selectStatement.executeQuery();
            while(resultSet.next()) {
                String eid = resultSet.getString("eid");
                sb.append("<Message userid='" + resultSet.getString("username") + "' eid='" + eid + "' mdate='" + resultSet.getString("mdate") + "'>");
                sb.append("<Title>" + resultSet.getString("title") + "</Title>");
                sb.append("<Content>" + resultSet.getString("message") + "</Content>");
                sb.append("</Message>");
            }
            if(resultSet != null) {
                resultSet.close();
            }
            sb.append("</item></smsg>");
            response = sb.toString();
        } catch(Exception err) {
            LOG.error("error on get social history", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try
            {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch(Exception err) {
                LOG.error("Error while close connection", err);
            }
        }
        return response;
    }

    /**
     * Builds two mailboxes for the session user: InBox from igcdlog rows whose rcpt is the user's
     * email, and SentBox from rows whose iuid is the user's id with userseq 0. In both, name is
     * the decodeBase64 result of orig_title cut to 15 characters, so 'Quarterly results summary'
     * shows as 'Quarterly resul', while title holds the whole decoded title.
     */
    private String getEmailHistory(final Connection connection) {
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        String response = null;
        try {
            UserContext user = ContentService.lookupUser(server, userName, session);
            String itemsxml = "<smsg><item><InBox name='InBox' type='mailbox'>";
            String sql = "SELECT DISTINCT eid, title, orig_title, orig_message, mdate FROM igcdlog WHERE pstatus=1 AND seq=0 AND rcpt=? AND igcdlog.mts=? ORDER BY mdate DESC";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, user.email);
            selectStatement.setString(2, context.getMts());
            resultSet = selectStatement.executeQuery();
            while(resultSet.next()) {
                String name = decodeBase64(resultSet.getString("orig_title"));
                if(name.length() > 15) {
                    name = name.substring(0, 15);
                }
                String eid = resultSet.getString("eid");
                itemsxml += "<Mail name='" + name + "' eid='" + eid + "' title='" + decodeBase64(resultSet.getString("title")) + "' type='email'/>";
            }
            itemsxml += "</InBox>";
            if(resultSet != null) {
                resultSet.close();
            }
            resultSet = null;
            if(selectStatement != null) {
               selectStatement.close();
            }
            selectStatement = null;
            itemsxml += "<SentBox name='SentBox' type='mailbox'>";
            sql = "SELECT DISTINCT eid, title, orig_title, orig_message, mdate FROM igcdlog WHERE userseq=0 AND pstatus=1 AND seq=0 AND iuid=? AND igcdlog.mts=? ORDER BY mdate DESC";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, user.userId);
            selectStatement.setString(2, context.getMts());
            resultSet = selectStatement.executeQuery();
            while(resultSet.next()) {
                String name = decodeBase64(resultSet.getString("orig_title"));
                if(name.length() > 15) {
                    name = name.substring(0, 15);
                }
                String eid = resultSet.getString("eid");
                itemsxml += "<Mail name='" + name + "' eid='" + eid + "' title='" + decodeBase64(resultSet.getString("title")) + "' type='email'/>";
            }
            if(resultSet != null) {
                resultSet.close();
            }
            resultSet = null;
            if(selectStatement != null) {
               selectStatement.close();
            }
            selectStatement = null;
            itemsxml += "</SentBox></item></smsg>";
            response = itemsxml;
        } catch(Exception err) {
            LOG.error("error on get email history", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try
            {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch(Exception err) {
                LOG.error("Error while close connection", err);
            }
        }
        return response;
    }

    /**
     * Lists uname and email of every igcusers row with active=1 in the current mts.
     */
    private String getEmailAddressList(final Connection connection) {
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        String response = null;
        try {
            String sql = "SELECT uname, email FROM igcusers WHERE active=1 AND igcusers.mts=?";
            selectStatement = connection.prepareStatement(sql);
            selectStatement.setString(1, context.getMts());
            resultSet = selectStatement.executeQuery();
            response = "<smsg>";

            while(resultSet.next()) {
                response+="<User username='" + resultSet.getString("uname") + "' email='" + resultSet.getString("EMAIL") + "'/>";
            }
            response += "</smsg>";
        } catch(Exception err) {
            LOG.error("error on get email address list", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try
            {
                if (resultSet != null) {
                    resultSet.close();

                }
                resultSet = null;
                if (selectStatement != null) {
                    selectStatement.close();
                }
                selectStatement = null;
            } catch(Exception err) {
                LOG.error("Error while close connection", err);
            }
        }
        return response;
    }

    /**
     * Finds items of one type code below a workspace-level path. refid is resolved, then the
     * segment at index 1 of its node is resolved, so for a node such as 'node@W1@F1@R1' the search
     * runs below W1. An unknown refid returns error 321 and an unresolvable segment returns null.
     * The admin query has no duty condition; LocalAdmin users get the union of rows joined to
     * their igcuserduty entries and rows whose igcduty node lies under their dutyNode; others get
     * only the first kind.
     */
    private String searchWorkspaceItems(final Connection connection,
                                    final UserContext user,
                                    final Properties info) {
        String response = null;
        PreparedStatement pstmt=null;
        ResultSet rs = null;
        try {
            MetaObject parentObject = resolveObjectPath(connection, user, info.getProperty("refid"), -1);
            if(parentObject == null) {
                response = formatError(321, null, null);
            } else {
                MetaObject pObject = resolveObjectPath(connection,
                                                       user,
                                                       parentObject.node.split("@")[1],
                                                       -1);
                if(pObject != null) {
                    StringBuilder xml = new StringBuilder();
                    String type = info.getProperty("type");
                    String mct = " AND igcms.mctype IN (" + MetaObject.getTypeCode(type) + ") ";

                    int index = 1;
                    if(user.isAdmin() ) { //must be admin user
                        String sql = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) + " WHERE pstatus=1 AND igcms.mts=? ";
                        sql += mct;
                        sql += " AND igcms.node LIKE ?";
                        sql += "ORDER BY igcms.mdate DESC";

                        pstmt = connection.prepareStatement(sql);
                        pstmt.setString(index++, context.getMts());
                        pstmt.setString(index++, pObject.node + "%");
                    } else if( user.hasRole("LocalAdmin")) {
                        String sql = SqlQueries.getQuery(SqlQueries.MS_COLUMNS_AUTH) + " FROM (" + SqlQueries.getQuery(SqlQueries.MS_AGG_AUTH) + " ("
                                + SqlQueries.getQuery(SqlQueries.AUTH_JOIN_COLUMNS)
                                + " WHERE  igcms.pstatus=1"
                                + " AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                                + " AND  igcuserduty.iuid='" + NumberParser.escape(dbType, user.userId ) + "'";
                        sql += mct;
                        sql += " AND igcms.node LIKE '" + NumberParser.escape(dbType, pObject.node) + "%' ";
                        sql += " UNION " + SqlQueries.getQuery(SqlQueries.AUTH_DUTY_JOIN)
                                + " WHERE igcms.pstatus=1"
                                + " AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                                + " AND igcduty.node LIKE '" + NumberParser.escape(dbType, user.dutyNode) + "%'";
                        sql += mct;
                        sql += " AND igcms.node LIKE '" + NumberParser.escape(dbType, pObject.node) + "%' ";

                        // The outer query drops type codes 0 and 1 and groups the union by the
                        // item columns before ordering.
                        sql+=  ") TB1 WHERE mctype != 0 AND mctype != 1"
                        + " GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo )"
                        + " TB2  ORDER BY mdate DESC";

                        pstmt = connection.prepareStatement(sql);
                    } else {
                        String sql = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo , "
                                + SqlQueries.getQuery(SqlQueries.WRITE_AUTH_CASE) + " FROM ("
                                + SqlQueries.getQuery(SqlQueries.AUTH_SUM)
                                + " WHERE igcms.pstatus=1"
                                + " AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                                + " AND igcuserduty.iuid='" + NumberParser.escape(dbType, user.userId ) + "'";
                        sql += mct;
                        sql += " AND igcms.node LIKE '" + NumberParser.escape(dbType, pObject.node) + "%' ";
                        sql += " GROUP BY " + SqlQueries.getQuery(SqlQueries.MS_COLUMNS_PLAIN) + " ";

                        sql+=  ") TB1 ";
                        sql += "ORDER BY mdate DESC";
                        pstmt = connection.prepareStatement(sql);
                    }
                    rs = pstmt.executeQuery();

                    xml.append("<smsg><result>");
                    while(rs.next()) {
                        MetaObject mo = new MetaObject(user, locale, rs, true);
                        xml.append(mo.toXml(connection, user, this));
                    }
                    xml.append("</result></smsg>");
                    response = xml.toString();
                    rs.close();
                    rs = null;
                    pstmt.close();
                    pstmt = null;
                }
            }
        } catch(Exception err) {
            LOG.error("error on search workspace item", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();

                }
                rs = null;
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
                    pstmt.close();

                }
                pstmt = null;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Copies each listed item with its subtree under the target path. The target must resolve and
     * have type code 0 or 1, the codes searchContent uses for Workspace and Folder. An item whose
     * node is a prefix of the target's, such as source 'node@W1@S1' and target 'node@W1@S1@F2', is
     * refused since the copy would land inside itself; the '@' added to both keeps a sibling S10
     * from matching S1. A refused item sets the error but later items are still copied.
     */
    private String copyItemsToFolder(final Connection connection,
                                     final UserContext user,
                                     final String targetPath,
                                     final XmlDocument document) throws Exception {
        String error = null;
        Node rcsNode = document.selectNode("/smsg");

        if(rcsNode != null &&
           rcsNode.hasChildNodes()) {
            MetaObject target = resolveObjectPath(connection,
                                 user,
                                 targetPath,
                                 -1);
            if(target == null) {
                error = "Target address not found";
            } else if(target.metaType != 1 &&
                      target.metaType != 0) {
                error = "Target must be folder";
            } else {
                Node itemNode = null;
                MetaObject sourceObject = null;
                for(int i = 0; i <  rcsNode.getChildNodes().getLength(); i++ ) {
                    itemNode = rcsNode.getChildNodes().item(i);

                    if("item".equals(itemNode.getNodeName())) {
                        sourceObject = findObjectByKey(connection, user, XmlDocument.toProperties(itemNode).getProperty("uid"), false);
                        if(sourceObject != null
                           && (target.node + "@").startsWith(sourceObject.node + "@")) {
                            error = "Target folder is inside the source";
                        } else if(sourceObject != null) {
                            copyContentTree(connection, user, sourceObject, target, true);
                        }
                    }
                }
            }
        }
        String response;
        if(error != null) {
            response = formatError(900, error, null);
        } else {
            response = "<smsg></smsg>";
        }
        return response;
    }

    /**
     * Saves sourceObject as a new item under target, then, when recursive, copies each child under
     * that new item. The copy gets a fresh uid, the source's type, name, description, memo,
     * content XML and security id, and status 0. The new parent is read back by uid before its
     * children are copied, so a folder A with child B and grandchild C becomes A' under target, B'
     * under A' and C' under B'.
     */
    private void copyContentTree(final Connection connection,
                                final UserContext user,
                                final MetaObject sourceObject,
                                final MetaObject target,
                                final boolean recursive) throws Exception {
        String sourceItem= getContentItem(connection, user, sourceObject, true, 3);
        String newuid = NumberParser.newId();


        saveItem(connection, user, newuid, target.uid, sourceObject.metaType, sourceObject.contentName, sourceObject.description, sourceItem, sourceObject.memo, 0, true, sourceObject.securityId, null);

        if(recursive == true) {
            List children = getSubContentList(connection, user, sourceObject, true);
            if(children !=null &&
               children.size() > 0) {
                MetaObject newParent = findObjectByKey(connection, user, newuid, false);
                if(newParent != null) {
                    for(int i = 0; i < children.size(); i++) {
                        copyContentTree(connection, user, (MetaObject)children.get(i), newParent, recursive);
                    }
                }
            }

        }

     }

    /**
     * Move all contents to given folder
     * @param user
     * @param targetPath
     * @param document
     * @return
     */
    private String moveContentsToFolder(final UserContext user,
            final String targetPath,
            final XmlDocument document) {
        // Moves the listed items and their subtrees by rewriting pid and node of every row whose
        // node starts with the item's node. Only the moved item itself takes the target as pid;
        // rows below it keep their pid and get the new path prefix. Refusals work as in
        // copyItemsToFolder and later items are still moved; evictCache(null) runs once after the
        // loop.
        PreparedStatement updateStatement = null;
        PreparedStatement selectStatement = null;
        ResultSet resultSet = null;
        String response = null;
        String error = null;
        Connection connection = null;
        try {
            // Takes its own IGCBASE connection; on failure it is discarded before the finally
            // block releases it.
            connection = server.dbManager.getConnection("IGCBASE");
            Node rcsNode = null;
            rcsNode = document.selectNode("/smsg");
            Node itemNode = null;
            MetaObject target = null;
            MetaObject sourceObject = null;

            if (rcsNode != null
                    && rcsNode.hasChildNodes()) {
                target = resolveObjectPath(connection,
                        user,
                        targetPath,
                        -1);
                if (target == null) {
                    error = "Target address not found";
                } else if (target.metaType != 1
                        && target.metaType != 0) {
                    error = "Target must be folder";
                } else {
                    String targetUid = null;
                    String oldPath = null;
                    String itemPath = null;
                    int sourcePathLen = 0;
                    String sql = null;

                    String targetAlias = null;
                    String targetFolder = target.node + "@";

                    // The update and the subtree select are prepared once and reused for every
                    // item, with only their parameters changing.
                    sql = "UPDATE igcms SET pid=?, node=? WHERE iuid=? AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'";

                    String subsql = "SELECT iuid, pid, node "
                            + " FROM igcms WHERE node LIKE ? AND mts='"
                            + NumberParser.escape(dbType, context.getMts()) + "' ORDER BY node";

                    updateStatement = connection.prepareStatement(sql);
                    selectStatement = connection.prepareStatement(subsql);

                    for (int i = 0; i < rcsNode.getChildNodes().getLength(); i++) {
                        itemNode = rcsNode.getChildNodes().item(i);
                        if ("item".equals(itemNode.getNodeName())) {
                            targetAlias = XmlDocument.toProperties(itemNode).getProperty("uid");
                            sourceObject = findObjectByKey(connection, user, targetAlias, false);
                            if (sourceObject != null
                                    && targetFolder.startsWith(sourceObject.node + "@")) {
                                error = "Target folder is inside the source";
                            } else if (sourceObject != null) {
                                String sourceUid = sourceObject.uid;
                                // sourcePathLen covers the item's node up to its own uid plus the
                                // separator: with node 'node@W1@S1' and uid S1 it is 8 + 2 + 1 =
                                // 11, so 'node@W1@S1@C1' keeps 'C1'. With target node 'node@T1',
                                // S1 becomes 'node@T1@S1' with pid T1, and C1 becomes
                                // 'node@T1@S1@C1'.
                                sourcePathLen = sourceObject.node.indexOf(sourceUid) + sourceUid.length() + 1;

                                selectStatement.setString(1, sourceObject.node + "%");
                                String ppaths = null;

                                resultSet = selectStatement.executeQuery();
                                while(resultSet.next()) {
                                    targetUid = resultSet.getString("pid");
                                    itemPath = resultSet.getString("iuid");
                                    oldPath = resultSet.getString("node");
                                    ppaths = null;
                                    // The row whose node equals the item's node is the moved item
                                    // itself, and only it takes the target uid as parent.
                                    if(oldPath.equals(sourceObject.node)) {
                                        targetUid = target.uid;
                                        ppaths = targetFolder + targetAlias ;
                                    } else {
                                        oldPath = oldPath.substring(sourcePathLen);
                                        ppaths = targetFolder + targetAlias + "@" + oldPath;
                                    }
                                    if(ppaths != null) {
                                        updateStatement.setString(1, targetUid);
                                        updateStatement.setString(2, ppaths);
                                        updateStatement.setString(3, itemPath);
                                        updateStatement.executeUpdate();
                                    }
                                }
                                resultSet.close();
                                resultSet = null;
                            }
                        }
                    }
                    selectStatement.close();
                    selectStatement = null;
                    updateStatement.close();
                    updateStatement = null;
                    evictCache(null);
                }
            }
        } catch (Exception err) {
            LOG.error("error on move multi content", err);
            error = err.getMessage();
            server.dbManager.discardConnection("IGCBASE", connection);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                resultSet = null;

                if (updateStatement != null) {
                    updateStatement.close();
                }
                updateStatement = null;
            } catch (Exception err) {
                LOG.error("Error while close connection", err);
            }
            server.dbManager.releaseConnection("IGCBASE", connection);
        }
        if(error != null) {
            response = formatError(900, error, null);
        } else {
            response = "<smsg></smsg>";
        }
        return response;
    }

    /**
     * Reports the login id, uid, mts and its name, language, and the current and previous access
     * host, address and time of the lookupUser result, writing empty strings for missing access
     * values. A non-empty lang in the info first replaces the user's language, so locale already
     * shows the new value. Without a user, error 123 is returned.
     */
    private String getUserInfoXml(final Properties info) {
        UserContext user = ContentService.lookupUser(server, userName, session);
        String response;
        if (user != null) {
            if (info.containsKey("lang")
                    && info.getProperty("lang") != null
                    && !"".equals(info.getProperty("lang"))) {
                user.language = info.getProperty("lang");
            }
            response = "<smsg" + " userid='" + user.loginId + "'";
            response += " uuid='" + user.userId + "'";
            response += " mts='" + user.getMts() + "'";
            response += " mts_name='" + user.getMtsName() + "'";
            response += " locale='" + user.language + "'";
            response += " accesshost='" + (user.accessHost != null ? user.accessHost : "") + "'";
            response += " accessaddr='" + (user.accessAddr != null ? user.accessAddr : "") + "'";
            response += " accesstime='" + (user.accessTime != null ? user.accessTime : "") + "'";
            response += " lastaccesstime='" + (user.lastAccessTime != null ? user.lastAccessTime : "") + "'";
            response += " lastaccesshost='" + (user.lastAccessHost != null ? user.lastAccessHost : "") + "'";
            response += " lastaccessaddr='" + (user.lastAccessAddr != null ? user.lastAccessAddr : "") + "'";
            response += "/>";
        } else {
            response = ErrorResponse.create(123, server, null, locale, null);
        }
        return response;
    }

    /**
     * Returns the current server time as a 14-digit yyyyMMddHHmmss string inside an item
     * attribute.
     */
    private String getServerTime() {
        String response = "<smsg><item" + " servertime='" + NumberParser.formatNow("yyyyMMddHHmmss") + "'";
        return response + "/></smsg>";
    }

    /**
     * Finds the nearest ancestor whose type is in the semicolon list parenttype. The item's node
     * is split on '@' and read from the last segment down to index 1, skipping empty segments and
     * the item itself, so for R1 with node 'node@W1@F1@R1' and parenttype 'Folder;Workspace', F1
     * is checked before W1. The match is written as full content unless read is F, which gives
     * only its element. No match gives an empty <smsg>, an unknown item null, and an error error
     * 900.
     */
    private String getParentContent(final Connection connection,
                                    final UserContext user,
                                    final Node itemNode) {
        String response = null;
        StringBuilder xml = new StringBuilder();
        try {
            Properties props = XmlDocument.toProperties(itemNode);
            MetaObject mo = findObjectByKey(connection, user, props.getProperty("uid"), true);
            String[] parentTypes = props.getProperty("parenttype").split(";");
            // read is 1 unless the property is exactly F.
            int read = (props.getProperty("read") != null && props.getProperty("read").equals("F")) ? 0 : 1;
            HashMap types = new HashMap();
            for (int i = 0; i < parentTypes.length; i++) {
                // Keys are type codes, so each ancestor's metaType is looked up directly.
                types.put(MetaObject.getTypeCode(parentTypes[i]), parentTypes[i]);
            }
            if (mo != null && mo.node != null) {
                xml.append("<smsg>");
                String[] parents = mo.node.split("@");
                // nearest parent of one of the requested types
                for (int i = parents.length - 1; i > 0; i--) {
                    if ("".equals(parents[i]) || parents[i].equals(mo.uid)) {
                        continue;
                    }
                    MetaObject parent = findObjectByKey(connection, user, parents[i], true);
                    if (parent == null || !types.containsKey(parent.metaType)) {
                        continue;
                    }
                    if (read == 1) {
                        xml.append(getContentItem(connection, user, parent, false, 0));
                    } else {
                        xml.append(parent.toXmlElement(connection, user, this, false));
                    }
                    break;
                }
                xml.append("</smsg>");
                return xml.toString();
            }
        } catch (Exception err) {
            LOG.error("error on get parent content", err);
            response = formatError(900, err.getMessage(), err);
        }
        return response;
    }

    /**
     * Returns the content of each item child of /smsg in request order, writing <item
     * errorcode='300'/> in place of a uid that is not found; non-item children are ignored.
     */
    private String getContentList(final Connection connection,
                                  final UserContext user,
                                  final Node rootNode) {
        StringBuilder xml = new StringBuilder();
        String response;
        try {
            xml.append("<smsg>");
            if (rootNode != null && rootNode.hasChildNodes()) {
                for (int i = 0; i < rootNode.getChildNodes().getLength(); i++) {
                    if ("item".equals(rootNode.getChildNodes().item(i).getNodeName())) {
                        MetaObject mo = findObjectByKey(connection, user,
                                XmlDocument.toProperties(rootNode.getChildNodes().item(i)).getProperty("uid"), true);
                        if (mo != null) {
                            xml.append(getContentItem(connection, user, mo, false, 0));
                        } else {
                            xml.append("<item errorcode='300'/>");
                        }
                    }
                }
            }
            xml.append("</smsg>");
            response = xml.toString();
        } catch (Exception err) {
            LOG.error("error on get multi content", err);
            response = formatError(900, err.getMessage(), err);
        }
        return response;
    }

    /**
     * Resolves address, or uid when address is absent, with no type restriction, and returns its
     * XML, or error 900 when nothing is found or an error occurs.
     */
    private String getNodeContentInfo(final Connection connection,
                                      final UserContext user,
                                      final Properties item) {
        String address = item.getProperty("address");
        if (address == null) {
            address = item.getProperty("uid");
        }
        String response;
        try {
            MetaObject mo = resolveObjectPath(connection, user, address, -1);
            if (mo != null) {
                response = "<smsg>" + mo.toXml(connection, user, this);
                response += "</smsg>";
            } else {
                response = formatError(900, "MetaItem is not exist on server", null);
            }
        } catch (Exception err) {
            LOG.error("error on get node content info", err);
            response = formatError(900, err.getMessage(), err);
        }
        return response;
    }

    /**
     * Lists the igcsm rows with seq 0, newest cdate first. A non-empty stat filters on mstat;
     * non-admin users see only rows whose iuid is their id or whose email is their address. Any
     * error returns error 900.
     */
    private String getEmailStatus(final Connection connection,
                                  final Properties item,
                                  final Properties info,
                                  final UserContext user) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String response;
        try {
            String sql = "SELECT iuid, sid, snder, sndem, email, cdate, mdate, mstat, subj, msgtype FROM igcsm WHERE seq=0";
            String stat = item.getProperty("stat");
            if (stat != null && !stat.equals("")) {
                sql += " AND mstat='" + NumberParser.escape(dbType, stat) + "'";
            }
            if (!user.isAdmin()) {
                sql += " AND (iuid='" + NumberParser.escape(dbType, user.userId)
                        + "' OR email='" + NumberParser.escape(dbType, user.email) + "')";
            }
            pstmt = connection.prepareStatement(sql + " ORDER BY cdate DESC");
            rs = pstmt.executeQuery();
            StringBuilder xml = new StringBuilder();
            xml.append("<smsg>");
            while (rs.next()) {
                xml.append("<mail sid='" + rs.getString("sid") + "'");
                xml.append(" iuid='" + rs.getString("iuid") + "'");
                xml.append(" snder='" + rs.getString("snder") + "'");
                xml.append(" email='" + rs.getString("email") + "'");
                xml.append(" cdate='" + rs.getString("cdate") + "'");
                xml.append(" mdate='" + rs.getString("mdate") + "'");
                xml.append(" mstat='" + rs.getString("mstat") + "'");
                xml.append(" msgtype='" + rs.getString("msgtype") + "'>");
                xml.append("<subject><![CDATA[" + rs.getString("subj") + "]]></subject>");
                xml.append("</mail>");
            }
            xml.append("</smsg>");
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            response = xml.toString();
        } catch (Exception err) {
            response = formatError(900, err.getMessage(), err);
            LOG.error("error on get email status", err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Reads every igcsm row of one sid in seq order. The seq 0 row opens the mail element with its
     * header fields; the cnts values of all rows are joined and passed once to decodeContent,
     * whose result goes into a content element. Non-admin users get the same iuid or email
     * restriction as in getEmailStatus, so a sid they cannot see returns an empty <smsg>.
     */
    private String getMailThread(final Connection connection,
                                 final Properties item,
                                 final Properties info,
                                 final UserContext user) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String response;
        try {
            String sql = "SELECT iuid, sid, seq, snder, sndem, email, cdate, mdate, mstat, subj, msgtype, cnts FROM igcsm WHERE sid=? ";
            if (!user.isAdmin()) {
                sql += " AND (iuid='" + NumberParser.escape(dbType, user.userId)
                        + "' OR email='" + NumberParser.escape(dbType, user.email) + "')";
            }
            pstmt = connection.prepareStatement(sql + " ORDER BY seq ASC");
            pstmt.setString(1, item.getProperty("sid"));
            rs = pstmt.executeQuery();
            StringBuilder xml = new StringBuilder();
            xml.append("<smsg>");
            StringBuilder contents = new StringBuilder();
            boolean opened = false;
            while (rs.next()) {
                if (rs.getInt("seq") == 0) {
                    opened = true;
                    xml.append("<mail sid='" + rs.getString("sid") + "'");
                    xml.append(" iuid='" + rs.getString("iuid") + "'");
                    xml.append(" snder='" + rs.getString("snder") + "'");
                    xml.append(" email='" + rs.getString("email") + "'");
                    xml.append(" cdate='" + rs.getString("cdate") + "'");
                    xml.append(" mdate='" + rs.getString("mdate") + "'");
                    xml.append(" mstat='" + rs.getString("mstat") + "'");
                    xml.append(" msgtype='" + rs.getString("msgtype") + "'>");
                    xml.append("<subject><![CDATA[" + rs.getString("subj") + "]]></subject>");
                }
                contents.append(rs.getString("cnts"));
            }
            if (contents.length() > 0) {
                String content = decodeContent(contents.toString());
                xml.append("<content><![CDATA[" + content + "]]></content>");
            }
            if (opened)
                xml.append("</mail>");
            xml.append("</smsg>");
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            response = xml.toString();
        } catch (Exception err) {
            response = formatError(900, err.getMessage(), err);
            LOG.error("error on get email content", err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Writes as item XML the tables findInsertableTables returns for the item's uid attribute,
     * inside one item element; errors return error 900.
     */
    private String getFileTables(final Connection connection,
                                 final Node itemNode,
                                 final UserContext user) {
        String response;
        try {
            String uid = XmlDocument.getAttribute(itemNode, "uid");
            response = "<smsg><item>";
            List tables = findInsertableTables(connection, user, uid);
            if (tables != null && tables.size() > 0) {
                for (int i = 0; i < tables.size(); i++) {
                    MetaObject mo = (MetaObject) tables.get(i);
                    response += mo.toXml(connection, user, this);
                }
            }
            response += "</item></smsg>";
        } catch (Exception err) {
            LOG.error("Error while decrypt content " + err.getMessage(), err);
            response = ErrorResponse.create(900, server, err.getMessage(), locale, err);
        }
        return response;
    }

    /**
     * Removes an uploaded file's rows from its target table, then its igcfh record. The igcfh row
     * gives the table uid and uname; the table's objinfo file_field attribute names the column
     * holding that name. The schema is the second-to-last segment of the table's full path, so
     * '/db1/sales/orders' gives 'sales' and the delete runs on sales.<table name> in the table's
     * own data source. No data source returns null; errors return error 900.
     */
    private String deleteUploadedFile(final Connection connection,
                                      final Node itemNode,
                                      final UserContext user) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        DataSourceHandle source = null;
        Connection sourceConnection = null;
        try {
            String uid = XmlDocument.getAttribute(itemNode, "uid");
            pstmt = connection.prepareStatement("SELECT igcfh.iuid, igcfh.cname, igcfh.fname, igcfh.uname, igcfh.tuid, igcfh.cdate, igcfh.mdate  FROM igcfh  WHERE igcfh.mts=? AND igcfh.iuid=?");
            pstmt.setString(1, user.getMts());
            pstmt.setString(2, uid);
            rs = pstmt.executeQuery();
            String tableUid = null;
            String uploadName = null;
            if (rs.next()) {
                tableUid = rs.getString("tuid");
                uploadName = rs.getString("uname");
            }
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            MetaObject table = findObjectByKey(connection, user, tableUid, false);
            String tableContent = getContentItem(connection, user, table, true, 3);
            Node objInfo = new XmlDocument(tableContent).selectNode("/smsg/item/objinfo");
            String fileField = null;
            if (objInfo != null) {
                fileField = XmlDocument.getAttribute(objInfo, "file_field");
            }
            source = table != null ? DataSourceHandle.open(server, loadConnection(connection, user, table)) : null;
            if (source == null) {
                return null;
            }
            sourceConnection = source.openConnection(null);
            String storagePath = buildFullPath(connection, user, table);
            String parentPath = storagePath.substring(0, storagePath.lastIndexOf("/"));
            String schema = parentPath.substring(parentPath.lastIndexOf("/") + 1);
            pstmt = sourceConnection.prepareStatement("DELETE FROM " + schema + "." + table.contentName + " WHERE " + fileField + "=?");
            pstmt.setString(1, uploadName);
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
            // The igcfh record is deleted only after the table rows, so a failure there leaves the
            // record in place.
            pstmt = connection.prepareStatement("DELETE FROM igcfh WHERE igcfh.mts=? AND igcfh.iuid=?");
            pstmt.setString(1, user.getMts());
            pstmt.setString(2, uid);
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
            return "<smsg></smsg>";
        } catch (Exception err) {
            LOG.error("Error while decrypt content " + err.getMessage(), err);
            return ErrorResponse.create(900, server, err.getMessage(), locale, err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
            }
            // The source connection is released with its data source in every case once the source
            // was opened.
            if (source != null) {
                server.dbManager.releaseSourceConnection(source, sourceConnection, true);
            }
        }
    }

    /**
     * Lists igcfh rows with pstatus 1 for the user's mts, optionally only for one table uid,
     * newest mdate first, with the table's cname and the user from muid. cdate and mdate are
     * written raw and also formatted with the user's time zone and date format, which reads them
     * as long values.
     */
    private String listUploadedFiles(final Connection connection,
                                     final Node itemNode,
                                     final UserContext user) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String response;
        try {
            String uid = XmlDocument.getAttribute(itemNode, "uid");
            StringBuilder xml = new StringBuilder();
            String sql = "SELECT igcfh.iuid, igcfh.fname, igcfh.tuid, igcms.cname, igcusers.userid, igcusers.uname, igcfh.cdate, igcfh.mdate  FROM igcfh  INNER JOIN igcms ON igcfh.tuid=igcms.iuid AND igcfh.mts=igcms.mts  LEFT OUTER JOIN igcusers ON igcusers.iuid=igcfh.muid WHERE igcfh.mts=?";
            // The tuid condition is added and bound under the same test, so the placeholder count
            // matches the bound values.
            if (uid != null && !uid.equals("")) {
                sql += " AND igcfh.tuid=? ";
            }
            sql += " AND igcfh.pstatus=1 ";
            pstmt = connection.prepareStatement(sql + " ORDER BY igcfh.mdate DESC");
            pstmt.setString(1, user.getMts());
            if (uid != null && !uid.equals("")) {
                pstmt.setString(2, uid);
            }
            rs = pstmt.executeQuery();
            xml.append("<smsg><item");
            if (uid != null && !uid.equals("")) {
                xml.append(" uid='" + uid + "'>");
            } else {
                xml.append(">");
            }
            while (rs.next()) {
                String row = "<item uid='" + rs.getString("iuid") + "' tuid='" + rs.getString("tuid")
                        + "' userid='" + rs.getString("userid") + "' cdate='" + rs.getString("cdate")
                        + "' mdate='" + rs.getString("mdate") + "'>";
                String createdDate = NumberParser.formatUserDate(user.timeZone, rs.getLong("cdate"), user.dateFormat);
                String modifiedDate = NumberParser.formatUserDate(user.timeZone, rs.getLong("mdate"), user.dateFormat);
                row += "<cname><![CDATA[" + rs.getString("cname") + "]]></cname>";
                row += "<uname><![CDATA[" + rs.getString("uname") + "]]></uname>";
                row += "<fname><![CDATA[" + rs.getString("fname") + "]]></fname>";
                row += "<cdate_user><![CDATA[" + createdDate + "]]></cdate_user>";
                row += "<mdate_user><![CDATA[" + modifiedDate + "]]></mdate_user>";
                xml.append(row + "</item>");
            }
            xml.append("</item></smsg>");
            response = xml.toString();
        } catch (Exception err) {
            LOG.error("Error while decrypt content " + err.getMessage(), err);
            response = ErrorResponse.create(900, server, err.getMessage(), locale, err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Decodes the slink child text with NumberParser.decodeText and returns its '|'-separated
     * parts as opt_0, opt_1 and so on, so 'A|B|C' gives three options. String.split drops trailing
     * empty parts, so 'A|B|' gives two. Without slink text the reply is null.
     */
    private String getSlinkOptions(final Connection connection,
                                   final Node itemNode,
                                   final UserContext user) {
        String slink = XmlDocument.getChildText(itemNode, "slink");
        String response = null;
        if (slink != null && !slink.equals("")) {
            try {
                String options = "<smsg><item>";
                String[] values = NumberParser.decodeText(slink).split("\\|");
                for (int i = 0; i < values.length; i++) {
                    options += "<opt_" + i + "><![CDATA[" + values[i] + "]]></opt_" + i + ">";
                }
                response = options + "</item></smsg>";
            } catch (Exception err) {
                LOG.error("Error while decrypt content " + err.getMessage(), err);
                response = ErrorResponse.create(900, server, err.getMessage(), locale, err);
            }
        }
        return response;
    }

    /**
     * Turns uploaded files into stored items of type code 86 under the info buid. Each child's uid
     * locates the file appRoot/upload/<uid> and its igclimp row, whose lname gives the file name;
     * the file is read whole, encoded with NumberParser.encodeBase64 into the item content and
     * deleted once saved. An ouid that resolves supplies the item uid; otherwise a new uid is
     * made. Processing stops at the first failing item, whose error becomes the reply, while items
     * saved before it stay saved.
     */
    private String importUploadedFiles(final Connection connection,
                                       final UserContext user,
                                       final Properties info,
                                       final XmlDocument document) throws Exception {
        Node rootNode = document.selectNode("/smsg");
        String response = "<smsg>";
        int failed = 0;
        if (rootNode != null) {
            List items = XmlDocument.getChildElements(rootNode);
            String parentUid = info.getProperty("buid");
            for (int i = 0; i < items.size(); i++) {
                Properties props = XmlDocument.toProperties((Node) items.get(i));
                String uploadUid = props.getProperty("uid");
                String name = props.getProperty("name");
                String objectUid = props.getProperty("ouid");
                String uploadPath = server.appRoot + "/upload/" + uploadUid;
                File file = new File(uploadPath);
                PreparedStatement pstmt = null;
                ResultSet rs = null;
                String fileName = null;
                try {
                    pstmt = connection.prepareStatement("SELECT lname, fext FROM igclimp WHERE luid=?");
                    pstmt.setString(1, uploadUid);
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        fileName = rs.getString("lname");
                        // A stored name beginning with {ENC} is decoded from the text after that
                        // prefix with NumberParser.decodeBase64, and the bytes become text in the
                        // platform default charset.
                        if (fileName.startsWith("{ENC}")) {
                            fileName = fileName.substring("{ENC}".length());
                            byte[] decoded = NumberParser.decodeBase64(fileName);
                            fileName = new String(decoded);
                        }
                    }
                    rs.close();
                    rs = null;
                    pstmt.close();
                    pstmt = null;
                } catch (Exception err) {
                    failed = 1;
                    LOG.error("Error while get file information(" + fileName + ")", err);
                    response = formatError(900, err.getMessage(), err);
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        rs = null;
                        if (pstmt != null) {
                            pstmt.close();
                        }
                        pstmt = null;
                    } catch (Exception e) {
                    }
                }
                // isInsideFolder keeps an upload uid such as '../config/x' from reaching outside
                // the upload directory; a missing or unreadable file sets failed and ends the
                // loop.
                if (isInsideFolder(server.appRoot + "/upload", file)
                        && file.exists() && file.isFile() && file.canRead()) {
                    LOG.info(">> file reading start");
                    FileInputStream fileInputStream = new FileInputStream(file);
                    DataInputStream dataInputStream = new DataInputStream(fileInputStream);
                    // The buffer length is file.length() cast to int, and readFully fills exactly
                    // that many bytes.
                    byte[] data = new byte[(int) file.length()];
                    dataInputStream.readFully(data);
                    dataInputStream.close();
                    fileInputStream.close();
                    String encoded = NumberParser.encodeBase64(data);
                    String itemUid = null;
                    if (objectUid != null && !"".equals(objectUid)) {
                        MetaObject mo = findObjectByKey(connection, user, objectUid, false);
                        if (mo != null) {
                            itemUid = mo.uid;
                        }
                    }
                    if (itemUid == null) {
                        itemUid = NumberParser.newId();
                    }
                    // fileName is passed as both description and memo, and the content holds the
                    // encoded bytes in a CDATA section.
                    saveItem(connection, user, itemUid, parentUid, 86, name, fileName,
                            "<smsg><item><content><![CDATA[" + encoded + "]]></content></item></smsg>", fileName, 0, true, user.userId,
                            user.userId);
                    response += "<item uid='" + itemUid + "' name='" + name + "' type='" + MetaObject.getTypeName(86) + "'/>";
                    // The upload file is deleted only after saveItem has returned.
                    FileUtil.deleteFile(uploadPath);
                } else {
                    response = ErrorResponse.create(900, server, "File cannot be readable or not exists on server", locale, null);
                    failed = 1;
                }
                if (failed == 1) {
                    break;
                }
            }
        }
        if (failed == 0) {
            response += "</smsg>";
        }
        return response;
    }

    /**
     * Returns, inside one <smsg>, what getRecentItemContent builds for the uid of each child of
     * the given node, in child order.
     */
    private String getRecentContent(final Connection connection,
                                    final Node rootNode) {
        String response;
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<smsg>");
            if (rootNode.hasChildNodes()) {
                NodeList children = rootNode.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    xml.append(getRecentItemContent(connection, XmlDocument.toProperties(children.item(i)).getProperty("uid")));
                }
            }
            xml.append("</smsg>");
            response = xml.toString();
        } catch (Exception err) {
            LOG.error("error on get recent content", err);
            response = formatError(900, err.getMessage(), err);
        }
        return response;
    }

    /**
     * Searches igcms rows with pstatus 1 in the current mts by type codes, name, date range, exact
     * type and parent, using the same three role variants as searchWorkspaceItems. Each row
     * becomes a MetaObject written as XML, newest mdate first; any error returns error 900.
     */
    private String searchContent(final Connection connection,
                                 final UserContext user,
                                 final Properties info) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String response;
        try {
            StringBuilder xml = new StringBuilder();
            String typeList = info.getProperty("typelist");
            String types = typeList != null && !typeList.equals("") ? typeList : null;
            // Default type filter, replaced when typelist or metatypes is given.
            String mct = " AND igcms.mctype IN (0, 1, 2, 3, 12, 14, 15, 7) ";
            String typeMode = info.getProperty("typemode");
            // typemode 1 maps every typelist name with MetaObject.getTypeCode.
            if (typeMode != null && typeMode.equals("1")) {
                DelimitedTextReader tokens = new DelimitedTextReader(types, ";");
                String clause = " AND igcms.mctype IN (";
                boolean first = true;
                while (tokens.hasMoreTokens()) {
                    String typeName = tokens.nextToken();
                    String typeCode = Integer.toString(MetaObject.getTypeCode(typeName));
                    if (!first) {
                        clause += ", ";
                    }
                    clause += typeCode;
                    first = false;
                }
                mct = clause + ") ";
            } else if (types != null) {
                DelimitedTextReader tokens = new DelimitedTextReader(types, ";");
                String clause = " AND igcms.mctype IN (";
                boolean first = true;
                while (tokens.hasMoreTokens()) {
                    String typeName = tokens.nextToken();
                    String typeCodes = null;
                    if (typeName.equals("Workspace")) {
                        typeCodes = Integer.toString(0);
                    } else if (typeName.equals("Folder")) {
                        typeCodes = Integer.toString(1);
                    } else if (typeName.equals("Cube")) {
                        typeCodes = "7,15,3";
                    } else if (typeName.equals("Report")) {
                        typeCodes = Integer.toString(12);
                    } else if (typeName.equals("Dashboard")) {
                        typeCodes = Integer.toString(14);
                    } else if (typeName.equals("Dimension")) {
                        typeCodes = "11,22";
                    } else if (typeName.equals("Measure")) {
                        typeCodes = "17,23";
                    }
                    if (typeCodes != null) {
                        if (!first) {
                            clause += ", ";
                        }
                        clause += typeCodes;
                        first = false;
                    }
                }
                mct = clause + ") ";
            }
            // metatypes, when present, replaces whichever filter was built above and keeps only
            // codes above 0.
            String metaTypeList = info.getProperty("metatypes");
            String metaTypes = metaTypeList != null && !metaTypeList.equals("") ? metaTypeList : null;
            if (metaTypes != null) {
                DelimitedTextReader tokens = new DelimitedTextReader(metaTypes, ";");
                String clause = " AND igcms.mctype IN (";
                boolean first = true;
                while (tokens.hasMoreTokens()) {
                    int typeCode = MetaObject.getTypeCode(tokens.nextToken());
                    if (typeCode > 0) {
                        if (!first) {
                            clause += ", ";
                        }
                        clause += Integer.toString(typeCode);
                        first = false;
                    }
                }
                mct = clause + ") ";
            }
            // name is escaped for the database type and matched, upper-cased, anywhere in cname or
            // description.
            String name = NumberParser.escape(dbType, info.getProperty("name"));
            String pid = info.getProperty("pid");
            MetaObject parent = null;
            if (pid != null && !pid.equals("")) {
                parent = findObjectByKey(connection, user, pid, true);
            }
            String sql;
            if (user.isAdmin()) {
                sql = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) + " WHERE pstatus=1 AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "' ";
                sql += mct;
                if (name != null) {
                    sql += " AND (UPPER(igcms.cname) LIKE '%" + name.toUpperCase()
                            + "%' OR UPPER(igcms.description) LIKE '%" + name.toUpperCase() + "%') ";
                }
                // Both dates are needed and are parsed as longs, so a non-numeric value makes the
                // search return error 900.
                if (info.getProperty("fromdate") != null && info.getProperty("todate") != null) {
                    sql += " AND (igcms.mdate >= " + Long.parseLong(info.getProperty("fromdate").trim())
                            + " AND igcms.mdate <=" + Long.parseLong(info.getProperty("todate").trim()) + ") ";
                }
                if (info.getProperty("type") != null) {
                    sql += " AND igcms.mctype='" + MetaObject.getTypeCode(info.getProperty("type")) + "' ";
                }
                // A parent found by pid limits results to rows whose node starts with the parent's
                // node.
                if (parent != null) {
                    sql += " AND igcms.node like '" + NumberParser.escape(dbType, parent.node) + "%' ";
                }
                sql += "ORDER BY igcms.mdate DESC";
            } else if (user.hasRole("LocalAdmin")) {
                sql = SqlQueries.getQuery(SqlQueries.MS_COLUMNS_AUTH) + " FROM (" + SqlQueries.getQuery(SqlQueries.MS_AGG_AUTH) + " (";
                sql += SqlQueries.getQuery(SqlQueries.AUTH_JOIN_COLUMNS) + " WHERE  igcms.pstatus=1 AND igcms.mts='"
                        + NumberParser.escape(dbType, context.getMts()) + "' AND  igcuserduty.iuid='"
                        + NumberParser.escape(dbType, user.userId) + "'";
                sql += mct;
                if (name != null) {
                    sql += " AND (UPPER(igcms.cname) LIKE '%" + name.toUpperCase()
                            + "%' OR UPPER(igcms.description) LIKE '%" + name.toUpperCase() + "%') ";
                }
                if (info.getProperty("fromdate") != null && info.getProperty("todate") != null) {
                    sql += " AND (igcms.mdate >= " + Long.parseLong(info.getProperty("fromdate").trim())
                            + " AND igcms.mdate <=" + Long.parseLong(info.getProperty("todate").trim()) + ") ";
                }
                if (info.getProperty("type") != null) {
                    sql += " AND igcms.mctype='" + MetaObject.getTypeCode(info.getProperty("type")) + "' ";
                }
                if (parent != null) {
                    sql += " AND igcms.node like '" + NumberParser.escape(dbType, parent.node) + "%' ";
                }
                // The LocalAdmin union repeats every filter in both halves, so a change to one
                // filter must be made in both.
                sql += " UNION " + SqlQueries.getQuery(SqlQueries.AUTH_DUTY_JOIN) + " WHERE igcms.pstatus=1 AND igcms.mts='"
                        + NumberParser.escape(dbType, context.getMts()) + "' AND igcduty.node LIKE '"
                        + NumberParser.escape(dbType, user.dutyNode) + "%'";
                sql += mct;
                if (name != null) {
                    sql += " AND (UPPER(igcms.cname) LIKE '%" + name.toUpperCase()
                            + "%' OR UPPER(igcms.description) LIKE '%" + name.toUpperCase() + "%') ";
                }
                if (info.getProperty("fromdate") != null && info.getProperty("todate") != null) {
                    sql += " AND (igcms.mdate >= " + Long.parseLong(info.getProperty("fromdate").trim())
                            + " AND igcms.mdate <=" + Long.parseLong(info.getProperty("todate").trim()) + ") ";
                }
                if (info.getProperty("type") != null) {
                    sql += " AND igcms.mctype='" + MetaObject.getTypeCode(info.getProperty("type")) + "' ";
                }
                if (parent != null) {
                    sql += " AND igcms.node like '" + NumberParser.escape(dbType, parent.node) + "%' ";
                }
                // Only the LocalAdmin variant drops type codes 0 and 1 in its outer query.
                sql += ") TB1 WHERE mctype != 0 AND mctype != 1 GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo ) TB02  ORDER BY mdate DESC";
            } else {
                sql = SqlQueries.getQuery(SqlQueries.MS_COLUMNS_AUTH) + " FROM (" + SqlQueries.getQuery(SqlQueries.AUTH_SUM) + " WHERE igcms.pstatus=1 AND igcms.mts='" + NumberParser.escape(dbType, context.getMts())
                        + "' AND igcuserduty.iuid='" + NumberParser.escape(dbType, user.userId) + "'";
                sql += mct;
                if (name != null) {
                    sql += " AND (UPPER(igcms.cname) LIKE '%" + name.toUpperCase()
                            + "%' OR UPPER(igcms.description) LIKE '%" + name.toUpperCase() + "%') ";
                }
                if (info.getProperty("fromdate") != null && info.getProperty("todate") != null) {
                    sql += " AND (igcms.mdate >= " + Long.parseLong(info.getProperty("fromdate").trim())
                            + " AND igcms.mdate <=" + Long.parseLong(info.getProperty("todate").trim()) + ") ";
                }
                if (info.getProperty("type") != null) {
                    sql += " AND igcms.mctype='" + MetaObject.getTypeCode(info.getProperty("type")) + "' ";
                }
                if (parent != null) {
                    sql += " AND igcms.node like '" + NumberParser.escape(dbType, parent.node) + "%' ";
                }
                sql += " GROUP BY " + SqlQueries.getQuery(SqlQueries.MS_COLUMNS_PLAIN) + ") TB01 ";
                sql += "ORDER BY mdate DESC";
            }
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            xml.append("<smsg><result>");
            while (rs.next()) {
                xml.append(new MetaObject(user, locale, rs, true).toXml(connection, user, this));
            }
            xml.append("</result></smsg>");
            response = xml.toString();
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
        } catch (Exception err) {
            LOG.error("error on get search content", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Adds the item as an F entry, then returns the refreshed F list; null info is passed because
     * the listing mode of getFavoritesContent does not read it.
     */
    private String addToFavorites(final Connection connection,
                                  final UserContext user,
                                  final String uid) {
        String response;
        try {
            addFavorite(connection, findObjectByKey(connection, user, uid, true), "F");
            response = getFavoritesContent(connection, "F", false, null);
        } catch (Exception err) {
            LOG.error("error on add faborite content", err);
            response = formatError(900, err.getMessage(), err);
        }
        return response;
    }

    /**
     * Recovers each child uid separately and reports success='T' or 'F' per uid in request order.
     */
    private String recoverTrashBin(final Connection connection,
                                   final Node rootNode) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UserContext user = ContentService.lookupUser(server, userName, session);
        String response;
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<smsg>");
            if (rootNode.hasChildNodes()) {
                NodeList children = rootNode.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    String uid = XmlDocument.toProperties(children.item(i)).getProperty("uid");
                    if (!recoverTrashItem(connection, user, uid)) {
                        xml.append("<item uid='" + uid + "' success='F'/>");
                    } else {
                        xml.append("<item uid='" + uid + "' success='T'/>");
                    }
                }
            }
            xml.append("</smsg>");
            response = xml.toString();
        } catch (Exception err) {
            LOG.error("error on remove trash bin", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
                LOG.error("Error while release resources", e);
            }
        }
        return response;
    }

    /**
     * Restores a uid that has an igcms row with pstatus 3, together with every path segment that
     * also has pstatus 3. Each '@' segment other than an empty one or the literal 'node' is set
     * back to pstatus 1 and its igctrashbin row deleted, so for 'node@W1@F1@R1' W1, F1 and R1 are
     * each restored if they have pstatus 3. Rows below R1 are not touched. Returns false when the
     * uid has no such row or any step throws.
     */
    private boolean recoverTrashItem(final Connection connection,
                                     final UserContext user,
                                     final String uid) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean recovered = false;
        try {
            pstmt = connection.prepareStatement("SELECT node FROM igcms WHERE iuid='" + NumberParser.escape(dbType, uid)
                    + "' AND pstatus=3 AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'");
            rs = pstmt.executeQuery();
            if (rs.next()) {
                String node = rs.getString("node");
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
                // restore every item on the path of the recovered content
                StringTokenizer tokenizer = new StringTokenizer(node, "@");
                while (tokenizer.hasMoreTokens()) {
                    String pathUid = tokenizer.nextToken();
                    if (pathUid != null && !pathUid.equals("node") && !"".equals(pathUid)) {
                        pstmt = connection.prepareStatement("UPDATE igcms SET pstatus=1 WHERE iuid='"
                                + NumberParser.escape(dbType, pathUid) + "' AND pstatus=3 AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'");
                        pstmt.executeUpdate();
                        pstmt.close();
                        pstmt = null;
                        pstmt = connection.prepareStatement("DELETE FROM igctrashbin WHERE pid='"
                                + NumberParser.escape(dbType, pathUid) + "' AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'");
                        pstmt.executeUpdate();
                        pstmt.close();
                        pstmt = null;
                    }
                }
                recovered = true;
            }
        } catch (Exception err) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
                LOG.error("Error while release resource", e);
            }
        }
        return recovered;
    }

    /**
     * Deletes each child uid's subtree for good and reports success='T' or 'F' per uid in request
     * order.
     */
    private String removeTrashBin(final Connection connection,
                                  final Node rootNode) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UserContext user = ContentService.lookupUser(server, userName, session);
        String response;
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<smsg>");
            if (rootNode.hasChildNodes()) {
                NodeList children = rootNode.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    String uid = XmlDocument.toProperties(children.item(i)).getProperty("uid");
                    if (!removeTrashItem(connection, user, uid)) {
                        xml.append("<item uid='" + uid + "' success='F'/>");
                    } else {
                        xml.append("<item uid='" + uid + "' success='T'/>");
                    }
                }
            }
            xml.append("</smsg>");
            response = xml.toString();
        } catch (Exception err) {
            LOG.error("error on remove trash bin", err);
            response = formatError(900, err.getMessage(), err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
            } catch (Exception e) {
                LOG.error("Error while release resources", e);
            }
        }
        return response;
    }

    /**
     * Deletes a uid's pstatus 3 row and every pstatus 3 row whose node starts with its node,
     * together with their igctrashbin rows. The uids are collected and the select closed before
     * deleting; the deletes keep the pstatus 3 and mts conditions. Returns false when the uid has
     * no pstatus 3 row or an error occurs.
     */
    private boolean removeTrashItem(final Connection connection,
                                    final UserContext user,
                                    final String uid) {
        PreparedStatement pstmt = null;
        PreparedStatement trashStatement = null;
        ResultSet rs = null;
        boolean removed = false;
        try {
            pstmt = connection.prepareStatement("SELECT node FROM igcms WHERE iuid='" + NumberParser.escape(dbType, uid)
                    + "' AND pstatus=3 AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'");
            rs = pstmt.executeQuery();
            if (rs.next()) {
                String node = rs.getString("node");
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
                pstmt = connection.prepareStatement("SELECT iuid FROM igcms WHERE node LIKE '"
                        + NumberParser.escape(dbType, node) + "%' AND pstatus=3 AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'");
                rs = pstmt.executeQuery();
                List uids = new ArrayList();
                while (rs.next()) {
                    uids.add(rs.getString("iuid"));
                }
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
                String deleteItemSql = "DELETE FROM igcms WHERE iuid=? AND pstatus=3 AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'";
                String deleteTrashSql = "DELETE FROM igctrashbin WHERE pid=? AND mts='" + NumberParser.escape(dbType, context.getMts()) + "'";
                pstmt = connection.prepareStatement(deleteItemSql);
                trashStatement = connection.prepareStatement(deleteTrashSql);
                for (int i = 0; i < uids.size(); i++) {
                    String itemUid = (String) uids.get(i);
                    pstmt.setString(1, itemUid);
                    pstmt.executeUpdate();
                    trashStatement.setString(1, itemUid);
                    trashStatement.executeUpdate();
                }
                removed = true;
            }
        } catch (Exception err) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (pstmt != null) {
                    pstmt.close();
                }
                pstmt = null;
                if (trashStatement != null) {
                    trashStatement.close();
                }
                trashStatement = null;
            } catch (Exception e) {
                LOG.error("Error while release resource", e);
            }
        }
        return removed;
    }

    /**
     * Lists igcms rows with pstatus 3 in the current mts that have an igctrashbin row owned by the
     * session user, newest trash-bin mdate first. The trash-bin mdate replaces the item's, and
     * writable and c_manage are T for every row.
     */
    private String getTrashbinContent(final Connection connection) {
        String response = "";
        PreparedStatement  pstmt=null;
        ResultSet  rs=null;

        UserContext user = ContentService.lookupUser(server, userName, session);

        try
        {
            String sql = null;

            StringBuilder xml = new StringBuilder();
            xml.append("<smsg><item name='Trashbin'");
            xml.append(" type='trashbin'");
            xml.append(">");
            sql = "SELECT igcms.pid AS pid, igcms.iuid AS iuid,  igcms.mctype AS mctype,"
                    + "  igcms.cname,  igctrashbin.mdate AS mdate, 'T' AS writable, 'T' AS c_manage, "
                    + " igcms.node AS node, igcms.memo AS memo, igcms.description AS description,"
                    + " igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise AS mrevise, igcms.objinfo AS objinfo "
                    + " FROM igcms "
                    + " INNER JOIN igctrashbin ON igcms.iuid=igctrashbin.pid "
                    + " WHERE pstatus=3 AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                    + " AND igctrashbin.iuid='" + NumberParser.escape(dbType, user.userId ) + "'"
                    + " ORDER BY igctrashbin.mdate DESC";
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();

            while(rs.next())
            {
                MetaObject currentObject = new MetaObject(user,locale, rs, true);
                xml.append(currentObject.toXml(connection, user, this));
            }
            xml.append("</item></smsg>");
            response = xml.toString();
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

        } catch(Exception err)
        {
            LOG.error("error on get trashbin content", err);
            response = formatError(900, err.getMessage(), err);
        } finally
        {
            try
            {
                if(rs!=null)rs.close();
                rs=null;
            }catch(Exception wxe){}
            try
            {
                if(pstmt!=null)pstmt.close();
                pstmt=null;
            }catch(Exception wxe){}
        }
        return response;
    }

    /**
     * With register, adds the object named by info uid as a faType entry and returns an empty
     * <smsg>; an empty uid or unknown object adds nothing. Otherwise lists the user's entries of
     * faType for igcms rows with pstatus 1 in the current mts whose type is not in
     * MetaObject.getDefaultTypeIds(), newest first, with the same three role variants as
     * searchContent. Each row's fatype is set on its object before it is written.
     */
    private String getFavoritesContent(final Connection connection,
                                       final String faType,
                                       final boolean register,
                                       final Properties info) {
        String response = "";
        PreparedStatement  pstmt=null;
        ResultSet  rs=null;
        UserContext user = ContentService.lookupUser(server, userName, session);

        try
        {
            String sql = null;

            StringBuilder xml = new StringBuilder();
            String sfaType = null;
            xml.append("<smsg>");
            if(register == true) {
                //load meta object identifier
                String uid = info.getProperty("uid");
                if(uid != null &&
                   uid.equals("") == false) {
                    MetaObject mo = findObjectByKey(connection, user, uid, true);
                    if(mo != null) {
                        addFavorite(connection, mo, faType);
                    }
                }

                xml.append("</smsg>");
                response = xml.toString();
            } else {
                sfaType= "igcfab.fatype='" + NumberParser.escape(dbType, faType) + "'";
                // B combines the H and F types in one listing.
                if(faType.equals("B") == true) {
                    sfaType= "igcfab.fatype IN ('H', 'F')";
                }
                if(user.isAdmin() ) { //must be admin user
                    sql = SqlQueries.getQuery(SqlQueries.FAB_JOIN) + " WHERE igcfab.iuid='" + NumberParser.escape(dbType, user.userId) + "'"
                            + " AND igcfab.mts='" + NumberParser.escape(dbType, context.getMts()) + "' "
                            + " AND igcms.pstatus=1 AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "' AND " + sfaType + " AND igcms.mctype NOT IN (" + MetaObject.getDefaultTypeIds() + ") "
                            + "ORDER BY igcfab.mdate DESC";
                    pstmt = connection.prepareStatement(sql);
                } else if( user.hasRole("LocalAdmin")) {
                    sql = SqlQueries.getQuery(SqlQueries.FAB_SUBQUERY) + SqlQueries.getQuery(SqlQueries.FAB_SUM_SUBQUERY)
                        + SqlQueries.getQuery(SqlQueries.FAB_AUTH_JOIN) + " WHERE igcfab.iuid='" + NumberParser.escape(dbType, user.userId) + "'"
                        + " AND igcfab.mts='" + NumberParser.escape(dbType, context.getMts()) + "' AND " + sfaType
                        + " AND "
                        + " igcms.pstatus=1 AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                        + " AND  igcms.mctype NOT IN (" + MetaObject.getDefaultTypeIds() + ")"
                        + " AND  igcuserduty.iuid='" + NumberParser.escape(dbType, user.userId ) + "'"
                        + " UNION" + SqlQueries.getQuery(SqlQueries.FAB_DUTY_JOIN) + " WHERE igcfab.iuid='" + NumberParser.escape(dbType, user.userId) + "'"
                        + " AND igcfab.mts='" + NumberParser.escape(dbType, context.getMts()) + "' AND " + sfaType
                        + "  AND igcms.mctype NOT IN (" + MetaObject.getDefaultTypeIds() + ") "
                        + " AND igcms.pstatus=1 AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                        + " AND igcduty.node LIKE '" + NumberParser.escape(dbType, user.dutyNode ) + "%'";
                    sql +=  ") TB1 "
                            + " GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo , fatype)"
                            + " TB2  ORDER BY mdate DESC";
                    pstmt=connection.prepareStatement(sql);
                } else {
                    sql = SqlQueries.getQuery(SqlQueries.FAB_SUBQUERY) + SqlQueries.getQuery(SqlQueries.FAB_SUM_SUBQUERY) + SqlQueries.getQuery(SqlQueries.FAB_AUTH_JOIN)
                        + " WHERE  igcfab.iuid=? AND igcfab.mts=? AND " + sfaType
                        + "  AND igcms.pstatus=1 AND igcms.mts=? AND igcuserduty.iuid=? "
                        + " AND igcms.mctype NOT IN (" + MetaObject.getDefaultTypeIds() + ")"
                        + " )"
                        + " TB01 "
                        + " GROUP BY "
                        + "iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo "
                        + ", fatype) TB02  ORDER BY mdate DESC";

                    // Parameters bind in placeholder order: the igcfab owner, the igcfab mts, the
                    // igcms mts and the igcuserduty owner.
                    int idx=1;
                    pstmt= connection.prepareStatement(sql);
                    pstmt.setString(idx++, user.userId);
                    pstmt.setString(idx++, context.getMts());
                    pstmt.setString(idx++, context.getMts());
                    pstmt.setString(idx++, user.userId);
                }
                rs = pstmt.executeQuery();

                while(rs.next())
                {
                    MetaObject currentObject = new MetaObject(user,locale, rs, true);
                    // sfaType is reused to hold each row's own fatype.
                    sfaType = rs.getString("fatype");
                    currentObject.setFaType(sfaType);
                    xml.append(currentObject.toXml(connection, user, this));
                }
                xml.append("</smsg>");
                response = xml.toString();
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
            }
        } catch(Exception err)
        {
            LOG.error("error on get faborites content", err);
            response = formatError(900, err.getMessage(), err);
        } finally
        {
            try
            {
                if(rs!=null)rs.close();
                rs=null;
                if(pstmt!=null)pstmt.close();
                pstmt=null;
            }catch(Exception wxe){}
        }
        return response;
    }

   /**
    * Searches recent items below the given content
    * @param connection
    * @param uid
    * @return
    */
    private String getRecentItemContent(final Connection connection,
                                                    final String uid) {
        // Returns an item element for the uid with its name, type name and nodepath, holding every
        // igcms row with pstatus 1 below its node except type codes 0 and 1 and the codes in the
        // NOT IN list, newest first. Rows whose node equals the base path are left out. An unknown
        // uid, or an error, returns an empty string.
        String response = "";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        UserContext user = ContentService.lookupUser(server, userName, session);
        try {
            String sql = null;
            sql = "SELECT cname, node, mctype FROM igcms WHERE iuid='" + NumberParser.escape(dbType, uid) + "'"
                    + " AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'";
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            StringBuilder xml = new StringBuilder();
            String basePath = null;
            if (rs.next()) {
                basePath = rs.getString("node");
                // The nodepath attribute is resolveContentPath's result for the stored node.
                String decodedpath = resolveContentPath(basePath, false);

                xml.append("<item");
                xml.append(" uid='" + uid + "'");
                xml.append(" name='" + rs.getString("cname") + "'");
                xml.append(" type='" + MetaObject.getTypeName(rs.getInt("mctype")) + "'");
                xml.append(" nodepath='" + decodedpath + "'");
                xml.append(">");

                if (user.isAdmin()) { //must be admin user
                    sql = SqlQueries.getQuery(SqlQueries.MS_WITH_AUTH_PREFIX) + " WHERE  igcms.node LIKE '"
                        + NumberParser.escape(dbType, basePath)
                        + "%' AND pstatus=1 AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                        + " AND  igcms.mctype != " + 0
                        + " AND igcms.mctype != " + 1
                        + " AND igcms.mctype NOT IN ("
                        + 11 + " , "
                        + 17 + " , "
                        + 20 + " , "
                        + 23 + " , "
                        + 22 + " , "
                        + 60
                        + ")"
                        + " ORDER BY igcms.mdate DESC";
                } else if (user.hasRole("LocalAdmin")) {
                    sql = SqlQueries.getQuery(SqlQueries.MS_COLUMNS_AUTH) + " FROM (" + SqlQueries.getQuery(SqlQueries.MS_AGG_AUTH) + " (";
                    sql += SqlQueries.getQuery(SqlQueries.AUTH_JOIN_COLUMNS)
                            + " WHERE igcms.node LIKE '" + NumberParser.escape(dbType, basePath)
                            + "%' AND igcms.pstatus=1"
                            + " AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                            + " AND  igcuserduty.iuid='" + NumberParser.escape(dbType, user.userId ) + "'"
                            + " UNION " + SqlQueries.getQuery(SqlQueries.AUTH_DUTY_JOIN)
                            + " WHERE igcms.node LIKE '" + NumberParser.escape(dbType, basePath) + "%' AND igcms.pstatus=1"
                            + " AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                            + " AND igcduty.node LIKE '" + NumberParser.escape(dbType, user.dutyNode) + "%'";
                    sql += ") TB1 WHERE mctype != 0 AND mctype != 1 AND mctype NOT IN (11 , 17 , 20 , 23 , 22 , 60)"
                        + " GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo )"
                        + " TB2  ORDER BY mdate DESC";
                } else {
                    sql = SqlQueries.getQuery(SqlQueries.MS_COLUMNS_AUTH) + " FROM (" + SqlQueries.getQuery(SqlQueries.AUTH_SUM)
                            + " WHERE igcms.node LIKE '" + NumberParser.escape(dbType, basePath) + "%'"
                            + " AND igcms.mts='" + NumberParser.escape(dbType, context.getMts()) + "'"
                            + " AND igcms.pstatus=1 AND igcuserduty.iuid='" + NumberParser.escape(dbType, user.userId ) + "'"
                            + " AND igcms.mctype != " + 0
                            + " AND igcms.mctype != " + 1
                            + " AND igcms.mctype NOT IN ("
                            + 11 + " ,"
                            + 17 + " , "
                            + 20 + " , "
                            + 23 + " , "
                            + 22 + " , "
                            + 60
                            + ")";
                    sql += " GROUP BY " + SqlQueries.getQuery(SqlQueries.MS_COLUMNS_PLAIN);
                    sql += ") TB01   ORDER BY mdate DESC";
                }
                // The first statement is closed before its variables are reused for the second
                // query, so it is not left open.
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;

                pstmt = connection.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    MetaObject currentObject = new MetaObject(user, locale, rs, true);
                    // The LIKE prefix also matches the base row itself, which this test skips.
                    if(currentObject.node.equals(basePath) == false) {
                        xml.append(currentObject.toXml(connection, user, this));
                    }
                }
                xml.append("</item>");
            }
            response = xml.toString();
        } catch (Exception err) {
            LOG.error("error on get recent content", err);
        } finally {
            try {
                if (rs != null) {
                    rs.close();

                }
                rs = null;
            } catch (Exception e) {
            }
            try {
                if (pstmt != null) {
                    pstmt.close();

                }
                pstmt = null;
            } catch (Exception e) {
            }
        }
        return response;
    }

 }
