/*
 * Horizontal row of dot buttons for page navigation, drawn from the pagecontrol_border layer-list
 * resource instead of bitmaps. refreshButtons tints that resource's controller layer with
 * selectedColor for the selected dot and pageColor for the others. Dot size and margin are given
 * in dp and multiplied by the activity's zoom scale. Ids, selection and taps work as in the
 * bitmap-based dot row: buttons are numbered from 1, and a tap stores the id and reports it to the
 * listener.
 */
package jp.gartador.rakuen.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

public class PageControlView extends LinearLayout {
    //コントローラーリスナー
    public interface PageControlListener{
        void onControlSelected(int page);
    }

    private Context context;
    private PageControlListener listener;

    private ArrayList buttons = new ArrayList();
    /**
     * Colors used for unselected and selected dots. Both can be changed through the setters, which
     * repaint right away.
     */
    private int pageColor = Color.WHITE;
    private int selectedColor = Color.DKGRAY;
    private int selectedId = 1;

    RootActivityImpl activity;

    public PageControlView(Context context) {
        super(context);
        this.context = context;
        activity = (RootActivityImpl)getContext();
        setOrientation(LinearLayout.HORIZONTAL);
    }

    private void refreshButtons() {
        try{
            for(Button button : (ArrayList<Button>)buttons) {
                // Fetches a fresh layer drawable for each button on every refresh.
                LayerDrawable layer = (LayerDrawable) context.getResources().getDrawable(R.drawable.pagecontrol_border);
                Drawable drawable = layer.findDrawableByLayerId(R.id.controller);

                // Looks up the same controller layer, this time cast to GradientDrawable so it can
                // be given 30 px rounded corners. If the cast fails, the exception is swallowed by
                // the catch below.
                GradientDrawable drawableInner = (GradientDrawable)layer.findDrawableByLayerId(R.id.controller);
                drawableInner.setCornerRadius(30);

                if(button.getId() == selectedId || buttons.size() == 1){
                    // SRC_IN keeps the layer's shape but replaces its color with the selected
                    // color.
                    drawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    layer.setDrawableByLayerId(R.id.controller, drawable);
                    layer.invalidateSelf();

                    // API16未満とその以上で呼び出すメソッド変更（16で非推奨）
                    if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                        button.setBackgroundDrawable(layer);
                    }else{
                        button.setBackground(layer);
                    }
                }else{
                    drawable.setColorFilter(pageColor, PorterDuff.Mode.SRC_IN);
                    layer.setDrawableByLayerId(R.id.controller, drawable);
                    layer.invalidateSelf();

                    // API16未満とその以上で呼び出すメソッド変更（16で非推奨）
                    if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                        button.setBackgroundDrawable(layer);
                    }else{
                        button.setBackground(layer);
                    }
                }
            }
        }catch(Exception e){}
    }

    /**
     * ページコントロールを追加しボタンを追加
     */
    public void addDefaultButton() {
        // A dot of 8 dp with a 2 dp margin, before zoom scaling.
        addButton(8, 2);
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
        button.setBackgroundColor(Color.BLACK);
        // This resource background replaces the black color set just before, and refreshButtons at
        // the end of this method replaces it again with a tinted copy.
        button.setBackgroundResource(R.drawable.pagecontrol_border);
        button.setId(buttons.size() + 1);
        button.setTag(buttons.size() + 1);

        // ボタンクリック時
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Button view = (Button) v;
                selectedId = view.getId();
                refreshButtons();

                // Called without a null check, so setOnPageControlGuidListener must be called
                // before the user can tap a dot.
                listener.onControlSelected(selectedId);
            }
        });

        // 拡大率対応
        float fpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics()) * activity.getZoomScale();
        // For example, 8 dp at density 3.0 and zoom 1.25 gives 24 × 1.25 = 30 px.
        int px = (int)fpx;

        float fmargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics()) * activity.getZoomScale();
        // For example, 2 dp at density 3.0 and zoom 1.25 gives 7.5, which truncates to 7 px.
        int marginPx = (int)fmargin;

        //父ビューのレイアウトを要設定
        LayoutParams params = new LayoutParams(px, px);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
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
    public void setOnPageControlGuidListener(PageControlListener listener){
        this.listener = listener;
    }

    /**
     * ページコントロールカラー
     */
    public void setPageControlColor(int color){
        this.pageColor = color;
        refreshButtons();
    }

    /**
     * ページコントロール選択色の設定
     */
    public void setPageControlSelectedColor(int color){
        this.selectedColor = color;
        refreshButtons();
    }

    /**
     * ページコントロール選択の設定
     */
    public void setSelectedControl(int index){
        // Takes a 0-based index and stores the 1-based id that refreshButtons compares against.
        this.selectedId = index + 1;
        refreshButtons();
    }
}
