/*
 * Adds the tenant column mts to igcappoption and an index on option type and tenant, then records
 * version 2.05 with its date.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2.05: igcappoption (ReportStyle and the other options) is kept per tenant: adds mts. Rows
 * that exist get their tenant in TenantTablePatch (3.03).
 */
public class AppOptionTenantPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(AppOptionTenantPatch.class);
    public final static double VERSION = 2.05;
    public final static String DESCRIPTION = "** Apply patch for bug 2.0.5 application option tenant column.";

    public AppOptionTenantPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            // The type is written as the #CHAR# token and passed to addColumn together with
            // dbType.
            addColumn(conn, dbType, "igcappoption", "mts", "#CHAR#(17)");
            // optype leads the index, so lookups by type alone can also use it.
            executeSchemaStatement(conn, "CREATE INDEX idx_igcappoption_f1 ON igcappoption (optype, mts)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
