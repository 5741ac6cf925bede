/*
 * Robolectric tests that drive a DoodleView with synthetic touch events and then check pixels.
 * setUp builds a white picture of 160 by 100, keeps each saved bitmap and logs selection changes.
 * The helpers turn picture coordinates into touch streams (drag, pinch, send) and read pixels back
 * (ink, count, screen). Each test combines gestures, undo and redo, edit mode and zoom limits,
 * then checks the saved bitmap at picture size or the on-screen rendering.
 */
package cn.hzw.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleSelectableItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleViewTest {

    private DoodleView view;
    private DoodleOnTouchGestureListener gestures;
    private Bitmap saved;
    /**
     * One entry per selection callback: the item's text, then + or -, then the text of the item
     * selected at that moment, or nothing if none is selected.
     */
    private final List<String> events = new ArrayList<>();
    private long downTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap bg = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.WHITE);
        view = new DoodleView(activity, bg, true, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {
                saved = bitmap;
            }

            @Override
            public void onReady(IDoodle doodle) {
                doodle.setSize(4);
            }
        });
        gestures = new DoodleOnTouchGestureListener(view, new DoodleOnTouchGestureListener.ISelectionListener() {
            @Override
            public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem item, boolean selected) {
                // It is read inside the callback, so the log shows whether the new selection is
                // already in place when the old one is reported.
                IDoodleSelectableItem now = gestures.getSelectedItem();
                events.add(((DoodleText) item).getText() + (selected ? "+" : "-")
                        + (now == null ? "" : ((DoodleText) now).getText()));
            }

            @Override
            public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
            }
        });
        view.setDefaultTouchDetector(new DoodleTouchDetector(activity, gestures));
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        frame.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Running the main looper lets layout happen, which gives the view its size and fires
        // onReady before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each brush shape marks the saved picture in its own way; a translucent colour blends once. */
    @Test
    public void eachShapeDrawsItsOwnFigure() {
        // One string per DoodleShape in values() order, so reordering the enum breaks the match.
        // Each character comes from one sample point in the ink call below.
        String[] expected = {"1010000", "0110000", "0000100", "1011000", "0110010", "0110011"};
        DoodleShape[] shapes = DoodleShape.values();
        for (int i = 0; i < shapes.length; i++) {
            view.undo();
            view.setShape(shapes[i]);
            drag(40, 30, 120, 30, 120, 70);
            String marks = ink(save(), 80, 30, 80, 50, 40, 30, 40, 50, 129, 30, 112, 61, 47, 38);
            assertEquals(shapes[i].name(), expected[i], marks);
        }
        view.undo();
        // Red at alpha 0x80 over white leaves green near 255 - 128 = 127, hence the tolerance of
        // 3. Equal pixels at two sampled points show that overlapping parts do not darken twice.
        view.setColor(new DoodleColor(0x80FF0000));
        drag(40, 30, 120, 30, 120, 70);
        Bitmap out = save();
        assertEquals(127, Color.green(out.getPixel(60, 40)), 3);
        assertEquals(out.getPixel(60, 40), out.getPixel(112, 61));
    }

    /** A stroke from outside the picture is dropped unless allowed; only a new item empties redo. */
    @Test
    public void outsideStrokeAndRedoStack() {
        // Three horizontal strokes at y 20, 50 and 80 are all undone. Then redo(2) brings back two
        // of them (ink shows y 20 and 50), leaving one on the redo stack.
        drag(20, 20, 140, 20);
        drag(20, 50, 140, 50);
        drag(20, 80, 140, 80);
        while (view.undo()) {
            continue;
        }
        assertTrue(view.redo(2));
        // The picture is 100 high, so y -20 starts above it. With outside drawing off, the stroke
        // is dropped and the redo count stays 1.
        drag(80, -20, 80, 60);
        assertEquals(1, view.getRedoItemCount());
        assertEquals("1010", ink(save(), 80, 20, 80, 35, 80, 50, 80, 80));
        // Now the same stroke is kept and crosses y 35; as a new item, it empties the redo stack.
        view.setIsDrawableOutside(true);
        drag(80, -20, 80, 60);
        assertEquals(0, view.getRedoItemCount());
        assertFalse(view.redo(1));
        assertEquals("1110", ink(save(), 80, 20, 80, 35, 80, 50, 80, 80));
    }

    /** A tap selects, framed on screen only; a switch sets the new item before reporting the old. */
    @Test
    public void selectionFrameAndChangeOrder() {
        text("A", 40, 50);
        text("B", 120, 50);
        view.setEditMode(true);
        drag(40, 50);
        Bitmap out = save();
        // Blue frame pixels appear on screen but not in the save, while the save still holds the
        // text ink at the 160 by 100 picture size.
        assertTrue(count(screen(), true) > 0);
        assertEquals(0, count(out, true));
        assertTrue(count(out, false) > 20);
        assertEquals(160 * 100, out.getWidth() * out.getHeight());
        drag(120, 50);
        drag(80, 90);
        // Switching from A to B logs A's deselection after B is already current (A-B). A tap on
        // empty space at (80, 90) then deselects B with nothing selected.
        assertEquals("[A+A, A-B, B+B, B-]", events.toString());
    }

    /** A pinch scales the selected item or, with item scaling off, zooms within min/max; save ignores zoom. */
    @Test
    public void pinchScalesItemOrZoomsCanvas() {
        DoodleText t = text("T", 80, 50);
        pinch(200, 300);
        assertEquals(1f, view.getDoodleScale(), 0);
        view.setEditMode(true);
        drag(80, 50);
        // Going from 200 to 300 is a ratio of 1.5; it goes to the selected item while the canvas
        // stays at 1.
        pinch(200, 300);
        assertTrue(t.getScale() > 1.2f);
        assertEquals(1f, view.getDoodleScale(), 0);
        Bitmap scaled = save();
        gestures.setSupportScaleItem(false);
        // With item scaling off, the 1.5 ratio zooms the canvas but is capped at 1.1. The next
        // pinch, from 300 to 180, is a ratio of 0.6, and 1.1 x 0.6 = 0.66 is raised to the 0.9
        // floor.
        view.setDoodleMaxScale(1.1f);
        pinch(200, 300);
        assertEquals(1.1f, view.getDoodleScale(), 1e-4f);
        view.setDoodleMinScale(0.9f);
        pinch(300, 180);
        assertEquals(0.9f, view.getDoodleScale(), 1e-4f);
        // The save taken before any canvas zoom equals the save after it, so zoom leaves the saved
        // picture unchanged.
        assertTrue(scaled.sameAs(save()));
    }

    /** Mid-stroke the top-left magnifier shows the stroke under the finger; it goes on the lift. */
    @Test
    public void zoomerShowsStrokeOnlyWhileDrawing() {
        view.zoomTo(4, 0, 0, 0, 0);
        // r is a sixth of the shorter side, so (r, r) is a pixel near the top-left corner, where
        // the magnifier is sampled.
        int r = Math.min(view.getWidth(), view.getHeight()) / 6;
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        downTime = SystemClock.uptimeMillis();
        send(MotionEvent.ACTION_DOWN, x, y);
        for (int s = 0; s < 10; s++) {
            send(MotionEvent.ACTION_MOVE, x += 4, y);
        }
        assertEquals(Color.RED, screen().getPixel(r, r));
        send(MotionEvent.ACTION_UP, x, y);
        assertEquals(Color.WHITE, screen().getPixel(r, r));
    }

    private Bitmap screen() {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private DoodleText text(String s, float x, float y) {
        DoodleText t = new DoodleText(view, s, 20, new DoodleColor(Color.BLACK), x, y);
        view.addItem(t);
        return t;
    }

    /**
     * It reads saved right after save(), so onSaved must run within that call; otherwise this
     * returns null.
     */
    private Bitmap save() {
        saved = null;
        view.save();
        return saved;
    }

    /**
     * One character per (x, y) pair: 1 where green is below 128. So white (green 255) gives 0, and
     * black or pure red (green 0) gives 1.
     */
    private static String ink(Bitmap b, int... xy) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < xy.length; i += 2) {
            s.append(Color.green(b.getPixel(xy[i], xy[i + 1])) < 128 ? '1' : '0');
        }
        return s.toString();
    }

    /**
     * Counts frame pixels, where blue exceeds red by more than 80 (pure blue gives 255 - 0), or
     * ink pixels with green below 128.
     */
    private static int count(Bitmap b, boolean frameBlue) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                n += (frameBlue ? Color.blue(p) - Color.red(p) > 80 : Color.green(p) < 128) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Takes picture coordinates through toTouchX and toTouchY. The first pair is the down point,
     * each later pair is reached in 10 equal moves, and one pair alone is a tap.
     */
    private void drag(float... xy) {
        downTime = SystemClock.uptimeMillis();
        float x = view.toTouchX(xy[0]);
        float y = view.toTouchY(xy[1]);
        send(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 2; i < xy.length; i += 2) {
            float dx = (view.toTouchX(xy[i]) - x) / 10;
            float dy = (view.toTouchY(xy[i + 1]) - y) / 10;
            for (int s = 0; s < 10; s++) {
                send(MotionEvent.ACTION_MOVE, x += dx, y += dy);
            }
        }
        send(MotionEvent.ACTION_UP, x, y);
    }

    private void pinch(float from, float to) {
        downTime = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(MotionEvent.ACTION_DOWN, cx - from / 2, cy);
        for (int s = 0; s <= 10; s++) {
            // h is half the current distance: for 200 to 300 at s = 5, (200 + 50) / 2 = 125.
            float h = (from + (to - from) * s / 10) / 2;
            send(s == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, cx - h, cy, cx + h, cy);
        }
        send(MotionEvent.ACTION_POINTER_UP | second, cx - to / 2, cy, cx + to / 2, cy);
        send(MotionEvent.ACTION_UP, cx - to / 2, cy);
    }

    /**
     * Builds one event with a finger pointer for each (x, y) pair, ids counting up from 0, from
     * the touchscreen. All events share downTime, so they form one gesture.
     */
    private void send(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n,
                props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
