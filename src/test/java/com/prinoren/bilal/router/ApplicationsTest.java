/*
 * Tests the Applications screen that Main2Activity opens from its navigation drawer. Usage access
 * is switched through the AppOpsManager shadow, packages are installed with fixed uids, and
 * per-uid traffic is fed through ShadowNetworkStatsManager. The tests then read list rows,
 * progress bars, bar and pie charts and dialogs. Results appear asynchronously, so most checks
 * poll with waitUntil, which advances the main looper between attempts. Helpers pick dates in the
 * date dialogs, tap charts after drawing them, and drag across views for swipes and slider thumbs.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** The Applications screen as Main2Activity shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowStats.class})
public class ApplicationsTest {
    // Uids given both to the installed packages and to the traffic records fed for them.
    private static final int A = 10101, B = 10102, C = 10103;
    private ActivityController<Main2Activity> controller;
    private Main2Activity activity;
    // View of the Applications fragment once opened; the row, text and bar helpers all read from
    // it.
    private View screen;

    @Before
    public void setUp() {
        Loopback.wifi();
        Loopback.noDefaultPingHosts();
        // Set up before the activity is built, together with the two calls above.
        ShadowNetworkStatsManager.install();
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void withoutUsageAccessTheSettingsOpenAndWithItTheScreenAndSearchShow() {
        // Without usage access, choosing Applications opens the system usage access settings with
        // request code 1, and the Overview screen stays.
        usageAccess(AppOpsManager.MODE_IGNORED);
        drawer(R.id.arp);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, sent.intent.getAction());
        assertEquals(1, sent.requestCode);
        assertTrue(fragment() instanceof Overview);
        assertFalse(search().isVisible());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        drawer(R.id.arp);
        assertTrue(fragment() instanceof AppsFragment);
        assertEquals("Applications", activity.getSupportActionBar().getTitle());
        assertTrue(search().isVisible());
    }

    @Test
    public void aReturnFromTheSettingsThatIsNotCancelledTellsWhetherAccessWasGiven() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        drawer(R.id.arp);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled return shows no toast; an OK return reports whether access is now granted,
        // and in either case the screen stays on Overview.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("Please Allow Access to Router Speed Meter", ShadowToast.getTextOfLatestToast());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("You can now Browse Applications", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment() instanceof Overview);
    }

    @Test
    public void appsAreListedByDownloadPlusUploadWithBarsScaledToTheLargest() {
        long now = System.currentTimeMillis();
        Drawable alpha = install("com.example.alpha", "Alpha Browser", A);
        install("com.example.beta", "beta maps", B);
        install("com.example.gamma", "Gamma BROWSER", C);
        // Totals are 1000000 for A, 600000 for B and 250000 for C. Bars are scaled to the largest,
        // giving 100, 60 and 25, and the fourth row has 0 KB.
        ShadowNetworkStatsManager.add(A, now, 100_000, 900_000);
        ShadowNetworkStatsManager.add(B, now, 600_000, 0);
        ShadowNetworkStatsManager.add(C, now, 0, 250_000);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.arp, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        screen = fragment().getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.options).getVisibility());
        waitUntil(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE
                && rows().size() == 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.options).getVisibility());
        assertEquals(Arrays.asList("Alpha Browser", "beta maps", "Gamma BROWSER"), rows().subList(0, 3));
        assertEquals(Arrays.asList("1.0 MB", "600 KB", "250 KB", "0 KB"), texts(R.id.appusage));
        assertEquals(Arrays.asList(100, 60, 25, 0), bars());
        // The row shows the very drawable that was registered for the package.
        assertSame(alpha, ((ImageView) row(0).findViewById(R.id.appicon)).getDrawable());
    }

    @Test
    public void searchStaysAppliedWhenTheRowsAreResortedForANewRange() {
        openWithThreeApps();
        // Gamma gets 5 MB on a single past day, enough to move it above Alpha once that day is the
        // range.
        ShadowNetworkStatsManager.add(C, day(2020, 0, 12), 5_000_000, 0);
        // The query matches "Browser" and "BROWSER" alike, leaving out "beta maps".
        query("browser");
        waitUntil(() -> rows().equals(Arrays.asList("Alpha Browser", "Gamma BROWSER")));
        // After To is set to Jan 12 2020, From also shows that day. Alpha's traffic from now falls
        // outside the range, so Gamma sorts first while the filter still holds.
        pick(R.id.todate, 2020, 0, 12);
        waitUntil(() -> rows().equals(Arrays.asList("Gamma BROWSER", "Alpha Browser")));
        query("");
        waitUntil(() -> rows().size() == 4);
    }

    @Test
    public void fromAndToPickersRecomputeResortAndRescaleEveryRow() {
        openWithThreeApps();
        ShadowNetworkStatsManager.add(B, day(2020, 0, 7), 100_000, 0);
        ShadowNetworkStatsManager.add(C, day(2020, 0, 12), 0, 200_000);
        // With the range on Jan 12 only, just C's 200000 upload counts, and B's Jan 7 traffic is
        // left out.
        pick(R.id.todate, 2020, 0, 12);
        waitUntil(() -> texts(R.id.appusage).equals(Arrays.asList("200 KB", "0 KB", "0 KB", "0 KB")));
        assertEquals("Gamma BROWSER", rows().get(0));
        assertEquals("From: Sun Jan 12 2020", ((TextView) screen.findViewById(R.id.fromdate)).getText().toString());
        // Moving From back to Jan 6 takes in B's 100000, so the bars become 200000/200000 = 100
        // and 100000/200000 = 50.
        pick(R.id.fromdate, 2020, 0, 6);
        waitUntil(() -> texts(R.id.appusage).equals(Arrays.asList("200 KB", "100 KB", "0 KB", "0 KB")));
        assertEquals(Arrays.asList("Gamma BROWSER", "beta maps"), rows().subList(0, 2));
        assertEquals(Arrays.asList(100, 50, 0, 0), bars());
    }

    @Test
    public void aTappedRowShowsDayBarsATappedBarItsDayAndTheBottomNavigationThePie() {
        openWithAlphaInJanuary2020();
        // Tapping the row opens its bar chart, with one entry per day from Jan 6 to Jan 12.
        row(0).findViewById(R.id.upview).performClick();
        BarChart bars = row(0).findViewById(R.id.chart);
        waitUntil(() -> bars.getData() != null && bars.getData().getDataSetByIndex(1).getValues().size() == 7);
        // Data set 0 holds download and data set 1 holds upload. Index 1 is Jan 7 (1000000 down)
        // and index 6 is Jan 12 (100000 up).
        assertEquals(1_000_000f, bars.getData().getDataSetByIndex(0).getValues().get(1).getY(), 0);
        assertEquals(100_000f, bars.getData().getDataSetByIndex(1).getValues().get(6).getY(), 0);

        settle();
        // A tap near the right edge hits the last day's bars, Jan 12, whose dialog shows 300000
        // down and 100000 up.
        tap(bars, bars.getWidth() - 2, bars.getHeight() / 2f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("300 KB", ((TextView) dialog.findViewById(R.id.downloaded)).getText().toString());
        assertEquals("100 KB", ((TextView) dialog.findViewById(R.id.uploaded)).getText().toString());
        assertEquals(new SimpleDateFormat("EEE MMM dd yyyy").format(day(2020, 0, 12)),
                shadowOf((AlertDialog) dialog).getTitle().toString());
        dialog.dismiss();

        BottomNavigationView navigation = row(0).findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(R.id.showpiechart, 0);
        // The pie holds total download (1000000 + 300000) and total upload (200000 + 100000), and
        // the bars have slid left by their full width.
        waitUntil(() -> slid() == -bars.getWidth() && pie().equals(Arrays.asList(1_300_000f, 300_000f)));
        navigation.getMenu().performIdentifierAction(R.id.showbarchart, 0);
        waitUntil(() -> slid() == 0);
    }

    @Test
    public void aSwipeShowsThePieItsSliderNarrowsTheRangeAndASliceListsTheDays() throws Exception {
        openWithAlphaInJanuary2020();
        row(0).findViewById(R.id.upview).performClick();
        settle();
        View swipe = row(0).findViewById(R.id.downview);
        // Drags from 90% to 10% of the row's width in five moves, a leftward swipe.
        drag(swipe, swipe.getWidth() * 0.9f, swipe.getWidth() * 0.1f, swipe.getHeight() / 2f, 5);
        waitUntil(() -> R.id.showpiechart == ((BottomNavigationView) row(0).findViewById(R.id.navigation)).getSelectedItemId()
                && pie().equals(Arrays.asList(1_300_000f, 300_000f)));
        assertEquals(-swipe.getWidth(), slid(), 0);

        // thumb 1 from the last day (6) to Jan 8 (2): the pie then counts Jan 6 to Jan 8
        View slider = row(0).findViewById(R.id.multislider);
        // The thumbs are inset by 8dp at each end. Over the track width w, the seven days sit at r
        // + w*i/6 for i from 0 to 6, so moving the thumb to i = 2 lands on Jan 8.
        float r = 8 * activity.getResources().getDisplayMetrics().density, w = slider.getWidth() - 2 * r;
        drag(slider, r + w, r + w * 2 / 6, slider.getHeight() / 2f, 1);
        assertEquals("From: 06 Jan 2020", ((TextView) row(0).findViewById(R.id.fromdate)).getText().toString());
        assertEquals("To: 08 Jan 2020", ((TextView) row(0).findViewById(R.id.todate)).getText().toString());
        // Jan 6 to Jan 8 holds only the Jan 7 traffic: 1000000 down and 200000 up.
        waitUntil(() -> pie().equals(Arrays.asList(1_000_000f, 200_000f)));
        // the row keeps the whole range's usage and bar, and a new bind keeps the pie
        screen.<RecyclerView>findViewById(R.id.recyclerview).getAdapter().notifyDataSetChanged();
        settle();
        assertEquals(Arrays.asList(1_000_000f, 200_000f), pie());
        assertEquals(Arrays.asList("1.6 MB", "0 KB"), texts(R.id.appusage));
        assertEquals(Arrays.asList(100, 0), bars());

        PieChart chart = row(0).findViewById(R.id.piechart);
        // A tap inside the pie selects a slice and opens a dialog listing the three days in the
        // narrowed range.
        tap(chart, chart.getWidth() / 2f, chart.getHeight() * 0.6f);
        RecyclerView days = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        // the days reach the dialog's list only on the UI thread, where its adapter reads them
        Thread.sleep(500);
        assertEquals(0, days.getAdapter().getItemCount());
        waitUntil(() -> days.getAdapter().getItemCount() == 3);
    }

    private void openWithThreeApps() {
        long now = System.currentTimeMillis();
        install("com.example.alpha", "Alpha Browser", A);
        install("com.example.beta", "beta maps", B);
        install("com.example.gamma", "Gamma BROWSER", C);
        ShadowNetworkStatsManager.add(A, now, 300_000, 0);
        ShadowNetworkStatsManager.add(C, now, 100_000, 0);
        // Expects four rows: the three installed apps and one more with no traffic.
        open(4);
    }

    /** Alpha has Jan 7 and Jan 12 2020 traffic; the range is set to Jan 6 to Jan 12 2020. */
    private void openWithAlphaInJanuary2020() {
        install("com.example.alpha", "Alpha Browser", A);
        ShadowNetworkStatsManager.add(A, day(2020, 0, 7), 1_000_000, 200_000);
        ShadowNetworkStatsManager.add(A, day(2020, 0, 12), 300_000, 100_000);
        // Expects two rows, the installed app plus one more.
        open(2);
        // To is set first. From then shows Jan 12, so only Jan 12's 400000 counts until From moves
        // back to Jan 6, making 1600000.
        pick(R.id.todate, 2020, 0, 12);
        waitUntil(() -> texts(R.id.appusage).get(0).equals("400 KB"));
        pick(R.id.fromdate, 2020, 0, 6);
        waitUntil(() -> texts(R.id.appusage).get(0).equals("1.6 MB"));
    }

    private void open(int rows) {
        drawer(R.id.arp);
        // Lets the fragment transaction and the first layout run.
        settle();
        screen = fragment().getView();
        waitUntil(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE && rows().size() == rows);
    }

    private Drawable install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // The label is given as a plain string so no resources are needed.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
        // A distinct drawable, returned so a test can check that the row shows this same instance.
        Drawable icon = new ColorDrawable(uid);
        shadowOf(activity.getPackageManager()).setApplicationIcon(packageName, icon);
        return icon;
    }

    private void usageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage stats op for this app's own uid and package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), mode);
    }

    private void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Advances the main looper so the drawer's action takes effect.
        settle();
    }

    private android.support.v4.app.Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private MenuItem search() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private void query(String text) {
        ((SearchView) search().getActionView()).setQuery(text, false);
    }

    /** Picks a date in the From or To dialog as the user would. */
    private void pick(int id, int year, int month, int dayOfMonth) {
        // Opens the date dialog; the date is only updated on its picker, with no confirm button
        // pressed.
        screen.findViewById(id).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datepicker)).updateDate(year, month, dayOfMonth);
    }

    /** Noon of that day, local time. */
    private static long day(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field, including milliseconds, and noon keeps the time well inside
        // that day.
        calendar.clear();
        calendar.set(year, month, dayOfMonth, 12, 0);
        return calendar.getTimeInMillis();
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = screen.<RecyclerView>findViewById(R.id.recyclerview).findViewHolderForAdapterPosition(position);
        // Null when the position is not bound, which ends the loops in texts and bars.
        return holder == null ? null : holder.itemView;
    }

    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        // Reads rows in order until the first unbound position, so only bound rows are listed.
        for (int i = 0; row(i) != null; i++) {
            texts.add(((TextView) row(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private List<String> rows() {
        return texts(R.id.apptitle);
    }

    private List<Integer> bars() {
        List<Integer> bars = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            bars.add(((ProgressBar) row(i).findViewById(R.id.progressbar)).getProgress());
        }
        return bars;
    }

    private List<Float> pie() {
        PieChart chart = row(0).findViewById(R.id.piechart);
        List<Float> values = new ArrayList<>();
        // Returns an empty list while the pie has no data, so polling comparisons just fail until
        // it does.
        if (chart.getData() != null) {
            for (PieEntry entry : chart.getData().getDataSet().getValues()) values.add(entry.getValue());
        }
        return values;
    }

    /** How far the bars (the SwipeLayout's surface) are slid aside to show the pie. */
    private float slid() {
        // Zero means the bars are in place, and minus the chart's width means they are slid fully
        // aside.
        return row(0).findViewById(R.id.chart).getTranslationX();
    }

    private void settle() {
        // Advances the main looper by one second, running delayed tasks such as animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Polls the condition for up to about 10 s, letting the main looper run in between. */
    private void waitUntil(Callable<Boolean> condition) {
        // Each attempt idles the looper for 20 ms and then sleeps 20 ms on a false result. An
        // exception, such as a row not yet bound, counts as not met, and that attempt skips the
        // sleep.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.call()) return;
                Thread.sleep(20);
            } catch (Exception e) {
                // not there yet
            }
        }
        throw new AssertionError("condition not met");
    }

    /** A tap on a chart, drawn first so it knows where its values are. */
    private static void tap(View chart, float x, float y) {
        // Drawing into an offscreen bitmap lays out the chart's values, so the touch can be mapped
        // to an entry.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart form a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void drag(View view, float from, float to, float y, int moves) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= moves; i++) {
            // Moves advance in equal steps 30 ms apart; with moves = 1 the thumb jumps straight to
            // the end point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / moves, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * moves + 30, MotionEvent.ACTION_UP, to, y, 0));
    }
}
