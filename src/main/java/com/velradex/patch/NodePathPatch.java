/*
 * Rewrites stored meta content in the igcmc table, replacing each occurrence of contentfullpath
 * with nodepath. apply uses the given connection or opens one, then calls convertNodePaths.
 * convertNodePaths reads live rows (pstatus 1, mctype other than 60) ordered by uid and seq and
 * joins the chunks of each uid into a ContentRecord. convertRecord decodes the joined text,
 * renames the term and, only if something changed, passes it to writeContent. writeContent deletes
 * the uid's live rows and inserts the re-encoded text again as numbered chunks of 1000 characters,
 * and FROM_VERSION is recorded only after convertNodePaths returns without an exception.
 */
package com.velradex.patch;

import com.velradex.content.ContentService;
import com.velradex.util.NumberParser;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePathPatch 
	extends PatchBase 
{
	private static final Logger logger = LoggerFactory.getLogger(NodePathPatch.class);
	
	/**
	 * Both bounds are passed to checkVersion, and FROM_VERSION is the value recordFixVersion
	 * stores once the patch has run.
	 */
	public static final double FROM_VERSION = 1.65d;
	public static final double TO_VERSION = 1.65d;	
	
	
	public static final String DESCRIPTION = "** Apply patch for bug 1.6.5 NodePath Conversion";
	
	/* ====================================================================================================================================================================================================*/
	// class contentRecord 
	public class ContentRecord  {
		/**
		 * Collects one uid's content chunks; the query's ORDER BY uid, seq is what lets plain
		 * appending rebuild the stored text in order.
		 */
		public StringBuilder content = new StringBuilder();
		
		public String uid;
		public String pid;
		public String cname;
		public int mctype;
		public String description;		
		public String memo;		
		public String node;
		public String sid;
		public String mid;
		
		public ContentRecord(String _uid, String _pid, String _cname, int _mctype, String _node, String _description, String _memo, String _sid, String _mid) {
			uid = _uid;
			pid = _pid;
			cname = _cname;
			mctype = _mctype;
			
			node = _node;
			description = _description;
			memo = _memo;
			sid = _sid;
			mid = _mid;
		}
		
		public void appendContent(String str) {
			content.append(str);
		}
	}
	
	
	/* ====================================================================================================================================================================================================*/
	/**
	 * constructor
	 */
	public NodePathPatch(igcServer igcServer) {
		super(igcServer);
	}
	
	/**
	 * apply patch on meta/content
	 */
	public void apply(Connection conn, int igsType, String igsVersion) {
		// Set only when this method opens the connection itself, so only such a connection is
		// closed at the end; a connection passed in belongs to the caller and stays open.
		boolean isConnectionOpened = false;
		
		logger.info(DESCRIPTION);
		
		if (conn == null) {
			// connection is opened here and has to be closed when done
			isConnectionOpened = true;
			
			// get new connection
			conn = openConnection();
			
			// The version check is made only on a connection opened here; when a caller passes a
			// connection in, the patch always runs.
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
		
		// An exception from convertNodePaths skips recordFixVersion, so the patch is not marked as
		// applied.
		try {
			convertNodePaths(conn, igsType, igsVersion);
			recordFixVersion(conn, FROM_VERSION);
		} catch (Exception e){
			logger.error("error on fix meta xml",e);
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
	 * replace contentfullpath by nodepath in the stored meta-content
	 * @param conn
	 * @param igsType
	 * @param igsVersion
	 * @throws Exception
	 */
	public void convertNodePaths(Connection conn, int igsType, String igsVersion) throws Exception {
		PreparedStatement preStmt = null;
		ResultSet rs = null;
		String sql,sqlWhere;
		
		// Buffered records are converted once the list holds more than this when the next seq 0
		// row arrives, so at most 11 records wait at a time.
		final int maxContentRecords = 10;
		
		try {
			// select all contents first
			sqlWhere = "WHERE pstatus=1 ";
			
			final String sqldb = "SELECT uid, pid, mctype, seq, cname, updatedate, content, pstatus, node, description, memo, sid, mid FROM igcmc ";
			// Type 60 is excluded, so every record reaching writeContent from here is written back
			// to igcmc.
			final String sqlMeta = sqldb + sqlWhere + "AND mctype NOT IN (60)";
			
			sql = sqlMeta;
			preStmt = conn.prepareStatement(sql + "ORDER BY uid, seq");
			rs = preStmt.executeQuery();
			
			String uid = null, pid = null, node = null, description = null, memo = null, cname = null, sid = null, mid = null;
			int seq=-1;
			int mctype=-1;
			String content = null;
			
			List<ContentRecord> contentRecords = new ArrayList<ContentRecord>();
			
			ContentRecord cr = null;
			
			while (rs.next()) {
				seq = rs.getInt("seq");
				// A seq 0 row starts a new uid: the meta columns come from this row only, and
				// later rows of the same uid add just their content.
				if (seq == 0) {
					
					
					if (contentRecords.size() > maxContentRecords) {
						for (int i=0; i<contentRecords.size(); i++) {
							cr = contentRecords.get(i);
							convertRecord(conn, cr);
						}
						contentRecords.clear();
					}
					
					uid = rs.getString("uid");
					pid = rs.getString("pid");
					
					node = rs.getString("node");
					description = rs.getString("description");
					memo = rs.getString("memo");
					cname = rs.getString("cname");
					mctype = rs.getInt("mctype");
					
					sid = rs.getString("sid");
					mid = rs.getString("mid");
					
					
					cr = new ContentRecord(uid, pid, cname, mctype, node, description, memo, sid, mid);
					contentRecords.add(cr);					
				}
				
				// Every row, the seq 0 row included, appends its content to the current record.
				content = rs.getString("content");		
				cr.appendContent(content);
			}
			
			// Converts the records still buffered when the result set runs out.
			for (int i=0; i<contentRecords.size(); i++) {
				convertRecord(conn, contentRecords.get(i));
			}
			
			
		}
		catch (Exception ex) {
			logger.error("error while processing release 1.65 patch",ex);
			// The failure is logged here and rethrown so that apply does not record the fix
			// version.
			throw new Exception();
		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (preStmt != null) { preStmt.close(); preStmt = null; }
			} catch (Exception es) {
			}
		}
	}

	/**
	 * convert the record at here
	 * @param conn
	 * @param cr
	 * @throws Exception
	 */
	public void convertRecord(Connection conn, ContentRecord cr) throws Exception {
		// decode the stored content first
		
		String content = cr.content.toString();
		// A record whose joined chunks are empty is left as it is, with no write.
		if (content != null && !"".equals(content)){
			content = ContentService.decodeContent(content);
			
			// rename contentfullpath to nodepath
			boolean mod = false;
			if (content.indexOf("contentfullpath") > -1) {
				mod = true;
				// replaceAll takes a regex, but this pattern has no special characters, so every
				// literal occurrence is replaced.
				content = content.replaceAll("contentfullpath", "nodepath");
			}
			
			// Records without the old term are not rewritten, so their rows and updatedate stay
			// unchanged.
			if (mod == true) {
				writeContent(conn, cr.uid, cr.pid, cr.cname, cr.mctype, cr.node, content, cr.description, cr.memo, cr.sid, cr.mid);
			}
		}
		
		return;
	}
	
	/**
	 * rewrite content to the database
	 * @param conn
	 * @param uid
	 * @param pid
	 * @param cname
	 * @param mctype
	 * @param node
	 * @param content
	 * @param description
	 * @param memo
	 * @param sid
	 * @param mid
	 * @throws Exception
	 */
	public void writeContent(Connection conn, String uid, String pid, String cname, int mctype, String node, String content, String description, String memo, String sid, String mid) throws Exception {
		PreparedStatement preStmt = null;
		String sql = null;
		String table = null;
		// Only live rows (pstatus 1) of the uid are deleted and re-inserted; rows with other
		// pstatus values remain.
		int pstatus = 1;
		
		table = "igcmc";
		// content type 60 is stored in igcmcd
		if (mctype == 60)
			table = "igcmcd";
		
		try {
		// remove the existing records of this uid
		sql = "DELETE FROM " + table + " WHERE uid=? AND pstatus=?";
		preStmt = conn.prepareStatement(sql);
		preStmt.setString(1, uid);
		preStmt.setInt(2, pstatus);
		preStmt.executeUpdate();
		preStmt.close(); preStmt = null;
		
		
		String encContent = null;
		if (mctype == 60)
			encContent = ContentService.encodeCompressed(content);
		else 
			encContent = ContentService.encodeBase64Text(content);
			
		// insert contents one by one
		int contextLen = encContent.length();
		// Chunk size; for example 2500 encoded characters give seq 0 = 0..1000, seq 1 = 1000..2000
		// and seq 2 = 2000..2500, then contextLen goes from 500 to -500 and the loop stops.
		int len = 1000;
		String contentWrite = null;
		// If the encoded text is empty the loop never runs, and the uid is left with no live rows
		// after the delete above.
		int seq = 0;
			
		// cutting content
		while (contextLen > 0) {
			// While more than 1000 characters remain a full chunk is cut; the last chunk takes
			// whatever is left up to the end.
			if (contextLen > len)
				contentWrite = encContent.substring(len * seq + 0, len * seq + len);
			else
				contentWrite= encContent.substring(len * seq + 0, encContent.length());
			
			
			
			preStmt = conn.prepareStatement("INSERT INTO " + table + " (uid, pid, mctype, seq, cname, content, updatedate, pstatus, node, description, memo, sid, mid) "
				+  " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?) ");
			preStmt.setString(1, uid);
			preStmt.setString(2, pid);
			preStmt.setInt(3, mctype);
			preStmt.setInt(4, seq);
			preStmt.setString(5, cname);
			preStmt.setString(6, contentWrite);
			preStmt.setString(7, NumberParser.formatNow("yyyyMMddHHmmss"));
			preStmt.setInt(8, pstatus);
			preStmt.setString(9, node);
			preStmt.setString(10, description);
			preStmt.setString(11, memo);
			preStmt.setString(12, sid);
			preStmt.setString(13, mid);
			
			preStmt.executeUpdate();
			preStmt.close(); preStmt = null;
			
			contextLen -= len;
			seq++;
		}
		} finally {
			// Closes a statement left open when a DELETE or INSERT threw; errors from closing are
			// ignored.
			try {
				if (preStmt != null) { preStmt.close(); preStmt = null; }
			} catch (Exception es) {
			}
		}
		
	}
}
