/*
 * Horizontal row of dot buttons used for page navigation. Each dot's background is an "on" or
 * "off" bitmap, loaded from the app image directory and scaled by the activity's zoom scale.
 * Buttons are numbered 1, 2, 3… in the order they are added. selectedId holds the 1-based id of
 * the current page, and refreshButtons paints that dot "on" and every other dot "off". A tap
 * updates the selection and reports it to the listener. release recycles the bitmaps and nulls out
 * the state, after which the view cannot add or paint buttons.
 */
package jp.gartador.rakuen.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.RootActivityImpl;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

/*
 * PageControl
 * ドットナビゲーション
 */
public class PageControl extends LinearLayout{

    //コントローラーリスナー
    public interface PageControlListener{
        void onPageSelected(int page);
    }

    private Context context;
    private PageControlListener listener;
    /**
     * 1-based, matching the button ids given out in addButton.
     */
    private int selectedId = 1;

    /**
     * Raw list that holds only the Button objects added by addButton; it is cast to
     * ArrayList<Button> when iterated.
     */
    private ArrayList buttons = new ArrayList();

    // 画像リソース用
    private Bitmap offBitmap;
    private Bitmap onBitmap;
    private Drawable offDrawable;
    private Drawable onDrawable;

    // Activity
    RootActivityImpl activity = (RootActivityImpl)getContext();

    /**
     * The activity field initializer runs after super(context), so getContext() already returns
     * this context. A context that is not a RootActivityImpl throws ClassCastException during
     * construction.
     */
    public PageControl(Context context) {
        super(context);
        this.context = context;

        // 表示向き
        setOrientation(LinearLayout.HORIZONTAL);

        // ページングOFF画像
        offBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory() + "slide_pager_off.png").getAbsolutePath());
        // 拡大率対応
        if(activity.getZoomScale() != 1f) {
            // Scales both sides by the zoom factor. For example, a 20×20 px image at zoom 1.5
            // becomes 30×30.
            offBitmap = CommonMethod.scaleBitmap(offBitmap, offBitmap.getWidth() * activity.getZoomScale(), offBitmap.getHeight() * activity.getZoomScale());
        }
        offDrawable = new BitmapDrawable(context.getResources(), offBitmap);

        // ページングON画像
        onBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory() + "slide_pager_on.png").getAbsolutePath());
        // 拡大率対応
        if(activity.getZoomScale() != 1f) {
            onBitmap = CommonMethod.scaleBitmap(onBitmap, onBitmap.getWidth() * activity.getZoomScale(), onBitmap.getHeight() * activity.getZoomScale());
        }
        onDrawable = new BitmapDrawable(context.getResources(), onBitmap);
    }

    /**
     * 各ボタンのステータスを更新
     */
    private void refreshButtons() {
        // Any exception thrown while painting is caught and dropped, so the dots after the failing
        // one keep their previous backgrounds.
        try{
            for(Button button : (ArrayList<Button>)buttons) {
                // When there is only one dot, it is always shown "on", whatever selectedId is.
                if(button.getId() == selectedId || buttons.size() == 1){
                    button.setBackgroundDrawable(onDrawable);
                }else{
                    button.setBackgroundDrawable(offDrawable);
                }
            }
        }catch(Exception e){}
    }

    /** インスタンス解放 */
    public void release() {
        // Clears the button listeners before the bitmaps are recycled, so a tap that arrives later
        // does not repaint with freed images.
        context = null;

        // ボタン解放
        if(buttons != null) {
            for(Button button : (ArrayList<Button>)buttons) {
                if(button != null) {
                    button.setOnClickListener(null);
                }
            }
            buttons.clear();
            buttons = null;
        }

        listener = null;

        if(offBitmap != null) {
            // A recycled bitmap cannot be drawn, so the drawables that wrap these bitmaps are
            // dropped below as well.
            offBitmap.recycle();
            offBitmap = null;
        }
        if(onBitmap != null) {
            onBitmap.recycle();
            onBitmap = null;
        }
        if(onDrawable != null) {
            onDrawable = null;
        }
        if(offDrawable != null) {
            offDrawable = null;
        }

        activity = null;
        // The selection is reset to the first page in case this instance is set up again.
        selectedId = 1;
    }

    /** 画像再読み込み */
    public void reloadImages() {
        // ページングOFF画像
        offBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/slide_pager_off.png").getAbsolutePath());
        // 拡大率対応
        if(activity.getZoomScale() != 1f) {
            offBitmap = CommonMethod.scaleBitmap(offBitmap, offBitmap.getWidth() * activity.getZoomScale(), offBitmap.getHeight() * activity.getZoomScale());
        }
        // The new drawables replace the old ones, but existing buttons keep their current
        // backgrounds until refreshButtons next runs (on a tap or one of the setters).
        offDrawable = new BitmapDrawable(context.getResources(), offBitmap);

        // ページングON画像
        onBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/slide_pager_on.png").getAbsolutePath());
        // 拡大率対応
        if(activity.getZoomScale() != 1f) {
            onBitmap = CommonMethod.scaleBitmap(onBitmap, onBitmap.getWidth() * activity.getZoomScale(), onBitmap.getHeight() * activity.getZoomScale());
        }
        onDrawable = new BitmapDrawable(context.getResources(), onBitmap);
    }

    /**
     * ページコントロールを追加しボタンを追加
     */
    public void addDefaultButton() {
        // A dot of 8 with a 6 dp margin.
        addButton(8, 6);
    }

    /**
     * ページコントロールの追加
     *
     * @param   size 大きさ
     * @param   margin マージン
     */
    public void addButton(int size, int margin) {

        //ボタン設定
        Button button = new Button(context);
        // The id is the list size plus one, so the first button is 1. The same number is stored as
        // the tag.
        button.setId(buttons.size() + 1);
        button.setTag(buttons.size() + 1);

        // ボタンクリック時
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Button view = (Button) v;
                selectedId = view.getId();
                refreshButtons();

                // Called without a null check, so setOnPageControlListener must be called before
                // the user can tap a dot.
                listener.onPageSelected(selectedId);
            }
        });

        // dpからpxに変換する
        float fpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
        // Converts dp to px and truncates. For example, a 6 dp margin at density 2.0 gives 12 px.
        int px = (int)fpx;

        //父ビューのレイアウトを要設定
        LayoutParams params = new LayoutParams(offBitmap.getWidth(), offBitmap.getWidth());
        // The params built above make each dot a square whose side is the zoom-scaled width of the
        // "off" image.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(px, px, px, px);
        button.setLayoutParams(params);

        buttons.add(button);

        // ボタン追加
        addView(button);

        // ボタン更新
        refreshButtons();
    }

    /**
     * コントローラーリスナー設定
     */
    public void setOnPageControlListener(PageControlListener listener){
        this.listener = listener;
    }

    /**
     * ページコントロールカラー
     */
    public void setPageControlColor(int color){
        // Repaints the dots from the current on/off images.
        refreshButtons();
    }

    /**
     * ページコントロール選択色の設定
     */
    public void setPageControlSelectedColor(int color){
        refreshButtons();
    }

    /**
     * ページコントロール選択の設定
     */
    public void setSelectedControl(int index){
        // Takes a 0-based page index and turns it into the 1-based button id. For example, index 0
        // selects button 1.
        selectedId = index + 1;

        refreshButtons();
    }
}
