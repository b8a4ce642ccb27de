/*
 * Lets the user reorder favorite shops by dragging them in a list below an image navigation bar,
 * and saves the result in AppSettings. onCreate caches the host activity, resources and display
 * metrics that onCreateView needs. onCreateView builds the view once and loads the shop list from
 * the stored favorite-shops JSON or from the activity's first cache helper. It wires
 * OmiseShopEditAdapter to an ItemTouchHelper through DragCallback. The adapter calls back into
 * this fragment to start drags (bindViewHolder) and to store the shop-id order (saveOrder). The
 * done button writes shopList as favorite-shops JSON, asks the active top fragment to reload, and
 * navigates back.
 */
package app.fensanor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import app.recycler.DragCallback;
import app.recycler.RecyclerItemBinder;
import app.recycler.ShopOrderStore;
import com.daimajia.swipe.util.Attributes;
import app.settings.ShopInfo;
import app.shopedit.OmiseShopEditAdapter;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

public class EditShopFragment extends AbstractCommonFragment implements RecyclerItemBinder, ShopOrderStore {

    /**
     * recyclerView, adapter and itemTouchHelper stay null when the stored favorite-shops JSON is
     * empty or "null", because onCreateView returns before it creates them.
     */
    private RecyclerView recyclerView;
    private OmiseShopEditAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    FrameLayout rootView;
    protected RootActivityImpl activity;
    /**
     * Pixels per dp after the zoom factor, truncated to int. It is set in onCreateView and used
     * for the done button's right margin.
     */
    int dpScale;
    Resources resources;
    protected TextView editLabel;
    protected TextView doneButton;
    /**
     * Raw list of ShopInfo items: the list handed to the adapter and the one saveOrder and the
     * done button serialize.
     */
    public List shopList = null;
    DisplayMetrics displayMetrics;

    // Stores the shop ids of the current shop list in list order
    @Override
    public void saveOrder(List orderShopList) {
        // Collects ids from the shopList field in its current order. For shops with ids 5, 2 and 9
        // in that order, the stored string is "[5,2,9]".
        List<Integer> shopIdList = new ArrayList<>();
        for (ShopInfo shop : (List<ShopInfo>) shopList) {
            shopIdList.add(shop.getShopId());
        }
        Gson gson = new Gson();
        String shopIdListStr = gson.toJson(shopIdList);
        // Goes into the shop-order setting, which is separate from the favorite-shops JSON that
        // the done button writes.
        AppSettings.getInstance(getContext()).setShopOrderJson(shopIdListStr);
    }

    // Takes over the reordered shop list
    public void updateShopList(List orderShopList) {
        // Needs adapter to exist, so onCreateView must have got past its early return for empty
        // JSON. notifyDataSetChanged then redraws every row from the new list.
        shopList = orderShopList;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name this fragment passes to navigateTo when it leaves the page.
        tag = "FensaNorEditShopFragment";

        // Runs before onCreateView, so activity, resources and displayMetrics are ready when the
        // view is built. The cast requires the host activity to be a RootActivityImpl.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once per fragment instance. Later calls reuse rootView after
        // detaching it from its old parent. If rootView is still null, it is built here, even
        // when a saved state exists.
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        } else if (rootView != null) {
            // Already built: only detach it from its old parent
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Inflated with no parent; the fragment container attaches the returned view.
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            // One dp scaled by the zoom factor
            dpScale = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);

            FrameLayout frame_navigation = rootView.findViewById(R.id.frame_navigation);

            // Navigation bar background
            File navibarImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");
            // couponListReady switches the image folder from omiseapp to ofurosearch. The same
            // flag also selects the done button's colour below.
            if (activity.couponListReady) {
                navibarImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/nav_bar_bg.png");
            }
            Bitmap bmImage = BitmapLoader.loadBitmap(navibarImageFile.getAbsolutePath());

