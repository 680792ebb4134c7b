/*
 * Makes sure igcmc holds a "SYS_Config" folder entry with mctype 0 and pstatus 8, inserting one
 * with a newly generated id when none exists. applyPatch takes a given connection as it is, or
 * opens its own and stops early on a positive checkVersion status. insertSysConfigNode reports
 * failure only through the insertFailed field. applyPatch resets that field before the call and
 * reads it afterwards to decide whether to record the fix version.
 */
package com.velradex.patch;

import com.velradex.metaobject.MetaObject;
import com.velradex.util.NumberParser;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigFolderPatch extends PatchBase {
	private static final Logger log = LoggerFactory.getLogger(SystemConfigFolderPatch.class);

	public static final double VERSION = 1.57;
	public static final double FIX_VERSION = 1.57;
	public static final String DESCRIPTION = "** Apply patch for bug 1.5.7 System config folder";
	
	/**
	 * Set only by insertSysConfigNode's catch block; its value matters only between the reset in
	 * applyPatch and the check that follows.
	 */
	private boolean insertFailed = false;
	
	public SystemConfigFolderPatch(igcServer igcServer) {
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
				} catch(Exception e) {
					log.error("error on fix content", e);
				}
				
				return;
			}
		}
		
		// insertSysConfigNode logs and swallows its own errors, so the fix version is recorded
		// only when the select or insert did not fail.
		this.insertFailed = false;
		this.insertSysConfigNode(connection);
		if (!this.insertFailed) {
			this.recordFixVersion(connection, FIX_VERSION);
		}
	
		if (closeConnection == true) {
			try {
				if (connection != null) {
					connection.close();
				}
				connection = null;
			} catch(Exception e) {
				log.error("error on fix content release resource", e);
			}
		}
	}
	
	public void insertSysConfigNode(Connection connection) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			boolean insertNeeded = true;
			String databaseFolderPath = "SYS_Config";
			String sql = null;
			String databaseContent = "PExpc3Q+PC9MaXN0Pg==";
			
			// The lookup matches mctype 0, cname "SYS_Config" and pstatus 8 together, so a row
			// with the same name but another type or status does not prevent the insert.
			sql = "SELECT uid1, uid2, cname, seq, pstatus FROM igcmc WHERE mctype=? AND cname=? AND pstatus=?";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, 0);
			ps.setString(2, databaseFolderPath);
			ps.setInt(3, 8);
			rs = ps.executeQuery();
			
			if (rs.next()) {
				insertNeeded = false;
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
			
			if (insertNeeded == true) {
				sql = "INSERT INTO igcmc (uid1, uid2, pid1, pid2, mctype, seq, cname, updatedate, content, pstatus, node, description, memo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// A fresh uid pair is generated for each insert. The same pair fills pid1/pid2, so
				// the folder is its own parent, and its hex form goes into node as "NODE@" plus
				// the id.
				long[] newID = NumberParser.newUidPair();
				String folderIdString = MetaObject.toHexId(newID[0], newID[1]);
				ps = connection.prepareStatement(sql);
				ps.setLong(1, newID[0]);
				ps.setLong(2, newID[1]);
				ps.setLong(3, newID[0]);
				ps.setLong(4, newID[1]);
				ps.setInt(5, 0);
				ps.setInt(6, 0);
				ps.setString(7, databaseFolderPath);
				ps.setString(8, NumberParser.formatNow("yyyyMMddHHmmss"));
				// content is the fixed databaseContent string, while description and memo are
				// empty.
				ps.setString(9, databaseContent);
				ps.setInt(10, 8);
				ps.setString(11, "NODE@" + folderIdString);
				ps.setString(12, "");
				ps.setString(13, "");
				ps.executeUpdate();
			}
		}
		catch(Exception e) {
			// Errors are not rethrown; this flag is the only way applyPatch learns that the select
			// or insert failed.
			this.insertFailed = true;
			log.error("error on fix tables", e);
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;
				if (ps != null) {
					ps.close();
				}
				ps = null;
			}
			catch(Exception e1) {}
		}
	}
}
