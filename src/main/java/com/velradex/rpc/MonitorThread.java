package com.velradex.rpc;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local data file monitoring: at start and then every CHECK_INTERVAL, the files older than three
 * days under temp, template/temp and cache, and the igccache rows of the same age, are removed
 * (igcServer.clearTemporaryResources).
 */
public class MonitorThread extends Thread
{
    private static final Logger LOG = LoggerFactory.getLogger(MonitorThread.class);
    
    private static final long CHECK_INTERVAL = 3600000L;
    
    private igcServer server;
    private String appRoot;
    
    public MonitorThread(igcServer server, String appRoot)
    {
        this.server = server;
        this.appRoot = appRoot;
        setName("MonitorThread");
    }
    
    public void run()
    {
        try {
            while (true) {
                Connection conn = null;
                try {
                    conn = server.dbManager.getConnection(igcServer.IGC_BASE_NAME);
                    server.clearTemporaryResources(conn);
                } catch (Exception e) {
                    LOG.error("error on local data file monitoring (" + appRoot + ")", e);
                } finally {
                    if (conn != null)
                        server.dbManager.releaseConnection(igcServer.IGC_BASE_NAME, conn);
                }
                Thread.sleep(CHECK_INTERVAL);
            }
        } catch (InterruptedException e) {
            LOG.info("monitor stopped");
        }
    }
}
