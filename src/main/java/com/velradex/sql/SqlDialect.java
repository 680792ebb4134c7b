package com.velradex.sql;

import com.velradex.core.db.ColumnTypeMapper;

/**
 * Rewrites the column type placeholders of the patch DDL for one database type:
 * #CHAR#, #VARCHAR#, #SMALL_NUMBER#, #BIG_NUMBER# and #LONG# (see ColumnTypeMapper). Text
 * without placeholders comes back unchanged; a length such as "(17)" stays after the type.
 */
public class SqlDialect {

	public static String toDialectSql(int dbType, String sql) {
		if (sql == null || sql.indexOf('#') < 0) {
			return sql;
		}
		sql = sql.replace("#CHAR#", ColumnTypeMapper.getColumnType(1, dbType, -1));
		sql = sql.replace("#VARCHAR#", ColumnTypeMapper.getColumnType(2, dbType, -1));
		sql = sql.replace("#SMALL_NUMBER#", ColumnTypeMapper.getColumnType(0, dbType, -1));
		sql = sql.replace("#BIG_NUMBER#", ColumnTypeMapper.getColumnType(4, dbType, -1));
		sql = sql.replace("#LONG#", ColumnTypeMapper.getColumnType(4, dbType, -1));
		return sql;
	}
}
