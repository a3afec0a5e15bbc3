// Small replacement for SwipeMenuListView's adapter base class: a BaseAdapter whose rows can all be
// swiped unless a subclass says otherwise.
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
