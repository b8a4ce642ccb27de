// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// One camera frame handed to an ImageAnalysis.Analyzer: here a bitmap the run supplies.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class ImageProxy implements AutoCloseable {
    private final Bitmap bitmap;

    public ImageProxy(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap toBitmap() {
        return bitmap;
    }

    /**
     * Does nothing here; in CameraX, close releases the frame's buffer.
     */
    @Override
    public void close() {
    }
}
