/*
 * Lists each installed app's network traffic (bytes received and sent) for a chosen date range,
 * sorted by total traffic, with a search filter over the rows. onCreateView sets up the view,
 * restores or initialises the row list, the range and the scan index, then starts an
 * AppStatsManage task in mode "1", which walks the installed apps from currentapp and appends one
 * ApplicationsInfo per app. Picking a new start or end date cancels a running task and starts a
 * new one in mode "2", which recomputes the totals of rows already in the list. On API 23 and up
 * the numbers come from NetworkStatsManager for Wi-Fi only; below that they come from Database.
 * While it runs, the task re-sorts the list in descending order and pushes updates to the adapter
 * at most about once per second, and onPostExecute swaps the loading layout for the date options.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AppsFragment extends Fragment implements Serializable{
    /**
     * Rows shown by the adapter; the background task adds to it and sorts it on its worker thread,
     * and it is saved under the key "list" across recreation.
     */
    private ArrayList<ApplicationsInfo> list;
    private RecyclerView recyclerView;
    private ApplicationsRecycler recycler;
    /**
     * Largest downloaded plus uploaded total seen so far; handed to the adapter through
     * setMaxProgress and reset to 0 at the start of each mode "2" pass.
     */
    private Long maxprogress;
    /**
     * Latest search text; onProgressUpdate reapplies it after every list change so the filter
     * survives refreshes.
     */
    private String query = "";
    private RelativeLayout optionsLayout;
    private RelativeLayout loadingLayout;
    /**
     * Index into the installed-app list where the mode "1" loop continues; it is a field and is
     * saved, so a new task resumes at this index instead of restarting from 0.
     */
    private int currentapp;
    /**
     * The current background task; each date change replaces it, and onDestroy cancels it.
     */
    private AppStatsManage statsManage;
    private ProgressBar progressBar;
    /**
     * Start of the range, kept at 00:00:00.000 of its day.
     */
    private Calendar stardate;
    /**
     * End of the range, kept at 23:59:59.999 of its day, so the last day is fully included.
     */
    private Calendar enddate;


    /**
     * Builds the list screen, wires both date pickers and starts the first mode "1" scan; it also
     * runs after recreation, using the values saved by onSaveInstanceState.
     */
    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.applicationlayout, container, false);
        recyclerView = layout.findViewById(R.id.recyclerview);
        optionsLayout =  layout.findViewById(R.id.options);
        loadingLayout =  layout.findViewById(R.id.loading);
        progressBar = layout.findViewById(R.id.loadingprogress);
        // Anonymous LinearLayoutManager that turns on predictive item animations for the list.
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        // First start: empty list, scan from index 0, and a range from the first day of the
        // current month to the end of today. Opened on day 14 at 10:30, end becomes day 14
        // 23:59:59.999 and start day 1 00:00:00.000.
        if (savedInstanceState == null){
            list = new ArrayList<>();
            currentapp = 0;
            maxprogress = 0L;
            Calendar calander = Calendar.getInstance();
            calander.setTimeInMillis(System.currentTimeMillis());
            calander.set(Calendar.HOUR_OF_DAY, 23);
            calander.set(Calendar.MINUTE, 59);
            calander.set(Calendar.SECOND, 59);
            calander.set(Calendar.MILLISECOND, 999);
            // Cloned before the month start is written into the same calendar, so enddate keeps
            // the end-of-today values.
            enddate = (Calendar)calander.clone();
            calander.set(Calendar.DAY_OF_MONTH, 1);
            calander.set(Calendar.HOUR_OF_DAY, 0);
            calander.set(Calendar.MINUTE, 0);
            calander.set(Calendar.SECOND, 0);
            calander.set(Calendar.MILLISECOND, 0);
            stardate = (Calendar) calander.clone();
        }
        else {
            // Restores state using the same keys that onSaveInstanceState writes.
            list = savedInstanceState.getParcelableArrayList("list");
            currentapp = savedInstanceState.getInt("currapp");
            maxprogress = savedInstanceState.getLong("maxprogress");
            stardate = (Calendar)savedInstanceState.getSerializable("startdate");
            enddate = (Calendar) savedInstanceState.getSerializable("enddate");
        }
        ((LinearLayoutManager) manager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) manager).setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(manager);
        final PackageManager packageManager = getActivity().getPackageManager();
        final Database database = new Database(getActivity());
        // The adapter receives the range as epoch milliseconds and is updated through setStarttime
        // and setEndtime when the dates change.
        recycler = new ApplicationsRecycler(list, getActivity(), packageManager, maxprogress, stardate.getTimeInMillis(), enddate.getTimeInMillis());
        recycler.setHasStableIds(true);
        statsManage = new AppStatsManage(packageManager, database);
        // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so this task does
        // not queue behind other AsyncTasks; after recreation it continues from the saved
        // currentapp.
        statsManage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1");
        recyclerView.setAdapter(recycler);
        final TextView fromview = layout.findViewById(R.id.fromdate);
        fromview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog dialog;
                // AlertDialog.Builder.setView(int) needs API 21, so older builds use a plain
                // Dialog with the same layout.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    dialog =  new AlertDialog.Builder(getActivity()).setTitle("From").setView(R.layout.datepicker).create();
                }
                else {
                    dialog = new Dialog(getContext());
                    dialog.setTitle("Pick Date");
                    dialog.setContentView(R.layout.datepicker);
                }
                // The dialog's layout exists only after show(), so the DatePicker lookup has to
                // come after this call.
                dialog.show();
                DatePicker datepicker = dialog.findViewById(R.id.datepicker);
                // The start may not be later than the current end.
                datepicker.setMaxDate(enddate.getTimeInMillis());
                // Starts the picker on the current start date; the listener runs on every change
                // and applies it right away.
                datepicker.init(stardate.get(Calendar.YEAR), stardate.get(Calendar.MONTH), stardate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
                        // New start at 00:00:00.000 of the picked day; i1 is the month, zero-based
                        // as Calendar expects.
                        stardate = Calendar.getInstance();
                        stardate.set(i, i1, i2);
                        stardate.set(Calendar.HOUR_OF_DAY, 0);
                        stardate.set(Calendar.MINUTE, 0);
                        stardate.set(Calendar.SECOND, 0);
                        stardate.set(Calendar.MILLISECOND, 0);
                        recycler.setStarttime(stardate.getTimeInMillis());
                        SimpleDateFormat formatdate = new SimpleDateFormat("EEE MMM dd yyyy");
                        fromview.setText("From: " + formatdate.format(stardate.getTime()));
                        // Stops a running task before it is replaced; the loops check isCancelled
                        // and exit at the next row.
                        if (statsManage.getStatus() == AsyncTask.Status.RUNNING)
                            statsManage.cancel(true);
                        // Mode "2" recomputes totals for rows already listed instead of scanning
                        // the installed apps again.
                        statsManage = new AppStatsManage(packageManager, database);
                        statsManage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "2");
                        // On API 21 and up the AlertDialog closes after a pick through the back
                        // action; the older Dialog stays open.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            dialog.onBackPressed();
                    }
                });
            }
        });
        final TextView toview = layout.findViewById(R.id.todate);
        toview.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                Dialog dialog;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    dialog =  new AlertDialog.Builder(getActivity()).setTitle("To").setView(R.layout.datepicker).create();
                }
                else {
                    dialog = new Dialog(getContext());
                    dialog.setTitle("Pick Date");
                    dialog.setContentView(R.layout.datepicker);
                }
                dialog.show();
                DatePicker datepicker = dialog.findViewById(R.id.datepicker);
                // The end may not be later than now.
                datepicker.setMaxDate(System.currentTimeMillis());
                datepicker.init(enddate.get(Calendar.YEAR), enddate.get(Calendar.MONTH), enddate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
                        // New end at 23:59:59.999 of the picked day.
                        enddate = Calendar.getInstance();
                        enddate.set(i, i1, i2);
                        enddate.set(Calendar.HOUR_OF_DAY, 23);
                        enddate.set(Calendar.MINUTE, 59);
                        enddate.set(Calendar.SECOND, 59);
                        enddate.set(Calendar.MILLISECOND, 999);
                        SimpleDateFormat formatdate = new SimpleDateFormat("EEE MMM dd yyyy");
                        // If the new end is before the start, the start moves to the same picked
                        // day at midnight, leaving a one-day range. Start day 20, end picked as
                        // day 10: start becomes day 10 00:00, so the range is day 10 only.
                        if (stardate.getTimeInMillis() > enddate.getTimeInMillis()){
                            stardate = Calendar.getInstance();
                            stardate.set(i, i1, i2);
                            stardate.set(Calendar.HOUR_OF_DAY, 0);
                            stardate.set(Calendar.MINUTE, 0);
                            stardate.set(Calendar.SECOND, 0);
                            stardate.set(Calendar.MILLISECOND, 0);
                            fromview.setText("From: " + formatdate.format(stardate.getTime()));
                        }
                        // Both bounds go to the adapter because the block above may have moved the
                        // start.
                        recycler.setStarttime(stardate.getTimeInMillis());
                        recycler.setEndtime(enddate.getTimeInMillis());
                        toview.setText("To: " + formatdate.format(enddate.getTime()));
                        if (statsManage.getStatus() == AsyncTask.Status.RUNNING)
                            statsManage.cancel(true);
                        // Restarts the refresh for the new range, cancelling the running task
                        // first as the start picker does.
                        statsManage = new AppStatsManage(packageManager, database);
                        statsManage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "2");
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            dialog.onBackPressed();
                    }
                });
            }
        });
        // Initial labels, from either the defaults or the restored dates.
        SimpleDateFormat formatdate = new SimpleDateFormat("EEE MMM dd yyyy");
        fromview.setText("From: " + formatdate.format(stardate.getTime()));
        toview.setText("To: " +formatdate.format(enddate.getTime()));
        return layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must already contain action_search with a SearchView as its action view, or
        // this lookup fails.
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Lets the search field widen to all the space the bar offers instead of its default width
        // cap.
        search.setMaxWidth(Integer.MAX_VALUE);
        search.setQueryHint("Search");
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Stored so later progress updates refilter with the same text.
                query = s;
                // Filters as the user types; returning false leaves default handling in place.
                recycler.getFilter().filter(s);
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the reads in onCreateView.
        outState.putParcelableArrayList("list", list);
        outState.putInt("currapp", currentapp);
        outState.putLong("maxprogress", maxprogress);
        outState.putSerializable("startdate", stardate);
        outState.putSerializable("enddate", enddate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the task to stop; its loops end at the next isCancelled check.
        statsManage.cancel(true);
    }

    /**
     * Background worker that fills or refreshes the rows. The first argument picks the mode: "1"
     * appends new rows, any other value recomputes existing ones. It writes the fragment's list,
     * maxprogress and currentapp from its worker thread and shows the results through
     * onProgressUpdate.
     */
    @SuppressLint("StaticFieldLeak")
    private class AppStatsManage extends AsyncTask<String, String, String>{
        private Database database;
        private NetworkStatsManager networkStatsManager;
        private PackageManager manager;

        AppStatsManage(PackageManager manager, Database database){
            this.manager = manager;
            this.database = database;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Mode "1": one row per installed app, starting at currentapp.
            if (strings[0].equals("1")) {
                List<ApplicationInfo> installedapplications = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // NetworkStatsManager exists from API 23; getusage depends on this field being
                    // set first.
                    networkStatsManager = (NetworkStatsManager)getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                    Long currenttime = System.currentTimeMillis();
                    // Stops at the end of the app list or on cancellation; currentapp keeps its
                    // value, so a later mode "1" run continues from there.
                    while(currentapp < installedapplications.size() && !isCancelled()){
                        ApplicationInfo appinfo = installedapplications.get(currentapp);
                        // Totals for the whole selected range.
                        Entry entry = getusage(appinfo.uid, stardate.getTimeInMillis(), enddate.getTimeInMillis());
                        if (entry.downloaded + entry.uploaded > maxprogress)
                            maxprogress = entry.downloaded + entry.uploaded;
                        ApplicationsInfo info = new ApplicationsInfo(manager.getApplicationLabel(appinfo).toString(),
                                entry.downloaded, entry.uploaded, appinfo.packageName, appinfo.uid, stardate.getTimeInMillis(), enddate.getTimeInMillis());
                        list.add(info);
                        recycler.setMaxProgress(maxprogress);
                        // Throttles the sort and UI update to once per second or less.
                        if ((System.currentTimeMillis() - currenttime) >= 1000){
                            Collections.sort(list, new Comparator<ApplicationsInfo>() {
                                @Override
                                public int compare(ApplicationsInfo info, ApplicationsInfo t1) {
                                    // Arguments are compared in reverse order, so rows sort by
                                    // downloaded plus uploaded, largest first.
                                    return Long.valueOf(t1.getDownloaded() + t1.getUploaded()).compareTo(info.getDownloaded()+ info.getUploaded());
                                }
                            });
                            double x = (double) list.size();
                            double y = (double) installedapplications.size();
                            // Percentage of apps scanned: 50 rows out of 200 apps gives "25.0".
                            String progress = String.valueOf((x / y) * 100.0);
                            // The update is skipped unless getSemaphore returns true; the timer
                            // still resets, so the next chance comes a second later.
                            if (recycler.getSemaphore())
                                publishProgress(progress);
                            currenttime = System.currentTimeMillis();
                        }
                        currentapp += 1;
                    }
                }
                else {
                    Long currenttime = System.currentTimeMillis();
                    while(currentapp < installedapplications.size() && !isCancelled()){
                        ApplicationInfo appinfo = installedapplications.get(currentapp);
                            // Below API 23 the totals come from Database queries for the uid over
                            // the same start and end Date range.
                            Entry entry = new Entry(database.getapplicationdownloaded(appinfo.uid, stardate.getTime(), enddate.getTime()), database.getapplicationuploaded(appinfo.uid, stardate.getTime(), enddate.getTime()));
                        if (entry.downloaded + entry.uploaded > maxprogress)
                            maxprogress = entry.downloaded + entry.uploaded;
                        ApplicationsInfo info = new ApplicationsInfo(manager.getApplicationLabel(appinfo).toString(), entry.downloaded, entry.uploaded, appinfo.packageName, appinfo.uid, stardate.getTimeInMillis(), enddate.getTimeInMillis());
                        list.add(info);
                        recycler.setMaxProgress(maxprogress);
                            if ((System.currentTimeMillis() - currenttime) >= 1000){
                                Collections.sort(list, new Comparator<ApplicationsInfo>() {
                                    @Override
                                    public int compare(ApplicationsInfo info, ApplicationsInfo t1) {
                                        return Long.valueOf(t1.getDownloaded() + t1.getUploaded()).compareTo(info.getDownloaded()+ info.getUploaded());
                                    }
                                });
                                double x = (double) list.size();
                                double y = (double) installedapplications.size();
                                String progress = String.valueOf((x / y) * 100.0);
                                if (recycler.getSemaphore())
                                    publishProgress(progress);
                                currenttime = System.currentTimeMillis();
                            }
                        currentapp += 1;
                    }
                }
            }
            else{
                // Mode "2": refreshes every existing row for the new range instead of listing apps
                // again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    networkStatsManager = (NetworkStatsManager)getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
                    // Reset so the maximum reflects only the new range.
                    maxprogress = 0L;
                    Long currenttime = System.currentTimeMillis();
                    for (int i = 0; i < list.size() && !isCancelled(); ++i){
                        Entry entry = getusage(list.get(i).getUid(), stardate.getTimeInMillis(), enddate.getTimeInMillis());
                        if (entry.downloaded + entry.uploaded > maxprogress)
                            maxprogress = entry.downloaded + entry.uploaded;
                        list.get(i).setDownloaded(entry.downloaded);
                        list.get(i).setUploaded(entry.uploaded);
                        // The P values get the same numbers as the current totals.
                        list.get(i).setPdownloaded(entry.downloaded);
                        list.get(i).setPuploaded(entry.uploaded);
                        // Only rows whose getShown returns true get a per-day breakdown, rebuilt
                        // from empty.
                        if (list.get(i).getShown()){
                            list.get(i).clearEntries();
                            // one entry per day of the selected range
                            for (Long date = stardate.getTimeInMillis(); date <= enddate.getTimeInMillis() - DateUtils.DAY_IN_MILLIS + 1; date += DateUtils.DAY_IN_MILLIS){
                                // The loop bound end minus one day plus 1 ms is midnight of the
                                // last day. Start day 1 00:00, end day 3 23:59:59.999 gives days
                                // 1, 2 and 3, each queried over [date, date plus one day).
                                Entry daysdata = getusage(list.get(i).getUid(), date, date + DateUtils.DAY_IN_MILLIS);
                                list.get(i).addEntry(daysdata.downloaded, daysdata.uploaded);
                            }
                        }
                        recycler.setMaxProgress(maxprogress);
                        if ((System.currentTimeMillis() - currenttime) >= 1000){
                            Collections.sort(list, new Comparator<ApplicationsInfo>() {
                                @Override
                                public int compare(ApplicationsInfo info, ApplicationsInfo t1) {
                                    return Long.valueOf(t1.getDownloaded() + t1.getUploaded()).compareTo(info.getDownloaded()+ info.getUploaded());
                                }
                            });
                            // No value is passed, so onProgressUpdate refreshes the list but
                            // leaves the progress bar alone.
                            if (recycler.getSemaphore())
                                publishProgress();
                            currenttime = System.currentTimeMillis();
                        }
                    }
                }
                else {
                    maxprogress = 0L;
                    Long currenttime = System.currentTimeMillis();
                    for (int i = 0; i < list.size() && !isCancelled(); ++i){
                        Entry entry = new Entry(database.getapplicationdownloaded(list.get(i).getUid(), stardate.getTime(), enddate.getTime()), database.getapplicationuploaded(list.get(i).getUid(), stardate.getTime(), enddate.getTime()));
                        if (entry.downloaded + entry.uploaded > maxprogress)
                            maxprogress = entry.downloaded + entry.uploaded;
                        list.get(i).setDownloaded(entry.downloaded);
                        list.get(i).setUploaded(entry.uploaded);
                        list.get(i).setPdownloaded(entry.downloaded);
                        list.get(i).setPuploaded(entry.uploaded);
                        if (list.get(i).getShown()){
                            list.get(i).clearEntries();
                            // Per-day values below API 23 come from Database queries keyed by a
                            // single Date for each day.
                            for (Long date = stardate.getTimeInMillis(); date <= enddate.getTimeInMillis() - DateUtils.DAY_IN_MILLIS + 1; date += DateUtils.DAY_IN_MILLIS){
                                list.get(i).addEntry(database.getapplicationdownloaded(list.get(i).getUid(), new Date(date)), database.getapplicationuploaded(list.get(i).getUid(), new Date(date)));
                            }
                        }
                        recycler.setMaxProgress(maxprogress);
                        if ((System.currentTimeMillis() - currenttime) >= 1000){
                            Collections.sort(list, new Comparator<ApplicationsInfo>() {
                                @Override
                                public int compare(ApplicationsInfo info, ApplicationsInfo t1) {
                                    return Long.valueOf(t1.getDownloaded() + t1.getUploaded()).compareTo(info.getDownloaded()+ info.getUploaded());
                                }
                            });
                            if (recycler.getSemaphore())
                                publishProgress();
                            currenttime = System.currentTimeMillis();
                        }
                    }
                }
            }
            // wait until the adapter is free before the final update
            while (!recycler.getSemaphore()){
            }
            // A last sort, because the final rows may have arrived after the most recent
            // one-second sort.
            Collections.sort(list, new Comparator<ApplicationsInfo>() {
                @Override
                public int compare(ApplicationsInfo info, ApplicationsInfo t1) {
                    return Long.valueOf(t1.getDownloaded() + t1.getUploaded()).compareTo(info.getDownloaded()+ info.getUploaded());
                }
            });
            // Final refresh after the wait loop above, with no progress value.
            publishProgress();
            // The result is unused; onPostExecute only passes it on to super.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            optionsLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            // Places the list directly below the now visible options layout.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.options);
            recyclerView.setLayoutParams(params);
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0){
                // The percentage string is parsed and truncated: "37.5" sets the bar to 37.
                progressBar.setProgress((int) Float.parseFloat(values[0]));
            }
            // A non-empty query reapplies the filter to the new data; otherwise the whole list is
            // redrawn.
            if (!query.equals("") && query.length() > 0)
                recycler.getFilter().filter(query);
            else
                recycler.notifyDataSetChanged();
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        Entry getusage(int uid, Long startdate, Long enddate){
            // The empty string is passed as the subscriber id.
            NetworkStats networkStat = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI,"", startdate, enddate, uid);
            Long received = 0l;
            Long transmitted = 0l;
            // One Bucket is reused; each getNextBucket call overwrites its fields before they are
            // added up.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStat.hasNextBucket())
            {
                networkStat.getNextBucket(bucket);
                transmitted+=bucket.getTxBytes();
                received+=bucket.getRxBytes();
            }
            // Closes the query result once every bucket has been read.
            networkStat.close();
            return new Entry(received, transmitted);
        }

        /**
         * Pair of byte counts, downloaded and uploaded, returned by getusage and built from
         * Database values below API 23.
         */
        private class Entry{
            Long downloaded;
            Long uploaded;
            Entry(Long downloaded, Long uploaded){
                this.downloaded = downloaded;
                this.uploaded = uploaded;
            }
        }
    }
}
