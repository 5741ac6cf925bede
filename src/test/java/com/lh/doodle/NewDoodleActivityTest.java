/*
 * Robolectric tests for NewDoodleActivity. open() launches it through one of its static starters
 * from a throwaway host activity and rebuilds it from the captured intent. The tests draw a stroke
 * and save it, feed missing or bad image input, and drive the brush dialog to change the pen.
 * controller is shared state: open() destroys the previous editor and tearDown destroys the last
 * one, so every test must call open at least once.
 */
package com.lh.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.R;

/**
 * NATIVE graphics makes drawing and image coding real, which the red-pixel check in the save test
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewDoodleActivityTest {

    private ActivityController<NewDoodleActivity> controller;
    private NewDoodleActivity activity;

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void open(Consumer<Activity> starter) {
        if (controller != null) {
            controller.destroy();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        starter.accept(host);
        // The first intent the starter started becomes the editor's launch intent, so its extras
        // are exactly what the static starter put in.
        controller = Robolectric.buildActivity(NewDoodleActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        activity = controller.get();
        // Runs the tasks that setup left queued on the main looper before the test acts.
        ShadowLooper.idleMainLooper();
    }

    private void openImage() throws Exception {
        // A plain white 320x200 image gives the red check at its centre (160,100) a clear
        // background.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "white.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(host -> NewDoodleActivity.startByPath(host, file.getPath()));
    }

    private DoodleView canvas() {
        // Assumes the DoodleView is the first child of fl_container.
        return (DoodleView) ((FrameLayout) activity.findViewById(R.id.fl_container)).getChildAt(0);
    }

    /** A stroke saved with btn_save lands as a JPEG in DCIM/Doodle and the media store; back finishes. */
    @Test
    public void saveWritesJpegToDcimAndMediaStore() throws Exception {
        openImage();
        long t = SystemClock.uptimeMillis();
        // The stroke's y is converted from image row 100 to a view coordinate, while its x values
        // are raw view pixels.
        float y = canvas().toTouchY(100);
        canvas().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        // Down at 40, then moves at 50 through 270 and up at 280: 24 events in steps of 10, all
        // stamped with the same time.
        for (int x = 50; x <= 280; x += 10) {
            canvas().dispatchTouchEvent(MotionEvent.obtain(t, t, x < 280 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
        }
        activity.findViewById(R.id.btn_save).performClick();

        // Saving is expected to finish the activity itself with RESULT_OK and an ImageData extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ImageData data = (ImageData) shadowOf(activity).getResultIntent().getSerializableExtra("data");
        assertTrue(data.isSuccess());
        File file = new File(data.getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Doodle"), file.getParentFile());
        int pixel = BitmapFactory.decodeFile(file.getPath()).getPixel(160, 100);
        // The centre pixel must be strongly red (red above 200, green and blue below 60), so the
        // stroke is expected in red; the loose bounds allow for JPEG compression.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Exactly one media store entry is expected: the saved JPEG.
            assertEquals(1, cursor.getCount());
        }

        // A fresh editor checks that iv_back also finishes.
        openImage();
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** No image toasts and finishes; undecodable base64 shows its dialog, whose button finishes. */
    @Test
    public void missingOrBadImageFinishes() {
        // An empty path gives no image, and the toast text is read from the custom toast's message
        // view.
        open(host -> NewDoodleActivity.startByPath(host, ""));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("没有图片数据", toast.getText().toString());
        assertTrue(activity.isFinishing());

        // This base64 input is expected to show the dialog with this message instead of the
        // editor.
        open(host -> NewDoodleActivity.startByBase64(host, "bm90IGFuIGltYWdl"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Base64数据太大了", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity is expected to finish only after the button's click, once the looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** In NewDoodleActivity, the brush dialog's text shape and colour become its pen. */
    @Test
    public void brushDialogSetsPen() throws Exception {
        openImage();
        ((RecyclerView) activity.findViewById(R.id.rv_fun)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BrushDialog");
        dialog.requireView().findViewById(R.id.iv_font).performClick();
        dialog.requireView().findViewById(R.id.iv_green).performClick();
        // The choices apply on dismiss, where BrushDialogTest shows the dialog posting its
        // BrushEvent.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(DoodlePen.TEXT, canvas().getPen());
        // The colour expected after clicking iv_green.
        assertEquals(0xFF4CAF50, ((DoodleColor) canvas().getColor()).getColor());
    }
}
