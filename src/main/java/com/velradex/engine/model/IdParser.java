package com.velradex.engine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the numeric ids written in an item name.
 */
public class IdParser
{
	/** The runs of digits in text, in order, as numbers (e.g. "g_12_7" gives {12, 7}). */
	public static long[] parseIds(String text)
	{
		List<Long> ids = new ArrayList<Long>();
		if (text != null) {
			String[] parts = text.split("\\D+");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].length() > 0) {
					ids.add(Long.valueOf(parts[i]));
				}
			}
		}
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}
}
