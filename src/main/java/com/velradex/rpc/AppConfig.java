package com.velradex.rpc;

import com.velradex.content.AgentConfig;
import com.velradex.content.ConfigLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings the services read at run time (igcServer.settings), taken from the loaded
 * configuration, and the application root of the running server.
 */
public class AppConfig
{
    /** The application root, ending with "/", set when the environment is loaded. */
    public static String appRoot;

    /** With ignore_error on, error responses carry no detail (code 0x9999). */
    public boolean maskErrors = false;
    public AgentSettings agent = new AgentSettings();

    /**
     * The agent servers requests are forwarded to: servers are the app agents, fileServers the
     * hadoop agents (types 3 and 10). Forwarding is on when the first app agent has a port.
     */
    public static class AgentSettings
    {
        public boolean enabled = false;
        public List<AgentConfig> servers = new ArrayList<AgentConfig>();
        public List<AgentConfig> fileServers = new ArrayList<AgentConfig>();
    }

    public AppConfig(ConfigLoader config)
    {
        if (config == null)
            return;
        maskErrors = config.ignoreError;
        if (config.serverConfig != null) {
            agent.servers = config.serverConfig.appAgents;
            agent.fileServers = config.serverConfig.hadoopAgents;
            agent.enabled = agent.servers.size() > 0 && agent.servers.get(0).port != null;
        }
    }
}
