// Stand-in for Google's ad service, which no registry here serves: loading marks the ad loaded,
// showing it clears that and tells the listener at once that the ad closed. Nothing is fetched or
// shown.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Loads instantly and show reports closing immediately; the real ad does both asynchronously.
 */
public class InterstitialAd {

    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
