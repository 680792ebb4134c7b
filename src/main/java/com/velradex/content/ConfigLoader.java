/*
 * Builds the application's runtime settings from either a parsed JSON object or an XML config
 * document, and pushes a few of them straight onto the server object and its static fields. Each
 * constructor picks the source, sets a fallback locale and calls initConfig, which creates the
 * result lists and sends control to loadJsonConfig or loadXmlConfig. Those walk the sections in a
 * fixed order (server, agents, database, email, applications, single sign-on) and fill the public
 * fields. Plain-text credentials are rewritten in the source tree with an "{ENC}" prefix, and when
 * that happens and saving was asked for, saveConfig writes the whole tree back to disk.
 */
package com.velradex.content;

import com.velradex.util.FileUtil;
import com.velradex.engine.db.CacheRuleParser;
import com.velradex.engine.db.DatabaseConfig;
import com.velradex.metaobject.DiskMirrorConfig;
import com.velradex.core.metaobject.EmailConfig;
import com.velradex.rpc.igcServer;
import com.velradex.util.JsonConfigUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Loads the configuration (JSON or config.xml) and applies it to the application
 */

public class ConfigLoader {

	/**
	 * One logger for the class; it records every parse step, the missing required keys and the
	 * rewrite warning.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);

	/**
	 * May be null; every use except saveConfig checks for null first, and saveConfig builds its
	 * output path from it.
	 */
	private igcServer server;
	/**
	 * Set only by the JSON constructor, so it stays null when the XML constructor is used.
	 */
	private JSONObject jsonConfig;
	/**
	 * Set only by the XML constructor; saveConfig serializes its document field.
	 */
	private XmlDocument xmlConfig;

	/**
	 * Created only when a server section exists; the agents code in both loaders reads it without
	 * checking, so the server section has to come before any agents section is used.
	 */
	public ServerConfig serverConfig;
	/**
	 * The null defaults are replaced by empty lists in initConfig before any parsing begins.
	 */
	public List<DatabaseConfig> databaseConnections = null;
	/**
	 * Gets the meta_connection entries; loadXmlDatabases and loadJsonDatabases append to it when
	 * their meta flag is true.
	 */
	public List<DatabaseConfig> metaConnections = null;
	/**
	 * NoSQL entries keep only type, name, credentials, hostname, node name and their source
	 * element.
	 */
	public List<DatabaseConfig> nosqlDatabases = null;
	/**
	 * Each element is a Properties holding just two keys, "name" and "url", one per key of the
	 * mainpage section.
	 */
	public List<Properties> mainPages;
	/**
	 * Always created in initConfig, so it is non-null even when there is no disk_mirror section.
	 */
	public DiskMirrorConfig diskMirror;
	/**
	 * Stays null unless the source has an email section.
	 */
	public EmailConfig emailConfig;
	public Properties settings;
	/**
	 * Reset to false by both constructors; only the server section can turn it on.
	 */
	public boolean ignoreError;

	/**
	 * Set only when single sign-on is enabled and names a non-empty class; otherwise null.
	 */
	public String ssoClass = null;
	/**
	 * Copied together with ssoClass; it may still be null when the ssomode key is absent.
	 */
	public String ssoMode = null;

	/**
	 * Raw pdf_codepage text from the applications section; null when that section or key is
	 * missing.
	 */
	private String pdfCodepage = null;

	/**
	 * Changed only to "quartz" or "server"; any other engine_type leaves this default.
	 */
	private String schedulerEngine = "quartz";
	/**
	 * Value for getServerMode when the scheduler runs inside this process; also the default.
	 */
	public static final int INTERNAL_SERVER = 1;
	public static final int EXTERNAL_SERVER = 2;
	/**
	 * Holds INTERNAL_SERVER or EXTERNAL_SERVER; an unknown or missing mode keeps the previous
	 * value.
	 */
	private int serverMode = INTERNAL_SERVER;

	/**
	 * Kept as "xlsx" unless excel_output gives a non-empty type.
	 */
	private String excelType = "xlsx";
	private String defaultFont = null;

	/**
	 * Taken from the "path" key of the python section; null when absent.
	 */
	public String pythonPath = null;

	/**
	 * Defaults to JSON; only the XML constructor changes it, and it must do so before initConfig
	 * runs because initConfig and saveConfig both branch on it.
	 */
	private int sourceMode = JSON_SOURCE;
	private static final int XML_SOURCE = 0;
	private static final int JSON_SOURCE = 1;

	/**
	 * Looks up a key and logs an error when it is missing, but still returns null instead of
	 * throwing, so parsing carries on with a null value.
	 */
	static private String getRequiredProperty(Properties props, String key) {
		String value = props.getProperty(key);
		if (value == null) {
			logger.error(">> Error : " + key + " is not specified.");
		}
		return value;
	}

	/**
	 * Load configuration from JSON
	 */
	public ConfigLoader(igcServer server, JSONObject config, boolean saveConfig) throws Exception {
		// The JSON constructor leaves sourceMode at its JSON_SOURCE default, so only the config
		// object needs storing here.
		jsonConfig = config;
		this.server = server;
		ignoreError = false;
		if (server != null) {
			// A default language is set before parsing so defaultLocale has a value even without a
			// server section. The configured language overwrites it later.
			server.defaultLocale = "en_US";
		}
		// Parsing happens inside the constructor, so any parse exception rethrown by the loaders
		// makes the construction fail.
		initConfig(saveConfig);
	}

	/**
	 * Load configuration from XML
	 */
	public ConfigLoader(igcServer server, XmlDocument doc, boolean saveConfig) throws Exception {
		// Must be set before initConfig, which picks the loader from this field.
		sourceMode = XML_SOURCE;
		xmlConfig = doc;
		this.server = server;
		ignoreError = false;
		if (server != null) {
			// Same fallback locale as the JSON path, later replaced by the language from the
			// server section.
			server.defaultLocale = "en_US";
		}
		initConfig(saveConfig);
	}

	public String getPdfCodepage() {
		return pdfCodepage;
	}

