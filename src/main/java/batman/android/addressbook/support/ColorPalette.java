/*
 * Holds the six ARGB colors offered by the color picker, and darkens a color by a fixed amount on
 * each channel.
 */
package batman.android.addressbook.support;

import android.graphics.Color;

public class ColorPalette {
    public static int COLOR_1 = 0xffE48BEE;
    public static int COLOR_2 = 0xff96F9F2;
    public static int COLOR_3 = 0xffAAFAAA;
    public static int COLOR_4 = 0xffF4A2A2;
    public static int COLOR_5 = 0xffEFF090;
    public static int COLOR_6 = 0xffC5C4C3;

    public static int darken(int color) {
        // Each channel loses a quarter of 255, that is 63.75, is kept at 0 or above and is
        // rounded: 100 becomes 36 and 50 becomes 0. Alpha is kept.
        int red = (int) Math.round(Math.max(0, Color.red(color) - 255 * 0.25));
        int green = (int) Math.round(Math.max(0, Color.green(color) - 255 * 0.25));
        int blue = (int) Math.round(Math.max(0, Color.blue(color) - 255 * 0.25));

        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
