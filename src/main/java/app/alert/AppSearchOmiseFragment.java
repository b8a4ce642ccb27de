/*
 * Builds a search screen in code on top of the inflated fragment_search_app_wagamachi layout: a
 * header with a remote banner image and a close button, a text input with genre and GPS buttons, a
 * description, two web banners and a my-list button. onCreate captures the hosting
 * RootActivityImpl and the display metrics, onCreateView inflates the root layout once and starts
 * a thread whose run posts buildLayout to the main looper, and onImageLoaded later fills the
 * header banner. The searchInProgress flag is set when a text search or the genre dialog starts
 * and is cleared in onResume, so each of those can start once per resume. onResume and onDestroy
 * also set shared flags on the activity.
 */
package app.alert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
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

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * アプリ店舗検索画面.フラグメント
 *
 */
public class AppSearchOmiseFragment extends AbstractCommonFragment
		implements Runnable, PalletImageLoader.ImageCallback {

	//呼び出し元Activity
	RootActivityImpl rootActivity;
	//指定なしの値
	private final int invalidIndex = -1;
	private final int invalidOffset = -1;

	/**
	 * Kept across view recreation; onCreateView detaches it from its old parent and returns it
	 * again instead of inflating a new one.
	 */
	RelativeLayout rootLayout;
	//表示サイズ取得用
	DisplayMetrics displayMetrics;
	//検索用ダイアログ
	SelectAppDialogFragment genreDialog;

	EditText searchEditText;
	/**
	 * Created in onCreateView before the build thread starts, so buildLayout can ask it for the
	 * header image; its results come back through onImageLoaded.
	 */
	PalletImageLoader imageLoader;
	//検索中フラグ（true=検索中）
	public boolean searchInProgress = false;

	//iv:for close button
	ImageView closeButton;

	//ヘッダ画像
	ImageView bannerImage;

	int pendingCount = 0;

	/**
	 * GUI制御
	 */
	private void buildLayout() {

		ScrollView scrView = rootLayout.findViewById(R.id.scrollView1);
		FrameLayout mainFrame = scrView.findViewById(R.id.search_app_omise_frame);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mainFrame.setLayoutParams(lp);

		LinearLayout ll1 = new LinearLayout(getActivity());
		ll1.setOrientation(LinearLayout.VERTICAL);
		ll1.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));

		// The scale below is one dp in pixels, times the zoom, divided by scaleFactor2, truncated
		// to int; with zoom 1.0, 3 px per dp and scaleFactor2 1.5, it is (int)(3.0 / 1.5) = 2, so
		// a padding of scale * 16 is 32 px. A result below 1 truncates to 0 and removes those
		// paddings.
		float zoom = rootActivity.getZoomScale();

		//1dpの画像スケール
		int scale = (int) (zoom * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / rootActivity.scaleFactor2);

		FrameLayout hFrame = null;
		ImageView iv_1 = null;
		{
			//file read
			String imgPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png";
			File fp_m = new File(imgPath);
			String imgAbsPath = fp_m.getAbsolutePath();
			Bitmap image = BitmapLoader.loadBitmap(imgAbsPath);
			// Bitmaps are resized only when the zoom differs from 1.0; a 200 x 44 image at zoom
			// 1.5 becomes 300 x 66. The same pattern is repeated for every image on this screen.
			if (rootActivity.getZoomScale() != 1.0f) {
				image = CommonMethod.scaleBitmap(image, image.getWidth() * rootActivity.getZoomScale(), image.getHeight() * rootActivity.getZoomScale());
			}
			//fl:for first header
			hFrame = new FrameLayout(getActivity());
			hFrame.setBackground(new BitmapDrawable(getResources(), image));
			hFrame.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			//ヘッダ画像
			bannerImage = new ImageView(getActivity());
			bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The banner box is a fraction of getScale(), times scaleFactor2: with getScale() 1080
			// and scaleFactor2 1, it is 594 x 108 px, and CENTER_INSIDE keeps the whole image
			// inside that box.
			FrameLayout.LayoutParams logo_lp = new FrameLayout.LayoutParams(
					(int) (rootActivity.getScale() * 0.55 * rootActivity.scaleFactor2),
					(int) (rootActivity.getScale() * 0.1 * rootActivity.scaleFactor2));
			logo_lp.gravity = Gravity.CENTER;
			bannerImage.setLayoutParams(logo_lp);
			//画像IDがあればヘッダ画像を読み込む
			String imageId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
			// Only a non-empty id whose integer value is above 0 starts a load; text that is not a
			// number makes Integer.valueOf throw NumberFormatException here.
			if ((imageId != null && !imageId.equals("") ? Integer.valueOf(imageId) : 0) > 0) {
				// Unless the use_image_v2023_api string resource is "1", the query gets an "id="
				// prefix, so id "12" becomes "id=12" in one case and stays "12" in the other; the
				// id itself is passed as the loader tag.
				String imageQuery = !rootActivity.getString(R.string.use_image_v2023_api).equals("1") ? "id=" + imageId : imageId;
				imageLoader.loadImage(getActivity(), imageQuery, imageId);
			}
			hFrame.addView(bannerImage);

			//file read
			String closePath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_icon_close.png";
			Bitmap closeImage = BitmapLoader.loadBitmap(new File(closePath).getAbsolutePath());
			closeButton = new ImageView(getActivity());
			closeButton.setImageBitmap(closeImage);
			FrameLayout.LayoutParams close_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			close_lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// The right margin is 4 dp in pixels divided by scaleFactor2, without the zoom used
			// for the scale value above.
			close_lp.rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) / rootActivity.scaleFactor2);
			closeButton.setLayoutParams(close_lp);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rootActivity.getSupportFragmentManager().popBackStack();
				}
			});
			// The button is created either way but attached only when closeButtonEnabled is set,
			// so with that flag off the visibility change below has nothing on screen to hide.
			if (rootActivity.closeButtonEnabled) {
				hFrame.addView(closeButton);
			}
			// Hides the button when invitedCount is 0, matching what onResume does when the layout
			// was already built.
			if (rootActivity.invitedCount == 0) {
				closeButton.setVisibility(View.INVISIBLE);
			}
			//header add to ll1
			ll1.addView(hFrame);

			//file read
			//検索タイトル画像
			String imgPath1 = AppSettings.getInstance(getContext()).getImageDirectory() + "wagamachi/top_title_search.png";
			File fp_m1 = new File(imgPath1);
			String imgAbsPath1 = fp_m1.getAbsolutePath();
			Bitmap image1 = BitmapLoader.loadBitmap(imgAbsPath1);
			if (rootActivity.getZoomScale() != 1.0f) {
				image1 = CommonMethod.scaleBitmap(image1, image1.getWidth() * rootActivity.getZoomScale(), image1.getHeight() * rootActivity.getZoomScale());
			}
			//インスタンス生成
			iv_1 = new ImageView(getActivity());
			iv_1.setImageBitmap(image1);
			FrameLayout.LayoutParams lp_1_1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iv_1.setLayoutParams(lp_1_1);
			//iv_1 add to ll1
			ll1.addView(iv_1);
		}

		FrameLayout fl_search_box = null, fl_input = null;
		LinearLayout ll_2 = null;
		{
			//---------------------------------
			// position 1 : search-box
			//---------------------------------
			fl_search_box = new FrameLayout(getActivity());
			FrameLayout.LayoutParams fl_search_box_lp = new FrameLayout.LayoutParams((int) rootActivity.getScale(), ViewGroup.LayoutParams.WRAP_CONTENT);
			fl_search_box.setBackgroundColor(Color.WHITE);
			fl_search_box.setLayoutParams(fl_search_box_lp);

			//---------------------------------
			// position 1.1 : input-box
			//---------------------------------
			String imgPath4 = AppSettings.getInstance(getContext()).getImageDirectory() + "wagamachi/top_input_code.png";
			Bitmap image4 = BitmapLoader.loadBitmap(new File(imgPath4).getAbsolutePath());
			if (rootActivity.getZoomScale() != 1.0f) {
				image4 = CommonMethod.scaleBitmap(image4, image4.getWidth() * rootActivity.getZoomScale(), image4.getHeight() * rootActivity.getZoomScale());
			}
			BitmapDrawable backImage = new BitmapDrawable(getResources(), image4);
			fl_input = new FrameLayout(getActivity());
			fl_input.setBackground(backImage);
			// The input frame takes the exact pixel size of its background bitmap, with top and
			// bottom margins of 5.6% of getScale() each (60 px when getScale() is 1080).
			FrameLayout.LayoutParams fl_input_lp = new FrameLayout.LayoutParams(image4.getWidth(), image4.getHeight());
			fl_input_lp.gravity = Gravity.CENTER_HORIZONTAL;
			fl_input_lp.topMargin = (int) (rootActivity.getScale() * 0.056);
			fl_input_lp.bottomMargin = (int) (rootActivity.getScale() * 0.056);
			fl_input.setLayoutParams(fl_input_lp);

			String hintText = getResources().getString(R.string.app_search_placeholder);
			searchEditText = new EditText(getActivity());
			searchEditText.setBackground(null);
			searchEditText.bringToFront();
			searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			// setTextSize with one argument uses sp units, so the hint shows at 14 sp times the
			// zoom; afterTextChanged switches between this size and 20 sp.
			searchEditText.setTextSize(rootActivity.getZoomScale() * 14);
			searchEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			searchEditText.setHint(hintText);
			searchEditText.setEllipsize(TextUtils.TruncateAt.END);
			searchEditText.setSingleLine();
			searchEditText.setHintTextColor(Color.rgb(198, 198, 198));
			searchEditText.setEnabled(true);
			// Only the left side gets padding, 16 scale units, so the text starts clear of the
			// image's left edge.
			searchEditText.setPadding((int) (scale * 16), (int) (scale * 0), (int) (scale * 0), (int) (scale * 0));
			searchEditText.setMaxLines(1);
			//length-filter 15
			InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(15)};
			// A LengthFilter of 15 caps the typed or pasted text at 15 characters.
			searchEditText.setFilters(filters);
			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Runs after every edit: empty text restores the 14 sp hint style, and any
					// text switches to 20 sp in dark grey.
					String searchWord = ((SpannableStringBuilder) searchEditText.getText()).toString();
					if (searchWord == null || searchWord.equals("")) {
						//ヒントテキスト、ヒントテキストの色、テキストサイズ
						searchEditText.setTextSize(rootActivity.getZoomScale() * 14);
						searchEditText.setHintTextColor(Color.rgb(198, 198, 198));
					} else {
						//入力あり：入力されたテキストの色、テキストサイズ
						searchEditText.setTextSize(rootActivity.getZoomScale() * 20);
						searchEditText.setTextColor(Color.rgb(34, 34, 34));
					}
				}
			});
			// The edit box is 80 scale units narrower than the input image, so with a 900 px image
			// and scale 2 it is 740 px wide and leaves the right part of the image uncovered.
			FrameLayout.LayoutParams searchEdit_lp = new FrameLayout.LayoutParams(image4.getWidth() - (int) (scale * 80), image4.getHeight());
			searchEditText.setLayoutParams(searchEdit_lp);

			// Taps reach this frame only where the EditText does not cover it, which includes the
			// right strip left free above; that tap is what starts the search.
			fl_input.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Text that is empty or only spaces shows the no-input error instead of
					// searching.
					if (searchEditText.getText().toString().trim() == null || searchEditText.getText().toString().trim().equals("")) {
						String no_input = getResources().getString(R.string.app_search_no_input);
						showErrorDialog(no_input);
					} else {

						// The guard lets only the first tap navigate until onResume clears the
						// flag. The untrimmed text goes out as SEARCH_WORD with the
						// "search_app_omise" target, and the loading dialog is shown first.
						if (searchInProgress == false) {
							rootActivity.setLoadingDialog(true);
							Bundle bundleSearch = new Bundle();
							bundleSearch.putString("SEARCH_WORD", String.valueOf(searchEditText.getText()));
							callback.navigateTo(tag, "search_app_omise", bundleSearch);

							searchInProgress = true;
						}
					}
				}
			});

			//search-text
			fl_input.addView(searchEditText);
			fl_search_box.addView(fl_input);

			//---------------------------------
			// position 1.2 : genre/gps-button
			//---------------------------------
			//ボタンレイアウト
			ll_2 = new LinearLayout(getActivity());
			// Children of a FrameLayout all start at its top-left corner, so the input box (5.6%),
			// the button row (25%) and the description (50%) are placed one below another only by
			// their top margins as fractions of getScale().
			ll_2.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout.LayoutParams ll2_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ll2_lp.topMargin = (int) (rootActivity.getScale() * 0.25);
			ll_2.setLayoutParams(ll2_lp);

			//genre-md-button
			String imgPath2 = AppSettings.getInstance(getContext()).getImageDirectory() + "wagamachi/top_searchbtn_genre.png";
			Bitmap image2 = BitmapLoader.loadBitmap(new File(imgPath2).getAbsolutePath());
			if (rootActivity.getZoomScale() != 1.0f) {
				image2 = CommonMethod.scaleBitmap(image2, image2.getWidth() * rootActivity.getZoomScale(), image2.getHeight() * rootActivity.getZoomScale());
			}

			iv_1 = new ImageView(getActivity());
			iv_1.setImageBitmap(image2);
			FrameLayout.LayoutParams lp_1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iv_1.setLayoutParams(lp_1);
			// Opens SelectAppDialogFragment with TYPE_SEARCH set to "searchList" and sets
			// searchInProgress, so further taps on this button or on the search field are ignored
			// until onResume.
			iv_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (searchInProgress == false) {
						FragmentTransaction eft = getActivity().getSupportFragmentManager().beginTransaction();
						Bundle bundleSearch = new Bundle();
						bundleSearch.putString("TYPE_SEARCH", "searchList");
						genreDialog = SelectAppDialogFragment.newInstance();
						genreDialog.setArguments(bundleSearch);
						genreDialog.show(eft, "Tag");

						searchInProgress = true;
					}
				}
			});
			ll_2.addView(iv_1);

			//gps-md-button
			String imgPath5 = AppSettings.getInstance(getContext()).getImageDirectory() + "wagamachi/top_searchbtn_gps.png";
			Bitmap image5 = BitmapLoader.loadBitmap(new File(imgPath5).getAbsolutePath());
			if (rootActivity.getZoomScale() != 1.0f) {
				image5 = CommonMethod.scaleBitmap(image5, image5.getWidth() * rootActivity.getZoomScale(), image5.getHeight() * rootActivity.getZoomScale());
			}

			iv_1 = new ImageView(getActivity());
			iv_1.setImageBitmap(image5);
			FrameLayout.LayoutParams lp_1_2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iv_1.setLayoutParams(lp_1_2);
			// Navigates to "search_all_app_wagamachi" with no bundle, then shows the loading
			// dialog; this handler neither reads nor sets searchInProgress.
			iv_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.navigateTo(tag, "search_all_app_wagamachi", null);
					rootActivity.setLoadingDialog(true);
				}
			});
			ll_2.addView(iv_1);

			//buttons to search-box
			fl_search_box.addView(ll_2);

			//---------------------------------
			// position 1.3 : description-text
			//---------------------------------
			String tv_text = getResources().getString(R.string.app_search_home_explain);
			TextView search_text = new TextView(getActivity());
			search_text.setText(tv_text);
			search_text.setTextSize(rootActivity.getZoomScale() * 12);
			search_text.setTextColor(Color.rgb(95, 95, 95));
			search_text.setPadding((int) (scale * 16), (int) (scale * 16), (int) (scale * 16), (int) (scale * 16));
			FrameLayout.LayoutParams searchText_lp = new FrameLayout.LayoutParams((int) rootActivity.getScale(), ViewGroup.LayoutParams.WRAP_CONTENT);
			// The description text spans the full getScale() width and starts at half of
			// getScale() down the search box, below the button row.
			searchText_lp.topMargin = (int) (rootActivity.getScale() * 0.5);
			search_text.setLayoutParams(searchText_lp);
			fl_search_box.addView(search_text);

			//-----------------------------------------
			// position 1.4 : add search-box to layout
			//-----------------------------------------
			ll1.addView(fl_search_box);
		}

		//position 2 : banner-image
		FrameLayout fl_ad = null;
		{
			//---------------------------------------------
			// AD FrameLayout
			//---------------------------------------------
			fl_ad = new FrameLayout(getContext());
			// Both banners sit in this one FrameLayout, so their top margins (5% and 34% of
			// getScale()) set the vertical gap between them.
			FrameLayout.LayoutParams fl_ad_lp = new FrameLayout.LayoutParams((int) rootActivity.getScale(), ViewGroup.LayoutParams.WRAP_CONTENT);
			fl_ad.setLayoutParams(fl_ad_lp);

			String imgPath1 = AppSettings.getInstance(getContext()).getImageDirectory() + "wagamachi/top_banner_1.png";
			Bitmap banarImage1 = BitmapLoader.loadBitmap(new File(imgPath1).getAbsolutePath());
			if (rootActivity.getZoomScale() != 1.0f) {
				banarImage1 = CommonMethod.scaleBitmap(banarImage1, banarImage1.getWidth() * rootActivity.getZoomScale(), banarImage1.getHeight() * rootActivity.getZoomScale());
			}
			//インスタンス生成
			ImageView cmpView = new ImageView(getActivity());
			cmpView.setImageBitmap(banarImage1);
			FrameLayout.LayoutParams bannerForMe = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bannerForMe.gravity = Gravity.CENTER_HORIZONTAL;
			bannerForMe.topMargin = (int) (rootActivity.getScale() * 0.05);
			cmpView.setLayoutParams(bannerForMe);
			// The target URL is the top_banner_1 string resource, opened through the activity.
			cmpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//check strings.xml
					String url = getResources().getString(R.string.top_banner_1);
					rootActivity.openWebPage(url);
				}
			});

			//add to fl
			fl_ad.addView(cmpView);

			{

				String imgPath = AppSettings.getInstance(getContext()).getImageDirectory() + "wagamachi/top_banner_2.png";
				Bitmap banarImage = BitmapLoader.loadBitmap(new File(imgPath).getAbsolutePath());

				if (rootActivity.getZoomScale() != 1.0f) {
					banarImage = CommonMethod.scaleBitmap(banarImage, banarImage.getWidth() * rootActivity.getZoomScale(), banarImage.getHeight() * rootActivity.getZoomScale());
				}
				//インスタンス生成
				ImageView areaReg = new ImageView(getActivity());
				areaReg.setImageBitmap(banarImage);
				FrameLayout.LayoutParams areaForMe = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				areaForMe.gravity = Gravity.CENTER_HORIZONTAL;
				areaForMe.topMargin = (int) (rootActivity.getScale() * 0.34);
				// The bottom margin of 25% of getScale() sets the space left below the second
				// banner.
				areaForMe.bottomMargin = (int) (rootActivity.getScale() * 0.25);
				areaReg.setLayoutParams(areaForMe);
				// Opens the URL in the top_banner_2 string resource.
				areaReg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//check strings.xml
						String url = getResources().getString(R.string.top_banner_2);
						rootActivity.openWebPage(url);
					}
				});

				//add to fl
				fl_ad.addView(areaReg);

				//implement to ll1
				ll1.addView(fl_ad);
			}

			//---------------------------------------------
			// ADD element to main-frame
			//---------------------------------------------
			mainFrame.addView(ll1);
		}

		//position 3 : favarite button
		{
			//マイリスト
			{
				String imgPath = AppSettings.getInstance(getContext()).getImageDirectory() + "wagamachi/top_btn_mylist.png";
				File fp_m = new File(imgPath);
				String imgAbsPath = fp_m.getAbsolutePath();
				Bitmap image = BitmapLoader.loadBitmap(imgAbsPath);

				if (rootActivity.getZoomScale() != 1.0f) {
					image = CommonMethod.scaleBitmap(image, image.getWidth() * rootActivity.getZoomScale(), image.getHeight() * rootActivity.getZoomScale());
				}
				// This button is looked up in the inflated layout, not added to ll1, so it keeps
				// the position the layout file gives it.
				ImageView iv2 = rootLayout.findViewById(R.id.img_mylist);
				iv2.setImageBitmap(image);
				iv2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// マイリスト画面へ遷移
						rootActivity.tokenFetched = true;
						callback.navigateTo(tag, "move_my_list_shop", null);
					}
				});
			}
		}
	}

	//*****************************************************************************
	//画像の読み込み設定
	@Override
	public void onImageLoaded(Bitmap image, String tag) {
		// A null image is ignored, and the banner keeps whatever it showed before.
		if (image != null) {
			double epoch = 0.44;
			//表示上限サイズ
			int limit = (int) (rootActivity.getScale() * epoch);
			float factor;
			// The factor fits the image inside a square whose side is 44% of getScale() while
			// keeping its aspect ratio, and it enlarges images as well as shrinking them: with
			// getScale() 1000 the side is 440, so 880 x 220 scales by 0.5 to 440 x 110 and 200 x
			// 50 scales by 2.2 to 440 x 110.
			factor = Math.min((float) limit / image.getWidth(), (float) limit / image.getHeight());
			Bitmap newImage = CommonMethod.scaleBitmap(image,
					image.getWidth() * factor,
					image.getHeight() * factor
			);

			bannerImage.setImageBitmap(newImage);
		}
	}
	//*****************************************************************************

	//*****************************************************************************
	/**
	 * ダイアログ表示
	 */
	public void showErrorDialog(String message) {

		// Builds a modal error dialog whose only button dismisses it.
		String title = getResources().getString(R.string.error_title);
		String buttonMsg = getResources().getString(R.string.dialog_button_close);

		AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
		alertDlg.setTitle(title);
		alertDlg.setMessage(message);

		alertDlg.setPositiveButton(buttonMsg,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	//dialog close
			}
		});
		AlertDialog alert = alertDlg.show();
		// Made non-cancelable once shown, so the back key and taps outside do not close it; only
		// the close button does.
		alert.setCancelable(false);
	}
	//*****************************************************************************

	/**
	 * 当該フラグメントを所持するアクティビティの生成が完了した直後にコールされる
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 初回にこのフラグメントが生成されたときにコールされる
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This tag is passed as the source in every callback.navigateTo call on this screen.
		tag = "AppSearchOmiseFragment";

		// The hosting activity must be a RootActivityImpl; any other activity makes this cast
		// throw ClassCastException.
		rootActivity = (RootActivityImpl) getActivity();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
	}

	/**
	 * 当該フラグメントがレイアウトを構築する際にコールされる
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view is created and no build
		// thread starts.
		if (container == null) {
			return null;
		}

		if (rootLayout != null) {
			// A view can have only one parent, so the kept layout is removed from its previous
			// container before it is returned for reattachment.
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
		}
		else {

			// The layout is inflated whenever rootLayout is null, including on a restore.
			if (rootLayout == null) {
				// Inflated with a null root; the fragment container supplies its layout parameters
				// when the view is attached.
				rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
						R.layout.fragment_search_app_wagamachi, null);

				//背景色
				rootLayout.setBackgroundColor(Color.rgb(242, 246, 248));

				//イメージローダーセット
				imageLoader = new PalletImageLoader(getActivity());
				imageLoader.setCallback(this);

				//スレッド作成
				Thread t = new Thread(this);
				// The thread only posts buildLayout to the main looper, so the screen is filled
				// after onCreateView returns and after imageLoader has been set.
				t.start();
			}
		}

		return rootLayout;
	}

	/**
	 * フラグメントが破棄される際にコールされる
	 */
	@Override
	public void onDestroy() {

		if (rootLayout != null) {
			// Dropping the layout makes a later onCreateView inflate and build the screen again
			// instead of reusing the old views.
			rootLayout = null;
		}
		// Clears the flag that onResume sets, so the activity knows this screen is no longer open.
		rootActivity.isOmiseOpen = false;
		super.onDestroy();
	}

	/**
	 * フラグメントのビューが破棄される時にコールされる
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * フラグメントが一時停止する際にコールされる
	 */
	@Override
	public void onPause() {
		super.onPause();
		// finishOnBack, set by onResume, is cleared so the next screen does not inherit it.
		rootActivity.finishOnBack = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-enables the text search and genre buttons, whose taps set this flag when they start.
		searchInProgress = false;

		if (rootActivity != null) {

			//pending-ni-flag-renew
			rootActivity.hasPendingNav = false;
			rootActivity.clearPendingFlag();
			rootActivity.callCount = 0;
			//closedialog_1
			rootActivity.setOverlayVisible(false);

			if (rootActivity.homeFragment != null) {
				rootActivity.homeFragment.setLeftIconState(3);
				rootActivity.homeFragment.setRightIconState(4);
			}
			rootActivity.isOmiseOpen = true;

			//invisible content-frag
			if (rootActivity.contentFragment != null) {
				// The content fragment is hidden only when the activity holds one.
				rootActivity.setContentFragmentVisible(false);
			}

			// When invitedCount is 0, back finishes the activity and the close button is hidden.
			// The button exists only after buildLayout has run, so buildLayout also hides it when
			// the posted build comes after this onResume.
			if (rootActivity.invitedCount == 0) {
				if (closeButton != null) {
					closeButton.setVisibility(android.view.View.INVISIBLE);
				}

				rootActivity.finishOnBack = true;
			}
		}
	}

	/**
	 * フラグメントが開始する際にコールされる
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * フラグメントが終了する際にコールされる
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/*******************************************************************************
	 * スレッド
	 *******************************************************************************/

	/**
	 * スレッド実行
	 */
	@Override
	public void run() {

		// The only work here is posting to the main looper; an exception thrown while posting is
		// caught and ignored, and then the screen is not built.
		try {
			//メインスレッドで画面構築
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {

					buildLayout();

					// Hides the loading dialog only after the layout has been built.
					rootActivity.setLoadingDialog(false);

				}
			});
		} catch (Exception e) {
		}
	}

}
