/*
 * Shows a registration-complete screen with a title, three notes, the stored member id in a
 * bordered box, and a login button that goes to "move_login_hakuju". onCreate stores the activity
 * and resources and turns the loading dialog on. onCreateView either detaches and reuses the kept
 * rootView or inflates a new one and starts this object on a thread. Its run waits 400 ms, then
 * posts addRegisterCompleteViews to the main looper and turns the loading dialog off. onResume
 * either hides the navigation or sets the home buttons and an empty footer, depending on
 * activity.navigationHidden.
 */
package app.history;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class RegisterCompleteHakujuFragment extends AbstractCommonFragment implements Runnable {

    RootActivityImpl activity;

    Resources resources;

    /**
     * Kept while the view is recreated: onCreateView reuses it while it is non-null, and only
     * onDestroy clears it.
     */
    RelativeLayout rootView;

    public RegisterCompleteHakujuFragment() {}

    /**
     * Adds every view, top to bottom, to linearRegisterCompleteHakuju inside the scroll view; it
     * must run on the main thread after rootView is inflated.
     */
    private void addRegisterCompleteViews() {

        ScrollView scrollView1 = rootView.findViewById(R.id.scroll);

        LinearLayout linearLayout = scrollView1.findViewById(R.id.linearRegisterCompleteHakuju);

        // Text note 1
        TextView textNote1 = new TextView(getActivity());
        textNote1.setText(resources.getString(R.string.register_complete_title));
        textNote1.setTextSize(activity.getZoomScale() * 16.0f);
        textNote1.setTextColor(Color.rgb(33, 174, 230));
        textNote1.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams paramsTextNote1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextNote1.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are fractions of the activity scale, e.g. 0.1 of 1080 puts 108 px above the
        // title.
        paramsTextNote1.topMargin = (int)(0.1 * activity.getScale());
        textNote1.setLayoutParams(paramsTextNote1);
        linearLayout.addView(textNote1);

        // Text note 2
        TextView textNote2 = new TextView(getActivity());
        textNote2.setText(resources.getString(R.string.register_complete_note1));
        textNote2.setTextSize(activity.getZoomScale() * 14.0f);
        textNote2.setTextColor(Color.rgb(32, 32, 32));
        LinearLayout.LayoutParams paramsTextNote2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextNote2.gravity = Gravity.CENTER_HORIZONTAL;
        paramsTextNote2.topMargin = (int)(0.08 * activity.getScale());
        textNote2.setLayoutParams(paramsTextNote2);
        linearLayout.addView(textNote2);

        // Text note 3
        TextView textNote3 = new TextView(getActivity());
        textNote3.setText(resources.getString(R.string.register_complete_note2));
        textNote3.setTextSize(activity.getZoomScale() * 14.0f);
        textNote3.setTextColor(Color.rgb(32, 32, 32));
        LinearLayout.LayoutParams paramsTextNote3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextNote3.gravity = Gravity.CENTER_HORIZONTAL;
        textNote3.setLayoutParams(paramsTextNote3);
        linearLayout.addView(textNote3);

        // Text note 4
        TextView textNote4 = new TextView(getActivity());
        textNote4.setText(resources.getString(R.string.register_complete_note3));
        textNote4.setTextSize(activity.getZoomScale() * 14.0f);
        textNote4.setTextColor(Color.RED);
        // The note is 80% of the scale wide, and its text is centered inside, so long red lines
        // wrap centered.
        textNote4.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams paramsTextNote4 = new LinearLayout.LayoutParams((int)(0.8 * activity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextNote4.gravity = Gravity.CENTER_HORIZONTAL;
        paramsTextNote4.topMargin = (int)(0.05 * activity.getScale());
        textNote4.setLayoutParams(paramsTextNote4);
        linearLayout.addView(textNote4);

        // Show ID
        // Content frame
        FrameLayout frameIDLayout = new FrameLayout(getActivity());
        // The id box is 0.80 by 0.15 of the scale, e.g. 864 x 162 px at scale 1080, with a border
        // drawable behind it.
        LinearLayout.LayoutParams paramsIDFrameLayout = new LinearLayout.LayoutParams((int)(0.80 * activity.getScale()), (int)(0.15 * activity.getScale()));
        paramsIDFrameLayout.gravity = Gravity.CENTER_HORIZONTAL;
        paramsIDFrameLayout.topMargin = (int)(0.05 * activity.getScale());
        frameIDLayout.setLayoutParams(paramsIDFrameLayout);
        frameIDLayout.setBackgroundResource(R.drawable.layout_border_hakuju);

        // The same settings key the point card barcode uses, "hakuju_id_" plus the app id, shown
        // here as plain text.
        String contentString = AppSettings.getInstance(getContext()).getString("hakuju_id_" + activity.appId);
        TextView textViewBarcodeValue = new TextView(getActivity());
        textViewBarcodeValue.setText(contentString);
        textViewBarcodeValue.setTextColor(Color.rgb(34, 34, 34));
        textViewBarcodeValue.setTextSize(activity.getZoomScale() * 23.0f);
        frameIDLayout.addView(textViewBarcodeValue);
        FrameLayout.LayoutParams paramsTextBarcodeValue = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextBarcodeValue.gravity = Gravity.CENTER;
        textViewBarcodeValue.setLayoutParams(paramsTextBarcodeValue);

        linearLayout.addView(frameIDLayout);

        // Login button
        // Load image from storage
        Bitmap btnLoginBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "hakuju/register_btn_login.png").getAbsolutePath());

        Bitmap btnLoginBitmap_s;
        // At zoom 1.0 the loaded bitmap is used as is; any other value scales width and height by
        // the same factor.
        if (activity.getZoomScale() != 1.0f) {
            btnLoginBitmap_s = CommonMethod.scaleBitmap(btnLoginBitmap, btnLoginBitmap.getWidth() * activity.getZoomScale(), btnLoginBitmap.getHeight() * activity.getZoomScale());
        } else {
            btnLoginBitmap_s = btnLoginBitmap;
        }

        ImageView imgLogin = new ImageView(getActivity());

        imgLogin.setImageBitmap(btnLoginBitmap_s);

        LinearLayout.LayoutParams paramsLoginBtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLoginBtn.gravity = Gravity.CENTER_HORIZONTAL;
        paramsLoginBtn.topMargin = (int)(activity.getScale() * 0.08);
        imgLogin.setLayoutParams(paramsLoginBtn);

        linearLayout.addView(imgLogin);

        imgLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag is set in onCreate, so this navigation is sent from
                // "RegisterCompleteHakujuFragment".
                activity.navigateTo(tag, "move_login_hakuju", "");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tag = "RegisterCompleteHakujuFragment";

        // Set on every onCreate, including after a restore; the cast throws if the host is not a
        // RootActivityImpl.
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        // The loading dialog stays on until the runnable posted from run turns it off.
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A kept view may still be attached to its old parent; removing it first avoids the
        // exception thrown when a view that already has a parent is added again.
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();

            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }

        } else {

            // After a restore with no kept view, the views are inflated and built again.
            rootView = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_register_complete_hakuju, null);

            // Light grey-blue background set once, right after inflating.
            rootView.setBackgroundColor(Color.rgb(242, 246, 248));

            // Only a freshly inflated view is filled; a reused view already holds its children.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {

        // Setting rootView to null makes a runnable that is still pending skip building views.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.clearPendingFlag();

            // With navigation hidden, the home buttons are hidden, isOmiseOpen is set and the
            // content fragment is hidden.
            if (activity.navigationHidden) {

                if (activity.homeFragment != null) {
                    activity.homeFragment.hideButtons();
                }
                activity.isOmiseOpen = true;
                activity.setContentFragmentVisible(false);

            } else {

                // Left icon state 0 and right icon state 2, each set together with the matching
                // click listener.
                if (activity.homeFragment != null) {

                    // Left button
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);

                    // Right button
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }

                if (activity.contentFragment != null) {
                    String message="";
                    // Adds a navigation footer with an empty message and a null second argument
                    // before hiding the content fragment.
                    activity.addNavigationFooter(message, null);
                    activity.setContentFragmentVisible(false);
                }
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Sleeps 400 ms on the background thread and then posts the build to the main looper; an
     * interrupted sleep is caught and nothing is posted.
     */
    @Override
    public void run() {

        try {
            Thread.sleep(400);

            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Add view
                    if (rootView != null) {
                        addRegisterCompleteViews();
                    }

                    // Runs whether or not views were added.
                    activity.setLoadingDialog(false);
                }
            });
        } catch (Exception ex) {}
    }
}
