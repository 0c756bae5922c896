/*
 * Shows one recorded session in detail. onCreate reads a HistoryEntryData extra, fills the date
 * and time header and wires the buttons, then loads the tracking data through PersistingManager.
 * Only when that load succeeds are the cards added and filled and the bottom buttons made visible.
 * A successful return from the trim screen reloads the data and refills the same cards. The
 * activity also acts as the iBackupHandler for backups started from its menu: it draws a progress
 * card, while the shared State flags track whether a backup or restore is running.
 */
package com.taltanex.sportler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.backup.BackupRestoreIntentService;
import com.taltanex.sportler.backup.BackupRestoreResultReceiver;
import com.taltanex.sportler.backup.BackupRestoreResultReceiverForActivity;
import com.taltanex.sportler.fragments.cards.HistoryCardAltitude;
import com.taltanex.sportler.fragments.cards.HistoryCardDistance;
import com.taltanex.sportler.fragments.cards.HistoryCardMap;
import com.taltanex.sportler.fragments.cards.HistoryCardMiscellaneous;
import com.taltanex.sportler.fragments.cards.HistoryCardNotes;
import com.taltanex.sportler.fragments.cards.HistoryCardSnowActivities;
import com.taltanex.sportler.fragments.cards.HistoryCardSpeed;
import com.taltanex.sportler.fragments.cards.HistoryCardVertical;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.busmessages.ui.DatabaseChangedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryAltitudeData;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.HistoryEntrySpeedData;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.data.LoggingSummaryEntry;
import com.taltanex.sportler.shared.enums.BackupRestoreActionType;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iBackupHandler;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Implements iBackupHandler so a backup receiver can report start, progress, completion, cancel
 * and error to this screen; each callback changes views inside runOnUiThread.
 */
public class HistoryActivity extends AppCompatActivity implements iBackupHandler {
    /**
     * Intent extra key under which the caller passes the HistoryEntryData to show; when it is
     * missing, onCreate stops early.
     */
    public static final String EXTRADATA_ENTRY_DATA = "DATAKEY";
    /**
     * Request code for the trim screen; onActivityResult ignores results that carry any other
     * code.
     */
    public static final int REQUEST_CODE_TRIM_ACTIVITY = 100;
    static final String TAG = "HistoryActivity";

    /**
     * The card objects live as long as the activity. addCards inflates their views once, and every
     * later reload only resets and refills these same instances, which also receive the lifecycle
     * calls forwarded below.
     */
    private final HistoryCardNotes cardHistoryNotes = new HistoryCardNotes();
    private final HistoryCardSpeed cardHistorySpeed = new HistoryCardSpeed();
    private final HistoryCardAltitude cardHistoryAltitude = new HistoryCardAltitude();
    private final HistoryCardVertical cardHistoryVertical = new HistoryCardVertical();
    private final HistoryCardDistance cardHistoryDistance = new HistoryCardDistance();
    private final HistoryCardMiscellaneous cardHistoryMiscellaneous = new HistoryCardMiscellaneous();
    private final HistoryCardSnowActivities cardHistorySnowActivities = new HistoryCardSnowActivities();
    private final HistoryCardMap cardHistoryMap = new HistoryCardMap();

    /**
     * Statistics plus track data from the last fill; null until the first load finishes, and
     * returned as is by fetchLoggingSummaryEntry.
     */
    private LoggingSummaryEntry loggingSummaryEntry;
    /**
     * Built once by initBottomSheetMenuDialog and reused for every press of the menu button.
     */
    private BottomSheetDialog bottomSheetMenuDialog;

    private LinearLayout topCardContainer;
    /**
     * Progress card for a running backup or restore; the backup callbacks test whether it is GONE
     * or VISIBLE to decide whether to open it, refill it or drop an error.
     */
    private CardView backupRestoreCard;
    private TextView backupRestoreInfoText;
    /**
     * Bar whose pixel width, set through setBackupRestoreProgress, shows the progress; a width of
     * 0 collapses it.
     */
    private View backupRestoreProgressView;

    /**
     * Spinner shown while tracking data loads; it is hidden both on success and on failure of the
     * load in onCreate.
     */
    private View loadingProgressView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        loadingProgressView = findViewById(R.id.progressView);