	public String getExcelType() {
		return excelType;
	}

	public String getDefaultFont() {
		return defaultFont;
	}

	public String getSchedulerEngine() {
		return schedulerEngine;
	}

	public int getServerMode() {
		return serverMode;
	}

	public JSONObject getJsonConfig() {
		return jsonConfig;
	}

	public XmlDocument getXmlConfig() {
		return xmlConfig;
	}

	/**
	 * Turns each child element into a DatabaseConfig appended to the meta or the data list, and
	 * returns true when at least one credential was rewritten in the XML tree.
	 */
	private boolean loadXmlDatabases(List<Node> dbList, boolean meta) {
		boolean modified = false;
		// Each entry is handled inside its own try, so one bad entry is logged and skipped while
		// the rest still load.
		for (int i = 0; i < dbList.size(); i++) {
			Node node = dbList.get(i);
			try {
				DatabaseConfig dbConfig = new DatabaseConfig();
				// The element's children become a flat Properties keyed by child name, which every
				// lookup below reads.
				Properties dbprop = XmlDocument.elementToProperties(node);
				// Entries without a name, or with an empty one, are skipped before anything is
				// read or rewritten.
				if (dbprop.getProperty("name") == null || "".equals(dbprop.getProperty("name"))) {
					continue;
				}
				logger.info(">> loading database configuration : " + dbprop.getProperty("name"));
				// The same type string sets both the database type and the dialect.
				String type = getRequiredProperty(dbprop, "databasetype");

				dbConfig.setDatabaseType(type);

				dbConfig.setName(getRequiredProperty(dbprop, "name"));
				dbConfig.setDialect(type);
				dbConfig.setJdbcDriver(getRequiredProperty(dbprop, "jdbcdriver"));
				dbConfig.setJdbcUrl(getRequiredProperty(dbprop, "jdbcurl"));

				String userId = getRequiredProperty(dbprop, "userid");
				// A value starting with "{ENC}" is decoded from the text after the five-character
				// prefix; for example "{ENC}abc" passes "abc" to NumberParser.decrypt.
				if (userId != null && userId.startsWith("{ENC}")) {
					userId = NumberParser.decrypt(userId.substring(5));
				} else if (userId != null) {
					// A plain value is kept in memory as it is, while its XML child text is
					// replaced by "{ENC}" plus the NumberParser.encrypt result, and the returned
					// flag is set so the caller can save the file.
					modified = true;
					XmlDocument.setChildText(node, "userid", "{ENC}" + NumberParser.encrypt(userId), false);
				}
				dbConfig.setUserId(userId);

				String password = getRequiredProperty(dbprop, "password");
				if (password != null && password.startsWith("{ENC}")) {
					password = NumberParser.decrypt(password.substring(5));
				} else if (password != null) {
					modified = true;
					XmlDocument.setChildText(node, "password", "{ENC}" + NumberParser.encrypt(password), false);
				}
				dbConfig.setPassword(password);

				// A missing userowlimit becomes "0", so the limit is 0; a non-numeric value throws
				// NumberFormatException and the entry is dropped by the catch below.
				dbConfig.setUserOwLimit(Integer.parseInt(dbprop.getProperty("userowlimit") == null ? "0" : dbprop
						.getProperty("userowlimit")));
				dbConfig.setValidateSql(dbprop.getProperty("validatesql") == null ? "" : dbprop
						.getProperty("validatesql"));
				// Autocommit defaults to on: it is true when the key is missing or exactly "T", so
				// "F" or "t" both give false.
				dbConfig.setAutoCommit(dbprop.getProperty("autocommit") == null
						|| "T".equals(dbprop.getProperty("autocommit")));

				// Each connection copies the server-wide static connection method rather than
				// reading one from the entry.
				dbConfig.connectionMethod = igcServer.connectionMethod;

				// An empty maxpoolsize is ignored like a missing one, which leaves the
				// DatabaseConfig default.
				if (dbprop.getProperty("maxpoolsize") != null && !"".equals(dbprop.getProperty("maxpoolsize"))) {
					dbConfig.setMaxPoolSize(Integer.parseInt(dbprop.getProperty("maxpoolsize")));
				}

				if (dbprop.getProperty("schemaname") != null) {
					dbConfig.setSchemaName(dbprop.getProperty("schemaname"));
				}

				if (dbprop.getProperty("charset_db") != null) {
					dbConfig.setCharsetDb(dbprop.getProperty("charset_db"));
				}

				if (dbprop.getProperty("charset_out") != null) {
					dbConfig.setCharsetOut(dbprop.getProperty("charset_out"));
				}

				// Flags other than the exact "T" are false, but only when the key is present; an
				// absent key leaves the DatabaseConfig default.
				if (dbprop.getProperty("monitor") != null) {
					dbConfig.monitor = "T".equals(dbprop.getProperty("monitor"));
				}

				if (dbprop.getProperty("enable_cache") != null) {
					dbConfig.cacheEnabled = "T".equals(dbprop.getProperty("enable_cache"));
				}

				// The raw rule text is parsed here, so a parse failure drops the entry through the
				// per-entry catch.
				if (dbprop.getProperty("cache_rule") != null) {
					dbConfig.cacheRule = CacheRuleParser.parse(dbprop.getProperty("cache_rule"));
				}

				if (dbprop.getProperty("cache_interval") != null) {
					dbConfig.cacheInterval = NumberParser.parseInt(dbprop.getProperty("cache_interval"));
				}

				if (dbprop.getProperty("query_timeout") != null) {
					dbConfig.queryTimeout = NumberParser.parseInt(dbprop.getProperty("query_timeout"));
				}

				if (dbprop.getProperty("schedule_query_timeout") != null) {
					dbConfig.scheduleQueryTimeout = NumberParser.parseInt(dbprop.getProperty("schedule_query_timeout"));
				}

				// The entry is added only after every field parsed, so a failing entry never shows
				// up half-filled in either list.
				if (meta) {
					metaConnections.add(dbConfig);
				} else {
					databaseConnections.add(dbConfig);
				}
			} catch (Exception e) {
				// The message is logged and the loop goes on; a credential rewritten before the
				// failure stays rewritten and the flag stays set.
				logger.error(">> error while reading database option : " + e.getMessage(), e);
			}
		}
		return modified;
	}

