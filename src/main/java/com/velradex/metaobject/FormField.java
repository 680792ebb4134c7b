package com.velradex.metaobject;

import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * One field of a form, read from its element: a registration form item
 * (&lt;item name displayname fieldname optional type&gt; with &lt;value code value/&gt; children) or
 * an HTML form element (&lt;input name type value&gt;, &lt;select&gt; with &lt;option&gt; children).
 */
public class FormField
{
	public String name;
	public String displayName;
	// the igcusers column that holds the field
	public String fieldName;
	public String type;
	public String value;
	public boolean optional = false;
	public List<FormOption> options = new ArrayList<FormOption>();

	public FormField(Node node)
	{
		this.name = XmlDocument.getAttribute(node, "name");
		if (this.name.equals(""))
			this.name = XmlDocument.getAttribute(node, "id");
		this.displayName = XmlDocument.getAttribute(node, "displayname");
		this.fieldName = XmlDocument.getAttribute(node, "fieldname");
		this.type = XmlDocument.getAttribute(node, "type");
		this.value = XmlDocument.getAttribute(node, "value");
		this.optional = "T".equals(XmlDocument.getAttribute(node, "optional"));

		List<Node> children = XmlDocument.getChildElements(node);
		for (int i = 0; i < children.size(); i++)
		{
			Node child = children.get(i);
			String tag = XmlDocument.getNodeName(child);
			if (tag.equals("value"))
				options.add(new FormOption(XmlDocument.getAttribute(child, "code"), XmlDocument.getAttribute(child, "value")));
			else if (tag.equals("option"))
				options.add(new FormOption(XmlDocument.getAttribute(child, "value"), XmlDocument.getNodeText(child)));
		}
	}

	public String toXml()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<field name='" + NumberParser.escapeXml(this.name) + "'");
		xml.append(" type='" + NumberParser.escapeXml(this.type) + "'");
		xml.append(" value='" + NumberParser.escapeXml(this.value) + "'");
		if (options.size() == 0)
			return xml.append("/>").toString();

		xml.append(">");
		for (int i = 0; i < options.size(); i++)
		{
			FormOption option = options.get(i);
			xml.append("<option code='" + NumberParser.escapeXml(option.code) + "' value='" + NumberParser.escapeXml(option.value) + "'/>");
		}
		return xml.append("</field>").toString();
	}
}
