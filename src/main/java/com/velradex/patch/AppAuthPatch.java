/*
 * Creates two tables, igcctl with primary key (sid1,sid2) and igcctlduty with a key on
 * (uid1,uid2), using column types looked up per database type through ColumnTypeMapper, then
 * records version 1.63. When the caller passes no connection, the patch opens its own, skips all
 * work if checkVersion returns a positive value, and closes the connection at the end. A
 * connection supplied by the caller skips the version check and is left open.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;
import com.velradex.core.db.ColumnTypeMapper;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppAuthPatch extends PatchBase {
  private static final Logger LOG = LoggerFactory.getLogger(AppAuthPatch.class);

  public static final double fromVersion = 1.63;
  public static final double toVersion = 1.63;
  public static final String DESCRIPTION = "** Apply patch for bug 1.6.3 App Auth";


  public AppAuthPatch(igcServer server) {
    super(server);
  }

  public void applyAppAuthPatch(Connection connection, int databaseType, String option) {
    boolean closeAfter = false;
    String statusType = null;
    String idType = null;
    String charType = null;
    String textType = null;
    String varcharType = null;

    LOG.info(DESCRIPTION);

    // Only a connection the patch opened itself goes through the version check, and only that one
    // is closed later; closeAfter remembers this ownership.
    if(connection == null) {
      closeAfter = true;
      connection = openConnection();

      //VERSIONING
      if(checkVersion(connection, fromVersion, toVersion) > 0) {
        try {
          if(connection != null) { connection.close(); connection = null; }
        } catch(Exception e) { LOG.error("error on fix content", e); }
        return;
      }
      //VERSIONING end
    }

    // A failing statement ends the block, so recordFixVersion runs only when both tables were
    // created; the exception is logged, not passed to the caller.
    try {
      statusType = ColumnTypeMapper.getColumnType(0, databaseType, -1);

      idType = ColumnTypeMapper.getColumnType(4, databaseType, -1);

      charType = ColumnTypeMapper.getColumnType(1, databaseType, -1);

      textType = ColumnTypeMapper.getColumnType(3, databaseType, -1);

      varcharType = ColumnTypeMapper.getColumnType(2, databaseType, -1);

      // Length suffixes are appended here to the looked-up type names, for example varcharType
      // followed by "(100)" for dname and charType followed by "(14)" for updatedate.
      executeSchemaStatement(connection, "CREATE TABLE igcctl " + 
       "(sid1 " + idType + " NOT NULL, " + 
       "sid2 " + idType + " NOT NULL, " + 
       "dname " + varcharType + "(100) DEFAULT NULL, " + 
       "pstatus " + statusType + " DEFAULT NULL, " + 
       "usagetype " + charType + "(1) DEFAULT NULL, " + 
       "updatedate " + charType + "(14) DEFAULT NULL, " + 
       "description " + textType + ", " + 
       "node " + textType + ", " + 
       "PRIMARY KEY (sid1,sid2) " + 
      ")");

      executeSchemaStatement(connection, "CREATE TABLE igcctlduty ( " + 
        "uid1 " + idType + " NOT NULL, " + 
        "uid2 " + idType + " NOT NULL, " + 
        "sid1 " + idType + " NOT NULL, " + 
        "sid2 " + idType + " NOT NULL, " + 
        "KEY index_igcctlduty_1 (uid1,uid2) " + 
      ")");

      // Reached only after both CREATE TABLE statements have returned without throwing.
      recordFixVersion(connection, toVersion);
    } catch(Exception e) {
      LOG.error("error on fix content", e);
    }

    if(closeAfter) {
      try {
        if(connection != null) { connection.close(); connection = null; }
      } catch(Exception e) { LOG.error("error on fix content", e); }
    }

  }

}
