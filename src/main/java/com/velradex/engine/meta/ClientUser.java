package com.velradex.engine.meta;

/**
 * One client address counted by the licence check on the day it was first seen.
 */
public class ClientUser
{
    /** The client's IP address. */
    public String key;
    /** The day it was counted, as yyyyMMdd. */
    public String day;

    public ClientUser(String key, String day)
    {
        this.key = key;
        this.day = day;
    }
}
