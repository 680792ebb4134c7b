/*
 * Adds two driver rows to igcdbh, each only when no row with the same tid exists yet, then records
 * version 3.29 through recordFixVersionMdate. A connection the patch opens itself is
 * version-checked, skipped when checkVersion returns a positive value, and closed afterwards. A
 * connection supplied by the caller is used as is and left open.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseTypePatch extends PatchBase {
  private static final Logger LOG = LoggerFactory.getLogger(DatabaseTypePatch.class);

  public static final double fromVersion = 3.29;
  public static final double toVersion = 3.29;
  public static final String DESCRIPTION = "** Apply patch for 3.2.9 new database type";


  public DatabaseTypePatch(igcServer server) {
    super(server);
  }

  public void applyDatabaseTypePatch(Connection connection, int databaseType, String option) {
    boolean closeAfter = false;

    LOG.info(DESCRIPTION);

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

    try {
      // insertDriver logs and swallows its own errors, so a failed insert does not stop the second
      // insert or the version record.
      insertDriver(connection, databaseType, "mongodb", "-", "MongoDB NoSQL Database", "-");

      // The URL template is stored as given, including its <HOST>, <PORT> and <DB> tokens.
      insertDriver(connection, databaseType, "exasol", "com.exasol.jdbc.EXADriver", "Exasol InMemory Database",
      "jdbc:exa:<HOST>:<PORT>;schema=<DB>"
    );

    recordFixVersionMdate(connection, toVersion);

  } catch(Exception e) {
    LOG.error("error on fix content", e);
  }

  if(closeAfter) {
    try {
      if(connection != null) { connection.close(); connection = null; }
    } catch(Exception e) { LOG.error("error on fix content", e); }
  }

}

/**
 * Looks up tid first and inserts only when no row matched, so running the patch again leaves one
 * row per tid.
 */
private void insertDriver(Connection connection, int databaseType, String tid, String drvcls, String drvname, String surl) {
  String sql = null;
  PreparedStatement statement = null;
  ResultSet rows = null;

  try {
    sql = null;

    int found = 0;

    statement = connection.prepareStatement("SELECT tid FROM igcdbh WHERE tid=?");
    statement.setString(1, tid);

    rows = statement.executeQuery();

    // One matching row is enough. The result set and statement are closed before the statement
    // variable is reused for the insert.
    if(rows.next()) {
      found = 1;
    }

    rows.close();
    rows = null;

    statement.close();
    statement = null;

    if(found == 0) {
      sql = "INSERT INTO igcdbh (tid, drvcls, drvname, surl, mstat) VALUES (?, ?, ?, ?, ?)";

      statement = connection.prepareStatement(sql);

      statement.setString(1, tid);
      statement.setString(2, drvcls);
      statement.setString(3, drvname);
      statement.setString(4, surl);
      // Every row this method inserts gets mstat 1.
      statement.setInt(5, 1);

      statement.executeUpdate();

      statement.close();
      statement = null;

      sql = null;
    }

  } catch(Exception e) {
    // Only the message and toVersion are logged. The exception does not reach the caller, so
    // applyDatabaseTypePatch carries on.
    LOG.error(">> fix error : " + toVersion + " : " + e.getMessage());

  } finally {
    try {
      // Closes whatever the try block left open when it threw; errors while closing are ignored.
      if(rows != null) { rows.close(); rows = null; }
      if(statement != null) { statement.close(); statement = null; }
    } catch(Exception e2) { }
  }
}

}
