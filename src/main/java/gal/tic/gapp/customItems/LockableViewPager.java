/*
 * Wraps ViewPager so that page swiping can be turned off. While swipeable is false, both touch
 * hooks return false without calling the ViewPager code. Both constructors start unlocked, and
 * setSwipeable can change the flag at any time.
 */
package gal.tic.gapp.customItems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {

    private boolean swipeable;

    public LockableViewPager(Context context) {
        super(context);
        this.swipeable = true;
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.swipeable = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.swipeable) {
            return super.onInterceptTouchEvent(ev);
        }

        // Returning false from the intercept hook leaves drags with the child views, and returning
        // false from onTouchEvent keeps the pager from moving pages.
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.swipeable) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
