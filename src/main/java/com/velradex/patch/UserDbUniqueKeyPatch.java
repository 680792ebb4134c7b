/*
 * Rewrites the cname of igcmc rows with mctype 10, 38 or 9 whose names begin with a 15-character
 * id of the form checked below, then records the fix version only when the rewrite finishes
 * without error. applyPatch either uses the caller's connection or opens its own. For its own
 * connection it first calls checkVersion, and on a positive result it stops. fixUserCnameFormat
 * reports failure only through the cnameFixFailed field, which applyPatch reads right after the
 * call.
 */
package com.velradex.patch;

import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDbUniqueKeyPatch extends PatchBase
{
    private static final Logger log = 
        LoggerFactory.getLogger(UserDbUniqueKeyPatch.class);

    public static final double FIX_VERSION = 1.52;
    public static final double BASE_VERSION = 1.52;

    /**
     * Outcome of the last fixUserCnameFormat call: reset at its start and set in its catch.
     */
    private boolean cnameFixFailed = false;

    public static final String DESCRIPTION = "** Apply patch for bug 1.5.2 user db unique key";        

    public UserDbUniqueKeyPatch(igcServer server) 
    { 
        super(server); 
    } 

    public void applyPatch(Connection con, int dialect) {

    	boolean newCon = false;
        
        log.info(DESCRIPTION);
        
        if (con == null) {
            newCon = true;
            con = openConnection();   
            
    		// The version check runs only for a connection opened here; a caller-supplied
    		// connection always gets the rewrite.
    		if (checkVersion(con, BASE_VERSION, FIX_VERSION) > 0) {
    	         try { if (con != null) con.close(); con = null; } catch (Exception e ) {log.error("error on fix content", e);}
    			return;
    		}
        }
        
        fixUserCnameFormat(con);
        
	    // Recorded only if fixUserCnameFormat finished without an error; it catches its own
	    // exceptions.
	    if (!cnameFixFailed) recordFixVersion(con, FIX_VERSION);
	     
        // Only a connection opened by this method is closed.
        if (newCon == true) {
	        try {
	            if (con != null) con.close(); con = null;
	        } catch (Exception e) {
	        	log.error("error on fix content", e);
	        }
        }
        
    }   
    
    /**
     * For mctype 10, 38 and 9 rows, rewrites a cname whose first 15 characters have '-' at index 7
     * and '_' right after. The prefix goes through MetaObject.normalizeHexId, and the rest is kept.
     */
    public void fixUserCnameFormat(Connection con) {    	    	    	
    	PreparedStatement prstmt = null;
        PreparedStatement prstmtUpdate = null;
        ResultSet rst = null;
        cnameFixFailed = false;
        
        try {  
        	// The select stays open while updates run on the same connection through a second
        	// prepared statement.
        	prstmt = con.prepareStatement("SELECT uid1, uid2, cname, seq, pstatus FROM igcmc WHERE mctype IN (10,38,9)");
            rst = prstmt.executeQuery();
            // Keyed on the uid pair, seq and pstatus, so only the row just read is rewritten.
            prstmtUpdate = con.prepareStatement("UPDATE igcmc SET cname=? WHERE uid1=? AND uid2=? AND SEQ=? AND pstatus=?");

            String aString = null;
            long anUID1 = -1L;
            long anUID2 = -1L;
            int seq = -1;
            int pstatus = -1;
            
            while (rst.next()) {
            	// Get column data
            	aString = rst.getString("cname");
            	anUID1 = rst.getLong("uid1");
            	anUID2 = rst.getLong("uid2");
            	seq = rst.getInt("seq");
            	pstatus = rst.getInt("pstatus");

            	// convert the 15-character id prefix of matching names
            	if (aString.length() > 15 && aString.charAt(15) == '_' && aString.charAt(7) == '-') {
                       
                    String mc_slt_nid = aString.substring(0, 15);
                    String slt_nid = MetaObject.normalizeHexId(mc_slt_nid);
                    // For "ABCDEFG-HIJKLMN_rest", the name becomes
                    // normalizeHexId("ABCDEFG-HIJKLMN") + "_rest". The length check keeps
                    // charAt(15) in range.
                    String item_cname = slt_nid + aString.substring(15);
		    		prstmtUpdate.setString(1, item_cname);	
		    		prstmtUpdate.setLong(2, anUID1); 
		    		prstmtUpdate.setLong(3, anUID2); 
		    		prstmtUpdate.setInt(4, seq); 
		    		prstmtUpdate.setInt(5, pstatus);
		    		         
		    		prstmtUpdate.executeUpdate();
            	}
            }
        } catch (Exception e) {
        	// Any exception ends the loop, so later rows are left unchanged, and the flag keeps
        	// the fix version unrecorded.
        	cnameFixFailed = true;
        	log.error("error on fix tables", e);
		} finally {
			// Close errors are swallowed so they cannot replace an error already logged.
			try {
				if (rst != null) rst.close(); rst = null;
				if (prstmt != null) prstmt.close(); prstmt = null;
				if (prstmtUpdate != null) prstmtUpdate.close(); prstmtUpdate = null;
			} catch (Exception e) { }
        }
        
    }     
}
