package com.velradex.content;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of one cube's entries, keyed by object uid. ContentService keeps one per cube id and
 * drops an object's entry through removeFromCache.
 */
public class ObjectCache
{
	private final String cubeId;

	private final Map<String, Object> entries = new HashMap<String, Object>();

	public ObjectCache(String cubeId)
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
