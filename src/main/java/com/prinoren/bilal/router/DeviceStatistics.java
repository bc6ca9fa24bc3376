/*
 * Shows one device's download and upload traffic over a chosen date range, as a list, a bar chart
 * or a pie chart. On creation a background task walks the range one day at a time, asks Database
 * for that day's downloaded and uploaded amounts for the device's "mac", appends a StatsItem to a
 * shared list and adds to running totals. Each day refreshes the list fragment, and the finished
 * walk pushes data into whichever chart fragment is shown. Picking a new date calls restartWalk,
 * which resets the list, totals and cursor under the list's lock and starts a fresh task. The
 * range, list, totals and cursor go into the saved state so a recreated activity continues the
 * walk.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DeviceStatistics extends AppCompatActivity {

    /**
     * Days read so far, in date order. The same instance goes into fragment arguments, so the list
     * fragment sees new entries, and it is the lock shared by the walk and restartWalk.
     */
    private ArrayList<StatsItem> list;
    /**
     * Start of the range, always set to 00:00:00.000 of its day.
     */
    private Calendar stardate;
    /**
     * End of the range, always set to 23:59:59.999 of its day, so the last day is included.
     */
    private Calendar enddate;
    private Fragment fragment1;
    private Database database;
    /**
     * Walk cursor: the millisecond time of the next day to read. It is saved as "i".
     */
    private Long currentTime;
    private String mac;
    private PieChartListManager manager;
    /**
     * Sum of the days walked so far. It is final only after the walk reaches enddate.
     */
    private Long tdownloaded;
    private Long tuploaded;

    private boolean destroyed = false;

    @SuppressLint("SetTextI18n")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_statistics);

        Bundle bundle1 = getIntent().getExtras();
        assert bundle1 != null;
        // Device key for every Database query and for the chart fragments.
        mac = bundle1.getString("mac");

        Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        String title = bundle.getString("title");

        // Restore path: the range, shown fragment, list, totals and cursor come back from the
        // saved state, so the walk below resumes where it stopped instead of starting over.
        if (savedInstanceState != null) {
            stardate = (Calendar) savedInstanceState.getSerializable("startdate");
            enddate = (Calendar) savedInstanceState.getSerializable("enddate");
            fragment1 = getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
            list = (ArrayList<StatsItem>) savedInstanceState.getSerializable("list");
            tdownloaded = savedInstanceState.getLong("tdownloaded");
            tuploaded = savedInstanceState.getLong("tuploaded");
            currentTime = savedInstanceState.getLong("i");
        } else {

            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(System.currentTimeMillis());


            // Default end is the last millisecond of today.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            enddate = (Calendar) calendar.clone();

            // Default start is the 1st of the current month at midnight. If today is the 20th, the
            // range is the 1st 00:00 to the 20th 23:59:59.999, or 20 days.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            stardate = (Calendar) calendar.clone();

            // The list view is shown first. It gets the same list object the walk fills.
            fragment1 = new DeviceListStats();
            list = new ArrayList<>();
            Bundle bundle2 = new Bundle();
            bundle2.putSerializable("list", list);
            bundle2.putString("title", title);
            fragment1.setArguments(bundle2);
            tdownloaded = 0L;
            tuploaded = 0L;
            // A fresh walk begins at the first day of the range.
            currentTime = stardate.getTimeInMillis();
        }
        database = new Database(this);

        manager = new PieChartListManager();
        // The thread pool executor lets the walk run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        manager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        TextView textView = findViewById(R.id.title);
        textView.setText(title);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Device Statistics");

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        final TextView fromtext = findViewById(R.id.fromdate);
        fromtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog dialog;

                // AlertDialog.Builder.setView taking a layout id exists only from Lollipop on, so
                // older systems use a plain Dialog with that layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceStatistics.this);
                    builder.setTitle("From");
                    builder.setView(R.layout.datepicker);
                    dialog = builder.create();

                } else {
                    dialog = new Dialog(DeviceStatistics.this);
                    dialog.setTitle("Pick Date");
                    dialog.setContentView(R.layout.datepicker);
                }
                dialog.show();

                // The dialog must be shown before this lookup, because its content view is created
                // when it is shown.
                DatePicker picker = dialog.findViewById(R.id.datepicker);
                // A start date later than the current end date cannot be picked.
                picker.setMaxDate(enddate.getTimeInMillis());
                picker.init(stardate.get(Calendar.YEAR),
                        stardate.get(Calendar.MONTH),
                        stardate.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
                                // A new Calendar holds the current time of day, so after setting
                                // the date the time fields are reset to midnight. The month m is
                                // zero-based, like Calendar.MONTH.
                                stardate = Calendar.getInstance();
                                stardate.set(y, m, d);
                                stardate.set(Calendar.HOUR_OF_DAY, 0);
                                stardate.set(Calendar.MINUTE, 0);
                                stardate.set(Calendar.SECOND, 0);
                                stardate.set(Calendar.MILLISECOND, 0);

                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
                                fromtext.setText("From: " + simpleDateFormat.format(stardate.getTime()));

                                // Any change of start discards the partial results and walks the
                                // new range from its first day.
                                restartWalk();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // Closes the dialog once a date is chosen. The plain
                                    // pre-Lollipop dialog stays open until the user leaves it.
                                    dialog.onBackPressed();
                                }

                            }
                        }
                );


            }


        });

        final TextView totext = findViewById(R.id.todate);
        totext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog dialog;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceStatistics.this);
                    builder.setTitle("To");
                    builder.setView(R.layout.datepicker);
                    dialog = builder.create();

                } else {
                    dialog = new Dialog(DeviceStatistics.this);
                    dialog.setTitle("Pick Date");
                    dialog.setContentView(R.layout.datepicker);
                }

                dialog.show();

                DatePicker picker = dialog.findViewById(R.id.datepicker);
                // The end can be any day up to today and is not held to the start date. A start
                // date after it is handled below.
                picker.setMaxDate(System.currentTimeMillis());
                picker.init(enddate.get(Calendar.YEAR),
                        enddate.get(Calendar.MONTH),
                        enddate.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
                                enddate = Calendar.getInstance();
                                enddate.set(y, m, d);
                                enddate.set(Calendar.HOUR_OF_DAY, 23);
                                enddate.set(Calendar.MINUTE, 59);
                                enddate.set(Calendar.SECOND, 59);
                                enddate.set(Calendar.MILLISECOND, 999);


                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
                                // If the new end comes before the start, the start moves to the
                                // same day, so the range is that one day. With the start on the
                                // 10th and the end picked as the 5th, both become the 5th.
                                if (stardate.getTimeInMillis() > enddate.getTimeInMillis()) {
                                    stardate = Calendar.getInstance();
                                    stardate.set(y, m, d);
                                    stardate.set(Calendar.HOUR_OF_DAY, 0);
                                    stardate.set(Calendar.MINUTE, 0);
                                    stardate.set(Calendar.SECOND, 0);
                                    stardate.set(Calendar.MILLISECOND, 0);
                                    fromtext.setText("From: " + simpleDateFormat.format(stardate.getTime()));
                                }
                                totext.setText("To: " + simpleDateFormat.format(enddate.getTime()));

                                restartWalk();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    dialog.onBackPressed();
                                }

                            }
                        }
                );


            }
        });

        // Labels show the default or restored range before any pick.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
        fromtext.setText("From: " + simpleDateFormat.format(stardate.getTime()));
        totext.setText("To: " + simpleDateFormat.format(enddate.getTime()));


        // After a restore, fragment1 is the restored instance, so replacing with it keeps the view
        // that was shown.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout, fragment1);
        transaction.commit();

        MobileAds.initialize(this, "\n" +
                "ca-app-pub-0000000000000000/0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }


    /**
     * Swaps the content between the three views. Each case returns true so the item shows as
     * selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.barchart:

                    // Reselecting the current view keeps the existing fragment and its data.
                    if (fragment1 instanceof DeviceBarCharStats) return true;

                    fragment1 = new DeviceBarCharStats();

                    Bundle bundle2 = new Bundle();
                    // The bar chart shares the list itself, and onPostExecute later calls settime
                    // and setData on it.
                    bundle2.putSerializable("list", list);
                    bundle2.putLong("start", stardate.getTimeInMillis());
                    bundle2.putString("mac", mac);
                    fragment1.setArguments(bundle2);
                    FragmentTransaction fragmentstransaction1 = getSupportFragmentManager().beginTransaction();
                    fragmentstransaction1.replace(R.id.framelayout, fragment1);
                    fragmentstransaction1.commit();
                    return true;
                case R.id.piechart:

                    if (fragment1 instanceof DevicePieChartStats) return true;

                    fragment1 = new DevicePieChartStats();

                    Bundle bundle = new Bundle();
                    // The pie chart gets a snapshot of the range and of the totals at this moment.
                    // If the walk is still running, onPostExecute passes the final totals through
                    // setData.
                    bundle.putLong("start", stardate.getTimeInMillis());
                    bundle.putLong("end", enddate.getTimeInMillis());
                    bundle.putLong("downloaded", tdownloaded);
                    bundle.putLong("uploaded", tuploaded);
                    bundle.putString("mac", mac);
                    fragment1.setArguments(bundle);
                    FragmentTransaction fragmentstransaction2 = getSupportFragmentManager().beginTransaction();
                    fragmentstransaction2.replace(R.id.framelayout, fragment1);
                    fragmentstransaction2.commit();
                    return true;

                case R.id.list:
                    if (fragment1 instanceof DeviceListStats) return true;
                    fragment1 = new DeviceListStats();

                    Bundle bundle1 = new Bundle();
                    // The list fragment shares the live list and is refreshed by onProgressUpdate.
                    bundle1.putSerializable("list", list);
                    fragment1.setArguments(bundle1);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.framelayout, fragment1);
                    fragmentTransaction.commit();
                    return true;

            }
            // Unknown items are not handled and stay unselected.
            return false;
        }
    };


    /**
     * An inner class, so the walk reads and writes the activity's fields directly. None of its
     * String type parameters carry data.
     */
    @SuppressLint("StaticFieldLeak")
    private class PieChartListManager extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... strings) {

            // Walks the selected range one day at a time
            while (currentTime <= enddate.getTimeInMillis() && !isCancelled() && !destroyed) {
                // A new range cancels this walk and resets the list, totals and cursor under the
                // same lock, so a cancelled walk adds nothing after that.
                synchronized (list) {
                    if (isCancelled())
                        break;
                    // Each query gets the day's midnight time as a Date, together with the device
                    // key.
                    Long downloaded = database.devicedownloadedid(new Date(currentTime), mac);
                    Long uploaded = database.deviceuploadedid(new Date(currentTime), mac);
                    list.add(new StatsItem(currentTime, downloaded, uploaded));
                    tdownloaded += downloaded;
                    tuploaded += uploaded;
                    // No values are passed; the call only makes onProgressUpdate run on the UI
                    // thread once for each day read.
                    publishProgress();
                    // The next calendar day, so a 23 or 25 hour day is still one step. Starting
                    // from the 1st at 00:00, the 15th step lands on the 15th at 00:00. The next
                    // step passes enddate (23:59:59.999), and the loop ends.
                    Calendar next = Calendar.getInstance();
                    next.setTimeInMillis(currentTime);
                    next.add(Calendar.DAY_OF_MONTH, 1);
                    currentTime = next.getTimeInMillis();
                }

            }
            // There is no result. The data lives in the activity's fields.
            return null;
        }

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        protected void onPostExecute(String s) {
            // AsyncTask runs this on the UI thread only for a walk that was not cancelled, so a
            // walk replaced by restartWalk never pushes its partial data.
            super.onPostExecute(s);
            // Chart fragments get data only once the walk is complete. The list fragment has been
            // refreshed day by day already.
            if (fragment1 instanceof DeviceBarCharStats) {
                ((DeviceBarCharStats) fragment1).settime(stardate.getTimeInMillis());
                ((DeviceBarCharStats) fragment1).setData(list);
            }
            if (fragment1 instanceof DevicePieChartStats) {
                ((DevicePieChartStats) fragment1).settime(stardate.getTimeInMillis(), enddate.getTimeInMillis());
                ((DevicePieChartStats) fragment1).setData(tdownloaded, tuploaded);
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // The list fragment rereads the shared list. Chart fragments wait for onPostExecute.
            if (fragment1 instanceof DeviceListStats)
                ((DeviceListStats) fragment1).update();

        }
    }

    /**
     * Any change of range restarts the walk from the start date. The walk holds the list's lock
     * for each day it reads.
     */
    private void restartWalk() {
        // Taken so the reset cannot fall between the walk's read of one day and its adding of that
        // day's values.
        synchronized (list) {
            currentTime = stardate.getTimeInMillis();

            // Only a running task is cancelled. A finished task needs nothing, and a new task is
            // started in every case.
            if (manager.getStatus() == AsyncTask.Status.RUNNING) {
                manager.cancel(true);
            }

            list.clear();
            tdownloaded = 0L;
            tuploaded = 0L;
        }

        // An AsyncTask object can be executed only once, so each restart needs a new one.
        manager = new PieChartListManager();
        manager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The walk fills this instance's fragments. A recreated activity resumes it from "i".
        manager.cancel(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen and returns to the one before it.
        finish();
        return true;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys match those read in onCreate. The list and totals are saved together with cursor
        // "i", so a resumed walk adds only the days after it.
        super.onSaveInstanceState(outState);
        outState.putSerializable("startdate", stardate);
        outState.putSerializable("enddate", enddate);
        getSupportFragmentManager().putFragment(outState, "fragment1", fragment1);
        outState.putSerializable("list", list);
        outState.putLong("i", currentTime);
        outState.putLong("tdownloaded", tdownloaded);
        outState.putLong("tuploaded", tuploaded);
    }


}
