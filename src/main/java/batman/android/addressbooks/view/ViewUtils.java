/*
 * Small helpers that build views in code, and that turn a list of names into one comma-separated
 * string and back. The layout helpers set LinearLayout parameters, so their views are meant for a
 * LinearLayout parent.
 */
package batman.android.addressbooks.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ViewUtils
{
    private static String TAG = "ViewUtils";
    /**
     * applyDimension multiplies by the display density and the cast truncates: at density 1.5, 10
     * dp gives 15 and 3 dp gives 4.
     */
    public static int dpToPx(Context context, float f)
    {
        int value=0;
        Resources r = context.getResources();
        value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, r.getDisplayMetrics());
        return value;
    }

    public static View createDivider(Context context)
    {
        View divider = new View(context);
        // Spans the full parent width. The height is the size1dp dimension in pixels; getDimension
        // returns a float, which the cast truncates.
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.size1dp)));
        divider.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        return divider;
    }

    public static RelativeLayout createRelativeLayout(int id, Context context)
    {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(id);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    /**
     * Null or an empty list gives null, not an empty string. ["a","b"] first builds "a,b,", and
     * cutting the last character gives "a,b". A null element becomes the text null.
     */
    public static String joinWithCommas(ArrayList<String> list)
    {
        try
        {
            String merged=null;
            if (list!=null && list.size()!=0)
            {
                merged="";
                for (String s: list)
                {
                    merged+=s+",";
                }
                merged = merged.subSequence(0, merged.length()-1).toString();
            }
            return merged;
        }
        catch (Exception e)
        {
            Logger.error(TAG, "createCommaSeperated Exception: " + e);
            return "";
        }
    }

    /**
     * Null gives null, and an empty string gives an empty list. Empty pieces are dropped, so
     * "a,,b" gives [a, b]. Joining and then splitting returns the same list only when no item is
     * empty or contains a comma.
     */
    public static ArrayList<String> splitCommas(String tokens)
    {
        ArrayList <String>split = null;
        if (tokens!=null)
        {
            split = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(tokens, ",");
            while (st.hasMoreTokens())
            {
                String nextToken = st.nextToken();
                split.add(nextToken);
            }
        }
        return split;
    }

    public static LinearLayout createLinearLayout(int id, Context context)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(id);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Pads only the bottom, by the size10dp dimension truncated to pixels. Children are laid
        // out in a centred horizontal row.
        layout.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.size10dp));
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }
}
