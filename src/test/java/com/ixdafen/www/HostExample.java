package com.ixdafen.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The hybrid-app host's part, played under Robolectric: it starts the host entry, reads the
 * plug-in registration, creates the named module on the entry activity, calls one method with
 * JSON arguments (a callback stands for each JSCallback), prints what comes back, lets the
 * activity that the call started come up, saves a PNG of it under target/, and forwards its
 * result to the module. Asserts nothing; the test run skips it by its name.
 * <pre>
 * mvn -q test -Dtest=HostExample -Dmodule=DoodleModel -Dmethod=openDoodle -Dargs='["&lt;base64&gt;"]' \
 *     -Dtaps=fl_save,android:id/button1
 * </pre>
 * -Dgrant=false: the user has not allowed the permissions; -Dtaps: view ids the user taps in order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    /**
     * Any value of -Dgrant other than "true" (case ignored) leaves every permission ungranted.
     */
    @Test
    public void run() throws Exception {
        PandoraEntry entry = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        if (Boolean.parseBoolean(System.getProperty("grant", "true"))) {
            // Grants exactly the permissions the manifest requests, as read back with
            // GET_PERMISSIONS.
            shadowOf(entry.getApplication()).grantPermissions(permissionsOf(entry));
        }
        WXModule module = createModule(entry, System.getProperty("module", "DoodleModel"));
        Object result = call(module, System.getProperty("method", "openDoodle"),
                JSON.parseArray(System.getProperty("args", "[]")));
        System.out.println("returned: " + result);

        // Null when nothing was started in time; the screenshot and taps then work on the entry
        // activity itself.
        ShadowActivity.IntentForResult started = waitForStartedActivity(entry);
        Activity top = entry;
        if (started != null) {
            // Built from the recorded intent so the new activity sees the extras the module put on
            // it.
            top = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        screenshot(top, new File("target/host-example.png"));
        // Splitting "" gives one empty string, and ",," gives empties too; the isEmpty check skips
        // them.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                tap(top, tap);
            }
        }
        // Only a finished activity has a result to forward. A plain start arrives with request
        // code -1.
        if (started != null && top.isFinishing()) {
            module.onActivityResult(started.requestCode, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
    }

    private static String[] permissionsOf(Activity activity) throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    /** Looks the module's class up in the registration file by the name the JS side requires. */
    private static WXModule createModule(Activity host, String name) throws Exception {
        String json;
        try (InputStream in = host.getAssets().open("dcloud_uniplugins.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Expects "nativePlugins" as groups, each holding "plugins" entries with "name" and
        // "class"; the first matching name wins.
        for (Object group : JSON.parseObject(json).getJSONArray("nativePlugins")) {
            for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject p = (JSONObject) plugin;
                if (name.equals(p.getString("name"))) {
                    // The class needs a public no-argument constructor.
                    WXModule module = (WXModule) Class.forName(p.getString("class")).getDeclaredConstructor().newInstance();
                    // Bound before use so the module's instance context is the host activity.
                    module.bindInstance(new WXSDKInstance(host));
                    return module;
                }
            }
        }
        throw new IllegalArgumentException("no module registered as " + name);
    }

    /**
     * Picks the first public method with this name where every parameter is filled and every JSON
     * argument is used. Callback parameters take no argument: openDoodle(String, callback) with
     * ["x"] gets ["x", callback]. The order of getMethods is unspecified, so overloads that both
     * fit are ambiguous.
     */
    private static Object call(WXModule module, String name, JSONArray args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> type : types) {
                if (UniJSCallback.class.isAssignableFrom(type)) {
                    values.add(new PrintingCallback());
                } else if (next < args.size()) {
                    // fastjson converts each element to the parameter's declared type.
                    values.add(args.getObject(next++, type));
                }
            }
            if (values.size() == types.length && next == args.size()) {
                return method.invoke(module, values.toArray());
            }
        }
        throw new IllegalArgumentException("no method " + name + " taking " + args.size() + " arguments");
    }

    /** Downloads run on Glide's own threads, so the main looper is run until something starts. */
    private static ShadowActivity.IntentForResult waitForStartedActivity(Activity host) throws InterruptedException {
        // At most 100 rounds. Each advances the main looper 100 ms and sleeps 50 ms of real time,
        // so the wait gives up after about 5 s.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
            Intent plain = shadowOf(host).getNextStartedActivity();
            if (plain != null) {
                return new ShadowActivity.IntentForResult(plain, -1, null);
            }
            Thread.sleep(50);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; an implicit intent has none.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Taps the view with the given id in the dialog on top, or else in the activity. */
    private static void tap(Activity activity, String idName) {
        // "pkg:id/name", such as "android:id/button1", is a full resource name. A bare name like
        // "fl_save" is an id in the app's package.
        int id = idName.contains(":")
                ? activity.getResources().getIdentifier(idName, null, null)
                : activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its button wins over an activity view with the
        // same id.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        // A name matching no view in either place ends the run here with a NullPointerException.
        view.performClick();
        // Lets work posted by the click run before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tapped " + idName);
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the sizes are 0, and createBitmap rejects a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ is resolved against the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static class PrintingCallback implements JSCallback {
        @Override
        public void invoke(Object data) {
            System.out.println("callback: " + data);
        }
    }
}
