/*
 * Shows a picture full-screen in a dialog above the bottom navigation bar; a tap closes it and a
 * long press saves the picture. onCreate builds and sizes the Dialog window, and onCreateDialog
 * fills it with a zoomable image on a dimmed backdrop and returns that same dialog. setDrawable
 * must supply the picture before the fragment is shown. Both the picture and the nav bar
 * background are scaled by the activity's zoom scale through scaleBitmap.
 */
package jp.gartador.rakuen.common.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;
import navigation.ZoomImageView;

public class ImageDialogFragment extends DialogFragment {
    private Drawable drawable;
    private RootActivityImpl rootActivity;
    public ZoomImageView imageView;
    /**
     * Built in onCreate and returned from onCreateDialog, so it already exists when the framework
     * asks for a dialog.
     */
    Dialog dialog;
    Resources resources;

    /**
     * Returns the bitmap unchanged at zoom 1.0; otherwise both sides are multiplied by the zoom
     * scale, so 200×100 at 1.5 becomes 300×150.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        if(rootActivity.getZoomScale() != 1.0f) bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * rootActivity.getZoomScale(), bm.getHeight() * rootActivity.getZoomScale());
        return bm;
    }

    public void setDrawable(Object value) {
        this.drawable = (Drawable) value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // A full-screen, no-title theme; the window settings below are applied before any content
        // is set.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        // NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, such as
        // the bottom area the dialog leaves uncovered.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // These flags let the dialog appear over the lock screen and keep the screen on while it
        // is open.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // nav_bar_bg.png is loaded from the app's image directory only so its height can be
        // measured after zoom scaling.
        Bitmap bmNavBarBackground = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()+"nav_bar_bg.png").getAbsolutePath());

        bmNavBarBackground = scaleBitmap(bmNavBarBackground);

        // ナビゲーションバーの高さを除いた領域に下寄せで表示する
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The result is truncated to int; for example, a getScaleFactor() of 1920 and a scaled bar
        // height of 120 give a window 1800 px tall.
        params.height = (int)(rootActivity.getScaleFactor() - bmNavBarBackground.getHeight());
        params.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Inflate the Layout
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_image_dialog, null);

        // The root of the layout must be a FrameLayout, because it is cast directly and holds the
        // image view.
        FrameLayout iv_top = (FrameLayout) view;

        iv_top.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Alpha 80 out of 255 gives a translucent black backdrop, and tapping it closes the
        // dialog.
        iv_top.setBackgroundColor(Color.argb(80, 0,0,0));

        // setDrawable must be given a BitmapDrawable before the dialog is created, or this cast
        // fails. A dialog re-created by the system has none (the picture is not kept in the saved
        // state), so it closes.
        if (drawable == null) {
            dismiss();
            return dialog;
        }
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap bitmapImage = bd.getBitmap();
        bitmapImage = scaleBitmap(bitmapImage);
        imageView = new ZoomImageView(getActivity());
        imageView.setImageBitmap(bitmapImage);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        imageView.zoomEnabled = true;

        FrameLayout.LayoutParams mld = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mld.gravity = Gravity.CENTER;
        imageView.setLayoutParams(mld);

        // The image is attached only when the root is visible; removeAllViews first clears any
        // children that came from the layout file.
        if(iv_top.getVisibility()==View.VISIBLE){
            iv_top.removeAllViews();
            iv_top.addView(imageView);
            iv_top.setVisibility(View.VISIBLE);
            iv_top.bringToFront();
        }

        // 長押しで表示中の画像を渡す
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press hands the bitmap currently shown to imageSaver.saveToGallery.
                if(imageView.getDrawable() != null) {
                    RootActivityImpl rootActivity = (RootActivityImpl) getActivity();
                    rootActivity.imageSaver.saveToGallery(((BitmapDrawable) imageView.getDrawable()).getBitmap());
                }
                return true;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タップするとImageDialogを閉じる
                dismiss();
            }
        });

        // The content is set on the dialog built in onCreate, so the window flags and size from
        // there still apply.
        dialog.setContentView(iv_top);

        return dialog;
    }
}
