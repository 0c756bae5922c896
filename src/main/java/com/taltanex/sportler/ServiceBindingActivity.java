/*
 * Base activity that binds to LoggerService while started and hands the connected service to
 * subclasses. onStart binds when no service is held. The connection stores the binder's service
 * and calls onLoggerServiceConnected. onStop unbinds and clears the service, so getLoggerService
 * returns null outside a started, connected period. isActivityStarted makes the connection ignore
 * a service delivered while the activity is not started.
 */
package com.taltanex.sportler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ServiceBindingActivity extends AppCompatActivity {

    private static final String TAG = "ServiceBindingActivity";

    LoggerService loggerService;
    private boolean isActivityStarted = false;
    private boolean isServiceBound = false;

    protected void doBindService() {
        Intent intent = new Intent(this, LoggerService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Marked bound at once, before the connection arrives, so onStop unbinds even if it never
        // connected.
        isServiceBound = true;
        // also start the service explicitly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the platform requires a service started this way to promote
            // itself to the foreground promptly.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if(ServiceBindingActivity.this.isActivityStarted) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.
                ServiceBindingActivity.this.loggerService = ((LoggerService.LoggerServiceBinder) service).getService();

                onLoggerServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            ServiceBindingActivity.this.loggerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        this.isActivityStarted = true;

        // Since onStop clears the field, every start binds again.
        if( this.loggerService == null ) {
            doBindService();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        this.isActivityStarted = false;

        // The flag keeps unbindService from being called twice for one bind.
        if( this.isServiceBound ) {
            unbindService(serviceConnection);
            this.isServiceBound = false;
            this.loggerService = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public LoggerService getLoggerService() {
        return loggerService;
    }

    /**
     * Called once per connection while started; getLoggerService is non-null when it runs.
     */
    protected abstract void onLoggerServiceConnected();
}
