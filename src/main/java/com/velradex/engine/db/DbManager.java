package com.velradex.engine.db;

import com.velradex.core.datasource.DataSourceDef;
import com.velradex.engine.datasource.DataSourceHandle;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connections per configured database, keyed by CacheRuleParser.normalizeName. A database is
 * pooled (tomcat-jdbc) when the configuration's connectionpool is on and its connection_method
 * is "tomcat_dbcp"; otherwise every getConnection opens a plain JDBC connection through
 * DriverManager. The pool is made on the first getConnection, so the password copied onto the
 * handle after addDatabase is in place by then.
 */
public class DbManager
{
    private static final Logger LOG = LoggerFactory.getLogger(DbManager.class);
    
    private static final String POOL_METHOD = "tomcat_dbcp";
    
    private igcServer server;
    private Map<String, CacheRuleParser> databases = new HashMap<String, CacheRuleParser>();
    private Map<String, Integer> schemaTypes = new HashMap<String, Integer>();
    private Map<String, DataSource> pools = new HashMap<String, DataSource>();
    private Map<String, DataSourceDef> dataSourceDefs = new HashMap<String, DataSourceDef>();
    
    private DbManager(igcServer server)
    {
        this.server = server;
    }
    
    public static DbManager create(igcServer server)
    {
        return new DbManager(server);
    }
    
    /**
     * Starts from an empty registry: open pools are closed and every database is forgotten.
     */
    public synchronized void init()
    {
        for (String name : pools.keySet())
            closePool(pools.get(name));
        pools.clear();
        databases.clear();
        schemaTypes.clear();
        dataSourceDefs.clear();
    }
    
