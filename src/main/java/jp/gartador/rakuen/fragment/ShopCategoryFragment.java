/*
 * Shows the shops of one category as a scrolling list of rows, each with a single-favorite star
 * toggle. onCreate shows the loading dialog, and onCreateView inflates the layout once and starts
 * this fragment on a worker thread. That thread waits 400 ms, then posts loadShops to the main
 * thread and hides the dialog. loadShops filters the shared shop list in
 * RootActivityImpl.categoryData by the category id from the arguments and adds one ShopItemRow per
 * match to a TableLayout. Each row positions its views in a FrameLayout using top margins derived
 * from the placeholder image height, and loads its photo through PalletImageLoader, rescaling it
 * on another thread. The favorite lives in AppSettings as one "shopId,shopName" string, which
 * onResume copies into favoriteIds; buildRow calls favoriteIds.equals, so that copy must exist
 * before rows are built.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.settings.ShopItem2;

import java.io.File;
import java.util.ArrayList;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Runs itself as the Runnable that delays list building, and owns the rows' shared state: the root
 * activity, the inflated view and the cached favorite string.
 */
public class ShopCategoryFragment extends AbstractCommonFragment  implements Runnable {
		RootActivityImpl rootActivity;
		View rootView;
		/**
		 * Empty string means no favorite is stored; otherwise it holds "shopId,shopName". The
		 * off-star click handler re-reads it from AppSettings before deciding.
		 */
		String favoriteIds;
		private final int invalidCategoryId = -1;
		private final int invalidIndex = -1;
	    /**
	     * Set from the CATEGORY_ID argument in loadShops and compared with each ShopItem2's
	     * category id to choose which shops get a row.
	     */
	    int categoryId;
	    String categoryShop;
		Resources resources;
		/**
		 * A new table is created on every loadShops call and appended to the shop frame.
		 */
		TableLayout itemTable;
		

		public ShopCategoryFragment(){
			// Required empty public constructor
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			tag = "ShopFragment";

			getArguments();
			rootActivity = (RootActivityImpl) getActivity();
			// These flags on the shared activity are reset before any list exists.
			rootActivity.isReadyFlag = false;
			rootActivity.barcodeMode = true;
			rootActivity.clearPendingFlag();
			resources  = this.getActivity().getResources();	
			// The dialog stays up until the task posted from run hides it.
			rootActivity.setLoadingDialog(true);
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

			// Views are built on a fresh creation, and after a state restore that has no view yet.
			if(null == savedInstanceState || null == rootView) {
				rootView = inflater.inflate(R.layout.fragment_shop_member, container, false);
				rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
				// The list is not built here; the worker thread runs this fragment's run, which
				// posts loadShops back to the main thread after its delay.
				new Thread(this).start();
			}

			return rootView;
		}

		@Override
		public void onDestroy(){
			// Clearing rootView makes the task posted from run skip loadShops if it fires after
			// destruction.
			if( rootView!=null ){
				rootView = null;
			}
			System.gc();

			super.onDestroy();
		}

		@Override
		public void onPause(){
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			// Without an attached activity there is no navigation or analytics to update.
			if(rootActivity == null){
				return;
			}

			rootActivity.clearPendingFlag();

			 AppSettings local = AppSettings.getInstance(this.getContext());
			 // Refreshed on every resume so that rows built afterwards show the currently stored
			 // favorite.
			 favoriteIds = local.getFavoriteShop();

			NavigationFragment homeFragment = rootActivity.homeFragment;
			if(homeFragment != null ){
				// A non-negative leftNavigation sets the icon and click action of side slot 0; a
				// negative one falls back to setLeftIconState(1) and setLeftClickListener(7).
				int e = leftNavigation;
				if(e>=0){
					homeFragment.setSideIcon(e,0);
					homeFragment.setSideClickAction(e,0);
				}
				else{
					homeFragment.setLeftIconState(1);
					homeFragment.setLeftClickListener(7);
				}
				// The right slot (1) is set only when rightNavigation is non-negative; there is no
				// fallback.
				int f_ = rightNavigation;
				if(f_>=0){
					homeFragment.setSideIcon(f_,1);
					homeFragment.setSideClickAction(f_,1);
				}
			}
			AnalyticsLogger.logScreenView(rootActivity.getAnalytics(), getString(R.string.ga_menu),getClass().getName());
		}

