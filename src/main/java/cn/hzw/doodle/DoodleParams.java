package cn.hzw.doodle;

import android.graphics.Color;

/** Settings a host reads when it sets up a {@link DoodleView}. */
public class DoodleParams {

    /** Whether a stroke may start outside the picture. */
    public boolean mIsDrawableOutside = false;
    /** Bounds of the user zoom, 1 = fitted. */
    public float mMinScale = 0.25f;
    /**
     * zoomTo clamps the user zoom into [min, max]. A value of 5 shows the picture at most five
     * times its fitted size.
     */
    public float mMaxScale = 5f;
    /** Cache finished items in a picture-sized layer so a stroke in progress redraws cheaply. */
    public boolean mOptimizeDrawing = true;
    /**
     * An ARGB int, like the one DoodleColor takes.
     */
    public int mPaintColor = Color.RED;
    /** Pen size in picture pixels; used when mPaintUnitSize is not positive. */
    public float mPaintPixelSize = -1;
    /** Pen size in unit sizes (dp on screen at the fitted scale). */
    public float mPaintUnitSize = DoodleView.DEFAULT_SIZE_DP;
    /** Where to save: null or empty = the host's default place. */
    public String mSavePath;
    /** Whether mSavePath is a folder (a file name is made) or the file itself. */
    public boolean mSavePathIsDir;
    /** Whether a pinch in edit mode scales the selected item. */
    public boolean mSupportScaleItem = true;
    /** Magnifier zoom, handed to {@link DoodleView#setZoomerScale(float)}. */
    public float mZoomerScale = 2.5f;
}
