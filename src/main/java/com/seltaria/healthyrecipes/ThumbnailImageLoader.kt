/*
 * Loads a remote image into one fixed ImageView as a 256x256 center-cropped thumbnail, showing a
 * placeholder while it loads. Nothing is requested while the activity reports being offline, and
 * the instance can be passed wherever a (Uri) -> Unit callback is expected.
 */
package com.seltaria.healthyrecipes

import android.net.Uri
import android.widget.ImageView

import androidx.core.content.ContextCompat


import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestOptions

/**
 * Loads an image into an ImageView at 256x256 when [RecipeActivity.isOnline] reports true.
 *
 * @param activity The RecipeActivity instance.
 * @param view     The ImageView instance.
 */
class ThumbnailImageLoader(private val activity: RecipeActivity, private val view: ImageView) : (Uri) -> Unit {

    fun loadImage(uri: Uri) {
        // When offline, the view keeps whatever it showed before, with no placeholder applied.
        val isOnline = RecipeActivity.isOnline(activity, RecipeActivity.getAppContext(activity))
        if (isOnline) {
            val requestBuilder = Glide.with(RecipeActivity.getAppContext(activity)).asDrawable()
            // The 256x256 override with centerCrop fills the box by cropping the overflow, and ALL
            // caches the source and the resized copy on disk.
            val requestOptions =
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(RecipeActivity.getAppContext(activity), R.drawable.placeholder))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(256, 256)

            requestBuilder
                .apply(requestOptions)
                .load(GlideUrl(uri.toString()))
                .into(view)
        }
    }

    /**
     * Lets the loader be used directly as a function value, such as loader(uri).
     */
    override fun invoke(uri: Uri) {
        loadImage(uri)
    }
}
