package com.velradex.patch;

import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits igcmc into igcms, with one meta row per uid and pstatus, and igcmcc, which holds the
 * content chunks. Also moves igcmcd into igcmce. A migrated row starts at the revise of its
 * pstatus, so the pstatus 1 and 8 versions of a uid keep their own chunks.
 */
public class VersionControlPatch 
	extends PatchBase 
{
	private static final Logger logger = LoggerFactory.getLogger(VersionControlPatch.class);
	
	public static final double FROM_VERSION = 2.01d;
	public static final double TO_VERSION = 2.01d;	
	
	
	public static final String DESCRIPTION = "** Apply patch for bug 2.0.1 Version Control";

	/** The revise a migrated row starts at: 0 for the pstatus 1 version, 1 for pstatus 8. */
	private static final String REVISE_OF_PSTATUS = "CASE WHEN pstatus=8 THEN 1 ELSE 0 END";
	
	/**
	 * constructor
	 */
	public VersionControlPatch(igcServer igcServer) {
		super(igcServer);
	}
	
	/**
	 * apply patch on meta/content
	 */
	public void apply(Connection conn, int igsType, String igsVersion) {
		boolean isConnectionOpened = false;
		
		logger.info(DESCRIPTION);
		
		// The version check runs only when this method opens its own connection. With a caller's
		// connection the migration always runs, and that connection is never closed here.
		if (conn == null) {
			// connection is opened here and has to be closed when done
			isConnectionOpened = true;
			
			// get new connection
			conn = openConnection();
			
			if (checkVersion(conn, FROM_VERSION, TO_VERSION) > 0)
				// no need to apply patch
			{
				try {
					if (conn != null) 
					{ conn.close(); conn = null;}
					
				} catch (Exception ex) {
					logger.error("error on fix content",ex);
				}
				return;
			}
			
			
		}
		
		// If migrateSchema throws, recordFixVersion is skipped and the error is only logged, so
		// the patch is not recorded as applied.
		try {
			migrateSchema(conn, igsType, igsVersion);
			recordFixVersion(conn, FROM_VERSION);
		} catch (Exception  e){
			logger.error("error on fix content",e);
		}
		
		if (isConnectionOpened)
		{
			try {
				if (conn != null)
				{
					conn.close();
					conn = null;
				}
				
			} catch (Exception ex) {
				logger.error("error on fix content",ex);
			}
		}
	}

	/**
	 * Each source table is dropped only after every copy out of it, so the steps must keep this
	 * order. A failed copy throws before any drop. Only rows with pstatus 1 or 8 are copied, and
	 * all other rows are lost when the tables are dropped.
	 */
	public void migrateSchema(Connection conn, int igsType, String igsVersion) throws Exception {
		String sql_tableCreate;
		
		// create tables and indexes
		sql_tableCreate = 
		  "CREATE TABLE igcms "
		+ "("
		+ "	  uid #CHAR#(17) DEFAULT NULL,"
		+ "	  pid #CHAR#(17) DEFAULT NULL,"
		+ "	  mctype #SMALL_NUMBER# DEFAULT NULL,"
		+ "	  cname #VARCHAR#(100) DEFAULT NULL,"
		+ "	  updatedate #CHAR#(14) DEFAULT NULL,"
		+ "	  pstatus #SMALL_NUMBER# NOT NULL,"
		+ "	  node #VARCHAR#(1000),"
		+ "	  description #VARCHAR#(1000),"
		+ "	  memo #VARCHAR#(100) DEFAULT NULL,"
		+ "	  sid #CHAR#(17),"
		+ "	  mid #CHAR#(17),"
		+ "	  revise #SMALL_NUMBER# NOT NULL,"
		+ "	  mrevise #SMALL_NUMBER# NOT NULL"
		+ "	)";
		
		// Column types are written as #...# tokens, and every statement passes through
		// SqlDialect.toDialectSql with igsType before it runs.
		logger.info(">> create table main table");
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, sql_tableCreate));
		
		logger.info(">> create table main table indexes");
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcms_f1 ON igcms(uid)"));
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcms_f2 ON igcms(node)"));
		// This index is built before the copy below, so that insert fails (and nothing is dropped)
		// if igcmc holds two seq 0 rows with the same uid and pstatus.
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE UNIQUE INDEX idx_igcms_f3 ON igcms(uid, pstatus)"));
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcms_f4 ON igcms(cname)"));
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcms_f5 ON igcms(pid)"));
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcms_f6 ON igcms(mctype)"));
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcms_f7 ON igcms(memo, uid)"));
			
		logger.info(">> copy data to main table...");
		// Only the seq 0 row of each uid supplies the meta fields. The pstatus 1 version starts at
		// revise 0 and a pstatus 8 version at revise 1; mrevise is the highest revise of the uid.
		executeStatement(conn, SqlDialect.toDialectSql(igsType, 
		  "INSERT INTO igcms (uid, pid, mctype, cname, updatedate, pstatus, node, description, memo, sid, mid, revise, mrevise) "
		+ " SELECT uid, pid, mctype, cname, updatedate, pstatus, node, description, memo, sid, mid, " + REVISE_OF_PSTATUS + ", "
		+ " (SELECT COUNT(*) FROM igcmc v WHERE v.uid=igcmc.uid AND v.seq=0 AND v.pstatus=8) "
		+ " FROM igcmc "
		+ " WHERE igcmc.seq=0 AND igcmc.pstatus IN (1, 8)"));
		
		logger.info(">> create content table");
		sql_tableCreate = 
		  "CREATE TABLE igcmcc "
		+ "("
		+ "	  uid #CHAR#(17) DEFAULT NULL,"
		+ "	  seq #SMALL_NUMBER# NOT NULL,"
		+ "	  updatedate #CHAR#(14) DEFAULT NULL,"
		+ "	  content #VARCHAR#(1000),"
		+ "	  revise #SMALL_NUMBER# NOT NULL,"
		+ "	  description #VARCHAR#(1000),"
		+ "	  sid #CHAR#(17)"
		+ "	)";
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, sql_tableCreate));
		
		logger.info(">> create content table indexes");
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcmcc_f1 ON igcmcc(uid)"));
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE UNIQUE INDEX idx_igcmcc_f2 ON igcmcc(uid, revise, seq)"));
		
		logger.info(">> move data to content table");
		// description is not copied and stays null. Each chunk gets the revise of its version.
		executeStatement(conn, SqlDialect.toDialectSql(igsType, 
				  "INSERT INTO igcmcc(uid, seq, updatedate, content, revise, sid) "
				+ " SELECT uid, seq, updatedate, content, " + REVISE_OF_PSTATUS + ", sid "
				+ " FROM igcmc where igcmc.pstatus IN (1, 8)"));
		
		logger.info(">> drop previous table");
		executeSchemaStatement(conn,  SqlDialect.toDialectSql(igsType, "DROP TABLE igcmc"));
		
		logger.info(">> create external content table");
		sql_tableCreate = 
				  "CREATE TABLE igcmce "
				+ "("
				+ "	  uid #CHAR#(17) DEFAULT NULL,"
				+ "	  seq #SMALL_NUMBER# NOT NULL,"
				+ "	  updatedate #CHAR#(14) DEFAULT NULL,"
				+ "	  content #VARCHAR#(1000),"
				+ "	  revise #SMALL_NUMBER# NOT NULL,"
				+ "	  description #VARCHAR#(1000),"
				+ "	  sid #CHAR#(17)"
				+ "	)";
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, sql_tableCreate));
		
		logger.info(">> create external content indexes");
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE INDEX idx_igcmce_f1 ON igcmce(uid)"));
		executeSchemaStatement(conn, SqlDialect.toDialectSql(igsType, "CREATE UNIQUE INDEX idx_igcmce_f2 ON igcmce(uid, revise, seq)"));
		
		logger.info(">> move external content");
		// sid is set to null instead of being copied, and description stays null.
		executeStatement(conn, SqlDialect.toDialectSql(igsType, 
				  "INSERT INTO igcmce(uid, seq, updatedate, content, revise, sid) "
				+ " SELECT uid, seq, updatedate, content, " + REVISE_OF_PSTATUS + ", null "
				+ " FROM igcmcd where igcmcd.pstatus IN (1, 8)"));
		
		logger.info(">> drop previous table");
		executeSchemaStatement(conn,  SqlDialect.toDialectSql(igsType, "DROP TABLE igcmcd"));
		
		logger.info(">> migration completed");
	}
}
