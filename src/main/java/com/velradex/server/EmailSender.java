package com.velradex.server;

import com.velradex.content.ContentService;
import com.velradex.content.UserContext;
import com.velradex.core.metaobject.EmailConfig;
import com.velradex.rpc.igcServer;
import com.velradex.util.NumberParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mail through the server of the configuration's email section (JavaMail).
 */
public class EmailSender
{
    private static final Logger LOG = LoggerFactory.getLogger(EmailSender.class);

    /**
     * Sends one mail. Each {KEY} of subject and message is replaced by the value of KEY in vars;
     * a type of "html" sends the message as HTML, anything else as plain text. A from that is
     * not an address (e.g. "admin") is replaced by the configured authuser. Nothing is sent when
     * email is not configured or not enabled; failures are logged. Each mail tried is recorded
     * in igcsm (record), with mstat S when it was sent and F when it failed.
     */
    public static void send(igcServer server, UserContext ctx, String from, String to,
            String subject, String message, String type, Map vars)
    {
        EmailConfig config = (server != null && server.dbConfig != null) ? server.dbConfig.emailConfig : null;
        if (config == null || !config.isEnabled()) {
            LOG.error("email is not enabled, mail to " + to + " is not sent");
            return;
        }
        String sender = from;
        String mstat = "F";
        try {
            if (vars != null) {
                Iterator it = vars.keySet().iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    Object value = vars.get(key);
                    String token = "{" + key + "}";
                    String val = value == null ? "" : value.toString();
                    if (subject != null)
                        subject = subject.replace(token, val);
                    if (message != null)
                        message = message.replace(token, val);
                }
            }

            String protocol = (config.protocol == null || config.protocol.length() == 0) ? "smtp" : config.protocol.toLowerCase();
            Properties props = new Properties();
            props.put("mail.transport.protocol", protocol);
            props.put("mail." + protocol + ".host", config.hostname);
            if (config.port != null && config.port.length() > 0)
                props.put("mail." + protocol + ".port", config.port);
            props.put("mail." + protocol + ".auth", Boolean.toString(config.useAuth));

            Session session;
            if (config.useAuth) {
                final String user = config.authUser;
                final String password = config.password;
                session = Session.getInstance(props, new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }
                });
            } else {
                session = Session.getInstance(props);
            }

            MimeMessage mail = new MimeMessage(session);
            sender = (from != null && from.indexOf('@') > -1) ? from : config.authUser;
            if (sender != null && sender.indexOf('@') > -1)
                mail.setFrom(new InternetAddress(sender));
            else
                mail.setFrom();
            mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            mail.setSubject(subject, "UTF-8");
            if ("html".equalsIgnoreCase(type))
                mail.setContent(message, "text/html; charset=UTF-8");
            else
                mail.setText(message, "UTF-8");
            mail.setSentDate(new Date());

            Transport.send(mail);
            mstat = "S";
            LOG.info("mail sent to " + to + " : " + subject);
        } catch (Exception e) {
            LOG.error("error on sending mail to " + to, e);
        }
        record(server, ctx, sender, to, subject, message, type, mstat);
    }

    /**
     * Records a mail in igcsm as mail_stat and mail_content read it: one id (sid) for the mail,
     * its message compressed (ContentService.encodeCompressed) in pieces of 1000 characters
     * (seq 0, 1, ...), each row with the mail's fields; iuid and snder are the user's.
     */
    private static void record(igcServer server, UserContext ctx, String sender, String to,
            String subject, String message, String type, String mstat)
    {
        Connection conn = null;
        try {
            conn = server.dbManager.getConnection(igcServer.IGC_BASE_NAME);
            PreparedStatement ps = conn.prepareStatement("INSERT INTO igcsm (iuid, sid, seq, cdate, mdate, email, msgtype, mstat, sndem, snder, subj, cnts)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            String sid = NumberParser.newId();
            String content = ContentService.encodeCompressed(message == null ? "" : message);
            long now = NumberParser.currentTimeMillis();
            for (int seq = 0; seq == 0 || seq * 1000 < content.length(); seq++) {
                ps.setString(1, ctx.userId);
                ps.setString(2, sid);
                ps.setInt(3, seq);
                ps.setLong(4, now);
                ps.setLong(5, now);
                ps.setString(6, to);
                ps.setString(7, type);
                ps.setString(8, mstat);
                ps.setString(9, sender);
                ps.setString(10, ctx.displayName);
                ps.setString(11, subject);
                ps.setString(12, content.substring(seq * 1000, Math.min(content.length(), seq * 1000 + 1000)));
                ps.executeUpdate();
            }
            ps.close();
        } catch (Exception e) {
            LOG.error("error on recording the mail to " + to, e);
        } finally {
            server.dbManager.releaseConnection(igcServer.IGC_BASE_NAME, conn);
        }
    }
}
