// Stand-in for the MoPub ad SDK (not rebuilt: it only talks to its ad server). Only the members the
// app calls; no banner is ever served.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
