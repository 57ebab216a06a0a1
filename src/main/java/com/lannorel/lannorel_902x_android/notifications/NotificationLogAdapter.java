/*
 * Keeps its own copy of the entry list and binds each entry to a row showing sender, preview,
 * icon, date and, in selection mode, a checkbox. Checked rows are tracked by position in
 * checkedPositions, where a key exists only while its row is checked and every stored value is
 * true. Turning selection mode off with rows checked hands those entries to the listener for
 * deletion, and a single row can also be deleted from its context menu. The position of an opened
 * context menu is kept so the activity can save it and the adapter can reopen that menu once the
 * row is laid out again.
 */
package com.lannorel.lannorel_902x_android.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.LogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter to manage the display of notifications. It is backed by a {@link List} of {@link LogEntry}
 * references and binds a {@link NotificationLogViewHolder} to the notifications as they are
 * requested.
 */
class NotificationLogAdapter extends RecyclerView.Adapter {

    private Context context;
    private NotificationActionListener listener;
    private List<LogEntry> items; // copied from the list passed in
    /**
     * Keys are the row positions of checked rows, and a key is present only while its row is
     * checked.
     */
    private SparseBooleanArray checkedPositions;
    private boolean selectionMode;
    /**
     * The three formats show more or less of the date depending on how close the entry is to
     * today, and all of them use the default locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
    /**
     * Position of the row whose context menu was opened or is to be reopened; -1 means none.
     */
    private int contextMenuPosition = -1;

