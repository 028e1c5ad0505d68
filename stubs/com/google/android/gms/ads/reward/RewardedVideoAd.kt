// Stand-in for Google Mobile Ads' RewardedVideoAd (not served here): the shared rewarded video ad
// that MobileAds.getRewardedVideoAdInstance returns.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest

interface RewardedVideoAd {
    val isLoaded: Boolean
    var rewardedVideoAdListener: RewardedVideoAdListener?

    fun loadAd(adUnitId: String, request: AdRequest)

    fun show()

    fun resume(context: Context)

    fun pause(context: Context)

    fun destroy(context: Context)
}
