package com.velradex.core.metaobject;

/**
 * The email section of the configuration: the mail server the scheduler and the services send
 * through.
 */
public class EmailConfig
{
    public boolean enabled = false;
    public boolean useAuth = false;
    public String hostname;
    public String protocol;
    public String port;
    public String authUser;
    public String password;
    public String external;

    public EmailConfig()
    {
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
