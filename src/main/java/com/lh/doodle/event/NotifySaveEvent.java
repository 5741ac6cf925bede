package com.lh.doodle.event;

/**
 * 通知保存的事件
 */
public class NotifySaveEvent {
}
