/*
 * Serializable holder for the result of a save: a path plus a status that is compared against
 * SUCCESS (0) or ERROR (-1).
 */
package com.lh.doodle.event;

import java.io.Serializable;

/**
 * 保存结果的事件
 */
public class SaveEvent implements Serializable {
    public static int SUCCESS = 0;
    public static int ERROR = SUCCESS - 1;

    private String savePath;

    /**
     * Starts at 0, which equals SUCCESS, until setStatus is called.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
