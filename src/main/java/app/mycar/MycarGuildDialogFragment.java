/*
 * Shows a full-screen dialog with a transparent window: a translucent white panel, a popup image
 * and a close button on top of it. onCreate creates the Dialog, sets its window features and
 * flags, sets the content layout and then calls buildPopup. buildPopup finds views in that
 * content, loads bitmaps from the app image directory, scales them by the activity zoom, and sizes
 * everything from the activity's scale values. onCreateDialog returns the Dialog built in
 * onCreate, and the close button dismisses that same instance.
 */
package app.mycar;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class MycarGuildDialogFragment extends DialogFragment {

    // メンバ
    private Dialog dialog;
    /**
     * Taken from getActivity in onCreate; buildPopup reads its zoom and scale values throughout,
     * so it must be set first.
     */
    private RootActivityImpl activity;
    /**
     * Set in onCreate to the display width in pixels.
     */
    int screenWidth;
    Resources resources;

    // 固定のポップアップ部分
    FrameLayout dialogFrame;

    /**
     * Needs dialog to have its content view set, because every lookup below searches that content.
     */
    private void buildPopup(){

        // メイン部分
        dialogFrame = dialog.findViewById(R.id.mycar_dialog_fragment);

        // スクロールviewを取得
        ScrollView s = dialog.findViewById(R.id.scrollView1);
        FrameLayout tempLayout = s.findViewById(R.id.dialog_mycar_guild_frame);

        // 1dp を拡大率に合わせて px に換算
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // One dp in pixels, times zoom, divided by scaleFactor2, truncated; e.g. density 3.0, zoom
        // 1.5, scaleFactor2 2 gives 2.25, so 2 px, and a result under 1 becomes 0 margins.
        int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);

        // 背景
        Bitmap  bm = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "nav_bar_bg.png").getAbsolutePath());


        // 拡大縮小する場合
        if (activity.getZoomScale() != 1) {
            // Skipped when zoom is exactly 1, since scaling by 1 keeps the size; this bitmap is
            // only read for its height below.
            bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * activity.getZoomScale(), bm.getHeight() * activity.getZoomScale());
        }

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, // 横幅
                FrameLayout.LayoutParams.MATCH_PARENT // 縦幅
        );
        // The panel starts at the bar image height less 2% of the scale; e.g. height 120 and scale
        // 1080 give 120 - 21 = 99 px.
        flp.topMargin = bm.getHeight()- (int)(activity.getScale() * 0.02);

        dialogFrame.setLayoutParams(flp);

        // カラーコード16進数の場合の例
        String color16 = "#E5FFFFFF";
        // Alpha E5 is 229 of 255, so the white panel lets about a tenth of what lies behind show
        // through.
        int color = Color.parseColor(color16);
        dialogFrame.setBackgroundColor(color);

        // ポップアップを表示するフレーム
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, // 横幅
                FrameLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );
        // The popup frame sits 22% of the scale below the top, e.g. 237 px for a scale of 1080.
        layoutParams.topMargin = (int)(activity.getScale() * 0.22) ;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        tempLayout.setLayoutParams(layoutParams);


        FrameLayout frameLayout = new FrameLayout(getActivity());
        // Fixed size from the scale: 80% wide and 110% high, e.g. 864 by 1188 px for 1080.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int)(activity.getScale() *0.8),(int)(activity.getScale() * 1.1));

        frameLayoutParams.topMargin = padding * 3;
        frameLayoutParams.leftMargin  = padding * 4;
        frameLayoutParams.rightMargin  = padding * 4;
        frameLayout.setLayoutParams(frameLayoutParams);

        // 表示するファイル名をセット
        File imgLoginPopup = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/login_popup.png");
        Bitmap  bmLoginPopup = BitmapLoader.loadBitmap(imgLoginPopup.getAbsolutePath());

        // 拡大縮小する場合
        if (activity.getZoomScale() != 1) {
            bmLoginPopup = CommonMethod.scaleBitmap(bmLoginPopup, bmLoginPopup.getWidth() * activity.getZoomScale() , bmLoginPopup.getHeight() * activity.getZoomScale());
        }

        BitmapDrawable tempBitmapDrawable = new BitmapDrawable( getResources(),bmLoginPopup);

        frameLayout.setBackground(tempBitmapDrawable);
        // Added before the close button, so the button is drawn on top of the popup image.
        tempLayout.addView(frameLayout);

        // ☓ボタン
        File imgCloseButton = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "beacon/pop_close.png");
        Bitmap bitmapButton = BitmapLoader.loadBitmap(imgCloseButton.getAbsolutePath());

        // 拡大縮小する場合
        if (activity.getZoomScale() != 1) {
            bitmapButton = CommonMethod.scaleBitmap(bitmapButton, bitmapButton.getWidth() * activity.getZoomScale() , bitmapButton.getHeight() * activity.getZoomScale());
        }

        ImageView popClose = new ImageView(getActivity());
        FrameLayout.LayoutParams popCloseParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, // 横幅
                FrameLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );
        // END gravity with no margin places the button in the top end corner of the frame.
        popCloseParams.gravity = Gravity.END;
        popClose.setLayoutParams(popCloseParams);
        popClose.setImageBitmap(bitmapButton);
        popClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        tempLayout.addView(popClose);


    }

    public static MycarGuildDialogFragment newInstance() {
        return new MycarGuildDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity  = (RootActivityImpl) getActivity();
        resources = activity.getResources();

        // requestFeature must come before setContentView on the window, which is why content is
        // set only after these calls.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The dialog keeps the screen on and can show over the lock screen.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The transparent background leaves only the layout's own views visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_mycar_guild);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // ポップアップ作成
        buildPopup();
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment calls this after onCreate, so the returned dialog is already built.
        return dialog;
    }
}
