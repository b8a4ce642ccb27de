/*
 * Builds and maintains a stamp-card screen: a card background picked by the member's stamp rank, a
 * grid of stamp images with play dates, a stamp-count bar, optional QR and NFC buttons, an
 * explanation banner and a card name label. onCreateView inflates the root once and starts run()
 * on a new thread; run() waits 800 ms and then, on the main thread, rebuilds the container with
 * buildStampView and adds one tagged view pair per stamp through addStampView. Stamp images
 * missing from BitmapMemoryCache are requested from PalletImageLoader, and onImageLoaded caches
 * them and hands them to updateStampBitmap, which finds the matching slots by their "STAMP_n" and
 * "STAMP_TEXT_n" tags. Grid geometry (columnX, rowY, maxStampCount, stampScale, label ratios) is
 * shared state set by applyStampLayout and must exist before any stamp is placed. The class also
 * receives NFC, QR/NFC read and stamp-device callbacks and turns them into navigateTo calls or
 * alert dialogs.
 */
package jp.gartador.rakuen.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.stamp12cm.echosdk.EchossLayout;
import com.stamp12cm.echosdk.EchossManager;

import jp.gartador.rakuen.common.cache.BitmapMemoryCache;
import app.settings.AppConfig;
import app.settings.NoticeList;
import app.settings.StampCardData;
import app.nfc.NfcDialogHelper;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.necstamp.NECStampView;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * スタンプ画面
 */
public class StampFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback, NECStampView.StampListener, NfcDialogHelper.NfcResultListener {
    /**
     * Inflated fragment_stamp layout; it is kept across onCreateView calls and is the root for
     * every findViewWithTag lookup of stamp views.
     */
    RelativeLayout rootView;
    /**
     * Stamp image views and date labels are added as children of this frame, so their margins are
     * measured from the card image's top-left corner.
     */
    FrameLayout stampBackground = null; // スタンプカード背景
    TextView nameLabel = null;          // スタンプフレーム下名前表示
    LinearLayout spareLayout = null;
    RootActivityImpl rootActivity;
    Resources resources;
    PalletImageLoader imageLoader;

    LinearLayout stampContainer;

    SwipeRefreshLayout swipeRefresh;

    ImageView qrReaderButton = null; // QRコード読み取りボタン
    ImageView nfcButton = null; // NFC読み取りボタン

    String stampType = null; // スタンプカードの種別
    /**
     * Sheet layout name from dataStoreI.getSheet; applyStampLayout replaces a null or empty value
     * with "5×5".
     */
    String layoutKey;
    /**
     * Factor applied to the default stamp image size when a stamp bitmap is rescaled; each layout
     * sets its own value, for example 0.5 for the five-column grids.
     */
    double stampScale; // スタンプ表示倍率
    double extraOffset;
    double labelXRatio = 0.0; // 表示位置補正(画像に対する比率)
    double labelYRatio = 0.0; // 表示位置補正
    private float screenWidthPx = 0.0f;
    // 各スタンプの表示位置
    double[] columnX;
    /**
     * Row positions in design units; a slot's row is its index divided by columnX.length, so this
     * array needs at least ceil(maxStampCount / columns) entries.
     */
    double[] rowY;
    /**
     * Pixel shift added to each stamp's top margin without further scaling; it is 0 for the
     * regular card and a fraction of rootActivity.getScale() otherwise.
     */
    double topOffset;
    /**
     * Number of slots on the current card; stamps at or past this index are not drawn, and index
     * maxStampCount - 1 is the one whose animation ends the stamping flow.
     */
    int maxStampCount;
    /**
     * Holds the string keys of images already requested from imageLoader, so a key shared by many
     * slots triggers one request; onDestroy clears it and sets it to null, which the null checks
     * before each use allow for.
     */
    ArrayList loadingKeys = new ArrayList<>(); // 取得要求済みの画像キー

    TextView stampCountLabel;   // スタンプ枚数ラベル
    LinearLayout countBar;  // スタンプ枚数
    TextView countValue;  // スタンプ枚数値
    ImageView rankupExplainView;  // ランクアップ案内
    TextView memberNumberView; // 会員番号テキスト
    /**
     * Set in onCreate from rootActivity.getScale(), truncated to int.
     */
    int screenWidth;
    NECStampView necView;

    /**
     * Stamp count at the last full or incremental draw; redrawStamps starts from this index when
     * the call is not a server response, so only newer stamps are added.
     */
    int lastStampCount = 0;
    private NfcDialogHelper nfcDialog;
    /**
     * Set from startStamping in onCreateView and from onCustomerNoResult; onStampResult shows an
     * "initializing" dialog while it is false.
     */
    boolean necInitialized = false;
    /**
     * Set only by the OnInit callback in initEchoss; it stops repeated initialization and decides
     * whether onPause cancels the library's auto retry.
     */
    boolean echossInitialized = false;
    /**
     * Reset in onStart, so the permission dialog without a rationale is requested at most once per
     * start, not on every onResume.
     */
    boolean readPhoneStatePrompted = false;

    // スタンプ描画アニメーション完了フラグ
    boolean animationDone = false;

    /**
     * nameLabel is created in buildStampView and cleared in onDestroy, so it can be null before
     * the first build and after destruction.
     */
    private void updateNameLabel() {
        if (nameLabel != null) {
            nameLabel.setText(RootActivityImpl.memberInfo.getStampLabel());
        }
    }

    /**
     * Takes an author such as "beacon.12", reads the part after the first dot as a beacon id (12)
     * and scans beaconData items for that id; it returns that item's stamp image id, or -1 when
     * the author has no dot or no item matches.
     */
    private int parseBeaconStampId(String stampRef) {
        if (stampRef.indexOf(".") == -1) return -1;
        String[] split = stampRef.split("\\.");
        int beaconId = Integer.valueOf(split[1]);
        ArrayList<NoticeList.NoticeItem> noticeItems = RootActivityImpl.beaconData.getItems();
        for (NoticeList.NoticeItem item : noticeItems) {
            if (item.getBeaconId() == beaconId) {
                return item.getStampInfo().getImageId();
            }
        }
        return -1;
    }

    /**
     * Accepts "QR" or an author containing a dot or comma. For "QR" the entry's qrStampsId at
     * index is used; otherwise commas become dots and the second segment is read, so "qr,7" gives
     * 7. That id is looked up in appInfo's QR stamp list, and the matching image id is returned,
     * or -1 when nothing matches. A beacon author such as "beacon.12" also passes the check and is
     * looked up as id 12.
     */
    private int resolveStampId(String stampRef, int index) {
        if (stampRef.indexOf(".") == -1 && stampRef.indexOf(",") == -1 && !stampRef.equals("QR")) {
            return -1;
        }
        int stampCardId = stampRef.equals("QR")
                ? RootActivityImpl.dataStoreI.getEntry(index).getQrStampsId()
                : Integer.valueOf(stampRef.replace(",", ".").split("\\.")[1]);
        ArrayList<AppConfig.QrStamp> qrStampList = RootActivityImpl.appInfo.getQrStamps();
        for (AppConfig.QrStamp entry : qrStampList) {
            if (entry.getId() == stampCardId) {
                return entry.getImageId();
            }
        }
        return -1;
    }

    /**
     * Starts the library's own initialization with automatic retry (3000 ms passed as the retry
     * argument); success sets echossInitialized, and an error shows a short toast with the
     * returned id and info. Once the flag is set, later calls do nothing.
     */
    private void initEchoss() {
        if (!echossInitialized) {
            EchossManager.initEchossLibAutoRetry(getActivity(), RootActivityImpl.appInfo.getNecCode(), false, false, new EchossManager.OnEchossManagerListener() {
                @Override
                public void OnInit(String beaconId, String info) {
                    echossInitialized = true;
                }

                @Override
                public void OnInitError(String beaconId, String info) {
                    Toast.makeText(getActivity(), "Failed EchosSDK Initialization!\n[" + beaconId + "] " + info, Toast.LENGTH_SHORT).show();
                }
            }, 3000L);
        }
    }

