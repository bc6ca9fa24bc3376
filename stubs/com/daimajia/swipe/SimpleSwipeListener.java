// Stand-in for AndroidSwipeLayout's SimpleSwipeListener, written for this app: no-op callbacks
// that SwipeLayout calls (see SwipeLayout for when each one fires).
package com.daimajia.swipe;

public class SimpleSwipeListener {
    public void onOpen(SwipeLayout layout) {}

    public void onClose(SwipeLayout layout) {}

    public void onStartClose(SwipeLayout layout) {}

    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
}
