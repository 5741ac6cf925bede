/*
 * Exposes the AppLog analytics SDK to JavaScript as a Weex module, and each method forwards its
 * script-side arguments to one static AppLog call. The module keeps no state of its own. Where
 * AppLog wants an org.json object, the fastjson argument is written out as text and parsed again.
 * The profile methods check value types first and return false when the input is null where it is
 * required, fails a type check, or cannot be parsed again.
 */
package com.lanridor;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.applog.AppLog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class AppLogModule extends WXModule {

    /**
     * Tag for the WXLogUtils error logs written when a fastjson object cannot be parsed again as
     * org.json.
     */
    private static final String TAG = "AppLogModule";

    @JSMethod(uiThread = false)
    public boolean start() {
        AppLog.start();
        return true;
    }

    /**
     * A null or empty event name returns false and sends nothing. A null params object, or one
     * that org.json fails to parse, still sends the event with null properties and returns true.
     */
    @JSMethod(uiThread = false)
    public boolean onEventV3(String eventName, JSONObject params) {
        if (!TextUtils.isEmpty(eventName)) {
            org.json.JSONObject jsonObject = null;
            if (params != null) {
                // fastjson and org.json objects are unrelated types, so the data is copied through
                // its JSON text.
                String jsonString = params.toString();
                try {
                    jsonObject = new org.json.JSONObject(jsonString);
                } catch (JSONException e) {
                    WXLogUtils.eTag(TAG, e);
                }
            }
            AppLog.onEventV3(eventName, jsonObject);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null is passed straight to AppLog. Otherwise only the top-level entries are copied into a
     * HashMap, so nested values stay fastjson objects.
     */
    @JSMethod(uiThread = false)
    public void setHeaderInfo(JSONObject headerInfo) {
        if (headerInfo == null) {
            AppLog.setHeaderInfo(null);
        } else {
            HashMap<String, Object> map = new HashMap<>();
            Set<String> keys = headerInfo.keySet();
            for (String key : keys) {
                map.put(key, headerInfo.get(key));
            }
            AppLog.setHeaderInfo(map);
        }
    }

    @JSMethod(uiThread = false)
    public void setUserUniqueId(String userUniqueId) {
        AppLog.setUserUniqueID(userUniqueId);
    }

    @JSMethod(uiThread = false)
    public String getAbSdkVersion() {
        return AppLog.getAbSdkVersion();
    }

    /**
     * T is inferred from defaultValue, so the script side decides the type it expects back.
     */
    @JSMethod(uiThread = false)
    public <T>T getABTestConfigValueForKey(String key, T defaultValue) {
        return AppLog.getAbConfig(key, defaultValue);
    }

    @JSMethod(uiThread = false)
    public String getDeviceID() {
        return AppLog.getDid();
    }

    /**
     * If parsing fails this returns false, but AppLog.profileSet is still called, with null.
     */
    @JSMethod(uiThread = false)
    public boolean profileSet(JSONObject profile) {
        boolean success = true;
        org.json.JSONObject profileJSON = null;
        if (profile != null) {
            String jsonString = profile.toString();
            try {
                profileJSON = new org.json.JSONObject(jsonString);
            } catch (JSONException e) {
                success = false;
                WXLogUtils.eTag(TAG, e);
            }
        }
        AppLog.profileSet(profileJSON);
        return success;
    }

    /**
     * Handles null and parse failures the same way as profileSet, but calls profileSetOnce.
     */
    @JSMethod(uiThread = false)
    public boolean profileSetOnce(JSONObject profile) {
        boolean success = true;
        org.json.JSONObject profileJSON = null;
        if (profile != null) {
            String jsonString = profile.toString();
            try {
                profileJSON = new org.json.JSONObject(jsonString);
            } catch (JSONException e) {
                success = false;
                WXLogUtils.eTag(TAG, e);
            }
        }
        AppLog.profileSetOnce(profileJSON);
        return success;
    }

    /**
     * A null profile returns false without calling AppLog. Every value must be an Integer:
     * {"score":3} is sent, while {"score":3.5} or {"score":"3"} sends nothing and returns false.
     */
    @JSMethod(uiThread = false)
    public boolean profileIncrement(JSONObject profile) {
        boolean success = profile != null;
        if (profile != null) {
            Set<String> profileKeys = profile.keySet();
            for (String key : profileKeys) {
                Object value = profile.get(key);
                if (value instanceof Integer)
                    continue;
                else {
                    success = false;
                    break;
                }
            }
            if (success) {
                String jsonString = profile.toString();
                try {
                    org.json.JSONObject profileJSON = new org.json.JSONObject(jsonString);
                    AppLog.profileIncrement(profileJSON);
                } catch (JSONException e) {
                    success = false;
                    WXLogUtils.eTag(TAG, e);
                }
            }
        }
        return success;
    }

    /**
     * A null or empty property name returns false and calls nothing.
     */
    @JSMethod(uiThread = false)
    public boolean profileUnset(String property) {
        boolean success = false;
        if (!TextUtils.isEmpty(property)) {
            AppLog.profileUnset(property);
            success = true;
        }
        return success;
    }

    /**
     * Allowed values are Integer, String, or a JSONArray whose elements are all Strings. For
     * example {"tags":["a","b"]} is sent, but {"tags":["a",1]} is rejected.
     */
    @JSMethod(uiThread = false)
    public boolean profileAppend(JSONObject profile) {
        boolean success = profile != null;
        if (profile != null) {
            Set<String> profileKeys = profile.keySet();
            for (String key : profileKeys) {
                Object value = profile.get(key);
                if (value instanceof Integer || value instanceof String
                        || value instanceof JSONArray) {
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        for (int i = 0; i < array.size(); i++) {
                            Object obj = array.get(i);
                            if (obj instanceof String)
                                continue;
                            success = false;
                            // This break only leaves the array loop and the outer loop goes on,
                            // but nothing sets success back to true, so the profile is still
                            // rejected.
                            break;
                        }
                    }
                } else {
                    success = false;
                    break;
                }
            }
            if (success) {
                String jsonString = profile.toString();
                try {
                    org.json.JSONObject profileJSON = new org.json.JSONObject(jsonString);
                    AppLog.profileAppend(profileJSON);
                } catch (JSONException e) {
                    success = false;
                    WXLogUtils.eTag(TAG, e);
                }
            }
        }
        return success;
    }

    @JSMethod(uiThread = false)
    public boolean hasStarted() {
        return AppLog.hasStarted();
    }

    /**
     * Returns true on every call, whatever state AppLog is in.
     */
    @JSMethod(uiThread = false)
    public boolean trackInited() {
        return true;
    }

}
