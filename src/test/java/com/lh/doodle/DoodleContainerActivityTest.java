/*
 * Exercises the doodle container editor end to end under Robolectric with native graphics. A bare
 * host activity starts it by path or by base64; the test then clicks tool icons, fills the dialog
 * fragments they open, sends synthetic touches to the DoodleView, and reads back items, pixels,
 * toasts and the result intent. Helpers share state through fields: build sets controller and
 * activity, open also finds view, and the gesture helpers share downTime. The fragment list is
 * static on the container activity, so helpers read it there rather than through the activity
 * instance. Tool positions used here are 0 brush, 1 eraser, 2 undo, 3 redo, 4 foreground image, 5
 * background and 6 edit mode.
 */
package com.lh.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.hzw.doodle.DoodleBitmap;
import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleText;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleContainerActivityTest {

    private ActivityController<DoodleContainerActivity> controller;
    private DoodleContainerActivity activity;
    private DoodleView view;
    /**
     * Holds the down time of the gesture in progress. Drag and pinch set it, and every event of
     * that gesture reuses it, as MotionEvent expects within one gesture.
     */
    private long downTime;

    @After
    public void tearDown() {
        // Every test calls build at least once, directly or through open, so controller is set by
        // the time this runs.
        controller.destroy();
    }

    private static File image(int color) throws Exception {
        // The file name comes from the colour's int value, so each colour gets its own file in the
        // cache dir and a repeat call rewrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), color + ".png");
        // An 80x50 picture has a 1.6 aspect ratio, so at a width of 320 it shows 200 tall, the
        // size that open's note relies on.
        Bitmap bitmap = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void build(Consumer<Activity> starter) {
        // A second build in the same test destroys the earlier editor first, so only one editor is
        // alive at a time.
        if (controller != null) {
            controller.destroy();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        starter.accept(host);
        // The editor is built from the intent the starter actually sent, so the test covers the
        // extras that the start methods write.
        controller = Robolectric.buildActivity(DoodleContainerActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        activity = controller.get();
    }

    /** The editor on a green picture, shown 320x200 at view y 88..288 of a 320x377 canvas. */
    private void open() throws Exception {
        String path = image(Color.GREEN).getPath();
        // Starts with isShowShare "true", which keeps the save button visible for the export
        // tests.
        build(host -> DoodleContainerActivity.startByPath(host, path, "true", 1));
        // Half a second of main-looper time lets the picture load and the fragment lay out before
        // the view is looked up.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Moves the picker library's last-click time far into the past so the first click is not
        // swallowed as a double click. Half of Long.MIN_VALUE keeps any difference from the
        // current time within long range, where MIN_VALUE itself would overflow.
        last.setLong(null, Long.MIN_VALUE / 2);
        // The DoodleView is the first child of the first fragment's container frame.
        view = (DoodleView) ((FrameLayout) fragment(0).requireView().findViewById(R.id.fl_container_2)).getChildAt(0);
    }

    private static DoodleFragment fragment(int i) {
        return DoodleContainerActivity.sDoodleFragmentList.get(i);
    }

    private RecyclerView tools() {
        // Idling first lets pending adapter updates bind, so the view holders reflect the latest
        // selection state.
        ShadowLooper.idleMainLooper();
        return fragment(0).requireView().findViewById(R.id.rv_fun);
    }

    private void tool(int i) {
        // findViewHolderForAdapterPosition returns a holder only for a laid-out item, so every
        // tool index used must be on screen.
        tools().findViewHolderForAdapterPosition(i).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean lit(int i) {
        // An icon counts as lit when its adapter item's select flag is set.
        return ((FunAdapter) tools().getAdapter()).getData().get(i).isSelect();
    }

    private static DialogFragment dialog(String tag) {
        return (DialogFragment) fragment(0).getChildFragmentManager().findFragmentByTag(tag);
    }

    private static void dismiss(DialogFragment dialog, int... taps) {
        // Clicks run in the order given, so a shape id can be followed by a colour id. The dialog
        // is dismissed after them even when no ids are passed.
        for (int id : taps) {
            dialog.requireView().findViewById(id).performClick();
        }
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    private void touch(int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void drag(float x1, float y1, float x2, float y2) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Moves in ten equal steps; for example, 40 to 200 advances x by 16 per event, so the
        // stroke is sampled along the whole path.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void tap(float x, float y) {
        // A tap is a drag of length zero: down, ten moves in place, then up.
        drag(x, y, x, y);
    }

    /**
     * Sends one two-pointer event centred on x 160, y 190, with each finger half away on either
     * side.
     */
    private void fingers(int action, float half) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 160 - half;
        coords[1].x = 160 + half;
        coords[0].y = 190;
        coords[1].y = 190;
        // Uses pointer ids 0 and 1. The arguments after the coords are meta state 0, x and y
        // precision 1, device id 0, edge flags 0, the touchscreen source and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, new int[] {0, 1},
                coords, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void pinch() {
        downTime = SystemClock.uptimeMillis();
        // The first finger goes down at 160 minus 100, the same place the two-finger events put
        // pointer 0.
        touch(MotionEvent.ACTION_DOWN, 60, 190);
        fingers(MotionEvent.ACTION_POINTER_2_DOWN, 100);
        // Spreads the fingers from 200 apart to 320 apart (half going from 100 to 160), a ratio of
        // 1.6, well above the 1.2 the tests require.
        for (int i = 1; i <= 12; i++) {
            fingers(MotionEvent.ACTION_MOVE, 100 + 5 * i);
        }
        // The second finger lifts at a half of 160. The first then lifts at x 0, which is 160
        // minus 160.
        fingers(MotionEvent.ACTION_POINTER_2_UP, 160);
        touch(MotionEvent.ACTION_UP, 0, 190);
    }

    private int shown(int x, int y) {
        // Renders the whole view into a bitmap of the view's size, so x and y are view pixels.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private static void pick(File file) {
        // The media carries only a real path, and the listener receives a one-item list as the
        // picker's result.
        LocalMedia media = new LocalMedia();
        media.setRealPath(file.getPath());
        // Only valid right after a click that opens the picker, as every caller here does.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(List.of(media)));
        // One second of looper time lets the picked file be decoded and applied.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Clicks the positive button of the newest dialog, which must be an AppCompat AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(String text) {
        ShadowLooper.idleMainLooper();
        // The text prompt is the newest platform AlertDialog, and its custom view is the EditText
        // that is filled before confirming.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** A drag draws red; the brush dialog sets shape, colour, alpha; text only when typed. */
    @Test
    public void penStrokesBrushDialogAndText() throws Exception {
        open();
        // Draws a stroke across y 40 from x 40 to 200; its middle, x 120, is the pixel checked.
        drag(40, 40, 200, 40);
        assertEquals(1, view.getItemCount());
        assertEquals(Color.RED, shown(120, 40));

        tool(0);
        DialogFragment brush = dialog("BrushDialog");
        ((SeekBar) brush.requireView().findViewById(R.id.seek_bar_alpha)).setProgress(128);
        // Alpha 128 is 0x80, so with the blue swatch 0x2196F3 the colour becomes 0x802196F3.
        dismiss(brush, R.id.iv_circle, R.id.iv_blue);
        assertEquals(DoodleShape.HOLLOW_CIRCLE, view.getShape());
        assertEquals(0x802196F3, ((DoodleColor) view.getColor()).getColor());

        tool(0);
        dismiss(dialog("BrushDialog"), R.id.iv_font);
        assertEquals(DoodlePen.TEXT, view.getPen());
        tap(100, 150);
        // A blank entry adds no text item, so the count stays at the one stroke.
        type("  ");
        assertEquals(1, view.getItemCount());
        tap(100, 150);
        type("Hi");
        // The text is index 1 because the stroke drawn first is item 0.
        assertEquals("Hi", ((DoodleText) view.getAllItem().get(1)).getText());
    }

    /** The eraser dialog previews its size; its strokes show the background again. */
    @Test
    public void eraserShowsBackgroundAgain() throws Exception {
        open();
        drag(40, 150, 200, 150);
        assertEquals(Color.RED, shown(120, 150));
        tool(1);
        DialogFragment eraser = dialog("EraserDialog");
        // The size preview starts 100 pixels wide.
        assertEquals(100, eraser.requireView().findViewById(R.id.iv_point).getLayoutParams().width);
        dismiss(eraser);
        assertEquals(DoodlePen.ERASER, view.getPen());
        drag(40, 150, 200, 150);
        // Erasing along the same line brings back the green picture under it.
        assertEquals(Color.GREEN, shown(120, 150));
    }

    /** Undo and redo move the stroke; each icon lit only while it has work. */
    @Test
    public void undoRedoLightTheirIcons() throws Exception {
        open();
        drag(40, 40, 200, 40);
        assertTrue(lit(2) && !lit(3));
        tool(2);
        assertEquals(0, view.getItemCount());
        assertTrue(!lit(2) && lit(3));
        tool(3);
        assertEquals(1, view.getItemCount());
        assertTrue(lit(2) && !lit(3));
    }

    /** Edit mode (toasts) moves and scales a text, zooms the canvas, re-centres on leaving. */
    @Test
    public void editModeMovesScalesAndZooms() throws Exception {
        open();
        // Adds the text Hi, size 30, black, at doodle point 100,100 directly rather than typing
        // it.
        DoodleText text = new DoodleText(view, "Hi", 30, new DoodleColor(Color.BLACK), 100, 100);
        view.addItem(text);
        tool(6);
        assertTrue(view.isEditMode());
        assertEquals("进入编辑模式", toast());
        // The tap point is doodle point 105,95 converted by toTouchX and toTouchY, and it must
        // land on the text placed at 100,100.
        tap(view.toTouchX(105), view.toTouchY(95));
        assertTrue(text.isSelected());
        drag(view.toTouchX(105), view.toTouchY(95), view.toTouchX(135), view.toTouchY(115));
        // The drag from 105,95 to 135,115 moves the text by 30,20, so its location goes from
        // 100,100 to 130,120, within one pixel.
        assertEquals(130, text.getLocation().x, 1);
        assertEquals(120, text.getLocation().y, 1);
        pinch();
        // With a text selected, the pinch scales the text and leaves the canvas scale at 1.
        assertTrue(text.getScale() > 1.2f);
        assertEquals(1, view.getDoodleScale(), 1e-4);

        // A tap near the bottom right of the view, away from the text, clears the selection so the
        // next pinch zooms the canvas.
        tap(300, 360);
        assertFalse(text.isSelected());
        pinch();
        assertTrue(view.getDoodleScale() > 1.2f);
        tool(6);
        assertFalse(view.isEditMode());
        assertEquals("退出编辑模式", toast());
        // Leaving edit mode brings the canvas scale back to 1.
        assertEquals(1, view.getDoodleScale(), 1e-4);
        tool(6);
        // Re-entering edit mode and then using redo also leaves edit mode.
        tool(3);
        assertFalse(view.isEditMode());
    }

    /** The picked foreground image becomes a selected bitmap item; an unreadable one adds nothing. */
    @Test
    public void foregroundImageIsAddedSelected() throws Exception {
        open();
        tool(4);
        // A path with no file behind it adds no item.
        pick(new File(activity.getCacheDir(), "none.png"));
        assertEquals(0, view.getItemCount());
        tool(4);
        pick(image(Color.BLUE));
        assertTrue(((DoodleBitmap) view.getAllItem().get(0)).isSelected());
    }

    /** Twelve presets; a preset or a picked image becomes the background. */
    @Test
    public void backgroundFromPresetOrPickedImage() throws Exception {
        open();
        tool(5);
        RecyclerView presets = dialog("SelectBgDialog").requireView().findViewById(R.id.rv_img);
        assertEquals(12, presets.getAdapter().getItemCount());
        // Position 2 is the third preset, which is read from assets as img/bg_3.jpg for the
        // comparison.
        presets.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Bitmap asset = BitmapFactory.decodeStream(activity.getAssets().open("img/bg_3.jpg"));
        // Compares centre pixels: the asset's centre against x 160, y 188 of the doodle bitmap,
        // the middle of open's 320x377 canvas.
        assertEquals(asset.getPixel(asset.getWidth() / 2, asset.getHeight() / 2), view.getBitmap().getPixel(160, 188));

        tool(5);
        // Clicking tv_select opens the picker that the next pick answers.
        dismiss(dialog("SelectBgDialog"), R.id.tv_select);
        pick(image(Color.BLUE));
        assertEquals(Color.BLUE, view.getBitmap().getPixel(160, 176));
    }

    private Activity manager() {
        ShadowLooper.idleMainLooper();
        // Idling lets the click's start go out, and the manager is built from the intent the
        // container just sent.
        return Robolectric.buildActivity(DoodleManagerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView grid(Activity manager) {
        return manager.findViewById(R.id.rv_img);
    }

    private static void tapGrid(Activity manager, int position, int id) {
        grid(manager).findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        // Half a second of looper time lets the manager finish and the container switch fragments.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The grid shows canvases plus add; add makes a canvas, a thumbnail shows one; a recreation shows the list. */
    @Test
    public void managerAddsAndSwitchesCanvases() throws Exception {
        open();
        fragment(0).requireView().findViewById(R.id.iv_add).performClick();
        Activity manager = manager();
        // One canvas plus the add cell makes two items, with add at the last position.
        assertEquals(2, grid(manager).getAdapter().getItemCount());
        tapGrid(manager, 1, R.id.fl_add);
        assertEquals(2, DoodleContainerActivity.sDoodleFragmentList.size());
        // Adding a canvas finishes the manager and hides the first fragment in favour of the new
        // one.
        assertTrue(manager.isFinishing() && fragment(0).isHidden());

        fragment(1).requireView().findViewById(R.id.iv_add).performClick();
        manager = manager();
        assertEquals(3, grid(manager).getAdapter().getItemCount());
        // Position 0 is the first canvas; tapping its thumbnail shows it and hides the second.
        tapGrid(manager, 0, R.id.iv_logo);
        assertTrue(manager.isFinishing() && !fragment(0).isHidden() && fragment(1).isHidden());

        // A manager started with no extras still closes from its close button.
        manager = Robolectric.buildActivity(DoodleManagerActivity.class).setup().get();
        manager.findViewById(R.id.tv_close).performClick();
        assertTrue(manager.isFinishing());

        controller.recreate();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After recreation, the static list must equal the restored fragment manager's fragments,
        // with none lost or duplicated.
        assertEquals(DoodleContainerActivity.sDoodleFragmentList, controller.get().getSupportFragmentManager().getFragments());
    }

    private ImageData export() {
        activity.findViewById(R.id.fl_save).performClick();
        // Save asks first. Confirming finishes with RESULT_OK even when the export fails, because
        // the outcome travels in the ImageData.
        confirm();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (ImageData) shadowOf(activity).getResultIntent().getSerializableExtra("data");
    }

    /** Export writes a JPEG in files/doodle and returns ImageData; a write failure reports it. */
    @Test
    public void exportWritesJpegOrReportsFailure() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "doodle");
        // A plain file at the doodle path blocks the directory, so the first export's write fails.
        assertTrue(dir.createNewFile());
        open();
        ImageData data = export();
        assertFalse(data.isSuccess());
        assertTrue(data.getMessage().startsWith("导出失败"));

        assertTrue(dir.delete());
        open();
        drag(40, 40, 200, 40);
        data = export();
        File file = new File(data.getPath());
        // The JPEG lands in the app's external doodle files dir, and the same file name is
        // reported in the data.
        assertEquals(activity.getExternalFilesDir("doodle"), file.getParentFile());
        assertEquals(file.getName(), data.getName());
        assertTrue(data.isSuccess());
        assertEquals("导出成功", data.getMessage());
        int pixel = BitmapFactory.decodeFile(file.getPath()).getPixel(120, 28);
        // JPEG is lossy, so the stroke pixel is checked loosely as strongly red rather than as
        // exactly Color.RED.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    /** Close finishes when nothing is drawn, else asks first; back is ignored. */
    @Test
    public void closeAsksOnlyWhenDrawnAndBackIsIgnored() throws Exception {
        open();
        activity.findViewById(R.id.fl_close).performClick();
        assertTrue(activity.isFinishing());

        open();
        drag(40, 40, 200, 40);
        // Back is pressed first to show it does not finish the editor; the close click then still
        // sees a live activity.
        activity.onBackPressed();
        activity.findViewById(R.id.fl_close).performClick();
        // With a stroke drawn, close shows a dialog instead of finishing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
    }

    /** Rule: the save button is hidden only for isShowShare exactly "false". */
    @Test
    public void saveHiddenOnlyForFalse() {
        // Path x need not exist, because only the save button's visibility is checked.
        build(host -> DoodleContainerActivity.startByPath(host, "x", "true", 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_save).getVisibility());
        // The base64 start takes no isShowShare argument, and save stays visible.
        build(host -> DoodleContainerActivity.startByBase64(host, "eA==", 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_save).getVisibility());
        build(host -> DoodleContainerActivity.startByPath(host, "x", "false", 1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_save).getVisibility());
    }
}
