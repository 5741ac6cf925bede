package cn.hzw.doodle.core;

import cn.hzw.doodle.DoodleShape;

/**
 * The doodle canvas: a picture with items drawn over it. All sizes and positions are in picture
 * coordinates, i.e. pixels of the background bitmap.
 */
public interface IDoodle {

    /**
     * The current drawing tool; a selectable pen makes a tap create an item instead of a stroke.
     */
    IDoodlePen getPen();

    void setPen(IDoodlePen pen);

    DoodleShape getShape();

    void setShape(DoodleShape shape);

    /** Pen size in picture pixels: stroke width, text size or bitmap width. */
    float getSize();

    /**
     * Same unit as getSize: picture pixels.
     */
    void setSize(float size);

    IDoodleColor getColor();

    void setColor(IDoodleColor color);

    /** Picture pixels per dp on screen at the fitted scale. */
    float getUnitSize();

    /** Whether a stroke may start outside the picture. */
    boolean isDrawableOutside();

    /**
     * Only strokes that start after this call follow the new setting.
     */
    void setIsDrawableOutside(boolean drawableOutside);

    void addItem(IDoodleItem item);

    void removeItem(IDoodleItem item);

    /** Redraws the canvas after items changed. */
    void refresh();

    /** Renders picture and items at the picture's size and hands the result to the listener. */
    void save();

    /**
     * Lowest canvas zoom a pinch can reach when it is not scaling an item.
     */
    void setDoodleMinScale(float minScale);

    /**
     * Highest canvas zoom a pinch can reach when it is not scaling an item.
     */
    void setDoodleMaxScale(float maxScale);

    /** Magnifier zoom; stored for the host, not drawn by this engine. */
    void setZoomerScale(float scale);
}
