/*
 * Shows a point card or members card screen: a card image, an optional point total and limit date
 * drawn over it, a tappable barcode, and rows of image buttons that open web pages or other
 * screens. onCreateView inflates the root layout once and starts a background thread (run). That
 * thread waits 400 ms and then posts to the main thread. There, if the shared card details report
 * code "200" and no refresh is running, buildCardView creates every child view in code. Card type
 * "3" and card type "2" choose the card image file and which buttons and texts appear.
 * Pull-to-refresh sets the refreshing flag and asks the activity for fresh data after 2 s.
 * refreshCardView pushes the shared data into the views buildCardView already made and clears the
 * flag.
 */
package app.point;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

import navigation.ActivityContext;

/**
 * Runnable is implemented so that run() can serve as the body of the thread started in
 * onCreateView; the image-load callback is implemented with an empty body.
 */
public class PointCardFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {

	//ポイントカードレイアウト
	RelativeLayout rootView;
	/**
	 * Holds the card image and, for card type "3", the point total and limit-date texts layered
	 * over it.
	 */
	FrameLayout cardFrame;
	ImageView button;
	ImageView changeButton;
	ImageView ownerButton;
	/**
	 * Created only for card type "3", so it is null for other card types; refreshCardView checks
	 * for that.
	 */
	TextView pointCountText; //ポイント
	TextView pointLabel;
	/**
	 * Row holding the use and about buttons; it is shown when viewMode is "A", while the owner row
	 * is hidden.
	 */
	FrameLayout useLayout;
	LinearLayout memberInfoLayout;
	TextView nameText; //氏名
	TextView subtitleText; //裏面タイトル
	TextView detailText; //裏面内容
	/**
	 * Created only when stamp/coupon is enabled, so every later access is guarded by the same
	 * flag.
	 */
	FrameLayout couponLayout;
	FrameLayout lscLayout;
	ImageView cardImage;
	LinearLayout contentLayout;
	SwipeRefreshLayout refreshLayout;

	/**
	 * Row holding the change button; its bottom padding depends on viewMode and the stamp/coupon
	 * flag.
	 */
	FrameLayout changeLayout;
	FrameLayout ownerLayout;

	public boolean isLoaded = false;

	//現在のカード番号
	String memberNumber = "";

	//ポイントカードイメージ
	String cardImageUrl;
	//バーコード表示タイプ
	String barcodeType;

	/**
	 * Cast from the host activity in onCreate, so the host must be a RootActivityImpl or the cast
	 * throws ClassCastException.
	 */
	RootActivityImpl activity;
	Resources resources;

	//アプリ現在状態
	public boolean refreshing = false; //リフレッシュ中ステータス

	/**
	 * Picks which button rows are visible: "A" (case-insensitive) shows the use and coupon rows
	 * and hides the owner and LSC rows, and any other value does the reverse. Both URL loaders set
	 * it back to "A".
	 */
	String viewMode = "A";

	ActivityContext pointHelper;

	/**
	 * Keeps the most recent popup opened by tapping the barcode.
	 */
	CartPlusPopupFragment dialog;

	/**
	 * Builds the point card image path from the image directory, for example memberNumber "12"
	 * gives imageDir + "point/point_card_j_12.png". It reads activity, so it needs onCreate to
	 * have run.
	 */
	private void loadPointCardUrl(String memberNumber) {
		String fileName = String.format("point_card_j_%s.png", memberNumber);
		String cardImageName = fileName;
		//ポイントカード描画URL
		Context contxt = activity.getApplicationContext();
		AppSettings appSettings = AppSettings.getInstance(contxt);
		cardImageUrl = appSettings.getImageDirectory() + "point/" + cardImageName;
		viewMode = "A";
	}

	/**
	 * Builds the members card image path. The number is parsed as an int and one-digit values get
	 * a leading zero. A null, empty or "0" number falls back to card 01. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException, which is not caught here.
	 */
	private void loadMembersCardUrl(String memberNumber) {
		String cardImageName;
		if (memberNumber != null && !memberNumber.equals("") && !memberNumber.equals("0")) {
			int memberNo = Integer.parseInt(memberNumber);
			String fileName = "point/members_card_" + memberNo + ".png";
			// Examples: "5" gives members_card_05.png, "12" gives members_card_12.png, and "007"
			// parses to 7 and gives members_card_07.png.
			if (memberNo < 10) {
				fileName = "point/members_card_0" + memberNo + ".png";
			}
			cardImageName = fileName;
		} else {
			cardImageName = "point/members_card_01.png";
		}
		//ポイントカード描画URL
		Context contxt = activity.getApplicationContext();
		AppSettings appSettings = AppSettings.getInstance(contxt);
		cardImageUrl = appSettings.getImageDirectory() + cardImageName;
		viewMode = "A";
	}

