/*
 * Converts the int id pairs of igcctl and igcctlduty into single id columns, adds indexes on the
 * new columns, and records version 3.28 with its date.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.28: the application controls igcctl and igcctlduty (AppAuthPatch, 1.63) keep their ids as
 * int pairs, which UidDataTypePatch (1.64) did not convert: they become hex ids sid and iuid.
 */
public class AppControlIdPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(AppControlIdPatch.class);
    public final static double VERSION = 3.28;
    public final static String DESCRIPTION = "** Apply patch for bug 3.2.8 application control ids.";

    public AppControlIdPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            // The primary key is dropped only while the sid1 column still exists.
            if (hasColumn(conn, "igcctl", "sid1")) {
                executeSchemaStatement(conn, "ALTER TABLE igcctl DROP PRIMARY KEY");
            }
            convertIdPair(conn, dbType, "igcctl", "sid", "sid");
            // The unique index on sid is created only after igcctl's pair has become the single
            // column sid.
            executeSchemaStatement(conn, "CREATE UNIQUE INDEX idx_igcctl_f1 ON igcctl (sid)");
            // In igcctlduty the uid pair becomes iuid, while the sid pair keeps the name sid.
            convertIdPair(conn, dbType, "igcctlduty", "uid", "iuid");
            convertIdPair(conn, dbType, "igcctlduty", "sid", "sid");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcctlduty_f1 ON igcctlduty (iuid)");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
