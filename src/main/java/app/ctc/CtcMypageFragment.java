/*
 * Shows a member page that switches between a login form and a member-information panel, both
 * built in code inside views inflated from R.layout.fragment_ctc_mypage. onCreate creates the
 * CtcManager with apiListener; onCreateView inflates the layout and starts a thread that only
 * posts refreshView to the main looper; refreshView builds whichever panel matches
 * apiClient.isAuthenticated(). Login, the registration refresh in onResume and the card check all
 * answer through apiListener. A successful registration or login leads to requestUnregister, whose
 * result fills the member figures and both history dialogs, while a failed registration slides the
 * login panel in. The build methods and callbacks share the view fields, use null checks on
 * memberIdInput and useAmountView to avoid building a panel twice, and treat a non-null
 * slideAnimation as a sign that a slide is running.
 */
package app.ctc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.CustomLinkMovementMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implements Runnable so onCreateView can hand this fragment to a new Thread, and
 * OnLinkClickListener so taps on the two HTML link texts built here reach onLinkClick.
 */
@SuppressLint("ValidFragment")
public class CtcMypageFragment extends AbstractCommonFragment implements CustomLinkMovementMethod.OnLinkClickListener ,Runnable {

    /**
     * Display metrics captured in onCreate from the activity's resources; the layout code converts
     * dp through resources.getDisplayMetrics() at each use.
     */
    DisplayMetrics dm;
    //ルートビュー
    private LinearLayout rootView;
    //詳細ダイアログ
    private MypageDialogFragment detailDialog;
    //履歴ダイアログ
    private MypageHistoryDialog useDialog;
    /**
     * History dialogs are created lazily, either when an unregister result arrives or when their
     * button is tapped, whichever comes first; DialogType 0 is the use history and 1 the delivery
     * history, and both receive the same result string through parseData.
     */
    private MypageHistoryDialog deliveryDialog;
    //登録時の表示か
    private boolean isRegist = false;
    //環境変数
    private Resources resources;
    /**
     * Set by setRootActivity when the caller supplies it, and set again in onCreate from
     * getActivity(); its zoom scale sizes every text and bitmap built here, and it also owns the
     * navigation bar and loading dialog.
     */
    private RootActivityImpl activity;

    /**
     * Created in onCreate with apiListener, so every request issued from this fragment answers
     * through the callbacks below.
     */
    private CtcManager apiClient; // APIマネージャ

    // アニメーション
    private Animation slideAnimation = null;

    /**
     * Both containers come from the inflated layout; the slide callbacks toggle them between
     * VISIBLE and INVISIBLE, and refreshView sets loginView to GONE when the user is already
     * authenticated.
     */
    private RelativeLayout loginView; // ログイン前のビュー
    private RelativeLayout infoView; // ログイン後のビュー
    /**
     * The build methods append their code-made views to these inner layouts, while the outer
     * RelativeLayouts above are the ones shown, hidden and animated.
     */
    private LinearLayout loginLayout; // ログインビュー
    private LinearLayout infoLayout; // 会員情報ビュー

    /**
     * Assigned by buildLoginBox; a non-null memberIdInput is how onRegistered tells that the login
     * panel has already been built in this view tree.
     */
    private EditText memberIdInput; // 会員入力
    private EditText passwordInput; // パスワード入力
    /**
     * Built in buildInfoLayout and prefilled from the saved CTC_CARD_NO preference when one
     * exists.
     */
    private EditText cardNoInput; // カード番号入力

    /**
     * Assigned while buildInfoLayout and buildPointView run, then filled by showMemberInfo;
     * onLoggedIn treats a non-null useAmountView as proof that the info panel exists.
     */
    private TextView memberNameView; // 会員名
    private TextView pointView; // ポイント表示
    private TextView useCountView; // ご利用回数
    private TextView useAmountView; // 累計利用額

