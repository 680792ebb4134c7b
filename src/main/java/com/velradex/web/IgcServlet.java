package com.velradex.web;

import com.velradex.content.ContentRequestHandler;
import com.velradex.content.ContentService;
import com.velradex.net.RequestHandler;
import com.velradex.rpc.igcServer;
import com.velradex.util.ErrorResponse;
import com.velradex.util.NumberParser;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web front end: serves the requests of the socket protocol over HTTP, with a session.
 * <p>
 * init starts the server the web way: igcServer.initConfigOnly (configuration and licence, no
 * class path change), then the registry as initializeAll registers it. The app root is the
 * init parameter approot, else -Dapproot. The server is kept as the ServletContext attribute
 * {@link #SERVER_ATTRIBUTE}.
 * <p>
 * Each request (POST or GET) carries the parameters of the socket request: user, code (the
 * RequestHandler request code), doc1 and doc2 (UTF-8). It goes to the same service selection as
 * the socket (RequestHandler.dispatch), with the HTTP session passed to the service. The answer is
 * the same compressed form as on the socket (ContentService.writeCompressed: an 8-byte
 * big-endian length, then the deflated XML), as application/octet-stream.
 * <p>
 * Every request first passes igcServer.getLicenseErrorMessage(); a refusal is answered with that
 * error XML in the same compressed form. Two actions (parameter action) differ from a request:
 * action=publickey answers, as text/plain, the session's RSA public key (Base64 of its X.509
 * encoding), with which the client encrypts passwords (UserService decrypts them with the
 * session's private key, attribute __rsaPrivateKey__); action=download sends the exported file
 * doc2 (the download id of an export answer) under the name doc1 (name.extension) through
 * ContentRequestHandler.downloadFile, or 404 when it cannot.
 */
public class IgcServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(IgcServlet.class);
    
    /** The ServletContext attribute that holds the servlet's igcServer. */
    public static final String SERVER_ATTRIBUTE = "igcServer";
    /** The session attribute the services read the RSA private key from. */
    public static final String PRIVATE_KEY_ATTRIBUTE = "__rsaPrivateKey__";
    /** The session attribute that holds the RSA public key given to the client. */
    public static final String PUBLIC_KEY_ATTRIBUTE = "__rsaPublicKey__";
    
    private igcServer server;
    
    public void init() throws ServletException
    {
        String root = getInitParameter("approot");
        if (root == null || root.equals(""))
            root = System.getProperty("approot");
        if (root == null || root.equals(""))
            throw new ServletException("Required parameter is missing: init parameter approot or -Dapproot");
        
        server = new igcServer();
        server.appRoot = root;
        server.initConfigOnly();
        if (server.dbConfig == null)
            throw new ServletException("The environment of " + root + " did not load");
        
        // the registry, as initializeAll registers it
        server.dbManager.init();
        server.initDatabases();
        server.updateDatabaseConfigs(server.dbConfig.metaConnections, true);
        server.updateDatabaseConfigs(server.dbConfig.databaseConnections, false);
        server.resetPendingStatus();
        
        getServletContext().setAttribute(SERVER_ATTRIBUTE, server);
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doPost(request, response);
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.setCharacterEncoding("UTF-8");
        String result = null;
        try {
            HttpSession session = request.getSession(true);
            PublicKey publicKey = sessionKey(session);
            
            result = server.getLicenseErrorMessage();
            if (result != null) {
                LOG.error("web request refused by the licence");
            } else {
                String action = request.getParameter("action");
                String userName = request.getParameter("user");
                String doc1 = parameter(request, "doc1");
                String doc2 = parameter(request, "doc2");
                
                if ("publickey".equals(action)) {
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().write(NumberParser.encodeBase64(publicKey.getEncoded()));
                    return;
                }
                if ("download".equals(action)) {
                    LOG.info("web download from " + request.getRemoteAddr() + " user " + userName);
                    ContentRequestHandler handler = new ContentRequestHandler(server, userName,
                            Integer.valueOf(RequestHandler.REQUEST_CONTENT), doc1, doc2, false, session, false);
                    if (!handler.downloadFile(response) && !response.isCommitted())
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                
                int code = Integer.parseInt(request.getParameter("code"));
                LOG.info("web request " + code + " from " + request.getRemoteAddr() + " user " + userName);
                result = RequestHandler.dispatch(server, code, userName, doc1, doc2, session);
            }
        } catch (Throwable t) {
            LOG.error("error on web request handling", t);
            result = ErrorResponse.create(900, server, t.getMessage(), null, t instanceof Exception ? (Exception) t : null);
        }
        if (result == null)
            result = "<smsg></smsg>";
        response.setContentType("application/octet-stream");
        ContentService.writeCompressed(result, new BufferedOutputStream(response.getOutputStream()));
    }
    
    /**
     * The session's RSA public key; a new session gets its key pair here, the private half in
     * the attribute the services read.
     */
    private static PublicKey sessionKey(HttpSession session) throws Exception
    {
        synchronized (session) {
            PublicKey publicKey = (PublicKey) session.getAttribute(PUBLIC_KEY_ATTRIBUTE);
            if (publicKey == null || session.getAttribute(PRIVATE_KEY_ATTRIBUTE) == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                session.setAttribute(PRIVATE_KEY_ATTRIBUTE, pair.getPrivate());
                session.setAttribute(PUBLIC_KEY_ATTRIBUTE, pair.getPublic());
                publicKey = pair.getPublic();
            }
            return publicKey;
        }
    }
    
    private static String parameter(HttpServletRequest request, String name)
    {
        String value = request.getParameter(name);
        return value != null ? value : "";
    }
}
