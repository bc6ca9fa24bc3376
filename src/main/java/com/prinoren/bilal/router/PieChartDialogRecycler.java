/*
 * Adapts a list of StatsItem records into rows showing each record's date and its downloaded and
 * uploaded byte counts, formatted as decimal KB, MB or GB.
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

public class PieChartDialogRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the three text views of one R.layout.statsitem row so binding doesn't search the view
     * tree again.
     */
    private class ViewHolder1 extends RecyclerView.ViewHolder{
        private TextView date,downloaded,uploaded;
        ViewHolder1(@NonNull View itemView) {
            super(itemView);
            date=itemView.findViewById(R.id.date);
            downloaded=itemView.findViewById(R.id.downloaded);
            uploaded=itemView.findViewById(R.id.uploaded);
        }
    }
    private ArrayList<StatsItem> list;
    private Activity context;
    PieChartDialogRecycler(ArrayList<StatsItem> list, Activity context)
    {
        this.list=list;
        this.context=context;
    }
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.statsitem, viewGroup, false);
        return new PieChartDialogRecycler.ViewHolder1(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        PieChartDialogRecycler.ViewHolder1 viewHolder1 = (PieChartDialogRecycler.ViewHolder1)viewHolder;
        // A new formatter per bind, using the device's default locale for the month name, for
        // example "05 Mar 2021".
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        // getDate is taken as epoch milliseconds, as the Date constructor expects.
        viewHolder1.date.setText(sdf.format(new Date(list.get(i).getDate())));
        viewHolder1.downloaded.setText(statsToString(list.get(i).getDownloaded()));
        viewHolder1.uploaded.setText(statsToString(list.get(i).getUploaded()));

    }
    /**
     * Uses powers of 1000, not 1024: 1,234,567 gives 1.234567 MB and prints "1.2 MB", while
     * 250,000,000 gives 250 MB and prints "250 MB". Anything under 1000 falls to the KB branch and
     * truncates to "0 KB".
     */
    private String statsToString(Long stats){
        String s;
        float stats1 ;
        if(stats>=1000000000){
            s=" GB";
            stats1 = (float)(stats)/1000000000F;

        }
        else if(stats>=1000000){
            s=" MB";
            stats1 = (float)(stats)/1000000F;
        }
        else{
            s=" KB";
            stats1 = (float)(stats)/1000F;
        }
        String temp ;
        // One decimal only for MB or GB values below 100; KB values and larger ones are cut to a
        // whole number, not rounded.
        if(!s.equals(" KB")&&stats1<100)
            temp=String.format(Locale.US,"%.1f",stats1);
        else
            temp= Integer.toString((int)stats1);
        return temp+s;
    }
    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so equal hashes give equal ids.
        return (long)list.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
