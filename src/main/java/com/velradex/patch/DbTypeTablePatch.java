/*
 * Creates igcdbh and seeds it with one driver row per database type name: driver class, display
 * name and a URL pattern. It then records version 1.6. Each insert first checks whether the tid is
 * already present, so a row that exists keeps its values.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1.6: adds igcdbh, the database types offered for new connections (listDbTypes), with a row
 * for each type name DbManager.resolveType knows. DatabaseTypePatch (3.29) adds more rows.
 */
public class DbTypeTablePatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(DbTypeTablePatch.class);
    public final static double VERSION = 1.6;
    public final static String DESCRIPTION = "** Apply patch for bug 1.6.0 database type configuration.";

    public DbTypeTablePatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            // Only tid is NOT NULL. The column types are written as # tokens and passed with
            // dbType to createTable.
            createTable(conn, dbType, "igcdbh", "CREATE TABLE igcdbh (tid #VARCHAR#(50) NOT NULL, drvcls #VARCHAR#(255), "
                    + "drvname #VARCHAR#(255), surl #VARCHAR#(255), mstat #SMALL_NUMBER#)");
            // Each URL pattern keeps <HOST>, <PORT> and <DB> as literal markers to be filled in
            // for a new connection.
            insertDriver(conn, "oracle", "oracle.jdbc.OracleDriver", "Oracle Database", "jdbc:oracle:thin:@<HOST>:<PORT>:<DB>");
            insertDriver(conn, "mysql", "com.mysql.cj.jdbc.Driver", "MySQL Database", "jdbc:mysql://<HOST>:<PORT>/<DB>");
            insertDriver(conn, "mariadb", "org.mariadb.jdbc.Driver", "MariaDB Database", "jdbc:mariadb://<HOST>:<PORT>/<DB>");
            insertDriver(conn, "mssql", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "Microsoft SQL Server",
                    "jdbc:sqlserver://<HOST>:<PORT>;databaseName=<DB>");
            insertDriver(conn, "db2", "com.ibm.db2.jcc.DB2Driver", "IBM DB2", "jdbc:db2://<HOST>:<PORT>/<DB>");
            insertDriver(conn, "postgresql", "org.postgresql.Driver", "PostgreSQL Database", "jdbc:postgresql://<HOST>:<PORT>/<DB>");
            // Unlike the other patches, this one records its version through recordFixVersion, not
            // recordFixVersionMdate.
            recordFixVersion(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }

    /**
     * Inserts the row only when no row has this tid.
     */
    private void insertDriver(Connection conn, String tid, String drvcls, String drvname, String surl) throws Exception {
        // The existence check looks at tid alone, so the pattern and names of a row already
        // present are never updated.
        PreparedStatement stmt = conn.prepareStatement("SELECT tid FROM igcdbh WHERE tid=?");
        stmt.setString(1, tid);
        ResultSet rs = stmt.executeQuery();
        boolean found = rs.next();
        rs.close();
        stmt.close();
        if (!found) {
            stmt = conn.prepareStatement("INSERT INTO igcdbh (tid, drvcls, drvname, surl, mstat) VALUES (?, ?, ?, ?, ?)");
            stmt.setString(1, tid);
            stmt.setString(2, drvcls);
            stmt.setString(3, drvname);
            stmt.setString(4, surl);
            // Every seeded row gets mstat 1.
            stmt.setInt(5, 1);
            stmt.executeUpdate();
            stmt.close();
        }
    }
}
