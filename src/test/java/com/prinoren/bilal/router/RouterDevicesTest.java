/*
 * Checks the Devices screen against a local router page served by RouterPage, with PagePlayer
 * recording each page a polling WebView loads and handing its body to the view's HtmlViewer
 * interface in place of page script. setUp resets PagePlayer, starts the server on a free port and
 * commits the gateway, username and password preferences before any activity is built, so the
 * polling tasks reach that server. Each test then opens the screen through the drawer, plays the
 * recorded loads and compares what Database saved, and what the list shows, with counters read
 * back from the played pages.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import routerpage.RouterPage;

/**
 * PagePlayer must be registered as the WebView shadow here, or loads are not recorded and
 * awaitLoads fails after 30 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagePlayer.class, qualifiers = "w400dp-h1400dp")
public class RouterDevicesTest {
    private HttpServer server;
    private ActivityController<Main2Activity> controller;
    private Main2Activity activity;
    private Database database;

    @Before
    public void setUp() throws Exception {
        Loopback.wifi();
        Loopback.noDefaultPingHosts();
        PagePlayer.clear();
        // Port 0 lets the system choose a free port, which is read back from the server address
        // for the gateway preference.
        server = RouterPage.start(0, "admin", "s3cret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gateway", "127.0.0.1:" + server.getAddress().getPort())
                .putString("username", "admin").putString("pass", "s3cret").commit();
        database = new Database(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Both tests open the screen, so controller is always set when this runs.
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void devicesScreenPollsSavedPagesAndListsRouterDevicesWithTheirUsage() throws Exception {
        ConnectedDevices devices = openDevices();
        activity.findViewById(R.id.adddevice).performClick();
        // The tap starts AddDevice for a result; the test does not run that activity but writes
        // its rows itself and returns a canceled result.
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddDevice.class.getName(), add.intent.getComponent().getClassName());
        // What AddDevice's Add Router saves; back on the Devices screen the sources are reloaded.
        database.insertrouterhost("/");
        // The 2 and 3 are the same indexes later passed to AddDeviceTest.counter for the down and
        // up counters of the loopback row.
        database.insertrouterdevice(new RouterDevices("lo", "Loopback", 2, 3));
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_CANCELED, null);

        List<Element> polls = new ArrayList<>();
        // Each pass waits for new loads and plays them all, so more than two polls may be
        // collected; only the first and last are used.
        while (polls.size() < 2) {
            for (PagePlayer.Load load : PagePlayer.playAll())
                polls.add(AddDeviceTest.loopbackRow(load.page));
        }
        Element first = polls.get(0), last = polls.get(polls.size() - 1);
        // Usage is the counter change between the first and last poll; first down 1000 and last
        // 4000 would give 3000.
        long down = AddDeviceTest.counter(last, 2) - AddDeviceTest.counter(first, 2);
        long up = AddDeviceTest.counter(last, 3) - AddDeviceTest.counter(first, 3);
        DailyStats today = database.getstats("lo", new Date());
        assertEquals(down, (long) today.getStatsDown());
        assertEquals(up, (long) today.getStatsUp());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = devices.getView().findViewById(R.id.recyclerview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling each position into view and idling makes sure its holder exists; header
            // rows carry a title view, device rows name, MAC and usage.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(row.findViewById(R.id.title) != null ? text(row, R.id.title)
                    : text(row, R.id.devicename) + " " + text(row, R.id.devicemac) + " " + text(row, R.id.usage));
        }
        int header = rows.indexOf("Router Devices");
        assertTrue(rows.toString(), header >= 0);
        // The device row follows the "Router Devices" header and shows name, interface and down
        // plus up formatted by AddDeviceTest.size.
        assertEquals("Loopback lo " + AddDeviceTest.size(down + up), rows.get(header + 1));
    }

    @Test
    public void routerManagerFindsAnEthNQuotePortByItsLanName() throws Exception {
        database.insertrouterhost("/");
        database.insertrouterdevice(new RouterDevices("LAN1", "Uplink", 1, 2));
        openDevices();
        // Only the first load is played, with portsPage: the WAN row and eth1 carry 9 and 9, so
        // saving 1000 and 2000 shows LAN1 was matched to the eth0 row only.
        PagePlayer.awaitLoads().get(0).play(PagePlayer.portsPage(1000, 2000));
        RouterInfo saved = database.getRouterInfo("LAN1");
        assertEquals("Uplink 1000 2000", saved.getSSID() + " " + saved.getDownloaded() + " " + saved.getUploaded());
    }

    private ConnectedDevices openDevices() {
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.devices, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (ConnectedDevices) activity.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
