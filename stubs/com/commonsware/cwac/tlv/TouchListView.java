/*
 * Stand-in for CWAC's TouchListView (com.commonsware.cwac:touchlist, not served here): a ListView
 * whose rows are dragged by their grabber view to a new place. A press on a row's grabber
 * (setGrabberId) picks the row up; releasing the finger over another row drops it there and calls
 * the DropListener with the two positions. There is no floating image of the row while it moves.
 * The RemoveListener is held for the callers that set it; this stand-in offers no remove gesture.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TouchListView extends ListView {

    /** Called when a row picked up at position from is dropped at position to. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Called when a row is to be removed from the list. */
    public interface RemoveListener {
        void remove(int which);
    }

    private int grabberId = -1;
    private DropListener dropListener;
    private RemoveListener removeListener;
    /** The position of the row being dragged, or INVALID_POSITION. */
    private int dragPosition = AdapterView.INVALID_POSITION;

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The id of the view inside each row that the user presses to drag that row. */
    public void setGrabberId(int grabberId) {
        this.grabberId = grabberId;
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != AdapterView.INVALID_POSITION && onGrabber(position, event)) {
                dragPosition = position;
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == AdapterView.INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int to = pointToPosition((int) event.getX(), (int) event.getY());
                if (to == AdapterView.INVALID_POSITION) {
                    // Released above or below the rows: the nearest end of the list.
                    to = event.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                int from = dragPosition - getHeaderViewsCount();
                to -= getHeaderViewsCount();
                dragPosition = AdapterView.INVALID_POSITION;
                int count = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
                if (from >= 0 && to >= 0 && from < count && to < count && from != to) {
                    dropListener.drop(from, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragPosition = AdapterView.INVALID_POSITION;
                return true;
            default:
                return true;
        }
    }

    /** Whether the press lies on the grabber view of the row at position. */
    private boolean onGrabber(int position, MotionEvent event) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View grabber = grabberId == -1 ? row : row.findViewById(grabberId);
        if (grabber == null) {
            return false;
        }
        Rect hit = new Rect();
        grabber.getHitRect(hit);
        // The grabber's rectangle is relative to its row; the event is relative to the list.
        hit.offset(row.getLeft(), row.getTop());
        for (View parent = (View) grabber.getParent(); parent != row && parent != null; parent = (View) parent.getParent()) {
            hit.offset(parent.getLeft(), parent.getTop());
        }
        return hit.contains((int) event.getX(), (int) event.getY());
    }
}
