/*
 * Pings a user-editable list of hosts and shows each host's latest latency. A background AsyncTask
 * loads the hosts from Database, then loops, pinging every host and writing the result into its
 * PingInfo, and sorts the list once counter reaches interval. A main-thread Handler adds one to
 * counter each second and redraws the list. The add-host dialog writes to both the database and
 * the shared list, and structural changes to the list take the list's lock. The sort interval and
 * the sort direction are kept in SharedPreferences under "pinterval" and "pascending".
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PingFragment extends Fragment implements Serializable {
    private PingRecycler recycler;
    /**
     * Shared between the UI thread and PingManager; both the adapter and the loop read the same
     * PingInfo objects.
     */
    private ArrayList<PingInfo> list;
    private boolean destroyed=false;
    private PingManager pingmanager;
    private Database database;
    private SharedPreferences preferences;
    /**
     * interval is the number of seconds between sorts; counter is raised by the UI handler and
     * read and reset by the background loop.
     */
    private int interval,counter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.pinglayout,container,false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        database=new Database(getActivity());
        // The restored list is shown first, but doInBackground clears it and reloads the hosts
        // from the database as soon as the task starts.
        if(savedInstanceState!=null) {
            list=savedInstanceState.getParcelableArrayList("list");
        }
        else {
            list=new ArrayList<>();
        }
        recycler=new PingRecycler(getActivity(),list);
        final RecyclerView recyclerView=view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        recyclerView.setNestedScrollingEnabled(false);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recycler.setHasStableIds(true);
        recyclerView.setAdapter(recycler);

        pingmanager=new PingManager();
        // Runs on the thread pool because doInBackground loops until destruction; on the default
        // serial executor it would hold up every other AsyncTask in the process.
        pingmanager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Ticks once a second until the fragment is destroyed. counter counts the seconds since
        // the last sort, and each tick redraws the latest latencies.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                counter++;
                recycler.notifyDataSetChanged();
                if (!destroyed)
                    handler.postDelayed(this, 1000);
            }
        }, 1000);

        Button button=view.findViewById(R.id.addhost);
        button.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                Dialog dialog;

                // AlertDialog.Builder.setView with a layout id needs API 21, so older devices get
                // a plain Dialog with the same layout.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setTitle("Add Host")
                            .setView(R.layout.renamedevice)
                            ;
                    dialog=builder.create();
                }
                else{
                    dialog=new Dialog(getActivity());
                    dialog.setTitle("Add Host");
                    dialog.setContentView(R.layout.renamedevice);
                }

                // Shown before the lookups because an AlertDialog builds its content view when it
                // is shown, and findViewById would return null before that.
                dialog.show();
                final EditText newname=dialog.findViewById(R.id.newname);
                newname.setHint("Enter Host Or IPaddress");
                Button save=dialog.findViewById(R.id.savename);
                save.setText("Add Host");
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = newname.getText().toString();
                        if(name.isEmpty()) {
                            Toast.makeText(getContext(), "Please Enter A Name", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The database insert happens before the duplicate check, so only the
                        // in-memory list is guarded against repeats.
                        database.insertpinghost(name);
                        synchronized (list) {
                        // contains relies on PingInfo's equals, and the lock keeps the add from
                        // changing the list while a reload or sort holds it.
                        if(!list.contains(new PingInfo(name)))
                        list.add(new PingInfo(name));
                        }
                        recycler.notifyDataSetChanged();
                        // Closes the dialog after the host is added.
                        dialog.onBackPressed();
                    }
                });
            }
        });

        // Defaults to one second, so without a saved value the list is re-sorted after every pass.
        interval=Integer.parseInt(preferences.getString("pinterval","1"));
        counter=0;
        final EditText text=view.findViewById(R.id.seconds);
        text.setText(preferences.getString("pinterval","1"));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String seconds=text.getText().toString();
                // An emptied field keeps the previous interval instead of saving an empty
                // preference.
                if(seconds.isEmpty())
                    return;
                interval=Integer.parseInt(seconds);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pinterval",seconds);
                // Restarts the count so the first sort under the new interval comes a full
                // interval later.
                counter=0;
                editor.apply();
            }
        });

        final TextView sortView=view.findViewById(R.id.sort);
        sortView.setText(preferences.getBoolean("pascending",true)?"Ascending":"Descending");
        // Flips the saved direction; the comparator reads it at each comparison, so the change
        // takes effect at the next sort.
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("pascending",!preferences.getBoolean("pascending",true));
                editor.apply();
                sortView.setText(preferences.getBoolean("pascending",true)?"Ascending":"Descending");
            }
        });
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed=true;
        if(pingmanager!=null)
            pingmanager.cancel(true);
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("list",list);
    }

    @SuppressLint("StaticFieldLeak")
    private class PingManager extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... strings) {
            // Clearing and refilling under the lock keeps an add from the dialog from landing
            // between the two steps.
            synchronized (list) {
                list.clear();
                list.addAll(database.getpinginfo());
            }
            // Posts one UI refresh so the loaded hosts appear before the first, possibly slow,
            // round of pings.
            publishProgress();
            while(!destroyed&&!isCancelled()) {
                // RuntimeExceptions are swallowed so the loop survives. One example is an
                // IndexOutOfBoundsException from get when the UI thread deletes a host during a
                // pass. Reloads, adds, deletes and sorts hold the list's lock, so none cuts into
                // another.
                try {
                    // size is read on each pass, so hosts added during a round are pinged in the
                    // same round.
                    for (int i = 0; i < list.size()&&!isCancelled(); i++) {
                        PingInfo info = list.get(i);
                        try{
                        double latency = getLatency(info.getHost());
                        info.setPing((float) latency);}
                        catch (Exception e){
                            // Any failure, including an unreachable host or unparsable ping
                            // output, records -1, which an ascending sort puts ahead of every real
                            // latency.
                            info.setPing(-1f);
                        }
                    }
                    // Checked only after a full round, so with interval 5 and a 12-second round
                    // the sort happens once per round, not every 5 seconds.
                    if (counter >= interval) {
                        counter = 0;
                        synchronized (list) {
                        // Example: latencies 20, -1 and 5 sort to -1, 5, 20 when ascending and 20,
                        // 5, -1 when descending.
                        Collections.sort(list, new Comparator<PingInfo>() {
                            @Override
                            public int compare(PingInfo o1, PingInfo o2) {
                                if (!preferences.getBoolean("pascending", true))
                                    return o2.getPing().compareTo(o1.getPing());
                                else
                                    return o1.getPing().compareTo(o2.getPing());
                            }
                        });
                        }
                    }
                }
                catch (RuntimeException e)
                {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            recycler.notifyDataSetChanged();
        }
        /**
         * Sends one echo request and returns the average round-trip time in milliseconds from
         * ping's summary line; when no summary line appears, line is null and the substring calls
         * throw, which the caller records as -1.
         */
        double getLatency(String host) throws Exception {

            String line;
            BufferedReader br;

            Process p;
            // host is passed as a single argument, not split into further ping options
            String[] command = {"/system/bin/ping", "-c", "1", host.trim()};
            // Runs synchronously on the PingManager thread, so a slow host delays every later host
            // in the round.
            p = Runtime.getRuntime().exec(command);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // skip output up to the min/avg/max summary line
            line = br.readLine();
            while ((line != null) && (line.length() <= 0 || !line.contains("avg"))) {
                line = br.readLine();
            }
            // The reader is closed and the process destroyed before parsing, since only the
            // summary line is needed.
            br.close();
            p.destroy();
            // For "rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms": from "=" on gives "=
            // 1.2/3.4/5.6/0.7 ms", after the first slash comes "3.4/5.6/0.7 ms", and up to the
            // next slash returns 3.4.
            line = line.substring(line.indexOf("="), line.length()).trim();
            line = line.substring(line.indexOf('/') + 1, line.length()).trim();
            return Double.valueOf(line.substring(0, line.indexOf('/')));
        }
    }
}
