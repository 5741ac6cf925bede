package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/** Stand-in for the app framework's JS callback; the same contract as the host SDK's JSCallback. */
public interface UniJSCallback extends JSCallback {
}
