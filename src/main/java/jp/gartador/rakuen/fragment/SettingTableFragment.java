/*
 * Shows either a collapsible FAQ list (SETTING_ID 0) or a how-to list (any other id) under a
 * header image. onCreate reads the id and shows the activity's loading dialog. onCreateView
 * inflates the layout once and starts a thread that only posts the build to the main looper. There
 * the header image is added first so its height can offset the table; then the table of FaqCell
 * rows is built and the dialog hidden. Title rows toggle the row whose tag is one higher, and in
 * the full how-to list two link rows navigate to another detail screen.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Implements Runnable so that onCreateView can pass the fragment itself to a new Thread. The
 * cached rootView and the settingId, headerHeight and resources fields are shared by the lifecycle
 * methods, the two table builders and the inner FaqCell class.
 */
public class SettingTableFragment extends AbstractCommonFragment implements Runnable {
	
	//画面のルートレイアウト
	RelativeLayout rootView;
	
	/**
	 * Cast from getActivity() in onCreate, so the hosting activity must be a RootActivityImpl; it
	 * supplies density, zoom, the mode flags and the loading dialog.
	 */
	RootActivityImpl rootActivity;
	
	/**
	 * Taken in onCreate; when it is null, every row falls back to the inline Japanese text written
	 * in the builders.
	 */
	Resources resources;
	
	//頁ID
	int settingId = 0;
	//ヘッダの高さ
	int headerHeight = 0;
	boolean headerLoaded = false;
	boolean contentReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// tag is inherited and is passed as the source to callback.navigateTo when a how-to link
		// row is tapped.
		tag = "SettingTableFragment";
		Bundle bundle = this.getArguments();
		// getArguments() must not be null. A missing SETTING_ID reads as 0, which selects the FAQ
		// table in run().
		int id = bundle.getInt("SETTING_ID");
		settingId = id;
		//ルートアクティビティ取得
		rootActivity = (RootActivityImpl)this.getActivity();
		// 1.リソースの取得
		resources = this.getActivity().getResources();

		// Turned off only at the end of the posted build in run(), so the dialog covers the whole
		// time the table is being built.
		rootActivity.setLoadingDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// A fragment's view can be requested again while the instance lives on. Reusing rootView
		// means detaching it from its old parent first, because adding a view that still has a
		// parent throws IllegalStateException. The reused view already holds its header and table,
		// so no new thread is started.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		} else {
			// The table is built whenever there is no cached view, including after a state
			// restore.
			if(rootView == null){
				//背景レイアウト取得
				rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_table,null);
				//背景色設定
				rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
				// 3.スレッドの開始
				new Thread(this).start();
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Clearing rootView makes any later onCreateView on this instance inflate and build a
		// fresh layout instead of reusing the emptied one.
		if(rootView != null){
			//子オブジェクトも全てremoveする
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so whenever this screen returns to the front, the home fragment's
		// left and right icons and click listeners are reset to states 1 and 2 and the content
		// fragment is hidden.
		if(rootActivity != null) {
			//ペンディングを解除
			rootActivity.clearPendingFlag();
			if(rootActivity.homeFragment != null){

				rootActivity.homeFragment.setLeftIconState(1);
				rootActivity.homeFragment.setLeftClickListener(1);
				rootActivity.homeFragment.setRightIconState(2);
				rootActivity.homeFragment.setRightClickListener(2);
			}

			if (rootActivity.contentFragment != null) {
				rootActivity.setContentFragmentVisible(false);
			}
		}
	}

