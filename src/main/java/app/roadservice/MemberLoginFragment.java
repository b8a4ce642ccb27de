/*
 * Builds a member-login screen entirely in code and hands the entered mobile number and user name
 * to the next screen. onCreate reads the arguments and shows the activity's loading dialog.
 * onCreateView inflates an empty layout and starts a thread (this class's run) that waits 700 ms
 * and then posts buildLoginView to the main thread, where the loading dialog is hidden again.
 * buildLoginView stacks images, text, two input fields, a login button and notice and link areas
 * inside a ScrollView. Sizes and margins are fractions of rootActivity.getScale(), and texts
 * change with the activity flags isUmedia and isMybikeLogin. onDestroy clears the views and nulls
 * the shared fields, so a build that runs later does nothing.
 */
package app.roadservice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implements Runnable so the fragment itself is the delayed build task started in onCreateView;
 * the ImageCallback is registered on networkAccessor.
 */
public class MemberLoginFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable {
	/**
	 * Set in onCreate and cleared in onDestroy; buildLoginView and the posted task check it for
	 * null, which is how a build after destruction is skipped.
	 */
	public RootActivityImpl rootActivity;
	public RelativeLayout rootView;
	public PalletImageLoader networkAccessor;

	ImageView logoView;

	Resources resources;
	boolean showIconMenu = false;
	/**
	 * Shared between the view build and the login click: the build uses it to lock the user field,
	 * and each click overwrites it with the lookup for the typed mobile number.
	 */
	public String registeredName ="";

	/**
	 * Read from the IS_MY_BIKE_LOGIN argument and only forwarded to the next screen; the layout
	 * branches on rootActivity.isMybikeLogin instead.
	 */
	boolean isMyBikeLogin = false;

	/**
	 * Builds the whole login layout into R.id.zuttoride_login_frame; must run on the main thread
	 * because it creates and attaches views, and does nothing if the fragment has been destroyed.
	 */
	public void buildLoginView(){

		if(rootActivity == null || rootView == null) {
			return;
		}

		// The login frame sits inside the ScrollView, a FrameLayout subclass, so it is given
		// FrameLayout params that fill the width and wrap the height.
		ScrollView scrollV = (ScrollView) rootView.findViewById(R.id.scrollView1);
		LinearLayout loginFrame = (LinearLayout)scrollV.findViewById(R.id.zuttoride_login_frame);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		loginFrame.setLayoutParams(frameParams);

		Bitmap barBitmap = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/member_bar.png").getAbsolutePath());
		// Images are rescaled only when the zoom differs from 1; for a 200x40 image at zoom 1.5
		// the result is 300x60.
		if(rootActivity.getZoomScale() != 1.0f) {
			float zoom = rootActivity.getZoomScale();
			barBitmap = CommonMethod.scaleBitmap(barBitmap,
					barBitmap.getWidth() * zoom, barBitmap.getHeight() * zoom);
		}
		ImageView memberBarImageView = new ImageView(getActivity());
		memberBarImageView.setImageBitmap(barBitmap);
		// The width is the truncated getScale() value, so getScale() acts as a pixel width here,
		// and every margin below is a fraction of it.
		FrameLayout.LayoutParams memberBarImageViewParams = new FrameLayout.LayoutParams((int)rootActivity.getScale(),barBitmap.getHeight());
		memberBarImageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		memberBarImageView.setLayoutParams(memberBarImageViewParams);

		loginFrame.addView(memberBarImageView);

		FrameLayout bgFrame = new FrameLayout(getActivity());
		bgFrame.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams bgFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		bgFrame.setLayoutParams(bgFrameParams);
		//ログイン画面タイトル
		TextView registerTextView = new TextView(getActivity());
		if((rootActivity).isUmedia) {
			registerTextView.setText(R.string.title_umedia_motors_login);
		} else if(rootActivity.isMybikeLogin) {
			registerTextView.setText(R.string.title_suzuki_world_login);
		} else {
			registerTextView.setText(R.string.title_zuttoride_login);
		}
		registerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 14);
		registerTextView.setTextColor(Color.rgb(57, 57, 57));
		FrameLayout.LayoutParams memberregisterParams = new FrameLayout.LayoutParams((int) FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		memberregisterParams.gravity= Gravity.CENTER_HORIZONTAL;

		// With getScale() at 1080, this margin is (int)(1080*0.05) = 54 pixels.
		memberregisterParams.topMargin = (int) (rootActivity.getScale()*0.05);
		registerTextView.setLayoutParams(memberregisterParams);
		bgFrame.addView(registerTextView);
		//説明文
		TextView memberregisterTextView = new TextView(getActivity());
		memberregisterTextView.setText(R.string.body_zuttoride_login);
		memberregisterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 14);
		memberregisterTextView.setTextColor(Color.rgb(57, 57, 57));

