/*
 * Shows a dialog with a code image and a close button, both built from image files in the app's
 * image directory. onCreate builds the Dialog itself with no title and a transparent background,
 * sets its content and calls setupViews; onCreateDialog returns that same instance.
 * onActivityCreated later sizes the dialog's window from the activity's scale values. Both images
 * are scaled by the zoom scale when it is not 1, and both top margins include the home fragment's
 * bar height.
 */
package app.ctc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class MypageDialogFragment extends DialogFragment {
    private Dialog dialog;
    private RootActivityImpl activity;
    private FrameLayout detailFrame;
    private ImageView codeImage;
    Button closeButton;
    Resources resources;
    private String dialogTag = "CTCMypageDialog";

    /**
     * Needs dialog and activity already set and the content view installed, which onCreate does
     * before calling it, so that findViewById can find the frame.
     */
    public void setupViews() {
        activity.getScale();
        float scale = activity.getZoomScale();
        detailFrame = dialog.findViewById(R.id.ctc_detail_dialog_frame);

        // 参加証
        String params = "coopdeli/login_popup_code.png";
        String localStr =
                AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() +
                        params;

        Bitmap bk = BitmapLoader.loadBitmap(new File(localStr).getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            bk = CommonMethod.scaleBitmap(bk, bk.getWidth() * activity.getZoomScale(), bk.getHeight() * activity.getZoomScale());
        }
        BitmapDrawable bg = new BitmapDrawable(getResources(), bk);
        codeImage = new ImageView(getActivity());
        codeImage.setBackground(bg);
        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                bk.getWidth(),
                bk.getHeight());
        // Places the code image 49 dp plus the bar height below the frame's top.
        params2.topMargin = offset + activity.homeFragment.getBarHeight();
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        codeImage.setLayoutParams(params2);
        detailFrame.addView(codeImage);


        // 閉じるボタン
        String tmp =
                AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() +
                        "coopdeli/mypage_popup_btn_close.png";

        Bitmap closeBitmap = BitmapLoader.loadBitmap(new File(tmp).getAbsolutePath());

        if (activity.getZoomScale() != 1.0F) {
            closeBitmap = CommonMethod.scaleBitmap(closeBitmap, closeBitmap.getWidth() * activity.getZoomScale(),
                    closeBitmap.getHeight() * activity.getZoomScale());
        }
        BitmapDrawable cbkDrawable2 = new BitmapDrawable(getResources(), closeBitmap);

        closeButton = new Button(getActivity());
        closeButton.setBackground(cbkDrawable2);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, getActivity().getResources().getDisplayMetrics());
        int xoffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams cbkParams2 = new FrameLayout.LayoutParams(
                closeBitmap.getWidth(),
                closeBitmap.getHeight());
        cbkParams2.gravity = Gravity.CENTER_HORIZONTAL;
        cbkParams2.topMargin = offset + activity.homeFragment.getBarHeight();
        // With CENTER_HORIZONTAL, leftMargin moves the button right of center. Shifting by half
        // the width difference lines its right edge up with the code image's right edge, and
        // xoffset pushes it 8 dp further, e.g. widths 400 and 60 at density 2 give 170 + 16 = 186
        // px.
        cbkParams2.leftMargin = (bk.getWidth() - closeBitmap.getWidth()) / 2 + xoffset;
        closeButton.setLayoutParams(cbkParams2);
        detailFrame.addView(closeButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The activity's scale becomes the window width and its scale factor the height, each
        // truncated to int.
        int windowWidth = (int) (activity.getScale());
        params.width = windowWidth;
        int windowHeight = (int) (activity.getScaleFactor());
        params.height = windowHeight;
        dialog.getWindow().setAttributes(params);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, so the window is set up before the
        // layout is installed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_ctc_detail_dialog);
        setupViews();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog built in onCreate, so the views added by setupViews are the ones
        // shown.
        return dialog;
    }
}
