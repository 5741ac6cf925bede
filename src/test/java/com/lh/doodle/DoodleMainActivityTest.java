/*
 * Opens the picker entry activity and taps select, which makes a permission request, then answers
 * that request with chosen grant results. The results decide what follows: either the image picker
 * and, once its result listener is fed a file, a container editor started for result, or toasts
 * and, in the full-denial case, the app's settings page. Toasts are read back as text in the order
 * they were shown.
 */
package com.lh.doodle;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.hzw.doodle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleMainActivityTest {

    private ActivityController<DoodleMainActivity> controller;
    private DoodleMainActivity activity;

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void open() throws Exception {
        // Only one activity is alive at a time; open destroys the previous one, and tearDown
        // destroys the last.
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(DoodleMainActivity.class).setup();
        activity = controller.get();
        // Moves the picker library's last-click time far into the past so the select click is not
        // swallowed as a double click. Half of Long.MIN_VALUE keeps a difference from the current
        // time within long range.
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, Long.MIN_VALUE / 2);
        activity.findViewById(R.id.btn_select).performClick();
    }

    private void answer(int... results) {
        // The request made by the select click supplies the code and permission names, so the
        // results must follow their order and count, three here.
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // Drops any start queued before the answer, so later reads see only the starts the answer
        // causes.
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        // Work posted by the answer runs here, before the test looks for started activities or
        // toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Granted permissions open the picker; the picked image opens the container with save hidden. */
    @Test
    public void pickedImageOpensContainerWithSaveHidden() throws Exception {
        open();
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(PictureSelectorSupporterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        File file = new File(activity.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setRealPath(file.getPath());
        // Hands the file straight to the picker's result listener, as the picker would on a
        // selection.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(List.of(media)));

        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DoodleContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getPath(), intent.getStringExtra("imgPath"));
        assertEquals("false", intent.getStringExtra("isShowShare"));
        ActivityController<DoodleContainerActivity> container =
                Robolectric.buildActivity(DoodleContainerActivity.class, intent).setup();
        assertEquals(View.INVISIBLE, container.get().findViewById(R.id.fl_save).getVisibility());
        container.destroy();
    }

    /** A partial grant and a denial toast without the picker; a permanent denial opens settings. */
    @Test
    public void refusalsToastAndPermanentDenialOpensSettings() throws Exception {
        open();
        // Set before the answer because the results are handled when they arrive, and this case
        // must end in the two toasts with no activity started.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals(List.of("部分权限未授权", "获取权限失败"), toasts());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clears shown toasts so the second list holds only those from the full denial.
        ShadowToast.reset();
        open();
        answer(PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals(List.of("请手动授予相应的权限"), toasts());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's details page through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Each toast's text is read from its android.R.id.message view, so toasts without that
        // view would break this helper.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString());
        }
        return texts;
    }
}
