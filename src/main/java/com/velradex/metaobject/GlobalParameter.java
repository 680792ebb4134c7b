package com.velradex.metaobject;

/**
 * One named item of the system configuration document: its name, type and value.
 */
public class GlobalParameter implements Cloneable
{
	public String key;
	public String type;
	public String value;

	public GlobalParameter(String key, String type, String value)
	{
		this.key = key;
		this.type = type;
		this.value = value;
	}

	@Override
	public GlobalParameter clone()
	{
		return new GlobalParameter(this.key, this.type, this.value);
	}
}
