/*
 * Shows one notice or beacon ad in a full-screen dialog. onCreate reads two ids from the
 * fragment's arguments and finds the matching item in the activity's static beacon data.
 * buildLayout then builds a scrollable card holding an image, title, HTML body and footer, plus a
 * close button. The image arrives later through the PalletImageLoader callback onImageLoaded,
 * which scales it into the shared ImageView field, and links in the body and footer go to
 * onLinkClick. onCreate must set activity, accessor, dialog and the item fields before it calls
 * buildLayout, which reads all of them.
 */
package jp.gartador.rakuen.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.settings.BeaconItem;
import app.settings.NoticeList;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.CustomLinkMovementMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

public class AdDialogFragment extends DialogFragment
		implements PalletImageLoader.ImageCallback, CustomLinkMovementMethod.OnLinkClickListener {

	/**
	 * Passed as the source tag to every navigateTo call in this class.
	 */
	private String TAG = "SNSDialogFragment";
	private RootActivityImpl activity;
	private Dialog dialog;
	private FrameLayout frame;
	private AdDialogListener listener = null;
	PalletImageLoader accessor;
	ImageView image;
	Resources resources;
	String newsUuid;
	String newsId;

	private final int defaultWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int defaultHeight = ViewGroup.LayoutParams.MATCH_PARENT;
	/**
	 * onCreate sets at most one of these two; if neither is set, buildLayout requests no image and
	 * leaves the title and footer empty.
	 */
	NoticeList.NoticeItem newsItem = null;
	BeaconItem beaconItem = null;
	int imageSize = 0;

	public interface AdDialogListener {
	}

	public void buildLayout() {
		// Density times zoom, used for the card and close-button vertical margins; with density
		// 2.0 and zoom 1.5 it is 3.0, so the card's top margin is 80 * 3 = 240 px.
		float scale = activity.getDensity() * activity.getZoomScale();
		frame = dialog.findViewById(R.id.beacon_dialog_frame);

		ScrollView scroll = (ScrollView) (dialog.findViewById(R.id.scrollView1));
		FrameLayout root_layout = (FrameLayout) scroll.findViewById(R.id.ibeacon_ad_frame);
		LinearLayout release_layout = new LinearLayout(getActivity());

		release_layout.setBackgroundColor(Color.WHITE);
		release_layout.setBackgroundResource(R.drawable.frame_border);
		release_layout.setOrientation(LinearLayout.VERTICAL);
		// Converts dp to pixels for this display, so 5 dp at density 2 gives 10 px.
		int side_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
		imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
		int vertical_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());
		// Base size 12 scaled by zoom and truncated, so a zoom of 1.25 gives 15, then passed to
		// setTextSize for the body and footer.
		int fontSize = (int) (12 * activity.getZoomScale());

		image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setBackgroundColor(Color.WHITE);


		// An image is requested only for a positive id. When the use_image_v2023_api string is "1"
		// the query is the bare id, otherwise it is prefixed, so id 42 gives "42" or "id=42".
		if(newsItem != null) {
			if (newsItem.getContent().getImageId() > 0) {
				String imageId = String.valueOf(newsItem.getContent().getImageId());
				String queryParam = imageId;
				if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
					queryParam = "id=" + imageId;
				}
				accessor.loadImage(getActivity(), queryParam, imageId);
			}
		}else if(beaconItem != null) {
			if (beaconItem.getImageId() > 0) {
				String imageId = String.valueOf(beaconItem.getImageId());
				String queryParam = imageId;
				if (!activity.getString(R.string.use_image_v2023_api).equals("1")) {
					queryParam = "id=" + imageId;
				}
				accessor.loadImage(getActivity(), queryParam, imageId);
			}
		}

		// Square image slot at 84% of activity.getScale(), truncated to int; a scale of 1000 gives
		// an 840 px square.
		LinearLayout.LayoutParams image_param = new LinearLayout.LayoutParams((int) (activity.getScale() * 0.84), (int) (activity.getScale() * 0.84));
		image_param.gravity = Gravity.CENTER_HORIZONTAL;
		image_param.setMargins(vertical_margin, vertical_margin, vertical_margin, vertical_margin);
		image.setLayoutParams(image_param);

		release_layout.addView(image);

		TextView textTitle = new TextView(getActivity());
		textTitle.setTextSize((int) (17 * activity.getZoomScale()));
		textTitle.setTypeface(null, Typeface.BOLD);
		textTitle.setTextColor(Color.rgb(68, 68, 68));
		if(newsItem != null){
			textTitle.setText(newsItem.getContent().getTitle());
		}else if(beaconItem != null){
			textTitle.setText(beaconItem.getTitle());
		}

		LinearLayout.LayoutParams title_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		title_param.setMargins(vertical_margin, 0, vertical_margin, 0);
		textTitle.setLayoutParams(title_param);
		release_layout.addView(textTitle);

		TextView textContents = new TextView(getActivity());
		textContents.setTextSize(fontSize);
		textContents.setMaxLines(Integer.MAX_VALUE);
		textContents.setEllipsize(null);
		textContents.setLineSpacing(1.3f, 1.3f);
		textContents.setTextColor(Color.rgb(91, 91, 91));
		String body = null;
		if(newsItem != null){
			body = newsItem.getContent().getBody();
		}else if(beaconItem != null){
			body = beaconItem.getBody();
		}

		// The body is rendered through the activity's HTML formatter, and the movement method
		// below sends link taps to onLinkClick.
		textContents.setText(activity.formatAsHtml(body));

		CustomLinkMovementMethod linkMethod = (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
		linkMethod.setOnLinkClickListener(this);
		textContents.setMovementMethod(linkMethod);


		LinearLayout.LayoutParams contents_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contents_param.setMargins(vertical_margin, vertical_margin, vertical_margin, 0);
		textContents.setLayoutParams(contents_param);
		textContents.setLinksClickable(true);
		release_layout.addView(textContents);

		TextView textFooter = new TextView(getActivity());
		textFooter.setTextSize(fontSize);
		textFooter.setMaxLines(Integer.MAX_VALUE);
		textFooter.setEllipsize(null);
		textFooter.setTextColor(Color.rgb(91, 91, 91));
		// Plain web URLs in the footer become links, which the movement method set further down
		// routes to onLinkClick.
		textFooter.setAutoLinkMask(Linkify.WEB_URLS);

		String footer = "";
		if(newsItem != null){
			// Description and footer are joined by a newline only when the description is
			// non-empty: "A" and "B" give "A\nB", "" and "B" give "B", and "A" and "" give "A\n".
			footer = (newsItem.getContent().getDescription().equals("")?"":newsItem.getContent().getDescription() + "\n") + (newsItem.getContent().getFooter().equals("")?"":newsItem.getContent().getFooter());
		}else if(beaconItem != null) {
			footer = (beaconItem.getDescription().equals("")?"":beaconItem.getDescription() + "\n") + (beaconItem.getFooter().equals("")?"":beaconItem.getFooter());
		}

		// The footer view and its doubled margins are added only when there is footer text.
		if(!footer.equals("")) {
			textFooter.setText(footer);

			LinearLayout.LayoutParams footer_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			footer_param.setMargins(vertical_margin, vertical_margin * 2, vertical_margin, vertical_margin * 2);
			textFooter.setLayoutParams(footer_param);
			release_layout.addView(textFooter);
		}

		CustomLinkMovementMethod footerLinkMethod = (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
		footerLinkMethod.setOnLinkClickListener(this);
		textFooter.setMovementMethod(footerLinkMethod);

		release_layout.setPadding(0, 0, 0, CommonMethod.pxToDp(getActivity(), 60));

		// The card is 90% of activity.getScale() wide, centred at the top, with side margins of 5
		// dp plus 20 times zoom.
		FrameLayout.LayoutParams release_layout_param = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
		release_layout_param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		release_layout_param.topMargin = (int) (80 * scale);
		release_layout_param.leftMargin = side_margin + (int) (activity.getZoomScale() * 20);
		release_layout_param.rightMargin = side_margin + (int) (activity.getZoomScale() * 20);
		release_layout_param.bottomMargin = (int) (23 * scale);
		release_layout.setLayoutParams(release_layout_param);
		root_layout.addView(release_layout);

		// The close icon is read from the app's image directory and resized by the zoom factor
		// only when that factor is not 1.
		Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "beacon/pop_close.png").getAbsolutePath());
		if(activity.getZoomScale() != 1.0f)  bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());

		ImageButton off = new ImageButton(getActivity());
		off.setImageBitmap(bitmap);
		off.setBackground(null);

		// Closes this dialog first, then asks the activity to drop its overlay when the activity
		// is still attached.
		off.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
		    dismiss();
			if(activity != null)
				activity.dismissOverlay();
		  }
		});
		FrameLayout.LayoutParams off_param = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		off_param.gravity = Gravity.RIGHT;

		// The close button sits 55 * scale from the top while the card starts at 80 * scale, so at
		// scale 2 the button is 110 px down and 50 px above the card's top edge.
		off_param.topMargin = (int) (55 * scale);
		off.setLayoutParams(off_param);
		root_layout.addView(off);

	}

	public void setListener (AdDialogListener e) {
		this.listener = e;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String imageUrl){
		// A "maintenance" value here is a signal rather than an image; it sends the user to the
		// maintenance screen and ignores the bitmap.
		if (imageUrl.equals("maintenance")){
			activity.navigateTo(TAG, "maintenance", null);
			return;
		}

		if(bitmap == null)
			return;

		// The factor fits the bitmap to 86% of activity.getScale(). With a scale of 1000 and a 430
		// px wide bitmap it is 860 / 430 = 2.0, so both sides double. The factor is zero only when
		// the target width truncates to 0, and then the bitmap is left unscaled.
		float scale = ((float)(int)(activity.getScale() * 0.86))/((float) bitmap.getWidth());

		if(scale != 0.0f)
			bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * scale), (bitmap.getHeight() * scale));

		if(image != null) image.setImageBitmap(bitmap);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a RootActivityImpl, or this cast throws.
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		accessor = new PalletImageLoader(getActivity());
		// Registers this fragment so that image results come back through onImageLoaded.
		accessor.setCallback(this);
		dialog = new Dialog(getActivity());
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A colour of 0 makes the window background fully transparent, so only the card and the
		// close button show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.fragment_ibeacon_dialog);

		// The arguments are read on recreation too, so the layout is rebuilt with the same item.
		{
			Bundle bundle = getArguments();
			newsUuid = bundle.getString("NEWS_UUID");
			newsId = bundle.getString("NEWS_ID");
			// newsId is parsed before either branch, so NEWS_ID must be numeric even on the uuid
			// path; "-1" works, while a null or non-numeric value throws.
			int id = Integer.parseInt(newsId);

			//uuid取得時
			if(!newsUuid.equals("-1")){
				for(NoticeList.NoticeItem items: RootActivityImpl.beaconData.getItems()){	//全データから対象データを検索
					// Items with an empty uuid prefix are skipped. A match needs prefix plus
					// suffix to equal the uuid, so prefix "AB" and suffix "12" match "AB12", and
					// the first match wins.
					if(!items.getUuidPrefix().isEmpty() && items.getUuidPrefix().length() != 0) {
						if ((items.getUuidPrefix() + items.getUuidSuffix()).equals(newsUuid)) {
							newsItem = items;
							break;
						}
					}
				}

				if(newsItem != null){

					int beacon_id = newsItem.getBeaconId();
					// The beacon id is written into the fragment's own arguments bundle.
					// Navigation runs only on first creation, so restoring from saved state does
					// not repeat it.
					bundle.putInt("BEACON_ID", beacon_id);
					if(savedInstanceState == null) activity.navigateTo(TAG, "beacon_notice", bundle);
				}
				else {
					// No matching notice closes the dialog and skips buildLayout.
					dismiss();
					return;
				}
			}
			else if(!newsId.equals("-1")){
				// This loop has no break, so the last item with the id wins; if none matches,
				// beaconItem stays null and the layout is still built.
				for(BeaconItem beaconAdItem: RootActivityImpl.beaconAdData.getBeaconItems()){	//全データから対象データを検索
					if(beaconAdItem.getId() == id)
						beaconItem = beaconAdItem;
				}
			}
			else{
				dismiss();
				return;
			}
		}

		buildLayout();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// DialogFragment calls onCreate before onCreateDialog, so this is the dialog that onCreate
		// built and filled.
		return dialog;
	}

	@Override
	public void onLinkClick(TextView view, Uri linkUri) {

		// The overlay is dropped before either route is taken.
		activity.dismissOverlay();

		String url = linkUri.toString();

		if(url.contains("www.youtube")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);

		}else {
			Bundle args = new Bundle();
			args.putString("MOVE_URL", linkUri.toString());
			args.putString("ACCESS", "1");
			activity.navigateTo(TAG, "move_web", args);
		}
	}

}
