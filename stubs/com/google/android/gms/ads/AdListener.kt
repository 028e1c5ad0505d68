// Stand-in for Google Mobile Ads' AdListener (not served here): the interstitial callbacks the app
// overrides, each doing nothing by default.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {
    }

    open fun onAdFailedToLoad(errorCode: Int) {
    }

    open fun onAdClosed() {
    }
}
