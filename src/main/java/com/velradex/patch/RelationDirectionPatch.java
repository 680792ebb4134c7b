package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2.06: igcrelation keeps each reference of item U to item R in both directions (RelationTask):
 * (iuid=U, rid=R, uid=NULL) and (iuid=R, rid=NULL, uid=U). Adds iuid and turns each older
 * (uid=U, rid=R) row into that pair.
 */
public class RelationDirectionPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(RelationDirectionPatch.class);
    public final static double VERSION = 2.06;
    public final static String DESCRIPTION = "** Apply patch for bug 2.0.6 item relation directions.";

    public RelationDirectionPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            if (!hasColumn(conn, "igcrelation", "iuid")) {
                addColumn(conn, dbType, "igcrelation", "iuid", "#CHAR#(17)");
                executeStatement(conn, "INSERT INTO igcrelation (iuid, rid, uid, mdate) "
                        + "SELECT rid, NULL, uid, mdate FROM igcrelation WHERE iuid IS NULL AND rid IS NOT NULL");
                executeStatement(conn, "UPDATE igcrelation SET iuid=uid, uid=NULL WHERE iuid IS NULL AND rid IS NOT NULL");
                executeSchemaStatement(conn, "CREATE INDEX idx_igcrelation_f3 ON igcrelation (iuid)");
            }
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
