/*
 * Builds the point screen: a login section with mail and name fields over a card image, a member
 * barcode, and buttons that navigate to the move_web destination. onCreate turns on the loading
 * dialog and reads the barcode type. onCreateView inflates the root layout once and starts a
 * thread on this Runnable, which waits 400 ms and then posts three steps to the main thread:
 * buildLayout, hiding the loading dialog, and enabling navigation. buildLayout fills the
 * point_frame LinearLayout in this order: the login section, a divider, the barcode, a divider,
 * the new-user button, and one row holding the about and history buttons. The login button
 * validates the input and hands mail and name to the activity's GET_POINT_REQUEST_START request
 * step.
 */
package jp.gartador.rakuen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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

import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;
import app.point.CartPlusPopupFragment;

public class PointFragment extends
        AbstractCommonFragment
        implements Runnable,
        PalletImageLoader.ImageCallback
{
    /**
     * Host activity cast in onCreate; every layout size, navigation call and request below goes
     * through it, so onCreate must run before onCreateView.
     */
    RootActivityImpl activity;
    Resources resources;

    //ページ表示用
    RelativeLayout rootView;            //ルートビュー
    /**
     * Container from fragment_point inside scrollView1; buildLayout appends each section to it, so
     * the order of the addView calls is the order on screen.
     */
    LinearLayout pointFrame;
    //ログインフォーム
    FrameLayout loginFrame;             //ログインフォームフレーム
    EditText mailField;                 //mail
    EditText nameField;                 //name
    /**
     * Background image of the login section; it is added to loginFrame first, so the fields and
     * the button added later draw on top of it.
     */
    ImageView loginCard;
    ImageView loginButton;              //ログインボタン
    ImageView newUserButton;            //新規発行ボタン
    /**
     * Holds the about button while buildLayout runs and is then reassigned to the history button,
     * so after building it refers to the history button.
     */
    ImageView aboutButton;              //ボタン


    //ポイントシステムに関して
    CartPlusPopupFragment pointDialog;         //ポイントシステムの説明
    String pendingText = "";
    /**
     * Set once the point-system popup has been shown, so repeated taps on the barcode do not stack
     * dialogs; nothing in this class sets it back to false.
     */
    public boolean dialogShown = false;
    /**
     * Read once in onCreate and matched as a string in buildLayout.
     */
    String barcodeType; // バーコードの種類　//0=CODE128,1=EAN-13,2=NW-7,3=CODE39
    
    /**
     * Fragmentが生成されたとき
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The loading dialog turned on here is turned off only by the task that run posts, so it
        // stays up until the layout has been built.
        super.onCreate(savedInstanceState);
        tag="PointFragment";
        activity=(RootActivityImpl)getActivity();
        resources=getActivity().getResources();

        //ローディング変更
        activity.setLoadingDialog(true);

        // バーコードの種類を取得
        barcodeType = RootActivityImpl.appConfig2.getBarcodeType();
    }

    /**
     * Fragmentのオブジェクトが生成されたとき
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //オブジェクトがすでに存在している場合
        if(rootView != null)
        {
            // When the view is recreated, the view built earlier is reused; it must be detached
            // from its old parent first, because a View can have only one parent and adding it
            // again would throw.
            ViewGroup parentViewGroup = (ViewGroup)rootView.getParent();        //親ビューを取得
            //親ビューが存在している場合
            if(parentViewGroup != null)
            {
                parentViewGroup.removeView(rootView);
            }
            return rootView;
        }
        //ルートビューがない場合
        if (rootView == null) 
        {
            //ルートビューを生成
            rootView=(RelativeLayout)getActivity().getLayoutInflater().
                    inflate(R.layout.fragment_point, null);

            //ルートビュー背景に色
            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

            //ページ描画クラス
            Thread thread=new Thread(this);
            // Building is deferred to run on another thread, so onCreateView returns the
            // still-empty root view at once.
            thread.start();
        }
        return rootView;
    }

    /**
     * Viewを削除
     */
    @Override
    public void onDestroy() 
    {
        //ルートビューがnullではない場合
        if(rootView != null)
        {
            // Nulling rootView also makes a build still pending from run skip buildLayout, because
            // the posted task checks rootView for null.
            rootView.removeAllViews();
            rootView=null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
    /**
     * ページの再表示時の処理
     */
    @Override
    public void onResume()
    {
        // Runs on each return to the screen. It marks screen number 2 on the activity and sets the
        // side icons from leftNavigation and rightNavigation when they are zero or more, otherwise
        // falling back to left state 0 and right state 2. It then sets up the footer when
        // contentFragment exists and logs the screen view.
        super.onResume();

        //ルートUIクラスが設定されている場合
        if(activity!=null)
        {
            //保留フラグをクリア
            activity.clearPendingFlag();

            //現在の画面番号を設定
            activity.callCount=2;

            //サイドメニューボタン設定
            if(activity.homeFragment!=null){

                // 左アイコンのindexが指定されている場合
                if(leftNavigation >= 0){
                    // アイコンを指定
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    //アイコンのクリックアクション設定
                    activity.homeFragment.setSideClickAction(leftNavigation,0);
                }
                else{
                    //左ボタン設定
                    activity.homeFragment.setLeftIconState(0);

                    //左ボタンのクリックアクション設定
                    activity.homeFragment.setLeftClickListener(0);
                }

                // 右アイコンのindexが指定されている場合
                if(rightNavigation >= 0){
                    // アイコンを指定
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    //アイコンのクリックアクション設定
                    activity.homeFragment.setSideClickAction(rightNavigation,1);
                }
                else{
                    //右ボタン設定
                    activity.homeFragment.setRightIconState(2);
                    //右ボタンのクリックアクション設定
                    activity.homeFragment.setRightClickListener(2);
                }

            }
            //フッターメニューを設定
            if(activity.contentFragment!=null)
            {
                //レイアウト設定
                activity.addNavigationFooter("POINT,", null);
            
                //フッター切り替えボタンを表示
                activity.setContentFragmentVisible(true);
            }


            //ロギング(ログ記録)
            AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_point), getClass().getName());
        }
    }

    /**
     * 起動時処理
     */
    @Override
    public void onStart() 
    {
        super.onStart();
    }

    /**
     * フラグメントパートのレイアウトを作成する処理
     */
    @Override
    public void run()
    {
        // The 400 ms sleep happens off the main thread; all view work is then posted to the main
        // looper, since views may only be touched there. If the sleep is interrupted, the empty
        // catch swallows it and nothing is posted, so buildLayout does not run.
        try
        {
            //処理を停止
            Thread.sleep(400);

            //ページ再構築
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                // The layout is built before the loading dialog is hidden and navigation is
                // enabled, so the page is filled before the dialog is removed.
                @Override
                public void run()
                {
                    //UIの設定
                    if(rootView != null) buildLayout();

                    //ローディング変更
                    activity.setLoadingDialog(false);

                    //初期設定完了
                    if(activity!=null&&activity.homeFragment!=null) activity.setNavigationEnabled(true);
                }
            });
        }
        catch (Exception e)
        {
        }
    }

    /**
     * ViewにUIオブジェクトの設定する
     */
    private void buildLayout()
    {
        //倍率
        float scale = activity.getDensity() * activity.getZoomScale();
        // scale combines density and zoom and is used only for the bottom margins of the two
        // bottom buttons; the other positions are fractions of activity.getScale(), and images are
        // sized from their own pixel size times the zoom.
        Bitmap bp = null;
        ScrollView scrollView = (ScrollView)rootView.findViewById( R.id.scrollView1 );
        //ポイントコンテンツ
        pointFrame = (LinearLayout) scrollView.findViewById( R.id.point_frame );

        //ログインフレーム
        loginFrame = new FrameLayout( getActivity() );
        //ログインカード
        BitmapFactory.Options opt = new BitmapFactory.Options();

        // Images come from the app's image directory under point/. Each is rescaled only when the
        // zoom differs from 1.0, and its view is then sized to the bitmap's own width and height.
        String bmp_path =  AppSettings.getInstance(activity.getApplicationContext() ).getImageDirectory()+"point/point_login_card.png";
        File file=new File(bmp_path);
        bp = BitmapLoader.loadBitmap( file.getAbsolutePath() );

        //倍率変換設定がある場合
        if(activity.getZoomScale()!= 1.0F)
        {
            // Example: a 600x300 image at zoom 1.5 becomes 900x450, and the card's layout params
            // below take those numbers.
            float width=bp.getWidth()*activity.getZoomScale();
            float height=bp.getHeight()*activity.getZoomScale();
            bp = CommonMethod.scaleBitmap(bp,width,height);
        }

        loginCard = new ImageView( getActivity() );
        loginCard.setImageBitmap( bp );

        FrameLayout.LayoutParams loginCardParams = new FrameLayout.LayoutParams( bp.getWidth(),bp.getHeight() );
        loginCard.setLayoutParams( loginCardParams );
        loginFrame.addView(loginCard);

        //EditText - mail
        mailField = new EditText( getActivity() );
        mailField.bringToFront();
        mailField.setGravity( Gravity.CENTER_VERTICAL | Gravity.RIGHT );
        // Text size follows the zoom and is cast to int, so 22 gives 33 at zoom 1.5 and 27 at zoom
        // 1.25.
        mailField.setTextSize( (int)( 22 * activity.getZoomScale() ) );
        mailField.setMaxLines( 1 );
        // The email variation selects an email keyboard; the name field below sets no input type.
        mailField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
        mailField.setTextColor( Color.parseColor( "#000000" ) );
        // Removing the background drops the default underline, so only the card image shows behind
        // the text.
        mailField.setBackground( null );

        // Sizes are fractions of activity.getScale(), and the width casts getScale() to int before
        // multiplying. With getScale() at 1080 the field is 594 by 162, sitting 202 from the top
        // and 86 from the right edge.
        FrameLayout.LayoutParams mailFieldParams = new FrameLayout.LayoutParams( (int)((int)activity.getScale()*0.55),(int)( activity.getScale()*0.15 ) );
        mailFieldParams.gravity = Gravity.TOP | Gravity.RIGHT;
        mailFieldParams.topMargin = (int)(activity.getScale()*0.1875);
        mailFieldParams.rightMargin = (int)(activity.getScale()*0.08);
        mailField.setLayoutParams( mailFieldParams );
        loginFrame.addView(mailField);

        //EditText - name
        nameField = new EditText( getActivity() );
        nameField.bringToFront();
        nameField.setGravity( Gravity.CENTER_VERTICAL | Gravity.RIGHT );
        nameField.setMaxLines( 1 );
        nameField.setTextSize( (int)( 22 * activity.getZoomScale() ) );
        nameField.setTextColor( Color.parseColor( "#000000" ) );
        nameField.setBackground( null );

        FrameLayout.LayoutParams nameFieldParams = new FrameLayout.LayoutParams( (int)((int)activity.getScale()*0.55),(int)( activity.getScale()*0.15 ) );
        nameFieldParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Same size and right margin as the mail field, but lower: with getScale() at 1080 the top
        // margin is 375, which is 173 below the mail field.
        nameFieldParams.topMargin = (int)(activity.getScale()*0.34791666);
        nameFieldParams.rightMargin = (int)(activity.getScale()*0.08);
        nameField.setLayoutParams( nameFieldParams );
        loginFrame.addView(nameField);

        //ボタン - ログイン
        bmp_path=AppSettings.getInstance(activity.getApplicationContext() ).getImageDirectory()+"point/point_login_btn.png";
        bp = BitmapLoader.loadBitmap( new File( bmp_path ).getAbsolutePath() );
        //倍率変換設定がある場合
        if(activity.getZoomScale()!= 1.0F)
        {
            float width=bp.getWidth()*activity.getZoomScale();
            float height=bp.getHeight()*activity.getZoomScale();
            bp = CommonMethod.scaleBitmap(bp,width,height);
        }

        loginButton = new ImageView( getActivity() );
        loginButton.setImageBitmap( bp );

        FrameLayout.LayoutParams loginButtonParams = new FrameLayout.LayoutParams(bp.getWidth(),bp.getHeight());
        loginButtonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // At 0.53 of getScale() (572 for 1080) the button sits below both fields, and it is
        // centred horizontally instead of right-aligned.
        loginButtonParams.topMargin = (int)(activity.getScale()*0.53);
        loginButton.setLayoutParams(loginButtonParams);
        loginFrame.addView(loginButton);

        //ログインコンテンツに追加
        pointFrame.addView(loginFrame);

        //ログインボタンのタップ処理
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Checks run in a fixed order and stop at the first failure: both fields empty,
                // mail empty, name empty, then the mail format through activity.isValidEmail. Each
                // failure shows its own error alert and sends no request.
                Bundle extras = new Bundle();
                // String.valueOf turns the Editable into its text without trimming, so a field
                // holding only spaces passes the empty checks.
                String mail = String.valueOf( mailField.getText() );
                String name = String.valueOf( nameField.getText() );

                //メールとフリガナに未入力があった場合
                if( mail.equals("") && name.equals("") )
                {

                    //エラーメッセージ
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_mail_name_null);
                    String buttonTitle = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title,message,buttonTitle);
                    return;
                }
                //メールが未入力の場合
                else if( mail.equals("") )
                {
                    //エラーメッセージ
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_mail_null);
                    String buttonTitle = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title,message,buttonTitle);
                    return;
                }
                //フリガナが未入力の場合
                else if( name.equals("") )
                {
                    //エラーメッセージ
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_name_null);
                    String buttonTitle = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title,message,buttonTitle);
                    return;
                }
                //メールアドレスの形式があっていない場合
                else if( !activity.isValidEmail(mail) )
                {
                    //エラーメッセージ
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.point_chek_format_mail);
                    String buttonTitle = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title,message,buttonTitle);
                    return;
                }

                //ポイントステータスの取得
                extras.putString("mail_address", mail);
                extras.putString("name_kana", name);
            
                //ローディング変更
                activity.setLoadingDialog(true);

                // The activity handles the request under the step name GET_POINT_REQUEST_START
                // with the mail_address and name_kana extras. The loading dialog is turned on just
                // before, so it covers the request.
                activity.runRequestStep("GET_POINT_REQUEST_START", null, extras);
            }
        });

        //境界線
        FrameLayout line = new FrameLayout( getActivity() );
        // Divider one pixel high and getScale() wide.
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams( (int)( 1 * activity.getScale() ), 1 );
        line.setBackgroundColor( Color.parseColor( "#c8c7cc" ) );
        line.setLayoutParams( lineParams );
        pointFrame.addView( line );

        //バーコードフレーム
        FrameLayout barcodeFrame = new FrameLayout(getActivity());
        // White strip 0.25 of getScale() high (270 for 1080); the barcode image inside it is 0.15
        // high (162) and centred.
        FrameLayout.LayoutParams barCodeFrameParams = new FrameLayout.LayoutParams( (int)( 1 * activity.getScale() ), (int)( activity.getScale() * 0.25 ) );
        barcodeFrame.setLayoutParams( barCodeFrameParams );
        barcodeFrame.setBackgroundColor( Color.WHITE );

        //バーコード
        String storeName = RootActivityImpl.appInfo.getAppName().replaceAll(" ", "");
        // The content is the app name with every space removed, followed by the member id: app
        // name "My Shop" and id "123" give "MyShop123".
        String memberId = RootActivityImpl.memberInfo.getMemberId();
        String barcodeText = storeName + memberId; 
        ImageView barcode = new ImageView(getActivity());
        try{
            // バーコードの種類　//0=CODE128,1=EAN-13,2=NW-7,3=CODE39
            BarcodeFormat format;


            // フラグが立っている場合はEAN-13
            if(activity.isDrawerOpen){
                // While activity.isDrawerOpen is true, the configured type is ignored and EAN-13
                // is used.
                format = BarcodeFormat.EAN_13;
            }
            // それ以外はバーコードの種類設定に従う
            else{
                // Only the NW-7 case changes barcodeText; the other cases encode the text as built
                // above.
                switch (this.barcodeType){
                    case "0": format = BarcodeFormat.CODE_128; break;
                    case "1": format = BarcodeFormat.EAN_13; break;
                    case "2": format = BarcodeFormat.CODABAR;
                        //NW-7の場合は前後にアルファベットの追加が必要
                        //(ZXingではCodabarとして扱われる)
                        barcodeText = withCodabarGuards(barcodeText);
                        break;
                    case "3": format = BarcodeFormat.CODE_39; break;
                    default: format = BarcodeFormat.CODE_128; break; // 該当しない種類はCODE128
                }
            }

            // 1450 by 250 is the pixel size requested from ZXing; the ImageView then fits the
            // bitmap into its own layout size.
            Bitmap bmp2 = createBarcodeBitmap(barcodeText, format, 1450, 250);
            // Null means the chosen format rejected the text, for example letters under EAN-13,
            // which takes digits only. The retry uses CODE_128 with the same text, which for NW-7
            // still carries the added guard letters.
            if (bmp2 == null) {
                // エンコード失敗時は CODE_128 で再エンコード
                bmp2 = createBarcodeBitmap(barcodeText, BarcodeFormat.CODE_128, 1450, 250);
            }

            // If encoding throws WriterException, the empty catch leaves the ImageView without an
            // image, while the frame and its tap handler are still added.
            barcode.setImageBitmap(bmp2);
        }
        catch(WriterException e)
        {

        }

        // LayoutParams レイアウト設定。
        FrameLayout.LayoutParams barCodeParams = new FrameLayout.LayoutParams( (int)( 1 * activity.getScale() ), (int)( activity.getScale() * 0.15 ) );
        barCodeParams.gravity = Gravity.CENTER;
        barcode.setLayoutParams( barCodeParams );
        barcodeFrame.addView( barcode );

        //ポップアップ
        barcodeFrame.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Creates a fresh popup fragment with TYPE set to POINT_SYSTEM as its argument and
                // shows it through a new transaction.
                if(!dialogShown)
                {
                    //ポイントシステムの説明ポップアップ
                    FragmentTransaction ft =getActivity().getSupportFragmentManager().beginTransaction();
                    pointDialog = CartPlusPopupFragment.newInstance();
                    Bundle extras = new Bundle();
                    extras.putString("TYPE", "POINT_SYSTEM");
                    pointDialog.setArguments(extras);
                    pointDialog.show(ft,"Tag");
                    dialogShown = true;
                }
            }
        });

        pointFrame.addView( barcodeFrame );

        //境界線
        FrameLayout line2 = new FrameLayout( getActivity() );
        FrameLayout.LayoutParams line2Params = new FrameLayout.LayoutParams( (int)( 1 * activity.getScale() ), 1 );
        line2.setBackgroundColor( Color.parseColor( "#c8c7cc" ) );
        line2.setLayoutParams( line2Params );
        pointFrame.addView( line2 );

        //新規発行フレーム
        FrameLayout newUserFrame = new FrameLayout( getActivity() );

        //ボタン - 新規発行
        opt.inScaled = false ;
        bmp_path= AppSettings.getInstance(activity.getApplicationContext() ).getImageDirectory()+"point/point_btn_new-user.png";
        // This image is loaded through the path-and-options overload, with opt's inScaled set to
        // false; the other images use the path-only overload.
        bp =  BitmapLoader.loadBitmap( bmp_path, opt );
        //倍率変換設定がある場合
        if(activity.getZoomScale()!= 1.0F)
        {
            float width=bp.getWidth()*activity.getZoomScale();
            float height=bp.getHeight()*activity.getZoomScale();
            bp = CommonMethod.scaleBitmap(bp,width,height);
        }

        newUserButton = new ImageView( getActivity() );
        newUserButton.setImageBitmap( bp );

        FrameLayout.LayoutParams newUserParams = new FrameLayout.LayoutParams(bp.getWidth(),bp.getHeight());
        newUserParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The top margin is 0.05 of getScale(), which is 54 for 1080.
        newUserParams.topMargin = (int)( activity.getScale()*0.05 );
        newUserButton.setLayoutParams(newUserParams);
        newUserFrame.addView(newUserButton);

        pointFrame.addView( newUserFrame );

        //新規発行ボタンのタップ処理
        newUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle extras = new Bundle();
                // MOVE_URL takes activity.lastRegionCode as it stands at tap time and ACCESS is
                // "1"; the host's navigateTo acts on them under move_web.
                extras.putString("MOVE_URL", activity.lastRegionCode);

                extras.putString("ACCESS", "1");
                callback.navigateTo(tag,"move_web",extras);
            }
        });


        //ボタンフレーム
        FrameLayout btnFrame = new FrameLayout( getActivity() );

        //ボタン - about
        bmp_path=AppSettings.getInstance(activity.getApplicationContext() ).getImageDirectory()+"point/point_btn_about.png";
        bp = BitmapLoader.loadBitmap( new File( bmp_path ).getAbsolutePath() );
        //倍率変換設定がある場合
        if(activity.getZoomScale()!= 1.0F)
        {
            float width=bp.getWidth()*activity.getZoomScale();
            float height=bp.getHeight()*activity.getZoomScale();
            bp = CommonMethod.scaleBitmap(bp,width,height);
        }

        aboutButton = new ImageView( getActivity() );
        aboutButton.setImageBitmap( bp );

        FrameLayout.LayoutParams aboutButtonParams = new FrameLayout.LayoutParams(bp.getWidth(),bp.getHeight());
        // About sits at the top right of btnFrame and history at the top left of the same frame,
        // so the two buttons share one row.
        aboutButtonParams.gravity = Gravity.TOP | Gravity.RIGHT;
        aboutButtonParams.topMargin = (int)(activity.getScale()*0.03);
        aboutButtonParams.rightMargin = (int)(activity.getScale()*0.045);
        // The bottom margin uses scale, which is density times zoom: (100 + 50) * scale is 450 for
        // density 3 and zoom 1.
        aboutButtonParams.bottomMargin = (int)( +( (100 + 50)*scale ) );
        aboutButton.setLayoutParams(aboutButtonParams);
        btnFrame.addView(aboutButton);

        pointFrame.addView( btnFrame );

        //aboutボタンのタップ処理
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle extras = new Bundle();
                // Reads activity.lastStore at tap time.
                extras.putString("MOVE_URL", activity.lastStore);

                extras.putString("ACCESS", "1");
                callback.navigateTo(tag,"move_web",extras);
            }
        });

        //ボタン - マイポイント履歴
        bmp_path=AppSettings.getInstance(activity.getApplicationContext() ).getImageDirectory()+"point/point_btn_history.png";
        bp = BitmapLoader.loadBitmap( new File( bmp_path ).getAbsolutePath() );
        //倍率変換設定がある場合
        if(activity.getZoomScale()!= 1.0F)
        {
            float width=bp.getWidth()*activity.getZoomScale();
            float height=bp.getHeight()*activity.getZoomScale();
            bp = CommonMethod.scaleBitmap(bp,width,height);
        }

        // Reusing aboutButton makes the field point to the history button, while the about button
        // keeps the listener set above.
        aboutButton = new ImageView( getActivity() );
        aboutButton.setImageBitmap( bp );

        FrameLayout.LayoutParams historyButtonParams = new FrameLayout.LayoutParams(bp.getWidth(),bp.getHeight());
        historyButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
        historyButtonParams.topMargin = (int)(activity.getScale()*0.03);
        historyButtonParams.leftMargin = (int)(activity.getScale()*0.045);
        historyButtonParams.bottomMargin = (int)( +( (100 + 50)*scale ) );
        aboutButton.setLayoutParams(historyButtonParams);
        btnFrame.addView(aboutButton);

        //historyボタンのタップ処理
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle extras = new Bundle();
                // Reads activity.lastTitle at tap time.
                extras.putString("MOVE_URL", activity.lastTitle);

                extras.putString("ACCESS", "1");
                callback.navigateTo(tag,"move_web",extras);
            }
        });

    }

    /**
     * Encodes the text through MultiFormatWriter and paints the resulting BitMatrix into an
     * ARGB_8888 bitmap, black for set cells and white otherwise. It returns null for null text or
     * when the writer rejects the content with IllegalArgumentException; a WriterException
     * propagates to the caller.
     */
    private Bitmap createBarcodeBitmap(String barcodeText, BarcodeFormat format, int width, int height) throws WriterException {
        if (barcodeText == null) return null;
        String charset = needsUtf8(barcodeText);
        Map<EncodeHintType, Object> hints = null;
        // A character-set hint is sent only when needsUtf8 finds a character above 0xFF; otherwise
        // hints stays null and the writer uses its default.
        if (charset != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix;
        try {
            bitMatrix = writer.encode(barcodeText, format, width, height, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The bitmap takes the matrix's own width and height, read back rather than assumed equal
        // to the requested size.
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row-major order puts pixel (x, y) at y * w + x, which is what setPixels expects with
            // stride w.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as a character lies above 0xFF, outside ISO-8859-1, and otherwise
     * null; "Shop123" gives null.
     */
    private static String needsUtf8(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) return "UTF-8";
        }
        return null;
    }

    /**
     * Makes sure the text starts and ends with one of the upper-case letters A to D, adding "A"
     * where one is missing. The end is checked before the start: "Shop123" becomes "AShop123A",
     * "B12" becomes "B12A", and "A12D" is left as it is.
     */
    private String withCodabarGuards(String text) {
        String result = text;
        if (!result.substring(result.length() - 1).matches("^[A-D]$")) {
            result = result + "A";
        }
        if (!result.substring(0, 1).matches("^[A-D]$")) {
            result = "A" + result;
        }
        return result;
    }

    /**
     * 画像読み込み
     */
    @Override
    public void onImageLoaded(Bitmap bmp, String path)
    {

    }
}
