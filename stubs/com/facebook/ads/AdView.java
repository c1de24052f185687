// Stand-in for the Facebook Audience Network ad SDK (not rebuilt: its implementation is a Dalvik
// .dex that a JVM cannot load). Only the members the app calls; no ad is ever served.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.answer(this, listener);
    }
}
