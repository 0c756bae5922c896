package com.taltanex.sportler;

import static com.taltanex.sportler.AppTestSupport.app;
import static com.taltanex.sportler.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.tabs.TabLayout;
import com.taltanex.sportler.backup.BackupRestoreIntentService;
import com.taltanex.sportler.managers.DataManager;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.view.adapters.CursorRecyclerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The History tab and its screens, on sessions recorded through the app's own DataManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static final long DAY = 24 * 3600_000L;
    // 2024-01-15 09:00 UTC
    private static final long FIRST_DAY = 1705309200000L;
    private static final int FIXES = 12;
    private static final long FIX_INTERVAL = 20_000L;

    private ServiceController<LoggerService> loggerService;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // The data manager is a singleton that keeps the context it was first made with
        DataManager.getInstance(app()).onDestroy();
        // The user has allowed location access, so the logger service listens to GPS
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loggerService = AppTestSupport.bindLoggerService();
        // Background tasks run at once where they are started, so each step can be checked in turn
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Screens and service leave the bus, which outlives the test
        Collections.reverse(screens);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        loggerService.unbind().destroy();
        State.TrackerState.set(State.TrackerStates.Stopped);
    }

    //region Session list

    @Test
    public void listShowsEmptyViewThenRefreshesWithFinishedSessionsNewestOnTop() throws Exception {
        TabActivity activity = launchHistoryTab();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());

        // Sessions that end while the list is shown reach it through DatabaseChangedMessage
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + DAY, 47.2, 2400);

        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        List<String> rows = rowsTopDown(activity.findViewById(R.id.history_list));
        assertEquals(2, rows.size());
        assertEquals(date(FIRST_DAY + DAY) + "|" + time(FIRST_DAY + DAY) + " - " + time(FIRST_DAY + DAY + (FIXES - 1) * FIX_INTERVAL)
                + "|" + activity.getString(R.string.gps_location_unknown) + "|Speed|28.8|km/h|Distance|1.3|km|Altitude|2340.0|m|", rows.get(0));
        assertTrue(rows.get(1).startsWith(date(FIRST_DAY) + "|"));
    }

    @Test
    public void historyTabShowsTheSessionJustStoppedAtTheTop() throws Exception {
        for (int day = 0; day < 5; day++) {
            recordSession(FIRST_DAY + day * DAY, 47.0, 2000);
        }
        TabActivity activity = launchHistoryTab();
        RecyclerView list = activity.findViewById(R.id.history_list);
        // The user scrolls down to the oldest session, then records a new one on the Live tab
        list.scrollToPosition(0);
        idle();
        assertTrue(rowsTopDown(list).get(0).startsWith(date(FIRST_DAY + DAY)));
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        idle();
        activity.findViewById(R.id.button_play_pause).performClick();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 6; i++) {
            Location fix = fix(System.currentTimeMillis(), 47.3 - i * 0.001, 11.3, 1800 - i * 10, 6);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            idle();
        }
        long stopped = System.currentTimeMillis();
        activity.findViewById(R.id.button_stop).performClick();
        idle();

        showHistoryTab(activity);

        assertTrue(rowsTopDown(list).get(0).startsWith(date(stopped)));
    }

    @Test
    public void listClosesItsDatabaseWhenItsViewGoes() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        ActivityController<TabActivity> controller = AppTestSupport.launch();
        RecyclerView list = controller.get().findViewById(R.id.history_list);
        SQLiteDatabase listDatabase = ((SQLiteCursor) ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor()).getDatabase();
        assertTrue(listDatabase.isOpen());

        controller.pause().stop().destroy();

        assertFalse(listDatabase.isOpen());
    }

    //endregion

    //region Session detail

    @Test
    public void detailShowsTheSessionAndSavesItsNotes() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + DAY, 47.2, 2400);
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);

        assertEquals(DateFormat.getMediumDateFormat(detail).format(new Date(FIRST_DAY + DAY)), ((TextView) detail.findViewById(R.id.date_text)).getText().toString());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.trimmed_text).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.merged_text).getVisibility());
        String cards = AppTestSupport.screenText(detail.findViewById(R.id.card_list));
        assertTrue(cards, cards.contains("Speed\nMin\n14.4\nkm/h\nMax\n28.8\nkm/h\nAverage\n21.1\nkm/h\n"));
        assertTrue(cards, cards.contains("Altitude\nMin\n2,235\nm\nMax\n2,340\nm\n"));
        // Speed and altitude charts, each with a point per fix, and the track on the map card
        List<LineChart> charts = viewsOfType(detail.findViewById(R.id.card_list), LineChart.class);
        assertEquals(2, charts.size());
        assertEquals(FIXES, charts.get(0).getData().getEntryCount());
        assertEquals(FIXES, charts.get(1).getData().getEntryCount());
        assertTrue(googleMapOf(detail.findViewById(R.id.card_list)).getPolylines().size() > 1);

        // Notes: tap the hint, write, done
        detail.findViewById(R.id.notes_empty).performClick();
        EditText notes = detail.findViewById(R.id.notes);
        assertEquals(View.VISIBLE, notes.getVisibility());
        notes.setText("Powder day");
        detail.findViewById(R.id.notes_done_button).performClick();
        idle();
        assertEquals("Powder day", storedSessions().get(1).getNotes());
    }

    @Test
    public void detailMenuBacksUpAndSharesTheFileAndReportsAnIssueWithIt() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);

        detail.findViewById(R.id.history_bottom_button_menu).performClick();
        clickInLatestDialog(R.id.backup_button);
        runBackupService();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser comes to the front in a task of its own
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, chooser.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(readShared(send).contains("<gpx"));

        detail.findViewById(R.id.history_bottom_button_menu).performClick();
        clickInLatestDialog(R.id.report_report_issue_button);
        runBackupService();
        Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(detail.getString(R.string.sportler_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(readShared(email).contains("<gpx"));
    }

    @Test
    public void detailMenuDeletesTheSession() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + DAY, 47.2, 2400);
        TabActivity activity = launchHistoryTab();
        HistoryActivity detail = openDetail(activity, 0);

        detail.findViewById(R.id.history_bottom_button_menu).performClick();
        clickInLatestDialog(R.id.delete_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(detail.isFinishing());
        assertEquals(1, storedSessions().size());
        assertEquals(FIRST_DAY, storedSessions().get(0).getTimestampStart());
        assertEquals(1, rowsTopDown(activity.findViewById(R.id.history_list)).size());
    }

    //endregion

    //region Helpers

    private static void clickInLatestDialog(int viewId) {
        ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
        idle();
    }

    /** Runs the backup that the app asked for, as Android runs its intent service. */
    private static void runBackupService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(BackupRestoreIntentService.class.getName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        Robolectric.buildIntentService(BackupRestoreIntentService.class, intent).create().handleIntent().destroy();
        idle();
    }

    /** The backup file behind the shared stream, which the app's FileProvider serves from the external cache. */
    private static String readShared(Intent send) throws Exception {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app().getPackageName() + ".com.taltanex.sportler.provider", stream.getAuthority());
        return new String(Files.readAllBytes(new File(app().getExternalCacheDir(), stream.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Feeds GPS fixes to the app's DataManager while tracking, as the logger service does, and
     * ends the session as a stop does: 12 fixes, 20 s apart, heading south downhill.
     */
    private static void recordSession(long start, double latitude, double altitude) {
        DataManager dataManager = DataManager.getInstance(app());
        State.TrackerState.set(State.TrackerStates.Tracking);
        for (int i = 0; i < FIXES; i++) {
            dataManager.locationChanged(fix(start + i * FIX_INTERVAL, latitude - i * 0.001, 11.0 + i * 0.0005, altitude - i * 15, 4 + i % 5));
        }
        State.TrackerState.set(State.TrackerStates.Stopped);
        dataManager.reset();
        idle();
    }

    private static Location fix(long time, double latitude, double longitude, double altitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(time);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        return fix;
    }

    /** The stored sessions, oldest first. */
    private static List<HistoryEntryData> storedSessions() {
        return PersistingManager.getInstance().loadHistoricEntriesSynchronous(app());
    }

    private TabActivity launchHistoryTab() throws Exception {
        ActivityController<TabActivity> controller = AppTestSupport.launch();
        screens.add(controller);
        showHistoryTab(controller.get());
        return controller.get();
    }

    private static void showHistoryTab(TabActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
    }

    /** Starts the screen that the activity asked for last, as Android would. */
    private <T extends Activity> T startedFrom(Activity activity, Class<T> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the detail screen from the row that is the given number from the top of the list. */
    private HistoryActivity openDetail(TabActivity activity, int rowFromTop) {
        rowViewsTopDown(activity.findViewById(R.id.history_list)).get(rowFromTop).performClick();
        return startedFrom(activity, HistoryActivity.class);
    }

    private static List<View> rowViewsTopDown(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    /** The texts of the shown rows, from the top of the screen down, one string per row. */
    private static List<String> rowsTopDown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViewsTopDown(list)) {
            texts.add(AppTestSupport.screenText(row).replace('\n', '|'));
        }
        return texts;
    }

    private static String date(long millis) {
        return DateFormat.getMediumDateFormat(app()).format(new Date(millis)).toUpperCase();
    }

    private static String time(long millis) {
        return DateFormat.getTimeFormat(app()).format(new Date(millis));
    }

    private static <T extends View> List<T> viewsOfType(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(viewsOfType(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The map of the one MapView below the view, as the app gets it. */
    private static GoogleMap googleMapOf(View root) {
        GoogleMap[] map = new GoogleMap[1];
        viewsOfType(root, MapView.class).get(0).getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    //endregion
}
