/*
 * Builds a registration screen with an illustration, the app name, an explanation, a terms row, a
 * policy row and an agree button, and leads to a web page once the user agrees. onCreateView
 * inflates the layout once and caches it, then starts a thread that posts buildContent back to the
 * main looper. Each link row owns an AgreeCheckbox: two stacked frames plus a checked flag that
 * call back into updateAgreeButton on every tap. The agree button stays gray and unclickable until
 * both boxes are checked. Tapping it stores "1" under the activity's appId in AppSettings and
 * navigates to "move_web" with the shop URL.
 */
package app.teltalor.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.settings.NavigationTitle;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class TeltaLorTutorialFragment extends AbstractCommonFragment implements Runnable, AgreeStateListener {
    /**
     * Host activity, cast and cached in onCreate; almost every method reads its flags, zoom scale
     * and homeFragment through this field.
     */
    RootActivityImpl activity;
    /**
     * Display metrics used by every TypedValue.applyDimension call here to turn dp into pixels.
     */
    DisplayMetrics metrics;
    /**
     * Root view inflated once by onCreateView; later onCreateView calls return this same instance.
     */
    RelativeLayout tutorialView;
    /**
     * Agree button created in buildContent; its clickable flag doubles as the record of which
     * bitmap, gray or colored, it is showing.
     */
    ImageButton agreeButton;
    /**
     * Checkbox of the terms row, set by addLinkRow when checkboxType is 1.
     */
    TeltaLorTutorialFragment.AgreeCheckbox termsCheckbox;
    /**
     * Checkbox of the policy row, set by addLinkRow for any other checkboxType.
     */
    TeltaLorTutorialFragment.AgreeCheckbox policyCheckbox;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public TeltaLorTutorialFragment() {
    }

    /**
     * With no container there is nothing to attach to, so no view is returned. A cached view is
     * detached from its old parent first, because a View can have only one parent and adding it
     * again would throw IllegalStateException.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        } else if (this.tutorialView != null) {
            ViewGroup parent = (ViewGroup)this.tutorialView.getParent();
            if (parent != null) {
                parent.removeView(this.tutorialView);
            }

            return this.tutorialView;
        } else {
            // The layout is built whenever there is no cached view, including after a restore.
            if (this.tutorialView == null) {
                // Inflated with a null root, so the layout is not attached here; the caller
                // attaches the returned view.
                this.tutorialView = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_tutorial, null);
                this.tutorialView.setBackgroundColor(Color.rgb(255, 255, 255));
                // The thread only posts buildContent to the main thread, so the content is filled
                // in after this method has returned the still-empty layout.
                new Thread(this).start();
            }

            return this.tutorialView;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag identifies this fragment as the source in every callback.navigateTo call.
        this.tag = "TeltaLorTutorialFragment";
        this.activity = (RootActivityImpl)this.getActivity();
        if (this.activity != null) {
            // Must be set before onActivityCreated, which reads the flag to decide whether the
            // back callback starts enabled.
            this.activity.isStampPending = true;
        }

        this.metrics = this.getActivity().getResources().getDisplayMetrics();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back presses are swallowed while the tutorial is shown.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(this.activity.isStampPending) {
            @Override
            public void handleOnBackPressed() {
            }
        };
        // Registered with the fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed.
        this.activity.getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, it resets the activity's pending-navigation state, sets
        // both home navigation buttons to the states used on this screen, and hides the content
        // fragment.
        if (this.activity != null) {
            this.activity.hasPendingNav = false;
            this.activity.clearPendingFlag();
            this.activity.callCount = 0;
            if (this.activity.homeFragment != null) {
                this.activity.homeFragment.setLeftIconState(3);
                this.activity.homeFragment.setLeftClickListener(3);
                this.activity.homeFragment.setRightIconState(4);
                this.activity.homeFragment.setRightClickListener(4);
            }

            if (this.activity.contentFragment != null) {
                this.activity.setContentFragmentVisible(false);
            }
        }

    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads an image from the app's image directory and multiplies both sides by the zoom scale.
     * For example, zoom 1.5 turns a 200x80 bitmap into 300x120. At exactly 1.0 the loaded bitmap
     * is returned unscaled.
     */
    private Bitmap loadScaledBitmap(String assetName) {
        String filePath = AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + assetName;
        Bitmap bitmap = BitmapLoader.loadBitmap((new File(filePath)).getAbsolutePath());
        if (this.activity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (float)bitmap.getWidth() * this.activity.getZoomScale(), (float)bitmap.getHeight() * this.activity.getZoomScale());
        }

        return bitmap;
    }

    /**
     * Runs on the main thread from the posted runnable. It appends, in this order, the
     * illustration, name, explanation, terms row, policy row and agree button to registrationView.
     */
    private void buildContent() {
        ViewGroup registrationView = this.tutorialView.findViewById(R.id.registrationView);
        // 30dp on a 3.0-density screen gives 90px. The cast truncates any fraction.
        int padding30 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0F, this.metrics);
        String imagePath = "sanai_oil/startup_illust.png";
        String fullPath = AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + imagePath;
        Bitmap originalBitmap = BitmapLoader.loadBitmap((new File(fullPath)).getAbsolutePath());
        // Same scaling rule as loadScaledBitmap, written inline.
        Bitmap illustBitmap = this.activity.getZoomScale() != 1.0F ? CommonMethod.scaleBitmap(originalBitmap, (float)originalBitmap.getWidth() * this.activity.getZoomScale(), (float)originalBitmap.getHeight() * this.activity.getZoomScale()) : originalBitmap;
        ImageView illustView = new ImageView(this.getActivity());
        illustView.setImageBitmap(illustBitmap);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding30;
        params.bottomMargin = padding30;
        illustView.setLayoutParams(params);
        registrationView.addView(illustView);
        String appName = this.getActivity().getResources().getString(R.string.teltalor_app_name);
        TextView appNameView = new TextView(this.getActivity());
        appNameView.setTextColor(Color.rgb(77, 128, 255));
        appNameView.setTextSize(22.0F);
        appNameView.setTypeface(null, Typeface.BOLD);
        appNameView.setText(appName);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.gravity = Gravity.CENTER_HORIZONTAL;
        appNameView.setLayoutParams(nameParams);
        registrationView.addView(appNameView);
        String explainText = this.getActivity().getResources().getString(R.string.teltalor_app_explain);
        TextView explainView = new TextView(this.getActivity());
        explainView.setTextColor(Color.rgb(34, 34, 34));
        explainView.setTextSize(13.0F);
        explainView.setText(explainText);
        explainView.setLineSpacing(1.0F, 1.2F);
        int padding20 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, this.metrics);
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams.gravity = Gravity.CENTER_HORIZONTAL;
        // At density 2.0 these give 32px above and 52px below the explanation.
        explainParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.metrics);
        explainParams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26.0F, this.metrics);
        explainParams.leftMargin = padding20;
        explainParams.rightMargin = padding20;
        explainView.setLayoutParams(explainParams);
        registrationView.addView(explainView);
        String label1 = this.getActivity().getResources().getString(R.string.teltalor_terms_link);
        String label1Text = this.getActivity().getResources().getString(R.string.teltalor_terms);
        // The terms URL is the web base URL joined with the terms path, while the policy URL below
        // is used exactly as stored.
        String url1 = CommonMethod.concatStrings(this.activity.getString(R.string.teltalor_web_base_url), this.activity.getString(R.string.teltalor_url_terms));
        // Type 1 stores this row's checkbox in termsCheckbox.
        this.addLinkRow(registrationView, label1, label1Text, url1, 30.0F, 15.0F, 1);
        String label2 = this.getActivity().getResources().getString(R.string.teltalor_policy_link);
        String label2Text = this.getActivity().getResources().getString(R.string.teltalor_policy);
        String url2 = this.getActivity().getResources().getString(R.string.teltalor_url_privacy);
        // Type 2 stores this row's checkbox in policyCheckbox, which updateAgreeButton also reads.
        this.addLinkRow(registrationView, label2, label2Text, url2, 30.0F, 26.0F, 2);
        String agreeImgPath = "sanai_oil/startup_agree_btn_gray.png";
        String agreeImgFullPath = AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + agreeImgPath;
        Bitmap agreeOriginal = BitmapLoader.loadBitmap((new File(agreeImgFullPath)).getAbsolutePath());
        Bitmap agreeBitmap = this.activity.getZoomScale() != 1.0F ? CommonMethod.scaleBitmap(agreeOriginal, (float)agreeOriginal.getWidth() * this.activity.getZoomScale(), (float)agreeOriginal.getHeight() * this.activity.getZoomScale()) : agreeOriginal;
        this.agreeButton = new ImageButton(this.getActivity());
        this.agreeButton.setImageBitmap(agreeBitmap);
        this.agreeButton.setBackground(null);
        this.agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is set now, but taps do nothing until updateAgreeButton makes the
                // button clickable.
                TeltaLorTutorialFragment.this.openMyShop();
            }
        });
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.leftMargin = padding20;
        btnParams.rightMargin = padding20;
        this.agreeButton.setLayoutParams(btnParams);
        // Starts unclickable to match the gray image; updateAgreeButton relies on this pairing for
        // its early returns.
        this.agreeButton.setClickable(false);
        registrationView.addView(this.agreeButton);
    }

    /**
     * Builds one horizontal row: a checkbox (both of its frames), an underlined link label that
     * opens url, and plain suffix text, then adds the row to parent.
     */
    private void addLinkRow(ViewGroup parent, String linkLabel, String suffix, String url, float leftMarginDp, float bottomMarginDp, int checkboxType) {
        LinearLayout row = new LinearLayout(this.getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        int leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMarginDp, this.metrics);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the checkbox and the texts top-aligned in the row.
        rowParams.gravity = Gravity.TOP;
        rowParams.leftMargin = leftMargin;
        rowParams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMarginDp, this.metrics);
        row.setLayoutParams(rowParams);
        if (checkboxType == 1) {
            // Inner-class creation needs the enclosing instance, hence this.new. The fragment
            // passes itself as the AgreeStateListener.
            this.termsCheckbox = this.new AgreeCheckbox(this.getActivity(), row, this);
            this.termsCheckbox.initViews();
        } else {
            this.policyCheckbox = this.new AgreeCheckbox(this.getActivity(), row, this);
            this.policyCheckbox.initViews();
        }

        int spacing10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, this.metrics);
        SpannableString underlined = new SpannableString(linkLabel);
        // The underline covers the whole label, from index 0 to its length.
        underlined.setSpan(new UnderlineSpan(), 0, linkLabel.length(), 0);
        TextView linkView = new TextView(this.getActivity());
        linkView.setText(linkLabel);
        linkView.setTextSize(15.0F);
        linkView.setTextColor(Color.rgb(77, 128, 255));
        // The spannable replaces the plain text set above, so the label shows underlined.
        linkView.setText(underlined);
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linkParams.leftMargin = spacing10;
        // The same 5dp top margin is reused for the suffix text so both texts line up.
        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, this.metrics);
        linkParams.topMargin = topMargin;
        linkView.setLayoutParams(linkParams);
        linkView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle extras = new Bundle();
                // Each link opens "move_web" with its own URL and the REGIST flag. The url
                // parameter is captured by this listener.
                extras.putBoolean("REGIST", true);
                extras.putString("MOVE_URL", url);
                TeltaLorTutorialFragment.this.callback.navigateTo(TeltaLorTutorialFragment.this.tag, "move_web", extras);
            }
        });
        row.addView(linkView);
        TextView suffixView = new TextView(this.getActivity());
        suffixView.setText(suffix);
        suffixView.setTextSize(15.0F);
        suffixView.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams suffixParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        suffixParams.topMargin = topMargin;
        suffixView.setLayoutParams(suffixParams);
        row.addView(suffixView);
        parent.addView(row);
    }

    /**
     * Called by either checkbox after its flag changes. It treats the button's clickable state as
     * the current state, so a bitmap is reloaded only on a real change. Example: terms checked and
     * policy not leads to the else branch; the button is already unclickable, so it returns.
     * Checking policy then leads to the first branch with the button unclickable, so the colored
     * image is loaded and the button enabled.
     */
    @Override
    public void updateAgreeButton() {
        if (this.termsCheckbox.checked && this.policyCheckbox.checked) {
            if (this.agreeButton.isClickable()) {
                return;
            }

            this.agreeButton.setImageBitmap(this.loadScaledBitmap("sanai_oil/startup_agree_btn.png"));
            this.agreeButton.setClickable(true);
        } else {
            if (!this.agreeButton.isClickable()) {
                return;
            }

            this.agreeButton.setImageBitmap(this.loadScaledBitmap("sanai_oil/startup_agree_btn_gray.png"));
            this.agreeButton.setClickable(false);
        }

    }

    private void openMyShop() {
        // The value "1" is saved under the activity's appId before navigating away.
        AppSettings.getInstance(this.activity.getApplicationContext()).putString(this.activity.appId, "1");
        this.activity.homeFragment.clearTitle();
        String url = CommonMethod.concatStrings(this.activity.getString(R.string.teltalor_web_base_url), this.activity.getString(R.string.teltalor_url_myshop));
        Bundle extras = new Bundle();
        extras.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
        extras.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
        extras.putString("MOVE_URL", url);
        extras.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
        // The cast truncates, so zoom 1.5 gives 27 and zoom 0.9 gives 16 (from 16.2).
        int fontSize = (int)(18.0F * this.activity.getZoomScale());
        extras.putSerializable("NAVIGATION_TITLE_DATA", new NavigationTitle(this.activity.getString(R.string.teltalor_myshop_register_title_text), fontSize, Color.rgb(77, 128, 255), true));
        // Unlike the link rows, these extras remove the left and right navigation buttons, set the
        // back-key override flag and supply a navigation title.
        this.callback.navigateTo(this.tag, "move_web", extras);
    }

    /**
     * Runs on the thread started in onCreateView. All view work is posted to the main looper,
     * since views may only be touched on that thread. Any exception from posting is caught and
     * ignored.
     */
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    TeltaLorTutorialFragment.this.buildContent();
                    // The loading dialog is turned off right after the content exists.
                    TeltaLorTutorialFragment.this.activity.setLoadingDialog(false);
                    if (TeltaLorTutorialFragment.this.activity != null && TeltaLorTutorialFragment.this.activity.homeFragment != null) {
                        TeltaLorTutorialFragment.this.activity.setNavigationVisible(true);
                    }

                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Inner (non-static) class, so it can read the fragment's metrics and activity. Each instance
     * owns two frames in one row, and its click handlers keep exactly one of them visible.
     */
    public class AgreeCheckbox {
        /**
         * Starts false, so initViews shows the unchecked frame first.
         */
        boolean checked = false;
        FrameLayout checkedView;
        FrameLayout uncheckedView;
        ImageView checkImage;
        Context context;
        ViewGroup parentGroup;
        AgreeStateListener listener;

        public AgreeCheckbox(Context context, ViewGroup parentGroup, AgreeStateListener listener) {
            this.context = context;
            this.parentGroup = parentGroup;
            this.listener = listener;
        }

        /**
         * Creates the filled 31dp frame that holds the check image, with 10dp vertical and 8dp
         * horizontal margins, and adds it to group.
         */
        public void addCheckedView(ViewGroup group, float marginStartDp, float marginEndDp) {
            this.checkedView = new FrameLayout(this.context);
            this.checkedView.setBackgroundResource(R.drawable.shape_rounded_corners_3dp_solid);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginStartDp, TeltaLorTutorialFragment.this.metrics);
            int boxSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 31.0F, TeltaLorTutorialFragment.this.metrics);
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxSize, boxSize);
            // The box is a fixed 31dp square.
            boxParams.gravity = Gravity.CENTER;
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEndDp, TeltaLorTutorialFragment.this.metrics);
            this.checkedView.setLayoutParams(boxParams);
            String checkImgPath = "sanai_oil/startup_check.png";
            String checkImgFullPath = AppSettings.getInstance(TeltaLorTutorialFragment.this.getContext()).getImageDirectory() + checkImgPath;
            Bitmap checkBitmap = BitmapLoader.loadBitmap((new File(checkImgFullPath)).getAbsolutePath());
            // Same zoom scaling rule as loadScaledBitmap.
            if (TeltaLorTutorialFragment.this.activity.getZoomScale() != 1.0F) {
                checkBitmap = CommonMethod.scaleBitmap(checkBitmap, (float)checkBitmap.getWidth() * TeltaLorTutorialFragment.this.activity.getZoomScale(), (float)checkBitmap.getHeight() * TeltaLorTutorialFragment.this.activity.getZoomScale());
            }

            this.checkImage = new ImageView(TeltaLorTutorialFragment.this.getActivity());
            this.checkImage.setImageBitmap(checkBitmap);
            int verticalMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, TeltaLorTutorialFragment.this.metrics);
            int horizontalMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, TeltaLorTutorialFragment.this.metrics);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.CENTER;
            imageParams.topMargin = verticalMargin;
            imageParams.bottomMargin = verticalMargin;
            imageParams.leftMargin = horizontalMargin;
            imageParams.rightMargin = horizontalMargin;
            this.checkImage.setLayoutParams(imageParams);
            this.checkedView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AgreeCheckbox.this.checkedView.setVisibility(View.GONE);
                    AgreeCheckbox.this.uncheckedView.setVisibility(View.VISIBLE);
                    // The flag changes before the listener runs, so updateAgreeButton sees the new
                    // value.
                    AgreeCheckbox.this.checked = false;
                    AgreeCheckbox.this.listener.updateAgreeButton();
                }
            });
            this.checkedView.addView(this.checkImage);
            group.addView(this.checkedView);
        }

        /**
         * Creates the outlined 31dp frame with no image and adds it to group. Tapping it swaps to
         * the checked frame.
         */
        public void addUncheckedView(ViewGroup group, float marginStartDp, float marginEndDp) {
            this.uncheckedView = new FrameLayout(this.context);
            this.uncheckedView.setBackgroundResource(R.drawable.shape_rounded_corners_3dp);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginStartDp, TeltaLorTutorialFragment.this.metrics);
            int boxSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 31.0F, TeltaLorTutorialFragment.this.metrics);
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(boxSize, boxSize);
            boxParams.gravity = Gravity.CENTER;
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEndDp, TeltaLorTutorialFragment.this.metrics);
            this.uncheckedView.setLayoutParams(boxParams);
            this.uncheckedView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AgreeCheckbox.this.checkedView.setVisibility(View.VISIBLE);
                    AgreeCheckbox.this.uncheckedView.setVisibility(View.GONE);
                    // Set before notifying the listener, for the same reason as in the checked
                    // frame's handler.
                    AgreeCheckbox.this.checked = true;
                    AgreeCheckbox.this.listener.updateAgreeButton();
                }
            });
            group.addView(this.uncheckedView);
        }

        /**
         * Both frames are added to the same row, checked first, so the row's child order is
         * checked, unchecked, link, suffix. A GONE frame
         * takes no space, so the link text stays in the same place in either state.
         */
        public void initViews() {
            // Both frames must exist before either click handler can run, because each handler
            // changes the visibility of both frames.
            this.addCheckedView(this.parentGroup, 0.0F, 0.0F);
            this.addUncheckedView(this.parentGroup, 0.0F, 0.0F);
            // Visibility follows the checked flag, which is false for a new instance, so the
            // unchecked frame is shown.
            if (this.checked) {
                this.checkedView.setVisibility(View.VISIBLE);
                this.uncheckedView.setVisibility(View.GONE);
            } else {
                this.checkedView.setVisibility(View.GONE);
                this.uncheckedView.setVisibility(View.VISIBLE);
            }

        }
    }
}
