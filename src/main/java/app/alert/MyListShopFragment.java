/*
 * Shows the user's saved favorite shops in a swipeable list under a navigation bar, with a hidden
 * category bar and floating edit and search buttons. onCreateView builds the whole view once: it
 * parses the favorites JSON from AppSettings into the items list that the adapter shares, and
 * keeps the result in rootLayout for reuse. reloadItems and filterByKeyword later refill that same
 * list in place and notify the adapter, so they only change the list after the view has been
 * built. A header image is requested from PalletImageLoader and arrives in onImageLoaded, where it
 * is fitted and set. onResume and onDestroy write navigation and open-state flags on the host
 * activity.
 */
package app.alert;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.util.Attributes;
import app.settings.ShopInfo;
import app.shopedit.WagamachiMyListAdapter;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * 商店マイリスト画面
 */

public class MyListShopFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback {

    /**
     * Host activity, cast in onCreate; the lifecycle methods write its flags and its header
     * fragment.
     */
    RootActivityImpl activity;
    /**
     * The built view tree, kept so that onCreateView can hand back the same tree; it is cleared
     * only in onDestroy.
     */
    FrameLayout rootLayout;
    private RecyclerView recyclerView;

    /**
     * Height in pixels of the zoom-scaled nav bar background, used as the list's top margin.
     */
    int navBarHeight;
    /**
     * The adapter holds this same instance, so the refill methods clear it and add to it rather
     * than replacing it. It holds ShopInfo objects and stays null until onCreateView runs.
     */
    private List items = null;
    private List unusedItems = null;

    private WagamachiMyListAdapter adapter;
    /**
     * Read in onDestroy: false leaves activity.isOmiseOpen true, and true sets it to false.
     */
    public boolean skipRestore = false;

FrameLayout categoryBar;
    FrameLayout.LayoutParams listParams;
    ImageView headerImage;
    PalletImageLoader imageLoader;
    TextView categoryLabel;

    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Pixels per dp after zoom and scaleFactor2, truncated to int; the base unit for the bar
     * height and the button margins.
     */
    int scaledDp;
    int marginPx;

    /**
     * Category text for the bar; filterByKeyword sets it and the label copies it when the view is
     * built.
     */
    String title;

