package com.taltanex.sportler.logoutput;

/**
 * The app's single logging entry point; every call is passed on to android.util.Log with the same
 * tag. Callers often log exception messages, which can be null, so a null message is written as
 * the text "null" rather than making android.util.Log throw.
 */
public class Log {
    private static final String TAG = "Log";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * The throwable's stack trace is appended to the message by android.util.Log.
     */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
