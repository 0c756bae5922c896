/*
 * Robolectric tests of the tracking flow, from starting a session in TabActivity through GPS
 * fixes, pause, stop, summary and history, plus session resume, permission, notification, rating,
 * intro, settings and about screens. A LocationManager shadow enforces the fine-location
 * permission, so tests that track grant it before binding LoggerService. setUp marks the intro as
 * seen and enables GPS. Each test keeps its service and activity controllers in fields so that
 * tearDown can close the activity first, end any live session, then unbind the service. Background
 * work is awaited by polling loops of up to 250 × 20 ms, about five seconds, that sleep and then
 * drain the main looper.
 */
package com.taltanex.sportler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.analysis.support.Track;
import com.taltanex.sportler.analysis.support.UserActivity;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracking a session from the launcher: start, GPS fixes to the live cards, pause, stop, summary
 * and history; the resume of a stored session; the location permission; the notification's
 * actions; the first-run intro, settings and about screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackingTest.PermissionCheckingLocationManager.class)
public class TrackingTest {

    /**
     * Robolectric's LocationManager hands out updates without the location permission. Android
     * throws SecurityException then, and the app relies on that to ask for the permission.
     */
    @Implements(LocationManager.class)
    public static class PermissionCheckingLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM, LocationListener listener) {
            // The check reads the application's permission state, which the tests change through
            // grantPermissions on the application shadow.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("ACCESS_FINE_LOCATION not granted");
            }
            // Once the permission is granted, the stock shadow records the listener, which is what
            // getLocationUpdateListeners later reports.
            super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
        }
    }

    /**
     * Both controllers stay null in tests that never build them, and tearDown checks each before
     * use.
     */
    private ServiceController<LoggerService> service;
    private ActivityController<TabActivity> activity;

    /**
     * Marking the intro as shown lets launches go straight to TabActivity; only the first-run test
     * sets it back to false.
     */
    @Before
    public void setUp() {
        SharedPreferencesHelper.write(AppTestSupport.app(), Configuration.SHARED_PREFERENCES_KEY_WELCOME_INTRO_SHOWN, true);
        // Enabling the GPS provider lets the service's request for GPS updates proceed.
        shadowOf(AppTestSupport.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // The activity is torn down before the service, so it is no longer bound when the
            // service is destroyed.
            activity.pause().stop().destroy();
        }
        if (service != null) {
            // An unbound service with a stopped stopwatch releases its managers and bus subscriptions
            if (service.get().getStopwatchState() != Stopwatch.State.DISABLED) {
                service.get().onTrackingSessionCompleted();
            }
            service.unbind().destroy();
        }
        // Idling runs any work posted during teardown before the next test starts.
        AppTestSupport.idle();
    }

    @Test
    public void trackedFixesShowOnLiveCardsAndStoppedSessionInSummaryAndHistory() throws Exception {
        // The permission is granted before binding, so the service's update request does not hit
        // the shadow's SecurityException.
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();
        TabActivity tab = activity.get();

        tab.findViewById(R.id.button_play_pause).performClick();
        AppTestSupport.idle();

        // 300 m steps due north: four downhill, then three uphill
        double[] altitudes = {2000, 1950, 1900, 1850, 1800, 1830, 1860, 1890};
        // Speeds are in m/s, and the last one, 4, is what the speed card should show as 4 × 3.6 =
        // 14.4 km/h.
        float[] speeds = {8f, 12f, 15f, 14f, 11f, 3f, 3f, 4f};
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < altitudes.length; i++) {
            // A 0.0027° latitude step is the 300 m step the comment above describes; longitude and
            // source stay fixed.
            fixes.add(AppTestSupport.feedFix(1, 47.0 + i * 0.0027, 11.0, altitudes[i], speeds[i]));
        }

        // Expected distances come from Location.distanceTo on the same fixes, so they match the
        // app's figures to the displayed decimal. A step counts as downhill when altitude falls,
        // giving four downhill steps (2000→1800) and three uphill (1800→1890).
        float downhill = 0, uphill = 0;
        for (int i = 1; i < fixes.size(); i++) {
            float step = fixes.get(i - 1).distanceTo(fixes.get(i));
            if (altitudes[i] < altitudes[i - 1]) {
                downhill += step;
            } else {
                uphill += step;
            }
        }
        View live = tab.getLiveFragment().getView();
        assertEquals(String.format("%.1f", 4f * 3.6f), value(live, R.string.card_header_speed, R.id.firstValue));
        // The distance card shows downhill, uphill and total in km to one decimal, about 1.2, 0.9
        // and 2.1 here.
        assertEquals(String.format("%.1f", downhill / 1000), value(live, R.string.card_header_distance, R.id.firstValue));
        assertEquals(String.format("%.1f", uphill / 1000), value(live, R.string.card_header_distance, R.id.secondValue));
        assertEquals(String.format("%.1f", (downhill + uphill) / 1000), value(live, R.string.card_header_distance, R.id.thirdValue));
        // The altitude card shows the last fix's altitude with locale grouping, for example
        // "1,890".
        assertEquals(String.format("%,d", 1890), value(live, R.string.card_header_altitude, R.id.firstValue));

        // pause, one more fix closes the tracked part, then stop
        tab.findViewById(R.id.button_play_pause).performClick();
        // This fix is also 300 m further north, yet the summary total below equals only the
        // tracked steps, so distance while paused is not counted.
        AppTestSupport.feedFix(1, 47.0 + 8 * 0.0027, 11.0, 1890, 0f);
        assertEquals(tab.getString(R.string.tab_button_resume), ((TextView) tab.findViewById(R.id.button_play_pause)).getText().toString());
        // Stop completes the session and opens the summary sheet under the tag "summary".
        tab.findViewById(R.id.button_stop).performClick();
        AppTestSupport.idle();

        // the summary sheet fills its values once its background fetch is back
        SummaryBottomSheetDialog summary = (SummaryBottomSheetDialog) tab.getSupportFragmentManager().findFragmentByTag("summary");
        TextView summaryTotal = summary.getDialog().findViewById(R.id.distance_layout).findViewById(R.id.thirdValue);
        String total = String.format("%.1f", (downhill + uphill) / 1000);
        // Sleeping gives the summary's background fetch time to finish, and idling delivers its
        // result to the views.
        for (int i = 0; i < 250 && !total.contentEquals(summaryTotal.getText()); i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        assertEquals(total, summaryTotal.getText().toString());
        summary.dismiss();

        ViewPager pager = tab.findViewById(R.id.view_pager);
        // Page 1 of the pager is the history list.
        pager.setCurrentItem(1);
        AppTestSupport.idle();
        RecyclerView history = tab.findViewById(R.id.history_list);
        // The single session just stopped should be the only history entry.
        assertEquals(1, history.getAdapter().getItemCount());
    }

    @Test
    public void liveSpeedCardOpensDetailsThatFollowTheFixes() throws Exception {
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();
        // Tracking must be running for the details screen to receive the fixes fed below.
        activity.get().findViewById(R.id.button_play_pause).performClick();

        // The click goes to the card's touch_interceptor, the view that opens the details.
        card(activity.get().getLiveFragment().getView(), R.string.card_header_speed).findViewById(R.id.touch_interceptor).performClick();
        Intent opened = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(CardDetailsActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<CardDetailsActivity> details = Robolectric.buildActivity(CardDetailsActivity.class, opened).setup();
        AppTestSupport.idle();

        // A fix at 10 m/s should show as 10 × 3.6 = 36.0 on the details screen.
        AppTestSupport.feedFix(1, 47.0, 11.0, 2000, 10f);
        assertEquals(String.format("%.1f", 36f), ((TextView) details.get().findViewById(R.id.firstValue)).getText().toString());
        // Closing the details screen here leaves only the tab activity and service for tearDown.
        details.pause().stop().destroy();
    }

    @Test
    public void firstRunShowsWelcomeIntroOnlyUntilItIsFinished() throws Exception {
        // This overrides setUp, so the launch starts the intro.
        SharedPreferencesHelper.write(AppTestSupport.app(), Configuration.SHARED_PREFERENCES_KEY_WELCOME_INTRO_SHOWN, false);
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();
        Intent introIntent = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(WelcomeIntroActivity.class.getName(), introIntent.getComponent().getClassName());

        // the user pages through the intro to its end
        WelcomeIntroActivity intro = Robolectric.buildActivity(WelcomeIntroActivity.class, introIntent).setup().get();
        // At most five rounds, each clicking Done then Next and letting a second pass for page
        // changes, stop as soon as the intro finishes.
        for (int i = 0; i < 5 && !intro.isFinishing(); i++) {
            clickText(intro.getWindow().getDecorView(), "Done");
            clickText(intro.getWindow().getDecorView(), "Next");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The intro's result is delivered to TabActivity by hand, and the flag checked below is
        // only set once that result arrives.
        shadowOf(activity.get()).receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());

        assertTrue(SharedPreferencesHelper.readBoolean(AppTestSupport.app(), Configuration.SHARED_PREFERENCES_KEY_WELCOME_INTRO_SHOWN, false));
    }

    @Test
    public void refusedLocationPermissionRequestsItAndStartsGpsOnceGranted() {
        // Android binds the service after the activity has asked for it, so the activity hears
        // the service's request
        activity = Robolectric.buildActivity(TabActivity.class).create();
        service = AppTestSupport.bindLoggerService();
        activity.start().postCreate(null).resume().visible();
        AppTestSupport.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // No permission was granted, so the shadow threw SecurityException and no location
        // listener was registered.
        assertTrue(shadowOf(AppTestSupport.locationManager()).getLocationUpdateListeners().isEmpty());

        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The user's grant is passed to the activity as Android would, after which the service
        // requests updates again.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertFalse(shadowOf(AppTestSupport.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void restartedServiceResumesPausedSessionWithItsElapsedTime() throws Exception {
        // The stored session started ten minutes ago, so the resumed stopwatch must read at least
        // 10:00.
        long start = System.currentTimeMillis() - 10 * 60_000;
        storePausedSession(start);
        // The service is created without binding, as when the system restarts it on its own.
        service = Robolectric.buildService(LoggerService.class).create();

        // the system recreates a killed sticky service with no intent
        service.get().onStartCommand(null, 0, 1);

        awaitStopwatch(Stopwatch.State.PAUSED);
        assertTimedFromSessionStart(start);
    }

    @Test
    public void appUpdateResumesPausedSessionWithItsElapsedTime() throws Exception {
        long start = System.currentTimeMillis() - 10 * 60_000;
        storePausedSession(start);
        service = Robolectric.buildService(LoggerService.class).create();

        // Android tells the updated app through the manifest's receiver
        AppTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(AppTestSupport.app().getPackageName()));
        AppTestSupport.idle();
        // Robolectric records the receiver's startService call without running it, so the test
        // delivers that intent to onStartCommand itself.
        Intent sent = shadowOf(AppTestSupport.app()).getNextStartedService();
        assertEquals(LoggerService.INTENT_ACTION_APP_UPDATED, sent.getAction());
        service.get().onStartCommand(sent, 0, 1);

        awaitStopwatch(Stopwatch.State.PAUSED);
        assertTimedFromSessionStart(start);
    }

    @Test
    public void appUpdateAfterARestartKeepsTheResumedSessionRunning() throws Exception {
        storePausedSession(System.currentTimeMillis() - 10 * 60_000);
        service = Robolectric.buildService(LoggerService.class).create();
        service.get().onStartCommand(null, 0, 1);
        awaitStopwatch(Stopwatch.State.PAUSED);

        // Start id 2 follows the restart's id 1; an update during an already resumed session must
        // neither stop the service nor change its state.
        service.get().onStartCommand(new Intent(LoggerService.INTENT_ACTION_APP_UPDATED), 0, 2);
        AppTestSupport.idle();

        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Stopwatch.State.PAUSED, service.get().getStopwatchState());
    }

    @Test
    public void launchOffersStoredSessionAndContinuesItFromItsStart() throws Exception {
        long start = System.currentTimeMillis() - 10 * 60_000;
        storePausedSession(start);
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();

        // The dialog offering to continue the stored session is the latest alert shown at launch.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.get().getString(R.string.active_session_exists_dialog_title), shadowOf(dialog).getTitle().toString());
        // The positive button continues the session, so the stopwatch should run from the stored
        // start.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        assertEquals(Stopwatch.State.RUNNING, service.get().getStopwatchState());
        assertTimedFromSessionStart(start);
    }

    @Test
    public void notificationActionsPauseResumeAndStopTrackingAndTheAppShowsTheSummary() throws Exception {
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();
        activity.get().findViewById(R.id.button_play_pause).performClick();
        for (int i = 0; i < 5; i++) {
            // Five fixes step south, 20 m lower each, at 10 m/s, so the session has tracked data
            // before the notification is used.
            AppTestSupport.feedFix(1, 47.0 - i * 0.001, 11.0, 2000 - i * 20, 10f);
        }
        // the user leaves the app and uses the notification
        activity.pause().stop();

        // Action 0 toggles pause and play; once paused, its title changes to the play label.
        pressNotificationAction(0);
        assertEquals(Stopwatch.State.PAUSED, service.get().getStopwatchState());
        assertEquals(AppTestSupport.app().getString(R.string.notification_play_button), notification().actions[0].title.toString());

        pressNotificationAction(0);
        assertEquals(Stopwatch.State.RUNNING, service.get().getStopwatchState());

        // Action 1 stops the session, and the notification left afterwards has no actions.
        pressNotificationAction(1);
        assertEquals(Stopwatch.State.DISABLED, service.get().getStopwatchState());
        assertNull(notification().actions);

        // stop brings the app to the front, which shows the finished session's summary
        assertEquals(TabActivity.class.getName(), shadowOf(AppTestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        // Resuming the stopped activity is what brings up the summary sheet for the finished
        // session.
        activity.start().resume();
        AppTestSupport.idle();
        assertNotNull(activity.get().getSupportFragmentManager().findFragmentByTag("summary"));
    }

    @Test
    public void rateAppPromptAfterFourSessionsCanBePostponedByFourMore() throws Exception {
        for (int day = 4; day >= 1; day--) {
            // Four finished sessions (null comment), one per day over the last four days, reach
            // the default threshold of 4 for the rating prompt.
            storeSession(System.currentTimeMillis() - day * 86_400_000L, null);
        }
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();

        DialogFragment filter = null;
        for (int i = 0; i < 250 && filter == null; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
            // The filter dialog is a framework DialogFragment, so it is looked up in
            // getFragmentManager under the tag "dialog", not in the support manager.
            filter = (DialogFragment) activity.get().getFragmentManager().findFragmentByTag("dialog");
        }
        assertNotNull(filter);
        // A thumbs-up leads to the rating dialog whose title is checked next.
        filter.getDialog().findViewById(R.id.thumbUpLayout).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.get().getString(R.string.rate_app_rate_dialog_header), shadowOf(rate).getTitle().toString());

        // "later" moves the prompt to four sessions from now
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        String thresholdKey = activity.get().getString(R.string.preferences_rate_app_historic_count_before_show_key);
        // The read uses 4 as its default, so the loop waits until the stored threshold moves away
        // from 4.
        for (int i = 0; i < 250 && SharedPreferencesHelper.readInt(activity.get(), thresholdKey, 4) == 4; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        // Four sessions already done plus four more gives the new threshold of 8.
        assertEquals(8, SharedPreferencesHelper.readInt(activity.get(), thresholdKey, 4));
    }

    @Test
    public void segmentOfSwayingClimbIsRidingLift() {
        // A chair lift climbs north, swaying between 0 and 8 degrees, at an uneven speed
        List<LogEntry> entries = new ArrayList<>();
        double latitude = 47.0, longitude = 11.0;
        for (int i = 0; i < 20; i++) {
            double heading = Math.toRadians(i % 2 == 0 ? 0 : 8);
            // Each step covers 10 m: latitude advances by 10·cos(heading) over 111 320 m per
            // degree, and longitude scales by cos(latitude) for the narrower degrees east–west.
            latitude += 10 * Math.cos(heading) / 111_320.0;
            longitude += 10 * Math.sin(heading) / (111_320.0 * Math.cos(Math.toRadians(latitude)));
            // Altitude rises 2 m per second, from 1500 to 1538, while speed alternates between 2
            // and 12 m/s.
            entries.add(logEntry(LogEntryType.Tracking, i * 1000L, latitude, longitude, 1500 + i * 2, i % 2 == 0 ? 2f : 12f));
        }

        // The whole climb should form one first segment, classed as RidingLift.
        assertEquals(UserActivity.RidingLift, new Track(entries).getPathSegments().get(0).getUserActivity());
    }

    @Test
    public void menuOpensSettingsWhoseChoicesApplyOnClose() throws Exception {
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();
        shadowOf(activity.get()).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Scrolling makes the list bind the preference's row, so clickText can find its title
        // among the laid-out views.
        screen.scrollToPreference(settings.get().getString(R.string.preferences_location_sharing_show_self_key));
        AppTestSupport.idle();
        clickText(settings.get().getWindow().getDecorView(), settings.get().getString(R.string.label_preferences_location_sharing_show_self_title));
        // The shared state is still unchanged while the settings screen is open.
        assertFalse(State.LocationSharingShowSelf.get());
        // Calling finish before the pause–stop–destroy sequence makes the close a real exit, which
        // is when the choice is applied.
        settings.get().finish();
        settings.pause().stop().destroy();

        assertTrue(State.LocationSharingShowSelf.get());
    }

    @Test
    public void menuOpensAboutWithVersion() throws Exception {
        service = AppTestSupport.bindLoggerService();
        activity = AppTestSupport.launch();
        shadowOf(activity.get()).clickMenuItem(R.id.action_about);
        Intent opened = shadowOf(activity.get()).getNextStartedActivity();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();

        // The about screen must show BuildConfig.VERSION_NAME somewhere in its visible text.
        assertTrue(AppTestSupport.screenText(about.getWindow().getDecorView()).contains(BuildConfig.VERSION_NAME));
    }

    /** Stores an active session as the app's log list does: started, then tracked, then paused. */
    private void storePausedSession(long start) {
        // The in-progress comment is what makes the stored session count as active rather than
        // finished.
        storeSession(start, AppTestSupport.app().getString(R.string.database_tracking_session_in_progress));
    }

    /** Stores a session as the app's log list does; a finished one has no comment left. */
    private void storeSession(long start, String comment) {
        Context app = AppTestSupport.app();
        List<LogEntry> entries = new ArrayList<>();
        // Two Tracking entries a minute apart, then a NotTracking entry two minutes in, form the
        // started, tracked and paused sequence.
        entries.add(logEntry(LogEntryType.Tracking, start, 47.0, 11.0, 2000, 10f));
        entries.add(logEntry(LogEntryType.Tracking, start + 60_000, 47.001, 11.0, 1950, 10f));
        entries.add(logEntry(LogEntryType.NotTracking, start + 120_000, 47.001, 11.0, 1950, 0f));
        PersistingManager persistingManager = PersistingManager.getInstance();
        // startTrackingSession returns the new session's id, which the continue call below writes
        // to.
        long sessionId = persistingManager.startTrackingSession(app, entries.get(0), app.getString(R.string.database_tracking_session_created), false);
        // Statistics are recalculated from the same entries so the stored session carries
        // consistent totals; the comment parameter marks it finished (null) or active.
        persistingManager.continueTrackingSession(app, sessionId, DataAnalyzer.recalculateTrackStatistics(new LoggingData(entries), false), entries, comment);
    }

    /** The stopwatch counts from the stored session's start: ten minutes ago, plus the time the test took. */
    private void assertTimedFromSessionStart(long start) {
        String[] minutesAndSeconds = service.get().getStopwatchTime().split(":");
        // The "mm:ss" text becomes seconds, for example "10:03" gives 10 × 60 + 3 = 603.
        long seconds = Long.parseLong(minutesAndSeconds[0]) * 60 + Long.parseLong(minutesAndSeconds[1]);
        // The upper bound is the real time since start, so a stopwatch that ran ahead of the
        // stored start would also fail.
        assertTrue(service.get().getStopwatchTime(), seconds >= 600 && seconds <= (System.currentTimeMillis() - start) / 1000);
    }

    private void awaitStopwatch(Stopwatch.State state) throws InterruptedException {
        // The loop polls the service's state until it matches or the attempts run out, and the
        // assert after it reports the last state seen.
        for (int i = 0; i < 250 && service.get().getStopwatchState() != state; i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        assertEquals(state, service.get().getStopwatchState());
    }

    private static LogEntry logEntry(LogEntryType type, long time, double latitude, double longitude, double altitude, float speed) {
        // The fix is built as a GPS Location so that LogEntry's Location constructor can read
        // time, position, altitude and speed from it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        return new LogEntry(type, location);
    }

    private Notification notification() {
        NotificationManager notificationManager = (NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the tracking one whose actions the tests press.
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    /** Presses an action of the ongoing notification; Android then starts the service with its intent. */
    private void pressNotificationAction(int index) throws Exception {
        // Clearing first makes sure the next started service is the one this action sends.
        shadowOf(AppTestSupport.app()).clearStartedServices();
        notification().actions[index].actionIntent.send();
        // Robolectric only records the start, so the intent is delivered to onStartCommand by hand
        // with start id 2.
        service.get().onStartCommand(shadowOf(AppTestSupport.app()).getNextStartedService(), 0, 2);
        AppTestSupport.idle();
    }

    private static void clickText(View view, String text) {
        // The search is depth-first and does not stop at the first match, so every view with this
        // exact text is clicked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // a button, or the list item holding the title, takes the click
            View item = view;
            // The walk climbs to the nearest clickable ancestor, or stops at the root if none is
            // clickable.
            while (!item.isClickable() && item.getParent() instanceof View) {
                item = (View) item.getParent();
            }
            item.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }


    /** The text of a value field in the live card with the given header. */
    private static String value(View live, int headerRes, int valueId) {
        return ((TextView) card(live, headerRes).findViewById(valueId)).getText().toString();
    }

    private static View card(View live, int headerRes) {
        // Only the cards currently laid out as children of card_list are searched.
        ViewGroup cardList = live.findViewById(R.id.card_list);
        String header = live.getResources().getString(headerRes);
        for (int i = 0; i < cardList.getChildCount(); i++) {
            View card = cardList.getChildAt(i);
            TextView cardHeader = card.findViewById(R.id.header);
            if (cardHeader != null && header.contentEquals(cardHeader.getText())) {
                return card;
            }
        }
        // A missing header fails the test with the header text instead of returning null.
        throw new AssertionError("no card " + header);
    }

}
