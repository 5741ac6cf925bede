package cn.hzw.doodle.core;

import android.graphics.Paint;

/** How an item's paint gets its colour. */
public interface IDoodleColor {

    /** Applies this colour to the paint. */
    void config(Paint paint);

    /**
     * Returns a colour that applies the same paint settings as this one.
     */
    IDoodleColor copy();
}
