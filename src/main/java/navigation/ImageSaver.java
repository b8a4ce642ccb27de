/*
 * Saves a bitmap to the device's shared image collection through MediaStore after the user
 * confirms in a preview dialog. showSaveDialog shows the image with a save button and a cancel
 * button, and the save button dismisses the dialog before calling saveToGallery. saveToGallery
 * finds the first free title of the form timeline_img_NNNN by calling hasImageTitle repeatedly,
 * then inserts a MediaStore entry and writes the compressed bitmap to its output stream. The
 * constructor casts the given Activity to RootActivityImpl, so another Activity type throws
 * ClassCastException.
 */
package navigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

public class ImageSaver {

	Activity activity;
	RootActivityImpl rootActivity;

	public ImageSaver(Activity activity) {
		this.activity = activity;
		this.rootActivity = (RootActivityImpl)activity;

	}

	/**
	 * Queries the TITLE column of every external image and stops at the first title containing
	 * title_name as a substring. Substring matching is what lets a search without an extension
	 * find stored titles such as "timeline_img_0001.png". Returns false when the query gives no
	 * cursor.
	 */
	public static boolean hasImageTitle(Activity activity, String title_name){
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		List<String> dataList = new ArrayList<String>();
		boolean hasFile = false;

		//取得したい情報の先頭にMediaStore.Images.Media.をつけたものを設定
		String[] columns = {MediaStore.Images.Media.TITLE};

		//uriに所定のデータがあるかを検索し、一致した場合は取得したい情報をcursorに代入
		Cursor cursor = activity.getContentResolver().query(uri, columns, null, null, null);
		if (cursor == null) {
			return false;
		}

		//取得したい情報の該当カラム番号を取得
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);

		String filePath = null;
		while (cursor.moveToNext()) {
			//取得したい情報が格納されているカラム番号を指定して取得
			filePath = cursor.getString(columnIndex);
			dataList.add(filePath);

			if(filePath.contains(title_name)){
				hasFile = true;
				break;
			}
		}
		cursor.close();
		return hasFile;

	}

	public void saveToGallery(Bitmap bitmap){
		ContentValues values = new ContentValues();
		String ext = "";
		// Bitmaps with an alpha channel are saved as PNG to keep transparency; the rest are saved
		// as JPEG.
		if (bitmap.hasAlpha()) {		//拡張子の判断(PNG or JPG)
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");   // pngの場合
			ext = ".png";
		} else {
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");   // jpgの場合
			ext = ".jpg";
		}

		//既に同じタイトルの画像があれば連番を進める
		String title_name = "timeline_img_0001";
		// Candidate numbers are zero-padded to four digits: i=2 gives timeline_img_0002, i=10
		// gives timeline_img_0010, and i=1000 gives timeline_img_1000. Each candidate costs a full
		// scan of the image titles.
		int i = 1;
		while(hasImageTitle(rootActivity, title_name)){
			i++;
			if(i >= 2 && i <= 9){
				title_name = "timeline_img_" + "000"+ i;
			}else if(i >= 10 && i <= 99){
				title_name = "timeline_img_" + "00"+ i;
			}else if(i >= 100 && i <= 999){
				title_name = "timeline_img_" + "0"+ i;
			}else if( i > 999){
				title_name = "timeline_img_" +  i;
			}
		}

		// TITLE carries the extension, while DISPLAY_NAME is the bare name.
		values.put(MediaStore.Images.Media.TITLE, title_name + ext);		//ギャラリーで表示される画像のタイトル
		values.put(MediaStore.Images.Media.DISPLAY_NAME, title_name);				//ファイル名

		Uri uri = rootActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			// 保存に失敗した場合は何もしない
			return;
		}

		OutputStream outputStream;
		try {
			outputStream = rootActivity.getContentResolver().openOutputStream(uri);
			if(ext.equals(".png")){
				// PNG is lossless, so the quality value 0 is ignored; JPEG is written at quality
				// 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);   // 保存
			}else{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);    // 保存

			}
			outputStream.close();

		} catch (IOException e) {
			// 保存に失敗した場合は何もしない
		}
	}

	public void showSaveDialog(Bitmap bitmap) {
		final int jml = 1;
		// Scale for dialog layout offsets: screen density times the activity's zoom scale.
		final float magnification = jml*rootActivity.getDensity()*rootActivity.getZoomScale();

		//ダイアログで画像をプレビュー
		final Dialog pattern_dialog = new Dialog(rootActivity);
		LayoutInflater inflater = rootActivity.getLayoutInflater();

		View layout = inflater.inflate(R.layout.custom_dialog_timeline, null);
		pattern_dialog.setContentView(layout);
		// A transparent window background (color 0) makes only the inflated layout visible.
		pattern_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// The dialog cannot be cancelled, so only the two buttons close it.
		pattern_dialog.setCancelable(false);

		ImageView img = layout.findViewById(R.id.img_save_image);
		img.setScaleType(ImageView.ScaleType.CENTER);
		img.setBackground(null);
		img.setImageBitmap(bitmap);

		Button bt = layout.findViewById(R.id.btn_save_image);

		//背景を丸ボタンに（両ボタンで共用）
		GradientDrawable drawRadio = new GradientDrawable();
		drawRadio.setShape(GradientDrawable.RECTANGLE);
		drawRadio.setCornerRadius(10);	// Radius
		drawRadio.setColor(Color.WHITE);		// Button Color

		bt.setBackground(drawRadio);

		int widthPixel = (int)(rootActivity.getScale() * 0.98);
		int heightPixel = (int)(rootActivity.getScaleFactor() * 0.085);
		RelativeLayout.LayoutParams tParams = new RelativeLayout.LayoutParams(widthPixel,heightPixel);
		// Places the save button from the top. With magnification 3 and getScaleFactor() 2000, the
		// top margin is 2220 + 360 = 2580 px.
		tParams.setMargins(0, (int)(740*magnification) + (int)(rootActivity.getScaleFactor()*0.18), 0, (int)(0.03*magnification));

		bt.setGravity(Gravity.CENTER);
		bt.setLayoutParams(tParams);

		//ボタンクリックでダイアログを閉じて保存
		bt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pattern_dialog.dismiss();
				saveToGallery(bitmap);
			}
		});

		Button bt2 = layout.findViewById(R.id.btn_cancel);

		bt2.setBackground(drawRadio);

		widthPixel = (int)(rootActivity.getScale() * 0.98);
		heightPixel = (int)(rootActivity.getScaleFactor() * 0.085);
		tParams = new RelativeLayout.LayoutParams(widthPixel,heightPixel);
		// The cancel button uses larger offsets than the save button (774 vs 740 and 0.26 vs
		// 0.18), so it sits below it.
		tParams.setMargins(0, (int)(774*magnification) + (int)(rootActivity.getScaleFactor()*0.26), 0, (int)(0.03*magnification));

		bt2.setGravity(Gravity.CENTER);
		bt2.setLayoutParams(tParams);

		//ボタンクリックでダイアログを閉じる
		bt2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pattern_dialog.dismiss();

			}
		});


		pattern_dialog.show();
	}

}
