/*
 * Creates the workflow tables igchdo, igchdoc and igchds, with column types mapped per database
 * type by ColumnTypeMapper. applyPatch uses a caller's connection without a version check and
 * leaves it open. A null connection is replaced by a new one, which a positive checkVersion status
 * can end early and which is closed at the end. A throw from createWorkflowTables is logged in
 * applyPatch and leaves the fix version unrecorded.
 */
package com.velradex.patch;

import com.velradex.core.db.ColumnTypeMapper;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowPatch extends PatchBase {
	private static final Logger log = LoggerFactory.getLogger(WorkflowPatch.class);

	public static final double VERSION = 1.58;
	public static final double FIX_VERSION = 1.58;
	public static final String DESCRIPTION = "** Apply patch for bug 1.5.8 Workflow"; 
	
	public WorkflowPatch(igcServer server) {
		super(server);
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
					log.error("error on fix content release resources", e);				
				}
				return;
			}
		}

		try {
			this.createWorkflowTables(connection, dbType, tableSuffix);
			// executeSchemaStatement logs a failed CREATE ("manual fix is needed") and goes on, as
			// in the other patches, so this is reached once the three statements have run.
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
				log.error("error on fix content release resources", e);				
			}
		}
	}
	
	public void createWorkflowTables(Connection connection, int dbType, String tableSuffix) throws Exception {
		try {
			// Codes 0 to 3 are looked up once for dbType: code 0 serves the id pairs and pstatus,
			// code 1 the dates, code 2 jobtype and code 3 content.
			String pStatusSubType = ColumnTypeMapper.getColumnType(0, dbType, -1);
			String timestampSubType = ColumnTypeMapper.getColumnType(1, dbType, -1);
			String jobTypeSubType = ColumnTypeMapper.getColumnType(2, dbType, -1);
			String blobSubType = ColumnTypeMapper.getColumnType(3, dbType, -1);
			
			StringBuilder sbSql = new StringBuilder();
			
			// igchdo table
			sbSql.append("CREATE TABLE igchdo (");
			// igchdo carries sid, mid and lid pairs; createddate and updateddate are NOT NULL, so
			// every insert must supply both.
			sbSql.append("sid1 ").append(pStatusSubType);
			sbSql.append(",sid2 ").append(pStatusSubType);
			sbSql.append(",mid1 ").append(pStatusSubType);
			sbSql.append(",mid2 ").append(pStatusSubType);
			sbSql.append(",lid1 ").append(pStatusSubType);
			sbSql.append(",lid2 ").append(pStatusSubType);
			sbSql.append(",jobtype ").append(jobTypeSubType).append("(50)");
			sbSql.append(",pstatus ").append(pStatusSubType);
			sbSql.append(",createddate ").append(timestampSubType).append("(24) NOT NULL");
			sbSql.append(",updateddate ").append(timestampSubType).append("(24) NOT NULL");
			sbSql.append(")");
			this.executeSchemaStatement(connection, sbSql.toString());
			// Clearing the builder keeps each CREATE statement separate; without it the next
			// table's SQL would follow the previous one in the same string.
			sbSql.setLength(0);
			
			// igchdoc table
			sbSql.append("CREATE TABLE igchdoc (");
			// igchdoc holds a lid pair, a NOT NULL seq and a NOT NULL content column of the code 3
			// type.
			sbSql.append("lid1 ").append(pStatusSubType);
			sbSql.append(",lid2 ").append(pStatusSubType);
			sbSql.append(",seq ").append(pStatusSubType).append(" NOT NULL");
			sbSql.append(",content ").append(blobSubType).append(" NOT NULL");
			sbSql.append(")");
			this.executeSchemaStatement(connection, sbSql.toString());
			sbSql.setLength(0);
			
			// igchds table
			sbSql.append("CREATE TABLE igchds (");
			// igchds holds uid and rid pairs with pstatus and the same two NOT NULL date columns
			// as igchdo.
			sbSql.append("uid1 ").append(pStatusSubType);
			sbSql.append(",uid2 ").append(pStatusSubType);
			sbSql.append(",rid1 ").append(pStatusSubType);
			sbSql.append(",rid2 ").append(pStatusSubType);
			sbSql.append(",pstatus ").append(pStatusSubType);
			sbSql.append(",createddate ").append(timestampSubType).append("(24) NOT NULL");
			sbSql.append(",updateddate ").append(timestampSubType).append("(24) NOT NULL");
			sbSql.append(")");
			this.executeSchemaStatement(connection, sbSql.toString());
			sbSql.setLength(0);
		}
		catch(Exception e) {
			log.error("error while processing release 1.58 patch", e);
			// The cause is logged here and replaced by a plain Exception, which applyPatch catches
			// before recordFixVersion can run.
			throw new Exception();
		}
		finally {}
	}
}
