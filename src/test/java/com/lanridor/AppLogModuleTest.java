/*
 * Drives the AppLog module, bound to a host entry activity, and reads the results back from
 * AppLog's own state: the event list, header info, user id, A/B config and profile map. Each test
 * checks both the module's boolean answer and whether AppLog changed, so a refused call must leave
 * AppLog's state as it was.
 */
package com.lanridor;

import static com.alibaba.fastjson.JSON.parseObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.applog.AppLog;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntry;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLogModuleTest {

    private final AppLogModule module = new AppLogModule();

    @Before
    public void setUp() {
        // JUnit makes a new test object, and so a new module, for every test; this binding runs
        // before each one.
        module.bindInstance(new WXSDKInstance(Robolectric.buildActivity(PandoraEntry.class).setup().get()));
    }

    /** Start, then events reach AppLog with org.json params; an empty name is refused. */
    @Test
    public void startAndEvents() {
        assertTrue(module.start() && module.hasStarted() && module.trackInited());
        assertTrue(module.onEventV3("play", parseObject("{\"title\":\"t1\"}")));
        // The new event is read from the end of the list because events from earlier calls may
        // come before it. The count is kept to prove that the empty-name call adds nothing.
        int count = AppLog.getEvents().size();
        assertEquals("play", AppLog.getEvents().get(count - 1).getKey());
        assertEquals("t1", AppLog.getEvents().get(count - 1).getValue().optString("title"));
        assertFalse(module.onEventV3("", null));
        assertEquals(count, AppLog.getEvents().size());
    }

    /** Header info and user id reach AppLog; the device id is stable. */
    @Test
    public void identity() {
        module.setHeaderInfo(parseObject("{\"channel\":\"store\"}"));
        assertEquals("store", AppLog.getHeaderInfo().get("channel"));
        module.setUserUniqueId("user-42");
        assertEquals("user-42", AppLog.getUserUniqueID());
        String did = module.getDeviceID();
        assertTrue(!did.isEmpty() && did.equals(module.getDeviceID()));
    }

    /** The delivered A/B config is read back; an unset key gives the caller's default. */
    @Test
    public void abConfig() {
        // Version and config are set on AppLog directly, as if delivered, so only the module's
        // reading of them is under test.
        AppLog.setAbConfig("ab-7", Map.of("color", "red"));
        assertEquals("ab-7", module.getAbSdkVersion());
        assertEquals("red", module.getABTestConfigValueForKey("color", "blue"));
        assertEquals("blue", module.getABTestConfigValueForKey("size", "blue"));
    }

    /** Profile set, set once, increment (Integers only), unset, append, with their refusals. */
    @Test
    public void profile() {
        assertTrue(module.profileSet(parseObject("{\"p_name\":\"ann\"}")));
        // Set once keeps p_name as ann from the earlier set, but still adds p_city, which had no
        // value.
        assertTrue(module.profileSetOnce(parseObject("{\"p_name\":\"bob\",\"p_city\":\"rome\"}")));
        assertEquals("ann", profile("p_name"));
        assertEquals("rome", profile("p_city"));
        assertTrue(module.profileIncrement(parseObject("{\"p_n\":2}")));
        // One Double among Integers refuses the whole batch, so p_n stays 2 rather than becoming
        // 3.
        assertFalse(module.profileIncrement(parseObject("{\"p_n\":1,\"p_x\":1.5}")));
        assertEquals(2, profile("p_n"));
        assertTrue(module.profileUnset("p_city") && !module.profileUnset(""));
        assertEquals(null, profile("p_city"));
        assertTrue(module.profileAppend(parseObject("{\"p_tags\":[\"a\"],\"p_i\":1,\"p_s\":\"s\"}")));
        // A list mixing a string and a number is refused, so p_tags still holds only a.
        assertFalse(module.profileAppend(parseObject("{\"p_tags\":[\"c\",2]}")));
        assertEquals(List.of("a"), profile("p_tags"));
    }

    private static Object profile(String key) {
        return AppLog.getProfile().get(key);
    }
}
