/*
 * Shows an alert card that warns either that the battery saver is on or that no location update
 * has arrived for a while, and collapses the card otherwise. addCard inflates the card, looks up
 * the PowerManager and sets up a one-shot layout listener that creates the expand/collapse helper
 * from the measured height. Until that listener has run, the show and hide helpers only change the
 * text or do nothing. The isBatterySaverEnabled flag is shared by the service callbacks and
 * handleMessage, so a later statistics message only hides the card when the last check found no
 * power-save mode.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.R;
import com.taltanex.sportler.fragments.cards.utils.SecondaryCardTransitionUtils;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.interfaces.iLiveCard;

public class AlertCardLocation implements iLiveCard
{

    private static final String TAG = AlertCardLocation.class.getSimpleName();

    /**
     * Age limit for the last received dataset, in milliseconds: 300000 ms = 300 s = 5 minutes.
     */
    private static final long LAST_ENTRY_TIME_THRESHOLD = 300000;  // 5 minutes
    private static final int CARD_ANIMATION_DURATION = 200;  // milliseconds

    /**
     * Set in addCard and read by every power-save check, so addCard must run before
     * onServiceConnected or handleServiceConnectedMessage.
     */
    private PowerManager powerManager;
    /**
     * Records whether the last power-save check found the mode active; handleMessage reads it to
     * decide whether the card may be collapsed.
     */
    private boolean isBatterySaverEnabled = false;

    private CardView cardView;
    private TextView alertText;

    private String alertTextNoLocationUpdate;
    private String alertTextBatterySaverEnabled;

    /**
     * Stays null until the first global layout pass, so show and hide calls made before then have
     * no animation effect.
     */
    private SecondaryCardTransitionUtils secondaryCardTransitionUtils;

    public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout mainLayout)
    {
        // Fetched before the card is inflated so the layout listener below can query power-save
        // mode on its first pass.
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        initAlertTexts(activity);
        cardView = (CardView)layoutInflater.inflate(R.layout.location_alert_card_item, mainLayout, false);
        alertText = cardView.findViewById(R.id.alertText);
        final ImageButton dismissButton = cardView.findViewById(R.id.collapseButton);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hideAlertCard(true);
            }
        });
        mainLayout.addView(cardView);

        // The card's height is only known after it has been measured, so the helper is built on
        // the first layout pass rather than right after addView.
        cardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removing the listener first makes this block run once, even though global layout
                // events repeat on every later layout change.
                cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                secondaryCardTransitionUtils = new SecondaryCardTransitionUtils(cardView, cardView.getMeasuredHeight());
                // isPowerSaveMode only exists from API 21, and the short-circuit keeps older
                // devices from calling it; those devices always take the collapse branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode())
                {
                    showBatterySaverAlertCard();
                    isBatterySaverEnabled = true;
                }
                else
                {
                    hideAlertCard(false);
                    isBatterySaverEnabled =  false;
                }
            }
        });
    }

    public void fillCard(TrackStatisticsMessage trackStatisticsMessage)
    {}

    /**
     * Every statistics message collapses the card with the user-style animation unless the battery
     * saver alert is the one being shown.
     */
    public void handleMessage(TrackStatisticsMessage message)
    {
        // Hide the card if the battery saver is not activated
        if (!isBatterySaverEnabled)
        {
            hideAlertCard(true);
        }
    }

    /**
     * Picks one of three states: the battery saver alert wins over everything; a null message
     * shows the no-location alert; otherwise the dataset's age decides.
     */
    public void handleServiceConnectedMessage(TrackStatisticsMessage data)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode())
        {
            showBatterySaverAlertCard();
            isBatterySaverEnabled = true;
        }
        else if (data == null)  // tracking did not start yet or never will
        {
            showNoLocationAlertCard();
            isBatterySaverEnabled = false;
        }
        else
        {
            long lastEntryTime = data.getTimestamp();   // time of last dataset received

            long now = System.currentTimeMillis();

            // Example: a timestamp 400000 ms before now gives 400000 > 300000, so the no-location
            // alert is shown; at 200000 ms old the card is collapsed. Exactly 300000 ms still
            // counts as recent.
            if (now - lastEntryTime > LAST_ENTRY_TIME_THRESHOLD)  // no dataset received for 5 minutes
            {
                showNoLocationAlertCard();
            }
            else    // less than 5 minutes ago
            {
                hideAlertCard(false);
            }

            isBatterySaverEnabled = false;
        }
    }

    private void initAlertTexts(Activity activity)
    {
        alertTextNoLocationUpdate = activity.getString(R.string.location_alert_card_no_location);
        alertTextBatterySaverEnabled = activity.getString(R.string.location_alert_card_battery_saver_enabled);
    }

    private void showNoLocationAlertCard()
    {
        alertText.setText(alertTextNoLocationUpdate);
        if (secondaryCardTransitionUtils != null)
        {
            secondaryCardTransitionUtils.expand(0, CARD_ANIMATION_DURATION);
        }
    }

    private void showBatterySaverAlertCard()
    {
        alertText.setText(alertTextBatterySaverEnabled);
        if (secondaryCardTransitionUtils != null)
        {
            secondaryCardTransitionUtils.expand(0, CARD_ANIMATION_DURATION);
        }
    }

    /**
     * A dismiss tap passes true and collapses using the 200 ms animation arguments; internal calls
     * pass false and use the helper's no-argument collapse.
     */
    private void hideAlertCard(boolean isInitiatedByUser)
    {
        if (secondaryCardTransitionUtils != null)
        {
            if (isInitiatedByUser)
            {
                secondaryCardTransitionUtils.collapse(0, CARD_ANIMATION_DURATION);
            }
            else
            {
                secondaryCardTransitionUtils.collapse();
            }

        }
    }

    @Override
    public void onServiceConnected()
    {
        // Unlike handleServiceConnectedMessage, this path never shows the no-location alert; when
        // power-save mode is off it only clears the flag and leaves the card as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode())
        {
            showBatterySaverAlertCard();
            isBatterySaverEnabled = true;
        }
        else
        {
            isBatterySaverEnabled =  false;
        }
    }

    public void onPause()
    {}

    @Override
    public void onResume()
    {
    }

    @Override
    public void onDestroy()
    {
        if (powerManager != null)
        {
            powerManager = null;
        }
    }

    @Override
    public void reset()
    {
    }
}
