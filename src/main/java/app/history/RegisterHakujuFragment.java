/*
 * Builds a member registration form in code and checks it before handing the entries on.
 * onCreateView inflates an empty layout and starts a worker thread on the fragment itself; run
 * waits 400 ms and posts one task to the main thread, which calls buildViews and then turns off
 * the loading dialog that onCreate turned on. Gender, prefecture and shop are picked from
 * invisible spinners opened by tapping a bordered frame, and a per-field selecting flag filters
 * their callbacks. Picking a prefecture stores its category id and rebuilds the shop names for
 * that id from RootActivityImpl.categoryData. The confirm button calls validateForm, which shows
 * or hides one error balloon per field at the top of the form, and only a fully passing form is
 * packed into a Bundle for the confirm route. setAddress, setBirthday and the public birthdayParam
 * field let other code fill in values once the views exist.
 */
package app.history;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.settings.AnnouncementStore;
import app.settings.ShopItem2;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import navigation.SettingsSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.BirthdayDatePickerFragment;

/**
 * Implements Runnable so that the fragment itself is the body of the worker thread started in
 * onCreateView; run never touches views itself and posts buildViews to the main looper instead.
 * The view fields below are null until that posted task has run, and the click listeners,
 * validateForm, setAddress and setBirthday all read them, so none of these may run before
 * buildViews.
 */
