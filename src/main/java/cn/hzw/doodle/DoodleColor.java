/*
 * A solid colour for paints: config clears any shader left on the paint, such as an eraser's,
 * before setting the ARGB int, and copy returns an equal new instance.
 */
package cn.hzw.doodle;

import android.graphics.Paint;

import cn.hzw.doodle.core.IDoodleColor;

/** A plain ARGB colour; its alpha is the stroke's opacity. */
public class DoodleColor implements IDoodleColor {

    private final int mColor;

    public DoodleColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public void config(Paint paint) {
        paint.setShader(null);
        paint.setColor(mColor);
    }

    @Override
    public IDoodleColor copy() {
        return new DoodleColor(mColor);
    }
}
