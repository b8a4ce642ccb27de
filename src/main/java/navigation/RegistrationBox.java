/*
 * Builds one settings row: a bold title label on the left and, on the right, either an editable
 * single-line field or a read-only text field, with an arrow icon added for date rows. Row height
 * comes from a cell background image, or from fixed dp values chosen by screen width in compact
 * mode. buildBox must run before the getters, setSendDate, addSpinner or setTextFilter.
 * setSendDate and addSpinner need textBox, which only exists for non-edit box types, and
 * setTextFilter only acts when editBox exists. addSpinner attaches a hidden dropdown that opens
 * when textBox is tapped.
 */
package navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class RegistrationBox extends FrameLayout {

	/**
	 * editBox is set only for the EDITBOX type, textBox only for the other types, and arrowIcon
	 * only for DATEBOX; the rest stay null.
	 */
	private EditText editBox;
	private TextView textBox;
	private ImageView arrowIcon;

	DisplayMetrics metrics;

	private SettingsSpinner spinner;
	/**
	 * Set only by setSendDate, and only from the member's stored birthday.
	 */
	private String sendDate;

	public enum BoxType {
		REGISTRATIONBOX_TEXTBOX,
		REGISTRATIONBOX_EDITBOX,
		REGISTRATIONBOX_DATEBOX
	}

	public enum FilterType {
		BOX_FILTER_TYPE_NONE,
		BOX_FILTER_TYPE_TRANSFER,
		BOX_FILTER_TYPE_NUMBER
	}

	RootActivityImpl activity;

	public RegistrationBox(Context context) {
		super(context);

		activity = (RootActivityImpl) context;
		model = android.os.Build.MODEL;
	}


	public void addEditBox(String title, String hint) {

		buildBox(title, hint, BoxType.REGISTRATIONBOX_EDITBOX, false);
	}

	String model;
	/**
	 * When isMin is true, the row has no background and its height comes from the dp table below
	 * instead of the cell image height.
	 */
	public void buildBox(String title, String hint, BoxType boxType, boolean isMin) {

		//ベースのレイアウトに背景を設定
		if (!isMin) {
			this.setBackgroundResource(R.drawable.favorite_table_bg);
		}

		final float scale = 3.5f;
		// 3.5 sp is converted to pixels, and setTextSize later reads that number as sp again. On a
		// device with scaled density 3, size is 10.5, which becomes 10.5 sp.
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scale, getContext().getResources().getDisplayMetrics());

		metrics = getContext().getResources().getDisplayMetrics();

		//TextBoxの作成、配置
		TextView titleTextView = new TextView(getContext());

		//テキスト色のrgb値を変数にいれる
		int r = 187;
		int g = 187;
		int b = 187;

		//テキスト色指定
		titleTextView.setTextColor(Color.rgb(r, g, b));

		titleTextView.setTypeface(null, Typeface.BOLD);
		titleTextView.setTextSize(14 * activity.getZoomScale());
		titleTextView.setGravity(Gravity.CENTER_VERTICAL);				//CENTER_VERTICALは上下中央基準にする設定
		titleTextView.setText(title);

		int left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
		//TextViewのレイアウト設定
		FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
				(int)(activity.getScale() * 0.330),
				LayoutParams.MATCH_PARENT);
		tvParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		tvParams.leftMargin = left;
		titleTextView.setLayoutParams(tvParams);

		//TextBoxをRegistrationBoxに配置
		this.addView(titleTextView);

		//カラー指定用RGB
		int[] textBoxRGB = {48,45,34};

		//文字サイズ指定
		size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scale, getContext().getResources().getDisplayMetrics());

		if(boxType == BoxType.REGISTRATIONBOX_EDITBOX){
			int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
			editBox = new EditText(getContext());
			editBox.setBackground(null);			//ボックスの枠を非表示
			editBox.setTypeface(null, Typeface.BOLD);
			editBox.setInputType(InputType.TYPE_CLASS_TEXT );
			editBox.setTextSize(size);
			editBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);			//テキストを中央基準から右基準に変更、CENTER_VERTICALは右端を中央基準にする設定
			editBox.setHint(hint);
			editBox.setEllipsize(TextUtils.TruncateAt.END);				//テキストが長すぎるときに三点リーダーにする
			editBox.setSingleLine();
			editBox.setHintTextColor(Color.rgb(210,210,210));
			editBox.setTextColor(Color.rgb(textBoxRGB[0],textBoxRGB[1],textBoxRGB[2]));
			editBox.setEnabled(true);
			editBox.setMaxLines(1);
			// Right padding is 10 dp converted to pixels; the top padding of 10 is raw pixels.
			editBox.setPadding(0, 10, right, 0);

			//TextViewのレイアウト設定
			FrameLayout.LayoutParams etParams = new FrameLayout.LayoutParams((int)(activity.getScale() * 0.667), LayoutParams.WRAP_CONTENT);
			etParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			editBox.setLayoutParams(etParams);

			//EditBoxをRegistrationBoxに配置
			this.addView(editBox);
		}else{
			textBox = new TextView(getContext());
			textBox.setBackground(null);			//ボックスの枠を非表示
			textBox.setTextSize(14*activity.getZoomScale());
			textBox.setTypeface(null, Typeface.BOLD);
			textBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);			//テキストを中央基準から右基準に変更、CENTER_VERTICALは右端を中央基準にする設定
			textBox.setHint(hint);
			textBox.setEllipsize(TextUtils.TruncateAt.END);				//テキストが長すぎるときに三点リーダーにする
			textBox.setSingleLine();
			textBox.setHintTextColor(Color.rgb(210,210,210));
			textBox.setTextColor(Color.rgb(textBoxRGB[0],textBoxRGB[1],textBoxRGB[2]));
			textBox.setEnabled(true);
			textBox.setMaxLines(1);

			int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
			//TextViewのレイアウト設定
			FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams((int)(activity.getScale() * 0.667), LayoutParams.MATCH_PARENT);
			tParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			tParams.rightMargin = right;
			textBox.setLayoutParams(tParams);

			//TextBoxをRegistrationBoxに配置
			this.addView(textBox);

			if(boxType == BoxType.REGISTRATIONBOX_DATEBOX){
				//日付の項目の場合の処理

				//画像処理（矢印）
				String imgPass = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_icon_arrow.png";
				Bitmap arrowBitmap = BitmapLoader.loadBitmap(new File(imgPass).getAbsolutePath());

				//等倍以外であれば大きさを変更
				if(activity.getZoomScale() != 1f){
					arrowBitmap = CommonMethod.scaleBitmap(arrowBitmap, arrowBitmap.getWidth()* activity.getZoomScale(),
							arrowBitmap.getHeight() * activity.getZoomScale());
				}

				arrowIcon = new ImageView(getContext());
				arrowIcon.setImageBitmap(arrowBitmap);

				FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight());
				iconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				// The arrow sits 40*zoom px from the right edge, over the right end of textBox.
				iconParams.rightMargin = (int) (40 * activity.getZoomScale());
				arrowIcon.setLayoutParams(iconParams);

				this.addView(arrowIcon);

			}
		}

		//セルの画像取得
		String imgPass = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_center.png";
		Bitmap cellBitmap = BitmapLoader.loadBitmap(new File(imgPass).getAbsolutePath());

		//等倍以外なら大きさを変更
		if (activity.getZoomScale() != 1f) {
			cellBitmap = CommonMethod.scaleBitmap(cellBitmap, cellBitmap.getWidth() * activity.getZoomScale(), cellBitmap
					.getHeight() * activity.getZoomScale());
		}

		float height = cellBitmap.getHeight();
		//画面のサイズで高さの微調整
		if(isMin){
			height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49f, metrics);
			if(activity.getScale() == 480){
				height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.5f, metrics);
			}else if(activity.getScale() == 720){
				height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, metrics);
				height = height / activity.scaleFactor2;
			}else if(activity.getScale() == 768){
				height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51.5f, metrics);
				height = height / activity.scaleFactor2;
			}else if(activity.getScale() == 1080){
				height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.5f, metrics);
				height = height / activity.scaleFactor2;
			}else if(activity.getScale() >= 1440 && activity.getScale() <= 1600){
				height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.5f, metrics);
				height = height / activity.scaleFactor2;
			}
		}

		//レイアウト設定
		ViewGroup.LayoutParams rParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)height);
		this.setLayoutParams(rParams);
	}

	public void addEditBoxCompact(String title, String hint, boolean isMin) {
		buildBox(title, hint, BoxType.REGISTRATIONBOX_EDITBOX, isMin);
	}

	public EditText getEditBox() {
		return editBox;
	}

	public String getSendDate() { return sendDate; }

	public TextView getTextBox() {
		return textBox;
	}

	/**
	 * Only a non-empty stored birthday changes the box. In that case it shows the given date,
	 * hides the arrow (so it needs a DATEBOX row), and stores the birthday itself, not date, in
	 * sendDate. The text box is disabled in every case, even when the birthday is empty and
	 * sendDate stays null.
	 */
	public void setSendDate(String date) {

		if(!RootActivityImpl.memberInfo.getUserBirthday().equals("")){
			textBox.setText(date);
			arrowIcon.setVisibility(View.INVISIBLE);
			sendDate = RootActivityImpl.memberInfo.getUserBirthday();
		}
		textBox.setEnabled(false);
	}

	/**
	 * Requires textBox, so this can only be used on a text or date row. The spinner's choice is
	 * written into textBox.
	 */
	public void addSpinner(String title, final ArrayList<String> items) {

		spinner = CommonMethod.createDropdownSpinner(getContext(), items);
		spinner.set_title(title);		//テキストボックスやダイアログに表示されるテキスト

		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
				// Ignores selection callbacks that do not follow a tap on textBox, such as the one
				// a Spinner sends for its initial position. The flag is cleared here, so each tap
				// applies exactly one selection.
				if (!pendingSelection) return;

				pendingSelection = false;
				String value = items.get(position);
				textBox.setText(value);
			}
			@Override
			public void onNothingSelected(AdapterView adapterView) {
			}
		};

		spinner.setOnItemSelectedListener(listener);
		//選択が変わらない場合もonItemSelectedを受け取る
		spinner.setOnItemSelectedEvenIfUnchangedListener(listener);
		ClickListener clistener = new ClickListener();
		textBox.setOnClickListener(clistener);

		// The spinner itself is never shown; only the picker opened by performClick appears.
		spinner.setVisibility(View.INVISIBLE);

		this.addView(spinner);
	}

	private boolean pendingSelection = false;

	private class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The flag is set before performClick so that the callback it triggers is accepted.
			pendingSelection = true;
			spinner.performClick();
		}
	};

	/**
	 * Only BOX_FILTER_TYPE_TRANSFER installs filters; the other types leave the edit box
	 * unchanged. Rows without an edit box return here.
	 */
	public void setTextFilter(FilterType filterType) {
		if(editBox == null) return;
		if (filterType == FilterType.BOX_FILTER_TYPE_TRANSFER) {
			InputFilter alphaNumericFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end,
										   Spanned dest, int dstart, int dend) {

					// 半角英数字以外 空を返す
					if (! source.toString().matches("^[0-9a-zA-Z]+$")){
						return "";
					}
					return source;
				}
			};
			InputFilter[] fa = new InputFilter[2];
			// The length filter runs first and caps the field at 6 characters; typing past
			// "abc123" is blocked.
			fa[0] = new InputFilter.LengthFilter(6);
			fa[1] = alphaNumericFilter;
			editBox.setFilters(fa);
		}
	}
}
