/*
 * Builds the pages of an image ViewPager from a list of image ids and fills them as bitmaps arrive
 * from PalletImageLoader. instantiateItem reuses any ImageView whose tag matches the page's id,
 * wraps it through createImageLayout, or through createOricoLayout for the orico card id, and in
 * TOP mode may add a caption below. onImageLoaded matches views by tag, counts loads in
 * loadedCount, and once the count reaches expectedLoads hides the loading dialog after a delay. In
 * DETAIL and ZOOM modes each page keeps a plain ImageView in bufferedViews and a hidden
 * ZoomImageView in zoomViews, and showZoomViews or commitBufferedViews switches which list
 * imageViews points to. Ids must be added with addImageId before the pager asks for pages, and
 * release empties the adapter.
 */
package jp.gartador.rakuen.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.orico.OricoCardController;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;
import navigation.ZoomImageView;
import app.settings.AppConfig;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Pager表示用のクラス
 */

public class CustomPagerAdapter extends PagerAdapter implements PalletImageLoader.ImageCallback {

    public enum DisplayMode {
        TOP,
        DETAIL,
        ZOOM,
    }

    /**
     * Counts images shown so far, from the loader callback or from the built-in image for id -1;
     * compared with expectedLoads in onImageLoaded.
     */
    public int loadedCount = 0;
    /**
     * Copied onto ZoomImageViews as their interactive flag; setInteractive updates it and existing
     * views together.
     */
    public boolean enabled = false;//true=ズーム可能 false=ズーム不可
    /**
     * When true, scheduleNavBarUpdate neither posts nor, once its delay runs, hides the loading
     * dialog.
     */
    public boolean pendingHide = false;

    String tag = "CustomPagerAdapter";
    private RootActivityImpl activity;
    private Context context;
    private List imageIds;

    private PalletImageLoader fetcher;
    private float screenWidth = 0.0f;
    private float pageSpacing = 0.0f;
    private List cachedItems;
    /**
     * List the loader callback searches; it may be replaced by zoomViews or bufferedViews, after
     * which both names share one list.
     */
    private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    private ArrayList<ImageView> bufferedViews = new ArrayList<ImageView>();
    private ArrayList<ImageView> zoomViews = new ArrayList<ImageView>();
    private int expectedLoads = 0;
    /**
     * Density times the activity's zoom scale, the factor every fixed size in this class is
     * multiplied by.
     */
    private float unit = 0;
    private CustomPagerAdapter.DisplayMode mode = CustomPagerAdapter.DisplayMode.ZOOM;
    private double widthScale = 1.0;
    private double heightScale = 1.0;
    private boolean showShadows = true;
    private OricoCardController oricoCardController = null;

    /**
     * デフォルトコンストラク
     * @param fragmentActivity FragmentActivity
     */
    public CustomPagerAdapter(FragmentActivity fragmentActivity) {
        super();
        init(fragmentActivity, CustomPagerAdapter.DisplayMode.TOP);
    }

    /**
     * コンストラクタ
     * @param fragmentActivity   FragmentActivity
     * @param mode               DisplayMode
     */
    public CustomPagerAdapter(FragmentActivity fragmentActivity, CustomPagerAdapter.DisplayMode mode) {
        super();
        init(fragmentActivity, mode);
    }

