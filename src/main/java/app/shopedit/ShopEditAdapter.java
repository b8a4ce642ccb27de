/*
 * Binds a list of ShopInfo entries to swipeable rows for the shop edit screen, using the same row
 * layout and sizing as the app edit adapter. Instead of reload and delete images, each row has a
 * single colored delete button with a text label. Sizes derive from unit, one dip in pixels
 * divided by the activity's scaleFactor2, and the icons come from the AppSettings image directory,
 * scaled by the zoom scale. Drags swap entries in the shared list and save the order through
 * ShopOrderStore, and ShopDeleteListener confirms a delete before calling removeItem.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import app.recycler.RecyclerItemBinder;
import app.recycler.ShopOrderStore;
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

public class ShopEditAdapter extends RecyclerSwipeAdapter implements ItemTouchAdapter {
    /**
     * Shared with ShopDeleteListener, which removes entries through removeItem and passes this
     * list to the edit fragment.
     */
    List items;
    RootActivityImpl activity;
    DisplayMetrics metrics;

    int unit;

    private RecyclerItemBinder callback;
    private ShopOrderStore orderStore;
    /**
     * Assigned in onCreateViewHolder, not in the constructor.
     */
    Context context;

    public ShopEditAdapter(List items, Context context, RecyclerItemBinder dragListener, ShopOrderStore orderStore) {
        this.items = items;
        this.callback = dragListener;
        this.orderStore = orderStore;
        // The cast throws ClassCastException unless the context is a RootActivityImpl.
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
        // The list is swapped and saved before notifying, so the stored order matches what the
        // list shows next.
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
    public void bindRow(final ShopEditViewHolder holder, int position) {
        final ShopInfo item = (ShopInfo)items.get(position);

        // 表示倍率変更
        unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics) / activity.scaleFactor2);

        // レイアウトの設定
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, unit * 66);
        // The row is 66 units tall. Example: density 2.75 with scaleFactor2 1.0 truncates to unit
        // 2, giving a 132 px row.
        holder.rowFrame.setLayoutParams(lp);
        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.close();
            }
        });

        //　削除アイコンの表示
        File imgFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/edit_icon_minus.png");
        Bitmap minusBitmap = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());

        if (activity.getZoomScale() != 1.0f) {
            // The variable is reassigned to the scaled copy, so the title margin below uses the
            // zoomed width.
            minusBitmap = CommonMethod.scaleBitmap(minusBitmap, minusBitmap.getWidth() * activity.getZoomScale(),minusBitmap.getHeight() * activity.getZoomScale());
        }
        //　リサイズしたBitmapをセットする
        holder.minusIcon.setImageBitmap(minusBitmap);

        // レイアウトの設定
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = unit * 10;
        holder.minusIcon.setLayoutParams(lp);
        // Tapping the minus icon opens the row's swipe, and tapping the row body closes it.
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.swipeLayout.open();
            }
        });

        // タイトルの表示
        lp = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        // The title starts unit * 26 plus the icon width from the left, which leaves 16 units
        // after the icon's 10-unit margin. Example: unit 2 and a 30 px icon give 52 + 30 = 82 px.
        lp.leftMargin = unit * 26 + minusBitmap.getWidth();
        holder.textFrame.setLayoutParams(lp);
        holder.shopNameText.setTextSize(activity.getZoomScale() * 12.0f);
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(item.getName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.shopNameText.setLayoutParams(lp);

        //　ハンドルアイコンの表示
        File imgFile2 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/edit_icon_change.png");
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
                // A finger-down hands the holder to callback.bindViewHolder; returning false
                // leaves the event unconsumed.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    callback.bindViewHolder(holder);
                }
                return false;
            }
        });

        // The delete button is 70 units wide and full row height, with a solid background color in
        // place of an image.
        lp = new FrameLayout.LayoutParams(unit * 70, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(lp);
        holder.deleteFrame.setBackgroundColor(Color.rgb(233, 101, 87));
        // A fresh listener on each bind ties the button to the entry now shown in this recycled
        // view.
        holder.deleteFrame.setOnClickListener(new ShopDeleteListener(ShopEditAdapter.this, item, holder));

        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        // The text size follows the zoom scale, for example 12 sp at zoom 1.0 and 18 sp at zoom
        // 1.5.
        holder.deleteText.setTextSize(activity.getZoomScale() * 12.0f);

        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        holder.deleteText.setLayoutParams(lp);

        // Line
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // A one-pixel line along the bottom of the row.
        lp.gravity = Gravity.BOTTOM;
        holder.line.setLayoutParams(lp);
        holder.line.setBackgroundColor(Color.rgb(184, 184, 184));

        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(lp);

        // Lets the swipe library's item manager track this position's open or closed state across
        // recycling.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public ShopEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_edit, parent, false);
        view.setBackgroundColor(Color.WHITE);
        // ShopDeleteListener reads adapter.context, so it is set here from the parent before any
        // row binds.
        context = parent.getContext();
        activity = (RootActivityImpl) context;

        ShopEditViewHolder holder = new ShopEditViewHolder(view);
        return holder;
    }

    /**
     * position must be a valid index of items. The rows from position onward are then rebound, so
     * their listeners capture their new entries.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so this cast holds.
        bindRow((ShopEditViewHolder) holder, position);
    }

    /**
     * リスト用 ViewHolder
     */
    public static class ShopEditViewHolder extends RecyclerView.ViewHolder implements SelectableViewHolder {

        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final FrameLayout deleteFrame;
        public final TextView deleteText;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handle;
        public final ImageView minusIcon;
        public final FrameLayout line;


        /**
         * Resolves each used view of row_shop_edit once, so rebinds can reuse them.
         */
        public ShopEditViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            rowFrame = itemView.findViewById(R.id.frame_row_edit_shop);
            deleteFrame = itemView.findViewById(R.id.frame_delete);
            deleteText = itemView.findViewById(R.id.text_delete);
            minusIcon = itemView.findViewById(R.id.img_icon_minus);
            textFrame = itemView.findViewById(R.id.frame_text);
            shopNameText = itemView.findViewById(R.id.text_shop_name);
            handle = itemView.findViewById(R.id.handle);
            line =  itemView.findViewById(R.id.line);
        }

        /**
         * onItemSelected sets light gray and onItemClear sets the row back to white.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.WHITE);
        }
    }
}
