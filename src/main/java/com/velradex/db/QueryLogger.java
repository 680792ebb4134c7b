package com.velradex.db;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import com.velradex.util.NumberParser;

/**
 * Log of the SQL run against the analysis databases, read by the system monitor (sysmon, vopt=2).
 * Code that runs a statement calls begin before and end after it. A row is
 * {start time, database, elapsed milliseconds, sql}; for a pending statement the elapsed time is
 * the time it has run so far.
 */
public class QueryLogger {

    /** Number of finished statements kept. */
    private static final int MAX_RECENT = 100;

    private static final Map<Long, Object[]> pending = new LinkedHashMap<Long, Object[]>();
    private static final LinkedList<Object[]> recent = new LinkedList<Object[]>();
    private static long lastId = 0;

    /**
     * Records a statement that starts now.
     *
     * @return the id to pass to end
     */
    public static synchronized long begin(String database, String sql) {
        long id = ++lastId;
        pending.put(id, new Object[] {Long.valueOf(System.currentTimeMillis()),
                database == null ? "" : database, sql == null ? "" : sql});
        return id;
    }

    /**
     * Moves a statement from the pending ones to the recent ones.
     */
    public static synchronized void end(long id) {
        Object[] entry = pending.remove(id);
        if (entry != null) {
            recent.addLast(toRow(entry, System.currentTimeMillis()));
            if (recent.size() > MAX_RECENT) {
                recent.removeFirst();
            }
        }
    }

    /**
     * @return the finished statements, oldest first
     */
    public static synchronized Object[][] recentQueries() {
        return recent.toArray(new Object[recent.size()][]);
    }

    /**
     * @return the statements still running, oldest first
     */
    public static synchronized Object[][] pendingQueries() {
        Object[][] rows = new Object[pending.size()][];
        long now = System.currentTimeMillis();
        int i = 0;
        for (Iterator<Object[]> it = pending.values().iterator(); it.hasNext(); ) {
            rows[i++] = toRow(it.next(), now);
        }
        return rows;
    }

    private static Object[] toRow(Object[] entry, long now) {
        long start = ((Long) entry[0]).longValue();
        String startTime = NumberParser.formatDate("yyyy-MM-dd HH:mm:ss", start);
        return new Object[] {startTime, entry[1], Long.valueOf(now - start), entry[2]};
    }
}
