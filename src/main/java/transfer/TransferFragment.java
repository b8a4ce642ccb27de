/*
 * Shows a card transfer form with an owner number box, a transfer ID box and a request button, and
 * sends the transfer ID to the host when both boxes hold text. onCreateView inflates the layout
 * once and caches it. It then starts a thread that only posts buildTransferForm back to the main
 * looper, so the boxes and button exist only after that post runs and hides the loading dialog.
 * Two text watchers keep the typed values and filled flags in fields that the click handler reads.
 * onPause hides the keyboard, and onResume sets the host's header icons and content visibility.
 */
package transfer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;

import navigation.RegistrationBox;

/**
 * カード転入画面
 */
public class TransferFragment extends AbstractCommonFragment implements Runnable {
    // 所有者の入力ボックス
    RegistrationBox appHolderInput;
    // 入力フォームルートView 一度だけ作成されたViewを使いまわす
    RelativeLayout rootView;
    // 転出アプリ支払・ポイントID入力ボックス
    RegistrationBox transferInput;
    /**
     * Created in buildTransferForm; starts disabled and grey, and is enabled by whichever watcher
     * sees both boxes filled.
     */
    Button transferButton;
    /**
     * Host activity cast in onCreate; supplies the zoom scale for all sizes and receives the
     * header and loading-dialog calls.
     */
    RootActivityImpl rootActivity;
    DisplayMetrics displayMetrics;
    /**
     * Fill flags set by the two watchers; each watcher checks the other's flag, so the button
     * activates when the second box gets text, whichever box that is.
     */
    boolean appHolderFilled = false;
    boolean transferFilled = false;
    // 転出アプリ支払・ポイントID入力ボックス値
    String transferValue = "";
    // 所有者の入力ボックス値
    String appHolderValue = "";

    /**
     * ボタンクリック時の呼び出しメソッド
     * @param button
     */
    private void onTransferClick(View button){
        // 2重タッチ対応
        Button buttonView = (Button)button;
        // Clickability is toggled rather than the enabled state, which the watchers own;
        // enableButton can restore it from outside.
        buttonView.setClickable(false);
        // 入力されていなければ転入処理は進めない
        if(!appHolderValue.equals("") && !transferValue.equals("")) {
            // 転出IDをBundleに格納して転入処理を依頼
            Bundle params = new Bundle();
            // Only the transfer ID goes into the bundle; the owner value is checked for emptiness
            // but not sent.
            params.putString("TRANSFER", transferValue);
            notify(tag, "member_transfer", params);
        }
        // 選択ボタン活性
        buttonView.setClickable(true);
    }

