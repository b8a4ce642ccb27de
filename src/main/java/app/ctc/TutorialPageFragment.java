/*
 * Builds one page of a tutorial: an image read from a PNG file under the app's image directory,
 * followed by a row of two indicator dots whose order marks which page is shown. onCreateView
 * inflates the layout and builds the content once. It then keeps the view in rootView and hands
 * back that same view on later calls. A page made by the system through the no-argument
 * constructor gets its activity and page index in onCreate, which runs before onCreateView, so
 * setupTutorial sees both set.
 */
package app.ctc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * チュートリアル画面用fragment
 */
public class TutorialPageFragment extends Fragment {

    /**
     * Set from the constructor (in onCreate for a page re-created by the system) and reassigned by
     * setupTutorial; the cast means the hosting activity must be a RootActivityImpl or a
     * ClassCastException is thrown.
     */
    private RootActivityImpl activity = null;

    /**
     * Cached view for the page; once set, onCreateView returns it instead of inflating and
     * building the content again.
     */
    private View rootView;

    /**
     * Also serves as the image number that onCreateView passes to setupTutorial, and as the base
     * of the root view id; only the value 1 puts the highlighted dot first.
     */
    private int pageIndex = 0;

    /**
     * Only setupTutorial fills this, and it appends views without clearing them, so calling it
     * twice on the same layout adds a second image and a second indicator row.
     */
    private LinearLayout tutorialLayout;

    /** For the system when it re-creates the page; onCreate then takes the activity and page index. */
    public TutorialPageFragment() {
    }

    /**
     * Takes the activity and page index directly, and keeps the page index in the arguments as well
     * for a fragment re-created by the system.
     */
    public TutorialPageFragment(FragmentActivity activity, int pageIndex) {
        this.activity = (RootActivityImpl)activity;
        this.pageIndex = pageIndex;
        Bundle args = new Bundle();
        // The key must match the one read in onCreate, which reads the arguments only when
        // activity is still null.
        args.putInt("pageIndex", pageIndex);
        setArguments(args);
    }

    /**
     * Builds the page content into tutorialLayout, which must already be inflated. The image file
     * name uses imageIndex, while the indicator order uses the pageIndex field.
     */
    public void setupTutorial( FragmentActivity a_activity, int imageIndex ){
        activity = (RootActivityImpl)a_activity;
        // チュートリアルの画像を貼り付け
        String tutorialFileName = AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "coopdeli/" + "tutorial_" + imageIndex + ".png";
        File tutorialFile = new File( tutorialFileName );
        Bitmap bm = BitmapLoader.loadBitmap( tutorialFile.getAbsolutePath() );
        // Scaling is skipped at zoom 1; at zoom 2 a 200 by 100 bitmap is resized to 400 by 200,
        // and the indicator bitmaps below get the same treatment.
        if( activity.getZoomScale() != 1 )
            bm = CommonMethod.scaleBitmap( bm, bm.getWidth() * activity.getZoomScale(), bm.getHeight() * activity.getZoomScale() );

        ImageView tutorialImage = new ImageView( a_activity );
        tutorialImage.setImageBitmap( bm );

        // 15 dp is converted to pixels for the current density and truncated by the cast, so at
        // density 2.0 it gives 30 px of space above the image.
        int sideMTM = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                activity.getResources().getDisplayMetrics()
        );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = sideMTM;
        tutorialImage.setLayoutParams( layoutParams );

