// Stand-in for Google Mobile Ads' MobileAds (not served here): no ad service is reached, so every
// load fails with ERROR_CODE_NO_FILL unless a test has called serveTestAds.
@file:Suppress("UNUSED_PARAMETER")

package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

object MobileAds {
    private var testAdsLeft = 0

    /** Nothing to set up: there is no ad service. */
    @JvmStatic
    fun initialize(context: Context) {
    }

    /** The one shared rewarded video ad. */
    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = SharedRewardedVideoAd

    /**
     * The one test hook: the next [count] loads, of either ad kind, succeed instead of failing
     * with ERROR_CODE_NO_FILL. Only tests call it.
     */
    @JvmStatic
    fun serveTestAds(count: Int) {
        testAdsLeft = maxOf(0, count)
    }

    /** Takes one served test ad, if any is left. */
    internal fun takeTestAd(): Boolean {
        if (testAdsLeft <= 0) return false
        testAdsLeft--
        return true
    }

    private object SharedRewardedVideoAd : RewardedVideoAd {
        override var isLoaded = false
            private set
        override var rewardedVideoAdListener: RewardedVideoAdListener? = null

        override fun loadAd(adUnitId: String, request: AdRequest) {
            isLoaded = takeTestAd()
            if (isLoaded) {
                rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            } else {
                rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
            }
        }

        /** Plays the whole ad at once: the user watches it to the end and closes it. */
        override fun show() {
            if (!isLoaded) return
            isLoaded = false
            rewardedVideoAdListener?.run {
                onRewardedVideoAdOpened()
                onRewardedVideoStarted()
                onRewarded(object : RewardItem {
                    // The reward amount is fixed at 1 here, while the SDK passes the amount
                    // configured for the ad unit.
                    override val amount = 1
                })
                onRewardedVideoCompleted()
                onRewardedVideoAdClosed()
            }
        }

        override fun resume(context: Context) {
        }

        override fun pause(context: Context) {
        }

        override fun destroy(context: Context) {
        }
    }
}
