/*
 * Converts id columns stored as numeric pairs (name1, name2) in many tables into one 17-character
 * text column named without the suffix, builds indexes on the new columns, then records version
 * 1.64. For each column, alterUidColumn adds the text column, fills it from the pair, clears one
 * fixed value and drops the two numeric columns. applyUidPatch calls it table by table and creates
 * each table's indexes only after its columns are converted. The database type is copied into the
 * dbType field, so alterUidColumn can choose between an SQL expression and row-by-row conversion.
 * A connection the patch opens itself is version-checked and closed; a supplied one is not.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;
import com.velradex.core.db.ColumnTypeMapper;
import com.velradex.metaobject.MetaObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UidDataTypePatch extends PatchBase {
  private static final Logger LOG = LoggerFactory.getLogger(UidDataTypePatch.class);
  
  public static final double fromVersion = 1.64;
  public static final double toVersion = 1.64;
  public static final String DESCRIPTION = "** Apply patch for bug 1.6.4 UID data type";

  /**
   * Written at the start of each applyUidPatch call and read by alterUidColumn. Until the first
   * call it is -1, which takes the row-by-row branch.
   */
  private int dbType = -1;

  public UidDataTypePatch(igcServer server) {
    super(server);
  }

  public void applyUidPatch(Connection connection, int databaseType, String option) {
    boolean closeAfter = false;
    String uidType = null;

    // Must be set before the first alterUidColumn call, because that method has no database type
    // parameter of its own.
    dbType = databaseType;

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

    // The statements run strictly in order in one try block. The first exception skips everything
    // after it, including recordFixVersion, while tables already converted stay converted.
    try {
      // Seventeen characters fit two 8-digit hex halves joined by '-', which is the shape the
      // type-5 SQL expression produces.
      uidType = ColumnTypeMapper.getColumnType(1, databaseType, -1) + "(17)";

      alterUidColumn(connection, uidType, "igcdatapools", "uid");

      // Each index is created after the ALTERs for its table, because it names the new text
      // column, which exists only once alterUidColumn has added it.
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcdatapools_f1 ON igcdatapools(uid)");

      alterUidColumn(connection, uidType, "igcdepts", "gid");
      alterUidColumn(connection, uidType, "igcdepts", "pid");
      alterUidColumn(connection, uidType, "igcdepts", "mid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcdepts_f1 ON igcdepts(gid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcdepts_f2 ON igcdepts(pid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcdepts_f3 ON igcdepts(mid)");

      alterUidColumn(connection, uidType, "igcdlog", "uid");
      alterUidColumn(connection, uidType, "igcdlog", "mid");
      alterUidColumn(connection, uidType, "igcdlog", "eid");

      // These unique indexes need every converted uid, mid and eid in igcdlog to be distinct. A
      // duplicate makes the statement throw and ends the patch.
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcdlog_f1 ON igcdlog(uid)");
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcdlog_f2 ON igcdlog(mid)");
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcdlog_f3 ON igcdlog(eid)");

      alterUidColumn(connection, uidType, "igcduty", "sid");

      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcduty_f1 ON igcduty(sid)");

      alterUidColumn(connection, uidType, "igcelog", "uid");
      alterUidColumn(connection, uidType, "igcelog", "mid");
      alterUidColumn(connection, uidType, "igcelog", "lid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcelog_f1 ON igcelog(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcelog_f2 ON igcelog(mid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcelog_f3 ON igcelog(lid)");

      alterUidColumn(connection, uidType, "igcfab", "uid");
      alterUidColumn(connection, uidType, "igcfab", "pid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcfab_f1 ON igcfab(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcfab_f2 ON igcfab(pid)");

      alterUidColumn(connection, uidType, "igcinst", "uid");
      alterUidColumn(connection, uidType, "igcinst", "mid");
      alterUidColumn(connection, uidType, "igcinst", "iid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcinst_f1 ON igcinst(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcinst_f2 ON igcinst(mid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcinst_f3 ON igcinst(iid)");

      alterUidColumn(connection, uidType, "igcinstl", "uid");
      alterUidColumn(connection, uidType, "igcinstl", "mid");
      alterUidColumn(connection, uidType, "igcinstl", "iid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcinstl_f1 ON igcinstl(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcinstl_f2 ON igcinstl(mid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcinstl_f3 ON igcinstl(iid)");

      alterUidColumn(connection, uidType, "igclexp", "uid");
      alterUidColumn(connection, uidType, "igclexp", "mid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igclexp_f1 ON igclexp(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igclexp_f2 ON igclexp(mid)");

      alterUidColumn(connection, uidType, "igclimp", "uid");
      alterUidColumn(connection, uidType, "igclimp", "mid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igclimp_f1 ON igclimp(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igclimp_f2 ON igclimp(mid)");

      alterUidColumn(connection, uidType, "igclu", "uid");
      alterUidColumn(connection, uidType, "igclu", "mid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igclu_f1 ON igclu(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igclu_f2 ON igclu(mid)");

      // idx_igcmc3 is dropped before any igcmc column changes. Unlike the plain schema statements,
      // dropIndex is also given the database type.
      dropIndex(connection, databaseType, "igcmc", "idx_igcmc3");

      alterUidColumn(connection, uidType, "igcmc", "uid");
      alterUidColumn(connection, uidType, "igcmc", "pid");
      alterUidColumn(connection, uidType, "igcmc", "sid");
      alterUidColumn(connection, uidType, "igcmc", "mid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcmc_f1 ON igcmc(uid)");
      // Unique on (uid, seq, pstatus). If two converted igcmc rows share all three values, this
      // statement fails and the rest of the patch is skipped.
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcmc_f2 ON igcmc(uid, seq, pstatus)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcmc_f3 ON igcmc(pid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcmc_f4 ON igcmc(memo, uid)");

      alterUidColumn(connection, uidType, "igcmcd", "uid");
      alterUidColumn(connection, uidType, "igcmcd", "pid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcmcd_f1 ON igcmcd(uid)");

      // The primary key is dropped before uid and sid are rebuilt. It is not recreated here; only
      // plain indexes follow for this table.
      executeSchemaStatement(connection, "ALTER TABLE igcobjectauth DROP PRIMARY KEY");

      alterUidColumn(connection, uidType, "igcobjectauth", "uid");
      alterUidColumn(connection, uidType, "igcobjectauth", "sid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcobjectauth_f1 ON igcobjectauth(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcobjectauth_f2 ON igcobjectauth(sid)");

      alterUidColumn(connection, uidType, "igcrelation", "uid");
      alterUidColumn(connection, uidType, "igcrelation", "rid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcrelation_f1 ON igcrelation(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcrelation_f2 ON igcrelation(rid)");

      alterUidColumn(connection, uidType, "igcslog", "uid");
      alterUidColumn(connection, uidType, "igcslog", "mid");
      alterUidColumn(connection, uidType, "igcslog", "eid");

      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcslog_f1 ON igcslog(uid)");
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcslog_f2 ON igcslog(mid)");
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcslog_f3 ON igcslog(eid)");

      alterUidColumn(connection, uidType, "igcsnap", "uid");
      alterUidColumn(connection, uidType, "igcsnap", "mid");
      alterUidColumn(connection, uidType, "igcsnap", "eid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcsnap_f1 ON igcsnap(eid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcsnap_f2 ON igcsnap(eid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcsnap_f3 ON igcsnap(eid)");

      alterUidColumn(connection, uidType, "igcsystemlogs", "lid");

      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcsystemlogs_f1 ON igcsystemlogs(lid)");

      alterUidColumn(connection, uidType, "igctables", "uid");
      alterUidColumn(connection, uidType, "igctables", "pid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igctables_f1 ON igctables(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igctables_f2 ON igctables(pid)");

      alterUidColumn(connection, uidType, "igctlog", "uid");
      alterUidColumn(connection, uidType, "igctlog", "tid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igctlog_f1 ON igctlog(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igctlog_f2 ON igctlog(tid)");

      alterUidColumn(connection, uidType, "igctrashbin", "uid");
      alterUidColumn(connection, uidType, "igctrashbin", "pid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igctrashbin_f1 ON igctrashbin(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igctrashbin_f2 ON igctrashbin(pid)");

      alterUidColumn(connection, uidType, "igcum", "uid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcum_f1 ON igcum(uid)");

      alterUidColumn(connection, uidType, "igcuserduty", "uid");
      alterUidColumn(connection, uidType, "igcuserduty", "sid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcuserduty_f1 ON igcuserduty(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcuserduty_f2 ON igcuserduty(sid)");

      alterUidColumn(connection, uidType, "igcusers", "uid");
      alterUidColumn(connection, uidType, "igcusers", "gid");
      alterUidColumn(connection, uidType, "igcusers", "pid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcusers_f1 ON igcusers(uid)");

      alterUidColumn(connection, uidType, "igclocale", "uid");
      alterUidColumn(connection, uidType, "igclocale", "lid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igclocale_f1 ON igclocale(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igclocale_f2 ON igclocale(lid)");

      alterUidColumn(connection, uidType, "igcudb", "uid");
      alterUidColumn(connection, uidType, "igcudb", "mid");

      // Composite index on the new uid and mid text columns together with tname.
      executeSchemaStatement(connection, "CREATE INDEX idx_igcudb_f1 ON igcudb(uid, mid, tname)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcudb_f2 ON igcudb(mid)");

      alterUidColumn(connection, uidType, "igcudbauth", "sid");
      alterUidColumn(connection, uidType, "igcudbauth", "mid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcudbauth_f1 ON igcudbauth(sid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcudbauth_f2 ON igcudbauth(mid)");

      alterUidColumn(connection, uidType, "igcplog", "uid");
      alterUidColumn(connection, uidType, "igcplog", "mid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcplog_f1 ON igcplog(uid)");
      executeSchemaStatement(connection, "CREATE INDEX idx_igcplog_f2 ON igcplog(mid)");

      alterUidColumn(connection, uidType, "igcsm", "uid");
      alterUidColumn(connection, uidType, "igcsm", "sid");

      executeSchemaStatement(connection, "CREATE INDEX idx_igcsm_f1 ON igcsm(uid)");
      executeSchemaStatement(connection, "CREATE UNIQUE INDEX idx_igcsm_f2 ON igcsm(sid)");

      // Reached only when every conversion and index statement above succeeded.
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

  /**
   * Precondition: the table has columns named column+"1" and column+"2" but none named column; for
   * "gid", it reads gid1 and gid2 and writes gid. The steps must run as add, fill, then drop,
   * since the fill reads the pair that the drops remove. Any failure throws to applyUidPatch and
   * ends its try block.
   */
  private void alterUidColumn(Connection connection, String columnType, String table, String column) throws Exception {
    String query = null;
    List array = null;

    executeSchemaStatement(connection, "ALTER TABLE " + table + " ADD " + column + " " + columnType);

    PreparedStatement update = connection.prepareStatement("UPDATE " + table + " SET " + column + "=? WHERE " + column + "1=? AND " + column + "2=?");

    switch(dbType) { 
      // database type 5 builds the id string in SQL; all others convert row by row
      case 5:
        // Worked example: uid1=255 and uid2=16 give HEX values FF and 10, padded to 000000ff and
        // 00000010, so uid becomes '000000ff-00000010'. RIGHT keeps at most the last 8 hex digits
        // of each half.
        executeSchemaStatement(connection, "UPDATE " + table + " SET " + column + "=LOWER(CONCAT(LPAD(RIGHT(HEX(" + column + "1), 8), 8, '0'), '-', LPAD(RIGHT(HEX(" + column + "2), 8), 8, '0')))");
        break;
      default:
        // DISTINCT gives one UPDATE per pair, and each UPDATE sets the text on every row that
        // holds that pair.
        query = "SELECT DISTINCT " + column + "1, " + column + "2 FROM " + table;

        PreparedStatement select = connection.prepareStatement(query);
        ResultSet rows = select.executeQuery();

        // All pairs are read into memory, and the result set is closed before any UPDATE runs, so
        // reading and writing the same table never overlap.
        array = new ArrayList();

        while(rows.next()) {
          // getLong yields 0 for SQL NULL, so a NULL half is converted as 0.
          long id1 = rows.getLong(1);
          long id2 = rows.getLong(2);

          long[] item = new long[2];

          item[0] = id1;
          item[1] = id2;

          array.add(item);
        }

        rows.close();
        select.close();

        for(int n = 0; n < array.size(); ++n) {
          long[] item = (long[])array.get(n);

          // The stored text comes from MetaObject.toHexId, the same helper ParentIdPatch uses when
          // it compares ids.
          update.setString(1, MetaObject.toHexId(item[0], item[1]));
          update.setLong(2, item[0]);
          update.setLong(3, item[1]);

          update.executeUpdate();
        }

        break;
    }

    update.close();

    // Runs after either branch and before the source columns are dropped: rows whose new id equals
    // this fixed text are set to NULL.
    executeSchemaStatement(connection, "UPDATE " + table + " SET " + column + "=NULL where " + column + "='00000000-00000000'");
    // The numeric pair is dropped last, only after the text column has been filled from it.
    executeSchemaStatement(connection, "ALTER TABLE " + table + " DROP COLUMN " + column + "1");
    executeSchemaStatement(connection, "ALTER TABLE " + table + " DROP COLUMN " + column + "2");
  }

}
