package navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 角丸の半透明の背景に1行の文字を出すラベル（地図のクレジット表示）。
 */
public class TextArrowCell extends TextView {
    public int backgroundColor = 0;
    public float cornerRadius = 0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public TextArrowCell(Context context) {
        super(context);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(pad * 2, pad, pad * 2, pad);
    }

    public void setText(String text) {
        super.setText(text);
    }

    /** 文字サイズをピクセルで指定 */
    public void setTextSize(int px) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(backgroundColor);
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        super.onDraw(canvas);
    }
}
