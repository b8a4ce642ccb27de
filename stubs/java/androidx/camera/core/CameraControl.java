// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// Keeps the torch state that enableTorch sets.
package androidx.camera.core;


import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {
    private boolean torchOn;

    /**
     * Always succeeds at once here; in CameraX the future fails while the camera is inactive.
     */
    public ListenableFuture<Void> enableTorch(boolean torch) {
        torchOn = torch;
        return new ImmediateFuture<>(null);
    }

    public boolean isTorchOn() {
        return torchOn;
    }
}
