/*
 * Builds a login screen in code: a header image, texts, and a box holding a car-number field, a
 * guide link, a phone-number field and a next button. onCreate shows the activity's loading
 * dialog. onCreateView inflates the root layout and starts a thread on this fragment as a
 * Runnable; run sleeps 700 ms, then posts buildLoginForm to the main thread and turns the loading
 * dialog off. The next button checks both fields and either shows an error or navigates with a
 * Bundle, and a feature flag chooses between an OTT login button section and plain information
 * text. onResume configures header icons, blocks the back key and adds the footer. onDestroy
 * clears rootView so that a build still queued skips the form.
 */
package app.mycar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implementing Runnable lets onCreateView hand this fragment to a Thread; run holds the delayed
 * form build.
 */
public class MycarLoginFragment extends AbstractCommonFragment implements Runnable {
    RelativeLayout rootView;
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    TextView errorText;
    /**
     * Holds the most recent guide dialog created by the guide link.
     */
    MycarGuildDialogFragment guideDialog;
    /**
     * The guide link opens a dialog only while this is false.
     */
    boolean guideDialogOpen = false;

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so activity and displayMetrics are ready before the
        // build thread starts.
        activity  = (RootActivityImpl) getActivity();
        resources = activity.getResources();

        // メンバにセット
        displayMetrics = activity.getResources().getDisplayMetrics();

