/*
 * Backup and restore are tested end to end under Robolectric. Sessions are first recorded by
 * feeding fixes to DataManager, then the app's menu or the History action mode starts
 * BackupRestoreIntentService. The test takes the start intent from the shadow application and runs
 * the service's work on a worker thread, and layOut drains whatever that work posts back to the
 * main looper. State's flags and ZermattGeocoder's counter are static, so setUp and tearDown reset
 * them around each test. The backed-up file is found through the share chooser intent that a
 * backup starts.
 */
package com.taltanex.sportler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.backup.BackupRestoreIntentService;
import com.taltanex.sportler.managers.DataManager;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Backup to GPX and restore from GPX and SPT, started from TabActivity's menu and the History
 * tab's action mode, with BackupRestoreIntentService doing the work and TabActivity's card and
 * share chooser showing the outcome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupRestoreTest.ZermattGeocoder.class)
public class BackupRestoreTest {

    /**
     * Two days back, so every recorded session lies in the past; offsets of 3600_000 ms place
     * later sessions one hour apart.
     */
    private static final long DAY_START = System.currentTimeMillis() - 2 * 24 * 3600_000L;

    /**
     * Bound in setUp and unbound in tearDown, so each test gets its own service and its mediator.
     */
    private ServiceController<LoggerService> loggerService;

    @Before
    public void setUp() {
        // State outlives a single test, so a running flag or receiver left by an earlier test
        // would otherwise block or misroute this one.
        State.BackupRestoreProcessIsRunning.set(false);
        State.BackupRestoreResultReceiver.set(null);
        // Zero means every place lookup answers until a test asks for failures.
        ZermattGeocoder.failingLookups.set(0);
        // Written before any launch, so TabActivity finds the intro already shown.
        SharedPreferencesHelper.write(AppTestSupport.app(), Configuration.SHARED_PREFERENCES_KEY_WELCOME_INTRO_SHOWN, true);
        // FileProvider keeps its roots per authority in a static map, which would still point
        // into an earlier test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // a fresh DataManager on this test's database, as the logger service's mediator makes it
        DataManager.getInstance(AppTestSupport.app()).onDestroy();
        // Every later bindService of the app, including the launched activity's, gets this
        // service's binder.
        loggerService = AppTestSupport.bindLoggerService();
    }

    /**
     * Runs after failures too, so a test stopped midway leaves no service or flags for the next.
     */
    @After
    public void tearDown() {
        // unbinding ends the mediator and its managers
        loggerService.unbind().destroy();
        // Cleared again because a cancelled or failed service may leave the flag set.
        State.BackupRestoreProcessIsRunning.set(false);
        State.BackupRestoreResultReceiver.set(null);
    }

    /**
     * Two sessions are recorded, the second is trimmed, both are backed up from the action mode
     * and deleted, and the file is restored twice.
     */
    @Test
    public void backupOfTwoRunsRestoresTheSameSessionsOnce() throws Exception {
        recordSession(DAY_START, 14, "Powder morning");
        // One hour after the first session, so the two runs cannot overlap.
        long trimmedId = recordSession(DAY_START + 3600_000L, 14, "Icy afternoon");
        // The start moves to fix 4, so a restore that kept all 14 fixes of the raw track would
        // fail the start-time and fix-time checks below.
        trim(trimmedId, 4);
        List<HistoryEntryData> original = sessions();
        // Fix times are captured now, because the sessions are deleted before the restore.
        List<List<Long>> originalFixTimes = new ArrayList<>();
        for (HistoryEntryData session : original) {
            originalFixTimes.add(fixTimes(session.getSessionId()));
        }

        // Launched after recording, so the History list already holds both rows.
        TabActivity activity = AppTestSupport.launch().get();
        selectInHistoryActionMode(activity, 0, 1);
        performActionModeItem(activity, R.id.action_backup);
        // run returns once the worker ends; the share chooser is started only when layOut drains
        // what the worker posted.
        run(nextStartedBackupRestoreService());
        layOut();
        Uri backup = sharedBackupUri(activity);

        // With the originals gone, the restore must recreate both sessions instead of matching
        // existing ones.
        for (HistoryEntryData session : original) {
            PersistingManager.getInstance().deleteHistoryEntry(AppTestSupport.app(), session.getSessionId());
        }
        // the place lookups for the first restored run fail, its forced lookup afterwards answers
        ZermattGeocoder.failingLookups.set(2);
        // Two failures cover the two lookups ZermattGeocoder is expected to see first; after that
        // the counter drops below zero and every lookup answers.
        restoreThroughMenu(activity, backup);

        // Sessions are compared by list position, so both loads must return them in the same
        // order.
        List<HistoryEntryData> restored = sessions();
        assertEquals(2, restored.size());
        for (int i = 0; i < 2; i++) {
            assertSameSession(original.get(i), restored.get(i));
            assertEquals(originalFixTimes.get(i), fixTimes(restored.get(i).getSessionId()));
        }
        // A finished restore hides the card and reports through a toast instead.
        assertEquals(View.GONE, activity.findViewById(R.id.backup_restore_card).getVisibility());
        assertEquals(activity.getString(R.string.tab_restore_completed), ShadowToast.getTextOfLatestToast());

        // Restoring the same file again must not add duplicates, so the count stays at 2.
        restoreThroughMenu(activity, backup);
        assertEquals(2, sessions().size());
    }

