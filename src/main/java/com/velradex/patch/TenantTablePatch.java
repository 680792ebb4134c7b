package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.03: the registry holds tenants. Adds igcmts and the tenant column mts to the tables the code
 * reads by tenant, and gives every row without a tenant the first tenant, made as "default"
 * when there is none.
 */
public class TenantTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(TenantTablePatch.class);
    public final static double VERSION = 3.03;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.3 tenant table and tenant columns.";

    public TenantTablePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            createTable(conn, dbType, "igcmts", "CREATE TABLE igcmts (mtu #CHAR#(17) NOT NULL, mtname #VARCHAR#(100), "
                    + "mdate #BIG_NUMBER#, pstatus #SMALL_NUMBER#, a1 #VARCHAR#(255), a2 #VARCHAR#(1000), PRIMARY KEY (mtu))");
            for (String table : TENANT_TABLES) {
                addColumn(conn, dbType, table, "mts", "#CHAR#(17)");
            }
            executeSchemaStatement(conn, "CREATE INDEX idx_igcms_f8 ON igcms (mts)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcusers_f2 ON igcusers (mts)");
            assignTenant(conn);
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
