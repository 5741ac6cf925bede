package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the hybrid-app host SDK's module base class: the host binds the instance with
 * bindInstance and forwards activity results to onActivityResult.
 */
public class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void bindInstance(WXSDKInstance instance) {
        mWXSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
