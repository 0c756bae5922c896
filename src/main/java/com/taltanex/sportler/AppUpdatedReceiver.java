package com.taltanex.sportler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.taltanex.sportler.logoutput.Log;

/**
 * App upgrade broadcast receiver.
 * <p/>. Logs the app upgrade or reinstall and sends an APP_UPDATED
 * intent to the {@link LoggerService} Service.
 */
public class AppUpdatedReceiver extends BroadcastReceiver {

    /**
     * Simple class name, so log lines are tagged "AppUpdatedReceiver".
     */
    private static final String TAG = AppUpdatedReceiver.class.getSimpleName();

    /**
     * Logs the upgrade and sends the APP_UPDATED intent to the Logging Service.
     * @param context Context used to build the service intent
     * @param intent The Intent which triggers this receivers {@code onReceive()}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "App Upgraded or Reinstalled. Restarting service");
        Intent i = new Intent(context, LoggerService.class);
        // The action string is the only thing that marks this intent as an app-update notice for
        // LoggerService.
        i.setAction("com.taltanex.sportler.intent.action.APP_UPDATED");
        // LoggerService runs in the foreground, so from O on it is started as such
        ContextCompat.startForegroundService(context, i);
    }
}
