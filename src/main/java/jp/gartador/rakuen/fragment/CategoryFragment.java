/*
 * Builds a scrolling screen that lists shop categories, each row showing the category name with
 * the number of shops in it, optionally topped by a favorite-shop row. onCreate reads the
 * arguments and sets flags on the host activity, and onCreateView inflates the layout once and
 * starts a thread on this fragment's run(). run() waits and then posts buildLayout to the main
 * thread, where buildLayout fills the table from activity.categoryData and hides the loading
 * dialog. Row taps put the category id and name in a Bundle for callback.navigateTo, and onResume
 * sets the header icons and footer from memberToShop and activity.memberChoseShop.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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

import app.settings.AnnouncementStore;
import app.settings.ShopItem2;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;

public class CategoryFragment extends AbstractCommonFragment implements Runnable {
	/**
	 * Copies memberToShop onto the activity's isReadyFlag; onResume calls it so the flag matches
	 * this screen each time it returns to the foreground.
	 */
	public void applyMemberFlag() {
		if(memberToShop) {
			activity.isReadyFlag = true;
		}else {
			activity.isReadyFlag = false;
		}
	}

	/**
	 * A table row that fills itself: buildRow adds its content to this same instance and returns
	 * it, so each instance gets one buildRow call.
	 */
	private class CategoryRow extends TableRow{

		public CategoryRow(Context context) {
			super(context);
		}

		private TableRow buildRow(final int index) {

			// Every pixel constant below is in layout units multiplied by density times zoom; with
			// density 2.0 and zoom 1.5, nowScale is 3.0 and dividerMargin is 240 px.
			float nowScale = activity.getDensity() * activity.getZoomScale();
			int dividerMargin = (int)(80.0f * nowScale);
			TableRow row;


			FrameLayout frame = new FrameLayout(getActivity());
			TextView categoryText = new TextView(getActivity());
			ImageView arrowView = new ImageView(getActivity());

			//右矢印
			Bitmap iconOrigin = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/multi/multi_search_arrow.png").getAbsolutePath());
			Bitmap arrowBitmap;
			// At zoom 1.0 the loaded bitmap is used as is, skipping a scaled copy.
			if( activity.getZoomScale() != 1.0f ){
				arrowBitmap = CommonMethod.scaleBitmap(iconOrigin, iconOrigin.getWidth()*activity.getZoomScale(), iconOrigin.getHeight()*activity.getZoomScale());
			}else{
				arrowBitmap = iconOrigin;
			}
			FrameLayout.LayoutParams arrowPrm = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowPrm.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			// The arrow sits at a fixed left offset of 678 units, not right-aligned as in the
			// favorite row.
			arrowPrm.leftMargin = (int)(678.0f * nowScale);
			arrowView.setLayoutParams(arrowPrm);
			arrowView.setImageBitmap(arrowBitmap);
			frame.addView(arrowView);
			//カテゴリ名
			FrameLayout.LayoutParams TextPrm = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			TextPrm.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			TextPrm.leftMargin = (int)(18.0f * nowScale);
			categoryText.setLayoutParams(TextPrm);
			categoryText.setGravity( Gravity.CENTER_VERTICAL);
			categoryText.setTextColor(Color.rgb(64, 64, 64));
			categoryText.setTextSize(16.0f * activity.getZoomScale());
            // The count is a linear scan of all shops for each row, so building the table costs
            // categories times shops comparisons.
            int categoryCnt = 0;

            // count the shops belonging to this category
            ArrayList shopItems = activity.categoryData.getShopList();
            for(int i=0;i<shopItems.size();i++) {
                // shopCategories is assigned from the same getCategoryList() in buildLayout before
                // any row is built; with shop category ids 1, 2, 1 and this category's id 1,
                // categoryCnt ends at 2 and the label reads "Name (2)".
                if(((AnnouncementStore)shopCategories.get(index)).getCategoryId() == ((ShopItem2)shopItems.get(i)).getCategoryId()) {
                    categoryCnt++;
                }
            }
			categoryText.setText(((AnnouncementStore)activity.categoryData.getCategoryList().get(index)).getCategoryName()+" ("+String.valueOf(categoryCnt)+")");
			frame.addView(categoryText);

			FrameLayout.LayoutParams dividerPrm;

			// divider
			Bitmap dividerBitmap = BitmapLoader.loadBitmap(new File( AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
			Bitmap dividerOBitmap;
			if( activity.getZoomScale() != 1.0f ){
				// The width goes to activity.getScale() while only the height follows zoom; FIT_XY
				// with MATCH_PARENT stretches the line to the row width anyway.
				dividerOBitmap = CommonMethod.scaleBitmap(dividerBitmap, activity.getScale(), dividerBitmap.getHeight()*activity.getZoomScale());
			}else{
				dividerOBitmap = dividerBitmap;
			}

			final ImageView divider = new ImageView(getActivity());

			divider.setImageBitmap(dividerOBitmap);
			divider.setScaleType(ImageView.ScaleType.FIT_XY);
			// The divider is 3 units tall with an 80-unit top margin, so it lies below the text
			// and the wrap-content frame is at least 83 units high.
			dividerPrm = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int)(3 * nowScale));
			dividerPrm.gravity = Gravity.TOP;
			dividerPrm.topMargin = dividerMargin;

			divider.setLayoutParams(dividerPrm);
			frame.addView(divider);
			
			row = this;
			row.addView(frame);

			// index is captured per row, and the category list is read again at tap time to get
			// the id and name.
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Member mode goes to "move_shop_member" with no CategoryToShop flag;
					// otherwise "move_shop" also carries whether the screen was opened in
					// memberToShop mode.
					if(activity.memberChoseShop){
						// move to shop category with member mode
						Bundle selectBundle = new Bundle();
                        ArrayList<AnnouncementStore> shopItems = activity.categoryData.getCategoryList();
        				int categoryId = shopItems.get(index).getCategoryId();
			            String catName = shopItems.get(index).getCategoryName();
                        selectBundle.putInt("CATEGORY_ID", categoryId);
                        selectBundle.putString("CATEGORY_SHOP", catName);
						callback.navigateTo(tag, "move_shop_member", selectBundle);
					}else{
						// move to shop category
						Bundle selectBundle = new Bundle();
					   if(memberToShop){
					       selectBundle.putBoolean("CategoryToShop", true);
					   }else{
					       selectBundle.putBoolean("CategoryToShop", false);
					   }
                        ArrayList<AnnouncementStore> shopItems = activity.categoryData.getCategoryList();
	                    int categoryId = shopItems.get(index).getCategoryId();
			            String catName = shopItems.get(index).getCategoryName();
                        selectBundle.putInt("CATEGORY_ID", categoryId);
                        selectBundle.putString("CATEGORY_SHOP", catName);
						callback.navigateTo(tag, "move_shop", selectBundle);
					}

				}
			});
			return row;
		}
	}

	/**
	 * Kept across view recreation so onCreateView can hand back the built hierarchy instead of
	 * rebuilding it.
	 */
	View rootView;
	RootActivityImpl activity;
	ImageView titleImage, starImage;
	TableLayout categoryTable;
	ArrayList items;
	Resources resources;
	/**
	 * Raw list set in buildLayout; buildRow reads it, so it is null until the layout has been
	 * built.
	 */
	ArrayList shopCategories;
	public boolean memberToShop;
	private final int defaultId =-1;
	private final int defaultIndex =-1;
	boolean paused = false;
	int offset = 0;
	int selectedIndex = 0;
    /**
     * Footer code passed to addNavigationFooter in onResume; empty means the "SEARCH," default.
     */
    private String moveType = "";



	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

        tag = "CategoryFragment";


		// get argument
		Bundle args = getArguments();
		// The fragment must be created with an arguments Bundle; getArguments() returning null
		// fails here.
		memberToShop = args.getBoolean("memberToShop");
        moveType = args.getString("MoveType", "");
		activity = (RootActivityImpl)getActivity();
        activity.isBackFlag = true;
        // memberChoseShop is stored on the activity, so the row and favorite click handlers and
        // onResume read it from there, not from the arguments.
        activity.memberChoseShop = args.getBoolean("MemberChoseShop");

		activity.clearPendingFlag();
		resources = getActivity().getResources();

		// The loading dialog stays shown until the posted build in run() turns it off.
		activity.setLoadingDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle inState) {

		// reuse the view that was already built
		if(rootView != null) {
			ViewGroup rootParent = (ViewGroup) rootView.getParent();
            if (rootParent != null) {
                rootParent.removeView(rootView);
            }
			return rootView;
		}

		// The layout and the background build start whenever no view is kept, after a restore
		// with saved state as well.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_category, parent, false);
			rootView.setBackgroundColor(Color.WHITE);
			// The fragment itself is the Runnable, so run() below does the delayed build.
			new Thread(this).start();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Dropping rootView means a later onCreateView inflates and builds the screen again.
		if(items != null) {
			items = null;
		}
		if(rootView != null) {
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if( activity != null ){
			activity.clearPendingFlag();
			applyMemberFlag();

			if(activity.homeFragment != null){
				// leftNavigation and rightNavigation come from the base class; a negative value
				// means the defaults below are used, and every default branch sets left state 1.
				if(leftNavigation >= 0){
					activity.homeFragment.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				}else{
					if(memberToShop){
						activity.homeFragment.setLeftIconState(1);
						activity.homeFragment.setLeftClickListener(1);
					}else{
						activity.homeFragment.setLeftIconState(1);
						activity.homeFragment.setLeftClickListener(1);
					}
					if(activity.memberChoseShop){
						activity.homeFragment.setLeftIconState(1);
						activity.homeFragment.setLeftClickListener(1);
					}
				}
				if(rightNavigation >= 0){
					activity.homeFragment.setSideIcon(rightNavigation, 1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				}else if(!memberToShop){
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
			}

			// In memberToShop mode the content fragment is hidden and no footer is added.
			if(memberToShop) {
				activity.setContentFragmentVisible(false);
			} else {
                if (activity.contentFragment != null) {
                    String regCode = "";
                    if (!TextUtils.isEmpty(moveType)) {
                        regCode = moveType;
                    } else {
                        // Used whenever no MoveType argument was given, as the default footer
                        // code.
                        regCode = "SEARCH,";
                    }
                    activity.addNavigationFooter(regCode, null);

                    activity.setContentFragmentVisible(true);
                    // Member shop choice hides the content fragment again right after it was shown
                    // with the footer.
                    if (activity.memberChoseShop) {
                        activity.setContentFragmentVisible(false);
                    }
                }
            }

			// Logs a screen view under the ga_menu string, with this class name as the screen
			// class.
			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_menu), getClass().getName());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	@Override
	public void run() {

		try {
			// wait before building the layout on the main thread
			Thread.sleep(400);
			// View creation must run on the main thread, so the build is posted to the main
			// looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// rootView is null if onDestroy ran during the wait; the loading dialog is
					// still turned off in that case.
					if (rootView != null) {
						buildLayout();
					}
					activity.setLoadingDialog(false);

					if(activity != null && activity.homeFragment != null) {
                        activity.setNavigationEnabled(true);
                    }
				}
			});

		}catch(Exception e){

		}
	}

	private void buildLayout(){
		// All added views go into the frame inside scrollView1, stacked by top margins rather than
		// by a linear layout.
		FrameLayout group = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.frame);
		float nowScale = activity.getDensity() * activity.getZoomScale();

		// Title
		titleImage = (ImageView) rootView.findViewById(R.id.img_title);
		Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_search_title.png").getAbsolutePath());

		if( activity.getZoomScale() != 1.0f ) {
			bitmap = CommonMethod.scaleBitmap( bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
		}
		LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(
			bitmap.getWidth(), bitmap.getHeight());
		prm.gravity = Gravity.TOP;
		titleImage.setLayoutParams(prm);
		titleImage.setImageBitmap(bitmap);

		int offset;
		// offset is the height taken by the favorite row, equal to the scaled title bitmap height;
		// it stays 0 when a member is choosing a shop or the favorite feature is off.
		if(activity.memberChoseShop || !RootActivityImpl.FeatureFlags.isFavoriteShopEnabled()) {
			offset = 0;
		}else{
			offset = bitmap.getHeight();
			// favorite shop row
			FrameLayout favorite = new FrameLayout(getActivity());
			FrameLayout.LayoutParams favoritePrm = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				bitmap.getHeight()
			);
			favoritePrm.topMargin = 0;
			favorite.setLayoutParams(favoritePrm);
			favorite.setBackgroundColor(Color.WHITE );

			Bitmap bitmapStar = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "multi/multi_search_star.png").getAbsolutePath());
			if( activity.getZoomScale() != 1.0f ) {
				bitmapStar = CommonMethod.scaleBitmap( bitmapStar, bitmapStar.getWidth() * activity.getZoomScale(), bitmapStar.getHeight() * activity.getZoomScale());
			}
			starImage = new ImageView(getActivity());

			FrameLayout.LayoutParams starPrm = new FrameLayout.LayoutParams(
				bitmapStar.getWidth(), bitmapStar.getHeight());
			starPrm.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			starPrm.leftMargin = (int)(18.0f * nowScale);
			starImage.setLayoutParams(starPrm);
			starImage.setImageBitmap(bitmapStar);
			favorite.addView(starImage);

			TextView favoriteText = new TextView(getActivity());
			FrameLayout.LayoutParams TextPrm = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			TextPrm.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			// The text starts after the star: 18 units plus the star width, so the label never
			// overlaps the icon.
			TextPrm.leftMargin = (int)(18.0f * nowScale + bitmapStar.getWidth());
			favoriteText.setLayoutParams(TextPrm);
			favoriteText.setGravity( Gravity.CENTER_VERTICAL);
			final String favoriteShop = resources.getString(R.string.favorite_shop);
			favoriteText.setText(favoriteShop);
			favoriteText.setTextColor(Color.rgb(64, 64, 64));
			favoriteText.setTextSize(18.0f * activity.getZoomScale());
			favorite.addView(favoriteText);
			group.addView(favorite);

			//右矢印
			ImageView arrowView = new ImageView(getActivity());
			Bitmap arrowIconOrigin = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/multi/multi_search_arrow.png").getAbsolutePath());
			Bitmap arrowBitmap;
			if( activity.getZoomScale() != 1.0f ){
				arrowBitmap = CommonMethod.scaleBitmap(arrowIconOrigin, arrowIconOrigin.getWidth()*activity.getZoomScale(), arrowIconOrigin.getHeight()*activity.getZoomScale());
			}else{
				arrowBitmap = arrowIconOrigin;
			}
			FrameLayout.LayoutParams arrowPrm = new FrameLayout.LayoutParams(
				arrowBitmap.getWidth(), arrowBitmap.getHeight());
			// Unlike category rows, this arrow is right-aligned with a 7-unit margin.
			arrowPrm.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			arrowPrm.rightMargin = (int) (7.0f * nowScale);
			arrowView.setLayoutParams(arrowPrm);
			arrowView.setImageBitmap(arrowBitmap);
			favorite.addView(arrowView);

			// favorite shop action
			favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity.memberChoseShop) {
						// move to shop with member login
						Bundle favoriteBundle = new Bundle();
						// Category id -1 with the favorite_shop string as the name selects the
						// favorite list rather than a real category.
						final int categoryId = -1;
						final String catName= favoriteShop;
						favoriteBundle.putInt("CATEGORY_ID", categoryId);
						favoriteBundle.putString("CATEGORY_SHOP", catName);
						callback.navigateTo(tag, "move_shop_member", favoriteBundle);
					} else {
						// move to shop
						Bundle favoriteBundle = new Bundle();
						if (memberToShop) {
							favoriteBundle.putBoolean("CategoryToShop", true);
						} else {
							favoriteBundle.putBoolean("CategoryToShop", false);
						}
						final int categoryId = -1;
						final String catName = favoriteShop;
						favoriteBundle.putInt("CATEGORY_ID", categoryId);
						favoriteBundle.putString("CATEGORY_SHOP", catName);
						callback.navigateTo(tag, "move_shop", favoriteBundle);
					}
				}
			});

			// divider
			Bitmap dividerBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
			Bitmap dividerOBitmap;
			if( activity.getZoomScale() != 1.0f ){
				dividerOBitmap = CommonMethod.scaleBitmap(dividerBitmap, activity.getScale(), dividerBitmap.getHeight()*activity.getZoomScale());
			}else{
				dividerOBitmap = dividerBitmap;
			}

			final ImageView divider = new ImageView(getActivity());

			divider.setImageBitmap(dividerOBitmap);
			divider.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams dividerPrm = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int)(3 * nowScale));
			dividerPrm.gravity = Gravity.TOP | Gravity.LEFT;
			// The divider's top margin equals offset, placing it directly under the favorite row.
			dividerPrm.topMargin = offset;

			divider.setLayoutParams(dividerPrm);
			group.addView(divider);

		}


		// Category
		categoryTable = new TableLayout(getActivity());
		FrameLayout.LayoutParams tablePrm = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		tablePrm.gravity = Gravity.TOP;
		// The table starts below the favorite row and its 3-unit divider; with a 90 px title
		// bitmap and nowScale 2.0, topMargin is 96 px.
		tablePrm.topMargin = (int)(offset + 3.0f * nowScale);
		if(memberToShop){
			// memberToShop mode has no footer, so only 10 raw pixels are kept at the bottom
			// instead of 110 scaled units.
			tablePrm.bottomMargin = 10;
		}else{
			tablePrm.bottomMargin = (int)(110.0f * nowScale);
		}
		categoryTable.setLayoutParams(tablePrm);
		group.addView(categoryTable);

		//get from storage
		shopCategories = activity.categoryData.getCategoryList();

		for (int i = 0 ; i < shopCategories.size(); i++) {
			CategoryRow row = new CategoryRow(getActivity());
			// Rows are added in list order, and each row's index ties its label, count and click
			// target to the same list position.
			categoryTable.addView(row.buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
		}
	}

	// the requested size is ignored; rows always fill the table
	private TableLayout.LayoutParams createRowParams(int width, int height) {
		return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
	}
}
