/*
 * Builds a road-service request form in code, with name, phone and an optional memo, and on the
 * call button passes the entries to a request step and then dials a phone number. onCreate shows a
 * loading dialog, and onCreateView inflates the root layout and starts this fragment as a Runnable
 * on a new thread. run() waits 400 ms and posts buildLayout to the main thread, then hides the
 * dialog. buildLayout creates the views, keeps the three EditTexts in fields that the call
 * button's click handler reads, and wires the back button to navigation. onResume sets up the
 * header icons, and onDestroy clears rootLayout so that a build still pending is skipped.
 */
package app.loadservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * The fragment is its own Runnable: onCreateView hands this to a new Thread, and run() is the only
 * path that leads to buildLayout. The form views therefore exist only after that background hop
 * and the main-thread post it makes.
 */
public class RoadServiceInputFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable{

    /**
     * The host is cast in onCreate, and every scale value, dialog, navigation step and phone call
     * goes through it. The fragment must be hosted by a RootActivityImpl, or the cast throws a
     * ClassCastException.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Created in onCreateView with this fragment as its callback. onImageLoaded does nothing with
     * what it receives, so every bitmap on screen comes from BitmapLoader in buildLayout.
     */
    PalletImageLoader accessor;
    /**
     * The inflated root that onCreateView returns. onDestroy empties and nulls it, and the posted
     * build step checks it for null, so a fragment destroyed during the startup delay never builds
     * its form.
     */
    RelativeLayout rootLayout;

