/*
 * Event object holding a single int position, fixed when it is constructed.
 */
package com.lh.doodle.event;

/**
 * 点击涂抹的事件
 */
public class ResetEditEvent {

    private int position;

    public ResetEditEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
