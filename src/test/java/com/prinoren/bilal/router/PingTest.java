/*
 * Drives the Ping screen the way a user reaches it: each test stores ping hosts in Database,
 * builds Main2Activity, fires the drawer's ping item and then advances the main looper one
 * simulated second at a time so the screen's clock pings, re-sorts and redraws. Assertions read
 * the laid-out RecyclerView rows as "host=latency" strings and compare them with Database, the
 * shared preferences and private fragment fields reached by reflection (pingmanager, counter,
 * list). setUp must run first so the network looks like wifi and no default hosts are added;
 * tearDown destroys the activity only when a test opened one.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Ping screen as the drawer opens it. Only loopback is pinged. UNPINGABLE starts with '-', so
 * ping reads it as an option, finds no destination and exits at once with usage text only: no
 * lookup, no packet.
 */
@RunWith(RobolectricTestRunner.class)
public class PingTest {
    /**
     * Its row shows -1.00 ms, so in ascending order it comes before any measured loopback latency.
     */
    private static final String UNPINGABLE = "-X";
    /**
     * Set only by open, so it stays null in a test that never opens the screen, which is why
     * tearDown checks it.
     */
    private ActivityController<Main2Activity> controller;
    private PingFragment fragment;
    private Database database;

    @Before
    public void setUp() {
        Loopback.wifi();
        Loopback.noDefaultPingHosts();
        // Uses the same application context as the activity, so hosts inserted here are the ones
        // the screen loads and deletions on screen can be checked here.
        database = new Database(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /**
     * Hosts are inserted before the activity is built so the fragment's first load already
     * contains them; the looper is idled after the drawer action so the fragment transaction has
     * committed before findFragmentById looks the fragment up.
     */
    private void open(String... hosts) {
        for (String host : hosts) database.insertpinghost(host);
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ping, 0);
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PingFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    /** Ticks the screen's one-second clock until the condition holds, for at most 60 ticks. */
    private void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each tick, so one that already holds costs no tick. The
        // real 100 ms sleep gives work off the main thread time to finish, because idleFor only
        // moves the looper's clock forward.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After 60 ticks (60 simulated seconds, about 6 real seconds of sleep) the condition is
        // asserted one last time, and a failure stops the test here.
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView recycler() {
        return fragment.getView().findViewById(R.id.recyclerview);
    }

    /** The rows on the screen, in order, as "host=latency". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler();
        // Stops at the first position that has no bound view holder, so the list holds only rows
        // that are laid out on screen, not every adapter item.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder == null) return rows;
            rows.add(((TextView) holder.itemView.findViewById(R.id.pingtitle)).getText() + "="
                    + ((TextView) holder.itemView.findViewById(R.id.ping)).getText());
        }
        return rows;
    }

    private List<String> hosts() {
        List<String> hosts = new ArrayList<>();
        for (String row : rows()) hosts.add(row.substring(0, row.indexOf('=')));
        return hosts;
    }

    private static boolean pinged(String row) {
        return row.matches("(127\\.0\\.0\\.1|localhost)=\\d+\\.\\d\\d ms") && !row.endsWith("=0.00 ms");
    }

    /**
     * Returns the dialog so callers can check whether save closed it; the looper is idled after
     * save so any row or toast it causes is already posted.
     */
    private Dialog addHost(String name) {
        fragment.getView().findViewById(R.id.addhost).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newname)).setText(name);
        dialog.findViewById(R.id.savename).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void hostsShowTheirLatencyAndChartAndAFailedPingShowsMinusOne() throws Exception {
        open("127.0.0.1", UNPINGABLE);
        // Holds once both rows are shown, the failed host reads -1.00 ms, at least one row shows a
        // measured loopback latency and the first row's chart has two or more points, that is, at
        // least two samples were plotted.
        tickUntil(() -> rows().size() == 2 && rows().contains(UNPINGABLE + "=-1.00 ms")
                && (pinged(rows().get(0)) || pinged(rows().get(1))) && chartPoints() > 1);
    }

    private int chartPoints() {
        // Reads the chart of whichever host is first; zero while the chart has no data, otherwise
        // the count of values in its first data set.
        LineChart chart = recycler().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chart);
        return chart.getData() == null ? 0 : chart.getData().getDataSetByIndex(0).getValues().size();
    }

