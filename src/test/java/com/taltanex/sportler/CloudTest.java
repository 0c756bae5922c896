/*
 * Drives the app's cloud features through real screens under Robolectric: sign-in, the social
 * switch, friend picking, leaderboards, shared locations, the shop card and the photo migration
 * screen. Each test writes other users' records straight into the FirebaseDatabase tree, opens
 * screens with Robolectric controllers and checks what those screens show or store. setUp and
 * tearDown bracket every test with a signed-out user, an empty database tree and a bound
 * LoggerService. The private helpers pass activity results between screens by hand. They also read
 * database paths synchronously and pump the main looper until background work finishes.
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
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;
import com.taltanex.sportler.managers.LeaderboardManager;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.LeaderboardEntryData;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;
import com.taltanex.sportler.tooling.UnitType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The cloud jobs, run through the app's screens with the Firebase and Google Sign-In stand-ins.
 * Other users' data is written into the database stand-in the way their devices write it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Bound in setUp and unbound in tearDown, so every test has a live service whatever screens it
     * opens.
     */
    private ServiceController<LoggerService> service;
    /**
     * Stays null in tests that never launch TabActivity; tearDown checks for that before tearing
     * it down.
     */
    private ActivityController<TabActivity> tab;
    /**
     * Set by openSignInScreen and read later by typeAccount and the cancel test, so
     * openSignInScreen must run first.
     */
    private ActivityController<LoginActivity> loginScreen;
    /**
     * The request LoginActivity sent to the sign-in screen, kept so its result can be handed back
     * with the same request.
     */
    private Intent standInRequest;

    @Before
    public void setUp() {
        // past the first run's welcome intro
        SharedPreferencesHelper.write(AppTestSupport.app(), Configuration.SHARED_PREFERENCES_KEY_WELCOME_INTRO_SHOWN, true);
        // nobody signed in, an empty database and no friends cached from before
        FirebaseUserTools.signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        PersistingManager.getInstance().onDestroy();
        // Bound last, after sign-out and the wipe, so the service starts against the reset state.
        service = AppTestSupport.bindLoggerService();
    }

    @After
    public void tearDown() {
        // Migration and some sign-in tests never launch the tab screen, which leaves this
        // controller null.
        if (tab != null) {
            tab.pause().stop().destroy();
        }
        // An unbound service without a session releases its managers and bus subscriptions.
        if (service.get().getStopwatchState() != Stopwatch.State.DISABLED) {
            service.get().onTrackingSessionCompleted();
        }
        // Unbinding comes after any open session is closed, because per the comment above only an
        // unbound service without a session releases its managers.
        service.unbind().destroy();
        AppTestSupport.idle();
    }

    /**
     * Covers the whole round trip: the switch starts LoginActivity, LoginActivity starts the
     * sign-in screen, and each result travels back by hand.
     */
    @Test
    public void signInThroughLoginScreenStoresUserAndSwitchSignsOut() throws Exception {
        tab = AppTestSupport.launch();
        Switch socialSwitch = tab.get().findViewById(R.id.toggleOnOffSwitch);

        socialSwitch.performClick();
        // The switch starts LoginActivity for a result rather than signing in itself, so the next
        // started-for-result intent must target it.
        Intent login = shadowOf(tab.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The sign-in screens cover the tab screen, which stops and lets go of the service.
        tab.pause().stop();
        SignInStandInActivity signInScreen = openSignInScreen(login);

        // an empty e-mail is refused and the screen stays
        tagged(signInScreen, "sign_in").performClick();
        assertFalse(signInScreen.isFinishing());

        // A valid e-mail and name let the sign-in screen finish, and LoginActivity then finishes
        // with RESULT_OK.
        LoginActivity loginScreen = typeAccount(signInScreen, "ann.alpin@example.com", "Ann Alpin");
        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
        returnToTab(tab, loginScreen, login);

        // The uid comes from the signed-in user, so the check below finds the user record under
        // users/<uid>.
        String uid = FirebaseUserTools.getFirebaseUser().getUid();
        assertTrue(State.UserIsSignedIn.get());
        assertTrue(socialSwitch.isChecked());
        assertEquals("ann.alpin@example.com", read("users/" + uid + "/email"));
        // A first sign-in through the switch goes on to open the friend picker.
        assertEquals(FriendPickerActivity.class.getName(), shadowOf(tab.get()).getNextStartedActivity().getComponent().getClassName());

        // A second click on the switch while signed in signs out instead of starting LoginActivity
        // again.
        socialSwitch.performClick();
        AppTestSupport.idle();

        assertFalse(State.UserIsSignedIn.get());
        assertFalse(socialSwitch.isChecked());
    }

    @Test
    public void cancelledSignInTurnsTheSwitchBackOffWithAHint() throws Exception {
        tab = AppTestSupport.launch();
        Switch socialSwitch = tab.get().findViewById(R.id.toggleOnOffSwitch);

        socialSwitch.performClick();
        Intent login = shadowOf(tab.get()).getNextStartedActivityForResult().intent;
        tab.pause().stop();
        SignInStandInActivity signInScreen = openSignInScreen(login);
        // Back on the sign-in screen
        signInScreen.finish();
        // Finishing without setting a result leaves the code at RESULT_CANCELED, which
        // LoginActivity passes on to the tab screen.
        returnResult(signInScreen, loginScreen.get(), standInRequest);
        AppTestSupport.idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(loginScreen.get()).getResultCode());
        returnToTab(tab, loginScreen.get(), login);

        assertFalse(State.UserIsSignedIn.get());
        assertFalse(socialSwitch.isChecked());
        // On a cancelled sign-in the switch falls back to off, and the card header shows the
        // failure text instead of the feature text.
        assertEquals(tab.get().getString(R.string.social_card_features_header_text_failed),
                ((TextView) tab.get().findViewById(R.id.headerMessage)).getText().toString());
    }

    /**
     * Speeds are stored in metres per second and distances in metres, so the card proves the
     * conversion to display units.
     */
    @Test
    public void friendsCardAndLeaderboardRankTodaysFriendsInDisplayUnits() throws Exception {
        String uid = signInToFirebase("ann.alpin@example.com", "Ann Alpin");
        storeFriendsWithScores(uid);
        launchAndSwitchOn();

        // today's card: fastest first, speeds in km/h and distances in km
        View columnOne = tab.get().findViewById(R.id.columnOne);
        // Derivation: bert-uid stored 25 m/s, and 25 × 3.6 = 90.0 km/h; 12000 m is 12.0 km. The
        // anna-uid friend has 20 m/s = 72.0 km/h and ranks second despite the longer 15.0 km.
        assertEquals("1\nBert\n90.0\nkm/h\n12.0\nkm\n", AppTestSupport.screenText(columnOne));
        assertEquals("2\nAnna\n72.0\nkm/h\n15.0\nkm\n", AppTestSupport.screenText(tab.get().findViewById(R.id.columnTwo)));
        // Anna's phone publishes a faster run, and the card follows
        storeScore("anna-uid", LeaderboardManager.LeaderboardTypeSelection.Speed, 30.0, UnitType.MetresPerSecond);
        AppTestSupport.idle();
        assertEquals("1\nAnna\n108.0\nkm/h\n15.0\nkm\n", AppTestSupport.screenText(columnOne));

        ((View) columnOne.getParent()).performClick();
        Intent friends = shadowOf(tab.get()).getNextStartedActivity();
        FriendsActivity leaderboard = Robolectric.buildActivity(FriendsActivity.class, friends).setup().get();
        AppTestSupport.idle();

        String board = AppTestSupport.screenText(leaderboard.findViewById(R.id.friendList));
        // The leaderboard shows full display names and ranks with a trailing dot; only the leading
        // rows are checked, so any rows after them do not matter.
        assertTrue(board, board.startsWith("1.\nAnna Alm\n108.0\nkm/h\n2.\nBert Berg\n90.0\nkm/h\n"));
    }

    /**
     * Needs both a device contact provider and a user record, so that one contact shows as a user
     * of the app and the other does not.
     */
    @Test
    public void choosingFriendsStoresThemAndManualContactComesAndGoes() throws Exception {
        String uid = signInToFirebase("ann.alpin@example.com", "Ann Alpin");
        FirebaseDatabase.getInstance().getReference().child("users").child("anna-uid")
                .setValue(new UserInformation("anna-uid", "Anna Alm", null, "anna.alm@example.com"));
        // Registers DeviceContacts under the contacts authority, so the picker's contact queries
        // reach the two fixed rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Without this grant the picker cannot read contacts, and the list would stay empty.
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launchAndSwitchOn();

        ActivityController<FriendPickerActivity> picker = Robolectric.buildActivity(FriendPickerActivity.class).setup();
        RecyclerView contacts = picker.get().findViewById(R.id.contactList);
        AppTestSupport.idle();

        // device contacts by name; the one with a user record is marked
        View anna = row(contacts, "Anna Alm");
        // Only the contact whose address matches a users record, anna-uid, gets the marker.
        assertEquals(View.VISIBLE, anna.findViewById(R.id.sportlerUserMarker).getVisibility());
        View carl = row(contacts, "Carl Kahn");
        assertEquals(View.GONE, carl.findViewById(R.id.sportlerUserMarker).getVisibility());
        // Clicking a row selects it; both friends are chosen here, and the stored list checked at
        // the end depends on that.
        anna.performClick();
        carl.performClick();

        // a typed address becomes a manual contact, kept on the device
        AutoCompleteTextView search = picker.get().findViewById(R.id.contactSearchView);
        search.setText("dora.dahl@example.com");
        // The search adapter fills on a filter thread, so the test pumps the looper and real time
        // until suggestions appear before confirming.
        waitUntil(() -> search.getAdapter().getCount() > 0);
        // Confirming with IME_ACTION_DONE turns the typed address into a manual contact that is
        // saved and shown as already selected.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, manualContacts().size());
        View dora = row(contacts, "dora.dahl@example.com");
        assertEquals(View.VISIBLE, dora.findViewById(R.id.selectedMarker).getVisibility());

        dora.findViewById(R.id.removeManualContactButton).performClick();
        // Removal asks for confirmation first; only the positive button deletes the entry from
        // device storage and from the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(manualContacts().isEmpty());
        assertFalse(AppTestSupport.screenText(contacts).contains("dora.dahl@example.com"));

        // the invitation goes to the chosen friend who does not use the app yet
        picker.get().findViewById(R.id.inviteButton).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, so the recipients are read
        // from that inner intent.
        Intent invite = shadowOf(picker.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The anna-uid contact already has a user record and gets no invitation; only the other
        // chosen contact is addressed.
        assertArrayEquals(new String[]{"carl.kahn@example.com"}, invite.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Stopping the picker is what writes the chosen friends, so the friends path is read only
        // after stop.
        picker.pause().stop();
        AppTestSupport.idle();
        // The removed manual contact does not appear; only the two chosen device contacts are
        // stored, compared as their map form.
        assertEquals("[{displayName=Anna Alm, email=anna.alm@example.com}, {displayName=Carl Kahn, email=carl.kahn@example.com}]",
                String.valueOf(read("friends/" + uid)));
    }

    /**
     * A shared location reaches the detail map only for users in the signed-in user's friends list
     * who also have a user record.
     */
    @Test
    public void friendsSharedLocationShowsOnDetailMapFadedByAge() throws Exception {
        String uid = signInToFirebase("ann.alpin@example.com", "Ann Alpin");
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        database.child("friends").child(uid).setValue(Collections.singletonList(new ContactEntry(null, "Anna Alm", null, "anna.alm@example.com")));
        database.child("users").child("anna-uid").setValue(new UserInformation("anna-uid", "Anna Alm", null, "anna.alm@example.com"));
        // Anna's phone shared her position half an hour ago.
        Map<String, Object> annasPosition = new HashMap<>();
        annasPosition.put("id", "anna-uid");
        // 30 × 60 × 1000 = 1,800,000 ms, so the position is half an hour old when the map reads
        // it.
        annasPosition.put("timestamp", System.currentTimeMillis() - 30 * 60 * 1000);
        annasPosition.put("latitude", 47.26);
        annasPosition.put("longitude", 11.39);
        database.child("locations").child("anna-uid").setValue(annasPosition);
        launchAndSwitchOn();

        // the live map card opens the detail map
        tab.get().getLiveFragment().getView().findViewById(R.id.touch_interceptor).performClick();
        // The live card's touch interceptor starts the detail map, which is built from that exact
        // intent.
        DetailMapActivity detailMap = Robolectric.buildActivity(DetailMapActivity.class, shadowOf(tab.get()).getNextStartedActivity()).setup().get();
        AppTestSupport.idle();

        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) detailMap.findViewById(R.id.detailsActivityMap)).getMapAsync(map::set);
        AppTestSupport.idle();
        Marker anna = null;
        // Markers are matched by title; the assertions below pick up the last one titled with the
        // friend's name.
        for (Marker marker : map.get().getMarkers()) {
            if ("Anna Alm".equals(marker.getTitle())) {
                anna = marker;
            }
        }
        assertNotNull(anna);
        assertEquals(47.26, anna.getPosition().latitude, 1e-9);
        assertEquals(11.39, anna.getPosition().longitude, 1e-9);
        // An alpha below 0.9 shows the half-hour-old marker drawn faded rather than fully opaque.
        assertTrue(anna.getAlpha() < 0.9f);
    }

    /**
     * Covers a single-user migration: a photo URL on a local HTTP server is downloaded and
     * replaced by a stored file's URI.
     */
    @Test
    public void migrationCopiesOneUsersGooglePhotoIntoStorage() throws Exception {
        // Google's photo host, here on this machine
        HttpServer photoHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        photoHost.createContext("/", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Every request gets the same 8×8 RGB PNG, written in full before the exchange closes.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        photoHost.start();
        // The path keeps the shape of a Google photo URL, so the migration treats this user as one
        // to copy.
        String googlePhoto = "http://127.0.0.1:" + photoHost.getAddress().getPort() + "/googleusercontent/dora/photo=s96-c";
        FirebaseDatabase.getInstance().getReference().child("users").child("dora-uid")
                .setValue(new UserInformation("dora-uid", "Dora Dahl", googlePhoto, "dora.dahl@example.com"));

        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        TextView status = migration.findViewById(R.id.tv_Status);
        ((TextView) migration.findViewById(R.id.actv_UserToConvertEmail)).setText("dora.dahl@example.com");
        migration.findViewById(R.id.btn_StartPhotoIdMigration).performClick();
        try {
            // Waits for any status line ending in "!...", success or failure; the assertion below
            // then tells which one it was.
            waitUntil(() -> status.getText().toString().contains("!..."));
        } finally {
            // The server stops even if the wait times out; 0 means no grace period for open
            // exchanges.
            photoHost.stop(0);
        }

        assertTrue(status.getText().toString(), status.getText().toString().endsWith("Done!...\n"));
        // After migration the record's photoUri points to a local file path rather than to the
        // HTTP server.
        Uri storedPhoto = Uri.parse((String) read("users/dora-uid/photoUri"));
        assertTrue(new File(storedPhoto.getPath()).isFile());
        // a second run finds the photo in storage
        ((TextView) migration.findViewById(R.id.actv_UserToConvertEmail)).setText("dora.dahl@example.com");
        migration.findViewById(R.id.btn_StartPhotoIdMigration).performClick();
        AppTestSupport.idle();
        assertTrue(status.getText().toString().endsWith("User already migrated!...\n"));
    }

    /**
     * Switches the board from the default speed ranking to distance, and checks that the choice
     * survives the screen being destroyed.
     */
    @Test
    public void leaderboardRanksByTheChosenTypeAndKeepsTheChoice() throws Exception {
        storeFriendsWithScores(signInToFirebase("ann.alpin@example.com", "Ann Alpin"));
        launchAndSwitchOn();
        ActivityController<FriendsActivity> leaderboard = Robolectric.buildActivity(FriendsActivity.class).setup();
        AppTestSupport.idle();

        leaderboard.get().findViewById(R.id.leaderboardTypeDistance).performClick();
        AppTestSupport.idle();
        String board = AppTestSupport.screenText(leaderboard.get().findViewById(R.id.friendList));
        // By distance the anna-uid friend leads with 15000 m = 15.0 km over 12000 m = 12.0 km, the
        // reverse of the speed order.
        assertTrue(board, board.startsWith("1.\nAnna Alm\n15.0\nkm\n2.\nBert Berg\n12.0\nkm\n"));

        // opened again, the board keeps the chosen type
        leaderboard.pause().stop().destroy();
        FriendsActivity reopened = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        AppTestSupport.idle();
        assertTrue(((RadioButton) reopened.findViewById(R.id.leaderboardTypeDistance)).isChecked());
        // The reopened board must render exactly the same text, order and units included.
        assertEquals(board, AppTestSupport.screenText(reopened.findViewById(R.id.friendList)));
    }

    /**
     * Signing out from settings must end both the app's session and the Firebase user, while
     * cached friend scores stay readable.
     */
    @Test
    public void signOutInSettingsEndsBothSessionsAndLeaderboardStillAnswers() throws Exception {
        storeFriendsWithScores(signInToFirebase("ann.alpin@example.com", "Ann Alpin"));
        launchAndSwitchOn();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppTestSupport.idle();
        // The settings preferences live in a fragment placed in the content view, found here by
        // that container id.
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference account = preferences.findPreference(settings.getString(R.string.preferences_account_sign_out_key));
        assertTrue(account.isChecked());
        // The preference's checked state mirrors the signed-in state, so one click on it signs
        // out.
        account.performClick();

        assertFalse(account.isChecked());
        assertFalse(State.UserIsSignedIn.get());
        assertNull(FirebaseUserTools.getFirebaseUser());
        // the friends known from before are still ranked, without the signed-out user
        FriendsActivity leaderboard = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        AppTestSupport.idle();
        // Without the signed-in user the board holds just the two friends, in the default speed
        // order: 90.0 km/h, then 72.0 km/h.
        assertEquals("1.\nBert Berg\n90.0\nkm/h\n2.\nAnna Alm\n72.0\nkm/h\n", AppTestSupport.screenText(leaderboard.findViewById(R.id.friendList)));
    }

    /**
     * Turning on tracking with location permission and GPS enabled lets fed fixes reach the
     * service and, through it, the database.
     */
    @Test
    public void ownPositionAndScoresArePublishedWhileTracking() throws Exception {
        String uid = signInToFirebase("ann.alpin@example.com", "Ann Alpin");
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(AppTestSupport.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tab = AppTestSupport.launch();
        tab.get().findViewById(R.id.button_play_pause).performClick();
        // speeds count from the fifth fix on
        float[] speeds = {8f, 9f, 10f, 11f, 15f, 12f};
        for (int i = 0; i < speeds.length; i++) {
            // Fix i sits at latitude 47.0 + 0.003·i, so the last of six, i = 5, lies at 47.015.
            // The 2000 − 50·i argument drops by 50 per fix.
            AppTestSupport.feedFix(5, 47.0 + i * 0.003, 11.0, 2000 - i * 50, speeds[i]);
        }

        // Turning the social switch on while skiing shares the position at once.
        ((Switch) tab.get().findViewById(R.id.toggleOnOffSwitch)).performClick();
        AppTestSupport.idle();
        // The shared latitude equals the last fix, 47.015, so the position is published when the
        // switch turns on, not only on the next fix.
        assertEquals(47.015, (Double) read("locations/" + uid + "/latitude"), 1e-9);

        // a pause publishes today's best speed
        tab.get().findViewById(R.id.button_play_pause).performClick();
        AppTestSupport.idle();
        // 15 is the largest speed fed, from the fifth fix; pausing writes it under today's speed
        // leaderboard in metres per second.
        assertEquals(15.0, ((Number) read("leaderboard/day/speed/" + uid + "/value")).doubleValue(), 1e-3);
    }

    @Test
    public void shopCardOpensTheShopOrSaysNothingCanOpenIt() throws Exception {
        tab = AppTestSupport.launch();
        View shopCard = (View) tab.get().findViewById(R.id.shop_item_1).getParent();
        // Climbs the view tree from the shop item to the first ancestor with a click listener,
        // which is the card.
        while (!shopCard.hasOnClickListeners()) {
            shopCard = (View) shopCard.getParent();
        }

        shopCard.performClick();
        Intent shop = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The shop opens as an ACTION_VIEW intent on an https address.
        assertEquals("https", shop.getData().getScheme());

        // no browser on the device
        shadowOf(AppTestSupport.app()).checkActivities(true);
        shopCard.performClick();
        // With activity checking on, starting an intent that nothing resolves fails, and the card
        // shows the error text as a toast instead.
        assertEquals(tab.get().getString(R.string.error_showing_sportler_shop), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Two users fall into different migration outcomes: one has no photo, and one's photo already
     * points to Firebase storage.
     */
    @Test
    public void migrationOfAllUsersCountsEachOutcome() throws Exception {
        DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("users");
        users.child("erik-uid").setValue(new UserInformation("erik-uid", "Erik Eng", null, "erik.eng@example.com"));
        users.child("fay-uid").setValue(new UserInformation("fay-uid", "Fay Fox", "https://firebasestorage.googleapis.com/v0/b/fay.png", "fay.fox@example.com"));

        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        migration.findViewById(R.id.btn_StartMigration).performClick();
        TextView count = migration.findViewById(R.id.tv_MigrationCount);
        // The count starts at the number of users and reaches "0/2" once both are processed.
        waitUntil(() -> count.getText().toString().equals("0/2"));

        // The outcome counts are compared verbatim, with exactly one user in each of two buckets.
        assertEquals("D: 0 / F: 0 / A: 1 / N: 1", ((TextView) migration.findViewById(R.id.tv_MigrationStatusCount)).getText().toString());
    }

    /** Starts LoginActivity from its request and returns the stand-in's sign-in screen it opened. */
    private SignInStandInActivity openSignInScreen(Intent login) {
        // setup() runs LoginActivity's create, start and resume, during which it starts the
        // sign-in screen for a result.
        loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup();
        // The request is kept in a field so returnResult can later answer this same request.
        standInRequest = shadowOf(loginScreen.get()).getNextStartedActivityForResult().intent;
        // The sign-in screen is built from LoginActivity's own request, so it sees whatever extras
        // LoginActivity put in.
        return Robolectric.buildActivity(SignInStandInActivity.class, standInRequest).setup().get();
    }

    /** Types the account into the sign-in screen and returns LoginActivity once it has finished. */
    private LoginActivity typeAccount(SignInStandInActivity signInScreen, String email, String name) {
        ((EditText) tagged(signInScreen, "email")).setText(email);
        ((EditText) tagged(signInScreen, "name")).setText(name);
        // The click must finish the sign-in screen; returnResult asserts that before passing the
        // result on.
        tagged(signInScreen, "sign_in").performClick();
        // LoginActivity does not receive the result by itself under Robolectric, so it is handed
        // back by hand.
        returnResult(signInScreen, loginScreen.get(), standInRequest);
        AppTestSupport.idle();
        assertTrue(loginScreen.get().isFinishing());
        return loginScreen.get();
    }

    /** Signs in through LoginActivity alone, as in an earlier run of the app; returns the uid. */
    private String signInToFirebase(String email, String name) {
        // No tab screen is involved; only the Firebase user and LoginActivity's own work remain,
        // for later tests to start from.
        typeAccount(openSignInScreen(new Intent(AppTestSupport.app(), LoginActivity.class)), email, name);
        return FirebaseUserTools.getFirebaseUser().getUid();
    }

    /** Launches the app and turns the social switch on; a user Firebase knows already needs no sign-in screen. */
    private void launchAndSwitchOn() throws ClassNotFoundException {
        // A Firebase user that already exists lets the switch sign in without opening
        // LoginActivity, so no result passing is needed here.
        tab = AppTestSupport.launch();
        ((Switch) tab.get().findViewById(R.id.toggleOnOffSwitch)).performClick();
        AppTestSupport.idle();
        assertTrue(State.UserIsSignedIn.get());
    }

    /** The tab screen comes back: it starts, gets the login result, resumes and binds again. */
    private static void returnToTab(ActivityController<TabActivity> tab, LoginActivity loginScreen, Intent login) {
        // Restart first, then the result, then resume: the same order Android uses, where
        // onActivityResult comes before onResume.
        tab.restart();
        // The request intent is the one the tab screen started LoginActivity with, so the tab
        // screen can match the result to its request.
        returnResult(loginScreen, tab.get(), login);
        tab.resume();
        AppTestSupport.idle();
    }

    /**
     * Two friends chosen earlier by the user, with the records and today's scores their own devices
     * stored: Bert is faster, Anna went further.
     */
    private static void storeFriendsWithScores(String uid) {
        // The friends list holds only names and e-mails; each user record and score is stored
        // separately by storeFriend.
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        database.child("friends").child(uid).setValue(Arrays.asList(
                new ContactEntry(null, "Anna Alm", null, "anna.alm@example.com"),
                new ContactEntry(null, "Bert Berg", null, "bert.berg@example.com")));
        // Speeds are in m/s and distances in metres: 20 and 15000 here, against 25 and 12000 for
        // the second friend, so each friend leads in one type.
        storeFriend("anna-uid", "Anna Alm", "anna.alm@example.com", 20.0, 15000.0);
        storeFriend("bert-uid", "Bert Berg", "bert.berg@example.com", 25.0, 12000.0);
    }

    /**
     * Writes the user record and both of today's scores under the given id, the way that user's
     * own device would.
     */
    private static void storeFriend(String id, String name, String email, double speed, double distance) {
        FirebaseDatabase.getInstance().getReference().child("users").child(id).setValue(new UserInformation(id, name, null, email));
        storeScore(id, LeaderboardManager.LeaderboardTypeSelection.Speed, speed, UnitType.MetresPerSecond);
        storeScore(id, LeaderboardManager.LeaderboardTypeSelection.Distance, distance, UnitType.Metre);
    }

    /** Today's score as the friend's phone stores it. */
    private static void storeScore(String id, LeaderboardManager.LeaderboardTypeSelection type, double value, UnitType unit) {
        // Path leaderboard/day/<type in lower case>/<id>, with ROOT lower-casing so the key does
        // not change with the locale. The current time stamps the score as today's.
        FirebaseDatabase.getInstance().getReference().child("leaderboard").child("day").child(type.name().toLowerCase(Locale.ROOT)).child(id)
                .setValue(new LeaderboardEntryData(id, System.currentTimeMillis(), 47.0, 11.0, LeaderboardManager.LeaderboardPeriodSelection.Day, type, value, unit));
    }



    /** The shown row of the list whose texts include text. */
    private static View row(RecyclerView list, String text) {
        // Only rows the RecyclerView has laid out are child views, so a row scrolled off screen is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching on text plus a newline requires the text to end a line of the row's text. A
            // name that only begins another row's line does not match.
            if (AppTestSupport.screenText(list.getChildAt(i)).contains(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        // The failure message includes the whole list's text, to show which rows were on screen.
        throw new AssertionError("no row with " + text + " in\n" + AppTestSupport.screenText(list));
    }

    /** The manual contacts as the app loads them from the device's database. */
    private static List<ContactEntry> manualContacts() throws InterruptedException {
        // The callback may come from another thread, so the result passes through an
        // AtomicReference.
        AtomicReference<List<ContactEntry>> result = new AtomicReference<>();
        PersistingManager.getInstance().loadManualContacts(AppTestSupport.app(), new iDataCallback<List<ContactEntry>>() {
            @Override
            public void onDataReady(List<ContactEntry> data) {
                result.set(data);
            }

            @Override
            public void onFailed(String reason) {
            }
        });
        // onFailed leaves the result null, so a failed load ends in the "timed out" assertion
        // rather than an exception.
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    /**
     * Runs the main looper until the condition holds. Filters and AsyncTasks work on threads of
     * their own, so real time passes too.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 10 ms of real time and moves the looper 20 ms. The 1500-pass cap is
        // about 15 s of real time and 30 s of looper time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            Thread.sleep(10);
            // idleFor also advances the looper's clock, so delayed main-thread posts due within 20
            // ms run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The device's contacts: one of them uses the app. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Ignores the URI, selection and sort order; every query gets the same two contacts in the
         * same order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has only the columns the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            addContact(cursor, 1L, "Anna Alm", "anna.alm@example.com");
            addContact(cursor, 2L, "Carl Kahn", "carl.kahn@example.com");
            return cursor;
        }

        private static void addContact(MatrixCursor cursor, long id, String name, String email) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            // RowBuilder.add by column name sets a value only if that column is in the projection;
            // others are dropped, so any projection works.
            row.add(ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
            row.add(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY, name);
            row.add(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; it keeps no state, so there is nothing
            // to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Looks in the whole decor view, so views tagged anywhere on the screen are found; the result
     * is null if no view has the tag.
     */
    private static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void returnResult(Activity finished, Activity caller, Intent request) {
        // A result can only be handed on once the screen has finished and its result code and
        // intent are final.
        assertTrue(finished.isFinishing());
        // The caller gets the same request intent it started with, and receiveResult matches the
        // result to that request.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The value stored at path, read through the database stand-in. */
    private static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        // A single-value listener reads once and detaches; path may contain slashes, which child()
        // takes as nested keys.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling lets the listener run before the value is read; if it has not fired, or the path
        // is empty, the result is null.
        AppTestSupport.idle();
        return value.get();
    }
}
