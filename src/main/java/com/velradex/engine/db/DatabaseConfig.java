/*
 * Holds the settings of one configured database connection: private fields written through
 * setters, several of which are aliases for the same field, and public fields written directly.
 * Setters are independent of one another, so where two aliases write one field, the later call
 * wins.
 */
package com.velradex.engine.db;

import java.util.Properties;

/**
 * One configured database connection, as read from the meta_connection, connections and nosqldb
 * entries of the configuration. The same object is handed to DbManager when the database is
 * registered.
 */
public class DatabaseConfig
{
    private String name;
    private String type;
    private String dialect;
    private String driver;
    private String username;
    private String password;
    private String schema;
    private String charsetOut;
    private String nodeName;
    private String validateSql = "";
    private String description;
    private String owner;
    private String flag;
    private int userOwLimit = 0;
    /**
     * Pool size used when setMaxPoolSize is never called, so getMaxConnections returns 10 by
     * default.
     */
    private int maxConnections = 10;
    private boolean autoCommit = true;
    private Object source;

    /** JDBC url of a relational entry, host name of a nosql entry. */
    public String host;
    public String charset;
    public String catalog;
    public Properties options;
    public Properties extraProps;
    public boolean sync = false;
    /**
     * Pooling starts on for every entry and stays on unless a caller sets it to false.
     */
    public boolean poolEnabled = true;

    public String connectionMethod;
    public boolean monitor = false;
    public boolean cacheEnabled = false;
    public java.util.List<String> cacheRule;
    public int cacheInterval;
    public int queryTimeout;
    public int scheduleQueryTimeout;

    public DatabaseConfig()
    {
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    /**
     * Writes the same field as setType, so getType returns whichever of the two ran last.
     */
    public void setDatabaseType(String type) { this.type = type; }

    public void setDialect(String dialect) { this.dialect = dialect; }

    public String getDriver() { return driver; }
    public void setDriver(String driver) { this.driver = driver; }
    /**
     * Alias of setDriver; both fill the field getDriver returns.
     */
    public void setJdbcDriver(String driver) { this.driver = driver; }

    public String getHost() { return host; }
    /**
     * setJdbcUrl and setHostname share host, so one object keeps either a JDBC url or a host name,
     * not both; the later setter overwrites the earlier.
     */
    public void setJdbcUrl(String url) { this.host = url; }
    public void setHostname(String hostname) { this.host = hostname; }

    public String getUsername() { return username; }
    /**
     * The user id is stored as the field getUsername returns.
     */
    public void setUserId(String userId) { this.username = userId; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getSchema() { return schema; }
    public void setSchemaName(String schema) { this.schema = schema; }

    public String getCharset() { return charset; }
    /**
     * Fills the charset getCharset returns; setCharsetOut below writes a separate field.
     */
    public void setCharsetDb(String charset) { this.charset = charset; }
    public void setCharsetOut(String charsetOut) { this.charsetOut = charsetOut; }

    public int getMaxConnections() { return maxConnections; }
    /**
     * Replaces the default of 10 that getMaxConnections otherwise returns.
     */
    public void setMaxPoolSize(int size) { this.maxConnections = size; }

    public void setUserOwLimit(int limit) { this.userOwLimit = limit; }
    public void setValidateSql(String sql) { this.validateSql = sql; }
    public void setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; }

    public void setNodeName(String nodeName) { this.nodeName = nodeName; }
    public void setSource(Object source) { this.source = source; }

    public String getDescription() { return description; }
    public String getOwner() { return owner; }
    public String getFlag() { return flag; }
}
