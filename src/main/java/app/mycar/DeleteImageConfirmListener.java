/*
 * Runs when Yes is chosen in the delete-image dialog. It reloads the no-image bitmap, scales it by
 * the activity's zoom when that is not exactly 1.0, shows it in the long-pressed view and stores
 * an empty URL for that page's car. An empty URL is what the long-press check and the adapter
 * treat as no chosen image.
 */
package app.mycar;

import android.content.DialogInterface;

import app.settings.CarInfoList;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;

import jp.gartador.rakuen.common.method.CommonMethod;

class DeleteImageConfirmListener implements DialogInterface.OnClickListener{

    final ImageLongClickListener l;
    DeleteImageConfirmListener(ImageLongClickListener l){
        this.l = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Yesの処理
        File imgFile = new File(AppSettings.getInstance(l.adapter.activity.getApplicationContext()).getImageDirectory() + "gnote/mycardate_noimage.png");
        l.adapter.image = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        if(l.adapter.activity.getZoomScale() != 1.0f){
            l.adapter.image = CommonMethod.scaleBitmap(l.adapter.image, l.adapter.image.getWidth() * l.adapter.activity.getZoomScale(), l.adapter.image.getHeight() * l.adapter.activity.getZoomScale());
        }
        l.imageView.setImageBitmap(l.adapter.image);
        AppSettings.getInstance(l.adapter.context).setCarImageUrl(((CarInfoList)l.adapter.cars.get(l.position)).getLatestResource(), "");
    }
}
