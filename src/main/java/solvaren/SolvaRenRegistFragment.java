/*
 * Builds and runs a screen for entering a card number, either alone or together with a PIN, and
 * sends card requests through SolvaRenAccessor. onCreateView inflates the layout once and starts a
 * thread that only posts startRegistration back to the main looper. startRegistration installs the
 * response listener and then builds one of two views, chosen by the registration argument. In the
 * card-and-PIN view the button sends an "inquiry_balance" request; in the card-only view it
 * navigates with "solvaren_activate", and activateCard sends an "activation" request through the
 * same accessor. Replies reach the listener, which hides loading, re-enables the button and then
 * either shows an error dialog or navigates according to the registration and install flags.
 */
package solvaren;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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
import android.widget.TextView;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.SolvaRenAccessor;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import navigation.RegistrationBox;

/**
 * Runnable is implemented so onCreateView can hand this instance to a Thread; run only posts the
 * build work to the main looper.
 */
public class SolvaRenRegistFragment extends AbstractCommonFragment implements Runnable, SolvaRenAccessor.ResponseListener {

    //レイアウト
    FrameLayout rootLayout = null;
    //APIとの通信クラス
    SolvaRenAccessor accessor = null;
    /**
     * Set in onCreate by casting the host activity, so building and every callback depend on it.
     * Supplies the zoom scale, the loading dialog and alerts, and the navigation state reset in
     * onResume.
     */
    RootActivityImpl activity = null;
    /**
     * Read by every applyDimension call during building, so onCreate must run before
     * startRegistration.
     */
    DisplayMetrics metrics;
    //カード番号入力用
    RegistrationBox cardBox = null;
    //暗証番号入力
    RegistrationBox pinBox = null;
    //登録ボタン
    ImageButton registerButton = null;
    /**
     * Taken from the "REGISTRATION" argument. True selects the card-only view, the server-error
     * dialog texts and home/detail navigation on success; false selects the card-and-PIN view and
     * navigation to the number screen.
     */
    boolean registration = false;
    /**
     * Taken from the "INSTALL" argument and read only after a successful reply in registration
     * mode: false navigates with "move_home", true with "move_solvaren_detail".
     */
    boolean install = false;

