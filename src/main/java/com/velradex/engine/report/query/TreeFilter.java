package com.velradex.engine.report.query;

import com.velradex.content.UserContext;
import com.velradex.pivot.ReportItem;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.util.XmlDocument;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A tree filter of a report sheet (Filter, HavingFilter): its levels, each with the items it
 * filters on and the member values it keeps, and the nested filters below it.
 */
public class TreeFilter
{
	public List<HierarchyLevel> levels = new ArrayList<HierarchyLevel>();
	public List<TreeFilter> children = new ArrayList<TreeFilter>();

	/**
	 * Reads the filter element: each "level" child holds "item" elements (report items) and
	 * "value" elements (members, the text of their "code" child, labelled by "value"); each
	 * nested "Filter" child is a child filter. A null node gives an empty filter.
	 */
	public TreeFilter(Connection conn, UserContext uc, PivotReportBuilder owner, Node node, int mode, String dateFormat)
	{
		List<Node> list = XmlDocument.getChildElements(node);
		for (int i = 0; i < list.size(); i++) {
			Node child = list.get(i);
			if (child.getNodeName().equals("level")) {
				HierarchyLevel level = new HierarchyLevel();
				List<Node> entries = XmlDocument.getChildElements(child);
				for (int j = 0; j < entries.size(); j++) {
					Node entry = entries.get(j);
					if (entry.getNodeName().equals("item")) {
						level.items.add(new ReportItem(conn, uc, owner.contentService, entry, this.levels.size(),
								uc != null ? uc.language : null, 0));
					} else if (entry.getNodeName().equals("value")) {
						String code = XmlDocument.getChildText(entry, "code");
						level.members.add(new HierarchyLevel.Member(code != null ? code : XmlDocument.getNodeText(entry),
								XmlDocument.getChildText(entry, "value")));
					}
				}
				this.levels.add(level);
			} else if (child.getNodeName().equals("Filter")) {
				this.children.add(new TreeFilter(conn, uc, owner, child, mode, dateFormat));
			}
		}
	}
}
