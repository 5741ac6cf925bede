/*
 * Event object holding one eraser size, fixed when it is constructed.
 */
package com.lh.doodle.event;

/**
 * 清除按钮的事件
 */
public class EraserEvent {

    private int size;

    public EraserEvent(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
