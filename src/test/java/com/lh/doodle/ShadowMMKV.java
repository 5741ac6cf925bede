package com.lh.doodle;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for MMKV's native start-up: libmmkv.so is Android-only, so under Robolectric
 * initialize only reports the would-be root folder.
 */
@Implements(MMKV.class)
public class ShadowMMKV {

    @Implementation
    protected static String initialize(Context context) {
        // Only the path is returned; the mmkv folder itself is never created here.
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }
}
