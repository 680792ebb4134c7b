package com.velradex.patch;

import com.velradex.util.NumberParser;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.03: the registry holds tenants. Adds igcmts and the tenant column mts to the tables the code
 * reads by tenant, and gives every row without a tenant the first tenant, made as "default"
 * when there is none.
 */
public class CategoryPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(CategoryPatch.class);
    public final static double VERSION = 3.03;
    public final static String DESCRIPTION = "** Apply patch for bug 3.0.3 tenant table and tenant columns.";

    public CategoryPatch(igcServer server) {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            createTable(conn, dbType, "igcmts", "CREATE TABLE igcmts (mtu #CHAR#(17) NOT NULL, mtname #VARCHAR#(100), "
                    + "mdate #BIG_NUMBER#, pstatus #SMALL_NUMBER#, a1 #VARCHAR#(255), a2 #VARCHAR#(1000), PRIMARY KEY (mtu))");
            for (String table : TENANT_TABLES) {
                addColumn(conn, dbType, table, "mts", "#CHAR#(17)");
            }
            executeSchemaStatement(conn, "CREATE INDEX idx_igcms_f8 ON igcms (mts)");
            executeSchemaStatement(conn, "CREATE INDEX idx_igcusers_f2 ON igcusers (mts)");
            assignTenant(conn);
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }

    static final String[] TENANT_TABLES = { "igcms", "igcmcc", "igcmce", "igcappoption", "igcusers", "igcdepts",
            "igcduty", "igcuserduty", "igcobjectauth", "igcfab", "igclu", "igctrashbin", "igcrelation", "igctlog",
            "igcdlog", "igcslog", "igcplog", "igcinstl" };

    /**
     * Returns the tenant of the oldest igcmts row, inserting a "default" tenant when there is none.
     */
    public String defaultTenant(Connection conn) throws Exception {
        String mtu = null;
        PreparedStatement stmt = conn.prepareStatement("SELECT mtu, mdate FROM igcmts ORDER BY mdate");
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            mtu = rs.getString("mtu");
        }
        rs.close();
        stmt.close();
        if (mtu == null) {
            mtu = NumberParser.newId();
            stmt = conn.prepareStatement("INSERT INTO igcmts (mtu, mtname, mdate, pstatus, a1, a2) VALUES (?, ?, ?, ?, ?, ?)");
            stmt.setString(1, mtu);
            stmt.setString(2, "default");
            stmt.setLong(3, NumberParser.currentTimeMillis());
            stmt.setString(4, "1");
            stmt.setString(5, null);
            stmt.setString(6, null);
            stmt.executeUpdate();
            stmt.close();
        }
        return mtu;
    }

    /**
     * Gives every row of the tenant tables that has no mts the default tenant.
     */
    public void assignTenant(Connection conn) throws Exception {
        String mtu = defaultTenant(conn);
        for (String table : TENANT_TABLES) {
            if (hasColumn(conn, table, "mts")) {
                PreparedStatement stmt = conn.prepareStatement("UPDATE " + table + " SET mts=? WHERE mts IS NULL");
                stmt.setString(1, mtu);
                stmt.executeUpdate();
                stmt.close();
            }
        }
    }
}
