// A plain stand-in for Google Mobile Ads' LoadAdError, written for this project because play-services-ads is
// not served here. Every load made through the stand-in fails with the no-fill error (code 3).
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError($code, $message)"

    internal companion object {
        fun noFill() = LoadAdError(3, "No fill.")
    }
}
