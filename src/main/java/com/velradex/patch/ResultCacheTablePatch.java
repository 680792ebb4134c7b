/*
 * Creates the result cache table igccache, indexes it on fid and records version 3.25. An
 * exception at any step is only logged, and the version is then not recorded.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.25: adds igccache, the cached result files (fid) with their checksum, status, owner and
 * date; the start deletes rows older than three days.
 */
public class ResultCacheTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(ResultCacheTablePatch.class);
    public final static double VERSION = 3.25;
    public final static String DESCRIPTION = "** Apply patch for bug 3.2.5 result cache table.";

    public ResultCacheTablePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            // udate is a BIG_NUMBER, while mts is a 17-character text.
            createTable(conn, dbType, "igccache", "CREATE TABLE igccache (fid #VARCHAR#(100), checksum #VARCHAR#(100), "
                    + "pstatus #SMALL_NUMBER#, sid #VARCHAR#(100), mts #CHAR#(17), udate #BIG_NUMBER#)");
            // Plain index, not unique: the schema allows several rows for one fid, and the table
            // has no primary key.
            executeSchemaStatement(conn, "CREATE INDEX idx_igccache_f1 ON igccache (fid)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
