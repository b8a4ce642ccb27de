/*
 * Shows a full-screen dialog with the member's number as a barcode image, the number printed below
 * it, a close button and, under some settings, a delete button. onCreate builds the Dialog window,
 * turns maximum brightness on, stores the fragment arguments and then calls buildLayout.
 * buildLayout reads those arguments and the activity's state to choose the number and barcode
 * format, renders the barcode with encodeBarcode, and adds every view to the layout's barcode
 * frame. onCreateDialog hands back the dialog built in onCreate. The close button, the delete
 * confirmation and onDestroy each switch brightness off again and clear the member fragment's
 * dialog-showing flags.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class BarcodeDialogFragment extends DialogFragment {
	int screenWidth;
	Bundle arguments;
	private RootActivityImpl activity;
	private Dialog dialog;
	Resources resources;
	/**
	 * Barcode type code taken from appConfig2 in onCreate; buildLayout maps "0" to "3" onto
	 * formats and keeps CODE_128 for any other value.
	 */
	String barcodeType;
	private FrameLayout container;
	/**
	 * Holds the delete confirmation while it is open; the cancel button sets it back to null.
	 */
	AlertDialog deleteConfirmDialog;
	int position = 0;
	boolean membershipEnabled = false;

	/**
	 * Shortens the number for display only; the barcode itself is always encoded from the
	 * untrimmed value. An 8-char input loses its last char, so "12345670" becomes "1234567". A
	 * 13-char input loses its last char and then chars 1 to 5, so "4901234567894" becomes
	 * "490123456789" and then "4456789". Other lengths pass through unchanged, and null gives "".
	 */
	private String trimBarcodeNumber(String barcodeNumber) {
		if (barcodeNumber == null) {
			return "";
		}
		if (barcodeNumber.length() == 8) {
			barcodeNumber = barcodeNumber.substring(0, barcodeNumber.length() - 1);
		} else if (barcodeNumber.length() == 13) {
			barcodeNumber = barcodeNumber.substring(0, barcodeNumber.length() - 1);
			StringBuilder stringBuilder = new StringBuilder(barcodeNumber);
			stringBuilder.delete(1, 6);
			barcodeNumber = stringBuilder.toString();
		}
		return barcodeNumber;
	}

	/**
	 * Returns null for null input, or when the writer throws IllegalArgumentException because the
	 * format rejects the data; buildLayout relies on that null to retry with CODE_128. A
	 * WriterException is passed on to the caller.
	 */
	private Bitmap encodeBarcode(String barcodeNumber, BarcodeFormat format, int width, int height) throws WriterException {

		if (barcodeNumber == null) {
			return null;
		}
		String encoding = getEncodingHint(barcodeNumber);
		Map<EncodeHintType, Object> hints = null;
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			result = writer.encode(barcodeNumber, format, width, height);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// The matrix the writer returns may not match the requested size, so the bitmap takes its
		// size from the matrix. Each set module becomes an opaque black pixel and each other
		// module an opaque white pixel, in row-major order with a row stride of rWidth.
		int rWidth = result.getWidth();
		int rHeight = result.getHeight();
		int[] pixels = new int[rWidth * rHeight];
		for (int y = 0; y < rHeight; y++) {
			int offset = y * rWidth;
			for (int x = 0; x < rWidth; x++) {
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(rWidth, rHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, rWidth, 0, 0, rWidth, rHeight);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" as soon as any char is above 0xFF, meaning outside Latin-1; otherwise it
	 * returns null.
	 */
	private static String getEncodingHint(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	/**
	 * Needs dialog, activity, resources, barcodeType and arguments, all set by onCreate before
	 * this call.
	 */
	private void buildLayout() {

		// ダイアログのレイアウト
		container = (FrameLayout) dialog.findViewById(R.id.barcode_dialog_fragment);
		ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
		FrameLayout barcodeFrame = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_barcode_frame);

		RelativeLayout bg = new RelativeLayout(getActivity());
		// Backdrop sized from the activity's scale values, in white with alpha 204, which is about
		// 80% opaque.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) activity.getScale(), (int) activity.getScaleFactor());
		bg.setLayoutParams(lp);
		bg.setBackgroundColor(Color.argb(204, 255, 255, 255));
		barcodeFrame.addView(bg);

		// ポップアップ
		FrameLayout popup = new FrameLayout(getActivity());
		Bitmap popup_bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_popup.png").getAbsolutePath());
		if (activity.getZoomScale() != 1) {
			popup_bitmap = CommonMethod.scaleBitmap(popup_bitmap, popup_bitmap.getWidth() * activity.getZoomScale(), popup_bitmap.getHeight() * activity.getZoomScale());
		}
		ImageView popupImageView = new ImageView(getActivity());
		LayoutParams popupLayoutParams = new LayoutParams(popup_bitmap.getWidth(), popup_bitmap.getHeight());
		popupLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		popupImageView.setLayoutParams(popupLayoutParams);
		popupImageView.setImageBitmap(popup_bitmap);

		// The outer popup is 44 by 200 zoom-scaled pixels larger than the popup image, leaving
		// room for the barcode, the text and the buttons.
		LayoutParams popup_layoutParams = new LayoutParams((int) (popup_bitmap.getWidth() + 44 * activity.getZoomScale()), (int) (popup_bitmap.getHeight() + 200 * activity.getZoomScale()));
		popup_layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		popup.setLayoutParams(popup_layoutParams);
		popup.addView(popupImageView);

		// Custom members take the number from the arguments, and others take it from memberInfo.
		// When the pager position equals the membership position, the argument's number replaces
		// either choice.
		String number = "";
		if (activity.isCustomMember) {
			number = arguments.getString("MEMBERSHIP_NUMBER");
		} else {
			number = activity.memberInfo.getMembershipNumber();
		}
		int viewPager = arguments.getInt("POSITION");
		int membership_pos = arguments.getInt("MEMBERSHIP_POSITION");
		if (viewPager == membership_pos) {
			number = arguments.getString("MEMBERSHIP_NUMBER");
		}

		ImageView popupBarcodeImageView = new ImageView(getActivity());
		Bitmap barcodeBitmap = null;
		try {
			// Defaults to CODE_128. An open drawer forces EAN_13. The kur app picks by length: 13
			// chars give EAN_13, 8 give EAN_8, and any other length gives CODABAR. Other apps
			// follow barcodeType. CODABAR data goes through ensureAlphaEnds first.
			BarcodeFormat format = BarcodeFormat.CODE_128;
			String data = number;
			if (activity.isDrawerOpen) {
				format = BarcodeFormat.EAN_13;
			} else if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
				if (viewPager != membership_pos) {
					// 通常メンバー
					// バーコード以外の番号： CODABAR
					// 13桁の番号： JAN13
					// 8桁の番号： JAN8
					if (number.length() == 13) {
						format = BarcodeFormat.EAN_13;
					} else if (number.length() == 8) {
						format = BarcodeFormat.EAN_8;
					} else {
						format = BarcodeFormat.CODABAR;
						data = CommonMethod.ensureAlphaEnds(number);
					}
				} else {
					// メンバーシップの番号： CODE_128
					format = BarcodeFormat.CODE_128;
				}
			} else {
				if (barcodeType.equals("0")) {
					format = BarcodeFormat.CODE_128;
				} else if (barcodeType.equals("1")) {
					format = BarcodeFormat.EAN_13;
				} else if (barcodeType.equals("2")) {
					format = BarcodeFormat.CODABAR;
					data = CommonMethod.ensureAlphaEnds(number);
				} else if (barcodeType.equals("3")) {
					format = BarcodeFormat.CODE_39;
				}
			}

			SentryLogcatAdapter.d("BarcodeDialog", "type: " + format + "-data: " + data);
			// The barcode is 60% wide and 18% high of getScale; for example, a scale of 1000 gives
			// 600 by 180 pixels.
			final int QR_WIDTH = (int) (activity.getScale() * 0.6);
			final int QR_HEIGHT = (int) (activity.getScale() * 0.18);
			barcodeBitmap = encodeBarcode(data, format, QR_WIDTH, QR_HEIGHT);
			// Retries as CODE_128 when the chosen format refuses the data, for example a number
			// whose length EAN_13 cannot encode.
			if (barcodeBitmap == null) {
				// バーコード以外のカードの場合、encodeBarcodeは失敗する
				barcodeBitmap = encodeBarcode(data, BarcodeFormat.CODE_128, QR_WIDTH, QR_HEIGHT);
			}
			popupBarcodeImageView.setImageBitmap(barcodeBitmap);
		} catch (WriterException e) {
		}
		// If a WriterException was caught, barcodeBitmap is still null, so the image view is left
		// empty with WRAP_CONTENT size.
		LayoutParams popupBarcodeLayoutParams;
		if (barcodeBitmap != null) {
			popupBarcodeLayoutParams = new LayoutParams(barcodeBitmap.getWidth(), barcodeBitmap.getHeight());
		} else {
			popupBarcodeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		popupBarcodeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		// The barcode and the number are both centred, and their top margins of 10% and 23% of the
		// scale place the number below the barcode.
		popupBarcodeLayoutParams.topMargin = (int) (activity.getScale() * 0.1);
		popupBarcodeImageView.setLayoutParams(popupBarcodeLayoutParams);
		popup.addView(popupBarcodeImageView);

		// バーコード下の番号
		TextView popupTextView = new TextView(getActivity());
		popupTextView.setTextColor(Color.parseColor("#000000"));
		// Only the kur app trims the printed number; other apps show it as entered.
		if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
			number = trimBarcodeNumber(number);
		}
		popupTextView.setText(number);
		popupTextView.setTextSize(activity.getZoomScale() * 12 / activity.scaleFactor2);
		LayoutParams popup_textView_layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup_textView_layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		popup_textView_layoutParams.topMargin = (int) (activity.getScale() * 0.23);
		popupTextView.setLayoutParams(popup_textView_layoutParams);
		popup.addView(popupTextView);

		// 閉じるボタン
		Bitmap close_btn_bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "beacon/pop_close.png").getAbsolutePath());
		if (activity.getZoomScale() != 1) {
			close_btn_bitmap = CommonMethod.scaleBitmap(close_btn_bitmap, close_btn_bitmap.getWidth() * activity.getZoomScale(), close_btn_bitmap.getHeight() * activity.getZoomScale());
		}

		ImageView close_btn_imageView = new ImageView(getActivity());
		close_btn_imageView.setImageBitmap(close_btn_bitmap);

		LayoutParams close_btn_layoutParams = new LayoutParams(close_btn_bitmap.getWidth(), close_btn_bitmap.getHeight());
		close_btn_layoutParams.gravity = Gravity.RIGHT;
		close_btn_layoutParams.topMargin = (int) (activity.getZoomScale() * 70);
		close_btn_imageView.setLayoutParams(close_btn_layoutParams);

		// Closing does the same cleanup as onDestroy: brightness off and the member fragment's
		// dialog flags cleared, with the pager flag cleared only for custom members.
		close_btn_imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// ダイアログを閉じる
				dialog.dismiss();
				CommonMethod.setMaxBrightnessEnabled(activity, false);
				if (activity.memberFragment2 != null) {
					activity.memberFragment2.dialogShowing = false;
					if (activity.isCustomMember) {
						activity.memberFragment2.getPagerAdapter().setDialogShown(false);
					}
				}
			}
		});

		popup.addView(close_btn_imageView);

		// 番号削除ボタン
		if (!activity.isCustomMember && activity.appConfig3.showDeleteButton) {
			Bitmap delete_btn_bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_btn-delete.png").getAbsolutePath());
			if (activity.getZoomScale() != 1) {
				delete_btn_bitmap = CommonMethod.scaleBitmap(delete_btn_bitmap, delete_btn_bitmap.getWidth() * activity.getZoomScale(), delete_btn_bitmap.getHeight() * activity.getZoomScale());
			}
			ImageView delete_btn_imageView = new ImageView(getActivity());
			delete_btn_imageView.setImageBitmap(delete_btn_bitmap);
			FrameLayout.LayoutParams delete_btn_layoutParams = new FrameLayout.LayoutParams(delete_btn_bitmap.getWidth(), delete_btn_bitmap.getHeight());
			delete_btn_layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

			delete_btn_layoutParams.topMargin = (int) (activity.getScaleFactor() * 0.76);

			delete_btn_imageView.setLayoutParams(delete_btn_layoutParams);
			delete_btn_imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String dialogTitle = resources.getString(R.string.dialog_confirm_title);
					String dialogConfirm = resources.getString(R.string.dialog_confirm);
					String dialogDeleteButton = resources.getString(R.string.dialog_button_delete);
					String dialogCancelButton = resources.getString(R.string.dialog_button_cancel);

					deleteConfirmDialog = new AlertDialog.Builder(getActivity())
							.setTitle(dialogTitle).setMessage(dialogConfirm)
							.setNegativeButton(dialogCancelButton, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//キャンセル時の処理
									deleteConfirmDialog = null;
								}
							})
							.setPositiveButton(dialogDeleteButton, new DialogInterface.OnClickListener() {
								// Confirming clears the stored number, navigates to the new-card
								// fragment with "update_card_number", dismisses this barcode
								// dialog, reloads the card list and turns brightness off.
								public void onClick(DialogInterface dialog, int which) {
									activity.memberInfo.setMembershipNumber("");
									activity.navigateTo("MemberCardNewFragment", "update_card_number", null);
									//OK時の処理
									BarcodeDialogFragment.this.dialog.dismiss();
									// カード一覧を更新
									activity.memberFragment2.reloadCards();
									CommonMethod.setMaxBrightnessEnabled(activity, false);
								}
							})
							.show();
					// Not cancelable, so back presses and outside touches do not close it; only
					// its two buttons do.
					deleteConfirmDialog.setCancelable(false);
				}
			});
			popup.addView(delete_btn_imageView);
		}

		barcodeFrame.addView(popup);
	}

	/**
	 * Returns a fragment with no arguments; buildLayout later reads POSITION, MEMBERSHIP_POSITION
	 * and MEMBERSHIP_NUMBER from its Bundle.
	 */
	public static BarcodeDialogFragment newInstance() {
		return new BarcodeDialogFragment();
	}

	/**
	 * The dialog and its whole layout are built here, before onCreateDialog is called. arguments
	 * must be assigned before buildLayout, because buildLayout reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		barcodeType = RootActivityImpl.appConfig2.getBarcodeType();

		// A fullscreen, untitled window that keeps the screen on, wakes the device and shows over
		// the lock screen, so the barcode can be scanned at once.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().requestFeature(dialog.getWindow().FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// ウィンドウの背景色を消す
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_barcode_layout);

		screenWidth = getResources().getDisplayMetrics().widthPixels;

		// Brightness is raised here and lowered by the close button, by the delete confirmation
		// and by onDestroy.
		CommonMethod.setMaxBrightnessEnabled(activity, true);
		arguments = getArguments();
		membershipEnabled = activity.appInfo.isMember();
		buildLayout();
	}

	/**
	 * Returns the instance built in onCreate, so onCreate must already have run.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}

	/**
	 * Repeats the close-button cleanup, so brightness and the flags are reset however the dialog
	 * goes away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		CommonMethod.setMaxBrightnessEnabled(activity, false);
		if (activity.memberFragment2 != null) {
			activity.memberFragment2.dialogShowing = false;
			if (activity.isCustomMember) {
				activity.memberFragment2.getPagerAdapter().setDialogShown(false);
			}
		}
	}
}
