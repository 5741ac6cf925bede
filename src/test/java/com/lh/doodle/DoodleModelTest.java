/*
 * Robolectric tests drive DoodleModel bound to a WXSDKInstance over a PandoraEntry activity. They
 * check which screen each open call starts, how permission answers turn into toasts or the
 * settings screen, and that an editor result passed to onActivityResult reaches the right JS
 * callback as JSON. The helpers build a PNG, a JSCallback proxy that records what it receives, and
 * export(), which runs the editor on the captured intent through a confirmed save. setUp runs
 * before each test and is also called mid-test to get a fresh host and module.
 */
package com.lh.doodle;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.alibaba.fastjson.JSON.parseObject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.PandoraEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics makes Bitmap encoding and the editor's drawing run for real, so png() gives
 * decodable bytes and export() writes a real JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleModelTest {

    /**
     * The order matters: answer() puts its camera result at index 0 and denials at 1 and 2 to
     * match this array.
     */
    private static final String[] PERMISSIONS = {permission.CAMERA,
            permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE};

    private PandoraEntry host;
    private DoodleModel module;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, and shadowOf(host) then
        // records the activities it starts.
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        module = new DoodleModel();
        // The instance's context decides where the module starts screens;
        // openDoodleStartsMainScreen rebinds with the Application to reach the non-Activity
        // branch.
        module.bindInstance(new WXSDKInstance(host));
    }

    /** Opens the picker screen from an Activity; another context only toasts. */
    @Test
    public void openDoodleStartsMainScreen() {
        module.openDoodle();
        // getNextStartedActivity pops the intent; the Application's own shadow records starts made
        // from it, so the later null there means the second call started nothing.
        assertEquals(DoodleMainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        module.bindInstance(new WXSDKInstance(host.getApplication()));
        module.openDoodle();
        assertTrue(toasted("非Activity上下文不能打开界面"));
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
    }

    /** The export reaches the callback as ImageData JSON; an empty url or other results do not. */
    @Test
    public void base64ExportReachesCallback() {
        // With all three permissions granted, the test expects the editor to start at once instead
        // of a permission request.
        shadowOf(host.getApplication()).grantPermissions(PERMISSIONS);
        // Flag 0 is Base64.DEFAULT; the started intent must carry this exact string as its
        // imgBase64 extra.
        String base64 = Base64.encodeToString(png(), 0);
        List<Object> received = new ArrayList<>();
        // Collects anything sent to the callback of the rejected empty-url call, which must stay
        // empty to the end.
        List<Object> other = new ArrayList<>();
        module.openDoodle(base64, callback(received));
        // Popping this intent means the following null check proves that the empty-url call
        // started nothing.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(DoodleContainerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(base64, started.intent.getStringExtra("imgBase64"));
        module.openDoodleByUrl(parseObject("{\"url\":\"\"}"), callback(other));
        // The expected toast is the message followed directly by the raw JSON argument.
        assertTrue(toasted("图片地址不能为空{\"url\":\"\"}"));
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // One result Intent from a real save is reused for all three deliveries below.
        Intent data = export(started);
        // A cancelled result and an unknown request code (7) carrying the same data must both be
        // ignored, so only the matching RESULT_OK reaches the callback.
        module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, data);
        module.onActivityResult(7, Activity.RESULT_OK, data);
        assertTrue(received.isEmpty());
        module.onActivityResult(started.requestCode, Activity.RESULT_OK, data);
        // The callback gets a JSON string; parsed, its path must name an existing .jpg file whose
        // name equals the name field.
        var result = parseObject((String) received.get(0));
        File file = new File(result.getString("path"));
        assertTrue(file.isFile() && file.getName().equals(result.getString("name")) && file.getName().endsWith(".jpg"));
        assertTrue(result.getBooleanValue("success"));
        assertEquals("导出成功", result.getString("message"));
        assertTrue(other.isEmpty());
    }

    /** Glide fetches the url, the editor opens by path, and only this callback gets the result. */
    @Test
    public void urlExportReachesItsOwnCallback() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(PERMISSIONS);
        // An earlier base64 open registers its own callback and its intent is popped unanswered;
        // after the url open only the newest callback may fire.
        List<Object> earlier = new ArrayList<>();
        module.openDoodle(Base64.encodeToString(png(), 0), callback(earlier));
        shadowOf(host).getNextStartedActivityForResult();
        // The url is a local file path, so the fetch needs no network.
        File image = new File(host.getCacheDir(), "picked.png");
        Files.write(image.toPath(), png());

        List<Object> received = new ArrayList<>();
        module.openDoodleByUrl(parseObject("{\"url\":\"" + image + "\",\"isShowShare\":\"true\"}"), callback(received));
        IntentForResult started = null;
        // The load finishes off the main thread, so the loop idles the main looper and polls,
        // sleeping 20 ms after each miss: 500 tries is about 10 s at most, after which started
        // stays null and the test fails.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(host).getNextStartedActivityForResult();
            Thread.sleep(started == null ? 20 : 0);
        }
        // The editor's file must hold exactly the PNG bytes written, compared against a fresh
        // png() call.
        assertArrayEquals(png(), Files.readAllBytes(new File(started.intent.getStringExtra("imgPath")).toPath()));
        // The isShowShare value passes through as the string "true".
        assertEquals("true", started.intent.getStringExtra("isShowShare"));

        module.onActivityResult(started.requestCode, Activity.RESULT_OK, export(started));
        assertTrue(parseObject((String) received.get(0)).getBooleanValue("success"));
        assertTrue(earlier.isEmpty());
    }

    /** Rules: partial grant (rest plainly denied) and permanent denial toast; the last opens settings. */
    @Test
    public void permissionOutcomes() {
        // The picker's toast skips a repeat within 1 s of a static time stamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        // Nothing is granted, so this call requests permissions; the null callback is never
        // reached because no export follows.
        module.openDoodle("", null);
        // Camera granted, both storage permissions denied, rationale still showable: the expected
        // partial-grant outcome.
        answer(true, PERMISSION_GRANTED);
        assertTrue(toasted("部分权限未授权"));
        // showedToast checks a plain toast, unlike toasted(), which reads a custom view.
        assertTrue(ShadowToast.showedToast("获取权限失败"));

        // A new page: one answered by hand keeps its request pending.
        setUp();
        // Clearing the toasts keeps the first half's toasts from satisfying the checks below.
        ShadowToast.reset();
        module.openDoodleByUrl(parseObject("{\"url\":\"file:///x.png\"}"), null);
        // Everything is denied and no rationale may be shown, which the module is expected to
        // treat as permanent denial.
        answer(false, PERMISSION_DENIED);
        assertTrue(toasted("请手动授予相应的权限"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
    }

    /**
     * Answers the host's latest permission request. The rationale flag is set on all three
     * permissions, and only the camera result varies; both storage permissions are always denied.
     */
    private void answer(boolean rationale, int cameraResult) {
        for (String permission : PERMISSIONS) {
            shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        // Robolectric records each requestPermissions call; the last one supplies the request code
        // and permission list to answer with.
        var request = shadowOf(host).getLastRequestedPermission();
        // Calling the host's onRequestPermissionsResult directly plays the system delivering the
        // user's answer.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{cameraResult, PERMISSION_DENIED, PERMISSION_DENIED});
    }

    /** Taps save and confirms; returns the finished editor's result. */
    private static Intent export(IntentForResult started) {
        // The editor is built from the very intent the module started, so its extras (base64 or
        // path) are what it loads.
        var controller = Robolectric.buildActivity(DoodleContainerActivity.class, started.intent).setup();
        Activity editor = controller.get();
        // Advancing the main looper 500 ms lets start-up tasks posted during setup run before the
        // save tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        editor.findViewById(cn.hzw.doodle.R.id.fl_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result code is checked before destroy; the result Intent is still readable from the
        // shadow afterwards.
        controller.destroy();
        return shadowOf(editor).getResultIntent();
    }

    /** utilcode's toast: a custom view, its text in android:id/message. */
    private static boolean toasted(String text) {
        // Matches any toast shown since the last ShadowToast.reset, not only the latest one.
        return ShadowToast.showedCustomToast(text, android.R.id.message);
    }

    private static byte[] png() {
        // createBitmap gives a 40x30 bitmap of zero (transparent) pixels; the same bitmap encodes
        // to the same bytes, which urlExportReachesItsOwnCallback relies on.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static JSCallback callback(List<Object> received) {
        // Each call through the proxy adds its first argument to the list; the boolean from add is
        // discarded for void interface methods.
        return (JSCallback) Proxy.newProxyInstance(JSCallback.class.getClassLoader(),
                new Class<?>[]{JSCallback.class}, (proxy, method, args) -> received.add(args[0]));
    }
}
