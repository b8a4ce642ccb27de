/*
 * Extends RoadServiceMapFragment with a navigation bar whose background comes from a stored image
 * file and whose centre shows a header image loaded by id. buildLayout sets the background, adds a
 * centred ImageView and starts the image request before letting the base class build the rest. The
 * loader then calls onImageLoaded, which fits the bitmap into a square and puts it in that
 * ImageView. On each resume, navigation and the content fragment on the host activity are switched
 * off, and the home fragment's left and right icons are set. onCreateView prepares the activity's
 * storage paths for the current container id before the base view is created.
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

import app.roadservice.RoadServiceMapFragment;
import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

//既存のフラグメントに画像表示機能を追加したもの
public class NavBarDetailFragment extends RoadServiceMapFragment
        implements PalletImageLoader.ImageCallback {

    /**
     * Created in buildLayout with this fragment as its callback; it is null until then.
     */
    protected PalletImageLoader imageAccessor;
    /**
     * Built in buildLayout and filled by onImageLoaded, so the callback relies on buildLayout
     * having run first.
     */
    protected ImageView navImage;
    @Override
    public void onImageLoaded(Bitmap bitmap, String filePath) {
        if (bitmap != null) {

            //大きさ(44%を端末の大きさに合わせる)
            int frameImageSize = (int)(0.44 * activity.getScale());

            float scaleX = (float) frameImageSize / bitmap.getWidth();
            // Example: getScale() 1000 gives a side of 440; an 880×440 bitmap gives scaleX 0.5 and
            // scaleY 1.0, so the factor is 0.5 and the result is 440×220.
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
    @Override
    public void onResume() {
        super.onResume();



        //ナビゲーションバーの表示制御
        resetFragmentFlags();
        // Runs after super.onResume and resetFragmentFlags, so these icon settings are the last
        // ones applied in this call.
        configureFragment();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDetach() {
        super.onDetach();

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //付加領域ID
        String addContainerId = AppCommonData.getInstance().getContainerAppId();
        // The container id and its storage path from AppSettings are given to the activity before
        // super.onCreateView builds the view.
        activity.initStoragePaths(addContainerId,
                AppSettings.getInstance(getContext()).getStoragePath(addContainerId));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void buildLayout(){


        // The base fragment's rootView must contain frameNavigation; both the background and the
        // header image are placed in it.
        FrameLayout nav = rootView.findViewById(R.id.frameNavigation);
        //背景の設定
        File menuBarFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() +  "omiseapp/nav_bar_bg.png");
        Bitmap menuBarBitmap = BitmapLoader.loadBitmap(menuBarFile.getAbsolutePath());

        //画面の解像度に合わせて倍率をかける
        Bitmap menuBarBitmapForm = menuBarBitmap;
        // Rescales only when getZoomScale() is not 1; for example, 1.5 turns a 400×60 image into
        // 600×90.
        if(activity.getZoomScale() != 1){
            menuBarBitmapForm = CommonMethod.scaleBitmap(
                    menuBarBitmap
                    , activity.getZoomScale() * menuBarBitmap.getWidth()
                    , activity.getZoomScale() * menuBarBitmap.getHeight());
        }

        nav.setBackground(new BitmapDrawable(getResources(),menuBarBitmapForm));

        // ImageView の初期化

        navImage = new ImageView(getActivity());

        // CENTER_INSIDE shrinks a larger bitmap to fit these bounds but never enlarges a smaller
        // one.
        navImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Example: getScale() 1000 with scaleFactor2 1.0 gives a 550×100 view; the int casts drop
        // any fraction.
        int imageWidth = (int)(0.55 * activity.getScale() * activity.scaleFactor2);
        int imageHeight = (int)(0.10 * activity.getScale() * activity.scaleFactor2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        // FrameLayout の中央にImageViewを配置するための設定
        params.gravity = Gravity.CENTER;

        navImage.setLayoutParams(params);

        imageAccessor = new PalletImageLoader(getActivity());
        // Loaded images come back through onImageLoaded on this fragment.
        imageAccessor.setCallback(this);


        //画像読み込み
        String omiseappImageApiUrl = "";
        String omiseappImageId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
        int idNum = 0;

        // A null or empty id keeps idNum at 0, so no request is made; a non-numeric id makes
        // parseInt throw NumberFormatException.
        if (omiseappImageId != null && !omiseappImageId.equals("")) {
            idNum = Integer.parseInt(omiseappImageId);
        }
        // For id "12": when the use_image_v2023_api string is "1" the request string is "12",
        // otherwise it is "id=12"; the raw id is also passed as the third argument.
        if (idNum > 0) {
            //画像読込
            if(activity.getString(R.string.use_image_v2023_api).equals("1")){
                omiseappImageApiUrl= omiseappImageId;
            }else{
                omiseappImageApiUrl = "id=" + omiseappImageId;
            }
            imageAccessor.loadImage(getActivity(), omiseappImageApiUrl, omiseappImageId);
        }

        // Added even when no request was made, in which case it stays empty.
        nav.addView(navImage);

        // The base class builds its own layout only after the navigation bar is set up.
        super.buildLayout();

    }
    /**
     * Each step runs only if the matching fragment reference on the activity is non-null.
     */
    public void resetFragmentFlags(){

        if(activity.homeFragment != null) activity.setNavigationEnabled(false);
        if(activity.contentFragment != null) activity.setContentFragmentVisible(false);

    }
    /**
     * The numeric codes are interpreted by homeFragment; both sides get the same icon state code,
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
}