		FrameLayout.LayoutParams memberregisterTextViewParams = new FrameLayout.LayoutParams((int) FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		memberregisterTextViewParams.gravity= Gravity.CENTER_HORIZONTAL;
		memberregisterTextViewParams.topMargin = (int) (rootActivity.getScale()*0.08);
		memberregisterTextView.setLayoutParams(memberregisterTextViewParams);
		// The explanation text is only added when isUmedia is false; its params object is the one
		// already set on the view, so raising topMargin here still applies.
		if(!rootActivity.isUmedia) {
			memberregisterTextViewParams.topMargin = (int) (rootActivity.getScale() * 0.1);
			bgFrame.addView(memberregisterTextView);
		}

		//ログイン入力エリア
		FrameLayout memberFrame = new FrameLayout(getActivity());

			FrameLayout.LayoutParams memberFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);


		// The input block is pushed down further when the explanation text is present: at a scale
		// of 1080, 0.15 gives 162 and 0.19 gives 205 pixels.
		memberFrameParams.topMargin = (int) (rootActivity.getScale()*0.15);
			if(!rootActivity.isUmedia) {
				memberFrameParams.topMargin = (int) (rootActivity.getScale() * 0.19);
			}

		memberFrame.setLayoutParams(memberFrameParams);

		// The file is kept because the same login-box image is loaded again later to size the
		// notice and link areas.
		File file = new File(rootActivity.getAppFilesPath() + "zuttoride/member_login-box.png");
		Bitmap memberBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
		if(rootActivity.getZoomScale() != 1.f) {
			float zoom = rootActivity.getZoomScale();
			memberBitmap = CommonMethod.scaleBitmap(memberBitmap,
					memberBitmap.getWidth() * zoom, memberBitmap.getHeight() * zoom);
		}
		ImageView memberImageView = new ImageView(getActivity());
		memberImageView.setImageBitmap(memberBitmap);
		FrameLayout.LayoutParams memberImageViewParams = new FrameLayout.LayoutParams((int)rootActivity.getScale(),memberBitmap.getHeight());
		memberImageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
		memberImageView.setLayoutParams(memberImageViewParams);
		memberFrame.addView(memberImageView);

		// This image comes from the common directory, not the app files path; its bitmap sets the
		// size of both input boxes.
		Bitmap bitmap2 = BitmapLoader.loadBitmap(new File(rootActivity.getCommonDirPath() + "zuttoride/member_login-input.png").getAbsolutePath());
		if(rootActivity.getZoomScale() != 1.0f) {
			float zoom = rootActivity.getZoomScale();
			bitmap2 = CommonMethod.scaleBitmap(bitmap2,
					bitmap2.getWidth() * zoom, bitmap2.getHeight() * zoom);
		}
		// One drawable is the background of both input frames, so the two boxes share the same
		// image and size.
		BitmapDrawable bitmampDrawable2 = new BitmapDrawable(getResources(),bitmap2);
		FrameLayout memberInput1Frame = new FrameLayout(getActivity());
		memberInput1Frame.setBackground(bitmampDrawable2);
		FrameLayout.LayoutParams memberInput1FrameParams = new FrameLayout.LayoutParams(bitmap2.getWidth(),bitmap2.getHeight());
		// The two input boxes sit at 0.14 and 0.3 of the scale inside memberFrame, the second
		// below the first.
		memberInput1FrameParams.topMargin = (int) (rootActivity.getScale()*0.14);
		memberInput1FrameParams.gravity = Gravity.CENTER_HORIZONTAL;
		memberInput1Frame.setLayoutParams(memberInput1FrameParams);

