package com.taobao.weex.utils;

import android.util.Log;

/** Stand-in for the hybrid-app host SDK's logging helper, writing to android.util.Log. */
public final class WXLogUtils {

    private WXLogUtils() {
    }

    public static void eTag(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
