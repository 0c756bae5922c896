/*
 * A first-step rating prompt that asks whether the user likes the app. tryShowDialog shows it only
 * when the shown flag in shared preferences is unset and the number of loaded history entries has
 * reached a threshold. That threshold is also read from preferences, defaulting to a Configuration
 * constant. Thumbs-down sets the flag, logs an analytics event and closes the prompt. Thumbs-up
 * logs, closes this prompt and opens RateAppRateDialog, whose buttons then set the flag or raise
 * the threshold.
 */
package com.taltanex.sportler.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

import java.util.List;

public class RateAppFilterDialog extends DialogFragment{

    public static RateAppFilterDialog newInstance() {
        RateAppFilterDialog fragment = new RateAppFilterDialog();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null root is used because the view becomes the dialog's content and has no parent at
        // inflation time.
        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_like_app,null);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView(dialogLayout)
                .create();

        final LinearLayout thumbDownLayout = dialogLayout.findViewById(R.id.thumbDownLayout);
        thumbDownLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writing the shown flag makes every later tryShowDialog call return at
                        // its first check, so this prompt never returns after a thumbs-down.
                        SharedPreferencesHelper.write(dialogLayout.getContext(),
                                dialogLayout.getContext().getString(R.string.preferences_rate_app_shown_key),
                                true);

                        Bundle params = new Bundle();
                        params.putString("method", "do_not_love_it");
                        SportlerApplication.firebaseAnalytics.logEvent("rate_app", params);

                        // dismissAllowingStateLoss still closes the dialog if the activity has
                        // already saved its state, where plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                }
        );

        final LinearLayout thumbUpLayout = dialogLayout.findViewById(R.id.thumbUpLayout);
        thumbUpLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Thumbs-up sets no flag here. Whether the prompt can come back is decided
                        // by the button chosen in RateAppRateDialog.
                        dismiss();

                        Bundle params = new Bundle();
                        params.putString("method", "love_it");
                        SportlerApplication.firebaseAnalytics.logEvent("rate_app", params);

                        new RateAppRateDialog().show(dialogLayout.getContext());
                    }
                }
        );

        // A DialogFragment applies its own cancelable setting to its dialog. This call, not just
        // the builder's, is what keeps back presses and outside taps from closing the prompt.
        setCancelable(false);
        return dialog;
    }

    public static void tryShowDialog(final Activity context){
        final boolean alreadyShown = SharedPreferencesHelper.readBoolean(context, context.getString(R.string.preferences_rate_app_shown_key), false);
        if(alreadyShown == false){
            // The entry count check happens inside the callback, once the history has been loaded.
            PersistingManager.getInstance().
                    loadHistoricEntries(
                            context,
                            new iDataCallback<List<HistoryEntryData>>() {
                                @Override
                                public void onDataReady(List<HistoryEntryData> dataToReturn) {
                                    // The threshold is read when the data arrives, so a value
                                    // raised by the "later" choice in RateAppRateDialog applies.
                                    // For example, with a stored threshold of 9, nine loaded
                                    // entries show the dialog and eight do not.
                                    final int countOfEntriesBeforeShowingDialog = SharedPreferencesHelper.readInt(context, context.getString(R.string.preferences_rate_app_historic_count_before_show_key), Configuration.APP_NO_OF_HISTORIC_ENTRIES_BEFORE_SHOWING_RATE_APP_DIALOG);
                                    if(dataToReturn != null){
                                        if(dataToReturn.size() >= countOfEntriesBeforeShowingDialog){
                                            // Nothing else follows the show call, so a failed
                                            // transaction only means the prompt is skipped this
                                            // time.
                                            try{
                                                //fragment transaction might fail, the exception is ignored
                                                RateAppFilterDialog.newInstance().show(context.getFragmentManager(), "dialog");
                                            }catch(Exception e){

                                            }
                                        }
                                    }
                                }

                                // A failed load shows nothing and changes no preference, so the
                                // next call tries again.
                                @Override
                                public void onFailed(String errorCode) {

                                }
                            }
                    );
        }
    }
}