    /**
     * Chooses a bitmap for slot offset according to its author type, places an ImageView tagged
     * "STAMP_offset" and a date TextView tagged "STAMP_TEXT_offset" on stampBackground, and
     * returns true only when it started the animation of the card's last slot. When the image
     * still has to be downloaded, the view is added with no bitmap and an invisible date;
     * updateStampBitmap fills both in later.
     */
    private boolean addStampView(int offset, boolean played) { //スタンプを背景へ追加する処理
        // Loads the layout for the member's current rank when no layout has been applied yet,
        // because the column and row tables are indexed just below.
        if (columnX == null || rowY == null) {
            loadStampLayout();
        }
        int columnCount = columnX.length;

        Bitmap stampBitmap = null;

        // The "install" and "introduce" authors use fixed images from the app's image directory
        // and need no download.
        if (RootActivityImpl.dataStoreI.getAuthor(offset).equals("install")) {
            //アプリインストール
            stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_install.png").getAbsolutePath());
        } else if (RootActivityImpl.dataStoreI.getAuthor(offset).equals("introduce")) {
            //友達紹介
            stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_friends.png").getAbsolutePath());
        } else if (RootActivityImpl.dataStoreI.getAuthor(offset).startsWith("beacon")) {
            //遊技機
            if (BitmapMemoryCache.get(RootActivityImpl.dataStoreI.getAuthor(offset)) != null) {
                //遊技機画像の読込み
                stampBitmap = BitmapMemoryCache.get(RootActivityImpl.dataStoreI.getAuthor(offset));
                if (stampBitmap == null) {
                    stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
                }
            } else {
                // On a cache miss, the beacon's stamp image id is resolved from the beacon data;
                // with no match, the default stamp image is shown at once.
                int stampId = parseBeaconStampId(RootActivityImpl.dataStoreI.getAuthor(offset));
                if (stampId <= 0) {
                    stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
                } else {
                    // For beacon stamps loadingKeys holds the beacon keys already requested, so
                    // each beacon's image is fetched once even when many slots share it. The keys
                    // are kept as strings, and contains() relies on that.
                    if (loadingKeys != null && !loadingKeys.contains(RootActivityImpl.dataStoreI.getAuthor(offset))) {
                        // The request's callback tag is the beacon id, and onImageLoaded caches
                        // the result under "beacon." + tag, which equals this author key. Example:
                        // author "beacon.12" with stamp image 40 requests image "40" (or "id=40")
                        // with tag "12", and the result is cached as "beacon.12".
                        loadingKeys.add(RootActivityImpl.dataStoreI.getAuthor(offset));
                        String[] parts = RootActivityImpl.dataStoreI.getAuthor(offset).split("\\.");
                        int requestCode = Integer.valueOf(parts[1]);
                        String imageKey = String.valueOf(stampId);
                        // The string resource use_image_v2023_api selects the request format: "1"
                        // sends the bare image id, any other value sends "id=" followed by the id.
                        String option = rootActivity.getString(R.string.use_image_v2023_api).equals("1")
                                ? imageKey : "id=" + imageKey;
                        imageLoader.loadImage(getActivity(), option, String.valueOf(requestCode));
                    }
                }
            }
        } else if (RootActivityImpl.dataStoreI.getAuthor(offset).equals("StampPlus")) {
            // アプリ内スタンプ
            if (BitmapMemoryCache.get(RootActivityImpl.dataStoreI.getAuthor(offset)) != null) {
                //アプリ内スタンプ画像
                stampBitmap = BitmapMemoryCache.get(RootActivityImpl.dataStoreI.getAuthor(offset));
                if (stampBitmap == null) {
                    stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
                }
            } else {
                // The image for app-internal stamps comes from appInfo.getNecStampImage(); a value
                // of 0 or below falls back to the default image.
                int bootAppId = RootActivityImpl.appInfo.getNecStampImage();
                if (bootAppId <= 0) {
                    stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
                } else {
                    // This branch dedupes on the image id string rather than the author, and it
                    // requests with tag "StampPlus", so onImageLoaded caches under the same key
                    // this branch reads.
                    if (loadingKeys != null && !loadingKeys.contains(String.valueOf(bootAppId))) {
                        loadingKeys.add(String.valueOf(bootAppId));
                        String imageKey = String.valueOf(bootAppId);
                        String option = rootActivity.getString(R.string.use_image_v2023_api).equals("1")
                                ? imageKey : "id=" + imageKey;
                        imageLoader.loadImage(getActivity(), option, "StampPlus");
                    }
                }
            }
        } else if (RootActivityImpl.dataStoreI.getAuthor(offset).startsWith("qr") || RootActivityImpl.dataStoreI.getAuthor(offset).equals("QR")) {
            // QRコード読み取り
            StampCardData.StampEntry item = RootActivityImpl.dataStoreI.getEntry(offset);
            // QR authors can be cached under the author itself or under "qr," plus the resolved
            // image id; a download starts only when neither key is present.
            int stampId = resolveStampId(RootActivityImpl.dataStoreI.getAuthor(offset), offset);
            if (BitmapMemoryCache.get(RootActivityImpl.dataStoreI.getAuthor(offset)) == null
                    && BitmapMemoryCache.get("qr," + String.valueOf(stampId)) == null) {
                if (stampId <= 0) {
                    stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
                } else {
                    if (loadingKeys != null && !loadingKeys.contains(String.valueOf(stampId))) {
                        loadingKeys.add(String.valueOf(stampId));
                        String imageKey = String.valueOf(stampId);
                        String option = rootActivity.getString(R.string.use_image_v2023_api).equals("1")
                                ? imageKey : "id=" + imageKey;
                        // The tag "qr," + stampId is also the cache key onImageLoaded stores
                        // under, and updateStampBitmap matches on it. Example: stampId 7 gives the
                        // tag "qr,7".
                        imageLoader.loadImage(getActivity(), option, "qr," + stampId);
                    }
                }
            } else {
                // Entries with a positive QR stamp id read the "qr," key; other entries read the
                // author key; an absent bitmap falls back to the default image.
                if (item.getQrStampsId() > 0) {
                    //qrコード画像
                    stampBitmap = BitmapMemoryCache.get("qr," + String.valueOf(stampId));
                } else {
                    //遊技機画像
                    stampBitmap = BitmapMemoryCache.get(RootActivityImpl.dataStoreI.getAuthor(offset));
                }
                if (stampBitmap == null) {
                    stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
                }

            }
        } else {
            stampBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
        }
        // Any stamp bitmap, including downloaded ones, is resized to the default stamp's size
        // times zoom times stampScale, so all slots match. Example: a 200×200 default stamp, zoom
        // 1.0 and stampScale 0.5 give 100×100.
        if (stampBitmap != null && (rootActivity.getZoomScale() != 1.0f || stampScale != 1.0f)) {
            Bitmap defaultStamp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
            stampBitmap = CommonMethod.scaleBitmap(
                stampBitmap,
                defaultStamp.getWidth() * rootActivity.getZoomScale() * stampScale,
                defaultStamp.getHeight() * rootActivity.getZoomScale() * stampScale
            );
        }
        float baseScale = rootActivity.getDensity();
        float zoomScale = rootActivity.getZoomScale();
        // Multiplying density by zoom turns design units into pixels. Example: density 2.0, zoom
        // 1.0 and columnX 180 give a left margin of 360 px.
        float scale = baseScale * zoomScale;
        ImageView stampView = new ImageView(getActivity());
        stampView.setBackgroundColor(Color.TRANSPARENT);
        stampView.setTag("STAMP_" + String.valueOf(offset));
        if (stampBitmap != null) {
            stampView.setImageBitmap(stampBitmap);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;

        // Example with the 5×5 layout: offset 7 gives column 2 and row 1, which means design
        // coordinates (310, 237) before scaling.
        int index = offset % columnCount;
        int rowIndex = offset / columnCount;
        params.leftMargin = (int) (columnX[index] * scale);
        // topOffset is already in pixels, so it is added after scaling instead of being multiplied
        // by scale.
        params.topMargin = (int) (rowY[rowIndex] * scale + topOffset);
        stampView.setLayoutParams(params);
        stampBackground.addView(stampView);

        StampCardData.StampEntry stampEntry = RootActivityImpl.dataStoreI.getEntry(offset);
        TextView textView = new TextView(getActivity());
        textView.setTag("STAMP_TEXT_" + String.valueOf(offset));
        // The date label uses the MrDafoe-Regular font from assets; it is loaded again for each
        // stamp added.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MrDafoe-Regular.ttf");
        textView.setTypeface(font);
        textView.setTextColor(Color.rgb(63, 63, 63));

        // The size is 13 times zoom, divided by the activity's scaleFactor2 and truncated to an
        // int before it is set.
        textView.setTextSize((int) (13.0f * rootActivity.getZoomScale() / rootActivity.scaleFactor2));

        textView.setText(stampEntry.getDate());
        if (stampBitmap != null) { // 遊技日付のレイアウト調整

            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.TOP;
            int textMargin = 10; // テキストマージン
            // The date sits at labelXRatio of the stamp's width plus 10 px to the right and
            // labelYRatio of its height down. Example: a 100 px stamp with ratio 0.3 starts the
            // date 40 px right of the stamp's left edge.
            textParams.leftMargin = (int) ((columnX[index] * scale) + (int) (stampBitmap.getWidth() * labelXRatio) + textMargin);
            textParams.topMargin = (int) (rowY[rowIndex] * scale + (int) (stampBitmap.getHeight() * labelYRatio) + (int) topOffset);
            textView.setLayoutParams(textParams);
        } else { // 未取得の場合はテキストを見えなくする
            textView.setVisibility(View.INVISIBLE);
        }
        stampBackground.addView(textView);

        // Only played stamps animate; the return value tells the caller whether the final-slot
        // animation began, which keeps pull-to-refresh disabled.
        if (played) {
            return startStampAnimation(stampView, offset);
        }

        return false;
    }

    /**
     * Plays stamp_add_anim on the view. Only the last slot (maxStampCount - 1) gets an end
     * listener, sets rootActivity.keyLocked and returns true. When that animation ends, the first
     * end per draw navigates either to the user-stamp API request, with the mobile number
     * zero-padded to 7 digits (123 becomes "0000123"), or to "complete_stamp", depending on
     * rootActivity.isFragmentShown.
     */
    private boolean startStampAnimation(ImageView stampView, int offset) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
        if (offset == maxStampCount - 1) { // 最後のスタンプのときは完了通知を行う
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!animationDone) {
                        animationDone = true;
                        if (rootActivity.isFragmentShown) {
                            Bundle _params = new Bundle();
                            _params.putString(
                                "mobile_number",
                                String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber())
                            );
                            callback.navigateTo("", "request_teltalor_api_user_stamp", _params);
                        } else {
                            callback.navigateTo(tag, "complete_stamp", null);
                        }
                    }
                }
            });
            stampView.startAnimation(animation);
            // keyLocked is set as soon as the final animation starts, before it ends.
            rootActivity.keyLocked = true;
            return true;
        }
        // Other slots animate without a listener and report false.
        stampView.startAnimation(animation);
        return false;
    }

    /**
     * Uses the member's current stamp rank as the card name passed to applyStampLayout.
     */
    private void loadStampLayout() {
        applyStampLayout(RootActivityImpl.memberInfo.getStampRank());
    }

    /**
     * Maps the sheet name for stampCard to a slot count, stamp scale, date ratios and coordinate
     * tables. The names must match exactly, including "×" and the full-width "＋" in "3＋2" and
     * "4×3＋1". A non-empty name that is not listed leaves the previous values in place; a null,
     * empty or "5×5" name selects the default 5×5 grid.
     */
    private void applyStampLayout(String stampCard) {
        layoutKey = RootActivityImpl.dataStoreI.getSheet(stampCard);
        // レイアウト種別によってスタンプの表示位置を変更
        if (layoutKey != null && !layoutKey.isEmpty() && !layoutKey.equals("") && !layoutKey.equals("5×5")) {
            if (layoutKey.equals("3×1")) {
                maxStampCount = 3;
                stampScale = 1.05f;
                labelXRatio = 0.55;
                labelYRatio = 0.9;
                columnX = new double[]{50, 50 + 210, 50 + 420};
                rowY = new double[]{135};
            } else if (layoutKey.equals("3×2")) {
                maxStampCount = 6;
                stampScale = 1.05f;
                labelXRatio = 0.55;
                labelYRatio = 0.9;
                columnX = new double[]{50, 50 + 210, 50 + 420};
                rowY = new double[]{135, 350};
            } else if (layoutKey.equals("3×3")) {
                maxStampCount = 9;
                stampScale = 0.8f;
                extraOffset = 16;
                labelXRatio = 0.55;
                labelYRatio = 0.80;
                columnX = new double[]{50 + 20, 50 + 20 + 211, 50 + 20 + 422};
                rowY = new double[]{130, 285, 440};
            } else if (layoutKey.equals("4×4")) {
                maxStampCount = 16;
                stampScale = 0.65f;
                labelXRatio = 0.45;
                labelYRatio = 0.85;
                columnX = new double[]{50 + 5, 50 + 165, 50 + 325, 50 + 485};
                rowY = new double[]{135, 270, 410, 547};
            } else if (layoutKey.equals("3＋2")) {
                // The grid has 3 columns and 2 rows (6 positions), but only 5 slots are used:
                // indexes 0-2 fill the first row and 3-4 the second.
                maxStampCount = 5;
                stampScale = 1.05f;
                labelXRatio = 0.55;
                labelYRatio = 0.9;
                columnX = new double[]{50, 50 + 210, 50 + 420};
                rowY = new double[]{135, 350};
            } else if (layoutKey.equals("5×2")) {
                // With the 4 columns listed here, 10 slots fill rows 0 and 1 completely and the
                // first two positions of row 2.
                maxStampCount = 10;
                stampScale = 0.75f;
                labelXRatio = 0.45;
                labelYRatio = 0.85;
                columnX = new double[]{50, 50 + 155, 50 + 315, 50 + 475};
                rowY = new double[]{135, 295, 455};
            } else if (layoutKey.equals("5×4")) {
                maxStampCount = 20;
                labelXRatio = 0.3;
                labelYRatio = 0.75;
                stampScale = 1.0f / 2.0f;
                columnX = new double[]{50 + 5, 50 + 130, 50 + 260, 50 + 385, 50 + 510};
                rowY = new double[]{133, 237, 340, 443};
            } else if (layoutKey.equals("5×8")) {
                maxStampCount = 40;
                labelXRatio = 0.3;
                labelYRatio = 0.75;
                stampScale = 1.0f / 2.0f;
                columnX = new double[]{50 + 5, 50 + 130, 50 + 260, 50 + 385, 50 + 510};
                rowY = new double[]{133, 237, 341, 445, 549, 653, 757, 861};
            } else if (layoutKey.equals("5×6")) {
                maxStampCount = 30;
                labelXRatio = 0.3;
                labelYRatio = 0.75;
                stampScale = 1.0f / 2.0f;
                columnX = new double[]{50 + 5, 50 + 130, 50 + 260, 50 + 385, 50 + 510};
                rowY = new double[]{133, 237, 341, 445, 549, 653};
            } else if (layoutKey.equals("5×10")) {
                maxStampCount = 50;
                labelXRatio = 0.3;
                labelYRatio = 0.75;
                stampScale = 1.0f / 2.0f;
                columnX = new double[]{50 + 5, 50 + 130, 50 + 260, 50 + 385, 50 + 510};
                rowY = new double[]{133, 237, 341, 445, 549, 653, 757, 861, 965, 1069};
            } else if (layoutKey.equals("4×3＋1")) {
                // 13 slots over 4 columns fill three rows and put one stamp in the first column of
                // the fourth row.
                maxStampCount = 13;
                stampScale = 0.65f;
                labelXRatio = 0.45;
                labelYRatio = 0.85;
                columnX = new double[]{50 + 5, 50 + 165, 50 + 325, 50 + 485};
                rowY = new double[]{135, 270, 410, 545};
            } else if (layoutKey.equals("5×20")) {
                maxStampCount = 100;
                labelXRatio = 0.3;
                labelYRatio = 0.75;
                stampScale = 1.0f / 2.0f;
                columnX = new double[]{50 + 5, 50 + 130, 50 + 260, 50 + 385, 50 + 510};
                rowY = new double[]{133, 237, 341, 445, 549, 653, 757, 861, 965, 1069, 1173, 1277, 1381, 1485, 1589, 1693, 1797, 1901, 2005, 2109};
            }
        } else {  // デフォルト
            // The default grid holds 25 stamps in 5 columns of 5 rows at half the default stamp
            // size, and it records its name as "5×5".
            maxStampCount = 25;
            labelXRatio = 0.3;
            labelYRatio = 0.75;
            stampScale = 1.0f / 2.0f;
            layoutKey = "5×5";
            columnX = new double[]{50 + 5, 50 + 130, 50 + 260, 50 + 385, 50 + 510};
            rowY = new double[]{133, 237, 341, 445, 549};
        }
    }


    // 非同期取得した画像でスタンプ表示を更新
    private void updateStampBitmap(Bitmap bitmap, String tag) {
        // The update is posted to the main looper so that the view changes run on the UI thread
        // whatever thread the loader callback arrives on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                float baseScale = rootActivity.getDensity();
                float zoomScale = rootActivity.getZoomScale();
                float scale = baseScale * zoomScale;
                int count = RootActivityImpl.dataStoreI.getAuthorCount();    // 遊技日の数
                int unreadIndex = RootActivityImpl.memberInfo.getShownStampCount();
                // 最大表示スタンプ数までのとき
                for (int COUNT = 0; COUNT < count; COUNT++) {
                    if (COUNT < maxStampCount) {
                        // 取得した画像に対応するスタンプか判定し、順に更新
                        String playDate = "";
                        playDate = RootActivityImpl.dataStoreI.getAuthor(COUNT);
                        int stampId = resolveStampId(playDate, COUNT);
                        // A slot matches when its author is "beacon." + tag (beacon downloads),
                        // equals the tag ("StampPlus" or a "qr,n" author), or resolves to the
                        // image id inside a "qr,n" tag. Example: tag "qr,7" also matches a "QR"
                        // author whose QR stamp resolves to 7.
                        if (playDate.equals("beacon." + tag) || playDate.equals(tag)
                                || new String("qr," + String.valueOf(stampId)).equals(tag)) {

                            if (columnX == null || rowY == null) {
                                loadStampLayout();
                            }
                            int columnCount = columnX.length;
                            ImageView stampView = (ImageView) rootView.findViewWithTag("STAMP_" + String.valueOf(COUNT));
                            stampView.setImageBitmap(bitmap);

                            // Slots at or past the member's shown-stamp count are new to the
                            // member and play the add animation when their image arrives.
                            if (COUNT >= unreadIndex) {
                                startStampAnimation(stampView, COUNT);
                            }
                            stampType = RootActivityImpl.memberInfo.getStampRank();

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.TOP;
                            // For a "regular" stamp type, both margins get a fixed 4 px instead of
                            // topOffset; other types use the same placement as addStampView.
                            if (stampType == "regular") {
                                params.leftMargin = (int) ((double) columnX[COUNT % columnCount] * scale
                                        + 4);
                                params.topMargin = (int) (rowY[COUNT / columnCount] * scale + 4);
                            } else {
                                params.leftMargin = (int) ((double) columnX[COUNT % columnCount] * scale);
                                params.topMargin = (int) (rowY[COUNT / columnCount] * scale + topOffset);
                            }
                            stampView.setLayoutParams(params);
                            stampView.invalidate();

                            TextView textView = (TextView) rootView.findViewWithTag("STAMP_TEXT_" + String.valueOf(COUNT));
                            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                            textParams.gravity = Gravity.TOP;
                            // In the regular branch the date gets an 8 px horizontal margin and a
                            // 4 px vertical margin; the other branch adds no horizontal margin and
                            // adds topOffset vertically.
                            int textMargin = 8; // テキストマージン
                            if (stampType == "regular") {
                                textParams.leftMargin = (int) ((double) columnX[COUNT % columnCount] * scale + (int) (bitmap.getWidth() * labelXRatio) + textMargin);
                                textParams.topMargin = (int) (rowY[COUNT / columnCount] * scale + (int) (bitmap.getHeight() * labelYRatio) + 4);
                            } else {
                                textParams.leftMargin = (int) ((double) columnX[COUNT % columnCount] * scale) + (int) (bitmap.getWidth() * labelXRatio);
                                textParams.topMargin = (int) ((double) rowY[COUNT / columnCount] * scale + (int) (bitmap.getHeight() * labelYRatio) + topOffset);
                            }
                            textView.setLayoutParams(textParams);
                            // Shows the date that addStampView hid while the slot had no image.
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Applies the layout for stampCard, loads that card's sheet image (scaled by zoom when zoom is
     * not 1.0) as the stamp frame's background and refreshes the name label. topOffset is 0 for a
     * null, empty or "regular" card; otherwise it is 9.3% of getScale(), so 1080 gives 100.44,
     * stored as 100.
     */
    public void loadCardBackground(String stampCard) {
        applyStampLayout(stampCard);
        String filePath = RootActivityImpl.dataStoreI.getSheetImagePath(stampCard);
        // 背景画像設定処理
        Bitmap bitmapImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + filePath).getAbsolutePath());

        if (rootActivity.getZoomScale() != 1.0f) {
            bitmapImage = CommonMethod.scaleBitmap(bitmapImage, bitmapImage.getWidth() * rootActivity.getZoomScale(), bitmapImage.getHeight() * rootActivity.getZoomScale());
        }
        float imgHeight = bitmapImage.getHeight(); // 画像高さ

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapImage);
        float baseScale = rootActivity.getDensity();
        float zoomScale = rootActivity.getZoomScale();
        float scale = baseScale * zoomScale;

        stampBackground.setBackground(drawable);

        // nameLabel is set without a null check, so this method needs buildStampView to have run
        // first.
        nameLabel.setText(RootActivityImpl.memberInfo.getStampLabel());

        if (stampCard == null || stampCard.length() == 0 || stampCard.equals("regular")) {
            topOffset = 0.0;
        } else {
            // レイアウト位置を下げる
            double offset = rootActivity.getScale() * 0.093;
            topOffset = (int) offset;
        }
    }

    /**
     * Falls back to "regular" when the rank is null or empty, which gives redrawStamps the
     * non-null card it needs.
     */
    public void refreshStamps(boolean isServerResponse) {
        if (RootActivityImpl.memberInfo.getStampRank() != null && RootActivityImpl.memberInfo.getStampRank().length() != 0) {
            redrawStamps(isServerResponse, RootActivityImpl.memberInfo.getStampRank());
        } else {
            redrawStamps(isServerResponse, "regular");
        }
    }

    /**
     * stampCard must not be null. Otherwise equals() throws.
     */
    public void redrawStamps(boolean isServerResponse, String stampCard) { //スタンプ描画処理
        // Overwritten on each loop pass, so it reflects only the last slot added, which is where
        // the final-slot animation can start.
        boolean handshakeRequired = false; // 最後のスタンプのアニメーションを開始した場合にtrue
        animationDone = false;

        // Pull-to-refresh stays disabled during the redraw and is re-enabled at the end unless the
        // final animation is running.
        if (swipeRefresh != null) swipeRefresh.setEnabled(false); // リフレッシュを無効化

        // 設定情報が変わった時に、ページ背景とスタンプの表示を更新
        if (!stampCard.equals(stampType)) {
            stampType = stampCard; // レイアウトの更新処理
            loadCardBackground(stampCard);
        } else { // 設定内容が前回のものと同じ場合の処理
            updateStampCount(); // 保有スタンプ数の更新
        }
        // 2. スタンプ画像の更新処理
        // 遊技日リストの取得件数
        int count = RootActivityImpl.dataStoreI.getAuthorCount();
        int unreadIndex = RootActivityImpl.memberInfo.getShownStampCount();
        int bgnIndex = 0;
        // サーバー応答でない場合は前回描画した続きから描画する
        if (!isServerResponse) {
            bgnIndex = lastStampCount;
        }
        //再描画
        for (int COUNT = bgnIndex; COUNT < count && COUNT < maxStampCount; COUNT++) {
            handshakeRequired = addStampView(COUNT, true);
        }
        // When the stamp count differs from the member's shown count, the host is told to update
        // its unread-stamp state.
        if (count != unreadIndex) {
            callback.navigateTo(tag, "unread_stamp_update", null);
        }
        // Records the count so the next incremental redraw continues from here.
        lastStampCount = count;
        if (!handshakeRequired && swipeRefresh != null) {
            swipeRefresh.setEnabled(true);
        }
        //スタンプカードの名称表示を更新
        if (RootActivityImpl.appInfo.isRankupStampOn()) {
            updateNameLabel();
        }
    }

    /**
     * Extracts the id after the configured prefix from the read result, shows the loading dialog
     * and navigates to "nfc_stamp" with it under "QRCODE_ID", using "NFCStamp" as the source tag.
     */
    @Override
    public void onReadSuccess(final String response) {
        final Bundle bundle = new Bundle();
        bundle.putString("QRCODE_ID", CommonMethod.getIdAfterPrefix(rootActivity, response));

        rootActivity.setLoadingDialog(true);

        callback.navigateTo("NFCStamp", "nfc_stamp", bundle);
    }

    /**
     * Receives the initialization result of the stamp view; the stored flag decides how
     * onStampResult reacts later.
     */
    @Override
    public void onCustomerNoResult(boolean result) {
        // 初期化の成否チェック
        necInitialized = result; // 初期化フラグを更新

        // 初期化エラー時のアラート表示処理
        if (!result) {
            String title = getActivity().getString(R.string.dialog_error_title);
            String message = getActivity().getString(R.string.dialog_necstamp_init_error);
            String buttonLabel = getActivity().getString(R.string.dialog_button_ok);
            rootActivity.showAlertDialog(title, message, buttonLabel);
        }
    }

    /**
     * Checks in order: when initialization has not finished, a confirm dialog with the
     * initializing message appears; any code other than "0000" (including "A001" and "A002") shows
     * the authorize-error dialog; "0000" navigates to "nec_stamp_add" with RESULT set to
     * isImageLoaded.
     */
    @Override
    public void onStampResult(String errorCode, boolean isImageLoaded) {
        String title = getActivity().getString(R.string.dialog_error_title);
        String message = getActivity().getString(R.string.dialog_necstamp_authorize_error);
        String buttonLabel = getActivity().getString(R.string.dialog_button_ok);

        if (!necInitialized) { // 初期化されていない場合
            title = getActivity().getString(R.string.dialog_confirm_title);
            message = getActivity().getString(R.string.dialog_necstamp_initializing);
            rootActivity.showAlertDialog(title, message, buttonLabel);
        } else if (errorCode.equals("A001")) {
            rootActivity.showAlertDialog(title, message, buttonLabel);
        } else if (errorCode.equals("A002")) {
            rootActivity.showAlertDialog(title, message, buttonLabel);
        } else if (!errorCode.equals("0000")) {
            rootActivity.showAlertDialog(title, message, buttonLabel);
        } else { // 認証に成功した時
            Bundle _params = new Bundle();
            _params.putBoolean("RESULT", isImageLoaded);
            callback.navigateTo(tag, "nec_stamp_add", _params);
        }
    }

    /**
     * Closes the NFC dialog and shows a message whose only button just dismisses it.
     */
    @Override
    public void onNfcUnsupported() {
        if (nfcDialog != null) nfcDialog.dismiss();

        String title = this.getResources().getString(R.string.dialog_notify_not_nfc_title);
        String message = this.getResources().getString(R.string.dialog_notify_not_nfc_message);
        String button = this.getResources().getString(R.string.dialog_open_setting_button_1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A "maintenance" tag switches to the maintenance screen and skips the stamp update. A null
     * bitmap is replaced by the default stamp image and not cached. Other bitmaps are cached under
     * a key that matches what addStampView reads: "StampPlus" and "qr,"/"QR" tags as they are, any
     * other tag with the "beacon." prefix. The bitmap is then resized like addStampView does and
     * passed to updateStampBitmap.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String tag) {
        if (tag.equals("maintenance")) {
            rootActivity.navigateTo(tag, "maintenance", null);
            return;
        }
        if (bitmap == null) {
            bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
        } else if (tag.equals("StampPlus")) {
            //キャッシュ登録
            BitmapMemoryCache.put(tag, bitmap);
        } else if (tag.startsWith("qr,") || tag.startsWith("QR")) {
            //キャッシュ登録
            BitmapMemoryCache.put(tag, bitmap);
        } else {
            //キャッシュ登録
            BitmapMemoryCache.put("beacon." + tag, bitmap);
        }
        // The resize matches addStampView: default stamp size times zoom times stampScale.
        if (rootActivity.getZoomScale() != 1.0f || stampScale != 1.0f) {
            Bitmap defaultStamp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_nomal.png").getAbsolutePath());
            bitmap = CommonMethod.scaleBitmap(
                bitmap,
                defaultStamp.getWidth() * rootActivity.getZoomScale() * stampScale,
                defaultStamp.getHeight() * rootActivity.getZoomScale() * stampScale
            );
        }
        updateStampBitmap(bitmap, tag);
    }

    /**
     * Closes the NFC dialog and offers to open the system NFC settings; the positive button starts
     * them with request code 4951, which onActivityResult matches.
     */
    @Override
    public void onNfcDisabled() {
        if (nfcDialog != null) nfcDialog.dismiss();

        String title = this.getResources().getString(R.string.dialog_open_setting_title);
        String message = this.getResources().getString(R.string.dialog_open_setting_message);
        String button1 = this.getResources().getString(R.string.dialog_open_setting_button_1);
        String button2 = this.getResources().getString(R.string.dialog_open_setting_button_2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, 4951);
            }
        });
        builder.setNegativeButton(button2, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills the scroll view's stamp_linear container in this order: card frame (with optional
     * member number), count bar, optional QR button, optional NFC button, explanation banner and
     * name label; then sets up pull-to-refresh. No stamps are added here. stampBackground and
     * nameLabel are reused when they already exist, so stamp views added earlier stay in the
     * frame, and run() skips their slots.
     */
    public void buildStampView() {
        // Also assigns swipeRefresh from the root layout as a side effect of this lookup chain.
        stampContainer = (LinearLayout) ((ScrollView) (swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout)).findViewById(R.id.scrollView1))
                .findViewById(R.id.stamp_linear);

        // 使用カードの種別を指定
        stampType = RootActivityImpl.memberInfo.getStampRank();

        String cardType = RootActivityImpl.memberInfo.getStampRank();
        // A null or empty rank falls back to "regular" for the sheet image path, while stampType
        // keeps the raw rank.
        if (cardType == null || cardType.isEmpty() || cardType.length() == 0) {
            cardType = "regular";
        }

        String filePath = RootActivityImpl.dataStoreI.getSheetImagePath(cardType);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);
        screenWidthPx = point.x;

        // 背景画像設定処理
        Bitmap bitmapImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + filePath).getAbsolutePath());

        if (rootActivity.getZoomScale() != 1.0f) {
            bitmapImage = CommonMethod.scaleBitmap(bitmapImage, bitmapImage.getWidth() * rootActivity.getZoomScale(), bitmapImage.getHeight() * rootActivity.getZoomScale());
        }
        float imgHeight = bitmapImage.getHeight(); // 画像高さ

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapImage);
        float baseScale = rootActivity.getDensity();
        float zoomScale = rootActivity.getZoomScale();
        float scale = baseScale * zoomScale;

        // 背景の作成(画像とテキストを入れたFrameLayout)
        if (stampBackground == null) {
            stampBackground = new FrameLayout(getActivity());
        }
        // The same scaled sheet image that loadCardBackground sets is used here as the frame's
        // background.
        stampBackground.setBackground(drawable);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The frame sits 2.5% of getScale() below the top of the container.
        double offset = rootActivity.getScale() * 0.025;
        params.topMargin = (int) offset;
        stampBackground.setLayoutParams(params);

        // 会員番号を表示(7桁の0埋め)
        if(rootActivity.showMemberNumber){
            // The member number is zero-padded to 7 digits (4521 becomes "0004521") and placed at
            // design point (530, 27) times density and zoom on the card frame.
            memberNumberView = new TextView(getActivity());
            String mobileNumber = String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber());
            memberNumberView.setText(mobileNumber);
            memberNumberView.setTextColor(Color.BLACK);
            final float size = (16.0f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2;
            memberNumberView.setTextSize(size);
            FrameLayout.LayoutParams numberLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            numberLayout.gravity = Gravity.TOP;
            // 会員番号のレイアウト位置
            double x = 530.0 * scale;
            float y = 27f * scale;
            numberLayout.leftMargin = (int) x;
            numberLayout.topMargin = (int) y;
            memberNumberView.setLayoutParams(numberLayout);
            stampBackground.addView(memberNumberView);

            // スタンプ数非表示指定の場合は非表示
            if (rootActivity.hideStampCount){
                memberNumberView.setVisibility(View.GONE);
            }
        }
        stampContainer.addView(stampBackground);

        countBar = new LinearLayout(getActivity());
        countBar.setOrientation(LinearLayout.HORIZONTAL);
        countBar.setBackgroundResource(R.drawable.frame_border_stamp_black);

        // The bar is 10% of getScale() tall, aligned to the end and inset by 2.5% of getScale().
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            (int) (rootActivity.getScale() * 0.1)
        );
        lp.gravity = Gravity.END;
        lp.rightMargin = (int) (rootActivity.getScale() * 0.025);
        lp.topMargin = (int) (rootActivity.getZoomScale() * 10.0f);
        countBar.setLayoutParams(lp);

        // 「保有スタンプ」ラベル
        TextView countLabel = new TextView(getContext());
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tp.leftMargin = (int) (rootActivity.getScale() * 0.02);

        tp.gravity = Gravity.CENTER;
        countLabel.setLayoutParams(tp);
        countLabel.setTextSize((14.0f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        countLabel.setTypeface(Typeface.DEFAULT_BOLD);
        countLabel.setTextColor(Color.rgb(255,255,255));
        countLabel.setText(getResources().getString(R.string.stamp_count_text) + "  ");
        countBar.addView(countLabel);

        //　保有スタンプの枚数
        countValue = new TextView(getActivity());
        countValue.setTextSize((18.0f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        countValue.setTypeface(Typeface.DEFAULT_BOLD);
        countValue.setTextColor(Color.rgb(255,255,255));
        countValue.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        vp.rightMargin = (int) (rootActivity.getScale() * 0.02);
        vp.gravity = Gravity.CENTER;
        countValue.setLayoutParams(vp);
        countBar.addView(countValue);

        stampContainer.addView(countBar);

        //初期表示処理
        updateStampCount();

        // The QR button appears only when both the app setting and the reader configuration enable
        // it; tapping it navigates to "move_qrcode".
        if (RootActivityImpl.appInfo.isQrStampOn() && RootActivityImpl.appConfig3.isQrReaderEnabled()) {
            // QRコード読み取りボタン
            qrReaderButton = new ImageView(getActivity());
            Bitmap qrReaderButtonBitmap = BitmapLoader.loadBitmap(new File(
                AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "qr/qrcode_reader_btn.png"
            ).getAbsolutePath());

            if (rootActivity.getZoomScale() != 1.0f) {
                qrReaderButtonBitmap = CommonMethod.scaleBitmap(qrReaderButtonBitmap, qrReaderButtonBitmap.getWidth() * rootActivity.getZoomScale(), qrReaderButtonBitmap.getHeight() * rootActivity.getZoomScale());
            }
            qrReaderButton.setImageBitmap(qrReaderButtonBitmap);
            qrReaderButton.setBackground(null);
            qrReaderButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            qrReaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.navigateTo(tag, "move_qrcode", null);
                }
            });
            LinearLayout.LayoutParams qrButtonLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            qrButtonLayout.gravity = Gravity.CENTER_HORIZONTAL;
            float leftMarging = 30.0f * rootActivity.getZoomScale();
            float rightMargin = 30.0f * rootActivity.getZoomScale();
            float topMargin = 35.0f * rootActivity.getZoomScale();
            qrButtonLayout.leftMargin = (int) leftMarging;
            qrButtonLayout.rightMargin = (int) rightMargin;
            qrButtonLayout.topMargin = (int) topMargin;
            qrReaderButton.setLayoutParams(qrButtonLayout);
            stampContainer.addView(qrReaderButton);
        }
        // NFCスタンプボタン
        if (RootActivityImpl.appConfig3.isNfcStampEnabled()) {
            nfcButton = new ImageView(getActivity());
            Bitmap nfcButtonImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "nfc/nfc_stamp_btn.png").getAbsolutePath());

            if (rootActivity.getZoomScale() != 1.0f) {
                nfcButtonImage = CommonMethod.scaleBitmap(nfcButtonImage, nfcButtonImage.getWidth() * rootActivity.getZoomScale(), nfcButtonImage.getHeight() * rootActivity.getZoomScale());
            }
            nfcButton.setImageBitmap(nfcButtonImage);
            nfcButton.setBackground(null);
            nfcButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            nfcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootActivity.navigateTo(tag, "open_nfc_dialog", null);
                }
            });
            LinearLayout.LayoutParams nfcButtonLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nfcButtonLayout.gravity = Gravity.CENTER_HORIZONTAL;
            float leftMarging = 30.0f * rootActivity.getZoomScale();
            float rightMargin = 30.0f * rootActivity.getZoomScale();
            nfcButtonLayout.leftMargin = (int) leftMarging;
            nfcButtonLayout.rightMargin = (int) rightMargin;

            // With the QR button above it the NFC button gets a 20-unit top margin instead of 35,
            // times zoom.
            if (RootActivityImpl.appInfo.isQrStampOn() && RootActivityImpl.appConfig3.isQrReaderEnabled()) {
                float y = 20f * rootActivity.getZoomScale();
                nfcButtonLayout.topMargin = (int) y;
            } else {
                float y = 35f * rootActivity.getZoomScale();
                nfcButtonLayout.topMargin = (int) y;
            }
            nfcButton.setLayoutParams(nfcButtonLayout);
            stampContainer.addView(nfcButton);
        }
        // ランクアップシステムによってバナーの切り替え
        Bitmap rankupExplainImage;
        // The banner image depends on whether the rank-up stamp system is on.
        if (RootActivityImpl.appInfo.isRankupStampOn()) {
            //　ランクアップシステムがON
            rankupExplainImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_explain_rankup.png").getAbsolutePath());
        } else {
            //　ランクアップシステムがOFF
            rankupExplainImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "stamp/stamp_explain.png").getAbsolutePath());
        }
        if (rootActivity.getZoomScale() != 1.0f) {
            rankupExplainImage = CommonMethod.scaleBitmap(rankupExplainImage, rankupExplainImage.getWidth() * rootActivity.getZoomScale(), rankupExplainImage.getHeight() * rootActivity.getZoomScale());
        }

        rankupExplainView = new ImageView(getActivity());
        rankupExplainView.setImageBitmap(rankupExplainImage);

        LinearLayout.LayoutParams rankupExplainLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        rankupExplainLayout.topMargin = (int) (30.0f * rootActivity.getZoomScale());
        rankupExplainView.setLayoutParams(rankupExplainLayout);
        stampContainer.addView(rankupExplainView);

        // 名称表示
        int padding = (int) (rootActivity.getScale() * 0.036);

        if (nameLabel == null) {
            nameLabel = new TextView(getActivity());
        }
        nameLabel.setBackgroundResource(R.drawable.ranksystem_label);
        nameLabel.setText(RootActivityImpl.memberInfo.getStampLabel());
        nameLabel.setTextColor(Color.RED);
        nameLabel.setTextSize((16.0f * rootActivity.getZoomScale()));
        nameLabel.setPadding(padding, padding, padding, padding);

        // The label is 90.1% of getScale() wide, with a large bottom margin of 230 units times
        // zoom below it.
        LinearLayout.LayoutParams tLayout = new LinearLayout.LayoutParams(
            (int) (rootActivity.getScale() * 0.901),
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        tLayout.topMargin = (int) (rootActivity.getScale() * 0.07);
        tLayout.leftMargin = (int) (30.0f * rootActivity.getZoomScale());
        tLayout.rightMargin = (int) (30.0f * rootActivity.getZoomScale());
        tLayout.bottomMargin = (int) (230.0f * rootActivity.getZoomScale());
        nameLabel.setLayoutParams(tLayout);
        stampContainer.addView(nameLabel);

        // Same rule as in loadCardBackground but with 9.2% of getScale(): 1080 gives 99.36, stored
        // as 99.
        if (cardType == null || cardType.length() == 0 || cardType.equals("regular")) {
            topOffset = 0.0;
        } else {
            // レイアウト位置を下げる
            topOffset = (int) (rootActivity.getScale() * 0.092);
        }

        // リフレッシュ処理の設定
        swipeRefresh.setEnabled(false);
        // リフレッシュインジケータ停止
        swipeRefresh.setRefreshing(false);
        // A pull waits 100 ms, marks loading, empties the container, starts the "STAMP_REQUEST"
        // network request, posts the "stamp" flag payload and starts run() on a new thread, which
        // rebuilds the screen after its 800 ms wait.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // リフレッシュスタート
                        rootActivity.isLoading2 = true;
                        rootActivity.setLoadingDialog(true);

                        // 表示をクリアしてスタンプ情報を再取得
                        clearStampViews();
                        rootActivity.networkAccessor.startRequest("STAMP_REQUEST", rootActivity, rootActivity.networkAccessor.buildAuthParams(), null);
                        rootActivity.postFlagPayload("stamp");

                        Thread thread = new Thread(StampFragment.this);
                        thread.start();
                    }
                }, 100);
            }
        });

        // Ends the loading state once the static parts of the screen exist.
        rootActivity.isLoading2 = false;
        rootActivity.setLoadingDialog(false);
    }

    /**
     * Handles the return from the NFC settings screen opened by onNfcDisabled (request code 4951).
     * When NFC is now on, the NFC dialog is reopened after 500 ms; getDefaultAdapter returns null
     * on devices without NFC, which goes to the "disabled" toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4951) { // NFC設定から戻った場合
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                Toast.makeText(getActivity(), "NFC was enabled", Toast.LENGTH_SHORT).show();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootActivity.navigateTo(tag, "open_nfc_dialog", null);
                    }
                }, 500);
            } else {
                Toast.makeText(getActivity(), "NFC was disabled", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is passed as the source in navigateTo calls made by this fragment.
        tag = "StampFragment";

        // The host activity must be RootActivityImpl; every later use of rootActivity depends on
        // this cast.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The loader reports back through onImageLoaded on this fragment.
        imageLoader = new PalletImageLoader(getActivity());
        imageLoader.setCallback(this);

        // スクリーンサイズ取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = (int) rootActivity.getScale();
        // The NFC dialog reports back to this fragment through the NfcResultListener methods.
        nfcDialog = NfcDialogHelper.newInstance(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A view can have only one parent, so a retained rootView is detached from its old parent
        // before it is returned again.
        if (rootView != null) {
            ViewGroup parentView = (ViewGroup) rootView.getParent();
            if (parentView != null) {
                parentView.removeView(rootView);
            }
        } else {
            if (rootView == null) {
                // 背景を設定
                rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_stamp, null);

                // The wood background, the default layout and the stamp view are set up once, when
                // the root is first inflated.
                Bitmap backgroundBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "common/bg_wood.png").getAbsolutePath());
                BitmapDrawable drawable = new BitmapDrawable(resources, backgroundBitmap);
                rootView.setBackground(drawable);
                loadStampLayout();

                necView = (NECStampView) rootView.findViewById(R.id.necView);

                necView.setShowErrors(RootActivityImpl.appInfo.isNecFlag());
                // The stamp view is initialized with the display metrics and starts stamping only
                // when the app's NEC flag is on; startStamping's result seeds necInitialized.
                if (RootActivityImpl.appInfo.isNecFlag()) {
                    DisplayMetrics metrics = new DisplayMetrics();    // 画面サイズ情報を取得
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    ((EchossLayout)necView).init(metrics);

                    necView.enableMultiTouch(false);
                    necView.applyStampingEffect(true);
                    necView.ignoreMultitouchZoomAction(false);
                    necInitialized = necView.startStamping(getActivity(), this);
                }
            }
        }
        // スタンプ画像の変更処理
        Thread thread = new Thread(this);
        thread.start();
        return rootView;
    }

    /**
     * Drops backgrounds and children, releases the image loader and clears shared fields. Setting
     * rootActivity to null is what makes a pending run() post return early.
     */
    @Override
    public void onDestroy() {
        // remove background
        if (rootView != null) {
            rootView.setBackground(null);
            rootView.removeAllViews();
            rootView = null;
        }
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh.removeAllViews();
            swipeRefresh = null;
        }
        rootActivity = null;
        resources = null;
        if (stampContainer != null) {
            stampContainer.setBackground(null);
            stampContainer.removeAllViews();
            stampContainer = null;
        }
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
        if (stampBackground != null) {
            stampBackground.setBackground(null);
            stampBackground.removeAllViews();
            stampBackground = null;
        }
        if (rankupExplainView != null) {
            rankupExplainView.setImageDrawable(null);
            rankupExplainView.setBackground(null);
            rankupExplainView = null;
        }
        if (nameLabel != null) {
            nameLabel.setBackground(null);
            nameLabel = null;
        }
        if (spareLayout != null) {
            spareLayout.setBackground(null);
            spareLayout.removeAllViews();
            spareLayout = null;
        }
        if (qrReaderButton != null) {
            qrReaderButton.setImageDrawable(null);
            qrReaderButton.setBackground(null);
            qrReaderButton = null;
        }
        if (nfcButton != null) {
            nfcButton.setImageDrawable(null);
            nfcButton.setBackground(null);
            nfcButton = null;
        }
        if (stampCountLabel != null) {
            stampCountLabel.setBackground(null);
            stampCountLabel = null;
        }
        if (countBar != null) {
            countBar.setBackground(null);
            countBar.removeAllViews();
            countBar = null;
        }
        if (countValue != null) {
            countValue.setBackground(null);
            countValue = null;
        }
        if (loadingKeys != null) {
            loadingKeys.clear();
            loadingKeys = null;
        }
        if (necView != null) {
            necView = null;
        }
        if (nfcDialog != null) {
            nfcDialog = null;
        }
        if (memberNumberView != null) {
            memberNumberView.setBackground(null);
            memberNumberView = null;
        }
        super.onDestroy();
    }

    /**
     * Removes any existing "NFCDialog" fragment and shows nfcDialog under that tag in a
     * transaction added to the back stack; nothing happens when there is no fragment manager.
     */
    public void dismissNfcDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("NFCDialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            nfcDialog.show(transaction, "NFCDialog");
        }
    }

    @Override
    public void onPause() {
        // The auto retry is stopped only while initialization has not succeeded, so a pending
        // retry does not keep running after the screen is left.
        if (!echossInitialized) {
            EchossManager.stopEchossLibAutoRetry(); // 初期化の自動リトライを停止
        }
        super.onPause();

        // locationReady is true only while this screen is resumed; onResume sets it back.
        if (rootActivity != null) rootActivity.locationReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {
            rootActivity.clearPendingFlag();

            rootActivity.locationReady = true;
            rootActivity.postFlagPayload("stamp");
            rootActivity.callCount = 2;
            if (rootActivity.homeFragment != null) {
                // A navigation index of 0 or more installs the configured side icon and action;
                // otherwise the left side falls back to state 0 and the right side to state 2.
                if (leftNavigation >= 0) {
                    rootActivity.homeFragment.setSideIcon(leftNavigation, 0);
                    rootActivity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    rootActivity.homeFragment.setLeftIconState(0);
                    rootActivity.homeFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    rootActivity.homeFragment.setSideIcon(rightNavigation, 1);
                    rootActivity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    rootActivity.homeFragment.setRightIconState(2);
                    rootActivity.homeFragment.setRightClickListener(2);
                }
            }

            if (rootActivity.contentFragment != null) {
                rootActivity.addNavigationFooter("STAMP,", null);
                rootActivity.setContentFragmentVisible(true);
            }

            // Phone-state permission is needed only when the NEC flag is on. On API 23 and later
            // without the permission, it is requested on every resume when a rationale should be
            // shown, and otherwise only once per start through readPhoneStatePrompted. With the
            // permission, or below API 23, initEchoss runs.
            if (RootActivityImpl.appInfo.isNecFlag()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.READ_PHONE_STATE};
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // パーミッションの使用を許可していない場合
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                            ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
                        } else {
                            if (!readPhoneStatePrompted) {
                                readPhoneStatePrompted = true;
                                // パーミッションの許諾ダイアログを表示させる
                                ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
                            }
                        }
                    } else {
                        // すでに使用許可が得られている時
                        initEchoss(); // Echoss初期化
                    }
                } else {
                    // OSバージョンがマシュマロより前の時(そもそもruntime permissionの必要がない)
                    initEchoss(); // Echoss初期化
                }
            }
            // 画面表示のログ送信
            AnalyticsLogger.logScreenView(
                    rootActivity.getAnalytics(),
                    getString(R.string.ga_stamp),
                    getClass().getName()
            );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Allows the one-time permission request to happen again after the screen is restarted.
        readPhoneStatePrompted = false;
    }

    /**
     * Runs on a worker thread: it sleeps 800 ms and then posts the rebuild to the main looper; an
     * interruption or any other exception on the worker side is swallowed.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(800);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed during the wait; onDestroy clears
                    // rootActivity, which stops the rebuild.
                    if (rootActivity == null) return;
                    if (swipeRefresh != null) swipeRefresh.setEnabled(false); // リフレッシュを無効化

                    rootActivity.setLoadingDialog(false);
                    // Empties the container so buildStampView can add its parts again without
                    // duplicates.
                    clearStampViews(); // 表示を一度破棄
                    buildStampView();
                    if (nameLabel != null && stampBackground != null) {
                        // スタンプカードのタイプ名表示を更新
                        nameLabel.setText(RootActivityImpl.memberInfo.getStampLabel());
                        updateStampCount(); // 保有スタンプ数を再更新
                    } else {
                        //nullの場合
                        buildStampView();

                        // 使用カードの種別を指定
                        stampType = RootActivityImpl.memberInfo.getStampRank();
                        loadCardBackground(RootActivityImpl.memberInfo.getStampRank());
                        removeStampViews(); // 既存のスタンプを削除
                        updateStampCount(); // 保有スタンプ数更新
                    }
                    rootActivity.setLoadingDialog(false);

                    // 遊技日列挙+加算スタンプの取得
                    int count = RootActivityImpl.dataStoreI.getAuthorCount();
                    lastStampCount = count;
                    int unreadIndex = RootActivityImpl.memberInfo.getShownStampCount();
                    boolean animationShown = false;

                    // Adds views only for slots that have none yet. Example: 5 stamps, shown count
                    // 3, 25 slots: slots 0-2 appear without animation, 3-4 animate. The last slot
                    // always animates, and the loop stops at maxStampCount.
                    for (int i = 0; i < count; i++) {
                        final StringBuilder tagBuilder = new StringBuilder().append("STAMP_");
                        final String tag = tagBuilder.append(String.valueOf(i)).toString();
                        final ImageView stampView = rootView.findViewWithTag(tag);
                        if (stampView == null) {
                            if (i >= maxStampCount) {
                                break;
                            } else if (i == maxStampCount - 1) { // 最後はアニメーション
                                animationShown = addStampView(i, true);
                            } else if (i >= unreadIndex) { // 未表示のスタンプはアニメーション
                                animationShown = addStampView(i, true);
                            } else {
                                // アニメーションなしで追加
                                animationShown = addStampView(i, false);
                            }
                        }
                    }
                    // Same unread-count notification as in redrawStamps.
                    if (count != unreadIndex) {
                        // 未読スタンプの更新を通知
                        callback.navigateTo(tag, "unread_stamp_update", null);
                    }
                    // The return value of the last slot added decides this; refresh stays off
                    // while the final animation plays.
                    if (!animationShown && swipeRefresh != null) { // リフレッシュを有効化
                        swipeRefresh.setEnabled(true);
                    }
                    // リフレッシュインジケータ停止
                    if (swipeRefresh != null && swipeRefresh.isRefreshing()) { // すでにリフレッシュ中の場合
                        swipeRefresh.setRefreshing(false);
                    }
                    // Asks the activity to refresh the home screen when a home fragment exists.
                    if (rootActivity != null && rootActivity.homeFragment != null) {
                        rootActivity.refreshHome(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Removes the container's children; the stamp frame keeps its own children, so stamps already
     * placed survive a rebuild.
     */
    public void clearStampViews() {
        if (stampContainer != null) stampContainer.removeAllViews();
    }

    /**
     * Removes every child of the stamp frame, including stamps and dates, and adds the
     * member-number view back when there is one.
     */
    public void restoreCountView() {
        if (stampBackground != null) {
            stampBackground.removeAllViews();
            if(memberNumberView != null) stampBackground.addView(memberNumberView);
        }
    }

    /**
     * Shows the author count as the number of held stamps; countValue must already exist, so
     * buildStampView has to run first.
     */
    public void updateStampCount() {
        String stampCount = String.valueOf(RootActivityImpl.dataStoreI.getAuthorCount());
        countValue.setText(stampCount);
    }

    /**
     * For each slot index below maxStampCount, looks up the "STAMP_i" and "STAMP_TEXT_i" views
     * under rootView and asks stampContainer to remove both when the image view exists.
     */
    public void removeStampViews() {
        for (int i = 0; i < maxStampCount; i++) {
            final StringBuilder tagBuilder = new StringBuilder().append("STAMP_");
            final String tag = tagBuilder.append(String.valueOf(i)).toString();
            final StringBuilder tagBuilder2 = new StringBuilder().append("STAMP_TEXT_");
            final String tag2 = tagBuilder2.append(String.valueOf(i)).toString();
            final ImageView stampView = rootView.findViewWithTag(tag);
            final TextView stampTextView = rootView.findViewWithTag(tag2);
            if (stampView != null) {
                stampContainer.removeView(stampView);
                stampContainer.removeView(stampTextView);
            }
        }
    }
}
