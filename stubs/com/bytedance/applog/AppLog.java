package com.bytedance.applog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's entry point: keeps everything it is given in memory. The
 * getters below read it back; setAbConfig plays the server delivering an A/B config.
 */
public final class AppLog {

    private static boolean sStarted;
    private static String sDid;
    private static String sUserUniqueId;
    private static HashMap<String, Object> sHeaderInfo;
    private static String sAbSdkVersion;
    private static final Map<String, Object> sAbConfig = new HashMap<>();
    private static final List<Map.Entry<String, JSONObject>> sEvents = new ArrayList<>();
    private static final Map<String, Object> sProfile = new HashMap<>();

    private AppLog() {
    }

    public static synchronized void start() {
        sStarted = true;
    }

    public static synchronized boolean hasStarted() {
        return sStarted;
    }

    /**
     * Events are only kept in memory here; the SDK itself queues them and uploads them.
     */
    public static synchronized void onEventV3(String event, JSONObject params) {
        sEvents.add(new AbstractMap.SimpleImmutableEntry<>(event, params));
    }

    public static synchronized void setHeaderInfo(HashMap<String, Object> headerInfo) {
        sHeaderInfo = headerInfo == null ? null : new HashMap<>(headerInfo);
    }

    public static synchronized void setUserUniqueID(String id) {
        sUserUniqueId = id;
    }

    public static synchronized String getDid() {
        if (sDid == null) {
            sDid = UUID.randomUUID().toString();
        }
        return sDid;
    }

    public static synchronized String getAbSdkVersion() {
        return sAbSdkVersion;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getAbConfig(String key, T defaultValue) {
        Object value = sAbConfig.get(key);
        return value != null ? (T) value : defaultValue;
    }

    public static synchronized void profileSet(JSONObject profile) {
        for (Map.Entry<String, Object> e : entries(profile)) {
            sProfile.put(e.getKey(), e.getValue());
        }
    }

    public static synchronized void profileSetOnce(JSONObject profile) {
        for (Map.Entry<String, Object> e : entries(profile)) {
            if (!sProfile.containsKey(e.getKey())) {
                sProfile.put(e.getKey(), e.getValue());
            }
        }
    }

    public static synchronized void profileIncrement(JSONObject profile) {
        for (Map.Entry<String, Object> e : entries(profile)) {
            if (!(e.getValue() instanceof Number)) {
                continue;
            }
            Number add = (Number) e.getValue();
            Object old = sProfile.get(e.getKey());
            Number base = old instanceof Number ? (Number) old : 0;
            if (isIntegral(base) && isIntegral(add)) {
                long sum = base.longValue() + add.longValue();
                sProfile.put(e.getKey(), sum == (int) sum ? (Object) (int) sum : (Object) sum);
            } else {
                sProfile.put(e.getKey(), base.doubleValue() + add.doubleValue());
            }
        }
    }

    public static synchronized void profileAppend(JSONObject profile) {
        for (Map.Entry<String, Object> e : entries(profile)) {
            Object old = sProfile.get(e.getKey());
            List<Object> list;
            if (old instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> existing = (List<Object>) old;
                list = existing;
            } else {
                list = new ArrayList<>();
                if (old != null) {
                    list.add(old);
                }
                sProfile.put(e.getKey(), list);
            }
            Object value = e.getValue();
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.opt(i));
                }
            } else {
                list.add(value);
            }
        }
    }

    public static synchronized void profileUnset(String key) {
        sProfile.remove(key);
    }

    /** Events in the order they were sent, each as (event name, params). */
    public static synchronized List<Map.Entry<String, JSONObject>> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sEvents));
    }

    public static synchronized HashMap<String, Object> getHeaderInfo() {
        return sHeaderInfo == null ? null : new HashMap<>(sHeaderInfo);
    }

    public static synchronized String getUserUniqueID() {
        return sUserUniqueId;
    }

    /** Current profile; appended keys hold a List of the appended values. */
    public static synchronized Map<String, Object> getProfile() {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : sProfile.entrySet()) {
            Object v = e.getValue();
            copy.put(e.getKey(), v instanceof List ? Collections.unmodifiableList(new ArrayList<>((List<?>) v)) : v);
        }
        return Collections.unmodifiableMap(copy);
    }

    /** Plays the server delivering an A/B config; a null config clears it. */
    public static synchronized void setAbConfig(String abSdkVersion, Map<String, Object> config) {
        sAbConfig.clear();
        if (config == null) {
            sAbSdkVersion = null;
        } else {
            sAbSdkVersion = abSdkVersion;
            sAbConfig.putAll(config);
        }
    }

    private static List<Map.Entry<String, Object>> entries(JSONObject json) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                list.add(new AbstractMap.SimpleImmutableEntry<>(key, json.opt(key)));
            }
        }
        return list;
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
