/*
 * Drives the History tab and the screens it leads to (session detail, detail map, trim and picture
 * sharing), as well as the list's merge, split and delete actions, through simulated taps.
 * Sessions are recorded by feeding synthetic GPS fixes straight to the app's DataManager. Each
 * test records sessions with recordSession and opens the tab with launchHistoryTab. It then moves
 * on with openDetail, startedFrom or startedWith, which start each requested screen by hand from
 * the intent the previous screen asked for. Every launched controller goes into screens, which
 * tearDown destroys newest first before unbinding the logger service and resetting the shared
 * State flags. Assertions read stored sessions back through PersistingManager and compare them
 * with what rows, cards, charts and maps show.
 */
package com.taltanex.sportler;

import static com.taltanex.sportler.AppTestSupport.app;
import static com.taltanex.sportler.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.taltanex.sportler.backup.BackupRestoreIntentService;
import com.taltanex.sportler.managers.DataManager;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.view.adapters.CursorRecyclerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The History tab and its screens, on sessions recorded through the app's own DataManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * One day in milliseconds, 24 × 3,600,000 = 86,400,000, added to FIRST_DAY to put sessions on
     * consecutive days.
     */
    private static final long DAY = 24 * 3600_000L;
    // 2024-01-15 09:00 UTC
    private static final long FIRST_DAY = 1705309200000L;
    /**
     * Every recorded session has this many fixes. Charts are expected to hold one entry per fix,
     * and FIXES - 1 is the index of the last fix.
     */
    private static final int FIXES = 12;
    /**
     * Milliseconds between fixes, so a session spans (12 - 1) × 20 s = 220 s from its first fix to
     * its last, and that last time is the end time a row shows.
     */
    private static final long FIX_INTERVAL = 20_000L;

    /**
     * Created in setUp and unbound and destroyed in tearDown, once per test.
     */
    private ServiceController<LoggerService> loggerService;
    /**
     * Every activity controller a test starts, in start order, so tearDown can take each one
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // The data manager is a singleton that keeps the context it was first made with
        DataManager.getInstance(app()).onDestroy();
        // The user has allowed location access, so the logger service listens to GPS
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept so tearDown unbinds and destroys the same service instance.
        loggerService = AppTestSupport.bindLoggerService();
        // Background tasks run at once where they are started, so each step can be checked in turn
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Screens and service leave the bus, which outlives the test
        Collections.reverse(screens);
        // After the reverse, a detail or map screen is torn down before the tab screen that opened
        // it.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The service goes after the screens that were started while it was bound.
        loggerService.unbind().destroy();
        // TrackerState and HistoryActionModeEnabled are static and live across tests. Without
        // these resets, a test that ends while tracking or in the list's action mode would hand
        // that state to the next test.
        State.TrackerState.set(State.TrackerStates.Stopped);
        State.HistoryActionModeEnabled.set(false);
    }

    //region Session list

    @Test
    public void listShowsEmptyViewThenRefreshesWithFinishedSessionsNewestOnTop() throws Exception {
        // The controller is registered in screens, so tearDown destroys it. The list is still
        // empty at this point.
        TabActivity activity = launchHistoryTab();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());

        // Sessions that end while the list is shown reach it through DatabaseChangedMessage
        recordSession(FIRST_DAY, 47.0, 2000);
        // The second session starts a day later at 2400 m, so it is the newest and must be the top
        // row.
        recordSession(FIRST_DAY + DAY, 47.2, 2400);

        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        List<String> rows = rowsTopDown(activity.findViewById(R.id.history_list));
        assertEquals(2, rows.size());
        // The expected top row lists the date, the start time and the last fix's time (start + 220
        // s), an unknown location, then the statistics. 28.8 km/h is fix 4's speed, 4 + 4 % 5 = 8
        // m/s × 3.6. Eleven steps of 0.001° south and 0.0005° east, about 117 m each at 47°
        // latitude, give about 1.3 km.
        assertEquals(date(FIRST_DAY + DAY) + "|" + time(FIRST_DAY + DAY) + " - " + time(FIRST_DAY + DAY + (FIXES - 1) * FIX_INTERVAL)
                + "|" + activity.getString(R.string.gps_location_unknown) + "|Speed|28.8|km/h|Distance|1.3|km|Altitude|2430.0|m|", rows.get(0));
        // The older session is the only other row and sits below the newer one.
        assertTrue(rows.get(1).startsWith(date(FIRST_DAY) + "|"));
    }

    @Test
    public void historyTabShowsTheSessionJustStoppedAtTheTop() throws Exception {
        // Five sessions, one per day, starting at FIRST_DAY, all with the same shape.
        for (int day = 0; day < 5; day++) {
            recordSession(FIRST_DAY + day * DAY, 47.0, 2000);
        }
        TabActivity activity = launchHistoryTab();
        RecyclerView list = activity.findViewById(R.id.history_list);
        // The user scrolls down to the oldest session, then records a new one on the Live tab
        list.scrollToPosition(0);
        // Lets the scroll settle before the rows are read.
        idle();
        // After the scroll, the top row shown is the second day's session, not the newest. The
        // list is therefore away from its newest end before the new recording starts.
        assertTrue(rowsTopDown(list).get(0).startsWith(date(FIRST_DAY + DAY)));
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        idle();
        // Play on the Live tab, tab index 0, starts tracking through the app itself, unlike
        // recordSession.
        activity.findViewById(R.id.button_play_pause).performClick();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 6; i++) {
            // These fixes go through LocationManager, so they reach the app through the logger
            // service bound in setUp. Each fix is stamped with the current emulated wall-clock
            // time.
            Location fix = fix(System.currentTimeMillis(), 47.3 - i * 0.001, 11.3, 1800 - i * 10, 6);
            // The fix's elapsed-realtime stamp follows the emulated clock, which moves on by 10 s
            // per fix.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            idle();
        }
        // Read just before the stop. The top row must start with this day's date.
        long stopped = System.currentTimeMillis();
        activity.findViewById(R.id.button_stop).performClick();
        idle();

        // Going back to the History tab must bring the new session to the top, even though the
        // list was scrolled away earlier.
        showHistoryTab(activity);

        assertTrue(rowsTopDown(list).get(0).startsWith(date(stopped)));
    }

    @Test
    public void listClosesItsDatabaseWhenItsViewGoes() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        // Not added to screens: this test destroys the controller itself, and tearDown would
        // otherwise run it through pause, stop and destroy a second time.
        ActivityController<TabActivity> controller = AppTestSupport.launch();
        RecyclerView list = controller.get().findViewById(R.id.history_list);
        // The adapter's cursor is cast to SQLiteCursor to reach the database the list's view holds
        // open.
        SQLiteDatabase listDatabase = ((SQLiteCursor) ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor()).getDatabase();
        assertTrue(listDatabase.isOpen());

        controller.pause().stop().destroy();

        // Destroying the screen must close the database that the list's cursor used.
        assertFalse(listDatabase.isOpen());
    }

    //endregion

    //region Session detail

    @Test
    public void detailShowsTheSessionAndSavesItsNotes() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + DAY, 47.2, 2400);
        // Row 0 is the newest session, the one starting at FIRST_DAY + DAY at 2400 m.
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);

        assertEquals(DateFormat.getMediumDateFormat(detail).format(new Date(FIRST_DAY + DAY)), ((TextView) detail.findViewById(R.id.date_text)).getText().toString());
        // Both labels are INVISIBLE rather than GONE for a session that was neither trimmed nor
        // merged.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.trimmed_text).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.merged_text).getVisibility());
        String cards = AppTestSupport.screenText(detail.findViewById(R.id.card_list));
        // 14.4 km/h is fix 0's 4 m/s, and 28.8 km/h is fix 4's 8 m/s, each × 3.6.
        assertTrue(cards, cards.contains("Speed\nMin\n14.4\nkm/h\nMax\n28.8\nkm/h\nAverage\n21.1\nkm/h\n"));
        // The minimum of 2,325 m is fix 11: 2400 + 15 × min(11, 6 - 11) = 2400 - 75. Values are
        // grouped with a comma.
        assertTrue(cards, cards.contains("Altitude\nMin\n2,325\nm\nMax\n2,430\nm\n"));
        // Speed and altitude charts, each with a point per fix, and the track on the map card
        List<LineChart> charts = viewsOfType(detail.findViewById(R.id.card_list), LineChart.class);
        // Exactly two LineCharts sit among the cards: speed first, then altitude.
        assertEquals(2, charts.size());
        assertEquals(FIXES, charts.get(0).getData().getEntryCount());
        assertEquals(FIXES, charts.get(1).getData().getEntryCount());
        // The map card's map must carry more than one polyline for the track.
        assertTrue(googleMapOf(detail.findViewById(R.id.card_list)).getPolylines().size() > 1);

        // Notes: tap the hint, write, done
        detail.findViewById(R.id.notes_empty).performClick();
        EditText notes = detail.findViewById(R.id.notes);
        // Tapping the notes hint must reveal the EditText.
        assertEquals(View.VISIBLE, notes.getVisibility());
        notes.setText("Powder day");
        detail.findViewById(R.id.notes_done_button).performClick();
        idle();
        // storedSessions is ordered oldest first, so index 1 is the newer session opened here.
        assertEquals("Powder day", storedSessions().get(1).getNotes());
    }

    @Test
    public void detailMenuBacksUpAndSharesTheFileAndReportsAnIssueWithIt() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);

        detail.findViewById(R.id.history_bottom_button_menu).performClick();
        // The bottom menu opens as a dialog. Its backup button makes the app start
        // BackupRestoreIntentService, which runBackupService then runs in place.
        clickInLatestDialog(R.id.backup_button);
        runBackupService();
        // Takes the next started activity off the shadow's queue, which is the chooser the backup
        // service started.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser comes to the front in a task of its own
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, chooser.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared file is read from disk and must contain GPX markup.
        assertTrue(readShared(send).contains("<gpx"));

        detail.findViewById(R.id.history_bottom_button_menu).performClick();
        // Reporting an issue also goes through the backup service, which then starts an email
        // chooser.
        clickInLatestDialog(R.id.report_report_issue_button);
        runBackupService();
        // The inner intent of that chooser is the email itself.
        Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // The first recipient is the support address from the app's resources.
        assertEquals(detail.getString(R.string.sportler_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The email attaches the same kind of GPX file as the backup share.
        assertTrue(readShared(email).contains("<gpx"));
    }

    @Test
    public void detailMenuDeletesTheSession() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + DAY, 47.2, 2400);
        TabActivity activity = launchHistoryTab();
        // Row 0 is the newer session, so only the FIRST_DAY session should survive.
        HistoryActivity detail = openDetail(activity, 0);

        detail.findViewById(R.id.history_bottom_button_menu).performClick();
        clickInLatestDialog(R.id.delete_button);
        // The confirmation is a framework android.app.AlertDialog, reached through
        // ShadowAlertDialog. clickLatestDialogButton, by contrast, casts to the androidx dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the finishing of the screen run.
        idle();

        // The detail screen closes itself after deleting.
        assertTrue(detail.isFinishing());
        assertEquals(1, storedSessions().size());
        // Only the older session is left in storage.
        assertEquals(FIRST_DAY, storedSessions().get(0).getTimestampStart());
        // The tab's list, still alive beneath the detail screen, loses the row as well.
        assertEquals(1, rowsTopDown(activity.findViewById(R.id.history_list)).size());
    }

    //endregion

    //region Detail map

    @Test
    public void detailMapKeepsMarkerSeekBarAndPathTapsInStep() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);
        // The map card opens through its touch_interceptor child rather than through the map
        // itself.
        detail.findViewById(R.id.mapItem).findViewById(R.id.touch_interceptor).performClick();
        // The full-screen map is started by hand from the intent the detail screen sent.
        HistoryDetailMapActivity mapScreen = startedFrom(detail, HistoryDetailMapActivity.class);
        GoogleMap map = googleMapOf(mapScreen.findViewById(R.id.detailsActivityMap));
        // The chart inside seek_bar_chart is what the user taps to move through the session.
        LineChart seekBar = mapScreen.findViewById(R.id.seek_bar_chart).findViewById(R.id.chart);

        // The path, and the marker with its info window on the first fix
        assertFalse(map.getPolylines().isEmpty());
        // The marker starts on fix 0 with its info window open.
        assertMarkerAtFix(map, 0);
        View infoWindow = infoWindowOf(map);
        // The info window shows the first fix's time in HH.mm format, in the default locale.
        assertEquals(new SimpleDateFormat("HH.mm", Locale.getDefault()).format(new Date(FIRST_DAY)), ((TextView) infoWindow.findViewById(R.id.timeValue)).getText().toString());
        // Fix 0's speed of 4 m/s is shown as 14.4 km/h.
        assertEquals("14.4", ((TextView) infoWindow.findViewById(R.id.speedValue)).getText().toString());

        // A tap at the end of the seek bar moves the marker to the last fix
        tap(seekBar, seekBar.getWidth() - 1);
        // The rightmost pixel of the chart maps to the last fix, index 11.
        assertMarkerAtFix(map, FIXES - 1);

        // A tap on the path next to the sixth fix moves the marker and the seek bar's line there
        Location sixth = fixOfSession(FIRST_DAY, 47.0, 2000, 5);
        // Tapping 0.0001° north of fix 5, a tenth of the spacing between fixes, leaves fix 5 as
        // the nearest one.
        tapMap(map, new LatLng(sixth.getLatitude() + 0.0001, sixth.getLongitude()));
        // The snippet and position must now match fix 5.
        assertMarkerAtFix(map, 5);
        // The seek bar's first limit line sits at x = 5, the fix index, so chart and map agree.
        assertEquals(5f, seekBar.getXAxis().getLimitLines().get(0).getLimit(), 0f);
    }

    @Test
    public void upFromTheDetailMapShowsThatSessionsDetailAgain() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + DAY, 47.2, 2400);
        // Row 1 is the older session, FIRST_DAY at 2000 m. Going up must therefore bring back this
        // session, not whatever the top row is.
        HistoryActivity detail = openDetail(launchHistoryTab(), 1);
        detail.findViewById(R.id.mapItem).findViewById(R.id.touch_interceptor).performClick();
        // The map screen is started by hand from the detail screen's intent.
        HistoryDetailMapActivity mapScreen = startedFrom(detail, HistoryDetailMapActivity.class);

        // Up goes through pressUp, which either reuses the detail screen or builds a new one from
        // the up intent.
        HistoryActivity shown = pressUp(mapScreen, detail);

        // The map screen must have finished itself.
        assertTrue(mapScreen.isFinishing());
        // Whichever screen is shown must display the FIRST_DAY session's date.
        assertEquals(DateFormat.getMediumDateFormat(detail).format(new Date(FIRST_DAY)), ((TextView) shown.findViewById(R.id.date_text)).getText().toString());
    }

    //endregion

    //region Trim

    @Test
    public void trimMovesStartAndEndAndTheDetailShowsTheTrimmedStatistics() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        // The stored values before trimming, for comparison after the save.
        HistoryEntryData untrimmed = storedSessions().get(0);
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);
        // Before the trim, the climb in the first minute appears as an Uphill value.
        assertTrue(AppTestSupport.screenText(detail.findViewById(R.id.card_list)).contains("Uphill\n0.4\nkm\n"));

        detail.findViewById(R.id.history_bottom_button_trim).performClick();
        // The trim screen is started for a result, and the request code must be the one the detail
        // screen checks.
        ShadowActivity.IntentForResult trimRequest = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(HistoryActivity.REQUEST_CODE_TRIM_ACTIVITY, trimRequest.requestCode);
        // The session id travels in the SESSIONID extra. A default of -1 makes a missing extra
        // fail the comparison.
        assertEquals(untrimmed.getSessionId(), trimRequest.intent.getLongExtra("SESSIONID", -1));
        TrimDetailMapActivity trim = startedFrom(detail, TrimDetailMapActivity.class);
        // The start moves past the climb of the first minute, the end back by a few fixes
        moveTrimHandle(trim, R.id.trim_bar_selector_left, 120);
        moveTrimHandle(trim, R.id.trim_bar_selector_right, -60);
        trim.findViewById(R.id.button_save).performClick();
        assertTrue(trim.isFinishing());
        // Gives the trim screen's result code and data to the detail screen with the original
        // request, as happens when a screen started for a result returns.
        shadowOf(detail).receiveResult(trimRequest.intent, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
        idle();

        HistoryEntryData trimmed = storedSessions().get(0);
        // The trimmed session must start later, end earlier, cover less distance and stay below
        // the original peak altitude.
        assertTrue(trimmed.getTimestampStart() > untrimmed.getTimestampStart());
        assertTrue(trimmed.getTimestampEnd() < untrimmed.getTimestampEnd());
        assertTrue(trimmed.getDistanceTotal() < untrimmed.getDistanceTotal());
        assertTrue(trimmed.getAltitudeMax() < untrimmed.getAltitudeMax());
        // The trimmed label now shows.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.trimmed_text).getVisibility());
        // The time line shows the trimmed start and end, not the recorded ones.
        assertEquals(time(trimmed.getTimestampStart()) + " - " + time(trimmed.getTimestampEnd()), ((TextView) detail.findViewById(R.id.time_text)).getText().toString());
        // Nothing of the trimmed range goes uphill any more, and the card says so
        String cards = AppTestSupport.screenText(detail.findViewById(R.id.card_list));
        assertTrue(cards, cards.contains("Uphill\n-\n"));
        // The Total card shows the trimmed distance in km to one decimal, formatted in the default
        // locale.
        assertTrue(cards, cards.contains(String.format("Total\n%.1f\nkm\n", trimmed.getDistanceTotal() / 1000)));
    }

    @Test
    public void trimAsksBeforeLeavingWithUnsavedChanges() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        HistoryEntryData untrimmed = storedSessions().get(0);
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);
        detail.findViewById(R.id.history_bottom_button_trim).performClick();
        TrimDetailMapActivity trim = startedFrom(detail, TrimDetailMapActivity.class);
        // Moving one handle is enough to leave unsaved changes.
        moveTrimHandle(trim, R.id.trim_bar_selector_left, 120);

        // Up asks to leave; the user stays
        shadowOf(trim).clickMenuItem(android.R.id.home);
        android.app.AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        // Up shows the dialog titled for leaving with unsaved changes.
        assertEquals(trim.getString(R.string.trimming_unsaved_changes_dialog_home_title), shadowOf(leave).getTitle().toString());
        // The negative button keeps the user on the trim screen.
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The dialog closes and the trim screen stays open.
        assertFalse(leave.isShowing());
        assertFalse(trim.isFinishing());

        // Back offers to save; the user discards
        trim.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key brings up a different dialog, titled for saving, than Up does.
        android.app.AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(trim.getString(R.string.trimming_unsaved_changes_dialog_back_title), shadowOf(save).getTitle().toString());
        // Its negative button discards the changes.
        save.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(trim.isFinishing());
        // Discarding finishes with RESULT_CANCELED, so the detail screen receives nothing to
        // apply.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trim).getResultCode());
        // The stored distance is unchanged.
        assertEquals(untrimmed.getDistanceTotal(), storedSessions().get(0).getDistanceTotal(), 0f);
    }

    //endregion

    //region Share a picture

    @Test
    public void sharePicksAPhotoShowsTheOverlaysAndSharesThePicture() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        HistoryActivity detail = openDetail(launchHistoryTab(), 0);

        // The sheet asks for storage access first, then offers the photo picker
        detail.findViewById(R.id.history_bottom_button_share).performClick();
        idle();
        // The share button must first ask for WRITE_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Grants the permission to the app, then reports the grant to the activity, as the system
        // does after the user allows it.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
        // The picker request is a chooser whose inner intent is ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A gallery hands back a photo, which the sheet loads and lays the session's values over
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The test JVM's ImageIO writes a 64 × 48 black PNG to hand back as the photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A4711");
        // The content resolver supplies a fresh stream of the PNG bytes each time this uri is
        // opened.
        shadowOf(detail.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        // Returns the photo uri as the result of the picker request.
        shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The share sheet is the latest dialog, and sheet holds its shareParent view.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.shareParent);
        // The photo loads off the main thread, so waitUntil pumps the main looper until the speed
        // overlay shows.
        waitUntil(() -> sheet.findViewById(R.id.speedValueText).isShown());
        // The overlays show max speed 28.8 km/h from fix 4, distance 1.3 km, and an unknown
        // location.
        assertEquals("Max speed\n28.8\nkm/h\nDistance\n1.3\nkm\n" + detail.getString(R.string.gps_location_unknown) + "\n", AppTestSupport.screenText(sheet));

        // Share: the picture goes to Pictures/Sportler as a PNG, whose row is what the chooser sends
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The photo target of the picker took the stand-in MediaStore's row 1, so the picture gets row 2
        Uri pictureRow = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2");
        // Captures the bytes the app writes to that MediaStore row.
        shadowOf(detail.getContentResolver()).registerOutputStream(pictureRow, picture);
        ShadowDialog.getLatestDialog().findViewById(R.id.summary_button_share).performClick();
        idle();
        // A non-empty PNG must have been written.
        assertTrue(picture.size() > 0);
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The chooser must send exactly the row the picture was written to.
        assertEquals(pictureRow, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    //endregion

    //region Delete, merge, split

    @Test
    public void mergeThenSplitInTheActionModeGivesBackTheOriginalSessions() throws Exception {
        // Merge and split run off the main thread, as in the app
        ExecutorService background = Executors.newSingleThreadExecutor();
        // Replaces setUp's run-in-place executor with a single background thread, so the work
        // really leaves the main thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        recordSession(FIRST_DAY, 47.0, 2000);
        // The second session starts four hours later on the same day.
        recordSession(FIRST_DAY + 4 * 3600_000L, 47.2, 2400);
        // A snapshot of both sessions, including every fix, for the final comparison.
        List<String> originals = describeStoredSessions();
        TabActivity activity = launchHistoryTab();
        RecyclerView list = activity.findViewById(R.id.history_list);

        // A long press starts the selection, a tap adds the second session, merge confirms
        rowViewsTopDown(list).get(0).performLongClick();
        idle();
        // With a selection active, a tap adds the row to it instead of opening the detail screen.
        rowViewsTopDown(list).get(1).performClick();
        idle();
        // The merge item may sit in the action bar or in its overflow menu, and clickActionItem
        // handles both.
        clickActionItem(activity, R.id.action_merge);
        // This confirmation is an androidx dialog.
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the merge on the background thread, then lets the results posted to the main
        // thread refresh the list.
        finishBackgroundWork(background);

        // The two sessions become one stored session, flagged as merged.
        assertEquals(1, storedSessions().size());
        assertTrue(storedSessions().get(0).getIsMerged());
        assertEquals(1, rowsTopDown(list).size());

        // A long press selects the merged row, the only one left.
        rowViewsTopDown(list).get(0).performLongClick();
        idle();
        clickActionItem(activity, R.id.action_split);
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        finishBackgroundWork(background);

        // Splitting must restore both sessions exactly: times, statistics, merged flag and every
        // fix.
        assertEquals(originals, describeStoredSessions());
        assertEquals(2, rowsTopDown(list).size());
        // The executor is shut down so its thread does not outlive the test.
        background.shutdown();
    }

    @Test
    public void rowPopupSplitsAMergedSessionAndDeletesTheSessions() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + 4 * 3600_000L, 47.2, 2400);
        // Merges the two sessions directly through PersistingManager before the tab opens, so the
        // list starts with a single merged row.
        PersistingManager.getInstance().mergeTrackingSessions(app(), Arrays.asList(storedSessions().get(0).getSessionId(), storedSessions().get(1).getSessionId()));
        TabActivity activity = launchHistoryTab();
        RecyclerView list = activity.findViewById(R.id.history_list);

        // The only row is the merged one, and its popup offers to split it.
        clickRowPopupItem(list, 0, R.string.history_card_popup_menu_split);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The split restores two sessions in storage and two rows in the list.
        assertEquals(2, storedSessions().size());
        assertEquals(2, rowsTopDown(list).size());

        // The top row is the later session
        clickRowPopupItem(list, 0, R.string.history_card_popup_menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, storedSessions().size());
        // Deleting the top row leaves only the older session.
        assertEquals(FIRST_DAY, storedSessions().get(0).getTimestampStart());
        assertEquals(1, rowsTopDown(list).size());

        clickRowPopupItem(list, 0, R.string.history_card_popup_menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the last row empties storage.
        assertTrue(storedSessions().isEmpty());
        // With no sessions left, the empty view shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void actionModeDeletesTheSelectedSessionsAndShowsTheEmptyView() throws Exception {
        recordSession(FIRST_DAY, 47.0, 2000);
        recordSession(FIRST_DAY + DAY, 47.2, 2400);
        TabActivity activity = launchHistoryTab();
        RecyclerView list = activity.findViewById(R.id.history_list);

        rowViewsTopDown(list).get(0).performLongClick();
        idle();
        // The tap adds the second row to the selection started by the long press.
        rowViewsTopDown(list).get(1).performClick();
        idle();
        // Delete in the action mode removes every selected session.
        clickActionItem(activity, R.id.action_delete);
        // Deletion runs on setUp's run-in-place executor, so no extra wait is needed after
        // confirming.
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(storedSessions().isEmpty());
        assertEquals(0, rowsTopDown(list).size());
        // The empty view returns once the list has no rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
    }

    //endregion

    //region Helpers

    /** Opens the popup menu of a row and taps the item with that title. */
    private static void clickRowPopupItem(RecyclerView list, int rowFromTop, int titleId) {
        // Each row has its own popup button. rowFromTop counts rows by screen position.
        rowViewsTopDown(list).get(rowFromTop).findViewById(R.id.popup_menu_btn).performClick();
        idle();
        // Items are matched by their visible title, compared as text with the string resource.
        clickPopupItem(item -> app().getString(titleId).contentEquals(item.getTitle()));
    }

    /** Taps the first item of the shown popup menu that matches. */
    private static void clickPopupItem(Predicate<MenuItem> matches) {
        // The popup's items live in the first ListView of the latest popup window's content view.
        ListView items = viewsOfType(shadowOf(app()).getLatestPopupWindow().getContentView(), ListView.class).get(0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (matches.test((MenuItem) items.getAdapter().getItem(i))) {
                // Clicks by adapter position with no item view, which triggers the menu's item
                // listener.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when no item matches, rather than carrying on silently.
        throw new AssertionError("no such popup item");
    }

    /** Each stored session as text: times, statistics, merged flag and every stored fix. */
    private static List<String> describeStoredSessions() {
        List<String> sessions = new ArrayList<>();
        for (HistoryEntryData session : storedSessions()) {
            StringBuilder text = new StringBuilder(session.getTimestampStart() + "-" + session.getTimestampEnd()
                    + " speed " + session.getSpeedMax() + " distance " + session.getDistanceTotal() + " altitude " + session.getAltitudeMax()
                    + " merged " + session.getIsMerged() + " fixes");
            // Each fix as loaded synchronously, with its log type, time, latitude and altitude. A
            // lost, moved or extra fix therefore changes the text.
            for (LogEntry fix : PersistingManager.getInstance().loadTrackingDataSynchronous(app(), session.getSessionId()).getData(false)) {
                text.append(' ').append(fix.getLogType()).append('@').append(fix.getTime()).append(',').append(fix.getLatitude()).append(',').append(fix.getAltitude());
            }
            sessions.add(text.toString());
        }
        return sessions;
    }

    /** Taps the item of the list's action mode in the action bar, or in its overflow menu. */
    private static void clickActionItem(Activity activity, int itemId) {
        // First looks for a visible action-bar item with that id.
        for (ActionMenuItemView item : viewsOfType(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            if (item.getItemData().getItemId() == itemId && item.isShown()) {
                item.performClick();
                idle();
                return;
            }
        }
        // Otherwise finds the overflow button by appcompat's content description.
        String overflow = activity.getString(androidx.appcompat.R.string.abc_action_menu_overflow_description);
        for (View view : viewsOfType(activity.getWindow().getDecorView(), View.class)) {
            if (overflow.contentEquals(String.valueOf(view.getContentDescription())) && view.isShown()) {
                view.performClick();
                idle();
                // After the overflow opens, its popup is searched by item id.
                clickPopupItem(item -> item.getItemId() == itemId);
                return;
            }
        }
        // The resource entry name makes the failure message readable.
        throw new AssertionError("no action item " + activity.getResources().getResourceEntryName(itemId));
    }

    /**
     * Clicks a DialogInterface.BUTTON_ constant's button on the latest dialog, which must be an
     * androidx AlertDialog, then idles the looper.
     */
    private static void clickLatestDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Taps the toolbar's Up arrow, which must ask Android to go up to the screen below, and plays
     * the part of Android that Robolectric leaves out: the screen goes, and the screen below gets
     * the up intent as a new intent when it is singleTop, or else is made anew from it. Returns
     * the screen shown then.
     */
    private HistoryActivity pressUp(Activity screen, HistoryActivity below) throws Exception {
        // A one-element array lets the proxy's lambda hand the captured up intent back out.
        Intent[] up = new Intent[1];
        // Installs a proxy as the activity client controller. The call returns the previous
        // controller, which is restored in the finally block.
        IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) {
                        // The second argument of navigateUpTo is the up intent. Returning true
                        // reports that navigation succeeded.
                        up[0] = (Intent) args[1];
                        return true;
                    }
                    // Any other call gets false when it returns a boolean, and null otherwise.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        try {
            // The toolbar's Up button is found by appcompat's up description. Every view carrying
            // it is clicked.
            String navigateUp = screen.getString(androidx.appcompat.R.string.abc_action_bar_up_description);
            for (View view : viewsOfType(screen.findViewById(R.id.toolbar), View.class)) {
                if (navigateUp.contentEquals(String.valueOf(view.getContentDescription()))) {
                    view.performClick();
                }
            }
        } finally {
            // Restored even when a click throws, so later activity calls reach the original
            // controller.
            ActivityClient.setActivityClientController(system);
        }
        // The up intent must name the screen below.
        assertEquals(below.getComponentName(), up[0].getComponent());
        // The current screen goes away, as it would after navigating up.
        screen.finish();
        // Reads the target's launch mode from the package manager to choose between the two paths.
        if (app().getPackageManager().getActivityInfo(up[0].getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TOP) {
            // The target is not singleTop, so a new detail screen is built from the up intent and
            // registered in screens.
            return startedWith(up[0], HistoryActivity.class);
        }
        // The target is singleTop, so the existing controller of the screen below receives the
        // intent as a new intent.
        for (ActivityController<?> controller : screens) {
            if (controller.get() == below) {
                controller.newIntent(up[0]);
            }
        }
        idle();
        return below;
    }

    /** Waits until the tasks given to the single-thread executor so far are done, then idles the main looper. */
    private static void finishBackgroundWork(ExecutorService background) throws Exception {
        // A single-thread executor runs tasks in order, so once this empty task finishes, every
        // earlier task has too. The wait is capped at 30 s.
        background.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Then the results those tasks posted to the main looper run.
        idle();
    }

    /** Lets the main looper run, and its clock move, until the condition holds while other threads work. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds. Each advances the main looper by 20 ms and sleeps 10 ms of real
        // time, so the wait is at most 10 s of looper time and about 5 s of real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Fails if the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** Drags a handle of the trim bar, once its opening animation has placed it, by dx pixels. */
    private static void moveTrimHandle(TrimDetailMapActivity trim, int handleId, float dx) {
        // Two seconds of looper time let the opening animation finish, so the handle's x is final.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View handle = trim.findViewById(handleId);
        // The grip is the handle's centre, its x in the parent plus half its width.
        float grip = handle.getX() + handle.getWidth() / 2f;
        drag(handle, grip, grip + dx);
    }

    /** A finger drag on the view from one screen x to another, in steps. */
    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // All events share the same down time, as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 20 ms apart, each a tenth of the way. For fromX 50 and toX 170, x runs
            // 62, 74 … 170.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y, 0));
        }
        // One more move at toX, 240 ms in, then the finger lifts at 260 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 240, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 260, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    private static void assertMarkerAtFix(GoogleMap map, int index) {
        // The session marker is the one with a snippet. If several have one, the last wins.
        Marker marker = null;
        for (Marker candidate : map.getMarkers()) {
            if (candidate.getSnippet() != null) {
                marker = candidate;
            }
        }
        Location fix = fixOfSession(FIRST_DAY, 47.0, 2000, index);
        // The snippet holds the fix index as text.
        assertEquals(String.valueOf(index), marker.getSnippet());
        // The position is recomputed with the FIRST_DAY, 47.0 inputs, so this check fits only the
        // session recorded with those values.
        assertEquals(new LatLng(fix.getLatitude(), fix.getLongitude()), marker.getPosition());
        // The info window must stay open on the moved marker.
        assertTrue(marker.isInfoWindowShown());
    }

    /** The info window that the map draws above its marker, from the app's adapter. */
    private static View infoWindowOf(GoogleMap map) throws Exception {
        // The window is built by the adapter the app set, read from GoogleMap's declared field.
        for (Marker marker : map.getMarkers()) {
            if (marker.isInfoWindowShown()) {
                return ((GoogleMap.InfoWindowAdapter) mapField(map, "infoWindowAdapter")).getInfoWindow(marker);
            }
        }
        // Null when no marker shows its info window.
        return null;
    }

    /** A user's tap on the map at that place, through the listener the app set. */
    private static void tapMap(GoogleMap map, LatLng place) throws Exception {
        ((GoogleMap.OnMapClickListener) mapField(map, "onMapClickListener")).onMapClick(place);
        // Lets the app's reaction to the tap run.
        idle();
    }

    /**
     * Reads a declared field of GoogleMap by reflection. A wrong name throws NoSuchFieldException.
     */
    private static Object mapField(GoogleMap map, String name) throws Exception {
        Field field = GoogleMap.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(map);
    }

    /** A finger tap at x, half way up the view. */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, form a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        idle();
    }

    private static void clickInLatestDialog(int viewId) {
        // Clicks a view of the latest dialog by id, then lets the click's effects run.
        ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
        idle();
    }

    /** Runs the backup that the app asked for, as Android runs its intent service. */
    private static void runBackupService() {
        // Other services, such as the logger service, may have been started earlier, so they are
        // skipped.
        Intent intent = shadowOf(app()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(BackupRestoreIntentService.class.getName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        // Runs the service on this thread: create, handle the intent, destroy.
        Robolectric.buildIntentService(BackupRestoreIntentService.class, intent).create().handleIntent().destroy();
        idle();
    }

    /** The backup file behind the shared stream, which the app's FileProvider serves from the external cache. */
    private static String readShared(Intent send) throws Exception {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must be the package name followed by the provider suffix.
        assertEquals(app().getPackageName() + ".com.taltanex.sportler.provider", stream.getAuthority());
        // The file is found in the external cache by the uri's last path segment.
        return new String(Files.readAllBytes(new File(app().getExternalCacheDir(), stream.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Feeds GPS fixes to the app's DataManager while tracking, as the logger service does, and
     * ends the session as a stop does: 12 fixes, 20 s apart, heading south, 45 m up in the first
     * minute and then 120 m down.
     */
    private static void recordSession(long start, double latitude, double altitude) {
        // The singleton is rebuilt after setUp's onDestroy, with the application context.
        DataManager dataManager = DataManager.getInstance(app());
        // Tracking lets DataManager treat the fixes as part of a session.
        State.TrackerState.set(State.TrackerStates.Tracking);
        for (int i = 0; i < FIXES; i++) {
            dataManager.locationChanged(fixOfSession(start, latitude, altitude, i));
        }
        // Stopped followed by reset ends the session, as the stop button does.
        State.TrackerState.set(State.TrackerStates.Stopped);
        dataManager.reset();
        // Idling lets change notifications reach any list that is showing.
        idle();
    }

    private static Location fixOfSession(long start, double latitude, double altitude, int index) {
        // Fix i lies at start + 20 s × i, 0.001° south and 0.0005° east per step. Its altitude is
        // the base + 15 × min(i, 6 - i): 0, 15, 30, peaking at +45 at i = 3, back to 0 at 6, and
        // -75 at 11. Its speed is 4 + i % 5 m/s, cycling from 4 to 8.
        return fix(start + index * FIX_INTERVAL, latitude - index * 0.001, 11.0 + index * 0.0005, altitude + 15 * Math.min(index, 6 - index), 4 + index % 5);
    }

    private static Location fix(long time, double latitude, double longitude, double altitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(time);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        // Every fix reports 5 m accuracy.
        fix.setAccuracy(5);
        return fix;
    }

    /** The stored sessions, oldest first. */
    private static List<HistoryEntryData> storedSessions() {
        // Reads synchronously, so the result reflects every write already made.
        return PersistingManager.getInstance().loadHistoricEntriesSynchronous(app());
    }

    private TabActivity launchHistoryTab() throws Exception {
        ActivityController<TabActivity> controller = AppTestSupport.launch();
        screens.add(controller);
        // The tab screen opens on another tab, so History is selected explicitly.
        showHistoryTab(controller.get());
        return controller.get();
    }

    private static void showHistoryTab(TabActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
    }

    /** Starts the screen that the activity asked for last, as Android would. */
    private <T extends Activity> T startedFrom(Activity activity, Class<T> screen) {
        // Takes the next started intent off the activity's shadow queue.
        return startedWith(shadowOf(activity).getNextStartedActivity(), screen);
    }

    /** Starts the screen for the intent, as Android would. */
    private <T extends Activity> T startedWith(Intent intent, Class<T> screen) {
        // Fails if the intent targets a different screen class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the detail screen from the row that is the given number from the top of the list. */
    private HistoryActivity openDetail(TabActivity activity, int rowFromTop) {
        // Tapping a row outside action mode opens its detail screen.
        rowViewsTopDown(activity.findViewById(R.id.history_list)).get(rowFromTop).performClick();
        return startedFrom(activity, HistoryActivity.class);
    }

    private static List<View> rowViewsTopDown(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Rows are sorted by their top edge, so index 0 is the highest on screen whatever order
        // the children are in.
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    /** The texts of the shown rows, from the top of the screen down, one string per row. */
    private static List<String> rowsTopDown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViewsTopDown(list)) {
            // A row's lines are joined with '|' so the whole row compares as one string.
            texts.add(AppTestSupport.screenText(row).replace('\n', '|'));
        }
        return texts;
    }

    private static String date(long millis) {
        // Upper-cased so the expected text matches the way a row shows its date.
        return DateFormat.getMediumDateFormat(app()).format(new Date(millis)).toUpperCase();
    }

    private static String time(long millis) {
        // Uses the app context's time format, which is the one the rows use.
        return DateFormat.getTimeFormat(app()).format(new Date(millis));
    }

    private static <T extends View> List<T> viewsOfType(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself counts. Children are then searched depth first, in order.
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
        // The callback result goes into a one-element array, and idle delivers it before the map
        // is read. The result is null if it never arrives.
        viewsOfType(root, MapView.class).get(0).getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    //endregion
}
