package com.velradex.rpc;

import com.velradex.content.ContentService;
import com.velradex.metaobject.MetaObject;
import com.velradex.net.RequestHandler;
import com.velradex.util.FileUtil;
import com.velradex.util.NumberParser;
import com.velradex.util.XmlDocument;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the schedules registered in igcsc (ContentService.registerSchedule) when they fall due:
 * runs the schedule's report (runReport), and mails the link of its result through
 * ContentService.sendScheduleResultEmail (EmailSender).
 *
 * Every CHECK_INTERVAL the active schedules (pstatus 'A') are read and each one whose fire time
 * passed since the last check runs once. Fire times by sctype and scoption:
 * C1 "hh:mm:ss": once, at the first such time after the schedule was saved (uptdate);
 * C3 "hh:mm:ss": every day at that time;
 * C2 "from|to|hh:mm:ss|wd|dm|mon|...": at that time on the days from..to (yyyyMMdd, either
 * may be empty) whose weekday (1 Sunday .. 7 Saturday), day of month and month (1..12) are in the
 * comma lists wd, dm, mon (an empty list allows all).
 * Times passed while the server was down are not run afterwards.
 *
 * start() checks every schedule; start(sid) checks only that one, for a schedule registered
 * while no full scheduler runs (it ends when the schedule is gone or inactive).
 */
public class SchedulerThread extends Thread
{
    private static final Logger LOG = LoggerFactory.getLogger(SchedulerThread.class);
    
    private static final long CHECK_INTERVAL = 30000L;
    
    /** Set while a full scheduler runs in this JVM; single-schedule threads are then not needed. */
    private static volatile boolean fullRunning = false;
    /** The schedules that have a single-schedule thread of their own. */
    private static final Set<String> watched = Collections.synchronizedSet(new HashSet<String>());
    
    private igcServer server;
    private String sid = null;
    
    public SchedulerThread(igcServer server, String appRoot)
    {
        this.server = server;
        setName("SchedulerThread");
    }
    
    public void start()
    {
        if (sid == null)
            fullRunning = true;
        super.start();
    }
    
    public void start(String sid)
    {
        if (sid == null || fullRunning || !watched.add(sid))
            return;
        this.sid = sid;
        setName("SchedulerThread-" + sid);
        start();
    }
    
    public void run()
    {
        long last = System.currentTimeMillis();
        try {
            while (true) {
                Thread.sleep(CHECK_INTERVAL);
                long now = System.currentTimeMillis();
                if (sid != null && fullRunning)
                    break;
                boolean active = runDueSchedules(last, now);
                last = now;
                if (sid != null && !active)
                    break;
            }
        } catch (InterruptedException e) {
            LOG.info("scheduler stopped");
        } finally {
            if (sid != null)
                watched.remove(sid);
            else
                fullRunning = false;
        }
    }
    
    /**
     * Runs the schedules whose fire time lies in (from, to]. Returns whether any active
     * schedule (of this thread's selection) was found.
     */
    private boolean runDueSchedules(long from, long to)
    {
        List<String[]> due = new ArrayList<String[]>();
        boolean found = false;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try {
            conn = server.dbManager.getConnection(igcServer.IGC_BASE_NAME);
            // the schedule's user (iuid) by login id, as the services look users up
            String sql = "SELECT igcsc.sid, igcsc.rid, igcsc.iuid, igcsc.sctype, igcsc.scoption, igcsc.uptdate, igcsc.a1b, igcsc.a1c,"
                    + " igcsc.mid, igcsc.mts_id, igcusers.userid FROM igcsc LEFT JOIN igcusers ON igcusers.iuid=igcsc.iuid AND igcusers.mts=igcsc.mts_id"
                    + " WHERE igcsc.pstatus='A'";
            if (sid != null)
                sql += " AND igcsc.sid=?";
            pstmt = conn.prepareStatement(sql);
            if (sid != null)
                pstmt.setString(1, sid);
            rset = pstmt.executeQuery();
            while (rset.next()) {
                found = true;
                if (isDue(rset.getString("sctype"), rset.getString("scoption"), rset.getString("uptdate"), from, to)) {
                    due.add(new String[] { rset.getString("sid"), rset.getString("rid"), rset.getString("iuid"),
                            rset.getString("a1b"), rset.getString("a1c"), rset.getString("userid"), rset.getString("mid"),
                            rset.getString("mts_id") });
                }
            }
        } catch (Exception e) {
            LOG.error("error on reading schedules", e);
            return true;
        } finally {
            try { if (rset != null) rset.close(); } catch (Exception ie) { }
            try { if (pstmt != null) pstmt.close(); } catch (Exception ie) { }
            server.dbManager.releaseConnection(igcServer.IGC_BASE_NAME, conn);
        }
        
        for (String[] sch : due) {
            String jobId = NumberParser.newId();
            String instId = NumberParser.newId();
            LOG.info("run schedule " + sch[0] + " (job " + jobId + ") of " + sch[2]);
            try {
                runReport(sch, jobId, instId);
                ContentService cs = new ContentService(server, sch[5], 0, null, null, false, false, null, false);
                cs.sendScheduleResultEmail(instId, sch[0], sch[4], null, sch[3], sch[1]);
            } catch (Exception e) {
                LOG.error("error on running schedule " + sch[0], e);
            }
        }
        return found;
    }
    