public class RegisterHakujuFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Holds the inflated layout across onCreateView calls, so a second call returns the same tree
     * instead of building the whole form again. onDestroy empties it and sets it to null, and the
     * posted build task checks it for null before calling buildViews.
     */
    RelativeLayout rootView = null;
    /**
     * Host activity, cast in onCreate; the cast throws ClassCastException if the fragment is
     * attached to any other activity type. It supplies the scale values used for every size, the
     * loading dialog, the header fragments and one of the navigation calls.
     */
    RootActivityImpl rootActivity = null;

    /**
     * Cached in onCreate so buildViews can read string and array resources without going back
     * through getActivity for each one.
     */
    Resources resources = null;

    // エラーメッセージボックス
    FrameLayout nameErrorBox;
    /**
     * Each field has a FrameLayout balloon and a TextView inside it. buildViews creates every pair
     * at the top of the form and hides the balloon with GONE; validateForm and validateEmail write
     * a message into the TextView and switch the balloon between VISIBLE and GONE.
     */
    TextView nameErrorText;
    FrameLayout kanaErrorBox;
    TextView kanaErrorText;
    FrameLayout genderErrorBox;
    TextView genderErrorText;
    FrameLayout zipErrorBox;
    TextView zipErrorText;
    FrameLayout addressErrorBox;
    TextView addressErrorText;
    FrameLayout homeErrorBox;
    TextView homeErrorText;
    FrameLayout apartmentErrorBox;
    TextView apartmentErrorText;
    FrameLayout phoneErrorBox;
    TextView phoneErrorText;
    FrameLayout emailErrorBox;
    TextView emailErrorText;
    FrameLayout prefectureErrorBox;
    TextView prefectureErrorText;
    FrameLayout shopErrorBox;
    TextView shopErrorText;
    FrameLayout agreementErrorBox;
    TextView agreementErrorText;

    /**
     * Looked up inside rootView by id in buildViews; validateForm scrolls it once all checks have
     * run, so the balloons at the top of the form come into view.
     */
    ScrollView scrollView;

    //名前
    EditText nameInput;

    //フリガナ
    EditText kanaInput;

    //性別
    SettingsSpinner genderSpinner;
    /**
     * Down-arrow image on the gender frame; the selection listener hides it with INVISIBLE once a
     * value is chosen, so the frame keeps its layout.
     */
    ImageView genderArrow;
    /**
     * Shows the chosen gender label. Its text, not a spinner position, is what validateForm tests
     * for emptiness and what the confirm Bundle sends under Gender.
     */
    public TextView genderText;
    /**
     * Set true only by a tap on the gender frame and set back to false by the listener on the
     * first callback it accepts, so selection callbacks that do not follow a tap are ignored.
     */
    boolean genderSelecting = false;

    //生年月日
    public TextView birthdayText;
    /**
     * Public so that setBirthday can hide it once a birthday text has been set.
     */
    public ImageView birthdayArrow;

    //郵便番号
    EditText zipInput;

    //住所
    EditText addressInput;

    //番地
    EditText homeInput;

    //マンション
    EditText apartmentInput;

    //電話番号
    EditText phoneInput;

    //都道府県
    ArrayList<Object> prefectures;
    /**
     * Invisible spinner laid inside the prefecture frame; its positions line up index for index
     * with prefectureNames and prefectureIds.
     */
    SettingsSpinner prefectureSpinner;
    ImageView prefectureArrow;
    /**
     * Shows the chosen prefecture name; validateForm requires it to be non-empty and the confirm
     * Bundle sends it under the key Category.
     */
    public TextView prefectureText;
    /**
     * The same tap-then-select guard as genderSelecting, for the prefecture spinner.
     */
    boolean prefectureSelecting = false;

    //企業名/ショップ名
    SettingsSpinner shopSpinner;
    /**
     * Kept in a field so that loadShops can attach the same listener to each shop spinner it
     * creates.
     */
    AdapterView.OnItemSelectedListener shopListener;
    ImageView shopArrow;
    /**
     * Shows the chosen shop name; the prefecture listener empties it whenever a prefecture is
     * picked, so validateForm asks for a shop again after every prefecture change.
     */
    public TextView shopText;
    /**
     * Tap-then-select guard for the shop spinner, raised by the shop frame's click listener and
     * lowered by shopListener.
     */
    boolean shopSelecting = false;

    //メールアドレス
    EditText emailInput;

    /**
     * Filled by loadPrefectures in category-list order; the index of a name here is the spinner
     * position that selects it.
     */
    ArrayList<Object> prefectureNames = new ArrayList<Object>();
    /**
     * Parallel to prefectureNames: the id at index i belongs to the name at index i, and the
     * prefecture listener reads both lists with the same spinner position.
     */
    ArrayList<Object> prefectureIds = new ArrayList<Object>();
    /**
     * Names of the shops whose category id equals the current prefectureId, rebuilt by every
     * loadShops call; shopListener reads it by spinner position.
     */
    ArrayList<Object> shopNames = new ArrayList<Object>();

    /**
     * Category id of the chosen prefecture. It stays 0 until a prefecture is picked, so the first
     * loadShops call in buildViews lists only shops whose category id is 0.
     */
    int prefectureId = 0;

    //エラーメッセージ用
    String nameMessage;

    /**
     * Like nameMessage, each of these strings keeps the last message written to the matching
     * balloon; it is set just before the balloon text and is never reset when the balloon is
     * hidden again.
     */
    String kanaMessage;

    String genderMessage;

    String zipMessage;

    String addressMessage;

    String homeMessage;

    String apartmentMessage;

    String phoneMessage;

    String emailMessage;

    String prefectureMessage;

    String shopMessage;

    String agreementMessage;

    //利用規約　確認花丸
    ImageView agreementCheckImage;

    /**
     * Sent unchanged under the key bitrhday_Param when the form is confirmed. It starts as an
     * empty string and no method of this class assigns it, so its value comes only from code that
     * writes this public field.
     */
    public String birthdayParam = "";

    /**
     * Runs before onCreateView. It caches the activity and resources and turns the loading dialog
     * on; the dialog is turned off only by the task that run posts to the main thread.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag is inherited and is passed as the source name in every navigateTo call made from
        // this screen.
        tag = "RegisterHakujuFragment";

        rootActivity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        // The dialog stays up for the whole delay, since the form is not built until the task
        // posted by run executes, and that task is the one that turns it off.
        rootActivity.setLoadingDialog(true);
    }

    /**
     * Returns the cached tree when one exists. Otherwise it inflates the empty layout, paints the
     * background and starts the worker thread, returning the still-empty tree at once; the fields
     * appear about 400 ms later, when buildViews runs on the main thread.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            // A view can have only one parent, and adding a child that still has one throws
            // IllegalStateException, so the cached tree is detached from its old container before
            // the fragment framework attaches it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Builds whenever no view tree exists yet, both on a fresh start and after a state
        // restore.
        if (rootView == null) {
            // Inflated with no parent, so the layout root is not added to any container here; the
            // fragment framework adds the returned view to its container itself.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_register_hakuju, null);
            rootView.setBackgroundColor(Color.rgb(242, 246, 248));

            // The worker thread only waits; all view work is posted back to the main thread,
            // because Android views may only be created and changed on the thread that owns them.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    /**
     * Removes every child and drops the cached tree, so the next onCreateView inflates and builds
     * a fresh form. A build task still waiting in the main queue then finds rootView null and
     * skips buildViews, while still turning the loading dialog off.
     */
    public void onDestroy() {
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Each time the screen comes to the front it resets the host's pending flag and sets up the
     * host's header and footer. Which branch runs depends on rootActivity.isShopMode, and both
     * branches end with the content fragment hidden.
     */
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {

            // Called first on every resume, before either branch reconfigures the host.
            rootActivity.clearPendingFlag();

            // In shop mode the home fragment's buttons are hidden and isOmiseOpen is set on the
            // host, instead of the left and right icons being configured.
            if (rootActivity.isShopMode) {
                if (rootActivity.homeFragment != null) {
                    rootActivity.homeFragment.hideButtons();
                }

                rootActivity.isOmiseOpen = true;
                rootActivity.setContentFragmentVisible(false);
            } else {
                if (rootActivity.homeFragment != null) {
                    // The left icon and its click listener both get state 1 and the right icon and
                    // its click listener both get state 2, so each side's look and handler are set
                    // from the same number.
                    rootActivity.homeFragment.setLeftIconState(1);
                    rootActivity.homeFragment.setLeftClickListener(1);
                    rootActivity.homeFragment.setRightIconState(2);
                    rootActivity.homeFragment.setRightClickListener(2);
                }

                if (rootActivity.contentFragment != null) {
                    // Adds a navigation footer with an empty title and a null second argument,
                    // then hides the content fragment; both happen only when the host has a
                    // content fragment.
                    rootActivity.addNavigationFooter("", null);

                    rootActivity.setContentFragmentVisible(false);
                }
            }
        }
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Body of the worker thread started in onCreateView. It sleeps 400 ms off the main thread,
     * then posts one task to the main looper that builds the form if the tree still exists and
     * turns the loading dialog off.
     */
    public void run() {
        try {
            Thread.sleep(400);
            // A Handler bound to the main looper runs the posted task on the UI thread, which
            // buildViews needs because it creates and attaches views.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    // rootView is null when onDestroy ran during the delay; building then would
                    // dereference the dropped tree, so the build is skipped.
                    if (rootView != null) {
                        buildViews();
                    }
                    // Runs whether or not the build happened, so the dialog shown in onCreate is
                    // taken down even when the fragment was destroyed during the wait.
                    rootActivity.setLoadingDialog(false);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the whole form in code, in screen order: title, the twelve hidden error balloons,
     * intro text, each field's label row and input, the member number, the agreement row, the
     * confirm button and the privacy link. Every size and margin is a fraction of
     * rootActivity.getScale() and every text size is multiplied by getZoomScale(), so the layout
     * follows those two values. Must run on the main thread after onCreate has set rootActivity
     * and resources.
     */
    private void buildViews() {
        // Width of every full-width box as a fraction of getScale(). With getScale() at 1000, each
        // box is (int)(1000 * 0.94) = 940 px wide and sits after a left margin of (int)(1000 *
        // 0.03) = 30 px.
        double displayWidthRatio = 0.94;

        // The scroll view is looked up first because the form container is searched inside it.
        // Each addView on that container appends one row below the previous one, so the order of
        // addView calls in this method is the order on screen.
        scrollView = rootView.findViewById(R.id.scroll);

        //LinearLayoutの取得
        LinearLayout registerForm = scrollView.findViewById(R.id.linearRegisterHakuju);

        //登録タイトル
        TextView registerTitle = new TextView(getActivity());
        registerTitle.setText(resources.getString(R.string.register_title));
        // Text sizes are in sp and scaled by the zoom value: with getZoomScale() at 1.5 the title
        // becomes 14 * 1.5 = 21 sp.
        registerTitle.setTextSize(14f * rootActivity.getZoomScale());
        registerTitle.setTextColor(Color.rgb(33, 174, 230));
        registerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams registerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // With getScale() at 1000 this gives a 50 px gap above the title; the int cast drops any
        // fraction.
        registerLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.05);
        registerTitle.setLayoutParams(registerLayoutParams);
        registerForm.addView(registerTitle);

        //エラーバルーン 名前
        int margin = (int)((double)rootActivity.getScale() * 0.02);
        nameErrorBox = new FrameLayout(getActivity());
        nameErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        // Top, right and bottom padding inside each balloon, 20 px at getScale() 1000. The left
        // padding is 0 because the message text carries its own left margin of the same size, set
        // a few lines below.
        nameErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams nameErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The balloon's 0.03 left margin matches the left margin of the input boxes, so balloons
        // line up with the fields, 30 px each at getScale() 1000.
        nameErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        nameErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        nameErrorBox.setLayoutParams(nameErrorLayoutParams);

        //エラーバルーン テキスト
        nameErrorText = new TextView(getActivity());
        nameErrorText.setTextSize(13f * rootActivity.getZoomScale());
        nameErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams nameErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Message text sits at the left, centred vertically, and its left margin takes the place
        // of the balloon's zero left padding.
        nameErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        nameErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        nameErrorText.setLayoutParams(nameErrorLayoutParams2);

        // The balloon is attached to the form while its text is still empty; validateForm fills in
        // the message before it shows the balloon.
        nameErrorBox.addView(nameErrorText);

        //エラーバルーンを表示
        registerForm.addView(nameErrorBox);
        // GONE rather than INVISIBLE, so a hidden balloon takes no height and the intro text sits
        // directly under the title until a check fails.
        nameErrorBox.setVisibility(View.GONE);

        //エラーバルーン フリガナ
        margin = (int)((double)rootActivity.getScale() * 0.02);
        // This and every following balloon repeats the name balloon's recipe exactly, differing
        // only in which field pair it fills, and each is added in the same order validateForm
        // checks the fields.
        kanaErrorBox = new FrameLayout(getActivity());
        kanaErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        kanaErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams kanaErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        kanaErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        kanaErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        kanaErrorBox.setLayoutParams(kanaErrorLayoutParams);

        //エラーバルーン テキスト
        kanaErrorText = new TextView(getActivity());
        kanaErrorText.setTextSize(13f * rootActivity.getZoomScale());
        kanaErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams kanaErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        kanaErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        kanaErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        kanaErrorText.setLayoutParams(kanaErrorLayoutParams2);

        kanaErrorBox.addView(kanaErrorText);

        //エラーバルーンを表示
        registerForm.addView(kanaErrorBox);
        kanaErrorBox.setVisibility(View.GONE);

        //エラーバルーン 性別
        margin = (int)((double)rootActivity.getScale() * 0.02);
        genderErrorBox = new FrameLayout(getActivity());
        genderErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        genderErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams genderErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        genderErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        genderErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        genderErrorBox.setLayoutParams(genderErrorLayoutParams);

        //エラーバルーン テキスト
        genderErrorText = new TextView(getActivity());
        genderErrorText.setTextSize(13f * rootActivity.getZoomScale());
        genderErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams genderErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        genderErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        genderErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        genderErrorText.setLayoutParams(genderErrorLayoutParams2);

        genderErrorBox.addView(genderErrorText);

        //エラーバルーンを表示
        registerForm.addView(genderErrorBox);
        genderErrorBox.setVisibility(View.GONE);

        //エラーバルーン 郵便番号
        margin = (int)((double)rootActivity.getScale() * 0.02);
        zipErrorBox = new FrameLayout(getActivity());
        zipErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        zipErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams zipErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        zipErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        zipErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        zipErrorBox.setLayoutParams(zipErrorLayoutParams);

        //エラーバルーン テキスト
        zipErrorText = new TextView(getActivity());
        zipErrorText.setTextSize(13f * rootActivity.getZoomScale());
        zipErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams zipErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        zipErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        zipErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        zipErrorText.setLayoutParams(zipErrorLayoutParams2);

        zipErrorBox.addView(zipErrorText);

        //エラーバルーンを表示
        registerForm.addView(zipErrorBox);
        zipErrorBox.setVisibility(View.GONE);

        //エラーバルーン 住所
        margin = (int)((double)rootActivity.getScale() * 0.02);
        addressErrorBox = new FrameLayout(getActivity());
        addressErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        addressErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams addressErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        addressErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        addressErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        addressErrorBox.setLayoutParams(addressErrorLayoutParams);

        //エラーバルーン テキスト
        addressErrorText = new TextView(getActivity());
        addressErrorText.setTextSize(13f * rootActivity.getZoomScale());
        addressErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams addressErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        addressErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        addressErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        addressErrorText.setLayoutParams(addressErrorLayoutParams2);

        addressErrorBox.addView(addressErrorText);

        //エラーバルーンを表示
        registerForm.addView(addressErrorBox);
        addressErrorBox.setVisibility(View.GONE);

        //エラーバルーン 番地
        margin = (int)((double)rootActivity.getScale() * 0.02);
        homeErrorBox = new FrameLayout(getActivity());
        homeErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        homeErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams homeErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        homeErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        homeErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        homeErrorBox.setLayoutParams(homeErrorLayoutParams);

        //エラーバルーン テキスト
        homeErrorText = new TextView(getActivity());
        homeErrorText.setTextSize(13f * rootActivity.getZoomScale());
        homeErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams homeErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        homeErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        homeErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        homeErrorText.setLayoutParams(homeErrorLayoutParams2);

        homeErrorBox.addView(homeErrorText);

        //エラーバルーンを表示
        registerForm.addView(homeErrorBox);
        homeErrorBox.setVisibility(View.GONE);

        //エラーバルーン アパート
        margin = (int)((double)rootActivity.getScale() * 0.02);
        apartmentErrorBox = new FrameLayout(getActivity());
        apartmentErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        apartmentErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams apartmentErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        apartmentErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        apartmentErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        apartmentErrorBox.setLayoutParams(apartmentErrorLayoutParams);

        //エラーバルーン テキスト
        apartmentErrorText = new TextView(getActivity());
        apartmentErrorText.setTextSize(13f * rootActivity.getZoomScale());
        apartmentErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams apartmentErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        apartmentErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        apartmentErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        apartmentErrorText.setLayoutParams(apartmentErrorLayoutParams2);

        apartmentErrorBox.addView(apartmentErrorText);

        //エラーバルーンを表示
        registerForm.addView(apartmentErrorBox);
        // Apartment is optional, so validateForm shows this balloon only when the apartment text
        // is longer than 40 characters.
        apartmentErrorBox.setVisibility(View.GONE);

        //エラーバルーン 電話番号
        margin = (int)((double)rootActivity.getScale() * 0.02);
        phoneErrorBox = new FrameLayout(getActivity());
        phoneErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        phoneErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams phoneErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        phoneErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        phoneErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        phoneErrorBox.setLayoutParams(phoneErrorLayoutParams);

        //エラーバルーン テキスト
        phoneErrorText = new TextView(getActivity());
        phoneErrorText.setTextSize(13f * rootActivity.getZoomScale());
        phoneErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams phoneErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        phoneErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        phoneErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        phoneErrorText.setLayoutParams(phoneErrorLayoutParams2);

        phoneErrorBox.addView(phoneErrorText);

        //エラーバルーンを表示
        registerForm.addView(phoneErrorBox);
        phoneErrorBox.setVisibility(View.GONE);

        //エラーバルーン E-Mail
        margin = (int)((double)rootActivity.getScale() * 0.02);
        emailErrorBox = new FrameLayout(getActivity());
        emailErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        emailErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams emailErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        emailErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        emailErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        emailErrorBox.setLayoutParams(emailErrorLayoutParams);

        //エラーバルーン テキスト
        emailErrorText = new TextView(getActivity());
        emailErrorText.setTextSize(13f * rootActivity.getZoomScale());
        emailErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams emailErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        emailErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        emailErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        emailErrorText.setLayoutParams(emailErrorLayoutParams2);

        emailErrorBox.addView(emailErrorText);

        //エラーバルーンを表示
        registerForm.addView(emailErrorBox);
        // Besides validateForm, validateEmail shows and hides this balloon directly, depending on
        // whether the address matches its pattern.
        emailErrorBox.setVisibility(View.GONE);

        //エラーバルーン 都道府県
        margin = (int)((double)rootActivity.getScale() * 0.02);
        prefectureErrorBox = new FrameLayout(getActivity());
        prefectureErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        prefectureErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams prefectureErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        prefectureErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        prefectureErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        prefectureErrorBox.setLayoutParams(prefectureErrorLayoutParams);

        //エラーバルーン テキスト
        prefectureErrorText = new TextView(getActivity());
        prefectureErrorText.setTextSize(13f * rootActivity.getZoomScale());
        prefectureErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams prefectureErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        prefectureErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        prefectureErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        prefectureErrorText.setLayoutParams(prefectureErrorLayoutParams2);

        prefectureErrorBox.addView(prefectureErrorText);

        //エラーバルーンを表示
        registerForm.addView(prefectureErrorBox);
        prefectureErrorBox.setVisibility(View.GONE);

        //エラーバルーン 企業名/ショップ名
        margin = (int)((double)rootActivity.getScale() * 0.02);
        shopErrorBox = new FrameLayout(getActivity());
        shopErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        shopErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams shopErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        shopErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        shopErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        shopErrorBox.setLayoutParams(shopErrorLayoutParams);

        //エラーバルーン テキスト
        shopErrorText = new TextView(getActivity());
        shopErrorText.setTextSize(13f * rootActivity.getZoomScale());
        shopErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams shopErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        shopErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        shopErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        shopErrorText.setLayoutParams(shopErrorLayoutParams2);

        shopErrorBox.addView(shopErrorText);

        //エラーバルーンを表示
        registerForm.addView(shopErrorBox);
        shopErrorBox.setVisibility(View.GONE);

        //エラーバルーン 利用規約同意
        margin = (int)((double)rootActivity.getScale() * 0.02);
        // Last of the twelve balloons; validateForm decides it from the visibility of
        // agreementCheckImage rather than from any input text.
        agreementErrorBox = new FrameLayout(getActivity());
        agreementErrorBox.setBackgroundResource(R.drawable.layout_border_error);
        agreementErrorBox.setPadding(0, margin, margin, margin);
        LinearLayout.LayoutParams agreementErrorLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        agreementErrorLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        agreementErrorLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        agreementErrorBox.setLayoutParams(agreementErrorLayoutParams);

        //エラーバルーン テキスト
        agreementErrorText = new TextView(getActivity());
        agreementErrorText.setTextSize(13f * rootActivity.getZoomScale());
        agreementErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams agreementErrorLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        agreementErrorLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        agreementErrorLayoutParams2.leftMargin = (int)((double)rootActivity.getScale() * 0.02);
        agreementErrorText.setLayoutParams(agreementErrorLayoutParams2);

        agreementErrorBox.addView(agreementErrorText);

        //エラーバルーンを表示
        registerForm.addView(agreementErrorBox);
        agreementErrorBox.setVisibility(View.GONE);

        //登録詳細
        TextView registerDetail = new TextView(getActivity());
        // Intro text. The link-coloured part and the plain remainder that follow are placed side
        // by side in one horizontal row below it.
        registerDetail.setText(resources.getString(R.string.register_detail));
        registerDetail.setTextSize(12f * rootActivity.getZoomScale());
        registerDetail.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams registerDetailLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerDetailLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        registerDetailLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.05);
        registerDetail.setLayoutParams(registerDetailLayoutParams);
        registerForm.addView(registerDetail);

        //登録詳細
        LinearLayout linearRegisterDetail = new LinearLayout(getActivity());
        linearRegisterDetail.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisterDetailLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisterDetailLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisterDetail.setLayoutParams(linearRegisterDetailLayoutParams);

        //登録詳細の一部リンク
        TextView registerDetailLink = new TextView(getActivity());
        registerDetailLink.setText(resources.getString(R.string.register_detail_link));
        registerDetailLink.setTextSize(12f * rootActivity.getZoomScale());
        registerDetailLink.setTextColor(Color.rgb(33, 174, 230));
        LinearLayout.LayoutParams registerDetailLinkLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerDetailLink.setLayoutParams(registerDetailLinkLayoutParams);
        // Tapping the link-coloured part pops the fragment back stack, leaving this form; nothing
        // typed here is kept or sent.
        registerDetailLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rootActivity.getSupportFragmentManager().popBackStack();
            }
        });

        linearRegisterDetail.addView(registerDetailLink);

        //登録詳細の一部リンクではない残り部分
        TextView registerDetailLink2 = new TextView(getActivity());
        registerDetailLink2.setText(resources.getString(R.string.register_detail2));
        registerDetailLink2.setTextSize(12f * rootActivity.getZoomScale());
        registerDetailLink2.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams registerDetailLink2LayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerDetailLink2.setLayoutParams(registerDetailLink2LayoutParams);

        linearRegisterDetail.addView(registerDetailLink2);

        // The link-and-remainder row is added after the intro text, keeping the two in that order
        // above the first field.
        registerForm.addView(linearRegisterDetail);

        //名前登録欄
        LinearLayout linearRegisteName = new LinearLayout(getActivity());
        linearRegisteName.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteNameLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteNameLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteNameLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.05);
        linearRegisteName.setLayoutParams(linearRegisteNameLayoutParams);

        //名前
        TextView nameText = new TextView(getActivity());
        nameText.setText(resources.getString(R.string.register_name));
        nameText.setTextSize(13f * rootActivity.getZoomScale());
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        nameText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams nameTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        nameTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        nameText.setLayoutParams(nameTextLayoutParams);

        linearRegisteName.addView(nameText);

        //必須画像
        String directoryImage = AppSettings.getInstance(getActivity().getApplicationContext()).getImageDirectory() + "hakuju/register_require.png";
        // Path of the required-field mark under the app's image directory; this same File is
        // reused for the mark on every required label below.
        File fileRegister = new File(directoryImage);

        // Each required label loads the mark from the file on its own; this first one is for the
        // name row.
        Bitmap bitmapRegister = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        // Scaling runs only when the zoom is not exactly 1. At zoom 1.5 a 40 x 20 px mark is
        // scaled to 60 x 30 px.
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegister.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegister.getHeight() * rootActivity.getZoomScale();
            bitmapRegister = CommonMethod.scaleBitmap(bitmapRegister, width, height);
        }

        ImageView registerView = new ImageView(getActivity());
        registerView.setImageBitmap(bitmapRegister);
        LinearLayout.LayoutParams registerViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Small offsets place the mark just after the label text: at getScale() 1000 that is 10 px
        // to the right and 6 px down.
        registerViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerView.setLayoutParams(registerViewLayoutParams);

        linearRegisteName.addView(registerView);

        //帯
        registerForm.addView(linearRegisteName);

        //名前入力欄
        FrameLayout nameInputLayout = new FrameLayout(getActivity());
        // Bordered frame whose height is a tenth of getScale(), 100 px at 1000; the EditText added
        // inside it fills it.
        nameInputLayout.setBackgroundResource(R.drawable.layout_border);
        ViewGroup.LayoutParams nameInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) nameInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) nameInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        nameInputLayout.setLayoutParams(nameInputLayoutParams);

        //名前入力欄 入力欄
        nameInput = new EditText(getActivity());
        // The EditText's own background is removed so only the frame's border shows, and
        // bringToFront keeps the input above any other child of the frame.
        nameInput.setBackground(null);
        nameInput.bringToFront();
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The product is cut to an int before the division by scaleFactor2: at zoom 1.2, 13 * 1.2
        // = 15.6 becomes 15 and is then divided. The same formula sizes every text input on the
        // form.
        nameInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        // setSingleLine together with setMaxLines(1) keeps the entry on one line, which suits a
        // value that is sent on as a single string.
        nameInput.setSingleLine();
        nameInput.setEnabled(true);
        nameInput.setMaxLines(1);

        // TextWatcherを追加
        nameInput.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged does any work; the other two callbacks are left empty.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                // Applies the same size formula again after each edit; while the zoom and
                // scaleFactor2 stay the same, the size stays what it was set to when the input was
                // created.
                nameInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams nameInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Fills the bordered frame; the small top margin, 20 px at getScale() 1000, shifts the
        // text down inside the frame.
        nameInputLayoutParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        nameInputLayoutParams2.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        nameInput.setLayoutParams(nameInputLayoutParams2);

        // The EditText goes into the bordered frame and the frame into the form, so the border and
        // the input sit as one row.
        nameInputLayout.addView(nameInput);

        //名前 入力欄を表示
        registerForm.addView(nameInputLayout);

        //フリガナ登録欄
        LinearLayout linearRegisteKana = new LinearLayout(getActivity());
        linearRegisteKana.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteKanaLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteKanaLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteKanaLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteKana.setLayoutParams(linearRegisteKanaLayoutParams);

        //フリガナ
        TextView kanaText = new TextView(getActivity());
        kanaText.setText(resources.getString(R.string.register_name_kana));
        kanaText.setTextSize(13f * rootActivity.getZoomScale());
        kanaText.setTypeface(Typeface.DEFAULT_BOLD);
        kanaText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams kanaTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        kanaTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        kanaText.setLayoutParams(kanaTextLayoutParams);

        linearRegisteKana.addView(kanaText);

        //必須画像
        Bitmap bitmapRegisterKana = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterKana.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterKana.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterKana = CommonMethod.scaleBitmap(bitmapRegisterKana, width, height);
        }

        ImageView registerKanaView = new ImageView(getActivity());
        registerKanaView.setImageBitmap(bitmapRegisterKana);
        LinearLayout.LayoutParams registerKanaViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerKanaViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerKanaViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerKanaView.setLayoutParams(registerKanaViewLayoutParams);

        linearRegisteKana.addView(registerKanaView);

        //帯
        registerForm.addView(linearRegisteKana);

        //フリガナ入力欄
        FrameLayout kanaInputLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams kanaInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) kanaInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) kanaInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        kanaInputLayout.setLayoutParams(kanaInputLayoutParams);
        kanaInputLayout.setBackgroundResource(R.drawable.layout_border);

        //フリガナ入力欄 入力欄
        kanaInput = new EditText(getActivity());
        kanaInput.setBackground(null);
        kanaInput.bringToFront();
        // Plain text input with the same size formula and single-line settings as the name input.
        kanaInput.setInputType(InputType.TYPE_CLASS_TEXT);
        kanaInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        kanaInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        kanaInput.setSingleLine();
        kanaInput.setEnabled(true);
        kanaInput.setMaxLines(1);

        // TextWatcherを追加
        kanaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                kanaInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams kanaInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        kanaInputLayoutParams2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        kanaInputLayoutParams2.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        nameInput.setLayoutParams(kanaInputLayoutParams2);

        kanaInputLayout.addView(kanaInput);

        //フリガナ 入力欄を表示
        registerForm.addView(kanaInputLayout);

        //性別登録欄
        LinearLayout linearRegisteGender = new LinearLayout(getActivity());
        linearRegisteGender.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteGenderLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteGenderLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteGenderLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteGender.setLayoutParams(linearRegisteGenderLayoutParams);

        //性別
        TextView genderLabel = new TextView(getActivity());
        genderLabel.setText(resources.getString(R.string.register_gender));
        genderLabel.setTextSize(13f * rootActivity.getZoomScale());
        genderLabel.setTypeface(Typeface.DEFAULT_BOLD);
        genderLabel.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams genderTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        genderTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        genderLabel.setLayoutParams(genderTextLayoutParams);

        linearRegisteGender.addView(genderLabel);

        Bitmap bitmapRegisterGender = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterGender.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterGender.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterGender = CommonMethod.scaleBitmap(bitmapRegisterGender, width, height);
        }

        ImageView registerGenderView = new ImageView(getActivity());
        registerGenderView.setImageBitmap(bitmapRegisterGender);
        LinearLayout.LayoutParams registerGenderViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerGenderViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerGenderViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerGenderView.setLayoutParams(registerGenderViewLayoutParams);

        linearRegisteGender.addView(registerGenderView);

        // The label row is added before its drop-down frame, so it appears directly above it.
        registerForm.addView(linearRegisteGender);

        //性別 ドロップダウンリスト
        FrameLayout genderDropList = new FrameLayout(getActivity());
        ViewGroup.LayoutParams genderDropListLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) genderDropListLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) genderDropListLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        genderDropList.setLayoutParams(genderDropListLayoutParams);
        genderDropList.setBackgroundResource(R.drawable.layout_border);

        //性別リストを格納
        String genderTitle = resources.getString(R.string.dialog_attribute_title);
        // Gender options come from a string array resource and are copied into an
        // ArrayList<Object>, the list type createDropdownSpinner is given here; array order is
        // spinner position order.
        final String[] genderStringArray = resources.getStringArray(R.array.array_gender_attr);
        final ArrayList<Object> genderArrayList = new ArrayList<>();

        for (String str : genderStringArray) {
            genderArrayList.add(str);
        }

        // The spinner is titled with the dialog title read just above; the prefecture and shop
        // spinners later reuse that same title string.
        genderSpinner = CommonMethod.createDropdownSpinner(getActivity(), genderArrayList);
        genderSpinner.set_title(genderTitle);

        // Turns a chosen position into the label shown in genderText. Positions index
        // genderArrayList, the same list the spinner was built from, so position 1 shows the
        // array's second entry.
        AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Callbacks that arrive without a preceding tap on the frame are dropped. The flag
                // is lowered before any other work, so a second callback from the same tap is
                // dropped as well.
                if(!genderSelecting) {
                    return;
                }
                genderSelecting = false;

                String str = (String) genderArrayList.get(position);
                genderText.setText(str);

                // INVISIBLE keeps the arrow's space in the frame; no code in this class makes it
                // visible again.
                genderArrow.setVisibility(View.INVISIBLE);
            }

            public void onNothingSelected(AdapterView parent) {
            }
        };
        // The same listener is registered through both selection hooks SettingsSpinner offers, so
        // either kind of selection event goes through the same guard and handling.
        genderSpinner.setOnItemSelectedListener(genderListener);
        genderSpinner.setOnItemSelectedEvenIfUnchangedListener(genderListener);

        //下矢印の画像
        String directorygenderImage = AppSettings.getInstance(getActivity().getApplicationContext()).getImageDirectory() + "hakuju/register_arrow-down.png";
        // Down-arrow image file; the birthday row reuses this File, while the prefecture and shop
        // rows build the same path again.
        File filegenderRegister = new File(directorygenderImage);

        Bitmap bitmapgenderRegister = BitmapLoader.loadBitmap(filegenderRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapgenderRegister.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapgenderRegister.getHeight() * rootActivity.getZoomScale();
            bitmapgenderRegister = CommonMethod.scaleBitmap(bitmapgenderRegister, width, height);
        }

        genderArrow = new ImageView(getActivity());
        genderArrow.setImageBitmap(bitmapgenderRegister);

        genderDropList.addView(genderArrow);

        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The arrow is pinned to the right edge and centred vertically, 10 px in from the border
        // at getScale() 1000.
        imageLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        imageLayoutParams.rightMargin = (int)((double)rootActivity.getScale() * 0.01);
        genderArrow.setLayoutParams(imageLayoutParams);

        //ドロップダウンリストのテキスト
        genderText = new TextView(getActivity());
        genderText.setTextColor(Color.rgb(34, 34, 34));
        // Cast to int, unlike the label sizes: at zoom 1.5, 19.5 becomes 19 sp.
        genderText.setTextSize((int)(13f * rootActivity.getZoomScale()));
        genderText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Left padding of 20 raw pixels, not scaled by getScale() or the zoom, unlike the other
        // offsets on this form.
        genderText.setPadding(20, 0, 0, 0);

        //ドロップダウンリストをクリックした時の処理
        genderDropList.setOnClickListener(new View.OnClickListener() {
            // The whole bordered frame is the tap target. It raises genderSelecting first and then
            // opens the hidden spinner, so the listener accepts the selection that follows.
            public void onClick(View view) {
                //処理中フラグを立てる
                genderSelecting = true;

                genderSpinner.performClick();
            }
        });

        FrameLayout.LayoutParams genderTextLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        genderTextLayoutParams2.gravity = Gravity.CENTER_VERTICAL;

        //spinner非表示
        genderSpinner.setVisibility(View.INVISIBLE);

        // The spinner is hidden with INVISIBLE, so it stays laid out in the frame while only the
        // arrow and genderText show. Children of a FrameLayout are drawn in the order they are
        // added, so the text added after the arrow and the spinner is drawn over both.
        genderDropList.addView(genderSpinner);

        genderText.setLayoutParams(genderTextLayoutParams2);

        genderDropList.addView(genderText);

        registerForm.addView(genderDropList);

        //生年月日登録欄
        LinearLayout linearRegisteBitrhday = new LinearLayout(getActivity());
        linearRegisteBitrhday.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteNameBitrhdayLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteNameBitrhdayLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteNameBitrhdayLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteBitrhday.setLayoutParams(linearRegisteNameBitrhdayLayoutParams);

        //生年月日
        TextView bitrhdayText = new TextView(getActivity());
        bitrhdayText.setText(resources.getString(R.string.register_bitrhday));
        bitrhdayText.setTextSize(13f * rootActivity.getZoomScale());
        bitrhdayText.setTypeface(Typeface.DEFAULT_BOLD);
        bitrhdayText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams bitrhdayTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        bitrhdayTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        bitrhdayText.setLayoutParams(bitrhdayTextLayoutParams);

        linearRegisteBitrhday.addView(bitrhdayText);

        // The birthday label row holds only the label, with no required mark, and validateForm has
        // no birthday check, so an empty birthday passes.
        registerForm.addView(linearRegisteBitrhday);

        //誕生日
        FrameLayout bitrhdayLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams bitrhdayLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) bitrhdayLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) bitrhdayLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        bitrhdayLayout.setLayoutParams(bitrhdayLayoutParams);
        bitrhdayLayout.setBackgroundResource(R.drawable.layout_border);

        //下矢印の画像
        Bitmap bitmapBitrhday = BitmapLoader.loadBitmap(filegenderRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapBitrhday.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapBitrhday.getHeight() * rootActivity.getZoomScale();
            bitmapBitrhday = CommonMethod.scaleBitmap(bitmapBitrhday, width, height);
        }

        // The birthday arrow uses the down-arrow File kept from the gender row, scaled by the same
        // zoom rule.
        birthdayArrow = new ImageView(getActivity());
        birthdayArrow.setImageBitmap(bitmapBitrhday);

        FrameLayout.LayoutParams bitrhdayImageLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bitrhdayImageLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        bitrhdayImageLayoutParams.rightMargin = (int)((double)rootActivity.getScale() * 0.01);
        birthdayArrow.setLayoutParams(bitrhdayImageLayoutParams);

        bitrhdayLayout.addView(birthdayArrow);

        //テキスト
        birthdayText = new TextView(getActivity());
        birthdayText.setTextColor(Color.rgb(34, 34, 34));
        birthdayText.setTextSize((int)(13f * rootActivity.getZoomScale()));
        // Inner gravity is set to right while the layout gravity is left; with a WRAP_CONTENT
        // width the text box is only as wide as its text, so the text sits at the frame's left.
        birthdayText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        birthdayText.setPadding(20, 0, 0, 0);

        FrameLayout.LayoutParams bitrhdayTextLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bitrhdayTextLayoutParams2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        birthdayText.setLayoutParams(bitrhdayTextLayoutParams2);

        bitrhdayLayout.addView(birthdayText);

        //クリックイベント
        bitrhdayLayout.setOnClickListener(new View.OnClickListener() {
            // Opens BirthdayDatePickerFragment as a dialog, passing HAKUJU under the key type.
            // This class offers setBirthday and the public birthdayParam field as the ways the
            // birthday gets filled in.
            public void onClick(View view) {
                // A new Bundle and a new dialog instance are made on every tap.
                Bundle bundle = new Bundle();
                bundle.putString("type", "HAKUJU");

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                BirthdayDatePickerFragment dialog = BirthdayDatePickerFragment.newInstance();

                dialog.setArguments(bundle);
                // DialogFragment.show with a transaction commits that transaction itself, here
                // under the tag Tag, so no separate commit call follows.
                dialog.show(transaction, "Tag");
            }
        });

        registerForm.addView(bitrhdayLayout);

        //郵便番号登録欄
        LinearLayout linearRegisteZip = new LinearLayout(getActivity());
        linearRegisteZip.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteZipLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteZipLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteZipLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteZip.setLayoutParams(linearRegisteZipLayoutParams);

        //郵便番号
        TextView bitrhdayZip = new TextView(getActivity());
        bitrhdayZip.setText(resources.getString(R.string.register_zip_code));
        bitrhdayZip.setTextSize(13f * rootActivity.getZoomScale());
        bitrhdayZip.setTypeface(Typeface.DEFAULT_BOLD);
        bitrhdayZip.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams bitrhdayZipLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        bitrhdayZipLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        bitrhdayZip.setLayoutParams(bitrhdayZipLayoutParams);

        linearRegisteZip.addView(bitrhdayZip);

        //必須画像
        Bitmap bitmapRegisterZip = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterZip.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterZip.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterZip = CommonMethod.scaleBitmap(bitmapRegisterZip, width, height);
        }

        ImageView registerZipView = new ImageView(getActivity());
        registerZipView.setImageBitmap(bitmapRegisterZip);
        LinearLayout.LayoutParams registerZipViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerZipViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerZipViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerZipView.setLayoutParams(registerZipViewLayoutParams);

        linearRegisteZip.addView(registerZipView);

        registerForm.addView(linearRegisteZip);

        //郵便番号
        LinearLayout linearRegisteZipAll = new LinearLayout(getActivity());
        linearRegisteZipAll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteZipAllLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteZipAll.setLayoutParams(linearRegisteZipAllLayoutParams);

        //郵便番号入力欄
        FrameLayout zipInputLayout = new FrameLayout(getActivity());
        // The zip frame is 0.4 of getScale() wide, 400 px at 1000, leaving room on the same row
        // for the lookup button.
        ViewGroup.LayoutParams zipInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * 0.4),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) zipInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) zipInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        zipInputLayout.setLayoutParams(zipInputLayoutParams);
        zipInputLayout.setBackgroundResource(R.drawable.layout_border);

        //郵便番号入力欄 入力欄
        zipInput = new EditText(getActivity());
        zipInput.setBackground(null);
        zipInput.bringToFront();
        // Number input class, so a numeric keyboard is offered; validateForm checks only emptiness
        // and length, not that the text is digits.
        zipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        zipInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        zipInput.setSingleLine();
        zipInput.setEnabled(true);
        zipInput.setMaxLines(1);

        // TextWatcherを追加
        zipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                zipInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams zipInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        zipInputLayoutParams2.gravity = Gravity.RIGHT;
        nameInput.setLayoutParams(zipInputLayoutParams2);

        zipInputLayout.addView(zipInput);

        //郵便番号 入力欄を表示
        linearRegisteZipAll.addView(zipInputLayout);

        //郵便番号 ボタン画像
        String directoryZipImage = AppSettings.getInstance(getActivity().getApplicationContext()).getImageDirectory() + "hakuju/register_btn_zip.png";
        File fileZipRegister = new File(directoryZipImage);

        // Lookup button image, scaled by the same zoom rule as the other images.
        Bitmap bitmapRegisterZipBtn = BitmapLoader.loadBitmap(fileZipRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterZipBtn.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterZipBtn.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterZipBtn = CommonMethod.scaleBitmap(bitmapRegisterZipBtn, width, height);
        }

        ImageView registerZipBtnView = new ImageView(getActivity());
        registerZipBtnView.setImageBitmap(bitmapRegisterZipBtn);
        LinearLayout.LayoutParams registerZipBtnViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // BOTTOM gravity lines the button up with the lower part of the row, since the zip frame
        // beside it carries a top margin the button does not.
        registerZipBtnViewLayoutParams.gravity = Gravity.BOTTOM;
        registerZipBtnViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        registerZipBtnView.setLayoutParams(registerZipBtnViewLayoutParams);

        linearRegisteZipAll.addView(registerZipBtnView);

        // Sends the current zip text, which may be empty, to the host; no check runs first.
        // setAddress is the public method that writes text into the address input.
        registerZipBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();

                args.putString("zipcode", zipInput.getText().toString());

                // callback is inherited from AbstractCommonFragment; the route name
                // get_location_hakuju and the zipcode argument are all this screen passes along.
                callback.navigateTo(tag, "get_location_hakuju", args);
            }
        });

        // The zip frame and the lookup button are added as one horizontal row, so they sit side by
        // side.
        registerForm.addView(linearRegisteZipAll);

        //住所登録欄
        LinearLayout linearRegisteAddress = new LinearLayout(getActivity());
        linearRegisteAddress.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteAddressLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteAddressLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteAddressLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteAddress.setLayoutParams(linearRegisteAddressLayoutParams);

        //住所
        TextView addressText = new TextView(getActivity());
        addressText.setText(resources.getString(R.string.register_post_address));
        addressText.setTextSize(13f * rootActivity.getZoomScale());
        addressText.setTypeface(Typeface.DEFAULT_BOLD);
        addressText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams addressTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addressTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        addressText.setLayoutParams(addressTextLayoutParams);

        linearRegisteAddress.addView(addressText);

        //必須画像
        Bitmap bitmapRegisterAddress = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterAddress.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterAddress.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterAddress = CommonMethod.scaleBitmap(bitmapRegisterAddress, width, height);
        }

        ImageView registerAddressView = new ImageView(getActivity());
        registerAddressView.setImageBitmap(bitmapRegisterAddress);
        LinearLayout.LayoutParams registerAddressViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerAddressViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerAddressViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerAddressView.setLayoutParams(registerAddressViewLayoutParams);

        linearRegisteAddress.addView(registerAddressView);

        registerForm.addView(linearRegisteAddress);

        //住所 入力欄
        FrameLayout addressInputLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams addressInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) addressInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) addressInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        addressInputLayout.setLayoutParams(addressInputLayoutParams);
        addressInputLayout.setBackgroundResource(R.drawable.layout_border);

        // Same single-line plain text setup as the name input; setAddress replaces this input's
        // text directly, and that text is checked like typed text.
        addressInput = new EditText(getActivity());
        addressInput.setBackground(null);
        addressInput.bringToFront();
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT);
        addressInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addressInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        addressInput.setSingleLine();
        addressInput.setEnabled(true);
        addressInput.setMaxLines(1);

        // TextWatcherを追加
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                addressInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams addressInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addressInputLayoutParams2.gravity = Gravity.RIGHT;
        nameInput.setLayoutParams(addressInputLayoutParams2);

        addressInputLayout.addView(addressInput);

        //住所 入力欄を表示
        registerForm.addView(addressInputLayout);

        //番地登録欄
        LinearLayout linearRegisteHome = new LinearLayout(getActivity());
        linearRegisteHome.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteHomeLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteHomeLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteHomeLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteHome.setLayoutParams(linearRegisteHomeLayoutParams);

        //番地
        TextView homeText = new TextView(getActivity());
        homeText.setText(resources.getString(R.string.register_number_home));
        homeText.setTextSize(13f * rootActivity.getZoomScale());
        homeText.setTypeface(Typeface.DEFAULT_BOLD);
        homeText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams homeTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        homeTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        homeText.setLayoutParams(homeTextLayoutParams);

        linearRegisteHome.addView(homeText);

        //必須画像
        Bitmap bitmapRegisterHome = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterHome.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterHome.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterHome = CommonMethod.scaleBitmap(bitmapRegisterHome, width, height);
        }

        ImageView registerHomeView = new ImageView(getActivity());
        registerHomeView.setImageBitmap(bitmapRegisterHome);
        LinearLayout.LayoutParams registerHomeViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerHomeViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerHomeViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerHomeView.setLayoutParams(registerHomeViewLayoutParams);

        linearRegisteHome.addView(registerHomeView);

        registerForm.addView(linearRegisteHome);

        //番地 入力欄
        FrameLayout homeInputLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams homeInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) homeInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) homeInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        homeInputLayout.setLayoutParams(homeInputLayoutParams);
        homeInputLayout.setBackgroundResource(R.drawable.layout_border);

        homeInput = new EditText(getActivity());
        homeInput.setBackground(null);
        homeInput.bringToFront();
        homeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        homeInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        homeInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        homeInput.setSingleLine();
        homeInput.setEnabled(true);
        homeInput.setMaxLines(1);

        // TextWatcherを追加
        homeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                homeInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams homeInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        homeInputLayoutParams2.gravity = Gravity.RIGHT;
        nameInput.setLayoutParams(homeInputLayoutParams2);

        homeInputLayout.addView(homeInput);

        //番地 入力欄を表示
        registerForm.addView(homeInputLayout);

        //アパート 入力欄
        TextView apartmentText = new TextView(getActivity());
        // The apartment label gets no required mark, in line with validateForm, which accepts an
        // empty apartment and only rejects text over 40 characters.
        apartmentText.setText(resources.getString(R.string.register_apartment));
        apartmentText.setTextSize(13f * rootActivity.getZoomScale());
        apartmentText.setTypeface(Typeface.DEFAULT_BOLD);
        apartmentText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams apartmentTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        apartmentTextLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        apartmentTextLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        apartmentText.setLayoutParams(apartmentTextLayoutParams);

        registerForm.addView(apartmentText);

        //アパート 入力欄
        FrameLayout apartmentInputLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams apartmentInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) apartmentInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) apartmentInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        apartmentInputLayout.setLayoutParams(apartmentInputLayoutParams);
        apartmentInputLayout.setBackgroundResource(R.drawable.layout_border);

        apartmentInput = new EditText(getActivity());
        apartmentInput.setBackground(null);
        apartmentInput.bringToFront();
        apartmentInput.setInputType(InputType.TYPE_CLASS_TEXT);
        apartmentInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        apartmentInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        apartmentInput.setSingleLine();
        apartmentInput.setEnabled(true);
        apartmentInput.setMaxLines(1);

        // TextWatcherを追加
        apartmentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                apartmentInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams apartmentInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        apartmentInputLayoutParams2.gravity = Gravity.RIGHT;
        apartmentInput.setLayoutParams(apartmentInputLayoutParams2);

        apartmentInputLayout.addView(apartmentInput);

        registerForm.addView(apartmentInputLayout);

        //電話番号登録欄
        LinearLayout linearRegistePhone = new LinearLayout(getActivity());
        linearRegisteHome.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegistePhoneLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegistePhoneLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegistePhoneLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegistePhone.setLayoutParams(linearRegistePhoneLayoutParams);

        //電話番号
        TextView phoneText = new TextView(getActivity());
        phoneText.setText(resources.getString(R.string.register_phone));
        phoneText.setTextSize(13f * rootActivity.getZoomScale());
        phoneText.setTypeface(Typeface.DEFAULT_BOLD);
        phoneText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams phoneTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        phoneTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        phoneText.setLayoutParams(phoneTextLayoutParams);

        linearRegistePhone.addView(phoneText);

        //必須画像
        Bitmap bitmapRegisterPhone = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterPhone.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterPhone.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterPhone = CommonMethod.scaleBitmap(bitmapRegisterPhone, width, height);
        }

        ImageView registerPhoneView = new ImageView(getActivity());
        registerPhoneView.setImageBitmap(bitmapRegisterPhone);
        LinearLayout.LayoutParams registerPhoneViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerPhoneViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerPhoneViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerPhoneView.setLayoutParams(registerPhoneViewLayoutParams);

        linearRegistePhone.addView(registerPhoneView);

        registerForm.addView(linearRegistePhone);

        //電話番号 入力欄
        FrameLayout phoneInputLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams phoneInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) phoneInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) phoneInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        phoneInputLayout.setLayoutParams(phoneInputLayoutParams);
        phoneInputLayout.setBackgroundResource(R.drawable.layout_border);

        phoneInput = new EditText(getActivity());
        phoneInput.setBackground(null);
        phoneInput.bringToFront();
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        phoneInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        phoneInput.setSingleLine();
        phoneInput.setEnabled(true);
        phoneInput.setMaxLines(1);
        // The hint asks for the number without hyphens; validateForm does not strip anything, so
        // any hyphen or space typed still counts toward the 20-character limit.
        phoneInput.setHint("ハイフン(-)は不要");

        // TextWatcherを追加
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                phoneInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams phoneInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        phoneInputLayoutParams2.gravity = Gravity.RIGHT;
        phoneInput.setLayoutParams(phoneInputLayoutParams2);

        phoneInputLayout.addView(phoneInput);

        //電話番号 入力欄を表示
        registerForm.addView(phoneInputLayout);

        //都道府県登録欄
        LinearLayout linearRegisteCountry = new LinearLayout(getActivity());
        linearRegisteCountry.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearRegisteCountryLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearRegisteCountryLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteCountryLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.03);
        linearRegisteCountry.setLayoutParams(linearRegisteCountryLayoutParams);

        //都道府県
        TextView countryText = new TextView(getActivity());
        countryText.setText(resources.getString(R.string.register_country));
        countryText.setTextSize(13f * rootActivity.getZoomScale());
        countryText.setTypeface(Typeface.DEFAULT_BOLD);
        countryText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams countryTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        countryTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        countryText.setLayoutParams(countryTextLayoutParams);

        linearRegisteCountry.addView(countryText);

        //必須画像
        Bitmap bitmapRegisterCountry = BitmapLoader.loadBitmap(fileRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapRegisterCountry.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapRegisterCountry.getHeight() * rootActivity.getZoomScale();
            bitmapRegisterCountry = CommonMethod.scaleBitmap(bitmapRegisterCountry, width, height);
        }

        ImageView registerCountryView = new ImageView(getActivity());
        registerCountryView.setImageBitmap(bitmapRegisterCountry);
        LinearLayout.LayoutParams registerCountryViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        registerCountryViewLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.01);
        registerCountryViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.006);
        registerCountryView.setLayoutParams(registerCountryViewLayoutParams);

        linearRegisteCountry.addView(registerCountryView);

        registerForm.addView(linearRegisteCountry);

        //都道府県 ドロップダウンリスト
        FrameLayout prefectureDropList = new FrameLayout(getActivity());
        ViewGroup.LayoutParams prefectureDropListLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) prefectureDropListLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) prefectureDropListLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        prefectureDropList.setLayoutParams(prefectureDropListLayoutParams);
        prefectureDropList.setBackgroundResource(R.drawable.layout_border);

        // Must run before the spinner is created, because createDropdownSpinner is handed
        // prefectureNames as loadPrefectures fills it.
        loadPrefectures();

        prefectureSpinner = CommonMethod.createDropdownSpinner(getActivity(), prefectureNames);

        // The title string read for the gender spinner is passed here too.
        prefectureSpinner.set_title(genderTitle);

        AdapterView.OnItemSelectedListener prefectureSelectedListener = new AdapterView.OnItemSelectedListener() {
            // Besides showing the name, a prefecture choice records its id and rebuilds the shop
            // names for it. Example: names [A, B] with ids [13, 27]; choosing position 1 shows B,
            // sets prefectureId to 27 and keeps only shops whose category id is 27.
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(!prefectureSelecting) {
                    return;
                }
                prefectureSelecting = false;

               String str = (String) prefectureNames.get(position);
               prefectureText.setText(str);

                // The (int) cast on an Object element requires that element to be an Integer; any
                // other type throws ClassCastException.
                prefectureId = (int) prefectureIds.get(position);

                // shopNames is rebuilt for the new id before the shop text is cleared; see
                // loadShops for the filter.
                loadShops(prefectureId);

                // Emptying the shop text keeps a shop picked under the previous prefecture from
                // being submitted; validateForm then fails the shop check until a shop is picked
                // again.
                shopText.setText("");

               prefectureArrow.setVisibility(View.INVISIBLE);
            }

            public void onNothingSelected(AdapterView parent) {
            }
        };
        // Registered on both hooks, like the gender listener, so both paths share one guard.
        prefectureSpinner.setOnItemSelectedListener(prefectureSelectedListener);
        prefectureSpinner.setOnItemSelectedEvenIfUnchangedListener(prefectureSelectedListener);

        //下矢印の画像
        String directoryPrefectureImage = AppSettings.getInstance(getActivity().getApplicationContext()).getImageDirectory() + "hakuju/register_arrow-down.png";
        File filePrefectureRegister = new File(directoryPrefectureImage);

        Bitmap bitmapPrefectureRegister = BitmapLoader.loadBitmap(filePrefectureRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapPrefectureRegister.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapPrefectureRegister.getHeight() * rootActivity.getZoomScale();
            bitmapPrefectureRegister = CommonMethod.scaleBitmap(bitmapPrefectureRegister, width, height);
        }

        prefectureArrow = new ImageView(getActivity());
        prefectureArrow.setImageBitmap(bitmapPrefectureRegister);

        prefectureDropList.addView(prefectureArrow);

        FrameLayout.LayoutParams prefectureImageLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        prefectureImageLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        prefectureImageLayoutParams.rightMargin = (int)((double)rootActivity.getScale() * 0.01);
        prefectureArrow.setLayoutParams(prefectureImageLayoutParams);

        //ドロップダウンリストのテキスト
        prefectureText = new TextView(getActivity());
        // The hint shows while the text is empty, and getText() still returns empty text then,
        // which is what validateForm tests.
        prefectureText.setHint("都道府県");
        prefectureText.setTextColor(Color.rgb(34, 34, 34));
        prefectureText.setTextSize((int)(13f * rootActivity.getZoomScale()));
        prefectureText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        prefectureText.setPadding(20, 0, 0, 0);

        //ドロップダウンリストをクリックした時の処理
        prefectureDropList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //処理中フラグを立てる
                prefectureSelecting = true;

                prefectureSpinner.performClick();
            }
        });

        FrameLayout.LayoutParams prefectureTextLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        prefectureTextLayoutParams2.gravity = Gravity.CENTER_VERTICAL;

        //spinner非表示
        prefectureSpinner.setVisibility(View.INVISIBLE);

        prefectureDropList.addView(prefectureSpinner);

        prefectureText.setLayoutParams(prefectureTextLayoutParams2);

        prefectureDropList.addView(prefectureText);

        registerForm.addView(prefectureDropList);

        //ショップ名 ドロップダウンリスト
        FrameLayout shopDropList = new FrameLayout(getActivity());
        ViewGroup.LayoutParams shopDropListLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) shopDropListLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) shopDropListLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        shopDropList.setLayoutParams(shopDropListLayoutParams);
        shopDropList.setBackgroundResource(R.drawable.layout_border);

        // Fills shopNames for the current prefectureId, 0 at this point, before the shop spinner
        // below is built from that list.
        loadShops(prefectureId);

        // Built from shopNames as filled by the call just above.
        shopSpinner = CommonMethod.createDropdownSpinner(getActivity(), shopNames);

        shopSpinner.set_title(genderTitle);

        // Shows the shop name at the chosen position. Positions index shopNames, which loadShops
        // refills, so the list read here is the one current when the callback arrives.
        shopListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if(!shopSelecting) {
                    return;
                }
                shopSelecting = false;

                String str = (String) shopNames.get(position);
                shopText.setText(str);

                shopArrow.setVisibility(View.INVISIBLE);
            }

            public void onNothingSelected(AdapterView parent) {
            }
        };

        //下矢印の画像
        String directoryShopImage = AppSettings.getInstance(getActivity().getApplicationContext()).getImageDirectory() + "hakuju/register_arrow-down.png";
        File fileShopRegister = new File(directoryShopImage);

        Bitmap bitmapShopRegister = BitmapLoader.loadBitmap(fileShopRegister.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1f) {
            float width = (float)bitmapShopRegister.getWidth() * rootActivity.getZoomScale();
            float height = (float)bitmapShopRegister.getHeight() * rootActivity.getZoomScale();
            bitmapShopRegister = CommonMethod.scaleBitmap(bitmapShopRegister, width, height);
        }

        shopArrow = new ImageView(getActivity());
        shopArrow.setImageBitmap(bitmapShopRegister);

        shopDropList.addView(shopArrow);

        FrameLayout.LayoutParams shopImageLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        shopImageLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        shopImageLayoutParams.rightMargin = (int)((double)rootActivity.getScale() * 0.01);
        shopArrow.setLayoutParams(shopImageLayoutParams);

        //ドロップダウンリストのテキスト
        shopText = new TextView(getActivity());
        // Hint for the empty shop field; when the prefecture listener empties shopText, the hint
        // shows again.
        shopText.setHint("ご利用店舗名");
        shopText.setTextColor(Color.rgb(34, 34, 34));
        shopText.setTextSize((int)(13f * rootActivity.getZoomScale()));
        shopText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        shopText.setPadding(20, 0, 0, 0);

        //ドロップダウンリストをクリックした時の処理
        shopDropList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //処理中フラグを立てる
                shopSelecting = true;

                shopSpinner.performClick();
            }
        });

        FrameLayout.LayoutParams shopTextLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        shopTextLayoutParams2.gravity = Gravity.CENTER_VERTICAL;

        //spinner非表示
        shopSpinner.setVisibility(View.INVISIBLE);

        shopDropList.addView(shopSpinner);

        shopText.setLayoutParams(shopTextLayoutParams2);

        shopDropList.addView(shopText);

        registerForm.addView(shopDropList);

        //注釈
        TextView noteText = new TextView(getActivity());
        noteText.setText(resources.getString(R.string.register_note));
        noteText.setTextSize(11f * rootActivity.getZoomScale());
        noteText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams shopNoteTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        shopNoteTextLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        shopNoteTextLayoutParams.rightMargin = (int)((double)rootActivity.getScale() * 0.03);
        shopNoteTextLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        noteText.setLayoutParams(shopNoteTextLayoutParams);

        registerForm.addView(noteText);

        //E-mail
        TextView eMailText = new TextView(getActivity());
        eMailText.setText(resources.getString(R.string.register_email));
        eMailText.setTextSize(13f * rootActivity.getZoomScale());
        eMailText.setTypeface(Typeface.DEFAULT_BOLD);
        eMailText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams eMailTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        eMailTextLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        eMailTextLayoutParams.rightMargin = (int)((double)rootActivity.getScale() * 0.03);
        eMailTextLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        eMailText.setLayoutParams(eMailTextLayoutParams);

        registerForm.addView(eMailText);

        //E-mail 入力欄
        FrameLayout eMailLayout = new FrameLayout(getActivity());

        ViewGroup.LayoutParams eMailInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) eMailInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) eMailInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        eMailLayout.setLayoutParams(eMailInputLayoutParams);

        eMailLayout.setBackgroundResource(R.drawable.layout_border);

        //E-mail入力
        emailInput = new EditText(getActivity());
        emailInput.setBackground(null);
        emailInput.bringToFront();
        // Text input with the email-address variation, which lets the keyboard adapt to addresses;
        // the text is still checked by validateForm and validateEmail.
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        emailInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
        emailInput.setSingleLine();
        emailInput.setEnabled(true);
        emailInput.setMaxLines(1);

        // TextWatcherを追加
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // テキストの変化前に呼ばれる
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // テキストに変化があった場合呼ばれる
            }

            @Override
            public void afterTextChanged(Editable s) {
                // テキストを変更した後に呼ばれる
                SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) nameInput.getText();
                String str = spannableStringBuilder.toString();

                emailInput.setTextSize((int)(13f * rootActivity.getZoomScale()) / rootActivity.scaleFactor2);
            }
        });

        FrameLayout.LayoutParams eMailInputLayoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        eMailInputLayoutParams2.gravity = Gravity.CENTER_VERTICAL;
        eMailInputLayoutParams2.topMargin = (int)((double)rootActivity.getScale() * 0.01);
        // Centred vertically in its frame with a top margin of 10 px at getScale() 1000, half the
        // offset the other inputs use.
        emailInput.setLayoutParams(eMailInputLayoutParams2);

        eMailLayout.addView(emailInput);

        registerForm.addView(eMailLayout);

        //アプリ番号
        TextView appNumber = new TextView(getActivity());
        appNumber.setText(resources.getString(R.string.register_number_app));
        appNumber.setTextSize(13f * rootActivity.getZoomScale());
        appNumber.setTypeface(Typeface.DEFAULT_BOLD);
        appNumber.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams appNumberLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        appNumberLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        appNumberLayoutParams.rightMargin = (int)((double)rootActivity.getScale() * 0.03);
        appNumberLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.02);
        appNumber.setLayoutParams(appNumberLayoutParams);
        registerForm.addView(appNumber);

        //テキストボックス
        FrameLayout appNumberLayout = new FrameLayout(getActivity());
        ViewGroup.LayoutParams appNumberInputLayoutParams = new LinearLayout.LayoutParams(
                (int)((float)rootActivity.getScale() * displayWidthRatio),
                (int)((float)rootActivity.getScale() * 0.1)
        );

        ((LinearLayout.LayoutParams) appNumberInputLayoutParams).leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        ((LinearLayout.LayoutParams) appNumberInputLayoutParams).topMargin = (int)((double)rootActivity.getScale() * 0.02);
        appNumberLayout.setLayoutParams(appNumberInputLayoutParams);

        // Gray border for a row that shows a TextView rather than an EditText, so the member
        // number cannot be edited on this form.
        appNumberLayout.setBackgroundResource(R.drawable.layout_border_gray_hakuju);

        TextView msNumber = new TextView(getActivity());
        // %1$07d zero-pads the first argument to at least 7 digits: 1234 prints as 0001234, and an
        // 8-digit value prints in full. getMobileNumber must return an integral type, because %d
        // throws IllegalFormatConversionException for others, and RootActivityImpl.memberInfo must
        // already be set when buildViews runs.
        msNumber.setText(String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber()));
        msNumber.setTextSize(18f * rootActivity.getZoomScale());
        msNumber.setTextColor(Color.rgb(34, 34, 34));
        FrameLayout.LayoutParams msNumberLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Centred in the gray frame at an 18 sp base size, larger than the 13 sp base used by the
        // inputs.
        msNumberLayoutParams.gravity = Gravity.CENTER;
        msNumber.setLayoutParams(msNumberLayoutParams);

        appNumberLayout.addView(msNumber);

        registerForm.addView(appNumberLayout);

        //利用規約同意
        LinearLayout agreementLayout = new LinearLayout(getActivity());
        agreementLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams agreementLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The agreement row is centred horizontally rather than left-aligned like the field rows.
        agreementLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        agreementLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.05);
        agreementLayout.setLayoutParams(agreementLayoutParams);

        // チェックボックスの見た目を作成
        Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "hakuju/register_check_box.png").getAbsolutePath());

        if (rootActivity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (float)bitmap.getWidth() * rootActivity.getZoomScale(), (float)bitmap.getHeight() * rootActivity.getZoomScale());
        }

        // Wrapped in a BitmapDrawable so the empty box image can serve as a view background; a
        // background's size sets a view's minimum size, so the WRAP_CONTENT frame is at least as
        // large as the box image.
        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);

        // The empty box is this frame's background and the checked mark is an ImageView inside it;
        // whether the mark is visible is the only agreement state the form keeps.
        FrameLayout checkView = new FrameLayout(getActivity());
        checkView.setBackground(drawable);
        LinearLayout.LayoutParams checkViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        checkView.setLayoutParams(checkViewLayoutParams);

        // チェックボックスに重ねるための確認済みの画像
        Bitmap bitmapCheck = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "hakuju/register_check_checkes.png").getAbsolutePath());
        if (rootActivity.getZoomScale() != 1.0F) {
            bitmapCheck = CommonMethod.scaleBitmap(bitmapCheck, (float)bitmapCheck.getWidth() * rootActivity.getZoomScale(), (float)bitmapCheck.getHeight() * rootActivity.getZoomScale());
        }

        agreementCheckImage = new ImageView(getActivity());
        agreementCheckImage.setImageBitmap(bitmapCheck);
        LinearLayout.LayoutParams agreementCheckImageLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        agreementCheckImageLayoutParams.gravity = Gravity.CENTER;
        agreementCheckImage.setLayoutParams(agreementCheckImageLayoutParams);
        // Starts unchecked. INVISIBLE rather than GONE keeps the mark's space, so the box does not
        // change size when it is toggled.
        agreementCheckImage.setVisibility(View.INVISIBLE);

        // Each tap flips the mark between INVISIBLE and VISIBLE, so two taps return it to
        // unchecked; validateForm treats INVISIBLE as not agreed.
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (agreementCheckImage.getVisibility() == View.INVISIBLE) {
                    agreementCheckImage.setVisibility(View.VISIBLE);
                } else {
                    agreementCheckImage.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The mark is added inside the box frame, so it is drawn on top of the box background.
        checkView.addView(agreementCheckImage);

        agreementLayout.addView(checkView);

        //利用規約リンク
        TextView agreementText = new TextView(getActivity());
        agreementText.setText(resources.getString(R.string.register_url));
        agreementText.setTextSize(13f * rootActivity.getZoomScale());
        agreementText.setTextColor(Color.rgb(33, 174, 230));
        LinearLayout.LayoutParams agreementTextLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        agreementTextLayoutParams.leftMargin = (int)((double)rootActivity.getScale() * 0.03);
        agreementText.setLayoutParams(agreementTextLayoutParams);
        // Opens the terms page through the host's move_web route, with the page address passed
        // under MOVE_URL.
        agreementText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", "https://introduction.app-service.example/member/kiyaku/");
                callback.navigateTo(tag, "move_web", bundle);
            }
        });

        agreementLayout.addView(agreementText);

        //同意します
        TextView agreementText2 = new TextView(getActivity());
        agreementText2.setText(resources.getString(R.string.register_ok));
        agreementText2.setTextSize(13f * rootActivity.getZoomScale());
        agreementText2.setTextColor(Color.rgb(34, 34, 34));

        agreementText2.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The plain agree text follows the link text in the same row, with no margin between them.
        agreementLayout.addView(agreementText2);

        registerForm.addView(agreementLayout);

        //ボタン画像
        String checkBtnImage = AppSettings.getInstance(getContext()).getImageDirectory() + "hakuju/register_btn_check.png";
        File checkBtnFile = new File(checkBtnImage);
        Bitmap checkBtnBitmap = BitmapLoader.loadBitmap(checkBtnFile.getAbsolutePath());
        if (rootActivity.getZoomScale() != 1.0F) {
            checkBtnBitmap = CommonMethod.scaleBitmap(
                    checkBtnBitmap, (float)checkBtnBitmap.getWidth() * rootActivity.getZoomScale(), (float)checkBtnBitmap.getHeight() * rootActivity.getZoomScale());
        }
        ImageView checkImageView = new ImageView(getActivity());
        checkImageView.setImageBitmap(checkBtnBitmap);

        LinearLayout.LayoutParams checkImageViewLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        checkImageViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 50 px above the confirm button at getScale() 1000.
        checkImageViewLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.05);
        checkImageView.setLayoutParams(checkImageViewLayoutParams);
        checkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateForm updates every balloon before it returns, so a failed check leaves
                // all current errors on screen and nothing is sent.
                if (!validateForm()) {
                    return;
                }

                // Packs fourteen values for the confirm screen. Every key but the last takes a
                // view's current text; the member number is read back from msNumber, so it arrives
                // zero-padded.
                Bundle args = new Bundle();

                args.putString("Name", nameInput.getText().toString());

                args.putString("NameKana", kanaInput.getText().toString());

                args.putString("Gender", genderText.getText().toString());

                args.putString("Birthday", birthdayText.getText().toString());

                args.putString("Zipcode", zipInput.getText().toString());

                args.putString("Address", addressInput.getText().toString());

                args.putString("Home", homeInput.getText().toString());

                args.putString("Apartment", apartmentInput.getText().toString());

                args.putString("Phone", phoneInput.getText().toString());

                // The prefecture name travels under the key Category.
                args.putString("Category", prefectureText.getText().toString());

                args.putString("Shop", shopText.getText().toString());

                args.putString("Email", emailInput.getText().toString());

                // msNumber is captured by this listener; its text is the formatted member number,
                // not the raw value from memberInfo.
                args.putString("User", msNumber.getText().toString());

                // birthdayParam travels alongside the displayed birthday text, under the key
                // spelled bitrhday_Param; the receiving side has to use that exact spelling.
                args.putString("bitrhday_Param", birthdayParam);

                // Unlike the other routes on this screen, this one goes through
                // rootActivity.navigateTo rather than the inherited callback.
                rootActivity.navigateTo(tag, "move_confirm_register_hakuju",args);
            }
        });

        registerForm.addView(checkImageView);

        //プライバシーポリシー
        TextView privacyText = new TextView(getActivity());
        privacyText.setText(resources.getString(R.string.register_privacy_policy));
        privacyText.setTextSize(13f * rootActivity.getZoomScale());
        privacyText.setTextColor(Color.rgb(34, 34, 34));
        LinearLayout.LayoutParams privacyLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        privacyLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        privacyLayoutParams.topMargin = (int)((double)rootActivity.getScale() * 0.05);
        // Leaves 80 px below the privacy link at getScale() 1000, as the last row of the form.
        privacyLayoutParams.bottomMargin = (int)((double)rootActivity.getScale() * 0.08);
        privacyText.setLayoutParams(privacyLayoutParams);
        // Opens the privacy policy document through the host's move_web_pdf route, with its
        // address passed under MOVE_URL.
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", "https://www.company-site.example/Portals/0/images/common/pdf/privacy.pdf");
                callback.navigateTo(tag, "move_web_pdf", bundle);
            }
        });
        registerForm.addView(privacyText);
    }

    public boolean validateEmail(String str) {
        // 正規表現を、コンパイルし、パターンオブジェクト化
        // パターンは、Emailアドレスの書式にマッチさせるための文字列です。
        Pattern ptn = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+");
        // 照合対象の文字列をセットし、パターンマッチング検索を行う準備をする。
        Matcher mc = ptn.matcher(str);
        // パターンマッチング検索を実行させ、それが見つかった場合。
        if (mc.find()) {
            // 「Emailアドレスの書式」と見なす。
            // エラーメッセージを非表示
            emailErrorBox.setVisibility(View.GONE);

            // A match hides the balloon and reports the address as acceptable.
            return true;
        } else {
            // No match: the message is stored, written into the balloon text and the balloon is
            // shown.
            emailMessage = "メールアドレスはメールの形式で入力してください。";
            emailErrorText.setText(emailMessage);
            // エラーメッセージを表示
            emailErrorBox.setVisibility(View.VISIBLE);


            return false;
        }
    }

    /**
     * Runs every field check in turn without stopping at the first failure, so each call brings
     * every balloon up to date: a failing field shows its message and a passing one hides its
     * balloon. Returns true only if no check failed. No check covers the birthday. It reads the
     * views built in buildViews, so it must not run before them.
     */
    public boolean validateForm() {
        // Starts true and is only ever switched to false, so a single failing field is enough to
        // reject the form.
        boolean validate = true;

        // 名前
        if (nameInput.getText().toString().equals("")) {
            // A required text field has three outcomes: empty shows the enter-a-value message, up
            // to 40 characters hides the balloon, and more shows the length message. A
            // 40-character name passes and 41 fails. Length is String.length(), counted in UTF-16
            // units, so a character outside the Basic Multilingual Plane counts as two.
            nameMessage = "名前を入力してください。";
            nameErrorText.setText(nameMessage);
            // エラーメッセージを表示
            nameErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else if (nameInput.getText().toString().length() <= 40) {
            // エラーメッセージを非表示
            nameErrorBox.setVisibility(View.GONE);
        } else {
            nameMessage = "名前は40文字以内で入力してください。";
            nameErrorText.setText(nameMessage);
            // エラーメッセージを表示
            nameErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        }

        // フリガナ
        if (kanaInput.getText().toString().equals("")) {
            // Same empty-then-length rule as the name, with the same 40-character limit.
            kanaMessage = "フリガナを入力してください。";
            kanaErrorText.setText(kanaMessage);
            // エラーメッセージを表示
            kanaErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else if (kanaInput.getText().toString().length() <= 40) {
            // エラーメッセージを非表示
            kanaErrorBox.setVisibility(View.GONE);
        } else {
            kanaMessage = "フリガナは40文字以内で入力してください。";
            kanaErrorText.setText(kanaMessage);
            // エラーメッセージを表示
            kanaErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        }

        // 性別
        if (genderText.getText().toString().equals("")) {
            // Gender has no typed input; it passes once the listener has written a label into
            // genderText.
            genderMessage = "性別を選択してください。";
            genderErrorText.setText(genderMessage);
            // エラーメッセージを表示
            genderErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // エラーメッセージを非表示
            genderErrorBox.setVisibility(View.GONE);
        }

        // 郵便番号
        if (zipInput.getText().toString().equals("")) {
            // Zip limit is 7 characters: 1234567 passes and 12345678 shows the length message. The
            // empty check comes first, so empty text never reaches the length branch.
            zipMessage = "郵便番号を入力してください。";
            zipErrorText.setText(zipMessage);
            // エラーメッセージを表示
            zipErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else if (zipInput.getText().toString().length() <= 7) {
            // エラーメッセージを非表示
            zipErrorBox.setVisibility(View.GONE);
        } else {
            zipMessage = "郵便番号は7文字以内で入力してください。";
            zipErrorText.setText(zipMessage);
            // エラーメッセージを表示
            zipErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        }


        // 住所
        if (addressInput.getText().toString().equals("")) {
            // Same 40-character rule as the name; text written by setAddress is checked the same
            // way as typed text.
            addressMessage = "住所を入力してください。";
            addressErrorText.setText(addressMessage);
            // エラーメッセージを表示
            addressErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else if (addressInput.getText().toString().length() <= 40) {
            // エラーメッセージを非表示
            addressErrorBox.setVisibility(View.GONE);
        } else {
            addressMessage = "住所は40文字以内で入力してください。";
            addressErrorText.setText(addressMessage);
            // エラーメッセージを表示
            addressErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        }

        // 番地
        if (homeInput.getText().toString().equals("")) {
            homeMessage = "番地を入力してください。";
            homeErrorText.setText(homeMessage);
            // エラーメッセージを表示
            homeErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else if (homeInput.getText().toString().length() <= 40) {
            // エラーメッセージを非表示
            homeErrorBox.setVisibility(View.GONE);
        } else {
            homeMessage = "番地は40文字以内で入力してください。";
            homeErrorText.setText(homeMessage);
            // エラーメッセージを表示
            homeErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        }

        //アパート
        if (apartmentInput.getText().toString().length() > 40) {
            apartmentMessage = "番地は40文字以内で入力してください。";
            apartmentErrorText.setText(apartmentMessage);
            // エラーメッセージを表示
            apartmentErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // エラーメッセージを非表示
            apartmentErrorBox.setVisibility(View.GONE);
        }

        // 電話番号
        if (phoneInput.getText().toString().equals("")) {
            // Phone limit is 20 characters, with hyphens and spaces counted, since nothing strips
            // them.
            phoneMessage = "電話番号を入力してください。";
            phoneErrorText.setText(phoneMessage);
            // エラーメッセージを表示
            phoneErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else if (phoneInput.getText().toString().length() <= 20) {
            // エラーメッセージを非表示
            phoneErrorBox.setVisibility(View.GONE);
        } else {
            phoneMessage = "電話番号は20文字以内で入力してください。";
            phoneErrorText.setText(phoneMessage);
            // エラーメッセージを表示
            phoneErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        }

        // E-mail（任意項目）
        if (emailInput.getText().toString().equals("")) {
            // エラーメッセージを非表示
            emailErrorBox.setVisibility(View.GONE);
        } else if (emailInput.getText().toString().length() <= 40) {
            // Between 1 and 40 characters the pattern decides; validateEmail also shows or hides
            // the balloon, so this branch only records the result.
            if (!validateEmail(emailInput.getText().toString())) {
                validate = false;
            }
        } else {
            // Over 40 characters the length message is shown and the pattern is not tried.
            emailMessage = "メールアドレスは40文字以内で入力してください。";
            emailErrorText.setText(emailMessage);
            // エラーメッセージを表示
            emailErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        }

        // 都道府県
        if (prefectureText.getText().toString().equals("")) {
            // Prefecture and shop pass on non-empty display text alone; choosing a prefecture
            // empties shopText, so the shop check fails until a shop is picked again.
            prefectureMessage = "都道府県を選択してください。";
            prefectureErrorText.setText(prefectureMessage);
            // エラーメッセージを表示
            prefectureErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // エラーメッセージを非表示
            prefectureErrorBox.setVisibility(View.GONE);
        }

        // ご利用店舗名
        if (shopText.getText().toString().equals("")) {
            shopMessage = "ご利用店舗名を選択してください。";
            shopErrorText.setText(shopMessage);
            // エラーメッセージを表示
            shopErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // エラーメッセージを非表示
            shopErrorBox.setVisibility(View.GONE);
        }

        // 同意
        if (agreementCheckImage.getVisibility() == View.INVISIBLE) {
            // Agreement is read from the mark's visibility: INVISIBLE means the box was never
            // ticked, or was ticked an even number of times.
            agreementMessage = "利用規約同意をチェックしてください。";
            agreementErrorText.setText(agreementMessage);
            // エラーメッセージを表示
            agreementErrorBox.setVisibility(View.VISIBLE);
            validate = false;
        } else {
            // エラーメッセージを非表示
            agreementErrorBox.setVisibility(View.GONE);
        }

        // Scrolls to the vertical offset given by the scroll view's own top edge in its parent,
        // toward the start of the form where the balloons are; this runs whether or not any check
        // failed.
        scrollView.scrollTo(0, scrollView.getTop());

        return validate;
    }

    /**
     * Refills prefectureNames and prefectureIds from RootActivityImpl.categoryData, one entry per
     * category, in list order. categoryData must already be loaded, and each element must be an
     * AnnouncementStore or the cast throws ClassCastException.
     */
    public void loadPrefectures() {
        prefectureNames.clear();

        // A copy of the category list sets the loop count, while the loop body reads the shared
        // list again by the same index.
        prefectures = new ArrayList<Object>(RootActivityImpl.categoryData.getCategoryList());

        // Index i in the name list and the id list ends up as spinner position i, which is what
        // the prefecture listener relies on when it reads both.
        for (int i = 0; i < prefectures.size(); i++) {
            prefectureNames.add(((AnnouncementStore) RootActivityImpl.categoryData.getCategoryList().get(i)).getCategoryName());
            prefectureIds.add(((AnnouncementStore) RootActivityImpl.categoryData.getCategoryList().get(i)).getCategoryId());
        }
    }

    /**
     * Rebuilds shopNames with the names of shops whose category id equals the argument, in
     * shop-list order, then builds a new spinner from that list and attaches shopListener to it.
     * An id that no shop carries leaves shopNames empty.
     */
    public void loadShops(int prefectureId) {
        // Cleared first, so names from the previous prefecture never mix with the new ones.
        shopNames.clear();

        // Read from the shared categoryData on every call, so each rebuild uses the current shop
        // list.
        ArrayList<ShopItem2> shops = RootActivityImpl.categoryData.getShopList();

        for (int i = 0; i < shops.size(); i++) {
            // A shop is kept only when its category id equals the requested id; shops with any
            // other id are skipped.
            if (shops.get(i).getCategoryId() == prefectureId) {
                shopNames.add(shops.get(i).getName());
            }
        }

        if(shopNames.size() >= 0) {
            shopSpinner = CommonMethod.createDropdownSpinner(getActivity(), shopNames);
            shopSpinner.setOnItemSelectedListener(shopListener);
            shopSpinner.setOnItemSelectedEvenIfUnchangedListener(shopListener);
        }
    }

    /**
     * Replaces the address input's text with the given string. It needs buildViews to have run,
     * since addressInput is null before that and the call would throw NullPointerException.
     */
    public void setAddress(String address) {
        addressInput.setText(address);
    }

    /**
     * Shows the given birthday text and hides the row's arrow; no code in this class shows the
     * arrow again. Like setAddress, it needs the views created by buildViews.
     */
    public void setBirthday(String text) {
        birthdayText.setText(text);

        birthdayArrow.setVisibility(View.INVISIBLE);
    }
}
