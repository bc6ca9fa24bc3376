// Stand-in for AndroidSwipeLayout's RecyclerSwipeAdapter, written for this app: a plain
// RecyclerView.Adapter that names the SwipeLayout id of its rows.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public abstract int getSwipeLayoutResourceId(int position);
}
