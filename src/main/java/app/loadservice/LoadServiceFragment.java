/*
 * Builds a white road-service screen in code, after a short delay. onCreateView inflates the
 * layout once, keeps it for later view recreation, and starts a background thread that runs this
 * fragment. run waits 400 ms and then posts to the main looper. There, buildLayout adds a banner
 * and a white frame holding a title, two messages, two tappable button images and a caution image,
 * each bitmap loaded from the app's image directory and scaled by the activity's zoom. The loading
 * dialog raised in onCreate is hidden when that posted work runs, and onResume sets the activity's
 * side icons, footer and back-button flag each time the fragment resumes.
 */
package app.loadservice;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * The fragment is its own Runnable, so it serves as the body of the thread started in
 * onCreateView; the image callback does nothing.
 */
public class LoadServiceFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {

    /**
     * Host activity, cast once in onCreate and used for scale, zoom, navigation and dialog
     * control.
     */
    RootActivityImpl activity;
    /**
     * Holds the retained root view: it is non-null from the first onCreateView until onDestroy,
     * and the posted build checks it before building.
     */
    RelativeLayout rootLayout;
    Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "LoadServiceCommonFragment";
        // The cast requires the host to be a RootActivityImpl; any other host throws
        // ClassCastException here.
        activity = (RootActivityImpl)this.getActivity();
        resources = getActivity().getResources();
        // The dialog stays up until the runnable posted from run hides it.
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is created again, the existing layout and its built children are returned,
        // so no second build thread starts.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            // A view can have only one parent, so it is detached before the framework attaches it
            // again; without this, addView would throw IllegalStateException.
            if (parent != null)
                parent.removeView(rootLayout);

