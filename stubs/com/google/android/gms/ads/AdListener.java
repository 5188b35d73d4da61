// Stand-in for Google's ad service, which no registry here serves: told when an interstitial closes.
package com.google.android.gms.ads;

/**
 * Only onAdClosed; the real class has more callbacks.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
