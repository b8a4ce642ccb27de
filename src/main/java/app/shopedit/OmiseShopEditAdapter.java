/*
 * Drives a swipeable, drag-sortable shop list for editing, binding each ShopInfo in items to one
 * row_shop_edit row. onCreateViewHolder inflates the row and records the context and activity,
 * which bindRow and the delete listener read later. bindRow sizes every view from unitSize, loads
 * icon bitmaps from the app image directory, and wires the row's taps. Swiping reveals reload and
 * delete buttons, and delete hands off to OmiseDeleteListener, which calls back into
 * hasDuplicateEntry and removeItem. Dragging starts from the handle's touch listener, and
 * onItemMove swaps entries, saves the order, then notifies the view.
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

public class OmiseShopEditAdapter extends RecyclerSwipeAdapter implements ItemTouchAdapter {

    public boolean editing = false;

    private RecyclerItemBinder listener;
    private ShopOrderStore orderListener;

    /**
     * Set in onCreateViewHolder, not the constructor, so it is null until the first row exists;
     * bindRow and OmiseDeleteListener only run on created rows.
     */
    Context context;

    /**
     * Both the constructor and onCreateViewHolder cast to RootActivityImpl, so the context must be
     * one or a ClassCastException follows.
     */
    RootActivityImpl activity;

    List items;

    DisplayMetrics displayMetrics;

    /**
     * Pixels per layout unit, recomputed in every bindRow; row height, margins and button width
     * are multiples of it.
     */
    int unitSize;

    public OmiseShopEditAdapter(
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

    // 同じショップIDでURLが異なる登録があるか
    final boolean hasDuplicateEntry(String ulrStr, int shopId) {

        // The loop also visits the tapped entry, but its URL equals ulrStr, so only a different
        // entry sharing the shop ID returns true.
        for (ShopInfo info : (List<ShopInfo>) items) {
            if (info.getShopId() == shopId && !info.getUrl().equals(ulrStr)) {
                return true;
            }
        }

        return false;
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
        // Swapped before saveOrder so the stored order already reflects the move; e.g. [A, B, C]
        // moved from 0 to 1 becomes [B, A, C].
        Collections.swap(items, fromPosition, toPosition);
        orderListener.saveOrder(items);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class OmiseViewHolder extends RecyclerView.ViewHolder implements
        SelectableViewHolder {
        public final SwipeLayout swipeLayout;
        public final FrameLayout rowFrame;
        public final LinearLayout buttonLayout;
        public final FrameLayout reloadFrame;
        public final FrameLayout deleteFrame;
        public final ImageView iconMinus;
        public final FrameLayout textFrame;
        public final TextView shopNameText;
        public final ImageView handleIcon;
        public final FrameLayout lineView;
        public final TextView deleteText;

        public OmiseViewHolder(final View v) {
            super(v);

            swipeLayout = v.findViewById(R.id.swipe_layout);

            // 行要素
            rowFrame = v.findViewById(R.id.frame_row_edit_shop);

            // 左スワイプ時のボタン
            buttonLayout = v.findViewById(R.id.liner_button);
            reloadFrame = v.findViewById(R.id.frame_reload);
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
            // Light gray marks the row while it is picked up.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Color 0 is fully transparent ARGB, which removes the selection gray.
            itemView.setBackgroundColor(0);
        }
    }

    public void bindRow(final OmiseViewHolder holder, final int position) {

        final ShopInfo shopInfo = (ShopInfo) items.get(position);
        // 1dp in pixels divided by activity.scaleFactor2, truncated by the cast; e.g. density 3.0
        // and scaleFactor2 1.0 give 3, making the row below 66 × 3 = 198 px tall.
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
                // Tapping the row body closes a row left swiped open; the minus icon below opens
                // it.
                holder.swipeLayout.close();
            }
        });

        // 行内のマイナス・ハンドル

        String filePath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/edit_icon_minus.png";
        File iconFile = new File(filePath);
        // couponListReady switches the icon from the omiseapp directory to the ofurosearch one;
        // the change icon below makes the same switch.
        if (activity.couponListReady){
            String filePath2 = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/edit_icon_minus.png";
            iconFile = new File(filePath2);
        }

        Bitmap minusIconBM = BitmapLoader.loadBitmap(iconFile.getAbsolutePath());
        Bitmap resizedIconMinusBM = minusIconBM;

        // Rescaled only when zoom differs from 1; e.g. a 40×40 icon at zoom 1.5 becomes 60×60. The
        // resized width feeds the text margin below.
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
        // Text begins 16 units past the minus icon, whose own left margin is 10 units; e.g.
        // unitSize 3 and a 60 px icon give 78 + 60 = 138 px.
        textLayoutParams.leftMargin = 26 * unitSize + resizedIconMinusBM.getWidth();
        holder.textFrame.setLayoutParams(textLayoutParams);

        holder.shopNameText.setTextSize(14 * activity.getZoomScale());
        holder.shopNameText.setTypeface(Typeface.DEFAULT_BOLD);
        holder.shopNameText.setText(shopInfo.getName());
        // One line with an end ellipsis keeps long names inside the fixed 66-unit row.
        holder.shopNameText.setMaxLines(1);
        holder.shopNameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.shopNameText.setTextColor(Color.rgb(34, 34, 34));

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        holder.shopNameText.setLayoutParams(layoutParams2);

        String filePath2 = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/edit_icon_change.png";
        File changeIconFile = new File(filePath2);
        if (activity.couponListReady){
            String filePath3 = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/edit_icon_change.png";
            changeIconFile = new File(filePath3);
        }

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
                // Drag start is requested only on the initial press; returning false does not
                // consume the event.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    // Hands the holder to the RecyclerItemBinder passed to the constructor as
                    // dragStartListener.
                    listener.bindViewHolder(holder);
                }
                return false;
            }
        });

        // 左スワイプ時のボタン領域
        FrameLayout.LayoutParams reloadButtonLayoutParams = new FrameLayout.LayoutParams(
            150 * unitSize,
            LinearLayout.LayoutParams.MATCH_PARENT
        );
        // The swiped-out area holding both reload and delete is 150 units wide, e.g. 450 px at
        // unitSize 3.
        holder.buttonLayout.setLayoutParams(reloadButtonLayoutParams);

        // 左スワイプ時の再読み込みボタン
        String reloadImgPath = AppSettings.getInstance(context).getImageDirectory() + "omiseapp/edit_btn_reload.png";
        Bitmap reloadBtnImgBM = BitmapLoader.loadBitmap((new File(reloadImgPath).getAbsolutePath()));
        Bitmap resizedReloadBtnImgBM = reloadBtnImgBM;

        if (activity.getZoomScale() != 1) {
            resizedReloadBtnImgBM = CommonMethod.scaleBitmap(
                reloadBtnImgBM,
                reloadBtnImgBM.getWidth() * activity.getZoomScale(),
                reloadBtnImgBM.getHeight() * activity.getZoomScale()
            );
        }

        holder.reloadFrame.setBackground(new BitmapDrawable(context.getResources(), resizedReloadBtnImgBM));

        holder.reloadFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value under activity.appId is blanked and forceUpdate2 set before
                // navigateTo, so both are in place when load_app_omise is opened with this row's
                // shop ID.
                AppSettings.getInstance(activity).putString(activity.appId, "");
                activity.forceUpdate2 = true;
                Bundle bundle = new Bundle();
                bundle.putInt("SHOP_ID", shopInfo.getShopId());
                activity.navigateTo("ShopFensaNorAdapter", "load_app_omise", bundle);
            }
        });

        // couponListReady gives a solid red button; otherwise bookmark mode or dataReady gives an
        // image background; with none of these flags no background is set here.
        if (activity.couponListReady){
            holder.deleteFrame.setBackgroundColor(Color.rgb(242, 31, 2));
        } else
        if (activity.isBookmarkMode || activity.dataReady) {
            String imgPath = AppSettings.getInstance(context).getImageDirectory() + "omiseapp/edit_btn_delete.png";
            Bitmap btnImgBM = BitmapLoader.loadBitmap((new File(imgPath).getAbsolutePath()));
            Bitmap resizedBtnImgBM = btnImgBM;

            if (activity.getZoomScale() != 1) {
                resizedBtnImgBM = CommonMethod.scaleBitmap(
                    btnImgBM,
                    btnImgBM.getWidth() * activity.getZoomScale(),
                    btnImgBM.getHeight() * activity.getZoomScale()
                );
            }

            holder.deleteFrame.setBackground(new BitmapDrawable(context.getResources(), resizedBtnImgBM));
        }

        // A new listener per bind captures this row's shopInfo and holder; the row position is
        // read only when it fires.
        holder.deleteFrame.setOnClickListener(new OmiseDeleteListener(this, shopInfo, holder));

        holder.deleteText.setText("削除");
        holder.deleteText.setTextColor(Color.rgb(255, 255, 255));
        holder.deleteText.setTextSize(12 * activity.getZoomScale());

        FrameLayout.LayoutParams deleteTextLayoutParams = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        deleteTextLayoutParams.gravity = Gravity.CENTER;

        holder.deleteText.setLayoutParams(deleteTextLayoutParams);

        // Hidden in the same modes that load the image background; INVISIBLE keeps the label's
        // layout space.
        if (activity.isBookmarkMode || activity.dataReady) {
            holder.deleteText.setVisibility(View.INVISIBLE);
        }

        // ライン
        FrameLayout.LayoutParams lineLayoutParams = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );

        // Replaces the MATCH_PARENT height with one raw pixel, not a unit multiple, so the divider
        // stays one pixel thick at any scale.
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

        // Registers the row and position with the swipe library's item manager, which keeps each
        // position's open or closed state across recycling.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public OmiseViewHolder onCreateViewHolder(ViewGroup v, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself.
        View rootView = LayoutInflater.from(v.getContext()).inflate(R.layout.row_shop_edit, v, false);
        rootView.setBackgroundColor(Color.WHITE);
        this.context = v.getContext();
        this.activity = (RootActivityImpl) this.context;

        OmiseViewHolder viewHolder = new OmiseViewHolder(rootView);

        return viewHolder;
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Rebinds rows from the removed position on so listeners and swipe state get shifted
        // positions; e.g. removing index 1 of 4 leaves 3 items, range start 1, count 3.
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Holders come only from onCreateViewHolder, which creates OmiseViewHolder, so the cast
        // holds.
        bindRow((OmiseViewHolder) holder, position);
    }

}
