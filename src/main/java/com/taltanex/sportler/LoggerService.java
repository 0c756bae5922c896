package com.taltanex.sportler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.SortedList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.taltanex.sportler.loggers.StopwatchLogger;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.LeaderboardManager;
import com.taltanex.sportler.managers.ManagerMediator;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.managers.support.LeaderboardEntry;
import com.taltanex.sportler.managers.support.ScoreStatistics;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.busmessages.ui.StopwatchTickMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.data.LoggingSummaryEntry;
import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.data.SystemResumeTrackingData;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.view.utils.TimeUtils;

import java.util.Collection;
import java.util.List;

/**
 * Foreground service that keeps the stopwatch and location tracking running and shows the ongoing notification.
 * An ongoing tracking session found in persisted data is resumed when the system restarts the service.
 *
 * Activities bind to this service to reach the tracking functionality, which is delegated to the ManagerMediator.
 */
public class LoggerService extends Service {

    private static final String TAG              = LoggerService.class.getSimpleName();


    // Action sent when the app has been updated.
    public static final String INTENT_ACTION_APP_UPDATED                 = "com.taltanex.sportler.intent.action.APP_UPDATED";
    // Notification related
    private static final String NOTIFICATION_CHANNEL_ID                           = "Sportler";
    /**
     * Both notification PendingIntents share this request code. They stay distinct only because
     * their intents carry different actions. With the same action, FLAG_UPDATE_CURRENT would make
     * them resolve to one PendingIntent.
     */
    private final int notificationActionRequestCode              = 101;
    private static final int ONGOING_NOTIFICATION_ID                              = 100;
    private static final int CRITICAL_MEMORY_NOTIFICATION_ID                      = 200;
    private static final String NOTIFICATION_INTENT_ACTION_PLAY_PAUSE             = "com.taltanex.sportler.intent.action.PLAY_PAUSE";
    private static final String NOTIFICATION_INTENT_ACTION_STOP                   = "com.taltanex.sportler.intent.action.STOP";
    // Used when re-using notification
    private NotificationCompat.Builder onGoingNotificationBuilder;
    // Created once and reused during the service lifetime
    private NotificationManager notificationManager;
    // The actions (stop and pause/play) to be used for the ongoing notification

    private NotificationCompat.Action playPauseAction;
    private NotificationCompat.Action stopAction;
    // The intents are kept so the play/pause action can be rebuilt with another icon and text after the actions are created
    private PendingIntent playPauseIntent, contentIntent;
    // Defaults for playPauseAction, replaced depending on the stopwatch state
    private int playPauseActionIconId                                             = R.drawable.ic_pause_36dp;
    private int playPauseActionTitleId                                            = R.string.notification_pause_button;
    private int notificationLogoColor = -1;


    // Returned to bound activities
    private final IBinder serviceBinder = new LoggerServiceBinder();

    // Central controller for location updates, tracking, user login, etc.
    private ManagerMediator managerMediator;
    private final StopwatchLogger stopwatchLogger;

    // Reads the battery level from battery status broadcasts
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    public LoggerService() {
        // Register on the bus; an IllegalArgumentException from the bus is ignored.
        try {
            SportlerApplication.bus.register(LoggerService.this);
        } catch (IllegalArgumentException ex) {
        }

        stopwatchLogger = new StopwatchLogger();


    }