	/**
	 * Executes on the background thread started in onCreateView but does no work there. It only
	 * posts the build to the main looper, since views may be created and attached only on the UI
	 * thread. The try/catch covers only the post call; an exception thrown while building happens
	 * later on the main thread, outside it.
	 */
	@Override
	public void run() {
		try{
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Must run before the table builders, because they read headerHeight as the
					// table's top margin; if the table were built first, that margin would be 0.
					addHeaderImage();
					// 0 builds the FAQ; every other id, not just 1, builds the how-to list.
					if (settingId == 0) {
						buildFaqTable();
					} else {
						buildHowtoTable();
					}
					rootActivity.setLoadingDialog(false);
				}
			});
		}catch(Exception e){}

	}
	
	/**
	 * Loads the header image from the app's image directory, scales both sides by the zoom factor
	 * when it is not 1, and adds it to the root RelativeLayout. headerHeight is read from the
	 * scaled bitmap, so it matches the image as drawn and can offset the table below it.
	 */
	private void addHeaderImage(){
		Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_table_header_img.png").getAbsolutePath());
		if(rootActivity.getZoomScale() != 1){
			bitmap = CommonMethod.scaleBitmap(bitmap,(bitmap.getWidth()*rootActivity.getZoomScale()),(bitmap.getHeight()*rootActivity.getZoomScale()));
		}
		ImageView headerImg = new ImageView(getActivity());
		headerImg.setImageBitmap(bitmap);
		rootView.addView(headerImg);
		//ヘッダーの高さ取得
		headerHeight = bitmap.getHeight();
	}
	
	// よくある質問のビルドメソッド
	private void buildFaqTable(){
		// Builds the FAQ: a bold title is added straight onto the root layout, then a
		// RelativeLayout of question/answer rows is placed into the frame inside scrollView1.
		FrameLayout frame = (FrameLayout) ((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.setting_table_frame);
		// Pixel factor for all margins: density times zoom. With density 2 and zoom 1, the title
		// gets a 50-pixel top margin and a 44-pixel left margin, and the table gets a 300-pixel
		// bottom margin.
		float scale = rootActivity.getDensity() * rootActivity.getZoomScale();
		String headerStr = resources.getString(R.string.setting_table_faq);
		TextView header = new TextView(getActivity());
		header.setTextColor(Color.parseColor("#41413f"));
		header.setTextSize(15 * rootActivity.getZoomScale());
		header.setTypeface(null,Typeface.BOLD);
		header.setText(headerStr);
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll.topMargin = (int)(25.0f*scale);
		ll.leftMargin = (int)(22.0f*scale);
		header.setLayoutParams(ll);
		rootView.addView(header);
		// 各セルを作成
		final RelativeLayout table = new RelativeLayout(getActivity());
		// Rows come in question/answer pairs, so 18 gives nine pairs, and simple mode's 2 keeps
		// only the first pair (cases 0 and 1).
		int arrayLength = 18;
		if(rootActivity.isSimpleMode){
			arrayLength = 2;
		}
		for (int i = 0; i < arrayLength; i++) {
			FaqCell faq = new FaqCell(getActivity());
			// Ids and tags start at 1, so row i has id i+1, and each row after the first is placed
			// BELOW id i, the previous row. The tag is a boxed Integer, which findViewWithTag
			// matches by equals.
			final int cellId = i+1;
			faq.setId(cellId);
			faq.setTag(cellId);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			//view間のレイアウトを指定
			if(i>0){
				layout.addRule(RelativeLayout.BELOW,i);
			}
			faq.setLayoutParams(layout);
			//セルの表示内容
			String contents = "";
			// Even cases hold question strings and odd cases hold their answers. The inline texts
			// are used only when resources is null.
			switch (i) {
			case 0:
				if(resources!=null){
					contents = resources.getString(R.string.faq_spec_title);
				}else{
					contents = "推奨環境を教えて下さい。";
				}
				break;

			case 1:
				if(resources!=null){
					contents = resources.getString(R.string.faq_spec_text);
				}else{
					contents = "推奨環境は以下になります。\n・iOS6以上\n・Android OS 2.3以上";
				}

				break;

			case 2:
				if(resources!=null){
					contents = resources.getString(R.string.faq_coupon_kind_title);
				}else{
					contents = "クーポンの種類を教えて下さい。";
				}

				break;

			case 3:
				if(resources!=null){
					contents = resources.getString(R.string.faq_coupon_kind_text);
				}else{
					contents = "お店から発行されるクーポンと、スタンプが満了した際に発行されるクーポン、お誕生日の月に発行されるクーポンがあります。";
				}

				break;

			case 4:
				if(resources!=null){
					contents = resources.getString(R.string.faq_coupon_used_title);
				}else{
					contents = "クーポンの使い方を教えて下さい。";
				}

				break;

			case 5:
				if(resources!=null){
					contents = resources.getString(R.string.faq_coupon_used_text);
				}else{
					contents = "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。";
				}

				break;

			case 6:
				if(resources!=null){
					contents = resources.getString(R.string.faq_coupon_reversion_title);
				}else{
					contents = "誤ってクーポンを利用するにしてしまいましたが、再発行をすることはできますか？";
				}

				break;

			case 7:
				if(resources!=null){
					contents = resources.getString(R.string.faq_coupon_reversion_text);
				}else{
					contents = "ご自身で「利用する」にしますと、使用済みとなりクーポンは削除されます。その後の再発行はできませんでの、ご注意ください。";
				}

				break;

			case 8:
				if(resources!=null){
					contents = resources.getString(R.string.faq_stamp_get_title);
				}else{
					contents = "スタンプはどうやってもらえるのですか？";
				}

				break;

			case 9:
				if(resources!=null){
					contents = resources.getString(R.string.faq_stamp_get_text);
				}else{
					contents = "お会計時にスタンプは付与されますが、詳しくはお店係員までお尋ね下さい。\nその他、アプリのインストール時にスタンプをプレゼント致しました。また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
				}
				break;

			case 10:
				if(resources!=null){
					contents = resources.getString(R.string.faq_stamp_complete_title);
				}else{
					contents = "スタンプが貯まるとどうなるのですか？";
				}

				break;

			case 11:
				if(resources!=null){
					contents = resources.getString(R.string.faq_stamp_complete_text);
				}else{
					contents = "お得なクーポンをプレゼント致します。";
				}

				break;

			case 12:
				if(resources!=null){
					contents = resources.getString(R.string.faq_history_title);
				}else{
					contents = "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
				}

				break;

			case 13:
				if(resources!=null){
					contents = resources.getString(R.string.faq_history_text);
				}else{
					contents = "来店履歴は、来店時のサービス内容を記録する事ができます。\nお店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";
				}

				break;

			case 14:
				if(resources!=null){
					contents = resources.getString(R.string.faq_reserve_title);
				}else{
					contents = "次回来店予定を登録するとどうなるのですか？";
				}

				break;

			case 15:
				if(resources!=null){
					contents = resources.getString(R.string.faq_reserve_text);
				}else{
					contents = "予約日の前日に、プッシュ通知にてお知らせ致します。";
				}

				break;

			case 16:
				if(resources!=null){
					contents = resources.getString(R.string.faq_introduce_title);
				}else{
					contents = "お友達にどうやって紹介するのですか？";
				}

				break;

			case 17:
				if(resources!=null){
					contents = resources.getString(R.string.faq_introduce_text);
				}else{
					contents = "「お友達に紹介」ボタンをタップすると、LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
				}

				break;
			}

			// ビルドしたのセルをtableに追加
			table.addView(faq.buildCell(i,contents));
			// 奇数（回答）のとき非表示
			if(i % 2 != 0){
				faq.setVisibility(View.GONE);
			}else{
				faq.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						FaqCell cell = (FaqCell)v;
						FaqCell answer = (FaqCell)table.findViewWithTag(cellId+1);
						if(answer == null){return;}
						// Showing the answer switches the question's arrow to the down image;
						// hiding it switches back to the up image that buildCell drew first.
						if(answer.getVisibility() == View.GONE){
							cell.updateArrow(false);
							answer.setVisibility(View.VISIBLE);
						}else{
							cell.updateArrow(true);
							answer.setVisibility(View.GONE);
						}
					}
				});
			}
		}
		
		// tableにサイズ設定とaddする
		FrameLayout.LayoutParams aa = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Offsets the table by the scaled header image height so the rows start below the image;
		// the bottom margin leaves 150 × density × zoom pixels after the last row.
		aa.topMargin = headerHeight;
		aa.bottomMargin = (int)(150 * scale);
		table.setLayoutParams(aa);
		table.setBackgroundColor(Color.BLACK);
		frame.addView(table);
	}
	
	//使い方建設メソッド
	private void buildHowtoTable(){
		// Builds the how-to list the same way as the FAQ, but the row set depends on two activity
		// flags. Simple mode gives 10 rows and mypage mode 8 of the 17 full rows. Otherwise all 17
		// rows are built, including two link rows that open another detail screen.
		FrameLayout frame = (FrameLayout) ((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.setting_table_frame);
		float scale = rootActivity.getDensity() * rootActivity.getZoomScale();
		String headerStr = resources.getString(R.string.setting_table_howto);
		TextView header = new TextView(getActivity());
		header.setTextColor(Color.parseColor("#41413f"));
		header.setTextSize(15 * rootActivity.getZoomScale());
		header.setTypeface(null,Typeface.BOLD);
		header.setText(headerStr);
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll.topMargin = (int)(25.0f*scale);
		ll.leftMargin = (int)(22.0f*scale);
		header.setLayoutParams(ll);
		rootView.addView(header);
		// 各セルを作成
		 final RelativeLayout table = new RelativeLayout(getActivity());
		// In mypage mode the loop still runs 17 times but skips nine indices.
		int arrayLength = 17;

		if(rootActivity.isSimpleMode){
			arrayLength = 10;
		}

		 // count, not i, becomes the row's id and tag, and it only advances for rows actually
		 // added, so ids stay consecutive when mypage mode skips indices. Example in mypage mode:
		 // i = 5 gets id 6, then i = 13 gets id 7 and i = 14 gets id 8.
		 int count = 1;
		for (int i = 0; i < arrayLength; i++) {
			FaqCell cell = new FaqCell(getActivity());
			cell.setId(count);
			cell.setTag(count);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			//view間のレイアウトを指定
			if(i>0){
				// Anchors each row below the previously added row. Testing i > 0 is enough here
				// because index 0 is never skipped in any mode.
				layout.addRule(RelativeLayout.BELOW,count-1);
			}
			cell.setLayoutParams(layout);

			RootActivityImpl root = rootActivity;

			//セルの表示内容
			String contents = "";
			//リンクセルかどうか
			boolean isLinkCell = false;
			//タップ不可セルかどうか
			boolean isNotTapCell = false;
			// Simple mode builds five title/text pairs from its own string set, and each text row
			// is marked isNotTapCell so it starts hidden. For case 7, contents stays empty when
			// resources is null.
			if(rootActivity.isSimpleMode){
				switch (i) {
					case 0:
						if(resources!=null){
							contents = resources.getString(R.string.howto_add_member_title);
						}else{
							contents = "クーポン";
						}
						break;

					case 1:
						isNotTapCell = true;
						if(resources!=null){
							contents = resources.getString(R.string.howto_add_member_text);
						}else{
							contents = "お店で使えるお得なクーポンが配信されます。";
						}
						break;

					case 2:
						if(resources!=null){
							contents = resources.getString(R.string.howto_news_title);
						}else{
							contents = "ニュース";
						}
						break;

					case 3:
						isNotTapCell = true;
						if(resources!=null){
							contents = resources.getString(R.string.howto_news_text_zuttoride);
						}else{
							contents = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
						}
						break;


					case 4:
						if(resources!=null){
							contents = resources.getString(R.string.howto_request_load_service_title_zuttoride);
						}else{
							contents = "メニュー";
						}
						break;

					case 5:
						isNotTapCell = true;
						if(resources!=null){
							contents = resources.getString(R.string.howto_request_load_service_text_zuttoride);
						}else{
							contents = "お店の商品やサービスなどを確認出来ます。";
						}
						break;

					case 6:
						if(resources!=null){
							contents = resources.getString(R.string.howto_stamp_title);
						}else{
							contents = "";
						}
						break;

					case 7:
						isNotTapCell = true;
						if(resources!=null){
							contents = resources.getString(R.string.howto_stamp_text_zuttoride);
						}
						break;

					case 8:
						if(resources!=null){
							contents = resources.getString(R.string.howto_setting_title);
						}else{
							contents = "";
						}
						break;

					case 9:
						isNotTapCell = true;
						if(resources!=null){
							contents = resources.getString(R.string.howto_setting_text_zuttoride);
						}else{
							contents = "";
						}
						break;

				}
			} else {
				// Full mode without mypage builds all 17 rows. Indices 7 and 8 are both text rows
				// and link rows, so they start hidden and are revealed together by the title row
				// at index 6.
				if(!root.isMypageRequested){
					switch (i) {
						case 0:
							if(resources != null) {
								contents = resources.getString(R.string.howto_coupon_title);
							}else{
								contents = "クーポン";
							}
							break;
						case 1:
							isNotTapCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_coupon_text);
							}else{
								contents = "お店で使えるお得なクーポンが配信されます。";
							}
							break;

						case 2:
							if(resources != null) {
								contents = resources.getString(R.string.howto_news_title);
							}else{
								contents = "ニュース";
							}
							break;

						case 3:
							isNotTapCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_news_text);
							}else{
								contents = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
							}
							break;

						case 4:
							if(resources != null) {
								contents = resources.getString(R.string.howto_menu_title);
							}else{
								contents = "メニュー";
							}
							break;

						case 5:
							isNotTapCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_menu_text);
							}else{
								contents = "お店の商品やサービスなどを確認出来ます。";
							}
							break;

						case 6:
							if(resources != null) {
								contents = resources.getString(R.string.howto_history_title);
							}else{
								contents = "来店履歴";
							}
							break;

						case 7:
							isNotTapCell = true;
							isLinkCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_history_reserve_text);
							}else{
								contents = "次回来店予定とは";
							}
							break;

						case 8:
							isNotTapCell = true;
							isLinkCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_history_timeline_text);
							}else{
								contents = "タイムラインとは";
							}
							break;

						case 9:
							if(resources != null) {
								contents = resources.getString(R.string.howto_introduce_title);
							}else{
								contents = "お友達に紹介";
							}
							break;

						case 10:
							isNotTapCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_introduce_text);
							}else{
								contents = "お友達にご紹介してスタンプをGET!\nお友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n※スタンププレゼントは、お一人10人までとなります。";
							}
							break;

						case 11:
							if(resources != null) {
								contents = resources.getString(R.string.howto_stamp_title);
							}else{
								contents = "スタンプ";
							}
							break;

						case 12:
							isNotTapCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_stamp_text);
							}else{
								contents = "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";
							}
							break;

						case 13:
							if(resources != null) {
								contents = resources.getString(R.string.howto_setting_title);
							}else{
								contents = "設定";
							}
							break;

						case 14:
							isNotTapCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_setting_text);
							}else{
								contents = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
							}
							break;

						case 15:
							if(resources != null) {
								contents = resources.getString(R.string.howto_access_title);
							}else{
								contents = "アクセス";
							}
							break;

						case 16:
							isNotTapCell = true;
							if(resources != null) {
								contents = resources.getString(R.string.howto_access_text);
							}else{
								contents = "店舗の住所や電話番号などの店舗情報を確認出来ます。";
							}
							break;
					}
				}else{
					switch (i) {
						case 0:
							if(resources!=null){
								contents = resources.getString(R.string.howto_coupon_title);
							}else{
								contents = "クーポン";
							}
							break;
						case 1:
							isNotTapCell = true;
							if(resources!=null){
								contents = resources.getString(R.string.howto_coupon_text);
							}else{
								contents = "お店で使えるお得なクーポンが配信されます。";
							}
							break;

						case 2:
							if(resources!=null){
								contents = resources.getString(R.string.howto_news_title);
							}else{
								contents = "ニュース";
							}
							break;

						case 3:
							isNotTapCell = true;
							if(resources!=null){
								contents = resources.getString(R.string.howto_news_text);
							}else{
								contents = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
							}

							break;

						case 4:
							if(resources!=null){
								contents = resources.getString(R.string.howto_menu_title);
							}else{
								contents = "メニュー";
							}
							break;

						case 5:
							isNotTapCell = true;
							if(resources!=null){
								contents = resources.getString(R.string.howto_menu_text);
							}else{
								contents = "お店の商品やサービスなどを確認出来ます。";
							}

							break;

						// このセルは表示せず、番号も進めない
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 15:
						case 16:
							// continue jumps past the listener setup, addView and count++ below,
							// so the FaqCell made for these indices never reaches the table.
							continue;

						case 13:
							if(resources!=null){
								contents = resources.getString(R.string.howto_setting_title);
							}else{
								contents = "設定";
							}
							break;

						case 14:
							isNotTapCell = true;
							if(resources!=null){
								contents = resources.getString(R.string.howto_setting_text);
							}else{
								contents = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\nその他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
							}

							break;
					}
				}
			}

			//セルのタグ
			final int settingIndex = count;

			//リンク頁に進むボタン
			if(isLinkCell && !rootActivity.isMypageRequested){
				// Only reached for rows 8 and 9 of the full, non-mypage list (indices 7 and 8).
				// Row 8 opens the detail screen with SETTING_ID 0 and row 9 opens it with
				// SETTING_ID 1, through the navigateTo callback inherited from the base fragment.
				cell.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						if(settingIndex == 8) {
							bundle.putInt("SETTING_ID", 0);
						}else{
							bundle.putInt("SETTING_ID", 1);
						}
						callback.navigateTo(tag,"move_setting_detail",bundle);
					}
				});
			}

			// ビルドしたのセルをtableに追加
			table.addView(cell.createRow(isNotTapCell, contents, isLinkCell));

			// タップ不可のセルは非表示、リンク以外のセルは開閉
			if(isNotTapCell){
				// Hidden rows include the link rows, since both link indices also set
				// isNotTapCell. They keep the navigation listener set above and can be tapped once
				// their title row shows them.
				cell.setVisibility(View.GONE);
			}else if(!isLinkCell){
				// Title rows toggle the row tagged settingIndex+1, which is the text row added
				// right after them.
				cell.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						FaqCell cell = (FaqCell)v;
						FaqCell answer = (FaqCell)table.findViewWithTag(settingIndex+1);
						if(answer == null){return;}
						if(answer.getVisibility() == View.GONE){
							cell.updateArrow(false);
							answer.setVisibility(View.VISIBLE);
						}else{
							cell.updateArrow(true);
							answer.setVisibility(View.GONE);
						}
						//来店履歴のときタイムラインも開閉
						if(settingIndex == 7 && !rootActivity.isMypageRequested && !rootActivity.isSimpleMode){
							FaqCell timeline = (FaqCell)table.findViewWithTag(settingIndex+2);
							if(timeline.getVisibility() == View.GONE){
								timeline.setVisibility(View.VISIBLE);
							}else{
								timeline.setVisibility(View.GONE);
							}
						}
					}
				});
			}

			// Reached only for rows that were added; skipped indices left the loop body earlier
			// through continue.
			count++;
		}

		// tableにサイズ設定とaddする
		FrameLayout.LayoutParams aa = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Same layout as the FAQ table: the top is offset by the header image height, and the
		// bottom margin is 150 × density × zoom.
		aa.topMargin = headerHeight;
		aa.bottomMargin = (int)(150 * scale);
		table.setLayoutParams(aa);
		table.setBackgroundColor(Color.BLACK);
		frame.addView(table);
	}
	
	/**
	 * An inner (non-static) class, so it reads the fragment's rootActivity and settingId directly.
	 * Each instance is one row, filled by one buildCell call that adds children to the cell
	 * itself.
	 */
	private class FaqCell extends FrameLayout{
		
		/**
		 * Created in buildCell, and updateArrow relies on buildCell having run first. It is
		 * attached to the cell only for question rows and link rows (id 21).
		 */
		ImageView arrowIcon;
	
		public FaqCell(Context context) {
			super(context);
		}
		
		/**
		 * Loads a fresh arrow image from disk on each call: the up image when isLower is true and
		 * the down image otherwise, zoom-scaled like the other images. The tap handlers pass false
		 * when opening a row and true when closing it.
		 */
		private void updateArrow(boolean isLower){
			// 矢印の変更
			Bitmap bitmap;
			String arrowPath;
			File arrowSrc;
			
			if(isLower){
				arrowPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_faq_icon_up.png";
			}else{
				arrowPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_faq_icon_down.png";
			}
			arrowSrc = new File(arrowPath);
			bitmap = BitmapLoader.loadBitmap(arrowSrc.getAbsolutePath());
			if(rootActivity.getZoomScale() != 1){
				bitmap = CommonMethod.scaleBitmap(bitmap,(bitmap.getWidth()*rootActivity.getZoomScale()),(bitmap.getHeight()*rootActivity.getZoomScale()));
			}
			arrowIcon.setImageBitmap(bitmap);
			arrowIcon.invalidate();
		}
		
		/**
		 * id selects the row style rather than a position. The FAQ passes its loop index, so odd
		 * means answer, while createRow passes 21 for links, 1 for text rows and 0 for title rows.
		 * Id 21 gets the history cell background and a right-hand howto arrow. Other even ids get
		 * the question background and the up arrow on the right. Odd ids get a white background
		 * and a different text colour, with no arrow attached.
		 */
		private FrameLayout buildCell(int id, String cont){
			float scale = rootActivity.getDensity() * rootActivity.getZoomScale();
			Bitmap bitmap;
			String arrowPath;
			File arrowSrc;
			// よくある質問のとき回答あるセルを作成
			if(settingId == 0 && id%2 != 0){
				// アイコン
				arrowPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_faq_icon_a.png";
				// In the FAQ, an answer row also shows an icon at the left, 35 × scale pixels in
				// and 20 × scale pixels down.
				arrowSrc = new File(arrowPath);
				bitmap = BitmapLoader.loadBitmap(arrowSrc.getAbsolutePath());
				if(rootActivity.getZoomScale() != 1){
					bitmap = CommonMethod.scaleBitmap(bitmap,(bitmap.getWidth()*rootActivity.getZoomScale()),(bitmap.getHeight()*rootActivity.getZoomScale()));
				}
				ImageView icon = new ImageView(getActivity());
				icon.setScaleType(ScaleType.CENTER);
				icon.setImageBitmap(bitmap);
				// Sized from the scaled bitmap, so with the CENTER scale type the image fills its
				// box without further scaling.
				FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(bitmap.getWidth(),bitmap.getHeight());
				lp0.topMargin = (int) (20 * scale);
				lp0.leftMargin = (int)(35 * scale);
				icon.setLayoutParams(lp0);
				this.addView(icon);
			}
			
			 //  ラベル（マージンと文字数を変更）
			TextView label = new TextView(getActivity());
			// Text size and the label's margins grow with zoom, while the label width is a
			// fraction of rootActivity.getScale().
			label.setTextSize(14 * rootActivity.getZoomScale());
			label.setTypeface(null, Typeface.BOLD);
			label.setLineSpacing(1.2f, 1.2f);
			label.setTextColor(Color.parseColor("#5b5b5a"));
			label.setText(cont);
			FrameLayout.LayoutParams lp = null;
			//よくある質問検索タイプ
			if(settingId == 0 && id%2 != 0){
				// FAQ answers get 73% width and a 90 × scale left margin, which clears the answer
				// icon that starts at 35 × scale.
				lp = new FrameLayout.LayoutParams((int)(rootActivity.getScale() * 0.73), LayoutParams.WRAP_CONTENT);
				lp.leftMargin = (int) (90 * scale);
			}
			//使い方のとき
			else if(settingId == 1 && id%2 != 0){
				// How-to text rows (settingId 1, odd id) end with an 85%-wide label and a 50 ×
				// scale left margin. Since run() sends any non-zero settingId to the how-to
				// builder, other non-zero ids fall to the default branch below.
				lp = new FrameLayout.LayoutParams((int)(rootActivity.getScale() * 0.73), LayoutParams.WRAP_CONTENT);
				lp = new FrameLayout.LayoutParams((int)(rootActivity.getScale() * 0.85), LayoutParams.WRAP_CONTENT);
				lp.leftMargin = (int) (50 * scale);
			}
			//共通検索タイプ
			else{
				// Questions, how-to titles and links get 83% width and a 30 × scale left margin;
				// with getScale() at 1000, that is an 830-pixel label.
				lp = new FrameLayout.LayoutParams((int)(rootActivity.getScale() * 0.83), LayoutParams.WRAP_CONTENT);
				lp.leftMargin = (int) (30 * scale);
			}
			// Rows are WRAP_CONTENT, so these 20 × scale margins above and below the label set the
			// row height.
			lp.topMargin = (int) (20 * scale);
			lp.bottomMargin = (int) (20 * scale);
			lp.gravity = Gravity.CENTER_VERTICAL;
			this.addView(label, lp);

			// 矢印
			arrowPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_faq_icon_up.png";
			arrowSrc = new File(arrowPath);
			bitmap = BitmapLoader.loadBitmap(arrowSrc.getAbsolutePath());
			if(rootActivity.getZoomScale() != 1){
				bitmap = CommonMethod.scaleBitmap(bitmap,(bitmap.getWidth()*rootActivity.getZoomScale()),(bitmap.getHeight()*rootActivity.getZoomScale()));
			}
			arrowIcon = new ImageView(getActivity());
			arrowIcon.setScaleType(ScaleType.CENTER);
			arrowIcon.setImageBitmap(bitmap);
			// リンクセル
			if(id == 21){
				// 背景を変更
				arrowPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_table_history_cell.png";
				// Only the arrow is zoom-scaled; the background bitmap is set as it was loaded, as
				// a BitmapDrawable.
				arrowSrc = new File(arrowPath);
				bitmap = BitmapLoader.loadBitmap(arrowSrc.getAbsolutePath());
				this.setBackground(new BitmapDrawable(this.getResources(),bitmap));
				// アイコンを変更
				arrowPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_howto_arrow.png";
				arrowSrc = new File(arrowPath);
				bitmap = BitmapLoader.loadBitmap(arrowSrc.getAbsolutePath());
				if(rootActivity.getZoomScale() != 1){
					bitmap = CommonMethod.scaleBitmap(bitmap,(bitmap.getWidth()*rootActivity.getZoomScale()),(bitmap.getHeight()*rootActivity.getZoomScale()));
				}
				// Replaces the up arrow loaded above. Link rows get no toggle listener, so
				// updateArrow is never called on them.
				arrowIcon.setImageBitmap(bitmap);
				FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				arrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				arrowParams.rightMargin = (int)(25 * scale);
				this.addView(arrowIcon,arrowParams);
				
			}
			// 質問セル（偶数id）
			else if(id%2 == 0){
				// 質問セルの背景
				arrowPath = AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "setting/setting_table_question_cell.png";
				// Any even id other than 21: FAQ questions (even loop indices) and how-to title
				// rows (id 0).
				arrowSrc = new File(arrowPath);
				bitmap = BitmapLoader.loadBitmap(arrowSrc.getAbsolutePath());
				this.setBackground(new BitmapDrawable(getResources(),bitmap));
				
				FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				arrowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				arrowParams.rightMargin = (int)(25 * scale);
				this.addView(arrowIcon,arrowParams);
			}
			// 回答セル（奇数id）
			else{
				// Odd ids other than 21: FAQ answers and how-to text rows (id 1). The arrowIcon
				// built above is not added to these cells.
				this.setBackgroundColor(Color.WHITE);
				label.setTextColor(Color.parseColor("#c86b67"));
			}
			// Returns the cell itself, so callers add this same instance to the table.
			return this;
		}

		//セルを作成
		// hide = タップ不可  isDetail = リンクボタン
		private FrameLayout createRow(boolean hide, String cont, boolean isDetail){
			// Maps the how-to row flags to buildCell style ids. isDetail wins over hide, so the
			// link rows, which set both, get the link style (21) rather than the text style (1);
			// plain title rows get 0.
			FrameLayout cell;
			// rowタイプ
			if(isDetail){
				cell = buildCell(21, cont);
			}else if(hide){
				cell = buildCell(1, cont);
			}else{
				cell = buildCell(0, cont);
			}
			return cell;
		}
	}

}
