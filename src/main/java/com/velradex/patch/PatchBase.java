/*
 * Shared base for schema patches. It reads and writes the version registry in igcserver, runs DDL
 * so that a failing statement is logged instead of thrown, and wraps ContentService for patches
 * that edit repository content. A patch typically calls checkVersion, applies its changes through
 * the schema helpers such as hasColumn, addColumn, renameColumn and convertIdPair, and then calls
 * recordFixVersion or recordFixVersionMdate. checkVersion stores the text of the matching MIGRATE
 * row in migrateContent, which the record methods use to delete that row. The content helpers
 * share one ContentService and UserContext, created lazily by initContentService.
 */
package com.velradex.patch;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;
import com.velradex.metaobject.MetaObject;
import com.velradex.rpc.igcServer;
import com.velradex.sql.SqlDialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class PatchBase
{
	private static final Logger logger = LoggerFactory.getLogger(PatchBase.class);

	/**
	 * Used only by openConnection, when a patch runs without a connection from the caller.
	 */
	public String dbUrl = "jdbc:mysql://localhost/ingecep";
	public String driverClass = "com.mysql.jdbc.Driver";
	/**
	 * Properties.setProperty rejects null values, so both must be set before openConnection;
	 * otherwise it logs the error and returns null.
	 */
	public String dbUser = null;
	public String dbPassword = null;

	private ContentService contentService = null;
	private UserContext userContext = null;
	private igcServer server = null;
	// content of the MIGRATE row that forced the last checkVersion, deleted when the fix is recorded
	private String migrateContent = null;

	/**
	 * One igcserver row. version is parseVersion of the content, so content without a dot gives
	 * NaN and null content throws.
	 */
	public class FixRecord
	{
		public String pname;
		public double version;
		public String date;

		public FixRecord(String pName, String content, String date)
		{
			this.pname = pName;
			this.version = parseVersion(content);
			this.date = date;
		}
	}

	public PatchBase(igcServer server)
	{
		this.server = server;
	}

	/**
	 * Returns 1 when the patch is needed: the installed version is more than 0.001 below
	 * baseVersion, nothing forces the run, the read succeeded and no FIX row matches. Returns 2
	 * when a MIGRATE row equals fixVersion. Returns 0 in every other case: new install, read
	 * failure, installed version at or above base, or already patched.
	 */
	public int checkVersion(Connection connection, double baseVersion, double fixVersion)
	{
		int status = 0; // ok to run

		List<FixRecord> fixRecords = new ArrayList<FixRecord>();
		PreparedStatement selectStmt = null;
		ResultSet resultSet = null;
		FixRecord versionRecord = null;
		FixRecord productRecord = null;
		boolean bForceMigrate = false;
		boolean bFailed = false;
		migrateContent = null;

		try
		{
			// Before 2.02 (DateFieldPatch) igcserver has the text column updatedate, not mdate.
			int dialect = hasColumn(connection, "igcserver", "mdate") ? 1 : 0;

			// Rows come in ascending date order, so when several VERSION or ProductVersion rows
			// exist, the last and newest one is kept.
			selectStmt = connection.prepareStatement(dialect == 0 ? "SELECT pname, content, updatedate FROM igcserver ORDER BY updatedate" : "SELECT pname, content, mdate FROM igcserver ORDER BY mdate");
			resultSet = selectStmt.executeQuery();
			while(resultSet.next())
			{
				FixRecord record = null;
				String pname = resultSet.getString("pname");
				String content = resultSet.getString("content");
				String date = null;
				if(dialect == 0) date = resultSet.getString("updatedate");
				else date = NumberParser.formatDate("yyyyMMddHHmmss", resultSet.getLong("mdate"));
				record = new FixRecord(pname, content, date);
				if(record.pname.equals("VERSION"))
				{
					versionRecord = record;
				}
				else if(record.pname.equals("ProductVersion"))
				{
					productRecord = record;
				}
				else if(record.pname.equals("MIGRATE"))
				{
					// Exact double equality: a MIGRATE content counts only if parseVersion gives
					// the very same value as fixVersion.
					if(record.version == fixVersion) { bForceMigrate = true; migrateContent = content; }
				}
				fixRecords.add(record);
			}
		}
		catch (Exception ex)
		{
			// A failing read, for example null content or a missing table, sets bFailed, which
			// forces status 0 below.
			logger.error("error on fix content", ex);
			bFailed = true;
		}
		finally
		{
			try
			{
				if(resultSet != null) resultSet.close();
				resultSet = null;
				if(selectStmt != null) selectStmt.close();
				selectStmt = null;
			}catch (Exception ex) { ex = null; }
		}

		double appVersion = Double.NaN;
		if(versionRecord == null && productRecord == null)
		{
			// new installation
			bFailed = true;
			// A registry with neither row counts as a new installation: bFailed makes the result
			// 0, and the high version keeps dVersion negative.
			appVersion = 10000d;
		}
		else if(versionRecord != null && productRecord != null)
		{
			double tmp1 = productRecord.version;
			double tmp2 = versionRecord.version;
			appVersion = Math.max(tmp1, tmp2);
		}
		else if(versionRecord != null)
		{
			appVersion = versionRecord.version;
		}
		else if(productRecord != null)
		{
			appVersion = productRecord.version;
		}

		// Worked case: base 2.02 and installed 2.01 give 0.01, above the 0.001 tolerance, so the
		// FIX rows are searched. A FIX row of 2.02 ends the search as patched, and status stays 0.
		// A NaN appVersion fails the comparison and falls to the skip branch.
		double dVersion = (baseVersion - appVersion);
		if(dVersion > 0.001 && bForceMigrate == false && bFailed == false)
		{
			logger.info(" app version " + appVersion + " is less then fix base version " + baseVersion);
			double dVersion2 = 0;
			boolean bIsPatched = false;
			for(int i=0; i < fixRecords.size(); i++)
			{
				if(fixRecords.get(i).pname.equals("FIX"))
				{
					dVersion2 = (fixVersion - fixRecords.get(i).version);
					if((-0.001 < dVersion2) && (dVersion2 < 0.001))
					{
						bIsPatched = true;
						break;
					}
				}
			}
			if(bIsPatched == false)
			{
				status = 1;
				logger.info(" fix version is less then current fix " + fixVersion);
			}
			else
			{
				logger.info(" fix version " + fixVersion + " is already patched on system");
			}
		}
		else
		{
			if(bForceMigrate == true)
			{
				status = 2; // force run
				logger.info(" force run base version " + fixVersion + ":" + appVersion);
			}
			else
			{
				if(bFailed)
				{
					logger.error(" error on base version " + fixVersion + ":" + appVersion);
				}
				else
				{
					logger.info(" skip fix base version " + fixVersion + ":" + appVersion);
				}
			}
		}

		return status;
	}

	/**
	 * Writes a yyyyMMddHHmmss number into updatedate columns. Once DateFieldPatch has dropped
	 * igcserver.updatedate, recordFixVersionMdate does the work.
	 */
	public void recordFixVersion(Connection connection, double version)
	{
		PreparedStatement updateStmt = null;
		PreparedStatement updateStmt2 = null;
		PreparedStatement selectStmt = null;
		ResultSet resultSet = null;
		// a patch before 2.02 forced (MIGRATE) on a registry that DateFieldPatch has converted
		if(hasColumn(connection, "igcserver", "mdate")) { recordFixVersionMdate(connection, version); return; }

		// Three steps in order: add a FIX row, delete the MIGRATE row, then raise or create
		// ProductVersion. An exception stops the later steps and is only logged.
		try
		{
			updateStmt = null;
			updateStmt = connection.prepareStatement("INSERT INTO igcserver(pname, content, updatedate) VALUES (?, ?, ?)");
			updateStmt.setString(1, "FIX");
			updateStmt.setString(2, Double.toString(version));
			// The current time as a yyyyMMddHHmmss number, the same text form that checkVersion
			// reads back from updatedate.
			updateStmt.setLong(3, NumberParser.currentTimeAsLong("yyyyMMddHHmmss"));
			updateStmt.executeUpdate();
			updateStmt.close();
			updateStmt = null;

			updateStmt = connection.prepareStatement("DELETE FROM igcserver WHERE pname='MIGRATE' AND content=?");
			// migrateContent keeps the row's exact text, because Double.toString(version) may not
			// match how the row was written, e.g. 2.020 against 2.02.
			updateStmt.setString(1, migrateContent != null ? migrateContent : Double.toString(version));
			updateStmt.executeUpdate();
			updateStmt.close();
			updateStmt = null;

			selectStmt = connection.prepareStatement("SELECT pname, content, updatedate FROM igcserver WHERE pname=?");
			selectStmt.setString(1, "ProductVersion");
			resultSet = selectStmt.executeQuery();
			if(resultSet.next())
			{
				// An unparsable ProductVersion gives NaN, which compares false, so it is left as
				// it is; an equal or higher one is kept as well.
				if(parseVersion(resultSet.getString("content")) < version)
				{
					resultSet.close();
					resultSet = null;
					selectStmt.close();
					selectStmt = null;

					updateStmt2 = connection.prepareStatement("UPDATE igcserver SET content=? WHERE pname=?");
					updateStmt2.setString(1, Double.toString(version));
					updateStmt2.setString(2, "ProductVersion");
					updateStmt2.executeUpdate();
					updateStmt2.close();
					updateStmt2 = null;
				}
			}
			else
			{
				resultSet.close();
				resultSet = null;
				selectStmt.close();
				selectStmt = null;

				updateStmt2 = connection.prepareStatement("INSERT INTO igcserver(pname, content, updatedate) VALUES (?, ?, ?)");
				updateStmt2.setString(1, "ProductVersion");
				updateStmt2.setString(2, Double.toString(version));
				updateStmt2.setLong(3, NumberParser.currentTimeAsLong("yyyyMMddHHmmss"));
				updateStmt2.executeUpdate();
				updateStmt2.close();
				updateStmt2 = null;
			}
		}
		catch (Exception ex)
		{
			logger.error("error on fix content", ex);
		}
		finally
		{
			try
			{
				if(resultSet != null) resultSet.close();
				resultSet = null;
				if(selectStmt != null) selectStmt.close();
				selectStmt = null;
				if(updateStmt != null) updateStmt.close();
				updateStmt = null;
				if(updateStmt2 != null) updateStmt2.close();
				updateStmt2 = null;
			}catch (Exception ex) { ex = null; }
		}
	}

	/**
	 * Same steps as recordFixVersion, for an igcserver that has mdate, storing epoch milliseconds
	 * instead of a yyyyMMddHHmmss number.
	 */
	public void recordFixVersionMdate(Connection connection, double version)
	{
		PreparedStatement updateStmt = null;
		PreparedStatement updateStmt2 = null;
		PreparedStatement selectStmt = null;
		ResultSet resultSet = null;

		try
		{
			updateStmt = null;
			updateStmt = connection.prepareStatement("INSERT INTO igcserver(pname, content, mdate) VALUES (?, ?, ?)");
			updateStmt.setString(1, "FIX");
			updateStmt.setString(2, Double.toString(version));
			updateStmt.setLong(3, NumberParser.currentTimeMillis());
			updateStmt.executeUpdate();
			updateStmt.close();
			updateStmt = null;

			updateStmt = connection.prepareStatement("DELETE FROM igcserver WHERE pname=? AND content=?");
			updateStmt.setString(1, "MIGRATE");
			updateStmt.setString(2, migrateContent != null ? migrateContent : Double.toString(version));
			updateStmt.executeUpdate();
			updateStmt.close();
			updateStmt = null;

			selectStmt = connection.prepareStatement("SELECT pname, content, mdate FROM igcserver WHERE pname=?");
			selectStmt.setString(1, "ProductVersion");
			resultSet = selectStmt.executeQuery();
			if(resultSet.next())
			{
				if(parseVersion(resultSet.getString("content")) < version)
				{
					resultSet.close();
					resultSet = null;
					selectStmt.close();
					selectStmt = null;

					updateStmt2 = connection.prepareStatement("UPDATE igcserver SET content=? WHERE pname=?");
					updateStmt2.setString(1, Double.toString(version));
					updateStmt2.setString(2, "ProductVersion");
					updateStmt2.executeUpdate();
					updateStmt2.close();
					updateStmt2 = null;
				}
			}
			else
			{
				resultSet.close();
				resultSet = null;
				selectStmt.close();
				selectStmt = null;

				updateStmt2 = connection.prepareStatement("INSERT INTO igcserver(pname, content, mdate) VALUES (?, ?, ?)");
				updateStmt2.setString(1, "ProductVersion");
				updateStmt2.setString(2, Double.toString(version));
				updateStmt2.setLong(3, NumberParser.currentTimeMillis());
				updateStmt2.executeUpdate();
				updateStmt2.close();
				updateStmt2 = null;
			}
		}
		catch (Exception ex)
		{
			logger.error("error on fix content", ex);
		}
		finally
		{
			try
			{
				if(resultSet != null) resultSet.close();
				resultSet = null;
				if(selectStmt != null) selectStmt.close();
				selectStmt = null;
				if(updateStmt != null) updateStmt.close();
				updateStmt = null;
				if(updateStmt2 != null) updateStmt2.close();
				updateStmt2 = null;
			}catch (Exception ex) { ex = null; }
		}
	}

	/**
	 * Returns null when the driver class cannot be loaded or the connection fails; the error is
	 * only logged.
	 */
	protected Connection openConnection()
	{
		Connection conn = null;
		try
		{
			Class.forName(this.driverClass);
			Properties properties = new Properties();
			properties.setProperty("user", this.dbUser);
			properties.setProperty("password", this.dbPassword);
			conn = DriverManager.getConnection(this.dbUrl, properties);
			properties = null;
		}
		catch(Exception ex)
		{
			logger.error("error on fix content", ex);
		}
		return conn;
	}

	/**
	 * Swallows every failure after logging the statement, so a patch goes on with its next step;
	 * executeStatement is the variant that throws.
	 */
	protected void executeSchemaStatement(Connection connection, String sqlSchemaSmt)
	{
		try
		{
			executeStatement(connection, sqlSchemaSmt);
		}
		catch (Exception ex)
		{
			logger.error(sqlSchemaSmt);
			logger.error(">> error while add schema : ", ex);
			logger.error(">> manual fix is needed");
			ex.printStackTrace();
		}
	}

	protected void executeStatement(Connection connection, String sql) throws Exception
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(sql);
			stmt.execute();
		}
		finally
		{
			if(stmt != null) stmt.close();
			stmt = null;
		}
	}

	/**
	 * Reads the column names of an empty result; false when the table or column is missing.
	 */
	protected boolean hasColumn(Connection connection, String table, String column)
	{
		PreparedStatement stmt = null;
		try
		{
			// WHERE 1=0 returns no rows but still yields the column metadata. A null column
			// matches the first column, which is how hasTable tests for the table. Any failure
			// gives false, not only a missing table.
			stmt = connection.prepareStatement("SELECT * FROM " + table + " WHERE 1=0");
			ResultSetMetaData rsmd = stmt.executeQuery().getMetaData();
			for(int i=1; i <= rsmd.getColumnCount(); i++)
			{
				if(column == null || rsmd.getColumnName(i).equalsIgnoreCase(column)) return true;
			}
		}
		catch (Exception ex) { ex = null; }
		finally
		{
			try { if(stmt != null) stmt.close(); } catch (Exception ex) { ex = null; }
		}
		return false;
	}

	/** The tables read by tenant (column mts), since TenantTablePatch (3.03). */
	static final String[] TENANT_TABLES = { "igcms", "igcmcc", "igcmce", "igcappoption", "igcusers", "igcdepts",
			"igcduty", "igcuserduty", "igcobjectauth", "igcfab", "igclu", "igctrashbin", "igcrelation", "igctlog",
			"igcdlog", "igcslog", "igcplog", "igcinstl" };

	/**
	 * Returns the tenant of the oldest igcmts row, inserting a "default" tenant when there is none.
	 */
	protected String defaultTenant(Connection conn) throws Exception {
		String mtu = null;
		PreparedStatement stmt = conn.prepareStatement("SELECT mtu, mdate FROM igcmts ORDER BY mdate");
		try {
			ResultSet rs = stmt.executeQuery();
			try {
				if (rs.next()) {
					mtu = rs.getString("mtu");
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		if (mtu == null) {
			// The new tenant gets a fresh id, the name default, the current time in milliseconds
			// and pstatus 1.
			mtu = NumberParser.newId();
			stmt = conn.prepareStatement("INSERT INTO igcmts (mtu, mtname, mdate, pstatus, a1, a2) VALUES (?, ?, ?, ?, ?, ?)");
			try {
				stmt.setString(1, mtu);
				stmt.setString(2, "default");
				stmt.setLong(3, NumberParser.currentTimeMillis());
				stmt.setString(4, "1");
				stmt.setString(5, null);
				stmt.setString(6, null);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		}
		return mtu;
	}

	/**
	 * Gives every row of the tenant tables that has no mts the default tenant.
	 */
	protected void assignTenant(Connection conn) throws Exception {
		// The tenant is looked up or created once for all tables. Tables without an mts column are
		// skipped, and rows that already have a tenant are left alone, so a rerun changes nothing.
		String mtu = defaultTenant(conn);
		for (String table : TENANT_TABLES) {
			if (hasColumn(conn, table, "mts")) {
				PreparedStatement stmt = conn.prepareStatement("UPDATE " + table + " SET mts=? WHERE mts IS NULL");
				try {
					stmt.setString(1, mtu);
					stmt.executeUpdate();
				} finally {
					stmt.close();
				}
			}
		}
	}

	protected boolean hasTable(Connection connection, String table)
	{
		// A null column makes hasColumn true as soon as the table has any column.
		return hasColumn(connection, table, null);
	}

	/**
	 * Creates the table from DDL with #...# type placeholders unless it exists.
	 */
	protected void createTable(Connection connection, int dbType, String table, String ddl)
	{
		if(!hasTable(connection, table)) executeSchemaStatement(connection, SqlDialect.toDialectSql(dbType, ddl));
	}

	/**
	 * Adds the column unless it exists; type may hold #...# placeholders.
	 */
	protected void addColumn(Connection connection, int dbType, String table, String column, String type)
	{
		if(!hasColumn(connection, table, column))
			executeSchemaStatement(connection, SqlDialect.toDialectSql(dbType, "ALTER TABLE " + table + " ADD " + column + " " + type));
	}

	/**
	 * Portable rename: adds the new column, copies the values and drops the old column. Indexes
	 * on the old column must be dropped first.
	 */
	protected void renameColumn(Connection connection, int dbType, String table, String column, String newColumn, String type)
	{
		// Returns early if the old column is gone or the new one exists, so a second call does
		// nothing. The copy and the drop both go through executeSchemaStatement, so a failed copy
		// is logged and the drop still runs.
		if(!hasColumn(connection, table, column) || hasColumn(connection, table, newColumn)) return;
		addColumn(connection, dbType, table, newColumn, type);
		executeSchemaStatement(connection, "UPDATE " + table + " SET " + newColumn + "=" + column);
		executeSchemaStatement(connection, "ALTER TABLE " + table + " DROP COLUMN " + column);
	}

	/**
	 * The DROP INDEX form depends on the database type (see MailIndexPatch, MetaVersioningPatch).
	 */
	protected void dropIndex(Connection connection, int dbType, String table, String index)
	{
		// Three syntaxes: index ON table for type 5, table.index for types 10, 11 and 12, and the
		// bare index name otherwise.
		if(dbType == 5) executeSchemaStatement(connection, "DROP INDEX " + index + " ON " + table);
		else if(dbType == 10 || dbType == 11 || dbType == 12) executeSchemaStatement(connection, "DROP INDEX " + table + "." + index);
		else executeSchemaStatement(connection, "DROP INDEX " + index);
	}

	/**
	 * Turns the int pair column1, column2 into one hex id column newColumn (as UidDataTypePatch
	 * does for column), row by row so that it works on every database type.
	 */
	protected void convertIdPair(Connection connection, int dbType, String table, String column, String newColumn) throws Exception
	{
		// column1 marks the old layout, and an existing newColumn means the table was already
		// converted.
		if(!hasColumn(connection, table, column + "1") || hasColumn(connection, table, newColumn)) return;
		addColumn(connection, dbType, table, newColumn, "#CHAR#(17)");
		List<long[]> pairs = new ArrayList<long[]>();
		// All distinct pairs are read into memory and the result set is closed before any UPDATE
		// runs, so no update runs while the query is open. Each pair then updates every row that
		// has it in one statement.
		PreparedStatement stmt = connection.prepareStatement("SELECT DISTINCT " + column + "1, " + column + "2 FROM " + table);
		try
		{
			ResultSet rs = stmt.executeQuery();
			try
			{
				while(rs.next()) pairs.add(new long[] { rs.getLong(1), rs.getLong(2) });
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			stmt.close();
		}
		stmt = connection.prepareStatement("UPDATE " + table + " SET " + newColumn + "=? WHERE " + column + "1=? AND " + column + "2=?");
		try
		{
			for(long[] pair : pairs)
			{
				String hexId = MetaObject.toHexId(pair[0], pair[1]);
				stmt.setString(1, "00000000-00000000".equals(hexId) ? null : hexId);
				stmt.setLong(2, pair[0]);
				stmt.setLong(3, pair[1]);
				stmt.executeUpdate();
			}
		}
		finally
		{
			stmt.close();
		}
		// Both int columns are dropped only after every pair has been written; an exception in the
		// loop skips the drops.
		executeSchemaStatement(connection, "ALTER TABLE " + table + " DROP COLUMN " + column + "1");
		executeSchemaStatement(connection, "ALTER TABLE " + table + " DROP COLUMN " + column + "2");
	}

	/**
	 * Joins the parts after the first dot, as the version steps are numbered: "3.1.2" gives 3.12,
	 * "2.02" gives 2.02, "2.10" gives the same as "2.1", and "3" gives NaN.
	 */
	public static double parseVersion(String version)
	{
		double retVersion = Double.NaN;
		// A null version throws here, and non-numeric parts make parseDouble throw
		// NumberFormatException. Worked case: 2.0.2 splits into 2, 0 and 2 and gives 2.02, the
		// value DateFieldPatch records.
		String[] tmps = version.split("\\.");
		if(tmps.length > 1)
		{
			retVersion = Double.parseDouble(tmps[0]+"."+String.join("", java.util.Arrays.copyOfRange(tmps, 1, tmps.length)));
		}
		tmps = null;
		return retVersion;
	}

	/**
	 * Built once on first use. It registers a context under a fresh lowercased id in
	 * server.cachedUsers, marked for internal access.
	 */
	private void initContentService() throws Exception
	{
		// All content helpers call this first, so they share one context and one service for the
		// life of the patch object.
		if(contentService == null)
		{
			UserContext context = new UserContext(this.server, "", 0, null, null, null, false);
			String schemaId = NumberParser.newId();
			schemaId = schemaId.toLowerCase();
			context.userId = schemaId;
			context.loginId = schemaId;
			context.loginTime = new Date();
			context.initialize();
			context.setDatabase("INGECEP", false);
			context.internalAccess = true;
			// The context is registered under the same id that is passed to ContentService.
			this.server.cachedUsers.put(schemaId.toLowerCase(), context);
			this.userContext = context;
			this.contentService = new ContentService(this.server, schemaId, 0, null, null, false, false, context.httpSession, false);
		}
	}

	protected MetaObject loadItem(Connection connection, String tblPath) throws Exception
	{
		return this.loadItemWithOption(connection, tblPath, null);
	}

	protected MetaObject loadItemWithOption(Connection connection, String tblPath, String option) throws Exception
	{
		MetaObject meta = null;

		this.initContentService();

		UserContext context = this.contentService.context;
		// The option is cleared after the call; if resolveObjectPath throws, it stays set on the
		// shared context for the next call.
		context.queryOption = option;

		meta = this.contentService.resolveObjectPath(connection, this.userContext, tblPath, -1);

		context.queryOption = null;

		return meta;
	}

	protected boolean saveItem(Connection connection, MetaObject meta, String desc, int status) throws Exception
	{
		this.initContentService();

		// Saves with the item's own fields plus the given desc and status; returns true whenever
		// saveItem does not throw.
		this.contentService.saveItem(connection, this.userContext, meta.uid, meta.parentId, meta.metaType,
																meta.contentName, meta.description, desc, meta.memo,
																status, false, meta.securityId,
																meta.metaId);
		return true;
	}

	protected boolean writeResource(Connection connection, String tblName, String sqlSchema) throws Exception
	{
		this.initContentService();

		this.contentService.writeResource(connection, this.userContext, tblName, sqlSchema);

		return true;
	}

	protected String readItemContent(Connection connection, MetaObject meta) throws Exception
	{
		String sqlSchema = null;

		this.initContentService();

		sqlSchema = this.contentService.getContentItem(connection, this.userContext, meta,
																							true, 3);
		return sqlSchema;
	}

	protected String readDocument(Connection connection, String sqlPath) throws Exception
	{
		String sqlSchema = null;

		this.initContentService();

		sqlSchema = this.contentService.readDocument(connection, this.userContext, sqlPath, true);
		return sqlSchema;
	}

	protected String lookupValue(Connection connection, String type, String name, boolean bAppOption) throws Exception
	{
		String value = null;

		// The service is set up first because the sys-config branch reads its server field.
		this.initContentService();

		if(bAppOption)
		{
			value = ContentService.getAppOptionXml(connection, type, name);
		}
		else
		{
			value = ContentService.loadSysConfig(connection, this.contentService.server, type, name);
		}
		return value;
	}

	protected List<MetaObject> listChildItems(Connection connection, MetaObject meta, String option) throws Exception
	{
		List<MetaObject> itemList = null;

		this.initContentService();

		// Unlike loadItemWithOption, this query passes the service's own context, and the option
		// is reset to null afterwards.
		this.contentService.context.queryOption = option;

		itemList = contentService.getSubContentList(connection, this.contentService.context, meta, true);

		this.contentService.context.queryOption = null;
		return itemList;
	}

	protected void storeMessage(Connection connection, String message, String msgType, String mts)
	{
		PreparedStatement updateStmt = null;
		ResultSet resultSet = null;

		try
		{
			// Only the /smsg/item node is stored when present, otherwise the whole message; the
			// text is compress-encoded before it is split.
			XmlDocument smsgDoc = new XmlDocument(message);
			Node smsg_item_node = smsgDoc.selectNode("/smsg/item");
			String content = "";
			if(smsg_item_node != null) content = XmlDocument.serialize(smsg_item_node);
			else content = message;
			content = ContentService.encodeCompressed(content);
			int loopOffset = content.length();

			// Runs before the inserts, so rows already stored for this optype and tenant get a
			// higher pstatus, and the new chunks are the only ones at 1.
			String sql = "UPDATE igcappoption SET pstatus=pstatus+1 WHERE optype=? AND mts=?";
			updateStmt = connection.prepareStatement(sql);
			updateStmt.setString(1, msgType);
			updateStmt.setString(2, mts);
			updateStmt.executeUpdate();
			updateStmt.close();
			updateStmt = null;

			// store the content in chunks of nLength characters
			String tmp = null;
			int nSeq = 0;
			int nStart = 0;
			int nLength = 1000;
			// Worked case: 2500 characters give chunks 0-999, 1000-1999 and 2000-2499 with seq 0,
			// 1 and 2; loopOffset goes 2500, 1500, 500, then -500, and the loop ends. Empty
			// content inserts nothing, though the increment above has already run.
			while(loopOffset > 0)
			{
				if(loopOffset > nLength)
				{
					// nStart stays 0, so chunk nSeq starts at nSeq*nLength.
					tmp = content.substring(nStart+(nSeq*nLength), nLength+(nSeq*nLength));
				}
				else
				{
					tmp = content.substring(nStart+(nSeq*nLength), content.length());
				}

				sql = "INSERT INTO igcappoption ("
				+"optype, pstatus, seq, content, mdate, mts) "
				+" VALUES (?, 1, ?, ?, ?, ?) ";
				updateStmt = connection.prepareStatement(sql);
				updateStmt.setString(1, msgType);
				updateStmt.setInt(2, nSeq);
				updateStmt.setString(3, tmp);
				updateStmt.setLong(4, NumberParser.currentTimeMillis());
				updateStmt.setString(5, mts);
				updateStmt.executeUpdate();
				updateStmt.close();
				updateStmt = null;

				++nSeq;
				loopOffset -= nLength;
			}
		}
		catch(Exception ex)
		{
			// Any failure is only logged; chunks already inserted stay, since nothing here rolls
			// them back.
			logger.error("error on fix content", ex);
		}
		finally
		{
			try
			{
				if(resultSet != null) resultSet.close();
				resultSet = null;
				if(updateStmt != null)
				{
					updateStmt.close();
					updateStmt = null;
				}
			}
			catch (SQLException ex)
			{
				logger.error("error on fix content", ex);
			}
		}
	}
}
