/*
 * Reworks two igcsm indexes and adds one column to igcsm and four to igcsc. applyMailIndexFix uses
 * the caller's connection, or opens its own; in that case it closes it and returns without changes
 * when checkVersion gives a positive result. createMailIndexes drops and recreates both indexes,
 * then issues five ALTER TABLE statements in a fixed order. recordFixVersionMdate is skipped when
 * any of these steps throws, and the exception is logged rather than passed on.
 */
package com.velradex.patch;

import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailIndexPatch extends PatchBase {

    private static final Logger log = LoggerFactory.getLogger(MailIndexPatch.class);

    public static final double fromVersion = 3.16;

    public static final double toVersion = 3.16;

    public static final String DESCRIPTION = "** Apply patch for bug 3.1.6 mail content repository.";

    public MailIndexPatch(igcServer mAgent) {
        super(mAgent);
    }

    public void applyMailIndexFix(Connection conn, int dbType, String appDir) {
        boolean openConn = false;
        log.info(DESCRIPTION);
        if (conn == null) {
            openConn = true;
            conn = openConnection();
            double version = checkVersion(conn, fromVersion, toVersion);
            if (version > 0) {
                try {
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                } catch (Exception ex) {
                    log.error("error on fix content", ex);
                }
                return;
            }
        }
        try {
            createMailIndexes(conn, dbType);
            recordFixVersionMdate(conn, fromVersion);
        } catch (Exception ex) {
            log.error("error on fix content", ex);
        }
        if (openConn) {
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception ex) {
                log.error("error on fix content", ex);
            }
        }
    }

    /**
     * The first exception ends the method and skips every later statement. tableName and indexName
     * are reused as scratch variables that hold SQL text, not names.
     */
    private void createMailIndexes(Connection conn, int dbType) throws Exception {
        String tableName = null, indexName = null;
        // * idx_igcsm_f1
        dropIndex(conn, dbType, "igcsm", "idx_igcsm_f1");
        // Here idx_igcsm_f1 covers iuid alone, while MailContentPatch builds the same name on
        // (iuid, seq); whichever patch runs last decides the final index.
        indexName = "CREATE INDEX idx_igcsm_f1 ON igcsm (iuid)";
        executeSchemaStatement(conn, indexName);
        // * idx_igcsm_f2
        dropIndex(conn, dbType, "igcsm", "idx_igcsm_f2");
        // A unique index cannot be built while igcsm rows share a (sid, seq) pair; if
        // executeSchemaStatement reports that as an exception, none of the column additions below
        // run.
        indexName = "CREATE UNIQUE INDEX idx_igcsm_f2 ON igcsm (sid, seq)";
        executeSchemaStatement(conn, indexName);
        // * add msgtype to igcsm
        indexName = "ALTER TABLE igcsm ADD msgtype #VARCHAR#(4)";
        tableName = null;
        tableName = SqlDialect.toDialectSql(dbType, indexName);
        executeSchemaStatement(conn, tableName);
        // * expand igcsc
        indexName = "ALTER TABLE igcsc ADD a1 #CHAR#(1)";
        tableName = SqlDialect.toDialectSql(dbType, indexName);
        executeSchemaStatement(conn, tableName);

        indexName = "ALTER TABLE igcsc ADD a1a #VARCHAR#(10)";
        tableName = SqlDialect.toDialectSql(dbType, indexName);
        executeSchemaStatement(conn, tableName);
        
        indexName = "ALTER TABLE igcsc ADD a1b #VARCHAR#(100)";
        tableName = SqlDialect.toDialectSql(dbType, indexName);
        executeSchemaStatement(conn, tableName);
        
        indexName = "ALTER TABLE igcsc ADD a1c #VARCHAR#(200)";
        tableName = SqlDialect.toDialectSql(dbType, indexName);
        executeSchemaStatement(conn, tableName);
    }
}
