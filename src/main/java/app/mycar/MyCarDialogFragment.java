/*
 * Shows a full-screen confirmation popup over the car pager, with no, yes and close buttons for
 * the car named in the fragment's arguments. onCreate creates the dialog, sets its layout, reads
 * the arguments and calls buildLayout, and onCreateDialog only returns that prepared dialog. Yes
 * navigates to MYCAR_UPDATE_LIST with the car's position and id. Every exit (no, yes, close and
 * cancel) sets clickLocked back to false on activity.mycarDataFragment's pager adapter, so that
 * fragment and its adapter must exist while the dialog is shown.
 */
package app.mycar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class MyCarDialogFragment extends DialogFragment {
    private Dialog dialog;
    private RootActivityImpl activity;
    Resources resources;
    int position;
    String carId;
    int screenWidth;

    FrameLayout dialogFrame;

    /**
     * Needs dialog and activity to be set and the content view inflated, which onCreate does
     * before calling this.
     */
    private void buildLayout() {

        dialogFrame = dialog.findViewById(R.id.mycar_fragment_dialog);

        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout contentFrame = scrollView.findViewById(R.id.dialog_mycar_frame);

        // 1dp
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());

        // One dp scaled by zoom over the base scale, truncated to int. For example, density 3,
        // zoom 1.5 and baseScale 1.0 give 4.5, which becomes 4, so the popup margins come out as
        // top 12 and left and right 16.
        int grham = (int) (px * activity.getZoomScale() / activity.baseScale);
        //ナビゲーションの高さ取得
        File bannerFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "nav_bar_bg.png");
        Bitmap bitmapNavi = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmapNavi = CommonMethod.scaleBitmap(bitmapNavi, bitmapNavi.getWidth() * activity.getZoomScale(), bitmapNavi.getHeight() * activity.getZoomScale());
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The backdrop starts just below the navigation bar: its top margin is the scaled nav bar
        // image height minus 0.02 of the scale. A 150 px bar with a scale of 1000 gives 130.
        layoutParams.topMargin = bitmapNavi.getHeight() - (int) (0.02 * activity.getScale());
        dialogFrame.setLayoutParams(layoutParams);
        // An alpha of 229 out of 255 leaves the white backdrop slightly see-through over the
        // pager.
        dialogFrame.setBackgroundColor(Color.argb(229, 255, 255, 255));

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (0.45 * activity.getScale());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        contentFrame.setLayoutParams(layoutParams);

        FrameLayout popup = new FrameLayout(getActivity());

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = grham * 3;
        layoutParams.leftMargin = grham * 4;
        layoutParams.rightMargin = grham * 4;
        popup.setLayoutParams(layoutParams);

        // ポップアップ
        bannerFile = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/mycardate_popup.png");
        Bitmap bitmapPopup = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmapPopup = CommonMethod.scaleBitmap(bitmapPopup, bitmapPopup.getWidth() * activity.getZoomScale(), bitmapPopup.getHeight() * activity.getZoomScale());
        }

        // With WRAP_CONTENT, the popup is at least as large as this background image, and the
        // buttons are placed inside it.
        popup.setBackground(new BitmapDrawable(getResources(), bitmapPopup));

        // 「いいえ」ボタン
        bannerFile = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/mycardate_button_no.png");
        Bitmap bitmapButtonCancel = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmapButtonCancel = CommonMethod.scaleBitmap(bitmapButtonCancel, bitmapButtonCancel.getWidth() * activity.getZoomScale(), bitmapButtonCancel.getHeight() * activity.getZoomScale());
        }
        ImageView imageButtonCancel = new ImageView(getActivity());
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // No sits at the left and yes at the right, both 0.30 of the scale down and 0.06 in from
        // their side.
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.topMargin = (int) (0.30 * activity.getScale());
        layoutParams.leftMargin = (int) (0.06 * activity.getScale());
        imageButtonCancel.setLayoutParams(layoutParams);
        imageButtonCancel.setImageBitmap(bitmapButtonCancel);
        imageButtonCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //クリック可能に
                activity.mycarDataFragment.pagerAdapter.clickLocked = false;
            }
        });
        popup.addView(imageButtonCancel);

        // 「はい」ボタン
        bannerFile = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/mycardate_button_yes.png");
        Bitmap bitmapButtonDelete = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bitmapButtonDelete = CommonMethod.scaleBitmap(bitmapButtonDelete, bitmapButtonDelete.getWidth() * activity.getZoomScale(), bitmapButtonDelete.getHeight() * activity.getZoomScale());
        }
        ImageView imageButtonDelete = new ImageView(getActivity());
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.topMargin = (int) (0.30 * activity.getScale());
        layoutParams.rightMargin = (int) (0.06 * activity.getScale());
        imageButtonDelete.setLayoutParams(layoutParams);
        imageButtonDelete.setImageBitmap(bitmapButtonDelete);
        imageButtonDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the position and car_id so the navigation target knows which car entry to
                // act on. The navigation runs before the dialog is dismissed.
                Bundle args = new Bundle();
                args.putInt("position", position);
                args.putString("car_id", carId);
                activity.navigateTo("", "MYCAR_UPDATE_LIST", args);

                dialog.dismiss();

                //クリック可能に
                activity.mycarDataFragment.pagerAdapter.clickLocked = false;
            }
        });
        popup.addView(imageButtonDelete);

        // The close button is added after the popup, so the FrameLayout draws it on top, at the
        // content frame's top-end corner.
        contentFrame.addView(popup);

        ImageView closeImageView;
        // ポップアップ閉じる
        bannerFile = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "beacon/pop_close.png");
        Bitmap closeBitmap = BitmapLoader.loadBitmap(bannerFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            closeBitmap = CommonMethod.scaleBitmap(closeBitmap, closeBitmap.getWidth() * activity.getZoomScale(), closeBitmap.getHeight() * activity.getZoomScale());
        }

        // ImageButton
        closeImageView = new ImageView(getActivity());
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END;
        closeImageView.setLayoutParams(layoutParams);
        closeImageView.setImageBitmap(closeBitmap);
        closeImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //クリック可能に
                activity.mycarDataFragment.pagerAdapter.clickLocked = false;
            }
        });
        contentFrame.addView(closeImageView);

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        contentFrame.startAnimation(anim);

    }


    public MyCarDialogFragment() {
    }

    /**
     * Sets no arguments, so the caller must call setArguments with "car_id" and "position" before
     * showing. onCreate reads the bundle directly, and a null bundle would throw.
     */
    public static MyCarDialogFragment newInstance() {
        MyCarDialogFragment f = new MyCarDialogFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = ((RootActivityImpl) getActivity());

        resources = getActivity().getResources();

        // The dialog is built here so that onCreateDialog can return it. The fullscreen theme and
        // window flags keep the screen on and let the dialog show over the lock screen. The
        // transparent window background leaves only the layout's own colours visible.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //タイトル
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);//画面全体にレイアウト
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); // スクリーンを付けたままロック解除
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//背景を透明に
        dialog.setContentView(R.layout.dialog_mycar);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        Bundle args = getArguments();
        carId = args.getString("car_id");
        // A missing "position" key yields 0, Bundle's default for getInt.
        position = args.getInt("position");
        buildLayout();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    /**
     * Cancelling, as with the back key, unlocks the pager's clicks the same way the buttons do.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        //クリック可能に
        activity.mycarDataFragment.pagerAdapter.clickLocked = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
