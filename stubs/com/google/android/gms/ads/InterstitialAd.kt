// Stand-in for Google Mobile Ads' InterstitialAd (not served here): loads fail with
// ERROR_CODE_NO_FILL unless MobileAds.serveTestAds gave some; showing a loaded ad closes it at once.
@file:Suppress("UNUSED_PARAMETER")

package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    /** Loads finish before loadAd returns, so none is ever in flight. */
    val isLoading = false

    fun loadAd(request: AdRequest) {
        isLoaded = MobileAds.takeTestAd()
        if (isLoaded) {
            adListener?.onAdLoaded()
        } else {
            adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    /** The user sees the ad and closes it. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdClosed()
    }
}
