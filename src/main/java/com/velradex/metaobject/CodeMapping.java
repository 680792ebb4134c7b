package com.velradex.metaobject;

/**
 * One named item of the system configuration document: its name, type and value.
 */
public class CodeMapping implements Cloneable
{
	public String key;
	public String type;
	public String value;

	public CodeMapping(String key, String type, String value)
	{
		this.key = key;
		this.type = type;
		this.value = value;
	}

	@Override
	public CodeMapping clone()
	{
		return new CodeMapping(this.key, this.type, this.value);
	}
}
