/* Stand-in for material-intro (not served): the intro screen's pager, a plain androidx ViewPager. */
package com.heinrichreimersoftware.materialintro.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class FadeableViewPager extends ViewPager {

    public FadeableViewPager(Context context) {
        super(context);
    }

    public FadeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
