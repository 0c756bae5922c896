package com.taltanex.sportler.view.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final String TAG = "DateUtils";

    /**
     * ISO 8601 in UTC with milliseconds, e.g. "2017-01-02T03:04:05.678Z", the zone written as a
     * literal "Z" rather than as "+00:00". The milliseconds are kept so a restored track has the
     * exact start and end times of the backed-up one. A new formatter per call, since
     * SimpleDateFormat is not thread safe; Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    public static String toISO8601UTC_StravaHack(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
