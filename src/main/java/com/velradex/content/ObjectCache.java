package com.velradex.content;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of one cube's entries, keyed by object uid. ContentService keeps one per request code and
 * drops an object's entry through removeFromCache.
 */
public class ObjectCache
{
	private final String requestCode;

	private final Map<String, Object> entries = new HashMap<String, Object>();

	public ObjectCache(String requestCode)
	{
		this.requestCode = requestCode;
	}

	public void remove(String uid)
	{
		synchronized (entries)
		{
			entries.remove(uid);
		}
	}
}
