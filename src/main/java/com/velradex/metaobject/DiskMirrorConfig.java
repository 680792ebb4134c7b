package com.velradex.metaobject;

/**
 * The disk_mirror setting: saved contents are also written as files under location, one folder
 * per tenant.
 */
public class DiskMirrorConfig
{
    public boolean enabled = false;
    public String location;
    /** 1: the file path is the item's node path of uids; 0: the path of item names. */
    public int storageMode = 0;
    /** Extension added to each file name, without the dot; empty for none. */
    public String fileExtension = "";

    public DiskMirrorConfig()
    {
    }

    /**
     * Takes the file naming of the setting, "name" or "uid" with an optional extension, for
     * example "uid.xml": "uid" names files by the node's uids, anything else by item names.
     */
    public void setFilename(String filename)
    {
        if (filename == null)
            return;
        String base = filename.trim();
        int dot = base.indexOf('.');
        fileExtension = dot > -1 ? base.substring(dot + 1) : "";
        if (dot > -1)
            base = base.substring(0, dot);
        storageMode = "uid".equalsIgnoreCase(base) ? 1 : 0;
    }
}
