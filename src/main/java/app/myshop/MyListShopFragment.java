/*
 * Shows the user's saved favorite shops as a scrolling list under a bitmap navigation bar, with a
 * category header bar that starts hidden, an edit button and a search button. onCreateView builds
 * the views once, parses the favorites JSON from AppSettings into items, and gives that same list
 * object to ShopListAdapter. reloadItems and filterByKeyword later refill that shared list in
 * place and notify the adapter. The header's center image arrives later through PalletImageLoader,
 * which calls onImageLoaded. onCreate must run before onCreateView because it sets activity and
 * displayMetrics, and onResume and onDestroy write toolbar and open-state flags on the hosting
 * RootActivityImpl.
 */
package app.myshop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.settings.ShopInfo;

import app.shopedit.ShopListAdapter;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.google.gson.reflect.TypeToken;

import com.daimajia.swipe.util.Attributes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Implements ImageCallback so the loader created in onCreateView can hand the header image back to
 * onImageLoaded.
 */
public class MyListShopFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback{

    FrameLayout rootView;
    PalletImageLoader networkAccessor;
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    int paddingPx;
    int navBarHeight;
    ImageView centerImage;
    private RecyclerView recyclerView;
    private  ShopListAdapter adapter;
    /**
     * The list object the adapter holds; it stays null until onCreateView runs, and every later
     * refill clears and adds to this same object instead of replacing it.
     */
    private List items = null;
    private List pending_items = null;
    /**
     * Layout params object of the recycler view, kept so updateCategoryBar can change its
     * topMargin later.
     */
    FrameLayout.LayoutParams listParams;
    FrameLayout categoryBar;
    TextView categoryLabel;
    /**
     * One dp in pixels, times the zoom scale and divided by scaleFactor2; the category bar is 34
     * units tall and button margins are multiples of it.
     */
    int unitPx;
    /**
     * Last category passed to filterByKeyword; it is the text shown in the category bar.
     */
    String keyword;

    SelectAppDialogFragment searchDialog;

    /**
     * Read in onDestroy: false leaves activity.isOmiseOpen true, true sets it false.
     */
    public boolean keepAlive = false;

    public MyListShopFragment() {
    }

    //保存されたリストを再読み込みする
    public void reloadItems(){
        // Before onCreateView there is no list or adapter, so nothing is reloaded.
        if(items == null){
            return;
        }
        // Cleared in place because the adapter keeps a reference to this exact list.
        items.clear();
        AppSettings appSettings = AppSettings.getInstance(getContext());
        String shop_list = appSettings.getFavoriteShopsJson();
        Gson gson = new Gson();
        // Gson returns null for a null or empty JSON string, so the list then stays empty.
        ArrayList<ShopInfo> shopList = gson.fromJson(shop_list, new TypeToken<List<ShopInfo>>() {}.getType());
        if(shopList != null) {
            for(int i=0; i<shopList.size(); i++){
                items.add(shopList.get(i));
            }
        }
        adapter.notifyDataSetChanged();
    }

