package com.taltanex.sportler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests share: the logger service bound the way Android binds it, the launcher activity
 * started from the manifest's launcher intent, and the text a screen shows.
 */
final class AppTestSupport {

    private AppTestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates LoggerService and hands its binder to every bindService of the app. */
    static ServiceController<LoggerService> bindLoggerService() {
        ServiceController<LoggerService> controller = Robolectric.buildService(LoggerService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LoggerService.class), controller.get().onBind(new Intent(app(), LoggerService.class)));
        return controller;
    }

    /** Starts the activity that the manifest's launcher intent names, as the home screen would. */
    @SuppressWarnings("unchecked")
    static ActivityController<TabActivity> launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        Class<TabActivity> activityClass = (Class<TabActivity>) Class.forName(info.activityInfo.name);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(activityClass, launcher.setClassName(app(), info.activityInfo.name)).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Sends a GPS fix through the LocationManager, the given seconds after the previous one. */
    static Location feedFix(int secondsLater, double latitude, double longitude, double altitude, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        idle();
        return fix;
    }

    /** The texts of the shown TextViews (buttons included) below the view, one per line. */
    static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
