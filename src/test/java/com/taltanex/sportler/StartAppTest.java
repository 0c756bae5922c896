package com.taltanex.sportler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.taltanex.sportler.tooling.UnitType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the application applies the stored preferences, and the launcher activity shows the
 * Live tab with its tracking controls. README's start command runs this class and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void storedImperialUnitTypeShowsDistancesInMiles() {
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit()
                .putString(AppTestSupport.app().getString(R.string.preferences_unit_type_key), "Imperial").commit();

        // the start, as Android runs it when the process comes up
        AppTestSupport.app().onCreate();

        assertEquals(UnitType.Miles, Configuration.unitForDisplayedDistance);
    }

    @Test
    public void launcherStartsTabActivityWithLiveTab() throws Exception {
        ServiceController<LoggerService> service = AppTestSupport.bindLoggerService();
        ActivityController<TabActivity> tab = AppTestSupport.launch();
        TabActivity activity = tab.get();

        String screen = AppTestSupport.screenText(activity.getWindow().getDecorView());
        System.out.println("---- first screen ----\n" + screen + "----------------------");

        assertTrue(screen.contains(activity.getString(R.string.tab_live)));
        assertTrue(screen.contains(activity.getString(R.string.tab_button_start)));

        // unbinding releases the service's managers, as when the app goes away
        tab.pause().stop().destroy();
        service.unbind().destroy();
    }
}