    //カテゴリごとのお気に入りをリストアップする
    public void filterByKeyword(String tokeyword){
        // Stored first, so the bar shows the keyword even when items is still null.
        keyword = tokeyword;
        if(items != null){
            items.clear();
            AppSettings appSettings = AppSettings.getInstance(getContext());
            String shop_list = appSettings.getFavoriteShopsJson();
            Gson gson = new Gson();
            ArrayList<ShopInfo> shopList = gson.fromJson(shop_list, new TypeToken<List<ShopInfo>>() {}.getType());
            if(shopList != null) {
                for(int i=0; i<shopList.size(); i++){
                    // Exact, case-sensitive match; for example, the keyword "Food" keeps only
                    // shops whose category equals "Food".
                    if(shopList.get(i).getCategory().equals(tokeyword)) {
                        items.add(shopList.get(i));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
        updateCategoryBar();
    }

    /**
     * Shows the bar and pushes the list below it. For example, navBarHeight 120 and unitPx 2 give
     * a topMargin of 120 + 68 = 188, which is the height of the bar created in onCreateView.
     */
    public void updateCategoryBar(){
        categoryBar.setVisibility(FrameLayout.VISIBLE);
        categoryLabel.setText(keyword);

        if(items != null){
            // The margin is assigned, not added, so repeated calls give the same value.
            listParams.topMargin = navBarHeight + 34*unitPx;
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String filename) {
        if (bitmap != null) {
            // The image must fit in a square of side 0.44 × scale, keeping its aspect ratio. For
            // example, a side of 440 and an 880×440 bitmap give min(0.5, 1.0) = 0.5, so the result
            // is 440×220.
            int imageHeight = (int) (0.44 * activity.getScale());
            float scale = Math.min(
                    (float) imageHeight / (float) bitmap.getWidth(),
                    (float) imageHeight / (float) bitmap.getHeight()
            );
            Bitmap bmp = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            centerImage.setImageBitmap(bmp);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source name when this fragment calls activity.navigateTo.
        tag = "MyListShopFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        paddingPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to show a view, so none is built.
        if (container == null) {
            return null;
        }
        // Returns the cached view after detaching it from its old parent, since a view with a
        // parent cannot be added to another.
        if (rootView != null) {
            //すでに作成時
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // When restored from saved state with no rootView yet, the views are built below as on
        // first creation, so items, adapter and the category bar are all set up.
        if(savedInstanceState != null && rootView != null){
            return rootView;
        }
        rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop, null);
        rootView.setBackgroundColor(Color.WHITE);

        networkAccessor = new PalletImageLoader(getActivity());
        networkAccessor.setCallback(this);

        FrameLayout layout = rootView.findViewById(R.id.frame_navigation);
        File file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"omiseapp/nav_bar_bg.png");
        Bitmap bitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
        }
        // The scaled height of the navigation bar background; it is the list's top margin and the
        // base offset for the category bar.
        navBarHeight = bitmap.getHeight();
        layout.setBackground(new BitmapDrawable(getResources(), bitmap));

        centerImage = new ImageView(getActivity());
        centerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(0.55 * activity.getScale() * activity.scaleFactor2), (int)(0.1 * activity.getScale() * activity.scaleFactor2));
        layoutParams.gravity = android.view.Gravity.CENTER;
        centerImage.setLayoutParams(layoutParams);

        String id = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
        int id_int = 0;
        // A null or empty id means no header image. Integer.valueOf throws NumberFormatException
        // for a non-numeric string.
        if(id != null && !id.equals("")) id_int = Integer.valueOf(id);
        if(id_int > 0){
            String requestId = id;
            // The string resource picks the request form: "1" sends the bare id; any other value
            // sends it prefixed, so "42" becomes "id=42".
            if (!activity.getString(R.string.use_image_v2023_api).equals("1")){
                requestId = "id=" + id;
            }
            networkAccessor.loadImage(getActivity(), requestId, id);
        }
        layout.addView(centerImage);

        // For example, density 2, zoom 1 and scaleFactor2 1 give unitPx 2.
        unitPx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)*activity.getZoomScale()/activity.scaleFactor2);

        categoryBar = rootView.findViewById(R.id.frame_category);
        categoryBar.setBackgroundColor(Color.rgb(241,241,241));
        // Loads and scales the same navigation bar file again, so the category bar's top margin
        // equals navBarHeight.
        Bitmap catbmp = BitmapLoader.loadBitmap(file.getAbsolutePath());
        if(activity.getZoomScale() != 1.0f) {
            catbmp = CommonMethod.scaleBitmap(catbmp, catbmp.getWidth() * activity.getZoomScale(), catbmp.getHeight() * activity.getZoomScale());
        }

        FrameLayout.LayoutParams catparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 34*unitPx);
        // Places the category bar directly under the navigation bar.
        catparams.topMargin = catbmp.getHeight();
        categoryBar.setLayoutParams(catparams);

        categoryLabel = new TextView(getActivity());
        categoryLabel.setText(keyword);
        categoryLabel.setTextSize(12.0f * activity.getZoomScale());
        categoryLabel.setTextColor(Color.rgb(34,34,34));
        FrameLayout.LayoutParams paramstxt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramstxt.gravity = android.view.Gravity.CENTER_VERTICAL;
        paramstxt.leftMargin = 10*unitPx;
        categoryLabel.setLayoutParams(paramstxt);
        categoryBar.addView(categoryLabel);

        // Stays hidden until updateCategoryBar makes it visible.
        categoryBar.setVisibility(FrameLayout.INVISIBLE);


        AppSettings appSettings = AppSettings.getInstance(getContext());
        String shop_list = appSettings.getFavoriteShopsJson();

        Gson gson = new Gson();
        this.items = gson.fromJson(shop_list, new TypeToken<List<ShopInfo>>() {}.getType());
        if(this.items == null) {
            this.items = new ArrayList<ShopInfo>();
        }

        // Gson gives null here when the stored JSON is empty, so an empty list is used instead and
        // the list, adapter and listParams are always set up.
        if(this.items != null) {
            recyclerView = rootView.findViewById(R.id.recycler_view);
            // レイアウトマネージャーを設定
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // アダプター
            adapter = new ShopListAdapter(this.items);
            // Single mode of the swipe library lets only one list row stay swiped open at a time.
            adapter.setMode(Attributes.Mode.Single);
            recyclerView.setAdapter(adapter);
            listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The list starts just below the navigation bar; updateCategoryBar moves it down
            // further when the category bar shows.
            listParams.topMargin = navBarHeight;
            recyclerView.setLayoutParams(listParams);
        }

        Bitmap editbtn = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"omiseapp/list_btn_edit.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f) {
            editbtn = CommonMethod.scaleBitmap(editbtn, editbtn.getWidth() * activity.getZoomScale(), editbtn.getHeight() * activity.getZoomScale());
        }