	/**
	 * Builds the whole screen on the main thread, appending to contentLayout in this order: card
	 * frame, divider, barcode, divider, then the button rows or member texts for the card type,
	 * then the refresh listener. Each call adds new views, so calling it twice would duplicate the
	 * content.
	 */
	private void buildCardView() {
		//設定読み込み
		activity.loadSettings();
		float scale = activity.getZoomScale();
		//カードグループデータの取得
		refreshLayout = rootView.findViewById(R.id.refresh_point_cart);
		ScrollView scrollView = refreshLayout.findViewById(R.id.scrollView1);
		contentLayout = scrollView.findViewById(R.id.point_frame);
		cardFrame = new FrameLayout(getActivity());
		cardFrame.setBackgroundColor(Color.parseColor("#ffffff"));

		//カート・プラスカード番号
		memberNumber = RootActivityImpl.cartPlusDetails.getClassId();
		// A null or empty class id is treated as card "1".
		if (memberNumber == null || memberNumber.equals("")) {
			memberNumber = "1";
		}
		// Card type "3" uses the point card image and type "2" the members card image. Any other
		// type leaves cardImageUrl as it was before.
		if (RootActivityImpl.appInfo.getCardType().equals("3")) {
			loadPointCardUrl(memberNumber);
		} else {
			if (RootActivityImpl.appInfo.getCardType().equals("2")) {
				loadMembersCardUrl(memberNumber);
			}
		}
		BitmapFactory.Options optionsSize = new BitmapFactory.Options();
		// With inScaled false the file is decoded at its own pixel size, with no density scaling;
		// the app zoom scale is then applied by hand below.
		optionsSize.inScaled = false;
		Bitmap cardBitmap = BitmapLoader.loadBitmap(cardImageUrl, optionsSize);
		cardImage = new ImageView(getActivity());
		if (cardBitmap != null) {
			//レイアウト描画
			if (activity.getZoomScale() != 1.0f) {
				// For example, an 800x500 image at zoom 1.5 becomes 1200x750, and the layout
				// params below use that scaled size.
				cardBitmap = CommonMethod.scaleBitmap(cardBitmap, cardBitmap.getWidth() * scale, cardBitmap.getHeight() * scale);
			}
			cardImage.setImageBitmap(cardBitmap);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardBitmap.getWidth(), cardBitmap.getHeight());
			params.gravity = Gravity.CENTER_HORIZONTAL;
			cardImage.setLayoutParams(params);
			//レイアウトへセット
			cardFrame.addView(cardImage);
			contentLayout.addView(cardFrame);
		} else {
			// If the card image fails to load, the default members card is decoded only to size
			// the ImageView. No bitmap is set, so the frame shows white at that size.
			Bitmap defaultBitmap = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "members_card_01.png", optionsSize);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(defaultBitmap.getWidth(), defaultBitmap.getHeight());
			params.gravity = Gravity.CENTER_HORIZONTAL;
			cardImage.setLayoutParams(params);
			cardFrame.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			cardFrame.addView(cardImage);
			contentLayout.addView(cardFrame);
		}
		//Point表記とポイント表記
		if (RootActivityImpl.appInfo.getCardType().equals("3")) {//ポイント総数
			// The point total is a text view added to cardFrame after the image, so it is drawn
			// over the card.
			pointCountText = new TextView(getActivity());
			pointCountText.bringToFront();
			pointCountText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			pointCountText.setTextSize((int) (55f * scale));
			pointCountText.setMaxLines(1);
			// Values longer than 8 characters are shown blank. Shorter values are parsed and
			// grouped in the US locale, for example "12345" becomes "12,345". A non-numeric value
			// throws NumberFormatException.
			if (RootActivityImpl.cartPlusDetails.getCurrentPoint().length() > 8) {
				pointCountText.setText("");
			} else {
				pointCountText.setText(String.format(Locale.US, "%,d", Integer.valueOf(RootActivityImpl.cartPlusDetails.getCurrentPoint())));
			}
			pointCountText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
			pointCountText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (pointCountText != null) {
				pointCountText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			}
			pointCountText.setBackground(null);
			//ポイントの数の設定
			FrameLayout.LayoutParams params;
			// Sizes are fractions of activity.getScale(). With 1080 the box is 594x162, the top
			// margin is 378 (0.35) and the right margin is 151. When the scale is exactly 1440, a
			// 0.36 factor gives a top margin of 518.
			params = new FrameLayout.LayoutParams((int) (0.55 * (int) activity.getScale()), (int) (0.15 * activity.getScale()));
			params.gravity = Gravity.TOP | Gravity.END;
			if (activity.getScale() == 1440) {
				params.topMargin = (int) (0.36 * activity.getScale());
			} else {
				params.topMargin = (int) (0.35 * activity.getScale());
			}
			params.rightMargin = (int) (0.14 * activity.getScale());
			pointCountText.setLayoutParams(params);
			cardFrame.addView(pointCountText);

			// The limit date sits lower over the card, at 0.51 of the base length from the top and
			// 0.08 from the right.
			pointLabel = new TextView(getActivity());
			pointLabel.bringToFront();
			pointLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			pointLabel.setText(RootActivityImpl.cartPlusDetails.getLimitDate());
			pointLabel.setMaxLines(1);
			pointLabel.setTextSize((int) (14f * scale));
			pointLabel.setTypeface(Typeface.SANS_SERIF);
			if (pointLabel != null) {
				pointLabel.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			}
			pointLabel.setBackground(null);
			//ラベルの設定
			params = new FrameLayout.LayoutParams((int) (0.55 * (int) activity.getScale()), (int) (0.15 * activity.getScale()));
			params.gravity = Gravity.TOP | Gravity.END;
			params.rightMargin = (int) (0.08 * activity.getScale());
			params.topMargin = (int) (0.51 * activity.getScale());
			pointLabel.setLayoutParams(params);
			cardFrame.addView(pointLabel);
		}

		//ディバイダ
		FrameLayout dividerView = new FrameLayout(getActivity());
		FrameLayout.LayoutParams params;
		// The divider is one base length wide and 1 pixel high.
		params = new FrameLayout.LayoutParams((int) (1f * activity.getScale()), 1);
		dividerView.setBackgroundColor(Color.parseColor("#c8c7cc"));
		dividerView.setLayoutParams(params);
		contentLayout.addView(dividerView);

		//バーコードレイアウト
		FrameLayout barcodeView = new FrameLayout(getActivity());
		// The barcode container is 0.25 of the base length high, for example 270 at 1080; the
		// barcode image inside is 0.15 high and centered.
		params = new FrameLayout.LayoutParams((int) (1f * activity.getScale()), (int) (0.25 * activity.getScale()));
		barcodeView.setLayoutParams(params);
		barcodeView.setBackgroundColor(Color.WHITE);
		// The barcode value is the point number with spaces removed followed by the first mobile
		// number, for example "1234 5678" and "90" give "1234567890".
		String barcodeNumber = RootActivityImpl.appInfo.getPointNumber().replaceAll(" ", "") + RootActivityImpl.cartPlusDetails.getFirstMobileNumber();
		//メンバーズカードでバーコード番号が空の場合は会員番号を使う
		if (RootActivityImpl.appInfo.getCardType().equals("2")) {
			if (TextUtils.isEmpty(barcodeNumber)) {
				// The member id is zero-padded to 7 digits, for example 42 becomes "0000042"; a
				// non-numeric id throws NumberFormatException.
				barcodeNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMemberId()));
			}
		}
		ImageView imageView = new ImageView(getActivity());

		try {
			BarcodeFormat format = null;
			// While the drawer is open, EAN-13 is used whatever the configured barcode type is.
			if (activity.isDrawerOpen) {
				format = BarcodeFormat.EAN_13;
			} else {
				// barcodeType is read once in onCreate: "0" is Code 128, "1" is EAN-13, "2" is
				// Codabar with start/stop characters added, "3" is Code 39, and any other value is
				// Code 128.
				switch (barcodeType) {
					case "0":
						format = BarcodeFormat.CODE_128;
						break;
					case "1":
						format = BarcodeFormat.EAN_13;
						break;
					case "2":
						format = BarcodeFormat.CODABAR;
						barcodeNumber = normalizeCodabarText(barcodeNumber);
						break;
					case "3":
						format = BarcodeFormat.CODE_39;
						break;
					default:
						format = BarcodeFormat.CODE_128;
						break;
				}
			}

			// encodeBarcode returns null when ZXing rejects the contents for the format, for
			// example a value EAN-13 cannot hold. In that case the same value is encoded again as
			// Code 128.
			Bitmap imageBitmap = encodeBarcode(barcodeNumber, format, 1450, 250);
			if (imageBitmap == null) {
				imageBitmap = encodeBarcode(barcodeNumber, BarcodeFormat.CODE_128, 1450, 250);
			}
			// If both attempts return null, or a WriterException is thrown and swallowed below,
			// the image view stays empty while the white container remains.
			imageView.setImageBitmap(imageBitmap);  //バーコードのイメージ設定
		} catch (WriterException e) {
		}

		params = new FrameLayout.LayoutParams((int) (1f * activity.getScale()), (int) (0.15 * activity.getScale()));
		params.gravity = Gravity.CENTER;
		imageView.setLayoutParams(params);
		barcodeView.addView(imageView);

		// Tapping anywhere in the barcode area opens the popup with TYPE "CART_PLUS_SYSTEM"; the
		// instance assigned to dialog is the one that is shown.
		barcodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				CartPlusPopupFragment.newInstance();
				dialog = CartPlusPopupFragment.newInstance();

				Bundle args = new Bundle();
				args.putString("TYPE", "CART_PLUS_SYSTEM");
				dialog.setArguments(args);

				dialog.show(ft, "Tag");
			}
		});
		contentLayout.addView(barcodeView);
		//ディバイダ
		params = new FrameLayout.LayoutParams((int) (1f * activity.getScale()), 1);
		dividerView = new FrameLayout(getActivity());
		dividerView.setBackgroundColor(Color.parseColor("#c8c7cc"));
		dividerView.setLayoutParams(params);
		contentLayout.addView(dividerView);
		//本人・コピーボタン
		if (RootActivityImpl.appInfo.getCardType().equals("3")) {
			// For point cards the rows are added in this order: owner, use/about, change, optional
			// stamp/coupon, LSC/maintenance. Visibility toggles by viewMode then show one of each
			// alternative pair.
			ownerLayout = new FrameLayout(getActivity());

			Bitmap imgBitmap = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_owner.png", optionsSize);
			if (activity.getZoomScale() != 1.0f) {
				imgBitmap = CommonMethod.scaleBitmap(imgBitmap, imgBitmap.getWidth() * scale, imgBitmap.getHeight() * scale);
			}
			ownerButton = new ImageView(getActivity());
			ownerButton.setImageBitmap(imgBitmap);

			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(imgBitmap.getWidth(), imgBitmap.getHeight());
			param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			param.topMargin = (int) (0.04 * activity.getScale());
			param.bottomMargin = (int) (0.04 * activity.getScale());
			ownerButton.setLayoutParams(param);
			ownerLayout.addView(ownerButton);
			contentLayout.addView(ownerLayout);

			// The branch is chosen from ownerUrl at build time, but the click reads the field
			// again. A non-empty URL opens it in the web screen, and an empty one saves the app id
			// and goes to the login screen.
			String url = activity.appConfig2.ownerUrl;
			if (url != null && !url.equals("")) {
				ownerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("MOVE_URL", activity.appConfig2.ownerUrl);
						bundle.putString("ACCESS", "1");
						callback.navigateTo(tag, "move_web", bundle);
					}
				});
			} else {
				ownerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppSettings.getInstance(getContext()).saveAppId(activity.appId);
						activity.navigateTo(tag, "move_login_cart_plus", null);
					}
				});
			}
			//アプリ利用時ボタン
			useLayout = new FrameLayout(getActivity());
			// The use button and the about button share useLayout, aligned left and right on one
			// row.
			imgBitmap = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_use.png", optionsSize);
			if (activity.getZoomScale() != 1.0f) {
				imgBitmap = CommonMethod.scaleBitmap(imgBitmap, imgBitmap.getWidth() * scale, imgBitmap.getHeight() * scale);
			}
			button = new ImageView(getActivity());
			button.setImageBitmap(imgBitmap);

			param = new FrameLayout.LayoutParams(imgBitmap.getWidth(), imgBitmap.getHeight());
			param.gravity = Gravity.TOP | Gravity.START;
			param.topMargin = (int) (0.04 * activity.getScale());
			param.leftMargin = (int) (0.045 * activity.getScale());
			param.bottomMargin = (int) (0.04 * activity.getScale());
			button.setLayoutParams(param);
			useLayout.addView(button);
			contentLayout.addView(useLayout);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", activity.appConfig2.useUrl);
					bundle.putString("ACCESS", "1");
					// The URL is read from appConfig2 at click time, so later config changes are
					// picked up without rebuilding.
					callback.navigateTo(tag, "move_web", bundle);
				}
			});
			//アプリの詳細ボタン
			imgBitmap = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_about_j.png", optionsSize);
			if (activity.getZoomScale() != 1.0f) {
				imgBitmap = CommonMethod.scaleBitmap(imgBitmap, imgBitmap.getWidth() * scale, imgBitmap.getHeight() * scale);
			}
			button = new ImageView(getActivity());
			button.setImageBitmap(imgBitmap);

			param = new FrameLayout.LayoutParams(imgBitmap.getWidth(), imgBitmap.getHeight());
			param.gravity = Gravity.TOP | Gravity.RIGHT;
			param.topMargin = (int) (0.04 * activity.getScale());
			param.rightMargin = (int) (0.045 * activity.getScale());
			param.bottomMargin = (int) (0.04 * activity.getScale());
			button.setLayoutParams(param);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", activity.appConfig2.aboutUrl);
					bundle.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", bundle);
				}
			});
			// The about button goes into useLayout, not into its own row, so hiding useLayout
			// hides both buttons.
			useLayout.addView(button);

			if (viewMode.equalsIgnoreCase("A")) {
				ownerLayout.setVisibility(View.GONE);
				useLayout.setVisibility(View.VISIBLE);
			} else {
				ownerLayout.setVisibility(View.VISIBLE);
				useLayout.setVisibility(View.GONE);
			}

			//変更ボタン
			changeLayout = new FrameLayout(getActivity());
			// The change button opens the setting-transfer screen and is added for every point
			// card.
			Bitmap imgBitmap2 = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_before-change.png", optionsSize);
			if (activity.getZoomScale() != 1.0f) {
				imgBitmap2 = CommonMethod.scaleBitmap(imgBitmap2, imgBitmap2.getWidth() * scale, imgBitmap2.getHeight() * scale);
			}

			changeButton = new ImageView(getActivity());
			changeButton.setImageBitmap(imgBitmap2);

			FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(imgBitmap2.getWidth(), imgBitmap2.getHeight());
			param2.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// With viewMode "A" and no stamp/coupon row, the change row gets a bottom padding of
			// 0.2 of the base length (216 at 1080). This matches the 0.2 bottom margin the coupon
			// buttons would otherwise add.
			if (viewMode.equalsIgnoreCase("A")) {
				if (activity.appConfig2.stampCouponEnabled == false) {
					changeLayout.setPadding(0, 0, 0, (int) (0.2 * activity.getScale()));
				}
			} else {
				changeLayout.setPadding(0, 0, 0, 0);
			}
			changeButton.setLayoutParams(param2);
			changeLayout.addView(changeButton);
			contentLayout.addView(changeLayout);
			changeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navigateTo(tag, "move_settingtrans", null);
				}
			});
			//**** スタンプ・クーポンのボタン ****
			if (activity.appConfig2.stampCouponEnabled) {
				// The stamp button is aligned left and the coupon button right; each has a 0.2
				// bottom margin.
				couponLayout = new FrameLayout(getActivity());
				//スタンプ
				imgBitmap2 = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_stamp.png", optionsSize);
				if (activity.getZoomScale() != 1.0f) {
					imgBitmap2 = CommonMethod.scaleBitmap(imgBitmap2, imgBitmap2.getWidth() * scale, imgBitmap2.getHeight() * scale);
				}
				button = new ImageView(getActivity());
				button.setImageBitmap(imgBitmap2);

				param2 = new FrameLayout.LayoutParams(imgBitmap2.getWidth(), imgBitmap2.getHeight());
				param2.gravity = Gravity.TOP | Gravity.START;
				param2.topMargin = (int) (0.04 * activity.getScale());
				param2.leftMargin = (int) (0.045 * activity.getScale());
				param2.bottomMargin = (int) (0.2 * activity.getScale());
				button.setLayoutParams(param2);
				couponLayout.addView(button);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.navigateTo(tag, "move_stamp_cart_plus", null);
					}
				});
				//クーポン
				imgBitmap2 = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_coupon.png", optionsSize);
				if (activity.getZoomScale() != 1.0f) {
					imgBitmap2 = CommonMethod.scaleBitmap(imgBitmap2, imgBitmap2.getWidth() * scale, imgBitmap2.getHeight() * scale);
				}
				button = new ImageView(getActivity());
				button.setImageBitmap(imgBitmap2);
				param2 = new FrameLayout.LayoutParams(imgBitmap2.getWidth(), imgBitmap2.getHeight());
				param2.gravity = Gravity.TOP | Gravity.END;
				param2.topMargin = (int) (0.04 * activity.getScale());
				param2.rightMargin = (int) (0.045 * activity.getScale());
				param2.bottomMargin = (int) (0.2 * activity.getScale());
				button.setLayoutParams(param2);
				couponLayout.addView(button);
				contentLayout.addView(couponLayout);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.navigateTo(tag, "move_coupon_cart_plus", null);
					}
				});
			}

			// The LSC row holds the LSC button on the left and the maintenance button on the
			// right, and each opens its URL from appConfig2 in the web screen.
			lscLayout = new FrameLayout(getActivity());
			//LSC
			imgBitmap2 = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_lsc.png", optionsSize);
			if (activity.getZoomScale() != 1.0f) {
				imgBitmap2 = CommonMethod.scaleBitmap(imgBitmap2, imgBitmap2.getWidth() * scale, imgBitmap2.getHeight() * scale);
			}
			button = new ImageView(getActivity());
			button.setImageBitmap(imgBitmap2);

			param2 = new FrameLayout.LayoutParams(imgBitmap2.getWidth(), imgBitmap2.getHeight());
			param2.gravity = Gravity.TOP | Gravity.START;
			param2.topMargin = (int) (0.04 * activity.getScale());
			param2.leftMargin = (int) (0.045 * activity.getScale());
			param2.bottomMargin = (int) (0.2 * activity.getScale());

			button.setLayoutParams(param2);
			lscLayout.addView(button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", activity.appConfig2.lscUrl);
					bundle.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", bundle);
				}
			});
			//メンテナンス
			imgBitmap2 = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_after-mainte.png", optionsSize);
			if (activity.getZoomScale() != 1.0f) {
				imgBitmap2 = CommonMethod.scaleBitmap(imgBitmap2, imgBitmap2.getWidth() * scale, imgBitmap2.getHeight() * scale);
			}
			button = new ImageView(getActivity());
			button.setImageBitmap(imgBitmap2);

			param2 = new FrameLayout.LayoutParams(imgBitmap2.getWidth(), imgBitmap2.getHeight());
			param2.gravity = Gravity.TOP | Gravity.END;
			param2.topMargin = (int) (0.04 * activity.getScale());
			param2.rightMargin = (int) (0.045 * activity.getScale());
			param2.bottomMargin = (int) (0.2 * activity.getScale());
			button.setLayoutParams(param2);
			lscLayout.addView(button);

			contentLayout.addView(lscLayout);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("MOVE_URL", activity.appConfig2.maintenanceUrl);
					bundle.putString("ACCESS", "1");
					callback.navigateTo(tag, "move_web", bundle);
				}
			});
			// For viewMode "A" the LSC row is hidden and the coupon row is shown; otherwise the
			// reverse. couponLayout is touched only when stamp/coupon is enabled, because it
			// exists only then.
			if (viewMode.equalsIgnoreCase("A")) {
				lscLayout.setVisibility(View.GONE);
				if (activity.appConfig2.stampCouponEnabled) {
					couponLayout.setVisibility(View.VISIBLE);
				}
			} else {
				lscLayout.setVisibility(View.VISIBLE);
				if (activity.appConfig2.stampCouponEnabled) {
					couponLayout.setVisibility(View.GONE);
				}
			}
		} else if (RootActivityImpl.appInfo.getCardType().equals("2")) {
			// Members cards get no point overlay and no point-card buttons; they get an optional
			// info button and optional member text lines.
			if (RootActivityImpl.appConfig3.memberInfoButtonEnabled) {
				FrameLayout infoLayout = new FrameLayout(getActivity());

				Bitmap imgBitmap = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "members-card_info_btn.png", optionsSize);
				if (activity.getZoomScale() != 1.0f) {
					imgBitmap = CommonMethod.scaleBitmap(imgBitmap, imgBitmap.getWidth() * scale, imgBitmap.getHeight() * scale);
				}
				ImageView infoButton = new ImageView(getActivity());
				infoButton.setImageBitmap(imgBitmap);

				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(imgBitmap.getWidth(), imgBitmap.getHeight());
				param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				param.topMargin = (int) (0.04 * activity.getScale());
				infoButton.setLayoutParams(param);
				infoLayout.addView(infoButton);

				contentLayout.addView(infoLayout);

				infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The URL is read at click time, and an empty one makes the tap do
						// nothing.
						String url = RootActivityImpl.appConfig3.getMemberInfoUrl();
						if (!TextUtils.isEmpty(url)) {
							Bundle bundle = new Bundle();
							bundle.putString("MOVE_URL", url);
							bundle.putString("ACCESS", "1");
							callback.navigateTo(tag, "move_web", bundle);
						}
					}
				});
			}
			if (RootActivityImpl.appConfig2.isMemberInfoEnabled()) {
				//会員情報レイアウト
				memberInfoLayout = new LinearLayout(getActivity());
				memberInfoLayout.setOrientation(LinearLayout.VERTICAL);
				FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params1.gravity = Gravity.LEFT;
				params1.leftMargin = (int) (0.06 * activity.getScale());
				params1.rightMargin = (int) (0.06 * activity.getScale());
				params1.topMargin = (int) (0.04 * activity.getScale());
				memberInfoLayout.setLayoutParams(params1);

				nameText = new TextView(getActivity()); //氏名
				nameText.setGravity(Gravity.LEFT);
				nameText.setText(RootActivityImpl.cartPlusDetails.getMember1());
				nameText.setMaxLines(1);
				nameText.setEllipsize(TextUtils.TruncateAt.END);
				nameText.setTextSize((int) (14 * scale));
				nameText.setTypeface(Typeface.SANS_SERIF);
				nameText.setTextColor(Color.rgb(0, 0, 0));
				memberInfoLayout.addView(nameText);

				subtitleText = new TextView(getActivity()); //裏面題目
				subtitleText.setGravity(Gravity.LEFT);
				subtitleText.setText(RootActivityImpl.cartPlusDetails.getMember2());
				subtitleText.setMaxLines(1);
				subtitleText.setEllipsize(TextUtils.TruncateAt.END);
				subtitleText.setTextSize((int) (14 * scale));
				subtitleText.setTypeface(Typeface.SANS_SERIF);
				subtitleText.setTextColor(Color.rgb(0, 0, 0));
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT;
				params.topMargin = (int) (0.01 * activity.getScale());
				subtitleText.setLayoutParams(params);
				memberInfoLayout.addView(subtitleText);

				detailText = new TextView(getActivity()); //裏面内容
				detailText.setGravity(Gravity.LEFT);
				detailText.setText(RootActivityImpl.cartPlusDetails.getMember3());
				detailText.setMaxLines(1);
				detailText.setEllipsize(TextUtils.TruncateAt.END);
				detailText.setTextSize((int) (14 * scale));
				detailText.setTypeface(Typeface.SANS_SERIF);
				detailText.setTextColor(Color.rgb(0, 0, 0));
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT;
				params.topMargin = (int) (0.01 * activity.getScale());
				detailText.setLayoutParams(params);
				memberInfoLayout.addView(detailText);
				contentLayout.addView(memberInfoLayout);
			}
		}
		//リフレッシュ設定
		refreshLayout.setRefreshing(false);
		// A pull waits 2000 ms and then, if no refresh is already running, sets refreshing and
		// asks the activity for new data: the point URL for type "3" and the custom URL otherwise.
		// refreshCardView clears the flag.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The flag stops repeated pulls from sending more requests and makes run()
						// skip rebuilding while data is being fetched.
						if (refreshing == false) {
							refreshing = true;
							if (RootActivityImpl.appInfo.getCardType().equals("3")) {
								activity.requestPointUrl();
							} else {
								activity.requestCustomUrl();
							}
						}
					}
				}, 2000);
			}
		});
	}

	/**
	 * バーコード文字列をビットマップに変換する。エンコードできない場合はnullを返す。
	 */
	private Bitmap encodeBarcode(final String barcodeNumber, BarcodeFormat format, int width, int height) throws WriterException {
		// A null value gives a null bitmap, which the caller treats like a rejected value and
		// retries as Code 128.
		if (barcodeNumber == null) {
			return null;
		}
		// A character-set hint is passed only when some character is outside 0 to 255; otherwise
		// hints stay null and ZXing uses its default.
		String charset = requiresUtf8Charset(barcodeNumber);
		Map<EncodeHintType, Object> hints = null;

		if (charset != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, charset);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			// MultiFormatWriter throws IllegalArgumentException for contents the format cannot
			// encode. That is turned into null so the caller can fall back.
			result = writer.encode(barcodeNumber, format, width, height, hints);
		} catch (IllegalArgumentException iae) {
			return null;
		}
		// The matrix can differ from the requested 1450x250, so the bitmap takes the matrix's own
		// size.
		int w = result.getWidth();
		int h = result.getHeight();
		// Pixels are stored row by row at index y*w+x: set modules are opaque black and all others
		// opaque white. At 1450x250 this is 362500 ints.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" as soon as any character is above 0xFF, otherwise null; for example "12AB"
	 * gives null.
	 */
	private static String requiresUtf8Charset(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	/**
	 * Checks the last character first, then the first. "12345" becomes "12345A" and then
	 * "A12345A", and "123B" becomes "A123B". Only uppercase A to D count. An empty value makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private String normalizeCodabarText(String barcodeNumber) {
		String regx = "^[A-D]$";
		// Codabarは先頭・末尾にスタート/ストップ文字(A-D)が必要なため、無ければ"A"を付ける
		if (!barcodeNumber.substring(barcodeNumber.length() - 1).matches(regx)) {
			barcodeNumber += "A";
		}

		if (!barcodeNumber.substring(0, 1).matches(regx)) {
			barcodeNumber = "A" + barcodeNumber;
		}
		return barcodeNumber;
	}

	//イメージロード完了通知メソッド
	@Override
	public void onImageLoaded(Bitmap pbImage, String prImageType) {
	}

	//Activity生成イベント
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag is passed as the source in every navigateTo call made from this screen.
		tag = "PointFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// The loading dialog stays up until the main-thread task in run() builds the card.
		activity.setLoadingDialog(true);
		// The barcode type is read once here, so a later config change is not seen until the
		// fragment is created again.
		barcodeType = activity.appConfig2.getBarcodeType();
		pointHelper = new ActivityContext(getContext());
	}

	//フラグメント生成イベント
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup pnContainer, Bundle pnSavedInstanceState) {
		// A cached root view is reused. It must first be removed from its old parent, because a
		// view can have only one parent and adding it again would throw IllegalStateException.
		if (rootView != null) {
			// do not inflate the RootView if it already exists.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		// The layout is built whenever no view is cached, including after a state restore.
		if (rootView == null) {
			//カート・プラスカート描画
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_details_cart_plus, null);
			rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
			// The build thread starts only when the layout is freshly inflated, so a cached view
			// is returned without being rebuilt.
			Thread thread = new Thread(this);
			thread.start();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Dropping the cached root makes the next onCreateView inflate and build the screen again.
		if (rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	//フラグメントViewが消える時（別フラグメントに切り替わる時）に呼ばれる
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// rootView is kept here so that onCreateView can return the built views when the fragment
		// comes back.
		memberNumber = "";
	}

	//フラグメント非表示時に呼ばれる
	@Override
	public void onPause() {
		super.onPause();
	}

	//フラグメント表示時に呼ばれる
	@Override
	public void onResume() {
		super.onResume();
		// activity is set in onCreate, so this block runs only after that.
		if (activity != null) {
			activity.clearPendingFlag();
			activity.callCount = 2;    //コールカウントを再設定する。
			//左右アイコンのアクションを設定する
			if (activity.homeFragment != null) {
				// A non-negative leftNavigation or rightNavigation selects a configured side icon
				// and action; otherwise the left side falls back to state 0 and the right side to
				// state 2.
				if (leftNavigation >= 0) {
					activity.homeFragment.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else {
					activity.homeFragment.setLeftIconState(0);
					activity.homeFragment.setLeftClickListener(0);
				}
				if (rightNavigation >= 0) {
					activity.homeFragment.setSideIcon(rightNavigation, 1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else {
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
			}
			// When a content fragment exists, all its items are selected and it is made visible
			// each time this screen resumes.
			if (activity.contentFragment != null) {
				activity.contentFragment.selectAllItems();
				activity.setContentFragmentVisible(true);
			}
		}
	}

	//フラグメントViewが表示される時に呼ばれる
	@Override
	public void onStart() {
		super.onStart();
	}


	//スレッド処理（少し待ってからメインスレッドで描画する。）
	@Override
	public void run() {
		// The 400 ms wait runs on the background thread. The drawing is then posted to the main
		// looper, because views may only be changed on the main thread.
		try {
			Thread.sleep(400);
			/**
			 * カード情報読込ステータスに応じて描画処理を実行する。
			 */
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Any code other than "200" shows the load error instead, and only when a home
					// fragment exists; the loading dialog is not turned off in that branch.
					if (RootActivityImpl.cartPlusDetails.code.equals("200")) {
						//リフレッシュ中でなければ描画する
						if (refreshing == false) {
							if (rootView != null) {
								buildCardView();
							}
							// The loading dialog is hidden even when rootView is null and nothing
							// was built.
							activity.setLoadingDialog(false);
						}
					} else {
						if (activity != null && activity.homeFragment != null) {
							activity.showLoadError(true);
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}

	//カード表示を再描画する
	public void refreshCardView() {
		//カート・プラスカード番号
		memberNumber = RootActivityImpl.cartPlusDetails.getClassId();
		// The same class-id fallback and URL choice as buildCardView, so the card image follows
		// the latest details.
		if (memberNumber == null || memberNumber.equals("")) {
			memberNumber = "1";
		}
		if (RootActivityImpl.appInfo.getCardType().equals("3")) {
			loadPointCardUrl(memberNumber);
		} else {
			if (RootActivityImpl.appInfo.getCardType().equals("2")) {
				loadMembersCardUrl(memberNumber);
			}
		}
		BitmapFactory.Options optionsSize = new BitmapFactory.Options();
		optionsSize.inScaled = false;

		// If the image fails to load, cardImage is set to null and goes blank; its layout size
		// stays as it was at build time.
		Bitmap myBitmap = BitmapLoader.loadBitmap(cardImageUrl, optionsSize);
		//アプリスケールに応じて、表示用イメージを補正する。
		if (myBitmap != null && activity.getZoomScale() != 1.0f) {
			myBitmap = CommonMethod.scaleBitmap(myBitmap, myBitmap.getWidth() * activity.getZoomScale(), myBitmap.getHeight() * activity.getZoomScale());
		}

		//カードイメージを更新
		if (cardImage != null) {
			cardImage.setImageBitmap(myBitmap);
		}
		// changeLayout, ownerLayout, useLayout and lscLayout are used without null checks, so for
		// card type "3" buildCardView must already have run.
		if (RootActivityImpl.appInfo.getCardType().equals("3")) {
			//ポイントカード部をセット
			if (pointCountText != null) {
				if (RootActivityImpl.cartPlusDetails.getCurrentPoint().length() > 8) {
					pointCountText.setText("");
				} else {
					// The same rule as at build time: more than 8 characters are shown blank,
					// otherwise the value is grouped, for example "9876543" becomes "9,876,543".
					pointCountText.setText(String.format(Locale.US, "%,d", Integer.valueOf(RootActivityImpl.cartPlusDetails.getCurrentPoint())));
				}
			}
			if (pointCountText != null) {
				pointCountText.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			}
			if (pointLabel != null) {
				pointLabel.setText(RootActivityImpl.cartPlusDetails.getLimitDate());
			}
			if (pointLabel != null) {
				pointLabel.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			}
			if (RootActivityImpl.appInfo.getCardType().equals("3")) {
				if (viewMode.equalsIgnoreCase("A")) {
					if (activity.appConfig2.stampCouponEnabled == false) {
						changeLayout.setPadding(0, 0, 0, (int) (0.2 * activity.getScale()));
					}
				} else {
					changeLayout.setPadding(0, 0, 0, 0);
				}
			}
			if (viewMode.equalsIgnoreCase("A")) {
				ownerLayout.setVisibility(View.GONE);
				useLayout.setVisibility(View.VISIBLE);
			} else {
				ownerLayout.setVisibility(View.VISIBLE);
				useLayout.setVisibility(View.GONE);
			}

			if (viewMode.equalsIgnoreCase("A")) {
				lscLayout.setVisibility(View.GONE);
				if (activity.appConfig2.stampCouponEnabled) {
					couponLayout.setVisibility(View.VISIBLE);
				}
			} else {
				lscLayout.setVisibility(View.VISIBLE);
				if (activity.appConfig2.stampCouponEnabled) {
					couponLayout.setVisibility(View.GONE);
				}
			}
		}
		//リフレッシュ設定
		refreshLayout.setRefreshing(false);
		// Clearing the flag lets run() build the view again and allows the next pull-to-refresh to
		// send a request.
		refreshing = false;
	}
}
