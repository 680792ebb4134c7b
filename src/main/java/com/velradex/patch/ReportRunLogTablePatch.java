/*
 * Creates the report run log table through createTable, passing the table name and the full DDL
 * with #...# type tokens together with dbType. It then indexes the table by jobid and records
 * version 3.02; any exception is only logged and skips the version record.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.02: adds igcrptlogs, one row per report run (job, user, host, item, status, times, message;
 * plast marks the latest row of a job).
 */
public class ReportRunLogTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(ReportRunLogTablePatch.class);
    public final static double VERSION = 3.02;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.2 report run log table.";

    public ReportRunLogTablePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            // luid has no primary key or unique index. The times crttime, updtime and pellapsed
            // are BIG_NUMBER columns, unlike the 14-character date strings of other tables.
            createTable(conn, dbType, "igcrptlogs", "CREATE TABLE igcrptlogs (luid #CHAR#(17), jobid #VARCHAR#(100), "
                    + "userid #VARCHAR#(100), hostaddr #VARCHAR#(100), hostname #VARCHAR#(255), objpath #VARCHAR#(1000), "
                    + "objname #VARCHAR#(255), iuid #CHAR#(17), pstatus #SMALL_NUMBER#, crttime #BIG_NUMBER#, "
                    + "updtime #BIG_NUMBER#, pellapsed #BIG_NUMBER#, lmsg #VARCHAR#(1000), plast #SMALL_NUMBER#, mts #CHAR#(17))");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcrptlogs_f1 ON igcrptlogs (jobid)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
