/*
 * Makes sure the igcmc table holds a "SYS_Documents" entry, inserting one with a fixed id when no
 * row has that cname. applyPatch uses a given connection as it is, or opens its own, runs
 * checkVersion and stops on a positive status. It records the fix version only when
 * insertSysDocumentsNode returns normally. A failure is logged inside insertSysDocumentsNode and
 * dropped silently in applyPatch, so the patch stays unrecorded.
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

public class SysDocumentPatch extends PatchBase {
	private static final Logger log = LoggerFactory.getLogger(SysDocumentPatch.class);

	public static final double VERSION = 1.55;
	public static final double FIX_VERSION = 1.55;
	public static final String DESCRIPTION = "** Apply patch for bug 1.5.5 Sys_Document";

	public SysDocumentPatch(igcServer server) {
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
					log.error("error on fix content", e);
				}

				return;
			}
		}
		
		try {
			this.insertSysDocumentsNode(connection, dbType, tableSuffix);
			this.recordFixVersion(connection, FIX_VERSION);
		} catch (Exception e) {}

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

	public void insertSysDocumentsNode(Connection connection, int dbType, String tableSuffix) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// 1. check if the sys_documents node exist
			boolean exist = false;
			// Any row with cname "SYS_Documents" counts as existing, whatever its other columns
			// hold, and then neither the insert nor the delete below runs.
			ps = connection.prepareStatement("SELECT uid1, uid2 FROM igcmc WHERE cname=?");
			ps.setString(1, "SYS_Documents");
			rs = ps.executeQuery();
			if (rs.next()) {
				exist = true;
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// 2. if not exist, create one. 
			if (exist == false) {
				String id = "012c1977-019d78ca";
				// The parsed id fills both uid1/uid2 and pid1/pid2, so the new node names itself
				// as its parent; the node column carries the same id as "NODE@" plus the hex
				// string.
				long[] uid = MetaObject.parseHexId(id);
				ps = connection.prepareStatement("INSERT INTO igcmc (uid1, uid2, pid1, pid2, mctype, seq, cname, updatedate, content, pstatus, node, description, memo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				ps.setLong(1, uid[0]);
				ps.setLong(2, uid[1]);
				ps.setLong(3, uid[0]);
				ps.setLong(4, uid[1]);
				ps.setInt(5, 1);
				ps.setInt(6, 0);
				ps.setString(7, "SYS_Documents");
				// updatedate is the current time as 14 digits in yyyyMMddHHmmss form.
				ps.setString(8, NumberParser.formatNow("yyyyMMddHHmmss"));
				ps.setString(9, "");
				ps.setInt(10, 8);
				ps.setString(11, "NODE@" + id);
				ps.setString(12, "");
				ps.setString(13, "");				
				
				ps.executeUpdate();
				ps.close();
				ps = null;

				// remove the fixed locale record
				ps = connection.prepareStatement("DELETE FROM igclocale WHERE UID1=19667319 AND UID2=27097290");
				ps.executeUpdate();
				ps.close();
				ps = null;
			}
    	}
    	catch(Exception e) {
    		log.error("error while processing release 1.5.160 patch", e);
    		// Rethrows a plain Exception after logging, so applyPatch skips recordFixVersion.
    		throw new Exception();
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
				ps.close();
			} catch(Exception e) {}
    	}
	}
}
