/*
 * Builds SQL text from an integer query id and an optional string argument, and keeps each result
 * in a shared map so it is built only once. Most ids give complete statements with ? placeholders
 * for callers to bind. Others give fragments, such as column lists, aggregating SELECT heads or
 * text ending in FROM (, which callers join with their own clauses. Larger builders call getQuery
 * again for shared fragments, so those fragments are cached under their own ids. The argument
 * changes the text for only a few ids, but a non-null argument always becomes part of the cache
 * key.
 */
package com.velradex.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SqlQueries {

	/**
	 * Query ids for getQuery; each constant below matches exactly one case of its switch.
	 */
	public static final int USERID_BY_IUID = 1;

	public static final int LIST_MS_BY_NODE = 2;
	
	public static final int MS_COLUMNS_QUALIFIED = 3;

	public static final int MS_COLUMNS_PLAIN = 5;
	
	public static final int AUTH_JOIN_GROUP = 7;
	
	public static final int WRITE_AUTH_CASE = 8;

	public static final int DLOG_MS = 9;

	public static final int RELATION_MS = 10;

	public static final int MS_BY_IUID = 11;
	
	public static final int COUNT_MS_BY_TYPE = 12;
	
	public static final int COUNT_USERS = 13;	
	
	public static final int DUTY_BY_NAME = 14;
	
	public static final int REVISE_BY_IUID = 15;
	
	public static final int NODE_BY_IUID = 16;
	
	public static final int DUTIES_FOR_IUID = 17;
	
	public static final int IUID_BY_CNAME = 18;
		
	public static final int MS_BY_CNAME = 19;
		
	public static final int MS_BY_CNAME_AUTH = 20;

	public static final int SELECT_MS = 21;
	
	public static final int CNAME_COLUMN = 22;
	
	public static final int MS_WITH_AUTH_PREFIX = 23;

	public static final int AUTH_JOIN_PREFIX = 24;
	
	public static final int MS_COLUMNS_AUTH = 25;	
	
	public static final int MS_AGG_AUTH = 26;
	
	public static final int AUTH_JOIN_COLUMNS = 27;
	
	public static final int AUTH_SUM = 28;
	
	public static final int FAB_JOIN = 29;
	
	public static final int FAB_SUBQUERY = 30;
	
	public static final int FAB_SUM_SUBQUERY = 31;
	
	public static final int FAB_AUTH_JOIN = 32;
	
	public static final int FAB_DUTY_JOIN = 33;
	
	public static final int TLOG_JOIN = 34;
	
	public static final int MS_SIMPLE = 35;
	
	public static final int DESCRIPTION_BY_IUID = 36;
	
	public static final int APP_OPTION_CONTENT = 37;
	
	public static final int N10_CONTENT_BY_REVISE = 38;
	
	public static final int N10_CONTENT_JOIN = 39;
	
	public static final int FAB_BY_IUID = 40;
	
	public static final int FAB_DELETE = 41;
	
	public static final int FAB_UPDATE = 42;	
	
	public static final int FAB_INSERT= 43;	
	
	public static final int LU_BY_MID = 44;
	
	public static final int LU_INSERT = 45;

	public static final int MS_STATUS_UPDATE = 46;
	
	public static final int AUTH_INSERT = 47;
	
	public static final int AUTH_DELETE = 48;
	
	public static final int APP_OPTION_INSERT = 49;
	
	public static final int APP_OPTION_UPDATE = 50;
	
	public static final int MS_INSERT = 51;
	
	public static final int MS_UPDATE = 52;
	
	public static final int TLOG_INSERT = 53;
	
	public static final int SLOG_INSERT = 54;
	
	public static final int DLOG_INSERT = 55;
	
	public static final int AUTH_DUTY_JOIN = 56;
	
	/**
	 * Unqualified names of the fourteen igcms columns, in the same order and under the same names
	 * that MS_COLUMNS_QUALIFIED yields, so an outer SELECT over a subquery built from those
	 * columns can name them.
	 */
	public static final String COLUMN_LIST = 
		"iuid, pid, mctype, cname, mdate, node, memo, description, " +
		"sid, mid, revise, mrevise, pstatus, objinfo ";		
	
	// Built queries, keyed by query id and optional argument
	private static final Map<String, String> QUERY_CACHE = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Form for ids whose text takes no argument; the cache key is then the bare id, for example
	 * "3".
	 */
	public static String getQuery(int i) {
		return getQuery(i, null);
	}	
	
	/**
	 * Returns the cached text for this id and argument when present; otherwise it builds the text
	 * in the switch, stores it and returns it. Nested fragment calls go through the same cache.
	 */
	public static String getQuery(int i, String s) {
		String strQuery = null;
		// The key is the id, plus an underscore and the argument when one is given.
		// getQuery(RELATION_MS, "down") uses "10_down". getQuery(LIST_MS_BY_NODE, "") uses "2_"
		// and the null form uses "2", and both hold the same cname text.
		String key = Integer.toString(i) + ((s != null) ? "_" + s :  "");
		// Each map call is locked on its own, but the check, build and put are separate steps, so
		// two threads may build the same key at once; both produce an equal string, and the later
		// put replaces it with an equal value.
		if(QUERY_CACHE.containsKey(key)) {
			return QUERY_CACHE.get(key);		
		}		
		
		// An id with no case leaves strQuery null, and that null is cached and returned too.
		switch (i) {
		case USERID_BY_IUID:
			strQuery = "SELECT igcusers.userid FROM igcusers WHERE iuid=? AND mts=?";
			break;
			
		case LIST_MS_BY_NODE:
			// Binds mts, a LIKE pattern for node, the qdes or cname value, then mctype. Both
			// permission columns are fixed to 'T' so rows have the same shape as the authorization
			// queries.
			strQuery = "SELECT DISTINCT " + getQuery(MS_COLUMNS_QUALIFIED) + ", 'T' AS writable, 'T' AS c_manage FROM " +
				"igcms WHERE igcms.mts=? AND igcms.node LIKE ? AND igcms.trid IS NULL AND ";
			// a non-empty argument selects matching on qdes instead of cname
			if (s != null && !s.equals("")) {
				strQuery += "igcms.qdes=? ";
			} else {
				strQuery += "igcms.cname = ? ";
			}
			strQuery += "AND (pstatus=1 OR pstatus=8) AND mctype=? ";
			break;
			
		case IUID_BY_CNAME:
			strQuery = "SELECT iuid FROM igcms WHERE cname=? AND pstatus=1 AND mctype=? " +
				"AND igcms.mts=?";
			break;
			
		case DUTY_BY_NAME:
			strQuery = "SELECT sid, dutytype FROM igcduty WHERE " +
			"dname=? AND dutytype=?";
			break;			
			
		case REVISE_BY_IUID:
			strQuery = "SELECT revise, mrevise FROM igcms WHERE iuid=? AND mts=? " +
				"AND mctype=?";			
			break;				
		
		case NODE_BY_IUID:
			strQuery = "SELECT node FROM igcms WHERE iuid=? AND igcms.mts=?";
			break;			
		
		case DUTIES_FOR_IUID:
			// Duties of type 'A' pass whatever their mts. Each row carries the writable and
			// c_manage flags that igcobjectauth grants that duty on the object.
			strQuery = 
				"SELECT DISTINCT igcduty.sid AS sid, igcduty.dutytype AS dutytype," +
				" igcduty.dname AS dname, igcduty.pstatus AS pstatus, igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage" +
				" FROM igcduty INNER JOIN igcobjectauth ON igcduty.sid=igcobjectauth.sid" +
				" WHERE igcobjectauth.iuid=? AND (igcduty.mts=? OR igcduty.dutytype='A')";
			break;		
		
		case COUNT_USERS:
			strQuery = "SELECT COUNT(userid) FROM igcusers WHERE mts=?";
			break;

		case DLOG_MS:
			// Maps an igcdlog row onto the same sixteen output columns as the igcms reads: eid
			// becomes iuid, iuid becomes pid, columns igcdlog lacks become empty text or 0, and
			// both flags are 'T'.
			strQuery = 
				"SELECT eid AS iuid, iuid AS pid, mctype, cname, mdate, '' AS node, '' AS memo, '' AS description, '' AS sid, mid, 0 AS revise, 0 AS mrevise, pstatus, '' AS objinfo, 'T' AS writable, 'T' AS c_manage FROM igcdlog WHERE eid=?" + 
				" AND seq=0 AND pstatus=1 AND mts=?";
			break;
		
		case RELATION_MS:
			strQuery = "SELECT DISTINCT " + getQuery(MS_COLUMNS_QUALIFIED) + ", 'T' AS writable, 'T' AS c_manage FROM " +
				"igcms INNER JOIN igcrelation ON igcrelation.iuid=igcms.iuid " +
				"WHERE igcrelation." + ((s.equals("down")) ? "rid" : "uid") + "=? AND " +
				"(igcms.pstatus=1 OR igcms.pstatus=8) AND igcms.mts=?";
			break;			
		
		case MS_BY_IUID:
			strQuery = "SELECT DISTINCT " + getQuery(MS_COLUMNS_QUALIFIED) + ", 'T' AS writable, 'T' AS c_manage FROM " +
				"igcms WHERE igcms.iuid=? AND (pstatus=1 OR pstatus=8) " +				
				"AND igcms.mts=?"; 
			break;
			
		case COUNT_MS_BY_TYPE:
			strQuery = "SELECT COUNT(iuid) FROM igcms WHERE mctype=? " +
				"AND pstatus=1 AND mts=?";
			break;		
			
		case AUTH_SUM:
			// An aggregating SELECT with its joins but no WHERE or GROUP BY; the caller appends
			// both.
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + 
				", SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage " +
				" FROM igcms " +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +				
				" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid ";
			break;		
					
		case AUTH_JOIN_GROUP:
			// Gives one row per object. The user's duties are joined in, and each SUM counts the
			// duties that grant the flag. For example, two duties with writable 'T' and 'F' give
			// writable 1, which WRITE_AUTH_CASE turns into 'T'.
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + 
				", SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, " +
				" SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage " +
				" FROM igcms " +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +				
				" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid ";
				
			// Binds the object iuid, then the user's iuid in igcuserduty, then mts. Grouping by
			// the alias-free MS_COLUMNS_PLAIN collapses the duty rows.
			strQuery += " WHERE igcms.iuid=? AND " +
				"igcms.pstatus=1 AND igcuserduty.iuid=? AND " +
				"igcms.mts=? " + 
				" GROUP BY " + getQuery(MS_COLUMNS_PLAIN);
			break;			
				
		case WRITE_AUTH_CASE:
			// Fragment that maps the counts from the SUM queries to 'T' when positive and to 'F'
			// when zero.
			strQuery = "CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable," +
				" CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END as c_manage";
			break;
		case DESCRIPTION_BY_IUID:
			// Unlike the other igcms reads here, this one matches only pstatus 2.
			strQuery = "SELECT description FROM igcms WHERE iuid=? " +
				"AND pstatus=2 AND igcms.mts=?";
			break;	
			
		case MS_COLUMNS_QUALIFIED:
			// Column fragment reused by most SELECT builders; each column comes out under its bare
			// name, so outer queries can refer to it through COLUMN_LIST.
			strQuery = "igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, " +
				"igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, " +
				"igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, " +
				"igcms.pstatus, igcms.objinfo ";
			break;
			
		case AUTH_JOIN_PREFIX:
			// Same aggregating head as AUTH_SUM; the caller adds WHERE and GROUP BY.
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + 
				", SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable , SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage " +
				" FROM igcms" +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +				
				" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid ";
			break;			
		
		case MS_WITH_AUTH_PREFIX: 
			// Head for reads without authorization joins: every row reports 'T' for both flags,
			// and the caller appends WHERE.
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + ", " +
				"'T' AS writable, 'T' AS c_manage " +
				" FROM igcms ";
			break;	
			
		case MS_BY_CNAME_AUTH:
			// the inner SELECT is left open; the caller completes it
			strQuery = "SELECT " + COLUMN_LIST + ", " +
				"CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage " +
				" FROM (SELECT " + getQuery(MS_COLUMNS_QUALIFIED) +
				", SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable , SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage " +
				" FROM igcms " +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +
				" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid ";
			// Binds cname first, then the user's iuid; pstatus 1 and 8 both qualify.
			strQuery += " WHERE (igcms.cname=? ) AND (igcms.pstatus=1 OR igcms.pstatus=8) AND igcuserduty.iuid=? ";
			break;
			
		case MS_BY_CNAME:
			// Binds only cname; the text has no user or mts condition, so a caller that needs one
			// appends it.
			strQuery = getQuery(MS_WITH_AUTH_PREFIX) + " WHERE (igcms." +
				"cname" + "=?)" + " AND " +
				"(pstatus=1" + " OR pstatus=8)" + " ";
			
			break;	
			
		case MS_COLUMNS_AUTH:
			// Outer SELECT head that reads summed writable and c_manage values from a subquery and
			// maps them to 'T' or 'F'; the caller supplies FROM.
			strQuery = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo , " +
				"CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage ";
			break;			
		
		case CNAME_COLUMN:
			// Spaces on both sides let this fragment be spliced between other clauses as it
			// stands.
			strQuery = " igcms.cname ";
			break;		
				
		
		case SELECT_MS:
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + " FROM " +
				"igcms ";
			break;
		
		case AUTH_JOIN_COLUMNS:
			// Unlike the SUM variants, this yields one row per granting duty with that duty's own
			// flags. Rows of this shape fit MS_AGG_AUTH, whose SUMs count writable='T' and
			// c_manage='T'.
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + ", " + 
				"igcobjectauth.writable AS writable, " +
				"igcobjectauth.c_manage AS c_manage " +
				" FROM igcms " +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +				
				" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid ";
			break;	
			
		// AUTH_JOIN_COLUMNS through the duties themselves, for matching on igcduty.node.
		case AUTH_DUTY_JOIN:
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + ", " + 
				"igcobjectauth.writable AS writable, " +
				"igcobjectauth.c_manage AS c_manage " +
				" FROM igcms " +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +				
				" INNER JOIN igcduty ON igcduty.sid=igcobjectauth.sid ";
			break;
			
		case MS_AGG_AUTH:
			// Ends in FROM: the caller appends a source whose writable and c_manage hold 'T' or
			// 'F', and a GROUP BY over the COLUMN_LIST names.
			strQuery = "SELECT " + COLUMN_LIST + 
				", SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) AS writable" +
				", SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END) AS c_manage FROM ";
			break;
			
		case MS_COLUMNS_PLAIN:
			// Same columns as MS_COLUMNS_QUALIFIED but without aliases, for use in GROUP BY lists.
			strQuery = "igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, " +
				"igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, " +
				"igcms.revise, igcms.mrevise, igcms.pstatus, igcms.objinfo ";
			break;
			
		case MS_SIMPLE:
			strQuery = "SELECT igcms.iuid, igcms.cname, igcms.mctype FROM igcms ";
			break;
			
		case TLOG_JOIN:
			// Each igctlog row comes with its user and that user's department; the inner joins
			// drop rows whose user or department is not found.
			strQuery = "SELECT igctlog.tid, igctlog.mdate, igctlog.content, igctlog.iuid, " +
				
				" igcusers.userid, igcusers.uname, " +
				
				" igcdepts.gid, igcdepts.dname " +

				" FROM igctlog " +
				
				" INNER JOIN igcusers ON igcusers.iuid=igctlog.iuid " +
				
				" INNER JOIN igcdepts ON igcusers.gid=igcdepts.gid ";
			break;
			
		case FAB_AUTH_JOIN:
			// Adds the igcfab rows whose pid equals the object's iuid, with their fatype; this
			// yields one row per matching duty and igcfab pair.
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + ", " + 
				"igcfab.fatype, " +
				"igcobjectauth.writable AS writable, " +
				"igcobjectauth.c_manage AS c_manage " +
				" FROM igcms" +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +				
				" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid " +
				" INNER JOIN igcfab" +
				" ON igcms.iuid=igcfab.pid ";
			break;		
			
		case FAB_DUTY_JOIN:
			// Like FAB_AUTH_JOIN, but reaches the grants through igcduty instead of igcuserduty.
			strQuery = " SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + ", " + 
				"igcfab.fatype, " +
				"igcobjectauth.writable AS writable, " +
				"igcobjectauth.c_manage AS c_manage " +
				" FROM igcms" +
				" INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +				
				" INNER JOIN igcduty ON igcduty.sid=igcobjectauth.sid " +
				" INNER JOIN igcfab" +
				" ON igcms.iuid=igcfab.pid ";			
			break;				
			
		case FAB_SUBQUERY:
			// Outer head ending in an open parenthesis: the caller appends an inner query that
			// carries fatype and summed flags, then the closing parenthesis and the rest.
			strQuery = "SELECT " + COLUMN_LIST + ", " +
				"fatype, " +	
				"CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable , CASE WHEN c_manage >0 THEN 'T' ELSE 'F' END AS c_manage " +
				" FROM (";
			break;			
		
		case FAB_JOIN:
			// Variant without permission joins: every row reports 'T' for both flags.
			strQuery = "SELECT " + getQuery(MS_COLUMNS_QUALIFIED) + ", igcfab.fatype, " +
				"'T' AS writable, 'T' AS c_manage " +
				" FROM igcms " + 
				" INNER JOIN igcfab ON " + 
				"igcms.iuid=igcfab.pid ";				
			break;
		case FAB_SUM_SUBQUERY:
			// Sums 'T' flags from an inner query that the caller places after the open
			// parenthesis, for example rows shaped like FAB_AUTH_JOIN.
			strQuery = "SELECT " + COLUMN_LIST + ", " +
				"fatype, " +	
				"SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END) AS c_manage " +
				" FROM (";
			break;	
		
		case N10_CONTENT_JOIN:
			// The argument becomes the content table name, aliased n10, and each table name gets
			// its own cache entry. Rows join igcms on iuid, mts and revise, so only content of the
			// revision stored in igcms comes back, in seq order.
			strQuery = 
				"SELECT " + "n10.content" + 
				" FROM " + s + " n10 INNER JOIN igcms" +
				" n11 ON n10.iuid=n11.iuid" +
				" AND n10.mts=n11.mts" + 
				" AND n10.revise=n11.revise" +
				" WHERE n10.iuid=? AND n10.mts=? AND n11.mctype=? " +
				"ORDER BY n10.seq ASC";		
			break;
		case N10_CONTENT_BY_REVISE:
			// Same table argument, but the caller binds the revision itself: iuid, revise, mts,
			// then mctype.
			strQuery = 
				"SELECT " + "n10.content" + 
				" FROM " + s + " n10 WHERE n10.iuid=? " +
				"AND n10.revise = ? AND n10.mts=? AND n10.mctype=? " +
				"ORDER BY n10.seq ASC";			
			break;
		
		case APP_OPTION_CONTENT:
			// Reads only rows with pstatus 1; APP_OPTION_UPDATE raises the status of existing rows
			// so that they drop out.
			strQuery = "SELECT content FROM igcappoption " +
				"WHERE optype=? AND pstatus=1 AND mts=? ORDER BY seq ASC";
			break;
			
		case FAB_BY_IUID:
			// Newest entries come first, ordered by mdate.
			strQuery = "SELECT pid, mdate FROM igcfab WHERE iuid=? AND fatype=? " +
				"AND igcfab.mts=? ORDER BY mdate DESC";
			break;
			
		case FAB_DELETE:
			// Deletes entries of that iuid and fatype dated at or before the bound mdate.
			strQuery = "DELETE FROM igcfab WHERE iuid=? AND fatype=? AND mdate <= ? " +
				"AND mts=?";
			break;
			
		case FAB_UPDATE:
			// Binds the new mdate first, then mts, iuid, pid and fatype.
			strQuery = "UPDATE igcfab SET mdate=? WHERE mts=? AND iuid=? AND " +
				"pid=? AND fatype=?";
			break;
			
		case FAB_INSERT:
			// Five placeholders, bound in the order iuid, pid, mdate, fatype, mts.
			strQuery = "INSERT INTO igcfab (iuid, pid, mdate, fatype, mts) VALUES " +
				"(?,?,?" +
				", ?, ?)";			
			break;
			
		
		case LU_BY_MID:
			// Newest first by mdate; the inner join returns only rows whose user exists in
			// igcusers.
			strQuery = "SELECT igclu.iuid, igclu.pstatus, igclu.mdate, igcusers.userid, " +
				"igcusers.uname " +
				"FROM igclu INNER JOIN igcusers ON igcusers.iuid=igclu.iuid " +
				"WHERE igclu.mid=? AND igclu.mts=? ORDER BY mdate DESC";
			break;	
			
		case LU_INSERT:
			// Five placeholders, bound in the listed column order.
			strQuery = "INSERT INTO igclu (iuid, mid, pstatus, mdate, mts) VALUES (?, ?, ?, ?, ?)";
			break;
			
		case MS_STATUS_UPDATE:
			// Sets pstatus and sid only while the row still has the pstatus bound fourth, so the
			// update count shows whether the expected status was found.
			strQuery = "UPDATE igcms SET pstatus=?, sid=? WHERE iuid=? AND pstatus=? AND mts=?";			
			break;
			
		case AUTH_INSERT:
			// writable and c_manage are bound by the caller; the SUM queries count the rows where
			// these hold 'T'.
			strQuery = "INSERT INTO igcobjectauth (sid, iuid, writable, c_manage, mts) " +
				"VALUES (?, ?, ?, ?, ?)";
			break;
			
		case AUTH_DELETE:
			// Removes one duty's grant on one object for every mts, since mts is not in the
			// condition.
			strQuery = "DELETE FROM igcobjectauth WHERE sid=? AND iuid=?";
			break;
			
		case APP_OPTION_INSERT:
			// pstatus is fixed at 1, so the inserted rows are the ones APP_OPTION_CONTENT reads.
			strQuery = "INSERT INTO igcappoption (optype, pstatus, seq, content, mdate, mts) " +
				" VALUES (?, 1, ?, ?, ?, ?) ";
			break;
			
		case APP_OPTION_UPDATE:
			// Raises pstatus on all rows of the optype in that mts. Run before APP_OPTION_INSERT,
			// it leaves only the new rows at status 1.
			strQuery = "UPDATE igcappoption SET pstatus=pstatus+1 WHERE optype=? AND " +
				"mts=?";
			break;
			
		case MS_INSERT:
			// Sixteen placeholders, bound in the listed column order with trid last;
			// LIST_MS_BY_NODE returns only rows whose trid is NULL.
			strQuery = "INSERT INTO igcms (iuid, pid, mctype, cname, mdate, pstatus, node, description, memo, sid, mid, " +
				"revise, mrevise, objinfo, mts, trid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?)";
			break;
			
		case MS_UPDATE:
			// Fourteen placeholders: the eleven SET values in the listed order, then iuid, mts and
			// mctype for the WHERE.
			strQuery = "UPDATE igcms SET  mdate=?, pstatus=?, node=?, " +
				"description=?, memo=?, mid=?, revise=?, mrevise=?, " +
				"pid=?, objinfo=?, cname=? WHERE iuid=? " +
				"AND mts=? AND mctype=?";
			break;
			
		case TLOG_INSERT:
			// Seven placeholders, bound in the listed column order.
			strQuery = "INSERT INTO igctlog (tid, iuid, userid, content, mdate, pstatus, mts) " +
				" VALUES (?,?,?,?,?,?,?)";
			break;
			
		case DLOG_INSERT:
			// Eighteen placeholders, bound in the order of the eighteen listed columns.
			strQuery = "INSERT INTO igcdlog (iuid, userid, mid, eid, rcpt, cname, mctype, content, pstatus, " +
				"seq, mdate, title, orig_title, message, orig_message, userseq, allrcpt, mts) " +
				" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			break;
			
		case SLOG_INSERT:
			// Thirteen placeholders in the listed order; unlike DLOG_INSERT, there are no rcpt,
			// orig_title, orig_message, userseq or allrcpt columns.
			strQuery = "INSERT INTO igcslog (iuid, userid, mid, eid, cname, mctype, content, pstatus, " +
				"seq, mdate, title, message, mts) " +
				" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			break;
		}
		
		// Nested fragment calls made while building have already stored their own entries, so this
		// put adds only the outer text.
		QUERY_CACHE.put(key, strQuery);
		
		return strQuery;
		
	}	

}
