/*
 * Shows a UNIVA login form for points: onCreate turns on the activity's loading dialog, and
 * onCreateView inflates the layout and starts a background thread. That thread waits 400 ms, then
 * posts to the main thread to build the form and hide the dialog. The form is built in code: a
 * card image, two text fields placed over it with margins, and a login button image, all in a
 * FrameLayout added to the XML container. The button checks the fields and hands the values to the
 * activity as a request step. rootLayout is cached across view recreation and released in
 * onDestroy.
 */
package app.point.univa;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

//UNIVAログイン　フラグメント
public class PointUnivaFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback{
    /**
     * Cast once in onCreate and used by every later step, so the host must be a RootActivityImpl
     * or the cast throws ClassCastException.
     */
    RootActivityImpl activity;

    //リソースクラス
    Resources resources;

    /**
     * Null until the first onCreateView and set back to null in onDestroy; the posted build task
     * checks it so that no form is built after destroy.
     */
    RelativeLayout rootLayout;
    /**
     * Read by the button's click listener when the user submits.
     */
    EditText univaField, passwordField;
    String s2 = "";

    ImageView cardImage;
    ImageView loginButtonImage;

    //レイアウト
    FrameLayout formFrame;
    /**
     * Container taken from the inflated XML; it receives the form frame and then the divider line,
     * in that order.
     */
    LinearLayout pointFrame;

    //フラグ
    public boolean loaded = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        //ログ出力用のタグ
        tag = "PointUnivaFragment";

        // The loading dialog turned on below stays visible until the task posted from run hides
        // it.
        activity = (RootActivityImpl) getActivity();

        resources = getActivity().getResources();

