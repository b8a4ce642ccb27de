/*
 * Lets the user reorder their favorite shops by drag and drop and then save the result. onCreate
 * caches the activity and display metrics. onCreateView then builds a navigation bar from image
 * files, parses the favorites JSON from AppSettings into shopList, and wires a ShopEditAdapter to
 * an ItemTouchHelper. Through the RecyclerItemBinder and ShopOrderStore interfaces it exposes
 * bindViewHolder, which starts a drag on a given row, and saveOrder, which stores only the shop
 * ids. The Done button writes the whole shopList back as favorites JSON, asks the shop list
 * fragment to reload, and navigates back.
 */
package app.myshop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import app.recycler.DragCallback;
import app.recycler.RecyclerItemBinder;
import app.recycler.ShopOrderStore;
import com.daimajia.swipe.util.Attributes;
import app.settings.ShopInfo;
import app.shopedit.ShopEditAdapter;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class EditShopFragment extends AbstractCommonFragment implements RecyclerItemBinder, ShopOrderStore {

    /**
     * Inflated once and then reused: onCreateView hands it back while it is non-null, and
     * onDestroy clears it.
     */
    FrameLayout rootView;
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    private RecyclerView recyclerView;
    private ShopEditAdapter adapter;  // アダプタークラス呼び出し
    private ItemTouchHelper itemTouchHelper;

    /**
     * One dp in pixels divided by activity.scaleFactor2, truncated to int. For example, density
     * 3.0 and scaleFactor2 1.5 give 2 px. Layout margins are multiples of it.
     */
    int unitSize;  //空白1マス分のサイズ

    /**
     * Holds the list last set by loadShopList or setShopList, and is null until onCreateView loads
     * it. The Done button serializes whatever this field holds at the moment it is tapped.
     */
    public List shopList=null;  //D&D中(一時的)に使用するリスト

    /**
     * Reads the favorites JSON from AppSettings and parses it with Gson as a list of ShopInfo. The
     * result is both stored in shopList and returned. onCreateView skips this call when the stored
     * text is empty or "null".
     */
    private List loadShopList() {
        AppSettings item = AppSettings.getInstance(getContext());
        //リスト情報をStringからListへ変換
        String Lst = item.getFavoriteShopsJson();

        Gson gson = new Gson();
        List list = gson.fromJson(Lst, new TypeToken<List<ShopInfo>>() {}.getType());

        shopList=list;
        return  shopList;
    }

    /**
     * Persists only the order, as a JSON array of shop ids in list order, under the shop-order
     * setting; the favorites JSON is left untouched. For example, shops with ids 7 then 3 are
     * stored as [7,3], and an empty list stores [].
     */
    @Override
    public void saveOrder(List list) {
        //Listからshop_idの値を取りだし、Stringに変換し、保存
        List lstShopId_new = new ArrayList<Integer>();
        // The unchecked cast assumes every element is a ShopInfo; any other type throws
        // ClassCastException here.
        for (ShopInfo item : (List<ShopInfo>) list) {
                lstShopId_new.add(item.getShopId());
        }
        Gson gson = new Gson();
        String requestDataSettingStr = gson.toJson(lstShopId_new);
        AppSettings appItem = AppSettings.getInstance(getContext()); //instance
        appItem.setShopOrderJson(requestDataSettingStr);
    }

    /**
     * Replaces the field and redraws every row. Call it only after onCreateView has created the
     * adapter.
     */
    public void setShopList(List lst){
        shopList=lst;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "EditShopFragment";
        // The cast requires the host activity to be a RootActivityImpl. The reference is kept for
        // navigation and for the zoom and scale values.
        activity = (RootActivityImpl)getActivity();

        resources = this.getActivity().getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    // Viewの生成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container the fragment has no place in the layout, so no view is built.
        if (container == null) {
            return null;
        }
        // A View can have only one parent, so the cached root is detached from its old parent
        // before being returned. Adding it again while it is still attached would throw
        // IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        rootView = (FrameLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null); // R.layout.~~~
        rootView.setBackgroundColor(Color.WHITE);

        unitSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.scaleFactor2);

        FrameLayout frameNav = rootView.findViewById(R.id.frame_navigation);
        File  file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/" + "nav_bar_bg.png");
        Bitmap bitmapNavBar = BitmapLoader.loadBitmap(file.getAbsolutePath());
        // The nav bar image is scaled by the zoom factor only on API 24 and up, and only when zoom
        // is not 1. Its final height sets the bar height here and the list's top margin further
        // down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getZoomScale() != 1.0f) {
            bitmapNavBar = CommonMethod.scaleBitmap(bitmapNavBar, bitmapNavBar.getWidth() * activity.getZoomScale(), bitmapNavBar.getHeight() * activity.getZoomScale());
        }
        frameNav.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bitmapNavBar.getHeight()));
        frameNav.setBackground(new BitmapDrawable(getResources(), bitmapNavBar));

        ImageView btnBack = new ImageView(getActivity());
        File fileBtnBack = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/" + "nav_icon_top.png");
        Bitmap bitmapBtnBack = BitmapLoader.loadBitmap(fileBtnBack.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.getZoomScale() != 1.0f) {
            bitmapBtnBack = CommonMethod.scaleBitmap(bitmapBtnBack, bitmapBtnBack.getWidth() * activity.getZoomScale(), bitmapBtnBack.getHeight() * activity.getZoomScale());
        }
        btnBack.setImageBitmap(bitmapBtnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes through the activity, with this fragment's tag as the source.
                activity.navigateTo(tag, "move_app_omise", null);
            }
        });
        FrameLayout.LayoutParams frameLpBtnBack = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLpBtnBack.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
        btnBack.setLayoutParams(frameLpBtnBack);
        frameNav.addView(btnBack);

        TextView textTitle = new TextView(getActivity());
        // setTextSize(float) uses sp, so the title is 14 sp times the zoom, for example 21 sp at
        // zoom 1.5.
        textTitle.setTextSize(activity.getZoomScale() * 14);
        int colorTitleF = Color.rgb(34, 34, 34);
        textTitle.setTextColor(colorTitleF);
        textTitle.setText("編集");
        FrameLayout.LayoutParams frameLpTextTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLpTextTitle.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER;
        textTitle.setLayoutParams(frameLpTextTitle);
        frameNav.addView(textTitle);

        TextView textDone = new TextView(getActivity());
        textDone.setTextSize(activity.getZoomScale() * 14);
        int colorDone = Color.rgb(233, 101, 87);
        textDone.setTextColor(colorDone);
        textDone.setText("完了");
        FrameLayout.LayoutParams frameLpTextDone = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLpTextDone.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        // A right margin of 12 units, for example 24 px when unitSize is 2.
        frameLpTextDone.rightMargin = unitSize * 12;
        textDone.setLayoutParams(frameLpTextDone);
        textDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the full ShopInfo list, not just the ids, as the favorites JSON. It is
                // written before the list fragment is told to reload and before navigating back.
                // The cast requires activity.myShopListFragment to be a MyListShopFragment.
                Gson gson = new Gson();
                String requestDataSettingStr = gson.toJson(shopList);
                AppSettings appItem = AppSettings.getInstance(getContext()); //instance
                appItem.setFavoriteShopsJson(requestDataSettingStr);

                ((MyListShopFragment) activity.myShopListFragment).reloadItems();
                activity.navigateTo(tag, "page_back", null);
            }
        });
        frameNav.addView(textDone);

        AppSettings item = AppSettings.getInstance(getContext());
        String Lst = item.getFavoriteShopsJson();
        // With no stored favorites the nav bar still shows, but the list is never set up. In that
        // case adapter and itemTouchHelper stay null.
        if (Lst.equals("") || Lst.equals("null")) return rootView;

        //レイアウトファイルからリサイクラービューを取得
        recyclerView = rootView.findViewById(R.id.recycler_view);
        //リサイクラービューにレイアウトマネージャーをセット
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        float scale = activity.scaleFactor2;

        //アダプターに表示するリストをセット
        shopList = loadShopList();

        // This fragment is passed twice because it implements both RecyclerItemBinder and
        // ShopOrderStore.
        adapter = new ShopEditAdapter(shopList,this.getContext(),this, this);

        // ドラッグ・スワイプ処理を行うクラスのオブジェクトを生成
        DragCallback callback = new DragCallback(adapter);

        // ItemTouchHelperクラスのオブジェクトを生成
        itemTouchHelper = new ItemTouchHelper(callback);

        // RecyclerViewにItemTouchHelperをセット
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // In the swipe library's Single mode, at most one row's swipe layout is open at a time.
        adapter.setMode(Attributes.Mode.Single);

        //アダプターをリサイクラービューにセット
        recyclerView.setAdapter(adapter);

        FrameLayout.LayoutParams recLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the list down by the scaled nav bar height so that it starts below the bar.
        recLp.topMargin = bitmapNavBar.getHeight();

        recyclerView.setLayoutParams(recLp);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Dropping the cached root releases the view tree held by this fragment.
        if (rootView != null) {
            rootView = null;
        }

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

        // Clears the activity's pending-navigation state and call counter and hides the overlay.
        // It also sets the home fragment's icons to states 3 and 4 and hides the content fragment
        // when one exists.
        if (activity != null) {
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            activity.setOverlayVisible(false);
            activity.homeFragment.setLeftIconState(3);
            activity.homeFragment.setRightIconState(4);

            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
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

    /**
     * Starts a manual drag of the given row. Valid only after onCreateView has created
     * itemTouchHelper.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
}
