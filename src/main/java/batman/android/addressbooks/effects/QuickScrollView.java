/*
 * Lays a narrow bar and a label pin over a list and turns vertical drags on the bar into list
 * positions. init must run before any touch is handled: the first call builds the bar and pin, and
 * every call rebinds the list and the adapter, which also serves as the lookup. onTouchEvent maps
 * the finger's height to a row of that adapter, takes the list position and the pin text for that
 * row, and moves the list there. reset hides the pin and returns it to its base position.
 */
package batman.android.addressbooks.effects;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Fast-scroll bar laid over the right edge of a list. Dragging along the bar scrolls the list to
 * the row under the finger, at ValueLookup.getNumber, and shows that row's section text,
 * ValueLookup.getText, in a pin beside the finger. Touches left of the bar go on to the list.
 */
public class QuickScrollView extends FrameLayout {
    private ListView list;
    private Adapter adapter;
    private ValueLookup lookup;
    private int type;
    private View bar;
    private LinearLayout pin;
    private TextView pinText;
    /**
     * Width in pixels of the right-edge strip that accepts a touch-down; it is also the pin's
     * right margin, so the pin sits just left of that strip.
     */
    private int touchWidth;

    public QuickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * type 3 moves the pin along with the finger; any other type keeps it centred. style 1 draws
     * the bar, 0 leaves only its touch area.
     */
    public <T extends Adapter & ValueLookup> void init(int type, ListView list, T adapter, int style) {
        this.type = type;
        this.list = list;
        this.adapter = adapter;
        this.lookup = adapter;
        // The child views are built only on the first call; later calls rebind the data and
        // restyle the bar without adding views again.
        if (bar == null) {
            touchWidth = dp(32);
            bar = new View(getContext());
            addView(bar, new LayoutParams(dp(4), LayoutParams.MATCH_PARENT, Gravity.END));
            pin = new LinearLayout(getContext());
            pin.setGravity(Gravity.CENTER_VERTICAL);
            pinText = new TextView(getContext());
            pinText.setTextColor(Color.WHITE);
            pinText.setGravity(Gravity.CENTER);
            pinText.setBackgroundColor(Color.argb(224, 66, 66, 66));
            pin.addView(pinText, new LinearLayout.LayoutParams(dp(72), dp(72)));
            TriangleView triangle = new TriangleView(getContext());
            pin.addView(triangle, new LinearLayout.LayoutParams(dp(12), dp(24)));
            addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.END | (type == 3 ? Gravity.TOP : Gravity.CENTER_VERTICAL)));
            ((LayoutParams) pin.getLayoutParams()).rightMargin = touchWidth;
        }
        bar.setBackgroundColor(style == 1 ? Color.argb(96, 128, 128, 128) : Color.TRANSPARENT);
        // Every init leaves the pin hidden until the next touch on the bar.
        pin.setVisibility(View.GONE);
    }

    /**
     * The bar's drawn width, in dp.
     */
    public void setFixedSize(int size) {
        bar.getLayoutParams().width = dp(size);
        bar.requestLayout();
    }

    /**
     * The pin's text size, in the given TypedValue unit.
     */
    public void setSize(int unit, float size) {
        pinText.setTextSize(unit, size);
    }

    public void reset() {
        if (pin != null) {
            pin.setVisibility(View.GONE);
            ViewTranslator.setTranslationY(pin, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before init, or while the adapter is empty, the touch is declined so the list handles
        // it.
        if (list == null || adapter.getCount() == 0) {
            return false;
        }
        // Only the down is tested against the strip, so a drag that starts on the bar keeps
        // scrolling even after the finger slides left of it.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() < getWidth() - touchWidth) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Clamping y to 0 through height - 1 keeps the row within 0 through count - 1; a
                // finger above or below the view would otherwise give a negative row or one past
                // the end.
                float y = Math.max(0, Math.min(event.getY(), getHeight() - 1));
                // Example: height 1000, count 50 and y 999 give 999 / 1000 * 50 = 49.95, truncated
                // to row 49; y 0 gives row 0.
                int row = (int) (y / getHeight() * adapter.getCount());
                // The list may hold rows ahead of the given adapter's (an ad row): they shift it.
                list.setSelection(lookup.getNumber(row, 0) + list.getAdapter().getCount() - adapter.getCount());
                pinText.setText(lookup.getText(row, 0));
                pin.setVisibility(View.VISIBLE);
                if (type == 3) {
                    // Centres the pin on the finger, then clamps it to the view. Example: height
                    // 1000, pin height 100 and y 20 give 20 - 50 = -30, which is held at 0.
                    ViewTranslator.setTranslationY(pin, Math.max(0, Math.min(y - pin.getHeight() / 2f,
                            getHeight() - pin.getHeight())));
                }
                return true;
            // Up, cancel and any other action hide the pin but still consume the event.
            default:
                pin.setVisibility(View.GONE);
                return true;
        }
    }

    /**
     * Converts dp to pixels by the display density and drops any fraction.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