    /**
     * APIマネージャからのコールバック
     */
    private CtcManager.CtcCallback apiListener = new CtcManager.CtcCallback() {

        // Handles the answer to requestLogin. A URL starting with STATUS_CODE: counts as an error
        // and is ignored. During registration the page goes straight home; otherwise the info
        // panel slides in, and once the slide ends requestUnregister is called so onUnregistered
        // can fill in the member data.
        @Override
        public void onLoggedIn(String url) {

            // エラーの場合
            if (url.startsWith("STATUS_CODE:")) {
                return;
            }

            // Registration mode skips the info panel entirely; the navigation is posted to the
            // main looper's queue instead of being run inline.
            if (isRegist) {
                // ホーム画面に遷移する
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                callback.navigateTo(tag, "move_home", null);
                            }
                        });
            } else {

                // アニメーション中であれば何もしない
                if (slideAnimation != null) {
                    // A non-null slideAnimation means a slide is still running; returning here
                    // keeps a second callback from starting another animation and replacing the
                    // listener, which would also queue a second unregister request.
                    return;
                }

                // 会員情報ビューを隠す
                infoView.setVisibility(View.INVISIBLE);

                // 会員情報ビューが作成されていなければ
                if (useAmountView == null) {
                    // Built only on first use: buildInfoLayout appends rows every time it runs, so
                    // calling it again after refreshView had already built the panel would
                    // duplicate every row in infoLayout.
                    buildInfoLayout();
                }

                // アニメーション設定
                slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                // The listener swaps the panels only when the slide finishes, then clears
                // slideAnimation so later callbacks may animate again, and only then asks for the
                // member data.
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // アニメーションの再生が終わり次第、各画面の表示を切り替える
                        infoView.setVisibility(View.VISIBLE);
                        loginView.setVisibility(View.INVISIBLE);
                        // アニメーションをクリア
                        slideAnimation = null;

                        // APIマネージャにアンレジスターを要求する
                        apiClient.requestUnregister();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // The animation runs on infoView itself, so the info panel is the view that slides
                // in; loginView stays visible underneath until onAnimationEnd hides it.
                infoView.startAnimation(slideAnimation);
            }
        }

        /**
         * 会員機能からの戻りを処理する
         * @param result
         */
        @Override
        public void onRegistered(String result) {
            // Answer to requestRegistration, which onResume sends for an authenticated page. An
            // error result brings the login panel back, building it first if needed and guarded by
            // the same slide check as onLoggedIn; any other result moves on to requestUnregister,
            // whose callback loads the member figures.
            String errCode = "STATUS_CODE:";
            if (result.startsWith(errCode)) {

                // アニメーション中であれば何もしない
                if (slideAnimation != null) {
                    return;
                }

                // ログイン画面を隠す
                loginView.setVisibility(View.INVISIBLE);

                // ログインビューの表示がされていなければ
                if (memberIdInput == null) {
                    // memberIdInput is only set inside buildLoginBox, so null means buildLoginView
                    // has not run for this view tree and its rows can be added without duplicates.
                    buildLoginView();
                }

                // アニメーション設定
                slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                // Mirror of the login case: when the slide ends, the login panel becomes visible
                // and the info panel is hidden; no further request is made.
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // アニメーションの再生が終わり次第、各画面の表示を切り替える
                        loginView.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.INVISIBLE);
                        // アニメーションをクリア
                        slideAnimation = null;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                loginView.startAnimation(slideAnimation);
            } else {
                // APIマネージャにアンレジスターを要求する
                apiClient.requestUnregister();
            }
        }

        /**
         * ステータスを確認する
         * @param result
         */
        @Override
        public void onStatusChecked(String result) {
            // 何もしない
        }

        /**
         * アンレジスター実行結果
         * @param result
         */
        @Override
        public void onUnregistered(String result) {
            // エラーチェック
            String errCode = "STATUS_CODE:";
            // Errors are dropped silently, leaving the figures and both dialogs as they were
            // before the request.
            if (result.startsWith(errCode)) {
                return;
            }

            // 会員情報を表示する
            showMemberInfo(result);

            // 履歴参照ダイアログを初期化
            if (useDialog == null) {
                // Each dialog is created here if its button has not already created it, so
                // parseData always has an instance to receive the same result string that
                // showMemberInfo just read.
                initUseDialog();
            }

            // アンレジスター結果を反映する
            useDialog.parseData(result);

            // 配送履歴ダイアログを初期化
            if (deliveryDialog == null) {
                initDeliveryDialog();
            }

            // アンレジスター結果を反映する
            deliveryDialog.parseData(result);
        }

        /**
         * マイページ参照結果
         * @param result
         */
        @Override
        public void onMypageLoaded(String result) {
            // 何もしない
        }

        /**
         * カードチェック結果
         * @param movUrl
         */
        @Override
        public void onCardChecked(String movUrl) {

            // Webビューを表示する
            Bundle initData = new Bundle();
            // MOVE_URL carries the address returned by the card check; OPENWEB is set only in this
            // callback, while the registration button and the password link pass just MOVE_URL and
            // ACCESS.
            initData.putString("MOVE_URL", movUrl);
            initData.putString("ACCESS", "1");
            initData.putString("OPENWEB", "1");

            // tag is the fixed source name set in onCreate; the trailing return has no effect on
            // the result.
            callback.navigateTo(tag, "move_web", initData);
            return;
        }

    };


    /**
     * 配送履歴ダイアログを初期化する
     */
    private void initDeliveryDialog(){
        //コンストラクターを使用して初期化
        deliveryDialog = new MypageHistoryDialog();
        //ダイアログ種別を設定
        Bundle args  = new Bundle();
        // Type 1 selects the delivery history; the delivery button in buildPointView uses the same
        // value when it creates the dialog first.
        args.putInt("DialogType", 1);
        deliveryDialog.setArguments(args);
    }

    /**
     * 詳細ダイアログ
     */
    private void initDetailDialog(){
        //コンストラクターを使用して初期化
        detailDialog = new MypageDialogFragment();
    }

    /**
     * 会員情報
     */
    private void buildInfoLayout(){
        // 会員名部分のレイアウト
        RelativeLayout loginCellLayout = new RelativeLayout(getActivity());
        // テキスト
        String titleMsg = resources.getString(R.string.ctc_mypage_login_title);
        // Builds the info panel top to bottom into infoLayout: the name row, the point block from
        // buildPointView, a title and explanation, then the card-number field and its check
        // button. The name view starts with the login title string until showMemberInfo overwrites
        // it with the member name.
        memberNameView = new TextView(getActivity());
        // 識別用IDを設定する
        memberNameView.setId(100);
        // setTextSize(float) takes sp, and every size here is multiplied by the activity's zoom
        // scale, e.g. 12 at zoom 1.5 gives 18sp.
        memberNameView.setTextSize(12.0f * activity.getZoomScale());
        memberNameView.setTextColor(Color.rgb(63, 63, 63));
        memberNameView.setTypeface(Typeface.DEFAULT);
        memberNameView.setText(titleMsg);
        loginCellLayout.addView(memberNameView);
        // The suffix label is a separate TextView placed with RIGHT_OF against ID 100 on
        // memberNameView, so a longer or shorter name moves the suffix along instead of
        // overlapping it.
        TextView loginTextView2 = new TextView(getActivity());
        loginTextView2.setTextSize(10.0f * activity.getZoomScale());
        loginTextView2.setTextColor(Color.rgb(63, 63, 63));
        loginTextView2.setTypeface(Typeface.DEFAULT);
        // LEFT + BOTTOM adds disjoint gravity bits, which gives the same value as OR-ing them.
        loginTextView2.setGravity(Gravity.LEFT + Gravity.BOTTOM);
        loginTextView2.setText("さま");
        // 関連レイアウトのパラメータ設定
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // 会員名の右に配置する
        textViewParams.addRule(RelativeLayout.RIGHT_OF, memberNameView.getId());
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        int dp = 10;
        // DPX → tenDpPx へ変換
        float tenDpPx = TypedValue.applyDimension(unit, dp, resources.getDisplayMetrics());
        // 5 → leftMarginPx へ変換
        dp = 5;
        // applyDimension with COMPLEX_UNIT_DIP multiplies by the display density, e.g. 5dp at
        // density 2.0 gives 10px, and the cast drops any fraction.
        int leftMarginPx = (int)TypedValue.applyDimension(unit, dp, resources.getDisplayMetrics());
        // The suffix is pushed down by a fifth of the name's text size in pixels: 12sp at zoom 1
        // on a density 2.0 screen is 24px, giving a 4px top margin.
        textViewParams.topMargin = (int)(memberNameView.getTextSize() * 0.2);
        // 左マージンをピクセル変換後の値を使用する
        textViewParams.leftMargin = leftMarginPx;
        // パラメータをビューに適用する
        loginTextView2.setLayoutParams(textViewParams);
        loginCellLayout.addView(loginTextView2);
        // 上端からの位置を設定用のピクセル数をdpxから取得する
        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        // パラメータを作成する
        LinearLayout.LayoutParams loginCellLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 配置をレイアウト左上に設定
        loginCellLayoutParams.gravity = Gravity.LEFT+Gravity.TOP;
        // 上端位置を設定する
        loginCellLayoutParams.topMargin = topMargin;
        // 左端位置を設定する
        loginCellLayoutParams.leftMargin = leftMargin;
        // パラメータをレイアウトに適用する
        loginCellLayout.setLayoutParams(loginCellLayoutParams);
        // 配置
        infoLayout.addView(loginCellLayout);

        //マイページ部分

        // ポイント情報部分の上端からの位置を設定用のピクセル数をdpxから取得する
        int pointViewtopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, resources.getDisplayMetrics());
        // buildPointView assigns pointView, useCountView and useAmountView, so this call is what
        // makes the info panel count as built. Its top margin below is 23dp minus the name's pixel
        // text size, e.g. 46px − 24px = 22px at density 2.0 and zoom 1, so the gap follows the
        // name row's height.
        View pointView = buildPointView();
        // パラメータを作成する
        LinearLayout.LayoutParams pointViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        //loginCellLayoutが基準の高さかつ、レイアウトが23だけ離れるようにする
        pointViewParams.topMargin = pointViewtopMargin - (int)memberNameView.getTextSize();
        // パラメータをビューに適用する
        pointView.setLayoutParams(pointViewParams);
        // 配置
        infoLayout.addView(pointView);


        //アプリ情報部分

        //会員情報のタイトルテキスト
        String memberTitle = resources.getString(R.string.ctc_mypage_info_title);
        TextView titleView = new TextView(getActivity());
        titleView.setTextSize(13.0f * activity.getZoomScale());
        titleView.setTextColor(Color.rgb(146, 115, 74));
        titleView.setTypeface(null, Typeface.BOLD);
        // setLineSpacing adds the given pixels to 0.4 times the normal line height; passing the
        // view's own text size means a 13sp title at density 2.0 gets 26px plus 40% of its font's
        // line height per line.
        titleView.setLineSpacing(titleView.getTextSize(), 0.4f);
        titleView.setText(memberTitle);
        //argument設定
        int infoTitleTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        LinearLayout.LayoutParams titleViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleViewParams.topMargin = infoTitleTopMargin;
        titleViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleViewParams);
        //infoLayoutに追加
        infoLayout.addView(titleView);

        //会員情報の説明
        String memberMsg = resources.getString(R.string.ctc_mypage_info_explain);
        // The explanation borrows titleView's pixel size as extra line spacing, so its line gap
        // follows the 13sp title rather than its own 10sp text.
        TextView memberView = new TextView(getActivity());
        memberView.setTextSize(10.0f * activity.getZoomScale());
        memberView.setTextColor(Color.rgb(34, 34, 34));
        memberView.setTypeface(Typeface.DEFAULT);
        //行間
        memberView.setLineSpacing(titleView.getTextSize(), 0.4f);
        memberView.setText(memberMsg);
        //argument設定
        int infoViewTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int infoViewSideMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams memberViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        memberViewParams.topMargin = infoViewTopMargin;
        memberViewParams.leftMargin = infoViewSideMargin;
        memberViewParams.rightMargin = infoViewSideMargin;
        // 15dp side margins keep wrapped text away from the screen edges while CENTER_HORIZONTAL
        // centres the block.
        memberViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        memberView.setLayoutParams(memberViewParams);
        //infoLayoutに追加
        infoLayout.addView(memberView);


        //カード番号の背景画像
        String cardFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/mypage_card_input.png";
        // Images are read from the app's image directory through BitmapLoader rather than from
        // resources; the width and height calls below depend on the bitmap having loaded.
        File cardImage = new File(cardFilePath);
        Bitmap cardBitmap = BitmapLoader.loadBitmap(cardImage.getAbsolutePath());
        // Scaling is skipped at zoom 1.0; otherwise both sides are multiplied by the zoom, e.g. a
        // 600×100 image at zoom 1.5 becomes 900×150.
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            cardBitmap = CommonMethod.scaleBitmap(
                    cardBitmap
                    , cardBitmap.getWidth() * activity.getZoomScale()
                    , cardBitmap.getHeight() * activity.getZoomScale()
            );
        }
        BitmapDrawable cardImageDrawable = new BitmapDrawable(getResources(), cardBitmap);

        //カード番号部分
        //文字サイズ
        int pxSize = 8;
        final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxSize, resources.getDisplayMetrics());
        cardNoInput = new EditText(getActivity());
        // The card image is the field's background, and the params below size the field to exactly
        // the scaled bitmap instead of WRAP_CONTENT, so the typing area matches the artwork.
        cardNoInput.setBackground(cardImageDrawable);
        cardNoInput.setGravity(Gravity.CENTER_VERTICAL);
        // Number class input brings up a digit keyboard; the hint shows a grouped example until a
        // saved number replaces it.
        cardNoInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNoInput.setPadding(10,0,0,0);
        cardNoInput.setHint("1234 5678 9012 3465");

        // XMLファイルをオープン
        String key = AppCommonData.getInstance().getPrefKey() + "_" + activity.appId;
        // The preferences name joins the AppCommonData prefix and the app id with an underscore,
        // the same name the check button writes to, so a number saved there is read back each time
        // this panel is built.
        SharedPreferences data = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
        String cardNo = data.getString("CTC_CARD_NO", "");
        // The empty default stands for no saved number, in which case the example hint stays and
        // the field starts empty.
        if(cardNo != null && cardNo.length() > 0) {
            cardNoInput.setHint(cardNo);
            cardNoInput.setText(cardNo);
        }

        //カード番号入力を画面に配置
        int editTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int editSideMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        //編集ビューの下部分のマージンを設定用のピクセル数をdpxから取得する
        int editViewBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

        LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(
        cardBitmap.getWidth(),
        cardBitmap.getHeight()
        );
        cardLayoutParams.topMargin = editTopMargin;
        cardLayoutParams.leftMargin = editSideMargin;
        cardLayoutParams.rightMargin = editSideMargin;
        cardNoInput.setLayoutParams(cardLayoutParams);
        infoLayout.addView(cardNoInput);


        //UIイメージテキスト表示ボタン用ファイルを取得
        String buttonFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/mypage_card_btn.png";
        File buttonImage = new File(buttonFilePath);

        // Same scale-by-zoom step as the card image, applied to the check button's artwork.
        Bitmap button = BitmapLoader.loadBitmap(buttonImage.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            button = CommonMethod.scaleBitmap(
                    button
                    , button.getWidth() * activity.getZoomScale()
                    , button.getHeight() * activity.getZoomScale()
            );
        }
        BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), button);
        //UIイメージテキストボタンを画面に配置
        Button loginBtn = new Button(getActivity());
        loginBtn.setBackground(buttonDrawable);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current text is saved only when non-empty, but requestCardCheck runs with it
                // in every case; the answer arrives in onCardChecked, which opens the returned URL
                // in the web view.
                String cardNo = CommonMethod.getViewText(cardNoInput);

                // カード番号をセーブ
                if(cardNo != null && cardNo.length() > 0) {
                    String key = AppCommonData.getInstance().getPrefKey() + "_" + activity.appId;
                    // XMLファイルのプリファレンスをオープンする
                    SharedPreferences data = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
                    // 値の書き込み
                    SharedPreferences.Editor editor = data.edit();
                    editor.putString("CTC_CARD_NO", cardNo);
                    // apply() updates the in-memory preferences at once and writes the file in the
                    // background, so the click handler does not wait on disk.
                    editor.apply();
                }

                // カードチェックを行う
                apiClient.requestCardCheck(cardNo);
            }
        });
        //ボタンを画面に配置
        int btnBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());

        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // The button reuses the 10dp top margin computed for the card field; its 22dp bottom
        // margin leaves space at the end of the panel.
        btnLayoutParams.topMargin = editTopMargin;
        btnLayoutParams.bottomMargin = btnBottomMargin;
        btnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginBtn.setLayoutParams(btnLayoutParams);
        infoLayout.addView(loginBtn);

    }


    /**
     * ログインビューを作成し返す
     * @return ログインビュー
     */
    private LinearLayout buildLoginBox() {
        // Builds the white box holding two label/field rows, the login button and the
        // forgot-password link, returned for buildLoginView to centre. Labels and fields sit in
        // two vertical columns inside one horizontal row.
        LinearLayout loginBoxLayout = new LinearLayout(getActivity());
        loginBoxLayout.setOrientation(LinearLayout.VERTICAL);

        // レイアウトの背景画像を設定
        String backgroundWFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/login_box_white.png";
        File boxBackgroundWFile = new File(backgroundWFilePath);
        // The white image becomes the whole box's background, and a view's background size acts as
        // its minimum size, so the box is at least as large as the scaled image.
        Bitmap boxBackgroundWImage = BitmapLoader.loadBitmap(boxBackgroundWFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            boxBackgroundWImage = CommonMethod.scaleBitmap(
                    boxBackgroundWImage
                    , boxBackgroundWImage.getWidth() * activity.getZoomScale()
                    , boxBackgroundWImage.getHeight() * activity.getZoomScale()
            );
        }
        BitmapDrawable boxBackgroundWDrawable = new BitmapDrawable(getResources(), boxBackgroundWImage);
        loginBoxLayout.setBackground(boxBackgroundWDrawable);

        // 入力欄の背景画像を取得
        String backgroundFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/login_input.png";
        // 設定されたパス名からファイルを作成する
        File loginEditFile = new File(backgroundFilePath);
        // One field bitmap serves both inputs and also fixes their width and height and the label
        // heights below.
        Bitmap loginEditBitmap = BitmapLoader.loadBitmap(loginEditFile.getAbsolutePath());

        // リサイズ後の幅、高さを求める
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            loginEditBitmap = CommonMethod.scaleBitmap(
                    loginEditBitmap
                    , loginEditBitmap.getWidth() * activity.getZoomScale()
                    , loginEditBitmap.getHeight() * activity.getZoomScale()
            );
        }

        // ラベルの入れ物設置
        LinearLayout loginLabelAllLayout = new LinearLayout(getActivity());
        loginLabelAllLayout.setOrientation(LinearLayout.VERTICAL);
        //ログインの編集部分の概要を生成
        String membersIdTitle = resources.getString(R.string.ctc_mypage_members_title);
        TextView memberIdView = new TextView(getActivity());
        memberIdView.setTextSize(11.0f * activity.getZoomScale());

        memberIdView.setTextColor(Color.rgb(34, 34, 34));
        memberIdView.setTypeface(Typeface.DEFAULT);
        memberIdView.setGravity(Gravity.CENTER_VERTICAL);

        memberIdView.setText(membersIdTitle);
        //argument設定
        int layoutViewTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        int layoutViewSideMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

        // Labels take the field bitmap's height and CENTER_VERTICAL gravity so each label lines up
        // with its field; their top margins (20dp, then 10dp) match the member-id and password
        // fields' top margins, and changing one side alone would misalign the rows.
        LinearLayout.LayoutParams memberIdViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, loginEditBitmap.getHeight());
        memberIdViewParams.topMargin = layoutViewTopMargin;
        memberIdViewParams.leftMargin = layoutViewSideMargin;
        memberIdView.setLayoutParams(memberIdViewParams);
        //ラベルのレイアウトに追加
        loginLabelAllLayout.addView(memberIdView);


        //ログインの編集部分の概要を生成
        String PasswordTitle = resources.getString(R.string.ctc_mypage_password_title);
        TextView passwordView = new TextView(getActivity());
        passwordView.setTextSize(11.0f * activity.getZoomScale());
        passwordView.setTextColor(Color.rgb(34, 34, 34));
        passwordView.setTypeface(Typeface.DEFAULT);
        passwordView.setGravity(Gravity.CENTER_VERTICAL);
        passwordView.setText(PasswordTitle);
        //argument設定
        int passwordViewTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int passwordViewSideMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams passwordViewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, loginEditBitmap.getHeight());
        passwordViewParams.topMargin = passwordViewTopMargin;
        passwordViewParams.leftMargin = passwordViewSideMargin;
        passwordView.setLayoutParams(passwordViewParams);
        //ラベルのレイアウトに追加
        loginLabelAllLayout.addView(passwordView);


        //ここから編集部分の生成

        // 文字サイズ
        int pxSize = 10;
        // テキストの文字サイズを設定
        final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxSize, resources.getDisplayMetrics());
        // 入力欄の背景を作成する
        BitmapDrawable editDrawable = new BitmapDrawable(getResources(), loginEditBitmap);

        // ログインの編集部分のレイアウト生成
        LinearLayout loginEditAllLayout = new LinearLayout(getActivity());
        loginEditAllLayout.setOrientation(LinearLayout.VERTICAL);
        /// [START]会員番号部分設置
        memberIdInput = new EditText(getActivity());
        // Member id takes digits only; setPadding works in raw pixels, so this 20px left padding
        // and the password field's 10px do not scale with density.
        memberIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberIdInput.setGravity(Gravity.CENTER_VERTICAL);
        memberIdInput.setBackground(editDrawable);
        memberIdInput.setPadding(20,0,0,0);
        //ログインフォームを追加する
        loginEditAllLayout.addView(memberIdInput);
        //argument設定
        int memberIdEditViewTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        int memberIdEditViewSideMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int memberIdEditViewRightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        //下部分の編集部分
        // レイアウトパラメータを設定
        LinearLayout.LayoutParams memberIdEditViewParams =
                new LinearLayout.LayoutParams(loginEditBitmap.getWidth(), loginEditBitmap.getHeight());
        memberIdEditViewParams.topMargin = memberIdEditViewTopMargin;
        memberIdEditViewParams.leftMargin = memberIdEditViewSideMargin;
        memberIdEditViewParams.rightMargin = memberIdEditViewRightMargin;
        memberIdInput.setLayoutParams(memberIdEditViewParams);

        ///[START]パスワード部分設置
        BitmapDrawable passwordDrawable = new BitmapDrawable(getResources(), loginEditBitmap);
        passwordInput = new EditText(getActivity());
        passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setBackground(passwordDrawable);
        // The input type below adds the text class and password variation bits; the sum equals OR
        // because the bits do not overlap, and it masks the typed characters.
        passwordInput.setPadding(10,0,0,0);
        //パスワード入力として設定
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        //下部分の編集部分
        // レイアウトパラメータを設定
        LinearLayout.LayoutParams passwordEditParams =
                new LinearLayout.LayoutParams(loginEditBitmap.getWidth(), loginEditBitmap.getHeight());

        int passwordEditViewTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        passwordEditParams.topMargin = passwordEditViewTopMargin;
        // Left and right margins reuse the member-id field's 10dp and 15dp, so both fields start
        // at the same column edge.
        passwordEditParams.leftMargin = memberIdEditViewSideMargin;
        passwordEditParams.rightMargin = memberIdEditViewRightMargin;
        passwordInput.setLayoutParams(passwordEditParams);

        // 縦方向のレイアウトに入力欄を追加する
        loginEditAllLayout.addView(passwordInput);

        //ログインの概要部分とログインの編集部分のレイアウト作成
        LinearLayout loginAllLayout = new LinearLayout(getActivity());
        // Labels first, fields second: the order of these two addView calls decides which column
        // is on the left.
        loginAllLayout.setOrientation(LinearLayout.HORIZONTAL);
        //一つに追加
        loginAllLayout.addView(loginLabelAllLayout);
        loginAllLayout.addView(loginEditAllLayout);

        //ビュー追加
        loginBoxLayout.addView(loginAllLayout);

        // ログイン部分のボタンを生成
        String buttonFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/login_btn_login.png";
        File buttonImage = new File(buttonFilePath);

        //ログインボタン部分
        Bitmap loginButtonBitmap = BitmapLoader.loadBitmap(buttonImage.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            loginButtonBitmap = CommonMethod.scaleBitmap(
                    loginButtonBitmap
                    , loginButtonBitmap.getWidth() * activity.getZoomScale()
                    , loginButtonBitmap.getHeight() * activity.getZoomScale()
            );
        }
        BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), loginButtonBitmap);
        //UIイメージテキストボタンを画面に配置
        Button loginBtn = new Button(getActivity());
        loginBtn.setBackground(buttonDrawable);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are read through CommonMethod.getViewText and passed as read to
                // requestLogin; the answer comes back in onLoggedIn.
                String memberId = CommonMethod.getViewText(memberIdInput);
                String password = CommonMethod.getViewText(passwordInput);
                // ログインを行う
                apiClient.requestLogin(memberId, password);
            }
        });
        //ボタンを画面に配置
        int btnTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnLayoutParams.topMargin = btnTopMargin;
        btnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginBtn.setLayoutParams(btnLayoutParams);
        loginBoxLayout.addView(loginBtn);

        /**
         * ログインパスワードを忘れたときのリンク
         * */
        String msg = AppCommonData.getInstance().getCtcForgetPassword();
        String msgText = resources.getString(R.string.ctc_mypage_password_link);
        // Because the search string is the whole message, replace swaps the entire text for itself
        // wrapped in an anchor, so the full message becomes one link to the forgot-password
        // address.
        String replaced = msgText.replace(msgText, "<a href=\""+ msg +"\">"+ msgText +"</a>");
        // FROM_HTML_MODE_LEGACY turns the anchor into a URL span that the movement method set
        // below can report when tapped.
        Spanned sp = Html.fromHtml(replaced,Html.FROM_HTML_MODE_LEGACY);
        TextView htmlTextView = new TextView(getActivity());
        htmlTextView.setLinkTextColor(Color.rgb( 57, 170, 231));
        htmlTextView.setTextSize(10.0f * activity.getZoomScale());
        htmlTextView.setLineSpacing(htmlTextView.getTextSize(), 0.4f);
        htmlTextView.setTypeface(Typeface.DEFAULT);
        htmlTextView.setText(sp);
        //オーナーのインターフェイスを設定
        CustomLinkMovementMethod linkMovementMethod =
                (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
        // Giving this fragment as the listener routes link taps to onLinkClick, which opens the
        // forgot-password page for any href other than OpenDialog.
        linkMovementMethod.setOnLinkClickListener(this);
        htmlTextView.setMovementMethod(linkMovementMethod);

        // パラメータを作成する
        LinearLayout.LayoutParams htmlTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        //argument設定
        int htmlTextViewTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        // 配置を水平中央に設定
        htmlTextParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 上端位置を設定する
        htmlTextParams.topMargin = htmlTextViewTopMargin;
        // パラメータをビューに適用する
        htmlTextView.setLayoutParams(htmlTextParams);
        loginBoxLayout.addView(htmlTextView);

        return loginBoxLayout;
    }


    /**
     * ログインビュー
     */
    private void buildLoginView() {
        // ログインのテキスト部分を生成
        String titleMsg = resources.getString(R.string.ctc_mypage_login_title);
        // Fills loginLayout top to bottom: title, the box from buildLoginBox, three explanation
        // texts, a text whose link opens the detail dialog, the new-member button and, only during
        // registration, a skip button.
        TextView loginTextView = new TextView(getActivity());
        loginTextView.setTextSize(13.0f * activity.getZoomScale());
        loginTextView.setTextColor(Color.rgb(146, 115, 74));
        loginTextView.setTypeface(null, Typeface.BOLD);
        //テキストを中央揃えにする
        loginTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        loginTextView.setText(titleMsg);
        // 上端からの位置をピクセル数
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        // パラメータを作成する
        LinearLayout.LayoutParams loginTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 配置を水平中央に設定
        loginTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 上端位置を設定する
        loginTextViewParams.topMargin = topMargin;
        loginTextViewParams.bottomMargin = bottomMargin;
        // パラメータを適用する
        loginTextView.setLayoutParams(loginTextViewParams);
        // 配置
        loginLayout.addView(loginTextView);

        // buildLoginBox also assigns memberIdInput and passwordInput, which is what marks the
        // login panel as built for onRegistered.
        View loginBoxView = buildLoginBox();
        LinearLayout.LayoutParams loginBoxLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        loginBoxLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginBoxView.setLayoutParams(loginBoxLayoutParams);
        // 配置
        loginLayout.addView(loginBoxView);

        // 説明テキストの内容を設定
        String msg = resources.getString(R.string.ctc_mypage_login_explain1);
        TextView explainView1 = new TextView(getActivity());
        explainView1.setTextSize(10.0f * activity.getZoomScale());
        // Extra line spacing equals this text's own pixel size; the later explanation texts reuse
        // explainView1's size, which comes from the same 10sp value.
        explainView1.setLineSpacing(explainView1.getTextSize(), 0.4f);
        explainView1.setTextColor(Color.rgb(34, 34, 34));
        explainView1.setTypeface(Typeface.DEFAULT);
        explainView1.setText(msg);
        // 上端からの位置をピクセル数
        int topMargin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
        // 20dp side margins with MATCH_PARENT width let each explanation wrap inside the screen
        // instead of running to the edges.
        int sideMargin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        // パラメータを作成する
        LinearLayout.LayoutParams explain1Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 上端位置を設定する
        explain1Params.topMargin = topMargin2;
        explain1Params.leftMargin = sideMargin2;
        explain1Params.rightMargin = sideMargin2;
        // パラメータを適用する
        explainView1.setLayoutParams(explain1Params);
        // 配置
        loginLayout.addView(explainView1);

        // 説明テキストの内容を設定
        String msg2 = resources.getString(R.string.ctc_mypage_login_explain2);
        TextView explainView2 = new TextView(getActivity());
        explainView2.setTextSize(10.0f * activity.getZoomScale());
        explainView2.setLineSpacing(explainView1.getTextSize(), 0.4f);
        explainView2.setTextColor(Color.rgb(34, 34, 34));
        explainView2.setTypeface(Typeface.DEFAULT);
        explainView2.setText(msg2);
        // 上端からの位置をピクセル数
        int topMargin3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, resources.getDisplayMetrics());
        // パラメータを作成する
        LinearLayout.LayoutParams explain2Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 上端位置を設定する
        explain2Params.topMargin = topMargin3;
        explain2Params.leftMargin = sideMargin2;
        explain2Params.rightMargin = sideMargin2;
        // パラメータを適用する
        explainView2.setLayoutParams(explain2Params);
        // 配置
        loginLayout.addView(explainView2);


        // 説明テキストの内容を設定
        String msg3 = resources.getString(R.string.ctc_mypage_login_explain3);
        TextView explainView3 = new TextView(getActivity());
        explainView3.setTextSize(10.0f * activity.getZoomScale());
        explainView3.setLineSpacing(explainView1.getTextSize(), 0.4f);
        explainView3.setTextColor(Color.rgb(34, 34, 34));
        explainView3.setTypeface(Typeface.DEFAULT);
        explainView3.setText(msg3);

        // 上端からの位置をピクセル数
        int topMargin4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        // パラメータを作成する
        LinearLayout.LayoutParams explain3Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 上端位置を設定する
        explain3Params.topMargin = topMargin4;
        explain3Params.leftMargin = sideMargin2;
        explain3Params.rightMargin = sideMargin2;
        // パラメータを適用する
        explainView3.setLayoutParams(explain3Params);
        // 配置
        loginLayout.addView(explainView3);

        /**
         * 詳細ダイアログを開くリンク
         * */
        String msgText = resources.getString(R.string.ctc_mypage_login_explain4_link);
        String msg4 = resources.getString(R.string.ctc_mypage_login_explain4);
        // Only the part matching the link string is wrapped in an anchor whose href is OpenDialog,
        // which onLinkClick compares against to open the detail dialog. If the link string does
        // not occur in the message, the text is shown with no link.
        String replaced = msg4.replace(msgText, "<a href=\"OpenDialog\">"+ msgText +"</a>");
        Spanned sp = Html.fromHtml(replaced,Html.FROM_HTML_MODE_LEGACY);
        TextView htmlTextView = new TextView(getActivity());
        htmlTextView.setTextSize(10.0f * activity.getZoomScale());
        htmlTextView.setLineSpacing(explainView1.getTextSize(), 0.4f);
        htmlTextView.setTextColor(Color.rgb(34, 34, 34));
        htmlTextView.setLinkTextColor(Color.rgb( 57, 170, 231));
        htmlTextView.setTypeface(Typeface.DEFAULT);
        htmlTextView.setText(sp);
        //オーナーのインターフェイスを設定
        CustomLinkMovementMethod linkMovementMethod =
                (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
        linkMovementMethod.setOnLinkClickListener(this);
        htmlTextView.setMovementMethod(linkMovementMethod);
        // 上端からの位置
        int topMargin5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        // パラメータを作成する
        LinearLayout.LayoutParams htmlTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 上端位置を設定する
        htmlTextParams.topMargin = topMargin5;
        htmlTextParams.leftMargin = sideMargin2;
        htmlTextParams.rightMargin = sideMargin2;
        // パラメータをビューに適用する
        htmlTextView.setLayoutParams(htmlTextParams);
        loginLayout.addView(htmlTextView);

        // 会員登録ボタンを生成
        String buttonFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/login_btn_new.png";

        File buttonImage = new File(buttonFilePath);

        Bitmap newButtonBitmap = BitmapLoader.loadBitmap(buttonImage.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            newButtonBitmap = CommonMethod.scaleBitmap(
                    newButtonBitmap
                    , newButtonBitmap.getWidth() * activity.getZoomScale()
                    , newButtonBitmap.getHeight() * activity.getZoomScale()
            );
        }
        BitmapDrawable buttonDrawable = new BitmapDrawable(getResources(), newButtonBitmap);

        //UIイメージテキストボタンを画面に配置
        Button newBtn = new Button(getActivity());
        newBtn.setBackground(buttonDrawable);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration page address from AppCommonData in the web view; unlike
                // onCardChecked, no OPENWEB extra is set.
                String msg = AppCommonData.getInstance().getCtcEfiendsRegist();
                Bundle initData = new Bundle();
                initData.putString("MOVE_URL",msg);
                initData.putString("ACCESS","1");
                callback.navigateTo(tag, "move_web", initData);
                return;
            }
        });

        //ボタンを画面に配置
        int newBtnTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        LinearLayout.LayoutParams newBtnLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        newBtnLayoutParams.topMargin = newBtnTopMargin;
        newBtnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        newBtn.setLayoutParams(newBtnLayoutParams);
        loginLayout.addView(newBtn);

        // 登録時はスキップボタンを表示する
        if ( isRegist ) {

            // スキップボタンを生成
            String buttonSkipFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                    + "coopdeli/login_btn_skip.png";

            // The skip button exists only while the page is shown during registration; it goes
            // home without logging in, the same destination onLoggedIn uses in that mode.
            File buttonSkipImage = new File(buttonSkipFilePath);

            Bitmap newButtonSkipBitmap = BitmapLoader.loadBitmap(buttonSkipImage.getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                //格納されている画像ファイルを表示倍率に合わせてリサイズする
                newButtonSkipBitmap = CommonMethod.scaleBitmap(
                        newButtonSkipBitmap
                        , newButtonSkipBitmap.getWidth() * activity.getZoomScale()
                        , newButtonSkipBitmap.getHeight() * activity.getZoomScale()
                );
            }
            BitmapDrawable skipButtonDrawable = new BitmapDrawable(getResources(), newButtonSkipBitmap);

            //UIイメージテキストボタンを画面に配置
            Button newSkipBtn = new Button(getActivity());
            newSkipBtn.setBackground(skipButtonDrawable);
            newSkipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // ホーム画面に遷移する
                    callback.navigateTo(tag, "move_home", null);
                }
            });

            //ボタンを画面に配置
            int newSkipBtnTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
            int newSkipBtnBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, resources.getDisplayMetrics());
            LinearLayout.LayoutParams newSkipBtnLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            newSkipBtnLayoutParams.topMargin = newSkipBtnTopMargin;
            newSkipBtnLayoutParams.bottomMargin = newSkipBtnBottomMargin;
            newSkipBtnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            newSkipBtn.setLayoutParams(newSkipBtnLayoutParams);
            loginLayout.addView(newSkipBtn);
        }
    }

    /**
     * ご利用履歴ダイアログ
     */
    private void initUseDialog(){
        //コンストラクターを使用して初期化
        useDialog = new MypageHistoryDialog();
        //ダイアログ種別を設定
        Bundle args  = new Bundle();
        // Type 0 selects the use history; the store button creates the dialog with the same value
        // if it is tapped before any result arrives.
        args.putInt("DialogType", 0);
        useDialog.setArguments(args);
    }

    /**
     *
     * ポイント、店舗部分の初期化
     */
    private LinearLayout buildPointView(){
        // ポイント情報部分の縦レイアウトを生成
        LinearLayout pointLayout = new LinearLayout(getActivity());
        // Builds the white point block: a row with the label, point number and unit, a grey box
        // split into use-count and total-amount halves, and two buttons with explanations that
        // open the history dialogs. It assigns pointView, useCountView and useAmountView, which
        // showMemberInfo fills later.
        pointLayout.setOrientation(LinearLayout.VERTICAL);
        pointLayout.setBackgroundColor(Color.WHITE);

        // ポイント情報部分のラベル、値の水平レイアウトを生成
        RelativeLayout pointCellLayout = new RelativeLayout(getActivity());
        // 前日ポイントラベルを生成
        String pointTitleMsg = resources.getString(R.string.ctc_mypage_info_yesterday_label);
        TextView pointTitleView = new TextView(getActivity());

        // IDs 101 to 103 are the anchors that the RIGHT_OF and CENTER_VERTICAL rules in this cell
        // refer to; they only need to be unique within the cell.
        pointTitleView.setId(101);

        pointTitleView.setTextSize(12.0f * activity.getZoomScale());
        pointTitleView.setTextColor(Color.rgb(63, 63, 63));
        pointTitleView.setTypeface(Typeface.DEFAULT);
        pointTitleView.setGravity(Gravity.CENTER_VERTICAL);
        pointTitleView.setText(pointTitleMsg);
        // 水平レイアウトへ設置
        pointCellLayout.addView(pointTitleView);

        // ポイント値ラベルを生成
        pointView = new TextView(getActivity());

        pointView.setId(102);
        pointView.setTextSize(30.0f * activity.getZoomScale());
        pointView.setTextColor(Color.rgb(227, 18, 18));
        pointView.setTypeface(null, Typeface.BOLD);
        //フォントパッディングで上下の間が広がるのを防ぐ
        pointView.setIncludeFontPadding(false);
        // Starts at 0 until showMemberInfo writes the formatted point value; disabling font
        // padding keeps the 30sp figure from adding empty space above and below.
        pointView.setText("0");
        // パラメータを作成する
        RelativeLayout.LayoutParams pointTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The number sits 10dp to the right of the label through the RIGHT_OF rule on ID 101.
        pointTextViewParams.addRule(RelativeLayout.RIGHT_OF, pointTitleView.getId());
        pointTextViewParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        // パラメータをビューに適用する
        pointView.setLayoutParams(pointTextViewParams);
        // 配置
        pointCellLayout.addView(pointView);

        //上記の設定の後に呼び出す必要あり
        RelativeLayout.LayoutParams pointTitleLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The label's params are set only after the number exists; the cell's height follows the
        // taller 30sp number, and the label is centred vertically within it.
        pointTitleLayout.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
        pointTitleView.setLayoutParams(pointTitleLayout);

        // ポイント単位ラベルを生成
        String pointUnitMsg = resources.getString(R.string.ctc_mypage_info_point_unit);
        TextView pointUnitTextView = new TextView(getActivity());
        pointUnitTextView.setId(103);
        pointUnitTextView.setTextSize(11.0f * activity.getZoomScale());
        pointUnitTextView.setTextColor(Color.rgb(227, 18, 18));
        pointUnitTextView.setTypeface(null, Typeface.BOLD);
        pointUnitTextView.setGravity(Gravity.CENTER_VERTICAL);
        pointUnitTextView.setText(pointUnitMsg);
        // パラメータを作成する
        RelativeLayout.LayoutParams pointUnitTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The unit goes right of the number with a 5dp gap and is vertically centred in the cell,
        // like the label.
        pointUnitTextViewParams.addRule(RelativeLayout.RIGHT_OF, pointView.getId());
        pointUnitTextViewParams.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
        pointUnitTextViewParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        // パラメータをビューに適用する
        pointUnitTextView.setLayoutParams(pointUnitTextViewParams);
        // 配置
        pointCellLayout.addView(pointUnitTextView);

        // 上端からの位置をピクセル数に変換する
        int topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

        LinearLayout.LayoutParams pointCellLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 配置を水平中央に設定
        pointCellLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 上端位置を設定する
        pointCellLayoutParams.topMargin = topMargin;
        // パラメータをレイアウトに適用する
        pointCellLayout.setLayoutParams(pointCellLayoutParams);
        // 配置
        pointLayout.addView(pointCellLayout);

        // 利用回数、利用金額の背景を生成
        FrameLayout boxLayout2 = new FrameLayout(getActivity());

        // 背景画像を生成
        String backgroundFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/mypage_box_gray.png";

        File buttonImage = new File(backgroundFilePath);

        Bitmap rectangleButtonBitmap = BitmapLoader.loadBitmap(buttonImage.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            rectangleButtonBitmap = CommonMethod.scaleBitmap(
                    rectangleButtonBitmap
                    , rectangleButtonBitmap.getWidth() * activity.getZoomScale()
                    , rectangleButtonBitmap.getHeight() * activity.getZoomScale()
            );
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(rectangleButtonBitmap);
        // The grey image is the frame's first child, so the count and amount boxes added
        // afterwards draw on top of it.
        boxLayout2.addView(imageView);

        // ご利用回数ボックス
        RelativeLayout countLayout = new RelativeLayout(getActivity());

        // 利用回数ラベル
        useCountView = new TextView(getActivity());

        useCountView.setId(104);
        //フォントパッディングで上下の間が広がるのを防ぐ
        useCountView.setIncludeFontPadding(false);
        useCountView.setTextSize(24.0f * activity.getZoomScale());
        useCountView.setTextColor(Color.rgb(249, 112, 17));
        useCountView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        useCountView.setText("0");
        // パラメータを作成する
        RelativeLayout.LayoutParams useCountViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // Centred horizontally inside its half, so counts of any width stay in the middle of their
        // box with the unit label trailing.
        useCountViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // パラメータをビューに適用する
        useCountView.setLayoutParams(useCountViewParams);
        // 配置
        countLayout.addView(useCountView);

        // 利用回数単位ラベルを生成
        String unitCountMsg = resources.getString(R.string.ctc_mypage_info_use_unit);
        TextView unitCountTextView = new TextView(getActivity());

        unitCountTextView.setId(105);
        unitCountTextView.setTextSize(11.0f * activity.getZoomScale());
        unitCountTextView.setTextColor(Color.rgb(63, 63, 63));
        unitCountTextView.setTypeface(null, Typeface.BOLD);
        unitCountTextView.setText(unitCountMsg);
        // パラメータを作成する
        RelativeLayout.LayoutParams unitCountTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        unitCountTextViewParams.addRule(RelativeLayout.RIGHT_OF, useCountView.getId());
        // ALIGN_BOTTOM lines the unit's bottom up with the number's bottom, then a bottom margin
        // of one fifth of the number's pixel size lifts it; 24sp at density 2.0 and zoom 1 is
        // 48px, giving 9px.
        unitCountTextViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, useCountView.getId());
        unitCountTextViewParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        unitCountTextViewParams.bottomMargin = (int)(useCountView.getTextSize()*0.2);

        unitCountTextView.setLayoutParams(unitCountTextViewParams);
        // 配置
        countLayout.addView(unitCountTextView);

        // ボックスの幅は背景の半分
        int boxWidth = rectangleButtonBitmap.getWidth() / 2;
        // boxWidth is half the scaled grey image, e.g. 600px gives two 300px boxes, one with
        // gravity LEFT and one RIGHT, so each figure is centred in its own half; both sit 27dp
        // below the image's top.
        int boxTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, resources.getDisplayMetrics());
        FrameLayout.LayoutParams countLayoutParams = new FrameLayout.LayoutParams(
                boxWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        countLayoutParams.gravity = Gravity.LEFT;
        countLayoutParams.topMargin = boxTopMargin;
        countLayout.setLayoutParams(countLayoutParams);
        boxLayout2.addView(countLayout);

        // 累計利用額ボックス
        RelativeLayout amountLayout = new RelativeLayout(getActivity());

        // 利用金額ラベル
        useAmountView = new TextView(getActivity());

        useAmountView.setId(106);
        //フォントパッディングで上下の間が広がるのを防ぐ
        useAmountView.setIncludeFontPadding(false);
        useAmountView.setTextSize(24.0f * activity.getZoomScale());
        useAmountView.setTextColor(Color.rgb(249, 112, 17));
        useAmountView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        useAmountView.setText("0");
        // パラメータを作成する
        RelativeLayout.LayoutParams useAmountViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        useAmountViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // パラメータをビューに適用する
        useAmountView.setLayoutParams(useAmountViewParams);
        // 配置
        amountLayout.addView(useAmountView);

        // 利用金額単位ラベルを生成
        String unitAmountMsg = resources.getString(R.string.ctc_mypage_info_amount_unit);
        TextView unitAmountTextView = new TextView(getActivity());

        unitAmountTextView.setId(107);
        unitAmountTextView.setTextSize(11.0f * activity.getZoomScale());
        unitAmountTextView.setTextColor(Color.rgb(63, 63, 63));
        unitAmountTextView.setTypeface(null, Typeface.BOLD);
        unitAmountTextView.setText(unitAmountMsg);

        RelativeLayout.LayoutParams unitAmountTextViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        unitAmountTextViewParams.addRule(RelativeLayout.RIGHT_OF, useAmountView.getId());
        unitAmountTextViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, useAmountView.getId());
        unitAmountTextViewParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        unitAmountTextViewParams.bottomMargin = (int)(useAmountView.getTextSize()*0.2);

        unitAmountTextView.setLayoutParams(unitAmountTextViewParams);
        // 配置
        amountLayout.addView(unitAmountTextView);

        FrameLayout.LayoutParams amountLayoutParams = new FrameLayout.LayoutParams(
                boxWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        amountLayoutParams.gravity = Gravity.RIGHT;
        amountLayoutParams.topMargin = boxTopMargin;
        amountLayout.setLayoutParams(amountLayoutParams);
        boxLayout2.addView(amountLayout);

        // 上端からの位置をピクセル数に変換する
        int topMargin2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        // 利用回数・利用金額背景用のパラメータを作成する
        LinearLayout.LayoutParams boxLayout2Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 配置を水平中央に設定
        boxLayout2Params.gravity = Gravity.CENTER_HORIZONTAL;
        // 上端位置を設定する
        boxLayout2Params.topMargin = topMargin2;
        // パラメータをレイアウトに適用する
        boxLayout2.setLayoutParams(boxLayout2Params);
        // 配置
        pointLayout.addView(boxLayout2);

        // 店舗利用履歴リンクを生成
        // ボタン画像ファイルを取得する
        String buttonStoreFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/mypage_btn_store.png";

        File buttonStoreImage = new File(buttonStoreFilePath);

        Bitmap buttonStoreBitmap = BitmapLoader.loadBitmap(buttonStoreImage.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            buttonStoreBitmap = CommonMethod.scaleBitmap(
                    buttonStoreBitmap
                    , buttonStoreBitmap.getWidth() * activity.getZoomScale()
                    , buttonStoreBitmap.getHeight() * activity.getZoomScale()
            );
        }
        BitmapDrawable buttonStoreImageViewDrawable = new BitmapDrawable(getResources(), buttonStoreBitmap);
        Button buttonStoreWebView = new Button(getActivity());
        buttonStoreWebView.setBackground(buttonStoreImageViewDrawable);
        //ボタンタッチ時のイベントをセット
        buttonStoreWebView.setTag("Use");
        // The click creates the use-history dialog if onUnregistered has not, then shows it under
        // tag CTCUse; a dialog created here receives no parsed data until a later result reaches
        // onUnregistered.
        buttonStoreWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(useDialog == null){
                    //フラグメントを初期化
                    useDialog = new MypageHistoryDialog();
                    //ダイアログ種別を設定
                    Bundle args  = new Bundle();
                    args.putInt("DialogType", 0);
                    useDialog.setArguments(args);
                }
                useDialog.show(getActivity().getSupportFragmentManager(), "CTCUse");
            }
        });

        // 上端からの位置をピクセル数に変換する
        int topMargin3 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());

        // リンク画像ボタン部分のパラメータを作成する
        LinearLayout.LayoutParams buttonStoreLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 配置を水平中央に設定
        buttonStoreLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 上端位置を設定する
        buttonStoreLayoutParams.topMargin = topMargin3;

        // パラメータをボタンに適用する
        buttonStoreWebView.setLayoutParams(buttonStoreLayoutParams);
        // 配置
        pointLayout.addView(buttonStoreWebView);

        // 店舗利用の説明ラベルを生成
        // テキストの内容を設定
        String pointMsg = resources.getString(R.string.ctc_mypage_info_explain1);
        TextView explainPointView = new TextView(getActivity());
        // Explanations use a fixed 300dp width, centred, so both wrap at the same width whatever
        // the screen width is.
        explainPointView.setTextSize(10.0f * activity.getZoomScale());
        explainPointView.setTextColor(Color.rgb(34, 34, 34));
        explainPointView.setTypeface(Typeface.DEFAULT);
        explainPointView.setLineSpacing(explainPointView.getTextSize(), 0.4f);
        explainPointView.setText(pointMsg);
        // 上端からの位置
        int topMargin4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics());
        // パラメータを作成する
        LinearLayout.LayoutParams explainPointViewParams = new LinearLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, resources.getDisplayMetrics()),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 上端位置を設定する
        explainPointViewParams.topMargin = topMargin4;
        // 配置を水平中央に設定
        explainPointViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        // パラメータをビューに適用する
        explainPointView.setLayoutParams(explainPointViewParams);
        // 配置
        pointLayout.addView(explainPointView);

        // 配達状況リンクを生成
        // ボタン画像ファイルを取得する
        String buttonStatusFilePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
                + "coopdeli/mypage_btn_delivery.png";

        File buttonStatusImage = new File(buttonStatusFilePath);

        Bitmap buttonStatusBitmap = BitmapLoader.loadBitmap(buttonStatusImage.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            //格納されている画像ファイルを表示倍率に合わせてリサイズする
            buttonStatusBitmap = CommonMethod.scaleBitmap(
                    buttonStatusBitmap
                    , buttonStatusBitmap.getWidth() * activity.getZoomScale()
                    , buttonStatusBitmap.getHeight() * activity.getZoomScale()
            );
        }
        BitmapDrawable buttonStatusImageViewDrawable = new BitmapDrawable(getResources(), buttonStatusBitmap);
        Button buttonStatusWebView = new Button(getActivity());
        buttonStatusWebView.setBackground(buttonStatusImageViewDrawable);
        //ボタンタッチ時のイベントをセット
        buttonStatusWebView.setTag("Delivery");
        buttonStatusWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lazy creation as the store button, for the delivery-history dialog of type
                // 1, shown under tag CTCDelivery.
                if(deliveryDialog == null){
                    //フラグメントを初期化
                    deliveryDialog = new MypageHistoryDialog();
                    //ダイアログ種別を設定
                    Bundle args  = new Bundle();
                    args.putInt("DialogType", 1);
                    deliveryDialog.setArguments(args);
                }
                deliveryDialog.show(getActivity().getSupportFragmentManager(), "CTCDelivery");
            }
        });

        // 上端からの位置をピクセル数に変換する
        int topMargin5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

        // リンク画像ボタン部分のパラメータを作成する
        LinearLayout.LayoutParams buttonStatusLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 配置を水平中央に設定
        buttonStatusLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 上端位置を設定する
        buttonStatusLayoutParams.topMargin = topMargin5;

        // パラメータをボタンに適用する
        buttonStatusWebView.setLayoutParams(buttonStatusLayoutParams);
        // 配置
        pointLayout.addView(buttonStatusWebView);

        // 配送状況での文言を生成
        // テキストの内容を設定
        String deliveryMsg = resources.getString(R.string.ctc_mypage_info_explain2);
        TextView deliveryTextView = new TextView(getActivity());
        deliveryTextView.setTextSize(10.0f * activity.getZoomScale());
        deliveryTextView.setTextColor(Color.rgb(34, 34, 34));
        deliveryTextView.setTypeface(Typeface.DEFAULT);
        // Line spacing reuses explainPointView's pixel size, which comes from the same 10sp value
        // this text uses.
        deliveryTextView.setLineSpacing(explainPointView.getTextSize(), 0.4f);
        deliveryTextView.setText(deliveryMsg);
        // 上端からの位置
        int topMargin6 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, resources.getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        // パラメータを作成する
        LinearLayout.LayoutParams deliveryTextViewParams = new LinearLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, resources.getDisplayMetrics()),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 上端位置を設定する
        deliveryTextViewParams.topMargin = topMargin6;
        // The 20dp bottom margin closes the white block after the last explanation.
        deliveryTextViewParams.bottomMargin = bottomMargin;
        // 配置を水平中央に設定
        deliveryTextViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        // パラメータをビューに適用する
        deliveryTextView.setLayoutParams(deliveryTextViewParams);
        // ポイント情報部分の縦レイアウトに設置
        pointLayout.addView(deliveryTextView);
        return pointLayout;

    }

    /**
     * 詳細ダイアログを表示する
     */
    private void showDetailDialog() {
        // 詳細画面を表示するダイアログを生成する
        if (detailDialog == null) {
            // The detail dialog is created on first use and kept in the field, so later link taps
            // show the same instance again.
            initDetailDialog();
        }
        // 実際に表示
        detailDialog.show(getActivity().getSupportFragmentManager(), "CTCDetail");
    }

    /**
     * 会員情報を表示す
     * @param input
     */
    private void showMemberInfo(String input) {
        // Parses the unregister result as JSON: memberName and point at the top level, count and
        // amount from the first element of the store array. Numbers go through Integer.valueOf and
        // %,d, which groups digits in the default locale, so in English a point string of 12345
        // shows as 12,345.
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(input);

            // 会員名
            String memberName = "";
            // getString throws JSONException for a missing key, which the catch below turns into
            // an early return; views already written before that point keep their new values.
            if (jsonData.getString("memberName") != null) {
                memberName = jsonData.getString("memberName");
            }
            memberNameView.setText(memberName);
            // ポイント
            String point = "";
            if (jsonData.getString("point") != null) {
                point = jsonData.getString("point");
            }
            pointView.setText(String.format("%,d", Integer.valueOf(point)));
            // 店舗
            JSONArray store = jsonData.getJSONArray("store");
            if ( store == null ) {
                return;
            }
            // Only the first store entry is shown; getJSONObject(0) on an empty array throws
            // JSONException, ending the update with count and amount left at their previous text.
            JSONObject storeData = store.getJSONObject(0);
            if (storeData != null) {
                // ご利用回数
                String count = "0";
                if (storeData.getString("count") != null) {
                    count = storeData.getString("count");
                }
                // 累計利用金額
                String amount = "0";
                if (storeData.getString("amount") != null) {
                    amount = storeData.getString("amount");
                }

                // レイアウトに反映
                useCountView.setText(String.format("%,d", Integer.valueOf(count)));
                useAmountView.setText(String.format("%,d", Integer.valueOf(amount)));
            }

        } catch (JSONException e) {
            return;
        }
    }

    /**
     * ログイン状態を表すためのメソッド
     */
    public void refreshView() {

        // ログイン済みか調べる
        if (!apiClient.isAuthenticated()) {
            // ログイン操作を促す
            buildLoginView();
        } else {
            // ログイン前のビューを隠す
            loginView.setVisibility(View.GONE);

            // 会員情報ビューを作成する
            buildInfoLayout();
        }
    }

    /** 親Activityを設定する（チュートリアルの登録ページとして作られる場合） */
    public void setRootActivity(RootActivityImpl rootActivity) {
        // Lets a caller supply the activity and navigation callback before the fragment is
        // attached; onCreate later assigns activity again from getActivity().
        activity = rootActivity;
        setCallback(rootActivity);
    }

    // 1) Fragmentが作成された時に呼び出されるメソッド

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This name is passed as the source in every callback.navigateTo call made by this
        // fragment.
        tag = "RegistrationFragment";

        // rootActivityを識別してActivityを取得
        activity = (RootActivityImpl)getActivity();

        // 環境変数をActivityから取得
        resources = activity.getResources();
        // 画面座標の取得
        dm = getActivity().getResources().getDisplayMetrics();
        // APIマネージャを生成 APIマネージャにはActivityとコールバックを渡す
        apiClient = new CtcManager(getActivity(), apiListener);
        // getArguments() is used directly, so the fragment has to be created with an arguments
        // Bundle; isRegist stays false when the key is absent.
        Bundle param = getArguments();
        if (param.containsKey("isRegist")) {
            isRegist = param.getBoolean("isRegist");
        }
    }

    // 2) Fragmentと関連づくViewを作成する為に呼び出されるメソッド

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view tree kept from an earlier onCreateView is returned again; it is first removed
        // from its old parent because a view can have only one parent, and adding it to the new
        // container would otherwise throw IllegalStateException.
        if (rootView != null) {
            // ビューの親ビューを取得する
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // 親に自身が設定されていれば取り外す
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Views are built whenever there is no kept view tree, with or without saved state.
        if (rootView == null) {

            // xmlファイルからレイアウトを生成
            rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_mypage, null);
            // フラグメント全体の背景色を設定
            rootView.setBackgroundColor(Color.rgb(248, 241, 230));

            // 各ビューを取得
            loginView = rootView.findViewById(R.id.ctcLoginView);
            infoView = rootView.findViewById(R.id.ctcInfoView);
            loginLayout = rootView.findViewById(R.id.ctcLoginLayout);
            infoLayout = rootView.findViewById(R.id.ctcInfoLayout);
            loginLayout.setBackgroundColor(Color.rgb(248, 241, 230));
            // The code-built panels are not created in this method: the thread started below calls
            // run, which posts refreshView and the loading-dialog close to the main looper, so
            // they run after this method has returned the view.
            infoLayout.setBackgroundColor(Color.rgb(248, 241, 230));

            // 非同期ローディングを開始
            new Thread(this).start();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // ビューを破棄してGCを呼び出す
        if (rootView != null) {
            // Dropping the kept view tree means nothing in this fragment still holds it once the
            // fragment is destroyed; System.gc() is only a request to the collector.
            rootView = null;
        }
        System.gc();

        super.onDestroy();
    }

    // 3) 以下、フラグメントの状態変化に応じた呼び出しメソッド

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Each resume of an authenticated page ends with requestRegistration, whose onRegistered
        // answer leads to requestUnregister and fresh figures; an unauthenticated page makes no
        // request here.
        super.onResume();
        // Navigation setup runs only when activity is set. leftNavigation and rightNavigation,
        // when 0 or more, pick an explicit icon index and click action; otherwise the icon state
        // depends on isRegist.
        if (activity != null) {
            // 保留フラグをクリアする
            activity.clearPendingFlag();
            // ナビゲーションのアイコンを設定する
            NavigationFragment homeFragment = activity.homeFragment;
            if (homeFragment != null) {
                // 左アイコン指定がある場合はそのインデックスに指定のICONで表示する
                if ( leftNavigation >= 0 ) {
                    homeFragment.setSideIcon(leftNavigation, 0);
                    // クリックアクションも設定する
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    // 左ボタンの状態を切り替え
                    if ( isRegist ) {
                        // Registration mode uses a different pair of left and right states than
                        // the normal page; the numbers are passed on to NavigationFragment as they
                        // are, for both icon and click listener.
                        homeFragment.setLeftIconState(3);
                        // クリックリスナー更新
                        activity.homeFragment.setLeftClickListener(3);
                    } else {
                        homeFragment.setLeftIconState(0);
                        // クリックリスナー更新
                        activity.homeFragment.setLeftClickListener(0);
                    }
                }
                // 右アイコン指定がある場合はそのインデックスに指定のICONで表示する
                if ( rightNavigation >= 0 ) {
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    // クリックアクションも設定する
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    // 右ボタンの状態を切り替え
                    if ( isRegist ) {
                        homeFragment.setRightIconState(4);
                        // クリックリスナー更新
                        homeFragment.setRightClickListener(4);
                    } else {
                        homeFragment.setRightIconState(2);
                        // クリックリスナー更新
                        homeFragment.setRightClickListener(2);
                    }
                }
            }
            // コンテンツフラグメントを非表示
            if (activity.contentFragment != null) {
                // コンテンツ領域を隠す
                activity.setContentFragmentVisible(false);
            }

        }

        // ログイン済みであれば会員情報を更新する
        if (apiClient != null && apiClient.isAuthenticated()) {

            // マイページの内容を更新する
            apiClient.requestRegistration();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * 非同期ローディング
     */
    @Override
    public void run() {

        // The background thread does no work itself; it only queues refreshView on the main
        // looper, because the built views are attached to the visible hierarchy, which must happen
        // on the main thread, and then the loading dialog is closed.
        try {
            // メインスレッドで画面作成処理を実行する
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                    activity.setLoadingDialog(false);//ローディングダイアログを閉じる
                }
            });

        } catch (Exception e) {
        }
    }

    @Override
    public void onLinkClick(TextView view, Uri uri) {
        // OpenDialog is the href written by buildLoginView; any other link, including the
        // forgot-password anchor, opens the forgot-password address from AppCommonData rather than
        // the clicked URI.
        if (uri.toString().equals("OpenDialog")) {
            showDetailDialog();
        } else {
            String link = AppCommonData.getInstance().getCtcForgetPassword();
            Bundle initData = new Bundle();
            initData.putString("MOVE_URL", link);
            initData.putString("ACCESS", "1");
            // Webビューを表示する
            callback.navigateTo(tag, "move_web", initData);
        }
    }

}
