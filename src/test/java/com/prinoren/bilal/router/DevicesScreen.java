package com.prinoren.bilal.router;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the Devices screen as Main2Activity's drawer opens it, and another phone that
 * sends its counters to it over loopback (127.0.0.1, port 8046).
 */
final class DevicesScreen {
    final ActivityController<Main2Activity> controller;
    final ConnectedDevices fragment;
    final View view;
    final RecyclerView rows;

    /** Loopback.wifi() must have been called before. */
    DevicesScreen() {
        this(devices(Robolectric.buildActivity(Main2Activity.class).setup()));
    }

    private static ActivityController<Main2Activity> devices(ActivityController<Main2Activity> controller) {
        NavigationView drawer = controller.get().findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.devices, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The screen of an activity that shows it already, e.g. one restored from saved state. */
    DevicesScreen(ActivityController<Main2Activity> controller) {
        this.controller = controller;
        fragment = (ConnectedDevices) controller.get().getSupportFragmentManager().findFragmentById(R.id.framelayout);
        view = fragment.getView();
        rows = view.findViewById(R.id.recyclerview);
    }

    /** Lets the screen's one-second timer run once (refresh, totals, graph). */
    void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen's list as its receiver keeps it, to wait on. */
    List<RouterInfo> items() {
        return new ArrayList<>(ReflectionHelpers.<List<RouterInfo>>getField(fragment, "list"));
    }

    RouterInfo item(String mac) {
        for (RouterInfo info : items()) {
            if (info.getMAC().equals(mac)) {
                return info;
            }
        }
        return null;
    }

    /** Device names in the list's order, but this device's. */
    List<String> names() {
        String mine = fragment.getMACAddress().replace(":", "-");
        List<String> out = new ArrayList<>();
        for (RouterInfo info : items()) {
            if (!(info instanceof Headers) && !info.getMAC().equals(mine)) {
                out.add(info.getSSID());
            }
        }
        return out;
    }

    long usage(String mac) {
        RouterInfo info = item(mac);
        return info == null ? -1 : info.getStats().getStatsDown() + info.getStats().getStatsUp();
    }

    /**
     * Sends "name|Seperator|mac|Seperator|down|Seperator|up|Seperator|type" once, and again only if
     * the screen hasn't counted it (done) after a while: its socket is closed between packets.
     */
    static void send(String name, String mac, long down, long up, int type, BooleanSupplier done) throws Exception {
        byte[] line = (name + "|Seperator|" + mac + "|Seperator|" + down + "|Seperator|" + up + "|Seperator|" + type).getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int attempt = 0; attempt < 10; attempt++) {
                socket.send(new DatagramPacket(line, line.length, InetAddress.getByName("127.0.0.1"), 8046));
                if (await(done, 5000)) {
                    return;
                }
            }
        }
        fail("line not counted: " + new String(line));
    }

    static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end; Thread.sleep(20)) {
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return done.getAsBoolean();
    }

    private void layout() {
        View decor = controller.get().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
    }

    /** Rows on screen: header titles, device names; without own, not this device's (other runs send it too). */
    List<String> texts(boolean own) {
        layout();
        String mine = fragment.getMACAddress().replace(":", "-");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.title) != null) {
                out.add(text(row, R.id.title));
            } else if (own || !text(row, R.id.devicemac).equals(mine)) {
                out.add(text(row, R.id.devicename));
            }
        }
        int header = out.indexOf("Your Device");
        String next = header >= 0 && header + 1 < out.size() ? out.get(header + 1) : "Mobiles";
        if (!own && header >= 0 && next.matches("Mobiles|Computers|Parasites|Router Devices")) {
            out.remove(header);
        }
        return out;
    }

    /** The device row showing this name. */
    View row(String name) {
        layout();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView device = rows.getChildAt(i).findViewById(R.id.devicename);
            if (device != null && device.getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        fail(name + " not on screen: " + texts(true));
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger on the view: a tap, or a press held for a second (long press). */
    void touch(View target, boolean hold) {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        if (hold) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drags down from the view, as when the list is scrolled, and lifts. */
    void scroll(View target) {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20, 300, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        controller.destroy();
    }
}
