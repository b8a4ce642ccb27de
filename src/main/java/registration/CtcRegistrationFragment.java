/*
 * Builds a registration screen with two panels: one listing the shops whose IDs are saved as
 * favorites, and one showing an agreement web page with an agree button. onCreateView inflates the
 * layout once and starts a thread on this Runnable. That thread only posts showFavoriteView to the
 * main thread. The agreement panel is built when the next button is tapped, and it then slides in
 * over the favorites panel. onResume reloads the favorite IDs from app settings and rebuilds the
 * table rows, while favoriteListener keeps favoriteIds in step with add and remove events.
 * Navigation out goes through the activity's navigateTo and the base fragment's notify.
 */
package registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.ShopItem2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;
import app.settings.AppCommonData;
import navigation.FavoriteView;

public class CtcRegistrationFragment extends AbstractCommonFragment implements Runnable{

	/**
	 * Inflated once in onCreateView and kept afterwards, so the same view tree is returned each
	 * time the view is re-created.
	 */
	RelativeLayout rootLayout;
	private RelativeLayout favoriteView;
	private RelativeLayout agreeView;
	private LinearLayout favoriteContainer;
	private LinearLayout agreeContainer;
	/**
	 * Display metrics used by every dp-to-pixel conversion below.
	 */
	private DisplayMetrics mDm;
	RootActivityImpl activity;
	private TableLayout favoriteTable;
	boolean pendingFlag = false;
	
	private final int unsetValue = -1;
	private final int unsetCode = -1;
	
	boolean featureOne = false;
	boolean featureTwo = false;
	boolean featureThree = false;
	boolean featureFour = false;
	boolean solvaRenRegistered = false;
	
	/**
	 * Shop IDs parsed from the saved favorites string and stored as Integer values. loadFavorites
	 * fills the list and favoriteListener changes it. Each shop's getShopId() value is matched
	 * against it to decide which table rows appear.
	 */
	private ArrayList favoriteIds = new ArrayList();
	
	Animation slideAnimation = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		tag = "RegistrationFragment";
		activity = (RootActivityImpl)this.getActivity();
		mDm = getActivity().getResources().getDisplayMetrics();
		
		this.featureOne = RootActivityImpl.appConfig.isFeatureOne();
		this.featureTwo = RootActivityImpl.appConfig.isFeatureTwo();
		this.featureThree = RootActivityImpl.appConfig.isFeatureThree();
		this.featureFour = RootActivityImpl.appConfig.isFeatureFour();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no parent container nothing is created, and the loading thread is not started
		// either.
		if(container == null)return null;
		
		//すでにあるものを返す
		if(rootLayout != null){
			//すでにあるviewはparentが設定されているので、detachする
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			// A kept view still holds its old parent, and adding a view that has a parent throws
			// IllegalStateException, so it is detached first.
			if(parent != null){
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		
		// The layout and the loading thread are created when there is no layout yet.
		if(rootLayout == null ) {
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_registration, null);
			rootLayout.setBackgroundColor(Color.rgb(248,241,230));
			
			favoriteView = rootLayout.findViewById(R.id.ctcFavoriteView);
			agreeView = rootLayout.findViewById(R.id.ctcAgreeView);
			favoriteContainer = rootLayout.findViewById(R.id.ctcFavoriteLayout);
			agreeContainer = rootLayout.findViewById(R.id.ctcAgreeLayout);
			
			// The thread only posts work to the main looper (see run), so the favorites panel is
			// built after onCreateView has returned.
			Thread th = new Thread(this);
			th.start();
		}
		
		
		return rootLayout;
	}
	
