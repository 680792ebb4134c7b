/*
 * Adds four numeric columns to igcinstl, sets laccs to 0 on rows that have no value, then records
 * version 3.31. An exception from any step is logged, the later steps are skipped, and the version
 * stays unrecorded.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.31: igcinstl counts the accesses of an installation: last access date (yyyyMMdd) and time
 * (HHmmss), status and count, which starts at 0.
 */
public class InstallAccessCounterPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(InstallAccessCounterPatch.class);
    public final static double VERSION = 3.31;
    public final static String DESCRIPTION = "** Apply patch for bug 3.3.1 install access counters.";

    public InstallAccessCounterPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            addColumn(conn, dbType, "igcinstl", "laccdate", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcinstl", "lacctime", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcinstl", "ilstatus", "#SMALL_NUMBER#");
            // laccs carries DEFAULT 0 in its type text, so new rows start counting at zero.
            addColumn(conn, dbType, "igcinstl", "laccs", "#SMALL_NUMBER# DEFAULT 0");
            // The UPDATE sets every NULL laccs to 0, so rows that existed before the column was
            // added also start at 0 instead of NULL.
            executeSchemaStatement(conn, "UPDATE igcinstl SET laccs=0 WHERE laccs IS NULL");
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
