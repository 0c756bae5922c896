/*
 * Robolectric tests that seed the Firebase "resorts" node with two resorts before each test and
 * then drive the app. They open the resort list from the main menu and one resort from that list,
 * check the list's error state for a signed-out user, and replay a lift ride through
 * SnowActivityManager. The `service` field carries the bound LoggerService from whichever test
 * binds it to cleanUp. cleanUp also signs out and deletes the node, so every test starts from the
 * same two resorts. Tests that need a signed-in user call signedInOnAnEarlierRun before any screen
 * opens, and the service is bound before the app launches.
 */
package com.taltanex.sportler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taltanex.sportler.analysis.support.UserActivity;
import com.taltanex.sportler.managers.SnowActivityManager;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resorts: the list opened from the main menu, one resort opened from the list, the list's
 * error text when the resorts can't be had, and a ride matched against a resort's lifts. The resorts are put into the database the way the
 * server holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResortTest {

    /**
     * Set by openResortList and by the ride test; it stays null in a test that never binds, and
     * cleanUp then skips the unbind.
     */
    private ServiceController<LoggerService> service;

    /**
     * Each value comes from resort(), whose lift and piste list sizes are what the list rows show
     * as counts.
     */
    @Before
    public void writeResorts() {
        DatabaseReference resorts = FirebaseDatabase.getInstance().getReference().child("resorts");
        // Stored out of name order, so the list has to sort them.
        resorts.child("0").setValue(resort("zermatt", "Zermatt",
                Arrays.asList(lift("Klein Matterhorn", "gondola"), lift("Sunnegga", "funicular")),
                Arrays.asList(piste("Furgg", "red"))));
        // Arosa has 1 lift and 3 pistes and Zermatt has 2 lifts and 1 piste, which are the counts
        // the first test expects in its rows.
        resorts.child("1").setValue(resort("arosa", "Arosa",
                Arrays.asList(lift("Hoernli", "gondola")),
                Arrays.asList(piste("Tschuggen", "blue"), piste("Weisshorn", "black"), piste("Carmenna", "red"))));
    }

    @After
    public void cleanUp() {
        // Unbinding the last client destroys the managers, the resort cache with them.
        if (service != null) {
            service.unbind().destroy();
        }
        // Signing out and removing the whole node also drops the third resort the ride test adds
        // under key "2", so no test sees another's data.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().child("resorts").removeValue();
    }

    @Test
    public void listShowsResortsInNameOrderAndTappedResortShowsItsLiftsAndPistes() throws Exception {
        // Without both the Firebase user and the preference flag, the list shows its error text
        // instead, as the second test checks.
        signedInOnAnEarlierRun();

        ResortListActivity list = openResortList();

        RecyclerView rows = list.findViewById(R.id.resortList);
        // Only the two resorts from writeResorts exist here, so exactly two rows are expected.
        assertEquals(2, rows.getChildCount());
        // Arosa is stored under key "1" but comes first, which proves the list sorts by name
        // rather than by key.
        assertEquals("Arosa\nLifts:\n1\nPistes:\n3\n", AppTestSupport.screenText(rows.getChildAt(0)));
        assertEquals("Zermatt\nLifts:\n2\nPistes:\n1\n", AppTestSupport.screenText(rows.getChildAt(1)));

        // Robolectric records the started intent without launching anything, so the test takes it
        // from the shadow and builds ResortActivity itself.
        rows.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        ResortActivity resort = Robolectric.buildActivity(ResortActivity.class, opened).setup().get();
        // Idling lets the resort's data reach the views before the screen text is read.
        AppTestSupport.idle();

        String screen = AppTestSupport.screenText(resort.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Zermatt\nLifts (2)\nKlein Matterhorn (gondola)\nSunnegga (funicular)\nPistes (1)\nFurgg (red)\n"));
        // Hoernli belongs only to Arosa, so its absence shows the screen is limited to the tapped
        // resort.
        assertFalse(screen, screen.contains("Hoernli"));
    }

    @Test
    public void signedOutUserSeesErrorTextInsteadOfList() throws Exception {
        // No sign-in step runs here, so the user is signed out when the list opens.
        ResortListActivity list = openResortList();

        String screen = AppTestSupport.screenText(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains(list.getString(R.string.dialog_error_loading_resort_list_message)));
        // The list view is hidden entirely rather than shown empty.
        assertEquals(View.GONE, list.findViewById(R.id.resortList).getVisibility());
    }

    @Test
    public void liftRideReplayedFromBottomToTopIsOneCompletedRide() throws Exception {
        Map<String, Object> gondola = lift("Rothorn", "gondola");
        // This replaces the default path from lift() with three points climbing from 1600 at
        // longitude 7.70 to 2600 at 7.80, which the replayed fixes follow.
        gondola.put("path", Arrays.asList("46.5,7.70,1600", "46.5,7.75,2100", "46.5,7.80,2600"));
        FirebaseDatabase.getInstance().getReference().child("resorts").child("2").setValue(resort("lenzerheide", "Lenzerheide",
                Arrays.asList(gondola), new ArrayList<Map<String, Object>>()));
        signedInOnAnEarlierRun();
        // The service is bound before replay because, as cleanUp's comment notes, its managers
        // hold the resort cache.
        service = AppTestSupport.bindLoggerService();
        AppTestSupport.idle();

        // Bottom station, up the middle, top station: one fix every second.
        List<LogEntry> ride = new ArrayList<>();
        double[] longitudes = {7.70, 7.72, 7.75, 7.77, 7.80};
        for (int i = 0; i < longitudes.length; i++) {
            // The timestamp 1000L * (i + 1) yields 1000 through 5000 ms, and latitude 46.5 keeps
            // every fix on the gondola's path.
            ride.add(new LogEntry(1, LogEntryType.Tracking, "gps", 5f, 1000L * (i + 1), 0, 46.5, longitudes[i], 0f, 0f, 2000));
        }

        // Only activities that complete within the replayed entries are returned, so one lift ride
        // yields a collection of size one.
        Collection<SnowActivityCompletedMessage> rides = SnowActivityManager.processHistoricData(ride);
        assertEquals(1, rides.size());
        SnowActivityCompletedMessage completed = rides.iterator().next();
        assertEquals(UserActivity.RidingLift, completed.activity);
        // The ride starts at the first fix's time (1000) and ends at the last one's (5000).
        assertEquals(1000, completed.startTime);
        assertEquals(5000, completed.endTime);
    }

    /** A user who signed in on an earlier run: Firebase still holds them, and so does the app's flag. */
    private static void signedInOnAnEarlierRun() {
        // A Google credential with a null access token is enough for the Firebase sign-in used
        // here.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                "standin://idtoken?email=anna%40example.com&name=Anna", null));
        // The app checks this preference flag alongside Firebase's current user, so both are set.
        SharedPreferencesHelper.write(AppTestSupport.app(), Configuration.SHARED_PREFERENCES_IS_LOGGED_IN, true);
    }

    /** Starts the app and picks Resorts from the main screen's menu. */
    private ResortListActivity openResortList() throws Exception {
        // The service is bound before launch so that TabActivity can connect to it while it
        // starts.
        service = AppTestSupport.bindLoggerService();
        TabActivity tabActivity = AppTestSupport.launch().get();

        // The menu click is recorded as a started intent, which the test turns into a real
        // ResortListActivity.
        shadowOf(tabActivity).clickMenuItem(R.id.action_resorts);
        Intent opened = shadowOf(tabActivity).getNextStartedActivity();
        ResortListActivity list = Robolectric.buildActivity(ResortListActivity.class, opened).setup().get();
        AppTestSupport.idle();
        return list;
    }

    /**
     * Every resort gets the same areaBounds, two "lat,lon,alt" corners spanning 46.0–46.1 and
     * 7.7–7.8.
     */
    private static Map<String, Object> resort(String id, String name, List<Map<String, Object>> lifts, List<Map<String, Object>> pistes) {
        Map<String, Object> resort = new HashMap<>();
        resort.put("id", id);
        resort.put("name", name);
        resort.put("areaBounds", Arrays.asList("46.0,7.7,1600", "46.1,7.8,3800"));
        resort.put("lifts", lifts);
        resort.put("pistes", pistes);
        return resort;
    }

    private static Map<String, Object> lift(String name, String type) {
        Map<String, Object> lift = new HashMap<>();
        // The id is the lower-cased name, so "Klein Matterhorn" becomes "klein matterhorn".
        lift.put("id", name.toLowerCase());
        lift.put("name", name);
        lift.put("type", type);
        lift.put("capacity", 2400);
        // Every lift climbs from 1600 to 2600 along this default path unless the caller replaces
        // it.
        lift.put("path", Arrays.asList("46.0,7.7,1600", "46.0,7.8,2600"));
        return lift;
    }

    private static Map<String, Object> piste(String name, String difficulty) {
        Map<String, Object> piste = new HashMap<>();
        piste.put("id", name.toLowerCase());
        piste.put("name", name);
        piste.put("type", "downhill");
        piste.put("difficulty", difficulty);
        // Pistes run the reverse of the default lift path, from the top point at 2600 down to
        // 1600.
        piste.put("path", Arrays.asList("46.0,7.8,2600", "46.0,7.7,1600"));
        return piste;
    }
}
