/*
 * Builds the sign-in and pay callback activities one after the other under Robolectric. For each,
 * it checks that the package manager reports the component as exported and that setup left it
 * resumed.
 */
package com.ixdafen.www.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WxCallbackActivitiesTest {

    /** The sign-in and pay callbacks are exported in the manifest and come up. */
    @Test
    public void callbackActivitiesAreExportedAndStart() throws Exception {
        for (Class<? extends Activity> type : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // Flag 0 is enough because the exported bit is part of the plain ActivityInfo for the
            // component.
            assertTrue(activity.getPackageManager().getActivityInfo(new ComponentName(activity, type), 0).exported);
            assertTrue(activity.isResumed());
        }
    }
}
