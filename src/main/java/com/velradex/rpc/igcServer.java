/*
 * Bootstraps and runs the server process. It resolves an application root and reads one config
 * file there (config.xml if readable, otherwise config.igc as JSON), plus the locale message files
 * and an encoded license file. It then registers the IGCBASE meta database and the analysis
 * databases with a DbManager, checks the schema VERSION row and runs an ordered list of
 * version-gated patches. In socket mode it accepts connections in an endless loop and passes each
 * one to a RequestHandler, counting active requests against a limit; a stop token from the local
 * machine ends the JVM. Call order matters: loadEnvironment builds dbConfig, which every database
 * step reads, and the license must be parsed before initDatabases, because the edition limits how
 * many databases are kept. The class also holds license checks, a repository export and static
 * caches that other classes share.
 */
package com.velradex.rpc;

import com.velradex.engine.analysis.handler.HandlerEntry;
import com.velradex.engine.report.query.CubeModel;
import com.velradex.content.ConfigLoader;
import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.engine.db.CacheRuleParser;
import com.velradex.engine.db.DatabaseConfig;
import com.velradex.engine.db.DbManager;
import com.velradex.metaobject.CacheEntry;
import com.velradex.engine.meta.ClientUser;
import com.velradex.metaobject.GlobalParameter;
import com.velradex.engine.meta.ContentDefinition;
import com.velradex.metaobject.CubeMonitor;
import com.velradex.metaobject.MetaObject;
import com.velradex.net.RequestHandler;
import com.velradex.server.PolicyServer;
import com.velradex.patch.AccessControlPatch;
import com.velradex.patch.AppAuthPatch;
import com.velradex.patch.TenantTablePatch;
import com.velradex.patch.TenantBackfillPatch;
import com.velradex.patch.ScheduleIdTenantPatch;
import com.velradex.patch.AppOptionTenantPatch;
import com.velradex.patch.DbTypeTablePatch;
import com.velradex.patch.ContentTypePatch;
import com.velradex.patch.DatabaseTypePatch;
import com.velradex.patch.DateFieldPatch;
import com.velradex.patch.ItemTransactionColumnPatch;
import com.velradex.patch.MessageTableIuidPatch;
import com.velradex.patch.GroupPatch;
import com.velradex.patch.HadoopSupportPatch;
import com.velradex.patch.IgcmsNamePatch;
import com.velradex.patch.RelationDirectionPatch;
import com.velradex.patch.ItemFileTablePatch;
import com.velradex.patch.LocalDataFileMovePatch;
import com.velradex.patch.LocaleContentSync;
import com.velradex.patch.LocaleDataPatch;
import com.velradex.patch.LocaleJapanesePatch;
import com.velradex.patch.LocaleLoader;
import com.velradex.patch.LoginValidationPatch;
import com.velradex.patch.MailContentPatch;
import com.velradex.patch.MailIndexPatch;
import com.velradex.patch.MainTablePatch;
import com.velradex.patch.MetaIndexPatch;
import com.velradex.patch.NodePathPatch;
import com.velradex.patch.AppControlIdPatch;
import com.velradex.patch.ParentIdPatch;
import com.velradex.patch.PatchBase;
import com.velradex.patch.InstallAccessCounterPatch;
import com.velradex.patch.ResultCacheTablePatch;
import com.velradex.patch.ProcessLogColumnPatch;
import com.velradex.patch.ReportRunLogTablePatch;
import com.velradex.patch.IuidColumnPatch;
import com.velradex.patch.ScheduleResultPatch;
import com.velradex.patch.SchedulePatch;
import com.velradex.patch.StyleContentPatch;
import com.velradex.patch.SysDocumentPatch;
import com.velradex.patch.SystemConfigFolderPatch;
import com.velradex.patch.TicketTablePatch;
import com.velradex.patch.UidDataTypePatch;
import com.velradex.patch.UidDuplicatePatch;
import com.velradex.patch.UniqueIndexPatch;
import com.velradex.patch.UserDbUniqueKeyPatch;
import com.velradex.patch.VersionControlPatch;
import com.velradex.patch.GeoLocationTablePatch;
import com.velradex.patch.WorkflowPatch;
import com.velradex.util.CommonUtil;
import com.velradex.util.DelimitedTextReader;
import com.velradex.util.ErrorResponse;
import com.velradex.util.FileUtil;
import com.velradex.util.JsonUtil;
import com.velradex.util.XmlDocument;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.xerces.impl.dv.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * One instance holds the per-process state: users, license properties, locale messages and the
 * DbManager. Most caches are static, so they are shared by every instance in the JVM, and a second
 * instance sees and changes the same maps.
 */
public class igcServer
{
    private static final Logger LOG = LoggerFactory.getLogger(igcServer.class);
    /**
     * Filled by applyBugFixes from the content of the igcserver row whose pname is ProductVersion.
     * It stays empty until then, and also when that row does not exist.
     */
    public static String productVersion = "";
    
    //
    // User Context Data Sources
    //
    public HashMap<String, UserContext> activeUsers;
    public HashMap<String, UserContext> cachedUsers;
    public HashMap<String, Integer> sessionCounts;
    public DbManager dbManager;
    /**
     * Set by verifySchemaVersion from the content of the VERSION row in igcserver.
     * PatchBase.parseVersion turns it into a number, which is narrowed to float.
     */
    public float schemaVersion;
    
    //
    // License
    //
    
    public Properties licenseProps;
    /**
     * Starts as L1 and is replaced by the EDITION_INFO value whenever a license is parsed.
     * initDatabases limits the analysis database list only while this is still L1.
     */
    public String edition = "L1";
    /**
     * The distinct client IPs that checkClientLicense has admitted today. It is emptied when the
     * date changes, and its size is compared with CLIENT-USER-LIMIT.
     */
    public List<ClientUser> clientUsers;
    
    //
    // Locale Messages
    //
    public HashMap<String, HashMap<Integer,LocaleEntry>> localeMessages;
    
    /**
     * One message from a locale file. The JSON key is parsed to an int, so messages for a language
     * are looked up by number.
     */
    public class LocaleEntry
    {
        /**
         * The JSON key after CommonUtil.parseInt. Two keys that parse to the same int overwrite
         * each other in the per-language map, and the later one read wins.
         */
        public int key;
        public String text;
        
        public LocaleEntry(String skey, String text)
        {
            key = CommonUtil.parseInt(skey);
            this.text = text;
        }
    }
    
    
    //
    // Internal Members
    //
    public String defaultLocale = null;
    /**
     * This class only declares these static caches, and other classes fill and read them. The
     * plain HashMaps have no synchronization, unlike itemsInEdit and userIdCache, which are
     * wrapped with Collections.synchronizedMap.
     */
    public static Map<String, CubeMonitor> queryCache = new HashMap<String, CubeMonitor>();
    public static Map<String, CubeModel> reportCache =  new HashMap<String, CubeModel>();
    public static Map<String, Boolean> flagCache = new HashMap<String, Boolean>();
    public static Map<String, HandlerEntry> handlerCache = new HashMap<String, HandlerEntry>();
    public static Map<String, ContentDefinition> definitionCache = new HashMap<String, ContentDefinition>();
    public static Map<String, Boolean> itemsInEdit = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Content owner key to user id, filled by ContentService.lookupUserId.
     */
    public static Map<String, String> userIdCache = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Created lazily by loadGlobalParameters. It maps a config key to the parameters parsed from
     * /SYS_Config/systemconfig. Once a key is present, this class never reloads it.
     */
    public static Map<String, Map<String, GlobalParameter>> systemConfigs = null;
    /**
     * The cap used by addLog. When recentLogs holds more than this many entries, the oldest is
     * dropped before each add, so the list settles at 5001 entries: at 5001, one is removed (5000)
     * and one is added (5001).
     */
    private static final int MAX_TRACKED_REQUESTS = 5000;
    public static List<String> recentLogs = new ArrayList<String>();
    public static Map<String, String> appSettings = new HashMap<String, String>();
    /**
     * currentTimestamp does not read this field; it uses its own literal with the same pattern.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Static but written in the constructor, so every new instance resets it to the JVM default
     * time zone ID.
     */
    public static String timeZoneId = null;
    
    String configName;
    public String serverName;
    
    //
    // Constants
    //
    private static final String STOP_COMMAND_TOKEN = "%STOP_TOKEN_PLACEHOLDER^";
    /**
     * The name of the meta (registry) database. It is compared with config names after
     * upper-casing, and it is rejected as the name of an analysis database.
     */
    public static final String IGC_BASE_NAME = "IGCBASE";
    
    //
    // Status attribute
    //

    int activeRequests = 0;
    /**
     * listen answers new sockets with error 110 once activeRequests reaches this value.
     * activeRequests goes up in listen under synchronized(this) and down in releaseRequest.
     */
    int maxRequests = 100;
    
    public igcServer()
    {
        activeUsers = new HashMap<String, UserContext>();
        cachedUsers = new HashMap<String, UserContext>();
        clientUsers = new ArrayList<ClientUser>();
        localeMessages = new HashMap<String, HashMap<Integer, LocaleEntry>>();
        sessionCounts = new HashMap<String, Integer>();
        // timeZoneId is static, so this write changes the value for all instances, not just this
        // one.
        timeZoneId = Calendar.getInstance().getTimeZone().getID();
    }
    
    /**
     * Synchronized on this, the same monitor listen holds for the increment, so concurrent updates
     * to the counter are not lost. Each increment must be matched by exactly one call, or the busy
     * check in listen drifts.
     */
    public synchronized void releaseRequest()
    {
        activeRequests--;
    }
    
    /**
     * Port text from serverConfig.port. Running parses it with Integer.parseInt, so a non-numeric
     * value fails at that point.
     */
    public String listenPort = "";
   

