/*
 * Holds the six opaque ARGB colours the colour picker draws, and derives a darker shade from any
 * colour.
 */
package batman.android.addressbooks.util;

import android.graphics.Color;

public class Palette {

    public static int color1 = 0xFFE48BEE;
    public static int color2 = 0xFF96F9F2;

    public static int color3 = 0xFFAAFAAA;
    public static int color4 = 0xFFF4A2A2;

    public static int color5 = 0xFFEFF090;
    public static int color6 = 0xFFC5C4C3;

    public static int darken(int color)
    {
        // Each channel drops by 63.75, is clamped at 0 and then rounded, while alpha stays as it
        // was. Red 200 gives 136, and red 40 gives 0.
        int r = (int) Math.round(Math.max(0,Color.red(color)-63.75));
        int g = (int) Math.round(Math.max(0,Color.green(color)-63.75));
        int b = (int) Math.round(Math.max(0,Color.blue(color)-63.75));
        int a = Color.alpha(color);
        return Color.argb(a,r,g,b);
    }
}
