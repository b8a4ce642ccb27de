/*
 * Shows a shop-choice screen with a title image picked by the CHOICE_ID argument, a caption image
 * and a grid of image buttons, each leading to another screen through callback.navigateTo.
 * onCreate captures the host activity and choiceId and raises the loading dialog. onCreateView
 * inflates the layout once and starts this class as a Runnable, which waits 400 ms, posts
 * initViews to the main thread and lowers the dialog. initViews fills imagePaths, which
 * GridAdapter reads for both its count and its bitmaps. Each button's tag, "1" to "7" by grid
 * position, picks which activity field the click listener forwards: with CHOICE_ID 1 an id for the
 * access branch, otherwise a URL for the web screen.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Grid of shop buttons that open either a web page or an access page.
 */
public class ChoiceFragment extends AbstractCommonFragment implements Runnable{
	/**
	 * Host activity, set once in onCreate; its non-null state is also what tells onCreate the
	 * fields are already set.
	 */
	RootActivityImpl activity;
	
    Resources resources;
    
    /**
     * Root view, built once in onCreateView and reused on later view creations; onDestroy sets it
     * to null so a still-pending post from run skips initViews.
     */
    RelativeLayout contentLayout;
    /**
     * Image paths in grid order; a path's index is the grid position and so decides the tag
     * "1".."7" its button gets in getView.
     */
    private List imagePaths = new ArrayList();
    /**
     * Read from the CHOICE_ID argument in onCreate; 1 selects the access title and
     * accessClickListener, any other value the event title and webClickListener.
     */
    int choiceId = 0;
   
    /**
     * View-holder cached as the tag of each inflated cell so a recycled cell reuses its
     * ImageButton.
     */
    class ItemHolder {
    	FrameLayout detailFrame;
    	ImageButton button;
    }
    
    class GridAdapter extends BaseAdapter{
    	private LayoutInflater inflater; 
    	
    	/**
    	 * The resource id and list arguments are ignored; the adapter reads the outer imagePaths
    	 * directly.
    	 */
    	public GridAdapter(Context context, int textViewResourceId, List objects){
    		    		
    		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
        @Override
        public int getCount() {
            // The grid shows one cell per path, so an empty list gives an empty grid.
            return imagePaths.size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
        	try{
	            String filePath = (String) imagePaths.get(position);
	            if (convertView == null) {
	            	// Pixel factor for margins: screen density times the zoom scale, e.g. density
	            	// 2.0 and zoom 1.5 give 3.0, so the 10 and 5 margins become 30 and 15 px.
	            	float anker = activity.getDensity() * activity.getZoomScale();
	                convertView = inflater.inflate(R.layout.timeline_layout, null);
	                holder = new ItemHolder();
	                              
	                holder.detailFrame = (FrameLayout)convertView.findViewById(R.id.timeline_detail_frame);
	                
	    			// The button is added into the inflated cell at runtime rather than taken from
	    			// the layout.
	    			holder.button = new ImageButton(getActivity());
	                // The listener is fixed when the button is created, so choiceId must already
	                // be set; onCreate does this before any view exists.
	                if(choiceId == 1){
	                	holder.button.setOnClickListener(accessClickListener);
	                }else{
	                	holder.button.setOnClickListener(webClickListener);
	                }
	    			
	    			// setBackground only exists from API 16 (Jelly Bean), so older devices use the
	    			// deprecated setBackgroundDrawable.
	    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	    				holder.button.setBackgroundDrawable(null);
	    			}else{
	    				holder.button.setBackground(null);
	    			}
	    			
	    			Bitmap btnIcon = BitmapLoader.loadBitmap(new File(filePath).getAbsolutePath());
	    			BitmapDrawable btnIconDrawable = new BitmapDrawable(getResources(), btnIcon);	    			
	    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	    				holder.button.setBackgroundDrawable(btnIconDrawable);
	    			}else{
	    				holder.button.setBackground(btnIconDrawable);
	    			}
	    			
	    			holder.button.setScaleType(ImageView.ScaleType.FIT_XY);
	    			
	    			// Width is 45% of the activity scale and height 76% of that width, e.g. scale
	    			// 1080 gives 486 by (int)369.36 = 369 px.
	    			int width = (int)(activity.getScale() * 0.45) ;
	    			int height = (int)(activity.getScale() * 0.45 * 0.76);
	    			
	    			FrameLayout.LayoutParams btnIconParams = new FrameLayout.LayoutParams(width, height);
	    			btnIconParams.gravity = Gravity.CENTER;
	    			btnIconParams.topMargin = (int)(10 * anker);
	    			btnIconParams.bottomMargin = (int)(10 * anker);
	    	        //偶数はleft,奇数はright
	    	        //偶数
	    			if(position%2 == 0){
	    				btnIconParams.leftMargin = (int)(5 * anker);
		    		//奇数
	    			}else{
	    				btnIconParams.rightMargin = (int)(5 * anker);
	    			}	    			
	    			holder.button.setLayoutParams(btnIconParams);
		            ((ViewGroup)convertView).addView(holder.button);	                
	                
	                convertView.setTag(holder);
	            } else {
	                // A recycled cell keeps its old button and listener; only the bitmap and side
	                // margins are refreshed.
	                holder = (ItemHolder)convertView.getTag();
	                float anker = activity.getDensity() * activity.getZoomScale();
	                BitmapDrawable btnIconDrawable = new BitmapDrawable(getResources(), BitmapLoader.loadBitmap(new File(filePath).getAbsolutePath()));
	                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	                	holder.button.setBackgroundDrawable(btnIconDrawable);
	                }else{
	                	holder.button.setBackground(btnIconDrawable);
	                }
	                ViewGroup.MarginLayoutParams btnIconParams = (ViewGroup.MarginLayoutParams) holder.button.getLayoutParams();
	                // Both side margins are written because the recycled cell may have sat in the
	                // other column, e.g. a cell moved from position 1 to 2 must lose its right
	                // margin and gain a left one.
	                btnIconParams.leftMargin = (position%2 == 0) ? (int)(5 * anker) : 0;
	                btnIconParams.rightMargin = (position%2 == 0) ? 0 : (int)(5 * anker);
	                holder.button.setLayoutParams(btnIconParams);
	            }	
	
