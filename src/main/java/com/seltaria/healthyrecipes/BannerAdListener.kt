package com.seltaria.healthyrecipes

import androidx.constraintlayout.widget.ConstraintSet

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError


/**
 * An AppLovin MaxAdViewAdListener that updates the layout constraints
 * when an ad is loaded.
 *
 * @param activity The RecipeActivity instance.
 */
class BannerAdListener(private val activity: RecipeActivity) : MaxAdViewAdListener {
    /**
     * Runs on every banner load, so refreshed ads repeat the same connection. The ad view must be
     * non-null and have an id by the time a load succeeds.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        // Attach the bottom of the recipe content to the top of the ad view.
        val constraints = androidx.constraintlayout.widget.ConstraintSet()
        val binding = RecipeActivity.getBinding(activity)
        constraints.clone(binding.adContainer)
        constraints.connect(
            R.id.recyclerView,
            ConstraintSet.BOTTOM,
            RecipeActivity.getMaxAdView(activity)!!.id,
            ConstraintSet.TOP
        )
        constraints.applyTo(binding.adContainer)
    }

    /**
     * The remaining ad events need no layout change.
     */
    override fun onAdClicked(maxAd: MaxAd) {


    }

    override fun onAdCollapsed(maxAd: MaxAd) {

    }

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {

    }

    override fun onAdDisplayed(maxAd: MaxAd) {

    }

    override fun onAdHidden(maxAd: MaxAd) {

    }

    override fun onAdExpanded(maxAd: MaxAd) {

    }

    override fun onAdLoadFailed(maxAdUnitId: String, maxError: MaxError) {

    }


}
