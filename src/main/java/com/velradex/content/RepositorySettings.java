package com.velradex.content;

/**
 * Where the repository folder (exported files) lies when it is not under the application
 * root: rootPath/repository. Unset (null), the application root is used.
 */
public class RepositorySettings
{
    public static RepositorySettings shared = null;

    public String rootPath;
}
