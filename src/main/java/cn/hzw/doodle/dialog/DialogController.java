package cn.hzw.doodle.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.hzw.doodle.imagepicker.ImageSelectorView;

/** The engine's own small dialogs: text input and image choice. */
public final class DialogController {

    /** How many recent images the choice dialog lists. */
    private static final int MAX_IMAGES = 200;

    private DialogController() {
    }

    /**
     * A text input dialog. 确定 puts the typed text in the tag of the clicked button and calls
     * {@code enterClick} with it; 取消 (or back) calls {@code cancelClick} when it is not null.
     */
    public static Dialog showInputTextDialog(Activity activity, String text,
                                             View.OnClickListener enterClick, View.OnClickListener cancelClick) {
        // Returns null when there is nothing to show the dialog on, so callers must handle null.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final EditText editText = new EditText(activity);
        editText.setText(text == null ? "" : text);
        // Puts the cursor after the preset text so that typing appends to it.
        editText.setSelection(editText.getText().length());
        // The null button listeners are replaced in onShow, because the buttons exist only once
        // the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(editText)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(d -> {
            // Replacing the button's own listener means the dialog closes only through the calls
            // below.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The typed text travels in the tag of the clicked view; enterClick reads it with
                // v.getTag().
                v.setTag(editText.getText().toString());
                // Uses dismiss rather than cancel, so cancelClick does not run after 确定.
                dialog.dismiss();
                if (enterClick != null) {
                    enterClick.onClick(v);
                }
            });
            // Uses cancel so that 取消 takes the same path as back and reaches cancelClick.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.cancel());
        });
        dialog.setOnCancelListener(d -> {
            if (cancelClick != null) {
                // cancelClick always receives the negative button, even when back closed the
                // dialog.
                cancelClick.onClick(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * A list of the newest images in the MediaStore; a pick calls {@code onEnter} with its path,
     * 取消 (or back) calls {@code onCancel}.
     */
    public static Dialog showSelectImageDialog(Activity activity, ImageSelectorView.ImageSelectorListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The MediaStore is queried on the calling thread before the dialog opens.
        final List<String> paths = queryImages(activity);
        String[] names = new String[paths.size()];
        for (int i = 0; i < names.length; i++) {
            // Only the file name is listed; the row index maps back to the full path in paths.
            names[i] = new File(paths.get(i)).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setNegativeButton("取消", (d, which) -> d.cancel())
                .setOnCancelListener(d -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        // With no images, a message replaces the list and only 取消 is left.
        if (names.length == 0) {
            builder.setMessage("没有图片");
        } else {
            builder.setItems(names, (d, which) -> {
                if (listener != null) {
                    // Picking a row closes the dialog without cancelling it, so onCancel does not
                    // run after onEnter.
                    listener.onEnter(new ArrayList<>(Collections.singletonList(paths.get(which))));
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * The DATA column is deprecated, but it is still where the file path is read from.
     */
    @SuppressWarnings("deprecation")
    private static List<String> queryImages(Activity activity) {
        List<String> paths = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor gives an empty list; reading stops once MAX_IMAGES paths are held.
            while (cursor != null && cursor.moveToNext() && paths.size() < MAX_IMAGES) {
                String path = cursor.getString(0);
                // Rows without a path are skipped and do not count towards the cap.
                if (path != null) {
                    paths.add(path);
                }
            }
        } catch (RuntimeException e) {
            // no permission or no media provider: an empty list
        }
        return paths;
    }
}
