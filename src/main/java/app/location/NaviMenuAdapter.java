/*
 * Supplies the rows of a RecyclerView menu list from a list of MenuItem2 entries.
 * onCreateViewHolder inflates one row layout, and bindItem styles that row according to whether
 * the entry at that position is a category or an ordinary item. Category rows hide the icon, use
 * light text and a taller row. Item rows show an icon bitmap scaled by the activity's zoom scale
 * and use dark text. The adapter keeps the caller's list reference rather than a copy, and reads
 * it on every count and bind.
 */
package app.location;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.MenuItem2;

import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

public class NaviMenuAdapter extends RecyclerView.Adapter {

    private final RootActivityImpl activity;
    /**
     * Elements are cast to MenuItem2 in bindItem, so any other element type fails there at bind
     * time.
     */
    private final List items;
    /**
     * Heights are in dp and are converted to pixels on every bind through CommonMethod.dpToPx.
     */
    private final int categoryHeightDp = 32;
    private final int itemHeightDp = 28;
    private final int categoryTextColor = Color.rgb(225, 225, 225);
    private final int itemTextColor = Color.rgb(26, 26, 26);

    public NaviMenuAdapter(RootActivityImpl a, List b)
    {
        activity = a;
        items = b;
    }

    public static class NaviMenuViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final LinearLayout rowLayout;
        private final TextView labelView;

        public NaviMenuViewHolder(View v) {
            super(v);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Element ");
                    sb.append(getAdapterPosition());
                    sb.append(" clicked.");

                }
            });

            // These ids must exist in the inflated row layout, otherwise findViewById yields null
            // and the getters hand null to bindItem.
            rowLayout = v.findViewById(R.id.layoutView);
            iconView = v.findViewById(R.id.imageView);
            labelView = v.findViewById(R.id.textView);
        }

        public ImageView getIconView() {
            return iconView;
        }

        public LinearLayout getRowLayout() {
            return rowLayout;
        }

        public TextView getLabelView() {
            return labelView;
        }
    }

    /**
     * Both branches set icon visibility, text color and row height, because holders are recycled.
     * A branch that skipped a property would leave whatever the previous entry bound to that
     * holder.
     */
    public void bindItem(NaviMenuViewHolder holder, int position)
    {
        MenuItem2 item = (MenuItem2)items.get(position);

        if (item.getType() == MenuItem2.MenuItemType.CATEGORY)
        {
            holder.getIconView().setVisibility(View.GONE);
            holder.getLabelView().setTextColor(categoryTextColor);
            // The height is written straight into the row's existing LayoutParams object rather
            // than into a new one.
            holder.getRowLayout().getLayoutParams().height = CommonMethod.dpToPx(activity, categoryHeightDp);
        }
        else
        {
            holder.getIconView().setVisibility(View.VISIBLE);
            holder.getIconView().setImageBitmap(CommonMethod.loadScaledBitmap(item.getIconPath(), activity.getZoomScale()));
            holder.getLabelView().setTextColor(itemTextColor);
            holder.getRowLayout().getLayoutParams().height = CommonMethod.dpToPx(activity, itemHeightDp);
        }

        // Background color and title are applied to both entry types.
        holder.getRowLayout().setBackgroundColor(item.getBackgroundColor());

        holder.getLabelView().setText(item.getTitle());

    }

    @Override
    public NaviMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the inflater build layout params suited to it.
        View shoppingView = inflater.inflate(R.layout.doggys_navi_menu_list_row, parent, false);
        NaviMenuViewHolder viewHolder = new NaviMenuViewHolder(shoppingView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NaviMenuViewHolder) holder, position);
    }
}
