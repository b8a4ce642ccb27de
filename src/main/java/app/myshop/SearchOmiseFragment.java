/*
 * Builds a shop-search screen made entirely in code on top of an inflated layout. The first
 * onCreateView inflates the root, creates the image loader and starts a thread that posts
 * buildLayout to the main thread. buildLayout fills the scroll frame with the header bar, a
 * description, a search field and the genre, GPS and my-list buttons. The header image arrives
 * later through onImageLoaded. The searching flag blocks repeat search and genre taps until
 * onResume clears it, and the activity's isOmiseOpen flag is set in onResume and cleared in
 * onDestroy.
 */
package app.myshop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.settings.ShopInfo;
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

public class SearchOmiseFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback,Runnable{

	/**
	 * Vertical gap below the search label, set in buildLayout to 32 * frameSpace and added to the
	 * input box's top margin.
	 */
	int topOffset=0;
	//TOP画面
	RelativeLayout rootLayout;
	DisplayMetrics displayMetrics;
	private final int noIndex = -1;
	private final int noCode = -1;
	RootActivityImpl activity;
	ImageView mainImage;
	EditText searchInput;
	PalletImageLoader imageDownloader;
	SelectAppDialogFragment genreDialog;
	/**
	 * True once a search or genre dialog has been started; the search and genre handlers return
	 * early while it is set, and onResume resets it.
	 */
	public boolean searching = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "AppSearchOmiseFragment";
		activity = (RootActivityImpl)getActivity();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
	}

	/**
	 * A null container yields no view; on later calls the same root is reused, so the screen is
	 * built only once per fragment instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				// Android allows a view only one parent, so the cached root is detached from its
				// old container before being returned again.
				parent.removeView(rootLayout);
			}

			return rootLayout;
		}

		// UI を構築する
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_search_app_omise, null);
			rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));
			imageDownloader = new PalletImageLoader(getActivity());
			// The callback is registered before the build starts so the header image requested
			// inside buildLayout is delivered to onImageLoaded.
			imageDownloader.setCallback(this);
			// The worker thread only posts buildLayout to the main looper, because views may only
			// be touched on the UI thread.
			new Thread(this).start();
        }
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		if(rootLayout != null){
			// Dropping the root makes a new instance of this fragment rebuild the screen from
			// scratch.
			rootLayout = null;
		}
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
		// Re-arms the search and genre buttons after the user comes back from a result screen or
		// dialog.
		searching = false;
		if (activity != null){
			activity.hasPendingNav = false;
			activity.clearPendingFlag();
			activity.callCount = 0;
			activity.setMenuVisible(false);
			if (activity.homeFragment != null) {
				activity.homeFragment.setLeftIconState(3);
				activity.homeFragment.setRightIconState(4);
			}
			activity.isOmiseOpen = true;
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

	@Override
	public void run() {
		try {
			Handler handler = new Handler(Looper.getMainLooper()); // メインループ用ハンドラを取得
			handler.post(new Runnable() {
				@Override
				public void run() {

					buildLayout();
					// The loading dialog is hidden only after the layout has been built, including
					// after a rebuild triggered by the close button.
					activity.setLoadingDialog(false);
				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * Every call appends new views to the search_app_omise_frame frame, so a caller that rebuilds
	 * must clear that frame first, as the close button does.
	 */
	private void buildLayout() {

		ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
		FrameLayout mainLayout = scrollView.findViewById(R.id.search_app_omise_frame);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));

		LinearLayout searchLayout = new LinearLayout(getActivity());
		searchLayout.setOrientation(LinearLayout.VERTICAL);
		searchLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) activity.getScaleFactor()
		));

		// exchangeDp is the pixel count of one dp. frameSpace scales it by the zoom and divides by
		// scaleFactor2, then truncates. For example, density 3, zoom 1 and scaleFactor2 1 give
		// frameSpace 3, so 16 * frameSpace is 48 px. A product under 1 truncates to 0 and removes
		// every padding and margin built from it.
		float exchangeDp = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics
		);

		int frameSpace = (int)(exchangeDp * activity.getZoomScale()/ activity.scaleFactor2);

		String imagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png";
		File topImageFile = new File(imagePath);
		Bitmap topImage = BitmapLoader.loadBitmap(topImageFile.getAbsolutePath());

		// Each asset bitmap is resized by the zoom factor when it is not 1. For example, 640x88 at
		// zoom 1.5 becomes 960x132. The same step repeats for every image below.
		if (activity.getZoomScale() != 1) {
			float h = topImage.getWidth()*(activity.getZoomScale());
			float i = topImage.getHeight()*(activity.getZoomScale());
			topImage = CommonMethod.scaleBitmap(topImage, h, i);
		}

		Drawable topBackground = new BitmapDrawable(getResources(), topImage);
		FrameLayout topLayout = new FrameLayout(getActivity());
		topLayout.setBackground(topBackground);
		topLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));

		// 閉じるボタン
		if (activity.isShopOpened){
			String closeImagePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_close.png";
			File closeImageFile = new File(closeImagePath);
			Bitmap closeImage = BitmapLoader.loadBitmap(closeImageFile.getAbsolutePath());

			if (activity.getZoomScale() != 1) {
				float h = closeImage.getWidth()*(activity.getZoomScale());
				float i = closeImage.getHeight()*(activity.getZoomScale());
				closeImage = CommonMethod.scaleBitmap(closeImage, h, i);
			}

			ImageView clo = new ImageView(getActivity());
			clo.setImageBitmap(closeImage);
			FrameLayout.LayoutParams	lp2 = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp2.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			clo.setLayoutParams(lp2);
			clo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Favorites are read back from their stored JSON to decide what closing means.
					String json = AppSettings.getInstance(getContext()).getFavoriteShopsJson();
					Gson gson = new Gson();
					ArrayList<ShopInfo> list;

					list = gson.fromJson(json,(new TypeToken < List<ShopInfo> >(){}).getType());
					// With at least one favorite the user is sent back with "page_back"; with
					// none, the flag is cleared and the screen is rebuilt in place.
					if (list.size() >= 1){
						activity.navigateTo(tag,
								"page_back",
								null);
					}
					else {
						if (activity.isShopOpened) {
							activity.isShopOpened = false;
							// Rebuilding adds new views into the same frame, so the previous
							// children are removed first.
							((FrameLayout) rootLayout.findViewById(R.id.search_app_omise_frame)).removeAllViews();
							// Because isShopOpened is now false, the rebuilt header has no close
							// icon.
							new Thread(SearchOmiseFragment.this).start();
						}

					}

				}
			});
			topLayout.addView(clo);
		}


		mainImage = new ImageView(getActivity());

		mainImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// The header image box is 55% by 10% of getScale(), times scaleFactor2. For example, 1080
		// and 1 give 594x108 px, and CENTER_INSIDE shrinks the loaded bitmap further to fit.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				(int) (activity.getScale() * 0.55 * activity.scaleFactor2),
				(int) (activity.getScale() * 0.10  * activity.scaleFactor2)
		);
		lp.gravity = Gravity.CENTER;

		mainImage.setLayoutParams(lp);

		/** データをセットする */
		String shopId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
		int imageId = 0;

		if (shopId != null && !shopId.equals("")) {
			imageId = Integer.valueOf(shopId).intValue();
		}

		if (imageId > 0) {
			String params = null;
			// Unless the use_image_v2023_api resource is "1", the request parameter is "id=" plus
			// the id, e.g. "id=42"; otherwise it is the bare "42".
			if (!activity.getString(R.string.use_image_v2023_api).equals("1")){
				String imgid = "id=";
				imgid = imgid + shopId;
				params = imgid;
			}
			else {
				params = shopId;
			}

			imageDownloader.loadImage(
					getActivity(),
					params,
					shopId
			);
		}

		topLayout.addView(mainImage);

		searchLayout.addView(topLayout);

		// top explain
		RelativeLayout topDescLayout = new RelativeLayout(getActivity());
		topDescLayout.setBackgroundColor(Color.WHITE);
		topDescLayout.setLayoutParams(new FrameLayout.LayoutParams(
				(int) activity.getScale(),
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		String explain = getResources().getString(R.string.app_search_home_explain);
		TextView desc = new TextView(getActivity());
		desc.setText(explain);
		desc.setTextSize(12 * activity.getZoomScale());
		desc.setTextColor(Color.rgb(95, 95, 95));
		desc.setPadding(16 * frameSpace, 16 * frameSpace, 16 * frameSpace, 16 * frameSpace);
		topDescLayout.addView(desc);
		searchLayout.addView(topDescLayout);

		// Search label
		FrameLayout searchLabelLayout = new FrameLayout(getActivity());
		searchLabelLayout.setLayoutParams(new FrameLayout.LayoutParams(
				(int) activity.getScale(),
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		String searchLabel = getResources().getString(R.string.app_search_label);
		TextView searchLabelText = new TextView(getActivity());
		searchLabelText.setText(searchLabel);
		searchLabelText.setTextSize(15 * activity.getZoomScale());
		searchLabelText.setTypeface(Typeface.DEFAULT_BOLD);
		searchLabelText.setTextColor(Color.rgb(34, 34, 34));
		searchLabelText.setPadding(0, 16 * frameSpace, 0, 10 * frameSpace);
		FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lp3.gravity = Gravity.CENTER_HORIZONTAL;
		searchLabelText.setLayoutParams(lp3);
		searchLabelLayout.addView(searchLabelText);
		// 32 * frameSpace, e.g. 96 px when frameSpace is 3.
		topOffset = 32 * frameSpace;

		String inputCodeImagePath = AppSettings.getInstance(getContext()).getImageDirectory() + "omiseapp/top_input_code.png";
		File inputCodeImageFile = new File(inputCodeImagePath);
		Bitmap inputCodeImage = BitmapLoader.loadBitmap(inputCodeImageFile.getAbsolutePath());

		if (activity.getZoomScale() != 1) {
			float h = inputCodeImage.getWidth()*(activity.getZoomScale());
			float i = inputCodeImage.getHeight()*(activity.getZoomScale());
			inputCodeImage = CommonMethod.scaleBitmap(inputCodeImage, h, i);
		}
		Drawable inputCodeBackground = new BitmapDrawable(getResources(), inputCodeImage);

		FrameLayout inputCodeWrapperLayout = new FrameLayout(getActivity());
		inputCodeWrapperLayout.setBackground(inputCodeBackground);
		// The input wrapper takes exactly the (zoomed) size of its background artwork, so the text
		// field lines up with the drawn box.
		FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(
				inputCodeImage.getWidth(),
				inputCodeImage.getHeight()
		);
		lp4.gravity = Gravity.CENTER_HORIZONTAL;
		// The top margin is topOffset + 20 * frameSpace = 52 * frameSpace, e.g. 156 px when
		// frameSpace is 3.
		lp4.topMargin = topOffset + 20 * frameSpace;
		lp4.bottomMargin = 20 * frameSpace;

		inputCodeWrapperLayout.setLayoutParams(lp4);
		// search input Layout
		String searchHolder = getResources().getString(R.string.app_search_placeholder);
		searchInput = new EditText(getActivity());
		searchInput.setBackground(null);
		searchInput.bringToFront();
		searchInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
		searchInput.setTextSize(14 * activity.getZoomScale());
		searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		searchInput.setHint(searchHolder);
		searchInput.setEllipsize(TextUtils.TruncateAt.END);
		searchInput.setSingleLine();
		searchInput.setHintTextColor(Color.rgb(198, 198, 198));
		searchInput.setEnabled(true);
		searchInput.setPadding(16 * frameSpace, 0, 0, 0);
		searchInput.setMaxLines(1);
		InputFilter[] filters = new InputFilter[1];
		// Typed input is capped at 15 characters.
		filters[0] = new InputFilter.LengthFilter(15);
		searchInput.setFilters(filters);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable search) {
				String temp = ((SpannableStringBuilder) searchInput.getText()).toString();

				if (temp == null || temp.equals("")) {
					searchInput.setTextSize(14 * activity.getZoomScale());
					searchInput.setHintTextColor(Color.rgb(198, 198, 198));
					return;
				}
				searchInput.setTextSize(20 * activity.getZoomScale());
				searchInput.setTextColor(Color.rgb(34, 34, 34));
			}

		});
		// The field is 80 * frameSpace narrower than the artwork, e.g. 900 - 240 = 660 px when
		// frameSpace is 3, leaving the right end of the image uncovered.
		FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(
				inputCodeImage.getWidth() - 80 * frameSpace,
				inputCodeImage.getHeight()
		);
		searchInput.setLayoutParams(lp5);
		// The search fires on taps on the wrapper, not through the keyboard.
		inputCodeWrapperLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// get search result
				if (searchInput.getText().toString().trim() == null || searchInput.getText().toString().trim().equals("")) {
					String error = getResources().getString(R.string.app_search_no_input);
					showErrorDialog(error);
					return;
				}
				if (searching) return;
				activity.setLoadingDialog(true);
				Bundle data = new Bundle();
				// The untrimmed text is sent as SEARCH_WORD; searching is set afterwards so
				// further taps are ignored until onResume.
				data.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
				callback.navigateTo(tag, "search_app_omise", data);
				searching = true;
			}
		});
		inputCodeWrapperLayout.addView(searchInput);

		searchLabelLayout.addView(inputCodeWrapperLayout);

		searchLayout.addView(searchLabelLayout);

		// Button Layout
		LinearLayout btnLayout = new LinearLayout(getActivity());
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		btnLayout.setLayoutParams(lp6);

		// first button
		String btn1ImagePath = AppSettings.getInstance(getContext()).getImageDirectory() + "omiseapp/top_searchbtn_genre.png";
		File btn1ImageFile = new File(btn1ImagePath);
		Bitmap btn1Image = BitmapLoader.loadBitmap(btn1ImageFile.getAbsolutePath());

		if (activity.getZoomScale() != 1) {
			float h = btn1Image.getWidth()*(activity.getZoomScale());
			float i = btn1Image.getHeight()*(activity.getZoomScale());
			btn1Image = CommonMethod.scaleBitmap(btn1Image, h, i);
		}

		ImageView btn1 = new ImageView(getActivity());
		btn1.setImageBitmap(btn1Image);
		FrameLayout.LayoutParams lp7 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		btn1.setLayoutParams(lp7);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// select genre
				if (searching) return;
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

				Bundle args = new Bundle();
				args.putString("TYPE_SEARCH", "searchList");
				genreDialog = SelectAppDialogFragment.newInstance();
				genreDialog.setArguments(args);
				genreDialog.show(transaction, "Tag");
				searching = true;
			}
		});
		btnLayout.addView(btn1);

		// second button
		String btn2ImagePath = AppSettings.getInstance(getContext()).getImageDirectory() + "omiseapp/top_searchbtn_gps.png";
		File btn2ImageFile = new File(btn2ImagePath);
		Bitmap btn2Image = BitmapLoader.loadBitmap(btn2ImageFile.getAbsolutePath());

		if (activity.getZoomScale() != 1) {
			float h = btn2Image.getWidth()*(activity.getZoomScale());
			float i = btn2Image.getHeight()*(activity.getZoomScale());
			btn2Image = CommonMethod.scaleBitmap(btn2Image, h, i);
		}

		ImageView btn2 = new ImageView(getActivity());
		btn2.setImageBitmap(btn2Image);
		FrameLayout.LayoutParams lp8 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		btn2.setLayoutParams(lp8);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// search all shops
				callback.navigateTo(tag, "search_all_app_omise", null);
				activity.setLoadingDialog(true);
			}
		});
		btnLayout.addView(btn2);

		searchLayout.addView(btnLayout);

		mainLayout.addView(searchLayout);

		// Bottom Layout
		LinearLayout bottomLayout = new LinearLayout(getActivity());
		FrameLayout.LayoutParams lp9 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// The my-list bar is a sibling of searchLayout in the same frame, pinned to its bottom
		// edge.
		lp9.gravity = Gravity.BOTTOM;

		bottomLayout.setLayoutParams(lp9);

		String mylistImagePath = AppSettings.getInstance(getContext()).getImageDirectory() + "omiseapp/top_btn_mylist.png";
		File mylistImageFile = new File(mylistImagePath);
		Bitmap mylistImage = BitmapLoader.loadBitmap(mylistImageFile.getAbsolutePath());

		if (activity.getZoomScale() != 1) {
			float h = mylistImage.getWidth()*(activity.getZoomScale());
			float i = mylistImage.getHeight()*(activity.getZoomScale());
			mylistImage = CommonMethod.scaleBitmap(mylistImage, h, i);
		}

		ImageView mylist = new ImageView(getActivity());
		mylist.setImageBitmap(mylistImage);
		mylist.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// tokenFetched is set on the activity before navigating to "move_my_list_shop".
				activity.tokenFetched = true;
				callback.navigateTo(tag,"move_my_list_shop", null);
			}
		});
		bottomLayout.addView(mylist);

		mainLayout.addView(bottomLayout);

	}

	@Override
	public void onImageLoaded(Bitmap bitmap,String url) {
		if (bitmap != null) {
			int h = (int) (activity.getScale() * 0.44);

			float r = 0;
			float r1 = (float) h / bitmap.getWidth();
			float r2 = (float) h / bitmap.getHeight();

			if (r1 < r2) {
				r = r1;
			}
			else {
				r = r2;
			}

			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth()*r, bitmap.getHeight()*r);

			mainImage.setImageBitmap(bitmap);
		}
	}

	/**
	 * Shows a modal error with a single close button that dismisses it.
	 */
	public void showErrorDialog(String text) {
		String error = getResources().getString(R.string.error_title);
		String ok = getResources().getString(R.string.dialog_button_close);
		AlertDialog timeSelectErr = new AlertDialog.Builder(getActivity())
				.setTitle(error).setMessage(text)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		}).show();

		// Made non-cancelable after show, so the back key and outside taps leave the dialog open
		// and only the button closes it.
		timeSelectErr.setCancelable(false);
	}

}
