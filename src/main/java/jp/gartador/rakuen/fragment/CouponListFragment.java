/*
 * Shows the coupon list as pages of four rows, built on the main thread after a short delay.
 * onCreate opens the loading dialog, and onCreateView inflates the root layout once and starts
 * this object as a thread that waits 400 ms and then posts buildLayout and refreshCoupons to the
 * main looper before closing the dialog. buildLayout must run first because refreshCoupons and
 * updateControls fill the table, caption and buttons it creates. Both read the shared pageIndex
 * and the entries in RootActivityImpl.couponData. Each row is a CouponRow that shows a category
 * icon, remaining-days text, title and validity dates, and tapping it opens the coupon detail
 * screen.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.CustomLinkMovementMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.settings.CouponListParser.Coupon;
import app.settings.CouponListParser.CouponCategory;
import app.settings.CouponListParser.CouponRecord;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class CouponListFragment extends AbstractCommonFragment implements Runnable, CustomLinkMovementMethod.OnLinkClickListener {

	private final int invalidIndex1 = -1;
	private final int invalidIndex2 = -1;

	/**
	 * Table that holds the CouponRow views of the current page. It is created in buildLayout and
	 * emptied and refilled by refreshCoupons.
	 */
	TableLayout couponTable;
	/**
	 * Set to true whenever a birthday-category row is built. It is never reset to false here.
	 */
	boolean hasBirthCoupon;
	RootActivityImpl activity;
	RelativeLayout rootLayout;
	Resources resources;
	ImageButton backButton;
	ImageButton nextButton;
	TextView pageText;
	/**
	 * Last value computed in createCouponRow as device time minus the gap between the stored
	 * system time and the coupon's server time. Each row recomputes it before dividing its end
	 * time into days.
	 */
	long serverTimeOffset;
	/**
	 * Zero-based page number. Page p shows entries p*4 through p*4+3, so page 1 shows indices 4 to
	 * 7.
	 */
	int pageIndex = 0;
	/**
	 * Steps back one page but never below zero. It still rebuilds the rows and controls when
	 * already on the first page.
	 */
	private void goToPreviousPage() {
		if (0 < pageIndex) {
			pageIndex--;
		}
		refreshCoupons();
		updateControls();
	}

	/**
	 * Moves forward only when the current page's first one-based position plus four does not
	 * exceed the entry count. With 9 entries, page 0 (position 1, 1+4=5) and page 1 (position 5,
	 * 5+4=9) both advance, while page 2 (position 9, 13>9) stays put.
	 */
	private void goToNextPage() {
		int nPos = pageIndex * 4 + 1;
		int nListSize = RootActivityImpl.couponData.getEntries().size();
		if (nPos + 4 > nListSize) {
			return;
		}
		if (nPos < nListSize) {
			pageIndex++;
		}
		refreshCoupons();
		updateControls();
	}

	/**
	 * Replaces the table contents with the rows of the current page and shows a notice when there
	 * are no coupons at all.
	 */
	private void refreshCoupons() {
		// Drops the previous page's rows before the new ones are added.
		couponTable.removeAllViews();
		System.gc();

		// nDispStart and nDispEnd are one-based positions clamped to the list size. For 9 entries
		// on page 2 they become 9 and 12, then 9 and 9 after clamping.
		int nDispStart = pageIndex * 4 + 1;
		int nDispEnd = pageIndex * 4
				+ 4;
		int nListSize = RootActivityImpl.couponData.getEntries().size();
		if (nDispEnd > nListSize) {
			nDispEnd = nListSize;
		}
		if (nDispStart > nDispEnd) {
			nDispStart = nDispEnd;
		}
		// Converts the positions into a row count. Equal non-zero positions mean one row, and
		// otherwise the difference plus one. For 9 entries on page 1, 8-5=3 becomes 4.
		nListSize = nDispEnd - nDispStart;
		// With an empty list the start is clamped to 0, so the count stays 0 and the loop below
		// runs only for index -1.
		if (nDispEnd == nDispStart && nDispStart != 0) {
			nListSize = 1;
		} else if (0 != nDispStart) {
			nListSize += 1;
		}

		//１ページ分の項目を作成する
		int nIndex = nDispStart - 1;
		// Runs over zero-based indices from nDispStart-1 up to pageIndex*4 plus the count. Page 2
		// of 9 entries gives index 8 only.
		for (int nNum = nIndex; nNum < nListSize + pageIndex * 4; nNum++) {
			// Skips the -1 index produced by an empty list, so get is never called with a negative
			// index.
			if (nNum >= 0) {
				CouponRow couponRow = new CouponRow(getActivity());
				couponTable.addView(couponRow.createCouponRow(nNum),
						createRowParams(TableLayout.LayoutParams.MATCH_PARENT,
								TableLayout.LayoutParams.MATCH_PARENT));
			}
		}
		couponTable.invalidate();

		// An empty coupon list leaves the table blank and opens a confirmation dialog instead.
		if (RootActivityImpl.couponData.getEntries().size() == 0) {

			String message = null;
			String ttl = resources.getString(R.string.dialog_confirm_title);
			message = resources.getString(R.string.dialog_coupon_none);
			String title = resources.getString(R.string.dialog_button_close);
			new AlertDialog.Builder(getActivity())
					.setTitle(ttl)
					.setMessage(message)
					.setPositiveButton(title, new DialogInterface.OnClickListener() {
						// The close button needs no action of its own, because the dialog
						// dismisses itself when a button is pressed.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();

			return;
		}
	}

	/**
	 * Always builds MATCH_PARENT by MATCH_PARENT table parameters for a coupon row.
	 */
	private TableLayout.LayoutParams createRowParams(int width, int height) {
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
		return params;
	}


	/**
	 * Returns the same root layout on every call. The build thread starts only on the first call,
	 * when the layout is inflated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		//親ビューを取得
		if (this.rootLayout != null) {
			//既に生成済みの時は保持しているレイアウトを使う
			ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
			// A view can be attached to only one parent, so the kept layout is detached from its
			// old container before it is returned again.
			if (parent != null) {
				parent.removeView(this.rootLayout);
			}
		} else {
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			// Reuses the news screen layout, which supplies scrollView1 and news_frame for
			// buildLayout.
			this.rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_news, null);
			this.rootLayout.setBackgroundColor(Color.WHITE);

			//レイアウトビルドスレッドを開始
			new Thread(this).start();
		}
		return this.rootLayout;
	}
	/**
	 * Clearing rootLayout makes the delayed build in run return early if the fragment is destroyed
	 * during the 400 ms wait.
	 */
	@Override
	public void onDestroy(){
		if (null != rootLayout) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}


	/**
	 * Sets the shared foreground flag to false each time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();

		//アプリがフォアグラウンドではない状態にする
		RootActivityImpl.isAppInForeground = false;
	}

	/**
	 * Runs on the background thread started by onCreateView. It only waits and then hands all view
	 * work to the main looper, because views may only be changed on the UI thread.
	 */
	@Override
	public void run() {
		try {
			// Any exception, including an interrupted sleep, is swallowed, and the posted build
			// then never happens.
			Thread.sleep(400L);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Stops if onDestroy has already cleared the layout.
					if (null == rootLayout) {
						return;
					}
					//レイアウトを構築、完了後ダイアログ削除
					buildLayout();
					// Rows are added after buildLayout has created couponTable, pageText and both
					// buttons that refreshCoupons and updateControls use.
					refreshCoupons();
					// Closes the loading dialog that onCreate opened.
					activity.setLoadingDialog(false);
					// Navigation is turned back on only when a home fragment exists.
					if (null != activity && null != activity.homeFragment) {
						//ロード完了を記録
						activity.setNavigationEnabled(true);
					}
					showMessagesAsync(getActivity(),
							Arrays.asList(
									"8"
							)
					);
				}
			});
		} catch (Exception e) {
		}
	}





	/**
	 * Adds the row table to the scrollable frame and places a footer image, back button, page
	 * caption and next button at the bottom of the root layout. Every image is scaled by the zoom
	 * factor when that factor is not 1.
	 */
	private void buildLayout() {
		// mScale combines screen density and zoom and is used here only for the caption's bottom
		// margin.
		FrameLayout parent = (FrameLayout) ((ScrollView) this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.news_frame);
		float mScale = activity.getDensity() * activity.getZoomScale();

		//ニュース一覧リストを構築
		this.couponTable = new TableLayout(getActivity());
		int nListSize = RootActivityImpl.couponData.getEntries().size();

		// Footer background bitmap. Its height also sets the table's bottom margin.
		Bitmap background = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_footer_bg.png").getAbsolutePath());
		// A zoom of 1 keeps the bitmap at its loaded size. Any other zoom multiplies both sides,
		// so a 320x60 image at zoom 1.5 becomes 480x90.
		if (activity.getZoomScale() != 1) {
			background = CommonMethod.scaleBitmap(
					background,
					background.getWidth() * activity.getZoomScale(),
					background.getHeight() * activity.getZoomScale()
			);
		}

		FrameLayout.LayoutParams newsTableParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		);
		// The bottom margin equals the footer height, so the last row can scroll clear of the
		// footer drawn over the bottom edge.
		newsTableParams.setMargins(0, 0, 0, background.getHeight());
		this.couponTable.setLayoutParams(newsTableParams);
		parent.addView(this.couponTable);

		ImageView imageFooter = new ImageView(getActivity());
		imageFooter.setImageBitmap(background);
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// Spans the full width at the bottom of the root layout, behind the buttons and caption
		// added after it.
		bgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imageFooter.setLayoutParams(bgParams);
		this.rootLayout.addView(imageFooter);

		// Back arrow image. updateControls replaces it with the enabled or disabled variant
		// straight away.
		Bitmap back = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_back.png").getAbsolutePath());
		if (activity.getZoomScale() != 1) {
			back = CommonMethod.scaleBitmap(
					back,
					back.getWidth() * activity.getZoomScale(),
					back.getHeight() * activity.getZoomScale()
			);
		}

		this.backButton = new ImageButton(getActivity());
		// setBackground exists only from Jelly Bean on, so older systems use the deprecated
		// setBackgroundDrawable. Either way the default button frame is removed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.backButton.setBackgroundDrawable(null);
		} else {
			this.backButton.setBackground(null);
		}
		this.backButton.setImageBitmap(back);
		this.backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToPreviousPage();

			}
		});
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.backButton.setLayoutParams(backParams);
		this.rootLayout.addView(this.backButton);

		// Page caption centred across the bottom. Its placeholder text is overwritten by
		// updateControls.
		this.pageText = new TextView(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.pageText.setBackgroundDrawable(null);
		} else {
			this.pageText.setBackground(null);
		}
		this.pageText.setTextColor(Color.BLACK);
		// The size is cast to int, so a zoom of 1.1 gives 16 rather than 16.5.
		this.pageText.setTextSize((int) (15.0f * activity.getZoomScale()));
		this.pageText.setGravity(Gravity.CENTER);
		this.pageText.setText("text");
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the caption 30 scaled units above the bottom edge so it sits over the footer.
		textParams.setMargins(0, 0, 0, (int) (30.0f * mScale));
		this.pageText.setLayoutParams(textParams);
		this.rootLayout.addView(this.pageText);

		// The next button starts with the disabled image and gets its real state from
		// updateControls.
		Bitmap next = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_next_disabled.png").getAbsolutePath());
		if (activity.getZoomScale() != 1) {
			next = CommonMethod.scaleBitmap(
					next,
					next.getWidth() * activity.getZoomScale(),
					next.getHeight() * activity.getZoomScale()
			);
		}

		this.nextButton = new ImageButton(getActivity());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.nextButton.setBackgroundDrawable(null);
		} else {
			this.nextButton.setBackground(null);
		}
		this.nextButton.setImageBitmap(next);
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToNextPage();
			}
		});
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.nextButton.setLayoutParams(nextParams);
		this.rootLayout.addView(this.nextButton);

		// Sets the caption and both button states for page 0 once the controls exist.
		updateControls();
	}

	/**
	 * Shows which range of entries is visible and enables each arrow only when moving that way is
	 * possible.
	 */
	private void updateControls() {
		// Same one-based clamping as refreshCoupons. For 6 entries on page 1 the range is 5 to 6,
		// and for an empty list it is 0 to 0.
		int nStart = pageIndex * 4 + 1;
		int nEnd = pageIndex * 4 + 4;
		int nTotal = RootActivityImpl.couponData.getEntries().size();
		if (nEnd > nTotal) {
			nEnd = nTotal;
		}
		if (nStart > nEnd) {
			nStart = nEnd;
		}

		String total = resources.getString(R.string.table_unit_before) + String.valueOf(nTotal) + resources.getString(R.string.table_unit_after);
		// Builds the caption as start, a separator, end, and the total wrapped in the unit strings
		// and brackets.
		String pageString = String.valueOf(nStart) + "\uff5e" + String.valueOf(nEnd) + "\uff08" + total + "\uff09";
		this.pageText.setText(pageString);

		Bitmap btn;
		// The back arrow is disabled only on page 0.
		if (this.pageIndex == 0) {
			//戻るボタン無効
			btn = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_back_disabled.png").getAbsolutePath());
			this.backButton.setEnabled(false);
		} else {
			//戻るボタン有効
			btn = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_back.png").getAbsolutePath());
			this.backButton.setEnabled(true);
		}
		// Scales whichever back image was chosen, or keeps it as loaded when the zoom is 1.
		Bitmap back = btn;
		if (activity.getZoomScale() != 1) {
			back = CommonMethod.scaleBitmap(
					btn,
					btn.getWidth() * activity.getZoomScale(),
					btn.getHeight() * activity.getZoomScale()
			);
		}
		this.backButton.setImageBitmap(back);

		// The next arrow is disabled once the last visible position reaches the total. This
		// includes an empty list, where both are 0.
		if (nEnd == nTotal) {
			//進むボタン無効
			btn = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_next_disabled.png").getAbsolutePath());
			this.nextButton.setEnabled(false);
		} else {
			//進むボタン有効
			btn = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "menu/menu_controll_next.png").getAbsolutePath());
			this.nextButton.setEnabled(true);
		}
		Bitmap next = btn;
		if (activity.getZoomScale() != 1) {
			next = CommonMethod.scaleBitmap(
					btn,
					btn.getWidth() * activity.getZoomScale(),
					btn.getHeight() * activity.getZoomScale()
			);
		}
		this.nextButton.setImageBitmap(next);
	}


	/**
	 * Stores the host activity and its resources for later use and shows the loading dialog, which
	 * run later closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "CouponFragment";
		// The host must be a RootActivityImpl, otherwise this cast throws.
		this.activity = (RootActivityImpl) getActivity();
		this.resources = getActivity().getResources();
		this.activity.setLoadingDialog(true);

	}


	/**
	 * Each time the screen comes back, the host layout is refreshed, the side icons and click
	 * actions of the home fragment are set, the content view is hidden and a screen view is
	 * logged.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (null != activity) {
			activity.clearPendingFlag();
			activity.updateLayout();
			activity.callCount = 9;

			if (activity.homeFragment != null) {
				// A non-negative leftNavigation selects that side icon and action for slot 0.
				// Otherwise the left icon state and listener are set to 0.
				if (leftNavigation >= 0) {
					activity.homeFragment.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else {
					activity.homeFragment.setLeftIconState(0);
					activity.homeFragment.setLeftClickListener(0);
				}
				// The right side works the same way for slot 1, falling back to state and listener
				// 2.
				if (rightNavigation >= 0) {
					activity.homeFragment.setSideIcon(rightNavigation, 1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else {
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
			}
			if (null != activity.content) {
				activity.setShowContentView(false);
			}
			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_coupon), this.getClass().getName());
		}
	}


	/**
	 * Opens any link tapped in a text view on the web screen, passing the full URI string as
	 * MOVE_URL.
	 */
	@Override
	public void onLinkClick(TextView textView, Uri uri) {
		Bundle args = new Bundle();
		args.putString("MOVE_URL", uri.toString());
		args.putString("ACCESS", "1");
		callback.navigateTo(tag, "move_web", args);
	}

	/**
	 * One table row for one coupon record, holding a thumbnail frame on the left and a text frame
	 * on the right. It also registers as the image loader callback for its thumbnail.
	 */
	private class CouponRow extends TableRow implements
			PalletImageLoader.ImageCallback {

		ImageView thumbnail;
		/**
		 * Record at the index this row was built for. The click listener reads its record id.
		 */
		CouponRecord coupon;
		/**
		 * Master coupon definition for the record. It comes from the record or from the coupon
		 * list in couponData.
		 */
		Coupon couponMaster = null;

		/** 画像読み込み用 **/
		PalletImageLoader accessor;

		/**
		 * Each row creates its own PalletImageLoader with this row as the callback.
		 */
		public CouponRow(Context context) {
			super(context);
			accessor = new PalletImageLoader(getActivity());
			accessor.setCallback(this);
		}

		/**
		 * Builds the row for entry nIndex and returns the row itself. When no master coupon
		 * matches, the row is returned with no children.
		 */
		@SuppressWarnings("deprecation")
		private TableRow createCouponRow(int nIndex) {

			float mScale = activity.getDensity();
			float mBaseScale = activity.getZoomScale();

			//クーポンレコードを取得
			this.coupon = RootActivityImpl.couponData.getEntries().get(nIndex);

			// If the record carries no master coupon, the first coupon in couponData.getCoupons()
			// with the same id is used.
			this.couponMaster = coupon.getCoupon();
			if (this.couponMaster == null) {
				for (Coupon coupon : RootActivityImpl.couponData.getCoupons()) {
					if (coupon.getId() == this.coupon.getCouponsId()) {
						couponMaster = coupon;
						break;
					}
				}
			}
			if (this.couponMaster == null) {
				return this;
			}

			// Row margin of 10 dp converted to pixels. On a density-2 screen it is 20 px, so the
			// thumbnail gets 20, 20, 10 and 20 px on its sides.
			int dips = 10;
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getActivity().getResources().getDisplayMetrics());
			// The thumbnail cell is a square 0.281 of the activity scale wide. The text cell
			// beside it is 0.64 of that scale.
			int width = (int) (activity.getScale() * 0.281);

			//サムネイルビューを作成
			FrameLayout thumbnailFrame = new FrameLayout(getActivity());
			this.thumbnail = new ImageView(getActivity());
			this.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			File file;
			Bitmap amibiousThumbnail = null;
			Bitmap thumbnailImage = null;
			// limitType chooses where the validity period comes from. 0 uses the master coupon's
			// expiration start and end, and 1 uses the record's issue, created and expiry dates.
			// Normal, scratch and campaign coupons keep 0, while birthday, stamp, install and
			// introduce coupons use 1.
			int limitType = 0;

			//クーポン画像を設定
			if (this.couponMaster.getCategory() == CouponCategory.COUPON_NORMAL) {
				//通常クーポン
				file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_nomal.png");
				limitType = 0;
			} else if (this.couponMaster.getCategory() == CouponCategory.COUPON_BIRTH) {
				hasBirthCoupon = true;
				//誕生日クーポン
				file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_present.png");
				limitType = 1;
			} else if (this.couponMaster.getCategory() == CouponCategory.COUPON_PROMOTION) {
				//スクラッチクーポン
				if (coupon.isScratched()) {
					//スクラッチは削り済みを取得
					file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_scratch_get.png");
				} else {
					//スクラッチは未削り状態で取得
					file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_scratch_new.png");
				}
			} else if (this.couponMaster.getCategory() == CouponCategory.COUPON_STAMP) {
				//スタンプクーポン
				file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_complete.png");
				limitType = 1;
			} else if (this.couponMaster.getCategory() == CouponCategory.COUPON_INSTALL) {
				//アプリダウンロードクーポン
				file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_install.png");
				limitType = 1;
			} else if (this.couponMaster.getCategory() == CouponCategory.COUPON_INTRODUCE) {
				//お友達紹介クーポン
				file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_friends.png");
				limitType = 1;
			} else if (this.couponMaster.getCategory() == CouponCategory.COUPON_CAMPAIGN) {
				//キャンペーンクーポン
				file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_campaign.png");
			} else {
				file = null;
			}
			// A category outside the listed ones leaves the file null, so no icon is loaded.
			if (null != file) {
				thumbnailImage = BitmapLoader.loadBitmap(file.getAbsolutePath());
				if (activity.getZoomScale() != 1) {
					amibiousThumbnail = CommonMethod.scaleBitmap(
							thumbnailImage,
							thumbnailImage.getWidth() * activity.getZoomScale(),
							thumbnailImage.getHeight() * activity.getZoomScale()
					);
				} else {
					amibiousThumbnail = thumbnailImage;
				}
				this.thumbnail.setImageBitmap(amibiousThumbnail);
			}
			thumbnailFrame.addView(this.thumbnail);

			// Single-line grey label for the remaining-validity text, drawn over the lower part of
			// the icon.
			TextView datetimeText = new TextView(getActivity());
			datetimeText.setGravity(Gravity.CENTER_HORIZONTAL);
			datetimeText.setTextSize(10.0f * activity.getZoomScale());
			datetimeText.setTextColor(Color.parseColor("#686866"));
			datetimeText.setPadding(10, 0, 10, 0);
			datetimeText.setEllipsize(TextUtils.TruncateAt.END);
			datetimeText.setSingleLine(true);

			//日付を取得
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The record's current time is preferred over the device clock, so server time decides
			// whether a coupon has started.
			final Date nowTime;

			//NULLの場合はローカルタイムを設定
			if (this.coupon.getCurrentTime() == null) {
				nowTime = calendar.getTime();
			} else {
				nowTime = this.coupon.getCurrentTime();
			}
			// A start time left at 0 means the coupon has not started, and an end time left at 0
			// means it has no expiry. These two values choose the label below.
			long startTime = 0;
			long endTime = 0;
			//期間を表示
			if (limitType == 0) {
				// For limitType 0 the coupon counts as started when its expiration start is
				// earlier than now, or when it has no start at all.
				if (null != couponMaster.getExpirationStart()) {
					//有効期間の開始時間が現在時刻よりも過去の場合
					if (couponMaster.getExpirationStart().getTime() < nowTime.getTime()) {
						startTime = nowTime.getTime();
					}
				} else {
					startTime = nowTime.getTime();
				}
				if (null != couponMaster.getExpirationEnd()) {
					endTime = couponMaster.getExpirationEnd().getTime();
				}
			} else if (limitType == 1) {
				// For limitType 1 nothing is set without an expiry date, so such a coupon shows
				// the not-yet-started text.
				if (null != coupon.getExpiryDate()) {
					//クーポン発行日が現在時刻よりも過去の場合
					long issueDate = coupon.getIssueDate().getTime();
					if (issueDate < nowTime.getTime()) {
						startTime = nowTime.getTime();
					}

					// For birthday coupons the start also counts as reached while the expiry is
					// still in the future. issueDate is also replaced by the created date for the
					// comparison below.
					if (this.couponMaster.getCategory() == CouponCategory.COUPON_BIRTH) {
						//誕生日クーポンの場合は追加処理
						issueDate = coupon.getCreatedDate().getTime();
						if (coupon.getExpiryDate().getTime() > nowTime.getTime()) {
							//有効期限が現在時刻よりも未来の場合
							startTime = nowTime.getTime();
						}
					}
					endTime = coupon.getExpiryDate().getTime();
					// An expiry equal to the issue date (or the created date for birthday coupons)
					// is treated as no expiry.
					if (endTime == issueDate) {
						endTime = 0;
					}
				}
			}
			//時間表記を表示する
			if (startTime == 0) {
				//開始前の場合
				datetimeText.setText(resources.getString(R.string.coupon_limit_before));
			} else if (endTime == 0) {
				//有効期限が無い場合
				datetimeText.setText(resources.getString(R.string.coupon_limit_without));
			} else {
				String prefix = resources.getString(R.string.term_unit_before);
				String postfix = resources.getString(R.string.term_unit_after);

				// Remaining days are counted from a reference time corrected by the gap between
				// the stored system time and the coupon's server time.
				long couponCurrentTime;
				if (this.coupon.getCurrentTime() == null) {
					couponCurrentTime = nowTime.getTime();
				} else {
					couponCurrentTime = this.coupon.getCurrentTime().getTime();
				}
				long appTime = AppSettings.getInstance(activity.getApplicationContext()).getSystemTime(activity.appId);
				long diff = appTime - couponCurrentTime;
				Date currentTime = new Date();
				// With an app time 60,000 ms ahead of the coupon time, the reference becomes
				// device time minus 60,000 ms. With no gap it is plain device time.
				serverTimeOffset = currentTime.getTime() - diff;
				// Integer division truncates, so an end 2.5 days (216,000,000 ms) after the
				// reference shows 2 days.
				datetimeText.setText(prefix + String.valueOf((int) ((endTime - serverTimeOffset) / 1000 / (60 * 60 * 24))) + postfix);
			}

			FrameLayout.LayoutParams aspectParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			// Places the label at 76 percent of the icon height, so a 100 px icon puts it 76 px
			// from the top of the frame.
			aspectParams.topMargin = (int) (amibiousThumbnail.getHeight() * 0.76);
			datetimeText.setLayoutParams(aspectParams);
			thumbnailFrame.addView(datetimeText);

			//テキストフレームを作成
			LinearLayout textLayout = createCouponInfo(nIndex);

			//サムネイルビューと区画を設定
			LayoutParams thumbnailParams = new LayoutParams(
					width,
					width
			);
			thumbnailParams.setMargins(margin, margin, margin / 2, margin);
			addView(thumbnailFrame, thumbnailParams);

			//テキストフレームと区画を設定
			LayoutParams textParams = new LayoutParams(
					(int) (activity.getScale() * 0.64),
					LayoutParams.MATCH_PARENT
			);
			textParams.setMargins(margin / 2, margin / 2, margin, margin / 2);
			addView(textLayout, textParams);

			// Even indices get the white row background and odd ones the grey background, giving
			// alternating stripes across pages.
			if (nIndex % 2 == 0) {
				Bitmap bg = BitmapLoader.loadBitmap(new File(AppSettings
						.getInstance(activity.getApplicationContext())
						.getImageDirectory() + "news/news_list_bg_white.png").getAbsolutePath());
				BitmapDrawable drawable = new BitmapDrawable(resources, bg);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					this.setBackgroundDrawable(drawable);
				} else {
					this.setBackground(drawable);
				}
			} else {
				Bitmap bgImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() +
						"news/news_list_bg_gray.png").getAbsolutePath());
				BitmapDrawable drawable = new BitmapDrawable(resources, bgImage);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					this.setBackgroundDrawable(drawable);
				} else {
					this.setBackground(drawable);
				}
			}

			// Tapping anywhere on the row opens the detail screen for this record's id.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putInt("COUPON_ID", coupon.getRecordId());
					callback.navigateTo(tag, "move_coupon_detail", args);
				}
			};
			this.setOnClickListener(listener);

			return this;
		}

		/**
		 * Builds the right-hand column: a bold title, one or two lines of validity dates, and a
		 * bottom-right caption with an arrow pointing to the detail screen.
		 */
		@SuppressWarnings("deprecation")
		private LinearLayout createCouponInfo(int nIndex) {
			float mScale = activity.getDensity() * activity.getZoomScale();

			// 13 dp converted to pixels, half of which becomes the arrow's bottom margin.
			int dips = 13;
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getActivity().getResources().getDisplayMetrics());

			//テキストフレームを作成
			LinearLayout textFrame = new LinearLayout(getActivity());
			textFrame.setOrientation(LinearLayout.VERTICAL);

			//クーポンのタイトルを設定
			final TextView titleText = new TextView(getActivity());
			titleText.setTextSize(14.0f * activity.getZoomScale());
			titleText.setTypeface(null, Typeface.BOLD);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setTextColor(Color.parseColor("#646464"));
			// Ellipsizing needs the laid-out width, so it runs on the first global layout. The
			// listener then removes itself so it runs only once.
			titleText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					titleText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					int limitline = 3;
					CommonMethod.ellipsizeToLines(titleText, limitline, TextUtils.TruncateAt.END);
				}
			});
			titleText.setText(couponMaster.getTitle());
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT
			);
			// This margin is not applied to the title, which is added without parameters. It is
			// copied to the date text's top margin below.
			titleParams.topMargin = (int) (10.0f * mScale);
			textFrame.addView(titleText);
			titleText.invalidate();

			//クーポンの有効期限設定の為、テキストフレームを作成設定
			TextView infoText = new TextView(getActivity());
			infoText.setTextSize((int) (11.0f * activity.getZoomScale()));
			infoText.setEllipsize(TextUtils.TruncateAt.END);
			infoText.setTextColor(Color.parseColor("#9b9b9b"));
			infoText.setMaxLines(2);

			// Date patterns chosen by the default locale string. Strings containing ja, or equal
			// to zh_TW or yo, use year first, strings containing th or vi use day first, and every
			// other locale uses month first.
			String[] fmtStr = new String[]{"yyyy/MM/dd HH:mm", "MM/dd/yyyy HH:mm", "dd/MM/yyyy HH:mm"};
			int fmtIdx = 0;
			DateFormat format;
			String startText;
			String endText;
			try {
				//クーポン追加日付
				if(activity != null && (couponMaster.getCategory() == CouponCategory.COUPON_BIRTH ||
					couponMaster.getCategory() == CouponCategory.COUPON_STAMP ||
					couponMaster.getCategory() == CouponCategory.COUPON_INSTALL ||
					couponMaster.getCategory() == CouponCategory.COUPON_INTRODUCE)
				) {
					// Birthday, stamp, install and introduce coupons show their issue date as the
					// start and their expiry as the end.
					if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")
					) {
						format = new SimpleDateFormat(fmtStr[fmtIdx++]);
					} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						format = new SimpleDateFormat(fmtStr[fmtIdx+2]);
					} else {
						format = new SimpleDateFormat(fmtStr[fmtIdx+1]);
					}
					// The end date is left empty when there is no expiry or it equals the issue
					// date, matching the no-expiry rule in createCouponRow.
					startText = format.format(coupon.getIssueDate());
					//クーポン有効期限
					if (coupon.getExpiryDate() != null && coupon.getIssueDate().compareTo(coupon.getExpiryDate()) != 0) {
						endText = format.format(coupon.getExpiryDate());
					} else {
						endText = "";
					}
				} else {
					if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")
					) {
						format = new SimpleDateFormat(fmtStr[fmtIdx++]);
					} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						format = new SimpleDateFormat(fmtStr[fmtIdx+2]);
					} else {
						format = new SimpleDateFormat(fmtStr[fmtIdx+1]);
					}

					//クーポン有効期間の開始
					startText = format.format(couponMaster.getExpirationStart());
					//クーポン有効期限
					if (couponMaster.getExpirationEnd() != null) {
						// Other categories show the master coupon's expiration start, and its end
						// when one is set.
						endText = format.format(couponMaster.getExpirationEnd());
					} else {
						endText = "";
					}
				}
			} catch (Exception e) {
				// Any failure while reading or formatting the dates leaves both texts empty, so no
				// period line is shown.
				startText = "";
				endText = "";
			}

			//クーポンの有効期限期間の設定を表示
			if (!endText.isEmpty() && !endText.equals("")) {
				// Both dates give two labelled lines, only a start gives one line, and with
				// neither the text stays blank.
				infoText.setText(resources.getString(R.string.coupon_limit_start) + " : " + startText +
						"\n" + resources.getString(R.string.coupon_limit_end) + " : " + endText);
			} else if (!startText.isEmpty() && !startText.equals("")) {
				infoText.setText(resources.getString(R.string.coupon_limit_start) + " : " + startText);
			}

			LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
					(int) (activity.getScale() * 0.67),
					LayoutParams.WRAP_CONTENT
			);
			infoParams.topMargin = titleParams.topMargin;
			infoText.setLayoutParams(infoParams);
			textFrame.addView(infoText);

			//詳細への誘導フレームを設定
			FrameLayout numberFrame = new FrameLayout(getActivity());
			// Frame 0.63 of the scale wide that fills the rest of the column height, so its
			// children sit at the bottom right of the row.
			numberFrame.setLayoutParams(new LinearLayout.LayoutParams((int) (activity.getScale() * 0.63), LayoutParams.MATCH_PARENT));

			//詳細画面への誘導テキストを設定
			TextView caution = new TextView(getActivity());
			caution.setTextColor(Color.parseColor("#fa3c3e"));
			caution.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			caution.setText(resources.getString(R.string.coupon_page_move));
			FrameLayout.LayoutParams capParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT
			);
			capParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			// The caption's right margin leaves room for the arrow, which is about 24 scaled units
			// wide, plus one percent of the scale.
			capParams.bottomMargin = (int) (activity.getScale() * 0.01);
			capParams.rightMargin = (int) (mScale * 24.0f + activity.getScale() * 0.01);
			caution.setLayoutParams(capParams);
			numberFrame.addView(caution);
			textFrame.addView(numberFrame);

			//矢印画像を設定
			Bitmap arrow = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_listIcon_arrow.png").getAbsolutePath());
			// The arrow is scaled by the zoom factor and its view is sized to the scaled bitmap
			// exactly.
			if (activity.getZoomScale() != 1) {
				arrow = CommonMethod.scaleBitmap(
						arrow,
						arrow.getWidth() * activity.getZoomScale(),
						arrow.getHeight() * activity.getZoomScale()
				);
			}
			ImageView arrowImage = new ImageView(getActivity());
			arrowImage.setImageBitmap(arrow);
			FrameLayout.LayoutParams aspectParams = new FrameLayout.LayoutParams(
					arrow.getWidth(),
					arrow.getHeight()
			);
			aspectParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			aspectParams.bottomMargin = margin / 2;
			aspectParams.rightMargin = (int) (activity.getScale() * 0.001);
			arrowImage.setLayoutParams(aspectParams);
			numberFrame.addView(arrowImage);

			return textFrame;
		}

		/**
		 * Loader callback that puts a downloaded image into the thumbnail. When the zoom is not 1
		 * it is first scaled to a square of 175 times the zoom, so a zoom of 2 gives 350 by 350.
		 */
		@Override
		public void onImageLoaded(Bitmap image, String url) {
			int nRowHeight = 175;
			Bitmap mainImage;
			if (activity.getZoomScale() != 1) {
				mainImage = CommonMethod.scaleBitmap(
						image,
						(int) (nRowHeight * activity.getZoomScale()), (int) (nRowHeight * activity.getZoomScale())
				);
			} else {
				mainImage = image;
			}
			thumbnail.setImageBitmap(mainImage);
		}

	}

}
