package com.lannorel.lannorel_902x_android.data;

import android.text.TextUtils;

import com.ixdavo.v700.XmlDocument;
import com.lannorel.lannorel_902x_android.LannorelApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton class responsible for managing the call and notification log
 * Handles loading, saving, and notifying listeners of log changes
 */
public class Logger2 {

    // Singleton instance
    private static Logger2 instance;

    // Directory paths for file storage
    private static final String filesDir = LannorelApplication.getInstance().getFilesDir().getPath();
    /**
     * Needs the LannorelApplication instance to exist before this class is first touched, because
     * the static paths are built from it.
     */
    private static final String logFile = filesDir + "/logger.xml";

    // Log entry storage and counters
    private List<LogEntry> entries = new LinkedList<>();
    /**
     * Number of unread type-3 entries, kept in step as entries are loaded, added, read and
     * removed.
     */
    private int pendingCount;
    /**
     * Number of unread type-4 entries, kept in step in the same way.
     */
    private int alertCount;

    // Private constructor to prevent instantiation
    private Logger2() {

    }

    /**
     * Get the singleton instance of Logger2
     *
     * @return The Logger2 instance
     */
    public static Logger2 getInstance() {
        if (instance == null) {
            instance = new Logger2();
        }
        return instance;
    }

    // Listeners for log entry changes
    private List<LogListener> listeners = new ArrayList<>();

    /**
     * Interface for listening to log entry changes
     */
    public interface LogListener {
        void onEntryAdded(LogEntry entry);

        void onEntryRemoved(LogEntry entry);
    }

