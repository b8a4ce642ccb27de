/*
 * Shows a point history screen: a title, a list of history entries drawn over a box image, a note,
 * and a back image that navigates back. onCreate turns on the activity's loading dialog.
 * onCreateView inflates the root layout once and starts a thread running run(), which waits 400 ms
 * and then posts buildContent() and the dialog dismissal to the main thread. buildContent takes
 * the entries from the static parser held on RootActivityImpl and stores them in the entries
 * field, which the inner HistoryAdapter reads for its count and rows. onResume sets the side icons
 * and hides the content fragment each time the screen comes back.
 */
package app.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.settings.HakujuHistoryParser;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class HistoryHakujuFragment extends AbstractCommonFragment implements Runnable {
    RootActivityImpl activity;
    RelativeLayout rootLayout;     //rootView
    /**
     * Starts as a new parser, but buildContent replaces it with the shared static instance from
     * RootActivityImpl, so this initial object is only held until then.
     */
    HakujuHistoryParser pointHistory = new HakujuHistoryParser();
    HistoryAdapter historyAdapter;
    /**
     * Set in buildContent and read directly by HistoryAdapter.getCount and getView; it stays null
     * until buildContent runs, so the adapter relies on buildContent having filled it first.
     */
    List<HakujuHistoryParser.PointHistoryEntry> entries;
    Resources resources;
    /**
     * Kept as a field so the list's touch listener can still reach the scroll view's parent after
     * buildContent returns.
     */
    ScrollView scrollView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is passed to callback.navigateTo as the source screen name when the back image
        // is tapped.
        tag = "HistoryHakujuFragment";
        // The cast activity is cached for onResume, buildContent and the posted runnable. The
        // loading dialog turned on below stays up until run() has posted buildContent and then
        // turns it off.
        activity = (RootActivityImpl)getActivity();
        resources = this.getActivity().getResources();

        // ローディング表示
        activity.setLoadingDialog(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so icon and footer state left by other screens
        // is overwritten whenever this screen returns.
        if( activity != null ) {
            // 即時処理フラグをクリアする
            activity.clearPendingFlag();
            // コールカウントのリセット
            activity.callCount = 2;

            // アイコンの変更
            if( activity.homeFragment != null ) {

                // 左サイドアイコンの設定
                activity.homeFragment.setLeftIconState(1);
                activity.homeFragment.setLeftClickListener(1);

                // 右サイドアイコンの設定
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }

            // フッター非表示
            // コンテンツ切替用フッターボタンがある場合、非表示にする
            if( activity.contentFragment != null ) {

                // 存在するコンテンツフラグメント内のフッター領域のリフレッシュ
                activity.addNavigationFooter( "", null );

                // The footer is first refreshed with an empty label and no target, then the
                // content fragment is hidden, so no content-switch buttons show on this screen.
                activity.setContentFragmentVisible( false );
            }

        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState ) {
        // A view can have only one parent, so the cached root is detached from its old container
        // before it is returned; otherwise the new container's addView would fail. No thread is
        // started on this path, so buildContent does not add a second copy of the content.
        if( rootLayout != null ) {
            //既にViewが作られている場合はそのまま利用
            final ViewGroup parent = (ViewGroup)rootLayout.getParent();
            if( parent != null ) {
                parent.removeView( rootLayout );
            }
            return rootLayout;
        }

        // The layout is inflated whenever no view exists yet, including after a state restore.
        if( rootLayout == null ) {
            // Inflated without a parent, so the XML root's layout_ attributes are not turned into
            // layout params here; the fragment framework attaches the returned view to the
            // container.
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate( R.layout.fragment_history_hajaku,null );

            // Until the background thread's posted buildContent runs, only this colored empty
            // layout is visible.
            rootLayout.setBackgroundColor( Color.rgb(242,246,248) );

            //ここからバックグランドで初期表示（初期化）処理
            ( new Thread( this ) ).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        //全てのviewを外して、できるだけメモリを開放しておく
        if( rootLayout != null ) {
            // Nulling the root also makes a still-pending buildContent return at once through its
            // null check, and makes the next onCreateView inflate afresh.
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    //画面構築処理
    private void buildContent() {
        //TextView 文字列
        TextView textView;
        LinearLayout.LayoutParams layoutParams;

        // Covers the case where the fragment was destroyed between starting the thread and the
        // posted runnable running.
        if( rootLayout == null ) {
            return;
        }

        scrollView = rootLayout.findViewById(R.id.scroll);

        LinearLayout linearImage = scrollView.findViewById(R.id.linearHistoryHakuju);
        // r is 0 and is passed as the adapter's resource; the overridden getView inflates
        // history_hakuju_cell itself.
        int r = 0;

        textView = new TextView(getActivity());
        textView.setText(resources.getString(R.string.history_title));
        // setTextSize takes sp, so 14 times the zoom; a zoom of 1.5 gives 21 sp.
        textView.setTextSize(14 * activity.getZoomScale());
        textView.setTextColor(Color.rgb(33, 174, 230));
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are fractions of activity.getScale() truncated to int; with a scale of 1080 this
        // is (int)54.0 = 54 px.
        layoutParams.topMargin = (int) (0.05 * activity.getScale());

        textView.setLayoutParams(layoutParams);

        linearImage.addView(textView);

        FrameLayout imgboxLayout = new FrameLayout(getActivity());

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (0.05 * activity.getScale());
        imgboxLayout.setLayoutParams(layoutParams);

        String imgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_history_box.png";
        // Loaded from the app's image directory on storage, not from resources. When zoom is not 1
        // it is passed to scaleBitmap at zoom times its size, e.g. 600x400 at zoom 1.5 asks for
        // 900x600.
        Bitmap bmp = BitmapLoader.loadBitmap(new File(imgPath).getAbsolutePath());
        if( activity.getZoomScale() != 1.0f ) {
            bmp = CommonMethod.scaleBitmap(bmp, activity.getZoomScale() * bmp.getWidth(), activity.getZoomScale() * bmp.getHeight());
        }

        BitmapDrawable bmpboxDrawable = new BitmapDrawable(getResources(),bmp );

        ListView listView = new ListView(getActivity());
        listView.setBackground(bmpboxDrawable);
        // Scale is cast to int before multiplying, so a scale of 1080.7 gives left and right
        // padding (int)(0.05*1080) = 54 and top (int)(0.07*1080) = 75; bottom padding is 0.
        listView.setPadding((int) (0.05 * (int) activity.getScale()), (int) (0.07 * (int) activity.getScale()), (int) (0.05 * (int) activity.getScale()), 0);
        listView.setDivider(new ColorDrawable(Color.rgb(224, 229, 232)));
        listView.setDividerHeight(1);

        pointHistory = RootActivityImpl.clipboardHelper;

        // This is the same list the adapter reads through the entries field in getCount and
        // getView.
        entries = pointHistory.getHistoryList();
        historyAdapter = new HistoryAdapter(getActivity(), r, entries);

        listView.setAdapter(historyAdapter);

        // The list takes the box bitmap's size, already zoomed, so rows scroll inside the bounds
        // of the box image that is its background.
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams( bmp.getWidth() , bmp.getHeight());

        //参照：FrameLayout.LayoutParams　↔ LinearLayout.LayoutParams 間違えないように注意
        listView.setLayoutParams(layoutParams2);

        // During a drag the list asks its ancestors not to intercept, so the outer ScrollView does
        // not take over vertical moves meant for the list; on release the request is lifted so the
        // ScrollView scrolls again. Returning false leaves every event to the ListView's own
        // handling.
        listView.setOnTouchListener(new View.OnTouchListener() {

            int slop = 30;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action){

                    case MotionEvent.ACTION_MOVE:
                        //今のリストの状態を維持する
                        listView.getParent().requestDisallowInterceptTouchEvent(true);
                        // The request propagates upward, so this false call clears the flag only
                        // from the scroll view's parent up; the ScrollView itself keeps the flag
                        // set by the line above.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        //現在のリストの処理は終わったので親に処理を渡す
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        listView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                }

                return false;
            }

        });

        imgboxLayout.addView(listView);

        linearImage.addView(imgboxLayout);

        // Issued once at build time, before any touch; ViewGroup clears this flag itself when a
        // new gesture starts with ACTION_DOWN, so the listener's ACTION_MOVE case is what holds it
        // during drags.
        listView.getParent().requestDisallowInterceptTouchEvent(true);
        scrollView.getParent().requestDisallowInterceptTouchEvent(false);

        TextView textViewUnderBox = new TextView(getActivity());
        textViewUnderBox.setText(resources.getString(R.string.history_note));
        textViewUnderBox.setTextColor(Color.rgb(34, 34, 34));
        textViewUnderBox.setTextSize(11 * activity.getZoomScale());

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (0.03 * activity.getScale());
        layoutParams.leftMargin = (int) (0.05 * activity.getScale());

        textViewUnderBox.setLayoutParams(layoutParams);

        linearImage.addView(textViewUnderBox);


        //Backイメージ
        imgPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "hakuju/point_btn_back.png";
        // bmp is reused for the back image; the list's params already took their size from the box
        // bitmap, so reassigning it does not change them.
        bmp = BitmapLoader.loadBitmap(new File(imgPath).getAbsolutePath());
        if( activity.getZoomScale() != 1.0f ) {
            bmp = CommonMethod.scaleBitmap(bmp, activity.getZoomScale() * bmp.getWidth(), activity.getZoomScale() * bmp.getHeight());
        }

        ImageView im2 = new ImageView(getActivity());

        im2.setImageBitmap(bmp);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (0.04 * activity.getScale());
        // The bottom margin leaves room below the last element; with a scale of 1080 it is 108 px.
        layoutParams.bottomMargin = (int) (0.1 * activity.getScale());

        im2.setLayoutParams(layoutParams);
        linearImage.addView( im2 );

        im2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the action string page_back and this fragment's tag are handed to callback;
                // the fragment itself removes nothing.
                callback.navigateTo(tag, "page_back", null);
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void run() {
        // Sleeps 400 ms off the main thread, then posts to the main looper because views may only
        // be changed on the UI thread. If the sleep is interrupted, the catch returns without
        // posting, so neither the content is built nor the dialog turned off.
        try {
            //ここから別スレッドで実行
            Thread.sleep( 400 );
            //UIスレッドに戻して画面を構築する
            Handler mainHandler = new Handler( Looper.getMainLooper() );
            mainHandler.post( new Runnable() {
                //UIスレッドからのプロセス開始
                @Override
                public void run() {

                    //Fragmentの画面構築
                    buildContent();

                    //プログレスダイアログの非表示
                    activity.setLoadingDialog(false);

                    // Navigation is re-enabled only after the content has been built and only when
                    // homeFragment is set.
                    if( activity != null && activity.homeFragment != null ) {
                        activity.setNavigationEnabled( true );
                    }
                }
            } );

        } catch( final Exception e ) {
            //何もしない
        }
    }


    /**
     * getCount and getView read the outer fragment's entries field directly, so the list
     * buildContent passes to the constructor is that same field.
     */
    public class HistoryAdapter extends ArrayAdapter {
        private LayoutInflater inflater;

        public HistoryAdapter(Context context, int resource, List<HakujuHistoryParser.PointHistoryEntry> objeacts )  {
            super( context,resource,objeacts );
            inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public int getCount(){
            // Size of the outer entries list; an empty list shows an empty list view inside the
            // box.
            return entries.size();
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            final HakujuHistoryParser.PointHistoryEntry discount_entry = entries.get( position );

            // Inflated without a parent, so the cell's layout params are all set below in code.
            View view = inflater.inflate( R.layout.history_hakuju_cell, null );

            //セル全体のLinearLayoutを取得
            LinearLayout cellFrame =  view.findViewById(R.id.history_hakuju_cell_frame);

            //date設定
            String subStr = discount_entry.getDate();
            TextView dateTextView = view.findViewById(R.id.txtDate);
            dateTextView.setText( subStr );
            // The scaled size is cast to int before use, so zoom 1.5 gives (int)19.5 = 19 sp.
            dateTextView.setTextSize((int) (13 * activity.getZoomScale()));
            dateTextView.setTextColor(Color.rgb( 34,34,34 ));

            //区分
            TextView gender = view.findViewById(R.id.txtGender);

            String tyleStr = "";
            // Types 1 and 2 each get their own fixed label; every other value, including 0 and
            // negatives, gets the third label.
            if (discount_entry.getType() == 1) {

                tyleStr = "加算";

            } else if(discount_entry.getType() == 2) {

                tyleStr = "利用";
            }else{

                tyleStr = "来店";
            }

            gender.setText(tyleStr);
            gender.setTextSize((int)(13 * activity.getZoomScale() ));
            gender.setTextColor( Color.rgb(34,34,34) );

            //point
            FrameLayout fLayout = view.findViewById(R.id.framePoint);
            // %,d groups digits by the default locale, e.g. 12345 becomes 12,345 where commas are
            // used; getPoint must return an integral type for %d.
            String pointStr = String.format( "%,d",discount_entry.getPoint() );
            TextView point = view.findViewById(R.id.txtPoint);
            point.setText(pointStr);    //ここは文字列でないとだめ
            point.setTextSize((int)(13 * activity.getZoomScale()));
            point.setTextColor(Color.rgb(34,34,34));

            //Date
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) (0.013 * activity.getScale());

            layoutParams.topMargin = (int) (0.015 * activity.getScale());
            layoutParams.bottomMargin = (int) (0.015 * activity.getScale());
            dateTextView.setLayoutParams(layoutParams);


            //Type
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The left margins are fixed fractions of scale that place date, type and point in
            // columns; with a scale of 1000 the type column starts 145 px after the date.
            layoutParams.leftMargin = (int) (0.145 * activity.getScale());
            layoutParams.topMargin = (int) (0.015 * activity.getScale());
            layoutParams.bottomMargin = (int) (0.015 * activity.getScale());

            gender.setLayoutParams(layoutParams);

            //point
            layoutParams = new LinearLayout.LayoutParams( (int) (0.30 * activity.getScale()), ViewGroup.LayoutParams.WRAP_CONTENT );
            layoutParams.leftMargin = (int) (0.135 * activity.getScale());

            layoutParams.topMargin = (int) (0.015 * activity.getScale());
            layoutParams.bottomMargin = (int) (0.015 * activity.getScale());
            fLayout.setLayoutParams(layoutParams);

            // The point box is 0.30 of scale wide and the point text is centered inside it, so
            // numbers of different lengths line up around the same center.
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER;
            point.setLayoutParams(frameParams);

            return view;

        }


    }



}
