/*
 * Exercises Service and its traffic metering. Most tests start it with ServiceController and poll
 * the foreground notification's RemoteViews, sending datagrams to port 8045 as another device and
 * listening on 8046 for what it broadcasts; others build its inner StateManager by reflection,
 * never start it, and feed it messages directly. Byte counters come from ShadowTrafficStats: setUp
 * makes the network look like connected wifi, sets mobile counters to zero and totals to 1000
 * each. Messages are fields joined by "|Seperator|": name, MAC, received, sent and a trailing 1.
 * tearDown destroys a started service and waits for its IntentService threads so broadcasts stop
 * before the next test.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Dashed form used as the Database key; message() sends it with colons, and the service stores
     * a heard device under the dashed form, as the lookups with PHONE show.
     */
    private static final String PHONE = "AA-BB-CC-DD-EE-FF";
    /**
     * The two status dot drawables, told apart in dot() by the resource id the background came
     * from.
     */
    private static final int ACTIVE = R.drawable.ic_lens_black1_24dp;
    private static final int IDLE = R.drawable.ic_lens_black_24dp;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Service> controller;

    @Before
    public void setUp() {
        Loopback.wifi();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        // Totals start at 1000 each, which is why the expected broadcast carries 1000 and 1000.
        counters(1000, 1000);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Tests that only use stateManager start no controller, so there is nothing to destroy or
        // join.
        if (controller == null)
            return;
        controller.destroy();
        // Service's loop ends within a second of onDestroy, and with it the broadcasts.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("IntentService["))
                thread.join(10000);
    }

    @Test
    public void typeTwoBroadcastsHearsAndRecordsThisDeviceAndShowsItsRatesAndUsage() throws Exception {
        startService();
        // The broadcast carries the model, the wlan0 MAC and the current totals; the service
        // records the same device under the MAC with dashes.
        String wlan0 = controller.get().getMACAddress("wlan0");
        assertTrue(heardOnDevicesPort(Build.MODEL + "|Seperator|" + wlan0 + "|Seperator|1000|Seperator|1000|Seperator|1"));
        String mac = wlan0.replace(":", "-");
        Database database = new Database(app);
        until(v -> database.getRouterInfo(mac) != null, () -> { });

        int[] rxtx = {1000, 1000};
        // Each poll raises received bytes by 500000 and sent by 250000 before reading the
        // notification, until both rates and the unit switch to MB/s.
        View view = until(v -> text(v, R.id.text2).endsWith(" MB/s") && text(v, R.id.text4).endsWith(" MB/s")
                && text(v, R.id.unit).equals(" MB/s"), () -> counters(rxtx[0] += 500000, rxtx[1] += 250000));
        assertEquals("Router Speed Meter - " + Build.MODEL, text(view, R.id.notificationtitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.parentPanel).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.imagelayout).getVisibility());
        assertEquals(ACTIVE, dot(view));
        assertEquals(1338, shadowOf(controller.get()).getLastForegroundNotificationId());

        // Totals jump to 400001000 and 200001000; less the starting 1000 each that is 400000000
        // down and 200000000 up, shown together as 600 MB, and with no further change the rate
        // falls to 0 KB/s.
        counters(400001000, 200001000);
        until(v -> text(v, R.id.text7).equals("600  MB") && text(v, R.id.text2).equals("0  KB/s"), () -> { });
        DailyStats today = database.getstats(mac, new Date());
        assertEquals(400000000L, (long) today.getStatsDown());
        assertEquals(200000000L, (long) today.getStatsUp());

        // A type 2 start with showtext false swaps the text panel for the image layout.
        controller.withIntent(typeTwo(false)).startCommand(0, 2);
        view = until(v -> v.findViewById(R.id.imagelayout).getVisibility() == View.VISIBLE, () -> { });
        assertEquals(View.GONE, view.findViewById(R.id.parentPanel).getVisibility());
        assertNotNull(((ImageView) view.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void typeOnePinsADeviceOrTotalUnheardGoesIdleAndTypeThreeMetersAfreshFromDatabase() throws Exception {
        startService();
        // Type 1 with servicetype 1 pins the notification to PHONE; the first send only makes the
        // device known.
        controller.withIntent(start(1).putExtra("Mac", PHONE).putExtra("Ssid", "Phone").putExtra("servicetype", 1))
                .startCommand(0, 2);
        Database database = new Database(app);
        until(v -> database.getRouterInfo(PHONE) != null, () -> send(1000, 1000));
        // From 1000/1000 to 2001000/1001000 is 2000000 down plus 1000000 up, shown as 3.0 MB.
        View view = until(v -> text(v, R.id.text7).equals("3.0  MB") && dot(v) == ACTIVE, () -> send(2001000, 1001000));
        assertEquals("Router Speed Meter - Phone", text(view, R.id.notificationtitle));
        // Sends stop here, so the device goes idle and its rate reads 0 KB/s.
        view = until(v -> dot(v) == IDLE, () -> { });
        assertEquals("0  KB/s", text(view, R.id.text2));

        counters(1001000, 1000);
        controller.withIntent(start(1).putExtra("Mac", "Total").putExtra("Ssid", "Total")).startCommand(0, 3);
        // Pinned to Total, 4.0 MB matches the phone's 3000000 bytes plus this device's 1000000 new
        // received bytes.
        until(v -> text(v, R.id.text7).equals("4.0  MB"), () -> send(2001000, 1001000));

        // A row's Reset: the request first, then the day's usage is zeroed in Database.
        controller.withIntent(start(3)).startCommand(0, 4);
        // The stored day for PHONE is zeroed after the type 3 request, as the existing comment
        // states.
        database.insertStats(new DailyStats(PHONE, 0L, 0L, new Date()));
        // The phone's next 500000 down bytes count from its last counters, and 1.5 MB matches them
        // plus this device's 1000000.
        until(v -> text(v, R.id.text7).equals("1.5  MB"), () -> send(2501000, 1001000));
        assertEquals(500000L, (long) database.getstats(PHONE, new Date()).getStatsDown());
    }

    @Test
    public void deltasBelowZeroCountAsZeroAndANewDayStartsFromZero() throws Exception {
        Database database = new Database(app);
        database.insertrouterinfo(new RouterInfo(PHONE, "Phone", 5000L, 5000L, 1, 1));
        Object manager = stateManager();
        hear(manager, 1000, 1000);
        hear(manager, 7000, 6000);
        hear(manager, 500, 500);
        hear(manager, 900, 600);
        DailyStats today = database.getstats(PHONE, new Date());
        // Only 7000-5000 plus 900-500 down (2400) and 6000-5000 plus 600-500 up (1100) are
        // counted; the drops to 1000 and to 500 add nothing, and getStatistics returns the sum,
        // 3500.
        assertEquals(2400L, (long) today.getStatsDown());
        assertEquals(1100L, (long) today.getStatsUp());
        assertEquals(3500L, (long) ReflectionHelpers.callInstanceMethod(manager, "getStatistics"));

        List<RouterInfo> heard = ReflectionHelpers.getField(manager, "prevlist");
        // Backdating the held stats by one day makes the next message start a new day, so the
        // total and today's row both read zero.
        heard.get(0).getStats().setDate(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        hear(manager, 9000, 9000);
        assertEquals(0L, (long) ReflectionHelpers.callInstanceMethod(manager, "getStatistics"));
        today = database.getstats(PHONE, new Date());
        assertEquals(0L, (long) today.getStatsDown() + today.getStatsUp());
    }

    @Test
    public void aRestartedStateManagerTakesDeltasFromTheCountersDatabaseHolds() throws Exception {
        Database database = new Database(app);
        database.insertrouterinfo(new RouterInfo(PHONE, "Phone", 5000L, 5000L, 1, 1));
        // Each call builds a fresh StateManager; the totals are one delta of 2000 and 1000 from
        // the stored 5000/5000, so the second manager starts from counters already in Database and
        // adds nothing.
        hear(stateManager(), 7000, 6000);
        hear(stateManager(), 7000, 6000);
        DailyStats today = database.getstats(PHONE, new Date());
        assertEquals(2000L, (long) today.getStatsDown());
        assertEquals(1000L, (long) today.getStatsUp());
    }

    @Test
    public void ratesOfADeviceUnheardForFiveSecondsDropToZeroAndItGoesIdle() throws Exception {
        Object manager = stateManager();
        hear(manager, 1000, 1000);
        hear(manager, 901000, 1000);
        // One 900000-byte delta sets a rate; each pass is one second without a message, the rate
        // stays positive and Status false through the fifth check, then both change.
        for (int second = 1; second <= 5; second++) {
            assertTrue(ReflectionHelpers.<Long>callInstanceMethod(manager, "getDownloaded") > 0);
            assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(manager, "Status"));
            ReflectionHelpers.callInstanceMethod(manager, "updateseconds");
            ReflectionHelpers.callInstanceMethod(manager, "resetspeed");
        }
        assertEquals(0L, (long) ReflectionHelpers.<Long>callInstanceMethod(manager, "getDownloaded"));
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(manager, "Status"));
    }

    @Test
    public void aStickyRestartWithNoIntentStillBroadcastsThisDevice() throws Exception {
        controller = Robolectric.buildService(Service.class).create();
        // Called directly with a null intent, as a sticky restart delivers; the service must still
        // start broadcasting.
        controller.get().onStartCommand(null, 0, 1);
        String wlan0 = controller.get().getMACAddress("wlan0");
        assertTrue(heardOnDevicesPort(Build.MODEL + "|Seperator|" + wlan0 + "|Seperator|1000|Seperator|1000|Seperator|1"));
    }

    @Test
    public void receivesThatTimeOutLeaveTheSemaphoreWithOnePermit() throws Exception {
        Object manager = stateManager();
        Service service = ReflectionHelpers.getField(manager, "this$0");
        // Runs the receive loop on its own thread; nothing is sent, so its receives time out
        // during the 3.5 s sleep.
        Thread listener = new Thread(() -> ReflectionHelpers.callInstanceMethod(manager, "doInBackground",
                ClassParameter.from(String[].class, new String[0])));
        listener.start();
        Thread.sleep(3500);
        // Setting destroyed ends the loop, after which the semaphore must hold exactly one permit.
        ReflectionHelpers.setField(service, "destroyed", true);
        listener.join(5000);
        assertEquals(1, ReflectionHelpers.<Semaphore>getField(service, "semaphore").availablePermits());
    }

    @Test
    public void aVersionFiveDatabaseWhoseRouterInfoHasAddintotalUpgradesKeepingItsRows() {
        Database database = new Database(app);
        database.insertrouterinfo(new RouterInfo(PHONE, "Phone", 1L, 2L, 1, 0));
        // Marks the open database as version 5 and closes it, so the next Database instance runs
        // the upgrade; the row must still be found and read addintotal 0.
        database.getWritableDatabase().setVersion(5);
        database.close();
        assertEquals(0, new Database(app).getRouterInfo(PHONE).getAddintotal());
    }

    /** Starts Service as Main2Activity does; the system's sticky connectivity broadcast then reaches it. */
    private void startService() throws InterruptedException {
        controller = Robolectric.buildService(Service.class, typeTwo(true)).create().startCommand(0, 1);
        // Waits up to 10 s for the service to register its receivers, or the connectivity
        // broadcast below would reach no one.
        for (int wait = 0; wait < 100 && shadowOf(app).getRegisteredReceivers().isEmpty(); wait++)
            Thread.sleep(100);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent start(int type) {
        return new Intent(app, Service.class).putExtra("type", type);
    }

    private Intent typeTwo(boolean showtext) {
        return start(2).putExtra("showtext", showtext);
    }

    /**
     * Sets the device-wide totals the service reads; mobile counters stay at zero from setUp.
     */
    private static void counters(int rx, int tx) {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
    }

    private static String message(long rx, long tx) {
        return "Phone|Seperator|" + PHONE.replace("-", ":") + "|Seperator|" + rx + "|Seperator|" + tx + "|Seperator|1";
    }

    /** Another device on the network, heard on port 8045 (sent to 127.0.0.1 only). */
    private static void send(long rx, long tx) {
        byte[] data = message(rx, tx).getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 8045));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the Devices screen listens for on port 8046 (its bind retried while another socket holds it). */
    private static boolean heardOnDevicesPort(String message) throws IOException, InterruptedException {
        DatagramSocket bound = null;
        // Retries the bind every 100 ms; the fiftieth failure rethrows the BindException.
        for (int tries = 1; bound == null; tries++) {
            try {
                bound = new DatagramSocket(8046);
            } catch (BindException e) {
                if (tries == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        try (DatagramSocket socket = bound) {
            // Each receive waits at most 10 s and a timeout throws, so the method returns false
            // only after 20 non-matching packets.
            socket.setSoTimeout(10000);
            DatagramPacket packet = new DatagramPacket(new byte[15000], 15000);
            for (int packets = 0; packets < 20; packets++) {
                socket.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength()).equals(message))
                    return true;
            }
        }
        return false;
    }

    /** Service's StateManager pinned to PHONE, not started: the test hands it what it would hear. */
    private Object stateManager() throws Exception {
        // Built but not created; the fields onCreate or a start would set are written by
        // reflection, and servicetype 1 makes the manager meter one pinned device.
        Service service = Robolectric.buildService(Service.class).get();
        ReflectionHelpers.setField(service, "database", new Database(app));
        ReflectionHelpers.setField(service, "servicetype", 1);
        // An inner class's constructor takes its outer Service first, then the MAC to pin.
        Constructor<?> constructor = Class.forName(Service.class.getName() + "$StateManager")
                .getDeclaredConstructor(Service.class, String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(service, PHONE);
    }

    private static void hear(Object manager, long rx, long tx) {
        // updateresources is private, so each message is passed through ReflectionHelpers exactly
        // as received.
        ReflectionHelpers.callInstanceMethod(manager, "updateresources", ClassParameter.from(String.class, message(rx, tx)));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int dot(View view) {
        // Reads which drawable resource the status view's background was created from, so it can
        // be compared with ACTIVE or IDLE.
        return shadowOf(view.findViewById(R.id.status).getBackground()).getCreatedFromResId();
    }

    /** The foreground notification's layout, applied, once it matches; each poll runs step first. */
    private View until(Predicate<View> condition, Runnable step) throws InterruptedException {
        String seen = "no notification";
        // Polls every 100 ms for up to 30 s; each poll runs step, idles the looper and applies the
        // latest foreground notification's layout to a fresh view.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
            if (notification == null)
                continue;
            View view = notification.contentView.apply(app, new FrameLayout(app));
            if (condition.test(view))
                return view;
            // Keeps the last notification's texts so a timeout reports what was shown.
            seen = text(view, R.id.notificationtitle) + " | " + text(view, R.id.text2) + " | " + text(view, R.id.text4)
                    + " | " + text(view, R.id.text5) + text(view, R.id.unit) + " | " + text(view, R.id.text7);
        }
        throw new AssertionError("notification never matched, last: " + seen);
    }
}
