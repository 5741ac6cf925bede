/*
 * Entry screen: a single button asks for camera and storage permissions, then opens a single-image
 * picker and hands the picked file's real path to DoodleContainerActivity with the save button
 * hidden. When permissions are refused, the screen only shows a toast or opens the system
 * permission settings.
 */
package com.lh.doodle;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cn.hzw.doodle.R;

import com.blankj.utilcode.util.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

public class DoodleMainActivity extends AppCompatActivity {

    private Button mBtnSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialized before super.onCreate so the store is ready before the rest of creation
        // runs.
        MMKV.initialize(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBtnSelect = findViewById(R.id.btn_select);

        mBtnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermission();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 检查相机及存储权限
     */
    private void checkPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The picker opens only when all three permissions are granted; a partial grant only shows
        // a toast.
        XXPermissions.with(this)
                .permission(permissionList)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            selectImg();
                        } else {
                            ToastUtils.showShort("部分权限未授权");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // A true never flag means the system will not prompt again, so the app's
                        // permission settings page is opened instead.
                        if (never) {
                            ToastUtils.showShort("请手动授予相应的权限");
                            XXPermissions.startPermissionActivity(DoodleMainActivity.this, permissions);
                        } else {
                            ToastUtils.showShort("获取权限失败");
                        }
                    }
                });
    }

    /**
     * 选择图片
     */
    private void selectImg() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // getRealPath gives a file-system path for the path extra; the "false"
                        // share flag then hides the container's save button, and request code 0 is
                        // used because this activity does not override onActivityResult.
                        String path = result.get(0).getRealPath();
                        // 启动一个涂鸦页面
                        DoodleContainerActivity.startByPath(DoodleMainActivity.this, path, "false", 0);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }
}
