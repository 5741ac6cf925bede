/*
 * Bottom dialog for choosing a brush's shape, color, size and alpha, which reports the choice
 * through EventBus when it closes. showDialog stores a BrushParams in the arguments. onCreateView
 * binds the views and installs the click and seek-bar listeners. setView then replays the stored
 * params by clicking the matching shape and color buttons and moving the seek bars. The listeners
 * write every change into the single BrushEvent field and onDismiss posts it, so the listeners
 * must be installed before setView runs or the replay would not reach the event.
 */
package com.lh.doodle.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cn.forward.androids.utils.Util;
import cn.hzw.doodle.R;

import com.lh.doodle.PaintSizeView;
import com.lh.doodle.event.BrushEvent;

import org.greenrobot.eventbus.EventBus;

public class BrushDialog extends DialogFragment {

    private View mRootView;
    private LinearLayout llPaint;
    private ImageView mIvPaint;
    private ImageView mIvArrow;
    private ImageView mIvDoubleArrow;
    private ImageView mIvLine;
    private ImageView mIvCircle;
    private ImageView mIvSquare;
    private ImageView mIvFont;
    private LinearLayout llColors;
    private ImageView mIvGray;
    private ImageView mIvRed;
    private ImageView mIvYellow;
    private ImageView mIvBlue;
    private ImageView mIvGreen;
    private ImageView mIvPurple;
    private ImageView mIvAlpha;
    private SeekBar mSizeSeekBar;
    private SeekBar mAlphaSeekBar;
    private PaintSizeView mPaintSizeView;
    private float mScale = 1.0f;
    private BrushEvent event;
    /**
     * 方便通过index获得对应颜色
     */
    private final int[] colors = new int[]{R.color.black, R.color.red, R.color.yellow, R.color.blue, R.color.green, R.color.purple};
    private static final String PARAMS = "params";

