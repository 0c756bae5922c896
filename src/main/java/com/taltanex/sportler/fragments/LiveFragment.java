/*
 * Builds a scrolling list of tracking, map, social, alert and shop cards, and keeps them in step
 * with the logger service. The cards are added to a vertical container when the view is created.
 * Setup runs once per service connection, from either onLoggerServiceConnected or onCreateView. If
 * the stopwatch is disabled the cards are collapsed; otherwise they are expanded and refilled from
 * the service's stored tracking data and statistics. After setup, Otto bus messages feed live
 * statistics to the cards. onPause clears the connection flags so the next connection runs setup
 * again, and sign-in results are routed through the service and the social cards.
 */
package com.taltanex.sportler.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.FriendPickerActivity;
import com.taltanex.sportler.LoggerService;
import com.taltanex.sportler.LoginActivity;
import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.Stopwatch;
import com.taltanex.sportler.TabActivity;
import com.taltanex.sportler.fragments.cards.AlertCardLocation;
import com.taltanex.sportler.fragments.cards.SocialCardFeatures;
import com.taltanex.sportler.fragments.cards.SocialCardFriends;
import com.taltanex.sportler.fragments.cards.TrackingCardAltitude;
import com.taltanex.sportler.fragments.cards.TrackingCardDistance;
import com.taltanex.sportler.fragments.cards.TrackingCardMap;
import com.taltanex.sportler.fragments.cards.TrackingCardMiscellaneous;
import com.taltanex.sportler.fragments.cards.TrackingCardShop;
import com.taltanex.sportler.fragments.cards.TrackingCardSnowActivities;
import com.taltanex.sportler.fragments.cards.TrackingCardSpeed;
import com.taltanex.sportler.fragments.cards.TrackingCardVertical;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackingDataResetMessage;
import com.taltanex.sportler.shared.data.LeaderboardEntryData;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.SystemResumeTrackingData;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.FirebaseUserTools;

import java.util.concurrent.atomic.AtomicBoolean;

public class LiveFragment extends BaseFragment {

    /**
     * Key under which the map card's state is nested in the fragment's saved-state Bundle;
     * onSaveInstanceState writes it.
     */
    public static final String KEY_MAP_SAVED_STATE = "mapState";
    private static final String TAG = "LiveFragment";
    /**
     * Request code for LoginActivity, matched in onActivityResult to recognise the sign-in result.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9002;

    /**
     * Each card is created once per fragment instance, and every onCreateView call adds its view
     * to the freshly inflated container again.
     */
    private final AlertCardLocation alertCardLocation = new AlertCardLocation();
    private final TrackingCardSpeed cardTrackingSpeed = new TrackingCardSpeed();
    private final TrackingCardAltitude cardTrackingAltitude = new TrackingCardAltitude();
    private final TrackingCardVertical cardTrackingVertical = new TrackingCardVertical();
    private final TrackingCardDistance cardTrackingDistance = new TrackingCardDistance();
    private final TrackingCardMiscellaneous cardTrackingMiscellaneous = new TrackingCardMiscellaneous();
    private final TrackingCardSnowActivities cardTrackingSnowActivities = new TrackingCardSnowActivities();
    private final TrackingCardMap cardTrackingMap = new TrackingCardMap();
    private final SocialCardFeatures cardSocialFeatures = new SocialCardFeatures();
    private final SocialCardFriends cardSocialFriends = new SocialCardFriends();
    private final TrackingCardShop cardShop = new TrackingCardShop();

    /**
     * True from onLoggerServiceConnected until onPause; the asynchronous service callbacks check
     * it so results arriving after a pause are dropped.
     */
    private final AtomicBoolean isServiceConnected = new AtomicBoolean(false);
    /**
     * Per-connection guard for serviceConnectedHandling; getAndSet(true) lets only the first of
     * its two callers through, and onPause resets it.
     */
    private final AtomicBoolean isServiceLogicExecuted = new AtomicBoolean(false);
    /**
     * Set when a sign-in returns while the service is unbound (the sign-in screen stopped the
     * activity). The next connection then tells the service.
     */
    private final AtomicBoolean isSignInPending = new AtomicBoolean(false);

    public static LiveFragment newInstance() {
        return new LiveFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        LinearLayout cardListContainer = view.findViewById(R.id.card_list);

        // savedInstanceState is handed to the cards so they can restore their own state on
        // recreation.
        createCards(savedInstanceState, inflater, cardListContainer);

        // Covers a service connection that happened before this view existed; the
        // isServiceLogicExecuted guard stops a second run when onLoggerServiceConnected has
        // already done setup.
        if (isServiceConnected.get()) {
            serviceConnectedHandling();
        }

        return view;
    }

