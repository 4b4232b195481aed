package ru.talvovan.app_288000040891.utils;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Sets a ViewPager2 up to page vertically.
 */
public class VerticalViewPager {
    public static void configure(ViewPager2 pager) {
        if (pager != null) {
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        }
    }
}
