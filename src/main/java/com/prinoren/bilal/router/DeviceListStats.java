/*
 * Shows the StatsItem list passed under the "list" argument in a vertical, smooth-scrolling
 * RecyclerView backed by DeviceListRecycler with stable ids. update() makes the adapter rebind
 * every row after its list has changed, and it depends on onCreateView having created the adapter
 * first.
 */
package com.prinoren.bilal.router;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceListStats extends Fragment implements Serializable {
    private DeviceListRecycler recycler;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devicestatsfragment,container,false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        ArrayList<StatsItem> list = (ArrayList<StatsItem>) getArguments().getSerializable("list");



        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),RecyclerView.VERTICAL, false){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                // Returning true lets the RecyclerView run predictive item animations when items
                // change.
                return true;
            }
        };
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        recycler = new DeviceListRecycler(list,getActivity());
        // Set before the adapter is attached, since the flag cannot change once the adapter has
        // observers; ids come from DeviceListRecycler.getItemId.
        recycler.setHasStableIds(true);
        recyclerView.setAdapter(recycler);
        return view;
    }
    public void update(){
        recycler.notifyDataSetChanged();

    }


}
