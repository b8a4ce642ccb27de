/*
 * Builds a shop list screen once and hands back that same view on later onCreateView calls until
 * onDestroy drops it. onCreate reads the search type and value. onCreateView draws a title bar
 * from image files, with back and close buttons and a logo that PalletImageLoader delivers later
 * to onImageLoaded. It also builds an optional category bar, a RecyclerView fed from
 * RootActivityImpl.animationHelper and a floating search button. Paging, back navigation and
 * search are all requested through activity.navigateTo or a SelectAppDialogFragment, and this
 * class loads no list data itself. onResume and onDestroy set and clear flags on the shared
 * RootActivityImpl.
 */
package app.alert;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.myshop.EndlessScrollListener;
import app.settings.AppCommonData;
import app.shopedit.WagamachiShopListAdapter;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Shop list for one search type, with endless paging, a shop logo in the header and a floating
 * search button. It takes the TYPE and TYPE_VALUE arguments.
 */
public class AppSearchOmiseListFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback {

	/*
	 * Private fields.
	 */
	private  RecyclerView recyclerView;
	/**
	 * Read from the arguments in onCreate and sent back unchanged with every load-more request;
	 * type also decides whether the category bar is built.
	 */
	String type, typeValue;

	PalletImageLoader bitmapLoader;
	/**
	 * Set once in onCreate. Click handlers and lifecycle methods read it without null checks.
	 */
	RootActivityImpl activity;
	Resources resources;
	DisplayMetrics displayMetrics;
	FrameLayout rootLayout;
	SelectAppDialogFragment searchDialog;
	private WagamachiShopListAdapter adapter;
	private final int defaultValueA = -1;
	private final int defaultValueB = -1;
	int headerHeight = 0;
	/**
	 * Created in onCreateView before the logo load starts, because onImageLoaded writes into it.
	 */
	ImageView logoView;

	private List items = null;

