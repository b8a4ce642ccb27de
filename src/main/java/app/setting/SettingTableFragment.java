/*
 * Shows the settings license screen on a beige background. onCreateView inflates the layout once
 * and keeps it, and starts a thread that only posts the build to the main looper. There,
 * addHeaderImage adds a zoom-scaled header bitmap to the root layout and stores its height in
 * headerHeight2. addLicenseViews then uses that height as the top margin of a vertical list inside
 * the scroll view's frame, so the header must be added first. Each list entry comes from
 * createLicenseBlock, which shows library names above the text of an asset file named license in
 * the given directory.
 */
package app.setting;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * The base class has the same simple name, so it is written fully qualified to avoid a name clash.
 */
public class SettingTableFragment extends jp.gartador.rakuen.fragment.SettingTableFragment {
	
	private RelativeLayout layout;
	private RootActivityImpl activity;
	/**
	 * Pixel height of the header bitmap; addHeaderImage sets it and addLicenseViews reads it, and
	 * it stays 0 if they run in the other order.
	 */
	private int headerHeight2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "SettingTableFragment";
		activity = (RootActivityImpl)getActivity();
		activity.setLoadingDialog(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// A retained layout is detached from its old parent and returned, so the build thread
		// starts only on the first inflation.
		if (layout != null) {
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null)
				parent.removeView(layout);

			return layout;
		}

		// The layout is inflated here both on first creation and on restore from saved state.
		if (layout == null) {
			layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table, null);
			layout.setBackgroundColor(Color.parseColor("#f3f0ea"));
			new Thread(this).start();
		}
		return layout;
	}
	
	@Override
	public void run() {
		try {
			// No work is done off the main thread; the thread only posts this runnable.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					addHeaderImage();
					addLicenseViews();

					// Hides the dialog raised in onCreate after both build steps have run.
					activity.setLoadingDialog(false);
				}
			});
		} catch(Exception e) {
		}
	}

	/**
	 * ヘッダー画像を追加
	 */
	private void addHeaderImage() {

		String path = (AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_table_header_img.png");
		Bitmap headerImage = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());

		if (activity.getZoomScale() != 1) {
			headerImage = CommonMethod.scaleBitmap(headerImage, headerImage.getWidth() * activity.getZoomScale(), headerImage.getHeight() * activity.getZoomScale());
		}

		ImageView headerImageView = new ImageView(getActivity());
		headerImageView.setImageBitmap(headerImage);
		// Added to the root RelativeLayout with default params, so it is placed at the top-left.
		layout.addView(headerImageView);

		headerHeight2 = headerImage.getHeight();

	}

	/**
	 * ライセンス表示系を追加
	 */
	private void addLicenseViews() {
		// fragment_setting_table must contain scrollView1 with a FrameLayout setting_table_frame
		// inside it; any other view type throws ClassCastException.
		FrameLayout scrollContent = (FrameLayout) ((ScrollView) layout.findViewById(R.id.scrollView1)).findViewById(R.id.setting_table_frame);

		float adjustScale = activity.getDensity() * activity.getZoomScale();

		//ライセンス
		String app_license = getActivity().getResources().getString(R.string.app_license);
		TextView licenseTextView = new TextView(getActivity());
		licenseTextView.setTextColor(Color.parseColor("#41413f"));
		licenseTextView.setTextSize(15 * activity.getZoomScale());
		licenseTextView.setTypeface(null, Typeface.BOLD);
		licenseTextView.setText(app_license);
		RelativeLayout.LayoutParams licenseLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		licenseLayoutParams.topMargin = (int) (25 * adjustScale);
		licenseLayoutParams.leftMargin = (int) (22 * adjustScale);
		licenseTextView.setLayoutParams(licenseLayoutParams);

		// The heading goes into the root layout, not into the scroll content, so it does not
		// scroll with the list.
		layout.addView(licenseTextView);


		//ライセンスの内容


		LinearLayout licenseLayout = new LinearLayout(getActivity());
		licenseLayout.setOrientation(LinearLayout.VERTICAL);

		try {
			// Three libraries share the block built from the apache directory, and zxing gets a
			// second block from its own directory. If the first block throws IOException, the
			// second is not added.
			licenseLayout.addView(createLicenseBlock(new String[]{"Zip4j", "zxing", "zxing-android-embedded"}, "apache"));
			licenseLayout.addView(createLicenseBlock(new String[]{"zxing"}, "zxing"));
		} catch (IOException e) {

		}

		// The list is 90% of activity.getScale() wide and centred; a scale of 1080 gives 972 px.
		// Its top margin is the header height, and its bottom margin is 150 scaled units.
		FrameLayout.LayoutParams licenseLayoutParams2 = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.9), FrameLayout.LayoutParams.MATCH_PARENT);
		licenseLayoutParams2.topMargin = headerHeight2;
		licenseLayoutParams2.bottomMargin = (int) (adjustScale * 150);
		licenseLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;

		licenseLayout.setLayoutParams(licenseLayoutParams2);
		licenseLayout.setBackgroundColor(Color.TRANSPARENT);

		scrollContent.addView(licenseLayout);
	}

	/**
	 * Builds one vertical block: a TextView for each library name, with a top margin only on the
	 * first, then the asset text in a white padded box. An IOException from opening or reading
	 * reaches the caller after the streams are closed.
	 */
	private LinearLayout createLicenseBlock(String[] libraries, String licenseDirectory) throws IOException {
		float adjustScale = activity.getDensity() * activity.getZoomScale();

		LinearLayout block = new LinearLayout(getActivity());
		block.setOrientation(LinearLayout.VERTICAL);

		boolean firstLibraryName = true;
		for (String library : libraries) {
			TextView libraryName = new TextView(getActivity());
			libraryName.setText(library);
			libraryName.setTextColor(Color.parseColor("#5b5b5a"));
			libraryName.setBackgroundColor(Color.TRANSPARENT);

			LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (firstLibraryName) {
				titleLayoutParams.topMargin = (int) (20 * adjustScale);
				firstLibraryName = false;
			}
			libraryName.setLayoutParams(titleLayoutParams);

			block.addView(libraryName);
		}


		InputStream input = null;
		InputStreamReader reader = null;
		try {
			input = getActivity().getAssets().open(licenseDirectory + "/license");
			reader = new InputStreamReader(input);
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int read;
			// Reads 1024 chars at a time until read returns -1, decoding with the default charset.
			while ((read = reader.read(buf)) >= 0) {
				sb.append(buf, 0, read);
			}

			// An empty file adds no text box, so the block holds only the names.
			if (sb.length() > 0) {
				TextView licenseTextView = new TextView(getActivity());

				licenseTextView.setBackgroundResource(R.drawable.frame_border);
				licenseTextView.setText(sb.toString());
				licenseTextView.setTextColor(Color.parseColor("#5b5b5a"));
				licenseTextView.setBackgroundColor(Color.WHITE);
				int padding = (int) (10 * adjustScale);
				// Padding on the left, top and right only; the bottom padding is 0.
				licenseTextView.setPadding(padding, padding, padding, 0);

				LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textLayoutParams.topMargin = (int) (adjustScale * 30);
				licenseTextView.setLayoutParams(textLayoutParams);

				block.addView(licenseTextView);
			}
		} finally {
			// Closing in finally releases the asset stream even when reading throws.
			if (input != null) {
				input.close();
			}
			if (reader != null) {
				reader.close();
			}
		}

		return block;
	}

}
