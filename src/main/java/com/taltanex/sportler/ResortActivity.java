package com.taltanex.sportler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.SortedList;

import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.shared.data.LiftEntry;
import com.taltanex.sportler.shared.data.PisteEntry;
import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.interfaces.iDataCallback;

/**
 * Shows one resort with its lifts and pistes. The resort list passes only the resort id; the
 * resort itself is looked up in the resorts that the logger service supplies once it connects.
 * An error message replaces the resort when it cannot be found or loaded.
 */
public class ResortActivity extends ServiceBindingActivity {

    private static final String TAG = "ResortActivity";

    public static final String EXTRADATA_RESORT_ID = "RESORTID";

    private String resortId;

    private View resortContentView;
    private TextView nameTextView;
    private TextView liftsHeaderTextView;
    private TextView pistesHeaderTextView;
    private LinearLayout liftListLayout;
    private LinearLayout pisteListLayout;
    private TextView errorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resort);

        // Null when started without an id; no resort then matches and the error text shows.
        resortId = getIntent().getStringExtra(EXTRADATA_RESORT_ID);

        resortContentView = findViewById(R.id.resortContent);
        nameTextView = (TextView) findViewById(R.id.resortName);
        liftsHeaderTextView = (TextView) findViewById(R.id.liftsHeader);
        pistesHeaderTextView = (TextView) findViewById(R.id.pistesHeader);
        liftListLayout = (LinearLayout) findViewById(R.id.liftList);
        pisteListLayout = (LinearLayout) findViewById(R.id.pisteList);
        errorTextView = (TextView) findViewById(R.id.errorMessage);

        SportlerApplication.firebaseAnalytics.logEvent("resort_entered", null);
    }

    private void fillResort() {
        LoggerService loggerService = this.getLoggerService();
        if(loggerService != null) {
            loggerService.requestResortData(new iDataCallback<SortedList<ResortEntry>>() {
                @Override
                public void onDataReady(@NonNull SortedList<ResortEntry> resortData) {
                    for (int i = 0; i < resortData.size(); i++) {
                        ResortEntry resortEntry = resortData.get(i);
                        if (resortEntry.id.equals(resortId)) {
                            showResort(resortEntry);
                            return;
                        }
                    }

                    Log.e(TAG, "Resort '" + resortId + "' is not among the loaded resorts.");
                    showError();
                }

                @Override
                public void onFailed(String reason) {
                    Log.e(TAG, "Could not load resort '" + resortId + "'. Error: " + reason);
                    showError();
                }
            });
        }
    }

    private void showResort(ResortEntry resortEntry) {
        nameTextView.setText(resortEntry.name);
        liftsHeaderTextView.setText(getString(R.string.resort_lifts_header, resortEntry.lifts.size()));
        pistesHeaderTextView.setText(getString(R.string.resort_pistes_header, resortEntry.pistes.size()));

        // The rows are rebuilt on every fill, because the service reconnects after every stop and
        // start.
        liftListLayout.removeAllViews();
        for (LiftEntry liftEntry : resortEntry.lifts) {
            addRow(liftListLayout, getString(R.string.resort_lift_item, liftEntry.name, liftEntry.type));
        }

        pisteListLayout.removeAllViews();
        for (PisteEntry pisteEntry : resortEntry.pistes) {
            addRow(pisteListLayout, getString(R.string.resort_piste_item, pisteEntry.name, pisteEntry.difficulty));
        }

        resortContentView.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
    }

    private void addRow(LinearLayout listLayout, String text) {
        TextView rowTextView = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, listLayout, false);
        rowTextView.setText(text);
        listLayout.addView(rowTextView);
    }

    private void showError() {
        // The error view and the resort are never visible together.
        errorTextView.setText(getResources().getString(R.string.resort_error_loading_message));
        errorTextView.setVisibility(View.VISIBLE);
        resortContentView.setVisibility(View.GONE);
    }

    @Override
    public void onLoggerServiceConnected() {
        fillResort();
    }
}