    @Test
    public void getLatencyReadsTheAverageOfTheSummaryLineAndFailsWithoutOne() throws Exception {
        open("127.0.0.1");
        // getLatency is private to the manager object, so it is found and made accessible by
        // reflection; the call pings for real, hence only loopback names.
        Object manager = ReflectionHelpers.getField(fragment, "pingmanager");
        Method getLatency = manager.getClass().getDeclaredMethod("getLatency", String.class);
        getLatency.setAccessible(true);
        // With one packet min, avg and max are alike and mdev is 0.000, so a latency above 0 is avg.
        double latency = (double) getLatency.invoke(manager, "localhost");
        assertTrue(String.valueOf(latency), latency > 0 && latency < 100);
        try {
            // For UNPINGABLE ping prints no summary line and getLatency ends in a
            // NullPointerException, which reflection wraps in InvocationTargetException.
            getLatency.invoke(manager, UNPINGABLE);
            fail();
        } catch (InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof NullPointerException);
        }
    }

    @Test
    public void addHostRefusesAnEmptyNameAndShowsANewHostOnce() throws Exception {
        open("127.0.0.1");
        tickUntil(() -> hosts().equals(Arrays.asList("127.0.0.1")));
        // An empty name must leave the dialog open with a toast and store nothing: Database still
        // holds the single host from open.
        Dialog dialog = addHost("");
        assertEquals("Please Enter A Name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(1, database.getpinginfo().size());

        // A valid name closes the dialog at once.
        assertFalse(addHost("localhost").isShowing());
        // Adding the same name again must not add a row or a Database entry: both counts below
        // stay at two.
        addHost("localhost");
        tickUntil(() -> rows().size() == 2 && pinged(rows().get(1)));
        assertEquals(Arrays.asList("127.0.0.1", "localhost"), hosts());
        assertEquals(2, database.getpinginfo().size());
    }

    @Test
    public void longPressDeletesTheHostFromScreenAndDatabase() throws Exception {
        open("127.0.0.1", "localhost");
        tickUntil(() -> hosts().size() == 2);
        // The row is looked up by host name rather than a fixed position because the order on
        // screen depends on measured latency.
        recycler().findViewHolderForAdapterPosition(hosts().indexOf("localhost")).itemView.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView delete = dialog.findViewById(R.id.pinit);
        assertEquals("Delete This Host", delete.getText().toString());
        // The long-press dialog offers delete only; its rename action is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.rename).getVisibility());
        delete.performClick();
        assertFalse(dialog.isShowing());
        // the row goes at the next layout, well before the next one-second tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Checks the child count rather than hosts() because the removed row is gone from the
        // layout before the clock's next tick rebinds the list.
        assertEquals(1, recycler().getChildCount());
        tickUntil(() -> hosts().equals(Arrays.asList("127.0.0.1")));
        assertEquals("127.0.0.1", database.getpinginfo().get(0).getHost());
        assertEquals(1, database.getpinginfo().size());
    }

    @Test
    public void leavingTheScreenStopsItsClock() throws Exception {
        // Switching the drawer to the overview item leaves the Ping screen while the fragment
        // field still refers to the old fragment.
        open("127.0.0.1");
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.overview, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Sampled after one simulated second so the transaction and any already-posted tick have
        // run; three more seconds must then leave counter unchanged.
        int ticks = ReflectionHelpers.getField(fragment, "counter");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ticks, (int) ReflectionHelpers.getField(fragment, "counter"));
    }

    @Test
    public void deleteActsOnTheHostTheRowShowsWhenTheListIsResortedBeforeTheRedraw() throws Exception {
        open("127.0.0.1", UNPINGABLE);
        // Ascending order puts the -1.00 ms host first.
        tickUntil(() -> hosts().equals(Arrays.asList(UNPINGABLE, "127.0.0.1")));
        // descending, and a second has passed: the worker re-sorts before the screen redraws
        fragment.getView().findViewById(R.id.sort).performClick();
        ReflectionHelpers.setField(fragment, "counter", 1);
        List<PingInfo> list = ReflectionHelpers.getField(fragment, "list");
        assertTrue(DevicesScreen.await(() -> list.get(0).getHost().equals("127.0.0.1"), 10000));
        recycler().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pinit).performClick();
        // Compared through PingInfo equality, both in memory and in Database.
        assertEquals(Arrays.asList(new PingInfo(UNPINGABLE)), list);
        assertEquals(Arrays.asList(new PingInfo(UNPINGABLE)), database.getpinginfo());
    }

    @Test
    public void sortToggleOrdersByLatencyInBothDirections() throws Exception {
        open("127.0.0.1", UNPINGABLE);
        TextView sort = fragment.getView().findViewById(R.id.sort);
        assertEquals("Ascending", sort.getText().toString());
        // The label shows the current direction: "Ascending" puts -1.00 ms first, "Descending"
        // puts the measured loopback host first.
        tickUntil(() -> hosts().equals(Arrays.asList(UNPINGABLE, "127.0.0.1")));
        sort.performClick();
        assertEquals("Descending", sort.getText().toString());
        tickUntil(() -> hosts().equals(Arrays.asList("127.0.0.1", UNPINGABLE)));
        sort.performClick();
        assertEquals("Ascending", sort.getText().toString());
        tickUntil(() -> hosts().equals(Arrays.asList(UNPINGABLE, "127.0.0.1")));
    }

    @Test
    public void resortIntervalHoldsTheOrderUntilItHasPassed() throws Exception {
        open("127.0.0.1", UNPINGABLE);
        EditText seconds = fragment.getView().findViewById(R.id.seconds);
        assertEquals("1", seconds.getText().toString());
        // The field writes the "pinterval" preference as soon as its text changes, with no save
        // button.
        seconds.setText("3600");
        assertEquals("3600", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("pinterval", null));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(Arrays.asList("127.0.0.1", UNPINGABLE), hosts());
        }
        // Proves a latency was measured during the hold, so the unchanged order comes from the
        // interval and not from missing data.
        assertTrue(pinged(rows().get(0)));
        // With a two-second interval the next re-sort happens within a few ticks and puts
        // UNPINGABLE first.
        seconds.setText("2");
        tickUntil(() -> hosts().equals(Arrays.asList(UNPINGABLE, "127.0.0.1")));
    }
}
