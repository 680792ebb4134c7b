package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2.07: igcms gets trid, the transaction an item is saved in (listings filter out items whose
 * transaction is still open), and objinfo, the object information every item query reads.
 */
public class ItemTransactionColumnPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(ItemTransactionColumnPatch.class);
    public final static double VERSION = 2.07;
    public final static String DESCRIPTION = "** Apply patch for bug 2.0.7 item transaction and object info columns.";

    public ItemTransactionColumnPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            addColumn(conn, dbType, "igcms", "trid", "#CHAR#(17)");
            addColumn(conn, dbType, "igcms", "objinfo", "#VARCHAR#(1000)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcms_f9 ON igcms (trid)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
