/*
 * Builds a daily bar chart of one device's downloaded and uploaded bytes from fragment arguments:
 * a MAC address under "mac", the epoch millisecond time of day zero under "start", and a StatsItem
 * list under "list". setData turns list position i into x value i. Both the x-axis labels and the
 * tap handler turn that index back into a date as start plus i days. A tap on a bar opens a dialog
 * whose download and upload totals are queried from Database for that date and MAC. The gesture
 * listener keeps the show flag, so only a single tap gets that far.
 */
package com.prinoren.bilal.router;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DeviceBarCharStats extends Fragment implements Serializable {
    /**
     * Created in onCreateView, and setData reads and writes its data, so setData cannot run before
     * the view exists.
     */
    private BarChart mChart;
    /**
     * Epoch milliseconds of the day at x = 0, used by the axis labels and the tap dialog to turn a
     * bar index into a date.
     */
    private Long starttime;
    /**
     * Gate for the value-selected dialog: onChartSingleTapped sets it true, and every other
     * gesture callback that changes it sets it false.
     */
    private boolean show=true;
    /**
     * Device address passed, with the date, to both Database queries in the dialog.
     */
    private String mac;

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devicebarchart,container,false);
        // Final so the value-selected listener can still query it after onCreateView has returned.
        final Database database = new Database(getContext());
        // getArguments() is read without a null check, so the fragment has to be created with a
        // bundle holding "mac", "start" and "list".
        mac = getArguments().getString("mac");
        starttime = getArguments().getLong("start");


        mChart = view.findViewById(R.id.barchart);
        mChart.setBackground(getActivity().getResources().getDrawable(R.color.white));

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.getDescription().setEnabled(false);

        mChart.setMaxVisibleValueCount(30);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);
        mChart.setDragEnabled(true);


        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setDrawLabels(true);

        YAxis leftAxis = mChart.getAxisLeft();
        // Eight labels, not forced, so the chart may pick rounder steps; byte counts start at zero
        // with 15 percent headroom above the tallest bar.
        leftAxis.setLabelCount(8, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Axis values are byte counts scaled in decimal units. For example, 2,500,000 is
                // at least 1,000,000, so f = 2.5, and since an MB value under 100 keeps one
                // decimal it prints "2.5 MB"; 150,000,000 gives f = 150, not under 100, so "150
                // MB".
                long b = (long) value;
                float f;String unit;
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
                // KB values are always whole numbers, truncated by the int cast, so 999 bytes
                // shows as "0 KB".
                if (!unit.equals(" KB")&&f<100)
                    str = String.format(Locale.US,"%.1f",f);
                else
                    str = Integer.toString((int)f);


                return str + unit;
            }
        });

        mChart.setHighlightFullBarEnabled(true);

        mChart.getAxisRight().setEnabled(false);
        // x values are day offsets from the start time
        mChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float is truncated to an int day offset; with granularity 1 only whole
                // offsets get labels.
                Integer l =(int)value;
                // The int is multiplied by the long constant DateUtils.DAY_IN_MILLIS, so the
                // product is computed in long and a large day offset cannot overflow int. For
                // example, value 2 gives start + 172,800,000 ms.
                Long dayStart = l * DateUtils.DAY_IN_MILLIS + starttime;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dayStart);
                // Labels use the default locale and time zone, giving day and short month.
                SimpleDateFormat format = new SimpleDateFormat("dd MMM");
                return format.format(cal.getTime());
            }
        });

        mChart.setTag(true);

        Legend l = mChart.getLegend();

        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(true);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);

        // The cast is unchecked; the "list" argument has to hold an ArrayList of StatsItem.
        setData((ArrayList<StatsItem>) getArguments().getSerializable("list"));
        // only a plain tap on a bar opens the details dialog
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Clears the gate so a highlight made during a drag, fling, zoom or pan does not
                // open the dialog; only onChartSingleTapped sets it back to true.
                show=false;
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                show=false;

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

                show=true;

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

                show=false;
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

                show=false;

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

                show=false;

            }
        });

        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (!show)
                    return;
                Integer x =(int)e.getX();
                // Same arithmetic as the axis labels, so the dialog title names the tapped bar's
                // day; x = 3 gives start + 259,200,000 ms.
                Long dayStart = Long.valueOf(x) * DateUtils.DAY_IN_MILLIS + starttime;
                Dialog dialog;
                Date date = new Date(dayStart);
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy");
                // AlertDialog.Builder.setView(int) exists only from API 21, so older devices put
                // the same layout into a plain Dialog instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog = new AlertDialog.Builder(getContext())
                            .setTitle(format.format(date))
                            .setView(R.layout.dialogstats).create();
                } else {
                    dialog = new Dialog(getContext());
                    dialog.setTitle(format.format(date));
                    dialog.setContentView(R.layout.dialogstats);
                }
                // Shown first because the dialog installs its layout while being shown; looking up
                // the text views earlier would find nothing.
                dialog.show();

                TextView download = dialog.findViewById(R.id.downloaded);
                TextView upload = dialog.findViewById(R.id.uploaded);
                // Both totals come from the database for the tapped date and MAC, not from the
                // chart entry's value.
                download.setText(statsToString(database.devicedownloadedid(date,mac)));
                upload.setText(statsToString(database.deviceuploadedid(date,mac)));
            }

            @Override
            public void onNothingSelected() {

            }
        });

        return view;
    }

    /**
     * Same decimal unit rules as the left axis formatter; the Long is unboxed for the comparisons,
     * so a null argument throws a NullPointerException.
     */
    private String statsToString(Long l){
        float f;
        String unit;
        if (l >= 1000000000) {
            f = l / 1000000000f;
            unit = " GB";
        } else if (l >= 1000000) {
            f = l / 1000000f;
            unit = " MB";
        } else {
            f = l / 1000f;
            unit = " KB";

        }

        String str;
        if (!unit.equals(" KB")&&f<100)
            str = String.format(Locale.US,"%.1f",f);
        else
            str = Integer.toString((int)f);


        return str+unit;
    }
    /**
     * onCreateView sets starttime again from the "start" argument, so a value passed here before
     * the view is created is replaced.
     */
    public void settime(Long start){
        starttime=start;
    }

    /**
     * Bar x values are list positions, not dates: item i becomes x = i in both sets, downloaded in
     * the first and uploaded in the second.
     */
    public void setData(ArrayList<StatsItem> itemArrayList) {
        ArrayList<BarEntry> valueset1 = new ArrayList<>();
        ArrayList<BarEntry> valueset2 = new ArrayList<>();
       // A null list or an item that throws ends the loop; the entries built up to then are still
       // charted.
       try{
           for (int i=0;i<itemArrayList.size();i++) {
               StatsItem statsItem = itemArrayList.get(i);
               valueset1.add(new BarEntry(i, statsItem.getDownloaded()));
               valueset2.add(new BarEntry(i, statsItem.getUploaded()));
           }
       }catch (Exception e){}

        BarDataSet set1;

        // Once the chart holds data it has the two sets made below, so indices 0 and 1 are
        // refilled in place and the chart is told its values changed.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            BarDataSet set2 = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(valueset1);
            set2.setValues(valueset2);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();

        } else {

             set1 = new BarDataSet(valueset1, "Downloaded");
            set1.setDrawIcons(true);
            set1.setDrawValues(false);
            // Same colours as the pie chart slices: green for downloaded, blue for uploaded.
            set1.setColor(Color.rgb(104, 241, 175));
            BarDataSet set2 = new BarDataSet(valueset2, "Uploaded");
            set2.setDrawIcons(true);
            set2.setDrawValues(false);
            set2.setColor(Color.rgb(164, 228, 251));

            BarData data = new BarData(set1,set2);
            data.setValueTextSize(10f);
            // Each bar takes 0.9 of its one-unit x slot, leaving a gap between days.
            data.setBarWidth(0.9f);

            mChart.setData(data);
        }

        // Redraws, then grows the bars upward over 1.5 seconds.
        mChart.invalidate();
        mChart.animateY(1500);

    }


}
