/*
 * Shows a full-screen yes/no confirmation popup for one item of the bike list held by
 * activity.myBikeFragment.adapter. onCreate builds the Dialog itself, reads the "id" and
 * "position" arguments, and lays out every view; onCreateDialog then just returns that prebuilt
 * dialog. The No button, the close icon and cancelling all dismiss the dialog and clear
 * adapter.isDialogOpen. The Yes button first stores position in activity.retryCount, then passes
 * id to adapter.deleteBike before closing the same way. Arguments must be set before the fragment
 * is created, because getArguments() is dereferenced without a null check.
 */
package app.garage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * マイカーダイアログ
 */
public class MyCarDateDialogFragment extends DialogFragment {

	//Activity
	private RootActivityImpl activity;
	//ダイアログ
	private Dialog dialog;
	
	Resources resources;
	int screenWidth;

	FrameLayout dialogFrame;

	String id;
	/**
	 * Overwritten in onCreate; Bundle.getInt returns 0, not -1, when the "position" key is absent.
	 */
	int position = -1;

	/**
	 * インスタンス生成
	 */
	public static MyCarDateDialogFragment newInstance() {
		return new MyCarDateDialogFragment();
	}

	/**
	 * The dialog and its whole layout are built here rather than in onCreateDialog, so they exist
	 * before the framework asks for the dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();

		// A transparent fullscreen theme with no title lets the layout's own translucent panel
		// cover the whole screen.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// These flags let the popup appear over the lock screen and keep the display on while it
		// is shown.
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_mycar);
		
		//生成
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		Bundle bundle = getArguments();
		// id stays null if the caller omitted it, and it is passed as-is to deleteBike.
		id = bundle.getString("id");
		position = bundle.getInt("position");

		//レイアウト構築
		buildContent();
	}

	/**
	 * コンテンツ生成
	 */
	private void buildContent(){
		String path;
		//コンテナ取得
		dialogFrame = dialog.findViewById(R.id.mycar_fragment_dialog);
		FrameLayout frameLayout = ((ScrollView)dialog.findViewById(R.id.scrollView1)).findViewById(R.id.dialog_mycar_frame);

		float ZoomScale4BitmapResize = activity.getZoomScale();
		// One dp in pixels, scaled by the zoom and divided by scaleFactor2, then truncated; e.g.
		// density 3.0, zoom 1.0, scaleFactor2 1.5 gives 3*1/1.5 = 2 px. A result below 1 truncates
		// to 0, which collapses every margin derived from it.
		int px1 = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()) * ZoomScale4BitmapResize / activity.scaleFactor2);

		//ナビゲーションバーサイズをもとに位置を決める
		path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "nav_bar_bg.png";
		// The navigation bar image is loaded only to measure its height; it is never shown in this
		// dialog.
		Bitmap navi_bg_bmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
		// Each bitmap is resized by the zoom factor only when the zoom differs from exactly 1.0,
		// so the default case skips a copy.
		if ( ZoomScale4BitmapResize != 1.0f ) navi_bg_bmp = CommonMethod.scaleBitmap(navi_bg_bmp, ((float)navi_bg_bmp.getWidth() * ZoomScale4BitmapResize), ((float)navi_bg_bmp.getHeight() * ZoomScale4BitmapResize));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Places the white panel just below the navigation bar, overlapping it by 2% of the
		// activity scale; e.g. bar height 120 px and scale 1080 give 120 - 21 = 99 px.
		lp.topMargin = navi_bg_bmp.getHeight() - (int)(activity.getScale() * 0.02);
		dialogFrame.setLayoutParams(lp);
		// Alpha 229 out of 255 makes the white panel about 90% opaque.
		dialogFrame.setBackgroundColor(Color.argb(229, 255, 255, 255));

		//レイアウトパス
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The popup frame starts 45% of the activity scale below the panel top, centred
		// horizontally.
		lp.topMargin = (int)(activity.getScale() * 0.45);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		frameLayout.setLayoutParams(lp);
		
		//内側のポップアップ
		FrameLayout popup = new FrameLayout(getActivity());
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Insets the inner popup 3 px1 from the top and 4 px1 from each side.
		lp.topMargin = px1 * 3;
		lp.leftMargin = px1 * 4;
		lp.rightMargin = px1 * 4;
		popup.setLayoutParams(lp);

		path = activity.getAppFilesPath() + "bikeshop/mycardate_popup.png";
		Bitmap popupBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
		if ( ZoomScale4BitmapResize != 1.0f ) popupBmp = CommonMethod.scaleBitmap(popupBmp, ((float)popupBmp.getWidth() * ZoomScale4BitmapResize), ((float)popupBmp.getHeight() * ZoomScale4BitmapResize));
		popup.setBackground(new BitmapDrawable(getResources(), popupBmp));

		//Noボタン
		path = activity.getAppFilesPath() + "bikeshop/mycardate_button_no.png";
		Bitmap noBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
		if ( ZoomScale4BitmapResize != 1.0f )noBmp = CommonMethod.scaleBitmap(noBmp, ((float)noBmp.getWidth() * ZoomScale4BitmapResize), ((float)noBmp.getHeight() * ZoomScale4BitmapResize));

		ImageView noView = new ImageView(getActivity());
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT;
		// No and Yes share the same top offset (30% of scale) and mirror each other with 6% side
		// margins, at LEFT and RIGHT gravity.
		lp.topMargin = (int)(activity.getScale() * 0.3);
		lp.leftMargin = (int)(activity.getScale() * 0.06);
		noView.setLayoutParams(lp);
		noView.setImageBitmap(noBmp);
		noView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				// Every closing path resets this flag so the adapter can open a new dialog.
				activity.myBikeFragment.adapter.isDialogOpen = false;
			}
		});
		popup.addView(noView);

		//YESボタン
		path = activity.getAppFilesPath() + "bikeshop/mycardate_button_yes.png";
		Bitmap yesBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
		if ( ZoomScale4BitmapResize != 1.0f ) yesBmp = CommonMethod.scaleBitmap(yesBmp, ((float)yesBmp.getWidth() * ZoomScale4BitmapResize), ((float)yesBmp.getHeight() * ZoomScale4BitmapResize));

		ImageView yesView = new ImageView(getActivity());
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		lp.topMargin = (int)(activity.getScale() * 0.3);
		lp.rightMargin = (int)(activity.getScale() * 0.06);
		yesView.setLayoutParams(lp);
		yesView.setImageBitmap(yesBmp);
		yesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// retryCount is assigned before deleteBike runs, so that value is already in place
				// during the call.
				activity.retryCount = position;
				activity.myBikeFragment.adapter.deleteBike(id);

				dialog.dismiss();
				activity.myBikeFragment.adapter.isDialogOpen = false;
			}
		});
		popup.addView(yesView);

		//外側のポップアップ
		frameLayout.addView(popup);
		//閉じるボタン
		path = activity.getCommonDirPath() + "beacon/pop_close.png";
		Bitmap closeBmp = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());
		if ( ZoomScale4BitmapResize != 1.0f ) closeBmp = CommonMethod.scaleBitmap(closeBmp, ((float)closeBmp.getWidth() * ZoomScale4BitmapResize), ((float)closeBmp.getHeight() * ZoomScale4BitmapResize));
		ImageView close = new ImageView(getActivity());
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Added to frameLayout after the popup, so the close icon draws on top at the frame's end
		// edge.
		lp.gravity = Gravity.END;
		close.setLayoutParams(lp);
		close.setImageBitmap(closeBmp);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				activity.myBikeFragment.adapter.isDialogOpen = false;
			}
		});
		frameLayout.addView(close);

		// ぷるぷる
		Animation anim = AnimationUtils.loadAnimation(getContext() ,R.anim.bounce_dialog);
		// The animation starts while building, before the dialog is shown.
		frameLayout.startAnimation(anim);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns the dialog built in onCreate; the fragment lifecycle calls onCreate first, so it
		// is already set.
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
		// Back-press or outside-touch cancellation also clears the open flag, matching the button
		// paths.
		activity.myBikeFragment.adapter.isDialogOpen = false;
	}
}
