/*
 * Lazily builds one interstitial ad and one rewarded video ad from the application context and
 * tells every object in the shared listeners list when either ad is closed. The load methods and
 * isLoaded checks create each ad on first use. A failed load retries until that ad's error counter
 * runs out. Closing an ad resets its counter to 2 and preloads the next one. For the rewarded ad,
 * the close callback chooses which listener method to call by whether onRewarded stored a positive
 * amount, then clears that amount.
 */
package com.github.kr328.clash.utils

import android.util.Log.d
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

object GoogleAdUtils {
	val listeners = arrayListOf<OnAdLookedLisenter>()

	/**
	 * Retry budgets checked with a post-decrement, so a value of 2 gives two retries after the
	 * first failure: the checks see 2, then 1, then 0, and the third check stops.
	 */
	var rewardLoadErrorNum = 2
	var interstitialLoadErrorNum = 2


	fun loadInterstitialAd() {
		// Skip when an ad is already loaded or a request is still in flight
		if (!mPublisherInterstitialAd.isLoaded && !mPublisherInterstitialAd.isLoading) {
			mPublisherInterstitialAd.loadAd(AdRequest.Builder().build())
		}
	}

	fun loadRewardedVideoAd() {
		// Only isLoaded is checked here, so a call made while a request is still pending sends
		// another request.
		if (!mRewardedVideoAd.isLoaded) {
			mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", AdRequest.Builder().build())
		}
	}

	fun isRewardedAdLoaded() = mRewardedVideoAd.isLoaded
	fun isInterstitialAdLoaded() = mPublisherInterstitialAd.isLoaded

	/**
	 * Amount from the latest onRewarded; it stays 0 if the user closes the video before earning
	 * the reward.
	 */
	private var rewardNum = 0

	/**
	 * Created on first access, so the ad unit id and the listener are in place before any loadAd
	 * call.
	 */
	val mPublisherInterstitialAd: InterstitialAd by lazy {
		InterstitialAd(Utils.getApp()).apply {
			adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

			adListener = object : AdListener() {
				override fun onAdLoaded() {
					// Code to be executed when an ad finishes loading.
					d("AdUtils", "Interstitial onAdLoaded")
				}

				override fun onAdFailedToLoad(errorCode: Int) {
					// Code to be executed when an ad request fails.
					if (interstitialLoadErrorNum-- > 0) {
						loadInterstitialAd()
					}
					val errMsg = when (errorCode) {
						ERROR_CODE_INTERNAL_ERROR -> "内部出现问题；例如，收到广告服务器的无效响应"
						ERROR_CODE_INVALID_REQUEST -> "广告请求无效；例如，广告单元 ID 不正确"
						ERROR_CODE_NETWORK_ERROR -> "由于网络连接问题，广告请求失败"
						ERROR_CODE_NO_FILL -> "广告请求成功，但由于缺少广告资源，未返回广告"
						else -> "Unknown error"
					}
					d("AdUtils", "Interstitial onAdFailedToLoad: reason: $errMsg")

				}

				override fun onAdClosed() {
					// Code to be executed when when the interstitial ad is closed.
					d("AdUtils", "Interstitial onAdClosed")
					// Reset before preloading so the next ad gets a full retry budget.
					interstitialLoadErrorNum = 2
					loadInterstitialAd()
					listeners.forEach {
						it.onInterstitialAdLooked()
					}
				}
			}
		}
	}

	val mRewardedVideoAd: RewardedVideoAd by lazy {
		MobileAds.getRewardedVideoAdInstance(Utils.getApp()).apply {
			rewardedVideoAdListener = object : RewardedVideoAdListener {
				override fun onRewarded(rewardItem: RewardItem) {
					// Reward the user.
					rewardNum = rewardItem.amount
				}

				override fun onRewardedVideoCompleted() {
					d("AdUtils", "onRewardedVideoCompleted")
				}

				override fun onRewardedVideoAdLeftApplication() {
				}

				override fun onRewardedVideoAdClosed() {
					rewardLoadErrorNum = 2

					loadRewardedVideoAd()

					// A zero amount counts as not rewarded and goes to onRewardedVideoAdLook.
					if (rewardNum > 0) {
						listeners.forEach {
							it.onRewardedVideoAdLooked()
						}
					} else {
						listeners.forEach {
							it.onRewardedVideoAdLook()
						}
					}

					// Cleared so the next video starts unrewarded.
					rewardNum = 0
				}

				override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
					// Same post-decrement budget as the interstitial: two retries from 2.
					if (rewardLoadErrorNum-- > 0) {
						loadRewardedVideoAd()
					}
					val errMsg = when (errorCode) {
						ERROR_CODE_INTERNAL_ERROR -> "内部出现问题；例如，收到广告服务器的无效响应"
						ERROR_CODE_INVALID_REQUEST -> "广告请求无效；例如，广告单元 ID 不正确"
						ERROR_CODE_NETWORK_ERROR -> "由于网络连接问题，广告请求失败"
						ERROR_CODE_NO_FILL -> "广告请求成功，但由于缺少广告资源，未返回广告"
						else -> "Unknown error"
					}
					d("AdUtils", "onRewardedVideoAdFailedToLoad. reason: $errMsg")
				}

				override fun onRewardedVideoAdLoaded() {
					d("AdUtils", "onRewardedVideoAdLoaded")
				}

				override fun onRewardedVideoStarted() {
				}

				override fun onRewardedVideoAdOpened() {
				}
			}
		}
	}

	interface OnAdLookedLisenter {

		/**
		 * 当插页广告关闭
		 */
		fun onInterstitialAdLooked()

		/**
		 * 当激励视频广告关闭且未给奖励
		 */
		fun onRewardedVideoAdLook()

		/**
		 * 当激励视频广告关闭且给了奖励
		 */
		fun onRewardedVideoAdLooked()
	}
}
