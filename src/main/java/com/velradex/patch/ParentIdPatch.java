/*
 * Repairs stored parent ids in igcmc by comparing each seq=0 row's pid with the parent named in
 * its '@'-separated node path, then records version 1.62. A first pass reads all rows and collects
 * "uid:parent" text pairs. The result set is closed, and a second pass writes each pair back
 * through one prepared UPDATE. A connection the patch opens itself is version-checked and closed;
 * a connection supplied by the caller gets neither.
 */
package com.velradex.patch;

import com.velradex.rpc.igcServer;
import com.velradex.metaobject.MetaObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentIdPatch extends PatchBase {
  private static final Logger LOG = LoggerFactory.getLogger(ParentIdPatch.class);

  public static final double fromVersion = 1.62;
  public static final double toVersion = 1.62;
  public static final String DESCRIPTION = "** Apply patch for bug 1.6.2 Parent ID fix";


  public ParentIdPatch(igcServer server) {
    super(server);
  }

  public void applyParentIdPatch(Connection connection, int databaseType, String option) {
    boolean closeAfter = false;
    String sql = null;
    PreparedStatement statement = null;
    ResultSet rows = null;

    LOG.info(DESCRIPTION);

    if(connection == null) {
      closeAfter = true;
      connection = openConnection();

      //VERSIONING
      if(checkVersion(connection, fromVersion, toVersion) > 0) {
        try {
          if(connection != null) { connection.close(); connection = null; }
        } catch(Exception e) { LOG.error("error on fix content close connection", e); }
        return;
      }
      //VERSIONING end
    }

    try {
      // cmap only stops a second entry for the same uid. logStrs keeps the pairs in read order for
      // the update pass.
      Map cmap = new HashMap();

      List logStrs = new ArrayList();

      sql = "SELECT uid1, uid2, pid1, pid2, node FROM igcmc WHERE seq=0 ORDER BY uid1, uid2";

      statement = connection.prepareStatement(sql);

      rows = statement.executeQuery();

      while(rows.next()) {
        long uid1 = rows.getLong("uid1");
        long uid2 = rows.getLong("uid2");

        String pid = MetaObject.toHexId(rows.getLong("pid1"), rows.getLong("pid2"));
        String uid = MetaObject.toHexId(uid1, uid2);

        String node = rows.getString("node");

        if(node != null && !"".equals(node)) {
          // Example: node "A@P@U" splits into three parts, so lastuid is U and realpid is P. A
          // path with two or fewer parts is skipped.
          String[] nodeAry = node.split("@");

          if(nodeAry.length > 2) {
            String lastuid = nodeAry[nodeAry.length - 1];
            String realpid = nodeAry[nodeAry.length - 2];

            // The comparison is exact text against MetaObject.toHexId output. The first parent found
            // for a uid wins, and later seq=0 rows for it are ignored.
            if(
              lastuid.equals(uid)
              && !realpid.equals("NODE")
              && !realpid.equals(pid)
              && !cmap.containsKey(uid)
            ) {
              cmap.put(uid, realpid);

              logStrs.add(uid + ":" + realpid);
            }
          }
        }
      }

      rows.close();
      rows = null;

      statement.close();
      statement = null;

      sql = null;

      // When nothing needs fixing, no UPDATE is prepared, but the version is still recorded below.
      if(logStrs.size() > 0) {
        sql = "UPDATE igcmc SET pid1=?, pid2=? WHERE uid1=? AND uid2=?";

        statement = connection.prepareStatement(sql);

        for(int z = 0; z < logStrs.size(); ++z) {
          String logStr = (String)logStrs.get(z);

          // Splits at the first ':', so the uid text must not itself contain a colon.
          int sp = logStr.indexOf(":");
          String uid = logStr.substring(0, sp);
          String pid = logStr.substring(sp + 1);

          // Element 0 of each parsed id is bound to the *1 column and element 1 to the *2 column,
          // matching how toHexId was called on the pair when reading.
          long[] uida = MetaObject.parseHexId(uid);
          long[] pida = MetaObject.parseHexId(pid);

          statement.setLong(1, pida[0]);
          statement.setLong(2, pida[1]);
          statement.setLong(3, uida[0]);
          statement.setLong(4, uida[1]);

          // The WHERE clause has no seq condition, so every row of that uid gets the new parent,
          // not only the seq=0 row that was read.
          statement.executeUpdate();
        }

        statement.close();
        statement = null;

        sql = null;
      }

      // Skipped when any read or update throws, so the version then stays unrecorded.
      recordFixVersion(connection, toVersion);

    } catch(Exception e) {
      LOG.error("error on fix content", e);

    } finally {
      // Closes a result set or statement left open by an exception; errors while closing are
      // swallowed.
      try {
        if(rows != null) { rows.close(); rows = null; }
        if(statement != null) { statement.close(); statement = null; }
      } catch(Exception e2) { }
    }

    if(closeAfter) {
      try {
        if(connection != null) { connection.close(); connection = null; }
      } catch(Exception e) { LOG.error("error on fix content", e); }
    }

  }

}
