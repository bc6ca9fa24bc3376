/*
 * Drives the Overview screen end to end. Each test first writes devices and DailyStats rows
 * through a Database on the test application, and adds app traffic buckets to
 * ShadowNetworkStatsManager. start() then builds Main2Activity, waits on the fragment's
 * appStatsManager task and idles the main looper before views are read. Expected texts are
 * computed with mb() and the same sums the screen should make. The last two tests call
 * Database.getstats directly on fixed dates to pin its ranking and range rules.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The Overview screen (Main2Activity's first screen): totals, device ranking and app ranking, on
 * rows put in through Database and app traffic handed out by ShadowNetworkStatsManager. The
 * screen's ranges end today, so these tests use the current date.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowStats.class})
public class OverviewTest {
    // Rows written through this before start() are what the screen is expected to load and show.
    private final Database database = new Database(RuntimeEnvironment.getApplication());
    // Stays null until start() runs; tearDown destroys it only when a test started one.
    private ActivityController<Main2Activity> controller;
    private Overview overview;

    @Before
    public void setUp() {
        Loopback.wifi();
        // Runs before any test adds its own app traffic buckets.
        ShadowNetworkStatsManager.install();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    // setup() runs the activity to resumed, whose first screen is the Overview fragment; the
    // method returns only after that fragment's load has been shown.
    private View start() throws Exception {
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        overview = (Overview) controller.get().getSupportFragmentManager().findFragmentById(R.id.framelayout);
        loaded();
        return overview.getView();
    }

    /** Waits for the fragment's load (its AppStatsManager) to end, then lets the screen show it. */
    private void loaded() throws Exception {
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(overview, "appStatsManager")).get(10, TimeUnit.SECONDS);
        // The task's result is delivered on the main thread, so idling the looper runs that step
        // and fills the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
    // time so results posted there get applied. The test fails if the condition still does not
    // hold.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Noon of today with field set to value (field 0: today itself). */
    private static Calendar day(int field, int value) {
        // Only the hour is set; minutes and seconds stay as now. For example,
        // day(Calendar.DAY_OF_MONTH, 1) gives the 1st of this month at hour 12, away from the
        // day's edges.
        Calendar c = Calendar.getInstance();
        if (field != 0)
            c.set(field, value);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }

    // Parses in the default time zone at 12:00, so each row sits inside its calendar day.
    private static Date date(String yyyyMMdd) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(yyyyMMdd + " 12:00");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Decimal megabytes with one digit: 2500000 bytes gives "2.5 MB". Locale.US keeps a point as
    // the decimal mark.
    private static String mb(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / 1e6);
    }

    // A down and an up at the same point, 50 ms apart. Unlike swipe, it does not idle the looper
    // afterwards.
    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags a finger dx to the right across view, then lets the card settle. */
    private static void swipe(View view, float dx) {
        // Starts at x = 1 and moves in ten 30 ms steps. With dx = 800, the finger passes 81, 161
        // and so on to 801, then lifts at 330 ms. The one-second idle lets the card settle.
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30 * i, MotionEvent.ACTION_MOVE, 1 + dx * i / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 330, MotionEvent.ACTION_UP, 1 + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Stores a device with zero counters. getstats leaves out devices whose addintotal is 0, as
    // device e in the ranking test shows.
    private void device(String mac, String name, int type, int addintotal) {
        database.insertrouterinfo(new RouterInfo(mac, name, 0L, 0L, type, addintotal));
    }

    @Test
    public void totalsShowMonthWeekAndDayAndReloadOnPull() throws Exception {
        // The range starts are today, the 1st of the month and this week's Sunday, all at hour 12.
        // Setting DAY_OF_WEEK keeps the date in the current week, whose first day depends on the
        // locale.
        Calendar today = day(0, 0), monthStart = day(Calendar.DAY_OF_MONTH, 1), weekStart = day(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        Calendar[] starts = {monthStart, weekStart, today};
        // Each row is mac, day, down and up. The loop adds a row to every range whose start is not
        // after its day, so today's row counts in all three ranges.
        Object[][] rows = {{"t", today, 1500000L, 2500000L}, {"m", monthStart, 20000000L, 10000000L},
                {"w", weekStart, 40000000L, 30000000L}};
        long[] down = new long[3], up = new long[3];
        for (Object[] row : rows) {
            // DailyStats takes up before down, hence row[3] is passed before row[2].
            database.insertStats(new DailyStats((String) row[0], (Long) row[3], (Long) row[2], ((Calendar) row[1]).getTime()));
            for (int i = 0; i < 3; i++)
                if (!((Calendar) row[1]).before(starts[i])) {
                    down[i] += (Long) row[2];
                    up[i] += (Long) row[3];
                }
        }
        // This row lies past every range's end, so it must change no total.
        Calendar tomorrow = day(0, 0);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        database.insertStats(new DailyStats("later", 5000000L, 5000000L, tomorrow.getTime()));

        // start() returns only after the load is shown, so the totals are read without polling.
        View root = start();
        int[][] ids = {{R.id.downloaded, R.id.uploaded, R.id.progressbar}, {R.id.downloaded1, R.id.uploaded1, R.id.progressbar1},
                {R.id.downloaded2, R.id.uploaded2, R.id.progressbar2}};
        for (int i = 0; i < 3; i++) {
            assertEquals(mb(down[i]), text(root, ids[i][0]));
            assertEquals(mb(up[i]), text(root, ids[i][1]));
            // Progress is the download share truncated to an int. With only today's 1.5 MB down
            // and 2.5 MB up, 100 - 62.5 = 37.5 gives 37.
            assertEquals((int) (100 - (double) up[i] / (double) (down[i] + up[i]) * 100.0),
                    ((ProgressBar) root.findViewById(ids[i][2])).getProgress());
        }
        // No app traffic at all: the app ranking stays empty.
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.apprecycler)).getAdapter().getItemCount());

        // The row gives device r 1000000 bytes down today. It is written after the first load, so
        // it can show only after a refresh.
        database.insertStats(new DailyStats("r", 0L, 1000000L, today.getTime()));
        device("r", "R", 1, 1);
        SwipeRefreshLayout pull = root.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // The load's new ranking reaches the shown list only on the UI thread, where its adapter reads it.
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(overview, "appStatsManager")).get(10, TimeUnit.SECONDS);
        RecyclerView.Adapter<?> dayDevices = ((RecyclerView) root.findViewById(R.id.devicerecycler2)).getAdapter();
        assertEquals(0, dayDevices.getItemCount());
        // Once the looper has run, the day ranking holds device r, and today's download grows by
        // r's 1000000 bytes.
        loaded();
        assertEquals(1, dayDevices.getItemCount());
        assertEquals(mb(down[2] + 1000000L), text(root, R.id.downloaded2));
    }

    @Test
    public void deviceRowsExpandToDailyBarsWhoseTapShowsTheDayAndDayCardSwipesIn() throws Exception {
        Calendar today = day(0, 0);
        // Phone totals 4 MB today against Laptop's 1 MB, so Phone is the first month row and gets
        // #1.
        device("aa", "Phone", 1, 1);
        device("bb", "Laptop", 2, 1);
        database.insertStats(new DailyStats("aa", 1000000L, 3000000L, today.getTime()));
        database.insertStats(new DailyStats("bb", 0L, 1000000L, today.getTime()));

        View root = start();
        RecyclerView month = root.findViewById(R.id.devicerecycler);
        View row = month.getChildAt(0);
        assertEquals("#1", text(row, R.id.dnumber1));
        assertEquals("Phone", text(row, R.id.devicetitle));
        assertEquals("3.0 MB", text(row, R.id.deviceusagedown));
        assertEquals("1.0 MB", text(row, R.id.deviceusageup));
        assertEquals("Laptop", text(month.getChildAt(1), R.id.devicetitle));
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.devicerecycler1)).getAdapter().getItemCount());

        // Month row: one pair of bars per day from the 1st to today, also when it is opened, closed
        // and opened again while its first load runs.
        for (int i = 0; i < 3; i++)
            row.findViewById(R.id.upview).performClick();
        BarChart bars = row.findViewById(R.id.chart);
        // The days from the 1st to today: on the 14th, each data set has 14 bars, with today's at
        // index 13.
        int days = today.get(Calendar.DAY_OF_MONTH);
        await(() -> bars.getData() != null && bars.getData().getDataSetByIndex(0).getValues().size() == days);
        // After the count first matches, a real sleep and a one-second idle give any later load
        // from the close and reopen time to land. The count is then checked again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(days, bars.getData().getDataSetByIndex(0).getValues().size());
        assertEquals(View.VISIBLE, bars.getVisibility());
        // Data set 0 holds downloads and data set 1 uploads. Today's entries come last, at days -
        // 1.
        List<BarEntry> downBars = bars.getData().getDataSetByIndex(0).getValues();
        assertEquals(3000000f, downBars.get(days - 1).getY(), 0f);
        assertEquals(1000000f, bars.getData().getDataSetByIndex(1).getValues().get(days - 1).getY(), 0f);

        // A tap on today's bar opens today's totals.
        bars.draw(new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888)));
        // The chart is drawn onto a bitmap first. The value this reflective call returns for index
        // days - 1 is then used as the tap's x.
        float todayX = ReflectionHelpers.callInstanceMethod(bars, "px", ClassParameter.from(float.class, days - 1f));
        tap(bars, todayX, bars.getHeight() / 2f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title uses the default locale's day and month names in the EEE MMM dd yyyy pattern.
        assertEquals(new SimpleDateFormat("EEE MMM dd yyyy").format(today.getTime()), shadowOf(dialog).getTitle());
        assertEquals("3.0 MB", ((TextView) dialog.findViewById(R.id.downloaded)).getText().toString());
        assertEquals("1.0 MB", ((TextView) dialog.findViewById(R.id.uploaded)).getText().toString());
        dialog.dismiss();

        // Swiping right brings in the day card and collapses the month rows; a day row shows a pie.
        SwipeLayout cards = root.findViewById(R.id.swipelayout2);
        swipe(cards, cards.getWidth() * 0.8f);
        assertEquals(View.VISIBLE, root.findViewById(R.id.devicestats2).getVisibility());
        // The fragment's month list is read by reflection to wait until the swipe marks its first
        // device as not opened.
        List<RouterInfo> monthDevices = ReflectionHelpers.getField(overview, "monthDevices");
        await(() -> !monthDevices.get(0).isOpened());
        View dayRow = ((RecyclerView) root.findViewById(R.id.devicerecycler2)).getChildAt(0);
        dayRow.findViewById(R.id.upview).performClick();
        PieChart pie = dayRow.findViewById(R.id.piechart);
        assertEquals(View.VISIBLE, pie.getVisibility());
        // Slice 0 is device aa's download for today and slice 1 is its upload.
        List<PieEntry> slices = pie.getData().getDataSet().getValues();
        assertEquals(3000000f, slices.get(0).getValue(), 0f);
        assertEquals(1000000f, slices.get(1).getValue(), 0f);
    }

    @Test
    public void appRankingShowsTopThreeAppsWithNamesAndIcons() throws Exception {
        String[] names = {"Video", "Mail", "Maps"};
        Drawable[] icons = new Drawable[names.length];
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (int i = 0; i < names.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + names[i].toLowerCase(Locale.US);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            // Uids 20001 to 20003 tie each package to its traffic buckets. Each app also gets its
            // own ColorDrawable, so assertSame can tell which icon a row shows.
            info.applicationInfo.uid = 20001 + i;
            info.applicationInfo.nonLocalizedLabel = names[i];
            shadowOf(pm).installPackage(info);
            icons[i] = new ColorDrawable(i);
            shadowOf(pm).setApplicationIcon(info.packageName, icons[i]);
        }
        // Video's two buckets have Mail's between them and are one app; uid 29999 is no app's and
        // follows Video; Maps is fourth.
        long now = System.currentTimeMillis();
        // Summed per uid: Video has 5 MB down and 1 MB up, Mail 4 MB, uid 29999 2.5 MB and Maps 1
        // MB. Ranked by total, Maps drops out of the top three.
        ShadowNetworkStatsManager.add(20001, now, 3000000, 1000000);
        ShadowNetworkStatsManager.add(20002, now, 4000000, 0);
        ShadowNetworkStatsManager.add(20001, now, 2000000, 0);
        ShadowNetworkStatsManager.add(29999, now, 2000000, 500000);
        ShadowNetworkStatsManager.add(20003, now, 1000000, 0);

        View root = start();
        // Every bucket is stamped now, so all three app lists must show the same three rows.
        for (int id : new int[]{R.id.apprecycler, R.id.apprecycler1, R.id.apprecycler2}) {
            RecyclerView apps = root.findViewById(id);
            assertEquals(3, apps.getAdapter().getItemCount());
            // Uploads show in KB here: 0 gives "0 KB" and 500000 gives "500 KB". The uid with no
            // package shows as "Name Not Found".
            String[] expected = {"Video 5.0 MB 1.0 MB", "Mail 4.0 MB 0 KB", "Name Not Found 2.0 MB 500 KB"};
            for (int i = 0; i < 3; i++) {
                View row = apps.getChildAt(i);
                assertEquals(expected[i], text(row, R.id.devicetitle) + " " + text(row, R.id.deviceusagedown) + " "
                        + text(row, R.id.deviceusageup));
                // Only the two installed apps are checked for icons, since the third row's uid
                // belongs to no package.
                if (i < 2)
                    assertSame(icons[i], ((ImageView) row.findViewById(R.id.deviceicon)).getDrawable());
            }
        }
    }

    // Flattens each device to mac, name, downloaded, uploaded, type and addintotal, so a whole
    // ranking compares as one list.
    private static List<String> describe(List<RouterInfo> devices) {
        List<String> list = new ArrayList<>();
        for (RouterInfo d : devices)
            list.add(d.getMAC() + " " + d.getSSID() + " " + d.getDownloaded() + " " + d.getUploaded() + " " + d.getType() + " " + d.getAddintotal());
        return list;
    }

    // The totals in range are a 100, b 500, c 400, d 300 and e 9000. e has addintotal 0 and is
    // left out, so b, c and d remain, highest first.
    @Test
    public void getstatsRanksAtMostThreeDevicesCountedInTotalsByTotal() throws Exception {
        device("a", "A", 1, 1);
        device("b", "B", 2, 1);
        device("c", "C", 5, 1);
        device("d", "D", 1, 1);
        device("e", "E", 1, 0);
        // DailyStats takes up before down, so b's two days give downloaded 100 + 50 = 150 and
        // uploaded 300 + 50 = 350.
        database.insertStats(new DailyStats("a", 40L, 60L, date("2024-03-12")));
        database.insertStats(new DailyStats("b", 300L, 100L, date("2024-03-12")));
        database.insertStats(new DailyStats("b", 50L, 50L, date("2024-03-13")));
        database.insertStats(new DailyStats("c", 50L, 350L, date("2024-03-13")));
        database.insertStats(new DailyStats("d", 100L, 200L, date("2024-03-14")));
        database.insertStats(new DailyStats("e", 0L, 9000L, date("2024-03-14")));

        assertEquals(Arrays.asList("b B 150 350 2 1", "c C 350 50 5 1", "d D 200 100 1 1"),
                describe(database.getstats(date("2024-03-10"), date("2024-03-16"))));
    }

    @Test
    public void dateRangesIncludeBothEndDays() throws Exception {
        // The rows on the days just outside the range carry large values, so counting either one
        // would show. Only the 10th and the 16th count: down 10 + 30 = 40, up 20 + 40 = 60.
        device("x", "X", 1, 1);
        database.insertStats(new DailyStats("x", 1000L, 1L, date("2024-03-09")));
        database.insertStats(new DailyStats("x", 20L, 10L, date("2024-03-10")));
        database.insertStats(new DailyStats("x", 40L, 30L, date("2024-03-16")));
        database.insertStats(new DailyStats("x", 1L, 1000L, date("2024-03-17")));
        // As Overview passes them: the first day at 00:00 and the last at 23:59:59.999.
        Date from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-03-10 00:00:00.000");
        Date to = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-03-16 23:59:59.999");

        // The ranking's range; the totals' range ends are checked by the totals test.
        assertEquals(Arrays.asList("x X 40 60 1 1"), describe(database.getstats(from, to)));
    }
}
