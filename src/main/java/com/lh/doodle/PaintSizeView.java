/*
 * Previews the brush size as a black filled circle of diameter mSize centred on a white
 * background. setSize stores the value and requests a redraw from any thread, and onDraw reads it
 * back through getSize.
 */
package com.lh.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * 画笔大小预览
 */
public class PaintSizeView extends View {

    /**
     * The default of 6 draws a 3px radius until setSize is called.
     */
    private int mSize = 6;
    private final Paint mPaint = new Paint();

    public PaintSizeView(Context context) {
        super(context);

        mPaint.setStrokeWidth(mSize);
        // FILL makes drawCircle paint a solid disc, so the radius alone sets the visible size.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
    }

    public PaintSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setStrokeWidth(mSize);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
    }

    public PaintSizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        // Integer division halves the size: 6 gives radius 3, and 7 also gives 3.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getSize() / 2, mPaint);
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int mSize) {
        this.mSize = mSize;
        // invalidate must run on the UI thread; postInvalidate queues the redraw there from any
        // other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

}
