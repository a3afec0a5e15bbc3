/*
 * Helpers that build views in code with fixed layout settings, and that convert lists to and from
 * comma-separated strings. The view builders give every view LinearLayout layout params, so each
 * result is meant to be added to a LinearLayout parent. The join and split helpers form a rough
 * pair but are not exact inverses, because splitting drops empty pieces.
 */
package batman.android.addressbook.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import batman.android.addressbook.R;
import batman.android.addressbook.support.Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ViewUtils {	
	private static String tag = "j";
	
	public static int dpToPx(Context context, float dp) {
	    Resources r = context.getResources();
	    // applyDimension returns a float and the cast truncates it: 10dp at density 1.5 gives 15.0
	    // and so 15, while 1dp at density 0.75 gives 0.75 and so 0.
	    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	    return px;
	}	
	
	public static View createSeparator(Context context){
		View separator = new View(context);
		// The height comes from the size1dp dimension resource, already in pixels and truncated to
		// int, and the width fills the parent.
		LayoutParams pars = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.size1dp));
		separator.setLayoutParams(pars);
		separator.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
		return separator;
	}
	public static RelativeLayout createRelativeLayout(int id, Context context){
		RelativeLayout layout = new RelativeLayout(context);
		layout.setId(id);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);
		return layout;
	}
	
	public static LinearLayout createLinearLayout(int id, Context context){
		LinearLayout layout = new LinearLayout(context);
		layout.setId(id);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.size10dp));
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}
	

	  public static String joinCommaSeparated(ArrayList<String> strings) {
		try{
			// A null list and an empty list both return null, while any exception returns the
			// empty string, so callers see two different "nothing" values.
			if (strings == null) {
			return null;
			}else if (strings.size() == 0){
			return null;
		    }
			
		    String result = "";
		    
		    // Each value gets a trailing comma, and the last one is cut off below: ["a","b"]
		    // builds "a,b," and returns "a,b". A null element becomes "null" through string
		    // concatenation.
		    for (String currentVal:strings){
			result += currentVal + ",";
		    }
		    
		    return result.subSequence(0, result.length()-1).toString();
		}catch (Exception e){
		    Logger.error(tag, "createCommaSeperated Exception: " + e);
		    return "";
		}
	    }
	    
	    public static ArrayList<String> splitCommaSeparated(String strings) {
		if (strings == null) {
		    return null;
		}
		
		ArrayList<String> stringsList = new ArrayList<String>();
		// StringTokenizer skips empty tokens, so "a,,b" gives [a, b] and "" gives an empty list
		// rather than null.
		StringTokenizer str = new StringTokenizer(strings, ",");
		
		while(str.hasMoreTokens()) {
		    stringsList.add(str.nextToken());
		} 
		return stringsList;
	    }

}
