// Stand-in for the Facebook Audience Network ad SDK (not rebuilt: its implementation is a Dalvik
// .dex that a JVM cannot load). Only the members the app calls; no ad is ever served.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
