// Stand-in for Google Play services ads, which no registry serves: the ad view shows nothing,
// loads nothing and never reports a loaded ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View, unlike the real AdView, which is a ViewGroup.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadAd(AdRequest request) {
        // No ad is fetched.
    }

    public void setAdListener(AdListener listener) {
        // Nothing loads, so there is never anything to tell the listener.
    }
}
