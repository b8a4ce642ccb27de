/*
 * Builds the screen for creating or editing one timeline entry. It shows a title, four photo
 * slots, a comment icon, a date label, a text box and, when editing, a delete button. onCreate
 * reads the date, entry id and date-detail flag from the arguments and looks up the entry in
 * RootActivityImpl.cacheStore. onCreateView then builds the views and asks PalletImageLoader for
 * the entry's stored images, whose bitmaps come back through onImageLoaded. Tapping a slot stores
 * its number in reqFlg, passes through the permission flow, and the chosen image lands in
 * setPickedImage. The public methods at the end read and update the slot state shared through the
 * uriN, flgImageN and imageIdN fields, and build the query strings.
 */
package jp.gartador.rakuen.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.Unit;

import app.settings.TimelineList;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import app.storage.FileSizeCalculator;
import app.storage.ImagePicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.imagepicker.MediaPickerBottomSheet;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;
import jp.gartador.rakuen.utils.PermissionObserver;

/**
 * タイムライン編集画面
 */
public class TimelineEditFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback {
    /**
     * Root view built in onCreateView and reused when the view is recreated with saved state;
     * onDestroy clears it so the next creation builds everything again.
     */
    RelativeLayout mainLayout;
    RootActivityImpl rootActivity;
    ImageView btnTimelinePhoto1;
    ImageView imgTimelinePhoto1;
    ImageView btnTimelinePhoto2;
    ImageView imgTimelinePhoto2;
    ImageView btnTimelinePhoto3;
    ImageView imgTimelinePhoto3;
    ImageView btnTimelinePhoto4;
    ImageView imgTimelinePhoto4;
    EditText edtTimelineContent;
    /**
     * Content URIs of the images picked for slots 1 to 4. getPendingUri and getTotalImageSize read
     * a URI only while the matching flgImageN is true.
     */
    Uri uri1;
    Uri uri2;
    Uri uri3;
    Uri uri4;
    /**
     * Records that a permission request was already made since the last onStart. In the Android 13
     * and older branches, a second call while still not granted and with no rationale goes on to
     * runWithPermission instead of asking again.
     */
    private boolean permissions = false;
    Resources resources;
    PalletImageLoader pilImageLoader;
    /**
     * Date string from the arguments, split on "/" into three parts by buildViews and both query
     * builders; a string without at least three parts makes the index lookups throw.
     */
    String date;
    /**
     * Cached entry being edited; stays null when adding, or when the entry with this id holds the
     * install text.
     */
    TimelineList.TimelineEntry timelineItem = null;
    /**
     * A value of -1 means a new entry: the queries carry no id and no delete button is built.
     * Bundle.getInt yields 0 for a missing key, not -1.
     */
    int timelineId;
    /**
     * When 0, buildDefaultQuery parses date as yyyy/MM/dd and reformats it for the locale before
     * splitting; any other value splits date as it is.
     */
    int dateDetail = 0;
    /**
     * Density times zoom. Every layout margin in buildViews is a base number times this, e.g.
     * density 3 and zoom 1 turn a top margin of 80 into 240 px.
     */
    float scale;
    /**
     * Busy guard set by tryStartRequest. Slot taps are ignored while it is true. The delete button
     * clears it, and so does buildSubmitQuery when the text is rejected.
     */
    boolean flgBusy = false;
    /**
     * Slot number 1 to 4 that the next picked image goes into; each slot tap sets it and
     * setPickedImage resets it to 0.
     */
    int reqFlg = 0;
    /**
     * Server image id per slot: -1 means nothing loaded, 0 means picked but not uploaded yet, and
     * a positive value means a stored image. Only positive values are sent by buildSubmitQuery.
     */
    int imageId1 = -1;
    int imageId2 = -1;
    int imageId3 = -1;
    int imageId4 = -1;
    /**
     * True while the slot's picked image waits for upload. getPendingUri and setUploadedImageId
     * both check slots in order 1 to 4, so they always refer to the same slot.
     */
    boolean flgImage1 = false;
    boolean flgImage2 = false;
    boolean flgImage3 = false;
    boolean flgImage4 = false;
    /**
     * Size of the zoom-scaled camera icon taken from the first slot; only setPickedImage reads
     * these.
     */
    int iH = 0;
    int iW = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source name in every callback.navigateTo call from this screen.
        tag = "TimelineEditFragment";
        flgBusy = false;
        pilImageLoader = new PalletImageLoader(getActivity());
        pilImageLoader.setCallback(this);
        Bundle bundle = getArguments();
        date = bundle.getString("TIMELINE_DATE");
        timelineId = bundle.getInt("TIMELINE_ID");
        dateDetail = bundle.getInt("TIMELINE_DATE_DETAIL");

        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // An entry whose content equals this localized install text is never loaded for editing,
        // so nothing is prefilled for it.
        String translatedStr = resources.getString(R.string.timeline_install_txt);
        if (timelineId != -1) {
            ArrayList<TimelineList.TimelineEntry> items = (ArrayList<TimelineList.TimelineEntry>) RootActivityImpl.cacheStore.getEntries();
            // The first cached entry with a matching id wins; if none matches, timelineItem stays
            // null and the screen opens empty.
            for (TimelineList.TimelineEntry item : items) {
                if (item.getId() == timelineId && !(item.getContent().equals(translatedStr))) {
                    timelineItem = item;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built on a fresh creation or when no mainLayout exists yet. When
        // savedInstanceState is present and mainLayout exists, it is returned as it is.
        if (savedInstanceState == null || mainLayout == null) {
            mainLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_timeline_edit, null);
            rootActivity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            // The wood background is read from the app's image directory on disk, not from bundled
            // resources.
            String darkPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "common/bg_wood.png";
            Bitmap bitmap_bg = BitmapLoader.loadBitmap(new File(darkPath).getAbsolutePath());
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap_bg);
            mainLayout.setBackground(background);
            // buildViews must run before loadExistingImages, which writes into edtTimelineContent
            // and requests the bitmaps that onImageLoaded places into the photo views.
            buildViews();

            loadExistingImages();
        }
        return mainLayout;
    }

