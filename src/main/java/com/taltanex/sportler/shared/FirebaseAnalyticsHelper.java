/*
 * String constants only, with no methods or state. Most values are short lowercase keys, usually
 * the constant name lowercased, and they are grouped by prefix into names plus the fixed values
 * that go with them, such as the rate-app answers, resume states and stopwatch actions. Renaming a
 * constant changes no string, but changing a value changes the string every caller passes.
 */
package com.taltanex.sportler.shared;

public class FirebaseAnalyticsHelper {

    /**
     * Keys for the device maker and model.
     */
    public static final String PHONE_MANUFACTURER                          = "phone_manufacturer";
    public static final String PHONE_MODEL                                 = "phone_model";

    /**
     * Sorted alphabetically by constant name from here to the end, except the four
     * STOPWATCH_ACTION values, which run start, pause, resume, stop.
     */
    public static final String ACTIVITY_LIST_ENTERED                       = "activity_list_entered";
    public static final String AUTOMATIC_RESUME                            = "automatic_resume";
    public static final String BACKUP_ALL_RUNS                             = "backup_all_runs";
    public static final String BACKUP_MULTIPLE_RUNS                        = "backup_multiple_runs";
    public static final String BACKUP_SINGLE_RUN                           = "backup_single_run";
    public static final String DATAILED_MAP_ENTERED                        = "datailed_map_entered";
    public static final String FACEBOOK_OPENED                             = "facebook_opened";
    /**
     * The value does not follow the name pattern: it drops the FIREBASE_STORAGE prefix and is just
     * "file_added".
     */
    public static final String FIREBASE_STORAGE_FILE_ADDED                 = "file_added";
    public static final String FRIENDS_PICKER_ENTERED                      = "friends_picker_entered";
    public static final String INSTAGRAM_OPENED                            = "instagram_opened";
    /**
     * The only value here with capitals, a hyphen and a slash, so it does not take the lowercase
     * key form the others use.
     */
    public static final String INVITE_METHOD_EMAIL_SMS                     = "E-mail/SMS";
    public static final String INVITE_SEND                                 = "invitation_send";
    public static final String LEADERBOARD_ENTERED                         = "leaderboard_entered";
    /**
     * The value keeps only the last word, "mode", so nothing in the string ties it to maps;
     * STOPWATCH_ACTION does the same with "action".
     */
    public static final String MAP_MODE                                    = "mode";
    public static final String MERGE_TRACKS                                = "merge_tracks";
    public static final String PERSONAL_NOTES_UPDATED                      = "personal_notes_updated";
    public static final String PREFERENCES_ENTERED                         = "preferences_entered";
    public static final String PRIVACY_POLICY_OPENED                       = "privacy_policy_opened";
    public static final String RATE_APP                                    = "rate_app";
    /**
     * RATE_APP_* values are plain answer words; the RATE_APP_LOVE_IT_* names nest under love_it,
     * yet their values carry no love_it prefix, for example "rate_now".
     */
    public static final String RATE_APP_LOVE_IT                            = "love_it";
    public static final String RATE_APP_LOVE_IT_RATE_LATER                 = "rate_later";
    public static final String RATE_APP_LOVE_IT_RATE_NEVER                 = "rate_never";
    public static final String RATE_APP_LOVE_IT_RATE_NOW                   = "rate_now";
    /**
     * The value "do_not_love_it" does not follow the constant name NOT_REALLY.
     */
    public static final String RATE_APP_NOT_REALLY                         = "do_not_love_it";
    public static final String RESORT_ENTERED                              = "resort_entered";
    public static final String RESORT_LIST_ENTERED                         = "resort_list_entered";
    public static final String RESTORE_RUNS                                = "restore_runs";
    public static final String RESUME_STATE                                = "resume_state";
    public static final String RESUME_STATE_PAUSED                         = "paused";
    public static final String RESUME_STATE_RUNNING                        = "running";
    public static final String SHARE_METHOD_BUTTON                         = "share_button";
    public static final String SHARE_SOURCE_HISTORY                        = "history";
    public static final String SHARE_SOURCE_SUMMARY                        = "summary";
    public static final String SPLIT_TRACK                                 = "split_track";
    public static final String SPORTLER_SHOP_OPENED                        = "sportler_shop_opened";
    public static final String STOPWATCH                                   = "stopwatch";
    public static final String STOPWATCH_ACTION                            = "action";
    /**
     * The four action values are bare verbs; "resume" here is a different string from
     * "automatic_resume" and "resume_state".
     */
    public static final String STOPWATCH_ACTION_START                      = "start";
    public static final String STOPWATCH_ACTION_PAUSE                      = "pause";
    public static final String STOPWATCH_ACTION_RESUME                     = "resume";
    public static final String STOPWATCH_ACTION_STOP                       = "stop";
    public static final String TRACKING_SESSION_COMPLETED                  = "tracking_session_completed";
    /**
     * Both values drop the TRACKING_SESSION prefix: "entry_count" and "length_in_seconds".
     */
    public static final String TRACKING_SESSION_ENTRY_COUNT                = "entry_count";
    public static final String TRACKING_SESSION_LENGTH_IN_SECONDS          = "length_in_seconds";
    public static final String TRIM_COMPLETED                              = "trim_completed";
    public static final String WHITELIST_DIALOG_SHOWN                      = "whitelist_dialog_shown";
}
