/*
 * The shared part of centred items. Subclasses give an unscaled content size, and this class turns
 * it into bounds around the location and into a hit test with extra margin. Pen, colour and size
 * are fixed at construction. Each property change first refreshes the doodle through the base,
 * then notifies the registered item listeners.
 */
package cn.hzw.doodle;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItemListener;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;

/**
 * Base of text and bitmap items: the location is the centre of the content, and the bounds are
 * the content size times the item scale around it.
 */
public abstract class DoodleSelectableItemBase extends DoodleItemBase implements IDoodleSelectableItem {

    /** Extra hit-test margin around the bounds, in unit sizes (dp on screen). */
    private static final float HIT_SLOP_DP = 8;

    /**
     * Set only in the constructor and returned by the getters.
     */
    private final IDoodlePen mPen;
    private final IDoodleColor mColor;
    private final float mSize;
    private boolean mSelected;
    private final List<IDoodleItemListener> mListeners = new ArrayList<>();
    /**
     * Reused by contains so a hit test does not allocate.
     */
    private final RectF mTmp = new RectF();

    protected DoodleSelectableItemBase(IDoodle doodle, IDoodlePen pen, IDoodleColor color, float size, float x, float y) {
        super(doodle, x, y);
        mPen = pen;
        mColor = color;
        mSize = size;
    }

    /** Unscaled content width in picture pixels. */
    protected abstract float getContentWidth();

    /** Unscaled content height in picture pixels. */
    protected abstract float getContentHeight();

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    @Override
    public float getSize() {
        return mSize;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Refreshes so the view draws or removes the selection frame.
        mSelected = selected;
        if (getDoodle() != null) {
            getDoodle().refresh();
        }
    }

    @Override
    public void getBounds(RectF out) {
        PointF p = getLocation();
        // Content 100x40 at scale 2 and location (50, 50) gives bounds (0, 30, 100, 70).
        float hw = getContentWidth() * getScale() / 2;
        float hh = getContentHeight() * getScale() / 2;
        out.set(p.x - hw, p.y - hh, p.x + hw, p.y + hh);
    }

    @Override
    public boolean contains(float x, float y) {
        getBounds(mTmp);
        // The unit size is density divided by the centre scale, so the slop is about 8 dp on
        // screen at the fitted zoom. With no doodle the slop is 0.
        float slop = getDoodle() != null ? getDoodle().getUnitSize() * HIT_SLOP_DP : 0;
        // A negative inset enlarges the rectangle on all sides.
        mTmp.inset(-slop, -slop);
        return mTmp.contains(x, y);
    }

    @Override
    public void addItemListener(IDoodleItemListener listener) {
        // Null and duplicate listeners are ignored, so each one is called once per change.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeItemListener(IDoodleItemListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onPropertyChanged(int property) {
        // The doodle is refreshed before the listeners hear of the change.
        super.onPropertyChanged(property);
        // The loop runs over a copy, so a listener may remove itself during the callback.
        for (IDoodleItemListener listener : new ArrayList<>(mListeners)) {
            listener.onPropertyChanged(property);
        }
    }
}
