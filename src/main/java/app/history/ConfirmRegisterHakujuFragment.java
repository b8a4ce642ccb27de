/*
 * Shows a read-only confirmation screen for a registration form and sends the form on when the
 * user taps the entry image. onCreate copies the entered values out of the fragment arguments into
 * fields and turns on the activity's loading dialog. onCreateView inflates the layout once and
 * starts a background thread. That thread's run method waits 400 ms, then on the main thread calls
 * addConfirmViews, which appends caption, value and divider rows and two image buttons, and turns
 * the loading dialog off. The entry button calls submitRegistration, which repacks the fields
 * under request keys, while the back button asks the activity to move back; onResume adjusts the
 * host activity's header and footer, and onDestroy drops the cached view.
 */
package app.history;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

/**
 * Implements Runnable so that onCreateView can pass this fragment itself to a new Thread. All
 * fields are package-private and are filled in onCreate before any view work reads them.
 */
public class ConfirmRegisterHakujuFragment extends AbstractCommonFragment implements Runnable{

	/**
	 * Host activity cast in onCreate. Every scale, loading-dialog and back-navigation call goes
	 * through it, so the fragment must be attached to a RootActivityImpl.
	 */
	RootActivityImpl activity;
	/**
	 * Taken from the activity in onCreate and used for the caption strings and the divider
	 * drawable.
	 */
	Resources resources;
	/**
	 * Inflated root kept across onCreateView calls so the confirm rows are built only once. It is
	 * cleared in onDestroy, so a later onCreateView inflates again.
	 */
	RelativeLayout rootView;

	/**
	 * Display values copied from the arguments in onCreate. The argument keys read there differ in
	 * places from the request keys written in submitRegistration.
	 */
	String name;
	String nameKana;
	String gender;
	String birthday;
	String zipCode;
	String address;
	String home;
	String apartment;
	String phone;
	String category;
	String shop;
	/**
	 * Request value derived from gender in onCreate, either "1" or "2".
	 */
	String genderCode;
	String email;
	/**
	 * Shown on screen, but never put into the request bundle.
	 */
	String userNumber;
	/**
	 * Birthday in the form that is sent, read from the "bitrhday_Param" argument, while birthday
	 * holds the text that is shown.
	 */
	String birthdayParam;

	/**
	 * Builds the request bundle from the stored fields and hands it to callback.navigateTo with
	 * action "request_regist_user_hakuju" and an empty first argument. Several values are renamed
	 * on the way: home goes out as Address2, apartment as Address3 and email as mail_address.
	 * Gender and Birthday carry genderCode and birthdayParam rather than the shown text. The entry
	 * button passes "0" as retryFlag; any other caller's value is sent unchanged under Retry.
	 */
	public void submitRegistration(String retryFlag) {

		// One pair of local names is reused for every key and value, and only the bundle keeps the
		// values, so each block stands on its own.
		Bundle postParam = new Bundle();
		String param_Hakuju = "Name";
		String key_Hakuju = name;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "NameKana";
		key_Hakuju = nameKana;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Gender";
		key_Hakuju = genderCode;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Birthday";
		key_Hakuju = birthdayParam;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Zipcode";
		key_Hakuju = zipCode;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Address";
		key_Hakuju = address;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Address2";
		key_Hakuju = home;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Address3";
		key_Hakuju = apartment;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Phone";
		key_Hakuju = phone;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Category";
		key_Hakuju = category;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "Shop";
		key_Hakuju = shop;
		postParam.putString(param_Hakuju, key_Hakuju);

		param_Hakuju = "mail_address";
		key_Hakuju = email;
		postParam.putString(param_Hakuju, key_Hakuju);

		// Retry is the only entry whose value comes from the method argument rather than from a
		// field.
		param_Hakuju = "Retry";
		key_Hakuju = retryFlag;
		postParam.putString(param_Hakuju, key_Hakuju);

		// A field left null because its argument was missing is put into the bundle as a null
		// string and sent that way.
		callback.navigateTo("",
				"request_regist_user_hakuju",
				postParam);

	}

