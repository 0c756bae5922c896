package com.taltanex.sportler;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.view.adapters.PisteListRecycleViewAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the completed lift and piste activities that the logger service supplies. Opened from the
 * snow activity cards, and filled each time the service connects.
 */
public class ActivityListActivity extends ServiceBindingActivity {

    private static final String TAG = "ActivityListActivity";

    private final List<SnowActivityCompletedMessage> activityList = new ArrayList<>();
    private PisteListRecycleViewAdapter recycleViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_activity_list);

        RecyclerView activityListRecyclerView = (RecyclerView) findViewById(R.id.activityList);
        activityListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        recycleViewAdapter = new PisteListRecycleViewAdapter(activityList);
        activityListRecyclerView.setAdapter(recycleViewAdapter);

        // On the cards the interceptor opens this screen. Here it is hidden, so the list itself
        // takes the touches.
        findViewById(R.id.touch_interceptor).setVisibility(View.GONE);

        SportlerApplication.firebaseAnalytics.logEvent("activity_list_entered", null);
    }

    private void fillActivityList() {
        LoggerService loggerService = this.getLoggerService();
        if(loggerService != null) {
            loggerService.getPisteData(new iDataCallback<Collection<SnowActivityCompletedMessage>>() {
                @Override
                public void onDataReady(@NonNull Collection<SnowActivityCompletedMessage> pisteData) {
                    // The adapter keeps this list, so it is refilled rather than replaced.
                    activityList.clear();
                    activityList.addAll(pisteData);
                    recycleViewAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailed(String reason) {
                    Log.e(TAG, "Could not load snow activities. Error: " + reason);
                }
            });
        }
    }

    @Override
    public void onLoggerServiceConnected() {
        fillActivityList();
    }
}
