/*
 * Shows the shops stored in RootActivityImpl.firstPrefHelper in a RecyclerView, below a navigation
 * bar with back and map buttons and with a floating refine-search button. onCreateView builds
 * everything once and caches the layout, returning the same views, detached from their old parent,
 * on later calls. Scrolling near the end asks the activity, through navigateTo, to load the next
 * page, and the list is refreshed 800 ms later. Lifecycle methods keep the activity's isOmiseOpen
 * and isOmiseMode flags and the home fragment's icons in step with this screen, and the navigating
 * flag blocks repeat taps until the next onResume.
 */
package app.rennenia;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.myshop.EndlessScrollListener;
import app.shopedit.AppleCarShopListAdapter;
import app.storage.BitmapLoader;

public class RenneNiaListShopFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback {

	RootActivityImpl activity = null;
	DisplayMetrics displayMetrics = null;
	FrameLayout rootLayout = null;
	Resources resources = null;
	/**
	 * Height in pixels of the nav bar background after scaling; used as the list's top margin so
	 * the list starts below the bar.
	 */
	int navBarHeight = 0; // オフセット量の対策

	private RecyclerView recyclerView;
	ImageView shopImage;

	private AppleCarShopListAdapter listAdapter; //ArrayをRecyclerViewに表示するためのアダプター

	private List shopList = null; //List型のお店情報（お店の名前など）を要素にもつ変数

	/**
	 * Guards the nav buttons against repeat taps; reset to false in onResume.
	 */
	public boolean navigating = false;

	PalletImageLoader shopAccessor;

