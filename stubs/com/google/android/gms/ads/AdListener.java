// Stand-in for Google Play services ads, which no registry serves: the listener of an ad view;
// the stand-in ad view never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
