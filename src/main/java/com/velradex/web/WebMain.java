package com.velradex.web;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the web front end in Jetty: IgcServlet at {@link #PATH}, with sessions, loaded at start
 * as src/main/webapp/WEB-INF/web.xml declares it.
 * <pre>
 * java -Dapproot=&lt;app root&gt; -cp ... com.velradex.web.WebMain [port, default 8080]
 * </pre>
 */
public class WebMain
{
    /** The path the servlet is mapped to (web.xml maps the same). */
    public static final String PATH = "/igc";
    
    /**
     * Starts Jetty on the address with the servlet over the app root; the servlet's igcServer is
     * the ServletContext attribute IgcServlet.SERVER_ATTRIBUTE. Throws when the servlet did not
     * start.
     */
    public static Server start(InetSocketAddress address, String appRoot) throws Exception
    {
        Server jetty = new Server(address);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder holder = new ServletHolder(IgcServlet.class);
        holder.setInitParameter("approot", appRoot);
        holder.setInitOrder(1);
        context.addServlet(holder, PATH);
        jetty.setHandler(context);
        jetty.start();
        if (!context.isAvailable() || context.getServletContext().getAttribute(IgcServlet.SERVER_ATTRIBUTE) == null) {
            jetty.stop();
            throw new IllegalStateException("the web front end did not start over " + appRoot);
        }
        return jetty;
    }
    
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server jetty = start(new InetSocketAddress(port), System.getProperty("approot"));
        jetty.join();
    }
}
