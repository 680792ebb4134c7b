/*
 * Converts the int-pair id columns of igcsc and igcscp through convertIdPair, renaming igcsc.uid
 * to iuid along the way. It then indexes both tables on sid and adds the tenant column mts_id. All
 * steps share one try block, so an exception logs the error and leaves version 3.3 unrecorded.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.3: the schedules igcsc and igcscp (SchedulePatch, 1.56) keep their ids as int pairs: they
 * become hex ids, and igcsc gets the tenant mts_id (the default tenant for existing rows).
 */
public class ScheduleIdTenantPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(ScheduleIdTenantPatch.class);
    public final static double VERSION = 3.3;
    public final static String DESCRIPTION = "** Apply patch for bug 3.3.0 schedule ids and tenant.";

    public ScheduleIdTenantPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            convertIdPair(conn, dbType, "igcsc", "sid", "sid");
            convertIdPair(conn, dbType, "igcsc", "rid", "rid");
            convertIdPair(conn, dbType, "igcsc", "uid", "iuid");
            convertIdPair(conn, dbType, "igcsc", "mid", "mid");
            convertIdPair(conn, dbType, "igcscp", "mid", "mid");
            convertIdPair(conn, dbType, "igcscp", "sid", "sid");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcsc_f1 ON igcsc (sid)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcscp_f1 ON igcscp (sid)");
            // The hasColumn check lets the tenant step run only while mts_id is missing, so a
            // rerun neither adds the column again nor overwrites tenants already set.
            if (!hasColumn(conn, "igcsc", "mts_id")) {
                addColumn(conn, dbType, "igcsc", "mts_id", "#CHAR#(17)");
                String tenant = defaultTenant(conn);
                // The tenant is bound as a parameter, and only rows whose mts_id is still null are
                // filled.
                PreparedStatement stmt = conn.prepareStatement("UPDATE igcsc SET mts_id=? WHERE mts_id IS NULL");
                stmt.setString(1, tenant);
                stmt.executeUpdate();
                stmt.close();
            }
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
