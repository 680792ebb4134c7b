package com.velradex.core.db;

/**
 * Column type names for the registry DDL, by type code and database type.
 * Type codes: 0 integer (status, seq, id halves), 1 fixed char, 2 varchar, 3 long text,
 * 4 long integer (ids, epoch-millisecond dates). Database types: 1-4 Oracle-like, 5 MySQL/MariaDB,
 * 10-12 SQL Server-like, 21 DB2-like, 52/53/58 PostgreSQL-like; any other uses the standard names.
 */
public class ColumnTypeMapper {

	/**
	 * A length above 0 is appended as "(n)" to the char and varchar types; otherwise the caller
	 * appends it.
	 */
	public static String getColumnType(int typeCode, int dbType, int length) {
		String type = null;
		boolean oracle = (dbType >= 1 && dbType <= 4);
		boolean mssql = (dbType >= 10 && dbType <= 12);
		switch (typeCode) {
		case 0:
			type = oracle ? "NUMBER(10)" : (dbType == 5 ? "INT" : "INTEGER");
			break;
		case 1:
			type = "CHAR";
			break;
		case 2:
			type = oracle ? "VARCHAR2" : "VARCHAR";
			break;
		case 3:
			if (oracle || dbType == 21) type = "CLOB";
			else if (dbType == 5) type = "LONGTEXT";
			else if (mssql) type = "NVARCHAR(MAX)";
			else type = "TEXT";
			break;
		case 4:
			type = oracle ? "NUMBER(19)" : "BIGINT";
			break;
		default:
			throw new IllegalArgumentException("unknown column type code " + typeCode);
		}
		if (length > 0 && (typeCode == 1 || typeCode == 2)) {
			type = type + "(" + length + ")";
		}
		return type;
	}
}
