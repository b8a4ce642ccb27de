/*
 * Binds each ShopInfo in items to a row_shop_edit row that can be swiped open to a delete button
 * and dragged to a new order. onCreateViewHolder records the context and activity from the parent,
 * and bindRow sizes every view in multiples of unitSize. It loads the minus and change icons from
 * the wagamachi image directory and attaches the click, touch and delete listeners. Deletion goes
 * through WagamachiDeleteListener, which calls back into removeItem. Dragging begins on the
 * handle, and onItemMove swaps entries, saves the order, then notifies the view.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import app.recycler.RecyclerItemBinder;
import app.recycler.ShopOrderStore;
import app.settings.ShopInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

/**
 * The Wagamachi version of the shop edit list. It has a single swipe-out delete button, uses the
 * wagamachi icon set, and binds ShopInfo elements.
 */
public class WagamachiShopEditAdapter extends RecyclerSwipeAdapter implements ItemTouchAdapter {

    private RecyclerItemBinder listener;
    private ShopOrderStore orderListener;

    /**
     * Null until onCreateViewHolder first runs; the delete listener reads it, which only happens
     * on a created row.
     */
    Context context;

    /**
     * Must be a RootActivityImpl, since both the constructor and onCreateViewHolder cast to it.
     */
    RootActivityImpl activity;

    /**
     * The raw list is expected to hold ShopInfo elements, and bindRow casts each one.
     */
    List items;

    DisplayMetrics displayMetrics;

    /**
     * Pixels per layout unit, recomputed in every bindRow.
     */
    int unitSize;

    public WagamachiShopEditAdapter(
        List items,
        Context context,
        RecyclerItemBinder dragStartListener,
        ShopOrderStore orderStoreListener
    ) {
        this.items = items;
        this.listener = dragStartListener;
        this.orderListener = orderStoreListener;
        this.activity = (RootActivityImpl) context;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    @Override
    public void onItemSwiped(int state) {
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The list changes before saveOrder so the stored order already reflects the move; e.g.
        // moving 2 to 1 in [A, B, C] stores [A, C, B].
        Collections.swap(items, fromPosition, toPosition);
        orderListener.saveOrder(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class WagamachiViewHolder extends RecyclerView.ViewHolder implements
            SelectableViewHolder {
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final FrameLayout deleteFrame;
        public final ImageView iconMinus;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handleIcon;
        public final FrameLayout lineView;
        public final TextView deleteText;

        public WagamachiViewHolder(final View v) {
            super(v);

            swipeLayout = v.findViewById(R.id.swipe_layout);

            // 行要素
            rowFrame = v.findViewById(R.id.frame_row_edit_shop);

            // 左スワイプ時のボタン
            deleteFrame = v.findViewById(R.id.frame_delete);
            deleteText = v.findViewById(R.id.text_delete);

            // 行内のマイナス・ハンドル
            iconMinus = v.findViewById(R.id.img_icon_minus);
            handleIcon = v.findViewById(R.id.handle);

            // 中央のテキスト
            textFrame = v.findViewById(R.id.frame_text);
            shopNameText = v.findViewById(R.id.text_shop_name);

            // ライン
            lineView = v.findViewById(R.id.line);
        }

        @Override
        public void onItemSelected() {
            // Gray marks the row being dragged; onItemClear's 0 is transparent ARGB.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }

    public void bindRow(final WagamachiViewHolder holder, final int position) {

        final ShopInfo shopItem = (ShopInfo) items.get(position);
        // e.g. density 2.0 and scaleFactor2 1.0 give 2 px per unit; a ratio of 1.5 truncates to 1.
        unitSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics) / activity.scaleFactor2);

        // 行要素

        FrameLayout.LayoutParams rowLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                66 * unitSize
        );
        holder.rowFrame.setLayoutParams(rowLayoutParams);

        holder.rowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the swipe when the row body is tapped; the minus icon below opens it.
                holder.swipeLayout.close();
            }
        });

        // 行内のマイナス・ハンドル

        String filePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/edit_icon_minus.png";
        File iconFile = new File(filePath);
        Bitmap minusIconBM = BitmapLoader.loadBitmap(iconFile.getAbsolutePath());
        Bitmap resizedIconMinusBM = minusIconBM;

        // Zoom 1 keeps the loaded bitmap; other values scale both sides, e.g. 30 px at zoom 2
        // becomes 60 px.
        if (activity.getZoomScale() != 1) {
            resizedIconMinusBM = CommonMethod.scaleBitmap(
                    minusIconBM,
                    minusIconBM.getWidth() * activity.getZoomScale(),
                    minusIconBM.getHeight() * activity.getZoomScale()
            );
        }