	//現時点で登録されているお気に入りIDさせ取得
	private void loadFavorites() {
		
		// The previous IDs are cleared so a reload never duplicates them; a list that is already
		// empty is kept as it is.
		if(this.favoriteIds != null) {
			if(this.favoriteIds.size() > 0) {
				this.favoriteIds.clear();
				this.favoriteIds = new ArrayList();
			}
		}

		// The favorites are stored per app ID as comma-separated shop IDs. For example, "12,7,30"
		// yields [12, 7, 30]. A null or empty string leaves the list empty. Each part goes through
		// Integer.parseInt, so a non-numeric or space-padded part throws NumberFormatException.
		String favorites = AppSettings.getInstance(activity.getApplicationContext())
							.getFavoriteString(this.activity.appId);
		if(favorites == null) return;
		if(favorites.equals("")) return;
		
		List<String>  favoriteIds = new ArrayList( Arrays.asList(favorites.split(",")) );
		
		if(!favorites.equals("")) {
			for(int i = 0; i < favoriteIds.size(); i++) {
				this.favoriteIds.add(Integer.parseInt(favoriteIds.get(i)));
			}
		}
	}

	
	/**
	 * Runs on the main thread, from the Runnable posted in run.
	 */
	private void showFavoriteView() {
		
		buildFavoriteView();
	}
	
