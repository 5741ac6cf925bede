/*
 * Bottom dialog for picking the eraser size, which reports the size when it closes. showDialog
 * stores the size and canvas scale as arguments. onCreateView reads them and sets the seek bar and
 * a scaled preview dot, and the seek-bar listener keeps mSize current. onDismiss posts an
 * EraserEvent carrying that unscaled size.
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
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cn.forward.androids.utils.Util;
import cn.hzw.doodle.R;

import com.lh.doodle.PaintSizeView;
import com.lh.doodle.event.EraserEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 橡皮擦设置弹窗对话框
 */
public class EraserDialog extends DialogFragment {

    /**
     * Argument keys written by showDialog and read back in onCreateView.
     */
    public static String SIZE = "size";
    public static String SCALE = "scale";
    private View mRootView;
    private SeekBar mSeekBar;
    private PaintSizeView mPaintSizeView;
    private int mSize = 20;
    private float mScale = 1.0f;

    public static void showDialog(FragmentManager fragmentManager, int size, float scale) {
        EraserDialog eraserDialog = new EraserDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(SIZE, size);
        bundle.putFloat(SCALE, scale);
        eraserDialog.setArguments(bundle);
        eraserDialog.show(fragmentManager, EraserDialog.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        attributes.width = (int) (Util.getScreenWidth(getContext()) * 0.85f);
        attributes.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_eraser, container, false);
        mSeekBar = mRootView.findViewById(R.id.seek_bar);
        mPaintSizeView = mRootView.findViewById(R.id.iv_point);
        // Arguments must be present, so the dialog is meant to be created through showDialog.
        // mSize keeps the passed value even if setProgress clamps it to the bar's range, until the
        // user moves the bar.
        mSize = getArguments().getInt(SIZE);
        mScale = getArguments().getFloat(SCALE);
        // Called before the listener is attached, so the preview is sized by hand below instead of
        // through onProgressChanged.
        mSeekBar.setProgress(mSize);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mPaintSizeView.getLayoutParams();
        // The preview box is 100 px times the scale, and the dot is the size times the scale. For
        // example, size 20 at scale 2 gives a 200 px box and a 40 px dot.
        layoutParams.width = (int) (mScale * 100);
        layoutParams.height = (int) (mScale * 100);
        mPaintSizeView.setLayoutParams(layoutParams);
        int size = (int) (mSize * mScale);
        mPaintSizeView.setSize(size);
        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the unscaled progress is kept for the event; the scale is applied just to
                // the preview.
                mSize = progress;
                mPaintSizeView.setSize((int) (mSize * mScale));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return mRootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal, including a back press or a touch outside, carrying the last
        // unscaled progress.
        EventBus.getDefault().post(new EraserEvent(mSize));
    }
}