        //Loadingを表示
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so the cached layout is detached from its old container
        // before it is returned again.
        if (rootLayout != null) {
            //すでにレイアウトが作られている場合


            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }

        } else {
            // Without a cached layout, the layout is inflated and the delayed build started, also
            // on a restore with saved state.
            if (savedInstanceState == null || rootLayout == null) {
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_point_univa, null);
                rootLayout.setBackgroundColor( Color.parseColor("#f2f0eb") );

                // The fragment is its own Runnable, so the form is built once for each newly
                // inflated layout, not on the reuse path above.
                new Thread(this).start();
            }
        }

        // At first the layout holds only the background; the form children are added later on the
        // main thread.
        return rootLayout;
    }

    @Override
    public void run() {
        try {

            //空読み
            Thread.sleep(400);

            // Views may only be changed on the main thread, so the sleeping worker thread posts
            // the build step to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //ベースを作成
                    if (rootLayout != null) {
                        // A null rootLayout means onDestroy has already run, so the build is
                        // skipped, but the loading dialog below is still hidden.
                        buildLoginForm();
                    }

                    //Loading非表示
                    activity.setLoadingDialog(false);

                    // Navigation is turned back on only when the home fragment exists.
                    if( activity != null && activity.homeFragment != null){
                        activity.setNavigationEnabled( true );
                    }
                }
            });

        } catch ( Exception e ) {

        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String key) {

    }

    /**
     * Must run on the main thread after rootLayout is inflated, and every call adds another
     * complete form to pointFrame. Sizes and offsets come from the activity's zoom and scale
     * values.
     */
    private void buildLoginForm(){

        activity.initScreen();

        //枠とベース画像の位置（ズームにより変化するので予めサイズを取ってくる）
        float zoom = (float)activity.getZoomScale();

        ScrollView sv = rootLayout.findViewById(R.id.scrollView1);
        pointFrame = sv.findViewById(R.id.point_frame);

        formFrame = new FrameLayout(getActivity());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // The image is scaled by the zoom only when the zoom is not exactly 1; for example, a
        // 200x100 image at zoom 1.5 becomes 300x150.
        Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_login_card_un.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }


        //白い枠の部分
        cardImage = new ImageView(getActivity());

        cardImage.setImageBitmap(bitmap);

        // The card takes exactly its scaled pixel size, and the fields below are placed over it
        // with margins.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());


        cardImage.setLayoutParams(layout);

        formFrame.addView(cardImage);

        //レイアウトを生成してテキストフィールドを実装

        //ログインID
        univaField = new EditText(getActivity()); // レイアウトはXMLじゃなくて自分で書いていくスタイル

        univaField.bringToFront();
        univaField.setHint("UNIVA会員番号");
        univaField.setHintTextColor(Color.rgb(164, 163, 163));
        // The two gravity flags share no bits, so adding them gives the same value as OR-ing them.
        univaField.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        // The size is truncated before it is set; for example, zoom 1.5 gives a size of 15.
        univaField.setTextSize((int) (10 * zoom));
        univaField.setMaxLines(1);
        univaField.setInputType(InputType.TYPE_CLASS_TEXT);
        univaField.setTextColor(Color.parseColor("#000000"));
        univaField.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));

        //レイアウトパラメーター設定
        FrameLayout.LayoutParams univaParams = new FrameLayout.LayoutParams((int) ((int) activity.getScale() * 0.56), (int) (activity.getScale() * 0.15));

        //フィールドとカードのオーバーラップがあるので調整
        univaParams.gravity = Gravity.TOP + Gravity.LEFT;
        // At a scale of 640 the top margin is 120, while the left margin comes from
        // getScaleFactor, not getScale.
        univaParams.topMargin = (int) (activity.getScale() * 0.1875);
        univaParams.leftMargin = (int) (activity.getScaleFactor() * 0.2);

        univaField.setLayoutParams(univaParams);

        // Switches between the small hint size and the larger typing size. Because
        // afterTextChanged runs last, its size is the one kept: typing the first character into an
        // empty field sets 10 in beforeTextChanged and then 22 afterwards.
        univaField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The cast expects the field's Editable to be a SpannableStringBuilder.
                SpannableStringBuilder ssb = (SpannableStringBuilder)univaField.getText();
                String text = ssb.toString();

                if (text == null || text.equals("")) {

                    // The zoomed size is truncated to int and then divided by scaleFactor2; at
                    // zoom 1 this is 10 divided by scaleFactor2.
                    univaField.setTextSize((int) (10 * activity.getZoomScale()) / activity.scaleFactor2);

                } else {

                    //入力中イメージ
                    univaField.setTextSize((int) (22 * activity.getZoomScale()) / activity.scaleFactor2);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SpannableStringBuilder ssb = (SpannableStringBuilder)univaField.getText();
                String text = ssb.toString();

                if (text == null || text.equals("")) {


                    univaField.setTextSize((int) (10 * activity.getZoomScale()) / activity.scaleFactor2);

                } else {

                    //入力中イメージ
                    univaField.setTextSize((int) (22 * activity.getZoomScale()) / activity.scaleFactor2);
                }
            }
        });

        // Added after the card, so the FrameLayout draws it above the card image.
        formFrame.addView(univaField);



        //パスワード
        passwordField = new EditText(getActivity()); // レイアウトはXMLじゃなくて自分で書いていくスタイル

        passwordField.bringToFront();
        passwordField.setHint("パスワード");
        passwordField.setHintTextColor(Color.rgb(164, 163, 163));
        passwordField.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);

        passwordField.setMaxLines(1);
        passwordField.setTextSize((int) (10 * zoom));
        // Adding the password variation to the text class masks the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTextColor(Color.parseColor("#000000"));
        passwordField.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));

        //レイアウトパラメーター設定
        FrameLayout.LayoutParams passwordParams = new FrameLayout.LayoutParams((int) ((int) activity.getScale() * 0.58), (int) (activity.getScale() * 0.15));

        //フィールドとカードのオーバーラップがあるので調整
        passwordParams.gravity = Gravity.TOP + Gravity.LEFT;
        // At a scale of 640 the top margin truncates to 222, which puts this field below the first
        // one on the card.
        passwordParams.topMargin = (int) (activity.getScale() * 0.34791666);
        passwordParams.leftMargin = (int) (activity.getScaleFactor() * 0.2);


        passwordField.setLayoutParams(passwordParams);

        // The same size switch as the member number field, applied to the password field.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                SpannableStringBuilder ssb = (SpannableStringBuilder)passwordField.getText();
                String text = ssb.toString();

                if (text == null || text.equals("")) {

                    passwordField.setTextSize((int) (10 * activity.getZoomScale()) / activity.scaleFactor2);

                } else {

                    //入力中イメージ
                    passwordField.setTextSize((int) (22 * activity.getZoomScale()) / activity.scaleFactor2);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SpannableStringBuilder ssb = (SpannableStringBuilder)passwordField.getText();
                String text = ssb.toString();

                if (text == null || text.equals("")) {

                    passwordField.setTextSize((int) (10 * activity.getZoomScale()) / activity.scaleFactor2);

                } else {

                    //入力中イメージ
                    passwordField.setTextSize((int) (22 * activity.getZoomScale()) / activity.scaleFactor2);
                }
            }

        });

        formFrame.addView(passwordField);

        //ボタン画像
        Bitmap btnBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/point_login_btn.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            btnBitmap = CommonMethod.scaleBitmap(btnBitmap, btnBitmap.getWidth() * activity.getZoomScale(), btnBitmap.getHeight() * activity.getZoomScale());
        }


        loginButtonImage = new ImageView(getActivity());
        loginButtonImage.setImageBitmap(btnBitmap);

        FrameLayout.LayoutParams loginButtonParams = new FrameLayout.LayoutParams(btnBitmap.getWidth(), btnBitmap.getHeight());

        // Centered horizontally; at a scale of 640 its top margin is 339, below both fields.
        loginButtonParams.gravity = Gravity.TOP + Gravity.CENTER_HORIZONTAL;
        loginButtonParams.topMargin = (int)(activity.getScale() * 0.53);

        loginButtonImage.setLayoutParams(loginButtonParams);

        formFrame.addView(loginButtonImage);

        // The form is added before the divider line, so the line appears under the card.
        pointFrame.addView(formFrame);


        // At most one alert or one request comes from each tap: both fields empty, member number
        // empty, and password empty are checked in that order.
        loginButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //ログインを実行
                Bundle bundle = new Bundle();



                String email = String.valueOf(univaField.getText());
                String password = String.valueOf(passwordField.getText());

                // When both fields are empty, a single combined message is shown and the later
                // checks are skipped.
                if (email.equals("") && password.equals("")){
                    String errorTitle = getString(R.string.dialog_error_title);
                    String text = "ログイン情報を入力してください。";
                    String close = getString(R.string.dialog_button_close);

                    activity.showAlertDialog(errorTitle , text, close);
                    return;
                }
                if (email.equals("")) {
                    String errorTitle = getString(R.string.dialog_error_title);
                    String text = getString(R.string.dialog_error_univa);
                    String close = getString(R.string.dialog_button_close);

                    activity.showAlertDialog(errorTitle , text, close);

                }else if (password.equals("")){
                    String errorTitle = getString(R.string.dialog_error_title);
                    String text = "パスワードを入力してください。";
                    String close = getString(R.string.dialog_button_close);

                    activity.showAlertDialog(errorTitle , text, close);
                }else {

                    // The member number is stored under the key mail_address and the password
                    // under name_kana; whatever handles this request step reads these keys.
                    bundle.putString("mail_address", email);
                    bundle.putString("name_kana", password);

                    //ローディングダイアログ
                    activity.setLoadingDialog(true);

                    String request = "GET_POINT_UNIVA_REQUEST_START";

                    activity.runRequestStep(request, null, bundle);
                }
            }
        });

        // A 1-pixel-high divider whose width is the activity scale truncated to int.
        FrameLayout line = new FrameLayout(getActivity());

        //レイアウトパラメーター設定
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) activity.getScale(), 1);

        line.setBackgroundColor(Color.parseColor("#c8c7cc"));
        line.setLayoutParams(lineParams);

        pointFrame.addView(line);

    }



    @Override
    public void onDestroy()
    {
        // Removing the children and dropping the cached layout makes the next onCreateView inflate
        // again and start a new build thread; it also makes any pending posted build skip its
        // work.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs each time the fragment becomes visible, so the header and footer state is set again
        // after returning from another screen.
        if (activity != null) {

            //ナビゲーション
            activity.clearPendingFlag();
            activity.callCount = 2;

            //ヘッダー、フッターのアイコンのステータス
            if (activity.homeFragment != null) {


                //左ボタン
                if( leftNavigation >=0 ){

                    activity.homeFragment.setSideIcon( leftNavigation , 0);
                    activity.homeFragment.setSideClickAction( leftNavigation , 0);
                }else {

                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }


                //右ボタン
                if( rightNavigation >=0 ){

                    activity.homeFragment.setSideIcon( rightNavigation , 1);
                    activity.homeFragment.setSideClickAction( rightNavigation , 1);
                }else {

                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }


            // Adds the footer with an empty title and no listener, then makes the content area
            // visible.
            if (activity.contentFragment != null) {
                //フッター使う時用
                activity.addNavigationFooter("", null);
                activity.setContentFragmentVisible(true);

            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
}
