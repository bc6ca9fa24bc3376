/*
 * Adapter that shows one row per StatsItem with its date, downloaded bytes, uploaded bytes and
 * their sum, each formatted in decimal KB, MB or GB. Rows are read from the list at bind time, so
 * they follow changes to that list once notifyDataSetChanged is called.
 */
package com.prinoren.bilal.router;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DeviceListRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<StatsItem> list;
    private Activity context;
    DeviceListRecycler(ArrayList<StatsItem> list,Activity context)
    {
        this.list=list;
        this.context=context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        LayoutInflater inflater = context.getLayoutInflater();
        // There is one view type, so the viewType argument is not consulted.
        return new ViewHolder1(inflater.inflate(R.layout.devicestatsitem,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ViewHolder1 holder = (ViewHolder1) viewHolder;
        // Formats the item's epoch millisecond date in the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        holder.date.setText(format.format(new Date(list.get(i).getDate())));
        holder.downloaded.setText(statsToString(list.get(i).getDownloaded()));
        holder.uploaded.setText(statsToString(list.get(i).getUploaded()));
        // The total is the sum of both Long counts, formatted with the same rules as each part.
        holder.total.setText(statsToString(list.get(i).getUploaded()+list.get(i).getDownloaded()));
    }
    /**
     * For example, 45,000,000 bytes gives f = 45.0 in MB, under 100, so "45.0 MB"; 1,500 bytes
     * gives "1 KB", since KB is always a truncated whole number.
     */
    private String statsToString(Long l){
        float f;
        String unit;
        if (l >= 1000000000) {
            f = (float)l / 1000000000f;
            unit = " GB";
        } else if (l >= 1000000) {
            f = (float)l / 1000000f;
            unit = " MB";
        } else {
            f = (float)l / 1000f;
            unit = " KB";

        }
        String str;
        if (!unit.equals(" KB")&&f<100)
            str = String.format(Locale.US,"%.1f",f);
        else
            str = Integer.toString((int)f);


        return str+unit;
    }

    @Override
    public long getItemId(int position) {
        // With stable ids turned on by DeviceListStats, a row's id is the item's hashCode widened
        // to long.
        return list.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    /**
     * Holds the four text views, looked up once per inflated row and reused on every bind.
     */
    private class ViewHolder1 extends RecyclerView.ViewHolder{
        private TextView date,downloaded,uploaded,total;

        ViewHolder1(@NonNull View itemView) {
            super(itemView);
            date=itemView.findViewById(R.id.date);
            downloaded = itemView.findViewById(R.id.downloaded);
            uploaded = itemView.findViewById(R.id.uploaded);
            total = itemView.findViewById(R.id.total);
        }
    }

}
