// A plain stand-in for Google Mobile Ads' AdRequest, written for this project because play-services-ads is
// not served here. It carries nothing: no ad is ever served.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
