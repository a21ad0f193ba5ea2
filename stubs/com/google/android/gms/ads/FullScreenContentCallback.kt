// A plain stand-in for Google Mobile Ads' FullScreenContentCallback, written for this project because
// play-services-ads is not served here. The stand-in never shows an ad, so nothing calls these.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}
