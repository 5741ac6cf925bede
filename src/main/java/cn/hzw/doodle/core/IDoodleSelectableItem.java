package cn.hzw.doodle.core;

import android.graphics.RectF;

/** An item that can be tapped, selected, moved and scaled in edit mode (text, bitmap). */
public interface IDoodleSelectableItem extends IDoodleItem {

    IDoodlePen getPen();

    IDoodleColor getColor();

    /**
     * Same unit as IDoodle#getSize: picture pixels.
     */
    float getSize();

    boolean isSelected();

    void setSelected(boolean selected);

    /** Hit test with picture coordinates. */
    boolean contains(float x, float y);

    /** Writes the item's bounds (scale applied) in picture coordinates to {@code out}. */
    void getBounds(RectF out);

    /**
     * The listener hears PROPERTY_ changes of this item until it is removed.
     */
    void addItemListener(IDoodleItemListener listener);

    void removeItemListener(IDoodleItemListener listener);
}
