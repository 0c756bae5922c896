/*
 * Shows a social-features header card whose on/off switch follows and drives user sign-in. addCard
 * inflates the card and installs a switch listener. Switching on while signed out shows a sign-in
 * prompt and asks the live fragment to sign in; switching off while signed in asks it to sign out.
 * The listener disables the switch on each change, and it is re-enabled only by setActivated or
 * userAuthenticationStateChanged. Two atomic flags let the signed-in state arrive before the views
 * exist, and addCard replays it once they do.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.R;
import com.taltanex.sportler.ServiceBindingActivity;
import com.taltanex.sportler.State;
import com.taltanex.sportler.TabActivity;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.interfaces.iLiveCard;

import java.util.concurrent.atomic.AtomicBoolean;

public class SocialCardFeatures implements iLiveCard {
    private static final String TAG = SocialCardFeatures.class.getSimpleName();

    private String switchEnabledText;
    private String switchDisabledText;
    private TextView headerMessageTextView;
    private Switch toggleSwitchOnOff;
    private CardView cardView;
    private LinearLayout cardList;
    private Activity activity;

    /**
     * hasBeenAdded becomes true only after addCard has created the views. isActivated holds the
     * last known signed-in state, which can be set before the card exists.
     */
    private final AtomicBoolean hasBeenAdded = new AtomicBoolean(false);
    private final AtomicBoolean isActivated = new AtomicBoolean(false);

    public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, final LinearLayout stickyList) {
        switchEnabledText = stickyList.getResources().getString(R.string.friends_switch_enabled);
        switchDisabledText = stickyList.getResources().getString(R.string.friends_switch_disabled);

        this.activity = activity;
        this.cardList = stickyList;

        cardView = (CardView) layoutInflater.inflate(R.layout.social_card_features_header, stickyList, false);

        ImageView iconImage = cardView.findViewById(R.id.icon);
        iconImage.setImageResource(R.drawable.ic_people_white_8dp);

        TextView header = cardView.findViewById(R.id.header);
        header.setText(R.string.card_header_social_features);

        headerMessageTextView = cardView.findViewById(R.id.headerMessage);

        toggleSwitchOnOff = cardView.findViewById(R.id.toggleOnOffSwitch);
        toggleSwitchOnOff.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Disabling blocks repeated toggles while a sign-in or sign-out is pending.
                // setActivated and userAuthenticationStateChanged are the only places that turn it
                // back on.
                SocialCardFeatures.this.toggleSwitchOnOff.setEnabled(false);

                TextView currentTitle = SocialCardFeatures.this.cardView.findViewById(R.id.toggleOnOffTitle);

                if (checked) {
                    currentTitle.setText(switchEnabledText);

                    if (!State.UserIsSignedIn.get()) {
                        // ask the user to sign in
                        headerMessageTextView.setVisibility(View.VISIBLE);
                        headerMessageTextView.setText(stickyList.getResources().getString(R.string.social_card_features_header_text_sign_in));

                        // The cast expects the host to be a TabActivity. If the activity or its
                        // live fragment is null, the sign-in request is skipped, but the prompt
                        // stays visible.
                        TabActivity tabActivity = (TabActivity)activity;
                        if (tabActivity != null && tabActivity.getLiveFragment() != null) {
                            tabActivity.getLiveFragment().doSignIn();
                        }
                    }
                } else {
                    currentTitle.setText(switchDisabledText);

                    // Switching off while already signed out makes no call, for example when the
                    // switch is unchecked after a failed sign-in.
                    if (State.UserIsSignedIn.get()) {
                        TabActivity tabActivity = (TabActivity)activity;
                        if (tabActivity != null && tabActivity.getLiveFragment() != null) {
                            tabActivity.getLiveFragment().doSignOut();
                        }
                    }
                }
            }
        });

        stickyList.addView(cardView);

        // The flag is set only after the views exist and are in the list. A state stored earlier
        // by onServiceConnected is then applied here.
        hasBeenAdded.set(true);
        if (isActivated.get()) {
            setActivated(true);
        }
    }

    /**
     * setChecked fires the listener when the state changes, and the listener disables the switch.
     * setEnabled(true) must therefore come after it. Before addCard, only the flag is stored.
     */
    private void setActivated(boolean isActivated) {
        this.isActivated.set(isActivated);

        if (hasBeenAdded.get()) {
            toggleSwitchOnOff.setChecked(isActivated);
            toggleSwitchOnOff.setEnabled(true);
        }
    }

    /**
     * Uses the views without null checks, so addCard must have run first. signInType is consulted
     * only when the user is not signed in. Any type other than PermissionDenied or Failed hides
     * the message.
     */
    public void userAuthenticationStateChanged(boolean isSignedIn, SignInType signInType) {

        if (isSignedIn)
            headerMessageTextView.setVisibility(View.GONE);
        else {
            switch (signInType) {
                case PermissionDenied: {
                    headerMessageTextView.setVisibility(View.VISIBLE);
                    headerMessageTextView.setText(this.cardList.getResources().getString(R.string.social_card_features_header_text_failed_permission_denied));
                    break;
                }
                case Failed: {
                    headerMessageTextView.setVisibility(View.VISIBLE);
                    headerMessageTextView.setText(this.cardList.getResources().getString(R.string.social_card_features_header_text_failed));
                    break;
                }
                default:
                    headerMessageTextView.setVisibility(View.GONE);
                    break;
            }
        }

        // The flag and the switch are set directly rather than through setActivated, so the
        // hasBeenAdded check does not apply here.
        isActivated.set(isSignedIn);

        toggleSwitchOnOff.setChecked(isSignedIn);
        toggleSwitchOnOff.setEnabled(true);
    }

    @Override
    public void onResume() { }

    @Override
    public void onServiceConnected() {
        // Only a ServiceBindingActivity host can report the service's sign-in state. Any other
        // host leaves the switch as it is.
        if (this.activity instanceof ServiceBindingActivity) {
            ServiceBindingActivity serviceConnectedActivity = (ServiceBindingActivity) this.activity;

            boolean isSignedIn = serviceConnectedActivity.getLoggerService().isUserSignedIn();

            setActivated(isSignedIn);
        }
    }

    @Override
    public void onDestroy() { }

    @Override
    public void onPause() { }

    /**
     * beginDelayedTransition must run before the visibility change so that the change animates. It
     * is limited to KITKAT and later, and the method does nothing before addCard.
     */
    public void show() {
        if (cardList != null && cardView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(cardList);
            }

            cardView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (cardList != null && cardView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(cardList);
            }

            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Statistics do not affect this card, so filling and resetting are empty.
     */
    @Override
    public void fillCard(TrackStatisticsMessage trackStatistics) { }

    public void reset() { }
}