	            // Tags are the position plus one as strings and are what the click listeners
	            // switch on; a position above 6 gets no new tag and keeps whatever the recycled
	            // button carried.
	            switch(position){
	            case 0:
	            	holder.button.setTag("1");
	            	break;
	            case 1:
	            	holder.button.setTag("2");
	            	break;
	            case 2:
	            	holder.button.setTag("3");
	            	break;
	            case 3:
	            	holder.button.setTag("4");
	            	break;
	            case 4:
	            	holder.button.setTag("5");
	            	break;
	            case 5:
	            	holder.button.setTag("6");
	            	break;  
	            case 6:
	            	holder.button.setTag("7");
	            	break;
	            }
	            
        	}catch (Exception e) {
        	}
            
            
            // Any exception while building the cell is ignored and the view as it stands is
            // returned.
            return convertView;
        }
	}

    /**
     * Runs on the main thread from the Runnable posted in run, and only while contentLayout is
     * non-null.
     */
    private void initViews() {  	    	
    	Bitmap titleBitmap;
    	File titleFile;
    	//アクセス時
    	if(choiceId == 1){
    		titleFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_access_title.png");   		
            titleBitmap = BitmapLoader.loadBitmap(titleFile.getAbsolutePath());
    	//イベント時
    	}else{
    		titleFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_event_title.png");
            titleBitmap = BitmapLoader.loadBitmap(titleFile.getAbsolutePath()); 
    	}  	  	

    	// Bitmaps are scaled only when the zoom differs from 1, e.g. a 200x50 image at zoom 1.5
    	// becomes 300x75.
    	if(activity.getZoomScale() != 1){
    		titleBitmap = CommonMethod.scaleBitmap(titleBitmap,
    				titleBitmap.getWidth() * activity.getZoomScale(), titleBitmap.getHeight() * activity.getZoomScale());
    	}
        ImageView titleImageView = (ImageView) contentLayout.findViewById(R.id.imageView1);
        titleImageView.setImageBitmap(titleBitmap);
        titleImageView.setVisibility(View.VISIBLE);
        
        Bitmap txtBitmap;
        File txtFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_store_txt.png");
        txtBitmap = BitmapLoader.loadBitmap(txtFile.getAbsolutePath());
        if(activity.getZoomScale() != 1){
        	txtBitmap = CommonMethod.scaleBitmap(txtBitmap,
        			txtBitmap.getWidth() * activity.getZoomScale(), txtBitmap.getHeight() * activity.getZoomScale());
    	}
	    ImageView itemImageView = (ImageView) contentLayout.findViewById(R.id.imageView2);
	    itemImageView.setImageBitmap(txtBitmap);
        
        GridView gridView = (GridView) contentLayout.findViewById(R.id.gridView1);
		// Clears the grid background so the layout's gray color shows through.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			gridView.setBackgroundDrawable(null);
		}else{
			gridView.setBackground(null);
		}	
		
		// Seven paths are appended in this order, giving tags "1" to "7" to grid positions 0 to 6.
		imagePaths.add(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_shop_01.png");
		imagePaths.add(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_shop_02.png");
		imagePaths.add(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_shop_03.png");
		imagePaths.add(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_shop_04.png");
		imagePaths.add(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_shop_05.png");
		imagePaths.add(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_shop_06.png");
		imagePaths.add(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/choose_shop_07.png");		
    
        //GridViewにAdapterの生成
        gridView.setAdapter(new GridAdapter(getActivity(), R.layout.grid_layout, imagePaths));
        //GridViewのレイアウト設定
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the tag this fragment passes as its own name to callback.navigateTo.
        this.tag = "GridFragment";
        // The fields are set and the loading dialog raised once per instance, on a restore as well.
        if (activity != null){
            return;
        }
        // The host must be a RootActivityImpl; the cast throws otherwise.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
                 
        // Both the flag and the dialog are cleared again in the Runnable posted by run.
        activity.isLoading2 = true;
        activity.setLoadingDialog(true); 
        
        // Needs arguments to be set before the fragment is created; getArguments() returns null
        // otherwise.
        choiceId = getArguments().getInt("CHOICE_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On a repeated view creation the existing layout is detached from its old parent first,
		// since a view can have only one parent, and no new loading thread is started.
		if(contentLayout != null){
			ViewGroup parent = (ViewGroup) contentLayout.getParent();
			if (parent != null) {
			  parent.removeView(contentLayout);
			}
			return contentLayout;
		}
        
        if(contentLayout == null){
	        // レイアウトを設定
	        contentLayout = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_choice, null);
	        contentLayout.setBackgroundColor(Color.rgb(231, 231, 231));
	   
	
	        // Building the views is deferred to run, which sleeps off the main thread and then
	        // posts initViews back to it.
	        new Thread(this).start();
        }
        return contentLayout;
    }

    @Override
    public void onDestroy(){
    	if(contentLayout != null){
    	    // Dropping the children and nulling the field lets the pending post in run see that
    	    // the view is gone.
    	    contentLayout.removeAllViews();
    	    
    	    contentLayout = null;    		
    	}

    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        
    	if(activity != null){
    		activity.clearPendingFlag();
    		// Sets the activity's callCount to 3 each time this screen becomes visible.
    		activity.callCount = 3;
	    	if(activity.homeFragment != null){
	    		// A non-negative navigation index sets that side's icon and action in slot 0
	    		// (left); a negative one falls back to left icon state 0.
	    		if(this.leftNavigation >= 0){
	    			activity.homeFragment.setSideIcon(this.leftNavigation, 0);
	    			activity.homeFragment.setSideClickAction(this.leftNavigation, 0);
	    		}else{
	    			activity.homeFragment.setLeftIconState(0);
	    			activity.homeFragment.setLeftClickListener(0);
	    		}
	    		
	    		// Same rule for the right side in slot 1, falling back to right state 2.
	    		if(this.rightNavigation >= 0){
	    			activity.homeFragment.setSideIcon(this.rightNavigation, 1);
	    			activity.homeFragment.setSideClickAction(this.rightNavigation, 1);
	    		}else{
	    			activity.homeFragment.setRightIconState(2);
	    			activity.homeFragment.setRightClickListener(2);
	    		}
	    	}
	    	
	    	if(activity.contentFragment != null){
	    		activity.contentFragment.selectAllItems();
	    		activity.setContentFragmentVisible(true);
	    	}
    	}
    }
    
	@Override
    public void run() {
		try {
			// The 400 ms delay runs on the worker thread; any exception, such as an interrupted
			// sleep, is ignored and then nothing is posted.
			Thread.sleep(400);
			
		    // View work must happen on the main thread, so the rest is posted to the main looper.
		    new Handler(Looper.getMainLooper()).post(new Runnable() {
		        public void run(){ 
		        	if(contentLayout != null){
		        		initViews();
		        	}
		        	// The loading flag and dialog are cleared even when the view was destroyed and
		        	// initViews was skipped.
		        	activity.isLoading2 = false;
					activity.setLoadingDialog(false); 
					
					if(activity != null && activity.homeFragment != null){
						activity.setNavigationVisible(true);
					}
		        }
		    });			
		} catch (Exception e) {
		}
	}
    
	//ユーザタップアニメーション
	private View.OnClickListener webClickListener = new View.OnClickListener(){
		@Override
		public void onClick(final View v1) {
			// The press animation plays first and navigation happens only when it ends.
			Animation anim =
	                AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

	            // アニメーションの開始時・終了時等の処理
	            anim.setAnimationListener(new Animation.AnimationListener() {
	                @Override
	                public void onAnimationEnd(Animation animation) {	                	
	                	String url = null;
						// The button tag picks which activity field holds the URL; an unknown or
						// missing tag leaves url null.
						if(v1.getTag().equals("1")){
							url = activity.appUrl;
        	            }else if(v1.getTag().equals("2")){
        	            	url = activity.lastTag;
        	            }else if(v1.getTag().equals("3")){
        	            	url = activity.lastTitleKey;
        	            }else if(v1.getTag().equals("4")){
        	            	url = activity.currentTitle;
        	            }else if(v1.getTag().equals("5")){
        	            	url = activity.lastKind;
        	            }else if(v1.getTag().equals("6")){
        	            	url = activity.lastSubject;
        	            }else if(v1.getTag().equals("7")){
        	            	url = activity.customerCode;
        	            }
						// A null or empty URL means no navigation; otherwise the web screen gets
						// ACCESS "1" and the URL as MOVE_URL.
						if(url != null && url.length() != 0){
        	            	Bundle webBundle = new Bundle();
	            			webBundle.putString("ACCESS", "1");
	            			webBundle.putString("MOVE_URL", url);
	            	        callback.navigateTo(tag, "move_web", webBundle);
        	            }
	                }
										
	                @Override
	                public void onAnimationRepeat(Animation animation) {
	                }
	 
	                @Override
	                public void onAnimationStart(Animation animation) {

	                }
	            });

	            v1.startAnimation(anim);
			
		}
	 };

	//ユーザタップアニメーション
	private View.OnClickListener accessClickListener = new View.OnClickListener(){
		@Override
		public void onClick(final View v1) {
			Animation anim =
	                AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);

            // アニメーションの開始時・終了時等の処理
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                	// Each tag selects both the activity field holding the id and the matching
                	// ACCESS_IMG number 1 to 7.
                	String infoId = null;
                	
                	Bundle accessBundle = new Bundle();
					if(v1.getTag().equals("1")){
						infoId = activity.cartId;
						accessBundle.putInt("ACCESS_IMG", 1);
	                }else if(v1.getTag().equals("2")){
	                	infoId = activity.lastItem;
	                	accessBundle.putInt("ACCESS_IMG", 2);
	                }else if(v1.getTag().equals("3")){
	                	infoId = activity.lastRoute;
	                	accessBundle.putInt("ACCESS_IMG", 3);
	                }else if(v1.getTag().equals("4")){
	                	infoId = activity.currentTitle2;
	                	accessBundle.putInt("ACCESS_IMG", 4);
	                }else if(v1.getTag().equals("5")){
	                	infoId = activity.lastSection;
						accessBundle.putInt("ACCESS_IMG", 5);
	                }else if(v1.getTag().equals("6")){
	                	infoId = activity.appName;
	                	accessBundle.putInt("ACCESS_IMG", 6);
	                }else if(v1.getTag().equals("7")){
	                	infoId = activity.appSettingKey;
	                	accessBundle.putInt("ACCESS_IMG", 7);
	                }
					
					// The id must be a decimal integer string, because Integer.valueOf throws
					// NumberFormatException for anything else; a null or empty id means no
					// navigation.
					if(infoId != null && infoId.length() != 0){		    	    	
						accessBundle.putInt("INFO_ID", Integer.valueOf(infoId));										
		    	        callback.navigateTo(tag, "move_access_branch", accessBundle);
	                }
	            }
					
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
 
                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            v1.startAnimation(anim);
		}
	 };
}
