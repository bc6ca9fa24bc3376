/*
 * Binds a list mixing header rows and swipeable device rows to a RecyclerView. onBindViewHolder
 * fills a device row with its name, MAC, a status icon, down and up rates, total usage and a chart
 * that addData extends by one point per bind. Touch, gesture and swipe listeners are wired once
 * per row holder and act on the item the row was last bound to: a tap starts DeviceStatistics, and
 * a long press opens a settings dialog that calls the Database, starts Service or tells
 * ConnectedDevices of a delete. The list and semaphore are shared with the caller, and
 * isShouldnotify reports whether a scroll, fling or swipe-close is in progress.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class ConnectedDevicesRecycler extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    /**
     * The object whose deleteitem() is called once a device has been removed from the database and
     * from the list.
     */
    private ConnectedDevices devices;
    /**
     * Positions in this list are the adapter positions. Headers and devices sit in one sequence,
     * and every lookup, removal and open-state flag goes through it. It is the caller's list
     * object, held by reference, so changes on either side are seen by both.
     */
    private ArrayList<RouterInfo>list;
    /**
     * Starts true. onScroll, onFling and onStartClose clear it, and ACTION_UP, ACTION_CANCEL and
     * onHandRelease set it back. While it is false, a long press opens no dialog.
     */
    private boolean shouldnotify;
    private Database database;
    private Activity context;
    /**
     * The same Semaphore object the caller passed in. The reset action holds it around the service
     * start, the stats reset and the database write.
     */
    private Semaphore semaphore;
    /**
     * Decides the servicetype extra of the pin action: 1 sends 1, and any other value sends 5. It
     * is read at click time, so a setNetworktype call also affects dialogs that are already open.
     */
    private int networktype;

    /**
     * shouldnotify begins true so that long presses work before any gesture. One Database helper
     * is built on the given activity and serves rename, reset and delete.
     */
    ConnectedDevicesRecycler(ArrayList<RouterInfo>list, Activity context, int networktype, Semaphore semaphore, ConnectedDevices devices){
        this.list=list;
        this.context=context;
        shouldnotify = true;

        this.networktype = networktype;
        database = new Database(this.context);
        this.semaphore = semaphore;
        this.devices = devices;
    }
    public boolean isShouldnotify() {
        return shouldnotify;
    }

    public void setNetworktype(int networktype) {
        this.networktype = networktype;
    }


    @Override
    public long getItemId(int i) {
        // Ids come from RouterInfo.hashCode() rather than from the position, so an item keeps its
        // id when the list is reordered.
        return list.get(i).hashCode();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        if(i==1){
            View view = layoutInflater.inflate(R.layout.connecteddeviceitem, viewGroup, false);
            return new ViewHolder1(view);
        }else {
            View view = layoutInflater.inflate(R.layout.headers, viewGroup, false);
            return new ViewHolder2(view);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Any Headers entry is type 2 and any other entry is type 1. The casts in
        // onCreateViewHolder and onBindViewHolder rely on this split.
        if(list.get(position) instanceof Headers){
            return 2;
        }else {
            return 1;
        }
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {
        if (list.get(i) instanceof Headers) {
            Headers headers = (Headers) list.get(i);
            ((ViewHolder2) viewHolder).view.setText(headers.getName());
        } else {
            final ViewHolder1 viewHolder1 = (ViewHolder1) viewHolder;
            // Stored before any listener can run. The tap, the dialog actions and rename all read
            // this field instead of a position.
            viewHolder1.item = list.get(i);
            viewHolder1.name.setText(list.get(i).getSSID());
            viewHolder1.gtitle.setText(list.get(i).getSSID());
            viewHolder1.mac.setText(list.get(i).getMAC());
            // Both status icons use the same drawable pair, chosen by getStatus().
            viewHolder1.status.setBackgroundResource(list.get(i).getStatus() ? R.drawable.ic_lens_black1_24dp : R.drawable.ic_lens_black_24dp);
            viewHolder1.status1.setBackgroundResource(list.get(i).getStatus() ? R.drawable.ic_lens_black1_24dp : R.drawable.ic_lens_black_24dp);
            // listeners are attached only once per view holder
            if (Boolean.parseBoolean((viewHolder1.swipeLayout.getTag().toString()))) {
                // The tag is the Boolean true set in the ViewHolder1 constructor, and it is set to
                // false at the end of this block, so a recycled holder skips the wiring. The
                // listeners look up row data through viewHolder1.item or the adapter position when
                // an event arrives, so they stay valid for later items. The detector receives
                // every touch event from the swipe layout's touch listener below.
                final GestureDetector detector = new GestureDetector(new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // A tap opens the statistics screen for the device that the row shows,
                        // the item it was last bound to, even if the list was re-sorted since.
                        Intent intent = new Intent(context, DeviceStatistics.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("mac", viewHolder1.item.getMAC());
                        bundle.putString("title", viewHolder1.item.getSSID());
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        // Returning false leaves the up event unconsumed, so the touch listener
                        // also passes it on to the SwipeLayout.
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // A scroll on the row holds back long presses until the finger lifts or
                        // the gesture is cancelled.
                        shouldnotify = false;
                        return false;
                    }

                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // A long press is ignored while a scroll, fling or swipe-close is in
                        // progress. In those cases shouldnotify was cleared, and the gesture's end
                        // or onHandRelease sets it back to true.
                        if (!shouldnotify) {
                            return;
                        }
                        // getAdapterPosition() returns -1 while the row is being removed or is
                        // waiting for a layout. Such a row opens no dialog.
                        if (viewHolder1.getAdapterPosition() < 0) {
                            return;
                        }
                        // Every entry of the dialog acts on the item that the pressed row shows,
                        // the one it was last bound to, even if the list is re-sorted before the
                        // next redraw or while the dialog is open.
                        final RouterInfo item = viewHolder1.item;
                        // AlertDialog.Builder.setView(int) needs API 21, so older devices build a
                        // plain Dialog with the same title and layout instead.
                        final Dialog dialog;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog = new AlertDialog.Builder(context)
                                    .setTitle("Settings")
                                    .setView(R.layout.notificationsettings).create();
                        } else {
                            dialog = new Dialog(context);
                            dialog.setTitle("Settings");
                            dialog.setContentView(R.layout.notificationsettings);
                        }
                        // The dialog is shown before its views are looked up, because an
                        // AlertDialog installs its content only when it is first shown.
                        dialog.show();
                        TextView pinit = dialog.findViewById(R.id.pinit);
                        View view = dialog.findViewById(R.id.view1);

                        // Type 5 items hide the pin entry and the view1 view. Every other type
                        // shows both.
                        if (item.getType() == 5) {
                            pinit.setVisibility(View.GONE);
                            view.setVisibility(View.GONE);
                        }else {
                            pinit.setVisibility(View.VISIBLE);
                            view.setVisibility(View.VISIBLE);
                        }
                        pinit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Starts Service with type 1, a servicetype taken from
                                // networktype, the item's MAC and SSID, and a showtext flag read
                                // from the "graph" preference, which is true when unset. It then
                                // closes the settings dialog.
                                Intent intent = new Intent(context, Service.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("type",1);
                                if(networktype == 1) {
                                    bundle.putInt("servicetype", 1);
                                }else {
                                    bundle.putInt("servicetype", 5);
                                }
                                bundle.putString("Mac",item.getMAC());
                                bundle.putString("Ssid",item.getSSID());
                                bundle.putBoolean("showtext", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("graph",true));
                                intent.putExtras(bundle);
                                context.startService(intent);
                                dialog.onBackPressed();
                            }
                        });

                        TextView rename = dialog.findViewById(R.id.rename);
                        rename.setOnClickListener(new View.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onClick(View view) {
                                // Opens a second dialog over the settings dialog, split by API
                                // level in the same way. The settings dialog stays open
                                // underneath.
                                final Dialog namedialog;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    namedialog = new AlertDialog.Builder(context)
                                            .setTitle("Rename")
                                            .setView(R.layout.renamedevice).create();
                                } else {
                                    namedialog = new Dialog(context);
                                    namedialog.setTitle("Rename");
                                    namedialog.setContentView(R.layout.renamedevice);
                                }
                                namedialog.show();

                                final EditText editText = namedialog.findViewById(R.id.newname);
                                Button button = namedialog.findViewById(R.id.savename);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // An empty name only shows a toast and keeps the dialog
                                        // open. Otherwise the name is written to the database
                                        // under the item's MAC and set on the row's name text and
                                        // on the item, and the dialog closes. No notify call is
                                        // made.
                                        String name = editText.getText().toString();
                                        if (name.isEmpty()) {
                                            Toast.makeText(context, "Please Enter A Name", Toast.LENGTH_SHORT).show();
                                        } else {
                                            database.updateSSID(item.getMAC(), name);
                                            viewHolder1.name.setText(name);
                                            item.setSSID(name);
                                            namedialog.onBackPressed();
                                        }
                                    }
                                });

                            }
                        });

                        TextView reset = dialog.findViewById(R.id.reset);
                        // Reset is shown for every item type.
                        reset.setVisibility(View.VISIBLE);
                        reset.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The semaphore is held from before the service start until
                                    // the new stats are stored, so other holders of it wait
                                    // through the whole reset.
                                    semaphore.acquire();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(context, Service.class);
                                Bundle bundle = new Bundle();
                                // A type 3 request goes to Service. Then the item's counters are
                                // reset and its stats object is passed to insertStats.
                                bundle.putInt("type", 3);
                                intent.putExtras(bundle);
                                context.startService(intent);
                                item.resetStats();
                                database.insertStats(item.getStats());

                                semaphore.release();
                            }
                        });


                        TextView delete = dialog.findViewById(R.id.delete);
                        // Delete is offered only for type 5 items, the same type that hides the
                        // pin entry.
                        if (item.getType() == 5) {
                            delete.setVisibility(View.VISIBLE);
                        } else {
                            delete.setVisibility(View.GONE);
                        }

                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The database row is removed by MAC, then the list entry.
                                    // Any failure is only logged, and the whole list is redrawn
                                    // anyway.
                                    database.removerouterdevice(item.getMAC());
                                    list.remove(item);
                                    devices.deleteitem();
                                }catch (Exception e){

                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                                dialog.onBackPressed();
                            }
                        });


                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // A fling holds back long presses in the same way as a scroll.
                        shouldnotify = false;
                        return false;
                    }
                });

                // Every touch event goes to the detector first. Its result decides whether the
                // SwipeLayout's own touch handling also runs.
                viewHolder1.swipeLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        boolean handled = detector.onTouchEvent(event);
                        // Once the finger lifts or the list takes the gesture, a scroll or fling no
                        // longer holds back long presses and refreshes.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                            shouldnotify = true;
                        }
                        return handled;
                    }
                });
                viewHolder1.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        // Letting go of a swipe lifts the hold on long presses that onStartClose
                        // set.
                        shouldnotify = true;
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        try {
                            if (viewHolder.getAdapterPosition() >= 0) {
                                if (!list.get(viewHolder.getAdapterPosition()).isOpened()) {
                                    list.get(viewHolder.getAdapterPosition())
                                            .setOpened(true);
                                    viewHolder1.chart.animateXY(2000, 2000);
                                    viewHolder1.chart.invalidate();
                                }
                            }
                        }catch (ArrayIndexOutOfBoundsException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        // The item is marked closed as soon as a close starts, so a rebind or
                        // layout pass during the close does not reopen it.
                        shouldnotify = false;
                        try {
                            if (viewHolder.getAdapterPosition() >= 0) {
                                list.get(viewHolder.getAdapterPosition())
                                        .setOpened(false);
                            }
                        }catch (ArrayIndexOutOfBoundsException e){
                            e.printStackTrace();
                        }
                    }

                });
                // On every layout pass of the row, the swipe state is forced to match the item's
                // flag, without animation. A row with no adapter position is closed, and an empty
                // list returns before any lookup.
                viewHolder1.swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (list.size() == 0) {
                            return;
                        }
                        if (viewHolder.getAdapterPosition() >= 0) {
                            if (list.get(viewHolder.getAdapterPosition()).isOpened()) {
                                viewHolder1.swipeLayout.open(false);
                            } else {
                                viewHolder1.swipeLayout.close(false);
                            }
                        } else {
                            viewHolder1.swipeLayout.close(false);
                        }
                    }
                });
                viewHolder1.swipeLayout.setTag(false);
            }
            // The bound item's open state is applied 10 ms later through a posted Runnable rather
            // than during the bind, without animation in both cases.
            if (list.get(i).isOpened()) {
                viewHolder1.swipeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder1.swipeLayout.open(false);
                    }
                }, 10);
            } else {
                viewHolder1.swipeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder1.swipeLayout.close(false);
                    }
                }, 10);
            }
            // Rates use decimal steps of 1000. For 2,500,000 the MB branch gives 2.5, which is
            // below 100, so "%.1f" yields "2.5 MB/s". 250,000,000 gives 250.0 and prints "250
            // MB/s". 999 gives 0.999 and prints "0 KB/s", because the KB branch always cuts to a
            // whole number.
            String downstream, upstream, usage, which, whichdown, whichup;
            long value = list.get(i).getDownloaded();

            if (value >= 1000000000) {
                downstream = Float.toString(value / 1000000000f);
                whichdown = " GB/s";
            } else if (value >= 1000000) {
                downstream = Float.toString(value / 1000000f);
                whichdown = " MB/s";
            } else {
                downstream = Float.toString(value / 1000f);
                whichdown = " KB/s";
            }
            // The string is parsed back only to choose between one decimal and a whole number. The
            // int cast drops the fraction and does not round.
            float d = Float.parseFloat(downstream);
            if (!whichdown.equals(" KB/s") && d < 100) {
                downstream = String.format(Locale.US, "%.1f", d);
            } else {
                downstream = Integer.toString((int) d);
            }
            // Upload uses the same steps and rounding as download.
            value = list.get(i).getUploaded();
            if (value >= 1000000000) {
                upstream = Float.toString(value / 1000000000f);
                whichup = " GB/s";
            } else if (value >= 1000000) {
                upstream = Float.toString(value / 1000000f);
                whichup = " MB/s";
            } else {
                upstream = Float.toString(value / 1000f);
                whichup = " KB/s";
            }
            float u = Float.parseFloat(upstream);
            if (!whichup.equals(" KB/s") && u < 100) {
                upstream = String.format(Locale.US, "%.1f", u);
            } else {
                upstream = Integer.toString((int) u);
            }
            // Usage is the sum of the item's down and up stats totals, with the same steps but no
            // "/s". For example, 1,234,567,890 becomes 1.2345679 and shows "1.2 GB".
            long total = list.get(i).getStats().getStatsDown() + list.get(i).getStats().getStatsUp();

            if (total >= 1000000000) {
                usage = Float.toString(total / 1000000000f);
                which = " GB";
            } else if (total >= 1000000) {
                usage = Float.toString(total / 1000000f);
                which = " MB";
            } else {
                usage = Float.toString(total / 1000f);
                which = " KB";
            }
            float us = Float.parseFloat(usage);
            if (!which.equals(" KB") && us < 100) {
                usage = String.format(Locale.US, "%.1f", us);
            } else {
                usage = Integer.toString((int) us);
            }
            viewHolder1.downstream.setText(downstream + whichdown);
            viewHolder1.upstream.setText(upstream + whichup);
            viewHolder1.usage.setText(usage + which);
            // The selected state lets marquee ellipsizing scroll long texts, where the layout
            // enables it.
            viewHolder1.name.setSelected(true);
            viewHolder1.mac.setSelected(true);
            viewHolder1.downstream.setSelected(true);
            viewHolder1.upstream.setSelected(true);
            viewHolder1.usage.setSelected(true);
            // Each bind appends one chart point, the sum of the current down and up rates. The
            // chart therefore advances with redraws of the row, not on a timer.
            addData(viewHolder1.chart, list.get(i).getyVals(), (float) (list.get(i).getDownloaded() + list.get(i).getUploaded()));
            viewHolder1.chart.invalidate();
        }
    }

    /**
     * Appends p to yVals in place and shows the list on the chart. Until the list holds 26 points,
     * the new x is the current size (0, 1 ... 25). After that, the oldest point is dropped and the
     * new one gets the last x plus one, so a full chart keeps 26 points. For example, the 27th
     * call leaves x values 1 to 26.
     */
    private void addData(LineChart daygraph, ArrayList<Entry> yVals, Float p) {

        if (yVals.size() > 25) {
            yVals.remove(0);
            yVals.add(new Entry(yVals.get(yVals.size()-1).getX()+1,p));
        }else {
            yVals.add(new Entry(yVals.size(),p));
        }

        // A recycled chart already has a data set from an earlier bind. Its values are swapped,
        // and the data and the chart are told of the change, so the styling is not rebuilt.
        if (daygraph.getData() != null &&
                daygraph.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) daygraph.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            daygraph.getData().notifyDataChanged();
            daygraph.notifyDataSetChanged();
        } else {
            // First use on this chart: a smoothed line without circles, filled in the primary
            // colour at alpha 100, with value labels off.
            LineDataSet set1 = new LineDataSet(yVals, "DataSet 1");
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(0.2f);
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
                    // The fill area reaches down to y = -10.
                    return -10;
                }
            });

            LineData data = new LineData(set1);
            data.setValueTextSize(9f);
            data.setDrawValues(false);

            daygraph.setData(data);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row reports R.id.swipe as the id of the SwipeLayout that RecyclerSwipeAdapter
        // manages.
        return R.id.swipe;
    }

    /**
     * Holds a device row's views. The chart's look and its rate-labelled left axis are set once
     * here, while data and text come from each bind.
     */
    private class ViewHolder1 extends RecyclerView.ViewHolder {
        private SwipeLayout swipeLayout;
        private ImageView status, status1;
        private TextView name, gtitle;
        private TextView mac;
        private TextView downstream;
        private TextView upstream;
        private TextView usage;
        private LineChart chart;
        // The item that onBindViewHolder last drew this row with.
        private RouterInfo item;

        ViewHolder1(@NonNull View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            // True means the listeners are not attached yet. onBindViewHolder reads this tag and
            // sets it to false after wiring them.
            swipeLayout.setTag(true);
            status = itemView.findViewById(R.id.status);
            status1 = itemView.findViewById(R.id.status1);
            gtitle = itemView.findViewById(R.id.gtitle);
            name = itemView.findViewById(R.id.devicename);
            mac = itemView.findViewById(R.id.devicemac);
            downstream = itemView.findViewById(R.id.downstreamrate);
            upstream = itemView.findViewById(R.id.upstreamrate);
            usage = itemView.findViewById(R.id.usage);
            chart = itemView.findViewById(R.id.chart);
            // Zero offsets let the plot fill the whole view. With touch, drag, scale and pinch all
            // off, the chart only displays, and swipes are left to the row.
            chart.setViewPortOffsets(0, 0, 0, 0);
            chart.setBackgroundColor(context.getResources().getColor(R.color.white));

            // no description text
            chart.getDescription().setEnabled(false);

            // disable touch gestures
            chart.setTouchEnabled(false);

            // disable scaling and dragging
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);

            // if disabled, scaling can be done on x- and y-axis separately
            chart.setPinchZoom(false);

            chart.setDrawGridBackground(false);
            chart.setMaxHighlightDistance(300);
            chart.getXAxis().setEnabled(false);
            YAxis y = chart.getAxisLeft();
            y.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            y.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            y.setDrawGridLines(false);
            // Asks for about four labels. Passing false lets the chart pick rounder values instead
            // of forcing an exact count.
            y.setLabelCount(4, false);
            y.setAxisLineColor(context.getResources().getColor(R.color.colorPrimary));
            // Formats axis values in the row's rate style after truncating them to a long. For
            // example, 1,500 becomes "1 KB/s" and 12,345,678 becomes "12.3 MB/s".
            y.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float v, AxisBase axisBase) {
                    long value = (long) v;
                    String num, speed;
                    if (value >= 1000000000) {
                        v = value / 1000000000f;
                        speed = " GB/s";
                    } else if (value >= 1000000) {
                        v = value / 1000000f;
                        speed = " MB/s";
                    } else {
                        v = value / 1000f;
                        speed = " KB/s";
                    }
                    if (!speed.equals(" KB/s") && v < 100) {
                        num = String.format(Locale.US, "%.1f", v);
                    } else {
                        num = Integer.toString((int) v);
                    }
                    return num + speed;
                }
            });
            chart.getAxisRight().setEnabled(false);
            chart.getLegend().setEnabled(false);
            chart.setTag(true);
        }
    }

    /**
     * Header row whose only view is the title text, which binding sets to the header's name.
     */
    private class ViewHolder2 extends RecyclerView.ViewHolder{
        private TextView view;

        ViewHolder2(@NonNull View itemView) {
            super(itemView);
            view = itemView.findViewById(R.id.title);
        }
    }
}
