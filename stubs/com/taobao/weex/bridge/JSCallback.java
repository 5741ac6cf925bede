package com.taobao.weex.bridge;

/** Stand-in for the hybrid-app host SDK's callback handing a result back to JS. */
public interface JSCallback {

    void invoke(Object data);
}