    /**
     * Passes params as a Serializable argument under PARAMS, which setView reads back. Without it,
     * setView only sizes the buttons and restores no selection.
     */
    public static void showDialog(FragmentManager fragmentManager, BrushParams params) {
        BrushDialog brushDialog = new BrushDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAMS, params);
        brushDialog.setArguments(bundle);
        brushDialog.show(fragmentManager, BrushDialog.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is 85% of the screen width and anchored at the bottom; for example, a 1080 px
        // screen gives 918 px. The transparent window background leaves only the inflated layout's
        // own background visible.
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        attributes.width = (int) (Util.getScreenWidth(getContext()) * 0.85f);
        attributes.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_brush, container, false);
        // The event is created before setListener and setView because setView's replayed clicks
        // and seek-bar changes write into it through the listeners.
        event = new BrushEvent();
        initView();
        setListener();
        setView();
        return mRootView;
    }

    private void initView() {
        llPaint = mRootView.findViewById(R.id.ll_paint);
        mIvPaint = mRootView.findViewById(R.id.iv_paint);
        mIvLine = mRootView.findViewById(R.id.iv_line);
        mIvCircle = mRootView.findViewById(R.id.iv_circle);
        mIvSquare = mRootView.findViewById(R.id.iv_square);
        mIvArrow = mRootView.findViewById(R.id.iv_arrow);
        mIvDoubleArrow = mRootView.findViewById(R.id.iv_arrow_double);
        mIvFont = mRootView.findViewById(R.id.iv_font);
        llColors = mRootView.findViewById(R.id.ll_color);
        mIvGray = mRootView.findViewById(R.id.iv_gray);
        mIvRed = mRootView.findViewById(R.id.iv_red);
        mIvYellow = mRootView.findViewById(R.id.iv_yellow);
        mIvBlue = mRootView.findViewById(R.id.iv_blue);
        mIvGreen = mRootView.findViewById(R.id.iv_green);
        mIvPurple = mRootView.findViewById(R.id.iv_purple);
        mIvAlpha = mRootView.findViewById(R.id.iv_alpha);
        mSizeSeekBar = mRootView.findViewById(R.id.seek_bar_size);
        mAlphaSeekBar = mRootView.findViewById(R.id.seek_bar_alpha);
        mPaintSizeView = mRootView.findViewById(R.id.size_view);
    }

    /**
     * 设置view
     */
    private void setView() {
        mIvDoubleArrow.setVisibility(View.VISIBLE);
        mIvDoubleArrow.setImageResource(R.drawable.arrow_double_new_select);
        int childCount = llPaint.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = llPaint.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childAt.getLayoutParams();
            // Seven equal square cells fill the 85%-wide dialog minus 32 dp. On a 1080 px screen
            // where 32 dp is 96 px, (918 - 96) / 7 gives 117 px per cell.
            layoutParams.height = layoutParams.width = (int) ((Util.getScreenWidth(getContext()) * 0.85f - Util.dp2px(getContext(), 32)) / 7.0);
            childAt.setLayoutParams(layoutParams);
        }
        int colorCount = llColors.getChildCount();
        for (int i = 0; i < colorCount; i++) {
            View childAt = llColors.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childAt.getLayoutParams();
            // Same formula shared among six color swatches, which gives 137 px per swatch in the
            // example above.
            layoutParams.height = layoutParams.width = (int) ((Util.getScreenWidth(getContext()) * 0.85f - Util.dp2px(getContext(), 32)) / 6.0);
            childAt.setLayoutParams(layoutParams);
        }
        if (getArguments() == null || getArguments().getSerializable(PARAMS) == null) {
            return;
        } else {
            BrushParams params = (BrushParams) getArguments().getSerializable(PARAMS);
            // The stored shape index is used directly as a child position of llPaint, so it must
            // be below its child count. The click runs brushClickListener, which selects the
            // button and stores the index in event. For the last (text) button it also sets
            // progress 60, which the size restore below overrides.
            llPaint.getChildAt(params.getShapeIndex()).performClick();
            int colorIndex = 0;
            // Finds which palette resource resolves to the stored color. A color that is not in
            // the palette falls back to index 0, the first swatch.
            for (int i = 0; i < colors.length; i++) {
                if (params.getColor() == ContextCompat.getColor(getActivity(), colors[i])) {
                    colorIndex = i;
                    break;
                }
            }
            llColors.getChildAt(colorIndex).performClick();
            // setProgress clamps to the bar's range and notifies onProgressChanged only when the
            // value changes, so the event fields are also set explicitly below. mScale still holds
            // its previous value here, so the dot size written by the listener is corrected once
            // mScale is loaded.
            mSizeSeekBar.setProgress(params.getSize());
            mAlphaSeekBar.setProgress(params.getAlpha());
            mScale = params.getScale();
            // The preview box is 100 px times the canvas scale, and the dot is the stored size
            // times that scale. For example, size 20 at scale 1.5 gives a 150 px box and a 30 px
            // dot.
            int size = (int) (params.getSize() * mScale);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPaintSizeView.getLayoutParams();
            layoutParams.width = (int) (mScale * 100);
            layoutParams.height = (int) (mScale * 100);
            mPaintSizeView.setLayoutParams(layoutParams);
            mPaintSizeView.setSize(size);

            event.setShapeIndex(params.getShapeIndex());
            // The event takes the palette color of the chosen swatch rather than
            // params.getColor(), so an unmatched color is reported as the first palette color.
            event.setColor(ContextCompat.getColor(getActivity(), colors[colorIndex]));
            event.setAlpha(params.getAlpha());
            event.setSize(params.getSize());
        }
    }

    private void setListener() {
        // Shared by all seven shape buttons. The clicked button's position in llPaint becomes the
        // shape index, so the order of children in the layout defines the index mapping, and only
        // the clicked child stays selected.
        View.OnClickListener brushClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int childCount = llPaint.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = llPaint.getChildAt(i);
                    childAt.setSelected(childAt.equals(v));
                    if (childAt.equals(v)) {
                        event.setShapeIndex(i);
                    }
                    // Relies on the text button being the last child of llPaint. The size listener
                    // then copies the new progress into event as well.
                    if (childAt.equals(v) && i == childCount - 1) {
                        // 如果选中的是字体按钮，设置字的大小调节栏默认进度为60
                        mSizeSeekBar.setProgress(60);
                    }
                }
            }
        };
        mIvPaint.setOnClickListener(brushClickListener);
        mIvLine.setOnClickListener(brushClickListener);
        mIvCircle.setOnClickListener(brushClickListener);
        mIvSquare.setOnClickListener(brushClickListener);
        mIvArrow.setOnClickListener(brushClickListener);
        mIvDoubleArrow.setOnClickListener(brushClickListener);
        mIvFont.setOnClickListener(brushClickListener);

        // Each swatch's position in llColors indexes colors, so llColors must not hold more
        // children than the array has entries. The chosen swatch is drawn opaque and the others
        // are dimmed to 30% alpha.
        View.OnClickListener colorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int childCount = llColors.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = llColors.getChildAt(i);
                    if (childAt.equals(v)) {
                        childAt.setAlpha(1.0f);
                        childAt.setSelected(true);
                        event.setColor(ContextCompat.getColor(getActivity(), colors[i]));
                    } else {
                        childAt.setAlpha(0.3f);
                        childAt.setSelected(false);
                    }
                }
            }
        };
        mIvGray.setOnClickListener(colorClickListener);
        mIvRed.setOnClickListener(colorClickListener);
        mIvYellow.setOnClickListener(colorClickListener);
        mIvBlue.setOnClickListener(colorClickListener);
        mIvGreen.setOnClickListener(colorClickListener);
        mIvPurple.setOnClickListener(colorClickListener);

        mSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The event keeps the raw progress while the preview dot is scaled; for example,
                // progress 40 at scale 0.5 draws a 20 px dot.
                event.setSize(progress);
                int size = (int) (progress * mScale);
                mPaintSizeView.setSize(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mAlphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used unchanged both as the event alpha and as the ImageView image
                // alpha, which is read on a 0 to 255 scale.
                event.setAlpha(progress);
                mIvAlpha.setImageAlpha(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal, including a back press or a touch outside, so whatever event
        // holds when the dialog closes is sent.
        EventBus.getDefault().post(event);
    }

    /**
     * 将16进制颜色转换为alpha为percent的颜色
     *
     * @param alpha 0~1
     * @param color 16进制颜色
     * @return 设置完alpha的颜色
     */
    public static int getColorWithAlpha(float alpha, int color) {
        // Clamps 255 * alpha to 0..255 and replaces the top byte of color. For example, alpha 0.5
        // and 0xFFFF0000 give 127 << 24 plus 0xFF0000 = 0x7FFF0000. The final cast to int makes
        // alpha 255 yield a negative int, as ARGB colors normally are.
        int alphaInt = Math.max(0, (int) (255 * alpha));
        alphaInt = Math.min(255, alphaInt);
        int baseColor = color & 0xffffff;
        long a = (long) (alphaInt) << 24;
        return (int) (a + baseColor);
    }

}
