package com.velradex.content;

import java.net.URI;
import java.util.Properties;

/**
 * One agent server of the "agents" section (hadoop, schedule, app). Requests forwarded to it
 * go to host:port; when those are not given they are taken from url ("host:port" or
 * "scheme://host:port/...").
 */
public class AgentConfig
{
    public String site;
    public String url;
    public String user;
    public String password;
    public String host;
    public String port;

    public AgentConfig(Properties props)
    {
        if (props == null)
            return;
        site = props.getProperty("site");
        url = props.getProperty("url");
        user = props.getProperty("user");
        password = props.getProperty("password");
        host = props.getProperty("host");
        port = props.getProperty("port");
        if ((host == null || port == null) && url != null && url.length() > 0) {
            try {
                URI uri = new URI(url.indexOf("://") > -1 ? url : "agent://" + url);
                if (host == null)
                    host = uri.getHost();
                if (port == null && uri.getPort() > -1)
                    port = Integer.toString(uri.getPort());
            } catch (Exception e) {
                // url is then used only as it stands
            }
        }
    }
}
