/*
 * Shows one row per PingInfo with the host, its last ping to two decimals and a small line chart
 * of recent pings. Binding a row appends the current ping to that item's point list through
 * addData. addData keeps a window of 26 points and either updates the chart's single data set in
 * place or builds it the first time. A long press opens a settings dialog whose one visible action
 * deletes the host from the Database and from the shared list, locking on the list, and then
 * refreshes the adapter.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

/**
 * These lint checks are suppressed because row text is built by concatenation and by String.format
 * without a locale, so the decimal separator follows the device locale.
 */
@SuppressLint({"SetTextI18n", "DefaultLocale"})
public class PingRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // This is the same list object the caller passed in, so deletes remove from it directly.
    private ArrayList<PingInfo> list;
    private Activity context;
    private Database database;

    PingRecycler(Activity context, ArrayList<PingInfo> arrayList) {
        this.context = context;
        list = arrayList;
        database = new Database(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.pingitem, viewGroup, false);
        return new PingRecycler.ViewHolder1(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
        final ViewHolder1 viewHolder1 = (ViewHolder1) viewHolder;
        viewHolder1.title.setText(list.get(i).getHost());
        // Rounded to two decimals: a ping of 3.14159 shows as "3.14 ms".
        viewHolder1.ping.setText(String.format("%.2f", list.get(i).getPing()) + " ms");
        // Every bind adds one point, taken from the item's current ping, to that item's own
        // history and pushes it into the chart.
        addData(viewHolder1.chart, list.get(i).getyVals(), list.get(i).getPing());
        viewHolder1.chart.invalidate();
        // The tag holds a Boolean that the holder constructor sets to false. String.valueOf then
        // parseBoolean reads a false or null tag as false, and in that case the long-press
        // listener is attached at this bind.
        if (!Boolean.parseBoolean(String.valueOf(viewHolder1.layout.getTag()))) {
            // Delete acts on the host that this bind draws the row with, even if the list is
            // re-sorted before the next redraw or while the dialog is open.
            final PingInfo item = list.get(i);
            viewHolder1.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @SuppressLint("CutPasteId")
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public boolean onLongClick(View v) {
                    final Dialog dialog;
                    // AlertDialog.Builder.setView(int) exists only from API 21, so older devices
                    // build a plain Dialog with the same layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog = new AlertDialog.Builder(context)
                                .setTitle("Settings")
                                .setView(R.layout.notificationsettings).create();
                    } else {
                        dialog = new Dialog(context);
                        dialog.setTitle("Settings");
                        dialog.setContentView(R.layout.notificationsettings);
                    }
                    dialog.show();
                    // Views are looked up after show(), because an AlertDialog installs its
                    // content view only once it is shown.
                    TextView textView = dialog.findViewById(R.id.pinit);
                    textView.setText("Delete This Host");
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The database row is removed before the list entry.
                            database.removepinghost(item.getHost());
                            synchronized (list) {
                                list.remove(item);
                            }
                            // A full refresh is used because every row after the removed one
                            // shifts position.
                            notifyDataSetChanged();
                            // onBackPressed closes the dialog the same way the back key would.
                            dialog.onBackPressed();
                        }
                    });
                    ((TextView) dialog.findViewById(R.id.rename)).setVisibility(View.GONE);
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the item's int hashCode widened to a long.
        return list.get(i).hashCode();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class ViewHolder1 extends RecyclerView.ViewHolder {
        private TextView title, ping;
        private RelativeLayout layout;
        private LineChart chart;

        /**
         * Sets up each chart once, when the holder is created: no touch, drag, zoom, legend,
         * description or X axis, and only left-axis labels, drawn inside the plot as "x.xx ms".
         * Binds then change only the data.
         */
        ViewHolder1(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.pingtitle);
            ping = itemView.findViewById(R.id.ping);
            layout = itemView.findViewById(R.id.pingitemlayout);
            layout.setTag(false);
            chart = itemView.findViewById(R.id.chart);
            // Zero offsets let the plot fill the whole view, which is why the Y labels sit inside
            // the chart.
            chart.setViewPortOffsets(0f, 0f, 0f, 0f);
            chart.setBackgroundColor(context.getResources().getColor(R.color.white));
            chart.getDescription().setEnabled(false);
            chart.setTouchEnabled(false);
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);
            chart.setPinchZoom(false);
            chart.setDrawGridBackground(false);
            chart.setMaxHighlightDistance(300);
            XAxis x = chart.getXAxis();
            x.setEnabled(false);
            YAxis y = chart.getAxisLeft();
            y.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            y.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            y.setDrawGridLines(false);
            y.setAxisLineColor(context.getResources().getColor(R.color.colorPrimary));
            y.setValueFormatter(new IAxisValueFormatter() {
                @SuppressLint("DefaultLocale")
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return String.format("%.2f", value) + " ms";
                }
            });
            chart.getAxisRight().setEnabled(false);
            Legend l = chart.getLegend();
            l.setEnabled(false);
            chart.setTag(true);
        }
    }

    // Keeps a sliding window of points. While the list has 25 or fewer points, the new point gets
    // x equal to the old size, so x runs 0..25 until there are 26. After that the oldest point is
    // dropped and the new one gets the last x plus 1; for example, 26 points with x 0..25 become
    // 26 points with x 1..26.
    private void addData(LineChart chart, ArrayList<Entry> yVals, Float value) {
        if (yVals.size() > 25) {
            yVals.remove(0);
            yVals.add(new Entry(yVals.get(yVals.size() - 1).getX() + 1, value));
        } else {
            yVals.add(new Entry(yVals.size(), value));
        }
        // If the chart already holds a data set, its values are replaced by the updated list and
        // both the data and the chart are told it changed. Otherwise the styled set is built here
        // once.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            LineDataSet set1;
            set1 = new LineDataSet(yVals, "DataSet 1");
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(0.2f);
            // Circles are off, so the circle radius and color below matter only if circles are
            // turned on.
            set1.setDrawCircles(false);
            set1.setLineWidth(1.8f);
            set1.setCircleRadius(4f);
            set1.setCircleColor(context.getResources().getColor(R.color.colorPrimary));
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setColor(context.getResources().getColor(R.color.colorPrimary));
            set1.setFillColor(context.getResources().getColor(R.color.colorPrimary));
            set1.setFillAlpha(100);
            set1.setDrawHorizontalHighlightIndicator(false);
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    // Puts the fill baseline at y = -10, below zero.
                    return -10f;
                }
            });
            LineData data = new LineData(set1);
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            chart.setData(data);
        }
    }
}
