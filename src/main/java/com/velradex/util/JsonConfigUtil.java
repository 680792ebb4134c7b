package com.velradex.util;

import java.util.Iterator;
import java.util.Properties;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class JsonConfigUtil
{
	/** The members of the object as text; null members are left out. */
	public static Properties toProperties(JSONObject obj)
	{
		Properties props = new Properties();
		if (obj == null || obj.isNullObject())
			return props;
		Iterator<?> keys = obj.keys();
		while (keys.hasNext())
		{
			String key = keys.next().toString();
			Object value = obj.get(key);
			if (value != null && !(value instanceof JSONNull))
				props.setProperty(key, value.toString());
		}
		return props;
	}

	/** The member as text, or null when the object or the member is missing. */
	public static String getJsonString(JSONObject obj, String key)
	{
		if (obj == null || obj.isNullObject() || !obj.containsKey(key))
			return null;
		Object value = obj.get(key);
		if (value == null || value instanceof JSONNull)
			return null;
		return value.toString();
	}

	public static void setJsonValue(JSONObject obj, String key, String value)
	{
		obj.put(key, value);
	}
}