    /**
     * Re-reads the favorites JSON and refills items with every saved shop in stored order, which
     * drops any category filter; the category bar's visibility is left as it is. A null parse
     * leaves the list empty, and nothing happens before onCreateView has set items.
     */
    public void reloadItems() {
        if(items != null) {
            items.clear();
            String itemList = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            Gson gson = new Gson();
            // The TypeToken carries the generic element type, so Gson builds ShopInfo objects
            // rather than maps.
            ArrayList<ShopInfo> shopItems = gson.fromJson(itemList, new TypeToken<List<ShopInfo>>() {}.getType());
            if (shopItems != null) {
                for (int i = 0; i < shopItems.size(); i++) {
                    items.add(shopItems.get(i));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** 保存されたマイリストのうち、カテゴリが一致するお店だけを出し、カテゴリ名をバーに出す */
    public void filterByKeyword(String category) {
        // Stored first so that a view built later still shows this category.
        title = category;
        if (items != null) {
            items.clear();
            String itemList = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            ArrayList<ShopInfo> shopItems = new Gson().fromJson(itemList, new TypeToken<List<ShopInfo>>() {}.getType());
            if (shopItems != null) {
                for (ShopInfo shopItem : shopItems) {
                    // An exact, case-sensitive match; equals is called on category, so category
                    // must be non-null, and shops with a null category never match.
                    if (category.equals(shopItem.getCategory())) {
                        items.add(shopItem);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
        // This line and the next run even when items is null, so the method needs the views that
        // onCreateView creates.
        categoryLabel.setText(category);
        categoryBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pending navigation state and the call counter are reset each time this screen comes to
        // the front.
        if(activity != null){
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            activity.setNavigationEnabled(false);

            // Without a fetched token both header sides get code 4; with one the left side gets 3
            // and the right side 5. Each side receives the same code for its listener and its
            // icon.
            if(!activity.tokenFetched) {
                activity.homeFragment.setLeftClickListener(4);
                activity.homeFragment.setLeftIconState(4);
                activity.homeFragment.setRightClickListener(4);
                activity.homeFragment.setRightIconState(4);
            } else {
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setRightClickListener(5);
                activity.homeFragment.setRightIconState(5);
            }

            // Hides the content fragment so that it does not cover this screen.
            if (activity.contentFragment != null){
                activity.setContentFragmentVisible(false);
            }
        }
        activity.isOmiseOpen = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This tag is what the edit button passes to activity.navigateTo.
        tag = "MyListShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // 10 dp in pixels, so a density of 3.0 gives 30.
        marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The view is dropped here and not in onDestroyView, so a view that is detached and shown
        // again is reused.
        if(rootLayout != null) {
            rootLayout = null;
        }

        // Reset so that the next screen starts in the no-token state.
        activity.tokenFetched = false;
        if(!skipRestore) {
            activity.isOmiseOpen = true;
        }else {
            activity.isOmiseOpen = false;
        }
        super.onDestroy();
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String id) {
        if (bitmap != null) {

            // A square box of 44% of the activity scale; a scale of 1000 gives 440 by 440.
            int maxAreaWidth  = (int)(activity.getScale() * 0.44);
            int maxAreaHeight = (int)(activity.getScale() * 0.44);

            float scaleW = maxAreaWidth  / (float) bitmap.getWidth();
            float scaleH = maxAreaHeight / (float) bitmap.getHeight();
            // The smaller ratio keeps the aspect ratio while fitting both sides. An 880x220 bitmap
            // gives scaleW 0.5 and scaleH 2.0, so the factor is 0.5 and the output is 440x110.
            // Small images are enlarged, since the factor can exceed 1: 100x100 becomes 440x440.
            float scaleFactor = Math.min(scaleW, scaleH);

            float outW = bitmap.getWidth()  * scaleFactor;
            float outH = bitmap.getHeight() * scaleFactor;

            Bitmap scaled = CommonMethod.scaleBitmap(bitmap, outW, outH);

            // CENTER_INSIDE then fits the result within the header view's own bounds.
            headerImage.setImageBitmap(scaled);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is produced when there is no container to attach it to.
        if (container == null) {
            return null;
        }

        // Reuse the already built view, detaching it from its old parent
        if (rootLayout != null) {
            // A view still held by its previous parent cannot be added again, so it is removed
            // from that parent first.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null)
                parent.removeView(rootLayout);
            return rootLayout;
        }

        // No view was kept, so it is built here, on a fresh start and when state is being
        // restored alike.
        if (rootLayout == null) {
            FrameLayout layout = (FrameLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_my_list_shop_wagamachi, null);
            rootLayout = layout;
            rootLayout.setBackgroundColor(Color.WHITE);

            imageLoader = new PalletImageLoader(getActivity());
            imageLoader.setCallback(this);
            FrameLayout natvigationImage = layout.findViewById(R.id.frame_navigation);
            {
                // Paths are built by plain string concatenation, so the image directory value must
                // end with a separator.
                File navBgImage = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/nav_bar_bg.png");
                Bitmap verticalBg = BitmapLoader.loadBitmap(navBgImage.getAbsolutePath());
                // A zoom of 1 keeps the bitmap as loaded; any other value scales both sides by the
                // same factor, so 300x60 at 1.5 becomes 450x90.
                if(activity.getZoomScale() != 1){
                    verticalBg = CommonMethod.scaleBitmap(verticalBg, verticalBg.getWidth() * activity.getZoomScale(),verticalBg.getHeight() * activity.getZoomScale());
                }
                // Taken after zooming so that the list margin matches the drawn bar.
                navBarHeight = verticalBg.getHeight();
                natvigationImage.setBackground(new BitmapDrawable(getResources(), verticalBg));

                headerImage = new ImageView(getActivity());
                headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The header box is 55% by 10% of the scale, both multiplied by scaleFactor2.
                FrameLayout.LayoutParams headerImageParams = new FrameLayout.LayoutParams(
                        (int)(activity.getScale() * 0.55 * activity.scaleFactor2),
                        (int)(activity.getScale() * 0.1  *  activity.scaleFactor2));
                headerImageParams.gravity = Gravity.CENTER;
                headerImage.setLayoutParams(headerImageParams);

                String headerImagePath = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
                int headerImageId = 0;
                // An empty or missing setting leaves the id at 0, so no image is requested and the
                // header stays blank.
                if(headerImagePath != null && !headerImagePath.equals("")) headerImageId = Integer.valueOf(headerImagePath);

                if(headerImageId > 0) {
                    // When the flag string is not "1", the loader gets "id=" plus the stored
                    // value; otherwise it gets the bare value. The stored value is also passed as
                    // the key for the callback.
                    String imageLoadUrl = (!activity.getString(R.string.use_image_v2023_api).equals("1")) ?
                            "id=" + headerImagePath : headerImagePath;
                    imageLoader.loadImage(getActivity(), imageLoadUrl, headerImagePath);

                }

                natvigationImage.addView(headerImage);

            }

            // For example, density 2.0, zoom 1.5 and factor 1.0 give 3. A product below 1
            // truncates to 0, which collapses the bar and the margins sized from it.
            scaledDp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);
            FrameLayout categorylayout = rootLayout.findViewById(R.id.frame_category);
            categoryBar = categorylayout;

            categoryBar.setBackgroundColor(Color.rgb(241, 241, 241));
            {
                // The same background is loaded again only to get its height, which puts the
                // category bar directly under the nav bar.
                File file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/nav_bar_bg.png");
                Bitmap verticalBg = BitmapLoader.loadBitmap(file.getAbsolutePath());
                if(activity.getZoomScale() != 1){
                    verticalBg = CommonMethod.scaleBitmap(verticalBg, verticalBg.getWidth() * activity.getZoomScale(), verticalBg.getHeight() * activity.getZoomScale());
                }

                // The bar is 34 units tall, so a scaledDp of 3 gives 102 px.
                FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, scaledDp * 34);
                barParams.topMargin = verticalBg.getHeight();
                categoryBar.setLayoutParams(barParams);

                categoryLabel = new TextView(getActivity());
                // title is null unless filterByKeyword ran earlier, so the label starts empty.
                categoryLabel.setText(title);
                categoryLabel.setTextSize(12 * activity.getZoomScale());
                categoryLabel.setTextColor(Color.rgb(34,34,34));

                FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                categoryParams.gravity = Gravity.CENTER_VERTICAL;
                categoryParams.leftMargin = scaledDp * 10;
                categoryLabel.setLayoutParams(categoryParams);

                categoryBar.addView(categoryLabel);
            }
            // INVISIBLE keeps the bar's layout space; filterByKeyword makes it visible.
            categoryBar.setVisibility(View.INVISIBLE);

            String itemList = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
            Gson gson = new Gson();
            // Gson returns null for empty JSON, so an empty list is used instead and the recycler
            // view is always given an adapter.
            items = gson.fromJson(itemList, new TypeToken<List<ShopInfo>>() {}.getType());
            if (items == null) {
                items = new ArrayList<ShopInfo>();
            }
            // Always true after the fallback above.
            if (items != null) {
                recyclerView = rootLayout.findViewById(R.id.recycler_view);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                adapter = new WagamachiMyListAdapter(items);
                // Single mode in the swipe library keeps at most one row swiped open at a time.
                adapter.setMode(Attributes.Mode.Single);
                recyclerView.setAdapter(adapter);
                listParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

                // Starts the list just below the nav bar.
                listParams.topMargin = navBarHeight;
                recyclerView.setLayoutParams(listParams);
            }

            File editButton = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/list_btn_edit.png");
            Bitmap editImageBitmap = BitmapLoader.loadBitmap(editButton.getAbsolutePath());
            if(activity.getZoomScale() != 1){
                editImageBitmap = CommonMethod.scaleBitmap(editImageBitmap, editImageBitmap.getWidth() * activity.getZoomScale(), editImageBitmap.getHeight() * activity.getZoomScale());
            }
            ImageView editImage = rootLayout.findViewById(R.id.img_edit);
            editImage.setImageBitmap(editImageBitmap);

            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Pinned to the bottom-left, 10 units from the side and 25 from the bottom; the search
            // button mirrors this on the right.
            imageParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            imageParams.leftMargin = scaledDp * 10;
            imageParams.bottomMargin = scaledDp * 25;
            editImage.setLayoutParams(imageParams);

            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity handles the move to the edit screen, keyed by this fragment's
                    // tag and the action name.
                    activity.navigateTo(tag, "move_edit_shop", null);
                }
            });

            File searchButton = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/float_btn_search.png");
            Bitmap searchImageBitmap = BitmapLoader.loadBitmap(searchButton.getAbsolutePath());
            if(activity.getZoomScale() != 1){
                searchImageBitmap = CommonMethod.scaleBitmap(searchImageBitmap, searchImageBitmap.getWidth() * activity.getZoomScale(), searchImageBitmap.getHeight() * activity.getZoomScale());
            }
            ImageView searchImage = rootLayout.findViewById(R.id.img_search);
            searchImage.setImageBitmap(searchImageBitmap);

            FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            searchParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            searchParams.rightMargin = scaledDp * 10;
            searchParams.bottomMargin = scaledDp * 25;
            searchImage.setLayoutParams(searchParams);

            searchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap creates a new dialog with TYPE_SEARCH set to "mylist" and replaces
                    // the reference held in searchDialog.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putString("TYPE_SEARCH", "mylist" );
                    searchDialog = SelectAppDialogFragment.newInstance();
                    searchDialog.setArguments(args);
                    searchDialog.show(fragmentTransaction, "Tag");
                }
            });
        }

        return rootLayout;
    }


    /**
     * The search dialog most recently shown from this screen.
     */
    SelectAppDialogFragment searchDialog;
}