	@Override
	public void onImageLoaded(Bitmap bitmap, String url) {
		// A null bitmap leaves the logo area blank.
		if (bitmap != null) {
			// 拡張
			float size = (int) (activity.getScale() * 0.44);
			// size is truncated to a whole number first. Example: getScale 1000 gives size 440. An
			// 880 x 220 bitmap gets min(0.5, 2.0) = 0.5 and is drawn at 440 x 110, so it fits a
			// 440 square and keeps its ratio. A smaller bitmap is enlarged the same way.
			float scaleFactor = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
			Bitmap scaledBmp = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth()*scaleFactor), (bitmap.getHeight()*scaleFactor));
			logoView.setImageBitmap(scaledBmp);
		}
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
		tag = "AppSearchOmiseFragment";

		// The cast throws ClassCastException if the host is any other activity type.
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
		Bundle bundle = getArguments();
		// getArguments must not be null here, because both keys are read right away.
		type = bundle.getString("TYPE");
		typeValue = bundle.getString("TYPE_VALUE");

	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		// 前回と同じViewを返す用
		if (container == null) {
			// With no container there is nothing to attach to, so nothing is built and rootLayout
			// stays null.
			return null;
		}

		// Reuses the view made earlier and detaches it from its old parent first. Adding a view
		// that still has a parent would throw.
		if (rootLayout!=null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent!=null) {
				parent.removeView(rootLayout);
			}
			// Returns before the setNavigationEnabled call at the end of this method, so a reused
			// view does not disable navigation again.
			return rootLayout;
		}

		if (rootLayout == null) {

			// Inflated without a parent, so layout_ attributes on the XML root are dropped.
			rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop_wagamachi, null);
			rootLayout.setBackgroundColor(Color.WHITE);

			bitmapLoader = new PalletImageLoader(getActivity());
			bitmapLoader.setCallback(this);

			float unit =  TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics );
			// Example: on a density-2 screen unit is 2.0 px. With zoom 1.5 and scaleFactor2 1.0,
			// baseUnit is (int) 3.0 = 3, so the 7-unit side margins become 21 px. The cast
			// truncates any fraction.
			int baseUnit = (int) ((unit*activity.getZoomScale())/activity.scaleFactor2);
			final FrameLayout frameTitle = rootLayout.findViewById ( R.id.frame_navigation );

			final File ogImageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/nav_bar_bg.png");
			Bitmap logoBitmap = BitmapLoader.loadBitmap(ogImageFile.getAbsolutePath());
			// Rescaling is skipped only when the zoom is exactly 1.0. The back, close and search
			// icons below follow the same rule.
			if(activity.getZoomScale() != 1.0f) {
				logoBitmap = CommonMethod.scaleBitmap(logoBitmap, logoBitmap.getWidth()*activity.getZoomScale(), logoBitmap.getHeight()*activity.getZoomScale());
			}
			// The list's top margin starts from this height and grows if the category bar is
			// shown.
			headerHeight = logoBitmap.getHeight();

			frameTitle.setBackground(new BitmapDrawable(getResources(), logoBitmap));

			// アプリTOP:戻るボタン
			String topImagePath = activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppCommonData.getInstance().getContainerAppId();
			// The back and close icons come from the app's external files directory, under a
			// folder named from app_name and the container app id. The bar and search images come
			// from the AppSettings image directory.
			File actionImageFile = new File(topImagePath + "/template/ja/nav_icon_back.png");
			Bitmap actionBitmap = BitmapLoader.loadBitmap(actionImageFile.getAbsolutePath());
			if(activity.getZoomScale() != 1.0f) {
				actionBitmap = CommonMethod.scaleBitmap(actionBitmap, actionBitmap.getWidth()*activity.getZoomScale(), actionBitmap.getHeight()*activity.getZoomScale());
			}
			final ImageView imgBack = new ImageView(getActivity());
			imgBack.setImageBitmap(actionBitmap);
			FrameLayout.LayoutParams params_back = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params_back.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			params_back.leftMargin = (7*baseUnit);
			imgBack.setLayoutParams(params_back);
			imgBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The back and close buttons send the same back_wagamachi_app request, with no
					// arguments.
					activity.navigateTo (tag, "back_wagamachi_app", null);
				}
			});
			frameTitle.addView(imgBack);

			// ヘッダーロゴ
			logoView = new ImageView(getActivity());
			logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Example: getScale 1000 and scaleFactor2 1.0 give a 550 x 100 px box. CENTER_INSIDE
			// shrinks a larger logo to fit and never enlarges a smaller one.
			FrameLayout.LayoutParams params_logo = new FrameLayout.LayoutParams((int) ((0.55 * activity.getScale()) * activity.scaleFactor2), (int) ((0.1 * activity.getScale()) * activity.scaleFactor2));
			params_logo.gravity = Gravity.CENTER;
			logoView.setLayoutParams(params_logo);
			String shopId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
			// A missing or empty id counts as 0, which skips the logo load. A non-numeric id would
			// throw NumberFormatException.
			int shopIdInt = (shopId!=null && !shopId.equals(""))? Integer.valueOf(shopId):0;

			// Example: "12" starts the load, while "0", "-3", null or "" skip it and leave the
			// logo blank.
			if (shopIdInt > 0) {
				String imageKey = shopId;
				// When the flag string is not "1", the key gets an "id=" prefix. The shop id is
				// passed separately as the url that comes back to onImageLoaded.
				if (!getActivity().getString(R.string.use_image_v2023_api).equals("1")) {
					imageKey = "id=" + shopId;
				}
				bitmapLoader.loadImage(getActivity(), imageKey, shopId);
			}
			frameTitle.addView(logoView);

			// 戻るボタン
			File actionImage2File = new File(topImagePath + "/common/ja/omiseapp/nav_icon_close.png");
			Bitmap actionBitmap2 = BitmapLoader.loadBitmap(actionImage2File.getAbsolutePath());
			if(activity.getZoomScale() != 1.0f) {
				actionBitmap2 = CommonMethod.scaleBitmap(actionBitmap2, actionBitmap2.getWidth()*activity.getZoomScale(), actionBitmap2.getHeight()*activity.getZoomScale());
			}
			final ImageView imgClose = new ImageView(getActivity());
			imgClose.setImageBitmap(actionBitmap2);
			FrameLayout.LayoutParams params_close = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params_close.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			params_close.rightMargin = (7*baseUnit);
			imgClose.setLayoutParams(params_close);
			imgClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navigateTo (tag, "back_wagamachi_app", null);
				}
			});
			frameTitle.addView(imgClose);

			// カテゴリー別
			if(type.equals("industry_category")){
				// Only the industry_category type gets the grey bar that shows typeValue. For
				// other types frame_category is left untouched.
				final FrameLayout frameCategory = rootLayout.findViewById ( R.id.frame_category );
				frameCategory.setBackgroundColor(Color.rgb(0xf1, 0xf1, 0xf1));
				Bitmap bg = BitmapLoader.loadBitmap (ogImageFile.getAbsolutePath());
				if(activity.getZoomScale() != 1.0f) {
					bg = CommonMethod.scaleBitmap(bg, bg.getWidth() * activity.getZoomScale(), bg.getHeight() * activity.getZoomScale());
				}

				// The category bar is 34 units tall and sits just under the title bar. The same 34
				// units are added to headerHeight, so the list starts below it.
				FrameLayout.LayoutParams params_category = new FrameLayout.LayoutParams ( FrameLayout.LayoutParams.MATCH_PARENT, ( int ) (baseUnit*34) );
				// bg is decoded and scaled from the same file as the title bar background, so this
				// margin equals the title bar height.
				params_category.topMargin = bg.getHeight();
				frameCategory.setLayoutParams(params_category);

				// カテゴリーの表示
				TextView txtCategory = new TextView(getActivity());
				txtCategory.setText(typeValue);
				// setTextSize takes sp, so at zoom 1.5 the text is 18 sp.
				txtCategory.setTextSize(12 * activity.getZoomScale());
				txtCategory.setTextColor(Color.rgb(0x22, 0x22, 0x22));
				FrameLayout.LayoutParams paramsCategory = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				paramsCategory.gravity = Gravity.CENTER_VERTICAL;
				paramsCategory.leftMargin = (10*baseUnit);
				txtCategory.setLayoutParams(paramsCategory);
				frameCategory.addView(txtCategory);

				// Example: a 100 px title bar and baseUnit 3 give a list top margin of 100 + 102 =
				// 202 px.
				headerHeight += (int)(baseUnit*34);
			}

			/*
			 * リストビューのオブジェクトを取得します。
			 */
			recyclerView = rootLayout.findViewById(R.id.recycler_view);
			/*
			 * RecyclerViewのレイアウトマネージャーを作成します。
			 */
			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(layoutManager);
			
			/*
			 * アダプタを生成します。
			 */
			items = RootActivityImpl.animationHelper.getShopItems();
			// The list comes from the static animationHelper reached through RootActivityImpl. The
			// load-more step below only notifies the adapter and never hands it a new list.
			adapter = new WagamachiShopListAdapter(items);
			recyclerView.setAdapter(adapter);

			/*
			 * スクロール末尾で次のページを読み込みます。
			 */
			EndlessScrollListener listener = new EndlessScrollListener(layoutManager) {
				@Override
				public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
					// Both page numbers are read from animationHelper on every trigger, so they
					// reflect whatever earlier loads recorded there.
					int currentPage = RootActivityImpl.animationHelper.getCurrentPage();
					int totalPage = RootActivityImpl.animationHelper.getTotalPages();

					// Shown on every trigger, including on the last page, and hidden only by the
					// delayed runnable below.
					activity.setLoadingDialog ( true );
					// A next-page load is requested only when currentPage > totalPage. Either way,
					// the list is refreshed after a fixed 800 ms delay and the loading dialog is
					// hidden.
					if(currentPage < totalPage) {
						// Runs only while currentPage is below totalPage, for example page 2 of 5;
						// on the last page no request is sent. The bundle repeats this screen's
						// TYPE and TYPE_VALUE and adds Page as a decimal string.
						Bundle bundle = new Bundle();
						bundle.putString("TYPE", type);
						bundle.putString("TYPE_VALUE", typeValue);
						bundle.putString("Page", String.valueOf(currentPage));
						activity.navigateTo ( tag, "load_more_app_shop", bundle );
					}

					// Posted to the main looper so the adapter and the dialog are touched on the
					// UI thread. The 800 ms wait is fixed and is not tied to the request above
					// finishing.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable(){
						public void run(){
							adapter.notifyDataSetChanged();
							activity.setLoadingDialog ( false );
						}
					}, 800);
				}
			};
			recyclerView.addOnScrollListener(listener);
			FrameLayout.LayoutParams paramList = new FrameLayout.LayoutParams ( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
			// The list sits under the header by margin alone, so headerHeight must be complete at
			// this point.
			paramList.topMargin = headerHeight;
			recyclerView.setLayoutParams(paramList);


			// 検索ボタン（上書き）
			final File imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/float_btn_search.png");
			Bitmap searchBitmap = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
			if(activity.getZoomScale() != 1.0f) {
				searchBitmap = CommonMethod.scaleBitmap(searchBitmap, searchBitmap.getWidth()*activity.getZoomScale(), searchBitmap.getHeight()*activity.getZoomScale());
			}
			ImageView imgLeft = rootLayout.findViewById(R.id.img_search);
			imgLeft.setImageBitmap(searchBitmap);
			FrameLayout.LayoutParams paramLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramLeft.gravity = Gravity.BOTTOM|Gravity.RIGHT;
			paramLeft.rightMargin = 10*baseUnit;
			// Example: baseUnit 3 floats the button 30 px from the right edge and 75 px from the
			// bottom, above the list.
			paramLeft.bottomMargin = 25*baseUnit;
			imgLeft.setLayoutParams(paramLeft);
			imgLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The loading dialog is shown before the search dialog opens. This class does
					// not hide it again.
					activity.setLoadingDialog ( true );

					Bundle bundle = new Bundle();
					bundle.putString("TYPE_SEARCH", "searchList");
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					// Each tap builds a new dialog and overwrites searchDialog. Its only argument
					// is TYPE_SEARCH set to searchList.
					searchDialog = SelectAppDialogFragment.newInstance();
					searchDialog.setArguments(bundle);
					searchDialog.show(ft, "Tag");
				}
			});
		}

		// This runs on every return, including when the view is reused.
		activity.setNavigationEnabled (false );

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		if (rootLayout!=null) {
			// Dropping the view makes any later onCreateView build the screen anew instead of
			// reusing it.
			rootLayout = null;
		}
		// isOmiseOpen is set true in onResume and cleared only here in onDestroy.
		activity.isOmiseOpen = false;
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

		if ( activity!=null ){
			// Each time this screen resumes, the activity's pending-navigation flag, pending flag
			// and callCount are reset.
			activity.hasPendingNav = false;
			activity.clearPendingFlag();
			activity.callCount = 0;

			if ( activity.homeFragment!=null ){
				activity.homeFragment.setLeftIconState ( 3 );
				activity.homeFragment.setRightIconState ( 4 );
			}

			if ( activity.contentFragment!=null ){
				activity.setContentFragmentVisible ( false );
			}
		}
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
