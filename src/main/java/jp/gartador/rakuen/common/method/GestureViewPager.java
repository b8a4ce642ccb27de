/*
 * ViewPager whose swiping can be switched off through swipeEnabled and which feeds every touch to
 * an optional GestureDetector. The detector sees each event before normal dispatch, even while
 * swiping is off, so gesture callbacks keep working on a locked pager.
 */
package jp.gartador.rakuen.common.method;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * スワイプの有効・無効を切り替え可能なViewPager
 */

public class GestureViewPager extends ViewPager {
    private GestureDetector gestureDetector = null;
    public boolean swipeEnabled=true;

    public GestureViewPager(Context context) {
        super(context);
    }
    public void setGestureListener(Activity activity, GestureDetector.SimpleOnGestureListener onGestureListener){
        // Replaces any earlier detector; until this is called, dispatchTouchEvent passes events
        // straight through.
        gestureDetector = new GestureDetector(activity, onGestureListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(gestureDetector != null){
            // The detector's result is ignored; normal dispatch always follows.
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if(!swipeEnabled){return false;}
        // While swipes are on, each intercept check asks the parent not to take the touch, so
        // enclosing scroll views don't steal horizontal drags.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!swipeEnabled){return false;}
        super.onTouchEvent(ev);
        // Returns true whatever the base class did, so the pager consumes every touch it receives
        // while swipes are on.
        return true;
    }
}
