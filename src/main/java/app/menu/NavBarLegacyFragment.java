/*
 * Extends RoadServiceInputFragment with a navigation bar that shows a background from a stored
 * image file and a centred header image requested by id. buildForm sets up the bar and the
 * ImageView and starts the request, then lets the base form build. When the loader calls
 * onImageLoaded, the bitmap is scaled to fit a square and placed in that ImageView. On every
 * resume, the host activity's navigation is disabled and its content fragment hidden, after which
 * the home fragment's side icons are configured. onCreateView first gives the activity the storage
 * path for the current container id.
 */
package app.menu;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import app.roadservice.RoadServiceInputFragment;
import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

public class NavBarLegacyFragment extends RoadServiceInputFragment {

    /**
     * Created in buildForm with this fragment as its callback; it is null before buildForm runs.
     */
    protected PalletImageLoader imageAccessor;
    /**
     * Built in buildForm and filled by onImageLoaded, so that callback depends on buildForm having
     * run.
     */
    protected ImageView navImage;

    @Override
    public void onResume() {
        super.onResume();

        //ナビゲーションバーの表示制御
        resetFragmentFlags();
        // Comes after super.onResume and resetFragmentFlags, so these icon settings are the last
        // ones applied on resume.
        configureFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //付加領域ID
        String addContainerId = AppCommonData.getInstance().getContainerAppId();
        // The container id's storage path, read from AppSettings, is passed to the activity before
        // super.onCreateView runs.
        activity.initStoragePaths(addContainerId,
                AppSettings.getInstance(getContext()).getStoragePath(addContainerId));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void buildForm(){


        // Looked up in the base fragment's rootView; both the background and the header ImageView
        // go into it.
        FrameLayout nav = rootView.findViewById(R.id.frameNavigation);
        //背景の設定
        File menuBarFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() +  "omiseapp/nav_bar_bg.png");
        Bitmap menuBarBitmap = BitmapLoader.loadBitmap(menuBarFile.getAbsolutePath());

        //画面の解像度に合わせて倍率をかける
        Bitmap menuBarBitmapForm = menuBarBitmap;
        // Rescales only for a zoom other than 1; a zoom of 0.5 turns an 800×120 image into 400×60.
        if(activity.getZoomScale() != 1){
            menuBarBitmapForm = CommonMethod.scaleBitmap(
                    menuBarBitmap
                    , activity.getZoomScale() * menuBarBitmap.getWidth()
                    , activity.getZoomScale() * menuBarBitmap.getHeight());
        }

        nav.setBackground(new BitmapDrawable(getResources(),menuBarBitmapForm));

        // ImageView の初期化

        navImage = new ImageView(getActivity());

        navImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Example: getScale() 1200 with scaleFactor2 1.0 gives a 660×120 view; the casts drop
        // fractions.
        int imageWidth = (int)(0.55 * activity.getScale() * activity.scaleFactor2);
        int imageHeight = (int)(0.10 * activity.getScale() * activity.scaleFactor2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        // FrameLayout の中央にImageViewを配置するための設定
        params.gravity = Gravity.CENTER;

        navImage.setLayoutParams(params);

        imageAccessor = new PalletImageLoader(getActivity());
        // Results of loadImage are delivered to onImageLoaded here.
        imageAccessor.setCallback(this);


        //画像読み込み
        String omiseappImageApiUrl = "";
        String omiseappImageId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
        int idNum = 0;

        // A null or empty id keeps idNum at 0, so nothing is requested; a non-numeric id makes
        // parseInt throw NumberFormatException.
        if (omiseappImageId != null && !omiseappImageId.equals("")) {
            idNum = Integer.parseInt(omiseappImageId);
        }
        // For id "30": the request string is "30" when use_image_v2023_api is "1", and "id=30"
        // otherwise; the bare id is the third argument in both cases.
        if (idNum > 0) {
            //画像読込
            if(activity.getString(R.string.use_image_v2023_api).equals("1")){
                omiseappImageApiUrl = omiseappImageId;
            }else{
                omiseappImageApiUrl = "id=" + omiseappImageId;
            }
            imageAccessor.loadImage(getActivity(), omiseappImageApiUrl, omiseappImageId);
        }

        // Added even if no image was requested, in which case it stays blank.
        nav.addView(navImage);

        // Only after the navigation bar is set up does the base form build.
        super.buildForm();

    }
    /**
     * Each activity call happens only when its fragment reference is non-null.
     */
    public void resetFragmentFlags(){

        if(activity.homeFragment != null) activity.setNavigationEnabled(false);
        if(activity.contentFragment != null)
            activity.setContentFragmentVisible(false);

    }
    /**
     * The numeric codes are interpreted by homeFragment; the left and right icons share state code
     * 5.
     */
    public void configureFragment(){

        //ナビゲーションバーの左右アイコン
        if(activity.homeFragment != null) {
            activity.homeFragment.setLeftIconState(5);
            activity.homeFragment.setLeftClickListener(1);

            activity.homeFragment.setRightIconState(5);
            activity.homeFragment.setRightClickListener(7);
        }

    }
    @Override
    public void onImageLoaded(Bitmap bitmap, String filePath) {
        // Scales the bitmap to fit a square of side 44% of getScale() without distortion; a null
        // bitmap is ignored.
        if (bitmap != null) {

            //大きさ(44%を端末の大きさに合わせる)
            int frameImageSize = (int)(0.44 * activity.getScale());

            float scaleX = (float) frameImageSize / bitmap.getWidth();
            // Example: getScale() 1000 gives a side of 440; a 220×220 bitmap gives 2.0 on both
            // axes, so it is enlarged to 440×440.
            float scaleY = (float) frameImageSize / bitmap.getHeight();
            //縦横比を変えずに小さい方の倍率に合わせる
            float scaleThumb = Math.min(scaleX,scaleY);

            //画像データも端末の大きさに合わせる
            Bitmap scaledBitmap = CommonMethod.scaleBitmap(
                    bitmap,scaleThumb*bitmap.getWidth()
                    ,scaleThumb*bitmap.getHeight());

            // ImageView に画像をセット
            navImage.setImageBitmap(scaledBitmap);
        }
    }

}
