package com.lannorel.lannorel_902x_android.data;

/**
 * Represents a single log entry in the call or notification log
 */
public class LogEntry {
    public String caller;
    /**
     * Milliseconds since the epoch when the entry comes from Logger2.addAlert.
     */
    public long date;
    /**
     * Logger2 counts only types 3 (pending) and 4 (alert) while they are unread.
     */
    public int type;
    public boolean isRead;
    public int seq;
    public String text;
}
