package com.velradex.metaobject;

/**
 * One choice of a form field: the code that is stored and the value that is shown.
 */
public class FormOption
{
	public String code;
	public String value;

	public FormOption(String code, String value)
	{
		this.code = code;
		this.value = value;
	}
}
