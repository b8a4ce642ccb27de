/*
 * Builds the login screen that collects an ID and password and hands them on for a market login
 * request. onCreate shows the loading indicator; onCreateView inflates the base layout and starts
 * a worker thread running this class's run(), which sleeps 700 ms and then posts to the main
 * thread to build the form, hide the indicator and show the navigation. buildLayout stacks a
 * header image, a hidden error line, two input fields, a login button, an optional forgot-password
 * link, a divider, and two buttons that open web pages. The login button is guarded by
 * loginInProgress, which this class clears only through showError, so another login attempt needs
 * an error show or hide first. onDestroy nulls the layout so a build still pending is skipped.
 */
package app.garage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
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
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;

/**
 * ログイン画面
 */
public class ZuttorideMarketLoginFragment extends AbstractCommonFragment implements Runnable{
    /** RootActivity */
    RootActivityImpl activity;
    /** Resources */
    Resources resources;
    /**
     * Captured in onCreate and used only to convert dp to pixels in buildLayout.
     */
    DisplayMetrics displayMetrics;
    /** レイアウト */
    RelativeLayout layout;

    /** エラーテキスト */
    TextView errorText;
    /** ユーザ名入力欄 */
    EditText usernameInput;
    /** パスワード入力欄 */
    EditText passwordInput;
    //ログイン処理中フラグ
    boolean loginInProgress = false;

    /**
     * コンストラクタ 何も生成しない
     */
    public ZuttorideMarketLoginFragment() {
    }

