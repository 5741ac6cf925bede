/*
 * Serializable carrier of the current brush: colour, size, shape index, alpha and a scale, all
 * zero until set. Because it is Serializable, it can be put into a Bundle or an Intent extra.
 */
package com.lh.doodle.dialog;

import java.io.Serializable;

/**
 * 打开画笔弹窗时传入的当前画笔设置
 */
public class BrushParams implements Serializable {

    private int color;
    private int size;
    private int shapeIndex;
    private int alpha;
    /**
     * scale is the only float field; the other four are ints.
     */
    private float scale;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getShapeIndex() {
        return shapeIndex;
    }

    public void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
