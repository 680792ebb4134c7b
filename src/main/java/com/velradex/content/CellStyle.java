package com.velradex.content;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of one cube's entries, keyed by object uid. ContentService keeps one per cube id and
 * drops an object's entry through removeFromCache.
 */
public class CellStyle
{
	private final String cubeId;

	private final Map<String, Object> entries = new HashMap<String, Object>();

	public CellStyle(String cubeId)
	{
		this.cubeId = cubeId;
	}

	public void remove(String uid)
	{
		synchronized (entries)
		{
			entries.remove(uid);
		}
	}
}
