// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// A bound camera: its control (torch).
package androidx.camera.core;

/**
 * A class here; in CameraX, Camera is an interface.
 */
public final class Camera {
    private final CameraControl control = new CameraControl();

    public CameraControl getCameraControl() {
        return control;
    }
}
