/*
 * Feeds a grid of twelve fixed background images, each drawn as a square tile sized so three fit
 * across the screen; the data list is filled once in the constructor and each cell loads its
 * resource id through Glide.
 */
package com.lh.doodle;

import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.hzw.doodle.R;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class BgAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public BgAdapter() {
        super(R.layout.item_bg);

        // The order of these adds is the adapter position order, so position 0 is bg_1 and
        // position 11 is bg_12.
        getData().add(R.mipmap.bg_1);
        getData().add(R.mipmap.bg_2);
        getData().add(R.mipmap.bg_3);
        getData().add(R.mipmap.bg_4);
        getData().add(R.mipmap.bg_5);
        getData().add(R.mipmap.bg_6);
        getData().add(R.mipmap.bg_7);
        getData().add(R.mipmap.bg_8);
        getData().add(R.mipmap.bg_9);
        getData().add(R.mipmap.bg_10);
        getData().add(R.mipmap.bg_11);
        getData().add(R.mipmap.bg_12);
    }

    @Override
    protected void convert(BaseViewHolder holder, Integer bgId) {
        ImageView ivBg = holder.getView(R.id.imageView);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBg.getLayoutParams();
        // Splits the screen width minus 16dp into thirds; on a 1080px screen at density 3 that is
        // (1080 - 48) / 3f = 344px, truncated to int.
        layoutParams.width = (int) ((ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(16)) / 3f);
        // Height copies the width so every tile is square.
        layoutParams.height = layoutParams.width;
        ivBg.setLayoutParams(layoutParams);

        Glide.with(holder.itemView.getContext())
                .load(bgId)
                .into(ivBg);

    }

}
