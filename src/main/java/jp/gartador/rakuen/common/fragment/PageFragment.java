/*
 * Shows one page image read from the file path in the "filename" argument and scaled by the
 * activity's zoom scale. It implements FragmentCallback with handlers that do nothing, so it can
 * be given as a callback without reacting.
 */
package jp.gartador.rakuen.common.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.HashMap;

import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;
import navigation.NavigationButton;

@SuppressLint("NewApi")
public class PageFragment extends Fragment implements AbstractCommonFragment.FragmentCallback {
    private View rootView;
    RootActivityImpl rootActivity;
    public ImageView pageImage;
    String tag = "CustomPageFragment";
    public HashMap pageCache = new HashMap();
    String filename;

    private void loadPageImage() {
        // Any exception, such as one from a missing file or view, leaves the page blank without
        // reporting an error.
        try {
            pageImage = rootView.findViewById(R.id.page_image);
            Bitmap bmContent = BitmapLoader.loadBitmap(new File(filename).getAbsolutePath());
            // At zoom 1.0 the bitmap is used as loaded; otherwise each side is multiplied by the
            // zoom scale, so 400×300 at 2 becomes 800×600.
            if(rootActivity.getZoomScale() != 1.0f) bmContent = CommonMethod.scaleBitmap(bmContent, bmContent.getWidth() * rootActivity.getZoomScale(), bmContent.getHeight() * rootActivity.getZoomScale());
            pageImage.setImageBitmap(bmContent);
            // WRAP_CONTENT sizes the view to the scaled bitmap rather than stretching it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            pageImage.setLayoutParams(params);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_page, container, false);

        rootActivity = (RootActivityImpl) getActivity();
        // The arguments must hold a "filename" entry before the view is created; it is stored in
        // the field that loadPageImage reads.
        String filename = getArguments().getString("filename");
        this.filename = filename;

        // Runs after rootActivity and filename are set, because loadPageImage reads both.
        loadPageImage();

        return rootView;
    }

    @Override
    public void navigateTo(String tag, String action, Object params) {
        // no-op handler from the callback interface
    }

    @Override
    public void handleMove(String key, NavigationButton button) {
        // no-op handler from the callback interface
    }

    @Override
    public void notify(String tag, String action, Object params) {
    }
}