    NotificationLogAdapter(Context context, NotificationActionListener listener, List<LogEntry> items) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>(items);
        this.checkedPositions = new SparseBooleanArray();
    }

    /**
     * A new entry goes to the top, so in selection mode each checked position moves down by one
     * and stays on the same entry. For example, checked rows 0 and 3 become 1 and 4.
     */
    void addNotification(LogEntry entry) {
        items.add(0, entry);
        if (selectionMode) {
            SparseBooleanArray adjustedCheckedPositions = new SparseBooleanArray(checkedPositions.size());
            for (int i = 0; i < checkedPositions.size(); i++) {
                int position = checkedPositions.keyAt(i);
                if (checkedPositions.get(position)) {
                    adjustedCheckedPositions.put(++position, true);
                }
            }
            checkedPositions = adjustedCheckedPositions;
        }
        notifyItemInserted(0);
    }

    void removeNotification(LogEntry entry) {
        // A result of -1, as for an entry that the context menu already removed locally, leaves
        // the list and the view untouched.
        int index = items.indexOf(entry);
        if (index != -1) { // check to see if this item is still in our list
            items.remove(entry);
            notifyItemRemoved(index);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNotification((NotificationLogViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NotificationLogViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false);

        return new NotificationLogViewHolder(view);
    }

    /**
     * The positions are added to any already checked, and then every row is rebound so its
     * checkbox shows them.
     */
    void restoreCheckedPositions(List<Integer> positions) {
        for (Integer position : positions) {
            checkedPositions.put(position, true);
        }
        notifyDataSetChanged();
    }

    void setSelectionMode(boolean selectionMode) {
        // if we are turning selection mode off and there are checked items, that means we wish to delete them
        if (!selectionMode && checkedPositions.size() > 0) {
            List<LogEntry> selectedItems = new ArrayList<>(checkedPositions.size());
            // Only positions that are still checked are collected, each looked up in the current
            // list, and they go to the listener in a single call; this list itself is not changed
            // here.
            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i)) {
                    selectedItems.add(items.get(checkedPositions.keyAt(i)));
                }
            }
            listener.onItemsDeleted(selectedItems);
        }
        // Every row is rebound so its checkbox is shown or hidden; the new mode is stored straight
        // after, before the rebinds run on the next layout pass.
        this.notifyDataSetChanged();
        this.selectionMode = selectionMode;
    }

    /**
     * Clearing first means setSelectionMode finds no checked rows and deletes nothing.
     */
    void clearSelection() {
        checkedPositions.clear();
        setSelectionMode(false);
    }

    public void bindNotification(final NotificationLogViewHolder holder, final int position) {
        // The checkbox state comes from checkedPositions and not from the recycled view, since a
        // holder may have shown another row before. Because onChecked only adds on true and only
        // removes on false, the listener fired by these setChecked calls agrees with
        // checkedPositions.
        if (selectionMode) {
            holder.mCheck.setVisibility(View.VISIBLE);
            if (checkedPositions.get(position)) {
                holder.mCheck.setChecked(true);
            } else {
                holder.mCheck.setChecked(false);
            }
        } else {
            holder.mCheck.setVisibility(View.GONE);
            holder.mCheck.setChecked(false);
        }
        LogEntry note = items.get(position);
        // Unread entries show sender, preview and date in bold, and read ones use the normal
        // style.
        if (!note.isRead) {
            holder.mSender.setTypeface(null, Typeface.BOLD);
            holder.mPreview.setTypeface(null, Typeface.BOLD);
            holder.mDate.setTypeface(null, Typeface.BOLD);
        } else {
            holder.mSender.setTypeface(null, Typeface.NORMAL);
            holder.mPreview.setTypeface(null, Typeface.NORMAL);
            holder.mDate.setTypeface(null, Typeface.NORMAL);
        }
        Drawable icon;
        // Type 4 entries show their text and an icon that depends on whether they are read; any
        // other type shows the fixed notification_missed_call text and icon.
        if (note.type == 4) {
            holder.mPreview.setText(note.text);
            icon = AppCompatResources.getDrawable(context, note.isRead ? R.drawable.ic_read_message : R.drawable.ic_unread_message);
        } else {
            holder.mPreview.setText(R.string.notification_missed_call);
            icon = AppCompatResources.getDrawable(context, R.drawable.ic_missed_call);
        }
        // note.date is taken as milliseconds since the epoch.
        Date date = new Date(note.date);
        holder.mIcon.setImageDrawable(icon);
        holder.mSender.setText(note.caller);
        Calendar today = Calendar.getInstance();
        Calendar noteDisplay = Calendar.getInstance();
        noteDisplay.setTime(date);
        // If the year and the day of the year match today, only the time is shown, inside the
        // notification_date string. Another day of the current year shows day, month and time, and
        // any other year shows day, month and a two-digit year.
        if (noteDisplay.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && noteDisplay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            holder.mDate.setText(
                    String.format(
                            context.getString(R.string.notification_date),
                            timeFormat.format(date)
                    )
            );
        } else if (noteDisplay.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            holder.mDate.setText(dateTimeFormat.format(date));
        } else {
            holder.mDate.setText(dateFormat.format(date));
        }
        // The menu can be shown only once the row is attached and laid out, so a one-shot layout
        // listener opens it. The listener removes itself first so that later layouts do not reopen
        // the menu.
        if (position == contextMenuPosition) {
            holder.mRoot.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                holder.mRoot.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                holder.mRoot.showContextMenu();
                            }
                        });
        }
    }

    /**
     * Only the keys are returned because every stored value is true, and they come out in
     * ascending order because SparseBooleanArray keeps its keys sorted.
     */
    ArrayList<Integer> getCheckedPositions() {
        ArrayList<Integer> positions = new ArrayList<>(checkedPositions.size());
        for (int i = 0; i < checkedPositions.size(); i++) {
            positions.add(checkedPositions.keyAt(i));
        }
        return positions;
    }

    int getContextMenuPosition() {
        return contextMenuPosition;
    }

    /**
     * Rebinding the row makes bindNotification register the listener that opens its menu.
     */
    void setContextMenuPosition(int pos) {
        contextMenuPosition = pos;
        notifyItemChanged(pos);
    }

    private void clearContextMenuPosition() {
        contextMenuPosition = -1;
    }

    /**
     * Clearing the position only affects later binds; a menu that is already shown stays open.
     */
    void resetContextMenuIfShown() {
        if (contextMenuPosition != -1) {
            clearContextMenuPosition();
        }
    }

    /**
     * The click, checkbox and menu handlers use getAdapterPosition, so they act on the row's
     * current position even after an entry has been inserted above it.
     */
    class NotificationLogViewHolder
            extends RecyclerView.ViewHolder
            implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {

        @BindView(R.id.notification_root)
        ViewGroup mRoot;
        @BindView(R.id.notification_check)
        CheckBox mCheck;
        @BindView(R.id.notification_icon)
        ImageView mIcon;
        @BindView(R.id.notification_sender)
        TextView mSender;
        @BindView(R.id.notification_preview)
        TextView mPreview;
        @BindView(R.id.notification_date)
        TextView mDate;

        NotificationLogViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            mRoot.setOnCreateContextMenuListener(this);
        }

        @OnClick(R.id.notification_root)
        void onNotificationClicked() {
            // In selection mode a click toggles the row's check and reports the new count. The
            // setChecked call also fires onChecked, which finds checkedPositions already matching.
            int position = getAdapterPosition();
            if (selectionMode) {
                if (checkedPositions.get(position)) {
                    checkedPositions.delete(position);
                    mCheck.setChecked(false);
                } else {
                    checkedPositions.put(position, true);
                    mCheck.setChecked(true);
                }
                listener.onSelectionCountChanged(checkedPositions.size());
            } else {
                // The entry is shared with the repository, so onItemOpened marks it there while it
                // is still unread. It is then marked read here so the row rebinds without bold text.
                LogEntry note = items.get(position);
                listener.onItemOpened(note.text, position, note.type == 4);
                note.isRead = true;
                NotificationLogAdapter.this.notifyItemChanged(position);
            }
        }

        @OnCheckedChanged(R.id.notification_check)
        void onChecked(boolean checked) {
            // Checking a row records its position and unchecking it removes the position; either
            // way the new count is reported.
            int position = getAdapterPosition();
            if (checkedPositions.get(position)) {
                if (checked) {
                    checkedPositions.put(position, true);
                } else {
                    checkedPositions.delete(position);
                }
            } else if (checked) {
                checkedPositions.put(position, true);
            }
            listener.onSelectionCountChanged(checkedPositions.size());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // No context menu is offered in selection mode. The position is recorded so the
            // activity can save it and the menu can be reopened after the activity is recreated.
            if (!selectionMode) {
                contextMenuPosition = getAdapterPosition();
                MenuItem deleteItem = menu.add(R.string.context_menu_delete);
                deleteItem.setOnMenuItemClickListener(this);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The row is removed locally before the listener is told, so if onEntryRemoved later
            // arrives for this entry, removeNotification finds it missing and skips it.
            int position = getAdapterPosition();
            List<LogEntry> remove = new ArrayList<>(1);
            remove.add(items.get(position));
            items.remove(position);
            NotificationLogAdapter.this.notifyItemRemoved(position);
            listener.onItemsDeleted(remove);
            clearContextMenuPosition();
            return true;
        }
    }

    /**
     * The activity implements these callbacks for opening an entry, deleting entries and changes
     * to the selection count.
     */
    interface NotificationActionListener {
        void onItemOpened(String content, int position, boolean hasContent);

        void onItemsDeleted(List<LogEntry> items);

        void onSelectionCountChanged(int selectedCount);
    }
}
