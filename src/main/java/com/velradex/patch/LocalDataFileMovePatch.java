/*
 * Moves the stored content of mctype 60 records with pstatus 1 out of the igcmce chunk table into
 * files under homeDir/repository/dataset, and then deletes those chunk rows. moveLocalDataToFiles
 * streams a join of igcms and igcmce ordered by iuid and seq. It joins each record's chunks into a
 * MessageContentRecord and passes every finished record to exportRecord. exportRecord decodes the
 * content. For dataset XML with inline data it writes the values to a .mdt file through
 * writeDatasetFile and marks the data as external. It then writes the document to a .dat file and
 * deletes the record's chunk rows. applyPatch records the fix version only when
 * moveLocalDataToFiles returns without throwing.
 */
package com.velradex.patch;

import com.velradex.content.ContentService;
import com.velradex.rpc.igcServer;
import com.velradex.util.DelimitedTextReader;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class LocalDataFileMovePatch extends PatchBase
{
    private static final Logger log = 
        LoggerFactory.getLogger(LocalDataFileMovePatch.class);

    public static final double FIX_VERSION = 3.19;
    public static final double BASE_VERSION = 3.19;
    
    public static final String DESCRIPTION = "** Apply patch for bug 3.1.9 localdata move to file.";
    
    /**
     * Holds one record's key columns while its content is built, one chunk row at a time.
     */
    public class MessageContentRecord {
    	
    	public StringBuilder content = null;
    	public String mts = null;
    	public String iuid = null;
    	public String pid = null;
    	public int mctype = -1;
    	public String description = null;
    	public String memo = null;
    	public String cname = null;
    	public String node = null;
    	public int revise = 0;
    	
    	public MessageContentRecord(String mts, String iuid, String pid, String cname, 
    			int mctype, String node, String description, String memo, int revise) {
    		
    		content = new StringBuilder();
    		
    		this.mts = mts;
    		this.iuid = iuid;
    		this.pid = pid;
    		this.cname = cname;
    		this.mctype = mctype;
    		
    		this.node = node;
    		this.description = description;
    		this.memo = memo;
    		this.revise = revise;
    		    		
    	}
    	
    	public void appendContent(String c) {
    		content.append(c);
    	}
    }

    public LocalDataFileMovePatch(igcServer server) 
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
        
        // Any failure in the move is logged here, and recordFixVersionMdate is then skipped.
        try {
	        boolean fixed = this.moveLocalDataToFiles(con, dialect, homeDir); 
	        
	        if (fixed == true) {
	        	recordFixVersionMdate(con, FIX_VERSION);
	        }
        } catch (Exception e) {
        	log.error("error on fix content", e);
        }
        
        if (newCon == true) {
	        try {
	            if (con != null) con.close(); con = null;
	        } catch (Exception e) {
	        	log.error("error on fix content", e);
	        }
        }
        
    }
   
    
    /**
     * Returns true whenever it does not throw, including when the target directory could not be
     * created and nothing was exported. Any failure is rethrown as a new Exception with no
     * message.
     */
    private boolean moveLocalDataToFiles(Connection conn, int dialect, String homeDir) throws Exception {
    	ResultSet rs = null;
        PreparedStatement prstmt = null;
    	
		boolean fixedDone = false;
		
		try {
			List<MessageContentRecord> mcs = new ArrayList<MessageContentRecord>();
			MessageContentRecord concc = null;
			int processed = 0;


			// Joining on both iuid and revise pairs each record with the chunks of its own
			// revision. Ordering by iuid and then seq keeps a record's chunks together with seq 0
			// first, and the loop depends on that order.
			String sql = "SELECT n10.mts, n10.iuid, n10.pid, n10.mctype, n11.seq, cname, n10.mdate, n11.content, n10.pstatus, n10.node, n10.description, n10.memo, n10.revise " ;
			sql += "FROM igcmce n11 INNER JOIN igcms n10 ON n10.iuid=n11.iuid AND n10.revise=n11.revise " ;
			sql += "WHERE n10.pstatus=1 ";
			sql += "AND n10.mctype IN (60)";
			sql += "ORDER BY n10.iuid, n11.seq";
			
			prstmt = conn.prepareStatement(sql);
			prstmt.setFetchSize(120);

			rs = prstmt.executeQuery();
			
			int aInt = -1;
			String mts = null;
			String anUID1 = null;
			String pid = null;
			String mcontent = null;
			int mctype = -1;
			String cname = null;
			
			String tmpDir = null;
			boolean tmpDirReady = false;
			
			// Because this is 0, the buffered list is flushed each time a new record starts, so it
			// never holds more than the record still being read.
			int threadhold= 0;
			
			// File.mkdir creates only the last directory level. If homeDir/repository does not
			// exist, mkdir fails, tmpDirReady ends false and no rows are read.
			tmpDir = homeDir + "/repository/dataset";
			File newdir = new File(tmpDir);
			if (! newdir.exists()) {
				newdir.mkdir();
				newdir = new File(tmpDir);
			}
			
			tmpDirReady = true;
			if (! newdir.exists()) tmpDirReady = false;
			
			if (tmpDirReady == true) {					
				while (rs.next()) { 
					
					// A seq of 0 marks the first chunk row of the next record.
					aInt = rs.getInt(5);  //  0 start a new record
					if (aInt == 0) {
						// write out the saved records
						if (mcs.size() > threadhold) {
							
							for (int j = 0; j < mcs.size(); j++) {
								this.exportRecord(conn, mcs.get(j), tmpDir);
							}
							mcs.clear();
						}
						
						mts = rs.getString(1);
						
						anUID1 = rs.getString(2);
						pid = rs.getString(3);
						
						String node = rs.getString(10);
						String description = rs.getString(11);
						String memo = rs.getString(12);
						
						cname = rs.getString(6);
						mctype = rs.getInt(4);
						
						int revise = rs.getInt(13);
						
						concc = new MessageContentRecord(mts, anUID1, pid, cname, mctype, node, description, memo, revise);
						
						mcs.add(concc);
						
						// Counts records, not chunk rows, and logs progress every 10,000 records.
						processed++;
						if (processed % 10000 == 0) {
							log.info(" processing please wait : " + processed);
						}
					}
					// Every row, including the seq 0 row, adds its chunk to the current record.
					// For example, rows with seq 0, 1 and 2 for one iuid become one content string
					// made of three chunks.
					mcontent = rs.getString(8);
					concc.appendContent(mcontent);
				}
				
				// Exports the last record, which is still buffered when the result set ends.
				for (int j = 0; j < mcs.size(); j++) {
					exportRecord(conn, mcs.get(j), tmpDir);
				}

			    rs.close();
			    rs = null;
				prstmt.close();
				prstmt = null;
			}					
			
			fixedDone = true;
			
		} catch (Exception e) {
			throw new Exception();
		} finally {
			try {
				if (rs != null) rs.close(); rs = null;
				if (prstmt != null) prstmt.close(); prstmt = null;
			} catch (Exception e) { }
		}
		return(fixedDone);
    }
    
	/**
	 * Empty content, or content that decodeContent turns into null, is skipped with no file
	 * written and no rows deleted. Other failures are printed and swallowed, so the remaining
	 * records still go through. If the failure comes before the DELETE, the record's rows stay in
	 * the database.
	 */
	private void exportRecord(Connection conn, MessageContentRecord mc, String targetDir) {

		String _content = mc.content.toString();

		String _decodedContent = null;
		
		if (_content == null || "".equals(_content)) {
			return;
		}

		_decodedContent = ContentService.decodeContent(_content);			

		if (_decodedContent != null) {
			PreparedStatement prstmt = null;
			try {
				XmlDocument igcDoc = new XmlDocument(_decodedContent);
				Node itemNode = igcDoc.selectNode("/item/Sheet");
				Node eleNode = igcDoc.selectNode("/item/Sheet/Data");
				
				boolean storeLocalFile = true;
				
				// Content counts as a dataset only when both /item/Sheet and /item/Sheet/Data are
				// present; any other content is written to the .dat file unchanged.
				if (itemNode != null && eleNode != null) {  // this is a dataset content
					String datatype = XmlDocument.getAttribute(eleNode, "datatype");
					// Data already marked external is not written out again.
					if (datatype != null && datatype.equals("external")) {
						storeLocalFile = false;
					}
					
					if (storeLocalFile == true) {
						String values = XmlDocument.getNodeText(eleNode);
						int columncount = NumberParser.parseInt(XmlDocument.getAttribute(itemNode, "columncount"));
				    	String deliItem = XmlDocument.getAttribute(itemNode, "delimiter");
						if (deliItem == null || "".equals(deliItem)) {
							deliItem = "%^;";
						}
						
						// The .mdt file is written only when there is inline text and a positive
						// column count. For mctype 60, mts "A" and iuid "B", the file name is
						// "60_A_B.mdt".
						if (values.length() > 0 && columncount > 0) {
							writeDatasetFile(targetDir, "" + mc.mctype + "_" + mc.mts + "_" + mc.iuid + ".mdt", deliItem, columncount, values);
							
							// After the values are in the .mdt file, the element is marked
							// external and its text is emptied. The document is then serialized
							// again, so the .dat file does not hold the data a second time.
							XmlDocument.setAttribute(eleNode, "datatype", "external");
							XmlDocument.setNodeText(eleNode, "", false);
							
							_decodedContent = XmlDocument.serialize(igcDoc.document);
						}
					}					
				}
				
				// create a local file
				FileUtil.writeFile(targetDir, "" + mc.mctype + "_" + mc.mts + "_" + mc.iuid + ".dat", _decodedContent);
				
				//delete the content from database
				String sql = "DELETE FROM igcmce WHERE iuid=? AND mts=?";
				// The delete is keyed only on iuid and mts and is not limited by revise.
				prstmt = conn.prepareStatement(sql);
				prstmt.setString(1, mc.iuid);
				prstmt.setString(2, mc.mts);
				prstmt.executeUpdate();
				
				prstmt.close();
				prstmt = null;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (prstmt != null) prstmt.close(); prstmt = null;
				} catch (Exception e) { }
			}
		}
	}
    
	/**
	 * Splits values on the delimiter and writes columncount tokens per line, joined again by that
	 * delimiter. A trailing partial row goes on its own line, and an "I_EOF" line always ends the
	 * file. Errors are logged and rethrown unchecked, and exportRecord's catch absorbs them before
	 * the .dat file is written or the rows are deleted.
	 */
	private void writeDatasetFile(String basedir, String filename, String delimiter, int columncount, String values) {
		File fileObj = null;
		int totalColumn = columncount;
		FileOutputStream fos = null; 
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			fileObj = new File(basedir + "/" + filename);
			if (! fileObj.exists()) {
				fileObj.createNewFile();
			}
			// FileOutputStream truncates an existing file, so an earlier .mdt file with the same
			// name is overwritten.
			fos = new FileOutputStream(fileObj);
			osw = new OutputStreamWriter(fos, "UTF-8");
		    bw = new BufferedWriter(osw);
		    DelimitedTextReader deliReader = null;
		    
	    	deliReader = new DelimitedTextReader(values, delimiter);
		    String newLine = null;
		    String aItem = null;
		    int cIndex = 0;
		    while (deliReader.hasMoreTokens()) {
		    	aItem = deliReader.nextToken();
		    	if (newLine == null) {
		    		newLine = aItem;
		    	} else {
		    		newLine = newLine + delimiter + aItem;
		    	}
		    	
		    	// With columncount 3, delimiter "|" and tokens a, b, c, d, the lines written are
		    	// "a|b|c" and then "d". With columncount 1, each token is written on its own line.
		    	if (totalColumn == 1 || cIndex == totalColumn-1) { // write content
		    		if (totalColumn == 1) {
		    			newLine = aItem;
		    		}

		    		bw.write(newLine + "\n");
		    		newLine = null;
		    		cIndex = 0;
		    	} else {
		    		cIndex++;
		    	}
		    }
		    // Writes the leftover tokens when the token count is not a multiple of columncount.
		    if (newLine != null) {
		    	bw.write(newLine + "\n");
		    }
	    	bw.write("I_EOF" + "\n");
		    	
		    bw.flush();
		    
		} catch (Exception e) {
			log.error("error on fix content", e);
			throw new RuntimeException(e);
		} finally {
        	try {
            	if (bw != null) bw.close();
            	bw = null;
            	if (osw != null) osw.close();
            	osw = null;
            	if (fos != null) fos.close();
            	fos = null;    		        		
        	} catch (Exception ee) {
	        }
		}
	}
	
}