        holder.iconMinus.setImageBitmap(resizedIconMinusBM);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = 10 * unitSize;
        holder.iconMinus.setLayoutParams(lp);

        holder.iconMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.open();
            }
        });

        // 中央のテキスト
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
            (int)(activity.getScale() * 0.75),
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Text begins 16 units past the minus icon, whose own margin is 10 units; e.g. unitSize 2
        // and a 40 px icon give 52 + 40 = 92 px.
        textLayoutParams.leftMargin = 26 * unitSize + resizedIconMinusBM.getWidth();
        holder.textFrame.setLayoutParams(textLayoutParams);

        holder.shopNameText.setTextSize(12 * activity.getZoomScale());
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(shopItem.getName());
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.shopNameText.setLayoutParams(layoutParams2);

        String filePath2 = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "wagamachi/edit_icon_change.png";
        File changeIconFile = new File(filePath2);
        Bitmap changeIconBM = BitmapLoader.loadBitmap(changeIconFile.getAbsolutePath());
        Bitmap resizedIconBM = changeIconBM;

        if (activity.getZoomScale() != 1) {
            resizedIconBM = CommonMethod.scaleBitmap(
                    changeIconBM,
                    changeIconBM.getWidth() * activity.getZoomScale(),
                    changeIconBM.getHeight() * activity.getZoomScale()
            );
        }

        holder.handleIcon.setImageBitmap(resizedIconBM);

        FrameLayout.LayoutParams handleLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        handleLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        handleLayoutParams.leftMargin = 10 * unitSize;
        handleLayoutParams.rightMargin = 10 * unitSize;
        holder.handleIcon.setLayoutParams(handleLayoutParams);

        holder.handleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drag start is requested only on the initial press; returning false leaves the
                // event unconsumed.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    listener.bindViewHolder((RecyclerView.ViewHolder) holder);
                }
                return false;
            }
        });

        // 左スワイプ時の削除ボタン
        FrameLayout.LayoutParams deleteButtonLayoutParams = new FrameLayout.LayoutParams(
                70 * unitSize,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The delete area is 70 units wide, e.g. 140 px at unitSize 2, and fills the row height.
        holder.deleteFrame.setLayoutParams(deleteButtonLayoutParams);


        holder.deleteFrame.setBackgroundColor(Color.rgb(243, 118, 0));

        // A fresh listener per bind holds this row's shopItem and holder; the position is read
        // only when deletion is confirmed.
        holder.deleteFrame.setOnClickListener(new WagamachiDeleteListener(this, shopItem, holder));

        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(14 * activity.getZoomScale());

        FrameLayout.LayoutParams deleteTextLayoutParams = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        deleteTextLayoutParams.gravity = Gravity.CENTER;

        holder.deleteText.setLayoutParams(deleteTextLayoutParams);

        // ライン
        FrameLayout.LayoutParams lineLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // One raw pixel, not scaled by unitSize, replacing the MATCH_PARENT height; gravity pins
        // it to the row bottom.
        lineLayoutParams.height = 1;
        lineLayoutParams.gravity = Gravity.BOTTOM;
        holder.lineView.setLayoutParams(lineLayoutParams);
        holder.lineView.setBackgroundColor(Color.rgb(184, 184, 184));

        //
        // 最後にswipeLayoutのレイアウトをセット
        //
        FrameLayout.LayoutParams swipeLayoutLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        holder.swipeLayout.setLayoutParams(swipeLayoutLayoutParams);

        // Hands the row and position to the swipe library's item manager, which keeps open or
        // closed state per position across recycling.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public WagamachiViewHolder onCreateViewHolder(ViewGroup v, int viewType) {

        // Not attached here; RecyclerView adds the row itself.
        View rootView = LayoutInflater.from(v.getContext()).inflate(R.layout.row_shop_edit, v, false);
        rootView.setBackgroundColor(Color.WHITE);
        this.context = v.getContext();
        this.activity = (RootActivityImpl) this.context;

        WagamachiViewHolder viewHolder = new WagamachiViewHolder(rootView);

        return viewHolder;
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds rows from the removed index on; e.g. deleting index 0 of 3 leaves 2 and rebinds
        // from 0 with new positions.
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Holders come only from onCreateViewHolder, which creates WagamachiViewHolder.
        bindRow((WagamachiViewHolder) holder, position);
    }
}