    /**
     * Runs the report of the schedule sch (as read by runDueSchedules) as its user, through the
     * report request (code 8) with the request stored in igcscp, which names the report (rid) as
     * uid. The answer is the result instance instId: an igcinstl row and the file
     * temp/schedule/&lt;iuid&gt;_&lt;instId&gt;, where ContentService.readInstanceInfo reads it.
     * The job is recorded in igcsj: pstatus C, or F with the error message of the answer.
     */
    private void runReport(String[] sch, String jobId, String instId) throws Exception
    {
        Connection conn = server.dbManager.getConnection(igcServer.IGC_BASE_NAME);
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement("SELECT content FROM igcscp WHERE sid=? AND mid=? ORDER BY seq");
            pstmt.setString(1, sch[0]);
            pstmt.setString(2, sch[6]);
            ResultSet rset = pstmt.executeQuery();
            StringBuilder stored = new StringBuilder();
            while (rset.next())
                stored.append(rset.getString(1));
            rset.close();
            pstmt.close();
            XmlDocument request = new XmlDocument(ContentService.decodeBase64(stored.toString()));
            ((Element) request.selectNode("/smsg/item")).setAttribute("uid", sch[1]);
            String started = NumberParser.formatNow("yyyyMMddHHmmss");
            String answer = RequestHandler.dispatch(server, RequestHandler.REQUEST_REPORT, sch[5], XmlDocument.serialize(request.document),
                    "<smsg/>", null);
            FileUtil.writeFile(new File(server.appRoot, "temp/schedule/" + sch[2] + "_" + instId), ContentService.encodeCompressed(answer));
            
            long now = NumberParser.currentTimeMillis();
            pstmt = conn.prepareStatement("INSERT INTO igcinstl (iuid, mid, iid, mdate, cdate, mts, ilstatus) VALUES (?,?,?,?,?,?,0)");
            pstmt.setString(1, sch[2]);
            pstmt.setString(2, sch[1]);
            pstmt.setString(3, instId);
            pstmt.setLong(4, now);
            pstmt.setLong(5, now);
            pstmt.setString(6, sch[7]);
            pstmt.executeUpdate();
            pstmt.close();
            
            Node result = new XmlDocument(answer).selectNode("/smsg");
            String message = XmlDocument.getAttribute(result, "errormsg");
            long[] jid = MetaObject.parseHexId(jobId);
            long[] sid = MetaObject.parseHexId(sch[0]);
            pstmt = conn.prepareStatement("INSERT INTO igcsj (jid1, jid2, sid1, sid2, crtdate, upddate, executeid, message, pstatus)"
                    + " VALUES (?,?,?,?,?,?,?,?,?)");
            pstmt.setLong(1, jid[0]);
            pstmt.setLong(2, jid[1]);
            pstmt.setLong(3, sid[0]);
            pstmt.setLong(4, sid[1]);
            pstmt.setString(5, started);
            pstmt.setString(6, NumberParser.formatNow("yyyyMMddHHmmss"));
            pstmt.setString(7, instId);
            pstmt.setString(8, message.length() > 255 ? message.substring(0, 255) : message);
            pstmt.setString(9, XmlDocument.getAttribute(result, "errorcode").equals("") ? "C" : "F");
            pstmt.executeUpdate();
            pstmt.close();
        } finally {
            try { if (pstmt != null) pstmt.close(); } catch (Exception ie) { }
            server.dbManager.releaseConnection(igcServer.IGC_BASE_NAME, conn);
        }
    }
    
    private static boolean isDue(String sctype, String scoption, String uptdate, long from, long to)
    {
        if (sctype == null || scoption == null)
            return false;
        String[] parts = scoption.split("\\|", -1);
        String time = "C2".equals(sctype) ? (parts.length > 2 ? parts[2] : null) : parts[0];
        int[] hms = parseTime(time);
        if (hms == null)
            return false;
        
        // The fire time on the day of from and on the day of to (one check spans at most two days).
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        for (int d = 0; d < 2; d++) {
            if (d == 1) {
                day.setTimeInMillis(to);
            }
            Calendar fire = (Calendar) day.clone();
            fire.set(Calendar.HOUR_OF_DAY, hms[0]);
            fire.set(Calendar.MINUTE, hms[1]);
            fire.set(Calendar.SECOND, hms[2]);
            fire.set(Calendar.MILLISECOND, 0);
            long t = fire.getTimeInMillis();
            if (t <= from || t > to)
                continue;
            if ("C3".equals(sctype))
                return true;
            if ("C1".equals(sctype)) {
                long saved = NumberParser.toMillis(uptdate);
                if (saved > 0 && t > saved && t - saved <= 24L * 3600000L)
                    return true;
            } else if ("C2".equals(sctype)) {
                String ymd = NumberParser.formatDate("yyyyMMdd", fire.getTime());
                String fromDay = parts.length > 0 ? parts[0].replace("-", "").trim() : "";
                String toDay = parts.length > 1 ? parts[1].replace("-", "").trim() : "";
                if (fromDay.length() > 0 && ymd.compareTo(fromDay) < 0)
                    continue;
                if (toDay.length() > 0 && ymd.compareTo(toDay) > 0)
                    continue;
                if (inList(parts, 3, fire.get(Calendar.DAY_OF_WEEK))
                        && inList(parts, 4, fire.get(Calendar.DAY_OF_MONTH))
                        && inList(parts, 5, fire.get(Calendar.MONTH) + 1))
                    return true;
            }
        }
        return false;
    }
    
    private static boolean inList(String[] parts, int index, int value)
    {
        if (parts.length <= index || parts[index].trim().length() == 0)
            return true;
        for (String v : parts[index].split(",")) {
            if (v.trim().equals(Integer.toString(value)))
                return true;
        }
        return false;
    }
    
    private static int[] parseTime(String time)
    {
        if (time == null)
            return null;
        String[] t = time.split(":");
        try {
            int[] hms = new int[3];
            for (int i = 0; i < 3; i++)
                hms[i] = (i < t.length && t[i].trim().length() > 0 && !"null".equals(t[i].trim())) ? Integer.parseInt(t[i].trim()) : 0;
            return hms;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
