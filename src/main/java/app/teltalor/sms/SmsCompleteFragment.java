/*
 * Shows a completion screen with a title, an image, an explanation and two buttons, each of which
 * opens a web page through callback.navigateTo: a login page or a my-shop registration page.
 * onCreate caches the activity, its resources and display metrics, and sets
 * activity.isStampPending. onCreateView inflates the root layout once and starts a thread whose
 * only job is to post content building to the main thread. onActivityCreated registers a
 * back-press callback, and onResume sets up the header icons and title. The inner ActionButton
 * reads the fragment's activity and displayMetrics, so both must be set before any button is
 * built.
 */
package app.teltalor.sms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;
import app.settings.NavigationTitle;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class SmsCompleteFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Kept across view destruction so onCreateView can return the same tree instead of inflating
     * and building it again.
     */
    RelativeLayout rootView;
    RootActivityImpl activity;

    Resources resources;
    DisplayMetrics displayMetrics;

    ActionButton membersButton;
    ActionButton nonMembersButton;

    /**
     * Must run on the main thread, which is why run posts it there. Appends five children to
     * registrationView in this order: title, image, explanation, members button, non-members
     * button. Each top margin is converted from dp to pixels, so 60 dp at density 2.0 gives 120
     * px.
     */
    private void buildContent() {
        LinearLayout registrationView = (LinearLayout) rootView.findViewById(R.id.registrationView);

        // タイトル
        int topPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics));
        String titleText = getActivity().getResources().getString(R.string.teltalor_sms_complete_title_text);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setTextColor(Color.rgb(34, 34, 34));
        // The size is the zoom scale times 20, truncated to int before it is used as sp. A zoom of
        // 1.5 gives 30. A zoom of 1.25 with the explanation's 14 gives 17.5, which becomes 17.
        titleTextView.setTextSize((int) (activity.getZoomScale() * 20));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setText(titleText);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = topPadding;
        titleTextView.setLayoutParams(layoutParams);
        registrationView.addView(titleTextView);

        // 完了画像
        topPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, displayMetrics));
        // The fixed relative path is appended straight onto the directory string, so the directory
        // value must end with its own separator.
        File img = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "sanai_oil/startup_complete.png");
        String filePath = img.getAbsolutePath();
        Bitmap bm = BitmapLoader.loadBitmap(filePath);
        // Scaling is skipped at zoom 1.0. Otherwise both sides are multiplied, so a 200 by 100
        // bitmap at zoom 1.5 is scaled to 300 by 150.
        if (activity.getZoomScale() != 1.0f) {
            bm = CommonMethod.scaleBitmap(bm,
                    bm.getWidth() * activity.getZoomScale(),
                    bm.getHeight() * activity.getZoomScale());
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bm);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = topPadding;
        imageView.setLayoutParams(layoutParams);
        registrationView.addView(imageView);

        // 説明文
        topPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics));
        String explainText = getActivity().getResources().getString(R.string.teltalor_sms_complete_explain_text);
        TextView explainTextView = new TextView(getActivity());
        explainTextView.setTextColor(Color.rgb(34, 34, 34));
        explainTextView.setTextSize((int) (activity.getZoomScale() * 14));
        explainTextView.setText(explainText);
        explainTextView.setGravity(Gravity.CENTER);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = topPadding;
        explainTextView.setLayoutParams(layoutParams);
        registrationView.addView(explainTextView);

        // 既存会員
        String membersLabel = getResources().getString(R.string.teltalor_members_text);
        membersButton = new ActionButton(getActivity());
        // Action 0 makes a click open the login page. The 60 dp top margin sets this button apart
        // from the explanation above it.
        membersButton.setAction(0);
        membersButton.buildLabel(membersLabel, 60);
        registrationView.addView(membersButton);

        // 未会員
        String notMembershipLabel = getResources().getString(R.string.teltalor_not_members_text);
        nonMembersButton = new ActionButton(getActivity());
        // highlighted must be set before buildLabel, which reads it once to choose the filled
        // background and the white text.
        nonMembersButton.highlighted = true;
        // Action 1 opens the my-shop page. The 10 dp margin keeps this button close to the first.
        nonMembersButton.setAction(1);
        nonMembersButton.buildLabel(notMembershipLabel, 10);
        registrationView.addView(nonMembersButton);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Block the back button while the activity flag is set
        OnBackPressedCallback callback = new OnBackPressedCallback(activity.isStampPending) {
            @Override
            public void handleOnBackPressed() {
                // Consume the event by doing nothing
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is passed as the source in both navigateTo calls.
        tag = "TeltaLorSmsCompleteFragment";

        // Stored before any view is built. buildContent, ActionButton and onResume all go through
        // this field.
        activity = (RootActivityImpl) getActivity();
        if (activity != null) {
            // Enables the back-press callback registered in onActivityCreated
            activity.isStampPending = true;
        }
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is returned and no content
        // thread starts.
        if (container == null) {
            return null;
        }
        if (rootView != null) {
            // A View can have only one parent, so a reused rootView is detached from its old
            // parent before it is returned. Adding it again while it is still attached would
            // throw.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        if (rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_tutorial, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));
            // The thread starts only on first inflation, so content is built only once per
            // fragment instance. A reused rootView already holds its children.
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the header state is reset each time the fragment comes
        // back.
        if (activity != null) {
            activity.clearPendingFlag();
            activity.callCount = 0;
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(4);
                activity.homeFragment.setRightClickListener(4);
                // The title size is the zoom times 18, so 18 at zoom 1.0. It uses the same blue as
                // the highlighted button fill.
                int textSize = (int) (activity.getZoomScale() * 18);
                activity.homeFragment.showTitle(resources.getString(R.string.teltalor_sms_title), textSize, Color.rgb(77, 128, 255), true);
            }
            // The content fragment is hidden only when one exists.
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void run() {
        // Only the post happens on this thread. Exceptions thrown later inside the posted runnable
        // run on the main thread and fall outside this try block.
        try {
            // UIスレッド
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // UIを生成する
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // ローディング表紙解除
                    activity.setLoadingDialog(false);
                    // buildContent creates and adds views, so it runs here on the main looper,
                    // right after the loading dialog is turned off.
                    buildContent();
                }
            });
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * A tappable row wrapping one inner LinearLayout that holds a centered label. As a non-static
     * inner class it uses the enclosing fragment's activity, displayMetrics, resources, tag and
     * callback.
     */
    public class ActionButton extends LinearLayout {

        int fillColor = Color.rgb(77, 128, 255);
        int textColor = Color.rgb(34, 34, 34);
        public boolean highlighted = false;
        /**
         * buildLabel creates and adds a new layout on every call, so calling it twice would add a
         * second row.
         */
        LinearLayout layout;

        public ActionButton(Context context) {
            super(context);
        }

        public void buildLabel(String title, float topMarginDp) {
            layout = new LinearLayout(getContext());
            if (highlighted) {
                layout.setBackgroundColor(fillColor);
            } else {
                layout.setBackgroundColor(Color.rgb(255, 255, 255));
                // setBackgroundResource replaces the background set on the previous line with the
                // stroke drawable.
                layout.setBackgroundResource(R.drawable.shape_stroke_2dp_teltalor_complete);
            }
            layout.setOrientation(LinearLayout.VERTICAL);
            // The row is 50 dp tall and inset 20 dp on each side. At density 3.0 that is 150 px
            // tall with 60 px side margins.
            int viewHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics));
            int topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginDp, displayMetrics));
            int horizontalMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight);
            layoutParams.topMargin = topMargin;
            layoutParams.leftMargin = horizontalMargin;
            layoutParams.rightMargin = horizontalMargin;
            layout.setLayoutParams(layoutParams);

            TextView textView = new TextView(getContext());
            textView.setTypeface(null, Typeface.BOLD);
            if (highlighted) {
                textView.setTextColor(Color.rgb(255, 255, 255));
            } else {
                textView.setTextColor(textColor);
            }
            textView.setTextSize((int) (activity.getZoomScale() * 15));
            textView.setText(title);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 with MATCH_PARENT height lets the label fill the row, so Gravity.CENTER
            // centers the text both ways.
            textLayoutParams.weight = 1.0f;
            textLayoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(textLayoutParams);
            layout.addView(textView);
            addView(layout);
        }

        /**
         * The listener is set on the whole button. Any value other than 0 or 1 leaves clicks with
         * no effect.
         */
        public void setAction(final int action) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (action) {
                        case 0:
                            openLoginPage();
                            break;
                        case 1:
                            openMyShopPage();
                            break;
                    }
                }
            });
        }

        /**
         * Unlike onResume, this does not check homeFragment for null, so homeFragment must be
         * present when the button is clicked. The header title is cleared before navigating away.
         */
        private void openLoginPage() {
            // タイトルを消す
            activity.homeFragment.clearTitle();

            // ログインページを開く
            String url = CommonMethod.concatStrings(
                    activity.getString(R.string.teltalor_web_base_url),
                    activity.getString(R.string.teltalor_url_login));
            // These keys go to navigateTo under the "move_web" key. MOVE_URL carries the base URL
            // joined to the login path, and NAVIGATION_TITLE_DATA is stored as Serializable.
            Bundle arguments = new Bundle();
            arguments.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            arguments.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            arguments.putString("MOVE_URL", url);
            arguments.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            int textSize = (int) (activity.getZoomScale() * 18);
            NavigationTitle navigationTitle = new NavigationTitle(
                    resources.getString(R.string.teltalor_login_title_text),
                    textSize, Color.rgb(77, 128, 255), true);
            arguments.putSerializable("NAVIGATION_TITLE_DATA", navigationTitle);
            callback.navigateTo(tag, "move_web", arguments);
        }

        /**
         * Same steps as openLoginPage with the my-shop path and title string. The two methods
         * differ only in those two resource ids, so any change to the bundle keys must be made in
         * both.
         */
        private void openMyShopPage() {
            // タイトルを消す
            activity.homeFragment.clearTitle();

            // マイショップ登録ページを開く
            String url = CommonMethod.concatStrings(
                    activity.getString(R.string.teltalor_web_base_url),
                    activity.getString(R.string.teltalor_url_myshop));
            Bundle arguments = new Bundle();
            arguments.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            arguments.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            arguments.putString("MOVE_URL", url);
            arguments.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            int textSize = (int) (activity.getZoomScale() * 18);
            NavigationTitle navigationTitle = new NavigationTitle(
                    resources.getString(R.string.teltalor_myshop_register_title_text),
                    textSize, Color.rgb(77, 128, 255), true);
            arguments.putSerializable("NAVIGATION_TITLE_DATA", navigationTitle);
            callback.navigateTo(tag, "move_web", arguments);
        }
    }
}
