package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2.04: the user, access, favourite, last-used, trash, install log, export, process log and
 * board tables name the item or user id iuid instead of uid; the index on it is built again.
 * igcobjectauth gets the writable and c_manage flags where they are missing.
 */
public class IuidColumnPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(IuidColumnPatch.class);
    public final static double VERSION = 2.04;
    public final static String DESCRIPTION = "** Apply patch for bug 2.0.4 row tables iuid column.";

    public IuidColumnPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            for (String table : TABLES) {
                dropIndex(conn, dbType, table, "idx_" + table + "_f1");
                renameColumn(conn, dbType, table, "uid", "iuid", "#CHAR#(17)");
                executeSchemaStatement(conn, "CREATE INDEX idx_" + table + "_f1 ON " + table + " (iuid)");
            }
            addColumn(conn, dbType, "igcobjectauth", "writable", "#CHAR#(1)");
            addColumn(conn, dbType, "igcobjectauth", "c_manage", "#CHAR#(1)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }

    private static final String[] TABLES = { "igcusers", "igcobjectauth", "igcuserduty", "igctlog", "igclu", "igcfab",
            "igctrashbin", "igcinstl", "igclexp", "igcplog" };
}
