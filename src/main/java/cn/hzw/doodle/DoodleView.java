package cn.hzw.doodle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;
import cn.hzw.doodle.core.IDoodleTouchDetector;

/**
 * Shows a picture fitted and centred, with the doodle items over it, and hands its touches to a
 * touch detector.
 *
 * <p>Coordinates: "picture" coordinates are pixels of the background bitmap; items, pen sizes and
 * {@link #save()} use them. On screen a picture point p is at
 * {@code offset + translation + p * centerScale * doodleScale}, where centerScale fits the bitmap
 * into the view and doodleScale is the user zoom (1 when fitted). See {@link #toX(float)} and
 * {@link #toTouchX(float)}.
 */
public class DoodleView extends View implements IDoodle {

    /** Default pen size, in unit sizes (dp on screen at the fitted scale). */
    public static final float DEFAULT_SIZE_DP = 6;

    private final IDoodleListener mListener;
    private final boolean mOptimizeDrawing;
    private IDoodleTouchDetector mTouchDetector;
    private Bitmap mBitmap;

    /**
     * Drawing order, bottom first; the last item is on top.
     */
    private final List<IDoodleItem> mItems = new ArrayList<>();
    /**
     * Undone items; the most recently undone is last.
     */
    private final List<IDoodleItem> mRedoItems = new ArrayList<>();
    /**
     * True only while redo re-adds an item, so that addItem keeps the redo stack.
     */
    private boolean mRedoing;
    /** The stroke being drawn; not an item until the finger is lifted. */
    private IDoodleItem mPreviewItem;

    private IDoodlePen mPen = DoodlePen.BRUSH;
    private DoodleShape mShape = DoodleShape.HAND_WRITE;
    /**
     * Not positive means not set; getSize then uses the default.
     */
    private float mSize = -1;
    private IDoodleColor mColor = new DoodleColor(Color.RED);
    private boolean mDrawableOutside;
    private boolean mEditMode;
    private float mMinScale = 0.25f;
    private float mMaxScale = 5f;
    private float mZoomerScale = 2.5f;
    /** The last touch, in screen coordinates of this view; the magnifier is centred on it. */
    private float mTouchX;
    private float mTouchY;
    private final Path mZoomerPath = new Path();

    /**
     * 0 until the first layout; onDraw draws nothing until then.
     */
    private float mCenterScale;
    private float mOffsetX;
    private float mOffsetY;
    private float mScale = 1;
    private float mTransX;
    private float mTransY;
    /**
     * onReady is reported only once, on the first non-empty size.
     */
    private boolean mReady;

    /** With optimizeDrawing: picture and finished items, rebuilt after {@link #refresh()}. */
    private Bitmap mLayer;
    private boolean mLayerDirty = true;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public DoodleView(Context context, Bitmap bitmap, IDoodleListener listener) {
        this(context, bitmap, true, listener, null);
    }

    public DoodleView(Context context, Bitmap bitmap, IDoodleListener listener, IDoodleTouchDetector defaultDetector) {
        this(context, bitmap, true, listener, defaultDetector);
    }

    public DoodleView(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener) {
        this(context, bitmap, optimizeDrawing, listener, null);
    }

    /**
     * @param optimizeDrawing cache the picture and finished items in one bitmap, so that only the
     *                        stroke in progress is drawn anew while the finger moves
     */
    public DoodleView(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener, IDoodleTouchDetector defaultDetector) {
        super(context);
        // Rejected up front, because layout, drawing and save all use the bitmap's size.
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
        mBitmap = bitmap;
        mOptimizeDrawing = optimizeDrawing;
        mListener = listener;
        mTouchDetector = defaultDetector;
        mFramePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp frame line, for the selection frame and the magnifier circle.
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mFramePaint.setColor(0xCC3388FF);
    }

