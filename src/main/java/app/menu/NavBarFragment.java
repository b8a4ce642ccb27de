/*
 * Extends MemberLoginFragment with a navigation bar: a background read from a stored image file,
 * plus a centred header image fetched by id. buildLoginView prepares the bar and starts the image
 * request, then hands over to the base login view. onImageLoaded fits the returned bitmap into a
 * square and shows it in the ImageView created there. On each resume, the host activity's
 * navigation is disabled, its content fragment is hidden, and the home fragment's side icons are
 * set. Before the base view is created, onCreateView passes the current container id and its
 * storage path to rootActivity.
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

import app.roadservice.MemberLoginFragment;
import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

public class NavBarFragment extends MemberLoginFragment {

    /**
     * Set up in buildLoginView with this fragment registered as the callback; it is null before
     * then.
     */
    protected PalletImageLoader imageAccessor;
    /**
     * Created in buildLoginView; onImageLoaded writes into it, so it needs buildLoginView to have
     * run first.
     */
    protected ImageView navImage;

    @Override
    public void onResume() {
        super.onResume();

        //ナビゲーションバーの表示制御
        resetFragmentFlags();
        // Follows super.onResume and resetFragmentFlags, so the icons set here are the final ones
        // for this resume.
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
        // The storage path for the container id is looked up in AppSettings and handed to
        // rootActivity ahead of super.onCreateView.
        rootActivity.initStoragePaths(addContainerId,
                AppSettings.getInstance(getContext()).getStoragePath(addContainerId));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void buildLoginView(){


        // frameNavigation is looked up in the base fragment's rootView and holds both the
        // background and the header image.
        FrameLayout nav = rootView.findViewById(R.id.frameNavigation);
        //背景の設定
        File menuBarFile = new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() +  "omiseapp/nav_bar_bg.png");
        Bitmap menuBarBitmap = BitmapLoader.loadBitmap(menuBarFile.getAbsolutePath());

        //画面の解像度に合わせて倍率をかける
        Bitmap menuBarBitmapForm = menuBarBitmap;
        // The background is rescaled only when getZoomScale() differs from 1; at 2.0, a 300×50
        // image becomes 600×100.
        if(rootActivity.getZoomScale() != 1){
            menuBarBitmapForm = CommonMethod.scaleBitmap(
                    menuBarBitmap
                    , rootActivity.getZoomScale() * menuBarBitmap.getWidth()
                    , rootActivity.getZoomScale() * menuBarBitmap.getHeight());
        }

        nav.setBackground(new BitmapDrawable(getResources(),menuBarBitmapForm));

        // ImageView の初期化

        navImage = new ImageView(getActivity());

        navImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Example: getScale() 800 with scaleFactor2 1.0 gives 440×80; the casts truncate toward
        // zero.
        int imageWidth = (int)(0.55 * rootActivity.getScale() * rootActivity.scaleFactor2);
        int imageHeight = (int)(0.10 * rootActivity.getScale() * rootActivity.scaleFactor2);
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

        // A null or empty id leaves idNum at 0 and skips the request; text that is not a number
        // makes parseInt throw NumberFormatException.
        if (omiseappImageId != null && !omiseappImageId.equals("")) {
            idNum = Integer.parseInt(omiseappImageId);
        }
        // For id "5": the request string is "5" when use_image_v2023_api is "1", otherwise "id=5";
        // the id itself is also passed as the last argument.
        if (idNum > 0) {
            //画像読込
            if(rootActivity.getString(R.string.use_image_v2023_api).equals("1")){
                omiseappImageApiUrl = omiseappImageId;
            }else{
                omiseappImageApiUrl = "id=" + omiseappImageId;
            }
            imageAccessor.loadImage(getActivity(), omiseappImageApiUrl, omiseappImageId);
        }

        // The ImageView joins the bar whether or not an image was requested.
        nav.addView(navImage);

        // The base login view is built only after the navigation bar is in place.
        super.buildLoginView();

    }
    /**
     * Each call is guarded by a null check on the matching fragment field of rootActivity.
     */
    public void resetFragmentFlags(){

        if(rootActivity.homeFragment != null) rootActivity.setNavigationEnabled(false);
        if(rootActivity.contentFragment != null) rootActivity.setContentFragmentVisible(false);

    }
    /**
     * The numeric state and listener codes are interpreted by homeFragment; both icons receive
     * state 5.
     */
    public void configureFragment(){

        //ナビゲーションバーの左右アイコン
        if(rootActivity.homeFragment != null) {
            rootActivity.homeFragment.setLeftIconState(5);
            rootActivity.homeFragment.setLeftClickListener(1);

            rootActivity.homeFragment.setRightIconState(5);
            rootActivity.homeFragment.setRightClickListener(7);
        }

    }
    @Override
    public void onImageLoaded(Bitmap bitmap, String filePath) {
        // Fits the bitmap into a square of side 44% of getScale(), keeping its proportions; a null
        // bitmap changes nothing.
        if (bitmap != null) {

            //大きさ(44%を端末の大きさに合わせる)
            int frameImageSize = (int)(0.44 * rootActivity.getScale());

            float scaleX = (float) frameImageSize / bitmap.getWidth();
            // Example: getScale() 500 gives a side of 220; a 110×440 bitmap gives scaleX 2.0 and
            // scaleY 0.5, so the factor is 0.5 and the result is 55×220.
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