            // Scaling is skipped at zoom 1. For example, zoom 1.5 turns an 88 px tall bar image
            // into 132 px. That height then sizes the navigation frame and becomes the list's top
            // margin.
            if (activity.getZoomScale() != 1.0f) {
                bmImage = CommonMethod.scaleBitmap(
                        bmImage,
                        bmImage.getWidth() * activity.getZoomScale(),
                        bmImage.getHeight() * activity.getZoomScale()
                );
            }
            // The bar is as tall as the (scaled) background image and as wide as the parent.
            frame_navigation.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmImage.getHeight())
            );

            frame_navigation.setBackground(new BitmapDrawable(getResources(), bmImage));

            editLabel = new TextView(getActivity());
            // Text size is in sp, truncated to int after zooming: zoom 1.5 gives 21, and zoom 1.3
            // gives 18.
            editLabel.setTextSize((int) (activity.getZoomScale() * 14));
            editLabel.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            editLabel.setText("\u7de8\u96c6");
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            editLabel.setLayoutParams(layoutParams);
            frame_navigation.addView(editLabel);

            doneButton = new TextView(getActivity());
            doneButton.setTextSize((int) (activity.getZoomScale() * 14));
            doneButton.setTextColor(Color.rgb(233, 101, 87));
            if (activity.couponListReady) {
                doneButton.setTextColor(Color.rgb(0xF3, 0x1F, 2));
            }
            doneButton.setText("\u5b8c\u4e86");
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            // 12 dp after zoom; with dpScale 3 the margin is 36 px.
            layoutParams.rightMargin = 12 * dpScale;
            doneButton.setLayoutParams(layoutParams);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Save the list as JSON in its edited order
                    Gson gson = new Gson();
                    // Serializes whole ShopInfo objects in the edited order. This produces the
                    // "[{" form that onCreateView later recognizes as stored JSON.
                    String json = gson.toJson(shopList);
                    AppSettings.getInstance(getContext()).setFavoriteShopsJson(json);
                    // dataReady chooses which top fragment reloads its favorites. In either
                    // branch, the reload is skipped when that fragment reference is null.
                    if (activity.dataReady) {
                        if (activity.activeFragmentA != null) {
                            ((app.menu.BikeShopTopFragment) activity.activeFragmentA).reloadFavourites();
                        }
                    } else {
                        if (activity.fensaNorFragment != null) {
                            ((FensaNorTopFragment) activity.fensaNorFragment).reloadFavouriteShops();
                        }
                    }
                    // Go back
                    activity.navigateTo(tag, "page_back", null);
                }
            });
            frame_navigation.addView(doneButton);

            String shopListStr = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            // With nothing stored, the view shows only the navigation bar and done button, and no
            // list, adapter or touch helper is created.
            if (shopListStr.equals("") || shopListStr.equals("null")) {
                return rootView;
            }

            recyclerView = rootView.findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // "[]" or any string containing "[{" is parsed by Gson as a list of ShopInfo, so "[]"
            // gives an empty list. Any other non-empty text falls through to the cached shop list.
            if (shopListStr.equals("[]") || shopListStr.contains("[{")) {
                // Stored as JSON (after an edit)
                Gson gson = new Gson();
                Type listType = new TypeToken<List<ShopInfo>>() {
                }.getType();
                shopList = gson.fromJson(shopListStr, listType);
            } else {
                // Not yet stored as JSON: take the cached list
                shopList = RootActivityImpl.firstCacheHelper.getShopList();
            }

            // The fragment is passed twice: once as RecyclerItemBinder for starting drags and once
            // as ShopOrderStore for saving the order.
            adapter = new OmiseShopEditAdapter(shopList, getContext(), this, this);
            DragCallback dragCallback = new DragCallback(adapter);
            // DragCallback wraps the adapter so the touch helper can report moves to it. Attaching
            // the helper to the recycler is what makes startDrag in bindViewHolder work.
            itemTouchHelper = new ItemTouchHelper(dragCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
            // Single mode lets only one swiped row be open at a time.
            adapter.setMode(Attributes.Mode.Single);
            recyclerView.setAdapter(adapter);

            // Place the list below the navigation bar
            recyclerView.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            );
            ((FrameLayout.LayoutParams) recyclerView.getLayoutParams()).topMargin = bmImage.getHeight();

        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            // Drops the cached view so it is not held after the fragment is destroyed.
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears the flag that onResume sets to true.
        activity.isWebPageActive = false;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Resets the activity's navigation state and header icons (left 3, right 4).
            // homeFragment is used without a null check here.
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            activity.setContentFragmentVisible(false);
            activity.homeFragment.setLeftIconState(3);
            activity.homeFragment.setRightIconState(4);
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
            activity.finishOnBack = false;
            activity.isWebPageActive = true;
            activity.setContentFragmentVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on activity having been set in onCreate.
        activity.setContentFragmentVisible(false);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // Called by the adapter to drag a row. itemTouchHelper exists only if onCreateView built
        // the list.
        itemTouchHelper.startDrag(holder);
    }

}
