/*
 * Contract for a live card: addCard gets the activity, an inflater, the saved state and a
 * LinearLayout to add itself to, and fillCard takes a TrackStatisticsMessage; reset, resume,
 * pause, destroy and onServiceConnected take no arguments.
 */
package com.taltanex.sportler.shared.interfaces;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;

/**
 * The interface defining which method each Live card needs to implement
 */
public interface iLiveCard {
    void addCard(Activity activity, LayoutInflater inflater, final Bundle savedInstanceState, LinearLayout linearLayout);
    void fillCard(final TrackStatisticsMessage statistics);
    void reset();

    void onResume();
    void onPause();
    void onDestroy();

    void onServiceConnected();
}
