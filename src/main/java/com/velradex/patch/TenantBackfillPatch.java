package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.04: runs only when a MIGRATE row asks for it. Gives the rows written without a tenant
 * since TenantTablePatch (3.03) the default tenant again.
 */
public class TenantBackfillPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(TenantBackfillPatch.class);
    public final static double VERSION = 3.04;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.4 tenant of rows without one.";

    public TenantBackfillPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            assignTenant(conn);
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
