// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// The aspect ratio constants of androidx.camera.core.AspectRatio.
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_4_3 = 0;
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
