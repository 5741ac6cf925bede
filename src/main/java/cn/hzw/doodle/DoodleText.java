/*
 * One line of text as a selectable item. The item size is the text size, so measured width and
 * font height give the content box, and drawing places the baseline so the box is centred on the
 * location.
 */
package cn.hzw.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItemListener;

/** One line of text centred on its location; the size is the text size in picture pixels. */
public class DoodleText extends DoodleSelectableItemBase {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText;

    public DoodleText(IDoodle doodle, String text, float size, IDoodleColor color, float x, float y) {
        super(doodle, DoodlePen.TEXT, color, size, x, y);
        mText = text == null ? "" : text;
        // Using the item size as the text size keeps the measures in picture pixels.
        mPaint.setTextSize(size);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        onPropertyChanged(IDoodleItemListener.PROPERTY_CONTENT);
    }

    @Override
    protected float getContentWidth() {
        // Empty text measures 0 wide, so only the hit slop can select it.
        return mPaint.measureText(mText);
    }

    @Override
    protected float getContentHeight() {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // The ascent is negative, so this is the full line height.
        return fm.descent - fm.ascent;
    }

    @Override
    protected void doDraw(Canvas canvas) {
        getColor().config(mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // The baseline -(ascent + descent) / 2 centres the line vertically. For ascent -30 and
        // descent 10 the baseline is 10, so the text spans -20 to 20.
        canvas.drawText(mText, -getContentWidth() / 2, -(fm.ascent + fm.descent) / 2, mPaint);
    }
}
