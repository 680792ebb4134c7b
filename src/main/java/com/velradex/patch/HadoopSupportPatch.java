/*
 * Adds one "BusinessLogic" row of mctype 81 to igcmc if no row of that mctype exists yet, then
 * records the fix version. applyPatch either uses the caller's connection or opens its own. For
 * its own connection it first calls checkVersion, and on a positive result it closes the
 * connection and stops. addBusinessLogicNode reports failure only through the nodeFailed field, so
 * applyPatch must read that field right after the call and before any other use of the instance.
 */
package com.velradex.patch;

import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;
import com.velradex.util.NumberParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopSupportPatch extends PatchBase
{
    private static final Logger log = 
        LoggerFactory.getLogger(HadoopSupportPatch.class);

    public static final double FIX_VERSION = 1.53;
    public static final double BASE_VERSION = 1.53;

    /**
     * Outcome of the last addBusinessLogicNode call. It is reset at the start of each call and set
     * when that call catches an exception.
     */
    private boolean nodeFailed = false;
    
    public static final String DESCRIPTION = "** Apply patch for bug 1.5.3 Hadoop support";  
    
    public HadoopSupportPatch(igcServer server) 
    { 
        super(server); 
    } 

    public void applyPatch(Connection con, int dialect) {
    	 
    	boolean newCon = false;
        
        log.info(DESCRIPTION);
        
        // The version check runs only for a connection opened here; a caller-supplied connection
        // always goes on to the insert attempt.
        if (con == null) {
            newCon = true;
            con = openConnection();   
            
    		if (checkVersion(con, BASE_VERSION, FIX_VERSION) > 0) {
    	         try { if (con != null) con.close(); con = null; } catch (Exception e ) {log.error("error while fix content", e);}
    			return;
    		}
        }
        
        // Safe to run again, because the method inserts nothing once a row of this mctype exists.
        addBusinessLogicNode(con);
       
        // Recorded only when addBusinessLogicNode did not log an error, so a failed run is retried.
        if (!nodeFailed) {
            recordFixVersion(con, FIX_VERSION);
        }
        
        // Only a connection opened by this method is closed; a caller's connection is left open.
        if (newCon == true) {
	        try {
	            if (con != null) con.close(); con = null;
	        } catch (Exception e) {
	        	log.error("error on fix content, release resource", e);
	        }
        }
        
    }
   
    
    public void addBusinessLogicNode(Connection con) {
    	    	    	
    	// Cleared first so that a failure from an earlier call does not keep the version from
    	// being recorded now.
    	nodeFailed = false;
    	PreparedStatement prstmt = null;
        ResultSet rst = null;
        
    	try {  
    		// Any existing row of this mctype, whatever its pstatus or name, counts as data and
    		// suppresses the insert.
    		prstmt = con.prepareStatement("SELECT uid1, uid2, cname, seq, pstatus FROM igcmc WHERE mctype=" + 81);
            rst = prstmt.executeQuery();
            boolean hasntData = true;
            if (rst.next()) {
            	hasntData = false;
            }
            rst.close();
            rst = null;
        	prstmt.close();
            prstmt = null;
            
            if (hasntData == true) {
    	    		String sql = "INSERT INTO igcmc (uid1, uid2, pid1, pid2, mctype, seq, cname, updatedate, content, pstatus, node, description, memo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    	    		// One new uid pair is used both as the row id (uid1, uid2) and as the parent
    	    		// id (pid1, pid2). Its hex form goes into the node column as "NODE@" followed
    	    		// by that hex id.
    	    		long[] uids = NumberParser.newUidPair();
    	    		String mc_iuid = MetaObject.toHexId(uids[0], uids[1]);
    	    		prstmt = con.prepareStatement(sql);
    	    		prstmt.setLong(1, uids[0]);
    	    		prstmt.setLong(2, uids[1]);
    	    		prstmt.setLong(3, uids[0]);
    	    		prstmt.setLong(4, uids[1]);
    	    		prstmt.setInt(5, 81);
    	    		prstmt.setInt(6, 0);
    	    		prstmt.setString(7, "BusinessLogic");
    	    		// The update date is stored as a 14-character string in yyyyMMddHHmmss form,
    	    		// not as a SQL date.
    	    		prstmt.setString(8, NumberParser.formatNow("yyyyMMddHHmmss")); 
    	    		prstmt.setString(9, "PExpc3Q+PC9MaXN0Pg=="); 
    	    		prstmt.setInt(10, 1);
    	    		prstmt.setString(11, "NODE@" + mc_iuid);
    	    		prstmt.setString(12, "");
    	    		prstmt.setString(13, "");        
    	    		prstmt.executeUpdate();
    	    	}
    	} catch (Exception e) {
    		log.error("error on fix, update ddl", e);
    		// Set here, so applyPatch leaves the fix version unrecorded.
    		nodeFailed = true;
    	} finally {
    		// Close errors are swallowed so they cannot replace or add to an error already logged.
    		try {
    			if (rst != null) rst.close(); rst = null;
    			if (prstmt != null) prstmt.close(); prstmt = null;
    		} catch (Exception e) { }
    	}
    	    	
    }   
    
}