	/**
	 * Does for JSON arrays what loadXmlDatabases does for XML nodes: same keys, same defaults,
	 * same per-entry catch, and the same return value meaning a credential was rewritten.
	 */
	private boolean loadJsonDatabases(JSONArray dbList, boolean meta) {
		boolean modified = false;
		for (int i = 0; i < dbList.size(); i++) {
			JSONObject db = dbList.getJSONObject(i);
			try {
				DatabaseConfig dbConfig = new DatabaseConfig();
				// The JSON object is flattened into Properties for reading, while rewrites go to
				// the original object db so that saving keeps them.
				Properties dbprop = JsonConfigUtil.toProperties(db);
				if (dbprop.getProperty("name") == null || "".equals(dbprop.getProperty("name"))) {
					continue;
				}
				logger.info(">> loading database configuration : " + dbprop.getProperty("name"));
				String type = getRequiredProperty(dbprop, "databasetype");

				dbConfig.setDatabaseType(type);

				dbConfig.setName(getRequiredProperty(dbprop, "name"));
				dbConfig.setDialect(type);
				dbConfig.setJdbcDriver(getRequiredProperty(dbprop, "jdbcdriver"));
				dbConfig.setJdbcUrl(getRequiredProperty(dbprop, "jdbcurl"));

				String userId = getRequiredProperty(dbprop, "userid");
				if (userId != null && userId.startsWith("{ENC}")) {
					userId = NumberParser.decrypt(userId.substring(5));
				} else if (userId != null) {
					modified = true;
					// The JSON object is changed in place; toString(4) in saveConfig later writes
					// the prefixed value out.
					JsonConfigUtil.setJsonValue(db, "userid", "{ENC}" + NumberParser.encrypt(userId));
				}
				dbConfig.setUserId(userId);

				String password = getRequiredProperty(dbprop, "password");
				if (password != null && password.startsWith("{ENC}")) {
					password = NumberParser.decrypt(password.substring(5));
				} else if (password != null) {
					modified = true;
					JsonConfigUtil.setJsonValue(db, "password", "{ENC}" + NumberParser.encrypt(password));
				}
				dbConfig.setPassword(password);

				// Same defaults as the XML path: a missing limit gives 0 and a non-numeric one
				// drops the entry.
				dbConfig.setUserOwLimit(Integer.parseInt(dbprop.getProperty("userowlimit") == null ? "0" : dbprop
						.getProperty("userowlimit")));
				dbConfig.setValidateSql(dbprop.getProperty("validatesql") == null ? "" : dbprop
						.getProperty("validatesql"));
				dbConfig.setAutoCommit(dbprop.getProperty("autocommit") == null
						|| "T".equals(dbprop.getProperty("autocommit")));

				// Copies the static server-wide method, the same as for XML entries.
				dbConfig.connectionMethod = igcServer.connectionMethod;

				if (dbprop.getProperty("maxpoolsize") != null && !"".equals(dbprop.getProperty("maxpoolsize"))) {
					dbConfig.setMaxPoolSize(Integer.parseInt(dbprop.getProperty("maxpoolsize")));
				}

				if (dbprop.getProperty("schemaname") != null) {
					dbConfig.setSchemaName(dbprop.getProperty("schemaname"));
				}

				if (dbprop.getProperty("charset_db") != null) {
					dbConfig.setCharsetDb(dbprop.getProperty("charset_db"));
				}

				if (dbprop.getProperty("charset_out") != null) {
					dbConfig.setCharsetOut(dbprop.getProperty("charset_out"));
				}

				if (dbprop.getProperty("monitor") != null) {
					dbConfig.monitor = "T".equals(dbprop.getProperty("monitor"));
				}

				if (dbprop.getProperty("enable_cache") != null) {
					dbConfig.cacheEnabled = "T".equals(dbprop.getProperty("enable_cache"));
				}

				if (dbprop.getProperty("cache_rule") != null) {
					dbConfig.cacheRule = CacheRuleParser.parse(dbprop.getProperty("cache_rule"));
				}

				if (dbprop.getProperty("cache_interval") != null) {
					dbConfig.cacheInterval = NumberParser.parseInt(dbprop.getProperty("cache_interval"));
				}

				if (dbprop.getProperty("query_timeout") != null) {
					dbConfig.queryTimeout = NumberParser.parseInt(dbprop.getProperty("query_timeout"));
				}

				if (dbprop.getProperty("schedule_query_timeout") != null) {
					dbConfig.scheduleQueryTimeout = NumberParser.parseInt(dbprop.getProperty("schedule_query_timeout"));
				}

				// The meta flag picks the target list, so meta and data connections never end up
				// mixed.
				if (meta) {
					metaConnections.add(dbConfig);
				} else {
					databaseConnections.add(dbConfig);
				}
			} catch (Exception e) {
				// Logs and continues with the next entry; earlier entries are already in their
				// list.
				logger.error(">> error while reading database option : " + e.getMessage(), e);
			}
		}
		return modified;
	}

	/**
	 * The lists are rebuilt here so the loaders can append without null checks.
	 */
	private void initConfig(boolean saveConfig) throws Exception {
		databaseConnections = new ArrayList<DatabaseConfig>();
		metaConnections = new ArrayList<DatabaseConfig>();
		mainPages = new ArrayList<Properties>();
		nosqlDatabases = new ArrayList<DatabaseConfig>();
		// diskMirror is always created, even without a disk_mirror section.
		diskMirror = new DiskMirrorConfig();
		// Exactly one loader runs, chosen by the sourceMode that the constructor set.
		if (sourceMode == JSON_SOURCE) {
			loadJsonConfig(saveConfig);
		} else {
			loadXmlConfig(saveConfig);
		}
	}

