/*
 * Converts the text date columns of the repository tables into numeric epoch-millisecond columns.
 * applyPatch walks a fixed list of tables, and for each one migrateDateColumn adds the numeric
 * column, fills it through convertDateColumn and drops the old text column. convertDateColumn
 * parses each yyyyMMddHHmmss value with parseTimestamp and writes the result back by matching rows
 * on the old text. The version check and the final FIX record come from PatchBase; igcserver
 * itself is converted here, so the record is written with recordFixVersionMdate.
 */
package com.velradex.patch;

import com.velradex.util.NumberParser;
import com.velradex.sql.SqlDialect;
import com.velradex.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateFieldPatch extends PatchBase
{
	private static final Logger logger = LoggerFactory.getLogger(DateFieldPatch.class);
	/**
	 * Both versions are 2.02, so checkVersion reports the patch as needed only when the installed
	 * version is more than 0.001 below 2.02 and no FIX row at 2.02 exists.
	 */
	public static final double FIX_VERSION = 2.02;
	public static final double BASE_VERSION = 2.02;
	public static final String DESCRIPTION = "** Apply patch for bug 2.0.2 Date Field changes";
	/** The creation time of igcinst and igcinstl: createdate (yyyyMMdd) followed by createtime (HHmmss). */
	private static final String CREATE_DATE_TIME = "CONCAT(createdate, createtime)";

	/**
	 * Zone of the default Calendar, read once when the patch object is built and passed to every
	 * parseTimestamp call.
	 */
	private TimeZone timeZone = Calendar.getInstance().getTimeZone();

	public DateFieldPatch(igcServer server)
	{
		super(server);
	}

	/**
	 * A connection passed by the caller skips the version check and is left open. With null the
	 * patch opens its own connection, runs checkVersion and closes it at the end. Any exception
	 * from a conversion aborts the remaining tables and the FIX record, and is only logged.
	 */
	public void applyPatch(Connection connection, int dialect, String suffix)
	{
		// True when the connection was opened here and so must be closed here.
		boolean isClosed = false;

		logger.info(DESCRIPTION);

		if(connection == null)
		{
			isClosed = true;
			connection = openConnection();

			int status = checkVersion(connection, BASE_VERSION, FIX_VERSION);
			// With its own connection the patch stops on any nonzero status (1 or 2) and goes on
			// only on 0.
			if(status > 0)
			{
				try
				{
					if(connection != null) connection.close();
				}
				catch (Exception ex)
				{
					logger.error("error on fix content", ex);
					ex = null;
				}
				return;
			}
		}

		try
		{
			String desc = "";

			migrateDateColumn(connection, dialect, "igcappoption", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcdatapools", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcdepts", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcdlog", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igcduty", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcelog", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcfab", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igchelp", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcinst", "updatedate", "mdate");
			// With a null source column only cdate is added; it is filled from createdate and
			// createtime joined, before they are dropped.
			migrateDateColumn(connection, dialect, "igcinst", null, "cdate");
			convertDateColumn(connection, "igcinst", CREATE_DATE_TIME, "cdate");
			// The drops come after the conversion because its UPDATE matches rows on the two
			// columns being joined.
			executeSchemaStatement(connection, "ALTER TABLE igcinst DROP createdate");
			executeSchemaStatement(connection, "ALTER TABLE igcinst DROP createtime");

			migrateDateColumn(connection, dialect, "igcinstl", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igcinstl", null, "cdate");
			convertDateColumn(connection, "igcinstl", CREATE_DATE_TIME, "cdate");
			executeSchemaStatement(connection, "ALTER TABLE igcinstl DROP createdate");
			executeSchemaStatement(connection, "ALTER TABLE igcinstl DROP createtime");

			migrateDateColumn(connection, dialect, "igclexp", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igclimp", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igclu", "updatedate", "mdate");

			// From here on igcserver has mdate instead of updatedate, so the fix must be recorded
			// with recordFixVersionMdate at the end.
			migrateDateColumn(connection, dialect, "igcserver", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcms", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igcmcc", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igcmce", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcrelation", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcslog", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igcsnap", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igcsystemlogs", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igctables", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igctlog", "updatedate", "mdate");
			migrateDateColumn(connection, dialect, "igctrashbin", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcum", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcusers", "updatedate", "mdate");

			migrateDateColumn(connection, dialect, "igcudb", "upddate", "mdate");
			migrateDateColumn(connection, dialect, "igcudb", "cpddate", "cdate");

			migrateDateColumn(connection, dialect, "igcplog", "upddate", "mdate");
			migrateDateColumn(connection, dialect, "igcplog", "crddate", "cdate");

			migrateDateColumn(connection, dialect, "igcsm", "uptdate", "mdate");
			migrateDateColumn(connection, dialect, "igcsm", "crtdate", "cdate");

			// These ADDs have no hasColumn guard; on a rerun they fail, and executeSchemaStatement
			// only logs the error.
			executeSchemaStatement(connection, SqlDialect.toDialectSql(dialect, "ALTER TABLE igcusers ADD dfrm #VARCHAR#(50)"));
			executeSchemaStatement(connection, SqlDialect.toDialectSql(dialect, "ALTER TABLE igcusers ADD dtz #VARCHAR#(50)"));

			recordFixVersionMdate(connection, FIX_VERSION);
		}
		catch (Exception ex)
		{
			logger.error("error on fix content", ex);
			ex = null;
		}

		if(isClosed)
		{
			try
			{
				if(connection != null) connection.close();
			}
			catch (Exception ex)
			{
				logger.error("error on fix content", ex);
				ex = null;
			}
		}
	}

	/**
	 * Order matters: the new column must exist before convertDateColumn reads WHERE lColumn IS
	 * NULL, and the old column is dropped only after the values are copied. Schema failures are
	 * logged and skipped. A failure inside convertDateColumn is thrown to the caller before the
	 * drop, so the text column survives.
	 */
	public void migrateDateColumn(Connection connection, int dialect, String tblName, String strColumn, String lColumn) throws Exception
	{
		String sqlSchemaStatement = null;

		logger.info(">> update table main table " + tblName);

		// create new date column
		sqlSchemaStatement = "ALTER TABLE " + tblName + " ADD " + lColumn + " #LONG# DEFAULT NULL";
		sqlSchemaStatement = SqlDialect.toDialectSql(dialect, sqlSchemaStatement);
		executeSchemaStatement(connection, sqlSchemaStatement);

		if(strColumn != null)
		{
			// update new date column value
			convertDateColumn(connection, tblName, strColumn, lColumn);

			// drop old column
			sqlSchemaStatement = "ALTER TABLE " + tblName + " DROP " + strColumn;
			executeSchemaStatement(connection, sqlSchemaStatement);
		}

		logger.info(">> conversion completed");
	}

	/**
	 * Reads every source value whose target is still NULL, so rows filled on an earlier run are
	 * skipped. Each value updates all rows that share that text at once. sColumn may be an
	 * expression such as CREATE_DATE_TIME, whose 8-digit date and 6-digit time join into the 14
	 * characters of yyyyMMddHHmmss.
	 */
	private void convertDateColumn(Connection connection, String tblName, String sColumn, String lColumn) throws Exception
	{
		String select = "SELECT "+sColumn;
		String from = select+" FROM "+tblName+" WHERE "+lColumn+" IS NULL";
		PreparedStatement updateStmt = null;
		ResultSet resultSet = null;
		String update = "UPDATE "+tblName;
		update += " SET "+lColumn+"=?";
		update += " WHERE "+sColumn+"=?";
		// Prepared once before the loop and reused for every row; the finally block closes it
		// together with the query.
		updateStmt = connection.prepareStatement(update);
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(from);
			resultSet = stmt.executeQuery();

			while(resultSet.next())
			{
				String lValue = resultSet.getString(1);
				// NULL and unparsable text dates stay NULL in the new column.
				if(lValue != null && NumberParser.parseDate("yyyyMMddHHmmss", lValue) != null)
				{
					long lTime = parseTimestamp(lValue, timeZone);
					updateStmt.setLong(1, lTime);
					updateStmt.setString(2, lValue);
					updateStmt.executeUpdate();
				}
			}
		}
		finally
		{
			if(resultSet != null) resultSet.close();
			if(stmt != null) stmt.close();
			updateStmt.close();
		}

		updateStmt = null;
		resultSet = null;
		stmt = null;
	}

	/**
	 * Only called after parseDate has succeeded on the same text, so date is not null when it
	 * reaches setTime. Returns the parsed instant as epoch milliseconds.
	 */
	private long parseTimestamp(String strDate, TimeZone tz)
	{
		Date date = NumberParser.parseDate("yyyyMMddHHmmss", strDate);
		Calendar lCalendar = Calendar.getInstance(tz);
		lCalendar.setTime(date);
		date = null;
		return lCalendar.getTimeInMillis();
	}
}
