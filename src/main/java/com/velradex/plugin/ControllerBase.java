package com.velradex.plugin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.velradex.rpc.igcServer;

/**
 * The base of the plug-in classes PluginRunner generates: each generated procedure method gets
 * the connection of its data source from __getConnection and runs the SQL of its @PROCEDURE
 * blocks through __execute_procedure__ on it; its output goes to param.
 */
public class ControllerBase implements IController
{
	/** The parameters of the running method; the method writes its output here. */
	protected Map<String, String> param = new HashMap<String, String>();

	protected Map<String, Object> config = new HashMap<String, Object>();

	/** The connection handed out last: the one __execute_procedure__ runs on. */
	private Connection connection = null;

	private String connectionName = null;

	public ControllerBase()
	{
	}

	public void setConfiguration(Map<String, Object> config)
	{
		if (config != null)
			this.config = config;
	}

	public void runMethod(String method, Map<String, String> param)
	{
		if (param != null)
			this.param = param;
	}

	/**
	 * A connection of the named database of the server (the plug-in's own data source when the
	 * name is empty). The generated runMethod gives it back with __release_connection__ after the
	 * method; a connection that cannot be had fails the run.
	 */
	protected Connection __getConnection(String dataSource)
	{
		String name = (dataSource == null || dataSource.equals("")) ? (String) config.get("ds") : dataSource;
		igcServer server = (igcServer) config.get("svr");
		if (server == null || server.dbManager == null)
			throw new IllegalStateException("no server to take the connection " + name + " from");
		this.__release_connection__();
		try
		{
			this.connection = server.dbManager.getConnection(name);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("no connection to " + name + ": " + e.getMessage(), e);
		}
		this.connectionName = name;
		return this.connection;
	}

	/** Returns the connection handed out last to its pool. */
	protected void __release_connection__()
	{
		if (this.connection != null)
			((igcServer) config.get("svr")).dbManager.releaseConnection(this.connectionName, this.connection);
		this.connection = null;
		this.connectionName = null;
	}

	/** Runs the collected SQL on the method's connection; true when it returned a result set. */
	protected boolean __execute_procedure__(StringBuilder sql) throws SQLException
	{
		if (this.connection == null)
			this.__getConnection(null);
		Statement stmt = this.connection.createStatement();
		try
		{
			return stmt.execute(sql.toString());
		}
		finally
		{
			stmt.close();
		}
	}
}
