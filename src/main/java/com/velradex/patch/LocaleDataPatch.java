/*
 * Creates the igclc locale table with a unique index on LC_TYPE and LC_NAME, then loads rows into
 * it from config/client_locale.txt under homeDir. applyPatch handles connections the same way the
 * other patches do: it opens one when given null and checks the version first. fixLocaleTables
 * catches all of its own errors, so applyPatch records the fix version whenever it returns. When
 * the table already exists, the CREATE fails and is logged, the index step is skipped, and loading
 * still runs. The unique index then rejects rows that are already present, and each rejected row
 * is logged.
 */
package com.velradex.patch;

import com.velradex.core.db.ColumnTypeMapper;
import com.velradex.sheet.xml.TextCleaner;
import com.velradex.rpc.igcServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleDataPatch extends PatchBase
{
    private static final Logger log = 
        LoggerFactory.getLogger(LocaleDataPatch.class);

    public static final double FIX_VERSION = 1.54;  
    public static final double BASE_VERSION = 1.54;
    public static final String DESCRIPTION = "** Apply patch for bug 1.5.4 Locale Data";  
    
    public LocaleDataPatch(igcServer server) 
    { 
        super(server); 
    } 

    public void applyPatch(Connection con, int dialect, String homeDir) {
    	 
        boolean newCon = false;
        log.info(DESCRIPTION);
        
        if (con == null) {
            newCon = true;
            con = openConnection();        		
    		
    		if (checkVersion(con, BASE_VERSION, FIX_VERSION) > 0) {
    	         try { if (con != null) con.close(); con = null; } catch (Exception e ) {log.error("error on fix content", e);}
    			return;
    		}
        }
        
        fixLocaleTables(con, dialect, homeDir);
        
        // fixLocaleTables reports no failure, so the version is recorded every time this point is
        // reached.
        recordFixVersion(con, FIX_VERSION);
        
        if (newCon == true) {
	        try {
	            if (con != null) con.close(); con = null;
	        } catch (Exception e) {
	        	log.error("error on fix content, release resource", e);
	        }
        }
        
    }

    public void fixLocaleTables(Connection conn, int dialect, String homeDir) {
    	    	    	
    	String sql = null;
    	Statement statement = null;
    	try {   		
    		// create igclc table    	
	    	StringBuffer tableSql = new StringBuffer();
	    	// The type for the name and description columns comes from ColumnTypeMapper for the
	    	// given dialect, so the same DDL fits each supported database.
	    	String columnTypeStr = ColumnTypeMapper.getColumnType(2, dialect, -1);
	    	tableSql.append("CREATE TABLE igclc (LC_TYPE char(5), \nLC_NAME ").append(columnTypeStr).append("(100), \nLC_DESC ").append(columnTypeStr).append("(255)\n)");
	    	sql = tableSql.toString();
	    	statement = conn.createStatement( );
	    	statement.executeUpdate(sql);
	    	statement.close();
	    	statement = null;
	    
	    	StringBuffer indexSql = new StringBuffer();
	    	// Makes each LC_TYPE and LC_NAME pair unique, so loading the file again fails row by
	    	// row for pairs already stored.
	    	indexSql.append("CREATE UNIQUE INDEX IDX1_igclc ON igclc (LC_TYPE, LC_NAME)");
	    	sql = indexSql.toString();
	    	statement = conn.createStatement( );
	    	statement.executeUpdate(sql);
	    	statement.close();
	    	statement = null;
    	} catch (Exception e) {
    		// Both DDL steps end up here, so a failed CREATE TABLE also skips the index creation.
    		log.error(sql);
    		log.error(">> igclc table already exist.");
    	} finally {
    		try { if (statement != null) statement.close(); statement = null;
    		} catch (Exception e) { }
    	}
    	    	
		
    	// load igclc table data    	
    	String localeFile = homeDir.endsWith("/") ? homeDir : homeDir + "/";
    	// A "/" is added only when homeDir does not already end with one.
    	localeFile += "config/client_locale.txt";
    	File lf = new File(localeFile);
    	// With no locale file the method returns quietly after the table step.
    	if (!lf.exists()) return;
    	
    	FileInputStream fis = null; 
		InputStreamReader isr = null;
		BufferedReader br = null;
		String aline = null;
		boolean isFirstLine = true;
		PreparedStatement sts = null;
		try {
		    fis = new FileInputStream(lf);
		    isr = new InputStreamReader(fis, "UTF-8");
		    br = new BufferedReader(isr);
		    sts = conn.prepareStatement("INSERT INTO igclc(LC_TYPE, LC_NAME, LC_DESC) VALUES (?, ?, ?)");		    
		    while ((aline = br.readLine()) != null) {
		    	if (isFirstLine == true) {
		    		// Only the first line is passed through TextCleaner.cleanLine; later lines are
		    		// used as read.
		    		aline = TextCleaner.cleanLine(aline);
		    		isFirstLine = false;
		    	}
		    	if (aline == null || aline.length() <= 0) continue;
		    	
		    	String[] locids = this.splitLocaleLine(aline);
		    	// A line is inserted only when all three fields are non-empty; other lines are
		    	// skipped without logging.
		    	if (locids[0] == null || locids[0].length() <= 0) continue;
		    	if (locids[1] == null || locids[1].length() <= 0) continue;
		    	if (locids[2] == null || locids[2].length() <= 0) continue;
		    	// Each insert has its own try, so one rejected row, such as a duplicate key, does
		    	// not stop the rest of the file.
		    	try {
			    	sts.setString(1,locids[0].trim());
			    	sts.setString(2,locids[1].trim());
			    	sts.setString(3,locids[2].trim());
			    	sts.executeUpdate();
		    	} catch (Exception e1) {
		    		log.error("> error while add locale " + locids[0] + ", " + locids[1]);
		    	}
		    }
		
		} catch (Exception e) {
			log.error("error on fix tables", e);
		} finally {
        	try { if (sts != null) sts.close(); sts = null;
        	} catch (Exception es) {
        	}
        	try {
            	if (br != null) br.close();
            	br = null;
            	if (isr != null) isr.close();
            	isr = null;
            	if (fis != null) fis.close();
            	fis = null;    		        		
        	} catch (Exception ee) {
	        }
		}

    }   		
    
	/**
	 * Splits at the first two commas, so the third field keeps any later commas: "a,b,c,d" gives
	 * "a", "b" and "c,d". With fewer than two commas, the missing fields stay null and the caller
	 * skips the line.
	 */
	private String[] splitLocaleLine(String aline) {
		String[] ids = new String[3];
		if (aline.indexOf(",") > -1) {
			int pos = aline.indexOf(",");
			ids[0] = aline.substring(0, pos);
			aline = aline.substring(pos+1);
			if (aline.indexOf(",") > -1) {
				pos = aline.indexOf(",");
				ids[1] = aline.substring(0, pos);
				ids[2] = aline.substring(pos+1);
			}
		}
		return ids;
	}

    
}
