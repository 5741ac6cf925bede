package cn.hzw.doodle.core;

import android.view.MotionEvent;

/** Receives the doodle view's touch events. */
public interface IDoodleTouchDetector {

    /**
     * The return value follows View.onTouchEvent: true when the event was handled.
     */
    boolean onTouchEvent(MotionEvent event);
}
