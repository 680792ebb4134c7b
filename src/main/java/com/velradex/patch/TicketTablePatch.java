/*
 * Creates the ticket table igctk, indexes it on iuid and records version 3.21. An exception is
 * logged and leaves the version unrecorded.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.21: adds igctk, the tickets (iuid) issued to a user for a session, with their creation and
 * expiry dates (yyyyMMddHHmmss) and status.
 */
public class TicketTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(TicketTablePatch.class);
    public final static double VERSION = 3.21;
    public final static String DESCRIPTION = "** Apply patch for bug 3.2.1 ticket table.";

    public TicketTablePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            // The three dates are CHAR(14) because yyyyMMddHHmmss is 4+2+2+2+2+2 = 14 characters.
            // pstatus is a single character rather than the SMALL_NUMBER other tables use.
            createTable(conn, dbType, "igctk", "CREATE TABLE igctk (iuid #CHAR#(17), suid #VARCHAR#(100), memo #VARCHAR#(255), "
                    + "createdate #CHAR#(14), expiredate #CHAR#(14), updatedate #CHAR#(14), auid #VARCHAR#(255), "
                    + "pstatus #CHAR#(1), mts #CHAR#(17))");
            // The index is not unique, so the schema does not stop two rows with the same ticket
            // id.
            executeSchemaStatement(conn, "CREATE INDEX idx_igctk_f1 ON igctk (iuid)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
