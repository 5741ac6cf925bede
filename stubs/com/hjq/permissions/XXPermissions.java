/*
 * Asks for the listed permissions through the activity's result registry, using a new key on each
 * call, then sorts the answers into granted and denied lists for the callback; unlike the library,
 * special permissions get no settings pages of their own here.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the permission library's request builder: asks for the permissions through the
 * activity's result registry and reports granted and denied ones to the callback.
 */
public final class XXPermissions {

    private static final AtomicInteger sNextKey = new AtomicInteger();

    private final Context mContext;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Context context) {
        mContext = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(List<String> permissions) {
        mPermissions.addAll(permissions);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> requested = new ArrayList<>(mPermissions);
        if (allGranted(requested)) {
            callback.onGranted(requested, true);
            return;
        }
        if (!(mContext instanceof ComponentActivity)) {
            callback.onDenied(requested, false);
            return;
        }
        ComponentActivity activity = (ComponentActivity) mContext;
        List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>(1);
        launcher.add(activity.getActivityResultRegistry().register(
                "XXPermissions#" + sNextKey.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    launcher.get(0).unregister();
                    deliver(activity, requested, result, callback);
                }));
        launcher.get(0).launch(requested.toArray(new String[0]));
    }

    /**
     * The permissions argument is ignored and the app's details settings page always opens, unlike
     * the library, which picks a page to suit the permissions given.
     */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private boolean allGranted(List<String> permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void deliver(Activity activity, List<String> requested, Map<String, Boolean> result,
            OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String permission : requested) {
            Boolean answer = result.get(permission);
            if (answer != null ? answer : isGranted(permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    never = true;
                }
            }
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, granted.size() == requested.size());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, never);
        }
    }
}
