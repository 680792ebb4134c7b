/*
 * Adds columns to igcdepts, igcduty and igcusers, one addColumn call per column, then records
 * version 3.22 with recordFixVersionMdate. Every call uses the caller's connection and dbType.
 * Each column type is written as a #...# token, except privilege, whose type comes from
 * ColumnTypeMapper. An exception from any call is logged, the columns after it are not added, and
 * the version stays unrecorded.
 */
package com.velradex.patch;

import com.velradex.core.db.ColumnTypeMapper;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3.22: adds the department (group), duty and user columns the user service reads where they
 * are missing: department id, type, active flag, privilege content and access lists; duty
 * type; user login, password, mail and active flag.
 */
public class GroupPatch extends PatchBase {
    private static final Logger LOG = LoggerFactory.getLogger(GroupPatch.class);
    public final static double VERSION = 3.22;
    public final static String DESCRIPTION = "** Apply patch for bug 3.2.2 group, duty and user columns.";

    public GroupPatch(igcServer server) {
        super(server);
    }

    /**
     * conn and dbType are passed straight to each helper; appRoot is not read here.
     */
    public void applyPatch(Connection conn, int dbType, String appRoot) {
        LOG.info(DESCRIPTION);
        try {
            addColumn(conn, dbType, "igcdepts", "dname", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcdepts", "dtype", "#VARCHAR#(10)");
            addColumn(conn, dbType, "igcdepts", "active", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcdepts", "node", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcdepts", "description", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcdepts", "dept_id", "#VARCHAR#(100)");
            // Unlike the other columns, privilege gets its type string from ColumnTypeMapper for
            // this dbType instead of a #...# token.
            addColumn(conn, dbType, "igcdepts", "privilege", ColumnTypeMapper.getColumnType(3, dbType, -1));
            addColumn(conn, dbType, "igcdepts", "cacc", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcdepts", "lacc", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcduty", "dname", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcduty", "pstatus", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcduty", "dutytype", "#CHAR#(1)");
            addColumn(conn, dbType, "igcduty", "description", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcduty", "node", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcusers", "userid", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcusers", "uname", "#VARCHAR#(100)");
            addColumn(conn, dbType, "igcusers", "upasswd", "#VARCHAR#(255)");
            addColumn(conn, dbType, "igcusers", "email", "#VARCHAR#(255)");
            addColumn(conn, dbType, "igcusers", "active", "#SMALL_NUMBER#");
            addColumn(conn, dbType, "igcusers", "node", "#VARCHAR#(1000)");
            addColumn(conn, dbType, "igcusers", "a1", "#VARCHAR#(100)");
            // sid is CHAR(17), the same width as the iuid columns used elsewhere in these patches.
            addColumn(conn, dbType, "igcusers", "sid", "#CHAR#(17)");
            // This is reached only when every addColumn returned without an exception, so a
            // partial run leaves 3.22 unrecorded.
            recordFixVersionMdate(conn, VERSION);
        } catch (Exception e) {
            LOG.error("error on fix content", e);
        }
    }
}
