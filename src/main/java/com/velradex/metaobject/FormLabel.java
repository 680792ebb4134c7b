package com.velradex.metaobject;

/**
 * A form label: the text and the name of the field it belongs to.
 */
public class FormLabel
{
	public String forId;
	public String text;

	public FormLabel()
	{
	}
}
