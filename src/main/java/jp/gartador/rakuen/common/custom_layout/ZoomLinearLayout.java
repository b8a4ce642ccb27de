/*
 * Pinch-zooms and pans the first child view of this LinearLayout. A ScaleGestureDetector feeds
 * onScale, which keeps a running scale clamped to between 1 and 4. A touch listener runs a small
 * NONE/DRAG/ZOOM state machine that turns one-finger moves into a translation. After each event in
 * DRAG or ZOOM mode, the translation is clamped to the zoomed content's bounds, and
 * updateTransform writes scale and translation to the child together. An optional GestureDetector,
 * installed through setSimpleGestureListener, sees every touch first in dispatchTouchEvent.
 */
package jp.gartador.rakuen.common.custom_layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

// レイアウト（ズーム機能）
public class ZoomLinearLayout extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private enum ZoomMode { NONE, DRAG, ZOOM }
    /**
     * The mode becomes DRAG on a first finger only when zoomed in, ZOOM on a second finger, and
     * DRAG again when one of the two fingers lifts.
     */
    private ZoomMode mode = ZoomMode.NONE;

    /**
     * lastScaleFactor is 0 before the first onScale call and after any skipped one.
     */
    private float scale = 1.0f, lastScaleFactor = 0;
    private float dragStartX = 0f, dragStartY = 0f;
    private float translateX = 0, translateY = 0;
    /**
     * The translation saved at ACTION_UP; a new drag starts from it, so panning adds up across
     * gestures.
     */
    private float lastTranslateX = 0, lastTranslateY = 0;
    private GestureDetector gestureDetector = null;

    public ZoomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    /**
     * Only the child at index 0 is transformed; any other children keep their own scale and
     * position.
     */
    private void updateTransform() {
        getContentView().setScaleX(scale);
        getContentView().setScaleY(scale);
        getContentView().setTranslationX(translateX);
        getContentView().setTranslationY(translateY);
    }

    private View getContentView() {
        return this.getChildAt(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The optional detector only observes the event, which still goes through normal dispatch
        // to the children and the touch listener.
        if(gestureDetector != null)
            gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

        // ズーム中は常に呼び出される
        // スケールファクタを取得
        float scaleFactor = scaleGestureDetector.getScaleFactor();

        // When the factor's sign differs from the previous nonzero one, this event is not applied
        // and the memory is cleared, so the next factor is applied normally.
        if (lastScaleFactor != 0
                && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
            lastScaleFactor = 0;
        } else {
            // 拡大率は1倍～4倍に制限する
            scale *= scaleFactor;
            // Example: scale 3.5 times factor 1.2 gives 4.2, which is clamped to 4; scale 1.0
            // times 0.9 gives 0.9, which is clamped to 1.
            scale = Math.max(1f, Math.min(scale, 4.0f));
            lastScaleFactor = scaleFactor;
        }

        // ズーム操作のときはtrueを返す
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {

        // ズーム開始のタイミングで呼び出される

        // 処理を続ける場合はtrueを返す
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        // ズーム終了のタイミングで呼び出される
    }

    public void initGestures(Context context) {

        // スケールジェスチャー設定
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                    {
                        // At scale 1 the content fills the view, so a single finger does not start
                        // a drag.
                        if (scale > 1f) {
                            mode = ZoomMode.DRAG;
                            // Storing the touch point minus the last translation lets MOVE compute
                            // the last translation plus the finger's delta: with a last
                            // translation of 100 and a down at 300, the start is 200, and a move
                            // to 350 gives a translation of 150.
                            dragStartX = event.getX() - lastTranslateX;
                            dragStartY = event.getY() - lastTranslateY;
                        }
                    }
                    break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        mode = ZoomMode.ZOOM;
                    }
                    break;

                    case MotionEvent.ACTION_MOVE:
                    {
                        if (mode == ZoomMode.DRAG) {
                            translateX = event.getX() - dragStartX;
                            translateY = event.getY() - dragStartY;
                        }
                    }
                    break;

                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        mode = ZoomMode.DRAG;
                        // Picks the finger that stays down, taking two pointers as given, and
                        // rebases the drag on it using the current translation so the content does
                        // not jump.
                        int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                        dragStartX = event.getX(remainingIndex) - translateX;
                        dragStartY = event.getY(remainingIndex) - translateY;
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    {

                        mode = ZoomMode.NONE;
                        lastTranslateX = translateX;
                        lastTranslateY = translateY;

                    }
                    break;
                }

                // The scale detector gets each event after the mode update, so onScale has already
                // changed scale before the clamp below runs.
                scaleDetector.onTouchEvent(event);

                // onScale never lets scale drop below 1, so this runs in any DRAG or ZOOM mode;
                // the parent is asked not to intercept so that a scrolling container does not take
                // over the gesture.
                if (((mode == ZoomMode.DRAG && scale >= 1f) || mode == ZoomMode.ZOOM) && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The limit equals width*(scale-1)/2: a width of 1000 at scale 2 gives
                    // (1000-500)/2*2 = 500, so the translation stays within ±500 pixels.
                    float maxTranslateX = ((getContentView().getWidth() - getContentView().getWidth() / scale) / 2 * scale);
                    float maxTranslateY = ((getContentView().getHeight() - getContentView().getHeight() / scale) / 2 * scale);
                    translateX = Math.min(Math.max(translateX, -maxTranslateX), maxTranslateX);
                    translateY = Math.min(Math.max(translateY, -maxTranslateY), maxTranslateY);

                    // 拡大率と移動量を子ビューに反映する
                    updateTransform();
                }

                // Consuming every event keeps MOVE, POINTER_UP and UP coming to this listener.
                return true;
            }
        });
    }

    public void setSimpleGestureListener(Activity activity, GestureDetector.SimpleOnGestureListener listener) {
        gestureDetector = new GestureDetector(activity, listener);
    }
}
