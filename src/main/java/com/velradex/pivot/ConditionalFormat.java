package com.velradex.pivot;

import org.w3c.dom.Node;

import com.velradex.util.NumberParser;
import com.velradex.util.NumericValue;
import com.velradex.util.XmlDocument;

/**
 * A traffic-light rule: values from "from" to "to" (both optional, inclusive) get the colours.
 * Only type 1 changes colours.
 */
public class ConditionalFormat {
	public int type;
	public int backColor = -1;
	public int foreColor = -1;
	private NumericValue from = NumericValue.EMPTY;
	private NumericValue to = NumericValue.EMPTY;

	public ConditionalFormat(Node node) {
		String t = XmlDocument.attributeIfPresent(node, "type");
		this.type = (t == null || t.equals("")) ? 1 : NumberParser.parseInt(t);
		this.backColor = NumberParser.parseInt(XmlDocument.attributeIfPresent(node, "backcolor"));
		this.foreColor = NumberParser.parseInt(XmlDocument.attributeIfPresent(node, "forecolor"));
		this.from = NumericValue.parse(false, XmlDocument.attributeIfPresent(node, "from"));
		this.to = NumericValue.parse(false, XmlDocument.attributeIfPresent(node, "to"));
	}

	public boolean matches(Object value) {
		if (value == null) {
			return false;
		}
		NumericValue v = NumericValue.parse(false, value.toString());
		// lessThan and greaterThan are false when a bound is no number, so such a bound is open
		return !NumericValue.isNull(v) && !NumericValue.lessThan(v, from) && !NumericValue.greaterThan(v, to);
	}
}
