/*
 * Shows the user's saved shops as a list, reading the entries of RootActivityImpl.adCache in
 * reverse and giving each row a name, an icon and a button that opens a web page. onCreate reads
 * the memberToShop and isAD arguments and shows the loading dialog. onCreateView inflates the
 * container once and starts a worker thread whose run waits 400 ms, then posts buildFavoriteList
 * to the main thread; that method adds a title image, a separator and a ListView backed by
 * FavoriteAdapter, and afterwards the loading dialog is hidden. The items list is shared by the
 * builder, the adapter and the image loader callback, which matches loaded icons to rows by shop
 * ID. Every image file comes from the "shop/" folder, or the "coopdeli/" folder when
 * activity.isMypageRequested is set, and is scaled by the activity zoom scale; onResume sets the
 * side icons and footer from memberToShop and isAD.
 */
package app.ctc;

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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.AdCache;
import app.settings.ShopItem2;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

/**
 * Runnable is implemented so that onCreateView can hand this fragment to a worker thread that
 * schedules the list build.
 */
public class CtcFavoriteFragment extends AbstractCommonFragment implements Runnable {

    private RootActivityImpl activity;  // アクティビティ
    private Resources resources;           // リソース
    private LinearLayout listLayout;       // お気に入りリストレイアウト
    private ListView listView;             //リストビュー
    private FavoriteAdapter adapter;  //アダプター

    /**
     * Read from the "memberToShop" argument in onCreate; it sets activity.isReadyFlag, chooses the
     * side icons and decides whether the content area is hidden in onResume.
     */
    public boolean memberToShop; //会員エリアからの遷移フラグ

    /**
     * Holds FavoriteItem rows, rebuilt on each buildFavoriteList call; the same list backs the
     * adapter, its getCount and the loop in onImageLoaded.
     */
    private ArrayList items;

    ArrayList pendingItems;

    /**
     * Set true in onPause and false in onStart.
     */
    boolean paused    = false; // ポーズフラグ
    /**
     * Read from the "isAD" argument; it selects extension1 over extension2, the chirashi button
     * image over the news one, and the "AD," footer over "SHOPNEWS,".
     */
    boolean isAD      = false; // 広告モード

    private int selectedIndex = 0;
    private boolean visible = true;
    int firstVisible = 0;
    int lastVisible = 0;

    // お気に入り一覧のアダプター
    public class FavoriteAdapter extends ArrayAdapter implements PalletImageLoader.ImageCallback {
        private LayoutInflater inflater;
        /**
         * One loader per adapter, with this adapter registered as its callback so finished icons
         * come back to onImageLoaded.
         */
        private PalletImageLoader imageLoader;

