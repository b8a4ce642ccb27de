/*
 * Lets a WebView page choose an image by offering camera capture and an image picker in one system
 * chooser, then returns the chosen URIs to the page's callback. setFileChooserCallback has to run
 * before launchFileChooser, because launchFileChooser reads the stored chooser params. The host
 * activity passes its result on to onActivityResult. From Android Q on, the camera writes straight
 * into a MediaStore row made in advance. On earlier versions it writes to a temp file exposed
 * through a FileProvider, and that file is added to MediaStore only after capture. Each
 * onActivityResult call that finds a callback replies to it exactly once.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jp.gartador.rakuen.RootActivityImpl;

public class FileChooserHandler {
    private final String TAG = "FileChooserData";

    /**
     * Pending reply target from the WebView. A successful result sets it to null, which turns
     * onActivityResult into a no-op until setFileChooserCallback supplies a new one.
     */
    private ValueCallback callback;
    /**
     * Accept types and single or multiple mode requested by the page. launchFileChooser
     * dereferences it, so it must be set first.
     */
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Used on Q and later only: the MediaStore row the camera is told to write into, kept so
     * onActivityResult can send it or delete it.
     */
    private Uri imageUri;
    /**
     * Display name for that row, generated in launchFileChooser just before createImageUri reads
     * it.
     */
    private String imageName;
    /**
     * Used before Q only: the temp file the camera writes to, registered with MediaStore only
     * after a successful capture.
     */
    private File cameraFile;

    public FileChooserHandler() {
    }

    /**
     * Builds the pre-Q capture target in a Pictures folder under the app's external files dir.
     * mkdir returns false when the folder already exists, and that is not treated as an error.
     * createTempFile inserts a generated number between the JPEG_ timestamp prefix and .jpg, so
     * two shots in the same second get different names.
     */
    private File createImageFile(Context context) throws IOException {
        String imageFileName = "JPEG_" + timeStamp();

        String root_path = context.getExternalFilesDir(null).getAbsolutePath();
        File folder_path = new File(root_path, Environment.DIRECTORY_PICTURES);
        folder_path.mkdir();
        File image = File.createTempFile(imageFileName, ".jpg", folder_path);
        return image;
    }

    /**
     * On Q and later, inserts a new image row under Pictures named by imageName, caches it in
     * imageUri and ignores cameraFile. Before Q, it wraps cameraFile in a content URI from the
     * app's FileProvider authority so the camera app can write to it.
     */
    private Uri createImageUri(Context context, File cameraFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator);

            Uri collectionUri = getImageCollectionUri();
            imageUri = context.getContentResolver().insert(collectionUri, contentValues);

            return imageUri;
        } else {
            return FileProvider.getUriForFile(context, "jp.gartador.rakuen.provider", cameraFile);
        }
    }

    /**
     * Local-time stamp in yyyyMMdd_HHmmss form; for example, 14:05:09 ends the stamp with _140509.
     */
    private String timeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date(System.currentTimeMillis());
        String timeStamp = sdf.format(date);
        return timeStamp;
    }

    /**
     * Returns true only if every listed permission is granted. It stops at the first denial, and
     * an empty list yields true.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            throw new IllegalArgumentException("パーミッションチェックには、Contextとチェックしたいpermissionが必要です");
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * キャッシュしているURIが有効な場合のみ、onReceiveValueにURIを返す。
     * 無効な場合は、nullを返す。
     * true : キャッシュしたURI返信済み
     * false: nullを返信済み
     */
    private boolean sendCachedUris(Context context) {
        // From Q on, the camera has already written into the cached row, so its URI is sent as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (imageUri != null) {
                callback.onReceiveValue(new Uri[]{imageUri});
                return true;
            }
        } else {
            // Before Q, the photo is only in the app's file, so a MediaStore entry pointing at its
            // path is inserted and that new URI is sent.
            if (cameraFile != null) {
                Uri imageUri = insertImageIntoMediaStore(context, cameraFile.getAbsolutePath());
                if (imageUri != null) {
                    callback.onReceiveValue(new Uri[]{imageUri});
                    return true;
                }
            }
        }
        // Reached when nothing was cached or the insert returned null, so the callback still gets
        // an answer.
        callback.onReceiveValue(null);
        return false;
    }

    /**
     * Registers an existing file by its path through the DATA column. It returns whatever
     * ContentResolver.insert returns, which can be null.
     */
    private Uri insertImageIntoMediaStore(Context context, String newImagePath) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DATA, newImagePath);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        Uri collectionUri = getImageCollectionUri();
        return context.getContentResolver().insert(collectionUri, contentValues);
    }

    /**
     * Returns true if CAMERA is already granted. Otherwise it fires the system request with code
     * 1000 and returns false; the answer arrives through the activity's permission-result
     * callback.
     */
    public boolean checkCameraPermission(RootActivityImpl activity) {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (!hasPermissions(activity, permissions)) {
            final int REQUEST_CAMERA_PERMISSION_RESULT = 1000;
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CAMERA_PERMISSION_RESULT);
            return false;
        }
        return true;
    }

    /**
     * カメラ or ギャラリーからのActivityResultを処理
     */
    public void onActivityResult(Context context, int resultCode, Intent intent) {
        if (callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            // On cancel the cached camera target is forgotten so a later result cannot send this
            // photo, and any empty media store row made for it is removed.
            deletePendingImageRow(context);
            clearPendingUris(context);
            callback.onReceiveValue(null);
            return;
        }
        // Picker results take priority over the cached camera target. ClipData from a multi-select
        // is checked first, then the single data URI.
        Uri[] resultUris = null;
        boolean processed_flag = false;
        // If the intent is null or carries neither, processed_flag stays false and the cached
        // camera target is sent instead.
        if (intent != null) {
            Uri resultUri = intent.getData();
            ClipData clip = intent.getClipData();
            if (clip != null) {
                final int numSelectedFiles = clip.getItemCount();
                resultUris = new Uri[numSelectedFiles];
                for (int i = 0; i < numSelectedFiles; i++) {
                    resultUris[i] = clip.getItemAt(i).getUri();
                }
                callback.onReceiveValue(resultUris);
                processed_flag = true;
            } else if (resultUri != null) {
                resultUris = new Uri[]{resultUri};
                callback.onReceiveValue(resultUris);
                processed_flag = true;
            }
        }
        // A picked file other than the camera target leaves that target's media store row empty.
        if (processed_flag && !Arrays.asList(resultUris).contains(imageUri)) {
            deletePendingImageRow(context);
        }
        // sendCachedUris always calls the callback, so every path through this method answers
        // exactly once.
        if (!processed_flag) {
            processed_flag = sendCachedUris(context);
        }
        // Dropping the callback makes any later result for this request a no-op. The cancel path
        // above returns before this line and keeps the callback.
        callback = null;
    }

    /**
     * Runs on Q and later only, because before Q no row exists until after capture. It deletes the
     * placeholder row and forgets its URI.
     */
    private void deletePendingImageRow(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && imageUri != null) {
            context.getContentResolver().delete(imageUri, null, null);
            imageUri = null;
        }
    }

    /**
     * Forgets the cached camera target without touching storage. Before Q, the temp file itself
     * stays on disk.
     */
    public void clearPendingUris(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (imageUri != null) {
                imageUri = null;
                cameraFile = null;
            }
        } else {
            if (cameraFile != null) {
                cameraFile = null;
            }
        }
    }

    /**
     * On Q and later, uses the images collection of the primary external volume; earlier versions
     * use the legacy EXTERNAL_CONTENT_URI.
     */
    public Uri getImageCollectionUri() {
        Uri result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            result = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return result;
    }

    /**
     * Replaces any earlier callback without answering it. It must be called before
     * launchFileChooser.
     */
    public void setFileChooserCallback(ValueCallback newCallback, WebChromeClient.FileChooserParams newFileChooserParams) {
        this.callback = newCallback;
        this.fileChooserParams = newFileChooserParams;

    }

    public void launchFileChooser(RootActivityImpl activity) {
        // カメラ起動用
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A capture target is created only if some app handles ACTION_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // 写真撮影がしたい場合に飛んでくる部分
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The name is set first because createImageUri reads imageName for the row's
                // display name.
                this.imageName = "JPEG_" + timeStamp();
                Uri photoURI = createImageUri(activity, null);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                try {
                    // If this throws, cameraFile keeps its earlier value and the camera intent
                    // carries no EXTRA_OUTPUT.
                    cameraFile = createImageFile(activity);
                    // Continue only if the File was successfully created
                    if (cameraFile != null) {
                        Uri photoURI = createImageUri(activity, cameraFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                } catch (IOException e) {
                    SentryLogcatAdapter.e(TAG, "IOException occurred", e);
                }
            }
        }
        // 写真選択用
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, ""); //タイトルは空白
        // Lists the camera intent as an extra choice next to the picker.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        final int FILECHOOSER_RESULTCODE = 1005;
        // The result returns to the activity under code 1005, and the activity has to forward it
        // to onActivityResult here.
        activity.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }
}
