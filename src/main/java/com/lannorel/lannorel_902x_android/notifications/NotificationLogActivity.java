/*
 * Shows the entries from Logger2 in a list, keeps that list in step with the repository through
 * the LogListener callbacks, and lets the user open entries, delete one through its context menu,
 * or select several and delete them. onCreate builds the adapter from getEntries() first, then
 * restores any saved selection or context-menu state into it, creates the dialog that onItemOpened
 * shows, and only then registers as a listener. Entries that arrive while the activity is stopped
 * wait in pendingNotifications until onStart adds them. A bulk deletion reaches the repository as
 * removeEntry calls, and those rows leave the adapter only when onEntryRemoved is called back,
 * while a context-menu delete removes its row locally first.
 */
package com.lannorel.lannorel_902x_android.notifications;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.LogEntry;
import com.lannorel.lannorel_902x_android.data.Logger2;
import com.lannorel.lannorel_902x_android.smart_control.service.SmarthomeService;

import java.util.ArrayList;
import java.util.List;

public class NotificationLogActivity extends AppCompatActivity
        implements Logger2.LogListener, NotificationLogAdapter.NotificationActionListener {

    /**
     * Created in loadNotifications and null until then, which onPrepareOptionsMenu and
     * onWindowFocusChanged check for.
     */
    private NotificationLogAdapter adapter;
    private Logger2 repository;
    @BindView(R.id.notification_list)
    RecyclerView mNotificationList;
    @BindView(R.id.notification_empty)
    TextView mEmptyMessage;
    /**
     * Non-null only while the bulk-selection action mode is shown; onDestroyActionMode resets it,
     * and onSaveInstanceState uses it to decide whether to save the checked positions.
     */
    private ActionMode actionMode;
    private AlertDialog dialog;
    /**
     * True between onStart and onStop; decides whether onEntryAdded updates the list at once or
     * queues the entry.
     */
    private boolean started;
    private List<LogEntry> pendingNotifications = new ArrayList<>();

    /**
     * The adapter copies the list, so later repository changes reach the screen only through the
     * listener callbacks. The empty message is hidden and the options menu re-prepared only when
     * there is at least one entry, so that the delete item gets enabled.
     */
    private void loadNotifications() {
        repository = Logger2.getInstance();
        List<LogEntry> notifications = repository.getEntries();
        mNotificationList = ButterKnife.findById(this, R.id.notification_list);
        adapter = new NotificationLogAdapter(this, this, notifications);
        mNotificationList.setLayoutManager(new LinearLayoutManager(this));
        mNotificationList.setAdapter(adapter);
        if (notifications.size() != 0) {
            mEmptyMessage.setVisibility(View.GONE);
            invalidateOptionsMenu();
        }
    }

    /**
     * New entries go to the top only between onStart and onStop. While stopped, they are held in
     * arrival order until onStart adds them.
     */
    @Override
    public void onEntryAdded(LogEntry entry) {
        if (started) {
            adapter.addNotification(entry);
            if (mEmptyMessage.getVisibility() == View.VISIBLE) {
                mEmptyMessage.setVisibility(View.GONE);
            }
            // Re-runs onPrepareOptionsMenu so the delete item is enabled now that the list is not
            // empty.
            invalidateOptionsMenu();
            mNotificationList.smoothScrollToPosition(0);
        } else {
            pendingNotifications.add(entry);
        }
    }

    @Override
    public void onItemOpened(String content, int position, boolean hasContent) {
        // Only entries the adapter reports as having content (type 4) open the dialog; others are
        // just marked read.
        if (hasContent) {
            dialog.setMessage(content);
            dialog.show();
        }

        // position is the adapter row index and is passed to the repository as it is.
        repository.markRead(position);
    }

    @Override
    public void onItemsDeleted(List<LogEntry> items) {
        // Entries are removed from the repository one at a time; the matching rows leave the
        // adapter in onEntryRemoved, which skips any row already removed locally.
        for (LogEntry item : items) {
            repository.removeEntry(item);
        }
    }

    @Override
    public void onEntryRemoved(LogEntry entry) {
        adapter.removeNotification(entry);
    }

    @Override
    public void onSelectionCountChanged(int selectedCount) {
        // Counts reported while no action mode is shown are ignored. Item 1, the second item of
        // notification_context_menu, is usable only while at least one row is checked, and the
        // title shows the count through the notification_context_selected format string.
        if (actionMode != null) {
            if (selectedCount == 0) {
                actionMode.getMenu().getItem(1).setEnabled(false);
            } else {
                actionMode.getMenu().getItem(1).setEnabled(true);
            }
            actionMode.setTitle(String.format(getString(R.string.notification_context_selected), selectedCount));
        }
    }

    private class NotificationActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.notification_context_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // clearSelection empties the checked positions before it turns selection mode off, so
            // closing the mode this way never deletes anything by itself.
            actionMode = null;
            adapter.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title starts at a zero count and onSelectionCountChanged updates it as rows are
            // checked.
            mode.setTitle(String.format(getString(R.string.notification_context_selected), 0));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_notification_context_delete) {
                // Order matters here. setSelectionMode(false) hands the checked entries to
                // onItemsDeleted while they are still recorded, and only after that does finish()
                // reach onDestroyActionMode, which clears them.
                adapter.setSelectionMode(false);
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.action_notification_context_cancel) {
                // Cancel just closes the mode; onDestroyActionMode clears the checked positions
                // first, so nothing is deleted.
                mode.finish();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_log);
        ButterKnife.bind(this);
        Toolbar toolbar = ButterKnife.findById(this, R.id.notification_toolbar);
        toolbar.setTitle(R.string.notification_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with the toolbar back arrow marks all notifications read in the
                // repository before the activity closes.
                repository.markNotificationsRead();
                finish();
            }
        });
        // Construct the data source
        loadNotifications();
        // State is restored only after loadNotifications because both branches write into the
        // adapter. A saved action mode wins, and the context-menu position is read only when no
        // action mode was saved, which matches how onSaveInstanceState writes them.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("action_mode_displayed")) {
                // Checked positions are restored before selection mode is switched on, so the
                // first rebind already shows them checked.
                adapter.restoreCheckedPositions(savedInstanceState.getIntegerArrayList("action_mode_positions"));
                adapter.setSelectionMode(true);
                actionMode = startSupportActionMode(new NotificationLogActivity.NotificationActionModeCallback());
            } else if (savedInstanceState.containsKey("context_menu_position")) {
                adapter.setContextMenuPosition(savedInstanceState.getInt("context_menu_position"));
            }
        }
        // The OK button has no listener and simply closes the dialog, which is reused for every
        // opened entry.
        dialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Registered last, so repository callbacks arrive only once the adapter and the dialog
        // exist.
        repository.addListener(this);
        SmarthomeService.sendDismissNotifications(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notification_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps its window from outliving the activity,
        // and removing the listener stops the repository from calling into the destroyed activity.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        repository.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selection mode is turned on first so the rows rebind with checkboxes, and then the
        // action mode that onSelectionCountChanged updates is opened.
        if (item.getItemId() == R.id.action_notification_delete) {
            adapter.setSelectionMode(true);
            actionMode = startSupportActionMode(new NotificationLogActivity.NotificationActionModeCallback());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 is the first item of notification_menu. It stays disabled while the list is empty
        // or the adapter does not exist yet, and it is re-checked whenever invalidateOptionsMenu
        // is called.
        if (adapter == null || adapter.getItemCount() == 0) {
            menu.getItem(0).setEnabled(false);
        } else {
            menu.getItem(0).setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only one of the two states is saved: the checked positions while the action mode is
        // open, otherwise the row whose context menu was last opened, if any (-1 means none).
        if (actionMode != null) {
            outState.putBoolean("action_mode_displayed", true);
            outState.putIntegerArrayList("action_mode_positions", adapter.getCheckedPositions());
        } else if (adapter.getContextMenuPosition() != -1) {
            outState.putInt("context_menu_position", adapter.getContextMenuPosition());
        }
    }

    /**
     * The started flag is set here and cleared in onStop. Held entries are added once, as
     * onEntryAdded adds them, oldest first so the latest ends on top, and then dropped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // started must be set before the loop, so that onEntryAdded adds each entry to the adapter
        // instead of appending it to pendingNotifications while that list is being iterated, which
        // would throw ConcurrentModificationException.
        started = true;
        if (!pendingNotifications.isEmpty()) {
            for (LogEntry entry : pendingNotifications) {
                onEntryAdded(entry);
            }
            // Jumps straight to the top instead of waiting for the smooth scrolls queued by
            // onEntryAdded.
            mNotificationList.scrollToPosition(0);
            pendingNotifications.clear();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When the window regains focus the stored context-menu position is dropped, so a later
        // rebind of that row does not open its menu again.
        if (adapter != null) {
            if (hasFocus) {
                adapter.resetContextMenuIfShown();
            }
        }
    }
}
