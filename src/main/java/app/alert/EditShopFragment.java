/*
 * Shows the user's favorite shops as a list that can be reordered by dragging, under a navigation
 * bar with a back icon and a done button, and stores the order and the list in AppSettings.
 * onCreate caches the activity, resources and display metrics that onCreateView needs.
 * onCreateView builds the layout once and reuses it on later calls. It loads the shops through
 * loadShops, which sorts them by the saved id order, and hands that list to the adapter with this
 * fragment as both item binder and order store. bindViewHolder starts a drag through the
 * ItemTouchHelper, saveOrder writes the id order, and the done button writes the shop list back
 * before navigating back.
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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.DragCallback;
import app.recycler.RecyclerItemBinder;
import app.recycler.ShopOrderStore;
import com.daimajia.swipe.util.Attributes;
import app.settings.ShopInfo;
import app.shopedit.WagamachiShopEditAdapter;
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

public class EditShopFragment extends AbstractCommonFragment implements RecyclerItemBinder, ShopOrderStore {

	/*
	 * Private fields.
	 */
	private ItemTouchHelper itemTouchHelper;
	private RecyclerView recyclerView;
	private WagamachiShopEditAdapter adapter;

	RootActivityImpl activity;
	Resources resources;
	DisplayMetrics displayMetrics;
	FrameLayout rootLayout;

	public List shops = null;
	int unit;

	/**
	 * Parses the favorites JSON, then walks the saved id order, moving each matching shop into
	 * sortedShops. Ids with no matching shop are skipped, and unmatched shops are appended in
	 * their stored order. Example: stored shops with ids [5,7,9] and order [9,5] give [9,5,7].
	 */
	private List loadShops(){
		String shopJson = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
		shops = new Gson().fromJson(shopJson, new TypeToken<List<ShopInfo>>(){}.getType());

		//順番を構築
		List sortedShops = new ArrayList();
		String sortJson = AppSettings.getInstance(getContext()).getShopOrderJson();

		if (!sortJson.isEmpty()) {
			List<Integer> orderList = new Gson().fromJson(sortJson, new TypeToken<List<Integer>>(){}.getType());

			if (orderList!= null && orderList.size() > 0) {
				for (Integer id : orderList) {
					for (ShopInfo Shop : (List<ShopInfo>) shops) {
						if (Shop.getId() == id) {
							sortedShops.add(Shop);
							// Breaking right after the remove leaves the for-each loop before its
							// iterator sees the change, avoiding ConcurrentModificationException;
							// as a side effect the shops field ends up holding only the leftovers
							// until the caller reassigns it.
							shops.remove(Shop);
							break;
						}
					}
				}
			}

			// Leftovers are shops that are absent from the saved order, such as favorites added
			// after it was last saved.
			if(shops.size() > 0){
				sortedShops.addAll(shops);
			}

			return sortedShops;
		}else{
			// With no saved order, the parsed list is returned as stored.
			return shops;
		}
	}

	@Override
	public void saveOrder(List shops) {
		List<Integer> order = new ArrayList<>();
		for (Object item : shops) {
			order.add(((ShopInfo) item).getId());
		}

		// JSONに変換して保存
		String json = new Gson().toJson(order);
		AppSettings.getInstance(getContext()).setShopOrderJson(json);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/*
		 * スクリーン名を設定します。
		 */
		tag = "EditShopFragment";
		// The cast requires the host activity to be a RootActivityImpl.
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		displayMetrics = getActivity().getResources().getDisplayMetrics();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 前回と同じViewを返す用
		if (container == null) {
			return null;
		}

		// The cached layout is detached from its old parent before being returned, because a view
		// with a parent cannot be added again.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		if (rootLayout == null) {
			rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_shop_wagamachi, null);
			rootLayout.setBackgroundColor(Color.WHITE);

			// One dp in pixels, scaled by zoom and divided by scaleFactor2, then truncated.
			// Example: density 2, zoom 1.5, scaleFactor2 1 gives 3, so the done button's right
			// margin is 36 px.
			unit = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)* activity.getZoomScale()) / activity.scaleFactor2);

			FrameLayout frameTitle = rootLayout.findViewById(R.id.frame_navigation);
			AppSettings appSettings = AppSettings.getInstance(activity.getApplicationContext());
			Bitmap bg = BitmapLoader.loadBitmap (new File(appSettings.getImageDirectory() + "wagamachi/nav_bar_bg.png").getAbsolutePath());
			// Bitmaps are rescaled only when the zoom differs from 1. The bar's height then sets
			// both the navigation frame height and the list's top margin.
			if(activity.getZoomScale() != 1.0f){
				bg = CommonMethod.scaleBitmap(bg, bg.getWidth() * activity.getZoomScale(), bg.getHeight() * activity.getZoomScale());
			}

			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bg.getHeight());
			frameTitle.setLayoutParams(params1);
			frameTitle.setBackground(new BitmapDrawable(getResources(), bg));

			ImageView imgAction = new ImageView(getActivity());
			Bitmap action = BitmapLoader.loadBitmap(new File(appSettings.getImageDirectory() + "wagamachi/nav_icon_top.png").getAbsolutePath());
			if(action != null && activity.getZoomScale() != 1.0f){
				action = CommonMethod.scaleBitmap(action, action.getWidth() * activity.getZoomScale(), action.getHeight() * activity.getZoomScale());
			}
			imgAction.setImageBitmap(action);
			imgAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navigateTo(tag, "move_app_omise", null);
				}
			});

			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params2.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			imgAction.setLayoutParams(params2);
			frameTitle.addView(imgAction);

			TextView txtHeader = new TextView ( getActivity());
			txtHeader.setTextSize(14 * activity.getZoomScale());
			txtHeader.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			txtHeader.setText("編集");
			FrameLayout.LayoutParams params3 =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params3.gravity = Gravity.CENTER;
			txtHeader.setLayoutParams(params3);
			frameTitle.addView(txtHeader);

			TextView txtRight = new TextView(getActivity());
			txtRight.setTextSize(14 * activity.getZoomScale());
			txtRight.setTextColor(Color.rgb(87, 196, 235));
			txtRight.setText("完了");
			FrameLayout.LayoutParams paramRight = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramRight.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			paramRight.rightMargin = 12 * unit;
			txtRight.setLayoutParams(paramRight);
			txtRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String shopJson = new Gson().toJson(shops);
					AppSettings.getInstance(getContext()).setFavoriteShopsJson(shopJson);
					((MyListShopFragment) activity.myShopListFragment).reloadItems();
					activity.navigateTo(tag, "page_back", null);
				}
			});
			frameTitle.addView(txtRight);

			String shopJson = AppSettings.getInstance(getContext()).getFavoriteShopsJson();

			// The list is built only when the stored JSON is neither empty nor the literal "null".
			// Otherwise recyclerView and itemTouchHelper stay unset, and bindViewHolder depends on
			// them.
			if (!shopJson.equals("") && !shopJson.equals("null")) {
				/*
				 * リストビューのオブジェクトを取得します。
				 */
				recyclerView = rootLayout.findViewById(R.id.recycler_view);

				/*
				 * RecyclerViewのレイアウトマネージャーを作成します。
				 */
				LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
				recyclerView.setLayoutManager(layoutManager);
				float listHeightPx = 78 * (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.scaleFactor2);
				/*
				 * アダプタを生成します。
				 */
				shops = loadShops();
				adapter = new WagamachiShopEditAdapter(shops, getContext(), this, this);

				DragCallback dragCallback = new DragCallback(adapter);
				itemTouchHelper = new ItemTouchHelper(dragCallback);
				itemTouchHelper.attachToRecyclerView(recyclerView);
				/*
				 * 選択モードを「Single」に設定します。
				 */
				adapter.setMode(Attributes.Mode.Single);
				/*
				 * RecyclerViewのアダプターを設定します。
				 */
				recyclerView.setAdapter(adapter);

				FrameLayout.LayoutParams paramList = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Pushes the list below the navigation bar by the bar bitmap's height.
				paramList.topMargin = bg.getHeight();

				recyclerView.setLayoutParams(paramList);
			}
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Dropping the cached layout makes the next created instance inflate a fresh view.
		if (rootLayout != null) {
			rootLayout = null;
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

		// Clears the activity's pending-navigation flags and call counter, disables navigation,
		// sets the home fragment's icon states and hides any content fragment while this screen is
		// shown.
		if ( activity!=null ){
			activity.hasPendingNav = false;
			activity.clearPendingFlag();
			activity.callCount = 0;

			activity.setNavigationEnabled (false);

			activity.homeFragment.setLeftIconState ( 3 );
			activity.homeFragment.setRightIconState ( 4 );

			if ( activity.contentFragment!=null ){
				activity.setContentFragmentVisible ( false );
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
	public void bindViewHolder(RecyclerView.ViewHolder holder) {
		// Starts a drag on the given row; itemTouchHelper is only set in onCreateView's list
		// branch.
		itemTouchHelper.startDrag(holder);
	}
}
