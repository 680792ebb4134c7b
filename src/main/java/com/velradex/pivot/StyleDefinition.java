/*
 * Reads a named style from an XML node into two Style parts, one for titles and one for data. The
 * two-argument loadFrom first copies a base definition's settings into both parts, then lets the
 * node's title and data children override only the attributes they carry. Without a base, the
 * parts keep their field defaults.
 */
package com.velradex.pivot;

import java.util.List;

import org.w3c.dom.Node;

import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

/**
 * A named style definition with a title style and a data style, optionally layered on a base
 * definition.
 */
public class StyleDefinition {

	/**
	 * The settings of one part (title or data).
	 */
	public static class Style {
		public String fontName;
		public int fontSize;
		public boolean bold;
		public boolean italic;
		public boolean underline;
		public int fontColor = -1;
		public int backgroundColor = -1;
		public int borderColor = -1;
		public int borderStyle;
		public int alignment;
		public String prefix;
		public String suffix;
		public int decimalPlaces = -1;
		public String format;
		public boolean wordWrap;
		public String formatOptions;
		public int padding;
		public String dataFormat;

		/**
		 * Copies every field of s; a field added to Style must be copied here too, or parts built
		 * through setBase will not inherit it.
		 */
		void copyFrom(Style s) {
			fontName = s.fontName;
			fontSize = s.fontSize;
			bold = s.bold;
			italic = s.italic;
			underline = s.underline;
			fontColor = s.fontColor;
			backgroundColor = s.backgroundColor;
			borderColor = s.borderColor;
			borderStyle = s.borderStyle;
			alignment = s.alignment;
			prefix = s.prefix;
			suffix = s.suffix;
			decimalPlaces = s.decimalPlaces;
			format = s.format;
			wordWrap = s.wordWrap;
			formatOptions = s.formatOptions;
			padding = s.padding;
			dataFormat = s.dataFormat;
		}

		/**
		 * Attributes present on the node override the current settings.
		 */
		void load(Node n) {
			// An absent attribute leaves the current, possibly inherited, value; booleans are true
			// only for exactly "T", so "t" or "true" set them false.
			String v;
			if ((v = XmlDocument.attributeIfPresent(n, "fontname")) != null) fontName = v;
			if ((v = XmlDocument.attributeIfPresent(n, "fontsize")) != null) fontSize = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "bold")) != null) bold = "T".equals(v);
			if ((v = XmlDocument.attributeIfPresent(n, "italic")) != null) italic = "T".equals(v);
			if ((v = XmlDocument.attributeIfPresent(n, "underline")) != null) underline = "T".equals(v);
			if ((v = XmlDocument.attributeIfPresent(n, "fontcolor")) != null) fontColor = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "backcolor")) != null) backgroundColor = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "bordercolor")) != null) borderColor = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "borderstyle")) != null) borderStyle = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "align")) != null) alignment = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "prefix")) != null) prefix = v;
			if ((v = XmlDocument.attributeIfPresent(n, "suffix")) != null) suffix = v;
			if ((v = XmlDocument.attributeIfPresent(n, "decimal")) != null) decimalPlaces = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "format")) != null) format = v;
			if ((v = XmlDocument.attributeIfPresent(n, "wordwrap")) != null) wordWrap = "T".equals(v);
			if ((v = XmlDocument.attributeIfPresent(n, "formatoptions")) != null) formatOptions = v;
			if ((v = XmlDocument.attributeIfPresent(n, "padding")) != null) padding = NumberParser.parseInt(v);
			if ((v = XmlDocument.attributeIfPresent(n, "dataformat")) != null) dataFormat = v;
		}
	}

	public String name;
	public String id;
	public StyleDefinition base;
	public String baseName;
	public Style titleStyle = new Style();
	public Style dataStyle = new Style();

	/**
	 * The id and baseName start as the name; loadFrom may replace id, and setBase with a non-null
	 * base replaces baseName.
	 */
	public StyleDefinition(String name) {
		this.name = name;
		this.id = name;
		this.baseName = name;
	}

	/**
	 * Takes over the base's settings; the base's name becomes baseName.
	 */
	public void setBase(StyleDefinition base) {
		this.base = base;
		// A null base is stored but changes nothing else: baseName stays as it was and both parts
		// keep their current settings.
		if (base != null) {
			this.baseName = base.name;
			this.titleStyle.copyFrom(base.titleStyle);
			this.dataStyle.copyFrom(base.dataStyle);
		}
	}

	public void loadFrom(Node node) {
		String v = XmlDocument.attributeIfPresent(node, "id");
		// An empty id attribute is ignored, so the id stays the constructor's name or an id loaded
		// earlier.
		if (v != null && !v.equals("")) {
			this.id = v;
		}
		List<Node> parts = XmlDocument.getChildElements(node);
		for (int i = 0; i < parts.size(); i++) {
			String part = XmlDocument.getNodeName(parts.get(i));
			// Part names match regardless of case; with two title children, the later one's
			// attributes override the earlier one's.
			if ("title".equalsIgnoreCase(part)) {
				titleStyle.load(parts.get(i));
			} else if ("data".equalsIgnoreCase(part)) {
				dataStyle.load(parts.get(i));
			}
		}
	}

	public void loadFrom(Node node, StyleDefinition base) {
		// The base must be applied before the node: loading first and then calling setBase would
		// overwrite the node's settings with the base's.
		setBase(base);
		loadFrom(node);
	}
}
