/*
 * Shows stored tracking sessions as a cursor-backed list, with a popup menu on each row and a
 * multi-select mode for batch backup, delete, merge and split. Each bind turns the current cursor
 * row into a HistoryEntryData, fills the holder, and then sets the popup button, activated state,
 * icon flip and click handlers. Selection is tracked in two SparseBooleanArrays keyed by adapter
 * position, plus the static currentSelectedIndex; together they decide which icons flip on the
 * next bind. Single-row delete, batch delete and the popup split end in notifyDatabaseChanged,
 * which reruns the constructor's query and swaps in the new cursor. onResume opens the data source
 * for reading and onDestroy closes it.
 */
package com.taltanex.sportler.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.HistoryActivity;
import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.State;
import com.taltanex.sportler.TabActivity;
import com.taltanex.sportler.backup.BackupRestoreIntentService;
import com.taltanex.sportler.backup.BackupRestoreResultReceiverForActivity;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.managers.SnowActivityManager;
import com.taltanex.sportler.managers.persisting.SQLiteLoggingDataSource;
import com.taltanex.sportler.shared.busmessages.ui.DatabaseChangedMessage;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iDatabaseRecyclerViewAdapter;
import com.taltanex.sportler.shared.interfaces.iLifecycleRecyclerViewAdapter;
import com.taltanex.sportler.view.HistoryEntryHolder;
import com.taltanex.sportler.view.animator.FlipAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class HistoryRecyclerViewAdapter extends CursorRecyclerAdapter<HistoryEntryHolder> implements iLifecycleRecyclerViewAdapter, iDatabaseRecyclerViewAdapter {

    private static final String TAG = "HistoryRecyclerViewAdapter";

    /**
     * Filter passed to getSelectCursor both in the constructor and in every requery, so a
     * refreshed list keeps the same selection criteria.
     */
    private final String whereClause;
    private final int layoutId;
    private final SQLiteLoggingDataSource dataSource;

    private final HistoryAdapterListener listener;

    /**
     * Positions currently selected in multi-select mode. Keys are adapter positions, so they refer
     * to rows of the current cursor.
     */
    private final SparseBooleanArray selectedIndexes;
    /**
     * Positions whose icon was flipped to its back side. Unlike selectedIndexes it survives
     * clearSelections, so the following rebind can flip exactly those icons back.
     */
    private final SparseBooleanArray animationItemsIndex;
    /**
     * Set by clearSelections and cleared by resetAnimationIndex. While it is true, binding an
     * unselected row listed in animationItemsIndex replays the reverse flip.
     */
    private boolean reverseAllAnimations = false;

    /**
     * Position that was just toggled, or -1. It is static, so every instance of this adapter
     * shares it. The next bind of that position plays the flip and then resets it to -1, so the
     * animation runs once rather than on every later rebind.
     */
    private static int currentSelectedIndex = -1;

    //region [LIFECYCLE]

    public HistoryRecyclerViewAdapter(int layout, SQLiteLoggingDataSource dataSource, String whereClause, HistoryAdapterListener listener) {
        // Same query arguments as notifyDatabaseChanged, so the first list and each requery use
        // the same filter and the same timestampstart argument.
        super(dataSource.getSelectCursor(whereClause, "timestampstart"));
        this.whereClause = whereClause;
        this.layoutId = layout;
        this.dataSource = dataSource;

        this.listener = listener;

        selectedIndexes = new SparseBooleanArray();
        animationItemsIndex = new SparseBooleanArray();
    }

    public interface HistoryAdapterListener {
        void onHistoryClicked(int index);

        void onHistoryLongClicked(int index);
    }

    @Override
    public void onResume() {
        // Opens the data source for reading each time the host resumes. onPause leaves it open;
        // only onDestroy closes it.
        this.dataSource.openRead();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        this.dataSource.close();
    }


    @Override
    public void onViewRecycled(HistoryEntryHolder viewHolder) {

    }
    //endregion

    //region [RecyclerView.Adapter implementation]

    @Override
    public HistoryEntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View historyEntryView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new HistoryEntryHolder(historyEntryView);
    }

    /**
     * Reads the row the cursor is on, upgrades its metadata and then refills the holder. The popup
     * button, activated state, icon and click handlers are set again on every bind, because a
     * recycled holder still carries the previous row's state.
     */
    @Override
    public void onBindViewHolder(final HistoryEntryHolder viewHolder, final int position, Cursor cursor) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element


        HistoryEntryData historyEntryData = dataSource.cursorToEntry(cursor);

        // TO handle upgrade from previous app versions where metadata is not contained in the database. We need to retrieve
        // it from the files at this point.
        dataSource.doUpgrade(viewHolder.historyEntryView.getContext(), historyEntryData);

        viewHolder.fillOutView(historyEntryData);

        addPopupMenuButton(viewHolder);

        // change the row state to activated
        boolean isSelected = selectedIndexes.get(position, false);
        // Activated mirrors the multi-select state; for example, selectedIndexes {2} makes only
        // the row at position 2 activated.
        viewHolder.itemView.setActivated(isSelected);

        applyIconAnimation(viewHolder, position);

        applyClickEvents(viewHolder, position);
    }


    /**
     * While the history action mode is on, the button is INVISIBLE, which keeps its layout space
     * so the card does not shift. Otherwise it is shown and opens this row's popup menu.
     */
    private void addPopupMenuButton(final HistoryEntryHolder viewHolder) {
        ImageView popupMenuView = viewHolder.historyEntryView.findViewById(R.id.popup_menu_btn);

        if (State.HistoryActionModeEnabled.get()) {
            // If the action mode is enabled we want to hide the popup menu
            popupMenuView.setVisibility(View.INVISIBLE);
        }
        else {
            // make sure to let the menu click be active and show the menu when clicking it
            popupMenuView.setVisibility(View.VISIBLE);
            popupMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showPopupMenu(view, viewHolder);
                }
            });
        }
    }

    /**
     * Builds a non-cancelable dialog whose body is the given layout. The caller shows it and must
     * dismiss it, because back presses and outside taps do not.
     */
    private AlertDialog spinnerDialog(Context context, int resourceId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setView(resourceId);
        return dialog.create();
    }

    /**
     * Builds the row menu from the entry's state: backup is always present, split only for merged
     * entries, and delete only when the comment matches neither tracking-session string resource.
     * Every item is disabled while a backup or restore is running.
     */
    private void showPopupMenu(final View view, final HistoryEntryHolder viewHolder) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);

        popup.getMenu().add(view.getResources().getString(R.string.history_card_popup_menu_backup)).setIcon(R.drawable.ic_backup_black_24dp).setEnabled(!State.BackupRestoreProcessIsRunning.get())
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        backupTrackToFile(viewHolder, view);
                        SportlerApplication.firebaseAnalytics.logEvent("backup_single_run", null);
                        return true;
                    }
                });

        boolean isMerged = viewHolder.historyEntryData.getIsMerged();

        if (isMerged) {
            popup.getMenu().add(view.getResources().getString(R.string.history_card_popup_menu_split)).setIcon(R.drawable.ic_split_black_24dp).setEnabled(!State.BackupRestoreProcessIsRunning.get())
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(viewHolder.historyEntryView.getContext());
                            builder.setCancelable(false);

                            builder.setTitle(R.string.history_split_dialog_header_single_title);

                            builder.setMessage(R.string.history_split_dialog_header_single_message);

                            builder.setPositiveButton(R.string.history_split_dialog_positive_button_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Context context = viewHolder.historyEntryView.getContext();
                                    Long sessionId = viewHolder.historyEntryData.getSessionId();

                                    // The spinner is shown before the task starts and is dismissed
                                    // in onPostExecute, so this non-cancelable dialog blocks the
                                    // list while the split runs in the background.
                                    AlertDialog spinnerDialog = spinnerDialog(context, R.layout.progress_split);
                                    dialog.dismiss();
                                    spinnerDialog.show();

                                    SplitAsyncTask task = new SplitAsyncTask(context, sessionId, spinnerDialog);
                                    // Set before execute so that onPostExecute can requery this
                                    // adapter. If it were left null, the split would finish
                                    // without the list refreshing.
                                    task.adapterWeakReference = new WeakReference<>(HistoryRecyclerViewAdapter.this);
                                    task.execute();
                                }
                            });
                            builder.setNegativeButton(R.string.history_split_dialog_negative_button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // We don't do anything here but close the dialog
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                            return true;
                        }
                    });
        }

        String comment = viewHolder.historyEntryData.getComment();
        // True when the comment is null or differs from both the in-progress and the created
        // tracking-session strings. Rows carrying either string get no delete entry.
        boolean isUserTrackingSession = !(comment != null && (
                comment.equals(viewHolder.itemView.getContext().getResources().getString(R.string.database_tracking_session_in_progress))
                        || comment.equals(viewHolder.itemView.getContext().getResources().getString(R.string.database_tracking_session_created))));

        if (isUserTrackingSession) {
            popup.getMenu().add(view.getResources().getString(R.string.history_card_popup_menu_delete)).setIcon(R.drawable.ic_trashcan_black_24dp).setEnabled(!State.BackupRestoreProcessIsRunning.get())
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            showDeleteDialog(view, viewHolder);
                            return true;
                        }
                    });
        }

        popup.show();
    }

    /**
     * Asks for confirmation before deleting. Only the positive button touches the database.
     */
    private void showDeleteDialog(View view, final HistoryEntryHolder viewHolder) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
        builder.setCancelable(false);

        builder.setTitle(R.string.history_delete_dialog_header_single_title);

        builder.setPositiveButton(R.string.history_delete_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the delete the cursor is queried again, so the row disappears from the
                // list. The message lets the list show its empty view once the last row is gone.
                dataSource.deleteEntry(viewHolder.historyEntryData);
                notifyDatabaseChanged();
                SportlerApplication.bus.post(new DatabaseChangedMessage());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.history_delete_dialog_negative_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We don't do anything here but close the dialog
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Backs up one session. If no TabActivity can be found from the view, the request is dropped
     * silently. Results are posted on the activity's main looper and handed to the activity as the
     * receiver.
     */
    private void backupTrackToFile(HistoryEntryHolder viewHolder, final View view) {
        long trackIndex = viewHolder.historyEntryData.getSessionId();
        TabActivity tabActivity = getTabActivity(view);
        if (tabActivity == null) return;
        BackupRestoreResultReceiverForActivity resultReceiver = new BackupRestoreResultReceiverForActivity(new Handler(tabActivity.getMainLooper()));
        resultReceiver.setReceiver(tabActivity);

        BackupRestoreIntentService.startActionBackupRun(view.getContext().getApplicationContext(), trackIndex, resultReceiver);
    }

    /**
     * Processes the stored data of a track to find completed runs and shows the result in a dialog
     */
    private void analyseRuns(HistoryEntryHolder viewHolder, final View view) {
        final String NEWLINE = System.getProperty("line.separator");

        // Loads the session's stored tracking data asynchronously. On success the samples go
        // through SnowActivityManager.processHistoricData and the built text is shown; on failure
        // a fixed error dialog appears instead.
        PersistingManager.getInstance().loadTrackingData(viewHolder.historyEntryView.getContext(), viewHolder.historyEntryData.getSessionId(), new iDataCallback<LoggingData>() {
            @Override
            public void onDataReady(LoggingData loggingData) {

                StringBuilder stringBuilder = new StringBuilder("Runs:" + NEWLINE);
                Collection<SnowActivityCompletedMessage> snowActivityCompletedMessages = SnowActivityManager.processHistoricData(loggingData.getData(true));

                boolean hasFoundRuns = snowActivityCompletedMessages.size() > 0;
                for (SnowActivityCompletedMessage message : snowActivityCompletedMessages) {
                    Calendar calendarStartTime = Calendar.getInstance();
                    calendarStartTime.setTimeInMillis(message.startTime);
                    String startTimeValue = DateFormat.getTimeFormat(view.getContext()).format(calendarStartTime.getTime());


                }
                // With no runs, the message reads "Runs:" followed by a line saying that none were
                // found.
                if (!hasFoundRuns) {
                    stringBuilder.append("- No completed runs found");
                }

                showRunsFoundDialog(view, stringBuilder.toString());

            }

            @Override
            public void onFailed(String errorMessage) {
                showRunsErrorDialog(view);
            }
        });
    }

    /**
     * Non-cancelable, so the user has to press Okay to leave it.
     */
    private void showRunsErrorDialog(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
        builder.setCancelable(false);
        String message = "Unable to load and process historic data";
        builder.setMessage(message);

        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We don't do anything here but close the dialog
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Shows the given text in a non-cancelable dialog that only the Okay button closes.
     */
    private void showRunsFoundDialog(View view, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
        builder.setCancelable(false);
        builder.setMessage(message);

        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // We don't do anything here but close the dialog
                dialog.dismiss();
            }
        });

        builder.show();
    }

    //endregion

    //region [SPORTLER ACTION TABLE]

    public void backupSelectedEntries(TabActivity tabActivity) {
        // Positions are turned into track ids through getItemId. With exactly one id the
        // single-run backup action starts; otherwise the multi-run action starts, and it also
        // receives an empty array when nothing is selected.
        List<Integer> selectedIndexes = getSelectedIndexes();
        long[] trackIndexes = new long[selectedIndexes.size()];
        for (int i = 0; i < selectedIndexes.size(); i++) {
            trackIndexes[i] = getItemId(selectedIndexes.get(i));
        }

        BackupRestoreResultReceiverForActivity resultReceiver = new BackupRestoreResultReceiverForActivity(new Handler(tabActivity.getMainLooper()));
        resultReceiver.setReceiver(tabActivity);

        if (trackIndexes.length == 1) {
            BackupRestoreIntentService.startActionBackupRun(tabActivity.getApplicationContext(), trackIndexes[0], resultReceiver);
        }
        else {
            BackupRestoreIntentService.startActionBackupRuns(tabActivity.getApplicationContext(), trackIndexes, resultReceiver);
        }
    }

    public void deleteSelectedEntries(Context context) {
        // Ids are collected before any delete, so every position still refers to the cursor it was
        // selected from. The list is requeried once, after the last delete.
        List<Long> sessionIds = new ArrayList<>();
        for (Integer index : getSelectedIndexes()) {
            sessionIds.add(getItemId(index));
        }

        for (long sessionId : sessionIds) {
            PersistingManager.getInstance().deleteHistoryEntry(context, sessionId);
        }
        notifyDatabaseChanged();
    }

    public void mergeSelectedEntries(Context context) {
        // Hands the selected session ids to the persisting manager. Unlike deleteSelectedEntries,
        // it does not requery here.
        List<Integer> selectedIndexes = getSelectedIndexes();

        List<Long> sessionIds = new ArrayList<>();
        for (Integer index : selectedIndexes) {
            sessionIds.add(getItemId(index));
        }

        // This runs off the UI thread, so the list is requeried on it when the action mode ends.
        PersistingManager.getInstance().mergeTrackingSessions(context, sessionIds);
    }

    public void splitSelectedEntries(Context context) {
        // Passes the selected ids to the persisting manager without requerying the list. The
        // single-row split from the popup goes through SplitAsyncTask instead.
        List<Integer> selectedIndexes = getSelectedIndexes();

        List<Long> sessionIds = new ArrayList<>();
        for (Integer index : selectedIndexes) {
            sessionIds.add(getItemId(index));
        }

        PersistingManager.getInstance().splitTrackingSessions(context, sessionIds);
    }

    //endregion

    //region [SNOW DATABASE IMPLEMENTATION]

    @Override
    public void notifyDatabaseChanged() {
        // Reruns the constructor's query and swaps the cursor in. A RuntimeException is recorded
        // in Crashlytics instead of crashing; if the query itself throws, changeCursor is never
        // reached and the old rows stay on screen.
        try {
            changeCursor(dataSource.getSelectCursor(whereClause, "timestampstart"));
        }
        catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    //endregion

    //region [Selection and animation support]

    private static TabActivity getTabActivity(final View view) {
        // First tries the context of the content root. findViewById returns null when the view has
        // no such descendant, and the resulting NullPointerException sends control to the fallback
        // below.
        try {
            return (TabActivity) view.findViewById(android.R.id.content).getContext();
        }
        catch (NullPointerException nullPointerException) {
            // Fall back to walking the context chain to find the activity
        }
        // Unwraps ContextWrapper layers until it reaches the first Activity, such as a themed
        // wrapper around the activity. Returns null when the chain ends without one.
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (TabActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Toggles the selection. Sets positioned as selected if it is not selected
     * and vise versa
     */
    public void toggleSelection(int pos) {
        // Recording the position makes the next bind of this row play the flip exactly once.
        currentSelectedIndex = pos;

        // Deselecting removes the position from both arrays, so a later clearSelections will not
        // flip it again. Selecting adds it to both.
        if (selectedIndexes.get(pos, false)) {
            selectedIndexes.delete(pos);
            animationItemsIndex.delete(pos);
        }
        else {
            selectedIndexes.put(pos, true);
            animationItemsIndex.put(pos, true);
        }
        // Rebinds only this row, which runs applyIconAnimation for it.
        notifyItemChanged(pos);
    }


    public boolean isSelected(int pos) {
        return selectedIndexes.get(pos, false);
    }

    /**
     * Sets the animation so it is animated backwards and clear all the
     * selections at the same time
     */
    public void clearSelections() {
        // animationItemsIndex is kept, so the full rebind from notifyDataSetChanged flips back
        // exactly the rows that were selected. For example, a selection of {2, 5} gives reverse
        // flips on rows 2 and 5 only.
        reverseAllAnimations = true;
        selectedIndexes.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIndexes.size();
    }

    /**
     * Retrieves the selected indexes
     *
     * @return List of items of the indexes
     */
    private List<Integer> getSelectedIndexes() {
        // SparseBooleanArray keeps its keys sorted, so positions come out ascending; selecting 5
        // and then 2 yields [2, 5]. Only true entries exist, because deselection deletes the key.
        List<Integer> indexes = new ArrayList<>(selectedIndexes.size());
        for (int i = 0; i < selectedIndexes.size(); i++) {
            indexes.add(selectedIndexes.keyAt(i));
        }
        return indexes;
    }

    private void resetCurrentIndex() {
        currentSelectedIndex = -1;
    }

    /**
     * Clears any Y rotation a previous flip left on this icon view, which may be a recycled one.
     */
    private void resetIconYAxis(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    /**
     * Ends the reverse-flip phase. Until it is called, every rebind of an unselected row listed in
     * animationItemsIndex replays the flip.
     */
    public void resetAnimationIndex() {
        reverseAllAnimations = false;
        animationItemsIndex.clear();
    }

    /**
     * The handlers capture the position from this bind. With any row selected, a tap goes to the
     * listener. Otherwise updateUnknownLocationSynchronous runs first, blocking the tap, and the
     * entry is then passed to HistoryActivity under the DATAKEY extra.
     */
    private void applyClickEvents(final HistoryEntryHolder holder, final int position) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIndexes.size() > 0) {
                    listener.onHistoryClicked(position);
                }
                else {
                    Context context = holder.historyEntryView.getContext();
                    Intent intent = new Intent(context, HistoryActivity.class);

                    PersistingManager.getInstance().updateUnknownLocationSynchronous(context, holder.historyEntryData, true);
                    intent.putExtra("DATAKEY", holder.historyEntryData);
                    context.startActivity(intent);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press always reports to the listener and gives haptic feedback. Returning
                // true keeps a normal click from following.
                listener.onHistoryLongClicked(position);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
        });
    }

    private void applyIconAnimation(HistoryEntryHolder holder, int position) {

        Context context = holder.historyEntryView.getContext();

        // Selected rows show the back icon at full alpha. The flip plays only for the row that was
        // just toggled.
        if (selectedIndexes.get(position, false)) {
            holder.iconFront.setVisibility(View.GONE);
            resetIconYAxis(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            if (currentSelectedIndex == position) {
                FlipAnimator.flipView(context, holder.iconBack, holder.iconFront, true);
                resetCurrentIndex();
            }
        }
        else {
            holder.iconBack.setVisibility(View.GONE);
            resetIconYAxis(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            // Unselected rows show the front icon. The reverse flip plays either after
            // clearSelections, for a row that had been selected, or for the row that was just
            // deselected.
            if ((reverseAllAnimations && animationItemsIndex.get(position, false)) || currentSelectedIndex == position) {
                FlipAnimator.flipView(context, holder.iconBack, holder.iconFront, false);
                resetCurrentIndex();
            }
        }
    }

    //endregion


    private static class SplitAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Context, spinner and adapter are held weakly so the background split does not keep them
         * alive. Each one is null-checked before use, and the split is skipped when the context is
         * already gone.
         */
        private final WeakReference<Context> contextWeakReference;
        private final WeakReference<AlertDialog> spinnerWeakReference;
        private WeakReference<HistoryRecyclerViewAdapter> adapterWeakReference;
        private long sessionId;

        SplitAsyncTask(Context context, long sessionId, AlertDialog spinnerDialog) {
            this.contextWeakReference = new WeakReference<>(context);
            this.spinnerWeakReference = new WeakReference<>(spinnerDialog);
            this.sessionId = sessionId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextWeakReference.get();
            if (context != null) {
                List<Long> sessionIds = new ArrayList<>();
                sessionIds.add(sessionId);
                PersistingManager.getInstance().splitTrackingSessions(context, sessionIds);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread once the split is done: it dismisses the spinner and requeries
            // the adapter, if each still exists.
            AlertDialog spinnerDialog = spinnerWeakReference.get();
            if (spinnerDialog != null) spinnerDialog.dismiss();
            HistoryRecyclerViewAdapter adapter = adapterWeakReference != null ? adapterWeakReference.get() : null;
            if (adapter != null) adapter.notifyDatabaseChanged();
        }
    }
}
