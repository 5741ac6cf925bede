/*
 * Tests BrushDialog's static alpha helper and, with the dialog shown over DoodleMainActivity, what
 * BrushEvent it posts on dismiss after the font shape is picked. The test class itself is the
 * EventBus subscriber and stores the posted event in its event field.
 */
package com.lh.doodle.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;

import com.lh.doodle.DoodleMainActivity;
import com.lh.doodle.event.BrushEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cn.hzw.doodle.R;

@RunWith(RobolectricTestRunner.class)
public class BrushDialogTest {

    private BrushEvent event;

    @Subscribe
    public void onEvent(BrushEvent posted) {
        event = posted;
    }

    /** Rule: the alpha fraction replaces the colour's alpha, clamped to 0..255. */
    @Test
    public void colorWithAlphaIsClamped() {
        // 0.5 × 255 = 127.5 gives alpha 0x7F (127); 2 gives 510, clamped to 0xFF; -1 is clamped to
        // 0. The RGB part always survives.
        assertEquals(0x7F0000FF, BrushDialog.getColorWithAlpha(0.5f, 0xFF0000FF));
        assertEquals(0xFF0000FF, BrushDialog.getColorWithAlpha(2f, 0x120000FF));
        assertEquals(0x000000FF, BrushDialog.getColorWithAlpha(-1f, 0xFF0000FF));
    }

    /** Rules: the font shape posts shape 6 with the size bar at 60; a colour not in the palette becomes black. */
    @Test
    public void fontShapeAndUnknownColour() {
        FragmentManager fm = Robolectric.buildActivity(DoodleMainActivity.class).setup().get().getSupportFragmentManager();
        BrushParams params = new BrushParams();
        // 0xFF123456 is a colour the test expects the palette not to hold.
        params.setColor(0xFF123456);
        params.setAlpha(200);
        BrushDialog.showDialog(fm, params);
        ShadowLooper.idleMainLooper();
        BrushDialog dialog = (BrushDialog) fm.findFragmentByTag("BrushDialog");
        View root = dialog.requireView();
        // iv_gray is expected to be selected at first even for this unknown colour.
        assertTrue(root.findViewById(R.id.iv_gray).isSelected());
        root.findViewById(R.id.iv_font).performClick();
        assertEquals(60, ((SeekBar) root.findViewById(R.id.seek_bar_size)).getProgress());

        // Registering only around dismiss captures just the event posted then; unregistering stops
        // the default bus holding this test object.
        EventBus.getDefault().register(this);
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().unregister(this);
        assertEquals(6, event.getShapeIndex());
        assertEquals(60, event.getSize());
        assertEquals(0xFF000000, event.getColor());
        // The alpha passes through unchanged while the unknown colour becomes black.
        assertEquals(200, event.getAlpha());
    }
}
