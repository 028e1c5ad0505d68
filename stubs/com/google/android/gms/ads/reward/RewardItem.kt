// Stand-in for Google Mobile Ads' RewardItem (not served here): the reward handed to onRewarded.
package com.google.android.gms.ads.reward

interface RewardItem {
    val amount: Int
}