    /**
     * Cards go into the container top to bottom in call order: a divider, the ten cards, another
     * divider, then a spacer as tall as the bottom bar.
     */
    private void createCards(Bundle savedInstanceState, LayoutInflater inflater, LinearLayout cardListContainer) {

        addCardListDivider(inflater, cardListContainer);

        alertCardLocation.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardTrackingSpeed.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardTrackingAltitude.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardTrackingVertical.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardTrackingDistance.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardTrackingMiscellaneous.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardTrackingMap.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardSocialFeatures.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardSocialFriends.addCard(getActivity(), inflater, savedInstanceState, cardListContainer);
        cardShop.addCard(inflater, cardListContainer);

        addCardListDivider(inflater, cardListContainer);

        //this is dummy view to be able scroll for bottom bar
        addCardListBottomDivider(inflater, cardListContainer);
    }

    private void addCardListDivider(LayoutInflater inflater, LinearLayout cardListContainer) {
        View divider = inflater.inflate(R.layout.card_list_divider, cardListContainer, false);
        cardListContainer.addView(divider);

    }

    /**
     * Replaces the inflated divider's layout params with full width and a height of
     * R.dimen.bottom_bar_height in pixels.
     */
    private void addCardListBottomDivider(LayoutInflater inflater, LinearLayout cardListContainer) {
        View divider = inflater.inflate(R.layout.card_list_divider, cardListContainer, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
        divider.setLayoutParams(layoutParams);
        cardListContainer.addView(divider);
    }

    /**
     * The flag is set before the attachment check, so onCreateView can still run setup later when
     * no activity is attached yet.
     */
    public void onLoggerServiceConnected() {
        boolean isFragmentAttached = getActivity() != null;

        isServiceConnected.set(true);

        // Setup needs getActivity() cast to TabActivity, so it is skipped while the fragment has
        // no activity.
        if (isFragmentAttached) {
            serviceConnectedHandling();
        }
        
    }

    private void serviceConnectedHandling() {

        // Returns when setup already ran for this connection; the flag is reset only in onPause.
        if (isServiceLogicExecuted.getAndSet(true)) {
            return;
        }

        // The host activity must be a TabActivity, and setup runs only after the connection flag
        // is set, so the service is used here without a null check.
        LoggerService loggerService = ((TabActivity) getActivity()).getLoggerService();

        // A DISABLED stopwatch means nothing to restore: the cards just collapse. In any other
        // state they expand and the service is asked for its stored data.
        if (loggerService.getStopwatchState() == Stopwatch.State.DISABLED) {
            cardCollapseState();
        } else {
            cardExpandState();
            // Asynchronous snapshot request; each chart and the map are cleared before being
            // redrawn from it. A null snapshot, or one arriving after onPause, changes nothing.
            loggerService.getTrackingData(new iDataCallback<SystemResumeTrackingData>() {
                @Override
                public void onDataReady(SystemResumeTrackingData data) {
                    if (data != null) {
                        if (isServiceConnected.get()) {
                            cardTrackingSpeed.resetChart();
                            cardTrackingSpeed.redrawChart(data.getSpeedGraphData(false));
                            //
                            cardTrackingAltitude.resetChart();
                            cardTrackingAltitude.redrawChart(data.getAltitudeGraphData(false));
                            //
                            cardTrackingMap.reset();
                            cardTrackingMap.redrawMap(data.getMapData(false));
                            //
                            cardTrackingMiscellaneous.setNumberOfRuns(data.getNumberOfRuns());
                        }
                    }
                }

                @Override
                public void onFailed(String reason) {
                    // Failures of the snapshot request are reported to Crashlytics, wrapped in a
                    // SportlerException that carries the reason.
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException(reason));
                }
            });

            // Pushes the current statistics to the numeric cards at once instead of waiting for
            // the next bus message. The alert card takes them through its separate
            // handleServiceConnectedMessage, and a failure is ignored.
            loggerService.getTrackingStatistics(new iDataCallback<TrackStatisticsMessage>() {
                @Override
                public void onDataReady(TrackStatisticsMessage data) {
                    if (isServiceConnected.get()) {
                        alertCardLocation.handleServiceConnectedMessage(data);
                        cardTrackingSpeed.handleMessage(data);
                        cardTrackingAltitude.handleMessage(data);
                        cardTrackingVertical.handleMessage(data);
                        cardTrackingDistance.handleMessage(data);
                        cardTrackingMiscellaneous.handleMessage(data);
                    }
                }

                @Override
                public void onFailed(String reason) {

                }
            });
        }
        // A pending sign-in reaches the service before the social cards read its state.
        if (isSignInPending.getAndSet(false)) {
            loggerService.userLoggedIn();
        }

        // These four cards are told about the connection in every service state, including the
        // collapsed DISABLED case.
        cardSocialFeatures.onServiceConnected();
        cardSocialFriends.onServiceConnected();
        cardTrackingMap.onServiceConnected();
        alertCardLocation.onServiceConnected();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both flags are cleared first, so callbacks that land during or after the card pauses are
     * ignored and the next connection repeats setup.
     */
    @Override
    public void onPause() {
        isServiceConnected.set(false);
        isServiceLogicExecuted.set(false);
        super.onPause();
        cardTrackingSpeed.onPause();
        cardTrackingDistance.onPause();
        cardTrackingAltitude.onPause();
        cardTrackingVertical.onPause();
        cardTrackingMiscellaneous.onPause();
        cardTrackingMap.onPause();
        cardSocialFeatures.onPause();
        cardSocialFriends.onPause();
        alertCardLocation.onPause();
    }

    /**
     * Cards release their resources before the fragment's own teardown.
     */
    @Override
    public void onDestroy() {
        cardTrackingSpeed.onDestroy();
        cardTrackingDistance.onDestroy();
        cardTrackingAltitude.onDestroy();
        cardTrackingVertical.onDestroy();
        cardTrackingMiscellaneous.onDestroy();
        cardTrackingMap.onDestroy();
        cardSocialFeatures.onDestroy();
        cardSocialFriends.onDestroy();
        alertCardLocation.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success needs both RESULT_OK and a non-null Intent; it finalises sign-in and then opens
        // the friend picker. A cancel counts as a failed sign-in, and any other result does
        // nothing here.
        if (requestCode == REQUEST_CODE_SIGN_IN && resultCode == Activity.RESULT_OK && data != null) {
            doSignInFinalization();
            showFriendsPicker();
        } else if (requestCode == REQUEST_CODE_SIGN_IN && resultCode == Activity.RESULT_CANCELED) {
            doSignOutFinalization(SignInType.Failed);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Otto bus handler for live statistics. Unlike the service-connected path, it also updates the
     * map card, and it does not check isServiceConnected.
     */
    @Subscribe
    public void getMessage(TrackStatisticsMessage trackingMessage) {
        cardTrackingSpeed.handleMessage(trackingMessage);
        cardTrackingDistance.handleMessage(trackingMessage);
        cardTrackingAltitude.handleMessage(trackingMessage);
        cardTrackingVertical.handleMessage(trackingMessage);
        cardTrackingMiscellaneous.handleMessage(trackingMessage);
        cardTrackingMap.handleMessage(trackingMessage);
        alertCardLocation.handleMessage(trackingMessage);
    }

    @Subscribe
    public void getMessage(SnowActivityCompletedMessage TrackingMessage) {
    }

    /**
     * A tracking-data reset clears the tracking cards and the map; the social and alert cards keep
     * their content.
     */
    @Subscribe
    public void getMessage(TrackingDataResetMessage TrackingMessage) {
        resetUI();
    }

    @Subscribe
    public void getMessage(LeaderboardEntryData leaderboardEntryData) {
        cardSocialFriends.handleMessage(leaderboardEntryData);
    }

    @Subscribe
    public void getMessage(LocationSharingEntryData locationSharingEntryData) {
    }

    /**
     * Clears the five statistic cards and the map, but not their expanded or collapsed state.
     */
    public void resetUI() {
        cardTrackingSpeed.reset();
        cardTrackingDistance.reset();
        cardTrackingAltitude.reset();
        cardTrackingVertical.reset();
        cardTrackingMiscellaneous.reset();
        cardTrackingMap.reset();
    }

    public void cardExpandState() {
        cardTrackingSpeed.expand();
        cardTrackingAltitude.expand();
        cardTrackingVertical.expand();
        cardTrackingDistance.expand();
        cardTrackingMiscellaneous.expand();
    }

    /**
     * Unlike cardExpandState, this also collapses the speed and altitude charts.
     */
    public void cardCollapseState() {
        cardTrackingSpeed.collapse();
        cardTrackingSpeed.collapseChart();
        cardTrackingAltitude.collapse();
        cardTrackingAltitude.collapseChart();
        cardTrackingVertical.collapse();
        cardTrackingDistance.collapse();
        cardTrackingMiscellaneous.collapse();
    }

    /**
     * Staggered expansion, top card first: start offsets run 0, 100, 200, 300, 400, each with the
     * same duration.
     */
    public void animateCardExpandState() {
        cardTrackingSpeed.expand(0, Configuration.UI_ANIMATION_DURATION);
        cardTrackingAltitude.expand(100, Configuration.UI_ANIMATION_DURATION);
        cardTrackingVertical.expand(200, Configuration.UI_ANIMATION_DURATION);
        cardTrackingDistance.expand(300, Configuration.UI_ANIMATION_DURATION);
        cardTrackingMiscellaneous.expand(400, Configuration.UI_ANIMATION_DURATION);
    }

    /**
     * Reverses the expand order, so the bottom card (miscellaneous) starts at offset 0 and the
     * speed card last at 400.
     */
    public void animateCardCollapseState() {
        cardTrackingMiscellaneous.collapse(0, Configuration.UI_ANIMATION_DURATION);
        cardTrackingDistance.collapse(100, Configuration.UI_ANIMATION_DURATION);
        cardTrackingVertical.collapse(200, Configuration.UI_ANIMATION_DURATION);
        cardTrackingAltitude.collapse(300, Configuration.UI_ANIMATION_DURATION);
        cardTrackingSpeed.collapse(400, Configuration.UI_ANIMATION_DURATION);
    }

    /**
     * With a Firebase user already present, sign-in completes without UI; otherwise LoginActivity
     * is launched and its result arrives in onActivityResult.
     */
    public void doSignIn() {
        if (FirebaseUserTools.getFirebaseUser() != null) {
            currentUserSignIn();
        } else {
            googleSignIn();
        }
    }

    /**
     * Marks the existing user signed in. When the service is not bound it is not told; only the
     * social cards and the analytics event are updated.
     */
    private void currentUserSignIn() {
        LoggerService loggerService = ((TabActivity) getActivity()).getLoggerService();

        if (loggerService != null) {
            loggerService.userLoggedIn();
        }

        cardSocialFeatures.userAuthenticationStateChanged(true, SignInType.User);
        cardSocialFriends.userAuthenticationStateChanged(true);

        Bundle bundle = new Bundle();
        bundle.putLong("success", 1);
        // Analytics event "login" with success 1; doSignOutFinalization logs the same event with
        // 0.
        SportlerApplication.firebaseAnalytics.logEvent("login", bundle);
    }

    private void googleSignIn() {
        Intent signInIntent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    public void doSignOut() {
        doSignOutFinalization(SignInType.User);
    }

    /**
     * When the service is not bound, isSignInPending is set so serviceConnectedHandling calls
     * userLoggedIn on the next connection.
     */
    private void doSignInFinalization() {
        LoggerService loggerService = ((TabActivity) getActivity()).getLoggerService();

        if (loggerService != null) {
            loggerService.userLoggedIn();
        } else {
            isSignInPending.set(true);
        }

        cardSocialFeatures.userAuthenticationStateChanged(true, SignInType.User);
        cardSocialFriends.userAuthenticationStateChanged(true);
    }

    private void showFriendsPicker() {
        Intent intent = new Intent(getActivity(), FriendPickerActivity.class);
        startActivity(intent);
    }

    /**
     * Shared by user sign-out (SignInType.User) and cancelled sign-in (SignInType.Failed); the
     * type is passed to both the service and the features card.
     */
    private void doSignOutFinalization(SignInType signInType) {
        LoggerService loggerService = ((TabActivity) getActivity()).getLoggerService();

        if (loggerService != null) {
            loggerService.userLoggedOut(signInType);
        }

        cardSocialFeatures.userAuthenticationStateChanged(false, signInType);
        cardSocialFriends.userAuthenticationStateChanged(false);

        Bundle bundle = new Bundle();
        bundle.putLong("success", 0);
        SportlerApplication.firebaseAnalytics.logEvent("login", bundle);
    }

    /**
     * The map card writes into its own Bundle, which is then stored under KEY_MAP_SAVED_STATE in
     * outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle mapSavedState = new Bundle();

        if (cardTrackingMap != null) {
            cardTrackingMap.onSaveInstanceState(mapSavedState);
        }

        outState.putBundle(KEY_MAP_SAVED_STATE, mapSavedState);
    }
}