    // ---- layout, drawing, touch ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on every size change; the user zoom and pan are kept.
        fit();
        if (!mReady && w > 0 && h > 0) {
            mReady = true;
            if (mListener != null) {
                mListener.onReady(this);
            }
        }
    }

    private void fit() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // For example, a 1080x1920 view with a 2000x1000 bitmap gives 0.54, offset x 0 and offset
        // y (1920 - 540) / 2 = 690.
        mCenterScale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
        mOffsetX = (w - mBitmap.getWidth() * mCenterScale) / 2;
        mOffsetY = (h - mBitmap.getHeight() * mCenterScale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCenterScale <= 0) {
            return;
        }
        canvas.save();
        // Offset and translation here, then the scale in drawContent, give the picture-to-screen
        // mapping in the class comment.
        canvas.translate(mOffsetX + mTransX, mOffsetY + mTransY);
        drawContent(canvas, getAllScale());
        canvas.restore();
        // the selection frame is drawn on screen only, never into the picture
        for (IDoodleItem item : mItems) {
            if (item instanceof IDoodleSelectableItem && ((IDoodleSelectableItem) item).isSelected()) {
                ((IDoodleSelectableItem) item).getBounds(mRect);
                canvas.drawRect(toTouchX(mRect.left), toTouchY(mRect.top), toTouchX(mRect.right), toTouchY(mRect.bottom), mFramePaint);
            }
        }
        // The magnifier shows only while a stroke is previewed; a zoomer scale of 0 or less turns
        // it off.
        if (mPreviewItem != null && mZoomerScale > 0) {
            drawZoomer(canvas);
        }
    }

    /** Picture, items and the stroke in progress, at {@code scale} from the canvas origin. */
    private void drawContent(Canvas canvas, float scale) {
        canvas.scale(scale, scale);
        // The clip keeps strokes drawn outside the picture from showing beyond it.
        canvas.clipRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        if (mOptimizeDrawing) {
            // The cached layer holds the picture and finished items; only the preview is drawn
            // anew.
            canvas.drawBitmap(getLayer(), 0, 0, mBitmapPaint);
        } else {
            drawPicture(canvas);
        }
        if (mPreviewItem != null) {
            mPreviewItem.draw(canvas);
        }
    }

    /**
     * The magnifier while a stroke is drawn: the area around the finger at zoomer scale times the
     * on-screen scale, in a circle in the top-left corner, or the top-right one while the finger is
     * under it. On screen only, like the selection frame.
     */
    private void drawZoomer(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 6f;
        // A finger inside the top-left square of side 2 x radius moves the magnifier to the top
        // right.
        float cx = mTouchX < 2 * radius && mTouchY < 2 * radius ? getWidth() - radius : radius;
        float scale = mZoomerScale * getAllScale();
        mZoomerPath.reset();
        mZoomerPath.addCircle(cx, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mZoomerPath);
        canvas.drawColor(Color.GRAY);
        // Puts the picture point under the finger at the circle's centre: toX(touch) x scale +
        // shift = cx.
        canvas.translate(cx - toX(mTouchX) * scale, radius - toY(mTouchY) * scale);
        drawContent(canvas, scale);
        canvas.restore();
        canvas.drawCircle(cx, radius, radius, mFramePaint);
    }

    private Bitmap getLayer() {
        // Recreated when the background's size differs, for example after setBackgroundBitmap.
        if (mLayer == null || mLayer.getWidth() != mBitmap.getWidth() || mLayer.getHeight() != mBitmap.getHeight()) {
            mLayer = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mLayerDirty = true;
        }
        if (mLayerDirty) {
            // Cleared first, so a background with transparency does not keep earlier content.
            mLayer.eraseColor(Color.TRANSPARENT);
            drawPicture(new Canvas(mLayer));
            mLayerDirty = false;
        }
        return mLayer;
    }

    /** Background and items, in picture coordinates. */
    private void drawPicture(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        for (IDoodleItem item : mItems) {
            item.draw(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored before dispatch, so the magnifier follows the finger.
        mTouchX = event.getX();
        mTouchY = event.getY();
        if (mTouchDetector != null) {
            return mTouchDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setDefaultTouchDetector(IDoodleTouchDetector touchDetector) {
        mTouchDetector = touchDetector;
    }

    // ---- coordinates ----

    /** The scale that fits the picture into the view (screen pixels per picture pixel). */
    public float getCenterScale() {
        return mCenterScale;
    }

    /** The user zoom, 1 when fitted. */
    public float getDoodleScale() {
        return mScale;
    }

    /** Screen pixels per picture pixel: centre scale times doodle scale. */
    public float getAllScale() {
        // Before layout the centre scale counts as 1, so the conversions never divide by zero.
        return (mCenterScale > 0 ? mCenterScale : 1) * mScale;
    }

    /** Screen x in this view to picture x. */
    public float toX(float touchX) {
        // Inverse of toTouchX.
        return (touchX - mOffsetX - mTransX) / getAllScale();
    }

    /** Screen y in this view to picture y. */
    public float toY(float touchY) {
        return (touchY - mOffsetY - mTransY) / getAllScale();
    }

    /** Picture x to screen x in this view. */
    public float toTouchX(float x) {
        return x * getAllScale() + mOffsetX + mTransX;
    }

    /** Picture y to screen y in this view. */
    public float toTouchY(float y) {
        return y * getAllScale() + mOffsetY + mTransY;
    }

    public float getDoodleTranslationX() {
        return mTransX;
    }

    public float getDoodleTranslationY() {
        return mTransY;
    }

    /** Sets the user zoom and pan (screen pixels, 0 = centred) as is. */
    void setDoodleTransform(float scale, float transX, float transY) {
        mScale = scale;
        mTransX = transX;
        mTransY = transY;
        invalidate();
    }

    /** Zooms to {@code scale} (clamped) keeping picture point (x, y) at screen point (touchX, touchY). */
    void zoomTo(float scale, float x, float y, float touchX, float touchY) {
        // Clamped into [min, max].
        mScale = Math.max(mMinScale, Math.min(mMaxScale, scale));
        // Solves touchX = offset + trans + x x allScale for trans using the new scale. For
        // example, offset 0, x 100, all scale 2, touch 300 gives trans 100.
        mTransX = touchX - mOffsetX - x * getAllScale();
        mTransY = touchY - mOffsetY - y * getAllScale();
        invalidate();
    }

    boolean isInsidePicture(float x, float y) {
        // Edges count as inside.
        return x >= 0 && y >= 0 && x <= mBitmap.getWidth() && y <= mBitmap.getHeight();
    }

    void setPreviewItem(IDoodleItem item) {
        mPreviewItem = item;
        invalidate();
    }

    // ---- picture and items ----

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Replaces the picture under the items and fits the new one, zoom reset. */
    public void setBackgroundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        mBitmap = bitmap;
        mScale = 1;
        mTransX = 0;
        mTransY = 0;
        fit();
        refresh();
    }

    /** Adds an item on top; a new item (not a redo) empties the redo stack. */
    @Override
    public void addItem(IDoodleItem item) {
        // Null and already-present items are ignored, so an instance appears at most once.
        if (item == null || mItems.contains(item)) {
            return;
        }
        mItems.add(item);
        if (!mRedoing) {
            mRedoItems.clear();
        }
        refresh();
    }

    @Override
    public void removeItem(IDoodleItem item) {
        if (mItems.remove(item)) {
            refresh();
        }
    }

    /** Moves the top item to the redo stack; false when there is none. */
    public boolean undo() {
        if (mItems.isEmpty()) {
            return false;
        }
        IDoodleItem item = mItems.get(mItems.size() - 1);
        // Last in, first out: redo re-adds the most recently undone item first.
        mRedoItems.add(item);
        removeItem(item);
        return true;
    }

    /** Puts back up to {@code step} undone items; false when there was none. */
    public boolean redo(int step) {
        int done = 0;
        // A step of 0 or less restores nothing and returns false.
        while (done < step && !mRedoItems.isEmpty()) {
            IDoodleItem item = mRedoItems.remove(mRedoItems.size() - 1);
            mRedoing = true;
            try {
                addItem(item);
            } finally {
                // Reset even if addItem throws, so later new items still clear the redo stack.
                mRedoing = false;
            }
            done++;
        }
        return done > 0;
    }

    public int getItemCount() {
        return mItems.size();
    }

    public int getRedoItemCount() {
        return mRedoItems.size();
    }

    /** A copy of the items, bottom first. */
    public List<IDoodleItem> getAllItem() {
        // A copy, so callers can iterate while items are added or removed.
        return new ArrayList<>(mItems);
    }

    @Override
    public void refresh() {
        // The layer is rebuilt on the next draw. invalidate runs on the main thread,
        // postInvalidate from others.
        mLayerDirty = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void save() {
        // At picture resolution regardless of zoom, without the selection frame or the stroke in
        // progress.
        Bitmap out = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(out));
        if (mListener != null) {
            // The listener gets refresh as its callback.
            mListener.onSaved(this, out, this::refresh);
        }
    }

    // ---- pen and settings ----

    @Override
    public float getUnitSize() {
        // Picture pixels per dp at the fitted scale. For example, density 3 with centre scale 0.5
        // gives 6.
        return getResources().getDisplayMetrics().density / (mCenterScale > 0 ? mCenterScale : 1);
    }

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    @Override
    public void setPen(IDoodlePen pen) {
        // Null is ignored.
        if (pen != null) {
            mPen = pen;
        }
        invalidate();
    }

    @Override
    public DoodleShape getShape() {
        return mShape;
    }

    @Override
    public void setShape(DoodleShape shape) {
        if (shape != null) {
            mShape = shape;
        }
    }

    /** Pen size in picture pixels; {@link #DEFAULT_SIZE_DP} unit sizes until one is set. */
    @Override
    public float getSize() {
        // A size of 0 or less falls back to the default.
        return mSize > 0 ? mSize : DEFAULT_SIZE_DP * getUnitSize();
    }

    @Override
    public void setSize(float size) {
        mSize = size;
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    @Override
    public void setColor(IDoodleColor color) {
        if (color != null) {
            mColor = color;
        }
    }

    @Override
    public boolean isDrawableOutside() {
        return mDrawableOutside;
    }

    @Override
    public void setIsDrawableOutside(boolean drawableOutside) {
        mDrawableOutside = drawableOutside;
    }

    /** In edit mode a tap selects, and a drag or pinch moves and scales the selection or canvas. */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        refresh();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    @Override
    public void setDoodleMinScale(float minScale) {
        // Used as the lower clamp in zoomTo; not checked against the maximum.
        mMinScale = minScale;
    }

    @Override
    public void setDoodleMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    @Override
    public void setZoomerScale(float scale) {
        mZoomerScale = scale;
    }
}
