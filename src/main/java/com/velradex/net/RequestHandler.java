package com.velradex.net;

import com.velradex.content.ContentRequestHandler;
import com.velradex.content.ContentService;
import com.velradex.content.UserService;
import com.velradex.content2.ContentWriter;
import com.velradex.office.export.TemplateExportHandler;
import com.velradex.report.pivot.PivotReportBuilder;
import com.velradex.rpc.igcServer;
import com.velradex.runner.PluginRunner;
import com.velradex.util.ErrorResponse;
import com.velradex.util.XmlDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Serves one request accepted by the listener (igcServer.listen), which has already read the
 * marker byte. The request, as ContentService.requestServer writes it:
 * 128 bytes user (zero-padded), 128 bytes tenant, 10 bytes tag "L" + request code + "C", then
 * doc1 and doc2, each after its length as a 4-byte big-endian int; all text UTF-8.
 * The answer is the compressed XML of ContentService.writeCompressed; the socket is then closed.
 */
public class RequestHandler extends Thread
{
    private static final Logger LOG = LoggerFactory.getLogger(RequestHandler.class);
    
    /** Content requests: ContentRequestHandler.processRequest (option in doc1 /smsg/info). */
    public static final int REQUEST_CONTENT = 1;
    /** Users, groups and tenants: UserService.handleRequest. */
    public static final int REQUEST_USER = 2;
    /** Save a content: ContentWriter.writeContent(0). */
    public static final int REQUEST_SAVE = 4;
    /** Delete a content to the trash bin: ContentWriter.writeContent(1). */
    public static final int REQUEST_DELETE = 5;
    /** Export a report through an office or Jasper template: TemplateExportHandler.exportReport. */
    public static final int REQUEST_EXPORT = 6;
    /** User plug-ins: PluginRunner.handleRequest (option in doc1 /smsg/item). */
    public static final int REQUEST_PLUGIN = 7;
    /** Run a report sheet and answer its grid: PivotReportBuilder.runReport (uid, sheet in doc1 /smsg/item). */
    public static final int REQUEST_REPORT = 8;
    /** Register or update (sid) a schedule of a report: ContentService.registerSchedule (doc1 /smsg/item). */
    public static final int REQUEST_SCHEDULE = 9;
    
    private static final int FIELD_LENGTH = 128;
    private static final int TAG_LENGTH = 10;
    
    private igcServer server;
    private Socket socket;
    
    public RequestHandler(igcServer server, Socket socket)
    {
        this.server = server;
        this.socket = socket;
    }
    
    public void run()
    {
        String result = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String userName = readField(in, FIELD_LENGTH);
            String tenant = readField(in, FIELD_LENGTH);
            String tag = readField(in, TAG_LENGTH);
            String doc1 = readDocument(in);
            String doc2 = readDocument(in);
            
            if (!tag.startsWith("L") || !tag.endsWith("C"))
                throw new IOException("Invalid request tag " + tag);
            int code = Integer.parseInt(tag.substring(1, tag.length() - 1));
            
            String clientIp = socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : null;
            LOG.info("request " + code + " from " + clientIp + " user " + userName + " tenant " + tenant);
            
            int licenseError = server.checkClientLicense(clientIp, userName);
            if (licenseError != 0) {
                result = ErrorResponse.create(licenseError, server, null, null, null);
            } else {
                result = dispatch(server, code, userName, doc1, doc2, null);
            }
        } catch (Throwable t) {
            LOG.error("error on request handling", t);
            result = ErrorResponse.create(900, server, t.getMessage(), null, t instanceof Exception ? (Exception) t : null);
        } finally {
            try {
                if (result == null)
                    result = "<smsg></smsg>";
                ContentService.writeCompressed(result, new BufferedOutputStream(socket.getOutputStream()));
            } catch (Exception e) {
                LOG.error("error on writing response", e);
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
            server.releaseRequest();
        }
    }
    
    /**
     * Runs the service the request code names and returns its answer. The socket passes no
     * session; the web front end (web.IgcServlet) passes the HTTP session of the request.
     */
    public static String dispatch(igcServer server, int code, String userName, String doc1, String doc2, HttpSession session) throws Exception
    {
        Integer requestCode = Integer.valueOf(code);
        switch (code) {
            case REQUEST_CONTENT:
                return new ContentRequestHandler(server, userName, requestCode, doc1, doc2, false, session, false).processRequest();
            case REQUEST_USER:
                return new UserService(server, userName, requestCode, doc1, doc2, false, session, false).handleRequest(null);
            case REQUEST_SAVE:
                return new ContentWriter(server, userName, requestCode, doc1, doc2, false, session, false).writeContent(0);
            case REQUEST_DELETE:
                return new ContentWriter(server, userName, requestCode, doc1, doc2, false, session, false).writeContent(1);
            case REQUEST_EXPORT:
                return new TemplateExportHandler(server, userName, requestCode, doc1, doc2, false, session, false).exportReport();
            case REQUEST_PLUGIN:
                return new PluginRunner(server, userName, requestCode, doc1, doc2, false, session, false).handleRequest();
            case REQUEST_REPORT:
                return new PivotReportBuilder(new ContentService(server, userName, requestCode, doc1, doc2, false, false, session, false)).runReport();
            case REQUEST_SCHEDULE: {
                // the item's attributes are the schedule, its children mailcc and message the mail; doc1 is stored
                XmlDocument doc = new XmlDocument(doc1);
                Node item = doc.selectNode("/smsg/item");
                return new ContentService(server, userName, requestCode, doc1, doc2, false, false, session, false)
                        .registerSchedule(XmlDocument.toProperties(item), item, doc);
            }
            default:
                return ErrorResponse.create(300, server, "Unknown request code " + code, null, null);
        }
    }
    
    /**
     * A fixed-length field: the text before the first zero byte.
     */
    private static String readField(DataInputStream in, int length) throws IOException
    {
        byte[] buf = new byte[length];
        in.readFully(buf);
        int len = 0;
        while (len < length && buf[len] != 0)
            len++;
        return new String(buf, 0, len, "UTF-8");
    }
    
    private static String readDocument(DataInputStream in) throws IOException
    {
        int length = in.readInt();
        if (length < 0)
            throw new IOException("Invalid document length " + length);
        byte[] buf = new byte[length];
        in.readFully(buf);
        return new String(buf, "UTF-8");
    }
}