        // Shown here and hidden by the runnable that run posts after the form build.
        activity.setLoadingDialog(true);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built on a first creation, and when a restore has no view yet.
        if ( null == savedInstanceState || null == rootView ) {

            // 本画面の親となるViewGroupオブジェクトの読み込み
            rootView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.fragment_mycar_login, null);
            // With a saved state and a kept rootView, no new thread starts and the already built
            // form is returned.
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));


            // レイアウトが組みあがるまで少し待つ
            Thread t = new Thread(this);
            // The form appears about 700 ms later, after run's sleep and its post to the main
            // thread.
            t.start();

        }
        return rootView;
    }
    /**
     * 画像ファイルを読み込みログインフォームを生成
     */
    public void buildLoginForm() {


        // Every row below is added to this vertical container in order, so the call order sets the
        // screen order.
        LinearLayout searchResultFrame = (LinearLayout) ((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.mycar_login_frame);


        // 1dp を拡大率に合わせて px に換算
        int padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);




        // 表示するファイル名をセット
        File imgInputHeader = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/input_header.png");
        Bitmap  bmInputHeader = BitmapLoader.loadBitmap(imgInputHeader.getAbsolutePath());

        // 拡大縮小する場合
        if (activity.getZoomScale() != 1) {
            bmInputHeader = CommonMethod.scaleBitmap(bmInputHeader, bmInputHeader.getWidth() * activity.getZoomScale() , bmInputHeader.getHeight() * activity.getZoomScale());
        }

        ImageView imageViewInputHeader = new ImageView(getActivity());
        imageViewInputHeader.setImageBitmap(bmInputHeader);
        // Header width is the activity scale in pixels and height is the scaled bitmap height.
        imageViewInputHeader.setLayoutParams(new FrameLayout.LayoutParams((int)activity.getScale(),bmInputHeader.getHeight()));
        searchResultFrame.addView(imageViewInputHeader);

        // ＜タイトル＞
        TextView inputText = new TextView(getActivity());
        inputText.setText(R.string.title_mycar_login);
        // Text sizes are in sp times zoom, e.g. 14 * 1.5 = 21 sp.
        inputText.setTextSize(14.0f * activity.getZoomScale());
        inputText.setTextColor(Color.rgb(57, 57, 57));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );
        layoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

        layoutParams.topMargin = padding * 15;
        inputText.setLayoutParams(layoutParams);
        searchResultFrame.addView(inputText);


        // ＜ボディ＞
        TextView bodyText = new TextView(getActivity());
        bodyText.setText(R.string.body_mycar_login);
        bodyText.setTextSize(14.0f * activity.getZoomScale());
        bodyText.setTextColor(Color.rgb(57, 57, 57));

        LinearLayout.LayoutParams layoutParamsBody = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );
        layoutParamsBody.gravity  = Gravity.CENTER_HORIZONTAL;

        layoutParamsBody.topMargin = padding * 6;
        bodyText.setLayoutParams(layoutParamsBody);
        searchResultFrame.addView(bodyText);


        // 内部の枠
        LinearLayout contentFrame = new LinearLayout(getActivity());


        // Box width is 90% of the scale, e.g. 972 px for 1080.
        int width  = (int)(activity.getScale() * 0.9) ;

        LinearLayout.LayoutParams layoutParamsContentFrame = new LinearLayout.LayoutParams(
                width, // 横幅
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );
        layoutParamsContentFrame.gravity  = Gravity.CENTER_HORIZONTAL;

        layoutParamsContentFrame.topMargin = padding * 15;

        contentFrame.setLayoutParams(layoutParamsContentFrame);
        // No top padding, since the title's top margin gives that spacing.
        contentFrame.setPadding( padding * 20, 0, padding * 20, padding * 20);
        contentFrame.setOrientation(LinearLayout.VERTICAL);

        contentFrame.setBackground(getResources().getDrawable(R.drawable.bg_login_box_mycar));


        // タイトル
        TextView contentTitle = new TextView(getActivity());
        contentTitle.setText(R.string.title_mycar_login_box);
        contentTitle.setTypeface(null, Typeface.BOLD);
        contentTitle.setTextSize(14.0f * activity.getZoomScale());
        contentTitle.setTextColor(Color.rgb(57, 57, 57));

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅 wrap_content
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );

        linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

        linearLayoutParams.topMargin = padding * 18;
        contentTitle.setLayoutParams(linearLayoutParams);
        contentFrame.addView(contentTitle);


        // ＜注意＞
        File imgCaution = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/caution.png");
        Bitmap  bitmapCaution = BitmapLoader.loadBitmap(imgCaution.getAbsolutePath());

        // 拡大縮小する場合
        if (activity.getZoomScale() != 1) {
            bitmapCaution = CommonMethod.scaleBitmap(bitmapCaution, bitmapCaution.getWidth() * activity.getZoomScale() , bitmapCaution.getHeight() * activity.getZoomScale());
        }

        // Becomes the left icon of errorText below.
        BitmapDrawable  imagePicker = new BitmapDrawable( getResources(), bitmapCaution);


        errorText = new TextView(getActivity());
        // Starts GONE; showError makes it visible and each next-button tap hides it again.
        errorText.setText("エラー　詳細情報入力画面から入力をお願いします");
        errorText.setTextSize(11.0f * activity.getZoomScale());
        // 文字色
        errorText.setTextColor(Color.rgb(255, 1, 21));

        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );

        linearLayoutParams.topMargin = padding * 10;
        errorText.setLayoutParams(linearLayoutParams);

        // アイコン　+ 文字
        errorText.setCompoundDrawablesWithIntrinsicBounds(imagePicker, null, null, null);
        // Four padding units separate the icon from the error text.
        errorText.setCompoundDrawablePadding(padding * 4);
        errorText.setVisibility(View.GONE);

        contentFrame.addView(errorText);

        // 車両番号

        EditText carNumber = new EditText(getActivity());
        // Sized in dip units, so it follows density but not the zoom factor used by the other
        // texts.
        carNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        carNumber.setHint(R.string.hint_mycar_login_car_number);
        carNumber.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        carNumber.setHintTextColor(Color.rgb(154, 154, 154));
        carNumber.setTextColor(Color.rgb(34, 34, 34));
        carNumber.setPadding(padding * 16, 0, 0, 0);
        carNumber.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        carNumber.setMaxLines(1);
        carNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        // 入力されたキーを制御
        carNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; other actions return false so default handling
                // still runs.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                // Enter hides the keyboard, rewrites the field with its own plain string so a
                // half-composed input is ended, and returns true so the key is consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // 文字が途中状態になってしまうので、代入処理を入力完了の状態にする
                    SpannableStringBuilder SSBBestTime = (SpannableStringBuilder) carNumber.getText();
                    String BestTime = SSBBestTime.toString();
                    carNumber.setText(BestTime);

                    return true;
                }
                return false;
            }
        });

        // At most 4 characters are kept; input beyond that is dropped by the filter.
        carNumber.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(4)
        });

        // Field height is 12% of the scale, e.g. 129 px for 1080.
        int carNumberHeight =  (int)(activity.getScale() * 0.12);
        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 横幅
                carNumberHeight // 縦幅
        );
        linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

        linearLayoutParams.topMargin = padding * 10;
        carNumber.setLayoutParams(linearLayoutParams);
        contentFrame.addView(carNumber);

        // 車番号 下四桁のご入力ガイド
        TextView numberGuideButton = new TextView(getActivity());

        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );

        linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;
        linearLayoutParams.topMargin = padding * 10;
        numberGuideButton.setLayoutParams(linearLayoutParams);
        numberGuideButton.setTextColor(Color.rgb(0, 160, 233));

        numberGuideButton.setTextSize(11f * activity.getZoomScale());
        numberGuideButton.setText(R.string.text_mycar_login_guide);

        // ガイドを押したときにガイドダイアログを表示
        numberGuideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each tap while the flag is false creates a new guide dialog and shows it with
                // the tag "Tag".
                if (!guideDialogOpen ) {


                    FragmentTransaction fmCallTCTwinButtonDialog = getActivity().getSupportFragmentManager().beginTransaction();
                    guideDialog = MycarGuildDialogFragment.newInstance();
                    guideDialog.show(fmCallTCTwinButtonDialog, "Tag");
                }
            }
        });

        contentFrame.addView(numberGuideButton);


        // 電話番号
        EditText telNumber = new EditText(getActivity());
        telNumber.setTextSize(14.0f * activity.getZoomScale());
        telNumber.setHint(R.string.hint_mycar_login_phone_number);
        telNumber.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        telNumber.setHintTextColor(Color.rgb(154, 154, 154));
        telNumber.setTextColor(Color.rgb(34, 34, 34));
        // Left padding is 16 padding units, right padding is 16 raw pixels.
        telNumber.setPadding(padding * 16, 0, 16, 0);
        telNumber.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        telNumber.setMaxLines(1);
        telNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        // 入力されたキーを制御
        telNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // 文字が途中状態になってしまうので、代入処理を入力完了の状態にする
                    SpannableStringBuilder SSBBestTime = (SpannableStringBuilder) telNumber.getText();
                    String BestTime = SSBBestTime.toString();
                    telNumber.setText(BestTime);

                    return true;
                }
                return false;
            }
        });
        // At most 11 characters, which fits 09012345678 but not the 13-character 090-1234-5678.
        telNumber.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(11)
        });


        int telParamsHeight =  (int)(activity.getScale() * 0.12);
        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 横幅
                telParamsHeight // 縦幅
        );
        linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

        linearLayoutParams.topMargin = padding * 10;
        telNumber.setLayoutParams(linearLayoutParams);
        contentFrame.addView(telNumber);


        // 次へボタン
        // 表示するファイル名をセット
        File imgInputButtonNext = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/input_button_next.png");
        Bitmap  bitmapInputButtonNext = BitmapLoader.loadBitmap(imgInputButtonNext.getAbsolutePath());

        // 拡大縮小する場合
        if (activity.getZoomScale() != 1) {
            bitmapInputButtonNext = CommonMethod.scaleBitmap(bitmapInputButtonNext, bitmapInputButtonNext.getWidth() * activity.getZoomScale() , bitmapInputButtonNext.getHeight() * activity.getZoomScale());
        }
        ImageView nextButton = new ImageView(getActivity());
        nextButton.setImageBitmap(bitmapInputButtonNext);


        int nextButtonHeight =  (int)(activity.getScale() * 0.12);
        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // 横幅
                nextButtonHeight // 縦幅
        );
        linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

        linearLayoutParams.topMargin = padding * 15;
        nextButton.setLayoutParams(linearLayoutParams);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // エラー表示をとりあえず消す
                errorText.setVisibility(View.GONE);


                // ユーザーが入力した車番をセット
                String searchMycarNum = carNumber.getText().toString();
                // ユーザーが入力した電話番号をセット
                String searchTelNum = telNumber.getText().toString();

                // Both typed values go into the Bundle under these keys for the next screen.
                Bundle bundle = new Bundle();
                bundle.putString("USER_CAR_NUMBER", searchMycarNum);
                bundle.putString("USER_PHONE_NUMBER", searchTelNum);

                // 両方入力されていないと検索不可能
                if (!(searchMycarNum.equals("")) && !(searchTelNum.trim().equals(""))) {

                    //　数字・ハイフン以外が入っている場合
                    if ( ! searchTelNum.matches("([0-9])|([0-9\\-])+$")) {
                        showError();

                    } else {


                        // 次へ遷移
                        callback.navigateTo(tag,"MYCAR_LOGIN",bundle);

                    }

                }
                else {
                    activity.showErrorDialog(resources.getString(R.string.dialog_not_input_mycar));
                }




            }
        });
        contentFrame.addView(nextButton);

        // With the flag on, two texts and a button to the OTT request screen follow; with it off,
        // three centered information texts.
        if (RootActivityImpl.FeatureFlags.ottLoginEnabled) {

            TextView howToUseText = new TextView(getActivity());

            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                    LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
            );
            linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

            linearLayoutParams.topMargin = padding * 18;
            howToUseText.setLayoutParams(linearLayoutParams);
            howToUseText.setTextColor(Color.rgb(57, 57, 57));
            howToUseText.setTextSize(12f * activity.getZoomScale());
            // Adds 1.5 dp of extra line spacing with a multiplier of 1.
            howToUseText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1);
            howToUseText.setText(R.string.text_mycar_login_error_1);
            contentFrame.addView(howToUseText);

            TextView howToUseText2 = new TextView(getActivity());
            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                    LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
            );
            linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

            // テキスト
            linearLayoutParams.topMargin = padding * 6;
            howToUseText2.setLayoutParams(linearLayoutParams);
            howToUseText2.setTextColor(Color.rgb(57, 57, 57));
            howToUseText2.setTextSize(12f * activity.getZoomScale());
            howToUseText2.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1);
            howToUseText2.setText(R.string.text_mycar_login_error_2);
            contentFrame.addView(howToUseText2);


            // ＜入力ボタン＞
            File imgInputButtonSmsLogin = new File(AppSettings.getInstance(getContext()).getImageDirectory() + "gnote/input_button_input.png");
            Bitmap  bitmapInputButtonSmsLogin = BitmapLoader.loadBitmap(imgInputButtonSmsLogin.getAbsolutePath());

            // 拡大縮小する場合
            if (activity.getZoomScale() != 1) {
                bitmapInputButtonSmsLogin = CommonMethod.scaleBitmap(bitmapInputButtonSmsLogin, bitmapInputButtonSmsLogin.getWidth() * activity.getZoomScale() , bitmapInputButtonSmsLogin.getHeight() * activity.getZoomScale());
            }


            // ログインボタン
            ImageView smsLoginButton = new ImageView(getActivity());
            smsLoginButton.setImageBitmap(bitmapInputButtonSmsLogin);

            int smsLoginButtonHeight =  (int)(activity.getScale() * 0.12);

            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, // 横幅
                    smsLoginButtonHeight // 縦幅
            );
            linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;
            linearLayoutParams.topMargin = padding * 12;
            smsLoginButton.setLayoutParams(linearLayoutParams);


            // ログインボタン押下
            smsLoginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // OTT取得画面へ遷移。
                    activity.navigateTo("", "request_ott_gnote", null);


                }
            });

            contentFrame.addView(smsLoginButton);

        } else {


            // ＜テキスト＞
            TextView informationText = new TextView(getActivity());

            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                    LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
            );
            linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;
            linearLayoutParams.topMargin = padding * 18;
            informationText.setLayoutParams(linearLayoutParams);
            informationText.setTextColor(Color.rgb(57, 57, 57));
            informationText.setTextSize(12f * activity.getZoomScale());

            informationText.setText(R.string.text_mycar_login_information_1);
            informationText.setGravity(Gravity.CENTER);
            contentFrame.addView(informationText);

            // テキスト
            informationText = new TextView(getActivity());
            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                    LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
            );
            linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

            // テキスト
            linearLayoutParams.topMargin = padding * 6;
            informationText.setLayoutParams(linearLayoutParams);
            informationText.setTextColor(Color.rgb(57, 57, 57));
            informationText.setTextSize(12f * activity.getZoomScale());

            informationText.setText(R.string.text_mycar_login_information_2);
            informationText.setGravity(Gravity.CENTER);
            contentFrame.addView(informationText);

            // テキスト
            informationText = new TextView(getActivity());
            linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                    LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
            );
            linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

            // テキスト
            linearLayoutParams.topMargin = padding * 20;
            informationText.setLayoutParams(linearLayoutParams);
            informationText.setTextColor(Color.rgb(57, 57, 57));
            informationText.setTextSize(12f * activity.getZoomScale());

            informationText.setText(R.string.text_mycar_login_information_3);
            informationText.setGravity(Gravity.CENTER);
            contentFrame.addView(informationText);
        }



        // Added after all its children are in place, so the box sits below the body text.
        searchResultFrame.addView(contentFrame);


        TextView void1Text = new TextView(getActivity());

        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );
        linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

        // テキスト
        linearLayoutParams.topMargin = padding * 16;
        void1Text.setLayoutParams(linearLayoutParams);
        void1Text.setTextColor(Color.rgb(57, 57, 57));
        void1Text.setTextSize(11f * activity.getZoomScale());
        void1Text.setText(R.string.text_mycar_login_content_1);
        searchResultFrame.addView(void1Text);


        // 2個めのテキスト
        TextView void2Text = new TextView(getActivity());

        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // 横幅
                LinearLayout.LayoutParams.WRAP_CONTENT // 縦幅
        );
        linearLayoutParams.gravity  = Gravity.CENTER_HORIZONTAL;

        // テキスト
        linearLayoutParams.topMargin = padding * 6;
        // 120 padding units of bottom space, e.g. 240 px when padding is 2, leaves room below the
        // last text at the end of the scroll.
        linearLayoutParams.bottomMargin = padding * 5 * 24;
        void2Text.setLayoutParams(linearLayoutParams);
        void2Text.setTextColor(Color.rgb(57, 57, 57));
        void2Text.setTextSize(11f * activity.getZoomScale());
        void2Text.setText(R.string.text_mycar_login_content_2);
        searchResultFrame.addView(void2Text);

    }

    // エラーテキストを表示
    public void showError () {
        // errorText is created in buildLoginForm, so this must be called only after the form is
        // built.
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is set in onCreate, which runs before onResume.
        if (activity != null) {
            activity.clearPendingFlag();

            // ナビゲーションヘッダ更新
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(0);
                activity.homeFragment.setLeftClickListener(0);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }

            // 物理ボタン「戻る」操作設定
            getView().setFocusableInTouchMode(true);
            // The view must hold focus for the key listener below to receive the back key.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed on both down and up, so the hardware back key does nothing
                    // while this view has focus.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // ナビゲーションフッター追加
            if (activity.contentFragment != null) {
                // The footer is added and shown only when a content fragment exists.
                activity.addNavigationFooter("",null);
                activity.setContentFragmentVisible(true);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public  void onDestroy(){
        // This drops all child views and the root reference. A form build still posted then skips
        // the view.
        if (rootView != null) {
            // The posted build checks rootView for null, so clearing it here stops a late build
            // from adding views.
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * 少し待ってからメインスレッドでフォームを生成。
     */
    @Override
    public void run() {


        try {
            // Runs on the background thread, so the wait does not block the UI while the layout
            // settles.
            Thread.sleep(700);

            // Views may be created only on the main thread, so the build is posted to the main
            // looper.
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable(){
                @Override
                public void run() {

                    //ページ作成
                    if (rootView != null) {
                        buildLoginForm();
                    }

                    // The loading dialog is turned off even when rootView is null and the build is
                    // skipped.
                    activity.setLoadingDialog(false);

                    if (activity != null && activity.homeFragment != null) {
                        // Navigation is re-enabled only when the home fragment exists.
                        activity.setNavigationEnabled(true);
                    }
                }
            });

        }catch (Exception e) {
            // This also catches an interrupted sleep; then nothing is posted, and the loading
            // dialog stays on.
            SentryLogcatAdapter.e(tag,"Exception occurred:", e);
        }


    }

}
