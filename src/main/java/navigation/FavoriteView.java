/*
 * Builds a favorites settings panel: a title image, then a table with one row per shop item of
 * type "0", and, outside install mode, an explanatory text image below it. Each row shows the item
 * name and a slider used as an on/off switch. buildFavorites first stores the activity's width and
 * zoom values in screenWidth and scale, and the inner FavoriteRow reads them when it sizes text,
 * rows and switch images, so rows must be built after those fields are set. When a slider is
 * released, it snaps to off or on and reports the item id and its new state through the registered
 * FavoriteChangeListener. contentHeight is totalled along the way so callers can size the panel.
 */
package navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.settings.ShopItem2;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class FavoriteView extends FrameLayout {

	private Context context;
	private Resources resources;
	/**
	 * Pixel height of everything buildFavorites places: title height, a 15*scale gap, the rows, a
	 * bottom gap of 15*scale, and the text image when not in install mode. It stays 0 until
	 * buildFavorites runs.
	 */
	public int contentHeight;

	int displayWidth;
	float density;

	/**
	 * Both fields stay 0 until buildFavorites copies activity.getScale() and
	 * activity.getZoomScale() into them; FavoriteRow reads them when sizing, so a row bound before
	 * that call would get zero sizes.
	 */
	private float screenWidth = 0;
	private float scale = 0;

	protected FavoriteChangeListener listener;

	public interface FavoriteChangeListener {
		public void onFavoriteChanged(Bundle params);
	}

	public FavoriteView(Context context) {
		super(context);

		this.context = context;

		resources = context.getResources();
		// 画面の横幅　
		displayWidth = getResources().getDisplayMetrics().widthPixels;
		// 画面の密度
		density = getResources().getDisplayMetrics().density;
	}


	/**
	 * お気に入り作成
	 */
	public void loadFavorites(RootActivityImpl activity) {

		buildFavorites(activity, false);
	}

	/**
	 * When install is true, the title comes from the install image set and no text image is added
	 * below the table; otherwise the setting title and text images are used.
	 */
	public void buildFavorites(RootActivityImpl activity, boolean install) {

		//画面の横幅を取得
		screenWidth = activity.getScale();
		//画面の倍率を取得
		scale = activity.getZoomScale();
		String pass = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_attribute_favtitle.png";
		Bitmap settingTitle = BitmapLoader.loadBitmap(new File(pass).getAbsolutePath());
		Bitmap favtitle;
		if (install) {
			pass = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_favtitle.png";
			favtitle = BitmapLoader.loadBitmap(new File(pass).getAbsolutePath());

			//アスペクト比を維持したまま画像のスケールを変更
			favtitle = CommonMethod.scaleBitmap(favtitle, favtitle.getWidth() * scale, favtitle.getHeight() * scale);
		} else {
			//アスペクト比を維持したまま画像のスケールを変更
			favtitle = CommonMethod.scaleBitmap(settingTitle, settingTitle.getWidth() * scale, settingTitle.getHeight() * scale);
		}

		// "お気に入り"の文字
		ImageView mText = new ImageView(context);
		mText.setImageBitmap(favtitle);
		//ImageViewのサイズを画像サイズに合わせる指定
		FrameLayout.LayoutParams l_param = new FrameLayout.LayoutParams(favtitle.getWidth(), favtitle.getHeight());
		l_param.gravity = Gravity.LEFT;
		mText.setLayoutParams(l_param);
		addView(mText);

		// FavoriteList
		TableLayout table = new TableLayout(context);

		//初期値で渡さないとNullpointerが出る
		FavoriteRow favoriteRow = new FavoriteRow(context);
		for (ShopItem2 item : RootActivityImpl.categoryData.getShopList()) {

			// Only items of type "0" get a row; the counting loop below applies the same test, so
			// rowCnt matches the number of rows added here.
			if (item.getType().equals("0")) {
				// header or item
				favoriteRow = new FavoriteRow(context);

				boolean regist = false;
				// A null or empty favorite id list leaves every switch off; otherwise a row starts
				// on when its item id is in that list.
				if (RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0) {
					regist = RootActivityImpl.adCache.getFavoriteIds().contains(item.getId());
				}
				table.addView( favoriteRow.bindRow(item, regist) );
			}
		}

		// Height above the table: title image height plus a 15*scale gap. With a 60 px title and
		// scale 2, this gives 60 + 30 = 90.
		int beforeHeight = (int) (favtitle.getHeight() + (15*scale));

		//配置指定
		FrameLayout.LayoutParams t_param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Same value as beforeHeight, so the table starts just below the title, after the gap.
		t_param.topMargin = (int) (favtitle.getHeight() + (15*scale));
		table.setLayoutParams(t_param);

		addView(table);
		table.invalidate();

		int rowCnt = 0;
		int rowHeight = 0;
		for (int i = 0; i < RootActivityImpl.categoryData.getShopList().size(); i++) {
			ShopItem2 item = RootActivityImpl.categoryData.getShopList().get(i);

			if (item.getType().equals("0")) {
				// header or item
				rowCnt++;
			}
		}

		// Uses the last bound row's height. Every row sets rowHeight to screenWidth*0.15, so one
		// value stands for all rows.
		rowHeight = favoriteRow.rowHeight;

		//favoriteContentHeightを最初は計算しておく
		contentHeight = beforeHeight+rowCnt*rowHeight+(int)(15*scale);

		// Text
		if (!install) {
			String pass_txt = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_attribute_favtxt.png";
			Bitmap txt_bitmap = BitmapLoader.loadBitmap(new File(pass_txt).getAbsolutePath());

			//アスペクト比を維持したまま画像のスケールを変更
			txt_bitmap = CommonMethod.scaleBitmap(txt_bitmap, txt_bitmap.getWidth() * scale, txt_bitmap.getHeight() * scale);

			ImageView mfavoriteText = new ImageView(context);
			mfavoriteText.setImageBitmap(txt_bitmap);
			//ImageViewのサイズを画像サイズに合わせる指定
			FrameLayout.LayoutParams f_param = new FrameLayout.LayoutParams(txt_bitmap.getWidth(), txt_bitmap.getHeight());
			// The text image is placed at the running contentHeight, which puts it just under the
			// table's bottom gap.
			f_param.topMargin = contentHeight;
			f_param.gravity = Gravity.LEFT;
			mfavoriteText.setLayoutParams(f_param);
			addView(mfavoriteText);

			// The bitmap was already scaled by the zoom factor, so its height is added as is; the
			// second term always adds 0.
			contentHeight += txt_bitmap.getHeight() + (int)(0 * activity.getZoomScale());

		}

	}

	/**
	 * This must be called before the user releases any slider, because onStopTrackingTouch calls
	 * listener without a null check.
	 */
	public void setOnFavoriteChangeFrameCallbackListener(FavoriteChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * One table row per favorite item, holding a name label and a slider switch. It reads the
	 * outer view's context, resources, screenWidth, scale and listener.
	 */
	private class FavoriteRow extends TableRow {

		private float bgWidth;
		private float bgHeight;
		private SeekBar seekBar;
		private int rowHeight;
		private int favoriteId;

		//コンストラクタ
		public FavoriteRow(Context context) {
			super(context);
		}

		/**
		 * Builds a SeekBar that acts as a two-state switch. The thumb is a square image, and the
		 * background swaps between an on image and an off image to show the state.
		 */
		private void setupSwitch(boolean isChecked) {
			String imgpass  = "";

			//オンオフスイッチの背景（ON時用）取得
			imgpass = AppSettings.getInstance(context.getApplicationContext()).getImageDirectory() + "setting/setting_switch_bg.png";
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(imgpass).getAbsolutePath());

			//等倍以外は大きさ変更
			if (scale != 1.0f) {
				bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			}
			//オンオフスイッチの背景（ON時用）取得終了
			Drawable drawable = new BitmapDrawable(resources, bitmap);
			//オンオフスイッチのサイズ取得
			bgWidth = bitmap.getWidth();
			// These sizes come from the scaled on image; bindRow uses them to size the slider
			// inside its frame.
			bgHeight = bitmap.getHeight();

			//シークバー作成開始
			seekBar = new SeekBar(context);

			// ノブの中身の画像取得処理
			//ノブの大きさを決定（画面の11.5%）
			int imgsize = (int)(screenWidth * 0.115);
			//ノブの画像ファイル読み込み
			imgpass = AppSettings.getInstance(context.getApplicationContext()).getImageDirectory() + "setting/setting_switch_thumb.png";
			bitmap = BitmapLoader.loadBitmap(new File(imgpass).getAbsolutePath());
			//ノブの画像ファイルの大きさを変更
			bitmap = CommonMethod.scaleBitmap(bitmap, imgsize, imgsize);
			//ノブの中身をセット
			Drawable dd = new BitmapDrawable(getResources(), bitmap);
			seekBar.setThumb(dd);
			// ノブの中身の画像取得処理終了

			//オンオフスイッチの背景（OFF時用）の処理
			imgpass = AppSettings.getInstance(context.getApplicationContext()).getImageDirectory() + "setting/setting_switch_bg_off.png";
			bitmap = BitmapLoader.loadBitmap(new File(imgpass).getAbsolutePath());
			//ドロアブルとして読み込む
			final Drawable drawableOff = new BitmapDrawable(resources, bitmap);
			//オンオフスイッチの背景変更時に処理しなきゃいけないから変数出入れしておく
			final Drawable drawableOn = drawable;

			//オンオフスイッチの背景変更
			if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16) {
				seekBar.setBackgroundDrawable(drawableOn);
			} else {
				seekBar.setBackground(drawableOn);
			}
			//グラデーション部分の色
			seekBar.setProgressDrawable(null);
			//四隅のパディング
			seekBar.setPadding(5, 2, 5, 6);
			//オフセットを調整
			seekBar.setThumbOffset(10);

			// [お気に入り]の登録状態 登録有り
			if (isChecked) {
				//ノブの位置指定
				seekBar.setProgress(seekBar.getMax());

				//[お気に入り]の登録状態をこのシーバーの背景に当てはめる
				if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16) {
					seekBar.setBackgroundDrawable(drawableOn);
				} else {
					seekBar.setBackground(drawableOn);
				}
			}
			else{
				//ノブの位置指定
				seekBar.setProgress(0);

				//[お気に入り]の登録状態をこのシーバーの背景に当てはめる
				if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
					seekBar.setBackgroundDrawable(drawableOff);
				}else{
					seekBar.setBackground(drawableOff);
				}
			}

			//ノブの動いた時の処理
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					Bundle params = new Bundle();
					// Favorite About
					if (seekBar.getProgress() < seekBar.getMax()/2.0) {
						seekBar.setProgress(0);
						params.putBoolean("FAVORITE_REGIST", false);

						seekBar.setBackground(drawableOff);

					} else {
						seekBar.setProgress(seekBar.getMax());
						params.putBoolean("FAVORITE_REGIST", true);

						seekBar.setBackground(drawableOn);

					}

					// The listener receives a Bundle with FAVORITE_REGIST (new state) and
					// FAVORITE_ID (this row's item id).
					params.putInt("FAVORITE_ID", favoriteId);
					listener.onFavoriteChanged(params);
				}
			});
		}

		/**
		 * Fills this row with the item name and a switch and records favoriteId and rowHeight. It
		 * returns the row itself so the caller can add it to the table directly.
		 */
		private TableRow bindRow(ShopItem2 item, boolean registed) {

			//行背景の設定
			this.setBackgroundResource(R.drawable.favorite_table_bg);

			//TextViewの作成
			int textSize = 14;		//Text Size
			int margin = 0;				//余白
			CommonMethod.dpToPx(context, 60);
			CommonMethod.dpToPx(context, margin);

			//テキスト色のrgb値を変数にいれる
			int r = 187;
			int g = 187;
			int b = 187;

			// Must be set before setupSwitch, because the release handler reads favoriteId from
			// this row when the user lets go of the slider.
			favoriteId = item.getId();

			//TextViewの作成
			TextView textView = new TextView(context);

			textView.setTextColor(Color.rgb(r, g, b));
			textView.setTypeface(null, Typeface.BOLD);
			// Text size scales with zoom and is truncated to int; for example, 14 * 1.5 = 21.
			textView.setTextSize((int) (textSize * scale));
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setSingleLine();

			//お気に入り名が長いときの処理
			//長い場合には三点リーダーにする
			String name = item.getName();
			// Net effect of this loop: names of 28 or more characters become their first 26
			// characters plus "...". A 30-character name ends up 29 characters long; a
			// 27-character name is left whole, because the loop never reaches index 27.
			for(int i = 0; i < name.length(); i++){
				if(i <= 26){
					name = item.getName();
				}else{
					name = name.substring(0, 26) + "...";
				}
			}

			//一行目のテキストを設定するメソッド
			textView.setText(name);

			//行の高さを設定
			rowHeight = (int)(screenWidth*0.15);

			//TextViewのレイアウト設定
			LayoutParams params = new LayoutParams((int)(screenWidth*0.6303), rowHeight, 2.0f);
			params.gravity = Gravity.LEFT;
			params.leftMargin = (int)(25*scale);
			addView(textView, params);

			//お気に入りが登録されているかいないかで処理を分ける
			setupSwitch(registed);

			//オンオフスイッチの背景を配置する処理
			FrameLayout bgFrame = new FrameLayout(context);
			FrameLayout.LayoutParams bgFrameParams = new FrameLayout.LayoutParams((int)bgWidth, (int)bgHeight, 1);
			bgFrameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			seekBar.setLayoutParams(bgFrameParams);
			bgFrame.addView(seekBar);

			LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1.0f);
			params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// The negative left margin pulls the switch column 32*scale px to the left, into the
			// label's space. The right margin of 25*scale matches the label's left inset.
			params2.leftMargin = -(int) (32 * scale);
			params2.rightMargin = (int)(25*scale);
			addView(bgFrame, params2);

			return this;
		}

	}
}
