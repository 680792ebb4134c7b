package com.velradex.pivot;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

/**
 * The cell option of a chart measure: mode 1 draws one series per value of the first member,
 * summing the header item; mode 2 one series per member. displayMode and chartType say how the
 * chart is drawn.
 */
public class ChartOption {
	public int mode = 1;
	public int displayMode;
	public int chartType;
	public ReportItem header;
	public List<ReportItem> members = new ArrayList<ReportItem>();

	/**
	 * Reads the attributes mode, displaymode and charttype, the item under "Header" and the items
	 * under "Fields". A null node leaves the defaults.
	 */
	public ChartOption(Connection conn, UserContext uc, ContentService cs, Node node, int level, String language) {
		if (node == null) {
			return;
		}
		String v = XmlDocument.attributeIfPresent(node, "mode");
		if (v != null && !v.equals("")) {
			this.mode = NumberParser.parseInt(v);
		}
		v = XmlDocument.attributeIfPresent(node, "displaymode");
		if (v != null && !v.equals("")) {
			this.displayMode = NumberParser.parseInt(v);
		}
		v = XmlDocument.attributeIfPresent(node, "charttype");
		if (v != null && !v.equals("")) {
			this.chartType = NumberParser.parseInt(v);
		}
		Node headerNode = XmlDocument.getChild(node, "Header");
		if (headerNode != null) {
			List<Node> h = XmlDocument.getChildElements(headerNode);
			if (h.size() > 0) {
				this.header = new ReportItem(conn, uc, cs, h.get(0), level, language, 0);
			}
		}
		Node fieldsNode = XmlDocument.getChild(node, "Fields");
		if (fieldsNode != null) {
			List<Node> f = XmlDocument.getChildElements(fieldsNode);
			for (int i = 0; i < f.size(); i++) {
				this.members.add(new ReportItem(conn, uc, cs, f.get(i), level, language, 0));
			}
		}
	}
}
