// Stand-in for the Facebook Audience Network ad SDK (not rebuilt: its implementation is a Dalvik
// .dex that a JVM cannot load). Only the members the app calls; no ad is ever served.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
