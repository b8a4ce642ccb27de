// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// The base of the use cases a ProcessCameraProvider binds (Preview, ImageAnalysis).
package androidx.camera.core;

/**
 * Has no members here, unlike CameraX's UseCase.
 */
public abstract class UseCase {
}
