// Stand-in for Google Mobile Ads' AdListener, written for this app: no-op callbacks.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {}
}
