package cn.hzw.doodle;

import android.graphics.Canvas;
import android.graphics.PointF;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodleItemListener;

/**
 * Common base of the items: a location and a scale about it. Subclasses draw in local
 * coordinates, whose origin is the location, before scaling.
 */
public abstract class DoodleItemBase implements IDoodleItem {

    private final IDoodle mDoodle;
    private float mX;
    private float mY;
    private float mScale = 1;

    protected DoodleItemBase(IDoodle doodle, float x, float y) {
        mDoodle = doodle;
        mX = x;
        mY = y;
    }

    public IDoodle getDoodle() {
        return mDoodle;
    }

    @Override
    public PointF getLocation() {
        // A new PointF on every call, so changing it does not move the item; use setLocation.
        return new PointF(mX, mY);
    }

    @Override
    public void setLocation(float x, float y) {
        mX = x;
        mY = y;
        onPropertyChanged(IDoodleItemListener.PROPERTY_LOCATION);
    }

    @Override
    public float getScale() {
        return mScale;
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
        onPropertyChanged(IDoodleItemListener.PROPERTY_SCALE);
    }

    @Override
    public float getItemRotate() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep this item's translate and scale from reaching the next item drawn
        // on the canvas.
        canvas.save();
        // Translate before scaling so the scale is about the location. For example, location
        // (100,50) with scale 2 puts local (10,0) at (120,50).
        canvas.translate(mX, mY);
        canvas.scale(mScale, mScale);
        doDraw(canvas);
        canvas.restore();
    }

    /** Draws in local coordinates: origin at the location, before the item scale. */
    protected abstract void doDraw(Canvas canvas);

    /** Called after a property changed; redraws the doodle. */
    protected void onPropertyChanged(int property) {
        // An item without a doodle only stores the change.
        if (mDoodle != null) {
            mDoodle.refresh();
        }
    }
}
