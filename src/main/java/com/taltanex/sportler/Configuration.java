package com.taltanex.sportler;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.taltanex.sportler.shared.busmessages.ui.ConfigurationChangedMessage;
import com.taltanex.sportler.tooling.UnitType;
import com.taltanex.sportler.tooling.UnitTypeGeneral;
import com.taltanex.sportler.view.chart.ChartUpdateType;

import java.util.Arrays;
import java.util.List;

/**
 * Holds compile-time settings plus a few values changed at runtime. The timer intervals change
 * only through their setters, which post a ConfigurationChangedMessage on the application bus. The
 * displayed unit fields change only through changeUnitType.
 */
public class Configuration {

    public static final boolean APP_SNOW_ACTIVITIES_ENABLED = false;


    public static final String phoneManufacturerOnePlus = "OnePlus";
    public static final String phoneManufacturerHuawei = "Huawei";

    // Time in which a pause of distance less than that (in meters) below will be considered a
    // lift pause. Otherwise it will be considered as inactive (e.g. seating for a couple of hours
    // at a bar
    public static final int ANALYZERS_RUNS_MAX_METERS_TRAVELLED_FOR_INACTIVE = 0;

    // Defines the size of the segments used when analysing up and down hill sections.
    public static final int ANALYZERS_RUNS_SEGMENT_SIZE = 20;

    // Number of segments required for start and end of section to  be part of up or downhill.
    // Otherwise part of lift section.
    public static final int ANALYZERS_RUNS_SECOND_PASS_SURROUNDED_BY_SEGMENTS = 2;

    // Number of degrees of average direction change along a section. If smaller, must qualify
    // as Lift. Otherwise it must be downhill.
    public static final int ANALYZERS_RUNS_MAX_AVERAGE_DIRECTION_CHANGE_FOR_LIFT = ANALYZERS_RUNS_SEGMENT_SIZE/4;

    // Min altitude subtracted that must occur in a row along a section for it to be counted as a
    // Downhill run or part of it. Otherwise it is a Lift run. Up hill sections are surrounded by
    // short such sections, but will never be credited.
    public static final int ANALYZERS_RUNS_MIN_DELTA_HEIGHT_CHANGE_FOR_LIFT = 7;

    // Max speed a person can accumulate in a section with max size of ANALYZERS_RUNS_SEGMENT_SIZE
    // if it is a lift section.
    public static final int ANALYZERS_RUNS_MAX_ACCUMULATED_SPEED_DIFF_FROM_AVERAGE_FOR_LIFT = 76;

    // Minimum number of entries that must have been received before statistics are calculated.
    // If nothing is displayed it is because less than this number of log entries have been received.
    public static final int ANALYZERS_LOG_COUNT_BEFORE_STATISTICS_ARE_CALCULATED = 5;

    // Defines the maximal age that an existing tracking session can be. If it has not been updated for
    // this number of milli seconds, then the current one is discarded and a new one started.
    public static final int APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME = Integer.MAX_VALUE;

    // Number of entries in the database before prompting the user to rate the app.
    public static final int APP_NO_OF_HISTORIC_ENTRIES_BEFORE_SHOWING_RATE_APP_DIALOG = 4;


    // Defines the minimum time in milliseconds between two location updates from the GPS to the app
    public static final long GPS_MIN_TIME_IN_MS_BETWEEN_UPDATES = 1000;

    // Number of seconds between updates of the location text.
    public static final int GPS_SECONDS_BETWEEN_LOCATION_TEXT_UPDATE = 60 * 5;

    // Defines the minimum distance in meters to be traveled between two location updates from the GPS to the app
    public static final long GPS_MIN_DISTANCE_CHANGE_IN_METERS_FOR_UPDATES = 2;

    /**
     * Same zoom as MAP_ZOOM_LEVEL_ZOOMED. In Google Maps a higher level is closer in, so these
     * levels run from street detail at 15 down to continent at 3.
     */
    public static final int MAP_ZOOM_LEVEL_DETAIL = 15;

    public static final int MAP_ZOOM_LEVEL_ZOOMED = 15;

    public static final int MAP_ZOOM_LEVEL_OVERVIEW = 13;

