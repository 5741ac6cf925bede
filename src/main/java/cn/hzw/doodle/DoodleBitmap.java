/*
 * Draws a bitmap as a selectable doodle item. The base class keeps the location, scale, size and
 * listeners, and this class supplies the content size and the drawing. The width is the item size,
 * and the height follows the bitmap's aspect ratio. The bitmap is stretched into a rectangle
 * centred on the local origin.
 */
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItemListener;

/**
 * A bitmap centred on its location, drawn {@code size} picture pixels wide (height keeps the
 * bitmap's aspect ratio), times the item scale.
 */
public class DoodleBitmap extends DoodleSelectableItemBase {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mDst = new RectF();
    private Bitmap mBitmap;

    public DoodleBitmap(IDoodle doodle, Bitmap bitmap, float size, float x, float y) {
        // Without a doodle or a doodle colour the item is black; otherwise it takes the doodle
        // colour's copy().
        super(doodle, DoodlePen.BITMAP, doodle != null && doodle.getColor() != null
                ? doodle.getColor().copy() : new DoodleColor(Color.BLACK), size, x, y);
        mBitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        onPropertyChanged(IDoodleItemListener.PROPERTY_CONTENT);
    }

    @Override
    protected float getContentWidth() {
        return mBitmap == null ? 0 : getSize();
    }

    @Override
    protected float getContentHeight() {
        // The height keeps the aspect ratio: size 100 with a 200x50 bitmap gives 100 * 50 / 200 =
        // 25.
        return mBitmap == null ? 0 : getSize() * mBitmap.getHeight() / mBitmap.getWidth();
    }

    @Override
    protected void doDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        float hw = getContentWidth() / 2;
        float hh = getContentHeight() / 2;
        // The base has already translated to the location and scaled, so a rectangle centred on
        // the origin is centred on the location.
        mDst.set(-hw, -hh, hw, hh);
        // A null source rectangle draws the whole bitmap into mDst.
        canvas.drawBitmap(mBitmap, null, mDst, mPaint);
    }
}
