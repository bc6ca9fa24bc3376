/*
 * Checks Main2Activity's navigation in one test. At start it shows the Overview fragment and title
 * and starts Service. The drawer swaps the fragment in R.id.framelayout, the settings menu item
 * starts SettingsActivity, and without usage-stats access the Applications item leaves the screen
 * unchanged. setUp points Wi-Fi at loopback and drops the default ping hosts first.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    /**
     * Runs before each test, so every activity built here starts with loopback Wi-Fi and no
     * default ping hosts.
     */
    @Before
    public void setUp() {
        Loopback.wifi();
        Loopback.noDefaultPingHosts();
    }

    @Test
    public void startShowsOverviewAndTheDrawerAndMenuSwitchScreens() {
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity activity = controller.get();
        assertEquals("Overview", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof Overview);
        // Robolectric records started services instead of running them; the first one recorded
        // must be the app's Service.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(Service.class.getName(), service.getComponent().getClassName());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.ping, 0);
        // The drawer item's fragment change is only applied once the main looper runs, so it is
        // idled before the title and fragment are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ping", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof PingFragment);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Without usage access, picking Applications leaves the Ping screen and its title.
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        drawer.getMenu().performIdentifierAction(R.id.arp, 0);
        assertEquals("Ping", activity.getSupportActionBar().getTitle());
        // Destroys the activity so its lifecycle ends inside this test.
        controller.destroy();
    }
}
