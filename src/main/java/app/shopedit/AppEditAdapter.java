/*
 * Binds a list of ShopInfo entries to swipeable rows, each with a minus icon that opens the swipe,
 * a name, a drag handle and reload and delete buttons. Sizes come from unit, one dip in pixels
 * divided by the activity's scaleFactor2, and icon bitmaps are scaled by the activity's zoom
 * scale. Moves swap entries in the shared items list and save the new order through
 * ShopOrderStore. Deletes go through AppDeleteListener, which calls back into hasConflict and
 * removeItem. onCreateViewHolder must run before a row is bound, because it sets the context that
 * bindRow and the listeners read.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import app.recycler.ShopOrderStore;
import app.recycler.RecyclerItemBinder;
import app.settings.ShopInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

public class AppEditAdapter extends RecyclerSwipeAdapter implements ItemTouchAdapter {
    /**
     * Shared with AppDeleteListener, which removes entries through removeItem and passes this list
     * to the edit fragment; swaps and removals change it in place.
     */
    List items;
    RootActivityImpl activity;
    DisplayMetrics metrics;

    /**
     * Recomputed on each bindRow as the pixel size of one layout unit.
     */
    int unit;

    private RecyclerItemBinder callback;
    private ShopOrderStore orderStore;
    /**
     * Set from the parent in onCreateViewHolder; the constructor leaves it unassigned.
     */
    Context context;

    public AppEditAdapter(List items, Context context, RecyclerItemBinder dragListener, ShopOrderStore orderStore) {
        this.items = items;
        this.callback = dragListener;
        this.orderStore = orderStore;
        // The context must be a RootActivityImpl, or the cast throws ClassCastException.
        this.activity = (RootActivityImpl) context;
        this.metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe_layout;
    }

    @Override
    public void onItemSwiped(int i) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The list is swapped and saved before notifying, so the store and any rebind see the new
        // order.
        Collections.swap(items, fromPosition, toPosition);
        orderStore.saveOrder(items);
        notifyItemMoved(fromPosition, toPosition);
    }


    /**
     * アダプターからの情報Objet数を取得
     *
     * @return Objet数
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * View表示データ設定
     */
    public void bindRow(final AppEditViewHolder holder, int position) {
        final ShopInfo item = (ShopInfo) items.get(position);

        // 表示倍率変更
        unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.scaleFactor2);

        // レイアウトの設定
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, unit * 66);
        // The row is 66 units tall. Example: density 3.0 with scaleFactor2 2.0 gives 1.5,
        // truncated to unit 1 and a 66 px row; density 2.0 with scaleFactor2 1.0 gives unit 2 and
        // a 132 px row.
        holder.rowFrame.setLayoutParams(lp);
        // Tapping the row body closes its swipe.
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.close();
            }
        });

        //　削除アイコンの表示
        File imgFile = new File(activity.getCommonDirPath() + "omiseapp/edit_icon_minus.png");
        // The icons come from the activity's common directory, while the button images below come
        // from the AppSettings image directory.
        Bitmap minusBitmap = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());

        // The variable is replaced by the scaled copy, so the title margin below uses the zoomed
        // width.
        if (activity.getZoomScale() != 1.0f) {
            minusBitmap = CommonMethod.scaleBitmap(minusBitmap, minusBitmap.getWidth() * activity.getZoomScale(),minusBitmap.getHeight() * activity.getZoomScale());
        }
        //　リサイズしたBitmapをセットする
        holder.minusIcon.setImageBitmap(minusBitmap);

        // レイアウトの設定
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = unit * 10;
        holder.minusIcon.setLayoutParams(lp);
        // Tapping the minus icon opens the row's swipe layout.
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.open();
            }
        });

        // タイトルの表示
        lp = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        // The title starts 16 units to the right of the icon, which is placed 10 units in.
        // Example: unit 2 and a 40 px icon give 52 + 40 = 92 px; the icon spans 20 to 60 px, which
        // leaves a 32 px gap.
        lp.leftMargin = unit * 26 + minusBitmap.getWidth();
        holder.textFrame.setLayoutParams(lp);
        holder.shopNameText.setTextSize(activity.getZoomScale() * 12.0f);
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(item.getName());
        // The name is kept to one line and ellipsized at the end when it is wider than the frame.
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(lp);

        //　ハンドルアイコンの表示
        File imgFile2 = new File(activity.getCommonDirPath() + "omiseapp/edit_icon_change.png");
        Bitmap handleBitmap = BitmapLoader.loadBitmap(imgFile2.getAbsolutePath());

        //　リサイズ処理
        Bitmap handleScaleBitmap = handleBitmap;
        if (activity.getZoomScale() != 1.0f) {
            handleScaleBitmap = CommonMethod.scaleBitmap(handleBitmap, handleBitmap.getWidth() * activity.getZoomScale(),handleBitmap.getHeight() * activity.getZoomScale());
        }
        //　リサイズしたBitmapをセットする
        holder.handle.setImageBitmap(handleScaleBitmap);

        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp.rightMargin = unit * 10;
        lp.leftMargin = unit * 10;
        holder.handle.setLayoutParams(lp);
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On a finger-down, the holder is handed to callback.bindViewHolder. Returning
                // false leaves the event unconsumed, so other touch handling still receives it.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    callback.bindViewHolder(holder);
                }
                return false;
            }
        });

        //　選択枠の横幅
        lp = new FrameLayout.LayoutParams(unit * 150, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.buttonLayout.setLayoutParams(lp);

        //　再読み込みボタンの表示
        File btnFile = new File(AppSettings.getInstance(context).getImageDirectory() +"omiseapp/edit_btn_reload.png");
        Bitmap btnMinusBitmap = BitmapLoader.loadBitmap(btnFile.getAbsolutePath());

        //　リサイズ処理
        Bitmap btnScaleBitmap = btnMinusBitmap;
        if (activity.getZoomScale() != 1.0f) {
            btnScaleBitmap = CommonMethod.scaleBitmap(btnMinusBitmap, btnMinusBitmap.getWidth() * activity.getZoomScale(),btnMinusBitmap.getHeight() * activity.getZoomScale());
        }
        //　リサイズしたBitmapをセットする
        holder.reloadFrame.setBackground(new BitmapDrawable(context.getResources(),btnScaleBitmap));
        holder.reloadFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the string stored under the activity's appId and sets forceUpdate2 before
                // navigating, then passes this row's shop id as SHOP_ID.
                AppSettings appSettings = AppSettings.getInstance(activity);
                appSettings.putString(activity.appId, "");
                activity.forceUpdate2 = true;
                /**
                 *インスタンスを生成
                 */
                Bundle args = new Bundle();
                args.putInt("SHOP_ID", item.getShopId());
                activity.navigateTo("ShopRenneNiaAdapter", "load_app_omise", args);
            }
        });

        //　削除ボタンの表示
        File btnFile2 = new File(AppSettings.getInstance(context).getImageDirectory() +"omiseapp/edit_btn_delete.png");
        Bitmap btnDeleteBitmap = BitmapLoader.loadBitmap(btnFile2.getAbsolutePath());

        //　リサイズ処理
        Bitmap btnDeleteScaleBitmap = btnDeleteBitmap;
        if (activity.getZoomScale() != 1.0f) {
            btnDeleteScaleBitmap = CommonMethod.scaleBitmap(btnDeleteBitmap, btnDeleteBitmap.getWidth() * activity.getZoomScale(),btnDeleteBitmap.getHeight() * activity.getZoomScale());
        }
        //　リサイズしたBitmapをセットする
        holder.deleteFrame.setBackground(new BitmapDrawable(context.getResources(),btnDeleteScaleBitmap));
        // A new listener on each bind captures this row's item and holder, so a recycled view
        // deletes the entry it currently shows.
        holder.deleteFrame.setOnClickListener(new AppDeleteListener(AppEditAdapter.this, item, holder));

        // The label is left empty, so the frame shows just its background image.
        holder.deleteText.setText("");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(activity.getZoomScale() * 12.0f);

        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(lp);

        // Line
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // A 1 px light gray line along the row's bottom edge.
        lp.gravity = Gravity.BOTTOM;
        holder.line.setLayoutParams(lp);
        holder.line.setBackgroundColor(Color.rgb(184, 184, 184));

        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(lp);

        // Registers the row with the swipe library's item manager at this position, which tracks
        // each row's open or closed swipe state as views are recycled.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public AppEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows start white, matching what onItemClear restores.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(Color.WHITE);
        // Context and activity are taken from the parent here; bindRow and the delete listener
        // read both.
        context = parent.getContext();
        activity = (RootActivityImpl) context;

        AppEditViewHolder holder = new AppEditViewHolder(view);
        return holder;
    }

    /**
     * position must be a valid index of items, or List.remove throws. notifyItemRangeChanged then
     * rebinds the rows from position onward, so their listeners capture their new entries.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so this cast holds.
        bindRow((AppEditViewHolder) holder, position);
    }

    /**
     * リスト用 ViewHolder
     */
    public static class AppEditViewHolder extends RecyclerView.ViewHolder implements SelectableViewHolder {

        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final LinearLayout buttonLayout;
        public final FrameLayout reloadFrame;
        public final FrameLayout deleteFrame;
        public final TextView deleteText;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handle;
        public final ImageView minusIcon;
        public final FrameLayout line;

        /**
         * Resolves each view of row_shop_edit once, so bindRow can reuse them on every rebind.
         */
        public AppEditViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rowFrame = itemView.findViewById(R.id.frame_row_edit_shop);
            buttonLayout = itemView.findViewById(R.id.liner_button);
            reloadFrame = itemView.findViewById(R.id.frame_reload);
            deleteFrame = itemView.findViewById(R.id.frame_delete);
            deleteText = itemView.findViewById(R.id.text_delete);

            minusIcon = itemView.findViewById(R.id.img_icon_minus);
            textFrame = itemView.findViewById(R.id.frame_text);
            shopNameText = itemView.findViewById(R.id.text_shop_name);
            handle = itemView.findViewById(R.id.handle);
            line =  itemView.findViewById(R.id.line);
        }

        @Override
        public void onItemSelected() {
            // The row is light gray while selected and white after clear, the same color it was
            // given when inflated.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Returns true when any listed entry has the given shop id but an app id whose string differs
     * from appId; an empty list gives false. Example: entries (5, 3) and (7, 3) with appId "5" and
     * shopId 3 return true at the second entry, while (5, 3) alone returns false.
     */
    final boolean hasConflict(String appId, int shopId) {
        for (ShopInfo item : (List<ShopInfo>) items) {
            if (item.getShopId() == shopId && !String.valueOf(item.getAppId()).equals(appId)) {
                return true;
            }
        }
        return false;
    }
}
