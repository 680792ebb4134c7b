package com.velradex.sheet.xml;

/**
 * Cleans the first line read from a UTF-8 text file.
 */
public class TextCleaner {

	/**
	 * Drops a leading byte order mark (U+FEFF), which a reader does not remove by itself.
	 */
	public static String cleanLine(String line) {
		if (line != null && line.length() > 0 && line.charAt(0) == '\uFEFF') {
			return line.substring(1);
		}
		return line;
	}
}
