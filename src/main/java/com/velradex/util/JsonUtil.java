package com.velradex.util;

import java.io.File;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil
{
	private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

	/** The UTF-8 JSON object in the file, or null when it cannot be read or parsed. */
	public static JSONObject readJson(File file)
	{
		try
		{
			String text = FileUtil.readFile(file);
			if (text == null)
				return null;
			return JSONObject.fromObject(text);
		}
		catch (Exception e)
		{
			logger.error("cannot read json file " + file, e);
			return null;
		}
	}
}
