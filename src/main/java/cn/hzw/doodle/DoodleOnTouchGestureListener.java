package cn.hzw.doodle;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.List;
import java.util.Map;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;
import cn.hzw.doodle.util.DoodleResetParams;

/**
 * What the gestures on a {@link DoodleView} do. Outside edit mode a drag draws a stroke with
 * the brush or eraser, and a tap with a selectable pen (text, bitmap) asks the selection listener
 * to create an item. In edit mode a tap selects the item under the finger, a drag moves the
 * selection (or the canvas when nothing is selected), and a pinch scales the selection (or zooms
 * the canvas). Fed by a {@link DoodleTouchDetector}.
 */
public class DoodleOnTouchGestureListener extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {

    /** Told about selection changes and taps that should create an item. */
    public interface ISelectionListener {

        void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected);

        /** A tap with a selectable pen outside edit mode, at picture coordinates. */
        void onCreateSelectableItem(IDoodle doodle, float x, float y);
    }

    /**
     * Bounds for the item scale a pinch sets.
     */
    private static final float MIN_ITEM_SCALE = 0.1f;
    private static final float MAX_ITEM_SCALE = 10f;

    /**
     * Chosen on the first scroll or at scale begin, and held until the finger is lifted or the
     * touch is cancelled.
     */
    private enum Mode { NONE, DRAW, MOVE_ITEM, MOVE_CANVAS, SCALE_ITEM, ZOOM_CANVAS, IGNORE }

    private final DoodleView mDoodle;
    private final ISelectionListener mSelectionListener;
    private IDoodleSelectableItem mSelectedItem;
    private boolean mSupportScaleItem = true;
    private Map<IDoodleItem, DoodleResetParams> mBeforeEditParams;

    private Mode mMode = Mode.NONE;
    private float mDownX;
    private float mDownY;
    private float mLastFocusX;
    private float mLastFocusY;
    private DoodlePath mPath;

    public DoodleOnTouchGestureListener(DoodleView doodle, ISelectionListener listener) {
        mDoodle = doodle;
        mSelectionListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mDownX = e.getX();
        mDownY = e.getY();
        // The mode is decided on the first scroll, so a tap never starts a stroke.
        mMode = Mode.NONE;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mMode == Mode.NONE) {
            // The pointer count of the first scroll event; only a one-finger drag can draw.
            beginDrag(e2.getPointerCount());
        }
        switch (mMode) {
            case DRAW:
                mPath.lineTo(mDoodle.toX(e2.getX()), mDoodle.toY(e2.getY()));
                mDoodle.invalidate();
                break;
            case MOVE_ITEM:
                PointF p = mSelectedItem.getLocation();
                // Scroll distances are screen pixels (previous minus current). Dividing by the
                // on-screen scale gives picture pixels: at scale 2, a 10 px drag moves the item by
                // 5.
                float s = mDoodle.getAllScale();
                mSelectedItem.setLocation(p.x - distanceX / s, p.y - distanceY / s);
                break;
            case MOVE_CANVAS:
                // The pan is kept in screen pixels, so the distance is used as is.
                mDoodle.setDoodleTransform(mDoodle.getDoodleScale(),
                        mDoodle.getDoodleTranslationX() - distanceX, mDoodle.getDoodleTranslationY() - distanceY);
                break;
            default:
                break;
        }
        return true;
    }

    private void beginDrag(int pointerCount) {
        IDoodlePen pen = mDoodle.getPen();
        if (mDoodle.isEditMode()) {
            mMode = mSelectedItem != null ? Mode.MOVE_ITEM : Mode.MOVE_CANVAS;
        } else if (pointerCount == 1 && (pen == DoodlePen.BRUSH || pen == DoodlePen.ERASER)) {
            // The touch-down point, so the stroke starts where the finger landed, not where the
            // drag was first noticed.
            float x = mDoodle.toX(mDownX);
            float y = mDoodle.toY(mDownY);
            // A start outside the picture, when that is not allowed, ignores the whole gesture.
            if (!mDoodle.isDrawableOutside() && !mDoodle.isInsidePicture(x, y)) {
                mMode = Mode.IGNORE;
                return;
            }
            // A copy of the colour, so a later colour change leaves this stroke as drawn.
            mPath = new DoodlePath(mDoodle, pen, mDoodle.getShape(), mDoodle.getColor().copy(), mDoodle.getSize(), x, y);
            // Only a preview until release; it is not yet an item and not undoable.
            mDoodle.setPreviewItem(mPath);
            mMode = Mode.DRAW;
        } else {
            mMode = Mode.IGNORE;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = mDoodle.toX(e.getX());
        float y = mDoodle.toY(e.getY());
        if (mDoodle.isEditMode()) {
            // A tap on empty space clears the selection, because findItem returns null.
            setSelectedItem(findItem(x, y));
        } else if (mDoodle.getPen().isSelectable() && mSelectionListener != null) {
            mSelectionListener.onCreateSelectableItem(mDoodle, x, y);
        }
        return true;
    }

    /** The top selectable item at picture point (x, y), or null. */
    private IDoodleSelectableItem findItem(float x, float y) {
        List<IDoodleItem> items = mDoodle.getAllItem();
        // From the last item down: later items are drawn on top, so they win on overlap.
        for (int i = items.size() - 1; i >= 0; i--) {
            IDoodleItem item = items.get(i);
            if (item instanceof IDoodleSelectableItem && ((IDoodleSelectableItem) item).contains(x, y)) {
                return (IDoodleSelectableItem) item;
            }
        }
        return null;
    }

    /** The end of a touch sequence: a stroke in progress becomes an item on ACTION_UP. */
    public void onUpOrCancel(MotionEvent e) {
        if (mMode == Mode.DRAW) {
            mDoodle.setPreviewItem(null);
            // A cancel drops the stroke. A release adds the final point and the item, which also
            // empties the redo stack.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                mPath.lineTo(mDoodle.toX(e.getX()), mDoodle.toY(e.getY()));
                mDoodle.addItem(mPath);
            }
            mPath = null;
        }
        mMode = Mode.NONE;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mMode == Mode.DRAW) {
            // a second finger cancels the stroke
            mDoodle.setPreviewItem(null);
            mPath = null;
        }
        // Outside edit mode a pinch does nothing, and any stroke was dropped just above.
        if (!mDoodle.isEditMode()) {
            mMode = Mode.IGNORE;
        } else if (mSelectedItem != null && mSupportScaleItem) {
            mMode = Mode.SCALE_ITEM;
        } else {
            mMode = Mode.ZOOM_CANVAS;
        }
        // The start focus, so the first onScale measures from here.
        mLastFocusX = detector.getFocusX();
        mLastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        if (mMode == Mode.SCALE_ITEM) {
            float scale = mSelectedItem.getScale() * factor;
            // Clamped to the bounds. For example, 9 x 1.5 = 13.5 becomes 10.
            mSelectedItem.setScale(Math.max(MIN_ITEM_SCALE, Math.min(MAX_ITEM_SCALE, scale)));
        } else if (mMode == Mode.ZOOM_CANVAS) {
            // the picture point under the fingers stays under them, and follows their movement
            float x = mDoodle.toX(mLastFocusX);
            // Mapped with the transform from before zoomTo changes it, so this is the picture
            // point under the previous focus.
            float y = mDoodle.toY(mLastFocusY);
            mDoodle.zoomTo(mDoodle.getDoodleScale() * factor, x, y, detector.getFocusX(), detector.getFocusY());
        }
        mLastFocusX = detector.getFocusX();
        mLastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // the mode stays until the last finger is lifted, so the remaining finger does nothing
    }

    /**
     * Selects an item (null = none) and tells the selection listener: the new item is set first,
     * then the old one is reported deselected, then the new one selected.
     */
    public void setSelectedItem(IDoodleSelectableItem item) {
        IDoodleSelectableItem old = mSelectedItem;
        mSelectedItem = item;
        // Selecting the same item again fires no listener calls but still refreshes.
        if (old != item) {
            if (old != null) {
                old.setSelected(false);
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectedItem(mDoodle, old, false);
                }
            }
            if (item != null) {
                item.setSelected(true);
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectedItem(mDoodle, item, true);
                }
            }
        }
        mDoodle.refresh();
    }

    public IDoodleSelectableItem getSelectedItem() {
        return mSelectedItem;
    }

    /** Puts the canvas back fitted and centred: zoom 1, no pan. */
    public void center() {
        // A translation of 0 means the picture is centred by the view's offsets.
        mDoodle.setDoodleTransform(1, 0, 0);
    }

    public void setSupportScaleItem(boolean supportScaleItem) {
        mSupportScaleItem = supportScaleItem;
    }

    /** Item placements taken when edit mode started (null when it ended). */
    public void setBeforeEditParams(Map<IDoodleItem, DoodleResetParams> params) {
        mBeforeEditParams = params;
    }
}
