/*
 * Mutable carrier of one brush change, with shape index, colour, size and alpha as ints that stay
 * zero until set. Unlike BrushParams it has no scale and is not Serializable.
 */
package com.lh.doodle.event;

/**
 * 画笔设置的事件：形状、颜色、大小、透明度
 */
public class BrushEvent {

    private int shapeIndex;
    private int color;
    private int size;
    private int alpha;

    public int getShapeIndex() {
        return shapeIndex;
    }

    public void setShapeIndex(int shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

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

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