    // 表示コンテンツ作成
    public void buildTransferForm(){
        // コンテンツ領域定義
        ViewGroup content = (LinearLayout) this.rootView.findViewById(R.id.transferView);
        // タイトル
        String transferTitle = getResources().getString(R.string.registration_trans_title);
        // Views are created in code and appended to transferView in this order: title,
        // description, owner box, transfer box, button.
        TextView transTitleTxt = new TextView(getActivity());
        // タイトル太字化
        transTitleTxt.setTypeface(null, Typeface.BOLD);
        transTitleTxt.setBackgroundColor(Color.rgb(48,35,34));
        transTitleTxt.setTextColor(Color.WHITE);
        transTitleTxt.setTextSize(18.0f * rootActivity.getZoomScale());
        transTitleTxt.setGravity(Gravity.CENTER);
        transTitleTxt.setText(transferTitle);
        // タイトルViewサイズ 高さのみ指定
        int transferTitleHeight = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40,
                this.displayMetrics) * rootActivity.getZoomScale());
        // The height is dp converted to px, then scaled by zoom: 40 dp at density 2.0 and zoom 1.5
        // gives 40 * 2.0 * 1.5 = 120 px, truncated by the int cast.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, transferTitleHeight);
        // 設定反映
        transTitleTxt.setLayoutParams(params);
        // コンテンツ追加
        content.addView(transTitleTxt);

        // 文字間隔
        float letterSpace = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                0.02f,
                this.displayMetrics);
        // 行間率
        float lineSpace = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                1.1f,
                this.displayMetrics);
        // 説明
        String explain = getResources().getString(R.string.registration_trans_explain);
        TextView descTxt = new TextView(getContext());
        // 説明文フォント太さ指定
        descTxt.setTypeface(null, Typeface.BOLD);
        // applyDimension with COMPLEX_UNIT_PX returns its value unchanged, so letterSpace is 0.02
        // em and lineSpace a 1.1 line multiplier on any density; zoom is not applied to either.
        descTxt.setLetterSpacing(letterSpace);
        descTxt.setLineSpacing(0.0f, lineSpace);
        descTxt.setTextColor(Color.rgb(95,95,95));
        // Text sizes are in sp and scaled by zoom: 12 at zoom 1.5 gives 18 sp.
        descTxt.setTextSize(12.0f * rootActivity.getZoomScale());
        descTxt.setText(explain);
        // レイアウト設定
        int descMarginTop = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                this.displayMetrics) * rootActivity.getZoomScale());
        int descMarginLeft = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                this.displayMetrics) * rootActivity.getZoomScale());
        int descMarginRight = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                this.displayMetrics) * rootActivity.getZoomScale());
        int descMarginBottom = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                this.displayMetrics) * rootActivity.getZoomScale());
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = descMarginTop;
        descParams.leftMargin = descMarginLeft;
        descParams.rightMargin = descMarginRight;
        descParams.bottomMargin = descMarginBottom;
        // 設定反映
        descTxt.setLayoutParams(descParams);
        // コンテンツ追加
        content.addView(descTxt);

        // 所有者の入力boxを作成
        InputFilter[] filters = new InputFilter[1];
        // The owner box takes at most 7 characters with a numeric keyboard; the transfer box gets
        // its input rules from RegistrationBox's transfer filter type instead.
        filters[0] = new InputFilter.LengthFilter(7);
        String appHolderHintStr = getResources().getString(R.string.registration_trans_app_holder);
        this.appHolderInput = new RegistrationBox(getActivity());
        this.appHolderInput.addEditBox(appHolderHintStr, "");
        // 有効桁数表示
        this.appHolderInput.getEditBox().setFilters(filters);
        // 数値入力
        this.appHolderInput.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        // テキストサイズ変更
        this.appHolderInput.getEditBox().setTextSize((int)(32.0f * rootActivity.getZoomScale()));
        // フォント変更
        Typeface typefaceAco = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        // Both edit-box text sizes are cast to int after scaling, so 32 at zoom 1.3 gives 41.6,
        // truncated to 41 sp.
        this.appHolderInput.getEditBox().setTypeface(typefaceAco);
        // コンテンツ追加
        content.addView(this.appHolderInput);
        // 転出アプリ支払・ポイントIDの入力boxを作成
        String transHintStr = getResources().getString(R.string.registration_trans_trans_holder);
        this.transferInput = new RegistrationBox(getActivity());
        this.transferInput.addEditBox(transHintStr, "");
        // 入力制限を設定
        this.transferInput.setTextFilter(RegistrationBox.FilterType.BOX_FILTER_TYPE_TRANSFER);
        // テキストサイズ変更
        this.transferInput.getEditBox().setTextSize((int)(32.0f * rootActivity.getZoomScale()));
        // フォント変更
        Typeface typefaceAllerta = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Allerta-Regular.ttf");
        this.transferInput.getEditBox().setTypeface(typefaceAllerta);
        // コンテンツ追加
        content.addView(this.transferInput);
        // 転出アプリ支払・ポイント発行要求ボタンを作成
        String transButtonTitle = getResources().getString(R.string.registration_trans_button);
        this.transferButton = new Button(getActivity());
        // ボタン背景画像
        this.transferButton.setBackgroundResource(R.drawable.transfer_button);
        // フォントカラー・太字設定 初期状態はグレー
        this.transferButton.setTextColor(Color.rgb(167, 166, 162));
        this.transferButton.setTypeface(null, Typeface.BOLD);
        this.transferButton.setText(transButtonTitle);
        // Starts disabled; only the watchers call setEnabled(true) and nothing here disables it
        // again, so clearing a box later just greys the text, while the emptiness check in
        // onTransferClick still stops the request.
        this.transferButton.setEnabled(false);
        // 定義マージン
        int btnMarginTop = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                30,
                this.displayMetrics) * rootActivity.getZoomScale());
        int btnMarginBottom = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                30,
                this.displayMetrics) * rootActivity.getZoomScale());
        // レイアウト設定
        LinearLayout.LayoutParams transBtnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered horizontally in the content list; the 30 dp top and bottom margins are scaled
        // by zoom like the other sizes.
        transBtnParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        transBtnParams.topMargin = btnMarginTop;
        transBtnParams.leftMargin = 0;
        transBtnParams.bottomMargin = btnMarginBottom;
        // 設定反映
        this.transferButton.setLayoutParams(transBtnParams);
        // コンテンツ追加
        content.addView(this.transferButton);

        // リスナ1 所有者の入力文字を監視
        this.appHolderInput.getEditBox().addTextChangedListener(new TextWatcher(){
            // 文字入力後 ここで有効桁数チェックやアクティブ化を行う
            public void afterTextChanged(Editable target){
                // 入力されている値を保持
                appHolderValue = target.toString();
                // An empty owner box only greys the button text; transferFilled is untouched, so
                // refilling this box later re-enables the button without retyping the transfer ID.
                if(appHolderValue.equals("")){
                    // 値なし 転出アプリ支払・ポイントIDが入力されていてもグレー
                    appHolderFilled = false;
                    transferButton.setTextColor(Color.rgb(167, 166, 162));
                }else {
                    appHolderFilled = true;
                    // 転出アプリ支払・ポイントIDが入力されていればアクティブ化
                    if (transferFilled) {
                        transferButton.setTextColor(Color.rgb(48, 35, 34));
                        transferButton.setEnabled(true);
                    }
                }
            }

            // 文字入力前
            public void	beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            // 文字入力時のコールバック（インターフェースの中身定義のみ）
            public void onTextChanged(CharSequence s, int start, int before, int count){

            }
        });

        // リスナ2 転出アプリ支払・ポイントIDの入力文字を監視
        this.transferInput.getEditBox().addTextChangedListener(new TextWatcher(){
            // 文字入力後 ここで有効桁数チェックやアクティブ化を行う
            public void afterTextChanged(Editable target){
                // 入力されている値を保持
                transferValue = target.toString();
                // transferFilled tracks only this box, so the owner watcher can enable the
                // button when the transfer ID was typed first.
                transferFilled = !transferValue.equals("");
                // Mirrors the owner watcher: active colour and enabled when both flags are set,
                // grey text otherwise.
                if(appHolderFilled && transferFilled){
                    transferButton.setTextColor(Color.rgb(48,35,34));
                    transferButton.setEnabled(true);
                }else {
                    transferButton.setTextColor(Color.rgb(167, 166, 162));
                }
            }

            // 文字入力前
            public void	beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            // 文字入力時のコールバック（インターフェースの中身定義のみ）
            public void	onTextChanged(CharSequence s, int start, int before, int count){

            }
        });

        // リスナ3 ボタンclick
        this.transferButton.setOnClickListener((v)->onTransferClick(v));
    }

    // 外部からのクリックボタンアクティブ化コール用
    public void enableButton(){
        // Restores clickability only; the enabled state set by the watchers is left as is.
        this.transferButton.setClickable(true);
    }

    // 外部から入力ボックス参照
    public RegistrationBox getAppHolderInput(){
        // Null until buildTransferForm has run on the main thread.
        return this.appHolderInput;
    }

    // 外部から入力ボックス参照
    public RegistrationBox getTransferInput(){
        return this.transferInput;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is the inherited field that onTransferClick passes to notify.
        this.tag = "TransferFragment";
        // getActivity is cast without a check, so the host must be a RootActivityImpl; the display
        // metrics taken here are used for every dp conversion in buildTransferForm.
        this.rootActivity = (RootActivityImpl) getActivity();
        // 表示デバイス情報保持
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is made and rootView stays
        // null for the next call.
        if(container == null){
            // コンテナがない場合は処理しない
            return null;
        }
        // A view can have only one parent, so the cached form is detached from its previous
        // container before being returned again; typed text and field references survive because
        // the same views are reused.
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
            return this.rootView;
        }
        // The form is built when there is no cached view, on recreation from saved state as well.
        if (rootView == null) {
            // インタフェイス部品配置用viewをセット
            this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_transfer, null);
            // 背景色設定
            this.rootView.setBackgroundColor(Color.rgb(242, 240, 235));
            // 転入画面構築
            new Thread(this).start();
        }
        // Returned while still empty; the posted build fills it in afterwards.
        return this.rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the host's static isReady flag whenever this fragment is destroyed.
        RootActivityImpl.isReady = false;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onPause(){
        super.onPause();
        // transferInput is created asynchronously: before buildTransferForm has run there is no
        // box and no keyboard to hide.
        if (this.transferInput == null) {
            return;
        }
        // The window token for hiding the soft keyboard is taken from the transfer box after
        // moving focus to it.
        this.transferInput.getEditBox().requestFocus();
        InputMethodManager im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(this.transferInput.getEditBox().getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when onCreate did not obtain a host.
        if(rootActivity != null) {
            // Resets the host's pending flag and call counter each time this screen is shown.
            rootActivity.clearPendingFlag();
            rootActivity.callCount = 0;
            // ヘッダ切替
            if(rootActivity.homeFragment != null) {
                // Left icon and its click handling both use state 1, and the right ones both use
                // state 4.
                rootActivity.homeFragment.setLeftIconState(1);
                rootActivity.homeFragment.setLeftClickListener(1);
                rootActivity.homeFragment.setRightIconState(4);
                rootActivity.homeFragment.setRightClickListener(4);
            }
            // The content fragment is hidden only when it exists and the host is not busy;
            // otherwise it is shown, including when there is no content fragment.
            if(rootActivity.contentFragment != null
                    && !rootActivity.isBusy){
                rootActivity.setContentFragmentVisible(false);
            }else{
                rootActivity.setContentFragmentVisible(true);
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

    // スレッド
    @Override
    public void run(){
        // No work is done on the new thread itself: it posts the form build to the main looper,
        // since views must be created and added there, and returns.
        try {
            // 入力ボックスなどのコンテンツ作成
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                // On the main thread: builds the form, then hides the loading dialog, so the
                // dialog stays up until the views exist.
                @Override
                public void run(){
                    // 以降UIスレッドで実行
                    buildTransferForm();
                    // ダイアログ非表示
                    rootActivity.setLoadingDialog(false);
                }
            });
        }catch(Exception e){
        }
    }
}
