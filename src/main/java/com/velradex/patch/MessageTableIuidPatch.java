package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.01: the message tables igcdlog, igcslog and igcsm name the user id iuid instead of uid.
 * The unique indexes UidDataTypePatch (1.64) built on igcdlog and igcslog allow one row per
 * user, message and entry, while a message is stored as numbered rows (seq) for each recipient
 * (userseq); they are built again as plain indexes on (iuid), (mid), (eid). Adds the message
 * columns the code writes where they are missing, and igcsm.seq.
 */
public class MessageTableIuidPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(MessageTableIuidPatch.class);
    public final static double VERSION = 3.01;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.1 message tables iuid column.";

    public MessageTableIuidPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            for (String table : new String[] { "igcdlog", "igcslog" }) {
                dropIndex(conn, dbType, table, "idx_" + table + "_f1");
                dropIndex(conn, dbType, table, "idx_" + table + "_f2");
                dropIndex(conn, dbType, table, "idx_" + table + "_f3");
                renameColumn(conn, dbType, table, "uid", "iuid", "#CHAR#(17)");
                executeSchemaStatement(conn, "CREATE INDEX idx_" + table + "_f1 ON " + table + " (iuid)");
                executeSchemaStatement(conn, "CREATE INDEX idx_" + table + "_f2 ON " + table + " (mid)");
                executeSchemaStatement(conn, "CREATE INDEX idx_" + table + "_f3 ON " + table + " (eid)");
                addColumn(conn, dbType, table, "userid", "#VARCHAR#(100)");
                addColumn(conn, dbType, table, "cname", "#VARCHAR#(100)");
                addColumn(conn, dbType, table, "mctype", "#SMALL_NUMBER#");
                addColumn(conn, dbType, table, "content", "#VARCHAR#(1000)");
                addColumn(conn, dbType, table, "pstatus", "#SMALL_NUMBER#");
                addColumn(conn, dbType, table, "seq", "#SMALL_NUMBER#");
                addColumn(conn, dbType, table, "title", "#VARCHAR#(255)");
                addColumn(conn, dbType, table, "message", "#VARCHAR#(1000)");
            }
            addColumn(conn, dbType, "igcdlog", "rcpt", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcdlog", "orig_title", "#VARCHAR#(255)");
            addColumn(conn, dbType, "igcdlog", "orig_message", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcdlog", "userseq", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcdlog", "allrcpt", "#VARCHAR#(1000)");

            dropIndex(conn, dbType, "igcsm", "idx_igcsm_f1");
            renameColumn(conn, dbType, "igcsm", "uid", "iuid", "#CHAR#(17)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcsm_f1 ON igcsm (iuid)");
            addColumn(conn, dbType, "igcsm", "seq", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcsm", "email", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcsm", "mstat", "#VARCHAR#(10)");
            addColumn(conn, dbType, "igcsm", "sndem", "#VARCHAR#(255)");
            addColumn(conn, dbType, "igcsm", "snder", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcsm", "subj", "#VARCHAR#(255)");
            addColumn(conn, dbType, "igcsm", "cnts", "#VARCHAR#(1000)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
