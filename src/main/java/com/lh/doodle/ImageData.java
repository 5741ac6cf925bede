/*
 * Export result holding the written file's path and name, a success flag and a message; it
 * implements Serializable and holds only strings and a boolean.
 */
package com.lh.doodle;

import java.io.Serializable;

/**
 * 导出图片的结果，以JSON形式回传给JS端
 */
public class ImageData implements Serializable {

    private String path;
    private String name;
    /**
     * success is false until it is set, so a result that is never filled in reads as a failure.
     */
    private boolean success;
    private String message;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
