/*
 * Builds a member card screen: onCreateView inflates a mostly empty layout and starts a background
 * thread that waits 400 ms, then posts populateCardViews to the main thread, which adds the card
 * image, one or four numeric card-number fields and a button. activity.isCombinedApp decides the
 * fields: four bound to card numbers 1–4 of the shared RootActivityImpl.memberInfo, or one bound
 * to its membership number. Enter in a field writes non-empty text back to memberInfo and calls
 * the callback with "update_card_number", while the button navigates by app type and language. The
 * loading dialog is switched on in onCreate and off after the delayed build, and onResume sets the
 * host's side icons and hides its content fragment.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implements TextWatcher and Runnable; the TextWatcher methods on the class itself have empty
 * bodies, and run() is the delayed builder started from onCreateView.
 */
public class MemberCardFragment extends AbstractCommonFragment
        implements TextWatcher, Runnable {
	
	/**
	 * Host activity, cast from getActivity(); it supplies the density, zoom and scale factors used
	 * for sizing, the shared memberInfo and the loading dialog.
	 */
	RootActivityImpl activity;
	/**
	 * Root layout; null until onCreateView and again after onDestroy, and the posted build task
	 * checks it for null before touching views.
	 */
	RelativeLayout rootView;
	/**
	 * Read from the MEMBER_ID argument; in onResume a value of 1 selects left/right icon states 0
	 * and 2, any other value selects 3 and 4.
	 */
	int memberId;
	Resources resources;
	/**
	 * Used only when isCombinedApp is false; the four numbered fields below are used only when it
	 * is true.
	 */
	EditText cardNumberSingleField;
	EditText cardNumberField1;
	EditText cardNumberField2;
	EditText cardNumberField3;
	EditText cardNumberField4;
	/**
	 * Vertical step between the four combined-mode fields, in the units of activity.getScale(); it
	 * stays 0 unless the combined branch runs.
	 */
	int fieldSpacing = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passed as the source in every callback.navigateTo call in this class.
		this.tag = "MemberCardFragment";

		// Activity, resources and memberId are assigned once per instance, on a restored instance
		// as well.
		if(activity == null) {
			this.activity = (RootActivityImpl) getActivity();
			this.resources = getActivity().getResources();
			// Shows the loading dialog; it is turned off only in the task that run() posts after
			// the delayed build.
			this.activity.setLoadingDialog(true);
			Bundle bundle = getArguments();
			// Requires an arguments bundle; a missing MEMBER_ID key reads as 0, which onResume
			// treats like any id other than 1.
			this.memberId = bundle.getInt("MEMBER_ID");;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are built on a fresh create, and on a restored instance that has no view yet.
		if(savedInstanceState == null || rootView == null) {
			// Inflated without a parent, so the view is attached only after it is returned; the
			// cards themselves are added later by populateCardViews.
			this.rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
			this.rootView.setBackgroundColor(Color.rgb(243, 240, 235));
			// 別スレッドで待機してから画面を構築する
	        Thread thread = new Thread(this);
	        thread.start();
		}

		// Returned before populateCardViews runs, so for at least 400 ms the screen shows only the
		// inflated layout.
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Clearing rootView here makes a build task still waiting in run() skip populateCardViews,
		// since that task checks rootView for null.
		if(this.rootView != null) {
			this.rootView.removeAllViews();
			this.rootView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();

		if (this.activity != null) {
			this.activity.clearPendingFlag();
			this.activity.callCount = 1;

			//左右アイコンの更新
			if (this.activity.homeFragment != null) {
				// leftNavigation and rightNavigation come from the superclass; a value of 0 or
				// more goes straight to setSideIcon and setSideClickAction with side 0 for left
				// and 1 for right, while a negative value falls back to the memberId-based states.
				if (leftNavigation >= 0){
					this.activity.homeFragment.setSideIcon(leftNavigation, 0);
					this.activity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else {
					if (this.memberId == 1) {
						this.activity.homeFragment.setLeftIconState(0);
						this.activity.homeFragment.setLeftClickListener(0);
					} else {
						this.activity.homeFragment.setLeftIconState(3);
						this.activity.homeFragment.setLeftClickListener(3);
					}
				}

				if (rightNavigation >= 0){
					this.activity.homeFragment.setSideIcon(rightNavigation, 1);
					this.activity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else {
					if (this.memberId == 1) {
						this.activity.homeFragment.setRightIconState(2);
						this.activity.homeFragment.setRightClickListener(2);
					} else {
						this.activity.homeFragment.setRightIconState(4);
						this.activity.homeFragment.setRightClickListener(4);
					}
				}
			}
			
			// When a content fragment exists, all its items are selected and it is hidden before
			// this screen shows.
			if (this.activity.contentFragment != null) {
				this.activity.contentFragment.selectAllItems();
				this.activity.setContentFragmentVisible(false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void populateCardViews() {
		// Pixel factor for margins: density 2.0 and zoom 1.5 give 3.0, so the 50-unit frame
		// margins below become 150 px and the button's 48-unit bottom margin 144 px.
		float scale = activity.getDensity() * activity.getZoomScale();    	  

		//外枠
		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		LinearLayout parent = (LinearLayout)scrollView.findViewById(R.id.member_card_frame);

		//会員証イメージ設定
		String strLocalPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory();
		// Images are read from files under the app's image directory, not from resources; the path
		// is built by plain concatenation, so getImageDirectory() has to end with a separator.
		File file = new File(strLocalPath +  "member/member_card_mv.png");
		String localPath = file.getAbsolutePath();
		Bitmap image = BitmapLoader.loadBitmap(localPath);
		//一応ここだけ直接画像サイズを指定する
		ImageView mvImage = new ImageView(getActivity());
		// Unlike the icons below, this image is not rescaled by zoom; MATCH_PARENT width with
		// WRAP_CONTENT height lets the ImageView size it.
		mvImage.setImageBitmap(image);
		LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mvImage.setLayoutParams(params0);
		parent.addView(mvImage);

		// Combined apps get four stacked fields over member_card_number-4.png, each bound to its
		// own card number; other apps get one field over member_card_number.png bound to the
		// membership number.
		if(activity.isCombinedApp){
			// Example: with getScale() at 1000, fieldSpacing is 161, so fields 1 to 4 get top
			// margins 155, 154+161=315, 152+322=474 and 150+483=633.
			fieldSpacing = (int)(activity.getScale() * 0.161);
			FrameLayout frameLayout = new FrameLayout(getActivity());
			file =  new File(strLocalPath +  "member/member_card_number-4.png");
			localPath = file.getAbsolutePath();
			Bitmap cardNumberIcon = BitmapLoader.loadBitmap(localPath);
			// Scaling is skipped at zoom 1.0; otherwise both sides grow by the zoom factor, so a
			// 600×200 bitmap at zoom 1.5 becomes 900×300.
			if(activity.getZoomScale() != 1.0f) {
				cardNumberIcon = CommonMethod.scaleBitmap(cardNumberIcon,
						cardNumberIcon.getWidth() * activity.getZoomScale(),
						cardNumberIcon.getHeight() * activity.getZoomScale());
			}
			ImageView cardNumberView = new ImageView(getActivity());
			cardNumberView.setImageBitmap(cardNumberIcon);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int)(50 * scale);
			params.bottomMargin = (int)(50 * scale);
			frameLayout.setLayoutParams(params);
			frameLayout.addView(cardNumberView);

			String inputFieldHint=resources.getString(R.string.member_cardnumber_hint);
			cardNumberField1 = new EditText(getActivity());
			// 背景のない設定にする為
			int version = Build.VERSION.SDK_INT;
			// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
			// deprecated setBackgroundDrawable; a null background drops the EditText's default
			// frame so the text sits directly on the card image.
			if (version < Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberField1.setBackgroundDrawable(null);
			} else {
				cardNumberField1.setBackground(null);
			}
			cardNumberField1.bringToFront();
			cardNumberField1.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Hint-state size; the (int) cast truncates, so zoom 1.25 gives 16 here and 40 for the
			// filled size of 32.
			cardNumberField1.setTextSize((int)(13 * activity.getZoomScale()));
			cardNumberField1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			cardNumberField1.setHint(inputFieldHint);
			cardNumberField1.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberField1.setSingleLine();
			cardNumberField1.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberField1.setEnabled(true);
			cardNumberField1.setMaxLines(1);
			InputFilter[] filters1 = new InputFilter[1];
			// Caps input at 20 characters; TYPE_CLASS_NUMBER above brings up a numeric keyboard.
			filters1[0] = new InputFilter.LengthFilter(20);
			cardNumberField1.setFilters(filters1);

			Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
			cardNumberField1.setTypeface(typeFace);

			// 会員情報に会員証番号が存在すれば、設定
			if(RootActivityImpl.memberInfo.getCardNumber1() != null && RootActivityImpl.memberInfo.getCardNumber1().length() > 0) {
				// The text is filled before the watcher is attached, so the switch to size 32 is
				// done here by hand; the watcher does not see this setText.
				cardNumberField1.setText(RootActivityImpl.memberInfo.getCardNumber1());
				cardNumberField1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				cardNumberField1.setTextSize((int)(32 * activity.getZoomScale()));
			}

			// Switches text size between the hint size 13 and the entry size 32 (times zoom) as
			// the field becomes empty or non-empty, with right gravity in both cases; it also
			// fires on the setText calls made by the Enter handler.
			cardNumberField1.addTextChangedListener(new TextWatcher(){   
				@Override
				public void afterTextChanged(Editable editable) {
					String text = ((SpannableStringBuilder)cardNumberField1.getText()).toString();
					if(text == null || text.equals("")) { // テキストが未入力、もしくは空文字列の場合
						cardNumberField1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField1.setTextSize((int)(13 * activity.getZoomScale())); // フォントサイズ
					} else { // テキストが入力されている場合
						cardNumberField1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField1.setTextSize((int)(32 * activity.getZoomScale())); // フォントサイズ
					}
				};

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start,
											  int count, int after) {
				};

				@Override
				public void onTextChanged(CharSequence charSequence, int start,
										  int before, int count) {
				};
			});

			cardNumberField1.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only ACTION_DOWN with KEYCODE_ENTER is consumed; any other key, and the
					// matching ACTION_UP, fall out of both switches to return false so the
					// EditText handles them as usual.
					switch (event.getAction()){
						case KeyEvent.ACTION_DOWN:
							switch(keyCode){
								case KeyEvent.KEYCODE_ENTER:
									// キーボードを非表示に
									InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									
									String inputText = ((SpannableStringBuilder)cardNumberField1.getText()).toString();
									if(inputText != null && !inputText.equals("")) { // テキストが存在している場合
										// 画面上のリアルタイム反映のため会員情報に設定
										activity.memberInfo.setCardNumber1(inputText);
										// memberInfo is updated first, so it already holds the new
										// number when navigateTo runs.
										callback.navigateTo(tag, "update_card_number", null);
									} else { // テキストが未入力、もしくは空文字列の場合
										// 会員情報に会員証番号が存在すれば、設定
										if(activity.memberInfo.getCardNumber1() != null && activity.memberInfo.getCardNumber1().length() > 0) {
											// An empty Enter does not clear the stored number: the
											// field is refilled from memberInfo, and nothing
											// changes when no number is stored.
											cardNumberField1.setText(activity.memberInfo.getCardNumber1());
											cardNumberField1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
											cardNumberField1.setTextSize((int)(32 * activity.getZoomScale()));
										}
									}
									return true;
							}
					}
					return false;
				}
			});

			// Each field is getScale() wide and 0.1555×getScale() tall and anchored to the frame's
			// right edge; the right padding of 0.046×getScale() keeps the digits off that edge.
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)activity.getScale(),
					(int)(activity.getScale() * 0.1555));
			params1.gravity = Gravity.RIGHT;
			params1.topMargin = (int)(activity.getScale() * 0.155);
			cardNumberField1.setLayoutParams(params1);
			cardNumberField1.setPadding(0, 0, (int)(activity.getScale() * 0.046), 0);
			// Added after the image view, so within the FrameLayout the field draws on top of the
			// image.
			frameLayout.addView(cardNumberField1);

			// Field 2 repeats field 1's setup and handlers, bound to getCardNumber2 and
			// setCardNumber2; only its top margin differs.
			cardNumberField2 = new EditText(getActivity());
			// 背景のない設定にする為
			if (version < Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberField2.setBackgroundDrawable(null);
			} else {
				cardNumberField2.setBackground(null);
			}
			cardNumberField2.bringToFront();
			cardNumberField2.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberField2.setTextSize((int)(13 * activity.getZoomScale()));
			cardNumberField2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			cardNumberField2.setHint(inputFieldHint);
			cardNumberField2.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberField2.setSingleLine();
			cardNumberField2.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberField2.setEnabled(true);
			cardNumberField2.setMaxLines(1);
			InputFilter[] filters2 = new InputFilter[1];
			filters2[0] = new InputFilter.LengthFilter(20);
			cardNumberField2.setFilters(filters2);

			typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
			cardNumberField2.setTypeface(typeFace);

			// 会員情報に会員証番号が存在すれば、設定
			if(RootActivityImpl.memberInfo.getCardNumber2() != null && RootActivityImpl.memberInfo.getCardNumber2().length() > 0) {
				cardNumberField2.setText(RootActivityImpl.memberInfo.getCardNumber2());
				cardNumberField2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				cardNumberField2.setTextSize((int)(32 * activity.getZoomScale()));
			}

			cardNumberField2.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable editable) {
					String text = ((SpannableStringBuilder)cardNumberField2.getText()).toString();
					if(text == null || text.equals("")) { // テキストが未入力、もしくは空文字列の場合
						cardNumberField2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField2.setTextSize((int)(13 * activity.getZoomScale())); // フォントサイズ
					} else { // テキストが入力されている場合
						cardNumberField2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField2.setTextSize((int)(32 * activity.getZoomScale())); // フォントサイズ
					}
				};

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start,
											  int count, int after) {
				};

				@Override
				public void onTextChanged(CharSequence charSequence, int start,
										  int before, int count) {
				};
			});

			cardNumberField2.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (event.getAction()){
						case KeyEvent.ACTION_DOWN:
							switch(keyCode){
								case KeyEvent.KEYCODE_ENTER:
									// キーボードを非表示に
									InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

									String inputText = ((SpannableStringBuilder)cardNumberField2.getText()).toString();
									if(inputText != null && !inputText.equals("")) { // テキストが存在している場合
										// 画面上のリアルタイム反映のため会員情報に設定
										activity.memberInfo.setCardNumber2(inputText);
										callback.navigateTo(tag, "update_card_number", null);
									} else { // テキストが未入力、もしくは空文字列の場合
										// 会員情報に会員証番号が存在すれば、設定
										if(activity.memberInfo.getCardNumber2() != null && activity.memberInfo.getCardNumber2().length() > 0) {
											cardNumberField2.setText(activity.memberInfo.getCardNumber2());
											cardNumberField2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
											cardNumberField2.setTextSize((int)(32 * activity.getZoomScale()));
										}
									}
									return true;
							}
					}
					return false;
				}
			});

			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)activity.getScale(), (int)(activity.getScale() * 0.1555));
			params2.gravity = Gravity.RIGHT;
			// Sits one fieldSpacing lower than field 1's base position; see the worked margins
			// where fieldSpacing is set.
			params2.topMargin = (int)(activity.getScale() * 0.154) + fieldSpacing;
			cardNumberField2.setLayoutParams(params2);
			cardNumberField2.setPadding(0, 0, (int)(activity.getScale() * 0.046), 0);
			frameLayout.addView(cardNumberField2);

			// Field 3 repeats the same setup, bound to getCardNumber3 and setCardNumber3.
			cardNumberField3 = new EditText(getActivity());
			// 背景のない設定にする為
			if (version < Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberField3.setBackgroundDrawable(null);
			} else {
				cardNumberField3.setBackground(null);
			}
			cardNumberField3.bringToFront();
			cardNumberField3.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberField3.setTextSize((int)(13 * activity.getZoomScale()));
			cardNumberField3.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			cardNumberField3.setHint(inputFieldHint);
			cardNumberField3.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberField3.setSingleLine();
			cardNumberField3.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberField3.setEnabled(true);
			cardNumberField3.setMaxLines(1);
			InputFilter[] filters3 = new InputFilter[1];
			filters3[0] = new InputFilter.LengthFilter(20);
			cardNumberField3.setFilters(filters3);

			typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
			cardNumberField3.setTypeface(typeFace);

			// 会員情報に会員証番号が存在すれば、設定
			if(RootActivityImpl.memberInfo.getCardNumber3() != null && RootActivityImpl.memberInfo.getCardNumber3().length() > 0) {
				cardNumberField3.setText(RootActivityImpl.memberInfo.getCardNumber3());
				cardNumberField3.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				cardNumberField3.setTextSize((int)(32 * activity.getZoomScale()));
			}

			cardNumberField3.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable editable) {
					String text = ((SpannableStringBuilder)cardNumberField3.getText()).toString();
					if(text == null || text.equals("")) { // テキストが未入力、もしくは空文字列の場合
						cardNumberField3.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField3.setTextSize((int)(13 * activity.getZoomScale())); // フォントサイズ
					} else { // テキストが入力されている場合
						cardNumberField3.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField3.setTextSize((int)(32 * activity.getZoomScale())); // フォントサイズ
					}
				};

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start,
											  int count, int after) {
				};

				@Override
				public void onTextChanged(CharSequence charSequence, int start,
										  int before, int count) {
				};
			});

			cardNumberField3.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (event.getAction()){
						case KeyEvent.ACTION_DOWN:
							switch(keyCode){
								case KeyEvent.KEYCODE_ENTER:
									// キーボードを非表示に
									InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

									String inputText = ((SpannableStringBuilder)cardNumberField3.getText()).toString();
									if(inputText != null && !inputText.equals("")) { // テキストが存在している場合
										// 画面上のリアルタイム反映のため会員情報に設定
										activity.memberInfo.setCardNumber3(inputText);
										callback.navigateTo(tag, "update_card_number", null);
									} else { // テキストが未入力、もしくは空文字列の場合
										// 会員情報に会員証番号が存在すれば、設定
										if(activity.memberInfo.getCardNumber3() != null && activity.memberInfo.getCardNumber3().length() > 0) {
											cardNumberField3.setText(activity.memberInfo.getCardNumber3());
											cardNumberField3.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
											cardNumberField3.setTextSize((int)(32 * activity.getZoomScale()));
										}
									}
									return true;
							}
					}
					return false;
				}
			});

			FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams((int)activity.getScale(), (int)(activity.getScale() * 0.1555));
			params3.gravity = Gravity.RIGHT;
			// Two fieldSpacing steps down, on a slightly smaller base factor than field 2.
			params3.topMargin = (int)(activity.getScale() * 0.152) + (fieldSpacing * 2);
			cardNumberField3.setLayoutParams(params3);
			cardNumberField3.setPadding(0, 0, (int)(activity.getScale() * 0.046), 0);
			frameLayout.addView(cardNumberField3);

			// Field 4 repeats the same setup, bound to getCardNumber4 and setCardNumber4.
			cardNumberField4 = new EditText(getActivity());
			// 背景のない設定にする為
			if (version < Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberField4.setBackgroundDrawable(null);
			} else {
				cardNumberField4.setBackground(null);
			}
			cardNumberField4.bringToFront();
			cardNumberField4.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberField4.setTextSize((int)(13 * activity.getZoomScale()));
			cardNumberField4.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			cardNumberField4.setHint(inputFieldHint);
			cardNumberField4.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberField4.setSingleLine();
			cardNumberField4.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberField4.setEnabled(true);
			cardNumberField4.setMaxLines(1);
			InputFilter[] filters4 = new InputFilter[1];
			filters4[0] = new InputFilter.LengthFilter(20);
			cardNumberField4.setFilters(filters4);

			typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
			cardNumberField4.setTypeface(typeFace);

			// 会員情報に会員証番号が存在すれば、設定
			if(RootActivityImpl.memberInfo.getCardNumber4() != null && RootActivityImpl.memberInfo.getCardNumber4().length() > 0) {
				cardNumberField4.setText(RootActivityImpl.memberInfo.getCardNumber4());
				cardNumberField4.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				cardNumberField4.setTextSize((int)(32 * activity.getZoomScale()));
			}

			cardNumberField4.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable editable) {
					String text = ((SpannableStringBuilder)cardNumberField4.getText()).toString();
					if(text == null || text.equals("")) { // テキストが未入力、もしくは空文字列の場合
						cardNumberField4.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField4.setTextSize((int)(13 * activity.getZoomScale())); // フォントサイズ
					} else { // テキストが入力されている場合
						cardNumberField4.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberField4.setTextSize((int)(32 * activity.getZoomScale())); // フォントサイズ
					}
				};

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start,
											  int count, int after) {
				};

				@Override
				public void onTextChanged(CharSequence charSequence, int start,
										  int before, int count) {
				};
			});

			cardNumberField4.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (event.getAction()){
						case KeyEvent.ACTION_DOWN:
							switch(keyCode){
								case KeyEvent.KEYCODE_ENTER:
									// キーボードを非表示に
									InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

									String inputText = ((SpannableStringBuilder)cardNumberField4.getText()).toString();
									if(inputText != null && !inputText.equals("")) { // テキストが存在している場合
										// 画面上のリアルタイム反映のため会員情報に設定
										activity.memberInfo.setCardNumber4(inputText);
										callback.navigateTo(tag, "update_card_number", null);
									} else { // テキストが未入力、もしくは空文字列の場合
										// 会員情報に会員証番号が存在すれば、設定
										if(activity.memberInfo.getCardNumber4() != null && activity.memberInfo.getCardNumber4().length() > 0) {
											cardNumberField4.setText(activity.memberInfo.getCardNumber4());
											cardNumberField4.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
											cardNumberField4.setTextSize((int)(32 * activity.getZoomScale()));
										}
									}
									return true;
							}
					}
					return false;
				}
			});

			FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams((int)activity.getScale(), (int)(activity.getScale() * 0.1555));
			params4.gravity = Gravity.RIGHT;
			// Three fieldSpacing steps down; it is the last and lowest of the four fields.
			params4.topMargin = (int)(activity.getScale() * 0.150) + (fieldSpacing * 3);
			cardNumberField4.setLayoutParams(params4);
			cardNumberField4.setPadding(0, 0, (int)(activity.getScale() * 0.046), 0);
			frameLayout.addView(cardNumberField4);
			// The frame goes into the scroll content after the main image and before the button
			// added at the end of this method.
			parent.addView(frameLayout);
		} else {
			FrameLayout frameLayot = new FrameLayout(getActivity());

			file = new File(strLocalPath + "member/member_card_number.png");
			localPath = file.getAbsolutePath();
			Bitmap inputIcon = BitmapLoader.loadBitmap(localPath);
			if(activity.getZoomScale() != 1.0f) {
				inputIcon = CommonMethod.scaleBitmap(inputIcon,
						inputIcon.getWidth() * activity.getZoomScale(),
						inputIcon.getHeight() * activity.getZoomScale());
			}
			ImageView inputIconView = new ImageView(getActivity());
			inputIconView.setImageBitmap(inputIcon);
			
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = (int)(50 * scale);
			params.bottomMargin = (int)(50 * scale);
			frameLayot.setLayoutParams(params);
			frameLayot.addView(inputIconView);

			int inputIconHeight = inputIcon.getHeight();

			String inputFieldHint=resources.getString(R.string.member_cardnumber_hint);
			// Same setup as a combined-mode field, but bound to memberInfo's membership number and
			// placed at field 1's position.
			cardNumberSingleField = new EditText(getActivity());
			// 背景のない設定にする為
			int version = Build.VERSION.SDK_INT;
			if (version < Build.VERSION_CODES.JELLY_BEAN) {
				cardNumberSingleField.setBackgroundDrawable(null);
			} else {
				cardNumberSingleField.setBackground(null);
			}
			cardNumberSingleField.bringToFront();
			cardNumberSingleField.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberSingleField.setTextSize((int)(13 * activity.getZoomScale()));
			cardNumberSingleField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			cardNumberSingleField.setHint(inputFieldHint);
			cardNumberSingleField.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberSingleField.setSingleLine();
			cardNumberSingleField.setHintTextColor(Color.rgb(61, 49, 28));
			cardNumberSingleField.setEnabled(true);
			cardNumberSingleField.setMaxLines(1);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(20);
			cardNumberSingleField.setFilters(filters);
			Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
			cardNumberSingleField.setTypeface(typeFace);

			// 会員情報に会員証番号が存在すれば、設定
			if(RootActivityImpl.memberInfo.getMembershipNumber() != null && RootActivityImpl.memberInfo.getMembershipNumber().length() > 0) {
				cardNumberSingleField.setText(RootActivityImpl.memberInfo.getMembershipNumber());
				cardNumberSingleField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				cardNumberSingleField.setTextSize((int)(32 * activity.getZoomScale()));
			}

			cardNumberSingleField.addTextChangedListener(new TextWatcher(){   
				@Override
				public void afterTextChanged(Editable editable) { 
					String text = ((SpannableStringBuilder)cardNumberSingleField.getText()).toString();
					if(text == null || text.equals("")) { // テキストが未入力、もしくは空文字列の場合
						cardNumberSingleField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberSingleField.setTextSize((int)(13 * activity.getZoomScale())); // フォントサイズ
					} else { // テキストが入力されている場合
						cardNumberSingleField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
						cardNumberSingleField.setTextSize((int)(32 * activity.getZoomScale())); // フォントサイズ
					}
				};  
			
				@Override  
				public void beforeTextChanged(CharSequence charSequence, int start,  
						int count, int after) {
				};  
			
				@Override  
				public void onTextChanged(CharSequence charSequence, int start,  
						int before, int count) { 
				};
			});

			cardNumberSingleField.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {  
					switch (event.getAction()){                         
						case KeyEvent.ACTION_DOWN:  
							switch(keyCode){                            
								case KeyEvent.KEYCODE_ENTER:
									// キーボードを非表示に
									InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									
									String inputText = ((SpannableStringBuilder)cardNumberSingleField.getText()).toString();
									if(inputText != null && !inputText.equals("")) { // テキストが存在している場合
										// 画面上のリアルタイム反映のため会員情報に設定
										activity.memberInfo.setMembershipNumber(inputText);
										callback.navigateTo(tag, "update_card_number", null);
									} else { // テキストが未入力、もしくは空文字列の場合
										// 会員情報の会員証番号を設定
										cardNumberSingleField.setText(activity.memberInfo.getMembershipNumber());
										cardNumberSingleField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); // 右寄せ
										cardNumberSingleField.setTextSize((int)(32 * activity.getZoomScale()));
									}
									return true;
							}  
					}  
					return false;  
				}  
			});

			// Same size, gravity, margin and padding as field 1 in the combined branch, so both
			// modes place the first field in the same spot.
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)activity.getScale(),
					(int)(activity.getScale() * 0.1555));
			params1.gravity = Gravity.RIGHT;
			params1.topMargin = (int)(activity.getScale() * 0.155);
			cardNumberSingleField.setLayoutParams(params1);
			cardNumberSingleField.setPadding(0, 0, (int)(activity.getScale() * 0.046), 0);
			frameLayot.addView(cardNumberSingleField);
			parent.addView(frameLayot);
		}

		//ボタン画像設定
		ImageButton button = new ImageButton(getActivity());
		// The button image comes from btn_card_number.png and is zoom-scaled the same way as the
		// field icons.
		button.setScaleType(ImageView.ScaleType.CENTER_CROP);
		file =  new File(strLocalPath + "member/btn_card_number.png");
		localPath = file.getAbsolutePath();
		image = BitmapLoader.loadBitmap(localPath);
		if(activity.getZoomScale() != 1.0f) {
			image = CommonMethod.scaleBitmap(image,
					image.getWidth() * activity.getZoomScale(),
					image.getHeight() * activity.getZoomScale());
		}
		button.setImageBitmap(image);

		int version = Build.VERSION.SDK_INT;
		if (version < Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackgroundDrawable(null);
		} else {
			button.setBackground(null);
		}
		LinearLayout.LayoutParams params2 =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Left and bottom gravity inside the vertical LinearLayout, with no left margin and a
		// bottom margin of 48×scale.
		params2.gravity = (Gravity.LEFT | Gravity.BOTTOM);
		// 直接left marginを指定
		params2.leftMargin = 0;
		params2.bottomMargin = (int)(scale * 48);
		button.setLayoutParams(params2);
		parent.addView(button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Language code stored in AppSettings for this app id; it picks the navigation
				// target together with appType.
				String stUu = AppSettings.getInstance(getContext()).getLanguage(activity.appId);

				// && binds tighter than ||, so this reads (appType 237 and ja) or en, th, vi or
				// zh_TW; appType 237 with ja, or any app type with en, goes to move_member_old,
				// while ja with another app type goes to move_member.
				if(activity.appType.equals("237") && stUu.equals("ja") || //アプリ種別が237かつ日本語の場合
						stUu.equals("en") || //英語の場合
						stUu.equals("th") || //タイ語の場合
						stUu.equals("vi") || //ベトナム語の場合
						stUu.equals("zh_TW") //中国語の場合
						){
					callback.navigateTo(tag, "move_member_old", null);
				}else{
					callback.navigateTo(tag, "move_member", null);
				}
			}
		});
	}

	/**
	 * The class-level TextWatcher callbacks do nothing; each field registers its own anonymous
	 * watcher instead.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void run() {
		try{
			// Runs on the thread started in onCreateView; after the 400 ms wait the build is
			// posted to a Handler on the main looper, because views may only be changed on the
			// main thread.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				@Override
				public void run() {
					// rootView is null when onDestroy ran during the wait, so no views are built
					// for a destroyed fragment.
					if (rootView != null) {
						populateCardViews();
					}
					// The loading dialog opened in onCreate is closed whether or not the cards
					// were built.
					activity.setLoadingDialog(false);
					// Navigation is made visible only when the host has a homeFragment.
					if(activity != null && activity.homeFragment != null) {
						activity.setNavigationVisible(true);
					}
				}
			});

		}catch(Exception e){
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}
}