    public static final int MAP_ZOOM_LEVEL_COUNTRY = 6;

    public static final int MAP_ZOOM_LEVEL_CONTINENT = 3;

    // Map start locations per region
    public static final LatLng GUI_MAP_START_LOCATION_EUROPE = new LatLng(55.0, 10.0);
    /**
     * LatLng takes latitude then longitude. The negative longitude places this point west of
     * Greenwich.
     */
    public static final LatLng GUI_MAP_START_LOCATION_USA = new LatLng(38.0, -97.0);
    /**
     * Same latitude as the USA start point with the longitude sign flipped, which puts it east of
     * Greenwich.
     */
    public static final LatLng GUI_MAP_START_LOCATION_CHINA = new LatLng(38.0, 97.0);

    // Number of milliseconds to wait before updating leaderboard
    private static int LEADERBOARD_UPDATE_TIMER_INTERVAL = 1000 * 60 * 15;

    // Number of milliseconds to wait before updating location sharing information
    private static int LOCATION_SHARING_TIMER_INTERVAL = 1000 * 60 *5;

    // Defines the number of days that a shared location is considered active and fully visible.
    // After that time it will slowly degenerate and show less transparent the older it
    // becomes until after
    // SOCIAL_MAP_LOCATION_SHARING_DEGENERATION_QUICK_PERIOD_IN_MINUTES
    public static final int LOCATION_SHARING_MAX_AGE_FOR_VISIBLE_ON_MAP_IN_DAYS = 365;

    public static final float SOCIAL_MAP_LOCATION_SHARING_DEGENERATION_PERIOD_IN_HOURS = 6;

    // Defines over what period of time after it has expired an active shared location will
    // degenerate and be removed from the map.
    public static final float SOCIAL_MAP_LOCATION_SHARING_DEGENERATION_QUICK_PERIOD_IN_MINUTES = 60;

    // Defines the minimum alpha (transparency) below which icons on the social map won't degenerate.
    public static final float SOCIAL_MAP_LOCATION_SHARING_MINIMUM_ICON_ALPHA = 0.35f;

    // Defines the height (in pixels) for the icons on the map shown on the shared location
    public static final int SOCIAL_MAP_LOCATION_SHARING_ICON_HEIGHT = 125;

    // Defines the width (in pixels) for the icons on the map shown on the shared location
    public static final int SOCIAL_MAP_LOCATION_SHARING_ICON_WIDTH = 125;

    // Defines if the social card should only show todays updates
    public static final boolean SOCIAL_CARD_ONLY_INCLUDE_TODAYS_UPDATES = true;

    // Defines if the social map should only show todays updates
    public static final boolean SOCIAL_MAP_ONLY_INCLUDE_TODAYS_UPDATES = false;

    // Defines the graphical representations of the ski run areas
    // 1 single point
    // 2 circle with default radius
    // 3 areas taken from the piste map data
    public static final int PISTE_RUN_STRATEGY = 2;

    // Defines the default radius of the Piste run area in meters.
    public static final int PISTE_RUN_AREA_RADIUS_IN_M = 50;

    // Defines the maximum distance from touch click on the map in meters to find run/lift.
    public static final int MAP_PATH_CLICK_MAX_DISTANCE_FROM_TOUCH_IN_M = 50000;

    // Minimum number of data entries for a chart item to be shown
    public static final int GUI_CHART_ITEM_MIN_ENTRY_COUNT = 3;

    // Defines how to update the chart when it reaches the maximum number of points it can contain
    public static final ChartUpdateType GUI_CHART_UPDATE_TYPE = ChartUpdateType.DISCARD;

    // Defines the maximal number of points which can be shown in a chart
    public static final int GUI_MAXIMAL_NUMBER_OF_CHART_POINTS = 150;

    // Defines the maximal number of positions which should be shown for the live map activity.
    public static final int GUI_LIVE_MAP_POSITIONS_TO_DISPLAY = 50;

    // Defines the threshold in milliseconds, which must be exceeded for a press on the seek bar to
    // start long press mode.
    public static final int GUI_SEEK_BAR_LONG_PRESS_THRESHOLD_MS = 800;