		@Override
		public void onStart() {
			super.onStart();
		}
		

		@Override
		public void run() {
			try {
				// short delay before building the list on the main thread
				Thread.sleep(400);

				// View work must happen on the main looper, so the delay runs here and the build
				// is posted.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (rootView != null) {
							ShopCategoryFragment.this.loadShops();
						}
						// Runs even when rootView was cleared, so the dialog from onCreate is
						// still hidden.
						rootActivity.setLoadingDialog(false);
					}
				});

			}
			catch (Exception e){
				// nop
			}
		}

	private void loadShops(){
		// scale combines the activity's bias and zoom; with bias 1.5 and zoom 1 the title is
		// (int)(100*1.5)=150 px high with a top margin of (int)7.5=7 px.
		float bias = rootActivity.getScaleBias();
		float scale = bias * rootActivity.getZoomScale();
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout contentsLine = (FrameLayout) scrollView.findViewById(R.id.shop_frame);
		// Requires CATEGORY_ID and CATEGORY_SHOP; Bundle.getInt returns 0 when the key is absent.
		Bundle args = getArguments();
		categoryId = args.getInt("CATEGORY_ID");
		categoryShop = args.getString("CATEGORY_SHOP");
		TextView cate = (TextView)rootView.findViewById(R.id.titlecate);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(100*scale));
		params.topMargin = (int)(5*scale);
		cate.setLayoutParams(params);
		cate.setText(categoryShop);
		cate.setBackgroundColor(Color.WHITE);
		cate.setGravity(Gravity.CENTER_VERTICAL);
		cate.setPadding((int)(10*scale), (int)(10*scale), (int)(15*scale), (int)(15*scale));
		cate.setSingleLine();
		cate.setTextColor(Color.rgb( 64, 64, 64));
		// Text size follows zoom only, not the bias.
		cate.setTextSize(20.f*rootActivity.getZoomScale());
		// The loop passes i, the position in the full shared list, to buildRow, so each row reads
		// its shop by that index and not by its place among the filtered rows.
		ArrayList list = RootActivityImpl.categoryData.getShopList();
		itemTable = new TableLayout(getActivity());
		for (int i = 0; i < list.size(); i++) {
			if(((ShopItem2)list.get(i)).getCategoryId() == categoryId){
				// Each row gets its own image loader with the row as callback, so every loaded
				// image returns to the row that asked for it.
				ShopItemRow in = new ShopItemRow(getActivity());
				itemTable.addView(in.buildRow(i), createItemLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		FrameLayout.LayoutParams params1_4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params1_4.gravity = Gravity.TOP;
		// Keeps the last row clear of whatever the layout places over the bottom 108*scale pixels.
		params1_4.bottomMargin = (int)(108 * scale);
		itemTable.setLayoutParams(params1_4);

		contentsLine.addView(itemTable);

	}
	/**
	 * Both arguments are ignored; the params are always MATCH_PARENT by MATCH_PARENT.
	 */
	private TableLayout.LayoutParams createItemLayoutParams(int width, int height) {
		return new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	/**
	 * A table row that builds its own content and is both the image-load callback and the Runnable
	 * that scales the loaded image; bitmap carries the image from onImageLoaded into run and into
	 * the posted main-thread task.
	 */
	private class ShopItemRow extends TableRow implements PalletImageLoader.ImageCallback, Runnable{
			ImageView imageView;
		PalletImageLoader imageLoader;
		Bitmap bitmap;

			public ShopItemRow(Context context){
				super(context);
				imageLoader = new PalletImageLoader(getActivity());
				imageLoader.setCallback(this);
			}

		/**
		 * Adds a FrameLayout to this row and returns the row. index is the shop's position in
		 * RootActivityImpl.categoryData's list.
		 */
		private TableRow buildRow(final int index ) {
			float bias = rootActivity.getScaleBias();
			float scale = bias * rootActivity.getZoomScale();
			TableRow row = this;
			// 10 dp in pixels; at density 2 this is 20, giving the image a right margin of 10 and
			// a bottom margin of 20.
			int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					getActivity().getResources().getDisplayMetrics());

			imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// getScale() is the name width and the base for the text columns, which take 0.7 or
			// 0.6 of it.
			float shopSizeLim = rootActivity.getScale();
			FrameLayout frameLayout = new FrameLayout(getActivity());

			//Line top
			File fileLine =  new File((AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()
					+ "common/common_line.png"));

			Bitmap bmLine = BitmapLoader.loadBitmap(fileLine.getAbsolutePath());
			Bitmap scaleLineImg = null;
			// At zoom 1 the line image is used unchanged; otherwise it is stretched to getScale()
			// wide and its height multiplied by zoom.
			if (rootActivity.getZoomScale() != 1f) {
				scaleLineImg = CommonMethod.scaleBitmap(bmLine, rootActivity.getScale(), bmLine.getHeight() * rootActivity.getZoomScale());
			} else {
				scaleLineImg = bmLine;
			}
			ImageView imageLine = new ImageView(getActivity());
			imageLine.setImageBitmap(scaleLineImg);
			imageLine.setScaleType(ImageView.ScaleType.FIT_XY);
			// FIT_XY stretches the line into a strip 3*scale pixels high.
			FrameLayout.LayoutParams params_1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scale));
			params_1.gravity = Gravity.TOP | Gravity.LEFT;
			imageLine.setLayoutParams(params_1);
			frameLayout.addView(imageLine);


			//Text Name
			TextView name = new TextView(getActivity());
			FrameLayout.LayoutParams params1_1 = new FrameLayout.LayoutParams((int)rootActivity.getScale(), LayoutParams.WRAP_CONTENT);
			params1_1.gravity = Gravity.LEFT;
			params1_1.topMargin = (int)(15 * scale);
			name.setEllipsize(TextUtils.TruncateAt.END);
			name.setLayoutParams(params1_1);
			name.setSingleLine();
			name.setPadding((int)(15 * scale), (int)(2 * scale), (int)(15 * scale), (int)(2 * scale));
			name.setTypeface(null, Typeface.BOLD);
			name.setTextColor(Color.parseColor("#646464"));
			// Divided by scaleFactor2, like most row texts except the address.
			name.setTextSize(14.0f * rootActivity.getZoomScale() / rootActivity.scaleFactor2);
			name.setText(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getName());
			frameLayout.addView(name);

			// Image
			Bitmap bitmapLoad1 = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "multi/" + "no_img.png")).getAbsolutePath());

			if (rootActivity.getZoomScale() != 1f) {
				bitmapLoad1 = CommonMethod.scaleBitmap(bitmapLoad1, bitmapLoad1.getWidth() * rootActivity.getZoomScale(), bitmapLoad1.getHeight() * rootActivity.getZoomScale());
			}
			int bheight = bitmapLoad1.getHeight();
			int bwidth = bitmapLoad1.getWidth();

            String imageId = ((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getImageId();
            // A null or empty id becomes 0 and shows the placeholder; Integer.valueOf throws
            // NumberFormatException for a non-numeric id.
            int imageIdCode = imageId != null && !imageId.equals("") ? Integer.valueOf(imageId) : 0;
            String url = "";
			if(imageIdCode>0) {
            	// The use_image_v2023_api string resource picks the request form: "1" sends the
            	// bare id, anything else sends "id=" plus the id.
            	if (rootActivity.getString(R.string.use_image_v2023_api).equals("1")) {
					url = imageId;
				} else {
					url = "id=" + imageId;
				}

				// In this branch the placeholder is never set; the view stays blank until run
				// posts the loaded image.
				imageLoader.loadImage(getActivity(),url,imageId);
			}
			else {
				imageView.setImageBitmap(bitmapLoad1);
			}

			ViewGroup.MarginLayoutParams lp =
					new FrameLayout.LayoutParams(bwidth, bheight);// width,height

			// The image starts 70*scale pixels from the row top, below the name.
			lp.setMargins((int)(10 * scale), (int)(70 * scale), pad/2, pad);
			imageView.setLayoutParams(lp);
			frameLayout.addView(imageView);


			//Favorite
			final ImageView off = new ImageView(getActivity());
			Bitmap loadOff = BitmapLoader.loadBitmap(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "multi/multi_list_star_add_off.png");

			if (rootActivity.getZoomScale() != 1f) {
				loadOff = CommonMethod.scaleBitmap(loadOff, loadOff.getWidth() * rootActivity.getZoomScale(), loadOff.getHeight() * rootActivity.getZoomScale());
			}
			FrameLayout.LayoutParams params1_2 = new FrameLayout.LayoutParams(loadOff.getWidth(), loadOff.getHeight());
			params1_2.leftMargin = (int)(10 * scale);
			// Placed 90*scale below the row top plus the image height, so the star sits under the
			// picture.
			params1_2.topMargin = (int)(90 * scale + bheight);
			params1_2.gravity = Gravity.LEFT;
			off.setLayoutParams(params1_2);
			off.setImageBitmap(loadOff);
			frameLayout.addView(off);

			// The on star occupies the same spot as the off star; swapping their visibility
			// toggles the favorite display.
			final ImageView on = new ImageView(getActivity());
			Bitmap favoriteLoad = BitmapLoader.loadBitmap(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "multi/multi_list_star_add_on.png");
			if (rootActivity.getZoomScale() != 1f) {
				favoriteLoad = CommonMethod.scaleBitmap(favoriteLoad, favoriteLoad.getWidth() * rootActivity.getZoomScale(), favoriteLoad.getHeight() * rootActivity.getZoomScale());
			}

			FrameLayout.LayoutParams params1_3 = new FrameLayout.LayoutParams(favoriteLoad.getWidth(), favoriteLoad.getHeight());
			params1_3.gravity = Gravity.LEFT;
			params1_3.leftMargin = (int)(10 * scale);
			params1_3.topMargin = (int)(90 * scale + bheight);
			on.setLayoutParams(params1_3);
			on.setImageBitmap(favoriteLoad);
			frameLayout.addView(on);

			// Off is the default shown when no favorite is stored.
			on.setVisibility(View.GONE);
			off.setVisibility(View.VISIBLE);

			// the favorite is stored as "shopId,shopName"
			if (!(favoriteIds.equals("") == true)) {
				// Only the id before the first comma is compared; "12,Cafe" yields 12 and marks
				// the row whose shop id is 12. A non-numeric stored id makes Integer.valueOf
				// throw.
				String[] separated = favoriteIds.split(",");
				int itemId = Integer.valueOf(separated[0]);
				if (itemId == ((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getShopId()) {
					on.setVisibility(View.VISIBLE);
					off.setVisibility(View.GONE);
				} else {
					on.setVisibility(View.GONE);
					off.setVisibility(View.VISIBLE);
				}
			}
			LinearLayout col = new LinearLayout(getActivity());
			FrameLayout.LayoutParams params1_5 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params1_5.topMargin = (int)(61 * scale);
			// The text column starts 30*scale to the right of the image's width.
			params1_5.leftMargin = (int)(30 * scale + bwidth);
			col.setLayoutParams(params1_5);
			col.setOrientation(LinearLayout.VERTICAL);

			TextView location = new TextView(getActivity());
			location.setLayoutParams(new FrameLayout.LayoutParams((int)(0.7*shopSizeLim), LayoutParams.WRAP_CONTENT));
			location.setEllipsize(TextUtils.TruncateAt.END);
			location.setMaxLines(2);
			location.setPadding(0, 0, (int)(15 * scale), (int)(15 * scale));
			location.setTextColor(Color.parseColor("#9b9b9b"));
			location.setTextSize(12.0f * rootActivity.getZoomScale() / rootActivity.scaleFactor2);
			location.setText(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getDescription());
			col.addView(location);

			LinearLayout locationIcon = new LinearLayout(getActivity());
			locationIcon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			locationIcon.setOrientation(LinearLayout.HORIZONTAL);
			ImageView icon = new ImageView(getActivity());
			Bitmap iconLoad = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "multi/" + "multi_list_address.png").getAbsolutePath());

			if (rootActivity.getZoomScale() != 1f) {
				iconLoad = CommonMethod.scaleBitmap(iconLoad, iconLoad.getWidth() * rootActivity.getZoomScale(), iconLoad.getHeight() * rootActivity.getZoomScale());
			}
			icon.setLayoutParams(new FrameLayout.LayoutParams(iconLoad.getWidth(), iconLoad.getHeight()));
			icon.setImageBitmap(iconLoad);

			locationIcon.addView(icon);
			TextView locationText = new TextView(getActivity());
			locationText.setLayoutParams(new FrameLayout.LayoutParams((int)(0.6*shopSizeLim), LayoutParams.WRAP_CONTENT));
			locationText.setEllipsize(TextUtils.TruncateAt.END);
			locationText.setMaxLines(2);
			locationText.setPadding((int)(15 * scale), 0, (int)(15 * scale), (int)(5 * scale));
			locationText.setTextColor(Color.parseColor("#9b9b9b"));
			// Unlike the other texts, the address size is not divided by scaleFactor2.
			locationText.setTextSize(11.0f * rootActivity.getZoomScale());
			locationText.setLineSpacing(0.1f, 1.2f);
			locationText.setText(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getAddress());
			locationIcon.addView(locationText);
			col.addView(locationIcon);

			LinearLayout telIcon = new LinearLayout(getActivity());
			telIcon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			telIcon.setOrientation(LinearLayout.HORIZONTAL);
			ImageView icon_tel = new ImageView(getActivity());
			Bitmap iconTelLoad = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "multi/" + "multi_list_tel.png").getAbsolutePath());

			if (rootActivity.getZoomScale() != 1f) {
				iconTelLoad = CommonMethod.scaleBitmap(iconTelLoad, iconTelLoad.getWidth() * (rootActivity.getZoomScale() * 1), iconTelLoad.getHeight() * (rootActivity.getZoomScale() * 1));
			}
			icon_tel.setLayoutParams(new FrameLayout.LayoutParams(iconTelLoad.getWidth(), iconTelLoad.getHeight()));
			icon_tel.setImageBitmap(iconTelLoad);
			telIcon.addView(icon_tel);
			TextView locationTel = new TextView(getActivity());
			locationTel.setLayoutParams(new FrameLayout.LayoutParams((int)(0.6*shopSizeLim), LayoutParams.WRAP_CONTENT));
			locationTel.setEllipsize(TextUtils.TruncateAt.END);
			locationTel.setSingleLine();
			locationTel.setPadding((int)(15 * scale), 0, (int)(15 * scale), (int)(10 * scale));
			locationTel.setTextColor(Color.parseColor("#9b9b9b"));
			locationTel.setTextSize(11.0f * rootActivity.getZoomScale() / rootActivity.scaleFactor2);
			locationTel.setText(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getPhone());
			telIcon.addView(locationTel);
			col.addView(telIcon);

			LinearLayout holidayIcon = new LinearLayout(getActivity());
			holidayIcon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			holidayIcon.setOrientation(LinearLayout.HORIZONTAL);
			ImageView icon_holiday = new ImageView(getActivity());
			Bitmap iconHolidayLoad = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "multi/" + "multi_list_holiday.png").getAbsolutePath());

			if (rootActivity.getZoomScale() != 1f) {
				iconHolidayLoad = CommonMethod.scaleBitmap(iconHolidayLoad, iconHolidayLoad.getWidth() * rootActivity.getZoomScale(), iconHolidayLoad.getHeight() * rootActivity.getZoomScale());
			}
			icon_holiday.setLayoutParams(new FrameLayout.LayoutParams(iconHolidayLoad.getWidth(), iconHolidayLoad.getHeight()));
			icon_holiday.setImageBitmap(iconHolidayLoad);
			holidayIcon.addView(icon_holiday);
			TextView locationHoliday = new TextView(getActivity());
			locationHoliday.setLayoutParams(new FrameLayout.LayoutParams((int)(0.6*shopSizeLim), LayoutParams.WRAP_CONTENT));
			locationHoliday.setEllipsize(TextUtils.TruncateAt.END);
			locationHoliday.setSingleLine();
			locationHoliday.setPadding((int)(15 * scale), 0, (int)(15 * scale), (int)(10 * scale));
			locationHoliday.setTextColor(Color.parseColor("#9b9b9b"));
			locationHoliday.setTextSize(11.0f * rootActivity.getZoomScale() / rootActivity.scaleFactor2);
			locationHoliday.setText(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getHoliday());
			holidayIcon.addView(locationHoliday);
			col.addView(holidayIcon);

			frameLayout.addView(col);

			//Line bottom
			File fileLineBot =  new File((AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory()
					+ "common/common_line.png"));

			Bitmap bmLineBot = BitmapLoader.loadBitmap(fileLineBot.getAbsolutePath());
			Bitmap scaleLinBotImg = null;
			if (rootActivity.getZoomScale() != 1f) {
				scaleLinBotImg = CommonMethod.scaleBitmap(bmLineBot, rootActivity.getScale(), bmLineBot.getHeight() * rootActivity.getZoomScale());
			} else {
				scaleLinBotImg = bmLineBot;
			}
			ImageView imageLineBot = new ImageView(getActivity());
			imageLineBot.setImageBitmap(scaleLinBotImg);
			imageLineBot.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams params_2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scale));
			params_2.gravity = Gravity.TOP | Gravity.LEFT;
			// Placed 170*scale plus the image height below the row top, ending the row's content.
			params_2.topMargin = (int)(170 * scale + bheight);
			imageLineBot.setLayoutParams(params_2);
			frameLayout.addView(imageLineBot);

          	//Space
			View space = new View(getActivity());
			FrameLayout.LayoutParams paramsSpace = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(10 * scale));
			// The spacer starts right after the 3*scale-high bottom line and fills 10*scale pixels
			// with the page background, visually separating rows.
			paramsSpace.topMargin = (int)(173 * scale + bheight);
			space.setLayoutParams(paramsSpace);
			space.setBackgroundColor(Color.parseColor("#f3f0ea"));
			frameLayout.addView(space);

			addView(frameLayout);

			off.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Re-read because another row may have stored a favorite since this row was
					// built.
					favoriteIds = AppSettings.getInstance(getContext()).getFavoriteShop();
					// Only one favorite is allowed: with none stored, this shop is saved as
					// "id,name"; with any stored, the max-favorite error is shown and nothing
					// changes.
					if(favoriteIds.equals("") == true){
						int itemId = ((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getShopId();
						String name = ((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getName();
						String value = "";
						value += itemId;
						value += ",";
						value += name;
						AppSettings N = AppSettings.getInstance(getContext());
						N.setFavoriteShop( value);

						off.setVisibility(View.GONE);
						on.setVisibility(View.VISIBLE);

					} else {
						String error_message = resources.getString(R.string.set_max_text_shop_favorite);
						showErrorDialog(error_message);
					}
				}
			});
			on.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clears the stored favorite outright to an empty string rather than removing
					// this shop from a list.
					on.setVisibility(View.GONE);
					off.setVisibility(View.VISIBLE);
					AppSettings N = AppSettings.getInstance(getContext());
					String value = "";
					N.setFavoriteShop( value);
				}
			});

			this.setBackgroundColor(Color.WHITE);
			return row;
		}

			@Override
			public void onImageLoaded(Bitmap bitmap, String url) {

				// "maintenance" is a sentinel from the loader that sends the user to the
				// maintenance screen instead of showing an image.
				if(url.equals("maintenance")){
					callback.navigateTo(tag, "maintenance", null);
					return;
				}

				// A failed load leaves the view as it is.
				if(bitmap == null){
					return;
				}
				this.bitmap = bitmap;
				// Scaling runs off the main thread, in this row's own run.
				new Thread(this).start();
			}
			@Override
			public void run() {

				try{
					float shopSizeLim = rootActivity.getScale();
					// The image must fit a lim-by-lim box; with getScale() 1000, lim is 281, and a
					// 562x400 bitmap gets min(0.5, 0.7025)=0.5, becoming 281x200.
					int lim = (int)(0.281*shopSizeLim);

					float scaleX = lim / (float)bitmap.getWidth();
					float scale = Math.min(scaleX, lim / (float)bitmap.getHeight());
					// A zero factor, for example when lim rounds to 0, skips scaling.
					if(scale != 0) {
						bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
					}

					// Setting the bitmap is a view operation, so it is posted back to the main
					// looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});

				} catch(Exception e) {
				// nop
				}
			}
		}
		/**
		 * Shows the given message under the generic error title with a close button, through the
		 * root activity's alert dialog.
		 */
		public void showErrorDialog(String error_message) {
			String ok = getResources().getString(R.string.dialog_error_title);
			String message = error_message;
			String positive = getResources().getString(R.string.dialog_button_close);
			rootActivity.showAlertDialog(ok, message, positive);
		}
}