        /**
         * コンストラクタ
         */
        public FavoriteAdapter(Context context, int resource, List objects) {
            // The list passed here is the items field, so getItem(position) and the outer items
            // field refer to the same rows.
            super(context, resource, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new PalletImageLoader(getActivity());
            imageLoader.setCallback(this);
        }


        /**
         * 画像読み込み後コールバック
         */
        @Override
        public void onImageLoaded(Bitmap bitmap, String tag) {
            // A failed load leaves every row with the placeholder set in getView.
            if (bitmap == null) {
                return;
            }
            //一覧の行数分ループ
            for(int i = 0; i < items.size(); i++) {
                //行アイテムを取得
                FavoriteItem item = (FavoriteItem)items.get(i);
                // A row qualifies only while its ImageView still carries that row's tag, because
                // recycled views are retagged in getView; then the shop ID must equal the tag
                // given to loadImage.
                if( item.image != null && item.tag.equals(item.image.getTag() ) ){
                    if( String.valueOf(item.shop.getShopId()).equals(tag) ){			//店舗ID合致

                        //画像を設定
                        item.image.setImageBitmap(bitmap);
                        // Stops at the first match, so when two rows share a shop ID only the
                        // earlier row in the list receives the bitmap.
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount(){
            // Counts the outer items field, the same list handed to the constructor in
            // buildFavoriteList.
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final FavoriteItem item = (FavoriteItem)getItem(position);

            View view = null;
            // Styling, placeholder images and button layout run only for a newly inflated view; a
            // recycled view keeps what it got when it was first built, and only the binding after
            // this block runs again.
            if (convertView != null) {
                view = convertView;
            }else{
                // レイアウト生成
                view = inflater.inflate(R.layout.ctc_layout, null);

                float titleTextSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX, 10, resources.getDisplayMetrics() );
                // If any styling step throws a NullPointerException, the rest of the styling is
                // skipped and the exception is logged under tag, while the binding below still
                // runs.
                try {
                    //テキストのスタイルを設定
                    TextView titleText = view.findViewById(R.id.ctc_shop_name);
                    // setTextSize takes scaled pixels, so with a zoom scale of 1.5 the shop name
                    // is drawn at 19.5 sp.
                    titleText.setTextSize(13 * activity.getZoomScale());
                    titleText.setTypeface(null, Typeface.BOLD);
                    titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    titleText.setTextColor(Color.parseColor("#3F3F3F"));

                    //ドットイメージを読み込む
                    Bitmap lineBitmap;
                    File file;

                    file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/favorite_list_line.png");
                    // The same file name is read from the coopdeli folder instead of the shop
                    // folder when the activity flags a mypage request; every image below follows
                    // this rule.
                    if (activity.isMypageRequested) {
                        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/favorite_list_line.png");
                    }

                    Bitmap orgLineBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
                    // The image is scaled only when the zoom differs from 1; for example, a 300x4
                    // image at zoom 1.5 becomes 450x6.
                    if (activity.getZoomScale() != 1.0f) {
                        lineBitmap = CommonMethod.scaleBitmap(orgLineBitmap, orgLineBitmap.getWidth() * activity.getZoomScale(), orgLineBitmap.getHeight() * activity.getZoomScale());
                    } else {
                        lineBitmap = orgLineBitmap;
                    }

                    ImageView lineImage = view.findViewById(R.id.ctc_dot_image);
                    lineImage.setImageBitmap(lineBitmap);

                    //ショップイメージを読み込む
                    Bitmap shopBitmap;

                    file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/favorite_list_noimg.png");
                    if (activity.isMypageRequested) {
                        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/favorite_list_noimg.png");
                    }

                    orgLineBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
                    if (activity.getZoomScale() != 1.0f) {
                        shopBitmap = CommonMethod.scaleBitmap(orgLineBitmap, orgLineBitmap.getWidth() * activity.getZoomScale(), orgLineBitmap.getHeight() * activity.getZoomScale());
                    } else {
                        shopBitmap = orgLineBitmap;
                    }
                    ImageView shopImage = view.findViewById(R.id.ctc_shop_image);
                    // Set here and assigned again during binding below, so the item always ends up
                    // with the view of the row it was last bound to.
                    item.image = shopImage;
                    shopImage.setImageBitmap(shopBitmap);

                    //外部ボタンイメージを読み込む
                    Button button = view.findViewById(R.id.ctc_shop_button);

                    file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/favorite_list_btn_news.png");
                    if (activity.isMypageRequested) {
                        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/favorite_list_btn_news.png");
                    }
                    // Ad mode replaces the news button image with the chirashi image, again
                    // choosing the folder by the mypage flag.
                    if (isAD) {
                        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/favorite_list_btn_chirashi.png");
                        if (activity.isMypageRequested) {
                            file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/favorite_list_btn_chirashi.png");
                        }
                    }

                    Bitmap buttonBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
                    if (activity.getZoomScale() != 1.0f) {
                        // The scaled size is used for the layout parameters below, so the button
                        // is exactly as large as its zoomed image.
                        buttonBitmap = CommonMethod.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * activity.getZoomScale(), buttonBitmap.getHeight() * activity.getZoomScale());
                    }
                    BitmapDrawable backGroundDraw = new BitmapDrawable(getResources(), buttonBitmap);
                    button.setText("");
                    button.setBackground(backGroundDraw);
                    //ボタンの位置を調整
                    int space = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
                    int buttonMargin = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());

                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(buttonBitmap.getWidth(), buttonBitmap.getHeight());
                    lParams.topMargin = space;
                    lParams.leftMargin = buttonMargin;
                    lParams.rightMargin = buttonMargin;
                    lParams.bottomMargin = space;

                    button.setLayoutParams(lParams);

                    // INVISIBLE keeps the button's space, so rows keep the same height whether or
                    // not a link exists; binding below sets visibility again from the shop's
                    // extensions.
                    if (item.extensionUrl != null && item.extensionUrl.length() > 0) {
                        //外部リンクが登録されていれば、ボタンを表示する
                        button.setVisibility(Button.VISIBLE);
                    } else {
                        //外部リンクボタンを非表示とする
                        button.setVisibility(Button.INVISIBLE);
                    }
                } catch( NullPointerException e ){
                    SentryLogcatAdapter.d( tag, e.toString() );
                }
            }

            // Looked up again because the recycled path skips the block above, where these views
            // were first found.
            TextView titleText = view.findViewById(R.id.ctc_shop_name);
            Button button = view.findViewById(R.id.ctc_shop_button);

            // When the row has no shop, nothing below runs, so the row's text, image, button state
            // and click listener stay as they were last set.
            if( item.shop != null ) {

                titleText.setText(item.shop.getName());

                // 画像
                item.image = view.findViewById(R.id.ctc_shop_image);
                // This tag is what onImageLoaded checks before setting a loaded icon on the view.
                item.image.setTag(item.tag);


                // A positive shop ID starts an asynchronous icon load; otherwise the placeholder
                // image is shown.
                if( Integer.valueOf( item.shop.getShopId() ) > 0 ){
                    // 読み込み
                    String filename     = String.valueOf(item.shop.getShopId());
                    String iconFileName = filename;
                    // Unless the use_image_v2023_api resource is "1", the request name gets an
                    // "id=" prefix, so shop 42 is requested as "id=42"; the third argument, the
                    // plain ID, is what onImageLoaded compares.
                    if( !activity.getString(R.string.use_image_v2023_api).equals("1") ){
                        iconFileName = "id=" + item.shop.getShopId();
                    }
                    // 画像取得
                    imageLoader.loadImage(getActivity(), iconFileName, String.valueOf(item.shop.getShopId()));

                }else{
                    //ショップイメージを読み込む
                    Bitmap shopBitmap;

                    File file = new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/favorite_list_noimg.png" );
                    if(activity.isMypageRequested) {
                        file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/favorite_list_noimg.png");
                    }
                    Bitmap orgShopBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
                    // If the placeholder cannot be loaded, the view keeps its current image.
                    if (orgShopBitmap != null) {
                        if (activity.getZoomScale() != 1.0f) {
                            shopBitmap = CommonMethod.scaleBitmap(orgShopBitmap, orgShopBitmap.getWidth() * activity.getZoomScale(), orgShopBitmap.getHeight() * activity.getZoomScale());
                        } else {
                            shopBitmap = orgShopBitmap;
                        }
                        item.image.setImageBitmap(shopBitmap);
                    }
                }

                ShopItem2 shop = item.shop;

                // The same key choice as in buildFavoriteList: extension1 in ad mode, otherwise
                // extension2.
                String url = shop.getExtensions().optString("extension1");
                if (!isAD) {
                    url = shop.getExtensions().optString("extension2");
                }


                // This decides the button's final visibility, because it runs on every bind and
                // after the styling block.
                if( url != null && url.length() > 0) {
                    //外部リンクが登録されていれば、ボタンを表示する
                    button.setVisibility(Button.VISIBLE);
                }else{
                    //外部リンクボタンを非表示とする
                    button.setVisibility(Button.INVISIBLE);
                }

                //Webのリンクを設定
                button.setOnClickListener(new View.OnClickListener() {
                    // A new listener replaces the previous one on each bind, and it reads the URL
                    // again when clicked, so it uses the shop's extensions as they are at that
                    // moment.
                    @Override
                    public void onClick(View v) {

                        ShopItem2 shop = item.shop;

                        String url = shop.getExtensions().optString("extension1");
                        if (!isAD) {
                            url = shop.getExtensions().optString("extension2");
                        }


                        // The navigation target "move_web" gets the URL under MOVE_URL and ACCESS
                        // set to "1".
                        Bundle bundle = new Bundle();

                        bundle.putString( "MOVE_URL", url );
                        bundle.putString( "ACCESS", "1");
                        callback.navigateTo(tag,
                                "move_web",
                                bundle );
                    }
                });
            }

            return view;
        }
    }
    // 表示アイテム
    public class FavoriteItem {
        /**
         * Looked up from categoryData by the cached entry's shop ID.
         */
        private ShopItem2 shop;			// ショップアイテム
        private ImageView image;		// イメージ
        /**
         * Chosen from extension1 or extension2 by isAD while the list is built; it sets the
         * button's first visibility.
         */
        private String extensionUrl; // URL
        /**
         * One-based index of the entry in adCache, so entry 0 has tag "1"; it is set on the row's
         * image view so loaded icons reach only their own row.
         */
        private String tag; // 位置
    }

    /**
     *  リスト生成処理
     */
    private void buildFavoriteList(){

        // Adds the title image, the separator line and the list to listLayout in that order; a
        // NullPointerException at any step stops the remaining steps and is logged.
        try {
            // タイトル画像
            ImageView tv = new ImageView(getActivity());
            // 画像を読み込むファイル
            File file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/favorite_list_title.png");
            if(activity.isMypageRequested) {
                file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/favorite_list_title.png");
            }

            Bitmap bitmap = BitmapLoader.loadBitmap( file.getAbsolutePath() );
            // A zoom of 2.0 turns a 320x40 title image into 640x80, and the layout parameters
            // below use that scaled size.
            if( activity.getZoomScale() != 1.0f){
                bitmap = CommonMethod.scaleBitmap( bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale() );
            }

            LinearLayout.LayoutParams lparam_iv = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            lparam_iv.gravity = Gravity.TOP;
            tv.setLayoutParams(lparam_iv);
            tv.setImageBitmap(bitmap);

            // ImageView を表示
            listLayout.addView(tv);

            //ラインを追加（区切り線）
            View line = new View(getActivity());
            // A one-pixel grey separator that matches the list divider colour set below.
            line.setBackgroundColor(Color.rgb(226, 226, 226));
            LinearLayout.LayoutParams lparamLine = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1 );
            line.setLayoutParams(lparamLine);
            listLayout.addView(line);

            // リストビュー生成
            listView = new ListView(getActivity());

            //リストビューのスクロールリスナー追加
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Redraws the list whenever scrolling starts or stops.
                    view.invalidate();//ディスプレイをリロード
                }

            });
            listView.setDivider(new ColorDrawable(Color.rgb(226, 226, 226)));
            listView.setDividerHeight(1);

