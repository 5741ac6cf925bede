/*
 * Hosts one or more DoodleFragment canvases in a single container and shows one at a time by
 * hiding the rest. The static list, bitmap cache and sContentHeight are shared with
 * DoodleManagerActivity, which builds its grid from them and posts AddEvent or ResetEditEvent back
 * through EventBus. A canvas's index in the list identifies it on both screens. The save button
 * posts NotifySaveEvent, and onDestroy empties the shared state so the next launch starts fresh.
 */
package com.lh.doodle;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.hzw.doodle.R;

import com.lh.doodle.event.AddEvent;
import com.lh.doodle.event.NotifySaveEvent;
import com.lh.doodle.event.ResetEditEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DoodleContainerActivity extends AppCompatActivity {

    /**
     * Order matters: index 0 is the first canvas shown, and manager grid positions and
     * ResetEditEvent positions index into this list.
     */
    public static List<DoodleFragment> sDoodleFragmentList = new ArrayList<>();
    /**
     * Keyed by fragment instance; a fragment with no entry gives null on lookup, which the manager
     * passes on as its grid item.
     */
    public static Map<DoodleFragment, Bitmap> sCacheBitmap = new HashMap<>(); // Fragment对应的图片，作为当前Fragment绘制缓存

    /**
     * Written only in the AddEvent handler, from the container's measured height just before a new
     * canvas is added.
     */
    public static int sContentHeight = 0; // 内容高度

    private static final String IMG_PATH = "imgPath";
    private static final String IMG_SHARE = "isShowShare";
    private static final String IMG_BASE64 = "imgBase64";

    private String mImagePath;
    private String mImageBase64;

    private FrameLayout btnClose;
    private FrameLayout btnSave;

    /**
     * Launches only when the context is an Activity, since startActivityForResult needs one; any
     * other context is ignored with no feedback.
     */
    public static void startByPath(Context context, String imgPath, String isShowShare, int requestCode) {
        Intent intent = new Intent(context, DoodleContainerActivity.class);
        intent.putExtra(IMG_PATH, imgPath);
        intent.putExtra(IMG_SHARE, isShowShare);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Uses the same Activity check as startByPath; no share flag is passed, so the save button
     * stays visible.
     */
    public static void startByBase64(Context context, String base64, int requestCode) {
        Intent intent = new Intent(context, DoodleContainerActivity.class);
        intent.putExtra(IMG_BASE64, base64);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 禁用返回键
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any event can arrive and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_doodle_container);

        // Each extra adds its own canvas, so an intent carrying both a path and base64 opens two
        // canvases, with the path one first.
        if (getIntent().hasExtra(IMG_PATH)) {
            mImagePath = getIntent().getStringExtra(IMG_PATH);
            sDoodleFragmentList.add(DoodleFragment.getInstanceByPath(mImagePath));
        }
        if (getIntent().hasExtra(IMG_BASE64)) {
            mImageBase64 = getIntent().getStringExtra(IMG_BASE64);
            sDoodleFragmentList.add(DoodleFragment.getInstanceByBase64(mImageBase64));
        }
        // Adds a blank canvas when neither extra has text; with the two branches above this keeps
        // the list non-empty for get(0) below.
        if (TextUtils.isEmpty(mImageBase64) && TextUtils.isEmpty(mImagePath)){
            sDoodleFragmentList.add(new DoodleFragment());
        }

        // Allows state loss so the commit does not throw if state was already saved. Replace drops
        // the canvases restored after a recreation, which the rebuilt list no longer holds.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment_container, sDoodleFragmentList.get(0))
                .commitAllowingStateLoss();

        btnClose = findViewById(R.id.fl_close);
        btnSave = findViewById(R.id.fl_save);

        /* 不显示分享按钮 */
        if (getIntent().hasExtra(IMG_SHARE) &&
                "false".equals(getIntent().getStringExtra(IMG_SHARE))) {
            // Only the exact string "false" hides the button; null, "true" or any other value
            // leaves it visible.
            btnSave.setVisibility(View.INVISIBLE);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An edit on any canvas counts, not just on the visible one.
                boolean isDraw = false;
                // 遍历所有的容器，判断是否已经编辑并绘制过，有一个编辑了都要认为编辑过
                for (DoodleFragment doodleFragment : sDoodleFragmentList) {
                    if (doodleFragment.isUserDraw()) {
                        isDraw = true;
                        break;
                    }
                }

                if (isDraw) {
                    showCloseDialog();
                } else {
                    finish();
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog();
            }
        });

    }

    /**
     * 新增画布
     * <p>
     * 1：隐藏所有画布
     * 2：新增画布
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AddEvent event) {
        // Captures the height while the container is laid out, so the canvas created next can read
        // it.
        sContentHeight = findViewById(R.id.fl_fragment_container).getMeasuredHeight();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Hiding every existing canvas in the same transaction leaves only the new one visible
        // after the commit.
        for (DoodleFragment doodleFragment : sDoodleFragmentList) {
            fragmentTransaction.hide(doodleFragment);
        }

        DoodleFragment doodleFragment = new DoodleFragment();
        fragmentTransaction.add(R.id.fl_fragment_container, doodleFragment);
        fragmentTransaction.commitAllowingStateLoss();
        // Appended right away even though the commit runs later, so the manager's next grid lists
        // it at the last index.
        sDoodleFragmentList.add(doodleFragment);
    }

    /**
     * 重新编辑画布
     * <p>
     * 1：隐藏所有画布
     * 2：显示目标画布
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResetEditEvent event) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        for (DoodleFragment doodleFragment : sDoodleFragmentList) {
            fragmentTransaction.hide(doodleFragment);
        }
        // The position comes from the manager grid, whose items follow this list's order; a
        // position outside the list throws IndexOutOfBoundsException.
        fragmentTransaction.show(sDoodleFragmentList.get(event.getPosition()));
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Static fields outlive the activity, so clearing them here keeps a later launch from
        // seeing old canvases and bitmaps.
        sCacheBitmap.clear();
        sDoodleFragmentList.clear();
    }

    /**
     * 显示关闭窗体弹框
     */
    private void showCloseDialog() {
        // Shown only when some canvas has been drawn on; confirming just finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否关闭画板？此操作会清空画板列表中的其他画板")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                }).create()
                .show();
    }

    /**
     * 显示保存
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否导出本画板？此操作会清空画板列表中的其他画板")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The event carries no payload; its subscribers decide what gets saved.
                        EventBus.getDefault().post(new NotifySaveEvent());
                    }
                }).create()
                .show();
    }
}
