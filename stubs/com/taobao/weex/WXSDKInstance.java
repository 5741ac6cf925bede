package com.taobao.weex;

import android.content.Context;

/** Stand-in for the hybrid-app host SDK's page instance: only carries the Context modules run in. */
public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
