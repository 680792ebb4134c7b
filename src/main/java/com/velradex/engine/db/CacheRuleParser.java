package com.velradex.engine.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The handle of one database registered in DbManager (returned by DbManager.getDatabase), plus
 * the static helpers for database names and cache rules.
 */
public class CacheRuleParser
{
    public String name;
    public String url;
    public String user;
    public String password;
    public String schema;
    public String driver;
    public String host;
    public String charset;
    public String catalog;
    public String description = "";
    public String owner;
    public String flag;
    public Properties options;
    public Properties extraProps;
    public boolean sync;
    public boolean poolEnabled = true;
    public int maxConnections = 0;
    public int dbType = -1;

    public CacheRuleParser(String name)
    {
        this.name = name;
    }

    /**
     * Registry key of a database name: trimmed and upper-cased, so "igcbase" and "IGCBASE" are
     * one database. null stays null.
     */
    public static String normalizeName(String name)
    {
        if (name == null)
            return null;
        return name.trim().toUpperCase();
    }

    /**
     * Splits a cache rule such as "igcms;igcmcc, igcusers" into its table patterns. Empty parts
     * are dropped; null gives an empty list.
     */
    public static List<String> parse(String rule)
    {
        List<String> rules = new ArrayList<String>();
        if (rule == null)
            return rules;
        for (String part : rule.split("[;,]")) {
            String p = part.trim();
            if (p.length() > 0)
                rules.add(p);
        }
        return rules;
    }
}
