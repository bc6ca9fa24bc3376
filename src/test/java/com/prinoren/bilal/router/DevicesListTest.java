/*
 * Tests the main devices list through DevicesScreen. Counter lines sent for each device fill rows
 * under group headers with rates, day usage and a graph. The list can also be sorted, emptied by
 * pull to refresh, restored from saved state and regrouped on mobile data. Each test builds its
 * own screen, sends lines with a condition for each to land, and calls tick before reading the
 * drawn rows. Some tests sleep for real seconds because rates come from the time between two lines
 * from the same device, and some read the fragment's private fields by reflection.
 */
package com.prinoren.bilal.router;

import static com.prinoren.bilal.router.DevicesScreen.send;
import static com.prinoren.bilal.router.DevicesScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class DevicesListTest {
    /**
     * MAC keys in dash form; a line may give a MAC with colons, and the screen then keeps and
     * shows it in this dash form.
     */
    private static final String PIXEL = "AA-BB-CC-DD-EE-01", GALAXY = "AA-BB-CC-DD-EE-02", NOKIA = "AA-BB-CC-DD-EE-03",
            PC = "AA-BB-CC-DD-EE-04";
    private final Context app = RuntimeEnvironment.getApplication();
    private DevicesScreen screen;

    @Before
    public void setUp() {
        Loopback.wifi();
        Loopback.noDefaultPingHosts();
    }

    @After
    public void tearDown() {
        // Every test sets screen, so it is not null here.
        screen.close();
    }

    @Test
    public void aBroadcastLineShowsTheDeviceWithRatesUsageTotalsAndGraphAndPullToRefreshEmptiesIt() throws Exception {
        screen = new DevicesScreen();
        send("Pixel", "AA:BB:CC:DD:EE:01", 1000, 2000, 1, () -> screen.item(PIXEL) != null);
        // Two seconds of real time pass, so the rates of the next line are taken over about two
        // seconds.
        Thread.sleep(2000);
        // receives that timed out meanwhile left the lock as it was
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(screen.fragment, "semaphore").availablePermits());
        // 9990 down and 2990 up in the two seconds (and less than half more) since the last line
        send("Pixel", "AA:BB:CC:DD:EE:01", 10990, 4990, 1, () -> screen.usage(PIXEL) == 12980);
        // Usage 9990 + 2990 = 12980 shows as 12 KB; over 2 to 2.5 s, 9990 bytes give about 4000 to
        // 4995 per second, shown as 4 KB/s, and 2990 give 1 KB/s.
        screen.tick();

        assertEquals(Arrays.asList("Mobiles", "Pixel"), screen.texts(false));
        View row = screen.row("Pixel");
        assertEquals(PIXEL, text(row, R.id.devicemac));
        assertEquals("4 KB/s", text(row, R.id.downstreamrate));
        assertEquals("1 KB/s", text(row, R.id.upstreamrate));
        assertEquals("12 KB", text(row, R.id.usage));
        // The screen's own totals match the single row, since it is the only device.
        assertEquals("4 KB/s", text(screen.view, R.id.downstreamrate));
        assertEquals("1 KB/s", text(screen.view, R.id.upstreamrate));
        assertEquals("12 KB", text(screen.view, R.id.usage));
        List<Entry> graph = ((LineDataSet) ((LineChart) screen.view.findViewById(R.id.chart1)).getData().getDataSetByIndex(0)).getValues();
        // The graph's newest point is the device's downloaded plus uploaded.
        assertEquals(screen.item(PIXEL).getDownloaded() + screen.item(PIXEL).getUploaded(), graph.get(graph.size() - 1).getY(), 0f);

        ViewGroup pull = screen.view.findViewById(R.id.swiperefresh);
        long t = SystemClock.uptimeMillis();
        // The drag goes from y 100 to y 1500 in 50-pixel steps, far enough for the layout to start
        // a refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 1500; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 1500, 0));
        // the spinner's animation ends (Robolectric doesn't end view animations), calling onRefresh
        View spinner = pull.getChildAt(pull.getChildAt(0) == screen.rows ? 1 : 0);
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        screen.tick();
        // The refresh removes every row, headers included.
        assertEquals(Arrays.asList(), screen.texts(false));
    }

    @Test
    public void theOneSecondRefreshGoesOnAfterAScrollOnTheGraphAndEndsWithTheScreen() throws Exception {
        screen = new DevicesScreen();
        LineChart graph = screen.view.findViewById(R.id.chart1);
        // A scroll on the graph must not stop the per-second refresh: one tick still adds one
        // point.
        screen.scroll(screen.view.findViewById(R.id.swipe));
        int points = graph.getData().getDataSetByIndex(0).getValues().size();
        screen.tick();
        assertEquals(points + 1, graph.getData().getDataSetByIndex(0).getValues().size());

        ((NavigationView) screen.controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.overview, 0);
        screen.tick();
        int seconds = ReflectionHelpers.getField(screen.fragment, "seconds");
        screen.tick();
        screen.tick();
        assertEquals(seconds, (int) ReflectionHelpers.getField(screen.fragment, "seconds"));
    }

    @Test
    public void aScreenRestoredFromSavedStateShowsItsDevicesAgain() throws Exception {
        screen = new DevicesScreen();
        send("Pixel", PIXEL, 1000, 1000, 1, () -> screen.item(PIXEL) != null);
        Bundle state = new Bundle();
        screen.controller.saveInstanceState(state);
        screen.close();
        Parcel parcel = Parcel.obtain(); // as when the app's process was ended meanwhile
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        state = parcel.readBundle(getClass().getClassLoader());
        // A new Main2Activity built from the parcelled state must show the device again without
        // any new line.
        screen = new DevicesScreen(Robolectric.buildActivity(Main2Activity.class).setup(state));
        screen.tick();
        assertEquals(Arrays.asList("Mobiles", "Pixel"), screen.texts(false));
    }

    @Test
    public void onMobileDataTheGroupsAreYourDeviceAndParasites() throws Exception {
        screen = new DevicesScreen();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is mobile and Wi-Fi is disconnected; the connectivity broadcast then
        // makes the app see the change.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // the app asks ConnectivityManager.getMobileDataEnabled(), which asks TelephonyManager
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDataEnabled(true);
        // The same shadow manager is registered for the default data subscription, so the
        // mobile-data query reaches it.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        // That query needs READ_PHONE_STATE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // On mobile data, the line keyed Mobile_Data goes under Your Device and other devices
        // under Parasites.
        send("Me", "Mobile_Data", 5000, 1000, 5, () -> screen.item("Mobile_Data") != null);
        send("Pixel", PIXEL, 1000, 1000, 1, () -> screen.item(PIXEL) != null);
        screen.tick();
        assertEquals(Arrays.asList("Your Device", "Me", "Parasites", "Pixel"), screen.texts(false));
        // The add-device control is hidden in this mode.
        assertEquals(View.GONE, screen.view.findViewById(R.id.adddevice).getVisibility());
    }

    @Test
    public void theSortByDialogOrdersByDownstreamUpstreamUsageOrTotal() throws Exception {
        screen = new DevicesScreen();
        send("PC", PC, 1000, 1000, 3, () -> screen.item(PC) != null);
        send("Pixel", PIXEL, 1000, 1000, 1, () -> screen.item(PIXEL) != null);
        send("Galaxy", GALAXY, 1000, 1000, 1, () -> screen.item(GALAXY) != null);
        send("Nokia", NOKIA, 1000, 1000, 1, () -> screen.item(NOKIA) != null);
        // This phone's download counter rises by 50000 before the two-second sleep.
        send("Pixel", PIXEL, 51000, 1000, 1, () -> screen.usage(PIXEL) == 50000);
        Thread.sleep(2000);
        // per second over 2 to 3 s: Pixel 2000/2000 down/up, Galaxy 16000/0, Nokia 1000/6000
        send("Pixel", PIXEL, 53000, 3000, 1, () -> screen.usage(PIXEL) == 54000);
        send("Galaxy", GALAXY, 17000, 1000, 1, () -> screen.usage(GALAXY) == 16000);
        send("Nokia", NOKIA, 2000, 7000, 1, () -> screen.usage(NOKIA) == 7000);

        // Each call sends a PC line with a download counter 1000 higher than the last, 2000 up to
        // 5000, so every call gets a new line; upstream orders 6000, 2000 and 0 per second, and
        // usage orders 54000, 16000 and 7000.
        sortBy(R.id.upstream, 2, "Nokia", "Pixel", "Galaxy");
        sortBy(R.id.usage, 3, "Pixel", "Galaxy", "Nokia");
        sortBy(R.id.total, 4, "Galaxy", "Nokia", "Pixel");
        sortBy(R.id.downstream, 5, "Galaxy", "Pixel", "Nokia");
        // The last choice made, downstream, is saved as sortby "1".
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("sortby", ""));
    }

    /** Also shows one header per group: Computers and Mobiles. */
    private void sortBy(int button, int line, String... order) throws Exception {
        screen.view.findViewById(R.id.sort).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // the next line heard sorts the list
        send("PC", PC, line * 1000, 1000, 3, () -> screen.names().equals(Arrays.asList("PC", order[0], order[1], order[2])));
        screen.tick();
        // PC, the only device sent with 3 as its last number, sits under its own Computers header
        // ahead of Mobiles.
        assertEquals(Arrays.asList("Computers", "PC", "Mobiles", order[0], order[1], order[2]), screen.texts(false));
    }

    @Test
    public void theIntervalFieldIsSavedAndResortsOnlyWhenItsSecondsHavePassed() throws Exception {
        screen = new DevicesScreen();
        ((EditText) screen.view.findViewById(R.id.seconds)).setText("3");
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("ainterval", ""));
        send("PC", PC, 1000, 1000, 3, () -> screen.item(PC) != null);
        send("Galaxy", GALAXY, 1000, 1000, 1, () -> screen.item(GALAXY) != null);
        send("Pixel", PIXEL, 1000, 1000, 1, () -> screen.item(PIXEL) != null);
        // This phone now leads by downloads, 4000 to 0, but the list keeps its order until the
        // interval has passed.
        send("Pixel", PIXEL, 5000, 1000, 1, () -> screen.usage(PIXEL) == 4000);
        screen.tick();
        screen.tick();
        send("PC", PC, 2000, 1000, 3, () -> screen.usage(PC) == 1000);
        screen.tick();
        // The 3-second interval has not yet passed, so the earlier order stays even though a new
        // line has been heard.
        assertEquals(Arrays.asList("Computers", "PC", "Mobiles", "Galaxy", "Pixel"), screen.texts(false));
        send("PC", PC, 3000, 1000, 3, () -> screen.usage(PC) == 2000);
        screen.tick();
        // Another tick has passed, so this line resorts the list with the phone that has more
        // downloads first.
        assertEquals(Arrays.asList("Computers", "PC", "Mobiles", "Pixel", "Galaxy"), screen.texts(false));
    }

    @Test
    public void aCounterThatGoesBackwardsCountsZero() throws Exception {
        screen = new DevicesScreen();
        // Both counters rise by 10000 each, so usage becomes 20000.
        send("Pixel", PIXEL, 10000, 10000, 1, () -> screen.item(PIXEL) != null);
        send("Pixel", PIXEL, 20000, 20000, 1, () -> screen.usage(PIXEL) == 20000);
        // the phone restarted: its download counter began again
        send("Pixel", PIXEL, 5000, 30000, 1, () -> screen.item(PIXEL).getUploaded() == 0);
        // Both directions of the backward line count zero although the upload counter rose by
        // 10000, so usage stays 20000.
        screen.tick();
        View row = screen.row("Pixel");
        assertEquals("0 KB/s", text(row, R.id.upstreamrate));
        assertEquals("20 KB", text(row, R.id.usage));
        // The next line counts from the restarted values: 1000 down and 1000 up bring usage to
        // 22000.
        send("Pixel", PIXEL, 6000, 31000, 1, () -> screen.usage(PIXEL) == 22000);
    }

    @Test
    public void withNotificationsOffTheScreenBroadcastsItselfAndSavesTheDay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Notification", false).commit();
        // Shadow traffic counters: mobile at zero, totals at 5000001 down and 3000001 up.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(5000001);
        ShadowTrafficStats.setTotalTxBytes(3000001);
        screen = new DevicesScreen();
        assertEquals("127.255.255.255", screen.fragment.getBroadcastAddress().getHostAddress());
        // The device's own MAC in the dash form used as the database key.
        String me = screen.fragment.getMACAddress().replace(":", "-");
        Database database = new Database(app);
        // With notifications off, the screen records this device itself; its first reading is
        // stored as the device's downloaded counter.
        assertTrue(DevicesScreen.await(() -> database.getRouterInfo(me) != null
                && database.getRouterInfo(me).getDownloaded() == 5000001, 10000));
        // The totals rise by 4000 and 1000, which must show up as today's stats after the next
        // reading.
        ShadowTrafficStats.setTotalRxBytes(5004001);
        ShadowTrafficStats.setTotalTxBytes(3001001);
        assertTrue(DevicesScreen.await(() -> database.getstats(me, new Date()) != null
                && database.getstats(me, new Date()).getStatsDown() == 4000
                && database.getstats(me, new Date()).getStatsUp() == 1000, 10000));
        screen.tick();
        // Here the list holds the Your Device header and a row named robolectric.
        assertEquals(Arrays.asList("Your Device", "robolectric"), screen.texts(true));
    }
}