    /**
     * The three inputs are created in buildLayout and stay null until it has run. The call
     * button's click handler reads them, so code must not read them before the delayed build has
     * finished.
     */
    public EditText nameInput;
    public EditText telInput;
    public EditText noteInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The tag is reused as the source name passed to navigateTo by the back button and as the
        // log tag in run().
        tag="RoadServiceInputCommonFragment";
        activity=(RootActivityImpl)getActivity();
        resources=getActivity().getResources();
        // The loading dialog shown here is dismissed only by the runnable that run() posts after
        // the build.
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle SavedInstanceState){

        // On a first creation, and on a restore that has no rootLayout yet
        if(SavedInstanceState == null || rootLayout == null){

            // Inflation uses the activity's inflater with a null parent. The grey set next matches
            // the grey of the button area built later, so the page behind the white form reads as
            // one background.
            LayoutInflater inflater1=getActivity().getLayoutInflater();

            rootLayout=(RelativeLayout)inflater1.inflate ( R.layout.fragment_road_service_input,null );
            rootLayout.setBackgroundColor(Color.rgb(238,238,238));

            //取得開始
            accessor=new PalletImageLoader( getActivity() );
            accessor.setCallback( this );

            // A build thread starts each time a new rootLayout is inflated. When the view is
            // recreated with a saved state and rootLayout still present, the existing tree is
            // returned and no second build runs.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onImageLoaded(Bitmap rstBitmap, String path) {

    }

    //画面を作成
    public void buildLayout(){

        // Every control is built in code inside the XML scroll frame. Each bitmap is read from the
        // app's image directory, resized by the activity's zoom scale, and placed by a top margin
        // that is a fraction of activity.getScale(). This must run on the main thread, after
        // rootLayout has been inflated.
        activity.getDensity();

        activity.getZoomScale();

        ScrollView sv = rootLayout.findViewById(R.id.scrollView1);

        LinearLayout inputFrame = sv.findViewById(R.id.road_service_input_frame);//白地の枠
        // ScrollView extends FrameLayout, so the frame inside it takes FrameLayout.LayoutParams.
        // The height is wrapped so that the scroll view can scroll when the form is taller than
        // the screen.
        inputFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));


        //バー
        Bitmap barBitmap = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_bar.png").getAbsolutePath());
        // Scaling is skipped only when the zoom is exactly 1.0f; otherwise both sides are
        // multiplied, so a 640 by 48 image at zoom 1.5 becomes 960 by 72. The heights used below
        // come from the scaled bitmap, so this step must come before the layout params are made.
        if(activity.getZoomScale() != 1.0f){
            barBitmap = CommonMethod.scaleBitmap(barBitmap, barBitmap.getWidth() * activity.getZoomScale(),barBitmap.getHeight() * activity.getZoomScale());
        }
        ImageView bar = new ImageView(getActivity());
        bar.setImageBitmap(barBitmap);

        //レイアウトを作成して各コンテンツを入れる
        FrameLayout.LayoutParams lpBar =
                new FrameLayout.LayoutParams((int)activity.getScale(), barBitmap.getHeight());
        // The bar's width is activity.getScale() cast to int and its height is the scaled bitmap
        // height, and it is centred across the frame.
        lpBar.gravity = Gravity.CENTER_HORIZONTAL;
        bar.setLayoutParams(lpBar);
        inputFrame.addView(bar);

        //白地
        FrameLayout formLayout = new FrameLayout(getActivity());
        // The white form is a FrameLayout, so its children stack at the top and are spread down
        // only by their topMargin values, each a multiple of getScale(). Those values are: title
        // 0.05, name row 0.17 and box 0.25, phone row 0.42 and box 0.5, memo row 0.67 and box
        // 0.75, buttons 1.05. Moving one row means shifting every margin below it.
        formLayout.setBackgroundColor(Color.WHITE);
        formLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        //タイトルテキスト
        TextView title = new TextView(getActivity());
        title.setText(R.string.road_title_service_input);
        title.setTextSize(16.0f * activity.getZoomScale());
        title.setTextColor(Color.rgb(47, 47, 47));
        title.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are truncated to whole pixels. With a scale of 1080, this top margin is
        // (int)54.0 = 54, and the name label's 0.17 gives (int)183.6 = 183.
        titleLp.topMargin = (int)(activity.getScale()* 0.05);
        title.setLayoutParams(titleLp);
        formLayout.addView(title);

        //お名前テキスト
        TextView roadS = new TextView(getActivity());
        roadS.setText("お名前");
        roadS.setTextSize(14.0f * activity.getZoomScale());
        roadS.setTextColor(Color.rgb(47, 47, 47));
        FrameLayout.LayoutParams roadSetting
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        roadSetting.gravity = Gravity.LEFT;
        roadSetting.leftMargin = (int)(activity.getScale()*0.04);
        roadSetting.topMargin = (int)(activity.getScale()*0.17);
        roadS.setLayoutParams(roadSetting);
        formLayout.addView(roadS);

        //お名前の必須ボタン
        Bitmap roadR = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input_btn_required.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            roadR = CommonMethod.scaleBitmap(roadR, roadR.getWidth() * activity.getZoomScale(),roadR.getHeight() * activity.getZoomScale());
        }
        ImageView required = new ImageView(getActivity());
        required.setImageBitmap(roadR);
        FrameLayout.LayoutParams lpRequired =
                new FrameLayout.LayoutParams(roadR.getWidth(), roadR.getHeight());
        // The required badge shares the label's 0.17 top margin and sits against the right edge
        // with a matching margin, so the label and badge form one row. The phone and memo rows
        // repeat this pattern at 0.42 and 0.67.
        lpRequired.gravity = Gravity.RIGHT;
        lpRequired.rightMargin = (int)(activity.getScale()*0.04);
        lpRequired.topMargin = (int)(activity.getScale()* 0.17);
        required.setLayoutParams(lpRequired);
        formLayout.addView(required);

        //お名前入力ボックス
        Bitmap inputNameBox = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            inputNameBox = CommonMethod.scaleBitmap(inputNameBox, inputNameBox.getWidth() * activity.getZoomScale(),inputNameBox.getHeight() * activity.getZoomScale());
        }
        BitmapDrawable bdInputName = new BitmapDrawable(getResources(), inputNameBox);
        FrameLayout nameBackLayout = new FrameLayout(getActivity());
        // The box image is the background of a FrameLayout sized exactly to the scaled bitmap, and
        // the EditText inside fills it, so the field's area equals the drawn box.
        nameBackLayout.setBackground(bdInputName);
        FrameLayout.LayoutParams nBLayout =
                new FrameLayout.LayoutParams(inputNameBox.getWidth(), inputNameBox.getHeight());
        nBLayout.gravity = Gravity.CENTER_HORIZONTAL;
        nBLayout.topMargin = (int)(activity.getScale() * 0.25);
        nameBackLayout.setLayoutParams(nBLayout);

        //お名前の入力欄
        nameInput = new EditText(getActivity());
        nameInput.setTextSize(14.0f * activity.getZoomScale());
        nameInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        nameInput.setHintTextColor(Color.rgb(183,180,180));
        // Removing the EditText's own background leaves only the box bitmap visible, and the
        // one-line limit keeps the name within the box height.
        nameInput.setBackground(null);
        nameInput.setMaxLines(1);
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // On Enter key-down, the text turns dark grey, the soft keyboard is hidden, and
                // the text is replaced by its own plain-string copy. Returning true consumes the
                // key so the default Enter handling does not run; every other key returns false
                // and is handled normally.
                if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    nameInput.setTextColor(Color.rgb(47, 47, 47));

                    //キーボードを閉じる
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    //カーソル位置
                    SpannableStringBuilder spanned = (SpannableStringBuilder)nameInput.getText();
                    String nameSplitText = nameInput.getText().toString();
                    nameInput.setText(nameSplitText);

                    return true;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams namePro =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        namePro.gravity = Gravity.CENTER_VERTICAL;
        // The small top and left margins, 0.005 and 0.015 of the scale, inset the typed text from
        // the edge of the box image.
        namePro.topMargin = (int)(activity.getScale()*0.005);
        namePro.leftMargin = (int)(activity.getScale()*0.015);
        nameInput.setLayoutParams(namePro);
        nameBackLayout.addView(nameInput);
        formLayout.addView(nameBackLayout);

        //電話番号テキスト
        TextView roadT = new TextView(getActivity());
        roadT.setText("電話番号（連絡先）");
        roadT.setTextSize(14.0f * activity.getZoomScale());
        roadT.setTextColor(Color.rgb(47, 47, 47));
        FrameLayout.LayoutParams roadTT
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        roadTT.gravity = Gravity.LEFT;
        roadTT.leftMargin = (int)(activity.getScale()*0.04);
        roadTT.topMargin = (int)(activity.getScale()*0.42);
        roadT.setLayoutParams(roadTT);
        formLayout.addView(roadT);

        //電話番号の必須ボタン
        Bitmap roadTR = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input_btn_required.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            roadTR = CommonMethod.scaleBitmap(roadTR, roadTR.getWidth() * activity.getZoomScale(),roadTR.getHeight() * activity.getZoomScale());
        }
        ImageView required1 = new ImageView(getActivity());
        required1.setImageBitmap(roadTR);
        FrameLayout.LayoutParams lpRequired1 =
                new FrameLayout.LayoutParams(roadTR.getWidth(), roadTR.getHeight());
        lpRequired1.gravity = Gravity.RIGHT;
        lpRequired1.rightMargin = (int)(activity.getScale()*0.04);
        lpRequired1.topMargin = (int)(activity.getScale()* 0.42);
        required1.setLayoutParams(lpRequired1);
        formLayout.addView(required1);

        //電話番号入力ボックス
        Bitmap inputTelBox = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            inputTelBox = CommonMethod.scaleBitmap(inputTelBox, inputTelBox.getWidth() * activity.getZoomScale(),inputTelBox.getHeight() * activity.getZoomScale());
        }
        BitmapDrawable bdInputTel = new BitmapDrawable(getResources(), inputTelBox);
        FrameLayout telBackLayout = new FrameLayout(getActivity());
        telBackLayout.setBackground(bdInputTel);
        FrameLayout.LayoutParams tBLayout =
                new FrameLayout.LayoutParams(inputTelBox.getWidth(), inputTelBox.getHeight());
        tBLayout.gravity = Gravity.CENTER_HORIZONTAL;
        tBLayout.topMargin = (int)(activity.getScale() * 0.5);
        telBackLayout.setLayoutParams(tBLayout);

        //電話番号の入力欄
        telInput = new EditText(getActivity());
        telInput.setTextSize(14.0f * activity.getZoomScale());
        telInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        telInput.setHintTextColor(Color.rgb(183,180,180));
        telInput.setBackground(null);
        telInput.setMaxLines(1);
        telInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The phone field gets the same Enter handling as the name field: dark text,
                // keyboard hidden, text reset to its string copy, key consumed.
                if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    telInput.setTextColor(Color.rgb(47, 47, 47));

                    //キーボードを閉じる
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    //カーソル位置
                    SpannableStringBuilder spanned = (SpannableStringBuilder)telInput.getText();
                    String nameSplitText = telInput.getText().toString();
                    telInput.setText(nameSplitText);

                    return true;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams telPro =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        telPro.gravity = Gravity.CENTER_VERTICAL;
        telPro.topMargin = (int)(activity.getScale()*0.005);
        telPro.leftMargin = (int)(activity.getScale()*0.015);
        telInput.setLayoutParams(telPro);
        telBackLayout.addView(telInput);
        formLayout.addView(telBackLayout);

        // The form is attached to the scroll frame here, before its memo and button children
        // exist. Those later children still appear, since formLayout is the same object already in
        // the tree.
        inputFrame.addView(formLayout);

        //メモテキスト
        TextView roadM = new TextView(getActivity());
        roadM.setText("メモ");
        roadM.setTextSize(14.0f * activity.getZoomScale());
        roadM.setTextColor(Color.rgb(47, 47, 47));
        FrameLayout.LayoutParams roadMM
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        roadMM.gravity = Gravity.LEFT;
        roadMM.leftMargin = (int)(activity.getScale()*0.04);
        roadMM.topMargin = (int)(activity.getScale()*0.67);
        roadM.setLayoutParams(roadMM);
        formLayout.addView(roadM);

        //メモの任意ボタン
        Bitmap roadMR = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input_btn_any.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            roadMR = CommonMethod.scaleBitmap(roadMR, roadMR.getWidth() * activity.getZoomScale(),roadMR.getHeight() * activity.getZoomScale());
        }
        ImageView required2 = new ImageView(getActivity());
        required2.setImageBitmap(roadMR);
        FrameLayout.LayoutParams lpRequired2 =
                new FrameLayout.LayoutParams(roadMR.getWidth(), roadMR.getHeight());
        lpRequired2.gravity = Gravity.RIGHT;
        lpRequired2.rightMargin = (int)(activity.getScale()*0.04);
        lpRequired2.topMargin = (int)(activity.getScale()* 0.67);
        required2.setLayoutParams(lpRequired2);
        formLayout.addView(required2);

        //メモ入力ボックス
        Bitmap inputMemoBox = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/member_login-input_memo.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            inputMemoBox = CommonMethod.scaleBitmap(inputMemoBox, inputMemoBox.getWidth() * activity.getZoomScale(),inputMemoBox.getHeight() * activity.getZoomScale());
        }
        BitmapDrawable bdInputMemo = new BitmapDrawable(getResources(), inputMemoBox);
        FrameLayout memoBackLayout = new FrameLayout(getActivity());
        memoBackLayout.setBackground(bdInputMemo);
        FrameLayout.LayoutParams mBLayout =
                new FrameLayout.LayoutParams(inputMemoBox.getWidth(), inputMemoBox.getHeight());
        mBLayout.gravity = Gravity.CENTER_HORIZONTAL;
        mBLayout.topMargin = (int)(activity.getScale() * 0.75);
        memoBackLayout.setLayoutParams(mBLayout);

        //メモの入力欄
        noteInput = new EditText(getActivity());
        noteInput.setTextSize(14.0f * activity.getZoomScale());
        // The hint's limit is enforced by the LengthFilter below, which caps the content at 100
        // characters for every edit. The field allows up to five lines.
        noteInput.setHint("100文字以内で入力してください。");
        // Top gravity makes multi-line text start at the top of the memo box instead of being
        // centred vertically.
        noteInput.setGravity(Gravity.TOP | Gravity.LEFT);
        noteInput.setHintTextColor(Color.rgb(183,180,180));
        // Each line is its normal height times 1.4 plus 6 dp converted for this display; at a
        // density of 3.0, the 6 dp adds 18 pixels per line.
        noteInput.setLineSpacing((float)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics()), 1.4f);
        noteInput.setBackground(null);
        noteInput.setMaxLines(5);
        InputFilter[] filters = {
                new InputFilter.LengthFilter(100)};
        noteInput.setFilters(filters);
        noteInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    nameInput.setHintTextColor(Color.rgb(47, 47, 47));

                    //キーボードを閉じる
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    //カーソル位置
                    SpannableStringBuilder spanned = (SpannableStringBuilder)nameInput.getText();
                    String nameSplitText = nameInput.getText().toString();
                    nameInput.setText(nameSplitText);

                    return true;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams memoPro =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        memoPro.gravity = Gravity.CENTER_VERTICAL;
        memoPro.topMargin = (int)(activity.getScale()*0.005);
        memoPro.leftMargin = (int)(activity.getScale()*0.015);
        noteInput.setLayoutParams(memoPro);

        //EditText内で上下スクロールするように設定
        noteInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the memo has focus, a touch asks its parents, up through the ScrollView,
                // not to intercept, so a drag scrolls the memo's text rather than the page.
                // Without focus, the ScrollView keeps the gesture. Returning false still lets the
                // EditText handle the touch for cursor and selection.
                if (noteInput.hasFocus()) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        // For an ACTION_SCROLL event, parents may intercept again and the event is
                        // consumed here.
                        case MotionEvent.ACTION_SCROLL:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
        memoBackLayout.addView(noteInput);
        formLayout.addView(memoBackLayout);

        //電話をかけるボタン・警告・戻るボタン用の枠
        FrameLayout buttonLayout = new FrameLayout(getActivity());
        // The button area repeats the page grey (238,238,238). Because it is added last to
        // formLayout, it covers the white form from 1.05 times the scale downward, so the white
        // ends above the buttons.
        buttonLayout.setBackgroundColor(Color.rgb(238,238,238));
        FrameLayout.LayoutParams buttonParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        buttonParam.gravity = Gravity.CENTER_HORIZONTAL;
        // With a scale of 1080, this area starts (int)1134.0 = 1134 pixels down. Its children are
        // again placed only by top margins: call button 0.06, caution 0.25, back button 0.36.
        buttonParam.topMargin = (int)(activity.getScale()*1.05);
        buttonLayout.setLayoutParams(buttonParam);

        //電話をかけるボタン
        Bitmap telb = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input_btn_tel.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            telb = CommonMethod.scaleBitmap(telb, telb.getWidth() * activity.getZoomScale(),telb.getHeight() * activity.getZoomScale());
        }
        ImageView telimg = new ImageView(getActivity());
        telimg.setImageBitmap(telb);
        FrameLayout.LayoutParams lpTel =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpTel.gravity = Gravity.CENTER_HORIZONTAL;
        lpTel.topMargin = (int)(activity.getScale()*0.06);
        telimg.setLayoutParams(lpTel);
        buttonLayout.addView(telimg);
        telimg.setOnClickListener(new View.OnClickListener() {
            //必須項目の入力がされていなければ注意文言
            @Override
            public void onClick(View view) {
                // The fragment's own arguments bundle is reused when present, so the values
                // written below also stay in its arguments. A new empty Bundle is used when none
                // was set.
                Bundle loadserviceInput = getArguments();
                if ( loadserviceInput == null ) {
                    //引数が取得出来ない場合、新規生成する。
                    loadserviceInput = new Bundle();
                }
                // Name and phone are checked after trimming, so input of only spaces counts as
                // empty and shows the required-input dialog, with nothing sent and no call made.
                // The memo is optional and may be empty.
                if(nameInput.getText().toString().trim().equals("") || telInput.getText().toString().trim().equals("")){
                    String message = resources.getString(R.string.dialog_required_input);
                    activity.showErrorDialog(message);
                }else{
                    //基本、項目の中身が必ず存在する前提
                    loadserviceInput.putString("NAME",nameInput.getText().toString());
                    loadserviceInput.putString("TEL",telInput.getText().toString());
                    loadserviceInput.putString("NOTE",noteInput.getText().toString());

                    //ステップを呼び出す。
                    activity.runRequestStep("SEND_MAIL_LOAD_SERVICE","",loadserviceInput);

                    // On each valid tap, the request step is started first and the dial follows,
                    // using the number that RootActivityImpl.FeatureFlags returns.
                    activity.callPhoneNumber(RootActivityImpl.FeatureFlags.getPhoneNumber());
                }
            }
        });

        //警告表示
        Bitmap cautionBitmap = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input_caution.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            cautionBitmap = CommonMethod.scaleBitmap(cautionBitmap, cautionBitmap.getWidth() * activity.getZoomScale(),cautionBitmap.getHeight() * activity.getZoomScale());
        }
        BitmapDrawable bitmapDrawable2 = new BitmapDrawable(getResources(), cautionBitmap);
        FrameLayout caution = new FrameLayout(getActivity());
        caution.setBackground(bitmapDrawable2);
        FrameLayout.LayoutParams lp2 =
                new FrameLayout.LayoutParams(cautionBitmap.getWidth(), cautionBitmap.getHeight());
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        // The caution image is sized to its scaled bitmap and placed at 0.25, between the call
        // button at 0.06 and the back button at 0.36.
        lp2.topMargin = (int)(activity.getScale()*0.25);
        caution.setLayoutParams(lp2);
        buttonLayout.addView(caution);

        //戻るボタン
        Bitmap reb = BitmapLoader.loadBitmap( new File(AppSettings.getInstance(getContext()).getImageDirectory() + "roadservice/roadservice_input_btn_re.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f){
            reb = CommonMethod.scaleBitmap(reb, reb.getWidth() * activity.getZoomScale(),reb.getHeight() * activity.getZoomScale());
        }
        ImageView reimg = new ImageView(getActivity());
        reimg.setImageBitmap(reb);
        FrameLayout.LayoutParams lpRe =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpRe.gravity = Gravity.CENTER_HORIZONTAL;
        lpRe.topMargin = (int)(activity.getScale()*0.36);
        // The bottom margin of 0.2 times the scale leaves space under the back button at the end
        // of the scrolling content.
        lpRe.bottomMargin = (int)(activity.getScale()*0.2);
        reimg.setLayoutParams(lpRe);
        buttonLayout.addView(reimg);
        reimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigates with this fragment's tag, the move_loadservice_common action and no
                // bundle, so nothing typed is carried along.
                activity.navigateTo(tag,"move_loadservice_common",null);
            }
        });
        // The button area is added after all the form rows, so it is drawn above them where they
        // overlap.
        formLayout.addView(buttonLayout);
    }

    @Override
    public void onDestroy(){
        // Clearing and nulling rootLayout is what the posted build step checks. A destroy during
        // the 400 ms delay leaves rootLayout null, so buildLayout is skipped.
        if(rootLayout != null){
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        //ボタンを再配置
        if(activity != null){
            // The header is set up again on each resume. A non-negative leftNavigation or
            // rightNavigation is passed as the icon and click action for side 0 or 1. Otherwise,
            // the left side gets state and listener 1 and the right side gets 2.
            activity.clearPendingFlag();
            activity.callCount = 7;
            //ヘッダ関連
            if(activity.homeFragment != null){
                if(leftNavigation >= 0){
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                }else{
                    activity.homeFragment.setLeftIconState(1);
                    activity.homeFragment.setLeftClickListener(1);
                }

                if(rightNavigation >= 0){
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                }else{
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }
            // The content fragment is made visible only when the host already holds one.
            if(activity.contentFragment != null){
                activity.setContentFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void run() {
        // This runs on the background thread from onCreateView. It waits 400 ms for the first
        // drawing, then posts the build to the main looper, since views may only be changed on the
        // main thread.
        try {
            //レイアウト（表示）の生成はメインスレッドで行う
            Thread.sleep(400);	//UI描画待ち

            // A Handler on the main Looper queues the build behind any UI work already pending.
            Handler ui_handler = new Handler(Looper.getMainLooper());
            ui_handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null rootLayout means the fragment was destroyed in the meantime. The
                    // loading dialog is still turned off, so it does not stay on screen.
                    if (rootLayout != null) {
                        buildLayout();
                    }
                    activity.setLoadingDialog(false);
                    // Navigation is re-enabled only when the header fragment exists.
                    if( activity != null && activity.homeFragment != null ){
                        activity.setNavigationEnabled( true );
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown before the post, such as an interrupt of the sleep, reach
            // this handler; they are logged and the loading dialog from onCreate is not dismissed.
            // Exceptions inside the posted runnable occur later on the main thread and are not
            // caught here.
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }
}
