// Stand-in for AndroidSwipeLayout's SwipeLayout (com.daimajia.swipe), written for this app.
//
// How a layout arranges the children (no custom attributes):
// - The LAST child is the surface, shown when closed. Keep it last: it must be drawn on top.
// - With addDrag(edge, view) in code: the views given are the other direct children (in any
//   order before the surface), at most one per edge.
// - Without addDrag: exactly two children. The first is the bottom view revealed by dragging,
//   the second the surface. The edge is Right (the surface slides left and the bottom view shows
//   at the right).
// Bottom views lie under the surface, aligned to their edge; opening slides the surface sideways
// by the bottom view's width. Only the bottom view of the open (or dragged) side is VISIBLE; the
// others are kept INVISIBLE, so any android:visibility on them is overridden.
//
// Callbacks: onOpen when fully open, onClose when fully closed after being open, onStartClose
// when a drag or close(true) starts from the open state, onHandRelease when the finger lifts
// after a drag. open(false)/close(false) snap (firing onOpen/onClose) and do nothing when the
// state is already that one, or while a drag or settle animation runs.
// Touch: the layout drags by itself on a horizontal move past the touch slop (taking the stream
// from its children) and consumes ACTION_DOWN. An OnTouchListener set on it sees every event that
// reaches the layout, also those going to its children; its result is ignored.
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;

public class SwipeLayout extends FrameLayout {
    public enum DragEdge { Left, Right }

    private static final int OPEN = 0, CLOSE = 1, START_CLOSE = 2, HAND_RELEASE = 3;

    private final EnumMap<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final ArrayList<SimpleSwipeListener> listeners = new ArrayList<>();
    private OnTouchListener touchListener;
    private final int slop;
    private final float minFling;
    private DragEdge edge;      // side that is open, or was last opened or dragged
    private boolean opened;     // settled state
    private float offset;       // surface translationX: < 0 shows the Right view, > 0 the Left one
    private boolean dragging;
    private float downX, downY, startOffset;
    private VelocityTracker velocity;
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFling = 400 * getResources().getDisplayMetrics().density;
    }

    public void addDrag(DragEdge dragEdge, View child) {
        dragViews.put(dragEdge, child);
        applyOffset(offset);
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        listeners.add(listener);
    }

    public DragEdge getDragEdge() {
        if (edge != null && view(edge) != null) return edge;
        return view(DragEdge.Right) == null && view(DragEdge.Left) != null ? DragEdge.Left : DragEdge.Right;
    }

    public void open(boolean smooth) {
        open(smooth, getDragEdge());
    }

    public void open(boolean smooth, DragEdge dragEdge) {
        if (view(dragEdge) == null || dragging || (!smooth && animator != null)) return;
        if (animator == null && opened && dragEdge == getDragEdge()) return;
        edge = dragEdge;
        if (smooth) {
            animateTo(target(dragEdge), true);
        } else {
            opened = true;
            applyOffset(target(dragEdge));
            fire(OPEN, 0, 0);
        }
    }

    public void close(boolean smooth) {
        if (dragging || (!smooth && animator != null)) return;
        if (animator == null && !opened) return;
        if (smooth) {
            if (opened) fire(START_CLOSE, 0, 0);
            animateTo(0, false);
        } else {
            opened = false;
            applyOffset(0);
            fire(CLOSE, 0, 0);
        }
    }

    // ---- children ----

    private View view(DragEdge e) {
        if (dragViews.isEmpty() && getChildCount() > 1) {
            dragViews.put(DragEdge.Right, getChildAt(0));
        }
        return dragViews.get(e);
    }

    private View surface() {
        view(DragEdge.Right);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (!dragViews.containsValue(getChildAt(i))) return getChildAt(i);
        }
        return null;
    }

    private float target(DragEdge e) {
        View v = view(e);
        if (v == null) return 0;
        return e == DragEdge.Left ? v.getWidth() : -v.getWidth();
    }

    private float min() {
        return target(DragEdge.Right);
    }

    private float max() {
        return target(DragEdge.Left);
    }

    private void applyOffset(float x) {
        offset = x;
        if (x != 0) edge = x < 0 ? DragEdge.Right : DragEdge.Left;
        View s = surface();
        if (s != null) s.setTranslationX(x);
        show(DragEdge.Left, x > 0);
        show(DragEdge.Right, x < 0);
    }

    private void show(DragEdge e, boolean visible) {
        View v = view(e);
        if (v != null) v.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View left = view(DragEdge.Left), right = view(DragEdge.Right);
        if (left != null) {
            left.layout(getPaddingLeft(), left.getTop(), getPaddingLeft() + left.getMeasuredWidth(), left.getBottom());
        }
        if (right != null) {
            int x = r - l - getPaddingRight();
            right.layout(x - right.getMeasuredWidth(), right.getTop(), x, right.getBottom());
        }
        if (!dragging && animator == null) applyOffset(opened ? target(getDragEdge()) : 0);
    }

    // ---- movement ----

    private void animateTo(float to, final boolean open) {
        stopAnimation();
        final ValueAnimator a = ValueAnimator.ofFloat(offset, to);
        animator = a;
        a.setDuration(200);
        a.addUpdateListener(anim -> applyOffset((Float) anim.getAnimatedValue()));
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                if (animator != a) return; // cancelled or replaced
                animator = null;
                if (open) {
                    opened = true;
                    fire(OPEN, 0, 0);
                } else if (opened) {
                    opened = false;
                    fire(CLOSE, 0, 0);
                }
            }
        });
        a.start();
    }

    private void stopAnimation() {
        ValueAnimator old = animator;
        animator = null;
        if (old != null) old.cancel();
    }

    private void fire(int what, float xvel, float yvel) {
        for (int i = 0; i < listeners.size(); i++) {
            SimpleSwipeListener l = listeners.get(i);
            if (what == OPEN) l.onOpen(this);
            else if (what == CLOSE) l.onClose(this);
            else if (what == START_CLOSE) l.onStartClose(this);
            else l.onHandRelease(this, xvel, yvel);
        }
    }

    // ---- touch ----

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) velocity.clear();
        velocity.addMovement(ev);
        if (touchListener != null) touchListener.onTouch(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && !dragging) tryStartDrag(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) tryStartDrag(ev);
                if (dragging) {
                    applyOffset(Math.max(min(), Math.min(max(), startOffset + ev.getX() - downX)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                    return true;
                }
                break;
        }
        super.onTouchEvent(ev); // clicks and long clicks set on the layout itself
        return true;
    }

    private void tryStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (Math.abs(dx) <= slop || Math.abs(dx) <= Math.abs(dy)) return;
        if (dx < 0 ? offset <= min() : offset >= max()) return; // nothing to reveal that way
        dragging = true;
        stopAnimation();
        downX = ev.getX();
        startOffset = offset;
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel); // drop a pending press or long press on the layout itself
        cancel.recycle();
        if (opened) fire(START_CLOSE, 0, 0);
    }

    private void release() {
        dragging = false;
        velocity.computeCurrentVelocity(1000);
        float xv = velocity.getXVelocity(), yv = velocity.getYVelocity();
        fire(HAND_RELEASE, xv, yv);
        if (dragging || animator != null) return; // a listener took over
        boolean open;
        if (offset == 0) open = false;
        else if (Math.abs(xv) > minFling) open = (offset < 0) == (xv < 0);
        else open = Math.abs(offset) > (offset < 0 ? -min() : max()) / 2;
        animateTo(open ? (offset < 0 ? min() : max()) : 0, open);
    }
}
