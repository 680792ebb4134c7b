package com.velradex.pivot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import com.velradex.util.XmlDocument;

/**
 * One group of a custom grouping field: its name and the values it holds, possibly with child
 * groups (filter trees) or a formula condition.
 */
public class FilterItem {

	public class FilterValue {
		public String value;
	}

	public ReportItem owner;
	public String groupName;
	/**
	 * The group's value as shown in combinations, and its key; value + "_" + key identifies it.
	 */
	public String value;
	public String key = "";
	/**
	 * 0 for a value list, 1 for a formula condition (syntax).
	 */
	public int conditionType = 0;
	public String syntax;
	public boolean expanded;
	public int depth;
	public int index;
	public FilterItem parent;
	public List<FilterItem> children = new ArrayList<FilterItem>();
	public List<FilterValue> values = new ArrayList<FilterValue>();

	/**
	 * With a node, the group name (gname), key and values ("values" element: child elements with
	 * mode "1", else one ";"-separated text) are read from it.
	 */
	public FilterItem(ReportItem owner, Node node) {
		this.owner = owner;
		if (node != null) {
			this.groupName = XmlDocument.getAttribute(node, "gname");
			this.value = this.groupName;
			String k = XmlDocument.attributeIfPresent(node, "key");
			if (k != null) {
				this.key = k;
			}
			this.conditionType = "formula".equals(XmlDocument.getAttribute(node, "ctype")) ? 1 : 0;
			if (this.conditionType == 1) {
				this.syntax = XmlDocument.getChildText(node, "syntax");
			} else {
				List<String> texts = readValues(XmlDocument.getChild(node, "values"));
				for (int j = 0; j < texts.size(); j++) {
					FilterValue fv = new FilterValue();
					fv.value = texts.get(j);
					values.add(fv);
				}
			}
		}
	}

	/**
	 * The texts of a values element: with mode "1" the text of each child element, otherwise the
	 * ";"-separated parts of its text. Missing texts are left out; no element gives none.
	 */
	static List<String> readValues(Node valuesNode) {
		List<String> texts = new ArrayList<String>();
		if (valuesNode != null) {
			if ("1".equals(XmlDocument.getAttribute(valuesNode, "mode"))) {
				List<Node> valueNodes = XmlDocument.getChildElements(valuesNode);
				for (int j = 0; j < valueNodes.size(); j++) {
					String v = XmlDocument.getNodeText(valueNodes.get(j));
					if (v != null) {
						texts.add(v);
					}
				}
			} else {
				String v = XmlDocument.getNodeText(valuesNode);
				if (v != null && !v.equals("")) {
					texts.addAll(Arrays.asList(v.split(";")));
				}
			}
		}
		return texts;
	}

	/**
	 * True when the value lies outside this group: neither the code nor the label is among its
	 * values. Callers group a value under groupName when this is false, and drop combinations or
	 * rows for which it is true.
	 */
	public boolean excludes(String code, String label) {
		for (int i = 0; i < values.size(); i++) {
			String v = values.get(i).value;
			if (v.equals(code) || v.equals(label)) {
				return false;
			}
		}
		return true;
	}
}