    @Override
    public void onCreate() {
        super.onCreate();

        //we always start this service in foreground
        runForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getAction() != null) {

                if (intent.getAction().contentEquals(INTENT_ACTION_APP_UPDATED)) {

                    appUpdated();

                } else if (intent.getAction().contentEquals(NOTIFICATION_INTENT_ACTION_PLAY_PAUSE)) {
                    // Both branches toggle. When already enabled, only the action icon and title
                    // change. Otherwise the idle notification has no actions, so the full ongoing
                    // notification is built. Unlike togglePlayStopwatch(), this path never touches
                    // managerMediator, so it also works when no activity has bound.
                    if (isStopwatchEnabled()) {
                        stopwatchLogger.togglePlayStopwatch();
                        updateNotificationPlayPauseActionIds();
                    } else {
                        stopwatchLogger.togglePlayStopwatch();
                        generateTrackingOngoingNotification();
                    }
                } else if (intent.getAction().contentEquals(NOTIFICATION_INTENT_ACTION_STOP)) {


                    //collapse the notification drawer before bringing the app to front
                    collapseNotificationDrawer();

                    Intent intent2 = new Intent(getApplicationContext(), TabActivity.class);
                    intent2.setAction(Intent.ACTION_MAIN);
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK;
                    // without it startActivity() throws.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent2);

                    onTrackingSessionCompleted();
                }

            }
        } else {
            //The intent is null when the system has recreated the service, so resume the ongoing tracking session if one exists.
            final PersistingManager dataManager = PersistingManager.getInstance();
            final HistoryEntryData activeTrackingSession = dataManager.getActiveTrackingSession(LoggerService.this, Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME);

            if (activeTrackingSession != null) {
                dataManager.loadTrackingData(LoggerService.this, activeTrackingSession.getSessionId(), new iDataCallback<LoggingData>() {

                    @Override
                    public void onDataReady(LoggingData persistedData) {
                        // The session resumes paused only when persisted data has at least one
                        // entry and the last one is NotTracking. Null or empty data resumes it
                        // running.
                        if (persistedData != null && persistedData.size(false) > 0
                                && persistedData.getLastLogEntry(false).getLogType() == LogEntryType.NotTracking) {
                            resumeTrackingAfterAutomaticRestart(true);
                            //after resuming, set the stopwatch time to the ongoing session time.
                            setStopwatchStartTime(activeTrackingSession.getTimestampStart());
                        } else {
                            resumeTrackingAfterAutomaticRestart(false);
                            //after resuming, set the stopwatch time to the ongoing session time.
                            setStopwatchStartTime(activeTrackingSession.getTimestampStart());
                        }
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        //the persisted tracking data could not be loaded, resume in running state.
                        resumeTrackingAfterAutomaticRestart(false);
                    }
                });
            }
        }

        // START_STICKY: the system recreates the service after it has been killed.
        return START_STICKY;
    }

    private void appUpdated() {
        final PersistingManager dataManager = PersistingManager.getInstance();
        final HistoryEntryData activeTrackingSession = dataManager.getActiveTrackingSession(LoggerService.this, Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME);

        final boolean shouldResumeTracking = activeTrackingSession != null;
        Log.d(TAG, "::appUpdated:shouldResumeTracking (" + shouldResumeTracking + ")");

        //Resume the ongoing tracking session if one exists and the stopwatch is not running.
        if (!isStopwatchEnabled() && shouldResumeTracking) {
            Log.d(TAG, "::appUpdated:resuming");

            dataManager.loadTrackingData(LoggerService.this, activeTrackingSession.getSessionId(), new iDataCallback<LoggingData>() {
                @Override
                public void onDataReady(LoggingData persistedData) {
                    if (persistedData != null && persistedData.size(false) > 0
                            && persistedData.getLastLogEntry(false).getLogType() == LogEntryType.NotTracking) {
                        resumeTrackingAfterAutomaticRestart(true);
                    } else {
                        resumeTrackingAfterAutomaticRestart(false);
                    }
                    //after resuming, set the stopwatch time to the ongoing session time.
                    setStopwatchStartTime(activeTrackingSession.getTimestampStart());
                }

                @Override
                public void onFailed(String errorMessage) {
                    //the persisted tracking data could not be loaded, resume in running state.
                    resumeTrackingAfterAutomaticRestart(false);
                }
            });

        } else {
            // Reached when the stopwatch is enabled or no active session exists. The service is
            // kept whenever the stopwatch is enabled.
            if (!isStopwatchEnabled()) {
                Log.d(TAG, "::appUpdated:destroy service");
                destroyService();
            }
        }
    }

    private void resumeTrackingAfterAutomaticRestart(boolean isTrackingPaused) {
        // Order matters: create the mediator, toggle from disabled to running (this builds the
        // ongoing notification), then optionally toggle again to pause.
        Log.d(TAG, "::resumeTrackingAfterAutomaticRestart (paused = " +isTrackingPaused+")");

        //ensure that the mediator exists, with the location logger initialized
        createManagerMediatorIfNotExist(true);
        //first toggle to get tracking ongoing
        togglePlayStopwatch();
        //if paused, immediately pause it again so that pausing creates its regular log entries
        if (isTrackingPaused) {
            // The second toggle runs the enabled branch of togglePlayStopwatch(), which calls
            // managerMediator.updateLeaderboard() once paused. The mediator therefore has to be
            // created before the first toggle.
            togglePlayStopwatch();
        }

        Bundle params = new Bundle();
        String trackingState = (isTrackingPaused) ? "paused" : "running";
        params.putString("resume_state", trackingState);
        // The event is logged on every resume, including after a failed data load, with
        // resume_state "paused" or "running".
        SportlerApplication.firebaseAnalytics.logEvent("automatic_resume", params);
    }


    /**
     * User has logged in, so inform the service about this event.
     */
    public void userLoggedIn() {
        // managerMediator is created on the first bind or on a resume; calling this before either
        // throws NullPointerException.
        managerMediator.userLoggedIn();
    }

    /**
     * User has logged out, so inform the service about this event.
     * @param signInType Which signInType the user was signed in to prior log out.
     */
    public void userLoggedOut(SignInType signInType) {
        managerMediator.userLoggedOut(signInType);
    }

    /*
     * Closes the notification drawer.
     */
    private void collapseNotificationDrawer() {
        Intent closeNotificationShade = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.sendBroadcast(closeNotificationShade);
    }

    /**
     * The summary of the ongoing logging.
     *
     * @return The aggregated entry.
     */
    public LoggingSummaryEntry fetchLoggingSummaryEntry(){
        return managerMediator.fetchLoggingSummary();
    }

    public boolean shouldShowLoggingSummary(){
        if (managerMediator == null){
            return false;
        }
        return managerMediator.shouldShowLoggingSummary();
    }

    /**
     * Whether stopwatch is enabled or not.
     *
     * @return Whether stopwatch is enabled or not.
     */
    private boolean isStopwatchEnabled() {
        return stopwatchLogger.getStopwatch() != null && stopwatchLogger.getStopwatch().isEnabled();
    }

    /**
     * The state of the Stopwatch, disabled if there is no stopwatch.
     *
     * @return The Stopwatch enum for the state.
     */
    public Stopwatch.State getStopwatchState() {
        if (stopwatchLogger.getStopwatch() == null) {
            return Stopwatch.State.DISABLED;
        } else {
            return stopwatchLogger.getStopwatch().getState();
        }
    }

    /**
     * The Stopwatch formatted elapsed time for display purpose.
     *
     * @return The elapsed time in String.
     */
    public String getStopwatchTime() {
        if (stopwatchLogger.getStopwatch() == null) {
            return "00:00";
        } else {
            return stopwatchLogger.getStopwatch().getFormattedElapsedTime();
        }
    }

    public void setStopwatchStartTime(long stopwatchStartTime) {
        stopwatchLogger.setStopwatchStartTime(stopwatchStartTime);
    }

    /**
     * Requests GPS updates again, e.g. once the location permission has been granted.
     */
    public void initLocation() {
        managerMediator.initLocationLogger(this);
    }

    /**
     * Toggles the Stopwatch between play and pause and updates the notification accordingly.
     */
    public void togglePlayStopwatch() {
        if (isStopwatchEnabled()) {
            stopwatchLogger.togglePlayStopwatch();
            updateNotificationPlayPauseActionIds();
            //if paused - update the leaderboard.
            if (stopwatchLogger.getStopwatch().isPaused()) {
                // Pausing refreshes the leaderboard for all periods and types. This requires a
                // non-null managerMediator, unlike the else branch.
                managerMediator.updateLeaderboard(LeaderboardManager.LeaderboardPeriodSelection.All, LeaderboardManager.LeaderboardTypeSelection.All);
            }
        } else {
            stopwatchLogger.togglePlayStopwatch();
            // generateTrackingOngoingNotification() reads the elapsed time, so getStopwatch() must
            // be non-null after this toggle.
            generateTrackingOngoingNotification();
        }
    }


    /**
     * Get current signed in state for any signed in account.
     *
     * @return Is signed in or not.
     */
    public boolean isUserSignedIn() {
       return State.UserIsSignedIn.get();
    }

    /**
     * Completes the current tracking session, resets the Stopwatch and shows the idle notification.
     */
    public void onTrackingSessionCompleted() {
        // managerMediator is null when the service was started or restarted without any bind. The
        // NullPointerException is reported, and the stopwatch is still reset and the idle
        // notification shown.
        try {
            managerMediator.onTrackingSessionCompleted();
        } catch (NullPointerException ex){

            logException(ex);
        }

        // stop the Stopwatch time and reset it
        stopwatchLogger.resetStopwatch();
        generateTrackingIdleNotification();
    }

    private void logException(NullPointerException ex) {
        // Lines use the platform line separator, and times are formatted as HH:mm only, without a
        // date.
        String crlf = System.getProperty("line.separator");

        String message = crlf + "NullPointerException" + ":" + crlf;
        message += "message: " + ex.getMessage() + crlf;
        message += crlf;
        message += "Fields:" + crlf;
        message += "managerMediator is '" + ((managerMediator ==null)? "null": "not null") +"'"+ crlf;
        message += "currentTimeMillis = '" + TimeUtils.format("HH:mm", System.currentTimeMillis()) +"'"+ crlf;
        message += crlf;
        message += "Stopwatch:" + crlf;
        if (stopwatchLogger != null) {
            if (stopwatchLogger.getStopwatch() != null) {
                message += "Stopwatch state = '" + stopwatchLogger.getStopwatch().getState() + "'" + crlf;
                message += "Stopwatch time = '" + stopwatchLogger.getStopwatch().getFormattedElapsedTime() + "'" + crlf;
            } else {
                message += "stopwatchLogger.getStopwatch() = 'null'" + crlf;
            }
        } else {
            message += "stopwatchLogger = 'null'" + crlf;
        }
        message += crlf;
        message += "Tracking:" + crlf;

        try {
            PersistingManager dataManager = PersistingManager.getInstance();

            message += "doActiveSessionExists = '"+dataManager.doActiveTrackingSessionExist(this, Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME)+"'" +crlf;
            // message is reassigned above, so a final copy is needed for capture by the anonymous
            // callback.
            final String outerMessage = message;

            // Append the latest historic entry before reporting.
            dataManager.loadHistoricEntries(this, new iDataCallback<List<HistoryEntryData>>() {
                @Override
                public void onDataReady(List<HistoryEntryData> data) {
                    String message = outerMessage + "historic entries found = '" + (data == null ? 0 : data.size() )+ "'" + crlf;

                    if (data != null) {
                        if (data.size() > 0) {
                            // The first list entry is reported as the latest, and its comment
                            // field is shown as the state.
                            message += "latest tracking, state = '" + data.get(0).getComment() + "'" + crlf;
                            message += "latest tracking, start time = '" + TimeUtils.format("HH:mm", data.get(0).getTimestampStart()) + "'" + crlf;
                            message += "latest tracking, end time = '" + TimeUtils.format("HH:mm", data.get(0).getTimestampEnd()) + "'" + crlf;
                        }
                    }

                    FirebaseCrashlytics.getInstance().recordException(new SportlerException(message));
                }

                @Override
                public void onFailed(String errorMessage) {
                    String message = outerMessage + "failed to load tracking data: "+ errorMessage + crlf;


                    FirebaseCrashlytics.getInstance().recordException(new SportlerException(message));
                }
            });
        } catch (Exception e) {
            String failureMessage = message + "failed to load tracking data: "+crlf;
            failureMessage+= e.getMessage()+crlf;

            FirebaseCrashlytics.getInstance().recordException(new SportlerException(failureMessage));
        }
    }

    private String getStopwatchLog()
    {
        String stopwatchTime;
        if (stopwatchLogger == null)
        {
            stopwatchTime = "stopwatchLogger is null";
        }
        else if (stopwatchLogger.getStopwatch() == null)
        {
            stopwatchTime = "stopwatch is null";
        }
        else
        {
            stopwatchTime = "stopwatch enabled: " + stopwatchLogger.getStopwatch().isEnabled() + ", time: " + stopwatchLogger.getStopwatch().getFormattedElapsedTime();
        }
        return stopwatchTime;
    }

    private String getIntentLog(Intent intent)
    {
        String intentAction;
        if (intent == null)
        {
            intentAction = "intent is null";
        }
        else if (intent.getAction() == null)
        {
            intentAction = "intent.getActivity() null";
        }
        else
        {
            intentAction = "intent.getActivity(): " + intent.getAction();
        }
        return intentAction;
    }

    /**
     * The Logger service always runs in foreground.
     */
    private void runForeground() {

        if (notificationManager == null) {
            // Get instance of Android notification manager
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // One of these two always assigns onGoingNotificationBuilder, which startForeground()
        // builds below. The ongoing variant needs a non-null stopwatch.
        if (isStopwatchEnabled()) {
            generateTrackingOngoingNotification();
        } else {
            generateTrackingIdleNotification();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground() below. On Android O and above,
            // starting foreground with a notification whose channel does not exist throws.
            createNotificationChannel();
        }

        // Make this foreground service to run tracking
        startForeground(ONGOING_NOTIFICATION_ID, onGoingNotificationBuilder.build());
    }

    /**
     * Shows the ongoing notification with the elapsed time and the play/pause and stop actions.
     */
    private void generateTrackingOngoingNotification() {

        // Pending intent for the play/pause action
        Intent playPauseActionIntent = new Intent(getApplicationContext(), LoggerService.class);
        playPauseActionIntent.setAction(NOTIFICATION_INTENT_ACTION_PLAY_PAUSE);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras;
        // these intents carry only an action.
        playPauseIntent = PendingIntent.getService(getApplicationContext(), notificationActionRequestCode,
                playPauseActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the current icon and title ids, so a rebuilt ongoing notification keeps the last
        // play/pause state.
        playPauseAction = new NotificationCompat.Action.Builder(playPauseActionIconId, getString(playPauseActionTitleId), playPauseIntent).build();

        // This intent will stop recording
        Intent stopActionIntent = new Intent(getApplicationContext(), LoggerService.class);
        stopActionIntent.setAction(NOTIFICATION_INTENT_ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(getApplicationContext(), notificationActionRequestCode,
                stopActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_stop_36dp, getString(R.string.notification_stop_button)
                , stopIntent).build();

        // Display time in notification
        String text = stopwatchLogger.getStopwatch().getFormattedElapsedTime();

        // A fresh builder each time. Later tick and play/pause updates modify whichever builder
        // was assigned last.
        onGoingNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        // setOnlyAlertOnce keeps the repeated notify() calls from alerting again, and setOngoing
        // keeps the user from swiping the notification away.
        onGoingNotificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setColor(getNotificationLogoColor())
                .setSmallIcon(R.drawable.ic_intro_sportler_logo_white_48dp)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getNotificationContentIntent())
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(playPauseAction)
                .setSound(null) //remove sound from Notification
                .addAction(stopAction);


        // Same id as startForeground(), so this replaces the foreground notification instead of
        // adding a second one.
        notificationManager.notify(ONGOING_NOTIFICATION_ID, onGoingNotificationBuilder.build());

    }

    private void generateTrackingIdleNotification() {

        String text = getString(R.string.notification_channel_description);

        // A new builder replaces the ongoing one. The idle notification has no actions and is not
        // ongoing, and it is posted under the same id.
        onGoingNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        onGoingNotificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setColor(getNotificationLogoColor())
                .setSmallIcon(R.drawable.ic_intro_sportler_logo_white_48dp)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(getNotificationContentIntent())
                .setOnlyAlertOnce(true)
                .setSound(null);  //remove sound from Notification


        notificationManager.notify(ONGOING_NOTIFICATION_ID, onGoingNotificationBuilder.build());

    }

    /**
     * Create the Notification Channel used on Android Oreo and above.
     */
    private void createNotificationChannel() {

        CharSequence name = getString(R.string.app_name);
        String description = getString(R.string.notification_channel_description);
        // Low importance shows the notification without sound, and the channel sound is also
        // cleared below.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager.createNotificationChannel(channel);

    }

    private void updateNotificationElapsedTime(String elapsedTime) {
        // runForeground() sets notificationManager and then always assigns
        // onGoingNotificationBuilder, so a non-null manager implies a builder exists.
        if (notificationManager != null) {
            // If stopwatch is paused we need to display a blinking status bar time
            String time = elapsedTime;
            // While paused the text blinks by the parity of the wall-clock second. At 1001 s it
            // shows elapsedTime, at 1002 s a single space. getStopwatch() must be non-null
            // whenever a tick arrives.
            if (stopwatchLogger.getStopwatch().isPaused()) {
                long now = System.currentTimeMillis() / 1000;
                if (now % 2 == 0) {
                    time = " ";
                }
            }
            onGoingNotificationBuilder.setContentText(time);
            notificationManager.notify(ONGOING_NOTIFICATION_ID, onGoingNotificationBuilder.build());
        }
    }

    /**
     * Changes the play/pause action icon and text according to the stopwatch state.
     *
     * The actions of the builder can not be modified in place, so they are cleared and added again.
     */
    private void updateNotificationPlayPauseActionIds() {
        // A null stopwatch is treated as running, so the pause icon is shown.
        if (stopwatchLogger.getStopwatch() != null && stopwatchLogger.getStopwatch().isPaused()) {
            playPauseActionIconId = R.drawable.ic_play_36dp;
            playPauseActionTitleId = R.string.notification_play_button;
        } else {
            playPauseActionIconId = R.drawable.ic_pause_36dp;
            playPauseActionTitleId = R.string.notification_pause_button;
        }

        // assign a new play pause action
        playPauseAction = new NotificationCompat.Action.Builder(
                playPauseActionIconId,
                getString(playPauseActionTitleId),
                playPauseIntent)
                .build();

        if (notificationManager != null) {

            // mActions is the builder's own action list. Clearing it and re-adding keeps
            // play/pause first and stop second. Without the clear, every toggle would append
            // another pair of actions.
            onGoingNotificationBuilder.mActions.clear();
            onGoingNotificationBuilder.addAction(playPauseAction)
                    .addAction(stopAction);

            // display notification
            notificationManager.notify(ONGOING_NOTIFICATION_ID, onGoingNotificationBuilder.build());
        }
    }

    /**
     * Fetch the PendingIntent opening the app when the notification is pressed. It is created once and reused.
     *
     * @return The requested intent.
     */
    private PendingIntent getNotificationContentIntent() {
        if (contentIntent == null) {
            Intent i = new Intent(getApplicationContext(), TabActivity.class);
            i.setAction(Intent.ACTION_MAIN);

            // Built once and cached, so every notification rebuild reuses the same content intent.
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }

    /**
     * Fetch the notification logo color. It is resolved once and reused.
     *
     * @return The requested Color.
     */
    private int getNotificationLogoColor() {

        // -1 marks the color as not resolved yet. A resolved color whose int value is -1 would be
        // looked up again on every call.
        if (notificationLogoColor != -1) {
            return notificationLogoColor;
        } else {
            // Context.getColor() exists from API 23; older versions go through
            // Resources.getColor().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notificationLogoColor = getColor(R.color.colorAccent);
            } else {
                notificationLogoColor = getResources().getColor(R.color.colorAccent);
            }
            return notificationLogoColor;
        }

    }

    /**
     * Releases the stopwatch and the mediator, unregisters from the bus and stops the service.
     */
    private void destroyService() {
        if (stopwatchLogger != null)
            stopwatchLogger.onDestroy();

        if (managerMediator != null)
            managerMediator.onDestroy();

        //unregister bus to not receive broadcasts since we are destroying (ie. disposing of) service.
        try {
            // Otto throws IllegalArgumentException when the object is not registered, so a
            // repeated destroyService() does not crash here.
            SportlerApplication.bus.unregister(this);
        } catch (IllegalArgumentException ex) {

        }

        // stopSelf() ends the started state. While clients remain bound, the system keeps the
        // service until they unbind.
        stopSelf();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    /**
     * When the service is destroyed while the stopwatch is enabled or notifications are still active, tracking may have been lost. This is logged to Firebase.
     */
    private void generateOnDestroyDebugLog() {

        // Recorded as non-fatal Crashlytics exceptions; the service is destroyed regardless.
        if (isStopwatchEnabled()) {
            String stopwatchTime = stopwatchLogger.getStopwatch().getFormattedElapsedTime();
            boolean stopwatchPaused = stopwatchLogger.getStopwatch().isPaused();


            FirebaseCrashlytics.getInstance().recordException(new SportlerException("Was logging lost? - Service destroy even though stopwatch is enabled. Stopwatch time: " + stopwatchTime + ", Paused: " + stopwatchPaused));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //from API 23 the active notifications can be checked
            if (notificationManager != null) {
                // getActiveNotifications() lists this app's posted notifications, including the
                // foreground notification if it is still shown.
                if (notificationManager.getActiveNotifications() != null) {
                    if (notificationManager.getActiveNotifications().length > 0) {

                        FirebaseCrashlytics.getInstance().recordException(new SportlerException("Was logging lost? - Service destroy even though there is still active notifications"));

                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The mediator is created here without the location logger; only the resume path
        // initializes it.
        createManagerMediatorIfNotExist(false);

        // onBind() runs only for the first bind with a given intent. Because onUnbind() returns
        // true, later binds go to onRebind(), which does not call activityConnected().
        activityConnected();

        return serviceBinder;
    }

    private void createManagerMediatorIfNotExist(boolean startLogEntryCreationManager) {
        Log.d(TAG, "::createManagerMediatorIfNotExist");
        if (managerMediator == null) {
            managerMediator = new ManagerMediator(this);

            if (startLogEntryCreationManager) {
                //init the location logger, used when an ongoing tracking session is resumed
                managerMediator.initLocationLogger(this);
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

    }

    @Override
    public boolean onUnbind(Intent intent) {

        //without an ongoing tracking session the service is not needed once unbound
        if (!isStopwatchEnabled()) {
            // With the stopwatch enabled the service stays alive while unbound, so tracking
            // continues.
            destroyService();
        }

        // Returning true makes the system call onRebind() for clients binding later.
        return true;
    }

    /**
     * Called when an activity binds to the service; starts the mediator and initializes the user login state.
     */
    private void activityConnected() {

        // managerMediator is non-null here because onBind() creates it first.
        managerMediator.onStart();

        managerMediator.initUserLoginState();
    }


    /**
     * Bus event updating the elapsed time in the notification.
     *
     * @param message The getMessage containing the time.
     */
    @Subscribe
    public void getMessage(StopwatchTickMessage message) {
        // Otto dispatches on the parameter type StopwatchTickMessage, so the method name does not
        // matter.
        updateNotificationElapsedTime(message.getTime());
    }


    /**
     * Binder returned to activities binding to the logger service
     */
    public class LoggerServiceBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        LoggerService getService() {
            return LoggerService.this;
        }
    }


    /**
     * The friends selected to be tracked have been changed at UI level.
     *
     * @param activeSelectedIds The selected contacts.
     */
    public void selectedFriendsChanged(List<ContactEntry> activeSelectedIds) {
        // Like the other delegating methods below, this needs managerMediator, which is created on
        // the first bind or on a resume.
        managerMediator.selectedFriendsChanged(activeSelectedIds);
    }

    /**
     * Retrieve the tracking data of the current session.
     * @param callback This is where the TrackingData for current active session is returned to.
     */
    public void getTrackingData(iDataCallback<SystemResumeTrackingData> callback)
    {
        managerMediator.getTrackingData(callback);
    }

    /**
     * Retrieve the tracking statistics.
     * @param callback This is where the tracking statistics values will be returned to.
     */
    public void getTrackingStatistics(iDataCallback<TrackStatisticsMessage> callback)
    {
        managerMediator.getTrackingStatistics(callback);
    }

    /**
     * Retrieve the location sharing data of friends.
     * @param callback This is where the location data will be returned to.
     */
    public void getLocationData(iDataCallback<Collection<LocationSharingEntryData>> callback)
    {
        managerMediator.getLocationData(callback);
    }

    /**
     * Retrieve the piste data.
     * @param callback This is where the piste data will be returned to.
     */
    public void getPisteData(iDataCallback<Collection<SnowActivityCompletedMessage>> callback)
    {
        managerMediator.getPisteData(callback);

    }

    /**
     * Request the leaderboard data for the given period and type.
     *
     * @param callback Receives the leaderboard entries and score statistics.
     */
    public void requestLeaderboardData( LeaderboardManager.LeaderboardPeriodSelection leaderboardPeriodSelection, LeaderboardManager.LeaderboardTypeSelection leaderboardTypeSelection, iDataCallback<Pair<SortedList<LeaderboardEntry>, ScoreStatistics>> callback) {
        managerMediator.requestLeaderboardData(leaderboardPeriodSelection, leaderboardTypeSelection, callback);
    }

    /**
     * Request the resort data.
     * @param callback Receives the resort entries.
     */
    public void requestResortData(iDataCallback<SortedList<ResortEntry>> callback) {
        managerMediator.requestResortData(callback);
    }

    @Override
    public void onDestroy() {
        // The debug check runs before super.onDestroy().
        generateOnDestroyDebugLog();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
