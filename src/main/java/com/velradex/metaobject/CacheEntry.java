package com.velradex.metaobject;

/**
 * One repository item in igcServer.itemNameCache: its uid, its name and its type code.
 */
public class CacheEntry
{
	public String uid;
	public String name;
	public int type;

	public CacheEntry(String uid, String name, int type)
	{
		this.uid = uid;
		this.name = name;
		this.type = type;
	}
}
