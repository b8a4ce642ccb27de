/*
 * Immutable request description made through its builder. The required permissions, request code
 * and listener go into the builder's constructor, and the two optional dialogs are added through
 * chained setters. build() copies the builder's current fields into a new requester, and the two
 * boolean getters derive the dialog flow from which messages were set.
 */
package app.storage;

/**
 * One permission request for PermissionManager: the permissions, the request code, the listener
 * and the texts of the rationale dialog and of the dialog that leads to the app settings.
 * Without rationale texts the rationale is skipped; without error texts a denial is final and no
 * settings dialog is shown.
 */
public class PermissionRequester {
    private final String[] permissions;
    private final int requestCode;
    private final PermissionResultListener callback;
    private final String title;
    private final String message;
    private final String appInfoTitle;
    private final String appInfoMessage;

    /**
     * Fields are copied here, so later setter calls on the builder change no requester already
     * built, though the permissions array itself is shared.
     */
    private PermissionRequester(PermissionRequestBuilder builder) {
        this.permissions = builder.permissions;
        this.requestCode = builder.requestCode;
        this.callback = builder.callback;
        this.title = builder.title;
        this.message = builder.message;
        this.appInfoTitle = builder.appInfoTitle;
        this.appInfoMessage = builder.appInfoMessage;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public PermissionResultListener getCallback() {
        return callback;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getAppInfoTitle() {
        return appInfoTitle;
    }

    public String getAppInfoMessage() {
        return appInfoMessage;
    }

    /**
     * True whenever setErrorDialog was not called or was given a null message; a title alone does
     * not count.
     */
    public boolean isPermanentlyDenied() {
        return appInfoMessage == null;
    }

    /**
     * Decided by the rationale message alone, so a title without a message still skips the
     * rationale.
     */
    public boolean isRationaleSkipped() {
        return message == null;
    }

    public static class PermissionRequestBuilder {
        private final String[] permissions;
        private final int requestCode;
        private final PermissionResultListener callback;
        private String title;
        private String message;
        private String appInfoTitle;
        private String appInfoMessage;

        public PermissionRequestBuilder(String[] permissions, int requestCode, PermissionResultListener callback) {
            this.permissions = permissions;
            this.requestCode = requestCode;
            this.callback = callback;
        }

        /**
         * A second call overwrites both texts, and a null message turns the rationale off again.
         */
        public PermissionRequestBuilder setRationaleDialog(String title, String message) {
            this.title = title;
            this.message = message;
            return this;
        }

        public PermissionRequestBuilder setErrorDialog(String title, String message) {
            this.appInfoTitle = title;
            this.appInfoMessage = message;
            return this;
        }

        public PermissionRequester build() {
            return new PermissionRequester(this);
        }
    }
}
