/*
 * Draws a two-slice ring chart of one device's total downloaded and uploaded bytes, read from the
 * "downloaded" and "uploaded" arguments along with a MAC and a start and end time. Tapping a slice
 * opens a dialog with an empty list that PieChartListManager fills in the background, one
 * StatsItem per calendar day from start to end, each queried from Database for that day and MAC.
 * The inner task reads the fragment's start, end, mac and database fields, which onCreateView sets
 * before any tap can happen. Dismissing or cancelling the dialog cancels the task, which then
 * stops at its next per-day check.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DevicePieChartStats extends Fragment implements Serializable {
    private PieChart mChart1;
    /**
     * Shared with PieChartListManager, which queries it from a background thread.
     */
    private Database database;
    /**
     * Epoch millisecond bounds of the per-day list; end is inclusive.
     */
    private Long start,end;
    private String mac;


    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devicepiechart, container, false);

        start = getArguments().getLong("start");
        end = getArguments().getLong("end");
        mac = getArguments().getString("mac");
        database  = new Database(getContext());
        mChart1 = view.findViewById(R.id.piechart);
        mChart1.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        mChart1.setUsePercentValues(false);
        mChart1.getDescription().setEnabled(false);
        mChart1.setDrawHoleEnabled(true);
        mChart1.setHoleColor(getActivity().getResources().getColor(R.color.white));

        mChart1.setTransparentCircleColor(getActivity().getResources().getColor(R.color.white));
        mChart1.setTransparentCircleAlpha(110);

        // A hole of 58 percent of the radius with a translucent ring out to 61 percent, both white
        // like the background.
        mChart1.setHoleRadius(58f);
        mChart1.setTransparentCircleRadius(61f);

        mChart1.setDrawCenterText(true);

        mChart1.setRotationEnabled(true);
        mChart1.setHighlightPerTapEnabled(true);

        mChart1.setCenterTextOffset(0, -20);

        Legend l = mChart1.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

// entry label styling
        mChart1.setEntryLabelColor(getActivity().getResources().getColor(R.color.chartcolor));

        mChart1.setEntryLabelTextSize(12f);
        mChart1.setTag(true);

        // The Long totals are passed to setData as floats.
        setData(getArguments().getLong("downloaded"),getArguments().getLong("uploaded"));
        mChart1.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Dialog dialog;
                // AlertDialog.Builder.setView(int) exists only from API 21, so older devices use a
                // plain Dialog with the same layout.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Details")
                    .setView(R.layout.piechartlistdialog).create();
                } else {
                    dialog = new Dialog(getActivity());
                    dialog.setTitle("Details");
                    dialog.setContentView(R.layout.piechartlistdialog);
                }
                // Shown before findViewById because the layout is installed while the dialog is
                // shown; an earlier lookup would find nothing.
                dialog.show();

                RecyclerView recyclerView = dialog.findViewById(R.id.recyclerview);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),RecyclerView.VERTICAL, false){
                    @Override
                    public boolean supportsPredictiveItemAnimations() {
                        return true;
                    }
                };
                layoutManager.setSmoothScrollbarEnabled(true);
                recyclerView.setLayoutManager(layoutManager);
                // Starts empty; the adapter and the task share this one list, so rows appear as
                // the task adds them.
                ArrayList<StatsItem> list = new ArrayList<>();
                PieChartDialogRecycler recycler = new PieChartDialogRecycler(list,getActivity());
                recycler.setHasStableIds(true);
                recyclerView.setAdapter(recycler);

                // fill the list day by day; stop when the dialog goes away
                PieChartListManager manager = new PieChartListManager(list,recycler);
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of waiting in the default serial queue.
                manager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // cancel(true) sets the flag that doInBackground checks before each day;
                        // both listeners call it, and a second cancel on an already cancelled task
                        // changes nothing.
                        manager.cancel(true);
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        manager.cancel(true);
                    }
                });
            }

            @Override
            public void onNothingSelected() {

            }
        });

        return view;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void setData(float downloaded,float uploaded) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(downloaded,"Downloaded"));
        entries.add(new PieEntry(uploaded,"Uploaded"));


        // NOTE: The order of the entries when being added to the entries array determines their position around the center of
        // the chart.


        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        // Leaves a 3 dp gap between slices; a tapped slice moves out by 5 dp.
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.rgb(104, 241, 175));
        // Colours match the bar chart: index 0, green, goes to downloaded and index 1, blue, to
        // uploaded.
        colors.add(Color.rgb(164, 228, 251));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueTextColor(getActivity().getResources().getColor(R.color.chartcolor));
        data.setValueTextSize(16f);
        data.setValueTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Slice labels use the same decimal units as the bar chart; for example
                // 1,200,000,000 gives f = 1.2, under 100, so "1.2 GB".
                long b = (long) value;
                float f;
                String unit;
                if (b >= 1000000000) {
                    f = b / 1000000000f;
                    unit = " GB";
                } else if (b >= 1000000) {
                    f = b / 1000000f;
                    unit = " MB";
                } else {
                    f = b / 1000f;
                    unit = " KB";

                }
                String str;
                if (!unit.equals(" KB") && f < 100)
                    str = String.format(Locale.US, "%.1f", f);
                else
                    str = Integer.toString((int) f);


                return str + unit;

            }
        });

        mChart1.setData(data);

        // undo all highlights
        mChart1.highlightValues(null);

        mChart1.invalidate();

        // The slices sweep in over 1.5 seconds with ease-in-out.
        mChart1.animateY(1500, Easing.getEasingFunctionFromOption(Easing.EasingOption.EaseInOutQuad));
    }


    /**
     * onCreateView reads start and end again from the arguments, so values set here before the
     * view exists are replaced.
     */
    public void settime(Long start, Long end){
        this.start = start; this.end = end;
    }
    /**
     * Non-static inner task, so it reads start, end, mac and database from the enclosing fragment
     * and holds a reference to it while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class PieChartListManager extends AsyncTask<String,StatsItem,String>{
        /**
         * The list the dialog's adapter shows; only onProgressUpdate adds to it.
         */
        private ArrayList<StatsItem> list;
        private PieChartDialogRecycler recycler;
        PieChartListManager(ArrayList<StatsItem> list, PieChartDialogRecycler recycler){
            this.list=list;
            this.recycler=recycler;
        }
        @Override
        protected String doInBackground(String... strings) {
            // Walks from start to end inclusive a calendar day at a time, so a 23 or 25 hour day
            // is still one step. If start equals end, this gives one row. If end is before start,
            // it gives none.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(start);
            // isCancelled is checked once per day, so a cancel takes effect only after the current
            // day's two queries have finished.
            while (date.getTimeInMillis()<=end&&!isCancelled()){
                // Each day costs two database queries, run on the background thread. The row is
                // added to the adapter's list on the UI thread.
                publishProgress(new StatsItem(date.getTimeInMillis(),database.devicedownloadedid(date.getTime(),mac),database.deviceuploadedid(date.getTime(),mac)));
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
            return null;
        }

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        protected void onProgressUpdate(StatsItem... values) {
            super.onProgressUpdate(values);
            // This runs on the UI thread, where the adapter reads the list.
            list.add(values[0]);
            recycler.notifyDataSetChanged();

        }
    }
}
