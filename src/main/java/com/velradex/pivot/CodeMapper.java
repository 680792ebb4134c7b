package com.velradex.pivot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A code mapper: for each code a label and a second text (sub label, also used as the group).
 * labelFormat, when set, formats every label; it may hold {code}, {label} and {group}.
 */
public class CodeMapper {
	public String labelFormat;
	private Map<String, String[]> mappings = new LinkedHashMap<String, String[]>();

	/**
	 * Starts an empty mapping sized for the given number of codes.
	 */
	public void reserve(int size) {
		mappings = new LinkedHashMap<String, String[]>(Math.max(16, size));
	}

	public void put(String code, String label, String subLabel) {
		mappings.put(code, new String[] { label, subLabel });
	}

	public boolean hasMapping(String code) {
		return mappings.containsKey(code);
	}

	public String[] getMapping(String code) {
		return mappings.get(code);
	}

	public String getGroup(String code) {
		String[] m = mappings.get(code);
		return m != null ? m[1] : null;
	}

	public static String formatLabel(RowValue cell, String format) {
		String s = format;
		s = s.replace("{code}", cell.code == null ? "" : cell.code);
		s = s.replace("{label}", cell.label == null ? "" : cell.label);
		s = s.replace("{group}", cell.group == null ? "" : cell.group);
		return s;
	}
}
