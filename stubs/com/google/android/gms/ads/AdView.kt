// A plain stand-in for Google Mobile Ads' banner view, written for this project because play-services-ads is
// not served here: an empty view group that, like an unfilled banner, takes no room. loadAd never fills:
// the listener hears of the no-fill error on the main thread, as with the real SDK.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(LoadAdError.noFill()) }
    }
}
