// Small replacement for SwipeMenuListView's menu creator: fills in the menu of a swiped row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
