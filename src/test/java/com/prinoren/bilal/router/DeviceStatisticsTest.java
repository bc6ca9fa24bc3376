/*
 * Tests the per-device statistics activity against a Database filled with DailyStats rows: a list
 * tab, a bar chart tab and a pie chart tab. They cover a date range that starts on the first of
 * this month and ends today unless the from and to pickers change it. The rows come from a walk
 * over the range, one step per day, that ends in onPostExecute; rows() polls with short real
 * sleeps and main-looper idles until the adapter has the expected count, then lays the list out so
 * its view holders exist. The helpers start the activity with a MAC and a title, build calendars
 * relative to today, and draw then tap charts so a dialog opens.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatisticsTest {
    private static final String MAC = "aa:bb:cc:dd:ee:ff";
    /**
     * The previous default zone is saved in setUp and restored in tearDown, because setUp changes
     * the JVM-wide default to UTC.
     */
    private TimeZone zone;
    private ActivityController<DeviceStatistics> controller;
    private Database database;

    @Before
    public void setUp() {
        // The walk steps 86,400,000 ms: days of that length keep each step on its own date.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Opened on the same application the activity runs in, so rows added with put() are the
        // ones the activity reads.
        database = new Database(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // destroy runs only if start built an activity; the database and the zone are restored in
        // any case.
        if (controller != null) controller.destroy();
        database.close();
        TimeZone.setDefault(zone);
    }

    private DeviceStatistics start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceStatistics.class)
                .putExtra("mac", MAC).putExtra("title", "Phone");
        controller = Robolectric.buildActivity(DeviceStatistics.class, intent).setup();
        return controller.get();
    }

    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        // Negative offsets go back in time, and add rolls over months and years, so day(-45) is 45
        // days before today.
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    private static int today() {
        // Today's day of the month is also the row count of the default range, which starts on day
        // 1; on the 1st it is 1.
        return day(0).get(Calendar.DAY_OF_MONTH);
    }

    private static String date(Calendar c) {
        // Format of the list's date column: two-digit day, short month name, four-digit year.
        return new SimpleDateFormat("dd MMM yyyy").format(c.getTime());
    }

    private void put(String mac, Calendar day, long down, long up) {
        // DailyStats takes upload before download, so the arguments are swapped here and callers
        // pass download first.
        database.insertStats(new DailyStats(mac, up, down, day.getTime()));
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within 100 ms of the shadow clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the list view (the list tab or the pie's dialog) has n rows. */
    private static RecyclerView rows(RecyclerView list, int n) throws InterruptedException {
        // Up to 400 rounds of a 25 ms sleep plus an idle, about 10 s of real time, for the walk to
        // post its rows; the assert then fails with the count reached.
        for (int i = 0; i < 400 && list.getAdapter().getItemCount() != n; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(n, list.getAdapter().getItemCount());
        Thread.sleep(50); // the walk's last onPostExecute
        idle();
        // Measuring and laying out at 1000 by 5000 pixels attaches view holders, so
        // findViewHolderForAdapterPosition can return the rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    private static RecyclerView rows(Activity activity, int n) throws InterruptedException {
        return rows((RecyclerView) activity.findViewById(R.id.recyclerview), n);
    }

    /** The texts of one row: date, downloaded, uploaded (and total in the list tab). */
    private static List<String> row(RecyclerView list, int position) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.date, R.id.downloaded, R.id.uploaded, R.id.total}) {
            TextView t = item.findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tab(DeviceStatistics activity, int id) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the charts' animation
    }

    /** Draws the chart (the stand-ins place their data while drawing), then taps it at (x, y). */
    private static AlertDialog tap(View chart, float x, float y) {
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point 50 ms apart make a tap; the 500 ms idle lets the chart's
        // handler show its dialog.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static DatePicker picker(DeviceStatistics activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        // The picker sits in the alert dialog that the date button opened.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datepicker);
    }

    private static void pick(DatePicker picker, Calendar c) {
        // Calendar.MONTH is zero-based like DatePicker's month, so it passes through unchanged;
        // the tests show that updating the date alone closes the dialog and applies it.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void listTabShowsEachDayFromTheFirstToTodayInclusive() throws Exception {
        Calendar first = day(0);
        // The first of this month is the default start of the range, so its stats belong in row 0.
        first.set(Calendar.DAY_OF_MONTH, 1);
        put(MAC, first, 2_500_000L, 45_600L);
        put(MAC, day(0), 1_200_000_000L, 300_000_000L);
        // Another device's row on the same day must not reach this device's list.
        put("another device", day(0), 5_000L, 5_000L);
        DeviceStatistics activity = start();
        assertEquals("Phone", text(activity, R.id.title));
        assertEquals("Device Statistics", activity.getSupportActionBar().getTitle());

        // On the 12th, for example, the list has 12 rows, day 1 at index 0 and today at index 11.
        RecyclerView list = rows(activity, today());
        // Sizes are decimal and fractions are dropped: 2,500,000 bytes show as 2.5 MB and 45,600
        // as 45 KB, while their sum of 2,545,600 still shows as 2.5 MB.
        assertEquals(Arrays.asList(date(first), "2.5 MB", "45 KB", "2.5 MB"), row(list, 0));
        // 1.2 GB down plus 300 MB up give the 1.5 GB total column.
        assertEquals(Arrays.asList(date(day(0)), "1.2 GB", "300 MB", "1.5 GB"), row(list, today() - 1));
    }

    @Test
    public void barChartTabHasABarPairPerDayAndATappedBarShowsThatDay() throws Exception {
        put(MAC, day(0), 1_200_000_000L, 150_000_000L);
        DeviceStatistics activity = start();
        // The list is waited for before the tab switch, so the walk's rows are in place when the
        // charts are read.
        rows(activity, today());
        tab(activity, R.id.barchart);

        BarChart chart = activity.findViewById(R.id.barchart);
        BarDataSet downloaded = (BarDataSet) chart.getData().getDataSetByIndex(0);
        // Each of the two data sets, downloaded first, has one bar per day of the range; index
        // today() - 1 is today's bar.
        assertEquals(today(), downloaded.getValues().size());
        assertEquals(today(), ((BarDataSet) chart.getData().getDataSetByIndex(1)).getValues().size());
        assertEquals(1.2e9f, downloaded.getValues().get(today() - 1).getY(), 0f);

        // The rightmost bar is today's.
        AlertDialog dialog = tap(chart, chart.getWidth() - 2, chart.getHeight() / 2f);
        // The dialog title uses the long weekday format, and its values use the same decimal sizes
        // as the list.
        assertEquals(new SimpleDateFormat("EEE MMM dd yyyy").format(day(0).getTime()), shadowOf(dialog).getTitle());
        assertEquals("1.2 GB", ((TextView) dialog.findViewById(R.id.downloaded)).getText().toString());
        assertEquals("150 MB", ((TextView) dialog.findViewById(R.id.uploaded)).getText().toString());
    }

    @Test
    public void pieChartTabShowsTheRangeTotalsAndATappedSliceListsTheDays() throws Exception {
        put(MAC, day(0), 1_200_000_000L, 150_000_000L);
        put(MAC, day(1), 7_000L, 7_000L); // after the range
        put("another device", day(0), 5_000L, 5_000L);
        DeviceStatistics activity = start();
        rows(activity, today());
        tab(activity, R.id.piechart);

        PieChart chart = activity.findViewById(R.id.piechart);
        // Slice 0 is downloaded and slice 1 uploaded; only this device's days inside the range
        // count, so the values are 1.2e9 and 1.5e8.
        List<PieEntry> slices = chart.getData().getDataSet().getValues();
        assertEquals("Downloaded", slices.get(0).getLabel());
        assertEquals(1.2e9f, slices.get(0).getValue(), 0f);
        assertEquals(1.5e8f, slices.get(1).getValue(), 0f);

        // A tap at the centre opens the Details dialog, whose own list is filled by a walk over
        // the range.
        AlertDialog dialog = tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        assertEquals("Details", shadowOf(dialog).getTitle());
        RecyclerView list = rows((RecyclerView) dialog.findViewById(R.id.recyclerview), today());
        assertEquals(Arrays.asList(date(day(0)), "1.2 GB", "150 MB"), row(list, today() - 1));
        dialog.dismiss();
    }

    @Test
    public void theDetailsListOfASliceKeepsFillingOverARotation() throws Exception {
        // A row 6000 days back makes the detail walk long: 6001 days from that day to today
        // inclusive.
        put(MAC, day(-6000), 7_000L, 3_000L);
        DeviceStatistics activity = start();
        pick(picker(activity, R.id.fromdate), day(-6000));
        tab(activity, R.id.piechart);
        pick(picker(activity, R.id.fromdate), day(-6001)); // the screen's walk runs too
        PieChart chart = activity.findViewById(R.id.piechart);
        AlertDialog dialog = tap(chart, chart.getWidth() / 2f, chart.getHeight() / 2f);
        // recreate destroys and rebuilds the activity while the dialog's walk may still be
        // running.
        controller.recreate();
        // The dialog opened before recreate is still filled to 6001 rows, the old day first.
        RecyclerView list = rows((RecyclerView) dialog.findViewById(R.id.recyclerview), 6001);
        assertEquals(Arrays.asList(date(day(-6000)), "7 KB", "3 KB"), row(list, 0));
    }

    @Test
    public void fromPickerReloadsTheWalkFromThePickedDay() throws Exception {
        Calendar from = day(-40);
        put(MAC, from, 7_000L, 3_000L);
        DeviceStatistics activity = start();
        rows(activity, today());

        DatePicker picker = picker(activity, R.id.fromdate);
        // The from picker cannot go past the current end, which is today by default.
        assertEquals(date(day(0)), date(toCalendar(picker.getMaxDate()))); // not after the end
        pick(picker, from);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("From: " + new SimpleDateFormat("EEE MMM dd yyyy").format(from.getTime()), text(activity, R.id.fromdate));
        // From 40 days back to today inclusive gives 41 rows, the stored day first with a total of
        // 10 KB.
        RecyclerView list = rows(activity, 41);
        assertEquals(Arrays.asList(date(from), "7 KB", "3 KB", "10 KB"), row(list, 0));
    }

    @Test
    public void toPickerBeforeTheStartGivesThatOneDayAndCannotPassToday() throws Exception {
        Calendar day = day(-45);
        put(MAC, day, 7_000L, 3_000L);
        DeviceStatistics activity = start();
        rows(activity, today());

        // The start moves to the picked day; the walk includes the end day, so one row.
        pick(picker(activity, R.id.todate), day);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy");
        assertEquals("From: " + format.format(day.getTime()), text(activity, R.id.fromdate));
        assertEquals("To: " + format.format(day.getTime()), text(activity, R.id.todate));
        RecyclerView list = rows(activity, 1);
        assertEquals(Arrays.asList(date(day), "7 KB", "3 KB", "10 KB"), row(list, 0));

        // A day after today is held at today.
        pick(picker(activity, R.id.todate), day(3));
        assertEquals("To: " + format.format(day(0).getTime()), text(activity, R.id.todate));
        // Held at today, the range runs from 45 days back to today: 46 rows, today's at index 45.
        list = rows(activity, 46);
        assertEquals(date(day(0)), row(list, 45).get(0));
    }

    @Test
    public void aRangeSetWhileALongWalkRunsListsEachDayOnceAlsoOverAClockChange() throws Exception {
        // A zone with daylight saving, so one day a year lasts 25 hours; stepping 86,400,000 ms
        // from that day's midnight lands at 23:00 on the same date.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Calendar d = day(-1); // the last day before today with 25 hours
        // next(d, 1) - next(d, 0) is the length of d's day; the loop walks back one day at a time
        // until that length is 25 hours.
        while (next(d, 1) - next(d, 0) != 25 * 3600000L)
            d.add(Calendar.DAY_OF_MONTH, -1);
        put(MAC, d, 7_000L, 3_000L);
        DeviceStatistics activity = start();
        // The end becomes the day after the long one; the first from pick starts a walk of about
        // 10,000 days, and the second replaces it with the day before the long one while the first
        // may still run.
        pick(picker(activity, R.id.todate), toCalendar(next(d, 1)));
        pick(picker(activity, R.id.fromdate), toCalendar(next(d, -10000)));
        pick(picker(activity, R.id.fromdate), toCalendar(next(d, -1)));
        // Three rows, the day before, the long day and the day after, each appearing once; the
        // middle row holds the stored 10 KB.
        RecyclerView list = rows(activity, 3);
        for (int i = 0; i < 3; i++)
            assertEquals(date(toCalendar(next(d, i - 1))), row(list, i).get(0));
        assertEquals("10 KB", row(list, 1).get(3));
    }

    /** The start of the day n days after c's. */
    private static long next(Calendar c, int n) {
        // Cloned, so the caller's calendar is left as it was.
        Calendar n0 = (Calendar) c.clone();
        n0.set(Calendar.HOUR_OF_DAY, 0);
        n0.set(Calendar.MINUTE, 0);
        n0.set(Calendar.SECOND, 0);
        n0.set(Calendar.MILLISECOND, 0);
        // Adding days after zeroing the time keeps the result at local midnight across a clock
        // change, which adding a fixed number of milliseconds would not.
        n0.add(Calendar.DAY_OF_MONTH, n);
        return n0.getTimeInMillis();
    }

    private static Calendar toCalendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }
}