    @Test
    public void backupAllFromMenuShowsTheCardThenOffersTheFile() throws Exception {
        recordSession(DAY_START, 12, null);
        recordSession(DAY_START + 3600_000L, 12, null);
        TabActivity activity = AppTestSupport.launch().get();
        View card = activity.findViewById(R.id.backup_restore_card);

        shadowOf(activity).clickMenuItem(R.id.action_backup_all);
        // The worker has finished here, but its results still wait on the main looper.
        run(nextStartedBackupRestoreService());
        // the service's first result, "started", shows the card
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(activity.getString(R.string.backup_restore__card__backing_up_all_runs),
                ((TextView) card.findViewById(R.id.info_text)).getText().toString());

        // Drains the remaining results: the card hides again and the share chooser is started.
        layOut();
        assertEquals(View.GONE, card.getVisibility());
        // the offered file lies in the external cache folder that the provider shares
        Uri offered = sharedBackupUri(activity);
        assertTrue(offered.getLastPathSegment().endsWith(".gpx"));
        // The file is read back from the external cache folder under the Uri's last path segment.
        String gpx = new String(Files.readAllBytes(new File(activity.getExternalCacheDir(), offered.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // Counts opening tags: text with two "<trk>" splits into three parts, which gives 2, one
        // track per session.
        assertEquals(2, gpx.split("<trk>").length - 1);
    }

    @Test
    public void sptFileIsRestored() throws Exception {
        TabActivity activity = AppTestSupport.launch().get();
        File file = new File(activity.getCacheDir(), "old_phone.spt");
        // The odd millisecond offsets check that start and end times survive with their exact
        // milliseconds.
        write(file, sptFile("Old phone", DAY_START + 1, DAY_START + 10_002, DAY_START + 20_003, DAY_START + 30_004));

        // some file managers hand over a file:// Uri
        restoreThroughMenu(activity, Uri.fromFile(file));

        List<HistoryEntryData> restored = sessions();
        assertEquals(1, restored.size());
        // Start and end of the restored session are the times of its first and last fix.
        assertEquals(DAY_START + 1, restored.get(0).getTimestampStart());
        assertEquals(DAY_START + 30_004, restored.get(0).getTimestampEnd());
        assertEquals("Old phone", restored.get(0).getNotes());
        // Every fix of the file is stored, four here.
        assertEquals(4, fixTimes(restored.get(0).getSessionId()).size());
    }

    @Test
    public void gpxFromAnotherAppWithItsOwnExtensionsIsRestored() throws Exception {
        TabActivity activity = AppTestSupport.launch().get();
        File file = new File(activity.getCacheDir(), "watch.gpx");
        // The root-level extensions element is not from this app and must not stop the import.
        write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Some Watch\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<extensions><device>watch</device></extensions><trk><name>Run</name><trkseg>"
                + "<trkpt lat=\"47.0\" lon=\"11.0\"><ele>2000</ele><time>2021-01-15T09:00:00Z</time></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"11.0\"><ele>1950</ele><time>2021-01-15T09:01:00Z</time></trkpt>"
                + "<trkpt lat=\"47.002\" lon=\"11.0\"><ele>1900</ele><time>2021-01-15T09:02:00Z</time></trkpt>"
                + "</trkseg></trk></gpx>");

        restoreThroughMenu(activity, Uri.fromFile(file));

        List<HistoryEntryData> restored = sessions();
        assertEquals(1, restored.size());
        // One stored fix for each of the three trkpt elements.
        assertEquals(3, fixTimes(restored.get(0).getSessionId()).size());
    }

    @Test
    public void fileWithUnsupportedExtensionIsRefused() throws Exception {
        // the device's MIME table knows KML
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("kml", "application/vnd.google-earth.kml+xml");
        TabActivity activity = AppTestSupport.launch().get();
        File file = new File(activity.getCacheDir(), "runs.kml");
        write(file, "<kml/>");

        restoreThroughMenu(activity, FileProvider.getUriForFile(activity, activity.getPackageName() + ".com.taltanex.sportler.provider", file));

        View card = activity.findViewById(R.id.backup_restore_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The shown text is the resource string followed by " .kml.", built from the picked file's
        // extension.
        assertEquals(activity.getString(R.string.backup_restore__restore_error__unsupported_file_extension) + " .kml.",
                ((TextView) card.findViewById(R.id.info_text)).getText().toString());
        // Nothing is stored, and the running flag is cleared so another backup or restore can
        // start.
        assertTrue(sessions().isEmpty());
        assertFalse(State.BackupRestoreProcessIsRunning.get());
    }

    @Test
    public void cancelStopsTheRestoreAndClearsTheCard() throws Exception {
        TabActivity activity = AppTestSupport.launch().get();
        View card = activity.findViewById(R.id.backup_restore_card);
        // a picked file that arrives slowly, so the restore is still running when it is cancelled
        Uri picked = Uri.parse("content://com.example.documents/document/old_phone.spt");
        // reading tells the test that the worker has started reading the file; fileArrives holds
        // that read until the restore has been cancelled.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch fileArrives = new CountDownLatch(1);
        byte[] bytes = sptFile("Old phone", DAY_START, DAY_START + 10_000).getBytes(StandardCharsets.UTF_8);
        // Only reads into a buffer block; the bytes themselves are a valid SPT run of two fixes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                reading.countDown();
                try {
                    fileArrives.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting becomes an InterruptedIOException, so the read
                    // still fails the way an IOException would.
                    throw new InterruptedIOException();
                }
                return super.read(buffer, offset, length);
            }
        });

        // The intent is only captured here, not run, so the test keeps control of the service's
        // lifetime.
        Intent intent = pickThroughMenu(activity, picked);
        IntentServiceController<BackupRestoreIntentService> service = Robolectric.buildIntentService(BackupRestoreIntentService.class, intent).create();
        // The worker is not joined yet, since it blocks inside the read.
        Thread worker = startWorker(service.get(), intent);
        // Fails after ten seconds if the worker never starts reading.
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // Delivers the started result, which shows the card and sets the running flag.
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(State.BackupRestoreProcessIsRunning.get());

        card.findViewById(R.id.cancel_button).performClick();
        // Android destroys the stopped service while its worker goes on
        assertEquals(intent.getComponent(), shadowOf(AppTestSupport.app()).getNextStoppedService().getComponent());
        // The service is destroyed before the file arrives, so the worker continues after
        // onDestroy.
        service.destroy();
        fileArrives.countDown();
        // Waits at most ten seconds for the worker to finish the blocked read.
        worker.join(10_000);
        layOut();

        assertEquals(View.GONE, card.getVisibility());
        // After the cancel, no flag or receiver is left and nothing is stored, and no completion
        // toast appears.
        assertFalse(State.BackupRestoreProcessIsRunning.get());
        assertNull(State.BackupRestoreResultReceiver.get());
        assertTrue(sessions().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    // region helpers

    /** The geocoder answers, as on a device with a network, so stored sessions get a place name. */
    @Implements(Geocoder.class)
    public static class ZermattGeocoder {
        /** Lookups still to fail before it answers again, as while its service is unreachable. */
        static final AtomicInteger failingLookups = new AtomicInteger();

        /**
         * Replaces Geocoder.getFromLocation for every test in this class.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // getAndDecrement returns the old value, so with 2 set the first two calls see 2 and 1
            // and throw, and the third sees 0 and answers.
            if (failingLookups.getAndDecrement() > 0) {
                throw new IOException("Service not Available");
            }
            // A single address whose locality is the place name.
            Address address = new Address(Locale.getDefault());
            address.setLocality("Zermatt");
            return Collections.singletonList(address);
        }
    }

    /** Feeds GPS fixes to DataManager while tracking, as the logger service does, then ends the session. */
    private static long recordSession(long startTime, int fixes, String notes) {
        DataManager dataManager = DataManager.getInstance(AppTestSupport.app());
        // TrackerState is set as during live tracking before the fixes and back to Stopped before
        // the reset that ends the session.
        State.TrackerState.set(State.TrackerStates.Tracking);
        for (int i = 0; i < fixes; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // Fixes 9_871 ms apart, so 14 fixes span 13 × 9_871 = 128_323 ms.
            location.setTime(startTime + i * 9_871L);
            // Elapsed realtime advances 1 ms per fix.
            location.setElapsedRealtimeNanos(1_000_000L * i);
            location.setLatitude(46.0 + i * 0.0004);
            location.setLongitude(7.7 + i * 0.0003);
            // Altitude falls 12.5 m per fix, from 2600 m down to 2437.5 m over 14 fixes.
            location.setAltitude(2600 - i * 12.5);
            // Speeds repeat 4.5, 5.5, 6.5, 7.5 and 8.5 m/s, so the maximum speed is 8.5.
            location.setSpeed(4.5f + i % 5);
            location.setBearing(120f);
            location.setAccuracy(5f);
            dataManager.locationChanged(location);
        }
        State.TrackerState.set(State.TrackerStates.Stopped);
        dataManager.reset();
        // Runs whatever the reset posted to the main looper before the sessions are read back.
        AppTestSupport.idle();

        List<HistoryEntryData> sessions = sessions();
        // The session just stored is taken to be the last one in the list.
        long sessionId = sessions.get(sessions.size() - 1).getSessionId();
        // Notes may be null, as in the menu backup test.
        PersistingManager.getInstance().updateTrackingNotes(AppTestSupport.app(), sessionId, notes);
        return sessionId;
    }

    /** Moves the start of a session as the trim screen saves it. */
    private static void trim(long sessionId, int startIndex) {
        LoggingData loggingData = PersistingManager.getInstance().loadTrackingDataSynchronous(AppTestSupport.app(), sessionId);
        // Fixes before startIndex are then no longer part of the track.
        loggingData.setStartPoint(startIndex);
        // Statistics are recalculated for the new start point and saved together with the data, as
        // the trim screen saves them.
        PersistingManager.getInstance().updateTrackingData(AppTestSupport.app(), sessionId,
                DataAnalyzer.recalculateTrackStatistics(loggingData, true), loggingData);
    }

    private static List<HistoryEntryData> sessions() {
        return PersistingManager.getInstance().loadHistoricEntriesSynchronous(AppTestSupport.app());
    }

    private static void assertSameSession(HistoryEntryData expected, HistoryEntryData actual) {
        assertEquals(expected.getTimestampStart(), actual.getTimestampStart());
        assertEquals(expected.getTimestampEnd(), actual.getTimestampEnd());
        assertEquals(expected.getNotes(), actual.getNotes());
        // A delta of 0 demands exact equality of the restored values.
        assertEquals(expected.getSpeedMax(), actual.getSpeedMax(), 0f);
        assertEquals(expected.getDistanceTotal(), actual.getDistanceTotal(), 0f);
        assertEquals(expected.getAltitudeMax(), actual.getAltitudeMax(), 0d);
        assertEquals(expected.getLocationStart(), actual.getLocationStart());
    }

    private static List<Long> fixTimes(long sessionId) {
        List<Long> times = new ArrayList<>();
        // The times of the stored fixes, in the order getData returns them.
        for (LogEntry entry : PersistingManager.getInstance().loadTrackingDataSynchronous(AppTestSupport.app(), sessionId).getData(false)) {
            times.add(entry.getTime());
        }
        return times;
    }

    /** Long-clicks the first row and clicks the others on the History tab, which starts the action mode. */
    private static void selectInHistoryActionMode(TabActivity activity, int... positions) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        layOut();
        RecyclerView list = activity.findViewById(R.id.history_list);
        for (int i = 0; i < positions.length; i++) {
            View row = list.findViewHolderForAdapterPosition(positions[i]).itemView;
            // The long click starts the action mode and selects its row; later clicks add rows to
            // the selection.
            if (i == 0) {
                row.performLongClick();
            } else {
                row.performClick();
            }
            layOut();
        }
    }

    /** Clicks an item of the action mode's menu bar. */
    private static void performActionModeItem(Activity activity, int itemId) {
        // The action mode's menu lies inside the context bar and is found by searching its view
        // tree.
        ActionMenuView menuView = find(activity.findViewById(androidx.appcompat.R.id.action_context_bar), ActionMenuView.class);
        // performIdentifierAction returns false when no item handles the id, which fails the test.
        assertTrue(menuView.getMenu().performIdentifierAction(itemId, 0));
        layOut();
    }

    /**
     * Depth-first search that returns the first matching view, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layOut() {
        // Advances the main looper's clock by 100 ms and runs every task that falls due, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The intent with which the app started the backup and restore service. */
    private static Intent nextStartedBackupRestoreService() {
        Intent intent;
        // Other started services, such as the logger service, are skipped; the assertion fails
        // once the queue is empty.
        do {
            intent = shadowOf(AppTestSupport.app()).getNextStartedService();
            assertNotNull("no backup or restore was started", intent);
        } while (!BackupRestoreIntentService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Starts the work of the intent on a worker thread, as IntentService does. */
    private static Thread startWorker(BackupRestoreIntentService service, Intent intent) {
        // onHandleIntent is protected, so it is called through reflection, off the main thread as
        // IntentService would call it.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent)));
        worker.start();
        return worker;
    }

    /** Runs the intent on a new service and waits for it; what it shows waits on the main looper. */
    private static void run(Intent intent) throws InterruptedException {
        // Joins with no timeout, so a worker that hangs blocks the test.
        startWorker(Robolectric.buildIntentService(BackupRestoreIntentService.class, intent).create().get(), intent).join();
    }

    /** The file that the share chooser offers after a backup. */
    private static Uri sharedBackupUri(Activity activity) {
        Intent started;
        do {
            // Activities started before the chooser are skipped.
            started = shadowOf(activity).getNextStartedActivity();
            assertNotNull("no share chooser", started);
        } while (!Intent.ACTION_CHOOSER.equals(started.getAction()));
        // The chooser wraps an ACTION_SEND intent, which carries the file as EXTRA_STREAM.
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Picks the file through the menu's restore item; returns the restore the app starts. */
    private static Intent pickThroughMenu(TabActivity activity, Uri file) {
        ShadowActivity shadowActivity = shadowOf(activity);
        shadowActivity.clickMenuItem(R.id.action_restore);
        ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
        // Answers the picker as a file picker would, with the chosen Uri as the result's data.
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        return nextStartedBackupRestoreService();
    }

    private static void restoreThroughMenu(TabActivity activity, Uri file) throws InterruptedException {
        run(pickThroughMenu(activity, file));
        layOut();
    }

    /** An SPT file of one run, one fix at each time. */
    private static String sptFile(String notes, long... times) {
        // Entries is set to the number of times, one LogEntry each.
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n")
                .append("<Sportler Version=\"85\" Tracks=\"1\">\n")
                .append("<TrackingData Name=\"run\" Entries=\"").append(times.length).append("\" IsMerged=\"false\" Notes=\"").append(notes).append("\">\n");
        for (int i = 0; i < times.length; i++) {
            // Each fix i is 0.001 degrees further north, 1 m/s faster and 20 m lower than the fix
            // before it, starting at 46.0, 6.0 m/s and 2500 m.
            xml.append("<LogEntry><LogType>Tracking</LogType><Provider>gps</Provider><Accuracy>4.0</Accuracy>")
                    .append("<Timestamp>").append(times[i]).append("</Timestamp><ElapsedRealtimeNanos>0</ElapsedRealtimeNanos>")
                    .append("<Latitude>").append(46.0 + i * 0.001).append("</Latitude><Longitude>7.7</Longitude>")
                    .append("<Speed>").append(6.0f + i).append("</Speed><Bearing>0.0</Bearing>")
                    .append("<Altitude>").append(2500.0 - 20 * i).append("</Altitude></LogEntry>\n");
        }
        return xml.append("</TrackingData>\n</Sportler>\n").toString();
    }

    private static void write(File file, String text) throws IOException {
        // FileWriter uses the platform default charset.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    // endregion
}
