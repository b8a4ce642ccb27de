/*
 * Shows a full-screen, title-less popup over the host activity. onCreate builds a Dialog, sets its
 * window flags and layout, and then calls buildContent. buildContent adds a translucent overlay
 * and a centered frame that holds a background image and a close button, both loaded from the
 * app's image directory and scaled by the activity's zoom factor. onCreateDialog returns that
 * prebuilt dialog, so onCreate must have run before it, which the DialogFragment lifecycle
 * ensures. Tapping the close image dismisses the dialog.
 */
package app.history;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class LoginPopupFragment extends DialogFragment {

    /**
     * Built once in onCreate and returned by onCreateDialog; buildContent and the close listener
     * also reach the dialog through this field.
     */
    private Dialog dialog;

    /**
     * The host activity, cast to RootActivityImpl; it supplies the scale and zoom values and the
     * application context used to read settings.
     */
    private RootActivityImpl activity;

    Resources resources;

    public LoginPopupFragment() {}

    public static LoginPopupFragment newInstance() {
        return new LoginPopupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // requestFeature must come before setContentView further down, otherwise the window
        // throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Lets the popup appear over the lock screen, dismiss the keyguard, turn the screen on and
        // keep it on while it is shown.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The window background is transparent, so only the overlay and the image drawn by
        // buildContent are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_login_hakuju);

        buildContent();
    }

    /**
     * Adds views into layout_dialog_frame inside scrollView1 of the dialog's layout, so
     * setContentView must already have run.
     */
    private void buildContent() {

        ScrollView scrollView1 = dialog.findViewById(R.id.scrollView1);

        FrameLayout dialogFrame = scrollView1.findViewById(R.id.layout_dialog_frame);

        // Overlay
        RelativeLayout layOverlay = new RelativeLayout(getActivity());
        // The overlay's width and height come from the activity's scale values, cast to whole
        // pixels.
        RelativeLayout.LayoutParams paramsOverlay = new RelativeLayout.LayoutParams((int) activity.getScale(), (int) activity.getScaleFactor());
        layOverlay.setLayoutParams(paramsOverlay);
        // 255 * 0.8 truncates to 204, so the overlay is about 80% opaque.
        layOverlay.setBackgroundColor(Color.argb((int)(255 * 0.8), 209, 220, 226));
        dialogFrame.addView(layOverlay);

        // Dialog background
        FrameLayout frame = new FrameLayout(getActivity());

        // Load image from storage
        Bitmap popupBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/login_popup_id.png").getAbsolutePath());

        Bitmap popupBitmap_s;
        // At zoom 1.0 the loaded bitmap is used as is; any other factor scales both sides, e.g. a
        // 600x400 image at zoom 1.5 becomes 900x600.
        if (activity.getZoomScale() != 1.0f) {
            popupBitmap_s = CommonMethod.scaleBitmap(popupBitmap, popupBitmap.getWidth() * activity.getZoomScale(), popupBitmap.getHeight() * activity.getZoomScale());
        } else {
            popupBitmap_s = popupBitmap;
        }

        // The frame is sized exactly to the scaled image, so the close button's top-right gravity
        // puts it on the image's corner.
        FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(popupBitmap_s.getWidth(), popupBitmap_s.getHeight());
        paramsFrame.gravity = Gravity.CENTER;
        frame.setLayoutParams(paramsFrame);

        ImageView bgImage = new ImageView(getActivity());
        FrameLayout.LayoutParams parambgImage = new FrameLayout.LayoutParams(popupBitmap_s.getWidth(), popupBitmap_s.getHeight());
        parambgImage.gravity = Gravity.CENTER;
        bgImage.setLayoutParams(parambgImage);
        bgImage.setImageBitmap(popupBitmap_s);
        frame.addView(bgImage);

        // Close button
        Bitmap closeBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/login_btn_close.png").getAbsolutePath());

        Bitmap closeBitmap_s;
        if (activity.getZoomScale() != 1.0f) {
            closeBitmap_s = CommonMethod.scaleBitmap(closeBitmap, closeBitmap.getWidth() * activity.getZoomScale(), closeBitmap.getHeight() * activity.getZoomScale());
        } else {
            closeBitmap_s = closeBitmap;
        }

        ImageView closeImage = new ImageView(getActivity());
        ViewGroup.MarginLayoutParams paramsCloseImage = new ViewGroup.MarginLayoutParams(closeBitmap_s.getWidth(), closeBitmap_s.getHeight());
        // Wrapping the MarginLayoutParams keeps the close image's width and height and adds the
        // gravity field that FrameLayout uses.
        FrameLayout.LayoutParams paramsCloseImageframe = new FrameLayout.LayoutParams(paramsCloseImage);
        paramsCloseImageframe.gravity = Gravity.TOP | Gravity.RIGHT;
        closeImage.setLayoutParams(paramsCloseImageframe);
        closeImage.setImageBitmap(closeBitmap_s);
        frame.addView(closeImage);

        // Close Button Listener
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialogFrame.addView(frame);
    }

    /**
     * Hands back the dialog built in onCreate instead of creating a new one.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
