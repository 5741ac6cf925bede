/*
 * Tests LogoModule's launcher-icon switching against the app's manifest. replaceAppIcon is
 * expected to enable the alias for a dxmyLogo name and disable the entry or the alias enabled
 * before; resetAppIcon disables all aliases and enables the entry again. The test class is its own
 * UniJSCallback: invoke appends each result to received, which keeps every reply in call order.
 * state() reads each component's enabled setting from the package manager.
 */
package com.soltenix.test.logo;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static android.content.pm.PackageManager.GET_ACTIVITIES;
import static android.content.pm.PackageManager.MATCH_DISABLED_COMPONENTS;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoModuleTest implements UniJSCallback {

    private static final String ENTRY = "io.dcloud.PandoraEntry";

    /**
     * Starts empty so the appended replies form one string to compare.
     */
    private String received = "";
    private PandoraEntry host;
    private LogoModule module;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        module = new LogoModule();
        module.bindInstance(new WXSDKInstance(host));
    }

    /** A dxmyLogo name swaps the entry (or the earlier alias) for its alias, another changes nothing. */
    @Test
    public void replaceAppIconSwitchesEntryToAlias() {
        // The entry's starting state is recorded; an unknown name and an empty object must both
        // leave it unchanged.
        int entry = state(ENTRY);
        replace("otherIcon");
        module.replaceAppIcon(new JSONObject(), this);
        assertEquals(entry, state(ENTRY));
        replace("dxmyLogoXhms");
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(ENTRY));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("com.soltenix.test.logo.dxmyLogoXhms"));
        // All three calls so far, including the two that changed nothing, must have replied
        // success.
        assertEquals("{\"code\":\"success\"}{\"code\":\"success\"}{\"code\":\"success\"}", received);
        replace("dxmyLogoHsdd");
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("com.soltenix.test.logo.dxmyLogoXhms"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("com.soltenix.test.logo.dxmyLogoHsdd"));
        // Switching between aliases keeps the entry disabled.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state(ENTRY));
    }

    /** Reset after a replace disables every alias in the manifest and enables the entry. */
    @Test
    public void resetAppIconRestoresEntry() throws Exception {
        replace("dxmyLogoXhms");
        // resetAppIcon returns its result directly instead of using the callback.
        assertEquals("succeed", module.resetAppIcon());
        int aliases = 0;
        for (ActivityInfo info : host.getPackageManager().getPackageInfo(host.getPackageName(),
                GET_ACTIVITIES | MATCH_DISABLED_COMPONENTS).activities) {
            if (info.targetActivity != null) {
                aliases++;
                assertEquals(info.name, COMPONENT_ENABLED_STATE_DISABLED, state(info.name));
            }
        }
        // The manifest is expected to declare exactly 35 aliases, each checked above.
        assertEquals(35, aliases);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(ENTRY));
    }

    private int state(String className) {
        // A component never changed reads as COMPONENT_ENABLED_STATE_DEFAULT, not ENABLED.
        return host.getPackageManager().getComponentEnabledSetting(new ComponentName(host, className));
    }

    private void replace(String iconName) {
        module.replaceAppIcon(JSON.parseObject("{\"iconName\":\"" + iconName + "\"}"), this);
    }

    @Override
    public void invoke(Object data) {
        // Each reply is appended in its string form with no separator.
        received += data;
    }
}
