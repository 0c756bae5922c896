/*
 * A second rating prompt with three buttons. "Rate now" sets the shown flag, logs an analytics
 * event and opens the app's store listing. "Never" sets the flag and logs. "Later" logs and raises
 * the stored history-count threshold by four entries. These are the same two preference keys
 * RateAppFilterDialog.tryShowDialog reads, so the flag ends the prompts for good, while the raised
 * threshold only postpones them.
 */
package com.taltanex.sportler.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

import java.util.List;

public class RateAppRateDialog {
    private static final String TAG = "RateAppRateDialog";

    /**
     * The dialog cannot be cancelled, so it closes only through one of the three buttons, and each
     * button updates the preferences.
     */
    public void show(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.rate_app_rate_dialog_header);
        builder.setMessage(R.string.rate_app_rate_dialog_description);
        builder.setPositiveButton(R.string.rate_app_rate_dialog_positive_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The flag is written before leaving for the store, so the prompt stays
                        // off whatever happens in the store app.
                        markRateDialogAsShown(context);

                        Bundle params = new Bundle();
                        params.putString("method", "rate_now");
                        SportlerApplication.firebaseAnalytics.logEvent("rate_app", params);

                        openPlayStore(context);
                    }
                }
        );
        builder.setNeutralButton(R.string.rate_app_rate_dialog_neutral_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        delayRateDialog(context);

                        Bundle params = new Bundle();
                        params.putString("method", "rate_later");
                        SportlerApplication.firebaseAnalytics.logEvent("rate_app", params);
                    }
                }
        );
        builder.setNegativeButton(R.string.rate_app_rate_dialog_negative_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        markRateDialogAsShown(context);

                        Bundle params = new Bundle();
                        params.putString("method", "rate_never");
                        SportlerApplication.firebaseAnalytics.logEvent("rate_app", params);
                    }
                }
        );
        builder.show();
    }

    /**
     * Stores a new threshold of four more entries than the user has now. If the count cannot be
     * obtained, it adds four to the current threshold instead.
     */
    public void delayRateDialog(final Context context){
        PersistingManager.getInstance().loadHistoricEntries(
                context,
                new iDataCallback<List<HistoryEntryData>>() {
                    @Override
                    public void onDataReady(List<HistoryEntryData> dataToReturn) {
                        final int amountToDelay = 4;
                        int amountBeforeDialogChecks;
                        if(dataToReturn != null){
                            // The delay is counted from the current number of entries, not the old
                            // threshold. With 12 entries the new threshold is 16, so the filter
                            // dialog returns after four more entries.
                            amountBeforeDialogChecks = dataToReturn.size();
                        }else{
                            // A null list falls back to the stored threshold, or the Configuration
                            // default if none is stored, plus four. For example, a threshold of 10
                            // becomes 14.
                            amountBeforeDialogChecks = SharedPreferencesHelper.readInt(context, context.getString(R.string.preferences_rate_app_historic_count_before_show_key), Configuration.APP_NO_OF_HISTORIC_ENTRIES_BEFORE_SHOWING_RATE_APP_DIALOG);
                        }
                        int amountBeforeDialogShows = amountBeforeDialogChecks + amountToDelay;
                        SharedPreferencesHelper.write(context, context.getString(R.string.preferences_rate_app_historic_count_before_show_key), amountBeforeDialogShows);
                    }

                    @Override
                    public void onFailed(String errorCode) {
                        // A failed load uses the same fallback as a null list: the stored or
                        // default threshold plus four.
                        final int amountToDelay = 4;
                        int amountBeforeDialogChecks = SharedPreferencesHelper.readInt(context, context.getString(R.string.preferences_rate_app_historic_count_before_show_key), Configuration.APP_NO_OF_HISTORIC_ENTRIES_BEFORE_SHOWING_RATE_APP_DIALOG);
                        int amountBeforeDialogShows = amountBeforeDialogChecks + amountToDelay;
                        SharedPreferencesHelper.write(context, context.getString(R.string.preferences_rate_app_historic_count_before_show_key), amountBeforeDialogShows);
                    }
                }
        );
    }

    /**
     * tryShowDialog checks this flag before anything else, so once it is true neither rating
     * dialog is offered again.
     */
    public void markRateDialogAsShown(Context context){
        SharedPreferencesHelper.write(
                context,
                context.getString(R.string.preferences_rate_app_shown_key),
                true);
    }

    private void openPlayStore(Context context){
        // The package name identifies the store listing in both the store-app URI and the web URI.
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            // Without a store app, the store page opens in the browser.
            Log.e(TAG, "No store app found", e);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
