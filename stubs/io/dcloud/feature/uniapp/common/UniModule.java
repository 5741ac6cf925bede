package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

/**
 * Stand-in for the app framework's module base class: binding sets mUniSDKInstance and the
 * inherited mWXSDKInstance to the same instance.
 */
public class UniModule extends WXModule {

    public WXSDKInstance mUniSDKInstance;

    @Override
    public void bindInstance(WXSDKInstance instance) {
        super.bindInstance(instance);
        mUniSDKInstance = instance;
    }
}
