/*
 * Bottom sheet offering background images from two sources, each reported through EventBus as a
 * SelectBgEvent. A three-column grid of BgAdapter items maps a tap to the asset img/bg_N.jpg,
 * decodes it and posts the bitmap before dismissing. The select text instead opens a single-image
 * gallery picker and posts the chosen file's real path, with no bitmap. The asset path and the
 * picker path use different SelectBgEvent constructors, so subscribers receive either a bitmap or
 * a path.
 */
package com.lh.doodle.dialog;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.forward.androids.utils.Util;
import cn.hzw.doodle.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lh.doodle.BgAdapter;
import com.lh.doodle.GlideEngine;
import com.lh.doodle.event.SelectBgEvent;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 底部弹窗显示背景图片
 */
public class SelectBgDialog extends DialogFragment {

    private View mRootView;
    private RecyclerView mRv;
    private BgAdapter mAdapter;
    private TextView mTvSelect;

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // Full screen width and half the screen height, anchored at the bottom. For example, a
        // 1080 x 2340 screen gives a 1080 x 1170 window.
        attributes.width = Util.getScreenWidth(getContext());
        attributes.height = (int) (Util.getScreenHeight(getContext()) * 0.5f);
        attributes.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_select_bg, container, false);
        mRv = mRootView.findViewById(R.id.rv_img);
        mTvSelect = mRootView.findViewById(R.id.tv_select);
        mAdapter = new BgAdapter();
        mRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mRv.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Asset names start at 1, so position 0 loads bg_1.jpg. The bitmap is decoded and
                // posted synchronously inside the click handler, before the dialog closes.
                sendBitmap(position + 1);
                dismiss();
            }
        });
        mTvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选择图片
                selectImg();
            }
        });
        return mRootView;
    }

    private void selectImg() {
        // A maximum of one selection makes result.get(0) the only pick. Cancelling leaves the
        // dialog open and posts nothing.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        String realPath = result.get(0).getRealPath();
                        EventBus.getDefault().post(new SelectBgEvent(realPath));
                        // The result arrives after returning from the picker, possibly after the
                        // fragment's state was saved, when a plain dismiss() would throw.
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 发送bitmap
     *
     * @param index 图片的索引
     */
    private void sendBitmap(int index) {
        // On an IOException, such as a missing asset, nothing is posted, but the caller still
        // dismisses. If the data cannot be decoded, BitmapFactory returns null and that null goes
        // into the event. The stream is closed in finally, and close errors are only printed.
        AssetManager assetManager = getContext().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("img/bg_" + index + ".jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            EventBus.getDefault().post(new SelectBgEvent(bitmap));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
