/*
 * Creates the igcfh table, indexes it on iuid and on tuid, and records version 3.23. An exception
 * from any statement is logged, the statements after it are skipped, and the version stays
 * unrecorded.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.23: adds igcfh, the files linked to an item (tuid) with their names, uploader and dates.
 */
public class ItemFileTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(ItemFileTablePatch.class);
    public final static double VERSION = 3.23;
    public final static String DESCRIPTION = "** Apply patch for bug 3.2.3 item file table.";

    public ItemFileTablePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            // iuid, tuid, mts and muid are CHAR(17) ids; cdate and mdate use the big number type
            // and pstatus the small one.
            createTable(conn, dbType, "igcfh", "CREATE TABLE igcfh (iuid #CHAR#(17), cname #VARCHAR#(255), fname #VARCHAR#(255), "
                    + "uname #VARCHAR#(100), tuid #CHAR#(17), cdate #BIG_NUMBER#, mdate #BIG_NUMBER#, mts #CHAR#(17), "
                    + "muid #CHAR#(17), pstatus #SMALL_NUMBER#)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcfh_f1 ON igcfh (iuid)");
            // The tuid index serves lookups of all files linked to one item.
            executeSchemaStatement(conn, "CREATE INDEX idx_igcfh_f2 ON igcfh (tuid)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
