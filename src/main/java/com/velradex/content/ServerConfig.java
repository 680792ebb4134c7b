package com.velradex.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The server section of the configuration (the "server" object of config.igc, the attributes of
 * /config/server in config.xml).
 *
 * Keys: port (listening port), runmode (the run modes, e.g. "2" or "1,2": 1 scheduler and
 * monitor threads, 2 and 3 the socket listener), language, date_format, java_home, expire_time
 * (seconds), default_url, default_user, default_password (the agent used when none is
 * configured).
 */
public class ServerConfig
{
    public String language;
    public String dateFormat;
    public String javaHome;
    public String port;
    public long expireTime = 0;
    public Map<Integer, Boolean> runModes = new HashMap<Integer, Boolean>();
    public HashMap<Integer, Boolean> jobTypes = new HashMap<Integer, Boolean>();
    public List<AgentConfig> hadoopAgents = new ArrayList<AgentConfig>();
    public List<AgentConfig> scheduleAgents = new ArrayList<AgentConfig>();
    public List<AgentConfig> appAgents = new ArrayList<AgentConfig>();
    public String defaultUrl;
    public String defaultUser;
    public String defaultPassword;

    public ServerConfig(Properties props)
    {
        if (props == null)
            return;
        language = props.getProperty("language");
        dateFormat = props.getProperty("date_format");
        javaHome = props.getProperty("java_home");
        port = props.getProperty("port");
        String expire = props.getProperty("expire_time");
        if (expire != null && expire.trim().length() > 0)
            expireTime = Long.parseLong(expire.trim());
        // "1,2", "[1,2]" and "2" all name their modes by the numbers in them.
        String modes = props.getProperty("runmode");
        if (modes != null) {
            for (String mode : modes.split("[^0-9]+")) {
                if (mode.length() > 0)
                    runModes.put(Integer.valueOf(mode), true);
            }
        }
        defaultUrl = props.getProperty("default_url");
        defaultUser = props.getProperty("default_user");
        defaultPassword = props.getProperty("default_password");
    }
}
