package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Stand-in for the hybrid-app host SDK's older callback type, a UniJSCallback under its weex name. */
public interface JSCallback extends UniJSCallback {
}