            LinearLayout.LayoutParams lparam_lv = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT );

            // These parameters are replaced below by MATCH_PARENT ones that have a footer margin.
            listView.setLayoutParams(lparam_lv);

            //一覧初期化
            items = new ArrayList();

            //ショップ配列を逆順に読み込む
            for(int i = RootActivityImpl.adCache.getEntries().size()-1; i >= 0; i-- ){
                // Walks the entries from the last to the first, so with three entries the list
                // shows index 2 (tag "3"), then index 1 ("2"), then index 0 ("1").
                AdCache.ShopEntry entry = (AdCache.ShopEntry) RootActivityImpl.adCache.getEntries().get( i );
                ShopItem2 shopItem =RootActivityImpl.categoryData.findShop(entry.getShopId());

                FavoriteItem item  = new FavoriteItem();
                // The URL key follows ad mode in the same way as the adapter's binding and click
                // handler.
                if( isAD == true ) {
                    item.extensionUrl = RootActivityImpl.categoryData.getShopExtension(entry.getShopId(), "extension1");
                }else{
                    item.extensionUrl     = RootActivityImpl.categoryData.getShopExtension(entry.getShopId(), "extension2");
                }
                item.shop         = shopItem;
                item.tag          = String.valueOf(i + 1);
                items.add(item);
            }
            // アダプタ作成
            adapter = new FavoriteAdapter(getActivity(), 0, items);
            // Attaching the adapter is what makes the list call getView and start icon loads.
            listView.setAdapter(adapter);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // The bottom margin equals the footer height, so the last rows can scroll clear of the
            // footer.
            lParams.bottomMargin =  (int)activity.contentFragment.getFooterHeight();
            listView.setLayoutParams(lParams);

            // ListViewを表示
            listLayout.addView(listView);

        } catch( NullPointerException e ){
            SentryLogcatAdapter.d( tag, e.toString() );
        }
    }

    /**
     * 会員エリアからの遷移かどうかをアクティビティに設定する
     */
    public void applyMemberFlag(){
        // isReadyFlag always mirrors memberToShop; onResume calls this each time the fragment
        // returns.
        if(memberToShop){
            activity.isReadyFlag = true;
        }else{
            activity.isReadyFlag = false;
        }
    }


    /**
     * お気に入りフラグメント生成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, since this tag is used for logging and for
        // callback.navigateTo.
        tag = "CTCFavoriteFragment";

        // 引数取得
        Bundle bundle = getArguments();
        // getArguments must not be null here; a missing key leaves its flag at false.
        if( bundle.containsKey("memberToShop") ){
            memberToShop = bundle.getBoolean("memberToShop");
        }

        if( bundle.containsKey("isAD") ){
            isAD = bundle.getBoolean("isAD");
        }

        // アクティビティ
        activity    = (RootActivityImpl) this.getActivity();
        // Marks back navigation as active and clears the pending flag before the view is built.
        activity.isBackFlag = true;//バックボタンフラグ
        activity.clearPendingFlag();
        // リソース
        resources   = this.getActivity().getResources();

        // The dialog stays up until the posted task in run has built the list.
        activity.setLoadingDialog( true );

    }

    /**
     * 表示用View生成(初回呼出)
     * @param inflater           インフレータ
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On a later onCreateView the existing layout is reused, and it is first detached from its
        // old parent because an Android view cannot be added to a second parent.
        if(listLayout!=null){
            // すでに生成済みの場合は画面に再描写しない
            // 親ViewからこのViewを削除する
            ViewGroup parent = (ViewGroup) listLayout.getParent();
            if (parent != null){
                parent.removeView(listLayout);
            }

            return listLayout;
        }

        // 新規生成の場合
        if (listLayout == null) {
            // 新規
            listLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_ctcfavorite, null);
            // Only the first creation starts the worker thread, so the list is built once for each
            // listLayout.
            listLayout.setBackgroundColor(Color.rgb(242, 240, 235));
            Thread th = new Thread( this );
            th.start();
        }
        return listLayout;
    }

    /**
     * フラグメント削除
     */
    @Override
    public void onDestroy() {

        // Drops the references to the pending list and the layout; a new onCreateView after this
        // would inflate and build again.
        if( pendingItems != null ){
            pendingItems = null;
        }

        if( listLayout != null ){
            listLayout = null;
        }

        // Only asks the runtime to collect garbage; it does not wait for or guarantee a
        // collection.
        System.gc();

        super.onDestroy();
    }

    /**
     * 一時停止
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    /**
     * 再開
     */
    @Override
    public void onResume() {
        super.onResume();

        // Navigation setup is skipped when onCreate has not yet stored the activity.
        if( activity != null ) {
            activity.clearPendingFlag();

            applyMemberFlag();

            if( activity.homeFragment != null ){
                // A configured leftNavigation of zero or more takes priority; otherwise member
                // mode shows left state 1 and other modes show state 0.
                if( leftNavigation >= 0 ){
                    activity.homeFragment.setSideIcon( leftNavigation, 0 );
                    activity.homeFragment.setSideClickAction( leftNavigation, 0 );
                }else{
                    if( memberToShop ){
                        activity.homeFragment.setLeftIconState( 1 );
                        activity.homeFragment.setLeftClickListener( 1 );
                    }else{
                        activity.homeFragment.setLeftIconState( 0 );
                        activity.homeFragment.setLeftClickListener( 0 );
                    }
                }

                // Without a configured rightNavigation, only non-member mode sets right state 2,
                // so member mode leaves the right side unchanged.
                if( rightNavigation >= 0 ){
                    activity.homeFragment.setSideIcon( rightNavigation, 1 );
                    activity.homeFragment.setSideClickAction( rightNavigation, 1 );
                }else{
                    if( !memberToShop ){
                        activity.homeFragment.setRightIconState( 2 );
                        activity.homeFragment.setRightClickListener( 2 );
                    }
                }
            }

            // Member mode hides the content area; otherwise, when the content fragment exists, a
            // footer is added for the mode and the content area is shown.
            if( memberToShop ){
                //コンテンツ非表示
                activity.setContentFragmentVisible( false );
            }else {
                if (activity.contentFragment != null) {
                    // フッタナビゲーションボタン追加
                    if(isAD){
                        activity.addNavigationFooter("AD,", null);
                    }else{
                        activity.addNavigationFooter("SHOPNEWS,", null);
                    }

                    activity.setContentFragmentVisible( true );
                }
            }

        }//end if

    }

    /**
     * 開始
     */
    @Override
    public void onStart() {
        super.onStart();

        paused = false;
    }

    @Override
    public void run() {

        try{
            // Waits 400 ms on the worker thread, then posts the build to the main looper because
            // views may only be changed on the UI thread.
            Thread.sleep(400);

            // メインスレッドで処理させる
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildFavoriteList();

                    //ローディングを終了
                    activity.setLoadingDialog( false );

                    if( activity != null ){
                        if( activity.homeFragment != null ){
                            // Back processing is finished only after the list is built and only
                            // when a home fragment exists.
                            activity.finishBackProcess( true );
                        }
                    }
                }
            });

        }catch( Exception e ){
        }
    }

}