    /**
     * Runs on the worker thread started in onCreateView; only the delay happens off the main
     * thread, and all view work is posted to the main looper.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(700);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //レイアウトを組んでいく
                    if (layout != null) {
                        // If onDestroy has already nulled the layout during the 700 ms wait, the
                        // form is not built.
                        buildLayout();
                    }
                    //インジケータを隠す
                    activity.setLoadingDialog(false);

                    // Navigation is shown only when both the activity and its homeFragment still
                    // exist.
                    if ( activity == null || activity.homeFragment == null) return;
                    activity.setNavigationVisible(true);
                }
            });
        } catch (Exception e) {
            // An interrupted sleep or any other exception is only logged under this fragment's
            // tag; the form is then never built.
            SentryLogcatAdapter.e(tag, "Exception occurred:",e);
        }
    }

    /**
     * レイアウト構築
     */
    public void buildLayout(){
        // One dp in pixels divided by scaleFactor2, without the zoom factor, then truncated; e.g.
        // density 2.625 and scaleFactor2 1.0 give 2 px.
        int px1 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, displayMetrics) / activity.scaleFactor2);
        //コンテントのラップ
        LinearLayout contentFrameLayout = layout.findViewById(R.id.scrollView1).findViewById(R.id.zrmarket_login_frame);

        //ヘッダ部分
        String path = activity.getAppFilesPath() + "bikeshop/login_header.png";
        Bitmap headerBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        // Images are resized by the zoom factor only when it differs from exactly 1.0.
        if( activity.getZoomScale() != 1.0f ) headerBmp = CommonMethod.scaleBitmap(headerBmp, ((float) headerBmp.getWidth() * activity.getZoomScale()), ((float) headerBmp.getHeight() * activity.getZoomScale()));

        ImageView headerView = new ImageView(getActivity());
        headerView.setImageBitmap(headerBmp);
        //幅を画面サイズに合わせる
        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams((int)activity.getScale(), headerBmp.getHeight());
        // The header is forced to activity.getScale() pixels wide at the bitmap's own height, so
        // the image can stretch horizontally.
        headerView.setLayoutParams(headerLp);
        contentFrameLayout.addView(headerView);

        //フォーム部分
        LinearLayout formLayout = new LinearLayout(getActivity());
        formLayout.setOrientation(LinearLayout.VERTICAL);
        // The form is padded 20 px1 on the left, top and right, with none at the bottom.
        formLayout.setPadding(px1 * 20, px1 * 20, px1 * 20, px1 * 0);

        //注意文言
        path = activity.getCommonDirPath() + "bikeshop/caution.png";
        Bitmap warningBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) warningBmp = CommonMethod.scaleBitmap(warningBmp, ((float) warningBmp.getWidth() * activity.getZoomScale()), ((float) warningBmp.getHeight() * activity.getZoomScale()));
        Drawable warningIcon =  new BitmapDrawable(getResources(), warningBmp);

        errorText = new TextView(getActivity());
        errorText.setText(R.string.error_mybike_login);
        // setTextSize takes sp, so the 11 sp base is multiplied by the zoom factor.
        errorText.setTextSize(11 * activity.getZoomScale());
        errorText.setTextColor(Color.rgb(255,1,21));
        errorText.setPadding(0, 0, 0, px1 * 12);
        errorText.setCompoundDrawablesWithIntrinsicBounds(warningIcon, null, null, null);
        errorText.setCompoundDrawablePadding(px1 * 4);
        // Starts hidden; this also resets loginInProgress and restores the default message through
        // showError.
        setErrorVisible(false);
        formLayout.addView(errorText);


        //ユーザIDの入力
        usernameInput = new EditText(getActivity());
        usernameInput.setTextSize(14 * activity.getZoomScale());
        usernameInput.setHint(R.string.hint_mybike_login_username);
        usernameInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        usernameInput.setHintTextColor(Color.rgb(154, 154, 154));
        usernameInput.setTextColor(Color.rgb(34, 34, 34));
        usernameInput.setPadding(px1 * 18, px1 * 15, px1 * 18, px1 * 15);
        //編集欄の枠
        path = activity.getCommonDirPath() + "bikeshop/input-area.png";
        Bitmap inputFrame = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if ( activity.getZoomScale() != 1.0f ) inputFrame = CommonMethod.scaleBitmap(inputFrame, ((float) inputFrame.getWidth() * activity.getZoomScale() ), ((float) inputFrame.getHeight() * activity.getZoomScale()));
        // This one drawable is set as the background of both input fields.
        BitmapDrawable inputFrameDrawable =new BitmapDrawable(activity.getResources(), inputFrame);
        //枠設定
        usernameInput.setBackground(inputFrameDrawable);
        //１行のみ
        usernameInput.setMaxLines(1);
        //入力タイプ
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        //フィルター 128文字以内
        InputFilter maxLength = new InputFilter.LengthFilter(128);
        InputFilter[] filters = {maxLength};
        // Input beyond 128 characters is rejected by the length filter.
        usernameInput.setFilters(filters);
        //大きさ
        LinearLayout.LayoutParams usernameInputLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        usernameInputLp.gravity = Gravity.CENTER_HORIZONTAL;
        usernameInput.setLayoutParams(usernameInputLp);
        //リスナー
        usernameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key-down is handled: the keyboard is hidden, the text is written
                // back to the field, and true consumes the key so no newline is inserted.
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    //キーボードを隠すように
                    InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    // RESULT_UNCHANGED_SHOWN is passed where hideSoftInputFromWindow expects
                    // flags.
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    String userId = ((SpannableStringBuilder) usernameInput.getText()).toString();
                    //テキスト更新
                    usernameInput.setText(userId);
                    return true;
                }
                return false;
            }
        });
        formLayout.addView(usernameInput);

        //Passwordの入力
        passwordInput = new EditText(getActivity());
        passwordInput.setTextSize(14 * activity.getZoomScale());
        passwordInput.setHint(R.string.hint_mybike_login_passwork);
        passwordInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        passwordInput.setHintTextColor(Color.rgb(154, 154, 154));
        passwordInput.setTextColor(Color.rgb(34, 34, 34));
        passwordInput.setPadding(px1 * 18, px1 * 15, px1 * 18, px1 * 15);
        //入力タイプ
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        //編集欄の枠
        passwordInput.setBackground(inputFrameDrawable);
        //１行のみ
        passwordInput.setMaxLines(1);
        //フィルター 128文字以内
        InputFilter maxLengthPass = new InputFilter.LengthFilter(128);
        InputFilter[] filtersPass = {maxLengthPass};
        passwordInput.setFilters(filtersPass);
        //大きさ
        LinearLayout.LayoutParams passwordInputLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordInputLp.gravity = Gravity.CENTER_HORIZONTAL;
        passwordInputLp.topMargin = 10 * px1;
        passwordInput.setLayoutParams(passwordInputLp);
        //リスナー
        passwordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    //キーボードを隠すように
                    InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    // Enter in the password field also hides the keyboard, but it writes back the
                    // username field's text, not the password's.
                    String userId = ((SpannableStringBuilder) usernameInput.getText()).toString();
                    //テキスト更新
                    usernameInput.setText(userId);
                    return true;
                }
                return false;
            }
        });
        formLayout.addView(passwordInput);

        //ログインボタン
        //ログイン用ボタン
        path = activity.getAppFilesPath() + "bikeshop/login_button.png";
        Bitmap loginBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if ( activity.getZoomScale() != 1.0f ) loginBmp = CommonMethod.scaleBitmap(loginBmp, ((float) loginBmp.getWidth() * activity.getZoomScale() ), ((float) loginBmp.getHeight() * activity.getZoomScale()));

        ImageView loginBtn = new ImageView(getActivity());
        loginBtn.setImageBitmap(loginBmp);
        // FIT_XY stretches the button image to the full match-parent width.
        loginBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams loginBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginBtnLp.gravity = Gravity.CENTER_HORIZONTAL;
        loginBtnLp.topMargin = 20 * px1;
        loginBtn.setLayoutParams(loginBtnLp);

        // One handler is shared by every click, so removeCallbacksAndMessages(null) below can
        // cancel an earlier hide timer.
        Handler handler = new Handler(Looper.getMainLooper());

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ログイン中は処理なし
                if(loginInProgress){
                    // Taps are ignored while a login request is outstanding.
                    return;
                }
                //ログイン処理中にする
                loginInProgress = true;

                //エラーが表示されてたら消すように
                if ( errorText.getVisibility() == View.VISIBLE) {
                    setErrorVisible(false);
                }
                //入力項目チェック
                if ( usernameInput.getText().toString().trim().isEmpty() || passwordInput.getText().toString().trim().isEmpty() ) {
                    //エラーテキスト表示
                    setErrorVisible(true);
                    //入力エリアクリア
                    usernameInput.setText("");
                    passwordInput.setText("");
                    usernameInput.requestFocus();

                    //エラーテキスト表示を一定時間後非表示に
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 10000 ms the error hides if still shown, which also runs
                            // showError's reset.
                            if ( errorText.getVisibility() == View.VISIBLE ) setErrorVisible(false);
                        }
                    }, 10000);
                    // loginInProgress, set true above, is already false again here because
                    // setErrorVisible(true) went through showError.
                    return;
                }else{
                    //インジケータ表示
                    activity.setLoadingDialog(true);
                    //ログイン処理
                    Bundle bundle = new Bundle();
                    // Both values are sent trimmed, under the keys "login_id" and "password".
                    bundle.putString("login_id", usernameInput.getText().toString().trim() );
                    bundle.putString("password", passwordInput.getText().toString().trim());
                    // The request goes through the common fragment callback with this fragment's
                    // tag, and the indicator is hidden as soon as navigateTo returns.
                    // loginInProgress stays true until showError is called.
                    callback.navigateTo(tag, "request_zuttoride_market_login", bundle);
                    //インジケータを隠す
                    activity.setLoadingDialog(false);
                }

            }
        });
        formLayout.addView(loginBtn);

        //パスワードを忘れた方
        TextView forgetBtn = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 15 * px1;
        forgetBtn.setLayoutParams(layoutParams);
        forgetBtn.setTextColor(Color.rgb(84, 184, 236));
        forgetBtn.setTextSize(12 * activity.getZoomScale());
        SpannableString forgetBtnText = new SpannableString(getResources().getString(R.string.mybike_forgot_password));
        // The underline spans the whole string, from index 0 to its length.
        int forgetBtnTextLength = getResources().getString(R.string.mybike_forgot_password).length();
        forgetBtnText.setSpan(new UnderlineSpan(), 0, forgetBtnTextLength, 0);
        forgetBtn.setText(forgetBtnText);
        forgetBtn.setVisibility(View.VISIBLE);
        //Webページのリンクが入っていれば表示、入っていなければ非表示に変更
        if ( !activity.forgotPasswordLinkEnabled)  forgetBtn.setVisibility(View.GONE);

        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens whatever activity.forgotPasswordUrl holds when tapped.
                activity.openWebPage(activity.forgotPasswordUrl);
            }
        });

        formLayout.addView(forgetBtn);

        //フォーム部分をContentlineLayoutに追加
        contentFrameLayout.addView(formLayout);

        //ゆるい線
        LinearLayout slackDivision = new LinearLayout(getActivity());
        LinearLayout.LayoutParams slackDivisionLp = new LinearLayout.LayoutParams((int)(activity.getScale()*0.99), LinearLayout.LayoutParams.MATCH_PARENT);
        slackDivisionLp.height = 1 * px1;
        slackDivisionLp.gravity = Gravity.CENTER_HORIZONTAL;
        slackDivisionLp.topMargin = 20 * px1;
        slackDivision.setLayoutParams(slackDivisionLp);
        slackDivision.setPadding(-20 * px1, 0, -20 * px1, 20 * px1);
        slackDivision.setOrientation(LinearLayout.VERTICAL);
        slackDivision.setBackgroundColor(Color.rgb(216, 216, 216));
        contentFrameLayout.addView(slackDivision);

        //アカウント登録
        path = activity.getAppFilesPath() + "bikeshop/account_button.png";
        Bitmap accountBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if ( activity.getZoomScale() != 1.0f )accountBmp = CommonMethod.scaleBitmap(accountBmp, ((float) accountBmp.getWidth() * activity.getZoomScale() ), ((float) accountBmp.getHeight() * activity.getZoomScale()));

        ImageView accountBtn = new ImageView(getActivity());
        accountBtn.setImageBitmap(accountBmp);
        accountBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams accountBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        accountBtnLp.gravity = Gravity.CENTER_HORIZONTAL;
        accountBtnLp.topMargin = 20 * px1;
        accountBtn.setPadding(20*px1, 0, 20*px1, 0);
        accountBtn.setLayoutParams(accountBtnLp);
        accountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //アカウント作成の画面に遷移する
                activity.openWebPage(resources.getString(R.string.url_login_mybike_registration_prefix)+ activity.appId);
            }
        });
        contentFrameLayout.addView(accountBtn);

        //マイバイク登録って
        path = activity.getAppFilesPath() + "bikeshop/mybike_button.png";
        Bitmap mybikeBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
        if( activity.getZoomScale() != 1.0f ) mybikeBmp = CommonMethod.scaleBitmap(mybikeBmp, ((float) mybikeBmp.getWidth() * activity.getZoomScale()), ((float) mybikeBmp.getHeight() * activity.getZoomScale()));

        ImageView mybikeBtn = new ImageView(getActivity());
        mybikeBtn.setImageBitmap(mybikeBmp);
        LinearLayout.LayoutParams mybikeBtnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mybikeBtnLp.gravity = Gravity.CENTER_HORIZONTAL;
        mybikeBtnLp.topMargin = 15 * px1;
        mybikeBtn.setLayoutParams(mybikeBtnLp);
        mybikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a fixed URL from string resources.
                activity.openWebPage(resources.getString(R.string.url_login_mybike_about));
            }
        });
        contentFrameLayout.addView(mybikeBtn);
    }

    /**
     * エラーテキストを表示/非表示にする
     * @param b true:表示 false:非表示
     */
    public void setErrorVisible(boolean b) {
        // An empty message makes showError fall back to the default error text.
        showError("", b);
    }

    /**
     * エラーテキストを表示/非表示にする、メッセージ変更可能
     * @param message 表示したいメッセージ
     * @param b true:表示 false:非表示
     */
    public void showError(String message, boolean b) {
        // Any show or hide of the error re-enables the login button.
        loginInProgress = false;

        //エラーメッセージがあれば設定
        if ( !message.isEmpty()) {
            //ディフォルトではないエラーメッセージを表示
            errorText.setText(message);
        }else{
            //ディフォルトのエラーメッセージを表示
            errorText.setText(R.string.error_mybike_login);
        }
        // GONE collapses the line so the inputs move up when no error is shown.
        int visibility = b ? View.VISIBLE : View.GONE;
        errorText.setVisibility(visibility);
    }
    /**
     * VIEW IMPL
     *
     * @return View
     */
    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is used for logging and as the sender in navigateTo.
        tag = "ZuttorideMarketLoginFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        //インジケータ表示
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and built on a first creation, and after a state restore that has
        // no layout yet.
        if (savedInstanceState == null || layout == null) {
            // Inflated with a null parent, so the root gets no layout params from a container; the
            // form itself is added later by the worker thread.
            layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_login, null);
            //背景の色変更
            layout.setBackgroundColor(Color.rgb(255, 255, 255));
            //組み立て処理
            Thread thread = new Thread(this);
            thread.start();
        }
        return layout;
    }

    @Override
    public void onDestroy() {
        // Clearing the layout here is what stops a still-pending run() from building into a
        // destroyed fragment.
        if (layout != null) {
            layout.removeAllViews();
            layout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Headerアイコン設定
        if ( activity != null){
            // Each onResume clears the activity's pending flag before the header is set up.
            activity.clearPendingFlag();
        }

        if ( activity != null) {
            if ( activity.homeFragment != null ) {
                //左ボタン
                activity.homeFragment.setLeftIconState(0);
                activity.homeFragment.setLeftClickListener(0);
                //右ボタン
                activity.homeFragment.setRightIconState(2);
                //右イベントリスナー設定
                activity.homeFragment.setRightClickListener(2);
            }
            //画面表示
            if (activity.contentFragment != null) {
                // The footer call and showing the content fragment happen only when
                // contentFragment exists.
                activity.addNavigationFooter("", null);
                activity.setContentFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