        // ページ追加
        tutorialLayout.addView( tutorialImage );
        // pagerインジケータを追加
        LinearLayout pageLayoutLayout = new LinearLayout( this.getActivity() );
        // The row always holds exactly two dots, one on and one off, whatever the page index, so
        // only two pages are told apart.
        pageLayoutLayout.setOrientation( LinearLayout.HORIZONTAL );
        // Page 1 adds the on image and then the off image; every other index, including 0, adds
        // off then on, so the highlighted dot comes first only for page 1.
        if( pageIndex == 1 ){
            String tutorialPagerOnFileName = AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "coopdeli/" + "tutorial_pager_on.png";
            File tutorialPagerOnFile = new File(tutorialPagerOnFileName);
            Bitmap tutorialPagerOnBitmap = BitmapLoader.loadBitmap(tutorialPagerOnFile.getAbsolutePath());
            if( activity.getZoomScale() != 1 )
                tutorialPagerOnBitmap = CommonMethod.scaleBitmap( tutorialPagerOnBitmap, tutorialPagerOnBitmap.getWidth() * activity.getZoomScale(), tutorialPagerOnBitmap.getHeight() * activity.getZoomScale() );

            ImageView indicatorOnObj = new ImageView( a_activity );
            indicatorOnObj.setImageBitmap( tutorialPagerOnBitmap );
            pageLayoutLayout.addView( indicatorOnObj );

            String tutorialPagerOffFileName = AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "coopdeli/" + "tutorial_pager_off.png";
            File tutorialPagerOffFile = new File(tutorialPagerOffFileName);
            Bitmap tutorialPagerOffBitmap = BitmapLoader.loadBitmap(tutorialPagerOffFile.getAbsolutePath());
            if( activity.getZoomScale() != 1 )
                tutorialPagerOffBitmap = CommonMethod.scaleBitmap( tutorialPagerOffBitmap, tutorialPagerOffBitmap.getWidth() * activity.getZoomScale(), tutorialPagerOffBitmap.getHeight() * activity.getZoomScale() );

            ImageView indicatorOffObj = new ImageView( a_activity );
            indicatorOffObj.setImageBitmap( tutorialPagerOffBitmap );
            // 余白追加
            int pagerMTM = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10,
                    activity.getResources().getDisplayMetrics()
            );
            LinearLayout.LayoutParams pParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            pParam.gravity = Gravity.CENTER_HORIZONTAL;
            // The 10 dp left margin goes on the second dot added, here the off dot, to space it
            // from the first.
            pParam.leftMargin = pagerMTM;
            indicatorOffObj.setLayoutParams( pParam );
            pageLayoutLayout.addView( indicatorOffObj );
        }else{
            String tutorialPagerOffFileName = AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "coopdeli/" + "tutorial_pager_off.png";
            File tutorialPagerOffFile = new File(tutorialPagerOffFileName);
            Bitmap tutorialPagerOffBitmap = BitmapLoader.loadBitmap(tutorialPagerOffFile.getAbsolutePath());
            if( activity.getZoomScale() != 1 )
                tutorialPagerOffBitmap = CommonMethod.scaleBitmap( tutorialPagerOffBitmap, tutorialPagerOffBitmap.getWidth() * activity.getZoomScale(), tutorialPagerOffBitmap.getHeight() * activity.getZoomScale() );

            ImageView indicatorOffObj = new ImageView( a_activity );
            indicatorOffObj.setImageBitmap( tutorialPagerOffBitmap );
            pageLayoutLayout.addView( indicatorOffObj );

            String tutorialPagerOnFileName = AppSettings.getInstance( activity.getApplicationContext() ).getImageDirectory() + "coopdeli/" + "tutorial_pager_on.png";
            File tutorialPagerOnFile = new File( tutorialPagerOnFileName );
            Bitmap tutorialPagerOnBitmap = BitmapLoader.loadBitmap( tutorialPagerOnFile.getAbsolutePath() );
            if( activity.getZoomScale() != 1 )
                tutorialPagerOnBitmap = CommonMethod.scaleBitmap( tutorialPagerOnBitmap, tutorialPagerOnBitmap.getWidth() * activity.getZoomScale(), tutorialPagerOnBitmap.getHeight() * activity.getZoomScale() );

            ImageView indicatorOnObj = new ImageView( a_activity );
            indicatorOnObj.setImageBitmap( tutorialPagerOnBitmap );
            // 余白追加
            int pagerMTM = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    10,
                    activity.getResources().getDisplayMetrics()
            );
            LinearLayout.LayoutParams pParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            pParam.gravity = Gravity.CENTER_HORIZONTAL;
            // This is the same 10 dp gap as in the other branch, placed on the on dot because it
            // is added second here.
            pParam.leftMargin = pagerMTM;
            indicatorOnObj.setLayoutParams( pParam );

            pageLayoutLayout.addView( indicatorOnObj );
        }
        // Leaves 10 dp above the dot row and 22 dp below it, both converted and truncated to whole
        // pixels like the image margin.
        int thumbMTM = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                activity.getResources().getDisplayMetrics()
        );
        int bottomMTM = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                22,
                activity.getResources().getDisplayMetrics()
        );
        LinearLayout.LayoutParams pNParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        pNParam.gravity = Gravity.CENTER_HORIZONTAL;
        pNParam.topMargin = thumbMTM;
        pNParam.bottomMargin = bottomMTM;
        pageLayoutLayout.setLayoutParams( pNParam );
        // Added after the image, so the dot row follows it in tutorialLayout's child order.
        tutorialLayout.addView( pageLayoutLayout );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null activity means the two-argument constructor already set both fields;
        // otherwise the system made the fragment, and the page index comes from the arguments that
        // constructor stored.
        if (activity == null) {
            activity = (RootActivityImpl) getActivity();
            pageIndex = getArguments().getInt("pageIndex");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached from its old container
        // before being returned; adding it to a new container while it is still attached throws
        // IllegalStateException.
        if( this.rootView != null ){
            // 既存viewを返す
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView( this.rootView );
            }
            return this.rootView;
        }
        // 初回create時のみ動作させる
        if( rootView == null ) {
            rootView = inflater.inflate( R.layout.fragment_ctc_tutorialpage, null);
            // Gives each page a distinct id, so page 0 gets 1000 and page 1 gets 1001.
            rootView.setId(pageIndex + 1000);

            tutorialLayout = rootView.findViewById( R.id.ctc_tutorialpage_layout );
            // Fills the container with the fixed RGB color (248, 241, 230) behind the image and
            // dots.
            tutorialLayout.setBackgroundColor( Color.rgb( 248, 241, 230 ) );
            // Passes pageIndex as the image number too, so page 3 shows tutorial_3.png;
            // tutorialLayout must be set first, as it is on the line above.
            setupTutorial( activity, pageIndex );
        }

        return rootView;
    }

}
