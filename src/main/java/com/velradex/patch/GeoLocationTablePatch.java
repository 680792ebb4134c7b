/*
 * Creates the igcgeo table and an index on its loctype column through the PatchBase helpers, then
 * records version 1.61. An exception from any step is logged, the later steps are skipped, and the
 * version stays unrecorded.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1.61: adds igcgeo, the locations (code, parent, name, latitude, longitude) map views read by
 * location type.
 */
public class GeoLocationTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(GeoLocationTablePatch.class);
    public final static double VERSION = 1.61;
    public final static String DESCRIPTION = "** Apply patch for bug 1.6.1 map view locations.";

    public GeoLocationTablePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            createTable(conn, dbType, "igcgeo", "CREATE TABLE igcgeo (loctype #VARCHAR#(20), loccode #VARCHAR#(50), "
                    + "ploc #VARCHAR#(50), sloc #VARCHAR#(255), lat #VARCHAR#(30), lng #VARCHAR#(30))");
            // The index is created after the table statement because it names igcgeo's loctype
            // column, the key by which locations are read.
            executeSchemaStatement(conn, "CREATE INDEX idx_igcgeo_f1 ON igcgeo (loctype)");
            // This is last in the try block, so any exception above leaves 1.61 unrecorded.
            recordFixVersion(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
