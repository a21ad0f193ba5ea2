// A plain stand-in for Google Mobile Ads' AdListener, written for this project because play-services-ads is
// not served here. A banner (AdView) of the stand-in only ever calls onAdFailedToLoad.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
