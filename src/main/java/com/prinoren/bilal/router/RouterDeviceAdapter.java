/*
 * Lists candidate values for an AddDevice screen and lets the user pick one key row and one row
 * each for download and upload. Text rows show their name as HTML with a single Key switch. Other
 * rows hold a number in the name, shown as a rate, with Downstream and upload switches. Each
 * switch listener rewrites the selection flags across the whole list and redraws it, and
 * canpreview, getkey, getdownloadindex and getuploadindex read that selection back.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class RouterDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<RouterDeviceInfo> list;
    private AddDevice context;

    RouterDeviceAdapter(AddDevice activity, ArrayList<RouterDeviceInfo> arrayList) {
        context = activity;
        list = arrayList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.adddeviceitem, viewGroup, false);
        return new RouterDeviceAdapter.ViewHolder1(view);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
        final ViewHolder1 holder1 = (ViewHolder1) viewHolder;
        // Listeners are cleared before setChecked so that setting a recycled switch's state does
        // not fire the previous row's listener and change the selection.
        if (list.get(i).isText()) {
            holder1.uploadlayout.setVisibility(View.GONE);
            holder1.textView1.setText("Key");
            holder1.aSwitch.setOnCheckedChangeListener(null);
            holder1.aSwitch.setChecked(list.get(i).isKey());
            holder1.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Clearing every key first means at most one row is the key; unchecking leaves
                    // none. The row is found with getAdapterPosition because the bound index i can
                    // be out of date by the time the switch is toggled.
                    for (int i = 0; i < list.size(); i++)
                        list.get(i).setKey(false);
                    list.get(holder1.getAdapterPosition()).setKey(isChecked);
                    notifyDataSetChanged();
                }
            });
            holder1.textView.setText(Html.fromHtml(list.get(i).getName()));
        } else {
            holder1.uploadlayout.setVisibility(View.VISIBLE);
            holder1.textView1.setText("Downstream");
            // The name must parse as a long here, or Long.valueOf throws NumberFormatException.
            holder1.textView.setText(statsToString(Long.valueOf(list.get(i).getName())));
            holder1.aSwitch.setOnCheckedChangeListener(null);
            holder1.uploadswitch.setOnCheckedChangeListener(null);
            holder1.aSwitch.setChecked(list.get(i).isDownload());
            holder1.uploadswitch.setChecked(list.get(i).isUpload());
            holder1.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (int i = 0; i < list.size(); i++)
                        list.get(i).setDownload(false);
                    // A row already chosen for upload cannot also become the download row; in that
                    // case the tap only clears download everywhere.
                    if (!list.get(holder1.getAdapterPosition()).isUpload())
                        list.get(holder1.getAdapterPosition()).setDownload(isChecked);
                    notifyDataSetChanged();
                }
            });
            holder1.uploadswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    for (int i = 0; i < list.size(); i++)
                        list.get(i).setUpload(false);
                    // This mirrors the download rule, so the upload row is never also the download
                    // row.
                    if (!list.get(holder1.getAdapterPosition()).isDownload())
                        list.get(holder1.getAdapterPosition()).setUpload(isChecked);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * True only when some row is the key, some row is download and some row is upload.
     */
    public boolean canpreview() {
        boolean key = false;
        boolean up = false;
        boolean down = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isKey())
                key = true;
            if (list.get(i).isUpload())
                up = true;
            if (list.get(i).isDownload())
                down = true;
        }
        return key && down && up;
    }

    public String getkey() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isKey())
                return list.get(i).getName();
        }
        // Returns the empty string when no key row is selected.
        return "";
    }

    public int getdownloadindex() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isDownload())
                return i;
        }
        // -1 means no download row is selected; getuploadindex follows the same rule for upload.
        return -1;
    }

    public int getuploadindex() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isUpload())
                return i;
        }
        return -1;
    }

    /**
     * Uses decimal units of 1000. 1,500,000 gives "1.5 MB/s"; 250,000,000 gives "250 MB/s", since
     * values of 100 or more drop the decimal. KB values are always truncated, so 999 gives "0
     * KB/s". Locale.US keeps a dot as the decimal separator.
     */
    private String statsToString(Long stats) {
        float stat;
        String s;
        if (stats >= 1000000000) {
            stat = stats / 1000000000f;
            s = " GB/s";
        } else if (stats >= 1000000) {
            stat = stats / 1000000f;
            s = " MB/s";
        } else {
            stat = stats / 1000f;
            s = " KB/s";
        }
        String t = (s.equals(" KB/s") || stat >= 100)
                ? Integer.toString((int) stat) :
                String.format(Locale.US, "%.1f", stat);
        return t + s;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class ViewHolder1 extends RecyclerView.ViewHolder {
        private TextView textView, textView1;
        private RelativeLayout layout, uploadlayout;
        private Switch aSwitch, uploadswitch;

        ViewHolder1(@NonNull View v) {
            super(v);
            textView = v.findViewById(R.id.text);
            aSwitch = v.findViewById(R.id.switch1);
            uploadswitch = v.findViewById(R.id.switch2);
            layout = v.findViewById(R.id.layout1);
            uploadlayout = v.findViewById(R.id.layout2);
            textView1 = v.findViewById(R.id.title);
        }
    }
}
