// Stand-in for Google Mobile Ads' RewardedVideoAdListener (not served here): the rewarded video
// callbacks, in the order a shown ad fires them: opened, started, rewarded, completed, closed.
package com.google.android.gms.ads.reward

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()

    fun onRewardedVideoAdFailedToLoad(errorCode: Int)

    fun onRewardedVideoAdOpened()

    fun onRewardedVideoStarted()

    fun onRewarded(rewardItem: RewardItem)

    fun onRewardedVideoCompleted()

    fun onRewardedVideoAdClosed()

    fun onRewardedVideoAdLeftApplication()
}
