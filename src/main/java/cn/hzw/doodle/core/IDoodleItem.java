package cn.hzw.doodle.core;

import android.graphics.Canvas;
import android.graphics.PointF;

/** Something drawn on the doodle, in picture coordinates. */
public interface IDoodleItem {

    /** A copy of the item's anchor point in picture coordinates. */
    PointF getLocation();

    /**
     * Moves the anchor, in picture coordinates; getLocation then reports it.
     */
    void setLocation(float x, float y);

    /** Zoom of the item about its location, 1 = as created. */
    float getScale();

    /**
     * Zoom about the location: 2 draws the item twice as large as created.
     */
    void setScale(float scale);

    /** Rotation in degrees; items of this engine are not rotated, so it is 0. */
    float getItemRotate();

    /** Draws the item on a canvas whose coordinates are picture coordinates. */
    void draw(Canvas canvas);
}
