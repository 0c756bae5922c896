/*
 * Shows finished tracking sessions in a bottom-anchored list, backed by a database source the
 * adapter keeps open while the view exists. The list is requeried on resume, when the page becomes
 * visible, and on bus messages that arrive while the page is both visible and resumed. A long
 * click starts an action mode for multi-selection, and toggleSelection keeps the menu's merge and
 * split items in step with the selection. Delete and backup run on the UI thread, while merge and
 * split run in background tasks behind a non-cancelable progress dialog. Ending the action mode
 * clears the selection, the merged counter and the shared HistoryActionModeEnabled flag, then
 * requeries the list.
 */
package com.taltanex.sportler.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;
import com.taltanex.sportler.R;
import com.taltanex.sportler.State;
import com.taltanex.sportler.TabActivity;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.managers.persisting.SQLiteLoggingDataSource;
import com.taltanex.sportler.shared.busmessages.ui.DatabaseChangedMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.view.HistoryItemDividerDecoration;
import com.taltanex.sportler.view.adapters.HistoryRecyclerViewAdapter;

import java.lang.ref.WeakReference;

public class HistoryFragment extends BaseFragment implements HistoryRecyclerViewAdapter.HistoryAdapterListener
{
    private static final String TAG = "HistoryFragment";

    private RecyclerView historyList;
    private ConstraintLayout historyEmptyLayout;
    private HistoryRecyclerViewAdapter recycleViewAdapter;

    // Tracks whether this fragment is currently visible to the user
    private boolean fragmentIsVisibleToUser = false;
    private static boolean doDetachAttach = false;

    // Action mode fields
    private ActionModeCallback actionModeCallback;
    /**
     * Non-null only while the selection action mode is active; it is set by enableActionMode and
     * cleared in onDestroyActionMode.
     */
    private ActionMode actionMode;
    /**
     * Number of currently selected entries that are merged tracks; the split action is shown only
     * while it is above zero.
     */
    private int selectedMergedTrackCount = 0;

    /**
     * Kept as a field so scrollListToTop can scroll the same manager the list uses.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Factory method
     */
    public static HistoryFragment newInstance()
    {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stick the list to the end, not the start
        layoutManager = new LinearLayoutManager(getActivity());
        // With reverse layout, adapter position 0 is drawn at the bottom, so the highest position
        // appears at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        // Inflate the view
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.fragment_history_list, container, false);

        // Initialise EmptyView
        historyEmptyLayout = view.findViewById(R.id.empty_layout);

        // Initialise list
        historyList = view.findViewById(R.id.history_list);
        // Tells the RecyclerView that adapter content changes do not alter its own size, so it can
        // skip a full relayout on each change.
        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(layoutManager);

        // Add list divider
        int horizontalDividerHeight = getResources().getDimensionPixelSize(R.dimen.history_list_divider);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        historyList.addItemDecoration(new HistoryItemDividerDecoration(horizontalDividerHeight, bottomMargin));

        // Get the selection we need to retrieve all tracking session history data
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(getContext());
        // The source is opened here and handed to the adapter, which reads from it for as long as
        // the view exists.
        dataSource.openRead();
        // Matches rows with no comment or a comment other than the two localized marker strings,
        // so sessions still being created or in progress are left out.
        String selection = "comment IS NULL OR comment NOT IN ('" + getString(R.string.database_tracking_session_created) + "', '" + getString(R.string.database_tracking_session_in_progress) + "')";

        // Initialise list adapter
        recycleViewAdapter = new HistoryRecyclerViewAdapter(R.layout.history_list_card_item, dataSource, selection, HistoryFragment.this);
        historyList.setAdapter(recycleViewAdapter);

        // Initialise action mode callback
        actionModeCallback = new ActionModeCallback();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The adapter only exists after onCreateView has run.
        if (recycleViewAdapter != null)
        {
            recycleViewAdapter.onResume();
        }

