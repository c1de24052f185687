// Stand-in for the Facebook Audience Network ad SDK (not rebuilt: its implementation is a Dalvik
// .dex that a JVM cannot load). Only the members the app calls; no ad is ever served.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** Answers every load with "no fill", on the main looper as the SDK answers. */
final class NoFill {
    private NoFill() {
    }

    static void answer(final Ad ad, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }
}