    // Defines the threshold in milliseconds, which must be exceeded for a press on the seek bar to
    // start move cursor mode.
    public static final int GUI_SEEK_BAR_MOVE_PRESS_THRESHOLD_MS = 50;

    // Defines the timer interval in milliseconds, with which the seek bar will repeat an action when
    // in long press mode.
    public static  final int GUI_SEEK_BAR_TIMER_INTERVAL = 50;

    // Defines the number of data items for a chart which must bigger than, in order for the seek bar
    // to be displayed.
    public static final int GUI_SHOW_SEEK_BAR_WHEN_DATA_COUNT_BIGGER_THAN = 10;

    // Defines the distance the user can be from the side limits of the seek bar and still move it
    // in direction of outside limits.
    public static final float GUI_SEEK_BAR_SIDE_MOVE_TOLERANCE = 30;

    // Defines the step by which the cursor is moved slowly in direction of outside limits.
    public static final int GUI_SEEK_BAR_SIDE_MOVE_SLOW_MOVE = 1;

    // Defines the step by which the cursor is moved quickly in direction of outside limits.
    public static final int GUI_SEEK_BAR_SIDE_MOVE_QUICK_MOVE = 3;

    public static final long UI_ANIMATION_DURATION = 200;

    // Delay in milliseconds for the height animation.
    public static final long UI_ANIMATION_HEIGHT_ANIMATION_DELAY = 100;

    /**
     * Sets all five unit fields together so speed, distance, altitude and vertical never mix
     * metric and imperial. Any other value, including null, leaves every field as it was. Unlike
     * the timer setters, this posts no bus message, so anything showing units must read these
     * fields again itself.
     */
    public static void changeUnitType(UnitTypeGeneral unitType) {
        if (unitType == UnitTypeGeneral.Metric) {
            Configuration.unitTypeGeneral = UnitTypeGeneral.Metric;
            Configuration.unitForDisplayedSpeed = UnitType.KilometresPerHour;
            Configuration.unitForDisplayedDistance = UnitType.Kilometre;
            Configuration.unitForDisplayedAltitude = UnitType.Metre;
            Configuration.unitForDisplayedVertical = UnitType.Metre;
        } else if (unitType == UnitTypeGeneral.Imperial) {
            Configuration.unitTypeGeneral = UnitTypeGeneral.Imperial;
            Configuration.unitForDisplayedSpeed = UnitType.MilesPerHour;
            Configuration.unitForDisplayedDistance = UnitType.Miles;
            Configuration.unitForDisplayedAltitude = UnitType.Feet;
            Configuration.unitForDisplayedVertical = UnitType.Feet;
        }
    }

    // This defines the operational unit type for all units of speed, distance, altitude.
    public static UnitTypeGeneral unitTypeGeneral = UnitTypeGeneral.Metric;
    /**
     * These default to metric so they agree with unitTypeGeneral before changeUnitType is ever
     * called. Only these display units follow the user's choice; the persisted units below are
     * fixed.
     */
    public static UnitType unitForDisplayedSpeed = UnitType.KilometresPerHour;
    public static UnitType unitForDisplayedDistance = UnitType.Kilometre;
    public static UnitType unitForDisplayedAltitude = UnitType.Metre;
    public static UnitType unitForDisplayedVertical = UnitType.Metre;

    // This defines the unit type used for distances in the data store.
    public static final UnitType unitForPersistedSpeed = UnitType.MetresPerSecond;
    /**
     * Distance and altitude are both stored in metres, while speed is stored in metres per second
     * rather than the kilometres per hour shown by default.
     */
    public static final UnitType unitForPersistedDistance = UnitType.Metre;
    public static final UnitType unitForPersistedAltitude = UnitType.Metre;

    // Defines the shared preference key for the has whitelist dialog been shown value
    public static final String SHARED_PREFERENCES_KEY_HAS_WHITELIST_DIALOG_BEEN_SHOWN = "WHITELIST_DIALOG_SHOWN";

    // Defines the shared preference key for the shared preference welcome intro shown value
    public static final String SHARED_PREFERENCES_KEY_WELCOME_INTRO_SHOWN =
            "preferences_is_welcome_intro_shown_key";

