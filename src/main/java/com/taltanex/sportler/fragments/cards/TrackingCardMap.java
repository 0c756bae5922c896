/*
 * Shows the live track on a map card and puts a place name for the current position into the card
 * header. Each message goes to MapItem and may start a background place lookup, limited to one per
 * GPS_SECONDS_BETWEEN_LOCATION_TEXT_UPDATE interval. Lifecycle calls and saved state are passed on
 * to MapItem once addCard has created it.
 */
package com.taltanex.sportler.fragments.cards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.interfaces.iLiveCard;
import com.taltanex.sportler.tooling.Geotools;
import com.taltanex.sportler.view.maps.MapItem;
import com.taltanex.sportler.view.maps.MapMode;

import java.util.List;

public class TrackingCardMap implements iLiveCard {

    private static final String TAG = "TrackingCardMap";
    private MapItem map;
    private TextView headerTextView;
    /**
     * Starts at zero, so the first message always triggers a place lookup.
     */
    private long lastLocationUpdateTime = 0;

    @Override
    public void addCard(final Activity activity, LayoutInflater infalter, Bundle savedInstanceState, LinearLayout cardList) {
        CardView card = (CardView) infalter.inflate(R.layout.fragment_card_map, cardList, false);

        ImageView iconImage = card.findViewById(R.id.icon);
        iconImage.setImageResource(R.drawable.ic_map_white_8dp);

        headerTextView = card.findViewById(R.id.header);
        headerTextView.setText(R.string.card_header_map);

        // MapItem in Live mode gets the activity, the saved state and the card view. Later map
        // calls in this class depend on this field.
        map = new MapItem(activity, savedInstanceState, card, MapMode.Live);

        cardList.addView(card);
    }

    public void fillCard(TrackStatisticsMessage data) {
        handleMessage(data);
    }

    public void handleMessage(TrackStatisticsMessage data) {
        map.updateMap(data);
        updateLocationText(data);
    }

    @SuppressLint("StaticFieldLeak")
    private void updateLocationText(TrackStatisticsMessage data) {

        // Look up the location name at most every five minutes
        if (headerTextView != null && System.currentTimeMillis() - lastLocationUpdateTime > 1000 * Configuration.GPS_SECONDS_BETWEEN_LOCATION_TEXT_UPDATE) {
            // The timestamp is set before the lookup starts, so messages that arrive while it runs
            // do not start more lookups.
            lastLocationUpdateTime = System.currentTimeMillis();

            // Coordinates and Context are captured on the calling thread for use in
            // doInBackground.
            final LatLng coordinates = new LatLng(data.getLatitude(), data.getLongitude());
            final Context context = headerTextView.getContext();

            new AsyncTask<Object, Void, String>() {
                @Override
                protected String doInBackground(Object... arg0) {
                    // Starts from the "unknown" text. Any exception from Geotools is recorded in
                    // Crashlytics and logged, and that fallback is returned.
                    String address = context.getResources().getString(R.string.gps_location_unknown);

                    try {
                        address = Geotools.getLocationString(context, coordinates.latitude, coordinates.longitude);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(TAG, "Error when updating locationTextView text on details_map", e);
                    }
                    return address;
                }

                @Override
                protected void onPostExecute(String address) {
                    super.onPostExecute(address);
                    // An "unknown" result is not shown, so the header keeps the last known place
                    // name or the card title.
                    if (headerTextView != null && !address.contentEquals(context.getResources().getString(R.string.gps_location_unknown))) {
                        headerTextView.setText(address);
                    }
                }
            }.execute();
        }
    }

    public void redrawMap(List<LogEntry> data) {
        map.redrawMap(data);
    }

    @Override
    public void onServiceConnected() {
        // A service connection is treated like a resume, so the map resumes.
        onResume();
    }

    @Override
    public void onPause() {
        if (map != null) map.onPause();
    }

    @Override
    public void onResume() {
        if (map != null) map.onResume();
    }

    @Override
    public void onDestroy() {
        if (map != null) map.onDestroy();
    }

    @Override
    public void reset() {
        if (map != null) map.reset();
    }

    /**
     * Forwards the Bundle to MapItem so the map can keep its state across recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (map != null) map.onSaveInstanceState(outState);
    }
}
