package com.velradex.metaobject;

import com.velradex.core.datasource.DataSourceDef;
import com.velradex.engine.db.CacheRuleParser;
import com.velradex.engine.db.DbManager;
import com.velradex.rpc.igcServer;
import com.velradex.util.XmlDocument;

import org.w3c.dom.Node;

/**
 * Reads the data source definition from the content of a "/Connections/&lt;name&gt;" item.
 */
public class ConnectionItemParser
{
	private XmlDocument document;

	public ConnectionItemParser(igcServer server, XmlDocument document)
	{
		this.document = document;
	}

	/**
	 * The source named by the item (its name attribute), or null when the content has no item.
	 */
	public DataSourceDef parse()
	{
		if (document == null || document.hasError)
			return null;

		Node item = document.selectNode("/smsg/item");
		if (item == null)
			return null;

		String name = XmlDocument.getAttribute(item, "name");
		if (name.equals(""))
			return null;

		DataSourceDef def = new DataSourceDef();
		def.name = name;
		return def;
	}

	/**
	 * The pool the item describes: its name attribute and the db type of its dbtype attribute
	 * (DbManager.resolveType), or null when the content has no named item.
	 */
	public CacheRuleParser parsePool()
	{
		DataSourceDef def = parse();
		if (def == null)
			return null;
		CacheRuleParser pool = new CacheRuleParser(def.name);
		pool.dbType = DbManager.resolveType(XmlDocument.getAttribute(document.selectNode("/smsg/item"), "dbtype"));
		return pool;
	}
}
