package com.velradex.metaobject;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One igcobjectauth row: the duty (sid) and its "T"/"F" rights on an item.
 */
public class AccessEntry
{
	public String entryId;
	public String writable;
	public String cManage;

	/**
	 * Reads the sid of the current row, and with withRights also its writable and c_manage.
	 */
	public AccessEntry(ResultSet rs, boolean withRights) throws SQLException
	{
		this.entryId = rs.getString("sid");
		if (withRights)
		{
			this.writable = rs.getString("writable");
			this.cManage = rs.getString("c_manage");
		}
	}
}
