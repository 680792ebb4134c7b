package com.velradex.core.meta;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velradex.util.XmlDocument;

/**
 * The parts of a plug-in document PluginRunner generates its class from: the header (Java text
 * put before the class, such as imports) and the procedures, each a method with its name, the
 * data source its connection comes from and its source.
 * In the document: &lt;header&gt;text&lt;/header&gt; and
 * &lt;procedure name='' dsource=''&gt;source&lt;/procedure&gt; elements anywhere below the root
 * ("datasource" is read when "dsource" is missing).
 */
public class DocumentStructure
{
	public String header = null;

	public List<Procedure> procedures = new ArrayList<Procedure>();

	public DocumentStructure(XmlDocument doc)
	{
		if (doc == null || doc.document == null)
			return;
		NodeList headers = doc.document.getElementsByTagName("header");
		if (headers.getLength() > 0)
			header = XmlDocument.getNodeText(headers.item(0));
		NodeList nodes = doc.document.getElementsByTagName("procedure");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element node = (Element) nodes.item(i);
			Procedure p = new Procedure();
			p.name = node.getAttribute("name");
			p.dataSource = attribute(node, "dsource");
			if (p.dataSource == null)
				p.dataSource = attribute(node, "datasource");
			p.source = XmlDocument.getNodeText(node);
			if (!p.name.equals(""))
				procedures.add(p);
		}
	}

	/** The attribute's value, or null when it is missing or empty. */
	private static String attribute(Node node, String name)
	{
		String value = ((Element) node).getAttribute(name);
		return value.equals("") ? null : value;
	}

	public static class Procedure
	{
		public String name;

		public String dataSource;

		public String source;
	}
}
