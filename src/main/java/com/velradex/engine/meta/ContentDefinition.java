package com.velradex.engine.meta;

import com.velradex.metaobject.MetaObject;

/**
 * An entry of igcServer.definitionCache, and the name rule for content paths.
 */
public class ContentDefinition
{
    /**
     * A content name in the form it takes as one segment of a content path: XML-escaped once,
     * with "/" escaped so it cannot split the path (the form names are saved in).
     */
    public static String normalizeName(String name)
    {
        if (name == null)
            return null;
        return MetaObject.escapeName(name);
    }
}
