/*
 * Saves bitmaps as files named by their key inside a directory derived from the app's preference
 * key under the app files directory. The constructor builds that path and creates the directory if
 * it is missing. put compresses to PNG when the bitmap has alpha and to JPEG otherwise, at quality
 * 100, through a Sentry-instrumented buffered stream. get decodes with BitmapLoader only when the
 * file exists, and clear deletes the files beneath the directory.
 */
package jp.gartador.rakuen.common.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.settings.AppCommonData;
import app.storage.BitmapLoader;

/**
 * Store bitmap images in the local application directory with open/write/read.
 *
 */

public class FileBitmapCache {
    private Context context;
    /**
     * Reset on every put from the bitmap's alpha, so it holds the format of the last write.
     */
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private int quality = 100;
    private String dirPath;
    private File dir;

    public FileBitmapCache(Context _context) {
        context = _context;

        Resources rs = context.getResources();
        AppCommonData common = AppCommonData.getInstance();

        String appPrefKey = common.getPrefKey();

        // The path has the form <filesDir>/<prefKey>/. mkdir creates only the last level, which
        // works because the files directory already exists.
        dirPath = _context.getApplicationContext().getFilesDir() + "/" + appPrefKey + "/";
        dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * Only files are deleted; the directories at every depth are left in place.
     */
    private void deleteRecursively(File[] paths) {
        for (int i = 0; i < paths.length; i++) {
            File f = paths[i];
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteRecursively(f.listFiles());
            }
        }
    }

    /**
     * For example, dir "/a/b" and name "k" give "/a/b/k"; the key is used as the file name
     * unchanged.
     */
    public static String pathFor(final File dir, final String name) {
        return dir.getAbsolutePath() + File.separator + name;
    }

    public void clear() {
        deleteRecursively(dir.listFiles());
    }

    public Bitmap get(String key) {
        String path = pathFor(dir, key);
        File file = new File(path);
        // A missing file returns null without any decode attempt.
        if (file.exists()) {
            return BitmapLoader.loadBitmap(path);
        } else {
            return null;
        }
    }

    public void put(String key, Bitmap value) {
        try {
            if (value != null) {
                // PNG keeps transparency, which JPEG cannot store.
                if (value.hasAlpha()) {
                    format = Bitmap.CompressFormat.PNG;
                } else {
                    format = Bitmap.CompressFormat.JPEG;
                }

                String path = pathFor(dir, key);
                // The file stream is wrapped by Sentry's factory for instrumentation and buffered
                // in 1024-byte chunks. close flushes the buffer into the file.
                BufferedOutputStream out = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(path), path), 1024);
                value.compress(format, quality, out);
                // Any IOException is swallowed, so a failed write leaves no sign except a missing
                // or partial file.
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
