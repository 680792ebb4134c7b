package com.velradex.core.datasource;

/**
 * Definition of an analysis data source: a database that the DbManager knows by name, or one
 * read from a "/Connections/&lt;name&gt;" item.
 */
public class DataSourceDef {

    /** The name the source is registered under with igcServer.dbManager. */
    public String name;
}
