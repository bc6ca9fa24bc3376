/*
 * Shows router traffic for this month, this week and today: download and upload totals, a
 * download-share bar, and device and app rankings, each in a swipeable card. onCreateView restores
 * or zeroes six row lists and six byte totals, wires the three swipe cards, derives the date
 * ranges, builds one adapter per list and starts an AppStatsManager task. The task queries
 * Database, and on Android M and later NetworkStatsManager, on a background thread. It refills the
 * shared lists through publishProgress, and onProgressUpdate redraws every card on the UI thread.
 * The list objects are handed to the adapters once and only ever refilled in place, which lets
 * later results reach the same adapters. onRefresh cancels and restarts the task, and
 * onSaveInstanceState stores the lists, totals and swipe states for recreation.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnRefreshListener so that the pull-to-refresh layout, registered in onCreateView,
 * calls onRefresh on this fragment.
 */
public class Overview extends Fragment implements Serializable, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Each list is passed by reference to one adapter and to the stats task, and neither field is
     * reassigned after onCreateView, so the task's in-place refills are what the adapters display.
     */
    private ArrayList<RouterInfo> monthDevices, weekDevices, dayDevices, monthApps, weekApps, dayApps;
    /**
     * Each state is -1 when the card's left drag edge is open, 1 for the right edge and 0 when
     * closed. The states are saved to the bundle and re-applied on every layout pass.
     */
    private int swipeType, deviceSwipeType, appSwipeType;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView monthDownloadedText, monthUploadedText, weekDownloadedText, weekUploadedText, dayDownloadedText, dayUploadedText;
    private ProgressBar monthProgressBar, weekProgressBar, dayProgressBar;
    private RankingsRecycler monthDeviceRecycler, monthAppRecycler, weekDeviceRecycler, dayDeviceRecycler, weekAppRecycler, dayAppRecycler;
    /**
     * Byte totals are written by the background task and read on the UI thread each time a
     * progress update redraws the texts and bars.
     */
    private Long monthDownloaded, monthUploaded, weekDownloaded, weekUploaded, dayDownloaded, dayUploaded;
    /**
     * enddate is today at 23:59:59.999 and startdate is the first of this month at midnight.
     * calendar is scratch space used to derive the week and day starts in onCreateView.
     */
    private Calendar enddate, startdate, calendar;
    /**
     * Holds the current stats task, which is replaced on every refresh and cancelled in onDestroy
     * if still running.
     */
    private AppStatsManager appStatsManager;
    private Database database;

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.overview, container, false);
        // Must be assigned before the task starts further down, because doInBackground reads this
        // field.
        database = new Database(getContext());

        // A non-null bundle means the fragment is being recreated, so the values written in
        // onSaveInstanceState come back under the same keys and show before the task refreshes
        // them. A missing long or int key reads as 0.
        if (savedInstanceState != null) {
            monthDevices = savedInstanceState.getParcelableArrayList("list");
            weekDevices = savedInstanceState.getParcelableArrayList("alist");
            dayDevices = savedInstanceState.getParcelableArrayList("blist");
            monthApps = savedInstanceState.getParcelableArrayList("list1");
            weekApps = savedInstanceState.getParcelableArrayList("alist1");
            dayApps = savedInstanceState.getParcelableArrayList("blist1");
            monthDownloaded = savedInstanceState.getLong("downloaded");
            monthUploaded = savedInstanceState.getLong("uploaded");
            weekDownloaded = savedInstanceState.getLong("downloaded1");
            weekUploaded = savedInstanceState.getLong("uploaded1");
            dayDownloaded = savedInstanceState.getLong("downloaded2");
            dayUploaded = savedInstanceState.getLong("uploaded2");
            swipeType = savedInstanceState.getInt("swipetype1");
            deviceSwipeType = savedInstanceState.getInt("swipetype2");
            appSwipeType = savedInstanceState.getInt("swipetype3");
        }
        else {
            // On first creation the lists start empty and the totals start at zero. The swipe
            // states keep their field default of 0, so all three cards start closed.
            monthDevices = new ArrayList<>();
            weekDevices = new ArrayList<>();
            dayDevices = new ArrayList<>();
            monthApps = new ArrayList<>();
            weekApps = new ArrayList<>();
            dayApps = new ArrayList<>();
            monthDownloaded = 0L;
            monthUploaded = 0L;
            weekDownloaded = 0L;
            weekUploaded = 0L;
            dayDownloaded = 0L;
            dayUploaded = 0L;
        }

        //Setup the swipe view for main stats
        final SwipeLayout swipeLayout = rootView.findViewById(R.id.swipelayout);
        // The left edge reveals cardview2 and the right edge reveals cardview1. The listener below
        // maps these edges to swipeType -1 and 1.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, rootView.findViewById(R.id.cardview2));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rootView.findViewById(R.id.cardview1));
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
                if (layout.getDragEdge() == SwipeLayout.DragEdge.Left)
                    swipeType = -1;
                if (layout.getDragEdge() == SwipeLayout.DragEdge.Right)
                    swipeType = 1;
            }

            @Override
            public void onClose(SwipeLayout layout) {
                super.onClose(layout);
                // A close from either edge resets the state to 0.
                swipeType = 0;
            }
        });

        //Setup the swipe ordering after the main stats card is created
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every global layout pass and re-applies the stored state without
                // animation. After recreation, this is how the state restored from the bundle
                // becomes visible.
                if (swipeType == -1)
                    swipeLayout.open(false, SwipeLayout.DragEdge.Left);
                else if (swipeType == 1)
                    swipeLayout.open(false, SwipeLayout.DragEdge.Right);
                else
                    swipeLayout.close(false);
            }
        });

        //Setup the swipe view for device stats
        final SwipeLayout deviceSwipeLayout = rootView.findViewById(R.id.swipelayout2);
        deviceSwipeLayout.addDrag(SwipeLayout.DragEdge.Left, rootView.findViewById(R.id.devicestats2));
        deviceSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, rootView.findViewById(R.id.devicestats1));
        deviceSwipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
                if (layout.getDragEdge() == SwipeLayout.DragEdge.Left)
                    if (deviceSwipeType != -1) {
                        deviceSwipeType = -1; //day visible
                        mwclose();
                    }
                if (layout.getDragEdge() == SwipeLayout.DragEdge.Right)
                    if (deviceSwipeType != 1) {
                        deviceSwipeType = 1; //week visible
                        dmclose();
                    }
            }

            @Override
            public void onClose(SwipeLayout layout) {
                super.onClose(layout);
                // Returning to the closed position closes the day and week adapters, and the guard
                // again skips the call if the state was already 0.
                if (deviceSwipeType != 0) {
                    deviceSwipeType = 0; //month visible
                    dwclose();
                }
            }
        });

        //Setup the swipe ordering after the device stats card is created
        deviceSwipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (deviceSwipeType == -1)
                    deviceSwipeLayout.open(false, SwipeLayout.DragEdge.Left);
                else if (deviceSwipeType == 1)
                    deviceSwipeLayout.open(false, SwipeLayout.DragEdge.Right);
                else
                    deviceSwipeLayout.close(false);
            }
        });

        //Setup the swipe view for app stats
        final SwipeLayout appSwipeLayout = rootView.findViewById(R.id.swipelayout3);
        appSwipeLayout.addDrag(SwipeLayout.DragEdge.Left, rootView.findViewById(R.id.apprank2));
        appSwipeLayout.addDrag(SwipeLayout.DragEdge.Right, rootView.findViewById(R.id.apprank1));
        appSwipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
                if (layout.getDragEdge() == SwipeLayout.DragEdge.Left)
                    if (appSwipeType != -1) {
                        appSwipeType = -1; //day visible
                        amwclose();
                    }
                if (layout.getDragEdge() == SwipeLayout.DragEdge.Right)
                    if (appSwipeType != 1) {
                        appSwipeType = 1; //week visible
                        admclose();
                    }
            }

            @Override
            public void onClose(SwipeLayout layout) {
                super.onClose(layout);
                if (appSwipeType != 0) {
                    appSwipeType = 0; //month visible
                    adwclose();
                }
            }
        });

        //Setup the swipe ordering after the app stats card is created
        appSwipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (appSwipeType == -1)
                    appSwipeLayout.open(false, SwipeLayout.DragEdge.Left);
                else if (appSwipeType == 1)
                    appSwipeLayout.open(false, SwipeLayout.DragEdge.Right);
                else
                    appSwipeLayout.close(false);
            }
        });

        /*Edit the download and upload text to show information in the right units*/
        monthDownloadedText = rootView.findViewById(R.id.downloaded);
        // The texts start from the restored totals, or from zero, which statsToString shows as 0
        // KB.
        monthDownloadedText.setText(statsToString(monthDownloaded));
        monthUploadedText = rootView.findViewById(R.id.uploaded);
        monthUploadedText.setText(statsToString(monthUploaded));
        weekDownloadedText = rootView.findViewById(R.id.downloaded1);
        weekDownloadedText.setText(statsToString(weekDownloaded));
        weekUploadedText = rootView.findViewById(R.id.uploaded1);
        weekUploadedText.setText(statsToString(weekUploaded));
        dayDownloadedText = rootView.findViewById(R.id.downloaded2);
        dayDownloadedText.setText(statsToString(dayDownloaded));
        dayUploadedText = rootView.findViewById(R.id.uploaded2);
        dayUploadedText.setText(statsToString(dayUploaded));

        //Compute the date ranges and start loading the stats for the ranks
        calendar = Calendar.getInstance();
        // Starts from the current time and moves to the last millisecond of today. That instant is
        // the shared end of all three ranges.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        enddate = (Calendar) calendar.clone();
        // The same calendar moved to the first day of the month at midnight gives the month start.
        // Only millisecond values are handed to the adapters, so later changes to calendar don't
        // affect them.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        startdate = (Calendar) calendar.clone();
        appStatsManager = new AppStatsManager(getActivity());
        // Runs on the thread pool rather than AsyncTask's serial executor. Progress updates reach
        // onProgressUpdate through the UI thread's queue, which runs only after this method
        // returns, so the adapters and views created below exist by then.
        appStatsManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The last argument is false for the three device adapters and true for the three app
        // adapters.
        monthDeviceRecycler = new RankingsRecycler(getActivity(), monthDevices, startdate.getTimeInMillis(), enddate.getTimeInMillis(), false);
        monthAppRecycler = new RankingsRecycler(getActivity(), monthApps, startdate.getTimeInMillis(), enddate.getTimeInMillis(), true);
        // Resets to the current time first, because calendar was moved back to the first of the
        // month above.
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The week range starts at Sunday midnight of the current week as the default calendar
        // counts it.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The week adapters get the Sunday start; the day adapters below get today's midnight. All
        // six share enddate.
        weekDeviceRecycler = new RankingsRecycler(getActivity(), weekDevices, calendar.getTimeInMillis(), enddate.getTimeInMillis(), false);
        weekAppRecycler = new RankingsRecycler(getActivity(), weekApps, calendar.getTimeInMillis(), enddate.getTimeInMillis(), true);
        // Resets again and truncates to today's midnight for the day range.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dayDeviceRecycler = new RankingsRecycler(getActivity(), dayDevices, calendar.getTimeInMillis(), enddate.getTimeInMillis(), false);
        dayAppRecycler = new RankingsRecycler(getActivity(), dayApps, calendar.getTimeInMillis(), enddate.getTimeInMillis(), true);
        // Must be set before the adapters are attached below, because RecyclerView's adapter
        // throws if stable ids are changed once it has observers.
        monthAppRecycler.setHasStableIds(true);
        monthDeviceRecycler.setHasStableIds(true);
        weekDeviceRecycler.setHasStableIds(true);
        dayDeviceRecycler.setHasStableIds(true);
        weekAppRecycler.setHasStableIds(true);
        dayAppRecycler.setHasStableIds(true);

        //Calculate percentages for progressbars
        double monthPercentage = ((double) monthUploaded / (double) (monthDownloaded + monthUploaded)) * 100.0;
        double weekPercentage = ((double) weekUploaded / (double) (weekDownloaded + weekUploaded)) * 100.0;
        double dayPercentage = ((double) dayUploaded / (double) (dayDownloaded + dayUploaded)) * 100.0;

        //Set percentages to progress bars
        monthProgressBar = rootView.findViewById(R.id.progressbar);
        // The bar shows the download share: 100 - 25.0 = 75. A NaN share casts to 0, so the bar is
        // empty.
        monthProgressBar.setProgress((int) (100 - monthPercentage));
        weekProgressBar = rootView.findViewById(R.id.progressbar1);
        weekProgressBar.setProgress((int) (100 - weekPercentage));
        dayProgressBar = rootView.findViewById(R.id.progressbar2);
        dayProgressBar.setProgress((int) (100 - dayPercentage));

        //Getting the swipview and adding listener to it
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        //Creating layout for month device recycler
        LinearLayoutManager manager = new LinearLayoutManager(getActivity()) {

            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        manager.setSmoothScrollbarEnabled(true);

        //Setting layout to month device recycler
        RecyclerView recyclerView = rootView.findViewById(R.id.devicerecycler);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(monthDeviceRecycler);
        // With nested scrolling off, this list doesn't pass its scrolling to nested-scrolling
        // parents. All six lists are set the same way.
        recyclerView.setNestedScrollingEnabled(false);

        //Creating layout for month app recycler
        recyclerView = rootView.findViewById(R.id.apprecycler);
        LinearLayoutManager manager1 = new LinearLayoutManager(getActivity()) {

            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        manager1.setSmoothScrollbarEnabled(true);
        manager1.setOrientation(LinearLayoutManager.VERTICAL);

        //Setting layout to month app recycler
        recyclerView.setLayoutManager(manager1);
        recyclerView.setAdapter(monthAppRecycler);
        recyclerView.setNestedScrollingEnabled(false);

        //Creating layout for week device recyler
        recyclerView = rootView.findViewById(R.id.devicerecycler1);
        LinearLayoutManager manager2 = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() { return true; }

        };
        manager2.setSmoothScrollbarEnabled(true);
        manager2.setOrientation(LinearLayoutManager.VERTICAL);

        //Setting layout to week device recycler
        recyclerView.setLayoutManager(manager2);
        recyclerView.setAdapter(weekDeviceRecycler);
        recyclerView.setNestedScrollingEnabled(false);

        //Creating layout for day device recycler
        recyclerView = rootView.findViewById(R.id.devicerecycler2);
        LinearLayoutManager manager3 = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() { return true;
            }
        };
        manager3.setSmoothScrollbarEnabled(true);
        manager3.setOrientation(LinearLayoutManager.VERTICAL);

        //Setting layout to day device recycler
        recyclerView.setLayoutManager(manager3);
        recyclerView.setAdapter(dayDeviceRecycler);
        recyclerView.setNestedScrollingEnabled(false);

        //Creating layout for week app recycler
        recyclerView = rootView.findViewById(R.id.apprecycler1);
        LinearLayoutManager manager4 = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        manager4.setSmoothScrollbarEnabled(true);
        manager4.setOrientation(LinearLayoutManager.VERTICAL);

        //Setting layout to week app recycler
        recyclerView.setLayoutManager(manager4);
        recyclerView.setAdapter(weekAppRecycler);
        recyclerView.setNestedScrollingEnabled(false);

        //Creating layout for day app recycler
        recyclerView = rootView.findViewById(R.id.apprecycler2);
        LinearLayoutManager manager5 = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        manager5.setSmoothScrollbarEnabled(true);
        manager5.setOrientation(LinearLayoutManager.VERTICAL);

        //Setting layout to day app recycler
        recyclerView.setLayoutManager(manager5);
        recyclerView.setAdapter(dayAppRecycler);
        recyclerView.setNestedScrollingEnabled(false);
        return rootView;
    }

    /**
     * Called when the device card opens to its left edge (day, per the listener's comment). It
     * closes the month and week adapters, the two ranges now hidden.
     */
    private void mwclose() {
        monthDeviceRecycler.close();
        weekDeviceRecycler.close();
    }

    /**
     * Called when the device card closes (month). It closes the day and week adapters.
     */
    private void dwclose() {
        dayDeviceRecycler.close();
        weekDeviceRecycler.close();
    }

    /**
     * Called when the device card opens to its right edge (week). It closes the month and day
     * adapters.
     */
    private void dmclose() {
        monthDeviceRecycler.close();
        dayDeviceRecycler.close();
    }

    /**
     * Called when the app card opens to its left edge (day). It closes the month and week app
     * adapters.
     */
    private void amwclose() {
        monthAppRecycler.close();
        weekAppRecycler.close();
    }

    /**
     * Called when the app card closes (month). It closes the day and week app adapters and asks
     * both to redraw.
     */
    private void adwclose() {
        dayAppRecycler.close();
        weekAppRecycler.close();
        dayAppRecycler.notifyDataSetChanged();
        weekAppRecycler.notifyDataSetChanged();
    }

    /**
     * Called when the app card opens to its right edge (week). It closes the month and day app
     * adapters and asks both to redraw.
     */
    private void admclose() {
        monthAppRecycler.close();
        dayAppRecycler.close();
        monthAppRecycler.notifyDataSetChanged();
        dayAppRecycler.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys must match the reads in onCreateView. putParcelableArrayList requires RouterInfo to
        // be Parcelable, and the Long totals are unboxed by putLong.
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("list", monthDevices);
        outState.putParcelableArrayList("alist", weekDevices);
        outState.putParcelableArrayList("blist", dayDevices);
        outState.putParcelableArrayList("list1", monthApps);
        outState.putParcelableArrayList("alist1", weekApps);
        outState.putParcelableArrayList("blist1", dayApps);
        outState.putLong("downloaded", monthDownloaded);
        outState.putLong("uploaded", monthUploaded);
        outState.putLong("downloaded1", weekDownloaded);
        outState.putLong("uploaded1", weekUploaded);
        outState.putLong("downloaded2", dayDownloaded);
        outState.putLong("uploaded2", dayUploaded);
        outState.putInt("swipetype1", swipeType);
        outState.putInt("swipetype2", deviceSwipeType);
        outState.putInt("swipetype3", appSwipeType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task that is still running is cancelled. cancel(true) may interrupt its thread,
        // and a cancelled AsyncTask calls onCancelled instead of onPostExecute.
        if (appStatsManager != null && appStatsManager.getStatus() == AsyncTask.Status.RUNNING)
            appStatsManager.cancel(true);
    }

    @Override
    public void onRefresh() {
        // A running task is cancelled, then a fresh task starts against the same lists and totals.
        if (appStatsManager != null && appStatsManager.getStatus() == AsyncTask.Status.RUNNING)
            appStatsManager.cancel(true);
        appStatsManager = new AppStatsManager(getActivity());
        appStatsManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The spinner is hidden at once; results arrive later through the new task's progress
        // updates.
        swipeRefreshLayout.setRefreshing(false);
    }

    /*Function converts bytes into string to show it in the right unit*/
    private String statsToString(Long bytes) {
        // Converts bytes using decimal units (1000-based): 1,500,000,000 gives 1.5 GB, 250,000,000
        // gives 250 MB, and 999 gives 0 KB.
        float floatValue;
        String unit;
        if (bytes >= 1000000000L) {
            floatValue = (float) bytes / 1E09F;
            unit = " GB";
        } else if (bytes >= 1000000L) {
            floatValue = (float) bytes / 1E06F;
            unit = " MB";
        } else {
            floatValue = (float) bytes / 1000.0F;
            unit = " KB";
        }
        String finalString;
        // Only MB or GB values below 100 keep one decimal; KB values and larger values are
        // truncated to whole numbers. Locale.US keeps the decimal separator a dot.
        if (!unit.equals(" KB") && floatValue < 100) {
            finalString = String.format(Locale.US, "%.1f", floatValue);
        } else
            finalString = Integer.toString((int) floatValue);
        finalString += unit;
        return finalString;
    }

    /**
     * A non-static inner task, so it reads and writes the fragment's fields directly; the
     * StaticFieldLeak lint warning for that is suppressed. A two-element publish means a target
     * list plus its new rows, while an empty publish only triggers a redraw.
     */
    @SuppressLint("StaticFieldLeak")
    private class AppStatsManager extends AsyncTask<String, ArrayList<RouterInfo>, String> {

        private Activity context;
        /**
         * Obtained only on Android M and later, and calculate uses it only on that branch.
         */
        private NetworkStatsManager networkStatsManager;

        AppStatsManager(Activity context) {
            this.context = context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // The task's own calendar, so onCreateView and a later task don't move it meanwhile.
            Calendar calendar = Calendar.getInstance();
            // Stages run in order: device ranks for month, week and day, then totals for month,
            // week and day, then app ranks. Each stage publishes, so every card fills in as soon
            // as its data is ready.
            ArrayList<RouterInfo> deviceRankingInfos;
            //Month device ranks
            deviceRankingInfos = database.getstats(startdate.getTime(), enddate.getTime());
            // The list is refilled in place because the adapters hold this same list object, and
            // on the UI thread (onProgressUpdate), where they read it.
            publishProgress(monthDevices, deviceRankingInfos);
            //Week device ranks
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            deviceRankingInfos = database.getstats(calendar.getTime(), enddate.getTime());
            publishProgress(weekDevices, deviceRankingInfos);
            //Day device ranks
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            deviceRankingInfos = database.getstats(calendar.getTime(), enddate.getTime());
            publishProgress(dayDevices, deviceRankingInfos);
            // An empty publish only redraws; every card is redrawn after each stage.
            publishProgress();
            //Get download and upload for month
            monthDownloaded = database.devicedownloaded(startdate.getTime(), enddate.getTime());
            monthUploaded = database.deviceuploaded(startdate.getTime(), enddate.getTime());
            publishProgress();
            //Get download and upload for week
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            weekDownloaded = database.devicedownloaded(calendar.getTime(), enddate.getTime());
            weekUploaded = database.deviceuploaded(calendar.getTime(), enddate.getTime());
            publishProgress();
            //Get download and upload for day
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dayDownloaded = database.devicedownloaded(calendar.getTime(), enddate.getTime());
            dayUploaded = database.deviceuploaded(calendar.getTime(), enddate.getTime());
            publishProgress();
            //Calculating month app ranks
            calculate(startdate, enddate, monthApps);
            publishProgress();
            //Calculating week app ranks
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calculate(calendar, enddate, weekApps);
            publishProgress();
            //Calculating day app ranks
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calculate(calendar, enddate, dayApps);
            publishProgress();
            // The task returns null, and onPostExecute doesn't use the result.
            return null;
        }

        /**
         * Builds rows of download and upload bytes per app for the range from fromtime to totime,
         * sorts them and publishes the top three with the target list. With fewer than three rows
         * all are kept, and with none the card's list is emptied. The new rows are copied into a
         * fresh list, so the target itself is changed only on the UI thread.
         */
        private void calculate(Calendar fromtime, Calendar totime, ArrayList<RouterInfo> routerInfoArrayList) {
            //Get installed application from PackageManager
            PackageManager packageManager = context.getPackageManager();
            ArrayList<RouterInfo> apps = new ArrayList<>();
            // Installed apps supply the labels and package names, matched by uid.
            List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            //If android < Marshmallow then fetch application details from Database
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ArrayList<ApplicationRankingInfo> applicationRankingInfos;
                applicationRankingInfos = database.getappstats(fromtime.getTime(), totime.getTime());
                String name;
                // Each installed app whose uid equals a stats row's uid yields one row carrying
                // that stats row's totals. The uid is stored through setSeconds.
                for (ApplicationInfo app : applicationInfos)
                    for (ApplicationRankingInfo i : applicationRankingInfos)
                        if (i.getUid() == app.uid) {
                            name = packageManager.getApplicationLabel(app).toString();
                            RouterInfo appInfo = new RouterInfo(app.packageName, name, i.getDownloaded(), i.getUploaded(), 10, 1);
                            appInfo.setSeconds(app.uid);
                            apps.add(appInfo);
                        }
                //Sorting the apps from highest data usage to least
                // Larger download plus upload totals sort first.
                Collections.sort(apps, new Comparator<RouterInfo>() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    public int compare(RouterInfo a, RouterInfo b) {
                        long bTotal = b.getDownloaded() + b.getUploaded();
                        long aTotal = a.getDownloaded() + a.getUploaded();
                        // Sorts in descending order of download plus upload. For example, a = 300
                        // + 200 = 500 and b = 150 + 50 = 200 gives bTotal < aTotal, so the result
                        // is -1 and a sorts first. Comparing with < and == instead of subtracting
                        // keeps the result exact for any long totals.
                        return bTotal < aTotal ? -1 : (bTotal == aTotal) ? 0 : 1;
                    }
                });
                //Picking first 3 apps from the already sorted apps list
                publishProgress(routerInfoArrayList, new ArrayList<>(apps.subList(0, Math.min(3, apps.size()))));
            }
            //If android >= Marshmallow then fetch application data usage from NetworkStatManager sytem
            else {
                NetworkStats.Bucket bucket = null;
                NetworkStats networkStats = null;
                // Requests summary buckets of Wi-Fi traffic between the two instants.
                try {
                    //Getting the network data usage summary from specified time
                    networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, "", fromtime.getTimeInMillis(), totime.getTimeInMillis());
                } catch (RemoteException e) {
                    // On either exception the method returns without publishing, so the target
                    // list keeps its previous rows.
                    e.printStackTrace();
                    return;
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                    return;
                }
                // A single Bucket object is reused, and getNextBucket overwrites it on every pass.
                bucket = new NetworkStats.Bucket();
                String appName, packageName;
                RouterInfo info;
                int uid, i;
                boolean found;
                // Summary buckets can repeat a uid, split by other fields such as state, so
                // buckets with the same uid are summed into one row.
                while (networkStats.hasNextBucket()) {
                    networkStats.getNextBucket(bucket);
                    info = null;
                    // Scans the rows built so far, matching on the uid stored with setSeconds; if
                    // several match, the last one wins.
                    for (RouterInfo app : apps)
                        if (app.getSeconds() == bucket.getUid())
                            info = app;
                    //If already an app exists with the uid of this bucket then add data usage to the already existing object
                    if (info != null) {
                        info.setDownloaded(info.getDownloaded() + bucket.getRxBytes());
                        info.setUploaded(info.getUploaded() + bucket.getTxBytes());
                    }
                    //Else create a new app object of this bucket
                    else {
                        // For a new uid, looks up an installed app. If none matches, the row keeps
                        // the placeholder name, an empty package name and uid 0.
                        found = false;
                        appName = "Name Not Found";
                        packageName = "";
                        uid = 0;
                        // found ends the loop at the first installed app with this uid.
                        for (i = 0; i < applicationInfos.size() && found == false; i++) {
                            ApplicationInfo applicationInfo = applicationInfos.get(i);
                            if (applicationInfo.uid == bucket.getUid()) {
                                appName = packageManager.getApplicationLabel(applicationInfo).toString();
                                packageName = applicationInfo.packageName;
                                uid = applicationInfo.uid;
                                found = true;
                            }
                        }
                        info = new RouterInfo(packageName, appName, bucket.getRxBytes(), bucket.getTxBytes(),
                                10, 1);
                        info.setSeconds(uid);
                        apps.add(info);
                    }
                }
                //Closing network stats object
                networkStats.close();
                //Sorting the apps from highest data usage to least
                Collections.sort(apps, new Comparator<RouterInfo>() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    public int compare(RouterInfo a, RouterInfo b) {
                        long bTotal = b.getDownloaded() + b.getUploaded();
                        long aTotal = a.getDownloaded() + a.getUploaded();
                        // Uses the same descending-total order as the branch above.
                        return bTotal < aTotal ? -1 : (bTotal == aTotal) ? 0 : 1;
                    }
                });
                //Picking first 3 apps from the already sorted apps list
                publishProgress(routerInfoArrayList, new ArrayList<>(apps.subList(0, Math.min(3, apps.size()))));
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<RouterInfo>... values) {
            // Runs on the UI thread. A published list and its new rows: the list is refilled.
            // Then every card is redrawn, whichever stage was just published.
            super.onProgressUpdate(values);
            // Any other argument count, such as the empty publishes, skips the refill and only
            // redraws.
            if (values.length == 2) {
                values[0].clear();
                values[0].addAll(values[1]);
            }
            //Update everything on UI
            monthDeviceRecycler.notifyDataSetChanged();
            weekDeviceRecycler.notifyDataSetChanged();
            dayDeviceRecycler.notifyDataSetChanged();
            monthAppRecycler.notifyDataSetChanged();
            weekAppRecycler.notifyDataSetChanged();
            dayAppRecycler.notifyDataSetChanged();
            monthDownloadedText.setText(statsToString(monthDownloaded));
            monthUploadedText.setText(statsToString(monthUploaded));
            weekDownloadedText.setText(statsToString(weekDownloaded));
            weekUploadedText.setText(statsToString(weekUploaded));
            dayDownloadedText.setText(statsToString(dayDownloaded));
            dayUploadedText.setText(statsToString(dayUploaded));
            // Uses the same upload-share arithmetic as onCreateView. Until the totals stage has
            // run, zero totals give NaN and the bars show 0.
            double monthPercentage = (double) monthUploaded / (double) (monthDownloaded + monthUploaded) * 100.0;
            double weekPercentage = (double) weekUploaded / (double) (weekDownloaded + weekUploaded) * 100.0;
            double dayPercentage = (double) dayUploaded / (double) (dayDownloaded + dayUploaded) * 100.0;
            monthProgressBar.setProgress((int) (100 - monthPercentage));
            weekProgressBar.setProgress((int) (100 - weekPercentage));
            dayProgressBar.setProgress((int) (100 - dayPercentage));
        }

        @Override
        protected void onPostExecute(String s) {
            // Redraws the app lists once more after the last stage has finished.
            super.onPostExecute(s);
            //Update app on UI
            monthAppRecycler.notifyDataSetChanged();
            weekAppRecycler.notifyDataSetChanged();
            dayAppRecycler.notifyDataSetChanged();
        }
    }
}
