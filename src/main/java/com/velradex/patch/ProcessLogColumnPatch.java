package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.32: the process log igcplog stores a service call in 255-character chunks (seq) with its
 * status code, and the yyyyMMddHHmmss times upddate and crddate the caller writes next to
 * the mdate and cdate of DateFieldPatch (2.02).
 */
public class ProcessLogColumnPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessLogColumnPatch.class);
    public final static double VERSION = 3.32;
    public final static String DESCRIPTION = "** Apply patch for bug 3.3.2 process log columns.";

    public ProcessLogColumnPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            addColumn(conn, dbType, "igcplog", "content", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcplog", "seq", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcplog", "statuscode", "#VARCHAR#(20)");
            addColumn(conn, dbType, "igcplog", "upddate", "#CHAR#(14)");
            addColumn(conn, dbType, "igcplog", "crddate", "#CHAR#(14)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