	/**
	 * Scales a loaded image to fit a square whose side is 44% of activity.getScale(), keeping its
	 * aspect ratio. Example: getScale() 1000 gives a side of 440; an 800x400 image gets scale
	 * min(0.55, 1.1) = 0.55 and becomes 440x220. Null images are ignored.
	 */
	@Override
	public void onImageLoaded(Bitmap image, String url) {
		if(image == null) return;

		float newWidth = (int)(activity.getScale() * 0.44);
		float scale = Math.min((newWidth / image.getWidth()), (newWidth / image.getHeight()));
		float width = image.getWidth() * scale;
		float height = image.getHeight() * scale;

		Bitmap image_scaled = CommonMethod.scaleBitmap(image, width,height);
		shopImage.setImageBitmap(image_scaled);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "RenneNiaListShopFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		if (container == null) return null;

		if(rootLayout != null){
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if(parent != null){
				parent.removeView(rootLayout);
			}

			return rootLayout;
		}else{

			// Inflated against the container without attaching it, so the root element's layout
			// attributes are kept.
			rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
			rootLayout.setBackgroundColor(Color.WHITE);

			shopAccessor = new PalletImageLoader(getActivity());
			shopAccessor.setCallback(this);

			// One dip divided by activity.scaleFactor2. All margins on this screen are multiples
			// of this unit.
			float scaleFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
					displayMetrics) / activity.scaleFactor2;
			// Example: density 2 (1 dip = 2 px) and scaleFactor2 1 give a margin of 2, so the nav
			// buttons sit 14 px in, and the refine button sits 20 px from the right and 50 px from
			// the bottom; the cast truncates, so a unit of 1.5 becomes 1.
			int margin = (int) (1 * scaleFactor);

			FrameLayout nav_panel = rootLayout.findViewById(R.id.frame_navigation);

			Bitmap nav_background_image = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
			// The bar background is zoom-scaled only on API 24 and later; on older versions its
			// unscaled height becomes navBarHeight.
			if (Integer.valueOf(Build.VERSION.SDK_INT) >= 24) {
				if (activity.getZoomScale() != 1.0f) {
					float newWidth = nav_background_image.getWidth() * activity.getZoomScale();
					float newHeight = nav_background_image.getHeight() * activity.getZoomScale();
					nav_background_image = CommonMethod.scaleBitmap(nav_background_image, newWidth, newHeight);
				}
			}
			navBarHeight = nav_background_image.getHeight();
			Drawable nav_background = new BitmapDrawable(getResources(),nav_background_image);
			nav_panel.setBackground(nav_background);

			Bitmap nav_bitmap_left = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/nav_icon_back.png").getAbsolutePath());
			Bitmap scaledBitmapLeft = nav_bitmap_left;
			if (activity.getZoomScale() != 1.0f) {
				float newWidth = nav_bitmap_left.getWidth() * activity.getZoomScale();
				float newHeight = nav_bitmap_left.getHeight() * activity.getZoomScale();
				scaledBitmapLeft = CommonMethod.scaleBitmap(nav_bitmap_left, newWidth, newHeight);
			}

			ImageView nav_button_left = new ImageView(getActivity());
			nav_button_left.setImageBitmap(scaledBitmapLeft);
			FrameLayout.LayoutParams navLp_button_left = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			navLp_button_left.gravity = Gravity.CENTER_VERTICAL;
			navLp_button_left.leftMargin = margin * 7;
			nav_button_left.setLayoutParams(navLp_button_left);
			// The flag is set and cleared around the call, so it blocks only a tap that arrives
			// while navigateTo is still running.
			nav_button_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (navigating == false) {
						navigating=true;
						activity.navigateTo(tag, "back_apple_car_app", null);
						navigating=false;
					}
				}
			});
			nav_panel.addView(nav_button_left);

			TextView textView = new TextView(getActivity());
			FrameLayout.LayoutParams navLp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			navLp.gravity = Gravity.CENTER;
			textView.setLayoutParams(navLp);
			textView.setText("リストから探す");
			textView.setTypeface(null, Typeface.BOLD);
			textView.setTextSize(14.0f * activity.getZoomScale());
			textView.setTextColor(Color.rgb(255,255,255));
			nav_panel.addView(textView);

			Bitmap nav_bitmap_right = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/nav_icon_access.png").getAbsolutePath());
			Bitmap scaledBitmapRight = nav_bitmap_right;
			if (activity.getZoomScale() != 1.0f) {
				float newWidth = nav_bitmap_right.getWidth() * activity.getZoomScale();
				float newHeight = nav_bitmap_right.getHeight() * activity.getZoomScale();
				scaledBitmapRight = CommonMethod.scaleBitmap(nav_bitmap_right, newWidth, newHeight);
			}
			ImageView nav_button_right = new ImageView(getActivity());
			nav_button_right.setImageBitmap(scaledBitmapRight);
			FrameLayout.LayoutParams navLp_button_right = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			navLp_button_right.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			navLp_button_right.rightMargin = margin * 7;
			nav_button_right.setLayoutParams(navLp_button_right);
			nav_button_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the back button, this leaves navigating true, so further taps on
					// either nav button are ignored until onResume resets it; the loading dialog
					// is shown while the map screen opens.
					if (navigating == false) {
						navigating=true;
						callback.navigateTo(tag,"search_all_app_apple_car_map",null);
						activity.setLoadingDialog(true);
					}
				}
			});
			nav_panel.addView(nav_button_right);

			recyclerView = rootLayout.findViewById(R.id.recycler_view);

			LinearLayoutManager layoutManager = null;
			layoutManager = new LinearLayoutManager(getActivity());

			recyclerView.setLayoutManager(layoutManager);

			//全店舗リストのデータを取得しリストのデータのリストに格納する
			ArrayList listData = (ArrayList) RootActivityImpl.firstPrefHelper.getShops();
			shopList = listData;

			listAdapter = new AppleCarShopListAdapter(listData);
			recyclerView.setAdapter(listAdapter);

			// スクロールリスナーの登録 RecyclerViewの一番下まで行ったことを検知するために追加します。
			EndlessScrollListener listener = new EndlessScrollListener(layoutManager) {
				// 店舗が表示されるとScrollListenerのonLoadMoreが動く
				@Override
				public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
					// Pages up to getShopCount() are treated as already loaded and ignored; for
					// example, with a count of 3, page 3 returns here and page 4 is requested.
					if (page <= RootActivityImpl.firstPrefHelper.getShopCount()) {
						return;
					}
					//インジケータを表示
					activity.setLoadingDialog(true);
					// ページ番号をRootActivityに渡す
					Bundle bundle = new Bundle();
					// The activity receives the requested page number under the key "PAGE".
					bundle.putInt("PAGE", page);
					//イベントを発行
					activity.navigateTo(tag, "load_more_app_shop_apple_car", bundle);

					// 少し待ってから表示を更新する
					final Handler handler = new Handler(Looper.getMainLooper());
					// The refresh is not tied to the load finishing: after a fixed 800 ms on the
					// main thread, the adapter is notified and the loading dialog is hidden.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							//load more 機能 表示数を増やす
							listAdapter.notifyDataSetChanged();
							//インジケータを消す
							activity.setLoadingDialog(false);
						}
					}, 800);
				}

			};

			recyclerView.addOnScrollListener(listener);

			FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			listLayoutParams.topMargin = navBarHeight;
			recyclerView.setLayoutParams(listLayoutParams);


			// 絞り込み検索ボタン
			Bitmap refineBtn = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "omiseapp/float_btn_refinesearch.png").getAbsolutePath());
			Bitmap scaledbitmapRefineBtn = refineBtn;
			if (activity.getZoomScale() != 1.0f) {
				float newWidth = refineBtn.getWidth() * activity.getZoomScale();
				float newHeight = refineBtn.getHeight() * activity.getZoomScale();
				scaledbitmapRefineBtn = CommonMethod.scaleBitmap(refineBtn, newWidth, newHeight);
			}
			ImageView refinebuttton = rootLayout.findViewById(R.id.img_search);
			refinebuttton.setImageBitmap(scaledbitmapRefineBtn);
			FrameLayout.LayoutParams nvLp_6 = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			nvLp_6.gravity = (Gravity.BOTTOM | Gravity.RIGHT); // 右下
			nvLp_6.rightMargin = (10*margin); // 右からのマージン
			nvLp_6.bottomMargin = (25*margin); // 下からのマージン
			refinebuttton.setLayoutParams(nvLp_6); // 右下
			// Opens the advanced search screen; this button does not check or set navigating.
			refinebuttton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navigateTo(tag, "move_advanced_search_apple_car", null);
				}
			});

		}
		// Runs for both the cached and the freshly built layout, so any loading dialog opened to
		// reach this screen is closed.
		activity.setLoadingDialog(false);

		return rootLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Detaches the cached layout from its container so it can be reattached by the next
	 * onCreateView, leaves the container white, and clears isOmiseMode, which onResume sets again.
	 */
	@Override
	public void onDestroyView() {
		// レイアウトをFragmentが、持たないようにする
		activity.isOmiseMode = false;
		if(rootLayout != null) {
			final ViewGroup parentView  = (ViewGroup) rootLayout.getParent();
			if (parentView != null) {
				parentView.removeView(rootLayout);
				parentView.setBackgroundColor(Color.WHITE);	
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Clearing the cache makes a recreated view inflate and build a fresh layout; isOmiseOpen
		// is cleared here and set again in onResume.
		if(rootLayout != null){
			this.rootLayout = null;
		}
		activity.isOmiseOpen = false;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Everything below is skipped when activity is null.
		if(activity != null) {
			activity.clearPendingFlag();

			if(activity.homeFragment != null){
				activity.homeFragment.setLeftIconState(3);
				activity.homeFragment.setLeftClickListener(3);
				activity.homeFragment.setRightIconState(4);
				activity.homeFragment.setRightClickListener(4);
			}

			if(activity.contentFragment != null){
				activity.setContentFragmentVisible(false);
			}

			// The activity holds the advanced search fragment under a general type, so it is cast
			// here to clear its searching flag.
			if(activity.renneNiaAdvancedSearchFragment != null){
				((RenneNiaAdvancedSearchFragment) activity.renneNiaAdvancedSearchFragment).searching = false;
			}

			activity.setLoadingDialog(false);

			activity.isOmiseOpen = true;
			activity.isOmiseMode = true;

			// Re-enables both nav buttons after returning from the screen the map button opened.
			navigating = false;

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