        // Without an entry the method returns early, so the header, buttons, backup card and cards
        // are never set up and the loading spinner stays visible.
        Bundle extras = getIntent().getExtras();
        final HistoryEntryData historyEntryData;
        if (extras != null) {
            historyEntryData = (HistoryEntryData) extras.get(EXTRADATA_ENTRY_DATA);
        }
        else {
            historyEntryData = null;
        }
        if (historyEntryData == null) {
            return;
        }

        // Header and buttons are prepared before the asynchronous load. setUpBottomButtons starts
        // the buttons hidden, and they only become visible in onDataReady.
        updateHeaderDateAndTime(historyEntryData);
        setUpBottomButtons(historyEntryData.getSessionId());
        setUpBackupRestoreCard();

        // savedInstanceState is captured here and reaches the cards only when the data arrives,
        // because the cards are added only after a successful load.
        PersistingManager.getInstance().loadTrackingData(this, historyEntryData.getSessionId(), new iDataCallback<LoggingData>() {
            @Override
            public void onDataReady(LoggingData loggingData) {
                updateHeaderTrimmedAndMerged(loggingData);

                addCards(savedInstanceState);
                fillCards(historyEntryData, loggingData);

                findViewById(R.id.history_bottom_button_share).setVisibility(View.VISIBLE);
                findViewById(R.id.history_bottom_button_trim).setVisibility(View.VISIBLE);
                findViewById(R.id.history_bottom_button_menu).setVisibility(View.VISIBLE);

                loadingProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String errorMsg) {
                // On failure only the spinner is hidden; the cards are never added and the share,
                // trim and menu buttons stay hidden.
                loadingProgressView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The header shows only the start date, plus a time range in the locale's time format; for
     * example, a run from 09:15 to 11:40 shows as "09:15 - 11:40". A run that crosses midnight
     * still shows only its start date.
     */
    private void updateHeaderDateAndTime(HistoryEntryData historyEntryData) {
        // Date and time header
        final long startTimestamp = historyEntryData.getTimestampStart();

        final Calendar timestampStartCalendar = Calendar.getInstance();
        timestampStartCalendar.setTimeInMillis(startTimestamp);
        final Calendar timestampEndCalendar = Calendar.getInstance();
        timestampEndCalendar.setTimeInMillis(historyEntryData.getTimestampEnd());

        // Format the start date
        java.text.DateFormat df = DateFormat.getMediumDateFormat(this);
        final String startDateString = df.format(timestampStartCalendar.getTime());
        ((TextView) findViewById(R.id.date_text)).setText(startDateString);

        // Format the start and end time
        df = DateFormat.getTimeFormat(this);
        final String startTimeString = df.format(timestampStartCalendar.getTime());
        final String endTimeString = df.format(timestampEndCalendar.getTime());

        ((TextView) findViewById(R.id.time_text)).setText(String.format("%s - %s", startTimeString, endTimeString));
    }

    /**
     * Hidden labels use INVISIBLE rather than GONE, so they keep their space in the header layout.
     */
    private void updateHeaderTrimmedAndMerged(LoggingData loggingData) {
        // Trimmed text and icon
        TextView trimmedTextView = findViewById(R.id.trimmed_text);
        ImageView trimmedIcon = findViewById(R.id.trimmed_icon);
        if (loggingData.isTrimmed()) {
            trimmedIcon.setVisibility(View.VISIBLE);
            trimmedTextView.setVisibility(View.VISIBLE);
            trimmedTextView.setText(R.string.history_header_is_trimmed);
        }
        else {
            trimmedIcon.setVisibility(View.INVISIBLE);
            trimmedTextView.setVisibility(View.INVISIBLE);
        }

        // Merged text and icon
        TextView mergedTextView = findViewById(R.id.merged_text);
        ImageView mergedIcon = findViewById(R.id.merged_icon);
        if (loggingData.isMerged()) {
            mergedIcon.setVisibility(View.VISIBLE);
            mergedTextView.setVisibility(View.VISIBLE);
            // Appends the merge count; for example, with three merged tracks the label ends in "
            // (3 tracks)".
            mergedTextView.setText(getString(R.string.history_header_is_merged) + " (" + loggingData.numberOfMergedTracks() + " tracks)");
        }
        else {
            mergedIcon.setVisibility(View.INVISIBLE);
            mergedTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All three buttons start GONE and are revealed by onCreate's successful load. The menu's
     * bottom sheet is built here once for the same session id.
     */
    private void setUpBottomButtons(final long sessionId) {
        // Share button
        final Button shareButton = (Button) findViewById(R.id.history_bottom_button_share);
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler disables its button for the click and re-enables it through
                // enableButton 100 ms later, which absorbs a quick second tap while the sheet or
                // screen is opening.
                disableButton(shareButton);

                HistoryShareBottomSheetDialog historyShareBottomSheetDialog = HistoryShareBottomSheetDialog.newInstance();
                historyShareBottomSheetDialog.show(getSupportFragmentManager(), historyShareBottomSheetDialog.getTag());

                enableButton(shareButton);
            }
        });

        // Trim button
        final Button trimButton = (Button) findViewById(R.id.history_bottom_button_trim);
        trimButton.setVisibility(View.GONE);
        trimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disableButton(trimButton);

                Intent intent = new Intent(HistoryActivity.this, TrimDetailMapActivity.class);
                // The trim screen gets the id under the key SESSIONID; onActivityResult reads the
                // returned session id under that same key.
                intent.putExtra("SESSIONID", sessionId);
                startActivityForResult(intent, REQUEST_CODE_TRIM_ACTIVITY);

                enableButton(trimButton);
            }
        });

