package cn.hzw.doodle;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import cn.hzw.doodle.core.IDoodleTouchDetector;

/**
 * Feeds a view's touches to a {@link GestureDetector} and a {@link ScaleGestureDetector} that
 * report to a {@link DoodleOnTouchGestureListener}, and tells it when the touch sequence ends.
 * Taps are reported on release at once: long press, double tap and one-finger quick scale are off.
 * Must be made on a thread with a Looper.
 */
public class DoodleTouchDetector implements IDoodleTouchDetector {

    private final DoodleOnTouchGestureListener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public DoodleTouchDetector(Context context, DoodleOnTouchGestureListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, listener);
        // No double-tap listener, so taps are not held back waiting for a second one.
        mGestureDetector.setOnDoubleTapListener(null);
        mGestureDetector.setIsLongpressEnabled(false);
        mScaleDetector = new ScaleGestureDetector(context, listener);
        mScaleDetector.setQuickScaleEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector goes first, so onScaleBegin can drop a stroke before any onScroll for
        // the same event extends it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Called after both detectors have handled the event; the listener then finishes the
        // stroke and resets the mode.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mListener.onUpOrCancel(event);
        }
        // Always consumed, so the view receives the rest of the touch sequence.
        return true;
    }
}
