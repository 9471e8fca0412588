/*
 * Adds no behaviour to ViewPager; the two-argument constructor is the one the layout inflater
 * calls when view_pager is inflated from XML.
 */
package com.velvoria.ergsart_game.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the slideshow layout (view_pager).
 */
public class ViewPagerTemp extends ViewPager {

	public ViewPagerTemp(Context context) {
		super(context);
	}

	public ViewPagerTemp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