		//携帯番号
		final EditText mobileNumberEditText = new EditText(getActivity());
		//Initial TextSize
		mobileNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		//Show Hint text
		if((rootActivity).isUmedia) {
			mobileNumberEditText.setHint(R.string.mobile_member_login_umedia);
		} else if(rootActivity.isMybikeLogin) {
			mobileNumberEditText.setHint(R.string.mobile_member_login);
			// In the isMybikeLogin case the mobile field takes plain text instead of its default
			// input type.
			mobileNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			mobileNumberEditText.setHint(R.string.mobile_member_login);
		}
		//Display text in middle alignment
		mobileNumberEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mobileNumberEditText.setHintTextColor(Color.rgb(151,151,151));
		// Removing the EditText's own background leaves only the input-box image behind it.
		mobileNumberEditText.setBackground(null);
		mobileNumberEditText.setMaxLines(1);
		FrameLayout.LayoutParams edittextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		edittextParams.gravity= Gravity.CENTER_VERTICAL;
		edittextParams.topMargin= (int) (rootActivity.getScale()*0.005);
		if(rootActivity.isMybikeLogin) {
			// The left inset is 0.01 of the scale for isMybikeLogin and 0.04 otherwise; at a scale
			// of 1080 that is 10 or 43 pixels.
			edittextParams.leftMargin= (int) (rootActivity.getScale()*0.01);
		} else {
			edittextParams.leftMargin = (int) (rootActivity.getScale() * 0.04);
		}
		mobileNumberEditText.setLayoutParams(edittextParams);

