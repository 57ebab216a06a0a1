/*
 * Robolectric tests for the notification log: centre messages and missed calls land in the shared
 * Logger2 singleton, which feeds both the system notifications and the NotificationLogActivity
 * list. Each test empties that log and starts the service first, then plays device events through
 * Device.event or adds entries directly, and reads the screen back through the RecyclerView
 * helpers at the bottom. The helpers need the list laid out first, and the action-mode helper
 * reads a private field of the activity by reflection. Entries are expected newest first, so index
 * 0 is always the latest arrival.
 */
package com.lannorel.lannorel_902x_android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannorel.lannorel_902x_android.Device;
import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.LogEntry;
import com.lannorel.lannorel_902x_android.data.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 12, 13 and 16: messages from the management centre, the notification log screen and the
 * call log kept in logger.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationLogTest {
    private Application app;
    private Logger2 log;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        log = Logger2.getInstance();
        // Logger2 is a singleton that outlives a single test method, so every entry left from
        // earlier work is removed before the service starts.
        for (LogEntry entry : log.getEntries()) log.removeEntry(entry);
        Device.startService();
    }

    @Test
    public void centreMessagesAreLoggedAndNotified() {
        // A centre message with no data element must add no entry.
        Device.event("/ui/center/text", "<params><seq>1</seq></params>");
        assertTrue("no data, nothing added", log.getEntries().isEmpty());

        Device.event("/ui/center/text", "<params><seq>1</seq><data>Water off 9-12</data></params>");
        LogEntry alert = log.getEntries().get(0);
        // Centre messages are logged with type 4 and the fixed sender "Concierge", and they start
        // unread.
        assertEquals(4, alert.type);
        assertEquals("Concierge", alert.caller);
        assertEquals("Water off 9-12", alert.text);
        assertFalse(alert.isRead);
        // Centre messages share notification id 1001. The first notification shows the message
        // text itself.
        assertEquals("Water off 9-12", text(shadowOf(notifications).getNotification(1001)));

        Device.event("/ui/center/text", "<params><seq>2</seq><data>Lift repaired</data></params>");
        assertEquals("Lift repaired", log.getEntries().get(0).text);
        // A second message replaces that notification with a count, here 2, instead of the text.
        assertEquals(app.getString(R.string.notification_new_message_content, 2),
                text(shadowOf(notifications).getNotification(1001)));
    }

    @Test
    public void logListsNewestFirstAndOpensEntries() {
        // 400 days back in milliseconds: 400 × 24 × 3600 × 1000 = 34,560,000,000. The 400L keeps
        // the product in long, since it is far beyond the int range.
        long lastYear = System.currentTimeMillis() - 400L * 24 * 3600 * 1000;
        log.addEntry("Door 1", 3, lastYear);
        Device.event("/ui/center/text", "<params><seq>1</seq><data>Water off 9-12</data></params>");
        ActivityController<NotificationLogActivity> screen = Robolectric.buildActivity(NotificationLogActivity.class).setup();
        // The notifications are checked only after the services that the screen started have run.
        Device.runStartedServices();
        assertEquals("opening clears the notifications", 0, shadowOf(notifications).size());
        assertEquals(View.GONE, screen.get().findViewById(R.id.notification_empty).getVisibility());

        TextView sender = rowText(screen, 0, R.id.notification_sender);
        assertEquals("Concierge", sender.getText().toString());
        assertTrue(bold(sender));
        assertEquals("Water off 9-12", rowText(screen, 0, R.id.notification_preview).getText().toString());
        // An entry from today is shown as "Today …". The year-old missed call must match two
        // digits, a word and two digits, a short day, month and year form.
        assertTrue(rowText(screen, 0, R.id.notification_date).getText().toString().startsWith("Today "));
        // Type 3 entries have no stored text, so their preview is the fixed missed-call string.
        assertEquals(app.getString(R.string.notification_missed_call), rowText(screen, 1, R.id.notification_preview).getText().toString());
        assertTrue(rowText(screen, 1, R.id.notification_date).getText().toString().matches("\\d\\d \\w+ \\d\\d"));

        // Opening an entry shows its text in a dialog and marks it read, which drops the bold
        // sender style.
        Device.click(row(screen, 0));
        assertEquals("Water off 9-12", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(log.getEntries().get(0).isRead);
        assertFalse(bold(rowText(screen, 0, R.id.notification_sender)));
        Device.click(row(screen, 1));
        assertTrue(log.getEntries().get(1).isRead);

        Device.event("/ui/center/text", "<params><seq>2</seq><data>Lift repaired</data></params>");
        // The list refresh from the new event is posted to the main looper, so the looper is
        // drained before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lift repaired", rowText(screen, 0, R.id.notification_preview).getText().toString());
    }

    @Test
    public void emptyLogShowsMessageAndBackMarksMissedCallsRead() {
        ActivityController<NotificationLogActivity> screen = Robolectric.buildActivity(NotificationLogActivity.class).setup();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.notification_empty).getVisibility());
        log.addEntry("Door 1", 3, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.get().findViewById(R.id.notification_empty).getVisibility());
        // Door 2 and Door 3 arrive while the screen is stopped. On restart the list must hold all
        // three entries, with Door 3, the newest, on top.
        screen.pause().stop();
        log.addEntry("Door 2", 3, System.currentTimeMillis());
        log.addEntry("Door 3", 3, System.currentTimeMillis());
        screen.restart().resume();
        assertEquals("both arrivals while away are listed", 3, recycler(screen).getAdapter().getItemCount());
        assertEquals("Door 3", rowText(screen, 0, R.id.notification_sender).getText().toString());

        Toolbar toolbar = (Toolbar) screen.get().findViewById(R.id.notification_toolbar);
        // The navigation button is taken as whichever of the first two toolbar children is not the
        // title TextView. Pressing it marks the missed calls read and finishes the screen.
        Device.click(toolbar.getChildAt(0) instanceof TextView ? toolbar.getChildAt(1) : toolbar.getChildAt(0));
        assertTrue(log.getEntries().get(0).isRead);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void selectionDeletesCheckedEntriesAndSurvivesRecreation() throws Exception {
        log.addEntry("Door 1", 3, System.currentTimeMillis());
        log.addEntry("Door 2", 3, System.currentTimeMillis());
        log.addEntry("Door 3", 3, System.currentTimeMillis());
        ActivityController<NotificationLogActivity> screen = Robolectric.buildActivity(NotificationLogActivity.class).setup();
        // The delete menu item starts selection mode. Row clicks then check rows instead of
        // opening them, and the title counts the checked rows, here 2.
        shadowOf(screen.get()).clickMenuItem(R.id.action_notification_delete);
        Device.click(row(screen, 0));
        Device.click(row(screen, 2));
        assertEquals(app.getString(R.string.notification_context_selected, 2), actionMode(screen).getTitle().toString());

        // After recreation the private actionMode field must be non-null again. Cancelling it
        // deletes nothing, so all 3 entries remain.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ActionMode mode = actionMode(screen);
        assertNotNull("selection survives recreation", mode);
        mode.getMenu().performIdentifierAction(R.id.action_notification_context_cancel, 0);
        assertEquals(3, log.getEntries().size());

        shadowOf(screen.get()).clickMenuItem(R.id.action_notification_delete);
        Device.click(row(screen, 0));
        Device.click(row(screen, 2));
        // Rows 0 and 2 are Door 3 and Door 1 (newest first), so only Door 2 should remain in both
        // the log and the adapter.
        actionMode(screen).getMenu().performIdentifierAction(R.id.action_notification_context_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<LogEntry> left = log.getEntries();
        assertEquals(1, left.size());
        assertEquals("Door 2", left.get(0).caller);
        assertEquals(1, recycler(screen).getAdapter().getItemCount());
    }

    @Test
    public void recycledRowShowsItsOwnCheck() {
        // Thirty rows make the list longer than the screen, so scrolling rebinds recycled view
        // holders. Each visible row's checkbox must be checked only when its adapter position is
        // 0.
        for (int i = 0; i < 30; i++) log.addEntry("Door " + i, 3, System.currentTimeMillis());
        ActivityController<NotificationLogActivity> screen = Robolectric.buildActivity(NotificationLogActivity.class).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.action_notification_delete);
        Device.click(row(screen, 0));
        RecyclerView list = recycler(screen);
        for (int i = 0; i < 10; i++) {
            list.scrollBy(0, 200);
            for (int child = 0; child < list.getChildCount(); child++) {
                View row = list.getChildAt(child);
                boolean checked = ((CheckBox) row.findViewById(R.id.notification_check)).isChecked();
                assertEquals("row " + list.getChildAdapterPosition(row), list.getChildAdapterPosition(row) == 0, checked);
            }
        }
    }

    @Test
    public void longPressDeletesOneEntry() {
        log.addEntry("Door 1", 3, System.currentTimeMillis());
        log.addEntry("Door 2", 3, System.currentTimeMillis());
        ActivityController<NotificationLogActivity> screen = Robolectric.buildActivity(NotificationLogActivity.class).setup();
        // Row 1 is Door 1, the older entry. A long press opens a menu dialog that must reappear as
        // a new dialog after recreation.
        row(screen, 1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        screen.recreate();
        // Laying out the recreated list is what builds its rows. The 100 ms idle then lets the
        // reopened dialog show.
        row(screen, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("the open menu survives recreation", ShadowAlertDialog.getLatestAlertDialog() != menu);
        // The first menu item deletes the entry that was long-pressed, leaving Door 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, log.getEntries().size());
        assertEquals("Door 2", log.getEntries().get(0).caller);
        assertEquals(1, recycler(screen).getAdapter().getItemCount());
    }

    @Test
    public void logIsKeptAcrossRestarts() {
        // Seventy missed calls with dates 1000 to 1069, then one alert, give 71 entries with the
        // alert at index 0 and Caller 69 at index 1. markRead(0) marks the alert, and the removal
        // deletes Caller 69.
        for (int i = 0; i < 70; i++) log.addEntry("Caller " + i, 3, 1000L + i);
        Device.event("/ui/center/text", "<params><seq>1</seq><data>Water off 9-12</data></params>");
        log.markRead(0);
        log.removeEntry(log.getEntries().get(1));

        // After reloading, only 63 of the 70 remaining entries return, so the oldest are expected
        // to be dropped. Caller 68 moves up to index 1, with date 1000 + 68 = 1068 and no text.
        log.load();
        List<LogEntry> entries = log.getEntries();
        assertEquals(63, entries.size());
        assertEquals("Water off 9-12", entries.get(0).text);
        assertTrue("read stays read", entries.get(0).isRead);
        assertEquals("deleted stays deleted", "Caller 68", entries.get(1).caller);
        assertNull("text is kept for alerts only", entries.get(1).text);
        assertFalse(entries.get(1).isRead);
        assertEquals(1068L, entries.get(1).date);
    }

    @Test
    public void reloadCountsMissingReadFlagAsRead() throws Exception {
        log.addEntry("Door 1", 3, 5L);
        // logFile is a static field holding the log file's path, hence get(null). The file is
        // overwritten with one entry that has no read element.
        Field logFile = Logger2.class.getDeclaredField("logFile");
        logFile.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream(new File((String) logFile.get(null)))) {
            out.write("<logger><d0><caller>Door 9</caller><date>7</date><notificationType>3</notificationType></d0></logger>".getBytes());
        }
        log.load();
        assertEquals("Door 9", log.getEntries().get(0).caller);
        // An entry loaded without a read flag counts as read.
        assertTrue(log.getEntries().get(0).isRead);
    }

    @Test
    public void checkedPositionsShiftWhenEntryArrives() throws Exception {
        log.addEntry("Door 1", 3, System.currentTimeMillis());
        log.addEntry("Door 2", 3, System.currentTimeMillis());
        ActivityController<NotificationLogActivity> screen = Robolectric.buildActivity(NotificationLogActivity.class).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.action_notification_delete);
        // Position 1 is Door 1. Door 3 then arrives on top and pushes Door 1 to position 2. The
        // checked mark must follow the entry, so deleting removes Door 1 and leaves Door 3 and
        // Door 2.
        Device.click(row(screen, 1));
        log.addEntry("Door 3", 3, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        actionMode(screen).getMenu().performIdentifierAction(R.id.action_notification_context_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, log.getEntries().size());
        assertEquals("the checked Door 1 went", "Door 2", log.getEntries().get(1).caller);
    }

    private static RecyclerView recycler(ActivityController<NotificationLogActivity> screen) {
        // Device.laidOut is applied so that view holders exist for the requested positions. row()
        // fails on a position that has not been laid out.
        return Device.laidOut((RecyclerView) screen.get().findViewById(R.id.notification_list));
    }

    private static View row(ActivityController<NotificationLogActivity> screen, int position) {
        return recycler(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView rowText(ActivityController<NotificationLogActivity> screen, int position, int id) {
        return (TextView) row(screen, position).findViewById(id);
    }

    private static ActionMode actionMode(ActivityController<NotificationLogActivity> screen) throws Exception {
        Field field = NotificationLogActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(screen.get());
    }

    private static boolean bold(TextView text) {
        // A null typeface counts as not bold.
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
