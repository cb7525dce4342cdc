/*
 * ViewPager subclass whose only addition is a public field for the page view currently shown;
 * paging behaviour is unchanged.
 */
package com.velraren.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo gallery's pager.
 */
public class PhotoViewPager extends ViewPager {

    /**
     * View of the active page, if any; the gallery clears it when another page is selected.
     */
    public View activeView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
