// A plain stand-in for Google Mobile Ads' initialisation status, written for this project because
// play-services-ads is not served here. The app reads nothing from it.
package com.google.android.gms.ads.initialization

interface InitializationStatus
