package com.velradex.metaobject;

import com.velradex.util.XmlDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * A measure group of a cube: its name, the measure item (type 61) and the dimension (type 62)
 * that hold it, and the cube columns that belong to it.
 */
public class MeasureGroup
{
	public String groupName;
	public String measureUid;
	public String dimensionUid;
	public List<Properties> columns = new ArrayList<Properties>();
	public MetaObject cube = null;

	/**
	 * From the group's attributes: name, uid (the measure item) and dimension_uid. An empty uid
	 * counts as none.
	 */
	public MeasureGroup(Properties prop)
	{
		this.groupName = prop.getProperty("name");
		this.measureUid = emptyToNull(prop.getProperty("uid"));
		this.dimensionUid = emptyToNull(prop.getProperty("dimension_uid"));
	}

	/**
	 * Takes the dimension uid the stored measure content records in its objinfo when this group has
	 * none.
	 */
	public void applyXml(String content)
	{
		XmlDocument doc = new XmlDocument(content);
		Node objinfo = doc.selectNode("/smsg/item/objinfo");
		if (objinfo == null)
			return;

		if (this.dimensionUid == null)
			this.dimensionUid = emptyToNull(XmlDocument.getAttribute(objinfo, "dimension_uid"));
	}

	private static String emptyToNull(String value)
	{
		return (value == null || value.equals("")) ? null : value;
	}
}
