/*
 * Declares every iLiveCard method again without extending iLiveCard, and adds expand and collapse,
 * each overloaded with a long delay and a long forDistance.
 */
package com.taltanex.sportler.shared.interfaces;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;

public interface iLiveAnimatedCard {
    void addCard(Activity activity, LayoutInflater inflater, final Bundle savedInstanceState, LinearLayout linearLayout);
    void fillCard(final TrackStatisticsMessage statistics);
    void reset();

    void onResume();
    void onPause();
    void onDestroy();

    void onServiceConnected();

    void expand();

    void expand(final long delay, final long forDistance);
    void collapse();

    void collapse(final long delay, final long forDistance);
}
