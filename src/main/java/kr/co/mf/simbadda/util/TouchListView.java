/*
 * A ListView that supports dragging a row by its grabber. A down press on a visible grabber is
 * intercepted, which records the start row and x position. Moves then track the row under the
 * finger, and the lift either removes the row or drops it. A cancel abandons the drag, and touches
 * anywhere else go to ListView as usual. The list never moves rows itself: the listeners must
 * change the data, and invalidateViews then redraws.
 */
package kr.co.mf.simbadda.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import kr.co.mf.simbadda.R;

/**
 * A list whose rows can be dragged by their grabber (R.id.listRowGrabber, shown in edit mode).
 * Releasing a dragged row reports drop(from, to), with to the row under the finger. Sliding it
 * sideways by more than half the list's width reports remove(which) instead.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    /**
     * INVALID_POSITION means no drag is in progress; onTouchEvent checks it first.
     */
    private int mDragFrom = INVALID_POSITION;
    /**
     * The last row the finger was over. Over a gap or outside the rows it keeps the last valid
     * row.
     */
    private int mDragTo;
    /**
     * The x position of the down press; the distance from it at the lift decides between remove
     * and drop.
     */
    private float mDownX;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // The child index is the position minus the first visible position. For example, if
            // row 5 is first on screen and row 7 is touched, the view is getChildAt(2).
            if (position != INVALID_POSITION && isOnGrabber(getChildAt(position - getFirstVisiblePosition()), ev)) {
                mDragFrom = position;
                mDragTo = position;
                mDownX = ev.getX();
                // Returning true takes the gesture from the rows, so the list's own handling
                // (scrolling, item clicks) does not run for it.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isOnGrabber(View row, MotionEvent ev) {
        View grabber = row.findViewById(R.id.listRowGrabber);
        // In normal mode the grabber is hidden, so no drag can start.
        if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect r = new Rect();
        grabber.getDrawingRect(r);
        // Converts the grabber's rectangle into the list's coordinates, which the event
        // coordinates use.
        offsetDescendantRectToMyCoords(grabber, r);
        return r.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION) {
                    mDragTo = position;
                }
                break;
            case MotionEvent.ACTION_UP:
                int from = mDragFrom;
                // The drag is cleared before the listeners run, so the next touch starts fresh.
                mDragFrom = INVALID_POSITION;
                // In a list 1000 px wide, getWidth()/2 is 500, so a sideways move of more than 500
                // px in either direction removes the row. Remove takes priority over drop, and a
                // drop may report from == to.
                if (Math.abs(ev.getX() - mDownX) > getWidth() / 2) {
                    if (mRemoveListener != null) {
                        mRemoveListener.remove(from);
                    }
                } else if (mDropListener != null) {
                    mDropListener.drop(from, mDragTo);
                }
                invalidateViews();
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragFrom = INVALID_POSITION;
                break;
        }
        // Every event of a drag is consumed, so ListView scrolling never sees it.
        return true;
    }
}
