/*
 * Moves the item id of the meta tables from uid to iuid: for each table, the indexes that name uid
 * are dropped, the column is renamed, and the same index names are created again over iuid. All
 * steps share one try block, so a failure at any step logs the error and skips
 * recordFixVersionMdate. The version then stays unrecorded while the earlier steps remain applied.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2.03: the meta tables igcms, igcmcc and igcmce (VersionControlPatch, 2.01) name the item id
 * iuid instead of uid. The indexes on uid are dropped first and built again on iuid.
 */
public class MetaIndexPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(MetaIndexPatch.class);
    public final static double VERSION = 2.03;
    public final static String DESCRIPTION = "** Apply patch for bug 2.0.3 meta table iuid column and indexes.";

    public MetaIndexPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            dropIndex(conn, dbType, "igcms", "idx_igcms_f1");
            dropIndex(conn, dbType, "igcms", "idx_igcms_f3");
            dropIndex(conn, dbType, "igcms", "idx_igcms_f7");
            renameColumn(conn, dbType, "igcms", "uid", "iuid", "#CHAR#(17)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcms_f1 ON igcms (iuid)");
            // Unique: at most one igcms row per iuid and pstatus pair. Duplicate pairs make the
            // index creation throw, which ends the patch before the version is recorded.
            executeSchemaStatement(conn, "CREATE UNIQUE INDEX idx_igcms_f3 ON igcms (iuid, pstatus)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcms_f7 ON igcms (memo, iuid)");
            // igcmcc and igcmce get the same steps, with two indexes each; the second index is
            // unique over iuid, revise and seq.
            for (String table : new String[] { "igcmcc", "igcmce" }) {
                dropIndex(conn, dbType, table, "idx_" + table + "_f1");
                dropIndex(conn, dbType, table, "idx_" + table + "_f2");
                renameColumn(conn, dbType, table, "uid", "iuid", "#CHAR#(17)");
                executeSchemaStatement(conn, "CREATE INDEX idx_" + table + "_f1 ON " + table + " (iuid)");
                executeSchemaStatement(conn, "CREATE UNIQUE INDEX idx_" + table + "_f2 ON " + table + " (iuid, revise, seq)");
            }
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
