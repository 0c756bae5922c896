/*
 * Contract for a history card: addCard gets an activity, an inflater, the saved state and a
 * LinearLayout to add itself to, fillCard gets a HistoryEntryData with its TrackStatisticsMessage,
 * and reset plus resume, pause and destroy hooks take no arguments.
 */
package com.taltanex.sportler.shared.interfaces;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;

/**
 * The interface defining which method each History card needs to implement
 */
public interface iHistoryCard {
    void addCard(Activity activity, LayoutInflater inflater, Bundle savedInstanceState, LinearLayout container);
    void fillCard(HistoryEntryData data, TrackStatisticsMessage statistics);
    void reset();

    void onResume();
    void onPause();
    void onDestroy();
}
