package com.velradex.plugin;

import java.util.Map;

/**
 * A user plug-in as PluginRunner runs it: it is configured with the server ("svr"), the data
 * source of the plug-in item ("ds") and the calling user ("sec"), then runs one of its methods
 * on a parameter map, which also carries its output (and "__proc_error" on failure).
 */
public interface IController
{
	public void setConfiguration(Map<String, Object> config);

	public void runMethod(String method, Map<String, String> param);
}
