/*
 * A uni-app/Weex module that opens doodle screens from JavaScript. It has three entry points: the
 * local picker flow, a canvas from base64 data, or an image downloaded by URL and opened by file
 * path. The last two store their callback and a currentIndex marking which one started.
 * onActivityResult uses REQUEST_CODE and that marker to hand the result, an ImageData turned into
 * JSON, to the matching callback. Each later call overwrites the marker, so only the most recent
 * opener's callback receives the result.
 */
package com.lh.doodle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DoodleModel extends UniDestroyableModule {

    /**
     * Tags the container launches so onActivityResult can tell them apart from other results.
     */
    private static final int REQUEST_CODE = 123;

    /**
     * Set by the base64 entry point and read when currentIndex is 1.
     */
    private JSCallback mJsCallback;
    /**
     * Set by the URL entry point and read when currentIndex is 2.
     */
    private UniJSCallback mJsCallback2;

    /**
     * Stays 0 until an opener runs; 1 means base64 and 2 means URL.
     */
    private int currentIndex = 0;

    @Override
    public void destroy() {

    }

    /**
     * No result comes back here: the picker flow starts the container from DoodleMainActivity with
     * request code 0.
     */
    @JSMethod(uiThread = true)
    public void openDoodle() {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), DoodleMainActivity.class);
            mWXSDKInstance.getContext().startActivity(intent);
        } else {
            ToastUtils.showShort("非Activity上下文不能打开界面");
        }
    }

    @JSMethod(uiThread = true)
    public void openDoodle(String base64Data, JSCallback jsCallback) {
        // The marker and callback are stored before the permission request, so they stay set even
        // if permission is refused or the context is not an Activity.
        this.currentIndex = 1;
        mJsCallback = jsCallback;

        if (mWXSDKInstance.getContext() instanceof Activity) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.CAMERA);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            XXPermissions.with(mWXSDKInstance.getContext())
                    .permission(permissionList)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                // Launching with REQUEST_CODE lets onActivityResult match this
                                // result.
                                DoodleContainerActivity.startByBase64(mWXSDKInstance.getContext(), base64Data, REQUEST_CODE);
                            } else {
                                ToastUtils.showShort("部分权限未授权");
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            // A true never flag means no dialog will appear again, so the settings
                            // page is opened instead.
                            if (never) {
                                ToastUtils.showShort("请手动授予相应的权限");
                                XXPermissions.startPermissionActivity(mWXSDKInstance.getContext(), permissions);
                            } else {
                                com.luck.picture.lib.utils.ToastUtils.showToast(mWXSDKInstance.getContext(), "获取权限失败");
                            }
                        }
                    });
        } else {
            ToastUtils.showShort("非Activity上下文不能打开界面");
        }
    }

    @UniJSMethod(uiThread = true)
    public void openDoodleByUrl(JSONObject jsonObject, UniJSCallback callback) {
        // fastjson's getString gives null for a missing key; a null isShowShare leaves the save
        // button visible.
        String url = jsonObject.getString("url");
        String isShowShare = jsonObject.getString("isShowShare");

        // Checked before currentIndex or the callback change, so an empty url leaves the previous
        // opener's state as it was.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort("图片地址不能为空" + jsonObject.toString());
            return;
        }

        this.currentIndex = 2;
        mJsCallback2 = callback;

        if (mWXSDKInstance.getContext() instanceof Activity) {
            List<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.CAMERA);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            XXPermissions.with(mWXSDKInstance.getContext())
                    .permission(permissionList)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                //开始下载图片
                                Glide.with(mWXSDKInstance.getContext())
                                        .downloadOnly()
                                        .load(url)
                                        .addListener(new RequestListener<File>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                                ToastUtils.showShort("下载图片失败" + e.getMessage());
                                                // Returning false lets Glide carry on with its
                                                // normal failure handling after the toast.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                                // isShowShare is passed on unchanged; only the
                                                // string "false" hides the save button.
                                                DoodleContainerActivity.startByPath(mWXSDKInstance.getContext(), resource.getAbsolutePath(),isShowShare,REQUEST_CODE);
                                                return false;
                                            }
                                        })
                                        .preload();
                            } else {
                                ToastUtils.showShort("部分权限未授权");
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            if (never) {
                                ToastUtils.showShort("请手动授予相应的权限");
                                XXPermissions.startPermissionActivity(mWXSDKInstance.getContext(), permissions);
                            } else {
                                com.luck.picture.lib.utils.ToastUtils.showToast(mWXSDKInstance.getContext(), "获取权限失败");
                            }
                        }
                    });
        } else {
            ToastUtils.showShort("非Activity上下文不能打开界面");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled result, goes to the superclass, and no callback
        // fires.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ImageData imageData = (ImageData) data.getSerializableExtra("data");

            // The currentIndex check sends the result only to the latest opener's callback, even
            // when an older callback is still stored.
            if (mJsCallback != null && currentIndex == 1) {
                mJsCallback.invoke(GsonUtils.toJson(imageData));
            }
            if (mJsCallback2 != null && currentIndex == 2) {
                mJsCallback2.invoke(GsonUtils.toJson(imageData));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
