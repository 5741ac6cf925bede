/*
 * Carries a chosen background in one of two forms: the constructor that is used sets either the
 * bitmap or the path, and the other stays null.
 */
package com.lh.doodle.event;

import android.graphics.Bitmap;

/**
 * 选择背景的事件：预置背景带图片，相册选择的带路径
 */
public class SelectBgEvent {

    private Bitmap bitmap;
    private String path;

    public SelectBgEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public SelectBgEvent(String path) {
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }
}
