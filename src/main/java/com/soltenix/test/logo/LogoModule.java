/*
 * Switches the launcher icon from JavaScript by setting the enabled state of manifest activity
 * aliases through PackageManager. replaceAppIcon and resetAppIcon both call disableAliases first,
 * so at most one listed alias stays enabled. They then enable either the chosen alias or the
 * default entry io.dcloud.PandoraEntry. The enable and disable helpers read the current setting
 * and write only when it differs, and they pass DONT_KILL_APP so the running process is not
 * stopped. The module holds no state, because the settings persist in the package manager.
 */
package com.soltenix.test.logo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class LogoModule extends UniModule {
    /**
     * Used only by the Log.e call in replaceAppIcon.
     */
    String TAG = "LogoModule";

    /**
     * Switches the launcher icon by disabling the default entry and every other alias, then
     * enabling the alias whose simple name is iconName. Only names containing "dxmyLogo" are
     * acted on, but the callback reports success either way.
     */
    @UniJSMethod(uiThread = true)
    public void replaceAppIcon(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
        // A missing "iconName" key gives null here, which changes nothing like any other name.
        String iconName = options.getString("iconName");
        // The class name is the fixed package prefix plus iconName, so iconName must match an
        // alias's simple name exactly. For example, dxmyLogoXhms gives
        // com.soltenix.test.logo.dxmyLogoXhms.
        if (iconName != null && iconName.contains("dxmyLogo")) {
            Context context = mUniSDKInstance.getContext();
            // The earlier alias and the default entry are disabled before the new alias is enabled.
            disableAliases(context);
            disabledComponent(context, "io.dcloud.PandoraEntry");
            enableComponent(context, "com.soltenix.test.logo." + iconName);
        }
        // A null callback is skipped, and the icon change itself does not depend on it.
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }


    /**
     * Restores the default icon by disabling every known alias and then enabling the default
     * entry.
     */
    @UniJSMethod(uiThread = false)
    public String resetAppIcon() {
        Context context = mUniSDKInstance.getContext();
        disableAliases(context);
        enableComponent(context, "io.dcloud.PandoraEntry");
        // Returns the same string on every call, so the script side gets no result for each step.
        return "succeed";
    }


    /**
     * Any alias added to the manifest must also be listed here, or it stays enabled after a reset
     * or a switch.
     */
    private void disableAliases(Context context) {
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoXhms");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoHsdd");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoLxhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoHmjy");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoBqhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoDyhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoDfhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoHhhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoSsths");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoSfhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoTsys");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoWdhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoDyhsJn");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoYhms");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoYljy");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoYqms");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoZyhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoZqyk");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoHyhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoXfhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoGyms");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoXzhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoZhuoyhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoYyms");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoGlms");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoHtms");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoLhgl");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoYzeg");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoMmc");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoDysmy");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoJrys");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoJmbp");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoLyhs");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoWfsmy");
        disabledComponent(context, "com.soltenix.test.logo.dxmyLogoTjms");
    }


    /**
     * Only an explicit ENABLED setting skips the write. A component still in the DEFAULT state,
     * which it has before any change, is written as ENABLED explicitly. ComponentName takes the
     * package from context, so the alias must belong to this app.
     */
    private void enableComponent(Context context, String componentClassName) {
        ComponentName componentName = new ComponentName(context, componentClassName);
        if (isComponentEnabled(context, componentName)) {
            return;
        }
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Skips only when the setting is already an explicit DISABLED. A component in the DEFAULT
     * state is written as DISABLED even if its manifest entry already disables it.
     */
    private void disabledComponent(Context context, String componentClassName) {
        ComponentName componentName = new ComponentName(context, componentClassName);
        if (isComponentDisabled(context, componentName)) {
            return;
        }
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Compares the stored setting and not the manifest's declared flag, so this returns false for
     * DEFAULT. The callers unbox the Boolean it returns.
     */
    public Boolean isComponentEnabled(Context context, ComponentName componentName) {
        int state = context.getPackageManager().getComponentEnabledSetting(componentName);
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Like isComponentEnabled, this checks only the stored setting, so a component in the DEFAULT
     * state is not reported as disabled.
     */
    public Boolean isComponentDisabled(Context context, ComponentName componentName) {
        int state = context.getPackageManager().getComponentEnabledSetting(componentName);
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

}