	/**
	 * Appends to favoriteContainer, in order: the title with a badge, the explanation text, the
	 * add button, the favorites table and the next button. Each call appends a new set of views,
	 * so it runs once per inflated layout.
	 */
	private void buildFavoriteView() {

		LinearLayout.LayoutParams linearParam = null;

		LinearLayout titleContainer = new LinearLayout(getActivity());
		titleContainer.setOrientation(LinearLayout.HORIZONTAL);
		//タイトル
		String titleStr = getActivity().getResources().getString(R.string.ctc_favorite_regist_title);
		TextView titleText = new TextView(getActivity());
		titleText.setTextColor(Color.rgb(146, 115, 74));
		// Text size scales with the activity zoom and is truncated to whole units. For example, a
		// zoom of 1.5 gives (int)19.5 = 19 for the title.
		int titleText_size = (int)(activity.getZoomScale() * 13.0f);
		titleText.setTextSize(titleText_size);
 		titleText.setTypeface(null, Typeface.BOLD);
 		titleText.setText(titleStr);

 		titleText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
 		linearParam = (LinearLayout.LayoutParams) titleText.getLayoutParams();
 		linearParam.gravity = Gravity.CENTER_VERTICAL;
 		titleText.setLayoutParams(linearParam);

 		titleContainer.addView(titleText);
 		
 		//任意のバッチ
 		Bitmap optionBadgeBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/install_badge_option.png").getAbsolutePath());
 		ImageView optionBadgeImage = new ImageView(getActivity());
 		optionBadgeImage.setImageBitmap(optionBadgeBmp);
 		
 		// applyDimension with DIP converts 5 dp to pixels by screen density; at density 2.0 this
 		// gives a 10 px left margin.
 		float badge_left_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 05, mDm);
 		LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 		linearLayoutParam.gravity = Gravity.CENTER_VERTICAL;
 		linearLayoutParam.leftMargin = (int)badge_left_margin;
 		optionBadgeImage.setLayoutParams(linearLayoutParam);
 		titleContainer.addView(optionBadgeImage);
 		float title_top_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mDm);
 		LinearLayout.LayoutParams linearContainerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 		linearContainerParam.gravity = Gravity.CENTER_HORIZONTAL;
 		linearContainerParam.topMargin = (int)(title_top_margin);
 		titleContainer.setLayoutParams(linearContainerParam);
 		
 		favoriteContainer.addView(titleContainer);
 		
 		//説明文
 		float line_space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, mDm);
 		float spacing_add = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, mDm);

 		String str = getResources().getString(R.string.ctc_favorite_regist_explain);
 		
 		TextView messageText = new TextView(getContext());
 		messageText.setTypeface(null, Typeface.BOLD);
 		messageText.setLetterSpacing(line_space);
 		messageText.setLineSpacing(0f, spacing_add);//行間
 		messageText.setTextColor(Color.rgb(95, 95, 95));
 		int text_size = (int)(activity.getZoomScale() * 11.0f);
 		messageText.setTextSize(text_size);
 		messageText.setText(str);


 		float text_top_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, mDm);
 		float text_hori_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mDm);
 		LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 		textLayoutParam.topMargin = (int)text_top_margin;
 		textLayoutParam.leftMargin = (int)text_hori_margin;
 		textLayoutParam.rightMargin = (int)text_hori_margin;
 		messageText.setLayoutParams(textLayoutParam);
 		favoriteContainer.addView(messageText);
 		
 		Bitmap AddButtonBmp; 
         AddButtonBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/install_list_add.png").getAbsolutePath());
         // A bitmap is rescaled only when the zoom differs from 1.0. The button's size is then
         // taken from the scaled bitmap, so the button and its image match. For example, a 200x60
         // image at zoom 1.5 becomes 300x90.
         if(activity.getZoomScale() != 1.0f){
        	 AddButtonBmp = CommonMethod.scaleBitmap(AddButtonBmp, AddButtonBmp.getWidth()*activity.getZoomScale(), AddButtonBmp.getHeight()*activity.getZoomScale());
         }
            //ボタンを作成　　
         Drawable AddDrawable = new BitmapDrawable(getResources(),AddButtonBmp);
         Button addButton = new Button(getActivity());
         addButton.setBackground(AddDrawable);
         addButton.setOnClickListener(new OnClickListener() {
  	        @Override
  	        public void onClick(View v) {

         		Bundle bandle = new Bundle();
         		bandle.putBoolean("memberToShop", true);
         		// The activity routes the request by this fragment's tag and the action name, with
         		// memberToShop set to true in the Bundle.
         		activity.navigateTo(tag, "move_category", bandle);
  	        }
  	    });

         float button_top_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDm);
         linearLayoutParam = new LinearLayout.LayoutParams(AddButtonBmp.getWidth(),AddButtonBmp.getHeight());
         linearLayoutParam.topMargin = (int)button_top_margin;
         addButton.setLayoutParams(linearLayoutParam);
         
         favoriteContainer.addView(addButton);
         
         //お気に入り一覧
         ArrayList categoryList = 	RootActivityImpl.categoryData.getShopList();
         
         //TableLayoutのインスタンス化
         favoriteTable = new TableLayout(this.getActivity());     
         
         // Each row is 45 dp tall, which is 135 px at density 3.0.
         float row_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mDm);
         TableLayout.LayoutParams params;
         params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,(int)row_height);

         // Rows follow the order of the shop list, not the order of favoriteIds. The index i is
         // passed so that buildRow can look the shop up again by position.
         for (int i = 0; i < categoryList.size(); i++) {
             // お気に入り登録されている店舗だけ取り出す
             if(this.favoriteIds != null  && this.favoriteIds.contains(((ShopItem2)categoryList.get(i)).getShopId())){

                 FavoriteRow tr = new FavoriteRow(this.getActivity());
                 this.favoriteTable.addView(tr.buildRow(i),params);
             }
         }
         
         LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
         tableParams.gravity = Gravity.TOP;
         favoriteTable.setLayoutParams(tableParams);
         
         favoriteContainer.addView(favoriteTable);
         
 		 Bitmap NextButtonBmp; 
         NextButtonBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/install_btn_next.png").getAbsolutePath());
         if(activity.getZoomScale() != 1.0f){
        	 NextButtonBmp = CommonMethod.scaleBitmap(NextButtonBmp, NextButtonBmp.getWidth()*activity.getZoomScale(), NextButtonBmp.getHeight()*activity.getZoomScale());
         }
         
            //ボタンを作成　
         Drawable NextDrawable = new BitmapDrawable(getResources(),NextButtonBmp);
         Button nextButton = new Button(getActivity());
         nextButton.setBackground(NextDrawable);
         nextButton.setTag("Use");
         nextButton.setOnClickListener(new OnClickListener() {
  	        @Override
  	        public void onClick(View v) {

  	        	// The button is disabled at once so a repeated tap cannot build the agreement
  	        	// panel twice. Nothing in this class enables it again.
  	        	v.setClickable(false);
  	        	// The agreement panel stays invisible while it is filled and while the slide runs.
  	        	// The panels swap visibility only when the animation ends.
  	        	agreeView.setVisibility(View.INVISIBLE);
  	        	buildAgreeView();
  	        	slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
  	        	slideAnimation.setAnimationListener(new Animation.AnimationListener() {
  	    			@Override
  	    			public void onAnimationStart(Animation animation) {
  	    			}
  	    			@Override
  	    			public void onAnimationEnd(Animation animation) {
  	    				favoriteView.setVisibility(View.INVISIBLE);
  	    				agreeView.setVisibility(View.VISIBLE);
  	    				
  	    			}
  	    			@Override
  	    			public void onAnimationRepeat(Animation animation) {
  	    			}
  	    		});
  	        	agreeView.startAnimation(slideAnimation);
  	        	
  	        }
  	    });

         float button_marginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mDm);
         linearLayoutParam = new LinearLayout.LayoutParams(NextButtonBmp.getWidth(),NextButtonBmp.getHeight());
         linearLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
         linearLayoutParam.topMargin = (int)button_marginTop;
         nextButton.setLayoutParams(linearLayoutParam);
         
         favoriteContainer.addView(nextButton); 	        
 		
 		
	}
	
	
	/**
	 * Appends the agreement title, a white box image with a WebView laid over it, and the agree
	 * button to agreeContainer. The box bitmap's size sets the WebView's size.
	 */
	private void buildAgreeView() {
		
		agreeContainer.setBackgroundColor(Color.rgb(248,241,230));
 		String titleStr = getActivity().getResources().getString(R.string.ctc_agree_title);
 		TextView titleText = new TextView(getActivity());
 		titleText.setTextColor(Color.rgb(146, 115, 74));
 		int titleText_size = (int)(activity.getZoomScale() * 13.0f);
 		titleText.setTextSize(titleText_size);
 		titleText.setTypeface(null, Typeface.BOLD);
 		titleText.setText(titleStr);

 		float marginT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mDm);
 	  	LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 	  	linearLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
 	  	linearLayoutParam.topMargin = (int)marginT;
 	  	titleText.setLayoutParams(linearLayoutParam);
 	  	
 	  	agreeContainer.addView(titleText);
 	  	
 	  	FrameLayout containerLayout = new FrameLayout(getActivity());
 		Bitmap boxBmp; 
 		boxBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/install_box_white.png").getAbsolutePath());
 		if(activity.getZoomScale() != 1.0f){ boxBmp = CommonMethod.scaleBitmap(boxBmp, boxBmp.getWidth()*activity.getZoomScale(), boxBmp.getHeight()*activity.getZoomScale()); }
 		ImageView boxImageView = new ImageView(getActivity());
 		boxImageView.setImageBitmap(boxBmp);
 		boxImageView.setLayoutParams(new FrameLayout.LayoutParams(boxBmp.getWidth(), boxBmp.getHeight()));
 		containerLayout.addView(boxImageView);
 		
 		WebView webView = new WebView(getActivity());
 		
 		webView.setWebChromeClient(new WebChromeClient());
 		webView.setWebViewClient(webViewClient);

 		// The page loads through webViewClient, which keeps only http and https navigation inside
 		// the WebView.
 		webView.loadUrl("https://policy.service.example/agreement/");

         webView.setOnTouchListener(new View.OnTouchListener() {

             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 // ScrollView　対策にwebViewのonTouchイベントで親ViewのtouchEventインターセプトを無効化する
                 v.getParent().requestDisallowInterceptTouchEvent(true);
                 // Returning false still lets the WebView handle the event, so it scrolls its own
                 // content while the parent is kept from taking the gesture.
                 return false;
             }
         });

 		// Both values are in pixels and do not change with density: edge_width is 15 and
 		// edge_height is 5. For example, a 600x400 box gives a WebView of 585 by 355 (400 - 45),
 		// with a 10 px top margin and 5 px side margins.
 		float edge_width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 15, mDm);
 		float edge_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 05, mDm);
 		FrameLayout.LayoutParams webviewLayoutParam = new FrameLayout.LayoutParams(boxBmp.getWidth() - (int)edge_width, boxBmp.getHeight() - (int)(edge_width*3));
        webviewLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
 		webviewLayoutParam.topMargin = (int)(edge_height*2);
 		webviewLayoutParam.leftMargin = (int)edge_height;
 		webviewLayoutParam.rightMargin = (int)edge_height;
 		webView.setLayoutParams(webviewLayoutParam);
 		
 		float container_marginT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mDm);
 		float container_marginB = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mDm);
 		linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 		linearLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
 		linearLayoutParam.topMargin = (int)container_marginT;
 		containerLayout.setLayoutParams(linearLayoutParam);
 		
 		containerLayout.addView(webView);
 		agreeContainer.addView(containerLayout);
 		Bitmap AgreeButtonBmp; 
         AgreeButtonBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coopdeli/install_btn_policy.png").getAbsolutePath());
         if(activity.getZoomScale() != 1.0f){
        	 AgreeButtonBmp = CommonMethod.scaleBitmap(AgreeButtonBmp, AgreeButtonBmp.getWidth()*activity.getZoomScale(), AgreeButtonBmp.getHeight()*activity.getZoomScale());
         }
            //ボタンを作成　
         Drawable AgreeDrawable = new BitmapDrawable(getResources(),AgreeButtonBmp);
         Button agreeButton = new Button(getActivity());
         agreeButton.setBackground(AgreeDrawable);
         agreeButton.setOnClickListener(new OnClickListener() {
  	        @Override
  	        public void onClick(View v) {

  	        	// Disabling the button before notifying means the member_regist event goes out
  	        	// once for this panel, with ATTR_REGIST set to false.
  	        	v.setClickable(false);

  		        Bundle b = new Bundle();

  		        b.putBoolean("ATTR_REGIST", false);

  		        CtcRegistrationFragment.this.notify(tag, "member_regist", b);  	        	
  	        }
  	    });

         float agreeButton_top_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mDm);
         linearLayoutParam = new LinearLayout.LayoutParams(AgreeButtonBmp.getWidth(),AgreeButtonBmp.getHeight());
         linearLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
         linearLayoutParam.topMargin = (int)agreeButton_top_margin;
         // The same variable is reused for the 22 dp bottom margin after the 15 dp top margin has
         // been stored.
         agreeButton_top_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, mDm);
         linearLayoutParam.bottomMargin = (int)agreeButton_top_margin;
         agreeButton.setLayoutParams(linearLayoutParam);
         agreeContainer.addView(agreeButton);
	}
	
	private WebViewClient webViewClient = new WebViewClient(){
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			//processing
		}
		@Override
		public void onPageFinished(WebView view, String url){
			
	        // Below API 19, the WebView is raised above its sibling in the FrameLayout, the box
	        // image, each time a page finishes.
	        if ( Integer.valueOf( Build.VERSION.SDK_INT ) < 19 ) {
	            view.bringToFront();
	        }
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// http/https以外のスキームは読み込まない
			if (!url.startsWith("http:") && !url.startsWith("https:")) {
				return true;
			}
			return false;
		}
		
		@Override
		public void onReceivedSslError (final WebView view,
				final SslErrorHandler handler, SslError error) {

			// The handler is cancelled before the dialog appears, so the page is not loaded after
			// a certificate error. The dialog's only button goes back via page_back.
			handler.cancel();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ofuro_search_security_title);
			builder.setMessage(R.string.ofuro_search_security_warning);
			builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.navigateTo(tag, "page_back", null);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
		}		
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			
			// Any load error is reported as a long toast with a fixed message; the error code and
			// the URL are not shown.
			String message = "通信エラー";
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}				
};
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
	     super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The preference file name is the prefix key and the container app ID joined by "_". A
		// missing flag reads as true.
		String appId = AppCommonData.getInstance().getPrefKey()
				+ "_" + AppCommonData.getInstance().getContainerAppId();
		SharedPreferences sp = this.getActivity().getSharedPreferences(appId, Context.MODE_PRIVATE);
		this.solvaRenRegistered = sp.getBoolean("SolvaRenRegist", true);

		//状態を初期化
		if( activity != null ){
			// Resets the activity's pending navigation state and its call counter each time this
			// screen returns to the front.
			activity.hasPendingNav = false;
			activity.clearPendingFlag();		
			activity.callCount = 0;
			
			//フッターアイコンを戻す
			if( activity.homeFragment != null ){

				// The two flag states select different footer state numbers for the left and right
				// icons and listeners: 0 and 2 when the flag is set, 3 and 4 when it is not. What
				// each number means is decided in homeFragment.
				if(this.solvaRenRegistered) {
					activity.homeFragment.setLeftIconState(0);
					activity.homeFragment.setLeftClickListener(0);
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);

				} else {
					activity.homeFragment.setLeftIconState( 3 );
					activity.homeFragment.setLeftClickListener( 3 );
					activity.homeFragment.setRightIconState( 4 );
					activity.homeFragment.setRightClickListener( 4 );
				}
					
			}
			
			if(activity.contentFragment != null)
				activity.setContentFragmentVisible(false);
		}
		
		// お気に入り登録済みの店舗ID取得
		this.loadFavorites();
		
		// While the favorites panel is not yet built, favoriteTable is null and this returns at
		// once; buildFavoriteView then adds rows from the same favoriteIds.
		this.refreshFavoriteTable();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/* メイン処理 */
	@Override
	public void run() {

		// Runs on the thread started in onCreateView but only posts to the main looper, so all
		// view building happens in the posted Runnable. The empty catch discards any exception
		// thrown while posting.
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					showFavoriteView();

					// ローディング表示解除
					activity.setLoadingDialog(false);//OFF

					if (activity != null) {
						if (activity.homeFragment != null) {
							activity.setContentFragmentVisible(true);
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}
	

        /**
         * A table row that holds one shop name above a 1 dp divider line, inside a white frame. It
         * uses the enclosing fragment's activity and display metrics, so it must be created while
         * the fragment is attached.
         */
        public class FavoriteRow extends TableRow {
        	
        	public FavoriteRow(Context context) {
				super(context);
			}

			/**
			 * position indexes the shared shop list, which must still hold the entry the caller
			 * matched by ID. The row adds one frame to itself and returns itself for the caller to
			 * add to the table.
			 */
			public TableRow buildRow (int position) {

                // ------------------
                // frame1
                // ------------------
            	// フレームを生成
                FrameLayout frame1 = new FrameLayout(getActivity());

                // 背景色を指定
                frame1.setBackgroundColor(Color.WHITE);


            	// オブジェクトを生成
            	TextView textView1 = new TextView(getActivity());
                textView1.setTextColor(Color.rgb(32, 32, 32));
                textView1.setEllipsize(TextUtils.TruncateAt.END);
                textView1.setSingleLine();
                // At zoom 1.0 the size is 14; at zoom 1.25 it is (int)17.5 = 17.
                int text_size = (int)(activity.getZoomScale() * 14.0f);
                textView1.setTextSize(text_size);
                
                ArrayList categoryList = 	RootActivityImpl.categoryData.getShopList() ;
                String str = ((ShopItem2)categoryList.get(position)).getName();
                textView1.setText(str);
                
                textView1.setGravity(Gravity.CENTER_VERTICAL);
                
                float textView_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, mDm);
                FrameLayout.LayoutParams linearLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParam.gravity = Gravity.CENTER_VERTICAL;
                linearLayoutParam.leftMargin = (int)textView_margin;
                textView1.setLayoutParams(linearLayoutParam);
                frame1.addView(textView1);
            	
            	// 区切り線
                ImageView lineView1 = new ImageView(getActivity());

                float framelayout_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mDm);
                lineView1.setBackgroundColor(Color.rgb(200, 199, 204));
                FrameLayout.LayoutParams frameLayoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)framelayout_height);
                frameLayoutParams1.gravity = Gravity.BOTTOM | Gravity.LEFT;
                lineView1.setLayoutParams(frameLayoutParams1);

                frame1.addView(lineView1);
            	
                
              //テーブルの高さの作成や更新
         	  TableRow.LayoutParams frame1Params = null;
               float frame_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mDm);
               // The frame's width is activity.getScale() truncated to an int, and its height is
               // 45 dp.
               frame1Params = new TableRow.LayoutParams((int)activity.getScale(), (int)frame_height);
                frame1.setLayoutParams(frame1Params);

                // フレームをビューに追加
                this.addView(frame1);
                
                return this;
            }
        }

    
    /**
     * Returns the field itself, not a copy, and returns null when the list is empty, so callers
     * test for null rather than for size.
     */
    public ArrayList getFavoriteIds() {
    	//お気に入りが無ければnullで返す。
    	if( favoriteIds.size() != 0 ) {
    		return favoriteIds;
    	} else {
    		return null;
    	}

    }
        /**
         * Removes the views from each row, then removes the rows from the table. It then rebuilds
         * the rows from favoriteIds, using the same filter and row height as buildFavoriteView.
         */
        private void refreshFavoriteTable(){
			if (favoriteTable==null) return;
			//TableRowの子Viewをすべて削除する
			for( int i=0; i < favoriteTable.getChildCount(); i++ )
			{
				View childView = favoriteTable.getChildAt( i );
				if( childView instanceof TableRow )
				{
					ViewGroup	childViewGroup = (ViewGroup)childView;
					childViewGroup.removeAllViews();
				}
			}	
			favoriteTable.removeAllViews();

            //お気に入り一覧
            ArrayList<ShopItem2> categoryList = 	RootActivityImpl.categoryData.getShopList();

            float row_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mDm);
            TableLayout.LayoutParams params;
            params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,(int)row_height);
            
            for (int i = 0; i < categoryList.size(); i++) {
            	
                // お気に入り登録されている店舗だけ取り出す
                if(favoriteIds != null  && favoriteIds.contains(categoryList.get(i).getShopId())){
              	
                    FavoriteRow tr = new FavoriteRow(this.getActivity());
                    favoriteTable.addView(tr.buildRow(i),params);
                }
            }
        }


	 /**
	  * Keeps favoriteIds free of duplicates: a register event adds the ID only if it is absent,
	  * and an unregister event removes it only if it is present. The table is not refreshed here;
	  * the change appears at the next refreshFavoriteTable call from onResume.
	  */
	 FavoriteView.FavoriteChangeListener  favoriteListener = new FavoriteView.FavoriteChangeListener(){
	        
	        @SuppressWarnings("unchecked")
			@Override
	        public void onFavoriteChanged(Bundle b){        	
	        	boolean isRegist = b.getBoolean("FAVORITE_REGIST");
	        	// shopId is autoboxed to Integer for contains and add, so it matches the Integer
	        	// values that loadFavorites stores.
	        	int shopId = b.getInt("FAVORITE_ID");
	        	
	        	if(isRegist == true) {
	        		if(favoriteIds.size() > 0 && favoriteIds.contains(shopId) ) {
	        			//already exists...
	        		} else {
	        			favoriteIds.add(shopId);
	        		}
	        		
	        	} else {
	        		
	        		if( !favoriteIds.contains(shopId) ) {
	        			//already erased ...
	        		} else {
	        			// Removes by index, because remove(shopId) with an int would be taken as
	        			// an index; indexOf finds the element's position first.
	        			int index = favoriteIds.indexOf(shopId);
	        			favoriteIds.remove(index);
	        		}
	        	}
	        }
	    };

}
