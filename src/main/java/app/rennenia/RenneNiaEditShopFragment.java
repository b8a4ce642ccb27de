/*
 * Lets the user reorder and edit favorite shops stored in settings. The first onCreateView builds
 * a navigation bar with a title and a done button, then parses the saved favorites JSON with Gson
 * into shops. It shows them in a RecyclerView whose AppEditAdapter receives this fragment as drag
 * starter and order store. The adapter calls bindViewHolder to start a drag and saveOrder to
 * persist shop ids. The done button writes the whole shops list back as JSON, asks the top
 * fragment to reload favorites and navigates back.
 */
package app.rennenia;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.settings.ShopInfo;
import app.recycler.ShopOrderStore;
import app.recycler.DragCallback;
import app.recycler.RecyclerItemBinder;
import app.shopedit.AppEditAdapter;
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

public class RenneNiaEditShopFragment extends AbstractCommonFragment
        implements RecyclerItemBinder, ShopOrderStore {

    FrameLayout root;
    RootActivityImpl activity;
    DisplayMetrics metrics;
    Resources resources;
    /**
     * One dp in pixels divided by scaleFactor2, truncated; used for the done button's right
     * margin.
     */
    int margin;

    private RecyclerView recyclerView;
    private AppEditAdapter shopAdapter;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Favorite shops as ShopInfo objects, null until saved JSON is parsed in onCreateView; the
     * adapter is built on this list.
     */
    public List shops=null;

    /**
     * Stores the current order as a JSON array of shop ids, taken from the shops field in list
     * order, in the shop order setting.
     */
    @Override
    public void saveOrder(List list) {
        List ids = new ArrayList();
        for(ShopInfo shop:(List<ShopInfo>)shops){
            ids.add(shop.getId());
        }
        String saveData = new Gson().toJson(ids);
        AppSettings.getInstance(getContext()).setShopOrderJson(saveData);
    }

    /**
     * Replaces the list and refreshes the view; shopAdapter exists only if onCreateView found
     * saved favorites, so that must have happened first.
     */
    public void setShops(List list){
        shops = list;
        shopAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "RenneNiaEditShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        metrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        // A kept root is removed from its old parent so it can be added to the new container.
        if(root !=null) {
            ViewGroup parent = (ViewGroup) root.getParent();
            if(parent != null)
                parent.removeView(root);
            return root;
        }

        if (root == null) {

            root = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop,null);
            root.setBackgroundColor(-0x1);
            float px = (1* TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,metrics));
            px = px/activity.scaleFactor2;
            margin = (int)px;

            FrameLayout navigationLayout = root.findViewById(R.id.frame_navigation);
            Bitmap bg=null;
            bg = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath()+"omiseapp/nav_bar_bg.png").getAbsolutePath());
            // Scales the bar image by zoom, e.g. 320x44 at 1.5 gives 480x66; the bar height and
            // the list's top margin then follow the scaled height.
            if(activity.getZoomScale()!=1f) {
                float width = bg.getWidth() * activity.getZoomScale();
                float height = bg.getHeight() * activity.getZoomScale();
                bg = CommonMethod.scaleBitmap(bg,width,height);
            }
            FrameLayout.LayoutParams navLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,bg.getHeight());
            navigationLayout.setLayoutParams(navLayoutParams);
            navigationLayout.setBackground(new BitmapDrawable(getResources(),bg));

            TextView title = new TextView(getActivity());
            title.setTextColor(Color.rgb(0xff,0xff,0xff));
            title.setText("編集");
            title.setTextSize(14f*activity.getZoomScale());
            title.setTypeface(null,Typeface.BOLD);
            FrameLayout.LayoutParams titleParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            titleParam.gravity = Gravity.CENTER;
            title.setLayoutParams(titleParam);
            navigationLayout.addView(title);

            TextView doneButton = new TextView(getActivity());
            doneButton.setTextSize(14f*activity.getZoomScale());
            doneButton.setTextColor(Color.rgb(0xff,0xff,0xff));
            doneButton.setText("完了");
            FrameLayout.LayoutParams doneParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            doneParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            doneParams.rightMargin = margin*12;
            doneButton.setLayoutParams(doneParams);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes the full shops list, not just ids, to the favorites setting; if no
                    // favorites were loaded, shops is null and Gson writes "null".
                    String saveData = new Gson().toJson(shops);
                    AppSettings.getInstance(getContext()).setFavoriteShopsJson(saveData);
                    if(activity.renneNiaFragment!=null)
                        ((RenneNiaTopFragment) activity.renneNiaFragment).reloadFavouriteShops();
                    activity.navigateTo(tag,"page_back",null);
                }
            });

            navigationLayout.addView(doneButton);

            String saveData = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            // An empty string or the literal "null", which is what Gson writes for a null list,
            // means no favorites, so the list, adapter and touch helper stay unset.
            if(!saveData.equals("") && !saveData.equals("null")) {
                recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);

                px = (1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
                px = px / activity.scaleFactor2;

                // The TypeToken gives Gson the generic List<ShopInfo> type, so elements come back
                // as ShopInfo objects rather than maps.
                shops = (List<ShopInfo>)(new Gson().fromJson(saveData, new TypeToken<List<ShopInfo>>() {}.getType()));
                // The fragment is passed twice, as RecyclerItemBinder and as ShopOrderStore, so
                // the adapter can call bindViewHolder and saveOrder.
                shopAdapter = new AppEditAdapter(shops, getContext(), this,this);
                DragCallback dragCallback = new DragCallback(shopAdapter);
                itemTouchHelper = new ItemTouchHelper(dragCallback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
                // Single mode keeps at most one swiped row open at a time.
                shopAdapter.setMode(Attributes.Mode.Single);
                recyclerView.setAdapter(shopAdapter);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The top margin equals the scaled bar height so the list starts below the
                // navigation bar.
                layoutParams.topMargin = bg.getHeight();
                recyclerView.setLayoutParams(layoutParams);
            }
        }

        return root;
    }

    @Override
    public void onDestroy() {
        // Dropping root makes the next onCreateView build everything again, reparsing the saved
        // favorites.
        if(root !=null){
            root = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // isWebPageActive is set true in onResume and cleared here when the view goes away.
        activity.isWebPageActive = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clears the host's pending-navigation state and call count, sets this screen's header
        // icons, hides the content fragment and turns off finish-on-back.
        super.onResume();
        if(activity!=null) {
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            activity.setPendingFlag(false);
            activity.homeFragment.setLeftIconState(3);
            activity.homeFragment.setRightIconState(4);
            if(activity.contentFragment != null)
                activity.setContentFragmentVisible(false);
            activity.finishOnBack = false;
            activity.isWebPageActive = true;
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
     * The adapter calls this to begin dragging a row; itemTouchHelper exists only when saved
     * favorites were found.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
}