    /**
     * Each call replaces the accessor and its listener. The listener is attached before any view
     * exists, so a button cannot send a request that has no listener to receive the reply.
     */
    private void startRegistration() {
        accessor = new SolvaRenAccessor(getActivity());
        accessor.setListener(new SolvaRenAccessor.ResponseListener() {
            @Override
            public void onResponse(String jsonString) {
                try {
                        // Loading is hidden and the button re-enabled before parsing, so errors,
                        // successes and replies that fail to parse all leave the button usable
                        // again.
                        activity.setLoadingDialog(false);
                        registerButton.setClickable(true);
                    // Keeps only the characters between the first and the last; for example, a
                    // 12-character reply leaves indices 1 to 10, and those 10 characters must form
                    // a JSON object.
                    jsonString = jsonString.substring(1, jsonString.length() - 1);
                        JSONObject jsonObject = new JSONObject(jsonString);
                    // isNull is true when "error" is absent or JSON null, so only a present,
                    // non-null "error" value counts as a failure.
                    if (!jsonObject.isNull("error")) {
                            String errorTitle = getActivity().getString(R.string.dialog_error_title);
                            String errorText = getActivity().getString(R.string.future_pay_regist_user_error);
                            String buttonText = getActivity().getString(R.string.dialog_button_close);
                            // The close button text stays the same; only the title and body are
                            // swapped for their server-error versions.
                            if (registration) {
                                errorTitle = getResources().getString(R.string.dialog_server_error_title);
                                errorText = getResources().getString(R.string.future_pay_regist_server_error);
                            }
                        activity.showAlertDialog(errorTitle, errorText, buttonText);
                    } else {
                            if (registration) {
                                // Posts the navigation as a later main-thread message; the other
                                // branch calls navigateTo directly inside the callback.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (!install) {
                                            callback.navigateTo(tag, "move_home", null);
                                        } else {
                                            callback.navigateTo(tag, "move_solvaren_detail", null);
                                        }
                                    }
                                });
                            } else {
                        //フューチャーペイ番号画面への遷移
                                callback.navigateTo(tag, "solvaren_regist_number", null);
                            }
                    }
                } catch (JSONException e) {}
            }
        });
        // Both builders look up their container inside rootLayout, so rootLayout must already be
        // inflated, which onCreateView does before starting the thread.
        if (registration) {
            buildCardRegistrationView();
        } else {
            buildCardAndPinView();
        }
    }

    /***
     * カード番号のみの入力UI
     */
    private void buildCardRegistrationView() {
        // Views added below are appended after whatever the XML layout already holds, in addView
        // order.
        LinearLayout mainLayout = rootLayout.findViewById(R.id.fragment_solvaren_regist);
        /***
         * タイトル
         * フューチャーペイカード（カード番号）
         */
        //ヘッダー部分
        //ベースパス
        File titleImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry_title.png");
        //Bitmap化
        Bitmap titleImage = BitmapLoader.loadBitmap( titleImageFile.getAbsolutePath() );
        // At zoom 1.0 the loaded bitmap is used as is. Otherwise scaleBitmap is asked for width
        // and height times zoom; for example, a 200x40 image at zoom 1.5 requests 300x60.
        Bitmap tmpTitleImage = null;
        if( activity.getZoomScale() != 1.0f ){
            //縮尺率が1以外の場合は画像を変更
            tmpTitleImage = CommonMethod.scaleBitmap( titleImage, titleImage.getWidth() * activity.getZoomScale(), titleImage.getHeight() * activity.getZoomScale() );
        }else{
            tmpTitleImage = titleImage;
        }
        //ヘッダーのイメージViewのインスタンス化
        ImageView errorView = mainLayout.findViewById( R.id.titleView);
        // The background is cleared and the params are set to WRAP_CONTENT, so the title view
        // sizes itself to the possibly scaled bitmap.
        errorView.setBackground(null);
        errorView.setImageBitmap(tmpTitleImage);
        errorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        /***
         * コメント
         */
        //1文字あたりの横幅
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, .02f , metrics);
        //1行あたりの高さ
        float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f , metrics);
        String noticeText =  getResources().getString(R.string.future_pay_regist_card_explain);

        TextView noticeView = mainLayout.findViewById( R.id.explainView );
        noticeView.setTextColor(Color.rgb(95, 95, 95));
        noticeView.setGravity(Gravity.CENTER_HORIZONTAL);
        noticeView.setTypeface(null, Typeface.BOLD);
        //インターバルをフォントサイズに合わせて調整
        noticeView.setLetterSpacing(letterSpacing);
        // applyDimension with COMPLEX_UNIT_PX returns its input unchanged. Line spacing therefore
        // adds 0 px and multiplies by 1.1, and letter spacing is 0.02 em, whatever the density.
        noticeView.setLineSpacing(0 , lineHeight);
        noticeView.setTextColor(Color.rgb( 95, 95, 95));
        // setTextSize(float) takes sp, so at zoom 1.25 the notice is 17.5 sp.
        float fontSize = 14 * activity.getZoomScale();
        noticeView.setTextSize(fontSize);
        noticeView.setText( noticeText );
        //上下左右マージン
        int top = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getZoomScale());
        // Each margin is dp converted to px, then times zoom, then truncated by the cast. For
        // example, 10 dp at density 2.0 gives 20 px, and at zoom 1.5 that becomes 30; the 30 dp
        // top becomes 90.
        int side1 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * activity.getZoomScale());
        int side2 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * activity.getZoomScale());
        //パラメータをLinearLayout用にセットして登録
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        noticeParams.topMargin = top;
        noticeParams.leftMargin = side1;
        noticeParams.rightMargin = side2;
        noticeView.setLayoutParams(noticeParams);
        /***
         * 登録ボタン
         */
        registerButton = new ImageButton(getActivity());
        // The button is created in code rather than found in the XML, and each build adds a new
        // one. registerButton points to it so the listener and activateCard can toggle
        // clickability.
        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //ボタンの画像を変数に入れる
        //ベースパス
        File registerImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry-btn_register.png");
        //Bitmap化
        Bitmap registerImage = BitmapLoader.loadBitmap( registerImageFile.getAbsolutePath() );
        Bitmap tmpRegisterButton = null;
        if(activity.getZoomScale() != 1.0f){
            //縮尺率が1以外の場合は画像を変更
            tmpRegisterButton = CommonMethod.scaleBitmap( registerImage, registerImage.getWidth() * activity.getZoomScale(), registerImage.getHeight() * activity.getZoomScale() );
        }else{
            tmpRegisterButton = registerImage;
        }
        registerButton.setImageBitmap(tmpRegisterButton);
        registerButton.setBackground(null);
        // In the card-only view the button only navigates and sends nothing here, so it leaves
        // loading and clickability as they are.
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.navigateTo( tag, "solvaren_activate", null );
            }
        });
        // The top and bottom margins are both 30 dp scaled by density and zoom, the same formula
        // as the notice margins.
        int buttonTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getZoomScale());
        int buttonBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getZoomScale());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonParams.topMargin = buttonTop;
        buttonParams.leftMargin = 0;
        buttonParams.bottomMargin = buttonBottom;
        registerButton.setLayoutParams(buttonParams);
        mainLayout.addView(registerButton);
    }

    /***
     * カード番号、暗証番号入力UI
     */
    private void buildCardAndPinView() {
        // Reuses the XML title and explanation views, then appends the card label, card box, PIN
        // label, PIN box and button in that order; the addView order sets the on-screen order.
        LinearLayout mainLayout = rootLayout.findViewById(R.id.fragment_solvaren_regist);
        /***
         * タイトル
         */
        //ヘッダー部分
        //ベースパス
        File titleImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry_title.png");
        //Bitmap化
        Bitmap titleImage = BitmapLoader.loadBitmap( titleImageFile.getAbsolutePath() );
        Bitmap tmpTitleImage = null;
        if( activity.getZoomScale() != 1.0f ){
            //縮尺率が1以外の場合は画像を変更
            tmpTitleImage = CommonMethod.scaleBitmap( titleImage, titleImage.getWidth() * activity.getZoomScale(), titleImage.getHeight() * activity.getZoomScale() );
        }else{
            tmpTitleImage = titleImage;
        }
        //ヘッダーのイメージViewのインスタンス化
        ImageView errorView = mainLayout.findViewById( R.id.titleView);
        errorView.setBackground(null);
        errorView.setImageBitmap(tmpTitleImage);
        errorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        /***
         * 説明文
         */
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, .02f , metrics);
        float lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f , metrics);
        // The explanation here is 12 sp times zoom with a 15 dp top margin, smaller than the
        // card-only notice at 14 sp and 30 dp.
        String explainText =  getResources().getString(R.string.future_pay_regist_explain);

        TextView explainView = mainLayout.findViewById( R.id.explainView );
        //フォントボールドに
        explainView.setTypeface(null, Typeface.BOLD);
        //インターバルをフォントサイズに合わせて調整
        explainView.setLetterSpacing(letterSpacing);
        explainView.setLineSpacing(0 , lineHeight);
        explainView.setTextColor(Color.rgb( 95, 95, 95));
        float explainFontSize = 12 * activity.getZoomScale();
        explainView.setTextSize(explainFontSize);
        explainView.setText( explainText );
        //上下左右マージン
        int explainTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics) * activity.getZoomScale());
        int explainSide1 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * activity.getZoomScale());
        int explainSide2 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * activity.getZoomScale());
        //パラメータをLinearLayout用にセットして登録
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = explainTop;
        explainParams.leftMargin = explainSide1;
        explainParams.rightMargin = explainSide2;
        explainView.setLayoutParams(explainParams);
        /**
         * カード番号の入力枠
         */
        String cardTagText =  getResources().getString(R.string.future_pay_regist_card_tag);
        // Created in code with bold dark grey text at 14 sp times zoom; the PIN label below
        // repeats the same styling.
        TextView cardTagView = new TextView(getContext());
        cardTagView.setTypeface(null, Typeface.BOLD);
        cardTagView.setTextColor(Color.rgb( 63, 63, 63));
        float cardTagFontSize = 14 * activity.getZoomScale();
        cardTagView.setTextSize(cardTagFontSize);
        cardTagView.setText( cardTagText );
        //上下左右マージン
        int cardTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics) * activity.getZoomScale());
        int cardSide1 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * activity.getZoomScale());
        int cardSide2 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) * activity.getZoomScale());
        // The 5 dp bottom margin, also scaled by zoom, keeps each label close to the box added
        // after it.
        int cardBottom= (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) * activity.getZoomScale());
        //パラメータをLinearLayout用にセットして登録
        LinearLayout.LayoutParams cardTagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        cardTagParams.topMargin = cardTop;
        cardTagParams.leftMargin = cardSide1;
        cardTagParams.bottomMargin = cardBottom;
        cardTagView.setLayoutParams(cardTagParams);
        mainLayout.addView(cardTagView);
        /***
         * カード番号の入力エリア
         */
        cardBox = new RegistrationBox(getActivity());
        cardBox.addEditBox("","");
        cardBox.getEditBox().setTextSize(30 * activity.getZoomScale());
        cardBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        cardBox.setBackgroundResource(R.drawable.solvaren_box_border);
        FrameLayout.LayoutParams cardEditParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cardBox.getEditBox().setLayoutParams(cardEditParams);
        mainLayout.addView(cardBox);

        /**
         * 暗証番号
         */
        String pinTagText =  getResources().getString(R.string.future_pay_regist_pin_tag);
        TextView pinTagView = new TextView(getContext());
        pinTagView.setTypeface(null, Typeface.BOLD);
        pinTagView.setTextColor(Color.rgb( 63, 63, 63));
        float pinTagFontSize = 14 * activity.getZoomScale();
        pinTagView.setTextSize(pinTagFontSize);
        pinTagView.setText( pinTagText );

        //上下左右マージン
        int pinTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics) * activity.getZoomScale());
        int pinBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) * activity.getZoomScale());
        //パラメータをLinearLayout用にセットして登録
        LinearLayout.LayoutParams pinTagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        pinTagParams.topMargin = pinTop;
        // The PIN label reuses the card label's left inset, so both labels line up.
        pinTagParams.leftMargin = cardSide1;
        pinTagParams.bottomMargin = pinBottom;
        pinTagView.setLayoutParams(pinTagParams);
        mainLayout.addView(pinTagView);
        /***
         * 暗証番号入力エリア
         */
        pinBox = new RegistrationBox(getActivity());
        // Set up like the card box with the same text size, numeric input and border, but its edit
        // box keeps its own layout params.
        pinBox.addEditBox("","");
        pinBox.getEditBox().setTextSize(30 * activity.getZoomScale());
        pinBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        pinBox.setBackgroundResource(R.drawable.solvaren_box_border);
        mainLayout.addView(pinBox);
        /***
         * 登録ボタン
         */
        registerButton = new ImageButton(getActivity());
        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //ボタンの画像を変数に入れる
        //ベースパス
        File registerImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry-btn_register.png");
        //Bitmap化
        Bitmap registerImage = BitmapLoader.loadBitmap( registerImageFile.getAbsolutePath() );
        Bitmap tmpRegisterButton = null;
        if(activity.getZoomScale() != 1.0f){
            //縮尺率が1以外の場合は画像を変更
            tmpRegisterButton = CommonMethod.scaleBitmap( registerImage, registerImage.getWidth() * activity.getZoomScale(), registerImage.getHeight() * activity.getZoomScale() );
        }else{
            tmpRegisterButton = registerImage;
        }
        registerButton.setImageBitmap(tmpRegisterButton);
        registerButton.setBackground(null);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button and showing loading come before the send; the reply
                // listener undoes both.
                registerButton.setClickable(false);
                //ローディング表示
                activity.setLoadingDialog(true);
                //フューチャーペイカードの照会
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("Path", "inquiry_balance");
                    String cardNumberText = CommonMethod.getViewText( cardBox.getEditBox() );
                    // Only non-empty values are sent. For example, with the PIN left empty the
                    // body has just "Path" and "card_no".
                    if( cardNumberText != null && !cardNumberText.equals("") ){
                        jsonObject.put( "card_no", cardNumberText );
                    }
                    String pinText = CommonMethod.getViewText( pinBox.getEditBox() );
                    if( pinText != null && !pinText.equals("") ){
                        jsonObject.put( "pin_code", pinText );
                    }
                    // The reply goes to the anonymous listener installed in startRegistration, not
                    // to this class's own onResponse.
                    accessor.sendRequest(getActivity(), jsonObject);
                } catch (JSONException e) {
                    //TODO JSONExceptionが発生した際のエラー表示が必要
                }
            }
        });

        int registerTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getZoomScale());
        int registerBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getZoomScale());
        LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        registerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        registerParams.topMargin = registerTop;
        registerParams.leftMargin = 0;
        registerParams.bottomMargin = registerBottom;
        registerButton.setLayoutParams(registerParams);
        mainLayout.addView(registerButton);
    }

    @Override
    public void onResponse(String jsonString) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is passed with every navigateTo call so the callback can tell which fragment is
        // asking.
        tag = "SolvaRenRegistFragment";
        activity =(RootActivityImpl) getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();
        Bundle bundle = getArguments();
        // Arguments must be set. Each key is optional, and its flag stays false when the key is
        // absent.
        if (bundle.containsKey("REGISTRATION")) {
            registration = bundle.getBoolean("REGISTRATION");
        }
        if (bundle.containsKey("INSTALL")) {
            install = bundle.getBoolean("INSTALL");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment supplies no view.
        if(container == null){
            return null;
        }

        // XML レイアウト
        if(rootLayout != null){
            // A view can have only one parent, so the cached root is detached before it is
            // returned. It is reused without rebuilding, so the build thread starts only once per
            // instance.
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }
        // With no cached rootLayout the layout is inflated and built, on a restore as well.
        if(rootLayout == null){
            // Inflated with a null root, so the XML root's own layout params are not applied here;
            // the background colour is set in code.
            rootLayout = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_solvaren_regist, null);
            rootLayout.setBackgroundColor( Color.rgb( 242, 240, 235 ) );
            // 画面構築用スレッド生成
            Thread rescustomThread = new Thread(this);
            rescustomThread.start();
        }
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the activity's pending-navigation flags and call count each time this screen
        // resumes. The values 1 and 4 are passed unchanged for both the icon states and the click
        // listeners.
        if( activity != null ){
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            if( activity.homeFragment != null ){
                //左右ボタンのアイコン種類ステート変化
                activity.homeFragment.setLeftIconState(1);
                activity.homeFragment.setLeftClickListener(1);
                activity.homeFragment.setRightIconState(4);
                activity.homeFragment.setRightClickListener(4);
            }
            // contentFragment無効化
            if( activity.contentFragment != null ){
                // The content fragment is hidden only when one exists.
                activity.setContentFragmentVisible( false );
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The worker thread does nothing but post. On the main thread, startRegistration runs first
     * and the loading dialog is hidden after the views are built.
     */
    public void run() {
        try {
            final Handler handler2 = new Handler(Looper.getMainLooper());
            handler2.post(new Runnable() {
                public void run() {
                    startRegistration();
                    activity.setLoadingDialog(false);
                }
            });

        } catch ( Exception e ){
        }
    }

    /**
     * cardBox is assigned only in the card-and-PIN builder, so in registration mode the result is
     * "". Otherwise typed text such as 1234 yields an "&"-prefixed key=1234 pair ready to append
     * to a query string.
     */
    public String getCardNumberParam() {
        String param = "";
        if( cardBox != null ){
            String cardNumberText = CommonMethod.getViewText( cardBox.getEditBox() );
            if( cardNumberText != null && !cardNumberText.equals("") ){
                param += "&orix_future_pay_card_number=" + cardNumberText;
            }
        }
        return param;
    }

    /**
     * Needs startRegistration to have run, because accessor and registerButton are set there. The
     * card number comes from memberInfo, which saveCardNumber fills from the box, and account_type
     * and amount are sent as the fixed string "0".
     */
    public void activateCard() {
        //ローディング表示
        activity.setLoadingDialog(true);
        registerButton.setClickable(false);
        //フューチャーペイカードの有効化
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Path", "activation");
            jsonObject.put("card_no", RootActivityImpl.memberInfo.getMembershipNumber());
            jsonObject.put("account_type", "0");
            jsonObject.put("amount", "0");
            accessor.sendRequest(getActivity(), jsonObject);
        } catch (JSONException e) {
            //TODO JSONExceptionが発生した際のエラー表示が必要
        }
    }
    /**
     * Only non-empty text overwrites the stored membership number; an empty box or a null cardBox
     * leaves the previous value in place.
     */
    public void saveCardNumber() {
        if( cardBox != null ){
            String cardNumberText = CommonMethod.getViewText( cardBox.getEditBox() );
            if( cardNumberText != null && !cardNumberText.equals("") ){

                RootActivityImpl.memberInfo.setMembershipNumber( cardNumberText );
            }
        }
    }
}
