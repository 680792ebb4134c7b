/*
 * Adds a CVERS column to the igcmc table and rebuilds its unique index IDX_igcmc3 to include it.
 * applyPatch opens its own connection only when given null; in that case it runs checkVersion
 * first and stops on a positive status. A connection passed in is used without that check and is
 * left open. The fix version is recorded only when patchIgcmcTable returns without throwing.
 */
package com.velradex.patch;

import com.velradex.core.db.ColumnTypeMapper;
import com.velradex.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaVersioningPatch extends PatchBase {
	private static final Logger log = LoggerFactory.getLogger(MetaVersioningPatch.class);

	public static final double VERSION = 1.59;
	public static final double FIX_VERSION = 1.59;
	public static final String DESCRIPTION = "** Apply patch for bug 1.5.9 Meta Versioning"; 
	
	public MetaVersioningPatch(igcServer server) {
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
			this.patchIgcmcTable(connection, dbType, tableSuffix);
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
	
	public void patchIgcmcTable(Connection connection, int dbType, String tableSuffix) throws Exception {
		try {
			// CVERS gets whatever type ColumnTypeMapper maps code 0 to for this dbType.
			String igcmcSubType = ColumnTypeMapper.getColumnType(0, dbType, -1);
			String dropIndexStmt = "ALTER TABLE igcmc DROP INDEX IDX_igcmc3 ";
			
			// the drop index syntax depends on the database type
			switch(dbType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 21:
					dropIndexStmt = "DROP INDEX IDX_igcmc3";
					break;
				case 10:
				case 11:
				case 12:
					dropIndexStmt = "DROP INDEX igcmc.IDX_igcmc3";
					break;
			}
			
			/*  
				1. Drop unique key index
			 	2. Create CVersion column
			 	3. Create new index
			*/
			this.executeSchemaStatement(connection, dropIndexStmt);
			// The old index is dropped before CVERS is added, and the index is then recreated
			// under the same name, unique over UID1, UID2, SEQ, PSTATUS and CVERS. Creating it
			// before the drop would clash with the existing name, and creating it before the ADD
			// would reference a missing column.
			this.executeSchemaStatement(connection, "ALTER TABLE igcmc ADD CVERS " + igcmcSubType);
			this.executeSchemaStatement(connection, "CREATE UNIQUE INDEX IDX_igcmc3 ON igcmc(UID1, UID2, SEQ, PSTATUS, CVERS)");
		}
		catch(Exception e) {
			log.error("error while processing release 1.59 patch", e);
			// The original exception is logged here and replaced by a plain Exception, which makes
			// applyPatch skip recordFixVersion.
			throw new Exception();
		}
		finally {
		}
	}
}
