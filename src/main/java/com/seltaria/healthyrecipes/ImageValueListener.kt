package com.seltaria.healthyrecipes

import androidx.core.content.ContextCompat


import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * A ValueEventListener that loads the snapshot's image into a recipe item
 * when [RecipeActivity.isOnline] reports true.
 *
 * @param activity The RecipeActivity instance.
 * @param holder   The RecipeAdapter.RecipeViewHolder instance.
 */
class ImageValueListener(
    private val activity: RecipeActivity,
    private val holder: RecipeActivity.RecipeAdapter.RecipeViewHolder
) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        // Errors are ignored.
    }

    /**
     * Connectivity is re-checked on every data change; while offline no request is made and the
     * view keeps what it already shows.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        val isOnline = RecipeActivity.isOnline(activity, RecipeActivity.getAppContext(activity))
        if (isOnline) {
            // Glide is given the recipe screen itself (getAppContext returns the activity), so the request
            // follows the activity's lifecycle.
            val requestBuilder = Glide.with(RecipeActivity.getAppContext(activity)).load(snapshot.value)
            val requestOptions =
                RequestOptions()
                    .placeholder(ContextCompat.getDrawable(RecipeActivity.getAppContext(activity), R.drawable.recipe_placeholder))
                    .dontAnimate()
                    .centerCrop()
                    .circleCrop().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            requestBuilder
                .apply(requestOptions)
                .into(holder.authorPhoto)
        }
    }
}
