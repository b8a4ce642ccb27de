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
        b();

        // Nothing is drawn until both rectangles are set.
        Rect frame = o;
        Rect previewFrame = p;
        if (frame == null || previewFrame == null) {
            return;
        }

        // Get the view dimensions
        int width = getWidth();
        int height = getHeight();

        // Set the mask color
        int color;

        if (e != null) {
            color = g;
        } else {
            color = f;
        }

        d.setColor(color);

        // Draw the non-scanning area
        canvas.drawRect(0, 0, width, frame.top, d);
        // The +1 keeps the frame's right and bottom edges unmasked. For a frame spanning 100..300,
        // the right band starts at 301.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, d);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, d);
        canvas.drawRect(0, frame.bottom + 1, width, height, d);

        // If a result bitmap is set, draw it over the frame
        if (e != null) {
            // 160 of 255 is about 63% opaque.
            d.setAlpha(160);
            canvas.drawBitmap(this.e, null, frame, d);
        }
    }
}
