package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the app framework's callback handing a result back to JS. */
public interface UniJSCallback {

    /**
     * Only invoke; the framework's callback also has invokeAndKeepAlive.
     */
    void invoke(Object data);
}