    /**
     * A new formatter is built on each call so that no SimpleDateFormat, which is not thread-safe,
     * is shared between threads. The startup banner uses the result.
     */
    public String currentTimestamp()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        
        return sdf.format(new Date());
    }
    
    /**
     * The application root, taken from -Dapproot or from workingAppRoot. loadEnvironment and
     * several other methods append '/' when it is missing; loadFonts and writeRepositoryExport add
     * their own '/' in any case.
     */
    public String appRoot = "";
    /**
     * serverConfig.javaHome when that is set, otherwise the JAVA_HOME environment variable. It can
     * stay null, and then no tools.jar is added.
     */
    public String javaHome = null;
    /**
     * Filled by updateClassPath with the lib archives followed by the JVM class path.
     */
    public String classPath = "";

    /**
     * Built by loadEnvironment. Later steps read it without checking for null, so loadEnvironment
     * must have run first.
     */
    public ConfigLoader dbConfig;
    /** Run-time settings taken from dbConfig when the environment loads. */
    public AppConfig settings;
    /**
     * Static, and created as a new empty synchronized map by resetPendingStatus.
     * resolveContentPath fills it, mapping a normalized hex item id to the name and type it
     * resolved.
     */
    public static Map<String, CacheEntry> itemNameCache;
    
    public long expireTime = 0;
    /**
     * loadEnvironment sets this from config. The XML branch always overwrites it (only 'false', in
     * any case, turns pooling off), while the JSON branch writes it only when connectionpool is
     * present. So initConfigOnly and initializeAll, which set it false first, keep false only in
     * that last case.
     */
    public boolean usePool = true;
    /**
     * Static default; only a non-empty connection_method value from the config replaces it.
     */
    public static String connectionMethod = "tomcat_dbcp";
    /**
     * The date string from CommonUtil.today at the last client-license count. A different date
     * empties clientUsers, so the per-IP count starts over each day.
     */
    private String lastClientKey;
    
    /**
     * Reads the startup files under appRoot and builds dbConfig and settings. It returns false
     * when the config file or license.dat is missing, or when any step throws. With iswebservice
     * true the class path is left alone.
     */
    public boolean loadEnvironment(boolean iswebservice)
    {
        // step records the current phase so that the catch block can log how far loading got.
        String step = iswebservice ? "Start get environment file (servlet)" : "Start get environment file (app)";
            
        try
        {
            String rootpath = appRoot;
                        
            // Adds the trailing slash once, so every path below can be built by plain
            // concatenation.
            rootpath = (rootpath.endsWith("/"))? rootpath : rootpath+"/";
        
            AppConfig.appRoot = rootpath;
            
            // config.xml wins when it exists and is readable; otherwise config.igc is used and
            // parsed as JSON. For example, root /opt/app/ with only the .igc file gives
            // /opt/app/config/config.igc.
            String configName = rootpath + "config/config";
           
            File file = new File(configName + ".xml");
            boolean loadXml = false;
            if (file.exists() && file.canRead()) {
                configName = configName + ".xml";
                loadXml = true;
            } else {
                configName = configName + ".igc";
            }
            
            // Check for config.igc
            step = "Getting License config file";
            file = new File(configName);
            if (!file.exists())
            {
                LOG.error(configName + " not found !");
                return false;
            }
            
            // Check for license file
            step =  "Getting License data file";
            // Only the presence of license.dat is checked here. readLicense reads and decodes it
            // later.
            if (!new File(rootpath+"license.dat").exists())
            {
                LOG.error(rootpath+"license.dat" + " not found !");
                return false;
            }
            
            //
            // Read Locale/Localization JSON file - Start
            //
            step = "Getting Locale JSON file";
            String localejsonName = rootpath + "config/locale.json";
            // Cleared before loading so that a second call does not keep languages that are no
            // longer listed.
            localeMessages.clear();
            
            // Each element of the data array names a file relative to config/ and a lang. Files
            // with the same lang merge into one map.
            JSONObject localejson = JsonUtil.readJson(new File(localejsonName));
            //
            // Read Locale/Localization JSON file - End
            //            
            //
            //Loading local messages
            //
            step = "Process Locale JSON file";
            // A null result, or one without a data key, skips locale loading and leaves
            // localeMessages empty; the rest of the load still runs.
            if(localejson != null && localejson.containsKey("data"))
            {
                JSONArray array = localejson.getJSONArray("data");
                for(int i = 0; i < array.size(); i++){
                    JSONObject obj = array.getJSONObject(i);
                    String localeFilePath = rootpath + "config/" + obj.getString("file");
                    String lang = obj.getString("lang");
                    
                    if(lang != null && localeFilePath != null){
                        
                        // loadLocaleFile logs its own failures and swallows them, so a bad locale
                        // file never makes loadEnvironment return false.
                        loadLocaleFile(localeFilePath,lang);
                    }
                }
            }
            //
            //Loading local messages - End
            //
            
            if (loadXml) {
                
                step = "Load XML config file";
                
                String content = FileUtil.readFile(file);
                XmlDocument xml = new XmlDocument(content);
                if (xml != null && !xml.hasError) {
                    Node databaseNode = xml.selectNode("/config/database");
                    if (databaseNode != null) {
                        String nope = XmlDocument.getAttribute(databaseNode, "connectionpool");
                        // Pooling stays on unless the connectionpool attribute is 'false' in any
                        // case. A missing attribute counts as true, which also overwrites a false
                        // set by the caller.
                        usePool = (nope != null && "false".equalsIgnoreCase(nope)) ? false : true;
                        
                        String method = XmlDocument.getAttribute(databaseNode, "connection_method");
                        if (method != null && method.length() > 0)
                            connectionMethod= method;
                    }
                } else {
                    // A parse error is only logged; ConfigLoader still receives the document.
                    LOG.error(">> Startup Error: Database configuration is missing");
                }
                
                dbConfig = new ConfigLoader(this, xml, true);
            
            } else {
            
                step = "Load JSON file into JSON Object";
                JSONObject config = null;
                JSONObject dbObj = null;
               
                //Read configuration file
                config = JsonUtil.readJson(file);
                if (config != null && !config.isEmpty()) {
                    
                    dbObj = config.getJSONObject("database");
                    if (dbObj != null && dbObj.containsKey("connectionpool")) {
                        // Unlike the XML branch, connectionpool must be a JSON boolean here, and
                        // it is applied only when present, so an earlier usePool value survives
                        // when the key is absent.
                        this.usePool = dbObj.getBoolean("connectionpool");
                    }
                    
                    if (dbObj != null && dbObj.containsKey("connection_method") && dbObj.getString("connection_method").length() > 0)
                        this.connectionMethod = dbObj.getString("connection_method");
    
                } else {
                    LOG.error(">> Startup Error: Database configuration is missing");
                }
                
                // When the file parsed to nothing, config is null and that null is what
                // ConfigLoader receives.
                this.dbConfig = new ConfigLoader(this, config, true);
            }
            
            // A non-empty javaHome in the config takes precedence over the JAVA_HOME environment
            // variable.
            String jPath = this.dbConfig.serverConfig.javaHome;
            if (jPath != null && !"".equals(jPath)) 
                this.javaHome = jPath;
            else
                this.javaHome = System.getenv("JAVA_HOME");
            
            
            // Updating class path
            if (! iswebservice)
            {
                // Include tools.jar to class path 
                String classPath = rootpath + "userlib/classes/";
                // The path separator follows the OS: ';' on Windows and ':' elsewhere, the same
                // format java.class.path uses.
                String delimiter = FileUtil.isWindows() ? ";" : ":";
                if ( this.javaHome != null && !"".equals(this.javaHome)){
                    classPath = classPath + delimiter + this.javaHome + "/lib/tools.jar";
                    // tools.jar goes both into the class-path string and into the live system
                    // class loader. Setting java.class.path alone does not change what an existing
                    // loader can find.
                    addJarToClassPath(this.javaHome + "/lib/tools.jar");
                }
                
                // Add classpath
                String cptype = "java.class.path";
                // The new entries are prepended, so userlib/classes (and tools.jar) come before
                // the existing path in the property. Only tools.jar actually reaches the loader.
                String libPath = classPath + delimiter + System.getProperties().getProperty(cptype);
                
                LOG.info(libPath);
                System.setProperty(cptype, libPath);
            }
            
            // Server listening port
            listenPort = this.dbConfig.serverConfig.port;
            // AppConfig is built last so that it reads the finished dbConfig. startup assigns
            // listenPort again from the same source.
            settings = new AppConfig(this.dbConfig);
            return true;
        }
        catch (Exception ex) {
            // The step name tells which phase failed. The method reports the failure as false
            // rather than throwing.
            LOG.error("Processing Status : " + step);
            LOG.error("Error while reading locale file" + ex.getMessage(), ex);
            return false;
        }
    }
    //
    //Load Locale File
    //
    public void loadLocaleFile(String fileName, String lang){
        // Merges one JSON object of numeric-key/message pairs into localeMessages under lang. A
        // missing file is logged and leaves the map unchanged, and any read or parse error is
        // logged and swallowed.
        try
        {
            File file = new File(fileName);
            if (!file.exists())
                LOG.error(fileName + " not found !");
            else{
                
                HashMap<Integer, LocaleEntry> messages = null;
                // The existing per-language map is reused, so several files for one lang merge,
                // and a later file overwrites the keys it shares with an earlier one.
                if(localeMessages.containsKey(lang)){
                    messages = localeMessages.get(lang);
                } else{
                    messages = new HashMap<Integer,LocaleEntry>();
                    localeMessages.put(lang, messages);
                }
                
                JSONObject localejsonFile = JsonUtil.readJson(file);                
                Iterator iterator = localejsonFile.keys();
                while (iterator.hasNext())
                {
                    String stringKey = iterator.next().toString();
                    String dataStr = localejsonFile.getString(stringKey);
                    LocaleEntry led = new LocaleEntry(stringKey, dataStr);
                    messages.put(led.key, led);
                
                }
            }
        }
        
        catch (Exception ex) {
            LOG.error("Error while reading locale file" + ex.getMessage(), ex);
        }
    }
    //
    //End of Loading Locale File
    //
    
    /**
     * Setup registry database connection
     */
    public void initDatabases()
    {
        // The edition check reads this.edition, which is "L1" until a license with EDITION_INFO
        // has been parsed.
        if (this.dbConfig.metaConnections.size() > 0 )
        {   
            // Creating Database Manager
            dbManager = DbManager.create(this);
            
            // This local shadows the dbConfig field. It ends up holding the IGCBASE meta config
            // used for the version check, while every this.dbConfig below still means the field.
            DatabaseConfig dbConfig = null;

            // The L1 edition keeps at most three analysis databases, not counting entries named
            // IGCBASE; this relies on edition having been set from the license before this call.
            if ("L1".equals(this.edition)) {
                // community free version counts up to three database additionally
                if (this.dbConfig.databaseConnections.size() >3) {
                LOG.error("ERROR:   Community license does not allow to add more than 3 databases. "
                        + "Additional is removed automatically");
                // need to find last element not IGCMETA

                int cnt =0;
                // Walking backwards lets remove(k) run without shifting indexes still to be
                // visited. With A,B,C,D,E: E, D and C get counts 0 to 2 and stay, then B and A are
                // removed, leaving C,D,E. An IGCBASE entry is neither counted nor removed.
                for (int k=this.dbConfig.databaseConnections.size()-1; k>=0; k--) {
                        
                        if (this.dbConfig.databaseConnections.get(k).getName().toUpperCase().equals(IGC_BASE_NAME)) {
                            
                        } else {
                            if (cnt > 2)
                                this.dbConfig.databaseConnections.remove(k);
                            cnt++;
                        }
                    }
                }
            }

            // Add Meta table cache management and find IGC BASE for check version
            for (int i = 0; i < this.dbConfig.metaConnections.size(); i++)
            {
                DatabaseConfig config = this.dbConfig.metaConnections.get(i);
                // Every meta entry named IGCBASE is registered, and the last match becomes the
                // config used for the version check.
                if (config.getName().toUpperCase().equals("IGCBASE"))
                {
                    dbConfig = config;
                    
                    registerDatabase(config, true);
                }
            }
            
            //
            // Add database list cache management
            //
            for (int i = 0; i < this.dbConfig.databaseConnections.size(); i++)
            {
                DatabaseConfig config = this.dbConfig.databaseConnections.get(i);
                // An analysis entry named IGCBASE is logged and skipped, so it cannot replace the
                // meta database registered above.
                if (config.getName().toUpperCase().equals(IGC_BASE_NAME))
                {
                    LOG.error("ERROR:   NOT ALLOWED NAME FOR ANALYSIS DATABSE CONNECTION "+IGC_BASE_NAME+"!!!!! check your config.igc");
                } else {
                    // add database connection
                    registerDatabase(config, false);
                }
            }
            
            // Databse must be available
            if (dbConfig == null)
            {
                LOG.error("ERROR:   There is no database connection with IGCMETA (META TABLE)!!!!! check your config.igc.");
                return;
            } else {
                // Patches run only after the VERSION row has been read. A failed check returns
                // before any patch touches the schema.
                if (! verifySchemaVersion(dbConfig))
                {
                    LOG.error("!!! ERROR: TABLE BASE META TABLE !!! ");
                    return;                     
                }                
                try {
                    // applyBugFixes catches each patch's errors itself, so this catch mostly sees
                    // failures in getting the database entry or the first connection.
                    applyBugFixes();
                } catch (Exception e) {
                    LOG.error("error on apply bug fix", e);
                }
            }
        } else {
          LOG.error("ERROR:  There is no database available!!!! check your config.igc");
        }
    }
    
    /**
     * Registers one config with dbManager under its normalized name, then copies the remaining
     * config fields onto the CacheRuleParser that getDatabase returns.
     */
    private void registerDatabase(DatabaseConfig config, boolean isRegistry)
    {
        // ---------------------------------------------------------------------
        // Set schema info
        //
        dbManager.setSchema(
                config.getHost(), config.getName(), DbManager.resolveType(config.getType()));
        
        
        // Add database
        String dbname = CacheRuleParser.normalizeName(config.getName());
        dbManager.addDatabase(dbname, 
                config.getHost(), 
                config.getUsername(), config.getSchema(), config.getDriver(), config.getCharset(), true, config.extraProps, config.sync);
                
        // ---------------------------------------------------------------------
        // Register informations of database associated with a given key
        //
        CacheRuleParser db = dbManager.getDatabase(dbname);
        // getDatabase can return null. In that case only the setSchema and addDatabase calls above
        // take effect.
        if (db != null)
        {
            try 
            {
                db.maxConnections = config.getMaxConnections();
            } catch (Exception e) {
                // If getMaxConnections throws, the limit falls back to 0.
                db.maxConnections = 0;
            }
            
            try 
            {
                String tmpType = config.getType();
                // The type can be a number or a name. A parseInt result of -1 is treated as a name
                // and resolved through DbManager.resolveType, so "2" gives 2 directly. Any
                // exception leaves dbType as it was.
                int type = CommonUtil.parseInt(tmpType);
                if (type == -1)
                    type = DbManager.resolveType(tmpType);                
                db.dbType = type;
            } catch (Exception e) {
                
            }
            
            String desc = config.getDescription();
            // A null description is stored as an empty string, so readers never get null from this
            // field.
            db.description = desc == null ? "" : desc;
            
            db.owner = config.getOwner();
            db.password = config.getPassword();
            db.flag = config.getFlag();
            db.host = config.host;
            db.charset = config.charset;
            db.options = config.options;
            db.poolEnabled = config.poolEnabled;
            db.catalog = config.catalog;
        }
    }
    
    /**
     * Marks every igcelog row still at pstatus 0 as 5, stamped with the current time in mdate, and
     * then starts a new empty itemNameCache. If the update throws, the cache is not recreated and
     * keeps its earlier value, possibly null. The connection is released in every case.
     */
    public void resetPendingStatus()
    {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try
        {
        	String dbname = IGC_BASE_NAME;
            conn = dbManager.getConnection(dbname);
            
            //Reset pending status
            pstmt = conn.prepareStatement("UPDATE igcelog SET pstatus=5, mdate=? WHERE pstatus=0");
            pstmt.setLong(1, CommonUtil.now());
            pstmt.executeUpdate();
            pstmt.close(); pstmt = null;
            
            // Init table content cache
            this.itemNameCache = Collections.synchronizedMap(new HashMap<String, CacheEntry>());       
            
        } catch (Exception e) {
            LOG.error("error on load server init", e);
        } finally {

            try { if (rset != null) rset.close(); rset = null; } catch (Exception ie) { }
            try { if (pstmt != null) pstmt.close(); pstmt = null; } catch (Exception ie) { }
            dbManager.releaseConnection(IGC_BASE_NAME, conn);
        } 
    }
   
    /**
     * Loads the environment, logs the banner, registers fonts and checks that IGCBASE is reachable
     * with a readable schema version. It returns true only when all of this succeeds. Unlike
     * initDatabases, it registers only the meta database and applies no patches.
     */
    public boolean startup(boolean iswebservice)
    {
        try
        {
            // Get Environment Values
            if (appRoot == null || appRoot.equals("")) {
                // With no appRoot set, the working directory is used; workingAppRoot handles a
                // trailing bin folder.
                appRoot = workingAppRoot();
            }
            
            if (appRoot == null || appRoot.equals(""))
            {
                LOG.error("Required parameter is missing. Need to specifiy java option -Dapproot={your app path}");
                return false;
            }
            
            if (this.loadEnvironment( iswebservice) ) {
                
                // loadEnvironment has already set listenPort; it is read again here from the same
                // serverConfig.
                listenPort = this.dbConfig.serverConfig.port;

                // Get Expired time in second
                expireTime = this.dbConfig.serverConfig.expireTime;
                
                //
                // Print UI
                //
                LOG.info("_____________________________________________________________________");                
                LOG.info("$$$$$$\\ $$\\   $$\\  $$$$$$\\  $$$$$$$$\\  $$$$$$\\  $$$$$$$$\\ $$$$$$$\\");            
                LOG.info("\\_$$  _|$$$\\  $$ |$$  __$$\\ $$  _____|$$  __$$\\ $$  _____|$$  __$$\\ ");            
                LOG.info("  $$ |  $$$$\\ $$ |$$ /  \\__|$$ |      $$ /  \\__|$$ |      $$ |  $$ |");            
                LOG.info("  $$ |  $$ $$\\$$ |$$ |$$$$\\ $$$$$\\    $$ |      $$$$$\\    $$$$$$$  |");            
                LOG.info("  $$ |  $$ \\$$$$ |$$ |\\_$$ |$$  __|   $$ |      $$  __|   $$  ____/ ");            
                LOG.info("  $$ |  $$ |\\$$$ |$$ |  $$ |$$ |      $$ |  $$\\ $$ |      $$ |      "); 
                LOG.info("$$$$$$\\ $$ | \\$$ |\\$$$$$$  |$$$$$$$$\\ \\$$$$$$  |$$$$$$$$\\ $$ |      ");
                LOG.info("\\______|\\__|  \\__| \\______/ \\________| \\______/ \\________|\\__|      ");
                LOG.info("");
                LOG.info("                                                   51 55 41 52 4E 45 58 ");
                LOG.info(
                "Copyright(C) 2008 QUARNEX, All rights reserved (info@quarnex.example)   ");
                LOG.info("");
                LOG.info("Initialize server starts at............ " + currentTimestamp());
                LOG.info("  - Opening web security port with " + listenPort);
                
                LOG.info("---------------- POI Class Library Checking ----------------");
                
                // logLibraryPaths dereferences each resource URL. If a POI class is not visible as
                // a resource, the exception reaches the catch below and startup returns false.
                logLibraryPaths();
                
                loadFonts();
                
                LOG.info("------------------------------------------------------------");
                
                // ****** Open Meta Database Connection and create connection pool for base meta table
                if (this.dbConfig.metaConnections.size() > 0 )
                {   
                    // Create a database manager 
                    dbManager = DbManager.create(this);
                    
                    //
                    // Load Meta Table DataSource Settings
                    //                
                    DatabaseConfig baseConfig  = null;
                    // Only IGCBASE entries are registered here, under the fixed key IGC_BASE_NAME
                    // rather than a normalized name. One connection is opened and released right
                    // away, which tests the settings at startup.
                    for (int i = 0; i < this.dbConfig.metaConnections.size(); i++)
                    {
                        DatabaseConfig config = this.dbConfig.metaConnections.get(i);
                        if (config.getName().toUpperCase().equals(IGC_BASE_NAME))
                        {
                            baseConfig = config;
                            dbManager.setSchema(
                                    config.getHost(), config.getName(), DbManager.resolveType(config.getType()));
                            
                            // add database associated with a given key for meta table sharing same catalog
                            dbManager.addDatabase(IGC_BASE_NAME, 
                                    config.getHost(), 
                                    config.getUsername(), config.getSchema(), config.getDriver(), config.getCharset(), true, config.extraProps, config.sync);
                            
                            Connection conn = dbManager.getConnection(IGC_BASE_NAME);
                            dbManager.releaseConnection(IGC_BASE_NAME, conn);
                        }
                    }
                    
                    // Meta item must be available
                    if (baseConfig == null)
                    {
                        LOG.error("ERROR:   There is no database connection with IGCMETA (META TABLE)!!!!! check your config.igc.");
                        return false;
                    } else {
                        if (! verifySchemaVersion(baseConfig))
                        {
                            // The VERSION row must be readable; without it, startup reports
                            // failure even though the database is registered.
                            return false;
                        }                
                    }
                    
                    return true;
                } else {
                  LOG.error("ERROR:  There is no database available!!!! check your config.igc");
                }
            }
            return false;
        } catch(Exception ex){
            LOG.error("GetEnvValue: " + ex.toString(), ex);
        }
        return false;
    }

    /**
     * Verify system schema
     * 
     * @param baseConfig The meta database configuration
     * @return boolean The boolean flag that represent the schema version is valid
     */
    private boolean verifySchemaVersion(DatabaseConfig baseConfig)
    {
        // Returns false when igcserver has no VERSION row or when any query fails; otherwise it
        // sets schemaVersion and returns true.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        
        boolean valid = true;
        try 
        {   
            //Create Connection and Statement Object
            String dbName = IGC_BASE_NAME;
            conn = dbManager.getConnection(dbName);
            
            DatabaseMetaData dbMetaData = conn.getMetaData();
            String [] Types = {
                "TABLE"
            };

            // The table list comes from JDBC metadata with no catalog filter, the schema name
            // upper-cased, every table name ('%') and the TABLE type only.
            rset = dbMetaData.getTables(    
                null,   /* Catalog */
                baseConfig.getSchema().toUpperCase(), /* Schema pattern --- meta user  */
                "%",    /* Table name wildcard */
                Types   /* Table type list */
            );
            
            ArrayList<String> baseTables = new ArrayList<String>();
            while (rset.next()) {
                // Table names are upper-cased as they are collected, so later comparisons can
                // ignore case.
                baseTables.add( rset.getString("TABLE_NAME").toUpperCase());
            }
            rset.close(); rset = null;
            
            stmt = conn.createStatement();
              
            // check version table content version number
            rset = stmt.executeQuery(    
                    "SELECT pname, content FROM igcserver WHERE pname='VERSION'");
            // Only the first VERSION row is read, and its content column is what parseVersion
            // converts.
            if (rset.next())
            {
                String sVersion = rset.getString(2);
                this.schemaVersion = (float)PatchBase.parseVersion(sVersion);  
                
                LOG.info("Database loaded with schema version :" + sVersion);
            } else {
                LOG.error("No information about QUARNEX database schema versioning");
                valid = false;
            }
            
            rset.close(); rset = null;
            stmt.close(); stmt = null;
        } catch (Exception e) {
            
            LOG.error("Error while check the meta data tables " + e.getMessage(), e);
            // The finally block still runs after this return, closing what is open and releasing
            // the connection.
            return false;
        } finally {
            try { if (rset != null) rset.close(); rset = null; } catch (Exception ie) { }
            try { if (stmt != null) stmt.close(); stmt = null; } catch (Exception ie) { }
            dbManager.releaseConnection(IGC_BASE_NAME, conn);
        }

        return valid;
    }
    
    /**
     * Looks tableName up in baseTables ignoring case and logs an error when it is absent. The
     * result is false on every path, so the log is the only effect.
     */
    private boolean reportMissingTable(ArrayList<String> baseTables, 
                            Connection conn, String tableName) 
    {
        boolean exists = false;
        for (int i=0; i < baseTables.size(); i++) 
        {
            String tname = baseTables.get(i);
            if (tname.toLowerCase().equals(tableName.toLowerCase())) {
                exists = true;
                break;
            }
        }
        
        if (! exists)
        {
            try 
            {
                LOG.error("##### Critial Error ##### : Base Table not exist on server " + tableName);
            } catch (Exception mce) {
                LOG.error("ERROR: Create table :" + tableName + ": " + mce.getMessage(), mce);
                return false;
            }
            
            LOG.error("INSTALL ERROR: NO IGCMETA table is created :" + tableName);
            return false;
        }
        return false;
    }
    
    /**
     * Adds a jar to the system class loader at run time by calling URLClassLoader.addURL through
     * reflection. A missing file is ignored. The cast requires the system class loader to be a
     * URLClassLoader, which holds up to Java 8; on later runtimes the cast throws
     * ClassCastException.
     */
    public static void addJarToClassPath(String jarLocation) throws Exception{
        String classPath = jarLocation;
        File file = new File(classPath);
        if(file.exists()){
          URL urlClass = file.toURL();
          URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
          Class<URLClassLoader> sysclass = URLClassLoader.class;
          // addURL is protected, so setAccessible(true) is needed before invoke.
          Method method = sysclass.getDeclaredMethod("addURL",new Class[]{URL.class});
          method.setAccessible(true);
          method.invoke(sysloader,new Object[]{ urlClass });
        }
    }
    
    /**
     * Runs startup and then parses the license into licenseProps and edition; reloadServer calls
     * it after sending the stop token.
     */
    private void initServer()
    {
        if (startup(false))
        {
            try {           
                
                String results = readLicense();
                
                licenseProps = new Properties();
                
                // The decoded license is a '|'-separated list of key=value tokens. Tokens without
                // '=' are skipped, and only the first '=' splits, so 'A=b=c' gives key A and value
                // b=c.
                StringTokenizer tokens = new StringTokenizer(results, "|");
                String token;
                while(tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    if (token == null) continue;
                    if ("".equals(token)) continue;
                    int pos = token.indexOf("=");
                    if (pos > -1) {
                        String key = token.substring(0, pos);
                        String value = token.substring(pos+1);
                        if ("EDITION_INFO".equals(key)) {
                            this.edition = value;
                        }
                        licenseProps.put(key, value);
                    }
                }
                
                
                // Make Server Started
                LOG.info("");
                LOG.info("******************* Server Service Ready *******************");
            }
            catch (Exception ex) {
                LOG.error("Fatal system error : " + ex.toString(), ex);
            }
        } else {
            LOG.error("Fatal system error :::::::::");
        }
    }
    
    /**
     * Loads configuration and license without opening a pool or changing the class path.
     * licenseProps stays null when the license cannot be read, and checkClientAccess then
     * answers 3.
     */
    public void initConfigOnly() 
    {             
        usePool = false;
        
        this.loadEnvironment(true);
        
        // Initialize Database Manager
        dbManager = DbManager.create(this);
        
        // Read license content
        String results = readLicense(); 
        if (results == null) {
            licenseProps = null;
        } else {
            licenseProps = new Properties();
            StringTokenizer tokens = new StringTokenizer(results, "|");
            String token;
            while(tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                if (token == null) continue;
                if ("".equals(token)) continue;
                int pos = token.indexOf("=");
                if (pos > -1) {
                    String key = token.substring(0, pos);
                    String value = token.substring(pos+1);
                    if ("EDITION_INFO".equals(key)) {
                        this.edition = value;
                    }
                    licenseProps.put(key, value);
                }
            }
        }        
    }
    
    /**
     * The working directory as application root, with "/" separators and a trailing "/". When it
     * ends in "bin", its parent is the root: "/opt/app/bin" gives "/opt/app/", "C:\\app" gives "C:/app/".
     */
    static String workingAppRoot() throws IOException
    {
        // getCanonicalPath resolves '.' and links. Backslashes become '/', so the bin check below
        // works the same way on Windows.
        String proot = new File(".").getCanonicalPath().replace('\\','/');
        // The substring starts at the last '/', so it includes the slash, and only a final
        // component that is exactly bin matches; '/opt/app/sbin' gives '/opt/app/sbin/'.
        if(proot.substring(proot.lastIndexOf('/')).equals("/bin")){
            return proot.substring(0,proot.lastIndexOf('/'))+"/";
        }
        return proot + "/";
    }

    /**
     * Prepares everything for database work without the listener: the environment, a DbManager,
     * all databases with their patches, a second pass copying config fields onto the registered
     * databases, and the pending-status reset. It returns 0 on every path.
     */
    public int initializeAll() 
    {  
        int ret = 0;
        usePool = false;
                
        this.loadEnvironment(false);
        
        // Initialize Database Manager
        dbManager = DbManager.create(this);
        // initDatabases builds another DbManager when meta connections exist, replacing the
        // reference to this one.
        dbManager.init();
        
        // Add Meta table cache management and find IGC BASE for check version
        initDatabases();
        
        // The meta pass updates only IGCBASE, while the analysis pass updates every registered
        // name.
        updateDatabaseConfigs(this.dbConfig.metaConnections, true);
        updateDatabaseConfigs(this.dbConfig.databaseConnections, false);
        
        resetPendingStatus();
        
        return ret;
    }
    
    /**
     * Copies fields from each config onto the database already registered under its normalized
     * name, skipping names that were not registered. With onlyMeta set, only IGCBASE is touched.
     */
    public void updateDatabaseConfigs(List<DatabaseConfig> configOb, boolean onlyMeta){
        // Add database list cache management
        for (int i = 0; i < configOb.size(); i++)
        {
            String dbname = CacheRuleParser.normalizeName(configOb.get(i).getName());
            if (dbname != null)
            {
                CacheRuleParser db = dbManager.getDatabase(dbname);
                if (db != null && (!onlyMeta || (onlyMeta && dbname.equals(IGC_BASE_NAME)))) {
                    String tmpDbtype = configOb.get(i).getType();
                    // Unlike registerDatabase, a type that does not parse as a number (NaN) skips
                    // the whole entry, so databases with a named type keep the fields set at
                    // registration. A value such as "3.7" is cut to 3 by the int cast.
                    double dbtype = CommonUtil.parseDouble(tmpDbtype);
                    if(!Double.isNaN(dbtype)){
                        db.dbType = (int)dbtype;
                        
                        String desc = configOb.get(i).getDescription();
                        if (desc != null)
                            db.description = desc;
                        else
                            db.description = "";
                        
                        try 
                        {
                            db.maxConnections = configOb.get(i).getMaxConnections();
                        } catch (Exception e) {
                            db.maxConnections = 0;
                        }
                        
                        db.password = configOb.get(i).getPassword();
                        db.flag = configOb.get(i).getFlag();
                        db.owner = configOb.get(i).getOwner();
                        db.host = configOb.get(i).host;
                        db.charset = configOb.get(i).charset;
                        db.options = configOb.get(i).options;
                        db.poolEnabled = configOb.get(i).poolEnabled;
                        db.catalog = configOb.get(i).catalog;
                        
                        LOG.info("***** change db configuration " + dbname + " : (" + db.description + ")");
                    }                    
                }
            }
        }
    }    
    
    /**
     * Keeps a bounded in-memory tail of messages and also writes each one to the logger. remove(0)
     * drops the oldest entry by shifting the rest, and the ArrayList has no synchronization of its
     * own.
     */
    public static void addLog(String msg) {
        if (recentLogs.size() > MAX_TRACKED_REQUESTS) 
            recentLogs.remove(0);
        recentLogs.add(msg);
        LOG.info(msg);
    }
    
    /**
     * Load embeded fonts
     * 
     * @return String Concatenate loaded font information
     */
    public String loadFonts()
    {
        // When appRoot already ends in '/', this gives '//font', which File accepts.
        String fontPath = appRoot+"/font";
        String msg = "";
        LOG.info(">> loading font : ");
        
        File f = new File(fontPath);
        // canRead is false for a missing folder, so having no font directory gives an empty
        // result.
        if(f != null && f.canRead()){
            File[] filesList;
            File fontl;
            List<String> ttf = new ArrayList<String>();
            String fileNameT;
            
            filesList = f.listFiles();
            for(File tf : filesList){
                
                if(!tf.isDirectory()){
                    fontl = tf;
                    if(fontl.canRead()){
                        fileNameT = fontl.getName();
                        
                        // Only names ending in lowercase .ttf match; 'Arial.TTF' is skipped.
                        if(fileNameT.endsWith(".ttf"))
                            ttf.add(fileNameT);
                    }
                }
            }
            
            for(int i=0; i < ttf.size(); i++){
                String fileName = ttf.get(i);
                // Each result gets '\n' after it. A failed registration returns an empty string
                // and so adds an empty line.
                msg += this.registerFont(fontPath, fileName) + "\n";
            }
        }
        LOG.info(">> end of loading font : ");
        return msg;
    }
    
    /**
     * Registers one TrueType file with the local GraphicsEnvironment, after which other code in
     * this JVM can use it by name. It returns 'file : family : name : fontName', or an empty
     * string when loading fails.
     */
    private String registerFont(String path, String fileName)
    {
        String msg = "";
        try {
            File font_file = new File(path + "/" + fileName);
            
            GraphicsEnvironment g_environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            
            Font ttfBase = Font.createFont(Font.TRUETYPE_FONT, font_file);
            g_environment.registerFont(ttfBase);
            msg = fileName + " : " +ttfBase.getFamily()+ " : " + ttfBase.getName()+ " : " + ttfBase.getFontName();
            LOG.info(msg);
        } catch (Exception e) {
            LOG.error("Error while register font : " + fileName, e);
            e.printStackTrace();
        }
        return msg;
    }
    
    
    /**
     * Apply temporary patch for system improvement & maintenance
     * 
     * @throws Exception
     */
    public void applyBugFixes() throws Exception
    {
        // Runs every schema step in a fixed order against one IGCBASE connection. Each step
        // applies its change only when checkVersion returns a positive result for its version
        // arguments, and each has its own try/catch, so a failure is logged and the next step
        // still runs. Exceptions while getting the database entry or connection reach the caller.
        String dbName = IGC_BASE_NAME;
        Connection conn = null;
        // db must not be null, because nearly every step reads db.dbType.
        CacheRuleParser db = dbManager.getDatabase(dbName);
        conn = dbManager.getConnection(dbName);
        
        //
        // Apply temporary fixes
        //
        PatchBase patchBase = new PatchBase(this);
        
        try {
            UidDuplicatePatch uidFix = new UidDuplicatePatch(this);
            if (uidFix.checkVersion(conn, 1.51, 1.51) > 0) {
                uidFix.applyUidFix(conn, db.dbType);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        

        try {
            UserDbUniqueKeyPatch userDbPatch = new UserDbUniqueKeyPatch(this);
            if (userDbPatch.checkVersion(conn, UserDbUniqueKeyPatch.BASE_VERSION, UserDbUniqueKeyPatch.FIX_VERSION) > 0) {
                userDbPatch.applyPatch(conn, db.dbType);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            HadoopSupportPatch hadoopPatch = new HadoopSupportPatch(this);
            if (hadoopPatch.checkVersion(conn, HadoopSupportPatch.BASE_VERSION, HadoopSupportPatch.FIX_VERSION) > 0) {
                hadoopPatch.applyPatch(conn, db.dbType);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            LocaleDataPatch localeDataPatch = new LocaleDataPatch(this);
            if (localeDataPatch.checkVersion(conn, LocaleDataPatch.BASE_VERSION, LocaleDataPatch.FIX_VERSION) > 0) {
                localeDataPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            SysDocumentPatch sysPatch = new SysDocumentPatch(this);
            // This step and the next three pass FIX_VERSION before VERSION to checkVersion. The
            // BASE_VERSION steps above pass BASE_VERSION first.
            if (sysPatch.checkVersion(conn, SysDocumentPatch.FIX_VERSION, SysDocumentPatch.VERSION) > 0) {
                sysPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            SchedulePatch schPatch = new SchedulePatch(this);
            if (schPatch.checkVersion(conn, SchedulePatch.FIX_VERSION, SchedulePatch.VERSION) > 0) {
                schPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            SystemConfigFolderPatch sysConfigPatch = new SystemConfigFolderPatch (this);
            if (sysConfigPatch.checkVersion(conn, SystemConfigFolderPatch.FIX_VERSION, SystemConfigFolderPatch.VERSION) > 0) {
                sysConfigPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            WorkflowPatch workflowPatch = new WorkflowPatch (this);
            if (workflowPatch.checkVersion(conn, WorkflowPatch.FIX_VERSION, WorkflowPatch.VERSION) > 0) {
                workflowPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            DbTypeTablePatch dbTypeTablePatch = new DbTypeTablePatch (this);
            if (dbTypeTablePatch.checkVersion(conn, DbTypeTablePatch.VERSION, DbTypeTablePatch.VERSION) > 0) {
                dbTypeTablePatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            GeoLocationTablePatch geoLocationTablePatch = new GeoLocationTablePatch (this);
            if (geoLocationTablePatch.checkVersion(conn, GeoLocationTablePatch.VERSION, GeoLocationTablePatch.VERSION) > 0) {
                geoLocationTablePatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ParentIdPatch parentIdPatch = new ParentIdPatch (this);
            if (parentIdPatch.checkVersion(conn, 1.62, 1.62) > 0) {
                // ParentIdPatch, AppAuthPatch and UidDataTypePatch are gated on the literal
                // versions 1.62, 1.63 and 1.64 rather than class constants.
                parentIdPatch.applyParentIdPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            AppAuthPatch appAuthPatch = new AppAuthPatch (this);
            if (appAuthPatch.checkVersion(conn, 1.63, 1.63) > 0) {
                appAuthPatch.applyAppAuthPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            UidDataTypePatch uidDataTypePatch = new UidDataTypePatch (this);
            if (uidDataTypePatch.checkVersion(conn, 1.64, 1.64) > 0) {
                uidDataTypePatch.applyUidPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            NodePathPatch nodePathPatch = new NodePathPatch (this);
            if (nodePathPatch.checkVersion(conn, NodePathPatch.FROM_VERSION, NodePathPatch.TO_VERSION) > 0) {
                nodePathPatch.apply(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            VersionControlPatch versionControlPatch = new VersionControlPatch (this);
            if (versionControlPatch.checkVersion(conn, VersionControlPatch.FROM_VERSION, VersionControlPatch.TO_VERSION) > 0) {
                versionControlPatch.apply(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            DateFieldPatch dateFieldPatch = new DateFieldPatch (this);
            if (dateFieldPatch.checkVersion(conn, DateFieldPatch.BASE_VERSION, DateFieldPatch.FIX_VERSION) > 0) {
                dateFieldPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        
        try {
            MetaIndexPatch indexPatch = new MetaIndexPatch(this);
            if (indexPatch.checkVersion(conn, MetaIndexPatch.VERSION, MetaIndexPatch.VERSION) > 0) {
                indexPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            IuidColumnPatch iuidColumnPatch = new IuidColumnPatch(this);
            if (iuidColumnPatch.checkVersion(conn, IuidColumnPatch.VERSION, IuidColumnPatch.VERSION) > 0) {
                iuidColumnPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            AppOptionTenantPatch appOptionTenantPatch = new AppOptionTenantPatch(this);
            if (appOptionTenantPatch.checkVersion(conn, AppOptionTenantPatch.VERSION, AppOptionTenantPatch.VERSION) > 0) {
                appOptionTenantPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            RelationDirectionPatch relationDirectionPatch = new RelationDirectionPatch(this);
            if (relationDirectionPatch.checkVersion(conn, RelationDirectionPatch.VERSION, RelationDirectionPatch.VERSION) > 0) {
                relationDirectionPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ItemTransactionColumnPatch itemTransactionColumnPatch = new ItemTransactionColumnPatch(this);
            if (itemTransactionColumnPatch.checkVersion(conn, ItemTransactionColumnPatch.VERSION, ItemTransactionColumnPatch.VERSION) > 0) {
                itemTransactionColumnPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            MessageTableIuidPatch messageTableIuidPatch = new MessageTableIuidPatch(this);
            if (messageTableIuidPatch.checkVersion(conn, MessageTableIuidPatch.VERSION, MessageTableIuidPatch.VERSION) > 0) {
                messageTableIuidPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ReportRunLogTablePatch reportRunLogTablePatch = new ReportRunLogTablePatch(this);
            if (reportRunLogTablePatch.checkVersion(conn, ReportRunLogTablePatch.VERSION, ReportRunLogTablePatch.VERSION) > 0) {
                reportRunLogTablePatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
       
        try {
            TenantTablePatch tenantTablePatch = new TenantTablePatch(this);
            if (tenantTablePatch.checkVersion(conn, TenantTablePatch.VERSION, TenantTablePatch.VERSION) > 0) {
                tenantTablePatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        
        // Applied only when the version check reports 2
        try {
            TenantBackfillPatch tenantBackfillPatch = new TenantBackfillPatch(this);
            if (tenantBackfillPatch.checkVersion(conn, TenantBackfillPatch.VERSION, TenantBackfillPatch.VERSION) == 2) {
                tenantBackfillPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            IgcmsNamePatch igcmsNamePatch = new IgcmsNamePatch(this);
            if (igcmsNamePatch.checkVersion(conn, IgcmsNamePatch.FROM_VERSION, IgcmsNamePatch.TO_VERSION) > 0) {
                igcmsNamePatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            LoginValidationPatch loginVal = new LoginValidationPatch(this);
            if (loginVal.checkVersion(conn, LoginValidationPatch.FROM_VERSION, LoginValidationPatch.TO_VERSION) > 0) {
                loginVal.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            MainTablePatch mainPatch = new MainTablePatch(this);
            if (mainPatch.checkVersion(conn, MainTablePatch.FROM_VERSION, MainTablePatch.TO_VERSION) > 0) {
                mainPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            AccessControlPatch accessControlCheck = new AccessControlPatch(this);
            if (accessControlCheck.checkVersion(conn, AccessControlPatch.FROM_VERSION, AccessControlPatch.TO_VERSION) > 0) {
                accessControlCheck.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            UniqueIndexPatch indx = new UniqueIndexPatch(this);
            if (indx.checkVersion(conn, UniqueIndexPatch.FROM_VERSION, UniqueIndexPatch.TO_VERSION) > 0) {
                indx.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ScheduleResultPatch crsPatch = new ScheduleResultPatch(this);
            // From here to LocaleJapanesePatch, each step checks one literal 3.1x version. Those
            // without a patch class only log and record that version through patchBase.
            if (crsPatch.checkVersion(conn, 3.1, 3.1) > 0) {
                crsPatch.applyScheduleFix(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            StyleContentPatch contentPatch = new StyleContentPatch(this);
            if (contentPatch.checkVersion(conn, 3.11, 3.11) > 0) {
                contentPatch.applyStyleFix(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            // The same version goes to checkVersion and recordFixVersionMdate; apart from the log
            // line, recording the version is all this step does.
            if (patchBase.checkVersion(conn, 3.12, 3.12) > 0) {
                LOG.info("** Apply patch for bug 3.1.2 version control.");
                patchBase.recordFixVersionMdate(conn, 3.12);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.13, 3.13) > 0) {
                LOG.info("** Apply patch for bug 3.1.3 Filter Condition.");
                patchBase.recordFixVersionMdate(conn, 3.13);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.14, 3.14) > 0) {
                LOG.info("** Apply patch for bug 3.1.4 SQL Join Code Mapping.");
                patchBase.recordFixVersionMdate(conn, 3.14);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            MailContentPatch mailContentPatch = new MailContentPatch(this);
            if (mailContentPatch.checkVersion(conn, 3.15, 3.15) > 0) {
                mailContentPatch.applyMailContentFix(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            MailIndexPatch mailIndexPatch = new MailIndexPatch(this);
            if (mailIndexPatch.checkVersion(conn, 3.16, 3.16) > 0) {
                mailIndexPatch.applyMailIndexFix(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            LocaleJapanesePatch localeJa = new LocaleJapanesePatch(this);
            if (localeJa.checkVersion(conn, 3.17, 3.17) > 0) {
                localeJa.applyLocaleFix(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.18, 3.18) > 0) {
                LOG.info("** Apply patch for bug 3.1.8 version control.");
                patchBase.recordFixVersionMdate(conn, 3.18);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            LocalDataFileMovePatch ldPatch = new LocalDataFileMovePatch(this);
            if (ldPatch.checkVersion(conn, LocalDataFileMovePatch.BASE_VERSION, LocalDataFileMovePatch.FIX_VERSION) > 0) {
                ldPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.2, 3.2) > 0) {
                LOG.info("** Apply patch for bug 3.2.0 version control.");
                patchBase.recordFixVersionMdate(conn, 3.2);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            TicketTablePatch ticketTablePatch = new TicketTablePatch(this);
            if (ticketTablePatch.checkVersion(conn, TicketTablePatch.VERSION, TicketTablePatch.VERSION) > 0) {
                ticketTablePatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            GroupPatch groupPatch = new GroupPatch(this);
            if (groupPatch.checkVersion(conn, GroupPatch.VERSION, GroupPatch.VERSION) > 0) {
                groupPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ItemFileTablePatch lfPatch = new ItemFileTablePatch(this);
            if (lfPatch.checkVersion(conn, ItemFileTablePatch.VERSION, ItemFileTablePatch.VERSION) > 0) {
                lfPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.24, 3.24) > 0) {
                LOG.info("** Apply patch for bug 3.2.4 version control.");
                patchBase.recordFixVersionMdate(conn, 3.24);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ResultCacheTablePatch rctPatch = new ResultCacheTablePatch(this);
            if (rctPatch.checkVersion(conn, ResultCacheTablePatch.VERSION, ResultCacheTablePatch.VERSION) > 0) {
                rctPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.26, 3.26) > 0) {
                LOG.info("** Apply patch for bug 3.2.6 version control.");
                patchBase.recordFixVersionMdate(conn, 3.26);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.27, 3.27) > 0) {
                LOG.info("** Apply patch for bug 3.2.7 version control.");
                patchBase.recordFixVersionMdate(conn, 3.27);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            AppControlIdPatch appControlIdPatch = new AppControlIdPatch(this);
            if (appControlIdPatch.checkVersion(conn, AppControlIdPatch.VERSION, AppControlIdPatch.VERSION) > 0) {
                appControlIdPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            DatabaseTypePatch otPatch = new DatabaseTypePatch(this);
            if (otPatch.checkVersion(conn, 3.29, 3.29) > 0) {
                otPatch.applyDatabaseTypePatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ScheduleIdTenantPatch scheduleIdTenantPatch = new ScheduleIdTenantPatch(this);
            if (scheduleIdTenantPatch.checkVersion(conn, ScheduleIdTenantPatch.VERSION, ScheduleIdTenantPatch.VERSION) > 0) {
                scheduleIdTenantPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            InstallAccessCounterPatch installAccessCounterPatch = new InstallAccessCounterPatch(this);
            if (installAccessCounterPatch.checkVersion(conn, InstallAccessCounterPatch.VERSION, InstallAccessCounterPatch.VERSION) > 0) {
                installAccessCounterPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ProcessLogColumnPatch processLogColumnPatch = new ProcessLogColumnPatch(this);
            if (processLogColumnPatch.checkVersion(conn, ProcessLogColumnPatch.VERSION, ProcessLogColumnPatch.VERSION) > 0) {
                processLogColumnPatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            ContentTypePatch contentTypePatch = new ContentTypePatch(this);
            if (contentTypePatch.checkVersion(conn, ContentTypePatch.VERSION, ContentTypePatch.VERSION) > 0) {
                contentTypePatch.applyPatch(conn, db.dbType, appRoot);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        
        // From this step on, a connection that isConnectionValid rejects is released and a fresh
        // one taken before most steps, so the remaining steps do not run on a dead connection. The
        // steps above all use the first connection.
        try {
            if (patchBase.checkVersion(conn, 3.4, 3.4) > 0) {
                LOG.info("** Apply patch for 3.4.0 version control.");
                patchBase.recordFixVersionMdate(conn, 3.4);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        try {
            if (patchBase.checkVersion(conn, 3.5, 3.5) > 0) {
                LOG.info("** Apply patch for 3.5.0 version control.");
                patchBase.recordFixVersionMdate(conn, 3.5);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        
        try {            
            if (patchBase.checkVersion(conn, 3.52, 3.52) > 0) {
                LOG.info("** Apply patch for 3.5.2 version control.");
                patchBase.recordFixVersionMdate(conn, 3.52);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        try {            
            if (patchBase.checkVersion(conn, 3.56, 3.56) > 0) {
                LOG.info("** Apply patch for 3.5.6 version control.");
                patchBase.recordFixVersionMdate(conn, 3.56);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        try {            
            if (patchBase.checkVersion(conn, 3.57, 3.57) > 0) {
                LOG.info("** Apply patch for 3.5.7 version control.");
                patchBase.recordFixVersionMdate(conn, 3.57);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        try {
            if (patchBase.checkVersion(conn, 3.6, 3.6) > 0) {
                LOG.info("** Apply patch for 3.6.0 version control.");
                patchBase.recordFixVersionMdate(conn, 3.6);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        try {
            if (patchBase.checkVersion(conn, 3.61, 3.61) > 0) {
                LOG.info("** Apply patch for 3.6.1 version control.");
                patchBase.recordFixVersionMdate(conn, 3.61);
            }
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        try {
            LocaleLoader localFix315 = new LocaleLoader(this, appRoot);
            // Runs on every call with no version gate, after all version-gated steps, with appRoot
            // passed in.
            localFix315.syncLocales(conn, db.dbType);
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        try {
            LocaleContentSync localIgcmsFix357 = new LocaleContentSync(this, appRoot, "ReportStyle");
            // Also runs without a version gate, for the ReportStyle content.
            localIgcmsFix357.syncLocales(conn, db.dbType);
        } catch (Exception e) {
            LOG.error("error on apply bug fix", e);
        }
        
        //check connection status 
        if(!dbManager.isConnectionValid(dbName, conn))
            { dbManager.releaseConnection(dbName, conn); conn = dbManager.getConnection(dbName); }
        
        // Read the product version
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            // Only the content column is read. When no ProductVersion row exists, productVersion
            // keeps its earlier value.
            String sql = "SELECT pname, content, mdate FROM igcserver WHERE pname='ProductVersion'";
            pstmt = conn.prepareStatement(sql);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                productVersion = rset.getString("content");
            }
            rset.close(); rset = null;
            pstmt.close(); pstmt = null;
            
        } catch (Exception e) {
            LOG.error("error on getting product version", e);
        } finally {
            try { if (rset != null) rset.close();  rset = null; } catch (Exception ie) { }
            try { if (pstmt != null) pstmt.close();  pstmt = null; } catch (Exception ie) { }
        }
        
        // Releases the connection in use at this point, which may be a replacement taken during
        // the validity checks.
        dbManager.releaseConnection(dbName, conn);        
    }
    
    
    /**
     * Builds a class path from every .jar and .zip file in appRoot/lib, placed before
     * java.class.path, and stores it in classPath. With delimiterGiven true it also adds each
     * archive to the system class loader and writes the system property; with false only the
     * classPath field changes. Nothing happens when lib does not exist.
     */
    private void updateClassPath(boolean delimiterGiven)
    {
        Properties p = System.getProperties();
        String cptype = "java.class.path";
        String rootpath = appRoot;            
        rootpath = (rootpath.endsWith("/"))? rootpath : rootpath+"/";
        
        File fpath = new File(rootpath+"lib");
        String libPath = "";
                
        String delimiter = FileUtil.isWindows() ? ";" : ":";
        String ptSlash = FileUtil.isWindows() ? "\\" : "/"; 
        try {
            if(fpath.exists()){
                String [] filesList = fpath.list();
                if(filesList != null){
                    int x = 0;
                    for(int a = 0; a < filesList.length; a++){
                        String fileNameT = filesList[a];
                        // The extension is taken from the last dot and compared with case: 'a.JAR'
                        // is skipped, while 'x.tar.jar' is kept.
                        int dotAt = fileNameT.lastIndexOf(".");
                        if(dotAt > -1){
                            String extName = fileNameT.substring(dotAt);
                            if(extName.equals(".zip") || extName.equals(".jar")){
                                // x counts the archives already added, so a separator goes only
                                // between entries, as in lib/a.jar:lib/b.jar on Unix.
                                if(x == 0){
                                    libPath += rootpath+"lib" + ptSlash + fileNameT;
                                } else {
                                    libPath += delimiter + rootpath+"lib" + ptSlash + fileNameT;
                                }

                                if (delimiterGiven) {
                                    addJarToClassPath(rootpath+"lib"+ ptSlash +fileNameT);
                                }
                                x++;
                            }
                        }
                    }
                }
                
                // With no archives, the result is the JVM's class path unchanged.
                if (libPath.equals(""))
                    libPath = p.getProperty(cptype);
                else
                    libPath += delimiter +p.getProperty(cptype);
                
                if (delimiterGiven) {
                    LOG.info(libPath);
                    System.setProperty(cptype, libPath);
                }
                
                this.classPath = libPath;
            }
        } catch (Exception e) {
            LOG.error("error on update class path", e);
        }
    }
    
    /**
     * Create temporary folders used by application framework
     */
    public void createFolders() 
    {
        // Creates temp, cache, sysconfig, template/temp and repository under appRoot when missing.
        // mkdir creates only the last level and returns false rather than throwing, so
        // template/temp is not made when template itself is absent.
        try 
        {
            String rootpath = appRoot;
            rootpath = rootpath + (rootpath.endsWith("/") ? "" : "/");                
            
            File fpath = null;
            fpath = new File(rootpath+"temp");
            if(!fpath.exists())
                fpath.mkdir();
            
            fpath = new File(rootpath + "cache");
            if (!fpath.exists()){
                fpath.mkdir();
            }
            
            fpath = new File(rootpath + "sysconfig");
            if (!fpath.exists()){
                fpath.mkdir();
            }
            
            fpath = new File(rootpath + "template/temp");
            if (!fpath.exists()){
                fpath.mkdir();
            }
            
            fpath = new File(rootpath + "repository");
            if (!fpath.exists()){
                fpath.mkdir();
            }


            } catch(Exception error){
            LOG.error("error on create temporary folder", error);
        }
    }
    
    /**
     * Deletes files older than three days from temp, template/temp and cache, then the igccache
     * rows whose udate lies before the same cutoff in epoch milliseconds. Run at noon, the cutoff
     * is noon three days earlier. The caller owns conn, and it is not closed here.
     */
    public void clearTemporaryResources(Connection conn) 
    {
        PreparedStatement pstmt = null;
        String dbName = IGC_BASE_NAME;
        
        try 
        {   
            // Clear resources that exist more than three days
            // (2) delete temp and cache files
            String rootpath = appRoot;
            rootpath = rootpath + (rootpath.endsWith("/") ? "" : "/");
            
            int days = -3;
            
            deleteOldFiles(rootpath+"temp", days);
            deleteOldFiles(rootpath+"template/temp", days);
            deleteOldFiles(rootpath+"cache", days);
            
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, days);
            long nt = cal.getTimeInMillis();
            
            // (3) delete cache records older than the same limit
            String sql = "DELETE FROM igccache WHERE udate < ?";
            
            try
            {
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, nt);
                pstmt.executeUpdate();
                pstmt.close(); pstmt = null;
                              
            } catch (Exception e) {
                // Only the SQL text is logged. The file deletion above is not undone, and the
                // method carries on to the finally block.
                LOG.error(">> FAILED TO CLEAR RESOURCE " + sql);
            }
        } catch (Exception e) {
            LOG.error("error on clear temporary folder", e);
        } finally {
            try { if (pstmt != null) pstmt.close(); pstmt = null; } catch (Exception ie) { }
        }
    }
    
    /**
     * Deletes plain files whose last-modified time is before now plus days; days is negative for
     * the past. Subdirectories and their contents are kept, and a missing or unwritable folder is
     * skipped. The cutoff is computed again here, so it can differ by milliseconds from the
     * caller's.
     */
    private void deleteOldFiles(String dirPath, int days) 
    {
        File f = new File(dirPath);
        if (!f.exists() || !f.canWrite())
            return;
        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        long baseTime = cal.getTimeInMillis();
        
        for (File fileInfo : f.listFiles()) 
        {
            if (fileInfo.isDirectory()) continue;
            if(fileInfo.lastModified() < baseTime)
                fileInfo.delete();
        }
    }
    
    public boolean initEnvironment() throws Exception
    {
        // Get Environment(s)
        appRoot = (appRoot != null && (appRoot == null || !appRoot.equals(""))) ? appRoot : System.getProperty("approot");
        // The expression above keeps a non-empty field and otherwise takes the approot system
        // property, which may be null; the working directory is the last fallback.
        if (appRoot == null || appRoot.equals(""))
        {
            // Get Current Application Path 
            appRoot = workingAppRoot();
        }

        if (appRoot != null && !appRoot.equals("")) 
        {
            // The lib archives go in first, and loadEnvironment then puts userlib/classes and
            // tools.jar in front of them in java.class.path.
            this.updateClassPath(true);
            boolean initState = this.loadEnvironment(false);
            try {   
           
                // Read license content
                String results = readLicense(); 
                
                // If readLicense returned null, the StringTokenizer constructor throws
                // NullPointerException, and the catch below turns that into System.exit(0).
                licenseProps = new Properties();
                
                StringTokenizer tokens = new StringTokenizer(results, "|");
                String token;
                while(tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    if (token == null) continue;
                    if ("".equals(token)) continue;
                    int pos = token.indexOf("=");
                    if (pos > -1) {
                        String key = token.substring(0, pos);
                        String value = token.substring(pos+1);
                        if ("EDITION_INFO".equals(key)) {
                            this.edition = value;
                        }
                        licenseProps.put(key, value);
                    }
                }

                // Make Server Started
                LOG.info("");
                LOG.info("=============== LOADING SERVER READY ===============");
                
                return (initState);
            }
            catch (Exception ex) {
                LOG.error("Fatal system error : " + ex.toString(), ex);
                System.exit(0);
                return (false);
            } 
        } else {
            LOG.error("Required parameter is missing. Need to specifiy java option -Dapproot={your app path}");
            return (false);
        }
    }
    
    /**
     * Normal start used by main. Mode 1 starts the scheduler, but only when email is enabled, and
     * always the file monitor thread; modes 2 or 3 open the listening socket and block in listen.
     * The JVM exits when listen returns or when socket setup fails.
     */
    public void Running() throws Exception
    {
        appRoot = appRoot != null && (appRoot == null || !appRoot.equals("")) ? appRoot : System.getProperty("approot");        
        // Databases are registered only after initEnvironment has loaded the license, whose
        // edition initDatabases reads.
        if (initEnvironment())
        {
            // Initialize Database connections
            this.initDatabases();
            
            // runModes is keyed by integer mode and several can be active together; with 1 and 2,
            // the background threads start first and then the listener.
            if (this.dbConfig.serverConfig.runModes.containsKey(1)) {
                 if (this.dbConfig.emailConfig != null && this.dbConfig.emailConfig.isEnabled()) {
                     SchedulerThread sch = new SchedulerThread(this, appRoot);
                     sch.start();
                 }
                 
                 // Start local data file monitoring
                 MonitorThread lfmt = new MonitorThread(this, appRoot);
                 lfmt.start();
            }
                 
            if (this.dbConfig.serverConfig.runModes.containsKey(2) || this.dbConfig.serverConfig.runModes.containsKey(3)) 
            {
                try {
                    // parseInt throws on a non-numeric port, and the catch below ends the JVM.
                    int servicePort = Integer.parseInt(this.listenPort);
                    ServerSocket serverSocket = new ServerSocket(servicePort);
                    new PolicyServer().start();
                    LOG.info("");
                    LOG.info("=============== QUARNEX SUCCESSFULLY STARTUP AND READY ===============");
                    listen(serverSocket);
                    System.exit(0);
                } catch (Exception err02) {
                    LOG.error("Fatal system error : " + err02.toString(), err02);
                    System.exit(0);
                }
            }
        } else {
            LOG.error("Fatal system error : ");
        }
    }
    
    /**
     * The listener loop of run modes 2 and 3: reads the marker byte of each accepted socket, stops
     * the JVM on the stop token from this machine, answers 110 when busy, and hands every other
     * request to a RequestHandler.
     */
    public void listen(ServerSocket serverSocket)
    {
        // One socket variable serves every pass of the loop, so the catch closes only the socket
        // whose handling failed.
        Socket socket = null;
        Main_L:
        while (true)
        {     
            try 
            {   
                //listen and accept connection request from client
                socket = null;
                socket = serverSocket.accept();
                
                //check stop server 
                
                boolean isStopRequest = false;
                InputStream is = socket.getInputStream();                            
                // The first byte is always consumed, so RequestHandler gets the stream after it.
                // End of stream (-1) cast to char is not '%', so such a socket is handled like any
                // other.
                switch((char)is.read()){
                    case '%':
                        int i =1;
                        isStopRequest = true;
                        // Comparison stops at the first mismatch. Bytes already read stay
                        // consumed, so a normal request that starts with '%' reaches
                        // RequestHandler without them.
                        for(i=1; i < STOP_COMMAND_TOKEN.length(); i++){
                            if(STOP_COMMAND_TOKEN.charAt(i) != is.read()){
                                isStopRequest = false;
                                break;
                            }
                        }
                        
                        break;
                }
                
                // the stop command is only accepted from the local machine
                if(isStopRequest && socket.getInetAddress() != null
                        && socket.getInetAddress().isLoopbackAddress()){
                    LOG.info("Request to stop QUARNEX service server by user");
                    
                    LOG.info("Exit service...");
                    System.exit(0);
                    break Main_L;
                }
                
                
                // A matching token from a non-loopback address is ignored and arrives here like
                // any other request. At the limit, error 110 is written compressed and the socket
                // closed, with no handler started.
                if (this.maxRequests <= this.activeRequests) {
                    BufferedOutputStream client = new BufferedOutputStream(socket.getOutputStream());
                    ContentService.writeCompressed(ErrorResponse.create(110, this, null, null, null), client);
                    LOG.error("Server Too Busy");
                    socket.close();
                } else {
                    // The counter rises before the handler exists. If construction or start
                    // throws, releaseRequest undoes the increment, and the rethrow reaches the
                    // outer catch, which closes the socket.
                    synchronized (this) { this.activeRequests++; }
                    try {
                        RequestHandler rh = new RequestHandler(this, socket);
                        // join on a thread that has not started returns at once, so the loop does
                        // not wait here; start then runs the handler concurrently.
                        rh.join(3600000l);
                        rh.start();
                    } catch (Throwable st) {
                        releaseRequest();
                        throw st;
                    }
                }
            } catch (Throwable ct) {
                LOG.error("Fatal system error : " + ct.toString(), ct);
                try { if (socket != null) socket.close(); } catch (Exception ie) { }
            }
        } // While End... forever loop
    }

    /**
     * Reads license.dat line by line, joins the lines with no separator, unscrambles the text and
     * splits it with DelimitedTextReader on '|$I'. Each token is decoded and only those containing
     * '=' are kept, each followed by '|', so A=1 and B=2 give 'A=1|B=2|'. Any error returns null.
     */
    private String readLicense() 
    {
        String result = null;
        String lic = "lic";
        String rootpath = appRoot;            
        rootpath = (rootpath.endsWith("/"))? rootpath : rootpath+"/";
        File filename = new File(rootpath + lic +"ense.dat");
        
        try {   
            
            BufferedReader reader = new BufferedReader(new FileReader(filename));                
            
            StringBuilder buffer = new StringBuilder();
            
            String line = reader.readLine();
            while(line!=null){
                buffer.append(line);
                line = reader.readLine();            
            }            
            reader.close(); reader = null;
            
            line = CommonUtil.unscramble(buffer.toString());
            
            StringBuilder sb = new StringBuilder();
            String substr = null;
            DelimitedTextReader tknz = new DelimitedTextReader(line, "|$I");
            while(tknz.hasMoreTokens()) {
                substr = CommonUtil.decode(tknz.nextToken());
                if(substr.indexOf("=") > -1)                 
                    sb.append(substr + "|");
            }
            
            result = sb.toString();
        }
        catch (Exception ex) {
        } 
        
        return result;
    }
    
    /**
     * Sends the stop token to the port in config.igc, then runs initServer again in this process.
     * stopServer reads only config.igc, never config.xml.
     */
    public void reloadServer()
    {
        stopServer();
        initServer();
    }
    
    /**
     * Client side of the stop protocol. It reads the port from config/config.igc under -Dapproot
     * or the working directory, connects to localhost with a 2-second connect timeout, writes the
     * token, closes its sending side and logs whatever comes back until end of stream. Any failure
     * prints the trace and exits the JVM.
     */
    private static void stopServer()
    {
        InputStream is = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;
        ByteArrayOutputStream bout = null;
        
        try {

            // Being static, the method cannot use the appRoot field and resolves the root again.
            String appRoot = System.getProperty("approot");
            if(appRoot == null || appRoot.equals("")){
                appRoot = workingAppRoot();
            }
            
            String fileName = appRoot + "/config/config.igc";
            File f = new File(fileName);
            if(!f.exists()){
                System.out.println(fileName+" not found !");
                return;
            }
            
            JSONObject config = JsonUtil.readJson(f);
                        
            // ConfigLoader gets no server instance here; only serverConfig.port is read from it.
            ConfigLoader configLoader = new ConfigLoader(null, config, false); 

            String serverPort = configLoader.serverConfig.port;
            
            LOG.info("Stop Server process "+serverPort);
            
            InetAddress host = InetAddress.getByName("localhost");        
            InetSocketAddress sockaddr = new InetSocketAddress(host, Integer.parseInt(serverPort));

            // Create your socket
            Socket sock = new Socket();
            // Connect with 2 s timeout
            sock.connect(sockaddr, 2000);
            sock.setKeepAlive(true);
            // read data 
            is = sock.getInputStream();
            bis = new BufferedInputStream(is);
            
            //
            // Send data to server
            //
            os = sock.getOutputStream();
            
            bout = new ByteArrayOutputStream();
            
            for(int i=0; i < STOP_COMMAND_TOKEN.length(); i++){
                // write(int) keeps only the low eight bits of each char, which matches listen's
                // byte-by-byte comparison.
                bout.write(STOP_COMMAND_TOKEN.charAt(i));
            }
            bout.flush();
            
            bos = new BufferedOutputStream(os);
            bos.write(bout.toByteArray());
            bos.flush();
            
            // Closing a socket stream closes the socket, so only the sending side is shut down
            // and the reply can still be read.
            sock.shutdownOutput(); bos =  null;
            
            bout.close(); bout = null;
            
            os = null;
            
            LOG.info("Request to stop server sent on "+serverPort);
            
            bout = new ByteArrayOutputStream();
            int read = 0;
            byte[] bytes = new byte[2048];
            // read blocks until the server closes its side. A server that accepts the token calls
            // System.exit, which ends the connection, so the loop stops with whatever was sent,
            // possibly nothing.
            while ((read = bis.read(bytes)) != -1) 
                bout.write(bytes, 0, read);
            
            byte[] data = bout.toByteArray();
                
            String dataRes = new String(data, "UTF-8");
            LOG.info(dataRes);

        } catch(Throwable err){
            err.printStackTrace();
            System.exit(0);
        }
    }
    
    /**
     * Returns 0 when allowed, 100 when today's distinct-IP limit is full, 101 when expired, 106
     * when the interface scan fails and 107 when no local address matches CLIENT-ACCEPT. The
     * checks run in that order, and a new IP is recorded before the expiry check, so it is counted
     * even on an expired license.
     */
    public int checkClientLicense(String clientIp, String userId)
    {                
        // A limit of zero or less turns the per-IP count off.
        int limit = CommonUtil.parseInt(licenseProps.getProperty("CLIENT-USER-LIMIT"));
        final String CURRENTDATEYYYYMMDD = CommonUtil.today();
        String userExcept = licenseProps.getProperty("USER-EXCEPT");
        
        // Check for client user
        if (limit > 0 && clientIp != null && ! "".equals(clientIp)) 
        {
            boolean isException = false;
            
            String exceptInfo;        
            // A new date empties the list, giving each day a fresh count. With limit 2, IPs a and
            // b are admitted and c gets 100; the next day c is admitted.
            if (! CURRENTDATEYYYYMMDD.equals(this.lastClientKey)) {
                clientUsers.clear();
            }
            
            exceptInfo = " license check info :";
            // Users listed in USER-EXCEPT skip the count and are not added to clientUsers.
            if (UserContext.isUserExcepted(userExcept, userId)) {
                isException = true;
            }
            
            // only configured user id is not excepted user            
            if (!isException) {
                exceptInfo += " size : " + clientUsers.size() + " ";
                LOG.info(exceptInfo);
                
                boolean found = false;
                for (int i=0; i < clientUsers.size(); i++) {
                    if (clientUsers.get(i).key.equals(clientIp)) {
                        found = true;
                        break;
                    }
                }
                
                // An IP already in the list always passes, even when the list is full.
                if (! found && clientUsers.size() >= limit) {
                    return 100;
                }
                if (! found) {
                    clientUsers.add(new ClientUser(clientIp, CURRENTDATEYYYYMMDD));
                }
            }
            
            this.lastClientKey = CURRENTDATEYYYYMMDD;
            
        }
        
        // Both dates are compared as integers, and only an expiry smaller than today fails, so the
        // license still works on its expiry day.
        int licenseExpireDate = CommonUtil.parseInt(licenseProps.getProperty("EXPIRE-DATE"));
        if (licenseExpireDate < CommonUtil.parseInt(CURRENTDATEYYYYMMDD)) 
        {
            return 101;
        }
        
        String hostAccept = (String)licenseProps.getProperty("CLIENT-ACCEPT");
        // Exactly '*.*.*.*' turns the host check off. A missing CLIENT-ACCEPT is null, so split
        // below throws and the result is 106.
        if (! "*.*.*.*".equals(hostAccept))
        {
            boolean isAllow = false;
            try {
                String[] accepts = hostAccept.split("\\|");
                for(int i=0; i < accepts.length; i++)
                {
                    String configuredIp = accepts[i];
                    if (configuredIp == null) continue;
                    if (configuredIp.length() <= 0) continue;
                    
                    // The patterns are tested against this machine's own interface addresses, not
                    // against clientIp.
                    Enumeration e = NetworkInterface.getNetworkInterfaces();
                    L_1:
                    while(e.hasMoreElements())
                    {
                        NetworkInterface n = (NetworkInterface) e.nextElement();
                        for(Enumeration ee = n.getInetAddresses(); ee.hasMoreElements();)
                        {
                            InetAddress i2 = (InetAddress) ee.nextElement();
                            String addr = i2.getHostAddress();                            
                            
                            // IPv4
                            String[] tokens;
                            if (i2 instanceof Inet4Address) {
                                // An IPv4 pattern with fewer than four parts makes the index
                                // access throw, which returns 106.
                                tokens = configuredIp.split("\\.");
                                String[] tmpAddrs = addr.split("\\.");
                                if (!addr.equals("127.0.0.1"))
                                {
                                    if ((   "*".equals(tokens[0]) ||
                                            tokens[0].equals(tmpAddrs[0]))
                                        &&
                                            (   "*".equals(tokens[1]) ||
                                                tokens[1].equals(tmpAddrs[1]))
                                        &&   
                                            (   "*".equals(tokens[2]) ||
                                                tokens[2].equals(tmpAddrs[2]))
                                        &&
                                            (   "*".equals(tokens[3]) ||
                                                tokens[3].equals(tmpAddrs[3]))                            
                                            ) 
                                    {
                                        isAllow = true;
                                    }
                                }
                            } else if (i2 instanceof Inet6Address) {    // IPv6
                                // IPv6 needs exactly eight groups on both sides. getHostAddress
                                // gives the uncompressed form and may add a '%scope' suffix to the
                                // last group, as in fe80:0:0:0:1:2:3:4%eth0, which must then match
                                // literally or by '*'.
                                tokens = configuredIp.split(":");
                                String[] tmpAddrs = addr.split(":");
                                if (!i2.isLoopbackAddress())
                                {
                                    if (tokens.length == 8 && tmpAddrs.length == 8
                                        && (   "*".equals(tokens[0]) ||
                                            tokens[0].equals(tmpAddrs[0]))
                                        &&
                                            (   "*".equals(tokens[1]) ||
                                                tokens[1].equals(tmpAddrs[1]))
                                        &&   
                                            (   "*".equals(tokens[2]) ||
                                                tokens[2].equals(tmpAddrs[2]))
                                        &&
                                            (   "*".equals(tokens[3]) ||
                                                tokens[3].equals(tmpAddrs[3]))     
                                        &&
                                            (   "*".equals(tokens[4]) ||
                                                tokens[4].equals(tmpAddrs[4]))  
                                        &&
                                            (   "*".equals(tokens[5]) ||
                                                tokens[5].equals(tmpAddrs[5])) 
                                        &&
                                            (   "*".equals(tokens[6]) ||
                                                tokens[6].equals(tmpAddrs[6]))
                                        &&
                                            (   "*".equals(tokens[7]) ||
                                                tokens[7].equals(tmpAddrs[7]))
                                            ) 
                                    {
                                        isAllow = true;
                                    }
                                }
                            }
                            
                            // The labeled break leaves the interface scan, and the break after the
                            // while leaves the pattern loop.
                            if (isAllow) {
                                break L_1;
                            }
                        }
                        
                        if (isAllow)
                            break L_1;
                    }
                    
                    
                    if (isAllow) 
                        break;
                }
            } catch (Exception e){
                return 106;
            }
            
            if (isAllow) {
                // Do nothing
            } else {
                // no local address matches the accepted hosts
                return 107;
            }
        }
        return 0;
    }
    
    /**
     * Turns checkClientAccess codes into the error numbers checkClientLicense uses: 2 gives 101, 4
     * gives 106 and 5 gives 107, while 3 (no license) gives 103. A passed check (-1) returns null.
     * Codes 1 and others are mapped too, though checkClientAccess returns only -1, 2, 3, 4 or 5.
     */
    public String getLicenseErrorMessage()
    {
        int errorCode = this.checkClientAccess();
        String license_error = null;
        if (errorCode >  -1) 
        {
            int errCode = -1;
            switch (errorCode) {
                case 1: errCode = 100;
                    break;
                case 2: errCode = 101;
                    break;
                case 3: errCode = 103;
                    break;
                case 4: errCode = 106;
                    break;
                case 5: errCode = 107;
                    break;
                default : errCode = 102;
                    break;
            }
            license_error = ErrorResponse.create(errCode, this, null, null, null);                     
        }
    
        return license_error;
    }
    
    /**
     * This check has no per-client count. Return codes are: -1 passed, 2 expired, 3 no licence
     * loaded (licenseProps null, as initConfigOnly leaves it), 4 error while scanning interfaces,
     * 5 no local address matched.
     */
    public int checkClientAccess() 
    {   
        // Runs the same expiry and host tests as checkClientLicense, with a null-license check
        // first. It also collects every address it scans into hostAddrs for the rejection log.
        if (licenseProps == null)
            return 3;
        String CURRENTDATEYYYYMMDD = CommonUtil.today();
        int licenseExpireDate = CommonUtil.parseInt(licenseProps.getProperty("EXPIRE-DATE"));
        if (licenseExpireDate < CommonUtil.parseInt(CURRENTDATEYYYYMMDD)) 
        {
            return 2;
        }
        
        String hostAccept = (String)licenseProps.getProperty("CLIENT-ACCEPT");
        if (! "*.*.*.*".equals(hostAccept))
        {
            boolean isAllow = false;
            String hostAddrs = "";
            try {
                String[] accepts = hostAccept.split("\\|");
                for(int i=0; i < accepts.length; i++)
                {
                    String configuredIp = accepts[i];
                    if (configuredIp == null) continue;
                    if (configuredIp.length() <= 0) continue;
                    
                    Enumeration e = NetworkInterface.getNetworkInterfaces();
                    L_1:
                    while(e.hasMoreElements())
                    {
                        NetworkInterface n = (NetworkInterface) e.nextElement();
                        for(Enumeration ee = n.getInetAddresses(); ee.hasMoreElements();)
                        {
                            InetAddress i2 = (InetAddress) ee.nextElement();
                            String addr = i2.getHostAddress();
                            
                            // hostAddrs holds only the addresses visited before a match or error.
                            // The interface scan restarts for each pattern, so with several
                            // patterns the log can list an address more than once.
                            hostAddrs = (hostAddrs.equals("") ? addr : hostAddrs + "," + addr);
                            
                            // IPv4
                            String[] tokens;
                            if (i2 instanceof Inet4Address) {
                                tokens = configuredIp.split("\\.");
                                String[] tmpAddrs = addr.split("\\.");
                                if (!addr.equals("127.0.0.1"))
                                {
                                    if ((   "*".equals(tokens[0]) ||
                                            tokens[0].equals(tmpAddrs[0]))
                                        &&
                                            (   "*".equals(tokens[1]) ||
                                                tokens[1].equals(tmpAddrs[1]))
                                        &&   
                                            (   "*".equals(tokens[2]) ||
                                                tokens[2].equals(tmpAddrs[2]))
                                        &&
                                            (   "*".equals(tokens[3]) ||
                                                tokens[3].equals(tmpAddrs[3]))                            
                                            ) 
                                    {
                                        isAllow = true;
                                    }
                                }
                            } else if (i2 instanceof Inet6Address) {    // IPv6
                                tokens = configuredIp.split(":");
                                String[] tmpAddrs = addr.split(":");
                                if (!i2.isLoopbackAddress())
                                {
                                    if (tokens.length == 8 && tmpAddrs.length == 8
                                        && (   "*".equals(tokens[0]) ||
                                            tokens[0].equals(tmpAddrs[0]))
                                        &&
                                            (   "*".equals(tokens[1]) ||
                                                tokens[1].equals(tmpAddrs[1]))
                                        &&   
                                            (   "*".equals(tokens[2]) ||
                                                tokens[2].equals(tmpAddrs[2]))
                                        &&
                                            (   "*".equals(tokens[3]) ||
                                                tokens[3].equals(tmpAddrs[3]))     
                                        &&
                                            (   "*".equals(tokens[4]) ||
                                                tokens[4].equals(tmpAddrs[4]))  
                                        &&
                                            (   "*".equals(tokens[5]) ||
                                                tokens[5].equals(tmpAddrs[5])) 
                                        &&
                                            (   "*".equals(tokens[6]) ||
                                                tokens[6].equals(tmpAddrs[6]))
                                        &&
                                            (   "*".equals(tokens[7]) ||
                                                tokens[7].equals(tmpAddrs[7]))
                                            ) 
                                    {
                                        isAllow = true;
                                    }
                                }
                            }
                            
                            if (isAllow) {
                                break L_1;
                            }
                        }
                        
                        if (isAllow)
                            break L_1;
                    }
                    
                    if (isAllow) 
                        break;
                }
            } catch (Exception e){
                return 4;
            }
            
            if (isAllow) {
                // Do nothing
            } else {
                // no local address matches the accepted hosts
                LOG.info("*************************UnAuthorized ERROR*******************************");
                LOG.info(hostAddrs + " is not allowed server ***** Please contact velmora+ for more information ");
                return 5; 
            }
        }
        return -1;
        
    }
    
    public static void main(String[] args) throws IOException
    {   
        try {
            
            System.out.println("argument length : " + args.length);
            // "stop" sends the stop token to a running instance. "export <tenant>" writes the
            // repository export. "decode" prints CommonUtil.decode
            // of the second argument, and a missing second argument throws and is logged below.
            // Any other use starts the server.
            if (args.length > 0 && "stop".equals(args[0])) {
                stopServer();
            } else if(args.length > 1 && "export".equals(args[0])) {
                // exportRepository runs initEnvironment and initDatabases first, so the schema
                // patches also run before the export is written.
                new igcServer().exportRepository(args[1]);
            } else if(args.length > 0 && "decode".equals(args[0])) {
                // decode license
                String src = args[1];
                System.out.println("source character " + src);
                String re = CommonUtil.decode(src);
                System.out.println("decrypt code : " + re);
            } else {
                igcServer server = new igcServer();
                server.Running();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LOG.error("error on server starting", t);
        } finally {

        }
    }
    
    // Adding customize data source
    public void addDataSource(String dogName, DataSource ds)
    {
        // Registers an external DataSource under the given name and appends a config entry with
        // driver and type 'dbcp', so code that walks databaseConnections sees it. No host or
        // credentials are set on that entry.
        dbManager.registerDataSource(dogName, ds);
        // Insert the database configuration into the database configuration list
        DatabaseConfig config = new DatabaseConfig();
        String dbtype = "dbcp";
        config.setDriver(dbtype);
        config.setName(dogName);
        config.setType(dbtype);
        this.dbConfig.databaseConnections.add(config);
    }
    
    // Loads global parameters from the system configuration document (cached per key)
    // and returns copies of them
    public static Map<String, GlobalParameter> loadGlobalParameters(Connection conn, 
            ContentService cs, String config) throws Exception
    {
        // The document path does not depend on config. config is only the cache key, so different
        // keys parse the same document separately. A null or empty document caches nothing and is
        // read again on the next call.
        Map<String, GlobalParameter> config_value_space = new HashMap<String, GlobalParameter>();
        try {
            String data = null;
            // systemConfigs is a plain static HashMap, created on first use without locking.
            if (systemConfigs == null) systemConfigs = new HashMap<String, Map<String, GlobalParameter>>();
            if (! systemConfigs.containsKey(config)) {
                data = cs.readDocument(conn, cs.context, "/SYS_Config/systemconfig", true);
                if (data != null && data.length() > 0) {
                    Map<String, GlobalParameter> mapped = new HashMap<String, GlobalParameter>();
                    XmlDocument parser = new XmlDocument(data);
                    Node parent = parser.selectNode("/smsg/item");
                    if (parent != null) {
                        List<Node> children = XmlDocument.getChildElements(parent);
                        for(int c=0; c < children.size(); c++) {
                            String key = XmlDocument.getAttribute(children.get(c), "name");
                            String type = XmlDocument.getAttribute(children.get(c), "type");
                            String value = XmlDocument.getNodeText(children.get(c));
                            // When two children share a name attribute, the later one replaces the
                            // earlier one.
                            mapped.put(key, new GlobalParameter(key, type, value));
                        }
                    }
                    systemConfigs.put(config, mapped);
                }
            }

            Map<String, GlobalParameter> cache_map  = systemConfigs.get(config);
            if (cache_map != null) {
                Iterator<String> itr = cache_map.keySet().iterator();
                while(itr.hasNext()) {
                    String key = itr.next();
                    GlobalParameter vsp = cache_map.get(key);
                    // Returning clones lets callers change values without touching the cached
                    // parameters.
                    config_value_space.put(key, vsp.clone());
                }
            }            
        } catch (Exception err) {
            LOG.error("Error on get global parameters", err);
            throw err;
        }
        
        return config_value_space;
    }
    
    /**
     * Command-line export: it loads the environment and license, registers the databases (which
     * also runs the patches) and writes the export. Any exception only prints its trace.
     */
    public void exportRepository(String category)
    {
        try
        {
            this.appRoot =  (this.appRoot != null && (this.appRoot == null || !this.appRoot.equals(""))) ? this.appRoot : System.getProperty("approot");
            if (this.initEnvironment()) {
                
                this.initDatabases();
                
                this.writeRepositoryExport(category);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the contents of the tenant named category to repository/export_<yyyyMMddHHmmss>.igc,
     * on a server whose environment and databases are loaded.
     */
    public void writeRepositoryExport(String category)
    {
        String dbName = IGC_BASE_NAME;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        String usersPath = "en_US";
        FileOutputStream fileOut = null;
        OutputStreamWriter writer = null;
        BufferedWriter bufferedWriter = null;

        try
        {
                conn = dbManager.getConnection(dbName);
                
                // The tenant name is resolved to its mtu id. An unknown name leaves mtu null, and
                // then no file is written.
                pstmt = conn.prepareStatement("SELECT mtu FROM igcmts WHERE mtname=?"); 
                pstmt.setString(1, category);
                String mtu = null;
                rset = pstmt.executeQuery();
                if (rset.next()) {
                    mtu = rset.getString("mtu");
                }
                
                rset.close();rset=null;
                pstmt.close(); pstmt = null;
                
                if (mtu != null) {
                    
                    //
                    // For exporting main table content
                    //
                    pstmt = conn.prepareStatement("SELECT distinct igcms.iuid, igcms.pid, "
                    + "igcms.mctype, igcmcc.seq,  igcms.cname,  igcms.mdate, "
                    + "igcmcc.content, igcms.pstatus, igcms.node, "
                    + "igcms.description, igcms.memo, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo  "
                    + "FROM igcms  "
                    + "INNER JOIN igcmcc ON igcms.iuid=igcmcc.iuid AND igcms.revise=igcmcc.revise AND igcms.mctype=igcmcc.mctype "
                    + "WHERE igcms.mts=? AND igcms.pstatus IN (1, 8) AND igcms.mctype NOT IN (9,10,5) AND igcms.cname NOT IN ('SYS_Document', 'SYS_Config') "
                    + "ORDER BY igcms.node, igcmcc.seq");                    
                    // One content can span several rows, one per igcmcc.seq, joined on the current
                    // revise and mctype; writeRecord resolves the folder path only on the seq 0
                    // row.
                    pstmt.setString(1, mtu);
                    rset = pstmt.executeQuery();
                    
                    fileOut = null;
                    writer = null;
                    bufferedWriter = null;
                    
                    // Create 
                    String fileName = "export_" + CommonUtil.formatNow("yyyyMMddHHmmss") + ".igc";
                    
                    // The name is timestamped to the second, so two exports in the same second use
                    // one file name, and FileOutputStream then overwrites it.
                    File newFile = new File(this.appRoot + "/repository/" + fileName);
                    if (! newFile.exists()) {
                        newFile.createNewFile();
                    }
                    
                    fileOut = null; 
                    // If the file cannot be written, bufferedWriter stays null, the first write
                    // throws, and the catch only prints the trace.
                    if (newFile.canWrite()) {
                        fileOut = new FileOutputStream(newFile);
                        writer = new OutputStreamWriter(fileOut, "UTF-8");
                        bufferedWriter = new BufferedWriter(writer);
                    }
                    
                    // File layout: '## BOF |', then for each content a '## META : <path>|' line
                    // followed by comma-separated rows ending in ',|', and finally '## EOF |'.
                    bufferedWriter.write("## BOF |\n");
                    
                    String meta = null;
                    while(rset.next()) {
                        
                        int record_seq = rset.getInt("seq");
                        String iuid = rset.getString("iuid");
                        String objinfo = rset.getString("memo");
                        int objcode = rset.getInt("mctype");
                        // Type 0 rows whose memo is GROUP or PRIVATE are left out of the export.
                        if (objcode == 0) {
                            if (objinfo != null && (objinfo.equals("GROUP") || objinfo.equals("PRIVATE"))) continue;
                        }
                        // Skip the rest of a content whose path could not be resolved
                        if (meta != null && meta.equals(iuid)) continue;
                        
                        String skipped = writeRecord(conn, mtu, usersPath, bufferedWriter, 
                                0, record_seq, iuid, rset.getString("pid"), rset.getString("cname"), 
                                rset.getString("description"), objinfo, objcode, rset.getString("node"), 
                                rset.getInt("revise"), rset.getLong("mdate"), 
                                rset.getString("content"), rset.getInt("pstatus")); 
                        
                        // meta is replaced at every seq 0 row. A resolved content resets it to
                        // null, so the skip above affects only the rest of the content whose path
                        // failed.
                        if (record_seq == 0) {
                            meta = skipped;
                        }
                    }
                    
                    rset.close();rset=null;
                    pstmt.close(); pstmt = null;
                    
                    bufferedWriter.write("\n## EOF |\n");
                    bufferedWriter.flush();
                    
                    if (bufferedWriter != null) bufferedWriter.close();
                    bufferedWriter = null;
                    if (writer != null) writer.close();
                    writer = null;  
                    if (newFile != null){
                        newFile = null;
                    }

                }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (rset != null) rset.close(); rset = null; } catch (Exception ie) { }
            try { if (pstmt != null) pstmt.close(); pstmt = null; } catch (Exception ie) { }
            
            try { if (bufferedWriter != null) bufferedWriter.close(); bufferedWriter = null; } catch (Exception ie) { }
            try { if (writer != null) writer.close(); writer = null; } catch (Exception ie) { }
            try { if (fileOut != null) fileOut.close(); fileOut = null; } catch (Exception ie) { }
            
            dbManager.releaseConnection(dbName, conn, true);
        }
    }      
    
    
    /***
     * Write record on disk
     * 
     * @param record_seq Record Sequence
     * @param objinfo Memo of the content
     * @return the uid of the content when its folder path could not be resolved, otherwise null
     */
    private String writeRecord(Connection conn, String mts, String userPath,
            BufferedWriter writer, int mctypev2, int record_seq, String iuid, 
            String pid, String cname, 
            String description, String objinfo, int mctype, String node,
            int revise, long mdate, String objdata, int pstatus) throws Exception
    {
        // Names, descriptions and memos are Base64-encoded so that commas and newlines in them
        // cannot break the comma- and line-based rows. Line breaks in the encoder output are
        // stripped.
        StringBuffer sb = new StringBuffer();
        String meta = null;
        
        String cname_b64 = Base64.encode(cname.getBytes("UTF-8"));
        if (cname_b64.indexOf("\r\n") > -1)
            cname_b64 = cname_b64.replaceAll("\r\n", "");
        if (cname_b64.indexOf("\n") > -1)
            cname_b64 = cname_b64.replaceAll("\n", "");

        String description_b64 = "";
        if (description != null) {   
            description_b64 = Base64.encode(description.getBytes("UTF-8"));
            if (description_b64.indexOf("\n") > -1) {
                description_b64 = description_b64.replaceAll("\n", "");
            }
        }
        
        String memo_b64 = "";
        if (objinfo != null) {   
            memo_b64 = Base64.encode(objinfo.getBytes("UTF-8"));
            if (memo_b64.indexOf("\n") > -1) {
                memo_b64 = memo_b64.replaceAll("\n", "");
            }
        }
        
        String fullpath = null;
        // When the first record of a content starts, resolve its folder path
        if (record_seq == 0) {
            // removeNode is false here, so every segment of node is resolved and included in the
            // path.
            fullpath= this.resolveContentPath(conn, node, false, mts, userPath);
            // Validation
            if (fullpath == null) meta = iuid;
            if (meta == null) 
                writer.write("\n## META : " + fullpath +"|\n");
        }
        
        // Write a new line char
        if (meta == null) 
        {               
            // objdata is written raw, unlike the encoded fields, while mdate and revise go out as
            // plain numbers. Nothing is written for a content whose path failed.
            sb.append(iuid + ",");
            sb.append(pid + ",");
            sb.append(mctype + ",");
            sb.append(record_seq + ",");                    
            sb.append(cname_b64 + ",");
            sb.append(mdate + ",");
            sb.append(objdata + ",");
            sb.append(pstatus + ",");
            sb.append(node + ",");
            sb.append(description_b64 + ",");
            sb.append(memo_b64 + ",");
            sb.append(Integer.toString(revise) + ",");

            writer.write(sb.toString() + "|\n");    
        }   
        
        return meta;
    }
    
    public String resolveContentPath(Connection conn, String node, boolean removeNode, String mts, String userpath) 
    {
        // Turns an '@'-separated node string into a '/'-joined path of item names, looking each
        // segment up in itemNameCache or in igcms for tenant mts. For example, 'node@A@B', with A
        // named Docs and B named Q1, gives '/Docs/Q1'. A segment with no matching row makes the
        // result null.
        String contentPath = "";
        
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        
        try 
        {
            String[] procs = node.split("@");
            // With removeNode, the last segment is left out, and a two-segment node such as
            // 'node@A' maps straight to '/'.
            if (removeNode && procs.length == 2) {
                contentPath = "/";
                return contentPath;
            }
            
            int limit = procs.length;
            if (removeNode) limit = limit - 1;
            String cname;
            String sql; 
            for(int i=0; i < limit; i++)
            {  
                // A node or NODE segment resets the path to empty, so any segments before it are
                // dropped.
                if (procs[i].equals("node") || procs[i].equals("NODE"))
                    contentPath = ("");
                else
                {
                    if (procs[i].equals("")) continue;
                    
                    // Segments are normalized first, so cache keys and query values use the same
                    // form.
                    String prn = MetaObject.normalizeHexId(procs[i]);
                    
                    // Names from earlier lookups are reused from itemNameCache. When itemNameCache is
                    // null, every segment is queried.
                    if (itemNameCache != null && itemNameCache.containsKey(prn)) {
                        contentPath = contentPath + "/"+ itemNameCache.get(prn).name;
                    } else {
                        
                        sql = "SELECT igcms.cname, igcms.mctype"
                                + " FROM igcms "
                                + " WHERE igcms.iuid=? AND igcms.pstatus IN (1, 8) AND igcms.mts=?"
                                + " AND igcms.cname NOT IN ('SYS_Document', 'SYS_Config')"; // The SYS_Document and SYS_Config must not be included !!
                        int dix = 1;
                        // The statement and result set are closed for each segment, so only one is
                        // open at a time.
                        pstmt = conn.prepareStatement(sql);
                        pstmt.setString(dix++, prn);
                        pstmt.setString(dix++, mts);
                        rset = pstmt.executeQuery();
                        if (rset.next()) {
                            cname = ContentDefinition.normalizeName(rset.getString("cname"));
                            int mctype = rset.getInt("mctype");
                            
                            // A row with an empty name adds nothing to the path and is not cached,
                            // but the lookup does not fail.
                            if (cname != null && !cname.equals("")) {
                                contentPath = contentPath + "/" + cname;
                                
                                if (itemNameCache != null)
                                    itemNameCache.put(prn, new CacheEntry(prn, cname, mctype));
                            }
                        } else {
                            // A missing item makes the result null, and the check after this block
                            // stops the loop.
                            contentPath = null;
                        }
                                                
                        rset.close(); rset = null;
                        pstmt.close(); pstmt = null;
                    }            
                }
                
                if (contentPath == null) 
                    break;
            }            
        } catch (Exception err) {
            LOG.error("error on get contentfullpath", err);
            contentPath = null;
        } finally {
            try {
                if (rset != null) rset.close(); rset = null;
                if (pstmt != null) pstmt.close(); pstmt = null;
            } catch (Exception err0) {
                LOG.error("Error while release resource", err0);
            }
        }
        
        // If an exception occurs, it is logged and null is returned.
        return contentPath;
    }
    
    private static Map<String, Map<String, String>> dictionaryCache = null;
    
    /**
     * Returns the dictionary message for file key and item messageCode, or messageCode itself when
     * none exists. A file named errors holding item E1 is stored as 'errors:E1', and
     * lookupParameter(..., "errors", "E1") finds it.
     */
    public static String lookupParameter(Connection conn, ContentService cs, 
            UserContext ctx, String key, String messageCode)
    {
        String loadedValue = messageCode;
        if (ctx != null && (key != null && key.length() > 0)) {
            String userCode = ctx.getMts();
            // loadDictionary always stores a map for the tenant, even an empty one, so a tenant
            // with no dictionary folder is not read again on every call.
            if ((dictionaryCache == null) 
                        || (dictionaryCache != null && !dictionaryCache.containsKey(userCode))) {
                loadDictionary(conn, cs, ctx, userCode);
            }
            
            if (dictionaryCache != null && dictionaryCache.containsKey(userCode)) {
                Map<String, String> map = dictionaryCache.get(userCode);
                String tempKey = key + ":" + messageCode;
                if (map.containsKey(tempKey)) {
                    loadedValue = map.get(tempKey);
                }
            }
        }
        return loadedValue;
    }
    
    private static void loadDictionary(Connection conn, ContentService cs, 
            UserContext ctx, String userCode)
    {
        if (dictionaryCache == null)
            dictionaryCache = new HashMap<String, Map<String, String>>();

        XmlDocument EDOC;
        
        Map<String, String> map = null;
        if (! dictionaryCache.containsKey(userCode)) {
            map = new HashMap<String, String>();
            dictionaryCache.put(userCode, map);
        } else {
            map = dictionaryCache.get(userCode);
        }
        
        String fp = cs.server.appRoot;
        if (! fp.endsWith("/")) 
            fp = fp + "/";
        
        // Files are read from appRoot/sysconfig/<tenant name>/dictionary. Every regular file is
        // read whatever its extension, and the file name becomes the key prefix.
        String mts_value = ContentService.lookupMtsName(conn, cs.server, userCode);
        fp += ("sysconfig/" + mts_value + "/dictionary");
        File folder = new File(fp);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            int len = files.length;
            for (int i=0; i < len; i++) {
                if (! files[i].isFile()) continue;
                String code = files[i].getName();
                
                String content = FileUtil.readFile(files[i]);
                EDOC = new XmlDocument(content);
                // A file that does not parse is skipped and adds no messages.
                if (! EDOC.hasError) 
                {
                    List<Node> nodes = XmlDocument.getChildElements(EDOC.selectNode("/item"));
                    for (int j=0; j < nodes.size(); j++) {
                        String key = XmlDocument.getAttribute(nodes.get(j), "name");
                        String message = XmlDocument.getNodeText(nodes.get(j));
                        map.put(code+":"+key, message);
                    }
                }
            }            
        }
    }    
    
    public static void clearDictionaryCache()
    {
        // Drops every tenant's dictionary; the next lookup for each tenant reloads it from disk.
        dictionaryCache = null;
    }
    
    /**
     * Log path of library in use for documents handling
     * Required for debugging purpose 
     */
    public static void logLibraryPaths()
    {
        // Asks each POI class's own loader for its .class resource and logs the URL path, which
        // shows the jar that supplied it. A class not visible as a resource gives a null URL, and
        // getPath then throws NullPointerException.
        ClassLoader cl = POIFSFileSystem.class.getClassLoader();
        URL url = cl.getResource("org/apache/poi/poifs/filesystem/POIFSFileSystem.class");
        String path = url.getPath();
        LOG.info("POI Core came from ->");
        LOG.info(path);
        
        cl = POIXMLDocument.class.getClassLoader();
        url = cl.getResource("org/apache/poi/POIXMLDocument.class");
        path = url.getPath();        
        LOG.info("POI OOXML came from ->");
        LOG.info(path);
        
        cl = HSLFSlideShow.class.getClassLoader();
        url = cl.getResource("org/apache/poi/hslf/usermodel/HSLFSlideShow.class");
        path = url.getPath();  
        LOG.info("POI Scratchpad came from ->");
        LOG.info(path);
    }
}
