package com.velradex.engine.meta;

/**
 * Status codes of report jobs (igcrptlogs.pstatus) and their names. As with the execution log
 * (igcelog), 0 is a job still running and 5 one cut off by a server restart.
 */
public class JobStatus {

    private static final String[] NAMES = {"running", "completed", "failed", "cancelled", "waiting", "aborted"};

    /**
     * @param status a status name (any case) or code
     * @return the status code, or -1 when the status is unknown
     */
    public static int lookupStatus(String status) {
        if (status == null) {
            return -1;
        }
        String value = status.trim();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(value) || Integer.toString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the name of a status code, or "unknown"
     */
    public static String statusName(int code) {
        return code >= 0 && code < NAMES.length ? NAMES[code] : "unknown";
    }
}
