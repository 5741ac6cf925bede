/*
 * Binds a list of Bitmaps to item_doodle_manager rows through BaseQuickAdapter, where a null entry
 * in the list is shown as the add button instead of an image. Taps on either view reach the
 * adapter's child-click listener.
 */
package com.lh.doodle.event;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.hzw.doodle.R;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 图片列表适配器，空项显示添加按钮
 */
public class ImgManagerAdapter extends BaseQuickAdapter<Bitmap, BaseViewHolder> {

    public ImgManagerAdapter() {
        super(R.layout.item_doodle_manager);
    }

    /**
     * Both views are registered for clicks and have their visibility set in both branches, because
     * a recycled holder keeps the previous row's state.
     */
    @Override
    protected void convert(BaseViewHolder helper, Bitmap item) {
        helper.addOnClickListener(R.id.iv_logo, R.id.fl_add);
        ImageView ivLogo = helper.getView(R.id.iv_logo);
        FrameLayout flAdd = helper.getView(R.id.fl_add);
        if (item == null) {
            flAdd.setVisibility(View.VISIBLE);
            ivLogo.setVisibility(View.GONE);
        } else {
            flAdd.setVisibility(View.GONE);
            ivLogo.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(item)
                    .into(ivLogo);
        }
    }
}