    /**
     * Add a listener for log entry changes
     *
     * @param listener The listener to add
     */
    public void addListener(LogListener listener) {
        // Null listeners are dropped so the notify loops never meet one.
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * Remove a log entry change listener
     *
     * @param listener The listener to remove
     */
    public void removeListener(LogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Load log entries from the XML file storage
     * Initializes a new log file if one doesn't exist
     */
    public void load() {
        // Clearing first means a second load() does not duplicate entries or count them again.
        entries.clear();
        pendingCount = 0;
        alertCount = 0;
        File dir = new File(filesDir);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(logFile);

        if (file.exists()) {
            XmlDocument xml = new XmlDocument();
            // Only the slots d0 to d63 are read, which matches the 64-entry cap that add keeps.
            if (xml.load(logFile)) {
                // Read log entries, up to 64 entries
                for (int i = 0; i < 64; i++) {
                    String xpath = "/logger/d" + i;
                    // A slot with an empty or missing caller is skipped, so an entry saved with an
                    // empty caller does not come back after a reload.
                    if (!TextUtils.isEmpty(xml.getText(xpath + "/caller"))) {
                        LogEntry entry = new LogEntry();
                        entry.caller = xml.getText(xpath + "/caller");
                        String dateStr = xml.getText(xpath + "/date");
                        if (!TextUtils.isEmpty(dateStr)) {
                            // A non-numeric date throws NumberFormatException out of load(). A
                            // missing date leaves it at 0.
                            entry.date = Long.parseLong(dateStr);
                        }
                        entry.type = xml.getInt(xpath + "/notificationType", 0);
                        // A missing isRead value counts as read, so it does not raise the
                        // counters.
                        entry.isRead = xml.getInt(xpath + "/isRead", 1) == 1;
                        entry.text = xml.getText(xpath + "/text");

                        // Increment counts for unread entries
                        if (!entry.isRead) incrementCount(entry.type);

                        // Slots are read in index order, which keeps newest-first order because
                        // save() writes index 0 first.
                        entries.add(entry);
                    }
                }
            }
        } else {
            try {
                // Creates an empty file so that the exists() check passes on the next load.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Increment the appropriate counter based on entry type
     *
     * @param type The type of log entry
     */
    private void incrementCount(int type) {
        switch (type) {
            case 3:
                pendingCount++;
                break;

            case 4:
                alertCount++;
                break;

            default:
                break;
        }
    }

    /**
     * Decrement the appropriate counter based on entry type
     *
     * @param type The type of log entry
     */
    private void decrementCount(int type) {
        switch (type) {
            case 3:
                // Clamped at 0, so extra decrements never make the count negative.
                pendingCount = pendingCount > 0 ? pendingCount - 1 : 0;
                break;

            case 4:
                alertCount = alertCount > 0 ? alertCount - 1 : 0;
                break;

            default:
                break;
        }
    }

    /**
     * Save current log entries to the XML file
     */
    private void save() {
        // Rewrites the whole list into slots d0..dN from a fresh object on each save.
        XmlDocument xml = new XmlDocument();

        // Write log entries to XML
        for (int i = 0; i < entries.size(); i++) {
            LogEntry entry = entries.get(i);
            String xpath = "/logger/d" + i;
            xml.setText(xpath + "/caller", entry.caller);
            xml.setText(xpath + "/date", String.valueOf(entry.date));
            xml.setInt(xpath + "/notificationType", entry.type);
            xml.setInt(xpath + "/isRead", entry.isRead ? 1 : 0);
            // Text is written only for alerts (type 4). Other types reload with null text.
            if (entry.type == 4) xml.setText(xpath + "/text", entry.text);
        }

        xml.save(logFile);
    }

    /**
     * Add an alert entry to the log
     *
     * @param seq  The sequence number of the centre message
     * @param text The alert text
     */
    public void addAlert(int seq, String text) {
        LogEntry entry = new LogEntry();
        entry.caller = "Concierge";
        entry.date = System.currentTimeMillis();
        entry.type = 4;
        entry.text = text;
        entry.seq = seq;

        // Add to log, maintain max 64 entries
        entries.add(0, entry);
        // New entries go in at the front, so trimming the last one drops the oldest once there are
        // more than 64.
        if (entries.size() > 64) {
            LogEntry dropped = entries.remove(entries.size() - 1);
            if (!dropped.isRead) decrementCount(dropped.type);
        }
        incrementCount(entry.type);
        save();

        // Notify listeners
        for (LogListener listener : listeners) listener.onEntryAdded(entry);
    }

    /**
     * Mark a specific log entry as read
     *
     * @param position The position of the entry to mark as read
     */
    public void markRead(int position) {
        // A position outside 0..size-1 throws IndexOutOfBoundsException.
        LogEntry entry = entries.get(position);

        if (entry != null) {
            // Only an unread entry is counted, so only that lowers a counter.
            if (!entry.isRead) decrementCount(entry.type);
            entry.isRead = true;
            entries.set(position, entry);
            save();
        }
    }

    /**
     * Mark all notification-type entries as read
     */
    public void markNotificationsRead() {
        for (int i = 0; i < entries.size(); i++) {
            LogEntry entry = entries.get(i);
            // Only type 3 entries change here. Alerts stay unread.
            if (entry.type == 3) {
                entry.isRead = true;
                entries.set(i, entry);
            }
        }

        // Resetting to 0 agrees with the loop above, which marked every type 3 entry read.
        pendingCount = 0;
        save();
    }

    /**
     * Remove a specific log entry
     *
     * @param entry The entry to remove
     */
    public void removeEntry(LogEntry entry) {
        // LogEntry does not override equals, so only the same instance is matched.
        int index = entries.indexOf(entry);
        if (index != -1) {
            LogEntry removed = entries.get(index);
            // Only unread entries are counted, so only those lower a counter.
            if (!removed.isRead) decrementCount(removed.type);
            entries.remove(index);
            save();
            for (LogListener l : listeners) l.onEntryRemoved(entry);
        }
    }

    /**
     * Add a general log entry
     *
     * @param caller The caller name
     * @param type   The type of log entry
     * @param date   The date of the entry
     */
    public void addEntry(String caller, int type, long date) {
        LogEntry entry = new LogEntry();
        entry.caller = caller;
        entry.date = date;
        entry.type = type;

        // Add to log, maintain max 64 entries
        entries.add(0, entry);
        // Keeps at most 64 entries, with the newest at index 0, as addAlert does.
        if (entries.size() > 64) {
            LogEntry dropped = entries.remove(entries.size() - 1);
            if (!dropped.isRead) decrementCount(dropped.type);
        }
        incrementCount(entry.type);

        save();
        for (LogListener l : listeners) l.onEntryAdded(entry);
    }

    /**
     * Get a copy of all log entries
     *
     * @return List of log entries
     */
    public List<LogEntry> getEntries() {
        // A new list, so callers can change it without touching the log. The LogEntry objects
        // inside are still shared.
        return new ArrayList<>(entries);
    }
}
