// A plain stand-in for Google Mobile Ads' interstitial load callback, written for this project because
// play-services-ads is not served here. The stand-in only ever calls onAdFailedToLoad.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