            return rootLayout;
        }

        if (rootLayout == null) {
            // Inflated with a null parent, so the XML root's layout params are not resolved
            // against any container.
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_loadservice, null);
            rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));

            // This thread only waits and posts; all views are created later on the main thread.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy(){
        // Setting rootLayout to null makes the posted build skip its work if it arrives after
        // destruction.
        if(rootLayout !=null) {
            rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null) {
            // Runs on every resume, so the shared header and navigation match this screen after
            // returning from another one.
            activity.initScreen();

            // Records menu index 2 as current in the activity's shared state.
            activity.currentMenu = 2;
            if(activity.homeFragment != null) {
                // leftNavigation and rightNavigation are inherited. A value of zero or more
                // selects a configured side icon and action; a negative value falls back to fixed
                // state 0 on the left and state 2 on the right.
                if (leftNavigation >= 0){
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                }else{
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0){
                    activity.homeFragment.setSideIcon(rightNavigation
                            , 1);
                    activity.homeFragment.setSideClickAction(rightNavigation
                            , 1);
                }else{
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }

            //戻るボタンフラグのON

            if (activity.homeFragment != null) {
                // The footer and the back flag are set only when the home fragment exists.
                activity.addNavigationFooter("POINT,", null);
                activity.setBackButtonFlag(true);
            }


        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {

            // Waits 400 ms on the worker thread before posting the build, so the main thread is
            // not blocked during the delay.
            Thread.sleep(400);

            // Views must be created on the UI thread, so the build is posted to the main looper
            // rather than done here.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable() {
                public void run() {

                    // Skips building if onDestroy cleared rootLayout during the delay.
                    if (rootLayout != null) {
                        buildLayout();
                    }

                    // Hides the dialog whether or not the build ran.
                    activity.setLoadingDialog(false);
                    if (activity != null) {
                        if(activity.homeFragment != null){
                            activity.setNavigationVisible(true);
                        }
                    }
                }
            });

        }
        catch(Exception e) {
            // An interrupted sleep lands here, and in that case nothing is posted.
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }

    /**
     * Adds a banner to loadService_frame, then a white FrameLayout whose children all share one
     * frame and are placed only by top margins. The margins are fractions of activity.getScale().
     * The method requires rootLayout to contain scrollView1 holding loadService_frame.
     */
    private void buildLayout() {

        // Converts dp to pixels and applies zoom: density 2 with zoom 1.5 gives 3, so the title's
        // 28 margin becomes 84 px.
        float adjustScale = activity.getDensity() * activity.getZoomScale();
        FrameLayout.LayoutParams flp;

        //スクロールビューの取得
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);

        //コンテントの取得
        LinearLayout loadServiceLayout = scrollView.findViewById(R.id.loadService_frame);

        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loadServiceLayout.setLayoutParams(flp);

        //ロードサービス：帯画像の生成
        String path = (AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_bar.png");
        Bitmap bar_img = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        // Rescales only when zoom is not 1; for example, a 300×60 bitmap at zoom 1.5 is scaled to
        // 450×90.
        if(activity.getZoomScale() != 1) {
            //画像サイズ調整
            bar_img = CommonMethod.scaleBitmap(bar_img,bar_img.getWidth() * activity.getZoomScale(), bar_img.getHeight() * activity.getZoomScale());
        }
        ImageView bar_img_view = new ImageView(getActivity());
        bar_img_view.setImageBitmap(bar_img);

        // The banner view is int(activity.getScale()) wide and as tall as the bitmap, whatever the
        // bitmap's own width.
        flp = new FrameLayout.LayoutParams((int)activity.getScale(), bar_img.getHeight());

        bar_img_view.setLayoutParams(flp);
        loadServiceLayout.addView(bar_img_view);

        //ロードサービス：コンテンツフレームの生成
        FrameLayout contentFrame = new FrameLayout(getActivity());
        contentFrame.setBackgroundColor( Color.WHITE);

        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentFrame.setLayoutParams(flp);

        //ロードサービス：コンテンツタイトル
        TextView titleText = new TextView(getActivity());
        titleText.setText(R.string.title_load_service);
        titleText.setTextColor(Color.rgb(0x2f, 0x2f, 0x2f));
        // The single-argument setTextSize uses sp, multiplied here by zoom.
        titleText.setTextSize(16 * activity.getZoomScale());
        titleText.setTypeface(null, Typeface.BOLD);

        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = (int)(28 * adjustScale);

        titleText.setLayoutParams(flp);
        contentFrame.addView(titleText);

        //ロードサービス：モーダル文言１
        TextView messageText1 = new TextView(getActivity());
        messageText1.setText(R.string.mess_load_service_1);
        messageText1.setTextColor(Color.rgb(0x2f, 0x2f, 0x2f));
        messageText1.setTextSize(13 * activity.getZoomScale());

        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        // Vertical positions scale with activity.getScale(). With a scale of 1000 px, message 1
        // sits at 108 px, message 2 at 163, the upper button at 250, the lower button at 720 and
        // the caution image at 1190.
        flp.topMargin = (int) (activity.getScale() *0.108);

        messageText1.setLayoutParams(flp);
        contentFrame.addView(messageText1);

        //ロードサービス：モーダル文言２
        TextView messageText2 = new TextView(getActivity());
        messageText2.setText(R.string.mess_load_service_2);
        messageText2.setTextColor(Color.rgb(0x2f, 0x2f, 0x2f));
        // A fixed 15 dip, so zoom does not change this message's size.
        messageText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = (int)(activity.getScale() * 0.163);

        messageText2.setLayoutParams(flp);
        contentFrame.addView(messageText2);

        //ボタン上：画像の生成
        path = (AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_btn_up.png");
        Bitmap btn_up = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if(activity.getZoomScale() != 1) {
            //画像サイズ調整
            btn_up = CommonMethod.scaleBitmap(btn_up,btn_up.getWidth() * activity.getZoomScale(), btn_up.getHeight() * activity.getZoomScale());
        }
        ImageView btn_up_image = new ImageView(getActivity());
        btn_up_image.setImageBitmap( btn_up );

        flp = new FrameLayout.LayoutParams(btn_up.getWidth(), btn_up.getHeight());
        flp.topMargin = (int)(activity.getScale() * 0.250);
        flp.gravity = Gravity.CENTER_HORIZONTAL;;
        btn_up_image.setLayoutParams(flp);

        //ボタン上：タップ後動き
        btn_up_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons navigate to move_road_service_common with tag as the origin. They
                // differ only in the TITLE string put in the bundle.
                Bundle b = new Bundle();
                b.putString("TITLE", "事故");
                activity.navigateTo(tag, "move_road_service_common", b);
            }
        });
        contentFrame.addView(btn_up_image);

        //ボタン下：画像の生成
        path = (AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_btn_under.png");
        Bitmap btn_under = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if(activity.getZoomScale() != 1) {
            //画像サイズ調整
            btn_under = CommonMethod.scaleBitmap(btn_under,btn_under.getWidth() * activity.getZoomScale(), btn_under.getHeight() * activity.getZoomScale());
        }
        ImageView btn_under_image = new ImageView(getActivity());
        btn_under_image.setImageBitmap(btn_under);

        flp = new FrameLayout.LayoutParams(btn_under.getWidth(), btn_under.getHeight());
        flp.topMargin = (int)(activity.getScale() * 0.72);
        flp.gravity = Gravity.CENTER_HORIZONTAL;;
        btn_under_image.setLayoutParams(flp);

        //ボタン下：タップ後動き
        btn_under_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("TITLE", "故障");
                activity.navigateTo(tag, "move_road_service_common", b);
            }
        });
        contentFrame.addView(btn_under_image);

        //問い合わせ時の注意画像の生成
        path = (AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input_caution.png");
        Bitmap caution_img = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if(activity.getZoomScale() != 1) {
            //画像サイズ調整
            caution_img = CommonMethod.scaleBitmap(caution_img,caution_img.getWidth() * activity.getZoomScale(), caution_img.getHeight() * activity.getZoomScale());
        }
        ImageView caution_img_view = new ImageView(getActivity());
        caution_img_view.setImageBitmap(caution_img);

        flp = new FrameLayout.LayoutParams(caution_img.getWidth(), caution_img.getHeight());
        flp.gravity = Gravity.CENTER_HORIZONTAL;
        flp.topMargin = (int)(activity.getScale() * 1.19);
        // The bottom margin is counted when the wrap-content frame measures its children, so it
        // leaves space below the caution image.
        flp.bottomMargin= (int)(activity.getScale() * 0.250);
        caution_img_view.setLayoutParams(flp);

        contentFrame.addView(caution_img_view);
        // The frame is added after the banner, so it follows the banner in loadService_frame.
        loadServiceLayout.addView(contentFrame);
    }

    /**
     * Required by PalletImageLoader.ImageCallback; the images here load synchronously through
     * BitmapLoader, so this is left empty.
     */
    @Override
    public void onImageLoaded(Bitmap b, String url) {
    }
}
