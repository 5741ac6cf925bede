/*
 * Records and draws one stroke for the gesture listener, which creates it at the touch-down point,
 * feeds it picture points through lineTo and adds it as an item on release. Points are kept
 * relative to the location, so the base class can translate and scale the whole stroke. The
 * freehand shape keeps a smoothed path, and every other shape needs only the last point. An eraser
 * paints the view's current background through a bitmap shader mapped back to picture space.
 * Arrows are built as one path.
 */
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodlePen;

/**
 * A stroke: one brush shape or eraser path from touch-down to release. Its location is the
 * touch-down point; the points are kept relative to it. An eraser stroke paints the doodle's
 * current background picture.
 */
class DoodlePath extends DoodleItemBase {

    private final DoodleView mView;
    private final IDoodlePen mPen;
    private final DoodleShape mShape;
    private final IDoodleColor mColor;
    private final float mSize;
    /** Smoothed freehand path up to the midpoint of the last segment. */
    private final Path mPath = new Path();
    private final Path mDrawPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private BitmapShader mShader;
    private Bitmap mShaderBitmap;
    /** The last point, relative to the location. */
    private float mEndX;
    private float mEndY;

    /**
     * The location is the touch-down point, so the stroke starts at local (0, 0).
     */
    DoodlePath(DoodleView view, IDoodlePen pen, DoodleShape shape, IDoodleColor color, float size, float x, float y) {
        super(view, x, y);
        mView = view;
        mPen = pen;
        // A null shape falls back to freehand.
        mShape = shape == null ? DoodleShape.HAND_WRITE : shape;
        mColor = color;
        mSize = size;
        mPath.moveTo(0, 0);
        // Round caps and joins make the ends of lines and the corners of freehand paths round.
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Extends the stroke to a point in picture coordinates (the stroke is still unscaled). */
    void lineTo(float x, float y) {
        PointF p = getLocation();
        float rx = x - p.x;
        float ry = y - p.y;
        // A repeated point is skipped, so no zero-length curve segment is added.
        if (rx == mEndX && ry == mEndY) {
            return;
        }
        if (mShape == DoodleShape.HAND_WRITE) {
            // The last point is the control and the midpoint is the end, which makes a smooth
            // curve. From end (0, 0), a new point (10, 4) adds a curve to (5, 2).
            mPath.quadTo(mEndX, mEndY, (mEndX + rx) / 2, (mEndY + ry) / 2);
        }
        mEndX = rx;
        mEndY = ry;
    }

    @Override
    protected void doDraw(Canvas canvas) {
        // The width is in local units, so the item scale of the base also scales the stroke.
        mPaint.setStrokeWidth(mSize);
        mPaint.setStyle(Paint.Style.STROKE);
        // The eraser ignores mColor and paints with the background shader instead.
        if (mPen == DoodlePen.ERASER) {
            configEraser();
        } else if (mColor != null) {
            mColor.config(mPaint);
        }
        switch (mShape) {
            case HAND_WRITE:
                // The stored path is copied, so it stays at the last midpoint while the drawn copy
                // reaches the finger.
                mDrawPath.set(mPath);
                mDrawPath.lineTo(mEndX, mEndY);
                canvas.drawPath(mDrawPath, mPaint);
                break;
            case LINE:
                canvas.drawLine(0, 0, mEndX, mEndY, mPaint);
                break;
            case HOLLOW_CIRCLE:
                // The radius is the distance to the current point: end (3, 4) gives a radius of 5.
                canvas.drawCircle(0, 0, (float) Math.hypot(mEndX, mEndY), mPaint);
                break;
            case HOLLOW_RECT:
                // Min and max put the corners in order, so a drag up or to the left still gives a
                // valid rectangle.
                canvas.drawRect(Math.min(0, mEndX), Math.min(0, mEndY), Math.max(0, mEndX), Math.max(0, mEndY), mPaint);
                break;
            case ARROW:
            case DOUBLE_ARROW:
                drawArrow(canvas, mShape == DoodleShape.DOUBLE_ARROW);
                break;
            default:
                break;
        }
    }

    /** Paints the current background: shader space is picture space, mapped into local space. */
    private void configEraser() {
        Bitmap bitmap = mView.getBitmap();
        // The shader is rebuilt only when the view's bitmap object has changed.
        if (mShader == null || mShaderBitmap != bitmap) {
            mShaderBitmap = bitmap;
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        PointF p = getLocation();
        // A picture point P maps to local (P - location) / scale, which the canvas maps back to P.
        // With location (100, 50) and scale 2, pixel (110, 60) goes to local (5, 5) and is drawn
        // at 100 + 2 * 5 = 110.
        mShaderMatrix.setTranslate(-p.x, -p.y);
        mShaderMatrix.postScale(1 / getScale(), 1 / getScale());
        mShader.setLocalMatrix(mShaderMatrix);
        // Black is opaque, so the paint's alpha, which modulates the shader, is full.
        mPaint.setColor(Color.BLACK);
        mPaint.setShader(mShader);
    }

    /** One path of line and filled heads, drawn once so a translucent colour does not overlap. */
    private void drawArrow(Canvas canvas, boolean doubleHead) {
        float len = (float) Math.hypot(mEndX, mEndY);
        mDrawPath.reset();
        if (len == 0) {
            return;
        }
        // The head is the larger of 3 stroke widths and 12 unit sizes, capped at the length, or at
        // half the length with two heads. With length 100, size 5 and unit 2 this gives 24. With
        // two heads and length 30 it gives 15.
        float head = Math.min(len * (doubleHead ? 0.5f : 1f), Math.max(mSize * 3, 12 * mView.getUnitSize()));
        float ux = mEndX / len;
        float uy = mEndY / len;
        // With two heads the shaft starts at the base of the back head.
        float startX = doubleHead ? ux * head : 0;
        float startY = doubleHead ? uy * head : 0;
        mDrawPath.moveTo(startX, startY);
        // The shaft stops at the head base, so its round cap does not poke past the tip.
        mDrawPath.lineTo(mEndX - ux * head, mEndY - uy * head);
        addHead(mEndX, mEndY, ux, uy, head);
        if (doubleHead) {
            addHead(0, 0, -ux, -uy, head);
        }
        // FILL_AND_STROKE fills the triangles, while the open shaft is only stroked.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(mDrawPath, mPaint);
    }

    private void addHead(float tipX, float tipY, float ux, float uy, float head) {
        float baseX = tipX - ux * head;
        float baseY = tipY - uy * head;
        // The corners are 0.45 head lengths to each side, along the perpendicular (-uy, ux). For
        // tip (24, 0), direction (1, 0) and head 10 they are (14, 4.5) and (14, -4.5).
        float half = head * 0.45f;
        mDrawPath.moveTo(tipX, tipY);
        mDrawPath.lineTo(baseX - uy * half, baseY + ux * half);
        mDrawPath.lineTo(baseX + uy * half, baseY - ux * half);
        mDrawPath.close();
    }
}
