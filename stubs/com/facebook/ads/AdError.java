// Stand-in for the Facebook Audience Network ad SDK (not rebuilt: its implementation is a Dalvik
// .dex that a JVM cannot load). Only the members the app calls; no ad is ever served.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError("No fill");

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