        ImageView editbtnImage = rootView.findViewById(R.id.img_edit);
        editbtnImage.setImageBitmap(editbtn);
        FrameLayout.LayoutParams editparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        editparams.gravity = android.view.Gravity.BOTTOM|android.view.Gravity.LEFT;
        editparams.leftMargin = 10*unitPx;
        editparams.bottomMargin = 25*unitPx;
        editbtnImage.setLayoutParams(editparams);
        editbtnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment's tag with the action "move_edit_shop" and no arguments.
                activity.navigateTo(tag, "move_edit_shop", null);
            }
        });

        Bitmap searchbtn = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"omiseapp/float_btn_search.png").getAbsolutePath());
        if(activity.getZoomScale() != 1.0f) {
            searchbtn = CommonMethod.scaleBitmap(searchbtn, searchbtn.getWidth() * activity.getZoomScale(), searchbtn.getHeight() * activity.getZoomScale());
        }

        ImageView searchBtnImage = rootView.findViewById(R.id.img_search);
        searchBtnImage.setImageBitmap(searchbtn);
        FrameLayout.LayoutParams searchparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        searchparams.gravity = android.view.Gravity.BOTTOM|android.view.Gravity.RIGHT;
        searchparams.rightMargin = 10*unitPx;
        searchparams.bottomMargin = 25*unitPx;
        searchBtnImage.setLayoutParams(searchparams);
        searchBtnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft2 = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                // Tells the dialog, under the key TYPE_SEARCH, that the search started from this
                // list.
                bundle.putString("TYPE_SEARCH", "mylist");
                // Each click makes a new dialog and keeps the latest one in searchDialog.
                searchDialog = SelectAppDialogFragment.newInstance();
                searchDialog.setArguments(bundle);
                searchDialog.show(ft2, "Tag");
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the cached view makes a later onCreateView build everything again.
        if(rootView != null){
            rootView = null;
        }
        // Clearing tokenFetched makes the next onResume pick the icon state 4 set.
        activity.tokenFetched = false;
        // keepAlive true sets isOmiseOpen to false; otherwise it is set to true.
        if (!keepAlive) {
            activity.isOmiseOpen = true;
        } else {
            activity.isOmiseOpen = false;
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
        if (activity != null) {
            // Clears pending navigation state and the call counter on the activity and disables
            // its navigation before the toolbar is set up.
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            activity.setNavigationEnabled(false);

            // tokenFetched picks the toolbar states: 4 for both sides when false, 3 on the left
            // and 5 on the right when true.
            if (!activity.tokenFetched) {
                activity.homeFragment.setLeftIconState(4);
                activity.homeFragment.setLeftClickListener(4);
                activity.homeFragment.setRightIconState(4);
                activity.homeFragment.setRightClickListener(4);

            } else {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(5);
                activity.homeFragment.setRightClickListener(5);
            }

            // 閉じさせる
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
        }
        // Set after the null check, so it still runs when activity is null.
        activity.isOmiseOpen = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
