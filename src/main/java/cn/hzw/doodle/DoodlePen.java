package cn.hzw.doodle;

import cn.hzw.doodle.core.IDoodlePen;

/** The pens. BRUSH and ERASER draw strokes; TEXT and BITMAP create items on a tap. */
public enum DoodlePen implements IDoodlePen {
    /**
     * Draws the current shape in the current colour.
     */
    BRUSH,
    /** Freehand strokes that show the background picture again. */
    ERASER,
    TEXT,
    BITMAP,
    /** Only a key for a remembered size; it draws nothing. */
    MOSAIC;

    @Override
    public boolean isSelectable() {
        // Only TEXT and BITMAP; outside edit mode a tap with them asks the listener to create an
        // item.
        return this == TEXT || this == BITMAP;
    }
}
