/*
 * Rewrites the '@'-separated NODE paths in four tables so that each segment takes the form
 * MetaObject.normalizeHexId returns, and changes LUID to char(17) in two tables. applyUidFix runs
 * fixLuidColumns, then fixUidPairs once per table. Both methods set the shared fixFailed flag on
 * error instead of throwing. applyUidFix resets the flag at the start and records the fix version
 * only if it stayed false. Unlike the other patches here, a self-opened connection proceeds only
 * when checkVersion returns a positive value. main runs the fix on its own with database settings
 * taken from the command line.
 */
package com.velradex.patch;

import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UidDuplicatePatch extends PatchBase {

    private static final Logger log = LoggerFactory.getLogger(UidDuplicatePatch.class);

    /**
     * Shared by applyUidFix and the step methods; a direct call to fixLuidColumns or fixUidPairs
     * leaves the flag as that call set it until applyUidFix resets it.
     */
    private boolean fixFailed = false;

    public static final double fromVersion = 1.51;

    public static final double toVersion = 1.51;

    public static final String DESCRIPTION = "** Apply patch for bug 1.5.1 duplicated uid generation";

    public UidDuplicatePatch(igcServer mAgent) {
        super(mAgent);
    }

    /**
     * checkVersion runs only when conn is null and this method opens the connection itself. A
     * result of 0 (not needed) closes that connection and returns before any change. A connection passed in
     * by the caller skips the check and is left open. dbType is not read.
     */
    public void applyUidFix(Connection conn, int dbType) {
        boolean openConn = false;
        fixFailed = false;
        log.info(DESCRIPTION);
        if (conn == null) {
            openConn = true;
            conn = openConnection();
            double version = checkVersion(conn, fromVersion, toVersion);
            if (version <= 0) {
                try {
                    if (conn != null) {
                        conn.close();
                        conn = null;
                    }
                } catch (Exception ex) {
                    log.error("error on fix151", ex);
                }
                return;
            }
        }
        // Each step catches and logs its own errors, so later tables still run after an earlier
        // step fails; the fix version is recorded only when no step failed.
        fixLuidColumns(conn);
        fixUidPairs(conn, "uid1", "uid2", "igcmc");
        fixUidPairs(conn, "uid1", "uid2", "igcmcd");
        fixUidPairs(conn, "uid1", "uid2", "igcusers");
        fixUidPairs(conn, "GID1", "GID2", "igcdepts");
        if (!fixFailed) {
            recordFixVersion(conn, fromVersion);
        }
        if (openConn) {
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception ex) {
                log.error("error on fix 151", ex);
            }
        }
    }

    /**
     * Each ALTER runs on its own, so a failure on one table does not skip the other; a failure is
     * logged and keeps the fix version from being recorded.
     */
    public void fixLuidColumns(Connection conn) {
        for (String tbl : new String[] { "igclexp", "igclimp" }) {
            try {
                // The statement does not pass through SqlDialect; 'modify column' is MySQL syntax,
                // matching the driver named in main's usage text.
                executeStatement(conn, "alter table " + tbl + " modify column LUID char(17)");
            } catch (Exception ex) {
                fixFailed = true;
                log.error("fix update tables", ex);
            }
        }
    }

    /**
     * uid1 and uid2 name the two key columns that identify a row for the update; they and tbl are
     * concatenated straight into the SQL, so they must be plain column and table identifiers.
     */
    public void fixUidPairs(Connection conn, String uid1, String uid2, String tbl) {
        ResultSet rs = null;
        Statement st = null;
        PreparedStatement pst = null;
        try {
            String psSelect = "SELECT " + uid1 + "," + uid2 + ",NODE FROM " + tbl;
            st = conn.createStatement();
            rs = st.executeQuery(psSelect);
            String psUpdate = "UPDATE " + tbl + " SET NODE=? WHERE " + uid1 + "=? AND " + uid2 + "=?";
            pst = conn.prepareStatement(psUpdate);
            int count = 0;
            // Only ids whose normalized form differs are cached, so such an id repeated across
            // rows is normalized once; ids already in normal form are recomputed each time.
            Map<String, String> maps = new HashMap<String, String>();
            while (rs.next()) {
                String nd = rs.getString("node");
                // Both key columns are read as longs and bound back as longs in the WHERE clause
                // of the update.
                long id1 = rs.getLong(uid1);
                long id2 = rs.getLong(uid2);
                // a row without NODE has no path to rebuild
                if (nd == null) {
                    continue;
                }
                // rebuild the node path from normalized ids
                String uidList[] = nd.split("@");
                String uidLine = "";
                boolean fixed = false, has = false;
                for (int i = 0; i < uidList.length; i++) {
                    String uid = uidList[i];
                    String newuid = "";
                    if (maps.containsKey(uid)) {
                        newuid = maps.get(uid);
                    } else {
                        newuid = MetaObject.normalizeHexId(uid);
                        if (!newuid.equals(uid)) {
                            maps.put(uid, newuid);
                        }
                    }
                    has = false;
                    if (!newuid.equals(uid)) {
                        fixed = true;
                    }
                    // The condition is true only for i == 0, so the first segment starts the path
                    // and each later one follows an '@'; for example, segments x and y become
                    // 'x@y' with their normalized values.
                    if (has = (i == 0 ? true : (has = false))) {
                        uidLine = newuid;
                    } else {
                        uidLine = uidLine + "@" + newuid;
                    }
                }
                // The count is tested before it is incremented, so the log reports 0, 100, 200 and
                // so on, counting only rows with a non-null NODE.
                if (count % 100 == 0) {
                    log.info(">> processed : " + count);
                }
                count++;
                // Rows whose segments are all already normalized are not updated.
                if (fixed == true) {
                    pst.setString(1, uidLine);
                    pst.setLong(2, id1);
                    pst.setLong(3, id2);
                    pst.executeUpdate();
                }
            }
            log.info("Finished processing");
        } catch (Exception ex) {
            // An error stops the scan of this table; updates executed before it are not undone
            // here.
            fixFailed = true;
            log.error("error on fix uid", ex);
        } finally {
            // Close errors are ignored, so they neither set fixFailed nor replace the failure
            // already logged.
            try {
                if (rs != null) {
                    rs.close();
                }
                rs = null;
                if (st != null) {
                    st.close();
                }
                st = null;
                if (pst != null) {
                    pst.close();
                }
                pst = null;
            } catch (Exception x) {
            }
        }
    }

    /**
     * With three arguments only the user and password are set; the driver and URL are used only
     * when four or more are given. Fewer than three prints the usage line. dbType 5 is passed, but
     * applyUidFix does not read it.
     */
    public static void main(String[] args) {
        UidDuplicatePatch k = new UidDuplicatePatch(null);
        if (args.length > 2) {
            k.dbUser = args[0];
            k.dbPassword = args[1];
            if (args.length > 3) {
                k.driverClass = args[2];
                k.dbUrl = args[3];
            }
            k.applyUidFix(null, 5);
        } else {
            System.out.println(">> usage : \"dbuserid\" \"dbpassword\" \"com.mysql.jdbc.Driver\" \"jdbc:mysql://localhost/ingecep\"");
        }
    }
}
