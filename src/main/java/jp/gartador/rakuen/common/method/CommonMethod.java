/*
 * Static helpers shared across the app, never instantiated because the class is abstract and all
 * its members are static. The largest group turns content URIs into file paths: getPathFromUri
 * picks a strategy by the URI's authority, either querying MediaStore through queryDataColumn or
 * copying the content into a unique file in the cache "documents" folder through createUniqueFile
 * and copyUriToFile. getFileName and getPathFromUri call each other, getFileName doing so through
 * resolveFileName. Other helpers cover bitmap scaling and rounding, barcode formatting, recursive
 * JSON-to-collection conversion, simple dialogs, writing the login file and URL keyword checks.
 * The keyword and member helpers read static state on RootActivityImpl (appConfig2, appConfig3,
 * memberInfo), so that state must be set up before they are called.
 */
package jp.gartador.rakuen.common.method;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ParseException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.settings.AppCommonData;

import app.storage.BitmapLoader;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

import com.google.zxing.BarcodeFormat;

import navigation.SettingsSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mariten.kanatools.KanaConverter;

/**
 * Class for definition of common functions
 */
public abstract class CommonMethod {

    /**
     * Log tag passed to every SentryLogcatAdapter call in this class.
     */
    private static final String TAG = "CommonMethod";

