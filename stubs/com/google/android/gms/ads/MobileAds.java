// Stand-in for Google Play services ads, which no registry serves: initializing does nothing,
// since no ads are served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
