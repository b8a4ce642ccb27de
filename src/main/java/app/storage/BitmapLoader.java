/*
 * Thin static wrappers around BitmapFactory.decodeFile that decode an image file from a path,
 * either with default settings or with caller-supplied options, so a caller can read only the size
 * first and decode scaled afterwards.
 */
package app.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the image files of the downloaded image pack (see AppSettings.getImageDirectory()).
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    /** The bitmap in the file at path, or null when it is missing or cannot be decoded. */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Same with decoding options (inScaled, inMutable, inSampleSize ...). With
     * inJustDecodeBounds set it returns null and only fills options.outWidth / outHeight.
     */
    public static Bitmap loadBitmap(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }
}
