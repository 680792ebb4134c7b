package com.velradex.engine.datasource;

import com.velradex.core.datasource.DataSourceDef;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

/**
 * An open analysis data source. Connections come from igcServer.dbManager under the source's
 * name and go back through dbManager.releaseSourceConnection(handle, connection, boolean).
 */
public class DataSourceHandle {

    public final igcServer server;
    public final DataSourceDef source;

    public DataSourceHandle(igcServer server, DataSourceDef source) {
        this.server = server;
        this.source = source;
    }

    /**
     * @return a handle on the given source, or null when there is no source
     */
    public static DataSourceHandle open(igcServer server, DataSourceDef source) {
        return source == null ? null : new DataSourceHandle(server, source);
    }

    /**
     * Takes a connection to the source from the DbManager.
     *
     * @param catalog catalog to switch the connection to, or null to keep the source's default
     */
    public Connection openConnection(String catalog) throws Exception {
        Connection connection = server.dbManager.getConnection(source.name);
        if (connection != null && catalog != null) {
            try {
                connection.setCatalog(catalog);
            } catch (Exception e) {
                server.dbManager.releaseSourceConnection(this, connection, true);
                throw e;
            }
        }
        return connection;
    }
}
