/*
 * Each callback passes back the request code so one listener can serve several requests.
 */
package app.storage;

/**
 * Result of a permission request made through PermissionManager.
 */
public interface PermissionResultListener {
    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);

    void onRationaleCancelled(int requestCode);
}
