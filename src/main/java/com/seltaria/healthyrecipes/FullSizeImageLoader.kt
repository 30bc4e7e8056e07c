/*
 * Loads a remote image into one fixed ImageView as a 512x512 center-cropped drawable, showing a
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
 * Loads an image into an ImageView at 512x512 when [RecipeActivity.isOnline] reports true.
 *
 * @param activity The RecipeActivity instance.
 * @param view     The ImageView instance.
 */
class FullSizeImageLoader(private val activity: RecipeActivity, private val view: ImageView) : (Uri) -> Unit {

    fun loadImage(uri: Uri) {
        // When offline, the view is left as it is, with no placeholder set and no request made.
        val isOnline = RecipeActivity.isOnline(activity, RecipeActivity.getAppContext(activity))
        if (isOnline) {
            val requestBuilder = Glide.with(RecipeActivity.getAppContext(activity)).asDrawable()
            // override scales the result to 512x512 and centerCrop fills that box by cropping the
            // overflow; caching ALL keeps both the downloaded source and the resized result on
            // disk.
            val requestOptions =
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(RecipeActivity.getAppContext(activity), R.drawable.placeholder))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(512, 512)

            requestBuilder
                .apply(requestOptions)
                .load(GlideUrl(uri.toString()))
                .into(view)
        }

    }

    /**
     * Lets the loader be called as a plain function value, such as loader(uri).
     */
    override fun invoke(uri: Uri) {
        loadImage(uri)
    }
}
