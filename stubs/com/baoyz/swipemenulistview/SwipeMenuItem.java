// Small replacement for SwipeMenuListView's SwipeMenuItem: one menu button's background, width
// and icon, given as resource ids and pixels (read by SwipeMenuListView when it builds the button).
package com.baoyz.swipemenulistview;

import android.content.Context;

/**
 * Unlike the library's item, no title can be set, only an icon.
 */
public class SwipeMenuItem {

    int backgroundResId;
    int width;
    int iconResId;

    // The context is not needed: resources are resolved when the button is built.
    public SwipeMenuItem(Context context) {
    }

    public void setBackground(int resId) {
        backgroundResId = resId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        iconResId = resId;
    }
}