    // Defines the shared preference key for the shared preference friends intro shown value
    public static final String SHARED_PREFERENCES_KEY_FRIENDS_INTRO_SHOWN =
            "preferences_is_friends_intro_shown_key";


    // Defines the shared preference key for the shared preference start fab intro shown value
    public static final String SHARED_PREFERENCES_KEY_FAB_INTRO_SHOWN = "preferences_is_start_fab_intro_shown_key";

    /**
     * Shared preference values stay on the device under their key, so renaming this string means a
     * value saved under the old name is no longer found.
     */
    public static final String SHARED_PREFERENCES_IS_LOGGED_IN = "IS_LOGGED_IN";

    // This defines a list of phones for which no whitelist dialog should be presented. It relies on the
    // phones being brought out on the market properly labeled, which is not always the case.
    public static final List<Pair<String,String>> phonesWhitelist = Arrays.asList(
            new Pair<>("Huawei","Nexus 6P")
    );


    // The key for the shared preferences value for the last selected leaderboard type.
    public static final String SHARED_PREFERENCES_LEADERBOARD_SELECTED_TYPE = "LEADERBOARD_SELECTED_TYPE";

    // The key for the shared preferences value for the last selected leaderboard period.
    public static final String SHARED_PREFERENCES_LEADERBOARD_SELECTED_PERIOD = "LEADERBOARD_SELECTED_PERIOD";

    /** Enables the Leak Canary debug facility.
     */
    public static final boolean DEBUG_LEAK_CANARY_ENABLED = false;

    // Flags enabling debug logging for individual components.
    public static final boolean DEBUG_ACTIVITY_LIST_ACTIVITY_LOG = false;
    public static final boolean DEBUG_ACTIVITY_MANAGER_LOG = false;
    public static final boolean DEBUG_ALTITUDE_ANALYZER_LOG = false;
    public static final boolean DEBUG_BACKUP_RESTORE_SERVICE = false;
    public static final boolean DEBUG_CARDS_LOG = false;
    public static final boolean DEBUG_CARD_DETAILS_ACTIVITY_LOG = false;
    public static final boolean DEBUG_CURSOR_RECYCLER_ADAPTER_LOG = false;
    public static final boolean DEBUG_DATA_MANAGER_DETAILED_LOG = false;
    public static final boolean DEBUG_DATA_MANAGER_LOG = false;
    public static final boolean DEBUG_DATA_MANAGER_SEND_MESSAGES_LOG = false;
    public static final boolean DEBUG_FILE_PERSISTING_LOG = false;
    public static final boolean DEBUG_FRIENDS_MANAGER_LOG = false;
    public static final boolean DEBUG_FRIEND_ACTIVITY_LOG = false;
    public static final boolean DEBUG_HISTORY_ACTIVITY_LOG = false;
    public static final boolean DEBUG_HISTORY_FRAGMENT_LOG = false;
    public static final boolean DEBUG_HISTORY_RECYCLER_ADAPTER_LOG = false;
    public static final boolean DEBUG_HISTORY_SHARE_DIALOG_LOG = false;
    public static final boolean DEBUG_LEADERBOARD_MANAGER_LOG = false;
    public static final boolean DEBUG_LIVE_FRAGMENT_LOG = false;
    public static final boolean DEBUG_LOCATION_DETAILED_LOG = false;
    public static final boolean DEBUG_LOCATION_LOG = false;
    public static final boolean DEBUG_LOCATION_SHARING_MANAGER_LOG = false;
    public static final boolean DEBUG_MAP_ACTIVITY_LOG = false;
    public static final boolean DEBUG_PERSISTING_MANAGER_LOG = false;
    public static final boolean DEBUG_RESORT_ACTIVITY_LOG = false;
    public static final boolean DEBUG_RESORT_LIST_ACTIVITY_LOG = false;
    public static final boolean DEBUG_RESORT_MANAGER_LOG = false;
    public static final boolean DEBUG_SEEKBAR_TRIMBAR_DETAILED_LOG = false;
    public static final boolean DEBUG_SEEKBAR_TRIMBAR_LOG = false;
    public static final boolean DEBUG_SERVICE_BINDING_ACTIVITY_LOG = false;
    public static final boolean DEBUG_SERVICE_DETAILED_LOG = false;
    public static final boolean DEBUG_SERVICE_LOG = false;
    public static final boolean DEBUG_SQL_PERSISTER_DETAILED_LOG = false;
    public static final boolean DEBUG_SQL_PERSISTER_LOG = false;
    public static final boolean DEBUG_STOPWATCH_DETAILED_LOG = false;
    public static final boolean DEBUG_STOPWATCH_LOG = false;
    public static final boolean DEBUG_SUMMARY_DIALOG_LOG = false;
    public static final boolean DEBUG_TAB_ACTIVITY_LOG = false;
    public static final boolean DEBUG_TAB_PAGER_ADAPTER_LOG = false;
    public static final boolean DEBUG_VIEWS_LOG = false;
    public static final boolean DEBUG_WELCOME_INTRO_ACTIVITY_LOG = false;