		//---------------------------
		//入力した内容をテキストに変換する処理
		//---------------------------
		mobileNumberEditText.setOnKeyListener(new View.OnKeyListener() {
			// Enter on key-down is consumed, so no newline is entered; the keyboard is hidden and
			// the field is reset to its plain string.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// キーボードを閉じる
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// テキスト表示
					SpannableStringBuilder sb2 = (SpannableStringBuilder)mobileNumberEditText.getText();
					String inputStr = sb2.toString();
					// Setting the text back from its String copy drops any spans the keyboard left
					// on it.
					mobileNumberEditText.setText(inputStr);
					return true;
				}
				return false;
			}
		});
		memberInput1Frame.addView(mobileNumberEditText);
		memberFrame.addView(memberInput1Frame);

		//UserIDを入れるテキストボックス
		FrameLayout memberInput2Frame = new FrameLayout(getActivity());
		memberInput2Frame.setBackground(bitmampDrawable2);

		FrameLayout.LayoutParams memberInput2FrameParams = new FrameLayout.LayoutParams(bitmap2.getWidth(),bitmap2.getHeight());
		memberInput2FrameParams.gravity = Gravity.CENTER_HORIZONTAL;
		memberInput2FrameParams.topMargin = (int) (rootActivity.getScale()*0.3);
		memberInput2Frame.setLayoutParams(memberInput2FrameParams);

		//ユーザID
		final EditText UserNameEditText = new EditText(getActivity());
		//Initial TextSize
		UserNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		//Show Hint user name text
		if((rootActivity).isUmedia) {
			UserNameEditText.setHint(R.string.user_name_umedia_motors_login);
		} else if(rootActivity.isMybikeLogin) {
			UserNameEditText.setHint(R.string.suzuki_world_user_name_login);
			// IME_ACTION_DONE here is what lets the editor-action listener below convert the text
			// when the keyboard's done key is pressed.
			UserNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			UserNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			UserNameEditText.setHint(R.string.user_name_login);
		}
		//Display text in middle alignment
		UserNameEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		UserNameEditText.setHintTextColor(Color.rgb(151,151,151));
		UserNameEditText.setBackground(null);
		UserNameEditText.setMaxLines(1);


		//すでに会員登録済みの場合、入力欄ロックする。
		String memberIdList = AppSettings.getInstance(getContext()).getMemberIds();
		// Each pass overwrites registeredName, so only the lookup for the last id in the
		// comma-separated list decides whether the field is locked.
		for (String memberId : memberIdList.split(",")) {
			registeredName = AppSettings.getInstance(getContext()).getMemberData(memberId);
		}
		// An already registered member cannot change the user field: it is disabled, unfocusable
		// and filled with the first cached member's name, or left empty when the cache holds none.
		if(!registeredName.equals("")){
		 	UserNameEditText.setEnabled(false);
			UserNameEditText.setFocusable(false);

			String userName = "";
			if(RootActivityImpl.carCache.members.size() > 0) {
				userName = ((app.settings.MemberInfoList.MemberInfo) RootActivityImpl.carCache.members.get(0)).getName();
			}

			UserNameEditText.setText(userName);
			UserNameEditText.setTextColor(Color.BLACK);
		}

		FrameLayout.LayoutParams userNameEdittextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		userNameEdittextParams.gravity= Gravity.CENTER_VERTICAL;
		userNameEdittextParams.topMargin= (int) (rootActivity.getScale()*0.005);
		if(rootActivity.isMybikeLogin) {
			userNameEdittextParams.leftMargin= (int) (rootActivity.getScale()*0.01);
		} else {
			userNameEdittextParams.leftMargin = (int) (rootActivity.getScale() * 0.04);
		}
		UserNameEditText.setLayoutParams(userNameEdittextParams);

		//---------------------------
		//入力した内容をテキストに変換する処理
		//---------------------------
		//①Enter キー押下時
		UserNameEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// イベントを取得するタイミングには、ボタンが押されてなおかつエンターキーだったときを指定
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// キーボードを閉じる
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// テキスト表示

					SpannableStringBuilder sb2 = (SpannableStringBuilder)UserNameEditText.getText();
					String inputStr = sb2.toString();

					if((rootActivity).isUmedia){
						inputStr = CommonMethod.transformPrimary(inputStr);
					} else if(rootActivity.isMybikeLogin) {
						inputStr = CommonMethod.transformPrimary(inputStr);
					} else {
						inputStr = CommonMethod.transformSecondary(inputStr);
					}

					UserNameEditText.setText(inputStr);
					return true;
				}
				return false;
			}
		});

		//②完了アクション時
		UserNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 完了アクションのときのみ変換
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// テキスト表示

					SpannableStringBuilder sb2 = (SpannableStringBuilder) UserNameEditText.getText();
					String inputStr = sb2.toString();

					if ((rootActivity).isUmedia) {
						inputStr = CommonMethod.transformPrimary(inputStr);
					} else if (rootActivity.isMybikeLogin) {
						inputStr = CommonMethod.transformPrimary(inputStr);
					} else {
						inputStr = CommonMethod.transformSecondary(inputStr);
					}

					UserNameEditText.setText(inputStr);
				}
				return true;
			}
		});
		memberInput2Frame.addView(UserNameEditText);
		memberFrame.addView(memberInput2Frame);

		// The note image is loaded from the image directory in AppSettings, unlike the other
		// images, which use the activity's paths.
		Bitmap memberLoginInputnoteBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "zuttoride/member_login-inputnote.png").getAbsolutePath());
		if(rootActivity.getZoomScale() != 1.0f) {
			float zoom = rootActivity.getZoomScale();
			memberLoginInputnoteBitmap = CommonMethod.scaleBitmap(memberLoginInputnoteBitmap,
					memberLoginInputnoteBitmap.getWidth() * zoom, memberLoginInputnoteBitmap.getHeight() * zoom);
		}
		ImageView memberLoginInputnoteImageView = new ImageView(getActivity());
		FrameLayout.LayoutParams memberLoginInputnoteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		memberLoginInputnoteParams.topMargin = (int) (rootActivity.getScale()*0.47);
		memberLoginInputnoteParams.leftMargin = (int) (rootActivity.getScale()*0.11);
		memberLoginInputnoteImageView.setLayoutParams(memberLoginInputnoteParams);
		memberLoginInputnoteImageView.setImageBitmap(memberLoginInputnoteBitmap);
		// For isUmedia or isMybikeLogin a small note text replaces the note image at the same
		// 0.47/0.11 position.
		if(rootActivity.isUmedia || rootActivity.isMybikeLogin) {
			TextView registerOptionTextView = new TextView(getActivity());
			if(rootActivity.isMybikeLogin) {
				registerOptionTextView.setText(R.string.input_note_suzuki_world);
			} else {
				registerOptionTextView.setText(R.string.input_note_umedia_motors);
			}
			registerOptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 11);
			registerOptionTextView.setTextColor(Color.rgb(57, 57, 57));
			FrameLayout.LayoutParams registerOptionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			registerOptionParams.gravity = Gravity.LEFT;
			registerOptionParams.leftMargin= (int) (rootActivity.getScale()*0.11);
			registerOptionParams.topMargin= (int) (rootActivity.getScale()*0.47);
			registerOptionTextView.setLayoutParams(registerOptionParams);
			memberFrame.addView(registerOptionTextView);
		} else {
			memberFrame.addView(memberLoginInputnoteImageView);//suzuki worldの場合は表示しない
		}

		Bitmap bitmap3 = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/member_login-btn.png").getAbsolutePath());
		if(rootActivity.getZoomScale() != 1.0f) {
			float zoom = rootActivity.getZoomScale();
			bitmap3 = CommonMethod.scaleBitmap(bitmap3,
					bitmap3.getWidth() * zoom, bitmap3.getHeight() * zoom);
		}
		ImageView logInButtonImageView = new ImageView(getActivity());

		logInButtonImageView.setImageBitmap(bitmap3);
		FrameLayout.LayoutParams logInButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		logInButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
		logInButtonParams.topMargin = (int) (rootActivity.getScale()*0.53);
		logInButtonImageView.setLayoutParams(logInButtonParams);

		// The click handler reads both fields at click time, trims them and decides between an
		// error dialog and navigation.
		logInButtonImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userMobile = mobileNumberEditText.getText().toString().trim();
				String userName = UserNameEditText.getText().toString().trim();
				// 引き渡したいデータを作成
				final Bundle params = new Bundle();

				if ((rootActivity).isUmedia) {
					// The user name sent on is converted the same way as on Enter or done, so it
					// matches even if the user never pressed those keys.
					params.putString("USER_NAME", CommonMethod.transformPrimary(userName));
				} else if (rootActivity.isMybikeLogin) {
					params.putString("USER_NAME", CommonMethod.transformPrimary(userName));
					params.putBoolean("IS_MY_BIKE_LOGIN", isMyBikeLogin);
				} else {
					params.putString("USER_NAME", CommonMethod.transformSecondary(userName));
				}
				params.putString("USER_MOBILE", userMobile);
				//入力値をrootに退避
				rootActivity.shopCode = userMobile;

				//すでに登録されているIDは登録できないようにチェック
				registeredName = AppSettings.getInstance(getContext()).getMemberData(userMobile);
				// Empty fields are checked before duplicates; the empty check uses the trimmed,
				// unconverted user name.
				if(userName.equals("") || userMobile.trim().equals("")) {
					String errorMessage = resources.getString(R.string.dialog_not_input_zuttoride);
					rootActivity.showErrorDialog(errorMessage);
				}else if(!registeredName.equals("")){
					//登録済みの場合は次画面へnavigationしない
					String errorMessage = resources.getString(R.string.dialog_member_duplicate);
					rootActivity.showErrorDialog(errorMessage);
				}else {
					// Navigation happens only when both fields are filled and the mobile number
					// has no stored member data; callback and tag come from the base fragment.
					callback.navigateTo(tag, "zuttoride_login", params);
				}

			}
		});
		memberFrame.addView(logInButtonImageView);
		bgFrame.addView(memberFrame);

		//注意書きエリア
		FrameLayout noticeFrame = new FrameLayout(getActivity());
		// The login-box image is reloaded only for its width, which sets the width of both the
		// notice frame and the link frame.
		Bitmap noticeBitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
		if(rootActivity.getZoomScale() != 1.0f) {
			float zoom = rootActivity.getZoomScale();
			noticeBitmap = CommonMethod.scaleBitmap(noticeBitmap,
					noticeBitmap.getWidth() * zoom, noticeBitmap.getHeight() * zoom);
		}
		FrameLayout.LayoutParams noticeFrameParams = new FrameLayout.LayoutParams(noticeBitmap.getWidth(),
				FrameLayout.LayoutParams.WRAP_CONTENT);
		noticeFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
		// The notice area starts at 0.95 of the scale, below the button at 0.53; for isMybikeLogin
		// it moves to 0.975 through the same params object.
		noticeFrameParams.topMargin = (int) (rootActivity.getScale()*0.95);
		noticeFrameParams.bottomMargin = (int) (rootActivity.getScale()*0.1);
		noticeFrame.setLayoutParams(noticeFrameParams);

		TextView notice1TextView = new TextView(getActivity());
		if(rootActivity.isUmedia) {
			notice1TextView.setText(R.string.notice_login_1_umedia_motors);
		} else if(rootActivity.isMybikeLogin) {
			noticeFrameParams.topMargin = (int) (rootActivity.getScale()*0.975);
			notice1TextView.setText(R.string.notice_login_1_suzuki_world);
			// A pixel-unit applyDimension returns its value unchanged, so the line-spacing
			// multiplier is 1.2.
			notice1TextView.setLineSpacing(0.0f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.2f, rootActivity.getResources().getDisplayMetrics()));
		} else {
			notice1TextView.setText(R.string.notice_login_1);
		}
		notice1TextView.setTextColor(Color.rgb(57, 57, 57));
		notice1TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12);
		notice1TextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		noticeFrame.addView(notice1TextView);

		TextView notice2TextView = new TextView(getActivity());
		if(rootActivity.isUmedia) {
			notice2TextView.setText(R.string.notice_login_2_umedia_motors);
		} else {
			notice2TextView.setText(R.string.notice_login_2);
		}
		notice2TextView.setTextColor(Color.rgb(57, 57, 57));
		notice2TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12);
		FrameLayout.LayoutParams notice2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		notice2Params.topMargin = (int) (rootActivity.getScale()*0.05);
		notice2TextView.setLayoutParams(notice2Params);
		// The second notice line is left out for isMybikeLogin.
		if(!rootActivity.isMybikeLogin) {
			noticeFrame.addView(notice2TextView);
		}

		//リンク表示エリア
		FrameLayout linkFrame = new FrameLayout(getActivity());
		// The default variant gets a tinted link background and blue link text; isUmedia and
		// isMybikeLogin get grey and black.
		if(!rootActivity.isUmedia && !rootActivity.isMybikeLogin) {
			linkFrame.setBackgroundColor(Color.rgb(229, 242, 255));
		} else {
			linkFrame.setBackgroundColor(Color.rgb(234, 234, 234));
		}
		// The link area is 0.25 of the scale high and holds four lines spaced 0.05 apart, from
		// 0.03 to 0.18.
		FrameLayout.LayoutParams linkFrameParams = new FrameLayout.LayoutParams(noticeBitmap.getWidth(),
				(int) (rootActivity.getScale()*0.25));
		linkFrameParams.topMargin = (int) (rootActivity.getScale()*0.115);
		linkFrameParams.bottomMargin = (int) (rootActivity.getScale()*0.05);
		linkFrame.setLayoutParams(linkFrameParams);

		TextView link1TextView = new TextView(getActivity());
		link1TextView.setText(R.string.url_link_web_1);
		if(!rootActivity.isUmedia && !rootActivity.isMybikeLogin) {
			link1TextView.setTextColor(Color.rgb(0, 90, 177));
		} else {
			link1TextView.setTextColor(Color.rgb(0, 0, 0));
		}
		link1TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12);
		FrameLayout.LayoutParams link1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		link1Params.topMargin = (int) (rootActivity.getScale()*0.03);
		link1Params.leftMargin = (int) (rootActivity.getScale()*0.03);
		link1TextView.setLayoutParams(link1Params);
		linkFrame.addView(link1TextView);

		TextView link2TextView = new TextView(getActivity());
		link2TextView.setText(R.string.url_link_web_2);
		if(!rootActivity.isUmedia && !rootActivity.isMybikeLogin) {
			link2TextView.setTextColor(Color.rgb(0, 90, 177));
		} else {
			link2TextView.setTextColor(Color.rgb(0, 0, 0));
		}
		link2TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12);
		FrameLayout.LayoutParams link2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		link2Params.topMargin = (int) (rootActivity.getScale()*0.08);
		link2Params.leftMargin = (int) (rootActivity.getScale()*0.03);
		link2TextView.setLayoutParams(link2Params);
		linkFrame.addView(link2TextView);

		TextView link3TextView = new TextView(getActivity());
		link3TextView.setText(R.string.url_link_web_3);
		if(!rootActivity.isUmedia && !rootActivity.isMybikeLogin) {
			link3TextView.setTextColor(Color.rgb(0, 90, 177));
		} else {
			link3TextView.setTextColor(Color.rgb(0, 0, 0));
		}
		link3TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12);
		FrameLayout.LayoutParams link3Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		link3Params.topMargin = (int) (rootActivity.getScale()*0.13);
		link3Params.leftMargin = (int) (rootActivity.getScale()*0.03);
		link3TextView.setLayoutParams(link3Params);
		linkFrame.addView(link3TextView);

		TextView link4TextView = new TextView(getActivity());
		link4TextView.setText(R.string.url_link_web_4);
		if(!rootActivity.isUmedia && !rootActivity.isMybikeLogin) {
			link4TextView.setTextColor(Color.rgb(0, 90, 177));
		} else {
			link4TextView.setTextColor(Color.rgb(0, 0, 0));
		}
		link4TextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 12);
		FrameLayout.LayoutParams link4Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		link4Params.topMargin = (int) (rootActivity.getScale()*0.18);
		link4Params.leftMargin = (int) (rootActivity.getScale()*0.03);
		link4TextView.setLayoutParams(link4Params);
		linkFrame.addView(link4TextView);

		noticeFrame.addView(linkFrame);
		bgFrame.addView(noticeFrame);

		// The white background frame is attached last, after all its children have been added.
		loginFrame.addView(bgFrame);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tag = "MemberLoginFragment";
		rootActivity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();

		Bundle args = getArguments();
		if(args != null){
			showIconMenu = args.getBoolean("ICON_MENU", false);
			// Both flags default to false when the argument is absent or when no arguments were
			// passed.
			isMyBikeLogin = args.getBoolean("IS_MY_BIKE_LOGIN", false);
		}

		rootActivity.setLoadingDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On recreation an existing rootView is returned as is. Otherwise the view is inflated
		// again and the delayed build is started.
		if(savedInstanceState != null && rootView != null) return rootView;
		// The layout starts empty; its content is added later by buildLoginView.
		rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_zuttoride_member_login, null);
		rootView.setBackgroundColor(Color.rgb(255, 255, 255));
		networkAccessor = new PalletImageLoader(getActivity());
		networkAccessor.setCallback(this);
		// The thread only sleeps and then posts the build, so the screen is filled about 700 ms
		// after the view is returned.
		new Thread(this).start();
		return rootView;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String imagePath) {

	}

	@Override
	public void onDestroy() {
		if(rootView != null) {
			rootView.setBackground(null);
			rootView.removeAllViews();
			rootView = null;
		}
		rootActivity = null;
		resources = null;
		if(networkAccessor != null) {
			networkAccessor.release();
			networkAccessor = null;
		}
		if(logoView != null){
			logoView.setImageDrawable(null);
			logoView.setBackground(null);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(rootActivity != null){
			rootActivity.clearPendingFlag();

			if(rootActivity.homeFragment != null){
				if(showIconMenu) {
					rootActivity.homeFragment.setLeftIconState(0);
					rootActivity.homeFragment.setLeftClickListener(0);
				}else {
					rootActivity.homeFragment.setLeftIconState(1);
					rootActivity.homeFragment.setLeftClickListener(1);
				}

				rootActivity.homeFragment.setRightIconState(2);
				rootActivity.homeFragment.setRightClickListener(2);
			}
			if(rootActivity.contentFragment != null){
				rootActivity.setContentFragmentVisible(true);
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
			Thread.sleep(700);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					buildLoginView();

					// The loading dialog is hidden only while rootActivity is still set.
					if(rootActivity != null) {
						rootActivity.setLoadingDialog(false);
					}
					if(rootActivity != null && rootActivity.homeFragment != null && !rootActivity.dataReady) {
						rootActivity.setNavigationEnabled(true);
					}
				}
			});
		}catch(Exception e) {
			// Any exception, including an interrupt during the sleep, is logged, and then no build
			// is posted.
			SentryLogcatAdapter.e(tag,"Exception occurred:", e);
		}
	}
}
