/*
 * Shows shop rows by reusing the inherited row binding and then restyling it. bindRow first points
 * the activity's storage paths at the container app's storage path, then runs the parent binding,
 * then hides the row's icons, sets the divider line and recolors text. Because the restyling runs
 * after super.bindRow, its visibility and colors replace whatever the parent binding set on the
 * same views. onBindViewHolder routes every RecyclerView bind through bindRow.
 */
package app.shopedit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Shop info rows reuse the ShopSearchListAdapter row binding, then hide the row's icons and recolor the
 * shop code and distance text.
 */
public class ShopInfoAdapter extends ShopSearchListAdapter {

    public ShopInfoAdapter(List shops) {
        super(shops);
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void bindRow(ShopViewHolder holder, int position) {
        String appId = AppCommonData.getInstance().getContainerAppId();
        // Runs before super.bindRow on every bind, so the inherited binding sees storage paths for
        // the current container app id.
        activity.initStoragePaths(appId,
                AppSettings.getInstance(context).getStoragePath(appId));
        super.bindRow(holder, position);
        setupDivider(holder);
        applyTextColors(holder);
    }

    public void applyTextColors(ShopViewHolder holder) {
        holder.shopCodeText.setTextColor(Color.rgb(34, 34, 34));
        holder.distanceText.setTextColor(Color.rgb(230, 4, 4));
    }

    public void setupDivider(ShopViewHolder holder) {
        holder.shopImage.setVisibility(View.GONE);
        holder.distanceImage.setVisibility(View.GONE);
        holder.shopCodeImage.setVisibility(View.GONE);
        String imagePath = AppSettings.getInstance(context).getImageDirectory() + "common/common_line.png";
        Bitmap lineImage = BitmapLoader.loadBitmap(new File(imagePath).getAbsolutePath());
        Bitmap originBitmap = null;
        // When zoomed, the divider is stretched to the activity's scale width while keeping its
        // original height; at zoom scale 1 the image is used as loaded. The image is reloaded from
        // disk on each bind.
        if (activity.getZoomScale() != 1f) {
            originBitmap = CommonMethod.scaleBitmap(lineImage, activity.getScale(), lineImage.getHeight());
        } else {
            originBitmap = lineImage;
        }
        holder.lineImage.setImageBitmap(originBitmap);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast assumes onCreateViewHolder always supplies a ShopViewHolder, which the
        // inherited creation returns.
        bindRow((ShopViewHolder) holder, position);
    }
}
