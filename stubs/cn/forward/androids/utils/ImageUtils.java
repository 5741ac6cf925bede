package cn.forward.androids.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the utils library's image helpers: sampled decoding and adding to the gallery. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** Decodes the file sampled down to about the screen size; null if missing or undecodable. */
    public static Bitmap createBitmapFromPath(String path, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return decodeSampled(path, metrics.widthPixels, metrics.heightPixels, false);
    }

    /**
     * Decodes the file so it fits in maxWidth x maxHeight (a non-positive bound is no limit);
     * null if missing or undecodable.
     */
    public static Bitmap createBitmapFromPath(String path, int maxWidth, int maxHeight) {
        return decodeSampled(path, maxWidth, maxHeight, true);
    }

    /** Adds the image file to the gallery; from Android 10 on, its bytes are copied into the new entry. */
    public static Uri addImage(ContentResolver cr, String path) {
        File file = new File(path);
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = cr.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return uri;
        } catch (IOException | RuntimeException e) {
            cr.delete(uri, null, null);
            return null;
        }
    }

    private static Bitmap decodeSampled(String path, int maxWidth, int maxHeight, boolean fit) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        double scale = Math.min(ratio(maxWidth, width), ratio(maxHeight, height));
        int sample = 1;
        while (sample * 2 <= 1 / scale) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null || !fit) {
            return bitmap;
        }
        double rest = Math.min(ratio(maxWidth, bitmap.getWidth()), ratio(maxHeight, bitmap.getHeight()));
        if (rest >= 1) {
            return bitmap;
        }
        int w = Math.max(1, (int) Math.round(bitmap.getWidth() * rest));
        int h = Math.max(1, (int) Math.round(bitmap.getHeight() * rest));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static double ratio(int max, int size) {
        return max > 0 ? Math.min(1.0, (double) max / size) : 1.0;
    }
}
