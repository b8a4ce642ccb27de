/*
 * Viewfinder that draws only a mask around the framing rectangle, plus the result bitmap when one
 * is set. The shown onDraw does not call the superclass version.
 */
package jp.gartador.rakuen.common.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * カスタムファインダービュー
 */
public class CustomViewFinderView extends ViewfinderView{
    public CustomViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Recomputes framingRect and previewSize. Nothing is drawn until both are known.
        refreshSizes();

        Rect frame = framingRect;
        com.journeyapps.barcodescanner.Size previewFrame = previewSize;
        if (frame == null || previewFrame == null) {
            return;
        }

        // Get the view dimensions
        int width = getWidth();
        int height = getHeight();

        // Set the mask color
        int color;

        if (resultBitmap != null) {
            // The result color is used for the mask while a result bitmap is shown.
            color = resultColor;
        } else {
            color = maskColor;
        }

        paint.setColor(color);

        // Draw the non-scanning area
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The left and right bands reach frame.bottom + 1, and the right band starts at
        // frame.right + 1, so the four bands cover everything outside the frame up to its
        // inclusive edges.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // If a result bitmap is set, draw it over the frame
        if (resultBitmap != null) {
            // An alpha of 160 out of 255 draws the bitmap at about 63% opacity over the frame.
            paint.setAlpha(160);
            canvas.drawBitmap(this.resultBitmap, null, frame, paint);
        }
    }
}
