/*
 * Builds a screen in code that shows the member id and the transfer code, each in a
 * RegistrationBox. Around them are a title, two explanation texts and a button that navigates to
 * "move_changetrans". onCreate caches the activity and display metrics. onCreateView inflates the
 * root layout once and starts a thread whose only job is to post buildLayout to the main thread,
 * so the views are added after the root is returned. Later view creations detach that same root
 * from its old parent and reuse it without rebuilding. onResume resets activity state, sets the
 * home bar icons and refreshes the transfer code from RootActivityImpl.memberInfo.
 */
package calrobex;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;

import navigation.RegistrationBox;

public class CalroBexFragment extends AbstractCommonFragment implements Runnable {
    RootActivityImpl activity;
    DisplayMetrics metrics;
    RelativeLayout rootLayout;

    RegistrationBox appHolderBox;
    RegistrationBox transHolderBox;
    Button transferButton;

    public CalroBexFragment() {
    }

    /**
     * Must run on the main thread after onCreate, since it reads activity and metrics and adds
     * views to rootLayout. Each call appends a full new set of views, so it runs once per inflated
     * root.
     */
    public void buildLayout() {
        LinearLayout rootView = this.rootLayout.findViewById(R.id.transferView);

        // 画面タイトル
        String title = getResources().getString( R.string.transcode_change_title );
        TextView titleView = new TextView(getActivity() );
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setBackgroundColor(Color.rgb( 48, 35, 34) );
        titleView.setTextColor(Color.WHITE );
        titleView.setTextSize( 18.0f * this.activity.getZoomScale() );
        titleView.setGravity(Gravity.CENTER);
        titleView.setText( title );
        // -1 is MATCH_PARENT. The height is 43dp scaled by the zoom: density 2.0 and zoom 1.5 give
        // 43 × 2.0 × 1.5 = 129 px.
        int titleWidth = -1;
        int titleHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, this.metrics) * this.activity.getZoomScale() );
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(titleWidth, titleHeight);
        titleView.setLayoutParams(titleParam);
        rootView.addView(titleView);

        // 説明文
        float  letterSpacingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, this.metrics);
        float  lineSpacingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, this.metrics);
        int paddingTop = 15;
        int paddingLeft = 10;
        int paddingRight = 10;
        int paddingBottom = 15;
        String explain = getResources().getString( R.string.registration_trans_explain );

        TextView explainView = new TextView(getContext());
        explainView.setTypeface(null, Typeface.BOLD);
        explainView.setLetterSpacing( letterSpacingSize );
        explainView.setLineSpacing( 0, lineSpacingSize );
        explainView.setTextColor(Color.rgb( 95, 95, 95) );
        explainView.setTextSize(12.0f * this.activity.getZoomScale() );
        explainView.setText(explain);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        int explainWidth = -1;
        int explainHeight = -2;
        // Each margin is dp times density times zoom, truncated to int: 15dp at density 3.0 and
        // zoom 1.2 gives 54 px, and 10dp gives 36 px.
        int topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingTop, this.metrics) * this.activity.getZoomScale() );
        int leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingLeft, this.metrics) * this.activity.getZoomScale() );
        int rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingRight, this.metrics) * this.activity.getZoomScale() );
        int bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingBottom, this.metrics) * this.activity.getZoomScale() );
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(explainWidth, explainHeight);
        param.topMargin = topMargin;
        param.leftMargin = leftMargin;
        param.rightMargin = rightMargin;
        param.bottomMargin = bottomMargin;
        explainView.setLayoutParams(param);
        rootView.addView(explainView);

        String appHolder = getResources().getString( R.string.registration_trans_app_holder );
        String appHolderId = "";

        // The id is shown zero-padded to at least seven digits, so "4521" becomes "0004521". It
        // must parse as an int, or Integer.valueOf throws here. A null or empty id leaves the box
        // empty.
        if ( RootActivityImpl.memberInfo.getMemberId() != null && RootActivityImpl.memberInfo.getMemberId().length() > 0 ) {
            appHolderId =  String.format( "%1$07d", Integer.valueOf( RootActivityImpl.memberInfo.getMemberId() ) );
        }

        this.appHolderBox = new RegistrationBox(getActivity());
        this.appHolderBox.buildBox( appHolder,"", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false );
        // The size is cast to int before use: 32 × zoom 1.25 gives 40, while 32 × 1.3 = 41.6
        // becomes 41.
        this.appHolderBox.getTextBox().setTextSize( (int) ( 32.0f * this.activity.getZoomScale() ) );
        // Typeface.createFromAsset loads the font file from the app's assets on each call.
        this.appHolderBox.getTextBox().setTypeface( Typeface.createFromAsset( getActivity().getAssets(), "fonts/OSP-DIN.ttf" ) );

        this.appHolderBox.getTextBox().setText( appHolderId );
        rootView.addView(this.appHolderBox);

        String transHolder = getResources().getString( R.string.registration_trans_trans_holder );
        this.transHolderBox = new RegistrationBox(getActivity());
        this.transHolderBox.buildBox( transHolder,"", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false );
        this.transHolderBox.getTextBox().setTextSize( (int) ( 32.0f * this.activity.getZoomScale() ) );
        this.transHolderBox.getTextBox().setTypeface( Typeface.createFromAsset( getActivity().getAssets(), "fonts/Allerta-Regular.ttf" ) );
        this.transHolderBox.getTextBox().setText( RootActivityImpl.memberInfo.getTransferCode() );

        // Tapping the box copies whatever text it currently holds to the clipboard as a single
        // item with label "text_data" and MIME type "text/uri-list".
        this.transHolderBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ClipData.Item mFlightNumberItem = new ClipData.Item(transHolderBox.getTextBox().getText());
                String[] mimeType = new String[1];
                mimeType[0] = "text/uri-list";
                ClipData mClipData = new ClipData(new ClipDescription("text_data", mimeType), mFlightNumberItem);
                Context context = getActivity();
                getActivity().getApplicationContext();
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(mClipData);
            }

        });

        rootView.addView(this.transHolderBox);

        // 変更ボタン
        String buttonText = getResources().getString( R.string.transcode_change_button );
        this.transferButton = new Button(getActivity() );

        this.transferButton.setBackgroundResource( R.drawable.transfer_button );
        this.transferButton.setTextColor( Color.rgb( 48, 35, 34) );
        this.transferButton.setTypeface(null, Typeface.BOLD);
        this.transferButton.setText( buttonText );
        // These margins are 30dp without the zoom factor, unlike the text margins above.
        int buttonTopMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.metrics) );
        int buttonBottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.metrics) );
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonParam.topMargin = buttonTopMargin;
        buttonParam.leftMargin = 0;
        buttonParam.bottomMargin = buttonBottomMargin;
        this.transferButton.setLayoutParams(buttonParam);
        rootView.addView(this.transferButton);
        this.transferButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Button button = (Button) view;
                // The button is unclickable only while the synchronous navigateTo call runs; tag
                // is the value set in onCreate.
                button.setClickable(false);
                CalroBexFragment.this.callback.navigateTo(tag, "move_changetrans", null );
                button.setClickable(true);
            }
        });

        // 説明文
        letterSpacingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, this.metrics);
        lineSpacingSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, this.metrics);
        paddingTop = 15;
        paddingLeft = 10;
        paddingRight = 10;
        paddingBottom = 15;
        explain = getResources().getString( R.string.setting_transfer_explain );

        explainView = new TextView(getContext());
        explainView.setTypeface(null, Typeface.BOLD);
        explainView.setLetterSpacing( letterSpacingSize );
        explainView.setLineSpacing( 0, lineSpacingSize );
        explainView.setTextColor( Color.rgb(239, 59, 50) );
        explainView.setTextSize(12.0f * this.activity.getZoomScale() );
        explainView.setText(explain);
        explainWidth = -1;
        explainHeight = -2;
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingTop, this.metrics) * this.activity.getZoomScale() );
        leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingLeft, this.metrics) * this.activity.getZoomScale() );
        rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingRight, this.metrics) * this.activity.getZoomScale() );
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) paddingBottom, this.metrics) * this.activity.getZoomScale() );
        param = new LinearLayout.LayoutParams(explainWidth, explainHeight);
        param.topMargin = topMargin;
        param.leftMargin = leftMargin;
        param.rightMargin = rightMargin;
        param.bottomMargin = bottomMargin;
        explainView.setLayoutParams(param);
        rootView.addView(explainView);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Fragmentを区別するための作業
        this.tag = "CalroBexFragment";

        this.activity = (RootActivityImpl) getActivity();
        // Both fields must be set before buildLayout runs. That order holds because the layout
        // thread is started only from onCreateView.
        this.metrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewgroup, Bundle bundle) {
        // With no container there is nothing to attach to, so no view is made.
        if (viewgroup == null) {
            return null;
        }

        if( this.rootLayout != null ){

            // 既存のViewを親ViewGroupから一旦外す
            ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if( parent != null ) {
                parent.removeView(rootLayout);
            }
        }else{
            // When the fragment is restored from saved state and no root exists yet, nothing is
            // inflated and null is returned.
            if( bundle == null) {
                this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_calrobex, null);
                this.rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
                // The thread only posts buildLayout back to the main looper, so the children
                // appear on a later main-thread pass after this method returns.
                new Thread(this).start();
            }
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if( this.activity != null ){
            // Clears the activity's pending flag and call counter each time this screen comes to
            // the front.
            this.activity.clearPendingFlag(); //解除
            this.activity.callCount = 0;

            if( this.activity.homeFragment != null ){
                // Left state and listener 1 and right state and listener 2 are applied on every
                // resume, replacing whatever was set before.
                this.activity.homeFragment.setLeftIconState( 1 );
                this.activity.homeFragment.setLeftClickListener( 1 );
                this.activity.homeFragment.setRightIconState( 2 );
                this.activity.homeFragment.setRightClickListener( 2 );
            }

            // The content fragment is hidden only when it exists and the activity is not busy. In
            // every other case, including when it is null, it is made visible.
            if( this.activity.contentFragment != null && !this.activity.isBusy ){
                this.activity.setContentFragmentVisible( false );
            }else{
                this.activity.setContentFragmentVisible( true );
            }

            // transHolderBox stays null until the posted buildLayout has run. Once it exists, the
            // code is re-read on each resume, so the box shows the current memberInfo value rather
            // than the one at build time.
            if( this.transHolderBox != null ){
                this.transHolderBox.getTextBox().setText( RootActivityImpl.memberInfo.getTransferCode() );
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

    @Override
    public void run() {
        // Runs on the worker thread started in onCreateView and only hands buildLayout to the main
        // thread, where view changes must happen; any exception from posting is dropped.
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    CalroBexFragment.this.buildLayout();
                }
            });
        } catch (Exception e) {
        }
    }
}
