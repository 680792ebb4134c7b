/*
 * Creates the four schedule tables igcsc, igcscp, igcsj and igcsjm, with column types chosen per
 * database type by ColumnTypeMapper. applyPatch opens and closes its own connection only when
 * passed null, and in that case does no work when checkVersion returns a positive status. A
 * caller-supplied connection skips that check and stays open. The fix version is recorded only
 * when createScheduleTables returns normally, and a throw from it is logged rather than passed on.
 */
package com.velradex.patch;

import com.velradex.core.db.ColumnTypeMapper;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulePatch extends PatchBase {
	private static final Logger log = LoggerFactory.getLogger(SchedulePatch.class);	

	public static final double VERSION = 1.56;
	public static final double FIX_VERSION = 1.56;
	public static final String DESCRIPTION = "** Apply patch for bug 1.5.6 Schedule";
	
	public SchedulePatch(igcServer igcServer) {
		super(igcServer);
	}
	
	public void applyPatch(Connection connection, int dbType, String tableSuffix) {
		boolean closeConnection = false;

		log.info(DESCRIPTION);

		if (connection == null) {
			closeConnection = true;
			connection = this.openConnection();
			
			int status = this.checkVersion(connection, FIX_VERSION, VERSION);
			if (status > 0) {
				try {
					if (connection != null) {
						connection.close();
					}
					connection = null;
				} catch (Exception e) {
					log.error("error on fixcontent", e);				
				}
				
				return;
			}
		}
	
		try {
			this.createScheduleTables(connection, dbType, tableSuffix);
			this.recordFixVersion(connection, FIX_VERSION);
		} catch (Exception e) {
			log.error("error on fix tables", e);
		}

		if (closeConnection == true) {
			try {
				if (connection != null) {
					connection.close();
				}
				connection = null;
			} catch (Exception e) {
				log.error("error on fix content", e);				
			}
		}
	}
	
	public void createScheduleTables(Connection connection, int dbType, String tableSuffix) throws Exception {
		try {
			// Each type is looked up once for the dbType and reused in all four CREATE statements;
			// lengths such as "(255)" are appended directly after the mapped type name.
			String pStatusSubType = ColumnTypeMapper.getColumnType(0, dbType, -1);
			String timestampSubType = ColumnTypeMapper.getColumnType(1, dbType, -1);
			String varcharSubType = ColumnTypeMapper.getColumnType(2, dbType, -1);
			String blobSubType = ColumnTypeMapper.getColumnType(3, dbType, -1);
			StringBuilder sql = new StringBuilder();
			
			// igcsc declares four id pairs (sid, rid, uid, mid) with the code 0 type; sctype,
			// crtdate, uptdate and pstatus use the code 1 type with a length.
			sql.append("CREATE TABLE igcsc (");
			sql.append("sid1 ").append(pStatusSubType);
			sql.append(",sid2 ").append(pStatusSubType);
			sql.append(",rid1 ").append(pStatusSubType);
			sql.append(",rid2 ").append(pStatusSubType);
			sql.append(",uid1 ").append(pStatusSubType);
			sql.append(",uid2 ").append(pStatusSubType);
			sql.append(",mid1 ").append(pStatusSubType);
			sql.append(",mid2 ").append(pStatusSubType);
			sql.append(",scname ").append(varcharSubType).append("(255)");
			sql.append(",sctype ").append(timestampSubType).append("(2)");
			sql.append(",scoption ").append(varcharSubType).append("(255)");
			sql.append(",crtdate ").append(timestampSubType).append("(24)");
			sql.append(",uptdate ").append(timestampSubType).append("(24)");
			sql.append(",pstatus ").append(timestampSubType).append("(1)");
			sql.append(")");
			this.executeSchemaStatement(connection, sql.toString());
			// setLength(0) empties the builder, so the next CREATE statement starts fresh instead
			// of being appended to the previous SQL.
			sql.setLength(0);
			
			// igcscp holds mid and sid pairs, a NOT NULL seq and pstatus, content in the code 3
			// type, and an uptdate that defaults to NULL.
			sql.append("CREATE TABLE igcscp (");
			sql.append("mid1 ").append(pStatusSubType);
			sql.append(",mid2 ").append(pStatusSubType);
			sql.append(",sid1 ").append(pStatusSubType);
			sql.append(",sid2 ").append(pStatusSubType);
			sql.append(",seq ").append(pStatusSubType).append(" NOT NULL");
			sql.append(",uptdate ").append(timestampSubType).append("(14) DEFAULT NULL");
			sql.append(",content ").append(blobSubType);
			sql.append(",pstatus ").append(pStatusSubType).append(" NOT NULL");
			sql.append(")");
			this.executeSchemaStatement(connection, sql.toString());
			sql.setLength(0);
			
			// igcsj holds jid and sid pairs, with executeid and message as sized code 2 columns.
			sql.append("CREATE TABLE igcsj (");
			sql.append("jid1 ").append(pStatusSubType);
			sql.append(",jid2 ").append(pStatusSubType);
			sql.append(",sid1 ").append(pStatusSubType);
			sql.append(",sid2 ").append(pStatusSubType);
			sql.append(",crtdate ").append(timestampSubType).append("(24)");
			sql.append(",upddate ").append(timestampSubType).append("(24)");
			sql.append(",executeid ").append(varcharSubType).append("(100)");
			sql.append(",message ").append(varcharSubType).append("(255)");
			sql.append(",pstatus ").append(timestampSubType).append("(1)");
			sql.append(")");
			this.executeSchemaStatement(connection, sql.toString());
			sql.setLength(0);
			
			sql.append("CREATE TABLE igcsjm (");
			sql.append("jid1 ").append(pStatusSubType).append(" NOT NULL");
			sql.append(",jid2 ").append(pStatusSubType).append(" NOT NULL");
			// executeid here is a literal VARCHAR(255) rather than the mapped code 2 type, so its
			// SQL is the same for every dbType.
			sql.append(",executeid ").append("VARCHAR(255)");
			sql.append(",seq ").append(pStatusSubType).append(" NOT NULL");
			sql.append(",uptdate ").append(timestampSubType).append("(14) DEFAULT NULL");
			sql.append(",content ").append(blobSubType);
			sql.append(",pstatus ").append(pStatusSubType).append(" NOT NULL");
			sql.append(")");
			this.executeSchemaStatement(connection, sql.toString());
			sql.setLength(0);
		}
		catch(Exception e) {
			log.error("error while processing release 1.56 patch");
			// Throws a plain Exception after logging, which makes applyPatch skip
			// recordFixVersion.
			throw new Exception();
		}
		finally {}
	}
}
