/*
 * Builds an entry choice screen with a title image, an explanation text, up to two choice buttons
 * and a skip button, each image loaded from the app's image directory and scaled by the activity
 * zoom. onCreate reads the display mode from the app config and the INSTALL argument. onCreateView
 * inflates the layout once and starts a thread whose run() posts populateViews() and the loading
 * dialog dismissal to the main thread. The mode decides which choice buttons are hidden, while
 * fromInstall decides the side icons set in onResume and whether the skip button shows. Each
 * button passes an action string and this fragment's tag to callback.navigateTo.
 */
package solvaren;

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

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class SolvaRenTopFragment extends AbstractCommonFragment implements Runnable{

    FrameLayout rootLayout;
    RootActivityImpl activity;
    ImageButton skipButton;
    DisplayMetrics metrics;
    int mode = 0; // 0:両方表示, 1:新規エントリボタンを非表示, 2:会員用ボタンを非表示

    /**
     * Read in onCreate, then checked both in onResume and in populateViews.
     */
    boolean fromInstall = false; // 引数INSTALLの値

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {

        // With no container no view is made and no thread starts, so populateViews never runs for
        // that call.
        if( container == null ) {
            return null;
        }

        // A view can have only one parent, so the cached root is detached from its old container
        // before reuse; no new thread starts here, so populateViews is not run again.
        if( rootLayout != null ) {
            // 既にViewが作られている場合はそのまま利用
            final ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if( parent != null ) {
                parent.removeView( rootLayout );
            }

            return rootLayout;
        }

        // With no cached rootLayout the layout is inflated, on a restore as well.
        if( rootLayout == null ) {
            // Inflated without a parent, so the XML root's layout_ attributes are not applied
            // here; the fragment framework attaches the returned view.
            rootLayout = (FrameLayout)getActivity().getLayoutInflater().inflate( R.layout.fragment_solvaren_top, null );
            rootLayout.setBackgroundColor( Color.rgb( 242, 240, 235 ));

            //ここからバックグランドで初期表示（初期化）処理
            ( new Thread( this )).start();
        }

        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //スクリーンID
        tag = "SolvaRenTopFragment";

        activity = (RootActivityImpl)getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();

        // 表示モードの取得
        String showMode = String.valueOf(RootActivityImpl.appConfig.getSolvaRenMode());
        if (showMode != null && showMode.length() > 0) {
            // A config mode of 2 becomes mode 2 here, which hides the member button in
            // populateViews.
            mode = Integer.valueOf(showMode);
        }

        // fromInstall stays false unless the arguments carry the INSTALL key; getArguments is
        // dereferenced directly, so the fragment must be created with arguments.
        final Bundle args = getArguments();
        if (args.containsKey(  "INSTALL" )) {
            fromInstall = args.getBoolean( "INSTALL" );
        }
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

        // Runs on each resume; activity.homeFragment is used without a null check in every branch,
        // so it must already exist.
        if( activity != null ) {
            //即時処理の予約フラグをクリアする
            activity.clearPendingFlag();
            // コールカウントのリセット
            activity.callCount = 0;

            // サイドアイコンの制御
            if (!fromInstall) {
                // 左サイドアイコンの設定
                activity.homeFragment.setLeftIconState(3);
                // When not from install the side icons are the fixed states 3 on the left and 4 on
                // the right.
                activity.homeFragment.setLeftClickListener(3);
            } else {
                // From install, a non-negative inherited leftNavigation chooses the icon and
                // action for side 0; a negative value falls back to state 0.
                if (leftNavigation >= 0 ) {
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }
            }

            if (!fromInstall) {
                // 右サイドアイコンの設定
                activity.homeFragment.setRightIconState(4);
                activity.homeFragment.setRightClickListener(4);
            } else {
                // Side index 1 is the right side; a negative rightNavigation falls back to state
                // 2.
                if (rightNavigation >= 0) {
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }

            // コンテンツ切替用フッターボタンがある場合、非表示にする
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }

            // スキップボタンの制御
            if(skipButton != null && fromInstall) {
                // skipButton is null until populateViews runs, so on the first resume this can be
                // skipped; populateViews sets the same visibility from fromInstall itself.
                skipButton.setVisibility(View.INVISIBLE);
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

    @Override
    public void run() {
        try {
            // The thread does no work itself; it only posts populateViews and the dialog dismissal
            // to the main looper, where views may be changed.
            Handler mainHandler = new Handler( Looper.getMainLooper() );

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    populateViews();

                    //プログレスダイアログの非表示
                    activity.setLoadingDialog(false);
                }
            });
        } catch( final Exception e ) {
            // 何もしない
        }
    }

    public void populateViews() {

        // All views come from the inflated layout; populateViews fills and sizes them rather than
        // creating new ones.
        LinearLayout inner = rootLayout.findViewById( R.id.fragment_solvaren_top );
        String imgPath = "";

        //ロゴ画像
        imgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry_title.png";
        Bitmap bmp = BitmapLoader.loadBitmap(new File(imgPath).getAbsolutePath());
        if( activity.getZoomScale() != 1.0f ) {
            // When zoom is not 1 the bitmap is passed to scaleBitmap at zoom times its size, e.g.
            // 400x100 at zoom 1.5 asks for 600x150.
            bmp = CommonMethod.scaleBitmap(bmp, activity.getZoomScale() * bmp.getWidth(), activity.getZoomScale() * bmp.getHeight());
        }

        ImageView titleImgView = inner.findViewById( R.id.titleView );
        titleImgView.setBackground( null );
        titleImgView.setImageBitmap( bmp );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        titleImgView.setLayoutParams( layoutParams );


        //説明 Solvaren

        //文言間隔 ( 0.02em )
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) 0.02, metrics);

        //行間 ( 1.1em )
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) 1.1, metrics);

        String text = getResources().getString(R.string.future_pay_entry_explain);

        TextView explainTxtView = inner.findViewById( R.id.explainView );
        explainTxtView.setTypeface( null, Typeface.BOLD );
        // setLetterSpacing takes ems; applyDimension with COMPLEX_UNIT_PX returns its input
        // unchanged, so this is 0.02 em.
        explainTxtView.setLetterSpacing( letterSpacing );
        // No extra spacing is added, and the multiplier is 1.1, again passed through PX unchanged.
        explainTxtView.setLineSpacing( 0, lineSpacing );
        explainTxtView.setTextColor( Color.rgb( 95, 95, 95 ) );
        explainTxtView.setTextSize( 12 * activity.getZoomScale() );
        explainTxtView.setText( text );

        // DIP values go through display density, then zoom: 15 dp at density 2.0 is 30 px, and at
        // zoom 1.5 this becomes (int)45.0 = 45.
        int topMargin = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 15, metrics) * activity.getZoomScale() );
        int leftMargin = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 10, metrics) * activity.getZoomScale() );
        int rightMargin = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 10, metrics) * activity.getZoomScale() );
        LinearLayout.LayoutParams txtLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        txtLayoutParams.topMargin = topMargin;
        txtLayoutParams.leftMargin = leftMargin;
        txtLayoutParams.rightMargin = rightMargin;
        explainTxtView.setLayoutParams(txtLayoutParams);


        // Mode 2 hides the member button with GONE, so it takes no space and the next button moves
        // up.
        if (mode == 2) {
            // 会員アイコンを非表示にする
            ImageButton userImgBtn = inner.findViewById(R.id.userButton);
            userImgBtn.setVisibility(View.GONE);
        } else {
            // 会員用ボタン
            imgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry-choose_user.png";
            bmp = BitmapLoader.loadBitmap(new File(imgPath).getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                bmp = CommonMethod.scaleBitmap(bmp, activity.getZoomScale() * bmp.getWidth(), activity.getZoomScale() * bmp.getHeight());
            }

            //ボタン
            ImageButton button = inner.findViewById(R.id.userButton);
            button.setBackground(null);
            button.setImageBitmap(bmp);

            topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 15, metrics) * activity.getZoomScale());
            LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnLayoutParams.topMargin = topMargin;
            button.setLayoutParams(btnLayoutParams);

            //OnClickListener
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // 遷移が発生
                    callback.navigateTo(tag, "move_solvaren_carduser", null);
                }
            });
        }

        // Mode 1 hides the registration button the same way; mode 0 or any other value shows both,
        // and no single value hides both.
        if (mode == 1) {
            // 新規エントリアイコンを非表示にする
            ImageButton newMemberBtn = inner.findViewById( R.id.registButton );
            newMemberBtn.setVisibility( View.GONE );
        } else {
            // 新規エントリボタン
            imgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry-choose_new.png";
            bmp = BitmapLoader.loadBitmap(new File(imgPath).getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                bmp = CommonMethod.scaleBitmap(bmp, activity.getZoomScale() * bmp.getWidth(), activity.getZoomScale() * bmp.getHeight());
            }

            //ボタン
            ImageButton button2 = inner.findViewById(R.id.registButton);
            button2.setBackground(null);
            button2.setImageBitmap(bmp);

            topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 15, metrics) * activity.getZoomScale());
            // Equal to the top margin; it separates this button from whatever follows it in the
            // inner layout.
            int bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 15, metrics) * activity.getZoomScale());
            LinearLayout.LayoutParams btn2LayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btn2LayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            btn2LayoutParams.topMargin = topMargin;
            btn2LayoutParams.bottomMargin = bottomMargin;
            button2.setLayoutParams(btn2LayoutParams);

            //OnClickListener
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 遷移が発生
                    callback.navigateTo(tag, "move_solvaren_regist", null);

                }
            });
        }

        //スキップボタン
        imgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry-skip.png";
        bmp = BitmapLoader.loadBitmap(new File(imgPath).getAbsolutePath());
        if( activity.getZoomScale() != 1.0f ) {
            bmp = CommonMethod.scaleBitmap(bmp, activity.getZoomScale() * bmp.getWidth(), activity.getZoomScale() * bmp.getHeight());
        }

        // Found on rootLayout rather than inner because it sits in the outer FrameLayout; it is
        // stored in the field so onResume can hide it later.
        skipButton = rootLayout.findViewById( R.id.skipButton );
        skipButton.setBackground( null );
        skipButton.setImageBitmap( bmp );

        int topMargin2 = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 15, metrics) * activity.getZoomScale() );
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 15, metrics);
        margin *= activity.getZoomScale();
        int buttonHeight = ( int )( bmp.getHeight() * activity.getZoomScale() );
        // Full width with a fixed height, pinned to the bottom center of the FrameLayout.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        layoutParams2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = topMargin2;
        skipButton.setLayoutParams( layoutParams2 );

        // OnClickListener
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Only the action move_home and the tag are passed; the fragment itself performs
                // no navigation.
                callback.navigateTo( tag, "move_home", null );
            }
        });

        //表示してるかどうかの判定
        if(!fromInstall) {
            skipButton.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE keeps the button's space in the layout while hidden, unlike the GONE used
            // for the choice buttons.
            skipButton.setVisibility(View.INVISIBLE);
        }

    }

}
