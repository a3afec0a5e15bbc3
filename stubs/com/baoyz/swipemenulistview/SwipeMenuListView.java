// Small replacement for com.baoyz's SwipeMenuListView: a ListView whose rows open a menu of buttons
// when swiped sideways; the menu is made by a SwipeMenuCreator and its clicks go to a listener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Unlike the library, the row content never slides and nothing animates: the menu's buttons just
 * appear over one end of the row when it opens and vanish when it closes.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private OnMenuStateChangeListener menuStateChangeListener;
    // Sign of the finger's sideways movement that opens a menu: negative = leftwards (menu at the
    // right end), positive = rightwards (menu at the left end).
    private int swipeDirection = -1;
    private MenuAdapter menuAdapter;
    private int openPosition = -1;

    private float downX;
    private float downY;
    private int downPosition = -1;
    private boolean swiping;
    private boolean swipeBlocked;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        menuStateChangeListener = listener;
    }

    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = -1;
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            swipeBlocked = false;
            Row row = rowAt(ev.getX(), ev.getY());
            downPosition = row == null ? -1 : row.position;
            // A touch anywhere but on the open menu's buttons closes that menu.
            if (row == null || !row.isOnMenu(ev.getX())) {
                setOpenPosition(-1);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipeIfNeeded(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            startSwipeIfNeeded(ev);
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            if (swipeListener != null) {
                swipeListener.onSwipeEnd(downPosition);
            }
            if (action == MotionEvent.ACTION_UP) {
                // Any net movement in the opening direction opens the menu on release, whereas the
                // library opens only past half the menu's width or on a fling.
                boolean open = (ev.getX() - downX) * swipeDirection > 0;
                setOpenPosition(open ? downPosition : -1);
            }
        }
        return true;
    }

    // Starts a swipe once the finger has moved sideways beyond the touch slop, more than it moved
    // up or down; a gesture that first moved vertically stays a scroll.
    private boolean startSwipeIfNeeded(MotionEvent ev) {
        if (swiping) {
            return true;
        }
        if (swipeBlocked || menuCreator == null || downPosition < 0 || !isSwipeEnabled(downPosition)) {
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        if (dy > touchSlop && dy >= dx) {
            swipeBlocked = true;
            return false;
        }
        if (dx <= touchSlop || dx <= dy) {
            return false;
        }
        swiping = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Cancels the list's pending tap, long press and pressed state.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (swipeListener != null) {
            swipeListener.onSwipeStart(downPosition);
        }
        return true;
    }

    private boolean isSwipeEnabled(int position) {
        ListAdapter adapter = menuAdapter == null ? null : menuAdapter.getWrappedAdapter();
        return !(adapter instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) adapter).getSwipEnableByPosition(position);
    }

    private Row rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof Row ? (Row) child : null;
    }

    // Opens the menu of the row at this adapter position (-1: none), closing any other.
    private void setOpenPosition(int position) {
        int oldPosition = openPosition;
        if (oldPosition == position) {
            return;
        }
        openPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Row) {
                ((Row) child).showMenu(((Row) child).position == position);
            }
        }
        if (menuStateChangeListener != null && oldPosition != -1) {
            menuStateChangeListener.onMenuClose(oldPosition);
        }
        if (menuStateChangeListener != null && position != -1) {
            menuStateChangeListener.onMenuOpen(position);
        }
    }

    // One list row: the adapter's view, with the menu's buttons laid over one end when open.
    private class Row extends FrameLayout {
        int position;
        View content;
        SwipeMenu menu;
        LinearLayout menuView;

        Row(Context context) {
            super(context);
        }

        void setContent(View view) {
            if (view == content) {
                return;
            }
            if (content != null) {
                removeView(content);
            }
            content = view;
            ViewGroup.LayoutParams old = view.getLayoutParams();
            int height = old == null ? LayoutParams.WRAP_CONTENT : old.height;
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }

        void showMenu(boolean show) {
            if (show && menuView == null) {
                buildMenu();
            }
            if (menuView != null) {
                menuView.setVisibility(show ? VISIBLE : GONE);
            }
        }

        boolean isOnMenu(float x) {
            if (menuView == null || menuView.getVisibility() != VISIBLE) {
                return false;
            }
            float rowX = x - getLeft();
            return rowX >= menuView.getLeft() && rowX < menuView.getRight();
        }

        private void buildMenu() {
            if (menuCreator == null) {
                return;
            }
            // The creator runs when a row first opens, once per recycled Row, while the library's
            // adapter runs it as each row view is made.
            menu = new SwipeMenu();
            menuCreator.create(menu);
            menuView = new LinearLayout(getContext());
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                menuView.addView(createButton(items.get(i), i));
            }
            int gravity = swipeDirection < 0 ? Gravity.RIGHT : Gravity.LEFT;
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, gravity));
        }

        private View createButton(SwipeMenuItem item, final int index) {
            ImageView button = new ImageView(getContext());
            if (item.backgroundResId != 0) {
                button.setBackgroundResource(item.backgroundResId);
            }
            if (item.iconResId != 0) {
                button.setImageResource(item.iconResId);
            }
            button.setScaleType(ImageView.ScaleType.CENTER);
            int width = item.width > 0 ? item.width : LinearLayout.LayoutParams.WRAP_CONTENT;
            button.setLayoutParams(new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener returns true to keep the menu open.
                    if (menuItemClickListener == null
                            || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                        setOpenPosition(-1);
                    }
                }
            });
            return button;
        }
    }

    // Wraps the program's adapter so each of its row views sits in a Row; having no headers or
    // footers, HeaderViewListAdapter passes every other call straight to the wrapped adapter.
    private class MenuAdapter extends HeaderViewListAdapter {

        MenuAdapter(ListAdapter wrapped) {
            super(null, null, wrapped);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            row.position = position;
            row.setContent(getWrappedAdapter().getView(position, row.content, parent));
            row.showMenu(position == openPosition);
            return row;
        }
    }
}