    // Enables the LUMIGON T3 debug log.
    public static final boolean TEST_INCLUDE_LUMIGON_T3_DEBUG_LOG = true;

    // Defines if the rate me dialog should always be shown
    public static final boolean TEST_ALWAYS_SHOW_RATE_DIALOG = false;

    // Defines if the intro dialogs should always be shown
    public static final boolean TEST_ALWAYS_SHOW_INTRO = false;

    // Defines that no whitelist dialogs should be shown.
    public static final boolean TEST_DO_NOT_SHOW_WHITELIST_DIALOGS = false;

    public static final boolean TEST_SQLITE_DROP_TABLES = false;

    public static final boolean TEST_SEND_SNOW_ACTIVITY_TEST_MESSAGES = false;

    /**
     * Returns milliseconds: 300000 (five minutes) until the setter changes it.
     */
    public static int getLocationSharingTimerInterval() {
        return LOCATION_SHARING_TIMER_INTERVAL;
    }

    /**
     * Takes seconds but stores milliseconds, so the getter returns 1000 times the value passed in.
     * Passing 300 gives 300000 ms, which equals the five-minute default, so that call changes
     * nothing and posts nothing.
     */
    public static void setLocationSharingTimerInterval(int intervalInSeconds) {

        int previousTimerInterval = LOCATION_SHARING_TIMER_INTERVAL;
        // The multiplication is done in int, so inputs above 2147483 seconds wrap around. Zero and
        // negative inputs are accepted as they are.
        int newTimerInterval = intervalInSeconds*1000;

        // Listeners are notified only on a real change, so setting the same interval twice posts a
        // single message.
        if (newTimerInterval == previousTimerInterval) {
            return;
        }

        // The field is written before the message is posted, so a subscriber that reads the getter
        // while handling it already sees the new value.
        Configuration.LOCATION_SHARING_TIMER_INTERVAL = newTimerInterval;

        // Both values carried by the message are in milliseconds, not the seconds passed to the
        // setter.
        SportlerApplication.bus.post(new ConfigurationChangedMessage(
                ConfigurationChangedMessage.ConfigurationElement.LocationSharingTimerInterval,
                previousTimerInterval,newTimerInterval));
    }

    /**
     * Returns milliseconds: 900000 (fifteen minutes) until the setter changes it.
     */
    public static int getLeaderboardUpdateTimerInterval() {
        return LEADERBOARD_UPDATE_TIMER_INTERVAL;
    }

    /**
     * Follows the same seconds-in, milliseconds-stored rule as the location sharing setter. The
     * default is 900000 ms, so passing 900 posts nothing.
     */
    public static void setLeaderboardUpdateTimerInterval(int intervalInSeconds) {

        // Read before the assignment below so the message can carry the old value.
        int previousTimerInterval = LEADERBOARD_UPDATE_TIMER_INTERVAL;
        int newTimerInterval = intervalInSeconds*1000;

        if (newTimerInterval == previousTimerInterval) {
            return;
        }

        Configuration.LEADERBOARD_UPDATE_TIMER_INTERVAL = newTimerInterval;

        SportlerApplication.bus.post(new ConfigurationChangedMessage(
                ConfigurationChangedMessage.ConfigurationElement.LeaderboardUpdateTimerInterval,
                previousTimerInterval,newTimerInterval));
    }
}