    /**
     * Chooses a lookup by the URI's authority: external-storage documents, Downloads documents,
     * media documents, Google Photos, and a generic query for everything else. It returns a
     * filesystem path, or null when no branch finds one. The Downloads and media branches may
     * instead copy the content into the app cache and return that copy's path.
     */
    public static String getPathFromUri(Context context, Uri uri, ContentResolver contentResolver) {
        String filePath = null;

        // Reads the first column of the document's own row, then uses the part after its last
        // colon as a MediaStore image _ID.
        if (isExternalStorageDocument(uri)) {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                String id = cursor.getString(0);
                // With no colon, lastIndexOf gives -1, so the whole string is kept as the id.
                id = id.substring(id.lastIndexOf(":") + 1);
                cursor.close();

                String seletion = MediaStore.Images.Media._ID + " = ? ";
                String[] selectionArgs = new String[] { id };
                //  文字列の最後を取得し、検索条件に当てはめる
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, seletion, selectionArgs, null);
                if(cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();
                } else {    //  見つからない場合は外部ファイルディレクトリ内のパスを返す
                    // Example: id "photo.jpg" gives "<external files dir>/photo.jpg". That path is
                    // built from the id alone, without checking that the file exists.
                    filePath = context.getExternalFilesDir(null) + File.separator + id;
                }
            }
        } else if (isDownloadsDocument(uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // A "raw:" id already carries a path, so the prefix is dropped and the rest is
            // returned without any query.
            if (id.startsWith("raw:")) {
                return id.replaceFirst("raw:", "");
            }
            // For "msf:" ids, the part after the first colon is looked up as an _ID in the
            // Downloads collection. A null result is returned as is, with no copy fallback.
            if (id.startsWith("msf:")) {
                String[] selectionArgs = new String[]{
                        id.split(":")[1]
                };
                return queryDataColumn(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, BaseColumns._ID + "=?", selectionArgs);
            } else {
                // Any other Downloads id is handled by copying the content into a new, uniquely
                // named file under the cache "documents" folder. If the name is null or the file
                // can't be created, filePath stays null.
                String fileName = getFileName(context, uri);
                File cacheDir = getDocumentsCacheDir(context);
                File file = createUniqueFile(fileName, cacheDir);
                if (file != null) {
                    filePath = file.getAbsolutePath();
                    copyUriToFile(context, uri, filePath);
                }
            }
        } else if (isMediaDocument(uri)) {
            // Media document ids have the form "type:id". For example, "video:42" selects the
            // Video collection and the selection argument "42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String type = split[0];
            Uri contentUri;

            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = null;
            }

            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = new String[]{split[1]};

            if (contentUri != null) {
                filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
            }

            // The copy-to-cache fallback runs only for images. A video or audio document with no
            // DATA value, or an unknown type, returns null.
            if (filePath == null && "image".equals(type)) {
                String fileName = getFileName(context, uri);
                File cacheDir = getDocumentsCacheDir(context);
                File file = createUniqueFile(fileName, cacheDir);
                if (file != null) {
                    filePath = file.getAbsolutePath();
                    copyUriToFile(context, uri, filePath);
                }
            }
        } else if (isGooglePhotosUri(uri)) {
            Cursor cursor = null;
            String[] projection = {
                    MediaStore.Images.Media.DATA,
                };

            String path = uri.getPath();
            String startStr = "content";
            String endStr = "ORIGINAL";
            String uriStr = path.substring(path.indexOf(startStr), path.indexOf(endStr) - 1);

            try {
                cursor = context.getContentResolver().query(Uri.parse(uriStr), projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(column_index);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // The generic branch asks the resolver for the DATA column, and retries with a null
            // projection (all columns) when the first query gives no cursor.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);

            if (cursor == null) {
                cursor = contentResolver.query(uri, projection, null, null, null);
            }
            if (cursor == null) {
                cursor = contentResolver.query(uri, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }



    /**
     * When scaleFactor is not 1, the original bitmap goes to scaleBitmap, which may recycle it, so
     * only the returned bitmap should be used afterwards. Example: a 200x100 image with factor 0.5
     * becomes 100x50.
     */
    public static Bitmap loadScaledBitmap(String filepath, float scaleFactor) {
        File file = new File(filepath);
        filepath = file.getAbsolutePath();
        Bitmap bitmapOriginal = BitmapLoader.loadBitmap(filepath);
        // A factor of exactly 1.0 returns the loaded bitmap unchanged and skips the copy.
        if (scaleFactor == 1.0f) {
            return bitmapOriginal;
        }
        //  Create scaled bitmap
        float oWidth = bitmapOriginal.getWidth();
        float oHeight = bitmapOriginal.getHeight();
        Bitmap scaledBitmap = CommonMethod.scaleBitmap(bitmapOriginal, oWidth * scaleFactor, oHeight * scaleFactor);

        return scaledBitmap;
    }

    /**
     * Returns the view's text as a String, or "" when there is no text.
     */
    public static String getViewText(TextView tv) {
        String res = "";

        // The check compares exact classes, so only a plain EditText takes the second branch; a
        // subclass of EditText is treated like any other TextView. That branch casts the text to
        // SpannableStringBuilder.
        if (!tv.getClass().equals(EditText.class)) {
            if ((tv.getText() != null) && (!tv.getText().equals(""))) {
                res = tv.getText().toString();
            }
        } else {
            res = ((SpannableStringBuilder)tv.getText()).toString();
            if (res == null || res.equals("")) {
                res = "";
            }
        }
        return res;
    }

    //  バーコードのフォーマットを整える.
    public static String formatBarcode(BarcodeFormat format, String barcode) {
        // Returns null for empty input, for formats other than CODE_128 and EAN_13, and for input
        // that fails the format's check.
        String res = null;
        if(barcode.length() == 0) {
            return res;
        }

        // CODE_128 accepts any string made only of ASCII characters, unchanged.
        if (format == BarcodeFormat.CODE_128) {
            if (isAscii(barcode)) {
                return barcode;
            } else {
                return res;
            }
        } else if(format == BarcodeFormat.EAN_13) {
            if (isDigitsOnly(barcode)) {
                // EAN_13 needs digits only. Exactly 13 digits are returned as is, fewer are
                // padded, and more than 13 fall through to null. Example: "12345" becomes
                // "1234500000000", with eight zeros on the right.
                if (barcode.length() == 13) {
                    return barcode;
                } else if (barcode.length() < 13) {
                    //  EAN_13の場合、右詰半角空白、左寄せ0埋めとする
                    return formatPadded("%-13s", barcode, "0");
                }
            }
        }

        return res;
    }

    /**
     * Returns "" when the package manager can't find this app's own package.
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * weekNo uses Calendar's constants, SUNDAY (1) through SATURDAY (7). Any other value, such as
     * 0, falls back to the Sunday string.
     */
    public static String getWeekdayName(Context context, int weekNo) {
        String name = "";
        Resources res = context.getResources();
        switch(weekNo) {
            case Calendar.SUNDAY:
                name = res.getString(R.string.date_sunday);
                break;
            case Calendar.MONDAY:
                name = res.getString(R.string.date_monday);
                break;
            case Calendar.TUESDAY:
                name = res.getString(R.string.date_tuesday);
                break;
            case Calendar.WEDNESDAY:
                name = res.getString(R.string.date_wednesday);
                break;
            case Calendar.THURSDAY:
                name = res.getString(R.string.date_thursday);
                break;
            case Calendar.FRIDAY:
                name = res.getString(R.string.date_friday);
                break;
            case Calendar.SATURDAY:
                name = res.getString(R.string.date_saturday);
                break;
            default:
                name = res.getString(R.string.date_sunday);
                break;
        }
        return name;
    }

    //  Scale a Bitmap to the given size
    public static Bitmap scaleBitmap(Bitmap srcBmp, double dstSizeX, double dstSizeY)
    {
        // ** Matrix を使った変換
        Matrix m = new Matrix();
        // The scale factors are target size over source size per axis. Example: a 400x300 source
        // with a target of 200x150 scales by 0.5 on both axes.
        m.postScale(
                (float) (dstSizeX / srcBmp.getWidth()),
                (float) (dstSizeY / srcBmp.getHeight()));

        Bitmap chgBmp = Bitmap.createBitmap(
                srcBmp,//元bitmap
                0,//x
                0,//y
                srcBmp.getWidth(),//width
                srcBmp.getHeight(),//height
                m,//マトリクス
                true);//フラグ

        // When createBitmap hands back the same object at the same size, the source is returned
        // without being recycled. Otherwise the source is recycled below, so callers must stop
        // using srcBmp once this method returns.
        if (srcBmp.hashCode() == chgBmp.hashCode()
                && srcBmp.getWidth() == chgBmp.getWidth()
                && srcBmp.getHeight() == chgBmp.getHeight()) {
            return chgBmp;
        }

        //元のBitmapを破棄して領域を解放（この手間いる？）
        srcBmp.recycle();
        System.gc();

        return chgBmp;
    }

    // 位置情報の利用権限を取得ダイアログの起動確認チェック
    public static boolean hasLocationPermission(RootActivityImpl rootActivity) {
        // True only when the fine location permission is held, as RootActivityImpl.hasPermissions
        // reports it.
        return RootActivityImpl.hasPermissions(rootActivity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checks whether the longer string contains the shorter one, whichever argument it is. Null or
     * empty input gives false. For strings of equal length, this is true only when they are equal.
     * Example: ("ab", "xaby") is true after the swap.
     */
    public static boolean containsEither(String a,String b){
        if(TextUtils.isEmpty(a) || TextUtils.isEmpty(b)){
            return false;
        }

        // The swap makes a the longer string, so the single contains call covers both directions.
        if(a.length()<b.length()){
            String temp=a;
            a=b;
            b=temp;
        }
        return a.contains(b);

    }

    /**
     * True when any entry of the configured keyword list contains the URL or is contained in it,
     * as containsEither decides. A missing list gives false, and a JSON error stops the loop, is
     * logged and also gives false.
     */
    public static boolean isInKeywordList(String urlString) {
        JSONArray keywordListArray = RootActivityImpl.appConfig2.keywordList;
        if(keywordListArray == null) {
            return false;
        }

        try {
            for (int i = 0, length = keywordListArray.length(); i < length; i++) {
                if (CommonMethod.containsEither(urlString, RootActivityImpl.appConfig2.keywordList.getString(i))) {
                    // includes a keyword
                    return true;
                }
            }
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException occurred:", e);
        }

        return false;
    }

    /**
     * Compares only the last fragment in the manager's list. An empty list gives false.
     */
    public static boolean isTopFragmentTagged(FragmentManager fm, String fgTag) {
        if (fm == null) {
            return false;
        }

        if (TextUtils.isEmpty(fgTag)) {
            return false;
        }

        // getFragments is read twice, and the last element of that list is the one compared. A
        // null entry or a fragment without a tag never matches.
        int index = fm.getFragments().size() - 1;
        if (index < 0) {
            return false;
        }
        Fragment topFg = fm.getFragments().get(index);
        if (topFg == null) {
            return false;
        }

        String topFgTag = topFg.getTag();
        if (topFgTag != null && topFgTag.equals(fgTag)) {
            return true;
        }

        return false;
    }

    /**
     * This and the three is*Uri/is*Document helpers below compare the URI authority with a fixed
     * provider authority. equals is called on the literal, so a null authority gives false.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Both configuration flags must be set. A feature that is available but switched off counts as
     * disabled.
     */
    public static boolean isOptionEnabled() {
        return (RootActivityImpl.appConfig2.optionAvailable
                && RootActivityImpl.appConfig2.optionEnabled
        );
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isNotNull(Object object){
        if (object != null){
            return true;
        }
        return false;
    }

    /**
     * Active means added, not being removed, not detached, attached to an activity and with its
     * view created. If any one of these fails, the result is false.
     */
    public static boolean isFragmentActive(Fragment fragment) {
        if (fragment == null) {
            return false;
        }
        if (!fragment.isRemoving() && fragment.getActivity() != null &&
                !fragment.isDetached() && fragment.isAdded() && fragment.getView() != null) {
            return true;
        }
        return false;
    }

    /**
     * The enabled flag on appConfig3 is checked first, and when it is off the result is false
     * whatever the URL. When enabled, a missing or empty exclusion list gives true.
     */
    public static boolean isNotInExcludedList(String urlString) {
        if (!RootActivityImpl.appConfig3.isEnabled()) {
            return false;
        }

        JSONArray excludedList = RootActivityImpl.appConfig2.excludedKeywordList;
        if (excludedList != null && excludedList.length() > 0) {
            try {
                for (int i = 0, length = RootActivityImpl.appConfig2.excludedKeywordList.length(); i < length; i++) {
                    // Matching uses containsEither, so a URL that is itself part of an excluded
                    // keyword is rejected as well.
                    if (CommonMethod.containsEither(urlString, RootActivityImpl.appConfig2.excludedKeywordList.getString(i))) {
                        // includes an excluded keyword
                        return false;
                    }
                }
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "JSONException: ", e);
            }
        }

        return true;
    }

    /**
     * True for either half of a UTF-16 surrogate pair, that is, any char that is only part of a
     * code point outside the Basic Multilingual Plane.
     */
    public static boolean isSurrogate(char c) {
        if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
            return true;
        }
        return false;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest dp. Example: 75 px at density 2.0 gives
     * 37.5 + 0.5 = 38.
     */
    public static int pxToDp(Context context, int px) {
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Streams the content behind srcUri into filePath, replacing any earlier contents because
     * append is false. IO errors are logged rather than thrown, so callers get no signal of
     * failure.
     */
    private static void copyUriToFile(Context context, Uri srcUri, String filePath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(srcUri);
            // The file stream is wrapped by Sentry's instrumentation and then buffered, and the
            // buffered layer is what gets written to and closed.
            outputStream = new BufferedOutputStream(SentryFileOutputStream.Factory.create(
                    new FileOutputStream(filePath, false), filePath, false));
            // Copies in 1 KB chunks until read returns -1. Only the n bytes actually read are
            // written each time.
            byte[] bytes = new byte[1024];
            int n = inputStream.read(bytes);
            while(n != -1) {
                outputStream.write(bytes, 0, n);
                n = inputStream.read(bytes);
            }
        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "IOException occurred:", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "IOException occurred:", e);
            }
        }
    }

    /** Set screen brightness **/
    public static void setScreenBrightness(RootActivityImpl rootActivity, float brightness) {
        // The window attributes have to be written back with setAttributes; changing the returned
        // object alone doesn't take effect.
        WindowManager.LayoutParams layoutParams = rootActivity.getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        rootActivity.getWindow().setAttributes(layoutParams);
    }

    public static void setMaxBrightnessEnabled(RootActivityImpl rootActivity, boolean enabled) {
        // true forces full brightness (1.0). false sets BRIGHTNESS_OVERRIDE_NONE, which hands
        // brightness back to the system setting.
        setScreenBrightness(rootActivity, (enabled ? 1.0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE));
    }

    /**
     * The TextView must already be laid out, because line counts and line widths come from its
     * Layout. Nothing changes when the text already fits within the given number of lines.
     */
    public static void ellipsizeToLines(TextView tv, int lines, TextUtils.TruncateAt at) {
        float maxWidth = 0;
        int curLines = tv.getLineCount();

        if(lines < curLines) {

            // Adds up the widths of the first `lines` lines to get one width budget. Example: two
            // lines of 300 px and 280 px give 580 px.
            for(int i=0;i<lines;i++){
                maxWidth += tv.getLayout().getLineMax(i);
            }
            // TextUtils.ellipsize fits the whole text into that single-line width, cutting at the
            // chosen end and adding an ellipsis. The result then replaces the view's text.
            CharSequence ellipsizedText = TextUtils.ellipsize(tv.getText(),
                    tv.getPaint(), maxWidth, at);

            tv.setText(ellipsizedText);
        }
    }

    public static float getScalingRatio(Context context) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.scaling);
        // The ratio is the decoded width of the scaling drawable over 480. Example: a decoded
        // width of 720 gives 1.5.
        return (bmp.getWidth() / 480.0f) ;
    }

    public static boolean assetExists(Context context, String path, String fileName)
            throws IOException {
        AssetManager assetManager = context.getAssets();
        // Only the direct entries of path are listed, so fileName must be a bare name, not a
        // nested path.
        String[] files = assetManager.list(path);
        return Arrays.asList(files).contains(fileName);
    }

    public static void showCenteredAlert(Activity activity, String malfunctionTitle, String finalErrorMessage, String okButtonMessage){
        SpannableString spannableTitle = new SpannableString(malfunctionTitle);
        // The centering span covers the whole title, from 0 to its length.
        spannableTitle.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0,
                spannableTitle.length(),
                0);

        // The OK button's listener does nothing, so pressing it only dismisses the dialog.
        // setCancelable(false), applied to the shown dialog, stops the back key and outside
        // touches from closing it.
        new AlertDialog.Builder(activity)
                .setTitle(spannableTitle)
                .setMessage(finalErrorMessage)
                .setPositiveButton(okButtonMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show().setCancelable(false);
    }

    /**
     * Saves under the default name "login.dat" because no data tag is given.
     */
    public static boolean saveLoginData(Context context, String loginData) {
        return saveLoginInfo(context, loginData, null);
    }

    public static void showAlert(Activity activity, String title, String finalErrorMessage, String okButtonMessage){

        // Same dialog as showCenteredAlert, but the title keeps its default alignment.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(finalErrorMessage)
                .setPositiveButton(okButtonMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show().setCancelable(false);
    }

    /**
     * The return value says whether the login file existed before this call, not whether the save
     * worked. Null or empty JSON writes nothing. Every Throwable is swallowed and the existence
     * flag is still returned.
     */
    public static boolean saveLoginInfo(Context context, String loginResultJson, String dataTag) {
        /** Save login information */
        boolean loginFlg = false;
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            String fileName = "login.dat";
            // A non-empty tag selects a separate file. Example: tag "sub" gives "login_sub.dat".
            if( TextUtils.isEmpty( dataTag ) == false ) {
                fileName = "login_" + dataTag + ".dat";
            }
            // Whether login information file exists
            for (String filePath : context.fileList()) {
                if (filePath.equals(fileName)) {
                    loginFlg = true;
                    break;
                }
            }

            // Save login
            if (loginResultJson != null && loginResultJson.length() > 0) {

                // MODE_PRIVATE truncates any earlier file. The JSON is passed through
                // EncryptedPrefs.encrypt and the result is written as UTF-8.
                fos = context.openFileOutput(fileName, context.MODE_PRIVATE);

                pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

                EncryptedPrefs encryptedPrefs = new EncryptedPrefs(context);
                String encryptString = encryptedPrefs.encrypt(context, loginResultJson);
                pw.append(encryptString);
                pw.close();
            }
        }
        catch (Throwable e) {
            // Execute when getting error
        }
        finally {
            return loginFlg;
        }
    }

    /**
     * The dialog's buttons are only ready once it is shown, so their layout is changed inside the
     * show listener. That listener has to be set before show() is called at the end.
     */
    public static void showStretchedTimePicker(TimePickerDialog timePickerDialog) {
        timePickerDialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {

                final Button btnOk = timePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
                final Button btnCancel = timePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);

                // This cast assumes the buttons sit in a LinearLayout.
                LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) btnOk.getLayoutParams();

                // Giving both buttons weight 1 and full width makes OK and Cancel share the button
                // row equally.
                buttonLayoutParams.weight = 1;
                buttonLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                LinearLayout.LayoutParams negativeButtonLayoutParams = (LinearLayout.LayoutParams) btnCancel.getLayoutParams();

                negativeButtonLayoutParams.weight = 1;
                negativeButtonLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                btnOk.setLayoutParams(buttonLayoutParams);
                btnCancel.setLayoutParams(negativeButtonLayoutParams);
            }
        });
        timePickerDialog.show();
    }

    /**
     * Returns "" when the asset is missing. Otherwise it reads the whole file with the default
     * charset of InputStreamReader. IO errors from listing, opening or reading reach the caller.
     */
    public static String readAssetFile(Context context, String path, String fileName)
            throws IOException {
        InputStream in = null;
        InputStreamReader inputReader = null;
        AssetManager assetManager = null;
        final StringBuilder sb = new StringBuilder();
        try {
            if(assetExists(context, path, fileName)) {
                assetManager = context.getAssets();
                in = assetManager.open(path + "/" + fileName);
                inputReader = new InputStreamReader(in);
                char[] buff = new char[1024];
                // Appends only the len characters read on each pass, and stops when read returns
                // -1.
                for(int len = 0; (len = inputReader.read(buff)) >= 0;) {
                    sb.append(buff, 0, len);
                }
            } else {
                return "";
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (inputReader != null) {
                inputReader.close();
            }
        }
        return sb.toString();
    }

    /**
     * Keeps characters up to the first surrogate and drops that surrogate and everything after it.
     * Example: "ab" followed by an emoji and then "c" gives "ab". Empty input gives "".
     */
    public static String truncateAtSurrogate(String text) {
        String truncatedText = "";
        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);
            if (isSurrogate(c)) {
                break;
            }

            truncatedText += c;
        }

        return truncatedText;
    }

    /**
     * URL-encodes text (UTF-8) for a query parameter value. Gives "" when it cannot be encoded.
     */
    public static String encodeText(String text) {
        // Uses form encoding, so a space becomes "+" and non-ASCII characters become
        // percent-encoded UTF-8 bytes. The "" result comes only from the checked
        // UnsupportedEncodingException.
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    // Append mobile number or member to URL
    public static String appendMemberParam(RootActivityImpl rootActivity, String url) {
        // The key name is "mobile_number" or "members", depending on isFragmentShown.
        String param = getMemberKeyName(rootActivity);
        // The membership number is zero-padded to seven digits. Example: 123 becomes "0000123",
        // giving "members=0000123".
        String memberValue = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber()));
        String paramWithValue = param + "=" + memberValue;

        String beginStr = "?" + param;
        String andStr = "&" + param;

        if (CommonMethod.containsEither(url, "?")) {
            if (! CommonMethod.containsEither(url, beginStr) &&
                    ! CommonMethod.containsEither(url, andStr)) {
                url += "&" + paramWithValue;
            }
        } else {
            url += "?" + paramWithValue;
        }
        return url;
    }

    /**
     * Nested arrays and objects are converted recursively through jsonObjectToMap, so the result
     * holds only Lists, Maps and leaf values. Leaf values, including JSONObject.NULL, are added
     * unchanged.
     */
    public static List jsonArrayToList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static String concatStrings(String a, String b) {
        return (a + b);
    }

    /**
     * Works like jsonArrayToList but for objects. The result is a HashMap, so the JSON key order
     * is not kept.
     */
    public static Map jsonObjectToMap(JSONObject json) throws JSONException {
        Map map = new HashMap();
        Iterator keys = json.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            Object value = json.get(key);
            if(value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static boolean isAscii(String str) {
        boolean isAscii = false;
        // matches() has to cover the whole string, and the pattern allows zero characters, so ""
        // counts as ASCII.
        String patternAscii = "\\p{ASCII}*";
        // Pattern コンパイルされた正規表現オブジェクト用のクラス
        Pattern pattern = Pattern.compile(patternAscii);
        // Matcher 正規表現とマッチングをするクラス
        Matcher matcher = pattern.matcher(str);

        if (matcher.matches()) {
            isAscii = true;
        }
        return isAscii;
    }

    public static String ensureAlphaEnds(String barcodeNumber) {
        // If the string is missing an alpha character on either end, insert 'A'.
        if (!barcodeNumber.substring(barcodeNumber.length()-1).matches("^[A-D]$") &&
                !barcodeNumber.substring(barcodeNumber.length()-1).matches("^[a-d]$")) {
            // Example: "12345" gives "A12345A", and "a123" keeps its leading "a" and becomes
            // "a123A". Only A–D in either case count as end letters.
            barcodeNumber += "A";
        }
        if (!barcodeNumber.substring(0, 1).matches("^[A-D]$") &&
                !barcodeNumber.substring(0, 1).matches("^[a-d]$")) {
            barcodeNumber = "A" + barcodeNumber;
        }

        return barcodeNumber;
    }

    public static boolean isDigitsOnly(String str) {
        return TextUtils.isDigitsOnly(str);
    }

    /**
     * Applies formatStr to the barcode, then replaces every space, including any already in the
     * barcode, with fillWith.
     */
    public static String formatPadded(String formatStr, String barcode, String fillWith) {
        String output = String.format(formatStr, barcode);
        output = output.replace(" ", fillWith);
        return output;
    }

    /**
     * Get the value after the dot in the code.
     * @param code Original code. (The App ID followed by a dot and the ID.)
     */
    public static String getIdAfterPrefix(RootActivityImpl rootActivity, String code) {
        // Commas are turned into dots first, so "app1,42" and "app1.42" are read the same way.
        if (code.contains(",")) {
            code = code.replaceAll(",",".");
        }

        // Pattern.split drops trailing empty strings, so "app1." splits into one part and gives
        // "-1".
        String[] splitCode = Pattern.compile("\\.").split(code);
        if (splitCode.length < 2) {
            return "-1";
        }

        // Returns the second part only when the first part equals the activity's appId. Any
        // further parts are ignored. Example: appId "app1" and code "app1.42.7" give "42".
        return rootActivity.appId.equals(splitCode[0]) ? splitCode[1].toString() : "-1";
    }

    /**
     * Whether there is network or not
     *
     * @param context Context context
     * @return Returns true if WiFi, cellular, Ethernet or Bluetooth is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        // Only the active network is inspected. A connected network whose transports include none
        // of the four listed ones gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

        if (capabilities == null) {
            return false;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return true;
        }

        return false;
    }

    public static String transformPrimary(String str) {
        return KanaConverter.convertKana(str, 4224);
    }

    public static String transformSecondary(String str) {
        return KanaConverter.convertKana(str, 8);
    }

    /**
     * Returns null for missing input or for text that doesn't match the format exactly. Leniency
     * is turned off, so an out-of-range field such as day 30 of February is rejected instead of
     * rolled over.
     */
    public static Date parseDate(String dateStr, String format) {
        if((dateStr == null) || (dateStr == "")) return null;
        // With no format given, one is picked from the default locale string. Locales containing
        // "ja", or equal to "zh_TW" or "yo", use year/month/day. Those containing "th" or "vi" use
        // day/month/year. Everything else uses month/day/year.
        if((format == null) || (format == ""))
        {
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")||Locale.getDefault().toString().equals("yo")) {
                format = "yyyy/MM/dd"; // Standard way of representing dates in Japanese etc
            }
            else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                format = "dd/MM/yyyy";
            }
            else {
                format = "MM/dd/yyyy";
            }
        }

        final DateFormat fmt = new SimpleDateFormat(format);
        fmt.setLenient(false);
        try {
            // Catches both the checked java.text.ParseException that parse throws and Android's
            // unchecked ParseException, and returns null for either.
            return fmt.parse(dateStr);
        }
        catch(ParseException|java.text.ParseException e) {
            return null;
        }
    }

    /**
     * Fills an ArrayAdapter with every element of dataList in order, using the same item layout
     * for the closed spinner and its dropdown rows. It returns a new SettingsSpinner bound to that
     * adapter.
     */
    public static SettingsSpinner createDropdownSpinner(Context context, ArrayList<?> dataList) {

        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(context, R.layout.menu_spinner_dropdown_item);
        arrayAdapter.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);

        for (int i = 0, size = dataList.size(); i < size; i++) {
            arrayAdapter.add(dataList.get(i));
        }

        SettingsSpinner spinner = new SettingsSpinner(context);
        spinner.setBackgroundColor(Color.TRANSPARENT);
        // Only the last setBackgroundColor takes effect, so the spinner ends up with a black
        // background.
        spinner.setBackgroundColor(Color.BLACK);
        spinner.setScrollContainer(true);
        spinner.setAdapter(arrayAdapter);

        return spinner;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Creates and returns a new empty file in dir. It returns null for a null name, for a name
     * that resolves outside dir, when creation fails, or on an IO error.
     */
    public static File createUniqueFile(String fileName, File dir) {
        if (fileName == null) {
            return null;
        }
        File file = new File(dir, fileName);
        // Names such as "../x" resolve outside dir through their canonical path and are refused
        // before anything is created.
        if (!isInsideDir(file, dir)) {
            return null;
        }
        if (file.exists()) {
            String fileNameWithoutExtension = fileName;
            String fileExtension = "";
            // Requiring index > 0 means a name that starts with its only dot, such as ".cfg", is
            // treated as having no extension and becomes ".cfg(1)".
            int index = fileName.lastIndexOf('.');
            if (index > 0) {
                fileNameWithoutExtension = fileName.substring(0, index);
                fileExtension = fileName.substring(index);
            }
            int fileNumber = 0;
            // Counts up until a free name is found. Example: if "a.txt" and "a(1).txt" exist, the
            // result is "a(2).txt".
            while (file.exists()) {
                fileNumber++;
                fileName = fileNameWithoutExtension + '(' + fileNumber + ')' + fileExtension;
                file = new File(dir, fileName);
            }
        }

        boolean isSuccess;

        try {
            isSuccess = file.createNewFile();
        } catch (IOException e) {
            SentryLogcatAdapter.w(TAG, e);
            return null;
        }

        // createNewFile returns false if the file appeared after the exists check, and that case
        // also gives null.
        if (isSuccess) {
            return file;
        }

        return null;
    }

    private static boolean isInsideDir(File file, File dir) {
        try {
            String dirPath = dir.getCanonicalPath();
            // The trailing separator prevents a sibling such as "/cache/documents2" from passing
            // as inside "/cache/documents".
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            SentryLogcatAdapter.w(TAG, e);
            return false;
        }
    }

    /**
     * Each position picks one of 36 uppercase letters or digits, then lowercases it half the time;
     * digits are unchanged by lowercasing. A count of 0 or less gives "".
     */
    public static String randomAlphanumeric(int count) {
        String target = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        String result = "";
        for (int i = 0; i < count; i++) {
            // Example: a random value of 0.5 gives 50 % 36 = 14, which is "O".
            int index = (int)(100*Math.random()) % target.length();

            String getChar = target.substring(index, index + 1);
            if ((int)(10*Math.random()) % 2 == 0) {
                getChar = getChar.toLowerCase();
            }

            result += getChar;
        }

        return result;
    }

    public static String getMemberKeyName(RootActivityImpl rootActivity) {
        String memberKey = rootActivity.isFragmentShown ? "mobile_number" : "members";
        return memberKey;
    }

    /**
     * Returns the 0-based month that lies monthsBefore months before the current month.
     */
    public static int getMonthOffset(int monthsBefore) {
        Calendar cal = Calendar.getInstance();
        Date date= new Date();
        cal.setTime(date);
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        // Calendar is lenient by default, so a negative month rolls back into the previous year.
        // Example: March (2) minus 4 gives -2, which reads as October (9). Day 1 is used so short
        // months don't push the date into the next month.
        cal.set(currentYear, currentMonth - monthsBefore, 1);
        return cal.get(Calendar.MONTH);
    }

    // Recreate the Bitmap with rounded corners from Bitmap
    public static Bitmap toRoundedBitmap(Bitmap bitmap, int roundPx, int roundPy) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(0, 0, w, h);

        // ARGB_8888 keeps an alpha channel, which the corners need in order to be transparent.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The rounded rectangle is drawn first as a mask. With SRC_IN, the bitmap's pixels are
        // then kept only where that mask was drawn. The source bitmap is neither changed nor
        // recycled.
        canvas.drawRoundRect(rectF, roundPx, roundPy, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static String getVersionLabel() {
        // retrieve revision number from config base url
        StringBuilder versionBldr = new StringBuilder();
        String configBase = AppCommonData.getInstance().getConfigBase();
        // Walks configBase from its end, skips every '/', and stops at the first 'd', collecting
        // characters in reverse. Example: ".../d12/" collects "21", which is reversed to "ver.12".
        LOOP: for (int i = configBase.length() - 1; i >= 0; i--) {
            char c = configBase.charAt(i);
            switch (c) {
                case 'd':
                    break LOOP;
                case '/':
                    // slashes are skipped
                    continue LOOP;
            }
            // first char is actually the last char of the url
            // so we have to reverse leter later
            versionBldr.append(c);
        }

        String versionLabel = null;
        int len = versionBldr.length();
        // If nothing is collected, for example when the string ends in "d", the label defaults to
        // "ver.1". A single character needs no reversing.
        if (len == 0) {
            versionLabel = "ver." + 1;
        } else if (len == 1) {
            versionLabel = "ver." + versionBldr.toString();
        } else {
            versionBldr.reverse();
            versionLabel = "ver." + versionBldr.toString();
        }
        return versionLabel;
    }

    /**
     * Returns the DATA column of the first row that matches, or null when there is no cursor or no
     * row. If the provider lacks that column, getColumnIndexOrThrow throws. The cursor is always
     * closed in the finally block.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection,
                                         String[] selectionArgs) {
        String path = null;

        String[] projection = new String[] {
                MediaStore.Files.FileColumns.DATA
        };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                path = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Holds the copies made by getPathFromUri. It is created under the internal cache directory on
     * first use, and the result of mkdirs is not checked.
     */
    public static File getDocumentsCacheDir(Context context) {
        File cache = new File(context.getCacheDir(), "documents");
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    public static String getFileName(Context context, Uri uri) {
        String filename = null;

        // When the resolver reports no MIME type, the name is taken from the resolved path,
        // falling back to the last segment of the URI string. Otherwise it is the DISPLAY_NAME of
        // the first row.
        if (context.getContentResolver().getType(uri) == null) {
            filename = resolveFileName(context, uri);

            if (filename == null) {
                filename = getLastPathSegment(uri.toString());
            } else {
                File file = new File(filename);
                filename = file.getName();
            }
        } else {
            // This assumes the query returns at least one row that has a DISPLAY_NAME column.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                filename = cursor.getString(nameIndex);
                cursor.close();
            }
        }

        return filename;
    }

    public static String getLastPathSegment(String path) {
        if (path == null) {
            return null;
        }

        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Any exception from getPathFromUri is logged and treated as no path. In that case the URI's
     * own string is returned, so the result is never null.
     */
    public static String resolveFileName(Context context, Uri uri) {
        String filePath = null;

        try {
            filePath = getPathFromUri(context, uri, context.getContentResolver());
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "Exception occurred:", e);
        }

        if (filePath == null) {
            filePath = uri.toString();
        }

        return filePath;
    }
}
