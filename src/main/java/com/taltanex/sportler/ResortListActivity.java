/*
 * Shows the resort list once the logger service is bound, asking the service for resort data and
 * switching between the list and an error message. onCreate only prepares the RecyclerView. The
 * data request starts from onLoggerServiceConnected, which the ServiceBindingActivity base calls
 * after binding during onStart. Once an adapter exists, it is told about resume, pause and destroy
 * if it implements iLifecycleRecyclerViewAdapter.
 */
package com.taltanex.sportler;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iLifecycleRecyclerViewAdapter;
import com.taltanex.sportler.view.ResortPickerItemDividerDecoration;
import com.taltanex.sportler.view.adapters.ResortListRecycleViewAdapter;

public class ResortListActivity extends ServiceBindingActivity {

    private static final String TAG = "ResortListActivity";

    private RecyclerView resortListRecyclerView;
    private TextView errorTextView;
    private ResortListRecycleViewAdapter recycleViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resort_list);

        resortListRecyclerView = (RecyclerView) findViewById(R.id.resortList);
        errorTextView = (TextView) findViewById(R.id.errorMessage);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        resortListRecyclerView.setLayoutManager(layoutManager);

        // The divider decoration gets a pixel height and a drawable, both resolved once from
        // resources here.
        final int shadowHeight = getResources().getDimensionPixelSize(R.dimen.resort_list_horizontal_scroll_shadow_height);
        Drawable listDivider = ContextCompat.getDrawable(this, R.drawable.resort_list_list_divider);
        ResortPickerItemDividerDecoration horizontalScrollShadow = new ResortPickerItemDividerDecoration(shadowHeight, listDivider);
        resortListRecyclerView.addItemDecoration(horizontalScrollShadow);

        // Logs an analytics event, with no parameters, each time this screen is created.
        SportlerApplication.firebaseAnalytics.logEvent("resort_list_entered", null);
    }

    /**
     * Does nothing when no service is held; the next connection calls this again.
     */
    private void fillResortList() {
        LoggerService loggerService = this.getLoggerService();
        if(loggerService != null) {
            loggerService.requestResortData(new iDataCallback<SortedList<ResortEntry>>() {
                @Override
                public void onDataReady(@NonNull SortedList<ResortEntry> resortData) {
                    // Each successful response replaces the adapter, so every connection rebuilds
                    // the list from the data it returns.
                    recycleViewAdapter = new ResortListRecycleViewAdapter(resortData);
                    resortListRecyclerView.setAdapter(recycleViewAdapter);
                    resortListRecyclerView.setVisibility(View.VISIBLE);
                    errorTextView.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(String reason) {
                    // On failure the list is hidden and a fixed message is shown; the reason text
                    // is not displayed.
                    errorTextView.setText(getResources().getString(R.string.dialog_error_loading_resort_list_message));
                    errorTextView.setVisibility(View.VISIBLE);
                    resortListRecyclerView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null until the first successful load, so nothing is refreshed before data arrives.
        if(recycleViewAdapter != null) {
            // Rebinds every visible row when the screen returns to the foreground.
            recycleViewAdapter.notifyDataSetChanged();

            if(recycleViewAdapter instanceof iLifecycleRecyclerViewAdapter) {
                ((iLifecycleRecyclerViewAdapter) recycleViewAdapter).onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(recycleViewAdapter != null) {
            if(recycleViewAdapter instanceof iLifecycleRecyclerViewAdapter) {
                ((iLifecycleRecyclerViewAdapter) recycleViewAdapter).onPause();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(recycleViewAdapter != null) {
            if(recycleViewAdapter instanceof iLifecycleRecyclerViewAdapter) {
                ((iLifecycleRecyclerViewAdapter) recycleViewAdapter).onDestroy();
            }
        }
    }

    /**
     * Runs for each connection received while started, so the list is requested again after every
     * stop and start.
     */
    @Override
    public void onLoggerServiceConnected() {
        fillResortList();
    }
}