        // Menu button
        final Button menuButton = (Button) findViewById(R.id.history_bottom_button_menu);
        menuButton.setVisibility(View.GONE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                disableButton(menuButton);

                // Show bottom sheet dialog
                showBottomSheetMenuDialog();

                enableButton(menuButton);
            }
        });

        initBottomSheetMenuDialog(sessionId);
    }

    /**
     * Clears both the enabled and the clickable flags; enableButton restores both.
     */
    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setClickable(false);
    }

    private void enableButton(final Button button) {
        // A Handler made with no arguments is bound to the calling thread's looper, here the UI
        // thread of the click, so the re-enable runs there after 100 ms.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (button != null) {
                button.setClickable(true);
                button.setEnabled(true);
            }
        }, 100);
    }

    /**
     * Wires the card's cancel button. It asks the service to cancel, hides the card at once
     * through backupRestoreCancelled, and clears the running flag and stored receiver in State, so
     * the menu re-enables its delete and backup buttons.
     */
    private void setUpBackupRestoreCard() {
        // Get reference to views
        topCardContainer = (LinearLayout) findViewById(R.id.top_card_container);
        backupRestoreCard = (CardView) findViewById(R.id.backup_restore_card);

        // NOTE: The following views live inside the card,
        // so findViewById() is called on the card and not the activity.
        backupRestoreProgressView = backupRestoreCard.findViewById(R.id.progress_view);
        backupRestoreInfoText = (TextView) backupRestoreCard.findViewById(R.id.info_text);
        ImageButton cancelButton = (ImageButton) backupRestoreCard.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackupRestoreIntentService.cancelBackupRestore(getApplicationContext());

                backupRestoreCancelled();

                State.BackupRestoreProcessIsRunning.set(false);
                State.BackupRestoreResultReceiver.set(null);
            }

        });
    }

    /**
     * The call order decides the on-screen order of the cards, from notes down to the map. A plain
     * divider sits above them and a divider as tall as the bottom bar sits below.
     */
    private void addCards(Bundle savedInstanceState) {
        // Reference to card list
        final LinearLayout cardListLayout = findViewById(R.id.card_list);

        addCardListDivider(cardListLayout);

        cardHistoryNotes.addCard(this, getLayoutInflater(), savedInstanceState, cardListLayout);
        cardHistorySpeed.addCard(this, getLayoutInflater(), savedInstanceState, cardListLayout);
        cardHistoryAltitude.addCard(this, getLayoutInflater(), savedInstanceState, cardListLayout);
        cardHistoryVertical.addCard(this, getLayoutInflater(), savedInstanceState, cardListLayout);
        cardHistoryDistance.addCard(this, getLayoutInflater(), savedInstanceState, cardListLayout);
        cardHistoryMiscellaneous.addCard(this, getLayoutInflater(), savedInstanceState, cardListLayout);
        cardHistoryMap.addCard(this, getLayoutInflater(), savedInstanceState, cardListLayout);

        addCardListDivider(cardListLayout);
        addCardListBottomDivider(cardListLayout);
    }

    private void addCardListDivider(LinearLayout cardListLayout) {
        cardListLayout.addView(getLayoutInflater().inflate(
                R.layout.card_list_divider, cardListLayout,
                false));
    }

    /**
     * Replaces the inflated layout params so the divider's height equals the bottom_bar_height
     * dimension, leaving that much room at the end of the list.
     */
    private void addCardListBottomDivider(LinearLayout cardListLayout) {
        final View divider = getLayoutInflater().inflate(R.layout.card_list_divider, cardListLayout, false);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.bottom_bar_height)));
        cardListLayout.addView(divider);
    }

    /**
     * Recomputes the track statistics from the logging data with true passed in, fills the cards
     * with them and stores them with the data in loggingSummaryEntry. Both onCreate and
     * onActivityResult come through here, so the summary follows a trim.
     */
    private void fillCards(HistoryEntryData entryData, LoggingData loggingData) {
        TrackStatisticsMessage finalStatistics = DataAnalyzer.recalculateTrackStatistics(loggingData, true);

        fillCards(entryData, loggingData, finalStatistics);

        // Stored after the cards are filled, so fetchLoggingSummaryEntry returns null until the
        // first fill has completed.
        this.loggingSummaryEntry = new LoggingSummaryEntry(finalStatistics, loggingData.getData(true));
    }

    /**
     * Actually fill the cards.  This method gets called from onCreate and onActivityResult
     */
    private void fillCards(HistoryEntryData entryData, LoggingData loggingData, TrackStatisticsMessage finalStatistics) {
        // fillCard writes only valid values, so the cards are reset first; otherwise a value that
        // a trim made invalid keeps its old text
        cardHistoryNotes.reset();
        cardHistorySpeed.reset();
        cardHistoryAltitude.reset();
        cardHistoryVertical.reset();
        cardHistoryDistance.reset();
        cardHistoryMiscellaneous.reset();
        cardHistoryMap.reset();

        // Each card that has a chart gets its fillCard values first, then a redraw from a new
        // wrapper built around the same track data.
        cardHistoryNotes.fillCard(entryData, finalStatistics);
        cardHistorySpeed.fillCard(entryData, finalStatistics);
        cardHistorySpeed.redrawChart(new HistoryEntrySpeedData(loggingData.getData(true)));
        cardHistoryAltitude.fillCard(entryData, finalStatistics);
        cardHistoryAltitude.redrawChart(new HistoryEntryAltitudeData(loggingData.getData(true)));
        cardHistoryVertical.fillCard(entryData, finalStatistics);
        cardHistoryDistance.fillCard(entryData, finalStatistics);
        cardHistoryMiscellaneous.fillCard(entryData, finalStatistics);
        // The map card is resumed here before it is filled and redrawn; the activity's own
        // onResume resumes it again later.
        cardHistoryMap.onResume();
        cardHistoryMap.fillCard(entryData, finalStatistics);
        cardHistoryMap.redrawMap(loggingData.getData(true));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the trim screen refreshes the view; a cancelled trim or
        // any other request code leaves everything as it is.
        if (requestCode != REQUEST_CODE_TRIM_ACTIVITY) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // -1 is the default when the SESSIONID extra is missing. That case is recorded to
        // Crashlytics and the screen keeps showing the old data.
        final long sessionId = data.getLongExtra("SESSIONID", -1);
        if (sessionId == -1) {
            // Exception to show what happened
            FirebaseCrashlytics.getInstance().recordException(new SportlerException("Unknown session id. Original session deleted?"));

            return;
        }

        // Load the updated tracking data and show it
        PersistingManager persistingManager = PersistingManager.getInstance();
        // The entry is read synchronously on this thread, so the header dates update at once while
        // the tracking data follows asynchronously. The cards are not added again; fillCards only
        // resets and refills them.
        final HistoryEntryData historyEntryData = persistingManager.loadHistoricEntryDataSynchronous(getApplicationContext(), sessionId);
        updateHeaderDateAndTime(historyEntryData);

        persistingManager.loadTrackingData(this, sessionId, new iDataCallback<LoggingData>() {
            @Override
            public void onDataReady(LoggingData loggingData) {
                updateHeaderTrimmedAndMerged(loggingData);

                fillCards(historyEntryData, loggingData);
            }

            @Override
            public void onFailed(String errorMsg) {
                // A failed reload leaves the old cards and the old trimmed and merged labels in
                // place; only the error is recorded.
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMsg));
            }
        });
    }

    @Override
    public void backupRestoreStart(final BackupRestoreActionType backupRestoreActionType) {
        // The card is opened with an empty bar only if it was hidden. The info text and the
        // analytics event are chosen by action type on every call.
        if (backupRestoreCard.getVisibility() == View.GONE) {
            runOnUiThread(() -> {
                setBackupRestoreProgress(0);

                backupRestoreCard.setVisibility(View.VISIBLE);
                backupRestoreProgressView.postInvalidate();
            });
        }
        runOnUiThread(() -> {
            // Each of the four known action types gets its own text and analytics event name. Any
            // other type is only reported to Crashlytics and keeps the previous text.
            if (backupRestoreActionType.equals(BackupRestoreActionType.BackupSingle)) {
                backupRestoreInfoText.setText(R.string.backup_restore__card__backing_up_run);
                SportlerApplication.firebaseAnalytics.logEvent("backup_single_run", null);
            }
            else if (backupRestoreActionType.equals(BackupRestoreActionType.BackupMultiple)) {
                backupRestoreInfoText.setText(R.string.backup_restore__card__backing_up_runs);
                SportlerApplication.firebaseAnalytics.logEvent("backup_multiple_runs", null);
            }
            else if (backupRestoreActionType.equals(BackupRestoreActionType.BackupAll)) {
                backupRestoreInfoText.setText(R.string.backup_restore__card__backing_up_all_runs);
                SportlerApplication.firebaseAnalytics.logEvent("backup_all_runs", null);
            }
            else if (backupRestoreActionType.equals(BackupRestoreActionType.Restore)) {
                backupRestoreInfoText.setText(R.string.backup_restore__card__restoring);
                SportlerApplication.firebaseAnalytics.logEvent("restore_runs", null);
            }
            else {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException("Unknown action type '" + backupRestoreActionType + "'"));
            }
        });
    }

    @Override
    public void backupRestoreProgress(final BackupRestoreActionType backupRestoreActionType, int progressPercentage) {
        // Progress becomes a share of the card width. For example, 40 percent on an 800 px wide
        // card gives 0.4 * 800 = 320 px, and negative percentages count as 0. The width is read on
        // the calling thread, before the UI update runs.
        final float newMeasureWidth = Math.max(0, progressPercentage) / 100f;
        final int newWidth = (int) (newMeasureWidth * backupRestoreCard.getWidth());

        // The card is reopened only while State says a backup or restore is running. After the
        // cancel button has cleared that flag, a late progress event therefore cannot bring the
        // card back; it only resizes the hidden bar.
        if (backupRestoreCard.getVisibility() == View.GONE && State.BackupRestoreProcessIsRunning.get()) {
            runOnUiThread(() -> {
                backupRestoreCard.setVisibility(View.VISIBLE);
                if (backupRestoreActionType.equals(BackupRestoreActionType.BackupSingle)) {
                    backupRestoreInfoText.setText(R.string.backup_restore__card__backing_up_run);
                }
                else if (backupRestoreActionType.equals(BackupRestoreActionType.BackupMultiple)) {
                    backupRestoreInfoText.setText(R.string.backup_restore__card__backing_up_runs);
                }
                else if (backupRestoreActionType.equals(BackupRestoreActionType.BackupAll)) {
                    backupRestoreInfoText.setText(R.string.backup_restore__card__backing_up_all_runs);
                }
                else if (backupRestoreActionType.equals(BackupRestoreActionType.Restore)) {
                    backupRestoreInfoText.setText(R.string.backup_restore__card__restoring);
                }
                else {
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException("Unknown action type '" + backupRestoreActionType + "'"));
                }
            });
        }
        runOnUiThread(() -> setBackupRestoreProgress(newWidth));
    }

    @Override
    public void backupRestoreBackupCompleted(final String description, final File backupFile) {
        // The card is reset and hidden, and sendBackup is then called straight away on the calling
        // thread without waiting for that UI runnable.
        runOnUiThread(() -> {
            setBackupRestoreProgress(0);

            backupRestoreCard.setVisibility(View.GONE);
        });

        sendBackup(description, backupFile);
    }

    @Override
    public void backupRestoreRestoreCompleted() {
        runOnUiThread(() -> {
            // Reset progres
            setBackupRestoreProgress(0);

            // Close
            backupRestoreCard.setVisibility(View.GONE);

            // Invalidating and requesting layout on the top container lets it re-measure once the
            // card has gone.
            topCardContainer.postInvalidate();
            topCardContainer.requestLayout();
        });

        // Mark the app rating dialog as shown if there are 4 or more runs
        PersistingManager.getInstance().loadHistoricEntries(getApplicationContext(), new iDataCallback<List<HistoryEntryData>>() {
            @Override
            public void onDataReady(List<HistoryEntryData> historyEntryDatas) {
                if (historyEntryDatas.size() >= Configuration.APP_NO_OF_HISTORIC_ENTRIES_BEFORE_SHOWING_RATE_APP_DIALOG) {
                    SharedPreferencesHelper.write(HistoryActivity.this, getString(R.string.preferences_rate_app_shown_key), true);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMsg));
            }
        });
    }

    @Override
    public void backupRestoreCancelled() {
        runOnUiThread(() -> {
            setBackupRestoreProgress(0);

            backupRestoreProgressView.postInvalidate();

            backupRestoreCard.setVisibility(View.GONE);
        });
    }

    @Override
    public void backupRestoreError(final String errorMessage) {
        // An error is shown only in a card that is already visible: it replaces the info text and
        // empties the bar, and the card stays open. When the card is hidden, the error is dropped.
        if (backupRestoreCard.getVisibility() == View.VISIBLE) {
            runOnUiThread(() -> {
                setBackupRestoreProgress(0);

                backupRestoreInfoText.setText(errorMessage);
            });
        }
    }

    /**
     * Replaces the bar's layout params with a pixel width and full parent height.
     */
    private void setBackupRestoreProgress(int newWidth) {
        backupRestoreProgressView.setLayoutParams(new ConstraintLayout.LayoutParams(newWidth, ConstraintLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The authority must match a FileProvider configured for the app, or getUriForFile throws. The
     * description passed in becomes the subject of the share.
     */
    private void sendBackup(final String filename, final File file) {
        // Get URI from the provider
        final Uri contentUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".com.taltanex.sportler.provider",
                file);

        // Create the intent to send the file
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
        emailIntent.setDataAndType(contentUri, "*/*"); // any MIME type
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
        Intent chooserIntent = Intent.createChooser(emailIntent, getString(R.string.backup_restore__dialog__send_backup_file_intent_title));
        // setFlags replaces all the chooser's flags with REORDER_TO_FRONT, and NEW_TASK is then
        // added on top.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start the app chooser
        startActivity(chooserIntent);
    }

    /**
     * Back presses and outside taps cannot dismiss the dialog. The negative button closes it, and
     * once deletion starts that button is relabelled to close.
     */
    private void showDeleteDialog(final long sessionId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.history_delete_dialog_header_single_title);

        // The positive button's listener is set in onShow() so a click
        //  does not dismiss the dialog
        builder.setPositiveButton(R.string.history_delete_dialog_positive_button, null);
        builder.setNegativeButton(R.string.history_delete_dialog_negative_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do, the dialog just closes
            }
        });
        final AlertDialog deleteDialog = builder.create();
        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button positiveButton = deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button negativeButton = deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Instead of dismissing, a click hides the positive button, lays a progress view
                // over the dialog and starts the background delete. The dialog stays up until
                // onPostExecute finishes the activity.
                positiveButton.setOnClickListener(view -> {
                    // Disable the buttons
                    positiveButton.setVisibility(View.GONE);
                    negativeButton.setText(R.string.history_delete_dialog_negative_button_close);

                    // Show the progress
                    deleteDialog.addContentView(getLayoutInflater().inflate(R.layout.dialog_delete_history_entry_deleting_progress, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    deleteDialog.setMessage(" ");

                    // Delete
                    final Long[] sessionIds = {sessionId};
                    // AsyncTask takes varargs, so the single id is wrapped in a Long array and
                    // doInBackground reads its first element.
                    new DeleteHistoryEntryTask().execute(sessionIds);
                });
            }
        });
        deleteDialog.show();
    }

    /**
     * Deletes on a background thread. Then, on the UI thread, it posts DatabaseChangedMessage on
     * the app bus and closes this activity, since its session is gone.
     */
    private class DeleteHistoryEntryTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... sessionIds) {
            PersistingManager.getInstance().deleteHistoryEntry(getApplicationContext(), sessionIds[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Notify that the database changed
            SportlerApplication.bus.post(new DatabaseChangedMessage());

            // Close this activity
            finish();
        }
    }

    /**
     * Forwards resume to every card added in addCards; onPause and onDestroy forward to the same
     * cards in the same order.
     */
    @Override
    public void onResume() {
        super.onResume();

        cardHistoryNotes.onResume();
        cardHistorySpeed.onResume();
        cardHistoryDistance.onResume();
        cardHistoryAltitude.onResume();
        cardHistoryVertical.onResume();
        cardHistoryMiscellaneous.onResume();
        cardHistoryMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        cardHistoryNotes.onPause();
        cardHistorySpeed.onPause();
        cardHistoryDistance.onPause();
        cardHistoryAltitude.onPause();
        cardHistoryVertical.onPause();
        cardHistoryMiscellaneous.onPause();
        cardHistoryMap.onPause();
    }

    @Override
    public void onDestroy() {
        // The cards are torn down before super.onDestroy runs.
        cardHistoryNotes.onDestroy();
        cardHistorySpeed.onDestroy();
        cardHistoryDistance.onDestroy();
        cardHistoryAltitude.onDestroy();
        cardHistoryVertical.onDestroy();
        cardHistoryMiscellaneous.onDestroy();
        cardHistoryMap.onDestroy();

        super.onDestroy();
    }

    /**
     * Returns the summary from the last fill, or null if no load has finished yet.
     */
    public LoggingSummaryEntry fetchLoggingSummaryEntry() {
        return loggingSummaryEntry;
    }

    /**
     * Inflates the menu sheet and wires its three buttons. The click lambdas read
     * bottomSheetMenuDialog at click time, after it has been assigned at the end of this method.
     */
    private void initBottomSheetMenuDialog(final long sessionId) {
        View bottomSheetView = getLayoutInflater().inflate(R.layout.history_menu_bottom_sheet, null);

        // Delete button
        Button button = (Button) bottomSheetView.findViewById(R.id.delete_button);
        button.setOnClickListener(view -> {
            // Close the bottom sheet dialog
            bottomSheetMenuDialog.dismiss();

            // Show the delete dialog
            showDeleteDialog(sessionId);
        });

        // Backup button
        button = (Button) bottomSheetView.findViewById(R.id.backup_button);
        // This backup uses a receiver registered with this activity as the handler, so the
        // progress card and the share chooser in the iBackupHandler methods above deal with the
        // result.
        button.setOnClickListener(view -> {
            // Close the bottom sheet dialog
            bottomSheetMenuDialog.dismiss();

            // Start backing up
            BackupRestoreResultReceiverForActivity backupRestoreResultReceiver = new BackupRestoreResultReceiverForActivity(new Handler(getMainLooper()));
            backupRestoreResultReceiver.setReceiver(HistoryActivity.this);
            BackupRestoreIntentService.startActionBackupRun(getApplicationContext(), sessionId, backupRestoreResultReceiver);
        });

        // Report an issue button
        button = (Button) bottomSheetView.findViewById(R.id.report_report_issue_button);
        button.setOnClickListener(view -> {
            // Close the bottom sheet dialog
            bottomSheetMenuDialog.dismiss();

            // Start backing up with an iBackupHandler that will send an email with the backup file.
            BackupRestoreResultReceiver backupRestoreResultReceiver = new BackupRestoreResultReceiver(new Handler(getMainLooper()));
            backupRestoreResultReceiver.setReceiver(new iBackupHandler() {
                @Override
                public void backupRestoreStart(BackupRestoreActionType backupRestoreActionType) {
                    Log.d(TAG, "::backupRestoreStart (" + backupRestoreActionType + ")");
                }

                @Override
                public void backupRestoreProgress(BackupRestoreActionType backupRestoreActionType, int progressPercentage) {
                    Log.d(TAG, "::backupRestoreProgress (" + backupRestoreActionType + ", " + progressPercentage + "%)");
                }

                @Override
                public void backupRestoreBackupCompleted(String description, File backupFile) {
                    Log.d(TAG, "::backupRestoreBackupCompleted (" + description + ")");

                    // Get URI from the provider
                    Uri contentUri = FileProvider.getUriForFile(
                            HistoryActivity.this,
                            getPackageName() + ".com.taltanex.sportler.provider",
                            backupFile);

                    // Build the e-mail body with the device information
                    StringBuilder emailMessage = new StringBuilder();
                    emailMessage.append(System.getProperty("line.separator"));
                    emailMessage.append(getResources().getString(R.string.issue_description_text) + System.getProperty("line.separator"));
                    emailMessage.append(System.getProperty("line.separator"));
                    emailMessage.append(getResources().getString(R.string.email_message_regards) + System.getProperty("line.separator"));
                    emailMessage.append(FirebaseUserTools.getFirebaseUserFirstName());
                    emailMessage.append(System.getProperty("line.separator"));
                    emailMessage.append(System.getProperty("line.separator"));
                    emailMessage.append(getResources().getString(R.string.device_information_model) + ": " + Build.MODEL + System.getProperty("line.separator"));
                    emailMessage.append(getResources().getString(R.string.device_information_manufacturer) + ": " + Build.MANUFACTURER + System.getProperty("line.separator"));
                    emailMessage.append(getResources().getString(R.string.device_information_brand) + ": " + Build.BRAND + System.getProperty("line.separator"));
                    emailMessage.append(getResources().getString(R.string.device_information_android) + ": " + Build.VERSION.SDK_INT + System.getProperty("line.separator"));
                    emailMessage.append(getResources().getString(R.string.app_name) + ": v0.85" + System.getProperty("line.separator"));

                    // Send this in an email
                    ShareCompat.IntentBuilder.from(HistoryActivity.this)
                            .setType("message/rfc822")
                            .addEmailTo(getResources().getString(R.string.sportler_email))
                            .setSubject(generateSubjectText())
                            .setText(emailMessage)
                            .setStream(contentUri)
                            .setChooserTitle(getResources().getString(R.string.email_chooser_title))
                            .startChooser();
                }

                @Override
                public void backupRestoreRestoreCompleted() {
                    Log.d(TAG, "::backupRestoreRestoreCompleted()");
                }

                @Override
                public void backupRestoreCancelled() {
                    Log.d(TAG, "::backupRestoreCancelled()");
                }

                @Override
                public void backupRestoreError(String errorMessage) {
                    Log.d(TAG, "::backupRestoreError");
                    // Backup errors during an issue report go to Crashlytics only; the user sees
                    // no message.
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
                }
            });
            BackupRestoreIntentService.startActionBackupRun(getApplicationContext(), sessionId, backupRestoreResultReceiver);
        });

        // Create the bottom sheet dialog
        bottomSheetMenuDialog = new BottomSheetDialog(this);
        bottomSheetMenuDialog.setContentView(bottomSheetView);
    }

    /* package */ final String generateSubjectText() {
        final FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();
        String firebaseId = "";
        if (firebaseUser != null) {
            firebaseId = " - " + firebaseUser.getUid();
        }

        return getResources().getString(R.string.issue_email_subject_start) + firebaseId;
    }

    private void showBottomSheetMenuDialog() {
        final Button deleteButton = (Button) bottomSheetMenuDialog.findViewById(R.id.delete_button);
        final Button backupButton = (Button) bottomSheetMenuDialog.findViewById(R.id.backup_button);
        // While State reports a running backup or restore, delete and backup are disabled and
        // dimmed to 25 percent opacity; the report-issue button stays enabled.
        deleteButton.setEnabled(!State.BackupRestoreProcessIsRunning.get());
        backupButton.setEnabled(!State.BackupRestoreProcessIsRunning.get());

        if (State.BackupRestoreProcessIsRunning.get()) {
            deleteButton.setAlpha(0.25f);
            backupButton.setAlpha(0.25f);
        }
        else {
            deleteButton.setAlpha(1f);
            backupButton.setAlpha(1f);
        }

        bottomSheetMenuDialog.show();
    }
}