        // Refresh the list in case the data changed while paused
        updateList();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (recycleViewAdapter != null)
        {
            recycleViewAdapter.onPause();
        }
    }

    @Override
    public void onDestroyView()
    {
        // The adapter's data source was opened with the view, so it is closed when the view goes
        if (recycleViewAdapter != null)
        {
            recycleViewAdapter.onDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may call this before onCreateView has run; updateList's null check covers that
        // case.
        if (isVisibleToUser)
        {
            // If fragment is on screen and visible refresh the list
            fragmentIsVisibleToUser = true;
            updateList();
        }
        else
        {
            // Set flag
            fragmentIsVisibleToUser = false;
        }
    }

    /**
     * Delivered only between onStart and onStop, because BaseFragment registers and unregisters
     * there.
     */
    @Subscribe
    public void getMessage(DatabaseChangedMessage message)
    {
        // Only refresh list if this fragment is visible to user
        if (fragmentIsVisibleToUser && isResumed())
        {
            // The message may be posted from a worker thread, so the list update is moved to the
            // UI thread.
            getActivity().runOnUiThread(this::updateList);
        }
    }

    /**
     * Asks the adapter to requery its source, then shows or hides the empty view based on the new
     * item count.
     */
    private void updateList()
    {
        if (recycleViewAdapter != null)
        {
            // The logged count is the one from before the requery.
            Log.d(TAG, "::updateList() " + recycleViewAdapter.getItemCount());
            recycleViewAdapter.notifyDatabaseChanged();
            handleEmptyView();
        }
    }

    private void handleEmptyView()
    {
        if (recycleViewAdapter.getItemCount() == 0)
        {
            historyEmptyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            historyEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scroll to the last adapter position, which the reversed layout shows at the top
     */
    public void scrollListToTop()
    {
        if (recycleViewAdapter != null && layoutManager != null)
        {
            // For example, with 10 items this scrolls to position 9, which the reversed layout
            // shows at the top.
            layoutManager.scrollToPosition(recycleViewAdapter.getItemCount() - 1);
        }
    }

    /**
     * A plain tap acts only while something is already selected, in which case it toggles the
     * tapped item; with no selection, a tap does nothing here.
     */
    @Override
    public void onHistoryClicked(int position)
    {
        // If a backup or restore process is running don't do anything
        if (State.BackupRestoreProcessIsRunning.get())
        {
            return;
        }

        if (recycleViewAdapter.getSelectedCount() > 0)
        {
            // Enable ActionMode
            enableActionMode(position);
        }
    }

    @Override
    public void onHistoryLongClicked(int position)
    {
        // If a backup or restore process is running don't do anything
        if (State.BackupRestoreProcessIsRunning.get())
        {
            return;
        }

        // Enable ActionMode
        enableActionMode(position);
    }

    /**
     * Repeated calls reuse the running action mode rather than starting a new one. The host
     * activity must be a TabActivity.
     */
    private void enableActionMode(int position)
    {
        if (actionMode == null)
        {
            actionMode = ((TabActivity)this.getActivity()).startSupportActionMode(actionModeCallback);
        }

        // Set flag to stop unnecessary processing in refreshes of the list
        State.HistoryActionModeEnabled.set(true);

        // Refresh the list so items switch into selection mode
        historyList.post(() -> recycleViewAdapter.notifyDataSetChanged());

        // Toggle selection
        toggleSelection(position);
    }

    /**
     * Flips one item's selection, then updates the title, the merged counter and menu visibility.
     * For example, selecting merged A and then plain B gives count 2 and a merged count of 1, so
     * merge and split are both shown. Deselecting A then gives count 1 and a merged count of 0, so
     * both are hidden.
     */
    private void toggleSelection(int position)
    {
        recycleViewAdapter.toggleSelection(position);
        int count = recycleViewAdapter.getSelectedCount();

        if (count == 0)
        {
            // Ending the mode runs onDestroyActionMode, which resets the selection state.
            actionMode.finish();
        }
        else
        {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();

            // Determine how many selected items are merged tracks
            long id = recycleViewAdapter.getItemId(position);
            // Loads the entry synchronously on the UI thread just to read its merged flag.
            HistoryEntryData historicData = PersistingManager.getInstance().loadHistoricEntryDataSynchronous(getContext(), id);

            // Count how many merged selections have been made (in case user is disabling only some of several selected)
            if (recycleViewAdapter.isSelected(position))
            {
                if (historicData.getIsMerged())
                {
                    selectedMergedTrackCount++;
                }
            }
            else
            {
                if (historicData.getIsMerged())
                {
                    selectedMergedTrackCount--;
                }
            }

            // Merging needs at least two selected entries.
            actionMode.getMenu().findItem(R.id.action_merge).setVisible(count > 1);
        }

        if (actionMode != null)
        {
            // Once onDestroyActionMode has run, actionMode is null, and this step is skipped.
            actionMode.getMenu().findItem(R.id.action_split).setVisible(selectedMergedTrackCount > 0);
        }
    }

    /**
     * Static, holding only weak references, so a pending split does not keep the fragment or its
     * views alive. The split runs on a worker thread, and onPostExecute runs on the UI thread. If
     * the context or adapter has been collected, nothing is split, but the spinner and action mode
     * are still closed.
     */
    private static class SplitAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<Context> contextWeakReference;
        private final WeakReference<HistoryRecyclerViewAdapter> adapterWeakReference;
        private final WeakReference<AlertDialog> spinnerWeakReference;
        private final WeakReference<ActionMode> modeWeakReference;

        SplitAsyncTask(Context context, HistoryRecyclerViewAdapter adapter, AlertDialog spinner, ActionMode mode)
        {
            this.contextWeakReference = new WeakReference<>(context);
            this.adapterWeakReference = new WeakReference<>(adapter);
            this.spinnerWeakReference = new WeakReference<>(spinner);
            this.modeWeakReference = new WeakReference<>(mode);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Get the context
            Context context = this.contextWeakReference.get();

            // Get the adapter
            HistoryRecyclerViewAdapter recycleViewAdapter = this.adapterWeakReference.get();

            // Split the selected history entries
            if (context != null && recycleViewAdapter != null)
            {
                // Splitting all selected entries at once depends on the selection still being
                // intact, which holds because the action mode finishes only in onPostExecute.
                recycleViewAdapter.splitSelectedEntries(context);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Dismiss the progress dialog
            AlertDialog spinnerDialog = this.spinnerWeakReference.get();

            if (spinnerDialog != null)
            {
                spinnerDialog.dismiss();
            }

            // Kill the actionmode
            ActionMode actionMode = this.modeWeakReference.get();

            if (actionMode != null)
            {
                // Finishing the mode triggers onDestroyActionMode, which requeries the list so the
                // split entries appear.
                actionMode.finish();
            }
        }
    }

    /**
     * Same structure as SplitAsyncTask, but merges the selected entries instead.
     */
    private static class MergeAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<Context> contextWeakReference;
        private final WeakReference<HistoryRecyclerViewAdapter> adapterWeakReference;
        private final WeakReference<AlertDialog> spinnerWeakReference;
        private final WeakReference<ActionMode> modeWeakReference;

        MergeAsyncTask(Context context, HistoryRecyclerViewAdapter adapter, AlertDialog spinner, ActionMode mode)
        {
            this.contextWeakReference = new WeakReference<>(context);
            this.adapterWeakReference = new WeakReference<>(adapter);
            this.spinnerWeakReference = new WeakReference<>(spinner);
            this.modeWeakReference = new WeakReference<>(mode);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Get the context
            Context context = this.contextWeakReference.get();

            // Get the adapter
            HistoryRecyclerViewAdapter recycleViewAdapter = this.adapterWeakReference.get();

            // Merge the selected history entries
            if (context != null && recycleViewAdapter != null)
            {
                recycleViewAdapter.mergeSelectedEntries(context);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Dismiss the progress dialog
            AlertDialog spinnerDialog = this.spinnerWeakReference.get();

            if (spinnerDialog != null)
            {
                spinnerDialog.dismiss();
            }

            // Kill the actionmode
            ActionMode actionMode = this.modeWeakReference.get();

            if (actionMode != null)
            {
                actionMode.finish();
            }
        }
    }

    /**
     * Non-static, so it reads and resets the fragment's adapter, list and selection fields
     * directly.
     */
    private class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);

            // Set initial visibility of menu items
            menu.findItem(R.id.action_split).setVisible(false);

            return true;
        }

        /**
         * Builds a non-cancelable dialog whose content is the given layout resource, so it cannot
         * be dismissed while a task runs.
         */
        private AlertDialog spinnerDialog(int view)
        {
            AlertDialog.Builder spinnerDialogBuilder = new AlertDialog.Builder(getContext());

            spinnerDialogBuilder.setCancelable(false);
            spinnerDialogBuilder.setView(view);

            return spinnerDialogBuilder.create();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returns false because menu visibility is changed directly in toggleSelection, not
            // here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            // Returns true for a handled menu item and false for an unknown one.
            switch (item.getItemId())
            {
                case R.id.action_delete:
                    // Confirm dialog
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setCancelable(false);
                    // The title is plural when more than one entry is selected.
                    dialogBuilder.setTitle(recycleViewAdapter.getSelectedCount() > 1 ? R.string.history_delete_dialog_header_multiple_title : R.string.history_delete_dialog_header_single_title);
                    dialogBuilder.setPositiveButton(R.string.history_delete_dialog_positive_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Delete the selected history entries
                            recycleViewAdapter.deleteSelectedEntries(getContext());
                            // The empty view follows the refreshed count, as in updateList
                            handleEmptyView();

                            // Close the dialog
                            dialog.dismiss();

                            // Kill the actionmode
                            mode.finish();
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.history_delete_dialog_negative_button_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Close the dialog
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                    return true;

                case R.id.action_backup:
                    // Backup tracking session data
                    TabActivity tabActivity = (TabActivity)getActivity();
                    // The backup is started before the mode ends, because ending the mode clears
                    // the selection it reads.
                    recycleViewAdapter.backupSelectedEntries(tabActivity);

                    // Kill the actionmode
                    mode.finish();
                    return true;

                case R.id.action_merge:
                    // Confirm dialog
                    AlertDialog.Builder mergeDialogBuilder = new AlertDialog.Builder(getContext());
                    mergeDialogBuilder.setCancelable(false);
                    mergeDialogBuilder.setTitle(R.string.history_merge_dialog_header_multiple_title);
                    mergeDialogBuilder.setMessage(R.string.history_merge_dialog_header_multiple_message);
                    mergeDialogBuilder.setPositiveButton(R.string.history_merge_dialog_positive_button_confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Show progress dialog
                            final AlertDialog spinnerDialog = spinnerDialog(R.layout.progress_merge);

                            // Close the dialog
                            dialog.dismiss();

                            // Show progress
                            spinnerDialog.show();

                            // Merge the selected history entries
                            new MergeAsyncTask(getContext(), recycleViewAdapter, spinnerDialog, mode).execute();
                        }
                    });

                    mergeDialogBuilder.setNegativeButton(R.string.history_merge_dialog_negative_button_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Close the dialog
                            dialog.dismiss();
                        }
                    });

                    mergeDialogBuilder.show();
                    return true;

                case R.id.action_split:
                    // Confirm dialog
                    AlertDialog.Builder splitDialogBuilder = new AlertDialog.Builder(getContext());
                    splitDialogBuilder.setCancelable(false);
                    // One selection count drives both the title and the message, so they always
                    // agree.
                    final boolean hasMultipleSelection = recycleViewAdapter.getSelectedCount() > 1;
                    splitDialogBuilder.setTitle(hasMultipleSelection ? R.string.history_split_dialog_header_multiple_title : R.string.history_split_dialog_header_single_title);
                    splitDialogBuilder.setMessage(hasMultipleSelection ? R.string.history_split_dialog_header_multiple_message : R.string.history_split_dialog_header_single_message);
                    splitDialogBuilder.setPositiveButton(R.string.history_split_dialog_positive_button_confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Show progress dialog
                            final AlertDialog spinnerDialog = spinnerDialog(R.layout.progress_split);

                            // Close the dialog
                            dialog.dismiss();

                            // Show progress
                            spinnerDialog.show();

                            // Split the selected history entries
                            new SplitAsyncTask(getContext(), recycleViewAdapter, spinnerDialog, mode).execute();
                        }
                    });

                    splitDialogBuilder.setNegativeButton(R.string.history_split_dialog_negative_button_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Close the dialog
                            dialog.dismiss();
                        }
                    });

                    splitDialogBuilder.show();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Clear selections
            recycleViewAdapter.clearSelections();
            selectedMergedTrackCount = 0;
            actionMode = null;

            // Set flag to allow processing in list refreshes
            State.HistoryActionModeEnabled.set(false);

            // Requery the list so items leave selection mode and deletions, merges and splits are
            // shown
            historyList.post(() ->
            {
                // Runs after the current event; the animation index is reset before the requery so
                // the refreshed items start from a fresh index.
                recycleViewAdapter.resetAnimationIndex();
                recycleViewAdapter.notifyDatabaseChanged();
            });
        }
    }
}
