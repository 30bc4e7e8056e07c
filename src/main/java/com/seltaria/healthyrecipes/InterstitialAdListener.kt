package com.seltaria.healthyrecipes

import android.content.Context
import android.os.Handler

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.pow

/**
 * Listener for the interstitial ad of [RecipeActivity] that reloads the ad when needed.
 *
 * @param retryCount Number of failed load attempts since the last successful load
 * @param activity Recipe activity class
 */
class InterstitialAdListener(
    private val retryCount: Ref.DoubleRef,
    private val activity: RecipeActivity
) : MaxAdListener {

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
        RecipeActivity.getMaxInterstitialAd(activity)!!.loadAd()
    }

    /**
     * Loading right after the ad is hidden keeps a fresh ad ready for the next show.
     */
    override fun onAdHidden(maxAd: MaxAd) {
        RecipeActivity.getMaxInterstitialAd(activity)!!.loadAd() // Reload Ad
    }

    override fun onAdLoadFailed(maxAdUnitId: String, maxError: MaxError) {
        // Retry the load with an exponentially growing delay
        retryCount.element++
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryCount.element)).toLong())
        // The main looper keeps loadAd() on the UI thread.
        Handler(android.os.Looper.getMainLooper()).postDelayed({ reloadInterstitial(activity) }, delayMillis)
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        retryCount.element = 0.0
        // Reset retry attempt when Ad is loaded
        val prefs = activity.getSharedPreferences("openstointerstitial", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("numbers", 0)
        editor.apply()
    }

    override fun onAdClicked(maxAd: MaxAd) {
        // Interstitial has been clicked
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        // Interstitial has been displayed
    }

    companion object {
        private fun reloadInterstitial(activity: RecipeActivity) {
            // Reload the interstitial ad
            RecipeActivity.getMaxInterstitialAd(activity)!!.loadAd()
        }
    }
}
