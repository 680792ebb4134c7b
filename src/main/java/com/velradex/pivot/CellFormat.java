package com.velradex.pivot;

import com.velradex.util.GradientColumn;

/**
 * A named cell format: colours, font, alignment and the number format. name is the key in the
 * table's format map, baseName the style it derives from.
 */
public class CellFormat {
	public String name;
	public String baseName;
	public String valueName;
	public CellFormat base;
	public String fontName;
	public int fontSize;
	/**
	 * Bit set: bold 1, italic 2, underline 4.
	 */
	public int fontStyle;
	public int foreColor = -1;
	public int backgroundColor = -1;
	public int borderColor = -1;
	public int borderStyle;
	public int alignment;
	public String prefix;
	public String suffix;
	public int decimalPlaces = -1;
	public boolean wordWrap;
	public int padding;
	public boolean autoWidth = true;
	public int columnWidth;
	public String formatString = "";
	public String pattern;
	public String dataFormat;
	public String template;
	public String nullValue;
	public String cssName;
	/**
	 * Text shown instead of an empty or "null" cell text.
	 */
	public String value;
	public GradientColumn gradient;
	public double gradientOpacity;

	public CellFormat(String name, String baseName) {
		this.name = name;
		this.baseName = baseName;
	}

	/**
	 * Copies every setting of the base into this format; name and baseName stay.
	 */
	public void setBase(CellFormat base) {
		this.base = base;
		if (base != null) {
			copyFrom(base);
		}
	}

	public void copyFrom(CellFormat f) {
		this.valueName = f.valueName;
		this.fontName = f.fontName;
		this.fontSize = f.fontSize;
		this.fontStyle = f.fontStyle;
		this.foreColor = f.foreColor;
		this.backgroundColor = f.backgroundColor;
		this.borderColor = f.borderColor;
		this.borderStyle = f.borderStyle;
		this.alignment = f.alignment;
		this.prefix = f.prefix;
		this.suffix = f.suffix;
		this.decimalPlaces = f.decimalPlaces;
		this.wordWrap = f.wordWrap;
		this.padding = f.padding;
		this.autoWidth = f.autoWidth;
		this.columnWidth = f.columnWidth;
		this.formatString = f.formatString;
		this.pattern = f.pattern;
		this.dataFormat = f.dataFormat;
		this.template = f.template;
		this.nullValue = f.nullValue;
		this.cssName = f.cssName;
		this.value = f.value;
		this.gradient = f.gradient;
		this.gradientOpacity = f.gradientOpacity;
	}

	public void setBackColor(int color) {
		this.backgroundColor = color;
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
	}

	public void setAutoWidth(boolean autoWidth) {
		this.autoWidth = autoWidth;
	}

	public void setColumnWidth(int width) {
		this.columnWidth = width;
	}

	public void setGradient(GradientColumn gradient, double opacity) {
		this.gradient = gradient;
		this.gradientOpacity = opacity;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	/**
	 * A number of decimals of 0 or more sets the number pattern, such as "#,##0.00" for 2.
	 */
	public void setDecimalPlaces(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
		if (decimalPlaces > -1) {
			StringBuilder p = new StringBuilder("#,##0");
			if (decimalPlaces > 0) {
				p.append('.');
				for (int i = 0; i < decimalPlaces; i++) {
					p.append('0');
				}
			}
			this.pattern = p.toString();
		}
	}

	/**
	 * A non-empty format text becomes the format string; an empty one leaves it.
	 */
	public void applyFormat(String format) {
		if (format != null && !format.equals("")) {
			this.formatString = format;
		}
	}
}