    /**
     * Maps a configured database type to the int code the dialect code switches on: 1 Oracle,
     * 5 MySQL/MariaDB, 10 SQL Server, 21 DB2, 52 PostgreSQL. A numeric string is its own code;
     * an unknown or missing name gives -1.
     */
    public static int resolveType(String type)
    {
        if (type == null)
            return -1;
        String t = type.trim().toLowerCase();
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
        }
        if (t.equals("oracle"))
            return 1;
        if (t.equals("mysql") || t.equals("mariadb"))
            return 5;
        if (t.equals("mssql") || t.equals("sqlserver"))
            return 10;
        if (t.equals("db2"))
            return 21;
        if (t.equals("postgresql") || t.equals("postgres"))
            return 52;
        return -1;
    }
    
    /**
     * Records the type of a database before addDatabase registers it.
     */
    public synchronized void setSchema(String url, String name, int type)
    {
        schemaTypes.put(CacheRuleParser.normalizeName(name), type);
    }
    
    public synchronized void addDatabase(String name, String url, String user, String schema,
            String driver, String charset, boolean poolEnabled, Properties extraProps, boolean sync)
    {
        String key = CacheRuleParser.normalizeName(name);
        // A database registered again gets a new pool with the new settings.
        closePool(pools.remove(key));
        
        CacheRuleParser db = new CacheRuleParser(key);
        db.url = url;
        db.user = user;
        db.schema = schema;
        db.driver = driver;
        db.charset = charset;
        db.poolEnabled = poolEnabled;
        db.extraProps = extraProps;
        db.sync = sync;
        Integer type = schemaTypes.get(key);
        db.dbType = type == null ? -1 : type;
        databases.put(key, db);
    }
    
    public synchronized CacheRuleParser getDatabase(String name)
    {
        return databases.get(CacheRuleParser.normalizeName(name));
    }
    
    /**
     * The db type code of a database, 0 when it is not registered.
     */
    public int getDbType(String name)
    {
        CacheRuleParser db = getDatabase(name);
        return db == null ? 0 : db.dbType;
    }
    
    public synchronized void registerDataSource(String name, DataSource ds)
    {
        pools.put(CacheRuleParser.normalizeName(name), ds);
    }
    
    public Connection getConnection(String name) throws SQLException
    {
        String key = CacheRuleParser.normalizeName(name);
        DataSource ds;
        CacheRuleParser db;
        synchronized (this) {
            ds = pools.get(key);
            db = databases.get(key);
            if (ds == null && db != null && isPooled(db)) {
                ds = createPool(db);
                pools.put(key, ds);
            }
        }
        if (ds != null)
            return ds.getConnection();
        if (db == null)
            throw new SQLException("Database " + name + " is not registered");
        
        try {
            if (db.driver != null && db.driver.length() > 0)
                Class.forName(db.driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver " + db.driver + " not found", e);
        }
        Properties props = new Properties();
        if (db.extraProps != null)
            props.putAll(db.extraProps);
        if (db.user != null)
            props.setProperty("user", db.user);
        if (db.password != null)
            props.setProperty("password", db.password);
        return DriverManager.getConnection(db.url, props);
    }
    
    public void releaseConnection(String name, Connection conn)
    {
        if (conn == null)
            return;
        try {
            // A pooled connection goes back to its pool on close.
            if (!conn.isClosed())
                conn.close();
        } catch (SQLException e) {
            LOG.error("error on release connection " + name, e);
        }
    }
    
    /**
     * With shutdown set, the pool of the database is closed after the connection is released,
     * as a stand-alone run does at its end.
     */
    public void releaseConnection(String name, Connection conn, boolean shutdown)
    {
        releaseConnection(name, conn);
        if (shutdown) {
            synchronized (this) {
                closePool(pools.remove(CacheRuleParser.normalizeName(name)));
            }
        }
    }
    
    /**
     * Called after a failure, before the connection is released: work not yet committed is
     * rolled back so it does not reach the next user of the connection.
     */
    public void discardConnection(String name, Connection conn)
    {
        if (conn == null)
            return;
        try {
            if (!conn.isClosed() && !conn.getAutoCommit())
                conn.rollback();
        } catch (SQLException e) {
            LOG.error("error on discard connection " + name, e);
        }
    }
    
    public boolean isConnectionValid(String name, Connection conn)
    {
        try {
            return conn != null && !conn.isClosed() && conn.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }
    
    /**
     * Gives back a connection that DataSourceHandle.openConnection took from the source's
     * database; with release false the connection is kept open for further use.
     */
    public void releaseSourceConnection(DataSourceHandle source, Connection conn, boolean release)
    {
        if (release)
            releaseConnection(source != null && source.source != null ? source.source.name : null, conn);
    }
    
    public synchronized DataSourceDef getDataSource(String name)
    {
        return dataSourceDefs.get(name);
    }
    
    /**
     * Drops what is cached for a connection definition, so the next use reads it again.
     */
    public synchronized void invalidate(String name)
    {
        dataSourceDefs.remove(name);
    }
    
    private boolean isPooled(CacheRuleParser db)
    {
        return server != null && server.usePool && db.poolEnabled
                && POOL_METHOD.equalsIgnoreCase(igcServer.connectionMethod);
    }
    
    private DataSource createPool(CacheRuleParser db)
    {
        PoolProperties p = new PoolProperties();
        p.setUrl(db.url);
        if (db.driver != null && db.driver.length() > 0)
            p.setDriverClassName(db.driver);
        p.setUsername(db.user);
        p.setPassword(db.password);
        if (db.extraProps != null) {
            Properties props = new Properties();
            props.putAll(db.extraProps);
            p.setDbProperties(props);
        }
        if (db.maxConnections > 0) {
            p.setMaxActive(db.maxConnections);
            p.setMaxIdle(db.maxConnections);
            p.setMinIdle(Math.min(p.getMinIdle(), db.maxConnections));
            p.setInitialSize(Math.min(p.getInitialSize(), db.maxConnections));
        }
        // A connection idle past the server's timeout is checked before it is handed out.
        p.setTestOnBorrow(true);
        LOG.info("create connection pool for " + db.name);
        return new org.apache.tomcat.jdbc.pool.DataSource(p);
    }
    
    private static void closePool(DataSource ds)
    {
        if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource)
            ((org.apache.tomcat.jdbc.pool.DataSource) ds).close();
    }
}
