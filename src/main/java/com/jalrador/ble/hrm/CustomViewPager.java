/*
 * Reports map views as scrollable so horizontal drags on a map pan the map instead of switching
 * pages; every other view gets ViewPager's own scroll check.
 */
package com.jalrador.ble.hrm;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Lets views from the "maps." package handle their own scrolling
 * so the pager does not interfere with the map.
 */
public class CustomViewPager extends ViewPager {

    private static final String LOGTAG = "JPTEST_" + CustomViewPager.class.getSimpleName();

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View scrollingView, boolean checkV, int dx, int x, int y) {
        if(scrollingView != null) {
            // The check goes by the package of the view's runtime class, not by its id or declared
            // type.
            Class c = scrollingView.getClass();
            if(c != null) {
                Package p = c.getPackage();
                if(p != null) {
                    String name = p.getName();
                    if(name != null) {
                        // Returning true tells ViewPager the child consumes the drag in direction
                        // dx, so the pager does not intercept it.
                        if (name.startsWith("maps.")) {
                            return true;
                        }
                    }
                    else {
                        Log.e(LOGTAG, "canScroll() ERROR name is NULL");
                    }
                }
                else {
                    Log.e(LOGTAG, "canScroll() ERROR p is NULL");
                }
            }
            else {
                Log.e(LOGTAG, "canScroll() ERROR c is NULL");
            }
        }
        else {
            Log.e(LOGTAG, "canScroll() ERROR scrollingView is NULL");
        }

        // The null checks above only log; a view that fails them falls through to this default
        // check.
        return super.canScroll(scrollingView, checkV, dx, x, y);
    }
}