	/**
	 * Must run before onCreateView and addConfirmViews, because it sets activity, resources and
	 * every field they read. The loading dialog switched on here stays up until the task posted
	 * from run switches it off.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// tag is the name the back button passes to activity.navigateTo.
		tag = "ConfirmRegisterHakujuFragment";

		// The cast throws ClassCastException if the host activity is not a RootActivityImpl.
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		// getArguments must return a bundle here, so the fragment has to be created with
		// arguments. Any key missing from that bundle leaves its field null.
		Bundle args = this.getArguments();

		name = args.getString("Name");
		nameKana = args.getString("NameKana");
		gender = args.getString("Gender");
		birthday = args.getString("Birthday");
		zipCode = args.getString("Zipcode");
		address = args.getString("Address");
		home = args.getString("Home");
		apartment = args.getString("Apartment");
		phone = args.getString("Phone");
		category = args.getString("Category");
		shop = args.getString("Shop");
		birthdayParam= args.getString("bitrhday_Param");
		email= args.getString("Email");
		userNumber= args.getString("User");

		activity.setLoadingDialog(true);

		// gender must not be null, since equals is called on it. Only the exact string 男性 gives
		// code "1"; every other value gives "2".
		if(gender.equals("男性")){
			genderCode = "1";
		}else{
			genderCode = "2";
		}

	}

	/**
	 * Returns the cached rootView when one exists. Coming back to this fragment therefore shows
	 * the rows built earlier instead of building them a second time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// 保存したレイアウトの親が存在する場合、親のLayoutから削除
		if(rootView != null) {
			// A view can have only one parent, so the cached root is detached from its previous
			// container before the framework attaches it again. Without this step, adding it would
			// throw.
			ViewGroup parent  = (ViewGroup)rootView.getParent();
			if(parent != null){
				parent.removeView(rootView);
			}
			return rootView;
		}

		// Inflation and the delayed row building run whenever rootView is still null, including
		// when state is restored.
		if (rootView == null) {

			// Inflated with a null parent, so the layout is not attached to any container at this
			// point.
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_confirm_register_hakuju, null);

			rootView.setBackgroundColor(Color.rgb(0xf2, 0xf6, 0xf8));

			// The rows are added later from run, not here. This method returns the still-empty
			// layout at once while the loading dialog is showing.
			new Thread(this).start();

		}

		return rootView;
	}

	/**
	 * Runs on the background thread started in onCreateView. It only sleeps for 400 ms and then
	 * posts the real work, because views may be touched only on the main thread.
	 */
	@Override
	public void run() {

		try {

			// If the sleep is interrupted, the catch below ends run and nothing is posted.
			Thread.sleep(400);

			// A Handler bound to the main looper runs the posted task on the UI thread, whichever
			// thread calls post.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){

				@Override
				public void run() {

					// rootView is null if onDestroy ran during the delay. The rows are then
					// skipped, but the loading dialog is still closed.
					if(rootView != null){
						addConfirmViews();
					}

					// Pairs with setLoadingDialog(true) in onCreate.
					activity.setLoadingDialog(false);

				}
			});

		} catch (Exception e) {}

	}

	/**
	 * Appends every row, in a fixed order, to the LinearLayout inside the ScrollView: the title,
	 * then a bold caption, a value and a dotted divider for each field, then the entry and back
	 * image buttons. Captions sit at a left margin of 0.03 of activity.getScale() and values at
	 * 0.07. For a scale of 1000 that gives 30 px and 70 px, and each divider is 940 px wide and 3
	 * px high. A second call would append a second copy of everything, and only a freshly inflated
	 * root reaches this method.
	 */
	private void addConfirmViews() {

		// The layout must hold a ScrollView with id scroll that contains a LinearLayout with id
		// linearConfirmRegisterHakuju. A missing view, or one of a different type, throws here.
		LinearLayout baseLayout = (LinearLayout)((ScrollView)rootView.findViewById(R.id.scroll)).findViewById(R.id.linearConfirmRegisterHakuju);

		// タイトル
		TextView textTitle = new TextView(getActivity());
		textTitle.setText(resources.getString(R.string.register_title));
		// Text sizes are multiplied by the activity zoom scale. The title uses 14, the name
		// caption and value use 13, and the later texts mostly 12; at zoom 1.5 the title becomes
		// 21.
		textTitle.setTextSize(14* activity.getZoomScale());
		textTitle.setTextColor(Color.rgb(0x21, 0xae, 0xe6));

		// 太字に設定
		textTitle.setTypeface(Typeface.DEFAULT_BOLD);

		// Each view gets its own params object. The title is centred and placed 0.05 of the scale
		// below the top.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// 中央寄せ
		params1.gravity =  Gravity.CENTER_HORIZONTAL;
		// マージン
		params1.topMargin = (int)(0.05 * activity.getScale());

		textTitle.setLayoutParams(params1);

		baseLayout.addView(textTitle);

		// 氏名
		TextView textInfoTitle = new TextView(getActivity());
		textInfoTitle.setText(resources.getString(R.string.register_name));
		textInfoTitle.setTextSize(13*activity.getZoomScale());
		textInfoTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textInfoTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params2.leftMargin = (int)(0.03 * activity.getScale());
		params2.topMargin = (int)(0.03 * activity.getScale());

		textInfoTitle.setLayoutParams(params2);

		baseLayout.addView(textInfoTitle);

		TextView textInfo = new TextView(getActivity());
		// Value rows show the raw field, and a null field shows no text.
		textInfo.setText(name);
		textInfo.setTextSize(13*activity.getZoomScale());
		textInfo.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params3.leftMargin = (int)(0.07 * activity.getScale());
		params3.topMargin = (int)(0.03 * activity.getScale());
		textInfo.setLayoutParams(params3);

		baseLayout.addView(textInfo);

		ImageView lineGuide1 = new ImageView(getActivity());
		lineGuide1.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		// Dividers have a fixed height of 3 px that is not scaled, while their width and margins
		// follow activity.getScale().
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params4.leftMargin = (int)(0.03 * activity.getScale());
		params4.topMargin = (int)(0.03 * activity.getScale());
		lineGuide1.setLayoutParams(params4);
		baseLayout.addView(lineGuide1);

		// かな
		TextView textKanaTitle = new TextView(getActivity());
		textKanaTitle.setText(resources.getString(R.string.register_name_kana));
		textKanaTitle.setTextSize(13*activity.getZoomScale());
		textKanaTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textKanaTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params5.leftMargin = (int)(0.03 * activity.getScale());
		params5.topMargin = (int)(0.03 * activity.getScale());
		textKanaTitle.setLayoutParams(params5);

		baseLayout.addView(textKanaTitle);

		TextView textKana = new TextView(getActivity());
		textKana.setText(nameKana);
		// The kana value uses size 12, although its caption uses 13.
		textKana.setTextSize(12 * activity.getZoomScale());
		textKana.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params6.leftMargin = (int)(0.07 * activity.getScale());
		params6.topMargin = (int)(0.03 * activity.getScale());
		textKana.setLayoutParams(params6);
		baseLayout.addView(textKana);

		ImageView lineGuide2 = new ImageView(getActivity());
		lineGuide2.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params7.leftMargin = (int)(0.03 * activity.getScale());
		params7.topMargin = (int)(0.03 * activity.getScale());
		lineGuide2.setLayoutParams(params7);
		baseLayout.addView(lineGuide2);

		// 性別
		TextView textGenderTitle = new TextView(getActivity());
		textGenderTitle.setText(resources.getString(R.string.register_gender));
		textGenderTitle.setTextSize(12*activity.getZoomScale());
		textGenderTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textGenderTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params8.leftMargin = (int)(0.03 * activity.getScale());
		params8.topMargin = (int)(0.03 * activity.getScale());
		textGenderTitle.setLayoutParams(params8);

		baseLayout.addView(textGenderTitle);

		TextView textGender = new TextView(getActivity());
		// Shows the gender text as it was received, not genderCode.
		textGender.setText(gender);
		textGender.setTextSize(12*activity.getZoomScale());
		textGender.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params9.leftMargin = (int)(0.07 * activity.getScale());
		params9.topMargin = (int)(0.03 * activity.getScale());
		textGender.setLayoutParams(params9);
		baseLayout.addView(textGender);

		ImageView lineGuide3 = new ImageView(getActivity());
		lineGuide3.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params10.leftMargin = (int)(0.03 * activity.getScale());
		params10.topMargin = (int)(0.03 * activity.getScale());
		lineGuide3.setLayoutParams(params10);
		baseLayout.addView(lineGuide3);

		// たんじょうび
		TextView textBirthdayTitle = new TextView(getActivity());
		textBirthdayTitle.setText(resources.getString(R.string.register_bitrhday));
		textBirthdayTitle.setTextSize(12*activity.getZoomScale());
		textBirthdayTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textBirthdayTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params11.leftMargin = (int)(0.03 * activity.getScale());
		params11.topMargin = (int)(0.03 * activity.getScale());
		textBirthdayTitle.setLayoutParams(params11);

		baseLayout.addView(textBirthdayTitle);

		TextView textBirthday = new TextView(getActivity());
		// Shows birthday, the display string; birthdayParam is the value that gets sent.
		textBirthday.setText(birthday);
		textBirthday.setTextSize(12 * activity.getZoomScale());
		textBirthday.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params12.leftMargin = (int)(0.07 * activity.getScale());
		params12.topMargin = (int)(0.03 * activity.getScale());
		textBirthday.setLayoutParams(params12);
		baseLayout.addView(textBirthday);

		ImageView lineGuide4 = new ImageView(getActivity());
		lineGuide4.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params13 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params13.leftMargin = (int)(0.03 * activity.getScale());
		params13.topMargin = (int)(0.03 * activity.getScale());
		lineGuide4.setLayoutParams(params13);
		baseLayout.addView(lineGuide4);

		// ゅうひんばんごう
		TextView textNumberTitle = new TextView(getActivity());
		textNumberTitle.setText(resources.getString(R.string.register_zip_code));
		textNumberTitle.setTextSize(12*activity.getZoomScale());
		textNumberTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textNumberTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params14 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params14.leftMargin = (int)(0.03 * activity.getScale());
		params14.topMargin = (int)(0.03 * activity.getScale());
		textNumberTitle.setLayoutParams(params14);

		baseLayout.addView(textNumberTitle);

		TextView textNumber = new TextView(getActivity());
		textNumber.setText(zipCode);
		textNumber.setTextSize(12*activity.getZoomScale());
		textNumber.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params15 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params15.leftMargin = (int)(0.07 * activity.getScale());
		params15.topMargin = (int)(0.03 * activity.getScale());
		textNumber.setLayoutParams(params15);
		baseLayout.addView(textNumber);

		ImageView lineGuide5 = new ImageView(getActivity());
		lineGuide5.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params16 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params16.leftMargin = (int)(0.03 * activity.getScale());
		params16.topMargin = (int)(0.03 * activity.getScale());
		lineGuide5.setLayoutParams(params16);
		baseLayout.addView(lineGuide5);

		// じゅしょじったく
		TextView textAddressTitle = new TextView(getActivity());
		textAddressTitle.setText(resources.getString(R.string.register_post_address));
		textAddressTitle.setTextSize(12*activity.getZoomScale());
		textAddressTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textAddressTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params17 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params17.leftMargin = (int)(0.03 * activity.getScale());
		params17.topMargin = (int)(0.03 * activity.getScale());
		textAddressTitle.setLayoutParams(params17);

		baseLayout.addView(textAddressTitle);

		TextView textAddress = new TextView(getActivity());
		textAddress.setText(address);
		textAddress.setTextSize(12*activity.getZoomScale());
		textAddress.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params18 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params18.leftMargin = (int)(0.07 * activity.getScale());
		params18.topMargin = (int)(0.03 * activity.getScale());
		textAddress.setLayoutParams(params18);

		baseLayout.addView(textAddress);

		ImageView lineGuide6 = new ImageView(getActivity());
		lineGuide6.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params19 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params19.leftMargin = (int)(0.03 * activity.getScale());
		params19.topMargin = (int)(0.03 * activity.getScale());
		lineGuide6.setLayoutParams(params19);
		baseLayout.addView(lineGuide6);

		TextView textHomeviewTitle = new TextView(getActivity());
		textHomeviewTitle.setText(resources.getString(R.string.register_number_home));
		textHomeviewTitle.setTextSize(12*activity.getZoomScale());
		textHomeviewTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textHomeviewTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params20 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params20.leftMargin = (int)(0.03 * activity.getScale());
		params20.topMargin = (int)(0.03 * activity.getScale());
		textHomeviewTitle.setLayoutParams(params20);

		baseLayout.addView(textHomeviewTitle);

		TextView textHome = new TextView(getActivity());
		textHome.setText(home);
		textHome.setTextSize(12*activity.getZoomScale());
		textHome.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params21 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params21.leftMargin = (int)(0.07 * activity.getScale());
		params21.topMargin = (int)(0.03 * activity.getScale());
		textHome.setLayoutParams(params21);
		baseLayout.addView(textHome);

		ImageView lineGuide7 = new ImageView(getActivity());
		lineGuide7.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params22 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params22.leftMargin = (int)(0.03 * activity.getScale());
		params22.topMargin = (int)(0.03 * activity.getScale());
		lineGuide7.setLayoutParams(params22);
		baseLayout.addView(lineGuide7);

		// アパート
		TextView textApartmentTitle = new TextView(getActivity());
		textApartmentTitle.setText(resources.getString(R.string.register_apartment));
		textApartmentTitle.setTextSize(12*activity.getZoomScale());
		textApartmentTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textApartmentTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params23 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params23.leftMargin = (int)(0.03 * activity.getScale());
		params23.topMargin = (int)(0.03 * activity.getScale());
		textApartmentTitle.setLayoutParams(params23);

		baseLayout.addView(textApartmentTitle);

		TextView textApartment = new TextView(getActivity());
		textApartment.setText(apartment);
		textApartment.setTextSize(12*activity.getZoomScale());
		textApartment.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params24 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params24.leftMargin = (int)(0.07 * activity.getScale());
		params24.topMargin = (int)(0.03 * activity.getScale());
		textApartment.setLayoutParams(params24);

		baseLayout.addView(textApartment);

		ImageView lineGuide8 = new ImageView(getActivity());
		lineGuide8.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params25 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params25.leftMargin = (int)(0.03 * activity.getScale());
		params25.topMargin = (int)(0.03 * activity.getScale());
		lineGuide8.setLayoutParams(params25);
		baseLayout.addView(lineGuide8);

		// 電話番号
		TextView textPhoneTitle = new TextView(getActivity());
		textPhoneTitle.setText(resources.getString(R.string.register_phone));
		textPhoneTitle.setTextSize(12*activity.getZoomScale());
		textPhoneTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textPhoneTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params26 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params26.leftMargin = (int)(0.03 * activity.getScale());
		params26.topMargin = (int)(0.03 * activity.getScale());
		textPhoneTitle.setLayoutParams(params26);

		baseLayout.addView(textPhoneTitle);

		TextView textPhone = new TextView(getActivity());
		textPhone.setText(phone);
		textPhone.setTextSize(12*activity.getZoomScale());
		textPhone.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params27 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params27.leftMargin = (int)(0.07 * activity.getScale());
		params27.topMargin = (int)(0.03 * activity.getScale());
		textPhone.setLayoutParams(params27);
		baseLayout.addView(textPhone);

		ImageView lineGuide9 = new ImageView(getActivity());
		lineGuide9.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params28 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params28.leftMargin = (int)(0.03 * activity.getScale());
		params28.topMargin = (int)(0.03 * activity.getScale());
		lineGuide9.setLayoutParams(params28);
		baseLayout.addView(lineGuide9);

		// かてごり

		TextView textCountryTitle = new TextView(getActivity());
		// The category row takes its caption from register_country.
		textCountryTitle.setText(resources.getString(R.string.register_country));
		textCountryTitle.setTextSize(12*activity.getZoomScale());
		textCountryTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textCountryTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params29 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params29.leftMargin = (int)(0.03 * activity.getScale());
		params29.topMargin = (int)(0.03 * activity.getScale());
		textCountryTitle.setLayoutParams(params29);

		baseLayout.addView(textCountryTitle);

		TextView textCategory = new TextView(getActivity());
		textCategory.setText(category);
		textCategory.setTextSize(12*activity.getZoomScale());
		textCategory.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params30 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params30.leftMargin = (int)(0.07 * activity.getScale());
		params30.topMargin = (int)(0.03 * activity.getScale());
		textCategory.setLayoutParams(params30);

		baseLayout.addView(textCategory);

		// てんぽめい
		TextView textShop = new TextView(getActivity());
		// The shop value follows the category value directly, with no caption of its own and no
		// top margin. Both therefore read as one block above the next divider.
		textShop.setText(shop);
		textShop.setTextSize(12*activity.getZoomScale());
		textShop.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params31 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params31.leftMargin = (int)(0.07 * activity.getScale());
		textShop.setLayoutParams(params31);

		baseLayout.addView(textShop);


		ImageView lineGuide10 = new ImageView(getActivity());
		lineGuide10.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params32 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params32.leftMargin = (int)(0.03 * activity.getScale());
		params32.topMargin = (int)(0.03 * activity.getScale());
		lineGuide10.setLayoutParams(params32);
		baseLayout.addView(lineGuide10);

		// メールアドレス
		TextView textMailTitle = new TextView(getActivity());
		textMailTitle.setText(resources.getString(R.string.register_email));
		textMailTitle.setTextSize(12*activity.getZoomScale());
		textMailTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textMailTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params33 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params33.leftMargin = (int)(0.03 * activity.getScale());
		params33.topMargin = (int)(0.03 * activity.getScale());
		textMailTitle.setLayoutParams(params33);

		baseLayout.addView(textMailTitle);

		// メールアドレス

		TextView textMail = new TextView(getActivity());
		textMail.setText(email);
		textMail.setTextSize(12*activity.getZoomScale());
		textMail.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params34 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params34.leftMargin = (int)(0.07 * activity.getScale());
		params34.topMargin = (int)(0.03 * activity.getScale());
		textMail.setLayoutParams(params34);
		baseLayout.addView(textMail);

		ImageView lineGuide11 = new ImageView(getActivity());
		lineGuide11.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params35 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params35.leftMargin = (int)(0.03 * activity.getScale());
		params35.topMargin = (int)(0.03 * activity.getScale());
		lineGuide11.setLayoutParams(params35);
		baseLayout.addView(lineGuide11);

		// 会員番号
		TextView textUserTitle = new TextView(getActivity());
		textUserTitle.setText(resources.getString(R.string.register_number_app));
		textUserTitle.setTextSize(12*activity.getZoomScale());
		textUserTitle.setTextColor(Color.rgb(0x22, 0x22, 0x22));
		// 太字に設定
		textUserTitle.setTypeface(Typeface.DEFAULT_BOLD);

		LinearLayout.LayoutParams params36 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params36.leftMargin = (int)(0.03 * activity.getScale());
		params36.topMargin = (int)(0.03 * activity.getScale());
		textUserTitle.setLayoutParams(params36);

		baseLayout.addView(textUserTitle);

		TextView textUser = new TextView(getActivity());
		// userNumber is displayed, but submitRegistration does not send it.
		textUser.setText(userNumber);
		textUser.setTextSize(12*activity.getZoomScale());
		textUser.setTextColor(Color.rgb(0x22, 0x22, 0x22));

		LinearLayout.LayoutParams params37 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params37.leftMargin = (int)(0.07 * activity.getScale());
		params37.topMargin = (int)(0.03 * activity.getScale());
		textUser.setLayoutParams(params37);
		baseLayout.addView(textUser);

		ImageView lineGuide12 = new ImageView(getActivity());
		lineGuide12.setImageDrawable(resources.getDrawable(R.drawable.common_dot_line));

		LinearLayout.LayoutParams params38 = new LinearLayout.LayoutParams((int)(0.94*activity.getScale()), 3);
		params38.leftMargin = (int)(0.03 * activity.getScale());
		params38.topMargin = (int)(0.03 * activity.getScale());
		lineGuide12.setLayoutParams(params38);
		baseLayout.addView(lineGuide12);

		//　登録　ボタン
		String entryFilePath = AppSettings.getInstance(
				getContext())
				.getImageDirectory()+"hakuju/"
				+"register_btn_entry.png";

		// The path joins the settings image directory, hakuju/ and the file name with no separator
		// in between. getImageDirectory must therefore end with one for the path to resolve.
		File entryFile = new File(entryFilePath);
		String entryBaseFilePath = entryFile.getAbsolutePath();

		// At zoom 1 the loaded bitmap is used as it is. Otherwise it is rescaled to its own size
		// times the zoom, so 200 by 80 at zoom 1.5 becomes 300 by 120.
		Bitmap entryBitmap = BitmapLoader.loadBitmap(entryBaseFilePath);
		//　このイメージはズームする
		if(activity.getZoomScale()!=1f){
			entryBitmap = CommonMethod.scaleBitmap(entryBitmap,
					entryBitmap.getWidth()*activity.getZoomScale(),
					entryBitmap.getHeight()*activity.getZoomScale()
			);
		}

		ImageView entryImgView = new ImageView(getActivity());
		entryImgView.setImageBitmap(entryBitmap);

		//　配置の設定
		LinearLayout.LayoutParams buttonEntryParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		//　中央寄せ
		buttonEntryParam.gravity = Gravity.CENTER_HORIZONTAL;
		//　下方向へマージン
		buttonEntryParam.topMargin = (int)(0.06 * activity.getScale());

		entryImgView.setLayoutParams(buttonEntryParam);
		// Each tap calls submitRegistration again with Retry "0".
		entryImgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 會員注冊請求API実行
				submitRegistration("0");

			}
		});
		baseLayout.addView(entryImgView);

		// 戻る　ボタン

		String backFilePath = AppSettings.getInstance(
				getContext())
				.getImageDirectory()+"hakuju/"
				+"register_btn_back.png";

		File backFile = new File(backFilePath);
		String backBaseFilePath = backFile.getAbsolutePath();

		// Loaded and scaled the same way as the entry image.
		Bitmap backBitmap = BitmapLoader.loadBitmap(backBaseFilePath);
		//　このイメージはズームする
		if(activity.getZoomScale()!=1f){
			backBitmap = CommonMethod.scaleBitmap(backBitmap,
					backBitmap.getWidth()*activity.getZoomScale(),
					backBitmap.getHeight()*activity.getZoomScale()
			);
		}

		ImageView backImgView = new ImageView(getActivity());
		backImgView.setImageBitmap(backBitmap);

		//　配置の設定
		LinearLayout.LayoutParams buttonBackParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		//　中央寄せ
		buttonBackParam.gravity = Gravity.CENTER_HORIZONTAL;
		//　下方向へマージン
		buttonBackParam.topMargin = (int)(0.03 * activity.getScale());
		// The bottom margin of 0.08 of the scale leaves space below the last view at the end of
		// the scroll.
		buttonBackParam.bottomMargin = (int)(0.08 * activity.getScale());

		backImgView.setLayoutParams(buttonBackParam);
		// Back goes through activity.navigateTo with this fragment's tag and "move_back", not
		// through callback.
		backImgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// RootActivity のバックキー動作処理
				activity.navigateTo(tag, "move_back", null);

			}
		});

		baseLayout.addView(backImgView);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Sets up the host activity's chrome each time the fragment comes to the front. When
	 * isExternalTransition is set, it hides the home fragment's buttons, sets isOmiseOpen and
	 * hides the content fragment. Otherwise it sets the home fragment's left icon state and
	 * listener to 1 and its right ones to 2. When a content fragment exists, it also adds a
	 * navigation footer and hides that content fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// activity is null only before onCreate has run, and in that case every step is skipped.
		if(activity != null){
			activity.clearPendingFlag();
			if(activity.isExternalTransition){
				if(activity.homeFragment != null){
					activity.homeFragment.hideButtons();
				}
				// isOmiseOpen is set to true only on this branch; the other branch leaves it
				// unchanged.
				activity.isOmiseOpen = true;
				activity.setContentFragmentVisible(false);
			}
			else{
				if(activity.homeFragment != null){
					activity.homeFragment.setLeftIconState(1);
					activity.homeFragment.setLeftClickListener(1);
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
				if(activity.contentFragment != null){
					// The footer is added with an empty type and a null bitmap.
					String curFooterType ="";
					Bitmap footerBitmap = null;
					activity.addNavigationFooter(curFooterType,footerBitmap);
					activity.setContentFragmentVisible(false);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Removes the appended rows and nulls rootView before the superclass call. A task posted from
	 * run that runs later then sees null and skips addConfirmViews, and the next onCreateView
	 * inflates anew.
	 */
	@Override
	public void onDestroy() {
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

}