	/**
	 * Reads each top-level JSON section in a fixed order, and updates sect before each step so a
	 * failure can be logged with where it happened.
	 */
	private void loadJsonConfig(boolean saveConfig) throws Exception {
		// sect is only used for the error log, so it names the last section that was entered.
		String sect = "Start Parse config file";
		try {
			// Set by any credential rewrite in any section; together with saveConfig it decides
			// the final write-back.
			boolean modified = false;
			Properties emailProps = null;
			Properties dbProps = null;

			sect = "... server node processing: ";
			// Without a server section serverConfig stays null and the locale keeps the
			// constructor's "en_US".
			JSONObject svr = jsonConfig.getJSONObject("server");
			if (svr != null) {
				// optBoolean gives false when ignore_error is missing or not a boolean.
				this.ignoreError = svr.optBoolean("ignore_error");

				Properties svrProp = JsonConfigUtil.toProperties(svr);
				sect = "... connection node processing: ";
				// The whole server object, as properties, builds the ServerConfig that the later
				// sections read from.
				serverConfig = new ServerConfig(svrProp);
				// A missing language falls back to "en_US" so that serverConfig and the server
				// locale always get a value.
				String lang = serverConfig.language;
				if (lang == null)
					lang = "en_US";
				serverConfig.language = lang;

				if (server != null) {
					server.defaultLocale = lang;
				}

				String datefm = serverConfig.dateFormat;
				if (datefm != null && !"".equals(datefm)) {
					// DATE_FORMAT is static, so a non-empty dateFormat here changes the format for
					// the whole process.
					igcServer.DATE_FORMAT = datefm;
				}

				// jobTypes is created only when a job key exists, so it keeps whatever
				// ServerConfig gave it otherwise.
				if (svr.containsKey("job")) {
					sect = "... job node processing: ";
					// parse job types (1: schedule, 2: hadoop)
					JSONArray jobList = svr.getJSONArray("job");
					if (jobList != null) {
						serverConfig.jobTypes = new HashMap<Integer, Boolean>();
						for (int i = 0; i < jobList.size(); i++) {
							// Example: ["schedule","hadoop"] gives {1: true, 2: true}, while
							// ["schedule","other"] gives only {1: true}; unknown names are
							// ignored.
							String job = jobList.getString(i);
							if ("schedule".equals(job)) {
								serverConfig.jobTypes.put(1, true);
							} else if ("hadoop".equals(job)) {
								serverConfig.jobTypes.put(2, true);
							}
						}
					}
				}
			}

			sect = "... agents node processing: ";
			// All agent fallbacks are added only inside this section, so a config without agents
			// keeps ServerConfig's own agent lists.
			if (jsonConfig.containsKey("agents")) {
				JSONObject agents = jsonConfig.getJSONObject("agents");
				if (agents != null) {
					JSONArray agentList;
					// A missing key leaves agentList null and skips the loop instead of looking up
					// a key that is not there.
					if (agents.containsKey("hadoop")) {
						agentList = agents.getJSONArray("hadoop");
					} else {
						agentList = null;
					}
					if (agentList != null) {
						for (int i = 0; i < agentList.size(); i++) {
							Properties props = JsonConfigUtil.toProperties(agentList.getJSONObject(i));
							AgentConfig ag = new AgentConfig(props);
							// Expects serverConfig to have been created by the server section
							// above.
							serverConfig.hadoopAgents.add(ag);
						}
					}
					// no agent configured: use the server connection settings
					if (serverConfig.hadoopAgents.size() == 0) {
						// The fallback agent takes the server's default URL as both site and url,
						// along with the default user and password; this happens only when no
						// hadoop agent was listed.
						AgentConfig agent = new AgentConfig(null);

						agent.site = serverConfig.defaultUrl;
						agent.user = serverConfig.defaultUser;
						agent.password = serverConfig.defaultPassword;
						agent.url = serverConfig.defaultUrl;

						serverConfig.hadoopAgents.add(agent);
					}

					if (agents.containsKey("schedule")) {
						agentList = agents.getJSONArray("schedule");
					} else {
						agentList = null;
					}
					if (agentList != null) {
						for (int i = 0; i < agentList.size(); i++) {
							Properties props = JsonConfigUtil.toProperties(agentList.getJSONObject(i));
							AgentConfig ag = new AgentConfig(props);
							serverConfig.scheduleAgents.add(ag);
						}
					}
					if (agents.containsKey("app")) {
						agentList = agents.getJSONArray("app");
					} else {
						agentList = null;
					}
					if (agentList != null) {
						for (int i = 0; i < agentList.size(); i++) {
							Properties props = JsonConfigUtil.toProperties(agentList.getJSONObject(i));
							AgentConfig ag = new AgentConfig(props);
							serverConfig.appAgents.add(ag);
						}
					}
					// no agent configured: use the server connection settings
					if (serverConfig.scheduleAgents.size() == 0) {
						// The schedule fallback is checked only after the app list is read, but it
						// uses the same default credentials as the hadoop one.
						AgentConfig agent = new AgentConfig(null);

						agent.site = serverConfig.defaultUrl;
						agent.user = serverConfig.defaultUser;
						agent.password = serverConfig.defaultPassword;
						agent.url = serverConfig.defaultUrl;

						serverConfig.scheduleAgents.add(agent);
					}
					// The app list gets the same one-agent fallback when it ended up empty.
					if (serverConfig.appAgents.size() == 0) {
						AgentConfig agent = new AgentConfig(null);

						agent.site = serverConfig.defaultUrl;
						agent.user = serverConfig.defaultUser;
						agent.password = serverConfig.defaultPassword;
						agent.url = serverConfig.defaultUrl;

						serverConfig.appAgents.add(agent);
					}
				}
			}

			sect = "... database node processing: ";
			// Each subsection is looked for on its own, so any one of meta, data or nosql can be
			// missing.
			if (jsonConfig.containsKey("database")) {
				JSONObject database = jsonConfig.getJSONObject("database");
				if (database != null) {

					// meta connection settings
					sect = "... database node processing: meta_connection";
					// Meta connections load first, and a true result from the helper marks the
					// config for saving.
					JSONArray metaDbList = database.getJSONArray("meta_connection");
					if (metaDbList != null) {
						if (loadJsonDatabases(metaDbList, true)) {
							modified = true;
						}
					}

					sect = "... database node processing: connection";
					JSONArray dbList;
					// The JSON key is "connections", while the XML loader reads "data_connection".
					if (database.containsKey("connections")) {
						dbList = database.getJSONArray("connections");
					} else {
						dbList = null;
					}
					if (dbList != null) {
						if (loadJsonDatabases(dbList, false)) {
							modified = true;
						}
					}

					// nosql databases
					sect = "... database node processing: nosql_db";
					JSONArray nosqlList;
					if (database.containsKey("nosqldb")) {
						nosqlList = database.getJSONArray("nosqldb");
					} else {
						nosqlList = null;
					}
					// NoSQL entries have no per-entry try, so one failure aborts the whole load
					// through the outer catch.
					if (nosqlList != null) {
						for (int i = 0; i < nosqlList.size(); i++) {
							JSONObject db = nosqlList.getJSONObject(i);

							// Unlike the relational helpers, entries without a name are not
							// skipped here.
							DatabaseConfig dbConfig = new DatabaseConfig();
							Properties dbprop = JsonConfigUtil.toProperties(db);
							logger.info(">> loading nosql database configuration : " + dbprop.getProperty("name"));
							// The type again sets both database type and dialect; the JDBC and
							// pool settings are not read for NoSQL.
							String type = getRequiredProperty(dbprop, "databasetype");

							dbConfig.setDatabaseType(type);

							String name = dbprop.getProperty("name");
							dbConfig.setName(name);
							dbConfig.setDialect(type);

							// The same "{ENC}" check as the relational helpers: prefixed values
							// are decoded, plain ones are replaced in db and mark the config as
							// changed.
							String userId = getRequiredProperty(dbprop, "userid");
							if (userId != null && userId.startsWith("{ENC}")) {
								userId = NumberParser.decrypt(userId.substring(5));
							} else if (userId != null) {
								modified = true;
								JsonConfigUtil.setJsonValue(db, "userid", "{ENC}" + NumberParser.encrypt(userId));
							}

							String password = getRequiredProperty(dbprop, "password");
							if (password != null && password.startsWith("{ENC}")) {
								password = NumberParser.decrypt(password.substring(5));
							} else if (password != null) {
								modified = true;
								JsonConfigUtil.setJsonValue(db, "password", "{ENC}" + NumberParser.encrypt(password));
							}

							// Missing hostname or nodename is logged by getRequiredProperty and
							// stored as null.
							dbConfig.setHostname(getRequiredProperty(dbprop, "hostname"));
							dbConfig.setUserId(userId);
							dbConfig.setPassword(password);
							dbConfig.setNodeName(getRequiredProperty(dbprop, "nodename"));
							// The raw JSON object is kept on the config, so it includes any
							// credential rewrite made just above.
							dbConfig.setSource(db);

							nosqlDatabases.add(dbConfig);
						}
					}
				}
			}

			if (jsonConfig.containsKey("email")) {
				sect = "... email node processing: ";
				JSONObject email = jsonConfig.getJSONObject("email");
				if (email != null) {
					this.emailConfig = new EmailConfig();
					// Keys come from the flattened copy, but values are read from the JSON object,
					// so enabled and useauth have to be real JSON booleans or getBoolean throws.
					Enumeration<Object> e = JsonConfigUtil.toProperties(email).keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						if (key.equals("enabled")) {
							// Keys that are not in this chain are ignored.
							this.emailConfig.enabled = email.getBoolean(key);
						} else if (key.equals("useauth")) {
							this.emailConfig.useAuth = email.getBoolean(key);
						} else if (key.equals("hostname")) {
							this.emailConfig.hostname = email.getString(key);
						} else if (key.equals("protocol")) {
							this.emailConfig.protocol = email.getString(key);
						} else if (key.equals("port")) {
							this.emailConfig.port = email.getString(key);
						} else if (key.equals("authuser")) {
							this.emailConfig.authUser = email.getString(key);
						} else if (key.equals("password")) {
							this.emailConfig.password = email.getString(key);
						} else if (key.equals("external")) {
							this.emailConfig.external = email.getString(key);
						}
					}
					// Credentials are checked after the key loop so that the prefix test sees the
					// raw stored values.
					String authUser = this.emailConfig.authUser;
					if (authUser != null && authUser.startsWith("{ENC}")) {
						authUser = NumberParser.decrypt(authUser.substring(5));
					} else if (authUser != null) {
						modified = true;
						JsonConfigUtil.setJsonValue(email, "authuser", "{ENC}" + NumberParser.encrypt(authUser));
					}
					this.emailConfig.authUser = authUser;

					String password = this.emailConfig.password;
					if (password != null && password.startsWith("{ENC}")) {
						password = NumberParser.decrypt(password.substring(5));
					} else if (password != null) {
						modified = true;
						JsonConfigUtil.setJsonValue(email, "password", "{ENC}" + NumberParser.encrypt(password));
					}
					this.emailConfig.password = password;
				}
			}
			if (jsonConfig.containsKey("applications")) {
				sect = "... applications node processing: ";
				JSONObject applications = jsonConfig.getJSONObject("applications");
				if (applications != null) {
					// The text is stored as it is, with no check; null when the key is missing.
					pdfCodepage = JsonConfigUtil.getJsonString(applications, "pdf_codepage");

					// main page
					JSONObject mainpage = applications.getJSONObject("mainpage");
					// Each key becomes one page entry, for example {"home": "/index"} gives
					// name=home and url=/index; the order follows Hashtable key order, not the
					// source order.
					if (mainpage != null) {
						Properties mainpageProps = JsonConfigUtil.toProperties(mainpage);
						Enumeration<Object> e = mainpageProps.keys();
						while (e.hasMoreElements()) {
							String key = e.nextElement().toString();
							Properties p = new Properties();
							p.put("name", key);
							p.put("url", mainpageProps.getProperty(key));
							this.mainPages.add(p);
						}
					}

					// Excel output setting
					JSONObject excelNode = applications.getJSONObject("excel_output");
					// An empty type or font is treated like a missing one and keeps the current
					// value.
					if (excelNode != null) {
						String excelOutputType = JsonConfigUtil.getJsonString(excelNode, "type");
						if (excelOutputType != null && excelOutputType.length() > 0) {
							excelType = excelOutputType;
						}
						String defFont = JsonConfigUtil.getJsonString(excelNode, "default_font");
						if (defFont != null && defFont.length() > 0) {
							defaultFont = defFont;
						}
					}

					// Scheduler configuration
					JSONObject schedulerNode = applications.getJSONObject("scheduler");
					// engine_type is checked against the two accepted names, so a typo silently
					// keeps "quartz".
					if (schedulerNode != null) {
						String engineType = JsonConfigUtil.getJsonString(schedulerNode, "engine_type");
						if (engineType != null && (engineType.equals("quartz") || engineType.equals("server"))) {
							schedulerEngine = engineType;
						}

						// The JSON key is "server_mode", while the XML loader reads "server_type";
						// the local variable hides the field, hence this.serverMode.
						String serverMode = JsonConfigUtil.getJsonString(schedulerNode, "server_mode");
						if ("internal".equals(serverMode)) {
							this.serverMode = INTERNAL_SERVER;
						} else if ("external".equals(serverMode)) {
							this.serverMode = EXTERNAL_SERVER;
						}
					}

					// disk mirror
					JSONObject mirror = applications.getJSONObject("disk_mirror");
					// getBoolean on enabled needs a JSON boolean; location and filename are read
					// as strings.
					if (mirror != null) {
						Enumeration<Object> e = JsonConfigUtil.toProperties(mirror).keys();
						while (e.hasMoreElements()) {
							String key = e.nextElement().toString();
							if (key.equals("enabled")) {
								this.diskMirror.enabled = mirror.getBoolean(key);
							} else if (key.equals("location")) {
								this.diskMirror.location = mirror.getString(key);
							} else if (key.equals("filename")) {
								this.diskMirror.setFilename(mirror.getString(key));
							}
						}
					}

					// python
					JSONObject python = applications.getJSONObject("python");
					// Only the path key is used; other keys in the python section are ignored.
					if (python != null) {
						Enumeration<Object> e = JsonConfigUtil.toProperties(python).keys();
						while (e.hasMoreElements()) {
							String key = e.nextElement().toString();
							if (key.equals("path")) {
								this.pythonPath = python.getString(key);
							}
						}
					}
				}
			}
			// Both SSO fields change only when enabled is true and ssoclass is present and not
			// empty.
			if (jsonConfig.containsKey("singlesignon")) {
				sect = "... sso node processing: ";
				JSONObject sso = jsonConfig.getJSONObject("singlesignon");
				if (sso != null) {
					Properties ssoProps = JsonConfigUtil.toProperties(sso);
					// optBoolean gives false for a missing or non-boolean enabled, which leaves
					// single sign-on off.
					boolean enableSso = sso.optBoolean("enabled");
					if (enableSso && ssoProps.containsKey("ssoclass") && !"".equals(ssoProps.getProperty("ssoclass"))) {
						ssoClass = ssoProps.getProperty("ssoclass");
						ssoMode = ssoProps.getProperty("ssomode");
					}
				}
			}

			// write back the config once plain credentials were encrypted
			if (modified && saveConfig) {
				// Saving happens only when a credential was rewritten and the caller asked for it,
				// so a file that is already all-prefixed is never rewritten.
				sect = "update configurations to file : ";
				this.saveConfig();
			}
		} catch (Exception e) {
			// Logs the cause and the last section reached, then rethrows so the constructor fails.
			logger.error("error while reading config file ", e);
			logger.error("Parsing Configuration Status : " + sect);
			throw e;
		}
	}

	/**
	 * Same steps and order as loadJsonConfig, but it reads XPath-selected elements, where the
	 * server and agent settings come from attributes and the other values come from child text.
	 */
	private void loadXmlConfig(boolean saveConfig) throws Exception {
		String sect = "Start Parse config file";
		try {
			boolean modified = false;
			Properties emailProps = null;
			Properties dbProps = null;
			List<Node> dbList = null;
			Node node = null;
			sect = "... server node processing: ";
			// XPath from the root; a missing server element leaves serverConfig null, as in the
			// JSON path.
			node = xmlConfig.selectNode("/config/server");
			if (node != null) {
				// The server settings are the element's attributes, not its children.
				Properties serverNode = XmlDocument.attributesToProperties(node);
				// Case-insensitive here, so "TRUE" or "True" also turns error ignoring on.
				this.ignoreError = "true".equalsIgnoreCase(serverNode.getProperty("ignore_error"));

				sect = "... connection node processing: ";
				serverConfig = new ServerConfig(serverNode);
				String lang = serverConfig.language;
				if (lang == null)
					lang = "en_US";
				serverConfig.language = lang;

				if (server != null) {
					server.defaultLocale = lang;
				}

				String datefm = serverConfig.dateFormat;
				if (datefm != null && !"".equals(datefm)) {
					igcServer.DATE_FORMAT = datefm;
				}

				// node is reused for the job child; later sections select their own nodes again
				// from the document.
				node = XmlDocument.getChild(node, "job");
				if (node != null) {
					sect = "... job node processing: ";
					// parse job types (1: schedule, 2: hadoop)
					List<Node> jobList = XmlDocument.getChildElements(node);
					// Each job child's "name" text is mapped the same way as the JSON strings:
					// schedule gives 1, hadoop gives 2.
					if (jobList != null) {
						serverConfig.jobTypes = new HashMap<Integer, Boolean>();
						for (int i = 0; i < jobList.size(); i++) {
							String job = XmlDocument.getChildText(jobList.get(i), "name");
							if ("schedule".equals(job)) {
								serverConfig.jobTypes.put(1, true);
							} else if ("hadoop".equals(job)) {
								serverConfig.jobTypes.put(2, true);
							}
						}
					}
				}
			}

			sect = "... agents node processing: ";
			// One agents element holds every agent type; each child says its kind through a name
			// child.
			node = xmlConfig.selectNode("/config/agents");
			if (node != null) {
				List<Node> agentList = XmlDocument.getChildElements(node);
				for (int i = 0; i < agentList.size(); i++) {
					// The name child picks the list, while the attributes build the AgentConfig;
					// children with other names are dropped.
					String name = XmlDocument.getChildText(agentList.get(i), "name");
					Properties props = XmlDocument.attributesToProperties(agentList.get(i));
					if ("hadoop".equals(name)) {
						serverConfig.hadoopAgents.add(new AgentConfig(props));
					} else if ("schedule".equals(name)) {
						serverConfig.scheduleAgents.add(new AgentConfig(props));
					} else if ("app".equals(name)) {
						serverConfig.appAgents.add(new AgentConfig(props));
					}
				}
				// no agent configured: use the server connection settings
				if (serverConfig.hadoopAgents.size() == 0) {
					// The fallbacks match the JSON ones: the server defaults fill in each list
					// that stayed empty.
					AgentConfig agent = new AgentConfig(null);

					agent.site = serverConfig.defaultUrl;
					agent.user = serverConfig.defaultUser;
					agent.password = serverConfig.defaultPassword;
					agent.url = serverConfig.defaultUrl;

					serverConfig.hadoopAgents.add(agent);
				}
				if (serverConfig.scheduleAgents.size() == 0) {
					AgentConfig agent = new AgentConfig(null);

					agent.site = serverConfig.defaultUrl;
					agent.user = serverConfig.defaultUser;
					agent.password = serverConfig.defaultPassword;
					agent.url = serverConfig.defaultUrl;

					serverConfig.scheduleAgents.add(agent);
				}
				if (serverConfig.appAgents.size() == 0) {
					AgentConfig agent = new AgentConfig(null);

					agent.site = serverConfig.defaultUrl;
					agent.user = serverConfig.defaultUser;
					agent.password = serverConfig.defaultPassword;
					agent.url = serverConfig.defaultUrl;

					serverConfig.appAgents.add(agent);
				}
			}

			sect = "... database node processing: ";
			// Kept in its own variable because node is reassigned for each database subsection.
			Node dbNode = xmlConfig.selectNode("/config/database");
			if (dbNode != null) {

				// meta connection settings
				sect = "... database node processing: meta_connection";
				// The result of loadXmlDatabases marks the config for saving when the helper
				// rewrote a credential.
				node = XmlDocument.getChild(dbNode, "meta_connection");
				if (node != null) {
					dbList = XmlDocument.getChildElements(node);
					if (loadXmlDatabases(dbList, true)) {
						modified = true;
					}
				}

				sect = "... database node processing: connection";
				// Relational data connections live under data_connection in XML.
				node = XmlDocument.getChild(dbNode, "data_connection");
				if (node != null) {
					dbList = XmlDocument.getChildElements(node);
					if (loadXmlDatabases(dbList, false)) {
						modified = true;
					}
				}

				// nosql databases
				sect = "... database node processing: nosql_db";
				// NoSQL entries are handled here without a per-entry try, so a failure stops the
				// whole load.
				node = XmlDocument.getChild(dbNode, "nosqldb");
				if (node != null) {
					dbList = XmlDocument.getChildElements(node);
					for (int i = 0; i < dbList.size(); i++) {
						node = dbList.get(i);

						DatabaseConfig dbConfig = new DatabaseConfig();
						// Uses dbProps from the method scope; a new one is built for each entry.
						dbProps = XmlDocument.elementToProperties(node);
						logger.info(">> loading nosql database configuration : " + dbProps.getProperty("name"));
						String type = getRequiredProperty(dbProps, "databasetype");

						dbConfig.setDatabaseType(type);

						String name = dbProps.getProperty("name");
						dbConfig.setName(name);
						dbConfig.setDialect(type);

						String userId = getRequiredProperty(dbProps, "userid");
						if (userId != null && userId.startsWith("{ENC}")) {
							userId = NumberParser.decrypt(userId.substring(5));
						} else if (userId != null) {
							modified = true;
							XmlDocument.setChildText(node, "userid", "{ENC}" + NumberParser.encrypt(userId), false);
						}

						String password = getRequiredProperty(dbProps, "password");
						if (password != null && password.startsWith("{ENC}")) {
							password = NumberParser.decrypt(password.substring(5));
						} else if (password != null) {
							modified = true;
							XmlDocument.setChildText(node, "password", "{ENC}" + NumberParser.encrypt(password), false);
						}

						dbConfig.setHostname(getRequiredProperty(dbProps, "hostname"));
						dbConfig.setUserId(userId);
						dbConfig.setPassword(password);
						dbConfig.setNodeName(getRequiredProperty(dbProps, "nodename"));
						// Keeps the XML element, which already holds any rewritten credential
						// text.
						dbConfig.setSource(node);

						nosqlDatabases.add(dbConfig);
					}
				}
			}

			// Values here are child texts, so booleans are compared with the exact string "true".
			node = xmlConfig.selectNode("/config/email");
			if (node != null) {
				sect = "... email node processing: ";
				this.emailConfig = new EmailConfig();
				// If the email element has no children, no fields are set and emailConfig keeps
				// the defaults of its constructor.
				Properties email = XmlDocument.elementToProperties(node);
				Enumeration<Object> e = email.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement().toString();
					String val = email.getProperty(key);
					if (key.equals("enabled")) {
						// Only the lowercase "true" enables; "TRUE" or "yes" give false.
						this.emailConfig.enabled = val.equals("true");
					} else if (key.equals("useauth")) {
						this.emailConfig.useAuth = val.equals("true");
					} else if (key.equals("hostname")) {
						this.emailConfig.hostname = val;
					} else if (key.equals("protocol")) {
						this.emailConfig.protocol = val;
					} else if (key.equals("port")) {
						this.emailConfig.port = val;
					} else if (key.equals("authuser")) {
						this.emailConfig.authUser = val;
					} else if (key.equals("password")) {
						this.emailConfig.password = val;
					} else if (key.equals("external")) {
						this.emailConfig.external = val;
					}
				}

				// Rewrites go into the element's child texts, so saveConfig writes the prefixed
				// values.
				String authUser = this.emailConfig.authUser;
				if (authUser != null && authUser.startsWith("{ENC}")) {
					authUser = NumberParser.decrypt(authUser.substring(5));
				} else if (authUser != null) {
					modified = true;
					XmlDocument.setChildText(node, "authuser", "{ENC}" + NumberParser.encrypt(authUser), false);
				}
				this.emailConfig.authUser = authUser;

				String password = this.emailConfig.password;
				if (password != null && password.startsWith("{ENC}")) {
					password = NumberParser.decrypt(password.substring(5));
				} else if (password != null) {
					modified = true;
					XmlDocument.setChildText(node, "password", "{ENC}" + NumberParser.encrypt(password), false);
				}
				this.emailConfig.password = password;
			}

			node = xmlConfig.selectNode("/config/applications");
			if (node != null) {
				sect = "... applications node processing: ";
				// pdf_codepage is a child text here, null when missing.
				pdfCodepage = XmlDocument.getChildText(node, "pdf_codepage");

				// main page
				Node child = XmlDocument.getChild(node, "mainpage");
				// Same name/url mapping as in JSON, with each child element name as the page name.
				if (child != null) {
					Properties ep = XmlDocument.elementToProperties(child);
					Enumeration<Object> e = ep.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						Properties p = new Properties();
						p.put("name", key);
						p.put("url", ep.getProperty(key));
						this.mainPages.add(p);
					}
				}
				Node childEx = null;

				// Excel output setting
				childEx = XmlDocument.getChild(node, "excel_output");
				if (childEx != null) {
					String excelOutputType = XmlDocument.getChildText(childEx, "type");
					if (excelOutputType != null && excelOutputType.length() > 0) {
						excelType = excelOutputType;
					}
					String defFont = XmlDocument.getChildText(childEx, "default_font");
					if (defFont != null && defFont.length() > 0) {
						defaultFont = defFont;
					}
				}

				// Scheduler configuration
				childEx = XmlDocument.getChild(node, "scheduler");
				if (childEx != null) {
					String engineType = XmlDocument.getChildText(childEx, "engine_type");
					if (engineType != null && (engineType.equals("quartz") || engineType.equals("server"))) {
						schedulerEngine = engineType;
					}
					// The XML child is server_type; a missing or unknown value keeps the current
					// mode.
					String serverMode = XmlDocument.getChildText(childEx, "server_type");
					if ("internal".equals(serverMode)) {
						this.serverMode = INTERNAL_SERVER;
					} else if ("external".equals(serverMode)) {
						this.serverMode = EXTERNAL_SERVER;
					}
				}

				// disk mirror
				childEx = XmlDocument.getChild(node, "disk_mirror");
				if (childEx != null) {
					Properties mirror = XmlDocument.elementToProperties(childEx);
					Enumeration<Object> e = mirror.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						String val = mirror.getProperty(key);
						if (key.equals("enabled")) {
							// Only the exact "true" turns mirroring on; the constant-first
							// comparison also gives false for a missing value.
							this.diskMirror.enabled = "true".equals(val);
						} else if (key.equals("location")) {
							this.diskMirror.location = val;
						} else if (key.equals("filename")) {
							this.diskMirror.setFilename(val);
						}
					}
				}

				// python
				childEx = XmlDocument.getChild(node, "python");
				if (childEx != null) {
					Properties python = XmlDocument.elementToProperties(childEx);
					Enumeration<Object> e = python.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						String val = python.getProperty(key);
						if (key.equals("path")) {
							this.pythonPath = val;
						}
					}
				}
			}

			node = xmlConfig.selectNode("/config/singlesignon");
			if (node != null) {
				sect = "... sso node processing: ";
				Properties ssoProps = XmlDocument.elementToProperties(node);
				// Exact "true" only; anything else, including absence, leaves ssoClass and ssoMode
				// null.
				boolean enableSso = "true".equals(ssoProps.getProperty("enabled"));
				if (enableSso && ssoProps.containsKey("ssoclass") && !"".equals(ssoProps.getProperty("ssoclass"))) {
					ssoClass = ssoProps.getProperty("ssoclass");
					ssoMode = ssoProps.getProperty("ssomode");
				}
			}

			// write back the config once plain credentials were encrypted
			if (modified && saveConfig) {
				// Written only after every section parsed, so a half-processed tree is never
				// saved.
				sect = "update configurations to file : ";
				this.saveConfig();
			}
		} catch (Exception e) {
			logger.error("error while reading config file ", e);
			logger.error("Parsing Configuration Status : " + sect);
			throw e;
		}
	}

	/**
	 * Serializes whichever source tree was loaded, including any in-place credential rewrites, and
	 * overwrites the file under the server's config folder; it needs a non-null server for its
	 * appRoot.
	 */
	public void saveConfig() {
		String content = null;
		// The JSON default name; the XML branch replaces it with config.xml.
		String filename = "config.igc";
		if (sourceMode == JSON_SOURCE) {
			// Pretty-printed with an indent of four spaces.
			content = jsonConfig.toString(4);
		} else {
			// The DOM document is serialized and then formatted before writing.
			content = XmlDocument.format(XmlDocument.serialize(xmlConfig.document));
			filename = "config.xml";
		}
		logger.error(">> System modified config.igc and overwrite existing");
		// The path is appRoot + "/config/" + filename, for example appRoot/config/config.igc.
		FileUtil.writeFile(server.appRoot + "/config/" + filename, content);
	}

}
