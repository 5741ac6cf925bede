/*
 * Renders the function icons as square cells sized from the item count, each showing the selected
 * or unselected image its FunVO reports.
 */
package com.lh.doodle;

import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.hzw.doodle.R;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class FunAdapter extends BaseQuickAdapter<FunVO, BaseViewHolder> {

    public FunAdapter() {
        super(R.layout.item_fun);
    }

    @Override
    protected void convert(BaseViewHolder holder, FunVO funVO) {
        ImageView ivFun = holder.getView(R.id.iv_fun);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivFun.getLayoutParams();
        // Divides by the item count plus one using integer division: a 1080px screen at density 3
        // with 5 items gives (1080 - 48) / 6 = 172px.
        layoutParams.width = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(16)) / (getData().size() + 1);
        layoutParams.height = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(16)) / (getData().size() + 1);
        ivFun.setLayoutParams(layoutParams);

        // Selection is read on every bind, so notifying the adapter after a FunVO's selection
        // changes swaps the icon.
        if (funVO.isSelect()) {
            ivFun.setImageResource(funVO.getSelectResId());
        } else {
            ivFun.setImageResource(funVO.getUnSelectResId());
        }
    }

}