    @Override
    public void onDestroy() {
        // Dropping the views and the reference forces a full rebuild if the fragment creates its
        // view again.
        if (mainLayout != null) {
            mainLayout.removeAllViews();
            mainLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switches the shared header to left icon state and listener 2 and right icon state and
        // listener 3, whose handling lives in the home fragment. It also hides the content
        // fragment while this screen is shown.
        if (rootActivity != null) {
            rootActivity.clearPendingFlag();
            if (rootActivity.homeFragment != null) {
                rootActivity.homeFragment.setLeftIconState(2);
                rootActivity.homeFragment.setLeftClickListener(2);
                rootActivity.homeFragment.setRightIconState(3);
                rootActivity.homeFragment.setRightClickListener(3);
            }
            if (rootActivity.contentFragment != null) {
                rootActivity.setContentFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag here means the first call in each start cycle asks the system for
        // permission again.
        permissions = false;
    }

    /**
     * 画像読み込みの権限を確認し、必要なら要求する
     */
    public void requestStoragePermission() {
        AppSettings settings = AppSettings.getInstance(getContext());
        // Marks the explanation as shown, so later slot taps in pickImage skip the dialog and come
        // straight here.
        settings.setPermissionExplained(true);
        // On Android 14 and newer, full READ_MEDIA_IMAGES access goes to runWithPermission. Access
        // to user-selected photos only opens the in-app bottom-sheet picker. With neither, both
        // permissions are requested with code 1007, and the result is handled outside this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            String[] permission = {
                    android.Manifest.permission.READ_MEDIA_IMAGES
                    , android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                runWithPermission();
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                ActivityCompat.requestPermissions(getActivity(), permission, 1007);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android13以降は、READ_EXTERNAL_STORAGE権限は不要で、代わりに以下いずれかの権限を取得する
            // android.Manifest.permission.READ_MEDIA_IMAGES (今回はこちらを使用する)
            // android.Manifest.permission.READ_MEDIA_VIDEO
            // android.Manifest.permission.READ_MEDIA_AUDIO
            String[] permission = {android.Manifest.permission.READ_MEDIA_IMAGES};
            String permissionCheckStr = Manifest.permission.READ_MEDIA_IMAGES;
            // On Android 13, when a rationale should be shown, the request (code 1004) is made on
            // every call. Without a rationale it is made once per start cycle, and the next call
            // proceeds to runWithPermission.
            if (ContextCompat.checkSelfPermission(getActivity(), permissionCheckStr) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionCheckStr)) {
                    permissions = true;
                    ActivityCompat.requestPermissions(getActivity(), permission, 1004);
                } else {
                    if (!permissions) {
                        permissions = true;
                        ActivityCompat.requestPermissions(getActivity(), permission, 1004);
                    } else {
                        runWithPermission();
                    }
                }
            } else {
                runWithPermission();
            }
        } else {
            // Below Android 13, the same flow as the Android 13 branch applies to
            // READ_EXTERNAL_STORAGE, with request code 1.
            String[] permission = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
            String permissionCheckStr = Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(getActivity(), permissionCheckStr) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionCheckStr)) {
                    // 2. すでに許可を求めた後かつ、許可されなかった場合、ここに入ってくる。
                    permissions = true;
                    ActivityCompat.requestPermissions(getActivity(), permission, 1);
                } else {
                    // 3. ダイアログで「今後は確認しない」が選択された場合はここに入ってくる。
                    // 何の説明もなく許可ダイアログも表示しないが、ここに来たらダイアログを表示
                    if (!permissions) {
                        permissions = true;
                        ActivityCompat.requestPermissions(getActivity(), permission, 1);
                    } else {
                        // すでにPermissionを求めた後なら次に進む
                        runWithPermission();
                    }
                }
            } else {
                runWithPermission();
            }
        }
    }

    private void runWithPermission() {
        // Hands the check to the activity's PermissionObserver with its image permission set.
        // Granted leads to the "timeline_edit_get" navigation; denied leads to the activity's
        // denial handler. Both lambdas return null because the Kotlin function types expect Unit.
        rootActivity.permissionObserver.requestPermissions(PermissionObserver.Companion.getImagePermissions(), () -> {
            fetchTimelineData();
            return null;
        }, () -> {
            handlePermissionDenied();
            return null;
        });
    }

    private Unit fetchTimelineData() {
        // Sends the action key with no payload; the receiver of the navigation decides what
        // follows.
        callback.navigateTo(tag, "timeline_edit_get", null);
        return null;
    }

    private Unit handlePermissionDenied() {
        rootActivity.onPermissionDenied();
        return null;
    }

    private void openImagePicker() {
        // The picker returns one item through the callback, which loads it into the slot stored in
        // reqFlg.
        MediaPickerBottomSheet sheet = new MediaPickerBottomSheet();
        sheet.setCallback(item -> loadPickedImage(item));
        sheet.show(getChildFragmentManager(), "image_picker");
    }

    private Unit loadPickedImage(ImagePicker.MediaItem item) {
        // A null item, from a cancelled pick, changes nothing and leaves reqFlg as it was.
        if (item != null) {
            Uri selectedUri = item.getUri();
            try {
                // Decodes the full image from the content resolver stream; a missing file is
                // rethrown as a RuntimeException.
                Bitmap selectedBitmap = BitmapFactory.decodeStream(requireContext()
                        .getContentResolver().openInputStream(selectedUri));
                setPickedImage(selectedBitmap, selectedUri);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private void loadExistingImages() {
        if (timelineItem == null) return;
        // A content of a single space counts as empty, since buildSubmitQuery sends " " when
        // encoding leaves nothing, so the hint stays visible.
        if (!timelineItem.getContent().equals(" ")) edtTimelineContent.setText(timelineItem.getContent());
        // For each slot with a positive id, the id is stored and its bitmap requested. When the
        // use_image_v2023_api string isn't "1", the request string gets an "id=" prefix, e.g. id
        // 57 is requested as "id=57" with key "57". onImageLoaded parses its imageUrl as an
        // integer to find the slot.
        if (timelineItem.getImage1Id() > 0) {
            imageId1 = timelineItem.getImage1Id();
            String imageId = String.valueOf(imageId1);
            String imageUrl = String.valueOf(imageId1);
            if (!rootActivity.getString(R.string.use_image_v2023_api).equals("1")) imageUrl = "id=" + imageUrl;
            pilImageLoader.loadImage(getActivity(), imageUrl, imageId);
        }
        if (timelineItem.getImage2Id() > 0) {
            imageId2 = timelineItem.getImage2Id();
            String imageId = String.valueOf(imageId2);
            String imageUrl = String.valueOf(imageId2);
            if (!rootActivity.getString(R.string.use_image_v2023_api).equals("1")) imageUrl = "id=" + imageUrl;
            pilImageLoader.loadImage(getActivity(), imageUrl, imageId);
        }
        if (timelineItem.getImage3Id() > 0) {
            imageId3 = timelineItem.getImage3Id();
            String imageId = String.valueOf(imageId3);
            String imageUrl = String.valueOf(imageId3);
            if (!rootActivity.getString(R.string.use_image_v2023_api).equals("1")) imageUrl = "id=" + imageUrl;
            pilImageLoader.loadImage(getActivity(), imageUrl, imageId);
        }
        if (timelineItem.getImage4Id() > 0) {
            imageId4 = timelineItem.getImage4Id();
            String imageId = String.valueOf(imageId4);
            String imageUrl = String.valueOf(imageId4);
            if (!rootActivity.getString(R.string.use_image_v2023_api).equals("1")) imageUrl = "id=" + imageUrl;
            pilImageLoader.loadImage(getActivity(), imageUrl, imageId);
        }
    }

    private void showPermissionDialog() {
        String title = getResources().getString(R.string.button_location_on);
        String message = getResources().getString(R.string.dialog_explain_permission);
        String positiveButton = getResources().getString(R.string.dialog_expalain_permission_agree);
        String negativeButton = getResources().getString(R.string.dialog_expalain_permission_disagree);
        //テーマの指定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the dialog theme follows night mode: 2 for dark and 3 for light. In
            // an undefined mode the previous dialogTheme is kept. Older versions always use 3.
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES://ダークモード
                    rootActivity.dialogTheme = 2;
                    break;
                case Configuration.UI_MODE_NIGHT_NO://ライトモード
                    rootActivity.dialogTheme = 3;
                    break;
            }
        } else {
            rootActivity.dialogTheme = 3;
        }
        //アラーとダイアログの作成開始
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), rootActivity.dialogTheme);
        //アラートダイアログのタイトルを設定します
        builder.setTitle(title);
        //アラートダイアログのメッセージを設定します
        builder.setMessage(message);
        //アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing runs the permission flow, which also records that the explanation was
                // shown.
                requestStoragePermission();
            }
        });
        //アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining only closes the dialog, so the explanation appears again on the next
                // slot tap.
                dialog.dismiss();
            }
        });
        //アラートダイアログのキャンセルが可能かどうかを設定します
        builder.show().setCancelable(false);
    }

    private void pickImage() {
        AppSettings settings = AppSettings.getInstance(getContext());
        // The explanation dialog is shown only until it has been agreed to once; after that, taps
        // go straight to the permission check.
        if (!settings.isPermissionExplained()) {
            showPermissionDialog();
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public void onImageLoaded(final Bitmap bitmap, final String imageUrl) {
        // The loader reports the sentinel "maintenance" instead of an id, which sends the user to
        // the maintenance screen.
        if (imageUrl.equals("maintenance")) {
            // メンテナンス
            callback.navigateTo(tag, "maintenance", null);
        } else {
            // 画像表示
            Handler mHandler = new Handler(Looper.getMainLooper()); // UIスレッドのハンドラ
            // The loader's callback thread isn't fixed, so all view updates are posted to the main
            // looper.
            mHandler.post(
                    new Runnable() { // キューにメッセージをポストする
                        public void run() {
                            // The slot is found by comparing the parsed id with imageIdN from slot
                            // 1 upward; the first match wins. A non-numeric imageUrl throws
                            // NumberFormatException. Clearing both backgrounds removes the camera
                            // icon so only the photo shows.
                            if (imageId1 == Integer.valueOf(imageUrl)) {
                                btnTimelinePhoto1.setBackground(null);
                                imgTimelinePhoto1.setBackground(null);
                                imgTimelinePhoto1.setImageBitmap(bitmap);
                                imgTimelinePhoto1.setVisibility(View.VISIBLE);
                                imgTimelinePhoto1.invalidate();
                            } else if (imageId2 == Integer.valueOf(imageUrl)) {
                                btnTimelinePhoto2.setBackground(null);
                                imgTimelinePhoto2.setBackground(null);
                                imgTimelinePhoto2.setImageBitmap(bitmap);
                                imgTimelinePhoto2.setVisibility(View.VISIBLE);
                                imgTimelinePhoto2.invalidate();
                            } else if (imageId3 == Integer.valueOf(imageUrl)) {
                                btnTimelinePhoto3.setBackground(null);
                                imgTimelinePhoto3.setBackground(null);
                                imgTimelinePhoto3.setImageBitmap(bitmap);
                                imgTimelinePhoto3.setVisibility(View.VISIBLE);
                                imgTimelinePhoto3.invalidate();
                            } else if (imageId4 == Integer.valueOf(imageUrl)) {
                                btnTimelinePhoto4.setBackground(null);
                                imgTimelinePhoto4.setBackground(null);
                                imgTimelinePhoto4.setImageBitmap(bitmap);
                                imgTimelinePhoto4.setVisibility(View.VISIBLE);
                                imgTimelinePhoto4.invalidate();
                            }
                        }
                    });
        }
    }

    /**
     * Viewの設定
     */
    private void buildViews() {
        // ScrollView取得
        ScrollView scrollView = mainLayout.findViewById(R.id.scrollView1);
        // Every view below is added to this frame and placed by absolute top and left margins,
        // each scaled by scale.
        FrameLayout timelineEditFrame = (FrameLayout) scrollView.findViewById(R.id.timeline_edit_frame);
        // フレームに合わせてタイムライン編集画面のViewサイズをスケール調整
        scale = rootActivity.getDensity() * rootActivity.getZoomScale();

        // タイムライン編集画面タイトルTextViewの設定
        String txtTimelineTitle = resources.getString(R.string.timeline_edit_title);
        TextView tvTimelineTitle = new TextView(getActivity());
        // Text size is 16 sp times the zoom, so zoom 1.5 gives 24 sp.
        tvTimelineTitle.setTextSize(16 * rootActivity.getZoomScale());
        tvTimelineTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTimelineTitle.setTextColor(Color.BLACK);
        tvTimelineTitle.setText(txtTimelineTitle);
        FrameLayout.LayoutParams timelineTitleLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams timelineTitleParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        timelineTitleLayout.gravity = Gravity.TOP;
        timelineTitleLayout.topMargin = (int) (18 * scale);
        tvTimelineTitle.setLayoutParams(timelineTitleLayout);
        timelineEditFrame.addView(tvTimelineTitle);

        // タイムライン編集画面 写真枠
        int borderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());
        //写真追加アイコン
        //アイコンの画像を読み込む
        String darkPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "history/add_history_icon_camera.png";
        // Icon bitmap loaded from disk and scaled by the zoom when it isn't 1; its size sets the
        // slot size.
        Bitmap camera_icon_bitmap = BitmapLoader.loadBitmap(new File(darkPath).getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            camera_icon_bitmap = CommonMethod.scaleBitmap(camera_icon_bitmap,camera_icon_bitmap.getWidth() * rootActivity.getZoomScale(),camera_icon_bitmap.getHeight()*rootActivity.getZoomScale());
        }
        iH = camera_icon_bitmap.getHeight();
        iW = camera_icon_bitmap.getWidth();
        // The button view holds the camera icon and gets the clicks. The image view is added after
        // it, so it draws on top, and stays hidden until a photo arrives.
        btnTimelinePhoto1 = new ImageView(getActivity());
        btnTimelinePhoto1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgTimelinePhoto1 =  new ImageView(getActivity());
        imgTimelinePhoto1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapDrawable photoIcon_camera = new BitmapDrawable(getResources(), camera_icon_bitmap);
        btnTimelinePhoto1.setBackground(photoIcon_camera);
        imgTimelinePhoto1.setBackground(photoIcon_camera);
        btnTimelinePhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is in flight, so a slot can't change
                // mid-upload.
                if (flgBusy) {
                    return;
                }
                reqFlg = 1;
                pickImage();
            }
        });
        btnTimelinePhoto1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press offers to save the shown photo through the activity's image saver.
                // setImageBitmap installs a BitmapDrawable, which makes the cast hold.
                if (imgTimelinePhoto1.getDrawable() != null) {
                    rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) imgTimelinePhoto1.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        // Slot positions in base units: slots 1 and 2 sit at top 80 with left 16 and 359; slots 3
        // and 4 sit at top 420 with the same lefts.
        FrameLayout.LayoutParams default1Layout = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth(), camera_icon_bitmap.getHeight());
        default1Layout.gravity = Gravity.TOP;
        default1Layout.topMargin = (int) (80 * scale);
        default1Layout.leftMargin = (int) (16 * scale);
        btnTimelinePhoto1.setLayoutParams(default1Layout);
        FrameLayout.LayoutParams defaultImageLayout = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth() - borderSize, camera_icon_bitmap.getHeight() - borderSize);
        defaultImageLayout.gravity = Gravity.TOP;
        defaultImageLayout.topMargin = (int) (86 * scale);
        defaultImageLayout.leftMargin = (int) (22 * scale);
        imgTimelinePhoto1.setLayoutParams(defaultImageLayout);
        imgTimelinePhoto1.setVisibility(View.GONE);
        timelineEditFrame.addView(btnTimelinePhoto1);
        timelineEditFrame.addView(imgTimelinePhoto1);

        //写真追加アイコン
        //アイコンの画像を読み込む
        darkPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "history/add_history_icon_camera.png";
        camera_icon_bitmap = BitmapLoader.loadBitmap(new File(darkPath).getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            camera_icon_bitmap = CommonMethod.scaleBitmap(camera_icon_bitmap,camera_icon_bitmap.getWidth() * rootActivity.getZoomScale(),camera_icon_bitmap.getHeight()*rootActivity.getZoomScale());
        }
        btnTimelinePhoto2 = new ImageView(getActivity());
        btnTimelinePhoto2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapDrawable photoIcon_camera2 = new BitmapDrawable(getResources(), camera_icon_bitmap);
        imgTimelinePhoto2 =  new ImageView(getActivity());
        imgTimelinePhoto2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        btnTimelinePhoto2.setBackground(photoIcon_camera2);
        imgTimelinePhoto2.setBackground(photoIcon_camera2);
        btnTimelinePhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flgBusy) {
                    return;
                }
                reqFlg = 2;
                pickImage();
            }
        });
        btnTimelinePhoto2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (imgTimelinePhoto2.getDrawable() != null) {
                    rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) imgTimelinePhoto2.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams default2Layout = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth(), camera_icon_bitmap.getHeight());
        default2Layout.gravity = Gravity.TOP;
        default2Layout.topMargin = (int) (80 * scale);
        default2Layout.leftMargin = (int) (359 * scale);
        btnTimelinePhoto2.setLayoutParams(default2Layout);
        FrameLayout.LayoutParams defaultImageLayout2 = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth() - borderSize, camera_icon_bitmap.getHeight() - borderSize);
        defaultImageLayout2.gravity = Gravity.TOP;
        defaultImageLayout2.topMargin = (int) (86 * scale);
        defaultImageLayout2.leftMargin = (int) (365 * scale);
        imgTimelinePhoto2.setLayoutParams(defaultImageLayout2);
        imgTimelinePhoto2.setVisibility(View.GONE);
        timelineEditFrame.addView(btnTimelinePhoto2);
        timelineEditFrame.addView(imgTimelinePhoto2);

        //写真追加アイコン
        //アイコンの画像を読み込む
        darkPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "history/add_history_icon_camera.png";
        camera_icon_bitmap = BitmapLoader.loadBitmap(new File(darkPath).getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            camera_icon_bitmap = CommonMethod.scaleBitmap(camera_icon_bitmap,camera_icon_bitmap.getWidth() * rootActivity.getZoomScale(),camera_icon_bitmap.getHeight()*rootActivity.getZoomScale());
        }
        btnTimelinePhoto3 = new ImageView(getActivity());
        btnTimelinePhoto3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgTimelinePhoto3 =  new ImageView(getActivity());
        imgTimelinePhoto3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapDrawable photoIcon_camera3 = new BitmapDrawable(getResources(), camera_icon_bitmap);
        btnTimelinePhoto3.setBackground(photoIcon_camera3);
        imgTimelinePhoto3.setBackground(photoIcon_camera3);
        btnTimelinePhoto3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flgBusy) {
                    return;
                }
                reqFlg = 3;
                pickImage();
            }
        });
        btnTimelinePhoto3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (imgTimelinePhoto3.getDrawable() != null) {
                    rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) imgTimelinePhoto3.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams default3Layout = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth(), camera_icon_bitmap.getHeight());
        default3Layout.gravity = Gravity.TOP;
        default3Layout.topMargin = (int) (420 * scale);
        default3Layout.leftMargin = (int) (16 * scale);
        btnTimelinePhoto3.setLayoutParams(default3Layout);
        FrameLayout.LayoutParams defaultImageLayout3 = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth() - borderSize, camera_icon_bitmap.getHeight() - borderSize);
        defaultImageLayout3.gravity = Gravity.TOP;
        defaultImageLayout3.topMargin = (int) (426 * scale);
        defaultImageLayout3.leftMargin = (int) (22 * scale);
        imgTimelinePhoto3.setLayoutParams(defaultImageLayout3);
        imgTimelinePhoto3.setVisibility(View.GONE);
        timelineEditFrame.addView(btnTimelinePhoto3);
        timelineEditFrame.addView(imgTimelinePhoto3);

        //写真追加アイコン
        //アイコンの画像を読み込む
        darkPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "history/add_history_icon_camera.png";
        camera_icon_bitmap = BitmapLoader.loadBitmap(new File(darkPath).getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            camera_icon_bitmap = CommonMethod.scaleBitmap(camera_icon_bitmap,camera_icon_bitmap.getWidth() * rootActivity.getZoomScale(),camera_icon_bitmap.getHeight()*rootActivity.getZoomScale());
        }
        btnTimelinePhoto4 = new ImageView(getActivity());
        btnTimelinePhoto4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgTimelinePhoto4 =  new ImageView(getActivity());
        imgTimelinePhoto4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapDrawable photoIcon_camera4 = new BitmapDrawable(getResources(), camera_icon_bitmap);
        btnTimelinePhoto4.setBackground(photoIcon_camera4);
        imgTimelinePhoto4.setBackground(photoIcon_camera4);
        btnTimelinePhoto4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flgBusy) {
                    return;
                }
                reqFlg = 4;
                pickImage();
            }
        });
        btnTimelinePhoto4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (imgTimelinePhoto4.getDrawable() != null) {
                    rootActivity.imageSaver.showSaveDialog(((BitmapDrawable) imgTimelinePhoto4.getDrawable()).getBitmap());
                }
                return true;
            }
        });
        FrameLayout.LayoutParams default4Layout = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth(), camera_icon_bitmap.getHeight());
        default4Layout.gravity = Gravity.TOP;
        default4Layout.topMargin = (int) (420 * scale);
        default4Layout.leftMargin = (int) (359 * scale);
        btnTimelinePhoto4.setLayoutParams(default4Layout);
        FrameLayout.LayoutParams defaultImageLayout4 = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth() - borderSize, camera_icon_bitmap.getHeight() - borderSize);
        defaultImageLayout4.gravity = Gravity.TOP;
        defaultImageLayout4.topMargin = (int) (426 * scale);
        defaultImageLayout4.leftMargin = (int) (365 * scale);
        imgTimelinePhoto4.setLayoutParams(defaultImageLayout4);
        imgTimelinePhoto4.setVisibility(View.GONE);
        timelineEditFrame.addView(btnTimelinePhoto4);
        timelineEditFrame.addView(imgTimelinePhoto4);

        //コメントアイコン
        //アイコンの画像を読み込む
        darkPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "history/history_comment.png";
        camera_icon_bitmap = BitmapLoader.loadBitmap(new File(darkPath).getAbsolutePath());
        if (rootActivity.getZoomScale() != 1) {
            camera_icon_bitmap = CommonMethod.scaleBitmap(camera_icon_bitmap,camera_icon_bitmap.getWidth() * rootActivity.getZoomScale(),camera_icon_bitmap.getHeight()*rootActivity.getZoomScale());
        }
        ImageView imgTimeline = new ImageView(getActivity());
        imgTimeline.setImageBitmap(camera_icon_bitmap);
        // The comment icon sits at its own bitmap size at top 795, above the date and text box.
        FrameLayout.LayoutParams timelineLayout = new FrameLayout.LayoutParams(camera_icon_bitmap.getWidth(), camera_icon_bitmap.getHeight());
        timelineLayout.gravity = Gravity.TOP;
        timelineLayout.topMargin = (int) (795 * scale);
        timelineLayout.leftMargin = (int) (14 * scale);
        imgTimeline.setLayoutParams(timelineLayout);
        timelineEditFrame.addView(imgTimeline);

        //日時
        TextView tvTimelineDate = new TextView(getActivity());
        tvTimelineDate.setTextSize(15 * rootActivity.getZoomScale());
        tvTimelineDate.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTimelineDate.setTextColor(Color.LTGRAY);
        // The date shows as given when the locale string contains "ja" or "en" or equals zh_TW or
        // yo. A locale containing "th" or "vi" turns parts [a,b,c] into "c/b/a"; any other locale
        // shows "b/c/a".
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo") || Locale.getDefault().toString().contains("en")) {
            tvTimelineDate.setText(date);
        } else {
            if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                String[] dateSprit = date.split("/");
                tvTimelineDate.setText(dateSprit[2] + "/" + dateSprit[1] + "/" + dateSprit[0]);
            } else {
                String[] dateSprit = date.split("/");
                tvTimelineDate.setText(dateSprit[1] + "/" + dateSprit[2] + "/" + dateSprit[0]);
            }
        }
        FrameLayout.LayoutParams dateLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dateLayout.gravity = Gravity.TOP;
        dateLayout.topMargin = (int) (823 * scale);
        dateLayout.leftMargin = (int) (465 * scale);
        tvTimelineDate.setLayoutParams(dateLayout);
        timelineEditFrame.addView(tvTimelineDate);

        // タイムライン編集画面 コメント入力
        String hintText = resources.getString(R.string.timeline_edit_hint);
        String hintText2 = resources.getString(R.string.timeline_edit_hint_2);
        String hintText3 = resources.getString(R.string.timeline_edit_hint_3);
        edtTimelineContent = new EditText(getActivity());
        edtTimelineContent.setHintTextColor(Color.parseColor("#CBCBCB")); //非アクティブなwidgetの時のhint文色を変更
        // The hint is three strings joined with a space and a line break, drawn in small text.
        edtTimelineContent.setHint(Html.fromHtml("<small>" + hintText + " " + hintText2 + "<br>" + hintText3 + "</small>"));
        edtTimelineContent.setGravity(Gravity.TOP);
        edtTimelineContent.setPadding(0,0,0,0);
        edtTimelineContent.setBackgroundColor(Color.TRANSPARENT);
        edtTimelineContent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        edtTimelineContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent event ) {
                return false;
            }
        });
        // The box is sized from rootActivity.getScale(): 87% wide and 15.8% high. For example,
        // 1080 gives 939 by 170 px.
        FrameLayout.LayoutParams commentLayout = new FrameLayout.LayoutParams((int) (rootActivity.getScale() * 0.87), (int) (rootActivity.getScale() * 0.158));
        commentLayout.gravity = Gravity.TOP;
        commentLayout.topMargin = (int) (906 * scale);
        commentLayout.leftMargin = (int) (50 * scale);
        edtTimelineContent.setLayoutParams(commentLayout);
        timelineEditFrame.addView(edtTimelineContent);

        //タイムライン追加時は出さない
        if (timelineId != -1) {
            //削除
            String buttonJson = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "history/timeline_edit_delete.png";
            Bitmap buttonBitmap = BitmapLoader.loadBitmap(new File(buttonJson).getAbsolutePath());
            if (rootActivity.getZoomScale() != 1) {
                buttonBitmap = CommonMethod.scaleBitmap(buttonBitmap,buttonBitmap.getWidth() * rootActivity.getZoomScale(),buttonBitmap.getHeight()*rootActivity.getZoomScale());
            }
            ImageButton btnTitle = new ImageButton(getActivity());
            btnTitle.setImageBitmap(buttonBitmap);
            btnTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flgBusy = false;
                    callback.navigateTo(tag, "timeline_edit_remove", null);
                }
            });
            FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(buttonBitmap.getWidth(), buttonBitmap.getHeight());
            // Centered horizontally at base top 1083, below the text box.
            buttonLayout.gravity = Gravity.CENTER_HORIZONTAL;
            buttonLayout.topMargin = (int) (1083 * scale);
            btnTitle.setLayoutParams(buttonLayout);
            timelineEditFrame.addView(btnTitle);
        } else {
            FrameLayout.LayoutParams relealayout = new FrameLayout.LayoutParams((int) (rootActivity.getScale() * 0.87), (int) (rootActivity.getScale() * 0.158));
            relealayout.gravity = Gravity.TOP;
            relealayout.topMargin = (int) (906 * scale);
            relealayout.leftMargin = (int) (50 * scale);
            edtTimelineContent.setLayoutParams(relealayout);
        }
    }

    public void setPickedImage(Bitmap bitmap, Uri uri) {
        // A large image is first shrunk so its width fits getScale(), then so its height fits
        // getScaleFactor(). Both steps scale the width and height by the same ratio, so the aspect
        // ratio is kept.
        if (bitmap.getWidth() > rootActivity.getScale()) {
            // リサイズ
            float percent = rootActivity.getScale() / bitmap.getWidth();
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * percent, bitmap.getHeight() * percent);
        }
        if (bitmap.getHeight() > rootActivity.getScaleFactor()) {
            //リサイズ
            float percent = rootActivity.getScaleFactor() / bitmap.getHeight();
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * percent, bitmap.getHeight() * percent);
        }
        int borderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getActivity().getResources().getDisplayMetrics());
        float imageScale = rootActivity.getDensity() * rootActivity.getZoomScale();
        float scaledBorder = borderSize * imageScale;
        new FrameLayout.LayoutParams((int) (iW - scaledBorder), (int) (iH - scaledBorder));
        // reqFlg chooses the slot. imageId 0 marks a pick not yet uploaded, the flag queues it for
        // upload, and the URI is kept for the upload and the size total. A reqFlg outside 1 to 4
        // leaves every slot untouched.
        switch (reqFlg) {
            case 1:
                imageId1 = 0;
                flgImage1 = true;
                btnTimelinePhoto1.setBackground(null);
                imgTimelinePhoto1.setBackground(null);
                imgTimelinePhoto1.setImageBitmap(bitmap);
                imgTimelinePhoto1.setVisibility(View.VISIBLE);
                uri1 = uri;
                break;
            case 2:
                imageId2 = 0;
                flgImage2 = true;
                btnTimelinePhoto2.setBackground(null);
                imgTimelinePhoto2.setBackground(null);
                imgTimelinePhoto2.setImageBitmap(bitmap);
                imgTimelinePhoto2.setVisibility(View.VISIBLE);
                uri2 = uri;
                break;
            case 3:
                imageId3 = 0;
                flgImage3 = true;
                btnTimelinePhoto3.setBackground(null);
                imgTimelinePhoto3.setBackground(null);
                imgTimelinePhoto3.setImageBitmap(bitmap);
                imgTimelinePhoto3.setVisibility(View.VISIBLE);
                uri3 = uri;
                break;
            case 4:
                imageId4 = 0;
                flgImage4 = true;
                btnTimelinePhoto4.setBackground(null);
                imgTimelinePhoto4.setBackground(null);
                imgTimelinePhoto4.setImageBitmap(bitmap);
                imgTimelinePhoto4.setVisibility(View.VISIBLE);
                uri4 = uri;
                break;
        }
        // Reset so a later pick cannot land in a slot without a new tap.
        reqFlg = 0;
    }

    public void setUploadedImageId(int id) {
        // The new server id goes to the lowest-numbered slot still pending, which is the slot
        // whose URI getPendingUri returns, and that slot leaves the queue. With nothing pending
        // the id is dropped.
        if (flgImage1) {
            imageId1 = id;
            flgImage1 = false;
        } else if (flgImage2) {
            imageId2 = id;
            flgImage2 = false;
        } else if (flgImage3) {
            imageId3 = id;
            flgImage3 = false;
        } else if (flgImage4) {
            imageId4 = id;
            flgImage4 = false;
        }
    }

    public Uri getPendingUri() {
        // Returns the URI of the lowest-numbered slot still waiting for upload, or null when none
        // is.
        if (flgImage1) return uri1;
        if (flgImage2) return uri2;
        if (flgImage3) return uri3;
        if (flgImage4) return uri4;
        return null;
    }

    public boolean hasAnyImage() {
        // True while at least one picked image is still waiting for upload.
        return flgImage1 || flgImage2 || flgImage3 || flgImage4;
    }

    public String buildDefaultQuery() {
        String[] date_sprit;
        // With dateDetail 0, date is parsed as yyyy/MM/dd and reformatted as yyyy/MM/dd,
        // dd/MM/yyyy or MM/dd/yyyy by locale, so its parts line up with the indices read below.
        if (dateDetail == 0) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date datedata = null;
            try {
                datedata = dateFormat.parse(date);
            } catch (ParseException e) {
            }
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                    dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                } else {
                    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                }
            }
            date_sprit = dateFormat.format(datedata).split("/");
        } else {
            date_sprit = date.split("/");
        }
        String query = "";

        //タイムライン追加時は出さない
        if (timelineId != -1) {
            // For a new entry no id is added, so the string starts with "&year=".
            query = query + "id=" + String.valueOf(timelineId);
        }
        // Part order by locale: ja, zh_TW and yo give [year, month, day]; th and vi give [day,
        // month, year]; any other locale gives [month, day, year].
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            query = query + "&year=" + date_sprit[0];
            query = query + "&month=" + date_sprit[1];
            query = query + "&date=" + date_sprit[2];
        } else {
            if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                query = query + "&year=" + date_sprit[2];
                query = query + "&month=" + date_sprit[1];
                query = query + "&date=" + date_sprit[0];
            } else {
                query = query + "&year=" + date_sprit[2];
                query = query + "&month=" + date_sprit[0];
                query = query + "&date=" + date_sprit[1];
            }
        }
        // Adds fixed values: content is a single space, image1_id is -1 and the other three image
        // ids are 0.
        query = query + "&content= ";
        query = query + "&image1_id=" + "-1";
        query = query + "&image2_id=" + "0";
        query = query + "&image3_id=" + "0";
        query = query + "&image4_id=" + "0";
        return query;
    }

    public Long getTotalImageSize() {
        // Sums the sizes of the images still waiting for upload; the result is 0 when none is
        // pending.
        FileSizeCalculator calculator = new FileSizeCalculator(requireContext());
        Long size = 0L;
        if (flgImage3) size += calculator.getFileSize(uri3);
        if (flgImage4) size += calculator.getFileSize(uri4);
        if (flgImage1) size += calculator.getFileSize(uri1);
        if (flgImage2) size += calculator.getFileSize(uri2);
        return size;
    }

    public boolean tryStartRequest() {
        // Returns true when a request is already running, so the caller should stop. Otherwise it
        // marks the screen busy and returns false.
        if (flgBusy) return true;
        flgBusy = true;
        return false;
    }

    public String buildSubmitQuery() {
        String[] date_sprit;
        // Unlike buildDefaultQuery, the date string is split as it is, whatever dateDetail holds.
        date_sprit = date.split("/");

        String query = "";
        if (timelineId != -1) {
            query = query + "id=" + String.valueOf(timelineId);
        }

        // Same locale-to-index mapping as buildDefaultQuery.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
            query = query + "&year=" + date_sprit[0];
            query = query + "&month=" + date_sprit[1];
            query = query + "&date=" + date_sprit[2];
        } else {
            if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
                query = query + "&year=" + date_sprit[2];
                query = query + "&month=" + date_sprit[1];
                query = query + "&date=" + date_sprit[0];
            } else {
                query = query + "&year=" + date_sprit[2];
                query = query + "&month=" + date_sprit[0];
                query = query + "&date=" + date_sprit[1];
            }
        }

        // Text is trimmed before checking, so surrounding spaces don't count toward the
        // 100-character limit.
        SpannableStringBuilder seditable = (SpannableStringBuilder) edtTimelineContent.getText();
        String text = seditable.toString().trim();
        // Empty text or text over 100 characters clears the busy flag and returns "", so the
        // caller can tell the request was rejected.
        if (text.isEmpty() || text.length() == 0 || text.length() > 100) {
            flgBusy = false;
            return "";
        }

        // The text is encoded before being added to the query; if encoding leaves nothing, a
        // single space is sent.
        text = CommonMethod.encodeText(text);
        if (text.isEmpty()) text = " ";
        query = query + "&content=" + text;
        // Only slots with a positive id are sent. A slot still at 0 (picked but not uploaded) or
        // -1 (empty) is left out.
        if (imageId1 > 0) query = query + "&image1_id=" + String.valueOf(imageId1);
        if (imageId2 > 0) query = query + "&image2_id=" + String.valueOf(imageId2);
        if (imageId3 > 0) query = query + "&image3_id=" + String.valueOf(imageId3);
        if (imageId4 > 0) query = query + "&image4_id=" + String.valueOf(imageId4);
        return query;
    }
}
