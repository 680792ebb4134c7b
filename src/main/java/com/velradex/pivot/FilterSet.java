package com.velradex.pivot;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

import com.velradex.content.UserContext;
import com.velradex.metaobject.ConstantParam;
import com.velradex.metaobject.MetaObject;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.util.XmlDocument;

/**
 * The sheet filters of a report (aux and dashboard filters): for each item uid the values that
 * are allowed.
 */
public class FilterSet {

	/**
	 * The allowed values of one item.
	 */
	public class FilterEntry {
		public class Value {
			public String value;
		}

		public ReportItem item;
		public List<Value> values = new ArrayList<Value>();

		public boolean contains(String value) {
			for (int i = 0; i < values.size(); i++) {
				if (value == null ? values.get(i).value == null : value.equals(values.get(i).value)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * An entry without values matches everything.
		 */
		public boolean matches(String value) {
			return values.size() == 0 || contains(value);
		}
	}

	public Map<String, FilterEntry> entries = new LinkedHashMap<String, FilterEntry>();

	public FilterSet(Connection conn, UserContext uc, Node node, PivotReportBuilder owner, int mode, String dateFormat) {
		if (node != null) {
			loadAuxFilter(conn, uc, node, owner, mode, dateFormat);
		}
	}

	public void loadAuxFilter(Connection conn, UserContext uc, Node node, PivotReportBuilder owner, int mode,
			String dateFormat) {
		loadEntries(conn, uc, node);
	}

	public void loadDashboardFilter(Connection conn, UserContext uc, PivotReportBuilder owner, int mode,
			String dateFormat, Node node) {
		loadEntries(conn, uc, node);
	}

	/**
	 * Each child element is one item (uid attribute); its values are either child elements of a
	 * "values" element (mode "1") or one ";"-separated text. A later entry for the same uid
	 * replaces the earlier one.
	 */
	private void loadEntries(Connection conn, UserContext uc, Node node) {
		List<Node> items = XmlDocument.getChildElements(node);
		for (int i = 0; i < items.size(); i++) {
			Node itemNode = items.get(i);
			String uid = MetaObject.normalizeHexId(XmlDocument.getAttribute(itemNode, "uid"));
			if (uid == null || uid.equals("")) {
				continue;
			}
			FilterEntry fe = new FilterEntry();
			fe.item = new ReportItem(conn, uc, null, itemNode, 0, uc != null ? uc.locale : null, 0);
			List<String> texts = FilterItem.readValues(XmlDocument.getChild(itemNode, "values"));
			for (int j = 0; j < texts.size(); j++) {
				FilterEntry.Value v = fe.new Value();
				v.value = texts.get(j);
				fe.values.add(v);
			}
			entries.put(uid, fe);
		}
	}

	/**
	 * Replaces values of the form ${name} by the value of the constant with that name.
	 */
	public void applyConstants(Map<String, ConstantParam> constants) {
		if (constants == null) {
			return;
		}
		for (FilterEntry fe : entries.values()) {
			for (int i = 0; i < fe.values.size(); i++) {
				String v = fe.values.get(i).value;
				if (v != null && v.startsWith("${") && v.endsWith("}")) {
					ConstantParam cp = constants.get(v.substring(2, v.length() - 1));
					if (cp != null) {
						fe.values.get(i).value = cp.getValue();
					}
				}
			}
		}
	}
}
