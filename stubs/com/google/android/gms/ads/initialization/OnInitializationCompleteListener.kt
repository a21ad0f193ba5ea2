// A plain stand-in for Google Mobile Ads' initialisation listener, written for this project because
// play-services-ads is not served here.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
