// Stand-in for Google's ad SDK interstitial, which can't be had here: the app only declares a field of it.
package com.google.android.gms.ads;

public class InterstitialAd {
}