    /**
     * Imageの下にあるcaptionレイアウトを作成
     * @param i int ページ
     * @return captionレイアウト
     */
    private FrameLayout createCaptionLayout(int i) {

        //レイアウト生成
        FrameLayout frame = new FrameLayout(this.context);
        Integer id = (Integer) imageIds.get(i);

        /*
        * slide_shadow.png のレイアウト
        */
        //slide_shadow.pngを表示
        android.widget.ImageView shadow = new android.widget.ImageView(this.context);

        //slide_shadow.pngを読み込み
        Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "slide_shadow.png").getAbsolutePath());

        //拡大縮小
        float zoom = activity.getZoomScale();
        if (zoom != 1.0f) {
            // Scales the shadow to the scale width with a height of its own height times the zoom,
            // so it spans the page.
            float project = activity.getScale();
            float adjust = bitmap.getHeight() * zoom;
            bitmap = CommonMethod.scaleBitmap(bitmap, project, adjust);
        }

        //slide_shadow.png へ設定
        shadow.setImageBitmap(bitmap);
        shadow.setVisibility(ImageView.VISIBLE);

        //レイアウト設定
        FrameLayout.LayoutParams shadowParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shadowParam.gravity = Gravity.TOP;
        // A negative top margin of 3 units pulls the shadow up over the bottom edge of the image
        // above it.
        shadowParam.setMargins(0, (int) (-3 * unit), 0, 0);
        shadow.setLayoutParams(shadowParam);

        //viewへ登録
        frame.addView(shadow);

        /*
        * Captionのレイアウト
        */
        double ratio = Math.min(widthScale, heightScale);
        TextView caption = new TextView(this.context);
        caption.setText("-");
        caption.setLines(1);
        caption.setTypeface(null, Typeface.BOLD);
        // The caption color comes from the color code for the stored setting of the activity's
        // appId.
        String gradientEndColor = activity.getColorCode(AppSettings.getInstance(activity.getApplicationContext()).getSettingValue(activity.appId));
        caption.setTextColor(Color.parseColor(gradientEndColor));

        // テキスト位置を水平方向の中央に設定
        caption.setGravity(Gravity.CENTER_HORIZONTAL);

        // サイズを11pxに設定
        int fontPx = (int) (11 * activity.getZoomScale());
        caption.setTextSize(fontPx);

        // テキスト編集
        List _list = RootActivityImpl.appInfo.getTopImages();
        // No break, so if several top images share the id, the last one's content wins; with no
        // match the text stays "-".
        for (int j = 0; j < _list.size(); j++) {
            AppConfig.TopImage _data = (AppConfig.TopImage) _list.get(j);
            if (_data.getImageId() == id.intValue()) {
                caption.setText(_data.getContent());
            }
        }

        //レイアウト設定
        FrameLayout.LayoutParams captionParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With density 3, zoom 1 and scales 1.0 and 0.8, unit is 3 and the margin is
        // (int)(13*3*0.8) = 31.
        captionParam.topMargin = (int) (13 * unit * ratio);
        caption.setLayoutParams(captionParam);

        //viewへ登録
        frame.addView(caption);

        return frame;
    }

    // 初期化
    private void init(FragmentActivity fragmentActivity, CustomPagerAdapter.DisplayMode mode) {
        this.activity = (RootActivityImpl) fragmentActivity;
        this.context = fragmentActivity.getApplicationContext();
        // Every list and counter is rebuilt here, so both constructors start from an empty
        // adapter.
        imageIds = new ArrayList<>();
        imageViews = new ArrayList<ImageView>();
        bufferedViews = new ArrayList<ImageView>();
        zoomViews = new ArrayList<ImageView>();
        loadedCount = 0;
        pendingHide = false;
        fetcher = new PalletImageLoader(activity);
        // Registers this adapter as the loader's callback, so onImageLoaded receives every bitmap
        // fetched below.
        fetcher.setCallback(this);
        screenWidth = activity.getScale();
        unit = activity.getDensity() * activity.getZoomScale();
        this.mode = mode;
        // The scale and shadow values from menuLayoutConfig apply only when it is enabled. Otherwise the
        // defaults of 1.0, 1.0 and true stay.
        if (RootActivityImpl.menuLayoutConfig.enabled) {
            this.widthScale = RootActivityImpl.menuLayoutConfig.widthScale;
            this.heightScale = RootActivityImpl.menuLayoutConfig.heightScale;
            this.showShadows = RootActivityImpl.menuLayoutConfig.showShadows;
        }
    }

    /**
     * Hides the plain views and makes the zoom views both visible and the target list; after this
     * imageViews and zoomViews are the same list object.
     */
    public void showZoomViews() {
        for (ImageView view : bufferedViews) {
            view.setVisibility(View.GONE);
        }
        imageViews = zoomViews;
        for (ImageView view : imageViews) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Imageのレイアウトを作成
     * @param i int ページ
     * @return Imageレイアウト
     */
    private FrameLayout createImageLayout(ImageView view, int i) {
        //レイアウト生成
        FrameLayout frame = new FrameLayout(this.context);
        ZoomImageView zoom = null;
        final Integer imageId = (Integer) imageIds.get(i);

        // A view is created only when instantiateItem found no reusable one; in non-TOP modes each
        // page gets a plain view plus a ZoomImageView, and only the plain one joins imageViews.
        if (view == null) {
            if (mode == CustomPagerAdapter.DisplayMode.TOP) {
                view = new ImageView(this.context);
            } else {
                zoom = new ZoomImageView(this.context);
                view = new ImageView(this.context);
                bufferedViews.add(view);
                zoomViews.add(zoom);
            }
            imageViews.add(view);
        }
        // The tag is the image id as a string; onImageLoaded and instantiateItem find views by
        // this tag.
        view.setTag(String.valueOf(imageId));

        //image読み込み
        if (imageId > 0) {
            String idString = String.valueOf(imageId);
            String url = idString;
            if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                // 旧APIの場合は id= を付ける
                url = "id=" + url;
            }
            // The id string is passed separately from the request string, which carries the "id="
            // prefix only when the resource flag is not "1".
            fetcher.loadImageWithContext(activity, url, idString, activity);
        } else if (imageId == -1) {
            loadedCount++;
            view.setImageResource(R.drawable.gmocheckin_img);
            if (zoom != null) {
                zoom.setImageResource(R.drawable.gmocheckin_img);
            }
        }

        //ImageViewをviewへ登録
        frame.addView(view);

        if (mode == CustomPagerAdapter.DisplayMode.TOP) {
            view.setOnTouchListener(null);
            if (activity.fullWidthTop) {
                //全幅
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageParam.gravity = Gravity.CENTER;
                view.setLayoutParams(imageParam);
                frame.setLayoutParams(imageParam);
            } else {
                //ヘッダ付き
                //nav_bar_shadow.pngを表示
                android.widget.ImageView shadow = new android.widget.ImageView(this.context);

                //nav_bar_shadow.pngを読み込み
                Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "nav_bar_shadow.png").getAbsolutePath());

                //拡大縮小
                float zoomShadow = activity.getZoomScale();
                if (zoomShadow != 1.0f) {
                    float project = activity.getScale();
                    float adjust = bitmap.getHeight() * zoomShadow;
                    bitmap = CommonMethod.scaleBitmap(bitmap, project, adjust);
                }

                //nav_bar_shadow.png へ設定
                shadow.setImageBitmap(bitmap);

                int width = (int) (activity.getScale() * widthScale);
                // The header image height is 536 units scaled by heightScale: with unit 3 and
                // heightScale 0.5 it is 1608*0.5 = 804 pixels.
                int height = (int) ((int) (536 * unit) * heightScale);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new FrameLayout.LayoutParams(width, height));

                frame.addView(shadow);
            }

            // トップ画像以外へ遷移する
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String itemId = String.valueOf(imageId);
                    activity.navigateTo(tag, "move_top_image", itemId);
                }
            });
        } else {
            // A reused view taken from imageViews may be a ZoomImageView, in which case it takes
            // the current interactive setting.
            if (view.getClass() == ZoomImageView.class)
                ((ZoomImageView) view).interactive = enabled;

            //画像自体
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (zoom != null) {
                if (zoom.getClass() == ZoomImageView.class)
                    zoom.interactive = enabled;

                //zoom
                zoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
                zoom.setTag(String.valueOf(imageId));
                // The zoom view starts hidden; showZoomViews reveals it and hides the plain view
                // in the same frame.
                zoom.setVisibility(View.GONE);
                frame.addView(zoom);
            }

            frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return frame;
    }

    private FrameLayout createOricoLayout(ImageView imageView, int i) {
        final Integer imageId = (Integer) imageIds.get(i);
        if (imageView == null) {
            imageView = new ImageView(this.context);
            imageViews.add(imageView);
        }
        imageView.setTag(String.valueOf(imageId));
        // One controller is created lazily and shared by every orico page; refreshOricoCard works
        // only after this has run.
        if (oricoCardController == null) {
            oricoCardController = new OricoCardController(activity);
        }
        return oricoCardController.createCardView(imageView);
    }

    /**
     * positionの要素を削除.
     * このメソッドはViewGroupから指定したviewを削除するだけのようです
     * @param container ViewGroup
     * @param position int position
     * @param object Object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the page layout is detached; its ImageViews stay in the lists so instantiateItem
        // can reuse them by tag.
        container.removeView((View) object);
    }

    /**
     * 現PagerAdapterの全データ数を取得
     * @return count int 全データ数
     */
    @Override
    public int getCount() {
        // Returns 0 after release, when imageIds is null.
        return (imageIds != null ? imageIds.size() : 0);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        // A failed load (null bitmap) is ignored, so it never adds to loadedCount.
        if (bitmap == null) return;

        try {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;

            op.inDensity = activity.getResources().getDisplayMetrics().densityDpi;

            op.inScaled = true;
            op.inSampleSize = 1;

            //画面のサイズを取得
            float screenWidth = activity.getScale();
            float screenHeight = activity.getScaleFactor();

            //widthとheightを求める
            BitmapLoader.loadBitmap( url, op);


            //倍率を算出
            float scaleWidth = op.outWidth / screenWidth;
            float scaleHeight = op.outHeight / screenHeight;
            int sample = (int) Math.min(scaleWidth, scaleHeight);
            op.inJustDecodeBounds = false;


            op.inSampleSize = sample;

            bitmap.getWidth();
            // In DETAIL mode the bitmap fits within 200dp high and 86% of the screen width, then
            // grows by a factor that depends on device width: 3 up to 540, 2 up to 800, else 1.5.
            // With width 1080, density 2.625 and a 600x400 bitmap, the limits are 928x525, the
            // ratio is min(1.547, 1.3125) = 1.3125, and the result is 1181x787.
            if (mode == CustomPagerAdapter.DisplayMode.DETAIL) {
                // 詳細画面では画像を高さ200dp・画面幅の86%に収まる倍率で拡大縮小
                int maxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics());
                int maxWidth = (int)(screenWidth * 0.86);
                float maxWidthRatio = (float)maxWidth / (float) bitmap.getWidth();
                float maxHeightRatio = (float)maxHeight / (float) bitmap.getHeight();
                float extend = 1.0f;
                float devWidth = activity.getScale();
                if (devWidth <= 540) {
                    extend = 3.0f;
                } else if ((devWidth <= 800) && (devWidth > 540)) {
                    extend = 2.0f;
                } else {
                    extend = 1.5f;
                }
                float ratio = Math.min(maxWidthRatio, maxHeightRatio);
                float dstWidth = bitmap.getWidth() * ratio * extend;
                float dstHeight = bitmap.getHeight() * ratio * extend;
                if (ratio != 0) {
                    // 拡大・縮小でのリサイズ
                    bitmap = CommonMethod.scaleBitmap(bitmap, dstWidth, dstHeight);
                }
            }

            // Only the first view whose tag equals the callback's url gets the bitmap and adds one
            // to loadedCount.
            for (int i=0; i<imageViews.size(); i++) {
                ImageView imageView = imageViews.get(i);
                if (imageView == null) continue;
                if (imageView.getTag().equals(url)) {
                    imageView.setImageBitmap(bitmap);
                    this.loadedCount++;
                    break;
                }
            }
            // The loading dialog is hidden only when zoom views exist (DETAIL or ZOOM mode) and
            // loadedCount equals expectedLoads exactly; a count that goes past it never matches
            // again.
            if (this.zoomViews != null && this.zoomViews.size() > 0 && (this.loadedCount == this.expectedLoads)) {
                scheduleNavBarUpdate();
            }
            // The zoom view with the same tag gets the same bitmap, so switching to zoom views
            // shows the picture without another fetch.
            if (this.zoomViews != null) {
                for (int i=0; i<this.zoomViews.size(); i++) {
                    ImageView imageView = this.zoomViews.get(i);
                    if (imageView == null) continue;
                    if (imageView.getTag().equals(url)) {
                        imageView.setImageBitmap(bitmap);
                        break;
                    }
                }
            }
        } catch (Exception ex) {/* ignore */}
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup pager = null;
        ImageView imageView = null;
        final Integer imageId = (Integer) imageIds.get(position);
        String idString = String.valueOf(imageId);
        // No break, so if several views share the tag the last one is reused; it is detached first
        // because a view can have only one parent.
        for (ImageView view : imageViews) {
            if (view.getTag().equals(idString)) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
                imageView = view;
            }
        }

        // ページのレイアウトを作成
        try {
            pager = new LinearLayout(this.context);
            ((LinearLayout) pager).setOrientation(LinearLayout.VERTICAL);

            //Imageのレイアウト生成
            FrameLayout image = null;
            // When the orico feature is on, the page whose id equals the resource's decimal id
            // shows the orico card and gets no caption.
            if (RootActivityImpl.appInfo.isOrixSolvaRenOn()) {
                // The resource string holds the orico card image id as a decimal number.
                if (imageId.intValue() == Integer.parseInt(activity.getString(R.string.orico_card_top_image_id))) {
                    image = createOricoLayout(imageView, position);
                } else {
                    image = createImageLayout(imageView, position);
                }
            } else {
                image = createImageLayout(imageView, position);
            }
            ((LinearLayout) pager).addView(image);

            //Captionのレイアウト生成
            FrameLayout caption = null;
            // Captions appear only in TOP mode with shadows enabled and a header (not full-width)
            // layout.
            if (mode == CustomPagerAdapter.DisplayMode.TOP && showShadows && !activity.fullWidthTop) {
                if (RootActivityImpl.appInfo.isOrixSolvaRenOn()) {
                    if (imageId.intValue() != Integer.parseInt(activity.getString(R.string.orico_card_top_image_id))) {
                        caption = createCaptionLayout(position);
                    }
                } else {
                    caption = createCaptionLayout(position);
                }
                if (caption != null) {
                    ((LinearLayout) pager).addView(caption);
                }
            }

            //pagerを登録してreturn
            container.addView(pager);
        } catch (Exception ex) {}

        // Any exception inside the try is swallowed, and the pager built so far, possibly null or
        // not yet added, is still returned.
        return pager;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by the LinearLayout returned from instantiateItem, so identity
        // comparison suffices.
        return view == object;
    }

    public void addImageId(Integer imageId) {
        imageIds.add(imageId);
    }

    public void setExpectedLoads(Integer expectedLoads) {
        // Set this before images arrive; onImageLoaded compares loadedCount with it to decide when
        // to hide the dialog.
        this.expectedLoads = expectedLoads;
    }

    public void resetZoomViews() {
        for (ImageView imageView : imageViews) {
            // Only entries that are ZoomImageView are reset, which happens once imageViews points
            // at zoomViews.
            if (imageView.getClass() != ZoomImageView.class) continue;
            ZoomImageView zoomImageView = (ZoomImageView) imageView;
            zoomImageView.resetZoom();
        }
    }

    public void setInteractive(boolean enabled) {
        this.enabled = enabled;
        for (ImageView imageView : imageViews) {
            if (imageView.getClass() != ZoomImageView.class) continue;
            ZoomImageView zoomImageView = (ZoomImageView) imageView;
            // Turning interaction off first resets the zoom, so no view is left magnified while
            // locked.
            if (!enabled) {
                zoomImageView.resetZoom();
            }
            zoomImageView.interactive = enabled;
        }
    }

    public void showNavBar() {
        if (activity != null) activity.setLoadingDialog(true);
    }

    public void scheduleNavBarUpdate() {
        if ((activity != null) && (!pendingHide)) {
            // The hide runs on the main thread after 500 ms and checks again there, so a release
            // or a pendingHide set during the delay stops it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !pendingHide) {
                        activity.setLoadingDialog(false);
                    }
                }
            }, 500);
        }
    }

    public void commitBufferedViews() {
        // Clearing happens before the swap; if imageViews already is bufferedViews, this empties
        // both.
        imageViews.clear();
        imageViews = bufferedViews;
    }

    public ImageView getBufferedView(int index) {
        // Index follows creation order of pages in DETAIL or ZOOM mode; TOP mode never fills this
        // list.
        return bufferedViews.get(index);
    }

    public void reloadZoomImages() {
        // Refetches each zoom view's image by its tag, with the same "id=" prefix rule as
        // createImageLayout; results arrive through onImageLoaded.
        for (ImageView view : zoomViews) {
            String url = view.getTag().toString();
            if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
                url = "id=" + view.getTag().toString();
            }
            fetcher.loadImageWithContext(activity, url, view.getTag().toString(), activity);
        }
    }

    public void release() {
        // Clearing activity first makes any pending delayed dialog hide do nothing; most other
        // methods need init state and must not run after this.
        activity = null;
        if (this.fetcher != null) {
            this.fetcher.release();
            this.fetcher = null;
        }
        this.context = null;
        if (cachedItems != null) {
            cachedItems.clear();
            cachedItems = null;
        }
        if (imageIds != null) {
            imageIds.clear();
            imageIds = null;
        }
        if (imageViews != null) {
            for (ImageView view : imageViews) {
                if (view == null) continue;
                view.setOnClickListener(null);
                view.setImageDrawable(null);
                view.setBackgroundDrawable(null);
            }
            imageViews.clear();
            imageViews = null;
        }
    }

    public void refreshOricoCard() {
        if (oricoCardController != null) {
            oricoCardController.refresh(true);
        }
    }
}
