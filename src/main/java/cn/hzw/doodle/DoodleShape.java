package cn.hzw.doodle;

/** What a brush drag draws, from touch-down to release. */
public enum DoodleShape {
    /** The finger's path. */
    HAND_WRITE,
    /**
     * From the touch-down point to the current point.
     */
    LINE,
    /** Centred on the touch-down point, through the current point. */
    HOLLOW_CIRCLE,
    /** Corners at the touch-down point and the current point. */
    HOLLOW_RECT,
    /** A line with a head at the current point. */
    ARROW,
    /** A line with heads at both ends. */
    DOUBLE_ARROW
}
