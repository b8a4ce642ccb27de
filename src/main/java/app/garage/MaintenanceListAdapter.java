/*
 * Turns a list of GarageModels.Idle records into RecyclerView rows that show a name, a scheduled
 * date, a work date and a status image. onCreateViewHolder stores the parent's context as the
 * hosting RootActivityImpl and its display metrics, and bindRow reads both, so no row can be bound
 * before a holder has been created. A row counts as done when its work date is non-empty and
 * neither "-" nor "null". Done rows get a white background and the ok image, the others a light
 * grey background and the ng image. All text sizes and the image are multiplied by the activity's
 * zoom scale.
 */
package app.garage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class MaintenanceListAdapter extends RecyclerView.Adapter
{
    private Context context;
    RootActivityImpl activity;
    /**
     * Raw list whose elements bindRow casts to GarageModels.Idle, so any other element type throws
     * ClassCastException when its row is bound.
     */
    private List items;


    public boolean initialized = false;
    DisplayMetrics displayMetrics;
    /**
     * Pixels in one dp divided by activity.scaleFactor2 and truncated, rewritten on every bind;
     * e.g. density 3.0 and scaleFactor2 1.5 give 2.
     */
    int pixelsPerDp;


    public MaintenanceListAdapter(List items)
    {
        super();
        this.items = items;
    }

    public class MaintenanceViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout rowFrame;
        TextView nameText;
        TextView scheduleTitleText;
        TextView scheduleDateText;
        TextView workTitleText;
        TextView workDateText;

        ImageView rightImage;
        public MaintenanceViewHolder(View itemView)
        {
            super(itemView);

            rowFrame = itemView.findViewById(R.id.list_maintance_frame_row);
            nameText = itemView.findViewById(R.id.maintance_name);
            scheduleTitleText = itemView.findViewById(R.id.maintance_des_schedule_title);
            scheduleDateText = itemView.findViewById(R.id.maintance_des_schedule_date);
            workTitleText = itemView.findViewById(R.id.maintance_des_work_title);
            workDateText = itemView.findViewById(R.id.maintance_des_work_date);
            rightImage = itemView.findViewById(R.id.img_maintance_right);
        }
    }

    /**
     * enable true paints the row white (255,255,255), false paints it grey (240,240,240).
     */
    private void setRowBackground(RelativeLayout row, boolean enable)
    {

        if(enable)
        {
            int red = 255;
            int green = 255;
            int blue = 255;
            row.setBackgroundColor(Color.rgb(red,green,blue));
        }
        else
        {
            int red = 240;
            int green = 240;
            int blue = 240;
            row.setBackgroundColor(Color.rgb(red,green,blue));
        }
    }


    public void bindRow(MaintenanceViewHolder holder, int position)
    {
        GarageModels.Idle item = (GarageModels.Idle)items.get(position);

        // 単位（dp）を画素数へ変換
        pixelsPerDp = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.scaleFactor2 );

        // 名前設定
        holder.nameText.setText(item.getName().isEmpty() ? "-" :item.getName());
        holder.nameText.setTextSize(15.0f * activity.getZoomScale());
        holder.nameText.setTextColor(Color.rgb(51, 51, 51));


        // 予定日付
        holder.scheduleDateText.setText(item.getScheduleDate().isEmpty() ? "-" :item.getScheduleDate());
        holder.scheduleDateText.setTextSize(12.0f * activity.getZoomScale());
        holder.scheduleDateText.setTextColor(Color.rgb(51,51,51));
        holder.scheduleTitleText.setTextSize(12.0f * activity.getZoomScale());


        // 実績日付
        holder.workDateText.setText(item.getWorkDate().isEmpty() || item.getWorkDate().equals("null") ? "-" : item.getWorkDate());
        holder.workDateText.setTextColor(Color.rgb(51,51,51));
        holder.workDateText.setTextSize(12.0f * activity.getZoomScale());
        holder.workTitleText.setTextSize(12.0f * activity.getZoomScale());

        // Starts from the ng image and switches to ok under the same done test used for the
        // background below, so icon and background always agree.
        String path = activity.getCommonDirPath() +  "bikeshop/status_ng.png";
        if(!item.getWorkDate().isEmpty() && !item.getWorkDate().equals("-") && !item.getWorkDate().equals("null"))
        {
            path =activity.getCommonDirPath() +  "bikeshop/status_ok.png";
        }


        setRowBackground(holder.rowFrame, !item.getWorkDate().isEmpty() && !item.getWorkDate().equals("-") && !item.getWorkDate().equals("null"));


        Bitmap bm = BitmapLoader.loadBitmap(new File(path).getAbsolutePath());

        float zoom = activity.getZoomScale();

        // Scales the loaded image by the zoom factor, e.g. a 40x40 bitmap at zoom 1.5 becomes
        // 60x60.
        Bitmap zoomImage = CommonMethod.scaleBitmap(bm, bm.getWidth() * zoom, bm.getHeight() * zoom);

        holder.rightImage.setImageBitmap(zoomImage);

    }
    @Override
    public MaintenanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mygarage_maintance_list_row, parent, false);

        context = parent.getContext();
        // The cast requires the list to be hosted directly by a RootActivityImpl context.
        activity = (RootActivityImpl) context;

        displayMetrics = context.getResources().getDisplayMetrics();


        //AppSettingsの読み込み
        AppSettings appSettings = AppSettings.getInstance(context);
        // Settings are reloaded each time a new holder is created, not once per adapter.
        appSettings.load();

        initialized = false;

        return new MaintenanceViewHolder(contactView);
    }
    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindRow((MaintenanceViewHolder)holder, position);


    }


}
