/*
 * Builds a roadside-service input screen: a header image, a white panel with name and phone fields
 * drawn over image backgrounds, and a column of image buttons. onCreate takes the root activity
 * and shows the loading dialog. onCreateView inflates the layout and starts a thread running this
 * class's run(), which waits 400 ms and then posts buildForm to the main thread before hiding the
 * dialog. onResume sets up the side navigation icons and scans stored member IDs to set
 * hasSavedData. buildForm reads that flag to decide whether the name field is filled in and
 * locked, and which buttons appear.
 */
package app.roadservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.settings.MemberInfoList;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

public class RoadServiceInputFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable {
	/**
	 * Inflated in onCreateView and set to null in onDestroy; the posted build step checks it so a
	 * form is never built into a destroyed fragment.
	 */
	public RelativeLayout rootView;
	//サービスコンテンツのルートのactivity
	public RootActivityImpl activity;
	//コンテンツ用のリソースハンドラ
	Resources resources;
	//非同期で画像読み込み処理を行うための仕組み
	public PalletImageLoader accessor;

	EditText usernameInput;

	public EditText telInput;

	//ログインの有無
	public boolean hasSavedData = false;


	/**
	 * Must run on the main thread after rootView is inflated. It appends exactly three children to
	 * inputFrame in order: header bar, input panel, button container. A second call would append a
	 * second copy of each.
	 */
	public void buildForm() {


		//倍率を取得
		activity.getScale();
		//オリジナルの倍率を取得
		activity.getZoomScale();

		ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
		LinearLayout inputFrame = scrollView.findViewById(R.id.road_service_input_frame);
		FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		inputFrame.setLayoutParams(vlp);


		// Each image is loaded from a file and, when the zoom scale is not 1.0, resized by it; for
		// example, a 300x60 bitmap at zoom 1.5 becomes 450x90.
		File destFile = new File(activity.getAppFilesPath() + "zuttoride/roadservice_bar.png");
		Bitmap bitmap = BitmapLoader.loadBitmap(destFile.getAbsolutePath());
		if (activity.getZoomScale() != 1.0) {
			bitmap = CommonMethod.scaleBitmap(bitmap, (float) (bitmap.getWidth() * activity.getZoomScale()), (float) (bitmap.getHeight() * activity.getZoomScale()));
		}
		ImageView imageView = new ImageView(getActivity());
		imageView.setImageBitmap(bitmap);

		// getScale() serves as a width in pixels here; margins below are fractions of it.
		FrameLayout.LayoutParams vlp2 = new FrameLayout.LayoutParams(
				(int) activity.getScale(),
				bitmap.getHeight());
		vlp2.gravity = Gravity.CENTER_HORIZONTAL;
		imageView.setLayoutParams(vlp2);
		inputFrame.addView(imageView);


		FrameLayout inputWrapFrame = new FrameLayout(getActivity());
		inputWrapFrame.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams vlp2a = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) ((int) activity.getScale() * 0.54));
		inputWrapFrame.setLayoutParams(vlp2a);

		TextView titleText = new TextView(getActivity());
		titleText.setText(R.string.road_title_service_input);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		if (activity.isMybikeLogin) {
			titleText.setTextColor(Color.rgb(0, 0, 0));
		} else {
			titleText.setTextColor(Color.rgb(0, 90, 177));
		}
		FrameLayout.LayoutParams vlp2ab = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		vlp2ab.gravity = Gravity.CENTER_HORIZONTAL;
		// Title, name field and phone field share one FrameLayout and are stacked by top margins
		// alone; with a scale of 1080 these are 54, 183 and 356 pixels inside a 583-pixel panel.
		vlp2ab.topMargin = (int) (activity.getScale() * 0.05);
		titleText.setLayoutParams(vlp2ab);
		inputWrapFrame.addView(titleText);


		// This background comes from getCommonDirPath(), unlike the other images, which come from
		// getAppFilesPath().
		File inputBg = new File(activity.getCommonDirPath() + "zuttoride/roadservice_input.png");
		Bitmap bitmapInputBg = BitmapLoader.loadBitmap(inputBg.getAbsolutePath());
		if (activity.getZoomScale() != 1.0) {
			bitmapInputBg = CommonMethod.scaleBitmap(bitmapInputBg, (float) (bitmapInputBg.getWidth() * activity.getZoomScale()), (float) (bitmapInputBg.getHeight() * activity.getZoomScale()));
		}
		// The same Drawable object becomes the background of both the name frame and the phone
		// frame.
		Drawable d = new BitmapDrawable(getResources(), bitmapInputBg);

		//氏名入力
		FrameLayout nameInputFrame = new FrameLayout(getActivity());
		nameInputFrame.setBackground(d);
		FrameLayout.LayoutParams vlp2b = new FrameLayout.LayoutParams(
				bitmapInputBg.getWidth(),
				bitmapInputBg.getHeight());
		vlp2b.gravity = Gravity.CENTER_HORIZONTAL;
		// Sized to the background bitmap so the field area matches the drawn input box exactly.
		vlp2b.topMargin = (int) (activity.getScale() * 0.17);
		nameInputFrame.setLayoutParams(vlp2b);

		usernameInput = new EditText(getActivity());
		usernameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		usernameInput.setHint(R.string.road_service_username);
		usernameInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		usernameInput.setHintTextColor(Color.rgb(151, 151, 151));
		// With no background of its own, the field shows the bitmap frame behind it instead of the
		// default underline.
		usernameInput.setBackground(null);
		usernameInput.setMaxLines(1);

		// With saved member data, the name field is read-only and shows the first cached member's
		// name; if the cache has no members it is left empty.
		if (hasSavedData) {
			usernameInput.setEnabled(false);
			usernameInput.setFocusable(false);
			//会員情報がある場合
			String name = "";
			if (RootActivityImpl.carCache.members.size() > 0) {
				MemberInfoList.MemberInfo mi = (MemberInfoList.MemberInfo) RootActivityImpl.carCache.members.get(0);
				name = mi.getName();
			}
			usernameInput.setText(name);
			usernameInput.setTextColor(Color.BLACK);
		}

		// Only on an Enter key-down does this hide the keyboard and replace the field's content
		// with a plain String copy of what was typed. It returns true so the field's default Enter
		// handling does not run. Any other key event returns false and is handled normally.
		usernameInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				//EnterキーかつEnterキーが押し込まれたことを検知するイベント
				if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					//キーボードを消す処理
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					SpannableStringBuilder strb = (SpannableStringBuilder) usernameInput.getText();
					String text = usernameInput.getText().toString();

					usernameInput.setText(text);
					return true;
				}
				return false;
			}
		});

		FrameLayout.LayoutParams vlp2c = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		vlp2c.gravity = Gravity.CENTER_VERTICAL;
		vlp2c.topMargin = (int) (activity.getScale() * 0.005);
		// The left inset is 1% of the scale in the bike-login state and 4% otherwise, e.g. 10 or
		// 43 pixels at a scale of 1080.
		if (activity.isMybikeLogin) {
			vlp2c.leftMargin = (int) (activity.getScale() * 0.01);
		} else {
			vlp2c.leftMargin = (int) (activity.getScale() * 0.04);
		}
		usernameInput.setLayoutParams(vlp2c);
		nameInputFrame.addView(usernameInput);
		inputWrapFrame.addView(nameInputFrame);


		//電話番号
		FrameLayout telInputFrame = new FrameLayout(getActivity());
		telInputFrame.setBackground(d);
		FrameLayout.LayoutParams vlp2d = new FrameLayout.LayoutParams(
				bitmapInputBg.getWidth(),
				bitmapInputBg.getHeight());
		vlp2d.gravity = Gravity.CENTER_HORIZONTAL;
		vlp2d.topMargin = (int) (activity.getScale() * 0.33);
		telInputFrame.setLayoutParams(vlp2d);

		telInput = new EditText(getActivity());
		telInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		telInput.setHint(R.string.road_service_tel);
		telInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		telInput.setHintTextColor(Color.rgb(151, 151, 151));
		telInput.setBackground(null);
		telInput.setMaxLines(1);


		// Same Enter handling as the name field, applied to the phone field.
		telInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				//EnterキーかつEnterキーが押し込まれたことを検知するイベント
				if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					//キーボードを消す処理
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

					SpannableStringBuilder strb = (SpannableStringBuilder) telInput.getText();
					String text = telInput.getText().toString();

					telInput.setText(text);
					return true;
				}
				return false;
			}
		});


		FrameLayout.LayoutParams vlp2e = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		vlp2e.gravity = Gravity.CENTER_VERTICAL;
		vlp2e.topMargin = (int) (activity.getScale() * 0.005);
		if (activity.isMybikeLogin) {
			vlp2e.leftMargin = (int) (activity.getScale() * 0.01);
		} else {
			vlp2e.leftMargin = (int) (activity.getScale() * 0.04);
		}
		telInput.setLayoutParams(vlp2e);
		telInputFrame.addView(telInput);
		inputWrapFrame.addView(telInputFrame);

		inputFrame.addView(inputWrapFrame);



		// Holds the buttons in a vertical stack. Which buttons are added depends only on
		// hasSavedData, so the two blocks below are mutually exclusive.
		LinearLayout scrollContainer = new LinearLayout(getActivity());
		scrollContainer.setOrientation(LinearLayout.VERTICAL);
		scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Without saved data: a login-request button and a phone button.
		if (!hasSavedData) {
			File loginBtn = new File(activity.getAppFilesPath() + "zuttoride/roadservice_login_btn_request.png");
			Bitmap bitmapLoginBtn = BitmapLoader.loadBitmap(loginBtn.getAbsolutePath());
			if (activity.getZoomScale() != 1.0) {
				bitmapLoginBtn = CommonMethod.scaleBitmap(bitmapLoginBtn, (float) (bitmapLoginBtn.getWidth() * activity.getZoomScale()), (float) (bitmapLoginBtn.getHeight() * activity.getZoomScale()));
			}
			ImageView imageViewLoginBtn = new ImageView(getActivity());
			imageViewLoginBtn.setImageBitmap(bitmapLoginBtn);

			LinearLayout.LayoutParams vlp8 = new LinearLayout.LayoutParams(
					(int) activity.getScale(),
					bitmapLoginBtn.getHeight()
			);
			vlp8.gravity = Gravity.CENTER_HORIZONTAL;
			vlp8.topMargin = (int) (activity.getScale() * 0.05);
			imageViewLoginBtn.setLayoutParams(vlp8);
			imageViewLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity flag is set to true while the bundle passes ICON_MENU as false;
					// both reach the login screen reached through navigateTo under this fragment's
					// tag.
					activity.isIconMenu = true;
					Bundle bundle = new Bundle();
					bundle.putBoolean("ICON_MENU", false);
					activity.navigateTo(tag, "move_zuttoride_member_login", bundle);
				}
			});

			scrollContainer.addView(imageViewLoginBtn);


			File telBtn = new File(activity.getAppFilesPath() + "zuttoride/roadservice_login_btn_tel.png");
			Bitmap bitmapTelBtn = BitmapLoader.loadBitmap(telBtn.getAbsolutePath());
			if (activity.getZoomScale() != 1.0) {
				bitmapTelBtn = CommonMethod.scaleBitmap(bitmapTelBtn, (float) (bitmapTelBtn.getWidth() * activity.getZoomScale()), (float) (bitmapTelBtn.getHeight() * activity.getZoomScale()));
			}
			ImageView imageViewTelBtn = new ImageView(getActivity());
			imageViewTelBtn.setImageBitmap(bitmapTelBtn);

			LinearLayout.LayoutParams vlp10 = new LinearLayout.LayoutParams(
					(int) activity.getScale(),
					bitmapTelBtn.getHeight()
			);
			vlp10.gravity = Gravity.CENTER_HORIZONTAL;
			vlp10.topMargin = (int) (activity.getScale() * 0.05);
			imageViewTelBtn.setLayoutParams(vlp10);
			imageViewTelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The message is sent first, then the number is dialed, on each tap.
					activity.sendMessageWithoutData("SEND_MAIL_ZUTTORIDE", null);
					activity.callPhoneNumber("0120-000-000");
				}
			});

			scrollContainer.addView(imageViewTelBtn);
		}


		// With saved data: a phone button, a caution image and a return button, which carries
		// extra top and bottom margins (23% and 15% of the scale).
		if (hasSavedData) {
			//ログイン済みの場合

			File telBtn = new File(activity.getAppFilesPath() + "zuttoride/roadservice_input_btn_tel.png");
			Bitmap bitmapTelBtn = BitmapLoader.loadBitmap(telBtn.getAbsolutePath());
			if (activity.getZoomScale() != 1.0) {
				bitmapTelBtn = CommonMethod.scaleBitmap(bitmapTelBtn, (float) (bitmapTelBtn.getWidth() * activity.getZoomScale()), (float) (bitmapTelBtn.getHeight() * activity.getZoomScale()));
			}
			ImageView imageViewTelBtn = new ImageView(getActivity());
			imageViewTelBtn.setImageBitmap(bitmapTelBtn);

			LinearLayout.LayoutParams vlp10 = new LinearLayout.LayoutParams(
					(int) activity.getScale(),
					bitmapTelBtn.getHeight()
			);
			vlp10.gravity = Gravity.CENTER_HORIZONTAL;
			vlp10.topMargin = (int) (activity.getScale() * 0.05);
			imageViewTelBtn.setLayoutParams(vlp10);
			imageViewTelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.sendMessageWithoutData("SEND_MAIL_ZUTTORIDE", null);
					activity.callPhoneNumber("0120-000-000");
				}
			});

			scrollContainer.addView(imageViewTelBtn);

			File caution = new File(activity.getAppFilesPath() + "zuttoride/roadservice_caution.png");
			Bitmap bitmapCaution = BitmapLoader.loadBitmap(caution.getAbsolutePath());
			if (activity.getZoomScale() != 1.0) {
				bitmapCaution = CommonMethod.scaleBitmap(bitmapCaution, (float) (bitmapCaution.getWidth() * activity.getZoomScale()), (float) (bitmapCaution.getHeight() * activity.getZoomScale()));
			}
			ImageView imageViewCaution = new ImageView(getActivity());
			imageViewCaution.setImageBitmap(bitmapCaution);

			LinearLayout.LayoutParams vlp9 = new LinearLayout.LayoutParams(
					(int) activity.getScale(),
					bitmapCaution.getHeight()
			);
			vlp9.gravity = Gravity.CENTER_HORIZONTAL;
			vlp9.topMargin = (int) (activity.getScale() * 0.05);
			imageViewCaution.setLayoutParams(vlp9);
			scrollContainer.addView(imageViewCaution);


			File reBtn = new File(activity.getAppFilesPath() + "zuttoride/roadservice_input_btn_re.png");
			Bitmap bitmapReBtn = BitmapLoader.loadBitmap(reBtn.getAbsolutePath());
			if (activity.getZoomScale() != 1.0) {
				bitmapReBtn = CommonMethod.scaleBitmap(bitmapReBtn, (float) (bitmapReBtn.getWidth() * activity.getZoomScale()), (float) (bitmapReBtn.getHeight() * activity.getZoomScale()));
			}
			ImageView imageViewReBtn = new ImageView(getActivity());
			imageViewReBtn.setImageBitmap(bitmapReBtn);

			LinearLayout.LayoutParams vlp11 = new LinearLayout.LayoutParams(
					(int) activity.getScale(),
					bitmapReBtn.getHeight()
			);
			vlp11.gravity = Gravity.CENTER_HORIZONTAL;
			vlp11.topMargin = (int) (activity.getScale() * 0.23);
			vlp11.bottomMargin = (int) (activity.getScale() * 0.15);
			imageViewReBtn.setLayoutParams(vlp11);
			imageViewReBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// If the activity's data is ready, this fragment is popped back to the
					// load-services screen; otherwise that fragment stack is cleared.
					if (activity.dataReady) {
						activity.popLoadServicesFragment();
					} else {
						activity.clearLoadServiceFragment();
					}
				}
			});

			scrollContainer.addView(imageViewReBtn);


		}
		inputFrame.addView(scrollContainer);

	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else uses it, since navigateTo and the error log in run() both pass
		// this tag.
		tag = "RoadServiceInputFragment";
		//コンテンツのルートのactivityを取得
		activity = (RootActivityImpl) getActivity();
		resources = this.getActivity().getResources();
		// Stays visible until the task posted from run() hides it.
		activity.setLoadingDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree and the builder thread are created on a fresh start, or when no view tree
		// exists yet. When state is being restored and rootView exists, it is returned as it
		// stands, and no form is built.
		if (savedInstanceState == null || rootView == null) {
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_input, null);

			rootView.setBackgroundColor(Color.rgb(238, 238, 238));
			accessor = new PalletImageLoader(getActivity());
			accessor.setCallback(this);

			// Runs this fragment's run(), which does the delay off the main thread.
			Thread thread = new Thread(this);
			thread.start();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {


		// Detaching the children and dropping the reference means a build task still queued after
		// destruction sees null and skips buildForm.
		if (rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onImageLoaded(Bitmap data, String pos) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {

			activity.clearPendingFlag();

			activity.callCount = 7;

			if (activity.homeFragment != null) {
				// A non-negative navigation index selects a configured icon and action for that
				// side (0 left, 1 right); otherwise the side falls back to fixed default states 1
				// and 2.
				if (leftNavigation >= 0) {
					activity.homeFragment.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else {
					activity.homeFragment.setLeftIconState(1);
					activity.homeFragment.setLeftClickListener(1);
				}

				if (rightNavigation >= 0) {
					activity.homeFragment.setSideIcon(rightNavigation, 1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else {
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
			}

			// Re-shows the content area whenever a content fragment exists.
			if (activity.contentFragment != null) {
				activity.setContentFragmentVisible(true);
			}


			// IDs are stored as one comma-separated string. An empty string splits into one empty
			// ID, which is still looked up. The loop stops at the first ID whose data is
			// non-empty.
			String[] keyMembersList = AppSettings.getInstance(getContext()).getMemberIds().split(",");
			for (String keyMember : keyMembersList) {
				//保存済みの会員情報があるか確認
				if (!AppSettings.getInstance(getContext()).getMemberData(keyMember).equals("")) {
					hasSavedData = true;
					break;
				}
			}

		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void run() {
		try {
			// The view work must run on the main thread, so it is posted instead of run here. The
			// 400 ms pause comes first, and buildForm reads hasSavedData, which onResume sets.
			Thread.sleep(400);
			// ハンドラを使ってメインスレッドに処理を依頼する
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Null here means onDestroy already ran, so no form is built.
					if (rootView != null) {
						buildForm();
					}

					activity.setLoadingDialog(false);

					if (activity != null) {
						if (activity.homeFragment != null) {
							if (!activity.dataReady) {
								// Navigation is made visible only while the activity's data is not
								// yet ready and the home fragment exists.
								activity.setNavigationVisible(true);
							}
						}
					}
				}
			});

		} catch (Exception e) {
			// If the sleep is interrupted, nothing is posted, so buildForm does not run and the
			// loading dialog is not hidden by this path.
			SentryLogcatAdapter.e(tag,"Exception occurred:", e);
		}
	}

}
