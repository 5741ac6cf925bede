package cn.hzw.doodle;

import android.graphics.Bitmap;

import cn.hzw.doodle.core.IDoodle;

/** Lifecycle callbacks of a {@link DoodleView}. */
public interface IDoodleListener {

    /**
     * The picture rendered by {@link IDoodle#save()} at the picture's own size; {@code callback}
     * redraws the view and may be run once the bitmap has been stored.
     */
    void onSaved(IDoodle doodle, Bitmap doodleBitmap, Runnable callback);

    /** Called once, when the view first has a size and the picture is fitted. */
    void onReady(IDoodle doodle);
}
